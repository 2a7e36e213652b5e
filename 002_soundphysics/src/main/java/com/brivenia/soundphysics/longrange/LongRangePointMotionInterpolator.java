/*
 * Turns authoritative server samples for one point emitter into a smooth position for each client
 * tick. accept() takes samples in rising server-tick order and measures how far each lands from
 * where the old target predicted. It then either continues from the position shown right now or
 * resets straight to the sample, bumping a local epoch on each reset. snapshot() interpolates from
 * the stored start toward the target over the expected interval, extrapolates along reliable
 * velocity for up to 20 more ticks, then holds and fades out. clear() returns to the empty state.
 */
package com.brivenia.soundphysics.longrange;

import net.minecraft.world.phys.Vec3;

/** Client-side motion interpolator for one point emitter. */
public final class LongRangePointMotionInterpolator {
    /**
     * Upper bound for the interval passed to accept(); larger values are clamped down to this.
     */
    public static final int MAX_EXPECTED_INTERVAL_TICKS = 8;
    /**
     * Ticks past the expected interval during which a reliable velocity keeps moving the position.
     */
    public static final int MAX_EXTRAPOLATION_TICKS = 20;
    /**
     * Ticks over which staleGain falls linearly from 1 to 0 once full authority ends.
     */
    public static final int STALE_FADE_TICKS = 20;
    /**
     * Prediction error above which a new sample snaps into place instead of blending.
     */
    public static final double RESET_CORRECTION_BLOCKS = 16.0;

    /**
     * Latest accepted sample; null means nothing has been accepted since construction or clear().
     */
    private Sample target;
    /**
     * Start of the current interpolation: the position shown at accept time, or the sample itself
     * after a reset.
     */
    private Vec3 previousPosition = Vec3.ZERO;
    private Vec3 previousVelocity = Vec3.ZERO;
    private boolean previousVelocityReliable;
    private long receivedClientTick = Long.MIN_VALUE;
    private long resetClientTick = Long.MIN_VALUE;
    private int expectedIntervalTicks = 1;
    /**
     * Bumped on every reset, wrapping from Long.MAX_VALUE to 1, so it never returns to the cleared
     * value 0.
     */
    private long effectiveEpoch;
    private double correctionMagnitude;
    private ResetReason resetReason = ResetReason.NONE;

    public AcceptResult accept(Sample sample, long clientTick, int expectedInterval) {
        // Refused samples leave all state untouched and report the current effective epoch.
        if (!valid(sample) || clientTick < 0L) {
            return new AcceptResult(false, false, ResetReason.INVALID, 0.0, effectiveEpoch);
        }
        // A sample with the same server tick as the target counts as OUT_OF_ORDER too.
        if (target != null && sample.serverTick() <= target.serverTick()) {
            return new AcceptResult(false, false, ResetReason.OUT_OF_ORDER, 0.0, effectiveEpoch);
        }
        // Must be taken before any field changes, because a non-reset continuation starts from the
        // position being shown at this tick.
        Snapshot current = snapshot(clientTick);
        double correction = target == null ? 0.0 : predictedCorrection(sample);
        boolean epochChanged = target != null && sample.authoritativeEpoch() != target.authoritativeEpoch();
        boolean largeCorrection = target != null && correction > RESET_CORRECTION_BLOCKS;
        // Precedence: first sample, then a changed authoritative epoch, then a correction over 16.
        ResetReason reason = target == null
                ? ResetReason.INITIAL
                : epochChanged ? ResetReason.AUTHORITATIVE_EPOCH
                : largeCorrection ? ResetReason.LARGE_CORRECTION : ResetReason.NONE;
        boolean reset = reason != ResetReason.NONE;
        // For example, an interval of 0 becomes 1 and 12 becomes 8.
        expectedIntervalTicks = Math.max(1, Math.min(MAX_EXPECTED_INTERVAL_TICKS, expectedInterval));
        receivedClientTick = clientTick;
        correctionMagnitude = correction;
        resetReason = reason;
        if (reset) {
            previousPosition = sample.position();
            previousVelocity = sample.velocityReliable() ? sample.velocity() : Vec3.ZERO;
            previousVelocityReliable = sample.velocityReliable();
            effectiveEpoch = effectiveEpoch == Long.MAX_VALUE ? 1L : effectiveEpoch + 1L;
            resetClientTick = clientTick;
        } else {
            previousPosition = current.position();
            previousVelocity = current.velocityReliable() ? current.velocity() : Vec3.ZERO;
            previousVelocityReliable = current.velocityReliable();
        }
        target = sample;
        return new AcceptResult(true, reset, reason, correction, effectiveEpoch);
    }

