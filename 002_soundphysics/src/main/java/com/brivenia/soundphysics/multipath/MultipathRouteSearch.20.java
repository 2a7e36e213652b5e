/*
 * Checks and lists acoustic openings between the free collision components of neighbouring blocks
 * in an acoustic scene. validatePhysicalMouthWitness re-resolves a saved mouth witness: it maps
 * both saved side centres to world positions, finds their blocks, confirms the space ids, block
 * positions and component ids still match, then scans the transitions now leaving the listener
 * component for one that reaches the exterior and overlaps the saved patch.
 * localOpeningTransitions turns the openings of one unit cell on a plane into face and node
 * snapshots. Support masks and parallel-passage answers are cached in the WorkSession.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
	/**
	 * The six face directions. Loops skip the entries on one axis to get the four transverse
	 * directions. Mask bits use Direction.ordinal(), not the index in this array.
	 */
	private static final Direction[] NEIGHBORS = {
		Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN
	};
	/**
	 * Identifies one free component by space id, block position and component id, so components in
	 * different spaces or blocks never collide.
	 */
	private record ComponentKey(
		String acousticSpaceId,
		BlockPos pos,
		int componentId
	) {
	}

	/**
	 * Map key for collected transitions; a later put with an equal key replaces the earlier
	 * transition, so one neighbour component reached through several patches keeps one entry per
	 * patch.
	 */
	private record TransitionKey(
		ComponentKey component,
		CollisionShapeTopology.FacePatch patch
	) {
	}

	/**
	 * Search node. Root nodes built in localOpeningTransitions use parentIndex -1, a null
	 * incomingFace, directionOrdinal -1 and zero depth, bends and length.
	 */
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

	/**
	 * Exported node view; localCenter is the block's lower corner plus the component centroid in
	 * space-local coordinates, and worldCenter is the same point after the scene transform.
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

	record PhysicalFaceSnapshot(
		String stableKey,
		String acousticSpaceId,
		int directionFromNode,
		Direction direction,
		Direction.Axis axis,
		double coordinate,
		double minU, double maxU,
		double minV, double maxV,
		double area,
		int supportMask,
		boolean crossSpace,
		Vec3 worldOrigin,
		Vec3 worldU,
		Vec3 worldV
	) {
	}

	/**
	 * One passage from a source component face into a neighbour component: worldCenter is the
	 * neighbour centroid in world space, while localFace is the patch centre in the source's
	 * space-local coordinates.
	 */
	private record Transition(
		AcousticBlockRef ref,
		CollisionShapeTopology.FreeComponent component,
		Vec3 worldCenter,
		Vec3 worldFace,
		Vec3 localFace,
		CollisionShapeTopology.FacePatch patch,
		double area,
		boolean crossSpace
	) {
	}

	private record PortalPlaneKey(
		String spaceId,
		Direction.Axis axis,
		int coordinate
	) {
		/**
		 * Places the face on the block boundary it lies on: positive faces add 1. The east face of
		 * block x=4 and the west face of block x=5 both get coordinate 5, so both sides share one
		 * plane key within a space.
		 */
		static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
			final int coordinate = switch (direction.getAxis()) {
				case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
				case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
				case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
			};
			return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
		}
	}

	private record OpeningFaceKey(
		PortalPlaneKey plane,
		PortalPatch patch
	) {
	}

	/**
	 * fromSpace is the node's space and toSpace the transition target's space, as filled in by
	 * openingFace.
	 */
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

	/**
	 * inside is the host cell's component (snapshot index 0) and outside the component across the
	 * face (index 1).
	 */
	record LocalOpeningTransition(
		PhysicalFaceSnapshot face,
		PhysicalNodeSnapshot inside,
		PhysicalNodeSnapshot outside
	) {
	}

	// Re-resolves witness geometry against the current structural topology.
	static PhysicalMouthDescriptor.WitnessValidation validatePhysicalMouthWitness(
		AcousticScene scene,
		MultipathStructuralTopologyCache.WorkSession structuralWork,
		PhysicalMouthDescriptor.TransitionWitness witness
	) {
		// Component id -1 in every early result means no exterior component was resolved.
		if (scene == null || structuralWork == null || witness == null) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_witness_authority_unavailable", null, null, -1);
		}
		PhysicalMouthDescriptor.SideIdentity expectedListener = witness.listenerSide();
		PhysicalMouthDescriptor.SideIdentity expectedExterior = witness.exteriorSide();
		// Saved centres are space-local; a null world position means that space cannot currently
		// be placed in the world.
		Vec3 listenerWorld = scene.toWorldPosition(expectedListener.acousticSpaceId(), expectedListener.localCenter());
		Vec3 exteriorWorld = scene.toWorldPosition(expectedExterior.acousticSpaceId(), expectedExterior.localCenter());
		if (listenerWorld == null || exteriorWorld == null) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_host_unavailable", null, null, -1);
		}
		final AcousticBlockRef listenerRef;
		final AcousticBlockRef exteriorRef;
		// Lookup exceptions give an incomplete result rather than a mismatch, so a failed lookup
		// is never reported as changed geometry.
		try {
			listenerRef = scene.blockAt(listenerWorld);
			exteriorRef = scene.blockAt(exteriorWorld);
		} catch (Throwable acquisitionFailure) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_lookup_incomplete", null, null, -1);
		}
		// Listener details are reported only when the listener block itself was found.
		if (listenerRef == null || exteriorRef == null) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_lookup_incomplete", listenerRef == null ? null : listenerRef.space().acousticId(), listenerRef == null ? null : listenerRef.pos(), -1);
		}
		// A different space id or block means the saved centre now falls in another block, so the
		// witness no longer describes the same side.
		if (!expectedListener.acousticSpaceId().equals(listenerRef.space().acousticId())
			|| !expectedListener.localBlock().equals(listenerRef.pos())) {
			return PhysicalMouthDescriptor.WitnessValidation.mismatch(
				"listener_side_identity_changed", listenerRef.space().acousticId(), listenerRef.pos(), -1);
		}
		if (!expectedExterior.acousticSpaceId().equals(exteriorRef.space().acousticId())
			|| !expectedExterior.localBlock().equals(exteriorRef.pos())) {
			return PhysicalMouthDescriptor.WitnessValidation.mismatch(
				"exterior_side_identity_changed", exteriorRef.space().acousticId(), exteriorRef.pos(), -1);
		}
		final CollisionShapeTopology.FreeComponent listenerComponent;
		final CollisionShapeTopology.FreeComponent expectedExteriorComponent;
		try {
			CollisionShapeTopology.Topology listenerTopology = structuralWork.topology(listenerRef);
			CollisionShapeTopology.Topology exteriorTopology = structuralWork.topology(exteriorRef);
			// Topologies are fetched before availability is checked; unavailable collision data
			// gives an incomplete result, not a mismatch.
			if (!structuralWork.topologyAvailable(listenerRef) || !structuralWork.topologyAvailable(exteriorRef)) {
				return PhysicalMouthDescriptor.WitnessValidation.incomplete(
					"physical_mouth_lookup_incomplete", listenerRef.space().acousticId(), listenerRef.pos(), -1);
			}
			listenerComponent = componentById(listenerTopology, expectedListener.componentId());
			expectedExteriorComponent = componentById(exteriorTopology, expectedExterior.componentId());
		} catch (Throwable acquisitionFailure) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_lookup_incomplete", listenerRef.space().acousticId(), listenerRef.pos(), -1);
		}
		// A component id missing from the current topology means the free-space split of that
		// block changed.
		if (listenerComponent == null) {
			return PhysicalMouthDescriptor.WitnessValidation.mismatch(
				"listener_side_component_changed", listenerRef.space().acousticId(), listenerRef.pos(), -1);
		}
		if (expectedExteriorComponent == null) {
			return PhysicalMouthDescriptor.WitnessValidation.mismatch(
				"exterior_side_component_changed", exteriorRef.space().acousticId(), exteriorRef.pos(), -1);
		}
		try {
			boolean mouthPresent = false;
			// Validate the saved directed mouth against the transitions currently leaving the listener side.
			for (Transition transition : transitions(
				scene, listenerRef, listenerComponent, witness.outwardDirection(), structuralWork)) {
				// A matching transition must reach the saved exterior space, block and component,
				// keep the same cross-space flag and overlap the saved face with positive area;
				// the first such transition is enough.
				if (transition.ref().space().acousticId().equals(expectedExterior.acousticSpaceId())
					&& transition.ref().pos().equals(expectedExterior.localBlock())
					&& transition.component().id() == expectedExterior.componentId()
					&& transition.crossSpace() == witness.crossSpace()
					&& physicalPatchOverlap(transition.patch(), witness.face(), expectedListener.localBlock())) {
					mouthPresent = true;
					break;
				}
			}
			if (!mouthPresent) {
				return PhysicalMouthDescriptor.WitnessValidation.mismatch(
					"mouth_transition_not_traversable",
					exteriorRef.space().acousticId(), exteriorRef.pos(), expectedExteriorComponent.id());
			}
		} catch (Throwable acquisitionFailure) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_lookup_incomplete",
				exteriorRef.space().acousticId(), exteriorRef.pos(), expectedExteriorComponent.id());
		}
		return PhysicalMouthDescriptor.WitnessValidation.match(
			exteriorRef.space().acousticId(), exteriorRef.pos(), expectedExteriorComponent.id());
	}

	/**
	 * Every failure throws an IllegalStateException whose message is a reason code, so callers
	 * never receive a partial list.
	 */
	static List<LocalOpeningTransition> localOpeningTransitions(
		AcousticScene scene,
		String space,
		Direction outward,
		double plane,
		int u,
		int v,
		MultipathStructuralTopologyCache.WorkSession work
	) {
		// Centre of unit cell (u, v) on the requested plane, offset by half a block on both face
		// axes.
		Vec3 center = physicalFacePoint(outward.getAxis(), plane, u + 0.5, v + 0.5);
		Vec3 normal = new Vec3(outward.step());
		// Probes a quarter block on each side of the face; the inside probe picks the host block
		// and both probes form the segment whose coverage is checked.
		Vec3 worldInside = scene.toWorldPosition(space, center.subtract(normal.scale(0.25)));
		Vec3 worldOutside = scene.toWorldPosition(space, center.add(normal.scale(0.25)));
		if (worldInside == null || worldOutside == null) {
			throw new IllegalStateException("collar_host_unavailable");
		}
		// Any coverage answer other than "none" is thrown as the failure reason.
		String coverage = scene.segmentAuthorityFailure(worldInside, worldOutside);
		if (!coverage.equals("none")) throw new IllegalStateException(coverage);
		AcousticBlockRef ref = scene.blockAt(worldInside);
		// The inside probe must land in a block of the requested space.
		if (ref == null || !space.equals(ref.space().acousticId())) {
			throw new IllegalStateException("collar_host_mismatch");
		}
		if (!work.topologyAvailable(ref)) {
			throw new IllegalStateException("collar_collision_unavailable");
		}
		var result = new ArrayList<LocalOpeningTransition>();
		// Every free component of the host block becomes its own root node, and only transitions
		// in the outward direction are taken.
		for (CollisionShapeTopology.FreeComponent component : work.topology(ref).components()) {
			Node node = nodeFor(scene, ref, component, -1, null, (byte) -1, 0, 0, 0.0);
			for (Transition transition : transitions(scene, ref, component, outward, work)) {
				if (!work.topologyAvailable(transition.ref())) {
					throw new IllegalStateException("collar_neighbor_unavailable");
				}
				OpeningFace opening = openingFace(0, node, outward, transition,
					boundarySupportMask(ref, outward, work));
				PhysicalFaceSnapshot face = physicalFaceSnapshot(scene, opening);
				// Drops openings with no snapshot or whose face lies more than 0.0001 off the
				// requested plane, such as faces of other cells reached through the same
				// component.
				if (face == null || Math.abs(face.coordinate() - plane) > 0.0001) continue;
				Node target = nodeFor(scene, transition.ref(), transition.component(),
					-1, null, (byte) -1, 0, 0, 0.0);
				result.add(new LocalOpeningTransition(
					face,
					new PhysicalNodeSnapshot(0, physicalNodeKey(node.key()), ref.space().acousticId(),
						ref.pos(), component.id(), Vec3.atLowerCornerOf(ref.pos()).add(component.centroid()),
						node.worldCenter(), -1, false),
					new PhysicalNodeSnapshot(1, physicalNodeKey(target.key()), target.ref().space().acousticId(),
						target.ref().pos(), target.component().id(),
						Vec3.atLowerCornerOf(target.ref().pos()).add(target.component().centroid()),
						target.worldCenter(), -1, false)
				));
			}
		}
		// Returns an immutable copy of the collected pairs.
		return List.copyOf(result);
	}

	/**
	 * The saved patch is in absolute block units while the current patch is relative to its block,
	 * so the source block's coordinates are subtracted first. Example: axis X, block y=10, saved U
	 * 10.25..10.75 becomes 0.25..0.75; against a current U of 0..0.5 the overlap is 0.25. Patches
	 * that only touch (overlap 0) do not count.
	 */
	private static boolean physicalPatchOverlap(
		CollisionShapeTopology.FacePatch current,
		PhysicalMouthDescriptor.Patch expected,
		BlockPos sourceBlock
	) {
		// U/V follow the same axis pairing as containsFacePoint: X uses (y, z), Y uses (x, z), Z
		// uses (x, y).
		final double blockU = switch (expected.axis()) {
			case X -> sourceBlock.getY();
			case Y -> sourceBlock.getX();
			case Z -> sourceBlock.getX();
		};
		final double blockV = switch (expected.axis()) {
			case X -> sourceBlock.getZ();
			case Y -> sourceBlock.getZ();
			case Z -> sourceBlock.getY();
		};
		double expectedMinU = expected.minU() - blockU;
		double expectedMaxU = expected.maxU() - blockU;
		double expectedMinV = expected.minV() - blockV;
		double expectedMaxV = expected.maxV() - blockV;
		double overlapU = Math.min(current.maxU(), expectedMaxU) - Math.max(current.minU(), expectedMinU);
		double overlapV = Math.min(current.maxV(), expectedMaxV) - Math.max(current.minV(), expectedMinV);
		return overlapU > 1.0e-8 && overlapV > 1.0e-8;
	}

	/**
	 * Linear scan by id; null when the topology has no such component.
	 */
	@Nullable
	private static CollisionShapeTopology.FreeComponent componentById(
		CollisionShapeTopology.Topology topology,
		int componentId
	) {
		for (CollisionShapeTopology.FreeComponent component : topology.components()) {
			if (component.id() == componentId) return component;
		}
		return null;
	}

	/**
	 * Splits the patch into a 3x3 grid of equal sub-patches and probes just past each sub-patch
	 * centre, so a face bordering several blocks of another space yields a transition per
	 * reachable sample.
	 */
	private static void addCrossSpaceTransitions(
		Map<TransitionKey, Transition> result,
		AcousticScene scene,
		AcousticBlockRef source,
		Direction direction,
		CollisionShapeTopology.FacePatch patch,
		Vec3 worldNormal,
		MultipathStructuralTopologyCache.WorkSession structuralWork
	) {
		final int divisions = 3;
		for (int u = 0; u < divisions; u++) {
			for (int v = 0; v < divisions; v++) {
				// Example: U range 0..0.9 with u=1 gives minU 0.3 and maxU 0.6.
				double minU = Mth.lerp(u / (double) divisions, patch.minU(), patch.maxU());
				double maxU = Mth.lerp((u + 1) / (double) divisions, patch.minU(), patch.maxU());
				double minV = Mth.lerp(v / (double) divisions, patch.minV(), patch.maxV());
				double maxV = Mth.lerp((v + 1) / (double) divisions, patch.minV(), patch.maxV());
				CollisionShapeTopology.FacePatch samplePatch =
					new CollisionShapeTopology.FacePatch(direction, minU, maxU, minV, maxV);
				Vec3 localFace = samplePatch.centerLocalPoint()
					.add(source.pos().getX(), source.pos().getY(), source.pos().getZ());
				Vec3 worldFace = scene.toWorldPosition(source, localFace);
				final AcousticBlockRef neighbor;
				// A failed lookup skips only that sample.
				try {
					neighbor = scene.blockAt(worldFace.add(worldNormal.scale(0.0001)));
				} catch (Throwable ignored) {
					continue;
				}
				if (neighbor == null) continue;
				// A probe that lands back in the source block of the same space is not a
				// cross-space crossing.
				if (neighbor.space().acousticId().equals(source.space().acousticId())
					&& neighbor.pos().equals(source.pos())) {
					continue;
				}
				Vec3 neighborLocal = scene.toLocalPosition(
					neighbor,
					worldFace.add(worldNormal.scale(0.0001))
				);
				CollisionShapeTopology.Topology neighborTopology =
					structuralWork.topology(neighbor);
				CollisionShapeTopology.FreeComponent neighborComponent =
					neighborTopology.componentContaining(fractional(neighborLocal));
				if (neighborComponent == null) continue;
				// Turns the reversed world normal into the neighbour's frame and snaps it to the
				// nearest face, giving the neighbour face that looks back at the source.
				Vec3 neighborFacingVector =
					scene.toLocalDirection(neighbor, worldNormal.scale(-1.0));
				Direction neighborFace =
					Direction.getNearest(
						neighborFacingVector.x,
						neighborFacingVector.y,
						neighborFacingVector.z
					);
				Vec3 neighborFractional = fractional(neighborLocal);
				// Face closure matters only when the probe sits on the neighbour's block boundary;
				// there, if none of the component's patches on that face contains the point, the
				// face is closed and the sample is skipped.
				if (nearFacePlane(neighborFace, neighborFractional)) {
					List<CollisionShapeTopology.FacePatch> neighborPatches =
						neighborComponent.faces().getOrDefault(neighborFace, List.of());
					boolean neighborFaceClosed = neighborPatches.stream()
						.noneMatch(neighborPatch -> containsFacePoint(
							neighborFace,
							neighborPatch,
							neighborFractional
						));
					if (neighborFaceClosed) continue;
				}
				// Keyed by the sample patch, so one neighbour component can gain up to nine
				// entries from a single source patch.
				addTransition(
					result,
					scene,
					neighbor,
					neighborComponent,
					source,
					direction,
					samplePatch,
					true
				);
			}
		}
	}

	private static void addTransition(
		Map<TransitionKey, Transition> result,
		AcousticScene scene,
		AcousticBlockRef neighbor,
		CollisionShapeTopology.FreeComponent neighborComponent,
		AcousticBlockRef source,
		Direction direction,
		CollisionShapeTopology.FacePatch patch,
		boolean crossSpace
	) {
		// Patches with area of 1.0e-8 or less are ignored as degenerate.
		if (patch.area() <= 1.0e-8) return;
		Vec3 localFace = patch.centerLocalPoint()
			.add(source.pos().getX(), source.pos().getY(), source.pos().getZ());
		Vec3 worldFace = scene.toWorldPosition(source, localFace);
		Vec3 neighborCenterLocal = Vec3.atLowerCornerOf(neighbor.pos()).add(neighborComponent.centroid());
		Vec3 neighborCenterWorld = scene.toWorldPosition(neighbor, neighborCenterLocal);
		ComponentKey componentKey =
			new ComponentKey(neighbor.space().acousticId(), neighbor.pos(), neighborComponent.id());
		Transition transition = new Transition(
			neighbor,
			neighborComponent,
			neighborCenterWorld,
			worldFace,
			localFace,
			patch,
			patch.area(),
			crossSpace
		);
		result.put(new TransitionKey(componentKey, patch), transition);
	}

	/**
	 * In block-fraction coordinates positive faces sit at 1.0 and negative ones at 0.0. The 0.0004
	 * tolerance exceeds the 0.0001 probe offset, so a probe just across a shared face still counts
	 * as on that face.
	 */
	private static boolean nearFacePlane(Direction face, Vec3 point) {
		double coordinate = axisValue(point, face.getAxis());
		double expected = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
		return Math.abs(coordinate - expected) <= 0.0004;
	}

	/**
	 * Tests the point against the patch bounds with 0.0001 slack on each side, using the same axis
	 * pairing as physicalPatchOverlap.
	 */
	private static boolean containsFacePoint(
		Direction face,
		CollisionShapeTopology.FacePatch patch,
		Vec3 point
	) {
		final double u = switch (face.getAxis()) {
			case X -> point.y;
			case Y -> point.x;
			case Z -> point.x;
		};
		final double v = switch (face.getAxis()) {
			case X -> point.z;
			case Y -> point.z;
			case Z -> point.y;
		};
		return u >= patch.minU() - 0.0001
			&& u <= patch.maxU() + 0.0001
			&& v >= patch.minV() - 0.0001
			&& v <= patch.maxV() + 0.0001;
	}

	/**
	 * For each of the four transverse directions, sets the bit at that direction's ordinal when
	 * the block shifted that way has no passage in the given direction. Example: for NORTH, a
	 * block above with no northward passage sets the UP bit. Results are cached per block and
	 * direction.
	 */
	private static int boundarySupportMask(
		AcousticBlockRef ref,
		Direction direction,
		MultipathStructuralTopologyCache.WorkSession structuralWork
	) {
		MultipathStructuralTopologyCache.DirectionRefKey key =
			MultipathStructuralTopologyCache.DirectionRefKey.of(ref, direction);
		Integer cached = structuralWork.supportMask(key);
		if (cached != null) return cached;
		int mask = 0;
		for (Direction transverse : NEIGHBORS) {
			if (transverse.getAxis() == direction.getAxis()) continue;
			AcousticBlockRef shifted = new AcousticBlockRef(ref.space(), ref.pos().relative(transverse));
			if (!anyLocalPassage(shifted, direction, structuralWork)) {
				mask |= 1 << transverse.ordinal();
			}
		}
		structuralWork.supportMask(key, mask);
		return mask;
	}

	/**
	 * True only when the mask has the bits for both the positive and the negative direction of the
	 * axis.
	 */
	private static boolean supportedOnBothSides(int mask, Direction.Axis axis) {
		final Direction positive = switch (axis) {
			case X -> Direction.EAST;
			case Y -> Direction.UP;
			case Z -> Direction.SOUTH;
		};
		Direction negative = positive.getOpposite();
		return (mask & (1 << positive.ordinal())) != 0
			&& (mask & (1 << negative.ordinal())) != 0;
	}

	/**
	 * Counts set bits among directions on either axis; at most four when the axes differ.
	 */
	private static int supportedSideCount(int mask, Direction.Axis first, Direction.Axis second) {
		int count = 0;
		for (Direction direction : NEIGHBORS) {
			if ((direction.getAxis() == first || direction.getAxis() == second)
				&& (mask & (1 << direction.ordinal())) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * ORs in each face's mask bits, but keeps a bit only when that face's edge on that side
	 * matches the overall bounds within 0.0001, so supports of inner faces drop out. Bits on the
	 * face normal's axis are never kept.
	 */
	private static int perimeterSupportMask(
		List<OpeningFace> faces,
		Direction.Axis uAxis,
		Direction.Axis vAxis,
		double minU,
		double maxU,
		double minV,
		double maxV,
		boolean relieved,
		MultipathStructuralTopologyCache.WorkSession structuralWork
	) {
		int result = 0;
		for (OpeningFace face : faces) {
			int faceMask = relieved ? relievedSupportMask(face, structuralWork) : face.supportMask();
			for (Direction direction : NEIGHBORS) {
				if ((faceMask & (1 << direction.ordinal())) == 0) continue;
				boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
				boolean perimeter;
				if (direction.getAxis() == uAxis) {
					perimeter = positive
						? Math.abs(face.patch().maxU() - maxU) <= 0.0001
						: Math.abs(face.patch().minU() - minU) <= 0.0001;
				} else if (direction.getAxis() == vAxis) {
					perimeter = positive
						? Math.abs(face.patch().maxV() - maxV) <= 0.0001
						: Math.abs(face.patch().minV() - minV) <= 0.0001;
				} else {
					perimeter = false;
				}
				if (perimeter) result |= 1 << direction.ordinal();
			}
		}
		return result;
	}

	/**
	 * A subset of the face's own support mask: only supported transverse sides whose support block
	 * has a parallel passage nearby stay set.
	 */
	private static int relievedSupportMask(
		OpeningFace face,
		MultipathStructuralTopologyCache.WorkSession structuralWork
	) {
		int mask = 0;
		for (Direction transverse : NEIGHBORS) {
			if (transverse.getAxis() == face.direction().getAxis()) continue;
			if ((face.supportMask() & (1 << transverse.ordinal())) == 0) continue;
			AcousticBlockRef support =
				new AcousticBlockRef(face.ref().space(), face.ref().pos().relative(transverse));
			if (hasParallelPassage(support, face.direction(), structuralWork)) {
				mask |= 1 << transverse.ordinal();
			}
		}
		return mask;
	}

	/**
	 * Looks one and two blocks behind and ahead of the support block along the normal for any
	 * local passage; the answer, true or false, is cached per block and direction.
	 */
	private static boolean hasParallelPassage(
		AcousticBlockRef support,
		Direction normal,
		MultipathStructuralTopologyCache.WorkSession structuralWork
	) {
		MultipathStructuralTopologyCache.DirectionRefKey key =
			MultipathStructuralTopologyCache.DirectionRefKey.of(support, normal);
		Boolean cached = structuralWork.parallelPassage(key);
		if (cached != null) return cached;
		for (int distance = 1; distance <= 2; distance++) {
			AcousticBlockRef before =
				new AcousticBlockRef(support.space(), support.pos().relative(normal.getOpposite(), distance));
			AcousticBlockRef after =
				new AcousticBlockRef(support.space(), support.pos().relative(normal, distance));
			if (anyLocalPassage(before, normal, structuralWork) || anyLocalPassage(after, normal, structuralWork)) {
				structuralWork.parallelPassage(key, true);
				return true;
			}
		}
		structuralWork.parallelPassage(key, false);
		return false;
	}

	private static boolean anyLocalPassage(AcousticBlockRef ref, Direction direction,
		MultipathStructuralTopologyCache.WorkSession structuralWork) {
		return structuralWork.localFace(ref, direction).hasPassage();
	}

	/**
	 * Keys the opening by the node block's boundary plane and its patch, so openings from adjacent
	 * blocks on the same plane and patch share a key.
	 */
	private static OpeningFace openingFace(
		int nodeIndex,
		Node node,
		Direction direction,
		Transition transition,
		int supportMask
	) {
		PortalPlaneKey plane = PortalPlaneKey.create(node.ref(), direction);
		PortalPatch portalPatch = PortalPatch.from(node.ref().pos(), direction, transition.patch());
		OpeningFaceKey key = new OpeningFaceKey(plane, portalPatch);
		return new OpeningFace(
			key,
			nodeIndex,
			node.ref(),
			transition.localFace(),
			transition.worldFace(),
			direction,
			transition.area(),
			portalPatch,
			supportMask,
			node.ref().space().acousticId(),
			transition.ref().space().acousticId(),
			transition.crossSpace()
		);
	}

}
