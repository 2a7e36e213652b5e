// Stand-in for the game's TrapDoorBlock: only the type, which the mod tests blocks against.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(VoxelShape shape, SoundType soundType) {
        super(shape, soundType);
    }
}
