package com.brivenia.soundphysics;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Collapses impact bursts: when the same sound starts again close by within a few ticks (a pile
 * of blocks breaking, a volley of arrows), the environment evaluated for the first start is
 * reused instead of tracing the same room again.
 */
final class SoundProcessingDeduper {
    /**
     * Keyed by source id, so each source keeps only its latest evaluation. Entries stay until
     * removeSource or clear runs.
     */
    private static final Map<Integer, Recent> RECENT = new ConcurrentHashMap<>();

    private SoundProcessingDeduper() {
    }

    private record Recent(ResourceLocation sound, Vec3 position, long tick, SoundPhysics.EnvironmentParameters environment) {
    }

    /**
     * An environment evaluated for the same sound within radius blocks and at most ticks ticks ago,
     * or null. Entries from the future (a tick counter that went back) never match.
     */
    @Nullable
    static SoundPhysics.EnvironmentParameters reusable(@Nullable ResourceLocation sound, Vec3 position, long tick,
                                                       double radius, int ticks) {
        // A null sound or a radius or window of zero or less turns reuse off for this call.
        if (sound == null || radius <= 0.0 || ticks <= 0) return null;
        double radiusSqr = radius * radius;
        Recent best = null;
        for (Recent recent : RECENT.values()) {
            // Skips other sounds, entries newer than tick, entries older than the window and
            // entries beyond radius. With tick 100 and ticks 3, entries from ticks 97 to 100 can
            // match.
            if (!sound.equals(recent.sound) || tick < recent.tick || tick - recent.tick > ticks
                    || recent.position.distanceToSqr(position) > radiusSqr) continue;
            // The newest matching entry wins. Among equal ticks, the first one met in map
            // iteration is kept.
            if (best == null || recent.tick > best.tick) best = recent;
        }
        return best == null ? null : best.environment;
    }

    static void record(int sourceId, @Nullable ResourceLocation sound, Vec3 position, long tick,
                       SoundPhysics.EnvironmentParameters environment) {
        // A sound without an id is not stored, since reusable never matches a null sound.
        if (sound == null) return;
        RECENT.put(sourceId, new Recent(sound, position, tick, Objects.requireNonNull(environment)));
    }

    public static void removeSource(int sourceId) {
        RECENT.remove(sourceId);
    }

    static void clear() {
        RECENT.clear();
    }
}
