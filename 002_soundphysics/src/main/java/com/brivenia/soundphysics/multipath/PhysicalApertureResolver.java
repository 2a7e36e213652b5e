/*
 * Finds the smallest total face area of candidate transitions that cuts the listener node off from
 * every exterior terminal node in a corridor graph. It then groups the chosen faces into aperture
 * components. resolve checks the request and its budgets, then measures hop distance from the
 * exterior terminals to limit which candidates may be cut. It runs a bounded breadth-first max
 * flow into an extra super-sink and reads the cut from residual reachability. The cut is rejected
 * if it crosses a non-candidate edge, has no shell support, or is not unique. Each failure returns
 * an unavailable Result with a reason string and Diagnostics; the first failing check decides the
 * reason.
 */
package com.brivenia.soundphysics.multipath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class PhysicalApertureResolver {
	/**
	 * Size budgets; a corridor above the node or transition limit is rejected before any graph
	 * work is done.
	 */
	static final int MAX_CORRIDOR_NODES = 256;
	static final int MAX_CORRIDOR_TRANSITIONS = 512;
	static final int MAX_CANDIDATE_TRANSITIONS = 128;
	static final int MAX_RETURNED_COMPONENTS = 4;
	static final int MAX_STORED_MOUTH_FACES = 64;
	/**
	 * Caps the sample points per component, filled with each face's center followed by its inset
	 * corners.
	 */
	static final int MAX_ATTACHMENT_SAMPLES = 8;
	/**
	 * Largest number of augmenting paths maxFlow may push before it stops and reports the budget
	 * as exhausted.
	 */
	static final int MAX_SOLVER_AUGMENTATIONS = 256;
	/**
	 * A candidate transition qualifies only if its nearer endpoint is at most this many hops from
	 * an exterior terminal.
	 */
	static final int MAX_SEPARATOR_DISTANCE_FROM_EXTERIOR = 6;
	/**
	 * Shared tolerance for residual capacities, geometric overlap and near-zero areas or normals.
	 */
	private static final double EPSILON = 1.0E-9;

	private PhysicalApertureResolver() {
	}

	static Result resolve(Request request) {
		if (request == null || request.nodes().isEmpty() || request.transitions().isEmpty() || request.exteriorTerminalNodes().isEmpty())
			return Result.unavailable("physical_corridor_unavailable", Diagnostics.empty());
		if (request.providerLookupFailed())
			return Result.unavailable("provider_lookup_failure", Diagnostics.forRequest(request, false, false, 0, 0, 0));
		if (request.nodes().size() > MAX_CORRIDOR_NODES || request.transitions().size() > MAX_CORRIDOR_TRANSITIONS)
			return Result.unavailable("physical_solver_corridor_budget_exhausted", Diagnostics.forRequest(request, false, true, 0, 0, 0));
		// Maps caller node indices to dense indices 0..n-1 in ascending index order; for example,
		// nodes 7, 3 and 12 become 3→0, 7→1 and 12→2. The dense index is used to address arrays
		// and flow-network slots.
		Map<Integer, Integer> denseByNode = new LinkedHashMap<>();
		request.nodes().stream().sorted(Comparator.comparingInt(Node::index)).forEach(node -> denseByNode.put(node.index(), denseByNode.size()));
		Integer source = denseByNode.get(request.listenerNodeIndex());
		if (source == null)
			return Result.unavailable("listener_terminal_outside_corridor", Diagnostics.forRequest(request, false, false, 0, 0, 0));
		// Terminals that are not corridor nodes are dropped. Sorting them keeps the order of the
		// sink set the same between runs.
		Set<Integer> sinks = new LinkedHashSet<>();
		request.exteriorTerminalNodes().stream().sorted().forEach(node -> {
			Integer dense = denseByNode.get(node);
			if (dense != null)
				sinks.add(dense);
		});
		// The listener must not be a terminal itself, because otherwise no cut could separate
		// them.
		if (sinks.isEmpty() || sinks.contains(source))
			return Result.unavailable("exterior_terminal_unavailable", Diagnostics.forRequest(request, false, false, 0, 0, 0));
		// A single flagged node rejects the whole request, before any distance or flow work.
		boolean frontierTouched = request.nodes().stream().anyMatch(Node::frontierTouched);
		if (frontierTouched)
			return Result.unavailable("artificial_frontier_touched", Diagnostics.forRequest(request, true, false, 0, 0, 0));
		// Sorting by stable key makes edge insertion, flow paths and face selection independent of
		// the input list order.
		List<Transition> transitions = request.transitions().stream().sorted(Comparator.comparing(Transition::stableKey)).toList();
		// Nodes with no path to a terminal keep Integer.MAX_VALUE here, so they can never satisfy
		// the distance limit below.
		int[] exteriorDistance = exteriorDistances(denseByNode.size(), denseByNode, transitions, sinks);
		ArrayList<Transition> cuttable = new ArrayList<>();
		double candidateCapacity = 0.0;
		for (Transition transition : transitions) {
			Integer a = denseByNode.get(transition.firstNode());
			Integer b = denseByNode.get(transition.secondNode());
			if (a == null || b == null)
				continue;
			// The closer endpoint decides: endpoints at 5 and 9 hops give 5, which is within the
			// limit of 6.
			int distance = Math.min(exteriorDistance[a], exteriorDistance[b]);
			if (transition.candidateSeparator() && distance <= MAX_SEPARATOR_DISTANCE_FROM_EXTERIOR) {
				cuttable.add(transition);
				// Running sum of candidate areas, used to size the capacity given to uncuttable
				// edges.
				candidateCapacity += transition.face().area();
			}
		}
		if (cuttable.isEmpty())
			return Result.unavailable("no_shell_supported_cut_transition", Diagnostics.forRequest(request, false, false, 0, 0, 0));
		if (cuttable.size() > MAX_CANDIDATE_TRANSITIONS)
			return Result.unavailable("physical_solver_candidate_budget_exhausted", Diagnostics.forRequest(request, false, true, cuttable.size(), 0, 0));
		Set<String> cuttableKeys = cuttable.stream().map(Transition::stableKey).collect(Collectors.toCollection(LinkedHashSet::new));
		// Non-candidate edges get a capacity larger than all candidates combined so they are never cut.
		double infinite = Math.max(1.0, candidateCapacity + 1.0);
		// Transitions with unknown endpoints were skipped above and are skipped again inside the
		// solver.
		FlowResult cut = minimumCut(denseByNode.size(), denseByNode, transitions, source, sinks, cuttableKeys, infinite);
		if (cut.budgetExhausted())
			return Result.unavailable("physical_solver_augmentation_budget_exhausted", Diagnostics.forRequest(request, false, true, cuttable.size(), 0, cut.augmentations()));
		// Fails when any terminal is still reachable from the listener in the final residual
		// graph.
		if (!cut.sinkSeparated())
			return Result.unavailable("no_complete_separating_frontier", Diagnostics.forRequest(request, false, false, cuttable.size(), 0, cut.augmentations()));
		LinkedHashMap<String, ResolvedFace> selectedFaces = new LinkedHashMap<>();
		boolean uncuttableCrossing = false;
		// Transitions whose two endpoints fall on different sides of the listener-side node set
		// are the ones the cut crosses.
		for (Transition transition : transitions) {
			Integer a = denseByNode.get(transition.firstNode());
			Integer b = denseByNode.get(transition.secondNode());
			if (a == null || b == null || cut.sourceSide()[a] == cut.sourceSide()[b])
				continue;
			if (!cuttableKeys.contains(transition.stableKey())) {
				uncuttableCrossing = true;
				continue;
			}
			// The endpoint on the listener side becomes the listener node. The face direction is
			// flipped unless directionFromNode is that node, so the stored normal is always
			// expressed relative to the listener side.
			int listener = cut.sourceSide()[a] ? transition.firstNode() : transition.secondNode();
			int exterior = listener == transition.firstNode() ? transition.secondNode() : transition.firstNode();
			Direction normal = listener == transition.face().directionFromNode() ? transition.face().direction() : transition.face().direction().getOpposite();
			// Dedupes by geometry: two crossing transitions with the same physical face key keep
			// only the first in stable-key order.
			selectedFaces.putIfAbsent(transition.face().physicalFaceKey(), new ResolvedFace(transition.face(), listener, exterior, normal));
		}
		// A cut is only accepted when every crossing edge is a candidate; one uncuttable crossing
		// rejects the result.
		if (uncuttableCrossing)
			return Result.unavailable("separator_depends_on_uncuttable_corridor_edge", Diagnostics.forRequest(request, false, false, cuttable.size(), selectedFaces.size(), cut.augmentations()));
		if (selectedFaces.isEmpty())
			return Result.unavailable("empty_physical_cut", Diagnostics.forRequest(request, false, false, cuttable.size(), selectedFaces.size(), cut.augmentations()));
		// At least one selected face must have shell support; the others may lack it.
		if (selectedFaces.values().stream().noneMatch(face -> face.face().shellSupported()))
			return Result.unavailable("cut_component_lacks_shell_support", Diagnostics.forRequest(request, false, false, cuttable.size(), selectedFaces.size(), cut.augmentations()));
		// The minimum cut is unique only if the source-closest and sink-closest cuts cross the same faces.
		Set<String> minimal = crossingCandidateKeys(transitions, denseByNode, cut.sourceSide(), cuttableKeys);
		Set<String> maximal = crossingCandidateKeys(transitions, denseByNode, cut.maximalSourceSide(), cuttableKeys);
		// Compares physical face keys rather than transitions, so two transitions over the same
		// face cannot by themselves make the cut look ambiguous.
		if (!minimal.equals(maximal))
			return Result.unavailable("ambiguous_equal_capacity_separator", Diagnostics.forRequest(request, false, false, cuttable.size(), selectedFaces.size(), cut.augmentations()));
		if (selectedFaces.size() > MAX_STORED_MOUTH_FACES)
			return Result.unavailable("physical_face_storage_budget_exhausted", Diagnostics.forRequest(request, false, true, cuttable.size(), selectedFaces.size(), cut.augmentations()));
		// Faces are grouped only by geometric contact within the same acoustic space, not by graph
		// connectivity.
		List<List<ResolvedFace>> groups = connectedComponents(List.copyOf(selectedFaces.values()));
		if (groups.size() > MAX_RETURNED_COMPONENTS)
			return Result.unavailable("physical_component_budget_exhausted", Diagnostics.forRequest(request, false, true, cuttable.size(), selectedFaces.size(), cut.augmentations()));
		// Collectors.toMap throws IllegalStateException if two nodes share an index.
		Map<Integer, Node> nodeById = request.nodes().stream().collect(Collectors.toMap(Node::index, node -> node));
		ArrayList<Component> components = new ArrayList<>();
		for (List<ResolvedFace> group : groups) {
			// component returns null for a group with no positive area or with mixed spaces, and
			// such groups are dropped.
			Component component = component(request.authorityId(), group, nodeById);
			if (component != null)
				components.add(component);
		}
		// Sorting by structural id gives a stable component order for equal inputs.
		components.sort(Comparator.comparing(Component::structuralApertureId));
		// Only a fully resolved request records cut capacity and component count; every earlier
		// exit leaves them at zero.
		Diagnostics diagnostics = Diagnostics.forRequest(request, false, false, cuttable.size(), selectedFaces.size(), cut.augmentations()).withCut(cut.capacity(), components.size());
		if (components.isEmpty())
			return Result.unavailable("physical_component_unavailable", diagnostics);
		return new Result(true, List.copyOf(components), "resolved_exact_free_face_cut", diagnostics);
	}

	/**
	 * Collects physical face keys of cuttable transitions that cross the given partition;
	 * uncuttable crossings are ignored here. The returned set has no defined order, so it is only
	 * fit for equality checks.
	 */
	private static Set<String> crossingCandidateKeys(List<Transition> transitions, Map<Integer, Integer> denseByNode, boolean[] sourceSide, Set<String> cuttable) {
		LinkedHashSet<String> result = new LinkedHashSet<>();
		for (Transition transition : transitions) {
			if (!cuttable.contains(transition.stableKey()))
				continue;
			Integer a = denseByNode.get(transition.firstNode());
			Integer b = denseByNode.get(transition.secondNode());
			if (a != null && b != null && sourceSide[a] != sourceSide[b])
				result.add(transition.face().physicalFaceKey());
		}
		return Set.copyOf(result);
	}

	/**
	 * Multi-source breadth-first search from all terminals over an undirected adjacency list gives
	 * each dense node its hop count to the nearest terminal. For example, for terminal 0 in the
	 * chain 0-1-2 it gives 0, 1, 2. With unit steps, the first distance a node gets is final, so
	 * the strict comparison stops re-queuing.
	 */
	private static int[] exteriorDistances(int count, Map<Integer, Integer> denseByNode, List<Transition> transitions, Set<Integer> sinks) {
		ArrayList<List<Integer>> graph = new ArrayList<>(count);
		for (int index = 0; index < count; index++)
			graph.add(new ArrayList<>());
		for (Transition transition : transitions) {
			Integer a = denseByNode.get(transition.firstNode());
			Integer b = denseByNode.get(transition.secondNode());
			if (a == null || b == null)
				continue;
			graph.get(a).add(b);
			graph.get(b).add(a);
		}
		int[] distance = new int[count];
		Arrays.fill(distance, Integer.MAX_VALUE);
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int sink : sinks) {
			distance[sink] = 0;
			queue.addLast(sink);
		}
		while (!queue.isEmpty()) {
			int current = queue.removeFirst();
			int nextDistance = distance[current] + 1;
			for (int neighbor : graph.get(current)) {
				if (nextDistance < distance[neighbor]) {
					distance[neighbor] = nextDistance;
					queue.addLast(neighbor);
				}
			}
		}
		return distance;
	}

	/**
	 * Builds the flow network with one slot per dense node plus a super-sink, then solves it. It
	 * returns the listener-side sets of the two extreme minimum cuts.
	 */
	private static FlowResult minimumCut(
			int count,
			Map<Integer, Integer> denseByNode,
			List<Transition> transitions,
			int source,
			Set<Integer> sinks,
			Set<String> cuttable,
			double infinite
	) {
		// All exterior terminals drain into one extra super-sink node.
		int sink = count;
		FlowNetwork network = new FlowNetwork(count + 1);
		for (Transition transition : transitions) {
			Integer a = denseByNode.get(transition.firstNode());
			Integer b = denseByNode.get(transition.secondNode());
			// Self-loop transitions are skipped; they cannot cross a cut and would break
			// addDirected's reverse indexing.
			if (a == null || b == null || a.equals(b))
				continue;
			// A zero or negative area becomes exactly EPSILON, which the residual searches treat
			// as already saturated, so such a face costs nothing to cut.
			double capacity = cuttable.contains(transition.stableKey()) ? Math.max(EPSILON, transition.face().area()) : infinite;
			// Each transition is undirected, so it becomes two directed edges of equal capacity,
			// each with its own zero-capacity reverse.
			network.addDirected(a, b, capacity);
			network.addDirected(b, a, capacity);
		}
		for (int terminal : sinks)
			network.addDirected(terminal, sink, infinite);
		// The flow value equals the total area of the cut when the search finishes within budget.
		MaxFlow flow = network.maxFlow(source, sink, MAX_SOLVER_AUGMENTATIONS);
		// Nodes reachable from the listener in the residual graph form the smallest minimum-cut
		// listener side. Nodes that cannot reach the sink form the largest one.
		boolean[] sourceSide = network.reachableFrom(source);
		boolean[] maximalSourceSide = network.maximalSourceSide(sink);
		// Separation holds only if every terminal lies outside the listener-side set.
		boolean separated = true;
		for (int terminal : sinks)
			separated &= !sourceSide[terminal];
		return new FlowResult(flow.flow(), sourceSide, maximalSourceSide, separated, flow.budgetExhausted(), flow.augmentations());
	}

	/**
	 * Breadth-first grouping where two faces are neighbours if surfacesConnected holds; each step
	 * checks every face, so the cost is quadratic in the face count. Groups appear in the order of
	 * their first unvisited face. Each group is sorted by physical key, then by stable key.
	 */
	private static List<List<ResolvedFace>> connectedComponents(List<ResolvedFace> faces) {
		boolean[] visited = new boolean[faces.size()];
		ArrayList<List<ResolvedFace>> components = new ArrayList<>();
		for (int start = 0; start < faces.size(); start++) {
			if (visited[start])
				continue;
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			ArrayList<ResolvedFace> component = new ArrayList<>();
			visited[start] = true;
			queue.add(start);
			while (!queue.isEmpty()) {
				int current = queue.removeFirst();
				ResolvedFace face = faces.get(current);
				component.add(face);
				for (int other = 0; other < faces.size(); other++) {
					if (!visited[other] && surfacesConnected(face.face(), faces.get(other).face())) {
						visited[other] = true;
						queue.addLast(other);
					}
				}
			}
			component.sort(Comparator.comparing((ResolvedFace face) -> face.face().physicalFaceKey()).thenComparing(face -> face.face().stableKey()));
			components.add(List.copyOf(component));
		}
		return List.copyOf(components);
	}

	/**
	 * Each face is treated as a flat box, and the overlap of the two boxes is measured on each
	 * world axis. For example, on plane x=5, faces with y in [0,1] and [1,2] and z in [0,1] give
	 * overlaps 0, 0 and 1, so they are connected. Faces that only share a corner give three zeros
	 * and are not connected. Faces on perpendicular planes that meet along an edge also count as
	 * connected.
	 */
	static boolean surfacesConnected(Face a, Face b) {
		if (!a.acousticSpaceId().equals(b.acousticSpaceId()))
			return false;
		Bounds first = a.bounds();
		Bounds second = b.bounds();
		double x = Math.min(first.maxX(), second.maxX()) - Math.max(first.minX(), second.minX());
		double y = Math.min(first.maxY(), second.maxY()) - Math.max(first.minY(), second.minY());
		double z = Math.min(first.maxZ(), second.maxZ()) - Math.max(first.minZ(), second.minZ());
		if (x < -EPSILON || y < -EPSILON || z < -EPSILON)
			return false;
		// Faces must share at least an edge, not just a corner point.
		int nonzero = (x > EPSILON ? 1 : 0) + (y > EPSILON ? 1 : 0) + (z > EPSILON ? 1 : 0);
		if (a.axis() == b.axis())
			return Math.abs(a.coordinate() - b.coordinate()) <= EPSILON && nonzero >= 1;
		return nonzero >= 1;
	}

	/**
	 * Returns null for an empty group, a total area that is not above EPSILON (NaN included), or
	 * mixed spaces. The mouth centroid is the area-weighted mean of face centers. For example,
	 * area 1 at (0,0,0) and area 3 at (4,0,0) give (3,0,0). The anchor is that centroid clamped
	 * onto the face whose projection lies closest, with ties broken by physical key.
	 */
	static Component component(String authorityId, List<ResolvedFace> faces, Map<Integer, Node> nodes) {
		if (faces.isEmpty())
			return null;
		double area = faces.stream().mapToDouble(face -> face.face().area()).sum();
		if (!(area > EPSILON))
			return null;
		String space = faces.getFirst().face().acousticSpaceId();
		if (faces.stream().anyMatch(face -> !space.equals(face.face().acousticSpaceId())))
			return null;
		LinkedHashSet<String> listener = new LinkedHashSet<>();
		LinkedHashSet<String> exterior = new LinkedHashSet<>();
		LinkedHashMap<String, Integer> axes = new LinkedHashMap<>();
		Vec3 weightedMouth = Vec3.ZERO;
		Vec3 weightedNormal = Vec3.ZERO;
		for (ResolvedFace face : faces) {
			Node listenerNode = nodes.get(face.listenerNode());
			Node exteriorNode = nodes.get(face.exteriorNode());
			if (listenerNode != null)
				listener.add(listenerNode.stableKey());
			if (exteriorNode != null)
				exterior.add(exteriorNode.stableKey());
			// Counts faces per axis name, not area per axis.
			axes.merge(face.face().axis().getName(), 1, Integer::sum);
			weightedMouth = weightedMouth.add(face.face().center().scale(face.face().area()));
			weightedNormal = weightedNormal.add(new Vec3(face.listenerNormal().step()).scale(face.face().area()));
		}
		Vec3 centroid = weightedMouth.scale(1.0 / area);
		ResolvedFace anchorFace = faces.stream().min(Comparator.comparingDouble((ResolvedFace face) -> face.face().project(centroid).distanceToSqr(centroid))
				.thenComparing(face -> face.face().physicalFaceKey())).orElse(faces.getFirst());
		Vec3 anchor = anchorFace.face().project(centroid);
		// Area-weighted listener-side normals can cancel out, for example equal areas facing
		// opposite ways. In that case the anchor face's own normal is used.
		Vec3 normal = weightedNormal.lengthSqr() <= EPSILON ? new Vec3(anchorFace.listenerNormal().step()) : weightedNormal.normalize();
		String listenerRegion = regionId("listener", listener);
		String exteriorRegion = regionId("exterior", exterior);
		String structural = structuralId(authorityId, space, faces);
		// Samples follow the group's sorted face order: one face yields its center plus four
		// corners (5 points), and two faces yield 5 + 3 = 8.
		ArrayList<Vec3> samples = new ArrayList<>();
		for (ResolvedFace face : faces) {
			if (samples.size() >= MAX_ATTACHMENT_SAMPLES)
				break;
			samples.add(face.face().center());
			for (Vec3 corner : face.face().insetCorners(0.02)) {
				if (samples.size() >= MAX_ATTACHMENT_SAMPLES)
					break;
				samples.add(corner);
			}
		}
		// physicalArea and cutCapacity are both given the summed face area of the group.
		return new Component(
				structural,
				space,
				area,
				area,
				List.copyOf(faces),
				Map.copyOf(axes),
				listenerRegion,
				exteriorRegion,
				anchor,
				normal,
				List.copyOf(samples)
		);
	}

	// FNV-1a style hash over the sorted node keys.
	private static String regionId(String role, Set<String> stableKeys) {
		// Mixes each key's String.hashCode rather than its bytes. Sorting first makes the id
		// independent of set order, and it is printed as unsigned hex.
		long hash = 0xcbf29ce484222325L;
		for (String key : stableKeys.stream().sorted().toList())
			hash = (hash ^ key.hashCode()) * 1099511628211L;
		return role + ":" + Long.toUnsignedString(hash, 16);
	}

	/**
	 * Same hash over the authority id, the space id and then the sorted physical face keys. The
	 * same faces in the same space and authority therefore always give the same id, whatever their
	 * input order.
	 */
	private static String structuralId(String authorityId, String spaceId, List<ResolvedFace> faces) {
		long hash = 0xcbf29ce484222325L;
		for (String token : Stream.concat(Stream.of(authorityId, spaceId), faces.stream().map(face -> face.face().physicalFaceKey()).sorted()).toList())
			hash = (hash ^ token.hashCode()) * 1099511628211L;
		return spaceId + ":physical_aperture:" + Long.toUnsignedString(hash, 16);
	}

	record Request(
			String authorityId,
			List<Node> nodes,
			List<Transition> transitions,
			int listenerNodeIndex,
			Set<Integer> exteriorTerminalNodes,
			boolean providerLookupFailed
	) {
		/**
		 * Null arguments become defaults, and collections are copied into immutable ones;
		 * List.copyOf and Set.copyOf throw on null elements.
		 */
		Request {
			authorityId = authorityId == null ? "unknown" : authorityId;
			nodes = nodes == null ? List.of() : List.copyOf(nodes);
			transitions = transitions == null ? List.of() : List.copyOf(transitions);
			exteriorTerminalNodes = exteriorTerminalNodes == null ? Set.of() : Set.copyOf(exteriorTerminalNodes);
		}
	}

	/**
	 * index is the caller's id, which resolve remaps to a dense index. frontierTouched on any node
	 * rejects the request.
	 */
	record Node(int index, String stableKey, String acousticSpaceId, BlockPos block, int componentId, Vec3 localCenter, boolean frontierTouched) {
	}

	/**
	 * firstNode and secondNode hold Node.index values, not dense indices. Only transitions with
	 * candidateSeparator set can be cut.
	 */
	record Transition(String stableKey, int firstNode, int secondNode, Face face, boolean candidateSeparator) {
	}

	/**
	 * An axis-aligned rectangle on the plane where axis equals coordinate. For X, u and v run
	 * along y and z; for Y, along x and z; for Z, along x and y.
	 */
	record Face(
			String stableKey,
			String acousticSpaceId,
			int directionFromNode,
			Direction direction,
			Direction.Axis axis,
			double coordinate,
			double minU,
			double maxU,
			double minV,
			double maxV,
			double area,
			int supportMask,
			boolean crossSpace
	) {
		/**
		 * Hex doubles give the exact bit pattern, so two faces with identical geometry share a key
		 * even when their stable keys differ.
		 */
		String physicalFaceKey() {
			return acousticSpaceId + ":" + axis.getName() + ":" + Double.toHexString(coordinate) + ":" + Double.toHexString(minU)
					+ ":" + Double.toHexString(maxU) + ":" + Double.toHexString(minV) + ":" + Double.toHexString(maxV) + ":" + crossSpace;
		}

		/**
		 * Either a nonzero support mask or a cross-space face counts as support.
		 */
		boolean shellSupported() {
			return supportMask != 0 || crossSpace;
		}

		Vec3 center() {
			return point((minU + maxU) * 0.5, (minV + maxV) * 0.5);
		}

		Vec3 origin() {
			return point(minU, minV);
		}

		/**
		 * Edge vectors from the origin corner, with lengths maxU-minU and maxV-minV.
		 */
		Vec3 uVector() {
			return point(maxU, minV).subtract(origin());
		}

		Vec3 vVector() {
			return point(minU, maxV).subtract(origin());
		}

		/**
		 * Clamps a point into the rectangle on its plane. For example, a Z face with u in [0,1]
		 * and v in [0,2] maps (3,1,9) to (1,1,coordinate).
		 */
		Vec3 project(Vec3 point) {
			double u = switch (axis) {
				case X -> point.y;
				case Y, Z -> point.x;
			};
			double v = switch (axis) {
				case X, Y -> point.z;
				case Z -> point.y;
			};
			return point(Mth.clamp(u, minU, maxU), Mth.clamp(v, minV, maxV));
		}

		/**
		 * The inset is clamped to between zero and a quarter of each side length. For example, a
		 * side 0.04 wide gets 0.01 instead of 0.02, so the corners stay inside the face and do not
		 * cross.
		 */
		List<Vec3> insetCorners(double inset) {
			double insetU = Math.min(Math.max(0.0, inset), Math.max(0.0, maxU - minU) * 0.25);
			double insetV = Math.min(Math.max(0.0, inset), Math.max(0.0, maxV - minV) * 0.25);
			return List.of(
					point(minU + insetU, minV + insetV),
					point(minU + insetU, maxV - insetV),
					point(maxU - insetU, minV + insetV),
					point(maxU - insetU, maxV - insetV)
			);
		}

		/**
		 * A box with zero thickness along the face axis, used by surfacesConnected.
		 */
		Bounds bounds() {
			return switch (axis) {
				case X -> new Bounds(coordinate, coordinate, minU, maxU, minV, maxV);
				case Y -> new Bounds(minU, maxU, coordinate, coordinate, minV, maxV);
				case Z -> new Bounds(minU, maxU, minV, maxV, coordinate, coordinate);
			};
		}

		/**
		 * Inverse of the u/v mapping: it puts u and v back into world coordinates on the face
		 * plane.
		 */
		private Vec3 point(double u, double v) {
			return switch (axis) {
				case X -> new Vec3(coordinate, u, v);
				case Y -> new Vec3(u, coordinate, v);
				case Z -> new Vec3(u, v, coordinate);
			};
		}
	}

	/**
	 * listenerNode and exteriorNode are caller node indices; listenerNormal is oriented relative
	 * to the listener side.
	 */
	record ResolvedFace(Face face, int listenerNode, int exteriorNode, Direction listenerNormal) {
	}

	record Component(
			String structuralApertureId,
			String acousticSpaceId,
			double physicalArea,
			double cutCapacity,
			List<ResolvedFace> faces,
			Map<String, Integer> axisDistribution,
			String listenerRegionId,
			String exteriorRegionId,
			Vec3 listenerMouthAnchor,
			Vec3 effectiveNormal,
			List<Vec3> exteriorAttachmentSamples
	) {
	}

	/**
	 * cutCapacity and cutComponentCount stay zero unless resolve reaches withCut.
	 */
	record Diagnostics(
			int corridorNodes,
			int corridorTransitions,
			int candidateCutTransitions,
			double cutCapacity,
			int cutComponentCount,
			int physicalFacesRetained,
			boolean frontierTouched,
			boolean solverBudgetExhausted,
			int solverAugmentations
	) {
		static Diagnostics empty() {
			return new Diagnostics(0, 0, 0, 0.0, 0, 0, false, false, 0);
		}

		/**
		 * Shared builder for failure paths, and the base for the success path. It fills in
		 * corridor sizes from the request.
		 */
		private static Diagnostics forRequest(Request request, boolean frontierTouched, boolean exhausted, int candidates, int retained, int augmentations) {
			return new Diagnostics(request.nodes().size(), request.transitions().size(), candidates, 0.0, 0, retained, frontierTouched, exhausted, augmentations);
		}

		private Diagnostics withCut(double capacity, int components) {
			return new Diagnostics(
					corridorNodes,
					corridorTransitions,
					candidateCutTransitions,
					capacity,
					components,
					physicalFacesRetained,
					frontierTouched,
					solverBudgetExhausted,
					solverAugmentations
			);
		}
	}

	/**
	 * The compact constructor replaces null fields with an empty list, "unknown" and empty
	 * diagnostics.
	 */
	record Result(boolean available, List<Component> components, String reason, Diagnostics diagnostics) {
		Result {
			components = components == null ? List.of() : List.copyOf(components);
			reason = reason == null ? "unknown" : reason;
			diagnostics = diagnostics == null ? Diagnostics.empty() : diagnostics;
		}

		static Result unavailable(String reason, Diagnostics diagnostics) {
			return new Result(false, List.of(), reason, diagnostics);
		}
	}

	private record Bounds(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
	}

	/**
	 * Both side arrays have one entry per dense node plus the super-sink slot at the end.
	 */
	private record FlowResult(
			double capacity,
			boolean[] sourceSide,
			boolean[] maximalSourceSide,
			boolean sinkSeparated,
			boolean budgetExhausted,
			int augmentations
	) {
	}

	private record MaxFlow(double flow, int augmentations, boolean budgetExhausted) {
	}

	/**
	 * Residual graph as adjacency lists. Each edge stores the position of its paired reverse edge
	 * in the target node's list, so flow updates run in constant time.
	 */
	private static final class FlowNetwork {
		private final ArrayList<List<FlowEdge>> adjacency;

		private FlowNetwork(int count) {
			adjacency = new ArrayList<>(count);
			for (int index = 0; index < count; index++)
				adjacency.add(new ArrayList<>());
		}

		/**
		 * Both reverse indices are read before either add, which is correct only when from and to
		 * differ. The reverse edge starts at zero residual.
		 */
		private void addDirected(int from, int to, double capacity) {
			FlowEdge edge = new FlowEdge(to, adjacency.get(to).size(), capacity);
			FlowEdge reverse = new FlowEdge(from, adjacency.get(from).size(), 0.0);
			adjacency.get(from).add(edge);
			adjacency.get(to).add(reverse);
		}

		// Edmonds-Karp: breadth-first augmenting paths, bounded by the augmentation budget.
		private MaxFlow maxFlow(int source, int sink, int augmentationBudget) {
			// Each round runs a fresh breadth-first search for a shortest residual path and stops
			// it as soon as the sink is labelled.
			double flow = 0.0;
			int augmentations = 0;
			while (augmentations < augmentationBudget) {
				int[] parentNode = new int[adjacency.size()];
				int[] parentEdge = new int[adjacency.size()];
				Arrays.fill(parentNode, -1);
				ArrayDeque<Integer> queue = new ArrayDeque<>();
				parentNode[source] = source;
				queue.add(source);
				while (!queue.isEmpty() && parentNode[sink] < 0) {
					int current = queue.removeFirst();
					for (int index = 0; index < adjacency.get(current).size(); index++) {
						FlowEdge edge = adjacency.get(current).get(index);
						if (edge.capacity <= EPSILON || parentNode[edge.to] >= 0)
							continue;
						parentNode[edge.to] = current;
						parentEdge[edge.to] = index;
						queue.addLast(edge.to);
					}
				}
				// No augmenting path is left, so the flow is maximal and the budget was not a
				// factor.
				if (parentNode[sink] < 0)
					return new MaxFlow(flow, augmentations, false);
				// Smallest residual on the path; for example, capacities 4, 1.5 and a large
				// uncuttable value give 1.5.
				double bottleneck = Double.POSITIVE_INFINITY;
				for (int node = sink; node != source; node = parentNode[node]) {
					bottleneck = Math.min(bottleneck, adjacency.get(parentNode[node]).get(parentEdge[node]).capacity);
				}
				// Pushes the bottleneck by reducing each forward residual and raising its paired
				// reverse, which lets later paths undo this flow.
				for (int node = sink; node != source; node = parentNode[node]) {
					int previous = parentNode[node];
					FlowEdge edge = adjacency.get(previous).get(parentEdge[node]);
					edge.capacity -= bottleneck;
					adjacency.get(node).get(edge.reverseIndex).capacity += bottleneck;
				}
				flow += bottleneck;
				augmentations++;
			}
			// Once the budget is spent, the result counts as exhausted only if a residual path
			// still exists. If the last allowed push happened to finish the flow, it reports
			// success.
			return new MaxFlow(flow, augmentations, hasResidualPath(source, sink));
		}

		/**
		 * Breadth-first search over edges whose residual exceeds EPSILON; the source is always
		 * marked.
		 */
		private boolean[] reachableFrom(int source) {
			boolean[] visited = new boolean[adjacency.size()];
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			visited[source] = true;
			queue.add(source);
			while (!queue.isEmpty()) {
				int current = queue.removeFirst();
				for (FlowEdge edge : adjacency.get(current)) {
					if (edge.capacity > EPSILON && !visited[edge.to]) {
						visited[edge.to] = true;
						queue.addLast(edge.to);
					}
				}
			}
			return visited;
		}

		private boolean hasResidualPath(int source, int sink) {
			return reachableFrom(source)[sink];
		}

		// Every node that cannot reach the sink in the residual graph belongs to the largest source side.
		private boolean[] maximalSourceSide(int sink) {
			// Builds reversed adjacency from edges with residual above EPSILON, then searches
			// backward from the sink.
			ArrayList<List<Integer>> incoming = new ArrayList<>(adjacency.size());
			for (int index = 0; index < adjacency.size(); index++)
				incoming.add(new ArrayList<>());
			for (int from = 0; from < adjacency.size(); from++) {
				for (FlowEdge edge : adjacency.get(from))
					if (edge.capacity > EPSILON)
						incoming.get(edge.to).add(from);
			}
			boolean[] canReachSink = new boolean[adjacency.size()];
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			canReachSink[sink] = true;
			queue.add(sink);
			while (!queue.isEmpty()) {
				int current = queue.removeFirst();
				for (int previous : incoming.get(current)) {
					if (!canReachSink[previous]) {
						canReachSink[previous] = true;
						queue.addLast(previous);
					}
				}
			}
			// The complement of the nodes that can reach the sink, so the sink itself is always
			// false.
			boolean[] result = new boolean[adjacency.size()];
			for (int node = 0; node < result.length; node++)
				result[node] = !canReachSink[node];
			return result;
		}
	}

	/**
	 * capacity holds the current residual and is changed in place during augmentation; to and
	 * reverseIndex never change.
	 */
	private static final class FlowEdge {
		private final int to;
		private final int reverseIndex;
		private double capacity;

		private FlowEdge(int to, int reverseIndex, double capacity) {
			this.to = to;
			this.reverseIndex = reverseIndex;
			this.capacity = capacity;
		}
	}
}
