/*
 * Keeps a small, insertion-ordered inventory of physical apertures taken from route search
 * results, and a second map of apertures that were confirmed sealed. merge captures each
 * candidate's exact mouth geometry together with a "collar", which is a set of nearby block
 * references plus collision-shape fingerprints. validate and probeSuccessor later recheck that
 * capture against the current scene. probeSuccessor looks for a single connected coplanar
 * successor mouth in a topology search graph, and the caller can hand its result to
 * replaceSuccessor or retireClosed. claimLegacy uses both maps to decide whether an exterior
 * candidate without physical geometry should be suppressed because a known lineage already owns
 * the same portals or mouth.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

final class PhysicalApertureInventory {
    /**
     * Cap applied separately to entries and closedEntries at the end of merge. Eviction takes the
     * first key in LinkedHashMap insertion order. Re-putting an existing key keeps its original
     * position, so a refreshed entry is still evicted according to when it was first inserted.
     */
    private static final int MAX_ENTRIES = 8;
    /**
     * Upper bound on collar block references per entry. collectCollar and collectNeighbor stop
     * quietly once it is reached and keep the partial collar. addCollar reports failure if asked
     * to add past it.
     */
    private static final int MAX_COLLAR_REFS = 128;
    /**
     * Budget shared by frontier promotion and by the size of the single successor component.
     * Exceeding either produces an incomplete probe with budgetExhausted set.
     */
    private static final int MAX_SUCCESSOR_FACES = 64;
    /**
     * Distance sampled on each side of a cut face centre along the listener normal. For a face at
     * y = 1 with normal UP and centre (0.5, 1, 0.5), the samples are y = 1.06 and y = 0.94, one
     * just inside each of the two cells that share the face.
     */
    private static final double COLLAR_OFFSET = 0.06D;
    /**
     * Tolerance for treating plane coordinates as equal, and the floor below which face areas,
     * total area and squared normal length are treated as zero.
     */
    private static final double SUCCESSOR_EPSILON = 1.0e-9D;
    /**
     * Live entries keyed by "domainAuthority|canonicalApertureId". Iteration order decides both
     * eviction and which entry entryForLineage finds first.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Entries retired by a confirmed-sealed probe, under the same key they had while live. merge
     * drops a closed record once a new capture in the same domain has a connected mouth footprint.
     * retireClosed adds records without trimming, so this map can exceed MAX_ENTRIES until the
     * next merge.
     */
    private final Map<String, ClosedEntry> closedEntries = new LinkedHashMap<>();

    boolean isEmpty() {
        return this.entries.isEmpty();
    }

    int size() {
        return this.entries.size();
    }

    /**
     * Returns an immutable snapshot, so later merges or removals do not change a list already
     * handed out.
     */
    List<Entry> entries() {
        return List.copyOf(this.entries.values());
    }

    List<ClosedEntry> closedEntries() {
        return List.copyOf(this.closedEntries.values());
    }

    /**
     * Only candidates whose canonical aperture reports available geometry are captured. The rest
     * are left to claimLegacy. A new capture replaces any entry with the same key. The candidate's
     * template, collar and claims are replaced too, but the entry keeps its slot in the eviction
     * order.
     */
    void merge(MultipathRouteSearch.SearchResult search, AcousticScene scene) {
        if (search == null || scene == null) {
            return;
        }
        for (MultipathRouteSearch.Candidate candidate : search.candidates()) {
            MultipathRouteSearch.ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
            MultipathRouteSearch.CanonicalApertureDescriptor aperture = evidence == null ? null
                : evidence.canonicalAperture();
            if (aperture == null || !aperture.physicalAperture().geometryAvailable()) {
                continue;
            }
            // capture can still refuse: empty cut faces, an unavailable mouth, no witnesses, or a
            // collar sample that cannot be resolved. Such a candidate leaves any existing entry
            // under its key untouched.
            Entry entry = Entry.capture(candidate, aperture, scene);
            if (entry == null) {
                continue;
            }
            this.entries.put(entry.key(), entry);
            // A fresh capture in the same domain whose mouth patches connect to a closed record
            // revives that footprint. The closed record is removed so it stops suppressing legacy
            // candidates and stops matching closedFootprintClaims.
            this.closedEntries.entrySet().removeIf(closed -> samePhysicalFootprint(closed.getValue(), entry));
        }
        // Trims oldest-first until the cap holds. For example, with nine live entries the first
        // inserted key is removed. Trimming happens only after the whole candidate loop, so one
        // merge may briefly hold more than eight.
        while (this.entries.size() > MAX_ENTRIES) {
            String eldest = this.entries.keySet().iterator().next();
            this.entries.remove(eldest);
        }
        while (this.closedEntries.size() > MAX_ENTRIES) {
            String eldest = this.closedEntries.keySet().iterator().next();
            this.closedEntries.remove(eldest);
        }
    }

    /**
     * Linear scan in insertion order that returns the first match. Keys include the domain
     * authority, so two entries could carry the same lineage id; the earlier one wins here and in
     * every method built on this lookup.
     */
    @Nullable Entry entryForLineage(String lineageId) {
        if (lineageId == null) {
            return null;
        }
        return this.entries.values().stream()
            .filter(entry -> lineageId.equals(entry.lineageId()))
            .findFirst()
            .orElse(null);
    }

    void remove(String key) {
        if (key != null) {
            this.entries.remove(key);
        }
    }

    /**
     * Acts only on a CONFIRMED_SEALED probe whose lineage is still live. The entry moves to
     * closedEntries under its key, stamped with the given topology version and the probe's
     * evidence kind. Any other probe returns false and changes nothing.
     */
    boolean retireClosed(SuccessorProbe probe, long topologyVersion) {
        if (probe == null || probe.outcome() != SuccessorProbeOutcome.CONFIRMED_SEALED) {
            return false;
        }
        Entry entry = this.entryForLineage(probe.lineageId());
        if (entry == null) {
            return false;
        }
        this.entries.remove(entry.key());
        this.closedEntries.put(entry.key(), ClosedEntry.from(entry, topologyVersion, probe.evidenceKind()));
        return true;
    }

    /**
     * Drops the live entry without writing a closed record, so this lineage no longer suppresses
     * legacy candidates afterwards. An unknown or null lineage is ignored.
     */
    void retireHard(String lineageId) {
        Entry entry = this.entryForLineage(lineageId);
        if (entry != null) {
            this.entries.remove(entry.key());
        }
    }

    /**
     * Builds a throwaway Entry only to reach the aperture's mouth patches, then asks whether any
     * closed record's patches connect to them. Domains are not compared here, unlike the footprint
     * check merge uses.
     */
    boolean closedFootprintClaims(MultipathRouteSearch.CanonicalApertureDescriptor aperture) {
        if (aperture == null || !aperture.physicalAperture().geometryAvailable()) {
            return false;
        }
        Entry prospective = Entry.footprint(aperture);
        return prospective != null && this.closedEntries.values().stream()
            .anyMatch(closed -> connectedPhysicalFootprint(closed.physical(), prospective.physical()));
    }

    /**
     * Only an exterior-aperture candidate lacking physical geometry can be suppressed; all other
     * candidates are allowed at once. Claiming lineages are collected from live entries (split by
     * disposition) and closed records. The rules are applied in order: more than one distinct
     * lineage gives an ambiguous suppression, then closed wins over provisional, and provisional
     * wins over active. For example, lineage A live and also closed merges to one id, so the
     * closed-lineage reason is returned with closedLineageSuppression true.
     */
    LegacyClaim claimLegacy(MultipathRouteSearch.Candidate candidate) {
        if (!isLegacyExterior(candidate)) {
            return LegacyClaim.allowed();
        }
        LinkedHashSet<String> activeClaims = new LinkedHashSet<>();
        LinkedHashSet<String> provisionalClaims = new LinkedHashSet<>();
        LinkedHashSet<String> closedClaims = new LinkedHashSet<>();
        for (Entry entry : this.entries.values()) {
            if (!claimsLegacy(entry, candidate)) {
                continue;
            }
            // Entries last marked REVALIDATION_INCOMPLETE or REVALIDATION_REQUIRED count as
            // provisional claims. Every other disposition, including the default VALID_UNCHANGED,
            // counts as active.
            if (entry.lastDisposition() == ValidationDisposition.REVALIDATION_INCOMPLETE
                || entry.lastDisposition() == ValidationDisposition.REVALIDATION_REQUIRED) {
                provisionalClaims.add(entry.lineageId());
            } else {
                activeClaims.add(entry.lineageId());
            }
        }
        for (ClosedEntry closed : this.closedEntries.values()) {
            if (claimsLegacy(closed.domain(), closed.physical(), closed.rawClaimIds(), candidate)) {
                closedClaims.add(closed.lineageId());
            }
        }
        // The lineages are combined in a set, so one lineage id found in several groups counts
        // once in the ambiguity test.
        LinkedHashSet<String> all = new LinkedHashSet<>(activeClaims);
        all.addAll(provisionalClaims);
        all.addAll(closedClaims);
        if (all.size() > 1) {
            return new LegacyClaim(true, "legacy_claim_ambiguous", all, false);
        }
        if (!closedClaims.isEmpty()) {
            return new LegacyClaim(true, "legacy_suppressed_confirmed_closed_lineage", closedClaims, true);
        }
        if (!provisionalClaims.isEmpty()) {
            return new LegacyClaim(true, "legacy_suppressed_provisional_physical_lineage", provisionalClaims, false);
        }
        if (!activeClaims.isEmpty()) {
            return new LegacyClaim(true, "legacy_suppressed_active_physical_lineage", activeClaims, false);
        }
        return LegacyClaim.allowed();
    }

    /**
     * Replaces the entry under its existing key, so its eviction position is kept. A lineage with
     * no live entry is ignored.
     */
    void markDisposition(String lineageId, ValidationDisposition disposition) {
        Entry entry = this.entryForLineage(lineageId);
        if (entry != null) {
            this.entries.put(entry.key(), entry.withDisposition(disposition));
        }
    }

    /**
     * Accepts the successor only when a live entry with its lineage exists under exactly the same
     * key. Entry.successor preserves both, so a probe's unique successor passes. Anything else is
     * a silent no-op.
     */
    void replaceSuccessor(Entry successor) {
        if (successor == null) {
            return;
        }
        Entry previous = this.entryForLineage(successor.lineageId());
        if (previous == null || !previous.key().equals(successor.key())) {
            return;
        }
        this.entries.put(previous.key(), successor);
    }

    /**
     * Runs ordered gates, and each early exit names its reason. First come probe authority and
     * domain, then reprojection of the retained footprint and readiness of witnesses and collar,
     * then the search's geometry, budgets and graph. Next, local frontiers are promoted and
     * connected coplanar successor faces are grouped. Zero groups means sealed, several means
     * ambiguous, and one is turned into a new descriptor and collar.
     */
    SuccessorProbe probeSuccessor(
        Entry entry,
        AcousticScene scene,
        MultipathStructuralTopologyCache.WorkSession structuralWork,
        @Nullable MultipathRouteSearch.SearchResult topologySearch
    ) {
        if (entry == null || scene == null || structuralWork == null) {
            return SuccessorProbe.domainLost(entry == null ? "unknown" : entry.lineageId(),
                "topology_local_probe_authority_unavailable");
        }
        // A domain change is reported as domainLost rather than incomplete, so callers can tell a
        // lost lifecycle apart from a lookup that simply could not finish.
        if (!entry.domain().equals(scene.acousticDomainKey())) {
            return SuccessorProbe.domainLost(entry.lineageId(), "topology_local_probe_domain_changed");
        }
        // The probe works on the footprint as reprojected into the current scene. It needs
        // geometry and an available mouth, since every later step compares against the mouth
        // patches.
        MultipathRouteSearch.PhysicalApertureDescriptor retained = entry.physical().reproject(scene);
        if (retained == null || !retained.geometryAvailable() || !retained.physicalMouth().available()) {
            return SuccessorProbe.domainLost(entry.lineageId(), "topology_local_probe_physical_projection_lost");
        }
        ProbeReadiness readiness = validateRetainedFootprint(entry, scene, structuralWork, retained);
        if (!readiness.complete()) {
            return SuccessorProbe.incomplete(entry.lineageId(), readiness.reason(), readiness.budgetExhausted());
        }
        if (topologySearch == null || topologySearch.geometrySnapshot() == null) {
            return SuccessorProbe.incomplete(entry.lineageId(), "topology_local_probe_geometry_unavailable", false);
        }
        // Any exhausted search budget means the graph may be partial. The probe reports
        // budgetExhausted instead of risking a false "sealed" verdict from missing faces.
        if (topologySearch.nodeBudgetExhausted() || topologySearch.candidateBudgetExhausted()
            || topologySearch.pathStateBudgetExhausted()) {
            return SuccessorProbe.incomplete(entry.lineageId(), "topology_local_probe_budget_exhausted", true);
        }
        MultipathRouteSearch.PhysicalGraphSnapshot graph = topologySearch.geometrySnapshot().physicalGraph();
        if (graph == null || graph.nodes().isEmpty()) {
            return SuccessorProbe.incomplete(entry.lineageId(), "topology_local_probe_graph_unavailable", false);
        }
        // Promotion must come before the frontier test. Promoted frontiers become transitions and
        // leave the frontier list, so only frontiers that never touched the old mouth remain.
        PromotedSuccessorGraph promoted = promoteLocalSuccessorFrontiers(retained, graph);
        if (promoted.faceBudgetExhausted()) {
            return SuccessorProbe.incomplete(entry.lineageId(),
                "topology_local_successor_face_budget_exhausted", true);
        }
        graph = promoted.graph();
        // Any frontier still connected to a retained patch means the local neighbourhood was not
        // fully explored, so no sealed or successor verdict is given.
        if (hasLocalSuccessorFrontier(retained, graph)) {
            return SuccessorProbe.incomplete(entry.lineageId(), "topology_local_probe_frontier_unresolved", true);
        }
        List<List<SuccessorFace>> components = connectedSuccessorFaces(retained, graph);
        if (components.isEmpty()) {
            // No coplanar transition face touches the old mouth, which the probe treats as the
            // exact footprint being sealed.
            return SuccessorProbe.sealed(entry.lineageId(), "topology_local_exact_footprint_confirmed_sealed");
        }
        // Several disconnected groups touch the old mouth. The count and their summed overlap with
        // the retained patches are reported, and no successor is chosen.
        if (components.size() != 1) {
            return SuccessorProbe.ambiguous(entry.lineageId(), components.size(),
                successorComponentsOverlapArea(retained, components), "topology_local_multiple_connected_successors");
        }
        List<SuccessorFace> faces = components.getFirst();
        // A single component can still be too large to turn into a descriptor. This reuses the
        // same face budget as promotion.
        if (faces.size() > MAX_SUCCESSOR_FACES) {
            return SuccessorProbe.incomplete(entry.lineageId(),
                "topology_local_successor_face_budget_exhausted", true);
        }
        MultipathRouteSearch.PhysicalApertureDescriptor successor = successorDescriptor(
            entry, retained, scene, graph, faces);
        if (successor == null) {
            return SuccessorProbe.incomplete(entry.lineageId(),
                "topology_local_successor_projection_incomplete", false);
        }
        // The successor needs its own collar captured around the new faces. If that fails, the
        // probe is incomplete rather than unique.
        Entry captured = Entry.successor(entry, successor, scene);
        if (captured == null) {
            return SuccessorProbe.incomplete(entry.lineageId(),
                "topology_local_successor_collar_incomplete", false);
        }
        return SuccessorProbe.unique(entry.lineageId(), captured, successorOverlapArea(retained, faces),
            "topology_local_unique_connected_successor");
    }

    /**
     * Lighter readiness check than validate. A witness blocks the probe only when its lookup is
     * INCOMPLETE, so MISMATCH witnesses are allowed through. Collar refs must still resolve to the
     * same space and block with topology available, but fingerprints are not compared, so a
     * changed shape does not stop the probe.
     */
    private static ProbeReadiness validateRetainedFootprint(
        Entry entry,
        AcousticScene scene,
        MultipathStructuralTopologyCache.WorkSession structuralWork,
        MultipathRouteSearch.PhysicalApertureDescriptor retained
    ) {
        for (MultipathRouteSearch.PhysicalMouthDescriptor.TransitionWitness witness
            : retained.physicalMouth().witnesses()) {
            MultipathRouteSearch.PhysicalMouthDescriptor.WitnessValidation validation =
                MultipathRouteSearch.validatePhysicalMouthWitness(scene, structuralWork, witness);
            if (validation.state() == MultipathRouteSearch.PhysicalMouthDescriptor.WitnessState.INCOMPLETE) {
                return ProbeReadiness.incomplete("topology_local_witness_lookup_incomplete", false);
            }
        }
        if (entry.collar().isEmpty()) {
            return ProbeReadiness.incomplete("topology_local_collar_unavailable", false);
        }
        for (CollarRef collar : entry.collar()) {
            // Collar positions are block coordinates, so the block centre is projected to world
            // space and looked up again. This catches a block that now resolves into a different
            // space or position.
            Vec3 world = scene.toWorldPosition(collar.acousticSpaceId(), Vec3.atCenterOf(collar.pos()));
            if (world == null) {
                return ProbeReadiness.incomplete("topology_local_collar_projection_incomplete", false);
            }
            AcousticBlockRef ref;
            try {
                ref = scene.blockAt(world);
            } catch (Throwable throwable) {
                return ProbeReadiness.incomplete("topology_local_collar_lookup_incomplete", false);
            }
            if (ref == null) {
                return ProbeReadiness.incomplete("topology_local_collar_lookup_incomplete", false);
            }
            if (!collar.acousticSpaceId().equals(ref.space().acousticId())
                || !collar.pos().equals(ref.pos())) {
                return ProbeReadiness.incomplete("topology_local_collar_identity_changed", false);
            }
            try {
                // The value returned by topology(ref) is not used. The call comes before the
                // availability query, and a throw from either is reported as the same reason.
                structuralWork.topology(ref);
                if (!structuralWork.topologyAvailable(ref)) {
                    return ProbeReadiness.incomplete("topology_local_collar_topology_unavailable", false);
                }
            } catch (Throwable throwable) {
                return ProbeReadiness.incomplete("topology_local_collar_topology_unavailable", false);
            }
        }
        return ProbeReadiness.ready();
    }

    /**
     * Candidates are transition faces with non-trivial area lying in the plane of some retained
     * patch. Seeds are candidates connected to a retained patch. A breadth-first search from each
     * seed follows connections among candidates, so a component can reach beyond the old mouth.
     * Example: old patch P, face A touching P, face B touching only A, and coplanar C touching
     * neither give one component [A, B]; C is dropped. Each pass scans all candidates, so cost
     * grows quadratically.
     */
    private static List<List<SuccessorFace>> connectedSuccessorFaces(
        MultipathRouteSearch.PhysicalApertureDescriptor retained,
        MultipathRouteSearch.PhysicalGraphSnapshot graph
    ) {
        List<MultipathRouteSearch.PhysicalMouthDescriptor.Patch> previous = retained.physicalMouth().patches();
        ArrayList<SuccessorFace> candidates = new ArrayList<>();
        for (MultipathRouteSearch.PhysicalTransitionSnapshot transition : graph.transitions()) {
            MultipathRouteSearch.PhysicalFaceSnapshot face = transition.face();
            if (face == null || face.area() <= SUCCESSOR_EPSILON) {
                continue;
            }
            MultipathRouteSearch.PhysicalMouthDescriptor.Patch patch = patch(face);
            if (previous.stream().anyMatch(value -> samePlane(value, patch))) {
                candidates.add(new SuccessorFace(transition, patch));
            }
        }
        ArrayList<SuccessorFace> seeds = new ArrayList<>();
        for (SuccessorFace candidate : candidates) {
            if (previous.stream().anyMatch(value -> samePlaneConnected(value, candidate.patch()))) {
                seeds.add(candidate);
            }
        }
        if (seeds.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        ArrayList<List<SuccessorFace>> components = new ArrayList<>();
        for (SuccessorFace seed : seeds) {
            // Visited is keyed by transition stable key. A seed already absorbed through another
            // seed's search is skipped, so two seeds linked through candidates yield one
            // component, not two.
            if (!visited.add(seed.transition().stableKey())) {
                continue;
            }
            ArrayDeque<SuccessorFace> queue = new ArrayDeque<>();
            ArrayList<SuccessorFace> component = new ArrayList<>();
            queue.add(seed);
            while (!queue.isEmpty()) {
                SuccessorFace current = queue.removeFirst();
                component.add(current);
                for (SuccessorFace candidate : candidates) {
                    if (!visited.contains(candidate.transition().stableKey())
                        && samePlaneConnected(current.patch(), candidate.patch())) {
                        visited.add(candidate.transition().stableKey());
                        queue.addLast(candidate);
                    }
                }
            }
            // Faces are sorted within each component, and components are sorted by their first
            // key, so results are deterministic regardless of graph order. successorDescriptor
            // relies on this because it uses the first face for the plane and normal.
            component.sort(Comparator.comparing(value -> value.transition().stableKey()));
            components.add(List.copyOf(component));
        }
        components.sort(Comparator.comparing(component -> component.getFirst().transition().stableKey()));
        return List.copyOf(components);
    }

    private static boolean hasLocalSuccessorFrontier(
        MultipathRouteSearch.PhysicalApertureDescriptor retained,
        MultipathRouteSearch.PhysicalGraphSnapshot graph
    ) {
        // Frontiers without a face are ignored. A frontier counts as local when its face is
        // coplanar with and connected to any retained mouth patch.
        return graph.frontiers().stream()
            .map(MultipathRouteSearch.PhysicalFrontierSnapshot::face)
            .filter(Objects::nonNull)
            .map(PhysicalApertureInventory::patch)
            .anyMatch(frontier -> retained.physicalMouth().patches().stream()
                .anyMatch(previous -> samePlaneConnected(previous, frontier)));
    }

    /**
     * Turns each local frontier into a real transition so it can join successor components. The
     * frontier's candidate node is reused by stable key or appended with the next free index,
     * which is one past the largest existing index. For example, nodes 0..4 and a frontier from
     * node 3 to unknown key K add node 5 and transition "topology-local-frontier:3:5:<faceKey>".
     * Non-local frontiers stay as frontiers. With nothing promoted, the original graph object is
     * returned.
     */
    private static PromotedSuccessorGraph promoteLocalSuccessorFrontiers(
        MultipathRouteSearch.PhysicalApertureDescriptor retained,
        MultipathRouteSearch.PhysicalGraphSnapshot graph
    ) {
        ArrayList<MultipathRouteSearch.PhysicalNodeSnapshot> nodes = new ArrayList<>(graph.nodes());
        LinkedHashMap<String, Integer> indicesByKey = new LinkedHashMap<>();
        int nextIndex = 0;
        for (MultipathRouteSearch.PhysicalNodeSnapshot node : nodes) {
            indicesByKey.put(node.stableKey(), node.index());
            nextIndex = Math.max(nextIndex, node.index() + 1);
        }

        LinkedHashMap<String, MultipathRouteSearch.PhysicalTransitionSnapshot> transitions =
            new LinkedHashMap<>();
        for (MultipathRouteSearch.PhysicalTransitionSnapshot transition : graph.transitions()) {
            transitions.put(transition.stableKey(), transition);
        }

        ArrayList<MultipathRouteSearch.PhysicalFrontierSnapshot> unresolved = new ArrayList<>();
        int promotedFaces = 0;
        for (MultipathRouteSearch.PhysicalFrontierSnapshot frontier : graph.frontiers()) {
            MultipathRouteSearch.PhysicalFaceSnapshot face = frontier.face();
            boolean local = face != null && retained.physicalMouth().patches().stream()
                .anyMatch(previous -> samePlaneConnected(previous, patch(face)));
            if (!local) {
                unresolved.add(frontier);
                continue;
            }
            // Pre-increment, so the sixty-fifth local frontier aborts. The original, unpromoted
            // graph is returned with the exhausted flag, and the caller stops there.
            if (++promotedFaces > MAX_SUCCESSOR_FACES) {
                return new PromotedSuccessorGraph(graph, true);
            }
            Integer candidateIndex = indicesByKey.get(frontier.candidateNodeKey());
            if (candidateIndex == null) {
                candidateIndex = nextIndex++;
                indicesByKey.put(frontier.candidateNodeKey(), candidateIndex);
                nodes.add(new MultipathRouteSearch.PhysicalNodeSnapshot(
                    candidateIndex, frontier.candidateNodeKey(), frontier.candidateAcousticSpaceId(),
                    frontier.candidateBlock(), frontier.candidateComponentId(),
                    frontier.candidateLocalCenter(), frontier.candidateWorldCenter(),
                    frontier.fromNode(), false));
            }
            // Node indices are ordered so that the same pair and face always give the same key.
            // putIfAbsent then keeps an existing transition instead of adding a duplicate.
            int first = Math.min(frontier.fromNode(), candidateIndex);
            int second = Math.max(frontier.fromNode(), candidateIndex);
            String key = "topology-local-frontier:" + first + ":" + second + ":" + face.stableKey();
            transitions.putIfAbsent(key,
                new MultipathRouteSearch.PhysicalTransitionSnapshot(
                    key, first, second, face,
                    frontier.constricted() ? "topology-local-frontier:" + face.stableKey() : null));
        }
        if (promotedFaces == 0) {
            return new PromotedSuccessorGraph(graph, false);
        }
        return new PromotedSuccessorGraph(new MultipathRouteSearch.PhysicalGraphSnapshot(
            List.copyOf(nodes), List.copyOf(transitions.values()), graph.portals(), List.copyOf(unresolved)),
            false);
    }

    /**
     * Compares only space, axis and plane coordinate within epsilon. It says nothing about whether
     * the rectangles touch, which samePlaneConnected adds.
     */
    private static boolean samePlane(
        MultipathRouteSearch.PhysicalMouthDescriptor.Patch first,
        MultipathRouteSearch.PhysicalMouthDescriptor.Patch second
    ) {
        return first.acousticSpaceId().equals(second.acousticSpaceId())
            && first.axis() == second.axis()
            && Math.abs(first.coordinate() - second.coordinate()) <= SUCCESSOR_EPSILON;
    }

    /**
     * Connection itself is judged by MultipathRouteSearch.physicalSurfacePatchesConnected. This
     * wrapper rejects pairs on different planes first.
     */
    private static boolean samePlaneConnected(
        MultipathRouteSearch.PhysicalMouthDescriptor.Patch first,
        MultipathRouteSearch.PhysicalMouthDescriptor.Patch second
    ) {
        return samePlane(first, second)
            && MultipathRouteSearch.physicalSurfacePatchesConnected(first, second);
    }

    /**
     * Sums overlap over every successor-face and retained-patch pair. A face overlapping two
     * retained patches contributes both overlaps.
     */
    private static double successorOverlapArea(
        MultipathRouteSearch.PhysicalApertureDescriptor retained,
        List<SuccessorFace> faces
    ) {
        return faces.stream()
            .mapToDouble(current -> retained.physicalMouth().patches().stream()
                .mapToDouble(previous ->
                    MultipathRouteSearch.physicalSurfacePatchOverlapArea(previous, current.patch()))
                .sum())
            .sum();
    }

    private static double successorComponentsOverlapArea(
        MultipathRouteSearch.PhysicalApertureDescriptor retained,
        List<List<SuccessorFace>> components
    ) {
        return components.stream()
            .mapToDouble(component -> successorOverlapArea(retained, component))
            .sum();
    }

    /**
     * Builds the replacement descriptor for a single successor component. The listener normal
     * comes from the first retained cut face coplanar with the first patch. Each face then yields
     * a patch, cut face, witness and world patch carrying that normal. Returns null when no
     * coplanar cut face exists, a node index is missing, the summed area is non-finite or tiny, or
     * the scene cannot map the normal to world space.
     */
    private static @Nullable MultipathRouteSearch.PhysicalApertureDescriptor successorDescriptor(
        Entry entry,
        MultipathRouteSearch.PhysicalApertureDescriptor retained,
        AcousticScene scene,
        MultipathRouteSearch.PhysicalGraphSnapshot graph,
        List<SuccessorFace> faces
    ) {
        if (faces.isEmpty()) {
            return null;
        }
        Map<Integer, MultipathRouteSearch.PhysicalNodeSnapshot> nodes = new HashMap<>();
        for (MultipathRouteSearch.PhysicalNodeSnapshot node : graph.nodes()) {
            nodes.put(node.index(), node);
        }
        MultipathRouteSearch.PhysicalMouthDescriptor.Patch firstPatch = faces.getFirst().patch();
        Direction listenerNormal = retained.cutFaces().stream()
            .filter(face -> samePlane(face, firstPatch))
            .map(MultipathRouteSearch.PhysicalCutFaceDescriptor::listenerNormal)
            .findFirst()
            .orElse(null);
        if (listenerNormal == null) {
            return null;
        }
        ArrayList<MultipathRouteSearch.PhysicalMouthDescriptor.Patch> patches = new ArrayList<>();
        ArrayList<MultipathRouteSearch.PhysicalCutFaceDescriptor> cutFaces = new ArrayList<>();
        ArrayList<MultipathRouteSearch.PhysicalMouthDescriptor.TransitionWitness> witnesses =
            new ArrayList<>();
        ArrayList<ApertureMouthConstraint.WorldPatch> worldPatches = new ArrayList<>();
        for (SuccessorFace value : faces) {
            MultipathRouteSearch.PhysicalFaceSnapshot face = value.transition().face();
            MultipathRouteSearch.PhysicalNodeSnapshot directionNode = nodes.get(face.directionFromNode());
            // The node on the face's direction side is known. The other end of the transition is
            // whichever of its two nodes that is not.
            int oppositeIndex = face.directionFromNode() == value.transition().firstNode()
                ? value.transition().secondNode()
                : value.transition().firstNode();
            MultipathRouteSearch.PhysicalNodeSnapshot oppositeNode = nodes.get(oppositeIndex);
            if (directionNode == null || oppositeNode == null) {
                return null;
            }
            MultipathRouteSearch.PhysicalMouthDescriptor.SideIdentity directionSide = sideIdentity(directionNode);
            MultipathRouteSearch.PhysicalMouthDescriptor.SideIdentity oppositeSide = sideIdentity(oppositeNode);
            // If the face's direction equals the listener normal, the direction-side node is the
            // listener side; otherwise the opposite node is. For example, listener normal UP with
            // face direction DOWN makes the opposite node the listener side.
            MultipathRouteSearch.PhysicalMouthDescriptor.SideIdentity listener =
                face.direction() == listenerNormal ? directionSide : oppositeSide;
            MultipathRouteSearch.PhysicalMouthDescriptor.SideIdentity exterior =
                listener == directionSide ? oppositeSide : directionSide;
            MultipathRouteSearch.PhysicalMouthDescriptor.Patch patch = value.patch();
            patches.add(patch);
            cutFaces.add(new MultipathRouteSearch.PhysicalCutFaceDescriptor(
                patch.stableKey(), patch.acousticSpaceId(), patch.axis(), patch.coordinate(),
                patch.minU(), patch.maxU(), patch.minV(), patch.maxV(), patch.area(),
                listenerNormal, patch.localOrigin(), patch.localU(), patch.localV()));
            // Witnesses keep the previous mouth's selected raw portal id, so the successor stays
            // linked to the same raw portal evidence.
            witnesses.add(new MultipathRouteSearch.PhysicalMouthDescriptor.TransitionWitness(
                value.transition().stableKey(), patch.stableKey(),
                retained.physicalMouth().selectedRawPortalId(),
                listener, exterior, patch, listenerNormal, face.crossSpace()));
            worldPatches.add(new ApertureMouthConstraint.WorldPatch(
                patch.stableKey(), patch.acousticSpaceId(), listenerNormal, patch.localOrigin(),
                patch.localU(), patch.localV(), face.worldOrigin(), face.worldU(), face.worldV()));
        }
        // Sorting by stable keys makes the descriptor independent of component order.
        // listenerRegion and exteriorRegion are read from the first witness after this sort.
        patches.sort(Comparator.comparing(MultipathRouteSearch.PhysicalMouthDescriptor.Patch::stableKey));
        cutFaces.sort(Comparator.comparing(MultipathRouteSearch.PhysicalCutFaceDescriptor::stableFaceKey));
        witnesses.sort(Comparator.comparing(MultipathRouteSearch.PhysicalMouthDescriptor.TransitionWitness::faceKey));
        double area = patches.stream().mapToDouble(MultipathRouteSearch.PhysicalMouthDescriptor.Patch::area).sum();
        if (!Double.isFinite(area) || area <= SUCCESSOR_EPSILON) {
            return null;
        }
        // The id depends only on domain, space and the sorted patch keys, so the same set of
        // successor faces gives the same structural id on every probe.
        String structuralId = successorStructuralId(
            entry.domain(), firstPatch.acousticSpaceId(), patches);
        ApertureMouthConstraint constraint = new ApertureMouthConstraint(
            structuralId, worldPatches, retained.worldListenerMouthAnchor());
        // The old local listener anchor is projected onto the new mouth constraint to give the new
        // anchor. containsLocal then sets the retained flag, and its negation sets the projected
        // flag, on the mouth.
        ApertureMouthConstraint.Projection projection = constraint.projectLocal(retained.localListenerMouthAnchor());
        // Direction.step() gives the unit offset of the normal in local space. The scene maps it
        // to world space, and a missing or near-zero result aborts the descriptor.
        Vec3 localNormal = new Vec3(listenerNormal.step());
        Vec3 worldNormal = scene.toWorldDirection(firstPatch.acousticSpaceId(), localNormal);
        if (worldNormal == null || worldNormal.lengthSqr() <= SUCCESSOR_EPSILON) {
            return null;
        }
        MultipathRouteSearch.PhysicalMouthDescriptor previousMouth = retained.physicalMouth();
        MultipathRouteSearch.PhysicalMouthDescriptor mouth = new MultipathRouteSearch.PhysicalMouthDescriptor(
            true, structuralId,
            MultipathRouteSearch.PhysicalMouthDescriptor.SurfaceAuthority.EXACT_BOUNDARY_SURFACE,
            "topology_local_successor_probe", "topology_local_exact_connected_successor",
            previousMouth.selectedRawPortalId(), firstPatch.acousticSpaceId(), firstPatch.axis(),
            firstPatch.coordinate(), patches, projection.localPosition(), projection.worldPosition(),
            localNormal, worldNormal.normalize(), localNormal, worldNormal.normalize(), area,
            constraint.withAnchor(projection.worldPosition()), witnesses,
            previousMouth.rawThroatEvidence(), "none",
            constraint.containsLocal(retained.localListenerMouthAnchor()),
            !constraint.containsLocal(retained.localListenerMouthAnchor()));
        // Counts cut faces per axis name; for example three faces on the Y plane give {"y": 3}.
        LinkedHashMap<String, Integer> axes = new LinkedHashMap<>();
        for (MultipathRouteSearch.PhysicalCutFaceDescriptor face : cutFaces) {
            axes.merge(face.axis().getName(), 1, Integer::sum);
        }
        String listenerRegion = witnesses.getFirst().listenerSide().stableNodeKey();
        String exteriorRegion = witnesses.getFirst().exteriorSide().stableNodeKey();
        return new MultipathRouteSearch.PhysicalApertureDescriptor(
            true, structuralId, "topology_local_successor_probe", area,
            "exact_physical_opening_area", true, area, cutFaces, Map.copyOf(axes),
            listenerRegion, exteriorRegion, cutFaces.size(), cutFaces.size(),
            mouth.localAnchor(), mouth.worldAnchor(), localNormal, worldNormal.normalize(),
            retained.localSourceAttachmentSamples(), retained.worldSourceAttachmentSamples(),
            graph.nodes().size(), graph.transitions().size(), cutFaces.size(), 1,
            false, false, false, "none",
            mouth.previousAnchorRetained(), mouth.previousAnchorProjected(), mouth.constraint(), mouth);
    }

    /**
     * Mixes the domain's diagnostic name, the space and the sorted patch keys, each through
     * String.hashCode. The id has the form "<space>:physical_aperture:<hex>", with the hash
     * printed as unsigned hexadecimal without leading zeros. Sorting the keys here makes the id
     * independent of list order.
     */
    private static String successorStructuralId(
        AcousticDomainKey domain,
        String space,
        List<MultipathRouteSearch.PhysicalMouthDescriptor.Patch> patches
    ) {
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, domain.diagnosticName().hashCode());
        hash = mix(hash, space.hashCode());
        for (String key : patches.stream()
            .map(MultipathRouteSearch.PhysicalMouthDescriptor.Patch::stableKey)
            .sorted()
            .toList()) {
            hash = mix(hash, key.hashCode());
        }
        return space + ":physical_aperture:" + Long.toUnsignedString(hash, 16);
    }

    // FNV-1a style hashing step.
    private static long mix(long hash, int value) {
        return (hash ^ value) * 0x100000001b3L;
    }

    /**
     * Maps a face's (u, v) ranges onto local axes: an X face spans Y as u and Z as v, a Y face
     * spans X and Z, and a Z face spans X and Y. For example, a Y face at coordinate 2 with u and
     * v both 0..1 gives origin (0, 2, 0), U = (1, 0, 0) and V = (0, 0, 1).
     */
    private static MultipathRouteSearch.PhysicalMouthDescriptor.Patch patch(
        MultipathRouteSearch.PhysicalFaceSnapshot face
    ) {
        Vec3 localOrigin;
        Vec3 localU;
        Vec3 localV;
        switch (face.axis()) {
            case X -> {
                localOrigin = new Vec3(face.coordinate(), face.minU(), face.minV());
                localU = new Vec3(0.0D, face.maxU() - face.minU(), 0.0D);
                localV = new Vec3(0.0D, 0.0D, face.maxV() - face.minV());
            }
            case Y -> {
                localOrigin = new Vec3(face.minU(), face.coordinate(), face.minV());
                localU = new Vec3(face.maxU() - face.minU(), 0.0D, 0.0D);
                localV = new Vec3(0.0D, 0.0D, face.maxV() - face.minV());
            }
            case Z -> {
                localOrigin = new Vec3(face.minU(), face.minV(), face.coordinate());
                localU = new Vec3(face.maxU() - face.minU(), 0.0D, 0.0D);
                localV = new Vec3(0.0D, face.maxV() - face.minV(), 0.0D);
            }
            default -> throw new MatchException(null, null);
        }
        return new MultipathRouteSearch.PhysicalMouthDescriptor.Patch(
            face.stableKey(), face.acousticSpaceId(), face.axis(), face.coordinate(),
            face.minU(), face.maxU(), face.minV(), face.maxV(), face.area(),
            localOrigin, localU, localV);
    }

    /**
     * Same plane test as the patch pair, used to find which retained cut face, and so which
     * listener normal, belongs to a successor patch.
     */
    private static boolean samePlane(
        MultipathRouteSearch.PhysicalCutFaceDescriptor face,
        MultipathRouteSearch.PhysicalMouthDescriptor.Patch patch
    ) {
        return face.acousticSpaceId().equals(patch.acousticSpaceId())
            && face.axis() == patch.axis()
            && Math.abs(face.coordinate() - patch.coordinate()) <= SUCCESSOR_EPSILON;
    }

    /**
     * Copies a graph node's identity fields into the side identity stored on witnesses. Later
     * witness validation compares the scene against these fields.
     */
    private static MultipathRouteSearch.PhysicalMouthDescriptor.SideIdentity sideIdentity(
        MultipathRouteSearch.PhysicalNodeSnapshot node
    ) {
        return new MultipathRouteSearch.PhysicalMouthDescriptor.SideIdentity(
            node.stableKey(), node.acousticSpaceId(), node.block(), node.componentId(),
            node.localCenter());
    }

    /**
     * A legacy exterior is an exterior-aperture candidate whose canonical aperture is absent or
     * has no physical geometry. These are the only candidates claimLegacy may suppress.
     */
    private static boolean isLegacyExterior(MultipathRouteSearch.Candidate candidate) {
        if (candidate == null || candidate.routeClass() != MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE) {
            return false;
        }
        MultipathRouteSearch.ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
        MultipathRouteSearch.CanonicalApertureDescriptor aperture = evidence == null ? null
            : evidence.canonicalAperture();
        return aperture == null || !aperture.physicalAperture().geometryAvailable();
    }

    private static boolean claimsLegacy(Entry entry, MultipathRouteSearch.Candidate candidate) {
        return claimsLegacy(entry.domain(), entry.physical(), entry.rawClaimIds(), candidate);
    }

    /**
     * A claim needs the candidate's proof domain to equal the entry's domain. After that, any
     * shared raw identifier (proof portal, arrival portal, raw proof portal or route throat id)
     * claims it. Failing that, the candidate's local position, or any route throat's, must be in
     * the mouth's space and project onto the mouth constraint within squared distance 1e-6, which
     * is 0.001 units.
     */
    private static boolean claimsLegacy(
        AcousticDomainKey domain,
        MultipathRouteSearch.PhysicalApertureDescriptor physical,
        Set<String> rawClaimIds,
        MultipathRouteSearch.Candidate candidate
    ) {
        MultipathRouteSearch.ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
        if (evidence == null || evidence.proof() == null || !domain.equals(evidence.proof().domain())) {
            return false;
        }
        LinkedHashSet<String> candidateClaims = new LinkedHashSet<>();
        candidateClaims.add(evidence.proofPortalId());
        candidateClaims.add(evidence.arrivalPortalId());
        candidateClaims.add(evidence.proof().rawProofPortalId());
        candidate.routeThroats().forEach(throat -> candidateClaims.add(throat.stableId()));
        if (candidateClaims.stream().anyMatch(rawClaimIds::contains)) {
            return true;
        }
        // Without an available mouth constraint, only identifier overlap can claim.
        ApertureMouthConstraint constraint = physical.mouthConstraint();
        if (constraint == null || !constraint.available()) {
            return false;
        }
        if (physical.physicalMouth().acousticSpaceId().equals(candidate.acousticSpaceId())
            && constraint.projectLocal(candidate.localPosition()).distanceSquared() <= 1.0e-6D) {
            return true;
        }
        return candidate.routeThroats().stream().anyMatch(throat ->
            physical.physicalMouth().acousticSpaceId().equals(throat.acousticSpaceId())
                && constraint.projectLocal(throat.localPosition()).distanceSquared() <= 1.0e-6D);
    }

    private static boolean samePhysicalFootprint(Entry first, Entry second) {
        return first.domain().equals(second.domain()) && connectedPhysicalFootprint(first, second);
    }

    /**
     * Footprints match only within one domain, and only if some pair of mouth patches is
     * connected.
     */
    private static boolean samePhysicalFootprint(ClosedEntry first, Entry second) {
        return first.domain().equals(second.domain())
            && connectedPhysicalFootprint(first.physical(), second.physical());
    }

    private static boolean connectedPhysicalFootprint(Entry first, Entry second) {
        return connectedPhysicalFootprint(first.physical(), second.physical());
    }

    /**
     * Both mouths must be available. One connected pair of patches is enough, so a resized opening
     * that still touches the old footprint matches.
     */
    private static boolean connectedPhysicalFootprint(
        MultipathRouteSearch.PhysicalApertureDescriptor first,
        MultipathRouteSearch.PhysicalApertureDescriptor second
    ) {
        MultipathRouteSearch.PhysicalMouthDescriptor firstMouth = first.physicalMouth();
        MultipathRouteSearch.PhysicalMouthDescriptor secondMouth = second.physicalMouth();
        return firstMouth.available() && secondMouth.available()
            && firstMouth.patches().stream().anyMatch(firstPatch ->
                secondMouth.patches().stream().anyMatch(secondPatch ->
                    MultipathRouteSearch.physicalSurfacePatchesConnected(firstPatch, secondPatch)));
    }

    /**
     * Convenience overload that opens a fresh structural work session for the scene's current
     * topology version. A null scene passes a null session, and the full overload then returns a
     * hard failure.
     */
    Validation validate(Entry entry, AcousticScene scene) {
        return this.validate(entry, scene,
            scene == null ? null
                : MultipathStructuralTopologyCache.fresh(scene, scene.acousticTopologyVersion()));
    }

    /**
     * Checks run in a fixed order, and the first failure is returned with diagnostics. Domain
     * change or lost projection host gives DOMAIN_OR_LIFECYCLE_LOST. A lookup that could not be
     * completed gives INCOMPLETE. An observed change gives REVALIDATION_REQUIRED: witness
     * mismatch, a collar block in another space or position, or a changed shape fingerprint. On
     * success the reprojected descriptor is returned.
     */
    Validation validate(
        Entry entry,
        AcousticScene scene,
        MultipathStructuralTopologyCache.WorkSession structuralWork
    ) {
        if (entry == null || scene == null) {
            return Validation.hard("inventory_missing");
        }
        if (!entry.domain().equals(scene.acousticDomainKey())) {
            return Validation.failure(State.DOMAIN_OR_LIFECYCLE_LOST, "inventory_domain_changed", null,
                failure(entry, scene, State.DOMAIN_OR_LIFECYCLE_LOST, "inventory_domain_changed",
                    FailureKind.DOMAIN_CHANGED, 0, null, null, null, null, null, null));
        }
        MultipathRouteSearch.PhysicalApertureDescriptor projected = entry.physical().reproject(scene);
        if (projected == null) {
            return Validation.failure(State.DOMAIN_OR_LIFECYCLE_LOST,
                "inventory_physical_mouth_host_unavailable", null,
                failure(entry, scene, State.DOMAIN_OR_LIFECYCLE_LOST,
                    "inventory_physical_mouth_host_unavailable", FailureKind.HOST_UNAVAILABLE,
                    0, null, null, null, null, null, null));
        }
        MultipathRouteSearch.PhysicalMouthDescriptor mouth = projected.physicalMouth();
        // Mouth witnesses are checked only when the reprojected footprint has geometry. Without
        // it, the witness loop is skipped and the collar checks alone decide.
        if (projected.geometryAvailable() && (!mouth.available() || mouth.witnesses().isEmpty())) {
            return Validation.failure(State.INCOMPLETE, "inventory_physical_mouth_lookup_incomplete", projected,
                failure(entry, scene, State.INCOMPLETE, "inventory_physical_mouth_lookup_incomplete",
                    FailureKind.MOUTH_WITNESS_UNAVAILABLE, 0, null, null, null, null, null, null));
        }
        for (int index = 0; projected.geometryAvailable() && index < mouth.witnesses().size(); index++) {
            MultipathRouteSearch.PhysicalMouthDescriptor.TransitionWitness witness =
                mouth.witnesses().get(index);
            MultipathRouteSearch.PhysicalMouthDescriptor.WitnessValidation validation =
                MultipathRouteSearch.validatePhysicalMouthWitness(scene, structuralWork, witness);
            if (validation.state() == MultipathRouteSearch.PhysicalMouthDescriptor.WitnessState.INCOMPLETE) {
                // An incomplete witness whose mismatch kind mentions "host" is reported as a host
                // problem; any other incomplete witness is reported as a lookup problem.
                String reason = validation.mismatchKind().contains("host")
                    ? "inventory_physical_mouth_host_unavailable"
                    : "inventory_physical_mouth_lookup_incomplete";
                return Validation.failure(State.INCOMPLETE, reason, projected,
                    mouthFailure(entry, scene, State.INCOMPLETE, reason, index, witness, validation));
            }
            if (validation.state() == MultipathRouteSearch.PhysicalMouthDescriptor.WitnessState.MISMATCH) {
                return Validation.failure(State.REVALIDATION_REQUIRED,
                    "inventory_physical_mouth_resized_or_closed", projected,
                    mouthFailure(entry, scene, State.REVALIDATION_REQUIRED,
                        "inventory_physical_mouth_resized_or_closed", index, witness, validation));
            }
        }
        if (entry.collar().isEmpty()) {
            return Validation.failure(State.INCOMPLETE, "inventory_collar_unavailable", projected,
                failure(entry, scene, State.INCOMPLETE, "inventory_collar_unavailable",
                    FailureKind.COLLAR_UNAVAILABLE, 0, null, null, null, null, null, null));
        }
        // Counts collar refs that fully passed before a failure, so the diagnostic shows how far
        // validation got.
        int validated = 0;
        for (int index = 0; index < entry.collar().size(); index++) {
            CollarRef collar = entry.collar().get(index);
            Vec3 world = scene.toWorldPosition(collar.acousticSpaceId(), Vec3.atCenterOf(collar.pos()));
            if (world == null) {
                return Validation.failure(State.DOMAIN_OR_LIFECYCLE_LOST, "inventory_host_unavailable", projected,
                    failure(entry, scene, State.DOMAIN_OR_LIFECYCLE_LOST, "inventory_host_unavailable",
                        FailureKind.PROJECTION_UNAVAILABLE, validated, index, collar, null, null, null, null));
            }
            AcousticBlockRef current;
            try {
                current = scene.blockAt(world);
            } catch (Throwable throwable) {
                return Validation.failure(State.INCOMPLETE, "inventory_collar_lookup_failed", projected,
                    failure(entry, scene, State.INCOMPLETE, "inventory_collar_lookup_failed",
                        FailureKind.COLLAR_LOOKUP_EXCEPTION, validated, index, collar, world, null, null, throwable));
            }
            if (current == null
                || !collar.acousticSpaceId().equals(current.space().acousticId())
                || !collar.pos().equals(current.pos())) {
                // A missing block or a different space is a space mismatch; the same space at a
                // different position is a block mismatch. Both share one reason string and differ
                // only in the failure kind.
                FailureKind kind = current == null || !collar.acousticSpaceId().equals(current.space().acousticId())
                    ? FailureKind.COLLAR_SPACE_MISMATCH
                    : FailureKind.COLLAR_BLOCK_MISMATCH;
                return Validation.failure(State.REVALIDATION_REQUIRED, "inventory_collar_space_changed", projected,
                    failure(entry, scene, State.REVALIDATION_REQUIRED, "inventory_collar_space_changed",
                        kind, validated, index, collar, world, current, null, null));
            }
            if (!collar.available()) {
                return Validation.failure(State.INCOMPLETE, "inventory_collar_capture_unavailable", projected,
                    failure(entry, scene, State.INCOMPLETE, "inventory_collar_capture_unavailable",
                        FailureKind.COLLAR_UNAVAILABLE, validated, index, collar, world, current, null, null));
            }
            // Recomputes the collision-shape fingerprint for the current block and compares it
            // with the one stored at capture. Any change to free boxes or face patches, even with
            // the same block identity, requires revalidation.
            LookupEvidence evidence = topologyFingerprint(CollisionShapeTopology.lookup(current));
            if (!evidence.available()) {
                return Validation.failure(State.INCOMPLETE, "inventory_collar_lookup_unavailable", projected,
                    failure(entry, scene, State.INCOMPLETE, "inventory_collar_lookup_unavailable",
                        FailureKind.TOPOLOGY_LOOKUP_UNAVAILABLE, validated, index, collar, world, current,
                        null, null));
            }
            if (evidence.fingerprint() != collar.fingerprint()) {
                return Validation.failure(State.REVALIDATION_REQUIRED, "inventory_local_collar_changed", projected,
                    failure(entry, scene, State.REVALIDATION_REQUIRED, "inventory_local_collar_changed",
                        FailureKind.TOPOLOGY_FINGERPRINT_MISMATCH, validated, index, collar, world, current,
                        evidence, null));
            }
            validated++;
        }
        return Validation.valid(projected);
    }

    /**
     * Fills the witness-specific diagnostic fields and leaves the collar-specific ones null. Its
     * validated-reference count is always 0, since witnesses are checked before any collar ref.
     */
    private static MultipathRouteSearch.PhysicalInventoryFirstFailure mouthFailure(
        Entry entry,
        AcousticScene scene,
        State state,
        String reason,
        int witnessIndex,
        MultipathRouteSearch.PhysicalMouthDescriptor.TransitionWitness witness,
        MultipathRouteSearch.PhysicalMouthDescriptor.WitnessValidation validation
    ) {
        AcousticDomainKey actualDomain = scene == null ? null : scene.acousticDomainKey();
        return new MultipathRouteSearch.PhysicalInventoryFirstFailure(
            entry.key(), entry.physical().physicalStructuralApertureId(),
            state.name().toLowerCase(Locale.ROOT), reason, entry.collar().size(), 0,
            validation.mismatchKind(), null, entry.domain().diagnosticName(),
            actualDomain == null ? null : actualDomain.diagnosticName(),
            null, null, null, null, null,
            witness.listenerSide().acousticSpaceId(),
            witness.listenerSide().localBlock(), null,
            validation.actualAcousticSpaceId(), validation.actualLocalBlock(),
            null, null, witnessIndex, witness.transitionKey(), witness.faceKey(),
            witness.listenerSide().stableNodeKey(), witness.exteriorSide().stableNodeKey(),
            witness.listenerSide().componentId(), witness.exteriorSide().componentId(),
            validation.actualComponentId(), validation.mismatchKind());
    }

    /**
     * Counterpart of mouthFailure for collar and domain failures. It fills the collar origin,
     * positions, expected and actual fingerprints and exception class, and leaves the witness
     * fields null. validatedReferences is clamped to at least 0.
     */
    private static MultipathRouteSearch.PhysicalInventoryFirstFailure failure(
        Entry entry,
        AcousticScene scene,
        State state,
        String reason,
        FailureKind kind,
        int validatedReferences,
        @Nullable Integer collarIndex,
        @Nullable CollarRef collar,
        @Nullable Vec3 world,
        @Nullable AcousticBlockRef actual,
        @Nullable LookupEvidence actualTopology,
        @Nullable Throwable exception
    ) {
        AcousticDomainKey actualDomain = scene == null ? null : scene.acousticDomainKey();
        return new MultipathRouteSearch.PhysicalInventoryFirstFailure(
            entry.key(), entry.physical().physicalStructuralApertureId(),
            state.name().toLowerCase(Locale.ROOT), reason, entry.collar().size(), Math.max(0, validatedReferences),
            kind.name().toLowerCase(Locale.ROOT),
            exception == null ? null : exception.getClass().getName(),
            entry.domain().diagnosticName(), actualDomain == null ? null : actualDomain.diagnosticName(),
            collarIndex,
            collar == null ? null : collar.origin().cutFaceKey(),
            collar == null ? null : collar.origin().sampleSide().name().toLowerCase(Locale.ROOT),
            collar == null ? null : collar.origin().centerSample(),
            collar == null || collar.origin().neighborDirection() == null
                ? null : collar.origin().neighborDirection().getName(),
            collar == null ? null : collar.acousticSpaceId(),
            collar == null ? null : collar.pos(),
            world,
            actual == null ? null : actual.space().acousticId(),
            actual == null ? null : actual.pos(),
            collar == null ? null : collar.fingerprint(),
            actualTopology == null || !actualTopology.available() ? null : actualTopology.fingerprint(),
            null, null, null, null, null, null, null, null, null);
    }

    /**
     * A lookup that is absent or not cacheable gives no fingerprint; capture treats that as a
     * collar failure and validate as INCOMPLETE. Otherwise the hash covers the open and blocked
     * flags, components sorted by id, each box's bounds as raw double bits, and each direction's
     * face patches in Direction order. The direction's ordinal is mixed even when it has no
     * patches. Boxes and patches are hashed in the order the lookup lists them.
     */
    private static LookupEvidence topologyFingerprint(CollisionShapeTopology.Lookup lookup) {
        if (lookup == null || !lookup.cacheable()) {
            return LookupEvidence.unavailable();
        }
        CollisionShapeTopology.Topology topology = lookup.topology();
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, topology.whollyOpen() ? 1L : 0L);
        hash = mix(hash, topology.whollyBlocked() ? 1L : 0L);
        for (CollisionShapeTopology.FreeComponent component : topology.components().stream()
            .sorted(Comparator.comparingInt(CollisionShapeTopology.FreeComponent::id))
            .toList()) {
            hash = mix(hash, component.id());
            for (CollisionShapeTopology.FreeBox box : component.boxes()) {
                hash = mix(hash, Double.doubleToLongBits(box.minX()));
                hash = mix(hash, Double.doubleToLongBits(box.minY()));
                hash = mix(hash, Double.doubleToLongBits(box.minZ()));
                hash = mix(hash, Double.doubleToLongBits(box.maxX()));
                hash = mix(hash, Double.doubleToLongBits(box.maxY()));
                hash = mix(hash, Double.doubleToLongBits(box.maxZ()));
            }
            for (Direction direction : Direction.values()) {
                hash = mix(hash, direction.ordinal());
                for (CollisionShapeTopology.FacePatch patch
                    : component.faces().getOrDefault(direction, List.of())) {
                    hash = mix(hash, Double.doubleToLongBits(patch.minU()));
                    hash = mix(hash, Double.doubleToLongBits(patch.maxU()));
                    hash = mix(hash, Double.doubleToLongBits(patch.minV()));
                    hash = mix(hash, Double.doubleToLongBits(patch.maxV()));
                }
            }
        }
        return LookupEvidence.available(hash);
    }

    /**
     * Long counterpart of mix. Integer callers widen to the same value, so both overloads give the
     * same result.
     */
    private static long mix(long hash, long value) {
        return (hash ^ value) * 0x100000001b3L;
    }

    /**
     * One captured aperture lineage: its inventory key, lineage id, proof domain, the candidate it
     * came from, the exact physical descriptor, the collar refs, the raw ids it claims and its
     * last recorded disposition. The compact constructor turns null collar and claims into empty
     * immutable copies and defaults the disposition to VALID_UNCHANGED.
     */
    record Entry(
        String key,
        String lineageId,
        AcousticDomainKey domain,
        MultipathRouteSearch.Candidate template,
        MultipathRouteSearch.PhysicalApertureDescriptor physical,
        List<CollarRef> collar,
        Set<String> rawClaimIds,
        ValidationDisposition lastDisposition
    ) {
        Entry {
            collar = List.copyOf(collar == null ? List.of() : collar);
            rawClaimIds = Set.copyOf(rawClaimIds == null ? Set.of() : rawClaimIds);
            lastDisposition = lastDisposition == null ? ValidationDisposition.VALID_UNCHANGED : lastDisposition;
        }

        /**
         * Shorthand that reuses the key as the lineage id and starts with no raw claims.
         */
        Entry(
            String key,
            AcousticDomainKey domain,
            MultipathRouteSearch.Candidate template,
            MultipathRouteSearch.PhysicalApertureDescriptor physical,
            List<CollarRef> collar
        ) {
            this(key, key, domain, template, physical, collar, Set.of(), ValidationDisposition.VALID_UNCHANGED);
        }

        Entry withDisposition(ValidationDisposition disposition) {
            return new Entry(key, lineageId, domain, template, physical, collar, rawClaimIds, disposition);
        }

        /**
         * Stricter than successor: it also needs mouth witnesses, since validate relies on them.
         * The key joins domain authority and canonical id, and the domain comes from the
         * candidate's proof, so merge's samePhysicalFootprint compares proof domains.
         */
        private static @Nullable Entry capture(
            MultipathRouteSearch.Candidate candidate,
            MultipathRouteSearch.CanonicalApertureDescriptor aperture,
            AcousticScene scene
        ) {
            MultipathRouteSearch.PhysicalApertureDescriptor physical = aperture.physicalAperture();
            if (!physical.geometryAvailable() || physical.cutFaces().isEmpty()
                || !physical.physicalMouth().available()
                || physical.physicalMouth().witnesses().isEmpty()) {
                return null;
            }
            List<CollarRef> collar = captureCollar(scene, physical);
            if (collar == null) {
                return null;
            }
            String lineageId = aperture.canonicalApertureId();
            String key = aperture.domainAuthority() + "|" + lineageId;
            LinkedHashSet<String> rawClaims = rawClaims(candidate, aperture);
            return new Entry(key, lineageId, candidate.exteriorEvidence().proof().domain(),
                candidate, physical, collar, rawClaims, ValidationDisposition.VALID_UNCHANGED);
        }

        /**
         * Keeps key, lineage, domain, template and raw claims from the previous entry, so
         * replaceSuccessor accepts the result and legacy claims carry over. Only the physical
         * descriptor and collar are new, and the disposition resets to VALID_UNCHANGED.
         */
        private static @Nullable Entry successor(
            Entry previous,
            MultipathRouteSearch.PhysicalApertureDescriptor physical,
            AcousticScene scene
        ) {
            if (previous == null || physical == null || !physical.geometryAvailable()
                || !physical.physicalMouth().available() || physical.cutFaces().isEmpty()) {
                return null;
            }
            List<CollarRef> collar = captureCollar(scene, physical);
            return collar == null ? null : new Entry(previous.key(), previous.lineageId(),
                previous.domain(), previous.template(), physical, collar,
                previous.rawClaimIds(), ValidationDisposition.VALID_UNCHANGED);
        }

        /**
         * For each cut face it samples the face centre, origin + U/2 + V/2, pushed COLLAR_OFFSET
         * along and against the listener normal. Each sample adds its block and up to six
         * neighbours. Refs are de-duplicated by space and position, and the first origin seen is
         * kept. Any failed sample voids the whole collar, and an empty collar is also null.
         */
        private static @Nullable List<CollarRef> captureCollar(
            AcousticScene scene,
            MultipathRouteSearch.PhysicalApertureDescriptor physical
        ) {
            LinkedHashMap<CollarKey, CollarRef> collar = new LinkedHashMap<>();
            for (MultipathRouteSearch.PhysicalCutFaceDescriptor face : physical.cutFaces()) {
                Vec3 center = face.localOrigin().add(face.localU().scale(0.5D))
                    .add(face.localV().scale(0.5D));
                Vec3 normal = new Vec3(face.listenerNormal().step());
                if (!collectCollar(scene, face.acousticSpaceId(), center.add(normal.scale(COLLAR_OFFSET)),
                    CollarOrigin.center(face.stableFaceKey(), SampleSide.PLUS_NORMAL), collar)
                    || !collectCollar(scene, face.acousticSpaceId(),
                        center.subtract(normal.scale(COLLAR_OFFSET)),
                        CollarOrigin.center(face.stableFaceKey(), SampleSide.MINUS_NORMAL), collar)) {
                    return null;
                }
            }
            return collar.isEmpty() ? null : List.copyOf(collar.values());
        }

        /**
         * Skeleton entry carrying only the physical descriptor, with an unknown domain and no
         * collar or claims. It is used just for footprint comparison.
         */
        private static @Nullable Entry footprint(MultipathRouteSearch.CanonicalApertureDescriptor aperture) {
            MultipathRouteSearch.PhysicalApertureDescriptor physical = aperture.physicalAperture();
            if (!physical.geometryAvailable()) {
                return null;
            }
            return new Entry(aperture.domainAuthority() + "|" + aperture.canonicalApertureId(),
                aperture.canonicalApertureId(), AcousticDomainKey.unknown(), null, physical,
                List.of(), Set.of(), ValidationDisposition.VALID_UNCHANGED);
        }

        /**
         * Gathers every identifier the aperture could be known by: raw mouth, portal and route
         * variant ids, the selected proof variant, evidence portal ids, raw throat evidence on the
         * physical mouth, and route throat ids. Null, blank and "unknown" values are removed last,
         * so they never become claims.
         */
        private static LinkedHashSet<String> rawClaims(
            MultipathRouteSearch.Candidate candidate,
            MultipathRouteSearch.CanonicalApertureDescriptor aperture
        ) {
            LinkedHashSet<String> claims = new LinkedHashSet<>();
            claims.addAll(aperture.rawMouthPortalIds());
            claims.addAll(aperture.rawPortalIds());
            claims.addAll(aperture.rawRouteVariantIds());
            if (aperture.selectedProofVariantId() != null) {
                claims.add(aperture.selectedProofVariantId());
            }
            MultipathRouteSearch.ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
            if (evidence != null) {
                claims.add(evidence.proofPortalId());
                claims.add(evidence.arrivalPortalId());
                if (evidence.proof() != null) {
                    claims.add(evidence.proof().rawProofPortalId());
                }
            }
            physicalRawClaims(aperture.physicalAperture()).forEach(claims::add);
            candidate.routeThroats().forEach(throat -> claims.add(throat.stableId()));
            claims.removeIf(value -> value == null || value.isBlank() || "unknown".equals(value));
            return claims;
        }

        /**
         * Each raw throat evidence item adds its portal, proof and variant id. Nulls are left for
         * rawClaims to remove.
         */
        private static Set<String> physicalRawClaims(MultipathRouteSearch.PhysicalApertureDescriptor physical) {
            LinkedHashSet<String> claims = new LinkedHashSet<>();
            physical.physicalMouth().rawThroatEvidence().forEach(value -> {
                claims.add(value.rawPortalId());
                claims.add(value.rawProofId());
                claims.add(value.rawVariantId());
            });
            return claims;
        }

        /**
         * The sampled centre must resolve to a block in the same space as the cut face, or the
         * capture fails. Reaching MAX_COLLAR_REFS returns true, accepting a truncated collar.
         * Neighbours are visited in Direction order and checked against the cap before each one.
         */
        private static boolean collectCollar(
            AcousticScene scene,
            String spaceId,
            Vec3 localSample,
            CollarOrigin origin,
            Map<CollarKey, CollarRef> collar
        ) {
            if (collar.size() >= MAX_COLLAR_REFS) {
                return true;
            }
            Vec3 world = scene.toWorldPosition(spaceId, localSample);
            if (world == null) {
                return false;
            }
            AcousticBlockRef ref;
            try {
                ref = scene.blockAt(world);
            } catch (Throwable ignored) {
                return false;
            }
            if (ref == null || !spaceId.equals(ref.space().acousticId())) {
                return false;
            }
            if (!addCollar(ref, origin, collar)) {
                return false;
            }
            for (Direction direction : Direction.values()) {
                if (collar.size() >= MAX_COLLAR_REFS) {
                    return true;
                }
                if (!collectNeighbor(scene, spaceId, ref.pos().relative(direction),
                    origin.neighbor(direction), collar)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A neighbour already present counts as success. A neighbour that resolves to another
         * space or position is skipped with true, unlike the centre sample, which fails. A failed
         * projection, a throw or a null lookup still fails the capture.
         */
        private static boolean collectNeighbor(
            AcousticScene scene,
            String spaceId,
            BlockPos expectedPos,
            CollarOrigin origin,
            Map<CollarKey, CollarRef> collar
        ) {
            CollarKey expectedKey = new CollarKey(spaceId, expectedPos);
            if (collar.containsKey(expectedKey)) {
                return true;
            }
            if (collar.size() >= MAX_COLLAR_REFS) {
                return true;
            }
            Vec3 world = scene.toWorldPosition(spaceId, Vec3.atCenterOf(expectedPos));
            if (world == null) {
                return false;
            }
            AcousticBlockRef resolved;
            try {
                resolved = scene.blockAt(world);
            } catch (Throwable ignored) {
                return false;
            }
            if (resolved == null) {
                return false;
            }
            if (!spaceId.equals(resolved.space().acousticId()) || !expectedPos.equals(resolved.pos())) {
                return true;
            }
            return addCollar(resolved, origin, collar);
        }

        /**
         * An existing key returns true and keeps the first origin recorded. It fails when the map
         * is already full or the block's topology gives no cacheable fingerprint. Each stored ref
         * records the fingerprint validate later compares.
         */
        static boolean addCollar(AcousticBlockRef ref, CollarOrigin origin, Map<CollarKey, CollarRef> collar) {
            CollarKey key = new CollarKey(ref.space().acousticId(), ref.pos());
            if (collar.containsKey(key)) {
                return true;
            }
            if (collar.size() >= MAX_COLLAR_REFS) {
                return false;
            }
            LookupEvidence evidence = topologyFingerprint(CollisionShapeTopology.lookup(ref));
            if (!evidence.available()) {
                return false;
            }
            collar.put(key, new CollarRef(key.acousticSpaceId(), key.pos(), true,
                evidence.fingerprint(), origin));
            return true;
        }
    }

    /**
     * Refs created by addCollar are marked available. validate still checks the flag before
     * comparing fingerprints. A null origin becomes the unknown origin.
     */
    record CollarRef(String acousticSpaceId, BlockPos pos, boolean available, long fingerprint, CollarOrigin origin) {
        CollarRef {
            origin = origin == null ? CollarOrigin.unknown() : origin;
        }
    }

    /**
     * Diagnostic origin of a collar ref: the cut face key, which side of the normal was sampled,
     * and whether it is the centre sample or a neighbour in the given direction. Nulls default to
     * "unknown" and PLUS_NORMAL.
     */
    record CollarOrigin(
        String cutFaceKey,
        SampleSide sampleSide,
        boolean centerSample,
        @Nullable Direction neighborDirection
    ) {
        CollarOrigin {
            cutFaceKey = cutFaceKey == null ? "unknown" : cutFaceKey;
            sampleSide = sampleSide == null ? SampleSide.PLUS_NORMAL : sampleSide;
        }

        static CollarOrigin center(String cutFaceKey, SampleSide sampleSide) {
            return new CollarOrigin(cutFaceKey, sampleSide, true, null);
        }

        CollarOrigin neighbor(Direction direction) {
            return new CollarOrigin(cutFaceKey, sampleSide, false, direction);
        }

        static CollarOrigin unknown() {
            return center("unknown", SampleSide.PLUS_NORMAL);
        }
    }

    enum SampleSide {
        PLUS_NORMAL,
        MINUS_NORMAL
    }

    /**
     * Pairs a fingerprint with whether it could be computed. The unavailable value's 0 fingerprint
     * is never compared, because callers check available first.
     */
    private record LookupEvidence(boolean available, long fingerprint) {
        private static LookupEvidence available(long fingerprint) {
            return new LookupEvidence(true, fingerprint);
        }

        private static LookupEvidence unavailable() {
            return new LookupEvidence(false, 0L);
        }
    }

    /**
     * Result categories of validate. They are separate from ValidationDisposition, which is what
     * markDisposition stores on an entry and what claimLegacy reads.
     */
    enum State {
        VALID_UNCHANGED,
        REVALIDATION_REQUIRED,
        INCOMPLETE,
        DOMAIN_OR_LIFECYCLE_LOST
    }

    enum ValidationDisposition {
        VALID_UNCHANGED,
        CONFIRMED_RESIZE,
        REVALIDATION_REQUIRED,
        REVALIDATION_INCOMPLETE,
        CONFIRMED_CLOSURE,
        ENDPOINT_EXIT_CONFIRMED,
        DOMAIN_OR_LIFECYCLE_LOST,
        SOURCE_DESTROYED
    }

    enum SuccessorProbeOutcome {
        UNIQUE_CONNECTED_SUCCESSOR,
        MULTIPLE_OR_AMBIGUOUS_SUCCESSORS,
        CONFIRMED_SEALED,
        INCOMPLETE_BUDGET_OR_LOOKUP,
        DOMAIN_OR_LIFECYCLE_LOST
    }

    /**
     * Outcome of probeSuccessor. The compact constructor clamps the count and overlap to at least
     * zero and fills defaults. The factories fix the flags: unique, ambiguous and sealed are
     * complete, while incomplete and domainLost are not. Only incomplete can report an exhausted
     * budget, and only unique carries a successor entry.
     */
    record SuccessorProbe(
        String lineageId,
        SuccessorProbeOutcome outcome,
        @Nullable Entry successor,
        int successorCandidateCount,
        double successorOverlapArea,
        boolean complete,
        boolean budgetExhausted,
        String evidenceKind
    ) {
        SuccessorProbe {
            lineageId = lineageId == null ? "unknown" : lineageId;
            outcome = outcome == null ? SuccessorProbeOutcome.INCOMPLETE_BUDGET_OR_LOOKUP : outcome;
            successorCandidateCount = Math.max(0, successorCandidateCount);
            successorOverlapArea = Math.max(0.0D, successorOverlapArea);
            evidenceKind = evidenceKind == null ? "topology_local_probe_unknown" : evidenceKind;
        }

        static SuccessorProbe unique(String lineageId, Entry successor, double overlapArea, String evidenceKind) {
            return new SuccessorProbe(lineageId, SuccessorProbeOutcome.UNIQUE_CONNECTED_SUCCESSOR,
                successor, 1, overlapArea, true, false, evidenceKind);
        }

        static SuccessorProbe ambiguous(
            String lineageId,
            int count,
            double overlapArea,
            String evidenceKind
        ) {
            return new SuccessorProbe(lineageId, SuccessorProbeOutcome.MULTIPLE_OR_AMBIGUOUS_SUCCESSORS,
                null, count, overlapArea, true, false, evidenceKind);
        }

        static SuccessorProbe sealed(String lineageId, String evidenceKind) {
            return new SuccessorProbe(lineageId, SuccessorProbeOutcome.CONFIRMED_SEALED,
                null, 0, 0.0D, true, false, evidenceKind);
        }

        static SuccessorProbe incomplete(String lineageId, String evidenceKind, boolean budgetExhausted) {
            return new SuccessorProbe(lineageId, SuccessorProbeOutcome.INCOMPLETE_BUDGET_OR_LOOKUP,
                null, 0, 0.0D, false, budgetExhausted, evidenceKind);
        }

        static SuccessorProbe domainLost(String lineageId, String evidenceKind) {
            return new SuccessorProbe(lineageId, SuccessorProbeOutcome.DOMAIN_OR_LIFECYCLE_LOST,
                null, 0, 0.0D, false, false, evidenceKind);
        }
    }

    /**
     * Result of validateRetainedFootprint. probeSuccessor copies its reason and budget flag into
     * an incomplete probe when complete is false.
     */
    private record ProbeReadiness(boolean complete, boolean budgetExhausted, String reason) {
        private static ProbeReadiness ready() {
            return new ProbeReadiness(true, false, "topology_local_footprint_complete");
        }

        private static ProbeReadiness incomplete(String reason, boolean budgetExhausted) {
            return new ProbeReadiness(false, budgetExhausted,
                reason == null ? "topology_local_footprint_incomplete" : reason);
        }
    }

    /**
     * A graph transition paired with the local patch built from its face, so later steps need not
     * rebuild the patch.
     */
    private record SuccessorFace(
        MultipathRouteSearch.PhysicalTransitionSnapshot transition,
        MultipathRouteSearch.PhysicalMouthDescriptor.Patch patch
    ) {
    }

    /**
     * When faceBudgetExhausted is true, graph is the unmodified input, and probeSuccessor returns
     * before using it.
     */
    private record PromotedSuccessorGraph(
        MultipathRouteSearch.PhysicalGraphSnapshot graph,
        boolean faceBudgetExhausted
    ) {
    }

    enum FailureKind {
        DOMAIN_CHANGED,
        HOST_UNAVAILABLE,
        MOUTH_WITNESS_UNAVAILABLE,
        PROJECTION_UNAVAILABLE,
        COLLAR_UNAVAILABLE,
        COLLAR_LOOKUP_EXCEPTION,
        COLLAR_SPACE_MISMATCH,
        COLLAR_BLOCK_MISMATCH,
        TOPOLOGY_LOOKUP_UNAVAILABLE,
        TOPOLOGY_FINGERPRINT_MISMATCH
    }

    /**
     * Result of validate. physical is the reprojected descriptor when one was obtained, and
     * firstFailure holds the diagnostics of the check that stopped validation.
     */
    record Validation(
        State state,
        String reason,
        @Nullable MultipathRouteSearch.PhysicalApertureDescriptor physical,
        @Nullable MultipathRouteSearch.PhysicalInventoryFirstFailure firstFailure
    ) {
        static Validation valid(MultipathRouteSearch.PhysicalApertureDescriptor physical) {
            return new Validation(State.VALID_UNCHANGED, "inventory_physical_mouth_match", physical, null);
        }

        static Validation incomplete(String reason, MultipathRouteSearch.PhysicalApertureDescriptor physical) {
            return new Validation(State.INCOMPLETE, reason, physical, null);
        }

        static Validation hard(String reason) {
            return new Validation(State.DOMAIN_OR_LIFECYCLE_LOST, reason, null, null);
        }

        static Validation failure(
            State state,
            String reason,
            @Nullable MultipathRouteSearch.PhysicalApertureDescriptor physical,
            MultipathRouteSearch.PhysicalInventoryFirstFailure firstFailure
        ) {
            return new Validation(state, reason, physical, firstFailure);
        }
    }

    /**
     * Record equality on space id and BlockPos makes this the de-duplication key for collar refs.
     */
    record CollarKey(String acousticSpaceId, BlockPos pos) {
    }

    /**
     * Frozen record of a sealed lineage. It drops the collar and template but keeps the footprint
     * and raw claims used for legacy suppression, plus the topology version and evidence kind
     * given at retirement. A null evidence kind becomes "complete_topology_seal".
     */
    record ClosedEntry(
        String key,
        String lineageId,
        AcousticDomainKey domain,
        MultipathRouteSearch.PhysicalApertureDescriptor physical,
        Set<String> rawClaimIds,
        long topologyVersion,
        String evidenceKind
    ) {
        ClosedEntry {
            rawClaimIds = Set.copyOf(rawClaimIds == null ? Set.of() : rawClaimIds);
            evidenceKind = evidenceKind == null ? "complete_topology_seal" : evidenceKind;
        }

        static ClosedEntry from(Entry entry, long topologyVersion, String evidenceKind) {
            return new ClosedEntry(entry.key(), entry.lineageId(), entry.domain(), entry.physical(),
                entry.rawClaimIds(), topologyVersion, evidenceKind);
        }
    }

    /**
     * Decision from claimLegacy. lineageIds lists the claiming lineages, and
     * closedLineageSuppression is true only when a single closed lineage caused the suppression. A
     * null reason defaults to the allowed reason.
     */
    record LegacyClaim(
        boolean suppressed,
        String reason,
        Set<String> lineageIds,
        boolean closedLineageSuppression
    ) {
        LegacyClaim {
            reason = reason == null ? "legacy_allowed_no_physical_claim" : reason;
            lineageIds = Set.copyOf(lineageIds == null ? Set.of() : lineageIds);
        }

        static LegacyClaim allowed() {
            return new LegacyClaim(false, "legacy_allowed_no_physical_claim", Set.of(), false);
        }
    }
}
