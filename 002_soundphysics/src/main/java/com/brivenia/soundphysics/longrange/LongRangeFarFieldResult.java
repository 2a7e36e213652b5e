/*
 * Holds the outcome of far-field processing: cutoff and gain multipliers in [0, 1], a non-negative
 * air-absorption bonus and a reflection workload level, with neutral() as the unchanged case.
 */
package com.brivenia.soundphysics.longrange;

public record LongRangeFarFieldResult(
        float cutoffMultiplier,
        float gainMultiplier,
        float airAbsorptionBonus,
        ReflectionWork reflectionWork
) {
    public LongRangeFarFieldResult {
        // NaN and infinities fail both the unit-range and bonus checks, and a null workload is
        // rejected.
        if (!finiteUnit(cutoffMultiplier)
                || !finiteUnit(gainMultiplier)
                || !Float.isFinite(airAbsorptionBonus)
                || airAbsorptionBonus < 0.0f
                || reflectionWork == null) {
            throw new IllegalArgumentException("Invalid long-range far-field result");
        }
    }

    public static LongRangeFarFieldResult neutral() {
        return new LongRangeFarFieldResult(1.0f, 1.0f, 0.0f, ReflectionWork.NORMAL);
    }

    private static boolean finiteUnit(float value) {
        return Float.isFinite(value) && value >= 0.0f && value <= 1.0f;
    }

    /**
     * Ordered from full reflection processing, through half, to none.
     */
    public enum ReflectionWork {
        NORMAL,
        HALF,
        SKIP
    }
}
