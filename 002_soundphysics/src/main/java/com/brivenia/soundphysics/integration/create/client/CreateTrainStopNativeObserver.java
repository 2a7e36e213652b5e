/*
 * Keeps a bounded, lock-guarded ledger of Create's own train stop-sound observations, keyed by
 * train, dimension and native game tick. `observe` records each one and flags it as a duplicate,
 * late or already-consumed transition. `match` pairs a server-reported stop with the nearest
 * eligible transition inside a tick and distance window, then marks that transition consumed.
 * `closeWindow` records a tick range whose observations are excluded from matching and flagged
 * late if they arrive afterwards. Every mutating call first prunes entries older than the
 * retention span, measured against the tick it is given, and reports to the flight recorder.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Thread-safe, bounded ledger for Create's own release-sound diagnostics. */
public final class CreateTrainStopNativeObserver {
    /**
     * An entry is pruned once the current tick passes its recorded tick by more than this many
     * ticks.
     */
    public static final long RETENTION_TICKS = 400L;
    /**
     * Together with MATCH_LATE_TICKS this sets the accepted native ticks; for server tick 100 that
     * is 88 through 136, both ends included.
     */
    public static final long MATCH_EARLY_TICKS = 12L;
    public static final long MATCH_LATE_TICKS = 36L;
    /**
     * Maximum distance, in blocks, between the exact sound location and the server position.
     */
    public static final double MATCH_DISTANCE = 64.0;

    /**
     * Beyond this cap the oldest observations are dropped first.
     */
    private static final int MAX_OBSERVATIONS = 512;
    private static final int MAX_CLOSED_WINDOWS = 256;

