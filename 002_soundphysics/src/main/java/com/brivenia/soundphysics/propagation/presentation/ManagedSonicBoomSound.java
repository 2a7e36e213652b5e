/*
 * Plays one sonic boom arrival as a Minecraft tickable sound built from a request and a leased
 * bank sound. The constructor fixes pitch, linear attenuation and non-looping playback, places the
 * sound at the arrival's tangent position, and builds long-range emitter metadata describing an
 * external shock. While playing, volume is recomputed from the clamped gain, the runtime volume
 * and the leased resource. Termination goes through BoomNativeControl: tick stops the sound once
 * that control is terminal, and finish cancels the control, then stops. Playback state for the
 * bound OpenAL source lives in the attached ManagedSourcePlayback.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;
import com.brivenia.soundphysics.propagation.SonicBoomArrival;
import com.brivenia.soundphysics.propagation.SonicBoomProfile;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Persistent presentation object retained by the runtime until the controller stops it. */
public final class ManagedSonicBoomSound extends AbstractTickableSoundInstance
        implements ManagedLongRangeSound, ManagedSourcePlayback.Carrier {
    /**
     * Shared by all instances, so each boom gets a distinct emitter key; incrementAndGet makes the
     * first id 1 and is safe when booms are constructed on several threads.
     */
    private static final AtomicLong PRESENTATION_IDS = new AtomicLong();
    private final BoomRequest request;
    private final PreparedBoomBank.Lease lease;
    private final float gain;
    private final ManagedLongRangeEmitterMetadata metadata;
    private final ManagedSourcePlayback playback = new ManagedSourcePlayback();
    private final BoomNativeControl nativeControl;

    public ManagedSonicBoomSound(BoomRequest request, PreparedBoomBank.Lease lease, float gain) {
        super(SoundEvent.createVariableRangeEvent(
                PreparedBoomBank.eventId(request.signature().tier())), SoundSource.NEUTRAL,
                SoundInstance.createUnseededRandom());
        this.request = request;
        this.lease = lease;
        // Values above 0.95 are capped, for example 1.2 becomes 0.95; negative values become 0.
        this.gain = Math.clamp(gain, 0.0F, 0.95F);
        this.sound = lease.selected();
        this.attenuation = Attenuation.LINEAR;
        this.looping = false;
        this.delay = 0;
        this.pitch = 1.0F;
        // Only an initial value; getVolume overrides it with a product that also includes runtime
        // and per-resource factors.
        this.volume = this.gain;
        // The absolute tangent position is only a stable spatial anchor.
        this.x = arrival().tangentPosition().x;
        this.y = arrival().tangentPosition().y;
        this.z = arrival().tangentPosition().z;
        AcousticPropagationDescriptor descriptor = new AcousticPropagationDescriptor(
                arrival().key().owner(), PropagationCapabilities.of(PropagationCapability.EXTERNAL_SHOCK),
                new SonicBoomProfile(arrival().effectiveLength(), arrival().effectiveRadius()));
        // The key id comes from the shared counter, so two booms with the same arrival still get
        // separate emitters.
        this.metadata = new ManagedLongRangeEmitterMetadata(
                LongRangeEmitterKey.of("sonic_boom_core", PRESENTATION_IDS.incrementAndGet()),
                LongRangeEmitterFamily.GENERAL, new LongRangeEmitterGeometry.Point(arrival().tangentPosition()),
                LongRangeEmitterProfile.point("sonic_boom_core", 2048.0, 768.0), null, null, this.gain,
                descriptor);
        // Created last because it receives this, after every field it could read has been
        // assigned.
        this.nativeControl = new BoomNativeControl(this);
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        // Boom events have exactly one sound. The selected leaf remains leased independently of
        // Minecraft's generic weighted-sound cache.
        this.sound = lease.selected();
        // A fresh single-entry event is built on each resolve, so the weighted choice can only
        // return the leased sound.
        WeighedSoundEvents events = new WeighedSoundEvents(getLocation(), null);
        events.addSound(sound);
        return events;
    }

    @Override
    public float getPitch() {
        // Fixed at 1.0 regardless of the inherited pitch field; authoredPitch reports the same
        // value.
        return 1.0F;
    }

    @Override
    public float getVolume() {
        // Read on each call, so changes to the runtime volume apply to a boom that is already
        // playing.
        return gain * BoomRuntime.volume() * StaticSignalResources.constantVolume(lease.selected());
    }

    @Override
    public boolean canPlaySound() {
        // A boom whose control is already terminal, or one started while the runtime is disabled,
        // is refused before playback.
        return !nativeControl.terminal() && BoomRuntime.enabled();
    }

    @Override
    public void tick() {
        // Termination is polled once per tick, so a terminal control stops the sound at the next
        // tick rather than at once.
        if (nativeControl.terminal()) stop();
    }

    /** Cancels native control and stops the sound. */
    public void finish() {
        // The control is cancelled with its reason before stop, so the sound is already terminal
        // by the time it is marked stopped.
        nativeControl.cancel("controller_stop");
        stop();
    }

    public BoomRequest request() {
        return request;
    }

    public PreparedBoomBank.Lease lease() {
        return lease;
    }

    public BoomNativeControl nativeControl() {
        return nativeControl;
    }

    @Override
    public ManagedSourcePlayback spra$sourcePlayback() {
        return playback;
    }

    @Override
    public ManagedDopplerMotion spra$managedDopplerMotion() {
        // A new object on each call with zero velocity, since a boom arrival is anchored at a
        // fixed point.
        return new ManagedDopplerMotion(Vec3.ZERO, arrival().key().motionEpoch(), false);
    }

    @Override
    public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
        return metadata;
    }

    public SonicBoomArrival arrival() {
        return request.arrival();
    }

    public float authoredGain() {
        return gain;
    }

    public float authoredPitch() {
        return 1.0F;
    }
}
