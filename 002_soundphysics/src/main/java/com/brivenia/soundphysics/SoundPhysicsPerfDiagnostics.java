/*
 * Keeps process-wide counters and duration histograms of the sound path in static LongAdder,
 * AtomicLong and AtomicLongArray fields, so any thread can call the record methods without
 * locking. Nothing is reset: each call only adds to the running totals. snapshot() reads all of
 * them at that moment and packs the sums into the nested records. Slots this class never records
 * are filled with the literal 0 or with the always-empty UNRECORDED duration. reflectionFields()
 * reads back the named counters that count() created, and shortSummaryText() formats a few fields
 * of a fresh snapshot into one line.
 */
package com.brivenia.soundphysics;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * Process-wide work counters and timings of the sound path, read as one {@link Snapshot} by the
 * flight recorder and as a one-line summary by the diagnostics report.
 */
public final class SoundPhysicsPerfDiagnostics {

    /**
     * Each path owns four adders in OPEN_AL, indexed 0 to 3 as reads, writes, attachments and
     * exact no-ops; recordOpenAlWork and openAl(OpenAlPath) both rely on that index order.
     */
    public enum OpenAlPath { ORDINARY, MULTIPATH_EFX, RENDERER }

    /**
     * Each reason has its own adder in DIRECT_MISSES. snapshot() adds all of them into the total
     * miss count, and lists only the reasons with a non-zero count, by lowercase name.
     */
    public enum DirectCacheInvalidationReason {
        COLD, KEY_CHANGED, CONFIGURATION, SOURCE_GENERATION, SOUND_CONTEXT, UNDERWATER_CONTEXT, ACOUSTIC_DOMAIN,
        SCENE_IDENTITY, TOPOLOGY, POSE, RELATIVE_POSE, SOURCE_GEOMETRY, LISTENER_GEOMETRY, EMITTER_GEOMETRY,
        GROUP_IDENTITY, GROUP_MEMBERSHIP, SAMPLE_PATTERN, CENTER_OCCLUSION, ABSORPTION, AUTHORITY_UNAVAILABLE,
        BLOCKER_REBIND_FAILED, GAME_TIME_ROLLBACK
    }

    /**
     * Constructions are counted per reason. snapshot() adds them into
     * PrepSnapshot.stateConstructed and also lists each reason by lowercase name, including zeros.
     */
    public enum PropellerSourceStateReason { INITIAL, GENERATION_CHANGED, MISSING_STATE }

