/*
 * Finds indirect sound routes around a blocked direct path. It covers portal attachment points,
 * edge diffraction around blocking blocks, and stepping between free regions of neighbouring
 * collision shapes. The portal helpers pick points in a portal plane's (u,v) coordinates and map
 * them back to local positions. Edge evaluation runs only after the direct path is known to be
 * blocked and both endpoints are outside. It probes points just beyond each blocker's collision
 * boxes, ray-casts both legs with that blocker ignored, and turns path length and bend angle into
 * a bounded gain. A shared Counter records why each attempt was rejected.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Searches for multipath sound routes between a source and a listener.
 */
public final class MultipathRouteSearch {
    public enum RouteClass { EXTERIOR_APERTURE, APERTURE, EDGE_DIFFRACTION }

    /**
     * One block on the blocked direct path, with its material and the share of energy it removes.
     * The compact constructor normalizes the fields.
     */
    public record DirectBlocker(AcousticBlockRef ref, String materialId, double retainedWeight,
            double weightedLoss) {
        public DirectBlocker {
            // A null material becomes "unknown", retained weight is floored at zero, and loss is
            // clamped to [0,1], which keeps the square root taken of it in evaluateEdge real.
            materialId = materialId == null ? "unknown" : materialId;
            retainedWeight = Math.max(0.0, retainedWeight);
            weightedLoss = Mth.clamp(weightedLoss, 0.0, 1.0);
        }

        /**
         * Builds the id from the space's acoustic id and the block coordinates, so two blockers at
         * the same position in the same space share an id. It breaks ties when blockers are sorted
         * and prefixes every edge candidate id.
         */
        public String stableId() {
            BlockPos p = ref.pos();
            return ref.space().acousticId() + ":blocker:" + p.getX() + ":" + p.getY() + ":" + p.getZ();
        }
    }

    /**
     * Key of the insertion-ordered map that transitions fills, pairing a component with one face
     * patch.
     */
    private record TransitionKey(ComponentKey component, CollisionShapeTopology.FacePatch patch) {}

    private record Transition(AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component, Vec3 worldCenter,
            Vec3 worldFace, Vec3 localFace, CollisionShapeTopology.FacePatch patch, double area, boolean crossSpace) {}