    public Snapshot snapshot(long clientTick) {
        if (target == null) {
            return Snapshot.empty();
        }
        // Floored at 0 so that a client tick earlier than receipt behaves like age 0.
        long age = Math.max(0L, clientTick - receivedClientTick);
        // For example, interval 4 with reliable velocity gives full authority to age 24 and expiry
        // at 44, so age 34 gives gain 1 − 10/20 = 0.5. Without reliable velocity, interval 4 gives
        // max(10, 8) = 10.
        long fullAuthorityTicks = target.velocityReliable()
                ? expectedIntervalTicks + MAX_EXTRAPOLATION_TICKS
                : Math.max(10L, 2L * expectedIntervalTicks);
        long expiryTicks = fullAuthorityTicks + STALE_FADE_TICKS;
        double staleGain = age <= fullAuthorityTicks
                ? 1.0
                : age >= expiryTicks
                        ? 0.0
                        : 1.0 - ((double) (age - fullAuthorityTicks) / STALE_FADE_TICKS);
        Vec3 position;
        Vec3 velocity = Vec3.ZERO;
        boolean velocityReliable = false;
        VelocityTransitionReason velocityTransitionReason = VelocityTransitionReason.TARGET_UNRELIABLE;
        Mode mode;
        // Reset presentation applies only on the reset tick. On later ticks previousPosition
        // already equals the sample, so interpolation stays at the target.
        if (age == 0L && resetClientTick == receivedClientTick) {
            position = target.position();
            if (target.velocityReliable()) {
                velocity = target.velocity();
                velocityReliable = true;
                velocityTransitionReason = resetReason == ResetReason.INITIAL
                        ? VelocityTransitionReason.INITIAL_RELIABLE_TARGET
                        : VelocityTransitionReason.RESET_RELIABLE_TARGET;
            }
            mode = resetReason == ResetReason.INITIAL ? Mode.INITIAL_RESET : Mode.RESET;
        } else if (age <= expectedIntervalTicks) {
            // For example, interval 4 at age 1 is a quarter of the way from previousPosition to
            // the target. A non-reset age 0 stays exactly at the position shown when accept ran.
            double fraction = Math.min(1.0, age / (double) expectedIntervalTicks);
            position = lerp(previousPosition, target.position(), fraction);
            if (target.velocityReliable()) {
                velocity = interpolatedVelocity(previousVelocity, previousVelocityReliable, target, fraction);
                velocityReliable = true;
                velocityTransitionReason = previousVelocityReliable
                        ? VelocityTransitionReason.RELIABLE_INTERPOLATION
                        : VelocityTransitionReason.AUTHORITATIVE_TARGET_BOOTSTRAP;
            }
            mode = Mode.INTERPOLATING;
        } else if (target.velocityReliable() && age <= expectedIntervalTicks + MAX_EXTRAPOLATION_TICKS) {
            long extrapolationTicks = age - expectedIntervalTicks;
            // Ticks divided by 20 become seconds, so velocity is treated as blocks per second. For
            // example, 6 ticks at (10, 0, 0) adds 3 along x.
            position = target.position().add(target.velocity().scale(extrapolationTicks / 20.0));
            velocity = target.velocity();
            velocityReliable = true;
            velocityTransitionReason = VelocityTransitionReason.RELIABLE_EXTRAPOLATION;
            mode = Mode.EXTRAPOLATING;
        } else {
            // Freezes at the farthest extrapolated point (20 ticks ahead) for reliable velocity,
            // or at the target otherwise, and reports velocity as zero and unreliable.
            long extrapolationTicks = target.velocityReliable() ? MAX_EXTRAPOLATION_TICKS : 0L;
            position = target.position().add(target.velocity().scale(extrapolationTicks / 20.0));
            velocityTransitionReason = VelocityTransitionReason.STALE_OR_EXPIRED;
            mode = age >= expiryTicks ? Mode.EXPIRED : Mode.STALE_HOLD;
        }
        return new Snapshot(
                position,
                velocity,
                velocityReliable,
                target.position(),
                target.velocity(),
                target.velocityReliable(),
                target.serverTick(),
                receivedClientTick,
                age,
                staleGain,
                mode,
                target.authoritativeEpoch(),
                effectiveEpoch,
                correctionMagnitude,
                resetReason,
                expectedIntervalTicks,
                velocityTransitionReason);
    }

