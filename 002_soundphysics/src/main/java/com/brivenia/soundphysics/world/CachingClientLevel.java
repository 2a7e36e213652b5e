package com.brivenia.soundphysics.world;

import javax.annotation.Nullable;

/**
 * Allows a cached clone to be attached to the live level.
 */
public interface CachingClientLevel {
    /**
     * Returns the clone currently attached to this level, or null if none.
     */
    @Nullable ClonedClientLevel sound_physics_remastered$getCachedClone();

    /**
     * Replaces the cached clone for this level.
     *
     * @param cachedClone new cached clone or {@code null} to clear it
     */
    void sound_physics_remastered$setCachedClone(@Nullable ClonedClientLevel cachedClone);

    /**
     * Atomically replaces the cached clone only when it has not changed.
     *
     * @param expectedClone observed cached clone
     * @param cachedClone replacement cached clone
     * @return {@code true} when the replacement succeeded
     */
    boolean sound_physics_remastered$compareAndSetCachedClone(
            @Nullable ClonedClientLevel expectedClone,
            @Nullable ClonedClientLevel cachedClone);
}
