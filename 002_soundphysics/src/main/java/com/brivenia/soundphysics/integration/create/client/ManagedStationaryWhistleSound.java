/*
 * Plays a marker sound for a stationary whistle at the centre of its block and publishes
 * long-range emitter metadata for it. The owner calls update to set position, volume, pitch and
 * presentation amplitude, then applyBudgetScale, which turns the clamped base volume into the
 * playing volume and rebuilds the metadata with the scaled amplitude. A looping instance plays
 * until finish is called, and a one-shot instance stops itself after maximumAge ticks. Its Doppler
 * motion is always the same shared zero-velocity value.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.longrange.StationaryWhistleKey;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureRecovery;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class ManagedStationaryWhistleSound extends AbstractTickableSoundInstance
        implements ManagedLongRangeSound {
    /**
     * One shared zero-motion value, because the emitter never moves; every query returns it
     * without allocating.
     */
    private static final ManagedDopplerMotion STATIONARY =
            new ManagedDopplerMotion(Vec3.ZERO, 0L, false);

    private final LongRangeEmitterKey emitterKey;
    private final int maximumAge;
    private ManagedLongRangeEmitterMetadata metadata;
    private int age;
    /**
     * Starts at the same 0.0001 floor that applyBudgetScale keeps, so the volume is never exactly
     * zero.
     */
    private float baseVolume = 0.0001f;
    private double basePresentationAmplitude;
    private double budgetScale = 1.0;
    /**
     * Fixed from the loop flag; only looping whistles get the WHISTLE exposure-recovery family in
     * their metadata.
     */
    private final boolean propagationEligible;

    ManagedStationaryWhistleSound(
        ResourceLocation markerId,
        StationaryWhistleKey key,
        boolean loop,
        int maximumAge
    ) {
        super(
            SoundEvent.createVariableRangeEvent(markerId),
            SoundSource.RECORDS,
            SoundInstance.createUnseededRandom()
        );
        this.attenuation = Attenuation.LINEAR;
        this.looping = loop;
        this.delay = 0;
        this.volume = 0.0001f;
        this.pitch = 1f;
        // A maximumAge of zero or less becomes 1, so a one-shot instance stops on its first tick.
        this.maximumAge = Math.max(1, maximumAge);
        this.propagationEligible = loop;
        this.emitterKey = LongRangeEmitterKey.of(
            "create_stationary_whistle", key
        );
        // setPosition also builds the first metadata, with amplitude 0 and budget scale 1 because
        // update has not run yet.
        setPosition(Vec3.atCenterOf(key.position()));
    }

    /**
     * Does not change the playing volume; a new base volume is heard only after the next
     * applyBudgetScale. The amplitude is stored before setPosition so that the rebuilt metadata
     * carries the new amplitude times the current budget scale.
     */
    void update(
        Vec3 position,
        float newVolume,
        float newPitch,
        double presentationAmplitude
    ) {
        // A NaN or infinite volume becomes 0 and a bad pitch becomes 1; otherwise volume is
        // clamped to [0, 1] and pitch to [0.25, 4].
        this.baseVolume = Float.isFinite(newVolume)
            ? Math.max(0f, Math.min(1f, newVolume)) : 0f;
        this.pitch = Float.isFinite(newPitch)
            ? Math.max(0.25f, Math.min(4f, newPitch)) : 1f;
        this.basePresentationAmplitude =
            Double.isFinite(presentationAmplitude)
                ? Math.max(0.0, presentationAmplitude) : 0.0;
        setPosition(position);
    }

    void applyBudgetScale(double scale) {
        double safeScale = Double.isFinite(scale)
            ? Math.max(0.0, Math.min(1.0, scale)) : 0.0;
        this.budgetScale = safeScale;
        // For example, base 0.8 with scale 0.5 gives 0.4, and scale 0 gives the 0.0001 floor.
        this.volume = Math.max(
            0.0001f,
            (float) Math.min(1.0, this.baseVolume * safeScale)
        );
        // Passing in the current coordinates only rebuilds the metadata, so its amplitude reflects
        // the new budget scale.
        setPosition(new Vec3(this.x, this.y, this.z));
    }

    void finish() {
        stop();
    }

    @Override
    public void tick() {
        // Only a non-looping instance counts age.
        if (!looping && ++age >= maximumAge) stop();
    }

    @Override
    public ManagedDopplerMotion spra$managedDopplerMotion() {
        return STATIONARY;
    }

    @Override
    public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
        return metadata;
    }

    private void setPosition(Vec3 position) {
        this.x = position.x; this.y = position.y; this.z = position.z;
        // The geometry point is one block above the stored position. The profile values 768.0 and
        // 512.0 are fixed.
        this.metadata = new ManagedLongRangeEmitterMetadata(
            emitterKey,
            LongRangeEmitterFamily.TRAIN_STATIONARY_WHISTLE,
            new LongRangeEmitterGeometry.Point(position.add(0.0, 1.0, 0.0)),
            LongRangeEmitterProfile.point(
                "create_stationary_whistle_v1", 768.0, 512.0
            ),
            null,
            propagationEligible
                ? TrainExposureRecovery.Family.WHISTLE : null,
            this.basePresentationAmplitude * this.budgetScale
        );
    }
}
