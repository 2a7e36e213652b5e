/*
 * Intercepts Create's static arrival-sound playback for a train carriage and lets the whistle
 * server decide, before any native sound plays, whether it is skipped.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.trains.entity.ArrivalSoundQueue;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.brivenia.soundphysics.integration.create.server.CreateTrainWhistleServer;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels Create's native arrival sound when the whistle server takes it over;
 *  otherwise the native sound plays unchanged. **/
@SuppressWarnings("UnstableApiUsage")
@Mixin(value = ArrivalSoundQueue.class, remap = false)
public abstract class ArrivalSoundQueueMixin {

    /**
     * HEAD with cancellable lets the check run before Create plays anything; cancelling skips the
     * whole native play call for this carriage and block info.
     */
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private static void spra$suppressOwnedWhistleOnly(
        CarriageContraptionEntity entity,
        StructureTemplate.StructureBlockInfo baseInfo,
        CallbackInfo ci
    ) {
        // The server receives the same carriage entity and base block info Create would use; a
        // false result leaves the callback uncancelled, so native playback proceeds.
        if (CreateTrainWhistleServer.suppressNativeArrival(entity, baseInfo)) {
            ci.cancel();
        }
    }
}
