/*
 * Brackets each static controller tick with two bridge calls. At HEAD the ticking controller is
 * reported as a producer. At RETURN the bridge receives the controller with the shared
 * ACTIVE_SOUNDS map as it stands after the tick.
 */
package com.brivenia.soundphysics.mixin.integration.createpropulsion;

import com.brivenia.soundphysics.thruster.ThrusterSignalBridge;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController", remap = false)
public class ThrusterProducerMixin {
    /**
     * Shadow of the target's static sound registry; the value type is left as a wildcard because
     * this class does not depend on it.
     */
    @Shadow @Final private static Map<String, ?> ACTIVE_SOUNDS;
    /**
     * Both hooks match the same method descriptor, so a change in the target's signature disables
     * both together.
     */
    @Inject(method = "tick(Ldev/propulsionteam/propulsionsimulated/content/thruster/AbstractThrusterBlockEntity;)V", at = @At("HEAD"))
    private static void spra$producer(@Coerce Object controller, CallbackInfo ci) { ThrusterSignalBridge.producer(controller); }

    @Inject(method = "tick(Ldev/propulsionteam/propulsionsimulated/content/thruster/AbstractThrusterBlockEntity;)V", at = @At("RETURN"))
    private static void spra$inventory(@Coerce Object controller, CallbackInfo ci) { ThrusterSignalBridge.inventory(controller, ACTIVE_SOUNDS); }
}
