package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundPhysicsMod;

/**
 * EAX reverb parameters of one of the four reverb lanes, from short (small rooms) to long (large
 * halls). Gain follows reverb_gain (0 with room acoustics off), high-frequency gain follows
 * reverb_brightness; the rest are the EFX reverb defaults.
 */
public class ReverbParams {

    /** Decay time in seconds of each lane. */
    private static final float[] DECAY_TIMES = {0.25F, 0.8F, 2.0F, 4.5F};

    public float density = 1.0F;
    public float diffusion = 1.0F;
    public float gain = 0.32F;
    public float gainHF = 0.89F;
    public float decayTime = 1.49F;
    public float decayHFRatio = 0.83F;
    public float reflectionsGain = 0.05F;
    public float reflectionsDelay = 0.007F;
    public float lateReverbGain = 1.26F;
    public float lateReverbDelay = 0.011F;
    public float airAbsorptionGainHF = 0.994F;
    public float roomRolloffFactor = 0.0F;

    /** The four lanes for the current configuration. */
    public static ReverbParams[] current() {
        // With no config yet, room acoustics count as on and both scales as 1, so the lanes keep
        // their defaults.
        var config = SoundPhysicsMod.CONFIG;
        boolean room = config == null || config.roomAcousticsEnabled.get();
        float gainScale = config == null ? 1.0F : config.reverbGain.get().floatValue();
        float brightness = config == null ? 1.0F : config.reverbBrightness.get().floatValue();
        ReverbParams[] lanes = new ReverbParams[DECAY_TIMES.length];
        for (int lane = 0; lane < lanes.length; lane++) {
            ReverbParams p = new ReverbParams();
            p.decayTime = DECAY_TIMES[lane];
            // reverb_gain spans 0.1 to 2.0, so gain runs from 0.032 to 0.64 and never reaches the
            // cap.
            p.gain = room ? Math.min(1.0F, p.gain * gainScale) : 0.0F;
            // 0.89 * 2.0 = 1.78 is capped to 1.0; any brightness above about 1.12 saturates.
            p.gainHF = Math.min(1.0F, p.gainHF * brightness);
            lanes[lane] = p;
        }
        return lanes;
    }
}
