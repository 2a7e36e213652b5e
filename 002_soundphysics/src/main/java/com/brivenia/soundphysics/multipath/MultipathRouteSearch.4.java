/*
 * Builds the listener-side acoustic geometry for multipath sound by walking outward from the
 * listener's free collision component across block faces in breadth-first order. The walk records
 * one node per reachable component, edges between nodes, deduplicated opening faces and edges it
 * could not add. Faces on candidate planes are then clustered into portal components, listener
 * paths are resolved over the graph, and the result is packed into a geometry snapshot and
 * qualified. In production qualification mode the walk is skipped and a GeometryJob is stepped
 * until it is done instead.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
    /**
     * The order of this array fixes the order in which each node's transitions are explored, and
     * so the order of node indices and of opening faces for the same scene.
     */
    private static final Direction[] NEIGHBORS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST,
            Direction.UP, Direction.DOWN};

    /**
     * Each constant carries a string code returned by code(); search itself returns EMPTY_BUDGET
     * and the two listener outcomes directly.
     */
    public enum Outcome {
        ROUTES_FOUND("routes_found"),
        DIRECT_ONLY("direct_only_same_region"),
        EMPTY_BUDGET("empty_budget"),
        LISTENER_LOOKUP_FAILED("listener_lookup_failed"),
        LISTENER_NOT_IN_FREE_COMPONENT("listener_not_in_free_component"),
        NO_PORTAL("no_portal_component"),
        SOURCE_VISIBILITY_REJECTED("source_visibility_rejected"),
        PORTAL_OWNERSHIP_REJECTED("portal_ownership_rejected"),
        EDGE_AUTHORIZATION_REJECTED("edge_authorization_rejected"),
        NO_VALID_ROUTE("no_valid_route");

        private final String code;

        Outcome(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    /**
     * Identifies one free component by acoustic space id, block position and component id; the
     * walk keys its visited map on it, so a component gets at most one node.
     */
    private record ComponentKey(String acousticSpaceId, BlockPos pos, int componentId) {
    }

    /**
     * The start node has parentIndex -1, a null incomingFace and directionOrdinal -1; every other
     * node takes depth, bends and pathLength from its parent plus one step.
     */
    private record Node(ComponentKey key, AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component,
                        Vec3 worldCenter, int parentIndex, @Nullable OpeningFaceKey incomingFace, byte directionOrdinal,
                        int depth, int bends, double pathLength) {
    }

    /**
     * fromIndex and toIndex are positions in the node list; worldDirection is the unit vector
     * between the two node centers, or zero when length is at most 1.0e-12.
     */
    private record GraphEdge(int fromIndex, int toIndex, OpeningFaceKey face, Vec3 worldDirection, double length) {
    }

    /**
     * Holds a candidate that never got a node index, either because its center lay beyond
     * maxDistance or because the node budget was full.
     */
    private record UnresolvedGraphEdge(int fromIndex, Node candidate, OpeningFaceKey face) {
    }

    record PhysicalGraphSnapshot(List<PhysicalNodeSnapshot> nodes,
                                 List<PhysicalTransitionSnapshot> transitions,
                                 Map<String, PhysicalPortalSnapshot> portals,
                                 List<PhysicalFrontierSnapshot> frontiers) {
        /**
         * List.copyOf and Map.copyOf make the snapshot unmodifiable and throw on null elements.
         */
        PhysicalGraphSnapshot {
            nodes = List.copyOf(nodes);
            transitions = List.copyOf(transitions);
            portals = Map.copyOf(portals);
            frontiers = List.copyOf(frontiers);
        }

        private static PhysicalGraphSnapshot empty() {
            return new PhysicalGraphSnapshot(List.of(), List.of(), Map.of(), List.of());
        }
    }

    /**
     * Only the outer list is copied here; the inner label lists are kept as passed.
     */
    private record PathResolution(List<List<PathLabel>> labelsByNode, boolean budgetExhausted) {
        private PathResolution {
            labelsByNode = List.copyOf(labelsByNode);
        }
    }

    private record Transition(AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component, Vec3 worldCenter,
                              Vec3 worldFace, Vec3 localFace, CollisionShapeTopology.FacePatch patch, double area,
                              boolean crossSpace) {
    }

    private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate) {
        /**
         * Maps a block face to the plane it lies on: positive directions add one to the
         * coordinate. Example: the EAST face of a block at x=5 gives plane x=6, and the WEST face
         * of a block at x=6 also gives x=6, so both sides of a shared face in the same space share
         * one key.
         */
        static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
            int coordinate = switch (direction.getAxis()) {
                case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
                case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
                case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
            };
            return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
        }
    }

    /**
     * Key used to merge the same opening when it is reached from either side or more than once.
     */
    private record OpeningFaceKey(PortalPlaneKey plane, PortalPatch patch) {
    }

    private record OpeningFace(OpeningFaceKey key, int nodeIndex, AcousticBlockRef ref, Vec3 localPosition,
                               Vec3 worldPosition, Direction direction, double area, PortalPatch patch,
                               int supportMask, String fromSpace, String toSpace, boolean crossSpace) {
    }

    private record PortalComponent(String stableId, AcousticBlockRef ref, PortalPlaneKey plane, Vec3 localPosition,
                                   Vec3 worldPosition,
                                   Direction localNormal, double area, double listenerPathLength,
                                   Vec3 listenerAnchorWorldPosition, Vec3 listenerAnchorLocalPosition,
                                   int representativeNodeIndex,
                                   double minU, double maxU, double minV, double maxV,
                                   List<PortalPatch> patches,
                                   List<String> boundarySpaces,
                                   List<String> participatingSpaces,
                                   @Nullable PathLabel pathLabel) {
        /**
         * Copies the three lists so a portal component cannot change after it is built.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * Time source passed to non-production qualification as boundaryClock.
     */
    @FunctionalInterface
    private interface NanoClock {
        long nanoTime();
    }

    private static SearchResult search(Request request,
                                       @Nullable ListenerGeometryAnchorResolver.Resolution suppliedListenerAnchor,
                                       int pathStateBudgetOverride,
                                       boolean representativeFifoOnly,
                                       MultipathStructuralTopologyCache.WorkSession structuralWork,
                                       NanoClock boundaryClock) {
        // Production mode resolves the listener anchor if none was supplied and steps a
        // GeometryJob until done; a null geometry becomes LISTENER_LOOKUP_FAILED, otherwise the
        // finite geometry is qualified.
        if (usesProductionQualification(request.qualificationMode())) {
            ListenerGeometryAnchorResolver.Resolution anchor =
                    suppliedListenerAnchor == null
                    ? ListenerGeometryAnchorResolver.resolve(request.scene(), request.listenerPosition(), null,
                            request.scene().acousticTopologyVersion(), structuralWork)
                    : suppliedListenerAnchor;
            GeometryJob job = new GeometryJob(request, anchor, structuralWork);
            while (!job.done) {
                job.step();
            }
            return job.geometry == null
                    ? SearchResult.empty(0L, Outcome.LISTENER_LOOKUP_FAILED)
                    : qualifyFiniteGeometry(job.geometry, request, false);
        }
        long started = System.nanoTime();
        Settings settings = request.settings();
        MultipathPortalDiagnostics.Collector diagnostics =
                MultipathPortalDiagnostics.collector(request.detailedDiagnostics());
        // A non-positive route or node budget, or no emitter points, ends the search before any
        // listener lookup.
        if (settings.maxRoutes() <= 0 || settings.maxNodes() <= 0 || request.emitterPoints().isEmpty()) {
            return SearchResult.empty(System.nanoTime() - started, Outcome.EMPTY_BUDGET);
        }
        ListenerGeometryAnchorResolver.Resolution listenerAnchor =
                suppliedListenerAnchor == null
                ? ListenerGeometryAnchorResolver.resolve(request.scene(), request.listenerPosition(), null,
                        request.scene().acousticTopologyVersion(), structuralWork)
                : suppliedListenerAnchor;
        // Only LOOKUP_FAILED maps to LISTENER_LOOKUP_FAILED; any other unresolved reason is
        // reported as the listener not being in a free component.
        if (!listenerAnchor.resolved()) {
            Outcome outcome = listenerAnchor.reason()
                    == ListenerGeometryAnchorResolver.Reason.LOOKUP_FAILED
                    ? Outcome.LISTENER_LOOKUP_FAILED
                    : Outcome.LISTENER_NOT_IN_FREE_COMPONENT;
            return SearchResult.empty(System.nanoTime() - started, outcome);
        }
        AcousticBlockRef listenerRef = listenerAnchor.anchorRef();
        CollisionShapeTopology.FreeComponent listenerComponent = listenerAnchor.component();
        Counter rejections = new Counter();
        // Initial capacity is capped at 2048; the list still grows up to maxNodes.
        List<Node> nodes = new ArrayList<>(Math.min(settings.maxNodes(), 2048));
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        Map<ComponentKey, Integer> visited = new HashMap<>();
        List<GraphEdge> graphEdges = new ArrayList<>();
        // Insertion order keeps the listener's space first; a size above one later marks the
        // geometry as cross-space.
        Set<String> traversedSpaces = new LinkedHashSet<>();
        traversedSpaces.add(listenerRef.space().acousticId());
        Node start = nodeFor(request.scene(), listenerRef, listenerComponent, -1, null, (byte) -1, 0, 0, 0.0);
        nodes.add(start);
        queue.add(0);
        visited.put(start.key(), 0);
        // traversableFaces keeps faces in first-seen order while openingFaceIndices maps each face
        // key to its position there.
        List<OpeningFace> traversableFaces = new ArrayList<>();
        Map<OpeningFaceKey, Integer> openingFaceIndices = new LinkedHashMap<>();
        Set<PortalPlaneKey> candidatePlanes = new LinkedHashSet<>();
        Set<Integer> frontierNodeIndices = new LinkedHashSet<>();
        List<UnresolvedGraphEdge> unresolvedGraphEdges = new ArrayList<>();
        boolean nodeExhausted = false;
        // FIFO order (removeFirst, addLast) makes node indices follow breadth order, so depth
        // never decreases along the list.
        while (!queue.isEmpty()) {
            int nodeIndex = queue.removeFirst();
            Node node = nodes.get(nodeIndex);
            for (Direction direction : NEIGHBORS) {
                List<Transition> transitions = transitions(request.scene(), node.ref(), node.component(), direction,
                        structuralWork);
                for (Transition transition : transitions) {
                    // Spaces are recorded for every transition, including ones later dropped by
                    // distance or budget.
                    traversedSpaces.add(transition.ref().space().acousticId());
                    int supportMask = boundarySupportMask(node.ref(), direction, structuralWork);
                    OpeningFace opening = openingFace(nodeIndex, node, direction, transition, supportMask);
                    // A first sighting appends the face; a repeat is merged in place so its index
                    // stays stable.
                    Integer openingIndex = openingFaceIndices.get(opening.key());
                    if (openingIndex == null) {
                        openingFaceIndices.put(opening.key(), traversableFaces.size());
                        traversableFaces.add(opening);
                    } else {
                        opening = mergeOpeningFace(nodes, traversableFaces.get(openingIndex), opening);
                        traversableFaces.set(openingIndex, opening);
                    }
                    // A plane becomes a candidate when the merged face has any support bit set or
                    // the transition crosses spaces.
                    if (opening.supportMask() != 0 || transition.crossSpace()) {
                        candidatePlanes.add(opening.key().plane());
                    }
                    // Center-to-center distance, accumulated into the candidate's pathLength.
                    double edgeLength = node.worldCenter().distanceTo(transition.worldCenter());
                    Node candidate = nodeFor(request.scene(), transition.ref(), transition.component(), nodeIndex,
                            opening.key(), (byte) direction.ordinal(),
                            node.depth() + 1, node.bends() + bendIncrement(node.directionOrdinal(), direction),
                            node.pathLength() + edgeLength);
                    // The distance limit is measured from the candidate center to the listener in
                    // a straight line, not along the path; such candidates become unresolved edges
                    // without setting nodeExhausted.
                    if (candidate.worldCenter().distanceTo(request.listenerPosition()) > settings.maxDistance()) {
                        unresolvedGraphEdges.add(new UnresolvedGraphEdge(nodeIndex, candidate, opening.key()));
                        continue;
                    }
                    // The visited check comes before the budget check, so edges into existing
                    // nodes are still recorded after the budget fills.
                    Integer existingIndex = visited.get(candidate.key());
                    // Example: centers (0,0,0) and (0,0,2) give length 2 and direction (0,0,1).
                    Vec3 edgeWorldDirection = edgeLength <= 1.0e-12
                            ? Vec3.ZERO
                            : transition.worldCenter().subtract(node.worldCenter()).scale(1.0 / edgeLength);
                    // A known component is not queued again, so each component is expanded once
                    // and keeps the depth, bends and length of its first discovery.
                    if (existingIndex != null) {
                        graphEdges.add(new GraphEdge(nodeIndex, existingIndex, opening.key(), edgeWorldDirection, edgeLength));
                        continue;
                    }
                    // With maxNodes 3 and three nodes stored, every further new component marks
                    // the search exhausted, makes the current node a frontier and is kept as an
                    // unresolved edge; the loop keeps going to record all of them.
                    if (nodes.size() >= settings.maxNodes()) {
                        nodeExhausted = true;
                        frontierNodeIndices.add(nodeIndex);
                        unresolvedGraphEdges.add(new UnresolvedGraphEdge(nodeIndex, candidate, opening.key()));
                        continue;
                    }
                    int candidateIndex = nodes.size();
                    visited.put(candidate.key(), candidateIndex);
                    nodes.add(candidate);
                    graphEdges.add(new GraphEdge(nodeIndex, candidateIndex, opening.key(), edgeWorldDirection, edgeLength));
                    queue.addLast(candidateIndex);
                }
            }
        }
        // Runs before boundarySeeds is counted, so the count uses candidatePlanes as it stands
        // after this call.
        retainLocallyConstrictedPlanes(candidatePlanes, traversableFaces, nodeExhausted, diagnostics);
        // Counts opening faces, not planes, whose plane is a candidate.
        int boundarySeeds = (int) traversableFaces.stream()
                .filter(face -> candidatePlanes.contains(face.key().plane()))
                .count();
        List<PortalComponent> portals = clusterPortalFaces(request, nodes, traversableFaces, candidatePlanes,
                rejections, structuralWork, nodeExhausted, diagnostics);
        // Indexed again below because the preferred-path step returns a new portal list.
        Map<OpeningFaceKey, PortalComponent> portalsByFace = indexPortalsByFace(portals);
        PathResolution pathResolution = resolveListenerPaths(nodes, graphEdges, portalsByFace, settings,
                pathStateBudgetOverride);
        // Only the resolved-path variant uses the per-node labels; the FIFO variant works from the
        // node list and faces.
        portals = representativeFifoOnly
                ? preferRepresentativeFifoPaths(request, portals, portalsByFace, traversableFaces, nodes, settings)
                : preferResolvedPaths(request, portals, portalsByFace, traversableFaces, nodes,
                        pathResolution.labelsByNode(), settings);
        portalsByFace = indexPortalsByFace(portals);
        // Clamped at zero so a clock step backwards cannot report negative time.
        long geometryNanos = Math.max(0L, System.nanoTime() - started);
        MultipathStructuralTopologyCache.Stats structuralStats = structuralWork.stats();
        PhysicalGraphSnapshot physicalGraph = physicalGraphSnapshot(request.scene(), nodes, graphEdges,
                traversableFaces, portalsByFace, portals, frontierNodeIndices, unresolvedGraphEdges);
        // Bundles portals, counts, budget flags, rejection and diagnostic snapshots, traversed
        // spaces, structural cache hit and miss counts, timing and the physical graph.
        GeometrySnapshot geometry = new GeometrySnapshot(
                portals,
                portalsByFace,
                nodes.size(),
                boundarySeeds,
                nodeExhausted,
                pathResolution.budgetExhausted(),
                rejections.snapshot(),
                List.copyOf(traversedSpaces),
                traversedSpaces.size() > 1,
                saturatedInt(structuralStats.topologyLookupHits()),
                saturatedInt(structuralStats.topologyLookupMisses()),
                diagnostics.snapshotWithoutCandidates(),
                geometryNanos,
                physicalGraph);
        // Non-production qualification also receives whether structural work was reused, fixed
        // integer arguments, a fresh QualificationWorkStats and the injected boundaryClock.
        return usesProductionQualification(request.qualificationMode())
                ? qualifyProductionGeometry(geometry, request,
                        structuralStats.reused(), structuralWork.authority())
                : qualifyGeometry(geometry, request, structuralStats.reused(),
                        192,
                        128,
                        new QualificationWorkStats(),
                        boundaryClock,
                        384,
                        12288);
    }
}
