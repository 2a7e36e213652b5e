/*
 * Walks, one call of step at a time, the opening faces that continue a finite portal mouth outward
 * from its first face's plane, and decides whether they form a certified successor mouth. Each
 * plane is flooded tile by tile from the centres of the previous mouth's faces. A face is accepted
 * only if it connects to the previous footprint or to a face already accepted. When a plane's
 * queue drains, its faces become a one-portal graph that is certified. Planes are tried in a fixed
 * order until a successor is confirmed, the footprint proves sealed, nine planes are spent or a
 * budget runs out; callers poll step until done, then read state, reason and successor.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticRayHit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Bounded, step-by-step walk of the local collar around one finite portal mouth. */
final class FinitePortalCollarJob {
    /**
     * Budget on tiles queried across all planes; beginPlane never resets tiles, so later planes
     * only get what earlier planes left.
     */
    private static final int MAX_TILES = 128;
    /**
     * Per-plane limit on normalized accepted faces; going over it ends the walk in the budget
     * branch at the end of step.
     */
    private static final int MAX_FACES = 64;
    private static final double EPS = 1.0e-6;
    final MultipathRouteSearch.Request request; final FinitePortalStructure.Mouth previous; final MultipathStructuralTopologyCache.WorkSession work;
    /**
     * The queue and visited hold the current plane's breadth-first tile frontier, and visited
     * keeps a tile from being queued twice.
     */
    final Direction outward; final ArrayDeque<Tile> queue = new ArrayDeque<>(); final Set<Tile> visited = new HashSet<>();
    /**
     * The faces list is cleared for each plane, while coveredFaceKeys keeps every accepted face
     * key from all planes walked, for covers.
     */
    final List<MultipathRouteSearch.LocalOpeningTransition> faces = new ArrayList<>(); final Set<String> coveredFaceKeys = new HashSet<>();
    /**
     * planeIndex runs from 0 to 8 and selects plane; physicalFaces counts normalized faces for the
     * current plane only.
     */
    int planeIndex; int tiles; int physicalFaces; double plane; boolean done;
    /**
     * firstRejection keeps only the earliest certification rejection reason, reported if no plane
     * yields a successor.
     */
    FinitePortalStructure.State state = FinitePortalStructure.State.INCOMPLETE; String reason = "local_collar_pending"; String firstRejection = "none";
    /**
     * physicalFallback holds the first certified mouth whose exterior proof was not authorized,
     * used as the result if no authorized successor is found.
     */
    FinitePortalStructure.Mouth successor; MultipathRouteSearch.PhysicalGraphSnapshot graph; FinitePortalStructure.Mouth physicalFallback;
    long graphNanos; long certificationNanos; FinitePortalStructure.InspectionTiming inspectionTiming;
    /**
     * Uses the same test as the tile branch of step, so it names the work the next step call will
     * do.
     */
    String operationKind() { return !queue.isEmpty() && tiles < MAX_TILES && physicalFaces <= MAX_FACES ? "collar_tile" : "collar_certification"; }

    FinitePortalCollarJob(MultipathRouteSearch.Request request, FinitePortalStructure.Mouth previous, MultipathStructuralTopologyCache.WorkSession work) {
        this.request = request; this.previous = previous; this.work = work;
        // The first face's listener normal fixes the outward direction for every plane and for
        // covers.
        this.outward = previous.component().faces().getFirst().listenerNormal();
        beginPlane();
    }

    private void beginPlane() {
        // Maps planeIndex 0..8 to offsets 0,1,2,3,4,-1,-2,-3,-4, four planes outward first and
        // then four back; for example planeIndex 6 gives -(6-4) = -2.
        int offset = planeIndex <= 4 ? planeIndex : -(planeIndex - 4);
        // The offset is signed by the outward axis direction, so with a face coordinate of 10 and
        // a negative-pointing normal, planeIndex 2 gives plane 8.
        plane = previous.component().faces().getFirst().face().coordinate() + offset * outward.getAxisDirection().getStep();
        // Resets only per-plane state; tiles, coveredFaceKeys, firstRejection and physicalFallback
        // carry across planes.
        faces.clear(); physicalFaces = 0; visited.clear(); queue.clear();
        for (PhysicalApertureResolver.ResolvedFace old : previous.component().faces()) {
            // Seeds one tile per previous face at the floored centre of its u and v bounds, and
            // faces that share a centre tile give one seed; u bounds 2.0..5.0 give centre 3.5 and
            // tile u 3.
            Tile tile = new Tile((int) Math.floor((old.face().minU() + old.face().maxU()) / 2.0), (int) Math.floor((old.face().minV() + old.face().maxV()) / 2.0));
            if (visited.add(tile)) queue.add(tile);
        }
    }

