/*
 * Holds the value types used by a multipath sound route search, plus the code that turns a found
 * route into listener waypoints. A targeted search keeps its nodes in a list linked by parent
 * indices. TargetedPath.found walks that chain back from the terminal node and emits anchor, turn,
 * transition and mouth waypoints. It then caps them at sixteen and hashes the full list into an
 * order-sensitive signature. GeometrySnapshot freezes portal geometry, search counters and
 * diagnostics, and can be copied without block references while carrying a finite-structure result
 * and a volatile listener-path cache slot. Several compact constructors copy lists and replace
 * null text or negative counts with defaults.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * Cached result of listener path resolution for one key: whether paths were available, the
     * targeted paths under string keys, a reason string for the relation and a count of reachable
     * nodes.
     */
    private record CachedListenerPaths(ListenerPathKey key, boolean available,
                                       Map<String, TargetedPath> paths, String relationReason,
                                       int reachableNodes) {
    }

    /**
     * Result of one targeted route: its state, the terminal node's length and bends, the spaces
     * and throats crossed, the narrowest throat area and the nodes expanded. It also holds the
     * bounded waypoint list together with the size, completeness and signature of the unbounded
     * one.
     */
    private record TargetedPath(TargetedPathState state, double length, int bends,
                                List<String> participatingSpaces, List<RouteThroat> routeThroats,
                                double bottleneckArea, int expandedNodes,
                                List<ListenerAudibleImage.PathWaypoint> presentationWaypoints,
                                int requiredPresentationWaypoints,
                                boolean presentationWaypointsComplete,
                                long pathSignature) {
        /**
         * Defensive copies make the three lists immutable; List.copyOf also throws on a null list
         * or a null element.
         */
        private TargetedPath {
            participatingSpaces = List.copyOf(participatingSpaces);
            routeThroats = List.copyOf(routeThroats);
            presentationWaypoints = List.copyOf(presentationWaypoints);
        }

        /**
         * Builds a FOUND path by following parentIndex links from nodes[terminal] until an index
         * below zero, so the root must carry a negative parent and every other link must point
         * into the list. Length and bends are read from the terminal node only.
         */
        private static TargetedPath found(List<TargetedNode> nodes, int terminal, int expandedNodes) {
            TargetedNode last = nodes.get(terminal);
            // Spaces are gathered while walking backward and this set is never reversed, so
            // participatingSpaces lists the terminal's space first and the listener's last, each
            // space once even if the route re-enters it.
            LinkedHashSet<String> spaces = new LinkedHashSet<>();
            ArrayList<RouteThroat> throats = new ArrayList<>();
            ArrayList<Integer> chain = new ArrayList<>();
            for (int current = terminal; current >= 0; current = nodes.get(current).parentIndex()) {
                chain.add(current);
                spaces.add(nodes.get(current).ref().space().acousticId());
                RouteThroat throat = nodes.get(current).incomingThroat();
                if (throat != null) throats.add(throat);
            }
            // Reversing puts the listener root at index 0 and the terminal last; throats are
            // reversed the same way so they also run from listener to terminal.
            Collections.reverse(chain);
            Collections.reverse(throats);

            ArrayList<ListenerAudibleImage.PathWaypoint> required = new ArrayList<>();
            for (int index = 0; index < chain.size(); index++) {
                TargetedNode node = nodes.get(chain.get(index));
                // The root always yields the listener anchor, placed at the node's own centre.
                if (index == 0) {
                    appendListenerWaypoint(required, nodeWaypoint(node,
                            ListenerAudibleImage.PathWaypoint.Kind.LISTENER_ANCHOR,
                            ":listener"));
                } else {
                    TargetedNode previous = nodes.get(chain.get(index - 1));
                    // A step counts as a transition when the space changes or when it is the
                    // terminal node, so the mouth is treated as a transition even inside a single
                    // space.
                    boolean terminalNode = index == chain.size() - 1;
                    boolean transition =
                            !previous.ref().space().acousticId().equals(node.ref().space().acousticId())
                                    || terminalNode;
                    // The throat waypoint is emitted only when the node came through a throat and
                    // its entry face passes the finite check. Its key is the throat id plus a
                    // suffix, so crossing the same throat twice gives the same key.
                    if (transition && node.incomingThroat() != null
                            && finite(node.incomingWorldFace())) {
                        RouteThroat throat = node.incomingThroat();
                        appendListenerWaypoint(required, new ListenerAudibleImage.PathWaypoint(
                                throat.stableId() + (terminalNode ? ":mouth_transition" : ":transition"),
                                throat.acousticSpaceId(), node.incomingWorldFace(),
                                throat.localPosition(),
                                ListenerAudibleImage.PathWaypoint.Kind.TRANSITION));
                    }
                    // Worked case: chain A(s1), B(s1), C(s2). At B there is no transition, so a
                    // TURN is added only if B's direction differs from C's. At C a
                    // mouth_transition from C's throat is added, then the mouth_side waypoint.
                    if (terminalNode) {
                        appendListenerWaypoint(required, nodeWaypoint(node,
                                ListenerAudibleImage.PathWaypoint.Kind.MOUTH_SIDE,
                                ":mouth_side"));
                    } else {
                        TargetedNode next = nodes.get(chain.get(index + 1));
                        // A turn compares this node's heading with the next node's, so the
                        // waypoint marks the cell where the heading changes; when both a turn and
                        // a transition hold, the TURN kind and the ":turn" suffix win.
                        boolean turn = node.directionOrdinal() != next.directionOrdinal();
                        if (turn || transition) {
                            appendListenerWaypoint(required, nodeWaypoint(node,
                                    turn ? ListenerAudibleImage.PathWaypoint.Kind.TURN
                                            : ListenerAudibleImage.PathWaypoint.Kind.TRANSITION,
                                    turn ? ":turn" : ":space"));
                        }
                    }
                }
            }
            WaypointSelection selection = boundedListenerWaypoints(required);
            // The bottleneck is the smallest throat area; a route with no throats, such as a
            // single-node chain, reports positive infinity rather than zero.
            double bottleneck = throats.stream()
                    .mapToDouble(RouteThroat::area)
                    .min()
                    .orElse(Double.POSITIVE_INFINITY);
            return new TargetedPath(TargetedPathState.FOUND, last.length(), last.bends(),
                    List.copyOf(spaces), List.copyOf(throats), bottleneck, expandedNodes,
                    selection.waypoints(), selection.requiredCount(),
                    selection.complete(), selection.pathSignature());
        }

        /**
         * DISCONNECTED and INCOMPLETE results keep only the expanded node count; every other field
         * is zero or empty, waypoints are marked incomplete and the signature is 0, so only the
         * state tells these apart from FOUND.
         */
        private static TargetedPath disconnected(int expandedNodes) {
            return new TargetedPath(TargetedPathState.DISCONNECTED, 0.0D, 0, List.of(),
                    List.of(), 0.0D, expandedNodes, List.of(), 0, false, 0L);
        }

        private static TargetedPath incomplete(int expandedNodes) {
            return new TargetedPath(TargetedPathState.INCOMPLETE, 0.0D, 0, List.of(),
                    List.of(), 0.0D, expandedNodes, List.of(), 0, false, 0L);
        }
    }

    /**
     * FOUND comes only from found(); the other two states come from factories that carry no route
     * data.
     */
    private enum TargetedPathState {
        FOUND,
        DISCONNECTED,
        INCOMPLETE
    }

    /**
     * The local position is the block's lower corner plus the free component's centroid: block (4,
     * 70, -2) with centroid (0.5, 0.25, 0.5) gives (4.5, 70.25, -1.5). The world position is the
     * node's stored centre, and the key is the node's stable key plus the suffix.
     */
    private static ListenerAudibleImage.PathWaypoint nodeWaypoint(TargetedNode node,
            ListenerAudibleImage.PathWaypoint.Kind kind, String suffix) {
        Vec3 local = Vec3.atLowerCornerOf(node.ref().pos()).add(node.component().centroid());
        return new ListenerAudibleImage.PathWaypoint(
                targetedStableKey(node.key()) + suffix,
                node.ref().space().acousticId(), node.worldCenter(), local, kind);
    }

    private static void appendListenerWaypoint(
            List<ListenerAudibleImage.PathWaypoint> values,
            ListenerAudibleImage.PathWaypoint waypoint) {
        // Null waypoints and those whose world position fails the finite check are dropped without
        // notice.
        if (waypoint == null || !finite(waypoint.worldPosition())) return;
        // Only the last appended waypoint is compared. One of the same kind within a squared
        // distance of about 1e-10 (roughly 1e-5 apart) counts as a duplicate. A different kind at
        // the same spot, or a repeat separated by another waypoint, is kept.
        if (!values.isEmpty()) {
            ListenerAudibleImage.PathWaypoint previous = values.getLast();
            if (previous.worldPosition().distanceToSqr(waypoint.worldPosition()) <=
                    1.0000000000000002e-10
                    && previous.kind() == waypoint.kind()) {
                return;
            }
        }
        values.add(waypoint);
    }

    /*
     * At most 16 waypoints are kept: the first, the next fourteen and the last.
     * The signature and required count always cover the full list.
     */
    private static WaypointSelection boundedListenerWaypoints(
            List<ListenerAudibleImage.PathWaypoint> requiredValues) {
        // A null list becomes empty and null entries are removed before hashing, so they affect
        // neither the count nor the signature.
        List<ListenerAudibleImage.PathWaypoint> required = requiredValues == null
                ? List.of() : requiredValues.stream().filter(Objects::nonNull).toList();
        long signature = listenerPathSignature(required);
        if (required.size() <= 16) {
            return new WaypointSelection(List.copyOf(required), required.size(),
                    true, signature);
        }
        // Example: 20 required waypoints keep indices 0 through 14 and 19, dropping 15 to 18;
        // requiredCount stays 20 and complete is false.
        ArrayList<ListenerAudibleImage.PathWaypoint> bounded =
                new ArrayList<>(16);
        bounded.add(required.getFirst());
        bounded.addAll(required.subList(
                1, 15));
        bounded.add(required.getLast());
        return new WaypointSelection(List.copyOf(bounded), required.size(), false,
                signature);
    }

    /**
     * Order-sensitive hash of the list. Starting from a fixed seed, each waypoint mixes in its
     * key's hashCode and then its kind ordinal, each by XOR followed by a multiply that wraps on
     * overflow. An empty list returns the seed unchanged. The int hashCode is sign-extended into
     * the long, so a negative one also flips the upper 32 bits. A null stableKey throws.
     */
    private static long listenerPathSignature(
            List<ListenerAudibleImage.PathWaypoint> waypoints) {
        long hash = 0xcbf29ce484222325L;
        for (ListenerAudibleImage.PathWaypoint waypoint : waypoints) {
            hash ^= waypoint.stableKey().hashCode();
            hash *= 0x100000001b3L;
            hash ^= waypoint.kind().ordinal();
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /**
     * Bounded waypoints plus the unbounded count, a flag set only when nothing was dropped, and
     * the unbounded list's signature.
     */
    private record WaypointSelection(
            List<ListenerAudibleImage.PathWaypoint> waypoints, int requiredCount,
            boolean complete, long pathSignature) {
    }

    /**
     * Outcome of placing a path's endpoints into listener and exterior regions, with the ownership
     * decision, the path and the search-budget evidence behind it.
     */
    private record EndpointRegionClassification(
            OwnershipDecision ownership, TargetedPath path, int expandedNodes,
            boolean budgetExhausted, boolean ambiguous,
            List<String> listenerTargetRegionIds, List<String> exteriorTargetRegionIds,
            String reason) {
        private EndpointRegionClassification {
            listenerTargetRegionIds = List.copyOf(listenerTargetRegionIds == null
                    ? List.of() : listenerTargetRegionIds);
            exteriorTargetRegionIds = List.copyOf(exteriorTargetRegionIds == null
                    ? List.of() : exteriorTargetRegionIds);
            reason = reason == null ? "unknown" : reason;
            // The ownership passed in is replaced by a copy that carries EndpointEvidence built
            // from the already normalised fields. The record and its ownership therefore report
            // the same region ids, counts and reason. A null ownership throws here.
            ownership = ownership.withEndpointEvidence(new EndpointEvidence(
                    listenerTargetRegionIds, exteriorTargetRegionIds, expandedNodes,
                    budgetExhausted, ambiguous, reason));
        }

        /**
         * budgetExhausted is inferred from the reason text: a reason containing "budget" sets it,
         * while a null reason leaves it false and is stored as "unknown". The ownership is always
         * an incomplete decision with an UNKNOWN side.
         */
        private static EndpointRegionClassification incomplete(String reason, int expanded,
                                                               double diagnosticDistance, boolean ambiguous) {
            return new EndpointRegionClassification(
                    OwnershipDecision.incomplete(diagnosticDistance, PhysicalListenerSide.UNKNOWN,
                            "topology_free_region_membership_incomplete", false),
                    TargetedPath.incomplete(expanded), expanded,
                    reason != null && reason.contains("budget"), ambiguous,
                    List.of(), List.of(), reason);
        }
    }

    /**
     * Snapshot of one geometry pass: portals and their face index, node and seed counts, budget
     * flags, rejection tallies, traversed spaces, cache counters, diagnostics, timing and the
     * physical graph. Only finiteStructure and listenerPaths are not final.
     */
    static final class GeometrySnapshot {
        private final List<PortalComponent> portals;
        private final Map<OpeningFaceKey, PortalComponent> portalsByFace;
        private final int visitedNodes;
        private final int boundarySeeds;
        private final boolean nodeBudgetExhausted;
        private final boolean pathStateBudgetExhausted;
        private final RejectionCounts rejections;
        private final List<String> traversedSpaces;
        private final boolean poseSensitive;
        private final int topologyCacheHits;
        private final int topologyCacheMisses;
        private final MultipathPortalDiagnostics.Snapshot portalDiagnostics;
        private final long geometryNanos;
        private final PhysicalGraphSnapshot physicalGraph;
        /**
         * Set only on the fresh copy made by withFiniteStructure, before that copy is returned;
         * null on snapshots built directly by the constructor.
         */
        private FinitePortalStructure.Result finiteStructure;
        /**
         * Volatile so a cached listener-path result written by one thread is visible to readers on
         * others; copies made by withFiniteStructure start with it null, so cached paths are not
         * carried over.
         */
        private volatile CachedListenerPaths listenerPaths;

        private GeometrySnapshot(List<PortalComponent> portals,
                                 Map<OpeningFaceKey, PortalComponent> portalsByFace,
                                 int visitedNodes,
                                 int boundarySeeds,
                                 boolean nodeBudgetExhausted,
                                 boolean pathStateBudgetExhausted,
                                 RejectionCounts rejections,
                                 List<String> traversedSpaces,
                                 boolean poseSensitive,
                                 int topologyCacheHits,
                                 int topologyCacheMisses,
                                 MultipathPortalDiagnostics.Snapshot portalDiagnostics,
                                 long geometryNanos,
                                 PhysicalGraphSnapshot physicalGraph) {
            // List.copyOf and Map.copyOf freeze the inputs and throw on null collections, null
            // elements, keys or values.
            this.portals = List.copyOf(portals);
            this.portalsByFace = Map.copyOf(portalsByFace);
            this.visitedNodes = visitedNodes;
            this.boundarySeeds = boundarySeeds;
            this.nodeBudgetExhausted = nodeBudgetExhausted;
            this.pathStateBudgetExhausted = pathStateBudgetExhausted;
            this.rejections = rejections;
            this.traversedSpaces = List.copyOf(traversedSpaces);
            this.poseSensitive = poseSensitive;
            this.topologyCacheHits = topologyCacheHits;
            this.topologyCacheMisses = topologyCacheMisses;
            this.portalDiagnostics = portalDiagnostics;
            // Negative timings are clamped to zero and a null graph is replaced by an empty one,
            // so physicalGraph() never returns null.
            this.geometryNanos = Math.max(0L, geometryNanos);
            this.physicalGraph = physicalGraph == null ? PhysicalGraphSnapshot.empty() : physicalGraph;
        }

        List<PortalComponent> portals() {
            return portals;
        }

        Map<OpeningFaceKey, PortalComponent> portalsByFace() {
            return portalsByFace;
        }

        int visitedNodes() {
            return visitedNodes;
        }

        int boundarySeeds() {
            return boundarySeeds;
        }

        boolean nodeBudgetExhausted() {
            return nodeBudgetExhausted;
        }

        boolean pathStateBudgetExhausted() {
            return pathStateBudgetExhausted;
        }

        RejectionCounts rejections() {
            return rejections;
        }

        List<String> traversedSpaces() {
            return traversedSpaces;
        }

        boolean poseSensitive() {
            return poseSensitive;
        }

        int topologyCacheHits() {
            return topologyCacheHits;
        }

        int topologyCacheMisses() {
            return topologyCacheMisses;
        }

        MultipathPortalDiagnostics.Snapshot portalDiagnostics() {
            return portalDiagnostics;
        }

        long geometryNanos() {
            return geometryNanos;
        }

        PhysicalGraphSnapshot physicalGraph() {
            return physicalGraph;
        }

        FinitePortalStructure.Result finiteStructure() {
            return finiteStructure;
        }

        // Copy without block references, carrying the given finite structure.
        GeometrySnapshot withFiniteStructure(FinitePortalStructure.Result value) {
            // Each portal is rebuilt with a null block reference and every other field copied; the
            // face index is then rebuilt from these new portals so its values match the copy's
            // portal list.
            List<PortalComponent> compact = portals.stream()
                    .map(portal -> new PortalComponent(
                            portal.stableId(), null, portal.plane(), portal.localPosition(),
                            portal.worldPosition(), portal.localNormal(), portal.area(),
                            portal.listenerPathLength(), portal.listenerAnchorWorldPosition(),
                            portal.listenerAnchorLocalPosition(),
                            portal.representativeNodeIndex(), portal.minU(), portal.maxU(),
                            portal.minV(), portal.maxV(), portal.patches(),
                            portal.boundarySpaces(), portal.participatingSpaces(),
                            portal.pathLabel()))
                    .toList();
            GeometrySnapshot copy = new GeometrySnapshot(compact,
                    indexPortalsByFace(compact), visitedNodes, boundarySeeds,
                    nodeBudgetExhausted, pathStateBudgetExhausted, rejections,
                    traversedSpaces, poseSensitive, topologyCacheHits,
                    topologyCacheMisses, portalDiagnostics, geometryNanos, physicalGraph);
            // Assigned after construction because the constructor has no parameter for it; the
            // original snapshot keeps its own value.
            copy.finiteStructure = value;
            return copy;
        }
    }

    /**
     * Mutable tally of rejection reasons, turned into the immutable RejectionCounts by snapshot().
     */
    private static final class Counter {
        private int apertureTopology;
        private int unboundedPortal;
        private int sourceVisibility;
        private int ownership;
        private int edgeAuthorization;
        private int edgeOutdoorEvidence;
        private int edgeMissingBlocker;
        private int edgeBlockerValidation;
        private int selection;
        private int portalRelevanceUnrelated;
        private int portalRelevanceListenerOpen;
        private int portalRelevanceEnclosureUnknown;
        private int listenerIngressCollapsed;

        private Counter() {
        }

        /**
         * Seeds the tallies from an earlier snapshot so counting can continue from it; null leaves
         * every count at zero.
         */
        private Counter(RejectionCounts counts) {
            if (counts == null) return;
            this.apertureTopology = counts.apertureTopology();
            this.unboundedPortal = counts.unboundedPortal();
            this.sourceVisibility = counts.sourceVisibility();
            this.ownership = counts.ownership();
            this.edgeAuthorization = counts.edgeAuthorization();
            this.edgeOutdoorEvidence = counts.edgeOutdoorEvidence();
            this.edgeMissingBlocker = counts.edgeMissingBlocker();
            this.edgeBlockerValidation = counts.edgeBlockerValidation();
            this.selection = counts.selection();
            this.portalRelevanceUnrelated = counts.portalRelevanceUnrelated();
            this.portalRelevanceListenerOpen = counts.portalRelevanceListenerOpen();
            this.portalRelevanceEnclosureUnknown = counts.portalRelevanceEnclosureUnknown();
            this.listenerIngressCollapsed = counts.listenerIngressCollapsed();
        }

        /**
         * Arguments follow the RejectionCounts component order; swapping two of these ints would
         * still compile and silently misfile counts.
         */
        RejectionCounts snapshot() {
            return new RejectionCounts(apertureTopology, unboundedPortal, sourceVisibility,
                    ownership, edgeAuthorization, edgeOutdoorEvidence, edgeMissingBlocker,
                    edgeBlockerValidation, selection, portalRelevanceUnrelated,
                    portalRelevanceListenerOpen, portalRelevanceEnclosureUnknown,
                    listenerIngressCollapsed);
        }
    }

    /**
     * Identifies one free component of one block in one acoustic space; record equality over all
     * three parts lets it serve as a map or set key.
     */
    private record ComponentKey(String acousticSpaceId, BlockPos pos, int componentId) {
    }

    /**
     * A component paired with one face patch, so two patches of the same component form distinct
     * keys.
     */
    private record TransitionKey(ComponentKey component,
                                 CollisionShapeTopology.FacePatch patch) {
    }

    /**
     * Search node: parentIndex links back into the node list, and incomingFace is null where no
     * opening face led here. Depth, bends and pathLength describe the path up to this node.
     */
    private record Node(ComponentKey key, AcousticBlockRef ref,
                        CollisionShapeTopology.FreeComponent component, Vec3 worldCenter,
                        int parentIndex, @Nullable OpeningFaceKey incomingFace,
                        byte directionOrdinal, int depth, int bends, double pathLength) {
    }

    private record CurrentSide(ComponentKey key, AcousticBlockRef ref,
                               CollisionShapeTopology.FreeComponent component, Vec3 worldCenter) {
    }

    /**
     * Node of the targeted search. found() follows parentIndex until it is negative, takes length
     * and bends from the terminal, and uses incomingThroat with incomingWorldFace to place
     * transition waypoints, skipping them when the throat is null or the face fails the finite
     * check.
     */
    private record TargetedNode(
            ComponentKey key, AcousticBlockRef ref,
            CollisionShapeTopology.FreeComponent component, Vec3 worldCenter,
            int parentIndex, byte directionOrdinal, double length, int bends,
            @Nullable RouteThroat incomingThroat, @Nullable Vec3 incomingWorldFace) {
    }

    private record TargetedQueueEntry(int nodeIndex, double length, double priority,
                                      String stableKey) {
    }

    record EndpointEvidence(
            List<String> listenerTargetRegionIds, List<String> exteriorTargetRegionIds,
            int nodesExpanded, boolean budgetExhausted, boolean ambiguous, String reason) {
        /**
         * Null id lists become empty immutable copies, a negative node count becomes 0 and a null
         * reason becomes "unknown".
         */
        EndpointEvidence {
            listenerTargetRegionIds = List.copyOf(listenerTargetRegionIds == null
                    ? List.of() : listenerTargetRegionIds);
            exteriorTargetRegionIds = List.copyOf(exteriorTargetRegionIds == null
                    ? List.of() : exteriorTargetRegionIds);
            nodesExpanded = Math.max(0, nodesExpanded);
            reason = reason == null ? "unknown" : reason;
        }

        /**
         * Evidence for a region that was never evaluated: no ids, zero nodes, both flags false and
         * reason "not_evaluated".
         */
        static EndpointEvidence empty() {
            return new EndpointEvidence(List.of(), List.of(), 0, false, false,
                    "not_evaluated");
        }
    }

    record PhysicalGraphSnapshot(
            List<PhysicalNodeSnapshot> nodes,
            List<PhysicalTransitionSnapshot> transitions,
            Map<String, PhysicalPortalSnapshot> portals,
            List<PhysicalFrontierSnapshot> frontiers) {
        /**
         * Each collection is copied so later changes to the caller's lists or map do not reach the
         * snapshot; null elements or entries throw.
         */
        PhysicalGraphSnapshot {
            nodes = List.copyOf(nodes);
            transitions = List.copyOf(transitions);
            portals = Map.copyOf(portals);
            frontiers = List.copyOf(frontiers);
        }

        /**
         * Fallback used by GeometrySnapshot when it is given a null graph.
         */
        private static PhysicalGraphSnapshot empty() {
            return new PhysicalGraphSnapshot(List.of(), List.of(), Map.of(), List.of());
        }
    }

    private record OpeningFaceKey(PortalPlaneKey plane, PortalPatch patch) {
    }

    private enum CurrentAuthorityState {
        VALID,
        DORMANT,
        INCOMPLETE,
        HARD_INVALID
    }

    private record BarrierEdge(ComponentKey first, ComponentKey second) {
        /**
         * Orders the two ends by stable key so (a, b) and (b, a) build equal edges and match in
         * sets; equal keys keep the given order.
         */
        private static BarrierEdge of(ComponentKey first, ComponentKey second) {
            return targetedStableKey(first).compareTo(targetedStableKey(second)) <= 0
                    ? new BarrierEdge(first, second) : new BarrierEdge(second, first);
        }
    }

    public enum PhysicalListenerSide {INSIDE, PASSAGE, OUTSIDE, UNKNOWN}

    enum KnownPhysicalStatus {
        NONE, AUTHORITATIVE, STRUCTURALLY_VALID_DORMANT,
        STRUCTURALLY_VALID_UNFUNDED, PROVISIONAL, REVALIDATION_REQUIRED, HARD_INVALID
    }

    /**
     * Budget of node expansions: used only grows and never passes the limit.
     */
    static final class NodeWorkLedger {
        private final int limit;
        private int used;

        NodeWorkLedger(int limit) {
            // A negative limit becomes zero, so such a ledger reports no work remaining from the
            // start.
            this.limit = Math.max(0, limit);
        }

        int remaining() {
            return Math.max(0, limit - used);
        }

        int used() {
            return used;
        }

        /**
         * Negative amounts are ignored and used is capped at the limit, so remaining never drops
         * below zero; with limit 10 and used 8, consume(5) sets used to 10 and remaining to 0.
         */
        void consume(int amount) {
            used = Math.min(limit, used + Math.max(0, amount));
        }
    }

    /**
     * Portal between spaces with its plane, positions, normal, area, listener anchor,
     * representative node index, extent along minU/maxU/minV/maxV and patches; ref is null on
     * portals copied by withFiniteStructure.
     */
    private record PortalComponent(String stableId, AcousticBlockRef ref,
                                   PortalPlaneKey plane, Vec3 localPosition, Vec3 worldPosition,
                                   Direction localNormal, double area, double listenerPathLength,
                                   Vec3 listenerAnchorWorldPosition,
                                   Vec3 listenerAnchorLocalPosition,
                                   int representativeNodeIndex,
                                   double minU, double maxU, double minV, double maxV,
                                   List<PortalPatch> patches, List<String> boundarySpaces,
                                   List<String> participatingSpaces, @Nullable PathLabel pathLabel) {
        /**
         * Lists are copied so the record stays immutable; a null list or element throws.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    public record RouteThroat(String stableId, String acousticSpaceId, BlockPos localCell,
                              Vec3 localPosition, Vec3 localNormal, double area) {
        /**
         * The local cell is the block containing the local position, each coordinate floored:
         * (3.5, 64.0, -0.5) gives (3, 64, -1). The normal is the direction's unit step as a
         * vector, and the area is the portal's.
         */
        private static RouteThroat from(PortalComponent portal) {
            return new RouteThroat(portal.stableId(), portalSpaceId(portal),
                    BlockPos.containing(portal.localPosition()), portal.localPosition(),
                    new Vec3(portal.localNormal().step()), portal.area());
        }
    }

    public record PhysicalInventoryFirstFailure(
            String entryKey, String physicalStructuralApertureId, String validationState,
            String reason, int collarReferenceCount, int validatedReferenceCount,
            String kind, @Nullable String exceptionClass,
            @Nullable String expectedDomain, @Nullable String actualDomain,
            @Nullable Integer collarIndex,
            @Nullable String originCutFaceKey, @Nullable String originSampleSide,
            @Nullable Boolean originCenterSample, @Nullable String originNeighborDirection,
            @Nullable String expectedAcousticSpaceId, @Nullable BlockPos expectedLocalBlock,
            @Nullable Vec3 projectedWorldSample, @Nullable String actualAcousticSpaceId,
            @Nullable BlockPos actualLocalBlock, @Nullable Long expectedTopologyFingerprint,
            @Nullable Long actualTopologyFingerprint, @Nullable Integer mouthWitnessIndex,
            @Nullable String mouthWitnessTransitionId, @Nullable String mouthWitnessFaceId,
            @Nullable String expectedListenerSideId, @Nullable String expectedExteriorSideId,
            @Nullable Integer expectedListenerComponentId,
            @Nullable Integer expectedExteriorComponentId,
            @Nullable Integer actualComponentId, @Nullable String mouthMismatchKind
    ) {
        /**
         * Null text fields fall back to defaults ("unknown", "hard_invalid", "collar_unavailable")
         * and negative reference counts become 0; every other nullable field is stored as given.
         */
        public PhysicalInventoryFirstFailure {
            entryKey = entryKey == null ? "unknown" : entryKey;
            physicalStructuralApertureId = physicalStructuralApertureId == null
                    ? "unknown" : physicalStructuralApertureId;
            validationState = validationState == null ? "hard_invalid" : validationState;
            reason = reason == null ? "unknown" : reason;
            collarReferenceCount = Math.max(0, collarReferenceCount);
            validatedReferenceCount = Math.max(0, validatedReferenceCount);
            kind = kind == null ? "collar_unavailable" : kind;
        }
    }
}
