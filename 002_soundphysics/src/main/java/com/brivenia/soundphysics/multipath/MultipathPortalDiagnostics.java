/*
 * Collects counters and a bounded, ranked sample of detail records from a multipath portal search,
 * and freezes them into immutable Snapshot records. Search code gets a Collector from
 * collector(...), optionally seeded from an earlier Snapshot, then calls its recording methods as
 * work happens. Most of those methods bump counters whether or not detail is enabled; only a
 * detail-enabled collector also keeps records, and retain() holds them within a record cap and an
 * estimated-byte cap by evicting the lowest priority. snapshot() orders what survived, fills in
 * candidate results on portal and attachment records, and returns the Snapshot, which
 * withCanonicalLineages and withFiniteAuthority can later copy with amended fields.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Bounded diagnostic capture for the multipath portal search. */
public final class MultipathPortalDiagnostics {
    /**
     * Cap on how many detail records a collector keeps at once, counted across hypotheses,
     * portals, attachments and physical solves together; snapshots report it as recordCountCap.
     */
    public static final int MAX_DETAIL_RECORDS = 48;
    /**
     * Cap on the summed byte estimates of kept records (16384). retain() also clamps any single
     * estimate to this value, so one record alone never exceeds the cap.
     */
    public static final int MAX_DETAIL_BYTES = 16 * 1024;
    /**
     * Default limit in cappedStrings. It also caps listener throat areas and terminal candidate
     * lists, not only material ids.
     */
    public static final int MAX_MATERIAL_IDS = 8;
    /**
     * Limits proof mappings both when physicalSolve converts them and again in the
     * PhysicalSolveRecord constructor.
     */
    public static final int MAX_PHYSICAL_PROOF_MAPPINGS = 16;
    /**
     * Caps face-key lists, assigned raw variant ids and the number of components kept in a
     * PhysicalSolveRecord; there is no separate component cap.
     */
    public static final int MAX_PHYSICAL_FACE_KEYS = 64;

    /**
     * Holder for static types and helpers only; never instantiated.
     */
    private MultipathPortalDiagnostics() {
    }

    /**
     * Outcome of classifying one hypothesis. Collector.hypothesis counts ACCEPTED as accepted and
     * every other stage as rejected, and keeps accepted records at priority 55 against 45 for
     * rejected ones.
     */
    public enum ClassifierStage {
        ACCEPTED,
        EMPTY_COMPONENT,
        LOCAL_PLANE_NOT_CONSTRICTED,
        INSUFFICIENT_SUPPORT,
        INSUFFICIENT_RELIEVED_SUPPORT,
        PARALLEL_PASSAGE_NOT_CONSTRICTED
    }

    /**
     * Why an attachment attempt failed. Each mode is tallied separately; BUDGET_NOT_TESTED also
     * raises attachmentBudgetExhaustions, and an unrecovered GEOMETRIC_BLOCKED record is kept at
     * priority 95 instead of 85.
     */
    public enum AttachmentFailureMode {
        GEOMETRIC_BLOCKED,
        TRANSMISSION_BELOW_THRESHOLD,
        TARGET_FRAME_OR_GRAZING,
        SAMPLER_FAILURE,
        BUDGET_NOT_TESTED,
        BOUNDARY_WORK_BUDGET_NOT_TESTED
    }

    public enum AttachmentKind {
        STRAIGHT,
        ONE_BEND
    }

