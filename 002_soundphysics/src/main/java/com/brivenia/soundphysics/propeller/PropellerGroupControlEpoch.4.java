/*
 * Keeps process-wide atomic counters for propeller group control epochs, transport publication and
 * raw direct-evidence rebinding, and reports them as one diagnostic text line or as an immutable
 * Stats record. Builds 64-bit, order-sensitive fingerprints of direct-occlusion results,
 * obstructed-route results and control snapshots by folding each field through one FNV-1a style
 * mix step, so a change in any mixed field normally changes the value. Captures direct-visibility
 * blockers as scene-independent RawDirectBlocker values, each an acoustic space id plus a local
 * block position. rebindRawDirectEvidence later resolves them against a current AcousticScene and
 * rebuilds the blocker list, or returns null on the first blocker that no longer matches.
 */
package com.brivenia.soundphysics.propeller;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Every member shown here is static, so the counters and helpers are shared by every caller in the
 * process rather than held per group or per epoch.
 */
public final class PropellerGroupControlEpoch {
    /**
     * Process-wide counters, each read on its own by diagnosticsSummaryText and statsForTests; no
     * lock ties them together, so a reading taken while other threads update them can mix values
     * from different moments.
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
     * One slot per RawDirectRebindFailureReason, indexed by ordinal. Sizing from values() means a
     * new enum constant gets a slot automatically, and writers and readers stay aligned because
     * both index by ordinal().
     */
    private static final AtomicLongArray RAW_DIRECT_REBIND_FAILURE_REASONS =
            new AtomicLongArray(RawDirectRebindFailureReason.values().length);
    /**
     * Stage-to-counter map. transportFailuresByStage reports only the entries present here, so a
     * stage with no entry is absent from Stats rather than reported as zero.
     */
    private static final Map<TransportStage, AtomicLong> TRANSPORT_FAILURES_BY_STAGE = new EnumMap<>(TransportStage.class);

    public enum TransportStage {
        DRAFT_COMPUTATION, PROVISIONAL_FINALIZATION, PRESENTATION_SIGNATURE,
        PRESENTATION_ADVANCE, CONSTRAINT_PROJECTION, FINAL_CONTROL_CONSTRUCTION,
        RICH_FINGERPRINT, VALIDATION, STATE_COMMIT
    }

