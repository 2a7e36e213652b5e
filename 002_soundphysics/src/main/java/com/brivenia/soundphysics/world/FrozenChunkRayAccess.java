package com.brivenia.soundphysics.world;

import javax.annotation.Nullable;

import net.minecraft.world.level.BlockGetter;

/**
 * Lets acoustic ray tracing operate against frozen chunks.
 */
public interface FrozenChunkRayAccess extends BlockGetter {
    /**
     * Returns whether this level provides the frozen chunk contract.
     *
     * @return true by default for levels implementing this interface
     */
    default boolean supportsFrozenChunkRayAccess() {
        return true;
    }

    /**
     * Returns a previously frozen chunk.
     *
     * @param chunkX chunk X coordinate
     * @param chunkZ chunk Z coordinate
     * @return cloned chunk or null if the chunk was not captured
     */
    @Nullable ClonedLevelChunk frozenChunkForRay(int chunkX, int chunkZ);
}