    /**
     * Immutable tallies copied out of a Collector. The constructor is positional and is called
     * only by empty() and Collector.counters(), so a new component must be added at the same
     * position in both. Most fields are sums. maxBendAttemptsPerPair, obstructionMaxVisited,
     * obstructionTraversalRadius, obstructionTraversalComponentLimit, obstructionMaxQueued and
     * obstructionQueuedAtTruncation are high-water marks. The boundaryFirstExhaustion fields and
     * the boundary qualification fields hold whatever the last boundaryQualification call wrote.
     */
    public record Counters(
            int hypothesesFormed,
            int hypothesesAccepted,
            int hypothesesRejected,
            Map<ClassifierStage, Integer> classifierStages,
            int portalsRanked,
            int portalsScheduled,
            Map<AttachmentFailureMode, Integer> attachmentFailures,
            int oneBendAttempts,
            int oneBendSuccesses,
            int attachmentRayCalls,
            int sourceSideSamplerCalls,
            int attachmentBudgetExhaustions,
            int boundaryWorkBudgetExhaustions,
            int boundaryDeadlineExhaustions,
            int emitterPortalPairsBoundaryWorkNotTested,
            int portalsBudgetAdmitted,
            int portalsInitialAttempted,
            int emitterPortalPairs,
            int emitterPortalPairsBudgetNotTested,
            int maxBendAttemptsPerPair,
            int obstructionTraversals,
            int obstructionTraversalTruncations,
            int obstructionComponentsVisited,
            int obstructionMaxVisited,
            double obstructionTraversalRadius,
            int obstructionTraversalComponentLimit,
            int obstructionMaxQueued,
            int obstructionQueuedAtTruncation,
            @Nullable String boundaryFirstExhaustionReason,
            int boundaryFirstExhaustionUsed,
            int boundaryFirstExhaustionLimit,
            int boundaryPairMaterializations,
            int boundaryRequestsStarted,
            int boundaryRequestsSkippedByPairLimit,
            int boundaryRequestsSkippedByQualificationLimit,
            int boundaryCandidatesCompleted,
            int boundaryRawFeaturesRanked,
            int boundaryExactBendEvaluations,
            int boundaryOccupancyTests,
            int boundarySegmentValidations,
            int canonicalApertureGroups,
            int canonicalRawVariantsCollapsed,
            int canonicalAmbiguousGroups,
            int legacyOwnershipFallbacks,
            int canonicalClaimedLegacyDuplicatesSuppressed,
            int canonicalProofAttemptsAvoided,
            int physicalSolveRequests,
            int physicalStructuralCacheReuses,
            int physicalCorridorNodes,
            int physicalCorridorTransitions,
            int physicalCandidateCutTransitions,
            double physicalCutCapacity,
            int physicalCutComponentCount,
            int physicalFacesRetained,
            int physicalFrontierRejections,
            int physicalSolverBudgetExhaustions,
            int physicalAmbiguities,
            int physicalPass4Fallbacks,
            int constrainedPresentationProjections) {
        // The collector passes its live EnumMaps, so copying here keeps a Counters value fixed
        // when the collector keeps counting. Map.copyOf also rejects a null map, key or value.
        public Counters {
            classifierStages = Map.copyOf(classifierStages);
            attachmentFailures = Map.copyOf(attachmentFailures);
        }

        // All-zero counts with empty maps and a null first-exhaustion reason. The two 0.0 literals
        // sit in the double positions, obstructionTraversalRadius and physicalCutCapacity, and the
        // null sits at boundaryFirstExhaustionReason; shifting any argument breaks that alignment.
        static Counters empty() {
            return new Counters(
                    0, 0, 0, Map.of(), 0, 0, Map.of(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0.0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0, 0, 0, 0,
                    0, 0, 0);
        }
    }

    /** Per-portal work at one emitter sample. */
    public record BoundaryRequestWork(
            String portalId,
            int portalSchedulingRank,
            int emitterSampleIndex,
            int requestsStarted,
            int requestsSkippedByPairLimit,
            int requestsSkippedByQualificationLimit,
            int candidatesCompleted) {
        /**
         * Each construction of a detail record is reported to the perf diagnostics. That includes
         * the copies made by withResult, withSelection and withCanonicalLineages and the
         * BoundaryRequestWork values built on each snapshot() call.
         */
        public BoundaryRequestWork {
            SoundPhysicsPerfDiagnostics.recordPortalDetailConstructed();
        }
    }

    /**
     * Diagnostic view of one portal hypothesis and the stage that classified it.
     */
    public record HypothesisRecord(
            String hypothesisId,
            String acousticSpaceId,
            String planeAxis,
            int planeCoordinate,
            double minU,
            double maxU,
            double minV,
            double maxV,
            double area,
            int patchCount,
            List<String> participatingSpaces,
            int supportMask,
            int supportedSideCount,
            int relievedSupportMask,
            int relievedSupportedSideCount,
            boolean fourSided,
            boolean semiBounded,
            int observedParallelPlanes,
            boolean fallbackPassageSampled,
            double neighboringArea,
            boolean locallyConstricted,
            boolean nodeEvidenceIncomplete,
            ClassifierStage stage) {
        public HypothesisRecord {
            SoundPhysicsPerfDiagnostics.recordPortalDetailConstructed();
            // Keeps at most eight distinct space ids, each cut to 128 characters; a null or empty
            // list becomes empty.
            participatingSpaces = cappedStrings(participatingSpaces);
        }
    }

    /**
     * Diagnostic view of one ranked portal. Whatever the caller supplies for candidateFormed,
     * ownedFraction and selected is replaced in snapshot() through withResult, and the canonical
     * fields can be rewritten later through withCanonicalLineages.
     */
    public record PortalRecord(
            String portalId,
            String acousticSpaceId,
            String planeAxis,
            int planeCoordinate,
            Vec3 localPosition,
            Vec3 worldPosition,
            double minU,
            double maxU,
            double minV,
            double maxV,
            double area,
            int patchCount,
            int schedulingRank,
            boolean scheduled,
            boolean attachmentBudgetAdmitted,
            boolean initialAttemptReceived,
            int budgetNotTestedPairs,
            List<String> listenerPathThroatIds,
            List<Double> listenerPathThroatAreas,
            double bottleneckArea,
            @Nullable String listenerArrivalId,
            @Nullable Vec3 listenerArrivalPosition,
            boolean candidateFormed,
            double ownedFraction,
            boolean selected,
            List<String> boundarySpaces,
            List<String> participatingSpaces,
            String ownership,
            String relevanceReason,
            boolean relevanceEligible,
            boolean listenerEnclosureAuthoritative,
            boolean listenerEnclosureAuthorized,
            double listenerEnclosureConfidence,
            boolean proofAuthorized,
            int proofDepth,
            boolean proofCacheHit,
            String canonicalRouteId,
            @Nullable String canonicalApertureId,
            @Nullable String structuralApertureId,
            String canonicalGroupingReason) {
        public PortalRecord {
            SoundPhysicsPerfDiagnostics.recordPortalDetailConstructed();
            // Goes through cappedStrings, so ids are deduplicated, capped at eight and trimmed to
            // 128 characters.
            listenerPathThroatIds = cappedStrings(listenerPathThroatIds);
            // Areas are cut to the first eight entries but not deduplicated, so they line up with
            // the throat ids only while no id was dropped as a duplicate or a null. List.copyOf
            // rejects a null element.
            listenerPathThroatAreas = listenerPathThroatAreas == null
                    ? List.of()
                    : List.copyOf(listenerPathThroatAreas.stream().limit(MAX_MATERIAL_IDS).toList());
            boundarySpaces = boundarySpaces == null
                    ? List.of()
                    : cappedStrings(boundarySpaces);
            participatingSpaces = participatingSpaces == null
                    ? List.of()
                    : cappedStrings(participatingSpaces);
            // Null text becomes "unknown" so estimate(PortalRecord) can call
            // canonicalGroupingReason().length() and other code can read these fields without null
            // checks.
            ownership = ownership == null ? "unknown" : ownership;
            relevanceReason = relevanceReason == null ? "unknown" : relevanceReason;
            // Confidence is clamped into [0, 1]; for example 1.3 becomes 1.0 and -0.2 becomes 0.0.
            listenerEnclosureConfidence = Math.max(0.0, Math.min(1.0, listenerEnclosureConfidence));
            canonicalRouteId = canonicalRouteId == null ? "unknown" : canonicalRouteId;
            canonicalGroupingReason = canonicalGroupingReason == null ? "unknown" : canonicalGroupingReason;
        }

        // Copy with the search outcome filled in. The parameter named ownership is the owned
        // fraction, so the string component has to be passed as this.ownership; the bare name
        // would pick up the double parameter.
        PortalRecord withResult(boolean formed, double ownership, boolean wasSelected) {
            return new PortalRecord(
                    portalId, acousticSpaceId, planeAxis, planeCoordinate, localPosition, worldPosition,
                    minU, maxU, minV, maxV, area, patchCount, schedulingRank, scheduled,
                    attachmentBudgetAdmitted, initialAttemptReceived, budgetNotTestedPairs,
                    listenerPathThroatIds, listenerPathThroatAreas, bottleneckArea, listenerArrivalId,
                    listenerArrivalPosition, formed, ownership, wasSelected, boundarySpaces,
                    participatingSpaces, this.ownership, relevanceReason,
                    relevanceEligible, listenerEnclosureAuthoritative, listenerEnclosureAuthorized,
                    listenerEnclosureConfidence, proofAuthorized, proofDepth, proofCacheHit, canonicalRouteId,
                    canonicalApertureId, structuralApertureId, canonicalGroupingReason);
        }

        // Rewrites the canonical identity from an assignment keyed by structuralApertureId. With
        // no structural id, or no assignment for it, the same instance comes back unchanged.
        PortalRecord withCanonicalLineages(Map<String, MultipathRouteSearch.CanonicalLineageAssignment> assignments) {
            if (structuralApertureId == null) {
                return this;
            }
            MultipathRouteSearch.CanonicalLineageAssignment assignment = assignments.get(structuralApertureId);
            if (assignment == null) {
                return this;
            }
            // On a hit, canonicalRouteId becomes "exterior_aperture:" followed by the assigned
            // canonical aperture id; for an id such as "A7" the route is "exterior_aperture:A7".
            // canonicalApertureId takes the same value and every other field is copied.
            return new PortalRecord(
                    portalId, acousticSpaceId, planeAxis, planeCoordinate, localPosition, worldPosition,
                    minU, maxU, minV, maxV, area, patchCount, schedulingRank, scheduled,
                    attachmentBudgetAdmitted, initialAttemptReceived, budgetNotTestedPairs,
                    listenerPathThroatIds, listenerPathThroatAreas, bottleneckArea, listenerArrivalId,
                    listenerArrivalPosition, candidateFormed, ownedFraction, selected, boundarySpaces,
                    participatingSpaces, ownership, relevanceReason, relevanceEligible,
                    listenerEnclosureAuthoritative, listenerEnclosureAuthorized, listenerEnclosureConfidence,
                    proofAuthorized, proofDepth, proofCacheHit,
                    "exterior_aperture:" + assignment.canonicalApertureId(),
                    assignment.canonicalApertureId(), structuralApertureId, canonicalGroupingReason);
        }
    }

    /**
     * One attempt to attach an emitter sample to a portal target, either straight or with one
     * bend. selected is overwritten in snapshot() through withSelection.
     */
    public record AttachmentRecord(
            String portalId,
            int schedulingRank,
            int emitterSampleIndex,
            Vec3 emitterPosition,
            double emitterWeight,
            Vec3 portalTarget,
            AttachmentKind attachmentKind,
            @Nullable AttachmentFailureMode failureMode,
            @Nullable String blockerId,
            int blockerFeatureId,
            @Nullable Vec3 edgePosition,
            double emitterToEdgeLength,
            double edgeToTargetLength,
            double bendAngleRadians,
            double firstLegTransmission,
            double secondLegTransmission,
            double bendResponse,
            double directTransmission,
            double routedTransmission,
            int materialCrossings,
            List<String> materialIds,
            double recoverableOwnership,
            int attachmentRayCalls,
            boolean recovered,
            boolean selected) {
        public AttachmentRecord {
            SoundPhysicsPerfDiagnostics.recordPortalDetailConstructed();
            // Material ids are deduplicated, capped at eight and trimmed to 128 characters.
            materialIds = cappedStrings(materialIds);
        }

        /**
         * Copy that differs only in selected.
         */
        AttachmentRecord withSelection(boolean wasSelected) {
            return new AttachmentRecord(
                    portalId, schedulingRank, emitterSampleIndex, emitterPosition, emitterWeight,
                    portalTarget, attachmentKind, failureMode, blockerId, blockerFeatureId,
                    edgePosition, emitterToEdgeLength, edgeToTargetLength, bendAngleRadians,
                    firstLegTransmission, secondLegTransmission, bendResponse, directTransmission,
                    routedTransmission, materialCrossings, materialIds, recoverableOwnership,
                    attachmentRayCalls, recovered, wasSelected);
        }
    }

    /**
     * One mapping from proof evidence to a terminal node and a structural component, as taken from
     * a physical solve.
     */
    public record PhysicalProofMappingRecord(
            String evidenceId,
            String rawProofPortalId,
            String acousticSpaceId,
            int successfulSide,
            Vec3 proofOrigin,
            Vec3 proofDirection,
            double clearDistance,
            List<Integer> terminalCandidates,
            int selectedTerminalNode,
            @Nullable String selectedTerminalKey,
            List<String> shellSeedFaceKeys,
            @Nullable String componentStructuralId,
            @Nullable String rejectionReason) {
        public PhysicalProofMappingRecord {
            // The three ids that estimate(PhysicalSolveRecord) reads with length() default to
            // "unknown"; the nullable key, component id and rejection reason are checked for null
            // there instead.
            evidenceId = evidenceId == null ? "unknown" : evidenceId;
            rawProofPortalId = rawProofPortalId == null ? "unknown" : rawProofPortalId;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            // Missing vectors become Vec3.ZERO so readers never see null here.
            proofOrigin = proofOrigin == null ? Vec3.ZERO : proofOrigin;
            proofDirection = proofDirection == null ? Vec3.ZERO : proofDirection;
            // A negative clear distance is stored as 0.
            clearDistance = Math.max(0.0, clearDistance);
            // Keeps the first eight terminal candidates in order, duplicates included.
            terminalCandidates = terminalCandidates == null
                    ? List.of()
                    : terminalCandidates.stream().limit(MAX_MATERIAL_IDS).toList();
            // Up to 64 distinct face keys, each at most 128 characters.
            shellSeedFaceKeys = cappedStrings(shellSeedFaceKeys, MAX_PHYSICAL_FACE_KEYS);
        }
    }

    /**
     * One solved physical aperture component, with the raw variant ids linked to it through its
     * proof evidence.
     */
    public record PhysicalComponentRecord(
            String structuralApertureId,
            double physicalArea,
            List<String> assignedRawVariantIds,
            int claimedRawVariantAliasesSuppressed) {
        public PhysicalComponentRecord {
            structuralApertureId = structuralApertureId == null ? "unknown" : structuralApertureId;
            physicalArea = Math.max(0.0, physicalArea);
            // Up to 64 distinct variant ids; negative values are clamped to zero in both the area
            // and the alias count.
            assignedRawVariantIds = cappedStrings(assignedRawVariantIds, MAX_PHYSICAL_FACE_KEYS);
            claimedRawVariantAliasesSuppressed = Math.max(0, claimedRawVariantAliasesSuppressed);
        }
    }

    /**
     * Detail for one physical aperture solve: its inputs, the solver's diagnostics, and capped
     * lists of cut faces, components and proof mappings.
     */
    public record PhysicalSolveRecord(
            String domainAuthority,
            String acousticSpaceId,
            boolean available,
            String reason,
            boolean topologyAuthorityReused,
            boolean pass4Fallback,
            int solveScopeCount,
            int corridorSeedTransitions,
            int corridorExpansionTransitions,
            boolean cutRelativeFrontierSafe,
            int corridorNodes,
            int corridorTransitions,
            int candidateCutTransitions,
            double cutCapacity,
            int cutComponentCount,
            int physicalFacesRetained,
            boolean frontierTouched,
            boolean solverBudgetExhausted,
            List<String> exactCutFaceKeys,
            List<PhysicalComponentRecord> components,
            List<PhysicalProofMappingRecord> proofMappings) {
        public PhysicalSolveRecord {
            // Null text defaults to "unknown" because estimate(PhysicalSolveRecord) calls length()
            // on these fields.
            domainAuthority = domainAuthority == null ? "unknown" : domainAuthority;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            reason = reason == null ? "unknown" : reason;
            exactCutFaceKeys = cappedStrings(exactCutFaceKeys, MAX_PHYSICAL_FACE_KEYS);
            // Components are limited by MAX_PHYSICAL_FACE_KEYS (64) and proof mappings by
            // MAX_PHYSICAL_PROOF_MAPPINGS (16); a null list becomes empty.
            components = components == null ? List.of() : components.stream().limit(MAX_PHYSICAL_FACE_KEYS).toList();
            proofMappings = proofMappings == null ? List.of() : proofMappings.stream()
                    .limit(MAX_PHYSICAL_PROOF_MAPPINGS).toList();
        }
    }

    /**
     * Frozen result of one collection. When detailed is false, every detail list is empty and the
     * retained and omitted counts are 0. finiteAuthority is null unless withFiniteAuthority set
     * it.
     */
    public record Snapshot(
            boolean detailed,
            Counters counters,
            List<HypothesisRecord> hypotheses,
            List<PortalRecord> portals,
            List<AttachmentRecord> attachments,
            List<BoundaryRequestWork> boundaryRequests,
            List<PhysicalSolveRecord> physicalSolves,
            int retainedRecordCount,
            int estimatedDetailBytes,
            int omittedDetailRecords,
            int recordCountCap,
            int byteCap,
            @Nullable FiniteAuthority finiteAuthority) {
        /**
         * Twelve-argument form used by the collector; it leaves finiteAuthority null.
         */
        public Snapshot(
                boolean detailed,
                Counters counters,
                List<HypothesisRecord> hypotheses,
                List<PortalRecord> portals,
                List<AttachmentRecord> attachments,
                List<BoundaryRequestWork> boundaryRequests,
                List<PhysicalSolveRecord> physicalSolves,
                int retainedRecordCount,
                int estimatedDetailBytes,
                int omittedDetailRecords,
                int recordCountCap,
                int byteCap) {
            this(detailed, counters, hypotheses, portals, attachments, boundaryRequests,
                    physicalSolves, retainedRecordCount, estimatedDetailBytes, omittedDetailRecords,
                    recordCountCap, byteCap, null);
        }

        /**
         * A null counters value is replaced with all-zero counters. The lists are copied as
         * immutable, and List.copyOf throws on a null list or a null element.
         */
        public Snapshot {
            counters = counters == null ? Counters.empty() : counters;
            hypotheses = List.copyOf(hypotheses);
            portals = List.copyOf(portals);
            attachments = List.copyOf(attachments);
            boundaryRequests = List.copyOf(boundaryRequests);
            physicalSolves = List.copyOf(physicalSolves);
        }

        /**
         * Snapshot with no detail and zero counts that still reports the standard caps.
         */
        public static Snapshot empty() {
            return new Snapshot(false, Counters.empty(), List.of(), List.of(), List.of(),
                    List.of(), List.of(), 0, 0, 0,
                    MAX_DETAIL_RECORDS, MAX_DETAIL_BYTES);
        }

        /**
         * Applies canonical lineage assignments to portal records and to the finite-authority
         * mouths. A null or empty map returns this instance unchanged; hypotheses, attachments,
         * counters and byte figures are carried over as they are.
         */
        Snapshot withCanonicalLineages(Map<String, MultipathRouteSearch.CanonicalLineageAssignment> assignments) {
            if (assignments == null || assignments.isEmpty()) {
                return this;
            }
            return new Snapshot(detailed, counters, hypotheses,
                    portals.stream().map(value -> value.withCanonicalLineages(assignments)).toList(), attachments,
                    boundaryRequests, physicalSolves, retainedRecordCount, estimatedDetailBytes,
                    omittedDetailRecords, recordCountCap, byteCap,
                    finiteAuthority == null ? null : finiteAuthority.withLineages(assignments));
        }

        /**
         * Returns a copy with the finite authority replaced; a null value clears it.
         */
        Snapshot withFiniteAuthority(FiniteAuthority value) {
            return new Snapshot(detailed, counters, hypotheses, portals, attachments,
                    boundaryRequests, physicalSolves, retainedRecordCount,
                    estimatedDetailBytes, omittedDetailRecords, recordCountCap, byteCap, value);
        }
    }

    /**
     * One finite mouth as reported by finite portal evaluation. Only lineageId is ever rewritten,
     * by FiniteAuthority.withLineages.
     */
    public record FiniteMouth(
            String physicalId,
            String lineageId,
            String validationState,
            double area,
            Vec3 localAnchor,
            int exactFaces,
            int collarReferences,
            String listenerRelation,
            String mouthExteriorState,
            String exteriorReason,
            Vec3 localNormal,
            String structuralReason,
            int collisionWitnesses,
            String qualificationReason) {
    }

    /**
     * Finite-portal evaluation result attached to a Snapshot, covering its mouths, per-state
     * counts, listener lookup figures and work snapshot.
     */
    public record FiniteAuthority(
            List<FiniteMouth> mouths,
            Map<String, Integer> physicalStates,
            int localLookups,
            int listenerRegionNodes,
            boolean listenerComplete,
            String firstRejection,
            String sourceCoupling,
            int eligibleContributions,
            int selectedContributions,
            FinitePortalRuntime.WorkSnapshot work,
            Vec3 currentListenerAnchor,
            String relationOrigin,
            boolean relationReused) {
        /**
         * Ten-argument form for results with no listener relation: no anchor, origin
         * "not_evaluated" and not reused.
         */
        public FiniteAuthority(
                List<FiniteMouth> mouths,
                Map<String, Integer> physicalStates,
                int localLookups,
                int listenerRegionNodes,
                boolean listenerComplete,
                String firstRejection,
                String sourceCoupling,
                int eligibleContributions,
                int selectedContributions,
                FinitePortalRuntime.WorkSnapshot work) {
            this(mouths, physicalStates, localLookups, listenerRegionNodes, listenerComplete,
                    firstRejection, sourceCoupling, eligibleContributions, selectedContributions,
                    work, null, "not_evaluated", false);
        }

        /**
         * Mouths and state counts are copied as immutable, so callers cannot change them
         * afterwards.
         */
        public FiniteAuthority {
            mouths = List.copyOf(mouths);
            physicalStates = Map.copyOf(physicalStates);
        }

        /**
         * Looks up each mouth by physicalId, unlike PortalRecord, which keys on
         * structuralApertureId. A mouth without an assignment keeps its existing lineageId; every
         * other field, and the rest of the authority, is copied unchanged.
         */
        FiniteAuthority withLineages(Map<String, MultipathRouteSearch.CanonicalLineageAssignment> assignments) {
            return new FiniteAuthority(mouths.stream().map(mouth -> {
                MultipathRouteSearch.CanonicalLineageAssignment assignment = assignments.get(mouth.physicalId());
                return new FiniteMouth(mouth.physicalId(),
                        assignment == null ? mouth.lineageId() : assignment.canonicalApertureId(),
                        mouth.validationState(), mouth.area(), mouth.localAnchor(), mouth.exactFaces(),
                        mouth.collarReferences(), mouth.listenerRelation(), mouth.mouthExteriorState(),
                        mouth.exteriorReason(), mouth.localNormal(), mouth.structuralReason(),
                        mouth.collisionWitnesses(), mouth.qualificationReason());
            }).toList(), physicalStates, localLookups, listenerRegionNodes,
                    listenerComplete, firstRejection, sourceCoupling, eligibleContributions,
                    selectedContributions, work, currentListenerAnchor, relationOrigin, relationReused);
        }
    }

    /**
     * Starts a collector with no prior counts; detailEnabled decides whether records are kept at
     * all.
     */
    static Collector collector(boolean detailEnabled) {
        return new Collector(detailEnabled);
    }

    /**
     * Starts a collector that continues from an earlier snapshot; a null seed behaves like the
     * one-argument form.
     */
    static Collector collector(boolean detailEnabled, Snapshot seed) {
        return new Collector(detailEnabled, seed);
    }

    /**
     * Uses the default cap of eight entries.
     */
    private static List<String> cappedStrings(List<String> values) {
        return cappedStrings(values, MAX_MATERIAL_IDS);
    }

    /**
     * Returns an immutable list of distinct strings in first-seen order. Iteration stops at the
     * first null element, so later entries are dropped. A negative limit acts as zero. Duplicates
     * do not use up the cap: ["a","a","b",null,"c"] yields ["a","b"]. Because trimming happens
     * before insertion, two long strings that share their first 128 characters collapse into one
     * entry.
     */
    private static List<String> cappedStrings(List<String> values, int limit) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }

