package com.brivenia.soundphysics.propeller;

/** Rescales a smoothing alpha defined for the reference interval to the age of an accepted measurement. */
final class PropellerMeasurementSmoothing {
    private static final int REFERENCE_INTERVAL_TICKS = 5;

    private PropellerMeasurementSmoothing() {
    }

    static double alpha(double referenceAlpha, int configuredInterval,
                        long acceptedMeasurementAge) {
        // Intervals at or below 5 ticks use the reference alpha unchanged, whatever the
        // measurement age.
        if (configuredInterval <= REFERENCE_INTERVAL_TICKS) return referenceAlpha;
        // Compounds the reference alpha over age/5 steps; for example alpha 0.5 at age 10 gives 1
        // - 0.25 = 0.75. A negative age counts as 0 and gives alpha 0.
        return 1.0 - Math.pow(1.0 - referenceAlpha,
                Math.max(0L, acceptedMeasurementAge) / (double) REFERENCE_INTERVAL_TICKS);
    }
}
