/*
 * Shares one measured acoustic context among the sources of a propeller group. acquire runs the
 * caller's publisher for the first member of an epoch. Later members borrow the resulting
 * ControlSnapshot until the epoch completes, ages out, or a lifecycle change invalidates it.
 * acquireTransportControl then builds the epoch's transport control once, through named stages,
 * and contains any failure as a one-shot held control or a direct-only one. The publishing member
 * measures reflection fields and terminal plans once per epoch. Each group's GroupState sits in a
 * static map, guarded by its own monitor, and renderer confirmations feed later transport builds.
 */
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
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.config.QualitySettings;
import com.brivenia.soundphysics.multipath.ApertureMouthConstraint;
import com.brivenia.soundphysics.multipath.EarlyReflectionEmission;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSmoother;
import com.brivenia.soundphysics.multipath.TerminalReflectionPlan;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import net.minecraft.util.Mth;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import net.minecraft.core.BlockPos;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;

public final class PropellerGroupControlEpoch {
    /**
     * Copied into the strategy field of every published ControlSnapshot. Telemetry for a lease
     * without a snapshot writes the same text as a literal, so the two places carry one value and
     * must change together.
     */
    public static final String STRATEGY = "flight01-pass3-physical-group-control-v2";
    /**
     * Age limit, in game ticks, for lending an epoch that not every member has consumed yet. A
     * snapshot published at tick 100 is still lent to a sibling asking at tick 103 (age 3). A
     * sibling asking at tick 104 (age 4) forces an "expired_ticks" republication.
     */
    private static final long MAX_INCOMPLETE_TICKS = 3L;
    /**
     * Tick limit for holding the last successful transport control after a failure. The previous
     * control's snapshot may be at most 3 ticks older than the failing epoch's snapshot.
     */
    private static final long MAX_TRANSPORT_HOLD_TICKS = 3L;
    /**
     * Wall-clock counterpart of the tick limit, and both must hold. A previous control that is 2
     * ticks but 400 ms older than the failing snapshot is still too old to hold.
     */
    private static final long MAX_TRANSPORT_HOLD_MILLIS = 350L;
    /**
     * Soft cap applied only when prune runs; the map can grow past it between prune calls.
     */
    private static final int MAX_GROUPS = 256;
    /**
     * One GroupState per group id, created on first acquire and removed by onSourceDestroyed,
     * prune or clear. The map's own structure is concurrent. The contents of each GroupState are
     * guarded by that object's monitor.
     */
    private static final ConcurrentMap<String, GroupState> GROUPS = new ConcurrentHashMap<>();
    /**
     * One identity token per diagnostic domain name. snapshotDomain therefore builds keys on the
     * same token object for the same name, until clear empties this map.
     */
    private static final ConcurrentMap<String, Object> SNAPSHOT_DOMAIN_TOKENS = new ConcurrentHashMap<>();
    /**
     * Epoch ids come from one counter shared by all groups and start at 1, so an id names a single
     * publication across the whole map. clear resets it. GroupState.reflectionEpoch starts at 0
     * and is reset to -1, and neither equals an issued id.
     */
    private static final AtomicLong NEXT_EPOCH = new AtomicLong(1L);
    /**
     * Diagnostic counters read by diagnosticsSummaryText and statsForTests and zeroed by
     * resetDiagnostics. Each is updated on its own, outside any group monitor, so a set of
     * readings taken together need not be mutually consistent.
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
    private static final AtomicLong RAW_DIRECT_REBIND_FAILURES = new AtomicLong();
    /**
     * Indexed by RawDirectRebindFailureReason ordinal; rebindFailure increments the slot for the
     * reason that stopped a rebind.
     */
    private static final AtomicLongArray RAW_DIRECT_REBIND_FAILURE_REASONS = new AtomicLongArray(RawDirectRebindFailureReason.values().length);
    /**
     * Filled with one AtomicLong per stage by the static block below and never structurally
     * changed afterwards, so only the counter values move.
     */
    private static final Map<TransportStage, AtomicLong> TRANSPORT_FAILURES_BY_STAGE = new EnumMap<>(TransportStage.class);
    /**
     * Test hook read once per stage by atStage and null in normal running. It is volatile so that
     * an install from a test thread is seen by any thread calling atStage.
     */
    @Nullable
    private static volatile TransportStageFault transportStageFault;
    /**
     * 350 ms expressed in nanoseconds; recent() treats a confirmation or publication as fresh only
     * within this window.
     */
    private static final long HANDOFF_MAX_NANOS = 350000000L;

    static {
        // Every stage gets its counter here. That is what lets containTransportFailure increment
        // the counter for any stage without a null check.
        for (TransportStage stage : TransportStage.values()) {
            TRANSPORT_FAILURES_BY_STAGE.put(stage, new AtomicLong());
        }
    }

    /**
     * Why rebindRawDirectEvidence could not map a stored blocker onto the current scene.
     * diagnosticName is the key used in the summary map, and NONE is reported there alongside the
     * real reasons.
     */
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

    /**
     * How acquire answered a request. PUBLICATION means the publisher ran. SIBLING_REUSE and
     * REPEAT_MEMBER_REUSE mean an existing snapshot was lent. FAILURE means no snapshot could be
     * produced.
     */
    public enum AcquisitionDisposition {
        PUBLICATION,
        SIBLING_REUSE,
        REPEAT_MEMBER_REUSE,
        FAILURE
    }

    /** Ordered commit boundaries for fault-containment tests and containment diagnostics. */
    public enum TransportStage {
        DRAFT_COMPUTATION,
        PROVISIONAL_FINALIZATION,
        PRESENTATION_SIGNATURE,
        PRESENTATION_ADVANCE,
        /**
         * Raised from inside the PRESENTATION_ADVANCE action. atStage rethrows an inner
         * StageFailure unchanged, so a projection fault is reported under this stage rather than
         * the outer one.
         */
        CONSTRAINT_PROJECTION,
        FINAL_CONTROL_CONSTRUCTION,
        RICH_FINGERPRINT,
        VALIDATION,
        STATE_COMMIT
    }

    /** Fault hook for commit-boundary tests. Production cost is one volatile null read. */
    @FunctionalInterface
    interface TransportStageFault {
        /**
         * Called just before the stage's action. Anything thrown here is wrapped by atStage as a
         * failure of that stage, exactly as if the action itself had thrown.
         */
        void at(TransportStage stage);
    }

    /**
     * Diagnostic copy of one direct blocker's id, material and weights. It keeps no block
     * reference, is built only while rich diagnostics are active, and is folded into
     * directFingerprint.
     */
    public record DirectBlockerSnapshot(String stableId, String materialId,
                                        double retainedWeight,
                                        double weightedLoss) {
        /**
         * Copies the four plain fields and drops the blocker's scene reference, so the snapshot
         * does not hold on to it.
         */
        static DirectBlockerSnapshot from(MultipathRouteSearch.DirectBlocker blocker) {
            return new DirectBlockerSnapshot(blocker.stableId(), blocker.materialId(),
                    blocker.retainedWeight(), blocker.weightedLoss());
        }
    }

    private PropellerGroupControlEpoch() {}

    /**
     * For publishers that always compute afresh. The supplier is adapted into a function that
     * ignores its argument; with raw reuse turned off, that argument is null in any case.
     */
    public static ControlLease acquire(EpochRequest request, Supplier<SharedInputs> publisher) {
        // Checked here as well, because the lambda below would otherwise fail only later, on first
        // use, instead of at the call.
        Objects.requireNonNull(publisher, "publisher");
        // Suppliers cannot consume reusable raw direct evidence, so raw reuse stays disabled.
        return acquire(request, previous -> publisher.get(), false);
    }

    /**
     * For publishers that can take the previous epoch's raw direct evidence. acquire passes it
     * only when the stored raw authority equals this request's authority and a snapshot still
     * exists.
     */
    public static ControlLease acquire(EpochRequest request, Function<RawDirectEvidence, SharedInputs> publisher) {
        return acquire(request, publisher, true);
    }

    /**
     * Decides, under the group's monitor, whether this request borrows the current snapshot or
     * needs a new one. Rollback is checked first, then identity and lifecycle equality, then epoch
     * age and completion. A new publication first clears everything on a hard invalidation, then
     * requires a complete authority, then runs the publisher and validates its inputs. The
     * publisher runs while the monitor is held, so siblings of the same group wait for it and then
     * see its result.
     */
    private static ControlLease acquire(EpochRequest request, Function<RawDirectEvidence, SharedInputs> publisher,
                                        boolean rawReuseEnabled) {
        // Both checks fail fast, before any group state is created for the id.
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(publisher, "publisher");
        DiagnosticRuntimeOverrides.checkReflectionMonitorGroup(request.groupId(), request.members());
        // A state created here keeps lastTouchedNanos at 0 if its first publication fails. prune
        // sorts such a state ahead of every group that has been touched.
        GroupState state = GROUPS.computeIfAbsent(request.groupId(), ignored -> new GroupState());
        synchronized (state) {
            // Null for a new group, and also after a hard invalidation, a quality change or a
            // continuity hand-over has cleared the stored snapshot.
            ControlSnapshot current = state.snapshot;
            String reason = null;
            String hardInvalidationReason = null;
            AuthorityDifference hardDifference = null;
            AuthorityDifference consumerDifference = null;
            AuthorityDifference previousCadenceDifference = null;
            // Captured before any clearing below. The previous_vs_publisher difference can
            // therefore still compare against the last epoch's capture after a hard invalidation
            // nulls state.captureAuthority.
            EnvironmentalCaptureAuthority previousCapture = state.captureAuthority;
            // Consumed count before this request; the lease reports it alongside the count after,
            // so telemetry can show what the request changed.
            int consumedBefore = state.consumed.size();
            if (current != null) {
                // A request older than the published tick means game time went backwards. For
                // example, a snapshot from tick 500 and a request at tick 498 invalidate
                // everything and count as a hard context change.
                if (request.gameTime() < current.publishedGameTime()) {
                    reason = "game_time_rollback";
                    hardInvalidationReason = reason;
                    // AuthorityDifference.of returns null unless rich diagnostics are requested,
                    // so this difference is optional.
                    hardDifference = AuthorityDifference.of(reason, "game_time", current.publishedGameTime(),
                            request.gameTime(), false);
                    HARD_CONTEXT_INVALIDATIONS.incrementAndGet();
                } else if (current.members().equals(request.members())
                        && current.canonicalSourceId() == request.canonicalSourceId()
                        && current.canonicalLoopKind() == request.canonicalLoopKind()
                        && Objects.equals(current.canonicalSound(), request.canonicalSound())
                        && current.physicalOwnerToken() == request.physicalOwnerToken()
                        && Objects.equals(current.emitterGeometry().acousticSpaceId(), request.sourceAcousticSpaceId())) {
                    // Lifecycle authorities are compared only when both exist. After a hard
                    // invalidation, state.lifecycleAuthority stays null until the next successful
                    // publication, so no lifecycle reason can arise from this check until then.
                    LifecycleAuthority lifecycle = request.authority() == null ? null
                            : request.authority().lifecycleAuthority();
                    String lifecycleReason = state.lifecycleAuthority != null && lifecycle != null
                            ? lifecycle.firstDifferenceReason(state.lifecycleAuthority) : null;
                    // A lifecycle difference is a hard invalidation. It may concern group
                    // identity, membership revision, members, ownership or a proven domain change.
                    // It is counted as a membership invalidation whatever its reason string says.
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
                    // "generation_changed" is reported only when both member lists name the same
                    // sources in the same order. For example, [7@1, 9@1] to [7@2, 9@1] gives
                    // "generation_changed", and [7@1] to [7@1, 9@1] gives "membership_changed".
                    // When the members are equal but a canonical field differs, the reason also
                    // stays "membership_changed".
                    reason = currentGenerationChanged(current.members(), request.members()) ? "generation_changed"
                            : "membership_changed";
                    hardInvalidationReason = reason;
                    // Names the first differing field. Members, canonical source, loop kind and
                    // sound are checked before the owner token and source space; those last two
                    // are reclassified as "ownership_changed" below.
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
                        // Reaching this branch means only the source acoustic space differs, since
                        // every other field compared above matched.
                        hardInvalidationReason = "ownership_changed";
                        reason = "ownership_changed";
                        hardDifference = AuthorityDifference.of(reason, "source_acoustic_space_id",
                                current.emitterGeometry().acousticSpaceId(), request.sourceAcousticSpaceId(), false);
                    }
                    // Ownership changes count as hard context invalidations. Membership,
                    // generation and canonical identity changes count as membership invalidations.
                    if ("ownership_changed".equals(reason)) {
                        HARD_CONTEXT_INVALIDATIONS.incrementAndGet();
                    } else {
                        MEMBERSHIP_INVALIDATIONS.incrementAndGet();
                    }
                }
                // No invalidation so far, so the stored snapshot is still valid, and only its age
                // and completion decide between lending it and republishing.
                if (reason == null) {
                    // The epoch is complete once every member key in the snapshot is in the
                    // consumed set.
                    boolean completed = state.consumed.containsAll(current.members());
                    boolean sameGameTick = request.gameTime() == current.publishedGameTime();
                    // Clamped at zero, although the rollback branch above already rules out a
                    // negative age at this point.
                    long ageTicks = Math.max(0L, request.gameTime() - current.publishedGameTime());
                    // Expiry needs all three conditions: a different tick, an unfinished epoch,
                    // and an age above MAX_INCOMPLETE_TICKS. A snapshot that every member has
                    // consumed never expires this way; it is republished as a completed epoch on
                    // the next tick instead.
                    if (!sameGameTick && !completed && ageTicks > MAX_INCOMPLETE_TICKS) {
                        reason = "expired_ticks";
                        TICK_EXPIRATIONS.incrementAndGet();
                        SoundPhysicsPerfDiagnostics.recordGroupEpochTickExpired();
                    } else {
                        // On a later tick, a finished epoch is republished so that the next cycle
                        // measures fresh inputs. On the same tick, a finished epoch is lent out
                        // again instead.
                        if (!sameGameTick && completed) {
                            reason = "completed_epoch_publish";
                            COMPLETED_EPOCHS.incrementAndGet();
                        } else {
                            // Read before the add below, so it tells whether this exact member key
                            // had already borrowed the current epoch.
                            boolean alreadyConsumed = state.consumedBefore(request);
                            // The key uses the request's own loop kind, which must equal the
                            // snapshot's member entry for the completion check to count it.
                            state.consumed.add(memberFor(request));
                            // Touching the group keeps it from being the oldest entry when prune
                            // trims the map.
                            state.lastTouchedNanos = request.nowNanos();
                            SIBLING_REUSES.incrementAndGet();
                            if (alreadyConsumed) {
                                REPEAT_MEMBER_REUSES.incrementAndGet();
                            }
                            INDEPENDENT_EVALUATIONS_PREVENTED.incrementAndGet();
                            SoundPhysicsPerfDiagnostics.recordGroupEpochReused();
                            // Completion takes precedence. With two members both consumed at tick
                            // 100, member A asking again at tick 100 gets
                            // "same_tick_completed_reuse", while a first sibling request gets
                            // "sibling_reuse". lease maps both repeat reasons to
                            // REPEAT_MEMBER_REUSE.
                            String reuseReason = completed ? "same_tick_completed_reuse"
                                    : alreadyConsumed ? "repeat_member_reuse" : "sibling_reuse";
                            // Reuse returns the stored snapshot without running the publisher, and
                            // carries no hard-invalidation reason or cadence difference.
                            return lease(current, false, reuseReason, request, null, null, consumerDifference, null,
                                    consumedBefore, state.consumed.size());
                        }
                    }
                }
            } else {
                // First publication for this group, or the first after the snapshot was cleared.
                reason = "initial_publish";
            }
            // A hard invalidation drops every per-epoch cache before any attempt to publish, so
            // nothing from the old context is lent out even if authority or the publisher fails
            // next. Reflection state is not cleared here; it is keyed to the old epoch id, which
            // the next snapshot will not share.
            if (hardInvalidationReason != null) {
                // When rich diagnostics are on, replaces the single-field difference with one that
                // lists every differing snapshot field.
                hardDifference = snapshotRequestDifference(current, request, hardDifference);
                invalidateMultipathBaseline(state);
                state.snapshot = null;
                state.rawAuthority = null;
                state.rawDirect = null;
                state.lifecycleAuthority = null;
                state.captureAuthority = null;
                state.consumed.clear();
                // Keeps the presentation epoch and signature, and drops route states, constraints,
                // stored controls and the hold flag.
                state.transport = state.transport.clearForHardInvalidation();
                state.presentationContinuity = null;
                // Both confirmations describe presentations of the invalidated context, so neither
                // may seed or bound the next build.
                state.directConfirmation = null;
                state.physicalConfirmation = null;
            }
            // A missing or incomplete authority stops publication. Without a hard invalidation the
            // previous snapshot stays in state, but this lease carries no snapshot.
            if (request.authority() == null || !request.authority().completeFor(request)) {
                PUBLICATION_FAILURES.incrementAndGet();
                // Read by nothing in this class apart from later overwrites; it keeps the label of
                // the latest failure for the group.
                state.lastFailure = "authority_unavailable";
                // Failure leases report zero ages and take their member count from the request.
                // The consumed count is unchanged by this call.
                return new ControlLease(null, false, "publication_failed_authority", 0L, 0L, AcquisitionDisposition.FAILURE,
                        hardInvalidationReason, hardDifference, consumerDifference, null,
                        request.members().size(), consumedBefore, state.consumed.size());
            }
            // Computed only once the authority is known to be complete, so failed authority leases
            // carry no cadence difference.
            if (richDiagnosticsRequested()) {
                previousCadenceDifference = environmentalDifference(previousCapture, request.authority(), "previous_vs_publisher");
            }
            SharedInputs inputs;
            try {
                // Raw evidence is offered only when three things hold: reuse is enabled; a
                // snapshot survives in state, which rules out a hard invalidation above; and the
                // authority equals the one the evidence was captured under. Otherwise the
                // publisher receives null.
                RawDirectEvidence reusable = rawReuseEnabled && state.snapshot != null
                        && request.authority().equals(state.rawAuthority) ? state.rawDirect : null;
                if (SoundPhysicsPerfDiagnostics.richDiagnosticsActive()) {
                    AuthorityDifference difference = request.authority().firstDifference(state.rawAuthority);
                    PropellerGeometryDiagnostics.publication(reusable != null,
                            difference == null ? "none" : difference.toString());
                }
                // The publisher runs while holding the group monitor. A null result is turned into
                // an exception so that it takes the same failure path as a throw.
                inputs = Objects.requireNonNull(publisher.apply(reusable), "publisher returned null");
                // Invalid inputs are thrown rather than returned, so the single catch below
                // records every publisher failure in the same way.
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
            // Allocates the next global epoch id and detaches the route and visibility evidence so
            // that it can be shared.
            ControlSnapshot published = snapshot(request, inputs, reason);
            state.rawAuthority = request.authority();
            // Stores the publisher's raw direct result for a possible rebind next epoch. capture
            // returns null if building it throws, which only disables reuse next time.
            state.rawDirect = RawDirectEvidence.capture(inputs.centerOcclusion(), inputs.directVisibility());
            state.snapshot = published;
            // Remembered so that invalidateMultipathBaseline can later target the same multipath
            // group.
            state.multipathGroupId = request.multipathGroupId();
            state.lifecycleAuthority = request.authority().lifecycleAuthority();
            // Read by currentNativePublication, which stops lending the control once the client
            // reload generation moves past this value.
            state.tuningGeneration = request.authority().tuningGeneration();
            // The environmental capture is kept only when rich diagnostics are requested.
            // Otherwise later consumer comparisons have no capture and report nothing.
            state.captureAuthority = richDiagnosticsRequested()
                    ? EnvironmentalCaptureAuthority.capture(request.authority()) : null;
            // A new epoch starts with only the publishing member counted as consumed.
            state.consumed.clear();
            state.consumed.add(memberFor(request));
            state.lastTouchedNanos = request.nowNanos();
            EPOCHS_PUBLISHED.incrementAndGet();
            // Flags a republication within the same tick as the replaced snapshot. That can only
            // follow a hard invalidation, since same-tick requests are otherwise lent the
            // snapshot.
            SoundPhysicsPerfDiagnostics.recordGroupEpochPublished(current != null
                    && request.gameTime() == current.publishedGameTime());
            // Published leases carry every difference gathered above, since this is where the
            // decision to replace the epoch took effect.
            return lease(published, true, reason, request, hardInvalidationReason, hardDifference, consumerDifference,
                    previousCadenceDifference, consumedBefore, state.consumed.size());
        }
    }

    /**
     * Builds a lease for a published or borrowed snapshot. A freshly published snapshot carries
     * the request's own time, so its ages are zero. A borrowed one published at 1_000_000_000 ns
     * and read at 1_250_000_000 ns is 250 ms old.
     */
    private static ControlLease lease(ControlSnapshot snapshot, boolean published, String reason,
                                      EpochRequest request, @Nullable String hardInvalidationReason,
                                      @Nullable AuthorityDifference hardDifference,
                                      @Nullable AuthorityDifference consumerDifference,
                                      @Nullable AuthorityDifference previousCadenceDifference,
                                      int consumedBefore, int consumedAfter) {
        long ageTicks = Math.max(0L, request.gameTime() - snapshot.publishedGameTime());
        long ageMillis = Math.max(0L, (request.nowNanos() - snapshot.publishedNanos()) / 1_000_000L);
        // The disposition is derived from the reason string, so renaming a reuse reason in acquire
        // changes the disposition reported for it.
        AcquisitionDisposition disposition = published ? AcquisitionDisposition.PUBLICATION
                : !"repeat_member_reuse".equals(reason)
                && !"same_tick_completed_reuse".equals(reason)
                ? AcquisitionDisposition.SIBLING_REUSE : AcquisitionDisposition.REPEAT_MEMBER_REUSE;
        return new ControlLease(snapshot, published, reason, ageTicks, ageMillis,
                disposition, hardInvalidationReason, hardDifference, consumerDifference,
                previousCadenceDifference, snapshot.members().size(), consumedBefore, consumedAfter);
    }