    /**
     * The percentile fields are bucket upper bounds, not exact values: a single 3000 ns record
     * falls in the 2048..4095 bucket, so both p50 and p95 read 4095 while maxNanos reads 3000.
     */
    public record DurationSnapshot(long count, long totalNanos, long p50UpperBoundNanos, long p95UpperBoundNanos, long maxNanos) {}
    public record OpenAlWorkSnapshot(long reads, long writes, long attachments, long exactNoOps) {}
    public record CaptureSnapshot(String state, long requestedSeconds, long remainingSeconds) {}
    public record SoundStartSnapshot(long total, long thisTick, long maximumPerTick, long throttled, long impactDeduped) {}
    public record TimingSnapshot(DurationSnapshot processSound, DurationSnapshot evaluateEnvironment,
            DurationSnapshot calculateOcclusion, DurationSnapshot runOcclusion, DurationSnapshot acousticRayCast,
            DurationSnapshot sableSnapshotBuild, DurationSnapshot rayRender, DurationSnapshot levelCloneBuild,
            DurationSnapshot multipathListenerGeometry, DurationSnapshot multipathStructuralBuild,
            DurationSnapshot multipathEndpointSolve, DurationSnapshot multipathDynamicQualification,
            DurationSnapshot multipathRecorderCapture) {}
    public record WorkSnapshot(long sableCandidateTests, long movingEvaluations, long snapshotUnchangedReuses,
            long snapshotGeometryRebuilds, long snapshotChunksCopied, long snapshotChunksReused,
            long snapshotSectionsCopied, long snapshotSectionsReused, long multipathGeometryCacheHits,
            long multipathGeometryCacheMisses, long multipathCrossGroupSnapshotReuses, long multipathAttachmentRayCalls) {}
    public record MultipathStructuralSnapshot(long structuralPrimitiveHits, long structuralPrimitiveBuilds,
            long blockTopologyHits, long blockTopologyBuilds, long localFaceHits, long localFaceBuilds,
            long avoidedTopologyLookups, long anchorResolutions, long endpointSolves, long qualificationCalls,
            long crossGroupStructuralReuses) {}
    /**
     * metadataByPath mixes three sources in one map: the lowercase propeller reasons, every named
     * counter from count(), and propeller_state_destroyed.
     */
    public record PrepSnapshot(Map<String, Long> metadataByPath, long stateConstructed, long stateRefreshed) {}
    /**
     * invalidationReasons holds only the reasons whose count is above zero, but misses still
     * includes every reason.
     */
    public record DirectSnapshot(long hits, long misses, Map<String, Long> invalidationReasons) {}
    public record GroupSnapshot(long published, long reused, long sameTickRepublished, long tickExpired, long wallTimeExpired) {}
    public record RaySnapshot(long centerPaths, long diskSamples, long reflectionPrimary, long reflectionBounce,
            long openFieldLogical, long openFieldLegs) {}
    public record PortalSnapshot(long listenerBuilds, long listenerHits, long sourceQualifications, long attachmentRays) {}
    public record MaintenanceSnapshot(long identityEntriesScanned, long dopplerStaleEntriesScanned,
            long detailedSnapshotsConstructed, long detailedFingerprintsConstructed,
            long policyHistoryRecordsConstructed, long portalDetailRecordsConstructed) {}
    public record OpenAlSnapshot(long environmentApplications, long environmentApplicationFailures, long activeSourceFilters) {}
    public record NativeOpenAlSnapshot(OpenAlWorkSnapshot ordinary, OpenAlWorkSnapshot multipathEfx, OpenAlWorkSnapshot renderer) {}
    public record Snapshot(CaptureSnapshot capture, SoundStartSnapshot soundStarts, TimingSnapshot timings,
            WorkSnapshot work, MultipathStructuralSnapshot multipathStructural, PrepSnapshot prep,
            DirectSnapshot direct, GroupSnapshot group, RaySnapshot rays, PortalSnapshot portal,
            MaintenanceSnapshot maintenance, OpenAlSnapshot openAl, NativeOpenAlSnapshot nativeOpenAl) {
        /** The reflection-field reuse counters, taken from this snapshot's named counters. */
        public ReflectionFieldSnapshot reflectionFields() {
            // A named counter exists only after its first increment, so getOrDefault turns any
            // name that was never counted into 0.
            Map<String, Long> named = prep.metadataByPath();
            return new ReflectionFieldSnapshot(named.getOrDefault("reflection_field_sibling_reuse", 0L),
                    named.getOrDefault("reflection_field_cross_tick_reuse", 0L), named.getOrDefault("reflection_field_fresh_trace", 0L),
                    named.getOrDefault("reflection_field_unavailable_authority", 0L),
                    named.getOrDefault("reflection_field_authority_mismatch", 0L),
                    named.getOrDefault("reflection_field_rollback_invalidation", 0L));
        }

        /** Counts only grow within a process (nothing resets them), so their epoch never moves. */
        public long resetEpoch() {
            return 0L;
        }
    }
    public record ReflectionFieldSnapshot(long sameTickReuses, long crossTickReuses, long freshTraces,
            long unavailableAuthorities, long authorityMismatches, long rollbackInvalidations) {}

    /** Durations in power-of-two nanosecond buckets; percentiles are reported as bucket upper bounds. */
    private static final class Duration {
        /**
         * A positive long has 1 to 63 leading zeros, so the index 63 - leadingZeros runs from 0 to
         * 62. The 64 slots cover every non-negative duration.
         */
        private final AtomicLongArray buckets = new AtomicLongArray(64);
        private final LongAdder count = new LongAdder();
        private final LongAdder total = new LongAdder();
        /**
         * Starts at 0, and record clamps its input to at least 0, so the maximum is never
         * negative.
         */
        private final AtomicLong max = new AtomicLong();

        void record(long nanos) {
            // A negative elapsed time is counted as 0 ns: it still raises count, but adds nothing
            // to total.
            long value = Math.max(0L, nanos);
            // Bucket i holds 2^i..2^(i+1)-1 ns; 0 ns falls into bucket 0.
            buckets.incrementAndGet(63 - Long.numberOfLeadingZeros(Math.max(1L, value)));
            count.increment();
            total.add(value);
            // accumulateAndGet retries until the stored maximum is at least this value, so
            // concurrent records cannot lower it.
            max.accumulateAndGet(value, Math::max);
        }

