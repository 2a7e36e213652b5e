/*
 * Builds portal and route records for multipath sound search, then finds listener paths through a
 * graph of opening faces. PortalPlaneKey puts every block face on an integer plane, and the
 * parallel-passage helpers measure open area on nearby parallel planes. resolveListenerPaths
 * spreads path labels from node 0 and keeps at most three non-dominated labels per node, ranked by
 * pathResponse. The test hooks turn fixtures into PortalComponent and ExteriorPortalWork values,
 * pass them to canonicalizeExteriorWorks, and flatten the resulting groups into sorted probe
 * records.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * Portal fixture used by the test hook: a plane given directly by space, axis and coordinate,
     * plus its patches, area and listener path length.
     */
    static record CanonicalPortalFixture(String portalId, String spaceId, Direction.Axis axis, int coordinate,
                                         Direction localNormal, double area, double listenerPathLength,
                                         List<CanonicalPatchFixture> patches) {
        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * reach the record, and a null patch fails here.
         */
        CanonicalPortalFixture {
            patches = List.copyOf(patches);
        }
    }

    /**
     * Route fixture naming its outer portal and the ordered portal ids on its listener path, all
     * looked up by portalId.
     */
    static record CanonicalRouteFixture(String variantId, String outerPortalId,
                                        List<String> listenerPathPortalIds) {
        CanonicalRouteFixture {
            listenerPathPortalIds = List.copyOf(listenerPathPortalIds);
        }
    }

    /**
     * One canonical passage flattened to strings and numbers so a test can compare mouths,
     * ownership, collapsed variants and proof outcome.
     */
    static record CanonicalPassageProbe(String insideMouthPortalId, String outsideMouthPortalId,
                                        @Nullable String structuralApertureId, double areaEstimate,
                                        Vec3 listenerMouthPosition,
                                        @Nullable String domainAuthority,
                                        @Nullable ExteriorOwnership ownership,
                                        boolean ownershipEligible,
                                        @Nullable String ownershipReason,
                                        @Nullable String ownershipAuthority,
                                        List<String> rawPortalIds,
                                        List<String> rawRouteVariantIds,
                                        int collapsedVariantCount,
                                        List<String> rankedProofVariantIds,
                                        int proofAttempts,
                                        int proofAttemptsAvoided,
                                        @Nullable String selectedProofVariantId) {
    }

    /**
     * Test result: the sorted passages, plus the variants kept as fallbacks with each one's group
     * reason, in the same order.
     */
    static record CanonicalizationProbe(List<CanonicalPassageProbe> passages, int legacyFallbackCount,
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
     * Identifies a face plane by acoustic space, axis and integer coordinate, so faces of
     * neighbouring blocks that touch produce equal keys.
     */
    private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate) {
        static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
            // Faces pointing along the positive axis lie on the next plane coordinate.
            int coordinate = switch (direction.getAxis()) {
                case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
                case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
                case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
            };
            return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
        }
    }

    /**
     * Map key for one opening patch on a plane; edges and portalsByFace are both looked up with
     * it.
     */
    private record OpeningFaceKey(PortalPlaneKey plane, PortalPatch patch) {
    }

    /**
     * A merged opening (portal): its plane, positions, normal, area, U/V bounds and patches, the
     * spaces it touches, and an optional path label.
     */
    private record PortalComponent(String stableId, AcousticBlockRef ref, PortalPlaneKey plane, Vec3 localPosition,
                                   Vec3 worldPosition, Direction localNormal, double area, double listenerPathLength,
                                   Vec3 listenerAnchorWorldPosition, Vec3 listenerAnchorLocalPosition,
                                   int representativeNodeIndex,
                                   double minU, double maxU, double minV, double maxV, List<PortalPatch> patches,
                                   List<String> boundarySpaces, List<String> participatingSpaces,
                                   @Nullable PathLabel pathLabel) {
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * One candidate route from the listener to an exterior portal; preScore is a caller-supplied
     * ordering value.
     */
    private record ExteriorPortalWork(PortalComponent portal, List<PortalComponent> routePortals,
                                      double preScore) {
        /**
         * Joins the route's portal ids in order, so ids a and b give "route:a>b", and an empty
         * route gives "route:".
         */
        private String variantId() {
            return routePortals.stream()
                    .map(PortalComponent::stableId)
                    .collect(Collectors.joining(">", "route:", ""));
        }
    }

    private record CanonicalExteriorResolution(List<CanonicalExteriorWork> groups) {
        private CanonicalExteriorResolution {
            groups = List.copyOf(groups);
        }
    }

    /**
     * Outcome of proof selection: the chosen value or null, plus counts of tried and avoided
     * variants.
     */
    private record CanonicalProofSelection<T>(@Nullable T selected, int attempted, int avoided) {
    }

    private record CanonicalPassage(String structuralId, PortalComponent insideMouth,
                                    PortalComponent outsideMouth,
                                    Vec3 insideLocalPosition, Vec3 outsideLocalPosition,
                                    Vec3 insideWorldPosition, Vec3 outsideWorldPosition,
                                    Vec3 localCenter, OverlapFootprint overlap, double areaEstimate) {
    }

    /**
     * Builds portals and routes from fixtures without any world, runs them through the same
     * canonicalization as live routes, and reports each group as a probe.
     */
    static CanonicalizationProbe canonicalizePassagesForTests(Request request,
                                                              List<CanonicalPortalFixture> portalFixtures,
                                                              List<CanonicalRouteFixture> routeFixtures,
                                                              Set<String> authorizedProofVariantIds,
                                                              int proofBudget) {
        LinkedHashMap<String, PortalComponent> portalsById = new LinkedHashMap<>();
        for (CanonicalPortalFixture fixture : portalFixtures) {
            // Fixture patches are turned into PortalPatch values, so area and centre come from the
            // PortalPatch methods.
            List<PortalPatch> patches = fixture.patches().stream()
                    .map(value -> new PortalPatch(value.minU(), value.maxU(), value.minV(), value.maxV()))
                    .toList();
            // The centre is the area-weighted mean of the patch centres: areas 1 and 2 with U
            // centres 0.5 and 2.0 give centreU = (0.5·1 + 2.0·2)/3 = 1.5.
            double patchArea = patches.stream().mapToDouble(PortalPatch::area).sum();
            double weightedU = patches.stream()
                    .mapToDouble(value -> value.centerU() * value.area())
                    .sum();
            double weightedV = patches.stream()
                    .mapToDouble(value -> value.centerV() * value.area())
                    .sum();
            // With no area, or a near-zero one, the centre falls back to (0,0) so the division
            // never runs on zero.
            double centerU = patchArea <= 1e-8 ? 0.0 : weightedU / patchArea;
            double centerV = patchArea <= 1e-8 ? 0.0 : weightedV / patchArea;
            PortalPlaneKey plane = new PortalPlaneKey(fixture.spaceId(), fixture.axis(), fixture.coordinate());
            Vec3 local = portalLocalPoint(plane, centerU, centerV);
            // The bounds span all patches; with no patches each bound becomes 0.0.
            double minU = patches.stream().mapToDouble(PortalPatch::minU).min().orElse(0.0);
            double maxU = patches.stream().mapToDouble(PortalPatch::maxU).max().orElse(0.0);
            double minV = patches.stream().mapToDouble(PortalPatch::minV).min().orElse(0.0);
            double maxV = patches.stream().mapToDouble(PortalPatch::maxV).max().orElse(0.0);
            // Fixtures have no block, so ref is null, one local point serves as both local and
            // world position and anchor, and node 0 is the representative. A repeated portalId
            // replaces the earlier portal, but the map keeps the first key's position.
            portalsById.put(fixture.portalId(), new PortalComponent(fixture.portalId(), null, plane, local, local,
                    fixture.localNormal(), fixture.area(), fixture.listenerPathLength(), local, local, 0,
                    minU, maxU, minV, maxV, patches, List.of(fixture.spaceId()), List.of(fixture.spaceId()),
                    null));
        }
        // fixtureVariantIds maps each work back to its fixture variant id; a work's preScore is
        // its insertion index, so two identical routes still give different record keys.
        ArrayList<ExteriorPortalWork> rawWorks = new ArrayList<>();
        LinkedHashMap<ExteriorPortalWork, String> fixtureVariantIds = new LinkedHashMap<>();
        for (CanonicalRouteFixture route : routeFixtures) {
            // Routes with an empty listener path are dropped before lookup.
            if (route.listenerPathPortalIds().isEmpty()) continue;
            PortalComponent outer = portalsById.get(route.outerPortalId());
            List<PortalComponent> listenerPath = route.listenerPathPortalIds().stream()
                    .map(portalsById::get)
                    .filter(Objects::nonNull)
                    .toList();
            // A route is dropped if its outer portal is unknown or if any path id is unknown; the
            // filter removes unknown ids, so the sizes then differ.
            if (outer == null || listenerPath.size() != route.listenerPathPortalIds().size()) continue;
            ExteriorPortalWork work = new ExteriorPortalWork(outer, listenerPath, fixtureVariantIds.size());
            rawWorks.add(work);
            fixtureVariantIds.put(work, route.variantId());
        }
        MultipathPortalDiagnostics.Collector diagnostics = MultipathPortalDiagnostics.collector(false);
        CanonicalExteriorResolution resolution = canonicalizeExteriorWorks(request,
                List.copyOf(portalsById.values()), List.copyOf(rawWorks), new Counter(), diagnostics);
        // Counters are read right after canonicalization; the proof selection below does not add
        // to them.
        MultipathPortalDiagnostics.Counters counters = diagnostics.snapshotWithoutCandidates().counters();
        ArrayList<CanonicalPassageProbe> passages = new ArrayList<>();
        ArrayList<String> retainedFallbackVariantIds = new ArrayList<>();
        ArrayList<String> retainedFallbackReasons = new ArrayList<>();
        for (CanonicalExteriorWork group : resolution.groups()) {
            CanonicalPassage canonical = group.passage();
            // A group with no canonical passage keeps all its variants as fallbacks, each recorded
            // with the group's reason.
            if (canonical == null) {
                for (ExteriorPortalWork variant : group.variants()) {
                    retainedFallbackVariantIds.add(fixtureVariantIds.get(variant));
                    retainedFallbackReasons.add(group.groupingReason());
                }
                continue;
            }
            PortalComponent inside = canonical.insideMouth();
            PortalComponent outside = canonical.outsideMouth();
            List<String> rawRouteVariantIds = group.variants().stream()
                    .map(fixtureVariantIds::get)
                    .toList();
            // Variants are ranked, then tried within proofBudget. Scheduling is ignored here, and
            // a variant's proof succeeds only when its fixture id is in authorizedProofVariantIds;
            // otherwise the proof returns null.
            List<ExteriorPortalWork> rankedProof = rankedProofVariants(group);
            CanonicalProofSelection<String> proofSelection = selectCanonicalProofVariant(
                    rankedProof,
                    proofBudget,
                    (ignored, scheduled) -> {
                    },
                    work -> {
                        String fixtureId = fixtureVariantIds.get(work);
                        return authorizedProofVariantIds.contains(fixtureId) ? fixtureId : null;
                    });
            // The collapsed count is the number of variants minus one, floored at zero: three raw
            // variants give 2, and an empty group gives 0.
            passages.add(new CanonicalPassageProbe(inside.stableId(), outside.stableId(),
                    canonical.structuralId(), canonical.areaEstimate(),
                    canonical.insideLocalPosition(),
                    semanticDomainAuthority(request.scene().acousticDomainKey()),
                    group.relevance().ownership(),
                    group.relevance().eligible(),
                    group.relevance().reason(),
                    group.relevance().ownershipAuthority(),
                    group.rawPortalIds(),
                    rawRouteVariantIds,
                    Math.max(0, group.variants().size() - 1),
                    rankedProof.stream().map(fixtureVariantIds::get).toList(),
                    proofSelection.attempted(),
                    proofSelection.avoided(),
                    proofSelection.selected()));
        }
        // Sorting by inside and then outside mouth id makes the probe order independent of group
        // order.
        passages.sort(Comparator.comparing(CanonicalPassageProbe::insideMouthPortalId)
                .thenComparing(CanonicalPassageProbe::outsideMouthPortalId));
        // legacyFallbackCount counts retained fallback variants, not fallback groups.
        return new CanonicalizationProbe(List.copyOf(passages), retainedFallbackVariantIds.size(),
                counters.canonicalAmbiguousGroups(), counters.canonicalClaimedLegacyDuplicatesSuppressed(),
                List.copyOf(retainedFallbackVariantIds), List.copyOf(retainedFallbackReasons));
    }

    /**
     * Fixed per-pair limit of boundary requests, exposed to tests.
     */
    static int maxBoundaryRequestsPerPairForTests() {
        return 2;
    }

    /**
     * Removes duplicate blocker evidence, orders what is left with compareBlockerEvidenceOrder,
     * and returns the stable ids.
     */
    static List<String> stableBlockerOrderForTests(List<BlockerEvidence> blockers) {
        return deduplicateBlockerEvidence(blockers).stream()
                .sorted(Comparator.comparing(IndexedBlockerEvidence::evidence,
                        MultipathRouteSearch::compareBlockerEvidenceOrder))
                .map(value -> value.evidence().stableId())
                .toList();
    }

    /**
     * Returns the stable ids of the evidence that retainBlockerEvidence keeps for the target, in
     * the order it returns them.
     */
    static List<String> targetRelevantBlockerOrderForTests(AcousticScene scene, Vec3 worldTarget,
                                                           List<BlockerEvidence> blockers) {
        return retainBlockerEvidence(scene, worldTarget, blockers).stream()
                .map(value -> value.evidence().stableId())
                .toList();
    }

    static boolean skirtsBlockerForTests(AcousticScene scene, Vec3 from, Vec3 to,
                                         AcousticBlockRef blocker) {
        return skirtsBlocker(scene, from, to, blocker);
    }

    /**
     * The checks run in a fixed order and the first failure names the stage. For example, geometry
     * present, a candidate plane and bounded=false give INSUFFICIENT_SUPPORT whatever the later
     * flags are.
     */
    private static MultipathPortalDiagnostics.ClassifierStage
    classifierStage(boolean hasGeometry, boolean locallyCandidatePlane,
                    boolean bounded, boolean relievedSupport,
                    boolean parallelConstriction) {
        if (!hasGeometry) return MultipathPortalDiagnostics.ClassifierStage.EMPTY_COMPONENT;
        if (!locallyCandidatePlane) {
            return MultipathPortalDiagnostics.ClassifierStage.LOCAL_PLANE_NOT_CONSTRICTED;
        }
        if (!bounded) return MultipathPortalDiagnostics.ClassifierStage.INSUFFICIENT_SUPPORT;
        if (!relievedSupport) {
            return MultipathPortalDiagnostics.ClassifierStage
                    .INSUFFICIENT_RELIEVED_SUPPORT;
        }
        if (!parallelConstriction) {
            return MultipathPortalDiagnostics.ClassifierStage
                    .PARALLEL_PASSAGE_NOT_CONSTRICTED;
        }
        return MultipathPortalDiagnostics.ClassifierStage.ACCEPTED;
    }

    /**
     * Four-sided support qualifies on its own; otherwise at least three relieved sides are needed,
     * so two relieved sides give false.
     */
    private static boolean relievedSupportQualified(boolean fourSided, int relievedSides) {
        return fourSided || relievedSides >= 3;
    }

    /**
     * Measures the largest open area on the planes two and one step to either side of the portal
     * plane, inside the portal's U/V window widened by one tile on each side. Planes with no face
     * map trigger a block sampling fallback, whose result can only raise the best area.
     */
    private static ParallelPassageEvidence expandedParallelPassageArea(PortalPlaneKey plane,
                                                                       AcousticBlockRef reference,
                                                                       int minU, int maxU, int minV, int maxV,
                                                                       Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialFacesByPlane,
                                                                       MultipathStructuralTopologyCache.WorkSession structuralWork) {
        double best = 0.0;
        boolean missingParallelPlane = false;
        int observedParallelPlanes = 0;
        for (int offset : new int[]{-2, -1, 1, 2}) {
            PortalPlaneKey parallel = new PortalPlaneKey(plane.spaceId(), plane.axis(),
                    plane.coordinate() + offset);
            Map<PortalTileKey, List<OpeningFace>> spatialFaces = spatialFacesByPlane.get(parallel);
            if (spatialFaces == null) {
                missingParallelPlane = true;
                continue;
            }
            observedParallelPlanes++;
            double area = 0.0;
            // Tiles from minU-1 to maxU are visited. For minU=0 and maxU=2 that is tiles -1 to 2,
            // and the clipping window is U from -1 to 3.
            for (int u = minU - 1; u < maxU + 1; u++) {
                for (int v = minV - 1; v < maxV + 1; v++) {
                    for (OpeningFace face : spatialFaces.getOrDefault(new PortalTileKey(u, v), List.of())) {
                        // Each face patch is clipped to the widened window: a patch spanning U 2.5
                        // to 4 against the window -1 to 3 gives width 0.5, and a patch outside
                        // gives 0.
                        double width = Math.max(0.0,
                                Math.min(maxU + 1.0, face.patch().maxU()) - Math.max(minU - 1.0, face.patch().minU()));
                        double height = Math.max(0.0,
                                Math.min(maxV + 1.0, face.patch().maxV()) - Math.max(minV - 1.0, face.patch().minV()));
                        area += width * height;
                    }
                }
            }
            best = Math.max(best, area);
        }
        boolean fallbackSampled = false;
        if (missingParallelPlane) {
            fallbackSampled = true;
            best = Math.max(best, sampledParallelPassageArea(plane, reference, minU, maxU, minV, maxV,
                    structuralWork));
        }
        return new ParallelPassageEvidence(best, observedParallelPlanes, fallbackSampled);
    }

    private static double sampledParallelPassageArea(PortalPlaneKey plane, AcousticBlockRef reference,
                                                     int minU, int maxU, int minV, int maxV,
                                                     MultipathStructuralTopologyCache.WorkSession structuralWork) {
        // Uses the positive face of each block, matching PortalPlaneKey.create, where a positive
        // face sits on coordinate plus one.
        Direction direction = switch (plane.axis()) {
            case X -> Direction.EAST;
            case Y -> Direction.UP;
            case Z -> Direction.SOUTH;
        };
        double best = 0.0;
        for (int offset : new int[]{-2, -1, 1, 2}) {
            // Subtracting one picks the block whose positive face lies on the shifted plane: plane
            // x=6 with offset 1 samples blocks at x=6, whose EAST faces are on plane 7.
            int coordinate = plane.coordinate() + offset - 1;
            double area = 0.0;
            for (int u = minU - 1; u < maxU + 1; u++) {
                for (int v = minV - 1; v < maxV + 1; v++) {
                    // U and V are the two other world axes in X, Y, Z order: the X axis uses
                    // (y,z), Y uses (x,z) and Z uses (x,y).
                    BlockPos pos = switch (plane.axis()) {
                        case X -> new BlockPos(coordinate, u, v);
                        case Y -> new BlockPos(u, coordinate, v);
                        case Z -> new BlockPos(u, v, coordinate);
                    };
                    // Each sampled block that has a local passage counts as one full unit of area,
                    // so the sampled area is a whole number.
                    if (anyLocalPassage(new AcousticBlockRef(reference.space(), pos), direction,
                            structuralWork)) {
                        area += 1.0;
                    }
                }
            }
            best = Math.max(best, area);
        }
        return best;
    }

    private record ParallelPassageEvidence(double area, int observedParallelPlanes,
                                           boolean fallbackSampled) {
    }

    /**
     * Spreads path labels outward from node 0 (the listener) in FIFO order and keeps up to three
     * non-dominated labels per node. It stops early once the count of accepted states passes the
     * budget. nodes must not be empty, and edge indices must be valid node indices.
     */
    private static PathResolution resolveListenerPaths(List<Node> nodes, List<GraphEdge> edges,
                                                       Map<OpeningFaceKey, PortalComponent> portalsByFace,
                                                       Settings settings,
                                                       int pathStateBudgetOverride) {
        ArrayList<List<GraphEdge>> adjacency = new ArrayList<>(nodes.size());
        ArrayList<List<PathLabel>> labelsByNode = new ArrayList<>(nodes.size());
        for (int index = 0; index < nodes.size(); index++) {
            adjacency.add(new ArrayList<>());
            labelsByNode.add(new ArrayList<>());
        }
        for (GraphEdge edge : edges) adjacency.get(edge.fromIndex()).add(edge);
        // The root has an infinite bottleneck, zero length and no bends, so the first real throat
        // sets the bottleneck.
        PathLabel root = new PathLabel(0, null, null, null, 0.0, Double.POSITIVE_INFINITY,
                0, 0xcbf29ce484222325L ^ 0L);
        labelsByNode.getFirst().add(root);
        ArrayDeque<PathLabel> queue = new ArrayDeque<>();
        queue.add(root);
        int acceptedStates = 1;
        // A positive override wins; otherwise the budget is twelve states per node, so 10 nodes
        // allow 120 accepted labels.
        int stateBudget = pathStateBudgetOverride > 0
                ? pathStateBudgetOverride
                : Math.max(nodes.size(), nodes.size() * 3 * 4);
        Comparator<PathLabel> labelComparator = pathLabelComparator(settings);
        boolean exhausted = false;
        while (!queue.isEmpty()) {
            PathLabel current = queue.removeFirst();
            // Skip labels that were evicted from their node after being queued (identity check).
            boolean retainedCurrent = false;
            for (PathLabel retained : labelsByNode.get(current.nodeIndex())) {
                if (retained == current) {
                    retainedCurrent = true;
                    break;
                }
            }
            if (!retainedCurrent) continue;
            for (GraphEdge edge : adjacency.get(current.nodeIndex())) {
                // Self-loops and steps straight back to the parent node are skipped. Longer cycles
                // are held back only by dominance, the three-label cap and the budget.
                if (edge.toIndex() == current.nodeIndex()) continue;
                if (current.parent() != null && edge.toIndex() == current.parent().nodeIndex()) continue;
                // Faces with no portal have infinite throat area, so crossing them never narrows
                // the bottleneck.
                double throatArea = edgeThroatArea(edge.face(), portalsByFace);
                double bottleneck = Math.min(current.bottleneckArea(), throatArea);
                int bends = current.bends()
                        + pathBendIncrement(current.incomingWorldDirection(), edge.worldDirection());
                // The hash mixes the parent hash, the face and the target node, so ties between
                // equal labels are broken the same way on every run.
                long stableHash = current.stableHash() ^ edge.face().hashCode();
                stableHash *= 0x100000001b3L;
                stableHash ^= edge.toIndex();
                stableHash *= 0x100000001b3L;
                PathLabel candidate = new PathLabel(edge.toIndex(), current, edge.face(),
                        edge.worldDirection(), current.pathLength() + edge.length(),
                        bottleneck, bends, stableHash);
                List<PathLabel> retained = labelsByNode.get(edge.toIndex());
                boolean dominated = false;
                // A candidate that any kept label dominates is discarded. Otherwise it removes
                // every label it dominates before it is inserted.
                for (PathLabel existing : retained) {
                    if (dominates(existing, candidate)) {
                        dominated = true;
                        break;
                    }
                }
                if (dominated) continue;
                retained.removeIf(other -> dominates(candidate, other));
                retained.add(candidate);
                // Sorting puts the best label first, so removeLast drops the worst one. If that is
                // the candidate itself, it is not queued and does not count toward the budget.
                retained.sort(labelComparator);
                if (retained.size() > 3) {
                    PathLabel removed = retained.removeLast();
                    if (removed == candidate) continue;
                }
                // The root counts as the first state. On overflow the label just added stays in
                // its node but is never expanded, and the queue is cleared so the search ends.
                if (++acceptedStates > stateBudget) {
                    exhausted = true;
                    queue.clear();
                    break;
                }
                queue.addLast(candidate);
            }
        }
        // Each node's labels are copied into unmodifiable lists, best first.
        return new PathResolution(labelsByNode.stream().map(List::copyOf).toList(), exhausted);
    }

    /**
     * first dominates second when it is no narrower (within 1e-8), no longer (within 1e-4) and has
     * no more bends. It then needs to be strictly better on one of these, or to win the unsigned
     * hash tie.
     */
    private static boolean dominates(PathLabel first, PathLabel second) {
        boolean noNarrower = first.bottleneckArea() + 1e-8 >= second.bottleneckArea();
        boolean noLonger = first.pathLength() <= second.pathLength() + 1e-4;
        boolean noMoreBends = first.bends() <= second.bends();
        if (!noNarrower || !noLonger || !noMoreBends) {
            return false;
        }
        boolean strictlyBetter = first.bottleneckArea() > second.bottleneckArea() + 1e-8
                || first.pathLength() + 1e-4 < second.pathLength()
                || first.bends() < second.bends();
        // On a full tie, the label with the smaller or equal unsigned hash dominates: hashes 5 and
        // 9 make 5 dominate 9, and equal hashes dominate each other.
        return strictlyBetter
                || Long.compareUnsigned(first.stableHash(), second.stableHash()) <= 0;
    }

    /**
     * Orders labels by higher pathResponse first, then wider bottleneck, shorter length, fewer
     * bends, and lower unsigned hash, so the order is total and deterministic.
     */
    private static Comparator<PathLabel> pathLabelComparator(Settings settings) {
        return Comparator.comparingDouble((PathLabel label) -> pathResponse(label.bottleneckArea(),
                        label.pathLength(), label.bends(), settings))
                .reversed()
                .thenComparing(Comparator.comparingDouble(PathLabel::bottleneckArea).reversed())
                .thenComparingDouble(PathLabel::pathLength)
                .thenComparingInt(PathLabel::bends)
                .thenComparing((left, right) ->
                        Long.compareUnsigned(left.stableHash(), right.stableHash()));
    }

    /**
     * Combines area, distance and bends into one score. An infinite bottleneck scores 1. Otherwise
     * the score is (1 - e^(-A/4)) raised to the area exponent, with A floored at 1e-8. For
     * example, A=4 with exponent 1 gives about 0.632.
     */
    private static double pathResponse(double bottleneckArea, double pathLength, int bends,
                                       Settings settings) {
        double areaResponse = Double.isInfinite(bottleneckArea)
                ? 1.0
                : Math.pow(1.0 - Math.exp(-Math.max(1e-8, bottleneckArea) /
                4.0), settings.apertureAreaExponent());
        // Distance decays the score exponentially, and each bend adds 0.08 to the divisor, so two
        // bends divide the score by 1.16.
        return areaResponse * Math.exp(-settings.apertureDistancePenalty() * pathLength)
                / (1.0 + bends * 0.08);
    }

    private static double edgeThroatArea(OpeningFaceKey face,
                                         Map<OpeningFaceKey, PortalComponent> portalsByFace) {
        PortalComponent portal = portalsByFace.get(face);
        return portal == null ? Double.POSITIVE_INFINITY : portal.area();
    }

    /**
     * Evidence that a block blocks a path: its ref, material, loss and optional hit point.
     */
    public record BlockerEvidence(AcousticBlockRef ref, String materialId,
                                  double lossContribution, @Nullable Vec3 worldHitPosition) {
        /**
         * A null material becomes "unknown" and a negative loss is clamped to 0, so sorting and
         * summing never see null or negative values.
         */
        public BlockerEvidence {
            materialId = materialId == null ? "unknown" : materialId;
            lossContribution = Math.max(0.0, lossContribution);
        }

        /**
         * Built from the space id and the block coordinates, for example
         * "<space>:blocker:1:64:-3", so evidence for the same block gets the same id.
         */
        public String stableId() {
            BlockPos pos = ref.pos();
            return ref.space().acousticId() + ":blocker:" + pos.getX() + ":"
                    + pos.getY() + ":" + pos.getZ();
        }
    }

    /**
     * Pairs evidence with the order in which it was encountered.
     */
    private record IndexedBlockerEvidence(BlockerEvidence evidence, int encounter) {
    }

    /**
     * Directed edge between node indices across one opening face. Adjacency is keyed by fromIndex,
     * and worldDirection feeds the bend count.
     */
    private record GraphEdge(int fromIndex, int toIndex, OpeningFaceKey face,
                             Vec3 worldDirection, double length) {
    }

}
