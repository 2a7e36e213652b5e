/*
 * Smooths direct-path cutoff and gain per instance, working on the natural log of the cutoff and
 * the square of the gain. The first update, or one with a negative tick, snaps straight to the
 * target. Later updates run one step per elapsed tick, up to 8, where each step moves a
 * time-constant fraction of the remaining gap, is skipped inside a deadband and is capped per
 * tick. result converts back with exp and sqrt, and reset makes the next update snap again.
 */
package com.brivenia.soundphysics.longrange;

/**
 * Time-constant direct-path slewing in logarithmic cutoff and squared gain,
 * driven by Minecraft game-tick deltas.
 *
 * <p>Obstructions use a 240 ms time constant and openings 360 ms. Tick deltas
 * are clamped to eight ticks and each tick's step is rate-limited.
 */
public final class TrainDirectSlew {
    public static final double OBSTRUCTION_ATTACK_MS = 240.0;
    public static final double OPENING_RECOVERY_MS = 360.0;
    public static final int MAX_ELAPSED_TICKS = 8;
    public static final double CUTOFF_FLOOR = 0.0001;
    /**
     * Roughly a 1% relative cutoff change, so near-equal cutoffs stop creeping.
     */
    public static final double CUTOFF_LOG_DEADBAND = Math.log(1.010);
    public static final double GAIN_POWER_DEADBAND = 0.0025;
    public static final double MAX_CUTOFF_LOG_PER_TICK = 0.25;
    public static final double MAX_GAIN_POWER_PER_TICK = 0.05;

    private static final double MILLIS_PER_TICK = 50.0;

    /**
     * False until the first update and again after reset, which makes the next update snap.
     */
    private boolean initialized;
    private double cutoffLog;
    private double gainPower;
    private long lastGameTick = Long.MIN_VALUE;

    public Result update(float targetCutoff, float targetGain, long gameTick) {
        double safeTargetCutoff = clamp(targetCutoff, CUTOFF_FLOOR, 1.0);
        double safeTargetGain = clamp(targetGain, 0.0, 1.0);
        double targetCutoffLog = Math.log(safeTargetCutoff);
        double targetGainPower = safeTargetGain * safeTargetGain;
        // A negative tick also reinitializes and is stored as the last tick.
        if (!initialized || gameTick < 0L) {
            initialized = true;
            cutoffLog = targetCutoffLog;
            gainPower = targetGainPower;
            lastGameTick = gameTick;
            return result(false, 0);
        }
        // A same or earlier tick returns the current values with smoothed false and leaves the
        // state as it is.
        if (gameTick <= lastGameTick) {
            return result(false, 0);
        }

        int elapsedTicks = (int) Math.min(MAX_ELAPSED_TICKS, gameTick - lastGameTick);
        lastGameTick = gameTick;
        // Stepping once per tick, instead of in a single exponential jump, makes the per-tick caps
        // apply on every tick.
        for (int elapsed = 0; elapsed < elapsedTicks; elapsed++) {
            double cutoffDelta = targetCutoffLog - cutoffLog;
            if (Math.abs(cutoffDelta) > CUTOFF_LOG_DEADBAND) {
                // A falling cutoff is treated as obstruction, with alpha = 1 - exp(-50/240) ≈
                // 0.188; a rising one uses 360 ms, giving ≈ 0.130.
                double requested = cutoffDelta * alpha(cutoffDelta < 0.0);
                // Going from cutoff 1.0 to 0.01 gives a log gap of -4.605 and a request of about
                // -0.866, capped at -0.25, so after one tick the cutoff is exp(-0.25) ≈ 0.779.
                cutoffLog += clamp(requested, -MAX_CUTOFF_LOG_PER_TICK, MAX_CUTOFF_LOG_PER_TICK);
            }
            double gainDelta = targetGainPower - gainPower;
            if (Math.abs(gainDelta) > GAIN_POWER_DEADBAND) {
                double requested = gainDelta * alpha(gainDelta < 0.0);
                // Going from gain power 0 to 1 requests about 0.130, capped at 0.05 per tick.
                gainPower += clamp(requested, -MAX_GAIN_POWER_PER_TICK, MAX_GAIN_POWER_PER_TICK);
            }
        }
        // Keeps the log cutoff between ln 0.0001 and 0, and the gain power between 0 and 1.
        cutoffLog = clamp(cutoffLog, Math.log(CUTOFF_FLOOR), 0.0);
        gainPower = clamp(gainPower, 0.0, 1.0);
        return result(true, elapsedTicks);
    }

    public void reset() {
        initialized = false;
        cutoffLog = 0.0;
        gainPower = 0.0;
        lastGameTick = Long.MIN_VALUE;
    }

    private Result result(boolean smoothed, int elapsedTicks) {
        return new Result((float) Math.exp(cutoffLog), (float) Math.sqrt(gainPower),
                smoothed, elapsedTicks, lastGameTick);
    }

    private static double alpha(boolean obstruction) {
        double timeConstant = obstruction ? OBSTRUCTION_ATTACK_MS : OPENING_RECOVERY_MS;
        return 1.0 - Math.exp(-MILLIS_PER_TICK / timeConstant);
    }

    private static double clamp(double value, double minimum, double maximum) {
        // A non-finite value maps to the minimum, so a NaN target cutoff becomes 0.0001 and a NaN
        // target gain becomes 0.
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Result(float cutoff, float gain, boolean smoothed,
                         int elapsedTicks, long gameTick) {
        public TrainBodyAcoustics.SmoothedDirect asDirect() {
            return new TrainBodyAcoustics.SmoothedDirect(cutoff, gain, smoothed);
        }
    }
}
