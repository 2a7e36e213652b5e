package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Bounded per-source cache of accepted presentations, keyed by source id and
 * checked against the live {@code (sourceId, generation)} pair.
 */
public final class ManagedAcousticPresentationRegistry {
    /**
     * Cap on cached sources; once reached, a new source evicts the entry with the oldest game
     * tick.
     */
    private static final int MAX_ENTRIES = 64;
    private static final Map<Integer, Snapshot> ENTRIES = new ConcurrentHashMap<>();

    private ManagedAcousticPresentationRegistry() {
    }

    /** One accepted presentation for a live source generation and voice key. */
    public record Snapshot(
        int sourceId,
        long generation,
        AcousticVoiceKey voiceKey,
        AcousticPresentation presentation,
        long gameTick
    ) {
    }

    /** Observation state that lets callers distinguish stale/invalid from replacement. */
    public enum ObservationResult {
        ACCEPTED,
        INVALID,
        IDENTITY_MISMATCH,
        OUT_OF_ORDER
    }

    /**
     * Store one presentation for a live source id.
     * A changed generation replaces the older snapshot.
     */
    public static synchronized ObservationResult observe(
        int sourceId,
        long generation,
        AcousticPresentation presentation,
        long gameTick
    ) {
        // A presentation carrying any route excess delay is rejected, so only zero-delay
        // presentations are cached; the generation must also still be live.
        if (sourceId <= 0 || generation <= 0L || presentation == null || gameTick < 0L
            || presentation.routeExcessDelaySeconds() != 0.0
            || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            return ObservationResult.INVALID;
        }
        // Eviction runs before compute so a new source never pushes the map past MAX_ENTRIES; an
        // existing key never evicts.
        evictIfNeeded(sourceId);
        // A one-element array lets the compute lambda report the result, since lambdas cannot
        // assign locals.
        ObservationResult[] result = {ObservationResult.ACCEPTED};
        ENTRIES.compute(sourceId, (ignored, existing) -> {
            // Checks apply only within the same generation; a different or absent generation is
            // always replaced.
            if (existing != null && existing.generation() == generation) {
                if (!existing.voiceKey().equals(presentation.voiceKey())) {
                    result[0] = ObservationResult.IDENTITY_MISMATCH;
                    return existing;
                }
                // Equal ticks are accepted and replace the snapshot; only strictly earlier ticks
                // are refused.
                if (gameTick < existing.gameTick()) {
                    result[0] = ObservationResult.OUT_OF_ORDER;
                    return existing;
                }
            }
            return new Snapshot(
                sourceId,
                generation,
                presentation.voiceKey(),
                presentation,
                gameTick
            );
        });
        return result[0];
    }

    /**
     * The matching snapshot, otherwise null. A snapshot whose own generation
     * is no longer live is removed.
     */
    public static @Nullable Snapshot current(int sourceId, long generation) {
        Snapshot snapshot = ENTRIES.get(sourceId);
        // A non-positive generation never matches, so it also drops any cached entry for the
        // source.
        if (snapshot != null && generation > 0L && snapshot.generation() == generation
            && AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            return snapshot;
        }
        // A snapshot whose own generation is still live is kept for a late call with an older one.
        if (snapshot != null && (generation <= 0L
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, snapshot.generation()))) {
            // Two-argument remove deletes only this exact snapshot, so a concurrent replacement is
            // not lost.
            ENTRIES.remove(sourceId, snapshot);
        }
        return null;
    }

    /** A non-positive generation removes the entry regardless of its generation. */
    public static boolean remove(int sourceId, long generation) {
        Snapshot snapshot = ENTRIES.get(sourceId);
        if (snapshot == null || (generation > 0L && snapshot.generation() != generation)) {
            return false;
        }
        return ENTRIES.remove(sourceId, snapshot);
    }

    /** Owner-notification hook for source retirement. */
    public static void onSourceDestroyed(int sourceId, long generation) {
        remove(sourceId, generation);
    }

    public static void clear() {
        ENTRIES.clear();
    }

    public static int size() {
        return ENTRIES.size();
    }

    public static List<Snapshot> snapshots() {
        List<Snapshot> result = new ArrayList<>(ENTRIES.values());
        // Sorted by source id and returned unmodifiable, so output order is stable whatever the
        // map's order.
        result.sort(Comparator.comparingInt(Snapshot::sourceId));
        return List.copyOf(result);
    }

    private static void evictIfNeeded(int sourceId) {
        if (ENTRIES.size() < MAX_ENTRIES || ENTRIES.containsKey(sourceId)) {
            return;
        }
        // Ties on game tick go to the lower source id, so eviction is deterministic.
        ENTRIES.values().stream()
            .min(Comparator
                .comparingLong(Snapshot::gameTick)
                .thenComparingInt(Snapshot::sourceId))
            .ifPresent(snapshot -> ENTRIES.remove(snapshot.sourceId(), snapshot));
    }
}
