/*
 * Validates one emission snapshot at construction and throws on any violation. It rejects
 * non-finite or negative source time, negative ordering counters, non-finite vectors or geometry,
 * and non-finite or negative presentation values. Every reference field is required, and the
 * acoustic space id is stored trimmed.
 */
package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Immutable point-in-time foundation for one emitted acoustic representation. */
public record AcousticEmissionFrame(
		double sourceTimeSeconds,
		long sourceTick,
		ResourceKey<Level> dimension,
		long motionEpoch,
		long controlEpoch,
		Vec3 position,
		Vec3 velocity,
		boolean velocityReliable,
		LongRangeEmitterGeometry geometry,
		float authoredPitch,
		float authoredAmplitude,
		float envelope,
		PlaybackState playbackState,
		String acousticSpaceId,
		SampleQuality quality) {
	public AcousticEmissionFrame {
		if (!Double.isFinite(sourceTimeSeconds) || sourceTimeSeconds < 0.0d) {
			throw new IllegalArgumentException("Emission source time must be finite and non-negative");
		}
		// Zero is accepted for the tick and both epochs; only negative values are rejected.
		if (sourceTick < 0 || motionEpoch < 0 || controlEpoch < 0) {
			throw new IllegalArgumentException("Emission frame ordering fields must be non-negative");
		}
		dimension = Objects.requireNonNull(dimension, "dimension");
		position = requireFinite(position, "position");
		velocity = requireFinite(velocity, "velocity");
		geometry = Objects.requireNonNull(geometry, "geometry");
		if (!geometry.finite()) {
			throw new IllegalArgumentException("Emission geometry must be finite");
		}
		// Pitch, amplitude and envelope may be zero.
		if (!Float.isFinite(authoredPitch) || authoredPitch < 0.0f
				|| !Float.isFinite(authoredAmplitude) || authoredAmplitude < 0.0f
				|| !Float.isFinite(envelope) || envelope < 0.0f) {
			throw new IllegalArgumentException("Emission presentation fields must be finite and non-negative");
		}
		playbackState = Objects.requireNonNull(playbackState, "playbackState");
		acousticSpaceId = normalizeSpace(acousticSpaceId);
		quality = Objects.requireNonNull(quality, "quality");
	}

	/**
	 * Returns the same instance after checking each component, throwing NullPointerException for
	 * null and IllegalArgumentException for NaN or infinity.
	 */
	private static Vec3 requireFinite(Vec3 value, String name) {
		Objects.requireNonNull(value, name);
		if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
			throw new IllegalArgumentException(name + " must be finite");
		}
		return value;
	}

	/**
	 * Stores the trimmed id, so "  cave " becomes "cave"; ids that are blank or longer than 256
	 * characters after trimming are rejected.
	 */
	private static String normalizeSpace(String value) {
		String normalized = Objects.requireNonNull(value, "acousticSpaceId").trim();
		if (normalized.isEmpty() || normalized.length() > 256) {
			throw new IllegalArgumentException("Invalid acoustic space id");
		}
		return normalized;
	}
}
