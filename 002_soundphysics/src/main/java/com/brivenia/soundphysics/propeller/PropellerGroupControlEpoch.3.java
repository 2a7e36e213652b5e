/*
 * Holds per-group control state for propeller sound groups in a static concurrent map keyed by
 * group id, plus a set of diagnostic counters. Lifecycle hooks (source destruction, quality
 * changes, clear, prune) invalidate or drop that state, always under the monitor of the affected
 * GroupState. Presentation advancing turns a draft render plan into per-route targets, smooths
 * each route from its previous state, projects positions onto visibility or mouth constraints, and
 * fades out routes that vanished until they are released. When one member is destroyed but another
 * stays current, presentation continuity lets the group keep its last presentation.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.multipath.ApertureMouthConstraint;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.multipath.MultipathRouteSmoother;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PropellerGroupControlEpoch {
    /**
     * Group state keyed by group id; callers mutate an entry's fields only while synchronized on
     * that entry, and prune caps the map at 256 entries.
     */
    private static final ConcurrentMap<String, GroupState> GROUPS = new ConcurrentHashMap<>();
    /**
     * One identity object per diagnostic name, so every domain key built for the same name shares
     * a token until clear() replaces the map contents.
     */
    private static final ConcurrentMap<String, Object> SNAPSHOT_DOMAIN_TOKENS = new ConcurrentHashMap<>();
    /**
     * Epoch sequence starts at 1 and clear() rewinds it to 1.
     */
    private static final AtomicLong NEXT_EPOCH = new AtomicLong(1L);
    /**
     * Monotonic diagnostic counters; resetDiagnostics zeroes all of them together.
     */
    private static final AtomicLong EPOCHS_PUBLISHED = new AtomicLong();
    private static final AtomicLong SIBLING_REUSES = new AtomicLong();
    private static final AtomicLong REPEAT_MEMBER_REUSES = new AtomicLong();
    private static final AtomicLong COMPLETED_EPOCHS = new AtomicLong();
    private static final AtomicLong TICK_EXPIRATIONS = new AtomicLong();
    private static final AtomicLong WALL_TIME_EXPIRATIONS = new AtomicLong();
    private static final AtomicLong MEMBERSHIP_INVALIDATIONS = new AtomicLong();
    private static final AtomicLong HARD_CONTEXT_INVALIDATIONS = new AtomicLong();
    private static final AtomicLong PUBLICATION_FAILURES = new AtomicLong();
    private static final AtomicLong TRANSPORT_PUBLICATIONS = new AtomicLong();
    private static final AtomicLong TRANSPORT_REUSES = new AtomicLong();
    private static final AtomicLong TRANSPORT_PUBLICATION_FAILURES = new AtomicLong();
    private static final AtomicLong TRANSPORT_PROBATION_REUSES = new AtomicLong();
    private static final AtomicLong TRANSPORT_PROBATION_BASELINE_MISSING = new AtomicLong();
    private static final AtomicLong TRANSPORT_VALIDATION_FAILURES = new AtomicLong();
    private static final AtomicLong TRANSPORT_EXCEPTION_FAILURES = new AtomicLong();
    private static final AtomicLong TRANSPORT_HELD_LAST_KNOWN_GOOD = new AtomicLong();
    private static final AtomicLong TRANSPORT_DIRECT_ONLY = new AtomicLong();
    private static final AtomicLong INDEPENDENT_EVALUATIONS_PREVENTED = new AtomicLong();
    private static final AtomicLong RAW_DIRECT_REBIND_ATTEMPTS = new AtomicLong();
    private static final AtomicLong RAW_DIRECT_REBIND_SUCCESSES = new AtomicLong();

    /**
     * Pairs the last control that was published successfully with the snapshot it was built from,
     * so later requests can tell whether it still applies.
     */
    private record LastSuccessfulTransportControl(PropellerGroupTransportControl control, ControlSnapshot snapshot) {
        /**
         * A null snapshot never matches; owner token, publisher generation, source id and loop
         * kind compare by value or identity with ==, while group id, domain, sound and member list
         * use equals.
         */
        boolean matches(ControlSnapshot current) {
            return current != null
                    && Objects.equals(snapshot.groupId(), current.groupId())
                    && Objects.equals(snapshot.acousticDomain(), current.acousticDomain())
                    && snapshot.physicalOwnerToken() == current.physicalOwnerToken()
                    && snapshot.publisherGeneration() == current.publisherGeneration()
                    && snapshot.canonicalSourceId() == current.canonicalSourceId()
                    && snapshot.canonicalLoopKind() == current.canonicalLoopKind()
                    && Objects.equals(snapshot.canonicalSound(), current.canonicalSound())
                    && snapshot.members().equals(current.members());
        }
    }

    /**
     * Record equality covers all three fields, so the same source id with a new generation counts
     * as a different member.
     */
    public record MemberKey(int sourceId, long sourceGeneration, PropellerLoopIdentity.LoopKind loopKind) {}

    /**
     * Labels for the stages of building transport control; atStage wraps a step with one of these,
     * as CONSTRAINT_PROJECTION does below.
     */
    public enum TransportStage {
        DRAFT_COMPUTATION,
        PROVISIONAL_FINALIZATION,
        PRESENTATION_SIGNATURE,
        PRESENTATION_ADVANCE,
        CONSTRAINT_PROJECTION,
        FINAL_CONTROL_CONSTRUCTION,
        RICH_FINGERPRINT,
        VALIDATION,
        STATE_COMMIT
    }

    /**
     * A null result returns false, so missing evidence is not treated as explicit non-evaluation;
     * otherwise either a false evaluated flag or the NOT_EVALUATED class is enough.
     */
    private static boolean explicitlyNotEvaluated(PropellerObstructedPath.RouteResult routeEvidence) {
        return routeEvidence != null
                && (!routeEvidence.evaluated()
                        || routeEvidence.routeClass() == PropellerObstructedPath.RouteClass.NOT_EVALUATED);
    }

    /**
     * Drops the engine's route validity authority for this group, when one exists, and clears the
     * funded-control baseline by replacing the transport record rather than mutating it.
     */
    private static void invalidateMultipathBaseline(GroupState state) {
        if (state.multipathGroupId != null) {
            MultipathEngine.invalidateRouteValidityAuthority(state.multipathGroupId);
        }
        state.transport = state.transport.withLastFundedTransportControl(null);
    }

    /**
     * Chooses which presentation to continue from: continuity if it still matches the current
     * lifecycle authority, else the last successful control's presentation, else the stored route
     * states as they are. Each route is evaluated at nowNanos, and insertion order follows the
     * presentation's route order.
     */
    private static Map<String, MultipathRouteSmoother.State> presentationStatesAt(
            GroupState state,
            long nowNanos) {
        PresentationContinuity continuity = state.presentationContinuity;
        LastSuccessfulTransportControl last = state.transport.lastSuccessfulTransportControl();
        MultipathAudioRenderer.GroupPresentation presentation = continuity != null
                && continuity.matches(state.lifecycleAuthority)
                ? continuity.presentation()
                : last == null ? null : last.control().groupPresentation();
        if (presentation == null) {
            return state.transport.routePresentationStates();
        }
        Map<String, MultipathRouteSmoother.State> result = new LinkedHashMap<>();
        for (MultipathAudioRenderer.GroupRoutePresentation route : presentation.routes()) {
            result.put(route.routeId(), presentation.stateAt(route.routeId(), nowNanos));
        }
        return result;
    }

    /**
     * Uses the same continuity test as presentationStatesAt, but with no fallback to the last
     * successful control.
     */
    private static Map<String, ApertureMouthConstraint> presentationConstraints(GroupState state) {
        return state.presentationContinuity != null
                && state.presentationContinuity.matches(state.lifecycleAuthority)
                ? state.presentationContinuity.constraints()
                : state.transport.routeMouthConstraints();
    }

    /**
     * Snapshot of a group's presentation and mouth constraints, kept after a member was destroyed
     * so surviving members can resume without a jump.
     */
    private record PresentationContinuity(
            LifecycleAuthority authority,
            MultipathAudioRenderer.GroupPresentation presentation,
            Map<String, ApertureMouthConstraint> constraints) {
        boolean matches(LifecycleAuthority current) {
            // The root identity must still resolve to a non-null object, and it must be the very
            // same object for both authorities. At least one current member must appear in the
            // stored members and still be the live generation of its source.
            return current != null
                    && authority.stableGroupId() == current.stableGroupId()
                    && authority.physicalOwnerToken() == current.physicalOwnerToken()
                    && authority.acousticDomain().rootIdentity().get() != null
                    && authority.acousticDomain().rootIdentity().get()
                            == current.acousticDomain().rootIdentity().get()
                    && Objects.equals(authority.sourceAcousticSpaceId(),
                            current.sourceAcousticSpaceId())
                    && current.members().stream()
                            .anyMatch(member -> authority.members().contains(member)
                                    && AudioSourceLifecycle.isCurrentGeneration(
                                            member.sourceId(), member.sourceGeneration()));
        }
    }

    /**
     * Returns new states, constraints and a GroupPresentation; the inputs are only read, so the
     * caller decides whether to store the result.
     */
    private static PresentationAdvance advanceGroupPresentation(
            Map<String, MultipathRouteSmoother.State> previousStates,
            Map<String, ApertureMouthConstraint> previousConstraints,
            PropellerGroupTransportControl.Draft draft,
            Vec3 listenerPosition,
            long nowNanos,
            long presentationEpoch,
            @Nullable String entryScalarSeedRoute) {
        // Caps every route's cutoff by the combined far-field and terrain multipliers; for example
        // 0.8 × 0.5 = 0.4, so a route cutoff of 0.7 is lowered to 0.4.
        float spectralCeiling = (float) Mth.clamp(
                draft.farFieldCutoffMultiplier() * draft.distantTerrainCutoffMultiplier(), 0.0, 1.0);
        LinkedHashMap<String, PresentationTarget> targets = new LinkedHashMap<>();
        for (MultipathEngine.RenderRoute route : draft.renderPlan().routes()) {
            MultipathRouteSearch.Candidate candidate = route.candidate();
            MultipathRouteSearch.ListenerAudibleImage listenerImage = candidate.listenerAudibleImage();
            // A resolved listener image wins over the raw arrival position, and only then is its
            // presentation constraint carried into the target.
            boolean resolvedListenerImage = listenerImage != null && listenerImage.resolved();
            Vec3 position = resolvedListenerImage
                    ? listenerImage.audibleImagePoint()
                    : candidate.arrivalPosition();
            // Floors the distance at 0.01 so the air-absorption ratio can never divide by zero.
            double apparentDistance = Math.max(0.01, position.distanceTo(listenerPosition));
            double routeAir = routeAirAbsorption(
                    draft.airAbsorption(), candidate.routeLength(), apparentDistance);
            // Targets are keyed by stable id; a repeated id replaces the earlier value but keeps
            // its first position in the order. Negative gains are floored at 0.
            targets.put(candidate.stableId(),
                    new PresentationTarget(
                            Math.max(0.0, route.gain()),
                            Mth.clamp(Math.min(route.routeCutoff(), spectralCeiling), 0.0, 1.0),
                            routeAir,
                            position, candidate.mouthConstraint(),
                            resolvedListenerImage
                                    ? listenerImage.presentationConstraint()
                                    : null));
        }
        LinkedHashMap<String, MultipathRouteSmoother.State> nextStates = new LinkedHashMap<>();
        LinkedHashMap<String, ApertureMouthConstraint> nextConstraints = new LinkedHashMap<>();
        ArrayList<MultipathAudioRenderer.GroupRoutePresentation> presentations = new ArrayList<>();
        for (var entry : targets.entrySet()) {
            String routeId = entry.getKey();
            PresentationTarget target = entry.getValue();
            // previousStates.get returns null for a route seen for the first time, and the
            // smoother starts from that.
            MultipathRouteSmoother.State advanced = MultipathRouteSmoother.advance(previousStates.get(routeId),
                    nowNanos, target.gain(), target.cutoff(), target.routeAir(), target.position(),
                    draft.presentationAttackMillis(), draft.presentationReleaseMillis());
            // The seed route skips smoothing for gain and cutoff, jumping straight to the target,
            // while keeping the smoothed air, position and timestamp; a null seed never equals a
            // route id.
            if (routeId.equals(entryScalarSeedRoute)) {
                advanced = new MultipathRouteSmoother.State(
                        target.gain(), target.cutoff(), advanced.routeAir(), advanced.position(),
                        advanced.updatedNanos());
            }
            // Effectively final copy so the lambda below can capture it.
            MultipathRouteSmoother.State unconstrained = advanced;
            advanced = atStage(TransportStage.CONSTRAINT_PROJECTION,
                    () -> constrainPresentation(
                            unconstrained, target.presentationConstraint(),
                            target.mouthConstraint()));
            nextStates.put(routeId, advanced);
            // Only routes that carry a mouth constraint are remembered, which in turn decides
            // which vanished routes are faded out next time.
            if (target.mouthConstraint() != null) {
                nextConstraints.put(routeId, target.mouthConstraint());
            }
            presentations.add(new MultipathAudioRenderer.GroupRoutePresentation(
                    routeId, true, advanced, new MultipathRouteSmoother.Envelope(
                            advanced, target.gain(), target.cutoff(), target.routeAir(), target.position(),
                            draft.presentationAttackMillis(), draft.presentationReleaseMillis())));
        }
        // Routes present before but missing now are released toward zero gain, holding their last
        // cutoff, air and position. Routes that had a stored mouth constraint are left out and
        // vanish at once. Sorting the ids gives the fade-out entries a fixed order, and a route is
        // dropped once the smoother reports it released.
        previousStates.keySet().stream()
                .filter(routeId -> !targets.containsKey(routeId))
                .filter(routeId -> !previousConstraints.containsKey(routeId))
                .sorted()
                .forEach(routeId -> {
                    MultipathRouteSmoother.State previous = previousStates.get(routeId);
                    MultipathRouteSmoother.State advanced = MultipathRouteSmoother.advance(previous,
                            nowNanos, 0.0, previous.cutoff(), previous.routeAir(), previous.position(),
                            draft.presentationAttackMillis(), draft.presentationReleaseMillis());
                    if (!MultipathRouteSmoother.released(advanced)) {
                        nextStates.put(routeId, advanced);
                        presentations.add(new MultipathAudioRenderer.GroupRoutePresentation(
                                routeId, false, advanced, new MultipathRouteSmoother.Envelope(
                                        advanced, 0.0, previous.cutoff(), previous.routeAir(), previous.position(),
                                        draft.presentationAttackMillis(), draft.presentationReleaseMillis())));
                    }
                });
        // Map.copyOf gives immutable maps without the insertion order, while the presentation list
        // keeps it. The last value is Double.MAX_VALUE when no constraint exists before or now;
        // otherwise it is the sum of squared target gains, e.g. gains 0.6 and 0.8 give 0.36 + 0.64
        // = 1.0.
        return new PresentationAdvance(Map.copyOf(nextStates), Map.copyOf(nextConstraints),
                new MultipathAudioRenderer.GroupPresentation(
                presentationEpoch, List.copyOf(presentations),
                previousConstraints.isEmpty() && !targets.values().stream()
                    .anyMatch(target -> target.mouthConstraint() != null)
                        ? Double.MAX_VALUE
                        : targets.values().stream()
                        .mapToDouble(target -> target.gain() * target.gain()).sum()));
    }

    /**
     * A usable visible segment takes precedence over the mouth constraint, and only the position
     * changes. The projection is applied even when the point already lies inside; the counter is
     * bumped only when it actually moved.
     */
    private static MultipathRouteSmoother.State constrainPresentation(
            MultipathRouteSmoother.State state,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint,
            @Nullable ApertureMouthConstraint constraint) {
        if (presentationConstraint != null && presentationConstraint.available()) {
            Vec3 constrained = presentationConstraint.projectWorld(state.position());
            if (!presentationConstraint.containsWorld(state.position(), 1.0e-5)) {
                MultipathAudioRenderer.recordConstrainedPresentationProjection();
            }
            return new MultipathRouteSmoother.State(
                    state.gain(), state.cutoff(), state.routeAir(),
                    constrained, state.updatedNanos());
        }
        if (constraint != null && constraint.available()) {
            ApertureMouthConstraint.Projection projection =
                    constraint.projectWorld(state.position());
            if (!projection.alreadyOnSurface()) {
                MultipathAudioRenderer.recordConstrainedPresentationProjection();
            }
            Vec3 constrained = projection.worldPosition();
            return new MultipathRouteSmoother.State(
                    state.gain(), state.cutoff(), state.routeAir(),
                    constrained, state.updatedNanos());
        }
        return state;
    }

    /**
     * Any non-finite or non-positive input yields 0. Otherwise it scales the base factor by how
     * much longer the route is than its apparent distance, clamped to [0, 10]; e.g. 0.02 × 40 / 8
     * = 0.1.
     */
    private static double routeAirAbsorption(
            double baseFactor,
            double routeLength,
            double apparentDistance) {
        if (!Double.isFinite(baseFactor) || !Double.isFinite(routeLength)
                || !Double.isFinite(apparentDistance)
                || baseFactor <= 0.0 || routeLength <= 0.0
                || apparentDistance <= 0.0) {
            return 0.0;
        }
        return Mth.clamp(baseFactor * routeLength / apparentDistance, 0.0, 10.0);
    }

    /**
     * Either the perf diagnostics switch or a flight-recorder request for detailed metrics enables
     * the costly diagnostics.
     */
    private static boolean richDiagnosticsRequested() {
        return SoundPhysicsPerfDiagnostics.richDiagnosticsActive()
                || SpraFlightRecorderHooks.detailedMetricsRequested();
    }

    // True only when both lists name the same sources in the same order and a source's generation differs.
    private static boolean currentGenerationChanged(
            List<MemberKey> oldMembers,
            List<MemberKey> newMembers) {
        if (oldMembers.size() != newMembers.size()) return false;
        for (int i = 0; i < oldMembers.size(); i++) {
            if (oldMembers.get(i).sourceId() != newMembers.get(i).sourceId()) return false;
            // Returns at the first differing generation; a difference in loop kind alone is
            // ignored.
            if (oldMembers.get(i).sourceGeneration() != newMembers.get(i).sourceGeneration()) return true;
        }
        return false;
    }

    private static MemberKey memberFor(EpochRequest request) {
        return new MemberKey(request.sourceId(), request.sourceGeneration(), request.loopKind());
    }

    /**
     * A generation of 0 or less matches every generation of the source id. Reflection monitoring
     * and exterior voicing are told about the loss before any group is examined.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        DiagnosticRuntimeOverrides.reflectionMonitorSourceLost(sourceId, generation);
        PropellerExteriorReceiverVoicing.removeSource(sourceId, generation);
        // Each entry is decided under its own monitor, and returning true removes the group from
        // the map.
        GROUPS.entrySet().removeIf(entry -> {
            GroupState state = entry.getValue();
            synchronized (state) {
                boolean destroyedMember = state.snapshot != null
                        && state.snapshot.members().stream()
                        .anyMatch(member -> member.sourceId() == sourceId
                                && (generation <= 0 || member.sourceGeneration() == generation));
                if (destroyedMember) {
                    LastSuccessfulTransportControl last = state.transport.lastSuccessfulTransportControl();
                    MultipathAudioRenderer.GroupPresentation presentation = last == null
                            ? null : last.control().groupPresentation();
                    // A survivor is any other source id in the lifecycle authority whose recorded
                    // generation is still the live one.
                    boolean survivor = state.lifecycleAuthority != null
                            && state.lifecycleAuthority.members().stream().anyMatch(member ->
                                    member.sourceId() != sourceId
                                    && AudioSourceLifecycle.isCurrentGeneration(
                                            member.sourceId(), member.sourceGeneration()));
                    // Keeps the group entry but strips every authority and snapshot, leaving only
                    // the continuity record, so a surviving member can resume the same
                    // presentation.
                    if (survivor && presentation != null) {
                        state.presentationContinuity = new PresentationContinuity(
                                state.lifecycleAuthority, presentation,
                                state.transport.routeMouthConstraints());
                        invalidateMultipathBaseline(state);
                        state.transport = state.transport.clearForHardInvalidation();
                        state.snapshot = null;
                        state.rawAuthority = null;
                        state.rawDirect = null;
                        state.lifecycleAuthority = null;
                        state.captureAuthority = null;
                        state.consumed.clear();
                        return false;
                    }
                    // With no survivor or no presentation, only the multipath baseline is
                    // invalidated here; the entry is then removed below because destroyedMember is
                    // true.
                    invalidateMultipathBaseline(state);
                }
                // Groups already in continuity mode are removed once no other member of the stored
                // authority is current, so continuity ends when its last survivor goes.
                if (state.presentationContinuity != null && state.snapshot == null) {
                    return state.presentationContinuity.authority().members().stream().noneMatch(member ->
                            member.sourceId() != sourceId
                            && AudioSourceLifecycle.isCurrentGeneration(
                                    member.sourceId(), member.sourceGeneration()));
                }
                return destroyedMember;
            }
        });
    }

    /**
     * A measurement change hard-resets each group the same way as the survivor path of source
     * destruction, but the entries stay in the map. Reflection or sampling changes drop only the
     * cached reflection data, with -1 marking that no reflection epoch is held.
     */
    public static void onQualityChanged(QualityConfiguration.Change change) {
        for (GroupState state : GROUPS.values()) {
            synchronized (state) {
                if (change.measurements()) {
                    invalidateMultipathBaseline(state);
                    state.snapshot = null;
                    state.rawAuthority = null;
                    state.rawDirect = null;
                    state.lifecycleAuthority = null;
                    state.captureAuthority = null;
                    state.consumed.clear();
                    state.transport = state.transport.clearForHardInvalidation();
                }
                if (change.reflection() || change.sampling()) {
                    state.reflectionField = null;
                    state.reflectionEpoch = -1L;
                    state.reflectionAuthority = null;
                    state.terminalReflections = null;
                }
            }
        }
        if (change.measurements()) {
            // Exterior voicing is cleared once after the loop, not per group.
            PropellerExteriorReceiverVoicing.clear();
        }
    }

    /**
     * Empties the group and domain-token caches and rewinds the epoch sequence; diagnostic
     * counters are left to resetDiagnostics.
     */
    public static void clear() {
        DiagnosticRuntimeOverrides.clearReflectionMonitor();
        GROUPS.clear();
        PropellerExteriorReceiverVoicing.clear();
        SNAPSHOT_DOMAIN_TOKENS.clear();
        NEXT_EPOCH.set(1L);
        clearTransportStageFaultForTests();
    }

    /** Tokens are cleared together with the shared epoch cache. */
    public static AcousticDomainKey snapshotDomain(String diagnosticName) {
        // Null or blank names share the single "unknown" token.
        String name = diagnosticName == null || diagnosticName.isBlank() ? "unknown" : diagnosticName;
        return AcousticDomainKey.of(
                SNAPSHOT_DOMAIN_TOKENS.computeIfAbsent(name, ignored -> new Object()), name);
    }

    /**
     * Rebuilds the exposure with every field copied as is except the domain, which is re-keyed
     * through snapshotDomain by its diagnostic name; null stays null.
     */
    public static PropellerOutsideExposure.ExposureResult sanitizeExposure(
            @Nullable PropellerOutsideExposure.ExposureResult exposure) {
        if (exposure == null) {
            return null;
        }
        return new PropellerOutsideExposure.ExposureResult(
                exposure.raw(), exposure.smoothed(), exposure.samples(),
                exposure.successfulRays(), exposure.directSuccesses(),
                exposure.oneReflectionSuccesses(), exposure.twoReflectionSuccesses(),
                exposure.authorityFailures(), exposure.totalLegsCast(),
                exposure.averageSuccessfulClearDistance(),
                exposure.requiredClearDistance(), exposure.maximumLegDistance(),
                exposure.lastUpdateGameTime(), exposure.sceneType(),
                exposure.failClosed(), snapshotDomain(exposure.domain().diagnosticName()),
                exposure.elapsedNanos(), exposure.cacheHit(), exposure.reason(),
                exposure.enclosure(), exposure.routeContinuity());
    }

    /**
     * Does nothing at 256 groups or fewer; above that it removes the least recently touched
     * entries, e.g. 260 groups lose the 4 oldest by lastTouchedNanos.
     */
    public static void prune() {
        if (GROUPS.size() <= 256) return;
        GROUPS.entrySet().stream()
                .sorted(Comparator.comparingLong(entry -> entry.getValue().lastTouchedNanos))
                .limit(Math.max(0, GROUPS.size() - 256))
                .map(Map.Entry::getKey)
                .forEach(GROUPS::remove);
    }

    /**
     * Also zeroes every per-stage failure counter and every slot of the rebind failure-reason
     * array, so all diagnostics start from the same moment.
     */
    public static void resetDiagnostics() {
        EPOCHS_PUBLISHED.set(0);
        SIBLING_REUSES.set(0);
        REPEAT_MEMBER_REUSES.set(0);
        COMPLETED_EPOCHS.set(0);
        TICK_EXPIRATIONS.set(0);
        WALL_TIME_EXPIRATIONS.set(0);
        MEMBERSHIP_INVALIDATIONS.set(0);
        HARD_CONTEXT_INVALIDATIONS.set(0);
        PUBLICATION_FAILURES.set(0);
        TRANSPORT_PUBLICATIONS.set(0);
        TRANSPORT_REUSES.set(0);
        TRANSPORT_PUBLICATION_FAILURES.set(0);
        TRANSPORT_PROBATION_REUSES.set(0);
        TRANSPORT_PROBATION_BASELINE_MISSING.set(0);
        TRANSPORT_VALIDATION_FAILURES.set(0);
        TRANSPORT_EXCEPTION_FAILURES.set(0);
        TRANSPORT_HELD_LAST_KNOWN_GOOD.set(0);
        TRANSPORT_DIRECT_ONLY.set(0);
        for (AtomicLong counter : TRANSPORT_FAILURES_BY_STAGE.values()) {
            counter.set(0);
        }
        INDEPENDENT_EVALUATIONS_PREVENTED.set(0);
        RAW_DIRECT_REBIND_ATTEMPTS.set(0);
        RAW_DIRECT_REBIND_SUCCESSES.set(0);
        RAW_DIRECT_REBIND_FAILURES.set(0);
        for (int index = 0; index < RAW_DIRECT_REBIND_FAILURE_REASONS.length(); index++) {
            RAW_DIRECT_REBIND_FAILURE_REASONS.set(index, 0L);
        }
    }

    /**
     * Per-route goal for one advance: gain, capped cutoff, air factor and position, plus the
     * optional constraints used for projection.
     */
    private record PresentationTarget(
            double gain,
            double cutoff,
            double routeAir,
            Vec3 position,
            @Nullable ApertureMouthConstraint mouthConstraint,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint) {}

    /**
     * Result of one presentation advance: the states and constraints for the next call, and the
     * presentation to hand to the renderer.
     */
    private record PresentationAdvance(
            Map<String, MultipathRouteSmoother.State> states,
            Map<String, ApertureMouthConstraint> constraints,
            MultipathAudioRenderer.GroupPresentation presentation) {}

}
