/*
 * Turns the opening faces found on an axis-aligned portal plane into candidate portals and decides
 * which of them count as real constrictions. Candidate planes are first thinned by comparing local
 * open area with nearby parallel planes. The faces of each plane are then grouped by a
 * breadth-first flood over a tile-bucketed index, and each group gets its area, centroid, shortest
 * listener path and perimeter support. A classifier stage is then reported to the diagnostics
 * collector for each group, or a rejection is counted. Package-private records and methods let
 * tests drive canonicalisation and the classifier directly.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
    /**
     * Test input describing one portal for canonicalizePassagesForTests; the compact constructor
     * stores an unmodifiable copy of patches, so later edits to the caller's list do not reach the
     * fixture.
     */
    record CanonicalPortalFixture(String portalId, String spaceId, Direction.Axis axis, int coordinate,
                                  Direction localNormal, double area, double listenerPathLength,
                                  List<CanonicalPatchFixture> patches) {
        CanonicalPortalFixture {
            patches = List.copyOf(patches);
        }
    }

    /**
     * Test input naming a route variant and the portal ids along its listener path; each variantId
     * also goes into the default variant set built in canonicalizePassagesForTests.
     */
    record CanonicalRouteFixture(String variantId, String outerPortalId, List<String> listenerPathPortalIds) {
        CanonicalRouteFixture {
            listenerPathPortalIds = List.copyOf(listenerPathPortalIds);
        }
    }

    /**
     * Result of a canonicalisation probe: the surviving passages plus counts and parallel lists of
     * retained fallback variant ids and their reasons, all held as unmodifiable copies.
     */
    record CanonicalizationProbe(List<CanonicalPassageProbe> passages,
                                 int legacyFallbackCount,
                                 int ambiguousCount,
                                 int claimedLegacyDuplicatesSuppressed,
                                 List<String> retainedFallbackVariantIds,
                                 List<String> retainedFallbackReasons) {
        CanonicalizationProbe {
            passages = List.copyOf(passages);
            retainedFallbackVariantIds = List.copyOf(retainedFallbackVariantIds);
            retainedFallbackReasons = List.copyOf(retainedFallbackReasons);
        }
    }

    /**
     * One search node; parentIndex points into the same nodes list, and pathLength is the distance
     * already travelled to worldCenter, which portalComponent adds to the hop from worldCenter to
     * a face.
     */
    private record Node(ComponentKey key,
                        AcousticBlockRef ref,
                        CollisionShapeTopology.FreeComponent component,
                        Vec3 worldCenter,
                        int parentIndex,
                        @Nullable OpeningFaceKey incomingFace,
                        byte directionOrdinal,
                        int depth,
                        int bends,
                        double pathLength) {}

    /**
     * Evidence gathered from planes parallel to a portal: the wider passage area found, how many
     * parallel planes were seen, and whether sampling fell back.
     */
    private record ParallelPassageEvidence(double area, int observedParallelPlanes, boolean fallbackSampled) {}

    /**
     * Identifies a plane of block boundaries by space id, axis and integer coordinate along that
     * axis.
     */
    private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate) {
        static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
            // Faces pointing toward the positive end of the axis (EAST, UP, SOUTH) sit on the far
            // boundary of the block, so they get pos + 1. For a block at x = 5, EAST gives plane x
            // = 6, and the WEST face of the block at x = 6 also gives 6, so both sides of one
            // opening share a key when the space id matches.
            int coordinate = switch (direction.getAxis()) {
                case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
                case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
                case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
            };
            return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
        }
    }

    /**
     * Integer cell in a plane's (u, v) coordinates, used to bucket faces so neighbour lookups scan
     * only a 3x3 block of cells.
     */
    private record PortalTileKey(int u, int v) {
        static PortalTileKey from(PortalPatch patch) {
            // floor rather than a cast, so negative centres round downward: centerU 2.5, centerV
            // -0.5 gives tile (2, -1), not (2, 0).
            return new PortalTileKey((int) Math.floor(patch.centerU()), (int) Math.floor(patch.centerV()));
        }

        PortalTileKey offset(int deltaU, int deltaV) {
            return new PortalTileKey(u + deltaU, v + deltaV);
        }
    }

    /**
     * An open face found during the search; nodeIndex refers into the nodes list, a nonzero
     * supportMask makes its tile a seed in retainLocallyConstrictedPlanes, and crossSpace keeps
     * its whole plane as a candidate.
     */
    private record OpeningFace(OpeningFaceKey key,
                               int nodeIndex,
                               AcousticBlockRef ref,
                               Vec3 localPosition,
                               Vec3 worldPosition,
                               Direction direction,
                               double area,
                               PortalPatch patch,
                               int supportMask,
                               String fromSpace,
                               String toSpace,
                               boolean crossSpace) {}

    /**
     * A portal accepted by portalComponent. minU..maxV hold the integer-rounded tile bounds, and
     * the compact constructor keeps unmodifiable copies of the three lists.
     */
    private record PortalComponent(String stableId,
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
                                   @Nullable PathLabel pathLabel) {
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * Splits one plane's faces into connected groups and turns each group into a portal. Each face
     * lands in exactly one group, because it is marked used the moment it is queued. Groups that
     * portalComponent rejects are left out, so the list can be shorter than the number of groups
     * or empty.
     */
    private static List<PortalComponent> clusterPortalPlane(Request request,
                                                            List<Node> nodes,
                                                            PortalPlaneKey plane,
                                                            List<OpeningFace> planeFaces,
                                                            Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialByPlane,
                                                            Counter rejections,
                                                            MultipathStructuralTopologyCache.WorkSession
                                                                    structuralWork,
                                                            boolean nodeEvidenceIncomplete,
                                                            MultipathPortalDiagnostics.Collector diagnostics) {
        var result = new ArrayList<PortalComponent>();
        // Maps each tile to the indices in planeFaces whose patch centre falls in it; several
        // faces can share a tile.
        var spatialIndex = new HashMap<PortalTileKey, List<Integer>>();
        for (int index = 0; index < planeFaces.size(); index++) {
            PortalTileKey tile = PortalTileKey.from(planeFaces.get(index).patch());
            spatialIndex.computeIfAbsent(tile, ignored -> new ArrayList<>()).add(index);
        }
        boolean[] used = new boolean[planeFaces.size()];
        for (int start = 0; start < planeFaces.size(); start++) {
            if (used[start]) {
                continue;
            }
            var queue = new ArrayDeque<Integer>();
            var component = new ArrayList<OpeningFace>();
            // Marking at enqueue time rather than at dequeue means a face reachable from two
            // neighbours is queued only once.
            used[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                OpeningFace current = planeFaces.get(queue.removeFirst());
                component.add(current);
                PortalTileKey currentTile = PortalTileKey.from(current.patch());
                // Only faces whose centre tile lies within one cell in u and v are tested with
                // adjacentOnPlane, which keeps the flood from comparing every pair of faces.
                for (int deltaU = -1; deltaU <= 1; deltaU++) {
                    for (int deltaV = -1; deltaV <= 1; deltaV++) {
                        var nearby = spatialIndex.get(currentTile.offset(deltaU, deltaV));
                        if (nearby == null) {
                            continue;
                        }
                        for (int other : nearby) {
                            if (used[other] || !adjacentOnPlane(current.key(), planeFaces.get(other).key())) {
                                continue;
                            }
                            used[other] = true;
                            queue.addLast(other);
                        }
                    }
                }
            }
            // The face list is in breadth-first order from the lowest unused index; a null return
            // means the group was rejected and portalComponent has already counted it.
            PortalComponent portal = portalComponent(request, nodes, plane, component, spatialByPlane, rejections,
                    structuralWork, nodeEvidenceIncomplete, diagnostics);
            if (portal != null) {
                result.add(portal);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Removes in place every plane in candidatePlanes that does not look narrower than its
     * neighbours, so the set passed in must be mutable. Tile areas are summed over all faces, not
     * only candidate planes, so non-candidate planes still act as parallel evidence.
     */
    private static void retainLocallyConstrictedPlanes(Set<PortalPlaneKey> candidatePlanes,
                                                       List<OpeningFace> faces,
                                                       boolean nodeEvidenceIncomplete,
                                                       MultipathPortalDiagnostics.Collector diagnostics) {
        Map<PortalPlaneKey, Map<PortalTileKey, Double>> planeTileAreas = new HashMap<>();
        Map<PortalPlaneKey, Set<PortalTileKey>> seedTiles = new HashMap<>();
        Set<PortalPlaneKey> crossSpacePlanes = new LinkedHashSet<>();
        for (OpeningFace face : faces) {
            PortalPlaneKey plane = face.key().plane();
            PortalTileKey tile = PortalTileKey.from(face.patch());
            planeTileAreas.computeIfAbsent(plane, ignored -> new HashMap<>())
                    .merge(tile, face.area(), Double::sum);
            // Only faces with some perimeter support seed the comparison; a plane with no such
            // faces is never kept by the loop below.
            if (face.supportMask() != 0) {
                seedTiles.computeIfAbsent(plane, ignored -> new LinkedHashSet<>()).add(tile);
            }
            // A plane holding any cross-space face is always kept, whatever the area comparison
            // says.
            if (face.crossSpace()) {
                crossSpacePlanes.add(face.key().plane());
            }
        }
        candidatePlanes.removeIf(plane -> {
            if (crossSpacePlanes.contains(plane)) {
                return false;
            }
            // Only tiles with perimeter support seed the comparison against parallel planes.
            var currentPlane = planeTileAreas.getOrDefault(plane, Map.of());
            for (PortalTileKey tile : seedTiles.getOrDefault(plane, Set.of())) {
                double localArea = localTileArea(currentPlane, tile);
                double strongestParallelArea = 0.0;
                int observedParallelPlanes = 0;
                // Looks at the planes one and two cells away on both sides in the same space and
                // axis. observedParallelPlanes counts planes that have any faces at all, even if
                // none lie near this tile.
                for (int delta : new int[] {-2, -1, 1, 2}) {
                    PortalPlaneKey parallel = new PortalPlaneKey(plane.spaceId(), plane.axis(),
                            plane.coordinate() + delta);
                    var parallelAreas = planeTileAreas.get(parallel);
                    if (parallelAreas != null) {
                        observedParallelPlanes++;
                        strongestParallelArea = Math.max(strongestParallelArea, localTileArea(parallelAreas, tile));
                    }
                }
                // The plane stays a candidate once at least two observed parallel planes show a wider passage.
                if (observedParallelPlanes >= 2
                        && strongestParallelArea > localArea * 1.1 + 1.0e-8) {
                    return false;
                }
            }
            // A removed plane is reported to diagnostics only if faces lie on it; candidate planes
            // without faces are dropped silently.
            var planeFaces = faces.stream().filter(face -> face.key().plane().equals(plane)).toList();
            if (!planeFaces.isEmpty()) {
                var stage = MultipathPortalDiagnostics.ClassifierStage.LOCAL_PLANE_NOT_CONSTRICTED;
                // The stage is always reported, but the costly detail record is built only when
                // detail is enabled; otherwise null is passed.
                diagnostics.hypothesis(stage, diagnostics.detailEnabled()
                        ? planeHypothesisDiagnostic(plane, planeFaces, nodeEvidenceIncomplete, stage) : null);
            }
            return true;
        });
    }

    /**
     * Sums the areas of the 3x3 block of tiles centred on center, treating absent tiles as zero.
     * With center (0, 0) and areas (0,0)=1.0, (1,0)=0.5, (3,0)=2.0, the result is 1.5, because
     * (3,0) lies outside the block.
     */
    private static double localTileArea(Map<PortalTileKey, Double> areas, PortalTileKey center) {
        double result = 0.0;
        for (int deltaU = -1; deltaU <= 1; deltaU++) {
            for (int deltaV = -1; deltaV <= 1; deltaV++) {
                result += areas.getOrDefault(center.offset(deltaU, deltaV), 0.0);
            }
        }
        return result;
    }

    /**
     * Builds a diagnostic record for a whole plane rejected before clustering: it sums areas,
     * takes the overall patch bounds (0 when faces is empty) and unions spaces and support bits.
     * Relieved support and passage evidence are left at zero and constriction at false.
     */
    private static MultipathPortalDiagnostics.HypothesisRecord planeHypothesisDiagnostic(
            PortalPlaneKey plane,
            List<OpeningFace> faces,
            boolean nodeEvidenceIncomplete,
            MultipathPortalDiagnostics.ClassifierStage stage) {
        double area = faces.stream().mapToDouble(OpeningFace::area).sum();
        double minU = faces.stream().mapToDouble(face -> face.patch().minU()).min().orElse(0.0);
        double maxU = faces.stream().mapToDouble(face -> face.patch().maxU()).max().orElse(0.0);
        double minV = faces.stream().mapToDouble(face -> face.patch().minV()).min().orElse(0.0);
        double maxV = faces.stream().mapToDouble(face -> face.patch().maxV()).max().orElse(0.0);
        var spaces = new LinkedHashSet<String>();
        int supportMask = 0;
        for (OpeningFace face : faces) {
            spaces.add(face.fromSpace());
            spaces.add(face.toSpace());
            supportMask |= face.supportMask();
        }
        // Here the supported side count is the number of set bits in the combined mask.
        return hypothesisDiagnostic(plane, faces, area, minU, maxU, minV, maxV, spaces, supportMask,
                Integer.bitCount(supportMask), 0, 0, false, false,
                new ParallelPassageEvidence(0.0, 0, false), false, nodeEvidenceIncomplete, stage);
    }

    /**
     * Packs a candidate's measurements into a diagnostic record whose id marks it as a hypothesis
     * rather than a portal.
     */
    private static MultipathPortalDiagnostics.HypothesisRecord hypothesisDiagnostic(
            PortalPlaneKey plane,
            List<OpeningFace> faces,
            double area,
            double minU,
            double maxU,
            double minV,
            double maxV,
            Set<String> spaces,
            int supportMask,
            int supportedSides,
            int relievedSupportMask,
            int relievedSides,
            boolean fourSided,
            boolean semiBounded,
            ParallelPassageEvidence passageEvidence,
            boolean locallyConstricted,
            boolean nodeEvidenceIncomplete,
            MultipathPortalDiagnostics.ClassifierStage stage) {
        // Same patch signature as the one used in a portal's stable id.
        var patches = faces.stream().map(OpeningFace::patch).toList();
        String id = plane.spaceId()
                + ":hypothesis:"
                + plane.axis().getName()
                + ":"
                + plane.coordinate()
                + ":"
                + portalComponentSignature(patches);
        // Bounds pass through finiteBound because an empty group still carries its starting
        // infinities, and area is clamped at zero.
        return new MultipathPortalDiagnostics.HypothesisRecord(id, plane.spaceId(), plane.axis().getName(),
                plane.coordinate(), finiteBound(minU), finiteBound(maxU), finiteBound(minV), finiteBound(maxV),
                Math.max(0.0, area), faces.size(), List.copyOf(spaces), supportMask, supportedSides,
                relievedSupportMask, relievedSides, fourSided, semiBounded, passageEvidence.observedParallelPlanes(),
                passageEvidence.fallbackSampled(), passageEvidence.area(), locallyConstricted,
                nodeEvidenceIncomplete, stage);
    }

    /**
     * Maps both infinities and NaN to 0.0 so diagnostic records hold only finite numbers.
     */
    private static double finiteBound(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    @Nullable
    private static PortalComponent portalComponent(Request request,
                                                   List<Node> nodes,
                                                   PortalPlaneKey plane,
                                                   List<OpeningFace> faces,
                                                   Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialFacesByPlane,
                                                   Counter rejections,
                                                   MultipathStructuralTopologyCache.WorkSession structuralWork,
                                                   boolean nodeEvidenceIncomplete,
                                                   MultipathPortalDiagnostics.Collector diagnostics) {
        double area = 0.0;
        Vec3 weightedLocal = Vec3.ZERO;
        double bestPathLength = Double.POSITIVE_INFINITY;
        OpeningFace representative = null;
        // minA..maxB track the group's extent rounded outward to whole tiles, while
        // componentMin/Max keep the exact patch bounds.
        int minA = Integer.MAX_VALUE;
        int minB = Integer.MAX_VALUE;
        int maxA = Integer.MIN_VALUE;
        int maxB = Integer.MIN_VALUE;
        double componentMinU = Double.POSITIVE_INFINITY;
        double componentMaxU = Double.NEGATIVE_INFINITY;
        double componentMinV = Double.POSITIVE_INFINITY;
        double componentMaxV = Double.NEGATIVE_INFINITY;
        var boundarySpaces = new LinkedHashSet<String>();
        boundarySpaces.add(plane.spaceId());
        var spaces = new LinkedHashSet<String>();
        var patches = new ArrayList<PortalPatch>();
        for (OpeningFace face : faces) {
            // Each face counts for at least 1.0e-8, so zero-area faces still add to the total and
            // to the area-weighted centroid.
            double faceArea = Math.max(1.0e-8, face.area());
            area += faceArea;
            weightedLocal = weightedLocal.add(face.localPosition().scale(faceArea));
            Node node = nodes.get(face.nodeIndex());
            // Listener distance to a face is the node's travelled length plus the straight hop
            // from its centre. The strict comparison keeps the first face on ties, so the
            // representative depends on face order.
            double pathLength = node.pathLength() + node.worldCenter().distanceTo(face.worldPosition());
            if (pathLength < bestPathLength) {
                bestPathLength = pathLength;
                representative = face;
            }
            // Min bounds are floored and max bounds ceiled: a patch spanning u 2.3 to 3.7 widens
            // the tile range to 2..4.
            minA = Math.min(minA, (int) Math.floor(face.patch().minU()));
            minB = Math.min(minB, (int) Math.floor(face.patch().minV()));
            maxA = Math.max(maxA, (int) Math.ceil(face.patch().maxU()));
            maxB = Math.max(maxB, (int) Math.ceil(face.patch().maxV()));
            componentMinU = Math.min(componentMinU, face.patch().minU());
            componentMaxU = Math.max(componentMaxU, face.patch().maxU());
            componentMinV = Math.min(componentMinV, face.patch().minV());
            componentMaxV = Math.max(componentMaxV, face.patch().maxV());
            spaces.add(face.fromSpace());
            spaces.add(face.toSpace());
            boundarySpaces.add(face.fromSpace());
            boundarySpaces.add(face.toSpace());
            patches.add(face.patch());
        }
        // representative stays null only when faces is empty, which makes this the empty-group
        // rejection.
        if (representative == null || area <= 1.0e-8) {
            rejections.apertureTopology++;
            var stage = MultipathPortalDiagnostics.ClassifierStage.EMPTY_COMPONENT;
            diagnostics.hypothesis(stage, diagnostics.detailEnabled()
                    ? hypothesisDiagnostic(plane, faces, area, componentMinU, componentMaxU, componentMinV,
                    componentMaxV, spaces, 0, 0, 0, 0, false, false,
                    new ParallelPassageEvidence(0.0, 0, false), false, nodeEvidenceIncomplete, stage) : null);
            return null;
        }
        // The two axes lying in the plane: an X plane gives Y and Z, a Y plane gives X and Z, and
        // a Z plane gives X and Y.
        Direction.Axis firstTransverse = plane.axis() == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis secondTransverse = plane.axis() == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        int supportMask = perimeterSupportMask(faces, firstTransverse, secondTransverse, componentMinU,
                componentMaxU, componentMinV, componentMaxV, false, structuralWork);
        // The relieved mask feeds only the relieved-support check and the diagnostics.
        int relievedSupportMask = perimeterSupportMask(faces, firstTransverse, secondTransverse, componentMinU,
                componentMaxU, componentMinV, componentMaxV, true, structuralWork);
        int supportedSides = supportedSideCount(supportMask, firstTransverse, secondTransverse);
        boolean fourSided = supportedOnBothSides(supportMask, firstTransverse)
                && supportedOnBothSides(supportMask, secondTransverse);
        // semiBounded means support on at least three of the four sides.
        boolean semiBounded = supportedSides >= 3;
        int relievedSides = supportedSideCount(relievedSupportMask, firstTransverse, secondTransverse);
        // Parallel passage area is sampled over the integer tile bounds, starting from the
        // representative face's block.
        var passageEvidence = expandedParallelPassageArea(plane, representative.ref(), minA, maxA, minB, maxB,
                spatialFacesByPlane, structuralWork);
        double localPassageArea = passageEvidence.area();
        // Example: a group area of 2.0 is constricted only if the parallel passage area exceeds
        // 2.2 + 1.0e-8.
        boolean locallyConstricted = localPassageArea > area * 1.1 + 1.0e-8;
        boolean bounded = fourSided || semiBounded;
        boolean relievedCurtain = relievedSupportQualified(fourSided, relievedSides);
        // The first two classifier inputs are fixed to true here; only ACCEPTED continues, and
        // every other stage is counted as unboundedPortal.
        var stage = classifierStage(true, true, bounded, relievedCurtain, locallyConstricted);
        diagnostics.hypothesis(stage, diagnostics.detailEnabled()
                ? hypothesisDiagnostic(plane, faces, area, componentMinU, componentMaxU, componentMinV, componentMaxV,
                spaces, supportMask, supportedSides, relievedSupportMask, relievedSides, fourSided, semiBounded,
                passageEvidence, locallyConstricted, nodeEvidenceIncomplete, stage) : null);
        if (stage != MultipathPortalDiagnostics.ClassifierStage.ACCEPTED) {
            rejections.unboundedPortal++;
            return null;
        }
        // Four-sided portals, and portals bounded on both axes or on neither, keep the summed face
        // area.
        double portalArea = area;
        if (!fourSided) {
            double aperturePhysicalWidth = Math.max(1.0e-8, componentMaxU - componentMinU);
            double aperturePhysicalHeight = Math.max(1.0e-8, componentMaxV - componentMinV);
            boolean firstFullyBounded = supportedOnBothSides(supportMask, firstTransverse);
            boolean secondFullyBounded = supportedOnBothSides(supportMask, secondTransverse);
            if (firstFullyBounded && !secondFullyBounded) {
                // Bounded on one axis only: the open span is capped at the bounded span.
                portalArea = Math.min(portalArea, aperturePhysicalWidth * Math.min(aperturePhysicalHeight,
                        aperturePhysicalWidth));
            } else if (secondFullyBounded && !firstFullyBounded) {
                // Example with first-axis bounding: width 2, height 5 and face area 10 give
                // min(10, 2 * min(5, 2)) = 4. This branch is the same rule with the roles swapped.
                portalArea = Math.min(portalArea, aperturePhysicalHeight * Math.min(aperturePhysicalWidth,
                        aperturePhysicalHeight));
            }
        }
        // Area-weighted centroid of the component's faces.
        Vec3 componentLocal = weightedLocal.scale(1.0 / area);
        // The centroid is expressed in the representative block's local frame before the scene
        // converts it to world space.
        Vec3 centroid = request.scene().toWorldPosition(representative.ref(), componentLocal);
        Direction localNormal = representative.direction();
        // Runs before the record is built, so whatever addPathSpaces puts into spaces ends up in
        // participatingSpaces.
        addPathSpaces(nodes, representative.nodeIndex(), spaces);
        // Uses the same format as the hypothesis id but with a portal tag, so a portal and its
        // hypothesis share one patch signature.
        String stableId = plane.spaceId()
                + ":portal:"
                + plane.axis().getName()
                + ":"
                + plane.coordinate()
                + ":"
                + portalComponentSignature(patches);
        // The min/max fields receive the integer tile bounds, not the exact patch bounds, and the
        // path label is left null.
        return new PortalComponent(stableId, representative.ref(), plane,
                componentLocal, centroid, localNormal, portalArea, bestPathLength,
                representative.worldPosition(), representative.localPosition(), representative.nodeIndex(),
                minA, maxA, minB, maxB, List.copyOf(patches), List.copyOf(boundarySpaces),
                List.copyOf(spaces), null);
    }

    /**
     * Test hooks that call the private classification rules directly, with no other logic.
     */
    static MultipathPortalDiagnostics.ClassifierStage classifierStageForTests(boolean hasGeometry,
                                                                              boolean locallyCandidatePlane,
                                                                              boolean bounded,
                                                                              boolean relievedSupport,
                                                                              boolean parallelConstriction) {
        return classifierStage(hasGeometry, locallyCandidatePlane, bounded, relievedSupport, parallelConstriction);
    }

    static boolean relievedSupportQualifiedForTests(boolean fourSided, int relievedSides) {
        return relievedSupportQualified(fourSided, relievedSides);
    }

    /**
     * These three fixed limits are exposed so tests can read them.
     */
    static int maxAttachmentRayCallsForTests() {
        return 192;
    }

    static int maxExteriorProofAttemptsForTests() {
        return 8;
    }

    static int maxPortalProofRaysForTests() {
        return 4;
    }

    /**
     * Default entry point: every route fixture's variantId goes into the set, which drops
     * duplicates, and 8 is passed as the final argument.
     */
    static CanonicalizationProbe canonicalizePassagesForTests(Request request,
                                                              List<CanonicalPortalFixture> portalFixtures,
                                                              List<CanonicalRouteFixture> routeFixtures) {
        return canonicalizePassagesForTests(request, portalFixtures, routeFixtures,
                routeFixtures.stream().map(CanonicalRouteFixture::variantId).collect(Collectors.toSet()),
                8);
    }

}
