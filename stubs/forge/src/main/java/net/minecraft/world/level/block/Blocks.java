// Stand-in for the game's Blocks: the block types the mod and the examples use. Fields the mod names
// keep their game names; the others are readable.
package net.minecraft.world.level.block;

public class Blocks {
	public static final Block AIR = new Block("air", false, false, false);
	public static final Block STONE = new Block("stone", true, false, false);
	public static final Block GRASS_BLOCK = new Block("grass_block", true, false, false);
	public static final Block SAND = new Block("sand", true, false, false);
	public static final Block NETHERRACK = new Block("netherrack", true, false, false);
	public static final Block WATER = new Block("water", false, false, true);
	public static final Block f_50050_ = new Block("oak_leaves", true, true, false);
	public static final Block f_50051_ = new Block("spruce_leaves", true, true, false);
	public static final Block f_50052_ = new Block("birch_leaves", true, true, false);
	public static final Block f_50053_ = new Block("jungle_leaves", true, true, false);
	public static final Block f_50054_ = new Block("acacia_leaves", true, true, false);
	public static final Block f_50055_ = new Block("dark_oak_leaves", true, true, false);
}
