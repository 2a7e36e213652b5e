/*
 * After each whistle block entity tick on a server, gathers its octave, pitch and whether a
 * powered, heated and active boiler drives it, and reports them by block position to the
 * stationary whistle server. Virtual whistles, client-side levels, unloaded whistles and whistles
 * whose attached block is unloaded report nothing that tick.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.brivenia.soundphysics.integration.create.server.CreateStationaryWhistleServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports a loaded whistle's octave, pitch and boiler-driven activity to the stationary
 *  whistle server after each server tick, provided the block it is attached to is loaded. **/
@Mixin(WhistleBlockEntity.class)
public abstract class WhistleBlockEntityMixin {
    /**
     * Shadowed from the whistle; pitch is passed through exactly as Create stores it.
     */
    @Shadow protected int pitch;
    @Shadow protected abstract boolean isPowered();
    @Shadow protected abstract WhistleBlock.WhistleSize getOctave();

    @Inject(method = "tick", at = @At("TAIL"))
    private void spra$observeLoadedStationaryWhistle(CallbackInfo ci) {
        WhistleBlockEntity whistle = (WhistleBlockEntity) (Object) this;
        // Excluding virtual whistles and client levels means only real server-side blocks report.
        if (!(whistle.getLevel() instanceof ServerLevel level)
            || whistle.isVirtual()
            || !level.isLoaded(whistle.getBlockPos())
        ) {
            return;
        }

        // The attached position is one step from the whistle in the direction read from its block
        // state; if that position is unloaded nothing is reported.
        BlockPos attachedPos = whistle.getBlockPos().relative(
            WhistleBlock.getAttachedDirection(whistle.getBlockState()));
        if (!level.isLoaded(attachedPos)) {
            return;
        }

        FluidTankBlockEntity engine = whistle.getTank();
        // Each null check short-circuits to false, so a whistle without a tank or boiler reports
        // inactive instead of failing; heat counts when passive or when active heat is above 0.
        boolean boilerActive = isPowered()
            && engine != null
            && engine.boiler != null
            && engine.boiler.isActive()
            && (engine.boiler.passiveHeat || engine.boiler.activeHeat > 0);
        // The octave is sent as its enum ordinal, so reordering WhistleSize changes the reported
        // values.
        CreateStationaryWhistleServer.observe(
            level,
            whistle.getBlockPos(),
            getOctave().ordinal(),
            pitch,
            boilerActive);
    }
}
