/*
 * Keeps each auxiliary OpenAL source attached to an audio route as routes change, and tears those
 * sources down. resolveLineage pairs orphaned auxiliaries (whose route was not selected again)
 * with still-unclaimed targets through a chain of compatibility guards, accepting only mutually
 * unique pairs. applyHandoff then rekeys each accepted auxiliary in its parent's route map, and
 * beginRelease marks the ones left without a target. Teardown uses the shared backend and the
 * per-parent maps: it mutes or stops native sources and deletes them, or defers deletion to
 * pending cleanup when the context is not current or deletion fails.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.OpenAlOperations;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL11;

public final class MultipathAudioRenderer {
    /**
     * Parent states keyed by parent source id; abandonParent picks this map or EARLY_PARENTS from
     * the state's earlyOnly flag.
     */
    private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Integer, ParentState> EARLY_PARENTS = new ConcurrentHashMap<>();
    /**
     * Process-wide diagnostic counters, each only incremented by the outcome it names; none of
     * them influence control flow here.
     */
    private static final AtomicLong DELETED = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_REUSED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_AMBIGUOUS = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_UNMATCHED = new AtomicLong();
    private static final AtomicLong PRESENTATION_TRANSPORT_GUARD_REJECTED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_MAP_COLLISION = new AtomicLong();
    private static final AtomicLong FUNDED_AUXILIARY_RELEASE_PREVENTED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXTERIOR_TERMINAL_REUSED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXTERIOR_TERMINAL_REJECTED = new AtomicLong();
    private static final AtomicLong FALLBACK_GUARD_REJECTIONS = new AtomicLong();
    private static final AtomicLong TRUE_OWNER_RELEASES = new AtomicLong();
    /**
     * Cosine of 5 degrees (about 0.9962); two exterior arrival directions count as the same only
     * if their normalized dot product reaches this value.
     */
    static final double EXTERIOR_TERMINAL_DIRECTION_COSINE = Math.cos(Math.toRadians(5.0));
    /**
     * Every native query, stop and context check in this code goes through this backend, and it is
     * read afresh on each call.
     */
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;

    private enum RendererOwnershipKind { EARLY_REFLECTION, PHYSICAL_OPENING_LINEAGE, EXACT_ROUTE }

    /**
     * Map key for route ownership in both state.routes and the target maps, compared by kind and
     * stable id; both components are rejected when null so keys always compare safely.
     */
    private record RendererOwnershipKey(RendererOwnershipKind kind, String stableOwnerId) {
        private RendererOwnershipKey {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(stableOwnerId, "stableOwnerId");
        }
    }

    /**
     * One accepted pairing of an orphaned auxiliary with its successor target;
     * sameExteriorTerminal selects which reuse event applyHandoff records.
     */
    private record LineageHandoff(AuxiliaryState auxiliary, RendererTarget target, boolean sameExteriorTerminal) { }

    /**
     * Builds a bipartite graph of orphans to targets that pass every guard, plus its reverse, then
     * accepts a pair only when the orphan has exactly one compatible target and that target has
     * exactly one compatible orphan. Example: orphans A and B both compatible only with T1 gives
     * reverse[T1] = {A, B}, so neither is accepted and the call is reported ambiguous. The
     * returned list is immutable and may be empty.
     */
    private static List<LineageHandoff> resolveLineage(ParentState state, List<AuxiliaryState> orphans, Map<RendererOwnershipKey, RendererTarget> targets) {
        Map<AuxiliaryState, List<RendererTarget>> edges = new LinkedHashMap<>();
        Map<RendererTarget, List<AuxiliaryState>> reverse = new LinkedHashMap<>();
        for (AuxiliaryState orphan : orphans) {
            List<RendererTarget> compatible = new ArrayList<>();
            for (RendererTarget next : targets.values()) {
                // Targets that carry route timing on either side are never paired by lineage; they
                // fall through to other assignment.
                if (orphan.target.routeTiming != null || next.routeTiming != null) {
                    FALLBACK_GUARD_REJECTIONS.incrementAndGet();
                    continue;
                }
                boolean sameExteriorTerminal = sameAuthorizedExteriorTerminal(orphan.target, next);
                boolean genericCompatible = MultipathRouteSearch.presentationLineageCompatible(orphan.target.candidate, next.candidate);
                boolean bothExterior = orphan.target.routeClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                        && next.routeClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE;
                // A mixed pair (one exterior, one not) is recorded as a terminal rejection here
                // but is not skipped: it can still pass through generic compatibility and the
                // transport guard below.
                if (!sameExteriorTerminal && isExteriorTerminalPair(orphan.target, next)) {
                    PRESENTATION_EXTERIOR_TERMINAL_REJECTED.incrementAndGet();
                    recordLifecycle("presentation_exterior_terminal_rejected", state, orphan, exteriorTerminalRejectionReason(orphan.target, next)
                            + " old=" + orphan.currentRouteId + " new=" + next.exactRouteId);
                }
                // Generic compatibility alone is not enough between two exterior routes; they must share the same
                // authorized exterior terminal.
                if (bothExterior && !sameExteriorTerminal) genericCompatible = false;
                if (!genericCompatible && !sameExteriorTerminal) {
                    FALLBACK_GUARD_REJECTIONS.incrementAndGet();
                    continue;
                }
                // When the exterior terminal matches, transportGuard only checks finiteness, so
                // the signature and gain checks are bypassed for that pair.
                String rejected = transportGuard(orphan.target, next, sameExteriorTerminal);
                if (rejected != null) {
                    FALLBACK_GUARD_REJECTIONS.incrementAndGet();
                    PRESENTATION_TRANSPORT_GUARD_REJECTED.incrementAndGet();
                    recordLifecycle("presentation_transport_guard_rejected", state, orphan, rejected + " old=" + orphan.currentRouteId + " new=" + next.exactRouteId);
                    continue;
                }
                compatible.add(next);
                // The reverse edge is added only after all guards pass, so the uniqueness check
                // below counts only fully compatible orphans.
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
        // Ambiguity is counted once per call, however many orphans were ambiguous, and the event
        // is recorded against the first orphan.
        if (ambiguous && !orphans.isEmpty()) {
            PRESENTATION_LINEAGE_AMBIGUOUS.incrementAndGet();
            recordLifecycle("presentation_lineage_ambiguous", state, orphans.getFirst(), "orphans="
                    + orphans.stream().map(value -> value.currentRouteId).toList() + ", targets=" + targets.keySet() + ", mutual_uniqueness_required");
        }
        return List.copyOf(accepted);
    }

    @Nullable
    private static String transportGuard(RendererTarget oldTarget, RendererTarget next, boolean sameExteriorTerminal) {
        if (!oldTarget.finite() || !next.finite()) return "non_finite_target";
        if (sameExteriorTerminal) return null;
        if (!sameRouteClassFamily(oldTarget.routeClass, next.routeClass)) return "route_class";
        if (oldTarget.bendCount != next.bendCount) return "bend_signature";
        if (oldTarget.materialCrossings != next.materialCrossings || !oldTarget.materials.equals(next.materials)) return "material_signature";

        if (oldTarget.targetGain <= 1.0E-6 || next.targetGain <= 1.0E-6) return "gain_epsilon";
        // The gain ratio is at least 1 whatever the order. Example: gains 0.4 and 0.6 give 1.5,
        // which passes; 0.2 and 0.4 give 2.0, which is rejected.
        double gainRatio = Math.max(oldTarget.targetGain, next.targetGain) / Math.min(oldTarget.targetGain, next.targetGain);
        if (gainRatio > 1.75) return "gain_ratio=" + gainRatio;

        if (oldTarget.targetRouteLength <= 1.0E-6 || next.targetRouteLength <= 1.0E-6) return "route_length_epsilon";
        double lengthRatio = next.targetRouteLength / oldTarget.targetRouteLength;
        // The absolute delta is checked before the ratio, so short routes are limited mostly by
        // the ratio and long routes by the delta. Example: 4.0 to 5.0 gives delta 1.0 and ratio
        // 1.25, which passes. 2.0 to 3.2 passes the delta but fails on ratio 1.6. 10 to 12 fails
        // on delta 2.0.
        if (Math.abs(next.targetRouteLength - oldTarget.targetRouteLength) > 1.5) return "route_length_delta";
        if (lengthRatio < 0.67 || lengthRatio > 1.50) return "route_length_ratio=" + lengthRatio;

        if (Math.abs(next.targetRouteAir - oldTarget.targetRouteAir) > 0.75) return "route_air_delta";
        if (Math.abs(next.boundedTargetCutoff - oldTarget.boundedTargetCutoff) > 0.08) return "cutoff_delta";
        return null;
    }

    /**
     * True only when exteriorTerminalRejectionReason finds no reason, so both targets must be
     * non-null, finite, exterior, funded and authorized, with a matching terminal.
     */
    private static boolean sameAuthorizedExteriorTerminal(@Nullable RendererTarget oldTarget, @Nullable RendererTarget next) {
        return exteriorTerminalRejectionReason(oldTarget, next) == null;
    }

    /**
     * True when either target is exterior, unlike the both-exterior test that the terminal match
     * itself requires.
     */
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
        // This check catches NaN and infinite gains, because NaN fails the comparison above and
        // would otherwise pass it.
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
        if (oldTarget.targetPosition.distanceTo(next.targetPosition) > 0.1) return "arrival_position";
        Vec3 oldDirection = oldTarget.candidate.arrivalDirection();
        Vec3 nextDirection = next.candidate.arrivalDirection();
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
     * Requires finite components and a squared length above 1.0E-6 (a length above 0.001), so
     * normalizing before the dot product gives a meaningful unit vector.
     */
    private static boolean finiteDirection(@Nullable Vec3 direction) {
        return direction != null && Double.isFinite(direction.x) && Double.isFinite(direction.y)
                && Double.isFinite(direction.z) && direction.lengthSqr() > 1.0E-6D;
    }

    /**
     * Throats match by stable id, acoustic space and local cell, with local positions at most 0.1
     * apart; a null throat never matches.
     */
    private static boolean sameTerminalThroat(MultipathRouteSearch.RouteThroat oldThroat, MultipathRouteSearch.RouteThroat nextThroat) {
        return oldThroat != null && nextThroat != null
                && Objects.equals(oldThroat.stableId(), nextThroat.stableId())
                && Objects.equals(oldThroat.acousticSpaceId(), nextThroat.acousticSpaceId())
                && Objects.equals(oldThroat.localCell(), nextThroat.localCell())
                && oldThroat.localPosition().distanceTo(nextThroat.localPosition()) <= 0.1D;
    }

    /**
     * Because && binds tighter than ||, this is true for identical classes or when both are
     * APERTURE or EXTERIOR_APERTURE in any mix.
     */
    private static boolean sameRouteClassFamily(MultipathRouteSearch.RouteClass oldClass, MultipathRouteSearch.RouteClass nextClass) {
        return oldClass == nextClass
                || (oldClass == MultipathRouteSearch.RouteClass.APERTURE || oldClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE)
                && (nextClass == MultipathRouteSearch.RouteClass.APERTURE || nextClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE);
    }

    /**
     * Applies one handoff, but first rechecks that it is still valid, because earlier handoffs in
     * the same update may have changed the maps. The auxiliary must still own its key, have a
     * target, be unlocked and active, and the target key must be free and still unmatched. Any
     * failure counts as a map collision and changes nothing.
     */
    private static void applyHandoff(ParentState state, Map<RendererOwnershipKey, RendererTarget> unmatchedTargets, Set<AuxiliaryState> assignedThisUpdate,
                                     Set<AuxiliaryState> releaseCandidates, LineageHandoff handoff) {
        AuxiliaryState auxiliary = handoff.auxiliary;
        RendererTarget next = handoff.target;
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
        // The old key is removed before the new one is put, so the auxiliary is never listed under
        // two keys at once.
        state.routes.remove(auxiliary.ownershipKey);
        auxiliary.previousRouteId = oldRouteId;
        auxiliary.ownershipKey = next.ownershipKey;
        auxiliary.currentRouteId = next.exactRouteId;
        auxiliary.target = next;
        auxiliary.lastTarget = next;
        // Resetting to 0 cancels any release in progress, since beginRelease treats 0 as not yet
        // started.
        auxiliary.releaseStartedNanos = 0L;
        auxiliary.assignmentType = "fallback_lineage";
        state.routes.put(next.ownershipKey, auxiliary);
        // Removing the target here keeps it from getting a new source, and removing the auxiliary
        // from the release candidates keeps its source alive.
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

    /**
     * Acts only on auxiliaries whose target is null. The zero-timestamp check makes repeat calls
     * idempotent, so the release start time and its events are recorded only once.
     */
    private static void beginRelease(ParentState state, AuxiliaryState auxiliary) {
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

    /**
     * Diagnostic only: counts and logs a snapshot of the auxiliary's assignment state without
     * changing it.
     */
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

    /**
     * True only for a non-null state with the expected generation whose context epoch the backend
     * still reports as current.
     */
    private static boolean current(@Nullable ParentState state, long parentGeneration) {
        return state != null && state.parentGeneration == parentGeneration && audioBackend.contextCurrent(state.contextEpoch);
    }

    private static void abandonParent(ParentState state) {
        // The two-argument remove succeeds only while the map still holds this exact state, so a
        // newer state under the same id is left alone. Only the caller that wins the removal
        // abandons it.
        if ((state.earlyOnly ? EARLY_PARENTS : PARENTS).remove(state.parentSourceId, state)) {
            synchronized (state) {
                abandonState(state);
            }
        }
    }

    /**
     * Forgets native ids without any native calls, for use when they can no longer be issued;
     * early-only states also release their early allocation by epoch.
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
        // Without a current context, native deletion cannot be attempted, so the state is
        // abandoned instead.
        if (!audioBackend.contextCurrent(state.contextEpoch)) { abandonState(state); return; }
        for (AuxiliaryState auxiliary : state.routes.values()) destroyAuxiliary(state, auxiliary, reason);
        state.routes.clear();
    }

    /**
     * The presentation record comes first, while the ids are still set. A recycled source name is
     * then only forgotten, never deleted, because another owner now holds that integer.
     */
    private static void destroyAuxiliary(ParentState state, AuxiliaryState auxiliary, String reason) {
        recordEarlyPresentation(state, auxiliary, nowNanos(), true, reason);
        if (forgetRecycledAllocation(state, auxiliary)) return;
        int sourceId = auxiliary.sourceId;
        if (sourceId == 0) return;
        long allocationEpoch = auxiliary.allocationEpoch;
        boolean physical = state.earlyOnly || auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE;
        // Early-reflection and physical-lineage sources are muted before native cleanup; if muting fails they
        // are stopped instead.
        boolean muted = !physical || setGainIfChanged(auxiliary, 0.0F, "multipath.cleanup.retiring_source_mute").succeeded();
        // Stopping is attempted only after a failed mute; if both fail, deletion is skipped and
        // the source goes to pending cleanup.
        if (!muted) muted = checkedRun("multipath.cleanup.stop_after_mute_failure", () -> audioBackend.stop(sourceId)).success();
        boolean deleted = muted && cleanupNative(sourceId, allocationEpoch, true);
        if (deleted) {
            recordLifecycle("auxiliary_destroyed", state, auxiliary, reason);
            DELETED.incrementAndGet();
        } else {
            FAILED.incrementAndGet();
            recordLifecycle("auxiliary_cleanup_pending", state, auxiliary, reason);
            // The pending entry carries parent, generation, context epoch, epoch and physical
            // flag, so it can be retried later without this auxiliary.
            retainPendingCleanup(new PendingCleanup(state.parentSourceId, state.parentGeneration, state.contextEpoch, sourceId, allocationEpoch, true, physical));
        }
        // The ids are cleared on both outcomes, so the auxiliary never touches this native source
        // again.
        auxiliary.sourceId = 0;
        auxiliary.allocationEpoch = 0L;
        auxiliary.bufferId = 0;
    }

    /**
     * Returns true when the source integer has been reassigned since this allocation epoch. In
     * that case only the stale allocation record is released, or kept pending if that fails, and
     * the ids are cleared.
     */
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
            releaseEarlyAllocation(auxiliary.allocationEpoch);
        }
        recordLifecycle("auxiliary_native_name_reused", state, auxiliary, "new_owner_owns_integer");
        auxiliary.sourceId = 0;
        auxiliary.allocationEpoch = 0L;
        auxiliary.bufferId = 0;
        return true;
    }

    /**
     * Non-positive ids are never queried; a failed query or an empty result counts as not a
     * source.
     */
    private static boolean isSource(int sourceId) {
        if (sourceId <= 0) return false;
        OpenAlOperations.Result<Boolean> result = sourceExistsResult(sourceId, "multipath.source.exists");
        return result.success() && result.value().orElse(false);
    }

    private static OpenAlOperations.Result<Boolean> sourceExistsResult(int sourceId, String boundary) {
        // The backend call is wrapped with the boundary label, and the result is passed through
        // recordRendererRead before it is returned.
        return recordRendererRead(checkedValue(boundary, () -> audioBackend.isSource(sourceId)));
    }

    private static int sourceState(int sourceId) {
        // A missing source or a failed read reports AL_STOPPED, so callers treat both as a stopped
        // source.
        if (!isSource(sourceId)) return AL11.AL_STOPPED;
        OpenAlOperations.Result<Integer> result = sourceInt(sourceId, AL11.AL_SOURCE_STATE, "multipath.source.state");
        return result.success() ? result.requireValue() : AL11.AL_STOPPED;
    }

    private static void safeSourceFloat(int sourceId, int parameter, float value) {
        // Non-finite values such as NaN or infinity are dropped, leaving the parameter unchanged.
        if (Float.isFinite(value)) setSourceFloat(sourceId, parameter, value, "multipath.source.float");
    }

    private static void copyFloat(int parent, int auxiliary, int parameter) {
        OpenAlOperations.Result<Float> value = sourceFloat(parent, parameter, "multipath.source.copy.read");
        // The value is written only when the read from the parent succeeded; otherwise the
        // auxiliary keeps its current value.
        if (value.success()) setSourceFloat(auxiliary, parameter, value.requireValue(), "multipath.source.copy.write");
    }

    /**
     * Returns 0.0F for a missing source or a failed read, which callers cannot tell apart from a
     * real zero.
     */
    private static float safeGetFloat(int sourceId, int parameter) {
        if (!isSource(sourceId)) return 0.0F;
        OpenAlOperations.Result<Float> result = sourceFloat(sourceId, parameter, "multipath.source.float.read");
        return result.success() ? result.requireValue() : 0.0F;
    }

    /**
     * Always returns four elements, filling missing ones with the fallback and ignoring extras.
     * Example: {1, 2} with fallback 0 gives {1, 2, 0, 0}, and null gives all fallback.
     */
    private static float[] copy4(float[] values, float fallback) {
        float[] result = { fallback, fallback, fallback, fallback };
        if (values != null) System.arraycopy(values, 0, result, 0, Math.min(values.length, result.length));
        return result;
    }
}
