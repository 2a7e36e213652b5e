/*
 * Searches for sound routes that bend around obstructions between emitter samples and blocked
 * targets. Blocker evidence from an obstructed ray seeds a bounded traversal over touching
 * collision boxes in the blocker's acoustic space. The traversal yields a boundary of 26
 * outward-offset bend features per visited box, which later become ranked bend candidates.
 * PairWork objects, grouped under a PortalWork, hand out boundary requests fairly, pool
 * deduplicated candidates capped at six, and keep the best attachment by transmission.
 * BoundaryWorkCache shares shape decompositions and resolved boundaries across requests, and a
 * shared work budget can abort a traversal, which then returns null and caches nothing.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.utils.BoundedStableSelection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * The six face-adjacent directions probed from each visited component; blocks touching only
     * along an edge or corner are never looked up directly.
     */
    private static final Direction[] NEIGHBORS = {
        Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN
    };

    public record BlockerEvidence(AcousticBlockRef ref, String materialId, double lossContribution,
            @Nullable Vec3 worldHitPosition) {
        /**
         * Normalises inputs: a null material becomes "unknown" and a negative loss is clamped to
         * zero, so -0.3 is stored as 0.0.
         */
        public BlockerEvidence {
            materialId = materialId == null ? "unknown" : materialId;
            lossContribution = Math.max(0.0, lossContribution);
        }

        /**
         * Built only from the acoustic space id and block position, so two evidences for the same
         * block share an id whatever their material, loss or hit point; for space "a" and block
         * (1,2,3) it yields "a:blocker:1:2:3".
         */
        public String stableId() {
            BlockPos pos = ref.pos();
            return ref.space().acousticId() + ":blocker:" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
        }
    }

    private record PortalComponent(String stableId, AcousticBlockRef ref, PortalPlaneKey plane, Vec3 localPosition,
            Vec3 worldPosition, Direction localNormal, double area, double listenerPathLength,
            Vec3 listenerAnchorWorldPosition, Vec3 listenerAnchorLocalPosition, int representativeNodeIndex,
            double minU, double maxU, double minV, double maxV, List<PortalPatch> patches, List<String> boundarySpaces,
            List<String> participatingSpaces, @Nullable PathLabel pathLabel) {
        /**
         * List.copyOf gives the record unmodifiable lists and throws if a list or any element is
         * null.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    private record Attachment(Vec3 target, double transmission, int materialCrossings, List<String> materials,
            MultipathPortalDiagnostics.AttachmentKind kind, @Nullable String blockerId, int blockerFeatureId,
            @Nullable Vec3 edgePosition, double firstLegLength, double secondLegLength, double bendAngleRadians,
            double firstLegTransmission, double secondLegTransmission, double bendResponse, int rayCalls) {
        /**
         * Copies the material list so later edits to the caller's list cannot change a stored
         * attachment.
         */
        private Attachment {
            materials = List.copyOf(materials);
        }
    }

    private record BlockedTargetWork(int targetRank, Vec3 worldTarget, List<IndexedBlockerEvidence> blockers,
            String stableKey) {
        private BlockedTargetWork {
            blockers = List.copyOf(blockers);
        }
    }

    /**
     * Includes the space id so equal block positions in different acoustic spaces get separate
     * cache entries.
     */
    private record CollisionBlockKey(String acousticSpaceId, BlockPos blockPos) {}

    /**
     * Partial boundaries depend on where traversal started, so the seed id is paired with the
     * quantized traversal origin.
     */
    private record ObstructionBoundaryKey(String seedComponentId, long originX, long originY, long originZ) {}

    /**
     * featureId is shapeIndex * 26 plus the feature's index within its box; stableOrdinal is
     * rewritten to the feature's sorted position once all features exist.
     */
    private record BoundaryFeature(AcousticBlockRef ownerRef, int featureId, Vec3 localPosition, int stableOrdinal) {}

    private record ObstructionBoundary(String identity, List<CollisionComponent> components,
            List<BoundaryFeature> features, boolean componentComplete, boolean componentLimitTruncated,
            boolean radiusClipped) {
        private ObstructionBoundary {
            components = List.copyOf(components);
            features = List.copyOf(features);
        }
    }

    private record BoundaryCandidateRequestKey(String emitterKey, String targetKey, String boundaryIdentity) {}

    private record BoundaryRequestSeed(BlockedTargetWork target, IndexedBlockerEvidence blocker) {}

    private record IndexedBlockerEvidence(BlockerEvidence evidence, int encounter) {}

    /**
     * Per-search cache shared by every boundary request: shape decompositions per block,
     * boundaries per seed and origin, and complete boundaries per member component, plus the stats
     * and budget they report to.
     */
    private static final class BoundaryWorkCache {
        private final Map<CollisionBlockKey, List<CollisionComponent>> collisionByBlock = new HashMap<>();
        private final Map<ObstructionBoundaryKey, ObstructionBoundary> localBoundaries = new HashMap<>();
        /**
         * Every component of a complete boundary maps to that boundary, so a later seed anywhere
         * in the same connected obstruction reuses it without traversing.
         */
        private final Map<String, ObstructionBoundary> completeBoundaryByComponent = new HashMap<>();
        private final QualificationWorkStats stats;
        private final BoundaryQualificationBudget workBudget;

        private BoundaryWorkCache(QualificationWorkStats stats, BoundaryQualificationBudget workBudget) {
            this.stats = stats;
            this.workBudget = workBudget;
        }

        /**
         * Empty results are cached too, so a block with no collision shape is decomposed only
         * once; the stats counter counts misses only.
         */
        private List<CollisionComponent> collisionComponents(AcousticBlockRef ref) {
            CollisionBlockKey key = new CollisionBlockKey(ref.space().acousticId(), ref.pos());
            List<CollisionComponent> cached = collisionByBlock.get(key);
            if (cached != null) {
                return cached;
            }
            List<CollisionComponent> components = collisionComponentsUncached(ref);
            collisionByBlock.put(key, components);
            stats.collisionShapeDecompositions++;
            return components;
        }

        /**
         * Checks the cache before building a new block reference; on a miss it delegates to the
         * other overload, which looks up the same key again and then decomposes.
         */
        private List<CollisionComponent> collisionComponents(AcousticBlockRef spaceRef, BlockPos pos) {
            CollisionBlockKey key = new CollisionBlockKey(spaceRef.space().acousticId(), pos);
            List<CollisionComponent> cached = collisionByBlock.get(key);
            if (cached != null) {
                return cached;
            }
            return collisionComponents(new AcousticBlockRef(spaceRef.space(), pos));
        }

        /**
         * Discover the connected obstruction around the blocker with a bounded traversal from the
         * traversal origin, then generate exterior bend features around each visited component.
         */
        @Nullable
        private ObstructionBoundary resolveBoundary(Request request, Vec3 emitter, Vec3 worldTarget,
                BlockerEvidence blocker, MultipathPortalDiagnostics.Collector diagnostics) {
            AcousticScene scene = request.scene();
            Vec3 localEmitter;
            Vec3 localTarget;
            // The positions are converted into the blocker space's local frame; any failure or
            // null result means no boundary can be built for this request.
            try {
                localEmitter = scene.toLocalPosition(blocker.ref(), emitter);
                localTarget = scene.toLocalPosition(blocker.ref(), worldTarget);
            } catch (Throwable ignored) {
                return null;
            }
            if (localEmitter == null || localTarget == null) {
                return null;
            }
            List<CollisionComponent> seedComponents = collisionComponents(blocker.ref());
            if (seedComponents.isEmpty()) {
                return null;
            }
            // A recorded hit point gives a better seed; if converting it fails, seed selection
            // falls back to distance from the emitter–target segment.
            Vec3 seedPoint = null;
            if (blocker.worldHitPosition() != null) {
                try {
                    seedPoint = scene.toLocalPosition(blocker.ref(), blocker.worldHitPosition());
                } catch (Throwable ignored) {
                    seedPoint = null;
                }
            }
            // Effectively final copy of seedPoint, needed because the lambda below cannot capture
            // the reassigned variable.
            Vec3 hitPoint = seedPoint;
            // Picks the component nearest the hit point, or nearest the emitter–target segment
            // when there is none, breaking distance ties by stableId so the choice is repeatable.
            CollisionComponent seed = seedComponents.stream()
                    .min(Comparator.comparingDouble((CollisionComponent collision) -> hitPoint == null
                                    ? distanceAabbToSegment(collision.box(), localEmitter, localTarget)
                                    : pointToAabbDistance(hitPoint, collision.box()))
                            .thenComparing(CollisionComponent::stableId))
                    .orElse(null);
            if (seed == null) {
                return null;
            }
                        // Traversal is measured from the hit point, or from the seed box's point
                        // closest to the emitter, and the 6-block radius check below uses this
                        // origin.
                        Vec3 traversalOrigin = seedPoint == null ? closestPoint(seed.box(), localEmitter) : seedPoint;
            // The complete-boundary alias is checked before the origin-specific cache because a
            // complete boundary does not depend on where traversal began.
            ObstructionBoundary completeAlias = completeBoundaryByComponent.get(seed.stableId());
            if (completeAlias != null) {
                stats.completeBoundaryAliasHits++;
                return completeAlias;
            }
                        ObstructionBoundaryKey boundaryKey = new ObstructionBoundaryKey(
                                                seed.stableId(),
                                                quantizeBoundaryCoordinate(traversalOrigin.x),
                                                quantizeBoundaryCoordinate(traversalOrigin.y),
                                                quantizeBoundaryCoordinate(traversalOrigin.z));
            ObstructionBoundary cached = localBoundaries.get(boundaryKey);
            if (cached != null) {
                stats.obstructionBoundaryCacheHits++;
                return cached;
            }
            // Expands first the components whose summed distance to emitter and target is
            // smallest; a box 1 from the emitter and 2 from the target ranks 3, ahead of one
            // ranking 4.
            Comparator<CollisionComponent> frontierOrder = Comparator
                    .comparingDouble((CollisionComponent collision) ->
                            pointToAabbDistance(localEmitter, collision.box())
                                    + pointToAabbDistance(localTarget, collision.box()))
                    .thenComparing(CollisionComponent::stableId);
            PriorityQueue<CollisionComponent> frontier = new PriorityQueue<>(frontierOrder);
            // Keyed by stableId so no component is queued twice; insertion order follows
            // discovery.
            LinkedHashMap<String, CollisionComponent> discovered = new LinkedHashMap<>();
                        ArrayList<CollisionComponent> visited = new ArrayList<>();
            frontier.add(seed);
            discovered.put(seed.stableId(), seed);
            int maxQueued = 1;
            boolean componentLimitTruncated = false;
            boolean radiusClipped = false;
            // One traversal permit is taken before expanding anything; refusal returns null
            // without touching the traversal stats.
            if (!workBudget.tryAcquireObstructionTraversal()) {
                return null;
            }

            while (!frontier.isEmpty()) {
                // Hard cap of 128 visited components; hitting it marks the boundary truncated and
                // leaves the rest of the frontier unexpanded.
                if (visited.size() >= 128) {
                    componentLimitTruncated = true;
                    break;
                }
                // Each visit costs budget; running out discards the whole partial traversal rather
                // than returning or caching an incomplete boundary.
                if (!workBudget.tryAcquireVisitedComponent()) {
                    stats.incompleteTraversalsDiscarded++;
                    return null;
                }
                CollisionComponent current = frontier.remove();
                visited.add(current);
                ArrayList<CollisionComponent> neighbors = new ArrayList<>();
                                // Candidates are the other shapes of the same block plus the
                                // shapes of the six face-adjacent blocks.
                                neighbors.addAll(collisionComponents(current.ref()));
                for (Direction direction : NEIGHBORS) {
                                        neighbors.addAll(collisionComponents(new AcousticBlockRef(current.ref().space(),
                                                        current.ref().pos().relative(direction))));
                }
                // Sorting by stableId makes discovery order, and so the visited list, independent
                // of lookup order.
                neighbors.sort(Comparator.comparing(CollisionComponent::stableId));
                for (CollisionComponent candidate : neighbors) {
                    // Only components not yet discovered whose boxes are connected to the current
                    // box extend the obstruction.
                    if (discovered.containsKey(candidate.stableId())
                            || !collisionComponentsConnected(current.box(), candidate.box())) {
                        continue;
                    }
                    // Components more than 6 blocks from the traversal origin are skipped. They
                    // are not marked discovered, so another visited box can test them again and
                    // set the flag again.
                    if (pointToAabbDistance(traversalOrigin, candidate.box()) > 6.00001) {
                        radiusClipped = true;
                        continue;
                    }
                    discovered.put(candidate.stableId(), candidate);
                    frontier.add(candidate);
                }
                maxQueued = Math.max(maxQueued, frontier.size());
            }

            // The boundary counts as complete only when neither the component cap nor the radius
            // cut anything off.
            boolean componentComplete = !componentLimitTruncated && !radiusClipped && frontier.isEmpty();
            // Reports the same radius and component limits used above; the remaining frontier size
            // is reported only when the cap cut traversal short.
            diagnostics.obstructionTraversal(visited.size(), 6.0, 128, componentLimitTruncated,
                    componentLimitTruncated ? frontier.size() : 0, maxQueued);
            stats.obstructionTraversals++;

                        ArrayList<BoundaryFeature> rawFeatures = new ArrayList<>();
            int featureOrdinal = 0;
            // Features are generated per component in stableId order, with a budget check before
            // each component.
            for (CollisionComponent component : visited.stream()
                    .sorted(Comparator.comparing(CollisionComponent::stableId))
                    .toList()) {
                if (!workBudget.canContinue()) {
                    stats.incompleteTraversalsDiscarded++;
                    return null;
                }
                int feature = 0;
                AABB box = component.box();
                // Box centre coordinates, used on any axis whose sign is zero so the feature sits
                // mid-face or mid-edge on that axis.
                double centerX = (box.minX + box.maxX) * 0.5;
                double centerY = (box.minY + box.maxY) * 0.5;
                double centerZ = (box.minZ + box.maxZ) * 0.5;
                // One feature per face, edge and corner of the box, pushed slightly outward.
                for (int xSign = -1; xSign <= 1; xSign++) {
                    for (int ySign = -1; ySign <= 1; ySign++) {
                        for (int zSign = -1; zSign <= 1; zSign++) {
                            // Skipping the all-zero sign leaves 3^3 - 1 = 26 directions per box,
                            // which is why featureId multiplies shapeIndex by 26.
                            if (xSign == 0 && ySign == 0 && zSign == 0) {
                                continue;
                            }
                            // For box [0,1]^3 and signs (1,0,-1), the surface point is (1,0.5,0),
                            // the outward unit vector about (0.707,0,-0.707), and the bend point
                            // about (1.035,0.5,-0.035).
                            Vec3 surface = new Vec3(
                                            xSign < 0 ? box.minX : xSign > 0 ? box.maxX : centerX,
                                            ySign < 0 ? box.minY : ySign > 0 ? box.maxY : centerY,
                                            zSign < 0 ? box.minZ : zSign > 0 ? box.maxZ : centerZ);
                            Vec3 outward = new Vec3(xSign, ySign, zSign).normalize();
                            Vec3 localBend = surface.add(outward.scale(0.05));
                            // The per-box counter restarts at zero, so shapeIndex 2 with the fifth
                            // feature gives 2 * 26 + 4 = 56, and ids from different shapes of one
                            // block never overlap.
                            int featureId = component.shapeIndex() * 26 + feature++;
                            rawFeatures.add(new BoundaryFeature(component.ref(), featureId, localBend, featureOrdinal++));
                            stats.rawBoundaryFeaturesGenerated++;
                        }
                    }
                }
            }
            // Orders features spatially by x, y, z, then by owner block and featureId, so the
            // result does not depend on the order components were visited.
            rawFeatures.sort(Comparator.comparingDouble((BoundaryFeature value) -> value.localPosition().x)
                    .thenComparingDouble(value -> value.localPosition().y)
                    .thenComparingDouble(value -> value.localPosition().z)
                    .thenComparingInt(value -> value.ownerRef().pos().getX())
                    .thenComparingInt(value -> value.ownerRef().pos().getY())
                    .thenComparingInt(value -> value.ownerRef().pos().getZ())
                    .thenComparingInt(BoundaryFeature::featureId));
            // Rebuilds each feature with its sorted index as stableOrdinal, replacing the
            // generation-order ordinal.
            ArrayList<BoundaryFeature> features = new ArrayList<>(rawFeatures.size());
            for (int index = 0; index < rawFeatures.size(); index++) {
                BoundaryFeature feature = rawFeatures.get(index);
                features.add(new BoundaryFeature(feature.ownerRef(), feature.featureId(), feature.localPosition(),
                        index));
            }

                        String identity;
            // A complete boundary is named after its smallest member id, so seeds anywhere in the
            // same obstruction get the same identity. A partial one includes the seed and
            // quantized origin because its contents depend on both.
            if (componentComplete) {
                String first = visited.stream()
                        .map(CollisionComponent::stableId)
                        .min(String::compareTo)
                        .orElse(seed.stableId());
                identity = "complete:" + first;
            } else {
                identity = "partial:" + boundaryKey.seedComponentId() + ":"
                        + boundaryKey.originX() + ":" + boundaryKey.originY() + ":" + boundaryKey.originZ();
            }
            ObstructionBoundary boundary = new ObstructionBoundary(identity, visited, features,
                    componentComplete, componentLimitTruncated, radiusClipped);
            // Component-capped boundaries are not cached by origin, so a later request may retry
            // them; radius-clipped ones are cached.
            if (!componentLimitTruncated) {
                localBoundaries.put(boundaryKey, boundary);
            }
            if (componentComplete) {
                for (CollisionComponent component : visited) {
                    completeBoundaryByComponent.put(component.stableId(), boundary);
                }
            }
            return boundary;
        }
    }

    /**
     * Total order for candidates: lower rank first, then stable ordinal, dedupe key, blocker id
     * and feature id, so pooling and selection are deterministic.
     */
    private static final Comparator<BendCandidate> BEND_CANDIDATE_ORDER =
            Comparator.comparingDouble(BendCandidate::rank)
                    .thenComparingInt(BendCandidate::stableOrdinal)
                    .thenComparing(BendCandidate::dedupeKey)
                    .thenComparing(candidate -> candidate.blocker().stableId())
                    .thenComparingInt(BendCandidate::featureId);

    /**
     * Pairs whose nearest blocked target is closest to the emitter come first, with sample index
     * breaking ties.
     */
    private static final Comparator<PairWork> PAIR_WORK_ORDER = Comparator
            .comparingDouble(PairWork::deferredRank)
            .thenComparingInt(pair -> pair.sampleIndex);

    /**
     * Scheduling state for one portal: its route portals and rank, its emitter pairs, admission
     * flags, counts of pairs left untested for budget or boundary-work reasons, and a round-robin
     * cursor.
     */
    private static final class PortalWork {
        private final PortalComponent portal;
        private final List<PortalComponent> routePortals;
        private final int schedulingRank;
        private final List<PairWork> pairs;
        private boolean budgetAdmitted;
        private boolean initialAttemptReceived;
        private int budgetNotTestedPairs;
        private int boundaryWorkNotTestedPairs;
        private int nextQualificationPairIndex;

        private PortalWork(PortalComponent portal, List<PortalComponent> routePortals, int schedulingRank,
                List<PairWork> pairs) {
            this.portal = portal;
            this.routePortals = List.copyOf(routePortals);
            this.schedulingRank = schedulingRank;
            this.pairs = List.copyOf(pairs);
        }

        @Nullable
        private PairWork nextQualificationPair() {
            // Finds the fewest boundary requests started by any ready pair; no ready pair,
            // including an empty pair list, gives null.
            int minimumStarted = pairs.stream()
                    .filter(PairWork::readyForBoundaryRequest)
                    .mapToInt(pair -> pair.requestsStarted)
                    .min()
                    .orElse(Integer.MAX_VALUE);
            if (minimumStarted == Integer.MAX_VALUE) {
                return null;
            }
            // Scans from the cursor for the first ready pair at that minimum and moves the cursor
            // past it. With requestsStarted [1,0,0] and cursor 2 it picks index 2 and resets the
            // cursor to 0.
            for (int offset = 0; offset < pairs.size(); offset++) {
                int index = (nextQualificationPairIndex + offset) % pairs.size();
                PairWork pair = pairs.get(index);
                if (pair.readyForBoundaryRequest() && pair.requestsStarted == minimumStarted) {
                    nextQualificationPairIndex = (index + 1) % pairs.size();
                    return pair;
                }
            }
            return null;
        }
    }

    /**
     * Work for one emitter sample. Its boundary requests become pooled bend candidates, each
     * candidate is tried at most once, and the best attachment found is kept.
     */
    private static final class PairWork {
        private final int sampleIndex;
        private final Vec3 emitter;
        private final double sampleWeight;
        private final double directTransmission;
        private final boolean portalCrossing;
        private final List<BlockedTargetWork> blockedTargets;
        private final List<BoundaryRequestSeed> boundaryRequests;
        private final double deferredRank;
        private final Set<BoundaryCandidateRequestKey> boundaryCandidateRequests = new HashSet<>();
        private final LinkedHashMap<String, BendCandidate> pooledCandidates = new LinkedHashMap<>();
        private final Set<String> attemptedCandidateKeys = new HashSet<>();
        private boolean candidatesMaterialized;
        private List<BendCandidate> candidates = List.of();
        @Nullable
        private Attachment best;
        private int nextBoundaryRequestIndex;
        private int requestsStarted;
        private int attempts;
        private boolean budgetNotTested;
        private boolean boundaryWorkBudgetExhausted;
        private boolean pairMaterializationStarted;
        private boolean pairLimitRecorded;

        private PairWork(int sampleIndex, Vec3 emitter, double sampleWeight, double directTransmission,
                boolean portalCrossing, List<BlockedTargetWork> blockedTargets) {
            this.sampleIndex = sampleIndex;
            this.emitter = emitter;
            this.sampleWeight = sampleWeight;
            this.directTransmission = directTransmission;
            this.portalCrossing = portalCrossing;
            // Targets are ordered by rank, then stable key, and boundary requests are built from
            // that order, one per target and blocker.
            this.blockedTargets = blockedTargets.stream()
                    .sorted(Comparator.comparingInt(BlockedTargetWork::targetRank)
                            .thenComparing(BlockedTargetWork::stableKey))
                    .toList();
            ArrayList<BoundaryRequestSeed> requests = new ArrayList<>();
            for (BlockedTargetWork target : this.blockedTargets) {
                for (IndexedBlockerEvidence blocker : target.blockers()) {
                    requests.add(new BoundaryRequestSeed(target, blocker));
                }
            }
            this.boundaryRequests = List.copyOf(requests);
            // Distance from the emitter to its nearest blocked target; with no blocked targets it
            // is positive infinity, which sorts the pair last.
            this.deferredRank = this.blockedTargets.stream()
                    .mapToDouble(target -> emitter.distanceTo(target.worldTarget()))
                    .min()
                    .orElse(Double.POSITIVE_INFINITY);
            // A pair with no boundary requests has nothing to materialize and starts out finished.
            this.candidatesMaterialized = boundaryRequests.isEmpty();
        }

        /**
         * At most six attempts per pair, and only while untried candidates remain.
         */
        private boolean canAttempt() {
            return attempts < 6 && !candidates.isEmpty();
        }

        private double deferredRank() {
            return deferredRank;
        }

        /**
         * More boundary work is worthwhile only while no attachment is found, attempts remain, the
         * pair is unfinished, its budget is not exhausted and requests remain.
         */
        private boolean hasDeferredBendWork() {
            return best == null
                    && attempts < 6
                    && !candidatesMaterialized
                    && !boundaryWorkBudgetExhausted
                    && nextBoundaryRequestIndex < boundaryRequests.size();
        }

        /**
         * Boundary requests are handed out only when no pending candidate can be tried now, so
         * queued candidates are used before more boundary work is spent.
         */
        private boolean readyForBoundaryRequest() {
            return hasDeferredBendWork() && !canAttempt();
        }

        @Nullable
        private BoundaryRequestSeed nextBoundaryRequest() {
            if (!hasDeferredBendWork()) {
                return null;
            }
            return boundaryRequests.get(nextBoundaryRequestIndex++);
        }

        private void finishQualificationIfNecessary(QualificationWorkStats stats,
                MultipathPortalDiagnostics.Collector diagnostics, String portalId, int portalSchedulingRank) {
            // Once two requests have started, the pair is closed. Any unconsumed requests are
            // reported as skipped by the pair limit once, guarded by pairLimitRecorded.
            if (requestsStarted >= 2) {
                if (nextBoundaryRequestIndex < boundaryRequests.size() && !pairLimitRecorded) {
                    pairLimitRecorded = true;
                    stats.uniqueBoundaryRequestsSkippedByPairLimit++;
                    diagnostics.boundaryRequestSkippedByPairLimit(portalId, portalSchedulingRank, sampleIndex);
                }
                candidatesMaterialized = true;
            } else if (nextBoundaryRequestIndex >= boundaryRequests.size()) {
                finishQualification(stats);
            }
        }

        /**
         * Closes the pair and counts it as empty when it produced no pooled candidates.
         */
        private void finishQualification(QualificationWorkStats stats) {
            candidatesMaterialized = true;
            if (pooledCandidates.isEmpty()) {
                stats.emptyPairsMaterialized++;
            }
        }

        private void commitCandidates(List<BendCandidate> completed, QualificationWorkStats stats) {
            // Keeps one candidate per dedupe key, replacing an existing one only when the new one
            // sorts strictly earlier.
            for (BendCandidate candidate : completed) {
                BendCandidate existing = pooledCandidates.get(candidate.dedupeKey());
                if (existing == null || BEND_CANDIDATE_ORDER.compare(candidate, existing) < 0) {
                    pooledCandidates.put(candidate.dedupeKey(), candidate);
                }
            }
            // Above six pooled candidates, keeps only the keys chosen by
            // BoundedStableSelection.smallest with limit six. Attempted candidates stay in the
            // pool, so they still count toward the cap but are not offered again.
            if (pooledCandidates.size() > 6) {
                List<String> retained = BoundedStableSelection.smallest(pooledCandidates.values(),
                                6, BEND_CANDIDATE_ORDER)
                        .stream()
                        .map(BendCandidate::dedupeKey)
                        .toList();
                pooledCandidates.keySet().retainAll(new HashSet<>(retained));
            }
            refreshPendingCandidates();
            stats.maximumFinalCandidateCollectionSize = Math.max(
                    stats.maximumFinalCandidateCollectionSize, pooledCandidates.size());
        }

        /**
         * Needs a non-empty pending list, since getFirst throws on an empty one. The taken key is
         * marked attempted so it never returns, even if recommitted.
         */
        private BendCandidate takeNextCandidate() {
            BendCandidate candidate = candidates.getFirst();
            attemptedCandidateKeys.add(candidate.dedupeKey());
            refreshPendingCandidates();
            return candidate;
        }

        /**
         * Pending candidates are the pooled ones not yet attempted, in candidate order; the list
         * is rebuilt after every commit and take.
         */
        private void refreshPendingCandidates() {
            candidates = pooledCandidates.values().stream()
                    .filter(candidate -> !attemptedCandidateKeys.contains(candidate.dedupeKey()))
                    .sorted(BEND_CANDIDATE_ORDER)
                    .toList();
        }

        private void consider(Attachment candidate) {
            // A higher transmission wins only by more than 1e-12. Values within that tolerance,
            // such as 0.5 against 0.5 + 1e-13, go to the tie-break.
            if (best == null
                    || candidate.transmission() > best.transmission() + 1.0e-12
                    || (Math.abs(candidate.transmission() - best.transmission()) <= 1.0e-12
                    && attachmentTieBreak(candidate, best) < 0)) {
                best = candidate;
            }
        }

        /**
         * Prefers the shorter total leg length, then the smaller target compared x, y, z, then the
         * earlier attachment kind constant, then the blocker id, with a null id compared as the
         * empty string.
         */
        private static int attachmentTieBreak(Attachment first, Attachment second) {
            int length = Double.compare(first.firstLegLength() + first.secondLegLength(),
                    second.firstLegLength() + second.secondLegLength());
            if (length != 0) {
                return length;
            }
            int target = compareVec(first.target(), second.target());
            if (target != 0) {
                return target;
            }
            int kind = first.kind().compareTo(second.kind());
            if (kind != 0) {
                return kind;
            }
            String firstBlocker = first.blockerId() == null ? "" : first.blockerId();
            String secondBlocker = second.blockerId() == null ? "" : second.blockerId();
            return firstBlocker.compareTo(secondBlocker);
        }
    }

    private record BendCandidate(BlockerEvidence blocker, int featureId, Vec3 localPosition,
            Vec3 worldPosition, Vec3 worldTarget, double rank, int stableOrdinal, String dedupeKey) {}

    private record CollisionComponent(AcousticBlockRef ref, int shapeIndex, AABB box, String stableId) {}

    /**
     * Lexicographic x, y, z comparison using Double.compare, which gives a total order in which
     * -0.0 sorts before 0.0.
     */
    private static int compareVec(Vec3 first, Vec3 second) {
        int x = Double.compare(first.x, second.x);
        if (x != 0) {
            return x;
        }
        int y = Double.compare(first.y, second.y);
        return y != 0 ? y : Double.compare(first.z, second.z);
    }
}
