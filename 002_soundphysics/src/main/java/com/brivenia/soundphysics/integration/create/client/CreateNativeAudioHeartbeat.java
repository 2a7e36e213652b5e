package com.brivenia.soundphysics.integration.create.client;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Client-side store of the most recent listener-weighted train sound sample per train and
 * dimension, used to tell whether the native Create audio is still playing.
 */
public final class CreateNativeAudioHeartbeat {
    /**
     * Age in ticks at which a sample stops counting as present.
     */
    private static final long CONFIDENCE_ZERO_AGE = 5L;
    private static final int MAX_HEARTBEATS = 256;
    private static final Map<Key, Heartbeat> HEARTBEATS = new HashMap<>();

    private CreateNativeAudioHeartbeat() {}

    /**
     * Records a sample for the given train. When the store is full, the oldest entry is evicted
     * to make room for a new key.
     */
    public static void record(UUID trainId, ResourceLocation dimensionId, long gameTick, double distance, float primary,
            float secondary, float wheel) {
        double listenerPower = listenerPower(distance, primary, secondary, wheel);
        // Power is computed before the null checks; invalid input leaves the store unchanged.
        if (trainId == null || dimensionId == null || gameTick < 0L || !Double.isFinite(listenerPower)) {
            return;
        }
        Key key = new Key(trainId, dimensionId);
        // Eviction only happens for a new key; updating an existing train never drops another.
        if (HEARTBEATS.size() >= MAX_HEARTBEATS && !HEARTBEATS.containsKey(key)) {
            HEARTBEATS.entrySet().stream().min(java.util.Comparator.comparingLong(e -> e.getValue().gameTick()))
                    .ifPresent(e -> HEARTBEATS.remove(e.getKey(), e.getValue()));
        }
        // Several samples in the same tick: keep the strongest one.
        Heartbeat candidate = new Heartbeat(gameTick, listenerPower, primary, secondary, wheel);
        var previous = HEARTBEATS.get(key);
        // An older-tick sample always replaces; within one tick a weaker or equal sample is
        // ignored.
        if (previous != null && previous.gameTick() == gameTick
                && listenerPower <= previous.listenerPower()) return;
        HEARTBEATS.put(key, candidate);
    }

    public static void stop(UUID trainId, ResourceLocation dimensionId) {
        if (trainId != null && dimensionId != null) {
            HEARTBEATS.remove(new Key(trainId, dimensionId));
        }
    }

    public static boolean present(UUID trainId, ResourceLocation dimensionId, long gameTick) {
        var heartbeat = HEARTBEATS.get(new Key(trainId, dimensionId));
        // A sample stamped later than the given tick counts as age 0, full confidence.
        return heartbeat != null && confidence(Math.max(0L, gameTick - heartbeat.gameTick())) > 0.0;
    }

    private record Key(UUID trainId, ResourceLocation dimensionId) {}

    /**
     * Sum of the squared distance-attenuated amplitudes; the first two sounds fade out over 128
     * blocks, the third over 16.
     */
    public static double listenerPower(double distance, float primary, float secondary, float wheel) {
        double p = attenuated(primary, distance, 128.0);
        double s = attenuated(secondary, distance, 128.0);
        // Wheel noise reaches only 16 blocks: at 8 blocks amplitude 1.0 gives 0.5, power 0.25.
        double w = attenuated(wheel, distance, 16.0);
        return p * p + s * s + w * w;
    }

    /** Full confidence up to 2 ticks of age, falling linearly to 0 at age 5. */
    public static double confidence(long ticks) {
        if (ticks <= 2L) return 1.0;
        if (ticks >= CONFIDENCE_ZERO_AGE) return 0.0;
        // Age 3 gives 2/3, age 4 gives 1/3.
        return (CONFIDENCE_ZERO_AGE - ticks) / 3.0;
    }

    public record Snapshot(long ageTicks, double listenerPower, double confidence,
            float trainAmplitude, float train2Amplitude, float train3Amplitude, boolean present) {
        public double creditedPowerTarget() {
            // Power scaled by confidence; 0 once the sample is 5 or more ticks old.
            return listenerPower * confidence;
        }
    }

    public static Snapshot snapshot(UUID trainId, ResourceLocation dimensionId, long gameTick) {
        var heartbeat = HEARTBEATS.get(new Key(trainId, dimensionId));
        // No sample reports the maximum age with zero power and confidence.
        if (heartbeat == null) return new Snapshot(Long.MAX_VALUE, 0.0, 0.0, 0f, 0f, 0f, false);
        long age = Math.max(0L, gameTick - heartbeat.gameTick());
        double confidence = confidence(age);
        return new Snapshot(age, heartbeat.listenerPower(), confidence,
                heartbeat.primary(), heartbeat.secondary(), heartbeat.wheel(), confidence > 0.0);
    }

    public static void clear() {
        HEARTBEATS.clear();
    }

    /** Drops entries more than 80 ticks older than the given tick. */
    public static void prune(long gameTick) {
        // Uses the gap to the given tick, so future-stamped entries are kept.
        HEARTBEATS.entrySet().removeIf(entry -> gameTick - entry.getValue().gameTick() > 80L);
    }

    private record Heartbeat(long gameTick, double listenerPower, float primary, float secondary, float wheel) {}

    private static double attenuated(float amplitude, double distance, double range) {
        // Non-finite or negative amplitudes count as silent.
        double source = Float.isFinite(amplitude) ? Math.max(0.0, amplitude) : 0.0;
        // Negative distances count as 0; beyond the range the factor is 0, never negative.
        double attenuation = Math.max(0.0, 1.0 - Math.max(0.0, distance) / range);
        return source * attenuation;
    }
}
