/*
 * Turns the finite portal structure of a geometry snapshot into listener-ingress exterior-aperture
 * route candidates, adds edge-diffraction candidates, then sorts, clusters and selects them into a
 * SearchResult with per-mouth diagnostics. The snapshot is shared state: its finite structure and
 * its listener paths are filled in lazily and written back, so later calls on the same snapshot
 * can reuse them. For each mouth with a found listener path, the search builds a physical mouth
 * descriptor and an open-field proof, and for authorized mouths a canonical descriptor and a
 * candidate. Alongside, collectReflectionPrefix gathers up to two early-reflection prefixes from
 * the same mouths.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.EarlyReflectionSolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {
    /**
     * Only LISTENER_INGRESS is produced here; in collectReflectionPrefix it puts the fallback
     * receiving point on the negative side of the mouth normal, and any other value puts it on the
     * positive side.
     */
    public enum ExteriorOwnership {
        SOURCE_SIDE,
        LISTENER_INGRESS,
        UNRELATED
    }

    public enum RouteClass {
        EXTERIOR_APERTURE,
        APERTURE,
        EDGE_DIFFRACTION
    }

    /**
     * Each constant carries a stable code string for diagnostics; qualifyFiniteGeometry itself
     * only returns ROUTES_FOUND or NO_PORTAL.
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
        Outcome(String code) { this.code = code; }
        public String code() { return code; }
    }

    public record CanonicalMouthDescriptor(String mouthId, int planeCoordinate, Vec3 localPosition, Vec3 worldPosition,
            Direction localNormal, List<String> rawPortalIds) {
        /**
         * Replaces null components with fixed defaults so later code never null-checks them;
         * List.copyOf makes the id list immutable and throws if it contains a null element.
         */
        public CanonicalMouthDescriptor {
            mouthId = mouthId == null ? "unknown" : mouthId;
            localPosition = localPosition == null ? Vec3.ZERO : localPosition;
            worldPosition = worldPosition == null ? Vec3.ZERO : worldPosition;
            localNormal = localNormal == null ? Direction.NORTH : localNormal;
            rawPortalIds = rawPortalIds == null ? List.of() : List.copyOf(rawPortalIds);
        }
        /**
         * Copies every other component unchanged; because the value goes back through the compact
         * constructor, a null id becomes "unknown".
         */
        CanonicalMouthDescriptor withMouthId(String value) {
            return new CanonicalMouthDescriptor(value, planeCoordinate, localPosition, worldPosition, localNormal,
                    rawPortalIds);
        }
    }

    public record RouteThroat(String stableId, String acousticSpaceId, BlockPos localCell, Vec3 localPosition,
            Vec3 localNormal, double area) {
        /**
         * The cell is the block containing the portal's local position (coordinates floored), and
         * the normal is the unit step vector of the portal's direction.
         */
        private static RouteThroat from(PortalComponent portal) {
            return new RouteThroat(portal.stableId(), MultipathRouteSearch.portalSpaceId(portal),
                    BlockPos.containing(portal.localPosition()), portal.localPosition(),
                    new Vec3(portal.localNormal().step()), portal.area());
        }
    }

	/**
	 * FOUND is the only state that lets a mouth become a candidate; any INCOMPLETE path also
	 * blocks reuse of cached listener paths.
	 */
	private enum TargetedPathState {
		FOUND,
		DISCONNECTED,
		INCOMPLETE
	}

	record PhysicalPortalSnapshot(String portalId, String acousticSpaceId, Direction.Axis axis,
                                  double planeCoordinate, Vec3 localPosition, Vec3 worldPosition,
                                  Direction localNormal, double area, double listenerPathLength,
                                  double minU, double maxU, double minV, double maxV,
                                  List<PhysicalPortalPatchSnapshot> patches, List<Integer> listenerPathNodes) {
        /**
         * List.copyOf freezes both lists, so a snapshot cannot change after construction, and a
         * null list or element throws here.
         */
        PhysicalPortalSnapshot { patches = List.copyOf(patches); listenerPathNodes = List.copyOf(listenerPathNodes); }
    }

	static SearchResult qualifyFiniteGeometry(
			GeometrySnapshot geometry,
			Request request,
			boolean geometryReused,
			Map<String, CanonicalLineageAssignment> lineages) {
		// Start time for this call; geometry build time is added separately at the end.
		long started = System.nanoTime();
		MultipathStructuralTopologyCache.WorkSession structural = MultipathStructuralTopologyCache.shared(
				request.scene(), request.scene().acousticTopologyVersion(), null);
		// The finite structure is resolved once per geometry snapshot and stored on it, so repeat
		// qualifications skip this work.
		if (geometry.finiteStructure == null) {
			geometry.finiteStructure = FinitePortalStructure.resolve(request,
					geometry.physicalGraph(), structural);
		}
		FinitePortalStructure.Result finite = geometry.finiteStructure;
		AcousticBlockRef listenerRef = request.scene().blockAt(
				request.listenerPosition());
		// The region identity uses a block radius of ceil(maxDistance) + 4, e.g. 16.3 gives 21;
		// when no block exists at the listener the fixed string "unavailable" stands in, so such
		// keys still compare equal to each other.
		Object localPathData = listenerRef == null
				? "unavailable"
				: request.scene().portalRegionIdentity(listenerRef.space().acousticId(),
						listenerRef.pos(), (int) Math.ceil(request.settings().maxDistance()) + 4);
		// The pose signature uses the unrounded radius maxDistance + 4.0; together with the exact
		// listener position and region data, any change in these misses the cache.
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
			// Recomputes one targeted path per mouth keyed by structural aperture id; a later
			// mouth with the same id overwrites the earlier one, and Map.copyOf freezes the result
			// before it is cached.
			ListenerPaths current = new ListenerPaths(geometry, request, structural);
			Map<String, TargetedPath> paths = new HashMap<>();
			for (FinitePortalStructure.Mouth mouth : finite.mouths()) {
				paths.put(mouth.component().structuralApertureId(), current.path(mouth));
			}
			listenerPaths = new CachedListenerPaths(pathKey, current.available,
					Map.copyOf(paths), current.relationReason, current.reachableNodes());
			// Writing back to the snapshot is what lets the next call reuse these paths.
			geometry.listenerPaths = listenerPaths;
		}
		ArrayList<Candidate> candidates = new ArrayList<>();
		ArrayList<ReceivingReflectionPrefix> reflectionPrefixes = new ArrayList<>(2);
		int tested = 0;
		Map<String, PortalOpenFieldProof> currentProofs = new HashMap<>();
		Map<String, String> qualification = new HashMap<>();
		// Every mouth first gets the reason of the first failing precondition, in the same order
		// as the gate below; when all pass, "current_listener_path_missing" remains only for
		// mouths the loop never reaches a later verdict for.
		for (FinitePortalStructure.Mouth mouth : finite.mouths()) {
			qualification.put(mouth.component().structuralApertureId(),
					!request.settings().apertureEnabled() ? "aperture_disabled"
							: !listenerPaths.available() ? "current_listener_path_unavailable"
							: !request.exteriorContext().sourceAuthorized() ? "current_source_unauthorized"
							: !request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())
									? "current_source_domain_mismatch" : "current_listener_path_missing");
		}
		String firstCurrentFailure = "none";
		// The same four conditions as the reasons above; if any fails, no aperture candidate or
		// reflection prefix is built.
		if (request.settings().apertureEnabled() && listenerPaths.available()
				&& request.exteriorContext().sourceAuthorized()
				&& request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())) {
			for (FinitePortalStructure.Mouth record : finite.mouths()) {
				TargetedPath path0 = listenerPaths.paths().get(record.component().structuralApertureId());
				if (path0.state() != TargetedPathState.FOUND) continue;
				// The raw portal is looked up in the mouth's own surface graph by its raw id; a
				// missing entry is recorded and the mouth is skipped.
				PhysicalPortalSnapshot portal = record.surfaceGraph().portals().get(record.rawId());
				if (portal == null) {
					qualification.put(record.component().structuralApertureId(), "current_raw_transport_missing");
					continue;
				}
				PhysicalApertureResolver.Component component = record.component();
				// The single portal id fills all three id slots, describing a throat made of
				// exactly one raw portal.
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
				// A one-component resolver result is built directly from the finite mouth rather
				// than from a resolver run, so physicalDescriptor sees the usual input shape.
				PhysicalApertureResolver.Result solve = new PhysicalApertureResolver.Result(true, List.of(component),
						"finite_local_collar", PhysicalApertureResolver.Diagnostics.empty());
				PhysicalApertureDescriptor physical = physicalDescriptor(request, solve, component, mouth);
				// The last flag tells the proof whether the mouth was classified as a terminal
				// collar, judged by its reason prefix.
				PortalOpenFieldProof proof = retainedPhysicalMouthProof(request, structural.authority(),
						physical, record.reason().startsWith("finite_terminal_collar"));
				currentProofs.put(component.structuralApertureId(), proof);
				// tested counts every mouth that reached a proof, whether it passed or not, and
				// later reduces the edge budget.
				tested++;
				// Only an authorized proof that succeeded at depth 0 (open directly at the mouth)
				// qualifies; deeper or rejected proofs are recorded with the proof's reason.
				if (!proof.authorized() || proof.successfulDepth() != 0) {
					qualification.put(component.structuralApertureId(), "current_exterior_rejected:" + proof.reason());
					continue;
				}
				// The one inside descriptor is used for both mouth slots below, and the plane
				// coordinate is truncated to an int.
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
				TargetedPath path = listenerPaths.paths().getOrDefault(
						record.component().structuralApertureId(), TargetedPath.incomplete(0));
				if (path.state() != TargetedPathState.FOUND) {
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
				// The narrowest area is the smallest of the mouth area and every throat area, e.g.
				// mouth 2.0 with throats 1.5 and 3.0 gives 1.5; with no throats it falls back to
				// the mouth area.
				Candidate template = new Candidate(canonicalRouteId(descriptor.canonicalApertureId()),
						RouteClass.EXTERIOR_APERTURE, mouth.acousticSpaceId(), BlockPos.containing(mouth.localAnchor()),
						mouth.localAnchor(), mouth.worldAnchor(), mouth.anchorWorldNormal(), mouth.anchorLocalNormal(),
						component.structuralApertureId(), null, List.of(mouth.acousticSpaceId()), false, length,
						0.0, mouth.area(), Math.min(mouth.area(), throats.stream().mapToDouble(RouteThroat::area).min()
								.orElse(mouth.area())), 0.0, bends, 0.0, 0, List.of(), 1.0, 1.0, 1.0, 0, 0.0,
						List.of(), throats, evidence, mouth.constraint());
				// When a lineage assignment exists, the template is rebuilt with it and physical
				// is re-read from it, so the prefix and inventory steps below use the
				// lineage-adjusted descriptor.
				CanonicalLineageAssignment assignment = lineages.get(component.structuralApertureId());
				if (assignment != null) {
					template = template.withCanonicalApertureLineage(assignment);
					physical = template.exteriorEvidence().canonicalAperture().physicalAperture();
				}
				// The prefix is collected before the listener image check, so a mouth can
				// contribute a reflection prefix even when its candidate is later dropped.
				collectReflectionPrefix(reflectionPrefixes, template.exteriorEvidence().canonicalAperture()
						.canonicalApertureId(), physical, proof, OwnershipDecision.valid(
								ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
								"source_neutral_finite_collar"), request);
				Candidate candidate = inventoryCandidate(template, physical, proof,
						OwnershipDecision.valid(ExteriorOwnership.LISTENER_INGRESS, "listener_ingress",
								"source_neutral_finite_collar"), path, request);
				// A candidate is kept only if its listener-audible image resolved; otherwise the
				// image reason is recorded, and the first such reason becomes the overall failure
				// text.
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
		// Edge search gets the remaining candidate budget, floored at zero, e.g. maxCandidates 8
		// with 3 mouths tested leaves 5.
		Counter rejections = new Counter(geometry.rejections());
		if (request.settings().edgeEnabled()) {
			candidates.addAll(evaluateEdges(request,
					Math.max(0, request.settings().maxCandidates() - tested), rejections).candidates());
		}
		// Highest score first; equal scores fall back to stable id so ordering is deterministic
		// across runs.
		candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
				.thenComparing(Candidate::stableId));
		List<Candidate> clustered = cluster(candidates, request.listenerPosition());
		List<Candidate> selected = select(clustered, request.listenerPosition(), request.settings());
		// Counts mouths and observations per state name; LinkedHashMap keeps the order in which
		// states first appear.
		Map<String, Integer> states = new LinkedHashMap<>();
		finite.mouths().forEach(mouth -> states.merge(mouth.state().name(), 1, Integer::sum));
		finite.observations().forEach(observation -> states.merge(observation.state().name(), 1, Integer::sum));
		// Per mouth, the coupling class is "authorized_exterior" for an authorized proof,
		// "incomplete_unavailable" when the proof had authority failures, "authoritative_negative"
		// otherwise, and "not_observed_current" when no proof was computed.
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
		// A reused snapshot adds no geometry time, so the reported total is only this call's
		// qualification time.
		long geometryNanos = geometryReused ? 0L : geometry.geometryNanos();
		long elapsed = System.nanoTime() - started;
		// An empty selection reports NO_PORTAL with the first current failure, or the path
		// relation reason when no failure was recorded.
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
		// Mirrors the qualification gates, plus the solver switch and the two-entry cap, which is
		// checked against entries already in the list.
		if (!EarlyReflectionSolver.enabled() || result.size() >= 2
				|| !request.settings().apertureEnabled()
				|| !request.exteriorContext().sourceAuthorized()
				|| !proof.authorized() || proof.successfulDepth() != 0
				|| !request.exteriorContext().sourceDomain().equals(request.scene().acousticDomainKey())
				|| physical == null || !physical.geometryAvailable()) return;
		PhysicalMouthDescriptor mouth = physical.physicalMouth();
		if (!mouth.available() || mouth.constraint() == null || !mouth.constraint().available()) return;
		// The usable area is limited by both the mouth opening and the cut capacity; the negated
		// comparison below also rejects NaN.
		double area = Math.min(mouth.area(), physical.cutCapacity());
		if (!(area > 1.0E-8)) return;
		// The aperture factor saturates with area: area 4.0 gives 1 − e⁻¹ ≈ 0.632 before the
		// configured exponent is applied.
		double aperture = Math.pow(1.0 - Math.exp(-area / 4.0),
				request.settings().apertureAreaExponent());
		double sourceField = Mth.clamp(
				request.exteriorContext().sourceFieldAmplitude(), 0.0, 1.0);
		// Amplitude multiplies the clamped source field, proof confidence, aperture factor and
		// gain scale, then clamps to [0, 1].
		double amplitude = Mth.clamp(sourceField * proof.confidence()
				* aperture * request.settings().apertureGainScale(), 0.0, 1.0);
		// The high-frequency gain rises with area and confidence, e.g. area 2.0 and confidence 1.0
		// give 0.22 + 0.75 × 0.5 = 0.595, within [0.08, 1].
		double hf = Mth.clamp(0.22 + 0.75 * area / (area + 2.0)
				* Math.sqrt(proof.confidence()), 0.08, 1.0);
		double lf = SoundPhysicsMod.CONFIG.multipathPortalLowFrequencyGain.get().doubleValue();
		double side = ownership.ownership() == ExteriorOwnership.LISTENER_INGRESS ? -1.0 : 1.0;
		// Listener-ingress mouths first ask the runtime for a stored receiving point; otherwise,
		// or when none exists, the point is 0.08 blocks from the anchor along the normal, inward
		// for ingress.
		Vec3 receiving = side < 0.0
				? FinitePortalRuntime.reflectionReceivingPoint(request.scene(), id) : null;
		if (receiving == null) {
			receiving = mouth.worldAnchor().add(mouth.anchorWorldNormal().normalize().scale(0.08 * side));
		}
		AcousticScene scene = request.scene();
		// The prefix path length is source to mouth anchor plus anchor to receiving point.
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

	/**
	 * localData is an Object, so key equality relies on its equals; the "unavailable" string and
	 * region identities never compare equal.
	 */
	private record ListenerPathKey(Vec3 listener, long relativePose, Object localData) {}

    /**
     * available and relationReason come from the computation that produced the paths, so a reused
     * cache reports the earlier verdict.
     */
    private record CachedListenerPaths(ListenerPathKey key, boolean available,
            Map<String, TargetedPath> paths, String relationReason, int reachableNodes) {}
}
