package com.brivenia.soundphysics.mixin;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;
import com.mojang.blaze3d.audio.Library;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Follows the library's OpenAL context: a new context gets its EFX objects, a library opened over
 * a live context reconstructs, a lost device loses the context, and an orderly cleanup lets every
 * participant release its objects before the context closes and forget them after.
 */
@Mixin(Library.class)
public abstract class LibraryMixin {
    @Inject(method = "init", at = @At("HEAD"))
    private void spra$beforeInit(String deviceSpecifier, boolean enableHrtf, CallbackInfo ci) {
        // A context still valid at init is treated as a reconstruction, announced before the new
        // context is created.
        if (OpenAlContextLifecycle.snapshot().valid()) {
            SpraLifecycleCoordinator.onAudioLibraryReconstruction("Library.init over a live context");
        }
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void spra$afterInit(String deviceSpecifier, boolean enableHrtf, CallbackInfo ci) {
        // EFX objects are created only after init returns, once the new context exists.
        SoundPhysics.initEFX("Library.init");
    }

    /**
     * The device was lost (unplugged), and its context with it: every source generation and what
     * named them are forgotten, without native calls, before the engine reloads the library.
     */
    @Inject(method = "isCurrentDeviceDisconnected", at = @At("RETURN"))
    private void spra$deviceLost(CallbackInfoReturnable<Boolean> cir) {
        // Only a disconnected answer acts; a false return leaves every generation as it was.
        if (cir.getReturnValue()) AudioSourceLifecycle.onAudioContextLost();
    }

    @Inject(method = "cleanup", at = @At("HEAD"))
    private void spra$beforeCleanup(CallbackInfo ci) {
        // At HEAD, participants still have a live context in which to delete their objects.
        SpraLifecycleCoordinator.beforeOrderlyLibraryCleanup("Library.cleanup");
    }

    @Inject(method = "cleanup", at = @At("RETURN"))
    private void spra$afterCleanup(CallbackInfo ci) {
        // At RETURN the context is closed, so only bookkeeping is dropped here.
        SpraLifecycleCoordinator.afterOrderlyLibraryCleanup("Library.cleanup");
    }
}