        LinkedHashSet<String> capped = new LinkedHashSet<>();
        for (String value : values) {
            if (value == null || capped.size() >= Math.max(0, limit)) {
                break;
            }
            // Retained strings are both short and deduplicated before the byte cap is enforced.
            capped.add(value.length() <= 128 ? value : value.substring(0, 128));
        }
        return List.copyOf(capped);
    }

    /**
     * Mutable accumulator for one search. details and boundaryRequests exist only when detail is
     * enabled, so every path that touches them checks detailEnabled first.
     */
    static final class Collector {
        private final boolean detailEnabled;
        /**
         * Per-stage and per-failure-mode tallies. They stay mutable here and are copied when
         * Counters is built.
         */
        private final EnumMap<ClassifierStage, Integer> classifierStages = new EnumMap<>(ClassifierStage.class);
        private final EnumMap<AttachmentFailureMode, Integer> attachmentFailures =
                new EnumMap<>(AttachmentFailureMode.class);
        /**
         * Records currently kept, each with its priority, clamped byte estimate, stable id and
         * sequence number; retain() bounds its size.
         */
        private final @Nullable ArrayList<RankedDetail> details;
        /**
         * Per portal and emitter sample request tallies. They are not subject to the record or
         * byte caps and are sorted when a snapshot is built.
         */
        private final @Nullable Map<BoundaryRequestKey, MutableBoundaryRequestWork>
                boundaryRequests;
        private int hypothesesFormed;
        private int hypothesesAccepted;
        private int hypothesesRejected;
        private int portalsRanked;
        private int portalsScheduled;
        private int oneBendAttempts;
        private int oneBendSuccesses;
        private int attachmentRayCalls;
        private int sourceSideSamplerCalls;
        private int attachmentBudgetExhaustions;
        private int boundaryWorkBudgetExhaustions;
        private int boundaryDeadlineExhaustions;
        private int portalsBudgetAdmitted;
        private int portalsInitialAttempted;
        private int emitterPortalPairs;
        private int emitterPortalPairsBudgetNotTested;
        private int emitterPortalPairsBoundaryWorkNotTested;
        /**
         * High-water mark of attempts reported for a single pair, not a sum.
         */
        private int maxBendAttemptsPerPair;
        private int obstructionTraversals;
        private int obstructionTraversalTruncations;
        private int obstructionComponentsVisited;
        private int obstructionMaxVisited;
        /**
         * Largest radius seen across traversals.
         */
        private double obstructionTraversalRadius;
        private int obstructionTraversalComponentLimit;
        private int obstructionMaxQueued;
        private int obstructionQueuedAtTruncation;
        /**
         * Overwritten on each boundaryQualification call; the last call wins.
         */
        private @Nullable String boundaryFirstExhaustionReason;
        private int boundaryFirstExhaustionUsed;
        private int boundaryFirstExhaustionLimit;
        private int boundaryPairMaterializations;
        private int boundaryRequestsStarted;
        private int boundaryRequestsSkippedByPairLimit;
        private int boundaryRequestsSkippedByQualificationLimit;
        private int boundaryCandidatesCompleted;
        private int boundaryRawFeaturesRanked;
        private int boundaryExactBendEvaluations;
        private int boundaryOccupancyTests;
        private int boundarySegmentValidations;
        private int canonicalApertureGroups;
        private int canonicalRawVariantsCollapsed;
        private int canonicalAmbiguousGroups;
        private int legacyOwnershipFallbacks;
        private int canonicalClaimedLegacyDuplicatesSuppressed;
        private int canonicalProofAttemptsAvoided;
        private int physicalSolveRequests;
        private int physicalStructuralCacheReuses;
        private int physicalCorridorNodes;
        private int physicalCorridorTransitions;
        private int physicalCandidateCutTransitions;
        private double physicalCutCapacity;
        private int physicalCutComponentCount;
        private int physicalFacesRetained;
        private int physicalFrontierRejections;
        private int physicalSolverBudgetExhaustions;
        private int physicalAmbiguities;
        private int physicalPass4Fallbacks;
        private int constrainedPresentationProjections;
        /**
         * Sum of the clamped byte estimates of the records now in details; retain() adds on insert
         * and subtracts on eviction.
         */
        private int retainedBytes;
        /**
         * Records evicted by retain(), plus any omitted count carried in from a detailed seed.
         */
        private int omittedRecords;
        /**
         * Increasing insertion number that breaks ties. Among equal priorities the newest record
         * is evicted first and the oldest sorts first in a snapshot.
         */
        private long sequence;

        private Collector(boolean detailEnabled) {
            this.detailEnabled = detailEnabled;
            details = detailEnabled ? new ArrayList<>() : null;
            boundaryRequests = detailEnabled
                    ? new LinkedHashMap<>()
                    : null;
        }

        /**
         * Only the hypothesis counters and the stage map carry over from the seed; every other
         * counter starts at zero. When both this collector and the seed are detailed, hypothesis
         * and physical-solve records are kept again at their usual priorities. Portal, attachment
         * and boundary request details from the seed are not carried.
         */
        private Collector(boolean detailEnabled, Snapshot seed) {
            this(detailEnabled);
            if (seed == null) {
                return;
            }
            Counters counters = seed.counters();
            this.hypothesesFormed = counters.hypothesesFormed();
            this.hypothesesAccepted = counters.hypothesesAccepted();
            this.hypothesesRejected = counters.hypothesesRejected();
            this.classifierStages.putAll(counters.classifierStages());
            if (detailEnabled && seed.detailed()) {
                for (HypothesisRecord hypothesis : seed.hypotheses()) {
                    // Seeded records go back through retain(), so they receive new sequence
                    // numbers and count against the caps like new records.
                    retain(hypothesis, hypothesis.stage() == ClassifierStage.ACCEPTED ? 55 : 45,
                            estimate(hypothesis), hypothesis.hypothesisId());
                }
                for (PhysicalSolveRecord physicalSolve : seed.physicalSolves()) {
                    // This stable id has no request-number suffix, unlike the ids physicalSolve
                    // builds, because the seed's request count is not carried over.
                    retain(physicalSolve, 125, estimate(physicalSolve),
                            "physical:" + physicalSolve.domainAuthority()
                                    + ":" + physicalSolve.acousticSpaceId());
                }
                // The seed's omitted count is added only when its details were also taken, keeping
                // the omitted total consistent with the records restored.
                omittedRecords += seed.omittedDetailRecords();
            }
        }

        boolean detailEnabled() {
            return detailEnabled;
        }

        /**
         * Counts the hypothesis under its stage whether or not detail is on. A null record is
         * allowed only when detail is disabled; otherwise it throws before anything is retained,
         * after the counters have already changed.
         */
        void hypothesis(ClassifierStage stage, @Nullable HypothesisRecord record) {
            hypothesesFormed++;
            classifierStages.merge(stage, 1, Integer::sum);
            if (stage == ClassifierStage.ACCEPTED) {
                hypothesesAccepted++;
            } else {
                hypothesesRejected++;
            }
            if (!detailEnabled) {
                return;
            }
            if (record == null) {
                throw new IllegalArgumentException("Detailed hypothesis record required");
            }
            retain(record, stage == ClassifierStage.ACCEPTED ? 55 : 45, estimate(record),
                    record.hypothesisId());
        }

        /**
         * Negative counts add nothing.
         */
        void portalsRanked(int count) {
            portalsRanked += Math.max(0, count);
        }

        /**
         * Each argument is clamped at zero before being added, so a negative value never lowers a
         * running total.
         */
        void canonicalization(int groups, int collapsed, int ambiguous, int legacyFallbacks,
                int claimedLegacyDuplicatesSuppressed) {
            canonicalApertureGroups += Math.max(0, groups);
            canonicalRawVariantsCollapsed += Math.max(0, collapsed);
            canonicalAmbiguousGroups += Math.max(0, ambiguous);
            legacyOwnershipFallbacks += Math.max(0, legacyFallbacks);
            canonicalClaimedLegacyDuplicatesSuppressed += Math.max(0, claimedLegacyDuplicatesSuppressed);
        }

        void canonicalProofAttemptsAvoided(int count) {
            canonicalProofAttemptsAvoided += Math.max(0, count);
        }

        /**
         * Tallies one physical aperture solve and, with detail on, keeps a PhysicalSolveRecord. A
         * null set still counts as a request and adds the zeros from Diagnostics.empty(), but no
         * record is built for it.
         */
        void physicalSolve(String domainAuthority,
                String acousticSpaceId,
                PhysicalApertureSetResolver.Result set,
                Map<String, List<String>> rawPortalIdsByEvidence,
                Map<String, List<String>> rawVariantIdsByEvidence,
                boolean pass4Fallback) {
            physicalSolveRequests++;
            PhysicalApertureResolver.Result result = set == null ? null : set.physicalResult();
            boolean reused = set != null && set.topologyAuthorityReused();
            if (reused) {
                physicalStructuralCacheReuses++;
            }
            PhysicalApertureResolver.Diagnostics diagnostics = result == null
                    ? PhysicalApertureResolver.Diagnostics.empty()
                    : result.diagnostics();
            physicalCorridorNodes += diagnostics.corridorNodes();
            physicalCorridorTransitions += diagnostics.corridorTransitions();
            physicalCandidateCutTransitions += diagnostics.candidateCutTransitions();
            physicalCutCapacity += diagnostics.cutCapacity();
            physicalCutComponentCount += diagnostics.cutComponentCount();
            physicalFacesRetained += diagnostics.physicalFacesRetained();
            // Counted as a frontier rejection only when a set exists and reports
            // cutRelativeFrontierSafe() as false.
            if (set != null && !set.cutRelativeFrontierSafe()) {
                physicalFrontierRejections++;
            }
            if (diagnostics.solverBudgetExhausted()) {
                physicalSolverBudgetExhaustions++;
            }
            // Ambiguity is detected by the substring "ambiguous" in the resolver's reason text.
            if (result != null && result.reason().contains("ambiguous")) {
                physicalAmbiguities++;
            }
            if (pass4Fallback) {
                physicalPass4Fallbacks++;
            }
            if (!detailEnabled) {
                return;
            }
            if (set == null) {
                return;
            }
            // Converts the resolver's proof mappings into capped records, keeping the first
            // sixteen in their given order.
            List<PhysicalProofMappingRecord> proofMappings = set.proofMappings().stream()
                    .limit(MAX_PHYSICAL_PROOF_MAPPINGS)
                    .map(value -> new PhysicalProofMappingRecord(
                            value.evidenceId(), value.rawProofPortalId(),
                            value.acousticSpaceId(), value.successfulSide(),
                            value.proofOrigin(), value.proofDirection(), value.clearDistance(),
                            value.terminalCandidates(), value.selectedTerminalNode(),
                            value.selectedTerminalKey(), value.shellSeedFaceKeys(),
                            value.componentStructuralId(), value.rejectionReason()))
                    .toList();
            // For each component, evidence ids come from all proof mappings whose
            // componentStructuralId matches, not only from the sixteen kept above. The raw portal
            // and raw variant ids for that evidence are then merged in first-seen order, and a
            // null lookup map contributes nothing.
            List<PhysicalComponentRecord> components = result == null
                    ? List.of()
                    : result.components().stream().map(component -> {
                        List<String> assignedEvidence = set.proofMappings().stream()
                                .filter(value -> component.structuralApertureId().equals(value.componentStructuralId()))
                                .map(PhysicalApertureSetResolver.ProofMapping::evidenceId)
                                .distinct().sorted().toList();
                        java.util.LinkedHashSet<String> linkedVariants = new java.util.LinkedHashSet<>();
                        java.util.LinkedHashSet<String> linkedPortals = new java.util.LinkedHashSet<>();
                        for (String evidenceId : assignedEvidence) {
                            linkedPortals.addAll(rawPortalIdsByEvidence == null
                                    ? List.of() : rawPortalIdsByEvidence.getOrDefault(evidenceId, List.of()));
                            linkedVariants.addAll(rawVariantIdsByEvidence == null
                                    ? List.of() : rawVariantIdsByEvidence.getOrDefault(evidenceId, List.of()));
                        }
                        // Distinct variants beyond the first count as suppressed aliases: three
                        // variants give 2, one or none give 0. Under the portal fallback, two raw
                        // portal ids and no variants give 1.
                        int aliases = Math.max(0, linkedVariants.size() - 1);
                        // Without raw variants, aliases are counted from the raw portal ids instead.
                        if (linkedVariants.isEmpty()) {
                            aliases = Math.max(0, linkedPortals.size() - 1);
                        }
                        return new PhysicalComponentRecord(
                                component.structuralApertureId(), component.physicalArea(),
                                List.copyOf(linkedVariants), aliases);
                    }).toList();
            // Every face key across all components, deduplicated and sorted; the record
            // constructor then keeps at most 64.
            List<String> exactCutFaceKeys = result == null ? List.of()
                    : result.components().stream().flatMap(component -> component.faces().stream())
                    .map(face -> face.face().physicalFaceKey()).distinct().sorted().toList();
            // The record's reason comes from the set, not from the resolver result, while the
            // numeric fields come from the result's diagnostics.
            PhysicalSolveRecord record = new PhysicalSolveRecord(
                    domainAuthority, acousticSpaceId, result != null && result.available(),
                    set.reason(), reused, pass4Fallback,
                    set.solveScopeCount(), set.corridorSeedTransitions(),
                    set.corridorExpansionTransitions(), set.cutRelativeFrontierSafe(),
                    diagnostics.corridorNodes(),
                    diagnostics.corridorTransitions(), diagnostics.candidateCutTransitions(),
                    diagnostics.cutCapacity(),
                    diagnostics.cutComponentCount(), diagnostics.physicalFacesRetained(),
                    diagnostics.frontierTouched(), diagnostics.solverBudgetExhausted(),
                    exactCutFaceKeys, components, proofMappings);
            // Priority 125 is the highest any record gets, so physical solves are evicted last.
            // The running request number makes repeated solves of the same space distinct in
            // ordering.
            retain(record, 125, estimate(record),
                    "physical:" + domainAuthority + ":" + acousticSpaceId + ":" + physicalSolveRequests);
        }

        void constrainedPresentationProjection() {
            constrainedPresentationProjections++;
        }

        /**
         * The three flags are counted independently. The detail priority reads record.scheduled()
         * rather than the scheduled argument: 75 for scheduled portals and 60 otherwise.
         */
        void portal(boolean scheduled, boolean attachmentBudgetAdmitted,
                boolean initialAttemptReceived, @Nullable PortalRecord record) {
            if (scheduled) {
                portalsScheduled++;
            }
            if (attachmentBudgetAdmitted) {
                portalsBudgetAdmitted++;
            }
            if (initialAttemptReceived) {
                portalsInitialAttempted++;
            }
            if (!detailEnabled) {
                return;
            }
            // With detail on, a missing record throws after the counters above have changed.
            if (record == null) {
                throw new IllegalArgumentException("Detailed portal record required");
            }
            retain(record, record.scheduled() ? 75 : 60, estimate(record),
                    record.portalId());
        }

        /**
         * Tally only; failures produce no detail record here.
         */
        void attachmentFailure(AttachmentFailureMode mode) {
            attachmentFailures.merge(mode, 1, Integer::sum);
            if (mode == AttachmentFailureMode.BUDGET_NOT_TESTED) {
                attachmentBudgetExhaustions++;
            }
        }

        void attachmentRayCall() {
            attachmentRayCalls++;
        }

        void sourceSideSamplerCall() {
            sourceSideSamplerCalls++;
        }

        void emitterPortalPair() {
            emitterPortalPairs++;
        }

        void emitterPortalPairBudgetNotTested() {
            emitterPortalPairsBudgetNotTested++;
        }

        void emitterPortalPairBoundaryWorkNotTested() {
            emitterPortalPairsBoundaryWorkNotTested++;
        }

        /**
         * A deadline exhaustion is counted both as a work-budget exhaustion and as a deadline
         * exhaustion.
         */
        void boundaryWorkBudgetExhausted(boolean deadline) {
            boundaryWorkBudgetExhaustions++;
            if (deadline) {
                boundaryDeadlineExhaustions++;
            }
        }

        /**
         * Each of these request methods raises the global counter and, with detail on, the
         * matching counter in the entry for that portal id and emitter sample.
         */
        void boundaryRequestStarted(String portalId,
                int portalSchedulingRank,
                int emitterSampleIndex) {
            boundaryRequestsStarted++;
            if (detailEnabled) {
                boundaryRequest(portalId, portalSchedulingRank, emitterSampleIndex).requestsStarted++;
            }
        }

        void boundaryRequestSkippedByPairLimit(String portalId,
                int portalSchedulingRank,
                int emitterSampleIndex) {
            boundaryRequestsSkippedByPairLimit++;
            if (detailEnabled) {
                boundaryRequest(portalId, portalSchedulingRank, emitterSampleIndex)
                        .requestsSkippedByPairLimit++;
            }
        }

        void boundaryRequestSkippedByQualificationLimit(String portalId,
                int portalSchedulingRank,
                int emitterSampleIndex) {
            boundaryRequestsSkippedByQualificationLimit++;
            if (detailEnabled) {
                boundaryRequest(portalId, portalSchedulingRank, emitterSampleIndex)
                        .requestsSkippedByQualificationLimit++;
            }
        }

        void boundaryCandidatesCompleted(String portalId,
                int portalSchedulingRank,
                int emitterSampleIndex,
                int completed) {
            // A negative completion count is treated as zero in both the global total and the
            // per-request entry.
            int positiveCompleted = Math.max(0, completed);
            boundaryCandidatesCompleted += positiveCompleted;
            if (detailEnabled) {
                boundaryRequest(portalId, portalSchedulingRank, emitterSampleIndex)
                        .candidatesCompleted += positiveCompleted;
            }
        }

        /**
         * Holds a single figure per field; each call replaces the previous values instead of
         * adding to them. Negative values are stored as 0 and a null reason is kept as null.
         */
        void boundaryQualification(@Nullable String firstExhaustionReason,
                int firstExhaustionUsed,
                int firstExhaustionLimit,
                int pairMaterializations,
                int rawFeaturesRanked,
                int exactBendEvaluations,
                int occupancyTests,
                int segmentValidations) {
            boundaryFirstExhaustionReason = firstExhaustionReason;
            boundaryFirstExhaustionUsed = Math.max(0, firstExhaustionUsed);
            boundaryFirstExhaustionLimit = Math.max(0, firstExhaustionLimit);
            boundaryPairMaterializations = Math.max(0, pairMaterializations);
            boundaryRawFeaturesRanked = Math.max(0, rawFeaturesRanked);
            boundaryExactBendEvaluations = Math.max(0, exactBendEvaluations);
            boundaryOccupancyTests = Math.max(0, occupancyTests);
            boundarySegmentValidations = Math.max(0, segmentValidations);
        }

        /**
         * Keys on portal id and sample index only. The scheduling rank is taken from the first
         * call for a key, and later ranks for that key are ignored. Callable only when detail is
         * enabled, because the map is null otherwise.
         */
        private MutableBoundaryRequestWork boundaryRequest(String portalId,
                int portalSchedulingRank,
                int emitterSampleIndex) {
            BoundaryRequestKey key = new BoundaryRequestKey(portalId, emitterSampleIndex);
            return boundaryRequests.computeIfAbsent(key,
                    ignored -> new MutableBoundaryRequestWork(portalSchedulingRank));
        }

        /**
         * Each call is one attempt; pairAttemptCount only raises the per-pair high-water mark.
         */
        void oneBendAttempt(int pairAttemptCount) {
            oneBendAttempts++;
            maxBendAttemptsPerPair = Math.max(maxBendAttemptsPerPair, pairAttemptCount);
        }

        void oneBendSuccess() {
            oneBendSuccesses++;
        }

        /**
         * Visited counts are summed and also tracked as a maximum. Radius, component limit and
         * queue size are kept as maxima with negatives clamped to zero. The queue size at
         * truncation is considered only for truncated traversals.
         */
        void obstructionTraversal(int visited,
                double radius,
                int componentLimit,
                boolean truncated,
                int queuedAtTruncation,
                int maxQueued) {
            obstructionTraversals++;
            obstructionComponentsVisited += Math.max(0, visited);
            obstructionMaxVisited = Math.max(obstructionMaxVisited, Math.max(0, visited));
            obstructionTraversalRadius = Math.max(obstructionTraversalRadius, Math.max(0.0, radius));
            obstructionTraversalComponentLimit = Math.max(obstructionTraversalComponentLimit,
                    Math.max(0, componentLimit));
            obstructionMaxQueued = Math.max(obstructionMaxQueued, Math.max(0, maxQueued));
            if (truncated) {
                obstructionTraversalTruncations++;
                obstructionQueuedAtTruncation = Math.max(obstructionQueuedAtTruncation,
                        Math.max(0, queuedAtTruncation));
            }
        }

        /**
         * Detail only: no counter changes here. Recovered attempts rank 110, unrecovered geometric
         * blocks 95, and other failures 85.
         */
        void attachment(@Nullable AttachmentRecord record) {
            if (!detailEnabled) {
                return;
            }
            if (record == null) {
                throw new IllegalArgumentException("Detailed attachment record required");
            }
            int priority = record.recovered()
                    ? 110
                    : record.failureMode() == AttachmentFailureMode.GEOMETRIC_BLOCKED ? 95 : 85;
            retain(record, priority, estimate(record),
                    record.portalId() + ":" + record.emitterSampleIndex());
        }

        /**
         * Builds the frozen result. Without detail it returns the counters only. With detail it
         * sorts the kept records, splits them by type and attaches candidate outcomes. Collector
         * state is read but not changed, so the method can be called again.
         */
        Snapshot snapshot(List<MultipathRouteSearch.Candidate> candidates,
                List<MultipathRouteSearch.Candidate> selected) {
            Counters counters = counters();
            if (!detailEnabled) {
                return new Snapshot(false, counters, List.of(), List.of(), List.of(),
                        List.of(), List.of(), 0, 0, 0,
                        MAX_DETAIL_RECORDS, MAX_DETAIL_BYTES);
            }

            Set<String> selectedIds = selected.stream()
                    .map(MultipathRouteSearch.Candidate::stableId)
                    .collect(Collectors.toSet());
            // Each candidate is indexed by its stable id and, when it has exterior evidence, by
            // its proof portal id, arrival portal id and canonical raw portal ids, so a portal
            // record can find it under any of those names. A later candidate overwrites an earlier
            // one under the same key.
            Map<String, MultipathRouteSearch.Candidate> candidatesById = new HashMap<>();
            for (MultipathRouteSearch.Candidate candidate : candidates) {
                candidatesById.put(candidate.stableId(), candidate);
                MultipathRouteSearch.ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
                if (evidence == null) {
                    continue;
                }
                candidatesById.put(evidence.proofPortalId(), candidate);
                candidatesById.put(evidence.arrivalPortalId(), candidate);
                MultipathRouteSearch.CanonicalApertureDescriptor aperture = evidence.canonicalAperture();
                if (aperture != null) {
                    for (String rawId : aperture.rawPortalIds()) {
                        candidatesById.put(rawId, candidate);
                    }
                }
            }
            // Highest priority first, then stable id, then insertion order. For example, a
            // recovered attachment (110) precedes a scheduled portal (75), which precedes an
            // accepted hypothesis (55).
            List<RankedDetail> ordered = details.stream()
                    .sorted(Comparator.comparingInt(RankedDetail::priority).reversed()
                            .thenComparing(RankedDetail::stableId)
                            .thenComparingLong(RankedDetail::sequence))
                    .toList();
            ArrayList<HypothesisRecord> hypotheses = new ArrayList<>();
            ArrayList<PortalRecord> portals = new ArrayList<>();
            ArrayList<AttachmentRecord> attachments = new ArrayList<>();
            ArrayList<PhysicalSolveRecord> physicalSolves = new ArrayList<>();
            // Request tallies are sorted by portal id and then by sample index, independent of the
            // LinkedHashMap's insertion order.
            List<BoundaryRequestWork> requestWork = boundaryRequests.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator
                            .comparing(BoundaryRequestKey::portalId)
                            .thenComparingInt(BoundaryRequestKey::emitterSampleIndex)))
                    .map(entry -> new BoundaryRequestWork(
                            entry.getKey().portalId(),
                            entry.getValue().portalSchedulingRank,
                            entry.getKey().emitterSampleIndex(),
                            entry.getValue().requestsStarted,
                            entry.getValue().requestsSkippedByPairLimit,
                            entry.getValue().requestsSkippedByQualificationLimit,
                            entry.getValue().candidatesCompleted))
                    .toList();
            for (RankedDetail detail : ordered) {
                if (detail.value() instanceof HypothesisRecord hypothesis) {
                    hypotheses.add(hypothesis);
                } else if (detail.value() instanceof PortalRecord portal) {
                    // A portal counts as formed when some candidate is indexed under its id.
                    // ownedFraction is 0.0 when no candidate matches, and the portal is selected
                    // only if that candidate's stable id is in the selected set.
                    MultipathRouteSearch.Candidate candidate = candidatesById.get(portal.portalId());
                    portals.add(portal.withResult(
                            candidate != null,
                            candidate == null ? 0.0 : candidate.ownedFraction(),
                            candidate != null && selectedIds.contains(candidate.stableId())));
                } else if (detail.value() instanceof AttachmentRecord attachment) {
                    // Attachments are marked selected by testing the portal id directly against
                    // selected candidate stable ids, with no lookup through candidatesById.
                    attachments.add(attachment.withSelection(selectedIds.contains(attachment.portalId())));
                } else if (detail.value() instanceof PhysicalSolveRecord physicalSolve) {
                    physicalSolves.add(physicalSolve);
                }
            }

            // retainedRecordCount counts all four record kinds together; boundary request entries
            // are neither capped nor counted in it or in the byte total.
            return new Snapshot(
                    true, counters, hypotheses, portals, attachments, requestWork, physicalSolves,
                    details.size(), retainedBytes, omittedRecords,
                    MAX_DETAIL_RECORDS, MAX_DETAIL_BYTES);
        }

        /**
         * Argument order must match the Counters components exactly. The two EnumMaps are copied
         * by the Counters constructor.
         */
        private Counters counters() {
            return new Counters(
                    hypothesesFormed, hypothesesAccepted, hypothesesRejected,
                    classifierStages, portalsRanked, portalsScheduled, attachmentFailures,
                    oneBendAttempts, oneBendSuccesses, attachmentRayCalls,
                    sourceSideSamplerCalls, attachmentBudgetExhaustions,
                    boundaryWorkBudgetExhaustions, boundaryDeadlineExhaustions,
                    emitterPortalPairsBoundaryWorkNotTested, portalsBudgetAdmitted,
                    portalsInitialAttempted,
                    emitterPortalPairs, emitterPortalPairsBudgetNotTested,
                    maxBendAttemptsPerPair, obstructionTraversals,
                    obstructionTraversalTruncations, obstructionComponentsVisited,
                    obstructionMaxVisited, obstructionTraversalRadius,
                    obstructionTraversalComponentLimit,
                    obstructionMaxQueued, obstructionQueuedAtTruncation,
                    boundaryFirstExhaustionReason, boundaryFirstExhaustionUsed,
                    boundaryFirstExhaustionLimit, boundaryPairMaterializations,
                    boundaryRequestsStarted, boundaryRequestsSkippedByPairLimit,
                    boundaryRequestsSkippedByQualificationLimit, boundaryCandidatesCompleted,
                    boundaryRawFeaturesRanked,
                    boundaryExactBendEvaluations, boundaryOccupancyTests,
                    boundarySegmentValidations, canonicalApertureGroups, canonicalRawVariantsCollapsed,
                    canonicalAmbiguousGroups, legacyOwnershipFallbacks,
                    canonicalClaimedLegacyDuplicatesSuppressed, canonicalProofAttemptsAvoided,
                    physicalSolveRequests, physicalStructuralCacheReuses, physicalCorridorNodes,
                    physicalCorridorTransitions, physicalCandidateCutTransitions,
                    physicalCutCapacity, physicalCutComponentCount, physicalFacesRetained,
                    physicalFrontierRejections, physicalSolverBudgetExhaustions,
                    physicalAmbiguities, physicalPass4Fallbacks, constrainedPresentationProjections);
        }

        /**
         * With no candidates, every portal comes out unformed with ownedFraction 0.0 and
         * unselected, and every attachment unselected.
         */
        Snapshot snapshotWithoutCandidates() {
            return snapshot(List.of(), List.of());
        }

        /**
         * Adds a record with its estimate clamped to [64, 16384]. It then evicts the lowest
         * priority, newest among ties, until both caps hold. If the new record is itself the
         * evicted one, the loop stops, since the collection is back to its earlier size and byte
         * total.
         */
        private void retain(Object value, int priority, int bytes, String stableId) {
            if (!detailEnabled) {
                return;
            }
            RankedDetail candidate = new RankedDetail(value, priority,
                    Math.min(MAX_DETAIL_BYTES, Math.max(64, bytes)), stableId, sequence++);
            details.add(candidate);
            retainedBytes += candidate.bytes();
            // Example: with 48 records held, all at 55 or above, adding a priority-45 hypothesis
            // makes it the worst, so it is removed, omittedRecords rises by one, and the loop
            // breaks. With 16000 bytes held, a 600-byte physical solve evicts low-priority records
            // until the total is at most 16384.
            while (details.size() > MAX_DETAIL_RECORDS || retainedBytes > MAX_DETAIL_BYTES) {
                RankedDetail worst = details.stream()
                        .min(Comparator.comparingInt(RankedDetail::priority)
                                .thenComparing(Comparator.comparingLong(RankedDetail::sequence).reversed()))
                        .orElseThrow();
                // The sequence number makes every RankedDetail unequal to the others, so remove()
                // drops exactly the chosen entry.
                details.remove(worst);
                retainedBytes -= worst.bytes();
                omittedRecords++;
                if (worst == candidate) {
                    break;
                }
            }
        }

        /**
         * Rough size: a fixed base plus two bytes per character, counting strings as UTF-16, plus
         * 16 per patch. An id of 10 characters, 20 characters of space ids and 3 patches give 192
         * + 20 + 40 + 48 = 300.
         */
        private static int estimate(HypothesisRecord value) {
            return 192
                    + value.hypothesisId().length() * 2
                    + value.participatingSpaces().stream().mapToInt(String::length).sum() * 2
                    + value.patchCount() * 16;
        }

        /**
         * Counts the base plus two bytes per character of the id strings and the grouping reason;
         * other fields count only toward the base.
         */
        private static int estimate(PortalRecord value) {
            return 224
                    + value.portalId().length() * 2
                    + value.listenerPathThroatIds().stream().mapToInt(String::length).sum() * 2
                    + (value.canonicalApertureId() == null ? 0 : value.canonicalApertureId().length() * 2)
                    + (value.structuralApertureId() == null ? 0 : value.structuralApertureId().length() * 2)
                    + value.canonicalGroupingReason().length() * 2;
        }

        /**
         * Base of 256 plus two bytes per character of the portal id, material ids and any blocker
         * id.
         */
        private static int estimate(AttachmentRecord value) {
            return 256
                    + value.portalId().length() * 2
                    + value.materialIds().stream().mapToInt(String::length).sum() * 2
                    + (value.blockerId() == null ? 0 : value.blockerId().length() * 2);
        }

        /**
         * Sums string lengths across the record, its components and its proof mappings, then adds
         * fixed costs per mapping and per component. With 100 characters, 2 mappings and 1
         * component the estimate is 384 + 200 + 320 + 128 = 1032.
         */
        private static int estimate(PhysicalSolveRecord value) {
            int strings = value.domainAuthority().length() + value.acousticSpaceId().length()
                    + value.reason().length()
                    + value.exactCutFaceKeys().stream().mapToInt(String::length).sum();
            for (PhysicalComponentRecord component : value.components()) {
                strings += component.structuralApertureId().length()
                        + component.assignedRawVariantIds().stream().mapToInt(String::length).sum();
            }
            for (PhysicalProofMappingRecord proof : value.proofMappings()) {
                strings += proof.evidenceId().length()
                        + proof.rawProofPortalId().length()
                        + proof.acousticSpaceId().length()
                        + proof.shellSeedFaceKeys().stream().mapToInt(String::length).sum()
                        + (proof.selectedTerminalKey() == null ? 0 : proof.selectedTerminalKey().length())
                        + (proof.componentStructuralId() == null ? 0 : proof.componentStructuralId().length())
                        + (proof.rejectionReason() == null ? 0 : proof.rejectionReason().length());
            }
            return 384 + strings * 2
                    + value.proofMappings().size() * 160
                    + value.components().size() * 128;
        }
    }

    /**
     * A kept record of one of the four detail types, with the priority and clamped byte estimate
     * used for eviction and ordering.
     */
    private record RankedDetail(Object value,
                                int priority,
                                int bytes,
                                String stableId,
                                long sequence) {
    }

    /**
     * The rank is left out of the key, so two calls for the same portal and sample share one entry
     * even if their ranks differ.
     */
    private record BoundaryRequestKey(String portalId, int emitterSampleIndex) {
    }

    /**
     * Per-request counters updated in place while collecting and turned into a BoundaryRequestWork
     * value on each snapshot.
     */
    private static final class MutableBoundaryRequestWork {
        private final int portalSchedulingRank;
        private int requestsStarted;
        private int requestsSkippedByPairLimit;
        private int requestsSkippedByQualificationLimit;
        private int candidatesCompleted;

        private MutableBoundaryRequestWork(int portalSchedulingRank) {
            this.portalSchedulingRank = portalSchedulingRank;
        }
    }
}