    /**
     * Freezes the request and the publisher's inputs into an immutable snapshot with a new epoch
     * id. Route and direct visibility are detached for group sharing. Fingerprints are computed
     * only under rich diagnostics and are otherwise 0, which Telemetry takes as a cue to compute
     * them on demand. The transport fields start empty until acquireTransportControl fills them.
     */
    private static ControlSnapshot snapshot(EpochRequest request, SharedInputs inputs, String reason) {
        boolean detailedFingerprints = SoundPhysicsPerfDiagnostics.richDiagnosticsActive();
        // Without rich diagnostics no blocker copies are made, and the list stays empty.
        List<DirectBlockerSnapshot> blockerSnapshots = detailedFingerprints
                ? inputs.directVisibility().directBlockers().stream().map(DirectBlockerSnapshot::from).toList() : List.of();
        // The route is detached first because the detached visibility is built around that
        // detached route.
        PropellerObstructedPath.RouteResult detachedRoute = PropellerObstructedPath.sanitizeForGroupSnapshot(inputs.rawRouteEvidence());
        PropellerLargeEmitterOcclusion.Result directVisibility = inputs.directVisibility().detachedForGroupSnapshot(detachedRoute);
        // getAndIncrement gives each publication its own id, even when two groups publish at the
        // same time.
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

    /**
     * Returns the group's early reflection field for this epoch, or null. The publishing member
     * measures it once, and siblings borrow it for the rest of the epoch. Borrowing needs the
     * reflection inputs to still match, or the incumbent to revalidate after a local geometry
     * edit, and coverage to still hold. A mismatch revokes the field for every member. Null also
     * covers an exhausted work budget, a stale snapshot, or a caller not in the epoch.
     */
    @Nullable
    public static EnvironmentalReflectionField acquireReflectionField(ControlSnapshot snapshot, int sourceId,
                                                                     AcousticScene scene, Vec3 source, Vec3 listener,
                                                                     int rays, int bounces, float distance,
                                                                     Supplier<EnvironmentalReflectionField> publisher) {
        // Captured before the lock and checked again after measuring, so a measurement is
        // discarded if the work budget changed in the meantime.
        ReflectionWorkBudget.Capture work = ReflectionWorkBudget.capture();
        if (!ReflectionWorkBudget.current(work)) {
            return null;
        }
        // A missing group means it was destroyed, pruned or cleared since the caller's snapshot
        // was taken.
        GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) {
            return null;
        }
        synchronized (state) {
            // The caller's snapshot must still be the live epoch, and the caller must be one of
            // its members.
            if (state.snapshot == null || state.snapshot.epochId() != snapshot.epochId()
                    || snapshot.members().stream().noneMatch(m -> m.sourceId() == sourceId)) {
                return null;
            }
            // Reaches the longest traced path or the endpoint distance, whichever is further. A
            // distance of 16 with 2 bounces gives 48, but a source 60 away gives 60.
            double radius = Math.max(distance * (bounces + 1.0D), source.distanceTo(listener));
            Object geometry = scene.reflectionGeometryIdentity(source, radius);
            // Bundles every input that decides whether a measured field applies. Materials are
            // compared by reference and the work measurement by equals.
            ReflectionAuthority authority = new ReflectionAuthority(scene.acousticDomainKey(), geometry, source, listener,
                    rays, bounces, distance, SoundPhysicsConfig.clientReloadGeneration(),
                    SoundPhysicsMod.REFLECTIVITY_CONFIG, work.measurement());
            // Same epoch: the field was already measured or attempted, so this call only checks
            // that it still applies.
            if (state.reflectionEpoch == snapshot.epochId()) {
                // Without rich diagnostics the difference text is the fixed "not_requested".
                state.reflectionDifference = richDiagnosticsRequested()
                        ? authority.firstDifference(state.reflectionAuthority) : "not_requested";
                // When the inputs moved, the incumbent survives only if both geometries are
                // structural authorities, the controls are unchanged, and its early return
                // revalidates against the current scene. It then adopts the new authority.
                if (!authority.samePublication(state.reflectionAuthority)) {
                    EarlyReflection current = state.reflectionField == null ? null
                            : state.reflectionField.earlyReturn();
                    if (!(authority.geometry instanceof ReflectionGeometryAuthority)
                            || state.reflectionAuthority == null
                            || !(state.reflectionAuthority.geometry instanceof ReflectionGeometryAuthority)
                            || !authority.sameControls(state.reflectionAuthority)
                            || current == null || !EarlyReflectionSolver.revalidate(current, scene)) {
                        revokeReflectionPublication(state, snapshot, "publication_geometry_pose_or_configuration_changed");
                        return null;
                    }
                    // Adopting the new authority means the next call compares against the edited
                    // geometry, not the one first measured.
                    state.reflectionAuthority = authority;
                    state.reflectionReason = "incumbent_revalidated_after_local_edit";
                }
                // Coverage is checked on every borrow, even when the publication itself is
                // unchanged.
                EarlyReflection early = state.reflectionField == null ? null
                        : state.reflectionField.earlyReturn();
                // Losing coverage revokes the field for every member, not only this caller.
                if (!EnvironmentalEarlyReflections.currentCoverage(scene, source, listener, early)) {
                    revokeReflectionPublication(state, snapshot, "publication_coverage_lost");
                    return null;
                }
                // With a null field the earlier reason is kept, and null is returned to the
                // caller.
                if (state.reflectionField != null) {
                    state.reflectionReason = "whole_publication_reuse";
                }
                return state.reflectionField;
            }
            // Only the publisher measures. A sibling that arrives first gets null until the
            // publisher has run.
            if (snapshot.publisherSourceId() != sourceId) {
                state.reflectionReason = "publisher_not_ready";
                return null;
            }
            // The epoch is marked before measuring, so later calls in this epoch take the reuse
            // branch above even if this measurement ends up discarded.
            state.reflectionEpoch = snapshot.epochId();
            state.reflectionAuthority = authority;
            state.reflectionDifference = "none";
            // Cleared first so that no field from an earlier epoch can be returned for this one.
            state.reflectionField = null;
            // The measurement runs under the group monitor. prune and clear remove map entries
            // without taking it, and a reentrant call on this thread can replace the snapshot or
            // authority; the check below detects all three.
            EnvironmentalReflectionField measured = publisher.get();
            // The group may have been republished or the authority replaced while measuring.
            if (!ReflectionWorkBudget.current(work) || GROUPS.get(snapshot.groupId()) != state
                    || state.snapshot == null
                    || state.snapshot.epochId() != snapshot.epochId()
                    || state.reflectionAuthority != authority) {
                // A discarded measurement leaves reflectionField null for this epoch.
                return null;
            }
            state.reflectionField = measured;
            // Counts accepted publications for reflectionLiveness; revocations are counted
            // separately in revokeReflectionPublication.
            state.reflectionPublications++;
            // Records the tick of the epoch's snapshot, not the tick on which the measurement
            // finished.
            state.lastReflectionPublication = snapshot.publishedGameTime();
            state.reflectionReason = "whole_publication_created";
            return state.reflectionField;
        }
    }

    /**
     * Member identity within a group. EpochRequest and the authorities keep these lists sorted by
     * id, generation and loop kind, so list equality does not depend on how callers ordered them.
     */
    public record MemberKey(int sourceId, long sourceGeneration, PropellerLoopIdentity.LoopKind loopKind) {}

    /**
     * Output of advanceGroupPresentation: the per-route smoother states and mouth constraints to
     * store, plus the presentation handed to the renderer.
     */
    private record PresentationAdvance(
            Map<String, MultipathRouteSmoother.State> states,
            Map<String, ApertureMouthConstraint> constraints,
            MultipathAudioRenderer.GroupPresentation presentation) {}

    /**
     * PUBLISHED_CURRENT is the first build of an epoch, and REUSED_CURRENT a later read of it.
     * HELD_LAST_KNOWN_GOOD and DIRECT_ONLY_CURRENT come from containTransportFailure and stay
     * unchanged on reuse. Leases that never reach a build also report DIRECT_ONLY_CURRENT, but
     * carry no control.
     */
    public enum TransportDisposition {
        PUBLISHED_CURRENT,
        REUSED_CURRENT,
        HELD_LAST_KNOWN_GOOD,
        DIRECT_ONLY_CURRENT
    }

    /**
     * Whether a transport build threw, or produced a control that failed validate().
     */
    public enum TransportFailureKind {
        EXCEPTION,
        VALIDATION
    }

    /**
     * Carries the stage in which an exception arose, so the outer catch can charge the right stage
     * counter. The original exception is kept as the cause and is unwrapped for the failure
     * record.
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

	/** Last transport control published by one group, with the snapshot it was published for. */
	private record LastSuccessfulTransportControl(PropellerGroupTransportControl control, ControlSnapshot snapshot) {
		/**
		 * Stricter than compatiblePreviousPresentation. Besides group, domain, owner, canonical
		 * identity and members, it also requires the same publisher generation and canonical loop
		 * kind.
		 */
		boolean matches(ControlSnapshot current) {
			return current != null
				&& java.util.Objects.equals(snapshot.groupId(), current.groupId())
				&& java.util.Objects.equals(snapshot.acousticDomain(), current.acousticDomain())
				&& snapshot.physicalOwnerToken() == current.physicalOwnerToken()
				&& snapshot.publisherGeneration() == current.publisherGeneration()
				&& snapshot.canonicalSourceId() == current.canonicalSourceId()
				&& snapshot.canonicalLoopKind() == current.canonicalLoopKind()
				&& java.util.Objects.equals(snapshot.canonicalSound(), current.canonicalSound())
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
        // Captured before locking and checked again after measuring, as in acquireReflectionField.
        ReflectionWorkBudget.Capture work = ReflectionWorkBudget.capture();
        if (!ReflectionWorkBudget.current(work)) return null;
        final GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) return null;
        synchronized (state) {
            // Same live-epoch and membership gate as acquireReflectionField.
            if (state.snapshot == null
                    || state.snapshot.epochId() != snapshot.epochId()
                    || snapshot.members().stream().noneMatch(m -> m.sourceId() == sourceId)) return null;
            // A plan whose own epoch equals the snapshot's epoch id is shared as it is.
            if (state.terminalReflections != null && state.terminalReflections.epoch() == snapshot.epochId()) {
                return state.terminalReflections;
            }
            // Siblings get null until the publishing member has measured.
            if (snapshot.publisherSourceId() != sourceId) return null;
            // Measured under the group monitor, so a sibling of the same group waits rather than
            // measuring in parallel.
            final TerminalReflectionPlan measured = publisher.get();
            // The measurement is dropped if the budget changed or the epoch was replaced while it
            // ran.
            if (!ReflectionWorkBudget.current(work)
                    || GROUPS.get(snapshot.groupId()) != state
                    || state.snapshot == null
                    || state.snapshot.epochId() != snapshot.epochId()) return null;
            // A null measurement is stored as well. Siblings then get null, and the publisher
            // measures again on its next call.
            state.terminalReflections = measured;
            if (state.terminalReflections != null) {
                final TerminalReflectionPlan plan = state.terminalReflections;
                // Overwrites the "source" outcome with the early outcome of the group's reflection
                // field, or with UNAVAILABLE when none is stored. A plan acquired before the field
                // is measured therefore reports UNAVAILABLE for the source.
                final var outcomes = new java.util.LinkedHashMap<String, TerminalReflectionPlan.Outcome>(plan.outcomes());
                outcomes.put("source", state.reflectionField == null
                        ? TerminalReflectionPlan.Outcome.UNAVAILABLE : state.reflectionField.earlyOutcome());
                // Rebuilt because the plan is a record, and the copied outcomes map is the only
                // changed part.
                state.terminalReflections = new TerminalReflectionPlan(
                        plan.epoch(), plan.measuredTick(), plan.members(), plan.emissions(), outcomes);
            }
            return state.terminalReflections;
        }
    }

    /**
     * Withdraws the group's reflection field. It counts a revocation only when a field existed,
     * trims any terminal plan to its receiving emissions and marks its source outcome REVOKED,
     * records the reason, and notifies every member source of the snapshot.
     */
    private static void revokeReflectionPublication(GroupState state, ControlSnapshot snapshot, String reason) {
        if (state.reflectionField != null) state.reflectionRevocations++;
        state.reflectionField = null;
        if (state.terminalReflections != null) {
            final TerminalReflectionPlan plan = state.terminalReflections;
            final var out = new java.util.LinkedHashMap<String, TerminalReflectionPlan.Outcome>(plan.outcomes());
            // The plan keeps its epoch, so later borrowers in this epoch receive the trimmed plan
            // instead of a new measurement.
            out.put("source", TerminalReflectionPlan.Outcome.REVOKED);
            state.terminalReflections = new TerminalReflectionPlan(
                    plan.epoch(), plan.measuredTick(), plan.members(),
                    plan.emissions().stream().filter(EarlyReflectionEmission::receiving).toList(), out);
        }
        state.reflectionReason = reason;
        // Members come from the caller's snapshot; the check that it is the live epoch was made
        // before this was called.
        for (MemberKey member : snapshot.members()) {
            SoundPhysics.revokeReflectionPublication(member.sourceId(), member.sourceGeneration(), reason);
        }
    }

    /** Stable forensic reason for a group's published reflection decision. */
    public static String reflectionDecisionReason(ControlSnapshot snapshot) {
        final GroupState state = GROUPS.get(snapshot.groupId());
        // A group that was destroyed, pruned or cleared has no stored decision.
        if (state == null) return "group_unavailable";
        synchronized (state) {
            return state.reflectionReason;
        }
    }

