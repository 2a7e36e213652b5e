/*
 * Keeps one State per segment key in a static concurrent map. All sources of one train segment
 * share a single body evaluation, slewed direct-sound result and recovery evaluation per game
 * tick. acquire fills or reuses the evaluation and records each member source id with its
 * lifecycle generation. slew and acquireRecovery only cache once acquire has created that
 * segment's State. Every State is read and written under its own lock. New keys evict the least
 * recently used segment once 128 entries exist. onSourceDestroyed removes a segment when its last
 * member leaves.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureEvidence;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureRecovery;
import com.brivenia.soundphysics.longrange.propagation.TrainSourceExposure;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Same-tick body evaluation cache per train segment, shared by all sources of that segment, together with the
 * segment's direct-sound slew state and recovery evaluation.
 */
public final class TrainBodyControlEpoch {
    private static final int MAX_ENTRIES = 128;
    private static final Map<String, State> STATES = new ConcurrentHashMap<>();

    private static final AtomicLong LOGICAL_EVALUATIONS = new AtomicLong();
    private static final AtomicLong EVALUATION_CACHE_HITS = new AtomicLong();
    private static final AtomicLong MEASURED_DIRECT_SAMPLE_CALLS = new AtomicLong();
    private static final AtomicLong SLEW_UPDATES = new AtomicLong();
    private static final AtomicLong SLEW_CACHE_HITS = new AtomicLong();

    private TrainBodyControlEpoch() {
    }

    public static Lease acquire(int sourceId, TrainBodyAcousticDescriptor descriptor, long gameTick,
            Object context, String domain, long epoch, long topologyVersion,
            Supplier<Evaluation> evaluator) {
        // Bad descriptors, non-positive ids and sources without a live generation are evaluated
        // uncached and create no State.
        if (descriptor == null || !descriptor.valid() || sourceId <= 0) {
            return new Lease(recordEvaluation(evaluator), false);
        }
        long generation = AudioSourceLifecycle.generationFor(sourceId);
        if (generation <= 0L) {
            return new Lease(recordEvaluation(evaluator), false);
        }
        // Eviction happens before computeIfAbsent so a new key does not grow the map past its cap;
        // an existing key never triggers eviction.
        evictIfNeeded(descriptor.segmentKey());
        State state = STATES.computeIfAbsent(descriptor.segmentKey(), ignored -> new State());
        synchronized (state) {
            Long previous = state.members.get(sourceId);
            // A known id with a different generation belongs to a new source reusing the id. Its
            // predecessor's evaluation, recovery and smoothing history are therefore dropped.
            if (previous != null && previous != generation) {
                state.resetTemporal();
                state.evaluation = null;
                state.recoveryEvaluation = null;
            }
            // A hit needs the same tick and the identical context object by reference. Epoch,
            // topology version, domain and capsule must also match, so a change in any one of them
            // re-evaluates.
            boolean hit = state.evaluation != null && state.gameTick == gameTick && state.contextIdentity == context
                    && state.epoch == epoch && state.topologyVersion == topologyVersion
                    && state.domain.equals(domain) && state.capsule.equals(descriptor.capsule());
            // Membership and last-used tick update on hits and misses alike, which keeps active
            // segments from being evicted.
            state.members.put(sourceId, generation);
            state.lastUsedTick = gameTick;
            if (hit) {
                EVALUATION_CACHE_HITS.incrementAndGet();
                return new Lease(state.evaluation, true);
            }
            // Only a change of context object or domain starts the segment over, dropping slew
            // history, recovery and every other member. A new tick, epoch or topology keeps them.
            if (state.contextIdentity != null
                    && (state.contextIdentity != context || !state.domain.equals(domain))) {
                state.resetTemporal();
                state.recoveryEvaluation = null;
                state.members.clear();
                state.members.put(sourceId, generation);
            }
            state.gameTick = gameTick;
            state.contextIdentity = context;
            state.domain = domain;
            state.epoch = epoch;
            state.topologyVersion = topologyVersion;
            state.capsule = descriptor.capsule();
            // The evaluator runs while the State lock is held, so other sources of the segment
            // wait and then hit the cache instead of evaluating again.
            state.evaluation = recordEvaluation(evaluator);
            return new Lease(state.evaluation, false);
        }
    }

    public static TrainBodyAcoustics.SmoothedDirect slew(String segmentKey, float targetCutoff, float targetGain,
            long gameTick) {
        State state = STATES.get(segmentKey);
        if (state == null) {
            // Without a State, the target passes through unsmoothed with smoothed set to false.
            return new TrainBodyAcoustics.SmoothedDirect(targetCutoff, targetGain, false);
        }
        synchronized (state) {
            // A second caller in the same tick with bit-identical targets, as compared by
            // Float.compare, gets the stored value. This keeps the slew from advancing twice for
            // one input.
            if (state.slewed != null && state.slewTick == gameTick
                    && Float.compare(state.slewInputCutoff, targetCutoff) == 0
                    && Float.compare(state.slewInputGain, targetGain) == 0) {
                SLEW_CACHE_HITS.incrementAndGet();
                return state.slewed;
            }
            state.slewTick = gameTick;
            state.slewInputCutoff = targetCutoff;
            state.slewInputGain = targetGain;
            // TrainDirectSlew holds the smoothing history; resetTemporal clears it together with
            // this cached output.
            state.slewed = state.directSlew.update(targetCutoff, targetGain, gameTick).asDirect();
            SLEW_UPDATES.incrementAndGet();
            return state.slewed;
        }
    }

