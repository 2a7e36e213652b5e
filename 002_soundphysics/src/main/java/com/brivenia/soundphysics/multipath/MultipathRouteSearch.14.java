/*
 * Turns a physical acoustic graph and resolved aperture geometry into mouth surface descriptors,
 * and classifies and reports portal routes. Immutable snapshot records carry the graph's nodes,
 * transitions, portals and frontiers. topologySurfaceDescriptor projects each face of a component
 * into world space, snaps an anchor onto the resulting patches, derives normals, and asks
 * topologySurfaceWitnesses to pair each face with the graph sides it separates. Route portals go
 * through classifyExteriorRelevance, whose result feeds recordExteriorRelevanceRejection and
 * portalDiagnostic. The patch helpers compare surfaces only within one acoustic space, using small
 * coordinate tolerances.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Every method and nested type here is static, so no instance state is shared between calls.
 */
public final class MultipathRouteSearch {

	/**
	 * Read by classifyExteriorRelevance, which tests authoritative before authorized, and copied
	 * into every portal diagnostic.
	 */
	public record ListenerEnclosureContext(
			boolean authoritative,
			boolean authorized,
			double confidence,
			String reason) {
		public ListenerEnclosureContext {
			// Keeps confidence in [0, 1]: 1.7 becomes 1.0 and -0.2 becomes 0.0.
			confidence = Mth.clamp(confidence, 0.0, 1.0);
			// A null reason becomes "unknown", so consumers never see a null string.
			reason = reason == null ? "unknown" : reason;
		}

		/**
		 * Being non-authoritative, this makes any listener-ingress portal ineligible with reason
		 * "listener_enclosure_unknown".
		 */
		public static ListenerEnclosureContext unavailable() {
			return new ListenerEnclosureContext(false, false, 0.0, "unavailable");
		}
	}

	/**
	 * Produced by classifyExteriorRelevance; portalDiagnostic reports the lower-cased name.
	 */
	public enum ExteriorOwnership {
		SOURCE_SIDE,
		LISTENER_INGRESS,
		UNRELATED
	}

