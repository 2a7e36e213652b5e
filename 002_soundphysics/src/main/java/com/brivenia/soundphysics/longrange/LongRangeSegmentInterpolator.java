/*
 * Turns successive train-body segment frames into a shown capsule for each client tick. accept()
 * measures how far the new frame's capsule ends land from the capsule shown now. It then either
 * blends from the shown segment or restarts from the frame, counting resets in a local epoch.
 * sample() blends the previous and target capsules over the expected interval, shifts along
 * reliable velocity for at most 10 more ticks, and shows nothing after 80 ticks. staleGain,
 * expired and sampleQuality report those same age windows.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.propagation.SampleQuality;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Client-visual interpolator for a continuous train-body segment. */
public final class LongRangeSegmentInterpolator {
    public static final double RESET_CORRECTION_BLOCKS = 16.0;

    private TrainBodySegment previous;
    private TrainBodySegment target;
    private long receivedClientTick;
    private int expectedInterval = 1;
    private long effectiveEpoch;
    private double correctionMagnitude;
    private ResetReason resetReason = ResetReason.NONE;

    public AcceptResult accept(TrainBodySegment frame, long clientTick, int intervalTicks) {
        // Any valid frame replaces the target whatever its order; a null frame throws
        // NullPointerException.
        if (!frame.isValid()) {
            return new AcceptResult(false, false, ResetReason.INVALID, 0.0, effectiveEpoch);
        }
        // Sampled before any field changes, so that a non-reset blend starts from what is shown
        // now. It is null when there is no target or the target is over 80 ticks old.
        TrainBodySegment current = sample(clientTick);
        double correction = target == null ? 0.0 : correctionTo(frame, clientTick);
        boolean authoritativeEpochChanged = target != null
                && frame.motionEpoch() != target.motionEpoch();
        boolean largeCorrection = target != null && correction > RESET_CORRECTION_BLOCKS;
        ResetReason reason = target == null
                ? ResetReason.INITIAL
                : authoritativeEpochChanged ? ResetReason.AUTHORITATIVE_EPOCH
                : largeCorrection ? ResetReason.LARGE_CORRECTION : ResetReason.NONE;
        boolean reset = reason != ResetReason.NONE;
        // After a reset, or when nothing is shown, previous is the frame itself, so the blend
        // starts at the target.
        previous = !reset && current != null ? current : frame;
        target = frame;
        receivedClientTick = clientTick;
        // Clamped to 1..20 ticks, wider than the point interpolator's 8.
        expectedInterval = Math.max(1, Math.min(20, intervalTicks));
        correctionMagnitude = correction;
        resetReason = reason;
        if (reset) {
            effectiveEpoch = effectiveEpoch == Long.MAX_VALUE ? 1L : effectiveEpoch + 1L;
        }
        return new AcceptResult(true, reset, reason, correction, effectiveEpoch);
    }

    @Nullable
    public TrainBodySegment sample(long clientTick) {
        if (target == null) {
            return null;
        }
        long age = Math.max(0L, clientTick - receivedClientTick);
        // Hard expiry: after more than 80 ticks without a frame, nothing is shown.
        if (age > 80L) {
            return null;
        }
        double interpolation = Math.min(1.0, age / (double) expectedInterval);
        AcousticCapsule capsule = previous == null
                ? target.capsule()
                : previous.capsule().lerp(target.capsule(), interpolation);
        if (age > expectedInterval && target.velocityReliable()) {
            // Capped at 10 ticks, half a second of velocity. For example, interval 5 at age 20
            // shifts by 10 ticks' worth, not 15.
            long extrapolationTicks = Math.min(10L, age - expectedInterval);
            Vec3 delta = target.authoritativeVelocity().scale(extrapolationTicks / 20.0);
            capsule = capsule.translate(delta);
        }
        // Speed blends on the same fraction as the capsule; non-finite or negative speeds count as
        // 0.
        double previousSpeed = previous == null ? target.speedBlocksPerTick() : previous.speedBlocksPerTick();
        double presentationSpeed = lerp(
                finiteNonNegative(previousSpeed),
                finiteNonNegative(target.speedBlocksPerTick()),
                interpolation
        );
        return target.withPresentation(capsule, presentationSpeed);
    }

    public long packetAge(long clientTick) {
        return target == null ? Long.MAX_VALUE : Math.max(0L, clientTick - receivedClientTick);
    }

    /** Presentation fades after 40 ticks and reaches zero at the 80-tick hard expiry. */
    public double staleGain(long clientTick) {
        long age = packetAge(clientTick);
        if (age <= 40L) {
            return 1.0;
        }
        if (age >= 80L) {
            return 0.0;
        }
        // For example, age 60 gives 1 − 20/40 = 0.5.
        return 1.0 - ((double) (age - 40L) / 40.0);
    }

    public boolean expired(long clientTick) {
        return packetAge(clientTick) > 80L;
    }

    /**
     * Unreliable velocity reports UNRELIABLE at any age. Otherwise the windows match sample(): up
     * to the interval, then 10 ticks of extrapolation, then STALE, including past the 80-tick
     * expiry.
     */
    public SampleQuality sampleQuality(long clientTick) {
        if (target == null) {
            return SampleQuality.UNKNOWN;
        }
        if (!target.velocityReliable()) {
            return SampleQuality.UNRELIABLE;
        }
        long age = packetAge(clientTick);
        if (age <= expectedInterval) {
            return SampleQuality.INTERPOLATED;
        }
        if (age <= expectedInterval + 10L) {
            return SampleQuality.EXTRAPOLATED;
        }
        return SampleQuality.STALE;
    }

    public long effectiveEpoch() {
        return effectiveEpoch;
    }

    public double correctionMagnitude() {
        return correctionMagnitude;
    }

    public ResetReason resetReason() {
        return resetReason;
    }

    /**
     * Correction is the larger displacement of the start and end points. When nothing is shown, or
     * the shown capsule is not finite, it counts as infinite and forces a reset.
     */
    private double correctionTo(TrainBodySegment frame, long clientTick) {
        TrainBodySegment predicted = sample(clientTick);
        if (predicted == null || !predicted.capsule().isFinite()) {
            return Double.POSITIVE_INFINITY;
        }
        double start = predicted.capsule().start().distanceTo(frame.capsule().start());
        double end = predicted.capsule().end().distanceTo(frame.capsule().end());
        return Math.max(start, end);
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double lerp(double start, double end, double fraction) {
        return start + (end - start) * Math.max(0.0, Math.min(1.0, fraction));
    }

    public record AcceptResult(boolean accepted, boolean reset, ResetReason reason, double correctionMagnitude, long effectiveEpoch) {}

    public enum ResetReason { NONE, INITIAL, AUTHORITATIVE_EPOCH, LARGE_CORRECTION, INVALID }
}
