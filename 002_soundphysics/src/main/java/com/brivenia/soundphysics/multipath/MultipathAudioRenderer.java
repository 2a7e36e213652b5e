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
import com.brivenia.soundphysics.EarlyReflectionSolver;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.TerminalReflectionLevel;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSourceRegistry;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.Comparator;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import java.util.function.Consumer;
import org.lwjgl.openal.AL10;
import com.brivenia.soundphysics.EnvironmentalEarlyReflections;
import java.util.Collections;
import java.util.IdentityHashMap;
import static org.lwjgl.openal.AL10.AL_GAIN;
import static org.lwjgl.openal.AL10.AL_PITCH;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.propagation.runtime.RouteExcessDelayCursor;
import com.brivenia.soundphysics.EfxResourceManager;
import org.lwjgl.openal.AL11;
import static org.lwjgl.openal.AL10.AL_BUFFER;
import static org.lwjgl.openal.AL10.AL_FREQUENCY;
import static org.lwjgl.openal.AL10.AL_MAX_DISTANCE;
import static org.lwjgl.openal.AL10.AL_PLAYING;
import static org.lwjgl.openal.AL10.AL_REFERENCE_DISTANCE;
import static org.lwjgl.openal.AL10.AL_ROLLOFF_FACTOR;
import static org.lwjgl.openal.AL11.AL_SAMPLE_OFFSET;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import java.nio.FloatBuffer;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.system.MemoryStack;

public final class MultipathAudioRenderer {
    private static final long DRIFT_CHECK_NANOS = 250_000_000L;
    private static final int MAX_LIFECYCLE_EVENTS = 64;
    private static final int MAX_AUXILIARIES_PER_PARENT = 4;
    private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Integer, ParentState> EARLY_PARENTS = new ConcurrentHashMap<>();
    private static final Map<String, EarlyReservation> EARLY_RESERVATIONS = new ConcurrentHashMap<>();
    /**
     * Early reservations keyed by allocation epoch, with the context epoch they were made under as
     * the value.
     */
    private static final Map<Long, Long> EARLY_ALLOCATIONS = new ConcurrentHashMap<>();
    /**
     * The subset of EARLY_ALLOCATIONS epochs that belong to ORDINARY_R1 presentations; counted
     * against their own ceiling.
     */
    private static final Set<Long> ORDINARY_R1_ALLOCATIONS = ConcurrentHashMap.newKeySet();
    private static final ConcurrentMap<Integer, OrdinaryR1DirectState> ORDINARY_R1_DIRECTS =
        new ConcurrentHashMap<>();
    public static final int MAX_EARLY_SOURCES = 16;
    /**
     * This shared string is overwritten by every update across all sources, so it only reflects
     * the most recent call.
     */
    private static volatile String earlyCapability = "not_requested";
    private static final ConcurrentMap<Integer, EarlyStatus> EARLY_STATUS = new ConcurrentHashMap<>();
    private static final AtomicBoolean EARLY_MAINTENANCE_PENDING = new AtomicBoolean();
    private static final AtomicLong CREATED = new AtomicLong();
    private static final AtomicLong DELETED = new AtomicLong();
    /**
     * Starts at zero and is only incremented before use, so any issued epoch is positive and zero
     * means nothing was reserved.
     */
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

    private static final ArrayDeque<LifecycleEvent> LIFECYCLE_EVENTS = new ArrayDeque<>();

    /**
     * Insertion order is kept, so entries are visited in the order they were queued. Every access
     * must hold this map's monitor.
     */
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

    /**
     * The backend and clock are volatile statics so they can be replaced as a whole; every timing
     * path reads the clock in nanoseconds.
     */
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;
    private static volatile LongSupplier clock = System::nanoTime;
    private static volatile QualityConfiguration.Applied qualityApplied;
    private static volatile long qualityContext;
    private static volatile long qualityScheduledContext;
    private static volatile boolean broadQualityReload;
    private static volatile String qualityDispatch = "unapplied";
    private static final int DRIFT_THRESHOLD_FALLBACK = 882;

    private static final int ROUTE_TIMING_DRIFT_THRESHOLD_FALLBACK = 44;

    private static final int MAXIMUM_CLEANUP_DEBT_PER_CONTEXT = 32;

    private static final int MAXIMUM_CLEANUP_ATTEMPTS_PER_CALL = 4;

    private static final int MAXIMUM_CLEANUP_INSPECTIONS_PER_CALL = 16;

    private static final long CLEANUP_BACKOFF_BASE_NANOS = 25_000_000L;

    private static final long CLEANUP_BACKOFF_MAXIMUM_NANOS = 250_000_000L;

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

    /**
     * Equality covers all three fields, so entries for the same source id in different contexts or
     * allocations never collide.
     */
    private record CleanupKey(long contextEpoch, int sourceId, long allocationEpoch) {
    }

    private record EarlyStatus(long generation, String reason) {}

    /** Recorded ownership lifecycle event. */
    public record LifecycleEvent(long wallTimeMillis, String event, String groupId, int parentSourceId, long parentGeneration,
        int auxiliarySourceId, int bufferId, String routeId, @Nullable String previousRouteId, String ownershipKind,
        String ownershipId, @Nullable String physicalLineageId, String assignmentType, long allocationEpoch,
        int parentOffset, int auxiliaryOffset, String reason) {
    }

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

    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    private enum EarlyPresentationKind {
        MANAGED_TERMINAL,
        ORDINARY_R1
    }

    private record RendererOwnershipKey(
            RendererOwnershipKind kind,
            String stableOwnerId) {
        /**
         * Both parts are required, so two keys differ by kind even when they share an owner id.
         */
        private RendererOwnershipKey {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(stableOwnerId, "stableOwnerId");
        }
    }

    private enum EarlyState {
        ACTIVE,
        RETIRING_AUTHORITY,
        RETIRING_CAPACITY
    }

    private record RendererTimingTarget(
            AcousticVoiceKey voiceKey,
            MultipathRouteTimingPlan.Target target,
            double receiveTimeSeconds,
            double directEmissionTimeSeconds
    ) {
    }

    public static synchronized EarlyResult updateEarly(
            EffectiveQualityPolicy quality,
            int sourceId,
            long generation,
            String group,
            Map<Integer, Long> members,
            List<EarlyReflectionEmission> emissions,
            Vec3 physicalPosition,
            Vec3 listener,
            float air,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound,
            long planEpoch
    ) {
        return updateEarly(quality, sourceId, generation, group, members, emissions, physicalPosition, listener, air,
                category, sound, planEpoch, EarlyPresentationKind.MANAGED_TERMINAL);
    }

    public static EarlyResult updateOrdinaryReflection(
            EffectiveQualityPolicy quality,
            int sourceId,
            long generation,
            EarlyReflectionEmission emission,
            Vec3 physicalPosition,
            Vec3 listener,
            float air,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound
    ) {
        return updateEarly(quality, sourceId, generation, "ordinary-r1:" + sourceId + ":" + generation,
                Map.of(sourceId, generation), List.of(emission), physicalPosition,
                listener, air, category, sound, 0L, EarlyPresentationKind.ORDINARY_R1);
    }

