/*
 * Counts music-disc sounds on the acoustic path and keeps one immutable snapshot per OpenAL source
 * id, replaced whole on each event. seen creates or refreshes a source's entry. processed and
 * doppler only touch an entry that already exists, so for an untracked source they just bump their
 * counters. onSourceDestroyed drops the entry. snapshot copies the counters and the tracked
 * sources, sorted by id. Concurrent maps, LongAdders and a volatile message let these calls come
 * from different threads without a lock.
 */
package com.brivenia.soundphysics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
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

    /**
     * Each value is replaced, never mutated, so a snapshot reader never sees a half-updated
     * source.
     */
    private static final Map<Integer, SourceSnapshot> SOURCES = new ConcurrentHashMap<>();
    /**
     * Kept apart from SOURCES so ageMillis always measures from the first sighting.
     */
    private static final Map<Integer, Long> FIRST_SEEN = new ConcurrentHashMap<>();
    private static final LongAdder START_EVENTS = new LongAdder();
    private static final LongAdder MOVING_UPDATES = new LongAdder();
    private static final LongAdder ACOUSTIC_PROCESSED = new LongAdder();
    private static final LongAdder DOPPLER_REGISTERED = new LongAdder();
    private static final LongAdder DOPPLER_UPDATED = new LongAdder();
    private static volatile String latestMessage = "";

    private RecordDiagnostics() {
    }

    /** A record sound reached the acoustic path, at its start or on a moving update. */
    public static void seen(int sourceId, SoundPhysicsSoundPolicy.SoundContext context, @Nullable SoundInstance sound) {
        (context.startEvent() ? START_EVENTS : MOVING_UPDATES).increment();
        long now = System.currentTimeMillis();
        // computeIfAbsent keeps the earliest time: first seen at 1000 ms and updated at 3500 ms
        // gives ageMillis 2500.
        long first = FIRST_SEEN.computeIfAbsent(sourceId, id -> now);
        // startSeen and movingUpdateSeen are sticky once true. A first event that is a start
        // leaves movingUpdateSeen false. Processing and Doppler flags carry over, invalidated and
        // occlusion reset, and cutoff and gain start at 1.0 for a new source.
        SOURCES.compute(sourceId, (id, previous) -> new SourceSnapshot(id, String.valueOf(context.soundId()),
                String.valueOf(context.category()), String.valueOf(context.soundInstanceClassName()),
                sound == null ? Vec3.ZERO : new Vec3(sound.getX(), sound.getY(), sound.getZ()), context.streaming(),
                context.startEvent() || previous != null && previous.startSeen(),
                !context.startEvent() || previous != null && previous.movingUpdateSeen(),
                previous != null && previous.acousticProcessed(), previous != null && previous.dopplerRegistered(),
                previous != null && previous.dopplerUpdated(), false, "seen",
                previous == null ? "none" : previous.dopplerDecision(), previous == null ? 1.0F : previous.latestDirectCutoff(),
                previous == null ? 1.0F : previous.latestDirectGain(), 0.0F, now - first));
        // Last writer wins; only the latest event's text survives.
        latestMessage = "record source " + sourceId + (context.startEvent() ? " started" : " updated");
    }

    /** The record's source got its acoustic environment. */
    public static void processed(int sourceId, SoundPhysics.EnvironmentParameters applied) {
        // Counted even when the source is not tracked, so the counter can exceed the tracked
        // sources' processed flags.
        ACOUSTIC_PROCESSED.increment();
        SOURCES.computeIfPresent(sourceId, (id, s) -> new SourceSnapshot(id, s.soundId(), s.category(), s.className(),
                s.position(), s.streaming(), s.startSeen(), s.movingUpdateSeen(), true, s.dopplerRegistered(),
                s.dopplerUpdated(), s.invalidated(), "processed", s.dopplerDecision(), applied.directCutoff(),
                applied.directGain(), s.latestOcclusion(), s.ageMillis()));
    }

    /** Doppler shifted the record's pitch; registered on its first evaluation of the source. */
    public static void doppler(int sourceId, boolean registered, String decision) {
        // Every call counts as an update; only the first evaluation also counts as registered.
        if (registered) DOPPLER_REGISTERED.increment();
        DOPPLER_UPDATED.increment();
        // dopplerRegistered stays true once set; acoustic fields are carried over unchanged.
        SOURCES.computeIfPresent(sourceId, (id, s) -> new SourceSnapshot(id, s.soundId(), s.category(), s.className(),
                s.position(), s.streaming(), s.startSeen(), s.movingUpdateSeen(), s.acousticProcessed(),
                s.dopplerRegistered() || registered, true, s.invalidated(), s.acousticDecision(), decision,
                s.latestDirectCutoff(), s.latestDirectGain(), s.latestOcclusion(), s.ageMillis()));
    }

    public static void onSourceDestroyed(int sourceId) {
        // Both maps are cleared so a reused source id starts a fresh age.
        FIRST_SEEN.remove(sourceId);
        // The message changes only for a source that was actually tracked.
        if (SOURCES.remove(sourceId) != null) {
            latestMessage = "record source " + sourceId + " destroyed";
        }
    }

    /** At most maxSources tracked sources are listed, lowest source id first. */
    public static Snapshot snapshot(int maxSources) {
        // A copy of the concurrent values, so sorting cannot disturb the live map.
        List<SourceSnapshot> sources = new ArrayList<>(SOURCES.values());
        sources.sort((a, b) -> Integer.compare(a.sourceId(), b.sourceId()));
        // The limit is clamped on both sides: -3 lists none, and 10 with 4 tracked lists all 4.
        // The watch and stale fields are reported as zero and false.
        return new Snapshot(START_EVENTS.sum(), MOVING_UPDATES.sum(), ACOUSTIC_PROCESSED.sum(),
                DOPPLER_REGISTERED.sum(), DOPPLER_UPDATED.sum(), 0L, 0L, false, 0L, SOURCES.size(),
                latestMessage, List.copyOf(sources.subList(0, Math.min(Math.max(0, maxSources), sources.size()))));
    }
}