    /** First input that made a changed group replace its published reflection. */
    public static String reflectionFirstDifference(ControlSnapshot snapshot) {
        final GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) return "group_unavailable";
        synchronized (state) {
            return state.reflectionDifference;
        }
    }

    /**
     * Liveness counters for diagnostics. members comes from the caller's snapshot, while consumed
     * reflects the group's current epoch, so the two can describe different epochs.
     */
    public static java.util.Map<String, Object> reflectionLiveness(ControlSnapshot snapshot) {
        final GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) return java.util.Map.of();
        synchronized (state) {
            // Every value is a boxed primitive, so Map.of cannot meet a null value here.
            return java.util.Map.of("last_publication_tick", state.lastReflectionPublication,
                    "publications", state.reflectionPublications,
                    "revocations", state.reflectionRevocations,
                    "members", snapshot.members().size(),
                    "consumed", state.consumed.size());
        }
    }

    /**
     * Inputs that decide whether a measured reflection field can still be lent: domain, geometry
     * identity, endpoints, ray budget, tuning, materials and work policy.
     */
    private record ReflectionAuthority(AcousticDomainKey domain, Object geometry, Vec3 source, Vec3 listener,
            int rays, int bounces, float distance, long tuning, Object materials,
            QualitySettings.EarlyReflectionWork.Measurement work) {
        /**
         * Controls must match exactly. Geometry then matches structurally when both sides are
         * ReflectionGeometryAuthority, and by equals otherwise.
         */
        boolean samePublication(ReflectionAuthority previous) {
            if (!sameControls(previous)) return false;
            if (geometry instanceof ReflectionGeometryAuthority a
                    && previous.geometry instanceof ReflectionGeometryAuthority b) return a.sameStructure(b);
            return geometry.equals(previous.geometry);
        }

        /**
         * Exact comparisons: any change to either endpoint, however small, or a different
         * materials object fails. A null previous never matches.
         */
        boolean sameControls(ReflectionAuthority previous) {
            return previous != null && domain.equals(previous.domain) && source.equals(previous.source)
                    && listener.equals(previous.listener)
                    && rays == previous.rays && bounces == previous.bounces && distance == previous.distance
                    && tuning == previous.tuning && materials == previous.materials && work.equals(previous.work);
        }

        /** Names the first input that differs from the previous publication. */
        String firstDifference(ReflectionAuthority previous) {
            // Checks inputs in a fixed order and names the first one that differs. Geometry is
            // compared last, so "none" means every input matched.
            if (previous == null) return "publication_absent";
            if (!domain.equals(previous.domain)) return "domain";
            if (!source.equals(previous.source)) return "source_endpoint";
            if (!listener.equals(previous.listener)) return "listener_endpoint";
            if (rays != previous.rays || bounces != previous.bounces || distance != previous.distance)
                return "ray_budget_or_range";
            if (tuning != previous.tuning || materials != previous.materials) return "tuning_or_materials";
            if (!work.equals(previous.work)) return "reflection_work_policy";
            if (geometry instanceof ReflectionGeometryAuthority a
                    && previous.geometry instanceof ReflectionGeometryAuthority b)
                return b.firstDifference(a);
            return geometry.equals(previous.geometry) ? "none" : "provider_geometry";
        }
    }

    /**
     * Result of acquireTransportControl. control() reads through the snapshot, so a failure lease
     * without a snapshot has no control.
     */
    public record TransportLease(@Nullable ControlSnapshot snapshot, boolean published, String reason,
                                 TransportDisposition disposition, @Nullable TransportFailure failure) {
        static TransportLease failure(String reason) {
            // Failure leases carry no failure record; the record exists only for builds that were
            // contained.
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
        // Uses 1.0 as the air absorption for a direct-only fallback built from the snapshot, when
        // no usable draft exists.
        return acquireTransportControl(snapshot, publisher, 1.0f);
    }

    /**
     * Builds, or returns, the single transport control for the caller's epoch. The first call runs
     * the draft publisher and the staged build, committing state only after validation. Any
     * exception or validation failure is contained by containTransportFailure instead. The
     * resolved snapshot replaces the group's snapshot, so every later call in the epoch, including
     * after a failure, reuses that result without rebuilding.
     */
    public static TransportLease acquireTransportControl(
            ControlSnapshot snapshot,
            Supplier<PropellerGroupTransportControl.Draft> publisher,
            float fallbackAirAbsorption) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(publisher, "publisher");
        final GroupState state = GROUPS.get(snapshot.groupId());
        // The group may have been destroyed, pruned or cleared since acquire lent the snapshot.
        if (state == null) return TransportLease.failure("group_state_missing");
        synchronized (state) {
            final ControlSnapshot current = state.snapshot;
            // The caller's snapshot must still be the group's live epoch, since acquire may have
            // republished since.
            if (current == null || current.epochId() != snapshot.epochId()) {
                return TransportLease.failure("cadence_replaced");
            }
            // A control already exists for this epoch, so return it. The first publication is
            // relabelled as reused, while held and direct-only dispositions keep their label and
            // their failure record.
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
            // Evidence marked as not evaluated cannot support the previous funded routes.
            if (explicitlyNotEvaluated(current.rawRouteEvidence())) {
                // Routes were explicitly not evaluated, so the multipath baseline no longer applies.
                invalidateMultipathBaseline(state);
            }
            // This refusal returns before any stage runs. It is not counted as a transport
            // failure, and the snapshot keeps no control, so a later call in the epoch checks
            // probation again.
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
            // Kept outside the try so that containment can build a direct-only control from the
            // draft when a later stage fails.
            PropellerGroupTransportControl.Draft draft = null;
            try {
                // The draft publisher runs under the group monitor like the rest of the build.
                draft = atStage(TransportStage.DRAFT_COMPUTATION,
                        () -> Objects.requireNonNull(publisher.get(), "transport publisher returned null"));
                final PropellerGroupTransportControl.Draft computedDraft = draft;
                stage = TransportStage.PROVISIONAL_FINALIZATION;
                // A throwaway control finalized with presentation epoch 1; it serves only to
                // compute the presentation signature.
                final PropellerGroupTransportControl provisional = atStage(stage,
                        () -> PropellerGroupTransportControl.finalizeDraft(computedDraft, 1L, 0L));
                stage = TransportStage.PRESENTATION_SIGNATURE;
                final PropellerGroupTransportControl.PresentationSignature signature = atStage(stage,
                        provisional::presentationSignature);
                // The presentation epoch advances only when the signature changes. From epoch 0
                // any signature gives 1; epoch 4 with the same signature stays 4, and a new
                // signature gives 5.
                final boolean presentationChanged = state.transport.presentationEpoch() == 0L
                        || !java.util.Objects.equals(state.transport.presentationSignature(), signature);
                final long presentationEpoch = presentationChanged
                        ? state.transport.presentationEpoch() + 1L : state.transport.presentationEpoch();
                stage = TransportStage.PRESENTATION_ADVANCE;
                // Route states are sampled at the snapshot's publish time. Constraints and the
                // optional seed route come from the stored group state.
                final PresentationAdvance presentation = atStage(stage, () -> advanceGroupPresentation(
                        presentationStatesAt(state, current.publishedNanos()),
                        presentationConstraints(state),
                        computedDraft, current.listenerPosition(),
                        current.publishedNanos(), presentationEpoch,
                        entryScalarSeedRoute(state, current, computedDraft)));
                stage = TransportStage.FINAL_CONTROL_CONSTRUCTION;
                // The real control uses the chosen presentation epoch, attaches any direct
                // clearing envelope, marks the presentation as owned by this group, and stamps the
                // current time.
                PropellerGroupTransportControl control = atStage(stage,
                        () -> PropellerGroupTransportControl.finalizeDraft(computedDraft, presentationEpoch, 0L)
                        .withGroupPresentation(
                                presentation.presentation()
                                        .withDirect(directPresentation(state, current, computedDraft))
                                        .ownedBy(current.groupId(), computedDraft.physicalTransfer()))
                        .atPresentationTime(PropellerDirectClearingResponse.nowNanos()));
                stage = TransportStage.RICH_FINGERPRINT;
                if (richDiagnosticsRequested()) {
                    // The detailed fingerprint is only built when rich diagnostics are requested.
                    SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
                    final var finalControl = control;
                    control = atStage(stage, () -> finalControl.withFingerprint(finalControl.deterministicFingerprint()));
                } else {
                    final var finalControl = control;
                    // Runs through atStage even without rich diagnostics, so the fault hook still
                    // fires at RICH_FINGERPRINT.
                    control = atStage(stage, () -> finalControl);
                }
                stage = TransportStage.VALIDATION;
                // A failed validation is contained together with its validation result rather than
                // thrown.
                final var validation = atStage(stage, control::validate);
                if (!validation.valid()) {
                    return containTransportFailure(state, current, draft, fallbackAirAbsorption, stage,
                            TransportFailureKind.VALIDATION, validation, null);
                }
                // Everything to commit is prepared before STATE_COMMIT, so the commit itself is
                // three assignments.
                final PropellerGroupTransportControl finalControl = control;
                // The funded baseline becomes this control when routes are valid and it funds at
                // least one of them. With no route evaluation, the previous baseline carries over;
                // otherwise the baseline is cleared.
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
                // The snapshot keeps its epoch id, so consumers holding the same epoch still pass
                // the epoch checks.
                final var finalized = current.withTransportControl(finalControl,
                        TransportDisposition.PUBLISHED_CURRENT, "shared_transport_publish", null);
                stage = TransportStage.STATE_COMMIT;
                // The fault hook fires before the action, so a fault injected at STATE_COMMIT
                // leaves the state untouched. The new control also supersedes any continuity
                // carried across a member loss.
                atStage(stage, () -> {
                    state.transport = prepared;
                    state.presentationContinuity = null;
                    state.snapshot = finalized;
                    return null;
                });
                // The multipath engine learns the outcome after the commit. An exception from
                // these calls is also caught below and charged to STATE_COMMIT.
                if (routeEvaluation != null
                        && routeEvaluation.routeProbation().availability() == MultipathEngine.RouteAvailability.VALID
                        && hasFundedRoute(finalControl)) {
                    MultipathEngine.confirmFundedRoute(routeEvaluation, fundedRouteIds(finalControl));
                } else if (routeEvaluation != null) {
                    MultipathEngine.clearFundedRoute(routeEvaluation);
                }
                // Counted only after the commit and the engine call have both returned.
                TRANSPORT_PUBLICATIONS.incrementAndGet();
                return new TransportLease(finalized, true, "shared_transport_publish",
                        TransportDisposition.PUBLISHED_CURRENT, null);
            } catch (Throwable exception) {
                // VM errors, ThreadDeath and linkage errors escape instead of being contained.
                rethrowFatal(exception);
                // An exception thrown outside atStage arrives unwrapped and is charged to the
                // stage variable's current value.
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
        TRANSPORT_PUBLICATION_FAILURES.incrementAndGet();
        // A failed epoch drops the physical confirmation, so later handoffs and seeds cannot rely
        // on it.
        state.physicalConfirmation = null;
        if (kind == TransportFailureKind.VALIDATION) {
            TRANSPORT_VALIDATION_FAILURES.incrementAndGet();
        } else {
            TRANSPORT_EXCEPTION_FAILURES.incrementAndGet();
        }
        // Every stage has a counter from the static initializer.
        TRANSPORT_FAILURES_BY_STAGE.get(stage).incrementAndGet();
        final LastSuccessfulTransportControl previous = state.transport.lastSuccessfulTransportControl();
        // Ages compare the previous control's snapshot with the failing one. Previous at tick 200
        // and 1_000 ms, current at tick 202 and 1_300 ms, gives 2 ticks and 300 ms, within both
        // hold limits.
        final long previousAgeTicks = previous == null ? 0L
                : Math.max(0L, current.publishedGameTime() - previous.snapshot().publishedGameTime());
        final long previousAgeMillis = previous == null ? 0L
                : Math.max(0L, (current.publishedNanos() - previous.snapshot().publishedNanos()) / 1_000_000L);
        // Holding needs the stricter matches check, including the same publisher generation.
        final boolean previousAuthorityMatched = previous != null && previous.matches(current);
        // An evaluated route search that selected nothing makes holding old directional routes
        // unsuitable.
        final boolean currentNoDirectionalSelection =
                current.rawRouteEvidence().evaluated()
                        && current.rawRouteEvidence().engineEvaluation() != null
                        && current.rawRouteEvidence().engineEvaluation().selectedRoutes().isEmpty();
        // Holding needs a matching, valid, recent previous control that has not been held already.
        // It also needs no underwater context, a current route selection, no direct clearing in
        // the draft, and no direct envelope or transfer in the previous presentation.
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
                && previousAgeTicks <= MAX_TRANSPORT_HOLD_TICKS
                && previousAgeMillis <= MAX_TRANSPORT_HOLD_MILLIS;
        final TransportDisposition disposition = holdEligible
                ? TransportDisposition.HELD_LAST_KNOWN_GOOD
                : TransportDisposition.DIRECT_ONLY_CURRENT;
        // Built before state changes, so it records whether the hold had already been consumed
        // before this failure.
        final TransportFailure failure = TransportFailure.capture(current, stage, kind, validation, throwable,
                previousAgeTicks, previousAgeMillis, previousAuthorityMatched,
                state.transport.holdConsumed(), disposition);
        final ControlSnapshot resolved;
        // A held control is lent once. The hold flag stays set until a successful transport
        // publication or a hard invalidation resets it, so a second consecutive failure falls
        // through to direct-only.
        if (holdEligible) {
            resolved = current.withTransportControl(previous.control(), disposition,
                    "transport_hold_last_known_good", failure);
            state.transport = state.transport.withHoldConsumed(true);
            TRANSPORT_HELD_LAST_KNOWN_GOOD.incrementAndGet();
        } else {
            // The one-shot hold is consumed or not eligible; fall back to direct-only transport.
            final long presentationEpoch = Math.max(1L, state.transport.presentationEpoch());
            // Uses the draft when one exists without direct clearing. Otherwise it builds from the
            // snapshot with the fallback air absorption.
            final PropellerGroupTransportControl directOnly = draft != null && draft.directClearing() == null
                    ? PropellerGroupTransportControl.directOnly(draft, presentationEpoch)
                    : PropellerGroupTransportControl.directOnly(current, fallbackAirAbsorption, presentationEpoch);
            resolved = current.withTransportControl(directOnly, disposition, "transport_direct_only_current", failure);
            // Setting the flag here too means a later failure cannot hold a control from before
            // this direct-only epoch.
            state.transport = state.transport.withHoldConsumed(true);
            TRANSPORT_DIRECT_ONLY.incrementAndGet();
        }
        // Storing the resolved snapshot makes later calls in this epoch reuse the contained
        // result.
        state.snapshot = resolved;
        // For example, "VALIDATION:VALIDATION" for a validation failure, or
        // "DRAFT_COMPUTATION:EXCEPTION" for a throwing publisher.
        state.lastFailure = stage.name() + ":" + kind.name();
        return new TransportLease(resolved, false, resolved.transportReason(), disposition, failure);
    }

    /**
     * Runs one stage: it calls the fault hook, then the action, and wraps any non-fatal throwable
     * as a StageFailure for this stage.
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

    /**
     * Returns the staged wrapper, or null for an exception thrown outside any atStage call.
     */
    private static @Nullable StageFailure stagedFailure(Throwable exception) {
        return exception instanceof StageFailure failure ? failure : null;
    }

    /**
     * Rethrows errors that should not be contained. Any other throwable returns normally so that
     * the caller can contain it.
     */
    private static void rethrowFatal(Throwable exception) {
        if (exception instanceof VirtualMachineError error) throw error;
        if (exception instanceof ThreadDeath error) throw error;
        if (exception instanceof LinkageError error) throw error;
    }

    /**
     * Installed by tests; clear() removes it as well.
     */
    static void installTransportStageFaultForTests(@Nullable TransportStageFault hook) {
        transportStageFault = hook;
    }

    static void clearTransportStageFaultForTests() {
        transportStageFault = null;
    }

    /**
     * True when at least one render route keeps its funding.
     */
    private static boolean hasFundedRoute(PropellerGroupTransportControl control) {
        return !fundedRouteIds(control).isEmpty();
    }

    /**
     * Stable ids of render routes that retain funding, in render-plan order. A null control or
     * plan gives an empty list.
     */
    private static List<String> fundedRouteIds(PropellerGroupTransportControl control) {
        if (control == null || control.renderPlan() == null) return List.of();
        return control.renderPlan().routes().stream()
                .filter(MultipathEngine.RenderRoute::retainedFunding)
                .map(route -> route.candidate().stableId())
                .toList();
    }

    /**
     * Null evidence is not explicitly unevaluated, so it leaves the baseline alone.
     */
    private static boolean explicitlyNotEvaluated(PropellerObstructedPath.RouteResult routeEvidence) {
        return routeEvidence != null
                && (!routeEvidence.evaluated()
                        || routeEvidence.routeClass() == PropellerObstructedPath.RouteClass.NOT_EVALUATED);
    }

    /**
     * Invalidates the multipath engine's route authority for the group's remembered multipath id,
     * and forgets the funded control, so probation cannot hold routes from before the
     * invalidation.
     */
    private static void invalidateMultipathBaseline(GroupState state) {
        // A group whose requests carried no multipath id skips the engine call and only drops its
        // funded control.
        if (state.multipathGroupId != null) {
            MultipathEngine.invalidateRouteValidityAuthority(state.multipathGroupId);
        }
        state.transport = state.transport.withLastFundedTransportControl(null);
    }

    /**
     * Chooses where the previous route states come from. It prefers a continuity presentation that
     * still matches the lifecycle, then the last successful control's presentation, then the
     * stored smoother states. A chosen presentation is sampled at the given time, one state per
     * route.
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
        // Without any presentation, the smoother states stored at the last commit are used
        // unchanged.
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
     * Constraints follow the same choice: continuity when it still matches, otherwise the stored
     * mouth constraints.
     */
    private static Map<String, ApertureMouthConstraint> presentationConstraints(GroupState state) {
        return state.presentationContinuity != null
                && state.presentationContinuity.matches(state.lifecycleAuthority)
                ? state.presentationContinuity.constraints()
                : state.transport.routeMouthConstraints();
    }

    /**
     * Carries the last group presentation across the loss of a member, so the survivors can
     * continue it instead of starting over.
     */
    private record PresentationContinuity(
            LifecycleAuthority authority,
            MultipathAudioRenderer.GroupPresentation presentation,
            Map<String, ApertureMouthConstraint> constraints) {
        // Continuity holds only while the group, owner, live domain root and space agree
        // and at least one shared member is still the current generation.
        boolean matches(LifecycleAuthority current) {
            // With no lifecycle yet, for example straight after the continuity was created, the
            // continuity is not used.
            if (current == null) return false;
            // The domain root is held weakly; once it is collected, continuity no longer matches.
            Object root = authority.acousticDomain().rootIdentity().get();
            return authority.stableGroupId() == current.stableGroupId()
                    && authority.physicalOwnerToken() == current.physicalOwnerToken()
                    && root != null
                    && root == current.acousticDomain().rootIdentity().get()
                    && Objects.equals(authority.sourceAcousticSpaceId(), current.sourceAcousticSpaceId())
                    && current.members().stream().anyMatch(member -> authority.members().contains(member)
                            && AudioSourceLifecycle.isCurrentGeneration(member.sourceId(),
                                    member.sourceGeneration()));
        }
    }

    /**
     * Advances each route's smoothed presentation toward its new target and fades out routes that
     * vanished. Targets come from the draft's render plan. Cutoffs are capped by the far-field and
     * terrain multipliers, and air absorption is scaled by route length over apparent distance.
     * Released routes are dropped. The returned presentation carries a power cap: the sum of
     * squared target gains, or Double.MAX_VALUE when no route had or has a mouth constraint.
     */
    private static PresentationAdvance advanceGroupPresentation(
            Map<String, MultipathRouteSmoother.State> previousStates,
            Map<String, ApertureMouthConstraint> previousConstraints,
            PropellerGroupTransportControl.Draft draft,
            Vec3 listenerPosition,
            long nowNanos,
            long presentationEpoch,
            @Nullable String entryScalarSeedRoute) {
        // Product of the two multipliers, clamped to [0, 1]. Multipliers of 0.8 and 0.5 cap every
        // route cutoff at 0.4.
        float spectralCeiling = (float) Mth.clamp(
                draft.farFieldCutoffMultiplier() * draft.distantTerrainCutoffMultiplier(), 0.0, 1.0);
        LinkedHashMap<String, PresentationTarget> targets = new LinkedHashMap<>();
        for (MultipathEngine.RenderRoute route : draft.renderPlan().routes()) {
            MultipathRouteSearch.Candidate candidate = route.candidate();
            MultipathRouteSearch.ListenerAudibleImage listenerImage = candidate.listenerAudibleImage();
            boolean resolvedListenerImage = listenerImage != null && listenerImage.resolved();
            // A resolved listener image replaces the arrival position as the point the route is
            // heard from.
            Vec3 position = resolvedListenerImage
                    ? listenerImage.audibleImagePoint()
                    : candidate.arrivalPosition();
            // Floored at 0.01 so that the air absorption ratio below never divides by zero.
            double apparentDistance = Math.max(0.01, position.distanceTo(listenerPosition));
            double routeAir = routeAirAbsorption(
                    draft.airAbsorption(), candidate.routeLength(), apparentDistance);
            // Keyed by stable id. A duplicate id replaces the earlier target but keeps its first
            // position in iteration order.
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
        // Insertion-ordered, so route presentations follow the render plan's route order.
        LinkedHashMap<String, MultipathRouteSmoother.State> nextStates = new LinkedHashMap<>();
        LinkedHashMap<String, ApertureMouthConstraint> nextConstraints = new LinkedHashMap<>();
        ArrayList<MultipathAudioRenderer.GroupRoutePresentation> presentations = new ArrayList<>();
        for (var entry : targets.entrySet()) {
            String routeId = entry.getKey();
            PresentationTarget target = entry.getValue();
            // Smooths from the route's previous state toward the target, using the draft's attack
            // and release times.
            MultipathRouteSmoother.State advanced = MultipathRouteSmoother.advance(previousStates.get(routeId),
                    nowNanos, target.gain(), target.cutoff(), target.routeAir(), target.position(),
                    draft.presentationAttackMillis(), draft.presentationReleaseMillis());
            // The seed route jumps straight to its target gain and cutoff, keeping only the
            // smoothed air absorption, position and time.
            if (routeId.equals(entryScalarSeedRoute)) {
                advanced = new MultipathRouteSmoother.State(
                        target.gain(), target.cutoff(), advanced.routeAir(), advanced.position(),
                        advanced.updatedNanos());
            }
            MultipathRouteSmoother.State unconstrained = advanced;
            // Projection runs under its own stage, so a failure here is reported as
            // CONSTRAINT_PROJECTION.
            advanced = atStage(TransportStage.CONSTRAINT_PROJECTION,
                    () -> constrainPresentation(
                            unconstrained, target.presentationConstraint(),
                            target.mouthConstraint()));
            nextStates.put(routeId, advanced);
            // Only routes with a mouth constraint contribute constraints to the next build.
            if (target.mouthConstraint() != null) {
                nextConstraints.put(routeId, target.mouthConstraint());
            }
            presentations.add(new MultipathAudioRenderer.GroupRoutePresentation(
                    routeId, true, advanced, new MultipathRouteSmoother.Envelope(
                            advanced, target.gain(), target.cutoff(), target.routeAir(), target.position(),
                            draft.presentationAttackMillis(), draft.presentationReleaseMillis())));
        }
        // Routes that disappeared fade toward zero gain, in sorted id order. A route that had a
        // mouth constraint is dropped at once instead. A fading route is removed once the smoother
        // reports it released.
        previousStates.keySet().stream()
                .filter(routeId -> !targets.containsKey(routeId))
                .filter(routeId -> !previousConstraints.containsKey(routeId))
                .sorted()
                .forEach(routeId -> {
                    MultipathRouteSmoother.State previous = previousStates.get(routeId);
                    MultipathRouteSmoother.State advanced = MultipathRouteSmoother.advance(previous,
                            nowNanos, 0.0, previous.cutoff(), previous.routeAir(), previous.position(),
                            draft.presentationAttackMillis(), draft.presentationReleaseMillis());
                    // A released route contributes neither a state nor a presentation, so it is
                    // gone from the next build's previous states.
                    if (!MultipathRouteSmoother.released(advanced)) {
                        nextStates.put(routeId, advanced);
                        presentations.add(new MultipathAudioRenderer.GroupRoutePresentation(
                                routeId, false, advanced, new MultipathRouteSmoother.Envelope(
                                        advanced, 0.0, previous.cutoff(), previous.routeAir(), previous.position(),
                                        draft.presentationAttackMillis(), draft.presentationReleaseMillis())));
                    }
                });
        // With target gains 0.6 and 0.8 and some mouth constraint present, the last argument is
        // 0.36 + 0.64 = 1.0.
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
     * Moves the smoothed position onto the listener-image segment when one is available, otherwise
     * onto the aperture mouth surface, otherwise leaves it. Gain, cutoff, air and time are kept.
     */
    private static MultipathRouteSmoother.State constrainPresentation(
            MultipathRouteSmoother.State state,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint,
            @Nullable ApertureMouthConstraint constraint) {
        if (presentationConstraint != null && presentationConstraint.available()) {
            Vec3 constrained = presentationConstraint.projectWorld(state.position());
            // Counted only when the position was more than 1e-5 off the segment; the projected
            // point is returned either way.
            if (!presentationConstraint.containsWorld(state.position(), 1.0e-5)) {
                MultipathAudioRenderer.recordConstrainedPresentationProjection();
            }
            return new MultipathRouteSmoother.State(
                    state.gain(), state.cutoff(), state.routeAir(),
                    constrained, state.updatedNanos());
        }
        // Used only when no available listener-image segment took precedence above.
        if (constraint != null && constraint.available()) {
            ApertureMouthConstraint.Projection projection =
                    constraint.projectWorld(state.position());
            // Counted only when the point did not already lie on the mouth surface.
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
     * Scales the base air absorption by the route length over its apparent distance. Base 0.5,
     * length 20 and apparent distance 10 give 1.0. The result is clamped to [0, 10], and any
     * non-finite or non-positive input gives 0.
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
     * Either the performance diagnostics or the flight recorder can request the detailed work.
     */
    private static boolean richDiagnosticsRequested() {
        return SoundPhysicsPerfDiagnostics.richDiagnosticsActive()
                || SpraFlightRecorderHooks.detailedMetricsRequested();
    }

    // True only when both lists name the same sources in the same order and a source's generation differs.
    private static boolean currentGenerationChanged(
            List<MemberKey> oldMembers,
            List<MemberKey> newMembers) {
        // A length change is a membership change, never a generation change. [7@1, 9@1] against
        // [7@2, 9@1] returns true; against [8@1, 9@1] it returns false.
        if (oldMembers.size() != newMembers.size()) return false;
        for (int i = 0; i < oldMembers.size(); i++) {
            if (oldMembers.get(i).sourceId() != newMembers.get(i).sourceId()) return false;
            if (oldMembers.get(i).sourceGeneration() != newMembers.get(i).sourceGeneration()) return true;
        }
        return false;
    }

    /**
     * Uses the request's own loop kind, which is how consumed entries and completeness checks
     * identify a member.
     */
    private static MemberKey memberFor(EpochRequest request) {
        return new MemberKey(request.sourceId(), request.sourceGeneration(), request.loopKind());
    }

    /**
     * Removes a destroyed source from every group. A group that listed it is normally removed
     * after its multipath baseline is invalidated. If another member is still current and a
     * presentation exists, the entry is kept but cleared, holding a PresentationContinuity so the
     * survivors' next epoch can continue the sound. Entries kept that way are removed once no
     * other member is current.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        DiagnosticRuntimeOverrides.reflectionMonitorSourceLost(sourceId, generation);
        PropellerExteriorReceiverVoicing.removeSource(sourceId, generation);
        // Each entry is examined under its own monitor while the map's removeIf runs.
        GROUPS.entrySet().removeIf(entry -> {
            GroupState state = entry.getValue();
            synchronized (state) {
                // A non-positive generation matches every generation of the source id.
                boolean destroyedMember = state.snapshot != null
                        && state.snapshot.members().stream()
                        .anyMatch(member -> member.sourceId() == sourceId
                                && (generation <= 0 || member.sourceGeneration() == generation));
                if (destroyedMember) {
                    // The presentation to carry over comes only from the last successful control.
                    LastSuccessfulTransportControl last = state.transport.lastSuccessfulTransportControl();
                    MultipathAudioRenderer.GroupPresentation presentation = last == null
                            ? null : last.control().groupPresentation();
                    // Any other listed member that is still current counts as a survivor.
                    boolean survivor = state.lifecycleAuthority != null
                            && state.lifecycleAuthority.members().stream().anyMatch(member ->
                                    member.sourceId() != sourceId
                                    && AudioSourceLifecycle.isCurrentGeneration(
                                            member.sourceId(), member.sourceGeneration()));
                    if (survivor && presentation != null) {
                        // Continuity is captured before the transport state is cleared, because it
                        // copies the stored mouth constraints.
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
                        // Keeps the entry so that the survivors' next acquire finds the
                        // continuity.
                        return false;
                    }
                    // Without a survivor or a presentation the entry is removed, since
                    // destroyedMember is true.
                    invalidateMultipathBaseline(state);
                }
                // Entries already cleared for continuity are removed once no carried member, other
                // than this source, is still current.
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
     * Applies a quality change. Measurement changes drop every group's snapshot and caches, as a
     * hard invalidation does. Reflection or sampling changes drop reflection fields and terminal
     * plans.
     */
    public static void onQualityChanged(QualityConfiguration.Change change) {
        for (GroupState state : GROUPS.values()) {
            synchronized (state) {
                // Confirmations and continuity are not cleared here, unlike in a hard invalidation
                // inside acquire.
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
                    // -1 never equals an issued epoch id, so the next reflection request measures
                    // afresh.
                    state.reflectionEpoch = -1L;
                    state.reflectionAuthority = null;
                    state.terminalReflections = null;
                }
            }
        }
        // Exterior receiver voicing observations depend on the measurements, so they are discarded
        // with them.
        if (change.measurements()) {
            PropellerExteriorReceiverVoicing.clear();
        }
    }

    /**
     * Resets all group state, domain tokens, the epoch counter and the test fault hook. The
     * diagnostic counters are reset only by resetDiagnostics.
     */
    public static void clear() {
        DiagnosticRuntimeOverrides.clearReflectionMonitor();
        GROUPS.clear();
        PropellerExteriorReceiverVoicing.clear();
        // Dropping the tokens means later snapshotDomain calls build keys on new token objects.
        SNAPSHOT_DOMAIN_TOKENS.clear();
        NEXT_EPOCH.set(1L);
        clearTransportStageFaultForTests();
    }

    /** Tokens are cleared together with the shared epoch cache. */
    public static AcousticDomainKey snapshotDomain(String diagnosticName) {
        // Null or blank names share the "unknown" token.
        String name = diagnosticName == null || diagnosticName.isBlank() ? "unknown" : diagnosticName;
        return AcousticDomainKey.of(
                SNAPSHOT_DOMAIN_TOKENS.computeIfAbsent(name, ignored -> new Object()), name);
    }

    /**
     * Rebuilds an exposure result with its domain replaced by a snapshotDomain key, which carries
     * only the diagnostic name and a shared token. Null passes through.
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
     * Trims the map to MAX_GROUPS by removing the least recently touched groups; with 260 groups,
     * the 4 oldest go. It runs without any group monitor and reads lastTouchedNanos directly.
     */
    public static void prune() {
        if (GROUPS.size() <= MAX_GROUPS) return;
        GROUPS.entrySet().stream()
                .sorted(Comparator.comparingLong(entry -> entry.getValue().lastTouchedNanos))
                .limit(Math.max(0, GROUPS.size() - MAX_GROUPS))
                .map(Map.Entry::getKey)
                .forEach(GROUPS::remove);
    }

    /**
     * Zeros every counter, including each per-stage counter and failure-reason slot. Group state
     * is untouched.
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
     * Per-route target for one transport build. It is gathered before smoothing so that vanished
     * routes can be told apart from targeted ones.
     */
    private record PresentationTarget(
            double gain,
            double cutoff,
            double routeAir,
            Vec3 position,
            @Nullable ApertureMouthConstraint mouthConstraint,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint) {}

    /**
     * Point-in-time copy of the counters for tests.
     */
    public record Stats(long epochsPublished, long siblingReuses, long repeatMemberReuses,
                        long completedEpochs, long tickExpirations, long wallTimeExpirations,
                        long membershipInvalidations, long hardContextInvalidations,
                        long publicationFailures,
                        long transportPublications, long transportReuses,
                        long transportPublicationFailures, long transportProbationReuses,
                        long transportProbationBaselineMissing,
                        long independentSiblingEvaluationsPrevented,
                        long transportValidationFailures, long transportExceptionFailures,
                        long transportHeldLastKnownGood, long transportDirectOnly,
                        Map<TransportStage, Long> transportFailuresByStage,
                        long rawDirectRebindAttempts, long rawDirectRebindSuccesses,
                        long rawDirectRebindFailures,
                        Map<String, Long> rawDirectRebindFailureReasons) {
        /**
         * The maps are copied, so later counter changes do not show through.
         */
        public Stats {
            transportFailuresByStage = Map.copyOf(transportFailuresByStage);
            rawDirectRebindFailureReasons = Map.copyOf(rawDirectRebindFailureReasons);
        }
    }

    /**
     * One-line summary of every counter for diagnostic output, with the failure reasons printed as
     * a map.
     */
    public static String diagnosticsSummaryText() {
        return "propellerGroupControlEpochsPublished=" + EPOCHS_PUBLISHED.get()
                + ", propellerGroupControlSiblingReuses=" + SIBLING_REUSES.get()
                + ", propellerGroupControlRepeatMemberReuses=" + REPEAT_MEMBER_REUSES.get()
                + ", propellerGroupControlCompletedEpochs=" + COMPLETED_EPOCHS.get()
                + ", propellerGroupControlTickExpirations=" + TICK_EXPIRATIONS.get()
                + ", propellerGroupControlWallTimeExpirations=" + WALL_TIME_EXPIRATIONS.get()
                + ", propellerGroupControlMembershipInvalidations="
                + MEMBERSHIP_INVALIDATIONS.get()
                + ", propellerGroupControlHardContextInvalidations="
                + HARD_CONTEXT_INVALIDATIONS.get()
                + ", propellerGroupControlPublicationFailures="
                + PUBLICATION_FAILURES.get()
                + ", propellerGroupTransportPublications=" + TRANSPORT_PUBLICATIONS.get()
                + ", propellerGroupTransportReuses=" + TRANSPORT_REUSES.get()
                + ", propellerGroupTransportPublicationFailures="
                + TRANSPORT_PUBLICATION_FAILURES.get()
                + ", propellerGroupTransportProbationReuses="
                + TRANSPORT_PROBATION_REUSES.get()
                + ", propellerGroupTransportProbationBaselineMissing="
                + TRANSPORT_PROBATION_BASELINE_MISSING.get()
                + ", propellerGroupTransportValidationFailures="
                + TRANSPORT_VALIDATION_FAILURES.get()
                + ", propellerGroupTransportExceptionFailures="
                + TRANSPORT_EXCEPTION_FAILURES.get()
                + ", propellerGroupTransportHeldLastKnownGood="
                + TRANSPORT_HELD_LAST_KNOWN_GOOD.get()
                + ", propellerGroupTransportDirectOnly="
                + TRANSPORT_DIRECT_ONLY.get()
                + ", propellerGroupControlIndependentSiblingEvaluationsPrevented="
                + INDEPENDENT_EVALUATIONS_PREVENTED.get()
                + ", raw_direct_rebind_attempts="
                + RAW_DIRECT_REBIND_ATTEMPTS.get()
                + ", raw_direct_rebind_successes="
                + RAW_DIRECT_REBIND_SUCCESSES.get()
                + ", raw_direct_rebind_failures="
                + RAW_DIRECT_REBIND_FAILURES.get()
                + ", raw_direct_rebind_failure_reason="
                + rawDirectRebindFailureReasonText();
    }

    /**
     * Maps each reason's diagnostic name to its current count, NONE included.
     */
    private static Map<String, Long> rawDirectRebindFailureReasonText() {
        LinkedHashMap<String, Long> values = new LinkedHashMap<>();
        for (RawDirectRebindFailureReason reason : RawDirectRebindFailureReason.values()) {
            values.put(reason.diagnosticName(),
                    RAW_DIRECT_REBIND_FAILURE_REASONS.get(reason.ordinal()));
        }
        return Map.copyOf(values);
    }

    /**
     * Reads each counter separately, so values taken during concurrent updates may not form a
     * consistent set.
     */
    public static Stats statsForTests() {
        return new Stats(EPOCHS_PUBLISHED.get(), SIBLING_REUSES.get(),
                REPEAT_MEMBER_REUSES.get(), COMPLETED_EPOCHS.get(), TICK_EXPIRATIONS.get(),
                WALL_TIME_EXPIRATIONS.get(), MEMBERSHIP_INVALIDATIONS.get(),
                HARD_CONTEXT_INVALIDATIONS.get(), PUBLICATION_FAILURES.get(),
                TRANSPORT_PUBLICATIONS.get(), TRANSPORT_REUSES.get(),
                TRANSPORT_PUBLICATION_FAILURES.get(), TRANSPORT_PROBATION_REUSES.get(),
                TRANSPORT_PROBATION_BASELINE_MISSING.get(),
                INDEPENDENT_EVALUATIONS_PREVENTED.get(),
                TRANSPORT_VALIDATION_FAILURES.get(), TRANSPORT_EXCEPTION_FAILURES.get(),
                TRANSPORT_HELD_LAST_KNOWN_GOOD.get(), TRANSPORT_DIRECT_ONLY.get(),
                transportFailuresByStage(),
                RAW_DIRECT_REBIND_ATTEMPTS.get(), RAW_DIRECT_REBIND_SUCCESSES.get(),
                RAW_DIRECT_REBIND_FAILURES.get(), rawDirectRebindFailureReasonText());
    }

    /**
     * Snapshot of the per-stage counts as plain values.
     */
    private static Map<TransportStage, Long> transportFailuresByStage() {
        EnumMap<TransportStage, Long> result = new EnumMap<>(TransportStage.class);
        // The static initializer puts a counter for every TransportStage, so every stage is listed.
        TRANSPORT_FAILURES_BY_STAGE.forEach((stage, count) ->
                result.put(stage, count.get()));
        return Map.copyOf(result);
    }

    /**
     * Folds the direct visibility scalars and each blocker into one hash. Null visibility gives 0,
     * the same value snapshot stores when fingerprints are skipped.
     */
    private static long directFingerprint(
            @Nullable PropellerLargeEmitterOcclusion.Result direct,
            List<DirectBlockerSnapshot> blockers) {
        if (direct == null) return 0L;
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, direct.effectiveOcclusion());
        hash = mix(hash, direct.transmission());
        hash = mix(hash, direct.radius());
        hash = mix(hash, direct.largeEmitter());
        hash = mix(hash, direct.samples());
        hash = mix(hash, direct.openSampleCount());
        hash = mix(hash, direct.solidBlockedSampleCount());
        // Blockers are folded in list order, so the same blockers in another order give a
        // different hash.
        for (DirectBlockerSnapshot blocker : blockers) {
            hash = mix(hash, blocker.stableId());
            hash = mix(hash, blocker.retainedWeight());
            hash = mix(hash, blocker.weightedLoss());
        }
        return hash;
    }

    /**
     * Folds the route result's class, transmissions, counts, selected routes and any search
     * candidates into one hash; null gives 0.
     */
    private static long routeFingerprint(
            @Nullable PropellerObstructedPath.RouteResult route) {
        if (route == null) return 0L;
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        long hash = 0x9E3779B97F4A7C15L;
        hash = mix(hash, route.routeClass().name());
        hash = mix(hash, route.evaluated());
        hash = mix(hash, route.cached());
        hash = mix(hash, route.directTransmission());
        hash = mix(hash, route.bestTransmission());
        hash = mix(hash, route.selectedTransmission());
        hash = mix(hash, route.visitedNodes());
        hash = mix(hash, route.candidateCount());
        hash = mix(hash, route.clusterCount());
        hash = mix(hash, route.directOpenSamples());
        hash = mix(hash, route.apertureProbes());
        hash = mix(hash, route.reachableCandidates());
        hash = mix(hash, route.evaluatedCandidates());
        hash = mix(hash, route.effectiveTransmission());
        hash = mix(hash, route.selectionReason());
        hash = mix(hash, route.selectedObstructionBlocks());
        hash = mix(hash, route.sourceEvidence().outside());
        hash = mix(hash, route.sourceEvidence().longReachProbes());
        hash = mix(hash, route.listenerEvidence().outside());
        hash = mix(hash, route.listenerEvidence().longReachProbes());
        hash = mix(hash, route.sameAcousticSpace());
        for (PropellerObstructedPath.SelectedRoute selected : route.selectedRoutes()) {
            hash = mix(hash, selected.stableId());
            hash = mix(hash, selected.routeClass().name());
            hash = mix(hash, selected.arrivalPosition());
            hash = mix(hash, selected.openingArea());
            hash = mix(hash, selected.bottleneckArea());
            hash = mix(hash, selected.rawGain());
            hash = mix(hash, selected.rawCutoff());
        }
        // Search details are folded in only when the engine produced a search result.
        MultipathEngine.Evaluation evaluation = route.engineEvaluation();
        if (evaluation != null && evaluation.search() != null) {
            MultipathRouteSearch.SearchResult search = evaluation.search();
            hash = mix(hash, search.outcome().code());
            hash = mix(hash, search.reason());
            hash = mix(hash, search.participatingSpaces());
            hash = mix(hash, search.poseSensitive());
            for (MultipathRouteSearch.Candidate candidate : search.candidates()) {
                hash = mix(hash, candidateFingerprint(hash, candidate));
            }
            for (MultipathRouteSearch.Candidate candidate : search.clusters()) {
                hash = mix(hash, candidateFingerprint(hash, candidate));
            }
        }
        return hash;
    }

    /**
     * Folds one candidate's identity, geometry and scoring into the running hash.
     */
    private static long candidateFingerprint(long hash,
                                             MultipathRouteSearch.Candidate candidate) {
        hash = mix(hash, candidate.stableId());
        hash = mix(hash, candidate.routeClass().name());
        hash = mix(hash, candidate.acousticSpaceId());
        hash = mix(hash, candidate.localCell().asLong());
        hash = mix(hash, candidate.localPosition());
        hash = mix(hash, candidate.arrivalPosition());
        hash = mix(hash, candidate.openingArea());
        hash = mix(hash, candidate.bottleneckArea());
        hash = mix(hash, candidate.rawAmplitude());
        hash = mix(hash, candidate.cutoff());
        hash = mix(hash, candidate.score());
        hash = mix(hash, candidate.ownedFraction());
        hash = mix(hash, candidate.participatingSpaces());
        hash = mix(hash, candidate.blockerId());
        return hash;
    }

    /**
     * Booleans fold as 1 or 0.
     */
    private static long mix(long hash, boolean value) {
        return mix(hash, value ? 1L : 0L);
    }

    private static long mix(long hash, int value) {
        return mix(hash, (long) value);
    }

    /**
     * Folds the exact bit pattern, so 0.0 and -0.0 hash differently.
     */
    private static long mix(long hash, double value) {
        return mix(hash, Double.doubleToLongBits(value));
    }

    private static long mix(long hash, Vec3 value) {
        // A null vector folds as 0.
        if (value == null) return mix(hash, 0L);
        return mix(mix(mix(hash, value.x), value.y), value.z);
    }

    /**
     * Strings fold through hashCode; null folds as 0.
     */
    private static long mix(long hash, String value) {
        return mix(hash, value == null ? 0L : value.hashCode());
    }

    private static long mix(long hash, List<String> values) {
        // Size first, then each element; a null list folds like an empty one.
        long result = mix(hash, values == null ? 0 : values.size());
        if (values != null) {
            for (String value : values) {
                result = mix(result, value);
            }
        }
        return result;
    }

    /**
     * Identifies the inputs a failed transport build worked from, for the failure record.
     */
    private static long transportInputFingerprint(ControlSnapshot snapshot) {
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, snapshot.groupId());
        hash = mix(hash, snapshot.epochId());
        hash = mix(hash, snapshot.publisherSourceId());
        hash = mix(hash, snapshot.publisherGeneration());
        hash = mix(hash, snapshot.environmentalDirectBaseline().gain());
        hash = mix(hash, snapshot.environmentalDirectBaseline().cutoff());
        hash = mix(hash, snapshot.directVisibilityFingerprint());
        return mix(hash, snapshot.rawRouteEvidenceFingerprint());
    }

    /**
     * Identifies the group identity a failed build belonged to: group, domain, owner, canonical
     * source and members.
     */
    private static long authorityFingerprint(ControlSnapshot snapshot) {
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, snapshot.groupId());
        hash = mix(hash, snapshot.acousticDomain());
        hash = mix(hash, snapshot.physicalOwnerToken());
        hash = mix(hash, snapshot.canonicalSourceId());
        hash = mix(hash, snapshot.canonicalLoopKind().name());
        hash = mix(hash, snapshot.canonicalSound() == null
                ? null
                : snapshot.canonicalSound().toString());
        for (MemberKey member : snapshot.members()) {
            hash = mix(hash, member.sourceId());
            hash = mix(hash, member.sourceGeneration());
            hash = mix(hash, member.loopKind().name());
        }
        return hash;
    }

    /**
     * Caps exception messages at 320 characters for the failure record; null becomes an empty
     * string.
     */
    private static String boundedMessage(String value) {
        if (value == null) return "";
        return value.length() <= 320 ? value : value.substring(0, 320);
    }

    // FNV-1a style step: xor, then multiply by the 64-bit FNV prime.
    private static long mix(long hash, long value) {
        hash ^= value;
        return hash * 0x100000001B3L;
    }

    /**
     * Null counts as not finite.
     */
    private static boolean isFinite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Maps raw blockers stored by a previous epoch back onto blocks of the current scene, and
     * returns the visibility with the rebound blockers. It is all or nothing: the first blocker
     * that fails to resolve, resolves to another space or position, or throws ends the attempt
     * with null and a counted reason. Null evidence or a null scene returns null without counting
     * an attempt.
     */
    @Nullable
    public static PropellerLargeEmitterOcclusion.Result rebindRawDirectEvidence(
            @Nullable RawDirectEvidence raw, @Nullable AcousticScene currentScene) {
        if (raw == null || currentScene == null) return null;
        RAW_DIRECT_REBIND_ATTEMPTS.incrementAndGet();
        List<MultipathRouteSearch.DirectBlocker> rebound =
                new ArrayList<>(raw.directBlockers().size());
        for (RawDirectBlocker blocker : raw.directBlockers()) {
            AcousticBlockRef currentRef;
            try {
                currentRef = currentScene.resolveBlockRef(
                        blocker.acousticSpaceId(), blocker.localPosition());
            } catch (Throwable throwable) {
                // A throwing resolver counts as RESOLUTION_EXCEPTION.
                return rebindFailure(RawDirectRebindFailureReason.RESOLUTION_EXCEPTION);
            }
            // A reference without a space or position cannot be compared, so it counts as
            // unavailable.
            if (currentRef == null || currentRef.space() == null
                    || currentRef.pos() == null) {
                return rebindFailure(RawDirectRebindFailureReason.SPACE_UNAVAILABLE);
            }
            // The resolved block must belong to the same acoustic space and sit at the same local
            // position, so a block that moved counts as a mismatch.
            if (!Objects.equals(currentRef.space().acousticId(),
                    blocker.acousticSpaceId())) {
                return rebindFailure(RawDirectRebindFailureReason.SPACE_ID_MISMATCH);
            }
            if (!currentRef.pos().equals(blocker.localPosition())) {
                return rebindFailure(RawDirectRebindFailureReason.BLOCK_POSITION_MISMATCH);
            }
            // The rebound blocker takes the current scene's reference and keeps the stored
            // material and weights.
            rebound.add(new MultipathRouteSearch.DirectBlocker(currentRef,
                    blocker.materialId(), blocker.retainedWeight(),
                    blocker.weightedLoss()));
        }
        // An empty blocker list also counts as a success.
        RAW_DIRECT_REBIND_SUCCESSES.incrementAndGet();
        return raw.directVisibility().withDirectBlockers(rebound);
    }

    /**
     * Counts a failed rebind and its reason, then returns null for the caller.
     */
    @Nullable
    private static PropellerLargeEmitterOcclusion.Result
    rebindFailure(RawDirectRebindFailureReason reason) {
        RAW_DIRECT_REBIND_FAILURES.incrementAndGet();
        RAW_DIRECT_REBIND_FAILURE_REASONS.incrementAndGet(reason.ordinal());
        return null;
    }

    /**
     * Scene-independent record of one direct blocker, keyed by acoustic space id and local block
     * position, so it can be resolved again later.
     */
    public record RawDirectBlocker(String acousticSpaceId, BlockPos localPosition,
                                   String materialId, double retainedWeight,
                                   double weightedLoss) {
        /**
         * Rejects blank or "unknown" space ids, since they could never be resolved back. The
         * remaining fields are normalized rather than rejected.
         */
        public RawDirectBlocker {
            Objects.requireNonNull(acousticSpaceId, "acousticSpaceId");
            if (acousticSpaceId.isBlank()
                    || "unknown".equalsIgnoreCase(acousticSpaceId)) {
                throw new IllegalArgumentException("invalid acousticSpaceId");
            }
            // Stored as an immutable position so that later changes to a mutable BlockPos cannot
            // alter it.
            localPosition = Objects.requireNonNull(localPosition, "localPosition")
                    .immutable();
            // A null material becomes "unknown".
            materialId = materialId == null ? "unknown" : materialId;
            // Negative weights become 0, and losses are clamped to [0, 1].
            retainedWeight = Math.max(0.0, retainedWeight);
            weightedLoss = Mth.clamp(weightedLoss, 0.0, 1.0);
        }

        /**
         * Requires a fully resolved reference and throws for any missing part;
         * RawDirectEvidence.capture turns that into a null result.
         */
        static RawDirectBlocker from(MultipathRouteSearch.DirectBlocker blocker) {
            AcousticBlockRef ref = Objects.requireNonNull(blocker, "blocker").ref();
            Objects.requireNonNull(ref, "blocker.ref");
            Objects.requireNonNull(ref.space(), "blocker.ref.space");
            Objects.requireNonNull(ref.pos(), "blocker.ref.pos");
            return new RawDirectBlocker(ref.space().acousticId(), ref.pos(),
                    blocker.materialId(), blocker.retainedWeight(),
                    blocker.weightedLoss());
        }
    }

    /**
     * Direct evidence kept across epochs, with its blockers in raw, scene-independent form. The
     * visibility is stored without blockers or route, so rebindRawDirectEvidence can attach
     * freshly resolved blockers.
     */
    public record RawDirectEvidence(double centerOcclusion,
                                    PropellerLargeEmitterOcclusion.Result directVisibility,
                                    List<RawDirectBlocker> directBlockers) {
        /**
         * Strips blockers and route from the visibility after the blocker list was taken, so
         * nothing bound to the scene stays attached.
         */
        public RawDirectEvidence {
            directVisibility = Objects.requireNonNull(directVisibility, "directVisibility");
            directBlockers = directBlockers == null ? List.of() : List.copyOf(directBlockers);
            directVisibility = PropellerLargeEmitterOcclusion.attachMultipathRoute(
                    directVisibility.withoutDirectBlockers(), null);
        }

        public RawDirectEvidence(double centerOcclusion,
                                 PropellerLargeEmitterOcclusion.Result directVisibility) {
            // The blockers are extracted from the visibility before the canonical constructor
            // strips them.
            this(centerOcclusion, directVisibility, rawBlockers(directVisibility));
        }

        @Nullable
        static RawDirectEvidence capture(double centerOcclusion,
                                         PropellerLargeEmitterOcclusion.Result directVisibility) {
            // Any failure, such as a blocker without a resolved space, yields null.
            try {
                return new RawDirectEvidence(centerOcclusion, directVisibility);
            } catch (Throwable ignored) {
                return null;
            }
        }

        private static List<RawDirectBlocker> rawBlockers(
                PropellerLargeEmitterOcclusion.Result directVisibility) {
            // A visibility with no blockers gives an empty list.
            if (directVisibility == null || directVisibility.directBlockers().isEmpty()) {
                return List.of();
            }
            return directVisibility.directBlockers().stream()
                    .map(RawDirectBlocker::from)
                    .toList();
        }
    }

    /**
     * The direct gain and cutoff last applied by a member for a group presentation, with the
     * renderer context epoch in force when it was confirmed.
     */
    private record DirectConfirmation(int sourceId, long generation, long contextEpoch, long nanos,
            PropellerDirectClearingResponse.Value value,
            @Nullable MultipathAudioRenderer.GroupPresentation presentation) {}

    /**
     * A physical presentation confirmed by the renderer. Total power is direct body power plus
     * portal power, and high power is kept separately for spectral handoff.
     */
    private record PhysicalConfirmation(int sourceId, long generation, long contextEpoch, long nanos,
            MultipathAudioRenderer.GroupPresentation presentation, double power, double highPower,
            @Nullable MultipathAudioRenderer.HandoffSpectralDomain spectralDomain) {}

    /**
     * Mutable per-group state. Every field is read and written under this object's monitor, except
     * lastTouchedNanos, which prune reads without it.
     */
    private static final class GroupState {
        /**
         * Authority and raw evidence from the last successful publication; they decide whether the
         * publisher may reuse raw direct evidence.
         */
        @Nullable private EpochAuthority rawAuthority;
        @Nullable private RawDirectEvidence rawDirect;
        /**
         * Epoch for which a reflection field was measured or attempted. The default 0 and the
         * reset value -1 match no issued epoch.
         */
        private long reflectionEpoch;
        @Nullable private ReflectionAuthority reflectionAuthority;
        @Nullable private EnvironmentalReflectionField reflectionField;
        @Nullable private TerminalReflectionPlan terminalReflections;
        /**
         * Forensic strings returned by reflectionDecisionReason and reflectionFirstDifference.
         */
        private String reflectionReason = "not_evaluated";
        private String reflectionDifference = "none";
        private long reflectionPublications;
        private long reflectionRevocations;
        /**
         * Tick of the last accepted reflection publication, or -1 before any.
         */
        private long lastReflectionPublication = -1L;
        /**
         * The live epoch. It is replaced by each publication, and again by the transport build or
         * containment for that epoch.
         */
        @Nullable private ControlSnapshot snapshot;
        /**
         * Renderer confirmations used for seeding and power checks in later builds.
         * physicalConfirmation is dropped on any transport failure.
         */
        @Nullable private DirectConfirmation directConfirmation;
        @Nullable private PhysicalConfirmation physicalConfirmation;
        /**
         * Lifecycle of the last successful publication, compared against the next request's
         * lifecycle.
         */
        @Nullable private LifecycleAuthority lifecycleAuthority;
        /**
         * Tuning generation in force at the last publication, checked by currentNativePublication.
         */
        private long tuningGeneration;
        @Nullable private EnvironmentalCaptureAuthority captureAuthority;
        /**
         * Member keys that have borrowed the current epoch; reset to just the publisher on each
         * publication.
         */
        private final Set<MemberKey> consumed = new HashSet<>();
        /**
         * Transport carry-over between epochs: presentation epoch and signature, route states,
         * funded baseline, last successful control and the hold flag.
         */
        private PropellerGroupTransportState transport = PropellerGroupTransportState.empty();
        @Nullable private PresentationContinuity presentationContinuity;
        @Nullable private String multipathGroupId;
        /**
         * Nanosecond time of the last publication or reuse; prune evicts the smallest values.
         */
        private long lastTouchedNanos;
        /**
         * Last failure label, such as an exception class name or "STAGE:KIND".
         */
        private String lastFailure = "none";

        /**
         * Whether this request's member key already borrowed the current epoch.
         */
        boolean consumedBefore(EpochRequest request) {
            return consumed.contains(memberFor(request));
        }
    }

    /**
     * Immutable transport carry-over. Each change builds a new instance, so the commit in
     * acquireTransportControl is a single assignment.
     */
    private record PropellerGroupTransportState(
            long presentationEpoch,
            @Nullable PropellerGroupTransportControl.PresentationSignature presentationSignature,
            Map<String, MultipathRouteSmoother.State> routePresentationStates,
            Map<String, ApertureMouthConstraint> routeMouthConstraints,
            @Nullable PropellerGroupTransportControl lastFundedTransportControl,
            @Nullable LastSuccessfulTransportControl lastSuccessfulTransportControl,
            boolean holdConsumed
    ) {
        /**
         * Null maps become empty and all maps are copied, so stored states cannot change behind
         * the group's back.
         */
        private PropellerGroupTransportState {
            routePresentationStates = Map.copyOf(routePresentationStates == null
                    ? Map.of() : routePresentationStates);
            routeMouthConstraints = Map.copyOf(routeMouthConstraints == null
                    ? Map.of() : routeMouthConstraints);
        }

        static PropellerGroupTransportState empty() {
            // Epoch 0 marks a group with no presentation yet; the next build moves it to 1.
            return new PropellerGroupTransportState(0L, null, Map.of(), Map.of(),
                    null, null, false);
        }

        /**
         * Replaces only the funded baseline.
         */
        PropellerGroupTransportState withLastFundedTransportControl(
                @Nullable PropellerGroupTransportControl control) {
            return new PropellerGroupTransportState(presentationEpoch,
                    presentationSignature, routePresentationStates, routeMouthConstraints,
                    control, lastSuccessfulTransportControl, holdConsumed);
        }

        /**
         * Replaces only the one-shot hold flag.
         */
        PropellerGroupTransportState withHoldConsumed(boolean value) {
            return new PropellerGroupTransportState(presentationEpoch,
                    presentationSignature, routePresentationStates, routeMouthConstraints,
                    lastFundedTransportControl, lastSuccessfulTransportControl, value);
        }

        PropellerGroupTransportState clearForHardInvalidation() {
            // Keeps the presentation epoch and signature; drops route state and transport controls.
            return new PropellerGroupTransportState(presentationEpoch,
                    presentationSignature, Map.of(), Map.of(), null, null, false);
        }
    }

    /**
     * One member's request for the group's epoch. The canonical constructor normalizes nulls and
     * sorts the members, so requests from different siblings compare equal.
     */
    public record EpochRequest(
            String groupId,
            int sourceId,
            long sourceGeneration,
            PropellerLoopIdentity.LoopKind loopKind,
            int canonicalSourceId,
            PropellerLoopIdentity.LoopKind canonicalLoopKind,
            @Nullable ResourceLocation canonicalSound,
            List<MemberKey> members,
            long gameTime,
            long nowNanos,
            String acousticDomain,
            long physicalOwnerToken,
            String sourceAcousticSpaceId,
            boolean underwater,
            @Nullable EpochAuthority authority,
            @Nullable String multipathGroupId) {
        public EpochRequest {
            // Null text fields become "unknown", so equality checks in acquire never meet null.
            groupId = groupId == null ? "unknown" : groupId;
            acousticDomain = acousticDomain == null ? "unknown" : acousticDomain;
            sourceAcousticSpaceId = sourceAcousticSpaceId == null ? "unknown" : sourceAcousticSpaceId;
            // Blank ids become null, so invalidateMultipathBaseline skips them.
            multipathGroupId = multipathGroupId == null || multipathGroupId.isBlank()
                    ? null : multipathGroupId;
            members = sortedMembers(members);
        }

        /**
         * For callers without a multipath group.
         */
        public EpochRequest(String groupId, int sourceId, long sourceGeneration,
                            PropellerLoopIdentity.LoopKind loopKind, int canonicalSourceId,
                            PropellerLoopIdentity.LoopKind canonicalLoopKind,
                            @Nullable ResourceLocation canonicalSound, List<MemberKey> members,
                            long gameTime, long nowNanos, String acousticDomain,
                            long physicalOwnerToken, String sourceAcousticSpaceId,
                            boolean underwater, @Nullable EpochAuthority authority) {
            this(groupId, sourceId, sourceGeneration, loopKind, canonicalSourceId,
                    canonicalLoopKind, canonicalSound, members, gameTime, nowNanos,
                    acousticDomain, physicalOwnerToken, sourceAcousticSpaceId,
                    underwater, authority, null);
        }

        /**
         * Sorted by id, then generation, then loop kind, and returned unmodifiable; a null list
         * becomes empty.
         */
        private static List<MemberKey> sortedMembers(List<MemberKey> values) {
            List<MemberKey> sorted = new ArrayList<>(values == null ? List.of() : values);
            sorted.sort(Comparator
                    .comparingInt(MemberKey::sourceId)
                    .thenComparingLong(MemberKey::sourceGeneration)
                    .thenComparing(MemberKey::loopKind));
            return List.copyOf(sorted);
        }
    }

    /**
     * Identity facts whose change forces a hard invalidation: group id, membership revision,
     * canonical source, members, ownership and the domain root.
     */
    public record LifecycleAuthority(
            long stableGroupId,
            long membershipRevision,
            int canonicalSourceId,
            PropellerLoopIdentity.LoopKind canonicalLoopKind,
            @Nullable ResourceLocation canonicalSound,
            List<MemberKey> members,
            long physicalOwnerToken,
            String sourceAcousticSpaceId,
            DomainLifecycleAuthority acousticDomain) {
        public LifecycleAuthority {
            // Sorted like request members, so the member comparison in firstDifferenceReason does
            // not depend on caller order.
            members = EpochRequest.sortedMembers(members);
            sourceAcousticSpaceId = sourceAcousticSpaceId == null ? "unknown" : sourceAcousticSpaceId;
        }

        /**
         * Returns the first lifecycle reason in a fixed order, or null. A null previous reports
         * unavailability. The domain counts only when provenDifferent can show two different live
         * roots.
         */
        @Nullable String firstDifferenceReason(@Nullable LifecycleAuthority previous) {
            if (previous == null) return "lifecycle_authority_unavailable";
            if (stableGroupId != previous.stableGroupId) return "group_identity_changed";
            if (membershipRevision != previous.membershipRevision) return "membership_revision_changed";
            if (canonicalSourceId != previous.canonicalSourceId
                    || canonicalLoopKind != previous.canonicalLoopKind
                    || !Objects.equals(canonicalSound, previous.canonicalSound)) {
                return "group_identity_changed";
            }
            if (!members.equals(previous.members)) {
                return currentGenerationChanged(previous.members, members)
                        ? "generation_changed" : "membership_changed";
            }
            if (physicalOwnerToken != previous.physicalOwnerToken
                    || !Objects.equals(sourceAcousticSpaceId, previous.sourceAcousticSpaceId)) {
                return "ownership_changed";
            }
            return acousticDomain.provenDifferent(previous.acousticDomain)
                    ? "acoustic_domain_changed" : null;
        }

        /**
         * Builds the rich difference; lifecycleDifference returns null when rich diagnostics are
         * off.
         */
        @Nullable AuthorityDifference firstDifference(@Nullable LifecycleAuthority previous) {
            if (previous == null) {
                return AuthorityDifference.of("lifecycle_authority_unavailable",
                        "lifecycle_authority", null, null, false);
            }
            return lifecycleDifference(previous, this);
        }
    }

    /**
     * Lists every differing lifecycle field, with the first one as the headline. Returns null when
     * rich diagnostics are off or nothing differs.
     */
    @Nullable private static AuthorityDifference lifecycleDifference(
            LifecycleAuthority oldAuthority, LifecycleAuthority current) {
        if (!richDiagnosticsRequested()) return null;
        AuthorityDifferenceCollector differences = new AuthorityDifferenceCollector();
        differences.add("group_identity_changed", "stable_group_id",
                oldAuthority.stableGroupId(), current.stableGroupId(), true,
                oldAuthority.stableGroupId() != current.stableGroupId());
        differences.add("membership_revision_changed", "membership_revision",
                oldAuthority.membershipRevision(), current.membershipRevision(), true,
                oldAuthority.membershipRevision() != current.membershipRevision());
        differences.add("group_identity_changed", "canonical_source_id",
                oldAuthority.canonicalSourceId(), current.canonicalSourceId(), true,
                oldAuthority.canonicalSourceId() != current.canonicalSourceId());
        differences.add("group_identity_changed", "canonical_loop_kind",
                oldAuthority.canonicalLoopKind(), current.canonicalLoopKind(), true,
                oldAuthority.canonicalLoopKind() != current.canonicalLoopKind());
        differences.add("group_identity_changed", "canonical_sound",
                oldAuthority.canonicalSound(), current.canonicalSound(), true,
                !Objects.equals(oldAuthority.canonicalSound(), current.canonicalSound()));
        boolean membersChanged = !oldAuthority.members().equals(current.members());
        // A generation change is reported only when the member lists actually differ.
        boolean generationChanged = membersChanged && currentGenerationChanged(
                oldAuthority.members(), current.members());
        differences.add(generationChanged ? "generation_changed" : "membership_changed",
                generationChanged ? "member_generations" : "member_source_ids",
                oldAuthority.members(), current.members(), true, membersChanged);
        differences.add("ownership_changed", "physical_owner_token",
                oldAuthority.physicalOwnerToken(), current.physicalOwnerToken(), false,
                oldAuthority.physicalOwnerToken() != current.physicalOwnerToken());
        differences.add("ownership_changed", "source_acoustic_space_id",
                oldAuthority.sourceAcousticSpaceId(), current.sourceAcousticSpaceId(), false,
                !Objects.equals(oldAuthority.sourceAcousticSpaceId(),
                        current.sourceAcousticSpaceId()));
        // The domain root has no printable value, so only the field name is recorded.
        differences.add("acoustic_domain_changed", "acoustic_domain_root", null, null, false,
                current.acousticDomain().provenDifferent(oldAuthority.acousticDomain()));
        return differences.build();
    }

    /**
     * Lists every differing snapshot field against the request. It falls back to the given
     * difference when diagnostics are off, when there is no old snapshot, or when only fields
     * outside this list changed.
     */
    @Nullable private static AuthorityDifference snapshotRequestDifference(
            @Nullable ControlSnapshot oldSnapshot, EpochRequest request,
            @Nullable AuthorityDifference fromAuthority) {
        if (!richDiagnosticsRequested() || oldSnapshot == null) return fromAuthority;
        AuthorityDifferenceCollector differences = new AuthorityDifferenceCollector();
        boolean membersChanged = !oldSnapshot.members().equals(request.members());
        boolean generationChanged = membersChanged
                && currentGenerationChanged(oldSnapshot.members(), request.members());
        differences.add(generationChanged ? "generation_changed" : "membership_changed",
                generationChanged ? "member_generations" : "member_source_ids",
                oldSnapshot.members(), request.members(), true, membersChanged);
        differences.add("group_identity_changed", "canonical_source_id",
                oldSnapshot.canonicalSourceId(), request.canonicalSourceId(), true,
                oldSnapshot.canonicalSourceId() != request.canonicalSourceId());
        differences.add("group_identity_changed", "canonical_loop_kind",
                oldSnapshot.canonicalLoopKind(), request.canonicalLoopKind(), true,
                oldSnapshot.canonicalLoopKind() != request.canonicalLoopKind());
        differences.add("group_identity_changed", "canonical_sound",
                oldSnapshot.canonicalSound(), request.canonicalSound(), true,
                !Objects.equals(oldSnapshot.canonicalSound(), request.canonicalSound()));
        differences.add("ownership_changed", "physical_owner_token",
                oldSnapshot.physicalOwnerToken(), request.physicalOwnerToken(), false,
                oldSnapshot.physicalOwnerToken() != request.physicalOwnerToken());
        differences.add("ownership_changed", "source_acoustic_space_id",
                oldSnapshot.emitterGeometry().acousticSpaceId(), request.sourceAcousticSpaceId(), false,
                !Objects.equals(oldSnapshot.emitterGeometry().acousticSpaceId(),
                        request.sourceAcousticSpaceId()));
        AuthorityDifference specific = differences.build();
        return specific == null ? fromAuthority : specific;
    }

    /**
     * Accumulates the differing fields for one difference record. The first changed field becomes
     * the headline, and at most 16 field names are kept.
     */
    private static final class AuthorityDifferenceCollector {
        private final ArrayList<String> fields = new ArrayList<>(8);
        @Nullable private String reason;
        @Nullable private String firstField;
        @Nullable private Object previous;
        @Nullable private Object current;
        private boolean membership;

        private void add(String nextReason, String nextField, @Nullable Object oldValue,
                         @Nullable Object newValue, boolean membership, boolean changed) {
            // Unchanged fields are ignored, and additions stop once 16 names are held.
            if (!changed || fields.size() >= 16) return;
            fields.add(nextField);
            if (firstField == null) {
                reason = nextReason; firstField = nextField; this.previous = oldValue;
                this.current = newValue; this.membership = membership;
            }
        }

        @Nullable private AuthorityDifference build() {
            return firstField == null ? null : AuthorityDifference.detailed(reason, firstField,
                    previous, current, List.copyOf(fields), membership, null, null, null);
        }
    }

    /**
     * Holds the acoustic domain root weakly, so a stored authority does not keep it alive; known
     * records whether a root existed at capture.
     */
    public record DomainLifecycleAuthority(WeakReference<Object> rootIdentity, boolean known) {
        static DomainLifecycleAuthority capture(@Nullable AcousticDomainKey domain) {
            // A null domain or root yields an unknown authority, which provenDifferent never
            // treats as changed.
            Object root = domain == null ? null : domain.rootIdentity();
            return new DomainLifecycleAuthority(new WeakReference<>(root), root != null);
        }

        /**
         * Proves a change only with two known, still-live roots that are different objects. A
         * collected root or an unknown side counts as unchanged.
         */
        boolean provenDifferent(@Nullable DomainLifecycleAuthority previous) {
            if (!this.known || previous == null || !previous.known) {
                return false;
            }
            Object currentRoot = this.rootIdentity.get();
            Object previousRoot = previous.rootIdentity.get();
            return currentRoot != null && previousRoot != null && currentRoot != previousRoot;
        }
    }

    /**
     * Diagnostic copy of the environmental authority kept by the publisher, compared against later
     * consumers and against the next publisher.
     */
    private record EnvironmentalCaptureAuthority(
            String acousticDomain,
            SceneCaptureAuthority scene,
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseRequired,
            Vec3 sourceWorldPosition,
            Vec3 sourceLocalPosition,
            PropellerLargeEmitterOcclusion.DirectGeometryBucket sourceGeometry,
            Vec3 listenerWorldPosition,
            Vec3 listenerLocalPosition,
            PropellerLargeEmitterOcclusion.DirectGeometryBucket listenerGeometry,
            EmitterAuthority emitter,
            boolean sourceUnderwater,
            boolean listenerUnderwater,
            long tuningGeneration) {
        static EnvironmentalCaptureAuthority capture(EpochAuthority authority) {
            // Counted as detailed work, since it is built only for rich diagnostics.
            SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
            return new EnvironmentalCaptureAuthority(authority.acousticDomain().diagnosticName(),
                    SceneCaptureAuthority.capture(authority.scene()), authority.scenePoseVersion(),
                    authority.sceneTopologyVersion(), authority.relativePoseSignature(),
                    authority.relativePoseRequired(),
                    authority.sourceWorldPosition(), authority.sourceLocalPosition(),
                    authority.sourceGeometry(), authority.listenerWorldPosition(),
                    authority.listenerLocalPosition(), authority.listenerGeometry(),
                    authority.emitter(), authority.sourceUnderwater(), authority.listenerUnderwater(),
                    authority.tuningGeneration());
        }
    }

    /**
     * Holds the geometry identity weakly, keeping its class name and identity hash so it can still
     * be reported after collection.
     */
    private record SceneCaptureAuthority(
            WeakReference<Object> geometryIdentity,
            @Nullable String geometryIdentityClass,
            int geometryIdentityHash,
            String sceneType,
            boolean sublevelAware,
            boolean providerFallback,
            String fallbackReason
    ) {
        static SceneCaptureAuthority capture(PropellerLargeEmitterOcclusion.DirectSceneAuthority authority) {
            Object identity = authority.geometryIdentity();
            // A null identity records a null class name and hash 0.
            return new SceneCaptureAuthority(
                    new WeakReference<>(identity),
                    identity == null ? null : identity.getClass().getName(),
                    identity == null ? 0 : System.identityHashCode(identity),
                    authority.sceneType(),
                    authority.sublevelAware(),
                    authority.providerFallback(),
                    authority.fallbackReason()
            );
        }
    }

    /**
     * Printable scene identity for difference records.
     */
    public record SceneIdentityDiagnostics(
            @Nullable String geometryIdentityClass,
            int geometryIdentityHash,
            String sceneType,
            boolean sublevelAware,
            boolean providerFallback,
            String fallbackReason
    ) {
    }

    /**
     * Explains why an authority was judged different. It holds a headline reason and field,
     * printable before and after values, every differing field, whether the change concerns
     * membership, and optional scene details.
     */
    public record AuthorityDifference(
            String reason,
            String firstDifferingField,
            @Nullable String previousValue,
            @Nullable String currentValue,
            List<String> allDifferingFields,
            boolean membership,
            @Nullable SceneIdentityDiagnostics previousScene,
            @Nullable SceneIdentityDiagnostics currentScene,
            @Nullable Boolean geometryIdentitySameReference
    ) {
        /**
         * Returns null unless rich diagnostics are requested, so callers must accept a null
         * difference.
         */
        @Nullable
        static AuthorityDifference of(
                String reason,
                String field,
                @Nullable Object previous,
                @Nullable Object current,
                boolean membership
        ) {
            // Counted as detailed work each time a record is built.
            if (richDiagnosticsRequested()) {
                SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
                return new AuthorityDifference(reason, field, diagnosticValue(previous), diagnosticValue(current), List.of(field), membership, null, null, null);
            }
            return null;
        }

        /**
         * Always builds a record; callers gate it on rich diagnostics themselves.
         */
        static AuthorityDifference detailed(
                String reason,
                String field,
                @Nullable Object previous,
                @Nullable Object current,
                List<String> allFields,
                boolean membership,
                @Nullable SceneIdentityDiagnostics previousScene,
                @Nullable SceneIdentityDiagnostics currentScene,
                @Nullable Boolean geometryIdentitySameReference
        ) {
            SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
            return new AuthorityDifference(
                    reason,
                    field,
                    diagnosticValue(previous),
                    diagnosticValue(current),
                    List.copyOf(allFields),
                    membership,
                    previousScene,
                    currentScene,
                    geometryIdentitySameReference
            );
        }

        /**
         * Renders a value for diagnostics. Plain values print as text, vectors by components, and
         * domains by name. Lists print up to 16 items plus a truncation count, and other objects
         * as class name and identity hash. A member key prints as its id, "@", its generation, ":"
         * and its loop kind name.
         */
        @Nullable
        private static String diagnosticValue(@Nullable Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof String string) {
                return string;
            }
            // Numbers, booleans, enums and resource locations print through String.valueOf.
            if (value instanceof Number || value instanceof Boolean || value instanceof Enum<?>
                    || value instanceof ResourceLocation) {
                return String.valueOf(value);
            }
            if (value instanceof Vec3 vec3) {
                return "x=" + vec3.x + ",y=" + vec3.y + ",z=" + vec3.z;
            }
            if (value instanceof AcousticDomainKey domain) {
                return "diagnostic_name=" + domain.diagnosticName();
            }
            if (value instanceof List<?> values) {
                StringBuilder result = new StringBuilder();
                // Twenty items print the first 16 followed by ",truncated=4".
                int limit = Math.min(16, values.size());
                for (int index = 0; index < limit; index++) {
                    if (index > 0) {
                        result.append(',');
                    }
                    Object item = values.get(index);
                    if (item instanceof MemberKey key) {
                        result.append(key.sourceId()).append('@').append(key.sourceGeneration())
                                .append(':').append(key.loopKind().name());
                    } else {
                        // Non-member items print only their class's simple name and identity hash,
                        // not their contents.
                        result.append(item == null ? "null" : item.getClass().getSimpleName())
                                .append('@').append(item == null ? 0 : Integer.toUnsignedString(System.identityHashCode(item)));
                    }
                }
                if (values.size() > limit) {
                    result.append(",truncated=").append(values.size() - limit);
                }
                return result.toString();
            }
            // Any other object is identified by class and identity hash rather than by toString.
            return value.getClass().getName() + "@" + Integer.toUnsignedString(System.identityHashCode(value));
        }
    }

    /**
     * Everything a publisher's result depends on. completeFor decides whether a publication may
     * run, and equality with the stored raw authority decides whether raw direct evidence may be
     * reused.
     */
    public record EpochAuthority(
            long stableGroupId,
            long membershipRevision,
            int canonicalSourceId,
            PropellerLoopIdentity.LoopKind canonicalLoopKind,
            @Nullable ResourceLocation canonicalSound,
            List<MemberKey> members,
            AcousticDomainKey acousticDomain,
            PropellerLargeEmitterOcclusion.DirectSceneAuthority scene,
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseRequired,
            Vec3 sourceWorldPosition,
            Vec3 sourceLocalPosition,
            PropellerLargeEmitterOcclusion.DirectGeometryBucket sourceGeometry,
            Vec3 listenerWorldPosition,
            Vec3 listenerLocalPosition,
            PropellerLargeEmitterOcclusion.DirectGeometryBucket listenerGeometry,
            EmitterAuthority emitter,
            long physicalOwnerToken,
            String sourceAcousticSpaceId,
            boolean sourceUnderwater,
            boolean listenerUnderwater,
            long tuningGeneration
    ) {
        /**
         * Sorts members and defaults a null domain and a blank space id, so authorities built by
         * different members compare equal.
         */
        public EpochAuthority {
            members = EpochRequest.sortedMembers(members);
            acousticDomain = acousticDomain == null ? AcousticDomainKey.unknown() : acousticDomain;
            sourceAcousticSpaceId = sourceAcousticSpaceId == null || sourceAcousticSpaceId.isBlank()
                    ? "unknown" : sourceAcousticSpaceId;
        }

        /**
         * Projects the identity fields into a LifecycleAuthority that holds the domain root
         * weakly.
         */
        LifecycleAuthority lifecycleAuthority() {
            return new LifecycleAuthority(
                    this.stableGroupId,
                    this.membershipRevision,
                    this.canonicalSourceId,
                    this.canonicalLoopKind,
                    this.canonicalSound,
                    this.members,
                    this.physicalOwnerToken,
                    this.sourceAcousticSpaceId,
                    DomainLifecycleAuthority.capture(this.acousticDomain)
            );
        }

        /**
         * True only when the authority is fully populated and agrees with the request. That needs
         * positive ids, revision, generations and tuning; matching canonical identity, members,
         * owner and space; finite positions; complete geometry and emitter; a known domain and
         * scene identity; a relative pose when one is required; and the same underwater flag.
         */
        boolean completeFor(EpochRequest request) {
            // A zero stable group id or membership revision, for example, makes any request fail
            // as "authority_unavailable".
            return this.stableGroupId > 0L
                    && this.membershipRevision > 0L
                    && this.canonicalSourceId == request.canonicalSourceId()
                    && this.canonicalLoopKind == request.canonicalLoopKind()
                    && Objects.equals(this.canonicalSound, request.canonicalSound())
                    && this.members.equals(request.members())
                    && this.members.stream().allMatch(member -> member.sourceGeneration() > 0L)
                    && this.members.contains(memberFor(request))
                    && this.acousticDomain.known()
                    && this.scene != null
                    && this.scene.geometryIdentity() != null
                    && (!this.relativePoseRequired || this.relativePoseSignature != Long.MIN_VALUE)
                    && isFinite(this.sourceWorldPosition)
                    && isFinite(this.sourceLocalPosition)
                    && this.sourceGeometry != null
                    && this.sourceGeometry.complete()
                    && isFinite(this.listenerWorldPosition)
                    && isFinite(this.listenerLocalPosition)
                    && this.listenerGeometry != null
                    && this.listenerGeometry.complete()
                    && this.emitter != null
                    && this.emitter.complete()
                    && this.physicalOwnerToken == request.physicalOwnerToken()
                    && Objects.equals(this.sourceAcousticSpaceId, request.sourceAcousticSpaceId())
                    && this.emitter.physicalOwnerToken() == this.physicalOwnerToken
                    && Objects.equals(this.emitter.acousticSpaceId(), this.sourceAcousticSpaceId)
                    && (this.sourceUnderwater || this.listenerUnderwater) == request.underwater()
                    && this.tuningGeneration > 0L;
        }

        /**
         * Names the first differing field in a fixed order, from group identity through ownership,
         * domain, scene, pose and geometry to tuning. Returns null when nothing differs or when
         * rich diagnostics are off.
         */
        @Nullable
        AuthorityDifference firstDifference(@Nullable EpochAuthority previous) {
            // A null previous still yields a record when diagnostics are on, so the first
            // publication is labelled "authority_unavailable".
            if (previous == null) {
                return AuthorityDifference.of("authority_unavailable", "authority", null, null, false);
            }
            if (this.stableGroupId != previous.stableGroupId) {
                return AuthorityDifference.of("group_identity_changed", "stable_group_id", previous.stableGroupId, this.stableGroupId, true);
            }
            if (this.canonicalSourceId != previous.canonicalSourceId) {
                return AuthorityDifference.of("group_identity_changed", "canonical_source_id", previous.canonicalSourceId, this.canonicalSourceId, true);
            }
            if (this.canonicalLoopKind != previous.canonicalLoopKind) {
                return AuthorityDifference.of("group_identity_changed", "canonical_loop_kind", previous.canonicalLoopKind, this.canonicalLoopKind, true);
            }
            if (!Objects.equals(this.canonicalSound, previous.canonicalSound)) {
                return AuthorityDifference.of("group_identity_changed", "canonical_sound", previous.canonicalSound, this.canonicalSound, true);
            }
            if (this.membershipRevision != previous.membershipRevision) {
                return AuthorityDifference.of("membership_revision_changed", "membership_revision", previous.membershipRevision, this.membershipRevision, true);
            }
            if (!this.members.equals(previous.members)) {
                return AuthorityDifference.of(
                        currentGenerationChanged(previous.members, this.members) ? "generation_changed" : "membership_changed",
                        currentGenerationChanged(previous.members, this.members) ? "member_generations" : "member_source_ids",
                        previous.members,
                        this.members,
                        true
                );
            }
            if (this.physicalOwnerToken != previous.physicalOwnerToken) {
                return AuthorityDifference.of("ownership_changed", "physical_owner_token", previous.physicalOwnerToken, this.physicalOwnerToken, false);
            }
            if (!Objects.equals(this.sourceAcousticSpaceId, previous.sourceAcousticSpaceId)) {
                return AuthorityDifference.of("ownership_changed", "source_acoustic_space_id", previous.sourceAcousticSpaceId, this.sourceAcousticSpaceId, false);
            }
            if (!Objects.equals(this.acousticDomain, previous.acousticDomain)) {
                return AuthorityDifference.of("acoustic_domain_changed", "acoustic_domain", previous.acousticDomain, this.acousticDomain, false);
            }
            // The scene record is compared as a whole, and sceneDifference then lists which of its
            // parts changed.
            if (!Objects.equals(this.scene, previous.scene)) {
                return sceneDifference(previous.scene, this.scene);
            }
            if (this.sceneTopologyVersion != previous.sceneTopologyVersion) return AuthorityDifference.of("topology_changed", "scene_topology_version", previous.sceneTopologyVersion, this.sceneTopologyVersion, false);
            if (this.scenePoseVersion != previous.scenePoseVersion) return AuthorityDifference.of("pose_changed", "scene_pose_version", previous.scenePoseVersion, this.scenePoseVersion, false);
            if (this.relativePoseSignature != previous.relativePoseSignature) return AuthorityDifference.of("relative_pose_changed", "relative_pose_signature", previous.relativePoseSignature, this.relativePoseSignature, false);
            if (this.relativePoseRequired != previous.relativePoseRequired) return AuthorityDifference.of("relative_pose_changed", "relative_pose_required", previous.relativePoseRequired, this.relativePoseRequired, false);
            if (!Objects.equals(this.sourceWorldPosition, previous.sourceWorldPosition)) return AuthorityDifference.of("source_geometry_changed", "source_world_position", previous.sourceWorldPosition, this.sourceWorldPosition, false);
            if (!Objects.equals(this.sourceLocalPosition, previous.sourceLocalPosition)) return AuthorityDifference.of("source_geometry_changed", "source_local_position", previous.sourceLocalPosition, this.sourceLocalPosition, false);
            if (!Objects.equals(this.sourceGeometry, previous.sourceGeometry)) return AuthorityDifference.of("source_geometry_changed", "source_geometry", previous.sourceGeometry, this.sourceGeometry, false);
            if (!Objects.equals(this.listenerWorldPosition, previous.listenerWorldPosition)) return AuthorityDifference.of("listener_geometry_changed", "listener_world_position", previous.listenerWorldPosition, this.listenerWorldPosition, false);
            if (!Objects.equals(this.listenerLocalPosition, previous.listenerLocalPosition)) return AuthorityDifference.of("listener_geometry_changed", "listener_local_position", previous.listenerLocalPosition, this.listenerLocalPosition, false);
            if (!Objects.equals(this.listenerGeometry, previous.listenerGeometry)) return AuthorityDifference.of("listener_geometry_changed", "listener_geometry", previous.listenerGeometry, this.listenerGeometry, false);
            if (!Objects.equals(this.emitter, previous.emitter)) return AuthorityDifference.of("emitter_geometry_changed", "emitter_geometry", previous.emitter, this.emitter, false);
            if (this.sourceUnderwater != previous.sourceUnderwater) return AuthorityDifference.of("underwater_changed", "source_underwater", previous.sourceUnderwater, this.sourceUnderwater, false);
            if (this.listenerUnderwater != previous.listenerUnderwater) return AuthorityDifference.of("underwater_changed", "listener_underwater", previous.listenerUnderwater, this.listenerUnderwater, false);
            if (this.tuningGeneration != previous.tuningGeneration) return AuthorityDifference.of("tuning_changed", "tuning_generation", previous.tuningGeneration, this.tuningGeneration, false);
            return null;
        }
    }

    /**
     * Compares a stored environmental capture with a live authority, listing every changed field
     * with the first as headline. Returns null when diagnostics are off, when there is no capture,
     * or when nothing changed. A missing live authority yields an
     * "environmental_authority_unavailable" record.
     */
    @Nullable
    private static AuthorityDifference environmentalDifference(
            @Nullable EnvironmentalCaptureAuthority previous,
            @Nullable EpochAuthority current,
            String reason
    ) {
        if (!richDiagnosticsRequested()) {
            return null;
        }
        // A missing live authority is reported even when no capture exists.
        if (current == null) {
            return AuthorityDifference.detailed(
                    "environmental_authority_unavailable",
                    "authority",
                    previous,
                    null,
                    List.of("authority"),
                    false,
                    sceneDiagnostics(previous == null ? null : previous.scene()),
                    null,
                    null
            );
        }
        // Without a capture there is nothing to compare field by field.
        if (previous == null) {
            return null;
        }
        ArrayList<String> fields = new ArrayList<>();
        Object firstPrevious = null;
        Object firstCurrent = null;
        String firstField = null;

        // The capture kept only the domain's diagnostic name, so domains are compared by name
        // here.
        if (!Objects.equals(current.acousticDomain().diagnosticName(), previous.acousticDomain())) {
            fields.add("acoustic_domain");
            firstField = "acoustic_domain";
            firstPrevious = previous.acousticDomain();
            firstCurrent = current.acousticDomain();
        }
        SceneCaptureAuthority previousScene = previous.scene();
        PropellerLargeEmitterOcclusion.DirectSceneAuthority currentScene = current.scene();
        Object currentIdentity = currentScene == null ? null : currentScene.geometryIdentity();
        // A collected geometry identity reads as null, and then differs from any live one.
        Object previousIdentity = previousScene == null ? null : previousScene.geometryIdentity().get();
        // Reference sameness is reported only when both identities are alive.
        Boolean sameIdentityReference = previousIdentity != null && currentIdentity != null
                ? previousIdentity == currentIdentity : null;
        boolean sameIdentityValue = Objects.equals(previousIdentity, currentIdentity);
        // A missing scene on either side also lists every scene field as changed.
        if (previousScene == null || currentScene == null || !sameIdentityValue) {
            if (firstField == null) {
                firstField = "scene.geometry_identity";
                firstPrevious = previousScene == null ? null
                        : previousScene.geometryIdentityClass() + "@"
                        + Integer.toUnsignedString(previousScene.geometryIdentityHash());
                firstCurrent = currentIdentity == null ? null
                        : currentIdentity.getClass().getName() + "@"
                        + Integer.toUnsignedString(System.identityHashCode(currentIdentity));
            }
            fields.add("scene.geometry_identity");
        }
        if (previousScene == null || currentScene == null
                || !Objects.equals(previousScene.sceneType(), currentScene.sceneType())) {
            if (firstField == null) {
                firstField = "scene.type";
                firstPrevious = previousScene == null ? null : previousScene.sceneType();
                firstCurrent = currentScene == null ? null : currentScene.sceneType();
            }
            fields.add("scene.type");
        }
        if (previousScene == null || currentScene == null
                || previousScene.sublevelAware() != currentScene.sublevelAware()) {
            if (firstField == null) {
                firstField = "scene.sublevel_aware";
                firstPrevious = previousScene == null ? null : previousScene.sublevelAware();
                firstCurrent = currentScene == null ? null : currentScene.sublevelAware();
            }
            fields.add("scene.sublevel_aware");
        }
        if (previousScene == null || currentScene == null
                || previousScene.providerFallback() != currentScene.providerFallback()) {
            if (firstField == null) {
                firstField = "scene.provider_fallback";
                firstPrevious = previousScene == null ? null : previousScene.providerFallback();
                firstCurrent = currentScene == null ? null : currentScene.providerFallback();
            }
            fields.add("scene.provider_fallback");
        }
        if (previousScene == null || currentScene == null
                || !Objects.equals(previousScene.fallbackReason(), currentScene.fallbackReason())) {
            if (firstField == null) {
                firstField = "scene.fallback_reason";
                firstPrevious = previousScene == null ? null : previousScene.fallbackReason();
                firstCurrent = currentScene == null ? null : currentScene.fallbackReason();
            }
            fields.add("scene.fallback_reason");
        }

        // Each row holds a field name, the captured value and the live value; primitives are boxed
        // and compared with Objects.equals.
        Object[][] comparisons = {
                {"scene_topology_version", previous.sceneTopologyVersion(), current.sceneTopologyVersion()},
                {"scene_pose_version", previous.scenePoseVersion(), current.scenePoseVersion()},
                {"relative_pose_signature", previous.relativePoseSignature(), current.relativePoseSignature()},
                {"relative_pose_required", previous.relativePoseRequired(), current.relativePoseRequired()},
                {"source_world_position", previous.sourceWorldPosition(), current.sourceWorldPosition()},
                {"source_local_position", previous.sourceLocalPosition(), current.sourceLocalPosition()},
                {"source_geometry", previous.sourceGeometry(), current.sourceGeometry()},
                {"listener_world_position", previous.listenerWorldPosition(), current.listenerWorldPosition()},
                {"listener_local_position", previous.listenerLocalPosition(), current.listenerLocalPosition()},
                {"listener_geometry", previous.listenerGeometry(), current.listenerGeometry()},
                {"emitter_geometry", previous.emitter(), current.emitter()},
                {"source_underwater", previous.sourceUnderwater(), current.sourceUnderwater()},
                {"listener_underwater", previous.listenerUnderwater(), current.listenerUnderwater()},
                {"tuning_generation", previous.tuningGeneration(), current.tuningGeneration()},
        };
        // Rows are scanned in table order, so the first changed row becomes the headline unless a
        // domain or scene field already took it.
        for (Object[] comparison : comparisons) {
            if (!Objects.equals(comparison[1], comparison[2])) {
                String field = (String) comparison[0];
                if (firstField == null) {
                    firstField = field;
                    firstPrevious = comparison[1];
                    firstCurrent = comparison[2];
                }
                fields.add(field);
            }
        }
        // Nothing changed, so no record is built.
        if (fields.isEmpty()) {
            return null;
        }
        return AuthorityDifference.detailed(
                reason,
                firstField,
                firstPrevious,
                firstCurrent,
                List.copyOf(fields),
                false,
                sceneDiagnostics(previousScene),
                sceneDiagnostics(currentScene),
                sameIdentityReference
        );
    }

    /**
     * Reports a stored scene capture using the class name and hash saved at capture time.
     */
    @Nullable
    private static SceneIdentityDiagnostics sceneDiagnostics(@Nullable SceneCaptureAuthority scene) {
        if (scene == null) {
            return null;
        }
        return new SceneIdentityDiagnostics(
                scene.geometryIdentityClass(),
                scene.geometryIdentityHash(),
                scene.sceneType(),
                scene.sublevelAware(),
                scene.providerFallback(),
                scene.fallbackReason()
        );
    }

    /**
     * Reports a live scene, reading the class and identity hash from its current identity.
     */
    @Nullable
    private static SceneIdentityDiagnostics sceneDiagnostics(
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority scene
    ) {
        if (scene == null) {
            return null;
        }
        Object identity = scene.geometryIdentity();
        return new SceneIdentityDiagnostics(
                identity == null ? null : identity.getClass().getName(),
                identity == null ? 0 : System.identityHashCode(identity),
                scene.sceneType(),
                scene.sublevelAware(),
                scene.providerFallback(),
                scene.fallbackReason()
        );
    }

    /**
     * Lists which scene fields changed between two live scene authorities, or reports that one
     * side is absent. Returns null when diagnostics are off or nothing differs.
     */
    @Nullable
    private static AuthorityDifference sceneDifference(
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority previous,
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority current
    ) {
        if (!richDiagnosticsRequested()) {
            return null;
        }
        // A missing side yields a single "scene.authority" field instead of a field-by-field list.
        if (previous == null || current == null) {
            return AuthorityDifference.detailed(
                    "scene_identity_changed",
                    "scene.authority",
                    previous,
                    current,
                    List.of("scene.authority"),
                    false,
                    sceneDiagnostics(previous),
                    sceneDiagnostics(current),
                    null
            );
        }
        ArrayList<String> fields = new ArrayList<>(5);
        Object firstPrevious = null;
        Object firstCurrent = null;
        String firstField = null;
        // Identity is compared with equals here, while the record's last argument reports
        // reference sameness separately.
        if (!Objects.equals(previous.geometryIdentity(), current.geometryIdentity())) {
            fields.add("scene.geometry_identity");
            firstField = "scene.geometry_identity";
            firstPrevious = previous.geometryIdentity();
            firstCurrent = current.geometryIdentity();
        }
        if (!Objects.equals(previous.sceneType(), current.sceneType())) {
            if (firstField == null) {
                firstField = "scene.type";
                firstPrevious = previous.sceneType();
                firstCurrent = current.sceneType();
            }
            fields.add("scene.type");
        }
        if (previous.sublevelAware() != current.sublevelAware()) {
            if (firstField == null) {
                firstField = "scene.sublevel_aware";
                firstPrevious = previous.sublevelAware();
                firstCurrent = current.sublevelAware();
            }
            fields.add("scene.sublevel_aware");
        }
        if (previous.providerFallback() != current.providerFallback()) {
            if (firstField == null) {
                firstField = "scene.provider_fallback";
                firstPrevious = previous.providerFallback();
                firstCurrent = current.providerFallback();
            }
            fields.add("scene.provider_fallback");
        }
        if (!Objects.equals(previous.fallbackReason(), current.fallbackReason())) {
            if (firstField == null) {
                firstField = "scene.fallback_reason";
                firstPrevious = previous.fallbackReason();
                firstCurrent = current.fallbackReason();
            }
            fields.add("scene.fallback_reason");
        }
        return fields.isEmpty() ? null : AuthorityDifference.detailed(
                "scene_identity_changed",
                firstField,
                firstPrevious,
                firstCurrent,
                List.copyOf(fields),
                false,
                sceneDiagnostics(previous),
                sceneDiagnostics(current),
                previous.geometryIdentity() == current.geometryIdentity()
        );
    }

    /**
     * Direct-path baseline; valid requires both values to be finite and within [0, 1].
     */
    public record EnvironmentalDirectBaseline(float cutoff, float gain) {
        public boolean valid() {
            return Float.isFinite(cutoff) && Float.isFinite(gain)
                    && cutoff >= 0.0F && cutoff <= 1.0F
                    && gain >= 0.0F && gain <= 1.0F;
        }
    }

	/**
	 * Result of acquire: the lent or published snapshot, why it was chosen, its age, member counts
	 * and any authority differences. Failed leases have no snapshot.
	 */
	public record ControlLease(
		@Nullable ControlSnapshot snapshot,
		boolean published,
		String decisionReason,
		long ageTicks,
		long ageMillis,
		AcquisitionDisposition disposition,
		@Nullable String hardInvalidationReason,
		@Nullable AuthorityDifference hardLifecycleDifference,
		@Nullable AuthorityDifference consumerEnvironmentalDifference,
		@Nullable AuthorityDifference previousCadenceEnvironmentalDifference,
		int expectedMemberCount,
		int consumedMemberCountBefore,
		int consumedMemberCountAfter
	) {
		/** Authority difference that explains the decision; hard lifecycle wins over the consumer environmental one. */
		public @Nullable AuthorityDifference authorityDifference() {
			return hardLifecycleDifference != null ? hardLifecycleDifference : consumerEnvironmentalDifference;
		}

		/**
		 * Copies the lease with a different snapshot and keeps every decision field.
		 */
		public ControlLease withSnapshot(ControlSnapshot value) {
			return new ControlLease(value, published, decisionReason, ageTicks, ageMillis, disposition,
				hardInvalidationReason, hardLifecycleDifference, consumerEnvironmentalDifference,
				previousCadenceEnvironmentalDifference, expectedMemberCount, consumedMemberCountBefore,
				consumedMemberCountAfter);
		}
	}

	/**
	 * Bounded record of one transport failure, with its validation issue codes and a filtered application stack.
	 */
	public record TransportFailure(
		String groupId,
		long gameTime,
		long monotonicNanos,
		int publisherSourceId,
		long publisherGeneration,
		int canonicalSourceId,
		PropellerLoopIdentity.LoopKind canonicalLoopKind,
		long transportInputFingerprint,
		long authorityFingerprint,
		TransportStage stage,
		TransportFailureKind kind,
		List<String> validationIssueCodes,
		@Nullable PropellerGroupTransportControl.ValidationEvidence validationEvidence,
		@Nullable String exceptionClass,
		@Nullable String exceptionMessage,
		long stackFingerprint,
		List<String> applicationStack,
		long previousControlAgeTicks,
		long previousControlAgeMillis,
		boolean previousAuthorityMatched,
		boolean holdPreviouslyConsumed,
		TransportDisposition disposition
	) {
		/**
		 * Null lists become empty, and both lists are copied.
		 */
		public TransportFailure {
			validationIssueCodes = List.copyOf(validationIssueCodes == null ? List.of() : validationIssueCodes);
			applicationStack = List.copyOf(applicationStack == null ? List.of() : applicationStack);
		}

		/**
		 * Records one failure. The stack is filtered to application frames and at most 12 are
		 * kept, while the stack fingerprint covers every application frame.
		 */
		private static TransportFailure capture(
			ControlSnapshot snapshot,
			TransportStage stage,
			TransportFailureKind kind,
			@Nullable PropellerGroupTransportControl.ValidationResult validation,
			@Nullable Throwable throwable,
			long ageTicks,
			long ageMillis,
			boolean authorityMatched,
			boolean holdConsumed,
			TransportDisposition disposition
		) {
			Throwable safe = throwable;
			ArrayList<String> frames = new ArrayList<>();
			// Fixed seed, so a validation failure with no throwable records this same fingerprint
			// every time.
			long stackHash = -3750763034362895579L;
			if (safe != null) {
				int retained = 0;
				for (StackTraceElement element : safe.getStackTrace()) {
					String className = element.getClassName();
					// Platform frames are skipped, both in the kept list and in the fingerprint.
					if (className.startsWith("java.") || className.startsWith("jdk.") || className.startsWith("sun.")) continue;
					String frame = className + "." + element.getMethodName() + "("
						+ (element.getFileName() == null ? "Unknown" : element.getFileName()) + ":" + element.getLineNumber() + ")";
					stackHash = mix(stackHash, frame);
					// The post-increment keeps frames 0 through 11, while the hash above already
					// covers the rest.
					if (retained++ < 12) frames.add(frame);
				}
				// When every frame is a platform frame, the exception's class name is recorded as
				// the only frame.
				if (frames.isEmpty()) {
					String frame = safe.getClass().getName();
					stackHash = mix(stackHash, frame);
					frames.add(frame);
				}
			}
			// Issue codes are deduplicated, sorted and capped at 32.
			List<String> issueCodes = validation == null ? List.of()
				: validation.issues().stream().map(Enum::name).distinct().sorted().limit(32L).toList();
			// Times come from the failing snapshot's publication, not the moment the failure
			// occurred.
			return new TransportFailure(snapshot.groupId(), snapshot.publishedGameTime(), snapshot.publishedNanos(),
				snapshot.publisherSourceId(), snapshot.publisherGeneration(), snapshot.canonicalSourceId(),
				snapshot.canonicalLoopKind(), PropellerGroupControlEpoch.transportInputFingerprint(snapshot), PropellerGroupControlEpoch.authorityFingerprint(snapshot),
				stage, kind, issueCodes, validation == null ? null : validation.evidence(),
				safe == null ? null : safe.getClass().getName(),
				safe == null || safe.getMessage() == null ? null : boundedMessage(safe.getMessage()),
				stackHash, frames, ageTicks, ageMillis, authorityMatched, holdConsumed, disposition);
		}
	}

	/**
	 * Immutable record of one epoch: identity, timing, member list, the publisher's shared inputs
	 * and diagnostic fingerprints. Once a build has run, it also holds the transport control and
	 * its disposition.
	 */
	public record ControlSnapshot(
		String strategy,
		String groupId,
		long epochId,
		long publishedGameTime,
		long publishedNanos,
		int publisherSourceId,
		long publisherGeneration,
		int canonicalSourceId,
		PropellerLoopIdentity.LoopKind canonicalLoopKind,
		@Nullable ResourceLocation canonicalSound,
		List<MemberKey> members,
		Vec3 listenerPosition,
		ListenerAnchorEvidence listenerAnchor,
		long scenePoseVersion,
		long sceneTopologyVersion,
		long relativePoseSignature,
		String acousticDomain,
		long physicalOwnerToken,
		boolean underwater,
		EmitterGeometry emitterGeometry,
		double centerOcclusion,
		double blockedOcclusion,
		@Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
		@Nullable PropellerOutsideExposure.ShelterResult listenerShelter,
		SoundSource environmentalCategory,
		EnvironmentalDirectBaseline environmentalDirectBaseline,
		PropellerLargeEmitterOcclusion.Result directVisibility,
		PropellerObstructedPath.RouteResult rawRouteEvidence,
		List<PropellerExteriorReceiverVoicing.Observation> exteriorReceiverVoicing,
		List<DirectBlockerSnapshot> directBlockers,
		long directVisibilityFingerprint,
		long rawRouteEvidenceFingerprint,
		@Nullable PropellerGroupTransportControl transportControl,
		long transportControlFingerprint,
		@Nullable TransportDisposition transportDisposition,
		@Nullable String transportReason,
		@Nullable TransportFailure transportFailure
	) {
		/**
		 * Lists are copied. members and directBlockers must be non-null, while a null voicing list
		 * becomes empty.
		 */
		public ControlSnapshot {
			members = List.copyOf(members);
			exteriorReceiverVoicing = List.copyOf(exteriorReceiverVoicing == null ? List.of() : exteriorReceiverVoicing);
			directBlockers = List.copyOf(directBlockers);
		}

		/**
		 * Copies every field and attaches the transport control and its fingerprint; the control
		 * must be non-null, because its fingerprint is read.
		 */
		ControlSnapshot withTransportControl(
			PropellerGroupTransportControl control,
			TransportDisposition disposition,
			String reason,
			@Nullable TransportFailure failure
		) {
			return new ControlSnapshot(strategy, groupId, epochId, publishedGameTime, publishedNanos,
				publisherSourceId, publisherGeneration, canonicalSourceId, canonicalLoopKind, canonicalSound, members,
				listenerPosition, listenerAnchor, scenePoseVersion, sceneTopologyVersion, relativePoseSignature,
				acousticDomain, physicalOwnerToken, underwater, emitterGeometry, centerOcclusion, blockedOcclusion,
				listenerExposure, listenerShelter, environmentalCategory, environmentalDirectBaseline,
				directVisibility, rawRouteEvidence, exteriorReceiverVoicing, directBlockers, directVisibilityFingerprint,
				rawRouteEvidenceFingerprint, control, control.fingerprint(), disposition, reason, failure);
		}
	}

    /**
     * Where the listener was resolved in acoustic space, and whether the resolution was exact or a
     * fallback.
     */
    public record ListenerAnchorEvidence(boolean available,
                                         Vec3 trueListenerPosition,
                                         Vec3 resolvedWorldPosition,
                                         Vec3 resolvedLocalPosition,
                                         String acousticSpace,
                                         BlockPos block,
                                         int component,
                                         boolean exact,
                                         boolean fallback,
                                         String reason,
                                         double displacement) {
        /**
         * Builds an unavailable anchor that keeps the true listener position, zeros the rest, and
         * uses component -1.
         */
        public static ListenerAnchorEvidence unavailable(String reason, Vec3 listenerPosition) {
            return new ListenerAnchorEvidence(false, listenerPosition, Vec3.ZERO, Vec3.ZERO,
                    "unknown", BlockPos.ZERO, -1, false, false, reason, 0.0D);
        }
    }

	/**
	 * Emitter geometry resolved in the receiver-local space: physical center, sample center, axis and sample points.
	 */
	public record LocalReceiverEmitter(
		Vec3 physicalCenter,
		Vec3 sampleCenter,
		Vec3 axis,
		List<Vec3> points
	) {
		/**
		 * Copies the sample points.
		 */
		public LocalReceiverEmitter {
			points = List.copyOf(points);
		}
	}

	/**
	 * Emitter geometry stored in the snapshot. Route sample points and weights are parallel lists,
	 * which SharedInputs.validFor requires to be the same length.
	 */
	public record EmitterGeometry(
		Vec3 center,
		Vec3 sampleCenter,
		Vec3 axis,
		double radius,
		boolean largeEmitter,
		double rpm,
		String acousticSpaceId,
		long physicalOwnerToken,
		PropellerLargeEmitterOcclusion.DirectSamplePattern directSamplePattern,
		List<Vec3> routeSamplePoints,
		List<Double> routeSampleWeights,
		@Nullable LocalReceiverEmitter localReceiverEmitter
	) {
		/**
		 * A missing sample center falls back to the center, a missing pattern to the empty one,
		 * missing lists to empty lists, and a null space id to "unknown".
		 */
		public EmitterGeometry {
			sampleCenter = sampleCenter == null ? center : sampleCenter;
			directSamplePattern = directSamplePattern == null
				? PropellerLargeEmitterOcclusion.DirectSamplePattern.empty() : directSamplePattern;
			routeSamplePoints = List.copyOf(routeSamplePoints == null ? List.of() : routeSamplePoints);
			routeSampleWeights = List.copyOf(routeSampleWeights == null ? List.of() : routeSampleWeights);
			acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
		}

		/**
		 * Without a local receiver emitter.
		 */
		public EmitterGeometry(
			Vec3 center,
			Vec3 sampleCenter,
			Vec3 axis,
			double radius,
			boolean largeEmitter,
			double rpm,
			String acousticSpaceId,
			long physicalOwnerToken,
			PropellerLargeEmitterOcclusion.DirectSamplePattern directSamplePattern,
			List<Vec3> routeSamplePoints,
			List<Double> routeSampleWeights
		) {
			this(center, sampleCenter, axis, radius, largeEmitter, rpm, acousticSpaceId, physicalOwnerToken,
				directSamplePattern, routeSamplePoints, routeSampleWeights, null);
		}

		/**
		 * Sample center equals center, and the direct sample pattern is empty.
		 */
		public EmitterGeometry(
			Vec3 center,
			Vec3 axis,
			double radius,
			boolean largeEmitter,
			double rpm,
			String acousticSpaceId,
			long physicalOwnerToken,
			List<Vec3> routeSamplePoints,
			List<Double> routeSampleWeights
		) {
			this(center, center, axis, radius, largeEmitter, rpm, acousticSpaceId, physicalOwnerToken,
				PropellerLargeEmitterOcclusion.DirectSamplePattern.empty(), routeSamplePoints, routeSampleWeights);
		}

		/**
		 * Sample center equals center.
		 */
		public EmitterGeometry(
			Vec3 center,
			Vec3 axis,
			double radius,
			boolean largeEmitter,
			double rpm,
			String acousticSpaceId,
			long physicalOwnerToken,
			PropellerLargeEmitterOcclusion.DirectSamplePattern directSamplePattern,
			List<Vec3> routeSamplePoints,
			List<Double> routeSampleWeights
		) {
			this(center, center, axis, radius, largeEmitter, rpm, acousticSpaceId, physicalOwnerToken,
				directSamplePattern, routeSamplePoints, routeSampleWeights);
		}
	}

	/**
	 * A monitored group's id, with each member source mapped to its generation.
	 */
	public record ReflectionMonitorGroup(String group, Map<Integer, Long> members) {
	}

	/** Returns the group holding the given source generation, only when every member of it is still current. */
	public static @Nullable ReflectionMonitorGroup reflectionMonitorGroup(int source, long generation) {
		// A stale generation finds nothing.
		if (!AudioSourceLifecycle.isCurrentGeneration(source, generation)) return null;
		PropellerLoopIdentity.Snapshot physicalGroup = PropellerLoopIdentity.snapshotFor(source);
		// Groups are locked one at a time, so the search sees each group consistently but not the
		// map as a whole.
		for (var entry : GROUPS.entrySet()) {
			synchronized (entry.getValue()) {
				// When the source has a groupable identity, only the group named by that identity
				// is considered; otherwise every group is searched.
				if (physicalGroup.groupable() && !physicalGroup.groupIdText().equals(entry.getKey())) continue;
				ControlSnapshot snapshot = entry.getValue().snapshot;
				if (snapshot == null) continue;
				if (snapshot.members().stream().noneMatch(member ->
					member.sourceId() == source && member.sourceGeneration() == generation)) continue;
				var members = new java.util.LinkedHashMap<Integer, Long>();
				for (MemberKey member : snapshot.members()) {
					// One non-current member voids the whole result.
					if (!AudioSourceLifecycle.isCurrentGeneration(member.sourceId(), member.sourceGeneration())) return null;
					members.put(member.sourceId(), member.sourceGeneration());
				}
				// Copied, so later lifecycle changes do not alter the returned map.
				return new ReflectionMonitorGroup(entry.getKey(), Map.copyOf(members));
			}
		}
		return null;
	}

	/**
	 * Lists at most 20 groups whose members are all current and still belong to that group id.
	 * Returns a single placeholder line when none qualify.
	 */
	public static List<String> reflectionMonitorGroups() {
		ArrayList<String> lines = new ArrayList<>();
		for (var entry : GROUPS.entrySet()) {
			// Stops at 20 lines to bound the output.
			if (lines.size() == 20) break;
			ControlSnapshot snapshot;
			synchronized (entry.getValue()) {
				snapshot = entry.getValue().snapshot;
			}
			if (snapshot == null || snapshot.members().isEmpty()) continue;
			// A groupable member must still map to this group id; an ungroupable member only needs
			// to be current.
			boolean current = snapshot.members().stream().allMatch(member ->
				AudioSourceLifecycle.isCurrentGeneration(member.sourceId(), member.sourceGeneration())
					&& (!PropellerLoopIdentity.snapshotFor(member.sourceId()).groupable()
					|| PropellerLoopIdentity.snapshotFor(member.sourceId()).groupIdText().equals(entry.getKey())));
			if (current) {
				lines.add("group=" + entry.getKey() + " components=" + snapshot.members().stream()
					.map(member -> member.sourceId() + "@" + member.sourceGeneration() + " " + member.loopKind()).toList());
			}
		}
		// The placeholder line keeps the result non-empty for display.
		return lines.isEmpty() ? List.of("No current propeller groups") : List.copyOf(lines);
	}

	/**
	 * Allows a physical transfer only when the target power does not exceed the power confirmed for the
	 * preceding, recent and compatible presentation.
	 */
	public static boolean permitsPhysicalTransfer(ControlSnapshot current,
		PropellerExposureRecovery.RecoveryAllocation allocation, List<MultipathRouteSearch.Candidate> selected) {
		// The allocation must be owned by transport with perceptual policy applied. It must have
		// no recoverable power and a positive target power, and consist of physical contributions
		// only.
		if (!allocation.transportOwned() || !allocation.perceptualOwnership().perceptualPolicyApplied()
			|| allocation.recoverablePower() > 1.0e-9d
			|| allocation.targetPower() <= 1.0e-9d
			|| !PropellerExposureRecovery.onlyPhysicalContributions(allocation, selected)) return false;
		GroupState state = GROUPS.get(current.groupId());
		if (state == null) return false;
		synchronized (state) {
			LastSuccessfulTransportControl last = state.transport.lastSuccessfulTransportControl();
			// The previous control must match the group and have a presentation. It must be at
			// most 7 ticks older than the current snapshot, not newer, and have been published
			// within the handoff window.
			if (last == null || !compatiblePreviousPresentation(last, current)
				|| last.control().groupPresentation() == null
				|| current.publishedGameTime() < last.snapshot().publishedGameTime()
				|| current.publishedGameTime() - last.snapshot().publishedGameTime() > 7L
				|| !recent(PropellerDirectClearingResponse.nowNanos(), last.snapshot().publishedNanos())) return false;
			MultipathAudioRenderer.GroupPresentation preceding = last.control().groupPresentation();
			// Every route of the preceding presentation must be selected and backed by a physical
			// portal route with the same id.
			if (preceding.routes().stream().anyMatch(route -> !route.selected()
				|| last.control().routes().stream().noneMatch(control -> control.routeId().equals(route.routeId())
					&& control.physicalPortalRole()))) return false;
			// Stays 0 unless a confirmation below supplies a power, in which case only a zero
			// target could pass.
			double previousPower = 0.0d;
			PhysicalConfirmation physical = state.physicalConfirmation;
			DirectConfirmation direct = state.directConfirmation;
			long now = PropellerDirectClearingResponse.nowNanos();
			// The target may not exceed the power confirmed for the preceding presentation; equality is allowed.
			if (physical != null && physical.presentation() == preceding && recent(now, physical.nanos())) {
				previousPower = MultipathAudioRenderer.currentHandoffContext(physical.sourceId(), physical.generation(),
					physical.contextEpoch()) ? physical.power() : 0.0d;
			} else if (preceding.routes().isEmpty() && direct != null && direct.presentation() == preceding
				&& recent(now, direct.nanos()) && direct.contextEpoch() == MultipathAudioRenderer.currentContextEpoch()) {
				previousPower = Math.pow(direct.value().gain(), 2.0d);
			}
			// With a confirmed power of 0.25, a target of 0.25 is allowed, while 0.2500001 is
			// refused because it exceeds the 2e-8 tolerance.
			return allocation.targetPower() <= previousPower + 2.0e-8d;
		}
	}

	/** True when {@code then} is not after {@code now} and at most 350 ms before it. */
	private static boolean recent(long now, long then) {
		return now >= then && now - then <= HANDOFF_MAX_NANOS;
	}

    /**
     * Returns the stable id of the single incoming route when a recent confirmed physical
     * presentation and measured exterior receiver evidence can seed it, otherwise null.
     */
    private static @Nullable String entryScalarSeedRoute(GroupState state, ControlSnapshot current,
            PropellerGroupTransportControl.Draft draft) {
        // Seeding applies only to a current physical transfer with one route, when the direct
        // visibility was sampled and none of its samples were open.
        if (draft.physicalTransfer() == null || !draft.physicalTransfer().currentConfiguration()
                || draft.renderPlan().routes().size() != 1 || !current.directVisibility().applied()
                || current.directVisibility().samples() <= 0
                || current.directVisibility().openSampleCount() != 0) return null;
        var last = state.transport.lastSuccessfulTransportControl();
        var physical = state.physicalConfirmation;
        var direct = state.directConfirmation;
        long now = PropellerDirectClearingResponse.nowNanos();
        // The previous build must have had open samples, recoverable power, and a single physical
        // route without transfer. Physical and direct confirmations of that presentation must come
        // from one source, generation and context. Both must be recent and spectrally compatible,
        // and the confirmed direct cutoff must exceed the draft's.
        if (last == null || physical == null || direct == null
                || !compatiblePreviousPresentation(last, current)
                || last.snapshot().directVisibility().openSampleCount() <= 0
                || last.control().recoveryAllocation().recoverablePower() <= 1.0e-9
                || last.control().groupPresentation() == null
                || last.control().groupPresentation().transfer() != null
                || last.control().renderPlan().routes().size() != 1
                || !last.control().onlyPhysicalContributions()
                || physical.presentation() != last.control().groupPresentation()
                || direct.presentation() != physical.presentation()
                || direct.sourceId() != physical.sourceId()
                || direct.generation() != physical.generation()
                || direct.contextEpoch() != physical.contextEpoch()
                || !recent(now, physical.nanos()) || !recent(now, direct.nanos())
                || physical.spectralDomain() == null
                || !MultipathAudioRenderer.currentHandoffContext(physical.sourceId(),
                        physical.generation(), physical.contextEpoch())
                || !MultipathAudioRenderer.compatibleHandoffDomain(
                        physical.sourceId(), physical.generation(), physical.spectralDomain())
                || !(draft.environmentalDirectCutoff() < direct.value().cutoff())) return null;
        // getFirst is valid here because both render plans were checked to hold exactly one route.
        var incoming = draft.renderPlan().routes().getFirst();
        var route = incoming.candidate();
        var previousRoute = last.control().renderPlan().routes().getFirst().candidate();
        // The state actually presented when the physical confirmation was made; null when that
        // route was not part of it.
        var presented = physical.presentation().stateAt(route.stableId(), physical.nanos());
        // The incoming route's cutoff capped by the spectral ceiling, computed as in
        // advanceGroupPresentation.
        double hf = Math.min(incoming.routeCutoff(),
                draft.farFieldCutoffMultiplier() * draft.distantTerrainCutoffMultiplier());
        // The route must be louder and brighter than what was presented. Neither route may have
        // excess length, the route must be a proven physical exterior, and it must use the same
        // canonical aperture as before.
        if (presented == null || !(presented.gain() > 0.0)
                || !(incoming.gain() > presented.gain())
                || !(hf > draft.environmentalDirectCutoff())
                || !(hf > presented.cutoff()) || route.excessLength() != 0.0
                || previousRoute.excessLength() != 0.0
                || !PropellerExposureRecovery.isProvenPhysicalExterior(route)
                || !Objects.equals(route.exteriorEvidence().canonicalAperture()
                        .canonicalApertureId(), previousRoute.exteriorEvidence()
                        .canonicalAperture().canonicalApertureId())) return null;
        // Seeds the route only with a fresh, measured exterior receiver observation for it. The
        // observation's key must match this group's source, multipath group, domain, host space,
        // owner, aperture and exact member generations.
        for (var observation : current.exteriorReceiverVoicing()) {
            var key = observation.key();
            // Observations from 0 to 10 ticks before publication count; a future tick gives a
            // negative age and is skipped.
            long age = current.publishedGameTime() - observation.producedTick();
            if (!route.stableId().equals(observation.routeId()) || !observation.available()
                    || observation.fallback() || !"measured".equals(observation.reason())
                    || age < 0L || age > 10L
                    || observation.totalDirectSamples() <= 0
                    || observation.completedDirectSamples()
                            != observation.totalDirectSamples()
                    || observation.completedExposureDirections() <= 0
                    || observation.worldReceiver() == null
                    || !Double.isFinite(observation.exteriorReceiverHf())
                    || observation.finalRouteHf() < hf || key == null
                    || key.sourceId() != current.canonicalSourceId()
                    || !Objects.equals(key.groupId(), state.multipathGroupId)
                    || !Objects.equals(key.domain(), current.acousticDomain())
                    || !Objects.equals(key.sourceHost(), current.emitterGeometry().acousticSpaceId())
                    || key.physicalOwnerToken() != current.physicalOwnerToken()
                    || !Objects.equals(key.apertureLifecycle(),
                            route.exteriorEvidence().canonicalAperture().canonicalApertureId())
                    || key.members().size() != current.members().size()
                    || current.members().stream().anyMatch(member -> !Objects.equals(
                            key.members().get(member.sourceId()), member.sourceGeneration()))
                    || !Objects.equals(key.members().get(key.sourceId()),
                            key.sourceGeneration())) continue;
            // The first qualifying observation is enough.
            return route.stableId();
        }
        return null;
    }

    /**
     * Whether a previous control belongs to the same group context: group, domain, owner,
     * canonical source and sound, and members.
     */
    private static boolean compatiblePreviousPresentation(LastSuccessfulTransportControl last,
            ControlSnapshot current) {
        var previous = last.snapshot();
        return Objects.equals(previous.groupId(), current.groupId())
                && Objects.equals(previous.acousticDomain(), current.acousticDomain())
                && previous.physicalOwnerToken() == current.physicalOwnerToken()
                && previous.canonicalSourceId() == current.canonicalSourceId()
                && Objects.equals(previous.canonicalSound(), current.canonicalSound())
                && previous.members().equals(current.members());
    }

    /**
     * Drops the group's physical confirmation; a null or unknown id does nothing.
     */
    public static void invalidatePhysicalConfirmation(@Nullable String groupId) {
        var state = groupId == null ? null : GROUPS.get(groupId);
        if (state != null) synchronized (state) { state.physicalConfirmation = null; }
    }

    /**
     * True when the group's live control is a published or reused one whose presentation is this
     * exact object, and the caller is a current member. Held and direct-only controls never
     * qualify.
     */
    public static boolean ownsPresentation(String groupId, int sourceId, long generation,
            MultipathAudioRenderer.GroupPresentation presentation) {
        var state = groupId == null ? null : GROUPS.get(groupId);
        if (state == null) return false;
        synchronized (state) {
            var snapshot = state.snapshot;
            return snapshot != null && snapshot.transportControl() != null
                    && (snapshot.transportDisposition() == TransportDisposition.PUBLISHED_CURRENT
                    || snapshot.transportDisposition() == TransportDisposition.REUSED_CURRENT)
                    && snapshot.transportControl().groupPresentation() == presentation
                    && snapshot.members().stream().anyMatch(member -> member.sourceId() == sourceId
                            && member.sourceGeneration() == generation);
        }
    }

    /**
     * What a member needs to keep driving a control natively, together with the lifecycle and
     * tuning it was valid for.
     */
    public record NativePublication(PropellerGroupTransportControl control,
                                    LifecycleAuthority lifecycle, long tuningGeneration,
                                    Vec3 sourcePosition, Vec3 listenerPosition) {}

    /** Returns the current control for the owning source, or null when it or the lifecycle changed. */
    public static @Nullable NativePublication currentNativePublication(String groupId, int sourceId,
            long generation, @Nullable NativePublication previous) {
        var state = groupId == null ? null : GROUPS.get(groupId);
        if (state == null) return null;
        synchronized (state) {
            var snapshot = state.snapshot;
            // Refuses when the control is absent or not owned by the caller, the tuning has moved
            // on, or the domain root was collected. It also refuses when lifecycle, tuning or root
            // differ from the previous publication.
            if (snapshot == null || snapshot.transportControl() == null
                    || state.lifecycleAuthority == null || !ownsPresentation(groupId, sourceId,
                    generation, snapshot.transportControl().groupPresentation())
                    || state.tuningGeneration != SoundPhysicsConfig.clientReloadGeneration()
                    || state.lifecycleAuthority.acousticDomain().rootIdentity().get() == null
                    || previous != null && (previous.tuningGeneration() != state.tuningGeneration
                            || state.lifecycleAuthority.firstDifferenceReason(previous.lifecycle())
                                    != null
                            || state.lifecycleAuthority.acousticDomain().rootIdentity().get()
                                    != previous.lifecycle().acousticDomain().rootIdentity().get())) {
                return null;
            }
            // Positions come from the snapshot, so they describe the epoch's publication rather
            // than the present moment.
            return new NativePublication(snapshot.transportControl(), state.lifecycleAuthority,
                    state.tuningGeneration, snapshot.emitterGeometry().center(),
                    snapshot.listenerPosition());
        }
    }

    /** Records a physical presentation only while it matches the latest recent direct confirmation. */
    public static boolean confirmPhysicalPresentation(String groupId, int sourceId, long generation,
            long contextEpoch, long now,
            MultipathAudioRenderer.GroupPresentation presentation, double portalPower,
            double portalHighPower,
            @Nullable MultipathAudioRenderer.HandoffSpectralDomain domain) {
        var state = groupId == null ? null : GROUPS.get(groupId);
        if (state == null) return false;
        synchronized (state) {
            // Ownership also guarantees that the snapshot and its control exist.
            if (!ownsPresentation(groupId, sourceId, generation, presentation)) return false;
            var direct = state.directConfirmation;
            var control = state.snapshot.transportControl();
            // The direct confirmation must come from this same source, generation and context, for
            // this presentation, and be recent; every presented route must be selected.
            if (direct == null || direct.sourceId() != sourceId
                    || direct.generation() != generation || direct.presentation() != presentation
                    || !recent(now, direct.nanos())
                    || direct.contextEpoch() != contextEpoch
                    || !control.onlyPhysicalContributions()
                    || presentation.routes().stream().anyMatch(route -> !route.selected())) {
                return false;
            }
            // With direct gain 0.5 and portal power 0.3, the total is 0.25 + 0.3 = 0.55, which
            // must not exceed the target power plus 2e-8.
            double body = Math.pow(direct.value().gain(), 2.0);
            double total = body + portalPower;
            // Negative or non-finite portal powers and a zero total are refused before anything is
            // stored.
            if (!Double.isFinite(portalPower) || portalPower < 0.0
                    || !Double.isFinite(portalHighPower) || portalHighPower < 0.0
                    || total <= 0.0
                    || total > control.recoveryAllocation().targetPower() + 2.0e-8) return false;
            state.physicalConfirmation = new PhysicalConfirmation(sourceId, generation,
                    contextEpoch, now, presentation, total,
                    body * Math.pow(direct.value().cutoff(), 2.0) + portalHighPower, domain);
            return true;
        }
    }

    /**
     * Records the direct gain and cutoff applied for the current group generation. Confirmations
     * older than the stored one are rejected.
     */
    public static boolean confirmDirect(String groupId, int sourceId, long generation, long nowNanos,
            float gain, float cutoff,
            MultipathAudioRenderer.GroupPresentation presentation) {
        var state = GROUPS.get(groupId);
        if (state == null) return false;
        synchronized (state) {
            // Only a member of the published or reused presentation may confirm.
            if (!ownsPresentation(groupId, sourceId, generation, presentation)) return false;
            // A confirmation older than the stored one is refused, so out-of-order reports cannot
            // overwrite a newer one; an equal time is accepted.
            if (state.directConfirmation != null
                    && nowNanos < state.directConfirmation.nanos()) return false;
            // Stamped with the renderer's current context epoch, which later checks compare
            // against.
            state.directConfirmation = new DirectConfirmation(sourceId, generation,
                    MultipathAudioRenderer.currentContextEpoch(), nowNanos,
                    new PropellerDirectClearingResponse.Value(gain, cutoff), presentation);
            var snapshot = state.snapshot;
            // When the control presents a direct envelope, the final direct values are also
            // reported to the occlusion module for the canonical source.
            if (snapshot.transportControl() != null
                    && snapshot.transportControl().groupPresentation() != null
                    && snapshot.transportControl().groupPresentation().direct() != null) {
                PropellerLargeEmitterOcclusion.confirmFinalDirect(snapshot.canonicalSourceId(),
                        snapshot.emitterGeometry().center(), snapshot.listenerPosition(),
                        snapshot.publishedGameTime(), snapshot.directVisibility().effectiveOcclusion(),
                        gain, cutoff);
            }
            // True means the confirmation was stored, whether or not a direct envelope was
            // reported.
            return true;
        }
    }

    /** Whether the given direct envelope belongs to the current presentation of a member source. */
    public static boolean ownsDirectPresentation(String groupId, int sourceId, long generation,
            PropellerDirectClearingResponse.Envelope envelope) {
        if (groupId == null) return false;
        var state = GROUPS.get(groupId);
        if (state == null) return false;
        synchronized (state) {
            var snapshot = state.snapshot;
            var control = snapshot == null ? null : snapshot.transportControl();
            // Matches by object identity with the live control's direct envelope.
            return control != null && control.groupPresentation() != null
                    && control.groupPresentation().direct() == envelope
                    && snapshot.members().stream().anyMatch(member -> member.sourceId() == sourceId
                            && member.sourceGeneration() == generation);
        }
    }

    /**
     * Builds the direct clearing envelope for a build with no routes, or returns null. It
     * retargets from the previous presentation's envelope when there is one. Otherwise it seeds
     * from the last control's direct values, a member's direct confirmation, or a recent
     * compatible physical presentation, in increasing priority. A tuning change discards the
     * previous envelope and seeds from the target.
     */
    private static @Nullable PropellerDirectClearingResponse.Envelope directPresentation(GroupState state,
            ControlSnapshot current, PropellerGroupTransportControl.Draft draft) {
        var clearing = draft.directClearing();
        // Clearing applies only to an eligible draft with no selected or rendered routes.
        if (clearing == null || !clearing.eligible()
                || !draft.selectedRoutes().isEmpty() || !draft.renderPlan().routes().isEmpty()) {
            return null;
        }
        var last = state.transport.lastSuccessfulTransportControl();
        var previousControl = last == null ? null : last.control();
        // The previous presentation comes from continuity when it still matches, as in
        // presentationStatesAt.
        var previousPresentation = state.presentationContinuity != null
                && state.presentationContinuity.matches(state.lifecycleAuthority)
                ? state.presentationContinuity.presentation()
                : previousControl == null ? null : previousControl.groupPresentation();
        var previous = previousPresentation == null ? null
                : previousPresentation.direct();
        // Read once, so the tuning check and the retarget below use the same generation.
        long tuning = SoundPhysicsConfig.clientReloadGeneration();
        var target = new PropellerDirectClearingResponse.Value(
                draft.environmentalDirectGain(), draft.environmentalDirectCutoff());
        // The default seed is the previous control's direct values, or the target itself when
        // there was none.
        var seed = previousControl == null ? target
                : new PropellerDirectClearingResponse.Value(
                        previousControl.environmentalDirectGain(),
                        previousControl.environmentalDirectCutoff());
        var confirmation = state.directConfirmation;
        // Without a previous envelope, a direct confirmation from a current member overrides that
        // seed.
        if (previous == null && confirmation != null && current.members().stream().anyMatch(member ->
                member.sourceId() == confirmation.sourceId()
                        && member.sourceGeneration() == confirmation.generation())) {
            seed = confirmation.value();
        }
        var physical = state.physicalConfirmation;
        // Default record explaining why no physical handoff seed was used.
        var handoff = new PropellerDirectClearingResponse.HandoffSeed(
                false,
                physical == null ? "no_successful_previous_physical_presentation"
                        : "previous_presentation_incompatible_or_stale",
                "not_seeded",
                physical == null ? 0L : physical.nanos(),
                physical == null ? -1L : PropellerDirectClearingResponse.nowNanos() - physical.nanos(),
                current.acousticDomain(),
                physical == null ? 0.0 : physical.power());
        // A physical handoff needs several things: no previous envelope, and a recent confirmation
        // of the previous presentation. The previous control must be compatible and published
        // within 7 ticks, and the confirming source must still be a member. Its handoff context
        // must be current, with either no transfer or one in the current configuration.
        if (previous == null && physical != null && last != null
                && compatiblePreviousPresentation(last, current)
                && physical.presentation() == previousPresentation
                && recent(PropellerDirectClearingResponse.nowNanos(), physical.nanos())
                && recent(PropellerDirectClearingResponse.nowNanos(), last.snapshot().publishedNanos())
                && current.publishedGameTime() >= last.snapshot().publishedGameTime()
                && current.publishedGameTime() - last.snapshot().publishedGameTime() <= 7L
                && current.members().stream().anyMatch(member ->
                        member.sourceId() == physical.sourceId()
                                && member.sourceGeneration() == physical.generation())
                && MultipathAudioRenderer.currentHandoffContext(physical.sourceId(),
                        physical.generation(), physical.contextEpoch())
                && (previousPresentation.transfer() == null
                        || previousPresentation.transfer().currentConfiguration())) {
            // Power is the smallest of the confirmed power, the target power and the squared
            // target gain. Values of 0.36, 0.5 and 0.25 give 0.25, so the seed gain is 0.5.
            double power = Math.min(physical.power(), Math.min(
                    draft.recoveryAllocation().targetPower(), Math.pow(target.gain(), 2.0)));
            // Without spectral compatibility, the seed keeps the cutoff chosen above.
            float hf = seed.cutoff();
            boolean spectralCompatible = false;
            if (physical.spectralDomain() != null
                    && MultipathAudioRenderer.compatibleHandoffDomain(physical.sourceId(),
                            physical.generation(), physical.spectralDomain())) {
                // With compatible spectra, the cutoff comes from the power ratio: high power 0.16
                // over power 0.25 gives sqrt(0.64) = 0.8, capped by the target cutoff.
                hf = (float) Math.min(target.cutoff(), Math.sqrt(
                        Math.max(0.0, physical.highPower() / physical.power())));
                spectralCompatible = true;
            }
            seed = new PropellerDirectClearingResponse.Value(
                    (float) Math.sqrt(Math.max(0.0, power)), hf);
            // Replaces the default record, so telemetry shows the seed and whether its spectrum
            // was carried over.
            handoff = new PropellerDirectClearingResponse.HandoffSeed(true,
                    "recent_confirmed_physical_presentation",
                    spectralCompatible ? "intrinsic_with_nonnegative_excess"
                            : "native_domain_unavailable_or_changed",
                    physical.nanos(),
                    PropellerDirectClearingResponse.nowNanos() - physical.nanos(),
                    current.acousticDomain(),
                    physical.power());
        }
        // An envelope from another tuning generation is discarded, and the target becomes the
        // seed.
        if (previous != null && previous.tuningGeneration() != tuning) {
            previous = null;
            seed = target;
        }
        var response = PropellerDirectClearingResponse.retarget(previous, seed, target,
                PropellerDirectClearingResponse.nowNanos(), tuning, clearing).ownedBy(current.groupId());
        // The handoff record is attached only to fresh envelopes, not to retargeted ones.
        return previous == null ? response.withHandoff(handoff) : response;
    }

    /**
     * Emitter facts that the publication depends on; complete requires finite geometry, a non-zero
     * axis, positive radius and sample counts, and a known space id.
     */
    public record EmitterAuthority(Vec3 center, Vec3 sampleCenter, Vec3 axis, double radius,
                                   boolean largeEmitter, boolean basisFallback, double rpm,
                                   String acousticSpaceId, long physicalOwnerToken,
                                   int directSamples, int routeSampleLimit, double centerWeight,
                                   double innerRadiusFactor, double outerRadiusFactor,
                                   double angularPhase, @Nullable Vec3 worldTangent,
                                   @Nullable PropellerEmitterObservation.LocalFrame localFrame) {
        /**
         * Null or blank space ids become "unknown", which complete rejects.
         */
        public EmitterAuthority {
            acousticSpaceId = acousticSpaceId == null || acousticSpaceId.isBlank()
                    ? "unknown" : acousticSpaceId;
        }

        /**
         * Without a local frame.
         */
        public EmitterAuthority(Vec3 center, Vec3 sampleCenter, Vec3 axis, double radius,
                                boolean largeEmitter, boolean basisFallback, double rpm,
                                String acousticSpaceId, long physicalOwnerToken,
                                int directSamples, int routeSampleLimit, double centerWeight,
                                double innerRadiusFactor, double outerRadiusFactor,
                                double angularPhase, @Nullable Vec3 worldTangent) {
            this(center, sampleCenter, axis, radius, largeEmitter, basisFallback, rpm,
                    acousticSpaceId, physicalOwnerToken, directSamples, routeSampleLimit,
                    centerWeight, innerRadiusFactor, outerRadiusFactor, angularPhase,
                    worldTangent, null);
        }

        /**
         * Without a world tangent or a local frame.
         */
        public EmitterAuthority(Vec3 center, Vec3 sampleCenter, Vec3 axis, double radius,
                                boolean largeEmitter, boolean basisFallback, double rpm,
                                String acousticSpaceId, long physicalOwnerToken,
                                int directSamples, int routeSampleLimit, double centerWeight,
                                double innerRadiusFactor, double outerRadiusFactor,
                                double angularPhase) {
            this(center, sampleCenter, axis, radius, largeEmitter, basisFallback, rpm,
                    acousticSpaceId, physicalOwnerToken, directSamples, routeSampleLimit,
                    centerWeight, innerRadiusFactor, outerRadiusFactor, angularPhase, null);
        }

        boolean complete() {
            return isFinite(center) && isFinite(sampleCenter) && isFinite(axis)
                    && axis.lengthSqr() > 1.0e-12 && Double.isFinite(radius)
                    && radius > 0.0 && Double.isFinite(rpm) && directSamples > 0
                    && routeSampleLimit > 0 && Double.isFinite(centerWeight)
                    && Double.isFinite(innerRadiusFactor)
                    && Double.isFinite(outerRadiusFactor)
                    && Double.isFinite(angularPhase)
                    && !"unknown".equals(acousticSpaceId);
        }
    }

    /**
     * What a publisher returns for one epoch; acquire freezes it into the snapshot after validFor
     * accepts it.
     */
    public record SharedInputs(Vec3 listenerPosition,
                               ListenerAnchorEvidence listenerAnchor,
                               long scenePoseVersion,
                               long sceneTopologyVersion,
                               long relativePoseSignature,
                               EmitterGeometry emitterGeometry,
                               double centerOcclusion,
                               double blockedOcclusion,
                               @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                               @Nullable PropellerOutsideExposure.ShelterResult listenerShelter,
                               SoundSource environmentalCategory,
                               EnvironmentalDirectBaseline environmentalDirectBaseline,
                               PropellerLargeEmitterOcclusion.Result directVisibility,
                               PropellerObstructedPath.RouteResult rawRouteEvidence,
                               List<PropellerExteriorReceiverVoicing.Observation>
                                       exteriorReceiverVoicing) {
        /**
         * A null voicing list becomes empty, and the list is copied.
         */
        public SharedInputs {
            exteriorReceiverVoicing = List.copyOf(
                    exteriorReceiverVoicing == null ? List.of() : exteriorReceiverVoicing);
        }

        /**
         * Without exterior receiver voicing.
         */
        public SharedInputs(Vec3 listenerPosition,
                            ListenerAnchorEvidence listenerAnchor,
                            long scenePoseVersion, long sceneTopologyVersion,
                            long relativePoseSignature,
                            EmitterGeometry emitterGeometry,
                            double centerOcclusion, double blockedOcclusion,
                            @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                            @Nullable PropellerOutsideExposure.ShelterResult listenerShelter,
                            SoundSource environmentalCategory,
                            EnvironmentalDirectBaseline environmentalDirectBaseline,
                            PropellerLargeEmitterOcclusion.Result directVisibility,
                            PropellerObstructedPath.RouteResult rawRouteEvidence) {
            this(listenerPosition, listenerAnchor, scenePoseVersion,
                    sceneTopologyVersion, relativePoseSignature,
                    emitterGeometry, centerOcclusion, blockedOcclusion,
                    listenerExposure, listenerShelter, environmentalCategory,
                    environmentalDirectBaseline, directVisibility,
                    rawRouteEvidence, List.of());
        }

        /**
         * Rejects non-finite or absent geometry, negative occlusion, an invalid baseline and
         * absent evidence. It also rejects an emitter whose owner or space disagrees with the
         * request, and route samples that are non-finite, negatively weighted, mismatched in
         * count, or all zero-weighted.
         */
        boolean validFor(EpochRequest request) {
            if (!isFinite(listenerPosition) || listenerAnchor == null
                    || emitterGeometry == null
                    || !isFinite(emitterGeometry.center())
                    || !isFinite(emitterGeometry.sampleCenter())
                    || !isFinite(emitterGeometry.axis())
                    || emitterGeometry.axis().lengthSqr() <= 1.0e-12D
                    || !Double.isFinite(emitterGeometry.radius())
                    || emitterGeometry.radius() <= 0.0D
                    || !Double.isFinite(emitterGeometry.rpm())
                    || !Double.isFinite(centerOcclusion) || centerOcclusion < 0.0D
                    || !Double.isFinite(blockedOcclusion) || blockedOcclusion < 0.0D
                    || environmentalCategory == null
                    || environmentalDirectBaseline == null
                    || !environmentalDirectBaseline.valid()
                    || directVisibility == null || rawRouteEvidence == null
                    || emitterGeometry.physicalOwnerToken()
                    != request.physicalOwnerToken()
                    || !Objects.equals(emitterGeometry.acousticSpaceId(),
                    request.sourceAcousticSpaceId())
                    || emitterGeometry.routeSamplePoints().size()
                    != emitterGeometry.routeSampleWeights().size()) {
                return false;
            }
            // Weights 0.0 and 0.0 fail because their sum is not positive, while 0.0 and 0.3 pass;
            // having no samples at all also passes.
            double weight = 0.0D;
            for (int index = 0;
                 index < emitterGeometry.routeSamplePoints().size();
                 ++index) {
                if (!isFinite(emitterGeometry.routeSamplePoints().get(index))) {
                    return false;
                }
                double value = emitterGeometry.routeSampleWeights().get(index);
                if (!Double.isFinite(value) || value < 0.0D) {
                    return false;
                }
                weight += value;
            }
            return emitterGeometry.routeSamplePoints().isEmpty()
                    || weight > 0.0D;
        }
    }

    /**
     * Folds the snapshot's emitter geometry into one hash for telemetry.
     */
    private static long emitterGeometryFingerprint(EmitterGeometry geometry) {
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        long hash = 5871781006564002453L;
        hash = mix(hash, geometry.center());
        hash = mix(hash, geometry.sampleCenter());
        hash = mix(hash, geometry.axis());
        hash = mix(hash, geometry.radius());
        hash = mix(hash, geometry.largeEmitter());
        hash = mix(hash, geometry.rpm());
        hash = mix(hash, geometry.acousticSpaceId());
        hash = mix(hash, geometry.physicalOwnerToken());
        hash = mix(hash, geometry.routeSamplePoints().size());
        for (int index = 0; index < geometry.routeSamplePoints().size();
             ++index) {
            hash = mix(hash, geometry.routeSamplePoints().get(index));
            // Weights are folded only while an index exists in both lists.
            if (index < geometry.routeSampleWeights().size()) {
                hash = mix(hash, geometry.routeSampleWeights().get(index).doubleValue());
            }
        }
        return hash;
    }

    /**
     * Per-callback telemetry combining the lease decision, the snapshot's inputs and transport
     * results, and the source's space authority.
     */
    public record Telemetry(String strategy, String groupId, long epochId,
                            int consumerSourceId,
                            long consumerGeneration,
                            PropellerLoopIdentity.LoopKind consumerLoopKind,
                            int publisherSourceId,
                            long publisherGeneration,
                            boolean publishedByThisCallback,
                            int canonicalSourceId,
                            PropellerLoopIdentity.LoopKind canonicalLoopKind,
                            List<Integer> memberIds,
                            List<Long> memberGenerations,
                            int memberCount,
                            String decisionReason,
                            AcquisitionDisposition disposition,
                            @Nullable String hardInvalidationReason,
                            int expectedMemberCount,
                            int consumedMemberCountBefore,
                            int consumedMemberCountAfter,
                            int environmentalEvaluationCount,
                            int independentSiblingEvaluationsPrevented,
                            long publishedGameTime, long ageTicks,
                            long ageMillis, Vec3 listenerPosition,
                            ListenerAnchorEvidence listenerAnchor,
                            long scenePoseVersion,
                            long sceneTopologyVersion,
                            long relativePoseSignature,
                            String acousticDomain, Vec3 emitterCenter,
                            Vec3 emitterAxis, double emitterRadius,
                            boolean largeEmitter, double rpm,
                            String emitterAcousticSpace,
                            String observedSourceAcousticSpace,
                            String effectiveSourceAcousticSpace,
                            String sourceSpaceObservationAuthority,
                            boolean sourceSpaceDowngradeSuppressed,
                            int sourceSpaceTransferConfirmationCount,
                            int sourceSpaceTransferConfirmationsRequired,
                            String sourceSpaceAuthorityReason,
                            long emitterPhysicalOwnerToken,
                            int emitterSampleCount,
                            long emitterGeometryFingerprint,
                            long directVisibilityFingerprint,
                            long rawRouteEvidenceFingerprint,
                            @Nullable AuthorityDifference authorityDifference,
                            @Nullable AuthorityDifference hardLifecycleDifference,
                            @Nullable AuthorityDifference consumerEnvironmentalDifference,
                            @Nullable AuthorityDifference previousCadenceEnvironmentalDifference,
                            long transportControlFingerprint,
                            @Nullable String transportMode,
                            @Nullable Double normalizedDirectPower,
                            @Nullable Double normalizedPortalPower,
                            List<String> selectedRouteIds,
                            List<Double> normalizedRouteShares,
                            List<Vec3> routePresentationPositions,
                            long presentationEpoch,
                            @Nullable ResourceLocation canonicalSound,
                            float environmentalDirectBaselineCutoff,
                            float environmentalDirectBaselineGain,
                            @Nullable TransportPublicationTelemetry transportPublication,
                            @Nullable SpraFlightRecorderEvent.GroupPower sampledTransfer) {
        // Builds telemetry from a lease, falling back to the request and its authority when the
        // lease has no snapshot.
        public static Telemetry from(ControlLease lease, EpochRequest request) {
            PropellerLoopIdentity.SourceSpaceAuthority authority =
                    PropellerLoopIdentity.snapshotFor(request.sourceId()).sourceSpaceAuthority();
            ControlSnapshot snapshot = lease.snapshot();
            if (snapshot == null) {
                // Member ids and generations come from the request, since there is no snapshot to
                // read them from.
                List<Integer> ids = request.members().stream().map(MemberKey::sourceId).toList();
                List<Long> generations = request.members().stream().map(MemberKey::sourceGeneration).toList();
                EpochAuthority current = request.authority();
                EmitterAuthority emitter = current == null ? null : current.emitter();
                // Falls back to the zero vector when the authority's listener position is absent
                // or not finite.
                Vec3 listener = current != null && isFinite(current.listenerWorldPosition())
                        ? current.listenerWorldPosition() : Vec3.ZERO;
                // A failed publisher counts as one environmental evaluation; an authority failure
                // counts as none.
                boolean publicationFailure = "publication_failed".equals(lease.decisionReason());
                return new Telemetry("flight01-pass3-physical-group-control-v2", request.groupId(), 0L,
                        request.sourceId(), request.sourceGeneration(), request.loopKind(), 0, 0L,
                        false, request.canonicalSourceId(), request.canonicalLoopKind(),
                        ids, generations, ids.size(), lease.decisionReason(), lease.disposition(),
                        lease.hardInvalidationReason(), lease.expectedMemberCount(),
                        lease.consumedMemberCountBefore(), lease.consumedMemberCountAfter(),
                        publicationFailure ? 1 : 0, 0, request.gameTime(), 0L, 0L,
                        listener, ListenerAnchorEvidence.unavailable(
                        "publication_failed", listener),
                        current == null ? 0L : current.scenePoseVersion(),
                        current == null ? 0L : current.sceneTopologyVersion(),
                        current == null ? 0L : current.relativePoseSignature(),
                        request.acousticDomain(), emitter == null ? Vec3.ZERO : emitter.center(),
                        emitter == null ? Vec3.ZERO : emitter.axis(),
                        emitter == null ? 0.0D : emitter.radius(), emitter != null && emitter.largeEmitter(),
                        emitter == null ? 0.0D : emitter.rpm(),
                        emitter == null ? request.sourceAcousticSpaceId() : emitter.acousticSpaceId(),
                        authority.observedSpaceId(), authority.effectiveSpaceId(),
                        authority.observationAuthority(), authority.downgradeSuppressed(),
                        authority.transferConfirmationCount(), authority.transferConfirmationsRequired(),
                        authority.reason(), request.physicalOwnerToken(),
                        emitter == null ? 0 : emitter.directSamples(), 0L, 0L, 0L,
                        lease.authorityDifference(), lease.hardLifecycleDifference(),
                        lease.consumerEnvironmentalDifference(),
                        lease.previousCadenceEnvironmentalDifference(), 0L, null, null, null,
                        List.of(), List.of(), List.of(), 0L, request.canonicalSound(),
                        0.0F, 0.0F, null, null);
            }
            // Fingerprints stored as 0 are computed here when detailed diagnostics are active now.
            boolean detailedDiagnostics = SoundPhysicsPerfDiagnostics.richDiagnosticsActive();
            List<Integer> ids = snapshot.members().stream().map(MemberKey::sourceId).toList();
            List<Long> generations = snapshot.members().stream().map(MemberKey::sourceGeneration).toList();
            PropellerGroupTransportControl transport = snapshot.transportControl();
            // Route ids and shares follow the control's route order.
            List<String> routeIds = transport == null ? List.of() : transport.routes().stream()
                    .map(PropellerGroupTransportControl.RouteControl::routeId).toList();
            List<Double> shares = transport == null ? List.of() : transport.routes().stream()
                    .map(PropellerGroupTransportControl.RouteControl::normalizedPortalShare).toList();
            // Each route reports its selected presentation state's position, or its control's
            // presentation position when no selected presentation entry exists.
            List<Vec3> presentationPositions = transport == null ? List.of()
                    : transport.routes().stream().map(route -> transport.groupPresentation().routes().stream()
                            .filter(entry -> entry.selected() && entry.routeId().equals(route.routeId()))
                            .map(entry -> entry.state().position()).findFirst().orElse(route.presentationPosition()))
                    .toList();
            // A published callback counts one evaluation and no prevented one; a reuse counts the
            // reverse.
            return new Telemetry(snapshot.strategy(), snapshot.groupId(), snapshot.epochId(),
                    request.sourceId(), request.sourceGeneration(), request.loopKind(),
                    snapshot.publisherSourceId(), snapshot.publisherGeneration(),
                    lease.published(), snapshot.canonicalSourceId(),
                    snapshot.canonicalLoopKind(), ids, generations, ids.size(),
                    lease.decisionReason(), lease.disposition(), lease.hardInvalidationReason(),
                    lease.expectedMemberCount(), lease.consumedMemberCountBefore(),
                    lease.consumedMemberCountAfter(), lease.published() ? 1 : 0,
                    lease.published() ? 0 : 1, snapshot.publishedGameTime(),
                    lease.ageTicks(), lease.ageMillis(), snapshot.listenerPosition(),
                    snapshot.listenerAnchor(), snapshot.scenePoseVersion(),
                    snapshot.sceneTopologyVersion(), snapshot.relativePoseSignature(),
                    snapshot.acousticDomain(), snapshot.emitterGeometry().center(),
                    snapshot.emitterGeometry().axis(), snapshot.emitterGeometry().radius(),
                    snapshot.emitterGeometry().largeEmitter(),
                    snapshot.emitterGeometry().rpm(),
                    snapshot.emitterGeometry().acousticSpaceId(),
                    authority.observedSpaceId(), authority.effectiveSpaceId(),
                    authority.observationAuthority(), authority.downgradeSuppressed(),
                    authority.transferConfirmationCount(), authority.transferConfirmationsRequired(),
                    authority.reason(), snapshot.emitterGeometry().physicalOwnerToken(),
                    snapshot.emitterGeometry().routeSamplePoints().size(),
                    detailedDiagnostics ? PropellerGroupControlEpoch.emitterGeometryFingerprint(snapshot.emitterGeometry()) : 0L,
                    detailedDiagnostics && snapshot.directVisibilityFingerprint() == 0L
                            ? directFingerprint(snapshot.directVisibility(), snapshot.directBlockers())
                            : snapshot.directVisibilityFingerprint(),
                    detailedDiagnostics && snapshot.rawRouteEvidenceFingerprint() == 0L
                            ? routeFingerprint(snapshot.rawRouteEvidence())
                            : snapshot.rawRouteEvidenceFingerprint(),
                    lease.authorityDifference(), lease.hardLifecycleDifference(), lease.consumerEnvironmentalDifference(),
                    lease.previousCadenceEnvironmentalDifference(),
                    transport == null ? 0L : transport.fingerprint(),
                    transport == null ? null : transport.mode(),
                    transport == null ? null : transport.normalizedDirectPower(),
                    transport == null ? null : transport.normalizedPortalPower(),
                    routeIds, shares,
                    presentationPositions, transport == null ? 0L : transport.presentationEpoch(),
                    snapshot.canonicalSound(),
                    snapshot.environmentalDirectBaseline().cutoff(),
                    snapshot.environmentalDirectBaseline().gain(),
                    TransportPublicationTelemetry.from(snapshot),
                    sampledTransfer(transport));
        }

        // Samples the transfer presentation's powers at the current time, or returns null when
        // there is no transfer.
        @Nullable
        private static SpraFlightRecorderEvent.GroupPower sampledTransfer(
                @Nullable PropellerGroupTransportControl transport) {
            if (transport == null || transport.groupPresentation() == null
                    || transport.groupPresentation().transfer() == null) {
                return null;
            }
            MultipathAudioRenderer.GroupPresentation presentation =
                    transport.groupPresentation();
            long now = PropellerDirectClearingResponse.nowNanos();
            PropellerDirectClearingResponse.Value direct = presentation.bodyAt(now);
            double directPower = (double) direct.gain() * direct.gain();
            // Portal power is the sum of squared route gains at that moment.
            double portalPower = presentation.routes().stream().mapToDouble(route -> {
                double gain = presentation.stateAt(route.routeId(), now).gain();
                return gain * gain;
            }).sum();
            return new SpraFlightRecorderEvent.GroupPower(
                    presentation.ownerGroupId(),
                    transport.recoveryAllocation().finalDirectPower(),
                    transport.recoveryAllocation().portalRecoveryPower(),
                    transport.recoveryAllocation().targetPower(),
                    directPower, portalPower,
                    presentation.routes().size(), false);
        }
    }

    /**
     * Transport outcome for telemetry, with failure details when the control came from
     * containment.
     */
    public record TransportPublicationTelemetry(
            @Nullable TransportDisposition disposition,
            @Nullable TransportStage stage,
            @Nullable TransportFailureKind failureKind,
            List<String> issueCodes,
            long inputFingerprint,
            @Nullable String exceptionClass,
            @Nullable String exceptionMessage,
            long stackFingerprint,
            long previousControlAgeTicks,
            long previousControlAgeMillis,
            boolean previousAuthorityMatched,
            boolean holdConsumed,
            boolean directOnly,
            List<String> applicationStack,
            @Nullable PropellerGroupTransportControl.ValidationEvidence validationEvidence) {
        public TransportPublicationTelemetry {
            issueCodes = List.copyOf(issueCodes == null ? List.of() : issueCodes);
            applicationStack = List.copyOf(applicationStack == null ? List.of() : applicationStack);
        }

        /**
         * Null without a control; a successful build reports only its disposition.
         */
        @Nullable
        static TransportPublicationTelemetry from(ControlSnapshot snapshot) {
            if (snapshot == null || snapshot.transportControl() == null) {
                return null;
            }
            TransportFailure failure = snapshot.transportFailure();
            if (failure == null) {
                return new TransportPublicationTelemetry(
                        snapshot.transportDisposition(), null, null, List.of(), 0L,
                        null, null, 0L, 0L, 0L, false, false,
                        snapshot.transportDisposition() == TransportDisposition.DIRECT_ONLY_CURRENT,
                        List.of(), null);
            }
            // A contained failure reports its stage, kind, fingerprints, ages and stack from the
            // stored failure record.
            return new TransportPublicationTelemetry(
                    snapshot.transportDisposition(), failure.stage(),
                    failure.kind(), failure.validationIssueCodes(),
                    failure.transportInputFingerprint(),
                    failure.exceptionClass(), failure.exceptionMessage(),
                    failure.stackFingerprint(), failure.previousControlAgeTicks(),
                    failure.previousControlAgeMillis(),
                    failure.previousAuthorityMatched(),
                    failure.holdPreviouslyConsumed(),
                    failure.disposition() == TransportDisposition.DIRECT_ONLY_CURRENT,
                    failure.applicationStack(), failure.validationEvidence());
        }
    }
}
