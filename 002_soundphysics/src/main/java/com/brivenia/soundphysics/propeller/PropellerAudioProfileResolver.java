package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves a propeller loop's sail count and rpm (from physical metadata, from the sound's
 * propeller block entity by reflection, or from fallbacks) and the range they give.
 */
public final class PropellerAudioProfileResolver {
    private PropellerAudioProfileResolver() {
    }

    /**
     * Never null. Sails come from physical metadata, then a reflected sail count, then the
     * configured small or large fallback; rpm comes from the metadata's angular speed, then the
     * block entity's speed, then the pitch against the pitch at the reference rpm.
     */
    public static PropellerAudioProfile resolve(SoundInstance sound, ResourceLocation soundId,
                                                float pitch, float volume) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        boolean large = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId);
        int sails = -1;
        String sizeSource = null;
        double rpm = Double.NaN;
        String rpmSource = null;
        // Only a PhysicalPropellerEmitterSound can carry metadata. Any other sound gets null and
        // goes to the reflection path.
        PhysicalPropellerEmitterSound.Metadata metadata = sound instanceof PhysicalPropellerEmitterSound physical
                ? physical.spra$physicalPropellerMetadata() : null;
        // Invalid metadata counts as absent. Valid metadata always sets rpm, even with no sail
        // count; sails then come from the fallback. 6 degrees per tick gives 6 * 20 * 60 / 360 =
        // 20 rpm.
        if (metadata != null && metadata.valid()) {
            if (metadata.sailCount() > 0) {
                sails = metadata.sailCount();
                sizeSource = "physical";
            }
            // Degrees per tick to revolutions per minute: 20 ticks a second, 360 degrees a turn.
            rpm = Math.abs(metadata.angularSpeedDegreesPerTick()) * 20.0 * 60.0 / 360.0;
            rpmSource = "physical";
        } else {
            Object behaviour = PropellerEmitterObservationResolver.readField(sound, "be");
            // The first positive count wins. Any value other than a number or a collection counts
            // as -1 and is passed over.
            for (String name : new String[] {"sailCount", "sails"}) {
                int count = count(PropellerEmitterObservationResolver.readField(behaviour, name));
                if (count > 0) {
                    sails = count;
                    sizeSource = "reflection:" + name;
                    break;
                }
            }
            Number speed = PropellerEmitterObservationResolver.invokeNumber(behaviour, "getSpeed");
            // A NaN or infinite speed is ignored, so rpm is then estimated from the pitch.
            if (speed != null && Double.isFinite(speed.doubleValue())) {
                rpm = Math.abs(speed.doubleValue());
                rpmSource = "reflection:getSpeed";
            }
        }
        // Without config, missing values become 0 and the range is the vanilla 16 blocks. Both
        // factors are zero.
        if (config == null) {
            return new PropellerAudioProfile(Math.max(0, sails), Double.isNaN(rpm) ? 0.0 : rpm, 0.0, 0.0, 16.0,
                    sizeSource == null ? "unconfigured" : sizeSource, rpmSource == null ? "unconfigured" : rpmSource);
        }
        if (sizeSource == null) {
            sails = large ? config.propellerLongRangeLargeFallbackSails.get()
                    : config.propellerLongRangeSmallFallbackSails.get();
            sizeSource = large ? "fallback:large" : "fallback:small";
        }
        if (rpmSource == null) {
            // The loop's pitch rises with speed: the reference rpm plays at the configured pitch.
            double pitchAtReference = Math.max(0.1, config.propellerLongRangePitchAtReferenceRpm.get());
            rpm = PropellerLongRangeTuning.rpmReference(config)
                    * (Float.isFinite(pitch) ? Math.max(0.0F, pitch) : 1.0F) / pitchAtReference;
            rpmSource = "pitch";
        }
        double sizeFactor = PropellerLongRangeTuning.sizeFactor(config, sails);
        double rpmFactor = PropellerLongRangeTuning.rpmFactor(config, rpm);
        String profile = PropellerLongRangeTuning.profileName(config);
        double range = PropellerLongRangeTuning.targetRange(config,
                profile == null ? PropellerLongRangeTuning.DEFAULT_PROFILE : profile, sizeFactor, rpmFactor);
        return new PropellerAudioProfile(sails, rpm, sizeFactor, rpmFactor, range, sizeSource, rpmSource);
    }

    /**
     * -1 means no count. A fractional number is truncated by intValue.
     */
    private static int count(@Nullable Object value) {
        if (value instanceof Number number) return number.intValue();
        if (value instanceof Collection<?> collection) return collection.size();
        return -1;
    }
}
