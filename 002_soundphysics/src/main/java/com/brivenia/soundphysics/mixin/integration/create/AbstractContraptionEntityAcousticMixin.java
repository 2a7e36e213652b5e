/*
 * Hooks the end of Create's contraption block-change handler so the acoustic integration learns
 * that a contraption's shape changed, keyed by the contraption entity's UUID.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.brivenia.soundphysics.integration.create.contraption.CreateContraptionAcousticIntegration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks a contraption's acoustic geometry dirty after Create applies a block change to it. **/
@SuppressWarnings("UnstableApiUsage")
@Mixin(value = AbstractContraptionEntity.class, remap = false)
public abstract class AbstractContraptionEntityAcousticMixin {

    /**
     * TAIL runs only after Create has applied the change, so geometry read later sees the new
     * block state; the position and state parameters are taken only to match the target signature.
     */
    @Inject(method = "handleBlockChange", at = @At("TAIL"))
    private void spra$markAcousticGeometryDirty(BlockPos localPos, BlockState newState, CallbackInfo ci) {
        // Only the UUID is passed, not the changed position, so the whole contraption is flagged
        // rather than one block.
        CreateContraptionAcousticIntegration.markGeometryDirty(((Entity) (Object) this).getUUID());
    }
}
