/*
 * Feeds timestamped source velocities through a Mach-number state machine with hysteresis and
 * reports each step as an immutable Observation snapshot. Samples must arrive with strictly
 * increasing, non-negative times; a rejected sample changes no state. A run starts only after
 * three consecutive samples at or above the entry threshold, and ends only after three consecutive
 * samples at or below the exit threshold. An unreliable or non-finite Mach sample drops the
 * machine to INVALID and clears the active run, but the run counter keeps counting. reset()
 * returns the machine to its starting state; snapshot() reads it without changing anything.
 */
package com.brivenia.soundphysics.propagation;

import net.minecraft.world.phys.Vec3;

/**
 * Mach hysteresis tracking of supersonic runs.
 *
 * <p>A run id is allocated only after the entry threshold has held for the required number of
 * consecutive samples; leaving a run likewise needs that many consecutive samples below the exit
 * threshold.
 */
public final class SupersonicRunState {
    /**
     * The gap between the entry and exit thresholds is a dead band. A Mach 1.0 sample neither
     * counts toward entry nor toward exit, so jitter around 1.0 cannot toggle a run.
     */
    public static final double ENTRY_MACH = 1.02;
    public static final double EXIT_MACH = 0.98;
    public static final int REQUIRED_STABLE_SAMPLES = 3;

    public enum State { INVALID, SUBSONIC, ENTERING_SUPERSONIC, SUPERSONIC, EXITING_SUPERSONIC }

    public record Observation(
            State state,
            boolean accepted,
            boolean runActivated,
            boolean runEnded,
            long supersonicRunId,
            double runStartTimeSeconds,
            double machNumber,
            int entrySamples,
            int exitSamples,
            boolean eventAuthorized,
            boolean subsonicBaselineObserved,
            String reason) {
        /**
         * This needs a live run: the id becomes positive only on activation, and invalidate() sets
         * it back to 0. After a normal run end the id stays set, but the state is no longer
         * SUPERSONIC.
         */
        public boolean analysisAuthorized() {
            return state == State.SUPERSONIC
                    && eventAuthorized
                    && supersonicRunId > 0L;
        }
    }

    private State state = State.INVALID;
    /**
     * runSequence is cleared by neither reset() nor invalidate(), so later runs get new ids. It
     * wraps to 1 instead of overflowing, which keeps every id positive.
     */
    private long runSequence;
    private long activeRunId;
    private double activeRunStartSeconds = Double.NaN;
    private double candidateRunStartSeconds = Double.NaN;
    private double lastSampleTimeSeconds = Double.NaN;
    private double lastMach = Double.NaN;
    private int entrySamples;
    private int exitSamples;
    private boolean subsonicBaselineObserved;
    private boolean candidateEventAuthorized;
    private boolean activeEventAuthorized;

    public Observation observe(
            double sourceTimeSeconds, Vec3 velocity, boolean velocityReliable, double speedOfSound) {
        // A sample is rejected when its time is non-finite, negative, or not strictly after the
        // last accepted time. invalidate() keeps lastSampleTimeSeconds, so ordering still applies
        // after an unreliable sample; only reset() allows earlier times again.
        if (!Double.isFinite(sourceTimeSeconds) || sourceTimeSeconds < 0.0
                || (Double.isFinite(lastSampleTimeSeconds) && sourceTimeSeconds <= lastSampleTimeSeconds)) {
            return snapshot(false, false, false, "out_of_order");
        }
        lastSampleTimeSeconds = sourceTimeSeconds;

        // lastMach is stored even when it is NaN, so the returned snapshot shows the rejected
        // value.
        final double mach = velocityReliable ? MachConeMath.machNumber(velocity, speedOfSound) : Double.NaN;
        lastMach = mach;
        if (!velocityReliable || !Double.isFinite(mach)) {
            invalidate();
            return snapshot(true, false, true, "unreliable");
        }

        boolean activated = false;
        boolean ended = false;
        // Example with Mach samples 0.95, 0.97, 0.90 during a run: exitSamples counts 1, 2, 3 and
        // the run ends on the third. Any sample above 0.98 in between, including one in the dead
        // band, resets the count to 0.
        if (state == State.SUPERSONIC || state == State.EXITING_SUPERSONIC) {
            if (mach <= EXIT_MACH) {
                exitSamples++;
                state = State.EXITING_SUPERSONIC;
                if (exitSamples >= REQUIRED_STABLE_SAMPLES) {
                    state = State.SUBSONIC;
                    entrySamples = 0;
                    exitSamples = 0;
                    activeRunStartSeconds = Double.NaN;
                    activeEventAuthorized = false;
                    subsonicBaselineObserved = true;
                    ended = true;
                }
            } else {
                state = State.SUPERSONIC;
                exitSamples = 0;
            }
            return snapshot(true, activated, ended, ended ? "run_ended" : "active");
        } else if (mach >= ENTRY_MACH) {
            if (state != State.ENTERING_SUPERSONIC) {
                entrySamples = 1;
                candidateRunStartSeconds = sourceTimeSeconds;
                candidateEventAuthorized = true;
            } else {
                entrySamples++;
            }
            state = State.ENTERING_SUPERSONIC;
            if (entrySamples >= REQUIRED_STABLE_SAMPLES) {
                runSequence = runSequence == Long.MAX_VALUE ? 1L : runSequence + 1L;
                activeRunId = runSequence;
                activeRunStartSeconds = candidateRunStartSeconds;
                activeEventAuthorized = candidateEventAuthorized;
                state = State.SUPERSONIC;
                entrySamples = 0;
                exitSamples = 0;
                activated = true;
            }
        } else {
            // Any sample below the entry threshold drops a pending candidate. The subsonic
            // baseline is recorded only at or below the exit threshold.
            state = State.SUBSONIC;
            entrySamples = 0;
            candidateRunStartSeconds = Double.NaN;
            candidateEventAuthorized = false;
            if (mach <= EXIT_MACH) {
                subsonicBaselineObserved = true;
            }
        }
        // "warming" covers both the subsonic state and a candidate that is still counting.
        return snapshot(true, activated, false, activated ? "run_activated" : "warming");
    }

    /**
     * Unlike invalidate(), this also clears the last sample time and the last Mach value.
     */
    public void reset() {
        state = State.INVALID;
        activeRunId = 0L;
        activeRunStartSeconds = Double.NaN;
        candidateRunStartSeconds = Double.NaN;
        lastSampleTimeSeconds = Double.NaN;
        lastMach = Double.NaN;
        entrySamples = 0;
        exitSamples = 0;
        subsonicBaselineObserved = false;
        candidateEventAuthorized = false;
        activeEventAuthorized = false;
    }

    /**
     * Both activation flags are false here, because reading a snapshot never changes the state.
     */
    public Observation snapshot() {
        return snapshot(true, false, false, "snapshot");
    }

    private void invalidate() {
        state = State.INVALID;
        activeRunId = 0L;
        activeRunStartSeconds = Double.NaN;
        candidateRunStartSeconds = Double.NaN;
        entrySamples = 0;
        exitSamples = 0;
        subsonicBaselineObserved = false;
        candidateEventAuthorized = false;
        activeEventAuthorized = false;
    }

    private Observation snapshot(
            boolean accepted, boolean activated, boolean ended, String reason) {
        return new Observation(
                state, accepted, activated, ended, activeRunId, activeRunStartSeconds, lastMach,
                entrySamples, exitSamples, activeEventAuthorized, subsonicBaselineObserved, reason);
    }
}
