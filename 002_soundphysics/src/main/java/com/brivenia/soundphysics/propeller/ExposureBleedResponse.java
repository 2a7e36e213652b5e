/*
 * Maps a measured exposure to a bleed response between 0 and 1. A non-finite or non-positive
 * measurement gives 0.
 */
package com.brivenia.soundphysics.propeller;

public final class ExposureBleedResponse {
    private ExposureBleedResponse() {
    }

    public static double response(double measuredExposure, double fullExposure) {
        if (!Double.isFinite(measuredExposure) || !Double.isFinite(fullExposure) || measuredExposure <= 0.0D) {
            return 0.0D;
        }

        double clampedMeasured = Math.min(1.0D, measuredExposure);
        double clampedFullExposure = Math.max(0.0D, Math.min(1.0D, fullExposure));
        // A full exposure at or below zero, or a measurement that reaches it, saturates the
        // response to 1.
        if (clampedFullExposure == 0.0D || clampedMeasured >= clampedFullExposure) {
            return 1.0D;
        }

        // This is a square-root curve: a measurement of 0.25 against a full exposure of 1.0 gives
        // 0.5.
        return Math.sqrt(clampedMeasured / clampedFullExposure);
    }
}