        /**
         * count, total, buckets and max are read one after another without a lock. A record
         * running at the same time can show up in some of these fields and not yet in others.
         */
        DurationSnapshot snapshot() {
            long n = count.sum();
            return new DurationSnapshot(n, total.sum(), upperBound(n, 0.50), upperBound(n, 0.95), max.get());
        }

        private long upperBound(long n, double fraction) {
            if (n == 0L) return 0L;
            // needed is the rank that must be covered: with n = 20 and fraction 0.95 it is
            // ceil(19.0) = 19, so the walk stops at the first bucket where the running total
            // reaches 19.
            long needed = (long) Math.ceil(n * fraction);
            long seen = 0L;
            for (int i = 0; i < 64; i++) {
                seen += buckets.get(i);
                // Buckets are cumulated from the smallest up. Bucket i reports 2^(i+1) - 1: three
                // records in bucket 2 plus one in bucket 10 give p50 = 7 (needed 2) and p95 = 2047
                // (needed ceil(3.8) = 4). From i = 62 the shift would reach 2^63, so
                // Long.MAX_VALUE is returned directly.
                if (seen >= needed) return i >= 62 ? Long.MAX_VALUE : (2L << i) - 1L;
            }
            // Reached only if the bucket sums read here add up to less than needed. The recorded
            // maximum is then used as the bound.
            return max.get();
        }
    }

    /**
     * Only these four multipath timings are ever recorded. Every other duration slot in
     * TimingSnapshot takes UNRECORDED's snapshot.
     */
    private static final Duration MULTIPATH_LISTENER_GEOMETRY = new Duration();
    private static final Duration MULTIPATH_STRUCTURAL_BUILD = new Duration();
    private static final Duration MULTIPATH_DYNAMIC_QUALIFICATION = new Duration();
    private static final Duration MULTIPATH_RECORDER_CAPTURE = new Duration();
    /**
     * Never recorded into, so its snapshot is always count 0 with all-zero times.
     */
    private static final Duration UNRECORDED = new Duration();

    /**
     * The three enum maps are filled in the static block below and never changed after that, so
     * the record methods only read them. Their get finds an entry for every enum constant.
     */
    private static final Map<OpenAlPath, LongAdder[]> OPEN_AL = new EnumMap<>(OpenAlPath.class);
    private static final Map<DirectCacheInvalidationReason, LongAdder> DIRECT_MISSES = new EnumMap<>(DirectCacheInvalidationReason.class);
    private static final Map<PropellerSourceStateReason, LongAdder> PROPELLER_STATE = new EnumMap<>(PropellerSourceStateReason.class);

    static {
        // One four-adder array per path, in the index order used by recordOpenAlWork.
        for (OpenAlPath path : OpenAlPath.values()) {
            OPEN_AL.put(path, new LongAdder[] {new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder()});
        }
        for (DirectCacheInvalidationReason reason : DirectCacheInvalidationReason.values()) {
            DIRECT_MISSES.put(reason, new LongAdder());
        }
        for (PropellerSourceStateReason reason : PropellerSourceStateReason.values()) {
            PROPELLER_STATE.put(reason, new LongAdder());
        }
    }

