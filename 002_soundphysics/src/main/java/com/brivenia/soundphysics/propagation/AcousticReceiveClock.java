/*
 * Each capture compares the new acoustic time and nanosecond stamp with the previously recorded
 * pair and returns a snapshot with a rate, an epoch and a mode label. The epoch rises on every
 * rebase, catch-up and clear, so a consumer can tell when timing continuity was lost.
 */
package com.brivenia.soundphysics.propagation;

/** Tracks acoustic time against wall-clock time, detecting rebases and a slowed acoustic clock. */
public final class AcousticReceiveClock {
    private double previous = Double.NaN;
    private long previousNanos;
    private long epoch = 1L;

    public Snapshot capture(double acousticTime, long nanos) {
        double rate = 1.0D;
        String mode = "normal";
        if (Double.isFinite(previous)) {
            double acousticDelta = acousticTime - previous;
            double wallDelta = (nanos - previousNanos) * 1.0e-9D;
            // The first capture after construction or clear skips this block and reports "normal"
            // at rate 1. Otherwise a rebase happens when the acoustic step is non-positive or
            // above 0.075 s, or the wall step is non-positive or above 0.5 s.
            if (acousticDelta <= 0.0D
                    || acousticDelta > AcousticOwnerHistory.MAX_CONTINUOUS_INTERVAL_SECONDS
                    || wallDelta <= 0.0D
                    || wallDelta > 0.5D) {
                previous = acousticTime;
                previousNanos = nanos;
                epoch++;
                return new Snapshot(acousticTime, nanos, rate, epoch, "clock_rebase");
            }
            // A wall step under 25 ms with a valid acoustic step bumps the epoch but still records
            // the new pair. Steps from 25 to 75 ms stay "normal".
            if (wallDelta < 0.025D) {
                epoch++;
                mode = "catchup_rebase";
            } else if (wallDelta > 0.075D) {
                // Example: a 0.05 s acoustic step over 0.1 s of wall time gives a rate of 0.5. The
                // rate is clamped to [0.1, 1].
                rate = Math.max(0.1D, Math.min(1.0D, acousticDelta / wallDelta));
                mode = "slow_acoustic_clock";
            }
        }
        previous = acousticTime;
        previousNanos = nanos;
        return new Snapshot(acousticTime, nanos, rate, epoch, mode);
    }

    /**
     * Resets to the first-capture state and bumps the epoch, so no snapshot from before the clear
     * shares an epoch with one after it.
     */
    public void clear() {
        previous = Double.NaN;
        previousNanos = 0L;
        epoch++;
    }

    public record Snapshot(
            double acousticTime,
            long nanos,
            double rate,
            long epoch,
            String mode) {
    }
}
