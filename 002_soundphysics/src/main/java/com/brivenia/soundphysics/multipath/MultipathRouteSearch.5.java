/*
 * Runs a resumable search over the open air inside blocks, starting from the listener's anchor
 * component, and turns what it finds into a geometry snapshot. Each call to GeometryJob.step does
 * one bounded unit of work, so callers call it repeatedly until done is set. Node expansion walks
 * neighbours breadth-first and records nodes, edges, opening faces and edges cut off by distance
 * or node limits. Some faces start a collar probe, which blocks expansion until it finishes and
 * may add a mouth and seal faces. Snapshots are then built in slices, first the physical graph and
 * then the finite-portal relation, and each slice has an item budget.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
     * Expansion visits directions in this order, so it fixes node indices, edge order and
     * opening-face order. The directionOrdinal stored on a node is Direction.ordinal(), not a
     * position in this array.
     */
    private static final Direction[] NEIGHBORS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN
    };

    /**
     * Key for the visited map, so each component reached from several parents is stored as a node
     * only once.
     */
    private record ComponentKey(String acousticSpaceId, BlockPos pos, int componentId) {
    }

    /**
     * The root uses parentIndex -1, a null incoming face, directionOrdinal -1 and zero depth,
     * bends and length. Every child adds one to depth, its bend increment to bends, and the
     * centre-to-centre distance to pathLength.
     */
    private record Node(ComponentKey key, AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component,
                        Vec3 worldCenter, int parentIndex, @Nullable OpeningFaceKey incomingFace,
                        byte directionOrdinal, int depth, int bends, double pathLength) {
    }

    /**
     * Indices point into GeometryJob.nodes. worldDirection is the unit vector between the centres,
     * or Vec3.ZERO when length is at most 1e-12.
     */
    private record GraphEdge(int fromIndex, int toIndex, OpeningFaceKey face, Vec3 worldDirection, double length) {
    }

    /**
     * The candidate here was never added to nodes or visited: it lay beyond maxDistance or was
     * found after the node limit.
     */
    private record UnresolvedGraphEdge(int fromIndex, Node candidate, OpeningFaceKey face) {
    }

    record PhysicalFaceSnapshot(String stableKey, String acousticSpaceId, int directionFromNode, Direction direction,
                                Direction.Axis axis, double coordinate, double minU, double maxU, double minV,
                                double maxV, double area, int supportMask, boolean crossSpace, Vec3 worldOrigin,
                                Vec3 worldU, Vec3 worldV) {
    }

    private record PathLabel(int nodeIndex, @Nullable PathLabel parent, @Nullable OpeningFaceKey incomingFace,
                             @Nullable Vec3 incomingWorldDirection, double pathLength, double bottleneckArea,
                             int bends, long stableHash) {
    }

    private record Transition(AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component, Vec3 worldCenter,
                              Vec3 worldFace, Vec3 localFace, CollisionShapeTopology.FacePatch patch, double area,
                              boolean crossSpace) {
    }

    private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate) {
        /**
         * Faces facing EAST, UP or SOUTH lie on the far side of the block, so one is added to the
         * coordinate. For example, block x=5 facing EAST and block x=6 facing WEST both give plane
         * x=6, which makes a shared face produce one key from either side.
         */
        static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
            int coordinate = switch (direction.getAxis()) {
                case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
                case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
                case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
            };
            // The space id is part of the key, so matching coordinates in different acoustic
            // spaces stay distinct.
            return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
        }
    }

    /**
     * Used as the map key that merges the same opening when several nodes reach it.
     */
    private record OpeningFaceKey(PortalPlaneKey plane, PortalPatch patch) {
    }

    private record OpeningFace(OpeningFaceKey key, int nodeIndex, AcousticBlockRef ref, Vec3 localPosition,
                               Vec3 worldPosition, Direction direction, double area, PortalPatch patch,
                               int supportMask, String fromSpace, String toSpace, boolean crossSpace) {
    }

    private record PortalComponent(String stableId, AcousticBlockRef ref, PortalPlaneKey plane, Vec3 localPosition,
                                   Vec3 worldPosition, Direction localNormal, double area, double listenerPathLength,
                                   Vec3 listenerAnchorWorldPosition, Vec3 listenerAnchorLocalPosition,
                                   int representativeNodeIndex, double minU, double maxU, double minV, double maxV,
                                   List<PortalPatch> patches, List<String> boundarySpaces, List<String> participatingSpaces,
                                   @Nullable PathLabel pathLabel) {
        /**
         * Immutable copies keep the record unaffected by later changes to the caller's lists.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    static final class GeometryJob {
        final Request request;
        final Settings settings;
        final MultipathStructuralTopologyCache.WorkSession structuralWork;
        final MultipathPortalDiagnostics.Collector diagnostics;
        /**
         * Its snapshot is copied into each GeometrySnapshot when the relation phase starts.
         */
        final Counter rejections = new Counter();
        final ArrayList<Node> nodes = new ArrayList<>();
        /**
         * Holds indices into nodes. removeFirst and addLast make it FIFO, so nodes are expanded in
         * order of discovery.
         */
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        final Map<ComponentKey, Integer> visited = new HashMap<>();
        final ArrayList<GraphEdge> graphEdges = new ArrayList<>();
        final LinkedHashSet<String> traversedSpaces = new LinkedHashSet<>();
        final ArrayList<OpeningFace> traversableFaces = new ArrayList<>();
        /**
         * Maps an opening key to its position in traversableFaces. Insertion order keeps face
         * order stable across runs.
         */
        final Map<OpeningFaceKey, Integer> openingFaceIndices = new LinkedHashMap<>();
        /**
         * Indices of nodes that had at least one child dropped because nodes had reached
         * settings.maxNodes().
         */
        final Set<Integer> frontierNodeIndices = new LinkedHashSet<>();
        final ArrayList<UnresolvedGraphEdge> unresolvedGraphEdges = new ArrayList<>();
        boolean nodeExhausted;
        boolean done;
        long workNanos;
        GeometrySnapshot geometry;
        int phase;
        List<PortalComponent> portals = new ArrayList<>();
        Map<OpeningFaceKey, PortalComponent> portalsByFace;
        /**
         * Holds at most eight mouths. Entries are only added or replaced, never removed.
         */
        final List<FinitePortalStructure.Mouth> acquired = new ArrayList<>();
        /**
         * Stable keys of the transition faces of every authorized successor mouth. Expansion skips
         * openings with these keys and drops queued nodes that entered through them.
         */
        final Set<String> sealedFaces = new HashSet<>();
        final List<FinitePortalCollarJob> completedProbes = new ArrayList<>();
        FinitePortalCollarJob acquisition;
        /**
         * Counts probes started. New probes stop once it reaches settings.maxCandidates().
         */
        int acquisitionAttempts;
        /**
         * Set when acquired gains or replaces a mouth. The next step then builds a non-final
         * snapshot before any further discovery.
         */
        boolean certificatePending;
        /**
         * Holds an intermediate snapshot that a listener-reachable authorized mouth has already
         * certified.
         */
        GeometrySnapshot pendingPublication;

        long componentNanos;
        long graphNanos;
        long relationNanos;
        long listenerShellNanos;

        static final int PUBLICATION_ITEMS_PER_STEP = 256;

        static final int RELATION_ITEMS_PER_STEP = 1024;

        /**
         * The total item budget for one step, shared by the graph slice and the relation slice
         * that follows it.
         */
        final int publicationItemsPerStep;

        final int relationItemsPerStep;

        private SnapshotBuild snapshotBuild;

        int lastPublicationItems;

        long publicationItems;

        private long completedSnapshotItems;

        long accountedDiscardedItems;

        boolean discardReported;

        /**
         * While a build runs, this is the graph total plus the relation total (zero before the
         * relation exists). Otherwise it is the last completed count, or zero when nothing is
         * pending and the job is not done.
         */
        long pendingSnapshotItems() { return snapshotBuild == null ? pendingPublication == null && !done ? 0 : completedSnapshotItems : snapshotBuild.graph.totalItems + (snapshotBuild.relation == null ? 0 : snapshotBuild.relation.totalItems); }

        /**
         * Clears the completed count so the same snapshot is not counted twice.
         */
        void acknowledgePublication() { completedSnapshotItems = 0; }

        /**
         * Checks conditions in the same order as step's branches, so the label names the work the
         * next call will do.
         */
        String operationKind() { return snapshotBuild != null ? snapshotBuild.graph.result == null ? "geometry_graph" : "geometry_relation" : certificatePending ? "geometry_publication" : acquisition != null ? acquisition.operationKind() : queue.isEmpty() ? "geometry_publication" : "geometry_node"; }

        GeometryJob(Request request, ListenerGeometryAnchorResolver.Resolution anchor,
                    MultipathStructuralTopologyCache.WorkSession work) {
            // Uses the default budgets of 256 publication items and 1024 relation items.
            this(request, anchor, work, PUBLICATION_ITEMS_PER_STEP, RELATION_ITEMS_PER_STEP);
        }

        GeometryJob(Request request, ListenerGeometryAnchorResolver.Resolution anchor,
                    MultipathStructuralTopologyCache.WorkSession work, int publicationItemsPerStep) {
            // One value serves as both the publication and the relation budget.
            this(request, anchor, work, publicationItemsPerStep, publicationItemsPerStep);
        }

        private GeometryJob(Request request, ListenerGeometryAnchorResolver.Resolution anchor,
                            MultipathStructuralTopologyCache.WorkSession work, int publicationItemsPerStep,
                            int relationItemsPerStep) {
            // Only the publication budget is checked here. The relation budget is stored as given.
            if (publicationItemsPerStep <= 0)
                throw new IllegalArgumentException("positive publication slice required");
            this.publicationItemsPerStep = publicationItemsPerStep;
            this.relationItemsPerStep = relationItemsPerStep;
            // Rebuilds the request from the scene, the listener position (passed in both position
            // slots and as a one-element list weighted 1.0), settings, the diagnostics flag and
            // qualification mode. The three flags are false and the exterior context is
            // unauthorized, so any other data in the incoming request is dropped.
            this.request = new Request(request.scene(), request.listenerPosition(), request.listenerPosition(),
                    List.of(request.listenerPosition()), false, false, false, request.settings(), null, List.of(),
                    List.of(1.0), request.detailedDiagnostics(), request.qualificationMode(),
                    ExteriorApertureContext.unauthorized());
            settings = request.settings();
            structuralWork = work;
            diagnostics = MultipathPortalDiagnostics.collector(request.detailedDiagnostics());
            // With no resolved anchor or a zero node budget the job is done at once with no nodes,
            // and geometry stays null.
            if (anchor == null || !anchor.resolved() || settings.maxNodes() <= 0) {
                done = true;
                return;
            }
            // The root becomes index 0, is queued, and is registered as visited before any
            // expansion.
            Node first = nodeFor(request.scene(), anchor.anchorRef(), anchor.component(), -1, null, (byte) -1, 0, 0, 0.0);
            nodes.add(first);
            queue.add(0);
            visited.put(first.key(), 0);
            traversedSpaces.add(anchor.anchorRef().space().acousticId());
        }

        /**
         * Branches are tried in priority order: an active or pending snapshot, then an active
         * probe, then one queued node, then the final snapshot. Each call performs only the first
         * branch that applies, and workNanos grows in the finally block even when a slice throws.
         */
        void step() {
            // Reset first, so callers see only the items published by this call.
            lastPublicationItems = 0;
            if (done) return;
            long started = System.nanoTime();
            try {
                // A certificate starts a non-final build (discoveryComplete false), and its first
                // slice runs in the same call.
                if (snapshotBuild != null || certificatePending) {
                    if (snapshotBuild == null) {
                        certificatePending = false;
                        snapshotBuild = prepareSnapshot(false);
                    }
                    advanceSnapshot();
                    return;
                }
                // An active probe blocks node expansion. It advances one step per call until done.
                if (acquisition != null) {
                    acquisition.step();
                    if (acquisition.done) {
                        if (acquisition.successor != null) {
                            FinitePortalStructure.Mouth mouth = acquisition.successor;
                            int alias = -1;
                            for (int index = 0; index < acquired.size(); index++)
                                if (FinitePortalStructure.serialAlias(acquired.get(index), mouth)) {
                                    alias = index;
                                    break;
                                }
                            // Keep at most eight mouths; an authorized mouth replaces an unauthorized alias.
                            if (alias < 0 && acquired.size() < 8) {
                                acquired.add(mouth);
                                certificatePending = true;
                            } else if (alias >= 0 && !acquired.get(alias).exteriorProof().authorized()
                                    && mouth.exteriorProof().authorized()) {
                                acquired.set(alias, mouth);
                                certificatePending = true;
                            }
                            // Faces are sealed for any authorized successor, even when the alias
                            // rule did not store the mouth.
                            if (mouth.exteriorProof().authorized())
                                mouth.surfaceGraph().transitions()
                                        .forEach(edge -> sealedFaces.add(edge.face().stableKey()));
                        }
                        // Finished probes are kept so later candidates they cover are not probed
                        // again. Those without a successor become failure observations for the
                        // relation.
                        completedProbes.add(acquisition);
                        acquisition = null;
                    }
                    return;
                }
                if (!queue.isEmpty()) {
                    int nodeIndex = queue.removeFirst();
                    Node node = nodes.get(nodeIndex);
                    // A node queued before its incoming face was sealed is dropped without
                    // expansion, but it stays in nodes and its edge stays in graphEdges.
                    if (node.incomingFace() != null && !sealedFaces.isEmpty()
                            && sealedFaces.contains(physicalFaceKey(node.incomingFace())))
                        return;
                    for (Direction direction : NEIGHBORS) {
                        List<Transition> transitions = transitions(request.scene(), node.ref(), node.component(),
                                direction, structuralWork);
                        for (Transition transition : transitions) {
                            traversedSpaces.add(transition.ref().space().acousticId());
                            // Bits of the boundary around this node's face. At least two set bits
                            // on either side are needed before a probe is considered.
                            int supportMask = boundarySupportMask(node.ref(), direction, structuralWork);
                            OpeningFace opening = openingFace(nodeIndex, node, direction, transition, supportMask);
                            // A sealed opening produces no opening record, edge or node.
                            if (!sealedFaces.isEmpty()
                                    && sealedFaces.contains(physicalFaceKey(opening.key())))
                                continue;
                            int outerSupport = boundarySupportMask(transition.ref(), direction, structuralWork);
                            // Only one probe can run at a time. After one starts, the rest of this
                            // node's transitions are still processed, but none can start another
                            // probe.
                            if (acquisition == null && acquisitionAttempts < settings.maxCandidates()
                                    && (Integer.bitCount(supportMask) >= 2 || Integer.bitCount(outerSupport) >= 2)) {
                                // The block behind the node, opposite the travel direction. Its
                                // mask shows whether the support is new at this face.
                                AcousticBlockRef behind = new AcousticBlockRef(node.ref().space(),
                                        node.ref().pos().relative(direction.getOpposite()));
                                int innerSupport = boundarySupportMask(behind, direction, structuralWork);
                                PhysicalFaceSnapshot prospective = physicalFaceSnapshot(request.scene(), opening);
                                // A probe starts only when the support here differs from the block
                                // behind or from the far side and a face snapshot exists. The
                                // transition must also change space or have a local passage beyond
                                // it. Finally, no stored mouth or finished probe may already cover
                                // the face.
                                if (((supportMask & ~innerSupport) != 0 || supportMask != outerSupport)
                                && prospective != null && (!transition.ref().space().acousticId()
                                        .equals(node.ref().space().acousticId())
                                        || anyLocalPassage(transition.ref(), direction, structuralWork))
                                && acquired.stream().noneMatch(mouth -> FinitePortalStructure.coversTransition(mouth, prospective))
                                && completedProbes.stream().noneMatch(probe -> probe.covers(prospective))) {
                                    acquisitionAttempts++;
                                    acquisition = acquireCollar(request, node, opening, prospective, structuralWork);
                                }
                            }
                            // The first sighting stores the opening. Later sightings of the same
                            // key are merged into the stored entry at the same index.
                            Integer openingIndex = openingFaceIndices.get(opening.key());
                            if (openingIndex == null) {
                                openingFaceIndices.put(opening.key(), traversableFaces.size());
                                traversableFaces.add(opening);
                            } else {
                                opening = mergeOpeningFace(nodes, traversableFaces.get(openingIndex), opening);
                                traversableFaces.set(openingIndex, opening);
                            }
                            double edgeLength = node.worldCenter().distanceTo(transition.worldCenter());
                            // Bends grow by the increment between the parent's stored direction
                            // and this one. For example, a parent with pathLength 2.0 and an edge
                            // of 1.0 gives a candidate of 3.0.
                            Node candidate = nodeFor(request.scene(), transition.ref(), transition.component(), nodeIndex,
                                    opening.key(), (byte) direction.ordinal(), node.depth() + 1,
                                    node.bends() + bendIncrement(node.directionOrdinal(), direction),
                                    node.pathLength() + edgeLength);
                            // Tested before the visited lookup. An out-of-range candidate only
                            // adds an unresolved edge and is never queued.
                            if (candidate.worldCenter().distanceTo(request.listenerPosition()) > settings.maxDistance()) {
                                unresolvedGraphEdges.add(new UnresolvedGraphEdge(nodeIndex, candidate, opening.key()));
                                continue;
                            }
                            Integer existingIndex = visited.get(candidate.key());
                            Vec3 edgeWorldDirection = edgeLength <= 1e-12 ? Vec3.ZERO
                                    : transition.worldCenter().subtract(node.worldCenter()).scale(1.0 / edgeLength);
                            // An already visited component gets only an extra edge. Its depth,
                            // bends and pathLength keep the values from its first, breadth-first
                            // discovery.
                            if (existingIndex != null) {
                                graphEdges.add(new GraphEdge(nodeIndex, existingIndex, opening.key(),
                                        edgeWorldDirection, edgeLength));
                                continue;
                            }
                            // At the limit the parent is marked as frontier and the edge kept as
                            // unresolved, so the snapshot still knows that geometry continues past
                            // this point.
                            if (nodes.size() >= settings.maxNodes()) {
                                nodeExhausted = true;
                                frontierNodeIndices.add(nodeIndex);
                                unresolvedGraphEdges.add(new UnresolvedGraphEdge(nodeIndex, candidate, opening.key()));
                                continue;
                            }
                            // The index is taken before the add, so visited, nodes and graphEdges
                            // agree on it.
                            int candidateIndex = nodes.size();
                            visited.put(candidate.key(), candidateIndex);
                            nodes.add(candidate);
                            graphEdges.add(new GraphEdge(nodeIndex, candidateIndex, opening.key(), edgeWorldDirection,
                                    edgeLength));
                            queue.addLast(candidateIndex);
                        }
                    }
                    return;
                }
                // Reached only with an empty queue, no probe and nothing pending. This build is
                // final (discoveryComplete true).
                snapshotBuild = prepareSnapshot(true);
                advanceSnapshot();
            } finally {
                workNanos += System.nanoTime() - started;
            }
        }

        /**
         * Item counts are recorded in the finally block, so a throwing slice still reports the
         * items it processed.
         */
        private void advanceSnapshot() {
            SnapshotBuild build = snapshotBuild;
            try {
                build.step();
            } finally {
                lastPublicationItems = build.lastItems;
                publicationItems += build.lastItems;
            }
            // Stays null until the relation phase has a result.
            GeometrySnapshot current = build.completed();
            if (current == null) return;
            completedSnapshotItems = build.graph.totalItems + build.relation.totalItems;
            // A final build publishes geometry and ends the job.
            if (build.discoveryComplete) {
                geometry = current;
                done = true;
            } else {
                // An intermediate snapshot is kept only if the listener side is complete and some
                // authorized mouth is among the listener's mouths. Otherwise it is dropped and
                // discovery resumes on the next call.
                FinitePortalStructure.Result finite = current.finiteStructure();
                if (finite.listenerComplete() && finite.mouths().stream()
                        .anyMatch(mouth -> mouth.exteriorProof().authorized()
                                && finite.listenerMouthIds().contains(mouth.component().structuralApertureId())))
                    pendingPublication = current;
            }
            // Clearing the build lets step fall through to probes and expansion again.
            snapshotBuild = null;
            phase = 0;
        }

        /**
         * Builds one portal for each acquired mouth, anchored at the listener node nearest to it.
         * The plane uses the first face's axis and rounded coordinate, and listenerPathLength is
         * the node's path plus the straight distance to the mouth anchor. For example, 3.0 plus
         * 1.5 gives 4.5.
         */
        private SnapshotBuild prepareSnapshot(boolean discoveryComplete) {
            phase = 1;
            long phaseStart = System.nanoTime();
            List<PortalComponent> measured = new ArrayList<>();
            for (FinitePortalStructure.Mouth mouth : acquired) {
                PhysicalApertureResolver.Component component = mouth.component();
                PhysicalApertureResolver.Face first = component.faces().getFirst().face();
                int nearest = nearestListenerNode(mouth, nodes);
                Node node = nodes.get(nearest);
                Vec3 anchor = component.listenerMouthAnchor();
                Vec3 worldAnchor = request.scene().toWorldPosition(component.acousticSpaceId(), anchor);
                List<PortalPatch> patches = component.faces().stream()
                        .map(face -> new PortalPatch(face.face().minU(), face.face().maxU(), face.face().minV(),
                                face.face().maxV()))
                        .toList();
                measured.add(new PortalComponent(mouth.rawId(), node.ref(),
                        new PortalPlaneKey(component.acousticSpaceId(), first.axis(),
                                (int) Math.round(first.coordinate())),
                        anchor, worldAnchor,
                        component.faces().getFirst().listenerNormal(), component.physicalArea(),
                        node.pathLength() + node.worldCenter().distanceTo(worldAnchor), node.worldCenter(),
                        request.scene().toLocalPosition(node.ref(), node.worldCenter()), nearest,
                        patches.stream().mapToDouble(PortalPatch::minU).min().orElseThrow(),
                        patches.stream().mapToDouble(PortalPatch::maxU).max().orElseThrow(),
                        patches.stream().mapToDouble(PortalPatch::minV).min().orElseThrow(),
                        patches.stream().mapToDouble(PortalPatch::maxV).max().orElseThrow(),
                        patches, List.of(component.acousticSpaceId()),
                        List.of(component.acousticSpaceId()), null));
            }
            // A first index of portals without path labels lets fifoPathLabel consult the portals
            // while labels are computed.
            portalsByFace = indexPortalsByFace(measured);
            List<PortalComponent> paths = new ArrayList<>();
            for (PortalComponent portal : measured)
                paths.add(new PortalComponent(portal.stableId(), portal.ref(), portal.plane(), portal.localPosition(),
                        portal.worldPosition(), portal.localNormal(), portal.area(), portal.listenerPathLength(),
                        portal.listenerAnchorWorldPosition(), portal.listenerAnchorLocalPosition(),
                        portal.representativeNodeIndex(), portal.minU(), portal.maxU(), portal.minV(), portal.maxV(),
                        portal.patches(), portal.boundarySpaces(), portal.participatingSpaces(),
                        fifoPathLabel(portal.representativeNodeIndex(), nodes, portalsByFace)));
            // The portals are rebuilt with their labels and reindexed, so portals and
            // portalsByFace refer to the same objects.
            portals = List.copyOf(paths);
            portalsByFace = indexPortalsByFace(portals);
            componentNanos += System.nanoTime() - phaseStart;
            return new SnapshotBuild(discoveryComplete);
        }

        /**
         * The graph builder captures the job's live collections when the build is created. step
         * returns from the snapshot branch before any expansion, so they do not change while the
         * build runs.
         */
        private final class SnapshotBuild {
            final boolean discoveryComplete;
            final PhysicalGraphBuilder graph = new PhysicalGraphBuilder(request.scene(), nodes, graphEdges,
                    traversableFaces, portalsByFace, portals, frontierNodeIndices, unresolvedGraphEdges);
            FinitePortalStructure.Relation relation;
            private GeometrySnapshot snapshot;
            int lastItems;

            SnapshotBuild(boolean discoveryComplete) {
                this.discoveryComplete = discoveryComplete;
            }

            /**
             * Runs the graph phase first with the full publication budget. The relation phase runs
             * in the same call only if the graph finished with budget left over.
             */
            void step() {
                lastItems = 0;
                long phaseStart = System.nanoTime();
                if (graph.result == null) {
                    try {
                        graph.step(publicationItemsPerStep);
                    } finally {
                        lastItems = graph.lastItems;
                        graphNanos += System.nanoTime() - phaseStart;
                    }
                    if (graph.result == null || lastItems == publicationItemsPerStep) return;
                }
                // If the graph spent nothing this call, the relation gets its full budget.
                // Otherwise it gets the smaller of its budget and what remains. For example, 256 -
                // 200 leaves 56, against 1024.
                int remaining = lastItems == 0 ? relationItemsPerStep
                        : Math.min(relationItemsPerStep, publicationItemsPerStep - lastItems);
                phaseStart = System.nanoTime();
                // The snapshot and relation job are created once, on the first relation slice. The
                // snapshot takes counts, cache stats and workNanos as they stand before this
                // call's time is added.
                if (snapshot == null) {
                    MultipathStructuralTopologyCache.Stats stats = structuralWork.stats();
                    snapshot = new GeometrySnapshot(portals, portalsByFace, nodes.size(), acquired.size(), nodeExhausted,
                            false, rejections.snapshot(), List.copyOf(traversedSpaces), traversedSpaces.size() > 1,
                            saturatedInt(stats.topologyLookupHits()), saturatedInt(stats.topologyLookupMisses()),
                            diagnostics.snapshotWithoutCandidates(), workNanos, graph.result);
                    graphNanos += System.nanoTime() - phaseStart;
                    phaseStart = System.nanoTime();
                    // Only probes that ended without a successor are passed to the relation, as
                    // observations carrying their state, reason, tiles and area.
                    relation = FinitePortalStructure.relateJob(request, graph.result, acquired,
                            completedProbes.stream()
                                    .filter(probe -> probe.successor == null)
                                    .map(probe -> new FinitePortalStructure.Observation(probe.previous.rawId(),
                                            probe.state, probe.reason, probe.tiles,
                                            probe.previous.component().physicalArea()))
                                    .toList(),
                            discoveryComplete);
                }
                long shellBefore = relation.shellNanos;
                try {
                    relation.step(remaining);
                    // The finite structure is attached only once the relation finishes, which is
                    // also when completed() stops returning null.
                    if (relation.result != null) snapshot.finiteStructure = relation.result;
                } finally {
                    lastItems += relation.lastItems;
                    relationNanos += System.nanoTime() - phaseStart;
                    // Only the shell time spent during this slice is added.
                    listenerShellNanos += relation.shellNanos - shellBefore;
                }
            }
            GeometrySnapshot completed() { return relation != null && relation.result != null ? snapshot : null; }
        }
    }

}
