package com.brivenia.soundphysics.utils;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.world.CachingClientLevel;
import com.brivenia.soundphysics.world.ClonedClientLevel;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

/**
 * Hands the acoustic ray casts the block view they read: a frozen clone of the client level around
 * the asked position, copied on the game thread at most once per game tick (each client tick, and
 * when the game thread asks) and kept on the level.
 * The chunk-cache hooks discard the clone when a chunk it holds is dropped or the view moves.
 */
public final class LevelAccessUtils {
    /** Clone slots for levels the ClientLevel mixin has not been applied to. */
    private static final Map<ClientLevel, CachingClientLevel> UNWOVEN = new WeakHashMap<>();

    private LevelAccessUtils() {
    }

    /**
     * The view ray casts around center read. With unsafe level access this is the live level.
     * Otherwise the game thread refreshes the clone when it is from an earlier tick or does not
     * cover center; other threads get the current clone, or null when there is none covering it.
     */
    @Nullable
    public static BlockGetter levelAccess(ClientLevel level, BlockPos center) {
        // In unsafe mode ray casts on any thread read the live level directly and no clone is
        // kept.
        if (SoundPhysicsMod.CONFIG.unsafeLevelAccess.get()) return level;
        CachingClientLevel cache = cache(level);
        ClonedClientLevel clone = cache.sound_physics_remastered$getCachedClone();
        ChunkPos chunk = new ChunkPos(center);
        // Only the game thread builds clones, since the copy must be taken there.
        if (Minecraft.getInstance().isSameThread()
                && (clone == null || clone.gameTime() != level.getGameTime() || !clone.covers(chunk))) {
            ClonedClientLevel fresh = new ClonedClientLevel(level, chunk, SoundPhysicsMod.CONFIG.levelCloneRange.get());
            // The swap succeeds only if the slot still holds the clone read above. If a hook
            // changed it meanwhile, this caller still gets the fresh copy, but it is not stored.
            cache.sound_physics_remastered$compareAndSetCachedClone(clone, fresh);
            return fresh;
        }
        // Off the game thread a clone from an earlier tick is still used if it covers the chunk.
        // Callers must handle null.
        return clone != null && clone.covers(chunk) ? clone : null;
    }

    /**
     * The client tick's hook: copies the level around the camera once per tick, so ray casts on
     * the sound thread find a current clone.
     */
    public static void onClientTick(Minecraft client) {
        // With no level loaded nothing is copied.
        if (client.level != null) levelAccess(client.level, BlockPos.containing(client.gameRenderer.getMainCamera().getPosition()));
    }

    /** Discards the clone when it holds the dropped chunk. */
    public static void onClientChunkDropped(ClientLevel level, ChunkPos chunkPos) {
        CachingClientLevel cache = cache(level);
        ClonedClientLevel clone = cache.sound_physics_remastered$getCachedClone();
        // A chunk that is covered but was never copied does not discard the clone. The
        // compare-and-set leaves a clone swapped in meanwhile in place.
        if (clone != null && clone.contains(chunkPos)) cache.sound_physics_remastered$compareAndSetCachedClone(clone, null);
    }

    /** The loaded square moved or resized, so the clone no longer matches it. */
    public static void onClientChunkViewChanged(ClientLevel level) {
        CachingClientLevel cache = cache(level);
        ClonedClientLevel clone = cache.sound_physics_remastered$getCachedClone();
        // Any clone is stale after the view changes. The next game-thread request rebuilds it.
        if (clone != null) cache.sound_physics_remastered$compareAndSetCachedClone(clone, null);
    }

    private static CachingClientLevel cache(ClientLevel level) {
        // A level carrying the mixin is its own slot. Any other level gets a side slot.
        if ((Object) level instanceof CachingClientLevel caching) return caching;
        // WeakHashMap is not thread-safe, so every access holds its lock. Weak keys let a level's
        // slot go once the level is unreachable.
        synchronized (UNWOVEN) {
            return UNWOVEN.computeIfAbsent(level, ignored -> new CloneSlot());
        }
    }

    /** A clone slot like the one the ClientLevel mixin adds, for an unwoven level. */
    private static final class CloneSlot implements CachingClientLevel {
        private final AtomicReference<ClonedClientLevel> clone = new AtomicReference<>();

        @Override
        public ClonedClientLevel sound_physics_remastered$getCachedClone() {
            return clone.get();
        }

        @Override
        public void sound_physics_remastered$setCachedClone(ClonedClientLevel cachedClone) {
            clone.set(cachedClone);
        }

        @Override
        public boolean sound_physics_remastered$compareAndSetCachedClone(ClonedClientLevel expectedClone,
                                                                        ClonedClientLevel cachedClone) {
            return clone.compareAndSet(expectedClone, cachedClone);
        }
    }
}
