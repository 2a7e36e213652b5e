/*
 * Holds the resolved quality settings that the rest of the mod reads, built by
 * QualitySettings.resolve. current() returns the loaded config's policy, or the built-in reference
 * while no config is loaded.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundPhysicsMod;

/** Resolved, validated quality policy; falls back to the v2 reference when no config is loaded. */
public record EffectiveQualityPolicy(
        boolean enabled,
        boolean earlyReflections,
        boolean multipath,
        QualitySettings.Reflection reflection,
        QualitySettings.Sampling sampling,
        QualitySettings.Exposure exposure,
        QualitySettings.Cadence cadence,
        QualitySettings.OpeningWork opening,
        QualitySettings.EarlyReflectionWork earlyWork,
        QualitySettings.DistantTerrain distantTerrain) {
    /**
     * The seven-argument form fills opening work, early-reflection work and distant terrain with
     * their MEDIUM presets.
     */
    public EffectiveQualityPolicy(
            boolean enabled, boolean earlyReflections, boolean multipath,
            QualitySettings.Reflection reflection, QualitySettings.Sampling sampling,
            QualitySettings.Exposure exposure, QualitySettings.Cadence cadence) {
        this(enabled, earlyReflections, multipath, reflection, sampling, exposure, cadence,
                QualitySettings.OpeningWork.MEDIUM,
                QualitySettings.EarlyReflectionWork.MEDIUM,
                QualitySettings.DistantTerrain.MEDIUM);
    }

    /**
     * Resolving validates the reference values once, at class initialisation; every one lies
     * inside the checked ranges, so this does not throw.
     */
    public static final EffectiveQualityPolicy REFERENCE_V2 =
            QualitySettings.REFERENCE_V2.resolve();

    public static EffectiveQualityPolicy current() {
        var config = SoundPhysicsMod.CONFIG;
        return config == null ? REFERENCE_V2 : config.quality.policy();
    }

    /**
     * When the policy comes from resolve, both counts are already capped at sampling.maximum; with
     * the reference this gives 6 for small and 8 for large.
     */
    public int directSamples(boolean large) {
        return large ? sampling.large() : sampling.small();
    }

    public boolean propellerExposure() {
        return exposure.propellerEnabled();
    }
}
