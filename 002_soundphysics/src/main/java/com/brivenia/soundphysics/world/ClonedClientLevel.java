package com.brivenia.soundphysics.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A frozen copy of the client level's loaded chunks around a center chunk. The acoustic ray casts
 * read it off the game thread; positions outside the copy read as air and are not authoritative.
 */
public class ClonedClientLevel implements ClientLevelProxy, FrozenChunkRayAccess {
    private final ClonedLevelHeightAccessor heightAccessor;
    private final ChunkPos center;
    private final int range;
    private final long gameTime;
    private final Map<Long, ClonedLevelChunk> chunks = new HashMap<>();

    /**
     * Copies every loaded chunk within range (in chunks) of the center chunk. Must run on the
     * game thread.
     */
    public ClonedClientLevel(ClientLevel level, ChunkPos center, int range) {
        // One height accessor is shared by every copied chunk.
        this.heightAccessor = new ClonedLevelHeightAccessor(level);
        this.center = center;
        this.range = range;
        this.gameTime = level.getGameTime();
        // The scan checks (2 * range + 1)^2 chunks, so a range of 2 checks 25.
        for (int x = center.x - range; x <= center.x + range; x++) {
            for (int z = center.z - range; z <= center.z + range; z++) {
                // Unloaded chunks are skipped, so covers can be true while contains is false.
                // Their positions read as air.
                if (level.hasChunk(x, z)) {
                    chunks.put(ChunkPos.asLong(x, z), new ClonedLevelChunk(level.getChunk(x, z), heightAccessor));
                }
            }
        }
    }

    /** Game time of the live level when this copy was taken. */
    public long gameTime() {
        return gameTime;
    }

    /** Whether the chunk lies in the square this copy was asked to cover. */
    public boolean covers(ChunkPos pos) {
        return Math.abs(pos.x - center.x) <= range && Math.abs(pos.z - center.z) <= range;
    }

    /** Whether a chunk was copied. */
    public boolean contains(ChunkPos pos) {
        return chunks.containsKey(pos.toLong());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // The shift floors negative coordinates: x = -1 lies in chunk -1.
        ClonedLevelChunk chunk = frozenChunkForRay(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public int getHeight() {
        return heightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return heightAccessor.getMinBuildHeight();
    }

    @Override
    @Nullable
    public ClonedLevelChunk frozenChunkForRay(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** A copied position inside the build height is authoritative; anything else was not seen. */
    @Override
    public boolean isBlockAuthoritative(BlockPos pos) {
        // A copied chunk is still not authoritative above or below the build height.
        return !isOutsideBuildHeight(pos) && frozenChunkForRay(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * One token per section the region touches, equal across copies while the section's content
     * is unchanged, so portal searches survive a fresh copy of unchanged blocks.
     */
    @Override
    public Object portalRegionIdentity(BlockPos center, int radius) {
        List<PortalSectionDependency> dependencies = new ArrayList<>();
        // Section bounds are clamped to the build height, so a radius reaching past it adds no
        // sections.
        int minSection = Math.max(heightAccessor.getMinSection(), (center.getY() - radius) >> 4);
        int maxSection = Math.min(heightAccessor.getMinSection() + heightAccessor.getSectionsCount() - 1,
                (center.getY() + radius) >> 4);
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++) {
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++) {
                ClonedLevelChunk chunk = frozenChunkForRay(cx, cz);
                for (int sy = minSection; sy <= maxSection; sy++) {
                    // Sections of an uncopied chunk carry a null token.
                    Object token = chunk == null ? null
                            : PortalSectionIdentity.of(chunk.sectionAt(sy - heightAccessor.getMinSection()));
                    dependencies.add(new PortalSectionDependency(new ChunkPos(cx, cz), sy, token));
                }
            }
        }
        // List equality compares every dependency in order, so two identities match only when each
        // section's chunk, Y and token match.
        return List.copyOf(dependencies);
    }

    /**
     * One collision section a portal region depends on: its chunk, its section Y, and the content
     * token (null when the chunk was not copied).
     */
    public record PortalSectionDependency(ChunkPos chunk, int sectionY, @Nullable Object token) {
    }
}
