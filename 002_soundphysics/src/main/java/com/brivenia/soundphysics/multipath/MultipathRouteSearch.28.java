/*
 * Holds the result types of a multipath route search: an `Outcome` code enum, immutable snapshots
 * of a physical node graph, and `SearchResult`, an immutable record of candidate routes, counters,
 * budget flags, timings and portal diagnostics. The compact constructors copy every collection, so
 * later changes to a caller's lists never show up in a result. The shorter `SearchResult`
 * overloads fill the trailing fields with defaults, and the `with*` methods return a fresh copy
 * with one part replaced. `withCanonicalApertureLineages` rekeys routes and then uses a total
 * preference ordering to reduce the selected routes to one per stable id.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

	/**
	 * Each outcome carries a lowercase code string; `empty(long, Outcome)` uses that code as the
	 * result's reason, so the two stay paired.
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
	 * The compact constructor copies each collection with `List.copyOf` or `Map.copyOf`, giving an
	 * unmodifiable snapshot; a null collection, or a null element, key or value, throws
	 * `NullPointerException` here.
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

		/**
		 * Used by `topologyOnly` when it is handed a null graph, so callers can still read node
		 * and space lists from the result.
		 */
		private static PhysicalGraphSnapshot empty() {
			return new PhysicalGraphSnapshot(List.of(), List.of(), Map.of(), List.of());
		}
	}

	/**
	 * One node of the physical graph; `topologyOnly` reads `acousticSpaceId` from every node to
	 * build the participating space list.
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
	 * Canonical form with every field; `reflectionPrefixes` is the last component, and each
	 * overload below ends up calling this constructor.
	 */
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
		 * Overload without reflection prefixes; it delegates with an empty list, so
		 * `reflectionPrefixes` is never null after construction.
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
		 * Copies all five lists into unmodifiable ones (a null list throws) and swaps null
		 * `rejections` or `portalDiagnostics` for empty values. It clamps the two geometry timings
		 * at zero, so -5 becomes 0. `elapsedNanos` is not clamped here; the `empty` factories
		 * clamp it themselves. `geometrySnapshot` may stay null.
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

		/**
		 * Overload without geometry fields: the geometry snapshot is null, the whole
		 * `elapsedNanos` is reported as listener geometry time, dynamic qualification time is 0
		 * and `geometryReused` is false.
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
				MultipathPortalDiagnostics.Snapshot portalDiagnostics) {
			this(candidates, clusters, selected, visitedNodes, boundarySeeds,
					rankedCandidates, testedCandidates, nodeBudgetExhausted,
					candidateBudgetExhausted, pathStateBudgetExhausted, rejections, elapsedNanos, outcome,
					reason, participatingSpaces, poseSensitive, topologyCacheHits,
					topologyCacheMisses, portalDiagnostics, null, elapsedNanos, 0L, false);
		}

		/**
		 * Same defaults as the overload above, plus an empty portal diagnostics snapshot.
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
			// Because the literal is on the left of `equals`, a null reason does not throw. Only
			// the exact text `"direct_route_clear"` gives `DIRECT_ONLY`; any other reason gives
			// `ROUTES_FOUND`. The rejection counts are empty and the participating space list is
			// empty.
			this(candidates, clusters, selected, visitedNodes, boundarySeeds, boundarySeeds,
					testedCandidates, nodeBudgetExhausted, false, false, RejectionCounts.none(), elapsedNanos,
					"direct_route_clear".equals(reason) ? Outcome.DIRECT_ONLY : Outcome.ROUTES_FOUND,
					reason, List.of(), false, 0, 0, MultipathPortalDiagnostics.Snapshot.empty(), null,
					elapsedNanos, 0L, false);
		}

		/**
		 * Maps every candidate, cluster and selected route through `Candidate.detached` with the
		 * sanitizer and drops the geometry snapshot by passing null. Counters, timings, reason,
		 * diagnostics and reflection prefixes are carried over as they are.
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
		 * Returns this same instance when there are no assignments. Otherwise each route whose
		 * exterior evidence has a canonical aperture descriptor is looked up by
		 * `structuralApertureId`. It is rekeyed only when an assignment exists; routes without
		 * evidence, without a descriptor or without a match pass through unchanged.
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
				if (descriptor == null) {
					return candidate;
				}
				CanonicalLineageAssignment assignment = assignments.get(
						descriptor.structuralApertureId());
				return assignment == null
						? candidate
						: candidate.withCanonicalApertureLineage(assignment);
			};
			// Only the selected list is reduced to one route per stable id, re-sorted by
			// preference and passed to `conserveOwnership`. Candidates and clusters are rekeyed
			// but keep their entries and order.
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
		 * Copy in which only the portal diagnostics change, through their own
		 * `withFiniteAuthority`; every other field is reused as is.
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
		 * A null or empty input gives an empty list, and null entries are skipped. A null
		 * `stableId` is grouped under the empty string, so all such routes collapse into one. Per
		 * id, the preferred route is kept, and on a tie the earlier one stays. For example,
		 * x(score 2), x(score 3), y(score 1) gives [x(score 3), y(score 1)]. The `TreeMap` only
		 * groups; the output is ordered by preference, not by id.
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
				if (existing == null
						|| compareEffectiveRoutePreference(candidate, existing) < 0) {
					representatives.put(routeId, candidate);
				}
			}
			return representatives.values().stream()
				.sorted(SearchResult::compareEffectiveRoutePreference)
				.toList();
		}

		/**
		 * A negative result means `first` is preferred. The keys are tried in order: higher score,
		 * higher raw amplitude, shorter route, smaller excess length, larger opening area, larger
		 * bottleneck area. After that come the ids, local cell, the four vectors and finally
		 * `stableId`, which together give a deterministic order for sorting.
		 */
		private static int compareEffectiveRoutePreference(
				Candidate first,
				Candidate second) {
			// Arguments are swapped so that the larger value sorts first; the length checks below
			// keep the natural order so that the smaller value wins.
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
			return nullSafe(first.stableId()).compareTo(nullSafe(second.stableId()));
		}

		/**
		 * Lexicographic comparison on x, then y, then z, each with `Double.compare`.
		 */
		private static int compareVector(Vec3 first, Vec3 second) {
			int comparison = Double.compare(first.x, second.x);
			if (comparison != 0) return comparison;
			comparison = Double.compare(first.y, second.y);
			if (comparison != 0) return comparison;
			return Double.compare(first.z, second.z);
		}

		/**
		 * Treats null as the empty string, so a missing id sorts before any non-empty id instead
		 * of throwing.
		 */
		private static String nullSafe(@Nullable String value) {
			return value == null ? "" : value;
		}

		/**
		 * The reason is the outcome's code. `elapsedNanos` is clamped at zero here, while the raw
		 * value given as listener geometry time is clamped by the compact constructor, so both end
		 * up non-negative.
		 */
		static SearchResult empty(long elapsedNanos, Outcome outcome) {
			return new SearchResult(List.of(), List.of(), List.of(), 0, 0, 0, 0, false, false, false,
					RejectionCounts.none(), Math.max(0L, elapsedNanos), outcome, outcome.code(),
					List.of(), false, 0, 0, MultipathPortalDiagnostics.Snapshot.empty(), null, elapsedNanos, 0L,
					false);
		}

		/**
		 * Builds a result with no routes, `NO_PORTAL` and reason `"topology_only"`. `visitedNodes`
		 * is the graph's node count. The space list is the distinct acoustic space ids, sorted:
		 * nodes in b, a, b give [a, b]. That list and the graph also go into a `GeometrySnapshot`,
		 * which lets callers inspect the graph.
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
		 * Unlike the short constructor, any reason other than `"direct_route_clear"` gives
		 * `NO_VALID_ROUTE`. The reason is stored unchanged, so it may be null.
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
		 * Negative inputs count as zero, and the visited total is capped at the limit. The node
		 * budget flag is set once the total reaches the limit and is never cleared. For example,
		 * 90 visited, 20 more and a limit of 100 gives 100 and exhausted; 5 more gives 95 with the
		 * flag unchanged. A limit of 0 gives 0 visited and exhausted.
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
		 * A null value keeps the current reason. The outcome is not re-derived from the new
		 * reason.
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
		 * Replaces the reflection prefixes and keeps everything else. The compact constructor
		 * copies the list, so a null list throws.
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
}
