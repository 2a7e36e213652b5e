package com.brivenia.soundphysics.mixin;

import com.brivenia.soundphysics.AudioSourceGenerationCarrier;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsTrace;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.doppler.TrainDopplerPitchAuthority;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedSonicBoomSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedSourcePlayback;
import com.brivenia.soundphysics.propagation.presentation.SignalNativeControl;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.SoundBuffer;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every channel's OpenAL source a generation when it is created, carries the start
 * identity the sound engine bound to it until it plays, evaluates the sound as it starts and
 * reports the source's end.
 */
@Mixin(Channel.class)
public abstract class ChannelMixin implements SoundStartOwnership.Carrier, AudioSourceGenerationCarrier {
    /**
     * Every call below passes this source together with its generation, never the id alone.
     */
    @Shadow @Final private int source;

    @Unique private final SoundStartOwnership.Slot spra$startSlot = new SoundStartOwnership.Slot();
    @Unique private long spra$sourceGeneration;
    /** The playback truth of a managed sound (a propagated proxy, a boom) bound to this channel. */
    @Unique private ManagedSourcePlayback spra$playback;
    @Unique private ManagedPropagatedLoopSound spra$signal;
    @Unique private ManagedSonicBoomSound spra$boom;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void spra$sourceCreated(int source, CallbackInfo ci) {
        // Set once when the channel is constructed; no code here assigns it again.
        this.spra$sourceGeneration = AudioSourceLifecycle.onSourceCreated(source);
    }

    @Override
    public long spra$sourceGeneration() {
        return spra$sourceGeneration;
    }

    @Override
    public void spra$bindSoundStart(SoundStartOwnership.StartIdentity identity) {
        // Each bind sets all three managed references afresh, to null when the instance is not of
        // that kind.
        spra$startSlot.bind(identity);
        // A managed sound learns its source as it is bound, before its buffer and play follow.
        spra$playback = identity.originalSoundInstance() instanceof ManagedSourcePlayback.Carrier carrier
                ? carrier.spra$sourcePlayback() : null;
        if (spra$playback != null) {
            Sound installed = identity.originalSoundInstance().getSound();
            // A sound with no installed Sound binds with a null location.
            spra$playback.bind(source, spra$sourceGeneration, installed == null ? null : installed.getLocation());
        }
        // A proxy playing a retained signal is steered on this source by its signal control.
        spra$signal = identity.originalSoundInstance() instanceof ManagedPropagatedLoopSound proxy
                && proxy.signalResource() != null ? proxy : null;
        // Bound before the buffer attaches, because attachStaticBuffer asks this signal control to
        // check the buffer.
        if (spra$signal != null) spra$signal.signalControl().bind(source, spra$sourceGeneration);
        // A sonic boom's start is held by its native control until its front is due.
        spra$boom = identity.originalSoundInstance() instanceof ManagedSonicBoomSound boom ? boom : null;
        if (spra$boom != null) spra$boom.nativeControl().bind(source, spra$sourceGeneration);
    }

    @Inject(method = "attachStaticBuffer", at = @At("RETURN"))
    private void spra$bufferAttached(SoundBuffer buffer, CallbackInfo ci) {
        // The buffer is read back from OpenAL rather than taken from the argument; 0 means nothing
        // is attached.
        int attached = AL10.alGetSourcei(source, AL10.AL_BUFFER);
        // Without a signal proxy this condition is true, so only the attached buffer decides.
        boolean signal = spra$signal == null || spra$signal.signalControl().attached(buffer, attached);
        if (spra$playback != null) {
            spra$playback.bufferAttached(source, spra$sourceGeneration, attached != 0 && signal);
        }
        if (spra$boom != null) spra$boom.nativeControl().attached(attached != 0);
    }

    @Override
    public void spra$clearSoundStart() {
        spra$startSlot.clear();
    }

    /**
     * Runs before the source starts, so the first samples are already filtered.
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void spra$evaluateStart(CallbackInfo ci) {
        // Consumes the bound identity once. A play with nothing bound still gets a resolution,
        // whose instance may be null, as checked below.
        SoundStartOwnership.Resolution start = spra$startSlot.consumeOrFallback(null);
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.SOURCE_MIXIN_PLAY);
        // Without the played instance the start knows no position of its own.
        if (start.identity().originalSoundInstance() == null) {
            SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.SOURCE_MIXIN_MISSING_POSITION);
        }
        SoundPhysics.onPlaySound(source, spra$sourceGeneration, start);
    }

    /**
     * A sonic boom plays when its native control starts it, not when the engine asks.
     */
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void spra$boomStart(CallbackInfo ci) {
        if (spra$boom == null) return;
        // The start is handed over with the current time, and the play callback captures this
        // source id.
        spra$boom.nativeControl().start(System.nanoTime(), () -> AL10.alSourcePlay(source));
        // Cancelling skips the rest of Channel.play, including the RETURN hook below, so the
        // native control's callback is the only play a boom gets.
        ci.cancel();
    }

