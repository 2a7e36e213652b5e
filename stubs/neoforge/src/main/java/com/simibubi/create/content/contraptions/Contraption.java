// Stand-in for the Create mod's Contraption: a set of blocks in local coordinates that moves as one.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.trains.entity.CarriageContraption;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class Contraption {
    protected final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() { return blocks; }

    /**
     * Reads only the blocks; Create's own version also restores seats, actors and storage here.
     */
    protected void readNBT(Level level, CompoundTag nbt, boolean spawnData) {
        blocks.clear();
        ListTag list = nbt.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag block = list.getCompound(i);
            BlockPos pos = NBTHelper.readBlockPos(block, "Pos");
            blocks.put(pos, new StructureTemplate.StructureBlockInfo(pos, Block.BLOCK_STATE_REGISTRY.byId(block.getInt("State")),
                    block.contains("Data", Tag.TAG_COMPOUND) ? block.getCompound("Data") : null));
        }
    }

    /** Rebuilds a saved contraption; an unknown type gives null. */
    public static Contraption fromNBT(Level level, CompoundTag nbt, boolean spawnData) {
        // Only "carriage" is known here; Create looks the name up among all its contraption types.
        Contraption contraption = switch (nbt.getString("Type")) {
            case "carriage" -> new CarriageContraption();
            default -> null;
        };
        if (contraption != null) contraption.readNBT(level, nbt, spawnData);
        return contraption;
    }
}
