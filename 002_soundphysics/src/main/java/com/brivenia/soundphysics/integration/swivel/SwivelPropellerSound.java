package com.brivenia.soundphysics.integration.swivel;

import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.propeller.PhysicalPropellerEmitterSound;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** A controller-owned small/large physical propeller emitter. */
final class SwivelPropellerSound extends AbstractTickableSoundInstance
        implements PhysicalPropellerEmitterSound {
    private final SwivelPropellerController controller;
    private final boolean large;

    SwivelPropellerSound(SwivelPropellerController controller, boolean large, Vec3 position) {
        super(SoundEvent.createVariableRangeEvent(large
                        ? SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE
                        : SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL),
                SoundSource.AMBIENT, RandomSource.create());
        this.controller = controller;
        this.large = large;
        // The loop starts almost silent and tick() sets the real volume on its first update.
        looping = true;
        delay = 0;
        volume = 0.01F;
        attenuation = SoundInstance.Attenuation.LINEAR;
        x = position.x;
        y = position.y;
        z = position.z;
    }

    @Override
    public void tick() {
        // Both checks stop the sound for good; a dead controller never revives it.
        if (!controller.live(this)) {
            stop();
            return;
        }
        PhysicalPropellerEmitterSound.Metadata data = controller.metadata();
        if (data == null || !data.valid()) {
            stop();
            return;
        }
        float rpmFactor = rpmFactor((float) data.angularSpeedDegreesPerTick());
        // Volume grows with the square of the speed factor and linearly with radius: radius 5 at
        // half speed gives 1 × 0.25 × 5 = 1.25 on the small layer.
        volume = (float) (layerVolume(large, data.radius()) * (float) Math.pow(rpmFactor, 2.0)
                * data.radius());
        pitch = pitch(data.radius(), rpmFactor);
    }

    static float rpmFactor(float angularSpeed) {
        // The factor reaches 1 at 64 degrees per tick and is clamped there.
        return Mth.clamp(Math.abs(angularSpeed / 64.0F), 0.0F, 1.0F);
    }

    static float pitch(double radius, float rpmFactor) {
        // Pitch drops for rotors wider than 5 blocks: radius 10 at full speed gives 1.6 / 2 = 0.8.
        return 1.6F * rpmFactor / Mth.clamp((float) radius / 5.0F, 1.0F, 5.0F);
    }

    /** Volume weight of the small or large layer by rotor radius. */
    static float layerVolume(boolean large, double radius) {
        // The small layer's weight is 1 up to 11; from 11 it falls as (17 − radius) / 6, reaching
        // 0 at 17, and stays 0 for wider rotors. The large layer takes the rest, so the two
        // crossfade.
        double result = 0.0;
        if (radius > 11.0) result = (float) ((17.0 - radius) / 6.0);
        if (radius > 17.0) result = 0.0;
        if (radius <= 11.0) result = 1.0;
        return (float) (large ? 1.0 - result : result);
    }

    @Override public boolean canStartSilent() { return true; }
    @Override public boolean canPlaySound() { return !isStopped() && controller.live(this); }
    @Nullable
    @Override public PhysicalPropellerEmitterSound.Metadata spra$physicalPropellerMetadata() {
        return isStopped() ? null : controller.metadata();
    }

    void finish() { stop(); }
}
