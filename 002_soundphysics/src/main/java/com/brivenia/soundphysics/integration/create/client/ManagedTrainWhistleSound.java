/*
 * Plays a marker sound for a train whistle, using Doppler motion from the caller and metadata
 * whose geometry is a capsule when a finite source-exposure capsule is given and a point
 * otherwise. update clamps and stores position, volume, pitch, motion, amplitude, the optional
 * capsule and the propagation descriptor, then rebuilds the metadata. applyBudgetScale derives the
 * playing volume and the scaled presentation amplitude. A looping instance lives until finish, and
 * any other stops after maximumAge ticks.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureRecovery;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class ManagedTrainWhistleSound extends AbstractTickableSoundInstance
        implements ManagedLongRangeSound {
    /**
     * Zero motion until the first update supplies one.
     */
    private ManagedDopplerMotion motion;
    private final int maximumAge;
    private final LongRangeEmitterFamily family;
    private final LongRangeEmitterKey emitterKey;
    private ManagedLongRangeEmitterMetadata metadata;
    private int age;
    private float baseVolume = 0.0001f;
    private double basePresentationAmplitude;
    private double budgetScale = 1.0;
    /**
     * Null means point geometry; update stores null in place of a non-finite capsule.
     */
    @Nullable private AcousticCapsule sourceExposureCapsule;
    @Nullable private AcousticPropagationDescriptor propagationDescriptor;

    ManagedTrainWhistleSound(
        final ResourceLocation markerId,
        final Vec3 initialPosition,
        final boolean loops,
        final int maximumAge,
        final LongRangeEmitterFamily family,
        final String logicalKey
    ) {
        super(
            SoundEvent.createVariableRangeEvent(markerId),
            SoundSource.NEUTRAL,
            SoundInstance.createUnseededRandom()
        );
        this.attenuation = Attenuation.LINEAR;
        this.looping = loops;
        this.delay = 0;
        this.volume = 0.0001f;
        this.pitch = 1f;
        this.motion = new ManagedDopplerMotion(Vec3.ZERO, 0L, false);
        this.family = family;
        this.emitterKey = LongRangeEmitterKey.of(
            "create_train_whistle", logicalKey
        );
        // Built before setPosition, which is fine because it takes the position as an argument. At
        // this point the capsule and descriptor are null and the amplitude is 0, so the first
        // geometry is a point at initialPosition.
        this.metadata = metadata(initialPosition);
        this.maximumAge = Math.max(1, maximumAge);
        setPosition(initialPosition);
    }

    void update(
        final Vec3 position,
        final float newVolume,
        final float newPitch,
        final ManagedDopplerMotion newMotion,
        final double presentationAmplitude,
        @Nullable final AcousticCapsule newSourceExposureCapsule
    ) {
        // This overload passes null, which clears any stored propagation descriptor.
        update(position, newVolume, newPitch, newMotion,
            presentationAmplitude, newSourceExposureCapsule, null);
    }

    void update(
            final Vec3 position,
            final float newVolume,
            final float newPitch,
            final ManagedDopplerMotion newMotion,
            final double presentationAmplitude,
            @Nullable final AcousticCapsule newSourceExposureCapsule,
            @Nullable final AcousticPropagationDescriptor newPropagationDescriptor
    ) {
        // The playing volume is left alone; the new base volume takes effect at the next
        // applyBudgetScale.
        setPosition(position);
        this.baseVolume = Float.isFinite(newVolume)
                ? Math.max(0f, Math.min(1f, newVolume)) : 0f;
        this.pitch = Float.isFinite(newPitch)
                ? Math.max(0.25f, Math.min(4f, newPitch)) : 1f;
        this.motion = newMotion;
        this.basePresentationAmplitude =
                Double.isFinite(presentationAmplitude)
                        ? Math.max(0.0, presentationAmplitude) : 0.0;
        // A capsule is kept only if it is non-null and finite; otherwise the metadata falls back
        // to a point at the position.
        this.sourceExposureCapsule = newSourceExposureCapsule != null
                && newSourceExposureCapsule.isFinite()
                ? newSourceExposureCapsule : null;
        this.propagationDescriptor = newPropagationDescriptor;
        // Rebuilt last so the metadata picks up the new capsule, descriptor and amplitude.
        this.metadata = metadata(position);
    }

    void applyBudgetScale(final double scale) {
        double safeScale = Double.isFinite(scale)
            ? Math.max(0.0, Math.min(1.0, scale)) : 0.0;
        this.budgetScale = safeScale;
        // For example, base 0.8 with scale 0.25 gives 0.2, and a NaN scale gives 0 and then the
        // 0.0001 floor.
        this.volume = Math.max(
            0.0001f,
            (float) Math.min(1.0, this.baseVolume * safeScale)
        );
        // Rebuilt from the current coordinates so the amplitude reflects the new scale; a stored
        // capsule still takes precedence over the point.
        this.metadata = metadata(new Vec3(this.x, this.y, this.z));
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
        return motion;
    }

    @Override
    public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
        return metadata;
    }

    private ManagedLongRangeEmitterMetadata metadata(
        final Vec3 position
    ) {
        LongRangeEmitterGeometry geometry = sourceExposureCapsule == null
                ? new LongRangeEmitterGeometry.Point(position)
                : new LongRangeEmitterGeometry.Capsule(
                        sourceExposureCapsule
                );
        // Only the manual-release and arrival whistle families get the WHISTLE exposure-recovery
        // family. The profile values 1024.0 and 512.0 are fixed.
        return new ManagedLongRangeEmitterMetadata(
            emitterKey,
            family,
            geometry,
            LongRangeEmitterProfile.point(
                "create_train_whistle_v1", 1024.0, 512.0
            ),
            null,
            family == LongRangeEmitterFamily.TRAIN_MANUAL_WHISTLE_RELEASE
                    || family == LongRangeEmitterFamily.TRAIN_ARRIVAL_WHISTLE
                ? TrainExposureRecovery.Family.WHISTLE : null,
            this.basePresentationAmplitude * this.budgetScale,
                propagationDescriptor
        );
    }

    private void setPosition(final Vec3 position) {
        this.x = position.x;
        this.y = position.y;
        this.z = position.z;
    }
}
