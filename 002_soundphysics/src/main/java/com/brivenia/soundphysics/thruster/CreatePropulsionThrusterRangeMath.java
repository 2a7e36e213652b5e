/*
 * Turns thruster thrust into an audible range in blocks and smooths that range over time.
 * targetRange maps thrust logarithmically between a profile's minimum and maximum, the
 * three-argument form then scales by throttle, and smooth moves the previous range toward the
 * target, rising faster than it falls. Every profile passes through normalize first, which falls
 * back to DEFAULTS for an invalid one.
 */
package com.brivenia.soundphysics.thruster;

import net.minecraft.util.Mth;

/** Deterministic range mapping and smoothing for Create: Propulsion thrusters. */
public final class CreatePropulsionThrusterRangeMath {

    /**
     * Fields in order: minimum 192 and maximum 1024 blocks, cap 1024, thrust floor 50 kN,
     * reference thrust 21,600 kN, exponent 1.15, distance fraction 0.022 and rolloff 1.
     */
    public static final Profile DEFAULTS = new Profile(
            192.0D, 1024.0D, 1024.0D, 50.0D, 21_600.0D, 1.15D, 0.022D, 1.0D);

    /**
     * Asymmetric smoothing factors in (0, 1]. Attack is faster than release.
     */
    public static final double ATTACK_ALPHA  = 0.25;   // rising range
    public static final double RELEASE_ALPHA = 0.08;   // falling range
    public static final double TARGET_DEADBAND_BLOCKS = 1.0;
    /**
     * Gaps at or below a quarter block jump straight to the target, so smoothing settles exactly
     * instead of approaching forever.
     */
    public static final double SNAP_BLOCKS = 0.25;

    /**
     * Power applied to the effective throttle when scaling the thrust-calibrated range.
     */
    public static final double THROTTLE_REACH_EXPONENT = 0.45;

    private CreatePropulsionThrusterRangeMath() {
    }

    /**
     * Clamps the cap to at least 1, the minimum into [1, cap] and the maximum into [minimum, cap],
     * and keeps the reference at or above a positive floor so targetRange's log ratio never
     * divides by zero; a minimum of 2000 with cap 1024 becomes 1024.
     */
    public static Profile normalize(Profile candidate) {
        if (candidate == null || !candidate.finitePositive()) return DEFAULTS;
        double cap = Math.max(1.0D, candidate.absoluteCapBlocks());
        double minimum = Mth.clamp(candidate.minimumRangeBlocks(), 1.0D, cap);
        double maximum = Mth.clamp(candidate.maximumRangeBlocks(), minimum, cap);
        double floor = Math.max(1.0E-6D, candidate.thrustFloorKn());
        double reference = Math.max(floor, candidate.referenceThrustKn());
        // The reference distance fraction is passed through unchanged; the rolloff factor is reset to 1.
        return new Profile(minimum, maximum, cap, floor, reference,
                candidate.powerExponent(), candidate.referenceDistanceFraction(), 1.0D);
    }

    /**
     * Returns NaN for non-finite input, a non-positive unit scale or negative thrust; 5000 units
     * at 100 per kN give 50 kN.
     */
    public static double thrustKn(double currentThrust, double thrustUnitsPerKn) {
        if (!Double.isFinite(currentThrust) || !Double.isFinite(thrustUnitsPerKn)
                || thrustUnitsPerKn <= 0.0D) return Double.NaN;
        return currentThrust < 0.0D ? Double.NaN : currentThrust / thrustUnitsPerKn;
    }

    public static double targetRange(double thrustKn, Profile rawProfile) {
        if (!Double.isFinite(thrustKn) || thrustKn < 0.0D) return Double.NaN;
        Profile profile = normalize(rawProfile);
        // With DEFAULTS, 50 kN gives log(2)/log(433) ≈ 0.114, raised to 1.15 ≈ 0.082, so the range
        // is 192 + 832 × 0.082 ≈ 261 blocks; zero thrust gives the minimum and thrust at or above
        // the reference gives the maximum.
        double normalized = Math.log1p(thrustKn / profile.thrustFloorKn())
                / Math.log1p(profile.referenceThrustKn() / profile.thrustFloorKn());
        normalized = Mth.clamp(normalized, 0.0D, 1.0D);
        double factor = Math.pow(normalized, profile.powerExponent());
        return Math.min(profile.absoluteCapBlocks(), profile.minimumRangeBlocks()
                + (profile.maximumRangeBlocks() - profile.minimumRangeBlocks()) * factor);
    }

    /**
     * Scales the thrust-calibrated range from {@link #targetRange(double, Profile)} by the
     * effective throttle (0–1):
     *
     * <pre>
     *   range = targetRange(thrustKn, profile) × throttle ^ THROTTLE_REACH_EXPONENT
     * </pre>
     *
     * @return throttle-scaled range, 0 when throttle or thrust is at or below 1e-6, or NaN if inputs are invalid
     */
    public static double targetRange(double thrustKn, double effectiveThrottle, Profile rawProfile) {
        if (!Double.isFinite(effectiveThrottle) || effectiveThrottle < 0.0D || effectiveThrottle > 1.0D)
            return Double.NaN;
        // Near-zero throttle or thrust returns 0 rather than the profile minimum the two-argument
        // form would give; at throttle 0.5 the factor 0.5^0.45 ≈ 0.73 turns 1024 blocks into about
        // 750.
        if (effectiveThrottle <= 1.0E-6D || thrustKn <= 1.0E-6D) return 0.0D;
        double calibrated = targetRange(thrustKn, rawProfile);
        if (!Double.isFinite(calibrated)) return Double.NaN;
        return calibrated * Math.pow(effectiveThrottle, THROTTLE_REACH_EXPONENT);
    }

    /**
     * A non-finite previous range adopts the target, and a non-finite target holds the previous
     * range; otherwise rising from 100 to 200 steps to 125 with 0.25, while falling from 200 to
     * 100 steps to 192 with 0.08.
     */
    public static double smooth(double previousRange, double targetRange) {
        if (!Double.isFinite(previousRange)) return targetRange;
        if (!Double.isFinite(targetRange)) return previousRange;
        double delta = targetRange - previousRange;
        if (Math.abs(delta) <= SNAP_BLOCKS) return targetRange;
        double alpha = delta > 0.0D ? ATTACK_ALPHA : RELEASE_ALPHA;
        return previousRange + delta * alpha;
    }

    public record Profile(double minimumRangeBlocks, double maximumRangeBlocks, double absoluteCapBlocks,
                          double thrustFloorKn, double referenceThrustKn, double powerExponent,
                          double referenceDistanceFraction, double rolloffFactor) {

        /**
         * Every field must be finite and strictly positive except rolloff, which may be zero;
         * failing any check sends normalize to DEFAULTS.
         */
        private boolean finitePositive() {
            return Double.isFinite(minimumRangeBlocks) && minimumRangeBlocks > 0.0D
                    && Double.isFinite(maximumRangeBlocks) && maximumRangeBlocks > 0.0D
                    && Double.isFinite(absoluteCapBlocks) && absoluteCapBlocks > 0.0D
                    && Double.isFinite(thrustFloorKn) && thrustFloorKn > 0.0D
                    && Double.isFinite(referenceThrustKn) && referenceThrustKn > 0.0D
                    && Double.isFinite(powerExponent) && powerExponent > 0.0D
                    && Double.isFinite(referenceDistanceFraction) && referenceDistanceFraction > 0.0D
                    && Double.isFinite(rolloffFactor) && rolloffFactor >= 0.0D;
        }
    }
}
