/*
 * Tells clients that a train's sound should stop at a given place and server tick, with a release
 * scale. The compact constructor checks every field, so both the sender and the decoder reject bad
 * values. Read refuses any protocol number other than PROTOCOL before decoding the rest.
 */
package com.brivenia.soundphysics.integration.create.network;

import com.brivenia.soundphysics.longrange.AcousticCapsule;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Stop notice for a train's sound, prefixed on the wire with a protocol varint.
 */
public record CreateTrainStopPayload(UUID trainId, ResourceLocation dimension, long sequence, long serverTick,
									 Vec3 position, float releaseScale) implements CustomPacketPayload {
	/**
	 * Write sends this value first and read compares it first, so a reader expecting another value
	 * throws instead of misreading the later fields.
	 */
	public static final int PROTOCOL = 1;
	public static final CustomPacketPayload.Type<CreateTrainStopPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
					"sound_physics_remastered", "create_train_stop_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CreateTrainStopPayload> STREAM_CODEC =
			StreamCodec.ofMember(
					(payload, buffer) -> payload.write(buffer),
					buffer -> read(buffer));

	/**
	 * Sequence must be at least 1 and the tick non-negative. releaseScale must be finite and
	 * within 0 to 1, so 1.5 or NaN throws. Each coordinate must be finite and within 30,000,000 of
	 * zero.
	 */
	public CreateTrainStopPayload {
		if (trainId == null || dimension == null || sequence <= 0 || serverTick < 0 || position == null
				|| !AcousticCapsule.finite(position) || !Float.isFinite(releaseScale)
				|| releaseScale < 0f || releaseScale > 1f || Math.abs(position.x) > 30_000_000
				|| Math.abs(position.y) > 30_000_000 || Math.abs(position.z) > 30_000_000) {
			throw new IllegalArgumentException("Invalid Create train stop payload");
		}
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The field order is the wire format and must match read exactly.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(PROTOCOL);
		buffer.writeUUID(trainId);
		buffer.writeResourceLocation(dimension);
		buffer.writeVarLong(sequence);
		buffer.writeLong(serverTick);
		buffer.writeDouble(position.x);
		buffer.writeDouble(position.y);
		buffer.writeDouble(position.z);
		buffer.writeFloat(releaseScale);
	}

	private static CreateTrainStopPayload read(RegistryFriendlyByteBuf buffer) {
		int protocol = buffer.readVarInt();
		if (protocol != PROTOCOL) {
			throw new IllegalArgumentException("Unsupported train stop protocol " + protocol);
		}
		return new CreateTrainStopPayload(
				buffer.readUUID(),
				buffer.readResourceLocation(),
				buffer.readVarLong(),
				buffer.readLong(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat());
	}
}
