/*
 * Decides which portal planes of a physical graph are finite acoustic mouths, then works out which
 * of those mouths open onto the region reached from node 0. A Job walks the portals sorted by
 * listener path length. For each portal it collects the graph faces lying on the portal and probes
 * solid and open space around the portal rim through one shared Probe. A finite classification
 * becomes a Mouth carrying a component, an exterior proof and collision witnesses; other outcomes
 * become Observations, and the first rejection is remembered. After the last portal a Relation
 * seals the transitions of authorized mouths, floods the graph from node 0, tests frontiers and a
 * ray shell around the listener, and reports the connected mouths in a Result; both can be stepped
 * in slices.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/// Classifies portal-plane faces by probing the local collision collar around
/// each portal and relates the accepted mouths to the listener region.
final class FinitePortalStructure {
    /**
     * Caps the mouths a Job keeps and the observations both Job and relateJob retain; once eight
     * mouths are kept, a further accepted portal that aliases none of them is dropped without an
     * observation.
     */
    static final int MAX_MOUTHS = 8;

    /// Number of inward probe steps used by the collar classifier.
    static final int COLLAR_DEPTH = 4;
    /**
     * Tolerance used for plane coordinates, area sums, overlap tests and ray parameters; two faces
     * closer than this along an axis count as lying on the same plane.
     */
    private static final double EPS = 1e-05;

    /**
     * Inspection maps a face-coverage mismatch or an unavailable collar probe to INCOMPLETE, a
     * non-finite classification to NONPORTAL, and every accepted portal to CONFIRMED_OPEN_FINITE,
     * even when its exterior proof is not authorized.
     */
    enum State {
        CONFIRMED_OPEN_FINITE,
        CONFIRMED_CLOSED,
        INCOMPLETE,
        NONPORTAL,
        HOST_UNAVAILABLE
    }

    /**
     * An accepted portal with its resolved component, classification reason, probed collar block
     * positions, exterior proof and the graph it was found in; the witnesses let a later pass
     * check whether the local collision geometry is still the same.
     */
    record Mouth(
            String rawId,
            PhysicalApertureResolver.Component component,
            State state,
            String reason,
            List<BlockPos> collar,
            MultipathRouteSearch.PortalOpenFieldProof exteriorProof,
            MultipathRouteSearch.PhysicalGraphSnapshot surfaceGraph,
            Attachment attachment,
            List<CollisionWitness> collisionWitnesses,
            /// Local point where the inward probe first found open space at the
            /// rim; null when no such point was found.
            Vec3 receivingLocalPoint) {
        /**
         * Leaves the record holding immutable lists and a reason of at most 512 characters;
         * List.copyOf rejects a null list or null element, so callers must pass empty lists rather
         * than null.
         */
        Mouth {
            collar = List.copyOf(collar);
            reason = boundedReason(reason);
            collisionWitnesses = List.copyOf(collisionWitnesses);
        }

        /**
         * Shorthand for a mouth with no witnesses and no receiving point; such a mouth always
         * fails collisionUnchanged.
         */
        Mouth(
                String rawId,
                PhysicalApertureResolver.Component component,
                State state,
                String reason,
                List<BlockPos> collar,
                MultipathRouteSearch.PortalOpenFieldProof exteriorProof,
                MultipathRouteSearch.PhysicalGraphSnapshot surfaceGraph,
                Attachment attachment
        ) {
            this(rawId, component, state, reason, collar, exteriorProof, surfaceGraph, attachment, List.of(), null);
        }

        /**
         * Shorthand that keeps the witnesses but records no receiving point.
         */
        Mouth(
                String rawId,
                PhysicalApertureResolver.Component component,
                State state,
                String reason,
                List<BlockPos> collar,
                MultipathRouteSearch.PortalOpenFieldProof exteriorProof,
                MultipathRouteSearch.PhysicalGraphSnapshot surfaceGraph,
                Attachment attachment,
                List<CollisionWitness> collisionWitnesses
        ) {
            this(rawId, component, state, reason, collar, exteriorProof, surfaceGraph, attachment, collisionWitnesses, null);
        }

        /// True only when every captured witness still matches the scene. A
        /// mouth without witnesses never counts as unchanged.
        boolean collisionUnchanged(AcousticScene scene) {
            if (collisionWitnesses.isEmpty()) {
                return false;
            }
            for (CollisionWitness witness : collisionWitnesses) {
                // Each witness is re-projected through the component's own acoustic space, the
                // same host used at capture, so a host that no longer projects the point counts as
                // a mismatch.
                if (!witness.matches(scene, component.acousticSpaceId())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A null reason becomes "none" and longer text is cut to its first 512 characters, so a
     * 600-character reason keeps characters 0 to 511.
     */
    private static String boundedReason(String reason) {
        return reason == null ? "none" : reason.substring(0, Math.min(reason.length(), 512));
    }

    /// Snapshot of the observed space, block state and collision boxes at one
    /// local point, used to revalidate a retained mouth.
    record CollisionWitness(
            Vec3 localPoint,
            String observedSpace,
            BlockState state,
            List<AABB> shape
    ) {
        /**
         * Recaptures at the same local point and compares field by field. The block state is
         * compared by identity, which holds because Minecraft shares one instance per state. A
         * null recapture, from a lost projection or lost coverage, counts as changed.
         */
        boolean matches(AcousticScene scene, String host) {
            CollisionWitness current = captureWitness(scene, host, localPoint);
            return current != null
                    && observedSpace.equals(current.observedSpace)
                    && state == current.state
                    && shape.equals(current.shape);
        }
    }

    /**
     * A witness is taken only when the point projects into the world and is authoritative as a
     * zero-length segment. The boxes come from the block's collision shape in block coordinates.
     * Any runtime failure from the scene yields null instead of an exception.
     */
    private static CollisionWitness captureWitness(AcousticScene scene, String host, Vec3 point) {
        try {
            Vec3 world = scene.toWorldPosition(host, point);
            if (world == null || !scene.isSegmentAuthoritative(world, world)) {
                return null;
            }
            AcousticBlockRef ref = scene.blockAt(world);
            if (ref == null) {
                return null;
            }
            BlockState state = ref.blockState();
            return new CollisionWitness(point, ref.space().acousticId(), state,
                    List.copyOf(state.getCollisionShape(ref.space(), ref.pos()).toAabbs()));
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private static List<CollisionWitness> collisionWitnesses(
            AcousticScene scene,
            PhysicalApertureResolver.Component component,
            Collection<BlockPos> collar) {
        // Samples are the center of every face nudged a quarter block to each side along its
        // listener normal, plus the center of every collar block; the linked set drops duplicates
        // while keeping that order.
        Set<Vec3> points = new LinkedHashSet<>();
        for (PhysicalApertureResolver.ResolvedFace patch : component.faces()) {
            Vec3 normal = new Vec3(patch.listenerNormal().getStepX(),
                    patch.listenerNormal().getStepY(),
                    patch.listenerNormal().getStepZ()).scale(0.25);
            points.add(patch.face().center().add(normal));
            points.add(patch.face().center().subtract(normal));
        }
        collar.forEach(pos -> points.add(Vec3.atCenterOf(pos)));
        // More than 256 samples yields no witnesses at all, so such a mouth always counts as
        // changed.
        if (points.size() > 256) {
            return List.of();
        }
        List<CollisionWitness> result = new ArrayList<>();
        for (Vec3 point : points) {
            CollisionWitness witness = captureWitness(scene, component.acousticSpaceId(), point);
            // Witnesses are all or nothing: one unavailable sample discards the whole list, again
            // leaving a mouth that never counts as unchanged.
            if (witness == null) {
                return List.of();
            }
            result.add(witness);
        }
        return List.copyOf(result);
    }

    /**
     * Where a mouth joins a graph node. Job always builds mouths with a null attachment, and
     * Relation then falls back to the mouth's transitions when testing connection.
     */
    record Attachment(
            String acousticSpaceId,
            Vec3 localPosition,
            String nodeKey,
            Vec3 mouthLocalPoint,
            double length
    ) {
    }

    /**
     * A rejected portal. collarLookups is the number of distinct collar blocks probed for that
     * portal, which is zero for a face-coverage rejection because probing had not started.
     */
    record Observation(String rawId, State state, String reason, int collarLookups, double area) {
        Observation {
            reason = boundedReason(reason);
        }
    }

    record Result(
            List<Mouth> mouths,
            List<Observation> observations,
            String firstRejection,
            int localLookups,
            /// Number of graph nodes reached from node 0 without crossing a
            /// sealed mouth transition.
            int listenerNodes,
            boolean listenerComplete,
            /// Structural aperture ids of the mouths connected to the listener
            /// region.
            Set<String> listenerMouthIds,
            /// Stable keys of the nodes in the listener region.
            Set<String> listenerRegionKeys
    ) {
        /**
         * Copies every collection so the result is immutable; the copies reject null elements.
         */
        Result {
            mouths = List.copyOf(mouths);
            observations = List.copyOf(observations);
            firstRejection = boundedReason(firstRejection);
            listenerMouthIds = Set.copyOf(listenerMouthIds);
            listenerRegionKeys = Set.copyOf(listenerRegionKeys);
        }
    }

    /// Inspects every portal of the graph and relates the accepted mouths to
    /// the listener region.
    static Result resolve(
            MultipathRouteSearch.Request request,
            MultipathRouteSearch.PhysicalGraphSnapshot graph,
            MultipathStructuralTopologyCache.WorkSession work
    ) {
        // Each step inspects one portal; the step after the last portal runs the relation to
        // completion and sets the result, so the loop runs once per portal plus once more.
        Job job = new Job(request, graph, work);
        while (job.result == null) {
            job.step();
        }
        return job.result;
    }

    /**
     * Resumable portal inspection. It holds the growing mouth and observation lists, a node map
     * that also receives synthesized exterior nodes, the portal cursor, and per-phase nanosecond
     * totals for timing reports.
     */
    static final class Job {
        final MultipathRouteSearch.Request request;
        final AcousticScene scene;
        final MultipathRouteSearch.PhysicalGraphSnapshot graph;
        final MultipathStructuralTopologyCache.WorkSession work;
        final ArrayList<Mouth> mouths = new ArrayList<>();
        final ArrayList<Observation> observations = new ArrayList<>();
        final Probe probe;
        String firstRejection = "none";
        final List<MultipathRouteSearch.PhysicalPortalSnapshot> portals;
        final Map<Integer, PhysicalApertureResolver.Node> nodes = new HashMap<>();
        /**
         * Index of the next portal to inspect; once it reaches the portal count, the next step
         * finishes the job.
         */
        int cursor;
        Result result;
        /**
         * Starts true and becomes the Relation's initial completeness.
         */
        boolean discoveryComplete = true;
        long faceNanos, classificationNanos, descriptorNanos, exteriorNanos, witnessNanos;

        Job(
                MultipathRouteSearch.Request request,
                MultipathRouteSearch.PhysicalGraphSnapshot graph,
                MultipathStructuralTopologyCache.WorkSession work
        ) {
            this.request = request;
            this.scene = request.scene();
            this.graph = graph;
            this.work = work;
            this.probe = new Probe(scene, work);
            // Sorting by listener path length, then portal id, puts the nearest portals first and
            // makes the order stable. That order decides which mouths survive the cap and which
            // rejection is reported first.
            this.portals = graph.portals().values().stream()
                    .sorted(Comparator.comparingDouble(MultipathRouteSearch.PhysicalPortalSnapshot::listenerPathLength)
                            .thenComparing(MultipathRouteSearch.PhysicalPortalSnapshot::portalId))
                    .toList();
            // Graph node indices are the keys here; synthesized exterior nodes use negative keys
            // so they never collide with these.
            for (MultipathRouteSearch.PhysicalNodeSnapshot node : graph.nodes()) {
                nodes.put(node.index(), new PhysicalApertureResolver.Node(
                        node.index(), node.stableKey(), node.acousticSpaceId(), node.block(),
                        node.componentId(), node.localCenter(), node.frontierTouched()));
            }
        }

        void step() {
            // Steps after the result is set do nothing.
            if (result != null) {
                return;
            }
            if (cursor < portals.size()) {
                inspect(portals.get(cursor++));
                return;
            }
            finish();
        }

        private void inspect(MultipathRouteSearch.PhysicalPortalSnapshot portal) {
            long phaseStart = System.nanoTime();
            // Resets the probe's collar, availability and receiving point for this portal, while
            // its lookup count keeps growing across portals.
            probe.begin(portal.acousticSpaceId());
            Direction outward = portal.localNormal();
            ArrayList<PhysicalApertureResolver.ResolvedFace> faces = new ArrayList<>();
            HashSet<String> faceKeys = new HashSet<>();
            // Gathers each transition face on this portal, skips repeats of the same physical
            // face, and orients each face so the listener-side node comes first.
            for (MultipathRouteSearch.PhysicalTransitionSnapshot transition : graph.transitions()) {
                MultipathRouteSearch.PhysicalFaceSnapshot face = transition.face();
                if (!onPortal(face, portal)) {
                    continue;
                }
                PhysicalApertureResolver.Face physical = physicalFace(face);
                if (!faceKeys.add(physical.physicalFaceKey())) {
                    continue;
                }
                // The listener-side node is the face's source node when the face points along the
                // portal's outward normal, otherwise the other node. For a transition between
                // nodes 3 and 7 on an east-facing portal, an east face from node 3 gives inside 3,
                // and a west face from node 7 also gives inside 3.
                int inside = face.direction() == outward
                        ? face.directionFromNode()
                        : (face.directionFromNode() == transition.firstNode()
                                ? transition.secondNode() : transition.firstNode());
                int outside = inside == transition.firstNode() ? transition.secondNode() : transition.firstNode();
                faces.add(new PhysicalApertureResolver.ResolvedFace(physical, inside, outside, outward));
            }
            // Frontier faces on the portal lead to unexplored space, so each gets a synthetic
            // exterior node built from the frontier's candidate data and marked frontier-touched.
            for (MultipathRouteSearch.PhysicalFrontierSnapshot frontier : graph.frontiers()) {
                MultipathRouteSearch.PhysicalFaceSnapshot face = frontier.face();
                if (!onPortal(face, portal)) {
                    continue;
                }
                PhysicalApertureResolver.Face physical = physicalFace(face);
                if (!faceKeys.add(physical.physicalFaceKey())) {
                    continue;
                }
                // Negative and unique because the map grows by one with each insert. With 10 graph
                // nodes the first frontier node is -11 and the next -12, and keys keep growing
                // across portals since the map is never cleared.
                int exterior = -1 - nodes.size();
                nodes.put(exterior, new PhysicalApertureResolver.Node(
                        exterior, frontier.candidateNodeKey(), frontier.candidateAcousticSpaceId(),
                        frontier.candidateBlock(), frontier.candidateComponentId(),
                        frontier.candidateLocalCenter(), true));
                faces.add(new PhysicalApertureResolver.ResolvedFace(
                        physical, frontier.fromNode(), exterior, outward));
            }
            double area = faces.stream().mapToDouble(resolvedFace -> resolvedFace.face().area()).sum();
            faceNanos += System.nanoTime() - phaseStart;
            // The faces found must tile the whole portal. If their summed area differs from the
            // portal area by more than EPS, as with a single 1×1 face on a 2-block portal, or if
            // there are no faces, the portal is rejected as incomplete before any probing.
            if (Math.abs(area - portal.area()) > EPS || faces.isEmpty()) {
                reject(portal, State.INCOMPLETE, "local_face_frontier");
                return;
            }
            phaseStart = System.nanoTime();
            String reason = classify(portal, probe);
            classificationNanos += System.nanoTime() - phaseStart;
            // Only reasons prefixed "finite_" pass. collar_provider_unavailable reasons map to
            // INCOMPLETE, while open_local_rim and missing_room_face_or_basin map to NONPORTAL.
            if (!reason.startsWith("finite_")) {
                reject(portal, reason.contains("unavailable") ? State.INCOMPLETE : State.NONPORTAL, reason);
                return;
            }
            phaseStart = System.nanoTime();
            PhysicalApertureResolver.Component component = PhysicalApertureResolver.component(
                    "finite_collar_v1", normalizeFaces(faces), nodes);
            // When the resolver builds no component, the portal leaves neither a mouth nor an
            // observation, and the first rejection is left untouched.
            if (component == null) {
                return;
            }
            // Replaces the component id with one derived from the exact face geometry and moves
            // the anchor onto the faces.
            component = withPhysicalIdentity(component);
            // The portal id fills all three id slots of the raw evidence.
            MultipathRouteSearch.PhysicalMouthDescriptor.RawThroatEvidence raw =
                    new MultipathRouteSearch.PhysicalMouthDescriptor.RawThroatEvidence(
                            portal.portalId(), portal.portalId(), portal.portalId(), portal.area(),
                            portal.axis(), portal.planeCoordinate(), portal.localPosition(),
                            portal.worldPosition(), true);
            MultipathRouteSearch.PhysicalMouthDescriptor surface =
                    MultipathRouteSearch.topologySurfaceDescriptor(
                            scene, component, graph, List.of(raw));
            MultipathRouteSearch.PhysicalApertureDescriptor physical =
                    MultipathRouteSearch.physicalDescriptor(
                            request,
                            new PhysicalApertureResolver.Result(
                                    true, List.of(component), "finite_collar", null),
                            component, surface);
            descriptorNanos += System.nanoTime() - phaseStart;
            phaseStart = System.nanoTime();
            // A terminal-collar classification reaches the proof as a true flag; the other finite
            // kinds pass false.
            MultipathRouteSearch.PortalOpenFieldProof field =
                    MultipathRouteSearch.retainedPhysicalMouthProof(
                            request, work.authority(), physical,
                            reason.startsWith("finite_terminal_collar"));
            exteriorNanos += System.nanoTime() - phaseStart;
            // A mouth with an unauthorized proof is still kept, but its proof reason becomes the
            // first rejection if none was seen yet.
            if (!field.authorized() && firstRejection.equals("none")) {
                firstRejection = portal.portalId() + ":" + field.reason();
            }
            phaseStart = System.nanoTime();
            // The mouth copies the probe's collar and receiving point now, because the next
            // inspect resets both.
            Mouth mouth = new Mouth(portal.portalId(), component, State.CONFIRMED_OPEN_FINITE,
                    reason, List.copyOf(probe.collar), field, graph, null,
                    collisionWitnesses(scene, component, probe.collar), probe.receivingPoint);
            witnessNanos += System.nanoTime() - phaseStart;
            // A new mouth that aliases a kept one never adds a second entry. It replaces the kept
            // one only when it upgrades an unauthorized proof to an authorized one; otherwise it
            // is dropped.
            for (int index = 0; index < mouths.size(); index++) {
                Mouth existing = mouths.get(index);
                if (!serialAlias(existing, mouth)) {
                    continue;
                }
                if (!existing.exteriorProof().authorized() && field.authorized()) {
                    mouths.set(index, mouth);
                }
                return;
            }
            // Past MAX_MOUTHS, new non-aliasing mouths are discarded without a trace, so the
            // earliest mouths in sorted order are the ones kept.
            if (mouths.size() < MAX_MOUTHS) {
                mouths.add(mouth);
            }
        }

        private void reject(MultipathRouteSearch.PhysicalPortalSnapshot portal, State state, String reason) {
            // Only the first rejection of the job is kept as text, whether it came from here or
            // from an unauthorized proof.
            if (firstRejection.equals("none")) {
                firstRejection = portal.portalId() + ":" + reason;
            }
            // Observations share the same cap; a later rejection changes nothing except
            // firstRejection, and only while that is still "none".
            if (observations.size() < MAX_MOUTHS) {
                observations.add(new Observation(
                        portal.portalId(), state, reason, probe.collar.size(), portal.area()));
            }
        }

        private void finish() {
            // The relation receives the job's lookup count summed over all portals and is driven
            // in unbounded slices.
            Relation relation = new Relation(request, graph, mouths, observations,
                    firstRejection, probe.lookups, discoveryComplete);
            while (relation.result == null) {
                relation.step(Integer.MAX_VALUE);
            }
            result = relation.result;
        }
    }

    /// Resumable relation between the mouths and the listener region: seals the
    /// transitions of authorized mouths, floods the graph from node 0, checks
    /// the frontiers and the listener shell, then collects the connected
    /// mouths. Each call to `step` processes at most `limit` items.
    static final class Relation {
        private final MultipathRouteSearch.Request request;
        private final MultipathRouteSearch.PhysicalGraphSnapshot graph;
        private final List<Mouth> mouths;
        private final List<Observation> observations;
        /**
         * Mouths left after dropping serial aliases, keeping the first of each group. These feed
         * the shell test, the connection test and the result, while sealing uses the full mouths
         * list.
         */
        private final ArrayList<Mouth> unique = new ArrayList<>();
        /**
         * Stable face keys of transitions that the flood may not cross.
         */
        private final Set<String> sealed = new HashSet<>();
        private final Map<Integer, List<Integer>> adjacency = new HashMap<>();
        /**
         * Node indices reached from node 0.
         */
        private final Set<Integer> inside = new HashSet<>();
        private final ArrayDeque<Integer> queue = new ArrayDeque<>();
        private final Set<String> insideKeys = new HashSet<>();
        private final Set<String> related = new HashSet<>();
        private final int localLookups;
        private String firstRejection;
        private boolean complete;
        private boolean attachmentChecked;
        /**
         * Current phase: 0 sealing, 1 adjacency, 2 flood, 3 frontier check, 4 listener shell, 5
         * key collection, 6 mouth connection, then the result.
         */
        private int phase;
        /**
         * cursor, mouthCursor and edgeCursor are reused by several phases and reset when a phase
         * ends, so a slice can stop anywhere and resume.
         */
        private int cursor;
        private int mouthCursor;
        private int edgeCursor;
        /**
         * Neighbor list of the node being expanded, kept across slices so the flood can resume
         * mid-list.
         */
        private List<Integer> neighbors;
        private Iterator<Integer> insideCursor;
        /**
         * Items done in the last step call and over all calls; phase changes are free and count
         * for nothing.
         */
        int lastItems;
        int totalItems;
        long shellNanos;
        Result result;

        Relation(
                MultipathRouteSearch.Request request,
                MultipathRouteSearch.PhysicalGraphSnapshot graph,
                List<Mouth> mouths,
                List<Observation> observations,
                String firstRejection,
                int localLookups,
                boolean discoveryComplete
        ) {
            this.request = request;
            this.graph = graph;
            this.mouths = List.copyOf(mouths);
            this.observations = List.copyOf(observations);
            this.firstRejection = firstRejection;
            this.localLookups = localLookups;
            // Starts from the caller's discovery flag. The frontier phase can only lower it, and
            // the shell phase can raise it again.
            this.complete = discoveryComplete;
            // Keeps the first mouth of each alias group in input order by comparing each mouth
            // with every mouth already kept.
            for (Mouth mouth : mouths) {
                if (unique.stream().noneMatch(other -> serialAlias(other, mouth))) {
                    unique.add(mouth);
                }
            }
        }

        void step(int limit) {
            // A slice must allow at least one item; otherwise the loop could never make progress.
            if (limit <= 0) {
                throw new IllegalArgumentException("positive relation slice required");
            }
            // totalItems is updated in finally, so work is counted even when the step exits with
            // an exception.
            lastItems = 0;
            try {
                while (result == null && lastItems < limit) {
                    if (phase == 0) {
                        // Phase 0 adds the face key of every transition in each authorized mouth's
                        // surface graph, one key per item; unauthorized mouths seal nothing.
                        if (mouthCursor == mouths.size()) {
                            phase++;
                            cursor = 0;
                            continue;
                        }
                        Mouth mouth = mouths.get(mouthCursor);
                        if (!mouth.exteriorProof().authorized()
                                || edgeCursor == mouth.surfaceGraph().transitions().size()) {
                            mouthCursor++;
                            edgeCursor = 0;
                            continue;
                        }
                        sealed.add(mouth.surfaceGraph().transitions().get(edgeCursor++).face().stableKey());
                        lastItems++;
                        continue;
                    }
                    if (phase == 1) {
                        // Once adjacency is built, the flood is seeded at node 0; an empty graph
                        // leaves the region empty and the flood ends at once.
                        if (cursor == graph.transitions().size()) {
                            if (!graph.nodes().isEmpty()) {
                                inside.add(0);
                                queue.add(0);
                            }
                            phase++;
                            continue;
                        }
                        MultipathRouteSearch.PhysicalTransitionSnapshot edge = graph.transitions().get(cursor++);
                        lastItems++;
                        // Sealed transitions are left out of the adjacency, so the region stops at
                        // authorized mouths; every other edge is added in both directions.
                        if (sealed.contains(edge.face().stableKey())) {
                            continue;
                        }
                        adjacency.computeIfAbsent(edge.firstNode(), ignored -> new ArrayList<>())
                                .add(edge.secondNode());
                        adjacency.computeIfAbsent(edge.secondNode(), ignored -> new ArrayList<>())
                                .add(edge.firstNode());
                        continue;
                    }
                    if (phase == 2) {
                        // Dequeuing a node costs one item and each neighbor looked at costs one
                        // more; the set add both marks a node as reached and skips one already
                        // reached.
                        if (neighbors == null) {
                            if (queue.isEmpty()) {
                                phase++;
                                cursor = 0;
                                continue;
                            }
                            neighbors = adjacency.getOrDefault(queue.removeFirst(), List.of());
                            edgeCursor = 0;
                            lastItems++;
                            continue;
                        }
                        if (edgeCursor < neighbors.size()) {
                            int next = neighbors.get(edgeCursor++);
                            lastItems++;
                            if (inside.add(next)) {
                                queue.add(next);
                            }
                            continue;
                        }
                        neighbors = null;
                        continue;
                    }
                    if (phase == 3) {
                        // While still complete, any frontier that leaves the region through an
                        // unsealed face means the region reaches unexplored space, so completeness
                        // drops and the scan stops. A false discovery flag skips the scan
                        // entirely.
                        if (complete && cursor != graph.frontiers().size()) {
                            MultipathRouteSearch.PhysicalFrontierSnapshot frontier = graph.frontiers().get(cursor++);
                            lastItems++;
                            if (inside.contains(frontier.fromNode()) && !sealed.contains(frontier.face().stableKey())) {
                                complete = false;
                            }
                            continue;
                        }
                        phase++;
                        continue;
                    }
                    if (phase == 4) {
                        long start = System.nanoTime();
                        // The ray shell is tried only for an incomplete region with at least one
                        // mouth. A shell verdict replaces any earlier rejection, and
                        // inside_local_shell restores completeness.
                        if (!complete && !unique.isEmpty()) {
                            String relation = listenerShell(request, unique);
                            complete = relation.equals("inside_local_shell");
                            if (!complete) {
                                firstRejection = relation;
                            }
                        }
                        shellNanos += System.nanoTime() - start;
                        // An incomplete region with no reason yet is reported as
                        // listener_region_frontier.
                        if (!complete && firstRejection.equals("none")) {
                            firstRejection = "listener_region_frontier";
                        }
                        insideCursor = inside.iterator();
                        phase++;
                        lastItems++;
                        continue;
                    }
                    if (phase == 5) {
                        if (!insideCursor.hasNext()) {
                            phase++;
                            mouthCursor = 0;
                            edgeCursor = 0;
                            continue;
                        }
                        // Each node index is used as a position in graph.nodes(), so node i must
                        // sit at position i.
                        insideKeys.add(graph.nodes().get(insideCursor.next()).stableKey());
                        lastItems++;
                        continue;
                    }
                    if (phase == 6) {
                        if (mouthCursor == unique.size()) {
                            phase++;
                            continue;
                        }
                        Mouth mouth = unique.get(mouthCursor);
                        boolean connected;
                        // Each mouth costs one item for the attachment test, then one per
                        // transition of its surface graph, stopping at the first transition whose
                        // first node lies in the region. A mouth with no match is left out of
                        // related.
                        if (!attachmentChecked) {
                            connected = mouth.attachment() != null
                                    && insideKeys.contains(mouth.attachment().nodeKey());
                            attachmentChecked = true;
                            lastItems++;
                        } else {
                            if (edgeCursor >= mouth.surfaceGraph().transitions().size()) {
                                mouthCursor++;
                                edgeCursor = 0;
                                attachmentChecked = false;
                                continue;
                            }
                            int node = mouth.surfaceGraph().transitions().get(edgeCursor++).firstNode();
                            connected = insideKeys.contains(mouth.surfaceGraph().nodes().get(node).stableKey());
                            lastItems++;
                        }
                        if (connected) {
                            // Mouths are reported by structural aperture id, so two unique mouths
                            // sharing an id count once.
                            related.add(mouth.component().structuralApertureId());
                            mouthCursor++;
                            edgeCursor = 0;
                            attachmentChecked = false;
                        }
                        continue;
                    }
                    // After the last phase, the result reports the unique mouths, the region size
                    // and keys, completeness and the connected mouth ids.
                    result = new Result(unique, observations, firstRejection, localLookups,
                            inside.size(), complete, related, insideKeys);
                    lastItems++;
                }
            } finally {
                totalItems += lastItems;
            }
        }
    }

    /**
     * Merges faces that together fill one block cell of a plane into a single face, so a portal
     * split into fragments resolves like one made of whole faces. Other faces pass through
     * unchanged, in first-seen tile order.
     */
    static List<PhysicalApertureResolver.ResolvedFace> normalizeFaces(
            List<PhysicalApertureResolver.ResolvedFace> faces
    ) {
        Map<String, List<PhysicalApertureResolver.ResolvedFace>> tiles = new LinkedHashMap<>();
        for (PhysicalApertureResolver.ResolvedFace resolved : faces) {
            PhysicalApertureResolver.Face face = resolved.face();
            // The tile key groups by space, axis, plane, listener normal and the block cell
            // holding each face's min corner. The added EPS puts a minimum of 0.999999 into cell 1
            // rather than cell 0.
            String tile = face.acousticSpaceId() + ":" + face.axis() + ":" + face.coordinate()
                    + ":" + Math.floor(face.minU() + EPS) + ":" + Math.floor(face.minV() + EPS)
                    + ":" + resolved.listenerNormal();
            tiles.computeIfAbsent(tile, ignored -> new ArrayList<>()).add(resolved);
        }
        List<PhysicalApertureResolver.ResolvedFace> normalized = new ArrayList<>();
        for (List<PhysicalApertureResolver.ResolvedFace> tile : tiles.values()) {
            double minU = tile.stream().mapToDouble(resolvedFace -> resolvedFace.face().minU()).min().orElseThrow();
            double maxU = tile.stream().mapToDouble(resolvedFace -> resolvedFace.face().maxU()).max().orElseThrow();
            double minV = tile.stream().mapToDouble(resolvedFace -> resolvedFace.face().minV()).min().orElseThrow();
            double maxV = tile.stream().mapToDouble(resolvedFace -> resolvedFace.face().maxV()).max().orElseThrow();
            double area = tile.stream().mapToDouble(resolvedFace -> resolvedFace.face().area()).sum();
            // Only faces that exactly fill their bounding box within one block
            // are merged. Overlapping duplicates have a larger summed area than
            // their box and are kept as separate faces.
            if (maxU - minU > 1.00001
                    || maxV - minV > 1.00001
                    || Math.abs(area - (maxU - minU) * (maxV - minV)) > EPS) {
                normalized.addAll(tile);
                continue;
            }
            // Halves [0,0.5]×[0,1] and [0.5,1]×[0,1] have areas summing to 1, which equals their
            // 1×1 box, so they become one face. The merged face keeps the first face's key,
            // directions and nodes, ORs the support masks, and is cross-space if any part was.
            PhysicalApertureResolver.ResolvedFace first = tile.getFirst();
            PhysicalApertureResolver.Face f = first.face();
            int support = 0;
            for (PhysicalApertureResolver.ResolvedFace value : tile) {
                support |= value.face().supportMask();
            }
            PhysicalApertureResolver.Face merged = new PhysicalApertureResolver.Face(
                    f.stableKey(), f.acousticSpaceId(), f.directionFromNode(), f.direction(),
                    f.axis(), f.coordinate(), minU, maxU, minV, maxV, area, support,
                    tile.stream().anyMatch(resolvedFace -> resolvedFace.face().crossSpace()));
            normalized.add(new PhysicalApertureResolver.ResolvedFace(
                    merged, first.listenerNode(), first.exteriorNode(), first.listenerNormal()));
        }
        return List.copyOf(normalized);
    }

    private static PhysicalApertureResolver.Component withPhysicalIdentity(
            PhysicalApertureResolver.Component component
    ) {
        // Starts from a fixed seed and mixes in each patch string's hashCode with an xor then a
        // multiply. The strings are sorted first, so the same face geometry in any order gives the
        // same id, and hex doubles make the key exact rather than rounded.
        long hash = 0xcbf29ce484222325L;
        for (String patch : component.faces().stream().map(value -> {
            PhysicalApertureResolver.Face face = value.face();
            return face.acousticSpaceId() + ':' + face.axis() + ':'
                    + Double.toHexString(face.coordinate()) + ':'
                    + Double.toHexString(face.minU()) + ':' + Double.toHexString(face.maxU())
                    + ':' + Double.toHexString(face.minV()) + ':' + Double.toHexString(face.maxV());
        }).sorted().toList()) {
            hash ^= patch.hashCode();
            hash *= 0x100000001b3L;
        }
        // Use the point on the faces nearest to the listener mouth anchor.
        Vec3 anchor = component.faces().stream()
                .map(face -> face.face().project(component.listenerMouthAnchor()))
                .min(Comparator.comparingDouble(point ->
                        point.distanceToSqr(component.listenerMouthAnchor())))
                .orElse(component.listenerMouthAnchor());
        // Only the id and the anchor change; the new id is the space id, ":physical_aperture:" and
        // the hash in unsigned hex.
        return new PhysicalApertureResolver.Component(
                component.acousticSpaceId() + ":physical_aperture:" + Long.toUnsignedString(hash, 16),
                component.acousticSpaceId(),
                component.physicalArea(), component.cutCapacity(), component.faces(),
                component.axisDistribution(), component.listenerRegionId(),
                component.exteriorRegionId(), anchor,
                component.effectiveNormal(), component.exteriorAttachmentSamples());
    }

    static Result relate(
            MultipathRouteSearch.Request request,
            MultipathRouteSearch.PhysicalGraphSnapshot graph,
            MultipathStructuralTopologyCache.WorkSession work,
            List<Mouth> acquired,
            List<Observation> observations
    ) {
        // Relates already-acquired mouths with discovery treated as complete.
        return relate(request, graph, work, acquired, observations, true);
    }

    static Result relate(
            MultipathRouteSearch.Request request,
            MultipathRouteSearch.PhysicalGraphSnapshot graph,
            MultipathStructuralTopologyCache.WorkSession work,
            List<Mouth> acquired,
            List<Observation> observations,
            boolean discoveryComplete
    ) {
        // Drives the relation in unbounded slices until it yields a result.
        Relation relation = relateJob(request, graph, acquired, observations, discoveryComplete);
        while (relation.result == null) {
            relation.step(Integer.MAX_VALUE);
        }
        return relation.result;
    }

    static Relation relateJob(
            MultipathRouteSearch.Request request,
            MultipathRouteSearch.PhysicalGraphSnapshot graph,
            List<Mouth> acquired,
            List<Observation> observations,
            boolean discoveryComplete
    ) {
        // Observations are cut to MAX_MOUTHS, and the first kept one supplies the rejection text
        // as rawId:reason; the lookup count is zero because no probing happens here.
        List<Observation> bounded = observations.stream().limit(MAX_MOUTHS).toList();
        String rejection = bounded.isEmpty() ? "none"
                : bounded.getFirst().rawId() + ':' + bounded.getFirst().reason();
        return new Relation(request, graph, acquired, bounded, rejection, 0, discoveryComplete);
    }

    record InspectionTiming(long faces, long classification, long descriptors, long exterior, long witnesses) {
    }

    /**
     * Outcome of certifying one portal, with the phase timings of that inspection.
     */
    record Certification(Mouth mouth, State state, String reason, InspectionTiming timing) {
    }

    /// Runs a single job step, which inspects only the first portal.
    static Certification certifyLocal(
            MultipathRouteSearch.Request request,
            MultipathRouteSearch.PhysicalGraphSnapshot graph,
            MultipathStructuralTopologyCache.WorkSession work
    ) {
        // If the graph has no portals, the single step finishes the job instead, and the answer is
        // INCOMPLETE with reason "none"; the same answer comes back when the first portal yields
        // no component.
        Job job = new Job(request, graph, work);
        job.step();
        InspectionTiming timing = new InspectionTiming(
                job.faceNanos, job.classificationNanos, job.descriptorNanos,
                job.exteriorNanos, job.witnessNanos);
        // A mouth is returned even when its exterior proof is unauthorized.
        if (!job.mouths.isEmpty()) {
            return new Certification(job.mouths.getFirst(), State.CONFIRMED_OPEN_FINITE,
                    job.mouths.getFirst().reason(), timing);
        }
        return new Certification(null,
                job.observations.isEmpty() ? State.INCOMPLETE : job.observations.getFirst().state(),
                job.observations.isEmpty() ? job.firstRejection : job.observations.getFirst().reason(),
                timing);
    }

    /// Casts a ray from the listener along each of the six directions. Rays
    /// that pass through a mouth are skipped; any other ray that misses
    /// within 32 blocks means the listener is not enclosed.
    static String listenerShell(
            MultipathRouteSearch.Request request,
            List<Mouth> mouths
    ) {
        // Scene failures thrown while casting count as an unavailable ray provider instead of
        // escaping.
        try {
            return listenerShellAvailable(request, mouths);
        } catch (RuntimeException unavailable) {
            return "listener_ray_provider_unavailable";
        }
    }

    private static String listenerShellAvailable(
            MultipathRouteSearch.Request request,
            List<Mouth> mouths
    ) {
        AcousticScene scene = request.scene();
        Vec3 from = request.listenerPosition();
        // The listener's block sets the frame: each axis direction becomes a world direction
        // through its host, so the six rays follow the host's orientation.
        AcousticBlockRef ref = scene.blockAt(from);
        if (ref == null) {
            return "listener_host_unavailable";
        }
        // Rays are tested in Direction.values() order and the first failure is returned, so a
        // reported bypass names the first open direction.
        for (Direction direction : Direction.values()) {
            Vec3 outward = scene.toWorldDirection(ref, new Vec3(direction.getStepX(),
                    direction.getStepY(), direction.getStepZ())).normalize();
            Vec3 to = from.add(outward.scale(32.0));
            // A ray passing through any mouth face is skipped, so openings that are mouths do not
            // break the shell.
            if (mouths.stream().anyMatch(mouth -> crosses(scene, mouth, from, to))) {
                continue;
            }
            AcousticRayHit hit = scene.rayCast(from, to, null);
            // A single non-authoritative hit ends the whole test.
            if (!hit.authoritative()) {
                return "listener_ray_provider_unavailable";
            }
            Vec3 end = hit.worldLocation();
            // The segment up to the hit point must be authoritative; the scene's failure text is
            // returned with a listener_ prefix.
            String failure = scene.segmentAuthorityFailure(from, end);
            if (!failure.equals("none")) {
                return "listener_" + failure;
            }
            // A miss within 32 blocks means this direction is open past the shell.
            if (hit.localHit().getType() == HitResult.Type.MISS) {
                return "known_listener_exterior_bypass:" + direction.getName();
            }
        }
        return "inside_local_shell";
    }

    private static boolean crosses(AcousticScene scene, Mouth mouth, Vec3 from, Vec3 to) {
        // Works in the mouth's own space; if either endpoint cannot be mapped there, the ray is
        // treated as not crossing.
        Vec3 a = scene.toLocalPosition(mouth.component().acousticSpaceId(), from);
        Vec3 b = scene.toLocalPosition(mouth.component().acousticSpaceId(), to);
        if (a == null || b == null) {
            return false;
        }
        for (PhysicalApertureResolver.ResolvedFace patch : mouth.component().faces()) {
            PhysicalApertureResolver.Face face = patch.face();
            double av = face.axis().choose(a.x, a.y, a.z);
            double bv = face.axis().choose(b.x, b.y, b.z);
            if (Math.abs(bv - av) < EPS) {
                continue;
            }
            // t is where the segment meets the face's plane. With endpoints at 0.5 and 32.5 along
            // the axis and a plane at 3, t is 2.5/32, about 0.078. Segments parallel to the plane,
            // the start point itself and anything past the end are ignored.
            double t = (face.coordinate() - av) / (bv - av);
            if (t <= EPS || t > 1.0) {
                continue;
            }
            Vec3 intersection = a.add(b.subtract(a).scale(t));
            // The intersection counts when projecting it onto the face moves it by less than EPS.
            if (face.project(intersection).distanceToSqr(intersection) < EPS * EPS) {
                return true;
            }
        }
        return false;
    }

    /// True when a face of the mouth overlaps the given face on the same
    /// plane, unless the mouth's exterior proof was rejected without any
    /// authority failure.
    static boolean cuts(Mouth mouth, MultipathRouteSearch.PhysicalFaceSnapshot transition) {
        // A mouth whose proof was rejected with no authority failure never cuts. A null proof, an
        // authorized one, or one rejected with authority failures goes on to the overlap test.
        if (mouth.exteriorProof() != null && !mouth.exteriorProof().authorized()
                && mouth.exteriorProof().authorityFailures() == 0) {
            return false;
        }
        return mouth.component().faces().stream().anyMatch(patch -> {
            PhysicalApertureResolver.Face face = patch.face();
            // Overlap must exceed EPS on both in-plane axes, so faces that only share an edge do
            // not cut.
            return face.acousticSpaceId().equals(transition.acousticSpaceId())
                    && face.axis() == transition.axis()
                    && Math.abs(face.coordinate() - transition.coordinate()) < EPS
                    && Math.min(face.maxU(), transition.maxU())
                            > Math.max(face.minU(), transition.minU()) + EPS
                    && Math.min(face.maxV(), transition.maxV())
                            > Math.max(face.minV(), transition.minV()) + EPS;
        });
    }

    private static boolean onPortal(
            MultipathRouteSearch.PhysicalFaceSnapshot face,
            MultipathRouteSearch.PhysicalPortalSnapshot portal
    ) {
        // A face belongs to the portal when it lies on the portal's plane in the same space and
        // fits, within EPS, inside one of the portal's patches; a face spanning two patches
        // matches neither.
        return face.acousticSpaceId().equals(portal.acousticSpaceId())
                && face.axis() == portal.axis()
                && Math.abs(face.coordinate() - portal.planeCoordinate()) < EPS
                && portal.patches().stream().anyMatch(patch ->
                        face.minU() >= patch.minU() - EPS && face.maxU() <= patch.maxU() + EPS
                                && face.minV() >= patch.minV() - EPS && face.maxV() <= patch.maxV() + EPS);
    }

    private static String classify(MultipathRouteSearch.PhysicalPortalSnapshot portal, Probe probe) {
        // The portal normal points outward, so negative multiples of it step into the throat. Rim
        // points sit one eighth of a block beyond the midpoint of each portal edge, in the portal
        // plane.
        Vec3 normal = new Vec3(portal.localNormal().getStepX(),
                portal.localNormal().getStepY(), portal.localNormal().getStepZ());
        List<Vec3> rim = List.of(
                point(portal, portal.minU() - 1.0 / 8.0, (portal.minV() + portal.maxV()) / 2.0),
                point(portal, portal.maxU() + 1.0 / 8.0, (portal.minV() + portal.maxV()) / 2.0),
                point(portal, (portal.minU() + portal.maxU()) / 2.0, portal.minV() - 1.0 / 8.0),
                point(portal, (portal.minU() + portal.maxU()) / 2.0, portal.maxV() + 1.0 / 8.0));
        // A rim edge is supported when something solid lies a quarter block in front of or behind
        // its point; any unsupported edge means an open rim.
        boolean[] supported = new boolean[4];
        for (int edge = 0; edge < rim.size(); edge++) {
            supported[edge]
                    = probe.solid(rim.get(edge).add(normal.scale(0.25)))
                    || probe.solid(rim.get(edge).subtract(normal.scale(0.25)));
        }
        // A failed probe reports not solid, so availability is checked after each probing stage
        // before any not-solid answer is trusted.
        if (!probe.available) {
            return "collar_provider_unavailable:" + probe.failure;
        }
        if (!supported[0] || !supported[1] || !supported[2] || !supported[3]) {
            return "open_local_rim";
        }
        boolean reentrant = false;
        int confinedDepth = 0;
        // Steps inward to 1.25, 2.25, 3.25 and 4.25 blocks. A depth counts as confined when the
        // throat is open and all four rim points are solid there. The first depth with an open rim
        // point marks the collar reentrant and records that throat sample as the receiving point.
        for (int depth = 1; depth <= COLLAR_DEPTH; depth++) {
            Vec3 inward = normal.scale(-depth - 0.25);
            // Stop when the throat itself is blocked at this depth.
            if (probe.solid(portal.localPosition().add(inward))) {
                break;
            }
            for (int edge = 0; edge < rim.size(); edge++) {
                if (!probe.solid(rim.get(edge).add(inward))) {
                    reentrant = true;
                }
            }
            if (reentrant) {
                probe.receivingPoint = portal.localPosition().add(inward);
                break;
            }
            confinedDepth++;
        }
        if (!probe.available) {
            return "collar_provider_unavailable:" + probe.failure;
        }
        int outwardEnds = 0;
        // Looks three quarters of a block outward. It needs at least one confined depth and an
        // open throat there, then counts the rim points that are open outward.
        if (confinedDepth >= 1 && !probe.solid(portal.localPosition().add(normal.scale(0.75)))) {
            for (Vec3 edge : rim) {
                if (!probe.solid(edge.add(normal.scale(0.75)))) {
                    outwardEnds++;
                }
            }
        }
        if (!probe.available) {
            return "collar_provider_unavailable:" + probe.failure;
        }
        // A confined throat that opens on at least three sides just outside is a terminal collar,
        // and this is checked before the reentrant case. Depth 2 with 3 open rim ends gives
        // finite_terminal_collar:inward_depth=2:outward_rim_ends=3.
        if (confinedDepth >= 1 && outwardEnds >= 3) {
            return "finite_terminal_collar:inward_depth=" + confinedDepth
                    + ":outward_rim_ends=" + outwardEnds;
        }
        // A straight throat must be confined for at least twice the portal's larger span. A
        // 1-block portal needs depth 2, a 2-block one needs all 4 probed depths, and a portal
        // wider than 2 blocks can never qualify.
        double span = Math.max(portal.maxU() - portal.minU(), portal.maxV() - portal.minV());
        return reentrant
                ? "finite_reentrant_collar"
                : (confinedDepth >= 2.0 * span ? "finite_confined_throat" : "missing_room_face_or_basin");
    }

    private static Vec3 point(MultipathRouteSearch.PhysicalPortalSnapshot portal, double u, double v) {
        // Turns in-plane (u, v) into a local point on the portal plane, where u and v are the two
        // remaining coordinates in x, y, z order.
        return switch (portal.axis()) {
            case X -> new Vec3(portal.planeCoordinate(), u, v);
            case Y -> new Vec3(u, portal.planeCoordinate(), v);
            case Z -> new Vec3(u, v, portal.planeCoordinate());
        };
    }

    /// Two mouths alias when their first faces share space and axis and lie
    /// within about one block of each other, their normals are parallel, and
    /// some pair of their faces overlaps.
    static boolean serialAlias(Mouth first, Mouth second) {
        // Only the first face of each component decides space, axis and plane distance, and
        // getFirst throws on a component with no faces. The absolute dot product lets opposite
        // normals alias too. Overlapping faces on x = 4 and x = 5 alias; faces on x = 4 and x =
        // 5.5 do not.
        PhysicalApertureResolver.Face a = first.component().faces().getFirst().face();
        PhysicalApertureResolver.Face b = second.component().faces().getFirst().face();
        if (!a.acousticSpaceId().equals(b.acousticSpaceId())
                || a.axis() != b.axis()
                || Math.abs(a.coordinate() - b.coordinate()) > 1.00001
                || Math.abs(first.component().effectiveNormal().dot(second.component().effectiveNormal())) < 0.99) {
            return false;
        }
        return first.component().faces().stream().anyMatch(x ->
                second.component().faces().stream().anyMatch(y ->
                        Math.min(x.face().maxU(), y.face().maxU()) - Math.max(x.face().minU(), y.face().minU()) > EPS
                                && Math.min(x.face().maxV(), y.face().maxV()) - Math.max(x.face().minV(), y.face().minV()) > EPS));
    }

    /// True when the mouth is authorized and one of its faces, within about
    /// one block along the axis, contains the candidate face.
    static boolean coversTransition(
            Mouth mouth,
            MultipathRouteSearch.PhysicalFaceSnapshot candidate
    ) {
        // Unlike cuts, any unauthorized proof excludes the mouth here, and the candidate may lie
        // on a parallel plane up to one block away.
        return mouth.exteriorProof().authorized()
                && mouth.component().faces().stream().anyMatch(patch -> {
                    PhysicalApertureResolver.Face face = patch.face();
                    return face.acousticSpaceId().equals(candidate.acousticSpaceId())
                            && face.axis() == candidate.axis()
                            && Math.abs(face.coordinate() - candidate.coordinate()) <= 1.00001
                            && candidate.minU() >= face.minU() - EPS
                            && candidate.maxU() <= face.maxU() + EPS
                            && candidate.minV() >= face.minV() - EPS
                            && candidate.maxV() <= face.maxV() + EPS;
                });
    }

    static PhysicalApertureResolver.Face physicalFace(
            MultipathRouteSearch.PhysicalFaceSnapshot face
    ) {
        // Field-for-field copy of the snapshot face into the resolver's face type.
        return new PhysicalApertureResolver.Face(
                face.stableKey(), face.acousticSpaceId(), face.directionFromNode(), face.direction(),
                face.axis(), face.coordinate(), face.minU(), face.maxU(), face.minV(), face.maxV(),
                face.area(), face.supportMask(), face.crossSpace());
    }

    /**
     * Collar sampler shared by all of a Job's inspections; begin must run before each portal. A
     * failed lookup clears available and stores its kind in failure, and a later failure
     * overwrites an earlier one.
     */
    private static final class Probe {
        final AcousticScene scene;
        final MultipathStructuralTopologyCache.WorkSession work;
        /**
         * Distinct block positions of sampled points, in sampling order, recorded only for samples
         * that passed the coverage check; cleared for each portal.
         */
        final Set<BlockPos> collar = new LinkedHashSet<>();
        String space;
        boolean available;
        String failure;
        /**
         * Counts samples that passed the coverage check across all portals of the job; begin never
         * resets it.
         */
        int lookups;
        /**
         * Throat sample at the first reentrant depth, or null.
         */
        Vec3 receivingPoint;

        Probe(AcousticScene scene, MultipathStructuralTopologyCache.WorkSession work) {
            this.scene = scene;
            this.work = work;
        }

        void begin(String space) {
            this.space = space;
            this.available = true;
            this.failure = "none";
            this.collar.clear();
            this.receivingPoint = null;
        }

        boolean solid(Vec3 local) {
            // Each failure returns false, so a caller must check available before reading false as
            // open space.
            Vec3 world = scene.toWorldPosition(space, local);
            if (world == null) {
                available = false;
                failure = "host_projection";
                return false;
            }
            AcousticBlockRef ref = scene.blockAt(world);
            if (ref == null) {
                available = false;
                failure = "block_lookup";
                return false;
            }
            Vec3 actual = scene.toLocalPosition(ref, world);
            if (!scene.isSegmentAuthoritative(world, world)) {
                available = false;
                failure = "block_coverage:" + ref.space().acousticId() + ":" + ref.pos();
                return false;
            }
            // The collar records the block containing the local sample point, not the world block.
            collar.add(BlockPos.containing(local));
            lookups++;
            // The topology is fetched first, then its availability is checked; an unavailable
            // topology makes the probe unavailable instead of being used.
            CollisionShapeTopology.Topology topology = work.topology(ref);
            if (!work.topologyAvailable(ref)) {
                available = false;
                failure = "collision_lookup:" + ref.pos();
                return false;
            }
            // Solid means no component of the block's collision topology contains the sample,
            // measured from the block's lower corner.
            return topology.componentContaining(actual.subtract(Vec3.atLowerCornerOf(ref.pos()))) == null;
        }
    }
}