    /**
     * Does one unit of work per call: query one tile, judge a drained plane, or finish when a
     * budget is exhausted. Does nothing once done is set.
     */
    void step() {
        if (done) return;
        if (!queue.isEmpty() && tiles < MAX_TILES && physicalFaces <= MAX_FACES) {
            Tile tile = queue.removeFirst(); tiles++;
            List<MultipathRouteSearch.LocalOpeningTransition> found;
            // Any runtime failure of the host query ends the job. Only the exact message
            // collar_host_unavailable maps to HOST_UNAVAILABLE; any other message maps to
            // INCOMPLETE.
            try { found = MultipathRouteSearch.localOpeningTransitions(request.scene(), previous.component().acousticSpaceId(), outward, plane, tile.u(), tile.v(), work); }
            catch (RuntimeException failure) {
                state = "collar_host_unavailable".equals(failure.getMessage()) ? FinitePortalStructure.State.HOST_UNAVAILABLE : FinitePortalStructure.State.INCOMPLETE;
                reason = "local_collar_unavailable:" + failure.getMessage(); done = true; return;
            }
            ArrayList<MultipathRouteSearch.LocalOpeningTransition> remaining = new ArrayList<>(found);
            ArrayList<PhysicalApertureResolver.ResolvedFace> accepted = new ArrayList<>(); boolean added;
            // Repeats passes over the tile's candidates until a pass accepts nothing, because a
            // candidate may connect only through a face accepted later in the same pass.
            do {
                added = false;
                for (Iterator<MultipathRouteSearch.LocalOpeningTransition> iterator = remaining.iterator(); iterator.hasNext();) {
                    MultipathRouteSearch.LocalOpeningTransition candidate = iterator.next(); MultipathRouteSearch.PhysicalFaceSnapshot face = candidate.face();
                    // The plane's first accepted face must overlap the previous mouth's footprint.
                    // After that, a face must be surface-connected to some face already accepted
                    // on this plane.
                    boolean connected = faces.isEmpty() ? overlapsPrevious(face) : faces.stream().anyMatch(existing -> PhysicalApertureResolver.surfacesConnected(FinitePortalStructure.physicalFace(existing.face()), FinitePortalStructure.physicalFace(face)));
                    if (!connected) continue;
                    iterator.remove(); added = true; faces.add(candidate); coveredFaceKeys.add(face.stableKey());
                    accepted.add(new PhysicalApertureResolver.ResolvedFace(FinitePortalStructure.physicalFace(face), 0, 1, outward));
                    // Expands to a neighbour tile only across a side the face reaches: a face with
                    // minU 3.0 on tile u 3 satisfies 3.0 <= 3 + EPS and queues tile u 2.
                    if (face.minU() <= tile.u() + EPS) enqueue(new Tile(tile.u() - 1, tile.v()));
                    if (face.maxU() >= tile.u() + 1 - EPS) enqueue(new Tile(tile.u() + 1, tile.v()));
                    if (face.minV() <= tile.v() + EPS) enqueue(new Tile(tile.u(), tile.v() - 1));
                    if (face.maxV() >= tile.v() + 1 - EPS) enqueue(new Tile(tile.u(), tile.v() + 1));
                }
            } while (added && !remaining.isEmpty());
            // Counts this tile's accepted faces after normalization, so the face budget tracks
            // merged faces rather than raw candidates.
            physicalFaces += FinitePortalStructure.normalizeFaces(accepted).size(); return;
        }
        // A drained queue within the face budget means the plane is complete and can be judged.
        if (queue.isEmpty() && physicalFaces <= MAX_FACES) {
            if (!faces.isEmpty()) {
                long phaseStart = System.nanoTime();
                graph = graph();
                // Graph and certification timings add up across planes rather than reflecting only
                // the last plane.
                graphNanos += System.nanoTime() - phaseStart;
                phaseStart = System.nanoTime();
                FinitePortalStructure.Certification certification = FinitePortalStructure.certifyLocal(request, graph, work);
                certificationNanos += System.nanoTime() - phaseStart;
                inspectionTiming = certification.timing();
                successor = certification.mouth();
                if (successor == null && firstRejection.equals("none")) firstRejection = certification.reason();
                if (successor != null) successor = attach(successor);
                // A mouth without authorized exterior proof is not accepted. The first such mouth
                // is kept as the fallback and the walk goes on to the next plane.
                if (successor != null && !successor.exteriorProof().authorized()) { if (physicalFallback == null) physicalFallback = successor; successor = null; }
                // An authorized successor ends the walk at once. No faces on plane 0 means the
                // retained footprint is sealed, while empty later planes simply advance.
                if (successor != null) { state = FinitePortalStructure.State.CONFIRMED_OPEN_FINITE; reason = "connected_collar_successor"; done = true; return; }
            } else if (planeIndex == 0) { state = FinitePortalStructure.State.CONFIRMED_CLOSED; reason = "retained_footprint_sealed"; done = true; return; }
            // After planeIndex 8 all nine planes are spent. The result is physicalFallback if one
            // exists, otherwise NONPORTAL with the first rejection reason.
            if (++planeIndex > 8) {
                successor = physicalFallback;
                state = physicalFallback == null ? FinitePortalStructure.State.NONPORTAL : FinitePortalStructure.State.CONFIRMED_OPEN_FINITE;
                reason = physicalFallback == null ? "no_finite_connected_collar" + (":" + firstRejection) : "physical_open_exterior_unfunded"; done = true;
            } else beginPlane();
            return;
        }
        // Reached when the tile budget is spent with tiles still queued, or when the plane went
        // over MAX_FACES; without a fallback the collar stays INCOMPLETE.
        successor = physicalFallback;
        state = physicalFallback == null ? FinitePortalStructure.State.INCOMPLETE : FinitePortalStructure.State.CONFIRMED_OPEN_FINITE;
        reason = physicalFallback == null ? "local_collar_frontier" : "physical_open_exterior_unfunded"; done = true;
    }

