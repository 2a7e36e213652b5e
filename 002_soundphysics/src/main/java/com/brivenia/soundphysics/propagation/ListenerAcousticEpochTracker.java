/*
 * Compares each listener observation with the previous accepted one and decides whether the
 * listener's acoustic epoch must advance. observe checks, in a fixed priority order: the first
 * state, a tick going backwards, a change of dimension, camera owner or acoustic space, a skipped
 * tick, a change of carrier support, and a jump larger than TELEPORT_DISTANCE_BLOCKS from the
 * predicted position. Without a reset it derives velocity from the position change, and either way
 * it stores the new state for the next call. An invalid observation clears the stored state
 * without advancing the epoch, so the next valid one is treated as initial.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * Tracks the listener's acoustic epoch, advancing it whenever the listener's
 * observation can no longer be treated as continuous.
 */
public final class ListenerAcousticEpochTracker {
    public static final double TELEPORT_DISTANCE_BLOCKS = 16.0;
    public static final String ROOT_ACOUSTIC_SPACE = "root";

    /**
     * Starts at 0 and changes only on a reset, wrapping from Long.MAX_VALUE to 1.
     */
    private long epoch;
    private long lastTick = Long.MIN_VALUE;
    private Object dimension;
    private Object cameraOwner;
    private String acousticSpace = ROOT_ACOUSTIC_SPACE;
    private Vec3 position;
    /**
     * Held only when the last observation's support was valid; null turns off both support
     * comparison and prediction.
     */
    private MotionSupport previousSupport;

    /**
     * Motion of the physical carrier the listener is fixed to. Its motion epoch
     * is separate from the listener's acoustic epoch.
     */
    public record MotionSupport(Object physicalIdentity, long motionEpoch, Vec3 velocity,
                                boolean reliable) {
        public boolean valid() {
            // The velocity must be finite, with a squared length of at most 4.0E6, which means a
            // speed of at most 2000.
            return physicalIdentity != null && motionEpoch >= 0 && reliable && finite(velocity)
                    && velocity.lengthSqr() <= 4.0E6;
        }
    }

    public enum ResetReason {
        NONE, INITIAL, TIME_ROLLBACK, DIMENSION_CHANGED, CAMERA_OWNER_CHANGED,
        ACOUSTIC_SPACE_CHANGED, TELEPORT, OBSERVATION_GAP, MOTION_SUPPORT_CHANGED,
        INVALID
    }

    public record Observation(
            long epoch,
            boolean accepted,
            boolean reset,
            ResetReason reason,
            Vec3 position,
            Vec3 velocity,
            boolean velocityReliable,
            String acousticSpaceId) {
    }

    public Observation observe(
            long tick, Object currentDimension, Object currentCameraOwner,
            Vec3 currentPosition, String currentAcousticSpace) {
        return observe(tick, currentDimension, currentCameraOwner, currentPosition,
                currentAcousticSpace, null);
    }

    public Observation observe(
            long tick, Object currentDimension, Object currentCameraOwner,
            Vec3 currentPosition, String currentAcousticSpace, MotionSupport support) {
        // Invalid input forgets the previous state and reports a non-accepted observation with
        // zero, unreliable velocity and the previously stored acoustic space.
        if (tick < 0 || currentDimension == null || currentCameraOwner == null || !finite(currentPosition)) {
            clear();
            return new Observation(epoch, false, false, ResetReason.INVALID, currentPosition, Vec3.ZERO, false, acousticSpace);
        }

        String normalizedSpace = normalizeSpace(currentAcousticSpace);
        ResetReason reason = ResetReason.NONE;
        // The first matching condition decides the reason, so a dimension change that also skips
        // ticks is reported as DIMENSION_CHANGED.
        if (position == null) {
            reason = ResetReason.INITIAL;
        } else if (tick < lastTick) {
            reason = ResetReason.TIME_ROLLBACK;
        } else if (!Objects.equals(dimension, currentDimension)) {
            reason = ResetReason.DIMENSION_CHANGED;
        } else if (cameraOwner != currentCameraOwner) {
            reason = ResetReason.CAMERA_OWNER_CHANGED;
        } else if (!Objects.equals(acousticSpace, normalizedSpace)) {
            reason = ResetReason.ACOUSTIC_SPACE_CHANGED;
        } else if (tick - lastTick > 1L) {
            reason = ResetReason.OBSERVATION_GAP;
        } else if (previousSupport != null && (support == null || !support.valid()
                || previousSupport.physicalIdentity() != support.physicalIdentity()
                || previousSupport.motionEpoch() != support.motionEpoch())) {
            reason = ResetReason.MOTION_SUPPORT_CHANGED;
        } else {
            // The jump is measured against the position predicted from the
            // carrier's velocity, so only the unexplained residual counts.
            Vec3 predicted = predictedPosition(tick, support);
            if (predicted.distanceTo(currentPosition) > TELEPORT_DISTANCE_BLOCKS) {
                reason = ResetReason.TELEPORT;
            }
        }

        Vec3 velocity = Vec3.ZERO;
        boolean velocityReliable = false;
        // Without a reset, ticks are either equal or consecutive; one tick is 0.05 s, so a 2-block
        // move gives 40 per second. A repeated tick leaves velocity zero and unreliable.
        if (reason == ResetReason.NONE && tick > lastTick) {
            double elapsed = (tick - lastTick) / 20.0;
            velocity = currentPosition.subtract(position).scale(1.0 / elapsed);
            velocityReliable = finite(velocity);
            if (!velocityReliable) {
                velocity = Vec3.ZERO;
            }
        }

        boolean reset = reason != ResetReason.NONE;
        if (reset) {
            epoch = epoch == Long.MAX_VALUE ? 1L : epoch + 1L;
        }
        // State is overwritten on every accepted observation, reset or not, so the next call
        // compares against this one.
        lastTick = tick;
        dimension = currentDimension;
        cameraOwner = currentCameraOwner;
        acousticSpace = normalizedSpace;
        position = currentPosition;
        previousSupport = support != null && support.valid() ? support : null;
        return new Observation(epoch, true, reset, reason, currentPosition, velocity, velocityReliable, normalizedSpace);
    }

    private Vec3 predictedPosition(long tick, MotionSupport current) {
        // Falls back to the last position whenever the carrier cannot be followed; otherwise it
        // extrapolates with the previous support's velocity over the elapsed ticks.
        if (tick <= lastTick || previousSupport == null || current == null
                || !current.valid()
                || current.physicalIdentity() != previousSupport.physicalIdentity()
                || current.motionEpoch() != previousSupport.motionEpoch())
            return position;
        return position.add(previousSupport.velocity().scale((tick - lastTick) / 20.0));
    }

    /**
     * Leaves the epoch untouched; the next valid observe sees no position and resets as INITIAL.
     */
    public void clear() {
        lastTick = Long.MIN_VALUE;
        dimension = null;
        cameraOwner = null;
        acousticSpace = ROOT_ACOUSTIC_SPACE;
        position = null;
        previousSupport = null;
    }

    public long epoch() {
        return epoch;
    }

    private static String normalizeSpace(String value) {
        return value == null || value.isBlank() ? ROOT_ACOUSTIC_SPACE : value;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
