/*
 * Picks detour points that let a sound path bend around an obstruction blocking the straight line
 * between an emitter and a target. Blocker hits are first merged by space, block and rounded hit
 * point, then ordered by how close each lies to the target. For one blocker's obstruction
 * boundary, candidatesForBoundaryRequest ranks the boundary features cheaply and refines the best
 * with a bend penalty. It keeps only features that lie outside collision boxes and have clear legs
 * to both ends, drawing each step from a shared work budget and counting work in the cache's
 * stats. String keys built from coordinates rounded to 1e-5 make ordering and deduplication
 * repeatable.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * One obstruction hit on a path: the block it came from, its material, its loss, and an
     * optional world hit point.
     */
    public record BlockerEvidence(
            AcousticBlockRef ref,
            String materialId,
            double lossContribution,
            @Nullable Vec3 worldHitPosition
    ) {
        /**
         * Turns a null material into "unknown" and clamps loss at zero, so later comparators can
         * call materialId().compareTo safely and a loss of -0.3 ranks as 0.0.
         */
        public BlockerEvidence {
            materialId = materialId == null ? "unknown" : materialId;
            lossContribution = Math.max(0.0, lossContribution);
        }

        /**
         * Built only from space id and block position, so two evidences on the same block share
         * this id whatever their hit point or material; it serves as a tie-breaker in
         * BEND_CANDIDATE_ORDER.
         */
        public String stableId() {
            BlockPos pos = ref.pos();
            return ref.space().acousticId() + ":blocker:" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
        }
    }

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
         * List.copyOf detaches the record from the caller's lists and throws NullPointerException
         * on a null list or element.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * Equality key for merging duplicate blocker evidence. Hit coordinates are rounded to 1e-5, so
     * hits closer than that collide; with no hit the coordinates are 0 and hasHitPosition=false
     * keeps it apart from a real hit at the origin.
     */
    private record BlockerEvidenceKey(
            String acousticSpaceId,
            BlockPos blockPos,
            boolean hasHitPosition,
            long hitX,
            long hitY,
            long hitZ
    ) {
    }

    /**
     * A candidate bend point in its owner's local frame; stableOrdinal breaks ties in both the
     * base and exact rank orders.
     */
    private record BoundaryFeature(
            AcousticBlockRef ownerRef,
            int featureId,
            Vec3 localPosition,
            int stableOrdinal
            ) {
    }

    /**
     * components are the boxes each detour leg is tested against, and features are the bend points
     * offered for ranking.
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

    private record BoundaryCandidateRequest(
            Vec3 worldTarget,
            BlockerEvidence blocker,
            ObstructionBoundary boundary
    ) {
    }

    /**
     * encounter is the input position counted over non-null evidence only, and is used as an
     * ordering tie-break.
     */
    private record IndexedBlockerEvidence(BlockerEvidence evidence, int encounter) {
    }

    private record BaseRankedBoundaryFeature(BoundaryFeature feature, Vec3 worldPosition, double baseRank) {
    }

    private record ExactRankedBoundaryFeature(
            BoundaryFeature feature,
            Vec3 worldPosition,
            double bend,
            double exactRank) {
    }

    /**
     * Rank decides first; the remaining keys make the order fully determined for equal ranks, so
     * results do not depend on the order candidates were produced.
     */
    private static final Comparator<BendCandidate> BEND_CANDIDATE_ORDER =
            Comparator.comparingDouble(BendCandidate::rank)
                    .thenComparingInt(BendCandidate::stableOrdinal)
                    .thenComparing(BendCandidate::dedupeKey)
                    .thenComparing(candidate -> candidate.blocker().stableId())
                    .thenComparingInt(BendCandidate::featureId);

    private record BendCandidate(
            BlockerEvidence blocker,
            int featureId,
            Vec3 localPosition,
            Vec3 worldPosition,
            Vec3 worldTarget,
            double rank,
            int stableOrdinal,
            String dedupeKey
    ) {
    }

    private record CollisionComponent(AcousticBlockRef ref, int shapeIndex, AABB box, String stableId) {
    }

    /**
     * Returns at most six bend candidates for one blocker. A failed coordinate transform yields an
     * empty list. If a budget runs out midway, the candidates accepted so far are returned; they
     * are already in ascending exact rank because the queue yields them that way.
     */
    private static List<BendCandidate> candidatesForBoundaryRequest(
            Request request,
            Vec3 emitter,
            BoundaryCandidateRequest candidateRequest,
            BoundaryWorkCache cache,
            BoundaryQualificationBudget workBudget,
            int preliminaryFeatureLimit
    ) {
        ObstructionBoundary boundary = candidateRequest.boundary();
        AcousticScene scene = request.scene();
        final Vec3 localEmitter;
        final Vec3 localTarget;
        // Either transform may throw or return null; both cases give no candidates, since the leg
        // tests need the emitter and target in the blocker's local frame.
        try {
            localEmitter = scene.toLocalPosition(candidateRequest.blocker().ref(), emitter);
            localTarget = scene.toLocalPosition(
                    candidateRequest.blocker().ref(),
                    candidateRequest.worldTarget());
        } catch (Throwable ignored) {
            return List.of();
        }
        if (localEmitter == null || localTarget == null) {
            return List.of();
        }

        // Ties fall back to stableOrdinal so equal ranks always sort the same way.
        Comparator<BaseRankedBoundaryFeature> baseOrder =
                Comparator.comparingDouble(BaseRankedBoundaryFeature::baseRank)
                        .thenComparingInt(value -> value.feature().stableOrdinal());
        Comparator<ExactRankedBoundaryFeature> exactOrder =
                Comparator.comparingDouble(ExactRankedBoundaryFeature::exactRank)
                        .thenComparingInt(value -> value.feature().stableOrdinal());
        ArrayList<BaseRankedBoundaryFeature> baseRanked = new ArrayList<>();
        // Each feature costs one raw-rank unit, and once the budget is spent the remaining
        // features are never looked at, so the order of boundary.features() decides which ones get
        // ranked.
        for (BoundaryFeature feature : boundary.features()) {
            if (!workBudget.tryAcquireRawFeatureRank()) {
                break;
            }
            final Vec3 worldBend;
            try {
                worldBend = scene.toWorldPosition(feature.ownerRef(), feature.localPosition());
            } catch (Throwable ignored) {
                continue;
            }
            if (worldBend == null) {
                continue;
            }
            // This distance is measured in the blocker's local frame, while the two lengths are in
            // world space.
            double failedSegmentDistance =
                    pointToSegmentDistance(feature.localPosition(), localEmitter, localTarget);
            // Example: emitter-to-bend 3.0, bend-to-target 4.0 and 0.5 off the blocked segment
            // give 3.0 + 4.0 + 0.1 + 0.08 = 7.18.
            double bendToTarget = worldBend.distanceTo(candidateRequest.worldTarget());
            // Cheap rank: detour length plus a penalty for straying from the blocked segment.
            double baseRank = emitter.distanceTo(worldBend)
                    + bendToTarget
                    + 0.2 * failedSegmentDistance
                    + 0.02 * bendToTarget;
            cache.stats.boundaryFeaturesRanked += 1L;
            baseRanked.add(new BaseRankedBoundaryFeature(feature, worldBend, baseRank));
            // Records the largest collection size seen, capped at preliminaryFeatureLimit, so this
            // stat never exceeds the limit even when more features were ranked.
            cache.stats.maximumPreliminaryFeatureCollectionSize = Math.max(
                    cache.stats.maximumPreliminaryFeatureCollectionSize,
                    Math.min(preliminaryFeatureLimit, baseRanked.size()));
        }
        baseRanked.sort(baseOrder);

        PriorityQueue<ExactRankedBoundaryFeature> exact = new PriorityQueue<>(exactOrder);
        ArrayList<BendCandidate> candidates = new ArrayList<>();
        int baseCursor = 0;
        int validatedOutsideFeatures = 0;
        // Stops once six candidates are accepted, or when both the queue and the base list are
        // exhausted.
        while ((!exact.isEmpty() || baseCursor < baseRanked.size())
                && candidates.size() < 6) {
            // The bend penalty only raises the rank, so features are refined lazily until the
            // best exact rank is no worse than the next base rank.
            while (exact.isEmpty()
                    || (baseCursor < baseRanked.size()
                    && baseRanked.get(baseCursor).baseRank() <= exact.peek().exactRank())) {
                // Each refinement costs one exact-bend unit.
                if (!workBudget.tryAcquireExactBendEvaluation()) {
                    return List.copyOf(candidates);
                }
                BaseRankedBoundaryFeature base = baseRanked.get(baseCursor++);
                // Example: base rank 7.18 with a bend value of 0.4 gives an exact rank of 7.18 +
                // 0.14 = 7.32.
                double bend = bendAngle(emitter, base.worldPosition(), candidateRequest.worldTarget());
                exact.add(new ExactRankedBoundaryFeature(
                        base.feature(),
                        base.worldPosition(),
                        bend,
                        base.baseRank() + 0.35 * bend));
            }

            // The outer condition guarantees the inner loop adds an entry whenever the queue is
            // empty, so remove() cannot fail here.
            ExactRankedBoundaryFeature ranked = exact.remove();
            if (!workBudget.tryAcquireOccupancyTest()) {
                return List.copyOf(candidates);
            }
            cache.stats.occupancyTests += 1L;
            // Features inside any nearby collision box are dropped before the limit check, so they
            // do not count toward preliminaryFeatureLimit.
            if (pointInsideCollision(cache, ranked.feature().ownerRef(), ranked.feature().localPosition())) {
                continue;
            }
            // The limit counts only features outside collision that reached leg validation; a
            // limit of 0 ends the search at the first such feature.
            if (validatedOutsideFeatures >= preliminaryFeatureLimit) {
                break;
            }
            if (!workBudget.tryAcquireSegmentValidation()) {
                return List.copyOf(candidates);
            }
            validatedOutsideFeatures++;
            cache.stats.fullSegmentValidationPairs += 1L;
            Vec3 localBend = ranked.feature().localPosition();
            // Both legs are tested in the blocker's local frame against this boundary's own
            // components only; a leg that merely grazes a face passes, because of the inset used
            // there.
            if (segmentIntersectsComponents(localEmitter, localBend, boundary.components())
                    || segmentIntersectsComponents(localBend, localTarget, boundary.components())) {
                continue;
            }
            // The candidate keeps the representative's material, loss and hit point but takes the
            // feature's owner block, so its stableId names the block the bend belongs to.
            BlockerEvidence representative = candidateRequest.blocker();
            BlockerEvidence owner = new BlockerEvidence(
                    ranked.feature().ownerRef(),
                    representative.materialId(),
                    representative.lossContribution(),
                    representative.worldHitPosition());
            int featureId = ranked.feature().featureId();
            candidates.add(new BendCandidate(
                    owner,
                    featureId,
                    localBend,
                    ranked.worldPosition(),
                    candidateRequest.worldTarget(),
                    ranked.exactRank(),
                    ranked.feature().stableOrdinal(),
                    bendCandidateKey(localBend, candidateRequest.worldTarget())));
        }
        // Applies the full tie-break order that early returns skip.
        candidates.sort(BEND_CANDIDATE_ORDER);
        return List.copyOf(candidates);
    }

    /**
     * Merges duplicates, then orders by distance to the target, nearest first. Blockers whose
     * distance cannot be found get infinity and sort last. Ties go to the earliest encounter and
     * then to compareBlockerEvidenceOrder.
     */
    private static List<IndexedBlockerEvidence> retainBlockerEvidence(
            AcousticScene scene,
            Vec3 worldTarget,
            List<BlockerEvidence> blockers
    ) {
        return deduplicateBlockerEvidence(blockers).stream()
                .sorted(Comparator
                        .comparingDouble((IndexedBlockerEvidence value) ->
                                blockerDistanceToTarget(scene, value.evidence(), worldTarget))
                        .thenComparingInt(IndexedBlockerEvidence::encounter)
                        .thenComparing(IndexedBlockerEvidence::evidence,
                                MultipathRouteSearch::compareBlockerEvidenceOrder))
                .toList();
    }

    /**
     * Keeps one entry per key in first-seen order. Example: A (loss 0.2, encounter 0) followed by
     * B with the same key and loss 0.5 (encounter 1) leaves B's evidence stored with encounter 0.
     */
    private static List<IndexedBlockerEvidence> deduplicateBlockerEvidence(List<BlockerEvidence> blockers) {
        LinkedHashMap<BlockerEvidenceKey, IndexedBlockerEvidence> retained =
                new LinkedHashMap<>();
        int encounter = 0;
        for (BlockerEvidence blocker : blockers) {
            // Null entries are skipped without consuming an encounter index.
            if (blocker == null) {
                continue;
            }
            BlockerEvidenceKey key = blockerEvidenceKey(blocker);
            IndexedBlockerEvidence existing = retained.get(key);
            IndexedBlockerEvidence candidate = new IndexedBlockerEvidence(blocker, encounter++);
            // A candidate always has the larger encounter, so when loss and material tie the
            // existing entry stays.
            if (existing != null && compareDuplicateEvidence(candidate, existing) >= 0) {
                continue;
            }
            // A stronger duplicate replaces the evidence but keeps the earliest encounter index.
            retained.put(key, existing == null
                    ? candidate
                    : new IndexedBlockerEvidence(
                    candidate.evidence(),
                    Math.min(existing.encounter(), candidate.encounter())));
        }
        return List.copyOf(retained.values());
    }

    /**
     * Tries, in turn: the recorded hit point; the target's distance to the block's collision boxes
     * in the local frame; the distance to the block centre in the local frame; and finally the
     * world-space block centre.
     */
    private static double blockerDistanceToTarget(
            AcousticScene scene,
            BlockerEvidence blocker,
            Vec3 worldTarget
    ) {
        if (blocker.worldHitPosition() != null) {
            return blocker.worldHitPosition().distanceTo(worldTarget);
        }
        try {
            Vec3 localTarget = scene.toLocalPosition(blocker.ref(), worldTarget);
            if (localTarget != null) {
                // Collision-shape boxes are relative to the block, so the target is shifted into
                // block coordinates before measuring.
                Vec3 targetInBlock = localTarget.subtract(
                        blocker.ref().pos().getX(),
                        blocker.ref().pos().getY(),
                        blocker.ref().pos().getZ());
                List<AABB> boxes = blocker.ref().blockState()
                        .getCollisionShape(blocker.ref().space(), blocker.ref().pos())
                        .toAabbs();
                if (!boxes.isEmpty()) {
                    return boxes.stream()
                            .mapToDouble(box -> pointToAabbDistance(targetInBlock, box))
                            .min()
                            .orElse(Double.POSITIVE_INFINITY);
                }
                // An empty collision shape falls back to the distance from the block centre.
                return localTarget.distanceTo(new Vec3(
                        blocker.ref().pos().getX() + 0.5,
                        blocker.ref().pos().getY() + 0.5,
                        blocker.ref().pos().getZ() + 0.5));
            }
        } catch (Throwable ignored) {
        }
        // Reached when the local transform threw or returned null; if this world-space fallback
        // also fails, infinity sorts the blocker last.
        try {
            Vec3 worldCenter = scene.toWorldPosition(blocker.ref(), new Vec3(
                    blocker.ref().pos().getX() + 0.5,
                    blocker.ref().pos().getY() + 0.5,
                    blocker.ref().pos().getZ() + 0.5));
            return worldCenter == null
                    ? Double.POSITIVE_INFINITY
                    : worldCenter.distanceTo(worldTarget);
        } catch (Throwable ignored) {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Negative means first is stronger: higher loss wins, then the alphabetically smaller
     * material, then the earlier encounter.
     */
    private static int compareDuplicateEvidence(
            IndexedBlockerEvidence first,
            IndexedBlockerEvidence second
    ) {
        int loss = Double.compare(second.evidence().lossContribution(), first.evidence().lossContribution());
        if (loss != 0) return loss;
        int material = first.evidence().materialId().compareTo(second.evidence().materialId());
        return material != 0
                ? material
                : Integer.compare(first.encounter(), second.encounter());
    }

    /**
     * Total order by space id, then x/y/z, then evidence without a hit before evidence with one
     * (Boolean.compare puts false first), then the rounded hit coordinates, then material, then
     * higher loss first.
     */
    private static int compareBlockerEvidenceOrder(BlockerEvidence first, BlockerEvidence second) {
        int space = first.ref().space().acousticId().compareTo(second.ref().space().acousticId());
        if (space != 0) return space;
        int position = compareBlockPos(first.ref().pos(), second.ref().pos());
        if (position != 0) return position;
        boolean firstHit = first.worldHitPosition() != null;
        boolean secondHit = second.worldHitPosition() != null;
        int hasHit = Boolean.compare(firstHit, secondHit);
        if (hasHit != 0) return hasHit;
        if (firstHit) {
            BlockerEvidenceKey firstKey = blockerEvidenceKey(first);
            BlockerEvidenceKey secondKey = blockerEvidenceKey(second);
            int x = Long.compare(firstKey.hitX(), secondKey.hitX());
            if (x != 0) return x;
            int y = Long.compare(firstKey.hitY(), secondKey.hitY());
            if (y != 0) return y;
            int z = Long.compare(firstKey.hitZ(), secondKey.hitZ());
            if (z != 0) return z;
        }
        int material = first.materialId().compareTo(second.materialId());
        if (material != 0) return material;
        return Double.compare(second.lossContribution(), first.lossContribution());
    }

    /**
     * The key covers space, block and rounded hit point, but not material or loss, so evidence
     * that differs only in those merges.
     */
    private static BlockerEvidenceKey blockerEvidenceKey(BlockerEvidence blocker) {
        Vec3 hit = blocker.worldHitPosition();
        return new BlockerEvidenceKey(
                blocker.ref().space().acousticId(),
                blocker.ref().pos(),
                hit != null,
                hit == null ? 0L : quantizeBoundaryCoordinate(hit.x),
                hit == null ? 0L : quantizeBoundaryCoordinate(hit.y),
                hit == null ? 0L : quantizeBoundaryCoordinate(hit.z));
    }

    /**
     * Joins each blocker's key fields with "|" after the rounded target. The same blockers in a
     * different order produce a different key, and material and loss do not affect it.
     */
    private static String blockedTargetStableKey(Vec3 worldTarget, List<IndexedBlockerEvidence> blockers) {
        String blockerKey = blockers.stream()
                .map(value -> {
                    BlockerEvidence blocker = value.evidence();
                    BlockerEvidenceKey key = blockerEvidenceKey(blocker);
                    return key.acousticSpaceId() + ":"
                            + key.blockPos().getX() + ":"
                            + key.blockPos().getY() + ":"
                            + key.blockPos().getZ() + ":"
                            + key.hasHitPosition() + ":"
                            + key.hitX() + ":"
                            + key.hitY() + ":"
                            + key.hitZ();
                })
                .collect(Collectors.joining("|"));
        return quantizedVecKey(worldTarget) + ":" + blockerKey;
    }

    /**
     * Compares the full evidence key first; only evidence with an identical key is separated by
     * higher loss and then material.
     */
    private static int compareBoundaryRepresentatives(
            BlockerEvidence first,
            BlockerEvidence second
    ) {
        int exact = compareBlockerEvidenceKey(blockerEvidenceKey(first), blockerEvidenceKey(second));
        if (exact != 0) return exact;
        int loss = Double.compare(second.lossContribution(), first.lossContribution());
        if (loss != 0) return loss;
        return first.materialId().compareTo(second.materialId());
    }

    private static int compareBlockerEvidenceKey(BlockerEvidenceKey first, BlockerEvidenceKey second) {
        int space = first.acousticSpaceId().compareTo(second.acousticSpaceId());
        if (space != 0) return space;
        int position = compareBlockPos(first.blockPos(), second.blockPos());
        if (position != 0) return position;
        int hasHit = Boolean.compare(first.hasHitPosition(), second.hasHitPosition());
        if (hasHit != 0) return hasHit;
        int x = Long.compare(first.hitX(), second.hitX());
        if (x != 0) return x;
        int y = Long.compare(first.hitY(), second.hitY());
        if (y != 0) return y;
        return Long.compare(first.hitZ(), second.hitZ());
    }

    /**
     * Lexicographic order on x, then y, then z.
     */
    private static int compareBlockPos(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) return x;
        int y = Integer.compare(first.getY(), second.getY());
        return y != 0 ? y : Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * Rounds to 1e-5 units; for example 1.234567 becomes 123457.
     */
    private static long quantizeBoundaryCoordinate(double value) {
        return Math.round(value * 100_000.0);
    }

    /**
     * Same format as BlockerEvidence.stableId without the ":blocker" segment.
     */
    private static String acousticBlockStableId(AcousticBlockRef ref) {
        BlockPos pos = ref.pos();
        return ref.space().acousticId()
                + ":" + pos.getX()
                + ":" + pos.getY()
                + ":" + pos.getZ();
    }

    /**
     * Boxes are sorted by their min and then max corners, so each index stays the same whatever
     * order toAabbs returns them in. move shifts each box from block-relative to space
     * coordinates. Any exception yields no components, so the block then behaves as empty.
     */
    private static List<CollisionComponent> collisionComponentsUncached(AcousticBlockRef ref) {
        try {
            List<AABB> boxes = ref.blockState()
                    .getCollisionShape(ref.space(), ref.pos())
                    .toAabbs();
            ArrayList<AABB> ordered = new ArrayList<>(boxes);
            ordered.sort(Comparator
                    .comparingDouble((AABB box) -> box.minX)
                    .thenComparingDouble(box -> box.minY)
                    .thenComparingDouble(box -> box.minZ)
                    .thenComparingDouble(box -> box.maxX)
                    .thenComparingDouble(box -> box.maxY)
                    .thenComparingDouble(box -> box.maxZ));
            ArrayList<CollisionComponent> components = new ArrayList<>(ordered.size());
            for (int index = 0; index < ordered.size(); index++) {
                AABB box = ordered.get(index).move(ref.pos());
                String stableId = ref.space().acousticId()
                        + ":collision:"
                        + ref.pos().getX() + ":"
                        + ref.pos().getY() + ":"
                        + ref.pos().getZ() + ":"
                        + index + ":"
                        + aabbStableKey(box);
                components.add(new CollisionComponent(ref, index, box, stableId));
            }
            return List.copyOf(components);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Offsets each box by its block position before testing, matching what the private check
     * expects.
     */
    static boolean collisionComponentsConnectedForTests(BlockPos firstPos, AABB first, BlockPos secondPos, AABB second) {
        return collisionComponentsConnected(first.move(firstPos), second.move(secondPos));
    }

    /**
     * Boxes are connected when their extents overlap or lie within 1e-5 on all three axes, so
     * shared faces, edges and corners all count.
     */
    private static boolean collisionComponentsConnected(AABB first, AABB second) {
        return intervalsTouch(first.minX, first.maxX, second.minX, second.maxX)
                && intervalsTouch(first.minY, first.maxY, second.minY, second.maxY)
                && intervalsTouch(first.minZ, first.maxZ, second.minZ, second.maxZ);
    }

    /**
     * Example: [0, 1] and [1.000005, 2] touch, because 1 + 1e-5 >= 1.000005.
     */
    private static boolean intervalsTouch(double firstMin, double firstMax, double secondMin, double secondMax) {
        return firstMax + 1.0e-5 >= secondMin
                && secondMax + 1.0e-5 >= firstMin;
    }

    /**
     * Checks the components of the 27 block positions around the point, so a box that reaches
     * farther than one block from its own position is not seen. Each box is inflated by 1e-5,
     * which makes a point on a surface count as inside.
     */
    private static boolean pointInsideCollision(
            BoundaryWorkCache cache,
            AcousticBlockRef spaceRef,
            Vec3 localPoint
    ) {
        BlockPos center = BlockPos.containing(localPoint);
        for (int x = center.getX() - 1; x <= center.getX() + 1; x++) {
            for (int y = center.getY() - 1; y <= center.getY() + 1; y++) {
                for (int z = center.getZ() - 1; z <= center.getZ() + 1; z++) {
                    for (CollisionComponent component : cache.collisionComponents(spaceRef, new BlockPos(x, y, z))) {
                        if (component.box().inflate(1.0e-5).contains(localPoint)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean segmentIntersectsComponents(
            Vec3 from,
            Vec3 to,
            List<CollisionComponent> components
    ) {
        for (CollisionComponent component : components) {
            AABB box = component.box();
            // Shrink slightly so segments that only graze a face do not count as intersecting.
            double xInset = Math.min(1.0e-5, (box.maxX - box.minX) * 0.25);
            double yInset = Math.min(1.0e-5, (box.maxY - box.minY) * 0.25);
            double zInset = Math.min(1.0e-5, (box.maxZ - box.minZ) * 0.25);
            AABB interior = new AABB(
                    box.minX + xInset, box.minY + yInset, box.minZ + zInset,
                    box.maxX - xInset, box.maxY - yInset, box.maxZ - zInset);
            // Endpoint containment is checked explicitly, so a leg that starts or ends inside
            // counts as intersecting regardless of what clip reports.
            if (interior.contains(from)
                    || interior.contains(to)
                    || interior.clip(from, to).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-axis gap that is zero inside the box's range; for example, the point (2, 0.5, 0.5)
     * against the unit box gives 1.0.
     */
    private static double pointToAabbDistance(Vec3 point, AABB box) {
        double dx = Math.max(Math.max(box.minX - point.x, 0.0), point.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - point.y, 0.0), point.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - point.z, 0.0), point.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static Vec3 closestPoint(AABB box, Vec3 point) {
        return new Vec3(
                Mth.clamp(point.x, box.minX, box.maxX),
                Mth.clamp(point.y, box.minY, box.maxY),
                Mth.clamp(point.z, box.minZ, box.maxZ));
    }

    /**
     * Returns 0 when the segment touches the box. Otherwise it takes the minimum over the two
     * endpoints and samples at 0.25, 0.5 and 0.75, so the result can overstate the true distance.
     */
    private static double distanceAabbToSegment(AABB box, Vec3 from, Vec3 to) {
        if (box.contains(from)
                || box.contains(to)
                || box.clip(from, to).isPresent()) {
            return 0.0;
        }
        // Approximation: endpoints plus three interior samples.
        double best = Math.min(pointToAabbDistance(from, box), pointToAabbDistance(to, box));
        double[] samples = {0.25, 0.5, 0.75};
        for (double sample : samples) {
            best = Math.min(best, pointToAabbDistance(from.lerp(to, sample), box));
        }
        return best;
    }

    /**
     * Projects the point onto the segment and clamps the projection to the ends. A segment shorter
     * than 1e-6 counts as the point from. Example: the point (0.5, 1, 0) against (0,0,0)-(1,0,0)
     * gives t = 0.5 and a distance of 1.
     */
    private static double pointToSegmentDistance(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 segment = to.subtract(from);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared <= 1.0e-12) {
            return point.distanceTo(from);
        }
        double t = Mth.clamp(point.subtract(from).dot(segment) / lengthSquared, 0.0, 1.0);
        return point.distanceTo(from.add(segment.scale(t)));
    }

    /**
     * Candidates whose local bend and world target match after rounding share this key.
     */
    private static String bendCandidateKey(Vec3 localBend, Vec3 worldTarget) {
        return quantizedVecKey(localBend) + "->" + quantizedVecKey(worldTarget);
    }

    private static String quantizedVecKey(Vec3 point) {
        return Math.round(point.x * 100_000.0)
                + ":" + Math.round(point.y * 100_000.0)
                + ":" + Math.round(point.z * 100_000.0);
    }

    /**
     * Joins the rounded min and max corners, so boxes equal to within 1e-5 get the same key.
     */
    private static String aabbStableKey(AABB box) {
        return quantizedVecKey(new Vec3(box.minX, box.minY, box.minZ))
                + ":" + quantizedVecKey(new Vec3(box.maxX, box.maxY, box.maxZ));
    }

    /**
     * Returns null when the leg is clear. Sampler failure is checked before geometry; a blocked
     * leg is then reported as target-frame-or-grazing if targetFrameOrGrazing accepts it, and as
     * geometrically blocked otherwise.
     */
    @Nullable
    private static MultipathPortalDiagnostics.AttachmentFailureMode legFailure(
            Request request,
            PortalComponent portal,
            Vec3 target,
            PathSample sample
    ) {
        if (sample.samplerFailure()) {
            return MultipathPortalDiagnostics.AttachmentFailureMode.SAMPLER_FAILURE;
        }
        if (!sample.geometricallyClear()) {
            return targetFrameOrGrazing(request, portal, target, sample)
                    ? MultipathPortalDiagnostics.AttachmentFailureMode.TARGET_FRAME_OR_GRAZING
                    : MultipathPortalDiagnostics.AttachmentFailureMode.GEOMETRIC_BLOCKED;
        }
        return null;
    }
}