    private static final LongAdder DIRECT_HITS = new LongAdder();
    private static final LongAdder PROPELLER_STATE_REFRESHED = new LongAdder();
    private static final LongAdder PROPELLER_STATE_DESTROYED = new LongAdder();
    private static final LongAdder GROUP_PUBLISHED = new LongAdder();
    private static final LongAdder GROUP_SAME_TICK_REPUBLISHED = new LongAdder();
    private static final LongAdder GROUP_REUSED = new LongAdder();
    private static final LongAdder GROUP_TICK_EXPIRED = new LongAdder();
    private static final LongAdder DISK_SAMPLES = new LongAdder();
    private static final LongAdder OPEN_FIELD_LOGICAL = new LongAdder();
    private static final LongAdder OPEN_FIELD_LEGS = new LongAdder();
    private static final LongAdder IDENTITY_SCANNED = new LongAdder();
    private static final LongAdder DETAILED_SNAPSHOTS = new LongAdder();
    private static final LongAdder DETAILED_FINGERPRINTS = new LongAdder();
    private static final LongAdder PORTAL_DETAILS = new LongAdder();
    private static final LongAdder GEOMETRY_CACHE_HITS = new LongAdder();
    private static final LongAdder GEOMETRY_CACHE_MISSES = new LongAdder();
    private static final LongAdder CROSS_GROUP_REUSES = new LongAdder();
    private static final LongAdder ATTACHMENT_RAYS = new LongAdder();
    private static final LongAdder BLOCK_HITS = new LongAdder();
    private static final LongAdder BLOCK_BUILDS = new LongAdder();
    private static final LongAdder FACE_HITS = new LongAdder();
    private static final LongAdder FACE_BUILDS = new LongAdder();
    private static final LongAdder AVOIDED_LOOKUPS = new LongAdder();
    private static final LongAdder ANCHOR_RESOLUTIONS = new LongAdder();
    private static final LongAdder ENDPOINT_SOLVES = new LongAdder();
    private static final LongAdder QUALIFICATION_CALLS = new LongAdder();
    /**
     * Named counters are created lazily by count(). computeIfAbsent on the concurrent map makes a
     * single adder per name, even when two threads count a new name at the same time.
     */
    private static final Map<String, LongAdder> COUNTERS = new java.util.concurrent.ConcurrentHashMap<>();

    private SoundPhysicsPerfDiagnostics() {
    }

    /** Detailed (allocation-heavy) diagnostics are built only while performance logging is on. */
    public static boolean richDiagnosticsActive() {
        // The null check lets this run before SoundPhysicsMod.init() has built CONFIG; until then
        // it reports false.
        return SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.performanceLogging.get();
    }

    /**
     * EnumMap.get(null) returns null, so a null path ends in a NullPointerException on the first
     * add.
     */
    public static void recordOpenAlWork(OpenAlPath path, long reads, long writes, long attachments, long exactNoOps) {
        LongAdder[] work = OPEN_AL.get(path);
        work[0].add(reads);
        work[1].add(writes);
        work[2].add(attachments);
        work[3].add(exactNoOps);
    }

    public static void recordDirectCacheHit() { DIRECT_HITS.increment(); }
    /**
     * A null reason fails the same way, with a NullPointerException from the missing map entry.
     */
    public static void recordDirectCacheMiss(DirectCacheInvalidationReason reason) { DIRECT_MISSES.get(reason).increment(); }
    public static void recordPropellerSourceStateConstructed(PropellerSourceStateReason reason) { PROPELLER_STATE.get(reason).increment(); }
    public static void recordPropellerSourceStateRefreshed() { PROPELLER_STATE_REFRESHED.increment(); }
    public static void recordPropellerSourceStateDestroyed() { PROPELLER_STATE_DESTROYED.increment(); }

    /**
     * A same-tick republish counts twice: in the published total, and again in
     * sameTickRepublished.
     */
    public static void recordGroupEpochPublished(boolean sameTickRepublished) {
        GROUP_PUBLISHED.increment();
        if (sameTickRepublished) GROUP_SAME_TICK_REPUBLISHED.increment();
    }

    public static void recordGroupEpochReused() { GROUP_REUSED.increment(); }
    public static void recordGroupEpochTickExpired() { GROUP_TICK_EXPIRED.increment(); }
    public static void recordLargeEmitterDiskSamples(long samples) { DISK_SAMPLES.add(samples); }

    public static void recordOpenFieldWork(long logicalRays, long legs) {
        OPEN_FIELD_LOGICAL.add(logicalRays);
        OPEN_FIELD_LEGS.add(legs);
    }

    public static void recordIdentityEntriesScanned(long entries) { IDENTITY_SCANNED.add(entries); }
    public static void recordDetailedSnapshotConstructed() { DETAILED_SNAPSHOTS.increment(); }
    public static void recordDetailedFingerprintConstructed() { DETAILED_FINGERPRINTS.increment(); }
    public static void recordPortalDetailConstructed() { PORTAL_DETAILS.increment(); }
    public static void recordMultipathRecorderCapture(long nanos) { MULTIPATH_RECORDER_CAPTURE.record(nanos); }

