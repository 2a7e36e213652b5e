// Stand-in for the game's LevelChunkSection: 16x16x16 block states in a paletted container.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonAir;

    public LevelChunkSection() {
        this(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES));
    }

    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
        for (int i = 0; i < 4096; i++) if (!states.get(i & 15, i >> 8, (i >> 4) & 15).isAir()) nonAir++;
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    /**
     * Unlike the game's, this takes no container lock and keeps no ticking block or fluid counts;
     * only the non-air count is tracked.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (old.isAir() != state.isAir()) nonAir += state.isAir() ? -1 : 1;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    public PalettedContainer<BlockState> getStates() { return states; }

    public LevelChunkSection copy() { return new LevelChunkSection(states.copy()); }
}
