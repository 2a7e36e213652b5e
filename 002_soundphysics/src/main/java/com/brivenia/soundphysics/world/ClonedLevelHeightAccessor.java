package com.brivenia.soundphysics.world;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;

/**
 * Holds a copy of the level's height values, taken when it is constructed, so later changes to the
 * level are not seen.
 */
public class ClonedLevelHeightAccessor implements LevelHeightAccessor {
    private final int height;
    private final int minBuildHeight;

    /**
     * Creates height metadata from a live level.
     *
     * @param level source level
     */
    public ClonedLevelHeightAccessor(Level level) {
        // Both values are read once here.
        this(level.getHeight(), level.getMinBuildHeight());
    }

    /**
     * Creates explicit height metadata.
     *
     * @param height level height
     * @param minBuildHeight lowest buildable Y
     */
    ClonedLevelHeightAccessor(int height, int minBuildHeight) {
        this.height = height;
        this.minBuildHeight = minBuildHeight;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getMinBuildHeight() {
        return this.minBuildHeight;
    }
}
