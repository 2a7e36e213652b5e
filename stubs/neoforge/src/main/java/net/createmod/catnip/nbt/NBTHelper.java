// Stand-in for Catnip's NBTHelper: block positions as compounds of X, Y and Z.
package net.createmod.catnip.nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class NBTHelper {
    private NBTHelper() {
    }

    public static CompoundTag writeBlockPos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", pos.getX());
        tag.putInt("Y", pos.getY());
        tag.putInt("Z", pos.getZ());
        return tag;
    }

    public static BlockPos readBlockPos(CompoundTag nbt, String key) {
        CompoundTag tag = nbt.getCompound(key);
        return new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"));
    }
}
