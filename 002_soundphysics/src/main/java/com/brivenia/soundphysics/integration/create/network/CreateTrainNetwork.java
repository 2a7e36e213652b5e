/*
 * Registers the six Create train payload types as server-to-client packets and routes each decoded
 * payload to the client class that handles it. Nothing is registered unless
 * CreateTrainCompatibility reports support.
 */
package com.brivenia.soundphysics.integration.create.network;

import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.client.CreateStationaryWhistleClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainStopClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainWhistleClient;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CreateTrainNetwork {
	private CreateTrainNetwork() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		if (!CreateTrainCompatibility.supported()) {
			return;
		}
		// The registrar is versioned "1" and marked optional, so a connection whose other side
		// lacks these channels is not refused over them.
		PayloadRegistrar registrar = event.registrar(Integer.toString(1)).optional();
		registrar.playToClient(
				CreateTrainBodyPayload.TYPE,
				CreateTrainBodyPayload.STREAM_CODEC,
				(payload, context) -> CreateTrainLongRangeClient.accept(payload));
		// Honk, arrival and motion payloads all go to CreateTrainWhistleClient.accept, while body,
		// stop and stationary payloads each have their own client.
		registrar.playToClient(
				CreateTrainHonkPayload.TYPE,
				CreateTrainHonkPayload.STREAM_CODEC,
				(payload, context) -> CreateTrainWhistleClient.accept(payload));
		registrar.playToClient(
				CreateTrainArrivalPayload.TYPE,
				CreateTrainArrivalPayload.STREAM_CODEC,
				(payload, context) -> CreateTrainWhistleClient.accept(payload));
		registrar.playToClient(
				CreateTrainWhistleMotionPayload.TYPE,
				CreateTrainWhistleMotionPayload.STREAM_CODEC,
				(payload, context) -> CreateTrainWhistleClient.accept(payload));
		registrar.playToClient(
				CreateTrainStopPayload.TYPE,
				CreateTrainStopPayload.STREAM_CODEC,
				(payload, context) -> CreateTrainStopClient.accept(payload));
		registrar.playToClient(
				CreateStationaryWhistlePayload.TYPE,
				CreateStationaryWhistlePayload.STREAM_CODEC,
				(payload, context) -> CreateStationaryWhistleClient.accept(payload));
	}
}
