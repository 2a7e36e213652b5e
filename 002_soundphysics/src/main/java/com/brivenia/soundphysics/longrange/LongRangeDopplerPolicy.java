package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * Which Doppler strength an emitter family uses: trains use train_doppler_strength, Aeronautics
 * propellers propeller_doppler_strength, everything else doppler_strength.
 */
public record LongRangeDopplerPolicy(String strengthKey, double configuredStrength, double effectiveStrength) {
    public static LongRangeDopplerPolicy select(SoundPhysicsConfig config, LongRangeEmitterFamily family) {
        // Train families match by their diagnostic-name prefix, so a new TRAIN_ constant takes the
        // train strength. A null family falls through to doppler_strength.
        if (family != null && family.diagnosticName().startsWith("train_")) {
            return of("train_doppler_strength", config.trainDopplerStrength.get());
        }
        if (family == LongRangeEmitterFamily.AERONAUTICS_PROPELLER) {
            return of("propeller_doppler_strength", config.propellerDopplerStrength.get());
        }
        return of("doppler_strength", config.dopplerStrength.get());
    }

    /** A non-finite or negative configured strength is applied as 0, which turns Doppler off. */
    private static LongRangeDopplerPolicy of(String key, double configured) {
        // The raw value is kept beside the applied one; for example, -0.5 configured applies 0.
        return new LongRangeDopplerPolicy(key, configured,
                Double.isFinite(configured) ? Math.max(0.0, configured) : 0.0);
    }
}