    private static final Deque<Observation> OBSERVATIONS = new ArrayDeque<>();
    /**
     * Maps each consumed transition to the client tick at which `match` consumed it; that tick
     * drives its pruning.
     */
    private static final Map<NativeTransitionKey, Long> CONSUMED_TRANSITIONS = new HashMap<>();
    private static final Deque<ClosedWindow> CLOSED_WINDOWS = new ArrayDeque<>();
    /**
     * Keys already reported as duplicates, so the critical event fires once per key while
     * observations of that key are still held.
     */
    private static final Set<NativeTransitionKey> REPORTED_DUPLICATES = new HashSet<>();
    /**
     * Observation ids only increase until `clear`, so a lower id means an earlier observation and
     * breaks ties.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);

    private static long duplicateNativeComposites;
    private static long lateObservations;
    private static long consumedObservations;
    private static long closedWindows;

    private CreateTrainStopNativeObserver() {
    }

    public static synchronized Observation observe(UUID trainId, ResourceLocation dimension, long gameTick,
            int carriageIndex, int entityId, Vec3 exactSoundLocation, double releaseScale) {
        // Invalid input returns null before pruning, so a rejected call leaves all state
        // untouched.
        if (trainId == null || dimension == null || gameTick < 0L || !finite(exactSoundLocation)
                || !Double.isFinite(releaseScale)) {
            return null;
        }

        prune(gameTick);
        NativeTransitionKey key = new NativeTransitionKey(trainId, dimension, gameTick);
        // The check runs before this observation is appended, so `duplicate` means an earlier held
        // observation has the same train, dimension and tick.
        boolean duplicate = OBSERVATIONS.stream().anyMatch(observation -> observation.key().equals(key));
        boolean late = isClosed(key);
        boolean consumed = CONSUMED_TRANSITIONS.containsKey(key);
        Observation observation = new Observation(NEXT_ID.getAndIncrement(), key, carriageIndex, entityId,
                exactSoundLocation, clamp01(releaseScale), duplicate, late, consumed);
        OBSERVATIONS.addLast(observation);
        while (OBSERVATIONS.size() > MAX_OBSERVATIONS) {
            OBSERVATIONS.removeFirst();
        }

        if (late) {
            lateObservations++;
        }
        if (consumed) {
            consumedObservations++;
        }
        // `add` returns false for a key already reported, so each key counts once and raises only
        // one critical event.
        if (duplicate && REPORTED_DUPLICATES.add(key)) {
            duplicateNativeComposites++;
            SpraFlightRecorderHooks.critical("create_train_duplicate_native_stop",
                    "native_behavior_review_required", "transition=" + key.diagnosticId()
                            + " observation=" + observation.observationId() + " carriage=" + carriageIndex
                            + " entity=" + entityId, 1L, gameTick);
        }
        SpraFlightRecorderHooks.stopReconciliation(trainId.toString(), dimension.toString(), key.diagnosticId(),
                late ? "late_native_observed" : consumed ? "consumed_native_observed"
                        : duplicate ? "duplicate_native_observed" : "native_observed",
                gameTick, -1L, 0.0D, 0.0D, "observation=" + observation.observationId() + " carriage="
                        + carriageIndex + " entity=" + entityId + " exactPosition=" + exactSoundLocation
                        + " release=" + observation.releaseScale() + " duplicate=" + duplicate
                        + " late=" + late + " consumed=" + consumed, gameTick);
        return observation;
    }

    public static synchronized Match match(UUID trainId, ResourceLocation dimension, long serverTick,
            Vec3 serverPosition, long clientTick) {
        // Pruning runs before validation and uses the client tick, so even a rejected call ages
        // out old entries.
        prune(clientTick);
        if (trainId == null || dimension == null || !finite(serverPosition) || serverTick < 0L) {
            return null;
        }

        // Saturating bounds keep the window from going below zero or overflowing.
        long earliest = saturatingSubtract(serverTick, MATCH_EARLY_TICKS);
        long latest = saturatingAdd(serverTick, MATCH_LATE_TICKS);
        Map<NativeTransitionKey, Candidate> candidates = new LinkedHashMap<>();
        for (Observation observation : OBSERVATIONS) {
            NativeTransitionKey key = observation.key();
            // Skips observations of other trains or dimensions, outside the window, already
            // consumed, flagged late when recorded, or covered by a closed window since then.
            if (!key.trainId().equals(trainId) || !key.dimension().equals(dimension)
                    || key.nativeGameTick() < earliest || key.nativeGameTick() > latest
                    || CONSUMED_TRANSITIONS.containsKey(key) || observation.lateAtObservation()
                    || isClosed(key)) {
                continue;
            }
            double delta = observation.exactSoundLocation().distanceTo(serverPosition);
            if (!Double.isFinite(delta) || delta > MATCH_DISTANCE) {
                continue;
            }
            // Keeps only the closest observation per key; on equal distance the lower id wins.
            Candidate prior = candidates.get(key);
            if (prior == null || delta < prior.minimumPositionDelta()
                    || (delta == prior.minimumPositionDelta()
                    && observation.observationId() < prior.tieObservationId())) {
                candidates.put(key, new Candidate(key, delta, observation.observationId()));
            }
        }

        // Picks the smallest absolute tick difference, then the smallest distance, then the
        // earlier native tick, then the lower id. With server tick 100, a candidate at tick 98 and
        // 10 blocks beats one at tick 103 and 1 block.
        Candidate selected = candidates.values().stream()
                .min(Comparator.comparingLong((Candidate candidate) -> absoluteTickDelta(
                        candidate.key().nativeGameTick(), serverTick))
                        .thenComparingDouble(Candidate::minimumPositionDelta)
                        .thenComparingLong(candidate -> candidate.key().nativeGameTick())
                        .thenComparingLong(Candidate::tieObservationId))
                .orElse(null);
        if (selected == null) {
            return null;
        }

        // The cluster holds every held observation of the chosen key, including ones outside the
        // distance limit, ordered by id.
        List<Observation> cluster = OBSERVATIONS.stream()
                .filter(observation -> observation.key().equals(selected.key()))
                .sorted(Comparator.comparingLong(Observation::observationId)).toList();
        // Consuming the key keeps it out of later matches and flags new observations of it as
        // consumed until this entry is pruned.
        CONSUMED_TRANSITIONS.put(selected.key(), clientTick);
        return new Match(selected.key(), cluster, selected.minimumPositionDelta(),
                selected.key().nativeGameTick() - serverTick, cluster.size() > 1);
    }

    public static synchronized void closeWindow(UUID trainId, ResourceLocation dimension, long serverTick,
            long clientTick) {
        if (trainId == null || dimension == null || serverTick < 0L || clientTick < 0L) {
            return;
        }
        prune(clientTick);
        // The stored range matches the window `match` uses, so a closed window covers exactly the
        // ticks that stop could have matched.
        CLOSED_WINDOWS.addLast(new ClosedWindow(trainId, dimension,
                saturatingSubtract(serverTick, MATCH_EARLY_TICKS),
                saturatingAdd(serverTick, MATCH_LATE_TICKS), clientTick));
        while (CLOSED_WINDOWS.size() > MAX_CLOSED_WINDOWS) {
            CLOSED_WINDOWS.removeFirst();
        }
        closedWindows++;
        SpraFlightRecorderHooks.stopReconciliation(trainId.toString(), dimension.toString(),
                trainId + "@" + dimension + "@window:" + serverTick, "native_window_closed",
                -1L, serverTick, 0.0D, 0.0D, "acceptedNativeTicks="
                        + saturatingSubtract(serverTick, MATCH_EARLY_TICKS)
                        + ".." + saturatingAdd(serverTick, MATCH_LATE_TICKS), clientTick);
    }

    public static synchronized List<Observation> observations() {
        // Returns an unmodifiable snapshot that later changes to the ledger do not affect.
        return List.copyOf(new ArrayList<>(OBSERVATIONS));
    }

    public static synchronized long duplicateNativeComposites() {
        return duplicateNativeComposites;
    }

    public static synchronized Diagnostics diagnostics() {
        return new Diagnostics(OBSERVATIONS.size(), CONSUMED_TRANSITIONS.size(), CLOSED_WINDOWS.size(),
                duplicateNativeComposites, lateObservations, consumedObservations, closedWindows);
    }

    public static synchronized void clear() {
        OBSERVATIONS.clear();
        CONSUMED_TRANSITIONS.clear();
        CLOSED_WINDOWS.clear();
        REPORTED_DUPLICATES.clear();
        duplicateNativeComposites = 0L;
        lateObservations = 0L;
        consumedObservations = 0L;
        closedWindows = 0L;
        // Ids restart at 1, so ids from before the clear may recur.
        NEXT_ID.set(1L);
    }

    private static boolean isClosed(NativeTransitionKey key) {
        return CLOSED_WINDOWS.stream().anyMatch(window -> window.includes(key));
    }

    /**
     * Observations age by native tick, while consumed transitions and windows age by client tick.
     * Duplicate reports are then limited to keys still held, so a key that returns after its
     * observations are gone can be reported again.
     */
    private static void prune(long gameTick) {
        OBSERVATIONS.removeIf(observation -> olderThan(gameTick, observation.key().nativeGameTick()));
        CONSUMED_TRANSITIONS.entrySet().removeIf(entry -> olderThan(gameTick, entry.getValue()));
        CLOSED_WINDOWS.removeIf(window -> olderThan(gameTick, window.closedClientTick()));
        Set<NativeTransitionKey> liveKeys = new HashSet<>();
        OBSERVATIONS.forEach(observation -> liveKeys.add(observation.key()));
        REPORTED_DUPLICATES.retainAll(liveKeys);
    }