    private static synchronized EarlyResult updateEarly(
            EffectiveQualityPolicy quality,
            int sourceId,
            long generation,
            String group,
            Map<Integer, Long> members,
            List<EarlyReflectionEmission> emissions,
            Vec3 physicalPosition,
            Vec3 listener,
            float air,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound,
            long planEpoch,
            EarlyPresentationKind presentationKind
    ) {
        boolean ordinaryR1 = presentationKind == EarlyPresentationKind.ORDINARY_R1;
        if (!qualityAdmission(quality, true)) {
            return new EarlyResult(List.of(), "quality_unapplied_or_stale");
        }
        long now = nowNanos();
        drainPendingCleanup(4, audioBackend.contextEpoch());
        // Drop reservations that expired or whose members are all gone.
        EARLY_RESERVATIONS.entrySet()
                .removeIf(entry -> entry.getValue().expires() < now
                        || entry.getValue().members().entrySet().stream()
                        .noneMatch(member -> AudioSourceLifecycle.isCurrentGeneration(member.getKey(),
                                member.getValue())));
        EarlyReservation publication = ordinaryR1 ? null : EARLY_RESERVATIONS.get(group);
        if (publication != null && planEpoch < publication.planEpoch()) {
            // A publication from an older plan epoch never replaces a newer reservation; the paths
            // this source already owns are reported unchanged.
            return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()),
                    "stale_terminal_publication");
        }
        // Within the same plan epoch, every caller must present the same membership map; a
        // mismatch is refused rather than merged.
        if (publication != null && planEpoch > 0L && planEpoch == publication.planEpoch()
                && !publication.members().equals(members)) {
            return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()),
                    "terminal_membership_mismatch");
        }
        if (EarlyReflectionSolver.enabled() && AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)
                && audioBackend.contextCurrent(audioBackend.contextEpoch()) && audioBackend.environmentReady()) {
            List<EarlyReflectionEmission> wanted = TerminalReflectionLevel.normalize(emissions.stream()
                    .filter(emission -> !emission.receiving()
                            || quality.multipath() && quality.opening().apertureEnabled()
                            && (emission.prefixEvidence() == null || emission.prefixEvidence().nativeCurrent()))
                    .toList());
            if (wanted.isEmpty()) {
                // An empty result in the current epoch, while the reservation still lists paths,
                // means another member holds the published paths, so this source keeps its routes
                // and only refreshes.
                if (planEpoch > 0L && publication != null && planEpoch == publication.planEpoch()
                        && !publication.paths().isEmpty()) {
                    ParentState previous = EARLY_PARENTS.get(sourceId);
                    if (previous != null) {
                        refresh(previous, now, "terminal_partial_consumer");
                    }
                    return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()),
                            "terminal_partial_consumer");
                }
                // A new, empty terminal plan from an authorized member reserves zero paths for the
                // group and retires every sibling's routes, so stale reflections stop across the
                // whole bundle.
                if (!ordinaryR1 && planEpoch > 0L && members != null
                        && Objects.equals(members.get(sourceId), generation)) {
                    EARLY_RESERVATIONS.put(group,
                            new EarlyReservation(Map.copyOf(members), Set.of(),
                                    earlyRequiredSlots(group, members, Set.of()), now + 750000000L, planEpoch));
                    for (ParentState sibling : EARLY_PARENTS.values()) {
                        if (sibling.groupId.equals(group)) {
                            synchronized (sibling) {
                                sibling.routes.values().forEach(auxiliary -> retireEarlyForAuthorityLoss(auxiliary, now));
                            }
                        }
                    }
                }
                ParentState previous = EARLY_PARENTS.get(sourceId);
                if (previous != null && previous.parentGeneration == generation) {
                    synchronized (previous) {
                        previous.routes.values().forEach(auxiliary -> retireEarlyForAuthorityLoss(auxiliary, now));
                        refresh(previous, now, "reflection_search_empty");
                    }
                }
                return earlyFallbackResult(sourceId, generation, group, emissions, "no_validated_return");
            }
            // Without an explicit membership map, the source forms a one-member bundle with its
            // own generation.
            Map<Integer, Long> bundle = members != null && !members.isEmpty() ? Map.copyOf(members)
                    : Map.of(sourceId, generation);
            // The calling source must be a current member of its own bundle, or nothing is
            // rendered for it.
            if (!Objects.equals(bundle.get(sourceId), generation)) {
                return earlyFallbackResult(sourceId, generation, group, emissions, "member_not_authorized");
            }
            // Every bundle member needs a static, audible buffer before reflections are rendered.
            double componentLevel = 0.0;
            // Each member must be at its current generation with a nonzero attached buffer, a
            // finite level and a compatible buffer; any failure revokes the whole group and
            // returns a fallback with the matching reason.
            for (Map.Entry<Integer, Long> member : bundle.entrySet()) {
                OpenAlOperations.Result<Integer> buffer = sourceInt(member.getKey(), 4105,
                        "reflection.bundle.buffer");
                if (AudioSourceLifecycle.isCurrentGeneration(member.getKey(), member.getValue())
                        && buffer.success() && buffer.value().orElse(0) != 0) {
                    OpenAlOperations.Result<Float> level = sourceFloat(member.getKey(), 4106,
                            "reflection.bundle.level");
                    if (level.success() && Float.isFinite(level.requireValue())) {
                        // Member levels add as energy, so gains of 0.6 and 0.8 sum to 1.0; a
                        // negative level counts as zero.
                        componentLevel += Math.pow(Math.max(0.0F, level.requireValue()), 2.0);
                        if (!earlyBufferCompatible(presentationKind, buffer.requireValue())) {
                            if (ordinaryR1) {
                                revokeEarlyGroup(group, "ordinary_multichannel_deferred");
                                earlyCapability = "ordinary_multichannel_deferred";
                            } else {
                                revokeEarlyGroup(group, "static_buffer_spatialization_unavailable");
                                earlyCapability = "source_faithful_efx:static_spatialization_unavailable";
                            }
                            return earlyFallbackResult(sourceId, generation, group, emissions, earlyCapability);
                        }
                        continue;
                    }
                    revokeEarlyGroup(group, "reflection_source_level_unavailable");
                    return earlyFallbackResult(sourceId, generation, group, emissions,
                            "source_faithful_efx:source_level_unavailable");
                }
                revokeEarlyGroup(group, "queued_stream_or_buffer_unavailable");
                earlyCapability = "source_faithful_efx:queued_stream_or_buffer_unavailable";
                return earlyFallbackResult(sourceId, generation, group, emissions, earlyCapability);
            }
            int required = bundle.size() * wanted.size();
            // Written as a negated comparison so that a NaN sum is also treated as silent.
            if (!(componentLevel > 0.0)) {
                revokeEarlyGroup(group, "reflection_source_silent");
                return earlyFallbackResult(sourceId, generation, group, emissions, "source_silent");
            }
            Set<String> desiredPaths = wanted.stream().map(EarlyReflectionEmission::pathId).collect(Collectors.toSet());
            // Paths published earlier in the same epoch for the same bundle stay reserved even
            // when this caller does not want them, so partial consumers do not shrink the group.
            if (!ordinaryR1 && publication != null && planEpoch == publication.planEpoch()
                    && publication.members().equals(bundle)) {
                HashSet<String> union = new HashSet<>(desiredPaths);
                union.addAll(publication.paths());
                desiredPaths = Set.copyOf(union);
            }
            required = earlyRequiredSlots(group, bundle, desiredPaths);
            // Siblings lose routes that fall outside the desired set only when this call starts a
            // newer plan epoch.
            for (ParentState sibling : EARLY_PARENTS.values()) {
                if (!ordinaryR1 && sibling.groupId.equals(group) && planEpoch > 0L
                        && (publication == null || planEpoch > publication.planEpoch())) {
                    synchronized (sibling) {
                        Iterator<AuxiliaryState> iterator = sibling.routes.values().iterator();
                        while (iterator.hasNext()) {
                            AuxiliaryState auxiliary = iterator.next();
                            if (!desiredPaths.contains(auxiliary.currentRouteId)) {
                                retireEarlyForAuthorityLoss(auxiliary, now);
                            }
                        }
                    }
                }
            }
            // Other groups count only their reserved slots that are not yet allocated, so slots
            // that already hold sources are not counted twice against capacity.
            int reserved = EARLY_RESERVATIONS.entrySet().stream().filter(entry -> !entry.getKey().equals(group))
                    .mapToInt(entry -> Math.max(0,
                            entry.getValue().slots() - earlyAllocatedSlots(entry.getKey()))).sum();
            int targetCapacity = quality.earlyWork().maxNativeSources();
            // Capacity is total allocations, plus other groups' outstanding reservations, plus the
            // slots this group still lacks, compared with the quality policy's native source
            // limit.
            if (EARLY_ALLOCATIONS.size() + reserved + Math.max(0, required - earlyAllocatedSlots(group))
                    > targetCapacity) {
                // Over capacity: keep only the paths that already hold native sources.
                wanted = wanted.stream().filter(emission -> earlyPathAllocated(group, bundle, emission.pathId())).toList();
                desiredPaths = wanted.stream().map(EarlyReflectionEmission::pathId).collect(Collectors.toSet());
                required = earlyRequiredSlots(group, bundle, desiredPaths);
                if (wanted.isEmpty()) {
                    earlyCapability = "source_faithful_efx:bundle_capacity";
                    return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()), earlyCapability);
                }
            }
            // Paths that are draining because capacity dropped are never reopened until they
            // finish.
            wanted = wanted.stream().filter(emission -> !capacityRetiringPath(group, emission.pathId())).toList();
            if (wanted.isEmpty()) {
                return new EarlyResult(List.copyOf(earlyOwnership(sourceId, generation).keySet()),
                        "capacity_downshift_draining");
            }
            desiredPaths = wanted.stream().map(EarlyReflectionEmission::pathId).collect(Collectors.toSet());
            if (!ordinaryR1 && publication != null && planEpoch == publication.planEpoch()
                    && publication.members().equals(bundle)) {
                HashSet<String> union = new HashSet<>(desiredPaths);
                union.addAll(publication.paths());
                desiredPaths = Set.copyOf(union);
            }
            required = earlyRequiredSlots(group, bundle, desiredPaths);
            // Ordinary single reflections never publish a reservation, so they take no part in
            // group epochs or membership checks.
            if (!ordinaryR1) {
                EARLY_RESERVATIONS.put(group,
                        new EarlyReservation(bundle, Set.copyOf(desiredPaths), required, now + 750000000L, planEpoch));
            }
            ParentState state = EARLY_PARENTS.get(sourceId);
            // A parent built for another generation, context epoch, group or presentation kind is
            // destroyed and rebuilt, never reused.
            if (state != null && (state.parentGeneration != generation
                    || state.contextEpoch != audioBackend.contextEpoch() || !state.groupId.equals(group)
                    || state.presentationKind != presentationKind)) {
                destroyEarlyParent(sourceId, state.parentGeneration, "reflection_owner_replaced");
                state = null;
            }
            if (state == null) {
                state = new ParentState(sourceId, generation, audioBackend.contextEpoch(), group, presentationKind);
                state.earlyOnly = true;
                EARLY_PARENTS.put(sourceId, state);
            }
            EarlyResult result;
            synchronized (state) {
                state.physicalSourcePosition = physicalPosition;
                state.listenerPosition = listener;
                state.airAbsorption = air;
                state.category = category;
                state.sound = sound;
                // Auxiliary energy is the square of the summed transfer amplitudes, so two paths
                // of 0.3 each give 0.36 rather than 0.18.
                state.auxiliaryEnergy = Math.pow(wanted.stream()
                        .mapToDouble(emission -> TerminalReflectionLevel.transfer(emission.amplitude())).sum(), 2.0);
                state.combinedEnergy = state.auxiliaryEnergy;
                state.energyCap = 1.0;
                if (!ordinaryR1) {
                    state.earlyExpires = now + 750000000L;
                }
                state.parentMirror.requirePresentationRefresh();
                Set<String> ids = wanted.stream().map(EarlyReflectionEmission::pathId).collect(Collectors.toSet());
                Iterator<Map.Entry<RendererOwnershipKey, AuxiliaryState>> it = state.routes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<RendererOwnershipKey, AuxiliaryState> entry = it.next();
                    // Routes missing from this update retire only when no newer publication
                    // supersedes them, and routes already draining for capacity are left to
                    // finish.
                    if (!ids.contains(entry.getValue().currentRouteId)
                            && (planEpoch == 0L || publication == null || planEpoch > publication.planEpoch())
                            && entry.getValue().earlyState != EarlyState.RETIRING_CAPACITY) {
                        retireEarlyForAuthorityLoss(entry.getValue(), now);
                    }
                }
                List<String> withheldForTiming = new ArrayList<>();
                for (EarlyReflectionEmission emission : wanted) {
                    RendererTarget target = earlyTarget(state, emission, now);
                    // Without a timing target, any existing route for the path is destroyed and
                    // the path is reported as withheld, not as failed.
                    if (target == null) {
                        AuxiliaryState previous = state.routes.remove(
                                new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, emission.pathId()));
                        if (previous != null) {
                            destroyAuxiliary(state, previous, "reflection_timing_authority_unavailable");
                        }
                        withheldForTiming.add(emission.pathId());
                        continue;
                    }
                    AuxiliaryState auxiliary = state.routes.get(target.ownershipKey);
                    // A new route configures its timing before it enters the map and skips
                    // reactivation; an existing route is retargeted, reactivated, then retimed.
                    if (auxiliary == null) {
                        auxiliary = new AuxiliaryState(target.ownershipKey, target);
                        configureRouteTiming(state, auxiliary, target, now, true);
                        state.routes.put(target.ownershipKey, auxiliary);
                        continue;
                    }
                    auxiliary.target = target;
                    auxiliary.lastTarget = target;
                    activateEarly(auxiliary);
                    configureRouteTiming(state, auxiliary, target, now, false);
                }
                refresh(state, now, "early_reflection_update");
                List<String> rendered = List.copyOf(earlyOwnership(sourceId, generation).keySet());
                // The deferred flag is read and cleared so that each update reports a deferral
                // once.
                boolean ordinaryBufferDeferred = state.ordinaryBufferDeferred;
                state.ordinaryBufferDeferred = false;
                // Active paths that still have no native source after the refresh have failed.
                Stream<AuxiliaryState> failedPaths = state.routes.values().stream()
                        .filter(auxiliary -> auxiliary.sourceId == 0
                                && auxiliary.earlyState == EarlyState.ACTIVE
                                && (auxiliary.timingCursor == null || timingGain(auxiliary, now) > 0.0));
                for (AuxiliaryState failed : failedPaths.toList()) {
                    String failureReason = failed.incompatibleBuffer ? "ordinary_multichannel_deferred"
                            : "reflection_path_native_failure";
                    ordinaryBufferDeferred |= failed.incompatibleBuffer;
                    failed.incompatibleBuffer = false;
                    revokeEarlyPath(group, failed.currentRouteId, failureReason);
                }
                boolean waiting = !withheldForTiming.isEmpty() || !earlyBundleReady(state)
                        || state.routes.values().stream().anyMatch(auxiliary -> timingGain(auxiliary, now) == 0.0);
                // The capability is chosen in priority order: deferred buffer, then waiting on
                // timing or bundle, then full rendering, then partial rendering.
                earlyCapability = ordinaryBufferDeferred ? "ordinary_multichannel_deferred"
                        : waiting ? "waiting_causal_history_or_authored_bundle"
                        : rendered.size() == wanted.size() ? "directional_static_pcm"
                        : "source_faithful_efx:native_unavailable";
                earlyStatus(sourceId, generation, earlyCapability);
                result = new EarlyResult(rendered, earlyCapability);
            }
            return result;
        }
        // Reached when reflections are disabled, the source generation is stale, or the audio
        // context or environment is not ready; the parent's routes are torn down.
        destroyEarlyParent(sourceId, generation, "reflection_disabled_or_unavailable");
        return earlyFallbackResult(sourceId, generation, group, emissions, "disabled_or_unavailable");
    }

    @Nullable
    private static RendererTarget earlyTarget(ParentState state, EarlyReflectionEmission emission, long now) {
        String id = emission.pathId();
        RendererTimingTarget timing = null;
        if (state.presentationKind != EarlyPresentationKind.ORDINARY_R1
                && SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get()) {
            ManagedAcousticPresentationRegistry.Snapshot managed = ManagedAcousticPresentationRegistry.current(
                    state.parentSourceId, state.parentGeneration);
            ManagedLongRangeEmitterMetadata metadata = ManagedLongRangeSourceRegistry.metadata(state.parentSourceId);
            if (metadata != null && metadata.propagationDescriptor() != null
                    && !ManagedRouteTimingResolver.matchesPresentation(metadata, managed)) {
                return null;
            }
            double speed = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
            // Part of the path length is already represented by the managed direct delay.
            double represented = managed == null ? 0.0 : managed.presentation().directDelaySeconds() * speed;
            double already = Math.min(emission.length(), represented);
            double excess = emission.length() - already;
            // Reflections whose unrepresented excess delay would exceed 6.35 seconds get no
            // target, so the caller withholds that path for timing.
            if (excess / speed > 6.35) {
                return null;
            }
            AcousticVoiceKey voice = managed == null
                    ? new AcousticVoiceKey(
                            new PhysicalAcousticOwnerKey(OwnerKind.GENERIC,
                                    state.parentSourceId + ":" + state.parentGeneration),
                            new LongRangeEmitterKey("reflection_parent",
                                    state.parentSourceId + ":" + state.parentGeneration),
                            "authored_pcm")
                    : managed.voiceKey();
            double receive = managed == null ? now / 1.0E9 : managed.presentation().receiveTimeSeconds();
            double emitted = managed == null ? receive : managed.presentation().emissionFrame().sourceTimeSeconds();
            timing = new RendererTimingTarget(voice,
                    new MultipathRouteTimingPlan.Target(id, emission.length(), already, excess, excess / speed),
                    receive, emitted);
        }
        double hf = emission.highFrequency();
        return new RendererTarget(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, id), null, id, null,
                null, "reflection", emission.amplitude(), emission.amplitude() * emission.amplitude(), hf,
                emission.lowFrequency(), false, emission.reflection().position(), emission.length(), 0.0, 1, 0,
                List.of(), null, timing, emission);
    }

    public static boolean earlyFallbackReady(int source, long generation, String path) {
        // When acoustic propagation is off there is no timing gate, so fallback is always ready.
        if (!SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get()) return true;
        ParentState state = EARLY_PARENTS.get(source);
        if (state == null || state.parentGeneration != generation) return false;
        synchronized (state) {
            // Fallback is ready only once a route for this path on the same parent generation
            // produces nonzero timing gain.
            return state.routes.values().stream().anyMatch(auxiliary ->
                    path.equals(auxiliary.currentRouteId) && timingGain(auxiliary, clock.getAsLong()) > 0.0D);
        }
    }

    private static EarlyResult earlyFallbackResult(
            int source,
            long generation,
            String group,
            List<EarlyReflectionEmission> emissions,
            String reason
    ) {
        earlyStatus(source, generation, reason);
        if (SpraFlightRecorderHooks.detailedMetricsRequested()) {
            // Only the first two emissions are recorded, which bounds the cost of detailed
            // metrics.
            for (EarlyReflectionEmission emission : emissions.stream().limit(2).toList()) {
                SpraFlightRecorderHooks.earlyReflectionPresentation(
                        group,
                        source,
                        generation,
                        emission,
                        0,
                        0L,
                        false,
                        "fallback",
                        0.0,
                        0.0,
                        reason
                );
            }
        }
        return new EarlyResult(List.of(), reason);
    }

    private static void earlyStatus(int source, long generation, String reason) {
        // The status map is capped at 128 sources by evicting an arbitrary existing entry before a
        // new source is added; updates to an existing source never evict.
        if (EARLY_STATUS.size() >= 128 && !EARLY_STATUS.containsKey(source)) {
            EARLY_STATUS.keySet().stream().findFirst().ifPresent(EARLY_STATUS::remove);
        }
        EARLY_STATUS.put(source, new EarlyStatus(generation, reason));
    }

    private static void recordEarlyPresentation(ParentState state, AuxiliaryState a, long now, boolean withdrawing,
                                                String reason) {
        // This does nothing unless the parent is early-only and detailed metrics were requested,
        // so it costs nothing on the normal path.
        if (!state.earlyOnly || !SpraFlightRecorderHooks.detailedMetricsRequested()) return;
        RendererTarget target = a.target == null ? a.lastTarget : a.target;
        if (target == null || target.early == null) return;
        boolean ready = a.earlyState == EarlyState.ACTIVE && earlyBundleReady(state, a.currentRouteId);
        double share = withdrawing ? 0.0 : earlyOwnership(state.parentSourceId, state.parentGeneration)
                .getOrDefault(a.currentRouteId, 0.0);
        // A share of 0.99999 or more counts as native, so float rounding in the share ratio does
        // not leave a fully attacked route labelled attacking.
        String ownership = withdrawing ? "withdrawing"
                : share >= 0.99999 ? "native" : share > 0.0 ? "attacking" : "fallback";
        String withheld = withdrawing ? reason
                : !ready ? "authored_bundle_incomplete"
                : a.sourceId == 0 ? "native_source_unavailable"
                : timingGain(a, now) == 0.0 ? "causal_history_or_timing_gate"
                : share == 0.0 ? "native_gain_or_attack_zero" : "none";
        String signature = ownership + ":" + withheld + ":"
                + DiagnosticRuntimeOverrides.reflectionScalars(state.parentSourceId, state.parentGeneration, now).mode();
        // The same signature is re-emitted at most once per 250 ms, but a withdrawal is always
        // recorded.
        if (!withdrawing && signature.equals(a.lastEarlyDiagnosticState)
                && now - a.lastEarlyDiagnosticNanos < 250_000_000L) return;
        a.lastEarlyDiagnosticState = signature;
        a.lastEarlyDiagnosticNanos = now;
        SpraFlightRecorderHooks.earlyReflectionPresentation(
                state.groupId,
                state.parentSourceId,
                state.parentGeneration,
                target.early,
                a.sourceId,
                a.allocationEpoch,
                ready,
                ownership,
                share,
                a.gainConfirmed ? Float.intBitsToFloat(a.gainBits) : 0.0,
                withheld,
                a.environmentConfirmed ? Float.intBitsToFloat(a.environmentGainBits) : 0.0,
                a.environmentConfirmed ? Float.intBitsToFloat(a.environmentSendGainBits[0]) : 0.0,
                DiagnosticRuntimeOverrides.reflectionScalars(state.parentSourceId, state.parentGeneration, now).mode(),
                a.earlyState == EarlyState.ACTIVE ? 0L : Math.max(0L, now - a.releaseStartedNanos));
    }

    public static Map<String, Double> earlyOwnership(int sourceId, long generation) {
        ParentState state = EARLY_PARENTS.get(sourceId);
        // An unknown parent or a stale generation yields an empty map, so callers read every route
        // as having zero share.
        if (state == null || !current(state, generation)) return Map.of();
        synchronized (state) {
            Map<String, Double> result = new LinkedHashMap<>();
            // A route counts only while it is ACTIVE, its bundle is ready, it has a source and
            // target, its gain, environment and playback state have all been confirmed, and it is
            // playing. Any route failing one of these checks is left out of the map.
            for (AuxiliaryState a : state.routes.values()) {
                // 4114 is AL_PLAYING
                if (a.earlyState != EarlyState.ACTIVE || !earlyBundleReady(state, a.currentRouteId) || a.sourceId == 0 || a.target == null || !a.gainConfirmed
                        || !a.environmentConfirmed || !a.playbackStateConfirmed || a.playbackState != 4114) {
                    continue;
                }
                // The share is the fraction of the target gain this route is actually delivering:
                // measured gain over full range-scaled parent gain, times the filter gain, divided
                // by the target gain. Example: gain 0.2, full 0.8, filter 1.0, target gain 0.5
                // gives 0.25 / 0.5 = 0.5, which is then clamped to 0..1.
                double gain = Float.intBitsToFloat(a.gainBits), filter = a.earlyUnmonitoredGain,
                        full = state.parentMirror.gain() * earlySourceRangeGain(state, a,
                                state.parentMirror.referenceDistance(), state.parentMirror.maximumDistance(),
                                state.parentMirror.rolloffFactor());
                // Every divisor and factor must be positive, so a route with no full gain or no
                // target gain adds no entry rather than a NaN or infinite share.
                if (gain > 0.0 && filter > 0.0 && full > 0.0 && a.target.targetGain > 0.0) {
                    result.put(a.currentRouteId, Mth.clamp(gain / full * filter / a.target.targetGain, 0.0, 1.0));
                }
            }
            return Map.copyOf(result);
        }
    }

    public record EarlySnapshot(int parents, int actualSources, int reservedSources, String capability,
                                int targetSources, int retiringSources, int overTargetDraining, int cleanupDebt) {
    }

    public static synchronized EarlySnapshot earlySnapshot() {
        int actual = EARLY_ALLOCATIONS.size();
        int target = QualityConfiguration.currentApplied().policy().earlyWork().maxNativeSources();
        // Healthy means active with a live allocation. Any other allocated source is reported as
        // retiring.
        int healthy = (int) EARLY_PARENTS.values().stream().flatMap(p -> p.routes.values().stream())
                .filter(a -> a.earlyState == EarlyState.ACTIVE && a.sourceId != 0
                        && EARLY_ALLOCATIONS.containsKey(a.allocationEpoch)).count();
        return new EarlySnapshot(EARLY_PARENTS.size(), EARLY_ALLOCATIONS.size(),
                EARLY_RESERVATIONS.entrySet().stream().mapToInt(e -> Math.max(0,
                        e.getValue().slots - earlyAllocatedSlots(e.getKey()))).sum(),
                earlyCapability, target, Math.max(0, actual - healthy), Math.max(0, actual - target),
                cleanupSnapshot().currentContextDebt());
    }

    private static boolean capacityChanged(@Nullable QualityConfiguration.Applied before,
                                           QualityConfiguration.Applied after) {
        return before == null
                || before.policy().earlyWork().maxNativeSources() != after.policy().earlyWork().maxNativeSources();
    }

    private static int earlyTargetCapacity() {
        // Until a quality configuration has been serviced, 16 is assumed. The result is never
        // above the currently applied maximum, so a pending decrease takes effect immediately.
        int serviced = qualityApplied == null ? 16
                : qualityApplied.policy().earlyWork().maxNativeSources();
        return Math.min(serviced, QualityConfiguration.currentApplied().policy().earlyWork().maxNativeSources());
    }

    private static int ordinaryR1AdmissionCeiling() {
        // Ordinary R1 may use half of the early capacity, with a minimum of one slot.
        return Math.max(1, earlyTargetCapacity() / 2);
    }

    static int ordinaryR1AllocatedSlots() {
        return ORDINARY_R1_ALLOCATIONS.size();
    }

    static Set<Integer> ordinaryR1CapacityRetiringSourcesForTests() {
        Set<Integer> sources = new HashSet<>();
        for (ParentState parent : EARLY_PARENTS.values()) {
            if (parent.presentationKind != EarlyPresentationKind.ORDINARY_R1) continue;
            for (AuxiliaryState allocation : parent.routes.values()) {
                if (allocation.earlyState == EarlyState.RETIRING_CAPACITY && allocation.sourceId != 0) {
                    sources.add(allocation.sourceId);
                }
            }
        }
        return Set.copyOf(sources);
    }

    private static int earlyAllocatedSlots(String group) {
        return (int) EARLY_PARENTS.values().stream().filter(p -> p.groupId.equals(group))
                .flatMap(p -> p.routes.values().stream())
                .filter(a -> a.sourceId != 0 && EARLY_ALLOCATIONS.containsKey(a.allocationEpoch)).count();
    }

    private static boolean capacityRetiringPath(String group, String path) {
        return EARLY_PARENTS.values().stream().filter(p -> p.groupId.equals(group))
                .flatMap(p -> p.routes.values().stream())
                .anyMatch(a -> a.earlyState == EarlyState.RETIRING_CAPACITY && a.currentRouteId.equals(path));
    }

    private record EarlyBundleKey(String group, String path) {
    }

    private record EarlyBundleMember(ParentState parent, AuxiliaryState allocation) {
    }

    /**
     * Shrinking capacity retires whole bundles, meaning every parent sharing one group and path,
     * so siblings in a group are never left partly presented. Growing capacity retires nothing and
     * only refreshes the reservations.
     */
    private static void reconcileEarlyCapacity(int target, int previousTarget) {
        long now = nowNanos();
        if (target < previousTarget) {
            Map<EarlyBundleKey, List<EarlyBundleMember>> bundles = new HashMap<>();
            for (ParentState p : EARLY_PARENTS.values()) {
                for (AuxiliaryState a : p.routes.values()) {
                    if (a.sourceId != 0 && EARLY_ALLOCATIONS.containsKey(a.allocationEpoch)) {
                        bundles.computeIfAbsent(new EarlyBundleKey(p.groupId, a.currentRouteId), ignored -> new ArrayList<>())
                                .add(new EarlyBundleMember(p, a));
                    }
                }
            }
            for (List<EarlyBundleMember> members : bundles.values()) {
                // Members are sorted by parent source id so that bundle contents have a
                // deterministic order.
                members.sort(Comparator.comparingInt(m -> m.parent.parentSourceId));
            }
            Set<Long> representedOrdinaryEpochs = new HashSet<>();
            for (List<EarlyBundleMember> members : bundles.values()) {
                for (EarlyBundleMember member : members) {
                    long allocationEpoch = member.allocation.allocationEpoch;
                    if (member.parent.presentationKind == EarlyPresentationKind.ORDINARY_R1
                            && allocationEpoch > 0L
                            && ORDINARY_R1_ALLOCATIONS.contains(allocationEpoch)) {
                        representedOrdinaryEpochs.add(allocationEpoch);
                    }
                }
            }
            // Ordinary R1 allocations that no live parent route represents still hold a slot. They
            // count against the ordinary budget from the start because they cannot be retired
            // here.
            int pinnedOrdinary = Math.max(0, ORDINARY_R1_ALLOCATIONS.size() - representedOrdinaryEpochs.size());
            ArrayList<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>> ranked =
                    new ArrayList<>(bundles.entrySet());
            // Bundles are ranked by retention class first (reserved early bundles, then ordinary
            // R1, then the rest), then by total power with the loudest first, then by group and
            // path so that ties break the same way every time.
            ranked.sort(Comparator
                    .<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>>comparingInt(
                            e -> retentionClass(e.getKey(), e.getValue()))
                    .thenComparing(Comparator.<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>>comparingDouble(
                            e -> e.getValue().stream().mapToDouble(MultipathAudioRenderer::earlyBundlePower).sum()).reversed())
                    .thenComparing(e -> e.getKey().group)
                    .thenComparing(e -> e.getKey().path));
            int keptTotal = 0;
            int keptOrdinary = pinnedOrdinary;
            int ordinaryRetentionTarget = Math.max(1, target / 2);
            for (Map.Entry<EarlyBundleKey, List<EarlyBundleMember>> entry : ranked) {
                int retentionClass = retentionClass(entry.getKey(), entry.getValue());
                int bundleSize = entry.getValue().size();
                // Class 2 bundles are never kept. Class 1 bundles must also fit within half the
                // target, with a minimum of 1. Example: a target of 5 lets ordinary bundles keep
                // at most 2 slots.
                boolean keep = retentionClass == 0
                        ? keptTotal + bundleSize <= target
                        : retentionClass == 1
                        && keptTotal + bundleSize <= target
                        && keptOrdinary + bundleSize <= ordinaryRetentionTarget;
                if (keep) {
                    keptTotal += bundleSize;
                    if (retentionClass == 1) keptOrdinary += bundleSize;
                } else for (EarlyBundleMember member : entry.getValue()) {
                    retireEarlyForCapacity(member.allocation, now);
                }
            }
        }
        // Each reservation's slot count is reset to the sources it actually still holds, and a
        // reservation left with zero slots is dropped.
        EARLY_RESERVATIONS.replaceAll((group, reservation) -> new EarlyReservation(reservation.members, reservation.paths,
                earlyAllocatedSlots(group), reservation.expires, reservation.planEpoch));
        EARLY_RESERVATIONS.entrySet().removeIf(e -> e.getValue().slots == 0);
    }

    private static void enforceOrdinaryRetentionCeiling(long nowNanos) {
        Map<EarlyBundleKey, List<EarlyBundleMember>> representedBundles = new HashMap<>();
        Set<Long> representedOrdinaryEpochs = new HashSet<>();
        for (ParentState parent : EARLY_PARENTS.values()) {
            if (parent.presentationKind != EarlyPresentationKind.ORDINARY_R1) continue;
            for (AuxiliaryState allocation : parent.routes.values()) {
                long allocationEpoch = allocation.allocationEpoch;
                if (allocation.sourceId != 0 && allocationEpoch > 0L
                        && EARLY_ALLOCATIONS.containsKey(allocationEpoch)
                        && ORDINARY_R1_ALLOCATIONS.contains(allocationEpoch)) {
                    representedOrdinaryEpochs.add(allocationEpoch);
                    representedBundles.computeIfAbsent(
                                    new EarlyBundleKey(parent.groupId, allocation.currentRouteId),
                                    ignored -> new ArrayList<>())
                            .add(new EarlyBundleMember(parent, allocation));
                }
            }
        }
        int pinnedOrdinary = Math.max(0, ORDINARY_R1_ALLOCATIONS.size() - representedOrdinaryEpochs.size());
        // The live ordinary budget is the R1 admission ceiling minus the pinned slots, further
        // capped by whatever total early capacity is left after non-ordinary and pinned
        // allocations. Example: capacity 8, 3 non-ordinary, 1 pinned gives min(4-1, 8-3-1) = 3.
        int allowedLive = Math.max(0, ordinaryR1AdmissionCeiling() - pinnedOrdinary);
        int nonOrdinaryAllocations = Math.max(0, EARLY_ALLOCATIONS.size() - ORDINARY_R1_ALLOCATIONS.size());
        allowedLive = Math.min(allowedLive,
                Math.max(0, earlyTargetCapacity() - nonOrdinaryAllocations - pinnedOrdinary));
        List<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>> eligibleBundles = representedBundles.entrySet()
                .stream()
                .filter(entry -> currentOrdinaryBundle(entry.getKey(), entry.getValue()))
                .sorted(Comparator.<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>>comparingDouble(
                        entry -> entry.getValue().stream()
                                .mapToDouble(MultipathAudioRenderer::earlyBundlePower).sum()).reversed()
                        .thenComparing(entry -> entry.getKey().group)
                        .thenComparing(entry -> entry.getKey().path))
                .toList();
        int retainedLive = 0;
        for (Map.Entry<EarlyBundleKey, List<EarlyBundleMember>> entry : eligibleBundles) {
            int bundleSize = entry.getValue().size();
            // Bundles that fit are reactivated if they had been capacity-retired. Bundles that do
            // not fit are capacity-retired, and bundles already retiring are left untouched so
            // that their release start time is kept.
            if (retainedLive + bundleSize <= allowedLive) {
                retainedLive += bundleSize;
                for (EarlyBundleMember member : entry.getValue()) {
                    AuxiliaryState allocation = member.allocation;
                    if (allocation.earlyState != EarlyState.RETIRING_CAPACITY) continue;
                    activateEarly(allocation);
                }
            } else {
                for (EarlyBundleMember member : entry.getValue()) {
                    if (member.allocation.earlyState == EarlyState.RETIRING_CAPACITY) continue;
                    retireEarlyForCapacity(member.allocation, nowNanos);
                }
            }
        }
    }

    private static int retentionClass(EarlyBundleKey key, List<EarlyBundleMember> members) {
        if (currentEarlyBundle(key, members)) return 0;
        if (currentOrdinaryBundle(key, members)) return 1;
        return 2;
    }

    private static boolean currentOrdinaryBundle(EarlyBundleKey key, List<EarlyBundleMember> members) {
        return !members.isEmpty() && members.stream().allMatch(member -> {
            ParentState parent = member.parent;
            AuxiliaryState allocation = member.allocation;
            return parent.presentationKind == EarlyPresentationKind.ORDINARY_R1
                    && parent.groupId.equals(key.group)
                    && allocation.currentRouteId.equals(key.path)
                    && allocation.sourceId != 0
                    && allocation.target != null
                    && allocation.earlyState != EarlyState.RETIRING_AUTHORITY
                    && EARLY_ALLOCATIONS.containsKey(allocation.allocationEpoch)
                    && EARLY_PARENTS.get(parent.parentSourceId) == parent
                    && AudioSourceLifecycle.isCurrentGeneration(parent.parentSourceId, parent.parentGeneration)
                    && audioBackend.contextCurrent(parent.contextEpoch)
                    && !sourceNameReassigned(allocation.sourceId, allocation.allocationEpoch);
        });
    }

    private static boolean currentEarlyBundle(EarlyBundleKey key, List<EarlyBundleMember> members) {
        EarlyReservation reservation = EARLY_RESERVATIONS.get(key.group);
        if (reservation == null || !earlyPathAllocated(key.group, reservation.members, key.path)) return false;
        return members.stream().allMatch(m -> m.allocation.earlyState == EarlyState.ACTIVE
                && m.allocation.target != null
                && AudioSourceLifecycle.isCurrentGeneration(m.parent.parentSourceId, m.parent.parentGeneration)
                && audioBackend.contextCurrent(m.parent.contextEpoch)
                && !sourceNameReassigned(m.allocation.sourceId, m.allocation.allocationEpoch));
    }

    private static double earlyBundlePower(EarlyBundleMember member) {
        RendererTarget target = member.allocation.target;
        // Power is target energy times the square of the parent gain. Non-finite or negative
        // results count as 0, so they cannot distort the sort.
        double power = target == null ? 0.0
                : target.targetEnergy * Math.pow(member.parent.parentMirror.gain(), 2.0);
        return Double.isFinite(power) && power > 0.0 ? power : 0.0;
    }

    public static void reflectionConfigurationChanged() {
        // This runs on the OpenAL context lifecycle for the current epoch. Every early parent is
        // destroyed and reservations are cleared, so routing starts over under the new
        // configuration.
        OpenAlContextLifecycle.schedule(OpenAlContextLifecycle.epoch(), "reflection.configuration", () -> {
            if (SoundPhysicsMod.CONFIG != null && !SoundPhysicsMod.CONFIG.soundDirectionEvaluation.get()) {
                restoreOrdinaryLegacyDirectOnDirectionOff();
            }
            discardUnrequestedOrdinaryLegacyDirects();
            SoundPhysics.clearAllEarlyFallbacks();
            // The parent values are copied first because destroying a parent removes it from the
            // map being iterated.
            for (ParentState state : List.copyOf(EARLY_PARENTS.values())) destroyEarlyParent(state.parentSourceId, state.parentGeneration, "reflection_configuration_changed");
            EARLY_RESERVATIONS.clear();
        });
    }

    private static boolean earlyBundleReady(ParentState state) {
        return state.routes.values().stream().filter(a -> a.earlyState == EarlyState.ACTIVE)
                .allMatch(a -> earlyBundleReady(state, a.currentRouteId));
    }

    private static boolean earlyBundleReady(ParentState state, String path) {
        // An ordinary R1 parent is ready on its own: it must still be the registered parent for
        // its source, current in generation and context, and hold an active route on this path.
        if (state.presentationKind == EarlyPresentationKind.ORDINARY_R1) {
            if (EARLY_PARENTS.get(state.parentSourceId) != state
                    || !AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)
                    || !audioBackend.contextCurrent(state.contextEpoch)) {
                return false;
            }
            AuxiliaryState auxiliary = state.routes.get(
                    new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
            return auxiliary != null && auxiliary.earlyState == EarlyState.ACTIVE && auxiliary.target != null
                    && path.equals(auxiliary.currentRouteId);
        }
        EarlyReservation reservation = EARLY_RESERVATIONS.get(state.groupId);
        if (reservation == null) return false;
        // A reserved group is ready only if every reserved member has the same generation, group
        // and context, plus an allocated early source on this path. A source name that has been
        // reused as a parent generation fails the check.
        for (Map.Entry<Integer, Long> member : reservation.members.entrySet()) {
            ParentState sibling = EARLY_PARENTS.get(member.getKey());
            if (sibling == null || sibling.parentGeneration != member.getValue() || !sibling.groupId.equals(state.groupId)) return false;
            AuxiliaryState a = sibling.routes.get(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
            if (!AudioSourceLifecycle.isCurrentGeneration(member.getKey(), member.getValue())
                    || sibling.contextEpoch != state.contextEpoch || !audioBackend.contextCurrent(sibling.contextEpoch)
                    || a == null || a.sourceId == 0 || a.target == null || !EARLY_ALLOCATIONS.containsKey(a.allocationEpoch) || AudioSourceLifecycle.generationFor(a.sourceId) > 0L) {
                return false;
            }
        }
        return true;
    }

    private static void activateEarly(AuxiliaryState auxiliary) {
        auxiliary.earlyState = EarlyState.ACTIVE;
        auxiliary.releaseStartedNanos = 0L;
    }

    private static void retireEarlyForCapacity(AuxiliaryState auxiliary, long now) {
        // Only ACTIVE routes move to capacity retirement, so a release already in progress keeps
        // its start time and an authority retirement is never downgraded.
        if (auxiliary.earlyState != EarlyState.ACTIVE) return;
        auxiliary.earlyState = EarlyState.RETIRING_CAPACITY;
        auxiliary.releaseStartedNanos = now;
    }

    /**
     * Authority loss overrides either retiring state. The release clock is restarted only when
     * leaving ACTIVE.
     */
    private static void retireEarlyForAuthorityLoss(AuxiliaryState auxiliary, long now) {
        if (auxiliary.earlyState == EarlyState.ACTIVE) auxiliary.releaseStartedNanos = now;
        auxiliary.earlyState = EarlyState.RETIRING_AUTHORITY;
    }

    /**
     * Copied attenuation parameters of a parent source; finite() rejects NaN and infinite values
     * in any field.
     */
    public record ParentPresentation(float gain, float referenceDistance, float maximumDistance, float rolloffFactor) {
        private boolean finite() {
            return Float.isFinite(gain) && Float.isFinite(referenceDistance) && Float.isFinite(maximumDistance)
                    && Float.isFinite(rolloffFactor);
        }
    }

    private static boolean earlyPathAllocated(String group, Map<Integer, Long> members, String path) {
        return members.entrySet().stream().allMatch(member -> {
            ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(member.getKey());
            // A member counts only if its parent is the same generation and still in this group; a
            // reused source id with a newer generation fails the check.
            if (state == null || state.parentGeneration != member.getValue() || !state.groupId.equals(group)) {
                return false;
            }
            AuxiliaryState route = state.routes.get(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
            // A route being retired for capacity, or one without a source, or one whose allocation
            // epoch is no longer recorded, is not treated as allocated.
            return route != null && route.earlyState != EarlyState.RETIRING_CAPACITY && route.sourceId != 0 && MultipathAudioRenderer.EARLY_ALLOCATIONS.containsKey(route.allocationEpoch);
        });
    }

    /**
     * Counts source-holding routes already owned by every early parent in the group, plus one slot
     * for each member/path pair that lacks a live route at the expected generation. Example: 2
     * existing routes and 2 members by 3 paths with one pair live gives 2 + 5 = 7.
     */
    private static int earlyRequiredSlots(String group, Map<Integer, Long> members, Set<String> paths) {
        int slots = 0;
        for (ParentState state : MultipathAudioRenderer.EARLY_PARENTS.values()) {
            if (state.groupId.equals(group)) {
                slots += (int)state.routes.values().stream().filter(route -> route.sourceId != 0).count();
            }
        }
        for (var member : members.entrySet()) {
            for (String path : paths) {
                ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(member.getKey());
                AuxiliaryState route = state == null || state.parentGeneration != member.getValue() ? null
                        : state.routes.get(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
                if (route == null || route.sourceId == 0) {
                    slots++;
                }
            }
        }
        return slots;
    }

    private static void revokeEarlyPath(String group, String path, String reason) {
        for (ParentState state : MultipathAudioRenderer.EARLY_PARENTS.values()) {
            if (state.groupId.equals(group)) {
                synchronized (state) {
                    AuxiliaryState route = state.routes.remove(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
                    if (route != null) {
                        destroyAuxiliary(state, route, reason);
                    }
                }
            }
        }
    }

    private static void revokeEarlyGroup(String group, String reason) {
        for (ParentState state : MultipathAudioRenderer.EARLY_PARENTS.values()) {
            if (state.groupId.equals(group)) {
                MultipathAudioRenderer.destroyEarlyParent(state.parentSourceId, state.parentGeneration, reason);
            }
        }
        // The reservation is dropped after the parents are destroyed, so the group's slots stay
        // reserved until its routes are gone.
        MultipathAudioRenderer.EARLY_RESERVATIONS.remove(group);
    }

    public static void destroyEarlyParent(int parentSourceId, long expectedGeneration, String reason) {
        ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        // A positive expectedGeneration must match the stored generation; zero or a negative value
        // skips the generation check and destroys whatever state is registered.
        if (state == null || expectedGeneration > 0L && state.parentGeneration != expectedGeneration) {
            return;
        }
        // Conditional remove keeps a concurrent replacement intact: only the exact state read
        // above is torn down, and only by the caller whose remove succeeded.
        if (!MultipathAudioRenderer.EARLY_PARENTS.remove(parentSourceId, state)) {
            return;
        }
        synchronized (state) {
            // Native objects are deleted only while their own context is current; otherwise the
            // state is abandoned instead of issuing calls against another context.
            if (MultipathAudioRenderer.audioBackend.contextCurrent(state.contextEpoch)) {
                destroyState(state, reason);
            } else {
                abandonState(state);
            }
        }
    }

    /**
     * Only ORDINARY_R1 parents at the given generation are retired; managed-terminal parents are
     * left to their own path.
     */
    public static synchronized void retireOrdinaryReflection(int parentSourceId, long parentGeneration, String reason) {
        ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        if (state == null || state.parentGeneration != parentGeneration
            || state.presentationKind != EarlyPresentationKind.ORDINARY_R1) {
            return;
        }
        long nowNanos = MultipathAudioRenderer.nowNanos();
        synchronized (state) {
            for (AuxiliaryState route : state.routes.values()) {
                MultipathAudioRenderer.retireEarlyForAuthorityLoss(route, nowNanos);
            }
            MultipathAudioRenderer.refresh(state, nowNanos, reason);
        }
    }

    private static Stream<ParentState> allParents() {
        return Stream.concat(MultipathAudioRenderer.PARENTS.values().stream(),
            MultipathAudioRenderer.EARLY_PARENTS.values().stream());
    }

    private static void refreshEarlyHook(int parentSourceId, long parentGeneration, Consumer<ParentState> mutation) {
        ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        // A quality transition may replace or remove the parent, so the state is looked up again
        // and rechecked before the mutation is applied.
        if (current(state, parentGeneration)) {
            QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
            if (MultipathAudioRenderer.qualityApplied == null
                || MultipathAudioRenderer.qualityContext != MultipathAudioRenderer.audioBackend.contextEpoch()
                || !MultipathAudioRenderer.qualityApplied.sameEarlyLifetime(desired)
                || !MultipathAudioRenderer.qualityApplied.samePortalLifetime(desired)
                || capacityChanged(MultipathAudioRenderer.qualityApplied, desired)
                || broadQualityReload) {
                applyQualityTransition();
            }
            state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        }
        if (current(state, parentGeneration)) {
            synchronized (state) {
                mutation.accept(state);
                refresh(state, nowNanos(), "reflection_parent_hook");
            }
        }
        // The fallback refresh runs even when the parent is absent or stale, so fallback output
        // can take over when no early parent applies.
        SoundPhysics.refreshEarlyFallback(parentSourceId, parentGeneration);
    }

    public static void scheduleEarlyMaintenance() {
        QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
        if (MultipathAudioRenderer.qualityApplied == null
            || MultipathAudioRenderer.qualityContext != OpenAlContextLifecycle.epoch()
            || !MultipathAudioRenderer.qualityApplied.sameEarlyLifetime(desired)
            || !MultipathAudioRenderer.qualityApplied.samePortalLifetime(desired)
            || capacityChanged(MultipathAudioRenderer.qualityApplied, desired)
            || broadQualityReload) {
            scheduleQualityTransition();
        }
        if (SoundPhysics.qualityMaintenanceNeeded()) {
            SoundPhysics.qualityChanged();
        }
        // A pending flag set for a context that is no longer current would block scheduling
        // forever, so it is cleared here.
        if (MultipathAudioRenderer.qualityScheduledContext != 0L
            && !OpenAlContextLifecycle.isCurrent(MultipathAudioRenderer.qualityScheduledContext)) {
            MultipathAudioRenderer.EARLY_MAINTENANCE_PENDING.set(false);
        }
        // Scheduling is skipped only when there is no early, fallback, monitor, cleanup, quality
        // or restoration work at all.
        if (MultipathAudioRenderer.EARLY_PARENTS.isEmpty()
            && MultipathAudioRenderer.EARLY_ALLOCATIONS.isEmpty()
            && !SoundPhysics.hasEarlyFallbacks()
            && DiagnosticRuntimeOverrides.reflectionMonitor() == null
            && MultipathAudioRenderer.cleanupSnapshot().currentContextDebt() == 0
            && !SoundPhysics.qualityMaintenanceNeeded()
            && !hasQualityRetiringParents()
            && !hasPendingOrdinaryDirectRestorations()) {
            return;
        }
        // At most one maintenance task is queued at a time; the flag is cleared when the task
        // finishes or when it could not be queued.
        if (!MultipathAudioRenderer.EARLY_MAINTENANCE_PENDING.compareAndSet(false, true)) {
            return;
        }
        OpenAlContextLifecycle.ScheduleResult result = OpenAlContextLifecycle.schedule(
            OpenAlContextLifecycle.epoch(), "reflection.maintenance", () -> {
                try {
                    MultipathAudioRenderer.maintainEarly();
                } finally {
                    // Cleared in finally so an exception in maintenance does not leave scheduling
                    // blocked.
                    MultipathAudioRenderer.EARLY_MAINTENANCE_PENDING.set(false);
                }
            });
        if (result != OpenAlContextLifecycle.ScheduleResult.QUEUED) {
            MultipathAudioRenderer.EARLY_MAINTENANCE_PENDING.set(false);
        }
    }

    /** Maintenance tick for quality transitions, pending cleanup, early parents and the reflection monitor. */
    static void maintainEarly() {
        retryOrdinaryDirectRestorations();
        QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
        // The quality transition is applied before cleanup and refresh so routes are refreshed
        // under the configuration now in force.
        if (MultipathAudioRenderer.qualityApplied == null
            || MultipathAudioRenderer.qualityContext != MultipathAudioRenderer.audioBackend.contextEpoch()
            || !MultipathAudioRenderer.qualityApplied.sameEarlyLifetime(desired)
            || !MultipathAudioRenderer.qualityApplied.samePortalLifetime(desired)
            || capacityChanged(MultipathAudioRenderer.qualityApplied, desired)
            || broadQualityReload) {
            applyQualityTransition();
        }
        if (SoundPhysics.qualityMaintenanceNeeded()) {
            SoundPhysics.maintainQuality();
        }
        drainPendingCleanup(4, MultipathAudioRenderer.audioBackend.contextEpoch());
        // The retention ceiling is enforced both before and after the refresh pass, since
        // refreshing can retire or keep routes.
        enforceOrdinaryRetentionCeiling(nowNanos());
        // Copies are iterated because refresh and restore can remove parents from the live maps.
        for (ParentState state : List.copyOf(MultipathAudioRenderer.EARLY_PARENTS.values())) {
            synchronized (state) {
                refresh(state, nowNanos(), "reflection_audio_tick");
            }
        }
        enforceOrdinaryRetentionCeiling(nowNanos());
        for (ParentState state : List.copyOf(MultipathAudioRenderer.PARENTS.values())) {
            if (state.qualityRetiring) {
                synchronized (state) {
                    restoreQualityParent(state);
                }
            }
        }
        SoundPhysics.maintainEarlyFallbacks();
        DiagnosticRuntimeOverrides.ReflectionMonitor monitor = DiagnosticRuntimeOverrides.reflectionMonitor();
        if (monitor != null) {
            boolean parentsConfirmed = SoundPhysics.refreshReflectionMonitorOutputs(monitor.members());
            for (ParentState state : MultipathAudioRenderer.PARENTS.values()) {
                if (monitor.members().containsKey(state.parentSourceId)) {
                    synchronized (state) {
                        refresh(state, nowNanos(), "reflection_monitor");
                    }
                }
            }
            boolean auxiliariesConfirmed = allParents()
                .filter(state -> monitor.members().containsKey(state.parentSourceId))
                .allMatch(parent -> {
                    synchronized (parent) {
                        return parent.routes.values().stream()
                            .allMatch(route -> route.sourceId == 0
                                || route.environmentConfirmed && route.outputMonitorScalar == 1.0F);
                    }
                });
            // The monitor transition finishes only once both the parent outputs and every
            // auxiliary route of monitored parents are confirmed.
            if (parentsConfirmed && auxiliariesConfirmed) {
                DiagnosticRuntimeOverrides.finishReflectionMonitorTransition(nowNanos());
            }
        }
    }

    public static void revokeSourceReflection(int parentSourceId, long parentGeneration, String reason) {
        ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        if (state == null || state.parentGeneration != parentGeneration) {
            return;
        }
        synchronized (state) {
            Iterator<AuxiliaryState> iterator = state.routes.values().iterator();
            while (iterator.hasNext()) {
                AuxiliaryState route = iterator.next();
                // Routes without an early target, or whose early target is still receiving, are
                // kept; only routes whose early target has stopped receiving are destroyed.
                if (route.target == null || route.target.early == null || route.target.early.receiving()) {
                    continue;
                }
                destroyAuxiliary(state, route, reason);
                iterator.remove();
            }
        }
    }

    public static boolean refreshReflectionMonitorSources(Map<Integer, Long> members) {
        boolean fallbacksConfirmed = SoundPhysics.refreshReflectionMonitorOutputs(members);
        for (ParentState state : allParents()
            .filter(parent -> Objects.equals(members.get(parent.parentSourceId), parent.parentGeneration)).toList()) {
            synchronized (state) {
                refresh(state, nowNanos(), "reflection_monitor_selection_changed");
                fallbacksConfirmed &= state.routes.values().stream()
                    .allMatch(route -> route.sourceId == 0
                        || route.environmentConfirmed && route.outputMonitorScalar == 1.0F);
            }
        }
        return fallbacksConfirmed;
    }

    public static String reflectionMonitorStatus() {
        DiagnosticRuntimeOverrides.ReflectionMonitor monitor = DiagnosticRuntimeOverrides.reflectionMonitor();
        if (monitor == null) {
            return "Reflection monitor normal (no selected group)";
        }
        StringBuilder result = new StringBuilder("Reflection monitor ")
            .append(monitor.mode().command)
            .append(" group=")
            .append(monitor.group())
            .append(" components=")
            .append(monitor.members());
        for (var member : monitor.members().entrySet()) {
            ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(member.getKey());
            result.append("; ").append(member.getKey()).append('@').append(member.getValue()).append('=');
            // Members without a current early parent report the last recorded reason, but only
            // when it belongs to the same generation.
            if (!current(state, member.getValue())) {
                EarlyStatus diagnostic = MultipathAudioRenderer.EARLY_STATUS.get(member.getKey());
                result.append("no validated native output; ")
                    .append(diagnostic == null || diagnostic.generation != member.getValue()
                    ? "no current path/capability report" : diagnostic.reason);
                continue;
            }
            synchronized (state) {
                result.append(state.parentMirror.gain() <= 0.0F ? "parent level zero (master/category/envelope)"
                    : state.parentMirror.playbackState == AL10.AL_PAUSED ? "paused"
                    : !earlyOwnership(member.getKey(), member.getValue()).isEmpty()
                    ? "validated native return (before monitor)"
                    : "waiting/bundle/capacity/fallback");
            }
        }
        return result.toString();
    }

    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float[] sendGains, float[] sendCutoffs, @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        update(parentSourceId, expectedGeneration, groupId, plan, physicalSourcePosition, listenerPosition,
            airAbsorption, 1.0F, sendGains, sendCutoffs, null, category, sound);
    }

    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float spectralCeiling, float[] sendGains, float[] sendCutoffs, @Nullable SoundSource category,
        @Nullable ResourceLocation sound) {
        update(parentSourceId, expectedGeneration, groupId, plan, physicalSourcePosition, listenerPosition,
            airAbsorption, spectralCeiling, sendGains, sendCutoffs, null, category, sound);
    }

    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float spectralCeiling, float[] sendGains, float[] sendCutoffs, @Nullable ParentPresentation parentPresentation,
        @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        update(parentSourceId, expectedGeneration, groupId, plan, physicalSourcePosition, listenerPosition,
            airAbsorption, spectralCeiling, sendGains, sendCutoffs, parentPresentation, null, category, sound);
    }

    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float spectralCeiling, float[] sendGains, float[] sendCutoffs, @Nullable ParentPresentation parentPresentation,
        @Nullable MultipathRouteTimingPlan timingPlan, @Nullable SoundSource category,
        @Nullable ResourceLocation sound) {
        update(parentSourceId, expectedGeneration, groupId, plan, physicalSourcePosition, listenerPosition,
            airAbsorption, spectralCeiling, sendGains, sendCutoffs, parentPresentation, timingPlan,
            null, category, sound);
    }

    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float spectralCeiling, float[] sendGains, float[] sendCutoffs, @Nullable ParentPresentation parentPresentation,
        @Nullable MultipathRouteTimingPlan timingPlan, @Nullable GroupPresentation groupPresentation,
        @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        update(EffectiveQualityPolicy.current(), parentSourceId, expectedGeneration, groupId, plan,
            physicalSourcePosition, listenerPosition, airAbsorption, spectralCeiling, sendGains, sendCutoffs,
            parentPresentation, timingPlan, groupPresentation, category, sound);
    }

    public static synchronized void update(EffectiveQualityPolicy quality, int parentSourceId,
        long expectedGeneration, String groupId, MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition,
        Vec3 listenerPosition, float airAbsorption, float spectralCeiling, float[] sendGains, float[] sendCutoffs,
        @Nullable ParentPresentation parentPresentation, @Nullable MultipathRouteTimingPlan timingPlan,
        @Nullable GroupPresentation groupPresentation, @Nullable SoundSource category,
        @Nullable ResourceLocation sound) {
        // Quality admission is checked first; a rejected policy returns before any cleanup or
        // state change.
        if (!qualityAdmission(quality, false)) {
            return;
        }
        long contextEpoch = MultipathAudioRenderer.audioBackend.contextEpoch();
        // Up to four pending cleanups are drained on every update, before argument validation, so
        // cleanup proceeds even when the update is rejected.
        drainPendingCleanup(4, contextEpoch);
        if (parentSourceId <= 0 || expectedGeneration <= 0L || contextEpoch <= 0L || groupId == null || plan == null) {
            return;
        }
        ParentState existing = PARENTS.get(parentSourceId);
        if (existing != null && existing.qualityRetiring) {
            synchronized (existing) {
                // A parent retiring for quality must be restored before it can be updated; if
                // restoration fails the update is dropped, and on success the map entry is read
                // again because restoration may replace it.
                if (!restoreQualityParent(existing)) return;
                existing = PARENTS.get(parentSourceId);
            }
        }
        // When the source generation, context or environment is no longer valid, the existing
        // parent is removed: destroyed if its context is current, abandoned otherwise.
        if (!AudioSourceLifecycle.isCurrentGeneration(parentSourceId, expectedGeneration)
            || !MultipathAudioRenderer.audioBackend.contextCurrent(contextEpoch)
            || !MultipathAudioRenderer.audioBackend.environmentReady()) {
            if (existing != null) {
                if (MultipathAudioRenderer.audioBackend.contextCurrent(existing.contextEpoch)) {
                    destroyParent(parentSourceId, expectedGeneration, "unsafe_audio_state");
                } else {
                    abandonParent(existing);
                }
            }
            return;
        }
        // No parent is created for a plan without routes unless it carries a direct presentation.
        if (plan.routes().isEmpty() && existing == null && (groupPresentation == null
                || groupPresentation.direct() == null)) {
            return;
        }
        // Inside compute, a prior state with a different generation, context or group is replaced.
        // It is destroyed only when it shares this context, because native deletion needs that
        // context.
        ParentState state = PARENTS.compute(parentSourceId, (ignored, prior) -> {
            if (prior != null && (prior.parentGeneration != expectedGeneration
                || prior.contextEpoch != contextEpoch || !Objects.equals(prior.groupId, groupId))) {
                if (prior.contextEpoch == contextEpoch) {
                    destroyState(prior, prior.parentGeneration != expectedGeneration
                        ? "generation_reused" : "group_replaced");
                } else {
                    abandonState(prior);
                }
                prior = null;
            }
            return prior == null ? new ParentState(parentSourceId, expectedGeneration, contextEpoch, groupId)
                : prior;
        });
        synchronized (state) {
            // The context can change between compute and taking the lock; a state from another
            // context is abandoned rather than updated.
            if (!MultipathAudioRenderer.audioBackend.contextCurrent(state.contextEpoch)) {
                abandonParent(state);
                return;
            }
            PropellerGroupControlEpoch.NativePublication nativePublication = groupPresentation != null
                && groupPresentation.ownerGroupId() != null
                ? PropellerGroupControlEpoch.currentNativePublication(
                    groupPresentation.ownerGroupId(),
                    parentSourceId,
                    expectedGeneration,
                    null)
                : null;
            // A presentation owned by a group must be the exact instance in the current native
            // publication; anything else is stale and only triggers a refresh.
            if (groupPresentation != null && groupPresentation.ownerGroupId() != null
                    && (nativePublication == null || nativePublication.control().groupPresentation()
                        != groupPresentation)) {
                refresh(state, nowNanos(), "stale_acoustic_consumption");
                return;
            }
            state.updateSequence++;
            long updateNanos = nowNanos();
            state.groupId = groupId;
            state.physicalSourcePosition = physicalSourcePosition;
            state.listenerPosition = listenerPosition;
            state.airAbsorption = airAbsorption;
            // The spectral ceiling is clamped to 0..1; for example 1.4 becomes 1.0 and -0.2
            // becomes 0.0.
            state.spectralCeiling = Mth.clamp(spectralCeiling, 0.0F, 1.0F);
            state.monitorMode = plan.monitorMode();
            state.portalMonitorScalar = plan.monitorMode().portalScalar();
            // Sends are copied into four slots with defaults of gain 0 and cutoff 1.
            state.sendGains = copy4(sendGains, 0.0F);
            state.sendCutoffs = copy4(sendCutoffs, 1.0F);
            state.category = category;
            state.sound = sound;
            // The withdrawal of a direct presentation is recorded before the new presentation
            // overwrites the old one.
            if (state.groupPresentation != null && state.groupPresentation.direct() != null
                    && (groupPresentation == null || groupPresentation.direct() == null)) {
                recordDirectWithdrawal(state, updateNanos, plan.routes().isEmpty()
                    ? "current_evidence_or_policy_unavailable" : "current_directional_selection");
            }
            state.groupPresentation = groupPresentation;
            state.nativePublication = nativePublication;
            state.nativeBodyPending = false;
            state.parentMirror.confirm(parentPresentation);
            if (timingPlan != null) {
                // A different timing voice cannot be reused in place, so the whole parent is
                // destroyed and the update is dropped.
                if (state.timingVoiceKey != null && !state.timingVoiceKey.equals(timingPlan.voiceKey())) {
                    destroyParent(parentSourceId, expectedGeneration, "route_timing_voice_replaced");
                    return;
                }
                state.timingVoiceKey = timingPlan.voiceKey();
            } else {
                state.timingVoiceKey = null;
            }
            // Targets are reconciled before the refresh so the refresh sees the new route set and
            // uses the same timestamp.
            reconcileTargets(state, plan, listenerPosition, timingPlan, updateNanos);
            refresh(state, updateNanos, "route_update");
        }
    }

	private record LineageHandoff(AuxiliaryState auxiliary, RendererTarget target, boolean sameExteriorTerminal) {
	}

	private static void reconcileTargets(
			ParentState state,
			MultipathEngine.RenderPlan plan,
			Vec3 listenerPosition,
			@Nullable MultipathRouteTimingPlan routeTimingPlan,
			long updateNanos
	) {
		state.directEnergy = plan.energy().directEnergy();
		state.auxiliaryEnergy = plan.energy().auxiliaryEnergy();
		state.combinedEnergy = plan.energy().combinedEnergy();
		state.energyCap = plan.energy().energyCap();
		Map<RendererOwnershipKey, RendererTarget> unmatchedTargets = new LinkedHashMap<>();
		int consideredTargets = 0;
		for (MultipathEngine.RenderRoute route : plan.routes()) {
			// Only the first two planned routes are considered per update.
			if (consideredTargets++ >= 2) {
				break;
			}
			RendererTarget target = RendererTarget.from(route, state.airAbsorption, state.spectralCeiling, listenerPosition, routeTimingPlan);
			// Non-finite targets are counted as failures and skipped so they never reach ownership
			// matching or admission.
			if (!target.finite()) {
				FAILED.incrementAndGet();
				continue;
			}
			RendererTarget duplicate = unmatchedTargets.putIfAbsent(target.ownershipKey, target);
			// A key collision with differing targets drops both: the first entry is removed and
			// the second was never inserted, so neither route is rendered this update; identical
			// duplicates collapse to one.
			if (duplicate != null && !duplicate.equals(target)) {
				unmatchedTargets.remove(target.ownershipKey);
				recordOwnershipCollision(state, target.ownershipKey, duplicate, target);
			}
		}
		Set<AuxiliaryState> assignedThisUpdate = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<AuxiliaryState> releaseCandidates = Collections.newSetFromMap(new IdentityHashMap<>());
		// Snapshot which auxiliaries held a target before matching and clear the lock flags so
		// this pass can decide ownership afresh.
		for (AuxiliaryState auxiliary : state.routes.values()) {
			auxiliary.activeAtUpdate = auxiliary.target != null;
			auxiliary.ownershipLocked = false;
		}
		// Exact key matches are assigned first and removed from the unmatched set, so lineage
		// handoff and admission only see targets no existing auxiliary already owns.
		Iterator<Map.Entry<RendererOwnershipKey, RendererTarget>> iterator = unmatchedTargets.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<RendererOwnershipKey, RendererTarget> entry = iterator.next();
			AuxiliaryState auxiliary = state.routes.get(entry.getKey());
			if (auxiliary != null) {
				assignOwnedTarget(state, auxiliary, entry.getValue(), updateNanos);
				assignedThisUpdate.add(auxiliary);
				iterator.remove();
			}
		}
		List<AuxiliaryState> orphans = new ArrayList<>();
		// Active auxiliaries left unlocked after exact matching become release candidates; only
		// EXACT_ROUTE ones may be handed a new target by lineage.
		for (AuxiliaryState auxiliary : state.routes.values()) {
			if (auxiliary.activeAtUpdate && !auxiliary.ownershipLocked) {
				if (auxiliary.ownershipKey.kind == RendererOwnershipKind.EXACT_ROUTE) {
					orphans.add(auxiliary);
				}
				releaseCandidates.add(auxiliary);
			}
		}
		List<LineageHandoff> accepted = resolveLineage(state, orphans, unmatchedTargets);
		for (LineageHandoff handoff : accepted) {
			applyHandoff(state, unmatchedTargets, assignedThisUpdate, releaseCandidates, handoff);
		}
		// Auxiliaries that received a target this update, by exact match or handoff, must not be
		// released even if they were marked as candidates.
		for (AuxiliaryState auxiliary : releaseCandidates) {
			if (assignedThisUpdate.contains(auxiliary)) {
				preventFundedRelease(state, auxiliary, assignedThisUpdate, releaseCandidates);
				continue;
			}
			// The current target is kept as lastTarget before clearing, so the release path still
			// has the last rendered values.
			if (auxiliary.target != null) {
				auxiliary.lastTarget = auxiliary.target;
				auxiliary.target = null;
			}
			if (auxiliary.target != null) {
				preventFundedRelease(state, auxiliary, assignedThisUpdate, releaseCandidates);
				continue;
			}
			beginRelease(state, auxiliary);
		}
		// The eviction reason records whether capacity was enforced with or without a route timing
		// plan.
		String capacityEvictionReason = routeTimingPlan == null
				? "route_capacity_evicted"
				: "route_timing_capacity_evicted";
		// A copy is passed so admission works on a fixed list while unmatchedTargets stays
		// unchanged; only admitted targets get a new auxiliary.
		List<RendererTarget> admittedTargets = admitNewTargets(state, List.copyOf(unmatchedTargets.values()), capacityEvictionReason);
		for (RendererTarget target : admittedTargets) {
			AuxiliaryState auxiliary = new AuxiliaryState(target.ownershipKey, target);
			// New auxiliaries get their route timing configured before they are published into
			// state.routes.
			configureRouteTiming(state, auxiliary, target, updateNanos, true);
			state.routes.put(target.ownershipKey, auxiliary);
		}
	}

	public static void afterParentPlay(int parentSourceId, long parentGeneration) {
		// Early parents are updated before the portal parent; when playback is not yet confirmed
		// as playing, every early route timing is reconfigured from now.
		refreshEarlyHook(parentSourceId, parentGeneration, parent -> {
			if (!parent.parentMirror.playbackStateConfirmed || parent.parentMirror.playbackState != AL10.AL_PLAYING) {
				parent.routes.values().forEach(route -> configureRouteTiming(parent, route, route.target, nowNanos(), true));
			}
		});
		// A missing parent or one from an older generation is ignored, so late callbacks for a
		// reused source id do nothing.
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration)) {
			return;
		}
		synchronized (state) {
			refresh(state, nowNanos(), "parent_play");
		}
	}

	public static void onParentPitch(int parentSourceId, long parentGeneration, float pitch) {
		// Only finite positive pitch is mirrored; zero, negative or NaN pitch leaves both early
		// and portal state untouched.
		if (Float.isFinite(pitch) && pitch > 0.0F) {
			refreshEarlyHook(parentSourceId, parentGeneration, parent -> parent.parentMirror.confirmPitch(pitch));
		}
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration) || !Float.isFinite(pitch) || pitch <= 0.0F) {
			return;
		}
		synchronized (state) {
			state.parentMirror.confirmPitch(pitch);
			refresh(state, nowNanos(), "parent_pitch");
		}
	}

	public static void onParentVolume(int parentSourceId, long parentGeneration, float volume) {
		// Non-finite volume is dropped; zero and negative finite values are still passed on.
		if (Float.isFinite(volume)) {
			refreshEarlyHook(parentSourceId, parentGeneration, parent -> parent.parentMirror.confirmGain(volume));
		}
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration) || !Float.isFinite(volume)) {
			return;
		}
		synchronized (state) {
			state.parentMirror.confirmGain(volume);
			refresh(state, nowNanos(), "parent_volume");
		}
	}

		public static void onParentAttenuation(
				int parentSourceId,
				long parentGeneration,
				float referenceDistance,
				float maximumDistance,
				float rolloffFactor
		) {
			refreshEarlyHook(parentSourceId, parentGeneration, parent -> parent.parentMirror.confirmAuthoritativeAttenuation(
					referenceDistance,
					maximumDistance,
					rolloffFactor
			));
			ParentState state = PARENTS.get(parentSourceId);
			if (!current(state, parentGeneration)) {
				return;
			}
			synchronized (state) {
				state.parentMirror.confirmAuthoritativeAttenuation(
						referenceDistance,
						maximumDistance,
						rolloffFactor
				);
			}
	}

	/**
	 * Marks the parent mirror as needing a presentation refresh after the
	 * parent's attenuation settings changed.
	 */
	public static void onParentAttenuationChanged(int parentSourceId, long parentGeneration) {
		refreshEarlyHook(parentSourceId, parentGeneration, parent -> parent.parentMirror.requirePresentationRefresh());
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration)) {
			return;
		}
		synchronized (state) {
			state.parentMirror.requirePresentationRefresh();
		}
	}

	public static void onParentPaused(int parentSourceId, long parentGeneration, boolean paused) {
		refreshEarlyHook(parentSourceId, parentGeneration, parent -> {
			long now = nowNanos();
			// The first pause stamp is kept across repeated pause calls; on unpause the paused
			// span extends the early expiry and shifts each timing cursor, so paused time does not
			// use up early reflections.
			if (paused && parent.earlyPausedAt == 0L) {
				parent.earlyPausedAt = now;
			}
			if (!paused && parent.earlyPausedAt > 0L) {
				// Clamped at zero so a clock going backwards never shortens the expiry.
				long elapsed = Math.max(0L, now - parent.earlyPausedAt);
				parent.earlyExpires += elapsed;
				parent.routes.values().forEach(route -> {
					if (route.timingCursor != null) {
						route.timingCursor.shiftPausedClock(elapsed);
					}
				});
				parent.earlyPausedAt = 0L;
			}
			parent.parentMirror.confirmPlaybackState(paused ? AL10.AL_PAUSED : AL10.AL_PLAYING);
		});
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration)) {
			return;
		}
		synchronized (state) {
			state.parentMirror.confirmPlaybackState(paused ? AL10.AL_PAUSED : AL10.AL_PLAYING);
			for (AuxiliaryState auxiliary : state.routes.values()) {
				// Auxiliaries without a live source are skipped; they have nothing to pause or
				// play.
				if (!isSource(auxiliary.sourceId)) {
					continue;
				}
				OpenAlOperations.Result<Void> result = paused
						? checkedRun("multipath.parent_pause.mirror", () -> audioBackend.pause(auxiliary.sourceId))
						: checkedRun("multipath.parent_unpause.mirror", () -> audioBackend.play(auxiliary.sourceId));
				// An auxiliary that fails to follow the parent's pause state is destroyed rather
				// than left playing out of step.
				if (!result.success()) {
					FAILED.incrementAndGet();
					destroyAuxiliary(state, auxiliary, "parent_pause_update_failed");
					continue;
				}
				auxiliary.confirmPlaybackState(paused ? AL10.AL_PAUSED : AL10.AL_PLAYING);
			}
		}
	}

	public static void destroyParent(int parentSourceId, long parentGeneration, String reason) {
		// Early status is cleared only when it belongs to this generation, so a newer parent on
		// the same source id keeps its status.
		EARLY_STATUS.computeIfPresent(parentSourceId, (id, status) -> status.generation == parentGeneration ? null : status);
		forgetOrdinaryLegacyDirect(parentSourceId, parentGeneration);
		destroyEarlyParent(parentSourceId, parentGeneration, reason);
		destroyPortalParent(parentSourceId, parentGeneration, reason);
	}

	public static void destroyPortalParent(int parentSourceId, long parentGeneration, String reason) {
		ParentState state = PARENTS.get(parentSourceId);
		// A generation of zero or below matches any generation for this source id.
		if (state == null || parentGeneration > 0L && state.parentGeneration != parentGeneration) {
			return;
		}
		// The conditional remove makes sure that only one caller tears down a given state, even
		// when destroy calls race.
		if (PARENTS.remove(parentSourceId, state)) {
			synchronized (state) {
				// Resources are only deleted through the backend when the state's context is still
				// current; otherwise the state is abandoned without backend calls.
				if (audioBackend.contextCurrent(state.contextEpoch)) {
					destroyState(state, reason);
				} else {
					abandonState(state);
				}
			}
		}
	}

	public static void onAudioLibraryReset() {
		clearOrdinaryLegacyDirects();
		EARLY_STATUS.clear();
		DiagnosticRuntimeOverrides.clearReflectionMonitor();
		EARLY_MAINTENANCE_PENDING.set(false);
		for (ParentState state : allParents().toList()) {
			synchronized (state) {
				destroyState(state, "audio_library_reset");
			}
		}
		PARENTS.clear();
		EARLY_PARENTS.clear();
		EARLY_RESERVATIONS.clear();
		EnvironmentalEarlyReflections.clear();
	}

	/**
	 * After a context loss the handles no longer belong to a live context, so ids are zeroed and
	 * maps cleared without deleting anything through the backend.
	 */
	public static void onAudioContextLost() {
		clearOrdinaryLegacyDirects();
		qualityApplied = null;
		qualityContext = 0L;
		qualityScheduledContext = 0L;
		broadQualityReload = false;
		qualityDispatch = "unapplied";
		EARLY_STATUS.clear();
		DiagnosticRuntimeOverrides.clearReflectionMonitor();
		EARLY_MAINTENANCE_PENDING.set(false);
		for (ParentState state : allParents().toList()) {
			synchronized (state) {
				for (AuxiliaryState auxiliary : state.routes.values()) {
					auxiliary.sourceId = 0;
					auxiliary.bufferId = 0;
				}
				state.routes.clear();
			}
		}
		PARENTS.clear();
		EARLY_PARENTS.clear();
		EARLY_RESERVATIONS.clear();
		EARLY_ALLOCATIONS.clear();
		ORDINARY_R1_ALLOCATIONS.clear();
		EnvironmentalEarlyReflections.clear();
		// Pending cleanup and cleanup debt are cleared together under the PENDING_CLEANUP lock,
		// and the diagnostic count is reset to match.
		synchronized (PENDING_CLEANUP) {
			PENDING_CLEANUP.clear();
			CLEANUP_DEBT.clear();
			OpenAlDiagnostics.pendingMultipathCleanup(0);
		}
	}

	/**
	 * Level unload runs the full library reset first, then clears the engine state.
	 */
	public static void onLevelUnload() {
		onAudioLibraryReset();
		MultipathEngine.clear();
	}

    public record ParentSnapshot(
        int parentSourceId,
        long parentGeneration,
        String groupId,
        List<AuxiliarySnapshot> auxiliaries,
        Vec3 physicalSourcePosition,
        Vec3 listenerPosition,
        double directEnergy,
        double auxiliaryEnergy,
        double combinedEnergy,
        double energyCap
    ) {
        public ParentSnapshot {
            auxiliaries = List.copyOf(auxiliaries);
        }
    }

    public record AuxiliarySnapshot(String routeId,
                                    @Nullable String previousRouteId,
                                    String ownershipKind,
                                    String ownershipId,
                                    @Nullable String physicalLineageId,
                                    String assignmentType,
                                    String routeClass,
                                    int sourceId, long allocationEpoch, int bufferId,
                                    double rawGain, double allocatedGain, double allocatedEnergy,
                                    double smoothedGain, double rawCutoff, double smoothedCutoff,
                                    double targetRouteAir, double smoothedRouteAir, Vec3 position,
                                    Vec3 previousPosition, Vec3 targetPosition, String lifecycleState,
                                    int openAlState, int parentOffset, int auxiliaryOffset,
                                    float pitch, float openAlGain, long resynchronizations,
                                    long ageMillis,
                                    long routeTimingSeeks, String routeTimingKey,
                                    long routeTimingEpoch, double desiredExcessDelaySeconds,
                                    double actualExcessDelaySeconds,
                                    double desiredEmissionCursorSeconds,
                                    double actualEmissionCursorSeconds, double routeTimingGain,
                                    String routeTimingState, boolean preEchoPrevented) {}

    public static Snapshot snapshot() {
        List<ParentSnapshot> parents = allParents().sorted(Comparator.comparingInt(value -> value.parentSourceId))
            .map(state -> {
                // Each parent is locked separately while it is copied, so the snapshot is
                // consistent per parent but not across parents.
                synchronized (state) {
                    return new ParentSnapshot(state.parentSourceId, state.parentGeneration, state.groupId,
                        state.routes.values().stream().map(auxiliary -> {
                            // A releasing auxiliary has no live target, so its last assigned
                            // target supplies the gain, cutoff and position evidence. If neither
                            // exists, neutral values are used: gain 0, cutoff 1 and position zero.
                            RendererTarget evidence = auxiliary.target == null
                                ? auxiliary.lastTarget : auxiliary.target;
                            RouteExcessDelayCursor.Update timing = auxiliary.timingCursor == null
                                ? null : auxiliary.timingCursor.advance(nowNanos());
                            if (timing != null) auxiliary.timingUpdate = timing;
                            return new AuxiliarySnapshot(auxiliary.currentRouteId, auxiliary.previousRouteId,
                                auxiliary.ownershipKey.kind.name().toLowerCase(),
                                auxiliary.ownershipKey.stableOwnerId,
                                evidence == null ? null : evidence.physicalLineageId,
                                auxiliary.assignmentType == null ? "unknown" : auxiliary.assignmentType,
                                evidence == null ? "unknown" : evidence.early != null ? "early_reflection"
                                    : evidence.routeClass.name().toLowerCase(), auxiliary.sourceId,
                                auxiliary.allocationEpoch, auxiliary.bufferId,
                                evidence == null ? 0.0 : evidence.early != null
                                    ? evidence.early.amplitude() : evidence.candidate.rawAmplitude(),
                                evidence == null ? 0.0 : evidence.targetGain,
                                evidence == null ? 0.0 : evidence.targetEnergy,
                                auxiliary.smoother == null ? 0.0 : auxiliary.smoother.gain(),
                                evidence == null ? 1.0 : evidence.boundedTargetCutoff,
                                auxiliary.smoother == null ? 1.0 : auxiliary.smoother.cutoff(),
                                evidence == null ? 0.0 : evidence.targetRouteAir,
                                auxiliary.smoother == null ? 0.0 : auxiliary.smoother.routeAir(),
                                auxiliary.smoother == null ? Vec3.ZERO : auxiliary.smoother.position(),
                                auxiliary.previousPosition, evidence == null ? Vec3.ZERO : evidence.targetPosition,
                                auxiliary.target == null ? "releasing" : "active", sourceState(auxiliary.sourceId),
                                auxiliary.lastParentOffset, auxiliary.lastAuxOffset,
                                safeGetFloat(auxiliary.sourceId, AL_PITCH),
                                safeGetFloat(auxiliary.sourceId, AL_GAIN), auxiliary.resyncCount,
                                auxiliary.createdNanos == 0L ? 0L
                                    : Math.max(0L, (System.nanoTime() - auxiliary.createdNanos) / 1_000_000L),
                                auxiliary.routeTimingSeekCount,
                                timing == null ? "none" : timing.key().toString(),
                                timing == null ? 0L : timing.key().timingEpoch(),
                                timing == null ? 0.0 : timing.desiredDelaySeconds(),
                                timing == null ? 0.0 : timing.actualDelaySeconds(),
                                timing == null ? 0.0 : timing.desiredEmissionCursorSeconds(),
                                timing == null ? 0.0 : timing.actualEmissionCursorSeconds(),
                                timing == null ? 1.0 : timing.timingGain(),
                                timing == null ? "disabled" : timing.state().name().toLowerCase(),
                                timing == null || timing.preEchoPrevented());
                        }).toList(), state.physicalSourcePosition, state.listenerPosition, state.directEnergy,
                        state.auxiliaryEnergy, state.combinedEnergy, state.energyCap);
                }
            }).toList();
        List<LifecycleEvent> lifecycle;
        // The event queue has its own lock; the copy keeps later appends out of the returned list.
        synchronized (LIFECYCLE_EVENTS) {
            lifecycle = List.copyOf(LIFECYCLE_EVENTS);
        }
        return new Snapshot(CREATED.get(), DELETED.get(), RESYNCHRONIZED.get(), FAILED.get(),
            PRESENTATION_EXACT_LOCKED.get(), PRESENTATION_EXACT_REACTIVATED.get(),
            PRESENTATION_LINEAGE_REUSED.get(), PRESENTATION_LINEAGE_AMBIGUOUS.get(),
            PRESENTATION_LINEAGE_UNMATCHED.get(), PRESENTATION_TRANSPORT_GUARD_REJECTED.get(),
            PRESENTATION_LINEAGE_MAP_COLLISION.get(), ACTIVE_ROUTE_STATE_STOLEN.get(),
            FUNDED_AUXILIARY_RELEASE_PREVENTED.get(), PRESENTATION_EXTERIOR_TERMINAL_REUSED.get(),
            PRESENTATION_EXTERIOR_TERMINAL_REJECTED.get(), CONSTRAINED_PRESENTATION_PROJECTIONS.get(),
            SAME_OWNER_UPDATES.get(), SAME_OWNER_REACTIVATIONS.get(), SAME_OWNER_ROUTE_ID_CHANGES.get(),
            SAME_OWNER_STATE_RETARGETS.get(), SAME_OWNER_TIMING_RETARGETS.get(), PRESENTATION_LINEAGE_REUSED.get(),
            FALLBACK_GUARD_REJECTIONS.get(), TRUE_OWNER_RELEASES.get(), OWNERSHIP_COLLISIONS.get(),
            parents, lifecycle);
    }

    public static void resetDiagnostics() {
        // Cleanup counters share the PENDING_CLEANUP lock with the cleanup queue itself. The peak
        // restarts at the current queue size, not zero, because entries still pending stay
        // counted.
        synchronized (PENDING_CLEANUP) {
            cleanupAdmissionDenials = cleanupBackoffSkips = cleanupRetryFailures =
                cleanupSuccesses = cleanupRecycledProtections = cleanupAttempts = cleanupInspections = 0;
            cleanupPeak = PENDING_CLEANUP.size();
            cleanupMaximumAttempts = 0;
        }
        CREATED.set(0);
        DELETED.set(0);
        RESYNCHRONIZED.set(0);
        FAILED.set(0);
        // The allocation epoch counter is reset along with the diagnostics, so epochs handed out
        // after a reset start again from zero.
        for (AtomicLong counter : List.of(PRESENTATION_EXACT_LOCKED, PRESENTATION_EXACT_REACTIVATED,
            PRESENTATION_LINEAGE_REUSED, PRESENTATION_LINEAGE_AMBIGUOUS,
            PRESENTATION_LINEAGE_UNMATCHED, PRESENTATION_TRANSPORT_GUARD_REJECTED,
            PRESENTATION_LINEAGE_MAP_COLLISION, ACTIVE_ROUTE_STATE_STOLEN,
            FUNDED_AUXILIARY_RELEASE_PREVENTED, PRESENTATION_EXTERIOR_TERMINAL_REUSED,
            PRESENTATION_EXTERIOR_TERMINAL_REJECTED, CONSTRAINED_PRESENTATION_PROJECTIONS,
            SAME_OWNER_UPDATES, SAME_OWNER_REACTIVATIONS,
            SAME_OWNER_ROUTE_ID_CHANGES, SAME_OWNER_STATE_RETARGETS,
            SAME_OWNER_TIMING_RETARGETS,
            FALLBACK_GUARD_REJECTIONS, TRUE_OWNER_RELEASES, OWNERSHIP_COLLISIONS,
            NEXT_ALLOCATION_EPOCH)) counter.set(0);
        synchronized (LIFECYCLE_EVENTS) {
            LIFECYCLE_EVENTS.clear();
        }
    }

    /**
     * Binds a new target to an auxiliary that already has this owner, and updates route id,
     * timing, release state and diagnostics. A null current target means the auxiliary was
     * releasing and is being reactivated.
     */
    private static void assignOwnedTarget(ParentState state, AuxiliaryState auxiliary,
        RendererTarget target, long updateNanos) {
        // Comparing against lastTarget when releasing makes a returning owner's change detection
        // run against what it last rendered, not against nothing.
        RendererTarget previous = auxiliary.target == null ? auxiliary.lastTarget : auxiliary.target;
        boolean reactivating = auxiliary.target == null;
        boolean routeChanged = !java.util.Objects.equals(auxiliary.currentRouteId, target.exactRouteId);
        boolean stateRetargeted = previous != null && !previous.equals(target);
        boolean geometryRetargeted = physicalGeometryChanged(previous, target);
        // A timing retarget needs an existing cursor that has produced at least one update, plus a
        // new timing that differs from the previous target's. The first timing assignment is never
        // counted.
        boolean timingRetargeted = auxiliary.timingCursor != null && auxiliary.timingUpdate != null
            && target.routeTiming != null
            && (previous == null || !java.util.Objects.equals(previous.routeTiming, target.routeTiming));
        // The old id is shifted into previousRouteId before any lifecycle record, so the logged
        // "old=/new=" pair and snapshots show the transition.
        if (routeChanged) {
            auxiliary.previousRouteId = auxiliary.currentRouteId;
            auxiliary.currentRouteId = target.exactRouteId;
        }
        // Both fields are set so that a later release, which clears target, still leaves this
        // target as the evidence for snapshots and reactivation.
        auxiliary.target = target;
        auxiliary.lastTarget = target;
        // The last argument is true only for an exact-route owner coming back from release. A
        // physical lineage reactivation keeps its timing continuity.
        configureRouteTiming(state, auxiliary, target, updateNanos,
            auxiliary.ownershipKey.kind == RendererOwnershipKind.EXACT_ROUTE && reactivating);
        // Zeroing the release start cancels any release in progress for this auxiliary.
        auxiliary.releaseStartedNanos = 0L;
        auxiliary.ownershipLocked = true;
        if (auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) {
            auxiliary.assignmentType = reactivating ? "physical_lineage_reactivated" : "physical_lineage_same_owner";
            SAME_OWNER_UPDATES.incrementAndGet();
            if (stateRetargeted) SAME_OWNER_STATE_RETARGETS.incrementAndGet();
            if (routeChanged) {
                SAME_OWNER_ROUTE_ID_CHANGES.incrementAndGet();
                recordLifecycle("physical_lineage_route_representation_changed",
                    state, auxiliary, "old=" + auxiliary.previousRouteId + ", new=" + auxiliary.currentRouteId);
            } else if (geometryRetargeted) {
                recordLifecycle("physical_lineage_retargeted", state, auxiliary, "structural_geometry_changed");
            }
            if (timingRetargeted) {
                SAME_OWNER_TIMING_RETARGETS.incrementAndGet();
                recordLifecycle("physical_lineage_timing_retargeted", state, auxiliary, "route=" + auxiliary.currentRouteId);
            }
            // Reactivation writes two events: one specific to the lineage path and the generic
            // "route_reactivated" shared with exact routes.
            if (reactivating) {
                SAME_OWNER_REACTIVATIONS.incrementAndGet();
                recordLifecycle("physical_lineage_reactivated_during_release", state, auxiliary, "same_owner_returned");
                recordLifecycle("route_reactivated", state, auxiliary, "same_physical_owner_returned");
            }
        } else {
            auxiliary.assignmentType = reactivating ? "exact_route_reactivated" : "exact_route";
            // Every exact-route assignment counts as a lock, including reactivations, so
            // PRESENTATION_EXACT_REACTIVATED is a subset of PRESENTATION_EXACT_LOCKED.
            PRESENTATION_EXACT_LOCKED.incrementAndGet();
            if (reactivating) {
                PRESENTATION_EXACT_REACTIVATED.incrementAndGet();
                recordLifecycle("presentation_exact_reactivated", state, auxiliary, "exact_route_returned");
                recordLifecycle("route_reactivated", state, auxiliary, "exact_route_returned");
            }
        }
    }

    /**
     * Reports a structural change of the physical opening between two targets. It applies only to
     * physical-opening lineage owners and returns false when there is no previous target or when
     * either candidate has no canonical aperture.
     */
    private static boolean physicalGeometryChanged(@Nullable RendererTarget previous, RendererTarget target) {
        if (previous == null || target.ownershipKey.kind != RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) return false;
        MultipathRouteSearch.CanonicalApertureDescriptor oldAperture = canonicalAperture(previous.candidate);
        MultipathRouteSearch.CanonicalApertureDescriptor newAperture = canonicalAperture(target.candidate);
        if (oldAperture == null || newAperture == null) return false;
        MultipathRouteSearch.PhysicalApertureDescriptor oldPhysical = oldAperture.physicalAperture();
        MultipathRouteSearch.PhysicalApertureDescriptor newPhysical = newAperture.physicalAperture();
        // Double.compare treats NaN as equal to NaN but 0.0 and -0.0 as different, so an area
        // flipping sign at zero counts as changed.
        return !java.util.Objects.equals(oldPhysical.physicalStructuralApertureId(), newPhysical.physicalStructuralApertureId())
            || Double.compare(oldPhysical.physicalArea(), newPhysical.physicalArea()) != 0
            || !java.util.Objects.equals(oldPhysical.physicalMouth(), newPhysical.physicalMouth());
    }

    /**
     * Counts and logs two targets that resolved to the same owner in one parent. The reason names
     * both routes, e.g. "owner=X, routes=A/B".
     */
    private static void recordOwnershipCollision(ParentState state, RendererOwnershipKey owner,
        RendererTarget first, RendererTarget second) {
        OWNERSHIP_COLLISIONS.incrementAndGet();
        AuxiliaryState auxiliary = state.routes.get(owner);
        String reason = "owner=" + owner.stableOwnerId + ", routes="
            + first.exactRouteId + "/" + second.exactRouteId;
        // Without an existing auxiliary for the owner there is no source, buffer or epoch to
        // report. The event goes straight to the flight recorder with zeros in those fields and
        // the second target's route and lineage.
        if (auxiliary != null) {
            recordLifecycle("ownership_collision", state, auxiliary, reason);
        } else {
            SpraFlightRecorderHooks.multipathLifecycle("ownership_collision", state.groupId, state.parentSourceId,
                state.parentGeneration, 0, 0, second.exactRouteId, null, owner.kind.name().toLowerCase(),
                owner.stableOwnerId, second.physicalLineageId, "ownership_collision", 0L, 0, 0, reason);
        }
        Loggers.warn("SPRA multipath ownership collision parent={}/{} {}",
            state.parentSourceId, state.parentGeneration, reason);
    }

    record NativeListener(Vec3 position, float metersPerUnit) {}

    public record GroupRoutePresentation(String routeId,boolean selected,MultipathRouteSmoother.State state,@Nullable MultipathRouteSmoother.Envelope envelope){
        /**
         * Route id and state are required; the envelope may be null, and stateAt then returns the
         * fixed state.
         */
        public GroupRoutePresentation{Objects.requireNonNull(routeId,"routeId");Objects.requireNonNull(state,"state");}
        public GroupRoutePresentation(String routeId,boolean selected,MultipathRouteSmoother.State state){this(routeId,selected,state,null);}
        public MultipathRouteSmoother.State stateAt(long nowNanos){return envelope==null?state:envelope.at(nowNanos);}
    }

    private static void refresh(ParentState state, long gameTime, String reason) {
        // Cleared every pass; it is set again below only when an ORDINARY_R1 source could not be
        // created because of an incompatible buffer.
        state.ordinaryBufferDeferred = false;
        if (state.qualityRetiring) {
            restoreQualityParent(state);
            return;
        }
        // An early-reflection presentation expires only while unpaused; ORDINARY_R1 parents never
        // expire by time.
        boolean earlyReflectionExpired = state.presentationKind != EarlyPresentationKind.ORDINARY_R1
                && state.earlyPausedAt == 0L
                && gameTime > state.earlyExpires;
        if (state.earlyOnly
                && (!EarlyReflectionSolver.enabled() || earlyReflectionExpired)) {
            destroyEarlyParent(state.parentSourceId, state.parentGeneration, "reflection_expired_or_disabled");
            return;
        }
        // A stale audio context means the native handles no longer belong to this state, so it is
        // abandoned rather than destroyed through the backend.
        if (!audioBackend.contextCurrent(state.contextEpoch)) {
            abandonParent(state);
            return;
        }
        if (!AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)) {
            destroyParent(state.parentSourceId, state.parentGeneration, "parent_invalid");
            return;
        }
        OpenAlOperations.Result<Boolean> parentCurrent = sourceExistsResult(state.parentSourceId, "multipath.parent.exists");
        // A failed existence query is counted and retried on a later pass instead of being treated
        // as a missing parent.
        if (!parentCurrent.success()) {
            FAILED.incrementAndGet();
            return;
        }
        if (!parentCurrent.value().orElse(false)) {
            destroyParent(state.parentSourceId, state.parentGeneration, "parent_invalid");
            return;
        }
        OpenAlOperations.Result<Integer> parentReflectionBuffer;
        OpenAlOperations.Result<Integer> parentReflectionPlayback;
        if (state.earlyOnly) {
            parentReflectionBuffer = sourceInt(
                    state.parentSourceId,
                    AL10.AL_BUFFER,
                    "reflection.current_buffer"
            );
            parentReflectionPlayback = sourceInt(
                    state.parentSourceId,
                    AL10.AL_SOURCE_STATE,
                    "reflection.current_playback"
            );
            // Early-only parents live only as long as their native source keeps a buffer and has
            // not stopped.
            if (!parentReflectionBuffer.success()
                    || !parentReflectionPlayback.success()
                    || parentReflectionBuffer.value().orElse(0) == 0
                    || parentReflectionPlayback.requireValue() == AL10.AL_STOPPED) {
                destroyEarlyParent(
                        state.parentSourceId,
                        state.parentGeneration,
                        "reflection_parent_stopped_or_buffer_unavailable"
                );
                return;
            }
            var invalidRoutes = state.routes.values().iterator();
            while (invalidRoutes.hasNext()) {
                var auxiliary = invalidRoutes.next();
                if (forgetRecycledAllocation(state, auxiliary)) {
                    invalidRoutes.remove();
                    continue;
                }
                if (auxiliary.target != null && auxiliary.target.early.receiving()) {
                    // Missing prefix evidence does not by itself retire the route.
                    boolean prefixAdmissible = SoundPhysicsMod.CONFIG.quality.policy().multipath()
                            && SoundPhysicsMod.CONFIG.quality.policy().opening().apertureEnabled()
                            && (auxiliary.target.early.prefixEvidence() == null
                            || auxiliary.target.early.prefixEvidence().nativeCurrent());
                    if (!prefixAdmissible) {
                        destroyAuxiliary(state, auxiliary, "reflection_prefix_disabled");
                        invalidRoutes.remove();
                        continue;
                    }
                }
                // A route bound to a buffer the parent no longer plays is torn down and its timing
                // re-armed as a replacement target, so it restarts aligned to the new buffer.
                if (auxiliary.bufferId != 0
                        && auxiliary.bufferId != parentReflectionBuffer.requireValue()) {
                    destroyAuxiliary(state, auxiliary, "reflection_buffer_replaced");
                    configureRouteTiming(state, auxiliary, auxiliary.target, gameTime, true);
                }
            }
            state.parentMirror.confirmPlaybackState(parentReflectionPlayback.requireValue());
            // While the parent is paused, every route source is paused to match and the rest of
            // the pass is skipped; a route whose pause fails is destroyed so it cannot keep
            // sounding.
            if (parentReflectionPlayback.requireValue() == AL10.AL_PAUSED) {
                for (var auxiliary : state.routes.values()) {
                    if (auxiliary.sourceId != 0 && auxiliary.playbackState != AL10.AL_PAUSED) {
                        var paused = checkedRun(
                                "reflection.pause",
                                () -> audioBackend.pause(auxiliary.sourceId)
                        );
                        if (!paused.success()) {
                            destroyAuxiliary(state, auxiliary, "reflection_pause_failed");
                        } else {
                            auxiliary.confirmPlaybackState(AL10.AL_PAUSED);
                        }
                    }
                }
                return;
            }
        }
        if (pendingPhysicalCleanup(state)) {
            // Drains at most four pending cleanups; if this parent still has some, physical
            // confirmation is withdrawn and the pass waits for a later one.
            drainPendingCleanup(4, state.contextEpoch);
            if (pendingPhysicalCleanup(state)) {
                invalidatePhysicalConfirmation(state);
                return;
            }
        }
        if (state.nativePublication != null) {
            PropellerGroupControlEpoch.NativePublication current =
                    PropellerGroupControlEpoch.currentNativePublication(
                            state.groupPresentation.ownerGroupId(), state.parentSourceId,
                            state.parentGeneration, state.nativePublication);
            // A missing publication means another authority took over; the parent is destroyed
            // only once its routes have fully faded.
            if (current == null) {
                if (reduceAuxiliaries(state, null, 0.0F, gameTime)) {
                    destroyParent(
                            state.parentSourceId,
                            state.parentGeneration,
                            "physical_transfer_authority_replaced"
                    );
                }
                return;
            }
            if (current.control().groupPresentation() != state.groupPresentation) {
                PropellerGroupTransportControl control = current.control();
                // The new presentation is adopted only after existing routes have been reduced to
                // it; until then the old presentation stays in force.
                if (!reduceAuxiliaries(
                        state,
                        control.groupPresentation(),
                        control.renderPlan().monitorMode().portalScalar(),
                        gameTime
                )) {
                    return;
                }
                state.updateSequence++;
                state.nativePublication = current;
                state.groupPresentation = control.groupPresentation();
                state.physicalSourcePosition = current.sourcePosition();
                state.listenerPosition = current.listenerPosition();
                state.airAbsorption = control.airAbsorption();
                // The two cutoff multipliers are combined and clamped into 0..1, e.g. 0.8 × 1.5 =
                // 1.2 becomes 1.0.
                state.spectralCeiling = Mth.clamp(
                        control.farFieldCutoffMultiplier() * control.distantTerrainCutoffMultiplier(),
                        0.0F,
                        1.0F
                );
                state.monitorMode = control.renderPlan().monitorMode();
                state.portalMonitorScalar = state.monitorMode.portalScalar();
                reconcileTargets(
                        state,
                        control.renderPlan(),
                        current.listenerPosition(),
                        null,
                        gameTime
                );
                // Marks that the direct body for the new publication still needs to be written to
                // the parent.
                state.nativeBodyPending = true;
            }
        }
        // A pending native body is written directly only when no transfer or direct envelope will
        // write the parent below.
        if (state.nativeBodyPending
                && state.groupPresentation.transfer() == null
                && state.groupPresentation.direct() == null) {
            PropellerGroupTransportControl control =
                    state.nativePublication.control().atPresentationTime(gameTime);
            SpraFlightRecorderEvent.OpenAlWriteAction directWrite = audioBackend.applyParentDirect(
                    state.parentSourceId,
                    state.parentGeneration,
                    control.environmentalDirectGain() * state.monitorMode.directScalar(),
                    control.environmentalDirectCutoff(),
                    state.category,
                    state.sound
            );
            if (!directWrite.succeeded()) {
                invalidatePhysicalConfirmation(state);
                return;
            }
            if (!PropellerGroupControlEpoch.confirmDirect(
                    state.groupPresentation.ownerGroupId(),
                    state.parentSourceId,
                    state.parentGeneration,
                    gameTime,
                    control.environmentalDirectGain(),
                    control.environmentalDirectCutoff(),
                    state.groupPresentation
            )) {
                return;
            }
            state.nativeBodyPending = false;
        }
        if (state.groupPresentation != null
                && state.groupPresentation.transfer() != null) {
            GroupPresentation presentation = state.groupPresentation;
            if (!presentation.transfer().currentConfiguration()
                    || !PropellerGroupControlEpoch.ownsPresentation(
                            presentation.ownerGroupId(),
                            state.parentSourceId,
                            state.parentGeneration,
                            presentation
                    )) {
                if (reduceAuxiliaries(state, null, 0.0F, gameTime)) {
                    destroyParent(
                            state.parentSourceId,
                            state.parentGeneration,
                            "physical_transfer_authority_replaced"
                    );
                }
                return;
            }
            // A confirmed paused parent keeps its current writes until playback resumes.
            if (state.parentMirror.playbackStateConfirmed
                    && state.parentMirror.playbackState == AL10.AL_PAUSED) {
                return;
            }
        }
        if (state.groupPresentation != null
                && (state.groupPresentation.transfer() != null
                        || state.groupPresentation.direct() != null)) {
            if (!reduceAuxiliaries(
                    state,
                    state.groupPresentation,
                    state.portalMonitorScalar,
                    gameTime
            )) {
                return;
            }
            if (state.groupPresentation.transfer() != null) {
                PropellerDirectClearingResponse.Value body =
                        state.groupPresentation.bodyAt(gameTime);
                SpraFlightRecorderEvent.OpenAlWriteAction directWrite = audioBackend.applyParentDirect(
                        state.parentSourceId,
                        state.parentGeneration,
                        body.gain() * state.monitorMode.directScalar(),
                        body.cutoff(),
                        state.category,
                        state.sound
                );
                if (!directWrite.succeeded()) {
                    invalidatePhysicalConfirmation(state);
                    return;
                }
                if (!PropellerGroupControlEpoch.confirmDirect(
                        state.groupPresentation.ownerGroupId(),
                        state.parentSourceId,
                        state.parentGeneration,
                        gameTime,
                        body.gain(),
                        body.cutoff(),
                        state.groupPresentation
                )) {
                    return;
                }
            }
        }
        if (state.groupPresentation != null && state.groupPresentation.direct() != null) {
            PropellerDirectClearingResponse.Envelope directEnvelope = state.groupPresentation.direct();
            if (!directEnvelope.currentConfiguration()
                    || !PropellerGroupControlEpoch.ownsDirectPresentation(
                            directEnvelope.ownerGroupId(),
                            state.parentSourceId,
                            state.parentGeneration,
                            directEnvelope
                    )) {
                recordDirectWithdrawal(
                        state,
                        gameTime,
                        directEnvelope.currentConfiguration()
                                ? "group_authority_replaced"
                                : "configuration_changed"
                );
                state.groupPresentation = null;
                state.nativePublication = null;
            } else if (state.parentMirror.playbackStateConfirmed
                    && state.parentMirror.playbackState == AL10.AL_PAUSED) {
                // A confirmed paused parent keeps its last direct write.
            } else {
                PropellerDirectClearingResponse.Value direct =
                        directEnvelope.at(Math.max(gameTime, state.lastDirectRefreshNanos));
                SpraFlightRecorderEvent.OpenAlWriteAction directWrite = audioBackend.applyParentDirect(
                        state.parentSourceId,
                        state.parentGeneration,
                        direct.gain() * state.monitorMode.directScalar(),
                        direct.cutoff(),
                        state.category,
                        state.sound
                );
                if (directWrite.succeeded()) {
                    state.lastDirectRefreshNanos = Math.max(gameTime, state.lastDirectRefreshNanos);
                    PropellerGroupControlEpoch.confirmDirect(
                            directEnvelope.ownerGroupId(),
                            state.parentSourceId,
                            state.parentGeneration,
                            state.lastDirectRefreshNanos,
                            direct.gain(),
                            direct.cutoff(),
                            state.groupPresentation
                    );
                }
                SpraFlightRecorderHooks.directPresentation(
                        state.groupId,
                        state.parentSourceId,
                        state.parentGeneration,
                        state.groupPresentation.presentationEpoch(),
                        directEnvelope,
                        direct,
                        state.monitorMode.directScalar(),
                        Math.max(gameTime, state.lastDirectRefreshNanos),
                        directWrite,
                        reason
                );
            }
        }

        // Fallback attack and release times in milliseconds when no configuration is loaded.
        int attackMs = SoundPhysicsMod.CONFIG == null
                ? 75 : SoundPhysicsMod.CONFIG.multipathRouteAttackMs.get();
        int releaseMs = SoundPhysicsMod.CONFIG == null
                ? 150 : SoundPhysicsMod.CONFIG.multipathRouteReleaseMs.get();
        if (state.groupPresentation != null
                && state.routes.values().stream().anyMatch(
                        route -> spectralRole(route.target))) {
            // The backend air convention is queried once per parent and cached; a failed query
            // leaves it null and is retried on the next pass.
            if (state.spectralBackendConvention == null) {
                OpenAlOperations.Result<PhysicalPortalSpectralTransport.NativeAirConvention> convention =
                        checkedValue("multipath.spectral.backend", audioBackend::nativeAirConvention);
                state.spectralBackendConvention = convention.success()
                        ? convention.requireValue()
                        : null;
            }
            OpenAlOperations.Result<NativeListener> spectralListener = recordRendererRead(checkedValue(
                    "multipath.spectral.listener", audioBackend::listenerSpectralControls));
            state.nativeListener = spectralListener.success()
                    ? spectralListener.value().orElse(null)
                    : null;
        }
        List<RendererOwnershipKey> releasedKeys = new ArrayList<>();
        for (AuxiliaryState auxiliary : state.routes.values()) {
            RendererTarget target = auxiliary.target;
            GroupRoutePresentation groupRoute = state.groupPresentation == null ? null
                    : state.groupPresentation.route(auxiliary.currentRouteId);
            // Under a group presentation every route must appear in it; a route that still had a
            // target yet is missing counts as a failure.
            if (state.groupPresentation != null && groupRoute == null) {
                if (target != null) {
                    FAILED.incrementAndGet();
                }
                destroyAuxiliary(
                        state,
                        auxiliary,
                        target == null ? "group_presentation_released" : "group_presentation_target_missing"
                );
                releasedKeys.add(auxiliary.ownershipKey);
                continue;
            }
            Vec3 position = target == null
                    ? auxiliary.smoother == null
                    ? state.physicalSourcePosition : auxiliary.smoother.position()
                    : target.targetPosition;
            double gain = target != null && auxiliary.earlyState == EarlyState.ACTIVE
                    ? target.targetGain : 0.0;
            double cutoff = target == null ? auxiliary.smoother == null
                    ? 1.0 : auxiliary.smoother.cutoff() : target.boundedTargetCutoff;
            double routeAir = target == null ? auxiliary.smoother == null
                    ? 0.0 : auxiliary.smoother.routeAir() : target.targetRouteAir;
            auxiliary.previousPosition = auxiliary.smoother == null ? position : auxiliary.smoother.position();
            // Routes named by a group presentation take their state from it rather than from local
            // smoothing.
            auxiliary.smoother = groupRoute == null
                    ? MultipathRouteSmoother.advance(
                    auxiliary.smoother,
                    gameTime,
                    gain,
                    cutoff,
                    routeAir,
                    position,
                    attackMs,
                    releaseMs
            )
                    : state.groupPresentation.stateAt(auxiliary.currentRouteId, gameTime);
            if (state.earlyOnly && target != null) {
                // Early-only routes keep the smoothed gain but snap cutoff and position to the
                // target and drop route air.
                auxiliary.smoother = new MultipathRouteSmoother.State(
                        auxiliary.smoother.gain(),
                        target.boundedTargetCutoff,
                        0.0,
                        target.targetPosition,
                        gameTime
                );
            }
            if (target != null && target.candidate != null) {
                auxiliary.smoother = constrainPresentation(
                        auxiliary.smoother,
                        target.presentationConstraint,
                        target.candidate.mouthConstraint()
                );
            }
            boolean newlyCreated = false;
            // A source is created only for an active route with audible gain, and for early-only
            // parents only once its timing gain is positive.
            if (auxiliary.sourceId == 0
                    && target != null
                    && auxiliary.earlyState == EarlyState.ACTIVE
                    && target.targetGain > 1.0e-6
                    && (!state.earlyOnly || timingGain(auxiliary, gameTime) > 0.0)) {
                auxiliary.sourceId = createSource(state, auxiliary, reason, gameTime);
                newlyCreated = auxiliary.sourceId != 0;
                // An ORDINARY_R1 route rejected for buffer incompatibility is dropped and the
                // parent is flagged to defer, instead of retrying every pass.
                if (auxiliary.sourceId == 0
                        && state.presentationKind == EarlyPresentationKind.ORDINARY_R1
                        && auxiliary.incompatibleBuffer) {
                    state.ordinaryBufferDeferred = true;
                    auxiliary.incompatibleBuffer = false;
                    releasedKeys.add(auxiliary.ownershipKey);
                    continue;
                }
            }
            if (auxiliary.sourceId != 0 && !newlyCreated && !updateSource(state, auxiliary, gameTime)) {
                destroyAuxiliary(state, auxiliary, "update_failed");
            }
            if (target == null || auxiliary.earlyState != EarlyState.ACTIVE) {
                // A released route is destroyed only after both the full release time has elapsed
                // and its smoothed state has reached silence.
                if (auxiliary.releaseStartedNanos > 0L
                        && gameTime - auxiliary.releaseStartedNanos >= releaseMs * 1_000_000L
                        && MultipathRouteSmoother.released(auxiliary.smoother)) {
                    destroyAuxiliary(state, auxiliary, "route_released");
                    releasedKeys.add(auxiliary.ownershipKey);
                }
            }
        }
        // Removal is deferred until after iteration so the map is not modified while it is being
        // walked.
        releasedKeys.forEach(state.routes::remove);
        if (state.earlyOnly) {
            for (AuxiliaryState auxiliary : state.routes.values()) {
                recordEarlyPresentation(
                        state,
                        auxiliary,
                        gameTime,
                        auxiliary.earlyState != EarlyState.ACTIVE,
                        auxiliary.earlyState != EarlyState.ACTIVE ? "reflection_search_release" : "none"
                );
            }
            SoundPhysics.refreshEarlyFallback(state.parentSourceId, state.parentGeneration);
        }
        confirmPhysicalPresentation(state, gameTime);
        // A parent with no routes is unregistered unless a direct envelope still needs refreshing;
        // two-argument remove only drops this exact state.
        if (state.routes.isEmpty()
                && (state.groupPresentation == null
                || state.groupPresentation.direct() == null)) {
            (state.earlyOnly ? EARLY_PARENTS : PARENTS).remove(state.parentSourceId, state);
        }
    }

    private static void configureRouteTiming(
            ParentState parent,
            AuxiliaryState auxiliary,
            RendererTarget target,
            long gameTime,
            boolean replacementTarget
    ) {
        // ORDINARY_R1 routes carry no excess-delay timing, so any cursor is reset and dropped.
        if (parent.presentationKind == EarlyPresentationKind.ORDINARY_R1) {
            if (auxiliary.timingCursor != null) {
                auxiliary.timingCursor.reset();
            }
            auxiliary.timingCursor = null;
            auxiliary.timingUpdate = null;
            return;
        }
        RendererTimingTarget validatedTarget = target == null ? null : target.routeTiming;
        if (validatedTarget == null) {
            if (auxiliary.timingCursor != null) {
                auxiliary.timingCursor.reset();
            }
            auxiliary.timingCursor = null;
            auxiliary.timingUpdate = null;
            return;
        }
        if (auxiliary.timingCursor == null) {
            auxiliary.timingCursor = new RouteExcessDelayCursor();
            // A fresh cursor always needs an activation, never a retarget.
            replacementTarget = true;
        }
        MultipathRouteTimingPlan.Target timingTarget = validatedTarget.target;
        // Physical-opening routes key their timing by the stable owner id so lineage survives
        // route id changes.
        if (auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) {
            timingTarget = new MultipathRouteTimingPlan.Target(
                    auxiliary.ownershipKey.stableOwnerId,
                    validatedTarget.target.routeLength(),
                    validatedTarget.target.directLength(),
                    validatedTarget.target.excessLength(),
                    validatedTarget.target.excessDelaySeconds()
            );
        }
        if (replacementTarget || auxiliary.timingUpdate == null) {
            // The epoch wraps from Long.MAX_VALUE to 1, so zero is never issued.
            long nextEpoch = parent.nextRouteTimingEpoch == Long.MAX_VALUE
                    ? 1L : parent.nextRouteTimingEpoch + 1L;
            parent.nextRouteTimingEpoch = nextEpoch;
            auxiliary.timingUpdate = auxiliary.timingCursor.activate(
                    validatedTarget.voiceKey,
                    timingTarget,
                    validatedTarget.receiveTimeSeconds,
                    validatedTarget.directEmissionTimeSeconds,
                    nextEpoch,
                    gameTime
            );
        } else {
            auxiliary.timingUpdate = auxiliary.timingCursor.retarget(
                    timingTarget,
                    validatedTarget.receiveTimeSeconds,
                    validatedTarget.directEmissionTimeSeconds,
                    gameTime
            );
        }
    }

    // A parent holds at most four auxiliary routes.
    private static List<RendererTarget> admitNewTargets(
            ParentState state,
            List<RendererTarget> orderedTargets,
            String releaseReason
    ) {
        if (orderedTargets.isEmpty()) {
            // An empty target list admits nothing and releases no routes.
            return List.of();
        }
        int activeCount = countActiveOwned(state);
        // Four minus the routes that still have a target; released routes without a target do not
        // count against the budget here, so a parent full of fading routes can still admit up to
        // four.
        int admitBudget = Math.max(0, MAX_AUXILIARIES_PER_PARENT - activeCount);
        int requestedAdmissions = Math.min(orderedTargets.size(), admitBudget);
        if (requestedAdmissions == 0) {
            return List.of();
        }
        // Released routes still occupy slots in the map, so free capacity is measured against the
        // whole map, not the active count.
        int freeAfterDeadRelease = MAX_AUXILIARIES_PER_PARENT - state.routes.size();
        // Example: two active and two fading routes give a budget of two but no free slot, so two
        // releases are needed.
        int neededSilentReleases = Math.max(0, requestedAdmissions - freeAfterDeadRelease);
        if (neededSilentReleases > 0) {
            // Fully silent released routes are evicted first, so no audible tail is cut while a
            // silent one could go instead.
            destroyReleasesForCapacity(state, neededSilentReleases, true, releaseReason);
        }
        // Recomputed after the silent pass because it may have freed fewer slots than requested.
        int stillNeededReleases = Math.max(
                0,
                requestedAdmissions - (MAX_AUXILIARIES_PER_PARENT - state.routes.size())
        );
        if (stillNeededReleases > 0) {
            // Only if silent routes were not enough are still-audible releasing routes cut short.
            destroyReleasesForCapacity(state, stillNeededReleases, false, releaseReason);
        }
        int freeAfterCapacityRelease = Math.max(0, MAX_AUXILIARIES_PER_PARENT - state.routes.size());
        // Admission can still fall short if too few released routes existed; the earliest targets
        // in the given order win.
        int admitted = Math.min(requestedAdmissions, freeAfterCapacityRelease);
        return List.copyOf(orderedTargets.subList(0, admitted));
    }

    private static int countActiveOwned(ParentState state) {
        return (int) state.routes.values().stream().filter(route -> route.target != null).count();
    }

    private static void destroyReleasesForCapacity(
            ParentState state,
            int count,
            boolean silentOnly,
            String reason
    ) {
        if (count <= 0) {
            return;
        }
        List<AuxiliaryState> candidates = state.routes.values().stream()
                .filter(route -> route.target == null)
                .filter(route -> !silentOnly || MultipathRouteSmoother.released(route.smoother))
                .sorted(Comparator.comparingLong((AuxiliaryState route) -> route.releaseStartedNanos > 0L
                                ? route.releaseStartedNanos : Long.MAX_VALUE)
                        .thenComparingLong(route -> route.createdNanos)
                        .thenComparing(route -> route.currentRouteId))
                .toList();
        int released = 0;
        for (AuxiliaryState candidate : candidates) {
            if (released >= count) {
                break;
            }
            // Skips a candidate whose key now maps to a different route object, so only the exact
            // snapshot entry is destroyed and removed.
            if (state.routes.get(candidate.ownershipKey) != candidate) {
                continue;
            }
            destroyAuxiliary(state, candidate, reason);
            state.routes.remove(candidate.ownershipKey, candidate);
            released++;
        }
    }

    @Nullable
    private static RouteExcessDelayCursor.Update advanceRouteTiming(AuxiliaryState auxiliary, long nowNanos) {
        if (auxiliary.timingCursor == null) {
            return null;
        }
        auxiliary.timingUpdate = auxiliary.timingCursor.advance(nowNanos);
        return auxiliary.timingUpdate;
    }

    /**
     * Without a timing cursor the route plays at full timing gain (1.0).
     */
    private static double timingGain(AuxiliaryState auxiliary, long nowNanos) {
        RouteExcessDelayCursor.Update timing = advanceRouteTiming(auxiliary, nowNanos);
        return timing == null ? 1.0 : timing.timingGain();
    }

    /**
     * Creates an auxiliary source mirroring the parent's buffer and attenuation, positioned on the route.
     * Returns the new source id, or 0 when nothing was created; provisional sources are rolled back.
     */
    private static int createSource(ParentState state, AuxiliaryState auxiliary, String reason, long nowNanos) {
        // Both the context epoch and the parent generation must still match; a stale parent or a
        // replaced context creates nothing.
        if (audioBackend.contextCurrent(state.contextEpoch)
                && AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)) {
            int sourceId = 0;
            long allocationEpoch = 0L;
            boolean committed = false;
            try {
                // Snapshot of the parent source's OpenAL parameters.
                OpenAlOperations.Result<Integer> bufferResult = sourceInt(state.parentSourceId, 4105,
                        "multipath.parent.buffer");
                OpenAlOperations.Result<Integer> loopingResult = sourceInt(state.parentSourceId, 4103,
                        "multipath.parent.looping");
                OpenAlOperations.Result<Float> referenceResult = sourceFloat(state.parentSourceId, 4128,
                        "multipath.parent.reference");
                OpenAlOperations.Result<Float> maximumResult = sourceFloat(state.parentSourceId, 4131,
                        "multipath.parent.maximum");
                OpenAlOperations.Result<Float> rolloffResult = sourceFloat(state.parentSourceId, 4129,
                        "multipath.parent.rolloff");
                OpenAlOperations.Result<Float> minimumGainResult = sourceFloat(state.parentSourceId, 4109,
                        "multipath.parent.minimum_gain");
                OpenAlOperations.Result<Float> maximumGainResult = sourceFloat(state.parentSourceId, 4110,
                        "multipath.parent.maximum_gain");
                OpenAlOperations.Result<Float> pitchResult = sourceFloat(state.parentSourceId, 4099,
                        "multipath.parent.pitch");
                OpenAlOperations.Result<Float> parentGainResult = sourceFloat(state.parentSourceId, 4106,
                        "multipath.parent.gain");
                OpenAlOperations.Result<Integer> offsetResult = sourceInt(state.parentSourceId, 4133,
                        "multipath.parent.offset");
                OpenAlOperations.Result<Integer> parentStateResult = sourceInt(state.parentSourceId, 4112,
                        "multipath.parent.state");
                // Every read must succeed and a buffer must be attached (id 0 means none);
                // otherwise there is nothing to mirror.
                if (successful(bufferResult, loopingResult, referenceResult, maximumResult, rolloffResult,
                        minimumGainResult, maximumGainResult, pitchResult, parentGainResult, offsetResult,
                        parentStateResult)
                        && bufferResult.value().orElse(0) != 0) {
                    int buffer = bufferResult.requireValue();
                    int looping = loopingResult.requireValue();
                    float reference = referenceResult.requireValue();
                    float maximum = maximumResult.requireValue();
                    float rolloff = rolloffResult.requireValue();
                    float pitch = pitchResult.requireValue();
                    float parentGain = parentGainResult.requireValue();
                    int parentState = parentStateResult.requireValue();
                    state.parentMirror.confirmCreation(buffer, looping, pitch, parentGain, reference, maximum, rolloff,
                            parentState);
                    // Checked again after the reads, because the context or the parent generation
                    // may have changed while they ran.
                    if (audioBackend.contextCurrent(state.contextEpoch)
                            && AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)) {
                        if (state.earlyOnly && state.presentationKind != null
                                && !earlyBufferCompatible(state.presentationKind, buffer)) {
                            // Only ORDINARY_R1 marks the buffer incompatible and defers the
                            // capability; other kinds just decline.
                            if (state.presentationKind == EarlyPresentationKind.ORDINARY_R1) {
                                auxiliary.incompatibleBuffer = true;
                                earlyCapability = "ordinary_multichannel_deferred";
                            }
                            return 0;
                        }
                        if (!admitOptionalSource(state.contextEpoch)) {
                            return 0;
                        }
                        // Taken before the reservation so the same epoch keys EARLY_ALLOCATIONS,
                        // the environment calls and any rollback.
                        allocationEpoch = NEXT_ALLOCATION_EPOCH.incrementAndGet();
                        int[] generatedId = new int[1];
                        if (state.earlyOnly) {
                            // The ceiling checks and the insert must be atomic together; the
                            // concurrent collections alone would let two callers both pass a size
                            // check.
                            synchronized (EARLY_ALLOCATIONS) {
                                if (state.presentationKind == EarlyPresentationKind.ORDINARY_R1
                                        && ordinaryR1AllocatedSlots() >= ordinaryR1AdmissionCeiling()) {
                                    return 0;
                                }
                                if (EARLY_ALLOCATIONS.size() >= earlyTargetCapacity()) {
                                    return 0;
                                }
                                // Once reserved, every later early return goes through the finally
                                // block, which releases or rolls back this epoch.
                                EARLY_ALLOCATIONS.put(allocationEpoch, state.contextEpoch);
                                if (state.presentationKind == EarlyPresentationKind.ORDINARY_R1) {
                                    ORDINARY_R1_ALLOCATIONS.add(allocationEpoch);
                                }
                            }
                        }
                        // The id is also captured into generatedId so it can still be released
                        // when the result is reported as failed.
                        OpenAlOperations.Result<Integer> generated = recordRendererWrite(checkedValue("multipath.auxiliary.generate",
                                () -> {
                            generatedId[0] = audioBackend.createSource();
                            return generatedId[0];
                        }));
                        // A zero id is treated as a failed generation even when the call itself
                        // succeeded.
                        if (generated.success()
                                && generated.value().orElse(0) != 0) {
                            sourceId = generated.requireValue();
                            // Effectively-final copy for the play lambda, since sourceId is
                            // reassigned below.
                            int provisionalSourceId = sourceId;
                            if (!audioBackend.contextCurrent(state.contextEpoch)) {
                                return 0;
                            }
                            // An id still owned by a pending entry must not be touched here;
                            // clearing sourceId keeps the finally block from rolling it back and
                            // only releases the reservation.
                            if (pendingOwnsSourceId(sourceId)) {
                                OpenAlDiagnostics.recordRendererAllocationMismatch();
                                sourceId = 0;
                                return 0;
                            }
                            if (state.earlyOnly && audioBackend.sourceSpatializeSupported()
                                    && !setSourceInt(sourceId, 4628, 1, "reflection.spatialize_authored_pcm")) {
                                return 0;
                            }
                            if (state.earlyOnly && (!setSourceInt(sourceId, 131083, 0,
                                    "reflection.explicit_wet_distance")
                                    || !setSourceInt(sourceId, 131084, 0, "reflection.explicit_wet_spectrum"))) {
                                return 0;
                            }
                            // Negative parent offsets are clamped to 0.
                            int parentOffset = Math.max(0, offsetResult.requireValue());
                            int offset = parentOffset;
                            int timedFrames = 0;
                            int timedFrequency = 0;
                            if (auxiliary.timingCursor != null) {
                                OpenAlOperations.Result<Integer> frequencyResult = bufferInt(buffer, 8193,
                                        "multipath.route_timing.frequency");
                                int frames = bufferFrames(buffer);
                                // Reads as: frequency failed, or a non-early route that is not
                                // looping, or an empty buffer. Timed non-early routes therefore
                                // require a looping buffer.
                                if (!frequencyResult.success() || !state.earlyOnly && looping != 1 || frames <= 0) {
                                    return 0;
                                }
                                timedFrames = frames;
                                timedFrequency = frequencyResult.requireValue();
                                double delay = advanceRouteTiming(auxiliary, nowNanos).actualDelaySeconds();
                                // Non-looping early sources lag the parent linearly; looping ones wrap in the buffer.
                                offset = state.earlyOnly && looping != 1
                                        ? parentOffset
                                        - (int) Math.round(delay * frequencyResult.requireValue() * pitch)
                                        : delayedLoopOffset(parentOffset, frames,
                                        frequencyResult.requireValue(), pitch, delay);
                                // A non-looping source whose delayed start falls before the buffer
                                // start is not created.
                                if (offset < 0) {
                                    return 0;
                                }
                            }
                            // Any failed write short-circuits the rest and falls through to return
                            // 0, so the provisional source is rolled back.
                            if (setSourceInt(sourceId, 4105, buffer, "multipath.auxiliary.buffer")
                                    && setSourceInt(sourceId, 4103, looping, "multipath.auxiliary.looping")
                                    && setSourceInt(sourceId, 514, 0, "multipath.auxiliary.relative")
                                    && setSourceFloat(sourceId, 4128, reference, "multipath.auxiliary.reference")
                                    && setSourceFloat(sourceId, 4131, maximum, "multipath.auxiliary.maximum")
                                    && setSourceFloat(sourceId, 4129, state.earlyOnly ? 0.0F : rolloff,
                                    "multipath.auxiliary.rolloff") && setSourceFloat(sourceId, 4109,
                                    state.earlyOnly ? 0.0F : minimumGainResult.requireValue(),
                                    "multipath.auxiliary.minimum_gain") && setSourceFloat(sourceId, 4110,
                                    maximumGainResult.requireValue(), "multipath.auxiliary.maximum_gain")
                                    && setSourceFloat(sourceId, 4099, pitch, "multipath.auxiliary.pitch")
                                    && setSourceInt(sourceId, 4133, offset, "multipath.auxiliary.offset")) {
                                Vec3 position = auxiliary.smoother.position();
                                if (!setSourcePosition(sourceId, position, "multipath.auxiliary.position")) {
                                    SpraFlightRecorderHooks.multipathPresentation(state.groupId, state.parentSourceId,
                                            state.parentGeneration, auxiliary.currentRouteId, auxiliary.previousRouteId,
                                            ownershipKind(auxiliary), auxiliary.ownershipKey.stableOwnerId,
                                            physicalLineageId(auxiliary), assignmentType(auxiliary), sourceId,
                                            allocationEpoch,
                                            auxiliary.target == null ? null : auxiliary.target.targetPosition, position,
                                            null, parentGain, null, null, null, null, pitch, null, null, null, null,
                                            SpraFlightRecorderEvent.OpenAlWriteAction.FAILED, null, null, null, false,
                                            "auxiliary_position_write_failed", mouthConstraint(auxiliary),
                                            listenerImage(auxiliary));
                                    return 0;
                                }
                                // Compensation is the ratio between attenuation at the real source
                                // distance and at the route position, so moving the source along
                                // the route does not change loudness by distance alone.
                                double physicalDistance = state.physicalSourcePosition.distanceTo(state.listenerPosition);
                                // Clamped to 0.01 so a route position on the listener never gives
                                // a zero distance.
                                double apparentDistance = Math.max(0.01, position.distanceTo(state.listenerPosition));
                                double apparentAttenuation = linearAttenuation(apparentDistance, reference, maximum,
                                        rolloff);
                                double physicalAttenuation = linearAttenuation(physicalDistance, reference, maximum,
                                        rolloff);
                                float distanceCompensation = (float) transportPositionCompensation(physicalAttenuation,
                                        apparentAttenuation);
                                if (state.earlyOnly) {
                                    distanceCompensation = (float) earlySourceRangeGain(state, auxiliary, reference,
                                            maximum, rolloff);
                                }
                                float timingGain = (float) timingGain(auxiliary, nowNanos);
                                // The source is still created, but silent until the early bundle
                                // for this route is ready.
                                if (state.earlyOnly && !earlyBundleReady(state, auxiliary.currentRouteId)) {
                                    timingGain = 0.0F;
                                }
                                // A negative parent gain is clamped to 0 before scaling.
                                float auxiliaryGain = Math.max(0.0F, parentGain) * distanceCompensation * timingGain;
                                if (!setSourceFloat(sourceId, 4106, auxiliaryGain, "multipath.auxiliary.gain")) {
                                    SpraFlightRecorderHooks.multipathPresentation(state.groupId, state.parentSourceId,
                                            state.parentGeneration, auxiliary.currentRouteId, auxiliary.previousRouteId,
                                            ownershipKind(auxiliary), auxiliary.ownershipKey.stableOwnerId,
                                            physicalLineageId(auxiliary), assignmentType(auxiliary), sourceId,
                                            allocationEpoch,
                                            auxiliary.target == null ? null : auxiliary.target.targetPosition, position,
                                            position, parentGain, distanceCompensation, timingGain, auxiliaryGain, null,
                                            pitch, pitch, null, null, null,
                                            SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN,
                                            SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                                            SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN, null, false,
                                            "auxiliary_gain_write_failed", mouthConstraint(auxiliary),
                                            listenerImage(auxiliary));
                                    return 0;
                                }
                                // The output monitor scalar scales both the route sends and the
                                // route gain, together with the portal monitor scalar.
                                float outputMonitor = outputMonitorScalar(state, nowNanos);
                                float[] routeSends = monitoredRouteSends(routeSendGains(state, auxiliary),
                                        state.portalMonitorScalar * outputMonitor);
                                float[] routeCutoffs = routeSendCutoffs(state, auxiliary);
                                float routeGain = (float) (state.earlyOnly ? boundedEarlyGain(state, auxiliary)
                                        : auxiliary.smoother.gain()) * state.portalMonitorScalar * outputMonitor;
                                float routeCutoff = (float) auxiliary.smoother.cutoff();
                                // Early sources use one computed cutoff for all four send cutoffs.
                                if (state.earlyOnly) {
                                    routeCutoff = earlyHf(state, auxiliary, reference, rolloff);
                                    routeCutoffs = filled4(routeCutoff);
                                }
                                float routeAir = (float) auxiliary.smoother.routeAir();
                                PhysicalPortalSpectralTransport.Result spectral = spectralTransport(state, auxiliary,
                                        position, reference, rolloff);
                                // A spectral transport result overrides the smoothed cutoff and
                                // air, and keeps native send loss in the per-send cutoffs.
                                if (spectral != null) {
                                    routeCutoff = spectral.submittedHf();
                                    routeAir = spectral.submittedNativeAir();
                                    preserveNativeSendLoss(routeCutoffs, spectral);
                                }
                                float routeLowFrequencyGain = auxiliary.target == null ? 1.0F
                                        : (float) auxiliary.target.lowFrequencyGain;
                                // Band-pass for physical portal roles and early sources with a
                                // target; low-pass otherwise, including when there is no target.
                                EfxResourceManager.FilterKind routeFilterKind = auxiliary.target != null
                                        && (auxiliary.target.physicalPortalRole || state.earlyOnly)
                                        ? EfxResourceManager.FilterKind.BANDPASS : EfxResourceManager.FilterKind.LOWPASS;
                                if (state.earlyOnly
                                        ? !audioBackend.applyReflectionEnvironment(sourceId, allocationEpoch, routeGain,
                                        routeCutoff, routeSends, routeCutoffs, routeLowFrequencyGain)
                                        : !audioBackend.applyEnvironment(sourceId, allocationEpoch, routeGain,
                                        routeCutoff, routeAir, routeSends, routeCutoffs, routeLowFrequencyGain,
                                        routeFilterKind)) {
                                    return 0;
                                }
                                // Start playback only when the parent is playing.
                                if (parentState == 4114 && !checkedRun("multipath.auxiliary.play",
                                        () -> audioBackend.play(provisionalSourceId)).success()) {
                                    return 0;
                                }
                                auxiliary.confirmPosition(position);
                                // Only the attenuation parameters are kept; the gain field is
                                // zero.
                                auxiliary.copiedAttenuation = new ParentPresentation(0.0F, reference, maximum, rolloff);
                                auxiliary.spectralTransport = spectral;
                                auxiliary.confirmPitch(pitch);
                                auxiliary.confirmGain(auxiliaryGain);
                                auxiliary.confirmEnvironment(routeGain, routeCutoff, routeAir, routeSends, routeCutoffs,
                                        routeLowFrequencyGain, routeFilterKind);
                                auxiliary.outputMonitorScalar = outputMonitor;
                                // Stored without the monitor scalars so the gain can be monitored
                                // again later.
                                auxiliary.earlyUnmonitoredGain = state.earlyOnly
                                        ? (float) boundedEarlyGain(state, auxiliary) : (float) auxiliary.smoother.gain();
                                auxiliary.confirmPlaybackState(parentState == 4114 ? 4114 : 4113);
                                auxiliary.sourceId = sourceId;
                                auxiliary.allocationEpoch = allocationEpoch;
                                auxiliary.bufferId = buffer;
                                auxiliary.routeTimingBufferFrames = timedFrames;
                                auxiliary.routeTimingBufferFrequency = timedFrequency;
                                auxiliary.lastParentOffset = parentOffset;
                                auxiliary.lastAuxOffset = offset;
                                auxiliary.createdNanos = nowNanos;
                                auxiliary.lastDriftCheckNanos = nowNanos;
                                // Set only after every write and the optional play succeeded; from
                                // here the finally block leaves the source and reservation in
                                // place.
                                committed = true;
                                CREATED.incrementAndGet();
                                recordLifecycle("auxiliary_created", state, auxiliary, reason);
                                // Physical opening lineages log an extra lifecycle event on
                                // creation.
                                if (auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) {
                                    recordLifecycle("physical_lineage_assigned", state, auxiliary,
                                            "canonical_physical_opening_owner");
                                }
                                SpraFlightRecorderHooks.multipathPresentation(state.groupId, state.parentSourceId,
                                        state.parentGeneration, auxiliary.currentRouteId, auxiliary.previousRouteId,
                                        ownershipKind(auxiliary), auxiliary.ownershipKey.stableOwnerId,
                                        physicalLineageId(auxiliary), assignmentType(auxiliary), sourceId,
                                        allocationEpoch,
                                        auxiliary.target == null ? null : auxiliary.target.targetPosition, position,
                                        position, parentGain, distanceCompensation, timingGain, auxiliaryGain,
                                        auxiliaryGain, pitch, pitch, routeGain, routeCutoff, routeAir,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN, true, "auxiliary_created",
                                        mouthConstraint(auxiliary), listenerImage(auxiliary));
                                debug("created", state, auxiliary, reason);
                                recordSpectralPresentation(state, auxiliary, spectral,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN);
                                return sourceId;
                            }
                            return 0;
                        }
                        // Generation failed or returned zero; take whatever id the backend wrote
                        // so the finally block can release it.
                        sourceId = generatedId[0];
                        return 0;
                    }
                    return 0;
                }
                return 0;
            } catch (Throwable throwable) {
                FAILED.incrementAndGet();
                Loggers.warn("Failed creating multipath auxiliary for parent {}: {}", state.parentSourceId,
                        throwable.getMessage());
                return 0;
            } finally {
                // Uncommitted sources are deleted; the flag asks for early-style cleanup for early
                // and physical-lineage owners.
                if (!committed && sourceId != 0) {
                    rollbackProvisional(state, sourceId, allocationEpoch,
                            state.earlyOnly
                            || auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE);
                }
                // No source to delete, but an early reservation may exist; an epoch of 0 means
                // none was taken.
                if (!committed && sourceId == 0) {
                    releaseEarlyAllocation(allocationEpoch);
                }
            }
        }
        return 0;
    }

    private static boolean updateSource(
            ParentState parent,
            AuxiliaryState auxiliary,
            long now
    ) {
        // An update is valid only in the OpenAL context epoch the parent was created in. After a
        // context change, the source IDs may name different objects.
        if (!audioBackend.contextCurrent(parent.contextEpoch)) {
            return false;
        }
        // A source ID with a lifecycle generation may have been recycled; if so, the allocation is
        // forgotten and this update is abandoned.
        if (AudioSourceLifecycle.generationFor(auxiliary.sourceId) > 0L
                && forgetRecycledAllocation(parent, auxiliary)) {
            return false;
        }
        if (!isSource(auxiliary.sourceId)) {
            return false;
        }
        try {
            // Nothing is written until the parent's mirrored presentation is confirmed, since
            // pitch, gain and distance parameters are all copied from that mirror.
            if (parent.parentMirror.presentationRefreshRequired() && !refreshParentPresentation(parent)) {
                return false;
            }
            if (!parent.parentMirror.presentationConfirmed()) {
                return false;
            }
            Vec3 position = auxiliary.smoother.position();
            var positionAction = setPositionIfChanged(
                    auxiliary,
                    position,
                    "multipath.update.position"
            );
            if (!positionAction.succeeded()) {
                RendererTarget failedTarget = auxiliary.target;
                SpraFlightRecorderHooks.multipathPresentation(
                        parent.groupId,
                        parent.parentSourceId,
                        parent.parentGeneration,
                        auxiliary.currentRouteId,
                        auxiliary.previousRouteId,
                        ownershipKind(auxiliary),
                        auxiliary.ownershipKey.stableOwnerId,
                        physicalLineageId(auxiliary),
                        assignmentType(auxiliary),
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        failedTarget == null ? null : failedTarget.targetPosition,
                        position,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                        null,
                        null,
                        null,
                        false,
                        "auxiliary_position_write_failed",
                        mouthConstraint(auxiliary),
                        listenerImage(auxiliary)
                );
                return false;
            }
            float parentPitch = parent.parentMirror.pitch();
            var pitchAction = setPitchIfChanged(
                    auxiliary,
                    parentPitch,
                    "multipath.update.pitch"
            );
            if (!pitchAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        parent.groupId,
                        parent.parentSourceId,
                        parent.parentGeneration,
                        auxiliary.currentRouteId,
                        auxiliary.previousRouteId,
                        ownershipKind(auxiliary),
                        auxiliary.ownershipKey.stableOwnerId,
                        physicalLineageId(auxiliary),
                        assignmentType(auxiliary),
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null ? null : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(positionAction, position),
                        null,
                        null,
                        null,
                        null,
                        null,
                        parentPitch,
                        null,
                        null,
                        null,
                        null,
                        positionAction,
                        null,
                        SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                        null,
                        false,
                        "auxiliary_pitch_write_failed",
                        mouthConstraint(auxiliary),
                        listenerImage(auxiliary)
                );
                return false;
            }

            // Parent gain is clamped at zero so a negative mirrored gain can never invert or flip
            // the sign of the auxiliary output.
            float parentGain = Math.max(0.0F, parent.parentMirror.gain());
            double physicalDistance = parent.physicalSourcePosition.distanceTo(parent.listenerPosition);
            // The represented distance is floored at 0.01 so a route image sitting on the listener
            // still gives a finite, positive distance to the attenuation model.
            double representedDistance = Math.max(0.01, position.distanceTo(parent.listenerPosition));
            float reference = Math.max(0.0F, parent.parentMirror.referenceDistance());
            // Maximum distance is kept at least 0.001 above the reference distance, so the linear
            // attenuation span between them is never zero or negative.
            float maximum = Math.max(reference + 0.001F, parent.parentMirror.maximumDistance());
            float rolloff = Math.max(0.0F, parent.parentMirror.rolloffFactor());
            if (parent.groupPresentation != null && spectralRole(auxiliary.target)
                    && !synchronizeSpectralAttenuation(auxiliary, reference, maximum, rolloff)) {
                return false;
            }
            double representedDirectGain = linearAttenuation(representedDistance, reference, maximum, rolloff);
            double physicalDirectGain = linearAttenuation(physicalDistance, reference, maximum, rolloff);
            // The auxiliary is heard from its represented position, but its level should track the
            // physical source; this factor relates the physical direct gain to the represented one
            // to compensate for that difference.
            float distanceCompensation = (float) transportPositionCompensation(
                    physicalDirectGain,
                    representedDirectGain
            );
            // Early-only parents replace the transport compensation with their own range gain, so
            // the two compensations are never applied together.
            if (parent.earlyOnly) {
                distanceCompensation = (float) earlySourceRangeGain(
                        parent,
                        auxiliary,
                        reference,
                        maximum,
                        rolloff
                );
            }
            float timingGain = (float) timingGain(auxiliary, now);
            // An active early route stays silent, with timing gain forced to zero, until its early
            // bundle is ready, so partial early bundles are not heard.
            if (parent.earlyOnly
                    && auxiliary.earlyState == EarlyState.ACTIVE) {
                if (!earlyBundleReady(parent, auxiliary.currentRouteId)) {
                    timingGain = 0.0F;
                }
            }
            float desiredEarlyOutputGain = parentGain * distanceCompensation * timingGain;
            // Early ownership is prepared before the gain write. If it is refused, nothing is
            // written this tick. The requested level is zero unless there is audible output and
            // the parent is playing. Otherwise it is the timing-scaled bounded early gain divided
            // by the target gain, so the target gain must be nonzero there.
            if (parent.earlyOnly
                    && auxiliary.earlyState == EarlyState.ACTIVE
                    && !SoundPhysics.prepareEarlyOwnership(
                    parent.parentSourceId,
                    parent.parentGeneration,
                    auxiliary.currentRouteId,
                    desiredEarlyOutputGain > 0.0F
                            && parent.parentMirror.playbackState == AL11.AL_PLAYING
                            ? timingGain * boundedEarlyGain(parent, auxiliary)
                            / auxiliary.target.targetGain
                            : 0.0
            )) {
                return false;
            }
            // The gain write comes after the position and pitch writes. Each failure returns early
            // and records which writes had already been submitted.
            var gainAction = setGainIfChanged(
                    auxiliary,
                    desiredEarlyOutputGain,
                    "multipath.update.gain"
            );
            if (!gainAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        parent.groupId,
                        parent.parentSourceId,
                        parent.parentGeneration,
                        auxiliary.currentRouteId,
                        auxiliary.previousRouteId,
                        ownershipKind(auxiliary),
                        auxiliary.ownershipKey.stableOwnerId,
                        physicalLineageId(auxiliary),
                        assignmentType(auxiliary),
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null ? null : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(positionAction, position),
                        parentGain,
                        distanceCompensation,
                        timingGain,
                        desiredEarlyOutputGain,
                        null,
                        parentPitch,
                        submittedValue(pitchAction, parentPitch),
                        null,
                        null,
                        null,
                        positionAction,
                        SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                        pitchAction,
                        null,
                        false,
                        "auxiliary_gain_write_failed",
                        mouthConstraint(auxiliary),
                        listenerImage(auxiliary)
                );
                return false;
            }
            float ownerMonitor = outputMonitorScalar(parent, now);
            // The prospective monitor combines the portal monitor with the owner's output monitor.
            // Only the sends are scaled by it here; the environment gain below applies the same
            // two factors itself.
            float prospectiveMonitor = parent.portalMonitorScalar * ownerMonitor;
            float[] sends = routeSendGains(parent, auxiliary);
            float[] monitoredSends = monitoredRouteSends(
                    sends,
                    prospectiveMonitor
            );
            float[] cutoffs = routeSendCutoffs(parent, auxiliary);
            PhysicalPortalSpectralTransport.Result appliedSpectral = spectralTransport(
                    parent,
                    auxiliary,
                    position,
                    reference,
                    rolloff
            );
            // When a spectral transport result exists, the native send loss is preserved in the
            // cutoffs before those cutoffs are submitted.
            if (appliedSpectral != null) {
                preserveNativeSendLoss(cutoffs, appliedSpectral);
            }
            float appliedHf = appliedSpectral == null
                    ? (float) auxiliary.smoother.cutoff()
                    : appliedSpectral.submittedHf();
            // Early-only parents override both the applied high-frequency value and all four send
            // cutoffs with a single early value.
            if (parent.earlyOnly) {
                float earlyHf = earlyHf(parent, auxiliary, reference, rolloff);
                appliedHf = earlyHf;
                cutoffs = filled4(earlyHf);
            }
            float appliedAir = appliedSpectral == null
                    ? (float) auxiliary.smoother.routeAir()
                    : appliedSpectral.submittedNativeAir();
            var environmentAction = parent.earlyOnly
                    ? applyEarlyEnvironmentIfChanged(
                    auxiliary,
                    (float) boundedEarlyGain(parent, auxiliary) * ownerMonitor,
                    appliedHf,
                    monitoredSends,
                    cutoffs,
                    (float) auxiliary.target.lowFrequencyGain
            )
                    : applyEnvironmentIfChanged(
                    auxiliary,
                    (float) auxiliary.smoother.gain() * parent.portalMonitorScalar * ownerMonitor,
                    appliedHf,
                    appliedAir,
                    monitoredSends,
                    cutoffs,
                    auxiliary.target == null
                            ? 1.0F
                            : (float) auxiliary.target.lowFrequencyGain,
                    auxiliary.target != null && auxiliary.target.physicalPortalRole
                            ? EfxResourceManager.FilterKind.BANDPASS
                            : EfxResourceManager.FilterKind.LOWPASS
            );
            if (!environmentAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        parent.groupId,
                        parent.parentSourceId,
                        parent.parentGeneration,
                        auxiliary.currentRouteId,
                        auxiliary.previousRouteId,
                        ownershipKind(auxiliary),
                        auxiliary.ownershipKey.stableOwnerId,
                        physicalLineageId(auxiliary),
                        assignmentType(auxiliary),
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null ? null : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(positionAction, position),
                        parentGain,
                        distanceCompensation,
                        timingGain,
                        desiredEarlyOutputGain,
                        submittedValue(gainAction, desiredEarlyOutputGain),
                        parentPitch,
                        submittedValue(pitchAction, parentPitch),
                        (float) auxiliary.smoother.gain(),
                        appliedHf,
                        appliedAir,
                        positionAction,
                        gainAction,
                        pitchAction,
                        SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                        false,
                        "auxiliary_environment_write_failed",
                        mouthConstraint(auxiliary),
                        listenerImage(auxiliary)
                );
                return false;
            }
            // These unmonitored and monitored values are stored only after every write has
            // succeeded, so reduceAuxiliaries scales from values that were actually applied.
            auxiliary.outputMonitorScalar = ownerMonitor;
            auxiliary.earlyUnmonitoredGain = parent.earlyOnly
                    ? (float) boundedEarlyGain(parent, auxiliary)
                    : (float) auxiliary.smoother.gain();
            // The parent and auxiliary states are read back after the writes, and both mirrors are
            // confirmed from those reads rather than from assumed state.
            var parentStateValue = sourceInt(
                    parent.parentSourceId,
                    AL10.AL_SOURCE_STATE,
                    "multipath.update.parent_state"
            );
            var auxStateValue = sourceInt(
                    auxiliary.sourceId,
                    AL10.AL_SOURCE_STATE,
                    "multipath.update.aux_state"
            );
            if (!parentStateValue.success() || !auxStateValue.success()) {
                return false;
            }
            int parentState = parentStateValue.requireValue();
            int auxState = auxStateValue.requireValue();
            parent.parentMirror.confirmPlaybackState(parentState);
            auxiliary.confirmPlaybackState(auxState);
            // A playing parent with a stopped or paused auxiliary restarts the auxiliary at a
            // sample offset derived from the parent's offset. A negative offset from
            // desiredPlaybackOffset means no usable offset, so play is skipped.
            if (parentState == AL11.AL_PLAYING && auxState != AL11.AL_PLAYING) {
                var parentOffsetValue = sourceInt(
                        parent.parentSourceId,
                        AL11.AL_SAMPLE_OFFSET,
                        "multipath.update.parent_offset"
                );
                if (!parentOffsetValue.success()) {
                    return false;
                }
                // A negative parent sample offset is clamped to 0 before it is used.
                int parentOffset = Math.max(0, parentOffsetValue.requireValue());
                int offset = desiredPlaybackOffset(parent, auxiliary, parentOffset, now);
                if (offset < 0) {
                    return false;
                }
                if (!setSourceInt(
                        auxiliary.sourceId,
                        AL11.AL_SAMPLE_OFFSET,
                        offset,
                        "multipath.update.offset"
                )) {
                    return false;
                }
                if (!checkedRun("multipath.update.play", () -> audioBackend.play(auxiliary.sourceId)).success()) {
                    return false;
                }
                auxiliary.confirmPlaybackState(AL11.AL_PLAYING);
            } else if (parentState == AL11.AL_PAUSED && auxState == AL11.AL_PLAYING) {
                if (!checkedRun("multipath.update.pause", () -> audioBackend.pause(auxiliary.sourceId)).success()) {
                    return false;
                }
                auxiliary.confirmPlaybackState(AL11.AL_PAUSED);
            }

            // Drift is corrected every tick for non-early routes that have a timing cursor, and
            // otherwise at most every 250 ms (250_000_000 ns). Early-only routes are corrected
            // only while the parent is playing.
            if (((!parent.earlyOnly && auxiliary.timingCursor != null)
                    || now - auxiliary.lastDriftCheckNanos >= DRIFT_CHECK_NANOS)
                    && (!parent.earlyOnly || parentState == AL11.AL_PLAYING)
                    && !correctDrift(parent, auxiliary, now)) {
                return false;
            }
            RendererTarget target = auxiliary.target;
            // The spectral result is stored on the auxiliary only after a successful update, so a
            // failed tick keeps the previous transport.
            recordSpectralPresentation(parent, auxiliary, appliedSpectral, environmentAction);
            auxiliary.spectralTransport = appliedSpectral;
            SpraFlightRecorderHooks.multipathPresentation(
                    parent.groupId,
                    parent.parentSourceId,
                    parent.parentGeneration,
                    auxiliary.currentRouteId,
                    auxiliary.previousRouteId,
                    ownershipKind(auxiliary),
                    auxiliary.ownershipKey.stableOwnerId,
                    physicalLineageId(auxiliary),
                    assignmentType(auxiliary),
                    auxiliary.sourceId,
                    auxiliary.allocationEpoch,
                    target == null ? null : target.targetPosition,
                    position,
                    submittedPosition(positionAction, position),
                    parentGain,
                    distanceCompensation,
                    timingGain,
                    desiredEarlyOutputGain,
                    submittedValue(gainAction, desiredEarlyOutputGain),
                    parentPitch,
                    submittedValue(pitchAction, parentPitch),
                    (float) auxiliary.smoother.gain(),
                    appliedHf,
                    appliedAir,
                    positionAction,
                    gainAction,
                    pitchAction,
                    environmentAction,
                    true,
                    "route_update",
                    mouthConstraint(auxiliary),
                    listenerImage(auxiliary)
            );
            return true;
        } catch (Throwable exception) {
            FAILED.incrementAndGet();
            return false;
        }
    }

    private static void recordDirectWithdrawal(ParentState state, long now, String failure) {
        var envelope = state.groupPresentation.direct();
        var value = envelope.at(now);
        SpraFlightRecorderHooks.directPresentation(
                state.groupId,
                state.parentSourceId,
                state.parentGeneration,
                state.groupPresentation.presentationEpoch(),
                envelope,
                value,
                state.monitorMode.directScalar(),
                now,
                null,
                failure
        );
    }

    public static boolean prepareGroupPresentation(
            int parentSourceId,
            long parentGeneration,
            @Nullable GroupPresentation presentation,
            float monitorScalar,
            long now
    ) {
        // A presentation that names an owner group is accepted only if that group still owns it
        // for this parent source and generation.
        if (presentation != null
                && presentation.ownerGroupId() != null
                && !PropellerGroupControlEpoch.ownsPresentation(
                presentation.ownerGroupId(),
                parentSourceId,
                parentGeneration,
                presentation
        )) {
            return false;
        }
        ParentState parent = PARENTS.get(parentSourceId);
        // No state and no presentation means there is nothing to reduce, which counts as success.
        if (parent == null && presentation == null) {
            return true;
        }
        long contextEpoch = audioBackend.contextEpoch();
        // Up to 4 pending cleanups are drained first. Any cleanup left for this source in the
        // current context blocks the presentation: either one for the same generation, or one that
        // requires a physical mute regardless of generation.
        drainPendingCleanup(4, contextEpoch);
        synchronized (PENDING_CLEANUP) {
            boolean blocked = PENDING_CLEANUP.values().stream().anyMatch(value ->
                    value.parentSourceId == parentSourceId
                            && (value.parentGeneration == parentGeneration
                            || value.requiresPhysicalMute)
                            && value.contextEpoch == contextEpoch);
            if (blocked) {
                return false;
            }
        }
        if (parent == null) {
            return true;
        }
        if (!current(parent, parentGeneration)
                || !AudioSourceLifecycle.isCurrentGeneration(
                parentSourceId,
                parentGeneration
        )) {
            return false;
        }
        synchronized (parent) {
            // A null presentation only needs to reduce sources when spectral routes exist;
            // reducing with a null presentation mutes them all.
            if (presentation == null) {
                boolean needsClear = parent.routes.values().stream()
                        .anyMatch(route -> spectralRole(route.target));
                return !needsClear || reduceAuxiliaries(
                        parent,
                        null,
                        0.0F,
                        now
                );
            }
            // Reduction is skipped only when nothing needs lowering: no transfer or direct
            // envelope, no transfer left from the previous presentation, and every spectral route
            // still present.
            if (presentation.transfer() == null
                    && presentation.direct() == null
                    && (parent.groupPresentation == null
                    || parent.groupPresentation.transfer() == null)
                    && parent.routes.values().stream()
                    .noneMatch(route -> spectralRole(route.target)
                            && presentation.route(route.currentRouteId) == null)) {
                return true;
            }
            return reduceAuxiliaries(
                    parent,
                    presentation,
                    monitorScalar,
                    now
            );
        }
    }

    /**
     * Lowers auxiliary output toward the presentation's per-route gain; a route is never raised
     * here. Returns false on the first failed write, after invalidating the owner group's physical
     * confirmation.
     */
    private static boolean reduceAuxiliaries(
            ParentState parent,
            @Nullable GroupPresentation presentation,
            float monitorScalar,
            long now
    ) {
        for (AuxiliaryState route : parent.routes.values()) {
            // Route slots with source 0 hold no OpenAL source and are skipped.
            if (route.sourceId == 0) {
                continue;
            }
            MultipathRouteSmoother.State state = presentation == null
                    ? null
                    : presentation.stateAt(route.currentRouteId, now);
            // Physical opening lineage routes missing from the presentation are muted directly on
            // source gain before the environment reduction.
            if (state == null
                    && route.ownershipKey.kind
                    == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                    && !setGainIfChanged(
                    route,
                    0.0F,
                    "multipath.handoff.retiring_source_mute"
            ).succeeded()) {
                invalidatePhysicalConfirmation(parent);
                return false;
            }
            float desired = state == null
                    ? 0.0F
                    : (float) state.gain() * monitorScalar * outputMonitorScalar(parent, now);
            float currentGain = Float.intBitsToFloat(route.environmentGainBits);
            // Routes already at or below the desired level are left as they are, so this path only
            // lowers output.
            if (route.environmentConfirmed && desired >= currentGain) {
                continue;
            }
            if (!route.environmentConfirmed) {
                // The environment state is unconfirmed, so the sends cannot be scaled; mute the source gain instead.
                if (!setGainIfChanged(route, 0.0F, "multipath.handoff.mute_unknown").succeeded()) {
                    invalidatePhysicalConfirmation(parent);
                    return false;
                }
                continue;
            }
            float[] sends = new float[4];
            float[] cutoffs = new float[4];
            // Sends are rescaled by the ratio desired/current. For example, current 0.8 and
            // desired 0.2 gives 0.25, so each send drops to a quarter. A current gain of 0 gives a
            // ratio of 0.
            float local = currentGain > 0.0F ? desired / currentGain : 0.0F;
            for (int index = 0; index < 4; index++) {
                sends[index] = Float.intBitsToFloat(route.environmentSendGainBits[index]) * local;
                cutoffs[index] = Float.intBitsToFloat(route.environmentSendCutoffBits[index]);
            }
            if (!applyEnvironmentIfChanged(
                    route,
                    desired,
                    Float.intBitsToFloat(route.environmentCutoffBits),
                    Float.intBitsToFloat(route.environmentAirBits),
                    sends,
                    cutoffs,
                    Float.intBitsToFloat(route.environmentLowFrequencyGainBits),
                    route.environmentFilterKind
            ).succeeded()) {
                invalidatePhysicalConfirmation(parent);
                return false;
            }
        }
        return true;
    }

    private static void invalidatePhysicalConfirmation(ParentState parent) {
        if (parent.groupPresentation != null) {
            PropellerGroupControlEpoch.invalidatePhysicalConfirmation(
                    parent.groupPresentation.ownerGroupId()
            );
        }
    }

    private static boolean pendingPhysicalCleanup(ParentState parent) {
        synchronized (PENDING_CLEANUP) {
            return PENDING_CLEANUP.values().stream().anyMatch(value ->
                    value.requiresPhysicalMute
                            && value.parentSourceId == parent.parentSourceId
                            && value.contextEpoch == parent.contextEpoch);
        }
    }

    public record HandoffSpectralDomain(
            long contextEpoch,
            double reference,
            double rolloff,
            double metersPerUnit,
            float baseAir,
            PhysicalPortalSpectralTransport.NativeAirConvention convention
    ) {
    }

    public static boolean currentHandoffContext(int parentSourceId, long parentGeneration, long contextEpoch) {
        ParentState parent = PARENTS.get(parentSourceId);
        return current(parent, parentGeneration)
                && parent.contextEpoch == contextEpoch
                && AudioSourceLifecycle.isCurrentGeneration(parentSourceId, parentGeneration);
    }

    public static long currentContextEpoch() {
        return audioBackend.contextEpoch();
    }

    public static boolean compatibleHandoffDomain(
            int parentSourceId,
            long parentGeneration,
            HandoffSpectralDomain expected
    ) {
        ParentState parent = PARENTS.get(parentSourceId);
        if (!current(parent, parentGeneration)
                || !audioBackend.contextCurrent(expected.contextEpoch())) {
            return false;
        }
        var listener = checkedValue(
                "multipath.handoff.listener",
                audioBackend::listenerSpectralControls
        );
        var reference = sourceFloat(parentSourceId, AL10.AL_REFERENCE_DISTANCE, "multipath.handoff.reference");
        var rolloff = sourceFloat(parentSourceId, AL10.AL_ROLLOFF_FACTOR, "multipath.handoff.rolloff");
        var convention = checkedValue(
                "multipath.handoff.backend",
                audioBackend::nativeAirConvention
        );
        // The handoff domain matches only if the listener controls, reference, rolloff and native
        // air convention all read back successfully and equal the expected values exactly.
        // Reference and rolloff are compared after conversion to float.
        return listener.success()
                && listener.value().orElse(null) != null
                && reference.success()
                && rolloff.success()
                && convention.success()
                && convention.value().orElse(null) == expected.convention()
                && listener.requireValue().metersPerUnit() == expected.metersPerUnit()
                && reference.requireValue().floatValue() == expected.reference()
                && rolloff.requireValue().floatValue() == expected.rolloff();
    }

    private static void confirmPhysicalPresentation(ParentState parent, long now) {
        // Physical confirmation is captured even when metrics are off; only the reporting below
        // depends on whether metrics were requested.
        boolean exact = capturePhysicalConfirmation(parent, now);
        if (!SpraFlightRecorderHooks.detailedMetricsRequested()) {
            return;
        }
        GroupPresentation presentation = parent.groupPresentation;
        if (presentation == null || presentation.transfer() == null) {
            return;
        }
        var body = presentation.bodyAt(now);
        // Power is the squared gain. Direct power is the body gain squared and portal power is the
        // sum of each route's gain squared. For example, gains 0.5 and 0.5 give 0.25 + 0.25 = 0.5.
        double direct = (double) body.gain() * body.gain();
        double portals = presentation.routes().stream().mapToDouble(route -> {
            double gain = presentation.stateAt(route.routeId(), now).gain();
            return gain * gain;
        }).sum();
        SpraFlightRecorderHooks.groupPresentation(
                parent.groupId,
                parent.parentSourceId,
                parent.parentGeneration,
                presentation.presentationEpoch(),
                body,
                parent.monitorMode.directScalar(),
                now,
                new SpraFlightRecorderEvent.GroupPower(
                        presentation.ownerGroupId(),
                        presentation.transfer().totalPower()
                                - presentation.maximumPower(),
                        presentation.maximumPower(),
                        presentation.transfer().totalPower(),
                        direct,
                        portals,
                        presentation.routes().size(),
                        exact
                )
        );
    }

    public static CleanupSnapshot cleanupSnapshot() {
        synchronized (PENDING_CLEANUP) {
            return new CleanupSnapshot(PENDING_CLEANUP.size(),
                    CLEANUP_DEBT.getOrDefault(audioBackend.contextEpoch(), 0), cleanupPeak, cleanupInspections,
                    cleanupAttempts, cleanupSuccesses, cleanupRetryFailures, cleanupBackoffSkips,
                    cleanupAdmissionDenials, cleanupRecycledProtections, cleanupMaximumAttempts);
        }
    }

    public record CleanupSnapshot(int pending, int currentContextDebt, int peak, long inspections, long attempts,
                                  long successes, long retryFailures, long backoffSkips, long admissionDenials,
                                  long recycledProtections, int maximumAttempts) {}

    private static boolean capturePhysicalConfirmation(ParentState state, long now) {
        GroupPresentation presentation = state.groupPresentation;
        if (presentation == null || presentation.ownerGroupId() == null || presentation.routes().isEmpty()) {
            return false;
        }
        // While any physical cleanup for this parent is pending, the routes on screen are not
        // settled, so the earlier confirmation is dropped.
        if (pendingPhysicalCleanup(state)) {
            invalidatePhysicalConfirmation(state);
            return false;
        }
        double power = 0.0;
        double high = 0.0;
        HandoffSpectralDomain domain = null;
        boolean spectralAvailable = true;
        for (GroupRoutePresentation route : presentation.routes()) {
            AuxiliaryState auxiliary = state.routes.values().stream()
                    .filter(value -> value.currentRouteId.equals(route.routeId())).findFirst().orElse(null);
            // Every presented route must be selected and backed by an auxiliary in the physical
            // ingress role. Any gap withdraws the confirmation instead of confirming only part of
            // the group.
            if (!route.selected() || auxiliary == null || !spectralRole(auxiliary.target)) {
                invalidatePhysicalConfirmation(state);
                return false;
            }
            // A route that was never allocated and is fully faded out adds nothing to the power
            // sums, so it does not block confirmation.
            if (auxiliary.sourceId == 0 && auxiliary.target.targetGain == 0.0 && auxiliary.smoother != null
                    && auxiliary.smoother.gain() == 0.0) {
                continue;
            }
            if (auxiliary.sourceId == 0 || !auxiliary.environmentConfirmed || !auxiliary.playbackStateConfirmed
                    || auxiliary.playbackState != AL_PLAYING) {
                invalidatePhysicalConfirmation(state);
                return false;
            }
            double gain = auxiliary.smoother.gain();
            // The gain written to the environment must match the smoothed gain times both monitor
            // scalars within 1e-7. Otherwise the confirmation would describe a level that is not
            // actually playing. The check is skipped when the portal monitor scalar is not
            // positive.
            if (state.portalMonitorScalar > 0.0F && Math.abs(gain * state.portalMonitorScalar * auxiliary.outputMonitorScalar
                    - Float.intBitsToFloat(auxiliary.environmentGainBits)) > 1.0E-7) {
                invalidatePhysicalConfirmation(state);
                return false;
            }
            // Power and high-frequency energy are summed as squared gains, so the routes are
            // combined as incoherent energy.
            power += gain * gain;
            PhysicalPortalSpectralTransport.Result spectral = auxiliary.spectralTransport;
            if (spectral == null || !spectral.authoritative()) {
                spectralAvailable = false;
                continue;
            }
            HandoffSpectralDomain routeDomain = new HandoffSpectralDomain(state.contextEpoch, spectral.reference(),
                    spectral.rolloff(), spectral.metersPerUnit(), state.airAbsorption, state.spectralBackendConvention);
            // Routes that disagree on any spectral parameter leave no single domain to report, so
            // the domain is passed on as null.
            if (domain != null && !domain.equals(routeDomain)) {
                spectralAvailable = false;
            }
            domain = routeDomain;
            // The route is resolved again with zero excess length. The extra exponent the route
            // asks for beyond that baseline then scales its intrinsic high-frequency gain below.
            PhysicalPortalSpectralTransport.Result physical = PhysicalPortalSpectralTransport.resolve(
                    spectral.physicalDistance(), spectral.internalLength(), 0.0, spectral.imageDistance(),
                    spectral.reference(), spectral.rolloff(), spectral.metersPerUnit(), spectral.baseAir(),
                    spectral.requestedNativeAir(), spectral.intrinsicHf(), state.spectralBackendConvention);
            double hf = spectral.intrinsicHf() * Math.pow(0.9942600131034851,
                    Math.max(0.0, spectral.desiredExponent() - physical.desiredExponent()));
            high += gain * gain * hf * hf;
        }
        return PropellerGroupControlEpoch.confirmPhysicalPresentation(presentation.ownerGroupId(),
                state.parentSourceId, state.parentGeneration, state.contextEpoch, now, presentation, power, high,
                spectralAvailable ? domain : null);
    }

    private static boolean spectralRole(@Nullable RendererTarget target) {
        return target != null && target.physicalPortalRole
                && target.ownershipKey
                        .kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                && target.routeClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                && target.candidate != null && target.candidate.exteriorEvidence() != null
                && target.candidate.exteriorEvidence()
                        .ownership() == MultipathRouteSearch.ExteriorOwnership.LISTENER_INGRESS;
    }

    @Nullable
    private static PhysicalPortalSpectralTransport.Result spectralTransport(ParentState state,
                                                                             AuxiliaryState auxiliary,
                                                                             Vec3 presentedPosition,
                                                                             float reference, float rolloff) {
        if (state.groupPresentation == null || !spectralRole(auxiliary.target)) {
            return null;
        }
        NativeListener listener = state.nativeListener;
        // The position is cast to float on each axis, so distances are measured at the precision
        // the native layer receives.
        Vec3 position = new Vec3((float) presentedPosition.x, (float) presentedPosition.y, (float) presentedPosition.z);
        Vec3 listenerPosition = listener == null ? state.listenerPosition : listener.position();
        return PhysicalPortalSpectralTransport.resolve(
                state.physicalSourcePosition.distanceTo(listenerPosition), auxiliary.target.targetRouteLength,
                auxiliary.target.candidate.excessLength(), position.distanceTo(listenerPosition), reference,
                rolloff, listener == null ? Double.NaN : listener.metersPerUnit(), state.airAbsorption,
                auxiliary.smoother.routeAir(), auxiliary.smoother.cutoff(), state.spectralBackendConvention);
    }

    private static boolean synchronizeSpectralAttenuation(AuxiliaryState auxiliary, float reference, float maximum,
                                                          float rolloff) {
        ParentPresentation desired = new ParentPresentation(0.0f, reference, maximum, rolloff);
        // Attenuation is written only when it changes. A partial failure leaves the cached copy
        // unchanged, so all three values are written again next time.
        if (desired.equals(auxiliary.copiedAttenuation)) {
            return true;
        }
        if (!setSourceFloat(auxiliary.sourceId, AL_REFERENCE_DISTANCE, reference,
                "multipath.spectral.reference")
                || !setSourceFloat(auxiliary.sourceId, AL_MAX_DISTANCE, maximum,
                        "multipath.spectral.maximum")
                || !setSourceFloat(auxiliary.sourceId, AL_ROLLOFF_FACTOR, rolloff,
                        "multipath.spectral.rolloff")) {
            return false;
        }
        auxiliary.copiedAttenuation = desired;
        return true;
    }

    private static void preserveNativeSendLoss(float[] sendHf, PhysicalPortalSpectralTransport.Result result) {
        // A zero or negative removed exponent means the transport took out nothing, and the send
        // values are left as they are.
        if (result.removedSendExponent() <= 0.0) {
            return;
        }
        for (int lane = 0; lane < sendHf.length; lane++) {
            sendHf[lane] = PhysicalPortalSpectralTransport.preserveSendHf(sendHf[lane],
                    result.removedSendExponent(), audioBackend.confirmedSendAirGain(lane));
        }
    }

    private static void recordSpectralPresentation(ParentState parent, AuxiliaryState auxiliary,
                                                   @Nullable PhysicalPortalSpectralTransport.Result result,
                                                   SpraFlightRecorderEvent.OpenAlWriteAction action) {
        // A result is recorded when it was written, when it differs from the last one, or while a
        // flight-recorder evaluation is open.
        if (result != null && (action == SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN
                || !Objects.equals(result, auxiliary.spectralTransport)
                || SpraFlightRecorderHooks.currentEvaluation() != null)) {
            SpraFlightRecorderHooks.portalSpectralPresentation(parent.groupId, parent.parentSourceId,
                    parent.parentGeneration, auxiliary.currentRouteId, auxiliary.sourceId, auxiliary.allocationEpoch,
                    result, action);
        }
    }

    private static boolean refreshParentPresentation(ParentState state) {
        OpenAlOperations.Result<Float> parentGain = sourceFloat(state.parentSourceId, AL_GAIN,
                "multipath.update.parent_gain_fallback");
        OpenAlOperations.Result<Float> reference = sourceFloat(state.parentSourceId, AL_REFERENCE_DISTANCE,
                "multipath.update.reference_fallback");
        OpenAlOperations.Result<Float> maximum = sourceFloat(state.parentSourceId, AL_MAX_DISTANCE,
                "multipath.update.maximum_fallback");
        OpenAlOperations.Result<Float> rolloff = sourceFloat(state.parentSourceId, AL_ROLLOFF_FACTOR,
                "multipath.update.rolloff_fallback");
        // The mirror is updated only when all four reads succeed, so it never mixes new and old
        // parent values.
        if (!successful(parentGain, reference, maximum, rolloff)) {
            return false;
        }
        state.parentMirror.confirm(new ParentPresentation(parentGain.requireValue(), reference.requireValue(),
                maximum.requireValue(), rolloff.requireValue()));
        return true;
    }

    private static boolean correctDrift(ParentState state, AuxiliaryState auxiliary, long nowNanos) {
        // The check time is recorded before any query, so a failed check still waits the normal
        // interval before it runs again.
        auxiliary.lastDriftCheckNanos = nowNanos;
        OpenAlOperations.Result<Integer> parentOffsetResult = sourceInt(state.parentSourceId, AL_SAMPLE_OFFSET,
                "multipath.drift.parent_offset");
        OpenAlOperations.Result<Integer> auxiliaryOffsetResult = sourceInt(auxiliary.sourceId, AL_SAMPLE_OFFSET,
                "multipath.drift.aux_offset");
        if (!parentOffsetResult.success() || !auxiliaryOffsetResult.success()) {
            return false;
        }
        // Negative offsets from the backend are clamped to zero before they are compared or
        // recorded.
        int parentOffset = Math.max(0, parentOffsetResult.requireValue());
        int auxiliaryOffset = Math.max(0, auxiliaryOffsetResult.requireValue());
        auxiliary.lastParentOffset = parentOffset;
        auxiliary.lastAuxOffset = auxiliaryOffset;
        boolean routeTiming = auxiliary.timingCursor != null;
        int frames = routeTiming ? auxiliary.routeTimingBufferFrames : bufferFrames(auxiliary.bufferId);
        int expectedOffset = desiredPlaybackOffset(state, auxiliary, parentOffset, nowNanos);
        // A negative expected offset means no target can be derived, and the check counts as
        // failed without seeking.
        if (expectedOffset < 0) {
            return false;
        }
        // The difference is taken around the buffer length, because looping playback wraps the
        // sample offset back to zero.
        int difference = circularDifference(expectedOffset, auxiliaryOffset, frames);
        OpenAlOperations.Result<Integer> frequencyResult = routeTiming ? null
                : auxiliary.bufferId == 0 ? null : bufferInt(auxiliary.bufferId, AL_FREQUENCY,
                        "multipath.drift.frequency");
        if (frequencyResult != null && !frequencyResult.success()) {
            return false;
        }
        int frequency = routeTiming ? auxiliary.routeTimingBufferFrequency
                : frequencyResult == null ? 0 : frequencyResult.requireValue();
        // Route-timing sources are corrected once they are more than about 1 ms off, with a floor
        // of 32 frames. Ordinary loops are corrected only past about 20 ms, with a floor of 256
        // frames. At 44100 Hz that gives 44 and 882 frames, which match the fallbacks used when
        // the frequency is unknown.
        int threshold = routeTiming
                ? Math.max(32, frequency > 0 ? frequency / 1_000 : ROUTE_TIMING_DRIFT_THRESHOLD_FALLBACK)
                : Math.max(256, frequency > 0 ? frequency / 50 : DRIFT_THRESHOLD_FALLBACK);
        if (difference > threshold) {
            if (!setSourceInt(auxiliary.sourceId, AL_SAMPLE_OFFSET, expectedOffset,
                    "multipath.drift.resynchronize")) {
                return false;
            }
            auxiliary.lastAuxOffset = expectedOffset;
            if (routeTiming) {
                auxiliary.routeTimingSeekCount++;
            } else {
                auxiliary.resyncCount++;
                RESYNCHRONIZED.incrementAndGet();
                recordLifecycle("playback_resynchronized", state, auxiliary,
                        "sample_drift=" + difference + ", threshold=" + threshold);
            }
        }
        return true;
    }

    private static void rollbackProvisional(ParentState state, int sourceId, long allocationEpoch, boolean physical) {
        // Once the owning context is gone, the source name cannot be deleted, and only the
        // allocation record is released.
        if (!audioBackend.contextCurrent(state.contextEpoch)) {
            releaseEarlyAllocation(allocationEpoch);
        } else if (pendingOwnsSourceId(sourceId)) {
            releaseEarlyAllocation(allocationEpoch);
            OpenAlDiagnostics.recordRendererAllocationMismatch();
        } else {
            OpenAlDiagnostics.recordMultipathAllocationRollback();
            // If the name was handed out again, the new owner must not be touched. Only the stale
            // allocation is released, and it is queued if that fails.
            if (sourceNameReassigned(sourceId, allocationEpoch)) {
                PendingCleanup stale = new PendingCleanup(state.parentSourceId, state.parentGeneration,
                        state.contextEpoch, sourceId, allocationEpoch, false);
                stale.staleAllocationOnly = true;
                if (!releaseStaleAllocation(stale)) {
                    retainPendingCleanup(stale);
                }
            } else {
                // A physical source is muted before deletion so it cannot stay audible if deletion
                // fails. If muting fails, stopping it is tried instead. Without either one, the
                // source is queued for cleanup rather than deleted while it may still be heard.
                boolean muted = !physical
                        || setSourceFloat(sourceId, AL_GAIN, 0.0F, "multipath.rollback.physical_mute");
                if (!muted) {
                    muted = checkedRun("multipath.rollback.stop_after_mute_failure",
                            () -> audioBackend.stop(sourceId)).success();
                }
                if (muted && cleanupNative(sourceId, allocationEpoch, true)) {
                    OpenAlDiagnostics.recordMultipathRollbackDeletion();
                } else {
                    retainPendingCleanup(new PendingCleanup(state.parentSourceId, state.parentGeneration,
                            state.contextEpoch, sourceId, allocationEpoch, false, physical));
                }
            }
        }
    }

    private static boolean cleanupNative(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
        try {
            // A failure to release the environment is counted but does not stop deletion, because
            // leaving the native source alive would be worse.
            audioBackend.releaseEnvironment(sourceId, allocationEpoch, detachCurrentSource);
        } catch (Throwable throwable) {
            FAILED.incrementAndGet();
        }
        OpenAlOperations.Result<Boolean> exists = sourceExistsResult(sourceId, "multipath.cleanup.exists");
        if (!exists.success()) {
            return false;
        }
        // A source that no longer exists counts as cleaned up.
        if (!exists.value().orElse(false)) {
            releaseEarlyAllocation(allocationEpoch);
            return true;
        }
        checkedRun("multipath.cleanup.stop", () -> audioBackend.stop(sourceId));
        setSourceInt(sourceId, AL_BUFFER, 0, "multipath.cleanup.unbuffer");
        boolean deleted = checkedRun("multipath.cleanup.delete", () -> audioBackend.deleteSource(sourceId)).success();
        if (deleted) {
            releaseEarlyAllocation(allocationEpoch);
        }
        return deleted;
    }

    private static void retainPendingCleanup(PendingCleanup pending) {
        synchronized (PENDING_CLEANUP) {
            // Only a new key adds debt, so requeuing the same cleanup does not inflate the count
            // for its context.
            if (PENDING_CLEANUP.putIfAbsent(pending.key(), pending) == null) {
                CLEANUP_DEBT.merge(pending.contextEpoch, 1, Integer::sum);
                cleanupPeak = Math.max(cleanupPeak, PENDING_CLEANUP.size());
            }
            OpenAlDiagnostics.pendingMultipathCleanup(PENDING_CLEANUP.size());
        }
    }

    private static void removePendingCleanup(PendingCleanup pending) {
        synchronized (PENDING_CLEANUP) {
            // Removal checks both key and value, so a newer entry under the same key keeps its
            // debt.
            if (PENDING_CLEANUP.remove(pending.key(), pending)) {
                CLEANUP_DEBT.computeIfPresent(pending.contextEpoch,
                        (epoch, count) -> count == 1 ? null : count - 1);
            }
            OpenAlDiagnostics.pendingMultipathCleanup(PENDING_CLEANUP.size());
        }
    }

    private static boolean admitOptionalSource(long contextEpoch) {
        synchronized (PENDING_CLEANUP) {
            // Once 32 cleanups are pending in one context, new optional sources are refused until
            // the queue shrinks.
            if (CLEANUP_DEBT.getOrDefault(contextEpoch, 0) < MAXIMUM_CLEANUP_DEBT_PER_CONTEXT) {
                return true;
            }
            cleanupAdmissionDenials++;
            return false;
        }
    }

    private static void drainPendingCleanup(int budget, long currentContextEpoch) {
        // The number of inspections is fixed from the queue size when the call starts. Together
        // with the attempt limit, this bounds the work per call even when many entries are
        // waiting.
        int inspections;
        synchronized (PENDING_CLEANUP) {
            inspections = Math.min(PENDING_CLEANUP.size(), MAXIMUM_CLEANUP_INSPECTIONS_PER_CALL);
        }
        int attempts = 0;
        // A negative budget is treated as zero, so no attempts are made. Entries from another
        // context are still removed when they are inspected, because that path does not count as
        // an attempt.
        int attemptLimit = Math.min(Math.max(0, budget), MAXIMUM_CLEANUP_ATTEMPTS_PER_CALL);
        for (int inspected = 0; inspected < inspections && attempts < attemptLimit; inspected++) {
            PendingCleanup pending;
            synchronized (PENDING_CLEANUP) {
                var iterator = PENDING_CLEANUP.entrySet().iterator();
                if (!iterator.hasNext()) {
                    return;
                }
                var entry = iterator.next();
                pending = entry.getValue();
                // Move the inspected entry to the back of the queue.
                iterator.remove();
                // Reinserting under the same key moves the entry to the tail of the
                // insertion-ordered map, so a source that keeps failing cannot block the ones
                // behind it. The key and value are unchanged, so the cleanup debt count stays the
                // same.
                PENDING_CLEANUP.put(entry.getKey(), pending);
                cleanupInspections++;
            }
            // An entry from another context is dropped without any native call, because its source
            // name means nothing in the current context. Only its allocation bookkeeping is
            // released.
            if (pending.contextEpoch != currentContextEpoch || !audioBackend.contextCurrent(pending.contextEpoch)) {
                removePendingCleanup(pending);
                releaseEarlyAllocation(pending.allocationEpoch);
                continue;
            }
            long now = nowNanos();
            // Retries back off by attempt count. After one failed attempt the entry waits 25 ms,
            // after two 50 ms, after four 200 ms, and from the fifth on the 250 ms cap. A skipped
            // entry still uses up one of the inspections but not an attempt.
            if (pending.attempts > 0 && now - pending.lastAttemptNanos < cleanupRetryDelayNanos(pending.attempts)) {
                synchronized (PENDING_CLEANUP) {
                    cleanupBackoffSkips++;
                }
                continue;
            }
            attempts++;
            // The counter saturates instead of wrapping to a negative value, which would select
            // the zero-delay case in cleanupRetryDelayNanos.
            if (pending.attempts < Integer.MAX_VALUE) {
                pending.attempts++;
            }
            synchronized (PENDING_CLEANUP) {
                cleanupAttempts++;
                cleanupMaximumAttempts = Math.max(cleanupMaximumAttempts, pending.attempts);
            }
            // If the name now belongs to another live source, deleting it would destroy that
            // source. Only the environment bookkeeping is released, and the entry stays stale-only
            // from then on.
            if (pending.staleAllocationOnly || sourceNameReassigned(pending.sourceId, pending.allocationEpoch)) {
                pending.staleAllocationOnly = true;
                if (releaseStaleAllocation(pending)) {
                    removePendingCleanup(pending);
                } else {
                    retryCleanupLater(pending);
                }
                continue;
            }
            if (pending.requiresPhysicalMute) {
                OpenAlOperations.Result<Boolean> exists = sourceExistsResult(pending.sourceId,
                        "multipath.cleanup.physical_exists");
                // A failed existence query is retried later. A source that no longer exists needs
                // no mute and goes straight on to deletion.
                if (!exists.success() || exists.value().orElse(false)
                        && !setSourceFloat(pending.sourceId, AL_GAIN, 0.0F,
                                "multipath.cleanup.physical_mute")) {
                    retryCleanupLater(pending);
                    continue;
                }
            }
            if (!cleanupNative(pending.sourceId, pending.allocationEpoch, true)) {
                retryCleanupLater(pending);
            } else {
                removePendingCleanup(pending);
                synchronized (PENDING_CLEANUP) {
                    cleanupSuccesses++;
                }
                if (pending.committed) {
                    DELETED.incrementAndGet();
                } else {
                    OpenAlDiagnostics.recordMultipathRollbackDeletion();
                }
            }
        }
    }

    static long cleanupRetryDelayNanos(int attempts) {
        return switch (attempts) {
            case 0 -> 0L;
            case 1 -> CLEANUP_BACKOFF_BASE_NANOS;
            case 2 -> CLEANUP_BACKOFF_BASE_NANOS * 2L;
            case 3 -> CLEANUP_BACKOFF_BASE_NANOS * 4L;
            case 4 -> CLEANUP_BACKOFF_BASE_NANOS * 8L;
            default -> CLEANUP_BACKOFF_MAXIMUM_NANOS;
        };
    }

    private static boolean sourceNameReassigned(int sourceId, long allocationEpoch) {
        // A name counts as reassigned if the lifecycle tracker gives it a generation or another
        // live allocation uses it.
        return AudioSourceLifecycle.generationFor(sourceId) > 0L
                || liveAllocationUsesId(sourceId, allocationEpoch);
    }

    private static boolean releaseStaleAllocation(PendingCleanup pending) {
        try {
            audioBackend.releaseEnvironment(pending.sourceId, pending.allocationEpoch, false);
        } catch (RuntimeException failure) {
            FAILED.incrementAndGet();
            return false;
        }
        releaseEarlyAllocation(pending.allocationEpoch);
        OpenAlDiagnostics.recordRendererAllocationMismatch();
        synchronized (PENDING_CLEANUP) {
            cleanupRecycledProtections++;
        }
        return true;
    }

    private static boolean pendingOwnsSourceId(int sourceId) {
        long currentContextEpoch = audioBackend.contextEpoch();
        synchronized (PENDING_CLEANUP) {
            return PENDING_CLEANUP.keySet().stream().anyMatch(key -> key.contextEpoch == currentContextEpoch
                    && key.sourceId == sourceId);
        }
    }

    /** Whether any live route in a current context still uses the source id under another allocation. */
    private static boolean liveAllocationUsesId(int sourceId, long excludedAllocationEpoch) {
        return allParents().anyMatch(parent -> {
            synchronized (parent) {
                // Routes whose context is no longer current are ignored, since their ids may
                // already be reused.
                if (!audioBackend.contextCurrent(parent.contextEpoch)) {
                    return false;
                }
                for (AuxiliaryState auxiliary : parent.routes.values()) {
                    // The route under the excluded allocation epoch is skipped, so a route never
                    // counts as blocking its own id.
                    if (auxiliary.sourceId == sourceId && auxiliary.allocationEpoch != excludedAllocationEpoch) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static float[] routeSendGains(ParentState state, AuxiliaryState auxiliary) {
        // Early-only parents drive only the first send, with the bounded early gain mapped through
        // the short wet level; the other three sends are zeroed.
        if (state.earlyOnly) {
            return new float[]{(float) TerminalReflectionLevel.shortWet(boundedEarlyGain(state, auxiliary)), 0.0F, 0.0F,
                    0.0F};
        }
        float[] result = new float[4];
        for (int index = 0; index < result.length; index++) {
            // Each send is the parent send gain scaled by the smoothed route gain, kept within
            // 0..1.
            result[index] = (float) Mth.clamp(state.sendGains[index] * auxiliary.smoother.gain(), 0.0, 1.0);
        }
        return result;
    }

    private static float[] routeSendCutoffs(ParentState state, AuxiliaryState auxiliary) {
        float[] result = new float[4];
        for (int index = 0; index < result.length; index++) {
            // A route's send cutoff can only be lowered below the parent's cutoff, never raised
            // above it.
            result[index] = Math.min(state.sendCutoffs[index], (float) auxiliary.smoother.cutoff());
        }
        return result;
    }

    private static OpenAlOperations.Result<Integer> sourceInt(int sourceId, int parameter, String boundary) {
        return recordRendererRead(checkedValue(boundary, () -> audioBackend.getSourceInt(sourceId, parameter)));
    }

    private static OpenAlOperations.Result<Float> sourceFloat(int sourceId, int parameter, String boundary) {
        return recordRendererRead(checkedValue(boundary, () -> {
            float value = audioBackend.getSourceFloat(sourceId, parameter);
            // Non-finite reads are turned into failed results, so callers never see NaN or
            // infinity as a value.
            if (!Float.isFinite(value)) {
                throw new IllegalStateException("non-finite source value");
            }
            return value;
        }));
    }

    private static OpenAlOperations.Result<Integer> bufferInt(int bufferId, int parameter, String boundary) {
        return recordRendererRead(checkedValue(boundary, () -> audioBackend.getBufferInt(bufferId, parameter)));
    }

    /** Mono buffers always fit; multichannel buffers need source spatialization support. */
    private static boolean earlyBufferCompatible(EarlyPresentationKind presentationKind, int buffer) {
        if (buffer <= 0) {
            return false;
        }
        // 8195 = AL_CHANNELS
        OpenAlOperations.Result<Integer> channels = bufferInt(buffer, 8195, "reflection.buffer.channels");
        // A failed read or a channel count below one makes the buffer unusable.
        if (channels.success() && channels.value().orElse(0) >= 1) {
            // Only mono buffers fit when source spatialization is not supported.
            return channels.requireValue() == 1 || audioBackend.sourceSpatializeSupported();
        }
        return false;
    }

    private static boolean setSourceInt(int sourceId, int parameter, int value, String boundary) {
        return checkedRun(boundary, () -> audioBackend.setSourceInt(sourceId, parameter, value)).success();
    }

    private static boolean setSourceFloat(int sourceId, int parameter, float value, String boundary) {
        // Non-finite values are refused before any native call, so they never reach the source.
        if (!Float.isFinite(value)) {
            return false;
        }
        return checkedRun(boundary, () -> audioBackend.setSourceFloat(sourceId, parameter, value)).success();
    }

    private static boolean setSourcePosition(int sourceId, Vec3 position, String boundary) {
        if (position != null && Double.isFinite(position.x) && Double.isFinite(position.y)
                && Double.isFinite(position.z)) {
            return checkedRun(boundary,
                    () -> audioBackend.setSourcePosition(sourceId, (float) position.x, (float) position.y,
                    (float) position.z)).success();
        }
        return false;
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction setPositionIfChanged(AuxiliaryState auxiliary,
            Vec3 position, String boundary) {
        if (position != null && Double.isFinite(position.x) && Double.isFinite(position.y)
                && Double.isFinite(position.z)) {
            float x = (float) position.x;
            float y = (float) position.y;
            float z = (float) position.z;
            // When the cached position already matches, the write is skipped and counted as an
            // exact no-op.
            if (auxiliary.positionMatches(x, y, z)) {
                recordRendererExactNoOps(1L);
                return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
            }
            if (!setSourcePosition(auxiliary.sourceId, position, boundary)) {
                return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
            }
            // The cache is updated only after a successful write, so a failed write is retried on
            // the next frame.
            auxiliary.confirmPosition(x, y, z);
            return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
        }
        return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
    }

    /** Projects the presented position onto the visible segment, or else onto the aperture mouth. */
    private static MultipathRouteSmoother.State constrainPresentation(MultipathRouteSmoother.State state,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint,
            @Nullable ApertureMouthConstraint constraint) {
        // The visible segment takes priority; the aperture mouth is used only when no segment is
        // available.
        if (state != null && presentationConstraint != null && presentationConstraint.available()) {
            Vec3 constrained = presentationConstraint.projectWorld(state.position());
            // The projection is counted only when the position was more than 1e-05 off the visible
            // segment.
            if (!presentationConstraint.containsWorld(state.position(), 1e-05)) {
                recordConstrainedPresentationProjection();
            }
            return new MultipathRouteSmoother.State(state.gain(), state.cutoff(), state.routeAir(), constrained,
                    state.updatedNanos());
        }
        if (state != null && constraint != null && constraint.available()) {
            ApertureMouthConstraint.Projection projection = constraint.projectWorld(state.position());
            if (!projection.alreadyOnSurface()) {
                recordConstrainedPresentationProjection();
            }
            Vec3 constrained = projection.worldPosition();
            return new MultipathRouteSmoother.State(state.gain(), state.cutoff(), state.routeAir(), constrained,
                    state.updatedNanos());
        }
        // Without an available constraint, the state passes through unchanged, including null.
        return state;
    }

    @Nullable
    private static ApertureMouthConstraint mouthConstraint(AuxiliaryState auxiliary) {
        RendererTarget target = auxiliary == null ? null : auxiliary.target;
        return target != null && target.candidate != null ? target.candidate.mouthConstraint() : null;
    }

    @Nullable
    private static MultipathRouteSearch.ListenerAudibleImage listenerImage(AuxiliaryState auxiliary) {
        RendererTarget target = auxiliary == null ? null : auxiliary.target;
        return target != null && target.candidate != null ? target.candidate.listenerAudibleImage() : null;
    }

    public static void recordConstrainedPresentationProjection() {
        CONSTRAINED_PRESENTATION_PROJECTIONS.incrementAndGet();
    }

    public static long constrainedPresentationProjections() {
        return CONSTRAINED_PRESENTATION_PROJECTIONS.get();
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction setPitchIfChanged(AuxiliaryState auxiliary, float pitch,
            String boundary) {
        if (!Float.isFinite(pitch)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        if (auxiliary.pitchMatches(pitch)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        // 4099 = AL_PITCH
        if (!setSourceFloat(auxiliary.sourceId, 4099, pitch, boundary)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmPitch(pitch);
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction setGainIfChanged(AuxiliaryState auxiliary, float gain,
            String boundary) {
        if (!Float.isFinite(gain)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        if (auxiliary.gainMatches(gain)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        // 4106 = AL_GAIN
        if (!setSourceFloat(auxiliary.sourceId, 4106, gain, boundary)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmGain(gain);
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction applyEnvironmentIfChanged(AuxiliaryState auxiliary,
            float gain, float cutoff, float airAbsorption, float[] sendGains, float[] sendCutoffs,
            float lowFrequencyGain, EfxResourceManager.FilterKind filterKind) {
        if (auxiliary.environmentMatches(gain, cutoff, airAbsorption, sendGains, sendCutoffs, lowFrequencyGain,
                filterKind) && audioBackend.environmentStateCurrent(auxiliary.sourceId, auxiliary.allocationEpoch, gain,
                cutoff, airAbsorption, sendGains, sendCutoffs, lowFrequencyGain, filterKind)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        if (!audioBackend.applyEnvironment(auxiliary.sourceId, auxiliary.allocationEpoch, gain, cutoff, airAbsorption,
                sendGains, sendCutoffs, lowFrequencyGain, filterKind)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmEnvironment(gain, cutoff, airAbsorption, sendGains, sendCutoffs, lowFrequencyGain, filterKind);
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    private static void retryCleanupLater(PendingCleanup pending) {
        // The retry timestamp is set outside the lock; only the shared failure counter is guarded
        // by the cleanup map's monitor.
        pending.lastAttemptNanos = nowNanos();
        synchronized (PENDING_CLEANUP) {
            cleanupRetryFailures += 1L;
        }
    }

    private static float[] filled4(float value) {
        return new float[]{value, value, value, value};
    }

    /** Limits this route's early gain to the headroom left by the other confirmed, audible early routes. */
    private static double boundedEarlyGain(ParentState state, AuxiliaryState auxiliary) {
        double occupied = 0.0;
        for (AuxiliaryState other : state.routes.values()) {
            // Only routes with a source, a confirmed nonzero gain and a confirmed environment
            // count as occupying headroom.
            if (other != auxiliary && other.sourceId != 0 && other.gainConfirmed
                    && Float.intBitsToFloat(other.gainBits) > 0.0F && other.environmentConfirmed) {
                occupied += TerminalReflectionLevel.transfer(other.earlyUnmonitoredGain);
            }
        }
        // Headroom is what is left of unit transfer after the other routes, divided by the
        // transfer of full gain, so this route's gain plus theirs does not pass 1.
        double headroom = Math.max(0.0, 1.0 - occupied) / TerminalReflectionLevel.transfer(1.0);
        // A route with no smoother gets zero gain.
        return Math.min(auxiliary.smoother == null ? 0.0 : auxiliary.smoother.gain(), headroom);
    }

    /** High-frequency gain after air absorption over the route length beyond the reference distance. */
    private static float earlyHf(ParentState state, AuxiliaryState auxiliary, float reference, float rolloff) {
        OpenAlOperations.Result<NativeListener> nativeListener = checkedValue("reflection.listener.units",
                audioBackend::listenerSpectralControls);
        NativeListener listener = nativeListener.success() ? nativeListener.value().orElse(null) : null;
        // With no native listener reading, one world unit is taken as one meter.
        double units = listener == null ? 1.0 : listener.metersPerUnit();
        // Each factor is floored at zero, so a route shorter than the reference gives exponent 0
        // and the full smoother cutoff.
        double exponent = Math.max(0.0, auxiliary.target.targetRouteLength - reference) * Math.max(0.0F, rolloff)
                * Math.max(0.0, units) * Math.max(0.0F, state.airAbsorption);
        // Per-meter air absorption high-frequency gain
        return (float) (auxiliary.smoother.cutoff() * Math.pow(0.9942600131034851, exponent));
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction applyEarlyEnvironmentIfChanged(AuxiliaryState auxiliary,
            float gain, float hf, float[] sends, float[] cutoffs, float lf) {
        // Early routes always use a band-pass filter with zero air absorption, so they are
        // compared and confirmed with those fixed values.
        if (auxiliary.environmentMatches(gain, hf, 0.0F, sends, cutoffs, lf, EfxResourceManager.FilterKind.BANDPASS)
                && audioBackend.reflectionEnvironmentCurrent(auxiliary.sourceId, auxiliary.allocationEpoch, gain, hf,
                sends, cutoffs, lf)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        if (!audioBackend.applyReflectionEnvironment(auxiliary.sourceId, auxiliary.allocationEpoch, gain, hf, sends,
                cutoffs, lf)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmEnvironment(gain, hf, 0.0F, sends, cutoffs, lf, EfxResourceManager.FilterKind.BANDPASS);
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    private static float[] monitoredRouteSends(float[] preMonitor, float scalar) {
        float boundedScalar = Mth.clamp(scalar, 0.0F, 1.0F);
        // The monitor scalar is clamped to 0..1, so sends can only be reduced, and the pre-monitor
        // array is scaled as a copy rather than in place.
        float[] submitted = copy4(preMonitor, 0.0F);
        for (int index = 0; index < submitted.length; index++) {
            submitted[index] *= boundedScalar;
        }
        return submitted;
    }

    private static float outputMonitorScalar(ParentState state, long now) {
        DiagnosticRuntimeOverrides.ReflectionScalars output = DiagnosticRuntimeOverrides.reflectionScalars(state.parentSourceId,
                state.parentGeneration, now);
        // Early-only parents are monitored by the reflected scalar; all others by the diffuse
        // scalar.
        return state.earlyOnly ? output.reflected() : output.diffuse();
    }

    @Nullable
    private static Vec3 submittedPosition(SpraFlightRecorderEvent.OpenAlWriteAction action, Vec3 position) {
        // Only values that were actually written are reported; unchanged or failed writes report
        // null.
        return action == SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN ? position : null;
    }

    @Nullable
    private static Float submittedValue(SpraFlightRecorderEvent.OpenAlWriteAction action, float value) {
        return action == SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN ? Float.valueOf(value) : null;
    }

    @SafeVarargs
    private static boolean successful(OpenAlOperations.Result<?>... results) {
        for (OpenAlOperations.Result<?> result : results) {
            // A null result counts as a failure.
            if (result == null || !result.success()) {
                return false;
            }
        }
        return true;
    }

    private static <T> OpenAlOperations.Result<T> checkedValue(String boundary,
            OpenAlOperations.CheckedSupplier<T> operation) {
        return OpenAlOperations.checked(OpenAlOperations.Domain.AL, boundary, audioBackend::error, operation);
    }

    private static OpenAlOperations.Result<Void> checkedRun(String boundary, OpenAlOperations.CheckedRunnable operation) {
        return recordRendererWrite(OpenAlOperations.checked(OpenAlOperations.Domain.AL, boundary, audioBackend::error,
                () -> {
            operation.run();
            return null;
        }));
    }

    private static <T> OpenAlOperations.Result<T> recordRendererRead(OpenAlOperations.Result<T> result) {
        // Only operations that were attempted are counted, so calls skipped before any native work
        // do not add to the counters.
        if (result.attempted()) {
            SoundPhysicsPerfDiagnostics.recordOpenAlWork(SoundPhysicsPerfDiagnostics.OpenAlPath.RENDERER, 1L, 0L, 0L,
                    0L);
        }
        return result;
    }

    private static <T> OpenAlOperations.Result<T> recordRendererWrite(OpenAlOperations.Result<T> result) {
        if (result.attempted()) {
            SoundPhysicsPerfDiagnostics.recordOpenAlWork(SoundPhysicsPerfDiagnostics.OpenAlPath.RENDERER, 0L, 1L, 0L,
                    0L);
        }
        return result;
    }

    private static void recordRendererExactNoOps(long count) {
        SoundPhysicsPerfDiagnostics.recordOpenAlWork(SoundPhysicsPerfDiagnostics.OpenAlPath.RENDERER, 0L, 0L, 0L, count);
    }

    private static int bufferFrames(int buffer) {
        if (buffer == 0) {
            return 0;
        }
        // 8196 = AL_SIZE, 8194 = AL_BITS, 8195 = AL_CHANNELS
        OpenAlOperations.Result<Integer> size = bufferInt(buffer, 8196, "multipath.buffer.size");
        OpenAlOperations.Result<Integer> bits = bufferInt(buffer, 8194, "multipath.buffer.bits");
        OpenAlOperations.Result<Integer> channels = bufferInt(buffer, 8195, "multipath.buffer.channels");
        // All three reads must succeed and bits and channels must be positive before dividing;
        // otherwise the result is 0 frames.
        if (successful(size, bits, channels) && bits.requireValue() > 0
                && channels.requireValue() > 0) {
            return Math.max(0,
                    size.requireValue() * 8
                    / (bits.requireValue() * channels.requireValue()));
        }
        return 0;
    }

    /** Playback offset the route should have, or -1 when it cannot be derived. */
    private static int desiredPlaybackOffset(ParentState state, AuxiliaryState auxiliary, int parentOffset,
            long nowNanos) {
        // With no timing cursor the route plays in lockstep with the parent offset.
        if (auxiliary.timingCursor == null) {
            return parentOffset;
        }
        // Only early-only routes or looping parents can be delayed. A one-shot non-early route, or
        // a route with no buffer, has no derivable offset.
        if (!state.earlyOnly && !state.parentMirror.looping() || auxiliary.bufferId == 0) {
            return -1;
        }
        RouteExcessDelayCursor.Update timing = advanceRouteTiming(auxiliary, nowNanos);
        // Buffer frames and frequency must both be positive, or the frame arithmetic below has
        // nothing to work from.
        if (auxiliary.routeTimingBufferFrames > 0 && auxiliary.routeTimingBufferFrequency > 0 && timing != null) {
            if (state.earlyOnly && !state.parentMirror.looping()) {
                // A non-looping early route just trails the parent by the delay and is not
                // wrapped, so the result can be negative.
                return parentOffset - (int) Math.round(auxiliary.routeTimingBufferFrequency * state.parentMirror.pitch()
                        * timing.actualDelaySeconds());
            }
            return delayedLoopOffset(parentOffset, auxiliary.routeTimingBufferFrames,
                    auxiliary.routeTimingBufferFrequency, state.parentMirror.pitch(), timing.actualDelaySeconds());
        }
        return -1;
    }

    /** Parent offset moved back by the delay and wrapped into the loop, or -1 for invalid input. */
    static int delayedLoopOffset(int parentOffset, int frames, int frequency, float pitch, double delaySeconds) {
        // The negated comparisons also reject NaN, so a NaN pitch or delay returns -1 rather than
        // an undefined offset.
        if (parentOffset >= 0 && frames > 0 && frequency > 0 && Float.isFinite(pitch) && !(pitch <= 0.0F)
                && Double.isFinite(delaySeconds) && !(delaySeconds < 0.0)) {
            // The delay is counted in frames at the played rate, so pitch scales it. Example: 0.05
            // s at 44100 Hz and pitch 1.0 is 2205 frames.
            double delayedFrames = delaySeconds * frequency * pitch;
            // Delays too large for a long are rejected with -1 instead of being rounded, so the
            // narrowing to long cannot overflow.
            if (Double.isFinite(delayedFrames) && !(delayedFrames > 9.223372036854776E18)) {
                // A negative rounded lag is raised to 0, so the result never moves ahead of the
                // parent offset.
                long lag = Math.max(0L, Math.round(delayedFrames));
                // floorMod wraps a lag that reaches past the loop start back to its end. Example:
                // offset 100, lag 300, 1000 frames gives 800.
                return (int) Math.floorMod(parentOffset - lag, (long) frames);
            }
            return -1;
        }
        return -1;
    }

    static int circularDifference(int left, int right, int frames) {
        int direct = Math.abs(left - right);
        // On a loop the distance is taken the short way round. Example: 10 and 990 in 1000 frames
        // are 20 apart, not 980. A frame count of zero or less gives the plain difference.
        return frames <= 0 ? direct : Math.min(direct, Math.max(0, frames - direct));
    }

    public static double linearAttenuation(double distance, double reference, double maximum, double rolloff) {
        // A maximum that is not above the reference leaves no range to ramp over, so the gain
        // becomes a hard step at the reference.
        if (maximum <= reference + 1e-09) {
            return distance <= reference ? 1.0 : 0.0;
        }
        double clamped = Mth.clamp(distance, reference, maximum);
        // The distance is clamped to the reference..maximum range first, so nearer sources get
        // full gain and farther ones stay at the maximum-distance value.
        return Mth.clamp(1.0 - rolloff * (clamped - reference) / (maximum - reference), 0.0, 1.0);
    }

    private static double earlySourceRangeGain(ParentState state, AuxiliaryState auxiliary, double reference,
            double maximum, double rolloff) {
        double distance = state.presentationKind == EarlyPresentationKind.ORDINARY_R1
                ? state.physicalSourcePosition.distanceTo(state.listenerPosition) : auxiliary.target.targetRouteLength;
        if (Double.isFinite(distance) && !(distance < 0.0)) {
            return linearAttenuation(distance, reference, maximum, rolloff);
        }
        return 0.0;
    }

    static double transportPositionCompensation(double physicalAttenuation, double apparentAttenuation) {
        if (Double.isFinite(physicalAttenuation) && Double.isFinite(apparentAttenuation) && !(physicalAttenuation < 0.0)
                && !(apparentAttenuation <= 0.0)) {
            // The apparent attenuation is floored at 0.0001 before dividing, and the ratio is
            // capped at 16 so a nearly silent apparent position cannot boost gain without bound.
            return Mth.clamp(physicalAttenuation / Math.max(0.0001, apparentAttenuation), 0.0, 16.0);
        }
        return 0.0;
    }

    static double routeAirAbsorption(double baseFactor, double routeLength, double apparentDistance) {
        if (Double.isFinite(baseFactor) && Double.isFinite(routeLength) && Double.isFinite(apparentDistance)
                && !(baseFactor <= 0.0) && !(routeLength <= 0.0) && !(apparentDistance <= 0.0)) {
            // Air absorption is scaled by how much longer the route is than the apparent distance,
            // and capped at 10. Example: factor 1.0 over a 30 m route heard at 10 m gives 3.0.
            return Mth.clamp(baseFactor * routeLength / apparentDistance, 0.0, 10.0);
        }
        return 0.0;
    }

    static double boundedRouteCutoff(double routeCutoff, double sameDistanceCeiling) {
        if (Double.isFinite(routeCutoff) && Double.isFinite(sameDistanceCeiling)) {
            // The route cutoff never rises above the same-distance ceiling and stays in 0..1.
            // Non-finite input gives 0.
            return Mth.clamp(Math.min(routeCutoff, sameDistanceCeiling), 0.0, 1.0);
        }
        return 0.0;
    }

    /**
     * Matches orphaned auxiliaries to unowned targets. Edges are kept in both directions so mutual
     * uniqueness can be tested; insertion-ordered maps keep the outcome stable for the same
     * inputs.
     */
    private static List<LineageHandoff> resolveLineage(ParentState state, List<AuxiliaryState> orphans, Map<RendererOwnershipKey, RendererTarget> targets) {
        Map<AuxiliaryState, List<RendererTarget>> edges = new LinkedHashMap<>();
        Map<RendererTarget, List<AuxiliaryState>> reverse = new LinkedHashMap<>();
        for (AuxiliaryState orphan : orphans) {
            List<RendererTarget> compatible = new ArrayList<>();
            for (RendererTarget next : targets.values()) {
                // Any route carrying route timing on either side is never handed off by lineage,
                // whatever else matches.
                if (orphan.target.routeTiming != null || next.routeTiming != null) {
                    FALLBACK_GUARD_REJECTIONS.incrementAndGet();
                    continue;
                }
                boolean sameExteriorTerminal = sameAuthorizedExteriorTerminal(orphan.target, next);
                boolean genericCompatible = MultipathRouteSearch.presentationLineageCompatible(orphan.target.candidate, next.candidate);
                boolean bothExterior = orphan.target.routeClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                        && next.routeClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE;
                // A pair where only one side is exterior, or both are exterior but differ in
                // terminal, is logged here but not skipped; the checks below still decide it.
                if (!sameExteriorTerminal && isExteriorTerminalPair(orphan.target, next)) {
                    PRESENTATION_EXTERIOR_TERMINAL_REJECTED.incrementAndGet();
                    recordLifecycle("presentation_exterior_terminal_rejected", state, orphan, exteriorTerminalRejectionReason(orphan.target, next)
                            + " old=" + orphan.currentRouteId + " new=" + next.exactRouteId);
                }
                // Generic compatibility alone is not enough between two exterior routes; they must share the same
                // authorized exterior terminal.
                if (bothExterior && !sameExteriorTerminal) genericCompatible = false;
                // A shared authorized exterior terminal admits the pair even when generic
                // compatibility says no.
                if (!genericCompatible && !sameExteriorTerminal) {
                    FALLBACK_GUARD_REJECTIONS.incrementAndGet();
                    continue;
                }
                String rejected = transportGuard(orphan.target, next, sameExteriorTerminal);
                if (rejected != null) {
                    FALLBACK_GUARD_REJECTIONS.incrementAndGet();
                    PRESENTATION_TRANSPORT_GUARD_REJECTED.incrementAndGet();
                    recordLifecycle("presentation_transport_guard_rejected", state, orphan, rejected + " old=" + orphan.currentRouteId + " new=" + next.exactRouteId);
                    continue;
                }
                compatible.add(next);
                reverse.computeIfAbsent(next, ignored -> new ArrayList<>()).add(orphan);
            }
            edges.put(orphan, compatible);
        }
        List<LineageHandoff> accepted = new ArrayList<>();
        boolean ambiguous = false;
        for (Map.Entry<AuxiliaryState, List<RendererTarget>> entry : edges.entrySet()) {
            AuxiliaryState orphan = entry.getKey();
            List<RendererTarget> compatible = entry.getValue();
            if (compatible.isEmpty()) {
                PRESENTATION_LINEAGE_UNMATCHED.incrementAndGet();
                recordLifecycle("presentation_lineage_unmatched", state, orphan, "no_unique_physical_successor");
            } else if (compatible.size() == 1 && reverse.get(compatible.getFirst()).size() == 1) {
                RendererTarget target = compatible.getFirst();
                accepted.add(new LineageHandoff(orphan, target, sameAuthorizedExteriorTerminal(orphan.target, target)));
            } else {
                ambiguous = true;
            }
        }
        // At most one ambiguity event is recorded per call, however many orphans were ambiguous;
        // it is attached to the first orphan and lists every orphan route and every target key.
        if (ambiguous && !orphans.isEmpty()) {
            PRESENTATION_LINEAGE_AMBIGUOUS.incrementAndGet();
            recordLifecycle("presentation_lineage_ambiguous", state, orphans.getFirst(), "orphans="
                    + orphans.stream().map(value -> value.currentRouteId).toList() + ", targets=" + targets.keySet() + ", mutual_uniqueness_required");
        }
        // Returns an unmodifiable list; it is empty when nothing matched uniquely.
        return List.copyOf(accepted);
    }

    @Nullable
    private static String transportGuard(RendererTarget oldTarget, RendererTarget next, boolean sameExteriorTerminal) {
        if (!oldTarget.finite() || !next.finite()) return "non_finite_target";
        if (sameExteriorTerminal) return null;
        if (!sameRouteClassFamily(oldTarget.routeClass, next.routeClass)) return "route_class";
        if (oldTarget.bendCount != next.bendCount) return "bend_signature";
        if (oldTarget.materialCrossings != next.materialCrossings || !oldTarget.materials.equals(next.materials)) return "material_signature";

        // The epsilon check runs before the ratio, so the division cannot approach zero. Example:
        // gains 0.4 and 0.6 give a ratio of 1.5 and pass; 0.3 and 0.6 give 2.0 and are rejected.
        if (oldTarget.targetGain <= LINEAGE_EPSILON || next.targetGain <= LINEAGE_EPSILON) return "gain_epsilon";
        double gainRatio = Math.max(oldTarget.targetGain, next.targetGain) / Math.min(oldTarget.targetGain, next.targetGain);
        if (gainRatio > MAX_LINEAGE_GAIN_RATIO) return "gain_ratio=" + gainRatio;

        if (oldTarget.targetRouteLength <= LINEAGE_EPSILON || next.targetRouteLength <= LINEAGE_EPSILON) return "route_length_epsilon";
        // Both an absolute and a relative bound apply. Example: 2.0 to 3.2 is within the 1.5
        // delta, but a ratio of 1.6 is rejected; 10.0 to 12.0 passes the ratio test but fails the
        // delta.
        double lengthRatio = next.targetRouteLength / oldTarget.targetRouteLength;
        if (Math.abs(next.targetRouteLength - oldTarget.targetRouteLength) > MAX_LINEAGE_ROUTE_LENGTH_DELTA) return "route_length_delta";
        if (lengthRatio < MIN_LINEAGE_ROUTE_LENGTH_RATIO || lengthRatio > MAX_LINEAGE_ROUTE_LENGTH_RATIO) return "route_length_ratio=" + lengthRatio;

        if (Math.abs(next.targetRouteAir - oldTarget.targetRouteAir) > MAX_LINEAGE_ROUTE_AIR_DELTA) return "route_air_delta";
        if (Math.abs(next.boundedTargetCutoff - oldTarget.boundedTargetCutoff) > MAX_LINEAGE_CUTOFF_DELTA) return "cutoff_delta";
        return null;
    }

    private static boolean sameAuthorizedExteriorTerminal(@Nullable RendererTarget oldTarget, @Nullable RendererTarget next) {
        return exteriorTerminalRejectionReason(oldTarget, next) == null;
    }

    private static boolean isExteriorTerminalPair(@Nullable RendererTarget oldTarget, @Nullable RendererTarget next) {
        return oldTarget != null && next != null && (oldTarget.routeClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                || next.routeClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE);
    }

    @Nullable
    private static String exteriorTerminalRejectionReason(@Nullable RendererTarget oldTarget, @Nullable RendererTarget next) {
        if (oldTarget == null || next == null || !oldTarget.finite() || !next.finite()) return "non_finite";
        if (oldTarget.routeClass != MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                || next.routeClass != MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE) return "route_class";
        if (oldTarget.targetGain <= 1.0E-6 || next.targetGain <= 1.0E-6) return "unfunded";
        if (!Double.isFinite(oldTarget.targetGain) || !Double.isFinite(next.targetGain)) return "unfunded";
        MultipathRouteSearch.ExteriorApertureEvidence oldEvidence = oldTarget.candidate.exteriorEvidence();
        MultipathRouteSearch.ExteriorApertureEvidence nextEvidence = next.candidate.exteriorEvidence();
        if (oldEvidence == null || nextEvidence == null || oldEvidence.proof() == null || nextEvidence.proof() == null) {
            return "authorization";
        }
        if (!oldEvidence.proof().authorized() || !nextEvidence.proof().authorized()) return "authorization";
        if (oldEvidence.ownership() == MultipathRouteSearch.ExteriorOwnership.UNRELATED
                || nextEvidence.ownership() == MultipathRouteSearch.ExteriorOwnership.UNRELATED
                || oldEvidence.ownership() != nextEvidence.ownership()) return "ownership";
        // Both targets must lie in the same acoustic space before any exit is compared.
        if (!Objects.equals(oldTarget.acousticSpaceId, next.acousticSpaceId)) return "space";
        if (!Objects.equals(oldEvidence.proof().domain(), nextEvidence.proof().domain())
                || !Objects.equals(oldEvidence.proofPortalId(), nextEvidence.proofPortalId())
                || !Objects.equals(oldEvidence.arrivalPortalId(), nextEvidence.arrivalPortalId())) return "domain";
        if (oldTarget.targetPosition.distanceTo(next.targetPosition) > EXTERIOR_TERMINAL_POSITION_TOLERANCE) return "arrival_position";
        Vec3 oldDirection = oldTarget.candidate.arrivalDirection();
        Vec3 nextDirection = next.candidate.arrivalDirection();
        // Both directions are normalized first, so the dot product is the cosine of the angle
        // between them; cos 5 degrees is about 0.9962.
        if (!finiteDirection(oldDirection) || !finiteDirection(nextDirection)
                || oldDirection.normalize().dot(nextDirection.normalize()) < EXTERIOR_TERMINAL_DIRECTION_COSINE) {
            return "arrival_direction";
        }
        // Matching portals and arrival are not enough: the last route throat must also be the same one.
        if (oldTarget.candidate.routeThroats().isEmpty() || next.candidate.routeThroats().isEmpty()) {
            return "terminal_throat";
        }
        return sameTerminalThroat(oldTarget.candidate.routeThroats().getLast(), next.candidate.routeThroats().getLast())
                ? null
                : "terminal_throat";
    }

    /**
     * Very short vectors are rejected because normalizing a near-zero vector gives no usable
     * direction.
     */
    private static boolean finiteDirection(@Nullable Vec3 direction) {
        return direction != null && Double.isFinite(direction.x) && Double.isFinite(direction.y)
                && Double.isFinite(direction.z) && direction.lengthSqr() > 1.0E-6D;
    }

    private static boolean sameTerminalThroat(MultipathRouteSearch.RouteThroat oldThroat, MultipathRouteSearch.RouteThroat nextThroat) {
        return oldThroat != null && nextThroat != null
                && Objects.equals(oldThroat.stableId(), nextThroat.stableId())
                && Objects.equals(oldThroat.acousticSpaceId(), nextThroat.acousticSpaceId())
                && Objects.equals(oldThroat.localCell(), nextThroat.localCell())
                && oldThroat.localPosition().distanceTo(nextThroat.localPosition()) <= 0.1D;
    }

    /**
     * APERTURE and EXTERIOR_APERTURE count as one family, so a route may move between the two.
     * Every other class must match exactly.
     */
    private static boolean sameRouteClassFamily(MultipathRouteSearch.RouteClass oldClass, MultipathRouteSearch.RouteClass nextClass) {
        return oldClass == nextClass
                || (oldClass == MultipathRouteSearch.RouteClass.APERTURE || oldClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE)
                && (nextClass == MultipathRouteSearch.RouteClass.APERTURE || nextClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE);
    }

    private static void applyHandoff(ParentState state, Map<RendererOwnershipKey, RendererTarget> unmatchedTargets, Set<AuxiliaryState> assignedThisUpdate,
                                     Set<AuxiliaryState> releaseCandidates, LineageHandoff handoff) {
        AuxiliaryState auxiliary = handoff.auxiliary;
        RendererTarget next = handoff.target;
        // Before mutating anything, confirms that the auxiliary still owns its key, is active and
        // unlocked, and that the target key is neither taken nor already consumed earlier in this
        // update. A stale handoff is only counted and logged.
        if (state.routes.get(auxiliary.ownershipKey) != auxiliary || auxiliary.target == null
                || auxiliary.ownershipLocked || !auxiliary.activeAtUpdate
                || state.routes.containsKey(next.ownershipKey)
                || !unmatchedTargets.containsKey(next.ownershipKey)) {
            PRESENTATION_LINEAGE_MAP_COLLISION.incrementAndGet();
            recordLifecycle("presentation_lineage_map_collision", state, auxiliary,
                    "old=" + auxiliary.currentRouteId + ", new=" + next.exactRouteId);
            return;
        }
        String oldRouteId = auxiliary.currentRouteId;
        // The old key is removed before the new one is put, so the auxiliary is never registered
        // under two keys at once.
        state.routes.remove(auxiliary.ownershipKey);
        auxiliary.previousRouteId = oldRouteId;
        auxiliary.ownershipKey = next.ownershipKey;
        auxiliary.currentRouteId = next.exactRouteId;
        auxiliary.target = next;
        auxiliary.lastTarget = next;
        // Clearing the release start cancels any fade-out already under way, because the auxiliary
        // is funded again.
        auxiliary.releaseStartedNanos = 0L;
        auxiliary.assignmentType = "fallback_lineage";
        state.routes.put(next.ownershipKey, auxiliary);
        unmatchedTargets.remove(next.ownershipKey);
        releaseCandidates.remove(auxiliary);
        assignedThisUpdate.add(auxiliary);
        PRESENTATION_LINEAGE_REUSED.incrementAndGet();
        if (handoff.sameExteriorTerminal) {
            PRESENTATION_EXTERIOR_TERMINAL_REUSED.incrementAndGet();
            recordLifecycle("presentation_exterior_terminal_reused", state, auxiliary, "old=" + oldRouteId + ", new=" + next.exactRouteId);
        } else {
            recordLifecycle("presentation_lineage_reused", state, auxiliary, "old=" + oldRouteId + ", new=" + next.exactRouteId);
        }
    }

    private static void beginRelease(ParentState state, AuxiliaryState auxiliary) {
        // Only auxiliaries that have lost their target are released, and the start time is set
        // once, so repeated calls do not restart the release.
        if (auxiliary.target != null) return;
        if (auxiliary.releaseStartedNanos == 0L) {
            auxiliary.releaseStartedNanos = nowNanos();
            auxiliary.assignmentType = "released_target_absent";
            if (auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) {
                TRUE_OWNER_RELEASES.incrementAndGet();
                recordLifecycle("physical_lineage_released_target_absent", state, auxiliary, "physical_owner_not_funded");
            }
            recordLifecycle("route_release_started", state, auxiliary, "route_not_selected");
        }
    }

    private static void preventFundedRelease(ParentState state, AuxiliaryState auxiliary,
                                             Set<AuxiliaryState> assignedThisUpdate, Set<AuxiliaryState> releaseCandidates) {
        FUNDED_AUXILIARY_RELEASE_PREVENTED.incrementAndGet();
        String targetId = auxiliary.target == null ? "none" : auxiliary.target.exactRouteId;
        String reason = "route=" + auxiliary.currentRouteId
                + ", target=" + targetId
                + ", assigned=" + assignedThisUpdate.contains(auxiliary)
                + ", releaseCandidate=" + releaseCandidates.contains(auxiliary)
                + ", type=" + (auxiliary.assignmentType == null ? "none" : auxiliary.assignmentType)
                + ", update=" + state.updateSequence;
        recordLifecycle("funded_auxiliary_release_prevented", state, auxiliary, reason);
        Loggers.warn("SPRA prevented funded auxiliary release parent={}/{} auxiliary={} {}",
                state.parentSourceId, state.parentGeneration, auxiliary.sourceId, reason);
    }

    private static boolean current(@Nullable ParentState state, long parentGeneration) {
        return state != null && state.parentGeneration == parentGeneration && audioBackend.contextCurrent(state.contextEpoch);
    }

    private static void abandonParent(ParentState state) {
        // The conditional remove succeeds only while this exact state is still mapped. That keeps
        // a replacement parent under the same id safe and stops two callers from abandoning the
        // same state twice.
        if ((state.earlyOnly ? EARLY_PARENTS : PARENTS).remove(state.parentSourceId, state)) {
            synchronized (state) {
                abandonState(state);
            }
        }
    }

    /**
     * Drops the native handles without any OpenAL calls, for use when the context is not current.
     * Only early-only parents give back their allocation record here.
     */
    private static void abandonState(ParentState state) {
        for (AuxiliaryState auxiliary : state.routes.values()) {
            if (state.earlyOnly) releaseEarlyAllocation(auxiliary.allocationEpoch);
            auxiliary.sourceId = 0;
            auxiliary.bufferId = 0;
            auxiliary.allocationEpoch = 0L;
        }
        state.routes.clear();
    }

    private static void destroyState(ParentState state, String reason) {
        // Native calls are made only in the context that created the sources; otherwise the state
        // is abandoned.
        if (!audioBackend.contextCurrent(state.contextEpoch)) { abandonState(state); return; }
        for (AuxiliaryState auxiliary : state.routes.values()) destroyAuxiliary(state, auxiliary, reason);
        state.routes.clear();
    }

    private static void destroyAuxiliary(ParentState state, AuxiliaryState auxiliary, String reason) {
        recordEarlyPresentation(state, auxiliary, nowNanos(), true, reason);
        // This must run before any native call: if the integer name has been reassigned, stopping
        // or deleting it would hit another owner's source.
        if (forgetRecycledAllocation(state, auxiliary)) return;
        int sourceId = auxiliary.sourceId;
        if (sourceId == 0) return;
        long allocationEpoch = auxiliary.allocationEpoch;
        boolean physical = state.earlyOnly || auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE;
        // Early-reflection and physical-lineage sources are muted before native cleanup; if muting fails they
        // are stopped instead.
        boolean muted = !physical || setGainIfChanged(auxiliary, 0.0F, "multipath.cleanup.retiring_source_mute").succeeded();
        if (!muted) muted = checkedRun("multipath.cleanup.stop_after_mute_failure", () -> audioBackend.stop(sourceId)).success();
        // Deletion is attempted only after muting or stopping succeeds. Any failure is queued as a
        // pending cleanup with its allocation epoch, so it can be retried later.
        boolean deleted = muted && cleanupNative(sourceId, allocationEpoch, true);
        if (deleted) {
            recordLifecycle("auxiliary_destroyed", state, auxiliary, reason);
            DELETED.incrementAndGet();
        } else {
            FAILED.incrementAndGet();
            recordLifecycle("auxiliary_cleanup_pending", state, auxiliary, reason);
            retainPendingCleanup(new PendingCleanup(state.parentSourceId, state.parentGeneration, state.contextEpoch, sourceId, allocationEpoch, true, physical));
        }
        // The handles are cleared on every path, so the auxiliary never touches this source name
        // again.
        auxiliary.sourceId = 0;
        auxiliary.allocationEpoch = 0L;
        auxiliary.bufferId = 0;
    }

    private static boolean forgetRecycledAllocation(ParentState state, AuxiliaryState auxiliary) {
        if (auxiliary.sourceId <= 0 || !sourceNameReassigned(auxiliary.sourceId, auxiliary.allocationEpoch)) return false;
        PendingCleanup stale = new PendingCleanup(state.parentSourceId, state.parentGeneration, state.contextEpoch,
                auxiliary.sourceId, auxiliary.allocationEpoch, true);
        stale.staleAllocationOnly = true;
        if (audioBackend.contextCurrent(state.contextEpoch)) {
            // The source name now belongs to another owner; only the stale allocation record is released here,
            // and kept pending if that fails.
            if (!releaseStaleAllocation(stale)) retainPendingCleanup(stale);
        } else {
            // Without a current context only the allocation record is released; no native call is
            // made.
            releaseEarlyAllocation(auxiliary.allocationEpoch);
        }
        recordLifecycle("auxiliary_native_name_reused", state, auxiliary, "new_owner_owns_integer");
        auxiliary.sourceId = 0;
        auxiliary.allocationEpoch = 0L;
        auxiliary.bufferId = 0;
        return true;
    }

    private static boolean isSource(int sourceId) {
        if (sourceId <= 0) return false;
        OpenAlOperations.Result<Boolean> result = sourceExistsResult(sourceId, "multipath.source.exists");
        return result.success() && result.value().orElse(false);
    }

    private static OpenAlOperations.Result<Boolean> sourceExistsResult(int sourceId, String boundary) {
        return recordRendererRead(checkedValue(boundary, () -> audioBackend.isSource(sourceId)));
    }

    private static int sourceState(int sourceId) {
        // A missing source, or a failed read, is reported as AL_STOPPED rather than as an error.
        if (!isSource(sourceId)) return AL11.AL_STOPPED;
        OpenAlOperations.Result<Integer> result = sourceInt(sourceId, AL11.AL_SOURCE_STATE, "multipath.source.state");
        return result.success() ? result.requireValue() : AL11.AL_STOPPED;
    }

    private static void safeSourceFloat(int sourceId, int parameter, float value) {
        // Non-finite values are dropped instead of being sent to OpenAL.
        if (Float.isFinite(value)) setSourceFloat(sourceId, parameter, value, "multipath.source.float");
    }

    private static void copyFloat(int parent, int auxiliary, int parameter) {
        OpenAlOperations.Result<Float> value = sourceFloat(parent, parameter, "multipath.source.copy.read");
        // Nothing is written when the read fails, so the auxiliary keeps its previous value.
        if (value.success()) setSourceFloat(auxiliary, parameter, value.requireValue(), "multipath.source.copy.write");
    }

    private static float safeGetFloat(int sourceId, int parameter) {
        if (!isSource(sourceId)) return 0.0F;
        OpenAlOperations.Result<Float> result = sourceFloat(sourceId, parameter, "multipath.source.float.read");
        return result.success() ? result.requireValue() : 0.0F;
    }

    /**
     * Always returns four elements. Extra input values are ignored, and missing ones, or a null
     * array, take the fallback value.
     */
    private static float[] copy4(float[] values, float fallback) {
        float[] result = { fallback, fallback, fallback, fallback };
        if (values != null) System.arraycopy(values, 0, result, 0, Math.min(values.length, result.length));
        return result;
    }

    private static void debug(String event, ParentState state, AuxiliaryState auxiliary, String reason) {
        // Debug logging is off until a config exists and enables it.
        if (SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.multipathDebugLogging.get()) {
            Loggers.log("SPRA multipath {} group={} parent={}/{} auxiliary={} route={} reason={}",
                event, state.groupId, state.parentSourceId, state.parentGeneration,
                auxiliary.sourceId, auxiliary.currentRouteId, reason);
        }
    }

    private static String ownershipKind(AuxiliaryState auxiliary) {
        return auxiliary.ownershipKey.kind.name().toLowerCase();
    }

    @Nullable
    private static String physicalLineageId(AuxiliaryState auxiliary) {
        // Only physical-opening-lineage owners report a lineage id; the other kinds give null.
        return auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
            ? auxiliary.ownershipKey.stableOwnerId
            : null;
    }

    private static String assignmentType(AuxiliaryState auxiliary) {
        // A missing assignment type is reported as "unknown" so snapshots and events never carry
        // null here.
        return auxiliary.assignmentType == null ? "unknown" : auxiliary.assignmentType;
    }

    private static void recordLifecycle(
        String event,
        ParentState state,
        AuxiliaryState auxiliary,
        String reason
    ) {
        LifecycleEvent value = new LifecycleEvent(
            System.currentTimeMillis(), event, state.groupId,
            state.parentSourceId, state.parentGeneration, auxiliary.sourceId, auxiliary.bufferId,
            auxiliary.currentRouteId, auxiliary.previousRouteId,
            auxiliary.ownershipKey.kind.name().toLowerCase(), auxiliary.ownershipKey.stableOwnerId,
            auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                ? auxiliary.ownershipKey.stableOwnerId : null,
            auxiliary.assignmentType == null ? "unknown" : auxiliary.assignmentType,
            auxiliary.allocationEpoch,
            auxiliary.lastParentOffset, auxiliary.lastAuxOffset, reason);
        // The ring buffer is shared across threads, so trimming and appending stay under the same
        // lock; evicting before the add keeps at most 64 events.
        synchronized (LIFECYCLE_EVENTS) {
            // Keep only the most recent 64 lifecycle events.
            while (LIFECYCLE_EVENTS.size() >= MAX_LIFECYCLE_EVENTS) LIFECYCLE_EVENTS.removeFirst();
            LIFECYCLE_EVENTS.addLast(value);
        }
        // With no config loaded, events still go to the flight recorder; a loaded config decides
        // through multipathRecorderDetail.
        if (SoundPhysicsMod.CONFIG == null
            || SoundPhysicsMod.CONFIG.multipathRecorderDetail.get()) {
            SpraFlightRecorderHooks.multipathLifecycle(
                event,
                state.groupId,
                state.parentSourceId,
                state.parentGeneration,
                auxiliary.sourceId,
                auxiliary.bufferId,
                auxiliary.currentRouteId,
                auxiliary.previousRouteId,
                auxiliary.ownershipKey.kind.name().toLowerCase(),
                auxiliary.ownershipKey.stableOwnerId,
                auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                    ? auxiliary.ownershipKey.stableOwnerId : null,
                auxiliary.assignmentType == null ? "unknown" : auxiliary.assignmentType,
                auxiliary.allocationEpoch,
                auxiliary.lastParentOffset,
                auxiliary.lastAuxOffset,
                reason);
        }
    }

    static void setAudioBackendForTests(AudioBackend backend) {
        // Backend changes first reset renderer state, so no source made by one backend is later
        // touched by another.
        onAudioLibraryReset();
        // A null backend restores OpenAL rather than leaving the renderer without one.
        audioBackend = backend == null ? OPEN_AL_BACKEND : backend;
    }

    static void resetAudioBackendForTests() {
        onAudioLibraryReset();
        audioBackend = OPEN_AL_BACKEND;
        resetClockForTests();
    }

    static void setClockForTests(LongSupplier testClock) {
        clock = Objects.requireNonNull(testClock);
    }

    static void resetClockForTests() {
        clock = System::nanoTime;
    }

    static void forceDriftCheckForTests(int parentSourceId) {
        ParentState state = PARENTS.get(parentSourceId);
        if (state == null) {
            return;
        }
        // Route state is changed only while holding the parent's lock, matching the lock around
        // refresh.
        synchronized (state) {
            // Zeroing the last drift check makes every route due for a drift check on this
            // refresh.
            state.routes.values().forEach(auxiliary -> auxiliary.lastDriftCheckNanos = 0L);
            // This uses System.nanoTime directly, not the injectable clock, so a test clock does
            // not shift this forced check.
            refresh(state, System.nanoTime(), "test_drift_check");
        }
    }

    static void refreshAtForTests(int parentSourceId, long nowNanos) {
        ParentState state = PARENTS.get(parentSourceId);
        if (state == null) {
            return;
        }
        synchronized (state) {
            refresh(state, nowNanos, "test_exact_refresh");
        }
    }

    private static long nowNanos() {
        return clock.getAsLong();
    }

    interface AudioBackend {
        default boolean sourceSpatializeSupported() { return false; }
        /**
         * By default a reflection environment is the full environment call with zero air
         * absorption and a bandpass filter.
         */
        default boolean applyReflectionEnvironment(
            int sourceId,
            long epoch,
            float gain,
            float hf,
            float[] sends,
            float[] cutoffs,
            float lf
        ) {
            return applyEnvironment(
                sourceId,
                epoch,
                gain,
                hf,
                0.0F,
                sends,
                cutoffs,
                lf,
                com.brivenia.soundphysics.EfxResourceManager.FilterKind.BANDPASS);
        }
        /**
         * Must stay in step with applyReflectionEnvironment: same zero air absorption and bandpass
         * filter, so a state just applied compares as current.
         */
        default boolean reflectionEnvironmentCurrent(
            int sourceId,
            long epoch,
            float gain,
            float hf,
            float[] sends,
            float[] cutoffs,
            float lf
        ) {
            return environmentStateCurrent(
                sourceId,
                epoch,
                gain,
                hf,
                0.0F,
                sends,
                cutoffs,
                lf,
                com.brivenia.soundphysics.EfxResourceManager.FilterKind.BANDPASS);
        }
        default PhysicalPortalSpectralTransport.NativeAirConvention nativeAirConvention() {
            return PhysicalPortalSpectralTransport.NativeAirConvention.UNKNOWN;
        }
        @Nullable
        default NativeListener listenerSpectralControls() { return null; }
        /**
         * NaN means no confirmed air gain is known for this send lane.
         */
        default float confirmedSendAirGain(int lane) { return Float.NaN; }
        default SpraFlightRecorderEvent.OpenAlWriteAction applyParentDirect(
            int parentSourceId,
            long allocationEpoch,
            float gain,
            float lowpassGain,
            @Nullable SoundSource source,
            @Nullable ResourceLocation soundLocation
        ) {
            return SoundPhysics.applyGroupDirectPresentation(
                parentSourceId, allocationEpoch, gain, lowpassGain, source, soundLocation);
        }
        boolean environmentReady();
        /**
         * The default reports a constant epoch of 1, so backends without context tracking always
         * match an epoch of 1.
         */
        default long contextEpoch() { return 1L; }
        /**
         * An epoch of 0 or less is never current, so state stamped before a context existed is
         * always treated as stale.
         */
        default boolean contextCurrent(long expectedEpoch) {
            return expectedEpoch > 0L && expectedEpoch == contextEpoch();
        }
        default boolean environmentStateCurrent(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs
        ) {
            // The default never confirms state, so callers relying on confirmation keep reapplying
            // on backends that do not override this.
            return false;
        }
        default boolean environmentStateCurrent(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs,
            float directLowFrequencyGain,
            com.brivenia.soundphysics.EfxResourceManager.FilterKind filterKind
        ) {
            // The extended check drops the low-frequency gain and filter kind on backends without
            // their own override.
            return environmentStateCurrent(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs);
        }
        boolean isSource(int sourceId);
        int createSource();
        void deleteSource(int sourceId);
        int error();
        int getSourceInt(int sourceId, int parameter);
        float getSourceFloat(int sourceId, int parameter);
        int getBufferInt(int bufferId, int parameter);
        void setSourceInt(int sourceId, int parameter, int value);
        void setSourceFloat(int sourceId, int parameter, float value);
        void setSourcePosition(int sourceId, float x, float y, float z);
        void play(int sourceId);
        void pause(int sourceId);
        void stop(int sourceId);
        boolean applyEnvironment(int sourceId, float gain, float cutoff, float airAbsorptionFactor, float[] sendGains, float[] sendCutoffs);
        void releaseEnvironment(int sourceId);
        default boolean applyEnvironment(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs
        ) {
            return applyEnvironment(sourceId, directGain, directLowpassGain, airAbsorptionFactor, sendGains, sendCutoffs);
        }
        default boolean applyEnvironment(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs,
            float directLowFrequencyGain,
            com.brivenia.soundphysics.EfxResourceManager.FilterKind filterKind
        ) {
            // Same narrowing as environmentStateCurrent; the low-frequency gain and filter kind
            // are ignored by default.
            return applyEnvironment(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs);
        }
        /**
         * By default the epoch and detach flag are ignored and the source is released
         * unconditionally.
         */
        default void releaseEnvironment(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
            releaseEnvironment(sourceId);
        }
    }

    private static final class OpenAlBackend implements AudioBackend {
        public boolean sourceSpatializeSupported() {
            return AL.getCapabilities().AL_SOFT_source_spatialize;
        }
        public boolean applyReflectionEnvironment(
            int sourceId,
            long epoch,
            float gain,
            float hf,
            float[] sends,
            float[] cutoffs,
            float lf
        ) {
            return SoundPhysics.reflectionEnvironment(
                sourceId, epoch, gain, hf, sends, cutoffs, lf, false);
        }
        public boolean reflectionEnvironmentCurrent(
            int sourceId,
            long epoch,
            float gain,
            float hf,
            float[] sends,
            float[] cutoffs,
            float lf
        ) {
            return SoundPhysics.reflectionEnvironment(
                sourceId, epoch, gain, hf, sends, cutoffs, lf, true);
        }
        public PhysicalPortalSpectralTransport.NativeAirConvention nativeAirConvention() {
            return PhysicalPortalSpectralTransport.NativeAirConvention.from(
                AL10.alGetString(AL10.AL_RENDERER),
                AL10.alGetString(AL10.AL_VERSION));
        }
        public NativeListener listenerSpectralControls() {
            // The listener position is read into a stack buffer that is freed when the try block
            // ends, so its values are copied into a Vec3 first.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer position = stack.mallocFloat(3);
                AL10.alGetListenerfv(AL10.AL_POSITION, position);
                return new NativeListener(
                    new Vec3(position.get(0), position.get(1), position.get(2)),
                    AL10.alGetListenerf(EXTEfx.AL_METERS_PER_UNIT));
            }
        }
        public float confirmedSendAirGain(int lane) {
            return EfxResourceManager.instance().confirmedSendAirGain(lane);
        }
        public boolean environmentReady() { return SoundPhysics.multipathEnvironmentReady(); }
        @Override
        public long contextEpoch() { return OpenAlContextLifecycle.epoch(); }
        @Override
        public boolean contextCurrent(long expectedEpoch) {
            return OpenAlContextLifecycle.isCurrent(expectedEpoch);
        }
        @Override
        public boolean environmentStateCurrent(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs
        ) {
            return SoundPhysics.multipathEnvironmentConfirmed(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs);
        }
        @Override
        public boolean environmentStateCurrent(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs,
            float directLowFrequencyGain,
            com.brivenia.soundphysics.EfxResourceManager.FilterKind filterKind
        ) {
            return SoundPhysics.multipathEnvironmentConfirmed(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs,
                directLowFrequencyGain, filterKind);
        }
        public boolean isSource(int sourceId) { return AL10.alIsSource(sourceId); }
        public int createSource() { return AL10.alGenSources(); }
        public void deleteSource(int sourceId) { AL10.alDeleteSources(sourceId); }
        public int error() { return AL10.alGetError(); }
        public int getSourceInt(int sourceId, int parameter) { return AL10.alGetSourcei(sourceId, parameter); }
        public float getSourceFloat(int sourceId, int parameter) { return AL10.alGetSourcef(sourceId, parameter); }
        public int getBufferInt(int bufferId, int parameter) { return AL10.alGetBufferi(bufferId, parameter); }
        public void setSourceInt(int sourceId, int parameter, int value) { AL10.alSourcei(sourceId, parameter, value); }
        public void setSourceFloat(int sourceId, int parameter, float value) { AL10.alSourcef(sourceId, parameter, value); }
        public void setSourcePosition(int sourceId, float x, float y, float z) { AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z); }
        public void play(int sourceId) { AL10.alSourcePlay(sourceId); }
        public void pause(int sourceId) { AL10.alSourcePause(sourceId); }
        public void stop(int sourceId) { AL10.alSourceStop(sourceId); }
        public boolean applyEnvironment(int sourceId, float gain, float cutoff, float airAbsorptionFactor, float[] sendGains, float[] sendCutoffs) {
            return SoundPhysics.applyMultipathEnvironment(sourceId, gain, cutoff, airAbsorptionFactor, sendGains, sendCutoffs);
        }
        @Override
        public boolean applyEnvironment(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs
        ) {
            return SoundPhysics.applyMultipathEnvironment(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs);
        }
        @Override
        public boolean applyEnvironment(
            int sourceId,
            long allocationEpoch,
            float directGain,
            float directLowpassGain,
            float airAbsorptionFactor,
            float[] sendGains,
            float[] sendCutoffs,
            float directLowFrequencyGain,
            com.brivenia.soundphysics.EfxResourceManager.FilterKind filterKind
        ) {
            return SoundPhysics.applyMultipathEnvironment(
                sourceId, allocationEpoch, directGain, directLowpassGain,
                airAbsorptionFactor, sendGains, sendCutoffs,
                directLowFrequencyGain, filterKind);
        }
        public void releaseEnvironment(int sourceId) { SoundPhysics.releaseMultipathEnvironment(sourceId); }
        public void releaseEnvironment(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
            SoundPhysics.releaseMultipathEnvironment(sourceId, allocationEpoch, detachCurrentSource);
        }
    }

    public record Snapshot(
        long created, long deleted, long resynchronized, long failed,
        long presentationExactLocked,
        long presentationExactReactivated,
        long presentationLineageReused, long presentationLineageAmbiguous, long presentationLineageUnmatched,
        long presentationTransportGuardRejected,
        long presentationLineageMapCollision,
        long activeRouteStateStolen,
        long fundedAuxiliaryReleasePrevented,
        long presentationExteriorTerminalReused,
        long presentationExteriorTerminalRejected,
        long constrainedPresentationProjections,
        long sameOwnerUpdates,
        long sameOwnerReactivations,
        long sameOwnerRouteIdChanges,
        long sameOwnerStateRetargets,
        long sameOwnerTimingRetargets,
        long fallbackLineageHandoffs,
        long fallbackGuardRejections,
        long trueOwnerReleases,
        long ownershipCollisions,
        List<ParentSnapshot> parents, List<LifecycleEvent> lifecycleEvents
    ) { public Snapshot { parents=List.copyOf(parents); lifecycleEvents=List.copyOf(lifecycleEvents);} }

    public record GroupPresentation(long presentationEpoch,List<GroupRoutePresentation> routes,double maximumPower,@Nullable PropellerDirectClearingResponse.Envelope direct,
        @Nullable PhysicalTransfer transfer,@Nullable String ownerGroupId){
        /**
         * A null route list becomes empty, and a negative cap is clamped to 0, which silences
         * every route once any route power exceeds 1e-12.
         */
        public GroupPresentation{routes=List.copyOf(routes==null?List.of():routes);maximumPower=Double.isFinite(maximumPower)?Math.max(0,maximumPower):Double.MAX_VALUE;}
        public GroupPresentation(long epoch,List<GroupRoutePresentation> routes,double maximum,@Nullable PropellerDirectClearingResponse.Envelope direct){this(epoch,routes,maximum,direct,null,null);}
        public GroupPresentation(long presentationEpoch,List<GroupRoutePresentation> routes){this(presentationEpoch,routes,Double.MAX_VALUE,null);}
        public GroupPresentation(long epoch,List<GroupRoutePresentation> routes,double maximum){this(epoch,routes,maximum,null);}
        public GroupPresentation ownedBy(String group,@Nullable PhysicalTransfer publishedTransfer){
            // A transfer splits power between the body and the routes, so it may not coexist with
            // a direct envelope and needs at least one route with every route selected.
            if(publishedTransfer!=null&&(direct!=null||routes.isEmpty()||routes.stream()
                .anyMatch(route->!route.selected()))){
                throw new IllegalArgumentException("physical transfer needs only current selected routes");
            }
            return new GroupPresentation(
                presentationEpoch,routes,maximumPower,direct,publishedTransfer,group);
        }
        public PropellerDirectClearingResponse.Value bodyAt(long nowNanos){
            // Without a transfer the body is the direct envelope, or null when neither exists.
            if(transfer==null)return direct==null?null:direct.at(nowNanos);
            double routePower=0;
            for(GroupRoutePresentation route:routes){
                // Route gains are taken through stateAt so the body subtracts the capped power
                // actually presented, not the raw envelope power.
                double gain=stateAt(route.routeId(),nowNanos).gain();
                routePower+=gain*gain;
            }
            // With a published transfer the body carries whatever power the routes leave unused:
            // sqrt(max(0, total - Σgain²)). Example: total 1.0 and one route at 0.6 leave
            // sqrt(0.64)=0.8; routes louder than the total clamp the body to 0.
            return new PropellerDirectClearingResponse.Value((float)Math.sqrt(Math.max(
                0,transfer.totalPower()-routePower)),transfer.cutoff());
        }
        public GroupPresentation withDirect(@Nullable PropellerDirectClearingResponse.Envelope replacement){
            // A direct-only envelope replaces the routed presentation, so it may not be combined
            // with selected directional routes.
            if(replacement!=null&&routes.stream().anyMatch(GroupRoutePresentation::selected)){
                throw new IllegalArgumentException("direct-only envelope has selected directional routes");
            }
            // A null replacement keeps routes, cap and transfer. A non-null one drops the routes,
            // sets the cap to 0 and clears the transfer, keeping only the epoch and owner.
            return replacement==null?new GroupPresentation(presentationEpoch,routes,maximumPower,null,transfer,ownerGroupId):
                new GroupPresentation(presentationEpoch,List.of(),0,replacement,null,ownerGroupId);
        }
        @Nullable public MultipathRouteSmoother.State stateAt(String routeId,long nowNanos){
            GroupRoutePresentation route=route(routeId);
            if(route==null)return null;
            MultipathRouteSmoother.State state=route.stateAt(nowNanos);
            // Double.MAX_VALUE marks "no cap", which the compact constructor also substitutes for
            // a NaN or infinite maximum, so skipping the power sum here is exact.
            if(maximumPower==Double.MAX_VALUE)return state;
            double routePower=0;
            for(GroupRoutePresentation entry:routes){
                double gain=entry.stateAt(nowNanos).gain();routePower+=gain*gain;
            }
            // No scaling at or below the cap, or when total power is near zero, which keeps the
            // division above from blowing up on silent routes.
            if(routePower<=maximumPower||routePower<=1e-12)return state;
            // Past the power cap every route's gain is scaled by sqrt(cap/total), so summed
            // squared gain equals the cap. Example: two routes at gain 1.0 give total 2.0; with
            // cap 0.5 each becomes 1.0*sqrt(0.25)=0.5, and 0.5²+0.5²=0.5.
            return new MultipathRouteSmoother.State(state.gain()*Math.sqrt(maximumPower/routePower),
                state.cutoff(),state.routeAir(),state.position(),state.updatedNanos());
        }
        @Nullable GroupRoutePresentation route(String routeId){
            for(GroupRoutePresentation route:routes){if(Objects.equals(route.routeId(),routeId))return route;}
            return null;
        }
    }

    public record PhysicalTransfer(double totalPower,float cutoff,long tuningGeneration){
        /**
         * A transfer only matches the current configuration if it was built under the same client
         * reload generation.
         */
        public boolean currentConfiguration(){return tuningGeneration==SoundPhysicsConfig.clientReloadGeneration();}
    }

    /**
     * Per-parent bookkeeping. The identity fields (source id, generation, context epoch) are fixed
     * at construction; everything else is updated as the parent is rendered. The route map keeps
     * insertion order.
     */
    private static final class ParentState {
        private final int parentSourceId;
        private final long parentGeneration;
        private final long contextEpoch;
        private volatile boolean qualityRetiring;
        @Nullable private PropellerDirectClearingResponse.Value qualityRestoreTarget;
        private String groupId;
        private boolean earlyOnly;
        @Nullable private EarlyPresentationKind presentationKind;
        private boolean ordinaryBufferDeferred;
        private long earlyExpires;
        private long earlyPausedAt;
        @Nullable private PhysicalPortalSpectralTransport.NativeAirConvention spectralBackendConvention;
        @Nullable private NativeListener nativeListener;
        private final Map<RendererOwnershipKey, AuxiliaryState> routes =
                new LinkedHashMap<>();
        private final ParentMirror parentMirror = new ParentMirror();
        private Vec3 physicalSourcePosition = Vec3.ZERO;
        private Vec3 listenerPosition = Vec3.ZERO;
        private float airAbsorption;
        private float spectralCeiling = 1.0f;
        private PropellerExposureRecovery.MonitorMode monitorMode =
                PropellerExposureRecovery.MonitorMode.COMBINED;
        private float portalMonitorScalar = 1.0f;
        /**
         * Four send slots; sendGains starts at zero and sendCutoffs at 1.0, matching the four-slot
         * loops in AuxiliaryState.
         */
        private float[] sendGains = new float[4];
        private float[] sendCutoffs = {1.0f, 1.0f, 1.0f, 1.0f};
        @Nullable private net.minecraft.sounds.SoundSource category;
        @Nullable private net.minecraft.resources.ResourceLocation sound;
        private double directEnergy;
        private double auxiliaryEnergy;
        private double combinedEnergy;
        private double energyCap;
        private long updateSequence;
        private long lastDirectRefreshNanos;
        @Nullable private AcousticVoiceKey timingVoiceKey;
        private long nextRouteTimingEpoch;
        @Nullable
        private GroupPresentation groupPresentation;
        @Nullable
        private PropellerGroupControlEpoch.NativePublication nativePublication;
        private boolean nativeBodyPending;

        private ParentState(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                String groupId) {
            this(parentSourceId, parentGeneration, contextEpoch, groupId, null);
        }

        private ParentState(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                String groupId,
                @Nullable EarlyPresentationKind presentationKind) {
            this.parentSourceId = parentSourceId;
            this.parentGeneration = parentGeneration;
            this.contextEpoch = contextEpoch;
            this.groupId = groupId;
            this.presentationKind = presentationKind;
        }
    }

    /**
     * Mirror of what this renderer last knows about the parent source. Each value is paired with a
     * confirmed flag so an unset field is never mistaken for a real zero.
     */
    private static final class ParentMirror {
        private boolean bufferConfirmed;
        private int buffer;
        private boolean loopingConfirmed;
        private int looping;
        private boolean pitchConfirmed;
        private int pitchBits;
        private boolean gainConfirmed;
        private int gainBits;
        private boolean referenceConfirmed;
        private int referenceBits;
        private boolean maximumConfirmed;
        private int maximumBits;
        private boolean rolloffConfirmed;
        private int rolloffBits;
        private boolean playbackStateConfirmed;
        private int playbackState;
        private boolean presentationRefreshRequired;

        /**
         * A null presentation leaves the mirror untouched, including the refresh flag. A
         * presentation with any non-finite field confirms nothing and requests a refresh, so a
         * partial tuple is never mixed with older confirmed values.
         */
        private void confirm(@Nullable ParentPresentation presentation) {
            if (presentation == null) {
                return;
            }
            if (!presentation.finite()) {
                presentationRefreshRequired = true;
                return;
            }
            confirmGain(presentation.gain());
            confirmAttenuation(
                    presentation.referenceDistance(),
                    presentation.maximumDistance(),
                    presentation.rolloffFactor());
            // The refresh request is cleared only after gain and attenuation were written from an
            // all-finite presentation.
            presentationRefreshRequired = false;
        }

        /**
         * Records the values the parent source was created with. Buffer, looping and playback
         * state are always confirmed, but pitch, gain and attenuation fields are skipped when
         * non-finite, so presentationConfirmed() can still be false afterwards while the refresh
         * flag is cleared.
         */
        private void confirmCreation(
                int buffer,
                int looping,
                float pitch,
                float gain,
                float reference,
                float maximum,
                float rolloff,
                int playbackState) {
            this.buffer = buffer;
            bufferConfirmed = true;
            this.looping = looping;
            loopingConfirmed = true;
            confirmPitch(pitch);
            confirmGain(gain);
            confirmAttenuation(reference, maximum, rolloff);
            confirmPlaybackState(playbackState);
            presentationRefreshRequired = false;
        }

        private void confirmPitch(float pitch) {
            if (!Float.isFinite(pitch)) {
                return;
            }
            // Raw bits are kept instead of the float so later comparisons are exact bit matches;
            // -0.0f and 0.0f count as different, and NaN is never stored because of the guard
            // above.
            pitchBits = Float.floatToRawIntBits(pitch);
            pitchConfirmed = true;
        }

        /**
         * A non-finite gain is ignored rather than stored, so the previously confirmed bits and
         * flag stay as they were and presentationConfirmed() keeps reporting the last good value.
         */
        private void confirmGain(float gain) {
            if (!Float.isFinite(gain)) {
                return;
            }
            gainBits = Float.floatToRawIntBits(gain);
            gainConfirmed = true;
        }

        /**
         * Each field is confirmed on its own, so a tuple with one non-finite member still confirms
         * the finite ones and does not request a refresh; confirmAuthoritativeAttenuation is the
         * all-or-nothing variant.
         */
        private void confirmAttenuation(float reference, float maximum, float rolloff) {
            confirmReferenceDistance(reference);
            if (Float.isFinite(maximum)) {
                maximumBits = Float.floatToRawIntBits(maximum);
                maximumConfirmed = true;
            }
            if (Float.isFinite(rolloff)) {
                rolloffBits = Float.floatToRawIntBits(rolloff);
                rolloffConfirmed = true;
            }
        }

        /*
         * Confirms the attenuation tuple only when all three fields are finite; otherwise
         * a presentation refresh is requested.
         */
        private void confirmAuthoritativeAttenuation(
                float reference,
                float maximum,
                float rolloff) {
            if (!Float.isFinite(reference)
                    || !Float.isFinite(maximum)
                    || !Float.isFinite(rolloff)) {
                presentationRefreshRequired = true;
                return;
            }
            confirmAttenuation(reference, maximum, rolloff);
            presentationRefreshRequired = false;
        }

        private void confirmReferenceDistance(float reference) {
            if (!Float.isFinite(reference)) {
                return;
            }
            referenceBits = Float.floatToRawIntBits(reference);
            referenceConfirmed = true;
        }

        private void confirmPlaybackState(int playbackState) {
            this.playbackState = playbackState;
            playbackStateConfirmed = true;
        }

        /**
         * Playback state, buffer and looping are not part of this check; it only covers the values
         * set through confirmPitch, confirmGain and confirmAttenuation.
         */
        private boolean presentationConfirmed() {
            return pitchConfirmed && gainConfirmed && referenceConfirmed
                    && maximumConfirmed && rolloffConfirmed;
        }

        private boolean presentationRefreshRequired() {
            return presentationRefreshRequired;
        }

        private void requirePresentationRefresh() {
            presentationRefreshRequired = true;
        }

        /**
         * These getters return whatever bits were last stored; callers should check the matching
         * confirmed flag first, since an unconfirmed field reads as 0.0f.
         */
        private float pitch() {
            return Float.intBitsToFloat(pitchBits);
        }

        private float gain() {
            return Float.intBitsToFloat(gainBits);
        }

        private float referenceDistance() {
            return Float.intBitsToFloat(referenceBits);
        }

        private float maximumDistance() {
            return Float.intBitsToFloat(maximumBits);
        }

        private float rolloffFactor() {
            return Float.intBitsToFloat(rolloffBits);
        }

        /*
         * An unconfirmed read-back is not reported as looping.
         */
        private boolean looping() {
            // The raw value must equal 1 exactly; any other confirmed value is reported as not
            // looping.
            return loopingConfirmed && looping == 1;
        }
    }

    /**
     * Renderer-side state for one auxiliary source. Most value pairs follow the same
     * confirmed-flag and raw-bits pattern as ParentMirror, so matching is an exact bit comparison.
     */
    private static final class AuxiliaryState {
        private RendererOwnershipKey ownershipKey;
        private String currentRouteId;
        @Nullable private RendererTarget target;
        @Nullable private RendererTarget lastTarget;
        @Nullable private MultipathRouteSmoother.State smoother;
        private Vec3 previousPosition = Vec3.ZERO;
        private int sourceId;
        private long allocationEpoch;
        private int bufferId;
        private long lastDriftCheckNanos;
        private int lastParentOffset;
        private int lastAuxOffset;
        private long resyncCount;
        private long routeTimingSeekCount;
        private int routeTimingBufferFrames;
        private int routeTimingBufferFrequency;
        private long createdNanos;
        private long releaseStartedNanos;
        private EarlyState earlyState = EarlyState.ACTIVE;
        private boolean incompatibleBuffer;
        private boolean activeAtUpdate;
        private boolean ownershipLocked;
        @Nullable private String previousRouteId;
        @Nullable private String assignmentType;

        private boolean positionConfirmed;
        private int positionXBits;
        private int positionYBits;
        private int positionZBits;
        private boolean pitchConfirmed;
        private int pitchBits;
        private boolean gainConfirmed;
        private int gainBits;
        private boolean environmentConfirmed;
        private int environmentGainBits;
        private int environmentCutoffBits;
        private int environmentAirBits;
        private int environmentLowFrequencyGainBits;
        private EfxResourceManager.FilterKind environmentFilterKind = EfxResourceManager.FilterKind.LOWPASS;
        private final int[] environmentSendGainBits = new int[4];
        private final int[] environmentSendCutoffBits = new int[4];
        private boolean playbackStateConfirmed;
        private int playbackState;
        private long lastEarlyDiagnosticNanos;
        private float earlyUnmonitoredGain;
        private float outputMonitorScalar = 1.0f;
        private String lastEarlyDiagnosticState;
        @Nullable private ParentPresentation copiedAttenuation;
        @Nullable private PhysicalPortalSpectralTransport.Result spectralTransport;
        @Nullable private RouteExcessDelayCursor timingCursor;
        @Nullable private RouteExcessDelayCursor.Update timingUpdate;

        private AuxiliaryState(
                RendererOwnershipKey ownershipKey,
                RendererTarget target) {
            this.ownershipKey = ownershipKey;
            this.currentRouteId = target.exactRouteId;
            this.target = target;
            this.lastTarget = target;
            // Any ownership kind other than physical lineage, early reflections included, is
            // tagged as an exact-route assignment here.
            this.assignmentType = ownershipKey.kind
                    == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                    ? "physical_lineage_assigned"
                    : "exact_route_assigned";
        }

        /**
         * Compares raw float bits so an unchanged position is recognised exactly; a position that
         * was never confirmed never matches.
         */
        private boolean positionMatches(float x, float y, float z) {
            return positionConfirmed
                    && positionXBits == Float.floatToRawIntBits(x)
                    && positionYBits == Float.floatToRawIntBits(y)
                    && positionZBits == Float.floatToRawIntBits(z);
        }

        /**
         * Narrows the double coordinates to float before storing, so matches are checked at float
         * precision; two positions that differ only below float precision compare equal.
         */
        private void confirmPosition(Vec3 position) {
            confirmPosition(
                    (float) position.x,
                    (float) position.y,
                    (float) position.z);
        }

        private void confirmPosition(float x, float y, float z) {
            positionXBits = Float.floatToRawIntBits(x);
            positionYBits = Float.floatToRawIntBits(y);
            positionZBits = Float.floatToRawIntBits(z);
            positionConfirmed = true;
        }

        private boolean pitchMatches(float pitch) {
            return pitchConfirmed
                    && pitchBits == Float.floatToRawIntBits(pitch);
        }

        private void confirmPitch(float pitch) {
            pitchBits = Float.floatToRawIntBits(pitch);
            pitchConfirmed = true;
        }

        private boolean gainMatches(float gain) {
            return gainConfirmed
                    && gainBits == Float.floatToRawIntBits(gain);
        }

        private void confirmGain(float gain) {
            gainBits = Float.floatToRawIntBits(gain);
            gainConfirmed = true;
        }

        /**
         * Any unconfirmed state, changed scalar, different filter kind, null array or array
         * shorter than four slots counts as a mismatch. Only the first four send entries are
         * compared.
         */
        private boolean environmentMatches(
                float gain,
                float cutoff,
                float air,
                float[] sendGains,
                float[] sendCutoffs,
                float lowFrequencyGain,
                EfxResourceManager.FilterKind filterKind) {
            if (!environmentConfirmed
                    || environmentGainBits != Float.floatToRawIntBits(gain)
                    || environmentCutoffBits != Float.floatToRawIntBits(cutoff)
                    || environmentAirBits != Float.floatToRawIntBits(air)
                    || environmentLowFrequencyGainBits
                            != Float.floatToRawIntBits(lowFrequencyGain)
                    || environmentFilterKind != filterKind
                    || sendGains == null
                    || sendCutoffs == null
                    || sendGains.length < 4
                    || sendCutoffs.length < 4) {
                return false;
            }
            for (int index = 0; index < 4; index++) {
                if (environmentSendGainBits[index]
                                != Float.floatToRawIntBits(sendGains[index])
                        || environmentSendCutoffBits[index]
                                != Float.floatToRawIntBits(sendCutoffs[index])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Assumes both arrays hold at least four entries; unlike environmentMatches this does not
         * check null or length, so a shorter array throws here.
         */
        private void confirmEnvironment(
                float gain,
                float cutoff,
                float air,
                float[] sendGains,
                float[] sendCutoffs,
                float lowFrequencyGain,
                EfxResourceManager.FilterKind filterKind) {
            environmentGainBits = Float.floatToRawIntBits(gain);
            environmentCutoffBits = Float.floatToRawIntBits(cutoff);
            environmentAirBits = Float.floatToRawIntBits(air);
            environmentLowFrequencyGainBits =
                    Float.floatToRawIntBits(lowFrequencyGain);
            environmentFilterKind = filterKind;
            for (int index = 0; index < 4; index++) {
                environmentSendGainBits[index] =
                        Float.floatToRawIntBits(sendGains[index]);
                environmentSendCutoffBits[index] =
                        Float.floatToRawIntBits(sendCutoffs[index]);
            }
            environmentConfirmed = true;
        }

        private void confirmPlaybackState(int playbackState) {
            this.playbackState = playbackState;
            playbackStateConfirmed = true;
        }
    }

    /**
     * The count is read under the same lock that guards the map, because the LinkedHashMap itself
     * is not thread-safe.
     */
    static int pendingCleanupCountForTests() {
        int size;
        synchronized (PENDING_CLEANUP) {
            size = PENDING_CLEANUP.size();
        }
        return size;
    }

    static void drainPendingCleanupForTests() {
        // Drains using the backend's current context epoch with a limit argument of 4.
        drainPendingCleanup(4, audioBackend.contextEpoch());
    }

    private static final class PendingCleanup {
        private final int parentSourceId;
        private final long parentGeneration;
        private final long contextEpoch;
        private final int sourceId;
        private final long allocationEpoch;
        private final boolean committed;
        private final boolean requiresPhysicalMute;
        private int attempts;
        private long lastAttemptNanos;
        private boolean staleAllocationOnly;

        /**
         * Cleanup entries are keyed by context epoch, source id and allocation epoch. A reused
         * source id from a newer allocation or context is therefore a separate entry and does not
         * replace an older pending one.
         */
        private CleanupKey key() {
            return new CleanupKey(contextEpoch, sourceId, allocationEpoch);
        }

        /**
         * Convenience constructor; physical mute is never required for entries created this way.
         */
        private PendingCleanup(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                int sourceId,
                long allocationEpoch,
                boolean committed) {
            this(
                    parentSourceId,
                    parentGeneration,
                    contextEpoch,
                    sourceId,
                    allocationEpoch,
                    committed,
                    false);
        }

        private PendingCleanup(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                int sourceId,
                long allocationEpoch,
                boolean committed,
                boolean requiresPhysicalMute) {
            this.parentSourceId = parentSourceId;
            this.parentGeneration = parentGeneration;
            this.contextEpoch = contextEpoch;
            this.sourceId = sourceId;
            this.allocationEpoch = allocationEpoch;
            this.committed = committed;
            this.requiresPhysicalMute = requiresPhysicalMute;
        }
    }

    private record RendererTarget(
            RendererOwnershipKey ownershipKey,
            @Nullable String physicalLineageId,
            String exactRouteId,
            MultipathRouteSearch.Candidate candidate,
            MultipathRouteSearch.RouteClass routeClass,
            String acousticSpaceId,
            double targetGain,
            double targetEnergy,
            double boundedTargetCutoff,
            double lowFrequencyGain,
            boolean physicalPortalRole,
            Vec3 targetPosition,
            double targetRouteLength,
            double targetRouteAir,
            int bendCount,
            int materialCrossings,
            List<String> materials,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint,
            @Nullable RendererTimingTarget routeTiming,
            @Nullable EarlyReflectionEmission early) {

        private static RendererTarget from(
                MultipathEngine.RenderRoute route,
                double baseAirAbsorption,
                double spectralCeiling,
                Vec3 listenerPosition,
                @Nullable MultipathRouteTimingPlan timingPlan) {
            MultipathRouteSearch.Candidate candidate = route.candidate();
            MultipathRouteSearch.ListenerAudibleImage listenerImage =
                    candidate.listenerAudibleImage();
            boolean resolvedListenerImage = listenerImage != null && listenerImage.resolved();
            // Position priority: a resolved listener-audible image point first, then the arrival
            // point projected through the mouth constraint, and finally the raw arrival position.
            Vec3 position = resolvedListenerImage
                    ? listenerImage.audibleImagePoint()
                    : candidate.mouthConstraint() == null
                    ? candidate.arrivalPosition()
                    : candidate.mouthConstraint()
                            .projectWorld(candidate.arrivalPosition())
                            .worldPosition();
            // The listener distance is floored at 0.01 so a route whose image point sits on the
            // listener still gets a positive distance term.
            double routeAir = routeAirAbsorption(
                    baseAirAbsorption,
                    candidate.routeLength(),
                    Math.max(0.01, position.distanceTo(listenerPosition)));
            // With no timing plan, or no plan entry for this candidate's stable id, the target
            // carries no route timing.
            MultipathRouteTimingPlan.Target timingTarget = timingPlan == null
                    ? null
                    : timingPlan.target(candidate.stableId());
            RendererTimingTarget timing = timingTarget == null
                    ? null
                    : new RendererTimingTarget(
                            timingPlan.voiceKey(),
                            timingTarget,
                            timingPlan.receiveTimeSeconds(),
                            timingPlan.directEmissionTimeSeconds());
            RendererOwnershipKey ownershipKey = MultipathAudioRenderer.ownershipKey(candidate);
            // Only lineage-owned targets record a lineage id, and it is the same id used in the
            // ownership key.
            String physicalLineageId =
                    ownershipKey.kind
                            == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                            ? ownershipKey.stableOwnerId
                            : null;
            return new RendererTarget(
                    ownershipKey,
                    physicalLineageId,
                    candidate.stableId(),
                    candidate,
                    candidate.routeClass(),
                    candidate.acousticSpaceId(),
                    route.gain(),
                    route.energy(),
                    boundedRouteCutoff(route.routeCutoff(), spectralCeiling),
                    route.lowFrequencyGain(),
                    route.physicalPortalRole(),
                    position,
                    candidate.routeLength(),
                    routeAir,
                    candidate.bendCount(),
                    candidate.materialCrossings(),
                    candidate.materials(),
                    resolvedListenerImage
                            ? listenerImage.presentationConstraint()
                            : null,
                    timing,
                    null);
        }

        /**
         * Position must be non-null and finite along with every scalar; the send gains and
         * candidate fields are not checked here.
         */
        private boolean finite() {
            return Double.isFinite(targetGain)
                    && Double.isFinite(targetEnergy)
                    && Double.isFinite(boundedTargetCutoff)
                    && Double.isFinite(targetRouteLength)
                    && Double.isFinite(lowFrequencyGain)
                    && Double.isFinite(targetRouteAir)
                    && targetPosition != null
                    && Double.isFinite(targetPosition.x)
                    && Double.isFinite(targetPosition.y)
                    && Double.isFinite(targetPosition.z);
        }
    }

    /**
     * Only exterior-aperture routes with canonical aperture evidence can be lineage-owned. Every
     * other case falls back to exact-route ownership keyed by the candidate's stable id, so
     * ownership is never left unset.
     */
    private static RendererOwnershipKey ownershipKey(
            MultipathRouteSearch.Candidate candidate) {
        MultipathRouteSearch.CanonicalApertureDescriptor aperture =
                canonicalAperture(candidate);
        if (candidate.routeClass()
                        == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                && aperture != null) {
            MultipathRouteSearch.PhysicalApertureDescriptor physical =
                    aperture.physicalAperture();
            MultipathRouteSearch.PhysicalMouthDescriptor mouth =
                    physical.physicalMouth();
            String lineageId = aperture.canonicalApertureId();
            /*
             * A physical lineage owner requires available aperture geometry, an available
             * mouth constraint with surface authority, and a real owner id; otherwise the
             * exact route owns the target.
             */
            if (physical.geometryAvailable()
                    && mouth.available()
                    && mouth.constraint() != null
                    && mouth.constraint().available()
                    && mouth.surfaceAuthority()
                            != MultipathRouteSearch.PhysicalMouthDescriptor.SurfaceAuthority.UNAVAILABLE
                    && realOwnerId(lineageId)) {
                return new RendererOwnershipKey(
                        RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE,
                        lineageId);
            }
        }
        return new RendererOwnershipKey(
                RendererOwnershipKind.EXACT_ROUTE,
                candidate.stableId());
    }

    @Nullable
    private static MultipathRouteSearch.CanonicalApertureDescriptor canonicalAperture(
            MultipathRouteSearch.Candidate candidate) {
        MultipathRouteSearch.ExteriorApertureEvidence evidence =
                candidate.exteriorEvidence();
        return evidence == null ? null : evidence.canonicalAperture();
    }

    /**
     * Rejects null, blank and the placeholder words "unknown", "none" and "unavailable" in any
     * letter case. For example, "None" is refused while "none1" is accepted.
     */
    private static boolean realOwnerId(@Nullable String value) {
        return value != null
                && !value.isBlank()
                && !value.equalsIgnoreCase("unknown")
                && !value.equalsIgnoreCase("none")
                && !value.equalsIgnoreCase("unavailable");
    }
}
