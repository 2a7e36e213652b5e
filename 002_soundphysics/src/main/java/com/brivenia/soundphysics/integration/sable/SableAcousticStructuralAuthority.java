/*
 * Records the structural inputs that a cached acoustic result was derived from: level, container,
 * sub-level and plot objects, a level mutation version, a loaded chunk count and integer bounds.
 * reusable hands back the caller's cached value only when every current input equals the recorded
 * one, and otherwise returns null so the caller rebuilds. withMutationVersion produces a copy that
 * differs only in the version and leaves this instance unchanged.
 */
package com.brivenia.soundphysics.integration.sable;

import javax.annotation.Nullable;

final class SableAcousticStructuralAuthority {

        /**
         * These four are compared by reference, so an equal but distinct object counts as a
         * change.
         */
        private final Object level;
    private final Object container;
    private final Object subLevel;
    private final Object plot;
    private final long levelMutationVersion;
    private final int loadedChunkCount;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

        SableAcousticStructuralAuthority(Object level,
            Object container,
            Object subLevel,
            Object plot,
            long levelMutationVersion,
            int loadedChunkCount,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {
        this.level = level;
        this.container = container;
        this.subLevel = subLevel;
        this.plot = plot;
        this.levelMutationVersion = levelMutationVersion;
        this.loadedChunkCount = loadedChunkCount;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

        /**
         * For example, if the authority was recorded with 4 loaded chunks and the current count is
         * 5, this returns null even when the cached value would still be usable. A null cached
         * value yields null either way.
         */
        @Nullable
    <T> T reusable(T cached,
            Object level,
            Object container,
            Object subLevel,
            Object plot,
            long levelMutationVersion,
            int loadedChunkCount,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {
        return matches(level, container, subLevel, plot, levelMutationVersion,
                loadedChunkCount, minX, minY, minZ, maxX, maxY, maxZ) ? cached : null;
    }

    long levelMutationVersion() {
        return levelMutationVersion;
    }

    /**
     * Lets a cached result be carried to a new mutation version without re-capturing the other
     * inputs.
     */
    SableAcousticStructuralAuthority withMutationVersion(long version) {
        return new SableAcousticStructuralAuthority(level, container, subLevel, plot, version,
                loadedChunkCount, minX, minY, minZ, maxX, maxY, maxZ);
    }

    boolean matches(Object level,
            Object container,
            Object subLevel,
            Object plot,
            long levelMutationVersion,
            int loadedChunkCount,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {
        // Every field must match. Objects use ==, and the version, chunk count and bounds use
        // exact numeric equality.
        return this.level == level
                && this.container == container
                && this.subLevel == subLevel
                && this.plot == plot
                && this.levelMutationVersion == levelMutationVersion
                && this.loadedChunkCount == loadedChunkCount
                && this.minX == minX
                && this.minY == minY
                && this.minZ == minZ
                && this.maxX == maxX
                && this.maxY == maxY
                && this.maxZ == maxZ;
    }
}
