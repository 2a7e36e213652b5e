/*
 * Describes, immutably, how far an emitter is processed and at which distances reflection work is
 * reduced. Two factories build it: one for a train body with fixed ramp distances, one for a point
 * with a single clamped skip distance. The compact constructor checks every profile. It rejects
 * any profile with non-finite or non-positive processing distance, or whose full, half and skip
 * distances are not non-decreasing and within the processing distance.
 */
package com.brivenia.soundphysics.longrange;

import java.util.Objects;

/**
 * Immutable emitter-specific far-field policy.
 * Reflection ramp distances form one contiguous [0, processingDistance] domain.
 */
public record LongRangeEmitterProfile(
        String acousticProfile,
        double processingDistance,
        double reflectionFullDistance,
        double reflectionHalfDistance,
        double reflectionSkipDistance
) {
    public LongRangeEmitterProfile {
        acousticProfile = Objects.requireNonNull(acousticProfile, "acousticProfile");
        if (!finiteNonNegative(processingDistance)
                || processingDistance <= 0.0
                || !finiteNonNegative(reflectionFullDistance)
                || !finiteNonNegative(reflectionHalfDistance)
                || !finiteNonNegative(reflectionSkipDistance)
                || reflectionFullDistance > reflectionHalfDistance
                || reflectionHalfDistance > reflectionSkipDistance
                || reflectionSkipDistance > processingDistance) {
            throw new IllegalArgumentException("Invalid long-range emitter profile");
        }
    }

    /**
     * Full reflections run to 192, and half and skip both sit at 384, so any processing distance
     * below 384 makes the constructor throw.
     */
    public static LongRangeEmitterProfile trainBody(double processingDistance) {
        return new LongRangeEmitterProfile(
                "capsule_weighted_geometric_train_v2",
                processingDistance,
                192.0,
                384.0,
                384.0);
    }

    public static LongRangeEmitterProfile point(
            String profile,
            double processingDistance,
            double reflectionSkipDistance
    ) {
        // Clamps the skip distance into [0, processingDistance] so that the ordering check passes.
        // For example, processing 128 with skip 200 gives 128 for all three ramp points. A null
        // profile, or a non-positive, NaN or infinite processing distance, still throws.
        double skip = Math.min(processingDistance, Math.max(0.0, reflectionSkipDistance));
        return new LongRangeEmitterProfile(profile, processingDistance, skip, skip, skip);
    }

    private static boolean finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0;
    }
}
