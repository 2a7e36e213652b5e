/*
 * Assigns a motion epoch to a stream of position observations and starts a new epoch whenever
 * motion cannot be treated as continuous. That happens on the first sample, when the tick goes
 * backwards, or when the observed position strays beyond a limit from where the last sample
 * predicted. observe() keeps the last tick, position and velocity, so each call is checked against
 * the previous state-updating call; clear() forgets them.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class AcousticMotionEpochTracker {
	public static final double DEFAULT_CORRECTION_LIMIT_BLOCKS = 16.0D;

	private long epoch;
	private long lastTick = Long.MIN_VALUE;
	private Vec3 lastPosition;
	private Vec3 lastVelocity = Vec3.ZERO;
	private boolean lastVelocityReliable;

	/**
	 * Uses the default correction limit of 16 blocks.
	 */
	public Observation observe(long tick, Vec3 position, Vec3 reportedVelocity, boolean reportedReliable, double maximumReliableSpeed) {
		return observe(tick, position, reportedVelocity, reportedReliable, maximumReliableSpeed, DEFAULT_CORRECTION_LIMIT_BLOCKS);
	}

	public Observation observe(
		long tick,
		Vec3 position,
		Vec3 reportedVelocity,
		boolean reportedReliable,
		double maximumReliableSpeed,
		double correctionLimitBlocks
	) {
		Objects.requireNonNull(position, "position");
		Objects.requireNonNull(reportedVelocity, "reportedVelocity");
		// Invalid input leaves all state unchanged and returns the current epoch with accepted
		// false and a zero velocity.
		if (tick < 0L || !finite(position) || !finite(reportedVelocity)
			|| !Double.isFinite(maximumReliableSpeed) || maximumReliableSpeed <= 0.0D
			|| !Double.isFinite(correctionLimitBlocks) || correctionLimitBlocks <= 0.0D) {
			return new Observation(epoch, false, false, ResetReason.INVALID, Double.NaN, position, Vec3.ZERO, false);
		}

		// A reliable report faster than maximumReliableSpeed is treated as unreliable, and zero
		// velocity is stored.
		boolean velocityReliable = reportedReliable && reportedVelocity.length() <= maximumReliableSpeed;
		ResetReason reason = ResetReason.NONE;
		double correction = 0.0D;
		if (lastPosition == null) {
			reason = ResetReason.INITIAL;
		} else if (tick < lastTick) {
			reason = ResetReason.TIME_ROLLBACK;
		} else if (tick == lastTick) {
			correction = position.distanceTo(lastPosition);
			if (correction <= correctionLimitBlocks) {
				// A small same-tick correction neither resets the epoch nor updates state; the
				// earlier position and velocity are returned.
				return new Observation(epoch, true, false, ResetReason.SAME_TICK, correction, lastPosition, lastVelocity, lastVelocityReliable);
			}
			reason = ResetReason.LARGE_CORRECTION;
		} else {
			// Ticks convert at 20 per second. Example: from x 0 with a reliable 4 blocks/s, 10
			// ticks later predicts x 2; an observation at x 20 is 18 blocks off, above the default
			// 16, so the epoch resets.
			double seconds = (tick - lastTick) / 20.0D;
			Vec3 predicted = lastVelocityReliable
				? lastPosition.add(lastVelocity.scale(seconds))
				: lastPosition;
			correction = predicted.distanceTo(position);
			if (correction > correctionLimitBlocks) reason = ResetReason.LARGE_CORRECTION;
		}

		boolean reset = reason != ResetReason.NONE;
		// The epoch starts at 0, so the first observation yields 1; on overflow it wraps to 1,
		// never back to 0 or negative.
		if (reset) epoch = epoch == Long.MAX_VALUE ? 1L : epoch + 1L;
		lastTick = tick;
		lastPosition = position;
		lastVelocity = velocityReliable ? reportedVelocity : Vec3.ZERO;
		lastVelocityReliable = velocityReliable;
		return new Observation(epoch, true, reset, reason, correction, position, lastVelocity, velocityReliable);
	}

	public void clear() {
		// After clear, the next valid observation is INITIAL and yields epoch 1 again.
		epoch = 0L;
		lastTick = Long.MIN_VALUE;
		lastPosition = null;
		lastVelocity = Vec3.ZERO;
		lastVelocityReliable = false;
	}

	public long epoch() {
		return epoch;
	}

	public enum ResetReason {
		NONE,
		INITIAL,
		TIME_ROLLBACK,
		LARGE_CORRECTION,
		SAME_TICK,
		INVALID
	}

	public record Observation(
		long epoch,
		boolean accepted,
		boolean reset,
		ResetReason reason,
		double correctionMagnitude,
		Vec3 position,
		Vec3 velocity,
		boolean velocityReliable
	) {
	}

	private static boolean finite(Vec3 value) {
		return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
	}
}
