/*
 * Holds the shared types and static post-processing steps of a multipath sound-route search. It
 * defines result codes, graph-node records and immutable snapshots of the physical node graph,
 * plus routines that adjust an existing SearchResult. suppressLegacyRivals and combineSearches
 * both re-rank candidates by descending score with stableId as the tie-break. They then run the
 * same chain: exterior-dominance pooling, clustering and selection around the listener position,
 * then collection of search dependencies. Finally they rebuild a SearchResult whose outcome
 * depends on whether anything was selected. Other helpers fold timing and cache counters into a
 * result, test whether a resolved listener anchor appears in a geometry snapshot, and forward the
 * qualify entry points to their overloads.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * Controls how apertures are qualified; usesProductionQualification counts only the two
     * exterior modes as production.
     */
    public enum ApertureQualificationMode {
        EXTERIOR_OPEN_FIELD,
        EXTERIOR_AND_LOCAL_CONNECTED_AIR,
        SOURCE_ATTACHED,
        LEGACY_SOURCE_ATTACHED_DIAGNOSTIC
    }

    public enum RouteClass { EXTERIOR_APERTURE, APERTURE, EDGE_DIFFRACTION }

    /**
     * Each outcome carries a fixed lowercase code string, returned by code(), separate from the
     * enum constant name.
     */
    public enum Outcome {
        ROUTES_FOUND("routes_found"), DIRECT_ONLY("direct_only_same_region"),
        EMPTY_BUDGET("empty_budget"), LISTENER_LOOKUP_FAILED("listener_lookup_failed"),
        LISTENER_NOT_IN_FREE_COMPONENT("listener_not_in_free_component"),
        NO_PORTAL("no_portal_component"), SOURCE_VISIBILITY_REJECTED("source_visibility_rejected"),
        PORTAL_OWNERSHIP_REJECTED("portal_ownership_rejected"),
        EDGE_AUTHORIZATION_REJECTED("edge_authorization_rejected"),
        NO_VALID_ROUTE("no_valid_route");

        private final String code;
        Outcome(String code) { this.code = code; }
        public String code() { return code; }
    }

    /**
     * Identifies one free component inside one block of one acoustic space; physicalNodeKey turns
     * it into the string that is compared with snapshot stableKey values.
     */
    private record ComponentKey(String acousticSpaceId, BlockPos pos, int componentId) {}

    /**
     * parentIndex links a search node to its predecessor in the node list, and pathLength is the
     * accumulated distance that nearestListenerNode minimises.
     */
    private record Node(ComponentKey key, AcousticBlockRef ref,
                        CollisionShapeTopology.FreeComponent component, Vec3 worldCenter,
                        int parentIndex, @Nullable OpeningFaceKey incomingFace,
                        byte directionOrdinal, int depth, int bends, double pathLength) {}

    /** Immutable copy of the physical node graph with its transitions, portals and frontiers. */
    record PhysicalGraphSnapshot(List<PhysicalNodeSnapshot> nodes,
                                 List<PhysicalTransitionSnapshot> transitions,
                                 Map<String, PhysicalPortalSnapshot> portals,
                                 List<PhysicalFrontierSnapshot> frontiers) {
        /**
         * Copies every collection so later changes to the caller's lists or map cannot reach the
         * snapshot; List.copyOf and Map.copyOf also throw on null elements, keys or values.
         */
        PhysicalGraphSnapshot {
            nodes = List.copyOf(nodes);
            transitions = List.copyOf(transitions);
            portals = Map.copyOf(portals);
            frontiers = List.copyOf(frontiers);
        }

        /**
         * Used as the surface graph of an uncertified collar seed, which has no graph of its own
         * yet.
         */
        private static PhysicalGraphSnapshot empty() {
            return new PhysicalGraphSnapshot(List.of(), List.of(), Map.of(), List.of());
        }
    }

    record PhysicalNodeSnapshot(int index, String stableKey, String acousticSpaceId, BlockPos block,
                                int componentId, Vec3 localCenter, Vec3 worldCenter,
                                int parentIndex, boolean frontierTouched) {}
    /**
     * firstNode and secondNode are indices into the snapshot's nodes list; nearestListenerNode
     * treats firstNode as the listener side of the transition.
     */
    record PhysicalTransitionSnapshot(String stableKey, int firstNode, int secondNode,
                                      PhysicalFaceSnapshot face, @Nullable String portalId) {}
    record PhysicalFaceSnapshot(String stableKey, String acousticSpaceId, int directionFromNode,
                                Direction direction, Direction.Axis axis, double coordinate,
                                double minU, double maxU, double minV, double maxV, double area,
                                int supportMask, boolean crossSpace, Vec3 worldOrigin, Vec3 worldU,
                                Vec3 worldV) {}

    /**
     * Describes one open face of a search node, with positions in both local and world space and
     * the spaces it connects.
     */
    private record OpeningFace(OpeningFaceKey key, int nodeIndex, AcousticBlockRef ref, Vec3 localPosition,
                               Vec3 worldPosition, Direction direction, double area, PortalPatch patch,
                               int supportMask, String fromSpace, String toSpace, boolean crossSpace) {}

    /** Builds a collar job seeded with an uncertified single-face mouth attached to the given node. */
    private static FinitePortalCollarJob acquireCollar(Request request, Node node, OpeningFace opening,
                                                       PhysicalFaceSnapshot snapshotFace,
                                                       MultipathStructuralTopologyCache.WorkSession work) {
        // Converts the snapshot face into the resolver's face type so it can seed a one-face
        // component.
        PhysicalApertureResolver.Face face = FinitePortalStructure.physicalFace(snapshotFace);
        // The seed component uses the single face's area for both area arguments, counts its axis
        // once, marks both labels as "pending", and takes its normal from the opening direction's
        // unit step.
        PhysicalApertureResolver.Component component = new PhysicalApertureResolver.Component(
                "uncertified_local_seed", face.acousticSpaceId(), face.area(), face.area(),
                List.of(new PhysicalApertureResolver.ResolvedFace(face, 0, 1, opening.direction())),
                Map.of(face.axis().getName(), 1), "pending", "pending", face.center(),
                new Vec3(opening.direction().step()), List.of(face.center()));
        // Builds the collar id from space, axis, plane coordinate and floored lower corner. For
        // example, space "s", axis y, coordinate 64.0, minU 3.7 and minV -1.2 give
        // "s:collar:y:64.0:3.0:-2.0", because Math.floor returns a double. Faces on one plane
        // whose lower corners floor to the same cell therefore share an id.
        String id = face.acousticSpaceId() + ":collar:" + face.axis().getName() + ":" + face.coordinate() + ":"
                + Math.floor(face.minU()) + ":" + Math.floor(face.minV());
        // The mouth starts INCOMPLETE. Its attachment position is the node's block lower corner
        // plus the component centroid, and the attachment is keyed by the node's physical key so
        // later steps can match it against search nodes.
        FinitePortalStructure.Mouth seed = new FinitePortalStructure.Mouth(id, component,
                FinitePortalStructure.State.INCOMPLETE, "uncertified_local_seed", List.of(), null,
                PhysicalGraphSnapshot.empty(),
                new FinitePortalStructure.Attachment(node.ref().space().acousticId(),
                        Vec3.atLowerCornerOf(node.ref().pos()).add(node.component().centroid()),
                        physicalNodeKey(node.key()), face.center(), 0.0));
        return new FinitePortalCollarJob(request, seed, work);
    }

    /**
     * Short-circuits to false on a null geometry, a missing finite structure, an incomplete
     * listener region, or a null or unresolved anchor. Only then does it look up the anchor's node
     * key among the listener region keys.
     */
    static boolean finiteGeometryCovers(GeometrySnapshot geometry, ListenerGeometryAnchorResolver.Resolution anchor) {
        return geometry != null && geometry.finiteStructure() != null && geometry.finiteStructure().listenerComplete()
                && anchor != null && anchor.resolved() && geometry.finiteStructure().listenerRegionKeys()
                .contains(physicalNodeKey(new ComponentKey(anchor.anchorRef().space().acousticId(),
                        anchor.anchorRef().pos(), anchor.component().id())));
    }

    static boolean finiteGeometryContainsAnchor(GeometrySnapshot geometry,
                                                ListenerGeometryAnchorResolver.Resolution anchor) {
        // The anchor's key is built the same way as node keys, from its space id, block position
        // and component id, so a plain string comparison finds it.
        if (geometry != null && anchor != null && anchor.resolved()) {
            String key = physicalNodeKey(new ComponentKey(anchor.anchorRef().space().acousticId(),
                    anchor.anchorRef().pos(), anchor.component().id()));
            // Scans all physical graph nodes linearly for a matching stable key; this does not
            // require the finite structure to be listener-complete.
            return geometry.physicalGraph().nodes().stream().anyMatch(node -> node.stableKey().equals(key));
        }
        return false;
    }

    /** Index of the shortest-path node that is the mouth's attachment or lies on its listener side. */
    private static int nearestListenerNode(FinitePortalStructure.Mouth mouth, List<Node> nodes) {
        // Collects the stable key of each transition's first node. Each firstNode index must be
        // valid in the mouth's own node list, or get throws.
        Set<String> sideKeys = mouth.surfaceGraph().transitions().stream().map(PhysicalTransitionSnapshot::firstNode)
                .map(nodeIndex -> mouth.surfaceGraph().nodes().get(nodeIndex).stableKey())
                .collect(Collectors.toSet());
        // If no node qualifies, or nodes is empty, index 0 is returned, the same value a match at
        // index 0 gives.
        int result = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int index = 0; index < nodes.size(); index++) {
            Node node = nodes.get(index);
            // A node qualifies if it is the mouth's attachment or lies on the listener side. The
            // strict less-than keeps the earliest index when path lengths tie.
            if ((mouth.attachment() != null && mouth.attachment().nodeKey().equals(physicalNodeKey(node.key()))
                    || sideKeys.contains(physicalNodeKey(node.key()))) && node.pathLength() < best) {
                result = index;
                best = node.pathLength();
            }
        }
        return result;
    }

    /**
     * Clamps a long counter into the int range from zero up. For example, 3,000,000,000 becomes
     * Integer.MAX_VALUE and -5 becomes 0.
     */
    private static int saturatedInt(long value) {
        return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, value);
    }

    static boolean usesProductionQualification(ApertureQualificationMode mode) {
        return mode == ApertureQualificationMode.EXTERIOR_OPEN_FIELD
                || mode == ApertureQualificationMode.EXTERIOR_AND_LOCAL_CONNECTED_AIR;
    }

    static SearchResult withStructuralEvaluation(SearchResult result,
                                                 MultipathStructuralTopologyCache.Stats structuralStats,
                                                 long anchorResolutionNanos) {
        // Negative anchor times are clamped to zero before being added. For example,
        // anchorResolutionNanos -10 with listenerGeometryNanos 400 gives 400.
        long endpointSolveNanos = Math.max(0L, anchorResolutionNanos) + result.listenerGeometryNanos();
        // Copies the result but adds the anchor time to elapsedNanos and takes cache hits and
        // misses from the structural stats. It keeps the result's own geometryReused flag only
        // when its snapshot has a finite structure; otherwise the stats decide.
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
        // If any argument is null, the original result passes through with zero counts and the
        // default reason.
        if (result != null && inventory != null && request != null) {
            int seen = 0;
            int suppressed = 0;
            int closed = 0;
            LinkedHashSet<String> reasons = new LinkedHashSet<>();
            LinkedHashSet<String> lineages = new LinkedHashSet<>();
            ArrayList<Candidate> effective = new ArrayList<>();
            for (Candidate candidate : result.candidates()) {
                // A claim is computed for every candidate, including those counted as seen below.
                PhysicalApertureInventory.LegacyClaim claim = inventory.claimLegacy(candidate);
                // seen counts exterior-aperture candidates that lack canonical physical geometry,
                // whether or not they are later suppressed.
                if (candidate.routeClass() == RouteClass.EXTERIOR_APERTURE && (candidate.exteriorEvidence() == null
                        || candidate.exteriorEvidence().canonicalAperture() == null
                        || !candidate.exteriorEvidence().canonicalAperture().physicalAperture().geometryAvailable())) {
                    seen++;
                }
                // A suppressed candidate contributes its reason and lineage ids and is left out of
                // the effective list.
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
            // With nothing suppressed, the original result is returned unchanged, but the seen
            // count is still reported.
            if (suppressed == 0) {
                return new LegacySuppressionResult(result, seen, 0, "legacy_allowed_no_physical_claim", Set.of(), 0);
            }
            // Orders by descending score, with stableId breaking ties so the order is
            // deterministic before pooling.
            effective.sort(Comparator.comparingDouble(Candidate::score).reversed().thenComparing(Candidate::stableId));
            List<Candidate> pool = selectionPoolWithExteriorDominance(effective, request.listenerPosition());
            List<Candidate> clustered = cluster(pool, request.listenerPosition());
            List<Candidate> selected = select(clustered, request.listenerPosition(), request.settings());
            LinkedHashSet<String> spaces = effectiveSearchDependencies(request, selected, new LinkedHashSet<>());
            // Distinct reasons are sorted and joined; for example, reasons {"b", "a"} become
            // "a+b".
            String reason = reasons.stream().sorted().collect(Collectors.joining("+"));
            // Search counters and budgets are copied from the original. The outcome becomes
            // NO_PORTAL with reason "legacy_rivals_suppressed" when nothing survives selection,
            // and poseSensitive is set when more than one space participates.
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
        // There are three cases: both searches have candidates, which merges them; only the
        // retained search has candidates, which keeps it; otherwise the discovered search, or an
        // empty NO_PORTAL result, is used.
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
                // Visited nodes are summed but capped at maxNodes; for example, 300 and 400 with a
                // cap of 500 give 500. Rejections, cache counters, diagnostics and geometry come
                // from the discovered search. geometryReused holds only if both searches reused
                // geometry. Reflection prefixes are kept only if still current, deduplicated,
                // retained ones first, and limited to two.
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
            // Only the retained search has candidates, so it is reused as is with the new reason.
            return retained.withReason(reason);
        }
        // A null discovered search yields an empty result with zero elapsed time and NO_PORTAL.
        return discovered == null ? SearchResult.empty(0L, Outcome.NO_PORTAL) : discovered.withReason(reason);
    }

    record LegacySuppressionResult(SearchResult search, int candidatesSeen, int candidatesSuppressed, String reason,
                                   Set<String> claimedLineageIds, int closedLineageSuppressions) {
        LegacySuppressionResult {
            // A null reason falls back to the same default code that suppressLegacyRivals uses
            // when nothing is suppressed.
            reason = reason == null ? "legacy_allowed_no_physical_claim" : reason;
            // Null lineage ids become an empty set, and the copy makes the stored set immutable.
            claimedLineageIds = Set.copyOf(claimedLineageIds == null ? Set.of() : claimedLineageIds);
        }
    }

    static SearchResult qualifyGeometry(GeometrySnapshot geometry, Request request, List<String> previousPortalIds,
                                        boolean geometryReused) {
        // Forwards to the four-argument overload with the fixed value 192.
        return qualifyGeometry(geometry, request, geometryReused, 192);
    }

    static SearchResult qualifyProductionGeometry(GeometrySnapshot geometry, Request request, boolean geometryReused,
                                                  MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority) {
        // Production qualification goes straight to finite-geometry qualification.
        return qualifyFiniteGeometry(geometry, request, geometryReused);
    }

    static SearchResult qualifyFiniteGeometry(GeometrySnapshot geometry, Request request, boolean geometryReused) {
        // Forwards with an empty map as the extra argument.
        return qualifyFiniteGeometry(geometry, request, geometryReused, Map.of());
    }
}
