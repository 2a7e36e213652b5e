/*
 * Decides which side of a physical aperture mouth the listener is on. It runs a best-first search
 * over free-air collision components, starting at the listener's anchor component and stopping at
 * the first component recorded on either the listener side or the exterior side of the mouth's
 * transition witnesses. Each witness pair also becomes a barrier edge, so the search cannot step
 * straight across the mouth. Searched nodes live in one growing list and are linked by parent
 * indices. Queue entries and best-index bookkeeping point into that list, and stable string keys
 * make tie-breaking and output order deterministic.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
    /**
     * Fixed six-direction order; expansion follows it, so it decides the order in which node
     * indices are handed out and therefore the final tie-breaker in the queue.
     */
    private static final Direction[] NEIGHBORS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST,
            Direction.UP, Direction.DOWN};

    public enum ExteriorOwnership {
        SOURCE_SIDE,
        LISTENER_INGRESS,
        UNRELATED
    }

    public record RouteThroat(String stableId, String acousticSpaceId, BlockPos localCell, Vec3 localPosition,
                               Vec3 localNormal, double area) {
        /**
         * The cell is the block containing the portal's local position, and the normal is rebuilt
         * as a Vec3 from the step vector of the portal's local normal.
         */
        private static RouteThroat from(PortalComponent portal) {
            return new RouteThroat(portal.stableId(), MultipathRouteSearch.portalSpaceId(portal),
                    BlockPos.containing(portal.localPosition()), portal.localPosition(),
                    new Vec3(portal.localNormal().step()), portal.area());
        }
    }

    /**
     * Identifies one free-air component inside one block of one acoustic space; used as the map
     * key for best, settled, targets and barriers.
     */
    private record ComponentKey(String acousticSpaceId, BlockPos pos, int componentId) {
    }

    /**
     * parentIndex points into the node list (-1 for the start), directionOrdinal is -1 at the
     * start, length is the summed centre-to-centre distance from the start, and bends accumulates
     * bendIncrement along the path.
     */
    private record TargetedNode(ComponentKey key, AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component,
                                Vec3 worldCenter, int parentIndex, byte directionOrdinal, double length, int bends,
                                @Nullable RouteThroat incomingThroat, @Nullable Vec3 incomingWorldFace) {
    }

    /**
     * priority is length plus the distance to the nearest target; length, stableKey and nodeIndex
     * only break ties.
     */
    private record TargetedQueueEntry(int nodeIndex, double length, double priority, String stableKey) {
    }

    private record CurrentSide(ComponentKey key, AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component,
                               Vec3 worldCenter) {
    }

    private record BarrierEdge(ComponentKey first, ComponentKey second) {
        /**
         * Orders the pair by stable key so that (a, b) and (b, a) produce equal records, letting
         * the barrier set match an edge in either direction.
         */
        private static BarrierEdge of(ComponentKey first, ComponentKey second) {
            return MultipathRouteSearch.targetedStableKey(first)
                    .compareTo(MultipathRouteSearch.targetedStableKey(second)) <= 0
                    ? new BarrierEdge(first, second) : new BarrierEdge(second, first);
        }
    }

    public enum PhysicalListenerSide {
        INSIDE,
        PASSAGE,
        OUTSIDE,
        UNKNOWN
    }

    /**
     * Every failure returns an incomplete classification with a reason string, and expanded counts
     * toward nodeBudget, which must be positive.
     */
    private static EndpointRegionClassification classifyPhysicalEndpointRegion(Request request,
                                                                              ListenerGeometryAnchorResolver.Resolution listenerAnchor,
                                                                              PhysicalApertureDescriptor physical,
                                                                              MultipathStructuralTopologyCache.WorkSession structuralWork,
                                                                              int nodeBudget) {
        if (physical == null || !physical.geometryAvailable() || !physical.physicalMouth().available()
                || physical.physicalMouth().witnesses().isEmpty() || listenerAnchor == null
                || !listenerAnchor.resolved() || nodeBudget <= 0) {
            return EndpointRegionClassification.incomplete("endpoint_authority_unavailable", 0, Double.NaN, false);
        }
        PhysicalMouthDescriptor mouth = physical.physicalMouth();
        // Signed distance is diagnostic only; it is passed into each result and never steers the
        // search.
        double diagnosticDistance = diagnosticSignedSurfaceDistance(request.listenerPosition(), mouth);
        ApertureMouthConstraint constraint = mouth.constraint();
        // A squared projection distance of at most 0.0036 means the listener lies within 0.06
        // blocks of the passage constraint, so it counts as inside the passage and no search runs.
        if (constraint != null && constraint.available()
                && constraint.projectWorld(request.listenerPosition()).distanceSquared() <= 0.0036) {
            OwnershipDecision passage = OwnershipDecision.incomplete(diagnosticDistance, PhysicalListenerSide.PASSAGE,
                    "topology_physical_passage", false);
            return new EndpointRegionClassification(passage, TargetedPath.incomplete(0), 0, false, false,
                    List.of(), List.of(), "listener_within_exact_passage");
        }

        // Insertion-ordered collections keep iteration deterministic; putIfAbsent keeps the first
        // witness's resolved side when several witnesses share a component.
        LinkedHashMap<ComponentKey, CurrentSide> listenerTargets = new LinkedHashMap<>();
        LinkedHashMap<ComponentKey, CurrentSide> exteriorTargets = new LinkedHashMap<>();
        LinkedHashSet<BarrierEdge> barriers = new LinkedHashSet<>();
        for (PhysicalMouthDescriptor.TransitionWitness witness : mouth.witnesses()) {
            CurrentSide listener = resolveCurrentSide(request.scene(), structuralWork, witness.listenerSide());
            CurrentSide exterior = resolveCurrentSide(request.scene(), structuralWork, witness.exteriorSide());
            // One unresolvable witness aborts the whole classification rather than producing a
            // partial target set.
            if (listener == null || exterior == null) {
                return EndpointRegionClassification.incomplete("endpoint_witness_lookup_incomplete", 0, diagnosticDistance,
                        false);
            }
            listenerTargets.putIfAbsent(listener.key(), listener);
            exteriorTargets.putIfAbsent(exterior.key(), exterior);
            barriers.add(BarrierEdge.of(listener.key(), exterior.key()));
        }
        if (listenerTargets.isEmpty() || exteriorTargets.isEmpty()) {
            return EndpointRegionClassification.incomplete("endpoint_target_sets_unavailable", 0, diagnosticDistance, false);
        }

        // Both target sets are merged only to feed the distance heuristic; which side was reached
        // is still checked against each set separately.
        List<CurrentSide> targets = new ArrayList<>(listenerTargets.size() + exteriorTargets.size());
        targets.addAll(listenerTargets.values());
        targets.addAll(exteriorTargets.values());
        AcousticBlockRef listenerRef = listenerAnchor.anchorRef();
        CollisionShapeTopology.FreeComponent listenerComponent = listenerAnchor.component();
        ComponentKey startKey = new ComponentKey(listenerRef.space().acousticId(), listenerRef.pos(),
                listenerComponent.id());
        // A start component on both sides cannot be classified, so this returns before the search
        // begins.
        if (listenerTargets.containsKey(startKey) && exteriorTargets.containsKey(startKey)) {
            return EndpointRegionClassification.incomplete("endpoint_target_sets_overlap", 0, diagnosticDistance, true);
        }

        // Best-first search from the listener component until either side of the mouth is reached.
        ArrayList<TargetedNode> nodes = new ArrayList<>(Math.min(nodeBudget, 128));
        // Full comparator chain gives a total, repeatable pop order: priority, then length, then
        // stable key, then node index.
        PriorityQueue<TargetedQueueEntry> queue = new PriorityQueue<>(Comparator.comparingDouble(TargetedQueueEntry::priority)
                .thenComparingDouble(TargetedQueueEntry::length)
                .thenComparing(TargetedQueueEntry::stableKey)
                .thenComparingInt(TargetedQueueEntry::nodeIndex));
        // best maps each key to the index of its shortest known node; older nodes for the same key
        // stay in the list but become stale.
        Map<ComponentKey, Integer> best = new HashMap<>();
        Set<ComponentKey> settled = new HashSet<>();
        TargetedNode start = new TargetedNode(startKey, listenerRef, listenerComponent, listenerAnchor.anchorWorldPosition(),
                -1, (byte) -1, 0.0, 0, null, null);
        nodes.add(start);
        queue.add(new TargetedQueueEntry(0, 0.0, targetedTargetLowerBound(start.worldCenter(), targets), targetedStableKey(startKey)));
        best.put(startKey, 0);
        int expanded = 0;
        while (!queue.isEmpty()) {
            TargetedQueueEntry queued = queue.remove();
            int nodeIndex = queued.nodeIndex();
            TargetedNode node = nodes.get(nodeIndex);
            // Lazy deletion: entries whose node is no longer the best for its key, or whose key is
            // already settled, are dropped without touching the budget.
            if (!Integer.valueOf(nodeIndex).equals(best.get(node.key())) || !settled.add(node.key())) {
                continue;
            }
            // The budget is checked before counting, so with nodeBudget 1 the start is expanded
            // and the next live pop returns budget exhausted.
            if (expanded >= nodeBudget) {
                return EndpointRegionClassification.incomplete("endpoint_node_budget_exhausted", expanded, diagnosticDistance, false);
            }
            expanded++;
            // Targets are tested when a node is popped, not when it is pushed, so the
            // lowest-priority target is the one that decides the side.
            boolean reachedListener = listenerTargets.containsKey(node.key());
            boolean reachedExterior = exteriorTargets.containsKey(node.key());
            if (reachedListener && reachedExterior) {
                return EndpointRegionClassification.incomplete("endpoint_both_regions_reached", expanded, diagnosticDistance,
                        true);
            }
            if (reachedListener || reachedExterior) {
                TargetedPath path = TargetedPath.found(nodes, nodeIndex, expanded);
                PhysicalListenerSide side = reachedListener ? PhysicalListenerSide.INSIDE : PhysicalListenerSide.OUTSIDE;
                // The literal source-space marker switches a listener-side hit to SOURCE_SIDE
                // ownership with different reason strings.
                boolean sourceSideCompatibility = "*legacy_source_side*"
                        .equals(request.exteriorContext().sourceSpaceId());
                // Reaching the listener-side set yields a valid ownership decision; reaching the
                // exterior set yields a dormant one.
                OwnershipDecision ownership = reachedListener
                        ? OwnershipDecision.valid(sourceSideCompatibility
                                ? ExteriorOwnership.SOURCE_SIDE : ExteriorOwnership.LISTENER_INGRESS,
                        sourceSideCompatibility ? "source_side" : "listener_ingress",
                        sourceSideCompatibility ? "current_physical_endpoint_authorization" : "topology_free_region_membership",
                        diagnosticDistance, side, "topology_free_region_membership", false)
                        : OwnershipDecision.dormant(diagnosticDistance, "topology_free_region_membership",
                        "listener_endpoint_exterior_region");
                return new EndpointRegionClassification(ownership, path, expanded, false, false,
                        sortedKeys(listenerTargets.keySet()), sortedKeys(exteriorTargets.keySet()),
                        reachedListener ? "listener_region_reached" : "exterior_region_reached");
            }
            for (Direction direction : NEIGHBORS) {
                for (Transition transition : transitions(request.scene(), node.ref(), node.component(), direction,
                        structuralWork)) {
                    ComponentKey key = new ComponentKey(transition.ref().space().acousticId(), transition.ref().pos(),
                            transition.component().id());
                    // Barrier edges are skipped, and so is any transition whose centre lies beyond
                    // settings.maxDistance from the listener, which bounds the search area.
                    if (barriers.contains(BarrierEdge.of(node.key(), key))
                            || transition.worldCenter().distanceTo(request.listenerPosition()) > request.settings().maxDistance()) {
                        continue;
                    }
                    double edgeLength = node.worldCenter().distanceTo(transition.worldCenter());
                    double length = node.length() + edgeLength;
                    Integer existing = best.get(key);
                    // A neighbour is relaxed only if it is unsettled and its new length beats the
                    // recorded best by more than 1e-12, so equal-length alternatives keep the
                    // first node found.
                    if (settled.contains(key) || existing != null
                            && nodes.get(existing).length() <= length + 1e-12) {
                        continue;
                    }
                    // A better path appends a new node instead of editing the old one; best is
                    // repointed, and the old queue entry is later discarded as stale.
                    int next = nodes.size();
                    nodes.add(new TargetedNode(key, transition.ref(), transition.component(), transition.worldCenter(),
                            nodeIndex, (byte) direction.ordinal(), length,
                            node.bends() + bendIncrement(node.directionOrdinal(), direction),
                            targetedThroat(node, transition, direction), transition.worldFace()));
                    best.put(key, next);
                    queue.add(new TargetedQueueEntry(next, length,
                            length + targetedTargetLowerBound(transition.worldCenter(), targets),
                            targetedStableKey(key)));
                }
            }
        }
        // The queue emptied without reaching either target set inside the distance limit.
        return EndpointRegionClassification.incomplete("endpoint_region_disconnected", expanded, diagnosticDistance, false);
    }

    /**
     * Maps a stored witness side back onto the live scene, and returns null if the world position,
     * block, space, topology or component no longer match.
     */
    @Nullable
    private static CurrentSide resolveCurrentSide(AcousticScene scene,
                                                  MultipathStructuralTopologyCache.WorkSession structuralWork,
                                                  PhysicalMouthDescriptor.SideIdentity side) {
        Vec3 world = scene.toWorldPosition(side.acousticSpaceId(), side.localCenter());
        if (world == null) {
            return null;
        }
        AcousticBlockRef ref;
        // Any exception from the block lookup is treated as a missing side rather than propagated.
        try {
            ref = scene.blockAt(world);
        } catch (Throwable ignored) {
            return null;
        }
        // The block found at the world position must still be the same space and block position
        // the witness recorded.
        if (ref == null || !side.acousticSpaceId().equals(ref.space().acousticId())
                || !side.localBlock().equals(ref.pos()) || !structuralWork.topologyAvailable(ref)) {
            return null;
        }
        CollisionShapeTopology.FreeComponent component = componentById(structuralWork.topology(ref),
                side.componentId());
        if (component == null) {
            return null;
        }
        return new CurrentSide(new ComponentKey(ref.space().acousticId(), ref.pos(), component.id()), ref,
                component, world);
    }

    /**
     * Positive along the outward normal: anchor (0,0,0), normal (1,0,0) and listener (2,5,0) give
     * 2; NaN when no normal is present.
     */
    private static double diagnosticSignedSurfaceDistance(Vec3 listener, PhysicalMouthDescriptor mouth) {
        return mouth.worldOutwardNormal() == null ? Double.NaN
                : listener.subtract(mouth.worldAnchor()).dot(mouth.worldOutwardNormal());
    }

    /**
     * Sorting by stable key makes the reported key lists independent of hash or witness order.
     */
    private static List<String> sortedKeys(Set<ComponentKey> keys) {
        return keys.stream().map(MultipathRouteSearch::targetedStableKey).sorted().toList();
    }

    /**
     * Returns the straight-line distance to the nearest target with a finite centre, and falls
     * back to 0 when the position, the target list or every target is unusable.
     */
    private static double targetedTargetLowerBound(Vec3 worldCenter, List<CurrentSide> targets) {
        if (!finite(worldCenter) || targets == null || targets.isEmpty()) {
            return 0.0;
        }
        double lowerBound = Double.POSITIVE_INFINITY;
        for (CurrentSide target : targets) {
            if (target != null && finite(target.worldCenter())) {
                lowerBound = Math.min(lowerBound, worldCenter.distanceTo(target.worldCenter()));
            }
        }
        return Double.isFinite(lowerBound) ? lowerBound : 0.0;
    }

    /**
     * Space "a", block (1,2,3) and component 0 give "a:1:2:3:0".
     */
    private static String targetedStableKey(ComponentKey key) {
        BlockPos pos = key.pos();
        return key.acousticSpaceId() + ':' + pos.getX() + ':' + pos.getY() + ':' + pos.getZ() + ':'
                + key.componentId();
    }

    /**
     * The id combines the source node's key and the step direction, for example
     * "targeted:a:1:2:3:0:north"; the cell is the block being left, and the position is the
     * transition's local face.
     */
    private static RouteThroat targetedThroat(TargetedNode from, Transition transition, Direction direction) {
        BlockPos cell = from.ref().pos();
        return new RouteThroat("targeted:" + targetedStableKey(from.key()) + ':' + direction.getName(),
                from.ref().space().acousticId(), cell, transition.localFace(), new Vec3(direction.step()),
                transition.area());
    }

    /**
     * Convenience overload that uses System::nanoTime as the clock for the full search.
     */
    private static SearchResult search(Request request,
                                       @Nullable ListenerGeometryAnchorResolver.Resolution suppliedListenerAnchor,
                                       int pathStateBudgetOverride, boolean representativeFifoOnly,
                                       MultipathStructuralTopologyCache.WorkSession structuralWork) {
        return search(request, suppliedListenerAnchor, pathStateBudgetOverride, representativeFifoOnly,
                structuralWork, System::nanoTime);
    }

    /**
     * One step into a neighbouring component: its centre and face in world and local coordinates,
     * the shared face patch and its area, and whether the step crosses into another acoustic
     * space.
     */
    private record Transition(AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component, Vec3 worldCenter,
                              Vec3 worldFace, Vec3 localFace, CollisionShapeTopology.FacePatch patch, double area,
                              boolean crossSpace) {
    }

}
