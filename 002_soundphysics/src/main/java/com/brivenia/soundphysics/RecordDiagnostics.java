package com.brivenia.soundphysics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.phys.Vec3;

/** What happened to music-disc (record) sounds: starts, updates, and the sources being tracked. */
public final class RecordDiagnostics {

    public record SourceSnapshot(int sourceId, String soundId, String category, String className, Vec3 position,
            boolean streaming, boolean startSeen, boolean movingUpdateSeen, boolean acousticProcessed,
            boolean dopplerRegistered, boolean dopplerUpdated, boolean invalidated, String acousticDecision,
            String dopplerDecision, float latestDirectCutoff, float latestDirectGain, float latestOcclusion,
            long ageMillis) {}

    public record Snapshot(long startEvents, long movingUpdates, long acousticProcessed, long dopplerRegistered,
            long dopplerUpdated, long staleAfterReset, long expiredWatches, boolean watchActive,
            long watchRemainingSeconds, int trackedSources, String latestMessage, List<SourceSnapshot> sources) {}

    private static final Map<Integer, SourceSnapshot> SOURCES = new ConcurrentHashMap<>();
    private static final LongAdder START_EVENTS = new LongAdder();
    private static final LongAdder MOVING_UPDATES = new LongAdder();
    private static final LongAdder ACOUSTIC_PROCESSED = new LongAdder();
    private static final LongAdder DOPPLER_REGISTERED = new LongAdder();
    private static final LongAdder DOPPLER_UPDATED = new LongAdder();
    private static volatile String latestMessage = "";

    private RecordDiagnostics() {
    }

    public static void onSourceDestroyed(int sourceId) {
        if (SOURCES.remove(sourceId) != null) {
            latestMessage = "record source " + sourceId + " destroyed";
        }
    }

    /** At most maxSources tracked sources are listed, lowest source id first. */
    public static Snapshot snapshot(int maxSources) {
        List<SourceSnapshot> sources = new ArrayList<>(SOURCES.values());
        sources.sort((a, b) -> Integer.compare(a.sourceId(), b.sourceId()));
        return new Snapshot(START_EVENTS.sum(), MOVING_UPDATES.sum(), ACOUSTIC_PROCESSED.sum(),
                DOPPLER_REGISTERED.sum(), DOPPLER_UPDATED.sum(), 0L, 0L, false, 0L, SOURCES.size(),
                latestMessage, List.copyOf(sources.subList(0, Math.min(Math.max(0, maxSources), sources.size()))));
    }
}
