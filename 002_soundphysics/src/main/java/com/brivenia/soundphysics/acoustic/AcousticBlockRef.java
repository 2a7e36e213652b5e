package com.brivenia.soundphysics.acoustic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * A block position within one acoustic space. Two refs are equal when they name the same space
 * object and the same position.
 */
public record AcousticBlockRef(AcousticSpace space, BlockPos pos) {
    /** Reads the block state at this position from its own space. */
    public BlockState blockState() {
        // pos is in this space's local frame, so the same pos read through another space names a
        // different block.
        return space.getBlockState(pos);
    }

    /** Reads the fluid state at this position from its own space. */
    public FluidState fluidState() {
        return space.getFluidState(pos);
    }
}
