// Stand-in for the game's Heightmap: which blocks each heightmap type counts.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
	public enum Types {
		WORLD_SURFACE, MOTION_BLOCKING_NO_LEAVES;

		public boolean counts(BlockState state) {
			Block block = state.m_60734_();
			return switch (this) {
				case WORLD_SURFACE -> !block.isAir();
				case MOTION_BLOCKING_NO_LEAVES -> (block.blocksMotion() || block.isFluid()) && !block.isLeaves();
			};
		}
	}
}
