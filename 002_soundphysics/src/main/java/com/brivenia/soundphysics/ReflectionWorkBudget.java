/*
 * Throttles reflection ray casts with a global per-tick cap and a per-emission cap, both taken
 * from the current early-reflection quality measurement. A caller starts each tick with beginTick
 * and opens an emission on its thread with emission. It then asks admit whether that emission may
 * start, spends casts through takeForEmission and closes with endEmission. Shared counters and
 * queues are static and guarded by the class lock, while the emission identity, capture, source
 * limit and processing distance are thread-local. A change of measurement or policy bumps an
 * epoch, which makes earlier captures stale so they get no further casts.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualitySettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Per-tick and per-emission budget for reflection casts. */
public final class ReflectionWorkBudget {
    public static final int PER_EMISSION = 32;
    public static final int PER_TICK = 128;

    /**
     * Pairs a measurement with the epoch it was taken in; once the epoch no longer matches,
     * remaining returns zero and admit and takeForEmission refuse.
     */
    public record Capture(QualitySettings.EarlyReflectionWork.Measurement measurement, long epoch) {
        public int castsPerEmission() { return measurement.castsPerEmission(); }
        public int castsPerTick() { return measurement.castsPerTick(); }
    }

    private static final ThreadLocal<Capture> CAPTURE = new ThreadLocal<>();

    private static QualitySettings.EarlyReflectionWork.Measurement measurement =
            QualitySettings.EarlyReflectionWork.MEDIUM.measurement();
    private static long policyEpoch = 0;

    /**
     * Starts at Long.MIN_VALUE so the first beginTick always counts as a new tick.
     */
    private static long tick = Long.MIN_VALUE;
    private static Object domain;
    private static int casts;
    private static long total;
    private static long denied;
    private static long validationCasts;
    private static long maxWait;
    private record Demand(long firstDemand, long lastDemand) {}
    /**
     * Queue of refused emissions keyed by identity, recording the tick each first and last asked;
     * insertion order decides whose turn it is.
     */
    private static final Map<Object, Demand> WAITING = new LinkedHashMap<>();
    private static final Map<Object, Integer> EMISSION_CASTS = new LinkedHashMap<>();
    /**
     * Threads with no open emission share the identity "standalone".
     */
    private static final ThreadLocal<Object> EMISSION = ThreadLocal.withInitial(() -> "standalone");
    private static final ThreadLocal<Integer> SOURCE_LIMIT = new ThreadLocal<>();
    private static final ThreadLocal<Double> PROCESSING_DISTANCE = new ThreadLocal<>();

    public enum Stage {
        LOCAL_PROPOSAL,
        SOURCE_VALIDATION,
        RECEIVING_STEM,
        RECEIVING_PRIMARY,
        RECEIVING_CONTINUATION,
        RECEIVING_CONNECTION,
        RECEIVING_VALIDATION
    }

    private static final long[] STAGE_CASTS = new long[Stage.values().length];
    private static final double[] STAGE_LENGTH = new double[Stage.values().length];
    private static final Set<Object> ADMITTED = new HashSet<>();
    /**
     * ADMITTED holds the emissions let in this tick; COMPLETED marks those whose unused budget no
     * longer has to be reserved.
     */
    private static final Set<Object> COMPLETED = new HashSet<>();

    private ReflectionWorkBudget() {
    }

    public static synchronized Capture capture() {
        Capture captured = CAPTURE.get();
        // Inside an emission the thread's own capture wins; otherwise a fresh capture reflects the
        // global measurement.
        return captured != null ? captured : new Capture(measurement, policyEpoch);
    }

    public static synchronized boolean current(Capture capture) {
        return capture.epoch() == policyEpoch;
    }

    public static int emissionLimit() {
        return capture().castsPerEmission();
    }

    private static int sourceLimit(Capture capture) {
        Integer local = SOURCE_LIMIT.get();
        // The thread's limit can only lower the capture's per-emission cap, never raise it.
        return local == null ? capture.castsPerEmission() : Math.min(local, capture.castsPerEmission());
    }

    private static void select(EffectiveQualityPolicy quality) {
        QualitySettings.EarlyReflectionWork selected = quality.earlyWork();
        // An equal measurement leaves the epoch and the queues untouched.
        if (measurement.equals(selected.measurement())) return;
        measurement = selected.measurement();
        policyEpoch++;
        WAITING.clear(); EMISSION_CASTS.clear(); ADMITTED.clear(); COMPLETED.clear();
    }

