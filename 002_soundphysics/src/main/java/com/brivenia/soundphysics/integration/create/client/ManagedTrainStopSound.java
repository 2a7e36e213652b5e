/*
 * Plays one component of a train stop as a fixed-position, one-shot sound, taking its marker path,
 * pitch and range from a TrainStopMath.Component. The metadata is built once in the constructor
 * and never changes. The emitter key comes from the instance's identity hash rather than from a
 * logical key. The sound stops itself after 60 ticks or when finish is called, and
 * applyBudgetScale rescales only the volume.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.longrange.TrainStopMath;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class ManagedTrainStopSound extends AbstractTickableSoundInstance
        implements ManagedLongRangeSound {
    private final TrainStopMath.Component component;
    private final float baseMarkerVolume;
    private int age;
    private final ManagedLongRangeEmitterMetadata metadata;

    ManagedTrainStopSound(
        final Vec3 position,
        final TrainStopMath.Component component,
        final float markerVolume
    ) {
        super(
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(
                "sound_physics_remastered",
                component.markerPath()
            )),
            SoundSource.NEUTRAL,
            SoundInstance.createUnseededRandom()
        );
        this.component = component;
        this.attenuation = Attenuation.LINEAR;
        this.looping = false;
        this.delay = 0;
        // The marker volume is clamped to [0, 1], and the playing volume starts from it, floored
        // at 0.0001, before any budget scale is applied.
        this.baseMarkerVolume = Math.max(0f, Math.min(1f, markerVolume));
        this.volume = Math.max(0.0001f, this.baseMarkerVolume);
        this.pitch = component.pitch();
        this.x = position.x;
        this.y = position.y;
        this.z = position.z;
        // The component's hardRange value is passed for both profile values.
        this.metadata = new ManagedLongRangeEmitterMetadata(
            LongRangeEmitterKey.of(
                "create_train_stop", System.identityHashCode(this)
            ),
            LongRangeEmitterFamily.TRAIN_STOP_TRANSIENT,
            new LongRangeEmitterGeometry.Point(position),
            LongRangeEmitterProfile.point(
                "create_train_stop_v2",
                component.hardRange(), component.hardRange()
            ),
            null
        );
    }

    @Override
    public void tick() { if (++age >= 60) stop(); }

    void applyBudgetScale(final double scale) {
        // The scale is not capped at 1; for example, base 0.5 with scale 3 gives 1.5, which
        // becomes 1.0. A non-finite scale gives the 0.0001 floor.
        double safeScale = Double.isFinite(scale) ? Math.max(0.0, scale) : 0.0;
        this.volume = (float) Math.max(0.0001, Math.min(
            1.0, this.baseMarkerVolume * safeScale
        ));
    }

    void finish() {
        stop();
    }

    @Override
    public ManagedDopplerMotion spra$managedDopplerMotion() {
        // Builds a new zero-motion object on each call.
        return new ManagedDopplerMotion(Vec3.ZERO, 0L, false);
    }

    @Override
    public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
        return metadata;
    }
}
