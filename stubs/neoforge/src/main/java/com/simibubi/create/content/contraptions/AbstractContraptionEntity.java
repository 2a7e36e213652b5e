// Stand-in for the Create mod's AbstractContraptionEntity: the entity that carries a contraption;
// its local frame is turned by the entity's yaw about the local origin and placed at its position.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(Level level, Contraption contraption) {
        super(level, 1.0F, 1.0F, 0.0F);
        this.contraption = contraption;
    }

    public Contraption getContraption() { return contraption; }

    /**
     * partialTicks is ignored here; Create's entity uses it to interpolate between ticks.
     */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        double yaw = Math.toRadians(getYRot());
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return new Vec3(localVec.x * cos - localVec.z * sin, localVec.y, localVec.x * sin + localVec.z * cos).add(position());
    }

    /** Replaces one block of the contraption, keeping its block data. */
    public void handleBlockChange(BlockPos localPos, BlockState newState) {
        if (contraption == null || !contraption.getBlocks().containsKey(localPos)) return;
        StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(localPos);
        contraption.getBlocks().put(localPos, new StructureTemplate.StructureBlockInfo(info.pos(), newState, info.nbt()));
    }
}
