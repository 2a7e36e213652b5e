package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.EarlyReflection;
import com.brivenia.soundphysics.EarlyReflectionSolver;
import com.brivenia.soundphysics.EnvironmentalEarlyReflections;
import com.brivenia.soundphysics.EnvironmentalReflectionField;
import com.brivenia.soundphysics.PropellerGeometryDiagnostics;
import com.brivenia.soundphysics.ReflectionWorkBudget;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.ReflectionGeometryAuthority;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public final class PropellerGroupControlEpoch {

    public enum RawDirectRebindFailureReason {
        NONE("none"),
        SPACE_UNAVAILABLE("space_unavailable"),
        SPACE_ID_MISMATCH("space_id_mismatch"),
        BLOCK_POSITION_MISMATCH("block_position_mismatch"),
        RESOLUTION_EXCEPTION("resolution_exception");

        private final String diagnosticName;

        RawDirectRebindFailureReason(String diagnosticName) {
            this.diagnosticName = diagnosticName;
        }

        public String diagnosticName() {
            return diagnosticName;
        }
    }

    public enum AcquisitionDisposition {
        PUBLICATION,
        SIBLING_REUSE,
        REPEAT_MEMBER_REUSE,
        FAILURE
    }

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

    @FunctionalInterface
    interface TransportStageFault {
        void at(TransportStage stage);
    }

    public record DirectBlockerSnapshot(String stableId, String materialId, double retainedWeight, double weightedLoss) {
        static DirectBlockerSnapshot from(MultipathRouteSearch.DirectBlocker blocker) {
            return new DirectBlockerSnapshot(blocker.stableId(), blocker.materialId(), blocker.retainedWeight(),
                    blocker.weightedLoss());
        }
    }

    public static final String STRATEGY = "flight01-pass3-physical-group-control-v2";
    private static final long MAX_INCOMPLETE_TICKS = 3L;
    private static final long MAX_TRANSPORT_HOLD_TICKS = 3L;
    private static final long MAX_TRANSPORT_HOLD_MILLIS = 350L;
    private static final int MAX_GROUPS = 256;
    private static final ConcurrentMap<String, GroupState> GROUPS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Object> SNAPSHOT_DOMAIN_TOKENS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_EPOCH = new AtomicLong(1L);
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
    private static final AtomicLong RAW_DIRECT_REBIND_FAILURES = new AtomicLong();
    private static final AtomicLongArray RAW_DIRECT_REBIND_FAILURE_REASONS = new AtomicLongArray(RawDirectRebindFailureReason.values().length);
    private static final Map<TransportStage, AtomicLong> TRANSPORT_FAILURES_BY_STAGE = new EnumMap<>(TransportStage.class);
    @Nullable
    private static volatile TransportStageFault transportStageFault;
    private static final long HANDOFF_MAX_NANOS = 350000000L;

    static {
        for (TransportStage stage : TransportStage.values()) {
            TRANSPORT_FAILURES_BY_STAGE.put(stage, new AtomicLong());
        }
    }

    private PropellerGroupControlEpoch() {}

    public static ControlLease acquire(EpochRequest request, Supplier<SharedInputs> publisher) {
        Objects.requireNonNull(publisher, "publisher");
        // Suppliers cannot consume reusable raw direct evidence, so raw reuse stays disabled.
        return acquire(request, previous -> publisher.get(), false);
    }

    public static ControlLease acquire(EpochRequest request, Function<RawDirectEvidence, SharedInputs> publisher) {
        return acquire(request, publisher, true);
    }

    private static ControlLease acquire(EpochRequest request, Function<RawDirectEvidence, SharedInputs> publisher,
                                        boolean rawReuseEnabled) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(publisher, "publisher");
        DiagnosticRuntimeOverrides.checkReflectionMonitorGroup(request.groupId(), request.members());
        // Group state is created on first use and shared by every member of the group; all reads
        // and writes of it below happen while holding its monitor, so concurrent members of one
        // group serialize here.
        GroupState state = GROUPS.computeIfAbsent(request.groupId(), ignored -> new GroupState());
        synchronized (state) {
            ControlSnapshot current = state.snapshot;
            String reason = null;
            String hardInvalidationReason = null;
            AuthorityDifference hardDifference = null;
            AuthorityDifference consumerDifference = null;
            AuthorityDifference previousCadenceDifference = null;
            EnvironmentalCaptureAuthority previousCapture = state.captureAuthority;
            int consumedBefore = state.consumed.size();
            if (current != null) {
                // A request older than the published snapshot means game time ran backwards, which
                // is treated as a hard invalidation rather than an expiry.
                if (request.gameTime() < current.publishedGameTime()) {
                    reason = "game_time_rollback";
                    hardInvalidationReason = reason;
                    hardDifference = AuthorityDifference.of(reason, "game_time", current.publishedGameTime(),
                            request.gameTime(), false);
                    HARD_CONTEXT_INVALIDATIONS.incrementAndGet();
                } else if (current.members().equals(request.members())
                        && current.canonicalSourceId() == request.canonicalSourceId()
                        && current.canonicalLoopKind() == request.canonicalLoopKind()
                        && Objects.equals(current.canonicalSound(), request.canonicalSound())
                        && current.physicalOwnerToken() == request.physicalOwnerToken()
                        && Objects.equals(current.emitterGeometry().acousticSpaceId(), request.sourceAcousticSpaceId())) {
                    // With identical membership and identity, only a lifecycle authority
                    // difference can still force a hard invalidation; it is compared only when
                    // both the stored and the requested lifecycle authority are present.
                    LifecycleAuthority lifecycle = request.authority() == null ? null
                            : request.authority().lifecycleAuthority();
                    String lifecycleReason = state.lifecycleAuthority != null && lifecycle != null
                            ? lifecycle.firstDifferenceReason(state.lifecycleAuthority) : null;
                    if (lifecycleReason != null) {
                        hardInvalidationReason = lifecycleReason;
                        reason = lifecycleReason;
                        hardDifference = lifecycle.firstDifference(state.lifecycleAuthority);
                        MEMBERSHIP_INVALIDATIONS.incrementAndGet();
                    } else if (richDiagnosticsRequested()) {
                        consumerDifference = environmentalDifference(state.captureAuthority, request.authority(),
                                "publisher_vs_consumer");
                    }
                } else {
                    // The first differing field, checked in the same order as the equality test
                    // above, decides which difference is recorded.
                    reason = currentGenerationChanged(current.members(), request.members()) ? "generation_changed"
                            : "membership_changed";
                    hardInvalidationReason = reason;
                    if (!current.members().equals(request.members())) {
                        hardDifference = AuthorityDifference.of(reason,
                                currentGenerationChanged(current.members(), request.members()) ? "member_generations"
                                        : "member_source_ids", current.members(), request.members(), true);
                    } else if (current.canonicalSourceId() != request.canonicalSourceId()) {
                        hardDifference = AuthorityDifference.of(reason, "canonical_source_id",
                                current.canonicalSourceId(), request.canonicalSourceId(), true);
                    } else if (current.canonicalLoopKind() != request.canonicalLoopKind()) {
                        hardDifference = AuthorityDifference.of(reason, "canonical_loop_kind",
                                current.canonicalLoopKind(), request.canonicalLoopKind(), true);
                    } else if (!Objects.equals(current.canonicalSound(), request.canonicalSound())) {
                        hardDifference = AuthorityDifference.of(reason, "canonical_sound", current.canonicalSound(),
                                request.canonicalSound(), true);
                    } else if (current.physicalOwnerToken() != request.physicalOwnerToken()) {
                        hardInvalidationReason = "ownership_changed";
                        reason = "ownership_changed";
                        hardDifference = AuthorityDifference.of(reason, "physical_owner_token",
                                current.physicalOwnerToken(), request.physicalOwnerToken(), false);
                    } else {
                        hardInvalidationReason = "ownership_changed";
                        reason = "ownership_changed";
                        hardDifference = AuthorityDifference.of(reason, "source_acoustic_space_id",
                                current.emitterGeometry().acousticSpaceId(), request.sourceAcousticSpaceId(), false);
                    }
                    // Owner and acoustic space changes count as hard context invalidations;
                    // member, source, loop kind and sound changes count as membership
                    // invalidations.
                    if ("ownership_changed".equals(reason)) {
                        HARD_CONTEXT_INVALIDATIONS.incrementAndGet();
                    } else {
                        MEMBERSHIP_INVALIDATIONS.incrementAndGet();
                    }
                }
                // Reason is still null only when the snapshot matches the request, so the code
                // below decides between expiry, republishing a completed epoch, and reuse.
                if (reason == null) {
                    boolean completed = state.consumed.containsAll(current.members());
                    boolean sameGameTick = request.gameTime() == current.publishedGameTime();
                    // Clamped at zero, although rollback has already been handled above.
                    long ageTicks = Math.max(0L, request.gameTime() - current.publishedGameTime());
                    // An epoch that not every member consumed is reused for at most three ticks
                    // after publication; for example, published at tick 100 it expires at tick
                    // 104. Within the same tick it is never expired.
                    if (!sameGameTick && !completed && ageTicks > MAX_INCOMPLETE_TICKS) {
                        reason = "expired_ticks";
                        TICK_EXPIRATIONS.incrementAndGet();
                        SoundPhysicsPerfDiagnostics.recordGroupEpochTickExpired();
                    } else {
                        // Once every member has consumed the epoch, the next tick republishes, so
                        // each epoch covers all members at most once per tick cycle.
                        if (!sameGameTick && completed) {
                            reason = "completed_epoch_publish";
                            COMPLETED_EPOCHS.incrementAndGet();
                        } else {
                            // Checked before adding, so a member asking twice in one epoch is
                            // counted as a repeat reuse rather than a sibling reuse.
                            boolean alreadyConsumed = state.consumedBefore(request);
                            state.consumed.add(memberFor(request));
                            state.lastTouchedNanos = request.nowNanos();
                            SIBLING_REUSES.incrementAndGet();
                            if (alreadyConsumed) {
                                REPEAT_MEMBER_REUSES.incrementAndGet();
                            }
                            INDEPENDENT_EVALUATIONS_PREVENTED.incrementAndGet();
                            SoundPhysicsPerfDiagnostics.recordGroupEpochReused();
                            String reuseReason = completed ? "same_tick_completed_reuse"
                                    : alreadyConsumed ? "repeat_member_reuse" : "sibling_reuse";
                            return lease(current, false, reuseReason, request, null, null, consumerDifference, null,
                                    consumedBefore, state.consumed.size());
                        }
                    }
                }
            } else {
                reason = "initial_publish";
            }
            // A hard invalidation drops every piece of cached authority, evidence and continuity,
            // so nothing from the old context can be reused or seeded into the new publication.
            if (hardInvalidationReason != null) {
                hardDifference = snapshotRequestDifference(current, request, hardDifference);
                invalidateMultipathBaseline(state);
                state.snapshot = null;
                state.rawAuthority = null;
                state.rawDirect = null;
                state.lifecycleAuthority = null;
                state.captureAuthority = null;
                state.consumed.clear();
                state.transport = state.transport.clearForHardInvalidation();
                state.presentationContinuity = null;
                state.directConfirmation = null;
                state.physicalConfirmation = null;
            }
            // Missing or incomplete authority fails without calling the publisher; after a hard
            // invalidation the group is left with no snapshot.
            if (request.authority() == null || !request.authority().completeFor(request)) {
                PUBLICATION_FAILURES.incrementAndGet();
                state.lastFailure = "authority_unavailable";
                return new ControlLease(null, false, "publication_failed_authority", 0L, 0L, AcquisitionDisposition.FAILURE,
                        hardInvalidationReason, hardDifference, consumerDifference, null,
                        request.members().size(), consumedBefore, state.consumed.size());
            }
            if (richDiagnosticsRequested()) {
                previousCadenceDifference = environmentalDifference(previousCapture, request.authority(), "previous_vs_publisher");
            }
            SharedInputs inputs;
            try {
                // Raw direct evidence is handed back only when a snapshot survives and the request
                // authority equals the one it was captured under; after a hard invalidation the
                // snapshot is null, so reuse never crosses contexts.
                RawDirectEvidence reusable = rawReuseEnabled && state.snapshot != null
                        && request.authority().equals(state.rawAuthority) ? state.rawDirect : null;
                if (SoundPhysicsPerfDiagnostics.richDiagnosticsActive()) {
                    AuthorityDifference difference = request.authority().firstDifference(state.rawAuthority);
                    PropellerGeometryDiagnostics.publication(reusable != null,
                            difference == null ? "none" : difference.toString());
                }
                // Any throwable from the publisher, including null or invalid inputs, becomes a
                // failure lease and leaves the stored state as it was.
                inputs = Objects.requireNonNull(publisher.apply(reusable), "publisher returned null");
                if (!inputs.validFor(request)) {
                    throw new IllegalArgumentException("publisher returned invalid inputs");
                }
            } catch (Throwable throwable) {
                PUBLICATION_FAILURES.incrementAndGet();
                state.lastFailure = throwable.getClass().getName();
                return new ControlLease(null, false, "publication_failed", 0L, 0L, AcquisitionDisposition.FAILURE,
                        hardInvalidationReason, hardDifference, consumerDifference, previousCadenceDifference,
                        request.members().size(), consumedBefore, state.consumed.size());
            }
            // The snapshot is built before any state field is replaced, so a failure while
            // building leaves the previous publication in place.
            ControlSnapshot published = snapshot(request, inputs, reason);
            state.rawAuthority = request.authority();
            state.rawDirect = RawDirectEvidence.capture(inputs.centerOcclusion(), inputs.directVisibility());
            state.snapshot = published;
            state.multipathGroupId = request.multipathGroupId();
            state.lifecycleAuthority = request.authority().lifecycleAuthority();
            state.tuningGeneration = request.authority().tuningGeneration();
            state.captureAuthority = richDiagnosticsRequested()
                    ? EnvironmentalCaptureAuthority.capture(request.authority()) : null;
            // The consumed set restarts with only the publishing member, so completion is counted
            // per epoch.
            state.consumed.clear();
            state.consumed.add(memberFor(request));
            state.lastTouchedNanos = request.nowNanos();
            EPOCHS_PUBLISHED.incrementAndGet();
            // The flag records whether this publication replaced one from the same game tick.
            SoundPhysicsPerfDiagnostics.recordGroupEpochPublished(current != null
                    && request.gameTime() == current.publishedGameTime());
            return lease(published, true, reason, request, hardInvalidationReason, hardDifference, consumerDifference,
                    previousCadenceDifference, consumedBefore, state.consumed.size());
        }
    }

    private static ControlLease lease(ControlSnapshot snapshot, boolean published, String reason,
                                      EpochRequest request, @Nullable String hardInvalidationReason,
                                      @Nullable AuthorityDifference hardDifference,
                                      @Nullable AuthorityDifference consumerDifference,
                                      @Nullable AuthorityDifference previousCadenceDifference,
                                      int consumedBefore, int consumedAfter) {
        // Age in milliseconds uses integer division; for example, 2,499,999 ns gives 2 ms.
        long ageTicks = Math.max(0L, request.gameTime() - snapshot.publishedGameTime());
        long ageMillis = Math.max(0L, (request.nowNanos() - snapshot.publishedNanos()) / 1_000_000L);
        // Same-tick reuse after completion is classed with repeat member reuse, because every
        // member has already consumed this epoch.
        AcquisitionDisposition disposition = published ? AcquisitionDisposition.PUBLICATION
                : !"repeat_member_reuse".equals(reason)
                && !"same_tick_completed_reuse".equals(reason)
                ? AcquisitionDisposition.SIBLING_REUSE : AcquisitionDisposition.REPEAT_MEMBER_REUSE;
        return new ControlLease(snapshot, published, reason, ageTicks, ageMillis,
                disposition, hardInvalidationReason, hardDifference, consumerDifference,
                previousCadenceDifference, snapshot.members().size(), consumedBefore, consumedAfter);
    }

    private static ControlSnapshot snapshot(EpochRequest request, SharedInputs inputs, String reason) {
        boolean detailedFingerprints = SoundPhysicsPerfDiagnostics.richDiagnosticsActive();
        // Blocker snapshots and fingerprints are built only while rich diagnostics are active;
        // otherwise the fields are empty or zero.
        List<DirectBlockerSnapshot> blockerSnapshots = detailedFingerprints
                ? inputs.directVisibility().directBlockers().stream().map(DirectBlockerSnapshot::from).toList() : List.of();
        // The route evidence is sanitized before it is stored, and direct visibility is rebuilt on
        // the sanitized route, so the shared snapshot keeps the detached copy.
        PropellerObstructedPath.RouteResult detachedRoute = PropellerObstructedPath.sanitizeForGroupSnapshot(inputs.rawRouteEvidence());
        PropellerLargeEmitterOcclusion.Result directVisibility = inputs.directVisibility().detachedForGroupSnapshot(detachedRoute);
        // Epoch ids come from one global counter, so they are unique across all groups and never
        // reused.
        return new ControlSnapshot(STRATEGY, request.groupId(), NEXT_EPOCH.getAndIncrement(),
                request.gameTime(), request.nowNanos(), request.sourceId(), request.sourceGeneration(),
                request.canonicalSourceId(), request.canonicalLoopKind(), request.canonicalSound(),
                List.copyOf(request.members()), inputs.listenerPosition(), inputs.listenerAnchor(),
                inputs.scenePoseVersion(), inputs.sceneTopologyVersion(), inputs.relativePoseSignature(),
                request.acousticDomain(), request.physicalOwnerToken(), request.underwater(), inputs.emitterGeometry(),
                inputs.centerOcclusion(), inputs.blockedOcclusion(), inputs.listenerExposure(),
                inputs.listenerShelter(), inputs.environmentalCategory(),
                inputs.environmentalDirectBaseline(), directVisibility, detachedRoute,
                inputs.exteriorReceiverVoicing(), blockerSnapshots, detailedFingerprints ? directFingerprint(
                        inputs.directVisibility(), blockerSnapshots) : 0L,
                detailedFingerprints ? routeFingerprint(detachedRoute) : 0L,
                null, 0L, null, null, null);
    }

    @Nullable
    public static EnvironmentalReflectionField acquireReflectionField(ControlSnapshot snapshot, int sourceId,
                                                                     AcousticScene scene, Vec3 source, Vec3 listener,
                                                                     int rays, int bounces, float distance,
                                                                     Supplier<EnvironmentalReflectionField> publisher) {
        ReflectionWorkBudget.Capture work = ReflectionWorkBudget.capture();
        // Without a current work budget no field is produced.
        if (!ReflectionWorkBudget.current(work)) {
            return null;
        }
        GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) {
            return null;
        }
        synchronized (state) {
            // Only a member of the group's live epoch may obtain a field; stale snapshots get
            // null.
            if (state.snapshot == null || state.snapshot.epochId() != snapshot.epochId()
                    || snapshot.members().stream().noneMatch(m -> m.sourceId() == sourceId)) {
                return null;
            }
            // The geometry radius covers the whole bounce path length or the direct distance,
            // whichever is larger; for example, distance 16 with 2 bounces gives 48.
            double radius = Math.max(distance * (bounces + 1.0D), source.distanceTo(listener));
            Object geometry = scene.reflectionGeometryIdentity(source, radius);
            ReflectionAuthority authority = new ReflectionAuthority(scene.acousticDomainKey(), geometry, source, listener,
                    rays, bounces, distance, SoundPhysicsConfig.clientReloadGeneration(),
                    SoundPhysicsMod.REFLECTIVITY_CONFIG, work.measurement());
            // The field is already tied to this epoch; it is reused while the authority matches or
            // can be revalidated, otherwise it is revoked.
            if (state.reflectionEpoch == snapshot.epochId()) {
                state.reflectionDifference = richDiagnosticsRequested()
                        ? authority.firstDifference(state.reflectionAuthority) : "not_requested";
                if (!authority.samePublication(state.reflectionAuthority)) {
                    EarlyReflection current = state.reflectionField == null ? null
                            : state.reflectionField.earlyReturn();
                    // After an authority change the incumbent survives only if both authorities
                    // carry reflection geometry authority, the controls are the same, and the
                    // existing early return still revalidates against the scene.
                    if (!(authority.geometry instanceof ReflectionGeometryAuthority)
                            || state.reflectionAuthority == null
                            || !(state.reflectionAuthority.geometry instanceof ReflectionGeometryAuthority)
                            || !authority.sameControls(state.reflectionAuthority)
                            || current == null || !EarlyReflectionSolver.revalidate(current, scene)) {
                        revokeReflectionPublication(state, snapshot, "publication_geometry_pose_or_configuration_changed");
                        return null;
                    }
                    state.reflectionAuthority = authority;
                    state.reflectionReason = "incumbent_revalidated_after_local_edit";
                }
                EarlyReflection early = state.reflectionField == null ? null
                        : state.reflectionField.earlyReturn();
                if (!EnvironmentalEarlyReflections.currentCoverage(scene, source, listener, early)) {
                    revokeReflectionPublication(state, snapshot, "publication_coverage_lost");
                    return null;
                }
                if (state.reflectionField != null) {
                    state.reflectionReason = "whole_publication_reuse";
                }
                return state.reflectionField;
            }
            // Only the source that published the snapshot measures a new field; siblings get null
            // until it exists.
            if (snapshot.publisherSourceId() != sourceId) {
                state.reflectionReason = "publisher_not_ready";
                return null;
            }
            // The authority is claimed before measuring, so the recheck afterwards can detect
            // replacement while the monitor was held by the publisher's work.
            state.reflectionEpoch = snapshot.epochId();
            state.reflectionAuthority = authority;
            state.reflectionDifference = "none";
            state.reflectionField = null;
            EnvironmentalReflectionField measured = publisher.get();
            // The group may have been republished or the authority replaced while measuring.
            if (!ReflectionWorkBudget.current(work) || GROUPS.get(snapshot.groupId()) != state
                    || state.snapshot == null
                    || state.snapshot.epochId() != snapshot.epochId()
                    || state.reflectionAuthority != authority) {
                return null;
            }
            state.reflectionField = measured;
            // Publications are counted only when the measured field is stored.
            state.reflectionPublications++;
            state.lastReflectionPublication = snapshot.publishedGameTime();
            state.reflectionReason = "whole_publication_created";
            return state.reflectionField;
        }
    }

}
