// Stand-in for the game's LevelHeightAccessor: the vertical extent of a level and its 16-block sections.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default int getMinSection() { return getMinBuildHeight() >> 4; }

    default int getSectionsCount() { return ((getMaxBuildHeight() - 1) >> 4) - getMinSection() + 1; }

    default int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }
}
