/*
 * Maps a material response, clamped to [0, 1] with non-finite values taken as 0, to a
 * low-frequency gain of 0.5 + 0.5·√r: a response of 0.25 gives 0.75.
 */
package com.brivenia.soundphysics;

final class OrdinaryReflectionTone {
    private OrdinaryReflectionTone() {
    }

    static double lowFrequencyScale(double materialResponse) {
        double bounded = Double.isFinite(materialResponse)
            ? Math.max(0.0, Math.min(1.0, materialResponse))
            : 0.0;
        return Math.max(0.0, Math.min(1.0, 0.5 + 0.5 * Math.sqrt(bounded)));
    }
}
