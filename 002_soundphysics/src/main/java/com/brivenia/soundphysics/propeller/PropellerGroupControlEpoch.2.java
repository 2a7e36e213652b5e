/*
 * Coordinates the once-per-epoch shared controls of a propeller sound group: a static concurrent
 * map holds one GroupState per group id, and every public entry point looks that state up and
 * synchronizes on it before reading or writing its snapshot, transport state or reflection fields.
 * acquireTransportControl publishes the transport control through an ordered chain of named
 * stages, each run by atStage, so any failure is tagged with its stage and handed to
 * containTransportFailure. That method either holds the last known good control once or installs a
 * direct-only control. acquireTerminalReflections lets only the snapshot's publishing member
 * measure reflections per epoch while other members borrow the stored plan. Process-wide counters
 * record publications, reuses and failures by kind and stage.
 */
package com.brivenia.soundphysics.propeller;
import com.brivenia.soundphysics.ReflectionWorkBudget;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.ReflectionGeometryAuthority;
import com.brivenia.soundphysics.config.QualitySettings;
import com.brivenia.soundphysics.multipath.ApertureMouthConstraint;
import com.brivenia.soundphysics.multipath.EarlyReflectionEmission;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSmoother;
import com.brivenia.soundphysics.multipath.TerminalReflectionPlan;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public final class PropellerGroupControlEpoch {
    /**
     * Group states keyed by snapshot group id; each GroupState object also serves as the monitor
     * guarding its own fields in every method here.
     */
    private static final ConcurrentMap<String, GroupState> GROUPS = new ConcurrentHashMap<>();
    /**
     * Process-wide counters; they are atomic because increments happen under different groups'
     * locks, which do not exclude each other.
     */
    private static final AtomicLong TRANSPORT_PUBLICATIONS = new AtomicLong();
    private static final AtomicLong TRANSPORT_REUSES = new AtomicLong();
    private static final AtomicLong TRANSPORT_PUBLICATION_FAILURES = new AtomicLong();
    private static final AtomicLong TRANSPORT_PROBATION_BASELINE_MISSING = new AtomicLong();
    private static final AtomicLong TRANSPORT_VALIDATION_FAILURES = new AtomicLong();
    private static final AtomicLong TRANSPORT_EXCEPTION_FAILURES = new AtomicLong();
    private static final AtomicLong TRANSPORT_HELD_LAST_KNOWN_GOOD = new AtomicLong();
    private static final AtomicLong TRANSPORT_DIRECT_ONLY = new AtomicLong();
    /**
     * The EnumMap itself is not thread-safe, but it is fully populated in the static block and
     * afterwards only read, and its values are atomic.
     */
    private static final Map<TransportStage, AtomicLong> TRANSPORT_FAILURES_BY_STAGE = new EnumMap<>(TransportStage.class);

    static {
        // Every stage gets a counter up front, so the lookup by stage in containTransportFailure
        // never returns null.
        for (TransportStage stage : TransportStage.values()) TRANSPORT_FAILURES_BY_STAGE.put(stage, new AtomicLong());
    }

    /**
     * Identity of one group member; as a record it compares by value, which is what lets member
     * lists be compared with equals in LastSuccessfulTransportControl.matches.
     */
    public record MemberKey(int sourceId, long sourceGeneration, PropellerLoopIdentity.LoopKind loopKind) {}

    /**
     * Bundles the smoother states, aperture constraints and presentation produced in one stage so
     * they are committed together into the prepared transport state.
     */
    private record PresentationAdvance(
            Map<String, MultipathRouteSmoother.State> states,
            Map<String, ApertureMouthConstraint> constraints,
            MultipathAudioRenderer.GroupPresentation presentation) {}

    /** Ordered commit boundaries for fault-containment tests and containment diagnostics. */
    public enum TransportStage {
        /**
         * Declared in the order acquireTransportControl reaches them; the stage in force when
         * something fails is the one counted and reported.
         */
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
     * PUBLISHED_CURRENT is returned only to the caller that committed the control; later callers
     * in the same epoch see REUSED_CURRENT, while held and direct-only outcomes come from failure
     * containment or early failure leases.
     */
    public enum TransportDisposition {
        PUBLISHED_CURRENT,
        REUSED_CURRENT,
        HELD_LAST_KNOWN_GOOD,
        DIRECT_ONLY_CURRENT
    }

    /**
     * EXCEPTION covers anything thrown during the stages; VALIDATION covers a control whose
     * validate result is not valid.
     */
    public enum TransportFailureKind {
        EXCEPTION,
        VALIDATION
    }

    /** Fault hook for commit-boundary tests. Production cost is one volatile null read. */
    @FunctionalInterface
    interface TransportStageFault {
        /**
         * Called by atStage before each stage's action; throwing here makes that stage fail and be
         * contained like a real fault.
         */
        void at(TransportStage stage);
    }

    /**
     * Carries the stage where a throwable first surfaced; atStage rethrows it unchanged, so an
     * already tagged failure keeps its original stage.
     */
    private static final class StageFailure extends RuntimeException {
        private final TransportStage stage;

        private StageFailure(TransportStage stage, Throwable cause) {
            super(cause);
            this.stage = stage;
        }

        private TransportStage stage() {
            return stage;
        }
    }

    private record LastSuccessfulTransportControl(
            PropellerGroupTransportControl control,
            ControlSnapshot snapshot) {
        /**
         * Compares the authority of two snapshots but not their epochs or transport fields, so a
         * control published in an earlier epoch matches when group, domain, owner token, publisher
         * generation, canonical source, loop kind, sound and member set are all equal; a null
         * current never matches.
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
     * Returns the group's terminal reflection plan for the snapshot's epoch. Only an epoch member may
     * borrow it, and only the publishing member measures it, once per epoch.
     */
    public static @Nullable TerminalReflectionPlan acquireTerminalReflections(
            ControlSnapshot snapshot,
            int sourceId,
            Supplier<TerminalReflectionPlan> publisher) {
        // The work budget is captured first and checked both before and after measuring, so a plan
        // measured under a stale budget is discarded instead of stored.
        ReflectionWorkBudget.Capture work = ReflectionWorkBudget.capture();
        if (!ReflectionWorkBudget.current(work)) return null;
        final GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) return null;
        synchronized (state) {
            // The membership test uses the caller's snapshot members, and the epoch must equal the
            // group's current epoch; otherwise nothing is borrowed or measured.
            if (state.snapshot == null
                    || state.snapshot.epochId() != snapshot.epochId()
                    || snapshot.members().stream().noneMatch(m -> m.sourceId() == sourceId)) return null;
            // A plan already stored for this epoch is returned to any member, including the
            // publisher on a repeated call, so measurement runs at most once per epoch while it
            // succeeds.
            if (state.terminalReflections != null && state.terminalReflections.epoch() == snapshot.epochId()) {
                return state.terminalReflections;
            }
            // Non-publishing members get null until the publisher has stored a plan for the epoch.
            if (snapshot.publisherSourceId() != sourceId) return null;
            // The publisher runs while this thread holds the state lock, so other callers for the
            // same group wait until the measurement is done.
            final TerminalReflectionPlan measured = publisher.get();
            // After measuring, the result is dropped if the budget went stale, the map entry for
            // the group was replaced, or the state no longer holds this epoch's snapshot.
            if (!ReflectionWorkBudget.current(work)
                    || GROUPS.get(snapshot.groupId()) != state
                    || state.snapshot == null
                    || state.snapshot.epochId() != snapshot.epochId()) return null;
            // A null measurement is stored as well, replacing any earlier plan.
            state.terminalReflections = measured;
            if (state.terminalReflections != null) {
                final TerminalReflectionPlan plan = state.terminalReflections;
                // The plan is rebuilt with the same epoch, tick, members and emissions but with
                // its "source" outcome overridden by the current reflection field's early outcome,
                // or UNAVAILABLE when no field is published; insertion order of the other outcomes
                // is kept.
                final var outcomes = new java.util.LinkedHashMap<String, TerminalReflectionPlan.Outcome>(plan.outcomes());
                outcomes.put("source", state.reflectionField == null
                        ? TerminalReflectionPlan.Outcome.UNAVAILABLE : state.reflectionField.earlyOutcome());
                state.terminalReflections = new TerminalReflectionPlan(
                        plan.epoch(), plan.measuredTick(), plan.members(), plan.emissions(), outcomes);
            }
            return state.terminalReflections;
        }
    }

    /**
     * A revocation is counted only when a reflection field was present; the stored plan keeps only
     * receiving emissions and marks "source" as REVOKED, the reason is recorded, and then every
     * member of the given snapshot is revoked by source id and generation.
     */
    private static void revokeReflectionPublication(GroupState state, ControlSnapshot snapshot, String reason) {
        if (state.reflectionField != null) state.reflectionRevocations++;
        state.reflectionField = null;
        if (state.terminalReflections != null) {
            final TerminalReflectionPlan plan = state.terminalReflections;
            final var out = new java.util.LinkedHashMap<String, TerminalReflectionPlan.Outcome>(plan.outcomes());
            out.put("source", TerminalReflectionPlan.Outcome.REVOKED);
            state.terminalReflections = new TerminalReflectionPlan(
                    plan.epoch(), plan.measuredTick(), plan.members(),
                    plan.emissions().stream().filter(EarlyReflectionEmission::receiving).toList(), out);
        }
        state.reflectionReason = reason;
        for (MemberKey member : snapshot.members()) {
            SoundPhysics.revokeReflectionPublication(member.sourceId(), member.sourceGeneration(), reason);
        }
    }

    /** Stable forensic reason for a group's published reflection decision. */
    public static String reflectionDecisionReason(ControlSnapshot snapshot) {
        // Returns the fixed text "group_unavailable" when the group has no state; otherwise the
        // reason last stored under the state lock.
        final GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) return "group_unavailable";
        synchronized (state) {
            return state.reflectionReason;
        }
    }

    /** First input that made a changed group replace its published reflection. */
    public static String reflectionFirstDifference(ControlSnapshot snapshot) {
        // Same lookup as reflectionDecisionReason, but reports the stored first-difference name
        // instead of the reason.
        final GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) return "group_unavailable";
        synchronized (state) {
            return state.reflectionDifference;
        }
    }

    /**
     * Returns an empty immutable map for an unknown group; otherwise a snapshot of publication
     * counters where "members" comes from the caller's snapshot and "consumed" from the group
     * state.
     */
    public static java.util.Map<String, Object> reflectionLiveness(ControlSnapshot snapshot) {
        final GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) return java.util.Map.of();
        synchronized (state) {
            return java.util.Map.of("last_publication_tick", state.lastReflectionPublication,
                    "publications", state.reflectionPublications,
                    "revocations", state.reflectionRevocations,
                    "members", snapshot.members().size(),
                    "consumed", state.consumed.size());
        }
    }

    /**
     * The inputs that decide a reflection publication; materials are compared by reference and
     * distance by float equality, so a NaN distance never counts as unchanged.
     */
    private record ReflectionAuthority(AcousticDomainKey domain, Object geometry, Vec3 source, Vec3 listener,
            int rays, int bounces, float distance, long tuning, Object materials,
            QualitySettings.EarlyReflectionWork.Measurement work) {
        boolean samePublication(ReflectionAuthority previous) {
            if (!sameControls(previous)) return false;
            // When both geometries are ReflectionGeometryAuthority, only their structure is
            // compared; any other geometry falls back to equals.
            if (geometry instanceof ReflectionGeometryAuthority a
                    && previous.geometry instanceof ReflectionGeometryAuthority b) return a.sameStructure(b);
            return geometry.equals(previous.geometry);
        }

        boolean sameControls(ReflectionAuthority previous) {
            return previous != null && domain.equals(previous.domain) && source.equals(previous.source)
                    && listener.equals(previous.listener)
                    && rays == previous.rays && bounces == previous.bounces && distance == previous.distance
                    && tuning == previous.tuning && materials == previous.materials && work.equals(previous.work);
        }

        /** Names the first input that differs from the previous publication. */
        String firstDifference(ReflectionAuthority previous) {
            // Checks run in a fixed order and the first mismatch wins; for example, if both the
            // source and the listener moved, the result is "source_endpoint", and "none" is
            // returned only when geometry also compares equal.
            if (previous == null) return "publication_absent";
            if (!domain.equals(previous.domain)) return "domain";
            if (!source.equals(previous.source)) return "source_endpoint";
            if (!listener.equals(previous.listener)) return "listener_endpoint";
            if (rays != previous.rays || bounces != previous.bounces || distance != previous.distance)
                return "ray_budget_or_range";
            if (tuning != previous.tuning || materials != previous.materials) return "tuning_or_materials";
            if (!work.equals(previous.work)) return "reflection_work_policy";
            // For structural geometries, the previous geometry's firstDifference is called with
            // the current one as argument, and its answer is returned as is.
            if (geometry instanceof ReflectionGeometryAuthority a
                    && previous.geometry instanceof ReflectionGeometryAuthority b)
                return b.firstDifference(a);
            return geometry.equals(previous.geometry) ? "none" : "provider_geometry";
        }
    }

    /**
     * published is true only for the lease of the call that committed a new control; a failure
     * lease carries no snapshot, so control() returns null for it.
     */
    public record TransportLease(@Nullable ControlSnapshot snapshot, boolean published, String reason,
                                 TransportDisposition disposition, @Nullable TransportFailure failure) {
        static TransportLease failure(String reason) {
            return new TransportLease(null, false, reason, TransportDisposition.DIRECT_ONLY_CURRENT, null);
        }

        public @Nullable PropellerGroupTransportControl control() {
            return snapshot == null ? null : snapshot.transportControl();
        }
    }

    /** Acquires or publishes the once-per-epoch group transport control. */
    public static TransportLease acquireTransportControl(
            ControlSnapshot snapshot,
            Supplier<PropellerGroupTransportControl.Draft> publisher) {
        // Uses an air absorption of 1.0 for the case where a direct-only control must be built
        // from the snapshot alone.
        return acquireTransportControl(snapshot, publisher, 1.0f);
    }

    public static TransportLease acquireTransportControl(
            ControlSnapshot snapshot,
            Supplier<PropellerGroupTransportControl.Draft> publisher,
            float fallbackAirAbsorption) {
        // Missing group state or an epoch other than the group's current one yields a failure
        // lease without touching any counter or state.
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(publisher, "publisher");
        final GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) return TransportLease.failure("group_state_missing");
        synchronized (state) {
            final ControlSnapshot current = state.snapshot;
            if (current == null || current.epochId() != snapshot.epochId()) {
                return TransportLease.failure("cadence_replaced");
            }
            // A control already set for this epoch, whether published, held or direct-only, is
            // shared: PUBLISHED_CURRENT is reported as REUSED_CURRENT, other dispositions and
            // their failure pass through, and a null reason becomes "shared_transport_reuse".
            if (current.transportControl() != null) {
                TRANSPORT_REUSES.incrementAndGet();
                final TransportDisposition disposition = current.transportDisposition()
                        == TransportDisposition.PUBLISHED_CURRENT
                        ? TransportDisposition.REUSED_CURRENT
                        : current.transportDisposition();
                return new TransportLease(current, false,
                        current.transportReason() == null ? "shared_transport_reuse" : current.transportReason(),
                        disposition, current.transportFailure());
            }
            final MultipathEngine.Evaluation routeEvaluation =
                    current.rawRouteEvidence().engineEvaluation();
            if (explicitlyNotEvaluated(current.rawRouteEvidence())) {
                // Routes were explicitly not evaluated, so the multipath baseline no longer applies.
                invalidateMultipathBaseline(state);
            }
            // This early return writes no snapshot and consumes no hold, so a later call in the
            // same epoch runs the same check again.
            if (routeEvaluation != null
                    && routeEvaluation.routeProbation().heldPreviousRoutes()
                    && routeEvaluation.search().selected().isEmpty()
                    && state.transport.lastFundedTransportControl() == null) {
                // Probation would hold previous routes, but there is no funded baseline to hold;
                // never reinstate an unfunded route.
                TRANSPORT_PROBATION_BASELINE_MISSING.incrementAndGet();
                SoundPhysicsPerfDiagnostics.recordMultipathProbationTransportBaselineMissing();
                MultipathEngine.clearFundedRoute(routeEvaluation);
                return TransportLease.failure("probation_transport_baseline_missing");
            }

            // Each later step runs as a named stage, so a failure is attributed to its stage and
            // contained instead of being committed.
            TransportStage stage = TransportStage.DRAFT_COMPUTATION;
            // Declared outside the try so failure containment can still build a direct-only
            // control from a draft computed before a later stage failed; it stays null if draft
            // computation itself failed.
            PropellerGroupTransportControl.Draft draft = null;
            try {
                // A null draft from the publisher becomes a NullPointerException inside the stage
                // and is therefore contained as a DRAFT_COMPUTATION exception.
                draft = atStage(TransportStage.DRAFT_COMPUTATION,
                        () -> Objects.requireNonNull(publisher.get(), "transport publisher returned null"));
                final PropellerGroupTransportControl.Draft computedDraft = draft;
                stage = TransportStage.PROVISIONAL_FINALIZATION;
                // This provisional control is finalized with fixed arguments only to obtain the
                // presentation signature, because the real presentation epoch depends on comparing
                // that signature.
                final PropellerGroupTransportControl provisional = atStage(stage,
                        () -> PropellerGroupTransportControl.finalizeDraft(computedDraft, 1L, 0L));
                stage = TransportStage.PRESENTATION_SIGNATURE;
                final PropellerGroupTransportControl.PresentationSignature signature = atStage(stage,
                        provisional::presentationSignature);
                // The epoch advances when none exists yet or the signature changed: a fresh state
                // at 0 becomes 1, a stored 4 with an equal signature stays 4, and a stored 4 with
                // a different signature becomes 5.
                final boolean presentationChanged = state.transport.presentationEpoch() == 0L
                        || !java.util.Objects.equals(state.transport.presentationSignature(), signature);
                final long presentationEpoch = presentationChanged
                        ? state.transport.presentationEpoch() + 1L : state.transport.presentationEpoch();
                stage = TransportStage.PRESENTATION_ADVANCE;
                // This stage only reads group state; nothing is written to the state until
                // STATE_COMMIT, so a failure here leaves the previous transport state intact.
                final PresentationAdvance presentation = atStage(stage, () -> advanceGroupPresentation(
                        presentationStatesAt(state, current.publishedNanos()),
                        presentationConstraints(state),
                        computedDraft, current.listenerPosition(),
                        current.publishedNanos(), presentationEpoch,
                        entryScalarSeedRoute(state, current, computedDraft)));
                stage = TransportStage.FINAL_CONTROL_CONSTRUCTION;
                // The draft is finalized again with the real presentation epoch, then given the
                // advanced group presentation with its direct part and owner, and stamped with the
                // current presentation time.
                PropellerGroupTransportControl control = atStage(stage,
                        () -> PropellerGroupTransportControl.finalizeDraft(computedDraft, presentationEpoch, 0L)
                        .withGroupPresentation(
                                presentation.presentation()
                                        .withDirect(directPresentation(state, current, computedDraft))
                                        .ownedBy(current.groupId(), computedDraft.physicalTransfer()))
                        .atPresentationTime(PropellerDirectClearingResponse.nowNanos()));
                stage = TransportStage.RICH_FINGERPRINT;
                // Both branches run inside the RICH_FINGERPRINT stage, so the fault hook fires for
                // it whether or not the detailed fingerprint is built.
                if (richDiagnosticsRequested()) {
                    // The detailed fingerprint is only built when rich diagnostics are requested.
                    SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
                    final var finalControl = control;
                    control = atStage(stage, () -> finalControl.withFingerprint(finalControl.deterministicFingerprint()));
                } else {
                    final var finalControl = control;
                    control = atStage(stage, () -> finalControl);
                }
                stage = TransportStage.VALIDATION;
                final var validation = atStage(stage, control::validate);
                // An invalid control is contained with kind VALIDATION before any transport state
                // has been written.
                if (!validation.valid()) {
                    return containTransportFailure(state, current, draft, fallbackAirAbsorption, stage,
                            TransportFailureKind.VALIDATION, validation, null);
                }
                final PropellerGroupTransportControl finalControl = control;
                // The funded baseline becomes this control when routes were evaluated as VALID and
                // it retains a funded route, is carried over when there was no route evaluation,
                // and is cleared otherwise; the signature is replaced only when it changed, and
                // the hold flag resets to false after every success.
                final var prepared = new PropellerGroupTransportState(
                        presentationEpoch,
                        presentationChanged ? signature : state.transport.presentationSignature(),
                        presentation.states(), presentation.constraints(),
                        routeEvaluation != null
                                && routeEvaluation.routeProbation().availability()
                                == MultipathEngine.RouteAvailability.VALID
                                && hasFundedRoute(finalControl) ? finalControl
                                : routeEvaluation == null ? state.transport.lastFundedTransportControl() : null,
                        new LastSuccessfulTransportControl(finalControl, current),
                        false);
                // Built before the commit stage so that the commit itself consists only of field
                // assignments.
                final var finalized = current.withTransportControl(finalControl,
                        TransportDisposition.PUBLISHED_CURRENT, "shared_transport_publish", null);
                stage = TransportStage.STATE_COMMIT;
                // The three writes share one stage; when the hook fails at STATE_COMMIT before the
                // action runs, none of them happen.
                atStage(stage, () -> {
                    state.transport = prepared;
                    state.presentationContinuity = null;
                    state.snapshot = finalized;
                    return null;
                });
                // Mirrors the baseline choice above: the engine's funded route is confirmed with
                // this control's route ids, or cleared whenever an evaluation exists but did not
                // yield a valid funded route.
                if (routeEvaluation != null
                        && routeEvaluation.routeProbation().availability() == MultipathEngine.RouteAvailability.VALID
                        && hasFundedRoute(finalControl)) {
                    MultipathEngine.confirmFundedRoute(routeEvaluation, fundedRouteIds(finalControl));
                } else if (routeEvaluation != null) {
                    MultipathEngine.clearFundedRoute(routeEvaluation);
                }
                TRANSPORT_PUBLICATIONS.incrementAndGet();
                return new TransportLease(finalized, true, "shared_transport_publish",
                        TransportDisposition.PUBLISHED_CURRENT, null);
            } catch (Throwable exception) {
                rethrowFatal(exception);
                final StageFailure staged = stagedFailure(exception);
                return containTransportFailure(state, current, draft, fallbackAirAbsorption,
                        staged == null ? stage : staged.stage(), TransportFailureKind.EXCEPTION, null,
                        staged == null ? exception : staged.getCause());
            }
        }
    }

    /** Publishes the one accepted failure value: no commit, one-time held baseline, then direct-only. */
    private static TransportLease containTransportFailure(
            GroupState state,
            ControlSnapshot current,
            @Nullable PropellerGroupTransportControl.Draft draft,
            float fallbackAirAbsorption,
            TransportStage stage,
            TransportFailureKind kind,
            @Nullable PropellerGroupTransportControl.ValidationResult validation,
            @Nullable Throwable throwable) {
        // Clears the group's physical confirmation on every failure before deciding between the
        // hold and direct-only paths.
        TRANSPORT_PUBLICATION_FAILURES.incrementAndGet();
        state.physicalConfirmation = null;
        if (kind == TransportFailureKind.VALIDATION) {
            TRANSPORT_VALIDATION_FAILURES.incrementAndGet();
        } else {
            TRANSPORT_EXCEPTION_FAILURES.incrementAndGet();
        }
        TRANSPORT_FAILURES_BY_STAGE.get(stage).incrementAndGet();
        final LastSuccessfulTransportControl previous = state.transport.lastSuccessfulTransportControl();
        // Ages are clamped at zero, so a previous snapshot with a later game time or clock reading
        // counts as age 0.
        final long previousAgeTicks = previous == null ? 0L
                : Math.max(0L, current.publishedGameTime() - previous.snapshot().publishedGameTime());
        final long previousAgeMillis = previous == null ? 0L
                : Math.max(0L, (current.publishedNanos() - previous.snapshot().publishedNanos()) / 1_000_000L);
        final boolean previousAuthorityMatched = previous != null && previous.matches(current);
        final boolean currentNoDirectionalSelection =
                current.rawRouteEvidence().evaluated()
                        && current.rawRouteEvidence().engineEvaluation() != null
                        && current.rawRouteEvidence().engineEvaluation().selectedRoutes().isEmpty();
        // Hold requires an unused hold, a valid matching previous control, no underwater state, a
        // non-empty route selection, no direct clearing in the draft, no direct or transfer part
        // in the previous presentation, and freshness; for example, 2 ticks and 120 ms old holds,
        // while 4 ticks or 400 ms goes direct-only.
        final boolean holdEligible = previous != null
                && !state.transport.holdConsumed()
                && previousAuthorityMatched
                && previous.control().valid()
                && !current.underwater()
                && !currentNoDirectionalSelection
                && (draft == null || draft.directClearing() == null)
                && (previous.control().groupPresentation() == null
                        || previous.control().groupPresentation().direct() == null)
                && (previous.control().groupPresentation() == null
                        || previous.control().groupPresentation().transfer() == null)
                && previousAgeTicks <= 3L
                && previousAgeMillis <= 350L;
        final TransportDisposition disposition = holdEligible
                ? TransportDisposition.HELD_LAST_KNOWN_GOOD
                : TransportDisposition.DIRECT_ONLY_CURRENT;
        // Captured before the state changes, so the failure records whether the hold had already
        // been consumed when it occurred.
        final TransportFailure failure = TransportFailure.capture(current, stage, kind, validation, throwable,
                previousAgeTicks, previousAgeMillis, previousAuthorityMatched,
                state.transport.holdConsumed(), disposition);
        final ControlSnapshot resolved;
        if (holdEligible) {
            resolved = current.withTransportControl(previous.control(), disposition,
                    "transport_hold_last_known_good", failure);
            // Consuming the hold makes the next failure go direct-only until a successful publish
            // resets the flag.
            state.transport = state.transport.withHoldConsumed(true);
            TRANSPORT_HELD_LAST_KNOWN_GOOD.incrementAndGet();
        } else {
            // The one-shot hold is consumed or not eligible; fall back to direct-only transport.
            final long presentationEpoch = Math.max(1L, state.transport.presentationEpoch());
            // The draft is used only when it exists and carries no direct clearing; otherwise the
            // control is built from the snapshot with the fallback air absorption.
            final PropellerGroupTransportControl directOnly = draft != null && draft.directClearing() == null
                    ? PropellerGroupTransportControl.directOnly(draft, presentationEpoch)
                    : PropellerGroupTransportControl.directOnly(current, fallbackAirAbsorption, presentationEpoch);
            resolved = current.withTransportControl(directOnly, disposition, "transport_direct_only_current", failure);
            // The hold is marked consumed on this path as well, so it cannot be used by a later
            // failure either.
            state.transport = state.transport.withHoldConsumed(true);
            TRANSPORT_DIRECT_ONLY.incrementAndGet();
        }
        // Storing the resolved snapshot makes later callers in this epoch take the reuse path and
        // receive the same disposition and failure record.
        state.snapshot = resolved;
        // Recorded as stage and kind joined by a colon, for example "VALIDATION:VALIDATION" or
        // "DRAFT_COMPUTATION:EXCEPTION".
        state.lastFailure = stage.name() + ":" + kind.name();
        return new TransportLease(resolved, false, resolved.transportReason(), disposition, failure);
    }

    /**
     * The volatile hook is read once per stage; an existing StageFailure passes through unchanged,
     * fatal errors are rethrown, and every other throwable is wrapped with this stage.
     */
    private static <T> T atStage(TransportStage stage, Supplier<T> action) {
        try {
            final TransportStageFault hook = transportStageFault;
            if (hook != null) hook.at(stage);
            return action.get();
        } catch (StageFailure exception) {
            throw exception;
        } catch (Throwable exception) {
            rethrowFatal(exception);
            throw new StageFailure(stage, exception);
        }
    }

    private static @Nullable StageFailure stagedFailure(Throwable exception) {
        return exception instanceof StageFailure failure ? failure : null;
    }

    /**
     * VirtualMachineError, ThreadDeath and LinkageError propagate unchanged instead of being
     * contained as transport failures.
     */
    private static void rethrowFatal(Throwable exception) {
        if (exception instanceof VirtualMachineError error) throw error;
        if (exception instanceof ThreadDeath error) throw error;
        if (exception instanceof LinkageError error) throw error;
    }

    /**
     * Volatile so a hook installed or cleared on one thread is seen by threads publishing
     * transport controls.
     */
    @Nullable private static volatile TransportStageFault transportStageFault;

    static void installTransportStageFaultForTests(@Nullable TransportStageFault hook) {
        transportStageFault = hook;
    }

    static void clearTransportStageFaultForTests() {
        transportStageFault = null;
    }

    private static boolean hasFundedRoute(PropellerGroupTransportControl control) {
        // True when at least one route in the control's render plan retains funding.
        return !fundedRouteIds(control).isEmpty();
    }

    private static List<String> fundedRouteIds(PropellerGroupTransportControl control) {
        // A null control or render plan yields an empty list; otherwise the stable ids of funded
        // routes are returned in render plan order.
        if (control == null || control.renderPlan() == null) return List.of();
        return control.renderPlan().routes().stream()
                .filter(MultipathEngine.RenderRoute::retainedFunding)
                .map(route -> route.candidate().stableId())
                .toList();
    }

}
