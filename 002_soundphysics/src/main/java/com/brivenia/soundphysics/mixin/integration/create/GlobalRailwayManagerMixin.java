/*
 * Hooks the return of Create's global railway tick so both train servers run once per call, seeing
 * the state Create has just finished ticking for that level.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.brivenia.soundphysics.integration.create.server.CreateTrainLongRangeServer;
import com.brivenia.soundphysics.integration.create.server.CreateTrainWhistleServer;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs both train integrations after Create's global railway tick. **/
@SuppressWarnings("UnstableApiUsage")
@Mixin(value = GlobalRailwayManager.class, remap = false)
public abstract class GlobalRailwayManagerMixin {

    /**
     * RETURN injects at every return point of tick, so the hooks also run when the method exits
     * early.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void spra$afterGlobalTrainTick(Level level, CallbackInfo ci) {
        // Long-range runs before whistle on each call; both receive the same manager and level.
        CreateTrainLongRangeServer.afterGlobalTick((GlobalRailwayManager) (Object) this, level);
        CreateTrainWhistleServer.afterGlobalTick((GlobalRailwayManager) (Object) this, level);
    }
}
