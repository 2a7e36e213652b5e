/*
 * Converts a finished acoustic route graph into immutable physical snapshots, and filters and
 * clusters route candidates by where they arrive. PhysicalGraphBuilder holds the inputs (nodes,
 * edges across opening faces, portal components, unresolved frontier edges) and, through repeated
 * step calls, fills node, transition, frontier and portal snapshots phase by phase before
 * publishing one PhysicalGraphSnapshot. physicalGraphSnapshot drives that builder to completion in
 * a single call. Transitions and frontiers are deduplicated by stable text keys built from space
 * ids, packed block positions, component ids and exact patch bounds. The candidate filters drop
 * edge-diffraction routes whose arrival lobe is already covered by a stronger route in the same
 * acoustic space, and cluster keeps one representative per route class and lobe.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.ArrayList;
import java.util.Comparator;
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
	 * Largest angle, seen from the listener, between two arrival positions that still count as one
	 * lobe; it is always paired with a 1.5 block distance limit in sameArrivalLobe.
	 */
	private static final double ROUTE_LOBE_MAX_ANGLE_RADIANS = Math.toRadians(24.0);

	public enum RouteClass {
		EXTERIOR_APERTURE,
		APERTURE,
		EDGE_DIFFRACTION
	}

	/**
	 * Incremental builder: phase and cursor keep progress between step calls, so a caller can
	 * spread the work over several calls with small limits and read result once it is non-null.
	 */
	static final class PhysicalGraphBuilder {
		private final AcousticScene scene;
		private final List<Node> nodes;
		private final List<GraphEdge> edges;
		private final List<OpeningFace> faces;
		private final Map<OpeningFaceKey, PortalComponent> portalsByFace;
		private final List<PortalComponent> portals;
		private final Set<Integer> frontierNodeIndices;
		private final List<UnresolvedGraphEdge> unresolvedGraphEdges;
		private final ArrayList<PhysicalNodeSnapshot> physicalNodes;
		/**
		 * Filled in phase 1 and read in phases 2 and 3, so the faces phase must finish before any
		 * edge is resolved.
		 */
		private final Map<OpeningFaceKey, OpeningFace> faceByKey = new HashMap<>();
		/**
		 * Linked maps keep first-insertion order, so the snapshot lists follow edge order, and
		 * putIfAbsent lets the first edge with a given key win.
		 */
		private final LinkedHashMap<String, PhysicalTransitionSnapshot> transitions = new LinkedHashMap<>();
		private final LinkedHashMap<String, PhysicalFrontierSnapshot> frontiers = new LinkedHashMap<>();
		private final LinkedHashMap<String, PhysicalPortalSnapshot> physicalPortals = new LinkedHashMap<>();
		/**
		 * Sorted lazily on the first portal-phase step so that portals are processed in stableId
		 * order no matter how the input list is ordered.
		 */
		private List<PortalComponent> orderedPortals;
		/**
		 * In-progress walk of one portal's path label chain; it survives between step calls so a
		 * long chain can be split across slices.
		 */
		private LinkedHashSet<Integer> pathNodes;
		private PathLabel pathLabel;
		private int phase;
		private int cursor;
		/**
		 * Items consumed by the latest step call; totalItems sums them over all calls.
		 */
		int lastItems;
		int totalItems;
		/**
		 * Stays null until the final phase runs, and is then the only output.
		 */
		PhysicalGraphSnapshot result;

		PhysicalGraphBuilder(
			AcousticScene scene,
			List<Node> nodes,
			List<GraphEdge> edges,
			List<OpeningFace> faces,
			Map<OpeningFaceKey, PortalComponent> portalsByFace,
			List<PortalComponent> portals,
			Set<Integer> frontierNodeIndices,
			List<UnresolvedGraphEdge> unresolvedGraphEdges
		) {
			this.scene = scene;
			this.nodes = nodes;
			this.edges = edges;
			this.faces = faces;
			this.portalsByFace = portalsByFace;
			this.portals = portals;
			this.frontierNodeIndices = frontierNodeIndices;
			this.unresolvedGraphEdges = unresolvedGraphEdges;
			this.physicalNodes = new ArrayList<>(nodes.size());
		}

		// Advances the build by at most limit items; phases run nodes, faces, edges, frontiers, portals, result.
		void step(int limit) {
			// A limit of zero would leave the loop unentered, so step would make no progress.
			if (limit <= 0) {
				throw new IllegalArgumentException("positive graph slice required");
			}
			// Reset per call so lastItems reports only this slice.
			lastItems = 0;
			try {
				// Phase switches do not count as items, so one call can pass through empty phases.
				// Example: limit 3 with 2 nodes and 5 faces processes both nodes, switches phase
				// for free, handles 1 face, and returns in phase 1 with cursor 1.
				while (result == null && lastItems < limit) {
					if (phase == 0) {
						if (cursor == nodes.size()) {
							phase++;
							cursor = 0;
							continue;
						}
						int index = cursor++;
						lastItems++;
						var node = nodes.get(index);
						// Block lower corner plus component centroid: pos (3,64,-2) with centroid
						// (0.5,0.25,0.5) gives (3.5,64.25,-1.5).
						var localCenter = Vec3.atLowerCornerOf(node.key().pos()).add(node.component().centroid());
						// Nodes are appended in index order, so each snapshot's position in
						// physicalNodes equals its index field.
						physicalNodes.add(new PhysicalNodeSnapshot(
							index,
							physicalNodeKey(node.key()),
							node.key().acousticSpaceId(),
							node.key().pos(),
							node.key().componentId(),
							localCenter,
							node.worldCenter(),
							node.parentIndex(),
							frontierNodeIndices.contains(index)
						));
						continue;
					}
					if (phase == 1) {
						if (cursor == faces.size()) {
							phase++;
							cursor = 0;
							continue;
						}
						var face = faces.get(cursor++);
						lastItems++;
						// A later face with an equal key replaces an earlier one.
						faceByKey.put(face.key(), face);
						continue;
					}
					if (phase == 2) {
						if (cursor == edges.size()) {
							phase++;
							cursor = 0;
							continue;
						}
						var edge = edges.get(cursor++);
						lastItems++;
						var face = faceByKey.get(edge.face());
						// Edges with an unknown face or with equal endpoints are skipped, but they
						// still count toward the slice limit.
						if (face == null || edge.fromIndex() == edge.toIndex()) {
							continue;
						}
						// Ordering the endpoints makes edges 7→3 and 3→7 over one face share the
						// key "3:7:<faceKey>", so they collapse into one transition.
						int first = Math.min(edge.fromIndex(), edge.toIndex());
						int second = Math.max(edge.fromIndex(), edge.toIndex());
						var portal = portalsByFace.get(edge.face());
						var physicalFace = physicalFaceSnapshot(scene, face);
						// Faces whose corners cannot be mapped to world space produce no
						// transition.
						if (physicalFace == null) {
							continue;
						}
						String transitionKey = first + ":" + second + ":"
							+ physicalFace.stableKey();
						transitions.putIfAbsent(transitionKey, new PhysicalTransitionSnapshot(
							transitionKey,
							first,
							second,
							physicalFace,
							portal == null ? null : portal.stableId()
						));
						continue;
					}
					if (phase == 3) {
						if (cursor == unresolvedGraphEdges.size()) {
							phase++;
							cursor = 0;
							continue;
						}
						var edge = unresolvedGraphEdges.get(cursor++);
						lastItems++;
						var face = faceByKey.get(edge.face());
						if (face == null) {
							continue;
						}
						var physicalFace = physicalFaceSnapshot(scene, face);
						if (physicalFace == null) {
							continue;
						}
						// Frontier keys combine the source index, the candidate node key and the
						// face key; a repeated key keeps the first snapshot.
						String candidateKey = physicalNodeKey(edge.candidate().key());
						String frontierKey = edge.fromIndex() + ":" + candidateKey + ":"
							+ physicalFace.stableKey();
						frontiers.putIfAbsent(frontierKey, new PhysicalFrontierSnapshot(
							edge.fromIndex(),
							candidateKey,
							edge.candidate().key().acousticSpaceId(),
							edge.candidate().key().pos(),
							edge.candidate().key().componentId(),
							Vec3.atLowerCornerOf(edge.candidate().key().pos())
								.add(edge.candidate().component().centroid()),
							edge.candidate().worldCenter(),
							physicalFace,
							portalsByFace.containsKey(edge.face())
						));
						continue;
					}
					if (phase == 4) {
						if (orderedPortals == null) {
							orderedPortals = portals.stream()
								.sorted(Comparator.comparing(PortalComponent::stableId))
								.toList();
						}
						if (cursor == orderedPortals.size()) {
							// The cursor is not reset because the final phase does not read it.
							phase++;
							continue;
						}
						var portal = orderedPortals.get(cursor);
						// Starting a new portal: capture the head of its path label chain.
						if (pathNodes == null) {
							pathNodes = new LinkedHashSet<>();
							pathLabel = portal.pathLabel();
						}
						lastItems++;
						// Each parent link costs one item. Node indices are collected from the
						// label back toward the root, and the set drops repeats while keeping
						// their first position.
						if (pathLabel != null) {
							pathNodes.add(pathLabel.nodeIndex());
							pathLabel = pathLabel.parent();
							continue;
						}
						// When the chain is exhausted, the representative node is appended last,
						// unless it is already present. The snapshot is then stored, and the walk
						// state is cleared for the next portal.
						pathNodes.add(portal.representativeNodeIndex());
						physicalPortals.put(portal.stableId(), physicalPortalSnapshot(
							portal,
							List.copyOf(pathNodes)
						));
						pathNodes = null;
						cursor++;
						continue;
					}
					// Building the final snapshot counts as one item; setting result ends the loop
					// on the next check.
					lastItems++;
					result = new PhysicalGraphSnapshot(List.copyOf(physicalNodes),
						List.copyOf(transitions.values()), Map.copyOf(physicalPortals),
						List.copyOf(frontiers.values()));
				}
			} finally {
				// Runs even if a phase throws, so totalItems still includes the work done in a
				// partial slice.
				totalItems += lastItems;
			}
		}
	}

	/**
	 * Copies the portal's geometry into a snapshot, converting each patch to a bounds-only record
	 * and attaching the collected listener path nodes.
	 */
	private static PhysicalPortalSnapshot physicalPortalSnapshot(
		PortalComponent portal,
		List<Integer> listenerPathNodes
	) {
		return new PhysicalPortalSnapshot(portal.stableId(), portalSpaceId(portal),
			portal.plane().axis(), portal.plane().coordinate(), portal.localPosition(),
			portal.worldPosition(),
			portal.localNormal(), portal.area(), portal.listenerPathLength(), portal.minU(),
			portal.maxU(), portal.minV(), portal.maxV(),
			portal.patches().stream().map(patch -> new PhysicalPortalPatchSnapshot(
				patch.minU(), patch.maxU(), patch.minV(), patch.maxV())).toList(),
			listenerPathNodes);
	}

	/**
	 * Maps three local corners of the patch, (minU,minV), (maxU,minV) and (minU,maxV), to world
	 * space. It stores the first corner plus the two edge vectors from it, and returns null if any
	 * corner has no world position.
	 */
	private static @Nullable PhysicalFaceSnapshot physicalFaceSnapshot(
		AcousticScene scene,
		OpeningFace face
	) {
		String faceKey = physicalFaceKey(face.key());
		var localOrigin = physicalFacePoint(face.key().plane().axis(),
			face.key().plane().coordinate(), face.patch().minU(), face.patch().minV());
		var localUPoint = physicalFacePoint(face.key().plane().axis(),
			face.key().plane().coordinate(), face.patch().maxU(), face.patch().minV());
		var localVPoint = physicalFacePoint(face.key().plane().axis(),
			face.key().plane().coordinate(), face.patch().minU(), face.patch().maxV());
		var worldOrigin = scene.toWorldPosition(face.key().plane().spaceId(), localOrigin);
		var worldUPoint = scene.toWorldPosition(face.key().plane().spaceId(), localUPoint);
		var worldVPoint = scene.toWorldPosition(face.key().plane().spaceId(), localVPoint);
		if (worldOrigin == null || worldUPoint == null || worldVPoint == null) {
			return null;
		}
		return new PhysicalFaceSnapshot(
			faceKey,
			face.key().plane().spaceId(),
			face.nodeIndex(),
			face.direction(),
			face.key().plane().axis(),
			face.key().plane().coordinate(),
			face.patch().minU(),
			face.patch().maxU(),
			face.patch().minV(),
			face.patch().maxV(),
			face.area(),
			face.supportMask(),
			face.crossSpace(),
			worldOrigin,
			worldUPoint.subtract(worldOrigin),
			worldVPoint.subtract(worldOrigin)
		);
	}

	/**
	 * Format is acousticSpaceId:packedBlockPos:componentId, so equal ComponentKeys always give
	 * equal strings.
	 */
	private static String physicalNodeKey(ComponentKey key) {
		return key.acousticSpaceId() + ':' + key.pos().asLong() + ':' + key.componentId();
	}

	/**
	 * u and v fill the two axes other than the plane axis, in x,y,z order; axis Y with coordinate
	 * 64, u=3, v=5 gives (3,64,5).
	 */
	private static Vec3 physicalFacePoint(Direction.Axis axis, double coordinate, double u,
		double v) {
		return switch (axis) {
			case X -> new Vec3(coordinate, u, v);
			case Y -> new Vec3(u, coordinate, v);
			case Z -> new Vec3(u, v, coordinate);
		};
	}

	/**
	 * Patch bounds are written with Double.toHexString, which is exact, so only bit-identical
	 * bounds produce the same key.
	 */
	private static String physicalFaceKey(OpeningFaceKey key) {
		PortalPatch patch = key.patch();
		return key.plane().spaceId()
			+ ':'
			+ key.plane().axis().getName()
			+ ':'
			+ key.plane().coordinate()
			+ ':'
			+ Double.toHexString(patch.minU())
			+ ':'
			+ Double.toHexString(patch.maxU())
			+ ':'
			+ Double.toHexString(patch.minV())
			+ ':'
			+ Double.toHexString(patch.maxV());
	}

	// FNV-1a style hash over the sorted patch bounds.
	private static String portalComponentSignature(List<PortalPatch> patches) {
		// Sorting the patches first makes the signature independent of list order. Each bound's
		// full 64-bit pattern is folded in as one value, and the result is printed as unsigned
		// hexadecimal.
		long hash = 0xcbf29ce484222325L;
		for (var patch : patches.stream().sorted(Comparator.comparingDouble(PortalPatch::minU)
			.thenComparingDouble(PortalPatch::minV).thenComparingDouble(PortalPatch::maxU)
			.thenComparingDouble(PortalPatch::maxV)).toList()) {
			hash = (hash ^ Double.doubleToLongBits(patch.minU())) * 0x100000001b3L;
			hash = (hash ^ Double.doubleToLongBits(patch.maxU())) * 0x100000001b3L;
			hash = (hash ^ Double.doubleToLongBits(patch.minV())) * 0x100000001b3L;
			hash = (hash ^ Double.doubleToLongBits(patch.maxV())) * 0x100000001b3L;
		}
		return Long.toUnsignedString(hash, 16);
	}

	/**
	 * The world center comes from the scene's mapping of the block-local center (block corner plus
	 * component centroid), and the key uses the block's acoustic space id.
	 */
	private static Node nodeFor(
		AcousticScene scene,
		AcousticBlockRef ref,
		CollisionShapeTopology.FreeComponent component,
		int parentIndex,
		@Nullable OpeningFaceKey incomingFace,
		byte directionOrdinal,
		int depth,
		int bends,
		double pathLength
	) {
		var localCenter = Vec3.atLowerCornerOf(ref.pos())
			.add(component.centroid());
		var worldCenter = scene.toWorldPosition(ref, localCenter);
		return new Node(
			new ComponentKey(ref.space().acousticId(), ref.pos(), component.id()),
			ref,
			component,
			worldCenter,
			parentIndex,
			incomingFace,
			directionOrdinal,
			depth,
			bends,
			pathLength
		);
	}

	/**
	 * Identifies one free component inside one block of one acoustic space; it is used as a map
	 * key and as the source of node text keys.
	 */
	private record ComponentKey(String acousticSpaceId, BlockPos pos, int componentId) {
	}

	private record Node(
		ComponentKey key,
		AcousticBlockRef ref,
		CollisionShapeTopology.FreeComponent component,
		Vec3 worldCenter,
		int parentIndex,
		@Nullable OpeningFaceKey incomingFace,
		byte directionOrdinal,
		int depth,
		int bends,
		double pathLength
	) {
	}

	private record GraphEdge(int fromIndex, int toIndex, OpeningFaceKey face, Vec3 worldDirection,
		double length) {
	}

	private record UnresolvedGraphEdge(int fromIndex, Node candidate, OpeningFaceKey face) {
	}

	record PhysicalGraphSnapshot(
		List<PhysicalNodeSnapshot> nodes,
		List<PhysicalTransitionSnapshot> transitions,
		Map<String, PhysicalPortalSnapshot> portals,
		List<PhysicalFrontierSnapshot> frontiers
	) {
		/**
		 * Copies every collection so the snapshot cannot change through the lists the builder
		 * passed in.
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

	record PhysicalFrontierSnapshot(
		int fromNode,
		String candidateNodeKey,
		String candidateAcousticSpaceId,
		BlockPos candidateBlock,
		int candidateComponentId,
		Vec3 candidateLocalCenter,
		Vec3 candidateWorldCenter,
		PhysicalFaceSnapshot face,
		boolean constricted
	) {
	}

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

	record PhysicalTransitionSnapshot(
		String stableKey,
		int firstNode,
		int secondNode,
		PhysicalFaceSnapshot face,
		@Nullable String portalId
	) {
	}

	record PhysicalFaceSnapshot(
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
		boolean crossSpace,
		Vec3 worldOrigin,
		Vec3 worldU,
		Vec3 worldV
	) {
	}

	record PhysicalPortalSnapshot(
		String portalId,
		String acousticSpaceId,
		Direction.Axis axis,
		double planeCoordinate,
		Vec3 localPosition,
		Vec3 worldPosition,
		Direction localNormal,
		double area,
		double listenerPathLength,
		double minU,
		double maxU,
		double minV,
		double maxV,
		List<PhysicalPortalPatchSnapshot> patches,
		List<Integer> listenerPathNodes
	) {
		PhysicalPortalSnapshot {
			patches = List.copyOf(patches);
			listenerPathNodes = List.copyOf(listenerPathNodes);
		}
	}

	record PhysicalPortalPatchSnapshot(
		double minU,
		double maxU,
		double minV,
		double maxV
	) {
		/**
		 * Negative extents clamp to zero, so an inverted patch such as minU 1, maxU 0.5 has area
		 * 0.
		 */
		double area() {
			return Math.max(0, maxU - minU) * Math.max(0, maxV - minV);
		}
	}

	private record PathLabel(
		int nodeIndex,
		@Nullable PathLabel parent,
		@Nullable OpeningFaceKey incomingFace,
		@Nullable Vec3 incomingWorldDirection,
		double pathLength,
		double bottleneckArea,
		int bends,
		long stableHash
	) {
	}

	private record OpeningFaceKey(PortalPlaneKey plane, PortalPatch patch) {
	}

	private record OpeningFace(
		OpeningFaceKey key,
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
		boolean crossSpace
	) {
	}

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
		private PortalComponent {
			patches = List.copyOf(patches);
			boundarySpaces = List.copyOf(boundarySpaces);
			participatingSpaces = List.copyOf(participatingSpaces);
		}
	}

	/**
	 * The support masks and crossSpace flags of the two faces are combined. Every other field
	 * comes from the face with better listener provenance; the first face wins unless the second
	 * is strictly better.
	 */
	private static OpeningFace mergeOpeningFace(
		List<Node> nodes,
		OpeningFace first,
		OpeningFace second
	) {
		int combinedSupport = first.supportMask() | second.supportMask();
		var chosen = betterListenerProvenance(nodes, second, first) ? second : first;
		return new OpeningFace(
			chosen.key(),
			chosen.nodeIndex(),
			chosen.ref(),
			chosen.localPosition(),
			chosen.worldPosition(),
			chosen.direction(),
			chosen.area(),
			chosen.patch(),
			combinedSupport,
			chosen.fromSpace(),
			chosen.toSpace(),
			first.crossSpace() || second.crossSpace()
		);
	}

	/**
	 * Compares the listener path through each face: the node's pathLength plus the distance from
	 * the node center to the face. Paths within 1e-4 count as equal, for example 10.0 and
	 * 10.00005, and then fewer bends wins, and finally the lower node index wins.
	 */
	private static boolean betterListenerProvenance(
		List<Node> nodes,
		OpeningFace candidate,
		OpeningFace current
	) {
		var candidateNode = nodes.get(candidate.nodeIndex());
		var currentNode = nodes.get(current.nodeIndex());
		double candidatePath = candidateNode.pathLength()
			+ candidateNode.worldCenter().distanceTo(candidate.worldPosition());
		double currentPath = currentNode.pathLength()
			+ currentNode.worldCenter().distanceTo(current.worldPosition());
		if (candidatePath + 1.0E-4 < currentPath) {
			return true;
		}
		if (candidatePath > currentPath + 1.0E-4) {
			return false;
		}
		if (candidateNode.bends() < currentNode.bends()) {
			return true;
		}
		if (candidateNode.bends() > currentNode.bends()) {
			return false;
		}
		return candidate.nodeIndex() < current.nodeIndex();
	}

	/**
	 * Faces are adjacent when they lie on the same plane key and their patches report a
	 * connection.
	 */
	private static boolean adjacentOnPlane(OpeningFaceKey first, OpeningFaceKey second) {
		return first.plane().equals(second.plane()) && first.patch().connected(second.patch());
	}

	private static PhysicalGraphSnapshot physicalGraphSnapshot(
		AcousticScene scene,
		List<Node> nodes,
		List<GraphEdge> edges,
		List<OpeningFace> faces,
		Map<OpeningFaceKey, PortalComponent> portalsByFace,
		List<PortalComponent> portals,
		Set<Integer> frontierNodeIndices,
		List<UnresolvedGraphEdge> unresolvedGraphEdges
	) {
		var builder = new PhysicalGraphBuilder(scene, nodes, edges, faces, portalsByFace, portals,
			frontierNodeIndices, unresolvedGraphEdges);
		// With Integer.MAX_VALUE, one step normally finishes the build; the loop only covers
		// inputs with more items than that.
		while (builder.result == null) {
			builder.step(Integer.MAX_VALUE);
		}
		return builder.result;
	}

	/**
	 * Greedy and order-dependent. Each candidate joins the first representative of the same route
	 * class that shares its arrival lobe and has equivalent recoveries, and it may take over that
	 * slot in place. Otherwise it becomes a new representative.
	 */
	private static List<Candidate> cluster(List<Candidate> candidates, Vec3 listener) {
		var representatives = new ArrayList<Candidate>();
		for (var candidate : candidates) {
			boolean duplicate = false;
			for (int index = 0; index < representatives.size(); ++index) {
				var existing = representatives.get(index);
				if (candidate.routeClass() != existing.routeClass()) {
					continue;
				}
				// Recoveries count as equivalent when either side has none, or when their overlap
				// is at least 0.80.
				boolean recoveryEquivalent = candidate.sampleRecoveries().isEmpty()
					|| existing.sampleRecoveries().isEmpty()
					|| recoveryOverlap(candidate, existing) >= 0.80;
				if (sameArrivalLobe(candidate, existing, listener, 1.5,
					ROUTE_LOBE_MAX_ANGLE_RADIANS) && recoveryEquivalent) {
					if (preferredClusterRepresentative(candidate, existing)) {
						representatives.set(index, candidate);
					}
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				representatives.add(candidate);
			}
		}
		return List.copyOf(representatives);
	}

	/**
	 * The cheap distance test runs first. Then the directions from the listener to each arrival
	 * position must differ by no more than maxAngleRadians. Two arrivals 1.2 apart pass the
	 * distance test but still fail if they lie 30 degrees apart as seen from the listener.
	 */
	private static boolean sameArrivalLobe(
		Candidate first,
		Candidate second,
		Vec3 listener,
		double maxDistance,
		double maxAngleRadians
	) {
		if (first.arrivalPosition().distanceTo(second.arrivalPosition()) > maxDistance) {
			return false;
		}
		var firstDirection = direction(listener, first.arrivalPosition());
		var secondDirection = direction(listener, second.arrivalPosition());
		return angle(firstDirection, secondDirection) <= maxAngleRadians;
	}

	/**
	 * Only exterior-aperture candidates whose exterior proof is authorized and succeeded at depth
	 * 0 qualify; a missing evidence or proof object disqualifies the candidate.
	 */
	private static boolean isAuthorizedDirectExterior(Candidate candidate) {
		if (candidate.routeClass() != RouteClass.EXTERIOR_APERTURE) {
			return false;
		}
		var evidence = candidate.exteriorEvidence();
		if (evidence == null || evidence.proof() == null) {
			return false;
		}
		return evidence.proof().authorized() && evidence.proof().successfulDepth() == 0;
	}

	/**
	 * Non-diffraction candidates are always kept. An edge-diffraction candidate is dropped when an
	 * authorized direct exterior route in the same acoustic space shares its arrival lobe. Each
	 * diffraction candidate scans the whole list.
	 */
	private static List<Candidate> selectionPoolWithExteriorDominance(
		List<Candidate> rawCandidates,
		Vec3 listener
	) {
		var selectionPool = new ArrayList<Candidate>(rawCandidates.size());
		for (var candidate : rawCandidates) {
			if (candidate.routeClass() != RouteClass.EDGE_DIFFRACTION) {
				selectionPool.add(candidate);
				continue;
			}
			boolean covered = rawCandidates.stream().filter(MultipathRouteSearch::isAuthorizedDirectExterior)
				.filter(exterior -> exterior.acousticSpaceId().equals(candidate.acousticSpaceId()))
				.anyMatch(exterior -> sameArrivalLobe(candidate, exterior, listener, 1.5,
					ROUTE_LOBE_MAX_ANGLE_RADIANS));
			if (!covered) {
				selectionPool.add(candidate);
			}
		}
		return List.copyOf(selectionPool);
	}

	/**
	 * Same rule as the exterior version, except that meaningful local apertures in the same space
	 * also cover edge-diffraction candidates.
	 */
	private static List<Candidate> selectionPoolWithConnectedAirDominance(
		List<Candidate> rawCandidates,
		Vec3 listener
	) {
		var selectionPool = new ArrayList<Candidate>(rawCandidates.size());
		for (var candidate : rawCandidates) {
			if (candidate.routeClass() != RouteClass.EDGE_DIFFRACTION) {
				selectionPool.add(candidate);
				continue;
			}
			boolean covered = rawCandidates.stream()
				.filter(route -> isAuthorizedDirectExterior(route)
					|| isMeaningfulLocalAperture(route))
				.filter(route -> route.acousticSpaceId().equals(candidate.acousticSpaceId()))
				.anyMatch(route -> sameArrivalLobe(candidate, route, listener, 1.5,
					ROUTE_LOBE_MAX_ANGLE_RADIANS));
			if (!covered) {
				selectionPool.add(candidate);
			}
		}
		return List.copyOf(selectionPool);
	}

}