    /**
     * Immutable snapshot of every counter, returned by statsForTests.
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
         * Map.copyOf gives unmodifiable copies, so later counter changes cannot alter a built
         * Stats. It throws on a null map, key or value.
         */
        public Stats {
            transportFailuresByStage = Map.copyOf(transportFailuresByStage);
            rawDirectRebindFailureReasons = Map.copyOf(rawDirectRebindFailureReasons);
        }
    }

    /**
     * Joins every counter into one comma-separated key=value line. The failure reasons come last,
     * printed through the map's toString, e.g. {none=0, space_unavailable=2, ...}.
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
     * Maps each reason's diagnosticName to its current slot count; NONE is included as well.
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
     * Reads each counter separately, so under concurrent updates the values are not one atomic
     * instant. For example, a rebind counted as an attempt may not yet show as a success or
     * failure.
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
     * Reads each stage counter into a fresh EnumMap and returns an unmodifiable copy.
     */
    private static Map<TransportStage, Long> transportFailuresByStage() {
        EnumMap<TransportStage, Long> result = new EnumMap<>(TransportStage.class);
        TRANSPORT_FAILURES_BY_STAGE.forEach((stage, count) ->
                result.put(stage, count.get()));
        return Map.copyOf(result);
    }

    /**
     * Group membership entry; authorityFingerprint mixes its three fields in this order for each
     * member.
     */
    public record MemberKey(int sourceId, long sourceGeneration,
                            PropellerLoopIdentity.LoopKind loopKind) {}

    public record DirectBlockerSnapshot(String stableId, String materialId,
                                        double retainedWeight, double weightedLoss) {
        /**
         * Copies the four descriptive fields of a route-search blocker.
         */
        static DirectBlockerSnapshot from(MultipathRouteSearch.DirectBlocker blocker) {
            return new DirectBlockerSnapshot(blocker.stableId(), blocker.materialId(),
                    blocker.retainedWeight(), blocker.weightedLoss());
        }
    }

    /**
     * Fingerprint of a direct-occlusion result plus its blocker snapshots. Returns 0L for a
     * missing result without counting a fingerprint build. Blocker material ids are not mixed, so
     * blockers that differ only in material hash alike.
     */
    private static long directFingerprint(
            @Nullable PropellerLargeEmitterOcclusion.Result direct,
            List<DirectBlockerSnapshot> blockers) {
        if (direct == null) return 0L;
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        // Seeds with the 64-bit FNV offset basis, the same seed used by transportInputFingerprint
        // and authorityFingerprint.
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, direct.effectiveOcclusion());
        hash = mix(hash, direct.transmission());
        hash = mix(hash, direct.radius());
        hash = mix(hash, direct.largeEmitter());
        hash = mix(hash, direct.samples());
        hash = mix(hash, direct.openSampleCount());
        hash = mix(hash, direct.solidBlockedSampleCount());
        // Blockers are mixed in list order, so the same blockers in another order give a different
        // fingerprint.
        for (DirectBlockerSnapshot blocker : blockers) {
            hash = mix(hash, blocker.stableId());
            hash = mix(hash, blocker.retainedWeight());
            hash = mix(hash, blocker.weightedLoss());
        }
        return hash;
    }

    /**
     * Fingerprint of a full obstructed-route result: summary numbers, both endpoint evidences,
     * each selected route and, when present, the engine's search candidates and clusters. Returns
     * 0L for a missing route.
     */
    private static long routeFingerprint(
            @Nullable PropellerObstructedPath.RouteResult route) {
        if (route == null) return 0L;
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        // Starts from a seed different from directFingerprint's, so the two fingerprints do not
        // start from the same state.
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
        // The engine evaluation and its search are optional. When either is absent, only the
        // route-level fields above feed the hash.
        MultipathEngine.Evaluation evaluation = route.engineEvaluation();
        if (evaluation != null && evaluation.search() != null) {
            MultipathRouteSearch.SearchResult search = evaluation.search();
            hash = mix(hash, search.outcome().code());
            hash = mix(hash, search.reason());
            hash = mix(hash, search.participatingSpaces());
            hash = mix(hash, search.poseSensitive());
            for (MultipathRouteSearch.Candidate candidate : search.candidates()) {
                // The running hash is passed in as the candidate hash's seed, and the result is
                // then mixed back into the running hash. Each candidate's contribution therefore
                // depends on everything mixed before it, including earlier candidates.
                hash = mix(hash, candidateFingerprint(hash, candidate));
            }
            for (MultipathRouteSearch.Candidate candidate : search.clusters()) {
                hash = mix(hash, candidateFingerprint(hash, candidate));
            }
        }
        return hash;
    }

    /**
     * Folds one route-search candidate's fields into the given hash and returns the result; the
     * caller mixes it in again.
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
     * Maps true to 1 and false to 0 before mixing.
     */
    private static long mix(long hash, boolean value) {
        return mix(hash, value ? 1L : 0L);
    }

    /**
     * Widens with sign extension, so -1 mixes as 0xFFFFFFFFFFFFFFFF.
     */
    private static long mix(long hash, int value) {
        return mix(hash, (long) value);
    }

    /**
     * Mixes the raw IEEE bits, so 0.0 and -0.0 hash differently, while doubleToLongBits collapses
     * every NaN to one canonical pattern.
     */
    private static long mix(long hash, double value) {
        return mix(hash, Double.doubleToLongBits(value));
    }

    /**
     * Mixes x, y and z in that order; a null vector mixes as a single 0.
     */
    private static long mix(long hash, Vec3 value) {
        if (value == null) return mix(hash, 0L);
        return mix(mix(mix(hash, value.x), value.y), value.z);
    }

    /**
     * Uses String.hashCode, so distinct strings with equal hash codes mix identically; null mixes
     * as 0.
     */
    private static long mix(long hash, String value) {
        return mix(hash, value == null ? 0L : value.hashCode());
    }

    /**
     * Mixes the size before the elements, so ["a","b"] and ["ab"] start from different states. A
     * null list mixes as size 0 with no elements.
     */
    private static long mix(long hash, List<String> values) {
        long result = mix(hash, values == null ? 0 : values.size());
        if (values != null) {
            for (String value : values) {
                result = mix(result, value);
            }
        }
        return result;
    }

    /**
     * Fingerprint of what a transport publication is computed from: group, epoch, publisher
     * identity and generation, baseline gain and cutoff, and the two evidence fingerprints stored
     * on the snapshot.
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
     * Fingerprint of who owns the group's control: domain, physical owner, canonical source, loop
     * kind, sound and the ordered member list. Reordering members changes the value even when the
     * set is the same.
     */
    private static long authorityFingerprint(ControlSnapshot snapshot) {
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, snapshot.groupId());
        hash = mix(hash, snapshot.acousticDomain());
        hash = mix(hash, snapshot.physicalOwnerToken());
        hash = mix(hash, snapshot.canonicalSourceId());
        hash = mix(hash, snapshot.canonicalLoopKind().name());
        // The conditional has type String, so a null sound goes to mix(long, String) and is mixed
        // as 0.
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
     * Caps text at 320 characters; null becomes empty. For example, a 500-character message keeps
     * its first 320 characters.
     */
    private static String boundedMessage(String value) {
        if (value == null) return "";
        return value.length() <= 320 ? value : value.substring(0, 320);
    }

    // FNV-1a style step: xor, then multiply by the 64-bit FNV prime.
    private static long mix(long hash, long value) {
        // The long multiply wraps modulo 2^64 by Java's integer rules, which this hash relies on.
        // Because each xor is followed by a multiply, mixing a then b differs from mixing b then
        // a.
        hash ^= value;
        return hash * 0x100000001B3L;
    }

    /**
     * A null vector counts as not finite, as does any NaN or infinite component.
     */
    private static boolean isFinite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Rebuilds a direct-visibility result whose blockers point at block refs in currentScene. Each
     * raw blocker is resolved by space id and local position. Every blocker must resolve to the
     * same space id and position, or the whole rebind fails with one recorded reason and null. An
     * empty blocker list succeeds at once with no blockers.
     */
    @Nullable
    public static PropellerLargeEmitterOcclusion.Result rebindRawDirectEvidence(
            @Nullable RawDirectEvidence raw, @Nullable AcousticScene currentScene) {
        // Null inputs return before the attempt counter, so attempts equal successes plus
        // failures.
        if (raw == null || currentScene == null) return null;
        RAW_DIRECT_REBIND_ATTEMPTS.incrementAndGet();
        List<MultipathRouteSearch.DirectBlocker> rebound =
                new ArrayList<>(raw.directBlockers().size());
        for (RawDirectBlocker blocker : raw.directBlockers()) {
            AcousticBlockRef currentRef;
            // Any Throwable from scene resolution, including errors, is turned into a
            // RESOLUTION_EXCEPTION failure rather than propagated.
            try {
                currentRef = currentScene.resolveBlockRef(
                        blocker.acousticSpaceId(), blocker.localPosition());
            } catch (Throwable throwable) {
                return rebindFailure(RawDirectRebindFailureReason.RESOLUTION_EXCEPTION);
            }
            if (currentRef == null || currentRef.space() == null
                    || currentRef.pos() == null) {
                return rebindFailure(RawDirectRebindFailureReason.SPACE_UNAVAILABLE);
            }
            // The resolved space must still carry the same acoustic id; otherwise the position
            // would refer to a different space.
            if (!Objects.equals(currentRef.space().acousticId(),
                    blocker.acousticSpaceId())) {
                return rebindFailure(RawDirectRebindFailureReason.SPACE_ID_MISMATCH);
            }
            // BlockPos equality compares coordinates, so a ref resolved to another block of the
            // same space fails here.
            if (!currentRef.pos().equals(blocker.localPosition())) {
                return rebindFailure(RawDirectRebindFailureReason.BLOCK_POSITION_MISMATCH);
            }
            // Material, weight and loss are carried over unchanged from capture; only the block
            // ref is taken from the current scene.
            rebound.add(new MultipathRouteSearch.DirectBlocker(currentRef,
                    blocker.materialId(), blocker.retainedWeight(),
                    blocker.weightedLoss()));
        }
        RAW_DIRECT_REBIND_SUCCESSES.incrementAndGet();
        // The captured visibility was stored without blockers or route, so attaching the rebound
        // list gives the current-scene result.
        return raw.directVisibility().withDirectBlockers(rebound);
    }

    /**
     * Counts the failure in total and by reason, then yields null for the caller to return.
     */
    @Nullable
    private static PropellerLargeEmitterOcclusion.Result
    rebindFailure(RawDirectRebindFailureReason reason) {
        RAW_DIRECT_REBIND_FAILURES.incrementAndGet();
        RAW_DIRECT_REBIND_FAILURE_REASONS.incrementAndGet(reason.ordinal());
        return null;
    }

    /**
     * Failure reasons counted per ordinal; diagnosticName supplies the key used in reports.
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
     * Blocker identity that outlives a scene: acoustic space id plus an immutable local position,
     * with normalised material, weight and loss.
     */
    public record RawDirectBlocker(String acousticSpaceId, BlockPos localPosition,
                                   String materialId, double retainedWeight,
                                   double weightedLoss) {
        public RawDirectBlocker {
            Objects.requireNonNull(acousticSpaceId, "acousticSpaceId");
            // Blank or "unknown" ids, in any letter case, are rejected because rebinding looks
            // blockers up by this id.
            if (acousticSpaceId.isBlank()
                    || "unknown".equalsIgnoreCase(acousticSpaceId)) {
                throw new IllegalArgumentException("invalid acousticSpaceId");
            }
            // immutable() keeps later changes to a mutable BlockPos passed in from altering the
            // stored position.
            localPosition = Objects.requireNonNull(localPosition, "localPosition")
                    .immutable();
            materialId = materialId == null ? "unknown" : materialId;
            // Negative weights become 0 and loss is clamped to [0, 1]. For example, weight -0.2
            // becomes 0.0 and loss 1.4 becomes 1.0.
            retainedWeight = Math.max(0.0, retainedWeight);
            weightedLoss = Mth.clamp(weightedLoss, 0.0, 1.0);
        }

        /**
         * Requires the blocker, its ref, the ref's space and its position to be non-null; each
         * missing part throws NullPointerException naming the part.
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
     * Scene-independent capture of direct evidence: the centre occlusion value, a visibility
     * result stripped of blockers and route, and the blockers in raw form.
     */
    public record RawDirectEvidence(double centerOcclusion,
                                    PropellerLargeEmitterOcclusion.Result directVisibility,
                                    List<RawDirectBlocker> directBlockers) {
        public RawDirectEvidence {
            directVisibility = Objects.requireNonNull(directVisibility, "directVisibility");
            // List.copyOf fixes the blocker list and throws on null elements; a null list becomes
            // empty.
            directBlockers = directBlockers == null ? List.of() : List.copyOf(directBlockers);
            // Reassigning directVisibility after the blockers are settled drops both the live
            // blocker refs and any attached multipath route, so the stored result holds no scene
            // references.
            directVisibility = PropellerLargeEmitterOcclusion.attachMultipathRoute(
                    directVisibility.withoutDirectBlockers(), null);
        }

        public RawDirectEvidence(double centerOcclusion,
                                 PropellerLargeEmitterOcclusion.Result directVisibility) {
            // rawBlockers reads the visibility's blockers before the canonical constructor strips
            // them; the order of these two steps is what preserves them.
            this(centerOcclusion, directVisibility, rawBlockers(directVisibility));
        }

        /**
         * Returns null instead of throwing when the visibility is null or any blocker is invalid,
         * such as a null ref or an "unknown" space id.
         */
        @Nullable
        static RawDirectEvidence capture(double centerOcclusion,
                                         PropellerLargeEmitterOcclusion.Result directVisibility) {
            try {
                return new RawDirectEvidence(centerOcclusion, directVisibility);
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Converts live blockers to raw form in list order. A null visibility yields an empty
         * list, and the canonical constructor then rejects that null.
         */
        private static List<RawDirectBlocker> rawBlockers(
                PropellerLargeEmitterOcclusion.Result directVisibility) {
            if (directVisibility == null || directVisibility.directBlockers().isEmpty()) {
                return List.of();
            }
            return directVisibility.directBlockers().stream()
                    .map(RawDirectBlocker::from)
                    .toList();
        }
    }

}
