/*
 * Swaps the sound executor's untimed park in waitForTasks for a park that ends at the next
 * SignalNativeControl maintenance deadline, then runs due maintenance. When nothing is scheduled,
 * signalled by Long.MAX_VALUE, the original park runs unchanged.
 */
package com.brivenia.soundphysics.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brivenia.soundphysics.propagation.presentation.SignalNativeControl;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SoundEngineExecutor.class)
public class SignalSoundExecutorMixin {
    @WrapOperation(method = "waitForTasks", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/locks/LockSupport;park(Ljava/lang/Object;)V"))
    private void spra$signalDeadline(Object blocker, Operation<Void> original) {
        long now = System.nanoTime();
        long deadline = SignalNativeControl.nextMaintenanceNanos(now);
        if (deadline == Long.MAX_VALUE) {
            original.call(blocker);
            return;
        }
        // A deadline already passed skips parking. maintainDue gets a fresh time so that work
        // falling due during the park is included.
        if (deadline > now) {
            LockSupport.parkNanos(blocker, deadline - now);
        }
        SignalNativeControl.maintainDue(System.nanoTime());
    }
}
