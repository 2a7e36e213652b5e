/*
 * Forwards the lifecycle of a moving thruster loop sound to ThrusterSignalBridge. Construction
 * passes the sound, its controller and its run-up, halt and fade tick counts. A fade passes its
 * delay, and a halt passes only the sound. @Pseudo lets the mixin apply only when the target class
 * is present.
 */
package com.brivenia.soundphysics.mixin.integration.createpropulsion;

import com.brivenia.soundphysics.thruster.ThrusterSignalBridge;

import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController$MovingThrusterSound", remap = false)
public class ThrusterPhaseMixin {
    /**
     * RETURN injection means the bridge only sees a fully constructed sound; the controller is
     * coerced to Object so this class needs no compile-time link to its type.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void spra$created(SoundEvent event, @Coerce Object controller, boolean local, int runUp, int halt, int fade, Consumer<?> stop, CallbackInfo ci) { ThrusterSignalBridge.created((SoundInstance) this, controller, runUp, halt, fade); }

    /**
     * HEAD injection reports the fade request before the original method acts on it.
     */
    @Inject(method = "beginFadeOut(I)V", at = @At("HEAD"))
    private void spra$fade(int delayTicks, CallbackInfo ci) { ThrusterSignalBridge.fade((SoundInstance) this, delayTicks); }

    /**
     * Like the fade hook, this reports the halt before the original halt logic runs.
     */
    @Inject(method = "halt()V", at = @At("HEAD"))
    private void spra$halt(CallbackInfo ci) { ThrusterSignalBridge.halt((SoundInstance) this); }
}
