package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.OpenAlDiagnostics;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerGroupTransportControl;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathAudioRenderer {

    public record EarlyResult(List<String> handledPaths, String capability) {
    }

    private record EarlyReservation(Map<Integer, Long> members, Set<String> paths, int slots, long expires,
        long planEpoch) {
    }

    // Last ordinary direct parameters of a source, kept so they can be restored when direction evaluation is off.
    private record OrdinaryR1DirectState(long generation, long contextEpoch, SoundPhysics.OrdinaryDirectBasis basis,
        boolean restorationPending, float gain, float cutoff, @Nullable SoundSource category,
        @Nullable ResourceLocation sound) {
        /**
         * Returns this instance when already pending, so repeated marking allocates nothing.
         */
        OrdinaryR1DirectState pending() {
            return restorationPending ? this
                : new OrdinaryR1DirectState(generation, contextEpoch, basis, true, gain, cutoff, category, sound);
        }
    }

    private record CleanupKey(long contextEpoch, int sourceId, long allocationEpoch) {
    }

    private static final long DRIFT_CHECK_NANOS = 250_000_000L;
    private static final int MAX_LIFECYCLE_EVENTS = 64;
    private static final int MAX_AUXILIARIES_PER_PARENT = 4;
    private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Integer, ParentState> EARLY_PARENTS = new ConcurrentHashMap<>();
    private static final Map<String, EarlyReservation> EARLY_RESERVATIONS = new ConcurrentHashMap<>();
    private static final Map<Long, Long> EARLY_ALLOCATIONS = new ConcurrentHashMap<>();
    private static final Set<Long> ORDINARY_R1_ALLOCATIONS = ConcurrentHashMap.newKeySet();
    private static final ConcurrentMap<Integer, OrdinaryR1DirectState> ORDINARY_R1_DIRECTS =
        new ConcurrentHashMap<>();
    public static final int MAX_EARLY_SOURCES = 16;
    private static volatile String earlyCapability = "not_requested";
    private record EarlyStatus(long generation, String reason) {}
    private static final ConcurrentMap<Integer, EarlyStatus> EARLY_STATUS = new ConcurrentHashMap<>();
    private static final AtomicBoolean EARLY_MAINTENANCE_PENDING = new AtomicBoolean();
    private static final AtomicLong CREATED = new AtomicLong();
    private static final AtomicLong DELETED = new AtomicLong();
    private static final AtomicLong NEXT_ALLOCATION_EPOCH = new AtomicLong();
    private static final AtomicLong RESYNCHRONIZED = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXACT_LOCKED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXACT_REACTIVATED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_REUSED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_AMBIGUOUS = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_UNMATCHED = new AtomicLong();
    private static final AtomicLong PRESENTATION_TRANSPORT_GUARD_REJECTED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_MAP_COLLISION = new AtomicLong();
    private static final AtomicLong ACTIVE_ROUTE_STATE_STOLEN = new AtomicLong();
    private static final AtomicLong FUNDED_AUXILIARY_RELEASE_PREVENTED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXTERIOR_TERMINAL_REUSED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXTERIOR_TERMINAL_REJECTED = new AtomicLong();
    private static final AtomicLong CONSTRAINED_PRESENTATION_PROJECTIONS = new AtomicLong();
    private static final AtomicLong SAME_OWNER_UPDATES = new AtomicLong();
    private static final AtomicLong SAME_OWNER_REACTIVATIONS = new AtomicLong();
    private static final AtomicLong SAME_OWNER_ROUTE_ID_CHANGES = new AtomicLong();
    private static final AtomicLong SAME_OWNER_STATE_RETARGETS = new AtomicLong();
    private static final AtomicLong SAME_OWNER_TIMING_RETARGETS = new AtomicLong();
    private static final AtomicLong FALLBACK_GUARD_REJECTIONS = new AtomicLong();
    private static final AtomicLong TRUE_OWNER_RELEASES = new AtomicLong();
    private static final AtomicLong OWNERSHIP_COLLISIONS = new AtomicLong();
    // Limits within which a route may keep its previous lineage.
    static final double MAX_LINEAGE_ROUTE_AIR_DELTA = 0.75d;
    static final double MAX_LINEAGE_CUTOFF_DELTA = 0.08d;
    static final double MAX_LINEAGE_GAIN_RATIO = 1.75d;
    static final double MAX_LINEAGE_ROUTE_LENGTH_DELTA = 1.50d;
    static final double MIN_LINEAGE_ROUTE_LENGTH_RATIO = 0.67d;
    static final double MAX_LINEAGE_ROUTE_LENGTH_RATIO = 1.50d;
    static final double LINEAGE_EPSILON = 1.0E-6d;
    // Tolerances for matching an exterior terminal: position distance and a 5-degree direction cosine.
    static final double EXTERIOR_TERMINAL_POSITION_TOLERANCE = 0.10d;
    static final double EXTERIOR_TERMINAL_DIRECTION_COSINE = Math.cos(Math.toRadians(5.0d));
    /** Recorded ownership lifecycle event. */
    public record LifecycleEvent(long wallTimeMillis, String event, String groupId, int parentSourceId, long parentGeneration,
        int auxiliarySourceId, int bufferId, String routeId, @Nullable String previousRouteId, String ownershipKind,
        String ownershipId, @Nullable String physicalLineageId, String assignmentType, long allocationEpoch,
        int parentOffset, int auxiliaryOffset, String reason) {
    }

    private static final ArrayDeque<LifecycleEvent> LIFECYCLE_EVENTS = new ArrayDeque<>();
    private static final Map<CleanupKey, PendingCleanup> PENDING_CLEANUP = new LinkedHashMap<>();
    private static final Map<Long, Integer> CLEANUP_DEBT = new HashMap<>();
    static final int CLEANUP_ATTEMPT_BUDGET = 4;
    static final int CLEANUP_INSPECTION_LIMIT = 16;
    static final int CLEANUP_DEBT_THRESHOLD = 32;
    private static long cleanupInspections;
    private static long cleanupAttempts;
    private static long cleanupSuccesses;
    private static long cleanupRetryFailures;
    private static long cleanupBackoffSkips;
    private static long cleanupAdmissionDenials;
    private static long cleanupRecycledProtections;
    private static int cleanupPeak;
    private static int cleanupMaximumAttempts;
    private static final AudioBackend OPEN_AL_BACKEND = new OpenAlBackend();
    private static volatile AudioBackend audioBackend = OPEN_AL_BACKEND;
    private static volatile LongSupplier clock = System::nanoTime;
    private static volatile QualityConfiguration.Applied qualityApplied;
    private static volatile long qualityContext;
    private static volatile long qualityScheduledContext;
    private static volatile boolean broadQualityReload;
    private static volatile String qualityDispatch = "unapplied";

    /**
     * Epochs of zero or less are never allocated, so they are ignored.
     */
    private static void releaseEarlyAllocation(long allocationEpoch) {
        if (allocationEpoch <= 0L) {
            return;
        }
        EARLY_ALLOCATIONS.remove(allocationEpoch);
        ORDINARY_R1_ALLOCATIONS.remove(allocationEpoch);
    }

    /**
     * Snapshots only live sources in a current context with finite values. Gain and cutoff are
     * clamped to 0..1, so 1.4 is stored as 1.0.
     */
    public static void rememberOrdinaryLegacyDirect(int sourceId, long generation, float gain, float cutoff,
        @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        if (sourceId <= 0 || generation <= 0L || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)
            || !Float.isFinite(gain) || !Float.isFinite(cutoff)) {
            return;
        }
        long contextEpoch = audioBackend.contextEpoch();
        if (contextEpoch <= 0L || !audioBackend.contextCurrent(contextEpoch)) {
            return;
        }
        SoundPhysics.OrdinaryDirectBasis basis = SoundPhysics.captureOrdinaryDirectBasis(sourceId, generation);
        if (basis == null) {
            return;
        }
        ORDINARY_R1_DIRECTS.put(sourceId, new OrdinaryR1DirectState(generation, contextEpoch, basis, false,
            Mth.clamp(gain, 0.0f, 1.0f), Mth.clamp(cutoff, 0.0f, 1.0f), category, sound));
    }

    /**
     * A generation of zero or less forgets the source unconditionally. Otherwise only a snapshot
     * of that exact generation is removed, leaving a newer one for a reused id.
     */
    public static void forgetOrdinaryLegacyDirect(int sourceId, long generation) {
        if (generation <= 0L) {
            ORDINARY_R1_DIRECTS.remove(sourceId);
            return;
        }
        ORDINARY_R1_DIRECTS.computeIfPresent(sourceId,
            (ignored, state) -> state.generation() == generation ? null : state);
    }

    private static void clearOrdinaryLegacyDirects() {
        ORDINARY_R1_DIRECTS.clear();
    }

    public static void configurationChanged(SpraLifecycleCoordinator.ConfigurationReloadContext context) {
        // A broad reload that changes only the redirect_non_occluded_sounds feature under an
        // identical policy does not force early revocation.
        boolean redirectOnlyBroadReload = context.broadReload() && context.qualityChange() != null
            && context.qualityChange().before().policy().equals(context.qualityChange().after().policy())
            && context.qualityChange().featureKeys().equals(Set.of("redirect_non_occluded_sounds"));
        if (context.broadReload() && !redirectOnlyBroadReload) {
            broadQualityReload = true;
        }
        scheduleQualityTransition();
    }

    private static void scheduleQualityTransition() {
        long epoch = OpenAlContextLifecycle.epoch();
        // Scheduling is skipped when a task is already queued for this live context. The scheduled
        // marker is cleared once the task finishes or if queuing fails, so a later change can
        // schedule again.
        if (qualityScheduledContext == epoch && epoch > 0L && OpenAlContextLifecycle.isCurrent(epoch)) {
            return;
        }
        qualityScheduledContext = epoch;
        OpenAlContextLifecycle.ScheduleResult result = OpenAlContextLifecycle.schedule(
            epoch, "quality.renderer", () -> {
                try {
                    applyQualityTransition();
                } catch (RuntimeException failure) {
                    // A failure is kept as pending dispatch text rather than rethrown, so the
                    // context task queue keeps running.
                    qualityDispatch = "pending: " + failure.getMessage();
                } finally {
                    if (qualityScheduledContext == epoch) {
                        qualityScheduledContext = 0L;
                    }
                }
            });
        qualityDispatch = result.name();
        if (result != OpenAlContextLifecycle.ScheduleResult.QUEUED) {
            qualityScheduledContext = 0L;
        }
    }

    /**
     * Runs on the audio context's owner, so it bails out, leaving dispatch pending, until a
     * current context with a ready environment exists. Revocation cascades: a master lifetime
     * change revokes both early and portal work, and a broad reload also revokes early work.
     */
    static synchronized void applyQualityTransition() {
        long epoch = audioBackend.contextEpoch();
        if (epoch <= 0L || !audioBackend.contextCurrent(epoch) || !audioBackend.environmentReady()) {
            qualityDispatch = "pending: audio owner unavailable";
            return;
        }
        QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
        // Prior state counts only if it was applied under this same context epoch, so a new
        // context is treated as a first application.
        QualityConfiguration.Applied prior = qualityContext == epoch ? qualityApplied : null;
        // With no prior application, any nonzero lifetime counts as a change, so the first
        // application in a context tears down what older settings admitted.
        boolean masterRevoked = prior == null ? desired.masterLifetime() > 0L
            : !prior.sameMasterLifetime(desired);
        boolean earlyRevoked = broadQualityReload
            || masterRevoked
            || (prior == null ? desired.earlyLifetime() > 0L : !prior.sameEarlyLifetime(desired));
        boolean portalRevoked = masterRevoked
            || (prior == null ? desired.portalLifetime() > 0L : !prior.samePortalLifetime(desired));
        // Portal parents are torn down when their lifetime changes or when multipath or the whole
        // policy is off. A master revocation destroys the parent outright; otherwise only its
        // routes go and the parent is restored to its blocked direct values.
        if (portalRevoked || !desired.policy().multipath() || !desired.policy().enabled()) {
            for (ParentState state : List.copyOf(PARENTS.values())) {
                synchronized (state) {
                    if (masterRevoked || !desired.policy().enabled()) {
                        destroyPortalParent(state.parentSourceId, state.parentGeneration, "quality_master_revoked");
                    } else if (!state.routes.isEmpty() || state.qualityRetiring) {
                        // The restore target is captured only once, on the first retiring pass, so
                        // a retry after a failed restore does not overwrite it with a value read
                        // after the routes were destroyed.
                        if (!state.qualityRetiring) {
                            PropellerGroupTransportControl control = state.nativePublication == null
                                ? null : state.nativePublication.control();
                            PropellerExposureRecovery.RecoveryTarget target = control == null
                                ? null : control.recoveryTarget();
                            state.qualityRestoreTarget = target == null ? null
                                : new PropellerDirectClearingResponse.Value(target.blockedGain(),
                                    target.blockedCutoff());
                            state.qualityRetiring = true;
                        }
                        destroyState(state, "quality_portal_revoked");
                        restoreQualityParent(state);
                    }
                }
            }
            // Early parents lose only routes whose early target is still receiving, because those
            // depend on the revoked portal prefix.
            for (ParentState state : List.copyOf(EARLY_PARENTS.values())) {
                synchronized (state) {
                    Iterator<AuxiliaryState> iterator = state.routes.values().iterator();
                    while (iterator.hasNext()) {
                        AuxiliaryState auxiliary = iterator.next();
                        if (auxiliary.target != null && auxiliary.target.early != null
                            && auxiliary.target.early.receiving()) {
                            destroyAuxiliary(state, auxiliary, "quality_prefix_revoked");
                            // Removal goes through the iterator so the route map can be pruned
                            // while it is walked.
                            iterator.remove();
                        }
                    }
                }
            }
            SoundPhysics.revokeReceivingFallbacks();
        }
        // Ordinary direct values are restored only when direction evaluation is off. Otherwise
        // snapshots not already waiting for restoration are dropped, since they would never be
        // used.
        if (earlyRevoked || !desired.policy().earlyReflections()) {
            boolean directionOff = SoundPhysicsMod.CONFIG != null
                && !SoundPhysicsMod.CONFIG.soundDirectionEvaluation.get();
            if (directionOff) {
                restoreOrdinaryLegacyDirectOnDirectionOff();
            } else {
                discardUnrequestedOrdinaryLegacyDirects();
            }
            for (ParentState state : List.copyOf(EARLY_PARENTS.values())) {
                destroyEarlyParent(state.parentSourceId, state.parentGeneration, "quality_early_revoked");
            }
            EARLY_RESERVATIONS.clear();
            SoundPhysics.clearAllEarlyFallbacks();
        }
        // When the cap changes, early capacity is reconciled against the previous cap, or
        // MAX_EARLY_SOURCES if this context had no prior application.
        if (capacityChanged(prior, desired)) {
            reconcileEarlyCapacity(desired.policy().earlyWork().maxNativeSources(),
                prior == null ? MAX_EARLY_SOURCES
                    : prior.policy().earlyWork().maxNativeSources());
        }
        // The new configuration is recorded only after every revocation above has run, so a throw
        // leaves the transition pending and it is retried.
        broadQualityReload = false;
        qualityApplied = desired;
        qualityContext = epoch;
        qualityDispatch = "applied";
        drainPendingCleanup(CLEANUP_ATTEMPT_BUDGET, epoch);
    }

    private static void discardUnrequestedOrdinaryLegacyDirects() {
        ORDINARY_R1_DIRECTS.entrySet().removeIf(entry -> !entry.getValue().restorationPending());
    }

    private static boolean hasPendingOrdinaryDirectRestorations() {
        return ORDINARY_R1_DIRECTS.values().stream().anyMatch(OrdinaryR1DirectState::restorationPending);
    }

    static int pendingOrdinaryDirectRestorationsForTests() {
        return (int) ORDINARY_R1_DIRECTS.values().stream().filter(OrdinaryR1DirectState::restorationPending).count();
    }

    private static void restoreOrdinaryLegacyDirectOnDirectionOff() {
        if (SoundPhysicsMod.CONFIG == null || SoundPhysicsMod.CONFIG.soundDirectionEvaluation.get()) {
            return;
        }
        // Every snapshot is marked pending before the retry, so entries that fail now stay queued
        // for a later pass.
        ORDINARY_R1_DIRECTS.replaceAll((source, state) -> state.pending());
        retryOrdinaryDirectRestorations();
    }

    private enum OrdinaryDirectRestoration {
        RESTORED,
        STALE,
        RETRY_NEEDED
    }

    private static void retryOrdinaryDirectRestorations() {
        for (Map.Entry<Integer, OrdinaryR1DirectState> entry : List.copyOf(ORDINARY_R1_DIRECTS.entrySet())) {
            OrdinaryR1DirectState state = entry.getValue();
            // Entries are iterated from a copy and removed only if still mapped to the same state,
            // so a newer snapshot stored meanwhile survives.
            if (state.restorationPending()
                && restoreOrdinaryDirect(entry.getKey(), state) != OrdinaryDirectRestoration.RETRY_NEEDED) {
                ORDINARY_R1_DIRECTS.remove(entry.getKey(), state);
            }
        }
    }

    /**
     * A snapshot from another context epoch or an outdated direct basis is STALE and is discarded,
     * not retried. Only a failed write returns RETRY_NEEDED.
     */
    private static OrdinaryDirectRestoration restoreOrdinaryDirect(int sourceId, OrdinaryR1DirectState state) {
        if (state.contextEpoch() != audioBackend.contextEpoch()
            || !audioBackend.contextCurrent(state.contextEpoch())
            || !SoundPhysics.ordinaryDirectBasisCurrent(sourceId, state.generation(), state.basis())) {
            return OrdinaryDirectRestoration.STALE;
        }
        OpenAlDiagnostics.recordRestorationAttempt();
        SpraFlightRecorderEvent.OpenAlWriteAction action = audioBackend.applyParentDirect(sourceId, state.generation(),
            state.gain(), state.cutoff(), state.category(), state.sound());
        if (!action.succeeded()) {
            OpenAlDiagnostics.recordRestorationFailure();
            return OrdinaryDirectRestoration.RETRY_NEEDED;
        }
        OpenAlDiagnostics.recordRestoredParameter();
        SoundPhysics.confirmOrdinaryDirectRestoration(sourceId, state.generation(), state.category(), state.sound());
        return OrdinaryDirectRestoration.RESTORED;
    }

    /**
     * Returns false while the parent must stay registered for a retry: physical cleanup is still
     * pending or the restoring write failed. A dead generation or stale context drops the parent
     * without writing.
     */
    private static boolean restoreQualityParent(ParentState state) {
        if (!state.qualityRetiring) {
            return true;
        }
        if (!AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)
            || !audioBackend.contextCurrent(state.contextEpoch)) {
            PARENTS.remove(state.parentSourceId, state);
            return true;
        }
        if (pendingPhysicalCleanup(state)) {
            return false;
        }
        PropellerDirectClearingResponse.Value target = state.qualityRestoreTarget;
        if (target != null) {
            if (!audioBackend.applyParentDirect(state.parentSourceId, state.parentGeneration,
                target.gain(), target.cutoff(), state.category, state.sound).succeeded()) {
                return false;
            }
        }
        // Removal is conditional on identity, so a newer state for a reused source id is kept.
        PARENTS.remove(state.parentSourceId, state);
        return true;
    }

    private static boolean hasQualityRetiringParents() {
        return PARENTS.values().stream().anyMatch(state -> state.qualityRetiring);
    }

    /**
     * Admits new work only if the caller captured the current policy object itself, the requested
     * feature is on, and the policy is enabled or root debug overrides it.
     */
    private static boolean qualityAdmission(EffectiveQualityPolicy capture, boolean early) {
        QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
        QualityConfiguration.Applied prior = qualityContext == audioBackend.contextEpoch() ? qualityApplied : null;
        if (capture != desired.policy() || !(early ? capture.earlyReflections() : capture.multipath())
            || !(capture.enabled() || DiagnosticRuntimeOverrides.isRootDebug())) {
            return false;
        }
        // In a live context where all three lifetimes are zero there is nothing to revoke, so the
        // desired configuration is adopted directly without a transition.
        if (prior == null && audioBackend.contextEpoch() > 0L && audioBackend.contextCurrent(audioBackend.contextEpoch())
            && audioBackend.environmentReady() && desired.masterLifetime() == 0L
            && desired.earlyLifetime() == 0L && desired.portalLifetime() == 0L) {
            qualityApplied = desired;
            qualityContext = audioBackend.contextEpoch();
            prior = desired;
        }
        // Any pending reload, capacity change or lifetime change is applied inline before
        // admission, so new work never runs alongside state from the previous configuration.
        if ((broadQualityReload || prior == null || capacityChanged(prior, desired)
            || (early ? !prior.sameEarlyLifetime(desired) : !prior.samePortalLifetime(desired)))
            && audioBackend.contextEpoch() > 0L && audioBackend.contextCurrent(audioBackend.contextEpoch())
            && audioBackend.environmentReady()) {
            applyQualityTransition();
            prior = qualityApplied;
        }
        // If the context is not ready for a transition, admission is refused until the applied
        // lifetime matches the desired one.
        return prior != null && (early ? prior.sameEarlyLifetime(desired) : prior.samePortalLifetime(desired));
    }

    public static String qualityStatus() {
        QualityConfiguration.Applied value = qualityApplied;
        QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
        // Reports application as pending when nothing is applied, the context changed, a lifetime
        // or capacity differs, or a broad reload is outstanding.
        return "renderer owner revision=" + (value == null ? -1L : value.revision())
            + " context=" + qualityContext + " pending_application=" + (value == null
            || qualityContext != OpenAlContextLifecycle.epoch() || !value.sameEarlyLifetime(desired)
            || !value.samePortalLifetime(desired) || capacityChanged(value, desired) || broadQualityReload)
            + "; dispatch=" + qualityDispatch + "; pending_cleanup=" + cleanupSnapshot().currentContextDebt()
            + "; pending_parent_restore=" + PARENTS.values().stream().filter(state -> state.qualityRetiring).count()
            + "; pending_teardown=" + (cleanupSnapshot().currentContextDebt() > 0 || hasQualityRetiringParents()
            || SoundPhysics.pendingQualityFallbacks() || EARLY_ALLOCATIONS.size() > desired.policy()
            .earlyWork().maxNativeSources()) + "; early_capacity=" + earlySnapshot();
    }

    private MultipathAudioRenderer() {}

    public static synchronized EarlyResult updateEarly(int sourceId, long generation, String group,
        Map<Integer, Long> members, List<EarlyReflectionEmission> emissions, Vec3 physicalPosition,
        Vec3 listener, float air, @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        return updateEarly(sourceId, generation, group, members, emissions, physicalPosition,
            listener, air, category, sound, 0L);
    }

    /**
     * A plan epoch of 0 is what the shorter overload passes.
     */
    public static synchronized EarlyResult updateEarly(int sourceId, long generation, String group,
        Map<Integer, Long> members, List<EarlyReflectionEmission> emissions, Vec3 physicalPosition,
        Vec3 listener, float air, @Nullable SoundSource category, @Nullable ResourceLocation sound,
        long planEpoch) {
        // The policy is captured here once and passed along, so a later admission check can detect
        // that the configuration changed between capture and use.
        return updateEarly(EffectiveQualityPolicy.current(),
            sourceId, generation, group, members, emissions, physicalPosition, listener, air,
            category, sound, planEpoch);
    }

}