    private static boolean olderThan(long currentTick, long recordedTick) {
        // An entry whose recorded tick is ahead of the current tick is never treated as old. At
        // current 500, recorded 99 gives 401 and is pruned, while recorded 100 gives exactly 400
        // and is kept.
        return currentTick >= recordedTick && currentTick - recordedTick > RETENTION_TICKS;
    }

    private static long absoluteTickDelta(long left, long right) {
        long delta = left >= right ? left - right : right - left;
        // A subtraction that overflows to a negative value is reported as the largest possible
        // distance.
        return delta < 0L ? Long.MAX_VALUE : delta;
    }

    private static long saturatingAdd(long value, long amount) {
        // Clamps at Long.MAX_VALUE; this assumes `amount` is not negative.
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }

    private static long saturatingSubtract(long value, long amount) {
        // Floors at zero because ticks are non-negative; 5 minus 12 gives 0.
        return value < amount ? 0L : value - amount;
    }

    private static boolean finite(Vec3 value) {
        // Null counts as not finite.
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    public record NativeTransitionKey(UUID trainId, ResourceLocation dimension, long nativeGameTick) {
        /**
         * Callers validate their arguments first, so `observe` returns null instead of reaching
         * this exception.
         */
        public NativeTransitionKey {
            if (trainId == null || dimension == null || nativeGameTick < 0L) {
                throw new IllegalArgumentException("Invalid native train-stop transition key");
            }
        }

        public String diagnosticId() {
            return trainId + "@" + dimension + "@nativeTick:" + nativeGameTick;
        }
    }

    /**
     * The three flags are snapshots taken when the observation was recorded and are never updated.
     */
    public record Observation(long observationId, NativeTransitionKey key, int carriageIndex, int entityId,
            Vec3 exactSoundLocation, double releaseScale, boolean duplicateNativeAtObservation,
            boolean lateAtObservation, boolean consumedAtObservation) {
    }

    public record Match(NativeTransitionKey key, List<Observation> observations, double minimumPositionDelta,
            long tickDelta, boolean duplicateNativeComposite) {
        public Match {
            // Copies the list so the match cannot change if the caller's list changes.
            observations = List.copyOf(observations);
        }
    }

    public record Diagnostics(int observations, int consumedTransitions, int closedWindowCount,
            long duplicateNativeComposites, long lateObservations, long consumedObservations,
            long windowsClosed) {
    }

    /**
     * The closest distance found for one key, plus the id of the observation that gave it.
     */
    private record Candidate(NativeTransitionKey key, double minimumPositionDelta, long tieObservationId) {
    }

    private record ClosedWindow(UUID trainId, ResourceLocation dimension, long firstNativeTick,
            long lastNativeTick, long closedClientTick) {
        /**
         * Both ends of the range are inclusive.
         */
        private boolean includes(NativeTransitionKey key) {
            return trainId.equals(key.trainId()) && dimension.equals(key.dimension())
                    && key.nativeGameTick() >= firstNativeTick && key.nativeGameTick() <= lastNativeTick;
        }
    }
}
