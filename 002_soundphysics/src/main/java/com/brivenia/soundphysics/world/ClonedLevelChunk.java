package com.brivenia.soundphysics.world;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * A frozen copy of one chunk's block sections, taken on the game thread, so ray casts on other
 * threads read a consistent picture. Sections holding only air are kept as null.
 */
public class ClonedLevelChunk {
    private final LevelHeightAccessor heightAccessor;
    private final LevelChunkSection[] sections;

    /**
     * Copies every non-empty section of a live chunk.
     *
     * @param chunk live chunk
     * @param heightAccessor height values of the clone that owns this chunk
     */
    public ClonedLevelChunk(LevelChunk chunk, LevelHeightAccessor heightAccessor) {
        this.heightAccessor = heightAccessor;
        LevelChunkSection[] live = chunk.getSections();
        // The array keeps the live length, so a section index maps directly onto the copy.
        this.sections = new LevelChunkSection[live.length];
        for (int i = 0; i < live.length; i++) {
            LevelChunkSection section = live[i];
            // Copying means later live edits never reach readers on other threads. An air-only
            // section is stored as null and reads as air.
            sections[i] = section == null || section.hasOnlyAir() ? null : section.copy();
        }
    }

    /** Air outside the height range and in empty sections. */
    public BlockState getBlockState(BlockPos blockPos) {
        LevelChunkSection section = sectionAt(heightAccessor.getSectionIndex(blockPos.getY()));
        return section == null ? Blocks.AIR.defaultBlockState()
                : section.getBlockState(blockPos.getX() & 15, blockPos.getY() & 15, blockPos.getZ() & 15);
    }

    /**
     * Returns the frozen section at a section index, or null when it is empty or out of range.
     */
    @Nullable
    public LevelChunkSection sectionAt(int index) {
        // Indexes below the minimum build height come out negative and read as null.
        return index < 0 || index >= sections.length ? null : sections[index];
    }
}
