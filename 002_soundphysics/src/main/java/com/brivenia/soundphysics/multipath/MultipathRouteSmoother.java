/*
 * Smooths per-route playback parameters over time with exponential envelopes. Each advance call
 * moves gain, cutoff, route air and position part of the way from the previous State toward a
 * target, by an amount set by the nanoseconds elapsed. Envelope fixes an origin State and its
 * targets so the smoothed value can be sampled at any later time.
 */
package com.brivenia.soundphysics.multipath;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSmoother {
	private MultipathRouteSmoother() {
	}

	public static State advance(State previous, long nowNanos, double targetGain, double targetCutoff,
			double targetRouteAir, Vec3 targetPosition, int attackMillis, int releaseMillis) {
		// With no history, or a clock that ran backwards, smoothing restarts: gain starts at 0 so
		// the route fades in, while the other fields jump straight to their sanitized targets.
		if (previous == null || nowNanos < previous.updatedNanos()) {
			return new State(0.0, Mth.clamp(targetCutoff, 0.0, 1.0), finiteNonNegative(targetRouteAir), targetPosition,
					nowNanos);
		}
		double dtMillis = Math.max(0.0, (nowNanos - previous.updatedNanos()) / 1_000_000.0);
		boolean attack = targetGain >= previous.gain();
		// 4.605170186 = ln(100): the envelope covers 99% of the step within the attack/release duration
		double timeConstantMillis = Math.max(1.0, attack ? attackMillis : releaseMillis) / 4.605170186;
		double gainAlpha = 1.0 - Math.exp(-dtMillis / timeConstantMillis);
		double gain = lerp(previous.gain(), Math.max(0.0, targetGain), gainAlpha);
		double tonalAlpha = 1.0 - Math.exp(-dtMillis / Math.max(1.0, timeConstantMillis * 0.75));
		double cutoff = lerp(previous.cutoff(), Mth.clamp(targetCutoff, 0.0, 1.0), tonalAlpha);
		double routeAir = lerp(previous.routeAir(), finiteNonNegative(targetRouteAir), tonalAlpha);
		double positionAlpha = 1.0 - Math.exp(-dtMillis / Math.max(1.0, timeConstantMillis));
		Vec3 position = previous.position().lerp(targetPosition, Mth.clamp(positionAlpha, 0.0, 1.0));
		return new State(gain, cutoff, routeAir, position, nowNanos);
	}

	public static State advance(State previous, long nowNanos, double targetGain, double targetCutoff,
			Vec3 targetPosition, int attackMillis, int releaseMillis) {
		// Passes the previous route air as its own target so it stays unchanged, or 0 when there
		// is no previous state.
		return advance(previous, nowNanos, targetGain, targetCutoff, previous == null ? 0.0 : previous.routeAir(),
				targetPosition, attackMillis, releaseMillis);
	}

	public static boolean released(State state) {
		return state == null || state.gain() <= 0.01;
	}

	private static double lerp(double from, double to, double alpha) {
		return from + (to - from) * Mth.clamp(alpha, 0.0, 1.0);
	}

	private static double finiteNonNegative(double value) {
		return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
	}

	public record State(double gain, double cutoff, double routeAir, Vec3 position, long updatedNanos) {
		public State(double gain, double cutoff, Vec3 position, long updatedNanos) {
			this(gain, cutoff, 0.0, position, updatedNanos);
		}
	}

	public record Envelope(State origin, double gain, double cutoff, double routeAir, Vec3 position, int attackMillis,
			int releaseMillis) {
		/**
		 * Clamping time to the origin's stamp keeps the reset branch from firing; origin must be
		 * non-null because its timestamp is read first.
		 */
		public State at(long nowNanos) {
			return advance(origin, Math.max(origin.updatedNanos(), nowNanos), gain, cutoff, routeAir, position,
					attackMillis, releaseMillis);
		}
	}
}
