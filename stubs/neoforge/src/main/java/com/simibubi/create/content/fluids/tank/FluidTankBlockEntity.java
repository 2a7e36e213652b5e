// Stand-in for the Create mod's FluidTankBlockEntity: a tank block with its boiler.
package com.simibubi.create.content.fluids.tank;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FluidTankBlockEntity extends BlockEntity {
    public BoilerData boiler = new BoilerData();

    public FluidTankBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
}
