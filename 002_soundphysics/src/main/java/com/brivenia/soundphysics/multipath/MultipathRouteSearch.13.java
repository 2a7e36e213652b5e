/*
 * Pairs up portal mouths that face each other across one- or two-block gaps and decides which
 * endpoint owns each resulting exterior aperture. Portal components are indexed by plane and
 * one-block tile so that opposingMouthMatches can find candidates on nearby parallel planes.
 * resolveMouthPairs keeps a match only when each mouth is the other's unique best, and flags
 * arrivals and mouths whose pairing is tied or contested. canonicalPassage orders a pair into
 * inside and outside mouths by listener path length and derives a structural aperture id, which
 * classifyCanonicalExteriorRelevance uses when assigning ownership. Proof variants for an aperture
 * are then ranked and evaluated in order under an attempt budget.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

	/**
	 * Whether the listener is known to be enclosed, and whether that enclosure is authorized.
	 */
	public record ListenerEnclosureContext(boolean authoritative, boolean authorized, double confidence, String reason) {
		/**
		 * Out-of-range confidence is clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0. A null
		 * reason becomes "unknown", so readers of reason never see null.
		 */
		public ListenerEnclosureContext {
			confidence = Mth.clamp(confidence, 0.0, 1.0);
			reason = reason == null ? "unknown" : reason;
		}

		/**
		 * Not authoritative, so classification of an aperture falls through to the source-side
		 * check and otherwise ends as "listener_enclosure_unknown".
		 */
		public static ListenerEnclosureContext unavailable() {
			return new ListenerEnclosureContext(false, false, 0.0, "unavailable");
		}
	}

	/**
	 * Which endpoint, if any, owns an exterior aperture.
	 */
	public enum ExteriorOwnership { SOURCE_SIDE, LISTENER_INGRESS, UNRELATED }

	/**
	 * Identifies the boundary plane between block layers rather than a block: positive faces add
	 * one, so the east face of the block at x=5 and the west face of the block at x=6 both map to
	 * coordinate 6. The space id keeps planes from different acoustic spaces apart.
	 */
	private record PortalPlaneKey(String spaceId, Direction.Axis axis, int coordinate) {
		static PortalPlaneKey create(AcousticBlockRef ref, Direction direction) {
			int coordinate = switch (direction.getAxis()) {
				case X -> ref.pos().getX() + (direction == Direction.EAST ? 1 : 0);
				case Y -> ref.pos().getY() + (direction == Direction.UP ? 1 : 0);
				case Z -> ref.pos().getZ() + (direction == Direction.SOUTH ? 1 : 0);
			};
			return new PortalPlaneKey(ref.space().acousticId(), direction.getAxis(), coordinate);
		}
	}

	/**
	 * One-block tile of a portal plane, used to index patches for neighborhood lookups.
	 */
	private record PortalTileKey(int u, int v) {
		/**
		 * Math.floor rather than an int cast, so a center of -0.5 lands in tile -1 instead of 0
		 * and negative coordinates tile consistently.
		 */
		static PortalTileKey from(PortalPatch patch) {
			return new PortalTileKey((int)Math.floor(patch.centerU()), (int)Math.floor(patch.centerV()));
		}

		PortalTileKey offset(int deltaU, int deltaV) { return new PortalTileKey(this.u + deltaU, this.v + deltaV); }
	}

	/**
	 * One mouth: a group of patches on a single plane, with its facing normal, area and listener
	 * path length. The compact constructor copies the lists, so later changes to the caller's
	 * lists do not reach the record.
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

	private record ExteriorPortalWork(PortalComponent portal, List<PortalComponent> routePortals, double preScore) {
		/**
		 * Joins the route's portal ids with ">" behind a "route:" prefix, so portals a then b give
		 * "route:a>b" and an empty route gives just "route:".
		 */
		private String variantId() {
			return this.routePortals.stream().map(PortalComponent::stableId).collect(Collectors.joining(">", "route:", ""));
		}
	}

	private record CanonicalProofSelection<T>(@Nullable T selected, int attempted, int avoided) {}

	private record MouthMatch(
		PortalComponent opposing,
		OverlapFootprint overlap,
		int separation,
		double listenerPathDifference,
		double supportedArea
	) {}

	private record DominantMouthMatch(@Nullable MouthMatch match, boolean ambiguous) {}

	private record MouthPairResolution(
		Map<String, MouthPair> proposed,
		Set<String> ambiguousArrivals,
		Set<String> ambiguousPairs
	) {}

	private record MouthPair(PortalComponent first, PortalComponent second, OverlapFootprint overlap, String stableKey) {
		/**
		 * Orders the mouths by stableId so that (a, b) and (b, a) produce the same stableKey
		 * "a|b"; resolveMouthPairs relies on this to recognise the same pair proposed from both
		 * ends.
		 */
		private static MouthPair of(PortalComponent first, PortalComponent second, OverlapFootprint overlap) {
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

	/**
	 * Finds each arrival's dominant opposing match and accepts it only if the search from the
	 * opposing mouth picks this arrival back. Arrivals with no candidate at all are neither
	 * proposed nor ambiguous. proposed is keyed by arrival id, so a pair reached from both of its
	 * mouths appears under two keys.
	 */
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
			// Reciprocity: rerun the search from the matched mouth. A tie there, no match, or a
			// different best counterpart all reject the pair.
			DominantMouthMatch reciprocal = structurallyDominantMatch(opposingMouthMatches(match.opposing(), index));
			if (reciprocal.ambiguous() || reciprocal.match() == null || !reciprocal.match().opposing().stableId().equals(arrival.stableId())) {
				ambiguousArrivals.add(arrival.stableId());
				continue;
			}
			proposed.put(arrival.stableId(), MouthPair.of(arrival, match.opposing(), match.overlap()));
		}

		// A mouth claimed by more than one pair makes all of those pairs ambiguous.
		Map<String, Set<String>> pairsByMouth = new HashMap<>();
		// A pair proposed from both of its mouths adds the same stableKey twice, and the set
		// collapses it, so mutual pairing alone never looks contested.
		for (MouthPair pair : proposed.values()) {
			pairsByMouth.computeIfAbsent(pair.first().stableId(), ignored -> new LinkedHashSet<>()).add(pair.stableKey());
			pairsByMouth.computeIfAbsent(pair.second().stableId(), ignored -> new LinkedHashSet<>()).add(pair.stableKey());
		}
		Set<String> ambiguousPairs = new HashSet<>();
		for (Set<String> pairIds : pairsByMouth.values()) if (pairIds.size() > 1) ambiguousPairs.addAll(pairIds);

		// Ambiguous pairs remain in proposed; callers must check ambiguousPairs themselves.
		return new MouthPairResolution(Map.copyOf(proposed), Set.copyOf(ambiguousArrivals), Set.copyOf(ambiguousPairs));
	}

	/**
	 * Builds plane → tile → components. A portal whose patches fall in several tiles is listed
	 * under each of them, which lets neighborhood lookups reach it from any of its tiles.
	 */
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

	/**
	 * Looks only at planes offset by ±1 and ±2 on the same space and axis, skipping offset 0 so a
	 * mouth is never compared with its own plane. The LinkedHashSet removes candidates found
	 * through several tiles and keeps them in discovery order.
	 */
	private static List<MouthMatch> opposingMouthMatches(PortalComponent arrival, Map<PortalPlaneKey, Map<PortalTileKey, List<PortalComponent>>> index) {
		LinkedHashSet<PortalComponent> nearby = new LinkedHashSet<>();
		for (int offset = -2; offset <= 2; offset++) {
			if (offset == 0) continue;
			PortalPlaneKey plane = new PortalPlaneKey(arrival.plane().spaceId(), arrival.plane().axis(), arrival.plane().coordinate() + offset);
			Map<PortalTileKey, List<PortalComponent>> byTile = index.get(plane);
			if (byTile == null) continue;
			// Collect candidates from the 3x3 tile neighborhood of each patch.
			for (PortalPatch patch : arrival.patches()) {
				PortalTileKey tile = PortalTileKey.from(patch);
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
			// The 0.0001 slack lets a coverage of 0.49995 pass the half-coverage threshold. A null
			// overlap means there was no overlap or it split into disconnected pieces.
			if (overlap == null || overlap.coverage() + 0.0001 < 0.5) continue;
			matches.add(new MouthMatch(
				candidate,
				overlap,
				separation,
				Math.abs(candidate.listenerPathLength() - arrival.listenerPathLength()),
				Math.min(arrival.area(), candidate.area())
			));
		}
		// Sorting uses the semantic order, with stableId as a final tiebreak, so the result is
		// deterministic. Dominance is judged on the semantic order alone.
		matches.sort(MultipathRouteSearch::compareMouthMatchOrder);
		return List.copyOf(matches);
	}

	/**
	 * Because the list is sorted best first, only the first two entries can tie. An empty list is
	 * "no match", which is not treated as ambiguous.
	 */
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

	/**
	 * Preference order: higher coverage, then smaller separation, then larger overlap area, then
	 * larger supported area, then smaller listener path difference. Differences within 0.0001
	 * count as equal, so two candidates tie only when every criterion is equal within tolerance.
	 */
	private static int compareMouthMatchSemantics(MouthMatch first, MouthMatch second) {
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

	/**
	 * Returns -1 when first is meaningfully larger, so an ascending sort puts the stronger
	 * evidence first. Example: 0.80 against 0.79995 returns 0.
	 */
	private static int compareHigherEvidence(double first, double second, double tolerance) {
		if (first > second + tolerance) return -1;
		if (second > first + tolerance) return 1;
		return 0;
	}

	/**
	 * Mirror of compareHigherEvidence: the smaller value wins, and values within tolerance tie.
	 */
	private static int compareLowerEvidence(double first, double second, double tolerance) {
		if (first + tolerance < second) return -1;
		if (second + tolerance < first) return 1;
		return 0;
	}

	@Nullable
	private static OverlapFootprint connectedOverlap(PortalComponent first, PortalComponent second) {
		Map<PortalTileKey, List<PortalPatch>> secondByTile = new HashMap<>();
		for (PortalPatch patch : second.patches()) secondByTile.computeIfAbsent(PortalTileKey.from(patch), ignored -> new ArrayList<>()).add(patch);
		ArrayList<PortalPatch> intersections = new ArrayList<>();
		// The inner list holds only the patch's own tile; the neighborhood comes from the delta
		// loops.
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
		// Two or more separate overlap regions are rejected, so one pair never stands for several
		// disjoint openings.
		if (components.size() != 1) return null;
		List<PortalPatch> component = components.getFirst();
		double area = component.stream().mapToDouble(PortalPatch::area).sum();
		double firstArea = first.patches().stream().mapToDouble(PortalPatch::area).sum();
		double secondArea = second.patches().stream().mapToDouble(PortalPatch::area).sum();
		// The 1.0e-8 floor prevents division by zero when a mouth has no patch area.
		double denominator = Math.max(1.0e-8, Math.min(firstArea, secondArea));
		double minU = component.stream().mapToDouble(PortalPatch::minU).min().orElse(0);
		double maxU = component.stream().mapToDouble(PortalPatch::maxU).max().orElse(0);
		double minV = component.stream().mapToDouble(PortalPatch::minV).min().orElse(0);
		double maxV = component.stream().mapToDouble(PortalPatch::maxV).max().orElse(0);
		// Area-weighted sums of patch centers. They are divided by the total area below, with the
		// bounds midpoint used instead when the area is negligible.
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

	/**
	 * Breadth-first flood fill. Neighbors are searched only in the 3x3 tiles around each patch,
	 * and adjacency is decided by PortalPatch.connected. The used array puts each patch into
	 * exactly one component, and components come out in order of their lowest patch index.
	 */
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

	/**
	 * The mouth with the shorter listener path is inside; lengths 4.0 and 5.5 put the 4.0 mouth
	 * inside. Lengths within 0.0001 fall back to stableId order, which matches the pair's own
	 * order, so first becomes inside.
	 */
	private static CanonicalPassage canonicalPassage(Request request, MouthPair pair) {
		PortalComponent first = pair.first();
		PortalComponent second = pair.second();
		PortalComponent inside;
		PortalComponent outside;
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
		// Both mouths are sampled at the same overlap center projected onto their own planes, and
		// localCenter is the midpoint between the two samples.
		Vec3 insideLocal = portalLocalPoint(inside.plane(), overlap.centerU(), overlap.centerV());
		Vec3 outsideLocal = portalLocalPoint(outside.plane(), overlap.centerU(), overlap.centerV());
		Vec3 insideWorld = request.scene().toWorldPosition(portalSpaceId(inside), insideLocal);
		Vec3 outsideWorld = request.scene().toWorldPosition(portalSpaceId(outside), outsideLocal);
		Vec3 localCenter = insideLocal.add(outsideLocal).scale(0.5);
		// Area is capped by the overlap and by both mouths, with a 1.0e-8 floor that keeps it
		// positive.
		double areaEstimate = Math.max(1.0e-8, Math.min(overlap.area(), Math.min(inside.area(), outside.area())));
		String structuralId = structuralApertureId(inside, outside, overlap);
		return new CanonicalPassage(structuralId, inside, outside, insideLocal, outsideLocal, insideWorld, outsideWorld, localCenter, overlap, areaEstimate);
	}

	/**
	 * Identity of the aperture built from its space, axis, plane range and quantized overlap center.
	 */
	private static String structuralApertureId(PortalComponent inside, PortalComponent outside, OverlapFootprint overlap) {
		// Using the low and high plane coordinates makes the id independent of which mouth is
		// inside. Centers are quantized to 1/1024 of a block, so a centerU of 2.5 becomes 2560.
		int lowPlane = Math.min(inside.plane().coordinate(), outside.plane().coordinate());
		int highPlane = Math.max(inside.plane().coordinate(), outside.plane().coordinate());
		long anchorU = Math.round(overlap.centerU() * 1024.0);
		long anchorV = Math.round(overlap.centerV() * 1024.0);
		return inside.plane().spaceId() + ":aperture:" + inside.plane().axis().getName() + ":" + lowPlane + ":" + highPlane + ":" + anchorU + ":" + anchorV;
	}

	/**
	 * Versioned hash of a known semantic domain.
	 */
	private static String semanticDomainAuthority(AcousticDomainKey domain) {
		// A null or unknown domain gives a fixed label. Otherwise the hash is printed unsigned in
		// hex, so a hashCode of -1 becomes "ffffffff".
		if (domain == null || !domain.known()) return "unknown_semantic_domain";
		return "semantic_domain_hash_v1:" + Integer.toUnsignedString(domain.hashCode(), 16);
	}

	/**
	 * Checks run in a fixed order and the first hit wins: the legacy marker, then an authoritative
	 * and authorized enclosure, then a source beyond the outside mouth. Only apertures with none
	 * of these are marked UNRELATED and ineligible.
	 */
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
		// Reached when the enclosure is authoritative but not authorized and the source is not
		// past the outside mouth.
		return new ExteriorRelevance(
			ExteriorOwnership.UNRELATED,
			false,
			"listener_not_enclosed",
			routeId,
			"canonical_mouth_pair_no_current_endpoint_owner"
		);
	}

	/**
	 * A source that cannot be placed in the outside mouth's space, or that has a non-finite
	 * position, owns nothing.
	 */
	private static boolean sourceOwnsOutsideMouth(Request request, CanonicalPassage passage) {
		// Source position in the outside mouth's space.
		Vec3 sourceLocal = request.scene().toLocalPosition(portalSpaceId(passage.outsideMouth()), request.sourcePosition());
		if (sourceLocal == null || !finite(sourceLocal)) return false;
		Direction.Axis axis = passage.outsideMouth().plane().axis();
		double insideCoordinate = passage.insideMouth().plane().coordinate();
		double outsideCoordinate = passage.outsideMouth().plane().coordinate();
		// The source must lie at or beyond the outside plane, on the side away from the inside mouth.
		double sourceCoordinate = axisValue(sourceLocal, axis);
		// Example: inside plane 10, outside plane 11, so the source coordinate must be at least
		// 10.9999. If the planes are reversed, it must be at most the outside coordinate plus
		// 0.0001.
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
		// Without a passage there is no outside mouth to prefer, so variants keep their incoming
		// order.
		if (group.passage() == null) return group.variants();
		String outsideId = group.passage().outsideMouth().stableId();
		return group.variants().stream()
			.sorted(Comparator.<ExteriorPortalWork>comparingInt(work -> work.portal().stableId().equals(outsideId) ? 0 : 1)
				.thenComparing(Comparator.comparingDouble((ExteriorPortalWork work) -> work.portal().area()).reversed())
				.thenComparingDouble(ExteriorPortalWork::preScore)
				.thenComparing(work -> work.portal().stableId()))
			.toList();
	}

	/**
	 * Calls observer once for every variant, telling it whether that variant was scheduled.
	 * Evaluation stops after the first non-null result or once the budget is spent, and a negative
	 * budget counts as zero.
	 */
	private static <T> CanonicalProofSelection<T> selectCanonicalProofVariant(
		List<ExteriorPortalWork> variants,
		int attemptBudget,
		BiConsumer<ExteriorPortalWork, Boolean> observer,
		Function<ExteriorPortalWork, T> evaluator
	) {
		int boundedBudget = Math.max(0, attemptBudget);
		T selected = null;
		int attempted = 0;
		for (ExteriorPortalWork variant : variants) {
			boolean scheduled = selected == null && attempted < boundedBudget;
			observer.accept(variant, scheduled);
			if (!scheduled) continue;
			attempted++;
			selected = evaluator.apply(variant);
		}
		// Skipped variants count as avoided only after a success. Example: five variants and a
		// budget of 3, with the second returning non-null, give attempted 2 and avoided 3; if
		// nothing succeeds, avoided is 0.
		int avoided = selected == null ? 0 : Math.max(0, variants.size() - attempted);
		return new CanonicalProofSelection<>(selected, attempted, avoided);
	}

}
