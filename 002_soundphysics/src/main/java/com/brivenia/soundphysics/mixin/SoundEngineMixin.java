package com.brivenia.soundphysics.mixin;

import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds each played sound's start identity to the channel that will play it, and hands the
 * engine's audio executor to the context lifecycle once the library is loaded.
 */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
    @Shadow @Final private SoundEngineExecutor executor;

    @Inject(method = "loadLibrary", at = @At("RETURN"))
    private void spra$bindAudioExecutor(CallbackInfo ci) {
        OpenAlContextLifecycle.bindAudioExecutor(executor::execute);
    }

    /**
     * The identity is captured on the calling thread, where the instance is current, and bound on
     * the channel's executor just before the engine's own channel setup (which ends in play).
     */
    @WrapOperation(method = "play", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/ChannelAccess$ChannelHandle;execute(Ljava/util/function/Consumer;)V"))
    private void spra$bindSoundStart(ChannelAccess.ChannelHandle handle, Consumer<Channel> action,
                                     Operation<Void> original, @Local(argsOnly = true) SoundInstance sound) {
        SoundStartOwnership.StartIdentity identity = SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound),
                sound, sound.getSource(), sound.getSound() != null && sound.getSound().shouldStream());
        original.call(handle, (Consumer<Channel>) channel -> {
            if ((Object) channel instanceof SoundStartOwnership.Carrier carrier) {
                carrier.spra$bindSoundStart(identity);
            } else {
                SoundStartOwnership.recordUnavailableBinding(identity);
            }
            action.accept(channel);
        });
    }
}
