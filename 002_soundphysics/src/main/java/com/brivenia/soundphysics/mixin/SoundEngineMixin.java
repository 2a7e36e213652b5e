package com.brivenia.soundphysics.mixin;

import com.brivenia.soundphysics.AudioSourceGenerationCarrier;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;
import com.brivenia.soundphysics.doppler.DopplerAudioPath;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.thruster.ThrusterSignalBridge;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds each played sound's start identity to the channel that will play it, evaluates playing
 * tickable sounds again on their cadence, shifts every playing sound's pitch for Doppler,
 * hands the engine's audio executor to the context lifecycle once the library is loaded, and
 * announces an emergency shutdown before the library is closed.
 */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
    @Shadow @Final private SoundEngineExecutor executor;

    @Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;
    @Shadow @Final private List<TickableSoundInstance> tickingSounds;
    @Shadow private int tickCount;

    @Inject(method = "loadLibrary", at = @At("RETURN"))
    private void spra$bindAudioExecutor(CallbackInfo ci) {
        // Bound after loadLibrary returns, so the lifecycle can run context work on the same
        // executor the engine uses for OpenAL.
        OpenAlContextLifecycle.bindAudioExecutor(executor::execute);
    }

    /**
     * A crash closes the library at once: every participant forgets what the context held,
     * without native calls, before the library cleans up.
     */
    @Inject(method = "emergencyShutdown", at = @At("HEAD"))
    private void spra$beforeEmergencyCleanup(CallbackInfo ci) {
        // Runs at HEAD, before the library closes, so participants drop their references while
        // nothing has been freed yet.
        SpraLifecycleCoordinator.beforeEmergencyLibraryCleanup("SoundEngine.emergencyShutdown");
    }

    /**
     * The identity is captured on the calling thread, where the instance is current, and bound on
     * the channel's executor just before the engine's own channel setup (which ends in play).
     */
    @WrapOperation(method = "play", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/ChannelAccess$ChannelHandle;execute(Ljava/util/function/Consumer;)V"))
    private void spra$bindSoundStart(ChannelAccess.ChannelHandle handle, Consumer<Channel> action,
                                     Operation<Void> original, @Local(argsOnly = true) SoundInstance sound) {
        // The sound's variant is selected by now: a thruster phase learns which one plays.
        ThrusterSignalBridge.selected(sound);
        // Resolution and capture happen here on the calling thread; the lambda below only reads
        // the captured identity.
        SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
        SoundStartOwnership.StartIdentity identity = SoundStartOwnership.capture(resolved,
                sound, sound.getSource(), sound.getSound() != null && sound.getSound().shouldStream());
        // The original execute still runs, with its action wrapped so that binding comes before
        // the engine's channel setup.
        original.call(handle, (Consumer<Channel>) channel -> {
            // The Object cast is needed because the compiler sees Channel, which does not declare
            // the mixin interfaces.
            if ((Object) channel instanceof SoundStartOwnership.Carrier carrier) {
                carrier.spra$bindSoundStart(identity);
            } else {
                // A channel without the carrier mixin still plays, and the identity that could not
                // be bound is recorded.
                SoundStartOwnership.recordUnavailableBinding(identity);
            }
            // Work aimed at this source later (Doppler path dispatch) runs on its channel's executor.
            if ((Object) channel instanceof ChannelAccessor accessor
                    && (Object) channel instanceof AudioSourceGenerationCarrier generated) {
                // Later tasks for this source go through the same handle, so they run on this
                // channel's executor.
                DopplerAudioPath.bind(accessor.getSource(), generated.spra$sourceGeneration(),
                        task -> handle.execute(ignored -> task.run()));
                // Propeller and thruster presentations learn the source their sound was bound to.
                PropellerPropagationBridge.onSourceBound(sound, resolved, accessor.getSource(), generated.spra$sourceGeneration());
                ThrusterSignalBridge.bound(sound, accessor.getSource(), generated.spra$sourceGeneration());
            }
            // The engine's own setup runs last, so play sees the bound identity and the managed
            // references.
            action.accept(channel);
        });
    }

    /**
     * A static file's PCM is retained for propeller and train signals once decoded; a propagated
     * proxy or a sonic boom plays its own prepared buffer instead of the file.
     */
    @WrapOperation(method = "play", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/SoundBufferLibrary;getCompleteBuffer(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<SoundBuffer> spra$signalBuffer(SoundBufferLibrary buffers, ResourceLocation path,
                                                             Operation<CompletableFuture<SoundBuffer>> original,
                                                             @Local(argsOnly = true) SoundInstance sound) {
        // The original future is always requested, and prepare decides which buffer the sound
        // finally gets.
        return StaticSignalResources.prepare(sound, original.call(buffers, path));
    }

    /**
     * The volume a sound is written with: a thruster loop's final gain (its own range instead of the
     * engine's proximity), a propeller's propagation gain, then a thruster signal's gain, on top of
     * the engine's own.
     */
    @ModifyReturnValue(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F", at = @At("RETURN"))
    private float spra$finalVolume(float volume, @Local(argsOnly = true) SoundInstance sound) {
        Options options = Minecraft.getInstance().options;
        // Order: the thruster gain is taken from the engine's volume and the source and master
        // option levels, then the propeller gain, then the thruster signal gain.
        float thruster = CreatePropulsionThrusterAudio.calculateFinalVolume(sound, volume,
                options.getSoundSourceVolume(sound.getSource()), options.getSoundSourceVolume(SoundSource.MASTER));
        return ThrusterSignalBridge.volume(sound, PropellerPropagationBridge.composeFinalVolume(sound, thruster));
    }

    /**
     * Playing tickable sounds (moving sounds, records) are evaluated again on their cadence, on
     * their channel's executor like the start.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void spra$updatePlayingSounds(boolean paused, CallbackInfo ci) {
        // Paused ticks do no maintenance, Doppler or re-evaluation.
        if (paused) return;
        // Released large-emitter sources get their own attenuation back on their audio path.
        CreatePropulsionThrusterAudio.tickMaintenance();
        PropellerLongRangeAudio.tickMaintenance();
        // Every playing sound's pitch gets its Doppler shift from the sound's own pitch.
        long frameNanos = System.nanoTime();
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> playing : instanceToChannel.entrySet()) {
            SoundInstance sound = playing.getKey();
            // Clamped to 0.5..2.0 before Doppler, so a sound pitch of 3 is shifted from 2.
            float basePitch = Math.clamp(sound.getPitch(), 0.5F, 2.0F);
            // The sound and basePitch are captured here; the update itself runs on the channel's
            // executor.
            playing.getValue().execute(channel -> {
                if ((Object) channel instanceof ChannelAccessor accessor
                        && (Object) channel instanceof AudioSourceGenerationCarrier carrier) {
                    DopplerEngine.update(accessor.getSource(), carrier.spra$sourceGeneration(), sound, basePitch,
                            tickCount, frameNanos);
                }
            });
        }
        // Propeller loops are all observed before any of them is evaluated: the most recently
        // observed loop is its group's canonical one, and it holds for the tick's evaluations.
        List<Runnable> evaluations = new ArrayList<>();
        for (TickableSoundInstance sound : tickingSounds) {
            ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
            // A ticking sound may have no channel handle or may have stopped; neither is
            // evaluated.
            if (handle == null || sound.isStopped()) continue;
            SoundPhysicsSoundPolicy.SoundContext context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                    SoundInstanceResolver.resolve(sound), sound, sound.getSource(),
                    sound.getSound() != null && sound.getSound().shouldStream(), false);
            // Cadence is per sound: a sound not due at this tickCount is skipped entirely,
            // including its propeller occlusion.
            if (!SoundPhysics.updateDue(context, tickCount)) continue;
            // Occlusion tasks are submitted during this loop, so every propeller is observed
            // before the first evaluation task is submitted.
            if (SoundPhysicsSoundPolicy.isKnownPropeller(context)) handle.execute(channel -> {
                if ((Object) channel instanceof ChannelAccessor accessor
                        && (Object) channel instanceof AudioSourceGenerationCarrier carrier) {
                    PropellerLargeEmitterOcclusion.updateSource(accessor.getSource(), carrier.spra$sourceGeneration(),
                            sound, context);
                }
            });
            // Deferred: the execute call itself waits until every ticking sound has been observed.
            evaluations.add(() -> handle.execute(channel -> {
                if ((Object) channel instanceof ChannelAccessor accessor
                        && (Object) channel instanceof AudioSourceGenerationCarrier carrier) {
                    SoundPhysics.onSoundUpdate(accessor.getSource(), carrier.spra$sourceGeneration(), context, sound);
                }
            }));
        }
        // Runs after the loop, so evaluations see the canonical loop chosen from all of the tick's
        // observations.
        evaluations.forEach(Runnable::run);
    }
}
