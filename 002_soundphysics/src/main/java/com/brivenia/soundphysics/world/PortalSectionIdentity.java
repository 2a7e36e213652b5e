package com.brivenia.soundphysics.world;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.LongStream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/**
 * Maps frozen paletted sections to shared tokens for identical block-state content.
 *
 * <p>Sections whose packed palette and storage are equal share a token, so a different section
 * object with the same content resolves to the same token.</p>
 */
final class PortalSectionIdentity {
    /**
     * Shared token for null or all-air sections, so every empty section is the same cache key.
     */
    private static final Object AIR = new Object();
    /**
     * Weak keys let section objects be collected. This map only speeds up repeat lookups of the
     * same object.
     */
    private static final Map<LevelChunkSection, Object> FROZEN = new WeakHashMap<>();
    /**
     * Access order makes this an LRU map; the eldest entry is evicted once there are more than
     * MAX_CONTENT entries.
     */
    private static final LinkedHashMap<Content, Object> CONTENT = new LinkedHashMap<>(256, .75F, true);
    private static final int MAX_CONTENT = 4096;

    private PortalSectionIdentity() {
    }

    /**
     * Resolves a stable cache token for a frozen section.
     *
     * @param frozen frozen paletted section or null/empty air
     * @return stable token, or a shared air sentinel
     */
    static synchronized Object of(LevelChunkSection frozen) {
        if (frozen == null || frozen.hasOnlyAir()) return AIR;
        Object known = FROZEN.get(frozen);
        if (known != null) return known;

        PalettedContainerRO.PackedData<BlockState> packed = frozen.getStates().pack(
                Block.BLOCK_STATE_REGISTRY, PalettedContainer.Strategy.SECTION_STATES);
        var content = new Content(List.copyOf(packed.paletteEntries()),
                packed.storage().map(LongStream::toArray).orElseGet(() -> new long[0]));
        // The same content gets the same token while it stays in the map. After eviction, equal
        // content gets a new token, which only costs cache misses.
        Object token = CONTENT.computeIfAbsent(content, ignored -> new Object());
        if (CONTENT.size() > MAX_CONTENT) CONTENT.remove(CONTENT.keySet().iterator().next());

        // Bounds the size of the section index.
        if (FROZEN.size() >= 16384) FROZEN.clear();
        FROZEN.put(frozen, token);
        return token;
    }

    /** Exact packed section profile; unlike a hash, equality cannot substitute another palette. */
    private record Content(List<BlockState> palette, long[] storage) {
        /**
         * Records would compare the array by reference, so both methods compare its elements
         * instead.
         */
        @Override public int hashCode() { return 31 * palette.hashCode() + Arrays.hashCode(storage); }

        @Override public boolean equals(Object other) {
            return other instanceof Content value
                    && palette.equals(value.palette)
                    && Arrays.equals(storage, value.storage);
        }
    }
}
