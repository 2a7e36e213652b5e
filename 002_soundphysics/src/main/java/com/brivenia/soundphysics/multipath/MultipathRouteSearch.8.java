/*
 * Routes sound from a listener toward finite portal mouths over a snapshot graph of block
 * components, and keeps process-wide counters for portal proof work. ListenerPaths links graph
 * transitions into an adjacency list, leaving out those a mouth cuts, then runs a breadth-first
 * search from the listener's anchor node that records parents and running lengths. path() walks
 * that tree back from the best reached node to build waypoints, drops waypoints where a ray shows
 * a clear shortcut, collects the throats the route crosses, and checks each leg with ray casts.
 * When a leg hits a block, the block's collision boxes are added as a mask and the search and path
 * are rebuilt. The static LongAdder counters and the portal proof cache are shared, zeroed by
 * clearProductionCaches and read by the summary text.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
    /**
     * Shared counters read by portalProofDiagnosticsSummaryText and zeroed by
     * clearProductionCaches; LongAdder lets many threads add to them without contending on a
     * single value.
     */
    private static final LongAdder PORTAL_PROOF_REQUESTS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_CACHE_HITS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_LOGICAL_RAYS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_PHYSICAL_LEGS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_AUTHORITY_FAILURES = new LongAdder();
    private static final LongAdder PORTAL_PROOF_ELAPSED_NANOS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_ROOT_REQUESTS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_ROOT_NANOS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_SABLE_REQUESTS = new LongAdder();
    private static final LongAdder PORTAL_PROOF_SABLE_NANOS = new LongAdder();

    /**
     * isMeaningfulLocalAperture accepts only APERTURE candidates, so exterior apertures and edge
     * diffraction routes never count as local apertures.
     */
    public enum RouteClass {
        EXTERIOR_APERTURE,
        APERTURE,
        EDGE_DIFFRACTION
    }

    /**
     * An opening that a route passes through, with cell, position and normal given in the local
     * coordinates of its acoustic space. path() puts the mouth's throat first and interior portals
     * after it.
     */
    public record RouteThroat(
            String stableId,
            String acousticSpaceId,
            BlockPos localCell,
            Vec3 localPosition,
            Vec3 localNormal,
            double area
    ) {
        /**
         * localCell is the block that contains the portal position, and the normal is the unit
         * step vector of the portal's Direction.
         */
        private static RouteThroat from(PortalComponent portal) {
            return new RouteThroat(
                    portal.stableId(),
                    MultipathRouteSearch.portalSpaceId(portal),
                    BlockPos.containing(portal.localPosition()),
                    portal.localPosition(),
                    new Vec3(portal.localNormal().step()),
                    portal.area());
        }
    }

    /**
     * Identifies one component inside a block of an acoustic space; physicalNodeKey turns it into
     * the stable key used to look up graph nodes.
     */
    private record ComponentKey(String acousticSpaceId, BlockPos pos, int componentId) {
    }

    /**
     * FOUND means every checked leg missed. DISCONNECTED means no target node was reachable or a
     * blocking hit could not be masked. INCOMPLETE means a point could not be mapped to world
     * space or a ray or segment was not authoritative.
     */
    private enum TargetedPathState {
        FOUND,
        DISCONNECTED,
        INCOMPLETE
    }

    /**
     * Output of boundedListenerWaypoints; its four fields are copied unchanged into the FOUND
     * TargetedPath.
     */
    private record WaypointSelection(
            List<ListenerAudibleImage.PathWaypoint> waypoints,
            int requiredCount,
            boolean complete,
            long pathSignature
    ) {
    }

    record PhysicalGraphSnapshot(
            List<PhysicalNodeSnapshot> nodes,
            List<PhysicalTransitionSnapshot> transitions,
            Map<String, PhysicalPortalSnapshot> portals,
            List<PhysicalFrontierSnapshot> frontiers
    ) {
        /**
         * Copies every collection into an unmodifiable one, so a snapshot cannot change after it
         * is built; List.copyOf and Map.copyOf reject null elements.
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
     * index must equal the node's position in the nodes list, because ListenerPaths stores index()
     * and then reads nodes().get(index) with it.
     */
    record PhysicalNodeSnapshot(
            int index,
            String stableKey,
            String acousticSpaceId,
            BlockPos block,
            int componentId,
            Vec3 localCenter,
            Vec3 worldCenter,
            int parentIndex,
            boolean frontierTouched
    ) {
    }

    /**
     * firstNode and secondNode are indexes into the snapshot's nodes list; portalId is null when
     * the transition is not a portal.
     */
    record PhysicalTransitionSnapshot(
            String stableKey,
            int firstNode,
            int secondNode,
            PhysicalFaceSnapshot face,
            @Nullable String portalId
    ) {
    }

    /**
     * minU..maxV bound the portal on its plane and patches hold the finer rectangles;
     * crossesPortal and the mouth alias test in path() both use these bounds.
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
         * Lists are copied so later changes to the builder's lists cannot reach the record.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * parents uses -2 for unreached, -1 for the start node and otherwise the index of the node the
     * search came from. lengths holds the route length from the listener. contacts holds at most
     * four collision masks that block traversal.
     */
    private static final class ListenerPaths {
        final GeometrySnapshot geometry;
        final Request request;
        final Map<String, Integer> indexes = new HashMap<>();
        final int[] parents;
        final double[] lengths;
        final ArrayList<List<Integer>> edges = new ArrayList<>();
        final List<ContactMask> contacts = new ArrayList<>();
        boolean available;
        String relationReason = "current_listener_component_missing";
        int start;

        /**
         * available becomes true only when the listener anchor resolves, its node exists in the
         * graph, and the listener is inside the local shell; otherwise relationReason keeps the
         * reason and path() returns DISCONNECTED.
         */
        ListenerPaths(GeometrySnapshot geometry, Request request, MultipathStructuralTopologyCache.WorkSession work) {
            this.geometry = geometry;
            this.request = request;
            PhysicalGraphSnapshot graph = geometry.physicalGraph();
            this.parents = new int[graph.nodes().size()];
            // Every node starts unreached, so reachableNodes is zero when the constructor returns
            // early.
            Arrays.fill(parents, -2);
            this.lengths = new double[parents.length];
            graph.nodes().forEach(node -> indexes.put(node.stableKey(), node.index()));
            ListenerGeometryAnchorResolver.Resolution anchor = ListenerGeometryAnchorResolver.resolve(
                    request.scene(), request.listenerPosition(), null, request.scene().acousticTopologyVersion(), work);
            if (!anchor.resolved()) return;
            String key = physicalNodeKey(new ComponentKey(
                    anchor.anchorRef().space().acousticId(),
                    anchor.anchorRef().pos(),
                    anchor.component().id()));
            Integer index = indexes.get(key);
            if (index == null) return;
            start = index;
            // Replaces the default reason with the shell test result, which is also the value kept
            // when that test fails.
            relationReason = FinitePortalStructure.listenerShell(request, geometry.finiteStructure().mouths());
            if (!relationReason.equals("inside_local_shell")) return;
            available = true;
            for (int i = 0; i < parents.length; i++) edges.add(new ArrayList<>());
            // A transition whose face is cut by any mouth is left out, so the search cannot step
            // across a mouth face.
            for (PhysicalTransitionSnapshot edge : graph.transitions()) {
                if (geometry.finiteStructure().mouths().stream().anyMatch(mouth ->
                        FinitePortalStructure.cuts(mouth, edge.face()))) continue;
                // Each transition is added in both directions, so the adjacency is undirected.
                edges.get(edge.firstNode()).add(edge.secondNode());
                edges.get(edge.secondNode()).add(edge.firstNode());
            }
            rebuild();
        }

        /**
         * Counts the start node too, since its parent is -1, not -2.
         */
        int reachableNodes() {
            int count = 0;
            for (int parent : parents) if (parent != -2) count++;
            return count;
        }

        /**
         * Breadth-first search from start over the current edges. Each node is reached by the
         * fewest hops, so lengths follow that tree and may be longer than the shortest metric
         * route. It is run again whenever a contact mask is added.
         */
        private void rebuild() {
            PhysicalGraphSnapshot graph = geometry.physicalGraph();
            Arrays.fill(parents, -2);
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            // -1 marks the root, which ends the parent walk in path().
            parents[start] = -1;
            // The route length starts with the distance from the listener to the start node's
            // center.
            lengths[start] = request.listenerPosition().distanceTo(world(graph.nodes().get(start)));
            while (!queue.isEmpty()) {
                int current = queue.removeFirst();
                for (int next : edges.get(current)) {
                    // Skips nodes already reached and steps whose straight segment meets a contact
                    // mask.
                    if (parents[next] != -2 || blocked(world(graph.nodes().get(current)),
                            world(graph.nodes().get(next)))) continue;
                    parents[next] = current;
                    PhysicalNodeSnapshot a = graph.nodes().get(current);
                    PhysicalNodeSnapshot b = graph.nodes().get(next);
                    // Within one space the step uses local centers; across spaces it uses world
                    // centers. Two neighboring cells one block apart in the same space add 1.0.
                    lengths[next] = lengths[current] + (a.acousticSpaceId().equals(b.acousticSpaceId())
                            ? a.localCenter().distanceTo(b.localCenter())
                            : world(a).distanceTo(world(b)));
                    queue.add(next);
                }
            }
        }

        /**
         * Converts both endpoints into each mask's space. A failed conversion counts as blocked,
         * so an unmappable step is never taken. A step is also blocked if a box contains either
         * end or the segment clips a box.
         */
        private boolean blocked(Vec3 from, Vec3 to) {
            for (ContactMask contact : contacts) {
                Vec3 a = request.scene().toLocalPosition(contact.space(), from);
                Vec3 b = request.scene().toLocalPosition(contact.space(), to);
                if (a == null || b == null) return true;
                for (AABB box : contact.boxes()) {
                    if (box.contains(a) || box.contains(b) || box.clip(a, b).isPresent()) return true;
                }
            }
            return false;
        }

        /**
         * Returns false without changing anything when four masks already exist, the hit has no
         * block, the collision shape is empty, the mask duplicates one already stored, or reading
         * the shape throws. Because at most four masks can be added, path() can retry through this
         * at most four times.
         */
        private boolean addContact(AcousticRayHit hit) {
            if (contacts.size() >= 4 || hit.blockRef() == null) return false;
            AcousticBlockRef ref = hit.blockRef();
            try {
                // Boxes are moved from block-relative to block position and shrunk by 1e-6 so that
                // faces touching a box are not counted as inside it.
                List<AABB> boxes = ref.blockState().getCollisionShape(ref.space(), ref.pos()).toAabbs().stream()
                        .map(box -> box.move(ref.pos()).deflate(1e-6)).toList();
                if (boxes.isEmpty()) return false;
                ContactMask mask = new ContactMask(ref.space().acousticId(), boxes);
                if (contacts.contains(mask)) return false;
                contacts.add(mask);
                // The search runs again right away so that parents and lengths reflect the new
                // mask before path() retries.
                rebuild();
                return true;
            } catch (RuntimeException failure) {
                return false;
            }
        }

        private record ContactMask(String space, List<AABB> boxes) {
        }

        /**
         * Uses the space's current transform and falls back to the snapshot's stored world center
         * when the transform returns null.
         */
        Vec3 world(PhysicalNodeSnapshot node) {
            Vec3 point = request.scene().toWorldPosition(node.acousticSpaceId(), node.localCenter());
            return point == null ? node.worldCenter() : point;
        }

        TargetedPath path(FinitePortalStructure.Mouth mouth) {
            if (!available) return TargetedPath.disconnected(0);
            // Picks the reached node with the least route length among the first nodes of the
            // mouth's surface transitions, matched to this graph by stable key.
            Integer target = mouth.surfaceGraph().transitions().stream()
                    .map(PhysicalTransitionSnapshot::firstNode)
                    .map(index -> mouth.surfaceGraph().nodes().get(index).stableKey())
                    .map(indexes::get)
                    .filter(Objects::nonNull)
                    .filter(index -> parents[index] != -2)
                    .min(Comparator.comparingDouble(index -> lengths[index]))
                    .orElse(null);
            // Falls back to the mouth's attachment node when no surface node is reached.
            if (target == null || parents[target] == -2) {
                target = mouth.attachment() == null ? null : indexes.get(mouth.attachment().nodeKey());
            }
            if (target == null || parents[target] == -2) {
                return TargetedPath.disconnected(0);
            }
            List<Integer> chain = new ArrayList<>();
            // Follows parents from the target back to the root (-1), then reverses the list so it
            // runs from the listener outward.
            for (int at = target; at >= 0; at = parents[at]) chain.add(at);
            Collections.reverse(chain);
            ArrayList<ListenerAudibleImage.PathWaypoint> points = new ArrayList<>();
            LinkedHashSet<String> spaces = new LinkedHashSet<>();
            int bends = 0;
            // Keeps only the first node, the last node and the nodes where pathBendIncrement
            // reports a turn; the first waypoint sits at the listener's own position.
            for (int i = 0; i < chain.size(); i++) {
                PhysicalNodeSnapshot node = geometry.physicalGraph().nodes().get(chain.get(i));
                spaces.add(node.acousticSpaceId());
                boolean turn = false;
                if (i > 0 && i + 1 < chain.size()) {
                    Vec3 before = world(geometry.physicalGraph().nodes().get(chain.get(i - 1)));
                    Vec3 after = world(geometry.physicalGraph().nodes().get(chain.get(i + 1)));
                    turn = MultipathRouteSearch.pathBendIncrement(
                            world(node).subtract(before),
                            after.subtract(world(node))) != 0;
                    if (turn) bends++;
                }
                if (i == 0 || i + 1 == chain.size() || turn) {
                    appendListenerWaypoint(points, new ListenerAudibleImage.PathWaypoint(
                            node.stableKey(),
                            node.acousticSpaceId(),
                            i == 0 ? request.listenerPosition() : world(node),
                            i == 0
                                    ? request.scene().toLocalPosition(node.acousticSpaceId(), request.listenerPosition())
                                    : node.localCenter(),
                            i == 0
                                    ? ListenerAudibleImage.PathWaypoint.Kind.LISTENER_ANCHOR
                                    : ListenerAudibleImage.PathWaypoint.Kind.TURN));
                }
            }
            // The terminal point starts at the attachment's mouth point, or the mouth anchor when
            // there is no attachment, and is replaced by a face center when a surface transition
            // starts at the target node.
            Vec3 terminal = mouth.attachment() == null
                    ? mouth.component().listenerMouthAnchor()
                    : mouth.attachment().mouthLocalPoint();
            String targetKey = geometry.physicalGraph().nodes().get(target).stableKey();
            Optional<PhysicalTransitionSnapshot> matchingFace = mouth.surfaceGraph().transitions().stream()
                    .filter(edge -> mouth.surfaceGraph().nodes().get(edge.firstNode()).stableKey().equals(targetKey))
                    .findFirst();
            if (matchingFace.isPresent()) {
                terminal = FinitePortalStructure.physicalFace(matchingFace.get().face()).center();
            }
            Vec3 terminalWorld = request.scene().toWorldPosition(mouth.component().acousticSpaceId(), terminal);
            // INCOMPLETE when the mouth's space cannot map the terminal point to world space.
            if (terminalWorld == null) return TargetedPath.incomplete(0);
            appendListenerWaypoint(points, new ListenerAudibleImage.PathWaypoint(
                    mouth.rawId(), mouth.component().acousticSpaceId(), terminalWorld, terminal,
                    ListenerAudibleImage.PathWaypoint.Kind.MOUTH_SIDE));
            // Tries to remove the middle point of each triple of points by casting from point
            // index (the listener for index 0) to point index+2. On an authoritative miss the
            // middle point is removed and index stays put, otherwise index advances. For [L, T1,
            // T2, M], a clear L→T2 gives [L, T2, M], and L→M is tested next. At most 12 casts are
            // made.
            int shortcuts = 0;
            for (int index = 0; index + 2 < points.size() && shortcuts < 12;) {
                Vec3 from = index == 0
                        ? request.listenerPosition()
                        : points.get(index).worldPosition();
                Vec3 to = points.get(index + 2).worldPosition();
                shortcuts++;
                AcousticRayHit hit = request.scene().rayCast(from, to, null);
                if (hit.authoritative() && hit.localHit().getType() == HitResult.Type.MISS
                        && request.scene().isSegmentAuthoritative(from, to)) {
                    points.remove(index + 1);
                } else {
                    index++;
                }
            }
            // The mouth's own throat is always the first entry.
            ArrayList<RouteThroat> throats = new ArrayList<>();
            throats.add(new RouteThroat(
                    mouth.component().structuralApertureId(),
                    mouth.component().acousticSpaceId(),
                    BlockPos.containing(mouth.component().listenerMouthAnchor()),
                    mouth.component().listenerMouthAnchor(),
                    mouth.component().effectiveNormal(),
                    mouth.component().physicalArea()));
            ArrayList<PortalComponent> interiorThroats = new ArrayList<>();
            for (PortalComponent portal : geometry.portals()) {
                if (portal.stableId().equals(mouth.rawId())) continue;
                // A portal counts as an alias of the mouth when it lies in the same space and on
                // the same axis, its plane is within about one block of a mouth face, and their U
                // and V ranges overlap by a positive amount.
                boolean mouthAlias = mouth.component().faces().stream().anyMatch(patch ->
                        patch.face().acousticSpaceId().equals(portal.plane().spaceId())
                        && patch.face().axis() == portal.plane().axis()
                        && Math.abs(patch.face().coordinate() - portal.plane().coordinate()) <= 1.00001
                        && Math.min(patch.face().maxU(), portal.maxU()) > Math.max(patch.face().minU(), portal.minU())
                        && Math.min(patch.face().maxV(), portal.maxV()) > Math.max(patch.face().minV(), portal.minV()));
                // Aliases and portals that are not in the physical graph's portal map are skipped.
                if (mouthAlias || geometry.physicalGraph().portals().get(portal.stableId()) == null) continue;
                if (crossesPortal(points, portal)) {
                    interiorThroats.add(portal);
                }
            }
            // Interior throats are ordered from the greatest listener path length to the least.
            interiorThroats.sort(Comparator.comparingDouble(PortalComponent::listenerPathLength).reversed());
            interiorThroats.forEach(portal -> throats.add(RouteThroat.from(portal)));
            // Length and bends are computed again over the shortened points. Segments with squared
            // length of 1e-10 or less add length but do not set a direction, so a repeated point
            // does not count as a bend.
            double length = 0.0;
            Vec3 priorPoint = request.listenerPosition();
            bends = 0;
            Vec3 priorDirection = null;
            for (ListenerAudibleImage.PathWaypoint point : points) {
                Vec3 direction = point.worldPosition().subtract(priorPoint);
                length += direction.length();
                if (direction.lengthSqr() > 1.0e-10) {
                    if (priorDirection != null) {
                        bends += MultipathRouteSearch.pathBendIncrement(priorDirection, direction);
                    }
                    priorDirection = direction;
                }
                priorPoint = point.worldPosition();
            }
            // Every leg of the bounded waypoint list is checked again. A non-authoritative ray or
            // segment gives INCOMPLETE. A hit adds its block as a mask and runs the whole path
            // again, or gives DISCONNECTED when the mask cannot be added.
            WaypointSelection bounded = boundedListenerWaypoints(points);
            Vec3 previous = request.listenerPosition();
            for (ListenerAudibleImage.PathWaypoint waypoint : bounded.waypoints()) {
                Vec3 next = waypoint.worldPosition();
                if (previous.distanceToSqr(next) <= 1.0e-10) {
                    previous = next;
                    continue;
                }
                AcousticRayHit contact = request.scene().rayCast(previous, next, null);
                if (!contact.authoritative() || !request.scene().isSegmentAuthoritative(previous, next)) {
                    return TargetedPath.incomplete(0);
                }
                if (contact.localHit().getType() != HitResult.Type.MISS) {
                    return addContact(contact)
                            ? path(mouth)
                            : TargetedPath.disconnected(0);
                }
                previous = next;
            }
            // The bottleneck area is the smallest throat area on the route.
            return new TargetedPath(TargetedPathState.FOUND, length, bends, List.copyOf(spaces),
                    throats,
                    throats.stream().mapToDouble(RouteThroat::area).min().orElse(mouth.component().physicalArea()),
                    0,
                    bounded.waypoints(),
                    bounded.requiredCount(),
                    bounded.complete(),
                    bounded.pathSignature());
        }

        /**
         * Walks the listener-to-waypoint segments in the portal's local space and reports whether
         * any of them crosses the portal plane inside one of its patches, allowing 1e-4 of slack.
         */
        private boolean crossesPortal(List<ListenerAudibleImage.PathWaypoint> points, PortalComponent portal) {
            Vec3 previous = request.scene().toLocalPosition(
                    portal.plane().spaceId(), request.listenerPosition());
            if (previous == null) return false;
            for (ListenerAudibleImage.PathWaypoint waypoint : points) {
                Vec3 next = request.scene().toLocalPosition(portal.plane().spaceId(), waypoint.worldPosition());
                // A point that cannot be mapped into the portal's space ends the test with false.
                if (next == null) return false;
                double a = portal.plane().axis().choose(previous.x, previous.y, previous.z);
                double b = portal.plane().axis().choose(next.x, next.y, next.z);
                // Segments almost parallel to the plane (axis change of 1e-4 or less) are skipped,
                // which avoids dividing by a value near zero.
                if (Math.abs(b - a) > 1.0e-4) {
                    // With the plane at 5 and the axis going from 3 to 7, t = (5-3)/(7-3) = 0.5.
                    // Only t in (1e-4, 1.0001] counts, so a segment that only starts on the plane
                    // is not counted twice.
                    double t = (portal.plane().coordinate() - a) / (b - a);
                    if (t > 1.0e-4 && t <= 1.0001) {
                        Vec3 crossing = previous.lerp(next, t);
                        // Maps the crossing point to plane coordinates: the X axis gives (y, z),
                        // the Y axis gives (x, z) and the Z axis gives (x, y).
                        double u = portal.plane().axis() == Direction.Axis.X ? crossing.y : crossing.x;
                        double v = portal.plane().axis() == Direction.Axis.Z ? crossing.y : crossing.z;
                        if (portal.patches().stream().anyMatch(patch ->
                                u >= patch.minU() - 1.0e-4 && u <= patch.maxU() + 1.0e-4
                                        && v >= patch.minV() - 1.0e-4 && v <= patch.maxV() + 1.0e-4)) {
                            return true;
                        }
                    }
                }
                previous = next;
            }
            return false;
        }
    }

    /**
     * True only for a non-null APERTURE candidate that has no exterior evidence, at least one
     * sample recovery, fractions and areas above 1e-8, a finite amplitude above 1e-7 and a finite
     * cutoff.
     */
    private static boolean isMeaningfulLocalAperture(Candidate candidate) {
        return candidate != null
                && candidate.routeClass() == RouteClass.APERTURE
                && candidate.exteriorEvidence() == null
                && !candidate.sampleRecoveries().isEmpty()
                && candidate.ownedFraction() > 1.0e-8
                && candidate.visibleFraction() > 1.0e-8
                && candidate.openingArea() > 1.0e-8
                && candidate.bottleneckArea() > 1.0e-8
                && Double.isFinite(candidate.rawAmplitude())
                && candidate.rawAmplitude() > 1.0e-7
                && Double.isFinite(candidate.cutoff());
    }

    /**
     * Empties the portal proof cache and the aperture set resolver and zeroes every counter, so
     * the summary starts again from zero.
     */
    static void clearProductionCaches() {
        PORTAL_PROOF_CACHE.clear();
        PhysicalApertureSetResolver.clear();
        PORTAL_PROOF_REQUESTS.reset();
        PORTAL_PROOF_CACHE_HITS.reset();
        PORTAL_PROOF_LOGICAL_RAYS.reset();
        PORTAL_PROOF_PHYSICAL_LEGS.reset();
        PORTAL_PROOF_AUTHORITY_FAILURES.reset();
        PORTAL_PROOF_ELAPSED_NANOS.reset();
        PORTAL_PROOF_ROOT_REQUESTS.reset();
        PORTAL_PROOF_ROOT_NANOS.reset();
        PORTAL_PROOF_SABLE_REQUESTS.reset();
        PORTAL_PROOF_SABLE_NANOS.reset();
    }

    /**
     * Summarizes the portal proof counters, cache hit rate and cached entry count.
     */
    public static String portalProofDiagnosticsSummaryText() {
        // Each sum() is read separately, so with concurrent updates the values may come from
        // slightly different moments.
        long requests = PORTAL_PROOF_REQUESTS.sum();
        long cacheHits = PORTAL_PROOF_CACHE_HITS.sum();
        return "requests=" + requests
                + ", cacheHits=" + cacheHits
                + ", cacheHitRate=" + ratio(cacheHits, requests)
                + ", logicalRays=" + PORTAL_PROOF_LOGICAL_RAYS.sum()
                + ", physicalLegs=" + PORTAL_PROOF_PHYSICAL_LEGS.sum()
                + ", authorityFailures=" + PORTAL_PROOF_AUTHORITY_FAILURES.sum()
                + ", elapsedNanos=" + PORTAL_PROOF_ELAPSED_NANOS.sum()
                + ", rootRequests=" + PORTAL_PROOF_ROOT_REQUESTS.sum()
                + ", rootNanos=" + PORTAL_PROOF_ROOT_NANOS.sum()
                + ", sableRequests=" + PORTAL_PROOF_SABLE_REQUESTS.sum()
                + ", sableNanos=" + PORTAL_PROOF_SABLE_NANOS.sum()
                + ", cachedEntries=" + PORTAL_PROOF_CACHE.size();
    }

    /**
     * Negative budgets are raised to zero and the preliminary feature limit is fixed at 128; this
     * goes through the overload that takes no clock.
     */
    static SearchResult qualifyGeometryWithAttachmentBudgetForTests(
            GeometrySnapshot geometry,
            Request request,
            int attachmentRayCallBudget
    ) {
        return qualifyGeometry(
                geometry,
                request,
                true,
                Math.max(0, attachmentRayCallBudget),
                128,
                new QualificationWorkStats());
    }

    /**
     * Like the budget entry, but the caller supplies the feature limit and stats, and the clock is
     * System.nanoTime.
     */
    static SearchResult qualifyGeometryWithWorkStatsForTests(
            GeometrySnapshot geometry,
            Request request,
            int attachmentRayCallBudget,
            int preliminaryFeatureLimit,
            QualificationWorkStats stats
    ) {
        return qualifyGeometry(
                geometry,
                request,
                true,
                Math.max(0, attachmentRayCallBudget),
                Math.max(0, preliminaryFeatureLimit),
                stats,
                System::nanoTime,
                384,
                12_288);
    }

    /**
     * Lets a test drive timing with its own clock; clock::getAsLong adapts the LongSupplier to the
     * parameter type qualifyGeometry takes.
     */
    static SearchResult qualifyGeometryWithWorkStatsAndClockForTests(
            GeometrySnapshot geometry,
            Request request,
            int attachmentRayCallBudget,
            int preliminaryFeatureLimit,
            QualificationWorkStats stats,
            LongSupplier clock
    ) {
        return qualifyGeometry(
                geometry,
                request,
                true,
                Math.max(0, attachmentRayCallBudget),
                Math.max(0, preliminaryFeatureLimit),
                stats,
                clock::getAsLong,
                384,
                12_288);
    }

}
