// Stand-in for the game's PositionalRandomFactory: makes a random source per position.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(BlockPos pos);
}
