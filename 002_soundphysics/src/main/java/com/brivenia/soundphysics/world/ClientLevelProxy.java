package com.brivenia.soundphysics.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public interface ClientLevelProxy extends BlockGetter {
    /**
     * Returns whether block queries at a position are authoritative for this level.
     *
     * @param pos the block position to test
     * @return whether the block query is authoritative; {@code false} by default
     */
    default boolean isBlockAuthoritative(BlockPos pos) {
        return false;
    }

    /**
     * Returns an identity for acoustic world data owned by this level object.
     *
     * @return the identity used to scope acoustic geometry caches
     */
    default Object acousticGeometryCacheIdentity() {
        return this;
    }

    /**
     * Returns an identity for the acoustic region around a position.
     *
     * @param center region center
     * @param radius region radius
     * @return identity for the acoustic region; the geometry cache identity by default
     */
    default Object portalRegionIdentity(BlockPos center, int radius) {
        return acousticGeometryCacheIdentity();
    }
}