    /**
     * Each call records all three durations and raises exactly one of the geometry hit and miss
     * adders, so hits plus misses equals the number of evaluations recorded.
     */
    public static void recordMultipathEvaluation(long listenerGeometryNanos, long dynamicQualificationNanos,
            boolean geometryCacheHit, boolean crossGroupReuse, long attachmentRayCalls, long blockHits,
            long blockBuilds, long faceHits, long faceBuilds, long avoidedTopologyLookups, long structuralBuildNanos,
            long anchorResolutions, long endpointSolves, long qualificationCalls) {
        MULTIPATH_LISTENER_GEOMETRY.record(listenerGeometryNanos);
        MULTIPATH_DYNAMIC_QUALIFICATION.record(dynamicQualificationNanos);
        MULTIPATH_STRUCTURAL_BUILD.record(structuralBuildNanos);
        (geometryCacheHit ? GEOMETRY_CACHE_HITS : GEOMETRY_CACHE_MISSES).increment();
        // CROSS_GROUP_REUSES feeds two snapshot fields:
        // WorkSnapshot.multipathCrossGroupSnapshotReuses and
        // MultipathStructuralSnapshot.crossGroupStructuralReuses.
        if (crossGroupReuse) CROSS_GROUP_REUSES.increment();
        ATTACHMENT_RAYS.add(attachmentRayCalls);
        BLOCK_HITS.add(blockHits);
        BLOCK_BUILDS.add(blockBuilds);
        FACE_HITS.add(faceHits);
        FACE_BUILDS.add(faceBuilds);
        AVOIDED_LOOKUPS.add(avoidedTopologyLookups);
        ANCHOR_RESOLUTIONS.add(anchorResolutions);
        ENDPOINT_SOLVES.add(endpointSolves);
        QUALIFICATION_CALLS.add(qualificationCalls);
    }

    /**
     * These strings become keys in PrepSnapshot.metadataByPath. The reflection_field names must
     * match, exactly, the keys that Snapshot.reflectionFields() reads.
     */
    public static void recordMultipathProbationStarted() { count("multipath_probation_started"); }
    public static void recordMultipathProbationReleasedTimeout() { count("multipath_probation_released_timeout"); }
    public static void recordMultipathProbationReleasedSecondMiss() { count("multipath_probation_released_second_miss"); }
    public static void recordMultipathProbationResolvedValid() { count("multipath_probation_resolved_valid"); }
    public static void recordMultipathProbationBypassedHardInvalid() { count("multipath_probation_bypassed_hard_invalid"); }
    public static void recordMultipathProbationTransportBaselineMissing() { count("multipath_probation_transport_baseline_missing"); }
    public static void recordReflectionFieldReuse(boolean sameTickSibling) { count(sameTickSibling ? "reflection_field_sibling_reuse" : "reflection_field_cross_tick_reuse"); }
    public static void recordReflectionFieldFreshTrace() { count("reflection_field_fresh_trace"); }
    public static void recordReflectionFieldUnavailableAuthority() { count("reflection_field_unavailable_authority"); }
    public static void recordReflectionFieldRollbackInvalidation() { count("reflection_field_rollback_invalidation"); }
    public static void recordReflectionFieldAuthorityMismatch() { count("reflection_field_authority_mismatch"); }

    private static void count(String name) {
        COUNTERS.computeIfAbsent(name, key -> new LongAdder()).increment();
    }

