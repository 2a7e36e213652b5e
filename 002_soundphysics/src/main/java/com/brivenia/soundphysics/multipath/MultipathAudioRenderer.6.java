/*
 * Tracks the auxiliary OpenAL sources that render extra sound paths for each parent source, and
 * reports their state as diagnostics. snapshot() walks each parent state under that parent's own
 * monitor. For every auxiliary it merges the active or last target, the smoother values, a fresh
 * route-timing reading and the live OpenAL pitch and gain into immutable records, then adds a copy
 * of the lifecycle event queue and the static counters. resetDiagnostics() zeroes the same
 * counters under the same locks. assignOwnedTarget() installs a new target on an existing
 * auxiliary, using physicalGeometryChanged() to decide which lifecycle event to emit, and
 * recordOwnershipCollision() reports two targets that claim one owner.
 */
package com.brivenia.soundphysics.multipath;

import static org.lwjgl.openal.AL10.AL_GAIN;
import static org.lwjgl.openal.AL10.AL_PITCH;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propagation.runtime.RouteExcessDelayCursor;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public final class MultipathAudioRenderer {
    /**
     * Process-wide tallies that snapshot() reads and resetDiagnostics() zeroes; atomics let
     * callers increment them without holding any parent lock.
     */
    private static final AtomicLong CREATED = new AtomicLong();
    private static final AtomicLong DELETED = new AtomicLong();
    /**
     * Zeroed by resetDiagnostics() along with the diagnostic counters, but never read by
     * snapshot().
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
    /**
     * Guarded by its own monitor in every shown access; snapshot() copies it under that lock so
     * later appends do not change a returned snapshot.
     */
    private static final ArrayDeque<LifecycleEvent> LIFECYCLE_EVENTS = new ArrayDeque<>();
    /**
     * Insertion-ordered map whose monitor also guards the plain cleanup statistics below, as
     * resetDiagnostics() shows.
     */
    private static final Map<CleanupKey, PendingCleanup> PENDING_CLEANUP = new LinkedHashMap<>();
    /**
     * Plain longs rather than atomics, so they must be read and written only while holding the
     * PENDING_CLEANUP monitor.
     */
    private static long cleanupInspections;
    private static long cleanupAttempts;
    private static long cleanupSuccesses;
    private static long cleanupRetryFailures;
    private static long cleanupBackoffSkips;
    private static long cleanupAdmissionDenials;
    private static long cleanupRecycledProtections;
    /**
     * Reset to the current pending count rather than zero, so the peak never reads lower than the
     * entries still waiting.
     */
    private static int cleanupPeak;
    private static int cleanupMaximumAttempts;

    /**
     * Selects the branch in assignOwnedTarget(): PHYSICAL_OPENING_LINEAGE gets same-owner
     * accounting and geometry checks, while the other two kinds take the exact-route branch. Only
     * EXACT_ROUTE reactivation asks configureRouteTiming() for its special handling.
     */
    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    /**
     * Immutable per-parent view built by snapshot(), carrying the parent's positions and its
     * direct, auxiliary and combined energy against the cap.
     */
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
        /**
         * List.copyOf detaches the record from the live stream result and throws
         * NullPointerException on a null list or a null element.
         */
        public ParentSnapshot {
            auxiliaries = List.copyOf(auxiliaries);
        }
    }

    /**
     * One row per auxiliary route; when no target evidence exists, snapshot() fills "unknown"
     * strings, zero gains and energies, and a cutoff of 1.0.
     */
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

    /**
     * One entry in the lifecycle queue, pairing an event name and free-text reason with the
     * parent, source, buffer and ownership identity at that moment.
     */
    public record LifecycleEvent(
        long wallTimeMillis, 
        String event, 
        String groupId, 
        int parentSourceId, 
        long parentGeneration, 
        int auxiliarySourceId, 
        int bufferId, 
        String routeId,
        @Nullable String previousRouteId,
        String ownershipKind,
        String ownershipId,
        @Nullable String physicalLineageId,
        String assignmentType,
        long allocationEpoch, 
        int parentOffset, 
        int auxiliaryOffset, 
        String reason
    ) {}

    /**
     * Parents are emitted in ascending parentSourceId order, so consecutive snapshots line up row
     * by row.
     */
    public static Snapshot snapshot() {
        List<ParentSnapshot> parents = allParents().sorted(Comparator.comparingInt(value -> value.parentSourceId))
            .map(state -> {
                // Holding the parent's monitor keeps its routes map and per-auxiliary fields
                // consistent while one ParentSnapshot is assembled.
                synchronized (state) {
                    return new ParentSnapshot(state.parentSourceId, state.parentGeneration, state.groupId,
                        state.routes.values().stream().map(auxiliary -> {
                            // A null target means the auxiliary is releasing, so the last assigned
                            // target stands in as evidence for gains, cutoff and positions.
                            RendererTarget evidence = auxiliary.target == null
                                ? auxiliary.lastTarget : auxiliary.target;
                            // Advancing the cursor is not read-only: the fresh update is stored
                            // back in timingUpdate, and assignOwnedTarget() treats a non-null
                            // timingUpdate as a precondition for counting a timing retarget.
                            RouteExcessDelayCursor.Update timing = auxiliary.timingCursor == null
                                ? null : auxiliary.timingCursor.advance(nowNanos());
                            if (timing != null) auxiliary.timingUpdate = timing;
                            // Route class reads "early_reflection" whenever the evidence carries
                            // an early reflection, otherwise the lower-cased route class; raw gain
                            // follows the same split. Age converts nanoseconds to whole
                            // milliseconds, so 2,500,000 ns since creation reports 2, an unset
                            // creation time reports 0, and Math.max stops a negative result. With
                            // no timing update the row reads "disabled" and preEchoPrevented is
                            // true.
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
        synchronized (LIFECYCLE_EVENTS) {
            lifecycle = List.copyOf(LIFECYCLE_EVENTS);
        }
        // Constructor arguments are positional, so this counter order has to match the Snapshot
        // record's parameter order exactly.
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

    /**
     * Each counter is reset on its own, not as one atomic step, so an increment racing with this
     * call may land before or after its reset.
     */
    public static void resetDiagnostics() {
        synchronized (PENDING_CLEANUP) {
            // Chained assignment sets all seven cleanup statistics to zero inside the
            // PENDING_CLEANUP lock that guards them.
            cleanupAdmissionDenials = cleanupBackoffSkips = cleanupRetryFailures =
                cleanupSuccesses = cleanupRecycledProtections = cleanupAttempts = cleanupInspections = 0;
            cleanupPeak = PENDING_CLEANUP.size();
            cleanupMaximumAttempts = 0;
        }
        CREATED.set(0);
        DELETED.set(0);
        RESYNCHRONIZED.set(0);
        FAILED.set(0);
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
        // Cleared under the same monitor that snapshot() copies under, so a snapshot sees either
        // the old queue or the empty one.
        synchronized (LIFECYCLE_EVENTS) {
            LIFECYCLE_EVENTS.clear();
        }
    }

    /**
     * Caller supplies an auxiliary that already belongs to this parent; the method retargets it,
     * clears any release in progress and locks its ownership, then counts and logs what changed.
     */
    private static void assignOwnedTarget(ParentState state, AuxiliaryState auxiliary,
        RendererTarget target, long updateNanos) {
        // All change flags are computed before any field is written, because each compares the
        // incoming target against the state left by the previous call.
        RendererTarget previous = auxiliary.target == null ? auxiliary.lastTarget : auxiliary.target;
        // An auxiliary with no current target was releasing, so receiving a target now counts as
        // reactivation.
        boolean reactivating = auxiliary.target == null;
        boolean routeChanged = !java.util.Objects.equals(auxiliary.currentRouteId, target.exactRouteId);
        boolean stateRetargeted = previous != null && !previous.equals(target);
        boolean geometryRetargeted = physicalGeometryChanged(previous, target);
        // A timing retarget needs a cursor, at least one prior timing update and timing on the new
        // target; then it counts when there is no previous target or the two routeTiming values
        // differ.
        boolean timingRetargeted = auxiliary.timingCursor != null && auxiliary.timingUpdate != null
            && target.routeTiming != null
            && (previous == null || !java.util.Objects.equals(previous.routeTiming, target.routeTiming));
        // previousRouteId moves only when the id actually changes, so it keeps the last distinct
        // route id rather than the last assigned one.
        if (routeChanged) {
            auxiliary.previousRouteId = auxiliary.currentRouteId;
            auxiliary.currentRouteId = target.exactRouteId;
        }
        auxiliary.target = target;
        auxiliary.lastTarget = target;
        // The final flag is true only when an EXACT_ROUTE auxiliary comes back from releasing.
        configureRouteTiming(state, auxiliary, target, updateNanos,
            auxiliary.ownershipKey.kind == RendererOwnershipKind.EXACT_ROUTE && reactivating);
        // Zeroing the release start cancels the pending release for an auxiliary that had been
        // winding down.
        auxiliary.releaseStartedNanos = 0L;
        auxiliary.ownershipLocked = true;
        if (auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) {
            auxiliary.assignmentType = reactivating ? "physical_lineage_reactivated" : "physical_lineage_same_owner";
            SAME_OWNER_UPDATES.incrementAndGet();
            if (stateRetargeted) SAME_OWNER_STATE_RETARGETS.incrementAndGet();
            if (routeChanged) {
                SAME_OWNER_ROUTE_ID_CHANGES.incrementAndGet();
                // Logged after the ids are swapped, so a change from route A to route B records
                // "old=A, new=B".
                recordLifecycle("physical_lineage_route_representation_changed",
                    state, auxiliary, "old=" + auxiliary.previousRouteId + ", new=" + auxiliary.currentRouteId);
            } else if (geometryRetargeted) {
                recordLifecycle("physical_lineage_retargeted", state, auxiliary, "structural_geometry_changed");
            }
            if (timingRetargeted) {
                SAME_OWNER_TIMING_RETARGETS.incrementAndGet();
                recordLifecycle("physical_lineage_timing_retargeted", state, auxiliary, "route=" + auxiliary.currentRouteId);
            }
            // Reactivation emits a lineage-specific event and the generic route_reactivated event,
            // so consumers of either name see the return.
            if (reactivating) {
                SAME_OWNER_REACTIVATIONS.incrementAndGet();
                recordLifecycle("physical_lineage_reactivated_during_release", state, auxiliary, "same_owner_returned");
                recordLifecycle("route_reactivated", state, auxiliary, "same_physical_owner_returned");
            }
        } else {
            // Every kind other than physical lineage lands here, early reflections included, and
            // each call counts as an exact lock.
            auxiliary.assignmentType = reactivating ? "exact_route_reactivated" : "exact_route";
            PRESENTATION_EXACT_LOCKED.incrementAndGet();
            if (reactivating) {
                PRESENTATION_EXACT_REACTIVATED.incrementAndGet();
                recordLifecycle("presentation_exact_reactivated", state, auxiliary, "exact_route_returned");
                recordLifecycle("route_reactivated", state, auxiliary, "exact_route_returned");
            }
        }
    }

    /**
     * Returns false when there is no previous target, the new target is not a physical opening
     * lineage, or either candidate yields no canonical aperture. Otherwise any difference in
     * structural aperture id, area or mouth counts as a change.
     */
    private static boolean physicalGeometryChanged(@Nullable RendererTarget previous, RendererTarget target) {
        if (previous == null || target.ownershipKey.kind != RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) return false;
        MultipathRouteSearch.CanonicalApertureDescriptor oldAperture = canonicalAperture(previous.candidate);
        MultipathRouteSearch.CanonicalApertureDescriptor newAperture = canonicalAperture(target.candidate);
        if (oldAperture == null || newAperture == null) return false;
        MultipathRouteSearch.PhysicalApertureDescriptor oldPhysical = oldAperture.physicalAperture();
        MultipathRouteSearch.PhysicalApertureDescriptor newPhysical = newAperture.physicalAperture();
        // Double.compare treats NaN as equal to NaN but 0.0 and -0.0 as different, unlike ==.
        return !java.util.Objects.equals(oldPhysical.physicalStructuralApertureId(), newPhysical.physicalStructuralApertureId())
            || Double.compare(oldPhysical.physicalArea(), newPhysical.physicalArea()) != 0
            || !java.util.Objects.equals(oldPhysical.physicalMouth(), newPhysical.physicalMouth());
    }

    /**
     * Reports two targets resolving to one owner within a parent: it bumps the counter, emits a
     * lifecycle event and logs a warning, all on every call.
     */
    private static void recordOwnershipCollision(ParentState state, RendererOwnershipKey owner,
        RendererTarget first, RendererTarget second) {
        OWNERSHIP_COLLISIONS.incrementAndGet();
        AuxiliaryState auxiliary = state.routes.get(owner);
        // The reason names both claimants, for example "owner=X, routes=r1/r2", with the first
        // target's route id before the slash.
        String reason = "owner=" + owner.stableOwnerId + ", routes="
            + first.exactRouteId + "/" + second.exactRouteId;
        // With an auxiliary already in the map, the event goes through recordLifecycle() with its
        // real ids.
        if (auxiliary != null) {
            recordLifecycle("ownership_collision", state, auxiliary, reason);
        } else {
            // Without an auxiliary, the flight recorder receives zeros for the auxiliary source,
            // buffer, epoch and offsets, and the second target's route and lineage.
            SpraFlightRecorderHooks.multipathLifecycle("ownership_collision", state.groupId, state.parentSourceId,
                state.parentGeneration, 0, 0, second.exactRouteId, null, owner.kind.name().toLowerCase(),
                owner.stableOwnerId, second.physicalLineageId, "ownership_collision", 0L, 0, 0, reason);
        }
        Loggers.warn("SPRA multipath ownership collision parent={}/{} {}",
            state.parentSourceId, state.parentGeneration, reason);
    }
}