    private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate) {
        /**
         * Keys a block face by space, axis and the integer coordinate of the face plane. A block
         * at x=5 facing EAST gives 6, and a block at x=6 facing WEST also gives 6, so both sides
         * of a shared face get the same key.
         */
        static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
            // The plane sits on the block face, so positive-facing directions use the far side.
            int coordinate = switch (direction.getAxis()) {
                case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
                case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
                case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
            };
            return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
        }
    }

    private record PortalComponent(String stableId, AcousticBlockRef ref, PortalPlaneKey plane, Vec3 localPosition,
            Vec3 worldPosition, Direction localNormal, double area, double listenerPathLength,
            Vec3 listenerAnchorWorldPosition, Vec3 listenerAnchorLocalPosition, int representativeNodeIndex,
            double minU, double maxU, double minV, double maxV, List<PortalPatch> patches, List<String> boundarySpaces,
            List<String> participatingSpaces, @Nullable PathLabel pathLabel) {
        /**
         * List.copyOf gives the record its own lists that cannot be modified; it throws on a null
         * list or a null element.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    private record BendCandidate(BlockerEvidence blocker, int featureId, Vec3 localPosition, Vec3 worldPosition,
            Vec3 worldTarget, double rank, int stableOrdinal, String dedupeKey) {}

    private record EdgePoint(int feature, Vec3 localPosition, Vec3 worldPosition) {}

    private record EdgeEvaluation(List<Candidate> candidates, int tested, int discovered) {}

    /**
     * Merges the two lists in order into at most 8 distinct names, giving the first list priority.
     * A duplicate does not take a slot: with first = [a,b] and second = [b,c], the result is
     * [a,b,c].
     */
    private static List<String> combinedMaterials(List<String> first, List<String> second) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String material : first) {
            if (result.size() >= 8) {
                break;
            }
            result.add(material);
        }
        for (String material : second) {
            if (result.size() >= 8) {
                break;
            }
            result.add(material);
        }
        return List.copyOf(result);
    }

    private static MultipathPortalDiagnostics.AttachmentRecord oneBendDiagnostic(
            String portalId, int schedulingRank, int sampleIndex, Vec3 emitter, double sampleWeight,
            BendCandidate bend, double directTransmission,
            @Nullable MultipathPortalDiagnostics.AttachmentFailureMode failureMode, double firstLength,
            double secondLength, double signedTurningAngle, PathSample firstSample,
            PathSample secondSample, double bendResponse, double centeredTransmission,
            int sampleEvaluations) {
        // Builds a ONE_BEND record whose success flag is true exactly when failureMode is null.
        // Leg transmissions are clamped to [0,1], and negative crossing counts count as zero
        // before the two legs are summed.
        return new MultipathPortalDiagnostics.AttachmentRecord(portalId, schedulingRank, sampleIndex,
                emitter, sampleWeight, bend.worldTarget(),
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND, failureMode,
                bend.blocker().stableId(), bend.featureId(), bend.worldPosition(),
                firstLength, secondLength, signedTurningAngle,
                Mth.clamp(firstSample.transmission(), 0.0, 1.0),
                Mth.clamp(secondSample.transmission(), 0.0, 1.0), bendResponse,
                directTransmission, centeredTransmission,
                Math.max(0, firstSample.materialCrossings()) + Math.max(0, secondSample.materialCrossings()),
                combinedMaterials(firstSample.materials(), secondSample.materials()), 0.0,
                sampleEvaluations, failureMode == null, false);
    }

    /**
     * Returns at most five spread-out local points on the portal. The portal centre comes first if
     * portalContains accepts it within 0.0001. Next come cell centres of a grid whose cells are
     * kept only when some patch contains them. Any free slots then go to patch centres.
     */
    private static List<Vec3> portalAttachmentTargets(PortalComponent portal) {
        ArrayList<Vec3> out = new ArrayList<>(5);
        if (portalContains(portal, portal.localPosition(), 0.0001)) {
            out.add(portal.localPosition());
        }
        // The 1e-8 floor keeps the span positive. Each axis gets ceil(width) divisions clamped to
        // 2..4: a 1.0 span gives 2 cells sampled at 0.25 and 0.75 of the range, a 3.2 span gives
        // 4, and a 9.0 span also gives 4.
        double widthU = Math.max(1e-8, portal.maxU() - portal.minU());
        double widthV = Math.max(1e-8, portal.maxV() - portal.minV());
        int divisionsU = Math.min(4, Math.max(2, (int) Math.ceil(widthU)));
        int divisionsV = Math.min(4, Math.max(2, (int) Math.ceil(widthV)));
        for (int u = 0; u < divisionsU && out.size() < 5; u++) {
            double uValue = Mth.lerp((u + 0.5) / divisionsU, portal.minU(), portal.maxU());
            for (int v = 0; v < divisionsV && out.size() < 5; v++) {
                double vValue = Mth.lerp((v + 0.5) / divisionsV, portal.minV(), portal.maxV());
                if (portal.patches().stream().anyMatch(patch -> patch.contains(uValue, vValue))) {
                    addDistinctTarget(out, portalLocalPoint(portal.plane(), uValue, vValue));
                }
            }
        }
        // Fill remaining slots with patch centers farthest from the targets chosen so far.
        List<PortalPatch> larger = portal.patches().stream().sorted(Comparator
                .comparingDouble(PortalPatch::area).reversed()
                .thenComparingDouble(PortalPatch::minU).thenComparingDouble(PortalPatch::minV))
                .toList();
        // Farthest-point fill: each round adds the patch centre whose smallest squared distance to
        // the points already chosen is largest. If nothing has been chosen yet, orElse(0.0) scores
        // every centre 0, which beats -1, so the first patch in sort order wins. Ties within 1e-12
        // keep the earlier patch: larger area first, then lower minU, then lower minV. The loop
        // ends once every centre is already present.
        while (out.size() < 5) {
            Vec3 best = null;
            double bestScore = -1.0;
            for (PortalPatch patch : larger) {
                Vec3 center = portalLocalPoint(portal.plane(), patch.centerU(), patch.centerV());
                if (out.stream().anyMatch(accepted -> accepted.distanceToSqr(center) <= 1e-12)) {
                    continue;
                }
                double separation = out.stream()
                        .mapToDouble(accepted -> center.distanceToSqr(accepted)).min().orElse(0.0);
                if (separation > bestScore + 1e-12) {
                    bestScore = separation;
                    best = center;
                }
            }
            if (best == null) {
                break;
            }
            out.add(best);
        }
        return List.copyOf(out);
    }

    /**
     * A squared distance of 1e-12 means points within 1e-6 of each other count as the same point.
     */
    private static void addDistinctTarget(List<Vec3> targets, Vec3 candidate) {
        if (targets.stream().noneMatch(accepted -> accepted.distanceToSqr(candidate) <= 1e-12)) {
            targets.add(candidate);
        }
    }

    /**
     * Projects the emitter onto the plane's (u,v) axes, which are (y,z) for X, (x,z) for Y and
     * (x,y) for Z, matching portalLocalPoint. It clamps that point into each patch shrunk by an
     * inset of min(0.04, 20% of the patch's smaller side). For example, a 1×1 patch is shrunk by
     * 0.04 and a 0.1-wide patch by 0.02. The nearest result wins, ties go to smaller u and then
     * smaller v, and the portal's localPosition is returned when there are no patches.
     */
    private static Vec3 emitterAttachmentTarget(PortalComponent portal, Vec3 emitterLocal) {
        double emitterU = switch (portal.plane().axis()) {
            case X -> emitterLocal.y;
            case Y, Z -> emitterLocal.x;
        };
        double emitterV = switch (portal.plane().axis()) {
            case X, Y -> emitterLocal.z;
            case Z -> emitterLocal.y;
        };
        Vec3 best = portal.localPosition();
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        double bestU = Double.POSITIVE_INFINITY;
        double bestV = Double.POSITIVE_INFINITY;
        for (PortalPatch patch : portal.patches()) {
            double inset = Math.min(0.04, 0.2 * Math.min(
                    patch.maxU() - patch.minU(), patch.maxV() - patch.minV()));
            double minU = patch.minU() + inset;
            double maxU = patch.maxU() - inset;
            double minV = patch.minV() + inset;
            double maxV = patch.maxV() - inset;
            double u = minU <= maxU ? Mth.clamp(emitterU, minU, maxU) : patch.centerU();
            double v = minV <= maxV ? Mth.clamp(emitterV, minV, maxV) : patch.centerV();
            double distanceSquared = (u - emitterU) * (u - emitterU)
                    + (v - emitterV) * (v - emitterV);
            Vec3 candidate = portalLocalPoint(portal.plane(), u, v);
            if (distanceSquared < bestDistanceSquared - 1e-12
                    || Math.abs(distanceSquared - bestDistanceSquared) <= 1e-12
                    && (u < bestU - 1e-12
                    || Math.abs(u - bestU) <= 1e-12 && v < bestV)) {
                best = candidate;
                bestDistanceSquared = distanceSquared;
                bestU = u;
                bestV = v;
            }
        }
        return best;
    }

    /**
     * Keeps the point's in-plane coordinates and replaces its normal coordinate with the plane
     * coordinate plus or minus 0.02 toward the emitter. With the plane at x=6 and the emitter at
     * x=3, normalDelta is -3 and the result lies at x=5.98. If the emitter is within 0.0001 of the
     * plane, the sign comes from the portal's local normal.
     */
    private static Vec3 insetTarget(PortalComponent portal, Vec3 point, Vec3 emitterLocal) {
        double normalDelta = axisValue(emitterLocal, portal.plane().axis()) - portal.plane().coordinate();
        // Push the target slightly off the plane toward the emitter side.
        double inset = Math.copySign(0.02, Math.abs(normalDelta) <= 0.0001
                ? portal.localNormal().getAxisDirection().getStep() : normalDelta);
        return switch (portal.plane().axis()) {
            case X -> new Vec3(portal.plane().coordinate() + inset, point.y, point.z);
            case Y -> new Vec3(point.x, portal.plane().coordinate() + inset, point.z);
            case Z -> new Vec3(point.x, point.y, portal.plane().coordinate() + inset);
        };
    }

    /**
     * Inverse of the (u,v) projection: u and v fill the two in-plane axes and the plane coordinate
     * fills the normal axis.
     */
    private static Vec3 portalLocalPoint(PortalPlaneKey plane, double u, double v) {
        return switch (plane.axis()) {
            case X -> new Vec3(plane.coordinate(), u, v);
            case Y -> new Vec3(u, plane.coordinate(), v);
            case Z -> new Vec3(u, v, plane.coordinate());
        };
    }

    /**
     * Three gates, checked in order, each bump their own counter and return nothing: a clear
     * direct path, either endpoint not outside, and no blockers. Blockers are sorted by descending
     * weighted loss and then stableId, so the shared budget goes to the strongest blockers first.
     * tested never exceeds budget, while discovered counts every probe point generated. Each
     * rejected evaluation increments edgeBlockerValidation.
     */
    private static EdgeEvaluation evaluateEdges(Request request, int budget, Counter counter) {
        if (request.directClear()) {
            counter.edgeAuthorization++;
            return new EdgeEvaluation(List.of(), 0, 0);
        }
        if (!request.sourceOutside() || !request.listenerOutside()) {
            counter.edgeOutdoorEvidence++;
            return new EdgeEvaluation(List.of(), 0, 0);
        }
        if (request.directBlockers().isEmpty()) {
            counter.edgeMissingBlocker++;
            return new EdgeEvaluation(List.of(), 0, 0);
        }
        ArrayList<Candidate> out = new ArrayList<>();
        int tested = 0;
        int discovered = 0;
        for (DirectBlocker blocker : request.directBlockers().stream().sorted(Comparator
                .comparingDouble(DirectBlocker::weightedLoss).reversed()
                .thenComparing(DirectBlocker::stableId)).toList()) {
            List<EdgePoint> points = edgePoints(request.scene(), blocker);
            discovered += points.size();
            for (EdgePoint point : points) {
                // Once the budget is spent, the remaining points are skipped but are still
                // included in discovered, which was added above.
                if (tested >= budget) {
                    continue;
                }
                tested++;
                Candidate candidate = evaluateEdge(request, blocker, point);
                if (candidate != null) {
                    out.add(candidate);
                } else {
                    counter.edgeBlockerValidation++;
                }
            }
        }
        return new EdgeEvaluation(List.copyOf(out), tested, discovered);
    }

    /**
     * Returns null when either leg is blocked by something other than this blocker, when either
     * leg enters the blocker's own boxes, when the bend angle is effectively zero, or when the
     * gain is negligible.
     */
    private static @Nullable Candidate evaluateEdge(Request request, DirectBlocker blocker,
            EdgePoint point) {
        if (!clearIgnoring(request.scene(), request.sourcePosition(), point.worldPosition(), blocker.ref())
                || !clearIgnoring(request.scene(), point.worldPosition(), request.listenerPosition(), blocker.ref())) {
            return null;
        }
        if (!skirtsBlocker(request.scene(), request.sourcePosition(), point.worldPosition(), blocker.ref())
                || !skirtsBlocker(request.scene(), request.listenerPosition(), point.worldPosition(), blocker.ref())) {
            return null;
        }
        double sourceLength = request.sourcePosition().distanceTo(point.worldPosition());
        double listenerLength = request.listenerPosition().distanceTo(point.worldPosition());
        double total = sourceLength + listenerLength;
        double direct = request.sourcePosition().distanceTo(request.listenerPosition());
        // For source and listener 10 apart with legs of 6 and 5, total is 11 and excessRun is 1.
        // The floor at zero guards against rounding below the direct distance.
        double excessRun = Math.max(0.0, total - direct);
        double angle = bendAngle(request.sourcePosition(), point.worldPosition(),
                request.listenerPosition());
        if (angle <= 1.0e-6) {
            return null;
        }
        // Decays exponentially with the extra run: a penalty factor of 0.5 and an excess of 2 give
        // exp(-1) ≈ 0.37.
        double distancePenalty = Math.exp(-request.settings().apertureDistancePenalty() * excessRun);
        // The square root boosts weak shadows, so a loss of 0.25 gives a shadow fraction of 0.5.
        double shadowFraction = Math.sqrt(Mth.clamp(blocker.weightedLoss(), 0.0, 1.0));
        double rawEdgeGain = shadowFraction * distancePenalty
                * request.settings().edgeGainScale()
                * Math.exp(-request.settings().edgeBendPenalty() * angle);
        // An edge never carries more than a one-block aperture at the same distance would.
        double oneEquivalentOpeningGain = Math.pow(1.0 - Math.exp(-0.25),
                request.settings().apertureAreaExponent());
        double boundedGain = oneEquivalentOpeningGain * distancePenalty
                * request.settings().edgeGainScale();
        // The raw gain already includes the shadow fraction (≤1) and the bend term (≤1). Taking
        // the minimum with the aperture-based bound and clamping to [0,1] limits the result no
        // matter how the settings are scaled.
        double effectiveGain = Mth.clamp(Math.min(rawEdgeGain, boundedGain), 0.0, 1.0);
        if (effectiveGain <= 1.0e-7) {
            return null;
        }
        // The scaled cutoff is clamped to [0.04, 0.22]: a scale of 0.5 gives 0.11, a scale of 2
        // stays at 0.22, and a scale of 0.1 rises to 0.04.
        double cutoff = Mth.clamp(0.22 * request.settings().edgeCutoffScale(), 0.04, 0.22);
        Vec3 localPosition = point.localPosition();
        // The beam is computed by direction from the edge point and the source's position in the
        // blocker's local frame, then mapped to world space and normalized.
        Vec3 beamLocal = direction(localPosition, request.scene().toLocalPosition(blocker.ref(), request.sourcePosition()));
        Vec3 beamWorld = request.scene().toWorldDirection(blocker.ref(), beamLocal).normalize();
        // The blocker's space is inserted first and duplicates collapse, so the cross-space flag
        // passed below is true only when the source or listener adds a different space.
        LinkedHashSet<String> spaces = new LinkedHashSet<>();
        spaces.add(blocker.ref().space().acousticId());
        addEndpointSpace(request, request.sourcePosition(), spaces);
        addEndpointSpace(request, request.listenerPosition(), spaces);
        // Feature numbers are unique within one blocker, so this id is unique per probe point of
        // that blocker.
        String id = blocker.stableId() + ":edge:" + point.feature();
        // The value after the cutoff divides gain by (1 + angle); a gain of 0.2 at an angle of 1
        // gives 0.1.
        return new Candidate(id, RouteClass.EDGE_DIFFRACTION, blocker.ref().space().acousticId(),
                blocker.ref().pos(), localPosition, point.worldPosition(), beamWorld,
                beamLocal, id, blocker.stableId(), List.copyOf(spaces), spaces.size() > 1, total,
                excessRun, 0.0, 0.0, 1.0, 1, angle, 1, List.of(blocker.materialId()),
                effectiveGain, cutoff, effectiveGain / (1.0 + angle), 1, 0.0, List.of());
    }

    // Probe points just outside each face and horizontal/vertical edge of the blocker's collision boxes.
    private static List<EdgePoint> edgePoints(AcousticScene scene, DirectBlocker blocker) {
        // Each box yields 14 probes 0.125 outside it: six face centres and eight points beside
        // edges. Feature numbers run on across boxes, so box k owns features 14k to 14k+13. A
        // shape with no boxes yields no points.
        ArrayList<EdgePoint> out = new ArrayList<>();
        int feature = 0;
        for (AABB box : blocker.ref().blockState().getCollisionShape(blocker.ref().space(), blocker.ref().pos()).toAabbs()) {
            double midX = (box.minX + box.maxX) * 0.5;
            double midY = (box.minY + box.maxY) * 0.5;
            double midZ = (box.minZ + box.maxZ) * 0.5;
            Vec3[] local = {
                    new Vec3(midX, midY, box.minZ - 0.125),
                    new Vec3(midX, midY, box.maxZ + 0.125),
                    new Vec3(box.minX - 0.125, midY, midZ),
                    new Vec3(box.maxX + 0.125, midY, midZ),
                    new Vec3(midX, box.minY - 0.125, midZ),
                    new Vec3(midX, box.maxY + 0.125, midZ),
                    new Vec3(box.minX - 0.125, midY, box.minZ - 0.125),
                    new Vec3(box.minX - 0.125, midY, box.maxZ + 0.125),
                    new Vec3(box.maxX + 0.125, midY, box.minZ - 0.125),
                    new Vec3(box.maxX + 0.125, midY, box.maxZ + 0.125),
                    new Vec3(midX, box.minY - 0.125, box.minZ - 0.125),
                    new Vec3(midX, box.minY - 0.125, box.maxZ + 0.125),
                    new Vec3(midX, box.maxY + 0.125, box.minZ - 0.125),
                    new Vec3(midX, box.maxY + 0.125, box.maxZ + 0.125)
            };
            for (Vec3 relative : local) {
                // Box coordinates are relative to the block, so the block position is added to get
                // space-local coordinates before converting to world space.
                Vec3 absolute = relative.add(blocker.ref().pos().getX(), blocker.ref().pos().getY(), blocker.ref().pos().getZ());
                out.add(new EdgePoint(feature++, absolute, scene.toWorldPosition(blocker.ref(), absolute)));
            }
        }
        return List.copyOf(out);
    }

    private static boolean clearIgnoring(AcousticScene scene, Vec3 source, Vec3 listener,
            AcousticBlockRef blocker) {
        // The cast excludes the blocker. Any exception counts as blocked, so a failing query
        // rejects the edge instead of propagating.
        try {
            AcousticRayHit hit = scene.rayCast(source, listener, blocker);
            return hit.localHit().getType() == HitResult.Type.MISS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // True when the segment neither starts, ends nor passes inside the blocker's (slightly shrunk) boxes.
    private static boolean skirtsBlocker(AcousticScene scene, Vec3 source, Vec3 listener,
            AcousticBlockRef blocker) {
        // Both endpoints are moved into block-relative coordinates because the collision boxes are
        // expressed relative to the block origin.
        Vec3 localSource = scene.toLocalPosition(blocker, source).subtract(blocker.pos().getX(), blocker.pos().getY(), blocker.pos().getZ());
        Vec3 localListener = scene.toLocalPosition(blocker, listener).subtract(blocker.pos().getX(), blocker.pos().getY(), blocker.pos().getZ());
        List<AABB> boxes = blocker.blockState().getCollisionShape(blocker.space(), blocker.pos()).toAabbs();
        for (AABB box : boxes) {
            // Shrinking each box by 1e-5 lets segments that only touch or graze a face pass, while
            // segments that actually cut through solid volume fail.
            AABB epsilonSolid = new AABB(box.minX + 1e-05, box.minY + 1e-05,
                    box.minZ + 1e-05, box.maxX - 1e-05,
                    box.maxY - 1e-05, box.maxZ - 1e-05);
            if (epsilonSolid.contains(localSource) || epsilonSolid.contains(localListener)
                    || epsilonSolid.clip(localSource, localListener).isPresent()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns nothing when the free component does not reach the face or when the direction maps
     * to a zero world vector. For each face patch it samples 0.0001 past the patch centre to find
     * the neighbouring block; a lookup that throws skips that patch. Results come back in
     * first-insertion order.
     */
    private static List<Transition> transitions(AcousticScene scene, AcousticBlockRef ref,
            CollisionShapeTopology.FreeComponent source, Direction direction,
            MultipathStructuralTopologyCache.WorkSession work) {
        if (!source.reaches(direction)) {
            return List.of();
        }
        LinkedHashMap<TransitionKey, Transition> out = new LinkedHashMap<>();
        Vec3 worldDirection = scene.toWorldDirection(ref, new Vec3(direction.step()));
        if (worldDirection.lengthSqr() <= 1e-12) {
            return List.of();
        }
        worldDirection = worldDirection.normalize();
        for (CollisionShapeTopology.FacePatch patch : source.faces().getOrDefault(direction, List.of())) {
            Vec3 local = patch.centerLocalPoint().add(ref.pos().getX(), ref.pos().getY(), ref.pos().getZ());
            Vec3 world = scene.toWorldPosition(ref, local);
            AcousticBlockRef other;
            try {
                other = scene.blockAt(world.add(worldDirection.scale(0.0001)));
            } catch (Throwable ignored) {
                continue;
            }
            Vec3 otherLocalNormal = scene.toLocalDirection(other, worldDirection.scale(-1.0));
            // Snaps the neighbour's local normal to the nearest axis direction, so a rotated space
            // still yields a single face.
            Direction otherFace = Direction.getNearest(otherLocalNormal.x, otherLocalNormal.y, otherLocalNormal.z);
            boolean sameSpace = ref.space().acousticId().equals(other.space().acousticId());
            // The neighbour is an ordinary adjacent block only if it is in the same space, sits
            // one step along direction, and faces back along the opposite direction. Anything else
            // is handled as a cross-space boundary.
            boolean adjacent = sameSpace && other.pos().equals(ref.pos().relative(direction))
                    && otherFace == direction.getOpposite();
            if (!adjacent) {
                addCrossSpaceTransitions(out, scene, ref, direction, patch, worldDirection, work);
                continue;
            }
            MultipathStructuralTopologyCache.LocalFaceTopology localFace = work.localFace(ref, direction);
            CollisionShapeTopology.Topology otherTopology = work.topology(other);
            // Cached transitions of the local face map the source component and patch to target
            // component ids in the neighbour's topology. Ids that componentById cannot resolve are
            // skipped.
            for (MultipathStructuralTopologyCache.LocalTransition transition
                    : localFace.transitions(source.id(), patch)) {
                CollisionShapeTopology.FreeComponent target = componentById(
                        otherTopology, transition.targetComponentId());
                if (target != null) {
                    addTransition(out, scene, other, target, ref, direction,
                            transition.overlap(), false);
                }
            }
        }
        return List.copyOf(out.values());
    }
}