    public static synchronized void beginTick(long current) {
        select(EffectiveQualityPolicy.current());
        if (tick != current) {
            // A tick lower than the last one drops the whole queue, since the stored demand ticks
            // would no longer compare.
            if (current < tick) WAITING.clear();
            tick = current;
            casts = 0;
            EMISSION_CASTS.clear();
            ADMITTED.clear();
            COMPLETED.clear();
            // Drops waiters idle for more than 40 ticks: a last demand at 100 is removed at tick
            // 141 but kept at tick 140.
            WAITING.entrySet().removeIf(entry -> tick - entry.getValue().lastDemand > 40);
        }
    }

    public static synchronized void beginTick(long current, Object currentDomain) {
        beginTick(current, currentDomain, EffectiveQualityPolicy.current());
    }

    public static synchronized void beginTick(
        long current,
        Object currentDomain,
        EffectiveQualityPolicy quality
    ) {
        // A quality object other than the current policy is ignored entirely.
        if (quality != EffectiveQualityPolicy.current()) return;
        select(quality);
        if (domain != currentDomain) {
            domain = currentDomain;
            // Resetting tick makes the beginTick call below treat current as a new tick and clear
            // the per-tick state for the new domain.
            tick = Long.MIN_VALUE;
            casts = 0;
            WAITING.clear();
            EMISSION_CASTS.clear();
            OrdinaryReflectionRefinementBudget.clear();
        }
        beginTick(current);
    }

    public static synchronized void emission(Object identity) {
        emission(identity, EffectiveQualityPolicy.current());
    }

    public static synchronized void emission(Object identity, EffectiveQualityPolicy quality) {
        if (quality == EffectiveQualityPolicy.current()) select(quality);
        // Switching identity on this thread marks the previous one completed, so admit stops
        // reserving its leftover casts.
        if (!EMISSION.get().equals(identity)) COMPLETED.add(EMISSION.get());
        EMISSION.set(identity);
        QualitySettings.EarlyReflectionWork work = quality.earlyWork();
        // A quality that is not current gets epoch -1, which cannot equal the counter because it
        // starts at zero and only counts up, so such an emission can spend nothing.
        CAPTURE.set(new Capture(
            work.measurement(), quality == EffectiveQualityPolicy.current() ? policyEpoch : -1
        ));
        SOURCE_LIMIT.set(work.castsPerEmission());
    }

    public static Object emission() {
        return EMISSION.get();
    }

    public static synchronized void endEmission() {
        COMPLETED.add(EMISSION.get());
        // After removal, the thread reads as standalone again.
        EMISSION.remove();
        CAPTURE.remove();
        SOURCE_LIMIT.remove();
        PROCESSING_DISTANCE.remove();
    }

    /** Sets the processing distance for the current thread's emission. */
    public static void processingDistance(double distance) {
        PROCESSING_DISTANCE.set(distance);
    }

    static double processingDistance() {
        Double local = PROCESSING_DISTANCE.get();
        // Falls back when no distance is set, or when it is negative or not finite, to the
        // configured maximum distance divided by the attenuation factor; for example, 256 and 2
        // give 128.
        return local != null && Double.isFinite(local) && local >= 0.0D
                ? local
                : SoundPhysicsMod.CONFIG.maxSoundProcessingDistance.get().doubleValue()
                        / SoundPhysicsMod.CONFIG.attenuationFactor.get().floatValue();
    }

    public static void reserveReceiving(boolean eligible) {
        // An eligible emission keeps half its limit for the source phase (32 gives 16);
        // receivingPhase raises it back, and because the per-emission count keeps running, the
        // receiving stages get what is left.
        SOURCE_LIMIT.set(eligible ? emissionLimit() / 2 : emissionLimit());
    }

    public static void receivingPhase() {
        SOURCE_LIMIT.set(emissionLimit());
    }

    static synchronized int remaining() {
        return remaining(emission(), capture());
    }

    static synchronized int remaining(Object identity, Capture capture) {
        // Stale captures get nothing; otherwise the result is the limit minus the casts that
        // identity has already spent, floored at zero.
        if (capture.epoch() != policyEpoch) return 0;
        return Math.max(0, sourceLimit(capture) - EMISSION_CASTS.getOrDefault(identity, 0));
    }

    static synchronized void recordCast(Stage stage, double length) {
        STAGE_CASTS[stage.ordinal()]++;
        STAGE_LENGTH[stage.ordinal()] += length;
    }

