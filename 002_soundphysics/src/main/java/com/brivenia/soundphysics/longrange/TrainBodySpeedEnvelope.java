/*
 * Smooths a gain toward a target with a one-pole filter whose state (gain, last tick, mode) lives
 * in each instance. Every advance call clamps the target to 0..1, turns the tick gap into
 * milliseconds and moves the gain toward the target using the attack constant when rising or the
 * release constant when falling. gain and mode report whatever the last advance left.
 */
package com.brivenia.soundphysics.longrange;

/**
 * Client-side level envelope that smooths gain changes with separate attack
 * and release time constants, measured in game ticks.
 */
public final class TrainBodySpeedEnvelope {
    public static final int MAX_ELAPSED_TICKS = 8;
    public static final double ATTACK_TIME_CONSTANT_MS = 400.0;
    public static final double RELEASE_TIME_CONSTANT_MS = 600.0;
    public static final double ZERO_SNAP_THRESHOLD = 0.0001;

    private static final double MILLIS_PER_TICK = 50.0;

    private double gain;
    /**
     * Long.MIN_VALUE marks an envelope that has never advanced; the first call counts as one
     * elapsed tick.
     */
    private long lastGameTick = Long.MIN_VALUE;
    private Mode mode = Mode.STEADY;

    public double advance(long gameTick, double targetGain) {
        double target = sanitizeGain(targetGain);
        long elapsedTicks;
        if (lastGameTick == Long.MIN_VALUE) {
            elapsedTicks = 1L;
        } else {
            // A repeated or earlier tick yields zero elapsed ticks and leaves the gain untouched;
            // a gap is capped at 8 ticks (400 ms), so a long pause cannot jump straight to the
            // target.
            elapsedTicks = Math.min(MAX_ELAPSED_TICKS, Math.max(0L, gameTick - lastGameTick));
        }
        // The stored tick only moves forward, so an out-of-order older tick cannot rewind it.
        if (lastGameTick == Long.MIN_VALUE || gameTick > lastGameTick) {
            lastGameTick = gameTick;
        }

        if (elapsedTicks > 0L) {
            if (target > gain) {
                mode = Mode.ATTACK;
                gain = converge(gain, target, elapsedTicks, ATTACK_TIME_CONSTANT_MS);
            } else if (target < gain) {
                mode = Mode.RELEASE;
                gain = converge(gain, target, elapsedTicks, RELEASE_TIME_CONSTANT_MS);
            } else {
                mode = Mode.STEADY;
            }
        }

        // The exponential approach never reaches zero exactly, so a tiny remainder is snapped to
        // silence.
        if (target == 0.0 && gain < ZERO_SNAP_THRESHOLD) {
            gain = 0.0;
            mode = Mode.STEADY;
        }
        return gain;
    }

    public double gain() {
        return gain;
    }

    public Mode mode() {
        return mode;
    }

    private static double converge(double current, double target, long elapsedTicks,
                                   double timeConstantMs) {
        double elapsedMs = elapsedTicks * MILLIS_PER_TICK;
        // One tick of attack gives 1 - exp(-50/400) ≈ 0.118, so gain 0 toward target 1 reaches
        // about 0.118; one tick of release uses about 0.080.
        double alpha = 1.0 - Math.exp(-elapsedMs / timeConstantMs);
        return current + (target - current) * alpha;
    }

    private static double sanitizeGain(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    public enum Mode {
        ATTACK,
        RELEASE,
        STEADY
    }
}
