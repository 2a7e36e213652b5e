/*
 * Carries one train whistle event from server to client: ordering fields, the sound's position and
 * velocity, and its whistle profile. The compact constructor checks every instance, including
 * those built by read, so a malformed packet fails while decoding.
 */
package com.brivenia.soundphysics.integration.create.network;

import com.brivenia.soundphysics.longrange.whistle.TrainWhistleProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record CreateTrainHonkPayload(UUID trainId, long sequence, long serverTick, boolean active,
										   ResourceLocation dimension, Vec3 position, Vec3 authoritativeVelocity,
										   boolean velocityReliable, long motionEpoch, TrainWhistleProfile profile)
		implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<CreateTrainHonkPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
					"sound_physics_remastered", "create_train_honk_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CreateTrainHonkPayload> STREAM_CODEC =
			StreamCodec.ofMember(
					(payload, buffer) -> payload.write(buffer),
					buffer -> read(buffer));

	/**
	 * Sequence may be zero here, while the stop payload requires it to be positive. Motion limits
	 * come from the shared check, so honk and motion packets accept the same samples.
	 */
	public CreateTrainHonkPayload {
		if (trainId == null || sequence < 0 || dimension == null || profile == null) {
			throw new IllegalArgumentException("Invalid train-honk identity");
		}
		CreateTrainWhistleWire.validateMotion(position, authoritativeVelocity, velocityReliable, motionEpoch);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The field order here is the wire format, and read must consume the fields in exactly this
	 * order.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(trainId);
		buffer.writeVarLong(sequence);
		buffer.writeLong(serverTick);
		buffer.writeBoolean(active);
		buffer.writeResourceLocation(dimension);
		CreateTrainWhistleWire.writeVec(buffer, position);
		CreateTrainWhistleWire.writeVec(buffer, authoritativeVelocity);
		buffer.writeBoolean(velocityReliable);
		buffer.writeVarLong(motionEpoch);
		CreateTrainWhistleWire.writeProfile(buffer, profile);
	}

	private static CreateTrainHonkPayload read(RegistryFriendlyByteBuf buffer) {
		return new CreateTrainHonkPayload(
				buffer.readUUID(),
				buffer.readVarLong(),
				buffer.readLong(),
				buffer.readBoolean(),
				buffer.readResourceLocation(),
				CreateTrainWhistleWire.readVec(buffer),
				CreateTrainWhistleWire.readVec(buffer),
				buffer.readBoolean(),
				buffer.readVarLong(),
				CreateTrainWhistleWire.readProfile(buffer));
	}

	/**
	 * Mirrors write field by field: 16 bytes for the UUID, 8 for the tick, 1 per boolean, 24 per
	 * vector and 2 for the profile. For "minecraft:overworld" (19 bytes), sequence 5 and epoch 0,
	 * this gives 16+1+8+1+1+19+24+24+1+1+2 = 98.
	 */
	public int estimatedEncodedBytes() {
		int dimensionBytes = dimension.toString().getBytes(StandardCharsets.UTF_8).length;
		return 16
				+ varLongBytes(sequence)
				+ Long.BYTES
				+ 1
				+ varIntBytes(dimensionBytes)
				+ dimensionBytes
				+ 3 * Double.BYTES
				+ 3 * Double.BYTES
				+ 1
				+ varLongBytes(motionEpoch)
				+ 2;
	}

	/**
	 * Counts 7-bit groups the way a varint encoding uses them, so 300 shifts once to 2 and needs 2
	 * bytes.
	 */
	private static int varIntBytes(int value) {
		int bytes = 1;
		while ((value & ~0x7f) != 0) {
			value >>>= 7;
			bytes++;
		}
		return bytes;
	}

	private static int varLongBytes(long value) {
		int bytes = 1;
		while ((value & ~0x7fL) != 0L) {
			value >>>= 7;
			bytes++;
		}
		return bytes;
	}
}
