/*
 * Declares the value types the multipath route search passes around: search nodes and path labels
 * over free collision components, keys that place portal faces on block-grid planes, immutable
 * snapshots of the physical graph, and records for exterior-ownership decisions and known-physical
 * qualification results. Compact constructors copy incoming collections into unmodifiable ones.
 * Most of them also turn nulls into empty collections or fixed strings such as "unknown" and
 * "none". Static factories on OwnershipDecision and KnownPhysicalQualification fix the state or
 * status enum and fill the fields that state leaves unused. KnownPhysicalQualification takes its
 * listener-side fields from an optional OwnershipDecision through small null-tolerant helpers.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch
{
	/**
	 * Side an exterior opening is attributed to; only the OwnershipDecision.valid factories pass
	 * one, while the incomplete, dormant and hard factories leave ownership null.
	 */
	public enum ExteriorOwnership
	{
		SOURCE_SIDE,
		LISTENER_INGRESS,
		UNRELATED
	}

	/**
	 * One search node: a free component inside a block, with its predecessor given as an index,
	 * the face crossed to reach it (nullable), the direction as a byte ordinal, and depth, bend
	 * count and path length.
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
		double pathLength)
	{
	}

	/**
	 * Each OwnershipDecision factory sets exactly one of these values.
	 */
	private enum CurrentAuthorityState
	{
		VALID,
		DORMANT,
		INCOMPLETE,
		HARD_INVALID
	}

	/**
	 * none() yields NONE and each private factory of KnownPhysicalQualification sets one other
	 * value; STRUCTURALLY_VALID_DORMANT and STRUCTURALLY_VALID_UNFUNDED empty the provisional and
	 * revalidation sets, and HARD_INVALID drops the search result.
	 */
	enum KnownPhysicalStatus
	{
		NONE,
		AUTHORITATIVE,
		STRUCTURALLY_VALID_DORMANT,
		STRUCTURALLY_VALID_UNFUNDED,
		PROVISIONAL,
		REVALIDATION_REQUIRED,
		HARD_INVALID
	}

	/**
	 * UNKNOWN is the fallback whenever no decision or a null side is supplied, while dormant
	 * decisions fix OUTSIDE.
	 */
	public enum PhysicalListenerSide
	{
		INSIDE,
		PASSAGE,
		OUTSIDE,
		UNKNOWN
	}

	/**
	 * A passage described by its inside and outside mouths, with each mouth position in both local
	 * and world coordinates, a shared overlap footprint and an area estimate.
	 */
	private record CanonicalPassage(
		String structuralId,
		PortalComponent insideMouth,
		PortalComponent outsideMouth,
		Vec3 insideLocalPosition,
		Vec3 outsideLocalPosition,
		Vec3 insideWorldPosition,
		Vec3 outsideWorldPosition,
		Vec3 localCenter,
		OverlapFootprint overlap,
		double areaEstimate)
	{
	}

	/**
	 * OwnershipDecision.legacy reads only ownership, reason and ownershipAuthority from this;
	 * eligible and canonicalRouteId are not used there.
	 */
	private record ExteriorRelevance(
		ExteriorOwnership ownership,
		boolean eligible,
		String reason,
		String canonicalRouteId,
		String ownershipAuthority)
	{
	}

	record EndpointEvidence(
		List<String> listenerTargetRegionIds,
		List<String> exteriorTargetRegionIds,
		int nodesExpanded,
		boolean budgetExhausted,
		boolean ambiguous,
		String reason)
	{
		/**
		 * Null lists become empty and both lists are copied unmodifiable, so later changes to the
		 * caller's lists are not seen; List.copyOf rejects null elements. A negative count such as
		 * -3 is stored as 0, and a null reason becomes "unknown".
		 */
		EndpointEvidence
		{
			listenerTargetRegionIds = List.copyOf(listenerTargetRegionIds == null ? List.of() : listenerTargetRegionIds);
			exteriorTargetRegionIds = List.copyOf(exteriorTargetRegionIds == null ? List.of() : exteriorTargetRegionIds);
			nodesExpanded = Math.max(0, nodesExpanded);
			reason = reason == null ? "unknown" : reason;
		}

		/**
		 * Its reason "not_evaluated" keeps it distinct from an instance built with a null reason,
		 * which reads "unknown".
		 */
		static EndpointEvidence empty() { return new EndpointEvidence(List.of(), List.of(), 0, false, false, "not_evaluated"); }
	}

	/**
	 * signedListenerDistance is NaN where the geometry is unknown.
	 */
	record OwnershipDecision(
		CurrentAuthorityState state,
		@Nullable ExteriorOwnership ownership,
		@Nullable String reason,
		@Nullable String authority,
		double signedListenerDistance,
		PhysicalListenerSide listenerSide,
		String sideAuthority,
		boolean genericEnclosureFallbackUsed,
		EndpointEvidence endpointEvidence)
	{
		OwnershipDecision
		{
			// Replacing null here lets every reader call endpointEvidence() without a null check.
			endpointEvidence = endpointEvidence == null ? EndpointEvidence.empty() : endpointEvidence;
		}

		/**
		 * Returns a copy that differs only in the evidence, leaving this record unchanged; null
		 * evidence becomes empty through the compact constructor.
		 */
		OwnershipDecision withEndpointEvidence(EndpointEvidence evidence)
		{
			return new OwnershipDecision(state, ownership, reason, authority, signedListenerDistance, listenerSide,
				sideAuthority, genericEnclosureFallbackUsed, evidence);
		}

		/**
		 * Short form for callers with no listener geometry: distance NaN, side UNKNOWN, side
		 * authority "unknown", no generic fallback.
		 */
		static OwnershipDecision valid(ExteriorOwnership ownership, String reason, String authority)
		{
			return valid(
				ownership,
				reason,
				authority,
				Double.NaN,
				PhysicalListenerSide.UNKNOWN,
				"unknown",
				false);
		}

		/**
		 * Every VALID decision starts with empty endpoint evidence, and withEndpointEvidence
		 * attaches evidence afterwards.
		 */
		static OwnershipDecision valid(
			ExteriorOwnership ownership,
			String reason,
			String authority,
			double signedListenerDistance,
			PhysicalListenerSide listenerSide,
			String sideAuthority,
			boolean genericFallback)
		{
			return new OwnershipDecision(
				CurrentAuthorityState.VALID,
				ownership,
				reason,
				authority,
				signedListenerDistance,
				listenerSide,
				sideAuthority,
				genericFallback,
				EndpointEvidence.empty());
		}

		/**
		 * Maps an ExteriorRelevance to a VALID decision without listener geometry through the
		 * three-argument valid.
		 */
		static OwnershipDecision legacy(ExteriorRelevance relevance)
		{
			return valid(relevance.ownership(), relevance.reason(), relevance.ownershipAuthority());
		}

		/**
		 * INCOMPLETE decisions carry listener geometry but no ownership, reason or authority; this
		 * form leaves the geometry unknown too.
		 */
		static OwnershipDecision incomplete()
		{
			return incomplete(Double.NaN, PhysicalListenerSide.UNKNOWN, "unknown", false);
		}

		static OwnershipDecision incomplete(
			double signedListenerDistance,
			PhysicalListenerSide listenerSide,
			String sideAuthority,
			boolean genericFallback)
		{
			return new OwnershipDecision(
				CurrentAuthorityState.INCOMPLETE,
				null,
				null,
				null,
				signedListenerDistance,
				listenerSide,
				sideAuthority,
				genericFallback,
				EndpointEvidence.empty());
		}

		/**
		 * Dormant decisions keep a reason and the fixed authority
		 * "topology_free_region_membership", place the listener OUTSIDE whatever the caller knows,
		 * and never report generic fallback.
		 */
		static OwnershipDecision dormant(
			double signedListenerDistance,
			String sideAuthority,
			String reason)
		{
			return new OwnershipDecision(
				CurrentAuthorityState.DORMANT,
				null,
				reason,
				"topology_free_region_membership",
				signedListenerDistance,
				PhysicalListenerSide.OUTSIDE,
				sideAuthority,
				false,
				EndpointEvidence.empty());
		}

		/**
		 * HARD_INVALID decisions have the same field layout as INCOMPLETE ones, so only the state
		 * value tells the two apart.
		 */
		static OwnershipDecision hard()
		{
			return hard(Double.NaN, PhysicalListenerSide.UNKNOWN, "unknown", false);
		}

		static OwnershipDecision hard(
			double signedListenerDistance,
			PhysicalListenerSide listenerSide,
			String sideAuthority,
			boolean genericFallback)
		{
			return new OwnershipDecision(
				CurrentAuthorityState.HARD_INVALID,
				null,
				null,
				null,
				signedListenerDistance,
				listenerSide,
				sideAuthority,
				genericFallback,
				EndpointEvidence.empty());
		}
	}

	/**
	 * Result of validating a known physical route inventory: status, optional search result,
	 * counters, four id sets grouping route and lineage ids by qualification, and listener-side
	 * data copied from an ownership decision.
	 */
	record KnownPhysicalQualification(
		KnownPhysicalStatus status,
		@Nullable SearchResult search,
		String reason,
		int inventoryEntries,
		int targetedNodes,
		long elapsedNanos,
		Set<String> provisionallyEligibleRouteIds,
		Set<String> revalidationRequiredLineageIds,
		Set<String> validLineageIds,
		Set<String> endpointExitLineageIds,
		@Nullable PhysicalInventoryFirstFailure firstInventoryFailure,
		double signedListenerDistance,
		PhysicalListenerSide listenerSide,
		String sideAuthority,
		boolean genericEnclosureFallbackUsed,
		EndpointEvidence endpointEvidence,
		boolean mouthTopologyInvalidated,
		String invalidationReason)
	{
		KnownPhysicalQualification
		{
			// Null sets become empty, and Set.copyOf returns unmodifiable sets with no defined
			// iteration order, so readers must not rely on insertion order. Null side, authority,
			// evidence and invalidation reason fall back to UNKNOWN, "unknown", empty evidence and
			// "none". elapsedNanos is not clamped here; the factories clamp it.
			provisionallyEligibleRouteIds = Set.copyOf(provisionallyEligibleRouteIds == null ? Set.of()
				: provisionallyEligibleRouteIds);
			revalidationRequiredLineageIds = Set.copyOf(revalidationRequiredLineageIds == null ? Set.of()
				: revalidationRequiredLineageIds);
			validLineageIds = Set.copyOf(validLineageIds == null ? Set.of() : validLineageIds);
			endpointExitLineageIds = Set.copyOf(endpointExitLineageIds == null ? Set.of() : endpointExitLineageIds);
			listenerSide = listenerSide == null ? PhysicalListenerSide.UNKNOWN : listenerSide;
			sideAuthority = sideAuthority == null ? "unknown" : sideAuthority;
			endpointEvidence = endpointEvidence == null ? EndpointEvidence.empty() : endpointEvidence;
			invalidationReason = invalidationReason == null ? "none" : invalidationReason;
		}

		/**
		 * Status NONE with reason "inventory_empty": no search, zero counters, NaN distance and
		 * empty sets.
		 */
		static KnownPhysicalQualification none()
		{
			return new KnownPhysicalQualification(
				KnownPhysicalStatus.NONE,
				null,
				"inventory_empty",
				0,
				0,
				0L,
				Set.of(),
				Set.of(),
				Set.of(),
				Set.of(),
				null,
				Double.NaN,
				PhysicalListenerSide.UNKNOWN,
				"unknown",
				false,
				EndpointEvidence.empty(),
				false,
				"none");
		}

		/**
		 * Listener-side fields come from the optional decision through the helpers at the end of
		 * this record, and a negative elapsed time such as -5 ns is stored as 0.
		 */
		private static KnownPhysicalQualification authoritative(
			SearchResult search,
			int entries,
			int nodes,
			long elapsed,
			@Nullable PhysicalInventoryFirstFailure firstInventoryFailure,
			@Nullable OwnershipDecision decision,
			Set<String> provisionallyEligibleRouteIds,
			Set<String> revalidationRequiredLineageIds,
			Set<String> validLineageIds,
			Set<String> endpointExitLineageIds)
		{
			return new KnownPhysicalQualification(
				KnownPhysicalStatus.AUTHORITATIVE,
				search,
				"physical_inventory_targeted_validation",
				entries,
				nodes,
				Math.max(0L, elapsed),
				provisionallyEligibleRouteIds,
				revalidationRequiredLineageIds,
				validLineageIds,
				endpointExitLineageIds,
				firstInventoryFailure,
				signedDistance(decision),
				listenerSide(decision),
				sideAuthority(decision),
				genericFallback(decision),
				endpointEvidence(decision),
				false,
				"none");
		}

		/**
		 * Same shape as authoritative apart from status and reason, but the parameter order
		 * differs: provisionallyEligibleRouteIds comes before firstInventoryFailure, so positional
		 * calls must follow each factory's own order.
		 */
		private static KnownPhysicalQualification provisional(
			SearchResult search,
			int entries,
			int nodes,
			long elapsed,
			Set<String> provisionallyEligibleRouteIds,
			@Nullable PhysicalInventoryFirstFailure firstInventoryFailure,
			@Nullable OwnershipDecision decision,
			Set<String> revalidationRequiredLineageIds,
			Set<String> validLineageIds,
			Set<String> endpointExitLineageIds)
		{
			return new KnownPhysicalQualification(
				KnownPhysicalStatus.PROVISIONAL,
				search,
				"physical_revalidation_incomplete",
				entries,
				nodes,
				Math.max(0L, elapsed),
				provisionallyEligibleRouteIds,
				revalidationRequiredLineageIds,
				validLineageIds,
				endpointExitLineageIds,
				firstInventoryFailure,
				signedDistance(decision),
				listenerSide(decision),
				sideAuthority(decision),
				genericFallback(decision),
				endpointEvidence(decision),
				false,
				"none");
		}

		/**
		 * The only non-hard factory that takes an invalidation reason; mouthTopologyInvalidated
		 * stays false.
		 */
		private static KnownPhysicalQualification revalidationRequired(
			SearchResult search,
			int entries,
			int nodes,
			long elapsed,
			Set<String> provisionallyEligibleRouteIds,
			Set<String> revalidationRequiredLineageIds,
			Set<String> validLineageIds,
			Set<String> endpointExitLineageIds,
			@Nullable PhysicalInventoryFirstFailure firstInventoryFailure,
			@Nullable OwnershipDecision decision,
			String invalidationReason)
		{
			return new KnownPhysicalQualification(
				KnownPhysicalStatus.REVALIDATION_REQUIRED,
				search,
				"physical_successor_revalidation_required",
				entries,
				nodes,
				Math.max(0L, elapsed),
				provisionallyEligibleRouteIds,
				revalidationRequiredLineageIds,
				validLineageIds,
				endpointExitLineageIds,
				firstInventoryFailure,
				signedDistance(decision),
				listenerSide(decision),
				sideAuthority(decision),
				genericFallback(decision),
				endpointEvidence(decision),
				false,
				invalidationReason);
		}

		/**
		 * Keeps valid and endpoint-exit lineage ids but empties the provisional and revalidation
		 * sets.
		 */
		private static KnownPhysicalQualification dormant(
			SearchResult search,
			int entries,
			int nodes,
			long elapsed,
			@Nullable PhysicalInventoryFirstFailure firstInventoryFailure,
			@Nullable OwnershipDecision decision,
			Set<String> validLineageIds,
			Set<String> endpointExitLineageIds)
		{
			return new KnownPhysicalQualification(
				KnownPhysicalStatus.STRUCTURALLY_VALID_DORMANT,
				search,
				"physical_inventory_structurally_valid_dormant",
				entries,
				nodes,
				Math.max(0L, elapsed),
				Set.of(),
				Set.of(),
				validLineageIds,
				endpointExitLineageIds,
				firstInventoryFailure,
				signedDistance(decision),
				listenerSide(decision),
				sideAuthority(decision),
				genericFallback(decision),
				endpointEvidence(decision),
				false,
				"none");
		}

		/**
		 * Differs from dormant only in status, reason and the fixed invalidation reason
		 * "current_route_unavailable".
		 */
		private static KnownPhysicalQualification unfunded(
			SearchResult search,
			int entries,
			int nodes,
			long elapsed,
			@Nullable PhysicalInventoryFirstFailure firstInventoryFailure,
			@Nullable OwnershipDecision decision,
			Set<String> validLineageIds,
			Set<String> endpointExitLineageIds)
		{
			return new KnownPhysicalQualification(
				KnownPhysicalStatus.STRUCTURALLY_VALID_UNFUNDED,
				search,
				"physical_inventory_route_unavailable",
				entries,
				nodes,
				Math.max(0L, elapsed),
				Set.of(),
				Set.of(),
				validLineageIds,
				endpointExitLineageIds,
				firstInventoryFailure,
				signedDistance(decision),
				listenerSide(decision),
				sideAuthority(decision),
				genericFallback(decision),
				endpointEvidence(decision),
				false,
				"current_route_unavailable");
		}

		private static KnownPhysicalQualification hard(
			String reason,
			int entries,
			int nodes,
			long elapsed,
			@Nullable PhysicalInventoryFirstFailure firstInventoryFailure)
		{
			// The reason serves both as qualification reason and invalidation reason; with no
			// decision the side fields take their defaults, and all id sets are empty.
			return hard(reason, entries, nodes, elapsed, firstInventoryFailure, null, false, reason, Set.of(), Set.of(),
				Set.of());
		}

		private static KnownPhysicalQualification hard(
			String reason,
			int entries,
			int nodes,
			long elapsed,
			@Nullable PhysicalInventoryFirstFailure firstInventoryFailure,
			@Nullable OwnershipDecision decision,
			boolean mouthTopologyInvalidated,
			String invalidationReason,
			Set<String> revalidationRequiredLineageIds,
			Set<String> validLineageIds,
			Set<String> endpointExitLineageIds)
		{
			// HARD_INVALID never keeps a search result and empties the provisional set, while the
			// revalidation, valid and endpoint-exit lineage sets pass through as given.
			return new KnownPhysicalQualification(
				KnownPhysicalStatus.HARD_INVALID,
				null,
				reason,
				entries,
				nodes,
				Math.max(0L, elapsed),
				Set.of(),
				revalidationRequiredLineageIds,
				validLineageIds,
				endpointExitLineageIds,
				firstInventoryFailure,
				signedDistance(decision),
				listenerSide(decision),
				sideAuthority(decision),
				genericFallback(decision),
				endpointEvidence(decision),
				mouthTopologyInvalidated,
				invalidationReason);
		}

		/**
		 * These helpers let every factory accept a null decision, giving NaN, UNKNOWN, "unknown",
		 * false and empty evidence in turn.
		 */
		private static double signedDistance(@Nullable OwnershipDecision decision)
		{
			return decision == null ? Double.NaN : decision.signedListenerDistance();
		}

		private static PhysicalListenerSide listenerSide(@Nullable OwnershipDecision decision)
		{
			return decision == null ? PhysicalListenerSide.UNKNOWN : decision.listenerSide();
		}

		private static String sideAuthority(@Nullable OwnershipDecision decision)
		{
			return decision == null ? "unknown" : decision.sideAuthority();
		}

		private static boolean genericFallback(@Nullable OwnershipDecision decision)
		{
			return decision != null && decision.genericEnclosureFallbackUsed();
		}

		private static EndpointEvidence endpointEvidence(@Nullable OwnershipDecision decision)
		{
			return decision == null ? EndpointEvidence.empty() : decision.endpointEvidence();
		}
	}

	private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate)
	{
		/**
		 * Keys the block-grid plane a face lies on within one acoustic space, so faces of
		 * neighbouring blocks that touch get the same key.
		 */
		static PortalPlaneKey create(AcousticBlockRef ref, Direction direction)
		{
			// Faces on the positive side sit one unit further along: for a block at x=4, WEST
			// gives plane 4 and EAST gives 5, so the EAST face of x=4 and the WEST face of x=5
			// share a key.
			final int coordinate = switch (direction.getAxis())
			{
				case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
				case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
				case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
			};
			return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
		}
	}

	private record PortalTileKey(int u, int v)
	{
		static PortalTileKey from(PortalPatch patch)
		{
			// Floor, not a cast, keeps negative centers on the right tile: centerU -0.5 gives tile
			// -1, where a cast would give 0.
			return new PortalTileKey((int)Math.floor(patch.centerU()), (int)Math.floor(patch.centerV()));
		}

		/**
		 * Returns a new key for a neighbouring tile, such as offset(1, 0) for the next tile along
		 * u.
		 */
		PortalTileKey offset(int deltaU, int deltaV)
		{
			return new PortalTileKey(this.u + deltaU, this.v + deltaV);
		}
	}

	/**
	 * Equality uses both plane and patch, so two openings on one plane stay distinct when their
	 * patches differ.
	 */
	private record OpeningFaceKey(PortalPlaneKey plane, PortalPatch patch)
	{
	}

	/**
	 * An opening face with its node index, both positions, crossing direction, area, patch,
	 * support mask and the spaces on either side with a crossSpace flag.
	 */
	private record OpeningFace(OpeningFaceKey key, int nodeIndex, AcousticBlockRef ref, Vec3 localPosition, Vec3 worldPosition, Direction direction,
		double area, PortalPatch patch, int supportMask, String fromSpace, String toSpace, boolean crossSpace)
	{
	}

	record PhysicalPortalPatchSnapshot(double minU, double maxU, double minV, double maxV)
	{
		double area()
		{
			// Each extent is clamped at zero, so an inverted patch such as minU 2, maxU 1 has area
			// 0 instead of a negative product; 0..2 by 0..3 gives 6.
			return Math.max(0.0, this.maxU - this.minU) * Math.max(0.0, this.maxV - this.minV);
		}
	}

	/** Immutable copy of the physical search graph. */
	record PhysicalGraphSnapshot(
		List<PhysicalNodeSnapshot> nodes,
		List<PhysicalTransitionSnapshot> transitions,
		Map<String, PhysicalPortalSnapshot> portals,
		List<PhysicalFrontierSnapshot> frontiers)
	{
		PhysicalGraphSnapshot
		{
			// Unlike most records here, these copies throw NullPointerException on a null
			// collection instead of defaulting to empty.
			nodes = List.copyOf(nodes);
			transitions = List.copyOf(transitions);
			portals = Map.copyOf(portals);
			frontiers = List.copyOf(frontiers);
		}

		/**
		 * Snapshot with no nodes, transitions, portals or frontiers.
		 */
		private static PhysicalGraphSnapshot empty()
		{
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
		boolean constricted)
	{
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
		boolean frontierTouched)
	{
	}

	/**
	 * portalId is nullable, so a transition need not name a portal.
	 */
	record PhysicalTransitionSnapshot(
		String stableKey,
		int firstNode,
		int secondNode,
		PhysicalFaceSnapshot face,
		@Nullable String portalId)
	{
	}

	/**
	 * A face is placed by an axis and plane coordinate plus u and v extents, with worldOrigin,
	 * worldU and worldV as vectors for mapping it into world space.
	 */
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
		Vec3 worldV)
	{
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
		List<Integer> listenerPathNodes)
	{
		PhysicalPortalSnapshot
		{
			// Both lists are copied unmodifiable; a null list or null element throws.
			patches = List.copyOf(patches);
			listenerPathNodes = List.copyOf(listenerPathNodes);
		}
	}

	/**
	 * Portal with local and world positions, listener anchors, a representative node index,
	 * bounds, patches and the spaces it borders or involves; pathLabel may be null.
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
		@Nullable PathLabel pathLabel)
	{
		private PortalComponent
		{
			patches = List.copyOf(patches);
			boundarySpaces = List.copyOf(boundarySpaces);
			participatingSpaces = List.copyOf(participatingSpaces);
		}
	}

	private record ExteriorPortalWork(
		PortalComponent portal,
		List<PortalComponent> routePortals,
		double preScore)
	{
		private String variantId()
		{
			// Joins route portal ids with ">" after a "route:" prefix: portals a then b give
			// "route:a>b", and an empty route gives "route:".
			return this.routePortals.stream()
				.map(PortalComponent::stableId)
				.collect(Collectors.joining(">", "route:", ""));
		}
	}

	/** Exterior mouth group plus the route variants considered for it. */
	private record CanonicalExteriorWork(
		List<ExteriorPortalWork> variants,
		@Nullable CanonicalPassage passage,
		ExteriorRelevance relevance,
		double preScore,
		String stableKey,
		String groupingReason,
		List<String> rawPortalIds,
		List<String> rawRouteVariantIds)
	{
		private CanonicalExteriorWork
		{
			// The three lists are copied unmodifiable, so a group cannot change after it is built.
			variants = List.copyOf(variants);
			rawPortalIds = List.copyOf(rawPortalIds);
			rawRouteVariantIds = List.copyOf(rawRouteVariantIds);
		}

		private static CanonicalExteriorWork legacy(
			ExteriorPortalWork work,
			ExteriorRelevance relevance,
			String reason)
		{
			// A LinkedHashSet keeps the exterior portal first and then route portals in order
			// while dropping repeats: portal p with route p, q gives [p, q].
			LinkedHashSet<String> rawIds = new LinkedHashSet<>();
			rawIds.add(work.portal().stableId());
			work.routePortals().stream().map(PortalComponent::stableId).forEach(rawIds::add);
			// Wraps one variant as its own group with no passage, keyed "legacy:" plus the portal
			// id and with one route variant id.
			return new CanonicalExteriorWork(
				List.of(work),
				null,
				relevance,
				work.preScore(),
				"legacy:" + work.portal().stableId(),
				reason,
				List.copyOf(rawIds),
				List.of(work.variantId()));
		}
	}

	private record CanonicalExteriorResolution(List<CanonicalExteriorWork> groups)
	{
		private CanonicalExteriorResolution
		{
			// Groups are copied so the resolution cannot be altered later through the caller's
			// list.
			groups = List.copyOf(groups);
		}
	}

	/** One exterior variant together with its open-field proof. */
	private record QualifiedExteriorWork(
		CanonicalExteriorWork group,
		ExteriorPortalWork work,
		PortalOpenFieldProof proof)
	{
		private String evidenceId()
		{
			// Joins the group key and variant id with "|", for example "legacy:p|route:p>q".
			return this.group.stableKey() + "|" + this.work.variantId();
		}
	}

	private record PhysicalMouthOwnerResolution(
		@Nullable QualifiedExteriorWork owner,
		String reason)
	{
		private boolean available()
		{
			// True exactly when an owner is set; reason is kept either way.
			return this.owner != null;
		}
	}

	/**
	 * A label for reaching one node along one path, with a nullable parent label and incoming
	 * face; stableHash is the last tie-break in ResolvedAnchor.betterThan.
	 */
	private record PathLabel(
		int nodeIndex,
		@Nullable PathLabel parent,
		@Nullable OpeningFaceKey incomingFace,
		@Nullable Vec3 incomingWorldDirection,
		double pathLength,
		double bottleneckArea,
		int bends,
		long stableHash)
	{
	}

	private record GraphEdge(int fromIndex, int toIndex, OpeningFaceKey face, Vec3 worldDirection, double length)
	{
	}

	private record UnresolvedGraphEdge(int fromIndex, Node candidate, OpeningFaceKey face)
	{
	}

	private record PathResolution(List<List<PathLabel>> labelsByNode, boolean budgetExhausted)
	{
		private PathResolution
		{
			// List.copyOf copies only the outer list, so each per-node inner list is kept as
			// given.
			labelsByNode = List.copyOf(labelsByNode);
		}
	}

	private record ParallelPassageEvidence(double area, int observedParallelPlanes, boolean fallbackSampled)
	{
	}

	private record ResolvedAnchor(
		OpeningFace face,
		PathLabel label,
		double listenerPathLength,
		double bottleneckArea,
		double response)
	{
		/**
		 * Ranks by higher response, then larger bottleneck area, then shorter listener path, each
		 * with its own tolerance, and finally by smaller unsigned stableHash so ties resolve the
		 * same way each time. Responses 0.5 and 0.5+1e-13 count as equal, so area decides; any
		 * anchor beats null.
		 */
		boolean betterThan(@Nullable ResolvedAnchor other)
		{
			if (other == null) return true;
			if (this.response > other.response + 1.0e-12D) return true;
			if (this.response + 1.0e-12D < other.response) return false;
			if (this.bottleneckArea > other.bottleneckArea + 1.0e-8D) return true;
			if (this.bottleneckArea + 1.0e-8D < other.bottleneckArea) return false;
			if (this.listenerPathLength + 1.0e-4D < other.listenerPathLength) return true;
			if (this.listenerPathLength > other.listenerPathLength + 1.0e-4D) return false;
			return Long.compareUnsigned(this.label.stableHash(), other.label.stableHash()) < 0;
		}
	}

	/**
	 * A move into a neighbouring free component, with the crossed face in world and local
	 * coordinates, its patch, area and whether it crosses acoustic spaces.
	 */
	private record Transition(
		AcousticBlockRef ref,
		CollisionShapeTopology.FreeComponent component,
		Vec3 worldCenter,
		Vec3 worldFace,
		Vec3 localFace,
		CollisionShapeTopology.FacePatch patch,
		double area,
		boolean crossSpace)
	{
	}
}
