/*
 * Decides how often each kind of train sound is re-evaluated. Managed maps an emitter family to a
 * policy interval, and decision lets a faster global setting override it. Due spreads emitters
 * across ticks using a per-emitter phase, and tierChanged compares two decisions so callers can
 * detect a move between intervals.
 */
package com.brivenia.soundphysics.longrange;

/** Update-interval policy for Create train acoustic emitters. */
public final class TrainAcousticCadence {
	public static final int DEFAULT_GLOBAL_INTERVAL = 5;
	private TrainAcousticCadence() {
	}

	public enum Kind { MOVING_WHISTLE, MANAGED_BODY, NATIVE_BODY, CHUFF, STOP }

	public record Decision(Kind kind, int policyIntervalTicks, int effectiveIntervalTicks,
		boolean startOnly, boolean explicitFasterOverride) {
	}

	/** Returns null for a null family or the stationary-whistle family. */
	public static Decision managed(LongRangeEmitterFamily family, double distance,
		int globalInterval, int defaultInterval) {
		if (family == null || family == LongRangeEmitterFamily.TRAIN_STATIONARY_WHISTLE) {
			return null;
		}
		return switch (family) {
			case TRAIN_MANUAL_WHISTLE_RELEASE, TRAIN_ARRIVAL_WHISTLE ->
				decision(Kind.MOVING_WHISTLE, 2, false, globalInterval, defaultInterval);
			case TRAIN_BODY -> decision(Kind.MANAGED_BODY, distanceTier(distance), false,
				globalInterval, defaultInterval);
			case TRAIN_STEAM_CHUFF -> decision(Kind.CHUFF, 8, false, globalInterval, defaultInterval);
			// Stop transients are start-only: their effective interval becomes Integer.MAX_VALUE,
			// and due never fires for them.
			case TRAIN_STOP_TRANSIENT -> decision(Kind.STOP, Integer.MAX_VALUE, true,
				globalInterval, defaultInterval);
			default -> null;
		};
	}

	public static Decision nativeBody(double distance, int globalInterval, int defaultInterval) {
		return decision(Kind.NATIVE_BODY, distanceTier(distance), false, globalInterval, defaultInterval);
	}

	public static boolean due(long gameTick, long stablePhase, Decision decision) {
		if (decision == null || decision.startOnly() || gameTick == Long.MIN_VALUE) {
			return false;
		}
		int interval = Math.max(1, decision.effectiveIntervalTicks());
		// Fires when tick + phase is a multiple of the interval. Phase 7 with interval 5 gives
		// floorMod(-7, 5) = 3, so the emitter is due on ticks 3, 8 and 13. floorMod keeps negative
		// hash phases in range.
		return Math.floorMod(gameTick, interval) == Math.floorMod(-stablePhase, interval);
	}

	public static boolean tierChanged(Decision previous, Decision current) {
		return previous != null && current != null
			&& (previous.kind() != current.kind()
			|| previous.policyIntervalTicks() != current.policyIntervalTicks()
			|| previous.effectiveIntervalTicks() != current.effectiveIntervalTicks());
	}

	/** Stable phase from the identity's string hash, so different emitters update on different ticks. */
	public static long stablePhase(Object identity) {
		return identity == null ? 0L : identity.toString().hashCode();
	}

	private static Decision decision(Kind kind, int policyInterval, boolean startOnly,
		int globalInterval, int defaultInterval) {
		int policy = Math.max(1, policyInterval);
		int global = Math.max(1, globalInterval);
		int defaults = Math.max(1, defaultInterval);
		// The global setting overrides only when it differs from the default and is faster. Global
		// 2, default 5 and policy 8 give effective 2, while a global of 5 equal to the default
		// leaves 8.
		boolean explicitFaster = global != defaults && global < policy;
		int effective = startOnly ? Integer.MAX_VALUE : explicitFaster ? global : policy;
		return new Decision(kind, policy, effective, startOnly, explicitFaster);
	}

	private static int distanceTier(double distance) {
		// Non-finite distances fall into the farthest tier, 8 ticks; body sounds otherwise use 3
		// ticks under 512 and 5 under 768.
		double safe = Double.isFinite(distance) ? Math.max(0.0, distance) : 768.0;
		if (safe < 512.0) return 3;
		if (safe < 768.0) return 5;
		return 8;
	}
}
