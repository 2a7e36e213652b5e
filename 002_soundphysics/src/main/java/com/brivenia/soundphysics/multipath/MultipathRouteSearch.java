package com.brivenia.soundphysics.multipath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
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
			return code;
		}
	}

	private enum TargetedPathState {
		FOUND,
		DISCONNECTED,
		INCOMPLETE
	}
	static final class NodeWorkLedger {
		private final int limit;
		private int used;

		NodeWorkLedger(int limit) {
			// A negative limit is treated as zero, which makes every search under this ledger
			// start out exhausted.
			this.limit = Math.max(0, limit);
		}

		int remaining() {
			return Math.max(0, limit - used);
		}

		int used() {
			return used;
		}

		/**
		 * Negative counts are ignored and usage is capped at the limit, so remaining() never goes
		 * below zero and repeated overspend cannot overflow.
		 */
		void consume(int count) {
			used = Math.min(limit, used + Math.max(0, count));
		}
	}


	private static final Direction[] NEIGHBORS = {
		Direction.NORTH,
		Direction.EAST,
		Direction.SOUTH,
		Direction.WEST,
		Direction.UP,
		Direction.DOWN
	};

	private static final double MIN_SCORE = 1.0E-7;
	private static final double FACE_EPSILON = 1.0E-4;
	private static final double MIN_FACE_AREA = 1.0E-8;
	private static final double ROUTE_LOBE_MAX_DISTANCE = 1.5D;
	private static final double ROUTE_LOBE_MAX_ANGLE_RADIANS = Math.toRadians(24.0D);
	private static final double APERTURE_BASE_CUTOFF = 0.22D;
	private enum CurrentAuthorityState {
		VALID,
		DORMANT,
		INCOMPLETE,
		HARD_INVALID
	}


	public enum PhysicalListenerSide {
		INSIDE,
		PASSAGE,
		OUTSIDE,
		UNKNOWN
	}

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
	private static final int CROSS_SPACE_FACE_SUBDIVISIONS = 3;
	private static final int MAX_ATTACHMENT_TARGETS = 5;
	private static final double ATTACHMENT_INSET = 0.02D;
	private static final double MIN_TRANSMISSION_IMPROVEMENT = 0.01D;
	private static final int MAX_PATH_LABELS_PER_COMPONENT = 3;
	private static final double SOURCE_ATTACHMENT_BEND_PENALTY_SCALE = 0.25D;
	private static final int MAX_BEND_CANDIDATE_ATTEMPTS = 6;
	private static final double OBSTRUCTION_SEARCH_RADIUS = 6.0D;
	private static final int MAX_OBSTRUCTION_COMPONENTS = 128;
	private static final double COLLISION_CONNECT_EPSILON = 1.0E-5D;
	private static final double BOUNDARY_POINT_OFFSET = 0.05D;
	private static final double PHYSICAL_PASSAGE_DISTANCE = 0.06D;
	private static final double BOUNDARY_DEDUPE_SCALE = 100_000.0D;
	private static final int MAX_LISTENER_IMAGE_WAYPOINTS = 16;
	private static final int MAX_LISTENER_IMAGE_VISIBILITY_TESTS = 12;
	private static final double LISTENER_IMAGE_POINT_EPSILON = 1.0E-5D;
	private static final int MAX_PRELIMINARY_BEND_FEATURES = 128;
	static final int MAX_ATTACHMENT_RAY_CALLS = 192;
	private static final int MAX_BOUNDARY_PAIR_MATERIALIZATIONS = 8;
	private static final int MAX_UNIQUE_BOUNDARY_REQUESTS = 8;
	private static final int MAX_UNIQUE_BOUNDARY_REQUESTS_PER_PAIR = 2;
	private static final int MAX_OBSTRUCTION_TRAVERSALS_TOTAL = 4;
	private static final int MAX_VISITED_OBSTRUCTION_COMPONENTS_TOTAL = 384;
	private static final int MAX_RAW_BOUNDARY_FEATURES_RANKED_TOTAL = 12_288;
	private static final int MAX_EXACT_BEND_EVALUATIONS_TOTAL = 1_024;
	private static final int MAX_BOUNDARY_OCCUPANCY_TESTS_TOTAL = 512;
	private static final int MAX_BOUNDARY_SEGMENT_VALIDATIONS_TOTAL = 512;
	private static final long MAX_BOUNDARY_QUALIFICATION_NANOS = 20_000_000L;

	private static final int MAX_PORTALS_OUTWARD_TESTED = 8;
	private static final int MAX_LOCAL_AIR_PORTALS_TESTED = 8;
	private static final int MAX_PORTAL_PROOF_RAYS = 4;
	private static final int MAX_CANONICAL_MOUTH_SEPARATION = 2;
	private static final double MIN_CANONICAL_OVERLAP_COVERAGE = 0.50D;
	private static final double[] PORTAL_PROOF_DEPTH_WEIGHTS = {1.0D};
	private static final int MAX_PORTAL_PROOF_CACHE = 1_024;
	// Access-ordered LRU cache of portal proofs, bounded to MAX_PORTAL_PROOF_CACHE entries.
	private static final Map<PortalProofCacheKey, PortalOpenFieldProof> PORTAL_PROOF_CACHE =
		Collections.synchronizedMap(new LinkedHashMap<PortalProofCacheKey, PortalOpenFieldProof>(128, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<PortalProofCacheKey, PortalOpenFieldProof> eldest) {
				return this.size() > MAX_PORTAL_PROOF_CACHE;
			}
		});

	private record PortalProofCacheKey(
		MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
		String portalId,
		long relativePoseSignature,
		long portalX,
		long portalY,
		long portalZ,
		long normalX,
		long normalY,
		long normalZ,
		long listenerAwayLengthSquared,
		long listenerOrientationDot,
		boolean orientationAmbiguous,
		long settingsHash
	) {}

	private MultipathRouteSearch() {
	}

	public static SearchResult search(Request request) {
		return search(request, null, -1, false, MultipathStructuralTopologyCache.fresh(request.scene(),
			request.scene().acousticTopologyVersion()));
	}

	static SearchResult searchWithBoundaryClockForTests(Request request, LongSupplier clock) {
		return search(request, null, -1, false,
			MultipathStructuralTopologyCache.fresh(request.scene(), request.scene().acousticTopologyVersion()),
			clock::getAsLong);
	}

	static SearchResult search(Request request, ListenerGeometryAnchorResolver.Resolution listenerAnchor) {
		return search(request, listenerAnchor, -1, false, MultipathStructuralTopologyCache.fresh(request.scene(),
			request.scene().acousticTopologyVersion()));
	}

	static SearchResult search(
		Request request,
		ListenerGeometryAnchorResolver.Resolution listenerAnchor,
		MultipathStructuralTopologyCache.WorkSession structuralWork
	) {
		return search(request, listenerAnchor, -1, false, structuralWork);
	}

	static SearchResult searchWithPathStateBudgetForTests(Request request, int maxPathStates) {
		return search(request, null, Math.max(1, maxPathStates), false,
			MultipathStructuralTopologyCache.fresh(request.scene(), request.scene().acousticTopologyVersion()));
	}

	static SearchResult searchWithPathStateBudgetForTests(
		Request request,
		int maxPathStates,
		MultipathStructuralTopologyCache.WorkSession structuralWork
	) {
		return search(request, null, Math.max(1, maxPathStates), false, structuralWork);
	}

	static SearchResult searchWithRepresentativeFifoForTests(Request request) {
		return search(request, null, -1, true,
			MultipathStructuralTopologyCache.fresh(request.scene(), request.scene().acousticTopologyVersion()));
	}

	static KnownPhysicalQualification qualifyKnownPhysical(
		Request request,
		ListenerGeometryAnchorResolver.Resolution listenerAnchor,
		MultipathStructuralTopologyCache.WorkSession structuralWork,
		PhysicalApertureInventory inventory,
		NodeWorkLedger nodeLedger
	) {
		long started = System.nanoTime();
		// Returns none without touching the inventory when there is nothing to check, the mode is
		// not production qualification, or the listener anchor did not resolve; no entry is
		// removed or marked in that case.
		if (inventory == null || inventory.isEmpty() || !usesProductionQualification(request.qualificationMode())
			|| listenerAnchor == null || !listenerAnchor.resolved()) {
			return KnownPhysicalQualification.none();
		}
		ArrayList<Candidate> qualified = new ArrayList<>();
		ArrayList<ReceivingReflectionPrefix> reflectionPrefixes = new ArrayList<>(2);
		int expanded = 0;
		int incomplete = 0;
		int dormant = 0;
		int routeUnavailable = 0;
		int hardInvalid = 0;
		String invalidationReason = "none";
		OwnershipDecision stateDecision = null;
		PhysicalInventoryFirstFailure firstInventoryFailure = null;
		LinkedHashSet<String> provisionallyEligibleRouteIds = new LinkedHashSet<>();
		LinkedHashSet<String> revalidationRequiredLineageIds = new LinkedHashSet<>();
		LinkedHashSet<String> validLineageIds = new LinkedHashSet<>();
		LinkedHashSet<String> endpointExitLineageIds = new LinkedHashSet<>();
		List<PhysicalApertureInventory.Entry> entries = inventory.entries();
		for (int index = 0; index < entries.size(); index++) {
			PhysicalApertureInventory.Entry entry = entries.get(index);
			Vec3 projected = request.scene().toWorldPosition(
				entry.physical().physicalMouth().acousticSpaceId(),
				entry.physical().physicalMouth().localAnchor());
			// An entry whose mouth cannot be placed in world space, or that lies beyond
			// maxDistance from the listener, is dropped from the inventory itself rather than just
			// skipped. It is therefore gone on later calls too.
			if (projected == null || projected.distanceTo(request.listenerPosition()) > request.settings().maxDistance()) {
				inventory.remove(entry.key());
				continue;
			}
			PhysicalApertureInventory.Validation collar =
				inventory.validate(entry, request.scene(), structuralWork);
			if (firstInventoryFailure == null && collar.firstFailure() != null) {
				firstInventoryFailure = collar.firstFailure();
			}
			if (collar.state() == PhysicalApertureInventory.State.DOMAIN_OR_LIFECYCLE_LOST) {
				hardInvalid++;
				invalidationReason = collar.reason();
				continue;
			}
			if (collar.state() == PhysicalApertureInventory.State.REVALIDATION_REQUIRED) {
				inventory.markDisposition(entry.lineageId(),
					PhysicalApertureInventory.ValidationDisposition.REVALIDATION_REQUIRED);
				revalidationRequiredLineageIds.add(entry.lineageId());
				provisionallyEligibleRouteIds.add(entry.template().stableId());
				invalidationReason = collar.reason();
				continue;
			}
			if (collar.state() == PhysicalApertureInventory.State.INCOMPLETE) {
				inventory.markDisposition(entry.lineageId(),
					PhysicalApertureInventory.ValidationDisposition.REVALIDATION_INCOMPLETE);
				incomplete++;
				provisionallyEligibleRouteIds.add(entry.template().stableId());
				continue;
			}
			// Once the shared node ledger is spent, each remaining entry is counted as incomplete
			// without an endpoint search, so a later call can finish it.
			int remaining = nodeLedger.remaining();
			if (remaining == 0) {
				incomplete++;
				provisionallyEligibleRouteIds.add(entry.template().stableId());
				continue;
			}
			// Share the remaining node budget evenly among the entries still to be checked.
			int scheduled = Math.max(1, remaining / Math.max(1, entries.size() - index));
			EndpointRegionClassification endpoint = classifyPhysicalEndpointRegion(
				request, listenerAnchor, collar.physical(), structuralWork, scheduled);
			expanded += endpoint.expandedNodes();
			nodeLedger.consume(endpoint.expandedNodes());
			OwnershipDecision ownership = endpoint.ownership();
			// The first decision is kept as a fallback, but any later decision that knows the
			// listener side replaces it. The reported state is then the last entry with a known
			// side, not the first.
			if (stateDecision == null || ownership.listenerSide() != PhysicalListenerSide.UNKNOWN) {
				stateDecision = ownership;
			}
			if (ownership.state() == CurrentAuthorityState.DORMANT) {
				dormant++;
				endpointExitLineageIds.add(entry.lineageId());
				inventory.markDisposition(entry.lineageId(),
					PhysicalApertureInventory.ValidationDisposition.ENDPOINT_EXIT_CONFIRMED);
				continue;
			}
			TargetedPath path = endpoint.path();
			// Any result other than VALID ownership with a FOUND path is counted as incomplete,
			// including a DISCONNECTED path. Such an entry stays provisionally eligible and is
			// never marked as a disposition in this pass.
			if (ownership.state() == CurrentAuthorityState.INCOMPLETE
				|| path.state() == TargetedPathState.INCOMPLETE
				|| path.state() != TargetedPathState.FOUND
				|| ownership.state() != CurrentAuthorityState.VALID) {
				incomplete++;
				provisionallyEligibleRouteIds.add(entry.template().stableId());
				continue;
			}
			// With apertures disabled, or with a source that is not authorized or belongs to
			// another acoustic domain, the structure is still recorded as valid and unchanged, but
			// no route is produced. These cases count as route unavailable, not as invalid.
			if (!request.settings().apertureEnabled()) {
				routeUnavailable++;
				validLineageIds.add(entry.lineageId());
				inventory.markDisposition(entry.lineageId(),
					PhysicalApertureInventory.ValidationDisposition.VALID_UNCHANGED);
				continue;
			}
			if (!request.exteriorContext().sourceAuthorized()
				|| !request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())) {
				routeUnavailable++;
				validLineageIds.add(entry.lineageId());
				inventory.markDisposition(entry.lineageId(),
					PhysicalApertureInventory.ValidationDisposition.VALID_UNCHANGED);
				continue;
			}
			PortalOpenFieldProof proof = retainedPhysicalMouthProof(request, structuralWork.authority(), collar.physical());
			// Only a proof that succeeds at depth 0 qualifies, meaning the mouth itself is open. A
			// proof that only succeeds deeper still keeps the lineage valid, but it yields no
			// route.
			if (!proof.authorized() || proof.successfulDepth() != 0) {
				routeUnavailable++;
				validLineageIds.add(entry.lineageId());
				inventory.markDisposition(entry.lineageId(),
					PhysicalApertureInventory.ValidationDisposition.VALID_UNCHANGED);
				continue;
			}
			// Reflection prefixes are collected before the candidate is checked, so a prefix can
			// be kept even when its candidate is later rejected.
			collectReflectionPrefix(reflectionPrefixes, entry.lineageId(), collar.physical(),
				proof, ownership, request);
			Candidate candidate = inventoryCandidate(
				entry.template(), collar.physical(), proof, ownership, path, request);
			// The negated comparison also rejects a NaN amplitude, not only amplitudes at or below
			// MIN_SCORE.
			if (candidate == null || !(candidate.rawAmplitude() > MIN_SCORE)) {
				routeUnavailable++;
				validLineageIds.add(entry.lineageId());
				inventory.markDisposition(entry.lineageId(),
					PhysicalApertureInventory.ValidationDisposition.VALID_UNCHANGED);
			} else {
				qualified.add(candidate);
				validLineageIds.add(entry.lineageId());
				inventory.markDisposition(entry.lineageId(),
					PhysicalApertureInventory.ValidationDisposition.VALID_UNCHANGED);
			}
		}
		long elapsed = Math.max(0L, System.nanoTime() - started);
		// The result type depends on this order: routes found, then revalidation required, then
		// incomplete, then dormant, then unavailable, then hard. Qualified routes win even if
		// other entries are incomplete or need revalidation, so those sets are passed along with
		// the authoritative result.
		if (!qualified.isEmpty()) {
			// Sorting by score, highest first, with the stable id breaking ties makes clustering
			// and selection deterministic for equal scores.
			qualified.sort(Comparator.comparingDouble(Candidate::score).reversed()
				.thenComparing(Candidate::stableId));
			List<Candidate> clustered = cluster(qualified, request.listenerPosition());
			List<Candidate> selected = select(clustered, request.listenerPosition(), request.settings());
			LinkedHashSet<String> spaces = effectiveSearchDependencies(request, selected, new LinkedHashSet<>());
			// The unclustered qualified list is copied so the result does not share the mutable
			// working list.
			SearchResult result = new SearchResult(List.copyOf(qualified), clustered, selected, expanded, 0,
				qualified.size(), qualified.size(), false, false, false, RejectionCounts.none(), elapsed,
				Outcome.ROUTES_FOUND, "physical_inventory_targeted_validation",
				List.copyOf(spaces), spaces.size() > 1, 0, 0, MultipathPortalDiagnostics.Snapshot.empty(),
				null, elapsed, 0L, true, reflectionPrefixes);
			return KnownPhysicalQualification.authoritative(result, entries.size(), expanded, elapsed,
				firstInventoryFailure, stateDecision, provisionallyEligibleRouteIds,
				revalidationRequiredLineageIds, validLineageIds, endpointExitLineageIds);
		}
		if (!revalidationRequiredLineageIds.isEmpty()) {
			// Hitting budget exhaustion is reported here only when the ledger has reached zero.
			// The dormant and unavailable results below always report it as false.
			SearchResult result = new SearchResult(List.of(), List.of(), List.of(), expanded, 0, 0, 0,
				nodeLedger.remaining() == 0, false, false, RejectionCounts.none(), elapsed,
				Outcome.NO_PORTAL, "physical_successor_revalidation_required", List.of(), false, 0, 0,
				MultipathPortalDiagnostics.Snapshot.empty(), null, elapsed, 0L, true);
			return KnownPhysicalQualification.revalidationRequired(result, entries.size(), expanded, elapsed,
				provisionallyEligibleRouteIds, revalidationRequiredLineageIds, validLineageIds,
				endpointExitLineageIds, firstInventoryFailure, stateDecision, invalidationReason);
		}
		if (incomplete > 0) {
			SearchResult result = new SearchResult(List.of(), List.of(), List.of(), expanded, 0, 0, 0,
				nodeLedger.remaining() == 0, false, false, RejectionCounts.none(), elapsed,
				Outcome.NO_PORTAL, "physical_revalidation_incomplete", List.of(), false, 0, 0,
				MultipathPortalDiagnostics.Snapshot.empty(), null, elapsed, 0L, true);
			return KnownPhysicalQualification.provisional(result, entries.size(), expanded, elapsed,
				provisionallyEligibleRouteIds, firstInventoryFailure, stateDecision,
				revalidationRequiredLineageIds, validLineageIds, endpointExitLineageIds);
		}
		if (dormant > 0) {
			SearchResult result = new SearchResult(List.of(), List.of(), List.of(), expanded, 0, 0, 0,
				false, false, false, RejectionCounts.none(), elapsed,
				Outcome.NO_PORTAL, "physical_inventory_structurally_valid_dormant", List.of(), false, 0, 0,
				MultipathPortalDiagnostics.Snapshot.empty(), null, elapsed, 0L, true);
			return KnownPhysicalQualification.dormant(result, entries.size(), expanded, elapsed,
				firstInventoryFailure, stateDecision, validLineageIds, endpointExitLineageIds);
		}
		if (routeUnavailable > 0 || !validLineageIds.isEmpty()) {
			SearchResult result = new SearchResult(List.of(), List.of(), List.of(), expanded, 0, 0, 0,
				false, false, false, RejectionCounts.none(), elapsed,
				Outcome.NO_VALID_ROUTE, "physical_inventory_route_unavailable", List.of(), false, 0, 0,
				MultipathPortalDiagnostics.Snapshot.empty(), null, elapsed, 0L, true);
			return KnownPhysicalQualification.unfunded(result, entries.size(), expanded, elapsed,
				firstInventoryFailure, stateDecision, validLineageIds, endpointExitLineageIds);
		}
		// This is reached only when every entry was dropped by distance or hard-invalidated. An
		// inventory emptied by distance pruning yields none; otherwise the result is hard, and its
		// reason tells apart domain or lifecycle loss from plain non-qualification.
		if (inventory.isEmpty()) {
			return KnownPhysicalQualification.none();
		}
		return KnownPhysicalQualification.hard(hardInvalid > 0
			? "physical_inventory_hard_invalid"
			: "physical_inventory_not_qualified", entries.size(), expanded, elapsed,
			firstInventoryFailure, stateDecision, false, invalidationReason,
			revalidationRequiredLineageIds, validLineageIds, endpointExitLineageIds);
	}
}
