/*
 * Remembers the latest native whistle sound volume per whistle position, bounded to 256 entries,
 * and estimates how much of that sound the listener still hears. record keeps the loudest volume
 * within a single tick, snapshot weighs the stored volume by its age into credited power, and
 * prune and clear discard entries. The stationary whistle client reads snapshots to avoid doubling
 * native sound.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.longrange.StationaryWhistleKey;
import com.brivenia.soundphysics.longrange.StationaryWhistleMath;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class CreateStationaryWhistleNativeHeartbeat {
    private static final int MAX_HEARTBEATS = 256;
    private static final Map<StationaryWhistleKey, Heartbeat> HEARTBEATS = new HashMap<>();

    private CreateStationaryWhistleNativeHeartbeat() {
    }

    public static void record(ResourceLocation dimension, BlockPos position, long gameTick, float volume) {
        if (dimension == null || position == null || gameTick < 0 || !Float.isFinite(volume)) {
            return;
        }
        StationaryWhistleKey key = new StationaryWhistleKey(dimension, position);
        // At capacity, the entry with the oldest tick is evicted before a new key is added;
        // updates to an existing key evict nothing.
        if (HEARTBEATS.size() >= MAX_HEARTBEATS && !HEARTBEATS.containsKey(key)) {
            HEARTBEATS.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().tick))
                    .ifPresent(entry -> HEARTBEATS.remove(entry.getKey(), entry.getValue()));
        }
        Heartbeat prior = HEARTBEATS.get(key);
        float safe = Math.max(0.0f, Math.min(1.0f, volume));
        // Within the same tick the loudest volume wins; a different tick always replaces the
        // entry, even if quieter.
        if (prior == null || prior.tick != gameTick || safe > prior.volume) {
            HEARTBEATS.put(key, new Heartbeat(gameTick, safe));
        }
    }

    public static Snapshot snapshot(StationaryWhistleKey key, long gameTick, double distance) {
        Heartbeat heartbeat = HEARTBEATS.get(key);
        if (heartbeat == null) {
            // No heartbeat means no credited power and no presence.
            return new Snapshot(Long.MAX_VALUE, 0.0f, 0.0, false);
        }
        long age = Math.max(0L, gameTick - heartbeat.tick);
        // Full confidence up to 2 ticks old, falling linearly to zero at 5: age 3 gives 2/3 and
        // age 4 gives 1/3. Ages from future ticks are clamped to 0.
        double confidence = age <= 2L ? 1.0 : age >= 5L ? 0.0 : (5.0 - age) / 3.0;
        double creditedPower = StationaryWhistleMath.nativeListenerPower(heartbeat.volume, distance) * confidence;
        return new Snapshot(age, heartbeat.volume, creditedPower, confidence > 0.0);
    }

    public static void prune(long gameTick) {
        // Drops entries more than 80 ticks older than gameTick; entries from later ticks give a
        // negative difference and are kept.
        HEARTBEATS.entrySet().removeIf(entry -> gameTick - entry.getValue().tick > 80L);
    }

    public static void clear() {
        HEARTBEATS.clear();
    }

    private record Heartbeat(long tick, float volume) {
    }

    public record Snapshot(long ageTicks, float volume, double creditedPower, boolean present) {
    }
}
