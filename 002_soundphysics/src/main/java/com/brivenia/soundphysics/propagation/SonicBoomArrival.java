/*
 * Immutable description of one sonic-boom arrival at the listener, whose compact constructor
 * refuses any instance with out-of-range timing, geometry or root data.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Immutable present-state sonic-boom arrival. */
public record SonicBoomArrival(
        SonicBoomEventKey key,
        double receiveTimeSeconds,
        double emissionTimeSeconds,
        Vec3 tangentPosition,
        Vec3 emissionVelocity,
        double machNumber,
        double effectiveLength,
        double effectiveRadius,
        double distanceToTangent,
        double equationResidual,
        double rearShockDelaySeconds,
        int rootCount,
        boolean tangentRoot,
        SonicBoomDetector.Classification classification,
        int crossingDirection) {
    /**
     * Fills in SMOOTH_FOLD as the classification and 1 as the crossing direction for callers that
     * do not supply them.
     */
    public SonicBoomArrival(
            SonicBoomEventKey key,
            double receiveTimeSeconds,
            double emissionTimeSeconds,
            Vec3 tangentPosition,
            Vec3 emissionVelocity,
            double machNumber,
            double effectiveLength,
            double effectiveRadius,
            double distanceToTangent,
            double equationResidual,
            double rearShockDelaySeconds,
            int rootCount,
            boolean tangentRoot) {
        this(key, receiveTimeSeconds, emissionTimeSeconds, tangentPosition, emissionVelocity,
                machNumber, effectiveLength, effectiveRadius, distanceToTangent, equationResidual,
                rearShockDelaySeconds, rootCount, tangentRoot, SonicBoomDetector.Classification.SMOOTH_FOLD, 1);
    }

    /**
     * Requires finite, non-negative times with emission no later than receipt, a Mach number
     * strictly above 1, positive effective length and radius, non-negative distance and residual,
     * a rear-shock delay within SonicBoomTiming's 0.035 to 0.180 s range, and one or two roots. A
     * NaN from SonicBoomTiming.rearShockDelaySeconds therefore fails here.
     */
    public SonicBoomArrival {
        key = Objects.requireNonNull(key, "key");
        tangentPosition = requireFinite(tangentPosition, "tangentPosition");
        emissionVelocity = requireFinite(emissionVelocity, "emissionVelocity");
        if (!Double.isFinite(receiveTimeSeconds) || receiveTimeSeconds < 0.0
                || !Double.isFinite(emissionTimeSeconds) || emissionTimeSeconds < 0.0
                || emissionTimeSeconds > receiveTimeSeconds
                || !Double.isFinite(machNumber) || machNumber <= 1.0
                || !Double.isFinite(effectiveLength) || effectiveLength <= 0.0
                || !Double.isFinite(effectiveRadius) || effectiveRadius <= 0.0
                || !Double.isFinite(distanceToTangent) || distanceToTangent < 0.0
                || !Double.isFinite(equationResidual) || equationResidual < 0.0
                || !Double.isFinite(rearShockDelaySeconds)
                || rearShockDelaySeconds < SonicBoomTiming.MINIMUM_REAR_DELAY_SECONDS
                || rearShockDelaySeconds > SonicBoomTiming.MAXIMUM_REAR_DELAY_SECONDS
                || rootCount < 1 || rootCount > 2) {
            throw new IllegalArgumentException("Invalid sonic-boom arrival");
        }
    }

    /**
     * Throws NullPointerException carrying the field name for null and IllegalArgumentException if
     * any component is NaN or infinite; otherwise returns the same vector.
     */
    private static Vec3 requireFinite(Vec3 value, String name) {
        Objects.requireNonNull(value, name);
        if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return value;
    }
}