    /**
     * Links the previous mouth's attachment point to the new mouth's listener anchor. This happens
     * only when both resolve to world positions at most 6 apart and an authoritative ray cast
     * between them misses over an authoritative segment; otherwise the mouth comes back unchanged.
     */
    private FinitePortalStructure.Mouth attach(FinitePortalStructure.Mouth mouth) {
        FinitePortalStructure.Attachment prior = previous.attachment();
        if (prior == null) return mouth;
        Vec3 from = request.scene().toWorldPosition(prior.acousticSpaceId(), prior.localPosition()); if (from == null) return mouth;
        Vec3 best = mouth.component().listenerMouthAnchor(); Vec3 to = request.scene().toWorldPosition(mouth.component().acousticSpaceId(), best); if (to == null || from.distanceTo(to) > 6) return mouth;
        AcousticRayHit hit = request.scene().rayCast(from, to, null);
        // The rebuilt mouth copies every component but the attachment, which keeps the prior
        // space, position and node key and records the new anchor and the measured distance.
        if (hit.authoritative() && hit.localHit().getType() == HitResult.Type.MISS && request.scene().isSegmentAuthoritative(from, to))
            return new FinitePortalStructure.Mouth(mouth.rawId(), mouth.component(), mouth.state(), mouth.reason(), mouth.collar(), mouth.exteriorProof(), mouth.surfaceGraph(), new FinitePortalStructure.Attachment(prior.acousticSpaceId(), prior.localPosition(), prior.nodeKey(), best, from.distanceTo(to)), mouth.collisionWitnesses(), mouth.receivingLocalPoint());
        return mouth;
    }

    /**
     * Requires overlap greater than EPS on both axes, so faces that share only an edge or corner
     * with the previous footprint do not count.
     */
    private boolean overlapsPrevious(MultipathRouteSearch.PhysicalFaceSnapshot face) { return previous.component().faces().stream().anyMatch(old -> Math.min(face.maxU(), old.face().maxU()) - Math.max(face.minU(), old.face().minU()) > EPS && Math.min(face.maxV(), old.face().maxV()) - Math.max(face.minV(), old.face().minV()) > EPS); }
    private void enqueue(Tile tile) { if (visited.add(tile)) queue.add(tile); }
    /**
     * True only for faces in the previous mouth's space, facing outward, whose key was accepted on
     * any plane walked so far.
     */
    boolean covers(MultipathRouteSearch.PhysicalFaceSnapshot face) { return face.acousticSpaceId().equals(previous.component().acousticSpaceId()) && face.direction() == outward && coveredFaceKeys.contains(face.stableKey()); }
    /**
     * Integer cell in the plane's u, v coordinates that one host query covers.
     */
    private record Tile(int u, int v) {}

