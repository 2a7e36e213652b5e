// Stand-in for the game's Block: a block type with what the heightmaps ask of it.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
	private final String name;
	private final boolean blocksMotion;
	private final boolean leaves;
	private final boolean fluid;
	private final BlockState defaultState = new BlockState(this);

	public Block(String name, boolean blocksMotion, boolean leaves, boolean fluid) {
		this.name = name;
		this.blocksMotion = blocksMotion;
		this.leaves = leaves;
		this.fluid = fluid;
	}

	public BlockState m_49966_() {
		return defaultState;
	}

	public boolean isAir() {
		// Any block that neither blocks motion nor is a fluid counts as air here; in the game only
		// the air blocks do.
		return !blocksMotion && !fluid;
	}

	public boolean blocksMotion() {
		return blocksMotion;
	}

	public boolean isLeaves() {
		return leaves;
	}

	public boolean isFluid() {
		return fluid;
	}

	@Override
	public String toString() {
		return name;
	}
}
