/*
 * Holds the vector and profile encoding and the motion check shared by the honk and whistle-motion
 * payloads, so both use the same byte layout and limits.
 */
package com.brivenia.soundphysics.integration.create.network;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.whistle.TrainWhistleProfile;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

final class CreateTrainWhistleWire {
	private CreateTrainWhistleWire() {
	}

	static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 value) {
		buffer.writeDouble(value.x);
		buffer.writeDouble(value.y);
		buffer.writeDouble(value.z);
	}

	static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	/**
	 * A profile is one boolean and one byte, which are the 2 bytes the honk size estimate counts.
	 */
	static void writeProfile(RegistryFriendlyByteBuf buffer, TrainWhistleProfile profile) {
		buffer.writeBoolean(profile.low());
		buffer.writeByte(profile.semitoneOffset());
	}

	static TrainWhistleProfile readProfile(RegistryFriendlyByteBuf buffer) {
		return new TrainWhistleProfile(buffer.readBoolean(), buffer.readByte());
	}

	/**
	 * Rejects non-finite vectors, any coordinate beyond 30,000,000, a speed above 2,000, a
	 * negative epoch, and any non-zero velocity when reliable is false. For example, an unreliable
	 * (0, 0, 1) throws.
	 */
	static void validateMotion(Vec3 position, Vec3 velocity, boolean reliable, long epoch) {
		if (!AcousticCapsule.finite(position) || !AcousticCapsule.finite(velocity)
				|| Math.abs(position.x) > 30_000_000 || Math.abs(position.y) > 30_000_000
				|| Math.abs(position.z) > 30_000_000 || velocity.length() > 2_000
				|| epoch < 0 || (!reliable && !velocity.equals(Vec3.ZERO))) {
			throw new IllegalArgumentException("Invalid train-whistle motion sample");
		}
	}
}