    public static RecoveryLease acquireRecovery(String key, long tick, Supplier<RecoveryEvaluation> evaluator) {
        State state = STATES.get(key);
        if (state == null) {
            // Without a State, the evaluator runs on every call and nothing is stored.
            return new RecoveryLease(evaluator.get(), false);
        }
        synchronized (state) {
            // Recovery is cached per tick only. acquire also clears it on a generation, context or
            // domain change.
            if (state.recoveryEvaluation != null && state.recoveryTick == tick) {
                return new RecoveryLease(state.recoveryEvaluation, true);
            }
            state.recoveryTick = tick;
            state.recoveryEvaluation = evaluator.get();
            return new RecoveryLease(state.recoveryEvaluation, false);
        }
    }

    public static void onSourceDestroyed(int sourceId, long generation) {
        // Removes the source from each segment listing it. A positive generation must match the
        // stored one, while zero or below removes regardless. Each affected segment loses its slew
        // history, and one left empty leaves the map.
        STATES.entrySet().removeIf(entry -> {
            State state = entry.getValue();
            synchronized (state) {
                Long stored = state.members.get(sourceId);
                if (stored == null || generation > 0L && stored != generation) {
                    return false;
                }
                state.members.remove(sourceId);
                state.resetTemporal();
                return state.members.isEmpty();
            }
        });
    }

    /**
     * Drops every segment and zeroes all counters.
     */
    public static void clear() {
        STATES.clear();
        LOGICAL_EVALUATIONS.set(0L);
        EVALUATION_CACHE_HITS.set(0L);
        MEASURED_DIRECT_SAMPLE_CALLS.set(0L);
        SLEW_UPDATES.set(0L);
        SLEW_CACHE_HITS.set(0L);
    }

    public static List<String> diagnosticsLines(int limit) {
        // One totals line is followed by 1 to 32 per-segment lines in key order.
        int bound = Math.max(1, Math.min(32, limit));
        ArrayList<String> lines = new ArrayList<>();
        lines.add("trainBodyEpochTotals evaluations=" + LOGICAL_EVALUATIONS.get()
                + " cacheHits=" + EVALUATION_CACHE_HITS.get()
                + " measuredDirectSampleCalls=" + MEASURED_DIRECT_SAMPLE_CALLS.get()
                + " slewUpdates=" + SLEW_UPDATES.get()
                + " slewCacheHits=" + SLEW_CACHE_HITS.get());
        STATES.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(bound).forEach(entry -> {
            State state = entry.getValue();
            synchronized (state) {
                lines.add("trainBodyEpoch key=" + entry.getKey()
                        + " tick=" + state.gameTick
                        + " domain=" + state.domain
                        + " pose=" + state.epoch
                        + " topology=" + state.topologyVersion
                        + " members=" + state.members.size()
                        + " samples=" + (state.evaluation == null
                        ? 0 : state.evaluation.aggregation().sampleCount()));
            }
        });
        return List.copyOf(lines);
    }

    /**
     * Every evaluator run counts as one logical evaluation and adds its aggregation's sample
     * count, including runs for requests that are not cached.
     */
    private static Evaluation recordEvaluation(Supplier<Evaluation> evaluator) {
        Evaluation value = evaluator.get();
        LOGICAL_EVALUATIONS.incrementAndGet();
        if (value != null && value.aggregation() != null) {
            MEASURED_DIRECT_SAMPLE_CALLS.addAndGet(value.aggregation().sampleCount());
        }
        return value;
    }

    private static void evictIfNeeded(String requestedKey) {
        // Eviction removes the entry with the smallest lastUsedTick, and only if its key still
        // maps to that same State.
        if (STATES.size() < MAX_ENTRIES || STATES.containsKey(requestedKey)) {
            return;
        }
        // Drop the least recently used segment to make room for the new one.
        STATES.entrySet().stream().min(Comparator.comparingLong(entry -> entry.getValue().lastUsedTick))
                .ifPresent(entry -> STATES.remove(entry.getKey(), entry.getValue()));
    }

    public record Evaluation(TrainBodyAcoustics.Aggregation aggregation,
            double representativeOcclusion, boolean listenerEnclosed) {
    }
    public record Lease(Evaluation evaluation, boolean cached) {
    }
    public record RecoveryEvaluation(TrainSourceExposure.Result sourceExposure,
            PropellerOutsideExposure.ExposureResult listenerExposure,
            TrainExposureEvidence evidence, TrainExposureRecovery.Evaluation recovery) {
    }
    public record RecoveryLease(RecoveryEvaluation evaluation, boolean cached) {
    }

    private static final class State {
        /**
         * Maps source id to lifecycle generation; used to spot reused ids and to tell when the
         * segment is empty.
         */
        private final Map<Integer, Long> members = new ConcurrentHashMap<>();
        private final TrainDirectSlew directSlew = new TrainDirectSlew();
        /**
         * Ticks start at Long.MIN_VALUE so a fresh State cannot match a real tick.
         */
        private long gameTick = Long.MIN_VALUE;
        private long lastUsedTick = Long.MIN_VALUE;
        private Object contextIdentity;
        private String domain = "unknown";
        private long epoch;
        private long topologyVersion;
        private AcousticCapsule capsule;
        private Evaluation evaluation;
        private long slewTick = Long.MIN_VALUE;
        private float slewInputCutoff;
        private float slewInputGain;
        private TrainBodyAcoustics.SmoothedDirect slewed;
        private long recoveryTick = Long.MIN_VALUE;
        private RecoveryEvaluation recoveryEvaluation;

        /**
         * Clears smoothing history and the cached slew output but keeps the evaluation and
         * recovery caches.
         */
        private void resetTemporal() {
            directSlew.reset();
            slewTick = Long.MIN_VALUE;
            slewed = null;
        }
    }
}