	/**
	 * The copies make the snapshot immutable; List.copyOf and Map.copyOf throw
	 * NullPointerException on a null collection or null element, so callers must not pass nulls.
	 */
	record PhysicalGraphSnapshot(
			List<PhysicalNodeSnapshot> nodes,
			List<PhysicalTransitionSnapshot> transitions,
			Map<String, PhysicalPortalSnapshot> portals,
			List<PhysicalFrontierSnapshot> frontiers) {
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
	 * A face from the existing node at fromNode to a candidate that is described by its own key,
	 * space, block, component and center rather than by a node index; topologySurfaceWitnesses
	 * builds a side identity from these fields.
	 */
	record PhysicalFrontierSnapshot(
			int fromNode,
			String candidateNodeKey,
			String candidateAcousticSpaceId,
			BlockPos candidateBlock,
			int candidateComponentId,
			Vec3 candidateLocalCenter,
			Vec3 candidateWorldCenter,
			PhysicalFaceSnapshot face,
			boolean constricted) {
	}

	/**
	 * topologySurfaceWitnesses looks nodes up by index through Collectors.toMap, so two nodes with
	 * the same index make it throw IllegalStateException.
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
			boolean frontierTouched) {
	}

	/**
	 * Joins firstNode and secondNode; the face's directionFromNode says which of the two its
	 * direction starts from.
	 */
	record PhysicalTransitionSnapshot(
			String stableKey,
			int firstNode,
			int secondNode,
			PhysicalFaceSnapshot face,
			@Nullable String portalId) {
	}

	/**
	 * Its stableKey is matched against a resolved face's stableKey to find the transition or
	 * frontier that carries it.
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
			Vec3 worldV) {
	}

	/**
	 * Membership of a space in boundarySpaces decides source-side and listener-ingress ownership
	 * in classifyExteriorRelevance.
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
			@Nullable PathLabel pathLabel) {
		private PortalComponent {
			patches = List.copyOf(patches);
			boundarySpaces = List.copyOf(boundarySpaces);
			participatingSpaces = List.copyOf(participatingSpaces);
		}
	}

	/**
	 * Only structuralId is read here, by portalDiagnostic.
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
			double areaEstimate) {
	}

	/**
	 * The reason strings are what recordExteriorRelevanceRejection switches on.
	 */
	private record ExteriorRelevance(
			ExteriorOwnership ownership,
			boolean eligible,
			String reason,
			String canonicalRouteId,
			String ownershipAuthority) {
	}

	// A portal is source-side when its boundary touches the source space; otherwise it only
	// counts as listener ingress when the route arrives in the listener's space.
	private static ExteriorRelevance classifyExteriorRelevance(
			Request request,
			PortalComponent outer,
			List<PortalComponent> routePortals) {
		ExteriorApertureContext context = request.exteriorContext();
		// getLast throws on an empty list, so routePortals must hold at least one portal; only
		// this arrival portal is tested against the listener space.
		PortalComponent arrival = routePortals.getLast();
		// When the context reports "unknown", the space is looked up from the block at the
		// endpoint, and that lookup can itself yield "unknown".
		String sourceSpaceId = "unknown".equals(context.sourceSpaceId())
				? endpointSpaceId(request, request.sourcePosition())
				: context.sourceSpaceId();
		String listenerSpaceId = "unknown".equals(context.listenerSpaceId())
				? endpointSpaceId(request, request.listenerPosition())
				: context.listenerSpaceId();
		// The marker is checked on the raw context value and forces source side. Source side is
		// tested first, so a portal bordering both the source and listener spaces is source-side.
		if ("*legacy_source_side*".equals(context.sourceSpaceId())
				|| outer.boundarySpaces().contains(sourceSpaceId)) {
			return new ExteriorRelevance(
					ExteriorOwnership.SOURCE_SIDE,
					true,
					"source_side",
					outer.stableId(),
					"legacy_raw_boundary_classification");
		}
		if (!arrival.boundarySpaces().contains(listenerSpaceId)) {
			return new ExteriorRelevance(
					ExteriorOwnership.UNRELATED,
					false,
					"unrelated_boundary",
					outer.stableId(),
					"legacy_raw_boundary_classification");
		}
		ListenerEnclosureContext enclosure = context.listenerEnclosure();
		// Listener-ingress ids are keyed by the arrival portal, so different outer portals
		// reaching the listener through the same arrival share one route id; source-side results
		// keep the outer portal's own id.
		String canonicalId = "listener_ingress:" + arrival.stableId();
		// An unavailable() enclosure stops here with "listener_enclosure_unknown" before
		// authorization is considered.
		if (!enclosure.authoritative()) {
			return new ExteriorRelevance(
					ExteriorOwnership.LISTENER_INGRESS,
					false,
					"listener_enclosure_unknown",
					canonicalId,
					"legacy_raw_boundary_classification");
		}
		if (!enclosure.authorized()) {
			return new ExteriorRelevance(
					ExteriorOwnership.LISTENER_INGRESS,
					false,
					"listener_not_enclosed",
					canonicalId,
					"legacy_raw_boundary_classification");
		}
		return new ExteriorRelevance(
				ExteriorOwnership.LISTENER_INGRESS,
				true,
				"listener_ingress",
				canonicalId,
				"legacy_raw_boundary_classification");
	}

	/**
	 * Catching Throwable turns any failure in the scene lookup chain, including a null block or
	 * space, into "unknown".
	 */
	private static String endpointSpaceId(Request request, Vec3 position) {
		try {
			return request.scene().blockAt(position).space().acousticId();
		} catch (Throwable ignored) {
			return "unknown";
		}
	}

	/**
	 * Only the three listed rejection reasons are counted; "source_side", "listener_ingress" and
	 * any other reason change nothing.
	 */
	private static void recordExteriorRelevanceRejection(Counter rejections, String reason) {
		switch (reason) {
			case "unrelated_boundary" -> rejections.portalRelevanceUnrelated++;
			case "listener_enclosure_unknown" -> rejections.portalRelevanceEnclosureUnknown++;
			case "listener_not_enclosed" -> rejections.portalRelevanceListenerOpen++;
			default -> {
			}
		}
	}

	/**
	 * Fills the passage-aware overload with no passage and grouping reason "legacy_raw_work".
	 */
	private static MultipathPortalDiagnostics.PortalRecord portalDiagnostic(
			PortalComponent portal,
			List<PortalComponent> listenerPath,
			int rank,
			boolean scheduled,
			boolean attachmentBudgetAdmitted,
			boolean initialAttemptReceived,
			int budgetNotTestedPairs,
			@Nullable ExteriorRelevance relevance,
			Request request) {
		return portalDiagnostic(
				portal, listenerPath, rank, scheduled, attachmentBudgetAdmitted,
				initialAttemptReceived, budgetNotTestedPairs, relevance, request,
				null, "legacy_raw_work");
	}

	private static MultipathPortalDiagnostics.PortalRecord portalDiagnostic(
			PortalComponent portal,
			List<PortalComponent> listenerPath,
			int rank,
			boolean scheduled,
			boolean attachmentBudgetAdmitted,
			boolean initialAttemptReceived,
			int budgetNotTestedPairs,
			@Nullable ExteriorRelevance relevance,
			Request request,
			@Nullable CanonicalPassage passage,
			String groupingReason) {
		// With an empty path the portal is its own arrival and the bottleneck is its own area;
		// path areas 4.0, 1.5 and 2.0 give a bottleneck of 1.5.
		PortalComponent arrival = listenerPath.isEmpty() ? portal : listenerPath.getLast();
		double bottleneck = listenerPath.stream().mapToDouble(PortalComponent::area)
				.min().orElse(portal.area());
		// The literal false, 0.0 and -1 arguments are fields not computed here, and the passage
		// structural id fills two fields; a null relevance reports "unknown", is ineligible and
		// uses the portal's own id as its route id.
		return new MultipathPortalDiagnostics.PortalRecord(
				portal.stableId(),
				portalSpaceId(portal),
				portal.plane().axis().getName(),
				portal.plane().coordinate(),
				portal.localPosition(),
				portal.worldPosition(),
				portal.minU(), portal.maxU(), portal.minV(), portal.maxV(),
				portal.area(), portal.patches().size(), rank, scheduled,
				attachmentBudgetAdmitted, initialAttemptReceived,
				budgetNotTestedPairs,
				listenerPath.stream().map(PortalComponent::stableId).toList(),
				listenerPath.stream().map(PortalComponent::area).toList(),
				bottleneck,
				arrival.stableId(),
				arrival.worldPosition(),
				false, 0.0, false,
				portal.boundarySpaces(), portal.participatingSpaces(),
				relevance == null ? "unknown" : relevance.ownership().name()
						.toLowerCase(Locale.ROOT),
				relevance == null ? "unknown" : relevance.reason(),
				relevance != null && relevance.eligible(),
				request.exteriorContext().listenerEnclosure().authoritative(),
				request.exteriorContext().listenerEnclosure().authorized(),
				request.exteriorContext().listenerEnclosure().confidence(),
				false, -1, false,
				relevance == null ? portal.stableId() : relevance.canonicalRouteId(),
				passage == null ? null : passage.structuralId(),
				passage == null ? null : passage.structuralId(),
				groupingReason);
	}

	// Builds the exact separator surface descriptor of a resolved aperture component; it is
	// unavailable when any face or normal fails to project into world space.
	@Nullable
	static PhysicalMouthDescriptor topologySurfaceDescriptor(
			AcousticScene scene,
			PhysicalApertureResolver.Component component,
			PhysicalGraphSnapshot graph,
			List<PhysicalMouthDescriptor.RawThroatEvidence> rawEvidence) {
		// Only the first evidence flagged representative is used, and only for its raw portal id;
		// a null list or no flagged entry gives "unknown".
		PhysicalMouthDescriptor.RawThroatEvidence representative = rawEvidence == null
				? null
				: rawEvidence.stream()
				.filter(PhysicalMouthDescriptor.RawThroatEvidence::representative)
				.findFirst()
				.orElse(null);
		if (component == null || component.faces().isEmpty()) {
			return PhysicalMouthDescriptor.unavailable("physical_component_surface_unavailable");
		}
		ArrayList<PhysicalMouthDescriptor.Patch> patches = new ArrayList<>();
		ArrayList<ApertureMouthConstraint.WorldPatch> worldPatches = new ArrayList<>();
		// Sorting by physical face key and then stable key makes patch order, the first face and
		// the fallback anchor face independent of the component's own face order.
		List<PhysicalApertureResolver.ResolvedFace> faces = component.faces().stream()
				.sorted(Comparator
						.comparing((PhysicalApertureResolver.ResolvedFace value) ->
								value.face().physicalFaceKey())
						.thenComparing(value -> value.face().stableKey()))
				.toList();
		for (PhysicalApertureResolver.ResolvedFace resolved : faces) {
			PhysicalApertureResolver.Face face = resolved.face();
			Vec3 localOrigin = face.origin();
			Vec3 localU = face.uVector();
			Vec3 localV = face.vVector();
			// Projecting origin, origin+u and origin+v as points and then subtracting yields world
			// edge vectors; a local origin mapped to (10, 64, 5) with origin+u mapped to (10, 64,
			// 6) gives a world U of (0, 0, 1).
			Vec3 worldOrigin = scene.toWorldPosition(face.acousticSpaceId(), localOrigin);
			Vec3 worldUPoint = scene.toWorldPosition(face.acousticSpaceId(), localOrigin.add(localU));
			Vec3 worldVPoint = scene.toWorldPosition(face.acousticSpaceId(), localOrigin.add(localV));
			// One failed projection abandons the whole descriptor, not just the face.
			if (worldOrigin == null || worldUPoint == null || worldVPoint == null) {
				return PhysicalMouthDescriptor.unavailable("physical_surface_world_projection_failed");
			}
			String faceKey = face.physicalFaceKey();
			patches.add(new PhysicalMouthDescriptor.Patch(
					faceKey,
					face.acousticSpaceId(),
					face.axis(),
					face.coordinate(),
					face.minU(),
					face.maxU(),
					face.minV(),
					face.maxV(),
					face.area(),
					localOrigin,
					localU,
					localV));
			worldPatches.add(new ApertureMouthConstraint.WorldPatch(
					faceKey,
					face.acousticSpaceId(),
					resolved.listenerNormal(),
					localOrigin,
					localU,
					localV,
					worldOrigin,
					worldUPoint.subtract(worldOrigin),
					worldVPoint.subtract(worldOrigin)));
		}
		if (patches.isEmpty()) {
			return PhysicalMouthDescriptor.unavailable("physical_surface_patch_unavailable");
		}
		String surfaceId = component.structuralApertureId() + ":surface";
		// The provisional constraint exists only so projectLocal can place the component's mouth
		// anchor on the patches; that projection supplies the final constraint's anchor, the
		// reported anchor positions and the patch key for choosing the anchor face.
		ApertureMouthConstraint provisional = new ApertureMouthConstraint(
				component.structuralApertureId(),
				worldPatches,
				scene.toWorldPosition(component.acousticSpaceId(), component.listenerMouthAnchor()));
		ApertureMouthConstraint.Projection anchorProjection =
				provisional.projectLocal(component.listenerMouthAnchor());
		ApertureMouthConstraint constraint = provisional.withAnchor(anchorProjection.worldPosition());
		// If no face key matches the projected patch key, the first sorted face is used.
		PhysicalApertureResolver.ResolvedFace anchorFace = faces.stream()
				.filter(value -> value.face().physicalFaceKey().equals(anchorProjection.patchKey()))
				.findFirst()
				.orElse(faces.getFirst());
		// The listener normal's unit step vector is the anchor normal before it is turned into
		// world space.
		Vec3 anchorLocalNormal = new Vec3(anchorFace.listenerNormal().step());
		Vec3 anchorWorldNormal = scene.toWorldDirection(
				anchorFace.face().acousticSpaceId(), anchorLocalNormal);
		// A squared length at or below 1.0E-12 is treated as failure, so a zero vector is never
		// normalized.
		if (anchorWorldNormal == null || anchorWorldNormal.lengthSqr() <= 1.0E-12) {
			return PhysicalMouthDescriptor.unavailable("physical_surface_normal_projection_failed");
		}
		anchorWorldNormal = anchorWorldNormal.normalize();

		PhysicalApertureResolver.ResolvedFace first = faces.getFirst();
		// One plane means the same space, axis and listener normal with coordinates within 1.0E-4;
		// 12.0 and 12.00005 count as one plane, 12.0 and 12.001 do not.
		boolean singlePlane = faces.stream().allMatch(value ->
				value.face().acousticSpaceId().equals(first.face().acousticSpaceId())
						&& value.face().axis() == first.face().axis()
						&& Math.abs(value.face().coordinate() - first.face().coordinate()) <= 1.0E-4
						&& value.listenerNormal() == first.listenerNormal());
		// For a multi-plane surface the axis, plane and surface normals stay null and only the
		// anchor normals give orientation.
		Direction.Axis surfaceAxis = singlePlane ? first.face().axis() : null;
		Double surfacePlane = singlePlane ? first.face().coordinate() : null;
		Vec3 localSurfaceNormal = singlePlane ? new Vec3(first.listenerNormal().step()) : null;
		Vec3 worldSurfaceNormal = singlePlane
				? scene.toWorldDirection(first.face().acousticSpaceId(), localSurfaceNormal)
				: null;
		// A failed or zero normal projection aborts only in the single-plane case; otherwise a
		// null normal is expected.
		if (worldSurfaceNormal != null && worldSurfaceNormal.lengthSqr() > 1.0E-12) {
			worldSurfaceNormal = worldSurfaceNormal.normalize();
		} else if (singlePlane) {
			return PhysicalMouthDescriptor.unavailable("physical_surface_normal_projection_failed");
		}

		List<PhysicalMouthDescriptor.TransitionWitness> witnesses =
				topologySurfaceWitnesses(component, graph);
		// The descriptor is marked available with exact separator authority; a null rawEvidence
		// becomes an empty list.
		return new PhysicalMouthDescriptor(
				true,
				surfaceId,
				PhysicalMouthDescriptor.SurfaceAuthority.EXACT_SEPARATOR_SURFACE,
				"exact_separator_surface_proxy",
				"topology_exact_connected_cut",
				representative == null ? "unknown" : representative.rawPortalId(),
				component.acousticSpaceId(),
				surfaceAxis,
				surfacePlane,
				List.copyOf(patches),
				anchorProjection.localPosition(),
				anchorProjection.worldPosition(),
				localSurfaceNormal,
				worldSurfaceNormal,
				anchorLocalNormal,
				anchorWorldNormal,
				component.physicalArea(),
				constraint,
				witnesses,
				rawEvidence == null ? List.of() : rawEvidence,
				"none",
				false,
				false);
	}

	/**
	 * Faces are visited by physical face key; a face takes the transition with the lowest stable
	 * key sharing its face key, else the frontier with the lowest candidate key. Faces with
	 * neither, or whose nodes are absent from the snapshot, are skipped, so the result can hold
	 * fewer witnesses than the component has faces.
	 */
	private static List<PhysicalMouthDescriptor.TransitionWitness> topologySurfaceWitnesses(
			PhysicalApertureResolver.Component component,
			PhysicalGraphSnapshot graph) {
		Map<Integer, PhysicalNodeSnapshot> nodes = graph.nodes().stream()
				.collect(Collectors.toMap(PhysicalNodeSnapshot::index, value -> value));
		ArrayList<PhysicalMouthDescriptor.TransitionWitness> witnesses = new ArrayList<>();
		for (PhysicalApertureResolver.ResolvedFace resolved : component.faces().stream()
				.sorted(Comparator.comparing(value -> value.face().physicalFaceKey()))
				.toList()) {
			PhysicalTransitionSnapshot transition = graph.transitions().stream()
					.filter(value -> value.face().stableKey().equals(resolved.face().stableKey()))
					.sorted(Comparator.comparing(PhysicalTransitionSnapshot::stableKey))
					.findFirst()
					.orElse(null);
			PhysicalFaceSnapshot snapshot;
			PhysicalMouthDescriptor.SideIdentity directionSide;
			PhysicalMouthDescriptor.SideIdentity oppositeSide;
			boolean crossSpace;
			if (transition != null) {
				snapshot = transition.face();
				PhysicalNodeSnapshot directionNode = nodes.get(snapshot.directionFromNode());
				// The opposite node is whichever transition endpoint is not the node the face
				// direction starts from.
				int oppositeIndex = snapshot.directionFromNode() == transition.firstNode()
						? transition.secondNode()
						: transition.firstNode();
				PhysicalNodeSnapshot oppositeNode = nodes.get(oppositeIndex);
				if (directionNode == null || oppositeNode == null) {
					continue;
				}
				directionSide = sideIdentity(directionNode);
				oppositeSide = sideIdentity(oppositeNode);
				crossSpace = snapshot.crossSpace();
			} else {
				PhysicalFrontierSnapshot frontier = graph.frontiers().stream()
						.filter(value -> value.face().stableKey()
								.equals(resolved.face().stableKey()))
						.sorted(Comparator.comparing(PhysicalFrontierSnapshot::candidateNodeKey))
						.findFirst()
						.orElse(null);
				if (frontier == null) {
					continue;
				}
				snapshot = frontier.face();
				PhysicalNodeSnapshot from = nodes.get(frontier.fromNode());
				if (from == null) {
					continue;
				}
				PhysicalMouthDescriptor.SideIdentity fromSide = sideIdentity(from);
				PhysicalMouthDescriptor.SideIdentity candidateSide = new PhysicalMouthDescriptor.SideIdentity(
						frontier.candidateNodeKey(),
						frontier.candidateAcousticSpaceId(),
						frontier.candidateBlock(),
						frontier.candidateComponentId(),
						frontier.candidateLocalCenter());
				// Orients the pair by whether the face direction starts at the existing node or at
				// the candidate.
				if (snapshot.directionFromNode() == frontier.fromNode()) {
					directionSide = fromSide;
					oppositeSide = candidateSide;
				} else {
					directionSide = candidateSide;
					oppositeSide = fromSide;
				}
				crossSpace = snapshot.crossSpace();
			}
			// When the face direction equals the listener normal, the side it starts from is the
			// listener side; otherwise the other side is.
			PhysicalMouthDescriptor.SideIdentity listener =
					snapshot.direction() == resolved.listenerNormal()
							? directionSide
							: oppositeSide;
			// Reference comparison works because listener is one of the two objects just chosen.
			PhysicalMouthDescriptor.SideIdentity exterior =
					listener == directionSide ? oppositeSide : directionSide;
			PhysicalApertureResolver.Face face = resolved.face();
			PhysicalMouthDescriptor.Patch patch = new PhysicalMouthDescriptor.Patch(
					face.physicalFaceKey(),
					face.acousticSpaceId(),
					face.axis(),
					face.coordinate(),
					face.minU(),
					face.maxU(),
					face.minV(),
					face.maxV(),
					face.area(),
					face.origin(),
					face.uVector(),
					face.vVector());
			// Joins face, listener and exterior keys with "|", so keys "f", "a" and "b" give
			// "f|a|b".
			String witnessKey = face.physicalFaceKey() + "|"
					+ listener.stableNodeKey() + "|" + exterior.stableNodeKey();
			// Each witness is labelled "not_physical_authority", unlike the exact-separator
			// authority given to the descriptor.
			witnesses.add(new PhysicalMouthDescriptor.TransitionWitness(
					witnessKey,
					face.physicalFaceKey(),
					"not_physical_authority",
					listener,
					exterior,
					patch,
					resolved.listenerNormal(),
					crossSpace));
		}
		return List.copyOf(witnesses);
	}

	private static PhysicalMouthDescriptor.SideIdentity sideIdentity(PhysicalNodeSnapshot node) {
		return new PhysicalMouthDescriptor.SideIdentity(
				node.stableKey(),
				node.acousticSpaceId(),
				node.block(),
				node.componentId(),
				node.localCenter());
	}

	/**
	 * Nonzero only for patches in one space on one axis with coordinates within 1.0E-4; U ranges
	 * [0,2] and [1,3] overlap by 1, V ranges [0,1] and [0.5,2] by 0.5, giving 0.5. Disjoint ranges
	 * clamp to 0.
	 */
	static double physicalSurfacePatchOverlapArea(
			PhysicalMouthDescriptor.Patch first,
			PhysicalMouthDescriptor.Patch second) {
		if (!first.acousticSpaceId().equals(second.acousticSpaceId())
				|| first.axis() != second.axis()
				|| Math.abs(first.coordinate() - second.coordinate()) > 1.0E-4) {
			return 0.0;
		}
		double overlapU = Math.max(0.0, Math.min(first.maxU(), second.maxU())
				- Math.max(first.minU(), second.minU()));
		double overlapV = Math.max(0.0, Math.min(first.maxV(), second.maxV())
				- Math.max(first.minV(), second.minV()));
		return overlapU * overlapV;
	}

	/**
	 * Gaps up to 1.0E-4 are tolerated, but at least one dimension must overlap by more than that,
	 * so patches touching at one corner are not connected while patches sharing an edge are.
	 * Same-axis patches must also lie on one plane; perpendicular patches meeting along an edge
	 * are connected.
	 */
	static boolean physicalSurfacePatchesConnected(
			PhysicalMouthDescriptor.Patch first,
			PhysicalMouthDescriptor.Patch second) {
		if (!first.acousticSpaceId().equals(second.acousticSpaceId())) {
			return false;
		}
		PhysicalSurfaceBounds a = PhysicalSurfaceBounds.from(first);
		PhysicalSurfaceBounds b = PhysicalSurfaceBounds.from(second);
		double overlapX = Math.min(a.maxX(), b.maxX()) - Math.max(a.minX(), b.minX());
		double overlapY = Math.min(a.maxY(), b.maxY()) - Math.max(a.minY(), b.minY());
		double overlapZ = Math.min(a.maxZ(), b.maxZ()) - Math.max(a.minZ(), b.minZ());
		if (overlapX < -1.0E-4 || overlapY < -1.0E-4
				|| overlapZ < -1.0E-4) {
			return false;
		}
		int positiveDimensions = (overlapX > 1.0E-4 ? 1 : 0)
				+ (overlapY > 1.0E-4 ? 1 : 0)
				+ (overlapZ > 1.0E-4 ? 1 : 0);
		if (first.axis() == second.axis()) {
			return Math.abs(first.coordinate() - second.coordinate()) <= 1.0E-4
					&& positiveDimensions >= 1;
		}
		return positiveDimensions >= 1;
	}

	/**
	 * Uses a tighter 1.0E-8 tolerance than the patch helpers and needs positive overlap in both U
	 * and V, so a portal that only touches a face along an edge does not count; the first matching
	 * face ends the search.
	 */
	private static boolean portalOverlapsPhysicalMouth(
			PortalComponent portal,
			PhysicalApertureResolver.Component component) {
		for (PhysicalApertureResolver.ResolvedFace resolved : component.faces()) {
			PhysicalApertureResolver.Face face = resolved.face();
			if (!portal.plane().spaceId().equals(face.acousticSpaceId())
					|| portal.plane().axis() != face.axis()
					|| Math.abs(portal.plane().coordinate() - face.coordinate()) > 1.0E-8) {
				continue;
			}
			double overlapU = Math.min(portal.maxU(), face.maxU())
					- Math.max(portal.minU(), face.minU());
			double overlapV = Math.min(portal.maxV(), face.maxV())
					- Math.max(portal.minV(), face.minV());
			if (overlapU > 1.0E-8 && overlapV > 1.0E-8) {
				return true;
			}
		}
		return false;
	}

}
