/*
 * Searches for indirect sound routes from a source to a listener through portal openings and edge
 * diffraction, reusing a cached geometry snapshot. qualifyGeometry projects the cached portals
 * into world space, ranks them by a pre-score and schedules a budgeted subset. It then prepares
 * per-portal work, spends attachment and boundary budgets on bend attempts, and evaluates portals
 * and edges into candidates. The candidates are sorted, clustered and selected, and an Outcome is
 * chosen. The rejection Counter, the diagnostics collector and the budgets are created once per
 * call and passed through every step that updates them; reproject repeats projection, clustering
 * and selection for an existing result.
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
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

	/**
	 * Only EXTERIOR_APERTURE candidates are merged by preference in
	 * collapseCanonicalExteriorCandidates; other classes sharing a key are simply overwritten by
	 * the later one.
	 */
	public enum RouteClass {
		EXTERIOR_APERTURE,
		APERTURE,
		EDGE_DIFFRACTION
	}

	/**
	 * Each constant carries a string code, which qualifyGeometry stores as the result's reason
	 * next to the Outcome itself.
	 */
	public enum Outcome {
		ROUTES_FOUND("routes_found"),
		DIRECT_ONLY("direct_only_same_region"),
		EMPTY_BUDGET("empty_budget"),
		LISTENER_LOOKUP_FAILED("listener_lookup_failed"),
		LISTENER_NOT_IN_FREE_COMPONENT("listener_not_in_free_component"),
		NO_PORTAL("no_portal_component"),
		SOURCE_VISIBILITY_REJECTED("source_visibility_rejected"),
		PORTAL_OWNERSHIP_REJECTED("portal_ownership_rejected"),
		EDGE_AUTHORIZATION_REJECTED("edge_authorization_rejected"),
		NO_VALID_ROUTE("no_valid_route");

		private final String code;

		Outcome(String code) {
			this.code = code;
		}

		public String code() {
			return this.code;
		}
	}

	/**
	 * A traversal node: the free component reached, its world centre, and the index of its parent
	 * node with the face it was entered through (nullable), plus depth, bend count and accumulated
	 * path length.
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
			double pathLength) {
	}

	/**
	 * Identifies the plane of a block face by acoustic space, axis and integer coordinate, so
	 * faces of different blocks lying in one plane share a key.
	 */
	private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate) {
		static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
			// Positive-facing directions add 1, so both sides of a shared face map to the same
			// plane: a block at x=5 facing EAST and a block at x=6 facing WEST both give x=6.
			int coordinate = switch (direction.getAxis()) {
				case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
				case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
				case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
			};
			return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
		}
	}

	/**
	 * Buckets a patch into an integer cell by flooring its centre; a centre of (2.7, -0.3) lands
	 * in tile (2, -1), and offset addresses neighbouring tiles.
	 */
	private record PortalTileKey(int u, int v) {
		static PortalTileKey from(PortalPatch patch) {
			return new PortalTileKey((int) Math.floor(patch.centerU()), (int) Math.floor(patch.centerV()));
		}

		PortalTileKey offset(int deltaU, int deltaV) {
			return new PortalTileKey(this.u + deltaU, this.v + deltaV);
		}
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
			boolean crossSpace) {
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
			@Nullable PathLabel pathLabel) {

		/**
		 * Copies the lists so the component does not change if the caller's lists do; List.copyOf
		 * also rejects null elements.
		 */
		private PortalComponent {
			patches = List.copyOf(patches);
			boundarySpaces = List.copyOf(boundarySpaces);
			participatingSpaces = List.copyOf(participatingSpaces);
		}
	}

	private record RankedPortal(PortalComponent portal, double preScore) {
	}

	private record EdgeEvaluation(List<Candidate> candidates, int tested, int discovered) {
	}

	@FunctionalInterface
	private interface NanoClock {
		long nanoTime();
	}

	/**
	 * Counts attachment ray calls against a fixed limit; a negative limit is clamped to 0, in
	 * which case tryAcquire always fails.
	 */
	private static final class AttachmentBudget {
		private final int limit;
		private final MultipathPortalDiagnostics.Collector diagnostics;
		private int consumed;

		private AttachmentBudget(int limit, MultipathPortalDiagnostics.Collector diagnostics) {
			this.limit = Math.max(0, limit);
			this.diagnostics = diagnostics;
		}

		/**
		 * Each successful acquire is also recorded in diagnostics, so the diagnostic count matches
		 * the consumed budget.
		 */
		boolean tryAcquire() {
			if (this.consumed >= this.limit) {
				return false;
			}
			this.consumed++;
			this.diagnostics.attachmentRayCall();
			return true;
		}

		boolean exhausted() {
			return this.consumed >= this.limit;
		}

		int remaining() {
			return Math.max(0, this.limit - this.consumed);
		}
	}

	/**
	 * Test entry point: negative limits are clamped to zero, the LongSupplier is adapted to
	 * NanoClock, and the raw feature rank limit stays at its default of 12288.
	 */
	static SearchResult qualifyGeometryWithVisitedComponentLimitForTests(GeometrySnapshot geometry, Request request,
			int attachmentRayCallBudget, int preliminaryFeatureLimit, QualificationWorkStats stats, LongSupplier clock,
			int visitedComponentLimit) {
		return qualifyGeometry(geometry, request, true, Math.max(0, attachmentRayCallBudget),
				Math.max(0, preliminaryFeatureLimit), stats, clock::getAsLong,
				Math.max(0, visitedComponentLimit),
				12288);
	}

	static SearchResult qualifyGeometryWithBoundaryLimitsForTests(GeometrySnapshot geometry, Request request,
			int attachmentRayCallBudget, int preliminaryFeatureLimit, QualificationWorkStats stats,
			LongSupplier clock, int visitedComponentLimit, int rawFeatureRankLimit) {
		return qualifyGeometry(geometry, request, true, Math.max(0, attachmentRayCallBudget),
				Math.max(0, preliminaryFeatureLimit), stats, clock::getAsLong,
				Math.max(0, visitedComponentLimit),
				Math.max(0, rawFeatureRankLimit));
	}

	/**
	 * Fills the remaining limits with defaults: preliminary feature limit 128, fresh work stats,
	 * the system clock, 384 visited components and 12288 ranked raw features.
	 */
	private static SearchResult qualifyGeometry(
			GeometrySnapshot geometry,
			Request request,
			boolean geometryReused,
			int attachmentRayCallBudget
	) {
		return qualifyGeometry(geometry, request, geometryReused, attachmentRayCallBudget,
				128, new QualificationWorkStats(), System::nanoTime,
				384,
				12288);
	}

	private static SearchResult qualifyGeometry(
			GeometrySnapshot geometry,
			Request request,
			boolean geometryReused,
			int attachmentRayCallBudget,
			int preliminaryFeatureLimit,
			QualificationWorkStats workStats
	) {
		return qualifyGeometry(geometry, request, geometryReused, attachmentRayCallBudget, preliminaryFeatureLimit,
				workStats, System::nanoTime, 384,
				12288);
	}

	private static SearchResult qualifyGeometry(
			GeometrySnapshot geometry,
			Request request,
			boolean geometryReused,
			int attachmentRayCallBudget,
			int preliminaryFeatureLimit,
			QualificationWorkStats workStats,
			NanoClock clock,
			int visitedComponentLimit,
			int rawFeatureRankLimit
	) {
		// Timing here uses System.nanoTime directly; the injected clock only drives the boundary
		// qualification budget.
		long started = System.nanoTime();
		Settings settings = request.settings();
		MultipathPortalDiagnostics.Collector diagnostics = MultipathPortalDiagnostics.collector(
				request.detailedDiagnostics(), geometry.portalDiagnostics());
		// Start dynamic rejections from the cached topology's rejection counts.
		Counter rejections = new Counter(geometry.rejections());
		// Portals whose projection fails are dropped here, so this list can be shorter than the
		// cached one.
		List<PortalComponent> portals = reprojectPortals(geometry.portals(), request.scene());
		Map<OpeningFaceKey, PortalComponent> portalsByFace = indexPortalsByFace(portals);
		ArrayList<RankedPortal> ranked = new ArrayList<>(portals.size());
		for (PortalComponent portal : portals) {
			double sourceDistance = request.sourcePosition().distanceTo(portal.worldPosition());
			double sourceAlignment = sourceAlignment(request, portal);
			// Lower is better. With source distance 10, listener path 4, anchor-to-portal distance
			// 2, alignment 0.5 and area 3, the score is 10+4+2-1.0-0.6 = 14.4; the area bonus is
			// capped at 1.6.
			double preScore = sourceDistance + portal.listenerPathLength() + portal.listenerAnchorWorldPosition()
					.distanceTo(portal.worldPosition()) - sourceAlignment * 2.0 - Math.min(8.0, portal.area()) * 0.2;
			ranked.add(new RankedPortal(portal, preScore));
		}
		// Ties on pre-score fall back to stableId, keeping the order deterministic.
		ranked.sort(Comparator.comparingDouble(RankedPortal::preScore)
				.thenComparing(rankedPortal -> rankedPortal.portal().stableId()));
		diagnostics.portalsRanked(ranked.size());
		List<RankedPortal> scheduled = schedulePortals(ranked, request.listenerPosition(), settings.maxCandidates());
		Set<String> scheduledIds = scheduled.stream().map(rankedPortal -> rankedPortal.portal().stableId())
				.collect(Collectors.toSet());
		// Set when the schedule could not take every ranked portal.
		boolean candidateExhausted = ranked.size() > scheduled.size();

		// Direct samples are computed only when at least one portal is scheduled.
		List<PathSample> directSamples = scheduled.isEmpty() ? List.of() : directSamples(request, diagnostics);
		ArrayList<PortalWork> portalWorks = new ArrayList<>(scheduled.size());
		for (RankedPortal value : scheduled) {
			// The portal's position in the full ranking, found by record equality, is kept as its
			// scheduling rank.
			int schedulingRank = ranked.indexOf(value);
			List<PortalComponent> routePortals = listenerPathPortals(request, value.portal(), portalsByFace);
			portalWorks.add(preparePortalWork(request, value.portal(), routePortals, directSamples, diagnostics, schedulingRank));
		}
		BoundaryQualificationBudget boundaryWorkBudget = new BoundaryQualificationBudget(
				clock,
				workStats,
				visitedComponentLimit,
				rawFeatureRankLimit);
		BoundaryWorkCache boundaryCache = new BoundaryWorkCache(workStats, boundaryWorkBudget);
		AttachmentBudget attachmentBudget = new AttachmentBudget(attachmentRayCallBudget, diagnostics);
		// Bend attempts draw on both the attachment ray budget and the boundary budget; the
		// boundary budget's diagnostics are published only after all attempts have run.
		scheduleBendAttempts(request, portalWorks, attachmentBudget, diagnostics, boundaryCache,
				boundaryWorkBudget, preliminaryFeatureLimit);
		boundaryWorkBudget.publishDiagnostics(diagnostics);

		Map<String, PortalWork> worksById = new HashMap<>();
		for (PortalWork work : portalWorks) {
			worksById.put(work.portal.stableId(), work);
		}
		// Diagnostics cover every ranked portal, not only scheduled ones; unscheduled portals have
		// no work, so they report not admitted, no initial attempt and zero untested pairs.
		for (int rank = 0; rank < ranked.size(); rank++) {
			PortalComponent portal = ranked.get(rank).portal();
			List<PortalComponent> listenerPath = listenerPathPortals(request, portal, portalsByFace);
			PortalWork work = worksById.get(portal.stableId());
			boolean portalScheduled = scheduledIds.contains(portal.stableId());
			boolean budgetAdmitted = work != null && work.budgetAdmitted;
			boolean initialAttemptReceived = work != null && work.initialAttemptReceived;
			diagnostics.portal(
					portalScheduled,
					budgetAdmitted,
					initialAttemptReceived,
					diagnostics.detailEnabled()
							? portalDiagnostic(
							portal,
							listenerPath,
							rank,
							portalScheduled,
							budgetAdmitted,
							initialAttemptReceived,
							work == null ? 0 : work.budgetNotTestedPairs,
							null,
							request)
							: null);
		}

		ArrayList<Candidate> candidates = new ArrayList<>();
		int tested = 0;
		// tested counts every scheduled portal even when evaluation yields nothing; candidates
		// with raw amplitude at or below 1e-7 are discarded.
		for (PortalWork work : portalWorks) {
			tested++;
			Candidate candidate = evaluatePortal(request, work, rejections, diagnostics);
			if (candidate != null && candidate.rawAmplitude() > 1e-07) {
				candidates.add(candidate);
			}
		}
		// Edges get whatever remains of maxCandidates after portals; with maxCandidates 8 and 5
		// portals tested, 3 edges may be evaluated.
		int edgeBudget = Math.max(0, settings.maxCandidates() - tested);
		if (settings.edgeEnabled() && edgeBudget > 0) {
			EdgeEvaluation edges = evaluateEdges(request, edgeBudget, rejections);
			tested += edges.tested();
			candidates.addAll(edges.candidates());
			candidateExhausted |= edges.discovered() > edges.tested();
		} else if (settings.edgeEnabled() && edgeBudget == 0 && edgeCandidatesMayExist(request)) {
			candidateExhausted = true;
		}

		// Sorted by descending score with stableId as tie-break, then clustered and selected
		// relative to the listener.
		candidates.sort(Comparator.comparingDouble(Candidate::score).reversed().thenComparing(Candidate::stableId));
		List<Candidate> clustered = cluster(candidates, request.listenerPosition());
		List<Candidate> selected = select(clustered, request.listenerPosition(), settings);
		// Counts candidates that did not survive clustering and selection: 7 candidates with 3
		// selected adds 4.
		rejections.selection += Math.max(0, candidates.size() - selected.size());
		Outcome outcome = outcome(request, portals, candidates, rejections);
		// The dependency set starts from the spaces traversed by the cached topology.
		LinkedHashSet<String> participatingSpaces = effectiveSearchDependencies(request, selected,
				new LinkedHashSet<>(geometry.traversedSpaces()));
		// A result depending on more than one acoustic space is marked pose sensitive.
		boolean poseSensitive = participatingSpaces.size() > 1;
		// Clamped at zero; the reported elapsed time is this dynamic part plus the snapshot's
		// geometry time.
		long dynamicNanos = Math.max(0L, System.nanoTime() - started);
		return new SearchResult(List.copyOf(candidates), clustered, selected, geometry.visitedNodes(),
				geometry.boundarySeeds(), ranked.size(), tested, geometry.nodeBudgetExhausted(), candidateExhausted,
				geometry.pathStateBudgetExhausted(), rejections.snapshot(), dynamicNanos + geometry.geometryNanos(), outcome,
				outcome.code(), List.copyOf(participatingSpaces), poseSensitive, geometry.topologyCacheHits(),
				geometry.topologyCacheMisses(), diagnostics.snapshot(candidates, selected), geometry,
				geometry.geometryNanos(), dynamicNanos, geometryReused);
	}

	/**
	 * Orders by higher score, then higher raw amplitude, then shorter route, then smaller
	 * geometryId. The tolerances (1e-12, and 1e-4 for length) let near-equal values fall to the
	 * next key, e.g. equal scores with amplitudes 0.3 versus 0.2 return true.
	 */
	private static boolean preferredCanonicalProof(Candidate candidate, Candidate existing) {
		if (candidate.score() > existing.score() + 1e-12) {
			return true;
		}
		if (candidate.score() + 1e-12 < existing.score()) {
			return false;
		}
		if (candidate.rawAmplitude() > existing.rawAmplitude() + 1e-12) {
			return true;
		}
		if (candidate.rawAmplitude() + 1e-12 < existing.rawAmplitude()) {
			return false;
		}
		if (candidate.routeLength() + 1.0e-4 < existing.routeLength()) {
			return true;
		}
		if (candidate.routeLength() > existing.routeLength() + 1.0e-4) {
			return false;
		}
		return candidate.geometryId().compareTo(existing.geometryId()) < 0;
	}

	/**
	 * Keys are the route class name plus stableId. LinkedHashMap keeps the first insertion
	 * position even when a later exterior candidate replaces the value.
	 */
	private static List<Candidate> collapseCanonicalExteriorCandidates(List<Candidate> input, Counter rejections) {
		LinkedHashMap<String, Candidate> retained = new LinkedHashMap<>();
		for (Candidate candidate : input) {
			if (candidate.routeClass() != RouteClass.EXTERIOR_APERTURE) {
				retained.put(candidate.routeClass().name() + '|' + candidate.stableId(), candidate);
				continue;
			}
			String key = candidate.routeClass().name() + '|' + candidate.stableId();
			Candidate existing = retained.get(key);
			if (existing == null) {
				retained.put(key, candidate);
				continue;
			}
			if (preferredCanonicalProof(candidate, existing)) {
				retained.put(key, candidate);
			}
			// Each duplicate exterior candidate is counted once, whether or not it replaced the
			// retained one.
			rejections.listenerIngressCollapsed++;
		}
		return List.copyOf(retained.values());
	}

	/**
	 * Both the portal point and its listener anchor are projected through the portal plane's
	 * space; if either is null or non-finite, the portal is dropped, and all other fields are
	 * copied unchanged.
	 */
	private static List<PortalComponent> reprojectPortals(List<PortalComponent> cached, AcousticScene scene) {
		ArrayList<PortalComponent> projected = new ArrayList<>(cached.size());
		for (PortalComponent portal : cached) {
			String spaceId = portalSpaceId(portal);
			Vec3 world = scene.toWorldPosition(spaceId, portal.localPosition());
			Vec3 listenerAnchor = scene.toWorldPosition(spaceId, portal.listenerAnchorLocalPosition());
			if (world == null || listenerAnchor == null || !finite(world) || !finite(listenerAnchor)) {
				continue;
			}
			projected.add(new PortalComponent(portal.stableId(), portal.ref(), portal.plane(),
					portal.localPosition(), world, portal.localNormal(),
					portal.area(), portal.listenerPathLength(), listenerAnchor,
					portal.listenerAnchorLocalPosition(), portal.representativeNodeIndex(), portal.minU(),
					portal.maxU(), portal.minV(), portal.maxV(), portal.patches(), portal.boundarySpaces(),
					portal.participatingSpaces(), portal.pathLabel()));
		}
		return List.copyOf(projected);
	}

	private static String portalSpaceId(PortalComponent portal) {
		return portal.plane().spaceId();
	}

	/**
	 * When everything fits, all portals are returned. Otherwise about half the slots go to the
	 * best pre-scores (budget 5 gives 3) and the rest are filled by angular spread; a budget of 0
	 * still yields one scoring slot and so one portal.
	 */
	private static List<RankedPortal> schedulePortals(List<RankedPortal> ranked, Vec3 listener, int budget) {
		if (ranked.size() <= budget) {
			return List.copyOf(ranked);
		}
		int scoreSlots = Math.max(1, (budget + 1) / 2);
		LinkedHashMap<String, RankedPortal> scheduled = new LinkedHashMap<>();
		for (int i = 0; i < Math.min(scoreSlots, ranked.size()); i++) {
			RankedPortal value = ranked.get(i);
			scheduled.put(value.portal().stableId(), value);
		}
		// Fill the remaining slots with the portals that best widen the angular coverage around the listener.
		while (scheduled.size() < budget) {
			RankedPortal best = null;
			double bestCoverage = -1.0;
			for (RankedPortal candidate : ranked) {
				if (scheduled.containsKey(candidate.portal().stableId())) {
					continue;
				}
				Vec3 candidateDirection = direction(listener, candidate.portal().worldPosition());
				double separation = scheduled.values().stream()
						.mapToDouble(selected -> angle(candidateDirection,
								direction(listener, selected.portal().worldPosition())))
						.min()
						.orElse(Math.PI);
				// A candidate wins on larger minimum angle; within 1e-12 it wins on lower
				// pre-score, then on smaller stableId.
				if (separation > bestCoverage + 1e-12
						|| Math.abs(separation - bestCoverage) <= 1e-12
						&& (best == null || candidate.preScore() < best.preScore()
						|| candidate.preScore() == best.preScore()
						&& candidate.portal().stableId().compareTo(best.portal().stableId()) < 0)) {
					best = candidate;
					bestCoverage = separation;
				}
			}
			// Stops early when every ranked portal is already scheduled.
			if (best == null) {
				break;
			}
			scheduled.put(best.portal().stableId(), best);
		}
		return List.copyOf(scheduled.values());
	}

	/**
	 * Re-projects stored candidates into the given scene and reruns exterior dominance, clustering
	 * and selection for the listener. Counters, timings and outcome are copied from the earlier
	 * result, not recomputed.
	 */
	public static SearchResult reproject(SearchResult result, AcousticScene scene, Vec3 listener, Settings settings) {
		ArrayList<Candidate> candidates = new ArrayList<>(result.candidates().size());
		for (Candidate candidate : result.candidates()) {
			Candidate projected = reproject(candidate, scene);
			if (projected != null) {
				candidates.add(projected);
			}
		}
		candidates.sort(Comparator.comparingDouble(Candidate::score).reversed().thenComparing(Candidate::stableId));
		List<Candidate> selectionPool = selectionPoolWithExteriorDominance(candidates, listener);
		List<Candidate> clustered = cluster(selectionPool, listener);
		List<Candidate> selected = select(clustered, listener, settings);
		return new SearchResult(candidates, clustered, selected, result.visitedNodes(), result.boundarySeeds(),
				result.rankedCandidates(), result.testedCandidates(), result.nodeBudgetExhausted(),
				result.candidateBudgetExhausted(), result.pathStateBudgetExhausted(), result.rejections(),
				result.elapsedNanos(), result.outcome(), result.reason(), result.participatingSpaces(),
				result.poseSensitive(), result.topologyCacheHits(), result.topologyCacheMisses(),
				result.portalDiagnostics(), result.geometrySnapshot(), result.listenerGeometryNanos(),
				result.dynamicQualificationNanos(), result.geometryReused(),
				result.reflectionPrefixes());
	}

	@Nullable
	private static Candidate reproject(Candidate candidate, AcousticScene scene) {
		// Position and normal are projected through the candidate's own acoustic space; a null,
		// non-finite or zero-length normal discards the candidate.
		Vec3 world = scene.toWorldPosition(candidate.acousticSpaceId(), candidate.localPosition());
		if (world == null || !finite(world)) {
			return null;
		}
		Vec3 worldNormal = scene.toWorldDirection(candidate.acousticSpaceId(), candidate.localNormal());
		if (worldNormal == null || !finite(worldNormal) || worldNormal.lengthSqr() <= 1e-12) {
			return null;
		}
		ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
		if (evidence != null && evidence.canonicalAperture() != null
				&& evidence.canonicalAperture().physicalAperture().geometryAvailable()) {
			// Project the canonical aperture as one descriptor so the mouth anchor, normal and
			// mouth constraint all come from the same projection.
			CanonicalApertureDescriptor descriptor = evidence.canonicalAperture().reproject(scene);
			if (descriptor == null || !descriptor.physicalAperture().geometryAvailable()) {
				return null;
			}
			PhysicalApertureDescriptor physical = descriptor.physicalAperture();
			return candidate.withProjection(
					physical.worldListenerMouthAnchor(),
					physical.effectiveWorldNormal(),
					evidence.withCanonicalAperture(descriptor),
					physical.mouthConstraint());
		}
		// Without usable canonical aperture geometry, the plain projected position and unit normal
		// are used.
		return candidate.withProjection(world, worldNormal.normalize());
	}

	/**
	 * Checks run in a fixed order and the first match wins: with no candidates, portals present, 2
	 * source visibility and 1 ownership rejections, the result is SOURCE_VISIBILITY_REJECTED.
	 */
	private static Outcome outcome(Request request, List<PortalComponent> portals, List<Candidate> candidates,
			Counter rejections) {
		if (!candidates.isEmpty()) {
			return Outcome.ROUTES_FOUND;
		}
		// DIRECT_ONLY needs a clear direct path and no portals. NO_PORTAL needs no portals and no
		// direct blockers, so a blocked direct path with no portals falls through to the rejection
		// checks.
		if (request.directClear() && portals.isEmpty()) {
			return Outcome.DIRECT_ONLY;
		}
		if (portals.isEmpty() && request.directBlockers().isEmpty()) {
			return Outcome.NO_PORTAL;
		}
		if (rejections.sourceVisibility > 0) {
			return Outcome.SOURCE_VISIBILITY_REJECTED;
		}
		if (rejections.ownership > 0) {
			return Outcome.PORTAL_OWNERSHIP_REJECTED;
		}
		if (rejections.edgeAuthorization > 0 || rejections.edgeOutdoorEvidence > 0
				|| rejections.edgeMissingBlocker > 0 || rejections.edgeBlockerValidation > 0) {
			return Outcome.EDGE_AUTHORIZATION_REJECTED;
		}
		return Outcome.NO_VALID_ROUTE;
	}

	/**
	 * Groups faces by plane in encounter order and builds one plane-and-tile index over all faces.
	 * Only planes in candidatePlanes are clustered, but faces on other planes still appear in the
	 * spatial index passed to each plane.
	 */
	private static List<PortalComponent> clusterPortalFaces(
			Request request,
			List<Node> nodes,
			List<OpeningFace> faces,
			Set<PortalPlaneKey> candidatePlanes,
			Counter rejections,
			MultipathStructuralTopologyCache.WorkSession structuralWork,
			boolean nodeEvidenceIncomplete,
			MultipathPortalDiagnostics.Collector diagnostics
	) {
		Map<PortalPlaneKey, List<OpeningFace>> byPlane = new LinkedHashMap<>();
		for (OpeningFace face : faces) {
			byPlane.computeIfAbsent(face.key().plane(), ignored -> new ArrayList<>()).add(face);
		}
		Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialByPlane =
				indexFacesByPlaneAndTile(faces);
		ArrayList<PortalComponent> result = new ArrayList<>();
		for (Map.Entry<PortalPlaneKey, List<OpeningFace>> entry : byPlane.entrySet()) {
			if (!candidatePlanes.contains(entry.getKey())) {
				continue;
			}
			result.addAll(clusterPortalPlane(request, nodes, entry.getKey(), entry.getValue(), spatialByPlane,
					rejections, structuralWork, nodeEvidenceIncomplete, diagnostics));
		}
		return List.copyOf(result);
	}

}
