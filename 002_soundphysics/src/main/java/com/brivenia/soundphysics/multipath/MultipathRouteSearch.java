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
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.OpenFieldRayProbe;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.HitResult;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.ArrayDeque;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import com.brivenia.soundphysics.EarlyReflectionSolver;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.world.phys.AABB;
import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.TreeMap;
import com.brivenia.soundphysics.utils.BoundedStableSelection;

public final class MultipathRouteSearch {
    /**
     * This fixed order makes neighbour expansion, and therefore node numbering, deterministic for
     * the same scene.
     */
    private static final Direction[] NEIGHBORS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST,
            Direction.UP, Direction.DOWN};

	private static final double MIN_SCORE = 1.0E-7;
	private static final double FACE_EPSILON = 1.0E-4;
	private static final double MIN_FACE_AREA = 1.0E-8;
	private static final double ROUTE_LOBE_MAX_DISTANCE = 1.5D;
	private static final double ROUTE_LOBE_MAX_ANGLE_RADIANS = Math.toRadians(24.0D);
	private static final double APERTURE_BASE_CUTOFF = 0.22D;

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
    /**
     * Deferred pairs run in order of their deferred rank; the emitter sample index breaks ties so
     * the order stays the same between runs.
     */
    private static final Comparator<PairWork> PAIR_WORK_ORDER = Comparator
        .comparingDouble(PairWork::deferredRank)
        .thenComparingInt(pair -> pair.sampleIndex);

    /**
     * Rank comes first. The ordinal, dedupe key, blocker id and feature id only break ties, so
     * equal-rank candidates keep a fixed order.
     */
    private static final Comparator<BendCandidate> BEND_CANDIDATE_ORDER =
            Comparator.comparingDouble(BendCandidate::rank)
                    .thenComparingInt(BendCandidate::stableOrdinal)
                    .thenComparing(BendCandidate::dedupeKey)
                    .thenComparing(candidate -> candidate.blocker().stableId())
                    .thenComparingInt(BendCandidate::featureId);

	/**
	 * Each outcome carries a fixed code string. empty(long, Outcome) uses that code as the reason,
	 * so changing a code changes the reported reason text.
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

    /**
     * In the code shown, only VALID lets withPhysicalAperture replace the structural estimates.
     * Every other state leaves the descriptor unchanged.
     */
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

    /**
     * Positions, normals and other measured values are stored as long fields. This lets equal
     * poses compare and hash exactly when used as a cache key.
     */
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

    public record ListenerEnclosureContext(boolean authoritative, boolean authorized, double confidence, String reason) {
        public ListenerEnclosureContext {
            // Confidence is clamped to 0..1 and a null reason becomes "unknown", so consumers
            // never see either out of range or null.
            confidence = Mth.clamp(confidence, 0.0, 1.0);
            reason = reason == null ? "unknown" : reason;
        }

        public static ListenerEnclosureContext unavailable() {
            return new ListenerEnclosureContext(false, false, 0.0, "unavailable");
        }
    }

	/**
	 * Which endpoint, if any, owns an exterior aperture.
	 */
	public enum ExteriorOwnership { SOURCE_SIDE, LISTENER_INGRESS, UNRELATED }

    public enum RouteClass {
        EXTERIOR_APERTURE,
        APERTURE,
        EDGE_DIFFRACTION
    }

    public record PhysicalCutFaceDescriptor(String stableFaceKey, String acousticSpaceId, Direction.Axis axis,
                                            double coordinate, double minU, double maxU, double minV, double maxV,
                                            double area, Direction listenerNormal, Vec3 localOrigin, Vec3 localU,
                                            Vec3 localV) {}

    /**
     * Rebuilds an exterior-aperture candidate from a template around the current physical mouth.
     * Returns null without prior canonical aperture evidence, without usable mouth geometry, or
     * when the bottleneck is not positive.
     */
    @Nullable
    private static Candidate inventoryCandidate(Candidate template, PhysicalApertureDescriptor physical,
                                                PortalOpenFieldProof proof, OwnershipDecision ownership,
                                                TargetedPath path, Request request) {
        ExteriorApertureEvidence previous = template.exteriorEvidence();
        CanonicalApertureDescriptor previousAperture = previous == null ? null : previous.canonicalAperture();
        if (previousAperture == null || physical == null || !physical.geometryAvailable() ||
                !physical.physicalMouth().available()) {
            return null;
        }
        PhysicalMouthDescriptor mouth = physical.physicalMouth();
        CanonicalApertureDescriptor aperture = previousAperture.withPhysicalAperture(physical, ownership);
        double listenerStraightDistance = request.listenerPosition().distanceTo(mouth.worldAnchor());
        // Only extra length beyond the straight line to the mouth is penalised. For example, a
        // path of 12 to a mouth 9 away gives excess 3 and scale exp(-3 * penalty).
        double excess = Math.max(0.0, path.length() - listenerStraightDistance);
        double pathScale = Math.exp(-request.settings().apertureDistancePenalty() * excess);
        double retainedBottleneck = template.bottleneckArea();
        // A missing or near-zero template bottleneck falls back to the mouth capacity, so it does
        // not collapse the minimum below.
        if (!Double.isFinite(retainedBottleneck) || retainedBottleneck <= 1.0e-8) {
            retainedBottleneck = Math.min(mouth.area(), physical.cutCapacity());
        }
        double bottleneck = Math.min(Math.min(mouth.area(), physical.cutCapacity()), retainedBottleneck);
        // Returns null when no usable bottleneck remains after the mouth area and cut capacity are
        // applied.
        if (!Double.isFinite(bottleneck) || bottleneck <= 1.0e-8) {
            return null;
        }
        double apertureResponse = Math.pow(
                1.0 - Math.exp(-bottleneck / 4.0), request.settings().apertureAreaExponent());
        // Each bend scales the listener response by e^-0.18, about 0.84.
        double listenerResponse = pathScale * Math.exp(-0.18 * path.bends());
        double rawAmplitude = Mth.clamp(
                proof.confidence() * apertureResponse * listenerResponse *
                        request.settings().apertureGainScale(), 0.0, 1.0);
        ExteriorApertureEvidence evidence = new ExteriorApertureEvidence(proof, aperture.ownership(),
                mouth.selectedRawPortalId(), mouth.selectedRawPortalId(),
                List.of(aperture.acousticSpaceId()), List.of(aperture.acousticSpaceId()),
                listenerResponse, apertureResponse, rawAmplitude, aperture, null);
        // Cutoff rises with bottleneck and confidence from a floor of 0.22. For example,
        // bottleneck 2 with confidence 1 gives 0.22 + 0.375 = 0.595, clamped to 0.08..1.
        double cutoff = Mth.clamp(0.22 + 0.75 * (bottleneck / (bottleneck + 2.0)) *
                Math.sqrt(proof.confidence()), 0.08, 1.0);
        double score = rawAmplitude / (1.0 + 0.02 * path.length());
        // An insertion-ordered set keeps path order and adds the aperture space only if it is new.
        // More than one space marks the route as crossing spaces.
        LinkedHashSet<String> spaces = new LinkedHashSet<>(path.participatingSpaces());
        spaces.add(aperture.acousticSpaceId());
        ListenerAudibleImage listenerImage = resolveListenerAudibleImage(request, mouth.worldAnchor(), path,
                mouth.constraint());
        return new Candidate(template.stableId(), RouteClass.EXTERIOR_APERTURE, aperture.acousticSpaceId(),
                BlockPos.containing(mouth.localAnchor()), mouth.localAnchor(), mouth.worldAnchor(),
                mouth.anchorWorldNormal(), mouth.anchorLocalNormal(), physical.physicalStructuralApertureId(),
                null, List.copyOf(spaces), spaces.size() > 1, path.length(), excess, mouth.area(),
                bottleneck, template.visibleFraction(), path.bends(), template.bendAngleRadians(),
                template.materialCrossings(), template.materials(), rawAmplitude, cutoff, score,
                template.solidNeighbors(), template.ownedFraction(), template.sampleRecoveries(),
                path.routeThroats(), evidence, mouth.constraint(), listenerImage);
    }

    /// Returns the open-field proof for the current physical mouth, with lobes parallel to the mouth plane.
    static PortalOpenFieldProof retainedPhysicalMouthProof(Request request,
                                                           MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
                                                           PhysicalApertureDescriptor physical) {
        return retainedPhysicalMouthProof(request, structuralAuthority, physical, false);
    }

    /// Returns the open-field proof for the current physical mouth.
    ///
    /// Four lobes are probed from just outside the mouth; at least two must reach open field. A finite
    /// terminal tilts the lobes toward the mouth normal. Proofs without authority failures are cached.
    static PortalOpenFieldProof retainedPhysicalMouthProof(Request request,
                                                           MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
                                                           PhysicalApertureDescriptor physical,
                                                           boolean finiteTerminal) {
        long started = System.nanoTime();
        AcousticDomainKey domain = request.scene().acousticDomainKey();
        if (!domain.known() || physical == null || !physical.geometryAvailable() ||
                !physical.physicalMouth().available()) {
            return recordPortalProof(request.scene(),
                    new PortalOpenFieldProof(false, domain, -1, 0.0, 0, 0, 1, false,
                            "physical_mouth_unavailable", 0, Math.max(0L, System.nanoTime() - started)));
        }
        PhysicalMouthDescriptor mouthDescriptor = physical.physicalMouth();
        String space = mouthDescriptor.acousticSpaceId();
        Vec3 mouth = mouthDescriptor.worldAnchor();
        Vec3 normal = mouthDescriptor.anchorWorldNormal();
        if (mouth == null || normal == null || normal.lengthSqr() <= 1.0e-12) {
            return recordPortalProof(request.scene(),
                    new PortalOpenFieldProof(false, domain, -1, 0.0, 0, 0, 1, false,
                            "physical_mouth_projection_unavailable", 0,
                            Math.max(0L, System.nanoTime() - started)));
        }
        normal = normal.normalize();
        // Without a config the ray length is 256; configured values are clamped to 32..512.
        double maxLeg = SoundPhysicsMod.CONFIG == null ? 256.0
                : Mth.clamp(SoundPhysicsMod.CONFIG.propellerOutsideExposureRayLength.get().doubleValue(),
                32.0, 512.0);
        // The passed-in authority is replaced by the portal-local authority around the mouth's
        // local anchor, so the cache key tracks that region rather than the caller's view.
        structuralAuthority = MultipathStructuralTopologyCache.portalLocal(request.scene(),
                request.scene().portalRegionIdentity(space, BlockPos.containing(mouthDescriptor.localAnchor()), 36))
                .authority();
        PortalProofCacheKey key = new PortalProofCacheKey(structuralAuthority,
                mouthDescriptor.constraint() == null ? mouthDescriptor.mouthFamilyId()
                        : mouthDescriptor.constraint().structuralApertureId(),
                request.scene().portalRelativePoseSignature(mouth, 34.0), Double.doubleToLongBits(mouth.x),
                Double.doubleToLongBits(mouth.y), Double.doubleToLongBits(mouth.z),
                Double.doubleToLongBits(normal.x), Double.doubleToLongBits(normal.y),
                Double.doubleToLongBits(normal.z), Double.doubleToLongBits(finiteTerminal ? 1.0 : 0.0),
                Double.doubleToLongBits(0.0), true, Double.doubleToLongBits(maxLeg));
        PortalOpenFieldProof cached = PORTAL_PROOF_CACHE.get(key);
        if (cached != null) {
            return recordPortalProof(request.scene(),
                    cached.withCacheHit(Math.max(0L, System.nanoTime() - started),
                            mouthDescriptor.selectedRawPortalId(), space));
        }
        OpenFieldRayProbe.Settings settings = new OpenFieldRayProbe.Settings(
                OpenFieldRayProbe.boundedRequiredClearDistance(maxLeg),
                OpenFieldRayProbe.boundedRequiredClearDistance(maxLeg), 0, PORTAL_PROOF_DEPTH_WEIGHTS, 0.02, 0.3);
        OpenFieldRayProbe.Result success = null;
        int logical = 0;
        int legs = 0;
        int failures = 0;
        int successfulSide = 1;
        // Probes start 0.08 past the mouth along its normal so they begin outside the mouth plane
        // rather than on it.
        Vec3 successfulOrigin = mouth.add(normal.scale(0.08));
        Vec3 successfulDirection = Vec3.ZERO;
        int clearLobes = 0;
        String firstFailure = "none";
        // Short stem from the mouth anchor to the probe origin just outside it.
        AcousticRayHit stem = request.scene().rayCast(mouth, successfulOrigin, null);
        // The stem counts as clear only if the cast is authoritative, hits nothing, and the
        // segment itself is authoritative. Lobes are cast only after a clear stem.
        boolean stemClear = stem.authoritative() && stem.localHit().getType() == HitResult.Type.MISS
                && request.scene().isSegmentAuthoritative(mouth, successfulOrigin);
        legs++;
        if (!stem.authoritative()) {
            failures++;
            firstFailure = "mouth_stem_ray_unavailable";
        } else if (!stemClear) {
            firstFailure = request.scene().segmentAuthorityFailure(mouth, successfulOrigin);
            if (!firstFailure.equals("none")) {
                failures++;
            } else {
                firstFailure = "mouth_stem_blocked";
            }
        }
        if (stemClear) {
            // The world up axis is crossed with the normal unless the normal is nearly vertical
            // (|y| >= 0.9), where the x axis is used so the cross product does not vanish.
            Vec3 tangentA = (Math.abs(normal.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0).cross(normal)
                    : new Vec3(1.0, 0.0, 0.0).cross(normal)).normalize();
            Vec3 tangentB = normal.cross(tangentA).normalize();
            Vec3[] directions = {tangentA, tangentA.scale(-1.0), tangentB, tangentB.scale(-1.0)};
            if (finiteTerminal) {
                for (int i = 0; i < directions.length; i++) {
                    // With a finite terminal each lobe becomes normal plus tangent, tilted 45
                    // degrees out of the mouth plane.
                    directions[i] = normal.add(directions[i]).normalize();
                }
            }
            for (int ray = 0; ray < directions.length; ray++) {
                OpenFieldRayProbe.Result result = OpenFieldRayProbe.probe(request.scene(), successfulOrigin,
                        directions[ray], settings,
                        (long) mouthDescriptor.mouthFamilyId().hashCode() << 32 ^ ray);
                logical++;
                legs += result.legsCast();
                failures += result.authorityFailures();
                if (!result.successful() && firstFailure.equals("none")) {
                    firstFailure = "lobe_" + ray + ":" + result.reason();
                }
                if (result.successful()) {
                    clearLobes++;
                    // When several lobes clear, the last clear one supplies the depth,
                    // contribution and direction of the proof.
                    success = result;
                    successfulDirection = directions[ray];
                }
            }
        }
        // One clear lobe is not enough: fewer than two clear lobes discards any success, so a
        // single lucky ray down a corridor does not count as open field.
        if (clearLobes < 2) {
            success = null;
        }
        PortalOpenFieldProof proof = success == null
                ? new PortalOpenFieldProof(false, domain, -1, 0.0, logical, legs, failures, false,
                "mouth_exterior_lobe_incomplete_or_confined:" + firstFailure, 0,
                Math.max(0L, System.nanoTime() - started))
                : new PortalOpenFieldProof(true, domain, success.successfulDepth(), success.contribution(),
                logical, legs, failures, false, "authorized_current_physical_mouth", successfulSide,
                successfulOrigin, successfulDirection,
                Math.min(success.clearDistance(), OpenFieldRayProbe.boundedRequiredClearDistance(maxLeg)),
                mouthDescriptor.selectedRawPortalId(), space, Math.max(0L, System.nanoTime() - started));
        // Proofs that saw authority failures are returned but not cached, so a later call can
        // retry once the region becomes authoritative.
        if (proof.authorityFailures() == 0) {
            PORTAL_PROOF_CACHE.put(key, proof);
        }
        return recordPortalProof(request.scene(), proof);
    }

    /*
    Decides source/listener ownership of the physical mouth from the current endpoint authorization.
    Listener ingress requires a mouth witness whose listener side lies on the listener path.
     */
    private static OwnershipDecision currentPhysicalOwnership(Request request,
                                                              PhysicalApertureDescriptor physical,
                                                              List<String> listenerPathSpaces) {
        // An unauthorized source, or one from another acoustic domain, is a hard rejection before
        // any geometry is looked at.
        if (!request.exteriorContext().sourceAuthorized() ||
                !request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())) {
            return OwnershipDecision.hard();
        }
        if ("*legacy_source_side*".equals(request.exteriorContext().sourceSpaceId())) {
            return OwnershipDecision.valid(ExteriorOwnership.SOURCE_SIDE, "source_side",
                    "current_physical_endpoint_authorization");
        }
        if (physical == null || !physical.geometryAvailable() ||
                !physical.physicalMouth().available()) {
            return genericPhysicalOwnershipFallback(request, physical, listenerPathSpaces);
        }
        PhysicalMouthDescriptor mouth = physical.physicalMouth();
        double diagnosticDistance = diagnosticSignedSurfaceDistance(request.listenerPosition(), mouth);
        // Listener ingress holds when any witness's listener-side space appears on the listener
        // path. A null or empty path is never connected and stays incomplete.
        boolean connected = listenerPathSpaces != null && !listenerPathSpaces.isEmpty() &&
                mouth.witnesses().stream().map(PhysicalMouthDescriptor.TransitionWitness::listenerSide)
                        .map(PhysicalMouthDescriptor.SideIdentity::acousticSpaceId)
                        .anyMatch(listenerPathSpaces::contains);
        return connected
                ? OwnershipDecision.valid(ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
                "topology_free_region_membership", diagnosticDistance, PhysicalListenerSide.INSIDE,
                "topology_free_region_membership", false)
                : OwnershipDecision.incomplete(diagnosticDistance, PhysicalListenerSide.UNKNOWN,
                "topology_endpoint_membership_pending", false);
    }

    /*
    Fallback when no physical mouth is available. An authoritative listener enclosure decides directly;
    otherwise the source is tested against the plane of the first cut face.
     */
    private static OwnershipDecision genericPhysicalOwnershipFallback(Request request,
                                                                      @Nullable PhysicalApertureDescriptor physical,
                                                                      List<String> listenerPathSpaces) {
        ListenerEnclosureContext enclosure = request.exteriorContext().listenerEnclosure();
        // An authoritative enclosure decides either way. Only a non-authoritative enclosure falls
        // through to the plane test.
        if (enclosure.authoritative()) {
            return enclosure.authorized()
                    ? OwnershipDecision.valid(ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
                    "generic_enclosure_fallback", Double.NaN, PhysicalListenerSide.UNKNOWN,
                    enclosure.reason(), true)
                    : OwnershipDecision.hard(Double.NaN, PhysicalListenerSide.UNKNOWN,
                    enclosure.reason(), true);
        }
        if (physical == null || !physical.geometryAvailable() || physical.cutFaces().isEmpty()) {
            return OwnershipDecision.incomplete(Double.NaN, PhysicalListenerSide.UNKNOWN,
                    "generic_endpoint_fallback_unavailable", true);
        }
        String space = physical.cutFaces().getFirst().acousticSpaceId();
        Vec3 sourceLocal = request.scene().toLocalPosition(space, request.sourcePosition());
        // The source must lie more than 0.02 on the normal side of the listener mouth anchor,
        // measured in the first cut face's space. A source that fails to map, or a degenerate
        // normal, leaves the result incomplete rather than rejected.
        if (sourceLocal != null && physical.effectiveLocalNormal().lengthSqr() > 1.0e-12 &&
                sourceLocal.subtract(physical.localListenerMouthAnchor())
                        .dot(physical.effectiveLocalNormal()) > 0.02) {
            return OwnershipDecision.valid(ExteriorOwnership.SOURCE_SIDE, "source_side",
                    "generic_endpoint_fallback", Double.NaN, PhysicalListenerSide.UNKNOWN,
                    "physical_mouth_unavailable", true);
        }
        return OwnershipDecision.incomplete(Double.NaN, PhysicalListenerSide.UNKNOWN,
                "generic_endpoint_fallback_unavailable", true);
    }

    public record RouteThroat(String stableId, String acousticSpaceId, BlockPos localCell,
                              Vec3 localPosition, Vec3 localNormal, double area) {
        /**
         * BlockPos.containing floors each coordinate. For example, (2.5, -0.5, 3.0) gives cell (2,
         * -1, 3). The normal becomes a unit vector from the direction's step.
         */
        private static RouteThroat from(PortalComponent portal) {
            return new RouteThroat(portal.stableId(), portalSpaceId(portal),
                    BlockPos.containing(portal.localPosition()), portal.localPosition(),
                    new Vec3(portal.localNormal().step()), portal.area());
        }
    }

    private record ComponentKey(String acousticSpaceId, BlockPos pos, int componentId) {
    }

    private record TargetedNode(ComponentKey key, AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component,
                                Vec3 worldCenter, int parentIndex, byte directionOrdinal, double length, int bends,
                                @Nullable RouteThroat incomingThroat, @Nullable Vec3 incomingWorldFace) {
    }

    private record TargetedQueueEntry(int nodeIndex, double length, double priority, String stableKey) {
    }

    private record CurrentSide(ComponentKey key, AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component,
                               Vec3 worldCenter) {
    }

    private record BarrierEdge(ComponentKey first, ComponentKey second) {
        /**
         * Orders the pair by stable key so that the edge compares equal in either direction of
         * travel.
         */
        private static BarrierEdge of(ComponentKey first, ComponentKey second) {
            return MultipathRouteSearch.targetedStableKey(first)
                    .compareTo(MultipathRouteSearch.targetedStableKey(second)) <= 0
                    ? new BarrierEdge(first, second) : new BarrierEdge(second, first);
        }
    }

    private static EndpointRegionClassification classifyPhysicalEndpointRegion(Request request,
                                                                              ListenerGeometryAnchorResolver.Resolution listenerAnchor,
                                                                              PhysicalApertureDescriptor physical,
                                                                              MultipathStructuralTopologyCache.WorkSession structuralWork,
                                                                              int nodeBudget) {
        if (physical == null || !physical.geometryAvailable() || !physical.physicalMouth().available()
                || physical.physicalMouth().witnesses().isEmpty() || listenerAnchor == null
                || !listenerAnchor.resolved() || nodeBudget <= 0) {
            return EndpointRegionClassification.incomplete("endpoint_authority_unavailable", 0, Double.NaN, false);
        }
        PhysicalMouthDescriptor mouth = physical.physicalMouth();
        double diagnosticDistance = diagnosticSignedSurfaceDistance(request.listenerPosition(), mouth);
        ApertureMouthConstraint constraint = mouth.constraint();
        // A listener within 0.06 blocks of the projected mouth constraint (0.0036 is 0.06 squared)
        // is treated as standing in the passage itself, so no region search is run.
        if (constraint != null && constraint.available()
                && constraint.projectWorld(request.listenerPosition()).distanceSquared() <= 0.0036) {
            OwnershipDecision passage = OwnershipDecision.incomplete(diagnosticDistance, PhysicalListenerSide.PASSAGE,
                    "topology_physical_passage", false);
            return new EndpointRegionClassification(passage, TargetedPath.incomplete(0), 0, false, false,
                    List.of(), List.of(), "listener_within_exact_passage");
        }

        LinkedHashMap<ComponentKey, CurrentSide> listenerTargets = new LinkedHashMap<>();
        LinkedHashMap<ComponentKey, CurrentSide> exteriorTargets = new LinkedHashMap<>();
        LinkedHashSet<BarrierEdge> barriers = new LinkedHashSet<>();
        for (PhysicalMouthDescriptor.TransitionWitness witness : mouth.witnesses()) {
            CurrentSide listener = resolveCurrentSide(request.scene(), structuralWork, witness.listenerSide());
            CurrentSide exterior = resolveCurrentSide(request.scene(), structuralWork, witness.exteriorSide());
            // One unresolved witness makes the whole classification incomplete, because a partial
            // barrier set could let the search leak across the mouth.
            if (listener == null || exterior == null) {
                return EndpointRegionClassification.incomplete("endpoint_witness_lookup_incomplete", 0, diagnosticDistance,
                        false);
            }
            // putIfAbsent keeps the first witness for each component, and the linked maps keep
            // witness order, so the target list order is reproducible.
            listenerTargets.putIfAbsent(listener.key(), listener);
            exteriorTargets.putIfAbsent(exterior.key(), exterior);
            barriers.add(BarrierEdge.of(listener.key(), exterior.key()));
        }
        if (listenerTargets.isEmpty() || exteriorTargets.isEmpty()) {
            return EndpointRegionClassification.incomplete("endpoint_target_sets_unavailable", 0, diagnosticDistance, false);
        }

        List<CurrentSide> targets = new ArrayList<>(listenerTargets.size() + exteriorTargets.size());
        targets.addAll(listenerTargets.values());
        targets.addAll(exteriorTargets.values());
        AcousticBlockRef listenerRef = listenerAnchor.anchorRef();
        CollisionShapeTopology.FreeComponent listenerComponent = listenerAnchor.component();
        ComponentKey startKey = new ComponentKey(listenerRef.space().acousticId(), listenerRef.pos(),
                listenerComponent.id());
        // If the start component is a target on both sides, membership is ambiguous; the overlap
        // flag in the result is set to true for this case.
        if (listenerTargets.containsKey(startKey) && exteriorTargets.containsKey(startKey)) {
            return EndpointRegionClassification.incomplete("endpoint_target_sets_overlap", 0, diagnosticDistance, true);
        }

        // Best-first search from the listener component until either side of the mouth is reached.
        ArrayList<TargetedNode> nodes = new ArrayList<>(Math.min(nodeBudget, 128));
        // Priority is path length plus the straight-line distance to the nearest target, which
        // never overestimates the remaining length. Ties fall back to length, then the stable key,
        // then insertion index, so the expansion order is deterministic.
        PriorityQueue<TargetedQueueEntry> queue = new PriorityQueue<>(Comparator.comparingDouble(TargetedQueueEntry::priority)
                .thenComparingDouble(TargetedQueueEntry::length)
                .thenComparing(TargetedQueueEntry::stableKey)
                .thenComparingInt(TargetedQueueEntry::nodeIndex));
        Map<ComponentKey, Integer> best = new HashMap<>();
        Set<ComponentKey> settled = new HashSet<>();
        TargetedNode start = new TargetedNode(startKey, listenerRef, listenerComponent, listenerAnchor.anchorWorldPosition(),
                -1, (byte) -1, 0.0, 0, null, null);
        nodes.add(start);
        queue.add(new TargetedQueueEntry(0, 0.0, targetedTargetLowerBound(start.worldCenter(), targets), targetedStableKey(startKey)));
        best.put(startKey, 0);
        int expanded = 0;
        while (!queue.isEmpty()) {
            TargetedQueueEntry queued = queue.remove();
            int nodeIndex = queued.nodeIndex();
            TargetedNode node = nodes.get(nodeIndex);
            // A node is stale when a shorter path to its key was queued after it; only the index
            // recorded in best is expanded, and each key is expanded at most once.
            if (!Integer.valueOf(nodeIndex).equals(best.get(node.key())) || !settled.add(node.key())) {
                continue;
            }
            // The budget counts expanded nodes, not queued ones; the check runs only after stale
            // entries are skipped, so they never consume budget.
            if (expanded >= nodeBudget) {
                return EndpointRegionClassification.incomplete("endpoint_node_budget_exhausted", expanded, diagnosticDistance, false);
            }
            expanded++;
            boolean reachedListener = listenerTargets.containsKey(node.key());
            boolean reachedExterior = exteriorTargets.containsKey(node.key());
            // Reaching a component that is in both target sets is also ambiguous, so no side is
            // chosen.
            if (reachedListener && reachedExterior) {
                return EndpointRegionClassification.incomplete("endpoint_both_regions_reached", expanded, diagnosticDistance,
                        true);
            }
            if (reachedListener || reachedExterior) {
                TargetedPath path = TargetedPath.found(nodes, nodeIndex, expanded);
                PhysicalListenerSide side = reachedListener ? PhysicalListenerSide.INSIDE : PhysicalListenerSide.OUTSIDE;
                // Only this exact source space id selects source-side ownership; every other id
                // reaching the listener region yields listener ingress.
                boolean sourceSideCompatibility = "*legacy_source_side*"
                        .equals(request.exteriorContext().sourceSpaceId());
                OwnershipDecision ownership = reachedListener
                        ? OwnershipDecision.valid(sourceSideCompatibility
                                ? ExteriorOwnership.SOURCE_SIDE : ExteriorOwnership.LISTENER_INGRESS,
                        sourceSideCompatibility ? "source_side" : "listener_ingress",
                        sourceSideCompatibility ? "current_physical_endpoint_authorization" : "topology_free_region_membership",
                        diagnosticDistance, side, "topology_free_region_membership", false)
                        : OwnershipDecision.dormant(diagnosticDistance, "topology_free_region_membership",
                        "listener_endpoint_exterior_region");
                return new EndpointRegionClassification(ownership, path, expanded, false, false,
                        sortedKeys(listenerTargets.keySet()), sortedKeys(exteriorTargets.keySet()),
                        reachedListener ? "listener_region_reached" : "exterior_region_reached");
            }
            for (Direction direction : NEIGHBORS) {
                for (Transition transition : transitions(request.scene(), node.ref(), node.component(), direction,
                        structuralWork)) {
                    ComponentKey key = new ComponentKey(transition.ref().space().acousticId(), transition.ref().pos(),
                            transition.component().id());
                    // Each witness pair is a barrier: the search may never step directly across
                    // the mouth between a listener-side and an exterior-side component, so
                    // reaching either set reflects connectivity around the mouth, not through it.
                    if (barriers.contains(BarrierEdge.of(node.key(), key))
                            || transition.worldCenter().distanceTo(request.listenerPosition()) > request.settings().maxDistance()) {
                        continue;
                    }
                    double edgeLength = node.worldCenter().distanceTo(transition.worldCenter());
                    double length = node.length() + edgeLength;
                    Integer existing = best.get(key);
                    // Ties within 1e-12 keep the earlier node, so equal-length alternatives do not
                    // add duplicate queue entries and the first discovered path wins.
                    if (settled.contains(key) || existing != null
                            && nodes.get(existing).length() <= length + 1e-12) {
                        continue;
                    }
                    int next = nodes.size();
                    nodes.add(new TargetedNode(key, transition.ref(), transition.component(), transition.worldCenter(),
                            nodeIndex, (byte) direction.ordinal(), length,
                            node.bends() + bendIncrement(node.directionOrdinal(), direction),
                            targetedThroat(node, transition, direction), transition.worldFace()));
                    best.put(key, next);
                    queue.add(new TargetedQueueEntry(next, length,
                            length + targetedTargetLowerBound(transition.worldCenter(), targets),
                            targetedStableKey(key)));
                }
            }
        }
        return EndpointRegionClassification.incomplete("endpoint_region_disconnected", expanded, diagnosticDistance, false);
    }

    /**
     * Returns null unless the side's local centre maps to a world block whose space id and
     * position both match the side identity, topology is available there, and the component id
     * exists. Any exception from the block lookup also gives null.
     */
    @Nullable
    private static CurrentSide resolveCurrentSide(AcousticScene scene,
                                                  MultipathStructuralTopologyCache.WorkSession structuralWork,
                                                  PhysicalMouthDescriptor.SideIdentity side) {
        Vec3 world = scene.toWorldPosition(side.acousticSpaceId(), side.localCenter());
        if (world == null) {
            return null;
        }
        AcousticBlockRef ref;
        try {
            ref = scene.blockAt(world);
        } catch (Throwable ignored) {
            return null;
        }
        if (ref == null || !side.acousticSpaceId().equals(ref.space().acousticId())
                || !side.localBlock().equals(ref.pos()) || !structuralWork.topologyAvailable(ref)) {
            return null;
        }
        CollisionShapeTopology.FreeComponent component = componentById(structuralWork.topology(ref),
                side.componentId());
        if (component == null) {
            return null;
        }
        return new CurrentSide(new ComponentKey(ref.space().acousticId(), ref.pos(), component.id()), ref,
                component, world);
    }

    /**
     * Positive when the listener lies on the outward-normal side of the mouth anchor. It is NaN
     * when there is no outward normal and is used for diagnostics only.
     */
    private static double diagnosticSignedSurfaceDistance(Vec3 listener, PhysicalMouthDescriptor mouth) {
        return mouth.worldOutwardNormal() == null ? Double.NaN
                : listener.subtract(mouth.worldAnchor()).dot(mouth.worldOutwardNormal());
    }

    /**
     * Sorted so the reported target lists do not depend on hash iteration order.
     */
    private static List<String> sortedKeys(Set<ComponentKey> keys) {
        return keys.stream().map(MultipathRouteSearch::targetedStableKey).sorted().toList();
    }

    /**
     * Returns the Euclidean distance to the closest finite target centre, or 0.0 when the point or
     * every target is non-finite or there are no targets, which keeps the heuristic admissible.
     */
    private static double targetedTargetLowerBound(Vec3 worldCenter, List<CurrentSide> targets) {
        if (!finite(worldCenter) || targets == null || targets.isEmpty()) {
            return 0.0;
        }
        double lowerBound = Double.POSITIVE_INFINITY;
        for (CurrentSide target : targets) {
            if (target != null && finite(target.worldCenter())) {
                lowerBound = Math.min(lowerBound, worldCenter.distanceTo(target.worldCenter()));
            }
        }
        return Double.isFinite(lowerBound) ? lowerBound : 0.0;
    }

    /**
     * Renders space:x:y:z:component, for example a space "s" at (1,2,3) with component 0 gives
     * "s:1:2:3:0". Used for ordering and tie-breaking.
     */
    private static String targetedStableKey(ComponentKey key) {
        BlockPos pos = key.pos();
        return key.acousticSpaceId() + ':' + pos.getX() + ':' + pos.getY() + ':' + pos.getZ() + ':'
                + key.componentId();
    }

    /**
     * The throat sits in the cell being left, with its normal taken from the step direction and
     * its id built from that cell's key plus the direction name.
     */
    private static RouteThroat targetedThroat(TargetedNode from, Transition transition, Direction direction) {
        BlockPos cell = from.ref().pos();
        return new RouteThroat("targeted:" + targetedStableKey(from.key()) + ':' + direction.getName(),
                from.ref().space().acousticId(), cell, transition.localFace(), new Vec3(direction.step()),
                transition.area());
    }

    /**
     * Uses System.nanoTime as the clock for the full overload.
     */
    private static SearchResult search(Request request,
                                       @Nullable ListenerGeometryAnchorResolver.Resolution suppliedListenerAnchor,
                                       int pathStateBudgetOverride, boolean representativeFifoOnly,
                                       MultipathStructuralTopologyCache.WorkSession structuralWork) {
        return search(request, suppliedListenerAnchor, pathStateBudgetOverride, representativeFifoOnly,
                structuralWork, System::nanoTime);
    }

    private record Transition(AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component, Vec3 worldCenter,
                              Vec3 worldFace, Vec3 localFace, CollisionShapeTopology.FacePatch patch, double area,
                              boolean crossSpace) {
    }

    private record Node(ComponentKey key, AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component,
                        Vec3 worldCenter, int parentIndex, @Nullable OpeningFaceKey incomingFace, byte directionOrdinal,
                        int depth, int bends, double pathLength) {
    }

    private record GraphEdge(int fromIndex, int toIndex, OpeningFaceKey face, Vec3 worldDirection, double length) {
    }

    private record UnresolvedGraphEdge(int fromIndex, Node candidate, OpeningFaceKey face) {
    }

    /** Immutable copy of the physical node graph with its transitions, portals and frontiers. */
    record PhysicalGraphSnapshot(List<PhysicalNodeSnapshot> nodes,
                                 List<PhysicalTransitionSnapshot> transitions,
                                 Map<String, PhysicalPortalSnapshot> portals,
                                 List<PhysicalFrontierSnapshot> frontiers) {
        /**
         * Defensive copies make the snapshot immutable; List.copyOf and Map.copyOf reject null
         * elements, keys and values.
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

	private record PathResolution(List<List<PathLabel>> labelsByNode, boolean budgetExhausted)
	{
		/**
		 * Only the outer list is copied. The per-node label lists inside it are still the caller's
		 * lists.
		 */
		private PathResolution
		{
			labelsByNode = List.copyOf(labelsByNode);
		}
	}

	private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate)
	{
		/**
		 * Plane key for the face a block exposes toward the given direction. Faces on the positive
		 * side (EAST, UP, SOUTH) sit at block coordinate + 1 and faces on the negative side sit at
		 * the block coordinate. So the east face of block x=4 and the west face of block x=5 both
		 * map to coordinate 5. That lets the two faces match as one plane.
		 */
		static PortalPlaneKey create(AcousticBlockRef ref, Direction direction)
		{
			final int coordinate = switch (direction.getAxis())
			{
				case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
				case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
				case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
			};
			// The axis and the acoustic space id are part of the key. This keeps equal coordinates
			// on different axes or in different spaces from colliding.
			return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
		}
	}

    private record OpeningFaceKey(PortalPlaneKey plane, PortalPatch patch) {
    }

    private record OpeningFace(OpeningFaceKey key, int nodeIndex, AcousticBlockRef ref, Vec3 localPosition,
                               Vec3 worldPosition, Direction direction, double area, PortalPatch patch,
                               int supportMask, String fromSpace, String toSpace, boolean crossSpace) {
    }

    /**
     * Internal portal record. Unlike the public records, it has no null defaults: a null patches,
     * boundarySpaces or participatingSpaces list makes List.copyOf throw.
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
            @Nullable PathLabel pathLabel
    ) {
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    @FunctionalInterface
    private interface NanoClock {
        long nanoTime();
    }

    private static SearchResult search(Request request,
                                       @Nullable ListenerGeometryAnchorResolver.Resolution suppliedListenerAnchor,
                                       int pathStateBudgetOverride,
                                       boolean representativeFifoOnly,
                                       MultipathStructuralTopologyCache.WorkSession structuralWork,
                                       NanoClock boundaryClock) {
        // Production qualification returns from this branch, so the budget, emitter and anchor
        // checks further down never run for it. Here an unresolved geometry job is always reported
        // as a listener lookup failure.
        if (usesProductionQualification(request.qualificationMode())) {
            ListenerGeometryAnchorResolver.Resolution anchor =
                    suppliedListenerAnchor == null
                    ? ListenerGeometryAnchorResolver.resolve(request.scene(), request.listenerPosition(), null,
                            request.scene().acousticTopologyVersion(), structuralWork)
                    : suppliedListenerAnchor;
            GeometryJob job = new GeometryJob(request, anchor, structuralWork);
            while (!job.done) {
                job.step();
            }
            return job.geometry == null
                    ? SearchResult.empty(0L, Outcome.LISTENER_LOOKUP_FAILED)
                    : qualifyFiniteGeometry(job.geometry, request, false);
        }
        long started = System.nanoTime();
        Settings settings = request.settings();
        MultipathPortalDiagnostics.Collector diagnostics =
                MultipathPortalDiagnostics.collector(request.detailedDiagnostics());
        // A zero route or node budget, or no emitter points, ends the search before any listener
        // lookup.
        if (settings.maxRoutes() <= 0 || settings.maxNodes() <= 0 || request.emitterPoints().isEmpty()) {
            return SearchResult.empty(System.nanoTime() - started, Outcome.EMPTY_BUDGET);
        }
        ListenerGeometryAnchorResolver.Resolution listenerAnchor =
                suppliedListenerAnchor == null
                ? ListenerGeometryAnchorResolver.resolve(request.scene(), request.listenerPosition(), null,
                        request.scene().acousticTopologyVersion(), structuralWork)
                : suppliedListenerAnchor;
        // Any unresolved reason other than LOOKUP_FAILED is reported as the listener not being in
        // a free component.
        if (!listenerAnchor.resolved()) {
            Outcome outcome = listenerAnchor.reason()
                    == ListenerGeometryAnchorResolver.Reason.LOOKUP_FAILED
                    ? Outcome.LISTENER_LOOKUP_FAILED
                    : Outcome.LISTENER_NOT_IN_FREE_COMPONENT;
            return SearchResult.empty(System.nanoTime() - started, outcome);
        }
        AcousticBlockRef listenerRef = listenerAnchor.anchorRef();
        CollisionShapeTopology.FreeComponent listenerComponent = listenerAnchor.component();
        Counter rejections = new Counter();
        // The initial capacity is capped at 2048 so that a large node budget does not preallocate
        // a huge list.
        List<Node> nodes = new ArrayList<>(Math.min(settings.maxNodes(), 2048));
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        Map<ComponentKey, Integer> visited = new HashMap<>();
        List<GraphEdge> graphEdges = new ArrayList<>();
        Set<String> traversedSpaces = new LinkedHashSet<>();
        // Insertion order puts the listener's space first. A size above one marks the geometry as
        // spanning several spaces.
        traversedSpaces.add(listenerRef.space().acousticId());
        // The start node has parent -1, no incoming face and direction -1, so the first real step
        // is never counted as a bend relative to a previous one.
        Node start = nodeFor(request.scene(), listenerRef, listenerComponent, -1, null, (byte) -1, 0, 0, 0.0);
        nodes.add(start);
        queue.add(0);
        visited.put(start.key(), 0);
        List<OpeningFace> traversableFaces = new ArrayList<>();
        Map<OpeningFaceKey, Integer> openingFaceIndices = new LinkedHashMap<>();
        Set<PortalPlaneKey> candidatePlanes = new LinkedHashSet<>();
        Set<Integer> frontierNodeIndices = new LinkedHashSet<>();
        List<UnresolvedGraphEdge> unresolvedGraphEdges = new ArrayList<>();
        boolean nodeExhausted = false;
        // The queue is FIFO, so nodes are expanded in breadth-first order and node indices follow
        // discovery order. Depth along the queue never decreases.
        while (!queue.isEmpty()) {
            int nodeIndex = queue.removeFirst();
            Node node = nodes.get(nodeIndex);
            for (Direction direction : NEIGHBORS) {
                List<Transition> transitions = transitions(request.scene(), node.ref(), node.component(), direction,
                        structuralWork);
                for (Transition transition : transitions) {
                    traversedSpaces.add(transition.ref().space().acousticId());
                    int supportMask = boundarySupportMask(node.ref(), direction, structuralWork);
                    OpeningFace opening = openingFace(nodeIndex, node, direction, transition, supportMask);
                    // Opening faces are deduplicated by plane and patch. The first occurrence
                    // keeps its list index, and later hits are merged into it in place, so
                    // openingFaceIndices stays valid.
                    Integer openingIndex = openingFaceIndices.get(opening.key());
                    if (openingIndex == null) {
                        openingFaceIndices.put(opening.key(), traversableFaces.size());
                        traversableFaces.add(opening);
                    } else {
                        opening = mergeOpeningFace(nodes, traversableFaces.get(openingIndex), opening);
                        traversableFaces.set(openingIndex, opening);
                    }
                    // Only planes with boundary support or a space crossing become portal
                    // candidates. Plain openings inside one space are traversed but never seeded
                    // as portals.
                    if (opening.supportMask() != 0 || transition.crossSpace()) {
                        candidatePlanes.add(opening.key().plane());
                    }
                    double edgeLength = node.worldCenter().distanceTo(transition.worldCenter());
                    Node candidate = nodeFor(request.scene(), transition.ref(), transition.component(), nodeIndex,
                            opening.key(), (byte) direction.ordinal(),
                            node.depth() + 1, node.bends() + bendIncrement(node.directionOrdinal(), direction),
                            node.pathLength() + edgeLength);
                    // Candidates beyond maxDistance are recorded as unresolved edges before the
                    // visited lookup. They never get a node or a graph edge, even when their
                    // component was already reached from another side.
                    if (candidate.worldCenter().distanceTo(request.listenerPosition()) > settings.maxDistance()) {
                        unresolvedGraphEdges.add(new UnresolvedGraphEdge(nodeIndex, candidate, opening.key()));
                        continue;
                    }
                    Integer existingIndex = visited.get(candidate.key());
                    // Near-zero edge lengths get a zero direction so the division by edgeLength
                    // cannot blow up.
                    Vec3 edgeWorldDirection = edgeLength <= 1.0e-12
                            ? Vec3.ZERO
                            : transition.worldCenter().subtract(node.worldCenter()).scale(1.0 / edgeLength);
                    // A component that was already discovered gets only an extra edge. It is not
                    // enqueued again, so the first discovery fixes its parent, depth, bends and
                    // path length.
                    if (existingIndex != null) {
                        graphEdges.add(new GraphEdge(nodeIndex, existingIndex, opening.key(), edgeWorldDirection, edgeLength));
                        continue;
                    }
                    // Once the node budget is full, the expanding node is marked as a frontier and
                    // the edge is kept as unresolved. This lets later stages see where the graph
                    // was cut off.
                    if (nodes.size() >= settings.maxNodes()) {
                        nodeExhausted = true;
                        frontierNodeIndices.add(nodeIndex);
                        unresolvedGraphEdges.add(new UnresolvedGraphEdge(nodeIndex, candidate, opening.key()));
                        continue;
                    }
                    int candidateIndex = nodes.size();
                    visited.put(candidate.key(), candidateIndex);
                    nodes.add(candidate);
                    graphEdges.add(new GraphEdge(nodeIndex, candidateIndex, opening.key(), edgeWorldDirection, edgeLength));
                    queue.addLast(candidateIndex);
                }
            }
        }
        // Candidate planes are pruned before seeds are counted, so boundarySeeds counts only faces
        // on the planes that survive.
        retainLocallyConstrictedPlanes(candidatePlanes, traversableFaces, nodeExhausted, diagnostics);
        int boundarySeeds = (int) traversableFaces.stream()
                .filter(face -> candidatePlanes.contains(face.key().plane()))
                .count();
        List<PortalComponent> portals = clusterPortalFaces(request, nodes, traversableFaces, candidatePlanes,
                rejections, structuralWork, nodeExhausted, diagnostics);
        Map<OpeningFaceKey, PortalComponent> portalsByFace = indexPortalsByFace(portals);
        PathResolution pathResolution = resolveListenerPaths(nodes, graphEdges, portalsByFace, settings,
                pathStateBudgetOverride);
        portals = representativeFifoOnly
                ? preferRepresentativeFifoPaths(request, portals, portalsByFace, traversableFaces, nodes, settings)
                : preferResolvedPaths(request, portals, portalsByFace, traversableFaces, nodes,
                        pathResolution.labelsByNode(), settings);
        // Path preference can replace portal records, so the face index is rebuilt to point at the
        // updated instances.
        portalsByFace = indexPortalsByFace(portals);
        // Clamped at zero so an elapsed-time reading never goes negative.
        long geometryNanos = Math.max(0L, System.nanoTime() - started);
        MultipathStructuralTopologyCache.Stats structuralStats = structuralWork.stats();
        PhysicalGraphSnapshot physicalGraph = physicalGraphSnapshot(request.scene(), nodes, graphEdges,
                traversableFaces, portalsByFace, portals, frontierNodeIndices, unresolvedGraphEdges);
        GeometrySnapshot geometry = new GeometrySnapshot(
                portals,
                portalsByFace,
                nodes.size(),
                boundarySeeds,
                nodeExhausted,
                pathResolution.budgetExhausted(),
                rejections.snapshot(),
                List.copyOf(traversedSpaces),
                traversedSpaces.size() > 1,
                saturatedInt(structuralStats.topologyLookupHits()),
                saturatedInt(structuralStats.topologyLookupMisses()),
                diagnostics.snapshotWithoutCandidates(),
                geometryNanos,
                physicalGraph);
        return usesProductionQualification(request.qualificationMode())
                ? qualifyProductionGeometry(geometry, request,
                        structuralStats.reused(), structuralWork.authority())
                : qualifyGeometry(geometry, request, structuralStats.reused(),
                        MAX_ATTACHMENT_RAY_CALLS,
                        MAX_PRELIMINARY_BEND_FEATURES,
                        new QualificationWorkStats(),
                        boundaryClock,
                        MAX_VISITED_OBSTRUCTION_COMPONENTS_TOTAL,
                        MAX_RAW_BOUNDARY_FEATURES_RANKED_TOTAL);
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

    static final class GeometryJob {
        final Request request;
        final Settings settings;
        final MultipathStructuralTopologyCache.WorkSession structuralWork;
        final MultipathPortalDiagnostics.Collector diagnostics;
        final Counter rejections = new Counter();
        final ArrayList<Node> nodes = new ArrayList<>();
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        final Map<ComponentKey, Integer> visited = new HashMap<>();
        final ArrayList<GraphEdge> graphEdges = new ArrayList<>();
        final LinkedHashSet<String> traversedSpaces = new LinkedHashSet<>();
        final ArrayList<OpeningFace> traversableFaces = new ArrayList<>();
        final Map<OpeningFaceKey, Integer> openingFaceIndices = new LinkedHashMap<>();
        final Set<Integer> frontierNodeIndices = new LinkedHashSet<>();
        final ArrayList<UnresolvedGraphEdge> unresolvedGraphEdges = new ArrayList<>();
        boolean nodeExhausted;
        boolean done;
        long workNanos;
        GeometrySnapshot geometry;
        int phase;
        List<PortalComponent> portals = new ArrayList<>();
        Map<OpeningFaceKey, PortalComponent> portalsByFace;
        final List<FinitePortalStructure.Mouth> acquired = new ArrayList<>();
        final Set<String> sealedFaces = new HashSet<>();
        final List<FinitePortalCollarJob> completedProbes = new ArrayList<>();
        FinitePortalCollarJob acquisition;
        int acquisitionAttempts;
        boolean certificatePending;
        GeometrySnapshot pendingPublication;

        long componentNanos;
        long graphNanos;
        long relationNanos;
        long listenerShellNanos;

        static final int PUBLICATION_ITEMS_PER_STEP = 256;

        static final int RELATION_ITEMS_PER_STEP = 1024;

        final int publicationItemsPerStep;

        final int relationItemsPerStep;

        private SnapshotBuild snapshotBuild;

        int lastPublicationItems;

        long publicationItems;

        private long completedSnapshotItems;

        long accountedDiscardedItems;

        boolean discardReported;

        /**
         * Sliced items still owed for publication: while a snapshot is being built, the graph
         * items plus any relation items so far; afterwards, the size of the last completed
         * snapshot until acknowledged. Zero only when nothing has completed and the job is neither
         * pending nor done.
         */
        long pendingSnapshotItems() { return snapshotBuild == null ? pendingPublication == null && !done ? 0 : completedSnapshotItems : snapshotBuild.graph.totalItems + (snapshotBuild.relation == null ? 0 : snapshotBuild.relation.totalItems); }

        /**
         * Called once the caller has consumed a completed snapshot, so its item count is not
         * reported again.
         */
        void acknowledgePublication() { completedSnapshotItems = 0; }

        /**
         * Label of the work the next step will do, checked in the same order step() dispatches: an
         * open snapshot build, a queued certificate, a collar probe, node expansion, then final
         * publication.
         */
        String operationKind() { return snapshotBuild != null ? snapshotBuild.graph.result == null ? "geometry_graph" : "geometry_relation" : certificatePending ? "geometry_publication" : acquisition != null ? acquisition.operationKind() : queue.isEmpty() ? "geometry_publication" : "geometry_node"; }

        GeometryJob(Request request, ListenerGeometryAnchorResolver.Resolution anchor,
                    MultipathStructuralTopologyCache.WorkSession work) {
            this(request, anchor, work, PUBLICATION_ITEMS_PER_STEP, RELATION_ITEMS_PER_STEP);
        }

        GeometryJob(Request request, ListenerGeometryAnchorResolver.Resolution anchor,
                    MultipathStructuralTopologyCache.WorkSession work, int publicationItemsPerStep) {
            this(request, anchor, work, publicationItemsPerStep, publicationItemsPerStep);
        }

        /**
         * Only the publication slice is checked; the relation slice is taken as given. The request
         * is rebuilt around the single listener position with a weight of 1.0 and an unauthorized
         * exterior context, so this job never carries source data.
         */
        private GeometryJob(Request request, ListenerGeometryAnchorResolver.Resolution anchor,
                            MultipathStructuralTopologyCache.WorkSession work, int publicationItemsPerStep,
                            int relationItemsPerStep) {
            if (publicationItemsPerStep <= 0)
                throw new IllegalArgumentException("positive publication slice required");
            this.publicationItemsPerStep = publicationItemsPerStep;
            this.relationItemsPerStep = relationItemsPerStep;
            this.request = new Request(request.scene(), request.listenerPosition(), request.listenerPosition(),
                    List.of(request.listenerPosition()), false, false, false, request.settings(), null, List.of(),
                    List.of(1.0), request.detailedDiagnostics(), request.qualificationMode(),
                    ExteriorApertureContext.unauthorized());
            settings = request.settings();
            structuralWork = work;
            diagnostics = MultipathPortalDiagnostics.collector(request.detailedDiagnostics());
            // With no resolved anchor or a zero node budget the job is finished at once, with no
            // geometry and nothing queued.
            if (anchor == null || !anchor.resolved() || settings.maxNodes() <= 0) {
                done = true;
                return;
            }
            // The anchor node is index 0 with parent -1, direction ordinal -1, depth 0, no bends
            // and zero path length; it is queued and marked visited before any expansion.
            Node first = nodeFor(request.scene(), anchor.anchorRef(), anchor.component(), -1, null, (byte) -1, 0, 0, 0.0);
            nodes.add(first);
            queue.add(0);
            visited.put(first.key(), 0);
            traversedSpaces.add(anchor.anchorRef().space().acousticId());
        }

        /**
         * Runs one bounded slice of work per call. Priority order: an open or pending snapshot,
         * then a running collar probe, then one queued node, then the final snapshot. Elapsed time
         * is always added to workNanos, even when a slice throws.
         */
        void step() {
            lastPublicationItems = 0;
            if (done) return;
            long started = System.nanoTime();
            try {
                // A certificate queued by a new or upgraded mouth starts a partial snapshot
                // (discovery not complete) before any further node expansion.
                if (snapshotBuild != null || certificatePending) {
                    if (snapshotBuild == null) {
                        certificatePending = false;
                        snapshotBuild = prepareSnapshot(false);
                    }
                    advanceSnapshot();
                    return;
                }
                if (acquisition != null) {
                    acquisition.step();
                    if (acquisition.done) {
                        // A probe with no successor still counts as completed, so its coverage
                        // stops the same face from being probed again.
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
                            // Faces crossed by an authorized mouth are sealed, so later expansion
                            // neither enters nor queues anything through them, even when the mouth
                            // was not added because the cap was reached.
                            if (mouth.exteriorProof().authorized())
                                mouth.surfaceGraph().transitions()
                                        .forEach(edge -> sealedFaces.add(edge.face().stableKey()));
                        }
                        completedProbes.add(acquisition);
                        acquisition = null;
                    }
                    return;
                }
                if (!queue.isEmpty()) {
                    int nodeIndex = queue.removeFirst();
                    Node node = nodes.get(nodeIndex);
                    // A node reached through a face sealed after it was queued is dropped without
                    // expanding its neighbours.
                    if (node.incomingFace() != null && !sealedFaces.isEmpty()
                            && sealedFaces.contains(physicalFaceKey(node.incomingFace())))
                        return;
                    for (Direction direction : NEIGHBORS) {
                        List<Transition> transitions = transitions(request.scene(), node.ref(), node.component(),
                                direction, structuralWork);
                        for (Transition transition : transitions) {
                            traversedSpaces.add(transition.ref().space().acousticId());
                            int supportMask = boundarySupportMask(node.ref(), direction, structuralWork);
                            OpeningFace opening = openingFace(nodeIndex, node, direction, transition, supportMask);
                            if (!sealedFaces.isEmpty()
                                    && sealedFaces.contains(physicalFaceKey(opening.key())))
                                continue;
                            int outerSupport = boundarySupportMask(transition.ref(), direction, structuralWork);
                            // A collar probe starts only when none is running, the attempt budget
                            // from maxCandidates is not spent, and the face is bounded on at least
                            // two sides on either its own side or the far side.
                            if (acquisition == null && acquisitionAttempts < settings.maxCandidates()
                                    && (Integer.bitCount(supportMask) >= 2 || Integer.bitCount(outerSupport) >= 2)) {
                                AcousticBlockRef behind = new AcousticBlockRef(node.ref().space(),
                                        node.ref().pos().relative(direction.getOpposite()));
                                int innerSupport = boundarySupportMask(behind, direction, structuralWork);
                                PhysicalFaceSnapshot prospective = physicalFaceSnapshot(request.scene(), opening);
                                // The probe also needs the support to change across the face:
                                // either this side has support the cell behind lacks, or the far
                                // side differs. The face must cross into another acoustic space or
                                // have a local passage beyond it, and no acquired mouth or earlier
                                // probe may already cover it.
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
                            // The same physical opening can be reached from several nodes. The
                            // first sighting fixes its index and later ones merge into that entry,
                            // so indices into traversableFaces stay stable.
                            Integer openingIndex = openingFaceIndices.get(opening.key());
                            if (openingIndex == null) {
                                openingFaceIndices.put(opening.key(), traversableFaces.size());
                                traversableFaces.add(opening);
                            } else {
                                opening = mergeOpeningFace(nodes, traversableFaces.get(openingIndex), opening);
                                traversableFaces.set(openingIndex, opening);
                            }
                            double edgeLength = node.worldCenter().distanceTo(transition.worldCenter());
                            // Counts a bend whenever the step direction differs from the one that
                            // reached this node, and adds the straight distance between the two
                            // component centres to the path length.
                            Node candidate = nodeFor(request.scene(), transition.ref(), transition.component(), nodeIndex,
                                    opening.key(), (byte) direction.ordinal(), node.depth() + 1,
                                    node.bends() + bendIncrement(node.directionOrdinal(), direction),
                                    node.pathLength() + edgeLength);
                            // A neighbour beyond maxDistance from the listener is only recorded as
                            // an unresolved edge. It is never visited, queued or counted against
                            // maxNodes.
                            if (candidate.worldCenter().distanceTo(request.listenerPosition()) > settings.maxDistance()) {
                                unresolvedGraphEdges.add(new UnresolvedGraphEdge(nodeIndex, candidate, opening.key()));
                                continue;
                            }
                            Integer existingIndex = visited.get(candidate.key());
                            // Coincident centres would divide by zero, so a zero-length edge gets
                            // a zero direction instead.
                            Vec3 edgeWorldDirection = edgeLength <= 1e-12 ? Vec3.ZERO
                                    : transition.worldCenter().subtract(node.worldCenter()).scale(1.0 / edgeLength);
                            // Revisiting a known component only adds an edge, which keeps cycles
                            // in the graph without requeueing the node.
                            if (existingIndex != null) {
                                graphEdges.add(new GraphEdge(nodeIndex, existingIndex, opening.key(),
                                        edgeWorldDirection, edgeLength));
                                continue;
                            }
                            // Once the node budget is used up, the expanding node is marked as
                            // frontier and the edge is kept unresolved, so later consumers can see
                            // the search was cut short.
                            if (nodes.size() >= settings.maxNodes()) {
                                nodeExhausted = true;
                                frontierNodeIndices.add(nodeIndex);
                                unresolvedGraphEdges.add(new UnresolvedGraphEdge(nodeIndex, candidate, opening.key()));
                                continue;
                            }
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
                snapshotBuild = prepareSnapshot(true);
                advanceSnapshot();
            } finally {
                workNanos += System.nanoTime() - started;
            }
        }

        /**
         * The item counts are recorded in finally, so a throwing slice still reports the items it
         * used. A completed build either ends the job (final discovery) or, for a partial build,
         * becomes pendingPublication only when the listener side is complete and one of the
         * listener's mouths is authorized. Either way the build is cleared and the phase reset.
         */
        private void advanceSnapshot() {
            SnapshotBuild build = snapshotBuild;
            try {
                build.step();
            } finally {
                lastPublicationItems = build.lastItems;
                publicationItems += build.lastItems;
            }
            GeometrySnapshot current = build.completed();
            if (current == null) return;
            // relation is non-null here because completed() returns a snapshot only once the
            // relation has a result.
            completedSnapshotItems = build.graph.totalItems + build.relation.totalItems;
            if (build.discoveryComplete) {
                geometry = current;
                done = true;
            } else {
                FinitePortalStructure.Result finite = current.finiteStructure();
                if (finite.listenerComplete() && finite.mouths().stream()
                        .anyMatch(mouth -> mouth.exteriorProof().authorized()
                                && finite.listenerMouthIds().contains(mouth.component().structuralApertureId())))
                    pendingPublication = current;
            }
            snapshotBuild = null;
            phase = 0;
        }

        /**
         * Builds one portal per acquired mouth, anchored at the listener-nearest node. The plane
         * coordinate is the first face's coordinate rounded to an int, and the bounds are the min
         * and max over all face patches, e.g. patches [0,1] and [0.5,2] in U give 0..2.
         * orElseThrow relies on each mouth having at least one face.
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
            // Path labels need the face index of the unlabelled portals, so that index is built
            // first. It is rebuilt below so that it refers to the labelled, immutable list.
            portalsByFace = indexPortalsByFace(measured);
            List<PortalComponent> paths = new ArrayList<>();
            for (PortalComponent portal : measured)
                paths.add(new PortalComponent(portal.stableId(), portal.ref(), portal.plane(), portal.localPosition(),
                        portal.worldPosition(), portal.localNormal(), portal.area(), portal.listenerPathLength(),
                        portal.listenerAnchorWorldPosition(), portal.listenerAnchorLocalPosition(),
                        portal.representativeNodeIndex(), portal.minU(), portal.maxU(), portal.minV(), portal.maxV(),
                        portal.patches(), portal.boundarySpaces(), portal.participatingSpaces(),
                        fifoPathLabel(portal.representativeNodeIndex(), nodes, portalsByFace)));
            portals = List.copyOf(paths);
            portalsByFace = indexPortalsByFace(portals);
            componentNanos += System.nanoTime() - phaseStart;
            return new SnapshotBuild(discoveryComplete);
        }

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
             * The graph and the relation share one budget per call. Items the graph used are taken
             * off the relation's share, e.g. a slice of 256 with 100 graph items leaves min(1024,
             * 156) = 156. A graph slice that used the whole budget defers the relation to the next
             * call.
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
                int remaining = lastItems == 0 ? relationItemsPerStep
                        : Math.min(relationItemsPerStep, publicationItemsPerStep - lastItems);
                phaseStart = System.nanoTime();
                // The snapshot and the relation job are created once, on the first call after the
                // graph has finished. Only probes that found no successor are passed on as
                // observations.
                if (snapshot == null) {
                    MultipathStructuralTopologyCache.Stats stats = structuralWork.stats();
                    snapshot = new GeometrySnapshot(portals, portalsByFace, nodes.size(), acquired.size(), nodeExhausted,
                            false, rejections.snapshot(), List.copyOf(traversedSpaces), traversedSpaces.size() > 1,
                            saturatedInt(stats.topologyLookupHits()), saturatedInt(stats.topologyLookupMisses()),
                            diagnostics.snapshotWithoutCandidates(), workNanos, graph.result);
                    graphNanos += System.nanoTime() - phaseStart;
                    phaseStart = System.nanoTime();
                    relation = FinitePortalStructure.relateJob(request, graph.result, acquired,
                            completedProbes.stream()
                                    .filter(probe -> probe.successor == null)
                                    .map(probe -> new FinitePortalStructure.Observation(probe.previous.rawId(),
                                            probe.state, probe.reason, probe.tiles,
                                            probe.previous.component().physicalArea()))
                                    .toList(),
                            discoveryComplete);
                }
                // The relation's shell time is cumulative, so only this call's increase is added
                // to listenerShellNanos.
                long shellBefore = relation.shellNanos;
                try {
                    relation.step(remaining);
                    if (relation.result != null) snapshot.finiteStructure = relation.result;
                } finally {
                    lastItems += relation.lastItems;
                    relationNanos += System.nanoTime() - phaseStart;
                    listenerShellNanos += relation.shellNanos - shellBefore;
                }
            }
            GeometrySnapshot completed() { return relation != null && relation.result != null ? snapshot : null; }
        }
    }

    public enum ApertureQualificationMode {
        EXTERIOR_OPEN_FIELD,
        EXTERIOR_AND_LOCAL_CONNECTED_AIR,
        SOURCE_ATTACHED,
        LEGACY_SOURCE_ATTACHED_DIAGNOSTIC
    }

    record PhysicalNodeSnapshot(int index, String stableKey, String acousticSpaceId, BlockPos block,
                                int componentId, Vec3 localCenter, Vec3 worldCenter,
                                int parentIndex, boolean frontierTouched) {}

    record PhysicalTransitionSnapshot(String stableKey, int firstNode, int secondNode,
                                      PhysicalFaceSnapshot face, @Nullable String portalId) {}

    /** Builds a collar job seeded with an uncertified single-face mouth attached to the given node. */
    private static FinitePortalCollarJob acquireCollar(Request request, Node node, OpeningFace opening,
                                                       PhysicalFaceSnapshot snapshotFace,
                                                       MultipathStructuralTopologyCache.WorkSession work) {
        PhysicalApertureResolver.Face face = FinitePortalStructure.physicalFace(snapshotFace);
        // The seed component holds just this one face, so its area and its resolved area are both
        // the face area, its single axis is counted once, and its normal is the opening direction.
        PhysicalApertureResolver.Component component = new PhysicalApertureResolver.Component(
                "uncertified_local_seed", face.acousticSpaceId(), face.area(), face.area(),
                List.of(new PhysicalApertureResolver.ResolvedFace(face, 0, 1, opening.direction())),
                Map.of(face.axis().getName(), 1), "pending", "pending", face.center(),
                new Vec3(opening.direction().step()), List.of(face.center()));
        // The collar id is built from space, axis, plane coordinate and the floored lower U and V
        // bounds, so faces that share a plane and the same integer cell get the same id.
        String id = face.acousticSpaceId() + ":collar:" + face.axis().getName() + ":" + face.coordinate() + ":"
                + Math.floor(face.minU()) + ":" + Math.floor(face.minV());
        FinitePortalStructure.Mouth seed = new FinitePortalStructure.Mouth(id, component,
                FinitePortalStructure.State.INCOMPLETE, "uncertified_local_seed", List.of(), null,
                PhysicalGraphSnapshot.empty(),
                new FinitePortalStructure.Attachment(node.ref().space().acousticId(),
                        Vec3.atLowerCornerOf(node.ref().pos()).add(node.component().centroid()),
                        physicalNodeKey(node.key()), face.center(), 0.0));
        return new FinitePortalCollarJob(request, seed, work);
    }

    static boolean finiteGeometryCovers(GeometrySnapshot geometry, ListenerGeometryAnchorResolver.Resolution anchor) {
        // Coverage needs a complete listener structure and a resolved anchor whose node key is one
        // of the listener region keys; if either argument is null the result is false, not an
        // exception.
        return geometry != null && geometry.finiteStructure() != null && geometry.finiteStructure().listenerComplete()
                && anchor != null && anchor.resolved() && geometry.finiteStructure().listenerRegionKeys()
                .contains(physicalNodeKey(new ComponentKey(anchor.anchorRef().space().acousticId(),
                        anchor.anchorRef().pos(), anchor.component().id())));
    }

    static boolean finiteGeometryContainsAnchor(GeometrySnapshot geometry,
                                                ListenerGeometryAnchorResolver.Resolution anchor) {
        if (geometry != null && anchor != null && anchor.resolved()) {
            String key = physicalNodeKey(new ComponentKey(anchor.anchorRef().space().acousticId(),
                    anchor.anchorRef().pos(), anchor.component().id()));
            // Unlike the coverage check, this only asks whether any node in the physical graph has
            // the anchor's key, whether or not the listener region is complete.
            return geometry.physicalGraph().nodes().stream().anyMatch(node -> node.stableKey().equals(key));
        }
        return false;
    }

    /** Index of the shortest-path node that is the mouth's attachment or lies on its listener side. */
    private static int nearestListenerNode(FinitePortalStructure.Mouth mouth, List<Node> nodes) {
        // Collects the stable keys of every first node of the mouth's surface-graph transitions;
        // these mark the listener side of the mouth.
        Set<String> sideKeys = mouth.surfaceGraph().transitions().stream().map(PhysicalTransitionSnapshot::firstNode)
                .map(nodeIndex -> mouth.surfaceGraph().nodes().get(nodeIndex).stableKey())
                .collect(Collectors.toSet());
        // Falls back to index 0 when no node matches, so callers always get a valid index for a
        // non-empty list, even if no node relates to the mouth.
        int result = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int index = 0; index < nodes.size(); index++) {
            Node node = nodes.get(index);
            // A node qualifies if it is the mouth's attachment node or one of its listener-side
            // nodes; among those, the one with the smallest path length wins, and on ties the
            // earliest index is kept because the comparison is strict.
            if ((mouth.attachment() != null && mouth.attachment().nodeKey().equals(physicalNodeKey(node.key()))
                    || sideKeys.contains(physicalNodeKey(node.key()))) && node.pathLength() < best) {
                result = index;
                best = node.pathLength();
            }
        }
        return result;
    }

    /**
     * Clamps a long counter into int range: negatives become 0 and anything at or above
     * Integer.MAX_VALUE becomes Integer.MAX_VALUE, so a large hit or miss count never wraps to a
     * negative int.
     */
    private static int saturatedInt(long value) {
        return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, value);
    }

    /**
     * Only the two exterior modes count as production qualification; the source-attached and
     * diagnostic modes do not.
     */
    static boolean usesProductionQualification(ApertureQualificationMode mode) {
        return mode == ApertureQualificationMode.EXTERIOR_OPEN_FIELD
                || mode == ApertureQualificationMode.EXTERIOR_AND_LOCAL_CONNECTED_AIR;
    }

    static SearchResult withStructuralEvaluation(SearchResult result,
                                                 MultipathStructuralTopologyCache.Stats structuralStats,
                                                 long anchorResolutionNanos) {
        // Endpoint solve time is anchor resolution plus listener geometry time; a negative anchor
        // time counts as zero, so for example -5 and 40 give 40, not 35.
        long endpointSolveNanos = Math.max(0L, anchorResolutionNanos) + result.listenerGeometryNanos();
        return new SearchResult(result.candidates(), result.clusters(), result.selected(), result.visitedNodes(),
                result.boundarySeeds(), result.rankedCandidates(), result.testedCandidates(),
                result.nodeBudgetExhausted(), result.candidateBudgetExhausted(), result.pathStateBudgetExhausted(),
                result.rejections(), result.elapsedNanos() + Math.max(0L, anchorResolutionNanos), result.outcome(),
                result.reason(), result.participatingSpaces(), result.poseSensitive(),
                saturatedInt(structuralStats.topologyLookupHits()),
                saturatedInt(structuralStats.topologyLookupMisses()), result.portalDiagnostics(),
                result.geometrySnapshot(), endpointSolveNanos, result.dynamicQualificationNanos(),
                result.geometrySnapshot() != null && result.geometrySnapshot().finiteStructure() != null
                        ? result.geometryReused() : structuralStats.reused(), result.reflectionPrefixes());
    }

    /** Drops candidates claimed by the physical aperture inventory and reselects from the rest. */
    static LegacySuppressionResult suppressLegacyRivals(SearchResult result, PhysicalApertureInventory inventory,
                                                        Request request) {
        if (result != null && inventory != null && request != null) {
            int seen = 0;
            int suppressed = 0;
            int closed = 0;
            LinkedHashSet<String> reasons = new LinkedHashSet<>();
            LinkedHashSet<String> lineages = new LinkedHashSet<>();
            ArrayList<Candidate> effective = new ArrayList<>();
            for (Candidate candidate : result.candidates()) {
                PhysicalApertureInventory.LegacyClaim claim = inventory.claimLegacy(candidate);
                // Counts exterior-aperture candidates that have no usable physical aperture
                // geometry. This count does not depend on whether the candidate is later
                // suppressed.
                if (candidate.routeClass() == RouteClass.EXTERIOR_APERTURE && (candidate.exteriorEvidence() == null
                        || candidate.exteriorEvidence().canonicalAperture() == null
                        || !candidate.exteriorEvidence().canonicalAperture().physicalAperture().geometryAvailable())) {
                    seen++;
                }
                if (claim.suppressed()) {
                    suppressed++;
                    if (claim.closedLineageSuppression()) {
                        closed++;
                    }
                    reasons.add(claim.reason());
                    lineages.addAll(claim.lineageIds());
                    continue;
                }
                effective.add(candidate);
            }
            // With nothing suppressed, the original result is returned unchanged instead of being
            // reselected, so its ordering and outcome are kept.
            if (suppressed == 0) {
                return new LegacySuppressionResult(result, seen, 0, "legacy_allowed_no_physical_claim", Set.of(), 0);
            }
            // Sorting by score, highest first, and then by stable id keeps the selection
            // deterministic when scores are equal; pooling, clustering and selection all depend on
            // this order.
            effective.sort(Comparator.comparingDouble(Candidate::score).reversed().thenComparing(Candidate::stableId));
            List<Candidate> pool = selectionPoolWithExteriorDominance(effective, request.listenerPosition());
            List<Candidate> clustered = cluster(pool, request.listenerPosition());
            List<Candidate> selected = select(clustered, request.listenerPosition(), request.settings());
            LinkedHashSet<String> spaces = effectiveSearchDependencies(request, selected, new LinkedHashSet<>());
            // Reasons are sorted before joining so that the same set of claims always yields the
            // same reason string, whatever the candidate order was.
            String reason = reasons.stream().sorted().collect(Collectors.joining("+"));
            SearchResult filtered = new SearchResult(List.copyOf(effective), clustered, selected, result.visitedNodes(),
                    result.boundarySeeds(), result.rankedCandidates(), result.testedCandidates(),
                    result.nodeBudgetExhausted(), result.candidateBudgetExhausted(), result.pathStateBudgetExhausted(),
                    result.rejections(), result.elapsedNanos(),
                    selected.isEmpty() ? Outcome.NO_PORTAL : Outcome.ROUTES_FOUND,
                    selected.isEmpty() ? "legacy_rivals_suppressed" : result.reason(), List.copyOf(spaces),
                    spaces.size() > 1, result.topologyCacheHits(), result.topologyCacheMisses(),
                    result.portalDiagnostics(), result.geometrySnapshot(), result.listenerGeometryNanos(),
                    result.dynamicQualificationNanos(), result.geometryReused(), result.reflectionPrefixes());
            return new LegacySuppressionResult(filtered, seen, suppressed, reason, Set.copyOf(lineages), closed);
        }
        return new LegacySuppressionResult(result, 0, 0, "legacy_allowed_no_physical_claim", Set.of(), 0);
    }

    /** Merges retained and newly discovered candidates and reselects across both. */
    static SearchResult combineSearches(SearchResult retained, SearchResult discovered, Request request,
                                        String reason) {
        // If only one side has candidates, that side is returned with the new reason and no
        // reselection. If both are missing or empty, an empty NO_PORTAL result comes back, unless
        // discovered is present, in which case discovered is returned.
        if (retained != null && !retained.candidates().isEmpty()) {
            if (discovered != null && !discovered.candidates().isEmpty()) {
                ArrayList<Candidate> candidates = new ArrayList<>(retained.candidates());
                candidates.addAll(discovered.candidates());
                candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
                        .thenComparing(Candidate::stableId));
                List<Candidate> pool = selectionPoolWithExteriorDominance(candidates, request.listenerPosition());
                List<Candidate> clustered = cluster(pool, request.listenerPosition());
                List<Candidate> selected = select(clustered, request.listenerPosition(), request.settings());
                LinkedHashSet<String> spaces = effectiveSearchDependencies(request, selected, new LinkedHashSet<>());
                return new SearchResult(List.copyOf(candidates), clustered, selected,
                        Math.min(request.settings().maxNodes(), retained.visitedNodes() + discovered.visitedNodes()),
                        retained.boundarySeeds() + discovered.boundarySeeds(),
                        retained.rankedCandidates() + discovered.rankedCandidates(),
                        retained.testedCandidates() + discovered.testedCandidates(),
                        retained.nodeBudgetExhausted() || discovered.nodeBudgetExhausted(),
                        retained.candidateBudgetExhausted() || discovered.candidateBudgetExhausted(),
                        retained.pathStateBudgetExhausted() || discovered.pathStateBudgetExhausted(),
                        discovered.rejections(), retained.elapsedNanos() + discovered.elapsedNanos(),
                        selected.isEmpty() ? discovered.outcome() : Outcome.ROUTES_FOUND, reason, List.copyOf(spaces),
                        spaces.size() > 1, discovered.topologyCacheHits(), discovered.topologyCacheMisses(),
                        discovered.portalDiagnostics(), discovered.geometrySnapshot(),
                        retained.listenerGeometryNanos() + discovered.listenerGeometryNanos(),
                        retained.dynamicQualificationNanos() + discovered.dynamicQualificationNanos(),
                        retained.geometryReused() && discovered.geometryReused(),
                        Stream.concat(retained.reflectionPrefixes().stream(), discovered.reflectionPrefixes().stream())
                                .filter(prefix -> prefix.current(request.scene(), request.listenerPosition()))
                                .distinct().limit(2L).toList());
            }
            return retained.withReason(reason);
        }
        return discovered == null ? SearchResult.empty(0L, Outcome.NO_PORTAL) : discovered.withReason(reason);
    }

    record LegacySuppressionResult(SearchResult search, int candidatesSeen, int candidatesSuppressed, String reason,
                                   Set<String> claimedLineageIds, int closedLineageSuppressions) {
        LegacySuppressionResult {
            // A null reason defaults to the no-claim reason, and null lineage ids become an empty
            // immutable set.
            reason = reason == null ? "legacy_allowed_no_physical_claim" : reason;
            claimedLineageIds = Set.copyOf(claimedLineageIds == null ? Set.of() : claimedLineageIds);
        }
    }

    static SearchResult qualifyGeometry(GeometrySnapshot geometry, Request request, List<String> previousPortalIds,
                                        boolean geometryReused) {
        // The previous portal ids are not passed on; the overload is called with a fixed limit of
        // 192.
        return qualifyGeometry(geometry, request, geometryReused, MAX_ATTACHMENT_RAY_CALLS);
    }

    static SearchResult qualifyProductionGeometry(GeometrySnapshot geometry, Request request, boolean geometryReused,
                                                  MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority) {
        // The structural authority is not used; this delegates directly to finite-geometry
        // qualification.
        return qualifyFiniteGeometry(geometry, request, geometryReused);
    }

    static SearchResult qualifyFiniteGeometry(GeometrySnapshot geometry, Request request, boolean geometryReused) {
        return qualifyFiniteGeometry(geometry, request, geometryReused, Map.of());
    }

    /**
     * Describes one mouth of an aperture. Null components fall back to "unknown", Vec3.ZERO, NORTH
     * or an empty list. List.copyOf still throws if rawPortalIds contains a null element.
     */
    public record CanonicalMouthDescriptor(
            String mouthId,
            int planeCoordinate,
            Vec3 localPosition,
            Vec3 worldPosition,
            Direction localNormal,
            List<String> rawPortalIds
    ) {
        public CanonicalMouthDescriptor {
            mouthId = mouthId == null ? "unknown" : mouthId;
            localPosition = localPosition == null ? Vec3.ZERO : localPosition;
            worldPosition = worldPosition == null ? Vec3.ZERO : worldPosition;
            localNormal = localNormal == null ? Direction.NORTH : localNormal;
            rawPortalIds = rawPortalIds == null ? List.of() : List.copyOf(rawPortalIds);
        }

        /**
         * Only the id changes. withLineage uses this to rename both mouths after the canonical id.
         */
        CanonicalMouthDescriptor withMouthId(String value) {
            return new CanonicalMouthDescriptor(
                    value,
                    planeCoordinate,
                    localPosition,
                    worldPosition,
                    localNormal,
                    rawPortalIds);
        }
    }

	record PhysicalPortalSnapshot(String portalId, String acousticSpaceId, Direction.Axis axis,
                                  double planeCoordinate, Vec3 localPosition, Vec3 worldPosition,
                                  Direction localNormal, double area, double listenerPathLength,
                                  double minU, double maxU, double minV, double maxV,
                                  List<PhysicalPortalPatchSnapshot> patches, List<Integer> listenerPathNodes) {
        PhysicalPortalSnapshot { patches = List.copyOf(patches); listenerPathNodes = List.copyOf(listenerPathNodes); }
    }

	static SearchResult qualifyFiniteGeometry(
			GeometrySnapshot geometry,
			Request request,
			boolean geometryReused,
			Map<String, CanonicalLineageAssignment> lineages) {
		long started = System.nanoTime();
		MultipathStructuralTopologyCache.WorkSession structural = MultipathStructuralTopologyCache.shared(
				request.scene(), request.scene().acousticTopologyVersion(), null);
		// Finite portal structure is computed once per geometry snapshot and stored on it, so
		// later calls with reused geometry skip resolution.
		if (geometry.finiteStructure == null) {
			geometry.finiteStructure = FinitePortalStructure.resolve(request,
					geometry.physicalGraph(), structural);
		}
		FinitePortalStructure.Result finite = geometry.finiteStructure;
		AcousticBlockRef listenerRef = request.scene().blockAt(
				request.listenerPosition());
		// The region identity is sampled over a radius of the ceiling of max distance plus 4, so a
		// change to nearby portal regions invalidates cached listener paths.
		Object localPathData = listenerRef == null
				? "unavailable"
				: request.scene().portalRegionIdentity(listenerRef.space().acousticId(),
						listenerRef.pos(), (int) Math.ceil(request.settings().maxDistance()) + 4);
		ListenerPathKey pathKey = new ListenerPathKey(request.listenerPosition(),
				request.scene().portalRelativePoseSignature(request.listenerPosition(), request.settings().maxDistance() + 4.0),
				localPathData);
		CachedListenerPaths cached = geometry.listenerPaths;
		CachedListenerPaths listenerPaths;
		// Listener paths are reused only when complete and computed for the same listener pose and region.
		boolean relationReused = cached != null && cached.available()
				&& cached.paths().values().stream().noneMatch(path -> path.state() == TargetedPathState.INCOMPLETE)
				&& cached.key().equals(pathKey);
		if (relationReused) {
			listenerPaths = cached;
		} else {
			ListenerPaths current = new ListenerPaths(geometry, request, structural);
			Map<String, TargetedPath> paths = new HashMap<>();
			for (FinitePortalStructure.Mouth mouth : finite.mouths()) {
				paths.put(mouth.component().structuralApertureId(), current.path(mouth));
			}
			listenerPaths = new CachedListenerPaths(pathKey, current.available,
					Map.copyOf(paths), current.relationReason, current.reachableNodes());
			geometry.listenerPaths = listenerPaths;
		}
		ArrayList<Candidate> candidates = new ArrayList<>();
		ArrayList<ReceivingReflectionPrefix> reflectionPrefixes = new ArrayList<>(2);
		int tested = 0;
		Map<String, PortalOpenFieldProof> currentProofs = new HashMap<>();
		Map<String, String> qualification = new HashMap<>();
		// Every mouth starts with a reason naming the first failed global precondition; the loop
		// below overwrites it for mouths that get further.
		for (FinitePortalStructure.Mouth mouth : finite.mouths()) {
			qualification.put(mouth.component().structuralApertureId(),
					!request.settings().apertureEnabled() ? "aperture_disabled"
							: !listenerPaths.available() ? "current_listener_path_unavailable"
							: !request.exteriorContext().sourceAuthorized() ? "current_source_unauthorized"
							: !request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())
									? "current_source_domain_mismatch" : "current_listener_path_missing");
		}
		String firstCurrentFailure = "none";
		// The same preconditions as the default reasons above gate the whole qualification pass;
		// if any fails, no mouth is tested.
		if (request.settings().apertureEnabled() && listenerPaths.available()
				&& request.exteriorContext().sourceAuthorized()
				&& request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())) {
			for (FinitePortalStructure.Mouth record : finite.mouths()) {
				TargetedPath path0 = listenerPaths.paths().get(record.component().structuralApertureId());
				// Skipped mouths keep their default reason, "current_listener_path_missing".
				if (path0.state() != TargetedPathState.FOUND) continue;
				PhysicalPortalSnapshot portal = record.surfaceGraph().portals().get(record.rawId());
				if (portal == null) {
					qualification.put(record.component().structuralApertureId(), "current_raw_transport_missing");
					continue;
				}
				PhysicalApertureResolver.Component component = record.component();
				PhysicalMouthDescriptor.RawThroatEvidence raw = new PhysicalMouthDescriptor.RawThroatEvidence(
						portal.portalId(), portal.portalId(), portal.portalId(), portal.area(), portal.axis(),
						portal.planeCoordinate(), portal.localPosition(), portal.worldPosition(), true);
				PhysicalMouthDescriptor mouth = topologySurfaceDescriptor(request.scene(), component,
						record.surfaceGraph(), List.of(raw));
				if (!mouth.available()) {
					qualification.put(component.structuralApertureId(), "current_surface_unavailable:"
							+ mouth.unavailableReason());
					continue;
				}
				PhysicalApertureResolver.Result solve = new PhysicalApertureResolver.Result(true, List.of(component),
						"finite_local_collar", PhysicalApertureResolver.Diagnostics.empty());
				PhysicalApertureDescriptor physical = physicalDescriptor(request, solve, component, mouth);
				PortalOpenFieldProof proof = retainedPhysicalMouthProof(request, structural.authority(),
						physical, record.reason().startsWith("finite_terminal_collar"));
				currentProofs.put(component.structuralApertureId(), proof);
				tested++;
				// A nonzero successful depth means the proof did not find the mouth open directly,
				// and such mouths are rejected here.
				if (!proof.authorized() || proof.successfulDepth() != 0) {
					qualification.put(component.structuralApertureId(), "current_exterior_rejected:" + proof.reason());
					continue;
				}
				CanonicalMouthDescriptor inside = new CanonicalMouthDescriptor(
						component.structuralApertureId() + ":inside", (int) portal.planeCoordinate(),
						mouth.localAnchor(), mouth.worldAnchor(), portal.localNormal(), List.of(portal.portalId()));
				CanonicalApertureDescriptor descriptor = new CanonicalApertureDescriptor(
						component.structuralApertureId(), component.structuralApertureId(), null,
						semanticDomainAuthority(request.scene().acousticDomainKey()), mouth.acousticSpaceId(),
						mouth.axis(), List.of((int) portal.planeCoordinate()), inside, inside,
						mouth.localAnchor(), mouth.worldAnchor(), 0.0, portal.minU(), portal.maxU(),
						portal.minV(), portal.maxV(), mouth.area(), mouth.area(), "exact_physical_opening_area",
						true, List.of(portal.portalId()), List.of(portal.portalId()), List.of(portal.portalId()),
						portal.portalId(), ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
						"source_neutral_finite_collar", List.of("bounded_local_field_model"), "snapshot_new",
						false, "not_reconciled", null, null, null, null, physical);
				// The lookup defaults to an incomplete path, so a mouth absent from the path map
				// is reported as a failure rather than throwing.
				TargetedPath path = listenerPaths.paths().getOrDefault(
						record.component().structuralApertureId(), TargetedPath.incomplete(0));
				if (path.state() != TargetedPathState.FOUND) {
					// Only the first failure is kept; it replaces the relation reason in
					// diagnostics and in the empty-result message.
					if (firstCurrentFailure.equals("none")) {
						firstCurrentFailure = "current_listener_path:" + path.state();
					}
					continue;
				}
				List<RouteThroat> throats = path.routeThroats();
				double length = path.length();
				int bends = path.bends();
				ExteriorApertureEvidence evidence = new ExteriorApertureEvidence(proof, ExteriorOwnership.LISTENER_INGRESS,
						portal.portalId(), portal.portalId(), List.of(mouth.acousticSpaceId()),
						List.of(mouth.acousticSpaceId()), 1.0, 1.0, 1.0, descriptor, null);
				// Effective throat area is the smallest of the mouth area and every throat area
				// along the listener path; with no throats it is the mouth area.
				Candidate template = new Candidate(canonicalRouteId(descriptor.canonicalApertureId()),
						RouteClass.EXTERIOR_APERTURE, mouth.acousticSpaceId(), BlockPos.containing(mouth.localAnchor()),
						mouth.localAnchor(), mouth.worldAnchor(), mouth.anchorWorldNormal(), mouth.anchorLocalNormal(),
						component.structuralApertureId(), null, List.of(mouth.acousticSpaceId()), false, length,
						0.0, mouth.area(), Math.min(mouth.area(), throats.stream().mapToDouble(RouteThroat::area).min()
								.orElse(mouth.area())), 0.0, bends, 0.0, 0, List.of(), 1.0, 1.0, 1.0, 0, 0.0,
						List.of(), throats, evidence, mouth.constraint());
				CanonicalLineageAssignment assignment = lineages.get(component.structuralApertureId());
				// When a lineage assignment exists, the physical descriptor is re-read from the
				// updated candidate so that later steps use the lineage-adjusted aperture.
				if (assignment != null) {
					template = template.withCanonicalApertureLineage(assignment);
					physical = template.exteriorEvidence().canonicalAperture().physicalAperture();
				}
				collectReflectionPrefix(reflectionPrefixes, template.exteriorEvidence().canonicalAperture()
						.canonicalApertureId(), physical, proof, OwnershipDecision.valid(
								ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
								"source_neutral_finite_collar"), request);
				Candidate candidate = inventoryCandidate(template, physical, proof,
						OwnershipDecision.valid(ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
								"source_neutral_finite_collar"), path, request);
				// A candidate is kept only if its listener audible image resolves; otherwise the
				// image's reason, or "unavailable" for a null candidate, is recorded.
				if (candidate != null && candidate.listenerAudibleImage().resolved()) {
					candidates.add(candidate);
					qualification.put(component.structuralApertureId(), "qualified_current");
				} else {
					String reason = "current_listener_image:" + (candidate == null
							? "unavailable" : candidate.listenerAudibleImage().reason());
					qualification.put(component.structuralApertureId(), reason);
					if (firstCurrentFailure.equals("none")) firstCurrentFailure = reason;
				}
			}
		}
		Counter rejections = new Counter(geometry.rejections());
		if (request.settings().edgeEnabled()) {
			// Edge evaluation receives the candidate budget left after tested mouths, never below
			// zero.
			candidates.addAll(evaluateEdges(request,
					Math.max(0, request.settings().maxCandidates() - tested), rejections).candidates());
		}
		// Highest score first; the stable id breaks ties so the order stays deterministic across
		// runs.
		candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
				.thenComparing(Candidate::stableId));
		List<Candidate> clustered = cluster(candidates, request.listenerPosition());
		List<Candidate> selected = select(clustered, request.listenerPosition(), request.settings());
		Map<String, Integer> states = new LinkedHashMap<>();
		// State counts are merged in encounter order: mouths first, then observations.
		finite.mouths().forEach(mouth -> states.merge(mouth.state().name(), 1, Integer::sum));
		finite.observations().forEach(observation -> states.merge(observation.state().name(), 1, Integer::sum));
		MultipathPortalDiagnostics.FiniteAuthority authority =
				new MultipathPortalDiagnostics.FiniteAuthority(finite.mouths().stream().map(mouth ->
						new MultipathPortalDiagnostics.FiniteMouth(mouth.component().structuralApertureId(),
						mouth.component().structuralApertureId(), mouth.state().name(),
						mouth.component().physicalArea(), mouth.component().listenerMouthAnchor(),
						mouth.component().faces().size(), mouth.collar().size(),
						listenerPaths.available() && listenerPaths.paths().get(mouth.component()
								.structuralApertureId()).state() == TargetedPathState.FOUND
								? "listener_connected" : "unrelated",
						currentProofs.containsKey(mouth.component().structuralApertureId())
								? (currentProofs.get(mouth.component().structuralApertureId()).authorized()
										? "authorized_exterior"
										: currentProofs.get(mouth.component().structuralApertureId()).authorityFailures() > 0
										? "incomplete_unavailable" : "authoritative_negative")
								: "not_observed_current",
						currentProofs.containsKey(mouth.component().structuralApertureId())
								? currentProofs.get(mouth.component().structuralApertureId()).reason()
								: "coupling_not_evaluated",
						mouth.component().effectiveNormal(), mouth.reason(), mouth.collisionWitnesses().size(),
						qualification.get(mouth.component().structuralApertureId()))).toList(), states,
						finite.localLookups(), listenerPaths.reachableNodes(), listenerPaths.available(),
						firstCurrentFailure.equals("none") ? listenerPaths.relationReason() : firstCurrentFailure,
						request.exteriorContext().sourceAuthorized() ? "authorized_exterior" : "not_authorized",
						candidates.size(), selected.size(), FinitePortalRuntime.diagnostics(),
						request.listenerPosition(),
						"current_component_shared_paths:" + listenerPaths.relationReason(), relationReused);
		// Geometry time counts as zero when the snapshot was reused, so the total reflects only
		// this call's work.
		long geometryNanos = geometryReused ? 0L : geometry.geometryNanos();
		long elapsed = System.nanoTime() - started;
		return new SearchResult(candidates, clustered, selected, geometry.visitedNodes(), geometry.boundarySeeds(),
				finite.mouths().size(), tested, geometry.nodeBudgetExhausted(), false,
				geometry.pathStateBudgetExhausted(), rejections.snapshot(), geometryNanos + elapsed,
				selected.isEmpty() ? Outcome.NO_PORTAL : Outcome.ROUTES_FOUND,
				selected.isEmpty() ? "finite_portal_unfunded:" + (firstCurrentFailure.equals("none")
						? listenerPaths.relationReason() : firstCurrentFailure) : "finite_portal_current",
				List.copyOf(effectiveSearchDependencies(request, selected, new LinkedHashSet<>(
						geometry.traversedSpaces()))), selected.stream().anyMatch(Candidate::poseSensitive),
				geometry.topologyCacheHits(), geometry.topologyCacheMisses(),
				geometry.portalDiagnostics().withFiniteAuthority(authority), geometry, geometryNanos, elapsed,
				geometryReused, reflectionPrefixes);
	}

	// Adds at most two early-reflection prefixes for authorized, directly open mouths.
	private static void collectReflectionPrefix(
			List<ReceivingReflectionPrefix> result,
			String id, PhysicalApertureDescriptor physical, PortalOpenFieldProof proof,
			OwnershipDecision ownership, Request request) {
		// Prefixes are capped at two per search, and only a directly open mouth (depth 0) with an
		// authorized source in the scene's own acoustic domain qualifies.
		if (!EarlyReflectionSolver.enabled() || result.size() >= 2
				|| !request.settings().apertureEnabled()
				|| !request.exteriorContext().sourceAuthorized()
				|| !proof.authorized() || proof.successfulDepth() != 0
				|| !request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())
				|| physical == null || !physical.geometryAvailable()) return;
		PhysicalMouthDescriptor mouth = physical.physicalMouth();
		if (!mouth.available() || mouth.constraint() == null || !mouth.constraint().available()) return;
		double area = Math.min(mouth.area(), physical.cutCapacity());
		// The negated comparison also rejects NaN areas; mouths whose usable area is at or below
		// 1e-8 produce no prefix.
		if (!(area > 1.0E-8)) return;
		// Aperture gain saturates with area: for area 4 and exponent 1, 1 - e^-1 is about 0.63;
		// for area 40 it is about 1.0.
		double aperture = Math.pow(1.0 - Math.exp(-area / 4.0),
				request.settings().apertureAreaExponent());
		double sourceField = Mth.clamp(
				request.exteriorContext().sourceFieldAmplitude(), 0.0, 1.0);
		double amplitude = Mth.clamp(sourceField * proof.confidence()
				* aperture * request.settings().apertureGainScale(), 0.0, 1.0);
		// High-frequency gain grows from 0.22 toward 0.97 as area rises: area 2 with confidence 1
		// gives 0.22 + 0.75 * 0.5 = 0.595, and the result is kept within 0.08 to 1.0.
		double hf = Mth.clamp(0.22 + 0.75 * area / (area + 2.0)
				* Math.sqrt(proof.confidence()), 0.08, 1.0);
		double lf = SoundPhysicsMod.CONFIG.multipathPortalLowFrequencyGain.get().doubleValue();
		// Listener-ingress mouths place the receiving point on the inner side (negative normal);
		// other ownerships place it outward.
		double side = ownership.ownership() == ExteriorOwnership.LISTENER_INGRESS ? -1.0 : 1.0;
		Vec3 receiving = side < 0.0
				? FinitePortalRuntime.reflectionReceivingPoint(request.scene(), id) : null;
		// Falls back to a point 0.08 blocks off the mouth anchor along its world normal when no
		// receiving point comes from the runtime, or when ownership is not listener ingress.
		if (receiving == null) {
			receiving = mouth.worldAnchor().add(mouth.anchorWorldNormal().normalize().scale(0.08 * side));
		}
		AcousticScene scene = request.scene();
		result.add(new ReceivingReflectionPrefix(id,
				scene.acousticDomainKey().diagnosticName(), mouth.acousticSpaceId(),
				request.sourcePosition(), mouth.worldAnchor(), receiving, request.listenerPosition(),
				scene.acousticTopologyVersion(), scene.acousticVersion(),
				SoundPhysicsConfig.clientReloadGeneration(),
				request.sourcePosition().distanceTo(mouth.worldAnchor())
						+ mouth.worldAnchor().distanceTo(receiving), amplitude, lf, hf,
				request.exteriorContext().sourceGroup(), FinitePortalRuntime.reflectionRevocationEpoch(),
				FinitePortalRuntime.reflectionAuthority(scene, id)));
	}

	private record ListenerPathKey(Vec3 listener, long relativePose, Object localData) {}

    private record CachedListenerPaths(ListenerPathKey key, boolean available,
            Map<String, TargetedPath> paths, String relationReason, int reachableNodes) {}

    private record WaypointSelection(
            List<ListenerAudibleImage.PathWaypoint> waypoints,
            int requiredCount,
            boolean complete,
            long pathSignature
    ) {
    }

    private static final class ListenerPaths {
        final GeometrySnapshot geometry;
        final Request request;
        final Map<String, Integer> indexes = new HashMap<>();
        final int[] parents;
        final double[] lengths;
        final ArrayList<List<Integer>> edges = new ArrayList<>();
        final List<ContactMask> contacts = new ArrayList<>();
        boolean available;
        String relationReason = "current_listener_component_missing";
        int start;

        ListenerPaths(GeometrySnapshot geometry, Request request, MultipathStructuralTopologyCache.WorkSession work) {
            this.geometry = geometry;
            this.request = request;
            PhysicalGraphSnapshot graph = geometry.physicalGraph();
            this.parents = new int[graph.nodes().size()];
            // Parent sentinels: -2 means not yet reached from the listener start, -1 marks the
            // start node itself, and any value of zero or more is the predecessor in the
            // breadth-first tree.
            Arrays.fill(parents, -2);
            this.lengths = new double[parents.length];
            graph.nodes().forEach(node -> indexes.put(node.stableKey(), node.index()));
            ListenerGeometryAnchorResolver.Resolution anchor = ListenerGeometryAnchorResolver.resolve(
                    request.scene(), request.listenerPosition(), null, request.scene().acousticTopologyVersion(), work);
            // If the anchor does not resolve, or its node is not in the graph, the paths stay
            // unavailable with every parent at -2, so every later path query reports disconnected.
            if (!anchor.resolved()) return;
            String key = physicalNodeKey(new ComponentKey(
                    anchor.anchorRef().space().acousticId(),
                    anchor.anchorRef().pos(),
                    anchor.component().id()));
            Integer index = indexes.get(key);
            if (index == null) return;
            start = index;
            relationReason = FinitePortalStructure.listenerShell(request, geometry.finiteStructure().mouths());
            // Edges are built only when the listener shell check returns "inside_local_shell"; any
            // other reason leaves the graph without edges and marks the paths unavailable.
            if (!relationReason.equals("inside_local_shell")) return;
            available = true;
            for (int i = 0; i < parents.length; i++) edges.add(new ArrayList<>());
            for (PhysicalTransitionSnapshot edge : graph.transitions()) {
                // Transitions whose face is cut by any finite mouth are left out, so the search
                // cannot pass through a mouth and must reach it as a target instead.
                if (geometry.finiteStructure().mouths().stream().anyMatch(mouth ->
                        FinitePortalStructure.cuts(mouth, edge.face()))) continue;
                edges.get(edge.firstNode()).add(edge.secondNode());
                edges.get(edge.secondNode()).add(edge.firstNode());
            }
            rebuild();
        }

        int reachableNodes() {
            int count = 0;
            for (int parent : parents) if (parent != -2) count++;
            return count;
        }

        /**
         * Breadth-first search from the listener node, rerun each time a contact mask is added.
         * Parents give the fewest-hop tree, and lengths are summed along that tree, so they are
         * not a shortest-distance search.
         */
        private void rebuild() {
            PhysicalGraphSnapshot graph = geometry.physicalGraph();
            Arrays.fill(parents, -2);
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            parents[start] = -1;
            // The start length is the straight distance from the listener to the world centre of
            // its own node.
            lengths[start] = request.listenerPosition().distanceTo(world(graph.nodes().get(start)));
            while (!queue.isEmpty()) {
                int current = queue.removeFirst();
                for (int next : edges.get(current)) {
                    if (parents[next] != -2 || blocked(world(graph.nodes().get(current)),
                            world(graph.nodes().get(next)))) continue;
                    parents[next] = current;
                    PhysicalNodeSnapshot a = graph.nodes().get(current);
                    PhysicalNodeSnapshot b = graph.nodes().get(next);
                    // Within one acoustic space, local centres are compared so that the space's
                    // transform does not affect the distance. Across spaces, both ends are
                    // converted to world positions first.
                    lengths[next] = lengths[current] + (a.acousticSpaceId().equals(b.acousticSpaceId())
                            ? a.localCenter().distanceTo(b.localCenter())
                            : world(a).distanceTo(world(b)));
                    queue.add(next);
                }
            }
        }

        private boolean blocked(Vec3 from, Vec3 to) {
            for (ContactMask contact : contacts) {
                Vec3 a = request.scene().toLocalPosition(contact.space(), from);
                Vec3 b = request.scene().toLocalPosition(contact.space(), to);
                // If an endpoint cannot be mapped into a contact's space, the step counts as
                // blocked, so an unmappable space never lets a path through a known contact.
                if (a == null || b == null) return true;
                for (AABB box : contact.boxes()) {
                    // A step is blocked when either endpoint lies inside a contact box or the
                    // segment between them clips one.
                    if (box.contains(a) || box.contains(b) || box.clip(a, b).isPresent()) return true;
                }
            }
            return false;
        }

        private boolean addContact(AcousticRayHit hit) {
            // At most four contact masks are kept. Together with the duplicate check below, this
            // bounds how many times path() can recurse through addContact.
            if (contacts.size() >= 4 || hit.blockRef() == null) return false;
            AcousticBlockRef ref = hit.blockRef();
            try {
                List<AABB> boxes = ref.blockState().getCollisionShape(ref.space(), ref.pos()).toAabbs().stream()
                        .map(box -> box.move(ref.pos()).deflate(1e-6)).toList();
                if (boxes.isEmpty()) return false;
                ContactMask mask = new ContactMask(ref.space().acousticId(), boxes);
                if (contacts.contains(mask)) return false;
                contacts.add(mask);
                rebuild();
                return true;
            } catch (RuntimeException failure) {
                return false;
            }
        }

        private record ContactMask(String space, List<AABB> boxes) {
        }

        Vec3 world(PhysicalNodeSnapshot node) {
            Vec3 point = request.scene().toWorldPosition(node.acousticSpaceId(), node.localCenter());
            // Uses the stored world centre when the scene cannot map the node's space to world
            // coordinates.
            return point == null ? node.worldCenter() : point;
        }

        /**
         * Builds a listener-to-mouth route. The target is the reachable mouth-surface node with
         * the smallest tree length, or the mouth's attachment node if no surface node is reached.
         */
        TargetedPath path(FinitePortalStructure.Mouth mouth) {
            if (!available) return TargetedPath.disconnected(0);
            Integer target = mouth.surfaceGraph().transitions().stream()
                    .map(PhysicalTransitionSnapshot::firstNode)
                    .map(index -> mouth.surfaceGraph().nodes().get(index).stableKey())
                    .map(indexes::get)
                    .filter(Objects::nonNull)
                    .filter(index -> parents[index] != -2)
                    .min(Comparator.comparingDouble(index -> lengths[index]))
                    .orElse(null);
            if (target == null || parents[target] == -2) {
                target = mouth.attachment() == null ? null : indexes.get(mouth.attachment().nodeKey());
            }
            if (target == null || parents[target] == -2) {
                return TargetedPath.disconnected(0);
            }
            List<Integer> chain = new ArrayList<>();
            // Follows parents back until the start's -1 ends the loop, then reverses the list so
            // the chain runs listener first.
            for (int at = target; at >= 0; at = parents[at]) chain.add(at);
            Collections.reverse(chain);
            ArrayList<ListenerAudibleImage.PathWaypoint> points = new ArrayList<>();
            LinkedHashSet<String> spaces = new LinkedHashSet<>();
            int bends = 0;
            for (int i = 0; i < chain.size(); i++) {
                PhysicalNodeSnapshot node = geometry.physicalGraph().nodes().get(chain.get(i));
                spaces.add(node.acousticSpaceId());
                boolean turn = false;
                if (i > 0 && i + 1 < chain.size()) {
                    Vec3 before = world(geometry.physicalGraph().nodes().get(chain.get(i - 1)));
                    Vec3 after = world(geometry.physicalGraph().nodes().get(chain.get(i + 1)));
                    turn = MultipathRouteSearch.pathBendIncrement(
                            world(node).subtract(before),
                            after.subtract(world(node))) != 0;
                    if (turn) bends++;
                }
                // Only the listener anchor, the final node and nodes where the direction turns
                // become waypoints. Straight runs collapse to their endpoints.
                if (i == 0 || i + 1 == chain.size() || turn) {
                    appendListenerWaypoint(points, new ListenerAudibleImage.PathWaypoint(
                            node.stableKey(),
                            node.acousticSpaceId(),
                            i == 0 ? request.listenerPosition() : world(node),
                            i == 0
                                    ? request.scene().toLocalPosition(node.acousticSpaceId(), request.listenerPosition())
                                    : node.localCenter(),
                            i == 0
                                    ? ListenerAudibleImage.PathWaypoint.Kind.LISTENER_ANCHOR
                                    : ListenerAudibleImage.PathWaypoint.Kind.TURN));
                }
            }
            Vec3 terminal = mouth.attachment() == null
                    ? mouth.component().listenerMouthAnchor()
                    : mouth.attachment().mouthLocalPoint();
            String targetKey = geometry.physicalGraph().nodes().get(target).stableKey();
            Optional<PhysicalTransitionSnapshot> matchingFace = mouth.surfaceGraph().transitions().stream()
                    .filter(edge -> mouth.surfaceGraph().nodes().get(edge.firstNode()).stableKey().equals(targetKey))
                    .findFirst();
            if (matchingFace.isPresent()) {
                // When a mouth-surface transition starts at the target node, the centre of its
                // face replaces the attachment or anchor point as the terminal.
                terminal = FinitePortalStructure.physicalFace(matchingFace.get().face()).center();
            }
            Vec3 terminalWorld = request.scene().toWorldPosition(mouth.component().acousticSpaceId(), terminal);
            // A terminal point that cannot be mapped to world space makes the whole route
            // incomplete rather than disconnected.
            if (terminalWorld == null) return TargetedPath.incomplete(0);
            appendListenerWaypoint(points, new ListenerAudibleImage.PathWaypoint(
                    mouth.rawId(), mouth.component().acousticSpaceId(), terminalWorld, terminal,
                    ListenerAudibleImage.PathWaypoint.Kind.MOUTH_SIDE));
            int shortcuts = 0;
            // Line-of-sight shortcutting, limited to 12 ray casts. If the ray from a point to the
            // point two ahead misses and is authoritative, the middle point is dropped and the
            // same index is tried again. Otherwise the index advances.
            for (int index = 0; index + 2 < points.size() && shortcuts < 12;) {
                Vec3 from = index == 0
                        ? request.listenerPosition()
                        : points.get(index).worldPosition();
                Vec3 to = points.get(index + 2).worldPosition();
                shortcuts++;
                AcousticRayHit hit = request.scene().rayCast(from, to, null);
                if (hit.authoritative() && hit.localHit().getType() == HitResult.Type.MISS
                        && request.scene().isSegmentAuthoritative(from, to)) {
                    points.remove(index + 1);
                } else {
                    index++;
                }
            }
            ArrayList<RouteThroat> throats = new ArrayList<>();
            throats.add(new RouteThroat(
                    mouth.component().structuralApertureId(),
                    mouth.component().acousticSpaceId(),
                    BlockPos.containing(mouth.component().listenerMouthAnchor()),
                    mouth.component().listenerMouthAnchor(),
                    mouth.component().effectiveNormal(),
                    mouth.component().physicalArea()));
            ArrayList<PortalComponent> interiorThroats = new ArrayList<>();
            for (PortalComponent portal : geometry.portals()) {
                if (portal.stableId().equals(mouth.rawId())) continue;
                // A portal counts as an alias of the mouth when it lies in the same space and on
                // the same axis, its plane is within about one block of a mouth face, and its U
                // and V ranges overlap that face with positive area.
                boolean mouthAlias = mouth.component().faces().stream().anyMatch(patch ->
                        patch.face().acousticSpaceId().equals(portal.plane().spaceId())
                        && patch.face().axis() == portal.plane().axis()
                        && Math.abs(patch.face().coordinate() - portal.plane().coordinate()) <= 1.00001
                        && Math.min(patch.face().maxU(), portal.maxU()) > Math.max(patch.face().minU(), portal.minU())
                        && Math.min(patch.face().maxV(), portal.maxV()) > Math.max(patch.face().minV(), portal.minV()));
                if (mouthAlias || geometry.physicalGraph().portals().get(portal.stableId()) == null) continue;
                if (crossesPortal(points, portal)) {
                    interiorThroats.add(portal);
                }
            }
            // Interior throats are ordered by listener path length, longest first, and follow the
            // mouth throat, which is always first in the list.
            interiorThroats.sort(Comparator.comparingDouble(PortalComponent::listenerPathLength).reversed());
            interiorThroats.forEach(portal -> throats.add(RouteThroat.from(portal)));
            double length = 0.0;
            Vec3 priorPoint = request.listenerPosition();
            // The bend count from the chain walk is discarded and recounted over the shortcut
            // waypoints. Steps shorter than 1e-5 (squared length 1e-10) are skipped so that
            // repeated points add no bends.
            bends = 0;
            Vec3 priorDirection = null;
            for (ListenerAudibleImage.PathWaypoint point : points) {
                Vec3 direction = point.worldPosition().subtract(priorPoint);
                length += direction.length();
                if (direction.lengthSqr() > 1.0e-10) {
                    if (priorDirection != null) {
                        bends += MultipathRouteSearch.pathBendIncrement(priorDirection, direction);
                    }
                    priorDirection = direction;
                }
                priorPoint = point.worldPosition();
            }
            WaypointSelection bounded = boundedListenerWaypoints(points);
            Vec3 previous = request.listenerPosition();
            for (ListenerAudibleImage.PathWaypoint waypoint : bounded.waypoints()) {
                Vec3 next = waypoint.worldPosition();
                if (previous.distanceToSqr(next) <= 1.0e-10) {
                    previous = next;
                    continue;
                }
                AcousticRayHit contact = request.scene().rayCast(previous, next, null);
                // Any non-authoritative leg makes the route incomplete instead of guessing whether
                // it is open.
                if (!contact.authoritative() || !request.scene().isSegmentAuthoritative(previous, next)) {
                    return TargetedPath.incomplete(0);
                }
                if (contact.localHit().getType() != HitResult.Type.MISS) {
                    // A hit adds the struck block as a contact mask and searches again with the
                    // rebuilt tree. If the mask cannot be added (limit reached, duplicate, empty
                    // or failing shape), the route is reported disconnected.
                    return addContact(contact)
                            ? path(mouth)
                            : TargetedPath.disconnected(0);
                }
                previous = next;
            }
            return new TargetedPath(TargetedPathState.FOUND, length, bends, List.copyOf(spaces),
                    throats,
                    throats.stream().mapToDouble(RouteThroat::area).min().orElse(mouth.component().physicalArea()),
                    0,
                    bounded.waypoints(),
                    bounded.requiredCount(),
                    bounded.complete(),
                    bounded.pathSignature());
        }

        /**
         * Walks the listener-to-waypoint legs in the portal plane's space and reports whether any
         * leg crosses the plane inside a patch. A 1e-4 tolerance applies to the patch bounds and
         * to the crossing fraction. For example, a leg from coordinate 2 to 6 across a plane at 3
         * gives t = 0.25.
         */
        private boolean crossesPortal(List<ListenerAudibleImage.PathWaypoint> points, PortalComponent portal) {
            Vec3 previous = request.scene().toLocalPosition(
                    portal.plane().spaceId(), request.listenerPosition());
            // A position that cannot be mapped into the portal's space counts as not crossing.
            if (previous == null) return false;
            for (ListenerAudibleImage.PathWaypoint waypoint : points) {
                Vec3 next = request.scene().toLocalPosition(portal.plane().spaceId(), waypoint.worldPosition());
                if (next == null) return false;
                double a = portal.plane().axis().choose(previous.x, previous.y, previous.z);
                double b = portal.plane().axis().choose(next.x, next.y, next.z);
                // Legs almost parallel to the plane (a change of 1e-4 or less along its axis) are
                // skipped to avoid dividing by nearly zero.
                if (Math.abs(b - a) > 1.0e-4) {
                    double t = (portal.plane().coordinate() - a) / (b - a);
                    // The lower bound t > 1e-4 excludes a crossing at the leg's start, which the
                    // previous leg already counted at t near 1.
                    if (t > 1.0e-4 && t <= 1.0001) {
                        Vec3 crossing = previous.lerp(next, t);
                        // The in-plane coordinates drop the plane's axis. For X, u is y and v is
                        // z. For Y, u is x and v is z. For Z, u is x and v is y.
                        double u = portal.plane().axis() == Direction.Axis.X ? crossing.y : crossing.x;
                        double v = portal.plane().axis() == Direction.Axis.Z ? crossing.y : crossing.z;
                        if (portal.patches().stream().anyMatch(patch ->
                                u >= patch.minU() - 1.0e-4 && u <= patch.maxU() + 1.0e-4
                                        && v >= patch.minV() - 1.0e-4 && v <= patch.maxV() + 1.0e-4)) {
                            return true;
                        }
                    }
                }
                previous = next;
            }
            return false;
        }
    }

    /**
     * All checks must pass: a plain aperture with no exterior evidence, at least one sample
     * recovery, positive fractions and areas above 1e-8, and a finite amplitude above 1e-7 with a
     * finite cutoff.
     */
    private static boolean isMeaningfulLocalAperture(Candidate candidate) {
        return candidate != null
                && candidate.routeClass() == RouteClass.APERTURE
                && candidate.exteriorEvidence() == null
                && !candidate.sampleRecoveries().isEmpty()
                && candidate.ownedFraction() > 1.0e-8
                && candidate.visibleFraction() > 1.0e-8
                && candidate.openingArea() > 1.0e-8
                && candidate.bottleneckArea() > 1.0e-8
                && Double.isFinite(candidate.rawAmplitude())
                && candidate.rawAmplitude() > 1.0e-7
                && Double.isFinite(candidate.cutoff());
    }

    /**
     * Clears both caches and resets every portal proof counter, so the summary text starts from
     * zero afterwards.
     */
    static void clearProductionCaches() {
        PORTAL_PROOF_CACHE.clear();
        PhysicalApertureSetResolver.clear();
        PORTAL_PROOF_REQUESTS.reset();
        PORTAL_PROOF_CACHE_HITS.reset();
        PORTAL_PROOF_LOGICAL_RAYS.reset();
        PORTAL_PROOF_PHYSICAL_LEGS.reset();
        PORTAL_PROOF_AUTHORITY_FAILURES.reset();
        PORTAL_PROOF_ELAPSED_NANOS.reset();
        PORTAL_PROOF_ROOT_REQUESTS.reset();
        PORTAL_PROOF_ROOT_NANOS.reset();
        PORTAL_PROOF_SABLE_REQUESTS.reset();
        PORTAL_PROOF_SABLE_NANOS.reset();
    }

    /**
     * Summarizes the portal proof counters, cache hit rate and cached entry count.
     */
    public static String portalProofDiagnosticsSummaryText() {
        long requests = PORTAL_PROOF_REQUESTS.sum();
        long cacheHits = PORTAL_PROOF_CACHE_HITS.sum();
        return "requests=" + requests
                + ", cacheHits=" + cacheHits
                + ", cacheHitRate=" + ratio(cacheHits, requests)
                + ", logicalRays=" + PORTAL_PROOF_LOGICAL_RAYS.sum()
                + ", physicalLegs=" + PORTAL_PROOF_PHYSICAL_LEGS.sum()
                + ", authorityFailures=" + PORTAL_PROOF_AUTHORITY_FAILURES.sum()
                + ", elapsedNanos=" + PORTAL_PROOF_ELAPSED_NANOS.sum()
                + ", rootRequests=" + PORTAL_PROOF_ROOT_REQUESTS.sum()
                + ", rootNanos=" + PORTAL_PROOF_ROOT_NANOS.sum()
                + ", sableRequests=" + PORTAL_PROOF_SABLE_REQUESTS.sum()
                + ", sableNanos=" + PORTAL_PROOF_SABLE_NANOS.sum()
                + ", cachedEntries=" + PORTAL_PROOF_CACHE.size();
    }

    static SearchResult qualifyGeometryWithAttachmentBudgetForTests(
            GeometrySnapshot geometry,
            Request request,
            int attachmentRayCallBudget
    ) {
        // Negative budgets are clamped to zero. This variant uses a preliminary feature limit of
        // 128 and fresh work stats.
        return qualifyGeometry(
                geometry,
                request,
                true,
                Math.max(0, attachmentRayCallBudget),
                MAX_PRELIMINARY_BEND_FEATURES,
                new QualificationWorkStats());
    }

    static SearchResult qualifyGeometryWithWorkStatsForTests(
            GeometrySnapshot geometry,
            Request request,
            int attachmentRayCallBudget,
            int preliminaryFeatureLimit,
            QualificationWorkStats stats
    ) {
        // The budget and feature limit are clamped to at least zero. The wall clock and the limits
        // 384 and 12_288 are passed as fixed values.
        return qualifyGeometry(
                geometry,
                request,
                true,
                Math.max(0, attachmentRayCallBudget),
                Math.max(0, preliminaryFeatureLimit),
                stats,
                System::nanoTime,
                MAX_VISITED_OBSTRUCTION_COMPONENTS_TOTAL,
                MAX_RAW_BOUNDARY_FEATURES_RANKED_TOTAL);
    }

    static SearchResult qualifyGeometryWithWorkStatsAndClockForTests(
            GeometrySnapshot geometry,
            Request request,
            int attachmentRayCallBudget,
            int preliminaryFeatureLimit,
            QualificationWorkStats stats,
            LongSupplier clock
    ) {
        // Same as the method above, but timing comes from the supplied clock, so tests can control
        // time-based cut-offs.
        return qualifyGeometry(
                geometry,
                request,
                true,
                Math.max(0, attachmentRayCallBudget),
                Math.max(0, preliminaryFeatureLimit),
                stats,
                clock::getAsLong,
                MAX_VISITED_OBSTRUCTION_COMPONENTS_TOTAL,
                MAX_RAW_BOUNDARY_FEATURES_RANKED_TOTAL);
    }

	private record PortalTileKey(int u, int v)
	{
		/**
		 * Tiles are picked by flooring the patch centre. For example, centre (2.5, -0.5) gives
		 * tile (2, -1). Flooring rather than casting keeps negative centres from rounding toward
		 * zero, which would merge tiles -1 and 0.
		 */
		static PortalTileKey from(PortalPatch patch)
		{
			return new PortalTileKey((int)Math.floor(patch.centerU()), (int)Math.floor(patch.centerV()));
		}

		PortalTileKey offset(int deltaU, int deltaV)
		{
			return new PortalTileKey(this.u + deltaU, this.v + deltaV);
		}
	}

	private record RankedPortal(PortalComponent portal, double preScore) {
	}

	private record EdgeEvaluation(List<Candidate> candidates, int tested, int discovered) {
	}

    /**
     * Counts attachment ray calls against a limit. A negative limit is treated as zero, so every
     * tryAcquire then fails.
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
         * Unlike the boundary budget, running out here is not sticky; it is just consumed reaching
         * the limit. Diagnostics are told only about rays actually granted.
         */
        boolean tryAcquire() {
            if (consumed >= limit) {
                return false;
            }
            consumed++;
            diagnostics.attachmentRayCall();
            return true;
        }

        boolean exhausted() {
            return consumed >= limit;
        }

        int remaining() {
            return Math.max(0, limit - consumed);
        }
    }

	static SearchResult qualifyGeometryWithVisitedComponentLimitForTests(GeometrySnapshot geometry, Request request,
			int attachmentRayCallBudget, int preliminaryFeatureLimit, QualificationWorkStats stats, LongSupplier clock,
			int visitedComponentLimit) {
		// Negative limits are clamped to zero; the raw feature rank limit keeps the default of
		// 12288.
		return qualifyGeometry(geometry, request, true, Math.max(0, attachmentRayCallBudget),
				Math.max(0, preliminaryFeatureLimit), stats, clock::getAsLong,
				Math.max(0, visitedComponentLimit),
				MAX_RAW_BOUNDARY_FEATURES_RANKED_TOTAL);
	}

	static SearchResult qualifyGeometryWithBoundaryLimitsForTests(GeometrySnapshot geometry, Request request,
			int attachmentRayCallBudget, int preliminaryFeatureLimit, QualificationWorkStats stats,
			LongSupplier clock, int visitedComponentLimit, int rawFeatureRankLimit) {
		return qualifyGeometry(geometry, request, true, Math.max(0, attachmentRayCallBudget),
				Math.max(0, preliminaryFeatureLimit), stats, clock::getAsLong,
				Math.max(0, visitedComponentLimit),
				Math.max(0, rawFeatureRankLimit));
	}

	private static SearchResult qualifyGeometry(
			GeometrySnapshot geometry,
			Request request,
			boolean geometryReused,
			int attachmentRayCallBudget
	) {
		return qualifyGeometry(geometry, request, geometryReused, attachmentRayCallBudget,
				MAX_PRELIMINARY_BEND_FEATURES, new QualificationWorkStats(), System::nanoTime,
				MAX_VISITED_OBSTRUCTION_COMPONENTS_TOTAL,
				MAX_RAW_BOUNDARY_FEATURES_RANKED_TOTAL);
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
				workStats, System::nanoTime, MAX_VISITED_OBSTRUCTION_COMPONENTS_TOTAL,
				MAX_RAW_BOUNDARY_FEATURES_RANKED_TOTAL);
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
		long started = System.nanoTime();
		Settings settings = request.settings();
		MultipathPortalDiagnostics.Collector diagnostics = MultipathPortalDiagnostics.collector(
				request.detailedDiagnostics(), geometry.portalDiagnostics());
		// Start dynamic rejections from the cached topology's rejection counts.
		Counter rejections = new Counter(geometry.rejections());
		List<PortalComponent> portals = reprojectPortals(geometry.portals(), request.scene());
		Map<OpeningFaceKey, PortalComponent> portalsByFace = indexPortalsByFace(portals);
		ArrayList<RankedPortal> ranked = new ArrayList<>(portals.size());
		for (PortalComponent portal : portals) {
			double sourceDistance = request.sourcePosition().distanceTo(portal.worldPosition());
			double sourceAlignment = sourceAlignment(request, portal);
			// Lower preScore is better: source and listener-side path lengths add cost, while
			// source alignment (weighted 2.0) and area (capped at 8, weighted 0.2) subtract it.
			// E.g. distances 10 + 4 + 1, alignment 0.5 and area 12 give 15 - 1.0 - 1.6 = 12.4.
			double preScore = sourceDistance + portal.listenerPathLength() + portal.listenerAnchorWorldPosition()
					.distanceTo(portal.worldPosition()) - sourceAlignment * 2.0 - Math.min(8.0, portal.area()) * 0.2;
			ranked.add(new RankedPortal(portal, preScore));
		}
		// Ties on preScore are broken by stableId so ranking, and therefore scheduling, does not
		// depend on the input list order.
		ranked.sort(Comparator.comparingDouble(RankedPortal::preScore)
				.thenComparing(rankedPortal -> rankedPortal.portal().stableId()));
		diagnostics.portalsRanked(ranked.size());
		List<RankedPortal> scheduled = schedulePortals(ranked, request.listenerPosition(), settings.maxCandidates());
		Set<String> scheduledIds = scheduled.stream().map(rankedPortal -> rankedPortal.portal().stableId())
				.collect(Collectors.toSet());
		// Portals dropped by scheduling mark the candidate budget as exhausted even if every
		// scheduled portal is later tested.
		boolean candidateExhausted = ranked.size() > scheduled.size();

		// Direct samples are computed only when at least one portal will be prepared.
		List<PathSample> directSamples = scheduled.isEmpty() ? List.of() : directSamples(request, diagnostics);
		ArrayList<PortalWork> portalWorks = new ArrayList<>(scheduled.size());
		for (RankedPortal value : scheduled) {
			// indexOf relies on record equality, so the rank is the position of the first equal
			// entry in the sorted list.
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
		scheduleBendAttempts(request, portalWorks, attachmentBudget, diagnostics, boundaryCache,
				boundaryWorkBudget, preliminaryFeatureLimit);
		boundaryWorkBudget.publishDiagnostics(diagnostics);

		Map<String, PortalWork> worksById = new HashMap<>();
		for (PortalWork work : portalWorks) {
			worksById.put(work.portal.stableId(), work);
		}
		// Diagnostics cover every ranked portal, including those never scheduled; unscheduled ones
		// have no work entry and report zero untested pairs.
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
		for (PortalWork work : portalWorks) {
			tested++;
			Candidate candidate = evaluatePortal(request, work, rejections, diagnostics);
			// Candidates at or below an amplitude of 1e-07 are dropped as inaudible but still
			// count toward the number tested.
			if (candidate != null && candidate.rawAmplitude() > 1e-07) {
				candidates.add(candidate);
			}
		}
		// Edge diffraction only gets the candidate slots left over after portal evaluation; e.g.
		// maxCandidates 8 with 6 portals tested leaves 2.
		int edgeBudget = Math.max(0, settings.maxCandidates() - tested);
		if (settings.edgeEnabled() && edgeBudget > 0) {
			EdgeEvaluation edges = evaluateEdges(request, edgeBudget, rejections);
			tested += edges.tested();
			candidates.addAll(edges.candidates());
			candidateExhausted |= edges.discovered() > edges.tested();
		} else if (settings.edgeEnabled() && edgeBudget == 0 && edgeCandidatesMayExist(request)) {
			candidateExhausted = true;
		}

		candidates.sort(Comparator.comparingDouble(Candidate::score).reversed().thenComparing(Candidate::stableId));
		List<Candidate> clustered = cluster(candidates, request.listenerPosition());
		List<Candidate> selected = select(clustered, request.listenerPosition(), settings);
		// Every candidate not selected, whether merged by clustering or cut by selection, is
		// counted as a selection rejection.
		rejections.selection += Math.max(0, candidates.size() - selected.size());
		Outcome outcome = outcome(request, portals, candidates, rejections);
		// The dependency set starts from the spaces traversed by the cached topology.
		LinkedHashSet<String> participatingSpaces = effectiveSearchDependencies(request, selected,
				new LinkedHashSet<>(geometry.traversedSpaces()));
		// Results that depend on more than one acoustic space change when those spaces move
		// relative to each other.
		boolean poseSensitive = participatingSpaces.size() > 1;
		// Clamped at zero so a clock step backwards never yields a negative duration.
		long dynamicNanos = Math.max(0L, System.nanoTime() - started);
		return new SearchResult(List.copyOf(candidates), clustered, selected, geometry.visitedNodes(),
				geometry.boundarySeeds(), ranked.size(), tested, geometry.nodeBudgetExhausted(), candidateExhausted,
				geometry.pathStateBudgetExhausted(), rejections.snapshot(), dynamicNanos + geometry.geometryNanos(), outcome,
				outcome.code(), List.copyOf(participatingSpaces), poseSensitive, geometry.topologyCacheHits(),
				geometry.topologyCacheMisses(), diagnostics.snapshot(candidates, selected), geometry,
				geometry.geometryNanos(), dynamicNanos, geometryReused);
	}

	/**
	 * Compares by score, then raw amplitude, then shorter route length, each with a tolerance so
	 * float noise does not decide; geometryId is the final, strict tie-break, so the choice does
	 * not depend on encounter order.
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
	 * Only exterior-aperture candidates with the same stableId are merged; other classes are keyed
	 * the same way but a later duplicate simply replaces the earlier one without being counted.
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
			// Counted for every duplicate, whether the newcomer or the retained candidate wins.
			rejections.listenerIngressCollapsed++;
		}
		// Insertion order of the first occurrence of each key is kept, even when a later candidate
		// replaces it.
		return List.copyOf(retained.values());
	}

	/**
	 * Cached portals store local positions; world positions are recomputed for the current scene
	 * pose, and portals whose space can no longer be projected or gives non-finite coordinates are
	 * dropped.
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

	private static List<RankedPortal> schedulePortals(List<RankedPortal> ranked, Vec3 listener, int budget) {
		// When everything fits, the preScore order is kept unchanged and no coverage pass runs.
		if (ranked.size() <= budget) {
			return List.copyOf(ranked);
		}
		// At least one slot always goes to pure preScore order, even for a budget of 0 or 1; odd
		// budgets favour score, e.g. budget 5 gives 3 score slots and 2 coverage slots.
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
				// Separations within 1e-12 count as ties and fall back to lower preScore, then
				// smaller stableId, so the schedule is deterministic for a given input.
				if (separation > bestCoverage + 1e-12
						|| Math.abs(separation - bestCoverage) <= 1e-12
						&& (best == null || candidate.preScore() < best.preScore()
						|| candidate.preScore() == best.preScore()
						&& candidate.portal().stableId().compareTo(best.portal().stableId()) < 0)) {
					best = candidate;
					bestCoverage = separation;
				}
			}
			if (best == null) {
				break;
			}
			scheduled.put(best.portal().stableId(), best);
		}
		return List.copyOf(scheduled.values());
	}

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
		// The normal is normalised here because a projected direction may not keep unit length.
		return candidate.withProjection(world, worldNormal.normalize());
	}

	/**
	 * Checks run in priority order: any candidate wins, then clear direct paths, then missing
	 * portals, then the first rejection category with a non-zero count.
	 */
	private static Outcome outcome(Request request, List<PortalComponent> portals, List<Candidate> candidates,
			Counter rejections) {
		if (!candidates.isEmpty()) {
			return Outcome.ROUTES_FOUND;
		}
		if (request.directClear() && portals.isEmpty()) {
			return Outcome.DIRECT_ONLY;
		}
		// NO_PORTAL is reported only when nothing blocks the direct path either; otherwise the
		// rejection counters explain the failure.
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
		// Faces on planes outside candidatePlanes are grouped but never clustered; plane order
		// follows first appearance in faces.
		for (Map.Entry<PortalPlaneKey, List<OpeningFace>> entry : byPlane.entrySet()) {
			if (!candidatePlanes.contains(entry.getKey())) {
				continue;
			}
			result.addAll(clusterPortalPlane(request, nodes, entry.getKey(), entry.getValue(), spatialByPlane,
					rejections, structuralWork, nodeEvidenceIncomplete, diagnostics));
		}
		return List.copyOf(result);
	}

    record CanonicalPortalFixture(String portalId, String spaceId, Direction.Axis axis, int coordinate,
                                  Direction localNormal, double area, double listenerPathLength,
                                  List<CanonicalPatchFixture> patches) {
        CanonicalPortalFixture {
            patches = List.copyOf(patches);
        }
    }

    record CanonicalRouteFixture(String variantId, String outerPortalId, List<String> listenerPathPortalIds) {
        CanonicalRouteFixture {
            listenerPathPortalIds = List.copyOf(listenerPathPortalIds);
        }
    }

    record CanonicalizationProbe(
        List<CanonicalPassageProbe> passages,
        int legacyFallbackCount,
        int ambiguousCount,
        int claimedLegacyDuplicatesSuppressed,
        List<String> retainedFallbackVariantIds,
        List<String> retainedFallbackReasons
    ) {
        /**
         * The lists are copied so that the probe cannot change after construction.
         */
        CanonicalizationProbe {
            passages = List.copyOf(passages);
            retainedFallbackVariantIds = List.copyOf(retainedFallbackVariantIds);
            retainedFallbackReasons = List.copyOf(retainedFallbackReasons);
        }
    }

    private record ParallelPassageEvidence(double area, int observedParallelPlanes, boolean fallbackSampled) {}

    /**
     * Flood-fills the faces of one plane into connected components and turns each into a portal.
     * Components that portalComponent rejects are dropped, and the returned list cannot be
     * modified.
     */
    private static List<PortalComponent> clusterPortalPlane(Request request,
                                                            List<Node> nodes,
                                                            PortalPlaneKey plane,
                                                            List<OpeningFace> planeFaces,
                                                            Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialByPlane,
                                                            Counter rejections,
                                                            MultipathStructuralTopologyCache.WorkSession
                                                                    structuralWork,
                                                            boolean nodeEvidenceIncomplete,
                                                            MultipathPortalDiagnostics.Collector diagnostics) {
        var result = new ArrayList<PortalComponent>();
        // Maps a tile to the indexes of the faces whose patch centre lies in it. This keeps the
        // neighbour search to the 3x3 tiles around each face rather than every pair of faces.
        var spatialIndex = new HashMap<PortalTileKey, List<Integer>>();
        for (int index = 0; index < planeFaces.size(); index++) {
            PortalTileKey tile = PortalTileKey.from(planeFaces.get(index).patch());
            spatialIndex.computeIfAbsent(tile, ignored -> new ArrayList<>()).add(index);
        }
        boolean[] used = new boolean[planeFaces.size()];
        for (int start = 0; start < planeFaces.size(); start++) {
            if (used[start]) {
                continue;
            }
            var queue = new ArrayDeque<Integer>();
            var component = new ArrayList<OpeningFace>();
            // A face is marked as used when it is queued, not when it is taken off, so it can
            // never be queued twice or end up in two components.
            used[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                OpeningFace current = planeFaces.get(queue.removeFirst());
                component.add(current);
                PortalTileKey currentTile = PortalTileKey.from(current.patch());
                // Only faces whose centres lie in the surrounding 3x3 tiles are tested. Faces
                // further apart than that are never joined, whatever adjacentOnPlane would say.
                for (int deltaU = -1; deltaU <= 1; deltaU++) {
                    for (int deltaV = -1; deltaV <= 1; deltaV++) {
                        var nearby = spatialIndex.get(currentTile.offset(deltaU, deltaV));
                        if (nearby == null) {
                            continue;
                        }
                        for (int other : nearby) {
                            if (used[other] || !adjacentOnPlane(current.key(), planeFaces.get(other).key())) {
                                continue;
                            }
                            used[other] = true;
                            queue.addLast(other);
                        }
                    }
                }
            }
            // The whole component goes to portalComponent, which may return null for an empty or
            // unbounded component.
            PortalComponent portal = portalComponent(request, nodes, plane, component, spatialByPlane, rejections,
                    structuralWork, nodeEvidenceIncomplete, diagnostics);
            if (portal != null) {
                result.add(portal);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Removes candidate planes that have no sign of a local constriction; the set is changed in
     * place. Planes with a cross-space face are always kept.
     */
    private static void retainLocallyConstrictedPlanes(Set<PortalPlaneKey> candidatePlanes,
                                                       List<OpeningFace> faces,
                                                       boolean nodeEvidenceIncomplete,
                                                       MultipathPortalDiagnostics.Collector diagnostics) {
        Map<PortalPlaneKey, Map<PortalTileKey, Double>> planeTileAreas = new HashMap<>();
        Map<PortalPlaneKey, Set<PortalTileKey>> seedTiles = new HashMap<>();
        Set<PortalPlaneKey> crossSpacePlanes = new LinkedHashSet<>();
        for (OpeningFace face : faces) {
            PortalPlaneKey plane = face.key().plane();
            PortalTileKey tile = PortalTileKey.from(face.patch());
            // Face areas are summed per tile, so several faces in one tile count together.
            planeTileAreas.computeIfAbsent(plane, ignored -> new HashMap<>())
                    .merge(tile, face.area(), Double::sum);
            if (face.supportMask() != 0) {
                seedTiles.computeIfAbsent(plane, ignored -> new LinkedHashSet<>()).add(tile);
            }
            if (face.crossSpace()) {
                crossSpacePlanes.add(face.key().plane());
            }
        }
        // Returning false keeps the plane and returning true removes it.
        candidatePlanes.removeIf(plane -> {
            if (crossSpacePlanes.contains(plane)) {
                return false;
            }
            // Only tiles with perimeter support seed the comparison against parallel planes.
            var currentPlane = planeTileAreas.getOrDefault(plane, Map.of());
            // A plane with no supported seed tile skips this loop and is removed.
            for (PortalTileKey tile : seedTiles.getOrDefault(plane, Set.of())) {
                double localArea = localTileArea(currentPlane, tile);
                double strongestParallelArea = 0.0;
                int observedParallelPlanes = 0;
                // Parallel planes up to two blocks away on either side are checked, in the same
                // space and on the same axis.
                for (int delta : new int[] {-2, -1, 1, 2}) {
                    PortalPlaneKey parallel = new PortalPlaneKey(plane.spaceId(), plane.axis(),
                            plane.coordinate() + delta);
                    var parallelAreas = planeTileAreas.get(parallel);
                    if (parallelAreas != null) {
                        observedParallelPlanes++;
                        strongestParallelArea = Math.max(strongestParallelArea, localTileArea(parallelAreas, tile));
                    }
                }
                // The plane stays a candidate once at least two observed parallel planes show a wider passage.
                if (observedParallelPlanes >= 2
                        && strongestParallelArea > localArea * 1.1 + 1.0e-8) {
                    return false;
                }
            }
            // Diagnostics are recorded only when the removed plane actually has faces.
            var planeFaces = faces.stream().filter(face -> face.key().plane().equals(plane)).toList();
            if (!planeFaces.isEmpty()) {
                var stage = MultipathPortalDiagnostics.ClassifierStage.LOCAL_PLANE_NOT_CONSTRICTED;
                diagnostics.hypothesis(stage, diagnostics.detailEnabled()
                        ? planeHypothesisDiagnostic(plane, planeFaces, nodeEvidenceIncomplete, stage) : null);
            }
            return true;
        });
    }

    /**
     * Sums the area of the 3x3 tiles around the centre, treating missing tiles as 0.
     */
    private static double localTileArea(Map<PortalTileKey, Double> areas, PortalTileKey center) {
        double result = 0.0;
        for (int deltaU = -1; deltaU <= 1; deltaU++) {
            for (int deltaV = -1; deltaV <= 1; deltaV++) {
                result += areas.getOrDefault(center.offset(deltaU, deltaV), 0.0);
            }
        }
        return result;
    }

    /**
     * Builds the diagnostic for a whole plane, with no component data. Any empty stream falls back
     * to 0, and all relieved, bounded and parallel evidence is reported as zero or false.
     */
    private static MultipathPortalDiagnostics.HypothesisRecord planeHypothesisDiagnostic(
            PortalPlaneKey plane,
            List<OpeningFace> faces,
            boolean nodeEvidenceIncomplete,
            MultipathPortalDiagnostics.ClassifierStage stage) {
        double area = faces.stream().mapToDouble(OpeningFace::area).sum();
        double minU = faces.stream().mapToDouble(face -> face.patch().minU()).min().orElse(0.0);
        double maxU = faces.stream().mapToDouble(face -> face.patch().maxU()).max().orElse(0.0);
        double minV = faces.stream().mapToDouble(face -> face.patch().minV()).min().orElse(0.0);
        double maxV = faces.stream().mapToDouble(face -> face.patch().maxV()).max().orElse(0.0);
        var spaces = new LinkedHashSet<String>();
        int supportMask = 0;
        for (OpeningFace face : faces) {
            spaces.add(face.fromSpace());
            spaces.add(face.toSpace());
            supportMask |= face.supportMask();
        }
        return hypothesisDiagnostic(plane, faces, area, minU, maxU, minV, maxV, spaces, supportMask,
                Integer.bitCount(supportMask), 0, 0, false, false,
                new ParallelPassageEvidence(0.0, 0, false), false, nodeEvidenceIncomplete, stage);
    }

    private static MultipathPortalDiagnostics.HypothesisRecord hypothesisDiagnostic(
            PortalPlaneKey plane,
            List<OpeningFace> faces,
            double area,
            double minU,
            double maxU,
            double minV,
            double maxV,
            Set<String> spaces,
            int supportMask,
            int supportedSides,
            int relievedSupportMask,
            int relievedSides,
            boolean fourSided,
            boolean semiBounded,
            ParallelPassageEvidence passageEvidence,
            boolean locallyConstricted,
            boolean nodeEvidenceIncomplete,
            MultipathPortalDiagnostics.ClassifierStage stage) {
        // Same patch signature as the one used in a portal's stable id.
        var patches = faces.stream().map(OpeningFace::patch).toList();
        // The id depends only on the space, axis, coordinate and patch signature, so the same
        // geometry always yields the same id.
        String id = plane.spaceId()
                + ":hypothesis:"
                + plane.axis().getName()
                + ":"
                + plane.coordinate()
                + ":"
                + portalComponentSignature(patches);
        // Bounds are passed through finiteBound, because an empty component still carries its
        // infinite starting values.
        return new MultipathPortalDiagnostics.HypothesisRecord(id, plane.spaceId(), plane.axis().getName(),
                plane.coordinate(), finiteBound(minU), finiteBound(maxU), finiteBound(minV), finiteBound(maxV),
                Math.max(0.0, area), faces.size(), List.copyOf(spaces), supportMask, supportedSides,
                relievedSupportMask, relievedSides, fourSided, semiBounded, passageEvidence.observedParallelPlanes(),
                passageEvidence.fallbackSampled(), passageEvidence.area(), locallyConstricted,
                nodeEvidenceIncomplete, stage);
    }

    /**
     * Turns an infinite or NaN bound into 0.0 so the diagnostic record holds only finite numbers.
     */
    private static double finiteBound(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Merges one connected group of faces into a portal. Returns null, and counts a rejection,
     * when the group is empty, has no area, or the classifier does not accept it.
     */
    @Nullable
    private static PortalComponent portalComponent(Request request,
                                                   List<Node> nodes,
                                                   PortalPlaneKey plane,
                                                   List<OpeningFace> faces,
                                                   Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialFacesByPlane,
                                                   Counter rejections,
                                                   MultipathStructuralTopologyCache.WorkSession structuralWork,
                                                   boolean nodeEvidenceIncomplete,
                                                   MultipathPortalDiagnostics.Collector diagnostics) {
        double area = 0.0;
        Vec3 weightedLocal = Vec3.ZERO;
        double bestPathLength = Double.POSITIVE_INFINITY;
        OpeningFace representative = null;
        int minA = Integer.MAX_VALUE;
        int minB = Integer.MAX_VALUE;
        int maxA = Integer.MIN_VALUE;
        int maxB = Integer.MIN_VALUE;
        double componentMinU = Double.POSITIVE_INFINITY;
        double componentMaxU = Double.NEGATIVE_INFINITY;
        double componentMinV = Double.POSITIVE_INFINITY;
        double componentMaxV = Double.NEGATIVE_INFINITY;
        var boundarySpaces = new LinkedHashSet<String>();
        boundarySpaces.add(plane.spaceId());
        var spaces = new LinkedHashSet<String>();
        var patches = new ArrayList<PortalPatch>();
        for (OpeningFace face : faces) {
            // Each face counts for at least 1e-8, so zero-area faces still add weight. A lone
            // zero-area face sums to exactly 1e-8 and is rejected below.
            double faceArea = Math.max(1.0e-8, face.area());
            area += faceArea;
            weightedLocal = weightedLocal.add(face.localPosition().scale(faceArea));
            Node node = nodes.get(face.nodeIndex());
            // Path length to the face is the node's path plus the straight line from the node
            // centre. The face with the shortest total is the representative and anchors the
            // listener.
            double pathLength = node.pathLength() + node.worldCenter().distanceTo(face.worldPosition());
            if (pathLength < bestPathLength) {
                bestPathLength = pathLength;
                representative = face;
            }
            // The integer bounds are widened outward with floor and ceil to whole blocks. These
            // A/B values feed the parallel-passage search and are stored as the portal's min/max
            // U/V.
            minA = Math.min(minA, (int) Math.floor(face.patch().minU()));
            minB = Math.min(minB, (int) Math.floor(face.patch().minV()));
            maxA = Math.max(maxA, (int) Math.ceil(face.patch().maxU()));
            maxB = Math.max(maxB, (int) Math.ceil(face.patch().maxV()));
            componentMinU = Math.min(componentMinU, face.patch().minU());
            componentMaxU = Math.max(componentMaxU, face.patch().maxU());
            componentMinV = Math.min(componentMinV, face.patch().minV());
            componentMaxV = Math.max(componentMaxV, face.patch().maxV());
            spaces.add(face.fromSpace());
            spaces.add(face.toSpace());
            boundarySpaces.add(face.fromSpace());
            boundarySpaces.add(face.toSpace());
            patches.add(face.patch());
        }
        // The representative stays null when the list is empty, or when every path length is NaN.
        if (representative == null || area <= 1.0e-8) {
            rejections.apertureTopology++;
            var stage = MultipathPortalDiagnostics.ClassifierStage.EMPTY_COMPONENT;
            diagnostics.hypothesis(stage, diagnostics.detailEnabled()
                    ? hypothesisDiagnostic(plane, faces, area, componentMinU, componentMaxU, componentMinV,
                    componentMaxV, spaces, 0, 0, 0, 0, false, false,
                    new ParallelPassageEvidence(0.0, 0, false), false, nodeEvidenceIncomplete, stage) : null);
            return null;
        }
        // These are the two axes other than the plane axis: X gives Y and Z, Y gives X and Z, Z
        // gives X and Y.
        Direction.Axis firstTransverse = plane.axis() == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis secondTransverse = plane.axis() == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        int supportMask = perimeterSupportMask(faces, firstTransverse, secondTransverse, componentMinU,
                componentMaxU, componentMinV, componentMaxV, false, structuralWork);
        // The relieved mask feeds only the relieved-support check and the diagnostics.
        int relievedSupportMask = perimeterSupportMask(faces, firstTransverse, secondTransverse, componentMinU,
                componentMaxU, componentMinV, componentMaxV, true, structuralWork);
        int supportedSides = supportedSideCount(supportMask, firstTransverse, secondTransverse);
        boolean fourSided = supportedOnBothSides(supportMask, firstTransverse)
                && supportedOnBothSides(supportMask, secondTransverse);
        boolean semiBounded = supportedSides >= 3;
        int relievedSides = supportedSideCount(relievedSupportMask, firstTransverse, secondTransverse);
        var passageEvidence = expandedParallelPassageArea(plane, representative.ref(), minA, maxA, minB, maxB,
                spatialFacesByPlane, structuralWork);
        double localPassageArea = passageEvidence.area();
        // The passage counts as constricted when the expanded parallel area beats this component's
        // area by more than 10% plus epsilon.
        boolean locallyConstricted = localPassageArea > area * 1.1 + 1.0e-8;
        boolean bounded = fourSided || semiBounded;
        boolean relievedCurtain = relievedSupportQualified(fourSided, relievedSides);
        // This point is reached only with geometry on a retained plane, so the first two stage
        // inputs are true.
        var stage = classifierStage(true, true, bounded, relievedCurtain, locallyConstricted);
        diagnostics.hypothesis(stage, diagnostics.detailEnabled()
                ? hypothesisDiagnostic(plane, faces, area, componentMinU, componentMaxU, componentMinV, componentMaxV,
                spaces, supportMask, supportedSides, relievedSupportMask, relievedSides, fourSided, semiBounded,
                passageEvidence, locallyConstricted, nodeEvidenceIncomplete, stage) : null);
        // Every non-accepted stage is counted as unboundedPortal, even when the reason was the
        // lack of a constriction.
        if (stage != MultipathPortalDiagnostics.ClassifierStage.ACCEPTED) {
            rejections.unboundedPortal++;
            return null;
        }
        double portalArea = area;
        // When only one transverse axis is bounded on both sides, the area is capped at the square
        // of the bounded span. For example, a bounded width of 2 and height 5 gives min(area, 2 *
        // 2) = 4.
        if (!fourSided) {
            double aperturePhysicalWidth = Math.max(1.0e-8, componentMaxU - componentMinU);
            double aperturePhysicalHeight = Math.max(1.0e-8, componentMaxV - componentMinV);
            boolean firstFullyBounded = supportedOnBothSides(supportMask, firstTransverse);
            boolean secondFullyBounded = supportedOnBothSides(supportMask, secondTransverse);
            if (firstFullyBounded && !secondFullyBounded) {
                // Bounded on one axis only: the open span is capped at the bounded span.
                portalArea = Math.min(portalArea, aperturePhysicalWidth * Math.min(aperturePhysicalHeight,
                        aperturePhysicalWidth));
            } else if (secondFullyBounded && !firstFullyBounded) {
                portalArea = Math.min(portalArea, aperturePhysicalHeight * Math.min(aperturePhysicalWidth,
                        aperturePhysicalHeight));
            }
        }
        // Area-weighted centroid of the component's faces.
        Vec3 componentLocal = weightedLocal.scale(1.0 / area);
        Vec3 centroid = request.scene().toWorldPosition(representative.ref(), componentLocal);
        Direction localNormal = representative.direction();
        // Adds the spaces along the representative node's route to the participating spaces, after
        // the boundary spaces have been set.
        addPathSpaces(nodes, representative.nodeIndex(), spaces);
        String stableId = plane.spaceId()
                + ":portal:"
                + plane.axis().getName()
                + ":"
                + plane.coordinate()
                + ":"
                + portalComponentSignature(patches);
        // The listener anchor is the representative face's own position and not the centroid; the
        // path label starts out null.
        return new PortalComponent(stableId, representative.ref(), plane,
                componentLocal, centroid, localNormal, portalArea, bestPathLength,
                representative.worldPosition(), representative.localPosition(), representative.nodeIndex(),
                minA, maxA, minB, maxB, List.copyOf(patches), List.copyOf(boundarySpaces),
                List.copyOf(spaces), null);
    }

    /**
     * Test hooks that expose private classifier logic and fixed limits.
     */
    static MultipathPortalDiagnostics.ClassifierStage classifierStageForTests(boolean hasGeometry,
                                                                              boolean locallyCandidatePlane,
                                                                              boolean bounded,
                                                                              boolean relievedSupport,
                                                                              boolean parallelConstriction) {
        return classifierStage(hasGeometry, locallyCandidatePlane, bounded, relievedSupport, parallelConstriction);
    }

    static boolean relievedSupportQualifiedForTests(boolean fourSided, int relievedSides) {
        return relievedSupportQualified(fourSided, relievedSides);
    }

    static int maxAttachmentRayCallsForTests() {
        return MAX_ATTACHMENT_RAY_CALLS;
    }

    static int maxExteriorProofAttemptsForTests() {
        return 8;
    }

    static int maxPortalProofRaysForTests() {
        return 4;
    }

    static CanonicalizationProbe canonicalizePassagesForTests(Request request,
                                                              List<CanonicalPortalFixture> portalFixtures,
                                                              List<CanonicalRouteFixture> routeFixtures) {
        // Defaults to keeping every route variant id given in the fixtures, with 8 as the last
        // argument.
        return canonicalizePassagesForTests(request, portalFixtures, routeFixtures,
                routeFixtures.stream().map(CanonicalRouteFixture::variantId).collect(Collectors.toSet()),
                8);
    }

    static record CanonicalPassageProbe(String insideMouthPortalId, String outsideMouthPortalId,
                                        @Nullable String structuralApertureId, double areaEstimate,
                                        Vec3 listenerMouthPosition,
                                        @Nullable String domainAuthority,
                                        @Nullable ExteriorOwnership ownership,
                                        boolean ownershipEligible,
                                        @Nullable String ownershipReason,
                                        @Nullable String ownershipAuthority,
                                        List<String> rawPortalIds,
                                        List<String> rawRouteVariantIds,
                                        int collapsedVariantCount,
                                        List<String> rankedProofVariantIds,
                                        int proofAttempts,
                                        int proofAttemptsAvoided,
                                        @Nullable String selectedProofVariantId) {
    }

	private record ExteriorPortalWork(
		PortalComponent portal,
		List<PortalComponent> routePortals,
		double preScore)
	{
		/**
		 * Builds the variant id by joining the route portals' ids in order, such as "route:a>b>c".
		 * An empty route gives just "route:". Order matters, so the same portals in a different
		 * order give a different id.
		 */
		private String variantId()
		{
			return this.routePortals.stream()
				.map(PortalComponent::stableId)
				.collect(Collectors.joining(">", "route:", ""));
		}
	}

    private record CanonicalExteriorResolution(List<CanonicalExteriorWork> groups) {
        private CanonicalExteriorResolution {
            groups = List.copyOf(groups);
        }
    }

    private record CanonicalProofSelection<T>(@Nullable T selected, int attempted, int avoided) {
    }

	/**
	 * Ordered inside/outside mouths of a matched pair plus a representative aperture point.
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
		double areaEstimate
	) {}

    static CanonicalizationProbe canonicalizePassagesForTests(Request request,
                                                              List<CanonicalPortalFixture> portalFixtures,
                                                              List<CanonicalRouteFixture> routeFixtures,
                                                              Set<String> authorizedProofVariantIds,
                                                              int proofBudget) {
        LinkedHashMap<String, PortalComponent> portalsById = new LinkedHashMap<>();
        for (CanonicalPortalFixture fixture : portalFixtures) {
            List<PortalPatch> patches = fixture.patches().stream()
                    .map(value -> new PortalPatch(value.minU(), value.maxU(), value.minV(), value.maxV()))
                    .toList();
            double patchArea = patches.stream().mapToDouble(PortalPatch::area).sum();
            double weightedU = patches.stream()
                    .mapToDouble(value -> value.centerU() * value.area())
                    .sum();
            double weightedV = patches.stream()
                    .mapToDouble(value -> value.centerV() * value.area())
                    .sum();
            // Zero-area patch sets fall back to a centroid of (0, 0) instead of dividing by zero.
            // Bounds of an empty patch list likewise default to 0.
            double centerU = patchArea <= 1e-8 ? 0.0 : weightedU / patchArea;
            double centerV = patchArea <= 1e-8 ? 0.0 : weightedV / patchArea;
            PortalPlaneKey plane = new PortalPlaneKey(fixture.spaceId(), fixture.axis(), fixture.coordinate());
            Vec3 local = portalLocalPoint(plane, centerU, centerV);
            double minU = patches.stream().mapToDouble(PortalPatch::minU).min().orElse(0.0);
            double maxU = patches.stream().mapToDouble(PortalPatch::maxU).max().orElse(0.0);
            double minV = patches.stream().mapToDouble(PortalPatch::minV).min().orElse(0.0);
            double maxV = patches.stream().mapToDouble(PortalPatch::maxV).max().orElse(0.0);
            portalsById.put(fixture.portalId(), new PortalComponent(fixture.portalId(), null, plane, local, local,
                    fixture.localNormal(), fixture.area(), fixture.listenerPathLength(), local, local, 0,
                    minU, maxU, minV, maxV, patches, List.of(fixture.spaceId()), List.of(fixture.spaceId()),
                    null));
        }
        ArrayList<ExteriorPortalWork> rawWorks = new ArrayList<>();
        LinkedHashMap<ExteriorPortalWork, String> fixtureVariantIds = new LinkedHashMap<>();
        for (CanonicalRouteFixture route : routeFixtures) {
            if (route.listenerPathPortalIds().isEmpty()) continue;
            PortalComponent outer = portalsById.get(route.outerPortalId());
            List<PortalComponent> listenerPath = route.listenerPathPortalIds().stream()
                    .map(portalsById::get)
                    .filter(Objects::nonNull)
                    .toList();
            // A route is dropped if its outer portal or any path portal id is unknown. Silently
            // shortening the path would produce a different variant.
            if (outer == null || listenerPath.size() != route.listenerPathPortalIds().size()) continue;
            // The pre-score is the insertion order, so the fixture order acts as the ranking
            // input.
            ExteriorPortalWork work = new ExteriorPortalWork(outer, listenerPath, fixtureVariantIds.size());
            rawWorks.add(work);
            fixtureVariantIds.put(work, route.variantId());
        }
        MultipathPortalDiagnostics.Collector diagnostics = MultipathPortalDiagnostics.collector(false);
        CanonicalExteriorResolution resolution = canonicalizeExteriorWorks(request,
                List.copyOf(portalsById.values()), List.copyOf(rawWorks), new Counter(), diagnostics);
        MultipathPortalDiagnostics.Counters counters = diagnostics.snapshotWithoutCandidates().counters();
        ArrayList<CanonicalPassageProbe> passages = new ArrayList<>();
        ArrayList<String> retainedFallbackVariantIds = new ArrayList<>();
        ArrayList<String> retainedFallbackReasons = new ArrayList<>();
        for (CanonicalExteriorWork group : resolution.groups()) {
            CanonicalPassage canonical = group.passage();
            if (canonical == null) {
                for (ExteriorPortalWork variant : group.variants()) {
                    retainedFallbackVariantIds.add(fixtureVariantIds.get(variant));
                    retainedFallbackReasons.add(group.groupingReason());
                }
                continue;
            }
            PortalComponent inside = canonical.insideMouth();
            PortalComponent outside = canonical.outsideMouth();
            List<String> rawRouteVariantIds = group.variants().stream()
                    .map(fixtureVariantIds::get)
                    .toList();
            List<ExteriorPortalWork> rankedProof = rankedProofVariants(group);
            CanonicalProofSelection<String> proofSelection = selectCanonicalProofVariant(
                    rankedProof,
                    proofBudget,
                    (ignored, scheduled) -> {
                    },
                    work -> {
                        String fixtureId = fixtureVariantIds.get(work);
                        return authorizedProofVariantIds.contains(fixtureId) ? fixtureId : null;
                    });
            passages.add(new CanonicalPassageProbe(inside.stableId(), outside.stableId(),
                    canonical.structuralId(), canonical.areaEstimate(),
                    canonical.insideLocalPosition(),
                    semanticDomainAuthority(request.scene().acousticDomainKey()),
                    group.relevance().ownership(),
                    group.relevance().eligible(),
                    group.relevance().reason(),
                    group.relevance().ownershipAuthority(),
                    group.rawPortalIds(),
                    rawRouteVariantIds,
                    Math.max(0, group.variants().size() - 1),
                    rankedProof.stream().map(fixtureVariantIds::get).toList(),
                    proofSelection.attempted(),
                    proofSelection.avoided(),
                    proofSelection.selected()));
        }
        // Passages are sorted by mouth ids so the output order does not depend on group iteration
        // order.
        passages.sort(Comparator.comparing(CanonicalPassageProbe::insideMouthPortalId)
                .thenComparing(CanonicalPassageProbe::outsideMouthPortalId));
        return new CanonicalizationProbe(List.copyOf(passages), retainedFallbackVariantIds.size(),
                counters.canonicalAmbiguousGroups(), counters.canonicalClaimedLegacyDuplicatesSuppressed(),
                List.copyOf(retainedFallbackVariantIds), List.copyOf(retainedFallbackReasons));
    }

    static int maxBoundaryRequestsPerPairForTests() {
        return 2;
    }

    static List<String> stableBlockerOrderForTests(List<BlockerEvidence> blockers) {
        return deduplicateBlockerEvidence(blockers).stream()
                .sorted(Comparator.comparing(IndexedBlockerEvidence::evidence,
                        MultipathRouteSearch::compareBlockerEvidenceOrder))
                .map(value -> value.evidence().stableId())
                .toList();
    }

    static List<String> targetRelevantBlockerOrderForTests(AcousticScene scene, Vec3 worldTarget,
                                                           List<BlockerEvidence> blockers) {
        return retainBlockerEvidence(scene, worldTarget, blockers).stream()
                .map(value -> value.evidence().stableId())
                .toList();
    }

    static boolean skirtsBlockerForTests(AcousticScene scene, Vec3 from, Vec3 to,
                                         AcousticBlockRef blocker) {
        return skirtsBlocker(scene, from, to, blocker);
    }

    /**
     * The checks run in a fixed order, so the first failing condition names the stage. Reordering
     * them would change which stage is reported for inputs that fail several checks.
     */
    private static MultipathPortalDiagnostics.ClassifierStage
    classifierStage(boolean hasGeometry, boolean locallyCandidatePlane,
                    boolean bounded, boolean relievedSupport,
                    boolean parallelConstriction) {
        if (!hasGeometry) return MultipathPortalDiagnostics.ClassifierStage.EMPTY_COMPONENT;
        if (!locallyCandidatePlane) {
            return MultipathPortalDiagnostics.ClassifierStage.LOCAL_PLANE_NOT_CONSTRICTED;
        }
        if (!bounded) return MultipathPortalDiagnostics.ClassifierStage.INSUFFICIENT_SUPPORT;
        if (!relievedSupport) {
            return MultipathPortalDiagnostics.ClassifierStage
                    .INSUFFICIENT_RELIEVED_SUPPORT;
        }
        if (!parallelConstriction) {
            return MultipathPortalDiagnostics.ClassifierStage
                    .PARALLEL_PASSAGE_NOT_CONSTRICTED;
        }
        return MultipathPortalDiagnostics.ClassifierStage.ACCEPTED;
    }

    /**
     * With all four sides present the support qualifies; otherwise at least three relieved sides
     * are needed.
     */
    private static boolean relievedSupportQualified(boolean fourSided, int relievedSides) {
        return fourSided || relievedSides >= 3;
    }

    /**
     * Measures open area on the planes within two steps on either side of the portal, using a
     * footprint widened by one tile on every side. It returns the largest single-plane area. If
     * any of those planes has no indexed faces, it also samples the world directly and takes the
     * larger result.
     */
    private static ParallelPassageEvidence expandedParallelPassageArea(PortalPlaneKey plane,
                                                                       AcousticBlockRef reference,
                                                                       int minU, int maxU, int minV, int maxV,
                                                                       Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialFacesByPlane,
                                                                       MultipathStructuralTopologyCache.WorkSession structuralWork) {
        double best = 0.0;
        boolean missingParallelPlane = false;
        int observedParallelPlanes = 0;
        for (int offset : new int[]{-2, -1, 1, 2}) {
            PortalPlaneKey parallel = new PortalPlaneKey(plane.spaceId(), plane.axis(),
                    plane.coordinate() + offset);
            Map<PortalTileKey, List<OpeningFace>> spatialFaces = spatialFacesByPlane.get(parallel);
            if (spatialFaces == null) {
                missingParallelPlane = true;
                continue;
            }
            observedParallelPlanes++;
            double area = 0.0;
            for (int u = minU - 1; u < maxU + 1; u++) {
                for (int v = minV - 1; v < maxV + 1; v++) {
                    for (OpeningFace face : spatialFaces.getOrDefault(new PortalTileKey(u, v), List.of())) {
                        // Each face patch is clipped to the widened footprint [min-1, max+1], so a
                        // face spanning several tiles counts only its overlap. A face listed under
                        // more than one tile would be counted once per tile.
                        double width = Math.max(0.0,
                                Math.min(maxU + 1.0, face.patch().maxU()) - Math.max(minU - 1.0, face.patch().minU()));
                        double height = Math.max(0.0,
                                Math.min(maxV + 1.0, face.patch().maxV()) - Math.max(minV - 1.0, face.patch().minV()));
                        area += width * height;
                    }
                }
            }
            best = Math.max(best, area);
        }
        boolean fallbackSampled = false;
        if (missingParallelPlane) {
            fallbackSampled = true;
            best = Math.max(best, sampledParallelPassageArea(plane, reference, minU, maxU, minV, maxV,
                    structuralWork));
        }
        return new ParallelPassageEvidence(best, observedParallelPlanes, fallbackSampled);
    }

    private static double sampledParallelPassageArea(PortalPlaneKey plane, AcousticBlockRef reference,
                                                     int minU, int maxU, int minV, int maxV,
                                                     MultipathStructuralTopologyCache.WorkSession structuralWork) {
        Direction direction = switch (plane.axis()) {
            case X -> Direction.EAST;
            case Y -> Direction.UP;
            case Z -> Direction.SOUTH;
        };
        double best = 0.0;
        for (int offset : new int[]{-2, -1, 1, 2}) {
            // The minus one turns the plane index into the block on the negative side, whose
            // positive-direction face lies on that plane. This matches the rule in
            // PortalPlaneKey.create.
            int coordinate = plane.coordinate() + offset - 1;
            double area = 0.0;
            for (int u = minU - 1; u < maxU + 1; u++) {
                for (int v = minV - 1; v < maxV + 1; v++) {
                    BlockPos pos = switch (plane.axis()) {
                        case X -> new BlockPos(coordinate, u, v);
                        case Y -> new BlockPos(u, coordinate, v);
                        case Z -> new BlockPos(u, v, coordinate);
                    };
                    if (anyLocalPassage(new AcousticBlockRef(reference.space(), pos), direction,
                            structuralWork)) {
                        // Sampling counts each passable block face as one full unit of area. This
                        // result is coarser than the clipped patch areas from the indexed path.
                        area += 1.0;
                    }
                }
            }
            best = Math.max(best, area);
        }
        return best;
    }

    /**
     * Best-first label search from node 0 that keeps at most three non-dominated labels per node,
     * ranked by pathLabelComparator. Labels are dropped when dominated or pushed out of the top
     * three, so each node ends with its best few distinct routes. The search stops early once the
     * accepted-state budget is exceeded and reports that as exhausted.
     */
    private static PathResolution resolveListenerPaths(List<Node> nodes, List<GraphEdge> edges,
                                                       Map<OpeningFaceKey, PortalComponent> portalsByFace,
                                                       Settings settings,
                                                       int pathStateBudgetOverride) {
        ArrayList<List<GraphEdge>> adjacency = new ArrayList<>(nodes.size());
        ArrayList<List<PathLabel>> labelsByNode = new ArrayList<>(nodes.size());
        for (int index = 0; index < nodes.size(); index++) {
            adjacency.add(new ArrayList<>());
            labelsByNode.add(new ArrayList<>());
        }
        for (GraphEdge edge : edges) adjacency.get(edge.fromIndex()).add(edge);
        // The root label has infinite bottleneck area, so the first real throat always sets the
        // minimum. The hash seed is the FNV-1a 64-bit offset basis.
        PathLabel root = new PathLabel(0, null, null, null, 0.0, Double.POSITIVE_INFINITY,
                0, 0xcbf29ce484222325L ^ 0L);
        labelsByNode.getFirst().add(root);
        ArrayDeque<PathLabel> queue = new ArrayDeque<>();
        queue.add(root);
        int acceptedStates = 1;
        // A positive override wins. Otherwise the budget is twelve states per node (3 labels times
        // 4), never below the node count. For example, 10 nodes give a budget of 120.
        int stateBudget = pathStateBudgetOverride > 0
                ? pathStateBudgetOverride
                : Math.max(nodes.size(), nodes.size() * 3 * 4);
        Comparator<PathLabel> labelComparator = pathLabelComparator(settings);
        boolean exhausted = false;
        while (!queue.isEmpty()) {
            PathLabel current = queue.removeFirst();
            // Skip labels that were evicted from their node after being queued (identity check).
            boolean retainedCurrent = false;
            for (PathLabel retained : labelsByNode.get(current.nodeIndex())) {
                if (retained == current) {
                    retainedCurrent = true;
                    break;
                }
            }
            if (!retainedCurrent) continue;
            for (GraphEdge edge : adjacency.get(current.nodeIndex())) {
                // Self-loops and the immediate step back to the parent are skipped. Without this,
                // two-node ping-pong labels would fill the three slots. Longer cycles are left to
                // dominance pruning.
                if (edge.toIndex() == current.nodeIndex()) continue;
                if (current.parent() != null && edge.toIndex() == current.parent().nodeIndex()) continue;
                // An edge whose face has no portal counts as unconstrained, with infinite area, so
                // it never narrows the bottleneck.
                double throatArea = edgeThroatArea(edge.face(), portalsByFace);
                double bottleneck = Math.min(current.bottleneckArea(), throatArea);
                int bends = current.bends()
                        + pathBendIncrement(current.incomingWorldDirection(), edge.worldDirection());
                // FNV-1a style mixing of the face and the target node gives a deterministic
                // tie-breaker that depends on the whole route, not on queue order.
                long stableHash = current.stableHash() ^ edge.face().hashCode();
                stableHash *= 0x100000001b3L;
                stableHash ^= edge.toIndex();
                stableHash *= 0x100000001b3L;
                PathLabel candidate = new PathLabel(edge.toIndex(), current, edge.face(),
                        edge.worldDirection(), current.pathLength() + edge.length(),
                        bottleneck, bends, stableHash);
                List<PathLabel> retained = labelsByNode.get(edge.toIndex());
                boolean dominated = false;
                for (PathLabel existing : retained) {
                    if (dominates(existing, candidate)) {
                        dominated = true;
                        break;
                    }
                }
                if (dominated) continue;
                // Removal happens only after the dominance check passes, so a candidate never
                // evicts labels that dominate it. Evicted labels may still sit in the queue and
                // are skipped by the identity check when they come out.
                retained.removeIf(other -> dominates(candidate, other));
                retained.add(candidate);
                retained.sort(labelComparator);
                // If the new candidate sorts last among four, it is discarded at once. It is not
                // queued and does not count against the budget.
                if (retained.size() > 3) {
                    PathLabel removed = retained.removeLast();
                    if (removed == candidate) continue;
                }
                // Exceeding the budget clears the queue and abandons the remaining edges. Labels
                // already retained are kept, and the result is flagged as exhausted.
                if (++acceptedStates > stateBudget) {
                    exhausted = true;
                    queue.clear();
                    break;
                }
                queue.addLast(candidate);
            }
        }
        return new PathResolution(labelsByNode.stream().map(List::copyOf).toList(), exhausted);
    }

    /**
     * A label must be no worse in area, length and bends, within tolerances of 1e-8 and 1e-4.
     * Beyond that, it must either be strictly better in one of them or win the unsigned hash tie.
     * Equal labels therefore dominate only in one direction, and exact duplicates (equal hash)
     * dominate each other, so a duplicate candidate is rejected.
     */
    private static boolean dominates(PathLabel first, PathLabel second) {
        boolean noNarrower = first.bottleneckArea() + 1e-8 >= second.bottleneckArea();
        boolean noLonger = first.pathLength() <= second.pathLength() + 1e-4;
        boolean noMoreBends = first.bends() <= second.bends();
        if (!noNarrower || !noLonger || !noMoreBends) {
            return false;
        }
        boolean strictlyBetter = first.bottleneckArea() > second.bottleneckArea() + 1e-8
                || first.pathLength() + 1e-4 < second.pathLength()
                || first.bends() < second.bends();
        return strictlyBetter
                || Long.compareUnsigned(first.stableHash(), second.stableHash()) <= 0;
    }

    /**
     * Labels are ranked by descending pathResponse, then wider bottleneck, shorter length, fewer
     * bends, and finally the unsigned stable hash. This gives a total, deterministic order.
     */
    private static Comparator<PathLabel> pathLabelComparator(Settings settings) {
        return Comparator.comparingDouble((PathLabel label) -> pathResponse(label.bottleneckArea(),
                        label.pathLength(), label.bends(), settings))
                .reversed()
                .thenComparing(Comparator.comparingDouble(PathLabel::bottleneckArea).reversed())
                .thenComparingDouble(PathLabel::pathLength)
                .thenComparingInt(PathLabel::bends)
                .thenComparing((left, right) ->
                        Long.compareUnsigned(left.stableHash(), right.stableHash()));
    }

    /**
     * For example, area 4 with exponent 1 gives 1 - e^-1 ≈ 0.632. The area floor of 1e-8 keeps
     * zero-area throats positive. An infinite area, meaning no throat at all, counts as full
     * response. Each bend divides the result by a further 0.08, so 2 bends give a factor of
     * 1/1.16.
     */
    private static double pathResponse(double bottleneckArea, double pathLength, int bends,
                                       Settings settings) {
        double areaResponse = Double.isInfinite(bottleneckArea)
                ? 1.0
                : Math.pow(1.0 - Math.exp(-Math.max(1e-8, bottleneckArea) /
                4.0), settings.apertureAreaExponent());
        return areaResponse * Math.exp(-settings.apertureDistancePenalty() * pathLength)
                / (1.0 + bends * 0.08);
    }

    private static double edgeThroatArea(OpeningFaceKey face,
                                         Map<OpeningFaceKey, PortalComponent> portalsByFace) {
        PortalComponent portal = portalsByFace.get(face);
        return portal == null ? Double.POSITIVE_INFINITY : portal.area();
    }

    /**
     * Evidence for one blocker reported by the path sampler.
     *
     * <p>A missing {@code materialId} becomes {@code "unknown"} and negative
     * {@code lossContribution} values are clamped to {@code 0.0};
     * {@code worldHitPosition} is optional.</p>
     */
    public record BlockerEvidence(
        AcousticBlockRef ref,
        String materialId,
        double lossContribution,
        @Nullable Vec3 worldHitPosition
    )
    {
        public BlockerEvidence
        {
            // stableId is built from the block position and space only, so blockers in the same
            // cell share an id whatever their material.
            materialId = materialId == null ? "unknown" : materialId;
            lossContribution = Math.max(0.0D, lossContribution);
        }

        public String stableId()
        {
            BlockPos pos = this.ref.pos();
            return this.ref.space().acousticId() + ":blocker:" + pos.getX() + ":" +
                pos.getY() + ":" + pos.getZ();
        }
    }

    private record IndexedBlockerEvidence(BlockerEvidence evidence, int encounter) {
    }

	private record ResolvedAnchor(
		OpeningFace face,
		PathLabel label,
		double listenerPathLength,
		double bottleneckArea,
		double response)
	{
		/**
		 * Total ordering used to pick one anchor: higher response first, then larger bottleneck
		 * area, then shorter listener path. Each step has its own tolerance (1e-12, 1e-8, 1e-4),
		 * so values that differ by less than that count as a tie and fall through to the next
		 * step.
		 */
		boolean betterThan(@Nullable ResolvedAnchor other)
		{
			// A null means nothing has been chosen yet, so any anchor wins.
			if (other == null) return true;
			if (this.response > other.response + 1.0e-12D) return true;
			if (this.response + 1.0e-12D < other.response) return false;
			if (this.bottleneckArea > other.bottleneckArea + 1.0e-8D) return true;
			if (this.bottleneckArea + 1.0e-8D < other.bottleneckArea) return false;
			if (this.listenerPathLength + 1.0e-4D < other.listenerPathLength) return true;
			if (this.listenerPathLength > other.listenerPathLength + 1.0e-4D) return false;
			// The last tiebreak is an unsigned compare of the label hash. This makes the choice
			// deterministic regardless of candidate order. Two anchors with equal hashes both
			// return false, so neither replaces the other.
			return Long.compareUnsigned(this.label.stableHash(), other.label.stableHash()) < 0;
		}
	}

    /**
     * For each portal, picks the best path label among every opening face whose patch belongs to
     * that portal. A portal with no matching face is kept unchanged.
     */
    private static List<PortalComponent> preferResolvedPaths(Request request,
                                                             List<PortalComponent> portals,
                                                             Map<OpeningFaceKey, PortalComponent> portalsByFace,
                                                             List<OpeningFace> openingFaces,
                                                             List<Node> nodes,
                                                             List<List<PathLabel>> labelsByNode,
                                                             Settings settings) {
        Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialFacesByPlane = indexFacesByPlaneAndTile(openingFaces);
        ArrayList<PortalComponent> resolved = new ArrayList<>(portals.size());
        for (PortalComponent portal : portals) {
            ResolvedAnchor best = null;
            Set<PortalPatch> portalPatches = Set.copyOf(portal.patches());
            LinkedHashSet<OpeningFace> portalFaces = new LinkedHashSet<>();
            Map<PortalTileKey, List<OpeningFace>> spatialFaces = spatialFacesByPlane.getOrDefault(portal.plane(), Map.of());
            for (PortalPatch patch : portal.patches()) {
                PortalTileKey tile = PortalTileKey.from(patch);
                // A patch centered near a tile edge may be indexed in the neighbouring tile, so
                // the 3x3 block of tiles around it is searched. The patch membership check below
                // drops faces that are only nearby.
                for (int deltaU = -1; deltaU <= 1; deltaU++) {
                    for (int deltaV = -1; deltaV <= 1; deltaV++) {
                        portalFaces.addAll(spatialFaces.getOrDefault(tile.offset(deltaU, deltaV), List.of()));
                    }
                }
            }
            for (OpeningFace face : portalFaces) {
                if (!portalPatches.contains(face.patch())) {
                    continue;
                }
                Node node = nodes.get(face.nodeIndex());
                List<PathLabel> labels = labelsByNode.get(face.nodeIndex());
                // A node with no recorded labels still gets one path, rebuilt from its parent
                // chain.
                if (labels.isEmpty()) {
                    labels = List.of(fifoPathLabel(face.nodeIndex(), nodes, portalsByFace));
                }
                for (PathLabel label : labels) {
                    double listenerPath = label.pathLength() + node.worldCenter().distanceTo(face.worldPosition());
                    // A path can be no wider than the portal it ends at.
                    double bottleneck = Math.min(portal.area(), label.bottleneckArea());
                    double response = pathResponse(bottleneck, listenerPath, label.bends(), settings);
                    ResolvedAnchor candidate = new ResolvedAnchor(face, label, listenerPath, bottleneck, response);
                    if (candidate.betterThan(best)) {
                        best = candidate;
                    }
                }
            }
            resolved.add(best == null ? portal : resolvePortalPath(request, portal, best, nodes));
        }
        return List.copyOf(resolved);
    }

    /**
     * Like preferResolvedPaths, but uses only the face reached from the portal's representative
     * node, with its parent-chain path. Only the exact tile of each patch is searched here.
     */
    private static List<PortalComponent> preferRepresentativeFifoPaths(Request request,
                                                                       List<PortalComponent> portals,
                                                                       Map<OpeningFaceKey, PortalComponent> portalsByFace,
                                                                       List<OpeningFace> openingFaces,
                                                                       List<Node> nodes,
                                                                       Settings settings) {
        Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> spatialFacesByPlane = indexFacesByPlaneAndTile(openingFaces);
        ArrayList<PortalComponent> resolved = new ArrayList<>(portals.size());
        for (PortalComponent portal : portals) {
            OpeningFace representative = null;
            Set<PortalPatch> portalPatches = Set.copyOf(portal.patches());
            Map<PortalTileKey, List<OpeningFace>> spatialFaces = spatialFacesByPlane.getOrDefault(portal.plane(), Map.of());
            for (PortalPatch patch : portal.patches()) {
                for (OpeningFace face : spatialFaces.getOrDefault(PortalTileKey.from(patch), List.of())) {
                    if (face.nodeIndex() == portal.representativeNodeIndex() && portalPatches.contains(face.patch())) {
                        representative = face;
                        break;
                    }
                }
                if (representative != null) {
                    break;
                }
            }
            if (representative == null) {
                resolved.add(portal);
                continue;
            }
            PathLabel label = fifoPathLabel(representative.nodeIndex(), nodes, portalsByFace);
            Node node = nodes.get(representative.nodeIndex());
            double listenerPath = label.pathLength() + node.worldCenter().distanceTo(representative.worldPosition());
            double bottleneck = Math.min(portal.area(), label.bottleneckArea());
            ResolvedAnchor anchor = new ResolvedAnchor(
                    representative,
                    label,
                    listenerPath,
                    bottleneck,
                    pathResponse(bottleneck, listenerPath, label.bends(), settings));
            resolved.add(resolvePortalPath(request, portal, anchor, nodes));
        }
        return List.copyOf(resolved);
    }

    private static Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> indexFacesByPlaneAndTile(List<OpeningFace> faces) {
        Map<PortalPlaneKey, Map<PortalTileKey, List<OpeningFace>>> result = new HashMap<>();
        for (OpeningFace face : faces) {
            result.computeIfAbsent(face.key().plane(), ignored -> new HashMap<>())
                    .computeIfAbsent(PortalTileKey.from(face.patch()), ignored -> new ArrayList<>())
                    .add(face);
        }
        return result;
    }

    private static Map<OpeningFaceKey, PortalComponent> indexPortalsByFace(List<PortalComponent> portals) {
        Map<OpeningFaceKey, PortalComponent> result = new HashMap<>();
        for (PortalComponent portal : portals) {
            for (PortalPatch patch : portal.patches()) {
                result.put(new OpeningFaceKey(portal.plane(), patch), portal);
            }
        }
        return result;
    }

    private static PathLabel fifoPathLabel(int nodeIndex, List<Node> nodes, Map<OpeningFaceKey, PortalComponent> portalsByFace) {
        ArrayDeque<Integer> chain = new ArrayDeque<>();
        // Walks parent links up to the root, which has a negative parentIndex; addFirst leaves the
        // chain ordered root first, so labels are rebuilt from the root down to nodeIndex.
        for (int currentIndex = nodeIndex; currentIndex >= 0; currentIndex = nodes.get(currentIndex).parentIndex()) {
            chain.addFirst(currentIndex);
        }
        // Stable hash is FNV-style: seeded with the 64-bit offset basis, mixed with the 64-bit prime
        PathLabel label = new PathLabel(chain.removeFirst(), null, null, null, 0.0D, Double.POSITIVE_INFINITY, 0, -3750763034362895579L);
        while (!chain.isEmpty()) {
            int childIndex = chain.removeFirst();
            Node child = nodes.get(childIndex);
            Node parent = nodes.get(child.parentIndex());
            Vec3 delta = child.worldCenter().subtract(parent.worldCenter());
            // Two nodes sharing a center would give a zero-length delta, and normalizing it would
            // divide by zero, so the direction becomes zero instead.
            Vec3 worldDirection = delta.lengthSqr() <= 1.0E-12 ? Vec3.ZERO : delta.normalize();
            OpeningFaceKey incoming = child.incomingFace();
            double bottleneck = incoming == null
                    ? label.bottleneckArea()
                    : Math.min(label.bottleneckArea(), edgeThroatArea(incoming, portalsByFace));
            // Only edges that cross an opening face change the hash, so moves inside one component
            // leave it unchanged and equal face sequences hash equally.
            long stableHash = incoming == null
                    ? label.stableHash()
                    : (label.stableHash() ^ incoming.hashCode()) * 1099511628211L;
            label = new PathLabel(childIndex, label, incoming, worldDirection, child.pathLength(), bottleneck, child.bends(), stableHash);
        }
        return label;
    }

    private static PortalComponent resolvePortalPath(Request request,
                                                     PortalComponent portal,
                                                     ResolvedAnchor anchor,
                                                     List<Node> nodes) {
        OpeningFace face = anchor.face();
        Vec3 world = request.scene().toWorldPosition(face.ref(), portal.localPosition());
        Direction normal = face.direction();
        LinkedHashSet<String> spaces = new LinkedHashSet<>();
        // Collects the spaces along the path from the anchor back to the root, then the spaces on
        // both sides of the face. Insertion order keeps the first time each space is seen.
        for (PathLabel label = anchor.label(); label != null; label = label.parent()) {
            spaces.add(nodes.get(label.nodeIndex()).ref().space().acousticId());
        }
        spaces.add(face.fromSpace());
        spaces.add(face.toSpace());
        return new PortalComponent(portal.stableId(), face.ref(), portal.plane(), portal.localPosition(), world, normal,
                portal.area(), anchor.listenerPathLength(), request.scene().toWorldPosition(face.ref(), face.localPosition()),
                face.localPosition(), face.nodeIndex(), portal.minU(), portal.maxU(), portal.minV(), portal.maxV(),
                portal.patches(), portal.boundarySpaces(), List.copyOf(spaces), anchor.label());
    }

    /**
     * Builds the chain of portals from the source entry back toward the listener. Each portal is
     * listed once, and two consecutive portals forming the same physical throat collapse into the
     * later one.
     */
    private static List<PortalComponent> listenerPathPortals(Request request,
                                                             PortalComponent sourceEntry,
                                                             Map<OpeningFaceKey, PortalComponent> portalsByFace) {
        ArrayList<PortalComponent> path = new ArrayList<>();
        LinkedHashSet<String> retainedIds = new LinkedHashSet<>();
        path.add(sourceEntry);
        retainedIds.add(sourceEntry.stableId());
        for (PathLabel label = sourceEntry.pathLabel(); label != null; label = label.parent()) {
            OpeningFaceKey incoming = label.incomingFace();
            if (incoming == null) {
                continue;
            }
            PortalComponent portal = portalsByFace.get(incoming);
            if (portal == null || retainedIds.contains(portal.stableId())) {
                continue;
            }
            // The earlier entry is replaced, not kept, so one opening seen from both of its sides
            // counts once.
            if (samePhysicalThroat(request, path.get(path.size() - 1), portal)) {
                retainedIds.remove(path.get(path.size() - 1).stableId());
                path.set(path.size() - 1, portal);
                retainedIds.add(portal.stableId());
            } else {
                path.add(portal);
                retainedIds.add(portal.stableId());
            }
        }
        return List.copyOf(path);
    }

    /**
     * Two portals are one throat when their areas match and either their patches are equal on
     * neighbouring planes in one space, or, across spaces, their centers, normals and patch
     * outlines agree in world space within the tolerance.
     */
    private static boolean samePhysicalThroat(Request request, PortalComponent first, PortalComponent second) {
        if (Math.abs(first.area() - second.area()) > 1.0E-8) {
            return false;
        }
        boolean adjacentLocalFaces = first.plane().spaceId().equals(second.plane().spaceId())
                && first.plane().axis() == second.plane().axis()
                && Math.abs(first.plane().coordinate() - second.plane().coordinate()) == 1
                && first.patches().equals(second.patches());
        if (adjacentLocalFaces) {
            return true;
        }
        if (first.plane().spaceId().equals(second.plane().spaceId())) {
            return false;
        }
        double tolerance = 0.0016D;
        if (first.worldPosition().distanceToSqr(second.worldPosition()) > tolerance * tolerance) {
            return false;
        }
        try {
            Vec3 firstNormal = request.scene().toWorldDirection(first.ref(), new Vec3(first.localNormal().step()));
            Vec3 secondNormal = request.scene().toWorldDirection(second.ref(), new Vec3(second.localNormal().step()));
            if (firstNormal.lengthSqr() <= 1.0E-12 || secondNormal.lengthSqr() <= 1.0E-12
                    || Math.abs(firstNormal.normalize().dot(secondNormal.normalize())) < 1.0D - tolerance) {
                return false;
            }
            return patchGeometryCoveredInWorld(request, first, second, tolerance)
                    && patchGeometryCoveredInWorld(request, second, first, tolerance);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Samples each source patch at its four corners and its center, and requires every sample to
     * land inside some target patch. The test is run in both directions so neither portal merely
     * contains the other.
     */
    private static boolean patchGeometryCoveredInWorld(Request request,
                                                       PortalComponent source,
                                                       PortalComponent target,
                                                       double tolerance) {
        for (PortalPatch patch : source.patches()) {
            double[][] samples = {
                    {patch.minU(), patch.minV()},
                    {patch.minU(), patch.maxV()},
                    {patch.maxU(), patch.minV()},
                    {patch.maxU(), patch.maxV()},
                    {patch.centerU(), patch.centerV()}
            };
            for (double[] sample : samples) {
                Vec3 sourceLocal = portalLocalPoint(source.plane(), sample[0], sample[1]);
                Vec3 world = request.scene().toWorldPosition(portalSpaceId(source), sourceLocal);
                Vec3 targetLocal = world == null ? null : request.scene().toLocalPosition(portalSpaceId(target), world);
                if (targetLocal == null || !portalContains(target, targetLocal, tolerance)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean portalContains(PortalComponent portal, Vec3 localPoint, double tolerance) {
        if (Math.abs(axisValue(localPoint, portal.plane().axis()) - portal.plane().coordinate()) > tolerance) {
            return false;
        }
        // u and v follow the plane axis: for X, u is y and v is z; for Y, u is x and v is z; for
        // Z, u is x and v is y.
        double u = switch (portal.plane().axis()) {
            case X -> localPoint.y;
            case Y, Z -> localPoint.x;
        };
        double v = switch (portal.plane().axis()) {
            case X -> localPoint.z;
            case Y -> localPoint.z;
            case Z -> localPoint.y;
        };
        return portal.patches().stream().anyMatch(patch ->
                u >= patch.minU() - tolerance && u <= patch.maxU() + tolerance
                        && v >= patch.minV() - tolerance && v <= patch.maxV() + tolerance);
    }

    /**
     * Returns the absolute cosine between the portal normal and the direction to the source. It
     * gives 1 when the source sits on the portal center and 0 when the source cannot be mapped
     * into the portal's space.
     */
    private static double sourceAlignment(Request request, PortalComponent portal) {
        Vec3 sourceLocal = request.scene().toLocalPosition(portalSpaceId(portal), request.sourcePosition());
        if (sourceLocal == null) {
            return 0.0D;
        }
        Vec3 delta = sourceLocal.subtract(portal.localPosition());
        if (delta.lengthSqr() <= 1.0E-12D) {
            return 1.0D;
        }
        return Math.abs(delta.normalize().dot(new Vec3(portal.localNormal().step())));
    }

    /**
     * Groups exterior works that end at the same unambiguous mouth pair into one canonical work.
     * Works that are unpaired or ambiguous fall back to the legacy path, unless a canonical group
     * has already claimed them uniquely.
     */
    private static CanonicalExteriorResolution canonicalizeExteriorWorks(
            Request request,
            List<PortalComponent> portals,
            List<ExteriorPortalWork> rawWorks,
            Counter rejections,
            MultipathPortalDiagnostics.Collector diagnostics) {
        Map<PortalPlaneKey, Map<PortalTileKey, List<PortalComponent>>> index = indexPortalsByPlaneAndTile(portals);
        LinkedHashMap<String, PortalComponent> arrivals = new LinkedHashMap<>();
        for (ExteriorPortalWork work : rawWorks) {
            PortalComponent arrival = work.routePortals().getLast();
            // putIfAbsent keeps the first work's arrival for each id, so the order of rawWorks
            // decides which instance is used.
            arrivals.putIfAbsent(arrival.stableId(), arrival);
        }
        MouthPairResolution pairResolution = resolveMouthPairs(arrivals.values(), index);
        Map<String, MouthPair> proposed = pairResolution.proposed();
        Set<String> ambiguousArrivals = pairResolution.ambiguousArrivals();
        Set<String> ambiguousPairs = pairResolution.ambiguousPairs();
        LinkedHashMap<String, MutableCanonicalGroup> canonicalGroups = new LinkedHashMap<>();
        ArrayList<LegacyFallbackWork> fallbackWorks = new ArrayList<>();
        for (ExteriorPortalWork work : rawWorks) {
            PortalComponent arrival = work.routePortals().getLast();
            MouthPair pair = proposed.get(arrival.stableId());
            boolean ambiguous = ambiguousArrivals.contains(arrival.stableId())
                    || pair != null && ambiguousPairs.contains(pair.stableKey());
            if (pair != null && !ambiguous) {
                MutableCanonicalGroup group = canonicalGroups.computeIfAbsent(pair.stableKey(), ignored -> new MutableCanonicalGroup(pair));
                group.variants.add(work);
            } else {
                fallbackWorks.add(new LegacyFallbackWork(work, ambiguous));
            }
        }
        ArrayList<CanonicalExteriorWork> groups = new ArrayList<>(canonicalGroups.size() + fallbackWorks.size());
        CanonicalEvidenceClaims claims = new CanonicalEvidenceClaims();
        int collapsed = 0;
        int acceptedCanonicalGroups = 0;
        for (MutableCanonicalGroup mutable : canonicalGroups.values()) {
            CanonicalPassage passage = canonicalPassage(request, mutable.pair);
            ExteriorRelevance relevance = classifyCanonicalExteriorRelevance(request, passage);
            if (!relevance.eligible()) {
                recordExteriorRelevanceRejection(rejections, relevance.reason());
                continue;
            }
            List<ExteriorPortalWork> variants = List.copyOf(mutable.variants);
            LinkedHashSet<String> rawPortalIds = new LinkedHashSet<>();
            LinkedHashSet<String> rawRouteVariantIds = new LinkedHashSet<>();
            rawPortalIds.add(passage.insideMouth().stableId());
            rawPortalIds.add(passage.outsideMouth().stableId());
            for (ExteriorPortalWork variant : variants) {
                variant.routePortals().stream().map(PortalComponent::stableId).forEach(rawPortalIds::add);
                rawRouteVariantIds.add(variant.variantId());
            }
            // A group of n variants counts as n - 1 collapsed works.
            collapsed += Math.max(0, variants.size() - 1);
            acceptedCanonicalGroups++;
            claims.claim(mutable.pair.stableKey(), mutable.pair, variants);
            groups.add(new CanonicalExteriorWork(
                    variants,
                    passage,
                    relevance,
                    variants.stream().mapToDouble(ExteriorPortalWork::preScore).min().orElse(0.0D),
                    passage.structuralId(),
                    "canonical_mouth_pair",
                    List.copyOf(rawPortalIds),
                    List.copyOf(rawRouteVariantIds)));
        }
        int legacyFallbacks = 0;
        int claimedLegacyDuplicatesSuppressed = 0;
        // Fallbacks are checked only after every canonical group has recorded its claims, so a
        // duplicate is suppressed no matter where it appears in rawWorks.
        for (LegacyFallbackWork fallback : fallbackWorks) {
            ExteriorPortalWork work = fallback.work();
            ExteriorRelevance relevance = classifyExteriorRelevance(request, work.portal(), work.routePortals());
            if (!relevance.eligible()) {
                recordExteriorRelevanceRejection(rejections, relevance.reason());
                continue;
            }
            CanonicalClaimDecision claim = claims.classify(work);
            if (claim == CanonicalClaimDecision.UNIQUELY_CLAIMED) {
                claimedLegacyDuplicatesSuppressed++;
                continue;
            }
            String reason;
            if (claim == CanonicalClaimDecision.SHARED_AMBIGUOUS) {
                reason = fallback.ambiguous()
                        ? "ambiguous_mouth_pair_legacy_fallback_shared_claim"
                        : "unpaired_legacy_fallback_shared_claim";
            } else {
                reason = fallback.ambiguous()
                        ? "ambiguous_mouth_pair_legacy_fallback_unclaimed"
                        : "unpaired_legacy_fallback_unclaimed";
            }
            groups.add(CanonicalExteriorWork.legacy(work, relevance, reason));
            legacyFallbacks++;
        }
        diagnostics.canonicalization(acceptedCanonicalGroups, collapsed, ambiguousArrivals.size() + ambiguousPairs.size(),
                legacyFallbacks, claimedLegacyDuplicatesSuppressed);
        return new CanonicalExteriorResolution(List.copyOf(groups));
    }

    private static final class MutableCanonicalGroup {
        private final MouthPair pair;
        private final ArrayList<ExteriorPortalWork> variants = new ArrayList<>();

        private MutableCanonicalGroup(MouthPair pair) {
            this.pair = pair;
        }
    }

    private record LegacyFallbackWork(ExteriorPortalWork work, boolean ambiguous) {
    }

    private enum CanonicalClaimDecision {
        UNCLAIMED,
        UNIQUELY_CLAIMED,
        SHARED_AMBIGUOUS
    }

    private record MouthPairResolution(
            Map<String, MouthPair> proposed,
            Set<String> ambiguousArrivals,
            Set<String> ambiguousPairs) {
    }

	/**
	 * Ownership decision for one canonical aperture, with the reason and the authority behind it.
	 */
	private record ExteriorRelevance(
		ExteriorOwnership ownership,
		boolean eligible,
		String reason,
		String canonicalRouteId,
		String ownershipAuthority
	) {}

	private record MouthMatch(
		PortalComponent opposing,
		OverlapFootprint overlap,
		int separation,
		double listenerPathDifference,
		double supportedArea
	) {}

	private record DominantMouthMatch(@Nullable MouthMatch match, boolean ambiguous) {}

    private record MouthPair(PortalComponent first, PortalComponent second, OverlapFootprint overlap, String stableKey) {
        // Orders the two mouths by stable id so the pair key does not depend on argument order.
        private static MouthPair of(PortalComponent first, PortalComponent second, OverlapFootprint overlap) {
            // Mouths with equal ids keep the argument order. Both branches then build the same
            // key.
            if (first.stableId().compareTo(second.stableId()) <= 0) {
                return new MouthPair(first, second, overlap, first.stableId() + "|" + second.stableId());
            }
            return new MouthPair(second, first, overlap, second.stableId() + "|" + first.stableId());
        }
    }

	/**
	 * Connected overlap of two mouths; the center is the area-weighted centroid of the intersection
	 * component, falling back to the middle of its bounds when the area is negligible.
	 */
	private record OverlapFootprint(double minU, double maxU, double minV, double maxV, double area, double coverage, double centerU, double centerV) {}

	private static MouthPairResolution resolveMouthPairs(Collection<PortalComponent> arrivals, Map<PortalPlaneKey, Map<PortalTileKey, List<PortalComponent>>> index) {
		Map<String, MouthPair> proposed = new HashMap<>();
		Set<String> ambiguousArrivals = new HashSet<>();
		for (PortalComponent arrival : arrivals) {
			List<MouthMatch> matches = opposingMouthMatches(arrival, index);
			DominantMouthMatch dominant = structurallyDominantMatch(matches);
			if (dominant.ambiguous()) {
				ambiguousArrivals.add(arrival.stableId());
				continue;
			}
			MouthMatch match = dominant.match();
			if (match == null) continue;
			DominantMouthMatch reciprocal = structurallyDominantMatch(opposingMouthMatches(match.opposing(), index));
			// A match is kept only when the opposing mouth's own best match points back at this
			// arrival; a one-sided or ambiguous reciprocal marks the arrival ambiguous.
			if (reciprocal.ambiguous() || reciprocal.match() == null || !reciprocal.match().opposing().stableId().equals(arrival.stableId())) {
				ambiguousArrivals.add(arrival.stableId());
				continue;
			}
			// Both arrivals of a mutual pair propose the same MouthPair under different keys;
			// MouthPair.of orders the mouths by stableId so the stableKey is identical and the
			// pair is counted once per mouth.
			proposed.put(arrival.stableId(), MouthPair.of(arrival, match.opposing(), match.overlap()));
		}

		// A mouth claimed by more than one pair makes all of those pairs ambiguous.
		Map<String, Set<String>> pairsByMouth = new HashMap<>();
		for (MouthPair pair : proposed.values()) {
			pairsByMouth.computeIfAbsent(pair.first().stableId(), ignored -> new LinkedHashSet<>()).add(pair.stableKey());
			pairsByMouth.computeIfAbsent(pair.second().stableId(), ignored -> new LinkedHashSet<>()).add(pair.stableKey());
		}
		Set<String> ambiguousPairs = new HashSet<>();
		// A mouth in two distinct pairs taints every pair that uses it, not just the weaker one.
		for (Set<String> pairIds : pairsByMouth.values()) if (pairIds.size() > 1) ambiguousPairs.addAll(pairIds);

		return new MouthPairResolution(Map.copyOf(proposed), Set.copyOf(ambiguousArrivals), Set.copyOf(ambiguousPairs));
	}

	private static Map<PortalPlaneKey, Map<PortalTileKey, List<PortalComponent>>> indexPortalsByPlaneAndTile(List<PortalComponent> portals) {
		Map<PortalPlaneKey, Map<PortalTileKey, List<PortalComponent>>> result = new HashMap<>();
		for (PortalComponent portal : portals) {
			Map<PortalTileKey, List<PortalComponent>> plane = result.computeIfAbsent(portal.plane(), ignored -> new HashMap<>());
			// Store each component once per tile.
			LinkedHashSet<PortalTileKey> tiles = new LinkedHashSet<>();
			for (PortalPatch patch : portal.patches()) tiles.add(PortalTileKey.from(patch));
			for (PortalTileKey tile : tiles) plane.computeIfAbsent(tile, ignored -> new ArrayList<>()).add(portal);
		}
		return result;
	}

	private static List<MouthMatch> opposingMouthMatches(PortalComponent arrival, Map<PortalPlaneKey, Map<PortalTileKey, List<PortalComponent>>> index) {
		LinkedHashSet<PortalComponent> nearby = new LinkedHashSet<>();
		// Offset 0 is skipped because a partner on the same plane can never pass the separation
		// check below.
		for (int offset = -2; offset <= 2; offset++) {
			if (offset == 0) continue;
			PortalPlaneKey plane = new PortalPlaneKey(arrival.plane().spaceId(), arrival.plane().axis(), arrival.plane().coordinate() + offset);
			Map<PortalTileKey, List<PortalComponent>> byTile = index.get(plane);
			if (byTile == null) continue;
			// Collect candidates from the 3x3 tile neighborhood of each patch.
			for (PortalPatch patch : arrival.patches()) {
				PortalTileKey tile = PortalTileKey.from(patch);
				// The 3x3 tile neighborhood catches patches whose centers fall in adjacent tiles
				// while their extents still overlap.
				for (int deltaU = -1; deltaU <= 1; deltaU++) for (int deltaV = -1; deltaV <= 1; deltaV++) {
					nearby.addAll(byTile.getOrDefault(tile.offset(deltaU, deltaV), List.of()));
				}
			}
		}

		ArrayList<MouthMatch> matches = new ArrayList<>();
		for (PortalComponent candidate : nearby) {
			// Candidates must face the opposite way.
			if (candidate.localNormal() != arrival.localNormal().getOpposite()) continue;
			int separation = Math.abs(candidate.plane().coordinate() - arrival.plane().coordinate());
			// Only planes one or two blocks away.
			if (separation < 1 || separation > 2) continue;
			// Listener path lengths may differ by at most the separation plus one.
			if (Math.abs(candidate.listenerPathLength() - arrival.listenerPathLength()) > separation + 1.0 + 0.0001) continue;
			OverlapFootprint overlap = connectedOverlap(arrival, candidate);
			// At least half of the smaller mouth must be covered by the connected overlap.
			if (overlap == null || overlap.coverage() + 0.0001 < 0.5) continue;
			matches.add(new MouthMatch(
				candidate,
				overlap,
				separation,
				Math.abs(candidate.listenerPathLength() - arrival.listenerPathLength()),
				Math.min(arrival.area(), candidate.area())
			));
		}
		// Sorting by semantics then stableId makes the first element the best candidate and keeps
		// the order deterministic.
		matches.sort(MultipathRouteSearch::compareMouthMatchOrder);
		return List.copyOf(matches);
	}

	private static DominantMouthMatch structurallyDominantMatch(List<MouthMatch> matches) {
		if (matches.isEmpty()) return new DominantMouthMatch(null, false);
		MouthMatch best = matches.getFirst();
		// Two equally ranked best candidates make the match ambiguous.
		if (matches.size() > 1 && compareMouthMatchSemantics(best, matches.get(1)) == 0) return new DominantMouthMatch(null, true);
		return new DominantMouthMatch(best, false);
	}

	private static int compareMouthMatchOrder(MouthMatch first, MouthMatch second) {
		int semantic = compareMouthMatchSemantics(first, second);
		return semantic != 0 ? semantic : first.opposing().stableId().compareTo(second.opposing().stableId());
	}

	private static int compareMouthMatchSemantics(MouthMatch first, MouthMatch second) {
		// Ranking is coverage first, then the nearer plane, then larger overlap area, larger
		// supported area, and finally smaller listener path difference; values within 0.0001 count
		// as equal.
		int coverage = compareHigherEvidence(first.overlap().coverage(), second.overlap().coverage(), 0.0001);
		if (coverage != 0) return coverage;
		int separation = Integer.compare(first.separation(), second.separation());
		if (separation != 0) return separation;
		int overlapArea = compareHigherEvidence(first.overlap().area(), second.overlap().area(), 0.0001);
		if (overlapArea != 0) return overlapArea;
		int supportedArea = compareHigherEvidence(first.supportedArea(), second.supportedArea(), 0.0001);
		if (supportedArea != 0) return supportedArea;
		return compareLowerEvidence(first.listenerPathDifference(), second.listenerPathDifference(), 0.0001);
	}

	private static int compareHigherEvidence(double first, double second, double tolerance) {
		// Returns -1 when the first value is greater, so sorting puts higher evidence first.
		if (first > second + tolerance) return -1;
		if (second > first + tolerance) return 1;
		return 0;
	}

	private static int compareLowerEvidence(double first, double second, double tolerance) {
		// Returns -1 when the first value is smaller, so sorting puts lower values first.
		if (first + tolerance < second) return -1;
		if (second + tolerance < first) return 1;
		return 0;
	}

	@Nullable
	private static OverlapFootprint connectedOverlap(PortalComponent first, PortalComponent second) {
		Map<PortalTileKey, List<PortalPatch>> secondByTile = new HashMap<>();
		for (PortalPatch patch : second.patches()) secondByTile.computeIfAbsent(PortalTileKey.from(patch), ignored -> new ArrayList<>()).add(patch);
		ArrayList<PortalPatch> intersections = new ArrayList<>();
		for (PortalPatch firstPatch : first.patches()) for (PortalTileKey tile : List.of(PortalTileKey.from(firstPatch))) {
			for (int deltaU = -1; deltaU <= 1; deltaU++) for (int deltaV = -1; deltaV <= 1; deltaV++) {
				for (PortalPatch secondPatch : secondByTile.getOrDefault(tile.offset(deltaU, deltaV), List.of())) {
					double minU = Math.max(firstPatch.minU(), secondPatch.minU());
					double maxU = Math.min(firstPatch.maxU(), secondPatch.maxU());
					double minV = Math.max(firstPatch.minV(), secondPatch.minV());
					double maxV = Math.min(firstPatch.maxV(), secondPatch.maxV());
					// Edge-only contact does not count; require a real two-dimensional overlap.
					if (maxU - minU > 0.0001 && maxV - minV > 0.0001) {
						intersections.add(new PortalPatch(minU, maxU, minV, maxV));
					}
				}
			}
		}
		if (intersections.isEmpty()) return null;
		List<List<PortalPatch>> components = connectedPatchComponents(intersections);
		// Zero or several disjoint intersection pieces yield no footprint, so a split overlap
		// never counts as one passage.
		if (components.size() != 1) return null;
		List<PortalPatch> component = components.getFirst();
		double area = component.stream().mapToDouble(PortalPatch::area).sum();
		double firstArea = first.patches().stream().mapToDouble(PortalPatch::area).sum();
		double secondArea = second.patches().stream().mapToDouble(PortalPatch::area).sum();
		// Coverage divides by the smaller mouth's patch area, so a small mouth fully inside a
		// large one scores 1.0; the floor avoids division by zero for empty patch lists.
		double denominator = Math.max(1.0e-8, Math.min(firstArea, secondArea));
		double minU = component.stream().mapToDouble(PortalPatch::minU).min().orElse(0);
		double maxU = component.stream().mapToDouble(PortalPatch::maxU).max().orElse(0);
		double minV = component.stream().mapToDouble(PortalPatch::minV).min().orElse(0);
		double maxV = component.stream().mapToDouble(PortalPatch::maxV).max().orElse(0);
		double weightedU = component.stream().mapToDouble(patch -> patch.centerU() * patch.area()).sum();
		double weightedV = component.stream().mapToDouble(patch -> patch.centerV() * patch.area()).sum();
		return new OverlapFootprint(
			minU,
			maxU,
			minV,
			maxV,
			area,
			Mth.clamp(area / denominator, 0.0, 1.0),
			area <= 1.0e-8 ? (minU + maxU) * 0.5 : weightedU / area,
			area <= 1.0e-8 ? (minV + maxV) * 0.5 : weightedV / area
		);
	}

	private static List<List<PortalPatch>> connectedPatchComponents(List<PortalPatch> patches) {
		Map<PortalTileKey, List<Integer>> byTile = new HashMap<>();
		for (int index = 0; index < patches.size(); index++) byTile.computeIfAbsent(PortalTileKey.from(patches.get(index)), ignored -> new ArrayList<>()).add(index);
		boolean[] used = new boolean[patches.size()];
		ArrayList<List<PortalPatch>> result = new ArrayList<>();
		for (int start = 0; start < patches.size(); start++) {
			if (used[start]) continue;
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			ArrayList<PortalPatch> component = new ArrayList<>();
			used[start] = true;
			queue.add(start);
			while (!queue.isEmpty()) {
				int current = queue.removeFirst();
				PortalPatch patch = patches.get(current);
				component.add(patch);
				PortalTileKey tile = PortalTileKey.from(patch);
				for (int deltaU = -1; deltaU <= 1; deltaU++) {
					for (int deltaV = -1; deltaV <= 1; deltaV++) {
						for (int other : byTile.getOrDefault(tile.offset(deltaU, deltaV), List.of())) {
							// Tile adjacency only narrows the candidates; patch.connected decides
							// whether two patches join one component.
							if (!used[other] && patch.connected(patches.get(other))) {
								used[other] = true;
								queue.addLast(other);
							}
						}
					}
				}
			}
			result.add(List.copyOf(component));
		}
		return List.copyOf(result);
	}

	private static CanonicalPassage canonicalPassage(Request request, MouthPair pair) {
		PortalComponent first = pair.first();
		PortalComponent second = pair.second();
		PortalComponent inside;
		PortalComponent outside;
		// The mouth with the shorter listener path is the inside mouth; within 0.0001 the smaller
		// stableId is used so the choice stays stable.
		if (first.listenerPathLength() + 0.0001 < second.listenerPathLength()) {
			inside = first;
			outside = second;
		} else if (second.listenerPathLength() + 0.0001 < first.listenerPathLength()) {
			inside = second;
			outside = first;
		} else if (first.stableId().compareTo(second.stableId()) <= 0) {
			inside = first;
			outside = second;
		} else {
			inside = second;
			outside = first;
		}
		OverlapFootprint overlap = pair.overlap();
		Vec3 insideLocal = portalLocalPoint(inside.plane(), overlap.centerU(), overlap.centerV());
		Vec3 outsideLocal = portalLocalPoint(outside.plane(), overlap.centerU(), overlap.centerV());
		Vec3 insideWorld = request.scene().toWorldPosition(portalSpaceId(inside), insideLocal);
		Vec3 outsideWorld = request.scene().toWorldPosition(portalSpaceId(outside), outsideLocal);
		Vec3 localCenter = insideLocal.add(outsideLocal).scale(0.5);
		// The area estimate is capped by both mouths and the overlap and kept above 1.0e-8 so
		// later divisions stay finite.
		double areaEstimate = Math.max(1.0e-8, Math.min(overlap.area(), Math.min(inside.area(), outside.area())));
		String structuralId = structuralApertureId(inside, outside, overlap);
		return new CanonicalPassage(structuralId, inside, outside, insideLocal, outsideLocal, insideWorld, outsideWorld, localCenter, overlap, areaEstimate);
	}

	/**
	 * Identity of the aperture built from its space, axis, plane range and quantized overlap center.
	 */
	private static String structuralApertureId(PortalComponent inside, PortalComponent outside, OverlapFootprint overlap) {
		// Using the lower and higher plane makes the id independent of which mouth is inside.
		int lowPlane = Math.min(inside.plane().coordinate(), outside.plane().coordinate());
		int highPlane = Math.max(inside.plane().coordinate(), outside.plane().coordinate());
		// Quantizing to 1/1024 block keeps the id stable against tiny floating differences in the
		// overlap center.
		long anchorU = Math.round(overlap.centerU() * 1024.0);
		long anchorV = Math.round(overlap.centerV() * 1024.0);
		return inside.plane().spaceId() + ":aperture:" + inside.plane().axis().getName() + ":" + lowPlane + ":" + highPlane + ":" + anchorU + ":" + anchorV;
	}

	/**
	 * Versioned hash of a known semantic domain.
	 */
	private static String semanticDomainAuthority(AcousticDomainKey domain) {
		if (domain == null || !domain.known()) return "unknown_semantic_domain";
		// The hash is the domain key's hashCode, so this authority string is only as stable as
		// that method.
		return "semantic_domain_hash_v1:" + Integer.toUnsignedString(domain.hashCode(), 16);
	}

	private static ExteriorRelevance classifyCanonicalExteriorRelevance(Request request, CanonicalPassage passage) {
		ExteriorApertureContext context = request.exteriorContext();
		String routeId = canonicalRouteId(passage.structuralId());
		// The legacy marker keeps source-side compatibility.
		if ("*legacy_source_side*".equals(context.sourceSpaceId())) {
			return new ExteriorRelevance(
				ExteriorOwnership.SOURCE_SIDE,
				true,
				"legacy_source_side_compatibility",
				routeId,
				"legacy_compatibility_context"
			);
		}

		ListenerEnclosureContext enclosure = context.listenerEnclosure();
		// Only an enclosure that is both authoritative and authorized makes the passage a listener
		// ingress; this check comes before the source test, so it takes precedence.
		if (enclosure.authoritative() && enclosure.authorized()) {
			// An authoritative, authorized enclosure makes the inside mouth a listener ingress.
			return new ExteriorRelevance(
				ExteriorOwnership.LISTENER_INGRESS,
				true,
				"canonical_listener_ingress",
				routeId,
				"canonical_mouth_pair_and_listener_path"
			);
		}

		// Otherwise a source at or beyond the outside mouth owns the aperture.
		if (sourceOwnsOutsideMouth(request, passage)) {
			return new ExteriorRelevance(
				ExteriorOwnership.SOURCE_SIDE,
				true,
				"canonical_source_endpoint_outside_mouth",
				routeId,
				"current_source_endpoint_mouth_relationship"
			);
		}

		// No owner: the enclosure is unknown or the listener is not enclosed.
		if (!enclosure.authoritative()) {
			return new ExteriorRelevance(
				ExteriorOwnership.UNRELATED,
				false,
				"listener_enclosure_unknown",
				routeId,
				"canonical_mouth_pair_insufficient_endpoint_authority"
			);
		}
		return new ExteriorRelevance(
			ExteriorOwnership.UNRELATED,
			false,
			"listener_not_enclosed",
			routeId,
			"canonical_mouth_pair_no_current_endpoint_owner"
		);
	}

	private static boolean sourceOwnsOutsideMouth(Request request, CanonicalPassage passage) {
		// Source position in the outside mouth's space.
		Vec3 sourceLocal = request.scene().toLocalPosition(portalSpaceId(passage.outsideMouth()), request.sourcePosition());
		// A source that cannot be placed in the outside mouth's space, or has non-finite
		// coordinates, never owns the mouth.
		if (sourceLocal == null || !finite(sourceLocal)) return false;
		Direction.Axis axis = passage.outsideMouth().plane().axis();
		double insideCoordinate = passage.insideMouth().plane().coordinate();
		double outsideCoordinate = passage.outsideMouth().plane().coordinate();
		// The source must lie at or beyond the outside plane, on the side away from the inside mouth.
		double sourceCoordinate = axisValue(sourceLocal, axis);
		// The comparison direction follows which side of the inside plane the outside plane lies
		// on; 0.0001 tolerance admits a source exactly on the outside plane.
		return outsideCoordinate > insideCoordinate
			? sourceCoordinate >= outsideCoordinate - 0.0001
			: sourceCoordinate <= outsideCoordinate + 0.0001;
	}

	private static String canonicalRouteId(String canonicalApertureId) {
		return "exterior_aperture:" + canonicalApertureId;
	}

	/**
	 * Orders proof variants: the outside mouth first, then larger area, lower pre-score and stable id.
	 */
	private static List<ExteriorPortalWork> rankedProofVariants(CanonicalExteriorWork group) {
		// Without a passage the variants keep their incoming order.
		if (group.passage() == null) return group.variants();
		String outsideId = group.passage().outsideMouth().stableId();
		return group.variants().stream()
			.sorted(Comparator.<ExteriorPortalWork>comparingInt(work -> work.portal().stableId().equals(outsideId) ? 0 : 1)
				.thenComparing(Comparator.comparingDouble((ExteriorPortalWork work) -> work.portal().area()).reversed())
				.thenComparingDouble(ExteriorPortalWork::preScore)
				.thenComparing(work -> work.portal().stableId()))
			.toList();
	}

	private static <T> CanonicalProofSelection<T> selectCanonicalProofVariant(
		List<ExteriorPortalWork> variants,
		int attemptBudget,
		BiConsumer<ExteriorPortalWork, Boolean> observer,
		Function<ExteriorPortalWork, T> evaluator
	) {
		// A negative budget is treated as zero, so nothing is evaluated and every variant is
		// reported unscheduled.
		int boundedBudget = Math.max(0, attemptBudget);
		T selected = null;
		int attempted = 0;
		for (ExteriorPortalWork variant : variants) {
			// Once one evaluation returns non-null, or the budget is spent, later variants are
			// still passed to the observer but marked unscheduled and not evaluated.
			boolean scheduled = selected == null && attempted < boundedBudget;
			observer.accept(variant, scheduled);
			if (!scheduled) continue;
			attempted++;
			selected = evaluator.apply(variant);
		}
		// Avoided counts the variants never evaluated, and only when a selection was found; if
		// every attempt failed it stays 0. Example: 5 variants, success on the 2nd attempt, gives
		// attempted 2 and avoided 3.
		int avoided = selected == null ? 0 : Math.max(0, variants.size() - attempted);
		return new CanonicalProofSelection<>(selected, attempted, avoided);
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
			boolean constricted) {
	}

	// A portal is source-side when its boundary touches the source space; otherwise it only
	// counts as listener ingress when the route arrives in the listener's space.
	private static ExteriorRelevance classifyExteriorRelevance(
			Request request,
			PortalComponent outer,
			List<PortalComponent> routePortals) {
		ExteriorApertureContext context = request.exteriorContext();
		PortalComponent arrival = routePortals.getLast();
		// An "unknown" context id is replaced by a lookup at the endpoint position, which itself
		// may still yield "unknown".
		String sourceSpaceId = "unknown".equals(context.sourceSpaceId())
				? endpointSpaceId(request, request.sourcePosition())
				: context.sourceSpaceId();
		String listenerSpaceId = "unknown".equals(context.listenerSpaceId())
				? endpointSpaceId(request, request.listenerPosition())
				: context.listenerSpaceId();
		// The "*legacy_source_side*" marker forces source-side ownership regardless of boundary
		// spaces; the source check runs before the listener check, so a portal touching both
		// spaces is always classified source-side.
		if ("*legacy_source_side*".equals(context.sourceSpaceId())
				|| outer.boundarySpaces().contains(sourceSpaceId)) {
			return new ExteriorRelevance(
					ExteriorOwnership.SOURCE_SIDE,
					true,
					"source_side",
					outer.stableId(),
					"legacy_raw_boundary_classification");
		}
		// Only the arrival portal (last on the route) is tested against the listener space, not
		// the outer portal; callers must pass a non-empty route or getLast throws.
		if (!arrival.boundarySpaces().contains(listenerSpaceId)) {
			return new ExteriorRelevance(
					ExteriorOwnership.UNRELATED,
					false,
					"unrelated_boundary",
					outer.stableId(),
					"legacy_raw_boundary_classification");
		}
		ListenerEnclosureContext enclosure = context.listenerEnclosure();
		// Ingress routes share one canonical id per arrival portal, so different outer portals
		// reaching the listener through the same arrival group together.
		String canonicalId = "listener_ingress:" + arrival.stableId();
		// Listener ingress is eligible only when enclosure is both authoritative and authorized;
		// an unknown enclosure is still labeled ingress but rejected with its own reason so it is
		// counted separately.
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

	private static String endpointSpaceId(Request request, Vec3 position) {
		// Any failure resolving the block or its space, including unchecked errors, degrades to
		// "unknown" rather than aborting classification.
		try {
			return request.scene().blockAt(position).space().acousticId();
		} catch (Throwable ignored) {
			return "unknown";
		}
	}

	private static void recordExteriorRelevanceRejection(Counter rejections, String reason) {
		// Only rejection reasons are counted; eligible reasons such as "source_side" or
		// "listener_ingress" fall through to the empty default.
		switch (reason) {
			case "unrelated_boundary" -> rejections.portalRelevanceUnrelated++;
			case "listener_enclosure_unknown" -> rejections.portalRelevanceEnclosureUnknown++;
			case "listener_not_enclosed" -> rejections.portalRelevanceListenerOpen++;
			default -> {
			}
		}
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
			Request request) {
		// Convenience overload with no canonical passage; it records the grouping reason as
		// "legacy_raw_work".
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
		// With an empty listener path the portal stands in as its own arrival, and its own area
		// becomes the bottleneck.
		PortalComponent arrival = listenerPath.isEmpty() ? portal : listenerPath.getLast();
		// The bottleneck is the smallest portal area along the path, e.g. areas 4.0, 1.5 and 2.0
		// give 1.5.
		double bottleneck = listenerPath.stream().mapToDouble(PortalComponent::area)
				.min().orElse(portal.area());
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
		// The first evidence entry flagged representative supplies the raw portal id; with none,
		// the descriptor reports "unknown".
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
		// Faces are sorted by physical face key, then stable key, so patch order, the anchor
		// fallback and the first-face plane test are deterministic across runs.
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
			Vec3 worldOrigin = scene.toWorldPosition(face.acousticSpaceId(), localOrigin);
			Vec3 worldUPoint = scene.toWorldPosition(face.acousticSpaceId(), localOrigin.add(localU));
			Vec3 worldVPoint = scene.toWorldPosition(face.acousticSpaceId(), localOrigin.add(localV));
			// Projection is per face; a single face that cannot be mapped to world space makes the
			// whole descriptor unavailable rather than partial.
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
		// The constraint is first built with the unprojected anchor, the anchor is then snapped
		// onto the nearest patch, and the constraint is rebuilt around that projected point.
		ApertureMouthConstraint provisional = new ApertureMouthConstraint(
				component.structuralApertureId(),
				worldPatches,
				scene.toWorldPosition(component.acousticSpaceId(), component.listenerMouthAnchor()));
		ApertureMouthConstraint.Projection anchorProjection =
				provisional.projectLocal(component.listenerMouthAnchor());
		ApertureMouthConstraint constraint = provisional.withAnchor(anchorProjection.worldPosition());
		// The anchor normal comes from the face the anchor projected onto; if no face key matches,
		// the first sorted face is used.
		PhysicalApertureResolver.ResolvedFace anchorFace = faces.stream()
				.filter(value -> value.face().physicalFaceKey().equals(anchorProjection.patchKey()))
				.findFirst()
				.orElse(faces.getFirst());
		Vec3 anchorLocalNormal = new Vec3(anchorFace.listenerNormal().step());
		Vec3 anchorWorldNormal = scene.toWorldDirection(
				anchorFace.face().acousticSpaceId(), anchorLocalNormal);
		// A zero or near-zero world normal (squared length at most 1e-12) is treated as a failed
		// projection, since normalizing it would be meaningless.
		if (anchorWorldNormal == null || anchorWorldNormal.lengthSqr() <= 1.0E-12) {
			return PhysicalMouthDescriptor.unavailable("physical_surface_normal_projection_failed");
		}
		anchorWorldNormal = anchorWorldNormal.normalize();

		PhysicalApertureResolver.ResolvedFace first = faces.getFirst();
		// The surface counts as a single plane only if every face shares the space, axis,
		// coordinate within 1e-4 and listener normal of the first face.
		boolean singlePlane = faces.stream().allMatch(value ->
				value.face().acousticSpaceId().equals(first.face().acousticSpaceId())
						&& value.face().axis() == first.face().axis()
						&& Math.abs(value.face().coordinate() - first.face().coordinate()) <= 1.0E-4
						&& value.listenerNormal() == first.listenerNormal());
		// For multi-plane surfaces the axis, plane coordinate and surface normals are left null;
		// only the per-anchor normal is always set.
		Direction.Axis surfaceAxis = singlePlane ? first.face().axis() : null;
		Double surfacePlane = singlePlane ? first.face().coordinate() : null;
		Vec3 localSurfaceNormal = singlePlane ? new Vec3(first.listenerNormal().step()) : null;
		Vec3 worldSurfaceNormal = singlePlane
				? scene.toWorldDirection(first.face().acousticSpaceId(), localSurfaceNormal)
				: null;
		if (worldSurfaceNormal != null && worldSurfaceNormal.lengthSqr() > 1.0E-12) {
			worldSurfaceNormal = worldSurfaceNormal.normalize();
		} else if (singlePlane) {
			return PhysicalMouthDescriptor.unavailable("physical_surface_normal_projection_failed");
		}

		List<PhysicalMouthDescriptor.TransitionWitness> witnesses =
				topologySurfaceWitnesses(component, graph);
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

	private static List<PhysicalMouthDescriptor.TransitionWitness> topologySurfaceWitnesses(
			PhysicalApertureResolver.Component component,
			PhysicalGraphSnapshot graph) {
		// Node indices are assumed unique; a duplicate index would make toMap throw.
		Map<Integer, PhysicalNodeSnapshot> nodes = graph.nodes().stream()
				.collect(Collectors.toMap(PhysicalNodeSnapshot::index, value -> value));
		ArrayList<PhysicalMouthDescriptor.TransitionWitness> witnesses = new ArrayList<>();
		for (PhysicalApertureResolver.ResolvedFace resolved : component.faces().stream()
				.sorted(Comparator.comparing(value -> value.face().physicalFaceKey()))
				.toList()) {
			// A graph transition on the same face takes priority over a frontier; when several
			// match, the lowest stable key wins so the choice is deterministic.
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
				int oppositeIndex = snapshot.directionFromNode() == transition.firstNode()
						? transition.secondNode()
						: transition.firstNode();
				PhysicalNodeSnapshot oppositeNode = nodes.get(oppositeIndex);
				// Faces whose endpoint nodes are missing from the snapshot are skipped, so the
				// witness list can be shorter than the face list.
				if (directionNode == null || oppositeNode == null) {
					continue;
				}
				directionSide = sideIdentity(directionNode);
				oppositeSide = sideIdentity(oppositeNode);
				crossSpace = snapshot.crossSpace();
			} else {
				// Without a transition, a frontier supplies the far side as a candidate node not
				// yet in the graph; ties go to the lowest candidate key.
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
				// The face's directionFromNode decides which side the face direction points away
				// from, so the frontier's from node and the candidate swap roles accordingly.
				if (snapshot.directionFromNode() == frontier.fromNode()) {
					directionSide = fromSide;
					oppositeSide = candidateSide;
				} else {
					directionSide = candidateSide;
					oppositeSide = fromSide;
				}
				crossSpace = snapshot.crossSpace();
			}
			// The listener side is the one whose face direction matches the resolved listener
			// normal; the other side is treated as exterior.
			PhysicalMouthDescriptor.SideIdentity listener =
					snapshot.direction() == resolved.listenerNormal()
							? directionSide
							: oppositeSide;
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
			// The witness key joins face key, listener node key and exterior node key with "|",
			// e.g. "f1|n3|n7".
			String witnessKey = face.physicalFaceKey() + "|"
					+ listener.stableNodeKey() + "|" + exterior.stableNodeKey();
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

	static double physicalSurfacePatchOverlapArea(
			PhysicalMouthDescriptor.Patch first,
			PhysicalMouthDescriptor.Patch second) {
		// Patches in different spaces, on different axes, or with planes more than 1e-4 apart
		// never overlap.
		if (!first.acousticSpaceId().equals(second.acousticSpaceId())
				|| first.axis() != second.axis()
				|| Math.abs(first.coordinate() - second.coordinate()) > 1.0E-4) {
			return 0.0;
		}
		// Overlap extents are clamped at zero, so disjoint patches give area 0, e.g. U spans [0,2]
		// and [1,3] with V [0,1] and [0,1] give 1.0 × 1.0 = 1.0.
		double overlapU = Math.max(0.0, Math.min(first.maxU(), second.maxU())
				- Math.max(first.minU(), second.minU()));
		double overlapV = Math.max(0.0, Math.min(first.maxV(), second.maxV())
				- Math.max(first.minV(), second.minV()));
		return overlapU * overlapV;
	}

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
		// Bounds may be separated by up to 1e-4 and still count as touching, which absorbs
		// floating-point error at shared edges.
		if (overlapX < -1.0E-4 || overlapY < -1.0E-4
				|| overlapZ < -1.0E-4) {
			return false;
		}
		// Contact must extend along at least one dimension; a single shared corner point, with no
		// dimension over 1e-4, is not a connection.
		int positiveDimensions = (overlapX > 1.0E-4 ? 1 : 0)
				+ (overlapY > 1.0E-4 ? 1 : 0)
				+ (overlapZ > 1.0E-4 ? 1 : 0);
		// Parallel patches must also lie on the same plane; perpendicular patches only need to
		// meet along an edge.
		if (first.axis() == second.axis()) {
			return Math.abs(first.coordinate() - second.coordinate()) <= 1.0E-4
					&& positiveDimensions >= 1;
		}
		return positiveDimensions >= 1;
	}

	private static boolean portalOverlapsPhysicalMouth(
			PortalComponent portal,
			PhysicalApertureResolver.Component component) {
		for (PhysicalApertureResolver.ResolvedFace resolved : component.faces()) {
			PhysicalApertureResolver.Face face = resolved.face();
			// This uses a much tighter 1e-8 plane tolerance than the patch tests, and requires
			// strictly positive overlap in both U and V, so an edge contact does not count.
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

	/** One exterior variant together with its open-field proof. */
	private record QualifiedExteriorWork(
		CanonicalExteriorWork group,
		ExteriorPortalWork work,
		PortalOpenFieldProof proof)
	{
		private String evidenceId()
		{
			// The group key and the variant id are joined with "|" to name one variant inside its
			// group.
			return this.group.stableKey() + "|" + this.work.variantId();
		}
	}

    // Two routes share a passage when their arrival portals match, or lie close together in the
    // same space within one listener lobe.
    private static boolean sameFallbackPassage(
            QualifiedExteriorWork first,
            QualifiedExteriorWork second,
            Vec3 listener
    ) {
        PortalComponent firstArrival = first.work().routePortals().getLast();
        PortalComponent secondArrival = second.work().routePortals().getLast();
        if (firstArrival.stableId().equals(secondArrival.stableId())) return true;
        if (!portalSpaceId(firstArrival).equals(portalSpaceId(secondArrival))) return false;
        // Arrivals in the same space also count as one passage when they are at most 1.5 apart and
        // seen within 24 degrees of each other from the listener.
        return firstArrival.worldPosition().distanceTo(secondArrival.worldPosition()) <= ROUTE_LOBE_MAX_DISTANCE
                && angle(direction(listener, firstArrival.worldPosition()),
                        direction(listener, secondArrival.worldPosition())) <= ROUTE_LOBE_MAX_ANGLE_RADIANS;
    }

    /**
     * Two portals form one collar when they share a space and an axis, their plane coordinates are
     * at most about one block apart, and their area and U/V bounds agree within 1e-4.
     */
    private static boolean sameProofCollar(PortalComponent first, PortalComponent second) {
        return portalSpaceId(first).equals(portalSpaceId(second))
                && first.plane().axis() == second.plane().axis()
                && Math.abs(first.plane().coordinate() - second.plane().coordinate()) <= 1.0001d
                && Math.abs(first.area() - second.area()) <= 1.0e-4d
                && Math.abs(first.minU() - second.minU()) <= 1.0e-4d
                && Math.abs(first.maxU() - second.maxU()) <= 1.0e-4d
                && Math.abs(first.minV() - second.minV()) <= 1.0e-4d
                && Math.abs(first.maxV() - second.maxV()) <= 1.0e-4d;
    }

    @Nullable
    static PhysicalApertureDescriptor physicalDescriptor(
            Request request,
            PhysicalApertureResolver.Result physicalResult,
            @Nullable PhysicalApertureResolver.Component component,
            PhysicalMouthDescriptor physicalMouth
    ) {
        PhysicalApertureResolver.Diagnostics diagnostics = physicalResult == null
                ? PhysicalApertureResolver.Diagnostics.empty()
                : physicalResult.diagnostics();
        // No result gives "not requested". An available result with no component gives
        // "unassigned". Otherwise the resolver's own reason is passed through, and any reason
        // containing "ambiguous" sets the ambiguity flag.
        if (physicalResult == null || !physicalResult.available() || component == null) {
            String reason = physicalResult == null
                    ? "physical_solve_not_requested"
                    : physicalResult.available()
                    ? "physical_component_unassigned"
                    : physicalResult.reason();
            return PhysicalApertureDescriptor.unavailable(reason, diagnostics,
                    physicalResult != null && physicalResult.reason().contains("ambiguous"));
        }
        List<PhysicalCutFaceDescriptor> faces = new ArrayList<>();
        for (PhysicalApertureResolver.ResolvedFace face : component.faces()) {
            PhysicalApertureResolver.Face raw = face.face();
            Vec3 localU = raw.uVector();
            Vec3 localV = raw.vVector();
            faces.add(new PhysicalCutFaceDescriptor(raw.physicalFaceKey(), raw.acousticSpaceId(),
                    raw.axis(), raw.coordinate(), raw.minU(), raw.maxU(), raw.minV(), raw.maxV(),
                    raw.area(), face.listenerNormal(), raw.origin(), localU, localV));
        }
        // The faces are built first, but an unusable mouth still makes the whole descriptor
        // unavailable.
        if (physicalMouth == null || !physicalMouth.available()) {
            return PhysicalApertureDescriptor.unavailable(
                    physicalMouth == null ? "physical_mouth_unavailable"
                            : physicalMouth.unavailableReason(),
                    diagnostics, false);
        }
        List<Vec3> worldSamples = new ArrayList<>();
        for (Vec3 sample : component.exteriorAttachmentSamples()) {
            Vec3 world = request.scene().toWorldPosition(component.acousticSpaceId(), sample);
            // Samples that fail to project are skipped, so the world list can be shorter than the
            // local one.
            if (world != null) worldSamples.add(world);
        }
        Vec3 worldNormal = request.scene().toWorldDirection(
                component.acousticSpaceId(), component.effectiveNormal());
        if (worldNormal == null || worldNormal.lengthSqr() <= 1.0e-12d) {
            return PhysicalApertureDescriptor.unavailable(
                    "physical_effective_normal_projection_failed", diagnostics, false);
        }
        return new PhysicalApertureDescriptor(true,
                component.structuralApertureId(),
                physicalResult.reason().startsWith("finite")
                        ? "source_neutral_finite_collar_v1"
                        : "bounded_collision_shape_separator_v1",
                component.physicalArea(),
                "exact_physical_opening_area", true, component.cutCapacity(), List.copyOf(faces),
                component.axisDistribution(), component.listenerRegionId(),
                component.exteriorRegionId(), component.faces().size(),
                component.faces().size(), physicalMouth.localAnchor(), physicalMouth.worldAnchor(),
                component.effectiveNormal(), worldNormal.normalize(),
                component.exteriorAttachmentSamples(), List.copyOf(worldSamples),
                diagnostics.corridorNodes(), diagnostics.corridorTransitions(),
                diagnostics.candidateCutTransitions(),
                physicalResult.components().size(), diagnostics.frontierTouched(),
                diagnostics.solverBudgetExhausted(), false, "none", false, false,
                physicalMouth.constraint(), physicalMouth);
    }

    private static PortalOpenFieldProof portalOpenFieldProof(
            Request request, PortalComponent raw,
            MultipathStructuralTopologyCache.StructuralAuthority authority
    ) {
        long started = System.nanoTime();
        AcousticDomainKey domain = request.scene().acousticDomainKey();
        // The configured ray length is clamped to 32..512, and 256 is used when no config is
        // loaded. The value is also part of the cache key, so changing the setting makes older
        // entries unreachable.
        double maxExactLeg = SoundPhysicsMod.CONFIG == null ? 256.0
                : Mth.clamp(SoundPhysicsMod.CONFIG.propellerOutsideExposureRayLength
                        .get().doubleValue(), 32.0, 512.0);
        if (!domain.known()) {
            return recordPortalProof(request.scene(), new PortalOpenFieldProof(false, domain, -1, 0.0,
                    0, 0, 0, false, "unknown_domain", 0,
                    Math.max(0L, System.nanoTime() - started)));
        }
        // Prefer the cached physical mouth anchor when it projects into the world cleanly;
        // otherwise fall back to the portal's own position and normal.
        String proofSpaceId = portalSpaceId(raw);
        PhysicalApertureSetResolver.ProofAnchor proofAnchor = PhysicalApertureSetResolver.cachedProofAnchor(
                authority, semanticDomainAuthority(domain), proofSpaceId, raw.localPosition());
        // Until a physical anchor is accepted, the proof falls back to the portal's own world
        // position and axis normal.
        Vec3 proofWorldPosition = raw.worldPosition();
        Vec3 normal = null;
        if (proofAnchor != null) {
            Vec3 physicalWorld = request.scene().toWorldPosition(
                    proofAnchor.acousticSpaceId(), proofAnchor.localMouthAnchor());
            Vec3 physicalWorldNormal = request.scene().toWorldDirection(
                    proofAnchor.acousticSpaceId(), proofAnchor.localNormal());
            if (physicalWorld != null && physicalWorldNormal != null
                    && physicalWorldNormal.lengthSqr() > 1.0e-12d) {
                proofSpaceId = proofAnchor.acousticSpaceId();
                proofWorldPosition = physicalWorld;
                normal = physicalWorldNormal;
            } else {
                // An anchor that fails to project is dropped, so the proof runs as an ordinary
                // portal proof with raw.stableId as its cache id.
                proofAnchor = null;
            }
        }
        if (normal == null) {
            normal = request.scene().toWorldDirection(proofSpaceId, new Vec3(raw.localNormal().step()));
        }
        if (normal == null || normal.lengthSqr() <= 1.0e-12d) {
            return recordPortalProof(request.scene(), new PortalOpenFieldProof(false, domain, -1, 0.0,
                    0, 0, 0, false, "invalid_normal", 0,
                    Math.max(0L, System.nanoTime() - started)));
        }
        normal = normal.normalize();
        Vec3 proofNormal = normal;
        boolean physicalMouthProof = proofAnchor != null;
        // For a physical mouth, "away" is measured from the live listener. For a raw portal it is
        // measured from the portal's stored listener anchor.
        Vec3 awayFromListener = physicalMouthProof
                ? proofWorldPosition.subtract(request.listenerPosition())
                : raw.worldPosition().subtract(raw.listenerAnchorWorldPosition());
        double orientationDot = normal.dot(awayFromListener);
        // A physical-mouth proof is always treated as ambiguous, so its normal is never flipped
        // and both sides get probed. A listener sitting on the portal (away length near zero), or
        // a normal nearly perpendicular to the away vector, is ambiguous too.
        boolean orientationAmbiguous = physicalMouthProof
                || awayFromListener.lengthSqr() <= 1.0e-12d
                || Math.abs(orientationDot) < 1.0e-6d;
        long poseSignature = request.scene().relativePoseSignature(List.of(proofSpaceId));
        String cacheApertureId = physicalMouthProof
                ? proofAnchor.structuralApertureId()
                : raw.stableId();
        // Every pose and geometry field goes in as raw double bits, so two proofs share an entry
        // only when position and normal match exactly. For physical-mouth proofs the distance and
        // dot fields are pinned to 0.0, which keeps the key independent of where the listener
        // stands.
        PortalProofCacheKey cacheKey = new PortalProofCacheKey(authority,
                cacheApertureId, poseSignature,
                Double.doubleToLongBits(proofWorldPosition.x),
                Double.doubleToLongBits(proofWorldPosition.y),
                Double.doubleToLongBits(proofWorldPosition.z),
                Double.doubleToLongBits(normal.x), Double.doubleToLongBits(normal.y),
                Double.doubleToLongBits(normal.z),
                Double.doubleToLongBits(physicalMouthProof ? 0.0 : awayFromListener.lengthSqr()),
                Double.doubleToLongBits(physicalMouthProof ? 0.0 : orientationDot),
                orientationAmbiguous, Double.doubleToLongBits(maxExactLeg));
        PortalOpenFieldProof cached = PORTAL_PROOF_CACHE.get(cacheKey);
        if (cached != null) {
            // A hit reuses the stored verdict but is restamped with this call's elapsed time,
            // portal id and space.
            return recordPortalProof(request.scene(), cached.withCacheHit(
                    Math.max(0L, System.nanoTime() - started), raw.stableId(), proofSpaceId));
        }
        // The flip happens only after the cache lookup. The key stores the unflipped normal, so a
        // hit and a fresh probe agree on which side counts as positive.
        if (!orientationAmbiguous && orientationDot < 0.0) {
            normal = normal.scale(-1.0);
        }
        int logicalRays = 0;
        int physicalLegs = 0;
        int authorityFailures = 0;
        OpenFieldRayProbe.Result success = null;
        int successfulSide = 0;
        Vec3 successfulOrigin = Vec3.ZERO;
        Vec3 successfulDirection = Vec3.ZERO;
        double requiredClearDistance = OpenFieldRayProbe.boundedRequiredClearDistance(maxExactLeg);
        OpenFieldRayProbe.Settings probeSettings = new OpenFieldRayProbe.Settings(
                maxExactLeg, requiredClearDistance, 0, PORTAL_PROOF_DEPTH_WEIGHTS, 0.020d, 0.30d);
        long seedBase = ((long) cacheApertureId.hashCode()) << 32;
        // On each side, try the straight outward ray and three rays tilted around it; stop at the
        // first probe that finds a long clear leg.
        for (int side = 0; side < 2 && success == null; side++) {
            Vec3 outward = side == 0 ? normal : normal.scale(-1.0);
            // The first reference axis is world up, unless the outward direction is within about
            // 26 degrees of vertical (|y| ≥ 0.9). There the cross product would be near zero, so
            // world X is used instead.
            Vec3 tangentA = Math.abs(outward.y) < 0.9d
                    ? new Vec3(0.0d, 1.0d, 0.0d).cross(outward).normalize()
                    : new Vec3(1.0d, 0.0d, 0.0d).cross(outward).normalize();
            Vec3 tangentB = outward.cross(tangentA).normalize();
            for (int ray = 0; ray < 4 && success == null; ray++) {
                // Rays 1..3 are spread 120 degrees apart (0, 2π/3, 4π/3) around the outward axis.
                // Mixing 0.82 outward with 0.40 tangent gives a tilt of about atan(0.40/0.82),
                // roughly 26 degrees, before normalizing.
                double angle = ray == 0 ? 0.0 : (ray - 1) * Math.PI * 2.0 / 3.0;
                Vec3 direction = ray == 0 ? outward
                        : outward.scale(0.82d)
                                .add(tangentA.scale(Math.cos(angle) * 0.40d))
                                .add(tangentB.scale(Math.sin(angle) * 0.40d))
                                .normalize();
                // Every origin sits 0.08 in front of the anchor along the side being tried.
                // cachePhysicalMouthProof expects this same offset on either side of the mouth
                // anchor.
                Vec3 origin = proofWorldPosition.add(outward.scale(0.08d));
                logicalRays++;
                // The seed is unique per aperture, side and ray. The aperture hash fills the high
                // 32 bits, the side sits at bit 16, and the ray index uses the low bits. For
                // example, side 1 and ray 2 give seedBase ^ 0x10002.
                long seed = seedBase ^ ((long) side << 16) ^ ray;
                OpenFieldRayProbe.Result result = OpenFieldRayProbe.probe(
                        request.scene(), origin, direction, probeSettings, seed);
                physicalLegs += result.legsCast();
                authorityFailures += result.authorityFailures();
                if (result.successful()) {
                    success = result;
                    // The side is judged against proofNormal, the normal before any flip. A
                    // flipped normal that succeeds on side 0 still reports -1.
                    successfulSide = outward.dot(proofNormal) >= 0.0 ? 1 : -1;
                    successfulOrigin = origin;
                    successfulDirection = direction;
                }
            }
        }
        long elapsed = Math.max(0L, System.nanoTime() - started);
        PortalOpenFieldProof result = success == null
                ? new PortalOpenFieldProof(false, domain, -1, 0.0, logicalRays, physicalLegs,
                authorityFailures, false,
                physicalMouthProof ? "no_long_clear_leg_physical_mouth" : "no_long_clear_leg",
                0, elapsed)
                : new PortalOpenFieldProof(true, domain, success.successfulDepth(),
                success.contribution(), logicalRays, physicalLegs, authorityFailures,
                false, physicalMouthProof ? "authorized_physical_mouth" : "authorized",
                successfulSide, successfulOrigin, successfulDirection.normalize(),
                Math.min(success.clearDistance(), requiredClearDistance),
                raw.stableId(), proofSpaceId, elapsed);
        PORTAL_PROOF_CACHE.put(cacheKey, result);
        return recordPortalProof(request.scene(), result);
    }

    private static void cachePhysicalMouthProof(
            Request request,
            MultipathStructuralTopologyCache.StructuralAuthority authority,
            PhysicalMouthDescriptor mouth,
            PortalOpenFieldProof proof
    ) {
        // Only a depth-0 success (a direct clear leg) is copied into a mouth-keyed entry, and only
        // when the mouth itself is available.
        if (proof == null || !proof.authorized() || proof.successfulDepth() != 0
                || mouth == null || !mouth.available()) {
            return;
        }
        Vec3 world = mouth.worldAnchor();
        Vec3 normal = mouth.anchorWorldNormal();
        if (world == null || normal == null || normal.lengthSqr() <= 1.0e-12d) {
            return;
        }
        normal = normal.normalize();
        Vec3 expectedOrigin = world.add(normal.scale(0.08d));
        Vec3 alternateOrigin = world.add(normal.scale(-0.08d));
        // The proof must have started within 0.20 of the mouth's ±0.08 origin, and its direction
        // must lie within about 41 degrees of the mouth normal (|dot| ≥ 0.75). Otherwise the proof
        // is taken to belong to some other opening.
        if (Math.min(proof.proofOrigin().distanceTo(expectedOrigin),
                proof.proofOrigin().distanceTo(alternateOrigin)) > 0.20d) {
            return;
        }
        if (Math.abs(proof.successfulWorldDirection().normalize().dot(normal)) < 0.75d) {
            return;
        }
        // This has to stay identical to the clamp in portalOpenFieldProof, because the result
        // feeds the cache key.
        double maxExactLeg = SoundPhysicsMod.CONFIG == null ? 256.0
                : Mth.clamp(SoundPhysicsMod.CONFIG.propellerOutsideExposureRayLength
                .get().doubleValue(), 32.0, 512.0);
        long poseSignature = request.scene().relativePoseSignature(
                List.of(mouth.acousticSpaceId()));
        // This key must match the one portalOpenFieldProof builds for a physical-mouth anchor: the
        // aperture id, the mouth space pose, zeroed distance and dot, ambiguous set to true, and
        // the same clamped leg length. Any difference means the later lookup misses.
        PortalProofCacheKey key = new PortalProofCacheKey(authority,
                mouth.constraint() == null ? mouth.mouthFamilyId()
                        : mouth.constraint().structuralApertureId(),
                poseSignature, Double.doubleToLongBits(world.x),
                Double.doubleToLongBits(world.y), Double.doubleToLongBits(world.z),
                Double.doubleToLongBits(normal.x), Double.doubleToLongBits(normal.y),
                Double.doubleToLongBits(normal.z), Double.doubleToLongBits(0.0),
                Double.doubleToLongBits(0.0), true, Double.doubleToLongBits(maxExactLeg));
        PortalOpenFieldProof physical = new PortalOpenFieldProof(true, proof.domain(),
                proof.successfulDepth(), proof.confidence(), proof.logicalRaysTested(),
                proof.legsCast(), proof.authorityFailures(), proof.cacheHit(),
                "authorized_physical_mouth", proof.successfulSide(), proof.proofOrigin(),
                proof.successfulWorldDirection(), proof.successfulClearDistance(),
                mouth.selectedRawPortalId(), mouth.acousticSpaceId(), proof.elapsedNanos());
        PORTAL_PROOF_CACHE.put(key, physical);
    }

    /**
     * Every proof request, cached or fresh, is counted once. Timing is split between
     * sublevel-aware scenes and root scenes.
     */
    private static PortalOpenFieldProof recordPortalProof(AcousticScene scene, PortalOpenFieldProof result) {
        PORTAL_PROOF_REQUESTS.increment();
        if (result.cacheHit()) PORTAL_PROOF_CACHE_HITS.increment();
        PORTAL_PROOF_LOGICAL_RAYS.add(result.logicalRaysTested());
        PORTAL_PROOF_PHYSICAL_LEGS.add(result.legsCast());
        PORTAL_PROOF_AUTHORITY_FAILURES.add(result.authorityFailures());
        PORTAL_PROOF_ELAPSED_NANOS.add(result.elapsedNanos());
        boolean sable = scene.sceneInfo().sublevelAware();
        if (sable) {
            PORTAL_PROOF_SABLE_REQUESTS.increment();
            PORTAL_PROOF_SABLE_NANOS.add(result.elapsedNanos());
        } else {
            PORTAL_PROOF_ROOT_REQUESTS.increment();
            PORTAL_PROOF_ROOT_NANOS.add(result.elapsedNanos());
        }
        return result;
    }

    private static String ratio(long numerator, long denominator) {
        // A zero or negative denominator prints "0.000" instead of dividing.
        return denominator <= 0L ? "0.000"
                : String.format(Locale.ROOT, "%.3f", numerator / (double) denominator);
    }

    private enum MaterializationResult
    {
        CANDIDATE_READY,
        REQUEST_PROCESSED,
        PORTAL_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED
    }

    private static @Nullable Candidate evaluatePortal(
        Request request, PortalWork work, Counter rejections,
        MultipathPortalDiagnostics.Collector diagnostics)
    {
        PortalComponent portal = work.portal;
        List<PortalComponent> routePortals = work.routePortals;
        if(!request.settings().apertureEnabled())
        {
            rejections.apertureTopology++;
            return null;
        }
        PortalQualification qualification = qualifyPortal(request, work, diagnostics);
        // No eligible samples is counted as an ownership rejection, and samples with none attached
        // as a visibility rejection, so the diagnostics can tell these cases apart.
        if(qualification.eligibleSamples() <= 0)
        {
            rejections.ownership++;
            return null;
        }
        if(qualification.attachedSamples() <= 0)
        {
            rejections.sourceVisibility++;
            return null;
        }
        double ownedFraction = qualification.provisionalOwnership();
        // A route with no recovered samples is also rejected, even when its ownership value is
        // positive.
        if(ownedFraction <= 0.0D || qualification.recoveries().isEmpty())
        {
            rejections.ownership++;
            return null;
        }
        double visibleFraction = qualification.visibleFraction();
        double routeLength = qualification.meanRouteLength();
        double excessLength = qualification.meanExcessLength();
        double bendAngle = qualification.meanSourceBendAngle();
        double bottleneckArea = routePortals.stream().mapToDouble(PortalComponent::area)
            .min().orElse(portal.area());
        // Floors the area so the exponent below never sees zero and the response never becomes
        // exactly 0.
        bottleneckArea = Math.max(1.0E-8D, bottleneckArea);
        // Saturating area response: an area of 4 gives 1 - e^-1 ≈ 0.63 before the exponent is
        // applied, and large openings approach 1.
        double areaResponse = Math.pow(1.0D - Math.exp(-bottleneckArea / 4.0D),
            request.settings().apertureAreaExponent());
        double amplitude = Mth.clamp(
            qualification.meanSampleResponse() * Math.sqrt(visibleFraction) *
                areaResponse * request.settings().apertureGainScale(), 0.0D, 1.0D);
        // Openness is area/(area+2); an area of 2 gives 0.5, so with full visibility the cutoff is
        // 0.22 + 0.375 = 0.595.
        double openness = bottleneckArea / (bottleneckArea + 2.0D);
        double cutoff = Mth.clamp(0.22D + 0.75D * openness * Math.sqrt(visibleFraction),
            0.08D, 1.0D);
        // The normal and cell come from the last portal on the route, which is the one nearest the
        // listener.
        PortalComponent arrival = routePortals.getLast();
        Vec3 worldNormal = request.scene().toWorldDirection(portalSpaceId(arrival),
            new Vec3(arrival.localNormal().step()));
        if(worldNormal == null || worldNormal.lengthSqr() <= 1.0E-12D)
        {
            return null;
        }
        // Insertion order is kept and duplicates are dropped; more than one space marks the
        // candidate as crossing spaces.
        LinkedHashSet<String> spaces = new LinkedHashSet<>(portal.participatingSpaces());
        addEndpointSpace(request, request.sourcePosition(), spaces);
        addEndpointSpace(request, request.listenerPosition(), spaces);
        // A portal whose plane lies between the source and the listener gets a 3% score lift, so
        // among equal candidates it wins.
        double planePrior = ownsPortalCrossing(request, portal) ? 1.03D : 1.0D;
        double score = amplitude * Math.sqrt(ownedFraction) * planePrior;
        List<RouteThroat> routeThroats = routePortals.stream()
            .map(RouteThroat::from)
            .toList();
        int pathBends = portal.pathLabel() == null ? 0 : portal.pathLabel().bends();
        int sourceBends = qualification.recoveries().stream()
            .anyMatch(recovery -> recovery.attachmentKind() ==
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND) ? 1 : 0;
        return new Candidate(portal.stableId(), RouteClass.APERTURE, portalSpaceId(arrival),
            BlockPos.containing(arrival.localPosition()), arrival.localPosition(),
            arrival.worldPosition(), worldNormal.normalize(),
            new Vec3(arrival.localNormal().step()), portal.stableId(), null,
            List.copyOf(spaces), spaces.size() > 1, routeLength, excessLength,
            portal.area(), bottleneckArea, visibleFraction,
            pathBends + sourceBends, bendAngle, qualification.materialCrossings(),
            qualification.materials(), amplitude, cutoff, score, 0, ownedFraction,
            qualification.recoveries(), routeThroats);
    }

    private static boolean sampleCrossesPortal(Request request, PortalComponent portal, Vec3 emitter)
    {
        Vec3 emitterLocal = request.scene().toLocalPosition(portalSpaceId(portal), emitter);
        Vec3 listenerLocal = request.scene().toLocalPosition(
            portalSpaceId(portal), request.listenerPosition());
        if(emitterLocal == null || listenerLocal == null)
        {
            return false;
        }
        double from = axisValue(emitterLocal, portal.plane().axis());
        double to = axisValue(listenerLocal, portal.plane().axis());
        double denominator = to - from;
        if(Math.abs(denominator) <= 1.0E-12D)
        {
            return false;
        }
        double t = (portal.plane().coordinate() - from) / denominator;
        // Crossings right at the emitter or the listener are not counted, so a point lying on the
        // plane does not count as passing through the opening.
        if(t <= 1.0E-6D || t >= 0.999999D)
        {
            return false;
        }
        Vec3 crossing = emitterLocal.lerp(listenerLocal, t);
        // Maps the crossing point onto the plane's two in-plane axes (X plane uses y,z; Y plane
        // uses x,z; Z plane uses x,y) so it can be tested against the patch bounds.
        double u = switch(portal.plane().axis())
        {
            case X -> crossing.y;
            case Y, Z -> crossing.x;
        };
        double v = switch(portal.plane().axis())
        {
            case X, Y -> crossing.z;
            case Z -> crossing.y;
        };
        return portal.patches().stream().anyMatch(patch -> patch.contains(u, v));
    }

    private static List<PathSample> directSamples(
        Request request, MultipathPortalDiagnostics.Collector diagnostics)
    {
        ArrayList<PathSample> direct = new ArrayList<>(request.emitterPoints().size());
        // A sample that fails or throws falls back to the request's own direct-clear verdict, so
        // one bad ray cannot flip the result.
        PathSample fallback = request.directClear()
            ? new PathSample(1.0D, true, 0, List.of())
            : PathSample.blocked();
        for(Vec3 emitter : request.emitterPoints())
        {
            try
            {
                PathSample sample = samplePath(request, emitter, request.listenerPosition(), diagnostics);
                direct.add(sample == null || sample.samplerFailure() ? fallback : sample);
            }
            catch(Throwable ignored)
            {
                direct.add(fallback);
            }
        }
        return List.copyOf(direct);
    }

    private static PathSample samplePath(
        Request request, Vec3 from, Vec3 to, MultipathPortalDiagnostics.Collector diagnostics)
    {
        diagnostics.sourceSideSamplerCall();
        try
        {
            PathSample sample = request.pathSampler().sample(from, to);
            // Null or thrown results become a failed sample, so callers always get a non-null
            // value.
            return sample == null ? PathSample.failedSample() : sample;
        }
        catch(Throwable ignored)
        {
            return PathSample.failedSample();
        }
    }

    private static boolean ownsPortalCrossing(Request request, PortalComponent portal)
    {
        Vec3 sourceLocal = request.scene().toLocalPosition(
            portalSpaceId(portal), request.sourcePosition());
        Vec3 listenerLocal = request.scene().toLocalPosition(
            portalSpaceId(portal), request.listenerPosition());
        if(sourceLocal == null || listenerLocal == null)
        {
            return false;
        }
        double sourceSide = axisValue(sourceLocal, portal.plane().axis()) -
            portal.plane().coordinate();
        double listenerSide = axisValue(listenerLocal, portal.plane().axis()) -
            portal.plane().coordinate();
        // The sides must differ by more than a small product tolerance, so points that barely
        // touch the plane are not read as being on opposite sides.
        boolean opposite = sourceSide * listenerSide < -1.0E-6D;
        // Exactly one endpoint may sit on the plane; if both lie on it, neither this test nor the
        // opposite-side test passes.
        boolean endpointOnPlane =
            (Math.abs(sourceSide) <= 1.0E-4D && Math.abs(listenerSide) > 1.0E-4D) ||
                (Math.abs(listenerSide) <= 1.0E-4D && Math.abs(sourceSide) > 1.0E-4D);
        return opposite || endpointOnPlane;
    }

    private static PortalWork preparePortalWork(
        Request request,
        PortalComponent portal,
        List<PortalComponent> routePortals,
        List<PathSample> directSamples,
        MultipathPortalDiagnostics.Collector diagnostics,
        int schedulingRank)
    {
        List<Vec3> localTargets = portalAttachmentTargets(portal);
        ArrayList<PairWork> pairs = new ArrayList<>();
        for(int i = 0; i < request.emitterPoints().size(); i++)
        {
            Vec3 emitter = request.emitterPoints().get(i);
            Vec3 emitterLocal = request.scene().toLocalPosition(portalSpaceId(portal), emitter);
            if(emitterLocal == null)
            {
                continue;
            }
            double weight = request.emitterWeights().get(i);
            PathSample direct = directSamples.get(i);
            double directTransmission = Mth.clamp(direct.transmission(), 0.0D, 1.0D);
            boolean crossing = sampleCrossesPortal(request, portal, emitter);
            // Only emitters whose straight line crosses the portal, or whose direct path is
            // blocked or too quiet, are worth routing through it.
            boolean directBlocked = !direct.geometricallyClear() ||
                directTransmission < request.settings().visibleTransmission();
            if(!crossing && !directBlocked)
            {
                continue;
            }
            diagnostics.emitterPortalPair();
            ArrayList<Vec3> emitterTargets = new ArrayList<>(localTargets.size() + 1);
            // The emitter-specific target comes first; shared targets already in the list are
            // skipped, so target ranks follow this order.
            emitterTargets.add(emitterAttachmentTarget(portal, emitterLocal));
            for(Vec3 target : localTargets)
            {
                addDistinctTarget(emitterTargets, target);
            }
            ArrayList<Attachment> straightAttachments = new ArrayList<>();
            ArrayList<BlockedTargetWork> blockedTargets = new ArrayList<>();
            for(Vec3 localTarget : emitterTargets)
            {
                Vec3 insetLocal = insetTarget(portal, localTarget, emitterLocal);
                Vec3 worldTarget = request.scene().toWorldPosition(portalSpaceId(portal), insetLocal);
                if(worldTarget == null)
                {
                    continue;
                }
                PathSample route = samplePath(request, emitter, worldTarget, diagnostics);
                double routeTransmission = Mth.clamp(route.transmission(), 0.0D, 1.0D);
                MultipathPortalDiagnostics.AttachmentFailureMode failure = attachmentFailure(
                    request, portal, worldTarget, route, routeTransmission);
                if(failure == null)
                {
                    Attachment attachment = new Attachment(
                        worldTarget, routeTransmission, Math.max(0, route.materialCrossings()),
                        route.materials(), MultipathPortalDiagnostics.AttachmentKind.STRAIGHT,
                        null, -1, null, emitter.distanceTo(worldTarget), 0.0D, 0.0D,
                        routeTransmission, 1.0D, 1.0D, 1);
                    straightAttachments.add(attachment);
                    continue;
                }
                diagnostics.attachmentFailure(failure);
                diagnostics.attachment(diagnostics.detailEnabled()
                    ? attachmentDiagnostic(portal.stableId(), schedulingRank, i, emitter, weight,
                        worldTarget, directTransmission, route, routeTransmission, failure)
                    : null);
                // Only geometric blockages record blocker evidence for later bend search; other
                // failures are just logged.
                if(failure == MultipathPortalDiagnostics.AttachmentFailureMode.GEOMETRIC_BLOCKED)
                {
                    List<IndexedBlockerEvidence> blockers = retainBlockerEvidence(
                        request.scene(), worldTarget, route.blockers());
                    blockedTargets.add(new BlockedTargetWork(
                        emitterTargets.indexOf(localTarget), worldTarget, blockers,
                        blockedTargetStableKey(worldTarget, blockers)));
                }
            }
            PairWork pair = new PairWork(i, emitter, weight, directTransmission,
                crossing, blockedTargets);
            for(Attachment attachment : straightAttachments)
            {
                pair.consider(attachment);
            }
            pairs.add(pair);
        }
        pairs.sort(PAIR_WORK_ORDER);
        return new PortalWork(portal, routePortals, schedulingRank, pairs);
    }

    private static void scheduleBendAttempts(
        Request request,
        List<PortalWork> portalWorks,
        AttachmentBudget budget,
        MultipathPortalDiagnostics.Collector diagnostics,
        BoundaryWorkCache boundaryCache,
        BoundaryQualificationBudget workBudget,
        int preliminaryFeatureLimit)
    {
        // The outer loop gives each portal one attempt per pass so the attachment budget is shared
        // across portals and not spent on the first one.
        if(budget.exhausted())
        {
            return;
        }
        while(!budget.exhausted())
        {
            boolean progress = false;
            for(PortalWork portal : portalWorks)
            {
                if(budget.exhausted())
                {
                    break;
                }
                PairWork pair = nextAttemptablePair(portal);
                if(pair != null)
                {
                    admitPortal(portal);
                    boolean attempted = attemptBendCandidate(request, portal, pair, budget, 0, diagnostics);
                    if(attempted)
                    {
                        portal.initialAttemptReceived = true;
                        progress = true;
                        continue;
                    }
                }
                // When the boundary work budget runs out, portals that still have ready pairs keep
                // using the attachment budget; only new materialization stops.
                if(workBudget.exhausted())
                {
                    continue;
                }
                MaterializationResult result = materializeNextBoundaryRequest(request, portal,
                    boundaryCache, workBudget, diagnostics, preliminaryFeatureLimit);
                if(result == MaterializationResult.CANDIDATE_READY)
                {
                    progress = true;
                    pair = nextAttemptablePair(portal);
                    if(pair != null)
                    {
                        admitPortal(portal);
                        boolean attempted = attemptBendCandidate(request, portal, pair,
                            budget, 0, diagnostics);
                        if(attempted)
                        {
                            portal.initialAttemptReceived = true;
                        }
                        progress |= attempted;
                    }
                }
                else if(result == MaterializationResult.REQUEST_PROCESSED)
                {
                    progress = true;
                }
            }
            // Stops once a full pass makes no progress; without this the loop would never end when
            // boundary work cannot yield attemptable pairs.
            if(!progress)
            {
                break;
            }
        }
        // Every pair left untested is given exactly one reason: attachment budget, boundary
        // budget, or deferred work that was never materialized.
        for(PortalWork portal : portalWorks)
        {
            for(PairWork pair : portal.pairs)
            {
                if(pair.canAttempt())
                {
                    recordBudgetNotTested(portal, pair, diagnostics);
                    continue;
                }
                if(pair.boundaryWorkBudgetExhausted)
                {
                    recordBoundaryWorkNotTested(portal, pair, diagnostics);
                    continue;
                }
                if(pair.hasDeferredBendWork())
                {
                    boundaryCache.stats.deferredPairsNeverMaterialized++;
                    if(workBudget.exhausted())
                    {
                        pair.boundaryWorkBudgetExhausted = true;
                        recordBoundaryWorkNotTested(portal, pair, diagnostics);
                    }
                    else
                    {
                        recordDeferredBudgetNotTested(portal, pair, diagnostics);
                    }
                }
            }
        }
    }

    private static void admitPortal(PortalWork portal)
    {
        portal.budgetAdmitted = true;
    }

    private static MaterializationResult materializeNextBoundaryRequest(
        Request request,
        PortalWork portal,
        BoundaryWorkCache cache,
        BoundaryQualificationBudget workBudget,
        MultipathPortalDiagnostics.Collector diagnostics,
        int preliminaryFeatureLimit)
    {
        PairWork pair = portal.nextQualificationPair();
        if(pair == null)
        {
            return MaterializationResult.PORTAL_EXHAUSTED;
        }
        cache.stats.portalsProbedForBoundaryWork++;
        // The pair-materialization cost is paid once per pair, on its first request; later
        // requests for the pair only pay per-request cost.
        if(!pair.pairMaterializationStarted)
        {
            if(!workBudget.tryAcquirePairMaterialization())
            {
                pair.boundaryWorkBudgetExhausted = true;
                return MaterializationResult.WORK_BUDGET_EXHAUSTED;
            }
            pair.pairMaterializationStarted = true;
            cache.stats.pairsMaterialized++;
        }
        BoundaryRequestSeed seed = pair.nextBoundaryRequest();
        if(seed == null)
        {
            pair.finishQualification(cache.stats);
            return MaterializationResult.PORTAL_EXHAUSTED;
        }
        if(!workBudget.tryAcquireBoundaryRequest())
        {
            cache.stats.uniqueBoundaryRequestsSkippedByQualificationLimit++;
            diagnostics.boundaryRequestSkippedByQualificationLimit(
                portal.portal.stableId(), portal.schedulingRank, pair.sampleIndex);
            pair.boundaryWorkBudgetExhausted = true;
            // Marking the candidates as materialized stops this pair from being queued for
            // qualification again after the budget is gone.
            pair.candidatesMaterialized = true;
            return MaterializationResult.WORK_BUDGET_EXHAUSTED;
        }
        pair.requestsStarted++;
        cache.stats.uniqueBoundaryRequestsStarted++;
        diagnostics.boundaryRequestStarted(portal.portal.stableId(), portal.schedulingRank,
            pair.sampleIndex);
        BlockedTargetWork blockedTarget = seed.target();
        BlockerEvidence blocker = seed.blocker().evidence();
        ObstructionBoundary boundary = cache.resolveBoundary(
            request, pair.emitter, blockedTarget.worldTarget(), blocker, diagnostics);
        if(boundary == null)
        {
            if(workBudget.exhausted())
            {
                pair.boundaryWorkBudgetExhausted = true;
                pair.candidatesMaterialized = true;
                return MaterializationResult.WORK_BUDGET_EXHAUSTED;
            }
            pair.finishQualificationIfNecessary(cache.stats, diagnostics,
                portal.portal.stableId(), portal.schedulingRank);
            return MaterializationResult.REQUEST_PROCESSED;
        }
        BoundaryCandidateRequestKey key = new BoundaryCandidateRequestKey(
            quantizedVecKey(pair.emitter), quantizedVecKey(blockedTarget.worldTarget()),
            boundary.identity());
        // The key uses quantized endpoints and the boundary identity, so nearby repeats of the
        // same request are counted and skipped rather than recomputed.
        if(!pair.boundaryCandidateRequests.add(key))
        {
            cache.stats.duplicateBoundaryCandidateRequests++;
            pair.finishQualificationIfNecessary(cache.stats, diagnostics,
                portal.portal.stableId(), portal.schedulingRank);
            return MaterializationResult.REQUEST_PROCESSED;
        }
        BoundaryCandidateRequest candidateRequest = new BoundaryCandidateRequest(
            blockedTarget.worldTarget(), blocker, boundary);
        cache.stats.uniqueBoundaryCandidateRequests++;
        List<BendCandidate> completed = candidatesForBoundaryRequest(
            request, pair.emitter, candidateRequest, cache, workBudget, preliminaryFeatureLimit);
        cache.stats.completedBoundaryCandidates += completed.size();
        diagnostics.boundaryCandidatesCompleted(
            portal.portal.stableId(), portal.schedulingRank, pair.sampleIndex, completed.size());
        pair.commitCandidates(completed, cache.stats);
        if(workBudget.exhausted())
        {
            pair.boundaryWorkBudgetExhausted = true;
            pair.candidatesMaterialized = true;
        }
        else
        {
            pair.finishQualificationIfNecessary(cache.stats, diagnostics,
                portal.portal.stableId(), portal.schedulingRank);
        }
        // Ready candidates take precedence; otherwise an exhausted budget is reported before plain
        // progress, so the scheduler stops materializing.
        return pair.canAttempt()
            ? MaterializationResult.CANDIDATE_READY
            : workBudget.exhausted()
                ? MaterializationResult.WORK_BUDGET_EXHAUSTED
                : MaterializationResult.REQUEST_PROCESSED;
    }

    /**
     * Picks the pair with the fewest attempts so far, so attempts spread across emitters; the
     * sample index breaks ties.
     */
    private static @Nullable PairWork nextAttemptablePair(PortalWork portal)
    {
        return portal.pairs.stream()
            .filter(PairWork::canAttempt)
            .min(Comparator.comparingInt((PairWork pair) -> pair.attempts)
                .thenComparingInt(pair -> pair.sampleIndex))
            .orElse(null);
    }

    private record Attachment(
            Vec3 target,
            double transmission,
            int materialCrossings,
            List<String> materials,
            MultipathPortalDiagnostics.AttachmentKind kind,
            @Nullable String blockerId,
            int blockerFeatureId,
            @Nullable Vec3 edgePosition,
            double firstLegLength,
            double secondLegLength,
            double bendAngleRadians,
            double firstLegTransmission,
            double secondLegTransmission,
            double bendResponse,
            int rayCalls
    ) {
        /**
         * List.copyOf throws if the list or any element is null.
         */
        private Attachment {
            materials = List.copyOf(materials);
        }

    }

    private record BlockedTargetWork(int targetRank, Vec3 worldTarget,
        List<IndexedBlockerEvidence> blockers, String stableKey)
    {
        private BlockedTargetWork
        {
            blockers = List.copyOf(blockers);
        }
    }

    private record ObstructionBoundary(
        String identity, List<CollisionComponent> components,
        List<BoundaryFeature> features, boolean componentComplete,
        boolean componentLimitTruncated, boolean radiusClipped)
    {
        private ObstructionBoundary
        {
            components = List.copyOf(components);
            features = List.copyOf(features);
        }
    }

    private record BoundaryCandidateRequestKey(
        String emitterKey, String targetKey, String boundaryIdentity)
    {
    }

    private record BoundaryCandidateRequest(
        Vec3 worldTarget, BlockerEvidence blocker, ObstructionBoundary boundary)
    {
    }

    private record BoundaryRequestSeed(
        BlockedTargetWork target, IndexedBlockerEvidence blocker)
    {
    }

    private record PortalQualification(
            List<SampleRecovery> recoveries,
            int eligibleSamples,
            int attachedSamples,
            double visibleFraction,
            double meanRouteTransmission,
            double provisionalOwnership,
            Vec3 representativeTarget,
            int materialCrossings,
            List<String> materials,
            double meanSampleResponse,
            double meanRouteLength,
            double meanExcessLength,
            double meanSourceBendAngle) {
        /**
         * Copies both lists so the record cannot be changed through the caller's lists.
         */
        private PortalQualification {
            recoveries = List.copyOf(recoveries);
            materials = List.copyOf(materials);
        }
    }

    private record BendCandidate(
            BlockerEvidence blocker,
            int featureId,
            Vec3 localPosition,
            Vec3 worldPosition,
            Vec3 worldTarget,
            double rank,
            int stableOrdinal,
            String dedupeKey
    ) {
    }

    private static boolean attemptBendCandidate(
            Request request,
            PortalWork portal,
            PairWork pair,
            AttachmentBudget budget,
            int reservedCalls,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        // The budget must stay above reservedCalls before a first leg is spent, so calls held back
        // for other work are never used by a bend. Returning false means nothing was consumed and
        // the caller may stop scheduling this pair.
        if (!pair.canAttempt() || budget.remaining() <= reservedCalls || !budget.tryAcquire()) {
            return false;
        }

        // The candidate is taken and the attempt counted before any ray is cast, so a candidate
        // that fails or runs out of budget partway is never retried.
        BendCandidate candidate = pair.takeNextCandidate();
        pair.attempts++;
        diagnostics.oneBendAttempt(pair.attempts);
        double firstLength = pair.emitter.distanceTo(candidate.worldPosition());
        double secondLength = candidate.worldPosition().distanceTo(candidate.worldTarget());
        double bendAngle = bendAngle(pair.emitter, candidate.worldPosition(), candidate.worldTarget());
        PathSample first = samplePath(
                request,
                pair.emitter,
                candidate.worldPosition(),
                diagnostics
        );
        MultipathPortalDiagnostics.AttachmentFailureMode firstFailure = legFailure(
                request,
                portal.portal,
                candidate.worldPosition(),
                first
        );
        // A failed first leg ends this candidate after one call. The second leg is never sampled,
        // so the record carries a blocked placeholder, and returning true tells the caller that
        // budget was spent.
        if (firstFailure != null) {
            diagnostics.attachmentFailure(firstFailure);
            diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                    portal.portal.stableId(),
                    portal.schedulingRank,
                    pair.sampleIndex,
                    pair.emitter,
                    pair.sampleWeight,
                    candidate,
                    pair.directTransmission,
                    firstFailure,
                    firstLength,
                    secondLength,
                    bendAngle,
                    first,
                    PathSample.blocked(),
                    0.0,
                    0.0,
                    1
            ) : null);
            return true;
        }

        // The second leg needs its own call and is checked again against the reserve. If it cannot
        // be paid for, the candidate is still consumed and reported as BUDGET_NOT_TESTED with one
        // ray call, so the first leg's cost stays visible in diagnostics.
        if (budget.remaining() <= reservedCalls || !budget.tryAcquire()) {
            MultipathPortalDiagnostics.AttachmentFailureMode failure =
                    MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED;
            diagnostics.attachmentFailure(failure);
            diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                    portal.portal.stableId(),
                    portal.schedulingRank,
                    pair.sampleIndex,
                    pair.emitter,
                    pair.sampleWeight,
                    candidate,
                    pair.directTransmission,
                    failure,
                    firstLength,
                    secondLength,
                    bendAngle,
                    first,
                    PathSample.blocked(),
                    0.0,
                    0.0,
                    1
            ) : null);
            return true;
        }

        PathSample second = samplePath(
                request,
                candidate.worldPosition(),
                candidate.worldTarget(),
                diagnostics
        );
        MultipathPortalDiagnostics.AttachmentFailureMode secondFailure = legFailure(
                request,
                portal.portal,
                candidate.worldTarget(),
                second
        );
        if (secondFailure != null) {
            diagnostics.attachmentFailure(secondFailure);
            diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                    portal.portal.stableId(),
                    portal.schedulingRank,
                    pair.sampleIndex,
                    pair.emitter,
                    pair.sampleWeight,
                    candidate,
                    pair.directTransmission,
                    secondFailure,
                    firstLength,
                    secondLength,
                    bendAngle,
                    first,
                    second,
                    0.0,
                    0.0,
                    2
            ) : null);
            return true;
        }

        double firstTransmission = Mth.clamp(first.transmission(), 0.0, 1.0);
        double secondTransmission = Mth.clamp(second.transmission(), 0.0, 1.0);
        // The bend penalty falls off exponentially with the bend angle in radians. With
        // edgeBendPenalty 2.0 and a right-angle bend, exp(-2.0 * 0.25 * 1.571) gives about 0.46. A
        // zero angle gives 1.0, and a negative penalty would push the value above 1, hence the
        // clamp.
        double bendResponse = Mth.clamp(
                Math.exp(-request.settings().edgeBendPenalty() * 0.25 * bendAngle),
                0.0,
                1.0
        );
        // Both leg transmissions are clamped to [0, 1], so the product can never leave that range
        // unless the bend response does. The result is still clamped before it is compared with
        // the visibility threshold.
        double combined = Mth.clamp(
                firstTransmission * secondTransmission * bendResponse,
                0.0,
                1.0
        );
        if (combined < request.settings().visibleTransmission()) {
            MultipathPortalDiagnostics.AttachmentFailureMode failure =
                    MultipathPortalDiagnostics.AttachmentFailureMode.TRANSMISSION_BELOW_THRESHOLD;
            diagnostics.attachmentFailure(failure);
            diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                    portal.portal.stableId(),
                    portal.schedulingRank,
                    pair.sampleIndex,
                    pair.emitter,
                    pair.sampleWeight,
                    candidate,
                    pair.directTransmission,
                    failure,
                    firstLength,
                    secondLength,
                    bendAngle,
                    first,
                    second,
                    bendResponse,
                    combined,
                    2
            ) : null);
            return true;
        }

        // Material crossings are clamped to zero per leg, so a negative count from the sampler
        // cannot cancel the other leg's crossings.
        List<String> materials = combinedMaterials(first.materials(), second.materials());
        Attachment attachment = new Attachment(
                candidate.worldTarget(),
                combined,
                Math.max(0, first.materialCrossings()) + Math.max(0, second.materialCrossings()),
                materials,
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND,
                candidate.blocker().stableId(),
                candidate.featureId(),
                candidate.worldPosition(),
                firstLength,
                secondLength,
                bendAngle,
                firstTransmission,
                secondTransmission,
                bendResponse,
                2
        );
        // The pair decides for itself whether this attachment replaces its current best. Success
        // is counted even when it does not, so the success count can exceed the number of improved
        // pairs.
        pair.consider(attachment);
        diagnostics.oneBendSuccess();
        diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                portal.portal.stableId(),
                portal.schedulingRank,
                pair.sampleIndex,
                pair.emitter,
                pair.sampleWeight,
                candidate,
                pair.directTransmission,
                null,
                firstLength,
                secondLength,
                bendAngle,
                first,
                second,
                bendResponse,
                combined,
                2
        ) : null);
        return true;
    }

    private static void recordBudgetNotTested(
            PortalWork portal,
            PairWork pair,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        // Each pair is reported as not tested at most once, and only while it still has
        // candidates. A pair that ran out of candidates was fully tried and is not counted.
        if (pair.budgetNotTested || !pair.canAttempt()) {
            return;
        }
        pair.budgetNotTested = true;
        portal.budgetNotTestedPairs++;
        diagnostics.emitterPortalPairBudgetNotTested();
        diagnostics.attachmentFailure(MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED);
        BendCandidate candidate = pair.candidates.getFirst();
        diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                portal.portal.stableId(),
                portal.schedulingRank,
                pair.sampleIndex,
                pair.emitter,
                pair.sampleWeight,
                candidate,
                pair.directTransmission,
                MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED,
                pair.emitter.distanceTo(candidate.worldPosition()),
                candidate.worldPosition().distanceTo(candidate.worldTarget()),
                bendAngle(pair.emitter, candidate.worldPosition(), candidate.worldTarget()),
                PathSample.blocked(),
                PathSample.blocked(),
                0.0,
                0.0,
                0
        ) : null);
    }

    private static void recordDeferredBudgetNotTested(
            PortalWork portal,
            PairWork pair,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        // The deferred path has no bend candidates yet, only blocked targets. The first target and
        // its first blocker, if any, stand in for the pair, and feature id -1 with no edge
        // position marks that no bend was chosen.
        if (pair.budgetNotTested || pair.blockedTargets.isEmpty()) {
            return;
        }
        pair.budgetNotTested = true;
        portal.budgetNotTestedPairs++;
        diagnostics.emitterPortalPairBudgetNotTested();
        diagnostics.attachmentFailure(MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED);
        BlockedTargetWork target = pair.blockedTargets.getFirst();
        BlockerEvidence blocker = target.blockers().isEmpty()
                ? null
                : target.blockers().getFirst().evidence();
        diagnostics.attachment(diagnostics.detailEnabled() ? new MultipathPortalDiagnostics.AttachmentRecord(
                portal.portal.stableId(),
                portal.schedulingRank,
                pair.sampleIndex,
                pair.emitter,
                pair.sampleWeight,
                target.worldTarget(),
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND,
                MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED,
                blocker == null ? null : blocker.stableId(),
                -1,
                null,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                pair.directTransmission,
                0.0,
                0,
                List.of(),
                0.0,
                0,
                false,
                false
        ) : null);
    }

    /**
     * Marks a pair with pending blocked targets as not tested because the
     * boundary work budget ran out.
     */
    private static void recordBoundaryWorkNotTested(
            PortalWork portal,
            PairWork pair,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        if (pair.budgetNotTested || pair.blockedTargets.isEmpty()) {
            return;
        }
        pair.budgetNotTested = true;
        portal.budgetNotTestedPairs++;
        // This is counted in both budgetNotTestedPairs and boundaryWorkNotTestedPairs, so the
        // boundary count is a subset of the general not-tested count.
        portal.boundaryWorkNotTestedPairs++;
        diagnostics.emitterPortalPairBoundaryWorkNotTested();
        diagnostics.attachmentFailure(
                MultipathPortalDiagnostics.AttachmentFailureMode.BOUNDARY_WORK_BUDGET_NOT_TESTED
        );
        BlockedTargetWork target = pair.blockedTargets.getFirst();
        BlockerEvidence blocker = target.blockers().isEmpty()
                ? null
                : target.blockers().getFirst().evidence();
        diagnostics.attachment(diagnostics.detailEnabled() ? new MultipathPortalDiagnostics.AttachmentRecord(
                portal.portal.stableId(),
                portal.schedulingRank,
                pair.sampleIndex,
                pair.emitter,
                pair.sampleWeight,
                target.worldTarget(),
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND,
                MultipathPortalDiagnostics.AttachmentFailureMode.BOUNDARY_WORK_BUDGET_NOT_TESTED,
                blocker == null ? null : blocker.stableId(),
                -1,
                null,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                pair.directTransmission,
                0.0,
                0,
                List.of(),
                0.0,
                0,
                false,
                false
        ) : null);
    }

    private static PortalQualification qualifyPortal(
            Request request,
            PortalWork work,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        PortalComponent portal = work.portal;
        ArrayList<SampleRecovery> recoveries = new ArrayList<>();
        int eligibleSamples = work.pairs.size();
        double eligibleWeight = 0.0;
        double visibleWeight = 0.0;
        double weightedTransmission = 0.0;
        double sampleResponse = 0.0;
        double routeLength = 0.0;
        double excessLength = 0.0;
        double sourceBend = 0.0;
        double ownership = 0.0;
        int attachedSamples = 0;
        int materialCrossings = 0;
        LinkedHashSet<String> materials = new LinkedHashSet<>();
        Vec3 representativeTarget = portal.worldPosition();
        double representativeOwnership = -1.0;

        // Every pair adds its weight to eligibleWeight, even one with no attachment, so the
        // visible fraction is measured against all eligible samples.
        for (PairWork pair : work.pairs) {
            int i = pair.sampleIndex;
            Vec3 emitter = pair.emitter;
            double sampleWeight = pair.sampleWeight;
            double direct = pair.directTransmission;
            boolean portalCrossing = pair.portalCrossing;
            Attachment best = pair.best;
            eligibleWeight += sampleWeight;
            if (best == null) {
                continue;
            }
            attachedSamples++;
            double recoveredTransmission;
            // When the sample crosses the portal and the route is within 0.01 of direct, the full
            // route transmission counts as recovered. Otherwise only energy beyond the direct path
            // counts. For example, with best 0.8 and direct 0.5, weight times 0.64 - 0.25 = 0.39
            // is credited. Gains under 0.01 are dropped.
            if (portalCrossing && best.transmission() + 0.01 >= direct) {
                recoveredTransmission = sampleWeight * best.transmission();
            } else {
                double improvement = best.transmission() - direct;
                if (improvement < MIN_TRANSMISSION_IMPROVEMENT) {
                    continue;
                }
                recoveredTransmission = sampleWeight * Math.max(
                        0.0,
                        best.transmission() * best.transmission() - direct * direct
                );
            }

            if (recoveredTransmission <= 1.0e-12) {
                continue;
            }
            // Recovered energy can never exceed the sample's weight. Summed over samples,
            // ownership is later clamped to [0, 1].
            recoveredTransmission = Math.min(sampleWeight, recoveredTransmission);
            visibleWeight += sampleWeight;
            weightedTransmission += best.transmission() * sampleWeight;
            // The full route is emitter to edge, edge to target, target to listener anchor, then
            // the portal's precomputed listener path. For a straight attachment, secondLegLength
            // is 0. The excess over the straight emitter-to-listener distance cannot go below
            // zero.
            double fullLength = best.firstLegLength()
                    + best.secondLegLength()
                    + portal.listenerPathLength()
                    + portal.listenerAnchorWorldPosition().distanceTo(best.target());
            double direct3D = emitter.distanceTo(request.listenerPosition());
            double excess = Math.max(0.0, fullLength - direct3D);
            double response = best.transmission() * Math.exp(
                    -request.settings().apertureDistancePenalty() * excess);
            sampleResponse += response * sampleWeight;
            routeLength += fullLength * sampleWeight;
            excessLength += excess * sampleWeight;
            sourceBend += best.bendAngleRadians() * sampleWeight;
            ownership += recoveredTransmission;
            materialCrossings += best.materialCrossings();
            for (String material : best.materials()) {
                // At most 8 distinct materials are kept in first-seen order. The crossing count
                // keeps growing past that limit.
                if (materials.size() >= 8) {
                    break;
                }
                materials.add(material);
            }
            SampleRecovery recovery = new SampleRecovery(
                    i,
                    sampleWeight,
                    direct,
                    best.transmission(),
                    recoveredTransmission,
                    0.0,
                    best.target(),
                    portalCrossing,
                    best.kind(),
                    best.blockerId(),
                    best.blockerFeatureId(),
                    best.edgePosition(),
                    best.firstLegLength(),
                    best.secondLegLength(),
                    best.bendAngleRadians(),
                    best.bendResponse(),
                    best.materialCrossings(),
                    best.materials()
            );
            recoveries.add(recovery);
            diagnostics.attachment(diagnostics.detailEnabled() ? new MultipathPortalDiagnostics.AttachmentRecord(
                    portal.stableId(),
                    work.schedulingRank,
                    i,
                    emitter,
                    sampleWeight,
                    best.target(),
                    best.kind(),
                    null,
                    best.blockerId(),
                    best.blockerFeatureId(),
                    best.edgePosition(),
                    best.firstLegLength(),
                    best.secondLegLength(),
                    best.bendAngleRadians(),
                    best.firstLegTransmission(),
                    best.secondLegTransmission(),
                    best.bendResponse(),
                    direct,
                    best.transmission(),
                    best.materialCrossings(),
                    best.materials(),
                    recoveredTransmission,
                    best.rayCalls(),
                    true,
                    false
            ) : null);
            // The representative target is the sample with the largest recovered share. The 1e-12
            // margin means the earliest sample wins a tie. If no sample qualifies, the portal's
            // own world position is kept.
            if (recoveredTransmission > representativeOwnership + 1.0e-12) {
                representativeOwnership = recoveredTransmission;
                representativeTarget = best.target();
            }
        }

        // Means are taken over visible weight only. When almost no weight is present, each mean
        // falls back to 0 so there is never a division by near zero.
        double visibleFraction = eligibleWeight <= 1.0e-12
                ? 0.0
                : Mth.clamp(visibleWeight / eligibleWeight, 0.0, 1.0);
        double meanTransmission = visibleWeight <= 1.0e-12
                ? 0.0
                : Mth.clamp(weightedTransmission / visibleWeight, 0.0, 1.0);
        double meanResponse = visibleWeight <= 1.0e-12
                ? 0.0
                : Mth.clamp(sampleResponse / visibleWeight, 0.0, 1.0);
        double meanLength = visibleWeight <= 1.0e-12 ? 0.0 : routeLength / visibleWeight;
        double meanExcess = visibleWeight <= 1.0e-12 ? 0.0 : excessLength / visibleWeight;
        double meanSourceBend = visibleWeight <= 1.0e-12 ? 0.0 : sourceBend / visibleWeight;
        return new PortalQualification(
                List.copyOf(recoveries),
                eligibleSamples,
                attachedSamples,
                visibleFraction,
                meanTransmission,
                Mth.clamp(ownership, 0.0, 1.0),
                representativeTarget,
                materialCrossings,
                List.copyOf(materials),
                meanResponse,
                meanLength,
                meanExcess,
                meanSourceBend
        );
    }

    @Nullable
    private static MultipathPortalDiagnostics.AttachmentFailureMode attachmentFailure(
            Request request,
            PortalComponent portal,
            Vec3 worldTarget,
            PathSample sample,
            double combinedTransmission
    ) {
        // Sampler failure is checked first, so a failed sample is never reported as blocked or too
        // weak. Transmission is judged only once the path is geometrically clear.
        if (sample.samplerFailure()) {
            return MultipathPortalDiagnostics.AttachmentFailureMode.SAMPLER_FAILURE;
        }
        if (!sample.geometricallyClear()) {
            return targetFrameOrGrazing(request, portal, worldTarget, sample)
                    ? MultipathPortalDiagnostics.AttachmentFailureMode.TARGET_FRAME_OR_GRAZING
                    : MultipathPortalDiagnostics.AttachmentFailureMode.GEOMETRIC_BLOCKED;
        }
        if (combinedTransmission < request.settings().visibleTransmission()) {
            return MultipathPortalDiagnostics.AttachmentFailureMode.TRANSMISSION_BELOW_THRESHOLD;
        }
        return null;
    }

    private static boolean targetFrameOrGrazing(
            Request request,
            PortalComponent portal,
            Vec3 worldTarget,
            PathSample sample
    ) {
        BlockerEvidence blocker = sample.firstBlocker();
        if (blocker == null) {
            return false;
        }
        // A hit within 0.35 blocks of the target means the ray struck the frame around the target,
        // not a real obstacle.
        if (blocker.worldHitPosition() != null
                && blocker.worldHitPosition().distanceToSqr(worldTarget) <= 0.35 * 0.35) {
            return true;
        }
        // The collision test is meaningful only when the blocker lies in the same acoustic space
        // as the portal, because the target is converted into that block's local frame.
        if (!blocker.ref().space().acousticId().equals(portalSpaceId(portal))) {
            return false;
        }
        try {
            // The target is made relative to the block origin so it can be compared with the
            // collision boxes, which use block-local coordinates.
            Vec3 local = request.scene().toLocalPosition(blocker.ref(), worldTarget)
                    .subtract(
                            blocker.ref().pos().getX(),
                            blocker.ref().pos().getY(),
                            blocker.ref().pos().getZ()
                    );
            var collision = blocker.ref().blockState().getCollisionShape(
                    blocker.ref().space(),
                    blocker.ref().pos()
            );
            for (AABB box : collision.toAabbs()) {
                // The 0.05 inflation treats a target lying just on the block surface as grazing.
                if (box.inflate(0.05).contains(local)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    private static MultipathPortalDiagnostics.AttachmentRecord attachmentDiagnostic(
            String portalId,
            int portalRank,
            int sampleIndex,
            Vec3 emitter,
            double sampleWeight,
            Vec3 target,
            double directTransmission,
            PathSample sample,
            double transmission,
            MultipathPortalDiagnostics.AttachmentFailureMode failure
    ) {
        BlockerEvidence blocker = sample.firstBlocker();
        // A straight attachment is recorded as a single leg from emitter to target with one ray
        // call. The bend response and second leg transmission are fixed at 1.0 so they leave the
        // product unchanged.
        return new MultipathPortalDiagnostics.AttachmentRecord(
                portalId,
                portalRank,
                sampleIndex,
                emitter,
                sampleWeight,
                target,
                MultipathPortalDiagnostics.AttachmentKind.STRAIGHT,
                failure,
                blocker == null ? null : blocker.stableId(),
                -1,
                null,
                emitter.distanceTo(target),
                0.0,
                0.0,
                transmission,
                1.0,
                1.0,
                directTransmission,
                transmission,
                Math.max(0, sample.materialCrossings()),
                sample.materials(),
                0.0,
                1,
                false,
                false
        );
    }

    /**
     * Deduplication key. Hit coordinates are quantized to 1e-5 blocks, so hits that differ by less
     * than that rounding count as the same evidence. When there is no hit, all three are 0 and
     * hasHitPosition tells that case apart from a real hit at the origin.
     */
    private record BlockerEvidenceKey(
            String acousticSpaceId,
            BlockPos blockPos,
            boolean hasHitPosition,
            long hitX,
            long hitY,
            long hitZ
    ) {
    }

    private record BoundaryFeature(
            AcousticBlockRef ownerRef,
            int featureId,
            Vec3 localPosition,
            int stableOrdinal
            ) {
    }

    private record BaseRankedBoundaryFeature(BoundaryFeature feature, Vec3 worldPosition, double baseRank) {
    }

    private record ExactRankedBoundaryFeature(
            BoundaryFeature feature,
            Vec3 worldPosition,
            double bend,
            double exactRank) {
    }

    private record CollisionComponent(AcousticBlockRef ref, int shapeIndex, AABB box, String stableId) {
    }

    /**
     * Returns at most 6 bend points on the boundary that give clear emitter-to-bend and
     * bend-to-target legs. Each step draws on workBudget, and when the budget runs out the
     * candidates found so far are returned without the final sort. Any failure to map into the
     * blocker's local frame gives an empty list.
     */
    private static List<BendCandidate> candidatesForBoundaryRequest(
            Request request,
            Vec3 emitter,
            BoundaryCandidateRequest candidateRequest,
            BoundaryWorkCache cache,
            BoundaryQualificationBudget workBudget,
            int preliminaryFeatureLimit
    ) {
        ObstructionBoundary boundary = candidateRequest.boundary();
        AcousticScene scene = request.scene();
        final Vec3 localEmitter;
        final Vec3 localTarget;
        try {
            localEmitter = scene.toLocalPosition(candidateRequest.blocker().ref(), emitter);
            localTarget = scene.toLocalPosition(
                    candidateRequest.blocker().ref(),
                    candidateRequest.worldTarget());
        } catch (Throwable ignored) {
            return List.of();
        }
        // A null mapping is handled the same way as a thrown failure: no candidates.
        if (localEmitter == null || localTarget == null) {
            return List.of();
        }

        Comparator<BaseRankedBoundaryFeature> baseOrder =
                Comparator.comparingDouble(BaseRankedBoundaryFeature::baseRank)
                        .thenComparingInt(value -> value.feature().stableOrdinal());
        Comparator<ExactRankedBoundaryFeature> exactOrder =
                Comparator.comparingDouble(ExactRankedBoundaryFeature::exactRank)
                        .thenComparingInt(value -> value.feature().stableOrdinal());
        ArrayList<BaseRankedBoundaryFeature> baseRanked = new ArrayList<>();
        for (BoundaryFeature feature : boundary.features()) {
            // Once the raw-rank budget runs out, features not yet ranked are skipped entirely, so
            // a large boundary is only partly considered.
            if (!workBudget.tryAcquireRawFeatureRank()) {
                break;
            }
            final Vec3 worldBend;
            try {
                worldBend = scene.toWorldPosition(feature.ownerRef(), feature.localPosition());
            } catch (Throwable ignored) {
                continue;
            }
            if (worldBend == null) {
                continue;
            }
            // Measured in the blocker's local frame because feature positions are stored in that
            // frame.
            double failedSegmentDistance =
                    pointToSegmentDistance(feature.localPosition(), localEmitter, localTarget);
            double bendToTarget = worldBend.distanceTo(candidateRequest.worldTarget());
            // Cheap rank: detour length plus a penalty for straying from the blocked segment.
            double baseRank = emitter.distanceTo(worldBend)
                    + bendToTarget
                    + 0.2 * failedSegmentDistance
                    + 0.02 * bendToTarget;
            cache.stats.boundaryFeaturesRanked += 1L;
            baseRanked.add(new BaseRankedBoundaryFeature(feature, worldBend, baseRank));
            // Records the peak size capped at preliminaryFeatureLimit, even though baseRanked
            // itself can grow past that limit.
            cache.stats.maximumPreliminaryFeatureCollectionSize = Math.max(
                    cache.stats.maximumPreliminaryFeatureCollectionSize,
                    Math.min(preliminaryFeatureLimit, baseRanked.size()));
        }
        // The lazy refinement below depends on baseRanked being sorted in ascending order.
        baseRanked.sort(baseOrder);

        PriorityQueue<ExactRankedBoundaryFeature> exact = new PriorityQueue<>(exactOrder);
        ArrayList<BendCandidate> candidates = new ArrayList<>();
        int baseCursor = 0;
        int validatedOutsideFeatures = 0;
        // Stops after 6 accepted candidates, or once every feature has been refined and popped.
        while ((!exact.isEmpty() || baseCursor < baseRanked.size())
                && candidates.size() < 6) {
            // The bend penalty only raises the rank, so features are refined lazily until the
            // best exact rank is no worse than the next base rank.
            while (exact.isEmpty()
                    || (baseCursor < baseRanked.size()
                    && baseRanked.get(baseCursor).baseRank() <= exact.peek().exactRank())) {
                if (!workBudget.tryAcquireExactBendEvaluation()) {
                    return List.copyOf(candidates);
                }
                BaseRankedBoundaryFeature base = baseRanked.get(baseCursor++);
                double bend = bendAngle(emitter, base.worldPosition(), candidateRequest.worldTarget());
                exact.add(new ExactRankedBoundaryFeature(
                        base.feature(),
                        base.worldPosition(),
                        bend,
                        base.baseRank() + 0.35 * bend));
            }

            ExactRankedBoundaryFeature ranked = exact.remove();
            if (!workBudget.tryAcquireOccupancyTest()) {
                return List.copyOf(candidates);
            }
            cache.stats.occupancyTests += 1L;
            // A bend point inside any nearby collision box cannot carry a path, so it is dropped.
            // It does not count toward preliminaryFeatureLimit.
            if (pointInsideCollision(cache, ranked.feature().ownerRef(), ranked.feature().localPosition())) {
                continue;
            }
            // Only outside features count toward the limit. Once the limit is reached, the loop
            // ends before validating any more.
            if (validatedOutsideFeatures >= preliminaryFeatureLimit) {
                break;
            }
            if (!workBudget.tryAcquireSegmentValidation()) {
                return List.copyOf(candidates);
            }
            validatedOutsideFeatures++;
            cache.stats.fullSegmentValidationPairs += 1L;
            Vec3 localBend = ranked.feature().localPosition();
            // Both legs are tested only against this boundary's components, not against the wider
            // scene.
            if (segmentIntersectsComponents(localEmitter, localBend, boundary.components())
                    || segmentIntersectsComponents(localBend, localTarget, boundary.components())) {
                continue;
            }
            BlockerEvidence representative = candidateRequest.blocker();
            // The candidate keeps the representative's material, loss and hit point but uses the
            // feature's owning block, so features on neighbouring blocks are attributed to their
            // own block.
            BlockerEvidence owner = new BlockerEvidence(
                    ranked.feature().ownerRef(),
                    representative.materialId(),
                    representative.lossContribution(),
                    representative.worldHitPosition());
            int featureId = ranked.feature().featureId();
            candidates.add(new BendCandidate(
                    owner,
                    featureId,
                    localBend,
                    ranked.worldPosition(),
                    candidateRequest.worldTarget(),
                    ranked.exactRank(),
                    ranked.feature().stableOrdinal(),
                    bendCandidateKey(localBend, candidateRequest.worldTarget())));
        }
        // Candidates were gathered in exact-rank order. This sort applies the full tie-break
        // chain.
        candidates.sort(BEND_CANDIDATE_ORDER);
        return List.copyOf(candidates);
    }

    /**
     * Deduplicates, then orders by distance to the target. Ties fall back to first-encounter order
     * and then to a fixed field-by-field comparison.
     */
    private static List<IndexedBlockerEvidence> retainBlockerEvidence(
            AcousticScene scene,
            Vec3 worldTarget,
            List<BlockerEvidence> blockers
    ) {
        return deduplicateBlockerEvidence(blockers).stream()
                .sorted(Comparator
                        .comparingDouble((IndexedBlockerEvidence value) ->
                                blockerDistanceToTarget(scene, value.evidence(), worldTarget))
                        .thenComparingInt(IndexedBlockerEvidence::encounter)
                        .thenComparing(IndexedBlockerEvidence::evidence,
                                MultipathRouteSearch::compareBlockerEvidenceOrder))
                .toList();
    }

    /**
     * Null entries are skipped and do not use up an encounter index. The result keeps the order in
     * which each key first appeared.
     */
    private static List<IndexedBlockerEvidence> deduplicateBlockerEvidence(List<BlockerEvidence> blockers) {
        LinkedHashMap<BlockerEvidenceKey, IndexedBlockerEvidence> retained =
                new LinkedHashMap<>();
        int encounter = 0;
        for (BlockerEvidence blocker : blockers) {
            if (blocker == null) {
                continue;
            }
            BlockerEvidenceKey key = blockerEvidenceKey(blocker);
            IndexedBlockerEvidence existing = retained.get(key);
            IndexedBlockerEvidence candidate = new IndexedBlockerEvidence(blocker, encounter++);
            // The existing entry stays when it is at least as strong. The rule is higher loss,
            // then the smaller material id.
            if (existing != null && compareDuplicateEvidence(candidate, existing) >= 0) {
                continue;
            }
            // A stronger duplicate replaces the evidence but keeps the earliest encounter index.
            retained.put(key, existing == null
                    ? candidate
                    : new IndexedBlockerEvidence(
                    candidate.evidence(),
                    Math.min(existing.encounter(), candidate.encounter())));
        }
        return List.copyOf(retained.values());
    }

    /**
     * Uses the hit point when there is one. Otherwise it uses the distance to the block's
     * collision boxes in the local frame, then the local block centre, then the world-mapped
     * centre. The result is +infinity when nothing can be mapped, which sorts those blockers last.
     */
    private static double blockerDistanceToTarget(
            AcousticScene scene,
            BlockerEvidence blocker,
            Vec3 worldTarget
    ) {
        if (blocker.worldHitPosition() != null) {
            return blocker.worldHitPosition().distanceTo(worldTarget);
        }
        try {
            Vec3 localTarget = scene.toLocalPosition(blocker.ref(), worldTarget);
            if (localTarget != null) {
                // Collision boxes are block-relative, so the target is shifted into block
                // coordinates first.
                Vec3 targetInBlock = localTarget.subtract(
                        blocker.ref().pos().getX(),
                        blocker.ref().pos().getY(),
                        blocker.ref().pos().getZ());
                List<AABB> boxes = blocker.ref().blockState()
                        .getCollisionShape(blocker.ref().space(), blocker.ref().pos())
                        .toAabbs();
                if (!boxes.isEmpty()) {
                    return boxes.stream()
                            .mapToDouble(box -> pointToAabbDistance(targetInBlock, box))
                            .min()
                            .orElse(Double.POSITIVE_INFINITY);
                }
                // A block with no collision boxes falls back to distance from its centre, at +0.5
                // on each axis.
                return localTarget.distanceTo(new Vec3(
                        blocker.ref().pos().getX() + 0.5,
                        blocker.ref().pos().getY() + 0.5,
                        blocker.ref().pos().getZ() + 0.5));
            }
        } catch (Throwable ignored) {
        }
        try {
            Vec3 worldCenter = scene.toWorldPosition(blocker.ref(), new Vec3(
                    blocker.ref().pos().getX() + 0.5,
                    blocker.ref().pos().getY() + 0.5,
                    blocker.ref().pos().getZ() + 0.5));
            return worldCenter == null
                    ? Double.POSITIVE_INFINITY
                    : worldCenter.distanceTo(worldTarget);
        } catch (Throwable ignored) {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Negative means first is the stronger evidence. Higher loss wins, then the lexically smaller
     * material, then the earlier encounter.
     */
    private static int compareDuplicateEvidence(
            IndexedBlockerEvidence first,
            IndexedBlockerEvidence second
    ) {
        int loss = Double.compare(second.evidence().lossContribution(), first.evidence().lossContribution());
        if (loss != 0) return loss;
        int material = first.evidence().materialId().compareTo(second.evidence().materialId());
        return material != 0
                ? material
                : Integer.compare(first.encounter(), second.encounter());
    }

    private static int compareBlockerEvidenceOrder(BlockerEvidence first, BlockerEvidence second) {
        int space = first.ref().space().acousticId().compareTo(second.ref().space().acousticId());
        if (space != 0) return space;
        int position = compareBlockPos(first.ref().pos(), second.ref().pos());
        if (position != 0) return position;
        // Boolean.compare puts evidence without a hit before evidence with one.
        boolean firstHit = first.worldHitPosition() != null;
        boolean secondHit = second.worldHitPosition() != null;
        int hasHit = Boolean.compare(firstHit, secondHit);
        if (hasHit != 0) return hasHit;
        if (firstHit) {
            BlockerEvidenceKey firstKey = blockerEvidenceKey(first);
            BlockerEvidenceKey secondKey = blockerEvidenceKey(second);
            int x = Long.compare(firstKey.hitX(), secondKey.hitX());
            if (x != 0) return x;
            int y = Long.compare(firstKey.hitY(), secondKey.hitY());
            if (y != 0) return y;
            int z = Long.compare(firstKey.hitZ(), secondKey.hitZ());
            if (z != 0) return z;
        }
        int material = first.materialId().compareTo(second.materialId());
        if (material != 0) return material;
        // Arguments are reversed so the higher loss sorts first.
        return Double.compare(second.lossContribution(), first.lossContribution());
    }

    private static BlockerEvidenceKey blockerEvidenceKey(BlockerEvidence blocker) {
        Vec3 hit = blocker.worldHitPosition();
        return new BlockerEvidenceKey(
                blocker.ref().space().acousticId(),
                blocker.ref().pos(),
                hit != null,
                hit == null ? 0L : quantizeBoundaryCoordinate(hit.x),
                hit == null ? 0L : quantizeBoundaryCoordinate(hit.y),
                hit == null ? 0L : quantizeBoundaryCoordinate(hit.z));
    }

    /**
     * Joins the blockers in the order given. Callers must pass an already sorted list for the key
     * to be reproducible.
     */
    private static String blockedTargetStableKey(Vec3 worldTarget, List<IndexedBlockerEvidence> blockers) {
        String blockerKey = blockers.stream()
                .map(value -> {
                    BlockerEvidence blocker = value.evidence();
                    BlockerEvidenceKey key = blockerEvidenceKey(blocker);
                    return key.acousticSpaceId() + ":"
                            + key.blockPos().getX() + ":"
                            + key.blockPos().getY() + ":"
                            + key.blockPos().getZ() + ":"
                            + key.hasHitPosition() + ":"
                            + key.hitX() + ":"
                            + key.hitY() + ":"
                            + key.hitZ();
                })
                .collect(Collectors.joining("|"));
        return quantizedVecKey(worldTarget) + ":" + blockerKey;
    }

    private static int compareBoundaryRepresentatives(
            BlockerEvidence first,
            BlockerEvidence second
    ) {
        int exact = compareBlockerEvidenceKey(blockerEvidenceKey(first), blockerEvidenceKey(second));
        if (exact != 0) return exact;
        int loss = Double.compare(second.lossContribution(), first.lossContribution());
        if (loss != 0) return loss;
        return first.materialId().compareTo(second.materialId());
    }

    private static int compareBlockerEvidenceKey(BlockerEvidenceKey first, BlockerEvidenceKey second) {
        int space = first.acousticSpaceId().compareTo(second.acousticSpaceId());
        if (space != 0) return space;
        int position = compareBlockPos(first.blockPos(), second.blockPos());
        if (position != 0) return position;
        int hasHit = Boolean.compare(first.hasHitPosition(), second.hasHitPosition());
        if (hasHit != 0) return hasHit;
        int x = Long.compare(first.hitX(), second.hitX());
        if (x != 0) return x;
        int y = Long.compare(first.hitY(), second.hitY());
        if (y != 0) return y;
        return Long.compare(first.hitZ(), second.hitZ());
    }

    private static int compareBlockPos(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) return x;
        int y = Integer.compare(first.getY(), second.getY());
        return y != 0 ? y : Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * Rounds to 1e-5 blocks. For example, 1.234567 becomes 123457.
     */
    private static long quantizeBoundaryCoordinate(double value) {
        return Math.round(value * BOUNDARY_DEDUPE_SCALE);
    }

    private static String acousticBlockStableId(AcousticBlockRef ref) {
        BlockPos pos = ref.pos();
        return ref.space().acousticId()
                + ":" + pos.getX()
                + ":" + pos.getY()
                + ":" + pos.getZ();
    }

    /**
     * Boxes are sorted by their corners so that shape indices and ids do not depend on the order
     * the shape produced them. Any failure yields no components, so that block is treated as
     * empty.
     */
    private static List<CollisionComponent> collisionComponentsUncached(AcousticBlockRef ref) {
        try {
            List<AABB> boxes = ref.blockState()
                    .getCollisionShape(ref.space(), ref.pos())
                    .toAabbs();
            ArrayList<AABB> ordered = new ArrayList<>(boxes);
            ordered.sort(Comparator
                    .comparingDouble((AABB box) -> box.minX)
                    .thenComparingDouble(box -> box.minY)
                    .thenComparingDouble(box -> box.minZ)
                    .thenComparingDouble(box -> box.maxX)
                    .thenComparingDouble(box -> box.maxY)
                    .thenComparingDouble(box -> box.maxZ));
            ArrayList<CollisionComponent> components = new ArrayList<>(ordered.size());
            for (int index = 0; index < ordered.size(); index++) {
                // Shifted into the space's block coordinates, so each box matches the local frame
                // used for bend points.
                AABB box = ordered.get(index).move(ref.pos());
                String stableId = ref.space().acousticId()
                        + ":collision:"
                        + ref.pos().getX() + ":"
                        + ref.pos().getY() + ":"
                        + ref.pos().getZ() + ":"
                        + index + ":"
                        + aabbStableKey(box);
                components.add(new CollisionComponent(ref, index, box, stableId));
            }
            return List.copyOf(components);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    static boolean collisionComponentsConnectedForTests(BlockPos firstPos, AABB first, BlockPos secondPos, AABB second) {
        return collisionComponentsConnected(first.move(firstPos), second.move(secondPos));
    }

    /**
     * Boxes count as connected when they overlap or touch on all three axes, within a tolerance of
     * 1e-5.
     */
    private static boolean collisionComponentsConnected(AABB first, AABB second) {
        return intervalsTouch(first.minX, first.maxX, second.minX, second.maxX)
                && intervalsTouch(first.minY, first.maxY, second.minY, second.maxY)
                && intervalsTouch(first.minZ, first.maxZ, second.minZ, second.maxZ);
    }

    private static boolean intervalsTouch(double firstMin, double firstMax, double secondMin, double secondMax) {
        return firstMax + 1.0e-5 >= secondMin
                && secondMax + 1.0e-5 >= firstMin;
    }

    private static boolean pointInsideCollision(
            BoundaryWorkCache cache,
            AcousticBlockRef spaceRef,
            Vec3 localPoint
    ) {
        // Checks the 3×3×3 blocks around the point, because collision shapes can reach past their
        // own block. The inflated box also counts a point sitting exactly on a face as inside.
        BlockPos center = BlockPos.containing(localPoint);
        for (int x = center.getX() - 1; x <= center.getX() + 1; x++) {
            for (int y = center.getY() - 1; y <= center.getY() + 1; y++) {
                for (int z = center.getZ() - 1; z <= center.getZ() + 1; z++) {
                    for (CollisionComponent component : cache.collisionComponents(spaceRef, new BlockPos(x, y, z))) {
                        if (component.box().inflate(1.0e-5).contains(localPoint)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean segmentIntersectsComponents(
            Vec3 from,
            Vec3 to,
            List<CollisionComponent> components
    ) {
        for (CollisionComponent component : components) {
            AABB box = component.box();
            // Shrink slightly so segments that only graze a face do not count as intersecting.
            double xInset = Math.min(1.0e-5, (box.maxX - box.minX) * 0.25);
            double yInset = Math.min(1.0e-5, (box.maxY - box.minY) * 0.25);
            double zInset = Math.min(1.0e-5, (box.maxZ - box.minZ) * 0.25);
            AABB interior = new AABB(
                    box.minX + xInset, box.minY + yInset, box.minZ + zInset,
                    box.maxX - xInset, box.maxY - yInset, box.maxZ - zInset);
            // Checking containment catches a segment that lies entirely inside the box, which clip
            // alone would not report.
            if (interior.contains(from)
                    || interior.contains(to)
                    || interior.clip(from, to).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private static double pointToAabbDistance(Vec3 point, AABB box) {
        double dx = Math.max(Math.max(box.minX - point.x, 0.0), point.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - point.y, 0.0), point.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - point.z, 0.0), point.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static Vec3 closestPoint(AABB box, Vec3 point) {
        return new Vec3(
                Mth.clamp(point.x, box.minX, box.maxX),
                Mth.clamp(point.y, box.minY, box.maxY),
                Mth.clamp(point.z, box.minZ, box.maxZ));
    }

    /**
     * Returns 0 on contact. Otherwise the result is the smallest distance found at five sample
     * points, so it can be larger than the true minimum.
     */
    private static double distanceAabbToSegment(AABB box, Vec3 from, Vec3 to) {
        if (box.contains(from)
                || box.contains(to)
                || box.clip(from, to).isPresent()) {
            return 0.0;
        }
        // Approximation: endpoints plus three interior samples.
        double best = Math.min(pointToAabbDistance(from, box), pointToAabbDistance(to, box));
        double[] samples = {0.25, 0.5, 0.75};
        for (double sample : samples) {
            best = Math.min(best, pointToAabbDistance(from.lerp(to, sample), box));
        }
        return best;
    }

    private static double pointToSegmentDistance(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 segment = to.subtract(from);
        double lengthSquared = segment.lengthSqr();
        // A segment of near-zero length is treated as a single point, which avoids dividing by
        // zero.
        if (lengthSquared <= 1.0e-12) {
            return point.distanceTo(from);
        }
        // The projection is clamped to [0, 1] so the nearest point stays on the segment rather
        // than on the infinite line.
        double t = Mth.clamp(point.subtract(from).dot(segment) / lengthSquared, 0.0, 1.0);
        return point.distanceTo(from.add(segment.scale(t)));
    }

    private static String bendCandidateKey(Vec3 localBend, Vec3 worldTarget) {
        return quantizedVecKey(localBend) + "->" + quantizedVecKey(worldTarget);
    }

    private static String quantizedVecKey(Vec3 point) {
        return Math.round(point.x * BOUNDARY_DEDUPE_SCALE)
                + ":" + Math.round(point.y * BOUNDARY_DEDUPE_SCALE)
                + ":" + Math.round(point.z * BOUNDARY_DEDUPE_SCALE);
    }

    private static String aabbStableKey(AABB box) {
        return quantizedVecKey(new Vec3(box.minX, box.minY, box.minZ))
                + ":" + quantizedVecKey(new Vec3(box.maxX, box.maxY, box.maxZ));
    }

    /**
     * Returns null when the leg is clear. A sampler failure is reported before any geometric
     * cause.
     */
    @Nullable
    private static MultipathPortalDiagnostics.AttachmentFailureMode legFailure(
            Request request,
            PortalComponent portal,
            Vec3 target,
            PathSample sample
    ) {
        if (sample.samplerFailure()) {
            return MultipathPortalDiagnostics.AttachmentFailureMode.SAMPLER_FAILURE;
        }
        if (!sample.geometricallyClear()) {
            return targetFrameOrGrazing(request, portal, target, sample)
                    ? MultipathPortalDiagnostics.AttachmentFailureMode.TARGET_FRAME_OR_GRAZING
                    : MultipathPortalDiagnostics.AttachmentFailureMode.GEOMETRIC_BLOCKED;
        }
        return null;
    }

    public record DirectBlocker(AcousticBlockRef ref, String materialId, double retainedWeight, double weightedLoss) {

        /**
         * A null material becomes "unknown", a negative retained weight becomes 0 and the loss is
         * clamped to [0, 1].
         */
        public DirectBlocker {
            materialId = materialId == null ? "unknown" : materialId;
            retainedWeight = Math.max(0.0D, retainedWeight);
            weightedLoss = Mth.clamp(weightedLoss, 0.0D, 1.0D);
        }

        public String stableId() {
            BlockPos p = ref.pos();
            return ref.space().acousticId() + ":blocker:" + p.getX() + ":" + p.getY() + ":" + p.getZ();
        }
    }

    private record TransitionKey(ComponentKey component, CollisionShapeTopology.FacePatch patch) {}

    private record EdgePoint(int feature, Vec3 localPosition, Vec3 worldPosition) {}

    private static List<String> combinedMaterials(List<String> first, List<String> second) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String material : first) {
            // The merged list holds at most 8 distinct materials, with entries from the first list
            // taking precedence.
            if (result.size() >= 8) {
                break;
            }
            result.add(material);
        }
        for (String material : second) {
            if (result.size() >= 8) {
                break;
            }
            result.add(material);
        }
        return List.copyOf(result);
    }

    private static MultipathPortalDiagnostics.AttachmentRecord oneBendDiagnostic(
            String portalId, int schedulingRank, int sampleIndex, Vec3 emitter, double sampleWeight,
            BendCandidate bend, double directTransmission,
            @Nullable MultipathPortalDiagnostics.AttachmentFailureMode failureMode, double firstLength,
            double secondLength, double signedTurningAngle, PathSample firstSample,
            PathSample secondSample, double bendResponse, double centeredTransmission,
            int sampleEvaluations) {
        return new MultipathPortalDiagnostics.AttachmentRecord(portalId, schedulingRank, sampleIndex,
                emitter, sampleWeight, bend.worldTarget(),
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND, failureMode,
                bend.blocker().stableId(), bend.featureId(), bend.worldPosition(),
                firstLength, secondLength, signedTurningAngle,
                Mth.clamp(firstSample.transmission(), 0.0, 1.0),
                Mth.clamp(secondSample.transmission(), 0.0, 1.0), bendResponse,
                directTransmission, centeredTransmission,
                Math.max(0, firstSample.materialCrossings()) + Math.max(0, secondSample.materialCrossings()),
                combinedMaterials(firstSample.materials(), secondSample.materials()), 0.0,
                sampleEvaluations, failureMode == null, false);
    }

    private static List<Vec3> portalAttachmentTargets(PortalComponent portal) {
        ArrayList<Vec3> out = new ArrayList<>(MAX_ATTACHMENT_TARGETS);
        // At most 5 targets are returned; the portal centre goes first only if it lies inside the
        // portal.
        if (portalContains(portal, portal.localPosition(), 0.0001)) {
            out.add(portal.localPosition());
        }
        double widthU = Math.max(1e-8, portal.maxU() - portal.minU());
        double widthV = Math.max(1e-8, portal.maxV() - portal.minV());
        // Each axis gets 2 to 4 cells, one per started block of width; a width of 2.5 gives 3
        // cells, sampled at their midpoints.
        int divisionsU = Math.min(4, Math.max(2, (int) Math.ceil(widthU)));
        int divisionsV = Math.min(4, Math.max(2, (int) Math.ceil(widthV)));
        for (int u = 0; u < divisionsU && out.size() < MAX_ATTACHMENT_TARGETS; u++) {
            double uValue = Mth.lerp((u + 0.5) / divisionsU, portal.minU(), portal.maxU());
            for (int v = 0; v < divisionsV && out.size() < MAX_ATTACHMENT_TARGETS; v++) {
                double vValue = Mth.lerp((v + 0.5) / divisionsV, portal.minV(), portal.maxV());
                if (portal.patches().stream().anyMatch(patch -> patch.contains(uValue, vValue))) {
                    addDistinctTarget(out, portalLocalPoint(portal.plane(), uValue, vValue));
                }
            }
        }
        // Fill remaining slots with patch centers farthest from the targets chosen so far.
        List<PortalPatch> larger = portal.patches().stream().sorted(Comparator
                .comparingDouble(PortalPatch::area).reversed()
                .thenComparingDouble(PortalPatch::minU).thenComparingDouble(PortalPatch::minV))
                .toList();
        // Each added patch centre is the one farthest from its nearest accepted target; ties go to
        // the larger patch, then lower minU and minV.
        while (out.size() < MAX_ATTACHMENT_TARGETS) {
            Vec3 best = null;
            double bestScore = -1.0;
            for (PortalPatch patch : larger) {
                Vec3 center = portalLocalPoint(portal.plane(), patch.centerU(), patch.centerV());
                if (out.stream().anyMatch(accepted -> accepted.distanceToSqr(center) <= 1e-12)) {
                    continue;
                }
                double separation = out.stream()
                        .mapToDouble(accepted -> center.distanceToSqr(accepted)).min().orElse(0.0);
                // A score above -1 means that when nothing is accepted yet, the first unused
                // centre is chosen with separation 0.
                if (separation > bestScore + 1e-12) {
                    bestScore = separation;
                    best = center;
                }
            }
            if (best == null) {
                break;
            }
            out.add(best);
        }
        return List.copyOf(out);
    }

    private static void addDistinctTarget(List<Vec3> targets, Vec3 candidate) {
        if (targets.stream().noneMatch(accepted -> accepted.distanceToSqr(candidate) <= 1e-12)) {
            targets.add(candidate);
        }
    }

    private static Vec3 emitterAttachmentTarget(PortalComponent portal, Vec3 emitterLocal) {
        double emitterU = switch (portal.plane().axis()) {
            case X -> emitterLocal.y;
            case Y, Z -> emitterLocal.x;
        };
        double emitterV = switch (portal.plane().axis()) {
            case X, Y -> emitterLocal.z;
            case Z -> emitterLocal.y;
        };
        Vec3 best = portal.localPosition();
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        double bestU = Double.POSITIVE_INFINITY;
        double bestV = Double.POSITIVE_INFINITY;
        for (PortalPatch patch : portal.patches()) {
            // The inset is at most 0.04 and at most a fifth of the patch's smaller side, so for a
            // 0.1-wide patch it is 0.02.
            double inset = Math.min(0.04, 0.2 * Math.min(
                    patch.maxU() - patch.minU(), patch.maxV() - patch.minV()));
            double minU = patch.minU() + inset;
            double maxU = patch.maxU() - inset;
            double minV = patch.minV() + inset;
            double maxV = patch.maxV() - inset;
            // If the inset range is empty, the patch centre is used on that axis.
            double u = minU <= maxU ? Mth.clamp(emitterU, minU, maxU) : patch.centerU();
            double v = minV <= maxV ? Mth.clamp(emitterV, minV, maxV) : patch.centerV();
            double distanceSquared = (u - emitterU) * (u - emitterU)
                    + (v - emitterV) * (v - emitterV);
            Vec3 candidate = portalLocalPoint(portal.plane(), u, v);
            // Ties within 1e-12 are broken by smaller u, then smaller v, so the result does not
            // depend on patch order.
            if (distanceSquared < bestDistanceSquared - 1e-12
                    || Math.abs(distanceSquared - bestDistanceSquared) <= 1e-12
                    && (u < bestU - 1e-12
                    || Math.abs(u - bestU) <= 1e-12 && v < bestV)) {
                best = candidate;
                bestDistanceSquared = distanceSquared;
                bestU = u;
                bestV = v;
            }
        }
        return best;
    }

    private static Vec3 insetTarget(PortalComponent portal, Vec3 point, Vec3 emitterLocal) {
        double normalDelta = axisValue(emitterLocal, portal.plane().axis()) - portal.plane().coordinate();
        // Push the target slightly off the plane toward the emitter side.
        double inset = Math.copySign(0.02, Math.abs(normalDelta) <= 0.0001
                ? portal.localNormal().getAxisDirection().getStep() : normalDelta);
        return switch (portal.plane().axis()) {
            case X -> new Vec3(portal.plane().coordinate() + inset, point.y, point.z);
            case Y -> new Vec3(point.x, portal.plane().coordinate() + inset, point.z);
            case Z -> new Vec3(point.x, point.y, portal.plane().coordinate() + inset);
        };
    }

    private static Vec3 portalLocalPoint(PortalPlaneKey plane, double u, double v) {
        return switch (plane.axis()) {
            case X -> new Vec3(plane.coordinate(), u, v);
            case Y -> new Vec3(u, plane.coordinate(), v);
            case Z -> new Vec3(u, v, plane.coordinate());
        };
    }

    private static EdgeEvaluation evaluateEdges(Request request, int budget, Counter counter) {
        if (request.directClear()) {
            counter.edgeAuthorization++;
            return new EdgeEvaluation(List.of(), 0, 0);
        }
        // Edge diffraction is considered only when the direct path is blocked and both endpoints
        // are outdoors; each early exit bumps its own counter.
        if (!request.sourceOutside() || !request.listenerOutside()) {
            counter.edgeOutdoorEvidence++;
            return new EdgeEvaluation(List.of(), 0, 0);
        }
        if (request.directBlockers().isEmpty()) {
            counter.edgeMissingBlocker++;
            return new EdgeEvaluation(List.of(), 0, 0);
        }
        ArrayList<Candidate> out = new ArrayList<>();
        int tested = 0;
        int discovered = 0;
        // Blockers are tried in descending weighted loss, ties broken by stable id, so the budget
        // goes to the strongest occluders first and the order is reproducible.
        for (DirectBlocker blocker : request.directBlockers().stream().sorted(Comparator
                .comparingDouble(DirectBlocker::weightedLoss).reversed()
                .thenComparing(DirectBlocker::stableId)).toList()) {
            List<EdgePoint> points = edgePoints(request.scene(), blocker);
            discovered += points.size();
            for (EdgePoint point : points) {
                // Points past the budget are skipped, not broken out of, so discovered still
                // counts every edge point of every blocker.
                if (tested >= budget) {
                    continue;
                }
                tested++;
                Candidate candidate = evaluateEdge(request, blocker, point);
                if (candidate != null) {
                    out.add(candidate);
                } else {
                    // A rejected edge point counts as a blocker-validation failure; points skipped
                    // by the budget are not counted here.
                    counter.edgeBlockerValidation++;
                }
            }
        }
        return new EdgeEvaluation(List.copyOf(out), tested, discovered);
    }

    private static @Nullable Candidate evaluateEdge(Request request, DirectBlocker blocker,
            EdgePoint point) {
        // Both legs must be clear of everything except the blocker itself; the blocker is checked
        // separately by skirtsBlocker.
        if (!clearIgnoring(request.scene(), request.sourcePosition(), point.worldPosition(), blocker.ref())
                || !clearIgnoring(request.scene(), point.worldPosition(), request.listenerPosition(), blocker.ref())) {
            return null;
        }
        // The legs must also stay outside the blocker's own boxes, since the ray cast ignores that
        // block entirely.
        if (!skirtsBlocker(request.scene(), request.sourcePosition(), point.worldPosition(), blocker.ref())
                || !skirtsBlocker(request.scene(), request.listenerPosition(), point.worldPosition(), blocker.ref())) {
            return null;
        }
        double sourceLength = request.sourcePosition().distanceTo(point.worldPosition());
        double listenerLength = request.listenerPosition().distanceTo(point.worldPosition());
        double total = sourceLength + listenerLength;
        double direct = request.sourcePosition().distanceTo(request.listenerPosition());
        double excessRun = Math.max(0.0, total - direct);
        double angle = bendAngle(request.sourcePosition(), point.worldPosition(),
                request.listenerPosition());
        // A bend of zero means the edge point lies on the straight line, so it adds no distinct
        // route.
        if (angle <= 1.0e-6) {
            return null;
        }
        double distancePenalty = Math.exp(-request.settings().apertureDistancePenalty() * excessRun);
        // The square root lifts partial shadows, for example a loss of 0.25 gives a shadow
        // fraction of 0.5.
        double shadowFraction = Math.sqrt(Mth.clamp(blocker.weightedLoss(), 0.0, 1.0));
        double rawEdgeGain = shadowFraction * distancePenalty
                * request.settings().edgeGainScale()
                * Math.exp(-request.settings().edgeBendPenalty() * angle);
        // An edge never carries more than a one-block aperture at the same distance would.
        double oneEquivalentOpeningGain = Math.pow(1.0 - Math.exp(-0.25),
                request.settings().apertureAreaExponent());
        double boundedGain = oneEquivalentOpeningGain * distancePenalty
                * request.settings().edgeGainScale();
        double effectiveGain = Mth.clamp(Math.min(rawEdgeGain, boundedGain), 0.0, 1.0);
        if (effectiveGain <= 1.0e-7) {
            return null;
        }
        // The cutoff is 0.22 times the scale, kept within 0.04 to 0.22; a scale of 0.5 gives 0.11.
        double cutoff = Mth.clamp(0.22 * request.settings().edgeCutoffScale(), 0.04, 0.22);
        Vec3 localPosition = point.localPosition();
        Vec3 beamLocal = direction(localPosition, request.scene().toLocalPosition(blocker.ref(), request.sourcePosition()));
        Vec3 beamWorld = request.scene().toWorldDirection(blocker.ref(), beamLocal).normalize();
        LinkedHashSet<String> spaces = new LinkedHashSet<>();
        spaces.add(blocker.ref().space().acousticId());
        addEndpointSpace(request, request.sourcePosition(), spaces);
        addEndpointSpace(request, request.listenerPosition(), spaces);
        // The id is built from the blocker id and the feature ordinal, so it stays stable as long
        // as the collision box order is unchanged.
        String id = blocker.stableId() + ":edge:" + point.feature();
        return new Candidate(id, RouteClass.EDGE_DIFFRACTION, blocker.ref().space().acousticId(),
                blocker.ref().pos(), localPosition, point.worldPosition(), beamWorld,
                beamLocal, id, blocker.stableId(), List.copyOf(spaces), spaces.size() > 1, total,
                excessRun, 0.0, 0.0, 1.0, 1, angle, 1, List.of(blocker.materialId()),
                effectiveGain, cutoff, effectiveGain / (1.0 + angle), 1, 0.0, List.of());
    }

    // Probe points just outside each face and horizontal/vertical edge of the blocker's collision boxes.
    private static List<EdgePoint> edgePoints(AcousticScene scene, DirectBlocker blocker) {
        ArrayList<EdgePoint> out = new ArrayList<>();
        int feature = 0;
        // Each box adds 14 probe points, so a block with two boxes yields 28 features numbered 0
        // to 27.
        for (AABB box : blocker.ref().blockState().getCollisionShape(blocker.ref().space(), blocker.ref().pos()).toAabbs()) {
            double midX = (box.minX + box.maxX) * 0.5;
            double midY = (box.minY + box.maxY) * 0.5;
            double midZ = (box.minZ + box.maxZ) * 0.5;
            Vec3[] local = {
                    new Vec3(midX, midY, box.minZ - 0.125),
                    new Vec3(midX, midY, box.maxZ + 0.125),
                    new Vec3(box.minX - 0.125, midY, midZ),
                    new Vec3(box.maxX + 0.125, midY, midZ),
                    new Vec3(midX, box.minY - 0.125, midZ),
                    new Vec3(midX, box.maxY + 0.125, midZ),
                    new Vec3(box.minX - 0.125, midY, box.minZ - 0.125),
                    new Vec3(box.minX - 0.125, midY, box.maxZ + 0.125),
                    new Vec3(box.maxX + 0.125, midY, box.minZ - 0.125),
                    new Vec3(box.maxX + 0.125, midY, box.maxZ + 0.125),
                    new Vec3(midX, box.minY - 0.125, box.minZ - 0.125),
                    new Vec3(midX, box.minY - 0.125, box.maxZ + 0.125),
                    new Vec3(midX, box.maxY + 0.125, box.minZ - 0.125),
                    new Vec3(midX, box.maxY + 0.125, box.maxZ + 0.125)
            };
            for (Vec3 relative : local) {
                // The points are made block-relative by adding the block position, then mapped
                // into world space through the scene.
                Vec3 absolute = relative.add(blocker.ref().pos().getX(), blocker.ref().pos().getY(), blocker.ref().pos().getZ());
                out.add(new EdgePoint(feature++, absolute, scene.toWorldPosition(blocker.ref(), absolute)));
            }
        }
        return List.copyOf(out);
    }

    private static boolean clearIgnoring(AcousticScene scene, Vec3 source, Vec3 listener,
            AcousticBlockRef blocker) {
        try {
            AcousticRayHit hit = scene.rayCast(source, listener, blocker);
            return hit.localHit().getType() == HitResult.Type.MISS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // True when the segment neither starts, ends nor passes inside the blocker's (slightly shrunk) boxes.
    private static boolean skirtsBlocker(AcousticScene scene, Vec3 source, Vec3 listener,
            AcousticBlockRef blocker) {
        Vec3 localSource = scene.toLocalPosition(blocker, source).subtract(blocker.pos().getX(), blocker.pos().getY(), blocker.pos().getZ());
        Vec3 localListener = scene.toLocalPosition(blocker, listener).subtract(blocker.pos().getX(), blocker.pos().getY(), blocker.pos().getZ());
        List<AABB> boxes = blocker.blockState().getCollisionShape(blocker.space(), blocker.pos()).toAabbs();
        for (AABB box : boxes) {
            // The boxes are shrunk by 1e-5 so that segments grazing a face or starting on it do
            // not count as entering the block.
            AABB epsilonSolid = new AABB(box.minX + 1e-05, box.minY + 1e-05,
                    box.minZ + 1e-05, box.maxX - 1e-05,
                    box.maxY - 1e-05, box.maxZ - 1e-05);
            if (epsilonSolid.contains(localSource) || epsilonSolid.contains(localListener)
                    || epsilonSolid.clip(localSource, localListener).isPresent()) {
                return false;
            }
        }
        return true;
    }

    private static List<Transition> transitions(AcousticScene scene, AcousticBlockRef ref,
            CollisionShapeTopology.FreeComponent source, Direction direction,
            MultipathStructuralTopologyCache.WorkSession work) {
        if (!source.reaches(direction)) {
            return List.of();
        }
        // The map is keyed by component and patch, so repeated transitions collapse and insertion
        // order is kept.
        LinkedHashMap<TransitionKey, Transition> out = new LinkedHashMap<>();
        // The face direction is mapped into world space so the neighbour lookup works when the
        // block's space is transformed.
        Vec3 worldDirection = scene.toWorldDirection(ref, new Vec3(direction.step()));
        if (worldDirection.lengthSqr() <= 1e-12) {
            return List.of();
        }
        worldDirection = worldDirection.normalize();
        for (CollisionShapeTopology.FacePatch patch : source.faces().getOrDefault(direction, List.of())) {
            Vec3 local = patch.centerLocalPoint().add(ref.pos().getX(), ref.pos().getY(), ref.pos().getZ());
            Vec3 world = scene.toWorldPosition(ref, local);
            AcousticBlockRef other;
            try {
                // The probe steps 0.0001 past the face centre so blockAt resolves the neighbouring
                // block, not the current one.
                other = scene.blockAt(world.add(worldDirection.scale(0.0001)));
            } catch (Throwable ignored) {
                continue;
            }
            Vec3 otherLocalNormal = scene.toLocalDirection(other, worldDirection.scale(-1.0));
            Direction otherFace = Direction.getNearest(otherLocalNormal.x, otherLocalNormal.y, otherLocalNormal.z);
            boolean sameSpace = ref.space().acousticId().equals(other.space().acousticId());
            // A neighbour counts as adjacent only in the same space, at the next position, with
            // its facing face directly opposite.
            boolean adjacent = sameSpace && other.pos().equals(ref.pos().relative(direction))
                    && otherFace == direction.getOpposite();
            if (!adjacent) {
                // Anything else, such as a different space or a rotated neighbour, goes through
                // the cross-space path.
                addCrossSpaceTransitions(out, scene, ref, direction, patch, worldDirection, work);
                continue;
            }
            MultipathStructuralTopologyCache.LocalFaceTopology localFace = work.localFace(ref, direction);
            CollisionShapeTopology.Topology otherTopology = work.topology(other);
            for (MultipathStructuralTopologyCache.LocalTransition transition
                    : localFace.transitions(source.id(), patch)) {
                CollisionShapeTopology.FreeComponent target = componentById(
                        otherTopology, transition.targetComponentId());
                if (target != null) {
                    addTransition(out, scene, other, target, ref, direction,
                            transition.overlap(), false);
                }
            }
        }
        return List.copyOf(out.values());
    }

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
		// All lookup failures return "incomplete" and all geometry that disagrees with the witness
		// returns "mismatch". Callers can therefore tell a transient gap apart from a real change.
		if (scene == null || structuralWork == null || witness == null) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_witness_authority_unavailable", null, null, -1);
		}
		PhysicalMouthDescriptor.SideIdentity expectedListener = witness.listenerSide();
		PhysicalMouthDescriptor.SideIdentity expectedExterior = witness.exteriorSide();
		Vec3 listenerWorld = scene.toWorldPosition(expectedListener.acousticSpaceId(), expectedListener.localCenter());
		Vec3 exteriorWorld = scene.toWorldPosition(expectedExterior.acousticSpaceId(), expectedExterior.localCenter());
		if (listenerWorld == null || exteriorWorld == null) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_host_unavailable", null, null, -1);
		}
		final AcousticBlockRef listenerRef;
		final AcousticBlockRef exteriorRef;
		try {
			listenerRef = scene.blockAt(listenerWorld);
			exteriorRef = scene.blockAt(exteriorWorld);
		} catch (Throwable acquisitionFailure) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_lookup_incomplete", null, null, -1);
		}
		if (listenerRef == null || exteriorRef == null) {
			return PhysicalMouthDescriptor.WitnessValidation.incomplete(
				"physical_mouth_lookup_incomplete", listenerRef == null ? null : listenerRef.space().acousticId(), listenerRef == null ? null : listenerRef.pos(), -1);
		}
		// The identity check runs on both sides before any topology lookup. A moved or re-hosted
		// block is reported as a mismatch, not as an incomplete lookup.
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
			// Availability is checked after both topology calls, so a topology returned as
			// unavailable is never trusted even when the call did not throw.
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
				// A match requires the same exterior block and component, the same cross-space
				// flag, and a patch overlapping the saved face. Matching only the block is not
				// enough.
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

	static List<LocalOpeningTransition> localOpeningTransitions(
		AcousticScene scene,
		String space,
		Direction outward,
		double plane,
		int u,
		int v,
		MultipathStructuralTopologyCache.WorkSession work
	) {
		// Face cell (u,v) is sampled at its centre, and inside and outside points are taken 0.25
		// either side of the plane. For example, u=2, v=3 on plane 7.0 gives centre coordinates
		// 2.5 and 3.5.
		Vec3 center = physicalFacePoint(outward.getAxis(), plane, u + 0.5, v + 0.5);
		Vec3 normal = new Vec3(outward.step());
		Vec3 worldInside = scene.toWorldPosition(space, center.subtract(normal.scale(0.25)));
		Vec3 worldOutside = scene.toWorldPosition(space, center.add(normal.scale(0.25)));
		if (worldInside == null || worldOutside == null) {
			throw new IllegalStateException("collar_host_unavailable");
		}
		String coverage = scene.segmentAuthorityFailure(worldInside, worldOutside);
		// Any value other than "none" is the failure reason and is thrown as is.
		if (!coverage.equals("none")) throw new IllegalStateException(coverage);
		AcousticBlockRef ref = scene.blockAt(worldInside);
		if (ref == null || !space.equals(ref.space().acousticId())) {
			throw new IllegalStateException("collar_host_mismatch");
		}
		if (!work.topologyAvailable(ref)) {
			throw new IllegalStateException("collar_collision_unavailable");
		}
		var result = new ArrayList<LocalOpeningTransition>();
		for (CollisionShapeTopology.FreeComponent component : work.topology(ref).components()) {
			Node node = nodeFor(scene, ref, component, -1, null, (byte) -1, 0, 0, 0.0);
			for (Transition transition : transitions(scene, ref, component, outward, work)) {
				if (!work.topologyAvailable(transition.ref())) {
					throw new IllegalStateException("collar_neighbor_unavailable");
				}
				OpeningFace opening = openingFace(0, node, outward, transition,
					boundarySupportMask(ref, outward, work));
				PhysicalFaceSnapshot face = physicalFaceSnapshot(scene, opening);
				// Only openings whose face lies on the requested plane, within 0.0001, are kept.
				// Transitions to other faces of the same block are skipped.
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
		return List.copyOf(result);
	}

	private static boolean physicalPatchOverlap(
		CollisionShapeTopology.FacePatch current,
		PhysicalMouthDescriptor.Patch expected,
		BlockPos sourceBlock
	) {
		// The witness patch is stored in absolute coordinates. Subtracting the source block's u/v
		// origin brings it into the block-local frame used by the current patch. The u/v axes are
		// Y/Z for X, X/Z for Y, and X/Y for Z.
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
		// Overlap must be positive on both axes, so patches that only touch along an edge or a
		// corner do not count.
		return overlapU > 1.0e-8 && overlapV > 1.0e-8;
	}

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

	private static void addCrossSpaceTransitions(
		Map<TransitionKey, Transition> result,
		AcousticScene scene,
		AcousticBlockRef source,
		Direction direction,
		CollisionShapeTopology.FacePatch patch,
		Vec3 worldNormal,
		MultipathStructuralTopologyCache.WorkSession structuralWork
	) {
		// Each face patch is split into a 3x3 grid of sub-patches so that a face straddling
		// several neighbour blocks is probed once per cell. For a 0..1 patch, cell (1,2) spans u
		// 1/3..2/3 and v 2/3..1.
		final int divisions = CROSS_SPACE_FACE_SUBDIVISIONS;
		for (int u = 0; u < divisions; u++) {
			for (int v = 0; v < divisions; v++) {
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
				try {
					// The probe point is nudged 0.0001 along the world normal so that blockAt
					// resolves the block across the face and not the source block itself. A lookup
					// that throws only drops this sample cell; the remaining cells are still
					// probed.
					neighbor = scene.blockAt(worldFace.add(worldNormal.scale(0.0001)));
				} catch (Throwable ignored) {
					continue;
				}
				if (neighbor == null) continue;
				// If the nudged point still lands in the source block, there is no neighbour to
				// connect to, so this cell yields nothing.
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
				Vec3 neighborFacingVector =
					scene.toLocalDirection(neighbor, worldNormal.scale(-1.0));
				Direction neighborFace =
					Direction.getNearest(
						neighborFacingVector.x,
						neighborFacingVector.y,
						neighborFacingVector.z
					);
				Vec3 neighborFractional = fractional(neighborLocal);
				// The neighbour's own face is checked only when the probe point lies on that face
				// plane. A point deeper inside the neighbour is already inside the component found
				// above.
				if (nearFacePlane(neighborFace, neighborFractional)) {
					List<CollisionShapeTopology.FacePatch> neighborPatches =
						neighborComponent.faces().getOrDefault(neighborFace, List.of());
					// The neighbour side counts as closed unless some open patch of the matching
					// face contains the probe point. An absent face entry gives an empty list,
					// which counts as closed.
					boolean neighborFaceClosed = neighborPatches.stream()
						.noneMatch(neighborPatch -> containsFacePoint(
							neighborFace,
							neighborPatch,
							neighborFractional
						));
					if (neighborFaceClosed) continue;
				}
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
		// Patches with an area of 1.0e-8 or less are dropped, so degenerate slivers never become
		// transitions.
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
		// The key holds both the target component and the exact patch. The same patch reaching the
		// same component overwrites the earlier entry, while a different patch adds a separate
		// transition.
		result.put(new TransitionKey(componentKey, patch), transition);
	}

	private static boolean nearFacePlane(Direction face, Vec3 point) {
		double coordinate = axisValue(point, face.getAxis());
		double expected = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
		// The 0.0004 tolerance is wider than the 0.0001 probe nudge, so a point nudged across a
		// block face still counts as on that face.
		return Math.abs(coordinate - expected) <= 0.0004;
	}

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
		// Bounds are widened by 0.0001 so that a probe sitting exactly on a patch edge is treated
		// as inside.
		return u >= patch.minU() - 0.0001
			&& u <= patch.maxU() + 0.0001
			&& v >= patch.minV() - 0.0001
			&& v <= patch.maxV() + 0.0001;
	}

	/**
	 * Sets bit (1 << ordinal) for each transverse neighbour that has no local passage in the given
	 * direction. Results are cached per block and direction in the work session. For a NORTH face,
	 * only the EAST, WEST, UP and DOWN bits can be set.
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
			// The shifted neighbour stays in the same acoustic space. Block positions outside it
			// are not translated between spaces.
			AcousticBlockRef shifted = new AcousticBlockRef(ref.space(), ref.pos().relative(transverse));
			if (!anyLocalPassage(shifted, direction, structuralWork)) {
				mask |= 1 << transverse.ordinal();
			}
		}
		structuralWork.supportMask(key, mask);
		return mask;
	}

	private static boolean supportedOnBothSides(int mask, Direction.Axis axis) {
		final Direction positive = switch (axis) {
			case X -> Direction.EAST;
			case Y -> Direction.UP;
			case Z -> Direction.SOUTH;
		};
		Direction negative = positive.getOpposite();
		// True only when both sides along the axis are solid. For axis Y, that means both the UP
		// and DOWN bits are set.
		return (mask & (1 << positive.ordinal())) != 0
			&& (mask & (1 << negative.ordinal())) != 0;
	}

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
	 * Keeps only the support bits that lie on the outer boundary of the combined u/v rectangle. A
	 * face's +U bit counts only if that face's maxU is within 0.0001 of the overall maxU. Bits
	 * along the normal axis never count.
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
	 * Keeps only the support sides that were already set and that also have a parallel passage. A
	 * cleared bit is never turned back on.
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
	 * Looks one and two blocks before and after the support block along the normal. Any passage
	 * found there counts, and the result is cached per block and normal in both the true and false
	 * cases.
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
		private final Map<OpeningFaceKey, OpeningFace> faceByKey = new HashMap<>();
		private final LinkedHashMap<String, PhysicalTransitionSnapshot> transitions = new LinkedHashMap<>();
		private final LinkedHashMap<String, PhysicalFrontierSnapshot> frontiers = new LinkedHashMap<>();
		private final LinkedHashMap<String, PhysicalPortalSnapshot> physicalPortals = new LinkedHashMap<>();
		private List<PortalComponent> orderedPortals;
		private LinkedHashSet<Integer> pathNodes;
		private PathLabel pathLabel;
		private int phase;
		private int cursor;
		int lastItems;
		int totalItems;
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
			// A slice of zero or less could never move the build forward, so the caller's loop
			// would spin forever. It is rejected instead.
			if (limit <= 0) {
				throw new IllegalArgumentException("positive graph slice required");
			}
			lastItems = 0;
			// totalItems is added to in the finally block, so items counted before an exception
			// are still kept in the running total.
			try {
				// Each loop pass either counts one item or moves to the next phase. A phase switch
				// costs nothing against the limit, so a slice can cross several empty phases.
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
						var localCenter = Vec3.atLowerCornerOf(node.key().pos()).add(node.component().centroid());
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
					// Faces must be indexed before the edge and frontier phases, because both look
					// up faceByKey. If two faces share a key, the later one in the list replaces
					// the earlier.
					if (phase == 1) {
						if (cursor == faces.size()) {
							phase++;
							cursor = 0;
							continue;
						}
						var face = faces.get(cursor++);
						lastItems++;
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
						// Edges whose face has no entry, and self-loops, are still counted as
						// processed items. They simply produce no transition.
						if (face == null || edge.fromIndex() == edge.toIndex()) {
							continue;
						}
						// The node pair is put in order so that A->B and B->A over the same face
						// give one key. For example, 7->3 and 3->7 both become "3:7:<face>".
						// putIfAbsent keeps the first edge's portal id.
						int first = Math.min(edge.fromIndex(), edge.toIndex());
						int second = Math.max(edge.fromIndex(), edge.toIndex());
						var portal = portalsByFace.get(edge.face());
						var physicalFace = physicalFaceSnapshot(scene, face);
						// A face that cannot be placed in world space drops the whole transition.
						// The same rule applies to frontiers in phase 3.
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
						// Portals are sorted by stableId once, on the first visit. This makes the
						// portal snapshot order the same from run to run, whatever order the input
						// list is in.
						if (orderedPortals == null) {
							orderedPortals = portals.stream()
								.sorted(Comparator.comparing(PortalComponent::stableId))
								.toList();
						}
						// The cursor is not reset here. No later phase reads it, and the next pass
						// builds the result.
						if (cursor == orderedPortals.size()) {
							phase++;
							continue;
						}
						var portal = orderedPortals.get(cursor);
						// A portal's path-label chain is walked one link per item, so a long chain
						// can span several slices. pathNodes and pathLabel carry the walk over
						// between calls. A null pathNodes means no walk is in progress.
						if (pathNodes == null) {
							pathNodes = new LinkedHashSet<>();
							pathLabel = portal.pathLabel();
						}
						lastItems++;
						if (pathLabel != null) {
							// Nodes are recorded from the portal's label back toward the root of
							// the chain. The LinkedHashSet keeps first-seen order and drops
							// repeated indices.
							pathNodes.add(pathLabel.nodeIndex());
							pathLabel = pathLabel.parent();
							continue;
						}
						// The representative node goes last. If it already appeared in the chain,
						// it keeps its earlier position.
						pathNodes.add(portal.representativeNodeIndex());
						physicalPortals.put(portal.stableId(), physicalPortalSnapshot(
							portal,
							List.copyOf(pathNodes)
						));
						// Clearing pathNodes makes the next portal start a fresh walk from its own
						// label.
						pathNodes = null;
						cursor++;
						continue;
					}
					// Building the snapshot counts as one item. Once result is set, later step
					// calls do nothing except reset lastItems.
					lastItems++;
					result = new PhysicalGraphSnapshot(List.copyOf(physicalNodes),
						List.copyOf(transitions.values()), Map.copyOf(physicalPortals),
						List.copyOf(frontiers.values()));
				}
			} finally {
				totalItems += lastItems;
			}
		}
	}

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

	private static @Nullable PhysicalFaceSnapshot physicalFaceSnapshot(
		AcousticScene scene,
		OpeningFace face
	) {
		String faceKey = physicalFaceKey(face.key());
		// The three corners are the patch origin, the origin moved along u, and the origin moved
		// along v. After mapping to world space, their differences give the face's world edge
		// vectors. These stay correct under rotation, where the world extents alone would not.
		var localOrigin = physicalFacePoint(face.key().plane().axis(),
			face.key().plane().coordinate(), face.patch().minU(), face.patch().minV());
		var localUPoint = physicalFacePoint(face.key().plane().axis(),
			face.key().plane().coordinate(), face.patch().maxU(), face.patch().minV());
		var localVPoint = physicalFacePoint(face.key().plane().axis(),
			face.key().plane().coordinate(), face.patch().minU(), face.patch().maxV());
		var worldOrigin = scene.toWorldPosition(face.key().plane().spaceId(), localOrigin);
		var worldUPoint = scene.toWorldPosition(face.key().plane().spaceId(), localUPoint);
		var worldVPoint = scene.toWorldPosition(face.key().plane().spaceId(), localVPoint);
		// The face is snapshotted only if every corner maps into world space. Otherwise the caller
		// skips it.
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

	private static String physicalNodeKey(ComponentKey key) {
		// This key uses the packed block position, so two components in the same block differ only
		// by componentId.
		return key.acousticSpaceId() + ':' + key.pos().asLong() + ':' + key.componentId();
	}

	private static Vec3 physicalFacePoint(Direction.Axis axis, double coordinate, double u,
		double v) {
		// The plane axis holds the fixed coordinate, and u and v fill the other two axes in x, y,
		// z order. For example, on an X plane, (u, v) = (2, 5) at coordinate 1 gives (1, 2, 5).
		return switch (axis) {
			case X -> new Vec3(coordinate, u, v);
			case Y -> new Vec3(u, coordinate, v);
			case Z -> new Vec3(u, v, coordinate);
		};
	}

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
		long hash = 0xcbf29ce484222325L;
		// Patches are sorted before hashing, so the same set of patches gives the same signature
		// in any order.
		for (var patch : patches.stream().sorted(Comparator.comparingDouble(PortalPatch::minU)
			.thenComparingDouble(PortalPatch::minV).thenComparingDouble(PortalPatch::maxU)
			.thenComparingDouble(PortalPatch::maxV)).toList()) {
			hash = (hash ^ Double.doubleToLongBits(patch.minU())) * 0x100000001b3L;
			hash = (hash ^ Double.doubleToLongBits(patch.maxU())) * 0x100000001b3L;
			hash = (hash ^ Double.doubleToLongBits(patch.minV())) * 0x100000001b3L;
			hash = (hash ^ Double.doubleToLongBits(patch.maxV())) * 0x100000001b3L;
		}
		// The result is printed as unsigned so a negative long still gives plain hex digits
		// without a sign.
		return Long.toUnsignedString(hash, 16);
	}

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

	record PhysicalPortalPatchSnapshot(double minU, double maxU, double minV, double maxV)
	{
		double area()
		{
			// Each span is clamped at zero, so an inverted patch (max < min) has area 0 and never
			// a negative area. For example, U span 2 with V span -1 gives 0.
			return Math.max(0.0, this.maxU - this.minU) * Math.max(0.0, this.maxV - this.minV);
		}
	}

	private static OpeningFace mergeOpeningFace(
		List<Node> nodes,
		OpeningFace first,
		OpeningFace second
	) {
		// Support bits and crossSpace are combined from both faces. All other fields come from the
		// face with better listener provenance.
		int combinedSupport = first.supportMask() | second.supportMask();
		// second is passed as the candidate, so on a full tie the face with the lower node index
		// wins, whichever argument it came from.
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
		// Path lengths within 1.0E-4 of each other count as equal. Only then does the fewer-bends
		// rule decide, and then the lower node index.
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
		while (builder.result == null) {
			// The largest possible slice lets each call run the whole build. The loop still
			// repeats until step sets result.
			builder.step(Integer.MAX_VALUE);
		}
		return builder.result;
	}

	private static List<Candidate> cluster(List<Candidate> candidates, Vec3 listener) {
		var representatives = new ArrayList<Candidate>();
		// Clustering is greedy and first-fit, so the outcome depends on the order of the
		// candidates. A candidate only merges with a representative of the same route class.
		for (var candidate : candidates) {
			boolean duplicate = false;
			for (int index = 0; index < representatives.size(); ++index) {
				var existing = representatives.get(index);
				if (candidate.routeClass() != existing.routeClass()) {
					continue;
				}
				// A candidate with no sample recoveries is treated as matching on recovery, so it
				// merges on position and direction alone.
				boolean recoveryEquivalent = candidate.sampleRecoveries().isEmpty()
					|| existing.sampleRecoveries().isEmpty()
					|| recoveryOverlap(candidate, existing) >= 0.80;
				if (sameArrivalLobe(candidate, existing, listener, ROUTE_LOBE_MAX_DISTANCE,
					ROUTE_LOBE_MAX_ANGLE_RADIANS) && recoveryEquivalent) {
					if (preferredClusterRepresentative(candidate, existing)) {
						// The preferred candidate takes over the existing slot in place. This
						// keeps each representative at the position of its cluster's first member.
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

	private static boolean sameArrivalLobe(
		Candidate first,
		Candidate second,
		Vec3 listener,
		double maxDistance,
		double maxAngleRadians
	) {
		// Both tests must pass: arrival points no more than maxDistance apart, and arrival
		// directions seen from the listener no more than maxAngleRadians apart. The callers here
		// use 1.5 and 24 degrees.
		if (first.arrivalPosition().distanceTo(second.arrivalPosition()) > maxDistance) {
			return false;
		}
		var firstDirection = direction(listener, first.arrivalPosition());
		var secondDirection = direction(listener, second.arrivalPosition());
		return angle(firstDirection, secondDirection) <= maxAngleRadians;
	}

	private static boolean isAuthorizedDirectExterior(Candidate candidate) {
		if (candidate.routeClass() != RouteClass.EXTERIOR_APERTURE) {
			return false;
		}
		var evidence = candidate.exteriorEvidence();
		if (evidence == null || evidence.proof() == null) {
			return false;
		}
		// Only a proof that succeeded at depth 0 counts as a direct exterior. Deeper successes do
		// not dominate anything.
		return evidence.proof().authorized() && evidence.proof().successfulDepth() == 0;
	}

	private static List<Candidate> selectionPoolWithExteriorDominance(
		List<Candidate> rawCandidates,
		Vec3 listener
	) {
		var selectionPool = new ArrayList<Candidate>(rawCandidates.size());
		for (var candidate : rawCandidates) {
			// Only edge-diffraction routes are ever pruned. Aperture routes always stay in the
			// pool.
			if (candidate.routeClass() != RouteClass.EDGE_DIFFRACTION) {
				selectionPool.add(candidate);
				continue;
			}
			// A diffraction route is removed only by a dominating route in the same acoustic space
			// that arrives in the same lobe.
			boolean covered = rawCandidates.stream().filter(MultipathRouteSearch::isAuthorizedDirectExterior)
				.filter(exterior -> exterior.acousticSpaceId().equals(candidate.acousticSpaceId()))
				.anyMatch(exterior -> sameArrivalLobe(candidate, exterior, listener, ROUTE_LOBE_MAX_DISTANCE,
					ROUTE_LOBE_MAX_ANGLE_RADIANS));
			if (!covered) {
				selectionPool.add(candidate);
			}
		}
		return List.copyOf(selectionPool);
	}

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
				.anyMatch(route -> sameArrivalLobe(candidate, route, listener, ROUTE_LOBE_MAX_DISTANCE,
					ROUTE_LOBE_MAX_ANGLE_RADIANS));
			if (!covered) {
				selectionPool.add(candidate);
			}
		}
		return List.copyOf(selectionPool);
	}

    /**
     * Orders two candidates inside one cluster, returning true when a should represent it. The
     * keys are tried in order, with a 1e-12 tolerance on the doubles: total recovery; a strictly
     * longer route that ends with the other's throats; score; portal-crossing recovery; more
     * throats; shorter mean source leg, with a 1e-4 tolerance; and finally the smaller stable id,
     * so the result is always decided.
     */
    private static boolean preferredClusterRepresentative(Candidate a, Candidate b) {
        double aRecovery = totalRecovery(a);
        double bRecovery = totalRecovery(b);
        if (aRecovery > bRecovery + 1.0E-12D) {
            return true;
        }
        if (aRecovery + 1.0E-12D < bRecovery) {
            return false;
        }
        // Prefer the route whose ordered throats strictly extend (end with) the
        // other route's throats.
        boolean aExtendsB = strictlyExtendsOrderedRoute(a.routeThroats(), b.routeThroats());
        boolean bExtendsA = strictlyExtendsOrderedRoute(b.routeThroats(), a.routeThroats());
        if (aExtendsB != bExtendsA) {
            return aExtendsB;
        }
        if (a.score() > b.score() + 1.0E-12D) {
            return true;
        }
        if (a.score() + 1.0E-12D < b.score()) {
            return false;
        }
        double aCrossing = crossingRecovery(a);
        double bCrossing = crossingRecovery(b);
        if (aCrossing > bCrossing + 1.0E-12D) {
            return true;
        }
        if (aCrossing + 1.0E-12D < bCrossing) {
            return false;
        }
        if (a.routeThroats().size() > b.routeThroats().size()) {
            return true;
        }
        if (a.routeThroats().size() < b.routeThroats().size()) {
            return false;
        }
        double aSourceLeg = meanSourceLeg(a);
        double bSourceLeg = meanSourceLeg(b);
        if (aSourceLeg + 0.0001D < bSourceLeg) {
            return true;
        }
        if (aSourceLeg > bSourceLeg + 0.0001D) {
            return false;
        }
        return a.stableId().compareTo(b.stableId()) < 0;
    }

    /**
     * Sample-weighted mean of the two leg lengths. It is infinite when the total weight is
     * effectively zero, so a candidate without samples loses the shorter-leg tie-break.
     */
    private static double meanSourceLeg(Candidate candidate) {
        double total = 0.0D;
        double weight = 0.0D;
        for (SampleRecovery recovery : candidate.sampleRecoveries()) {
            total += (recovery.firstLegLength() + recovery.secondLegLength()) * recovery.sampleWeight();
            weight += recovery.sampleWeight();
        }
        return weight <= 1.0E-12D ? Double.POSITIVE_INFINITY : total / weight;
    }

    /**
     * True only when longer has more throats than suffix and its last suffix.size() throats match
     * suffix in order. An empty suffix never counts as extended.
     */
    private static boolean strictlyExtendsOrderedRoute(List<RouteThroat> longer, List<RouteThroat> suffix) {
        if (suffix.isEmpty() || longer.size() <= suffix.size()) {
            return false;
        }
        int offset = longer.size() - suffix.size();
        for (int i = 0; i < suffix.size(); i++) {
            if (!sameRouteThroat(longer.get(offset + i), suffix.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal stable ids always match. Otherwise both throats need the same space, the same area
     * within 1e-8 and the same text after the last ':' in the stable id.
     */
    static boolean sameRouteThroat(RouteThroat a, RouteThroat b) {
        if (a.stableId().equals(b.stableId())) {
            return true;
        }
        // Otherwise the throats match when they share space, area and geometry
        // signature, have parallel normals and sit exactly one block apart along
        // the normal with no lateral offset.
        if (!a.acousticSpaceId().equals(b.acousticSpaceId())
                || Math.abs(a.area() - b.area()) > 1.0E-8D
                || !routeGeometrySignature(a.stableId()).equals(routeGeometrySignature(b.stableId()))) {
            return false;
        }
        Vec3 na = a.localNormal();
        Vec3 nb = b.localNormal();
        if (na.lengthSqr() <= 1.0E-12D || nb.lengthSqr() <= 1.0E-12D) {
            return false;
        }
        na = na.normalize();
        nb = nb.normalize();
        // Normals pointing opposite ways still count as parallel, because the absolute dot product
        // is used.
        if (Math.abs(na.dot(nb)) < 0.9999D) {
            return false;
        }

        Vec3 delta = a.localPosition().subtract(b.localPosition());
        double along = Math.abs(delta.dot(na));
        Vec3 lateral = delta.subtract(na.scale(delta.dot(na)));
        // Example: positions (0.5, 2, 0.5) and (0.5, 1, 0.5) with normal +Y are 1.0 apart along
        // the normal with zero lateral offset, so they match. The same pair 0.5 apart does not.
        return Math.abs(along - 1.0D) <= 0.0001D && lateral.lengthSqr() <= 1.0E-8D;
    }

    /**
     * Two candidates in the same space share a presentation lineage when both are
     * air apertures ending in the same throat, or both are edge diffractions of the
     * same blocker at the same position with parallel normals.
     */
    static boolean presentationLineageCompatible(@Nullable Candidate previous,
            @Nullable Candidate candidate) {
        // A null space id on previous never matches, including when the candidate's space id is
        // also null.
        if (previous == null || candidate == null || previous.acousticSpaceId() == null
                || !previous.acousticSpaceId().equals(candidate.acousticSpaceId())) {
            return false;
        }

        if (isAirAperture(previous.routeClass()) && isAirAperture(candidate.routeClass())) {
            if (previous.routeThroats().isEmpty() || candidate.routeThroats().isEmpty()) {
                return false;
            }
            // Only the final throat of each route is compared; the earlier throats may differ.
            return sameRouteThroat(previous.routeThroats().getLast(), candidate.routeThroats().getLast());
        }

        if (previous.routeClass() == RouteClass.EDGE_DIFFRACTION
                && candidate.routeClass() == RouteClass.EDGE_DIFFRACTION
                && previous.blockerId() != null && candidate.blockerId() != null
                && previous.blockerId().equals(candidate.blockerId())
                && previous.geometryId() != null && previous.geometryId().equals(candidate.geometryId())
                && previous.localCell() != null && previous.localCell().equals(candidate.localCell())
                && finiteVector(previous.localPosition()) && finiteVector(candidate.localPosition())
                && previous.localPosition().distanceToSqr(candidate.localPosition()) <= 1.0E-8D
                && finiteVector(previous.localNormal()) && finiteVector(candidate.localNormal())
                && previous.localNormal().lengthSqr() > 1.0E-12D
                && candidate.localNormal().lengthSqr() > 1.0E-12D) {
            // Unlike sameRouteThroat, opposite normals fail this check because the dot product is
            // not taken as an absolute value.
            return previous.localNormal().normalize().dot(candidate.localNormal().normalize()) >= 0.9999D;
        }
        return false;
    }

    private static boolean isAirAperture(RouteClass routeClass) {
        return routeClass == RouteClass.APERTURE || routeClass == RouteClass.EXTERIOR_APERTURE;
    }

    private static boolean finiteVector(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Returns the part after the last ':' in the id, or the whole id when there is no ':'.
     */
    private static String routeGeometrySignature(String stableId) {
        int separator = stableId.lastIndexOf(':');
        return separator < 0 ? stableId : stableId.substring(separator + 1);
    }

    private static double crossingRecovery(Candidate candidate) {
        return candidate.sampleRecoveries().stream().filter(SampleRecovery::portalCrossing)
                .mapToDouble(SampleRecovery::recoverableOwnership).sum();
    }

    private static double totalRecovery(Candidate candidate) {
        return candidate.sampleRecoveries().stream().mapToDouble(SampleRecovery::recoverableOwnership).sum();
    }

    /**
     * Picks the best set of at most two routes: every single cluster and every pair whose arrival
     * directions, seen from the listener, differ by at least the minimum separation angle. Returns
     * empty when there are no clusters or maxRoutes is zero or less. The winner is passed through
     * conserveOwnership, so routes that own no samples can still drop out.
     */
    private static List<Candidate> select(List<Candidate> clusters, Vec3 listener, Settings settings) {
        if (clusters.isEmpty() || settings.maxRoutes() <= 0) {
            return List.of();
        }
        double minAngle = Math.toRadians(settings.minDirectionalSeparationDegrees());
        // Candidates are compared by sample recovery only when at least one of them carries sample
        // evidence, so one flag covers every choice in this call.
        boolean recoveryAware = clusters.stream().anyMatch(candidate -> !candidate.sampleRecoveries().isEmpty());
        RouteSetChoice best = null;
        for (int i = 0; i < clusters.size(); i++) {
            RouteSetChoice single =
                    RouteSetChoice.of(List.of(clusters.get(i)), recoveryAware);
            if (single.betterThan(best)) {
                best = single;
            }
            // With maxRoutes of 1 only single-route choices are tried, so the pair loop is
            // skipped.
            if (settings.maxRoutes() < 2) {
                continue;
            }
            Vec3 firstDirection = direction(listener, clusters.get(i).arrivalPosition());
            for (int j = i + 1; j < clusters.size(); j++) {
                Vec3 secondDirection = direction(listener, clusters.get(j).arrivalPosition());
                if (angle(firstDirection, secondDirection) < minAngle) {
                    continue;
                }
                RouteSetChoice pair = RouteSetChoice.of(
                        List.of(clusters.get(i), clusters.get(j)), recoveryAware);
                if (pair.betterThan(best)) {
                    best = pair;
                }
            }
        }
        return best == null ? List.of() : conserveOwnership(best.routes());
    }

    /**
     * Test hook: orders candidates by descending score, then stable id, before
     * selection.
     */
    static List<Candidate> selectForTests(List<Candidate> clusters, Vec3 listener, Settings settings) {
        ArrayList<Candidate> ordered = new ArrayList<>(clusters);
        ordered.sort(Comparator.comparingDouble(Candidate::score).reversed()
                .thenComparing(Candidate::stableId));
        return select(List.copyOf(ordered), listener, settings);
    }

    static List<Candidate> clusterForTests(List<Candidate> candidates, Vec3 listener) {
        ArrayList<Candidate> ordered = new ArrayList<>(candidates);
        ordered.sort(Comparator.comparingDouble(Candidate::score).reversed()
                .thenComparing(Candidate::stableId));
        return cluster(List.copyOf(ordered), listener);
    }

    static List<Candidate> selectionPoolWithExteriorDominanceForTests(List<Candidate> candidates, Vec3 listener) {
        ArrayList<Candidate> ordered = new ArrayList<>(candidates);
        ordered.sort(Comparator.comparingDouble(Candidate::score).reversed()
                .thenComparing(Candidate::stableId));
        return selectionPoolWithExteriorDominance(List.copyOf(ordered), listener);
    }

    static List<Candidate> selectionPoolWithConnectedAirDominanceForTests(List<Candidate> candidates,
            Vec3 listener) {
        ArrayList<Candidate> ordered = new ArrayList<>(candidates);
        ordered.sort(Comparator.comparingDouble(Candidate::score).reversed()
                .thenComparing(Candidate::stableId));
        return selectionPoolWithConnectedAirDominance(List.copyOf(ordered), listener);
    }

    /**
     * Assigns each sample to the one route that recovers most of it (ties broken
     * by route transmission, then stable id) and drops routes that end up owning
     * nothing.
     */
    static List<Candidate> conserveOwnership(List<Candidate> selected) {
        if (selected.isEmpty()) {
            return List.of();
        }
        List<Map<Integer, Double>> reachBySample = new ArrayList<>(selected.size());
        for (int ignored = 0; ignored < selected.size(); ignored++) {
            reachBySample.add(new HashMap<>());
        }
        // Insertion order keeps the sample visiting order stable across runs.
        LinkedHashSet<Integer> sampleIndices = new LinkedHashSet<>();
        for (Candidate candidate : selected) {
            for (SampleRecovery sample : candidate.sampleRecoveries()) {
                sampleIndices.add(sample.sampleIndex());
            }
        }
        for (int sampleIndex : sampleIndices) {
            int bestRouteIndex = -1;
            SampleRecovery bestSample = null;
            for (int routeIndex = 0; routeIndex < selected.size(); routeIndex++) {
                Candidate route = selected.get(routeIndex);
                SampleRecovery sample = recovery(route, sampleIndex);
                // A route that does not cover this sample, or recovers zero or less of it, can
                // never own it.
                if (sample == null || sample.recoverableOwnership() <= 0.0D) {
                    continue;
                }
                // The test checks three tiers, each within 1e-12: higher recoverable ownership
                // wins; on a tie, higher route transmission wins; on a further tie, the
                // lexicographically smaller stable id wins. The stable-id tier makes the owner
                // independent of route order.
                if (bestSample == null
                        || sample.recoverableOwnership()
                        > bestSample.recoverableOwnership() + 1.0E-12D
                        || Math.abs(sample.recoverableOwnership()
                        - bestSample.recoverableOwnership()) <= 1.0E-12D
                        && sample.routeTransmission()
                        > bestSample.routeTransmission() + 1.0E-12D
                        || Math.abs(sample.recoverableOwnership()
                        - bestSample.recoverableOwnership()) <= 1.0E-12D
                        && Math.abs(sample.routeTransmission()
                        - bestSample.routeTransmission()) <= 1.0E-12D
                        && (bestRouteIndex < 0 || route.stableId().compareTo(
                        selected.get(bestRouteIndex).stableId()) < 0)) {
                    bestRouteIndex = routeIndex;
                    bestSample = sample;
                }
            }
            // A sample that no route recovers stays unassigned and adds to no route's owned
            // fraction.
            if (bestRouteIndex >= 0 && bestSample != null) {
                reachBySample.get(bestRouteIndex).put(sampleIndex, bestSample.sampleWeight());
            }
        }
        List<Candidate> conserved = new ArrayList<>(selected.size());
        for (int i = 0; i < selected.size(); i++) {
            Candidate candidate = selected.get(i).withAssignedOwnership(
                    reachBySample.get(i));
            // Keep routes without sample evidence, or that own some sample mass.
            if (candidate.sampleRecoveries().isEmpty()
                    || candidate.ownedFraction() > 1.0E-12D) {
                conserved.add(candidate);
            }
        }
        return List.copyOf(conserved);
    }

    @Nullable
    private static SampleRecovery recovery(Candidate candidate, int sampleIndex) {
        for (SampleRecovery sample : candidate.sampleRecoveries()) {
            if (sample.sampleIndex() == sampleIndex) {
                return sample;
            }
        }
        return null;
    }

    /**
     * Shared recovery divided by the smaller of the two totals, kept within [0, 1]. Example:
     * totals 1.0 and 0.5 with 0.4 shared on common samples gives 0.8.
     */
    private static double recoveryOverlap(Candidate a, Candidate b) {
        double total = Math.min(a.sampleRecoveries().stream().mapToDouble(SampleRecovery::recoverableOwnership).sum(),
                b.sampleRecoveries().stream().mapToDouble(SampleRecovery::recoverableOwnership).sum());
        if (total <= 1.0E-12D) {
            return 0.0D;
        }
        double same = 0.0D;
        for (SampleRecovery sample : a.sampleRecoveries()) {
            SampleRecovery other = recovery(b, sample.sampleIndex());
            if (other != null) {
                same += Math.min(sample.recoverableOwnership(), other.recoverableOwnership());
            }
        }
        return Mth.clamp(same / total, 0.0D, 1.0D);
    }

    /**
     * Any failure while looking up the block is recorded as the "unknown" space instead of
     * stopping the dependency collection.
     */
    private static void addEndpointSpace(Request request, Vec3 position, Set<String> spaces) {
        try {
            spaces.add(request.scene().blockAt(position).space().acousticId());
        } catch (Throwable ignored) {
            spaces.add("unknown");
        }
    }

    private static void addPathSpaces(List<Node> nodes, int nodeIndex, Set<String> spaces) {
        // Walks parent links from nodeIndex back to the root. The loop stops at the first negative
        // or out-of-range parent index.
        for (int index = nodeIndex; index >= 0 && index < nodes.size(); index = nodes.get(index).parentIndex()) {
            Node node = nodes.get(index);
            spaces.add(node.ref().space().acousticId());
        }
    }

    private static boolean edgeCandidatesMayExist(Request request) {
        return !request.directClear() && request.sourceOutside() && request.listenerOutside()
                && !request.directBlockers().isEmpty();
    }

    /**
     * Spaces whose changes would affect the result: every space a selected route passes through,
     * plus the endpoint and blocker spaces when no selected route is a physical exterior aperture.
     * When nothing is selected, every space the search traversed is added as well.
     */
    private static LinkedHashSet<String> effectiveSearchDependencies(
            Request request, List<Candidate> selected, Set<String> traversedSpaces) {
        LinkedHashSet<String> dependencies = new LinkedHashSet<>();
        boolean retainedExteriorAperture = selected.stream()
                .anyMatch(MultipathRouteSearch::isPhysicalExterior);
        for (Candidate candidate : selected) {
            dependencies.addAll(candidate.participatingSpaces());
        }
        // Endpoint and blocker spaces only count as dependencies when no selected
        // route is a physical exterior aperture.
        if (!retainedExteriorAperture) {
            addEndpointSpace(request, request.sourcePosition(), dependencies);
            addEndpointSpace(request, request.listenerPosition(), dependencies);
            for (DirectBlocker blocker : request.directBlockers()) {
                dependencies.add(blocker.ref().space().acousticId());
            }
        }
        if (selected.isEmpty()) {
            dependencies.addAll(traversedSpaces);
        }
        return dependencies;
    }

    /**
     * Counts only exterior apertures whose canonical physical aperture reports that geometry is
     * available.
     */
    private static boolean isPhysicalExterior(@Nullable Candidate candidate) {
        ExteriorApertureEvidence evidence = candidate == null ? null : candidate.exteriorEvidence();
        return candidate != null && candidate.routeClass() == RouteClass.EXTERIOR_APERTURE
                && evidence != null && evidence.canonicalAperture() != null
                && evidence.canonicalAperture().physicalAperture().geometryAvailable();
    }

    /**
     * Each component is the position's offset inside its block, in [0, 1), also for negative
     * coordinates. For example, -0.25 gives 0.75.
     */
    private static Vec3 fractional(Vec3 position) {
        return new Vec3(position.x - Math.floor(position.x),
                position.y - Math.floor(position.y),
                position.z - Math.floor(position.z));
    }

    /**
     * A negative previous ordinal marks the start of a path, where no bend is counted.
     */
    private static int bendIncrement(byte previous, Direction next) {
        return previous >= 0 && previous != (byte) next.ordinal() ? 1 : 0;
    }

    /**
     * A step counts as a bend only when it turns from the previous direction. A zero or missing
     * vector never counts as a bend.
     */
    private static int pathBendIncrement(@Nullable Vec3 previous, Vec3 next) {
        if (previous == null || previous.lengthSqr() <= 1.0E-12D || next.lengthSqr() <= 1.0E-12D) {
            return 0;
        }
        return previous.normalize().dot(next.normalize()) >= 0.9999D ? 0 : 1;
    }

    private static double bendAngle(Vec3 source, Vec3 portal, Vec3 listener) {
        return angle(direction(source, portal), direction(portal, listener));
    }

    private static Vec3 direction(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // Coincident points get a fixed +X direction so the result is always a unit vector and
        // angle() gets a usable input.
        return delta.lengthSqr() <= 1.0E-12D ? new Vec3(1.0D, 0.0D, 0.0D) : delta.normalize();
    }

    private static double angle(Vec3 a, Vec3 b) {
        // Clamping keeps rounding error in the dot product from pushing acos outside [-1, 1],
        // where it would return NaN.
        return Math.acos(Mth.clamp(a.dot(b), -1.0D, 1.0D));
    }

    private static double axisValue(Vec3 position, Direction.Axis axis) {
        return switch (axis) {
            case X -> position.x;
            case Y -> position.y;
            case Z -> position.z;
        };
    }

    private static Direction localDirectionToward(Direction.Axis axis, Vec3 delta) {
        return switch (axis) {
            // A zero component is treated as pointing the positive way along the axis.
            case X -> delta.x >= 0.0D ? Direction.EAST : Direction.WEST;
            case Y -> delta.y >= 0.0D ? Direction.UP : Direction.DOWN;
            case Z -> delta.z >= 0.0D ? Direction.SOUTH : Direction.NORTH;
        };
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    record CanonicalPatchFixture(double minU, double maxU, double minV, double maxV) {
    }

    public record ExteriorApertureContext(
            boolean sourceAuthorized,
            AcousticDomainKey sourceDomain,
            int sourceSuccessfulDepth,
            String sourceSpaceId,
            String listenerSpaceId,
            ListenerEnclosureContext listenerEnclosure,
            String sourceGroup,
            double sourceFieldAmplitude) {

        /**
         * Null ids and the null domain are replaced with "unknown" values and a null enclosure
         * with unavailable(), so later code does not need null checks. sourceGroup may stay null.
         */
        public ExteriorApertureContext {
            sourceDomain = sourceDomain == null ? AcousticDomainKey.unknown() : sourceDomain;
            sourceSpaceId = sourceSpaceId == null ? "unknown" : sourceSpaceId;
            listenerSpaceId = listenerSpaceId == null ? "unknown" : listenerSpaceId;
            listenerEnclosure = listenerEnclosure == null
                    ? ListenerEnclosureContext.unavailable()
                    : listenerEnclosure;
        }

        public ExteriorApertureContext(boolean sourceAuthorized,
                AcousticDomainKey sourceDomain,
                int sourceSuccessfulDepth,
                String sourceSpaceId,
                String listenerSpaceId,
                ListenerEnclosureContext listenerEnclosure) {
            // Shorter constructors default the source field amplitude to 1.0.
            this(sourceAuthorized, sourceDomain, sourceSuccessfulDepth, sourceSpaceId,
                    listenerSpaceId, listenerEnclosure, null, 1.0D);
        }

        public ExteriorApertureContext(boolean sourceAuthorized,
                AcousticDomainKey sourceDomain,
                int sourceSuccessfulDepth,
                String sourceSpaceId,
                String listenerSpaceId,
                ListenerEnclosureContext listenerEnclosure,
                String sourceGroup) {
            this(sourceAuthorized, sourceDomain, sourceSuccessfulDepth, sourceSpaceId,
                    listenerSpaceId, listenerEnclosure, sourceGroup, 1.0D);
        }

        public ExteriorApertureContext(boolean sourceAuthorized,
                AcousticDomainKey sourceDomain,
                int sourceSuccessfulDepth) {
            this(sourceAuthorized, sourceDomain, sourceSuccessfulDepth,
                    "*legacy_source_side*", "unknown", ListenerEnclosureContext.unavailable());
        }

        /**
         * A depth of -1 marks a context with no successful source depth.
         */
        public static ExteriorApertureContext unauthorized() {
            return new ExteriorApertureContext(false, AcousticDomainKey.unknown(), -1,
                    "unknown", "unknown",
                    ListenerEnclosureContext.unavailable());
        }
    }

    @FunctionalInterface
    public interface PathSampler {
        PathSample sample(Vec3 from, Vec3 to);

        /**
         * The default ignores the blocker argument and samples the plain segment. Samplers that
         * can skip a specific block must override this method.
         */
        default PathSample sample(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignoredBlocker) {
            return sample(from, to);
        }
    }

    public record PathSample(double transmission, boolean geometricallyClear,
        int materialCrossings, List<String> materials, List<BlockerEvidence> blockers,
        boolean samplerFailure) {
        /**
         * Materials are copied, and only the first four blockers are kept, so firstBlocker() and
         * any matching by stable id see at most four entries. Null lists become empty lists.
         */
        public PathSample { materials = materials == null ? List.of() : List.copyOf(materials); blockers = blockers == null ? List.of() : List.copyOf(blockers.stream().limit(4).toList()); }
        public PathSample(double transmission, boolean geometricallyClear, int materialCrossings, List<String> materials) { this(transmission, geometricallyClear, materialCrossings, materials, List.of(), false); }
        public static PathSample blocked() { return new PathSample(0.0, false, 0, List.of(), List.of(), false); }
        public static PathSample blocked(BlockerEvidence blocker) { return new PathSample(0.0, false, 0, List.of(), List.of(blocker), false); }
        /**
         * A failed sample differs from an ordinary blocked one only by the samplerFailure flag.
         * Both report zero transmission and no clear geometry.
         */
        public static PathSample failedSample() { return new PathSample(0.0, false, 0, List.of(), List.of(), true); }
        public @Nullable BlockerEvidence firstBlocker() { return blockers.isEmpty() ? null : blockers.getFirst(); }
    }

    public record Settings(
        double maxDistance,
        int maxNodes,
        int maxCandidates,
        int maxRoutes,
        double minDirectionalSeparationDegrees,
        boolean apertureEnabled,
        boolean edgeEnabled,
        double apertureGainScale,
        double apertureAreaExponent,
        double apertureDistancePenalty,
        double edgeGainScale,
        double edgeBendPenalty,
        double edgeCutoffScale,
        double visibleTransmission
    ) {
        public Settings {
            // Distance, node, candidate and angle limits are clamped to fixed ranges so that
            // out-of-range settings cannot produce unbounded searches. The gain, penalty and scale
            // fields are not clamped.
            maxDistance = Mth.clamp(maxDistance, 1.0, 64.0);
            maxNodes = Mth.clamp(maxNodes, 1, 16_384);
            maxCandidates = Mth.clamp(maxCandidates, 1, 256);
            // At most two routes are ever requested, and 0 disables routes.
            maxRoutes = Mth.clamp(maxRoutes, 0, 2);
            minDirectionalSeparationDegrees = Mth.clamp(minDirectionalSeparationDegrees, 0.0, 180.0);
            apertureAreaExponent = Mth.clamp(apertureAreaExponent, 0.05, 4.0);
            visibleTransmission = Mth.clamp(visibleTransmission, 0.0, 1.0);
        }
    }

    public record Request(
        AcousticScene scene,
        Vec3 sourcePosition,
        Vec3 listenerPosition,
        List<Vec3> emitterPoints,
        boolean directClear,
        boolean sourceOutside,
        boolean listenerOutside,
        Settings settings,
        PathSampler pathSampler,
        List<DirectBlocker> directBlockers,
        List<Double> emitterWeights,
        boolean detailedDiagnostics,
        ApertureQualificationMode qualificationMode,
        ExteriorApertureContext exteriorContext
    ) {
        /**
         * Emitter points are copied, so a null list fails here. Direct blockers and weights are
         * copied or normalized. A null mode or context falls back to the legacy diagnostic mode
         * and an unauthorized exterior context, the same defaults the shorter constructors pass.
         */
        public Request {
            emitterPoints = List.copyOf(emitterPoints);
            directBlockers = directBlockers == null ? List.of() : List.copyOf(directBlockers);
            // This must run after emitterPoints is assigned, because the weights are sized against
            // the copied point list.
            emitterWeights = normalizedWeights(emitterPoints, emitterWeights);
            qualificationMode = qualificationMode == null
                ? ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC
                : qualificationMode;
            exteriorContext = exteriorContext == null
                ? ExteriorApertureContext.unauthorized()
                : exteriorContext;
        }

        public Request(
            AcousticScene scene,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            List<Vec3> emitterPoints,
            boolean directClear,
            boolean sourceOutside,
            boolean listenerOutside,
            Settings settings,
            PathSampler pathSampler,
            List<DirectBlocker> directBlockers,
            List<Double> emitterWeights,
            boolean detailedDiagnostics
        ) {
            this(scene, sourcePosition, listenerPosition, emitterPoints, directClear, sourceOutside,
                listenerOutside, settings, pathSampler, directBlockers, emitterWeights,
                detailedDiagnostics, ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC,
                ExteriorApertureContext.unauthorized());
        }

        public Request(
            AcousticScene scene,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            List<Vec3> emitterPoints,
            boolean directClear,
            boolean sourceOutside,
            boolean listenerOutside,
            Settings settings,
            PathSampler pathSampler,
            List<DirectBlocker> directBlockers,
            List<Double> emitterWeights
        ) {
            this(scene, sourcePosition, listenerPosition, emitterPoints, directClear, sourceOutside,
                listenerOutside, settings, pathSampler, directBlockers, emitterWeights, false,
                ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC,
                ExteriorApertureContext.unauthorized());
        }

        public Request(
            AcousticScene scene,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            List<Vec3> emitterPoints,
            boolean directClear,
            boolean sourceOutside,
            boolean listenerOutside,
            Settings settings,
            PathSampler pathSampler,
            List<DirectBlocker> directBlockers
        ) {
            this(scene, sourcePosition, listenerPosition, emitterPoints, directClear,
                sourceOutside, listenerOutside, settings, pathSampler, directBlockers, List.of(),
                false, ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC,
                ExteriorApertureContext.unauthorized());
        }

        public Request(
            AcousticScene scene,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            List<Vec3> emitterPoints,
            boolean directClear,
            boolean sourceOutside,
            boolean listenerOutside,
            Settings settings,
            PathSampler pathSampler
        ) {
            this(scene, sourcePosition, listenerPosition, emitterPoints, directClear,
                sourceOutside, listenerOutside, settings, pathSampler, List.of(), List.of(),
                false, ApertureQualificationMode.LEGACY_SOURCE_ATTACHED_DIAGNOSTIC,
                ExteriorApertureContext.unauthorized());
        }

        /**
         * Returns one weight per emitter point, summing to 1. Null, non-finite and negative
         * entries count as 0. For example, [2, null, 2] becomes [0.5, 0, 0.5].
         */
        private static List<Double> normalizedWeights(List<Vec3> points, List<Double> values) {
            if (points.isEmpty()) return List.of();
            // A missing list, or one whose length differs from the point list, cannot be matched
            // to the points, so every point gets the uniform weight 1/n. Three points give 1/3
            // each.
            if (values == null || values.size() != points.size()) {
                return Collections.nCopies(points.size(), 1.0 / points.size());
            }
            ArrayList<Double> normalized = new ArrayList<>(values.size());
            double total = 0.0;
            for (Double value : values) {
                double weight = value == null || !Double.isFinite(value) ? 0.0 : Math.max(0.0, value);
                normalized.add(weight);
                total += weight;
            }
            // If every weight is zero, dividing would give NaN or a huge value, so the weights
            // fall back to uniform.
            if (total <= 1.0e-12) {
                return Collections.nCopies(points.size(), 1.0 / points.size());
            }
            double denominator = total;
            return normalized.stream().map(value -> value / denominator).toList();
        }
    }

    public record ListenerAudibleImage(boolean available, Mode mode, Vec3 physicalMouthAnchor,
        Vec3 audibleImagePoint, Vec3 listenerAnchor, boolean listenerPathAvailable,
        int listenerPathPointCount, int requiredListenerPathPointCount,
        int selectedPathPointIndex, @Nullable String selectedPathPointKey,
        boolean mouthDirectlyVisible, boolean selectedPointListenerVisible, int visibilityTests,
        long pathSignature, String reason, VisibleSegment presentationConstraint,
        List<PathWaypoint> pathWaypoints, long resolutionElapsedNanos) {
        public ListenerAudibleImage {
            mode = mode == null ? Mode.UNAVAILABLE : mode;
            physicalMouthAnchor = physicalMouthAnchor == null ? Vec3.ZERO : physicalMouthAnchor;
            // When no image point is given, it defaults to the physical mouth anchor, which has
            // already been null-defaulted to Vec3.ZERO.
            audibleImagePoint = audibleImagePoint == null ? physicalMouthAnchor : audibleImagePoint;
            listenerAnchor = listenerAnchor == null ? Vec3.ZERO : listenerAnchor;
            listenerPathPointCount = Math.max(0, listenerPathPointCount);
            // The required path point count is never below the actual count.
            requiredListenerPathPointCount = Math.max(listenerPathPointCount, requiredListenerPathPointCount);
            // An index of -1 means no path point is selected. Lower values are raised to -1.
            selectedPathPointIndex = Math.max(-1, selectedPathPointIndex);
            // The number of visibility tests is clamped to the range 0 to 12.
            visibilityTests = Mth.clamp(visibilityTests, 0, MAX_LISTENER_IMAGE_VISIBILITY_TESTS);
            reason = reason == null ? "unknown" : reason;
            presentationConstraint = presentationConstraint == null
                ? VisibleSegment.unavailable()
                : presentationConstraint;
            // Only the first sixteen waypoints are kept.
            pathWaypoints = pathWaypoints == null ? List.of() : List.copyOf(pathWaypoints.stream().limit(MAX_LISTENER_IMAGE_WAYPOINTS).toList());
            resolutionElapsedNanos = Math.max(0L, resolutionElapsedNanos);
        }

        public boolean resolved() {
            // An image counts as resolved only if it is flagged available, uses one of the four
            // visible modes, has a usable presentation segment and has a finite image point.
            // UNRESOLVED and UNAVAILABLE never resolve.
            return available && (mode == Mode.MOUTH_VISIBLE
                || mode == Mode.MOUTH_VISIBLE_PORTION
                || mode == Mode.LISTENER_EDGE_VISIBLE
                || mode == Mode.PATH_VISIBLE_WAYPOINT)
                && presentationConstraint.available()
                && finite(audibleImagePoint);
        }

        /**
         * A non-finite mouth is replaced by Vec3.ZERO, so the anchor is always finite.
         */
        static ListenerAudibleImage unavailable(Vec3 mouth, String reason) {
            Vec3 anchor = finite(mouth) ? mouth : Vec3.ZERO;
            return new ListenerAudibleImage(false, Mode.UNAVAILABLE, anchor, anchor,
                Vec3.ZERO, false, 0, 0, -1, null, false, false, 0, 0L, reason,
                VisibleSegment.unavailable(), List.of(), 0L);
        }

        ListenerAudibleImage withPhysicalMouthAnchor(Vec3 mouth) {
            // Mouth anchors closer than this squared distance (about 1e-5 blocks) count as
            // unchanged, and the same instance is returned. A non-finite mouth is also ignored.
            if (!finite(mouth) || physicalMouthAnchor.distanceToSqr(mouth) <= 1.0000000000000002e-10) return this;
            if (mode == Mode.UNAVAILABLE) return unavailable(mouth, reason);
            // Only the waypoint and listener-edge modes keep their resolved image when the mouth
            // anchor moves. Every other mode, and any image that no longer passes resolved(), is
            // downgraded to UNRESOLVED with the new mouth as both anchor and image point.
            if ((mode != Mode.PATH_VISIBLE_WAYPOINT && mode != Mode.LISTENER_EDGE_VISIBLE) || !resolved()) {
                return new ListenerAudibleImage(false, Mode.UNRESOLVED, mouth, mouth,
                    listenerAnchor, listenerPathAvailable, listenerPathPointCount,
                    requiredListenerPathPointCount, -1, null, false, false, visibilityTests,
                    pathSignature, "physical_mouth_anchor_reconciled", VisibleSegment.unavailable(),
                    pathWaypoints, resolutionElapsedNanos);
            }
            // mouthDirectlyVisible is reset to false because it was measured against the old mouth
            // anchor.
            return new ListenerAudibleImage(true, mode, mouth, audibleImagePoint,
                listenerAnchor, listenerPathAvailable, listenerPathPointCount,
                requiredListenerPathPointCount, selectedPathPointIndex, selectedPathPointKey,
                false, selectedPointListenerVisible, visibilityTests, pathSignature, reason,
                presentationConstraint, pathWaypoints, resolutionElapsedNanos);
        }

        /**
         * Discards all path and visibility data and keeps only the mouth anchor. An UNAVAILABLE
         * image stays UNAVAILABLE, and every other mode becomes UNRESOLVED. If the mouth is not
         * finite, the existing anchor is kept.
         */
        ListenerAudibleImage invalidatedForProjection(Vec3 mouth) {
            Vec3 anchor = finite(mouth) ? mouth : physicalMouthAnchor;
            return new ListenerAudibleImage(false,
                mode == Mode.UNAVAILABLE ? Mode.UNAVAILABLE : Mode.UNRESOLVED,
                anchor, anchor, Vec3.ZERO, false, 0, 0, -1, null, false, false, 0,
                0L, "listener_image_requires_current_evaluation",
                VisibleSegment.unavailable(), List.of(), 0L);
        }

        public enum Mode {
            MOUTH_VISIBLE,
            MOUTH_VISIBLE_PORTION,
            LISTENER_EDGE_VISIBLE,
            PATH_VISIBLE_WAYPOINT,
            UNRESOLVED,
            UNAVAILABLE
        }

        public record VisibleSegment(boolean available, Vec3 start, Vec3 end) {
            public VisibleSegment {
                start = start == null ? Vec3.ZERO : start;
                end = end == null ? Vec3.ZERO : end;
                // A segment is available only if both ends are finite and the ends are more than
                // 1e-6 apart. A degenerate segment can therefore never be reported as usable.
                available = available
                    && finite(start) && finite(end) && start.distanceToSqr(end) > 1e-12;
            }

            static VisibleSegment between(Vec3 start, Vec3 end) {
                return new VisibleSegment(true, start, end);
            }

            static VisibleSegment unavailable() {
                return new VisibleSegment(false, Vec3.ZERO, Vec3.ZERO);
            }

            public Vec3 projectWorld(Vec3 position) {
                // Unavailable segments and non-finite positions are returned unchanged rather than
                // projected.
                if (!available || !finite(position)) return position;
                Vec3 axis = end.subtract(start);
                double denominator = axis.lengthSqr();
                if (denominator <= 1e-12) return start;
                // The projection is clamped to the segment, not the infinite line. For example,
                // start (0,0,0), end (2,0,0) and position (3,1,0) give a parameter of 1.5, clamped
                // to 1, so the result is (2,0,0).
                double parameter = Mth.clamp(position.subtract(start).dot(axis) / denominator, 0.0, 1.0);
                return start.add(axis.scale(parameter));
            }

            /**
             * Reports whether a position lies within epsilon of the segment. A negative epsilon is
             * treated as 0.
             */
            public boolean containsWorld(Vec3 position, double epsilon) {
                if (!available || !finite(position)) return false;
                Vec3 projected = projectWorld(position);
                double tolerance = Math.max(0.0, epsilon);
                return projected != null && projected.distanceToSqr(position) <= tolerance * tolerance;
            }

            public boolean containsWorld(Vec3 position) {
                return containsWorld(position, 1e-05);
            }
        }

        public record PathWaypoint(String stableKey, String acousticSpaceId, Vec3 worldPosition,
            @Nullable Vec3 localPosition, Kind kind) {
            public PathWaypoint {
                stableKey = stableKey == null ? "unknown" : stableKey;
                acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
                worldPosition = worldPosition == null ? Vec3.ZERO : worldPosition;
                // A waypoint with no kind is treated as a TURN.
                kind = kind == null ? Kind.TURN : kind;
            }

            public enum Kind { LISTENER_ANCHOR, TURN, TRANSITION, MOUTH_SIDE }
        }
    }

    // Resolves the listener image without a mouth-surface constraint.
    private static ListenerAudibleImage resolveListenerAudibleImage(Request request, Vec3 physicalMouthAnchor,
        @Nullable TargetedPath path) {
        // Passing null selects the overload without a mouth-surface constraint.
        return resolveListenerAudibleImage(request, physicalMouthAnchor, path, null);
    }

  /**
   * Finds where the listener should hear the source from. It tries these in order: the physical
   * mouth in direct view, a visible mouth patch, then a point along the targeted path. Every exit
   * reports the number of visibility tests used and the elapsed nanoseconds.
   */
  private static ListenerAudibleImage resolveListenerAudibleImage(
      final Request request,
      final Vec3 physicalMouthAnchor,
      @Nullable final TargetedPath targetedPath,
      @Nullable final ApertureMouthConstraint physicalSurface) {
    final long started = System.nanoTime();
    final Vec3 listener = request == null ? null : request.listenerPosition();
    final List<ListenerAudibleImage.PathWaypoint> waypoints = targetedPath == null
      ? List.of()
      : targetedPath.presentationWaypoints();
    final int required = targetedPath == null
      ? 0
      : targetedPath.requiredPresentationWaypoints();
    final boolean pathFound = targetedPath != null
      && targetedPath.state() == TargetedPathState.FOUND;
    final boolean pathAvailable = pathFound
      && targetedPath.presentationWaypointsComplete();
    final long pathSignature = targetedPath == null ? 0L : targetedPath.pathSignature();
    // The request is dereferenced only after the finite check on listener, which is null when the
    // request is null.
    if (!finite(listener)
      || !finite(physicalMouthAnchor)
      || request.pathSampler() == null) {
      return unresolvedListenerImage(physicalMouthAnchor,
        listener,
        pathAvailable,
        waypoints,
        required,
        0,
        pathSignature,
        "listener_image_inputs_unavailable",
        started);
    }
    // This counts the mouth visibility test about to be made.
    int tests = 1;
    final VisibilityAttempt mouthAttempt = listenerVisibility(request.pathSampler(),
      listener,
      physicalMouthAnchor);
    if (mouthAttempt.samplerFailure()) {
      return unresolvedListenerImage(physicalMouthAnchor,
        listener,
        pathAvailable,
        waypoints,
        required,
        tests,
        pathSignature,
        "mouth_visibility_sampler_failure",
        started);
    }
    if (mouthAttempt.clear()) {
      final ListenerAudibleImage.VisibleSegment segment = ListenerAudibleImage.VisibleSegment
        .between(listener, physicalMouthAnchor);
      if (!segment.available()) {
        return unresolvedListenerImage(physicalMouthAnchor,
          listener,
          pathAvailable,
          waypoints,
          required,
          tests,
          pathSignature,
          "mouth_visible_segment_unavailable",
          started);
      }
      return new ListenerAudibleImage(true,
        ListenerAudibleImage.Mode.MOUTH_VISIBLE,
        physicalMouthAnchor,
        physicalMouthAnchor,
        listener,
        pathAvailable,
        waypoints.size(),
        required,
        -1,
        null,
        true,
        true,
        tests,
        pathSignature,
        "physical_mouth_directly_visible",
        segment,
        waypoints,
        Math.max(0L, System.nanoTime() - started));
    }
    // Only up to four patch centres are tried. Each one costs a visibility test, and patches
    // closer to the listener are more likely to be seen.
    if (physicalSurface != null && physicalSurface.available()) {
      // Test the patch centres closest to the listener first.
      final List<ApertureMouthConstraint.WorldPatch> visiblePatches = physicalSurface
        .patches()
        .stream()
        .sorted(Comparator.comparingDouble(patch -> patch.worldOrigin()
        .add(patch.worldU().scale(0.5D))
        .add(patch.worldV().scale(0.5D))
        .distanceToSqr(listener)))
        .limit(4L)
        .toList();
      for (final ApertureMouthConstraint.WorldPatch patch : visiblePatches) {
        final Vec3 center = patch.worldOrigin()
          .add(patch.worldU().scale(0.5D))
          .add(patch.worldV().scale(0.5D));
        // A patch centre that sits on the mouth anchor was already tested above, so it is skipped
        // without using a test.
        if (center.distanceToSqr(physicalMouthAnchor) < 1.0E-10D) {
          continue;
        }
        tests++;
        final VisibilityAttempt attempt = listenerVisibility(request.pathSampler(),
          listener,
          center);
        if (attempt.samplerFailure()) {
          // A sampler failure ends the patch search but not the whole method, so the targeted path
          // can still be tried.
          break;
        }
        if (!attempt.clear()) {
          continue;
        }
        return new ListenerAudibleImage(true,
          ListenerAudibleImage.Mode.MOUTH_VISIBLE_PORTION,
          physicalMouthAnchor,
          center,
          listener,
          pathAvailable,
          waypoints.size(),
          required,
          -1,
          patch.stableKey(),
          false,
          true,
          tests,
          pathSignature,
          "visible_physical_mouth_patch",
          ListenerAudibleImage.VisibleSegment.between(listener, center),
          waypoints,
          Math.max(0L, System.nanoTime() - started));
      }
    }
    if (!pathFound) {
      return unresolvedListenerImage(physicalMouthAnchor,
        listener,
        false,
        waypoints,
        required,
        tests,
        pathSignature,
        "mouth_occluded_targeted_path_unavailable",
        started);
    }
    if (!pathAvailable) {
      return unresolvedListenerImage(physicalMouthAnchor,
        listener,
        false,
        waypoints,
        required,
        tests,
        pathSignature,
        "listener_path_waypoint_cap_exceeded",
        started);
    }
    // Waypoints are tried from the last towards the first, so the first clear one found is the
    // furthest along the path that the listener can see. The loop stops once 12 visibility tests
    // have been spent, counting the mouth and patch tests made before it.
    for (int index = waypoints.size() - 1; index >= 0 && tests < MAX_LISTENER_IMAGE_VISIBILITY_TESTS; --index) {
      final ListenerAudibleImage.PathWaypoint waypoint = waypoints.get(index);
      // Listener anchors, non-finite points, and points that coincide with the listener are
      // skipped. They cost no test and would give a zero-length segment.
      if (waypoint.kind() == ListenerAudibleImage.PathWaypoint.Kind.LISTENER_ANCHOR
        || !finite(waypoint.worldPosition())
        || waypoint.worldPosition().distanceToSqr(listener)
        <= 1.0000000000000002E-10D) {
        continue;
      }
      tests++;
      final VisibilityAttempt waypointAttempt = listenerVisibility(request.pathSampler(),
        listener,
        waypoint.worldPosition());
      if (waypointAttempt.samplerFailure()) {
        return unresolvedListenerImage(physicalMouthAnchor,
          listener,
          true,
          waypoints,
          required,
          tests,
          pathSignature,
          "listener_path_visibility_sampler_failure",
          started);
      }
      if (waypointAttempt.clear()) {
        // Bisection needs the next waypoint along the path, assumed blocked, to look for a closer
        // visible point. This is done only when a physical mouth surface was given.
        if (physicalSurface != null
          && index + 1 < waypoints.size()
          && tests < MAX_LISTENER_IMAGE_VISIBILITY_TESTS) {
          Vec3 clearPoint = waypoint.worldPosition();
          Vec3 blockedPoint = waypoints.get(index + 1).worldPosition();
          // Bisect towards the point where the path leaves the listener's sight.
          while (tests < 9
            && clearPoint.distanceToSqr(blockedPoint) > 0.0025D) {
            final Vec3 probe = clearPoint.lerp(blockedPoint, 0.5D);
            ++tests;
            final VisibilityAttempt probeAttempt = listenerVisibility(request.pathSampler(),
              listener,
              probe);
            if (probeAttempt.samplerFailure()) {
              break;
            }
            if (probeAttempt.clear()) {
              clearPoint = probe;
            } else {
              blockedPoint = probe;
            }
          }
          // The edge search runs only while no more than nine tests have been used. The whole
          // budget is 12, so this leaves room for its own ray casts and visibility checks.
          if (tests <= 9) {
            final CollisionEdgeImage edge = listenerOccludingEdge(request,
              listener,
              clearPoint,
              blockedPoint);
            tests += edge.tests();
            if (edge.point() != null) {
              return new ListenerAudibleImage(true,
                ListenerAudibleImage.Mode.LISTENER_EDGE_VISIBLE,
                physicalMouthAnchor,
                edge.point(),
                listener,
                true,
                waypoints.size(),
                required,
                -1,
                edge.key(),
                false,
                true,
                tests,
                pathSignature,
                "current_collision_edge_connected_to_listener_path",
                ListenerAudibleImage.VisibleSegment.between(listener,
                  edge.point()),
                waypoints,
                Math.max(0L, System.nanoTime() - started));
            }
          }
          // The bisected point is used only when it has moved away from the original waypoint. It
          // replaces that waypoint in a copy of the path, so the caller's list is left unchanged.
          if (clearPoint.distanceToSqr(waypoint.worldPosition()) > 1.0E-10D) {
            final Vec3 local = request.scene().toLocalPosition(waypoint.acousticSpaceId(),
              clearPoint);
            if (local != null) {
              final ListenerAudibleImage.PathWaypoint visibleWaypoint = new ListenerAudibleImage.PathWaypoint(waypoint.stableKey()
                + ":visible_edge",
                waypoint.acousticSpaceId(),
                clearPoint,
                local,
                ListenerAudibleImage.PathWaypoint.Kind.TURN);
              final ArrayList<ListenerAudibleImage.PathWaypoint> presentationPath = new ArrayList<>(waypoints);
              presentationPath.set(index, visibleWaypoint);
              return new ListenerAudibleImage(true,
                ListenerAudibleImage.Mode.PATH_VISIBLE_WAYPOINT,
                physicalMouthAnchor,
                clearPoint,
                listener,
                true,
                presentationPath.size(),
                required,
                index,
                visibleWaypoint.stableKey(),
                false,
                true,
                tests,
                pathSignature,
                "visible_listener_path_point",
                ListenerAudibleImage.VisibleSegment.between(listener,
                  clearPoint),
                presentationPath,
                Math.max(0L, System.nanoTime() - started));
            }
          }
        }
        // Used when refinement produced nothing: the waypoint itself is the image, provided the
        // segment to it is available.
        final ListenerAudibleImage.VisibleSegment segment = ListenerAudibleImage.VisibleSegment
          .between(listener, waypoint.worldPosition());
        if (segment.available()) {
          return new ListenerAudibleImage(true,
            ListenerAudibleImage.Mode.PATH_VISIBLE_WAYPOINT,
            physicalMouthAnchor,
            waypoint.worldPosition(),
            listener,
            true,
            waypoints.size(),
            required,
            index,
            waypoint.stableKey(),
            false,
            true,
            tests,
            pathSignature,
            "furthest_listener_visible_path_waypoint",
            segment,
            waypoints,
            Math.max(0L, System.nanoTime() - started));
        }
      }
    }
    // The reason tells an exhausted test budget apart from a path whose waypoints were all checked
    // and found occluded.
    final String reason = tests >= MAX_LISTENER_IMAGE_VISIBILITY_TESTS
      ? "listener_image_visibility_budget_exhausted"
      : "no_listener_visible_path_waypoint";
    return unresolvedListenerImage(physicalMouthAnchor,
      listener,
      true,
      waypoints,
      required,
      tests,
      pathSignature,
      reason,
      started);
  }

  private static ListenerAudibleImage unresolvedListenerImage(
      final Vec3 physicalMouthAnchor,
      @Nullable final Vec3 listener,
      final boolean waypointComplete,
      final List<ListenerAudibleImage.PathWaypoint> waypoints,
      final int requiredWaypointCount,
      final int visibilityTests,
      final long pathSignature,
      final String reason,
      final long started) {
    // Non-finite anchors are replaced with zero, so an unresolved image never carries NaN or
    // infinite positions.
    final Vec3 mouth = finite(physicalMouthAnchor) ? physicalMouthAnchor : Vec3.ZERO;
    return new ListenerAudibleImage(false,
      ListenerAudibleImage.Mode.UNRESOLVED,
      mouth,
      mouth,
      finite(listener) ? listener : Vec3.ZERO,
      waypointComplete,
      waypoints.size(),
      requiredWaypointCount,
      -1,
      null,
      false,
      false,
      visibilityTests,
      pathSignature,
      reason,
      ListenerAudibleImage.VisibleSegment.unavailable(),
      waypoints,
      Math.max(0L, System.nanoTime() - started));
  }

  private record CollisionEdgeImage(Vec3 point, String key, int tests) {
  }

  /**
   * Finds the corner of the block that hides the path from the listener. It ray-casts towards the
   * blocked point, takes the hit collision box, and steps just past its edge. The result is kept
   * only if the listener can see the edge and the edge reaches the clear point unobstructed.
   */
  private static CollisionEdgeImage listenerOccludingEdge(
      final Request request,
      final Vec3 listener,
      final Vec3 clearPoint,
      final Vec3 blockedPoint) {
    int tests = 0;
    try {
      ++tests;
      final AcousticRayHit collision = request.scene().rayCast(listener, blockedPoint, null);
      // The edge is built only on an authoritative hit on a known block. Otherwise no block shape
      // is available.
      if (!collision.authoritative()
        || collision.localHit().getType() == HitResult.Type.MISS
        || collision.blockRef() == null) {
        return new CollisionEdgeImage(null, null, tests);
      }
      final AcousticBlockRef block = collision.blockRef();
      final Vec3 localHit = request.scene().toLocalPosition(block, collision.worldLocation());
      final Vec3 localClear = request.scene().toLocalPosition(block, clearPoint);
      final Vec3 tangent = localClear.subtract(localHit);
      final AABB shapeBox = block
      .blockState()
      .getCollisionShape(block.space(), block.pos())
      .toAabbs()
      .stream()
      .map(aabb -> aabb.move(block.pos()))
      .filter(aabb -> aabb.inflate(1.0E-5D).contains(localHit))
      .min(Comparator
        .comparingDouble(aabb -> aabb.getCenter().distanceToSqr(localHit)))
      .orElse(null);
      if (shapeBox == null) {
        return new CollisionEdgeImage(null, null, tests);
      }
      final Direction face = collision.localHit().getDirection();
      // The edge runs along whichever axis, other than the hit face's normal, carries the most of
      // the hit-to-clear tangent. The sign of the tangent on that axis decides whether the min or
      // the max side of the box is used.
      final Direction.Axis edgeAxis = Arrays
        .stream(Direction.Axis.values())
        .filter(axis -> axis != face.getAxis())
      .max(Comparator.comparingDouble(axis -> Math.abs(axis.choose(tangent.x,
          tangent.y,
          tangent.z))))
      .orElseThrow();
      final double edgeSign = edgeAxis.choose(tangent.x, tangent.y, tangent.z) >= 0.0D
        ? 1.0D
        : -1.0D;
      final double bounded = edgeSign > 0.0D
        ? edgeAxis.choose(shapeBox.maxX, shapeBox.maxY, shapeBox.maxZ)
        : edgeAxis.choose(shapeBox.minX, shapeBox.minY, shapeBox.minZ);
      final double margin = 0.02D;
      // The edge point is pushed 0.02 past the box bound and 0.02 out along the face normal. For
      // example, with maxX = 3.0 and a positive sign, X becomes 3.02, so the point sits just
      // outside the solid shape and is not inside the collision box.
      final double edge = bounded + edgeSign * margin;
      final Vec3 localEdge = new Vec3(edgeAxis == Direction.Axis.X ? edge : localHit.x,
        edgeAxis == Direction.Axis.Y ? edge : localHit.y,
        edgeAxis == Direction.Axis.Z ? edge : localHit.z)
      .add(new Vec3(face.step()).scale(margin));
      final Vec3 worldEdge = request.scene().toWorldPosition(block, localEdge);
      ++tests;
      if (!listenerVisibility(request.pathSampler(), listener, worldEdge).clear()) {
        return new CollisionEdgeImage(null, null, tests);
      }
      ++tests;
      final AcousticRayHit connectorCollision = request.scene().rayCast(worldEdge,
        clearPoint,
        null);
      // The edge counts only when the edge-to-clear-point connector is an authoritative miss
      // across an authoritative segment. Without that check the edge could link to the path
      // through geometry.
      if (!connectorCollision.authoritative()
        || connectorCollision.localHit().getType() != HitResult.Type.MISS
        || !request.scene().isSegmentAuthoritative(worldEdge, clearPoint)) {
        return new CollisionEdgeImage(null, null, tests);
      }
      return new CollisionEdgeImage(worldEdge,
        block.space().acousticId()
        + ":collision_edge:"
        + block.pos().asLong()
        + ":"
        + face
        + ":"
        + edgeAxis
        + ":"
        + edgeSign,
        tests);
    } catch (final RuntimeException ignored) {
      return new CollisionEdgeImage(null, null, tests);
    }
  }

  private static VisibilityAttempt listenerVisibility(
      final PathSampler sampler, final Vec3 listener, final Vec3 point) {
    // Missing or non-finite input is reported as a sampler failure, not as occlusion. Callers then
    // stop their search instead of trying other points.
    if (sampler == null || !finite(listener) || !finite(point)) {
      return new VisibilityAttempt(false, true);
    }
    try {
      final PathSample sample = sampler.sample(listener, point);
      return sample == null
        ? new VisibilityAttempt(false, true)
        : new VisibilityAttempt(!sample.samplerFailure() && sample.geometricallyClear(),
            sample.samplerFailure());
    } catch (final RuntimeException ignored) {
      return new VisibilityAttempt(false, true);
    }
  }

  static ListenerAudibleImage resolveListenerAudibleImageForTests(
      final Request request,
      final Vec3 physicalMouthAnchor,
      final List<ListenerAudibleImage.PathWaypoint> requiredWaypoints) {
    final WaypointSelection selection = boundedListenerWaypoints(requiredWaypoints);
    final TargetedPath path = new TargetedPath(TargetedPathState.FOUND,
      0.0D,
      0,
      List.of(),
      List.of(),
      Double.POSITIVE_INFINITY,
      0,
      selection.waypoints(),
      selection.requiredCount(),
      selection.complete(),
      selection.pathSignature());
    return resolveListenerAudibleImage(request, physicalMouthAnchor, path);
  }

  static int maxListenerImageWaypointsForTests() {
    return MAX_LISTENER_IMAGE_WAYPOINTS;
  }

  static int maxListenerImageVisibilityTestsForTests() {
    return MAX_LISTENER_IMAGE_VISIBILITY_TESTS;
  }

  private record VisibilityAttempt(boolean clear, boolean samplerFailure) {
  }

  public record SampleRecovery(
      int sampleIndex,
      double sampleWeight,
      double directTransmission,
      double routeTransmission,
      double recoverableOwnership,
      double assignedOwnership,
      Vec3 attachmentTarget,
      boolean portalCrossing,
      MultipathPortalDiagnostics.AttachmentKind attachmentKind,
      @Nullable String blockerId,
      int blockerFeatureId,
      @Nullable Vec3 edgePosition,
      double firstLegLength,
      double secondLegLength,
      double sourceBendAngleRadians,
      double bendResponse,
      int materialCrossings,
      List<String> materials) {
    /**
     * Ownership values are clamped to the sample weight after it has been made non-negative, so
     * they can never exceed it. Materials are stored as an immutable copy, and null becomes an
     * empty list.
     */
    public SampleRecovery {
      sampleWeight = Math.max(0.0D, sampleWeight);
      directTransmission = Mth.clamp(directTransmission, 0.0D, 1.0D);
      routeTransmission = Mth.clamp(routeTransmission, 0.0D, 1.0D);
      recoverableOwnership = Mth.clamp(recoverableOwnership, 0.0D, sampleWeight);
      assignedOwnership = Mth.clamp(assignedOwnership, 0.0D, sampleWeight);
      attachmentKind = attachmentKind == null
        ? MultipathPortalDiagnostics.AttachmentKind.STRAIGHT
        : attachmentKind;
      bendResponse = Mth.clamp(bendResponse, 0.0D, 1.0D);
      materials = materials == null ? List.of() : List.copyOf(materials);
    }

    public SampleRecovery(
        final int sampleIndex,
        final double sampleWeight,
        final double directTransmission,
        final double routeTransmission,
        final double recoverableOwnership,
        final double assignedOwnership,
        final Vec3 attachmentTarget,
        final boolean portalCrossing) {
      this(sampleIndex,
        sampleWeight,
        directTransmission,
        routeTransmission,
        recoverableOwnership,
        assignedOwnership,
        attachmentTarget,
        portalCrossing,
        MultipathPortalDiagnostics.AttachmentKind.STRAIGHT,
        null,
        -1,
        null,
        attachmentTarget == null ? 0.0D : 0.0D,
        0.0D,
        0.0D,
        1.0D,
        0,
        List.of());
    }

    /**
     * Returns a copy with only the assigned ownership changed. It goes through the canonical
     * constructor, so the value is clamped to the sample weight again.
     */
    SampleRecovery withAssignedOwnership(final double assignedOwnership) {
      return new SampleRecovery(this.sampleIndex,
        this.sampleWeight,
        this.directTransmission,
        this.routeTransmission,
        this.recoverableOwnership,
        assignedOwnership,
        this.attachmentTarget,
        this.portalCrossing,
        this.attachmentKind,
        this.blockerId,
        this.blockerFeatureId,
        this.edgePosition,
        this.firstLegLength,
        this.secondLegLength,
        this.sourceBendAngleRadians,
        this.bendResponse,
        this.materialCrossings,
        this.materials);
    }
  }

public record Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
		Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
		String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
		boolean poseSensitive, double routeLength, double excessLength, double openingArea,
		double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
		int materialCrossings, List<String> materials, double rawAmplitude, double cutoff, double score,
		int solidNeighbors, double ownedFraction, List<SampleRecovery> sampleRecoveries, List<RouteThroat> routeThroats,
		@Nullable ExteriorApertureEvidence exteriorEvidence,
		@Nullable ApertureMouthConstraint mouthConstraint,
		ListenerAudibleImage listenerAudibleImage) {

	/**
	 * Every list is copied so the record cannot be changed through the caller's lists. Null is
	 * accepted for sample recoveries and route throats and becomes an empty list. Null is not
	 * accepted for materials or participating spaces.
	 */
	public Candidate {
		materials = List.copyOf(materials);
		participatingSpaces = List.copyOf(participatingSpaces);
		sampleRecoveries = sampleRecoveries == null ? List.of() : List.copyOf(sampleRecoveries);
		routeThroats = routeThroats == null ? List.of() : List.copyOf(routeThroats);
		// A null audible image becomes an "unavailable" image anchored at the arrival position, so
		// later code can call methods on it without checking.
		listenerAudibleImage = listenerAudibleImage == null
				? ListenerAudibleImage.unavailable(arrivalPosition, "not_evaluated") : listenerAudibleImage;
	}

	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction,
			List<SampleRecovery> sampleRecoveries, List<RouteThroat> routeThroats,
			@Nullable ExteriorApertureEvidence exteriorEvidence,
			@Nullable ApertureMouthConstraint mouthConstraint) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				routeThroats, exteriorEvidence, mouthConstraint,
				ListenerAudibleImage.unavailable(arrivalPosition, "not_evaluated"));
	}

	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction,
			List<SampleRecovery> sampleRecoveries, List<RouteThroat> routeThroats,
			@Nullable ExteriorApertureEvidence exteriorEvidence) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				routeThroats, exteriorEvidence, null);
	}

	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction,
			List<SampleRecovery> sampleRecoveries, List<RouteThroat> routeThroats) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				routeThroats, null);
	}

	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction,
			List<SampleRecovery> sampleRecoveries) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				List.of(), null);
	}

	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, Vec3 arrivalDirection, Vec3 localNormal,
			String geometryId, @Nullable String blockerId, List<String> participatingSpaces,
			boolean poseSensitive, double routeLength, double excessLength, double openingArea,
			double bottleneckArea, double visibleFraction, int bendCount, double bendAngleRadians,
			int materialCrossings, List<String> materials, double rawAmplitude, double cutoff,
			double score, int solidNeighbors, double ownedFraction) {
		// The shorter overloads each fill the omitted trailing fields with empty lists or null and
		// delegate down this chain.
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				arrivalDirection, localNormal, geometryId, blockerId, participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, List.of(), List.of(), null);
	}

	/**
	 * A short form for callers without direction data. Direction and normal are zero vectors, the
	 * geometry id reuses the stable id, the candidate participates only in its own space, and it
	 * owns nothing yet (ownedFraction 0).
	 */
	public Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
			Vec3 localPosition, Vec3 arrivalPosition, double routeLength, double excessLength,
			double openingArea, double bottleneckArea, double visibleFraction, int bendCount,
			double bendAngleRadians, int materialCrossings, List<String> materials,
			double rawAmplitude, double cutoff, double score, int solidNeighbors) {
		this(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
				Vec3.ZERO, Vec3.ZERO, stableId, null, List.of(acousticSpaceId), false,
				routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, 0.0, List.of(), List.of(), null);
	}

	/**
	 * A new world projection makes any audible image evaluated for the old position stale. The
	 * image is therefore invalidated against the new world position rather than copied.
	 */
	Candidate withProjection(Vec3 worldPosition, Vec3 worldDirection) {
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				worldPosition, worldDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians, materialCrossings,
				materials, rawAmplitude, cutoff, score, solidNeighbors, ownedFraction,
				sampleRecoveries, routeThroats, exteriorEvidence, mouthConstraint,
				listenerAudibleImage.invalidatedForProjection(worldPosition));
	}

	Candidate withProjection(Vec3 worldPosition, Vec3 worldDirection,
			@Nullable ExteriorApertureEvidence updatedEvidence,
			@Nullable ApertureMouthConstraint updatedConstraint) {
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				worldPosition, worldDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians, materialCrossings,
				materials, rawAmplitude, cutoff, score, solidNeighbors, ownedFraction,
				sampleRecoveries, routeThroats, updatedEvidence, updatedConstraint,
				listenerAudibleImage.invalidatedForProjection(worldPosition));
	}

	/**
	 * Owned fraction is kept in [0, 1] whatever the caller passes.
	 */
	Candidate withOwnedFraction(double value) {
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces,
				poseSensitive, routeLength, excessLength, openingArea, bottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, Mth.clamp(value, 0.0, 1.0),
				sampleRecoveries, routeThroats, exteriorEvidence, mouthConstraint, listenerAudibleImage);
	}

	/**
	 * A null or unavailable constraint leaves the candidate untouched. Otherwise the arrival point
	 * is snapped onto the mouth. The local cell, local position, world position, the constraint's
	 * anchor and the audible image's mouth anchor are all moved to that one projected point, so
	 * they agree.
	 */
	public Candidate withMouthConstraint(ApertureMouthConstraint constraint) {
		if (constraint == null || !constraint.available()) return this;
		ApertureMouthConstraint.Projection projection = constraint.projectWorld(arrivalPosition);
		return new Candidate(stableId, routeClass, acousticSpaceId,
				BlockPos.containing(projection.localPosition()), projection.localPosition(),
				projection.worldPosition(), arrivalDirection, localNormal, geometryId,
				blockerId, participatingSpaces, poseSensitive, routeLength, excessLength,
				openingArea, bottleneckArea, visibleFraction, bendCount, bendAngleRadians,
				materialCrossings, materials, rawAmplitude, cutoff, score, solidNeighbors,
				ownedFraction, sampleRecoveries, routeThroats, exteriorEvidence,
				constraint.withAnchor(projection.worldPosition()),
				listenerAudibleImage.withPhysicalMouthAnchor(projection.worldPosition()));
	}

	/**
	 * Null resets the image to "not_evaluated" at the current arrival position. This matches the
	 * compact constructor, so the field is never null.
	 */
	public Candidate withListenerAudibleImage(ListenerAudibleImage value) {
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians,
				materialCrossings, materials, rawAmplitude, cutoff, score, solidNeighbors,
				ownedFraction, sampleRecoveries, routeThroats, exteriorEvidence,
				mouthConstraint, value == null ? ListenerAudibleImage.unavailable(
						arrivalPosition, "not_evaluated") : value);
	}

	/**
	 * Can only lower the cutoff, never raise it. A non-finite input falls back to the current
	 * cutoff, which leaves it unchanged. Finite inputs are clamped to [0, 1] before taking the
	 * minimum.
	 */
	public Candidate withTonalCutoff(double value) {
		double voiced = Mth.clamp(Double.isFinite(value) ? value : cutoff, 0.0, 1.0);
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians,
				materialCrossings, materials, rawAmplitude, Math.min(cutoff, voiced), score,
				solidNeighbors, ownedFraction, sampleRecoveries, routeThroats, exteriorEvidence,
				mouthConstraint, listenerAudibleImage);
	}

	/**
	 * Rebinds the candidate to its canonical aperture. The stable id is always replaced by the
	 * canonical route id. Position, direction, normal, opening area and mouth constraint are taken
	 * from the physical aperture only when its geometry is available; otherwise the current values
	 * are kept.
	 */
	Candidate withCanonicalApertureLineage(CanonicalLineageAssignment assignment) {
		if (assignment == null || exteriorEvidence == null || exteriorEvidence.canonicalAperture() == null) {
			return this;
		}
		CanonicalApertureDescriptor descriptor =
				exteriorEvidence.canonicalAperture().withLineage(assignment);
		ExteriorApertureEvidence updated = exteriorEvidence.withCanonicalAperture(descriptor);
		PhysicalApertureDescriptor physical = descriptor.physicalAperture();
		Vec3 updatedLocal = physical.geometryAvailable() ? physical.localListenerMouthAnchor() : localPosition;
		Vec3 updatedWorld = physical.geometryAvailable() ? physical.worldListenerMouthAnchor() : arrivalPosition;
		Vec3 updatedDirection = physical.geometryAvailable()
				? physical.physicalMouth().anchorWorldNormal() : arrivalDirection;
		Vec3 updatedLocalNormal = physical.geometryAvailable()
				? physical.physicalMouth().anchorLocalNormal() : localNormal;
		double updatedOpeningArea = physical.geometryAvailable() ? physical.physicalArea() : openingArea;
		// The bottleneck can only shrink. It becomes the smallest of the current bottleneck, the
		// physical area and the cut capacity, so canonicalization never makes a route appear to
		// pass more sound.
		double updatedBottleneckArea = physical.geometryAvailable()
				? Math.min(bottleneckArea, Math.min(physical.physicalArea(), physical.cutCapacity()))
				: bottleneckArea;
		return new Candidate(canonicalRouteId(descriptor.canonicalApertureId()), routeClass,
				acousticSpaceId,
				BlockPos.containing(updatedLocal), updatedLocal, updatedWorld,
				updatedDirection, updatedLocalNormal,
				geometryId, blockerId, participatingSpaces, poseSensitive, routeLength,
				excessLength, updatedOpeningArea, updatedBottleneckArea,
				visibleFraction, bendCount, bendAngleRadians, materialCrossings, materials,
				rawAmplitude, cutoff, score, solidNeighbors, ownedFraction, sampleRecoveries,
				routeThroats, updated,
				physical.geometryAvailable() ? physical.mouthConstraint() : mouthConstraint,
				listenerAudibleImage.withPhysicalMouthAnchor(updatedWorld));
	}

	/**
	 * Rebuilds amplitude, score and owned fraction from per-sample ownership shares keyed by
	 * sample index. With no sample recoveries the candidate is returned unchanged, so a route with
	 * no samples keeps its provisional values.
	 */
	Candidate withAssignedOwnership(Map<Integer, Double> assignments) {
		if (sampleRecoveries.isEmpty()) return this;
		ArrayList<SampleRecovery> assigned = new ArrayList<>(sampleRecoveries.size());
		double total = 0.0;
		double provisionalWeight = 0.0;
		double provisionalTransmission = 0.0;
		double assignedTransmission = 0.0;
		for (SampleRecovery recovery : sampleRecoveries) {
			// A sample whose index has no entry in the map is treated as owning nothing, not as
			// keeping its old share.
			double value = assignments.getOrDefault(recovery.sampleIndex(), 0.0);
			SampleRecovery updated = recovery.withAssignedOwnership(value);
			assigned.add(updated);
			total += updated.assignedOwnership();
			provisionalWeight += recovery.sampleWeight();
			provisionalTransmission += recovery.routeTransmission() * recovery.sampleWeight();
			assignedTransmission += recovery.routeTransmission() * updated.assignedOwnership();
		}
		// The old mean is weighted by the provisional sample weights. The new mean is weighted by
		// the assigned ownership. Both fall back to 0 when their total weight is effectively zero,
		// which avoids dividing by zero.
		double oldMean = provisionalWeight <= 1.0E-12
				? 0.0 : provisionalTransmission / provisionalWeight;
		double newMean = total <= 1.0E-12
				? 0.0 : assignedTransmission / total;
		// Ownership only partitions the directional sound-field response. It must not
		// treat each unreciprocated visibility ray as an independent wave energy unit;
		// otherwise one strong direction receives every regional transmission factor.
		double responseScale = oldMean <= 1.0E-12 ? 0.0 : rawAmplitude / oldMean;
		// Assigned ownership only reshapes the transmission mean, and the ratio rawAmplitude /
		// oldMean is carried over. Example: weights 1 and 1, transmissions 0.8 and 0.4,
		// rawAmplitude 0.3. Then oldMean = 0.6 and the scale is 0.5. If only the first sample gets
		// ownership 0.5, newMean = 0.8 and the amplitude becomes 0.4. A zero oldMean forces the
		// amplitude to 0.
		double finalizedAmplitude = Mth.clamp(newMean * responseScale, 0.0, 1.0);
		// The score follows the amplitude ratio and the square root of the change in owned
		// fraction. With the numbers above and ownedFraction 0.5, the score is multiplied by 0.4 /
		// 0.3 × 1. When rawAmplitude or ownedFraction is near zero the score is left as it is,
		// since the ratio is undefined.
		double finalizedScore = rawAmplitude <= 1.0E-12 || ownedFraction <= 1.0E-12
				? score
				: score * finalizedAmplitude / rawAmplitude * Math.sqrt(total / ownedFraction);
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians, materialCrossings,
				materials, finalizedAmplitude, cutoff,
				finalizedScore, solidNeighbors, Mth.clamp(total, 0.0, 1.0),
				List.copyOf(assigned), routeThroats, exteriorEvidence, mouthConstraint, listenerAudibleImage);
	}

	/**
	 * Returns a copy whose exterior proof domain is passed through the given sanitizer.
	 */
	public Candidate detached(UnaryOperator<AcousticDomainKey> domainSanitizer) {
		ExteriorApertureEvidence detachedExterior = exteriorEvidence;
		if (exteriorEvidence != null && exteriorEvidence.proof() != null) {
			PortalOpenFieldProof proof = exteriorEvidence.proof();
			detachedExterior = new ExteriorApertureEvidence(new PortalOpenFieldProof(
					proof.authorized(), domainSanitizer.apply(proof.domain()),
					proof.successfulDepth(), proof.confidence(), proof.logicalRaysTested(),
					proof.legsCast(), proof.authorityFailures(), proof.cacheHit(),
					proof.reason(), proof.successfulSide(), proof.proofOrigin(),
					proof.successfulWorldDirection(), proof.successfulClearDistance(),
					proof.rawProofPortalId(), proof.acousticSpaceId(), proof.elapsedNanos()),
					exteriorEvidence.ownership(), exteriorEvidence.proofPortalId(),
					exteriorEvidence.arrivalPortalId(), exteriorEvidence.proofBoundarySpaces(),
					exteriorEvidence.arrivalBoundarySpaces(),
					exteriorEvidence.listenerPathResponse(), exteriorEvidence.apertureResponse(),
					exteriorEvidence.rawStrength(), exteriorEvidence.canonicalAperture(),
					exteriorEvidence.canonicalUnavailableReason());
		}
		return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition,
				arrivalPosition, arrivalDirection, localNormal, geometryId, blockerId,
				participatingSpaces, poseSensitive, routeLength, excessLength, openingArea,
				bottleneckArea, visibleFraction, bendCount, bendAngleRadians, materialCrossings,
				materials, rawAmplitude, cutoff, score, solidNeighbors, ownedFraction,
				sampleRecoveries, routeThroats, detachedExterior, mouthConstraint, listenerAudibleImage);
	}
}

/**
 * Rebuilds the request with a different node budget and leaves every other setting unchanged. The
 * budget is raised to at least 1, so a zero or negative value cannot disable the search.
 */
static Request withMaxNodes(Request request, int maxNodes) {
	Settings source = request.settings();
	Settings limited = new Settings(source.maxDistance(), Math.max(1, maxNodes),
			source.maxCandidates(), source.maxRoutes(), source.minDirectionalSeparationDegrees(),
			source.apertureEnabled(), source.edgeEnabled(), source.apertureGainScale(),
			source.apertureAreaExponent(), source.apertureDistancePenalty(),
			source.edgeGainScale(), source.edgeBendPenalty(), source.edgeCutoffScale(),
			source.visibleTransmission());
	return new Request(request.scene(), request.sourcePosition(), request.listenerPosition(),
			request.emitterPoints(), request.directClear(), request.sourceOutside(),
			request.listenerOutside(), limited, request.pathSampler(),
			request.directBlockers(), request.emitterWeights(), request.detailedDiagnostics(),
			request.qualificationMode(), request.exteriorContext());
}

    public record PhysicalMouthDescriptor(boolean available, String mouthFamilyId,
                                          PhysicalMouthDescriptor.SurfaceAuthority surfaceAuthority,
                                          String presentationAnchorSource,
                                          String selectionReason, String selectedRawPortalId,
                                          String acousticSpaceId, @Nullable Direction.Axis axis,
                                          @Nullable Double planeCoordinate,
                                          List<PhysicalMouthDescriptor.Patch> patches, Vec3 localAnchor,
                                          Vec3 worldAnchor, @Nullable Vec3 localOutwardNormal,
                                          @Nullable Vec3 worldOutwardNormal, Vec3 anchorLocalNormal,
                                          Vec3 anchorWorldNormal, double area,
                                          @Nullable ApertureMouthConstraint constraint,
                                          List<PhysicalMouthDescriptor.TransitionWitness> witnesses,
                                          List<PhysicalMouthDescriptor.RawThroatEvidence> rawThroatEvidence,
                                          String unavailableReason,
                                          boolean previousAnchorRetained, boolean previousAnchorProjected) {

        public PhysicalMouthDescriptor {
            // Every text field defaults to a placeholder, and lists are copied into immutable
            // lists, so readers never see null for those components; axis, plane coordinate,
            // outward normals and constraint may still be null.
            mouthFamilyId = mouthFamilyId == null ? "unknown" : mouthFamilyId;
            surfaceAuthority = surfaceAuthority == null ? SurfaceAuthority.UNAVAILABLE : surfaceAuthority;
            presentationAnchorSource = presentationAnchorSource == null ? "unavailable" : presentationAnchorSource;
            selectionReason = selectionReason == null ? "unknown" : selectionReason;
            selectedRawPortalId = selectedRawPortalId == null ? "unknown" : selectedRawPortalId;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            patches = List.copyOf(patches == null ? List.of() : patches);
            localAnchor = localAnchor == null ? Vec3.ZERO : localAnchor;
            worldAnchor = worldAnchor == null ? Vec3.ZERO : worldAnchor;
            anchorLocalNormal = anchorLocalNormal == null ? Vec3.ZERO : anchorLocalNormal;
            anchorWorldNormal = anchorWorldNormal == null ? Vec3.ZERO : anchorWorldNormal;
            witnesses = List.copyOf(witnesses == null ? List.of() : witnesses);
            // Representative evidence first, then stable id order, capped at 8 entries
            rawThroatEvidence = rawThroatEvidence == null
                    ? List.of()
                    : rawThroatEvidence.stream()
                    .sorted(Comparator.comparing((RawThroatEvidence value) -> !value.representative())
                            .thenComparing(RawThroatEvidence::rawPortalId)
                            .thenComparing(RawThroatEvidence::rawProofId)
                            .thenComparing(RawThroatEvidence::rawVariantId))
                    .limit(8L)
                    .toList();
            // A null reason becomes "none", which is what available descriptors carry.
            unavailableReason = unavailableReason == null ? "none" : unavailableReason;
        }

        public PhysicalMouthDescriptor(boolean available, String mouthFamilyId, String selectionReason,
                                       String selectedRawPortalId, String acousticSpaceId,
                                       Direction.Axis axis, double planeCoordinate, List<Patch> patches,
                                       Vec3 localAnchor, Vec3 worldAnchor, Vec3 localOutwardNormal,
                                       Vec3 worldOutwardNormal, double area,
                                       @Nullable ApertureMouthConstraint constraint,
                                       List<TransitionWitness> witnesses, String unavailableReason,
                                       boolean previousAnchorRetained, boolean previousAnchorProjected) {
            // This convenience form derives authority and anchor source from availability, reuses
            // the outward normals as the anchor normals, and starts with no raw throat evidence.
            this(available, mouthFamilyId,
                    available ? SurfaceAuthority.EXACT_BOUNDARY_SURFACE : SurfaceAuthority.UNAVAILABLE,
                    available ? "topology_surface" : "unavailable", selectionReason,
                    selectedRawPortalId, acousticSpaceId, axis, planeCoordinate, patches, localAnchor,
                    worldAnchor, localOutwardNormal, worldOutwardNormal, localOutwardNormal, worldOutwardNormal,
                    area, constraint, witnesses, List.of(), unavailableReason, previousAnchorRetained,
                    previousAnchorProjected);
        }

        /**
         * An unavailable mouth has zero anchors, zero area and empty lists; the reason is the only
         * meaningful field.
         */
        static PhysicalMouthDescriptor unavailable(String reason) {
            return new PhysicalMouthDescriptor(false, "unknown", SurfaceAuthority.UNAVAILABLE, "unavailable",
                    "unavailable", "unknown", "unknown", null, null, List.of(), Vec3.ZERO, Vec3.ZERO, null, null,
                    Vec3.ZERO, Vec3.ZERO, 0.0D, null, List.of(), List.of(), reason, false, false);
        }

        PhysicalMouthDescriptor withPreviousAnchor(@Nullable Vec3 previousLocalAnchor) {
            // Without an available mouth, a constraint and a previous anchor there is nothing to
            // snap to, so this descriptor is returned unchanged with its flags untouched.
            if (!available || constraint == null || previousLocalAnchor == null) {
                return this;
            }

            // Retained and projected are complementary: an anchor already inside the constraint is
            // kept, and one outside is clamped onto it, so exactly one of the two flags is true in
            // the result.
            final boolean retained = constraint.containsLocal(previousLocalAnchor);
            final ApertureMouthConstraint.Projection projection = constraint.projectLocal(previousLocalAnchor);
            // The constraint is re-anchored at the projected world point so that it and the
            // descriptor's anchor agree.
            final ApertureMouthConstraint updated = constraint.withAnchor(projection.worldPosition());
            return new PhysicalMouthDescriptor(true, mouthFamilyId, surfaceAuthority,
                    presentationAnchorSource, selectionReason, selectedRawPortalId, acousticSpaceId, axis,
                    planeCoordinate, patches, projection.localPosition(), projection.worldPosition(),
                    localOutwardNormal, worldOutwardNormal, anchorLocalNormal, anchorWorldNormal, area,
                    updated, witnesses, rawThroatEvidence, unavailableReason, retained, !retained);
        }

        @Nullable PhysicalMouthDescriptor reproject(AcousticScene scene) {
            // Descriptors with no constraint pass through unchanged rather than failing, so only
            // constrained mouths can yield null.
            if (!available || constraint == null) {
                return this;
            }
            final ApertureMouthConstraint projected = constraint.reproject(scene);
            final Vec3 worldSurfaceNormal = localOutwardNormal == null
                    ? null
                    : scene.toWorldDirection(acousticSpaceId, localOutwardNormal);
            final Vec3 projectedAnchorNormal = scene.toWorldDirection(acousticSpaceId, anchorLocalNormal);
            // A null constraint, a null or near-zero anchor normal, or, when a surface normal
            // exists, a null or near-zero projected surface normal makes the whole mouth
            // unprojectable. Returning null here lets the caller drop the descriptor instead of
            // normalizing a zero vector.
            if (projected == null || projectedAnchorNormal == null
                    || projectedAnchorNormal.lengthSqr() <= 1.0E-12D
                    || (localOutwardNormal != null && (worldSurfaceNormal == null
                    || worldSurfaceNormal.lengthSqr() <= 1.0E-12D))) {
                return null;
            }
            // The stored local anchor is projected into the reprojected constraint, so the world
            // anchor follows the scene transform while the local anchor stays fixed.
            final ApertureMouthConstraint.Projection anchorProjection = projected.projectLocal(localAnchor);
            final ApertureMouthConstraint anchored = projected.withAnchor(anchorProjection.worldPosition());
            // Evidence whose anchor cannot be mapped into the world is dropped rather than failing
            // the whole mouth, so this list can shrink to empty.
            final List<RawThroatEvidence> projectedRawEvidence = rawThroatEvidence.stream()
                    .map(value -> value.reproject(scene, acousticSpaceId))
                    .filter(Objects::nonNull)
                    .toList();
            return new PhysicalMouthDescriptor(true, mouthFamilyId, surfaceAuthority,
                    presentationAnchorSource, selectionReason, selectedRawPortalId, acousticSpaceId, axis,
                    planeCoordinate, patches, localAnchor, anchorProjection.worldPosition(), localOutwardNormal,
                    worldSurfaceNormal == null ? null : worldSurfaceNormal.normalize(), anchorLocalNormal,
                    projectedAnchorNormal.normalize(), area, anchored, witnesses, projectedRawEvidence,
                    unavailableReason, previousAnchorRetained, previousAnchorProjected);
        }

        /**
         * Because the constructor sorts representative entries first, this returns the
         * representative with the lowest ids, or null if none survived the cap.
         */
        @Nullable
        public RawThroatEvidence representativeRawEvidence() {
            return rawThroatEvidence.stream()
                    .filter(RawThroatEvidence::representative)
                    .findFirst()
                    .orElse(null);
        }

        public boolean rawVariantChangeObserved() {
            // Two or more distinct geometry keys among the retained evidence means the raw throat
            // changed shape; limit(2) stops the scan as soon as a second key is seen. Because the
            // list is capped at eight in the canonical constructor, evidence beyond that cap is
            // never compared.
            return rawThroatEvidence.stream().map(RawThroatEvidence::geometryKey).distinct().limit(2L).count() > 1L;
        }

        public enum SurfaceAuthority {
            EXACT_BOUNDARY_SURFACE,
            EXACT_SEPARATOR_SURFACE,
            UNRESOLVED,
            UNAVAILABLE
        }

        enum WitnessState {
            MATCH,
            INCOMPLETE,
            MISMATCH
        }

        record WitnessValidation(WitnessState state, String mismatchKind,
                                 @Nullable String actualAcousticSpaceId,
                                 @Nullable BlockPos actualLocalBlock, int actualComponentId) {
            private static WitnessValidation match(String actualAcousticSpaceId, BlockPos actualLocalBlock,
                                                   int actualComponentId) {
                return new WitnessValidation(WitnessState.MATCH, "none", actualAcousticSpaceId, actualLocalBlock,
                        actualComponentId);
            }

            private static WitnessValidation incomplete(String mismatchKind,
                                                        @Nullable String actualAcousticSpaceId,
                                                        @Nullable BlockPos actualLocalBlock, int actualComponentId) {
                return new WitnessValidation(WitnessState.INCOMPLETE, mismatchKind, actualAcousticSpaceId,
                        actualLocalBlock, actualComponentId);
            }

            private static WitnessValidation mismatch(String mismatchKind,
                                                      @Nullable String actualAcousticSpaceId,
                                                      @Nullable BlockPos actualLocalBlock, int actualComponentId) {
                return new WitnessValidation(WitnessState.MISMATCH, mismatchKind, actualAcousticSpaceId,
                        actualLocalBlock, actualComponentId);
            }
        }

        public record RawThroatEvidence(String rawPortalId, String rawProofId, String rawVariantId,
                                        double area, Direction.Axis axis, double planeCoordinate,
                                        Vec3 localAnchor, Vec3 worldAnchor, boolean representative) {
            public RawThroatEvidence {
                rawPortalId = rawPortalId == null ? "unknown" : rawPortalId;
                rawProofId = rawProofId == null ? "unknown" : rawProofId;
                rawVariantId = rawVariantId == null ? "unknown" : rawVariantId;
                // A missing axis defaults to X, so the geometry key is always computable.
                axis = axis == null ? Direction.Axis.X : axis;
                localAnchor = localAnchor == null ? Vec3.ZERO : localAnchor;
                worldAnchor = worldAnchor == null ? Vec3.ZERO : worldAnchor;
            }

            /**
             * Joins the three ids with '|'; ids that themselves contain '|' can produce the same
             * key for different evidence.
             */
            private String stableKey() {
                return rawPortalId + "|" + rawProofId + "|" + rawVariantId;
            }

            private String geometryKey() {
                // Hex doubles make the key exact, so values that differ only in low bits still
                // count as different geometry, while -0.0 and 0.0 give different keys.
                return axis.getName() + ":" + Double.toHexString(planeCoordinate) + ":"
                        + Double.toHexString(area) + ":" + localAnchor;
            }

            /**
             * Only the world anchor is recomputed; the ids, area, axis and local anchor are
             * carried over, and null means this space cannot be mapped.
             */
            @Nullable private RawThroatEvidence reproject(AcousticScene scene, String acousticSpaceId) {
                final Vec3 projected = scene.toWorldPosition(acousticSpaceId, localAnchor);
                return projected == null
                        ? null
                        : new RawThroatEvidence(rawPortalId, rawProofId, rawVariantId, area, axis,
                        planeCoordinate, localAnchor, projected, representative);
            }
        }

        public record Patch(String stableKey, String acousticSpaceId, Direction.Axis axis,
                            double coordinate, double minU, double maxU, double minV, double maxV,
                            double area, Vec3 localOrigin, Vec3 localU, Vec3 localV) {
            public Patch {
                stableKey = stableKey == null ? "unknown" : stableKey;
                acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
                axis = axis == null ? Direction.Axis.X : axis;
                localOrigin = localOrigin == null ? Vec3.ZERO : localOrigin;
                localU = localU == null ? Vec3.ZERO : localU;
                localV = localV == null ? Vec3.ZERO : localV;
            }
        }

        public record SideIdentity(String stableNodeKey, String acousticSpaceId, BlockPos localBlock,
                                   int componentId, Vec3 localCenter) {
            public SideIdentity {
                stableNodeKey = stableNodeKey == null ? "unknown" : stableNodeKey;
                acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
                // The block is stored via immutable(), so a mutable position passed in cannot
                // change this identity afterward.
                localBlock = localBlock == null ? BlockPos.ZERO : localBlock.immutable();
                localCenter = localCenter == null ? Vec3.ZERO : localCenter;
            }
        }

        public record TransitionWitness(String transitionKey, String faceKey, String rawPortalId,
                                        SideIdentity listenerSide, SideIdentity exteriorSide,
                                        Patch face, Direction outwardDirection, boolean crossSpace) {

            public TransitionWitness {
                transitionKey = transitionKey == null ? "unknown" : transitionKey;
                faceKey = faceKey == null ? "unknown" : faceKey;
                rawPortalId = rawPortalId == null ? "unknown" : rawPortalId;
                // A missing outward direction defaults to NORTH.
                outwardDirection = outwardDirection == null ? Direction.NORTH : outwardDirection;
            }
        }
    }

    public record PhysicalApertureDescriptor(boolean geometryAvailable, String physicalStructuralApertureId,
                                             String solveAuthority, double physicalArea, String areaAuthority,
                                             boolean physicalAreaKnown, double cutCapacity,
                                             List<PhysicalCutFaceDescriptor> cutFaces,
                                             Map<String, Integer> axisDistribution,
                                             String listenerRegionId, String exteriorRegionId,
                                             int listenerMouthFaceCount, int exteriorMouthFaceCount,
                                             Vec3 localListenerMouthAnchor, Vec3 worldListenerMouthAnchor,
                                             Vec3 effectiveLocalNormal,
                                             Vec3 effectiveWorldNormal,
                                             List<Vec3> localSourceAttachmentSamples,
                                             List<Vec3> worldSourceAttachmentSamples, int corridorNodeCount,
                                             int corridorTransitionCount, int candidateCutTransitionCount,
                                             int cutComponentCount, boolean frontierTouched,
                                             boolean solverBudgetExhausted, boolean ambiguous,
                                             String fallbackReason, boolean previousAnchorRetained,
                                             boolean previousAnchorProjected,
                                             @Nullable ApertureMouthConstraint mouthConstraint,
                                             PhysicalMouthDescriptor physicalMouth) {

        // Collections are copied, so later changes to the caller's list or map do not reach this
        // record. The mouth defaults to an unavailable mouth with reason "not_evaluated" so
        // physicalMouth() is never null.
        public PhysicalApertureDescriptor {
            physicalStructuralApertureId = physicalStructuralApertureId == null ? "unknown" : physicalStructuralApertureId;
            solveAuthority = solveAuthority == null ? "unknown" : solveAuthority;
            areaAuthority = areaAuthority == null ? "unknown" : areaAuthority;
            cutFaces = cutFaces == null ? List.of() : List.copyOf(cutFaces);
            axisDistribution = axisDistribution == null ? Map.of() : Map.copyOf(axisDistribution);
            listenerRegionId = listenerRegionId == null ? "unknown" : listenerRegionId;
            exteriorRegionId = exteriorRegionId == null ? "unknown" : exteriorRegionId;
            localListenerMouthAnchor = localListenerMouthAnchor == null ? Vec3.ZERO : localListenerMouthAnchor;
            worldListenerMouthAnchor = worldListenerMouthAnchor == null ? Vec3.ZERO : worldListenerMouthAnchor;
            effectiveLocalNormal = effectiveLocalNormal == null ? Vec3.ZERO : effectiveLocalNormal;
            effectiveWorldNormal = effectiveWorldNormal == null ? Vec3.ZERO : effectiveWorldNormal;
            localSourceAttachmentSamples = localSourceAttachmentSamples == null ? List.of()
                    : List.copyOf(localSourceAttachmentSamples);
            worldSourceAttachmentSamples = worldSourceAttachmentSamples == null ? List.of()
                    : List.copyOf(worldSourceAttachmentSamples);
            fallbackReason = fallbackReason == null ? "none" : fallbackReason;
            physicalMouth = physicalMouth == null ? PhysicalMouthDescriptor.unavailable("not_evaluated") : physicalMouth;
        }

        // Keeps the solver diagnostics even without geometry, so counts and budget flags remain
        // visible when no aperture was found. The mouth carries the same reason.
        static PhysicalApertureDescriptor unavailable(String reason,
                                                      PhysicalApertureResolver.Diagnostics diagnostics,
                                                      boolean ambiguous) {
            return new PhysicalApertureDescriptor(false, "unknown",
                    "bounded_collision_shape_separator_v1", 0.0D,
                    "physical_area_unavailable", false, diagnostics.cutCapacity(), List.of(),
                    Map.of(),
                    "unknown", "unknown", 0, 0, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, List.of(), List.of(),
                    diagnostics.corridorNodes(), diagnostics.corridorTransitions(),
                    diagnostics.candidateCutTransitions(), diagnostics.cutComponentCount(),
                    diagnostics.frontierTouched(), diagnostics.solverBudgetExhausted(), ambiguous, reason, false,
                    false, null, PhysicalMouthDescriptor.unavailable(reason));
        }

        PhysicalApertureDescriptor withPreviousAnchor(@Nullable Vec3 previousLocalAnchor) {
            // All of these must hold before anything changes; otherwise this descriptor and its
            // flags are returned as they are.
            if (!geometryAvailable || !physicalMouth.available() || previousLocalAnchor == null) {
                return this;
            }

            final PhysicalMouthDescriptor updatedMouth = physicalMouth.withPreviousAnchor(previousLocalAnchor);
            // The aperture's anchor, flags and constraint are taken from the updated mouth so the
            // two records stay consistent.
            return new PhysicalApertureDescriptor(geometryAvailable, physicalStructuralApertureId, solveAuthority,
                    physicalArea, areaAuthority, physicalAreaKnown,
                    cutCapacity, cutFaces, axisDistribution, listenerRegionId, exteriorRegionId,
                    listenerMouthFaceCount, exteriorMouthFaceCount, updatedMouth.localAnchor(),
                    updatedMouth.worldAnchor(), effectiveLocalNormal, effectiveWorldNormal,
                    localSourceAttachmentSamples, worldSourceAttachmentSamples, corridorNodeCount,
                    corridorTransitionCount, candidateCutTransitionCount, cutComponentCount, frontierTouched,
                    solverBudgetExhausted, ambiguous, fallbackReason, updatedMouth.previousAnchorRetained(),
                    updatedMouth.previousAnchorProjected(), updatedMouth.constraint(), updatedMouth);
        }

        @Nullable
        PhysicalApertureDescriptor reproject(AcousticScene scene) {
            // Without geometry, an available mouth or any cut face there is nothing to map, so the
            // descriptor passes through; null is returned only when mapping fails.
            if (!geometryAvailable || !physicalMouth.available() || cutFaces.isEmpty()) {
                return this;
            }

            final PhysicalMouthDescriptor projectedMouth = physicalMouth.reproject(scene);
            if (projectedMouth == null) {
                return null;
            }

            final String space = physicalMouth.acousticSpaceId();
            final Vec3 projectedEffectiveNormal = scene.toWorldDirection(space, effectiveLocalNormal);
            if (projectedEffectiveNormal == null || projectedEffectiveNormal.lengthSqr() <= 1.0E-12D) {
                return null;
            }

            // A single sample that cannot be placed in the world fails the whole descriptor, so
            // the world sample list always matches the local list one for one.
            final ArrayList<Vec3> projectedSamples = new ArrayList<>(localSourceAttachmentSamples.size());
            for (Vec3 localSample : localSourceAttachmentSamples) {
                final Vec3 worldSample = scene.toWorldPosition(space, localSample);
                if (worldSample == null) {
                    return null;
                }
                projectedSamples.add(worldSample);
            }

            // Only world-space fields are replaced; local anchors, normals and samples are kept as
            // they were.
            return new PhysicalApertureDescriptor(geometryAvailable, physicalStructuralApertureId, solveAuthority,
                                                  physicalArea, areaAuthority, physicalAreaKnown,
                                                  cutCapacity, cutFaces,
                    axisDistribution, listenerRegionId, exteriorRegionId, listenerMouthFaceCount,
                    exteriorMouthFaceCount, projectedMouth.localAnchor(), projectedMouth.worldAnchor(),
                    effectiveLocalNormal, projectedEffectiveNormal.normalize(), localSourceAttachmentSamples,
                    List.copyOf(projectedSamples), corridorNodeCount, corridorTransitionCount,
                    candidateCutTransitionCount, cutComponentCount, frontierTouched, solverBudgetExhausted,
                    ambiguous, fallbackReason, previousAnchorRetained, previousAnchorProjected,
                    projectedMouth.constraint(), projectedMouth);
        }
    }

    /**
     * Canonical view of one exterior aperture. It joins the structural estimates, lineage results,
     * ownership and the physical opening into one value.
     */
    public record CanonicalApertureDescriptor(
            String canonicalApertureId,
            String structuralApertureId,
            @Nullable String lineagePredecessorApertureId,
            String domainAuthority,
            String acousticSpaceId,
            @Nullable Direction.Axis axis,
            List<Integer> mouthPlaneCoordinates,
            CanonicalMouthDescriptor insideMouth,
            CanonicalMouthDescriptor outsideMouth,
            Vec3 localCenter,
            Vec3 presentationPosition,
            double estimatedThickness,
            double minU,
            double maxU,
            double minV,
            double maxV,
            double areaEstimate,
            double bottleneckEstimate,
            String areaAuthority,
            boolean physicalAreaKnown,
            List<String> rawMouthPortalIds,
            List<String> rawPortalIds,
            List<String> rawRouteVariantIds,
            @Nullable String selectedProofVariantId,
            ExteriorOwnership ownership,
            String ownershipReason,
            String ownershipAuthority,
            List<String> uncertaintyFlags,
            String lineageAction,
            boolean resizeDetected,
            String mouthFamilyComparisonResult,
            @Nullable Double lineagePatchOverlapArea,
            @Nullable Double lineageAnchorDistance,
            @Nullable String lineageAmbiguityReason,
            String shimStructuralApertureId,
            PhysicalApertureDescriptor physicalAperture
    ) {
        // Every String and List component is defaulted here, but insideMouth and outsideMouth are
        // not. withLineage and reproject dereference both mouths, so they must be non-null.
        public CanonicalApertureDescriptor {
            canonicalApertureId = canonicalApertureId == null ? "unknown" : canonicalApertureId;
            structuralApertureId = structuralApertureId == null ? "unknown" : structuralApertureId;
            domainAuthority = domainAuthority == null ? "unknown" : domainAuthority;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            mouthPlaneCoordinates = mouthPlaneCoordinates == null ? List.of() : List.copyOf(mouthPlaneCoordinates);
            localCenter = localCenter == null ? Vec3.ZERO : localCenter;
            presentationPosition = presentationPosition == null ? Vec3.ZERO : presentationPosition;
            areaAuthority = areaAuthority == null ? "unknown" : areaAuthority;
            rawMouthPortalIds = rawMouthPortalIds == null ? List.of() : List.copyOf(rawMouthPortalIds);
            rawPortalIds = rawPortalIds == null ? List.of() : List.copyOf(rawPortalIds);
            rawRouteVariantIds = rawRouteVariantIds == null ? List.of() : List.copyOf(rawRouteVariantIds);
            ownership = ownership == null ? ExteriorOwnership.UNRELATED : ownership;
            ownershipReason = ownershipReason == null ? "unknown" : ownershipReason;
            ownershipAuthority = ownershipAuthority == null ? "unknown" : ownershipAuthority;
            uncertaintyFlags = uncertaintyFlags == null ? List.of() : List.copyOf(uncertaintyFlags);
            lineageAction = lineageAction == null ? "unknown" : lineageAction;
            mouthFamilyComparisonResult = mouthFamilyComparisonResult == null ? "unknown"
                    : mouthFamilyComparisonResult;
            // This runs after structuralApertureId has been defaulted. If both ids are null, the
            // shim id therefore becomes "unknown" rather than null.
            shimStructuralApertureId = shimStructuralApertureId == null ? structuralApertureId
                    : shimStructuralApertureId;
            // A missing physical aperture becomes an "unavailable" descriptor instead of null. The
            // methods below can then call physicalAperture without a null check.
            physicalAperture = physicalAperture == null
                    ? PhysicalApertureDescriptor.unavailable(
                    "not_evaluated",
                    PhysicalApertureResolver.Diagnostics.empty(),
                    false)
                    : physicalAperture;
        }

        // Shorter constructor without lineage comparison data. The mouth comparison is recorded as
        // "legacy_not_compared" and the lineage overlap, distance and ambiguity as null. The shim
        // id equals the structural id, and the physical aperture is marked unavailable.
        public CanonicalApertureDescriptor(
                String canonicalApertureId,
                String structuralApertureId,
                @Nullable String lineagePredecessorApertureId,
                String domainAuthority,
                String acousticSpaceId,
                Direction.Axis axis,
                List<Integer> mouthPlaneCoordinates,
                CanonicalMouthDescriptor insideMouth,
                CanonicalMouthDescriptor outsideMouth,
                Vec3 localCenter,
                Vec3 presentationPosition,
                double estimatedThickness,
                double minU,
                double maxU,
                double minV,
                double maxV,
                double areaEstimate,
                double bottleneckEstimate,
                String areaAuthority,
                boolean physicalAreaKnown,
                List<String> rawMouthPortalIds,
                List<String> rawPortalIds,
                List<String> rawRouteVariantIds,
                @Nullable String selectedProofVariantId,
                ExteriorOwnership ownership,
                String ownershipReason,
                String ownershipAuthority,
                List<String> uncertaintyFlags,
                String lineageAction,
                boolean resizeDetected
        ) {
            this(
                    canonicalApertureId,
                    structuralApertureId,
                    lineagePredecessorApertureId,
                    domainAuthority,
                    acousticSpaceId,
                    axis,
                    mouthPlaneCoordinates,
                    insideMouth,
                    outsideMouth,
                    localCenter,
                    presentationPosition,
                    estimatedThickness,
                    minU,
                    maxU,
                    minV,
                    maxV,
                    areaEstimate,
                    bottleneckEstimate,
                    areaAuthority,
                    physicalAreaKnown,
                    rawMouthPortalIds,
                    rawPortalIds,
                    rawRouteVariantIds,
                    selectedProofVariantId,
                    ownership,
                    ownershipReason,
                    ownershipAuthority,
                    uncertaintyFlags,
                    lineageAction,
                    resizeDetected,
                    "legacy_not_compared",
                    null,
                    null,
                    null,
                    structuralApertureId,
                    PhysicalApertureDescriptor.unavailable(
                            "pass4_fixture",
                            PhysicalApertureResolver.Diagnostics.empty(),
                            false));
        }

        // Applies a lineage decision. The canonical id, the predecessor and all lineage fields
        // come from the assignment, and the structural geometry is kept.
        CanonicalApertureDescriptor withLineage(CanonicalLineageAssignment assignment) {
            String canonicalId = assignment.canonicalApertureId();
            // The previous anchor can be null, for example when the four-argument
            // CanonicalLineageAssignment constructor was used. The result is then whatever
            // withPreviousAnchor does with null.
            PhysicalApertureDescriptor updatedPhysical = physicalAperture.withPreviousAnchor(
                    assignment.previousLocalAnchor());
            // If physical geometry is unavailable, the old presentation position is kept.
            // reproject falls back to the inside mouth instead, so the two methods differ here.
            Vec3 updatedPresentation = updatedPhysical.geometryAvailable()
                    ? updatedPhysical.worldListenerMouthAnchor()
                    : presentationPosition;
            return new CanonicalApertureDescriptor(
                    canonicalId,
                    structuralApertureId,
                    assignment.predecessorApertureId(),
                    domainAuthority,
                    acousticSpaceId,
                    axis,
                    mouthPlaneCoordinates,
                    insideMouth.withMouthId(canonicalId + ":inside"),
                    outsideMouth.withMouthId(canonicalId + ":outside"),
                    localCenter,
                    updatedPresentation,
                    estimatedThickness,
                    minU,
                    maxU,
                    minV,
                    maxV,
                    areaEstimate,
                    bottleneckEstimate,
                    areaAuthority,
                    physicalAreaKnown,
                    rawMouthPortalIds,
                    rawPortalIds,
                    rawRouteVariantIds,
                    selectedProofVariantId,
                    ownership,
                    ownershipReason,
                    ownershipAuthority,
                    uncertaintyFlags,
                    assignment.lineageAction(),
                    assignment.resizeDetected(),
                    assignment.mouthFamilyComparisonResult(),
                    assignment.lineagePatchOverlapArea(),
                    assignment.lineageAnchorDistance(),
                    assignment.lineageAmbiguityReason(),
                    shimStructuralApertureId,
                    updatedPhysical);
        }

        // Replaces the structural estimates with the measured opening. This only happens when
        // geometry is available and the ownership decision is VALID; otherwise the same instance
        // is returned unchanged.
        CanonicalApertureDescriptor withPhysicalAperture(
                PhysicalApertureDescriptor physical,
                OwnershipDecision physicalOwnership) {
            if (physical == null || !physical.geometryAvailable() || physicalOwnership == null
                    || physicalOwnership.state() != CurrentAuthorityState.VALID) {
                return this;
            }
            PhysicalMouthDescriptor surface = physical.physicalMouth();
            // A fractional plane coordinate is rounded to the nearest block plane. For example,
            // 63.5 becomes 64 and -0.5 becomes 0, because Math.round rounds half up.
            List<Integer> surfacePlanes = surface.planeCoordinate() == null
                    ? List.of()
                    : List.of((int) Math.round(surface.planeCoordinate()));
            // The bounds are the union of all patch extents. For example, patches spanning U 1..3
            // and 2..5 give minU 1 and maxU 5. With no axis or no patches, all four bounds are
            // 0.0.
            double surfaceMinU = surface.axis() == null ? 0.0 : surface.patches().stream()
                    .mapToDouble(PhysicalMouthDescriptor.Patch::minU).min().orElse(0.0);
            double surfaceMaxU = surface.axis() == null ? 0.0 : surface.patches().stream()
                    .mapToDouble(PhysicalMouthDescriptor.Patch::maxU).max().orElse(0.0);
            double surfaceMinV = surface.axis() == null ? 0.0 : surface.patches().stream()
                    .mapToDouble(PhysicalMouthDescriptor.Patch::minV).min().orElse(0.0);
            double surfaceMaxV = surface.axis() == null ? 0.0 : surface.patches().stream()
                    .mapToDouble(PhysicalMouthDescriptor.Patch::maxV).max().orElse(0.0);
            return new CanonicalApertureDescriptor(
                    canonicalApertureId,
                    structuralApertureId,
                    lineagePredecessorApertureId,
                    domainAuthority,
                    surface.acousticSpaceId(),
                    surface.axis(),
                    surfacePlanes,
                    insideMouth,
                    outsideMouth,
                    surface.localAnchor(),
                    surface.worldAnchor(),
                    0.0,
                    surfaceMinU,
                    surfaceMaxU,
                    surfaceMinV,
                    surfaceMaxV,
                    physical.physicalArea(),
                    Math.min(bottleneckEstimate, Math.min(physical.physicalArea(), physical.cutCapacity())),
                    "exact_physical_opening_area",
                    true,
                    rawMouthPortalIds,
                    rawPortalIds,
                    rawRouteVariantIds,
                    selectedProofVariantId,
                    physicalOwnership.ownership(),
                    physicalOwnership.reason(),
                    physicalOwnership.authority(),
                    uncertaintyFlags,
                    lineageAction,
                    resizeDetected,
                    mouthFamilyComparisonResult,
                    lineagePatchOverlapArea,
                    lineageAnchorDistance,
                    lineageAmbiguityReason,
                    shimStructuralApertureId,
                    physical);
        }

        // Recomputes world positions from the stored local positions, using the current scene.
        // Returns null if either mouth or the physical aperture cannot be projected, so callers
        // must handle a dropped aperture.
        @Nullable
        CanonicalApertureDescriptor reproject(AcousticScene scene) {
            Vec3 insideWorld = scene.toWorldPosition(acousticSpaceId, insideMouth.localPosition());
            Vec3 outsideWorld = scene.toWorldPosition(acousticSpaceId, outsideMouth.localPosition());
            if (insideWorld == null || outsideWorld == null) {
                return null;
            }
            PhysicalApertureDescriptor projectedPhysical = physicalAperture.reproject(scene);
            if (projectedPhysical == null) {
                return null;
            }
            CanonicalMouthDescriptor projectedInside = new CanonicalMouthDescriptor(
                    insideMouth.mouthId(),
                    insideMouth.planeCoordinate(),
                    insideMouth.localPosition(),
                    insideWorld,
                    insideMouth.localNormal(),
                    insideMouth.rawPortalIds());
            CanonicalMouthDescriptor projectedOutside = new CanonicalMouthDescriptor(
                    outsideMouth.mouthId(),
                    outsideMouth.planeCoordinate(),
                    outsideMouth.localPosition(),
                    outsideWorld,
                    outsideMouth.localNormal(),
                    outsideMouth.rawPortalIds());
            // Without physical geometry, the presentation position falls back to the inside
            // mouth's new world position. The stale old position is not kept.
            Vec3 projectedPresentation = projectedPhysical.geometryAvailable()
                    ? projectedPhysical.worldListenerMouthAnchor()
                    : insideWorld;
            return new CanonicalApertureDescriptor(
                    canonicalApertureId,
                    structuralApertureId,
                    lineagePredecessorApertureId,
                    domainAuthority,
                    acousticSpaceId,
                    axis,
                    mouthPlaneCoordinates,
                    projectedInside,
                    projectedOutside,
                    localCenter,
                    projectedPresentation,
                    estimatedThickness,
                    minU,
                    maxU,
                    minV,
                    maxV,
                    areaEstimate,
                    bottleneckEstimate,
                    areaAuthority,
                    physicalAreaKnown,
                    rawMouthPortalIds,
                    rawPortalIds,
                    rawRouteVariantIds,
                    selectedProofVariantId,
                    ownership,
                    ownershipReason,
                    ownershipAuthority,
                    uncertaintyFlags,
                    lineageAction,
                    resizeDetected,
                    mouthFamilyComparisonResult,
                    lineagePatchOverlapArea,
                    lineageAnchorDistance,
                    lineageAmbiguityReason,
                    shimStructuralApertureId,
                    projectedPhysical);
        }
    }

    /**
     * Result of matching an aperture against the previous frame's apertures. Null action,
     * canonical id and comparison result become "unknown"; the nullable numeric fields stay null.
     */
    record CanonicalLineageAssignment(
            String canonicalApertureId,
            @Nullable String predecessorApertureId,
            String lineageAction,
            boolean resizeDetected,
            @Nullable Vec3 previousLocalAnchor,
            String mouthFamilyComparisonResult,
            @Nullable Double lineagePatchOverlapArea,
            @Nullable Double lineageAnchorDistance,
            @Nullable String lineageAmbiguityReason
    ) {
        CanonicalLineageAssignment {
            canonicalApertureId = canonicalApertureId == null ? "unknown" : canonicalApertureId;
            lineageAction = lineageAction == null ? "unknown" : lineageAction;
            mouthFamilyComparisonResult = mouthFamilyComparisonResult == null
                    ? "unknown"
                    : mouthFamilyComparisonResult;
        }

        /**
         * Short form with no comparison data. The anchor and metrics are null, and the comparison
         * result is "not_compared".
         */
        CanonicalLineageAssignment(
                String canonicalApertureId,
                @Nullable String predecessorApertureId,
                String lineageAction,
                boolean resizeDetected
        ) {
            this(
                    canonicalApertureId,
                    predecessorApertureId,
                    lineageAction,
                    resizeDetected,
                    null,
                    "not_compared",
                    null,
                    null,
                    null);
        }
    }

    /**
     * Evidence that an exterior aperture is open to the field. Exactly one of canonicalAperture
     * and canonicalUnavailableReason is non-null after construction.
     */
    public record ExteriorApertureEvidence(
            PortalOpenFieldProof proof,
            ExteriorOwnership ownership,
            String proofPortalId,
            String arrivalPortalId,
            List<String> proofBoundarySpaces,
            List<String> arrivalBoundarySpaces,
            double listenerPathResponse,
            double apertureResponse,
            double rawStrength,
            @Nullable CanonicalApertureDescriptor canonicalAperture,
            @Nullable String canonicalUnavailableReason
    ) {
        /**
         * Without a canonical aperture, the reason defaults to "canonical_passage_unavailable".
         */
        public ExteriorApertureEvidence(
                PortalOpenFieldProof proof,
                ExteriorOwnership ownership,
                String proofPortalId,
                String arrivalPortalId,
                List<String> proofBoundarySpaces,
                List<String> arrivalBoundarySpaces,
                double listenerPathResponse,
                double apertureResponse,
                double rawStrength
        ) {
            this(
                    proof,
                    ownership,
                    proofPortalId,
                    arrivalPortalId,
                    proofBoundarySpaces,
                    arrivalBoundarySpaces,
                    listenerPathResponse,
                    apertureResponse,
                    rawStrength,
                    null,
                    "canonical_passage_unavailable");
        }

        /**
         * Minimal form: ownership is UNRELATED, the portal ids are "unknown", and there are no
         * boundary spaces.
         */
        public ExteriorApertureEvidence(
                PortalOpenFieldProof proof,
                double listenerPathResponse,
                double apertureResponse,
                double rawStrength
        ) {
            this(
                    proof,
                    ExteriorOwnership.UNRELATED,
                    "unknown",
                    "unknown",
                    List.of(),
                    List.of(),
                    listenerPathResponse,
                    apertureResponse,
                    rawStrength,
                    null,
                    "canonical_passage_unavailable");
        }

        public ExteriorApertureEvidence {
            ownership = ownership == null ? ExteriorOwnership.UNRELATED : ownership;
            proofPortalId = proofPortalId == null ? "unknown" : proofPortalId;
            arrivalPortalId = arrivalPortalId == null ? "unknown" : arrivalPortalId;
            proofBoundarySpaces = proofBoundarySpaces == null ? List.of() : List.copyOf(proofBoundarySpaces);
            arrivalBoundarySpaces = arrivalBoundarySpaces == null ? List.of() : List.copyOf(arrivalBoundarySpaces);
            // A present aperture always clears the reason, even if one was passed in. This keeps
            // the one-of-two rule.
            if (canonicalAperture != null) {
                canonicalUnavailableReason = null;
            } else {
                canonicalUnavailableReason = canonicalUnavailableReason == null
                        ? "canonical_passage_unavailable"
                        : canonicalUnavailableReason;
            }
        }

        /**
         * Attaches the descriptor and drops the unavailable reason. Passing null restores the
         * default reason through the compact constructor.
         */
        ExteriorApertureEvidence withCanonicalAperture(CanonicalApertureDescriptor descriptor) {
            return new ExteriorApertureEvidence(
                    proof,
                    ownership,
                    proofPortalId,
                    arrivalPortalId,
                    proofBoundarySpaces,
                    arrivalBoundarySpaces,
                    listenerPathResponse,
                    apertureResponse,
                    rawStrength,
                    descriptor,
                    null);
        }
    }

    /**
     * Outcome of the open-field proof for one portal, including the cost and cache statistics
     * reported with it.
     */
    public record PortalOpenFieldProof(
            boolean authorized,
            AcousticDomainKey domain,
            int successfulDepth,
            double confidence,
            int logicalRaysTested,
            int legsCast,
            int authorityFailures,
            boolean cacheHit,
            String reason,
            int successfulSide,
            Vec3 proofOrigin,
            Vec3 successfulWorldDirection,
            double successfulClearDistance,
            String rawProofPortalId,
            String acousticSpaceId,
            long elapsedNanos
    ) {
        public PortalOpenFieldProof {
            proofOrigin = proofOrigin == null ? Vec3.ZERO : proofOrigin;
            successfulWorldDirection = successfulWorldDirection == null
                    ? Vec3.ZERO
                    : successfulWorldDirection;
            // A negative clear distance is clamped to 0.0, so the distance is never below zero.
            successfulClearDistance = Math.max(0.0, successfulClearDistance);
            rawProofPortalId = rawProofPortalId == null ? "unknown" : rawProofPortalId;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
        }

        /**
         * Without proof geometry, the origin and direction are Vec3.ZERO, the distance is 0.0 and
         * both ids are "unknown".
         */
        public PortalOpenFieldProof(
                boolean authorized,
                AcousticDomainKey domain,
                int successfulDepth,
                double confidence,
                int logicalRaysTested,
                int legsCast,
                int authorityFailures,
                boolean cacheHit,
                String reason,
                int successfulSide,
                long elapsedNanos
        ) {
            this(authorized, domain, successfulDepth, confidence, logicalRaysTested, legsCast,
                    authorityFailures, cacheHit, reason, successfulSide, Vec3.ZERO, Vec3.ZERO, 0.0,
                    "unknown", "unknown", elapsedNanos);
        }

        /**
         * Also sets successfulSide to 0.
         */
        public PortalOpenFieldProof(
                boolean authorized,
                AcousticDomainKey domain,
                int successfulDepth,
                double confidence,
                int logicalRaysTested,
                int legsCast,
                int authorityFailures,
                boolean cacheHit,
                String reason,
                long elapsedNanos
        ) {
            this(authorized, domain, successfulDepth, confidence, logicalRaysTested, legsCast,
                    authorityFailures, cacheHit, reason, 0, elapsedNanos);
        }

        /**
         * Reuses a cached proof. cacheHit becomes true, and elapsedNanos is replaced by the time
         * of this lookup rather than the original proof's cost.
         */
        PortalOpenFieldProof withCacheHit(long elapsed) {
            return withCacheHit(elapsed, rawProofPortalId, acousticSpaceId);
        }

        /**
         * The ids are replaced so a cached result reports the portal and space it is being reused
         * for. All other proof data is carried over.
         */
        PortalOpenFieldProof withCacheHit(long elapsed, String currentRawProofPortalId,
                                          String currentAcousticSpaceId) {
            return new PortalOpenFieldProof(authorized, domain, successfulDepth, confidence,
                    logicalRaysTested, legsCast, authorityFailures, true, reason,
                    successfulSide, proofOrigin, successfulWorldDirection, successfulClearDistance,
                    currentRawProofPortalId, currentAcousticSpaceId, elapsed);
        }
    }

    /**
     * Counts of route candidates rejected at each stage. The component order matters, because the
     * shorter constructors fill fields by position.
     */
    public record RejectionCounts(
            int apertureTopology,
            int unboundedPortal,
            int sourceVisibility,
            int ownership,
            int edgeAuthorization,
            int edgeOutdoorEvidence,
            int edgeMissingBlocker,
            int edgeBlockerValidation,
            int selection,
            int portalRelevanceUnrelated,
            int portalRelevanceListenerOpen,
            int portalRelevanceEnclosureUnknown,
            int listenerIngressCollapsed
    ) {
        /**
         * Six-count form. unboundedPortal, the edge outdoor and missing-blocker counts, and all
         * relevance and ingress counts are 0.
         */
        public RejectionCounts(
                int apertureTopology,
                int sourceVisibility,
                int ownership,
                int edgeAuthorization,
                int edgeBlockerValidation,
                int selection
        ) {
            this(
                    apertureTopology,
                    0,
                    sourceVisibility,
                    ownership,
                    edgeAuthorization,
                    0,
                    0,
                    edgeBlockerValidation,
                    selection,
                    0,
                    0,
                    0,
                    0);
        }

        /**
         * Differs from the six-count form only by unboundedPortal in second place. Adding or
         * reordering components means updating both mappings.
         */
        public RejectionCounts(
                int apertureTopology,
                int unboundedPortal,
                int sourceVisibility,
                int ownership,
                int edgeAuthorization,
                int edgeBlockerValidation,
                int selection
        ) {
            this(
                    apertureTopology,
                    unboundedPortal,
                    sourceVisibility,
                    ownership,
                    edgeAuthorization,
                    0,
                    0,
                    edgeBlockerValidation,
                    selection,
                    0,
                    0,
                    0,
                    0);
        }

        /**
         * All thirteen counts are zero.
         */
        static RejectionCounts none() {
            return new RejectionCounts(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

	public record SearchResult(
			List<Candidate> candidates,
			List<Candidate> clusters,
			List<Candidate> selected,
			int visitedNodes,
			int boundarySeeds,
			int rankedCandidates,
			int testedCandidates,
			boolean nodeBudgetExhausted,
			boolean candidateBudgetExhausted,
			boolean pathStateBudgetExhausted,
			RejectionCounts rejections,
			long elapsedNanos,
			Outcome outcome,
			String reason,
			List<String> participatingSpaces,
			boolean poseSensitive,
			int topologyCacheHits,
			int topologyCacheMisses,
			MultipathPortalDiagnostics.Snapshot portalDiagnostics,
			@Nullable GeometrySnapshot geometrySnapshot,
			long listenerGeometryNanos,
			long dynamicQualificationNanos,
			boolean geometryReused,
			List<ReceivingReflectionPrefix> reflectionPrefixes) {
		/**
		 * Overload without reflection prefixes, which default to an empty list.
		 */
		public SearchResult(
				List<Candidate> candidates,
				List<Candidate> clusters,
				List<Candidate> selected,
				int visitedNodes,
				int boundarySeeds,
				int rankedCandidates,
				int testedCandidates,
				boolean nodeBudgetExhausted,
				boolean candidateBudgetExhausted,
				boolean pathStateBudgetExhausted,
				RejectionCounts rejections,
				long elapsedNanos,
				Outcome outcome,
				String reason,
				List<String> participatingSpaces,
				boolean poseSensitive,
				int topologyCacheHits,
				int topologyCacheMisses,
				MultipathPortalDiagnostics.Snapshot portalDiagnostics,
				@Nullable GeometrySnapshot geometrySnapshot,
				long listenerGeometryNanos,
				long dynamicQualificationNanos,
				boolean geometryReused) {
			this(
					candidates,
					clusters,
					selected,
					visitedNodes,
					boundarySeeds,
					rankedCandidates,
					testedCandidates,
					nodeBudgetExhausted,
					candidateBudgetExhausted,
					pathStateBudgetExhausted,
					rejections,
					elapsedNanos,
					outcome,
					reason,
					participatingSpaces,
					poseSensitive,
					topologyCacheHits,
					topologyCacheMisses,
					portalDiagnostics,
					geometrySnapshot,
					listenerGeometryNanos,
					dynamicQualificationNanos,
					geometryReused,
					List.of());
		}

		/**
		 * The lists are copied so the record stays immutable. List.copyOf rejects a null list or
		 * null elements, so every list argument must be non-null. Null rejections or diagnostics
		 * fall back to their empty values, and the two extra timings are clamped so they are never
		 * negative.
		 */
		public SearchResult {
			reflectionPrefixes = List.copyOf(reflectionPrefixes);
			candidates = List.copyOf(candidates);
			clusters = List.copyOf(clusters);
			selected = List.copyOf(selected);
			participatingSpaces = List.copyOf(participatingSpaces);
			rejections = rejections == null ? RejectionCounts.none() : rejections;
			portalDiagnostics = portalDiagnostics == null ? MultipathPortalDiagnostics.Snapshot.empty() : portalDiagnostics;
			listenerGeometryNanos = Math.max(0L, listenerGeometryNanos);
			dynamicQualificationNanos = Math.max(0L, dynamicQualificationNanos);
		}

		public SearchResult(
				List<Candidate> candidates,
				List<Candidate> clusters,
				List<Candidate> selected,
				int visitedNodes,
				int boundarySeeds,
				int rankedCandidates,
				int testedCandidates,
				boolean nodeBudgetExhausted,
				boolean candidateBudgetExhausted,
				boolean pathStateBudgetExhausted,
				RejectionCounts rejections,
				long elapsedNanos,
				Outcome outcome,
				String reason,
				List<String> participatingSpaces,
				boolean poseSensitive,
				int topologyCacheHits,
				int topologyCacheMisses,
				MultipathPortalDiagnostics.Snapshot portalDiagnostics) {
			// Overloads without the geometry fields store no snapshot, report the whole elapsed
			// time as listener geometry time, and count zero dynamic qualification time.
			this(candidates, clusters, selected, visitedNodes, boundarySeeds,
					rankedCandidates, testedCandidates, nodeBudgetExhausted,
					candidateBudgetExhausted, pathStateBudgetExhausted, rejections, elapsedNanos, outcome,
					reason, participatingSpaces, poseSensitive, topologyCacheHits,
					topologyCacheMisses, portalDiagnostics, null, elapsedNanos, 0L, false);
		}

		public SearchResult(
				List<Candidate> candidates,
				List<Candidate> clusters,
				List<Candidate> selected,
				int visitedNodes,
				int boundarySeeds,
				int rankedCandidates,
				int testedCandidates,
				boolean nodeBudgetExhausted,
				boolean candidateBudgetExhausted,
				boolean pathStateBudgetExhausted,
				RejectionCounts rejections,
				long elapsedNanos,
				Outcome outcome,
				String reason,
				List<String> participatingSpaces,
				boolean poseSensitive,
				int topologyCacheHits,
				int topologyCacheMisses) {
			this(candidates, clusters, selected, visitedNodes, boundarySeeds,
					rankedCandidates, testedCandidates, nodeBudgetExhausted,
					candidateBudgetExhausted, pathStateBudgetExhausted, rejections, elapsedNanos, outcome,
					reason, participatingSpaces, poseSensitive, topologyCacheHits,
					topologyCacheMisses, MultipathPortalDiagnostics.Snapshot.empty(), null, elapsedNanos, 0L,
					false);
		}

		/**
		 * Overload without the path-state budget flag, which is taken as not exhausted.
		 */
		public SearchResult(
				List<Candidate> candidates,
				List<Candidate> clusters,
				List<Candidate> selected,
				int visitedNodes,
				int boundarySeeds,
				int rankedCandidates,
				int testedCandidates,
				boolean nodeBudgetExhausted,
				boolean candidateBudgetExhausted,
				RejectionCounts rejections,
				long elapsedNanos,
				Outcome outcome,
				String reason,
				List<String> participatingSpaces,
				boolean poseSensitive,
				int topologyCacheHits,
				int topologyCacheMisses) {
			this(candidates, clusters, selected, visitedNodes, boundarySeeds,
					rankedCandidates, testedCandidates, nodeBudgetExhausted,
					candidateBudgetExhausted, false, rejections, elapsedNanos, outcome, reason,
					participatingSpaces, poseSensitive, topologyCacheHits, topologyCacheMisses,
					MultipathPortalDiagnostics.Snapshot.empty(), null, elapsedNanos, 0L, false);
		}

		/**
		 * Short overload: the ranked count reuses the boundary seed count and the
		 * outcome is derived from the reason.
		 */
		public SearchResult(
				List<Candidate> candidates,
				List<Candidate> clusters,
				List<Candidate> selected,
				int visitedNodes,
				int boundarySeeds,
				int testedCandidates,
				boolean nodeBudgetExhausted,
				long elapsedNanos,
				String reason) {
			// Only the reason "direct_route_clear" maps to DIRECT_ONLY. Every other reason is
			// reported as ROUTES_FOUND, even when the lists are empty.
			this(candidates, clusters, selected, visitedNodes, boundarySeeds, boundarySeeds,
					testedCandidates, nodeBudgetExhausted, false, false, RejectionCounts.none(), elapsedNanos,
					"direct_route_clear".equals(reason) ? Outcome.DIRECT_ONLY : Outcome.ROUTES_FOUND,
					reason, List.of(), false, 0, 0, MultipathPortalDiagnostics.Snapshot.empty(), null,
					elapsedNanos, 0L, false);
		}

		/**
		 * Copies the result with each route detached through the sanitizer. The geometry snapshot
		 * is always dropped, and every other field is carried over as is.
		 */
		public SearchResult detached(UnaryOperator<AcousticDomainKey> domainSanitizer) {
			return new SearchResult(
					this.candidates.stream().map(candidate -> candidate.detached(domainSanitizer)).toList(),
					this.clusters.stream().map(candidate -> candidate.detached(domainSanitizer)).toList(),
					this.selected.stream().map(candidate -> candidate.detached(domainSanitizer)).toList(),
					this.visitedNodes,
					this.boundarySeeds,
					this.rankedCandidates,
					this.testedCandidates,
					this.nodeBudgetExhausted,
					this.candidateBudgetExhausted,
					this.pathStateBudgetExhausted,
					this.rejections,
					this.elapsedNanos,
					this.outcome,
					this.reason,
					this.participatingSpaces,
					this.poseSensitive,
					this.topologyCacheHits,
					this.topologyCacheMisses,
					this.portalDiagnostics,
					null,
					this.listenerGeometryNanos,
					this.dynamicQualificationNanos,
					this.geometryReused,
					this.reflectionPrefixes);
		}

		/**
		 * Rekeys every route whose exterior evidence has a canonical aperture that matches an
		 * entry in the assignments. Only the selected list is deduplicated and passed through
		 * conserveOwnership. Rekeying can give two selected routes the same stable id, while
		 * candidates and clusters keep every entry. A null or empty map returns this instance
		 * unchanged.
		 */
		SearchResult withCanonicalApertureLineages(
				Map<String, CanonicalLineageAssignment> assignments) {
			if (assignments == null || assignments.isEmpty()) {
				return this;
			}
			Function<Candidate, Candidate> rekey = candidate -> {
				ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
				CanonicalApertureDescriptor descriptor = evidence == null
						? null
						: evidence.canonicalAperture();
				// Routes with no exterior evidence, or evidence with no canonical aperture, pass
				// through as they are.
				if (descriptor == null) {
					return candidate;
				}
				CanonicalLineageAssignment assignment = assignments.get(
						descriptor.structuralApertureId());
				return assignment == null
						? candidate
						: candidate.withCanonicalApertureLineage(assignment);
			};
			List<Candidate> effectiveSelected = conserveOwnership(uniqueEffectiveRoutes(this.selected
					.stream()
					.map(rekey)
					.toList()));
			return new SearchResult(
					this.candidates.stream().map(rekey).toList(),
					this.clusters.stream().map(rekey).toList(),
					effectiveSelected,
					this.visitedNodes,
					this.boundarySeeds,
					this.rankedCandidates,
					this.testedCandidates,
					this.nodeBudgetExhausted,
					this.candidateBudgetExhausted,
					this.pathStateBudgetExhausted,
					this.rejections,
					this.elapsedNanos,
					this.outcome,
					this.reason,
					this.participatingSpaces,
					this.poseSensitive,
					this.topologyCacheHits,
					this.topologyCacheMisses,
					this.portalDiagnostics.withCanonicalLineages(assignments),
					this.geometrySnapshot,
					this.listenerGeometryNanos,
					this.dynamicQualificationNanos,
					this.geometryReused,
					this.reflectionPrefixes);
		}

		/**
		 * Changes only the portal diagnostics. Routes and counters are shared with this instance.
		 */
		SearchResult withFiniteAuthority(MultipathPortalDiagnostics.FiniteAuthority value) {
			return new SearchResult(
					this.candidates, this.clusters, this.selected, this.visitedNodes,
					this.boundarySeeds, this.rankedCandidates, this.testedCandidates,
					this.nodeBudgetExhausted, this.candidateBudgetExhausted,
					this.pathStateBudgetExhausted, this.rejections, this.elapsedNanos,
					this.outcome, this.reason, this.participatingSpaces, this.poseSensitive,
					this.topologyCacheHits, this.topologyCacheMisses,
					this.portalDiagnostics.withFiniteAuthority(value),
					this.geometrySnapshot, this.listenerGeometryNanos,
					this.dynamicQualificationNanos, this.geometryReused,
					this.reflectionPrefixes);
		}

		/**
		 * Collapses routes sharing a stable id to one representative each, then orders the
		 * survivors by preference. Null entries are skipped, and a null stable id is keyed as the
		 * empty string, so all id-less routes fold into a single representative. A null or empty
		 * input gives an empty list.
		 */
		static List<Candidate> uniqueEffectiveRoutes(List<Candidate> routes) {
			if (routes == null || routes.isEmpty()) {
				return List.of();
			}
			TreeMap<String, Candidate> representatives = new TreeMap<>();
			for (Candidate candidate : routes) {
				if (candidate == null) {
					continue;
				}
				String routeId = candidate.stableId() == null ? "" : candidate.stableId();
				Candidate existing = representatives.get(routeId);
				// A later candidate replaces the kept one only when it compares strictly lower, so
				// on a full tie the first one seen stays.
				if (existing == null
						|| compareEffectiveRoutePreference(candidate, existing) < 0) {
					representatives.put(routeId, candidate);
				}
			}
			// The TreeMap gives a fixed iteration order, but the final order comes from the
			// preference sort, so the most preferred route is first.
			return representatives.values().stream()
				.sorted(SearchResult::compareEffectiveRoutePreference)
				.toList();
		}

		/**
		 * Negative means the first route is preferred. Higher score wins, then higher raw
		 * amplitude, shorter route, smaller excess length, larger opening area and larger
		 * bottleneck area. The ids and positions after that only break exact ties, so the order
		 * stays deterministic. localCell and the vectors must be non-null, or this throws.
		 */
		private static int compareEffectiveRoutePreference(
				Candidate first,
				Candidate second) {
			int comparison = Double.compare(second.score(), first.score());
			if (comparison != 0) return comparison;
			comparison = Double.compare(second.rawAmplitude(), first.rawAmplitude());
			if (comparison != 0) return comparison;
			comparison = Double.compare(first.routeLength(), second.routeLength());
			if (comparison != 0) return comparison;
			comparison = Double.compare(first.excessLength(), second.excessLength());
			if (comparison != 0) return comparison;
			comparison = Double.compare(second.openingArea(), first.openingArea());
			if (comparison != 0) return comparison;
			comparison = Double.compare(second.bottleneckArea(), first.bottleneckArea());
			if (comparison != 0) return comparison;
			comparison = nullSafe(first.geometryId()).compareTo(nullSafe(second.geometryId()));
			if (comparison != 0) return comparison;
			comparison = nullSafe(first.acousticSpaceId()).compareTo(nullSafe(second.acousticSpaceId()));
			if (comparison != 0) return comparison;
			comparison = Long.compare(first.localCell().asLong(), second.localCell().asLong());
			if (comparison != 0) return comparison;
			comparison = compareVector(first.localPosition(), second.localPosition());
			if (comparison != 0) return comparison;
			comparison = compareVector(first.arrivalPosition(), second.arrivalPosition());
			if (comparison != 0) return comparison;
			comparison = compareVector(first.arrivalDirection(), second.arrivalDirection());
			if (comparison != 0) return comparison;
			comparison = compareVector(first.localNormal(), second.localNormal());
			if (comparison != 0) return comparison;
			// The stable id comes last. Inside uniqueEffectiveRoutes both sides have the same id,
			// so there this step can only give zero.
			return nullSafe(first.stableId()).compareTo(nullSafe(second.stableId()));
		}

		private static int compareVector(Vec3 first, Vec3 second) {
			int comparison = Double.compare(first.x, second.x);
			if (comparison != 0) return comparison;
			comparison = Double.compare(first.y, second.y);
			if (comparison != 0) return comparison;
			return Double.compare(first.z, second.z);
		}

		private static String nullSafe(@Nullable String value) {
			return value == null ? "" : value;
		}

		/**
		 * Both timing arguments start from the same elapsed value. Each is clamped to zero or
		 * more, one here and one in the compact constructor, and the reason is the outcome's code.
		 */
		static SearchResult empty(long elapsedNanos, Outcome outcome) {
			return new SearchResult(List.of(), List.of(), List.of(), 0, 0, 0, 0, false, false, false,
					RejectionCounts.none(), Math.max(0L, elapsedNanos), outcome, outcome.code(),
					List.of(), false, 0, 0, MultipathPortalDiagnostics.Snapshot.empty(), null, elapsedNanos, 0L,
					false);
		}

		/**
		 * Builds a result that carries only the graph. Visited nodes equals the node count,
		 * participating spaces are the graph's distinct space ids in sorted order, and the outcome
		 * is always NO_PORTAL. A null graph is treated as empty, and timings are zero.
		 */
		static SearchResult topologyOnly(
				PhysicalGraphSnapshot physicalGraph,
				boolean nodeBudgetExhausted,
				boolean candidateBudgetExhausted,
				boolean pathStateBudgetExhausted) {
			PhysicalGraphSnapshot graph = physicalGraph == null
					? PhysicalGraphSnapshot.empty()
					: physicalGraph;
			List<String> spaces = graph.nodes().stream()
				.map(PhysicalNodeSnapshot::acousticSpaceId)
				.distinct()
				.sorted()
				.toList();
			GeometrySnapshot geometry = new GeometrySnapshot(
					List.of(),
					Map.of(),
					graph.nodes().size(),
					0,
					nodeBudgetExhausted,
					pathStateBudgetExhausted,
					RejectionCounts.none(),
					spaces,
					false,
					0,
					0,
					MultipathPortalDiagnostics.Snapshot.empty(),
					0L,
					graph);
			return new SearchResult(
					List.of(), List.of(), List.of(), graph.nodes().size(), 0, 0,
					0, nodeBudgetExhausted, candidateBudgetExhausted,
					pathStateBudgetExhausted, RejectionCounts.none(), 0L, Outcome.NO_PORTAL,
					"topology_only", spaces, false, 0, 0,
					MultipathPortalDiagnostics.Snapshot.empty(), geometry, 0L, 0L, false);
		}

		/**
		 * "direct_route_clear" maps to DIRECT_ONLY. Any other reason, including null, maps to
		 * NO_VALID_ROUTE.
		 */
		static SearchResult empty(long elapsedNanos, String reason) {
			Outcome outcome = "direct_route_clear".equals(reason)
					? Outcome.DIRECT_ONLY
					: Outcome.NO_VALID_ROUTE;
			return new SearchResult(List.of(), List.of(), List.of(), 0, 0, 0, 0, false, false, false,
					RejectionCounts.none(), Math.max(0L, elapsedNanos), outcome, reason, List.of(), false, 0, 0,
					MultipathPortalDiagnostics.Snapshot.empty(), null, elapsedNanos, 0L, false);
		}

		/**
		 * Adds expanded nodes but caps the total at the limit, and marks the node budget exhausted
		 * once the cap is reached. For example, 90 visited plus 20 additional with a limit of 100
		 * gives 100 and sets the flag. A negative addition counts as zero. A negative limit counts
		 * as zero, which forces visited to 0 and sets the flag.
		 */
		SearchResult withAdditionalExpandedNodes(int additional, int totalLimit) {
			int visited = Math.min(Math.max(0, totalLimit), this.visitedNodes + Math.max(0, additional));
			return new SearchResult(
					this.candidates, this.clusters, this.selected, visited, this.boundarySeeds,
					this.rankedCandidates, this.testedCandidates,
					this.nodeBudgetExhausted || visited >= Math.max(0, totalLimit),
					this.candidateBudgetExhausted,
					this.pathStateBudgetExhausted,
					this.rejections, this.elapsedNanos, this.outcome, this.reason,
					this.participatingSpaces, this.poseSensitive, this.topologyCacheHits,
					this.topologyCacheMisses, this.portalDiagnostics, this.geometrySnapshot,
					this.listenerGeometryNanos, this.dynamicQualificationNanos,
					this.geometryReused, this.reflectionPrefixes);
		}

		/**
		 * A null value keeps the current reason, so this can only replace the reason and never
		 * clear it.
		 */
		SearchResult withReason(String value) {
			return new SearchResult(
					this.candidates, this.clusters, this.selected, this.visitedNodes,
					this.boundarySeeds, this.rankedCandidates, this.testedCandidates,
					this.nodeBudgetExhausted, this.candidateBudgetExhausted,
					this.pathStateBudgetExhausted,
					this.rejections, this.elapsedNanos, this.outcome, value == null ? this.reason : value,
					this.participatingSpaces, this.poseSensitive, this.topologyCacheHits,
					this.topologyCacheMisses, this.portalDiagnostics, this.geometrySnapshot,
					this.listenerGeometryNanos, this.dynamicQualificationNanos,
					this.geometryReused, this.reflectionPrefixes);
		}

		/**
		 * The prefixes are copied by the compact constructor, so the list must be non-null.
		 */
		SearchResult withReflectionPrefixes(List<ReceivingReflectionPrefix> values) {
			return new SearchResult(
					this.candidates, this.clusters, this.selected, this.visitedNodes,
					this.boundarySeeds, this.rankedCandidates, this.testedCandidates,
					this.nodeBudgetExhausted, this.candidateBudgetExhausted,
					this.pathStateBudgetExhausted, this.rejections, this.elapsedNanos,
					this.outcome, this.reason, this.participatingSpaces,
					this.poseSensitive, this.topologyCacheHits, this.topologyCacheMisses,
					this.portalDiagnostics, this.geometrySnapshot, this.listenerGeometryNanos,
					this.dynamicQualificationNanos, this.geometryReused,
					values);
		}
	}

    private record TargetedPath(TargetedPathState state, double length, int bends,
                                List<String> participatingSpaces, List<RouteThroat> routeThroats,
                                double bottleneckArea, int expandedNodes,
                                List<ListenerAudibleImage.PathWaypoint> presentationWaypoints,
                                int requiredPresentationWaypoints,
                                boolean presentationWaypointsComplete,
                                long pathSignature) {
        /**
         * The lists are copied so the record stays immutable, so callers that share a TargetedPath
         * cannot see later changes to the source lists.
         */
        private TargetedPath {
            participatingSpaces = List.copyOf(participatingSpaces);
            routeThroats = List.copyOf(routeThroats);
            presentationWaypoints = List.copyOf(presentationWaypoints);
        }

        private static TargetedPath found(List<TargetedNode> nodes, int terminal, int expandedNodes) {
            TargetedNode last = nodes.get(terminal);
            LinkedHashSet<String> spaces = new LinkedHashSet<>();
            ArrayList<RouteThroat> throats = new ArrayList<>();
            ArrayList<Integer> chain = new ArrayList<>();
            // The walk runs from the terminal node back to the root through parent indices and
            // stops at a negative parent. The root must therefore carry a negative parentIndex, or
            // the loop never ends.
            for (int current = terminal; current >= 0; current = nodes.get(current).parentIndex()) {
                chain.add(current);
                spaces.add(nodes.get(current).ref().space().acousticId());
                RouteThroat throat = nodes.get(current).incomingThroat();
                if (throat != null) throats.add(throat);
            }
            // Both lists were built from terminal to root, so they are reversed here into
            // listener-to-mouth order. The throat list is shorter than the chain because the root
            // has no incoming throat.
            Collections.reverse(chain);
            Collections.reverse(throats);

            ArrayList<ListenerAudibleImage.PathWaypoint> required = new ArrayList<>();
            for (int index = 0; index < chain.size(); index++) {
                TargetedNode node = nodes.get(chain.get(index));
                // The first node in the chain is the listener's own cell and always produces the
                // anchor waypoint.
                if (index == 0) {
                    appendListenerWaypoint(required, nodeWaypoint(node,
                            ListenerAudibleImage.PathWaypoint.Kind.LISTENER_ANCHOR,
                            ":listener"));
                } else {
                    TargetedNode previous = nodes.get(chain.get(index - 1));
                    boolean terminalNode = index == chain.size() - 1;
                    // A transition is either a change of acoustic space between consecutive nodes
                    // or the terminal node itself. The mouth therefore always gets a transition
                    // waypoint when its throat and face are usable.
                    boolean transition =
                            !previous.ref().space().acousticId().equals(node.ref().space().acousticId())
                                    || terminalNode;
                    if (transition && node.incomingThroat() != null
                            && finite(node.incomingWorldFace())) {
                        RouteThroat throat = node.incomingThroat();
                        appendListenerWaypoint(required, new ListenerAudibleImage.PathWaypoint(
                                throat.stableId() + (terminalNode ? ":mouth_transition" : ":transition"),
                                throat.acousticSpaceId(), node.incomingWorldFace(),
                                throat.localPosition(),
                                ListenerAudibleImage.PathWaypoint.Kind.TRANSITION));
                    }
                    // The last node gets a MOUTH_SIDE waypoint after any transition waypoint for
                    // its throat.
                    if (terminalNode) {
                        appendListenerWaypoint(required, nodeWaypoint(node,
                                ListenerAudibleImage.PathWaypoint.Kind.MOUTH_SIDE,
                                ":mouth_side"));
                    } else {
                        TargetedNode next = nodes.get(chain.get(index + 1));
                        // A turn is a change of travel direction between this node and the next.
                        // When a node is both a turn and a space change, only the TURN waypoint is
                        // emitted here, with suffix ":turn".
                        boolean turn = node.directionOrdinal() != next.directionOrdinal();
                        if (turn || transition) {
                            appendListenerWaypoint(required, nodeWaypoint(node,
                                    turn ? ListenerAudibleImage.PathWaypoint.Kind.TURN
                                            : ListenerAudibleImage.PathWaypoint.Kind.TRANSITION,
                                    turn ? ":turn" : ":space"));
                        }
                    }
                }
            }
            WaypointSelection selection = boundedListenerWaypoints(required);
            // With no throats on the route, for example when listener and target share a space,
            // the bottleneck is positive infinity rather than zero, so a min over paths is not
            // pulled to zero.
            double bottleneck = throats.stream()
                    .mapToDouble(RouteThroat::area)
                    .min()
                    .orElse(Double.POSITIVE_INFINITY);
            return new TargetedPath(TargetedPathState.FOUND, last.length(), last.bends(),
                    List.copyOf(spaces), List.copyOf(throats), bottleneck, expandedNodes,
                    selection.waypoints(), selection.requiredCount(),
                    selection.complete(), selection.pathSignature());
        }

        /**
         * Failure paths carry zero length, zero bottleneck and an incomplete, empty waypoint
         * selection with signature 0. Callers should check the state before reading these values.
         */
        private static TargetedPath disconnected(int expandedNodes) {
            return new TargetedPath(TargetedPathState.DISCONNECTED, 0.0D, 0, List.of(),
                    List.of(), 0.0D, expandedNodes, List.of(), 0, false, 0L);
        }

        private static TargetedPath incomplete(int expandedNodes) {
            return new TargetedPath(TargetedPathState.INCOMPLETE, 0.0D, 0, List.of(),
                    List.of(), 0.0D, expandedNodes, List.of(), 0, false, 0L);
        }
    }

    private static ListenerAudibleImage.PathWaypoint nodeWaypoint(TargetedNode node,
            ListenerAudibleImage.PathWaypoint.Kind kind, String suffix) {
        Vec3 local = Vec3.atLowerCornerOf(node.ref().pos()).add(node.component().centroid());
        return new ListenerAudibleImage.PathWaypoint(
                targetedStableKey(node.key()) + suffix,
                node.ref().space().acousticId(), node.worldCenter(), local, kind);
    }

    private static void appendListenerWaypoint(
            List<ListenerAudibleImage.PathWaypoint> values,
            ListenerAudibleImage.PathWaypoint waypoint) {
        // Null waypoints and those with a non-finite world position are dropped silently, so every
        // stored waypoint has a usable world position.
        if (waypoint == null || !finite(waypoint.worldPosition())) return;
        // Two waypoints of the same kind within 1e-5 blocks of each other (squared distance
        // compared to about 1e-10) collapse into one, so that repeated cells and faces along a
        // straight run do not inflate the waypoint count. A waypoint of a different kind at the
        // same spot is still kept.
        if (!values.isEmpty()) {
            ListenerAudibleImage.PathWaypoint previous = values.getLast();
            if (previous.worldPosition().distanceToSqr(waypoint.worldPosition()) <=
                    1.0000000000000002e-10
                    && previous.kind() == waypoint.kind()) {
                return;
            }
        }
        values.add(waypoint);
    }

    /*
     * At most 16 waypoints are kept: the first, the next fourteen and the last.
     * The signature and required count always cover the full list.
     */
    private static WaypointSelection boundedListenerWaypoints(
            List<ListenerAudibleImage.PathWaypoint> requiredValues) {
        // Null entries are removed before hashing and counting, so requiredCount is the number of
        // non-null waypoints.
        List<ListenerAudibleImage.PathWaypoint> required = requiredValues == null
                ? List.of() : requiredValues.stream().filter(Objects::nonNull).toList();
        // The signature is taken over the full list before truncation, so two paths that differ
        // only in dropped middle waypoints still get different signatures.
        long signature = listenerPathSignature(required);
        if (required.size() <= 16) {
            return new WaypointSelection(List.copyOf(required), required.size(),
                    true, signature);
        }
        ArrayList<ListenerAudibleImage.PathWaypoint> bounded =
                new ArrayList<>(16);
        bounded.add(required.getFirst());
        // The selection keeps indices 0 to 14 and then the last one. For 20 required waypoints it
        // keeps 0, 1 to 14 and 19, and drops 15 to 18.
        bounded.addAll(required.subList(
                1, 15));
        bounded.add(required.getLast());
        return new WaypointSelection(List.copyOf(bounded), required.size(), false,
                signature);
    }

    private static long listenerPathSignature(
            List<ListenerAudibleImage.PathWaypoint> waypoints) {
        // This is the FNV-1a 64-bit offset basis and prime, applied to each waypoint's key hash
        // and kind ordinal in order. The result therefore depends on waypoint order, and an empty
        // list hashes to the offset basis.
        long hash = 0xcbf29ce484222325L;
        for (ListenerAudibleImage.PathWaypoint waypoint : waypoints) {
            hash ^= waypoint.stableKey().hashCode();
            hash *= 0x100000001b3L;
            hash ^= waypoint.kind().ordinal();
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    private record EndpointRegionClassification(
            OwnershipDecision ownership, TargetedPath path, int expandedNodes,
            boolean budgetExhausted, boolean ambiguous,
            List<String> listenerTargetRegionIds, List<String> exteriorTargetRegionIds,
            String reason) {
        private EndpointRegionClassification {
            listenerTargetRegionIds = List.copyOf(listenerTargetRegionIds == null
                    ? List.of() : listenerTargetRegionIds);
            exteriorTargetRegionIds = List.copyOf(exteriorTargetRegionIds == null
                    ? List.of() : exteriorTargetRegionIds);
            // A null reason becomes "unknown". The check for "budget" below runs before this
            // normalisation and handles null separately.
            reason = reason == null ? "unknown" : reason;
            // Ownership is rebuilt with evidence taken from the already normalised fields, so the
            // decision always carries the same region ids and reason as this record. The ownership
            // argument must not be null.
            ownership = ownership.withEndpointEvidence(new EndpointEvidence(
                    listenerTargetRegionIds, exteriorTargetRegionIds, expandedNodes,
                    budgetExhausted, ambiguous, reason));
        }

        private static EndpointRegionClassification incomplete(String reason, int expanded,
                                                               double diagnosticDistance, boolean ambiguous) {
            return new EndpointRegionClassification(
                    OwnershipDecision.incomplete(diagnosticDistance, PhysicalListenerSide.UNKNOWN,
                            "topology_free_region_membership_incomplete", false),
                    TargetedPath.incomplete(expanded), expanded,
                    reason != null && reason.contains("budget"), ambiguous,
                    List.of(), List.of(), reason);
        }
    }

    /**
     * This is an immutable result of a geometry pass, apart from finiteStructure, which is set
     * only on the copy made by withFiniteStructure, and the volatile listenerPaths cache.
     */
    static final class GeometrySnapshot {
        private final List<PortalComponent> portals;
        private final Map<OpeningFaceKey, PortalComponent> portalsByFace;
        private final int visitedNodes;
        private final int boundarySeeds;
        private final boolean nodeBudgetExhausted;
        private final boolean pathStateBudgetExhausted;
        private final RejectionCounts rejections;
        private final List<String> traversedSpaces;
        private final boolean poseSensitive;
        private final int topologyCacheHits;
        private final int topologyCacheMisses;
        private final MultipathPortalDiagnostics.Snapshot portalDiagnostics;
        private final long geometryNanos;
        private final PhysicalGraphSnapshot physicalGraph;
        private FinitePortalStructure.Result finiteStructure;
        /**
         * The field is volatile so that a cache record written by one thread is seen whole by
         * readers without locking. The whole record is replaced rather than mutated.
         */
        private volatile CachedListenerPaths listenerPaths;

        private GeometrySnapshot(List<PortalComponent> portals,
                                 Map<OpeningFaceKey, PortalComponent> portalsByFace,
                                 int visitedNodes,
                                 int boundarySeeds,
                                 boolean nodeBudgetExhausted,
                                 boolean pathStateBudgetExhausted,
                                 RejectionCounts rejections,
                                 List<String> traversedSpaces,
                                 boolean poseSensitive,
                                 int topologyCacheHits,
                                 int topologyCacheMisses,
                                 MultipathPortalDiagnostics.Snapshot portalDiagnostics,
                                 long geometryNanos,
                                 PhysicalGraphSnapshot physicalGraph) {
            this.portals = List.copyOf(portals);
            this.portalsByFace = Map.copyOf(portalsByFace);
            this.visitedNodes = visitedNodes;
            this.boundarySeeds = boundarySeeds;
            this.nodeBudgetExhausted = nodeBudgetExhausted;
            this.pathStateBudgetExhausted = pathStateBudgetExhausted;
            this.rejections = rejections;
            this.traversedSpaces = List.copyOf(traversedSpaces);
            this.poseSensitive = poseSensitive;
            this.topologyCacheHits = topologyCacheHits;
            this.topologyCacheMisses = topologyCacheMisses;
            this.portalDiagnostics = portalDiagnostics;
            // Negative durations are clamped to zero.
            this.geometryNanos = Math.max(0L, geometryNanos);
            this.physicalGraph = physicalGraph == null ? PhysicalGraphSnapshot.empty() : physicalGraph;
        }

        List<PortalComponent> portals() {
            return portals;
        }

        Map<OpeningFaceKey, PortalComponent> portalsByFace() {
            return portalsByFace;
        }

        int visitedNodes() {
            return visitedNodes;
        }

        int boundarySeeds() {
            return boundarySeeds;
        }

        boolean nodeBudgetExhausted() {
            return nodeBudgetExhausted;
        }

        boolean pathStateBudgetExhausted() {
            return pathStateBudgetExhausted;
        }

        RejectionCounts rejections() {
            return rejections;
        }

        List<String> traversedSpaces() {
            return traversedSpaces;
        }

        boolean poseSensitive() {
            return poseSensitive;
        }

        int topologyCacheHits() {
            return topologyCacheHits;
        }

        int topologyCacheMisses() {
            return topologyCacheMisses;
        }

        MultipathPortalDiagnostics.Snapshot portalDiagnostics() {
            return portalDiagnostics;
        }

        long geometryNanos() {
            return geometryNanos;
        }

        PhysicalGraphSnapshot physicalGraph() {
            return physicalGraph;
        }

        FinitePortalStructure.Result finiteStructure() {
            return finiteStructure;
        }

        // Copy without block references, carrying the given finite structure.
        GeometrySnapshot withFiniteStructure(FinitePortalStructure.Result value) {
            // Each portal is rebuilt with a null block reference. The face index is rebuilt from
            // the compacted list so that it points at the same instances as portals.
            List<PortalComponent> compact = portals.stream()
                    .map(portal -> new PortalComponent(
                            portal.stableId(), null, portal.plane(), portal.localPosition(),
                            portal.worldPosition(), portal.localNormal(), portal.area(),
                            portal.listenerPathLength(), portal.listenerAnchorWorldPosition(),
                            portal.listenerAnchorLocalPosition(),
                            portal.representativeNodeIndex(), portal.minU(), portal.maxU(),
                            portal.minV(), portal.maxV(), portal.patches(),
                            portal.boundarySpaces(), portal.participatingSpaces(),
                            portal.pathLabel()))
                    .toList();
            GeometrySnapshot copy = new GeometrySnapshot(compact,
                    indexPortalsByFace(compact), visitedNodes, boundarySeeds,
                    nodeBudgetExhausted, pathStateBudgetExhausted, rejections,
                    traversedSpaces, poseSensitive, topologyCacheHits,
                    topologyCacheMisses, portalDiagnostics, geometryNanos, physicalGraph);
            // This is set after construction and only on this fresh copy, so the original snapshot
            // keeps its own value.
            copy.finiteStructure = value;
            return copy;
        }
    }

    private static final class Counter {
        private int apertureTopology;
        private int unboundedPortal;
        private int sourceVisibility;
        private int ownership;
        private int edgeAuthorization;
        private int edgeOutdoorEvidence;
        private int edgeMissingBlocker;
        private int edgeBlockerValidation;
        private int selection;
        private int portalRelevanceUnrelated;
        private int portalRelevanceListenerOpen;
        private int portalRelevanceEnclosureUnknown;
        private int listenerIngressCollapsed;

        private Counter() {
        }

        /**
         * A null count leaves every counter at zero.
         */
        private Counter(RejectionCounts counts) {
            if (counts == null) return;
            this.apertureTopology = counts.apertureTopology();
            this.unboundedPortal = counts.unboundedPortal();
            this.sourceVisibility = counts.sourceVisibility();
            this.ownership = counts.ownership();
            this.edgeAuthorization = counts.edgeAuthorization();
            this.edgeOutdoorEvidence = counts.edgeOutdoorEvidence();
            this.edgeMissingBlocker = counts.edgeMissingBlocker();
            this.edgeBlockerValidation = counts.edgeBlockerValidation();
            this.selection = counts.selection();
            this.portalRelevanceUnrelated = counts.portalRelevanceUnrelated();
            this.portalRelevanceListenerOpen = counts.portalRelevanceListenerOpen();
            this.portalRelevanceEnclosureUnknown = counts.portalRelevanceEnclosureUnknown();
            this.listenerIngressCollapsed = counts.listenerIngressCollapsed();
        }

        RejectionCounts snapshot() {
            return new RejectionCounts(apertureTopology, unboundedPortal, sourceVisibility,
                    ownership, edgeAuthorization, edgeOutdoorEvidence, edgeMissingBlocker,
                    edgeBlockerValidation, selection, portalRelevanceUnrelated,
                    portalRelevanceListenerOpen, portalRelevanceEnclosureUnknown,
                    listenerIngressCollapsed);
        }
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
		 * Normalises inputs so callers can pass null. The lists become immutable copies (empty
		 * when null), a negative node count is clamped to 0, and a missing reason becomes
		 * "unknown".
		 */
		EndpointEvidence
		{
			listenerTargetRegionIds = List.copyOf(listenerTargetRegionIds == null ? List.of() : listenerTargetRegionIds);
			exteriorTargetRegionIds = List.copyOf(exteriorTargetRegionIds == null ? List.of() : exteriorTargetRegionIds);
			nodesExpanded = Math.max(0, nodesExpanded);
			reason = reason == null ? "unknown" : reason;
		}

		/**
		 * Placeholder evidence for decisions that never ran the endpoint search.
		 */
		static EndpointEvidence empty() { return new EndpointEvidence(List.of(), List.of(), 0, false, false, "not_evaluated"); }
	}

    enum KnownPhysicalStatus {
        NONE, AUTHORITATIVE, STRUCTURALLY_VALID_DORMANT,
        STRUCTURALLY_VALID_UNFUNDED, PROVISIONAL, REVALIDATION_REQUIRED, HARD_INVALID
    }

    public record PhysicalInventoryFirstFailure(
            String entryKey, String physicalStructuralApertureId, String validationState,
            String reason, int collarReferenceCount, int validatedReferenceCount,
            String kind, @Nullable String exceptionClass,
            @Nullable String expectedDomain, @Nullable String actualDomain,
            @Nullable Integer collarIndex,
            @Nullable String originCutFaceKey, @Nullable String originSampleSide,
            @Nullable Boolean originCenterSample, @Nullable String originNeighborDirection,
            @Nullable String expectedAcousticSpaceId, @Nullable BlockPos expectedLocalBlock,
            @Nullable Vec3 projectedWorldSample, @Nullable String actualAcousticSpaceId,
            @Nullable BlockPos actualLocalBlock, @Nullable Long expectedTopologyFingerprint,
            @Nullable Long actualTopologyFingerprint, @Nullable Integer mouthWitnessIndex,
            @Nullable String mouthWitnessTransitionId, @Nullable String mouthWitnessFaceId,
            @Nullable String expectedListenerSideId, @Nullable String expectedExteriorSideId,
            @Nullable Integer expectedListenerComponentId,
            @Nullable Integer expectedExteriorComponentId,
            @Nullable Integer actualComponentId, @Nullable String mouthMismatchKind
    ) {
        /**
         * Null text fields fall back to fixed labels, and negative reference counts are clamped to
         * zero. A missing validation state reads as "hard_invalid".
         */
        public PhysicalInventoryFirstFailure {
            entryKey = entryKey == null ? "unknown" : entryKey;
            physicalStructuralApertureId = physicalStructuralApertureId == null
                    ? "unknown" : physicalStructuralApertureId;
            validationState = validationState == null ? "hard_invalid" : validationState;
            reason = reason == null ? "unknown" : reason;
            collarReferenceCount = Math.max(0, collarReferenceCount);
            validatedReferenceCount = Math.max(0, validatedReferenceCount);
            kind = kind == null ? "collar_unavailable" : kind;
        }
    }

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
		/**
		 * Endpoint evidence is never null after construction. A null argument is replaced by the
		 * empty evidence.
		 */
		OwnershipDecision
		{
			endpointEvidence = endpointEvidence == null ? EndpointEvidence.empty() : endpointEvidence;
		}

		/**
		 * Returns a copy with only the evidence replaced. The decision itself is immutable.
		 */
		OwnershipDecision withEndpointEvidence(EndpointEvidence evidence)
		{
			return new OwnershipDecision(state, ownership, reason, authority, signedListenerDistance, listenerSide,
				sideAuthority, genericEnclosureFallbackUsed, evidence);
		}

		/**
		 * Short form for callers with no listener-side data. The distance is NaN and the side and
		 * authority are UNKNOWN/"unknown".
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
		 * Adapts an older relevance result into a VALID decision and carries over its ownership,
		 * reason and authority. The relevance's eligible flag and route id are not carried over.
		 */
		static OwnershipDecision legacy(ExteriorRelevance relevance)
		{
			return valid(relevance.ownership(), relevance.reason(), relevance.ownershipAuthority());
		}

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
			// INCOMPLETE and HARD_INVALID decisions never carry an ownership, reason or authority.
			// Only the listener-side fields survive.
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

		static OwnershipDecision dormant(
			double signedListenerDistance,
			String sideAuthority,
			String reason)
		{
			// A dormant decision always reports the listener as OUTSIDE and never sets the generic
			// fallback flag. It keeps the reason but has no ownership.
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
		/**
		 * Null sets become empty, and every set is an immutable copy, so later changes to the
		 * caller's set are not seen here. Null side, authority, evidence and invalidation reason
		 * get the same defaults that none() uses.
		 */
		KnownPhysicalQualification
		{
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
		 * Result when the inventory has nothing to check. No search ran, so the counts are zero
		 * and the distance is NaN.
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
			// Elapsed time is clamped to be non-negative in every factory. A clock read out of
			// order therefore shows 0 rather than a negative duration.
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
			// Dormant and unfunded results drop the provisional and revalidation sets. Only the
			// valid and endpoint-exit lineages are reported.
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
			// The shorter overload has no decision and no lineage sets. It reuses the reason as
			// the invalidation reason and marks the mouth topology as not invalidated.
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
			// A hard-invalid result never carries a search result or provisional route ids, even
			// if a search was done.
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
		 * The helpers below supply the same defaults as none() when no ownership decision is
		 * available.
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
			// A missing decision counts as no generic fallback.
			return decision != null && decision.genericEnclosureFallbackUsed();
		}

		private static EndpointEvidence endpointEvidence(@Nullable OwnershipDecision decision)
		{
			return decision == null ? EndpointEvidence.empty() : decision.endpointEvidence();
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
			variants = List.copyOf(variants);
			rawPortalIds = List.copyOf(rawPortalIds);
			rawRouteVariantIds = List.copyOf(rawRouteVariantIds);
		}

		private static CanonicalExteriorWork legacy(
			ExteriorPortalWork work,
			ExteriorRelevance relevance,
			String reason)
		{
			// The set keeps insertion order and removes duplicates. The exterior portal comes
			// first, then route portals it has not already seen.
			LinkedHashSet<String> rawIds = new LinkedHashSet<>();
			rawIds.add(work.portal().stableId());
			work.routePortals().stream().map(PortalComponent::stableId).forEach(rawIds::add);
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

	private record PhysicalMouthOwnerResolution(
		@Nullable QualifiedExteriorWork owner,
		String reason)
	{
		/**
		 * Available only when some variant was accepted as the owner. Otherwise the reason
		 * explains why there is none.
		 */
		private boolean available()
		{
			return this.owner != null;
		}
	}

    private record PhysicalSurfaceBounds(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        /**
         * The patch's axis coordinate becomes a zero-thickness extent on that axis. The u and v
         * ranges fill the other two axes, in the same axis order that PortalPatch.from uses.
         */
        private static PhysicalSurfaceBounds from(PhysicalMouthDescriptor.Patch patch) {
            return switch (patch.axis()) {
                case X -> new PhysicalSurfaceBounds(patch.coordinate(), patch.coordinate(), patch.minU(), patch.maxU(), patch.minV(), patch.maxV());
                case Y -> new PhysicalSurfaceBounds(patch.minU(), patch.maxU(), patch.coordinate(), patch.coordinate(), patch.minV(), patch.maxV());
                case Z -> new PhysicalSurfaceBounds(patch.minU(), patch.maxU(), patch.minV(), patch.maxV(), patch.coordinate(), patch.coordinate());
            };
        }
    }

    private record PhysicalFamilyKey(String domainAuthority, String acousticSpaceId) {}

    private static final class CanonicalEvidenceClaims {
        private final Map<String, LinkedHashSet<String>> groupsByPortalId = new HashMap<>();

        /**
         * Each claim records the pair's two mouths and, for every variant, its outer portal and
         * its last route portal. These are the two ids that classify() later looks up.
         */
        private void claim(String groupId, MouthPair pair, List<ExteriorPortalWork> variants) {
            claimPortal(pair.first().stableId(), groupId);
            claimPortal(pair.second().stableId(), groupId);
            for (ExteriorPortalWork variant : variants) {
                claimPortal(variant.portal().stableId(), groupId);
                // getLast() throws on an empty list, so every variant must carry at least one
                // route portal.
                claimPortal(variant.routePortals().getLast().stableId(), groupId);
            }
        }

        private void claimPortal(String portalId, String groupId) {
            groupsByPortalId.computeIfAbsent(portalId, ignored -> new LinkedHashSet<>()).add(groupId);
        }

        /**
         * A work item is checked through its outer portal and its arrival portal, which is the
         * last route portal. One claiming group means the item is uniquely claimed; two or more
         * means it is ambiguous.
         */
        private CanonicalClaimDecision classify(ExteriorPortalWork work) {
            LinkedHashSet<String> claimedBy = new LinkedHashSet<>();
            Set<String> outerClaims = groupsByPortalId.get(work.portal().stableId());
            if (outerClaims != null) claimedBy.addAll(outerClaims);
            // This lookup assumes routePortals is non-empty; an empty list throws here.
            Set<String> arrivalClaims = groupsByPortalId.get(work.routePortals().getLast().stableId());
            if (arrivalClaims != null) claimedBy.addAll(arrivalClaims);
            if (claimedBy.isEmpty()) return CanonicalClaimDecision.UNCLAIMED;
            return claimedBy.size() == 1 ? CanonicalClaimDecision.UNIQUELY_CLAIMED : CanonicalClaimDecision.SHARED_AMBIGUOUS;
        }
    }

    private record PortalPatch(double minU, double maxU, double minV, double maxV) {
        // Maps the block position onto the (u, v) axes of the face plane before adding the patch extent.
        static PortalPatch from(BlockPos pos, Direction face, CollisionShapeTopology.FacePatch patch) {
            double offsetU = switch (face.getAxis()) {
                case X -> pos.getY();
                case Y, Z -> pos.getX();
            };
            double offsetV = switch (face.getAxis()) {
                case X, Y -> pos.getZ();
                case Z -> pos.getY();
            };
            return new PortalPatch(
                    offsetU + patch.minU(), offsetU + patch.maxU(),
                    offsetV + patch.minV(), offsetV + patch.maxV()
            );
        }

        /**
         * Bounds are widened by 0.0001 so that points on a shared edge, or points off by float
         * rounding, still count as inside.
         */
        boolean contains(double u, double v) {
            return u >= minU - 0.0001 && u <= maxU + 0.0001
                    && v >= minV - 0.0001 && v <= maxV + 0.0001;
        }

        double area() {
            return Math.max(0.0, maxU - minU) * Math.max(0.0, maxV - minV);
        }

        double centerU() {
            return (minU + maxU) * 0.5;
        }

        double centerV() {
            return (minV + maxV) * 0.5;
        }

        /**
         * Patches are connected when they overlap with positive length along one axis and at least
         * touch along the other. Two squares sharing an edge count as connected, but squares
         * meeting only at a corner do not, because neither overlap is positive.
         */
        boolean connected(PortalPatch other) {
            double overlapU = Math.min(maxU, other.maxU) - Math.max(minU, other.minU);
            double overlapV = Math.min(maxV, other.maxV) - Math.max(minV, other.minV);
            return (overlapU >= -0.0001 && overlapV > 0.0001)
                    || (overlapV >= -0.0001 && overlapU > 0.0001);
        }

        /**
         * Unlike connected(), this requires positive overlap on both axes, so patches that only
         * share an edge do not overlap.
         */
        boolean overlaps(PortalPatch other) {
            return Math.min(maxU, other.maxU) - Math.max(minU, other.minU) > 0.0001
                    && Math.min(maxV, other.maxV) - Math.max(minV, other.minV) > 0.0001;
        }
    }

    private record RouteSetChoice(
            List<Candidate> routes,
            boolean recoveryAware,
            double nonDuplicatedRecovery,
            double crossingRecovery,
            double independentUtility,
            double totalScore,
            String stableKey
    ) {
        /**
         * A sample reached by several routes counts once, at its largest recoverable ownership, so
         * overlapping routes do not add up. For example, routes recovering sample 3 at 0.4 and 0.7
         * give 0.7, not 1.1. Non-finite or negative scores count as zero.
         */
        static RouteSetChoice of(List<Candidate> routes, boolean recoveryAware) {
            Map<Integer, Double> recovered = new HashMap<>();
            Map<Integer, Double> crossing = new HashMap<>();
            double independent = 0.0;
            double score = 0.0;
            for (Candidate candidate : routes) {
                score += Double.isFinite(candidate.score()) ? Math.max(0.0, candidate.score()) : 0.0;
                // Only routes with no sample recoveries add to independent utility. Routes that
                // recover samples are measured through the union instead.
                if (candidate.sampleRecoveries().isEmpty()) {
                    independent += Double.isFinite(candidate.score()) ? Math.max(0.0, candidate.score()) : 0.0;
                }
                for (SampleRecovery recovery : candidate.sampleRecoveries()) {
                    recovered.merge(recovery.sampleIndex(), recovery.recoverableOwnership(), Math::max);
                    if (recovery.portalCrossing()) {
                        crossing.merge(recovery.sampleIndex(), recovery.recoverableOwnership(), Math::max);
                    }
                }
            }
            double union = recovered.values().stream().mapToDouble(Double::doubleValue).sum();
            double crossingUnion = crossing.values().stream().mapToDouble(Double::doubleValue).sum();
            // The key is built from sorted ids, so the same routes in a different order produce
            // the same key.
            String key = routes.stream().map(Candidate::stableId).sorted().collect(Collectors.joining("|"));
            return new RouteSetChoice(List.copyOf(routes), recoveryAware, union, crossingUnion, independent, score, key);
        }

        boolean betterThan(@Nullable RouteSetChoice other) {
            if (other == null) return true;
            // Selection order when both sets track recovery: non-duplicated recovery first, then
            // independent utility, then fewer routes, then crossing recovery, then total score,
            // and finally the lexicographically smaller stable key. Each double comparison uses a
            // 1.0e-12 band so near-equal values fall through to the next rule.
            if (recoveryAware && nonDuplicatedRecovery > other.nonDuplicatedRecovery + 1.0e-12) return true;
            if (recoveryAware && nonDuplicatedRecovery + 1.0e-12 < other.nonDuplicatedRecovery) return false;
            if (recoveryAware && independentUtility > other.independentUtility + 1.0e-12) return true;
            if (recoveryAware && independentUtility + 1.0e-12 < other.independentUtility) return false;
            if (recoveryAware && routes.size() < other.routes.size()) return true;
            if (recoveryAware && routes.size() > other.routes.size()) return false;
            if (recoveryAware && crossingRecovery > other.crossingRecovery + 1.0e-12) return true;
            if (recoveryAware && crossingRecovery + 1.0e-12 < other.crossingRecovery) return false;
            if (totalScore > other.totalScore + 1.0e-12) return true;
            if (totalScore + 1.0e-12 < other.totalScore) return false;
            // The last tie-breaker makes the choice deterministic. Two sets with the same routes
            // share a key, so neither is better than the other.
            return stableKey.compareTo(other.stableKey) < 0;
        }
    }

    private record CollisionBlockKey(String acousticSpaceId, BlockPos blockPos) {}

    private record ObstructionBoundaryKey(String seedComponentId, long originX, long originY, long originZ) {}

    enum BoundaryWorkExhaustionReason {
        PAIR_MATERIALIZATION,
        BOUNDARY_REQUEST,
        OBSTRUCTION_TRAVERSAL,
        VISITED_COMPONENT,
        RAW_FEATURE_RANK,
        EXACT_BEND_EVALUATION,
        OCCUPANCY_TEST,
        SEGMENT_VALIDATION,
        DEADLINE
    }

    /**
     * These are plain mutable counters with no synchronization, so each instance must be updated
     * from a single thread at a time.
     */
    static final class QualificationWorkStats {
        long collisionShapeDecompositions;
        long obstructionTraversals;
        long obstructionBoundaryCacheHits;
        long completeBoundaryAliasHits;
        long uniqueBoundaryCandidateRequests;
        long duplicateBoundaryCandidateRequests;
        long rawBoundaryFeaturesGenerated;
        long rawBoundaryFeaturesRanked;
        long boundaryFeaturesRanked;
        long exactBendEvaluations;
        long occupancyTests;
        long segmentValidations;
        long fullSegmentValidationPairs;
        long pairsMaterialized;
        long pairMaterializationAttempts;
        long uniqueBoundaryRequestsStarted;
        long uniqueBoundaryRequestsSkippedByPairLimit;
        long uniqueBoundaryRequestsSkippedByQualificationLimit;
        long completedBoundaryCandidates;
        long portalsProbedForBoundaryWork;
        long emptyPairsMaterialized;
        long incompleteTraversalsDiscarded;
        long boundaryWorkBudgetExhaustions;
        long boundaryDeadlineExhaustions;
        long boundaryWorkNotTestedPairs;
        long deferredPairsNeverMaterialized;
        int maximumPreliminaryFeatureCollectionSize;
        int maximumFinalCandidateCollectionSize;
        @Nullable BoundaryWorkExhaustionReason exhaustionReason;
        int exhaustionUsed;
        int exhaustionLimit;
    }

    private static final class BoundaryWorkCache {
        private final Map<CollisionBlockKey, List<CollisionComponent>> collisionByBlock = new HashMap<>();
        private final Map<ObstructionBoundaryKey, ObstructionBoundary> localBoundaries = new HashMap<>();
        private final Map<String, ObstructionBoundary> completeBoundaryByComponent = new HashMap<>();
        private final QualificationWorkStats stats;
        private final BoundaryQualificationBudget workBudget;

        private BoundaryWorkCache(QualificationWorkStats stats, BoundaryQualificationBudget workBudget) {
            this.stats = stats;
            this.workBudget = workBudget;
        }

        /**
         * Decompositions are cached per acoustic space and block position; the counter counts only
         * cache misses.
         */
        private List<CollisionComponent> collisionComponents(AcousticBlockRef ref) {
            CollisionBlockKey key = new CollisionBlockKey(ref.space().acousticId(), ref.pos());
            List<CollisionComponent> cached = collisionByBlock.get(key);
            if (cached != null) {
                return cached;
            }
            List<CollisionComponent> components = collisionComponentsUncached(ref);
            collisionByBlock.put(key, components);
            stats.collisionShapeDecompositions++;
            return components;
        }

        /**
         * Checks the cache before building a block ref, so a hit avoids allocating one.
         */
        private List<CollisionComponent> collisionComponents(AcousticBlockRef spaceRef, BlockPos pos) {
            CollisionBlockKey key = new CollisionBlockKey(spaceRef.space().acousticId(), pos);
            List<CollisionComponent> cached = collisionByBlock.get(key);
            if (cached != null) {
                return cached;
            }
            return collisionComponents(new AcousticBlockRef(spaceRef.space(), pos));
        }

        /**
         * Discover the connected obstruction around the blocker with a bounded traversal from the
         * traversal origin, then generate exterior bend features around each visited component.
         */
        @Nullable
        private ObstructionBoundary resolveBoundary(Request request, Vec3 emitter, Vec3 worldTarget,
                BlockerEvidence blocker, MultipathPortalDiagnostics.Collector diagnostics) {
            AcousticScene scene = request.scene();
            Vec3 localEmitter;
            Vec3 localTarget;
            // Conversion failures and null results both mean the points cannot be placed in the
            // blocker's space, so no boundary is produced.
            try {
                localEmitter = scene.toLocalPosition(blocker.ref(), emitter);
                localTarget = scene.toLocalPosition(blocker.ref(), worldTarget);
            } catch (Throwable ignored) {
                return null;
            }
            if (localEmitter == null || localTarget == null) {
                return null;
            }
            List<CollisionComponent> seedComponents = collisionComponents(blocker.ref());
            if (seedComponents.isEmpty()) {
                return null;
            }
            Vec3 seedPoint = null;
            if (blocker.worldHitPosition() != null) {
                try {
                    seedPoint = scene.toLocalPosition(blocker.ref(), blocker.worldHitPosition());
                } catch (Throwable ignored) {
                    seedPoint = null;
                }
            }
            Vec3 hitPoint = seedPoint;
            // The seed is the component nearest the recorded hit point, or, without one, nearest
            // the emitter-to-target segment; stable id breaks distance ties.
            CollisionComponent seed = seedComponents.stream()
                    .min(Comparator.comparingDouble((CollisionComponent collision) -> hitPoint == null
                                    ? distanceAabbToSegment(collision.box(), localEmitter, localTarget)
                                    : pointToAabbDistance(hitPoint, collision.box()))
                            .thenComparing(CollisionComponent::stableId))
                    .orElse(null);
            if (seed == null) {
                return null;
            }
                        // Without a hit point, traversal starts from the seed box point closest to
                        // the emitter.
                        Vec3 traversalOrigin = seedPoint == null ? closestPoint(seed.box(), localEmitter) : seedPoint;
            // A boundary found complete from any of its components is reused for every seed that
            // lands on one of them, regardless of traversal origin.
            ObstructionBoundary completeAlias = completeBoundaryByComponent.get(seed.stableId());
            if (completeAlias != null) {
                stats.completeBoundaryAliasHits++;
                return completeAlias;
            }
                        // Partial boundaries depend on where traversal started, so the cache key
                        // includes the quantized origin as well as the seed component.
                        ObstructionBoundaryKey boundaryKey = new ObstructionBoundaryKey(
                                                seed.stableId(),
                                                quantizeBoundaryCoordinate(traversalOrigin.x),
                                                quantizeBoundaryCoordinate(traversalOrigin.y),
                                                quantizeBoundaryCoordinate(traversalOrigin.z));
            ObstructionBoundary cached = localBoundaries.get(boundaryKey);
            if (cached != null) {
                stats.obstructionBoundaryCacheHits++;
                return cached;
            }
            // The frontier expands components closest to both emitter and target first, with
            // stable id as tie-breaker, so the 128-component cap keeps the most relevant part of a
            // large obstruction.
            Comparator<CollisionComponent> frontierOrder = Comparator
                    .comparingDouble((CollisionComponent collision) ->
                            pointToAabbDistance(localEmitter, collision.box())
                                    + pointToAabbDistance(localTarget, collision.box()))
                    .thenComparing(CollisionComponent::stableId);
            PriorityQueue<CollisionComponent> frontier = new PriorityQueue<>(frontierOrder);
            LinkedHashMap<String, CollisionComponent> discovered = new LinkedHashMap<>();
                        ArrayList<CollisionComponent> visited = new ArrayList<>();
            frontier.add(seed);
            discovered.put(seed.stableId(), seed);
            int maxQueued = 1;
            boolean componentLimitTruncated = false;
            boolean radiusClipped = false;
            // One traversal permit is taken before any component is visited; if none is left, no
            // boundary is produced.
            if (!workBudget.tryAcquireObstructionTraversal()) {
                return null;
            }

            while (!frontier.isEmpty()) {
                // At most 128 components are visited; stopping here leaves the frontier non-empty
                // and the boundary incomplete.
                if (visited.size() >= MAX_OBSTRUCTION_COMPONENTS) {
                    componentLimitTruncated = true;
                    break;
                }
                // Running out of visit budget mid-traversal discards the whole result instead of
                // returning a partial obstruction.
                if (!workBudget.tryAcquireVisitedComponent()) {
                    stats.incompleteTraversalsDiscarded++;
                    return null;
                }
                CollisionComponent current = frontier.remove();
                visited.add(current);
                ArrayList<CollisionComponent> neighbors = new ArrayList<>();
                                // The current block's own shape components are included too, so
                                // boxes sharing a block can connect to each other.
                                neighbors.addAll(collisionComponents(current.ref()));
                for (Direction direction : NEIGHBORS) {
                                        neighbors.addAll(collisionComponents(new AcousticBlockRef(current.ref().space(),
                                                        current.ref().pos().relative(direction))));
                }
                // Neighbours are sorted by stable id so discovery order, and therefore the
                // frontier contents, is deterministic.
                neighbors.sort(Comparator.comparing(CollisionComponent::stableId));
                for (CollisionComponent candidate : neighbors) {
                    if (discovered.containsKey(candidate.stableId())
                            || !collisionComponentsConnected(current.box(), candidate.box())) {
                        continue;
                    }
                    // Components farther than 6 blocks from the traversal origin are skipped and
                    // mark the result as radius-clipped; the small epsilon keeps boxes exactly at
                    // 6.0 inside.
                    if (pointToAabbDistance(traversalOrigin, candidate.box()) > 6.00001) {
                        radiusClipped = true;
                        continue;
                    }
                    discovered.put(candidate.stableId(), candidate);
                    frontier.add(candidate);
                }
                maxQueued = Math.max(maxQueued, frontier.size());
            }

            // Complete means neither limit cut anything and every discovered component was
            // visited.
            boolean componentComplete = !componentLimitTruncated && !radiusClipped && frontier.isEmpty();
            diagnostics.obstructionTraversal(visited.size(), OBSTRUCTION_SEARCH_RADIUS, MAX_OBSTRUCTION_COMPONENTS, componentLimitTruncated,
                    componentLimitTruncated ? frontier.size() : 0, maxQueued);
            stats.obstructionTraversals++;

                        ArrayList<BoundaryFeature> rawFeatures = new ArrayList<>();
            int featureOrdinal = 0;
            for (CollisionComponent component : visited.stream()
                    .sorted(Comparator.comparing(CollisionComponent::stableId))
                    .toList()) {
                if (!workBudget.canContinue()) {
                    stats.incompleteTraversalsDiscarded++;
                    return null;
                }
                int feature = 0;
                AABB box = component.box();
                double centerX = (box.minX + box.maxX) * 0.5;
                double centerY = (box.minY + box.maxY) * 0.5;
                double centerZ = (box.minZ + box.maxZ) * 0.5;
                // One feature per face, edge and corner of the box, pushed slightly outward.
                for (int xSign = -1; xSign <= 1; xSign++) {
                    for (int ySign = -1; ySign <= 1; ySign++) {
                        for (int zSign = -1; zSign <= 1; zSign++) {
                            if (xSign == 0 && ySign == 0 && zSign == 0) {
                                continue;
                            }
                            Vec3 surface = new Vec3(
                                            xSign < 0 ? box.minX : xSign > 0 ? box.maxX : centerX,
                                            ySign < 0 ? box.minY : ySign > 0 ? box.maxY : centerY,
                                            zSign < 0 ? box.minZ : zSign > 0 ? box.maxZ : centerZ);
                            Vec3 outward = new Vec3(xSign, ySign, zSign).normalize();
                            Vec3 localBend = surface.add(outward.scale(0.05));
                            // Each box yields exactly 26 features (3^3 sign combinations minus the
                            // centre), so shapeIndex * 26 + n keeps ids distinct per shape; shape
                            // 2 uses ids 52 to 77.
                            int featureId = component.shapeIndex() * 26 + feature++;
                            rawFeatures.add(new BoundaryFeature(component.ref(), featureId, localBend, featureOrdinal++));
                            stats.rawBoundaryFeaturesGenerated++;
                        }
                    }
                }
            }
            // Features are re-sorted by position, then owner block, then id, so the stable
            // ordinals below do not depend on traversal or iteration order.
            rawFeatures.sort(Comparator.comparingDouble((BoundaryFeature value) -> value.localPosition().x)
                    .thenComparingDouble(value -> value.localPosition().y)
                    .thenComparingDouble(value -> value.localPosition().z)
                    .thenComparingInt(value -> value.ownerRef().pos().getX())
                    .thenComparingInt(value -> value.ownerRef().pos().getY())
                    .thenComparingInt(value -> value.ownerRef().pos().getZ())
                    .thenComparingInt(BoundaryFeature::featureId));
            ArrayList<BoundaryFeature> features = new ArrayList<>(rawFeatures.size());
            // Ordinals are reassigned after sorting so they follow the sorted order; the ordinals
            // set in the generation loop are discarded.
            for (int index = 0; index < rawFeatures.size(); index++) {
                BoundaryFeature feature = rawFeatures.get(index);
                features.add(new BoundaryFeature(feature.ownerRef(), feature.featureId(), feature.localPosition(),
                        index));
            }

                        String identity;
            if (componentComplete) {
                // A complete boundary is named by its smallest component id, so every seed in the
                // same obstruction produces the same identity.
                String first = visited.stream()
                        .map(CollisionComponent::stableId)
                        .min(String::compareTo)
                        .orElse(seed.stableId());
                identity = "complete:" + first;
            } else {
                identity = "partial:" + boundaryKey.seedComponentId() + ":"
                        + boundaryKey.originX() + ":" + boundaryKey.originY() + ":" + boundaryKey.originZ();
            }
            ObstructionBoundary boundary = new ObstructionBoundary(identity, visited, features,
                    componentComplete, componentLimitTruncated, radiusClipped);
            // Boundaries cut off by the 128-component limit are not cached, so a later request
            // with the same key traverses again; radius-clipped ones are cached per origin.
            if (!componentLimitTruncated) {
                localBoundaries.put(boundaryKey, boundary);
            }
            // Only a complete traversal covers the whole connected obstruction, so only then is
            // each visited component aliased to this boundary.
            if (componentComplete) {
                for (CollisionComponent component : visited) {
                    completeBoundaryByComponent.put(component.stableId(), boundary);
                }
            }
            return boundary;
        }
    }

    private static final class PortalWork {
        private final PortalComponent portal;
        private final List<PortalComponent> routePortals;
        private final int schedulingRank;
        private final List<PairWork> pairs;
        private boolean budgetAdmitted;
        private boolean initialAttemptReceived;
        private int budgetNotTestedPairs;
        private int boundaryWorkNotTestedPairs;
        private int nextQualificationPairIndex;

        private PortalWork(PortalComponent portal, List<PortalComponent> routePortals, int schedulingRank,
                List<PairWork> pairs) {
            this.portal = portal;
            this.routePortals = List.copyOf(routePortals);
            this.schedulingRank = schedulingRank;
            this.pairs = List.copyOf(pairs);
        }

        /**
         * Returns a ready pair with the fewest started requests, scanning round-robin from after
         * the last pick so pairs with equal counts take turns; returns null when none is ready.
         */
        @Nullable
        private PairWork nextQualificationPair() {
            int minimumStarted = pairs.stream()
                    .filter(PairWork::readyForBoundaryRequest)
                    .mapToInt(pair -> pair.requestsStarted)
                    .min()
                    .orElse(Integer.MAX_VALUE);
            if (minimumStarted == Integer.MAX_VALUE) {
                return null;
            }
            // Starts from the saved index and wraps, so the first match after the previous pick
            // wins ties.
            for (int offset = 0; offset < pairs.size(); offset++) {
                int index = (nextQualificationPairIndex + offset) % pairs.size();
                PairWork pair = pairs.get(index);
                if (pair.readyForBoundaryRequest() && pair.requestsStarted == minimumStarted) {
                    nextQualificationPairIndex = (index + 1) % pairs.size();
                    return pair;
                }
            }
            return null;
        }
    }

    private static final class PairWork {
        private final int sampleIndex;
        private final Vec3 emitter;
        private final double sampleWeight;
        private final double directTransmission;
        private final boolean portalCrossing;
        private final List<BlockedTargetWork> blockedTargets;
        private final List<BoundaryRequestSeed> boundaryRequests;
        private final double deferredRank;
        private final Set<BoundaryCandidateRequestKey> boundaryCandidateRequests = new HashSet<>();
        private final LinkedHashMap<String, BendCandidate> pooledCandidates = new LinkedHashMap<>();
        private final Set<String> attemptedCandidateKeys = new HashSet<>();
        private boolean candidatesMaterialized;
        private List<BendCandidate> candidates = List.of();
        @Nullable
        private Attachment best;
        private int nextBoundaryRequestIndex;
        private int requestsStarted;
        private int attempts;
        private boolean budgetNotTested;
        private boolean boundaryWorkBudgetExhausted;
        private boolean pairMaterializationStarted;
        private boolean pairLimitRecorded;

        private PairWork(int sampleIndex, Vec3 emitter, double sampleWeight, double directTransmission,
                boolean portalCrossing, List<BlockedTargetWork> blockedTargets) {
            this.sampleIndex = sampleIndex;
            this.emitter = emitter;
            this.sampleWeight = sampleWeight;
            this.directTransmission = directTransmission;
            this.portalCrossing = portalCrossing;
            this.blockedTargets = blockedTargets.stream()
                    .sorted(Comparator.comparingInt(BlockedTargetWork::targetRank)
                            .thenComparing(BlockedTargetWork::stableKey))
                    .toList();
            ArrayList<BoundaryRequestSeed> requests = new ArrayList<>();
            for (BlockedTargetWork target : this.blockedTargets) {
                for (IndexedBlockerEvidence blocker : target.blockers()) {
                    requests.add(new BoundaryRequestSeed(target, blocker));
                }
            }
            this.boundaryRequests = List.copyOf(requests);
            // Pairs are deferred in order of the nearest blocked target to the emitter; with no
            // blocked targets the rank is infinite.
            this.deferredRank = this.blockedTargets.stream()
                    .mapToDouble(target -> emitter.distanceTo(target.worldTarget()))
                    .min()
                    .orElse(Double.POSITIVE_INFINITY);
            // A pair with no boundary requests has nothing to qualify, so its candidates count as
            // materialized from the start.
            this.candidatesMaterialized = boundaryRequests.isEmpty();
        }

        private boolean canAttempt() {
            // Six attempts per pair at most, and only while untried candidates remain.
            return attempts < MAX_BEND_CANDIDATE_ATTEMPTS && !candidates.isEmpty();
        }

        private double deferredRank() {
            return deferredRank;
        }

        /**
         * Deferred bend work remains only while nothing is attached, attempts are under six,
         * qualification is open, budget is left and unissued requests exist.
         */
        private boolean hasDeferredBendWork() {
            return best == null
                    && attempts < MAX_BEND_CANDIDATE_ATTEMPTS
                    && !candidatesMaterialized
                    && !boundaryWorkBudgetExhausted
                    && nextBoundaryRequestIndex < boundaryRequests.size();
        }

        /**
         * Boundary requests are issued only when no candidate is ready to try, so existing
         * candidates are used first.
         */
        private boolean readyForBoundaryRequest() {
            return hasDeferredBendWork() && !canAttempt();
        }

        @Nullable
        private BoundaryRequestSeed nextBoundaryRequest() {
            if (!hasDeferredBendWork()) {
                return null;
            }
            return boundaryRequests.get(nextBoundaryRequestIndex++);
        }

        private void finishQualificationIfNecessary(QualificationWorkStats stats,
                MultipathPortalDiagnostics.Collector diagnostics, String portalId, int portalSchedulingRank) {
            // After two started requests the pair stops qualifying; leftover requests are recorded
            // once as skipped by the pair limit.
            if (requestsStarted >= 2) {
                if (nextBoundaryRequestIndex < boundaryRequests.size() && !pairLimitRecorded) {
                    pairLimitRecorded = true;
                    stats.uniqueBoundaryRequestsSkippedByPairLimit++;
                    diagnostics.boundaryRequestSkippedByPairLimit(portalId, portalSchedulingRank, sampleIndex);
                }
                candidatesMaterialized = true;
            } else if (nextBoundaryRequestIndex >= boundaryRequests.size()) {
                finishQualification(stats);
            }
        }

        private void finishQualification(QualificationWorkStats stats) {
            candidatesMaterialized = true;
            if (pooledCandidates.isEmpty()) {
                stats.emptyPairsMaterialized++;
            }
        }

        /**
         * Duplicates by dedupe key keep the candidate ordered first; the pool is then trimmed to
         * the six best by the same order.
         */
        private void commitCandidates(List<BendCandidate> completed, QualificationWorkStats stats) {
            for (BendCandidate candidate : completed) {
                BendCandidate existing = pooledCandidates.get(candidate.dedupeKey());
                if (existing == null || BEND_CANDIDATE_ORDER.compare(candidate, existing) < 0) {
                    pooledCandidates.put(candidate.dedupeKey(), candidate);
                }
            }
            if (pooledCandidates.size() > 6) {
                List<String> retained = BoundedStableSelection.smallest(pooledCandidates.values(),
                                6, BEND_CANDIDATE_ORDER)
                        .stream()
                        .map(BendCandidate::dedupeKey)
                        .toList();
                // Trimming by key keeps the surviving entries in their original insertion order.
                pooledCandidates.keySet().retainAll(new HashSet<>(retained));
            }
            refreshPendingCandidates();
            stats.maximumFinalCandidateCollectionSize = Math.max(
                    stats.maximumFinalCandidateCollectionSize, pooledCandidates.size());
        }

        /**
         * Callers must check canAttempt first, since this fails on an empty list. The key is
         * marked attempted so the candidate is never offered again.
         */
        private BendCandidate takeNextCandidate() {
            BendCandidate candidate = candidates.getFirst();
            attemptedCandidateKeys.add(candidate.dedupeKey());
            refreshPendingCandidates();
            return candidate;
        }

        private void refreshPendingCandidates() {
            candidates = pooledCandidates.values().stream()
                    .filter(candidate -> !attemptedCandidateKeys.contains(candidate.dedupeKey()))
                    .sorted(BEND_CANDIDATE_ORDER)
                    .toList();
        }

        /**
         * Higher transmission wins; values within 1e-12 count as equal and go to the tie-break,
         * which prefers the shorter two-leg path.
         */
        private void consider(Attachment candidate) {
            if (best == null
                    || candidate.transmission() > best.transmission() + 1.0e-12
                    || (Math.abs(candidate.transmission() - best.transmission()) <= 1.0e-12
                    && attachmentTieBreak(candidate, best) < 0)) {
                best = candidate;
            }
        }

        private static int attachmentTieBreak(Attachment first, Attachment second) {
            int length = Double.compare(first.firstLegLength() + first.secondLegLength(),
                    second.firstLegLength() + second.secondLegLength());
            if (length != 0) {
                return length;
            }
            int target = compareVec(first.target(), second.target());
            if (target != 0) {
                return target;
            }
            int kind = first.kind().compareTo(second.kind());
            if (kind != 0) {
                return kind;
            }
            // A missing blocker id sorts as the empty string, ahead of any named blocker.
            String firstBlocker = first.blockerId() == null ? "" : first.blockerId();
            String secondBlocker = second.blockerId() == null ? "" : second.blockerId();
            return firstBlocker.compareTo(secondBlocker);
        }
    }

    private static int compareVec(Vec3 first, Vec3 second) {
        int x = Double.compare(first.x, second.x);
        if (x != 0) {
            return x;
        }
        int y = Double.compare(first.y, second.y);
        return y != 0 ? y : Double.compare(first.z, second.z);
    }

    private record LocalApertureEvaluation(
            List<Candidate> candidates,
            int ranked,
            int tested,
            boolean candidateBudgetExhausted) {

        private LocalApertureEvaluation {
            // A null list becomes empty, so readers never need a null check.
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }

        /**
         * Nothing ranked or tested, and the budget is not reported as exhausted.
         */
        private static LocalApertureEvaluation empty() {
            return new LocalApertureEvaluation(List.of(), 0, 0, false);
        }
    }

    /**
     * Per-qualification work limits. Fixed caps are 8 pair materializations, 8 boundary requests,
     * 4 obstruction traversals, 1024 bend evaluations, 512 occupancy tests and 512 segment
     * validations. The visited-component and raw-feature caps are passed in, and a 20 ms deadline
     * applies on top.
     */
    private static final class BoundaryQualificationBudget {
        private final NanoClock clock;
        private final QualificationWorkStats stats;
        private final int visitedComponentLimit;
        private final int rawFeatureRankLimit;
        private long deadlineNanos = Long.MAX_VALUE;
        private int pairMaterializations;
        private int uniqueBoundaryRequests;
        private int obstructionTraversals;
        private int visitedComponents;
        private int rawFeaturesRanked;
        private int exactBendEvaluations;
        private int occupancyTests;
        private int segmentValidations;
        private boolean exhausted;
        private boolean deadlineExhausted;
        private boolean reported;
        private boolean started;

        private BoundaryQualificationBudget(NanoClock clock, QualificationWorkStats stats,
                int visitedComponentLimit, int rawFeatureRankLimit) {
            this.clock = clock;
            this.stats = stats;
            this.visitedComponentLimit = visitedComponentLimit;
            this.rawFeatureRankLimit = rawFeatureRankLimit;
        }

        /**
         * Increments the shared stats only on success. Refused attempts are not counted as
         * attempts.
         */
        boolean tryAcquirePairMaterialization() {
            if (!tryAcquire(pairMaterializations, 8, BoundaryWorkExhaustionReason.PAIR_MATERIALIZATION)) {
                return false;
            }
            pairMaterializations++;
            stats.pairMaterializationAttempts += 1L;
            return true;
        }

        boolean tryAcquireBoundaryRequest() {
            if (!tryAcquire(uniqueBoundaryRequests, 8, BoundaryWorkExhaustionReason.BOUNDARY_REQUEST)) {
                return false;
            }
            uniqueBoundaryRequests++;
            return true;
        }

        boolean tryAcquireObstructionTraversal() {
            if (!tryAcquire(obstructionTraversals, 4, BoundaryWorkExhaustionReason.OBSTRUCTION_TRAVERSAL)) {
                return false;
            }
            obstructionTraversals++;
            return true;
        }

        boolean tryAcquireVisitedComponent() {
            if (!tryAcquire(visitedComponents, visitedComponentLimit, BoundaryWorkExhaustionReason.VISITED_COMPONENT)) {
                return false;
            }
            visitedComponents++;
            return true;
        }

        boolean tryAcquireRawFeatureRank() {
            if (!tryAcquire(rawFeaturesRanked, rawFeatureRankLimit, BoundaryWorkExhaustionReason.RAW_FEATURE_RANK)) {
                return false;
            }
            rawFeaturesRanked++;
            stats.rawBoundaryFeaturesRanked += 1L;
            return true;
        }

        boolean tryAcquireExactBendEvaluation() {
            if (!tryAcquire(exactBendEvaluations, MAX_EXACT_BEND_EVALUATIONS_TOTAL, BoundaryWorkExhaustionReason.EXACT_BEND_EVALUATION)) {
                return false;
            }
            exactBendEvaluations++;
            stats.exactBendEvaluations += 1L;
            return true;
        }

        boolean tryAcquireOccupancyTest() {
            if (!tryAcquire(occupancyTests, MAX_BOUNDARY_OCCUPANCY_TESTS_TOTAL, BoundaryWorkExhaustionReason.OCCUPANCY_TEST)) {
                return false;
            }
            occupancyTests++;
            return true;
        }

        boolean tryAcquireSegmentValidation() {
            if (!tryAcquire(segmentValidations, MAX_BOUNDARY_SEGMENT_VALIDATIONS_TOTAL, BoundaryWorkExhaustionReason.SEGMENT_VALIDATION)) {
                return false;
            }
            segmentValidations++;
            stats.segmentValidations += 1L;
            return true;
        }

        boolean canContinue() {
            return !exhausted && !deadlineExpired();
        }

        boolean exhausted() {
            return exhausted || deadlineExpired();
        }

        /**
         * Reports at most once per budget. Later calls return without touching diagnostics even if
         * the state has changed since.
         */
        void publishDiagnostics(MultipathPortalDiagnostics.Collector diagnostics) {
            if (reported) {
                return;
            }
            reported = true;
            // The exhaustion flag is reported before the per-counter totals. The deadline flag
            // tells time-outs apart from count limits.
            if (exhausted()) {
                diagnostics.boundaryWorkBudgetExhausted(deadlineExhausted);
            }
            diagnostics.boundaryQualification(
                    stats.exhaustionReason == null ? null : stats.exhaustionReason.name(),
                    stats.exhaustionUsed,
                    stats.exhaustionLimit,
                    pairMaterializations,
                    rawFeaturesRanked,
                    exactBendEvaluations,
                    occupancyTests,
                    segmentValidations);
        }

        /**
         * Checks the limit before the caller increments its counter. With a limit of 8, calls 1 to
         * 8 succeed and the ninth marks the whole budget exhausted.
         */
        private boolean tryAcquire(int used, int limit, BoundaryWorkExhaustionReason reason) {
            // The clock starts on the first acquire, not at construction. An idle budget therefore
            // never expires.
            startIfNecessary();
            // Exhaustion is sticky and shared by all counters, so hitting one limit stops every
            // other kind of work too.
            if (exhausted || deadlineExpired()) {
                return false;
            }
            if (used >= limit) {
                exhausted = true;
                stats.boundaryWorkBudgetExhaustions += 1L;
                recordFirstExhaustion(reason, used, limit);
                return false;
            }
            return true;
        }

        /**
         * This is not a pure query: once started, each call reads the clock and may flip the
         * budget to exhausted. Both canContinue and exhausted go through it.
         */
        private boolean deadlineExpired() {
            // Before the first acquire there is no deadline yet, so time cannot exhaust the
            // budget.
            if (!started) {
                return false;
            }
            long now = clock.nanoTime();
            // The exhausted check keeps a deadline hit from counting again after another limit has
            // already tripped.
            if (!exhausted && now >= deadlineNanos) {
                exhausted = true;
                deadlineExhausted = true;
                stats.boundaryWorkBudgetExhaustions += 1L;
                stats.boundaryDeadlineExhaustions += 1L;
                // Deadline was set 20 ms after start, so now minus (deadline - 20 ms) is the time
                // since start. For example, a start of 100 ms and a check at 125 ms gives 25 ms
                // used.
                long used = Math.max(0L, now - (deadlineNanos - MAX_BOUNDARY_QUALIFICATION_NANOS));
                recordFirstExhaustion(
                        BoundaryWorkExhaustionReason.DEADLINE,
                        (int) Math.min(Integer.MAX_VALUE, used),
                        20000000);
            }
            return exhausted;
        }

        /**
         * Only the first cause is kept, so a later deadline or limit hit cannot overwrite the
         * reason that actually stopped the work.
         */
        private void recordFirstExhaustion(BoundaryWorkExhaustionReason reason, int used, int limit) {
            if (stats.exhaustionReason != null) {
                return;
            }
            stats.exhaustionReason = reason;
            stats.exhaustionUsed = used;
            stats.exhaustionLimit = limit;
        }

        private void startIfNecessary() {
            if (started) {
                return;
            }
            started = true;
            long now = clock.nanoTime();
            // 20 ms wall-time budget, clamped so the deadline cannot overflow
            deadlineNanos = now >= Long.MAX_VALUE - MAX_BOUNDARY_QUALIFICATION_NANOS
                    ? Long.MAX_VALUE
                    : now + MAX_BOUNDARY_QUALIFICATION_NANOS;
        }
    }
}
