// Stand-in for Create's kinetic block entity: a block entity turning at a speed in RPM.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    private float speed;

    public KineticBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /**
     * speed is never assigned in this stub, so getSpeed always gives 0, unlike Create, where it
     * follows the block's kinetic network.
     */
    public float getSpeed() { return speed; }

}