    public static Snapshot snapshot() {
        // One empty duration snapshot is shared by every timing slot that this class does not
        // measure.
        DurationSnapshot none = UNRECORDED.snapshot();
        Map<String, Long> reasons = new LinkedHashMap<>();
        long misses = 0L;
        // EnumMap iterates in declaration order and the LinkedHashMap keeps it, but the Map.copyOf
        // taken below makes no promise about iteration order.
        for (var entry : DIRECT_MISSES.entrySet()) {
            long value = entry.getValue().sum();
            misses += value;
            if (value > 0L) reasons.put(entry.getKey().name().toLowerCase(Locale.ROOT), value);
        }
        Map<String, Long> byPath = new LinkedHashMap<>();
        long constructed = 0L;
        for (var entry : PROPELLER_STATE.entrySet()) {
            // Each adder is summed twice, so a construction counted between the two calls can make
            // stateConstructed differ from the per-reason entries.
            constructed += entry.getValue().sum();
            byPath.put(entry.getKey().name().toLowerCase(Locale.ROOT), entry.getValue().sum());
        }
        // Named counters are put after the propeller reasons, and propeller_state_destroyed is put
        // last, so later puts overwrite any earlier entry with the same key.
        COUNTERS.forEach((key, value) -> byPath.put(key, value.sum()));
        byPath.put("propeller_state_destroyed", PROPELLER_STATE_DESTROYED.sum());
        // Capture state only reflects whether performance logging is on; its requested and
        // remaining seconds are 0. SoundStartSnapshot carries only the configured maximum per
        // tick, or 0 before the config exists.
        return new Snapshot(
                new CaptureSnapshot(richDiagnosticsActive() ? "logging" : "idle", 0L, 0L),
                new SoundStartSnapshot(0L, 0L, SoundPhysicsMod.CONFIG == null ? 0L : SoundPhysicsMod.CONFIG.soundPhysicsMaxSoundStartsPerTick.get(), 0L, 0L),
                new TimingSnapshot(none, none, none, none, none, none, none, none,
                        MULTIPATH_LISTENER_GEOMETRY.snapshot(), MULTIPATH_STRUCTURAL_BUILD.snapshot(), none,
                        MULTIPATH_DYNAMIC_QUALIFICATION.snapshot(), MULTIPATH_RECORDER_CAPTURE.snapshot()),
                new WorkSnapshot(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, GEOMETRY_CACHE_HITS.sum(), GEOMETRY_CACHE_MISSES.sum(),
                        CROSS_GROUP_REUSES.sum(), ATTACHMENT_RAYS.sum()),
                new MultipathStructuralSnapshot(0L, 0L, BLOCK_HITS.sum(), BLOCK_BUILDS.sum(), FACE_HITS.sum(),
                        FACE_BUILDS.sum(), AVOIDED_LOOKUPS.sum(), ANCHOR_RESOLUTIONS.sum(), ENDPOINT_SOLVES.sum(),
                        QUALIFICATION_CALLS.sum(), CROSS_GROUP_REUSES.sum()),
                new PrepSnapshot(Map.copyOf(byPath), constructed, PROPELLER_STATE_REFRESHED.sum()),
                new DirectSnapshot(DIRECT_HITS.sum(), misses, Map.copyOf(reasons)),
                new GroupSnapshot(GROUP_PUBLISHED.sum(), GROUP_REUSED.sum(), GROUP_SAME_TICK_REPUBLISHED.sum(),
                        GROUP_TICK_EXPIRED.sum(), 0L),
                new RaySnapshot(0L, DISK_SAMPLES.sum(), 0L, 0L, OPEN_FIELD_LOGICAL.sum(), OPEN_FIELD_LEGS.sum()),
                new PortalSnapshot(0L, 0L, 0L, ATTACHMENT_RAYS.sum()),
                new MaintenanceSnapshot(IDENTITY_SCANNED.sum(), 0L, DETAILED_SNAPSHOTS.sum(), DETAILED_FINGERPRINTS.sum(),
                        0L, PORTAL_DETAILS.sum()),
                new OpenAlSnapshot(0L, 0L, 0L),
                new NativeOpenAlSnapshot(openAl(OpenAlPath.ORDINARY), openAl(OpenAlPath.MULTIPATH_EFX), openAl(OpenAlPath.RENDERER)));
    }

    /**
     * Reads the four adders of one path in their fixed index order: reads, writes, attachments,
     * exact no-ops.
     */
    private static OpenAlWorkSnapshot openAl(OpenAlPath path) {
        LongAdder[] work = OPEN_AL.get(path);
        return new OpenAlWorkSnapshot(work[0].sum(), work[1].sum(), work[2].sum(), work[3].sum());
    }

    /**
     * Builds a full snapshot on every call. The OpenAL parts are printed through the records'
     * generated toString, for example OpenAlWorkSnapshot[reads=3, writes=1, attachments=0,
     * exactNoOps=2].
     */
    public static String shortSummaryText() {
        Snapshot s = snapshot();
        return "perf direct(hits=" + s.direct().hits() + ", misses=" + s.direct().misses() + ")"
                + " group(published=" + s.group().published() + ", reused=" + s.group().reused() + ")"
                + " rays(disk=" + s.rays().diskSamples() + ", open_field=" + s.rays().openFieldLogical() + ")"
                + " openal(ordinary=" + s.nativeOpenAl().ordinary() + ", multipath_efx=" + s.nativeOpenAl().multipathEfx()
                + ", renderer=" + s.nativeOpenAl().renderer() + ")";
    }
}
