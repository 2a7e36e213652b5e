/*
 * Per-source registry of managed long-range emitter metadata, keyed by audio source id and stamped
 * with the source generation from AudioSourceLifecycle, so reads can tell a recycled id apart from
 * the one the data was recorded for. Sources enter through observe or bindBeforeSourceStart, and
 * most reads go through currentEntry, which also discards entries whose generation no longer
 * matches. Each entry also holds a slew state and the last train direct-sound figures, used by
 * slewPointDirect, recordTrainDirect and diagnosticsLines. The map is a shared static
 * ConcurrentHashMap, kept near MAX_ENTRIES by evicting the entry with the oldest game tick, and
 * entries leave through destroy, remove or clear.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.AudioSourceLifecycle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public final class ManagedLongRangeSourceRegistry {
    /**
     * Checked before each insert of a new source id; when this size is reached, the one entry with
     * the smallest gameTick is evicted first.
     */
    private static final int MAX_ENTRIES = 128;

    private static final Map<Integer, Entry> ENTRIES = new ConcurrentHashMap<>();

    private ManagedLongRangeSourceRegistry() {
    }

    /**
     * Records metadata seen for a live source and reports whether this is the first observation of
     * its current emitter. An existing entry is reused only if its generation, key and family
     * match; otherwise a fresh entry replaces it, which resets preStartBound, the slew state and
     * the recorded train figures. The result is unavailable for a non-positive id, null metadata,
     * or a source without a positive generation.
     */
    public static ObservationResult observe(int sourceId,
                                            ManagedLongRangeEmitterMetadata metadata,
                                            long gameTick) {
        if (sourceId <= 0 || metadata == null) return ObservationResult.unavailable();
        long generation = AudioSourceLifecycle.generationFor(sourceId);
        if (generation <= 0L) return ObservationResult.unavailable();
        evictIfNeeded(sourceId);
        // The one-element array lets the compute lambda report whether a new entry was created,
        // because compute runs the lambda atomically for this key.
        final boolean[] first = {false};
        Entry entry = ENTRIES.compute(sourceId, (ignored, existing) -> {
            boolean compatible = existing != null
                    && existing.generation == generation
                    && existing.metadata != null
                    && existing.metadata.key().equals(metadata.key())
                    && existing.metadata.family() == metadata.family();
            Entry current = compatible ? existing : new Entry(generation);
            first[0] = !compatible;
            current.metadata = metadata;
            current.gameTick = gameTick;
            return current;
        });
        // firstObservation and forceImmediateEvaluation carry the same flag, so a new emitter or
        // generation asks for immediate evaluation; preStartBound is read from the stored entry.
        return new ObservationResult(
                true,
                first[0],
                entry.preStartBound,
                first[0]);
    }

    /**
     * Binds metadata before the source starts and marks the entry preStartBound. For example,
     * after a bind at generation 3, an observe at generation 3 with the same key and family
     * returns firstObservation false and preStartBound true. If the given generation is not the
     * source's current one, nothing changes and false is returned.
     */
    public static boolean bindBeforeSourceStart(int sourceId,
                                                 long generation,
                                                 ManagedLongRangeEmitterMetadata metadata,
                                                 long gameTick) {
        if (sourceId <= 0 || generation <= 0L || metadata == null
                || AudioSourceLifecycle.generationFor(sourceId) != generation) return false;
        evictIfNeeded(sourceId);
        ENTRIES.compute(sourceId, (ignored, existing) -> {
            // Same reuse rule as observe; the metadata is replaced in either case, so a reused
            // entry takes the newer values for every field except key and family.
            Entry entry = existing == null || existing.generation != generation
                    || existing.metadata == null
                    || !existing.metadata.key().equals(metadata.key())
                    || existing.metadata.family() != metadata.family()
                    ? new Entry(generation) : existing;
            entry.metadata = metadata;
            entry.gameTick = gameTick;
            entry.preStartBound = true;
            return entry;
        });
        return true;
    }

    /**
     * Never lowers the caller's distance: with a fallback of 48, a profile processing distance of
     * 256 gives 256 and one of 32 gives 48. A missing or stale entry returns the fallback and,
     * unlike currentEntry, does not remove the stale entry.
     */
    public static double effectiveProcessingDistance(int sourceId, double fallback) {
        Entry entry = ENTRIES.get(sourceId);
        if (entry == null || entry.generation != AudioSourceLifecycle.generationFor(sourceId)) return fallback;
        return Math.max(fallback, entry.metadata.profile().processingDistance());
    }

    @Nullable
    public static TrainBodyAcousticDescriptor trainDescriptor(int sourceId) {
        Entry entry = currentEntry(sourceId);
        return entry == null ? null : entry.metadata.trainBodyAcoustics();
    }

    @Nullable
    public static ManagedLongRangeEmitterMetadata metadata(int sourceId) {
        Entry entry = currentEntry(sourceId);
        return entry == null ? null : entry.metadata;
    }

    /**
     * Collects the live sources that share reflection grouping with the given one, mapped to their
     * generations. Candidates must be current and of the same family. When both carry train
     * acoustics they match on segment key and capsule; otherwise they match on emitter key and
     * geometry. A source with no current entry maps only to itself.
     */
    public static Map<Integer, Long> reflectionMembers(int sourceId) {
        Entry owner = currentEntry(sourceId);
        if (owner == null) {
            return Map.of(sourceId, AudioSourceLifecycle.generationFor(sourceId));
        }
        TrainBodyAcousticDescriptor descriptor = owner.metadata.trainBodyAcoustics();
        Map<Integer, Long> members = new TreeMap<>();
        for (var item : ENTRIES.entrySet()) {
            Entry entry = item.getValue();
            if (!AudioSourceLifecycle.isCurrentGeneration(item.getKey(), entry.generation)
                    || entry.metadata == null) {
                continue;
            }
            if (entry.metadata.family() != owner.metadata.family()) continue;
            TrainBodyAcousticDescriptor sibling = entry.metadata.trainBodyAcoustics();
            boolean same = descriptor != null && sibling != null
                    ? descriptor.segmentKey().equals(sibling.segmentKey())
                            && descriptor.capsule().equals(sibling.capsule())
                    : entry.metadata.key().equals(owner.metadata.key())
                            && entry.metadata.geometry().equals(owner.metadata.geometry());
            if (same) {
                members.put(item.getKey(), entry.generation);
            }
        }
        return Map.copyOf(members);
    }

    /**
     * Train emitters are grouped by segment key and other managed emitters by their emitter key; a
     * source with no current entry gets a label unique to its id and generation, such as
     * source:7:2.
     */
    public static String reflectionGroup(int sourceId) {
        Entry entry = currentEntry(sourceId);
        if (entry == null) {
            return "source:" + sourceId + ":" + AudioSourceLifecycle.generationFor(sourceId);
        }
        TrainBodyAcousticDescriptor train = entry.metadata.trainBodyAcoustics();
        return train != null
                ? "train_segment:" + train.segmentKey()
                : "managed:" + entry.metadata.key();
    }

    /**
     * True only when a current entry has the candidate's key and family; the other metadata fields
     * may differ.
     */
    public static boolean matchesCurrent(int sourceId,
                                         ManagedLongRangeEmitterMetadata candidate) {
        Entry entry = currentEntry(sourceId);
        return candidate != null && entry != null && entry.metadata != null
                && entry.metadata.key().equals(candidate.key())
                && entry.metadata.family() == candidate.family();
    }

    /**
     * Stores the last train direct-sound figures for diagnostics and leaves the slew state
     * untouched; it does nothing for stale entries or for emitters without train acoustics.
     */
    public static void recordTrainDirect(int sourceId,
                                         TrainBodyAcoustics.Aggregation aggregation,
                                         TrainBodyAcoustics.DirectSound floor,
                                         float targetCutoff,
                                         float targetGain,
                                         TrainBodyAcoustics.SmoothedDirect applied,
                                         long gameTick) {
        Entry entry = currentEntry(sourceId);
        if (entry == null || entry.metadata.trainBodyAcoustics() == null) return;
        entry.lastAggregation = aggregation;
        entry.lastFloor = floor;
        entry.preSmoothCutoff = targetCutoff;
        entry.preSmoothGain = targetGain;
        entry.postSmoothCutoff = applied.cutoff();
        entry.postSmoothGain = applied.gain();
        entry.gameTick = gameTick;
    }

    /**
     * Smooths point-emitter direct cutoff and gain through the entry's own slew state, so
     * successive calls for one source continue from its previous output. Without a current entry,
     * the targets are returned unchanged with the third field false. Targets and smoothed results
     * are also kept for diagnostics.
     */
    public static TrainBodyAcoustics.SmoothedDirect slewPointDirect(int sourceId,
                                                                    float targetCutoff,
                                                                    float targetGain,
                                                                    long gameTick) {
        Entry entry = currentEntry(sourceId);
        if (entry == null) {
            return new TrainBodyAcoustics.SmoothedDirect(targetCutoff, targetGain, false);
        }
        TrainBodyAcoustics.SmoothedDirect smoothed =
                entry.pointSlew.update(targetCutoff, targetGain, gameTick).asDirect();
        entry.preSmoothCutoff = targetCutoff;
        entry.preSmoothGain = targetGain;
        entry.postSmoothCutoff = smoothed.cutoff();
        entry.postSmoothGain = smoothed.gain();
        entry.gameTick = gameTick;
        return smoothed;
    }

    /**
     * A non-positive generation removes whatever entry is present; otherwise only an entry of that
     * generation is removed. remove(key, value) leaves an entry that was replaced in the meantime.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        Entry entry = ENTRIES.get(sourceId);
        if (entry != null && (generation <= 0L || entry.generation == generation)) {
            ENTRIES.remove(sourceId, entry);
        }
    }

    /**
     * Same matching as onSourceDestroyed, but returns whether an entry was removed.
     */
    public static boolean remove(int sourceId, long generation) {
        Entry entry = ENTRIES.get(sourceId);
        if (entry == null || generation > 0L && entry.generation != generation) return false;
        return ENTRIES.remove(sourceId, entry);
    }

    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * Builds one line per stored entry that has metadata, in ascending source id, with at least 1
     * and at most 32 lines whatever limit is passed: 0 gives 1 and 100 gives 32. No generation
     * check is made here, so stale entries are listed too. Train fields appear only for entries
     * with a descriptor, and the direct figures read none until a floor is recorded.
     */
    public static List<String> diagnosticsLines(int limit) {
        int safeLimit = Math.max(1, Math.min(32, limit));
        ArrayList<String> lines = new ArrayList<>();
        ENTRIES.entrySet().stream()
                .filter(entry -> entry.getValue().metadata != null)
                .sorted(Map.Entry.comparingByKey())
                .limit(safeLimit)
                .forEach(entry -> {
                    Entry value = entry.getValue();
                    TrainBodyAcoustics.Aggregation aggregation = value.lastAggregation;
                    TrainBodyAcoustics.DirectSound floor = value.lastFloor;
                    TrainBodyAcousticDescriptor descriptor = value.metadata.trainBodyAcoustics();
                    lines.add("managedEmitter source=" + entry.getKey()
                            + "@" + value.generation
                            + " key=" + value.metadata.key()
                            + " family=" + value.metadata.family().diagnosticName()
                            + " geometry=" + value.metadata.geometry().getClass().getSimpleName()
                            + " profile=" + value.metadata.profile().acousticProfile()
                            + " recoveryFamily=" + (value.metadata.recoveryFamily() == null
                            ? "none" : value.metadata.recoveryFamily().name())
                            + " presentationAmplitude=" + format(value.metadata.presentationAmplitude())
                            + " preStartBound=" + value.preStartBound
                            + (descriptor == null ? "" :
                            " segment=" + descriptor.segmentKey()
                                    + " role=" + descriptor.componentRole().name()
                                    + " primary=" + descriptor.primary()
                                    + " capsuleStart=" + format(descriptor.capsule().start())
                                    + " capsuleEnd=" + format(descriptor.capsule().end())
                                    + " distance=" + format(descriptor.capsuleDistance()))
                            + " samples=" + (aggregation == null ? 0 : aggregation.sampleCount())
                            + " clear/partial/blocked=" + (aggregation == null
                            ? "0/0/0" : aggregation.clearSamples() + "/"
                            + aggregation.partialSamples() + "/"
                            + aggregation.blockedSamples())
                            + " transmission[min/mean/max/combined]=" + (aggregation == null
                            ? "none" : format(aggregation.minimumTransmission()) + "/"
                            + format(aggregation.meanTransmission()) + "/"
                            + format(aggregation.maximumTransmission()) + "/"
                            + format(aggregation.combinedTransmission()))
                            + " effectiveOcclusion=" + (aggregation == null
                            ? "none" : format(aggregation.effectiveOcclusion()))
                            + " floor=" + (floor == null
                            ? "none" : floor.floorApplied() + ":"
                            + (floor.enclosed() ? "enclosed" : "outdoor"))
                            + " direct[preFloor/postFloor/preSmooth/postSmooth]="
                            + (floor == null ? "none" :
                            format(floor.preFloorGain()) + "," + format(floor.preFloorCutoff())
                                    + "/" + format(floor.gain()) + "," + format(floor.cutoff())
                                    + "/" + format(value.preSmoothGain) + "," +
                                    format(value.preSmoothCutoff)
                                    + "/" + format(value.postSmoothGain) + "," +
                                    format(value.postSmoothCutoff))
                            + " tick=" + value.gameTick);
                });
        return List.copyOf(lines);
    }

    @Nullable
    private static Entry currentEntry(int sourceId) {
        Entry entry = ENTRIES.get(sourceId);
        long generation = AudioSourceLifecycle.generationFor(sourceId);
        if (entry != null && generation > 0L && entry.generation == generation) {
            return entry;
        }
        if (entry != null) ENTRIES.remove(sourceId, entry);
        return null;
    }

    /**
     * Does nothing below the cap or when the id already has an entry, since compute then replaces
     * it in place; otherwise it removes the entry with the smallest gameTick, even if that entry
     * is still current.
     */
    private static void evictIfNeeded(int sourceId) {
        if (ENTRIES.size() < MAX_ENTRIES || ENTRIES.containsKey(sourceId)) {
            return;
        }
        ENTRIES.entrySet().stream()
                .min(Comparator.comparingLong(entry -> entry.getValue().gameTick))
                .ifPresent(entry -> ENTRIES.remove(entry.getKey(), entry.getValue()));
    }

    private static String format(Vec3 value) {
        return "(" + format(value.x) + "," + format(value.y) + "," + format(value.z) + ")";
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Mutable per-source state. Generation and the slew object are fixed at creation, so a new
     * generation always starts with fresh slew state; the other fields are volatile so that writes
     * are visible to threads reading the shared map.
     */
    private static final class Entry {
        private final long generation;
        private final TrainDirectSlew pointSlew = new TrainDirectSlew();
        private volatile ManagedLongRangeEmitterMetadata metadata;
        private volatile long gameTick;
        private volatile boolean preStartBound;
        private volatile TrainBodyAcoustics.Aggregation lastAggregation;
        private volatile TrainBodyAcoustics.DirectSound lastFloor;
        private volatile float preSmoothCutoff;
        private volatile float preSmoothGain;
        private volatile float postSmoothCutoff;
        private volatile float postSmoothGain;

        private Entry(long generation) {
            this.generation = generation;
        }
    }

    /**
     * When available is false nothing was recorded, and all the other flags are false too.
     */
    public record ObservationResult(boolean available, boolean firstObservation,
                                    boolean preStartBound, boolean forceImmediateEvaluation) {
        private static ObservationResult unavailable() {
            return new ObservationResult(false, false, false, false);
        }
    }
}