    /**
     * A managed sound's play is committed, a thruster's gain is read back, and the sound's route
     * sources follow it, once the source plays.
     */
    @Inject(method = "play", at = @At("RETURN"))
    private void spra$afterPlay(CallbackInfo ci) {
        if (spra$playback != null) {
            // Committed as playing only when OpenAL reports the source in the playing state after
            // the engine's play.
            spra$playback.playCommitted(source, spra$sourceGeneration,
                    AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING);
        }
        // These run after play, so they act on a source that has already started.
        CreatePropulsionThrusterAudio.afterAlSourcePlay(source, spra$sourceGeneration);
        MultipathAudioRenderer.afterParentPlay(source, spra$sourceGeneration);
    }

    /**
     * The sound's route sources and a proxy's signal control pause and resume with it; a sonic
     * boom's scheduled start is withdrawn with its remaining time, and rescheduled from it once the
     * channel has resumed.
     */
    @Inject(method = "pause", at = @At("RETURN"))
    private void spra$paused(CallbackInfo ci) {
        // The flag pauses the route sources here; unpause passes false.
        MultipathAudioRenderer.onParentPaused(source, spra$sourceGeneration, true);
        if (spra$signal != null) spra$signal.signalControl().pause(true);
        if (spra$boom != null) spra$boom.nativeControl().pauseNative(System.nanoTime());
    }

    @Inject(method = "unpause", at = @At("RETURN"))
    private void spra$unpaused(CallbackInfo ci) {
        MultipathAudioRenderer.onParentPaused(source, spra$sourceGeneration, false);
        if (spra$signal != null) spra$signal.signalControl().pause(false);
        if (spra$boom != null) spra$boom.nativeControl().unpauseCompleted(System.nanoTime());
    }

    /**
     * The engine writes the sound's physical position; an active reflected presentation replaces
     * it with the position the sound is heard from, and a signal control that owns the source
     * keeps the position it presents.
     */
    @ModifyVariable(method = "setSelfPosition", at = @At("HEAD"), argsOnly = true)
    private Vec3 spra$presentedPosition(Vec3 physical) {
        // Order matters: the reflected presentation is applied first, and the signal control may
        // then replace the result.
        return SignalNativeControl.position(source, spra$sourceGeneration,
                SoundPhysics.presentedPosition(source, spra$sourceGeneration, physical));
    }

    /**
     * The sound's own pitch is composed with a bound train's Doppler, and a signal control that
     * owns the source keeps its own rate.
     */
    @ModifyVariable(method = "setPitch", at = @At("HEAD"), argsOnly = true)
    private float spra$composedPitch(float pitch) {
        // Doppler composition comes first, and the signal control may then replace the composed
        // pitch.
        return SignalNativeControl.pitch(source, spra$sourceGeneration,
                TrainDopplerPitchAuthority.composeChannelPitch(source, spra$sourceGeneration, pitch));
    }

    @Inject(method = "setPitch", at = @At("RETURN"))
    private void spra$pitchWritten(float pitch, CallbackInfo ci) {
        // Runs only after setPitch has written the possibly replaced pitch.
        TrainDopplerPitchAuthority.channelPitchWritten(source, spra$sourceGeneration);
    }

    /**
     * A signal control that owns the source, or shares power with it as native partner, sets the
     * gain the volume is written with.
     */
    @ModifyVariable(method = "setVolume", at = @At("HEAD"), argsOnly = true)
    private float spra$signalVolume(float volume) {
        return SignalNativeControl.volume(source, spra$sourceGeneration, volume);
    }

    @Inject(method = "setVolume", at = @At("RETURN"))
    private void spra$volumeWritten(float volume, CallbackInfo ci) {
        // Runs after the volume, possibly replaced above, has been written.
        SignalNativeControl.nativeVolumeWritten(source, spra$sourceGeneration);
    }

    /**
     * Runs while the source still exists, so its EFX state can be detached before deletion.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void spra$sourceDestroyed(CallbackInfo ci) {
        // The start slot is cleared first, so no bound identity outlives the source.
        spra$startSlot.clear();
        AudioSourceLifecycle.onSourceDestroyed(source, spra$sourceGeneration);
    }
}