    /**
     * Builds a one-portal physical graph from the current plane's faces. It is called only when
     * faces is non-empty, which the orElseThrow bounds below rely on.
     */
    private MultipathRouteSearch.PhysicalGraphSnapshot graph() {
        List<MultipathRouteSearch.PhysicalNodeSnapshot> nodes = new ArrayList<>(); List<MultipathRouteSearch.PhysicalTransitionSnapshot> edges = new ArrayList<>(); Map<String, Integer> indexes = new HashMap<>(); double area = 0.0; Vec3 weighted = Vec3.ZERO;
        for (MultipathRouteSearch.LocalOpeningTransition pair : faces) {
            int inside = node(pair.inside(), nodes, indexes), outside = node(pair.outside(), nodes, indexes); MultipathRouteSearch.PhysicalFaceSnapshot f = pair.face();
            // Copies the face with its node set to the renumbered inside index and its direction
            // forced to outward.
            MultipathRouteSearch.PhysicalFaceSnapshot face = new MultipathRouteSearch.PhysicalFaceSnapshot(f.stableKey(), f.acousticSpaceId(), inside, outward, f.axis(), f.coordinate(), f.minU(), f.maxU(), f.minV(), f.maxV(), f.area(), f.supportMask(), f.crossSpace(), f.worldOrigin(), f.worldU(), f.worldV());
            // Sums area-weighted face centres; areas 1 and 3 with centres at u 0 and 4 give a
            // centre at u 3.
            edges.add(new MultipathRouteSearch.PhysicalTransitionSnapshot(f.stableKey(), inside, outside, face, previous.rawId())); weighted = weighted.add(FinitePortalStructure.physicalFace(face).center().scale(f.area())); area += f.area();
        }
        Vec3 center = weighted.scale(1.0 / area);
        List<MultipathRouteSearch.PhysicalPortalPatchSnapshot> patches = faces.stream().map(pair -> new MultipathRouteSearch.PhysicalPortalPatchSnapshot(pair.face().minU(), pair.face().maxU(), pair.face().minV(), pair.face().maxV())).toList();
        // The portal's bounding box is the min and max over all patch bounds, and its world
        // position is the converted local centre.
        MultipathRouteSearch.PhysicalPortalSnapshot portal = new MultipathRouteSearch.PhysicalPortalSnapshot(previous.rawId(), previous.component().acousticSpaceId(), outward.getAxis(), plane, center, request.scene().toWorldPosition(previous.component().acousticSpaceId(), center), outward, area, 0.0, patches.stream().mapToDouble(MultipathRouteSearch.PhysicalPortalPatchSnapshot::minU).min().orElseThrow(), patches.stream().mapToDouble(MultipathRouteSearch.PhysicalPortalPatchSnapshot::maxU).max().orElseThrow(), patches.stream().mapToDouble(MultipathRouteSearch.PhysicalPortalPatchSnapshot::minV).min().orElseThrow(), patches.stream().mapToDouble(MultipathRouteSearch.PhysicalPortalPatchSnapshot::maxV).max().orElseThrow(), patches, List.of());
        return new MultipathRouteSearch.PhysicalGraphSnapshot(nodes, edges, Map.of(portal.portalId(), portal), List.of());
    }
    /**
     * Removes duplicate nodes by stable key and renumbers them, so each node's index equals its
     * position in nodes, the index the edges refer to.
     */
    private static int node(MultipathRouteSearch.PhysicalNodeSnapshot node, List<MultipathRouteSearch.PhysicalNodeSnapshot> nodes, Map<String, Integer> indexes) { return indexes.computeIfAbsent(node.stableKey(), ignored -> { int index = nodes.size(); nodes.add(new MultipathRouteSearch.PhysicalNodeSnapshot(index, node.stableKey(), node.acousticSpaceId(), node.block(), node.componentId(), node.localCenter(), node.worldCenter(), -1, false)); return index; }); }
}