    public boolean hasSample() {
        return target != null;
    }

    /**
     * Also resets the epoch to 0, so the next accepted sample is treated as INITIAL.
     */
    public void clear() {
        target = null;
        previousPosition = Vec3.ZERO;
        previousVelocity = Vec3.ZERO;
        previousVelocityReliable = false;
        receivedClientTick = Long.MIN_VALUE;
        resetClientTick = Long.MIN_VALUE;
        expectedIntervalTicks = 1;
        effectiveEpoch = 0L;
        correctionMagnitude = 0.0;
        resetReason = ResetReason.NONE;
    }

    private static boolean valid(Sample sample) {
        // Rejects null, a negative tick or epoch, non-finite vectors, speeds over 2000, and a
        // nonzero velocity flagged unreliable.
        return sample != null
                && sample.serverTick() >= 0L
                && sample.authoritativeEpoch() >= 0L
                && AcousticCapsule.finite(sample.position())
                && AcousticCapsule.finite(sample.velocity())
                && sample.velocity().length() <= 2000.0
                && (sample.velocityReliable() || sample.velocity().equals(Vec3.ZERO));
    }

    /**
     * Predicts where the old target would be after the elapsed server ticks, or just its position
     * without reliable velocity. A non-finite prediction counts as infinite, which forces a reset.
     */
    private double predictedCorrection(Sample sample) {
        Vec3 predicted = target.position();
        if (target.velocityReliable()) {
            long elapsedServerTicks = sample.serverTick() - target.serverTick();
            predicted = predicted.add(target.velocity().scale(elapsedServerTicks / 20.0));
        }
        return AcousticCapsule.finite(predicted)
                ? predicted.distanceTo(sample.position())
                : Double.POSITIVE_INFINITY;
    }

    private static Vec3 lerp(Vec3 start, Vec3 end, double fraction) {
        return start.add(end.subtract(start).scale(Math.max(0.0, Math.min(1.0, fraction))));
    }

    private static Vec3 interpolatedVelocity(
            Vec3 previous,
            boolean previousReliable,
            Sample target,
            double fraction
    ) {
        // With an unreliable start velocity, the target velocity is used at once instead of
        // blending up from zero.
        return previousReliable ? lerp(previous, target.velocity(), fraction) : target.velocity();
    }

    public record Sample(long serverTick, Vec3 position, Vec3 velocity, boolean velocityReliable,
                         long authoritativeEpoch) {}

    public record AcceptResult(boolean accepted, boolean reset, ResetReason reason,
                               double correctionMagnitude, long effectiveEpoch) {}

    public record Snapshot(
            Vec3 position,
            Vec3 velocity,
            boolean velocityReliable,
            Vec3 authoritativePosition,
            Vec3 authoritativeVelocity,
            boolean authoritativeVelocityReliable,
            long serverTick,
            long receivedClientTick,
            long packetAgeTicks,
            double staleGain,
            Mode mode,
            long authoritativeEpoch,
            long effectiveEpoch,
            double correctionMagnitude,
            ResetReason resetReason,
            int expectedIntervalTicks,
            VelocityTransitionReason velocityTransitionReason
    ) {
        private static Snapshot empty() {
            // Age Long.MAX_VALUE, gain 0 and mode EMPTY mark the no-sample state.
            return new Snapshot(Vec3.ZERO, Vec3.ZERO, false, Vec3.ZERO, Vec3.ZERO,
                    false, Long.MIN_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, 0.0,
                    Mode.EMPTY, 0L, 0L, 0.0, ResetReason.NONE, 1,
                    VelocityTransitionReason.NONE);
        }

        public boolean expired() {
            // An empty snapshot also counts as expired.
            return mode == Mode.EXPIRED || mode == Mode.EMPTY;
        }
    }

    public enum Mode { EMPTY, INITIAL_RESET, RESET, INTERPOLATING, EXTRAPOLATING, STALE_HOLD, EXPIRED }

    public enum ResetReason {
        NONE,
        INITIAL,
        AUTHORITATIVE_EPOCH,
        LARGE_CORRECTION,
        INVALID,
        OUT_OF_ORDER
    }

    public enum VelocityTransitionReason {
        NONE,
        TARGET_UNRELIABLE,
        INITIAL_RELIABLE_TARGET,
        RESET_RELIABLE_TARGET,
        AUTHORITATIVE_TARGET_BOOTSTRAP,
        RELIABLE_INTERPOLATION,
        RELIABLE_EXTRAPOLATION,
        STALE_OR_EXPIRED
    }
}
