/*
 * Holds the bounds for the gap between front and rear shock and computes it as length over speed.
 */
package com.brivenia.soundphysics.propagation;

/** Shared time metrics for sonic-boom arrivals. */
public final class SonicBoomTiming {
    public static final double MINIMUM_REAR_DELAY_SECONDS = 0.035;
    public static final double MAXIMUM_REAR_DELAY_SECONDS = 0.180;

    private SonicBoomTiming() {
    }

    public static double rearShockDelaySeconds(double effectiveLength, double emissionSpeed) {
        if (!Double.isFinite(effectiveLength) || effectiveLength <= 0.0
                || !Double.isFinite(emissionSpeed) || emissionSpeed <= 0.0) {
            // NaN marks unusable input, which SonicBoomArrival then rejects.
            return Double.NaN;
        }
        // Length 10 at speed 100 gives 0.1 s, while length 2 at speed 400 gives 0.005 s and is
        // raised to 0.035 s.
        return Math.max(MINIMUM_REAR_DELAY_SECONDS,
                Math.min(MAXIMUM_REAR_DELAY_SECONDS, effectiveLength / emissionSpeed));
    }
}
