/*
 * Defines the data types used by a multipath route search, plus the small pieces of logic they
 * carry. Blocker evidence records obstruction hits, portal components and mouth pairs describe
 * openings on face planes, and route-set choices are scored from recovered samples. Attachments,
 * obstruction boundaries and a work-statistics holder round out the set. The logic covers
 * normalising blocker input, canonical claim bookkeeping and rectangle tests on face patches with
 * a 0.0001 tolerance. It also includes a deterministic ordering for comparing sets of candidate
 * routes.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * One obstruction hit: the acoustic block reference, its material id, how much loss it
     * contributes, and the world hit point if one was recorded.
     */
    public record BlockerEvidence(
            AcousticBlockRef ref,
            String materialId,
            double lossContribution,
            @Nullable Vec3 worldHitPosition
    ) {
        /**
         * Normalises input so later code never sees a null material or a negative loss. For
         * example, a null id becomes "unknown" and a loss of -0.3 becomes 0.0.
         */
        public BlockerEvidence {
            materialId = materialId == null ? "unknown" : materialId;
            lossContribution = Math.max(0.0, lossContribution);
        }

        /**
         * Built only from the space id and block coordinates, so two hits in the same block of the
         * same space share an id whatever their material, loss or hit point. A block at (10, 64,
         * -3) yields "<space>:blocker:10:64:-3".
         */
        public String stableId() {
            var pos = ref.pos();
            return ref.space().acousticId() + ":blocker:" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
        }
    }

    /**
     * An opening on a face plane, carrying its world and local placement, normal, area, (u, v)
     * bounds and patches. It also holds its path length and anchor toward the listener and the
     * spaces it borders or takes part in.
     */
    private record PortalComponent(
            String stableId,
            AcousticBlockRef ref,
            PortalPlaneKey plane,
            Vec3 localPosition,
            Vec3 worldPosition,
            Direction localNormal,
            double area,
            double listenerPathLength,
            Vec3 listenerAnchorWorldPosition,
            Vec3 listenerAnchorLocalPosition,
            int representativeNodeIndex,
            double minU,
            double maxU,
            double minV,
            double maxV,
            List<PortalPatch> patches,
            List<String> boundarySpaces,
            List<String> participatingSpaces,
            @Nullable PathLabel pathLabel
    ) {
        /**
         * List.copyOf takes immutable snapshots, so later edits to the caller's lists never reach
         * the record. Null elements are rejected with an exception.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    private record ExteriorPortalWork(PortalComponent portal, List<PortalComponent> routePortals, double preScore) {
        /**
         * Joins the route portals' stable ids with ">" after a "route:" prefix. A route through
         * portals a then b gives "route:a>b", and an empty route gives just "route:".
         */
        private String variantId() {
            return routePortals.stream()
                    .map(PortalComponent::stableId)
                    .collect(Collectors.joining(">", "route:", ""));
        }
    }

    /**
     * A single box from a block's collision shape; shapeIndex tells apart the boxes of one block.
     */
    private record CollisionComponent(AcousticBlockRef ref, int shapeIndex, AABB box, String stableId) {}

    private record PhysicalSurfaceBounds(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        /**
         * Turns a flat patch into zero-thickness bounds. The patch axis is pinned at coordinate,
         * and u, v fill the other two axes in order: X maps u to Y and v to Z; Y maps u to X and v
         * to Z; Z maps u to X and v to Y. These are the same axis pairings PortalPatch.from uses.
         */
        private static PhysicalSurfaceBounds from(PhysicalMouthDescriptor.Patch patch) {
            return switch (patch.axis()) {
                case X -> new PhysicalSurfaceBounds(patch.coordinate(), patch.coordinate(), patch.minU(), patch.maxU(), patch.minV(), patch.maxV());
                case Y -> new PhysicalSurfaceBounds(patch.minU(), patch.maxU(), patch.coordinate(), patch.coordinate(), patch.minV(), patch.maxV());
                case Z -> new PhysicalSurfaceBounds(patch.minU(), patch.maxU(), patch.minV(), patch.maxV(), patch.coordinate(), patch.coordinate());
            };
        }
    }

    private record PhysicalFamilyKey(String domainAuthority, String acousticSpaceId) {}

    private record CanonicalProofSelection<T>(@Nullable T selected, int attempted, int avoided) {}

    /**
     * Gathers every exterior work variant found for one mouth pair; the list is filled in place
     * after construction.
     */
    private static final class MutableCanonicalGroup {
        private final MouthPair pair;
        private final ArrayList<ExteriorPortalWork> variants = new ArrayList<>();

        private MutableCanonicalGroup(MouthPair pair) {
            this.pair = pair;
        }
    }

    private record LegacyFallbackWork(ExteriorPortalWork work, boolean ambiguous) {}

    private enum CanonicalClaimDecision {
        UNCLAIMED,
        UNIQUELY_CLAIMED,
        SHARED_AMBIGUOUS
    }

    /**
     * Records, for each portal stable id, the groups that have claimed it. LinkedHashSet keeps
     * first-claim order and ignores a group claiming the same portal twice.
     */
    private static final class CanonicalEvidenceClaims {
        private final Map<String, LinkedHashSet<String>> groupsByPortalId = new HashMap<>();

        /**
         * Claims both mouths of the pair, plus each variant's outer portal and its arrival portal
         * (the last route portal). Each variant must have a non-empty routePortals list, because
         * getLast throws on an empty list.
         */
        private void claim(String groupId, MouthPair pair, List<ExteriorPortalWork> variants) {
            claimPortal(pair.first().stableId(), groupId);
            claimPortal(pair.second().stableId(), groupId);
            for (ExteriorPortalWork variant : variants) {
                claimPortal(variant.portal().stableId(), groupId);
                claimPortal(variant.routePortals().getLast().stableId(), groupId);
            }
        }

        private void claimPortal(String portalId, String groupId) {
            groupsByPortalId.computeIfAbsent(portalId, ignored -> new LinkedHashSet<>()).add(groupId);
        }

        /**
         * Unions the groups claiming the work's outer portal and its arrival portal. One group
         * claiming both still counts once and gives UNIQUELY_CLAIMED. If the outer portal is held
         * by {g1} and the arrival by {g1, g2}, the union has two members and the result is
         * SHARED_AMBIGUOUS.
         */
        private CanonicalClaimDecision classify(ExteriorPortalWork work) {
            LinkedHashSet<String> claimedBy = new LinkedHashSet<>();
            Set<String> outerClaims = groupsByPortalId.get(work.portal().stableId());
            if (outerClaims != null) claimedBy.addAll(outerClaims);
            Set<String> arrivalClaims = groupsByPortalId.get(work.routePortals().getLast().stableId());
            if (arrivalClaims != null) claimedBy.addAll(arrivalClaims);
            if (claimedBy.isEmpty()) return CanonicalClaimDecision.UNCLAIMED;
            return claimedBy.size() == 1 ? CanonicalClaimDecision.UNIQUELY_CLAIMED : CanonicalClaimDecision.SHARED_AMBIGUOUS;
        }
    }

    /**
     * A candidate opposing mouth for some portal: their overlap footprint, their separation, the
     * difference in listener path length, and the area the overlap supports.
     */
    private record MouthMatch(
            PortalComponent opposing,
            OverlapFootprint overlap,
            int separation,
            double listenerPathDifference,
            double supportedArea
    ) {}

    private record DominantMouthMatch(@Nullable MouthMatch match, boolean ambiguous) {}

    private record MouthPairResolution(
            Map<String, MouthPair> proposed,
            Set<String> ambiguousArrivals,
            Set<String> ambiguousPairs
    ) {
    }

    private record MouthPair(PortalComponent first, PortalComponent second, OverlapFootprint overlap, String stableKey) {
        // Orders the two mouths by stable id so the pair key does not depend on argument order.
        private static MouthPair of(PortalComponent first, PortalComponent second, OverlapFootprint overlap) {
            // A tie in ids keeps argument order. For example, of(b, a) stores a as first and
            // produces the key "a|b", the same key of(a, b) gives.
            if (first.stableId().compareTo(second.stableId()) <= 0) {
                return new MouthPair(first, second, overlap, first.stableId() + "|" + second.stableId());
            }
            return new MouthPair(second, first, overlap, second.stableId() + "|" + first.stableId());
        }
    }

    private record OverlapFootprint(
            double minU,
            double maxU,
            double minV,
            double maxV,
            double area,
            double coverage,
            double centerU,
            double centerV
    ) {
    }

    private record CanonicalPassage(
            String structuralId,
            PortalComponent insideMouth,
            PortalComponent outsideMouth,
            Vec3 insideLocalPosition,
            Vec3 outsideLocalPosition,
            Vec3 insideWorldPosition,
            Vec3 outsideWorldPosition,
            Vec3 localCenter,
            OverlapFootprint overlap,
            double areaEstimate
    ) {}

    public enum ExteriorOwnership {
        SOURCE_SIDE,
        LISTENER_INGRESS,
        UNRELATED
    }

    private record ExteriorRelevance(
            ExteriorOwnership ownership,
            boolean eligible,
            String reason,
            String canonicalRouteId,
            String ownershipAuthority
    ) {}

    /**
     * Cache lookups match only when every field is equal, so a change in pose signature,
     * orientation flag or settingsHash yields a separate entry.
     */
    private record PortalProofCacheKey(
            MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
            String portalId,
            long relativePoseSignature,
            long portalX,
            long portalY,
            long portalZ,
            long normalX,
            long normalY,
            long normalZ,
            long listenerAwayLengthSquared,
            long listenerOrientationDot,
            boolean orientationAmbiguous,
            long settingsHash
    ) {}

    /**
     * An axis-aligned rectangle in the (u, v) coordinates of a face plane, in block units, offset
     * by the block position.
     */
    private record PortalPatch(double minU, double maxU, double minV, double maxV) {
        // Maps the block position onto the (u, v) axes of the face plane before adding the patch extent.
        static PortalPatch from(BlockPos pos, Direction face, CollisionShapeTopology.FacePatch patch) {
            double offsetU = switch (face.getAxis()) {
                case X -> pos.getY();
                case Y, Z -> pos.getX();
            };
            double offsetV = switch (face.getAxis()) {
                case X, Y -> pos.getZ();
                case Z -> pos.getY();
            };
            return new PortalPatch(
                    offsetU + patch.minU(), offsetU + patch.maxU(),
                    offsetV + patch.minV(), offsetV + patch.maxV()
            );
        }

        /**
         * Bounds are inclusive with 0.0001 slack, so a point on an edge, or up to 1.0e-4 outside
         * it, counts as inside.
         */
        boolean contains(double u, double v) {
            return u >= minU - 0.0001 && u <= maxU + 0.0001
                    && v >= minV - 0.0001 && v <= maxV + 0.0001;
        }

        /**
         * Negative extents clamp to zero, so an inverted patch has area 0 rather than a negative
         * or flipped value.
         */
        double area() {
            return Math.max(0.0, maxU - minU) * Math.max(0.0, maxV - minV);
        }

        double centerU() {
            return (minU + maxU) * 0.5;
        }

        double centerV() {
            return (minV + maxV) * 0.5;
        }

        /**
         * True when the patches overlap or share an edge of positive length; touching at a corner
         * alone is not enough. For example, [0,1]x[0,1] and [1,2]x[0,1] give overlapU 0 and
         * overlapV 1, so they are connected. [0,1]x[0,1] and [1,2]x[1,2] give 0 on both axes, so
         * they are not.
         */
        boolean connected(PortalPatch other) {
            double overlapU = Math.min(maxU, other.maxU) - Math.max(minU, other.minU);
            double overlapV = Math.min(maxV, other.maxV) - Math.max(minV, other.minV);
            return (overlapU >= -0.0001 && overlapV > 0.0001)
                    || (overlapV >= -0.0001 && overlapU > 0.0001);
        }

        /**
         * Stricter than connected: both axes need more than 1.0e-4 of overlap, so patches sharing
         * only an edge return false.
         */
        boolean overlaps(PortalPatch other) {
            return Math.min(maxU, other.maxU) - Math.max(minU, other.minU) > 0.0001
                    && Math.min(maxV, other.maxV) - Math.max(minV, other.minV) > 0.0001;
        }
    }

    private record RankedPortal(PortalComponent portal, double preScore) {}

    /**
     * A scored set of candidate routes, compared with betterThan to choose one set.
     */
    private record RouteSetChoice(
            List<Candidate> routes,
            boolean recoveryAware,
            double nonDuplicatedRecovery,
            double crossingRecovery,
            double independentUtility,
            double totalScore,
            String stableKey
    ) {
        /**
         * Finite, non-negative candidate scores add into totalScore, and NaN, infinite or negative
         * scores count as 0. Candidates without sample recoveries also add into
         * independentUtility. Per sample index, only the largest recoverable ownership is kept, so
         * a sample reached twice counts once. If A recovers sample 3 at 0.4 and B recovers sample
         * 3 at 0.7 and sample 5 at 0.2, the union is 0.9. The key sorts ids, so the same set in
         * any order gets the same key.
         */
        static RouteSetChoice of(List<Candidate> routes, boolean recoveryAware) {
            Map<Integer, Double> recovered = new HashMap<>();
            Map<Integer, Double> crossing = new HashMap<>();
            double independent = 0.0;
            double score = 0.0;
            for (Candidate candidate : routes) {
                score += Double.isFinite(candidate.score()) ? Math.max(0.0, candidate.score()) : 0.0;
                if (candidate.sampleRecoveries().isEmpty()) {
                    independent += Double.isFinite(candidate.score()) ? Math.max(0.0, candidate.score()) : 0.0;
                }
                for (SampleRecovery recovery : candidate.sampleRecoveries()) {
                    recovered.merge(recovery.sampleIndex(), recovery.recoverableOwnership(), Math::max);
                    if (recovery.portalCrossing()) {
                        crossing.merge(recovery.sampleIndex(), recovery.recoverableOwnership(), Math::max);
                    }
                }
            }
            double union = recovered.values().stream().mapToDouble(Double::doubleValue).sum();
            double crossingUnion = crossing.values().stream().mapToDouble(Double::doubleValue).sum();
            String key = routes.stream().map(Candidate::stableId).sorted().collect(Collectors.joining("|"));
            return new RouteSetChoice(List.copyOf(routes), recoveryAware, union, crossingUnion, independent, score, key);
        }

        /**
         * Compares in this order, treating differences of 1.0e-12 or less as ties. When this
         * choice is recoveryAware (the other's flag is not read), more non-duplicated recovery
         * wins, then more independent utility, then fewer routes, then more crossing recovery.
         * Next comes the higher total score, and finally the lexicographically smaller key, so a
         * winner is always picked. A null other always loses.
         */
        boolean betterThan(@Nullable RouteSetChoice other) {
            if (other == null) return true;
            if (recoveryAware && nonDuplicatedRecovery > other.nonDuplicatedRecovery + 1.0e-12) return true;
            if (recoveryAware && nonDuplicatedRecovery + 1.0e-12 < other.nonDuplicatedRecovery) return false;
            if (recoveryAware && independentUtility > other.independentUtility + 1.0e-12) return true;
            if (recoveryAware && independentUtility + 1.0e-12 < other.independentUtility) return false;
            if (recoveryAware && routes.size() < other.routes.size()) return true;
            if (recoveryAware && routes.size() > other.routes.size()) return false;
            if (recoveryAware && crossingRecovery > other.crossingRecovery + 1.0e-12) return true;
            if (recoveryAware && crossingRecovery + 1.0e-12 < other.crossingRecovery) return false;
            if (totalScore > other.totalScore + 1.0e-12) return true;
            if (totalScore + 1.0e-12 < other.totalScore) return false;
            return stableKey.compareTo(other.stableKey) < 0;
        }
    }

    /**
     * How a target was reached: transmission, materials crossed, attachment kind, optional blocker
     * and bend edge, the two leg lengths with their transmissions, the bend angle and response,
     * and how many ray calls it took.
     */
    private record Attachment(
            Vec3 target,
            double transmission,
            int materialCrossings,
            List<String> materials,
            MultipathPortalDiagnostics.AttachmentKind kind,
            @Nullable String blockerId,
            int blockerFeatureId,
            @Nullable Vec3 edgePosition,
            double firstLegLength,
            double secondLegLength,
            double bendAngleRadians,
            double firstLegTransmission,
            double secondLegTransmission,
            double bendResponse,
            int rayCalls
    ) {
        private Attachment {
            materials = List.copyOf(materials);
        }

    }

    /**
     * A blocked target with its rank and the blockers found on the way; the blockers list is
     * copied, so the record stays fixed.
     */
    private record BlockedTargetWork(
            int targetRank,
            Vec3 worldTarget,
            List<IndexedBlockerEvidence> blockers,
            String stableKey
    ) {
        private BlockedTargetWork {
            blockers = List.copyOf(blockers);
        }
    }

    /**
     * The hasHitPosition flag keeps evidence without a hit point apart from evidence whose hit
     * coordinates equal the ones stored when the point is absent.
     */
    private record BlockerEvidenceKey(
            String acousticSpaceId,
            BlockPos blockPos,
            boolean hasHitPosition,
            long hitX,
            long hitY,
            long hitZ
    ) {}

    private record CollisionBlockKey(String acousticSpaceId, BlockPos blockPos) {}

    private record ObstructionBoundaryKey(String seedComponentId, long originX, long originY, long originZ) {}

    private record BoundaryFeature(
            AcousticBlockRef ownerRef,
            int featureId,
            Vec3 localPosition,
            int stableOrdinal
    ) {}

    /**
     * A traversed obstruction, identified by its colliding components and the features they
     * expose. The flags record whether the traversal finished, stopped at a component limit, or
     * was clipped by a radius.
     */
    private record ObstructionBoundary(
            String identity,
            List<CollisionComponent> components,
            List<BoundaryFeature> features,
            boolean componentComplete,
            boolean componentLimitTruncated,
            boolean radiusClipped
    ) {
        private ObstructionBoundary {
            components = List.copyOf(components);
            features = List.copyOf(features);
        }
    }

    private record BoundaryCandidateRequestKey(String emitterKey, String targetKey, String boundaryIdentity) {}

    private record BoundaryCandidateRequest(
            Vec3 worldTarget,
            BlockerEvidence blocker,
            ObstructionBoundary boundary
    ) {}

    private record BoundaryRequestSeed(BlockedTargetWork target, IndexedBlockerEvidence blocker) {}

    /**
     * Pairs the evidence with its encounter ordinal, so blockers keep the order they were met in.
     */
    private record IndexedBlockerEvidence(BlockerEvidence evidence, int encounter) {}

    private record BaseRankedBoundaryFeature(BoundaryFeature feature, Vec3 worldPosition, double baseRank) {}

    private record ExactRankedBoundaryFeature(BoundaryFeature feature, Vec3 worldPosition, double bend, double exactRank) {}

    /**
     * Names the stage of boundary work at which a limit was reached;
     * QualificationWorkStats.exhaustionReason holds one of these.
     */
    enum BoundaryWorkExhaustionReason {
        PAIR_MATERIALIZATION,
        BOUNDARY_REQUEST,
        OBSTRUCTION_TRAVERSAL,
        VISITED_COMPONENT,
        RAW_FEATURE_RANK,
        EXACT_BEND_EVALUATION,
        OCCUPANCY_TEST,
        SEGMENT_VALIDATION,
        DEADLINE
    }

    /**
     * Unsynchronised mutable counters for qualification work. Every field starts at zero, and
     * exhaustionReason starts as null until a limit is recorded. The two maximum fields hold the
     * largest collection sizes seen, while exhaustionUsed and exhaustionLimit hold the budget
     * figures that go with exhaustionReason.
     */
    static final class QualificationWorkStats {
        long collisionShapeDecompositions;
        long obstructionTraversals;
        long obstructionBoundaryCacheHits;
        long completeBoundaryAliasHits;
        long uniqueBoundaryCandidateRequests;
        long duplicateBoundaryCandidateRequests;
        long rawBoundaryFeaturesGenerated;
        long rawBoundaryFeaturesRanked;
        long boundaryFeaturesRanked;
        long exactBendEvaluations;
        long occupancyTests;
        long segmentValidations;
        long fullSegmentValidationPairs;
        long pairsMaterialized;
        long pairMaterializationAttempts;
        long uniqueBoundaryRequestsStarted;
        long uniqueBoundaryRequestsSkippedByPairLimit;
        long uniqueBoundaryRequestsSkippedByQualificationLimit;
        long completedBoundaryCandidates;
        long portalsProbedForBoundaryWork;
        long emptyPairsMaterialized;
        long incompleteTraversalsDiscarded;
        long boundaryWorkBudgetExhaustions;
        long boundaryDeadlineExhaustions;
        long boundaryWorkNotTestedPairs;
        long deferredPairsNeverMaterialized;
        int maximumPreliminaryFeatureCollectionSize;
        int maximumFinalCandidateCollectionSize;
        @Nullable BoundaryWorkExhaustionReason exhaustionReason;
        int exhaustionUsed;
        int exhaustionLimit;
    }

}
