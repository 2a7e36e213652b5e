/*
 * Plays one non-looping train steam chuff pulse, keyed by its pulse key, with Doppler motion
 * supplied by the caller and point-geometry metadata. update moves the sound, stores the clamped
 * marker volume and the new motion, rebuilds the metadata, and recomputes volume as base volume
 * times budget scale. applyBudgetScale changes only the scale and the volume. The sound stops
 * after maximumAge ticks, or earlier through finish.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class ManagedTrainSteamChuffSound extends AbstractTickableSoundInstance
        implements ManagedLongRangeSound {
    private final LongRangeEmitterKey emitterKey;
    private final int maximumAge;
    private ManagedDopplerMotion motion;
    private ManagedLongRangeEmitterMetadata metadata;
    /**
     * Stays 0 until the first update, so until then the volume sits at the 0.0001 floor whatever
     * the budget scale.
     */
    private float baseMarkerVolume;
    private double budgetScale = 1.0;
    private int age;

    ManagedTrainSteamChuffSound(
        final String pulseKey,
        final Vec3 initialPosition,
        final float pitch,
        final int maximumAge,
        final ManagedDopplerMotion motion
    ) {
        super(
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(
                "sound_physics_remastered", "create_train_steam_chuff_long_range"
            )),
            SoundSource.NEUTRAL,
            SoundInstance.createUnseededRandom()
        );
        this.attenuation = Attenuation.LINEAR;
        this.looping = false;
        this.delay = 0;
        // A non-finite pitch becomes 1; otherwise pitch is clamped to [0.25, 4].
        this.pitch = Float.isFinite(pitch)
            ? Math.max(0.25f, Math.min(4f, pitch)) : 1f;
        this.maximumAge = Math.max(1, maximumAge);
        this.motion = motion;
        this.emitterKey = LongRangeEmitterKey.of(
            "create_train_steam_chuff", pulseKey
        );
        // Here setPosition only copies coordinates, so the metadata has to be built separately on
        // the next line.
        setPosition(initialPosition);
        this.metadata = metadata(initialPosition);
        this.volume = 0.0001f;
    }

    void update(
            final Vec3 position,
            final float markerVolume,
            final ManagedDopplerMotion newMotion
    ) {
        setPosition(position);
        this.baseMarkerVolume = Float.isFinite(markerVolume)
                ? Math.max(0f, Math.min(1f, markerVolume)) : 0f;
        this.motion = newMotion;
        this.metadata = metadata(position);
        // The product is capped at 1.0 and floored at 0.0001; for example, base 0.6 with scale 2
        // gives 1.2, which becomes 1.0.
        this.volume = (float) Math.max(
                0.0001,
                Math.min(1.0, this.baseMarkerVolume * this.budgetScale)
        );
    }

    void applyBudgetScale(final double scale) {
        // The scale is floored at 0 but not capped at 1, so a scale above 1 can raise the volume
        // up to the 1.0 cap. A NaN scale gives 0 and then the 0.0001 floor.
        double safe = Double.isFinite(scale) ? Math.max(0.0, scale) : 0.0;
        // The metadata is not rebuilt because it carries no amplitude that depends on the scale.
        this.budgetScale = safe;
        this.volume = (float) Math.max(
                0.0001,
                Math.min(1.0, this.baseMarkerVolume * this.budgetScale)
        );
    }

    void finish() {
        stop();
    }

    @Override
    public void tick() {
        // Counts on every tick, since this sound never loops.
        if (++age >= maximumAge) stop();
    }

    @Override
    public ManagedDopplerMotion spra$managedDopplerMotion() {
        return motion;
    }

    @Override
    public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
        return metadata;
    }

    private ManagedLongRangeEmitterMetadata metadata(
        final Vec3 position
    ) {
        // Uses the shorter metadata form, with no exposure-recovery family and no amplitude; the
        // profile's five values are fixed.
        return new ManagedLongRangeEmitterMetadata(
            emitterKey,
            LongRangeEmitterFamily.TRAIN_STEAM_CHUFF,
            new LongRangeEmitterGeometry.Point(position),
            new LongRangeEmitterProfile(
                "create_train_steam_chuff_v1", 384.0, 96.0, 192.0, 192.0
            ),
            null
        );
    }

    private void setPosition(final Vec3 position) {
        this.x = position.x;
        this.y = position.y;
        this.z = position.z;
    }
}
