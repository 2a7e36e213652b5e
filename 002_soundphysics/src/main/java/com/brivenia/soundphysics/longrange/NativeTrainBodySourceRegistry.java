/*
 * Keeps one slew state per live audio source, so native train direct cutoff and gain move smoothly
 * across ticks, and starts over from fresh state whenever the source's generation changes.
 * slewDirect creates or reuses the entry and applies the slew. onSourceDestroyed and clear drop
 * entries, and isCurrent reports whether an entry matches the current generation.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.AudioSourceLifecycle;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Slews native train direct-send targets per source and generation.
 */
public final class NativeTrainBodySourceRegistry {
    private static final int MAX_ENTRIES = 128;
    private static final Map<Integer, Entry> ENTRIES = new ConcurrentHashMap<>();

    private NativeTrainBodySourceRegistry() {
    }

    public static TrainBodyAcoustics.SmoothedDirect slewDirect(int sourceId,
                                                               float targetCutoff,
                                                               float targetGain,
                                                               long gameTick) {
        long generation = AudioSourceLifecycle.generationFor(sourceId);
        // Without a positive id and generation no state is kept, and the targets are returned
        // unchanged with the third field false.
        if (sourceId <= 0 || generation <= 0L) {
            return new TrainBodyAcoustics.SmoothedDirect(targetCutoff, targetGain, false);
        }
        // Once 128 entries exist, a new id first evicts the entry with the oldest game tick.
        if (ENTRIES.size() >= MAX_ENTRIES && !ENTRIES.containsKey(sourceId)) {
            ENTRIES.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().gameTick))
                    .ifPresent(entry -> ENTRIES.remove(entry.getKey(), entry.getValue()));
        }
        // An entry from an older generation is replaced, so its slew history never carries over to
        // a reused source id.
        Entry entry = ENTRIES.compute(sourceId, (ignored, existing) ->
                existing == null || existing.generation != generation ? new Entry(generation) : existing);
        entry.gameTick = gameTick;
        return entry.slew.update(targetCutoff, targetGain, gameTick).asDirect();
    }

    /**
     * A non-positive generation removes any entry; the two-argument remove leaves a newer
     * replacement in place.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        Entry entry = ENTRIES.get(sourceId);
        if (entry != null && (generation <= 0L || entry.generation == generation)) {
            ENTRIES.remove(sourceId, entry);
        }
    }

    public static boolean isCurrent(int sourceId) {
        Entry entry = ENTRIES.get(sourceId);
        long generation = AudioSourceLifecycle.generationFor(sourceId);
        return entry != null && generation > 0L && entry.generation == generation;
    }

    public static void clear() {
        ENTRIES.clear();
    }

    private static final class Entry {
        private final long generation;
        private final TrainDirectSlew slew = new TrainDirectSlew();
        private volatile long gameTick;

        private Entry(long generation) {
            this.generation = generation;
        }
    }
}