    public static synchronized Map<String, Object> stages() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Stage stage : Stage.values()) {
            result.put(stage.name().toLowerCase(Locale.ROOT), Map.of(
                    "casts", STAGE_CASTS[stage.ordinal()],
                    "query_blocks", STAGE_LENGTH[stage.ordinal()]));
        }
        return Map.copyOf(result);
    }

    static synchronized boolean admit(Object identity, int maximumCasts) {
        if (capture().epoch() != policyEpoch) { denied++; return false; }
        identity = emission();
        // Once admitted, an emission stays admitted for the rest of the tick.
        if (ADMITTED.contains(identity)) return true;
        Demand waitingSince = WAITING.get(identity);
        boolean waitingTurn = WAITING.isEmpty() || WAITING.keySet().iterator().next().equals(identity);
        int reserved = 0;
        // Holds back the unspent per-emission budget of each admitted emission that has not
        // completed: with 32 per emission and 10 used, 22 casts are reserved.
        for (Object pending : ADMITTED) {
            if (COMPLETED.contains(pending)) continue;
            reserved += Math.max(0, measurement.castsPerEmission()
                    - EMISSION_CASTS.getOrDefault(pending, 0));
        }
        // An emission is admitted when it is first in the waiting queue and the
        // tick budget still covers the remaining work of earlier admissions.
        if (waitingTurn && casts + reserved + measurement.castsPerEmission() <= measurement.castsPerTick()) {
            // With 128 per tick, 40 already cast and 22 reserved, 40 + 22 + 32 = 94 fits, so the
            // emission is let in; its wait is measured from its first refused demand.
            if (waitingSince != null) maxWait = Math.max(maxWait, tick - waitingSince.firstDemand);
            WAITING.remove(identity); ADMITTED.add(identity); COMPLETED.remove(identity);
            return true;
        }
        denied++;
        // A refused waiter keeps its first-demand tick and its place in the queue; new waiters are
        // queued only while fewer than 128 are waiting.
        if (waitingSince != null) WAITING.put(identity, new Demand(waitingSince.firstDemand, tick));
        else if (WAITING.size() < 128) WAITING.put(identity, new Demand(tick, tick));
        return false;
    }

    public static synchronized boolean take() {
        if (casts >= measurement.castsPerTick()) {
            denied++;
            return false;
        }
        casts++;
        total++;
        return true;
    }

    static synchronized boolean takeForEmission(Object emission) {
        return takeForEmission(emission, capture());
    }

    /**
     * Checks the epoch and the per-emission limit before the tick cap, and counts the cast against
     * the emission only if take succeeds.
     */
    static synchronized boolean takeForEmission(Object emission, Capture capture) {
        int used = EMISSION_CASTS.getOrDefault(emission, 0);
        if (capture.epoch() != policyEpoch || used >= sourceLimit(capture)) {
            denied++;
            return false;
        }
        if (!take()) return false;
        EMISSION_CASTS.put(emission, used + 1);
        return true;
    }

    static synchronized void recordValidationCast() {
        validationCasts++;
    }

    public static synchronized Snapshot snapshot() {
        return new Snapshot(
            tick,
            casts,
            total,
            denied,
            WAITING.size(),
            maxWait,
            validationCasts,
            measurement.castsPerEmission(),
            measurement.castsPerTick()
        );
    }

    public static synchronized void policyChanged() {
        select(EffectiveQualityPolicy.current());
        // The extra bump makes every outstanding capture stale even when the measurement did not
        // change.
        policyEpoch++;
        WAITING.clear(); EMISSION_CASTS.clear(); ADMITTED.clear(); COMPLETED.clear();
    }

    /** Resets all scheduler state and counters. */
    public static synchronized void clear() {
        domain = null;
        tick = Long.MIN_VALUE;
        casts = 0;
        validationCasts = 0;
        maxWait = 0;
        denied = 0;
        total = 0;
        WAITING.clear();
        EMISSION_CASTS.clear();
        ADMITTED.clear();
        COMPLETED.clear();
        // Thread-local state is removed only for the calling thread.
        SOURCE_LIMIT.remove();
        CAPTURE.remove();
        EMISSION.remove();
        select(EffectiveQualityPolicy.current());
        // select alone may leave the epoch unchanged, so this bump makes every capture from before
        // the reset stale.
        policyEpoch++;
        PROCESSING_DISTANCE.remove();
        Arrays.fill(STAGE_CASTS, 0L);
        Arrays.fill(STAGE_LENGTH, 0.0D);
        OrdinaryReflectionRefinementBudget.clear();
    }

    public record Snapshot(
        long tick,
        int casts,
        long totalCasts,
        long deniedCasts,
        int pendingIdentities,
        long maximumWaitTicks,
        long validationCasts,
        int castsPerEmission,
        int castsPerTick
    ) {
    }
}
