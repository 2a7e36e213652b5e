/*
 * Turns a set of authorized open-field proofs into one cut of shell faces that separates the
 * listener from the exterior, and caches that cut per domain authority and acoustic space. resolve
 * first turns proven frontier faces into graph nodes and transitions. It then maps each proof to a
 * terminal node and a listener path, picks one coherent outer shell family per proof, grows those
 * seeds over connected coplanar shell faces and keeps only planes that disconnect a claimed
 * terminal. The surviving band is collapsed into a region graph, solved by
 * PhysicalApertureResolver.resolve, and its components are assigned back to proofs. The static
 * AUTHORITY map is shared: resolve writes it, cachePhysicalMouthProofAnchor rewrites anchors in an
 * existing entry, cachedProofAnchor reads it and clear empties it.
 */
package com.brivenia.soundphysics.multipath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import com.brivenia.soundphysics.multipath.MultipathRouteSearch.PhysicalFaceSnapshot;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch.PhysicalFrontierSnapshot;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch.PhysicalGraphSnapshot;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch.PhysicalNodeSnapshot;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch.PhysicalPortalSnapshot;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch.PhysicalTransitionSnapshot;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch.PortalOpenFieldProof;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers and the shared cache; the private constructor keeps it from being
 * instantiated.
 */
final class PhysicalApertureSetResolver {
    /**
     * One tolerance serves for vector lengths, projections, plane-coordinate equality and
     * tie-breaking throughout the class.
     */
    private static final double EPSILON = 1.0E-8D;
    /**
     * A face hit up to 0.16 behind the proof origin (t >= -0.16) still counts as lying on the
     * proof ray, so faces at the origin itself are not lost to rounding.
     */
    private static final double PROOF_START_TOLERANCE = 0.16D;
    /**
     * Maximum distance from a node or frontier centre to the clear ray segment for that point to
     * count as a terminal candidate or as a directly proven frontier.
     */
    private static final double TERMINAL_SEGMENT_RADIUS = 1.05D;
    /**
     * Slack allowed beyond the source's projection along a lobe before a face is treated as lying
     * past the source and dropped from outer-shell candidates.
     */
    private static final double SOURCE_SHELL_TOLERANCE = 0.25D;
    /**
     * Two unit proof directions share a lobe only when their dot product is at least 0.999999,
     * which is an angle of roughly 0.08 degrees.
     */
    private static final double COHERENT_PROOF_LOBE_MIN_DOT = 0.999999D;
    /**
     * A face counts for a lobe when the absolute cosine between its normal and the lobe direction
     * is at least 0.15, which excludes faces whose normals lie more than about 81 degrees from the
     * lobe.
     */
    private static final double WORLD_FACE_LOBE_ALIGNMENT_MIN_DOT = 0.15D;
    /**
     * When source-anchored, a face must have its normal within 60 degrees (absolute cosine at
     * least 0.5) of the listener-to-source axis.
     */
    private static final double WORLD_FACE_SOURCE_AXIS_MIN_DOT = 0.5D;
    /**
     * Caps how many equal-projection terminal nodes mapProof keeps and tries for one proof.
     */
    private static final int MAX_RETAINED_TERMINAL_CANDIDATES = 8;
    /**
     * Caps how many frontier faces promoteProofFrontiers turns into transitions, counting both
     * directly proven and grown ones.
     */
    private static final int MAX_PROMOTED_FRONTIER_FACES = 64;
    /**
     * Largest number of authority entries kept before the least recently used one is evicted.
     */
    private static final int MAX_CACHE_ENTRIES = 64;
    /**
     * The third constructor argument makes the map access-ordered, so every get moves an entry to
     * the youngest position and removeEldestEntry evicts the least recently used key. The
     * synchronized wrapper guards each single call.
     */
    private static final Map<AuthorityKey, CachedSet> AUTHORITY =
        Collections.synchronizedMap(new LinkedHashMap<>(32, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<AuthorityKey, CachedSet> eldest) {
                // Runs after each put; at the 65th entry it returns true and the eldest entry is
                // removed, so the map holds at most 64.
                return this.size() > MAX_CACHE_ENTRIES;
            }
        });

    private PhysicalApertureSetResolver() {
    }

    /**
     * Drops every cached cut and anchor, so the next resolve for any key solves from scratch and
     * cachedProofAnchor returns null until then.
     */
    static void clear() {
        AUTHORITY.clear();
    }

    /**
     * Returns the cached proof anchor nearest to the given local anchor, or
     * null when no matching cached set exists for this structural authority.
     */
    @Nullable
    static ProofAnchor cachedProofAnchor(MultipathStructuralTopologyCache.StructuralAuthority authority, String domainAuthorityId, String acousticSpaceId, Vec3 localAnchor) {
        // Null ids become "unknown", the same substitution resolve uses, so lookups here find
        // entries that resolve stored.
        AuthorityKey key = new AuthorityKey(domainAuthorityId == null ? "unknown" : domainAuthorityId, acousticSpaceId == null ? "unknown" : acousticSpaceId);
        CachedSet cached = AUTHORITY.get(key);
        // An entry written under a different structural authority is treated as absent, as is one
        // without anchors.
        if (cached == null || !Objects.equals(cached.structuralAuthority(), authority) || cached.proofAnchors().isEmpty()) {
            return null;
        }
        // A null local anchor is measured from the origin. The nearest anchor by squared distance
        // wins, and equal distances fall to the lexicographically smaller structuralApertureId so
        // the answer is deterministic.
        Vec3 target = localAnchor == null ? Vec3.ZERO : localAnchor;
        return cached.proofAnchors().stream()
            .min(Comparator.comparingDouble((ProofAnchor candidate) -> candidate.localMouthAnchor().distanceToSqr(target))
                .thenComparing(ProofAnchor::structuralApertureId))
            .orElse(null);
    }

    /**
     * Replaces the anchor position and normal of an aperture that is already cached with the
     * mouth's values. It never creates an entry or adds an anchor for an unknown aperture id.
     */
    static void cachePhysicalMouthProofAnchor(MultipathStructuralTopologyCache.StructuralAuthority authority, String domainAuthorityId,
            String structuralApertureId, MultipathRouteSearch.PhysicalMouthDescriptor mouth) {
        // Unavailable mouths leave the cache untouched.
        if (mouth == null || !mouth.available()) {
            return;
        }
        // Unlike the other key builders, the acoustic space comes from the mouth rather than from
        // a caller argument.
        AuthorityKey key = new AuthorityKey(domainAuthorityId == null ? "unknown" : domainAuthorityId, mouth.acousticSpaceId());
        CachedSet cached = AUTHORITY.get(key);
        // Nothing is written when the key has no entry or the entry belongs to another structural
        // authority.
        if (cached == null || !Objects.equals(cached.structuralAuthority(), authority)) {
            return;
        }
        // CachedSet holds immutable lists, so a mutable copy is edited and a new CachedSet is
        // stored.
        List<ProofAnchor> anchors = new ArrayList<>(cached.proofAnchors());
        for (int index = 0; index < anchors.size(); index++) {
            ProofAnchor anchor = anchors.get(index);
            // Only the first anchor with a matching id is replaced. The entry is rewritten with
            // the same cut faces, and the loop returns at once.
            if (anchor.structuralApertureId().equals(structuralApertureId)) {
                anchors.set(index, new ProofAnchor(structuralApertureId, mouth.acousticSpaceId(),
                    mouth.localAnchor(), mouth.anchorLocalNormal()));
                AUTHORITY.put(key, new CachedSet(authority, cached.cutFaceKeys(), anchors));
                return;
            }
        }
    }

    /**
     * Overload that passes rootWorldScene as false, so the source-axis anchoring in
     * selectWorldOuterFamilies can never switch on through this entry point.
     */
    static Result resolve(
        String domainAuthorityId,
        MultipathStructuralTopologyCache.StructuralAuthority authority,
        PhysicalGraphSnapshot graph,
        int listenerNodeIndex,
        Vec3 sourceWorldPosition,
        Vec3 listenerWorldPosition,
        List<ProofEvidence> evidence) {
        return resolve(domainAuthorityId, authority, graph, listenerNodeIndex, sourceWorldPosition, listenerWorldPosition, evidence, false);
    }

    /**
     * Resolves authorized proof evidence into one stable aperture subset.
     *
     * <p>Each proof is mapped to an exterior terminal and to the shell runs its
     * physical path crosses. The connected shell band is kept only where it
     * separates a claimed terminal from the listener, and the resulting cut is
     * cached so a later request can reuse it while its faces survive.
     *
     * @param rootWorldScene whether the scene is the root world scene, which
     *     together with an identity world frame enables source-axis anchoring
     */
    static Result resolve(
        String domainAuthorityId,
        MultipathStructuralTopologyCache.StructuralAuthority authority,
        PhysicalGraphSnapshot graph,
        int listenerNodeIndex,
        Vec3 sourceWorldPosition,
        Vec3 listenerWorldPosition,
        List<ProofEvidence> evidence,
        boolean rootWorldScene) {
        // Missing graph parts or evidence give an unavailable result with no mappings, zero counts
        // and a frontier-safe flag of true.
        if (graph == null || graph.nodes().isEmpty() || graph.transitions().isEmpty() || evidence == null || evidence.isEmpty()) {
            return unavailable("physical_aperture_set_evidence_unavailable", List.of(), 0, 0, false);
        }
        // Only authorized proofs found at depth zero, with a nonzero direction and clear distance,
        // are used. Sorting by evidenceId makes every later order-dependent choice (first
        // rejection, seed order, lobe grouping) repeatable.
        List<ProofEvidence> proofs = evidence.stream()
            .filter(item -> item != null
                && item.proof() != null
                && item.proof().authorized()
                && item.proof().successfulDepth() == 0
                && item.proof().successfulWorldDirection().lengthSqr() > EPSILON
                && item.proof().successfulClearDistance() > EPSILON)
            .sorted(Comparator.comparing(ProofEvidence::evidenceId))
            .toList();
        if (proofs.isEmpty()) {
            return unavailable("physical_aperture_set_has_no_authorized_proof", List.of(), 0, 0, false);
        }
        // The first proof's space sets the space for the whole request; any proof in another space
        // rejects the request rather than being filtered out.
        String acousticSpaceId = proofs.getFirst().proof().acousticSpaceId();
        if (proofs.stream().anyMatch(item -> !acousticSpaceId.equals(item.proof().acousticSpaceId()))) {
            return unavailable("physical_aperture_set_mixed_acoustic_spaces", List.of(), 0, 0, false);
        }

        // Every later step, including the check of which cached faces still exist, runs on this
        // promoted graph, not on the input graph.
        PhysicalGraphSnapshot physicalGraph = promoteProofFrontiers(graph, proofs);

        // Collectors.toMap throws IllegalStateException on a repeated key, so node indexes must be
        // unique.
        Map<Integer, PhysicalNodeSnapshot> nodesByIndex = physicalGraph.nodes().stream()
            .collect(Collectors.toMap(PhysicalNodeSnapshot::index, node -> node));
        // One BaseMapping per proof, in evidenceId order; rejected proofs stay in the list so they
        // still appear in the reported mappings.
        List<BaseMapping> mappings = proofs.stream()
            .map(proof -> mapProof(physicalGraph, nodesByIndex, listenerNodeIndex, proof))
            .toList();
        // Replaces each mapping's provisional seeds with those of one shell run from its chosen
        // outer family, or marks the mapping rejected.
        List<BaseMapping> scopedMappings = selectCoherentShellRuns(
            mappings, sourceWorldPosition, listenerWorldPosition,
            usesIdentityWorldFrame(physicalGraph), rootWorldScene);
        // Usable means a terminal was chosen, seeds remain and no rejection reason was set.
        List<BaseMapping> usable = scopedMappings.stream().filter(BaseMapping::usable).toList();

        AuthorityKey authorityKey = new AuthorityKey(domainAuthorityId == null ? "unknown" : domainAuthorityId, acousticSpaceId);
        CachedSet cached = AUTHORITY.get(authorityKey);
        // Holds the cached cut faces that are still present in the graph, sorted; it is empty when
        // nothing is cached.
        LinkedHashSet<String> cachedFrontier = cached == null ? new LinkedHashSet<>() : presentFaces(physicalGraph, cached.cutFaceKeys());
        // Reuse is allowed only when every cached cut face has survived the
        // graph update and every usable proof still touches that band.
        if (cached != null
            && Objects.equals(cached.structuralAuthority(), authority)
            && !usable.isEmpty()
            && cachedFrontier.size() == cached.cutFaceKeys().size()
            && usable.stream().allMatch(item -> proofTouchesBand(item, cachedFrontier, physicalGraph))) {
            // On reuse the result reports topologyAuthorityReused as true and uses the surviving
            // face count for both seed and expansion counts. If the solve fails, control falls
            // through to a fresh solve.
            SolveAttempt reuse = solveBand(domainAuthorityId, physicalGraph, listenerNodeIndex, usable, cachedFrontier);
            if (reuse.result().available()) {
                List<ProofMapping> mapped = mappings(scopedMappings, componentAssignments(reuse.result(), usable, cachedFrontier, physicalGraph));
                return new Result(reuse.result(), mapped, true, 1, cachedFrontier.size(), cachedFrontier.size(), reuse.frontierSafe(), reuse.result().reason());
            }
        }

        // With no usable proof, the reason comes from the first rejected mapping in evidenceId
        // order, or a generic reason if none carries one.
        if (usable.isEmpty()) {
            String reason = scopedMappings.stream()
                .map(BaseMapping::rejectionReason)
                .filter(value -> value != null && !value.isBlank())
                .findFirst()
                .orElse("physical_exterior_terminal_unavailable");
            return unavailable(reason, mappings(scopedMappings, Map.of()), 0, 0, false);
        }
        // Seed the band from the shell families that selectCoherentShellRuns
        // accepted.
        LinkedHashSet<String> seedFaces = usable.stream()
            .flatMap(item -> item.shellSeedFaceKeys().stream())
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // Unlike the reuse path, this merge does not require every cached face to have survived or
        // the authority to match; surviving faces are simply added to the seeds.
        if (!cachedFrontier.isEmpty()
            && usable.stream().allMatch(item -> proofTouchesBand(item, cachedFrontier, physicalGraph))) {
            // Surviving cached faces join the seeds while every proof still
            // touches them.
            seedFaces.addAll(cachedFrontier);
        }
        if (seedFaces.isEmpty()) {
            return unavailable("proof_connected_shell_seed_unavailable", mappings(scopedMappings, Map.of()), 0, 0, false);
        }
        // Seeds that are not shell faces of this space contribute nothing, so the expansion can be
        // empty even with seeds.
        LinkedHashSet<String> expanded = expandConnectedShellBand(physicalGraph, seedFaces, acousticSpaceId);
        // Drops band planes that do not disconnect any claimed terminal from the listener; an
        // empty result means the proofs' shell does not enclose the listener.
        LinkedHashSet<String> band = retainSeparatingShellBands(physicalGraph, listenerNodeIndex, usable, expanded);
        if (band.isEmpty()) {
            return unavailable("proof_shell_band_does_not_separate_exterior", mappings(scopedMappings, Map.of()), seedFaces.size(), expanded.size(), false);
        }

        // A failed solve is returned with its counts, and the cache is left unchanged.
        SolveAttempt solved = solveBand(domainAuthorityId, physicalGraph, listenerNodeIndex, usable, band);
        if (!solved.result().available()) {
            return new Result(solved.result(), mappings(scopedMappings, Map.of()), false, 1, seedFaces.size(), band.size(), solved.frontierSafe(), solved.result().reason());
        }
        // The cached cut holds only faces that ended up in a solved component, not the whole band.
        LinkedHashSet<String> finalCut = solved.result().components().stream()
            .flatMap(component -> component.faces().stream())
            .map(face -> face.face().stableKey())
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // Cache the cut faces and one anchor per solved component.
        AUTHORITY.put(authorityKey, new CachedSet(authority, Set.copyOf(finalCut),
            solved.result().components().stream()
                .sorted(Comparator.comparing(PhysicalApertureResolver.Component::structuralApertureId))
                .map(component -> new ProofAnchor(component.structuralApertureId(), component.acousticSpaceId(), component.listenerMouthAnchor(), component.effectiveNormal()))
                .toList()));
        // Assignment matches each proof's path against the full band, while the cache stores only
        // the final cut.
        Map<String, String> assignments = componentAssignments(solved.result(), usable, band, physicalGraph);
        return new Result(solved.result(), mappings(scopedMappings, assignments), false, 1, seedFaces.size(), band.size(), solved.frontierSafe(), solved.result().reason());
    }

    /**
     * Picks an exterior terminal node for one proof. Candidates come from two sources: transitions
     * whose face the ray hits between -0.16 and the clear distance, which contribute their more
     * exterior node, and nodes of the proof's space close to the clear segment. Each candidate
     * keeps its largest projection along the ray. The frontmost cohort is then tried in stable-key
     * order until one yields a usable shell mapping.
     */
    private static BaseMapping mapProof(
        PhysicalGraphSnapshot graph,
        Map<Integer, PhysicalNodeSnapshot> nodesByIndex,
        int listenerNodeIndex,
        ProofEvidence evidence) {
        PortalOpenFieldProof proof = evidence.proof();
        // Normalizing makes the t values from rayFaceIntersection and the projections distances
        // along the ray.
        Vec3 direction = proof.successfulWorldDirection().normalize();
        Vec3 proofOrigin = proof.proofOrigin();
        double clearDistance = proof.successfulClearDistance();
        LinkedHashMap<Integer, Double> candidates = new LinkedHashMap<>();
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            if (!proof.acousticSpaceId().equals(transition.face().acousticSpaceId())) {
                continue;
            }
            Double t = rayFaceIntersection(proofOrigin, direction, transition.face());
            if (t == null || t < -PROOF_START_TOLERANCE || t > clearDistance + EPSILON) {
                continue;
            }
            // The side whose centre projects further along the ray is treated as exterior.
            int forward = moreExteriorNode(transition, nodesByIndex, proofOrigin, direction);
            // The listener's own node can never be a terminal, even when it lies ahead along the
            // ray.
            if (forward == listenerNodeIndex) {
                continue;
            }
            PhysicalNodeSnapshot node = nodesByIndex.get(forward);
            if (node == null) {
                continue;
            }
            double projection = projection(proofOrigin, direction, node.worldCenter());
            // Only nodes ahead of the origin count. A node reached through several transitions
            // keeps the largest projection seen.
            if (projection > EPSILON) {
                candidates.merge(forward, projection, Math::max);
            }
        }
        // Nodes of the proof's space lying near the clear ray segment are also
        // terminal candidates.
        for (PhysicalNodeSnapshot node : graph.nodes()) {
            if (node.index() == listenerNodeIndex || !proof.acousticSpaceId().equals(node.acousticSpaceId())) {
                continue;
            }
            double projection = projection(proofOrigin, direction, node.worldCenter());
            // Node centres may project up to one unit past the clear distance, in addition to
            // lying within 1.05 of the clamped segment.
            if (projection <= EPSILON || projection > clearDistance + 1.0D) {
                continue;
            }
            double distance = distanceToRaySegment(proofOrigin, direction, clearDistance, node.worldCenter());
            if (distance <= TERMINAL_SEGMENT_RADIUS) {
                candidates.merge(node.index(), projection, Math::max);
            }
        }
        if (candidates.isEmpty()) {
            return BaseMapping.rejected(evidence, "proof_exterior_terminal_unavailable");
        }
        // When any candidate lies in the proof's own acoustic space, only
        // those candidates compete.
        boolean hasLocalCandidate = candidates.keySet().stream()
            .anyMatch(index -> proof.acousticSpaceId().equals(nodesByIndex.get(index).acousticSpaceId()));
        List<Map.Entry<Integer, Double>> preferredCandidates = candidates.entrySet().stream()
            .filter(entry -> !hasLocalCandidate
                || proof.acousticSpaceId().equals(nodesByIndex.get(entry.getKey()).acousticSpaceId()))
            .toList();
        // The cohort keeps candidates within EPSILON of the largest projection. For example,
        // projections 4.0, 4.0 and 2.5 keep the two 4.0 nodes, ordered by node stableKey, with at
        // most eight kept.
        double frontmostProjection = preferredCandidates.stream().mapToDouble(Map.Entry::getValue).max().orElse(-Double.MAX_VALUE);
        List<Integer> terminalCohort = preferredCandidates.stream()
            .filter(entry -> frontmostProjection - entry.getValue() <= EPSILON)
            .sorted(Comparator.comparing(entry -> nodesByIndex.get(entry.getKey()).stableKey()))
            .limit(MAX_RETAINED_TERMINAL_CANDIDATES)
            .map(Map.Entry::getKey)
            .toList();
        // Transition stable keys must be unique, or toMap throws.
        Map<String, PhysicalTransitionSnapshot> transitionsByKey = graph.transitions().stream()
            .collect(Collectors.toMap(PhysicalTransitionSnapshot::stableKey, transition -> transition));
        BaseMapping firstRejection = null;
        // Try each terminal of the equal-projection cohort until one yields a
        // usable shell mapping; otherwise report the first rejection.
        for (int terminal : terminalCohort) {
            BaseMapping mapped = mapProofTerminal(
                graph, nodesByIndex, listenerNodeIndex, evidence, candidates, terminalCohort,
                terminal, proofOrigin, direction, clearDistance, transitionsByKey);
            if (mapped.usable()) {
                return mapped;
            }
            if (firstRejection == null) {
                firstRejection = mapped;
            }
        }
        // Only an empty cohort leaves firstRejection null; otherwise the rejection of the first
        // terminal tried is reported.
        return firstRejection == null
            ? BaseMapping.rejected(evidence, "proof_exterior_terminal_unavailable")
            : firstRejection;
    }

    /**
     * Builds a shell mapping for one terminal. It finds the weighted listener path and scans it
     * for shell runs: stretches of throat-aligned faces that begin at a shell candidate. Each
     * qualifying run yields seed faces around its mouth, and runs whose seeds lie past the
     * terminal are dropped. The first surviving run gives provisional seeds, and all runs are kept
     * for selectCoherentShellRuns.
     */
    private static BaseMapping mapProofTerminal(
        PhysicalGraphSnapshot graph,
        Map<Integer, PhysicalNodeSnapshot> nodesByIndex,
        int listenerNodeIndex,
        ProofEvidence evidence,
        Map<Integer, Double> candidates,
        List<Integer> terminalCohort,
        int terminal,
        Vec3 proofOrigin,
        Vec3 direction,
        double clearDistance,
        Map<String, PhysicalTransitionSnapshot> transitionsByKey) {
        PortalOpenFieldProof proof = evidence.proof();
        if (terminal == listenerNodeIndex) {
            return BaseMapping.rejected(evidence, "listener_node_rejected_as_exterior_terminal",
                terminalCohort, terminal, nodesByIndex.get(terminal).stableKey());
        }

        // The path comes back in terminal-to-listener order, so index zero is the transition next
        // to the terminal.
        List<String> path = shortestPathTransitions(graph, nodesByIndex, listenerNodeIndex, terminal,
            proofOrigin, direction, clearDistance);
        if (path.isEmpty()) {
            return BaseMapping.rejected(evidence, "proof_terminal_listener_path_unavailable",
                terminalCohort, terminal, nodesByIndex.get(terminal).stableKey());
        }
        // Transitions from another acoustic space are dropped; the remaining ones keep their path
        // order.
        List<PhysicalTransitionSnapshot> orderedPath = path.stream()
            .map(transitionsByKey::get)
            .filter(candidate -> candidate != null && proof.acousticSpaceId().equals(candidate.face().acousticSpaceId()))
            .toList();
        if (orderedPath.isEmpty()) {
            return BaseMapping.rejected(evidence, "proof_connected_shell_seed_unavailable",
                terminalCohort, terminal, nodesByIndex.get(terminal).stableKey());
        }

        ArrayList<ShellRun> shellRuns = new ArrayList<>();
        LinkedHashSet<String> retainedRunKeys = new LinkedHashSet<>();
        // Every shell candidate on the path starts its own run, so runs overlap; duplicates with
        // equal seed sets are removed below through runKey.
        for (int start = 0; start < orderedPath.size(); start++) {
            if (!shellCandidate(orderedPath.get(start))) {
                continue;
            }
            ArrayList<PhysicalTransitionSnapshot> candidateRun = new ArrayList<>();
            candidateRun.add(orderedPath.get(start));
            for (int index = start + 1; index < orderedPath.size(); index++) {
                PhysicalTransitionSnapshot next = orderedPath.get(index);
                // Each following face is compared with the run's first face, not with its
                // neighbour; the run ends at the first face that fails.
                if (!sameThroatRun(candidateRun.getFirst().face(), next.face())) {
                    break;
                }
                candidateRun.add(next);
            }
            // A run qualifies as a shell only with a cross-space or
            // proof-frontier face, a two-sided collar, or a cross-space
            // continuation at the active terminal.
            if (candidateRun.stream().noneMatch(transition ->
                transition.face().crossSpace() || proofFrontierCandidate(transition))
                && !hasTwoSidedCollar(candidateRun)
                && !hasCrossSpaceCollarContinuation(graph, candidateRun, terminal, proof)) {
                continue;
            }
            // The mouth is the run's shell face with the smallest connected coplanar area, so it
            // is always a seed.
            PhysicalTransitionSnapshot listenerMouth = selectShellMouth(graph, candidateRun);
            LinkedHashSet<String> seedKeys = new LinkedHashSet<>();
            List<PhysicalFaceSnapshot> seedFaces = new ArrayList<>();
            seedKeys.add(listenerMouth.face().stableKey());
            seedFaces.add(listenerMouth.face());
            PhysicalApertureResolver.Face listenerMouthFace = physicalFace(listenerMouth.face());
            // Besides the mouth, only shell faces on another axis that touch the mouth become
            // seeds; faces on the mouth's own axis are skipped.
            for (PhysicalTransitionSnapshot candidate : candidateRun) {
                if (!shellCandidate(candidate)
                    || candidate.face().axis() == listenerMouth.face().axis()
                    || !PhysicalApertureResolver.surfacesConnected(listenerMouthFace, physicalFace(candidate.face()))) {
                    continue;
                }
                if (seedKeys.add(candidate.face().stableKey())) {
                    seedFaces.add(candidate.face());
                }
            }
            // A terminal that is missing from the candidate map counts as projection 0.
            double terminalProjection = candidates.getOrDefault(terminal, 0.0D);
            // Drop runs whose seed faces lie beyond this terminal along the
            // proof ray.
            double furthestSeedProjection = candidateRun.stream()
                .filter(transition -> seedKeys.contains(transition.face().stableKey()))
                .mapToDouble(transition -> faceProjection(transition.face(), proofOrigin, direction))
                .max()
                .orElse(-Double.MAX_VALUE);
            // For example, with the terminal at 3.0 along the ray and a seed face centre at 3.5,
            // the run is skipped because its shell lies past the terminal.
            if (terminalProjection + EPSILON < furthestSeedProjection) {
                continue;
            }
            // Sorting the keys before joining makes two runs with the same seeds in a different
            // order produce one key.
            String runKey = String.join("|", seedKeys.stream().sorted().toList());
            if (retainedRunKeys.add(runKey)) {
                shellRuns.add(new ShellRun(start, List.copyOf(seedKeys), List.copyOf(seedFaces),
                    listenerMouth.face(),
                    candidateRun.stream().anyMatch(PhysicalApertureSetResolver::proofFrontierCandidate)));
            }
        }
        if (shellRuns.isEmpty()) {
            return BaseMapping.rejected(evidence, "proof_shell_lacks_two_sided_collar",
                terminalCohort, terminal, nodesByIndex.get(terminal).stableKey());
        }

        double terminalProjection = candidates.getOrDefault(terminal, 0.0D);
        // The first retained run, which starts nearest the terminal, supplies the provisional
        // seeds that selectCoherentShellRuns may later replace.
        ShellRun provisional = shellRuns.getFirst();
        return new BaseMapping(evidence, terminalCohort, terminal,
            nodesByIndex.get(terminal).stableKey(), terminalProjection, path,
            provisional.seedFaceKeys(), List.copyOf(shellRuns), null);
    }

    /**
     * Turns unresolved frontier faces that a proof ray passes through into real nodes and
     * transitions. Faces hit directly by a proof seed the set, which then grows through
     * constricted frontiers connected on the same plane, up to 64. Each connected patch shares one
     * terminal node, and frontiers that were not promoted stay unresolved. Without frontiers or
     * promotions the input graph is returned as is.
     */
    private static PhysicalGraphSnapshot promoteProofFrontiers(
        PhysicalGraphSnapshot graph,
        List<ProofEvidence> proofs) {
        if (graph.frontiers().isEmpty()) {
            return graph;
        }
        ArrayList<PhysicalNodeSnapshot> nodes = new ArrayList<>(graph.nodes());
        LinkedHashMap<String, Integer> nodeIndices = new LinkedHashMap<>();
        // Starting new indexes at one past the largest existing index keeps them from colliding
        // with existing nodes, even when indexes are sparse.
        int nextNodeIndex = 0;
        for (PhysicalNodeSnapshot node : nodes) {
            nodeIndices.put(node.stableKey(), node.index());
            nextNodeIndex = Math.max(nextNodeIndex, node.index() + 1);
        }
        // Transitions with repeated keys keep the first one, and the map keeps input order.
        LinkedHashMap<String, PhysicalTransitionSnapshot> transitions = graph.transitions().stream()
            .collect(Collectors.toMap(
                PhysicalTransitionSnapshot::stableKey,
                transition -> transition,
                (first, ignored) -> first,
                LinkedHashMap::new));

        LinkedHashSet<Integer> promotedIndices = new LinkedHashSet<>();
        for (int index = 0; index < graph.frontiers().size(); index++) {
            PhysicalFrontierSnapshot frontier = graph.frontiers().get(index);
            // A frontier counts as directly proven when some proof in its space hits its face on
            // the clear ray and its candidate centre lies ahead of the origin within 1.05 of the
            // segment.
            boolean directlyProven = proofs.stream()
                .map(ProofEvidence::proof)
                .anyMatch(proof -> proof.acousticSpaceId().equals(frontier.face().acousticSpaceId())
                    && coherentWithProof(frontier.face(), proof.proofOrigin(),
                        proof.successfulWorldDirection(), proof.successfulClearDistance())
                    && projection(proof.proofOrigin(), proof.successfulWorldDirection(), frontier.candidateWorldCenter()) > EPSILON
                    && distanceToRaySegment(proof.proofOrigin(), proof.successfulWorldDirection(),
                        proof.successfulClearDistance(), frontier.candidateWorldCenter()) <= TERMINAL_SEGMENT_RADIUS);
            if (directlyProven) {
                promotedIndices.add(index);
            }
        }
        // Grow the promoted set through constricted frontiers connected to a
        // promoted one on the same shell plane, up to
        // MAX_PROMOTED_FRONTIER_FACES.
        boolean changed = true;
        // Repeats full passes until a pass adds nothing or the cap is reached. A frontier added
        // late in a pass can pull in earlier frontiers on the next pass.
        while (changed && promotedIndices.size() < MAX_PROMOTED_FRONTIER_FACES) {
            changed = false;
            for (int candidateIndex = 0;
                candidateIndex < graph.frontiers().size()
                    && promotedIndices.size() < MAX_PROMOTED_FRONTIER_FACES;
                candidateIndex++) {
                if (promotedIndices.contains(candidateIndex)) {
                    continue;
                }
                PhysicalFrontierSnapshot candidate = graph.frontiers().get(candidateIndex);
                if (!candidate.constricted()) {
                    continue;
                }
                boolean connected = promotedIndices.stream()
                    .map(graph.frontiers()::get)
                    .anyMatch(seed -> sameFrontierShellPlane(seed.face(), candidate.face())
                        && PhysicalApertureResolver.surfacesConnected(
                            physicalFace(seed.face()), physicalFace(candidate.face())));
                if (connected) {
                    promotedIndices.add(candidateIndex);
                    changed = true;
                }
            }
        }
        // Promoted frontiers that are coplanar and connected are joined into one component, so
        // each patch below is given a single terminal node.
        UnionFind promotedComponents = new UnionFind(graph.frontiers().size());
        List<Integer> orderedPromoted = promotedIndices.stream().toList();
        for (int firstOffset = 0; firstOffset < orderedPromoted.size(); firstOffset++) {
            int first = orderedPromoted.get(firstOffset);
            for (int secondOffset = firstOffset + 1; secondOffset < orderedPromoted.size(); secondOffset++) {
                int second = orderedPromoted.get(secondOffset);
                PhysicalFaceSnapshot firstFace = graph.frontiers().get(first).face();
                PhysicalFaceSnapshot secondFace = graph.frontiers().get(second).face();
                if (sameFrontierShellPlane(firstFace, secondFace)
                    && PhysicalApertureResolver.surfacesConnected(physicalFace(firstFace), physicalFace(secondFace))) {
                    promotedComponents.union(first, second);
                }
            }
        }

        Map<Integer, Integer> terminalNodeByComponent = new HashMap<>();
        ArrayList<PhysicalFrontierSnapshot> unresolved = new ArrayList<>();
        boolean promotedAny = false;
        for (int frontierIndex = 0; frontierIndex < graph.frontiers().size(); frontierIndex++) {
            PhysicalFrontierSnapshot frontier = graph.frontiers().get(frontierIndex);
            if (!promotedIndices.contains(frontierIndex)) {
                unresolved.add(frontier);
                continue;
            }
            promotedAny = true;
            int component = promotedComponents.find(frontierIndex);
            // The component's existing terminal comes first, then an existing node with the
            // candidate key, and only then a new node. For example, with node indexes 0 to 9 the
            // first new node gets index 10.
            Integer candidateIndex = terminalNodeByComponent.get(component);
            if (candidateIndex == null) {
                candidateIndex = nodeIndices.get(frontier.candidateNodeKey());
            }
            if (candidateIndex == null) {
                candidateIndex = nextNodeIndex++;
                nodeIndices.put(frontier.candidateNodeKey(), candidateIndex);
                nodes.add(new PhysicalNodeSnapshot(candidateIndex, frontier.candidateNodeKey(),
                    frontier.candidateAcousticSpaceId(), frontier.candidateBlock(), frontier.candidateComponentId(),
                    frontier.candidateLocalCenter(), frontier.candidateWorldCenter(), frontier.fromNode(), false));
            }
            terminalNodeByComponent.put(component, candidateIndex);
            // Ordering the endpoints and including the face key lets putIfAbsent skip a transition
            // already present for the same pair and face.
            int first = Math.min(frontier.fromNode(), candidateIndex);
            int second = Math.max(frontier.fromNode(), candidateIndex);
            String transitionKey = "proof-frontier:" + first + ":" + second + ":" + frontier.face().stableKey();
            // Only constricted frontiers get a "proof-frontier:" portal id, which makes them shell
            // candidates and proof-frontier candidates. Unconstricted promoted faces count as
            // shell only if the face itself is cross-space.
            transitions.putIfAbsent(transitionKey, new PhysicalTransitionSnapshot(transitionKey,
                first, second, frontier.face(),
                frontier.constricted() ? "proof-frontier:" + frontier.face().stableKey() : null));
        }
        if (!promotedAny) {
            return graph;
        }
        // Portals are carried over unchanged; only frontiers that were not promoted remain as
        // frontiers.
        return new PhysicalGraphSnapshot(List.copyOf(nodes), List.copyOf(transitions.values()), graph.portals(), List.copyOf(unresolved));
    }

    /**
     * Two faces lie on one shell plane when space and axis match and their coordinates differ by
     * at most EPSILON.
     */
    private static boolean sameFrontierShellPlane(PhysicalFaceSnapshot first, PhysicalFaceSnapshot second) {
        return first.acousticSpaceId().equals(second.acousticSpaceId())
            && first.axis() == second.axis()
            && Math.abs(first.coordinate() - second.coordinate()) <= EPSILON;
    }

    /**
     * Chooses for each mapping one shell run from a coherent outer family. Runs of all mappings
     * are flattened into references and joined into families with sameShellFamily, and each
     * family's support is the set of mappings that own a run in it. selectWorldOuterFamilies picks
     * a family per mapping. The mapping then takes its best run from that family, or is rejected
     * when it has none.
     */
    private static List<BaseMapping> selectCoherentShellRuns(
        List<BaseMapping> mappings,
        Vec3 sourceWorldPosition,
        Vec3 listenerWorldPosition,
        boolean identityWorldFrame,
        boolean rootWorldScene) {
        ArrayList<RunReference> references = new ArrayList<>();
        for (int mappingIndex = 0; mappingIndex < mappings.size(); mappingIndex++) {
            BaseMapping mapping = mappings.get(mappingIndex);
            for (int runIndex = 0; runIndex < mapping.shellRuns().size(); runIndex++) {
                references.add(new RunReference(mappingIndex, runIndex, mapping.shellRuns().get(runIndex)));
            }
        }
        // With no runs anywhere, the mappings are returned unchanged, including the provisional
        // seeds of any usable ones.
        if (references.isEmpty()) {
            return List.copyOf(mappings);
        }

        // The union-find makes families the transitive closure of sameShellFamily, so two runs can
        // share a family through a chain of others.
        UnionFind families = new UnionFind(references.size());
        for (int first = 0; first < references.size(); first++) {
            for (int second = first + 1; second < references.size(); second++) {
                if (sameShellFamily(references.get(first).run(), references.get(second).run())) {
                    families.union(first, second);
                }
            }
        }
        Map<Integer, LinkedHashSet<Integer>> supportingMappings = new HashMap<>();
        for (int index = 0; index < references.size(); index++) {
            supportingMappings
                .computeIfAbsent(families.find(index), ignored -> new LinkedHashSet<>())
                .add(references.get(index).mappingIndex());
        }

        OuterFamilySelection outerFamilies = selectWorldOuterFamilies(
            mappings, families, supportingMappings, sourceWorldPosition, listenerWorldPosition,
            identityWorldFrame, rootWorldScene);
        ArrayList<BaseMapping> selected = new ArrayList<>(mappings.size());
        // referenceOffset walks the mappings in the same order the references were built, so
        // referenceOffset + runIndex addresses this mapping's runs.
        int referenceOffset = 0;
        for (int mappingIndex = 0; mappingIndex < mappings.size(); mappingIndex++) {
            BaseMapping mapping = mappings.get(mappingIndex);
            RunReference best = null;
            int bestSupport = -1;
            int selectedFamily = outerFamilies.familyFor(mappingIndex);
            boolean ambiguousFamily = outerFamilies.ambiguous(mappingIndex);
            for (int runIndex = 0; runIndex < mapping.shellRuns().size(); runIndex++) {
                RunReference reference = references.get(referenceOffset + runIndex);
                // A mapping with no selected family (-1) skips all runs and ends up rejected
                // below.
                if (selectedFamily < 0 || families.find(referenceOffset + runIndex) != selectedFamily) {
                    continue;
                }
                int support = supportingMappings.get(families.find(referenceOffset + runIndex)).size();
                // Every run reaching here belongs to selectedFamily and so has the same support.
                // The pick is therefore a terminal-anchored run first, then the lowest
                // pathOrdinal, meaning the run starting nearest the terminal end of the path.
                if (best == null
                    || (reference.run().proofTerminalAnchored() && !best.run().proofTerminalAnchored())
                    || (reference.run().proofTerminalAnchored() == best.run().proofTerminalAnchored()
                        && support > bestSupport)
                    || (reference.run().proofTerminalAnchored() == best.run().proofTerminalAnchored()
                        && support == bestSupport && reference.run().pathOrdinal() < best.run().pathOrdinal())) {
                    best = reference;
                    bestSupport = support;
                }
            }
            referenceOffset += mapping.shellRuns().size();
            // An ambiguous lobe gives the geometry-ambiguity reason; any other missing family
            // gives the no-coherent-shell reason. Either way the seeds are cleared, so the mapping
            // is no longer usable.
            BaseMapping resolved = best == null
                ? mapping.withoutCoherentOuterShell(ambiguousFamily
                    ? "physical_outer_shell_geometry_ambiguous"
                    : "proof_path_does_not_cross_coherent_outer_shell")
                : mapping.withShellSeedFaceKeys(best.run().seedFaceKeys());
            selected.add(resolved);
        }
        return List.copyOf(selected);
    }

    /**
     * Assigns a shell family to mappings, one lobe at a time. For each lobe, seed faces aligned
     * with the lobe compete by their furthest projection from the lobe origin, then by supporting
     * mappings, then by terminal-anchored support. A tie left after that marks the lobe's mappings
     * ambiguous. Source anchoring, used only for identity-frame root scenes, restricts lobes and
     * faces to the listener-to-source axis.
     */
    private static OuterFamilySelection selectWorldOuterFamilies(
        List<BaseMapping> mappings,
        UnionFind families,
        Map<Integer, LinkedHashSet<Integer>> supportingMappings,
        Vec3 sourceWorldPosition,
        Vec3 listenerWorldPosition,
        boolean identityWorldFrame,
        boolean rootWorldScene) {
        int referenceOffset = 0;
        // Start index of each mapping's runs in the flattened reference list, matching the order
        // used to build the union-find.
        int[] referenceOffsets = new int[mappings.size()];
        for (int mappingIndex = 0; mappingIndex < mappings.size(); mappingIndex++) {
            referenceOffsets[mappingIndex] = referenceOffset;
            referenceOffset += mappings.get(mappingIndex).shellRuns().size();
        }
        LinkedHashMap<Integer, Integer> selected = new LinkedHashMap<>();
        LinkedHashSet<Integer> ambiguous = new LinkedHashSet<>();
        // Proof directions are grouped into coherent world lobes; shell
        // families with seed faces on a lobe compete for it.
        List<WorldProofLobe> proofLobes = coherentWorldProofLobes(mappings);
        // Unit vector from listener to source, or zero when either position is null or the two
        // coincide.
        Vec3 listenerToSource = sourceWorldPosition != null && listenerWorldPosition != null
            ? sourceWorldPosition.subtract(listenerWorldPosition) : Vec3.ZERO;
        if (listenerToSource.lengthSqr() > EPSILON) {
            listenerToSource = listenerToSource.normalize();
        }
        Vec3 sourceAxis = listenerToSource;
        // The best dot product between any lobe and the source axis; lobes without a direction
        // count as the lowest value.
        double sourceLobeAlignment = sourceAxis.lengthSqr() <= EPSILON
            ? -Double.MAX_VALUE
            : proofLobes.stream()
                .mapToDouble(lobe -> lobe.direction().lengthSqr() <= EPSILON
                    ? -Double.MAX_VALUE : lobe.direction().dot(sourceAxis))
                .max()
                .orElse(-Double.MAX_VALUE);
        // Anchoring needs an identity world frame, the root scene flag and at least one lobe
        // pointing toward the source side (dot above EPSILON).
        boolean sourceAnchored = identityWorldFrame && rootWorldScene && sourceLobeAlignment > EPSILON;
        for (WorldProofLobe lobe : proofLobes) {
            List<Integer> lobeMappings = lobe.mappingIndexes();
            Vec3 lobeDirection = lobe.direction();
            // A lobe without a direction is ambiguous.
            if (lobeDirection.lengthSqr() <= EPSILON) {
                ambiguous.addAll(lobeMappings);
                continue;
            }
            Vec3 lobeOrigin = lobeOrigin(lobe, mappings);
            // Without a source position the listener is used, and without either the lobe origin,
            // which gives a source projection of 0.
            Vec3 sourcePosition = sourceWorldPosition == null
                ? (listenerWorldPosition == null ? lobeOrigin : listenerWorldPosition) : sourceWorldPosition;
            double sourceProjection = projection(lobeOrigin, lobeDirection, sourcePosition);
            // The 1.0E-6 slack keeps lobes that tie the best alignment up to rounding.
            if (sourceAnchored
                && lobeDirection.dot(sourceAxis) + 1.0E-6D < sourceLobeAlignment) {
                // When source-anchored, only the lobes best aligned with the
                // source axis are considered.
                continue;
            }
            // Faces beyond the source along the lobe are not outer-shell
            // candidates.
            boolean sourceCapsOuterShell = sourceProjection > EPSILON;
            LinkedHashMap<Integer, FamilyProjection> candidates = new LinkedHashMap<>();
            // Without a source-axis face among this lobe's mappings, every
            // mapping's shell runs are considered.
            boolean sourceFamilyFallback = sourceAnchored
                && !mappingsContainSourceAxisFace(mappings, lobeMappings, sourceAxis);
            // In fallback mode every mapping's runs compete for this lobe, not just the lobe's own
            // mappings.
            List<Integer> candidateMappings = sourceFamilyFallback
                ? IntStream.range(0, mappings.size()).boxed().toList() : lobeMappings;
            for (int mappingIndex : candidateMappings) {
                List<ShellRun> shellRuns = mappings.get(mappingIndex).shellRuns();
                for (int runIndex = 0; runIndex < shellRuns.size(); runIndex++) {
                    ShellRun run = shellRuns.get(runIndex);
                    int family = families.find(referenceOffsets[mappingIndex] + runIndex);
                    for (PhysicalFaceSnapshot face : run.seedFaces()) {
                        if (!faceAlignsWithWorldLobe(face, lobeDirection)) {
                            continue;
                        }
                        // Source-anchored faces must also face the source axis.
                        if (sourceAnchored && !faceAlignsWithSourceAxis(face, sourceAxis)) {
                            continue;
                        }
                        Vec3 center = faceCenter(face);
                        double proofProjection = projection(lobeOrigin, lobeDirection, center);
                        if (sourceCapsOuterShell && proofProjection > sourceProjection + SOURCE_SHELL_TOLERANCE) {
                            continue;
                        }
                        double faceProjection = proofProjection;
                        // Each family keeps its largest face projection, the mappings that
                        // supported it and which of those supports came from terminal-anchored
                        // runs.
                        candidates.computeIfAbsent(family, FamilyProjection::new)
                            .observe(faceProjection, mappingIndex, run.proofTerminalAnchored());
                    }
                }
            }
            List<FamilyProjection> eligible = List.copyOf(candidates.values());
            if (eligible.isEmpty()) {
                continue;
            }

            // Pick the outermost family, then the one with the most supporting
            // mappings, then the most terminal-anchored support; any remaining
            // tie is ambiguous.
            double outerProjection = eligible.stream()
                .mapToDouble(FamilyProjection::projection)
                .max()
                .orElse(-Double.MAX_VALUE);
            List<FamilyProjection> outermost = eligible.stream()
                .filter(candidate -> Math.abs(candidate.projection() - outerProjection) <= EPSILON)
                .toList();
            int maximumSupport = outermost.stream().mapToInt(FamilyProjection::supportCount).max().orElse(0);
            List<FamilyProjection> supported = outermost.stream()
                .filter(candidate -> candidate.supportCount() == maximumSupport)
                .toList();
            int maximumTerminalSupport = supported.stream()
                .mapToInt(FamilyProjection::terminalSupportCount)
                .max()
                .orElse(0);
            List<FamilyProjection> resolved = supported.stream()
                .filter(candidate -> candidate.terminalSupportCount() == maximumTerminalSupport)
                .toList();
            if (resolved.size() != 1) {
                ambiguous.addAll(lobeMappings);
                continue;
            }
            // In fallback mode the winning family goes to every mapping that has a run in it, even
            // mappings from other lobes. A later lobe can overwrite an earlier assignment.
            List<Integer> assignedMappings = sourceFamilyFallback
                ? List.copyOf(supportingMappings.getOrDefault(resolved.getFirst().family(), new LinkedHashSet<>()))
                : lobeMappings;
            for (int mappingIndex : assignedMappings) {
                selected.put(mappingIndex, resolved.getFirst().family());
            }
        }
        return new OuterFamilySelection(selected, ambiguous);
    }

    /**
     * True when every node's local and world centres coincide within EPSILON, which is how the
     * graph shows it has not been moved into another frame.
     */
    private static boolean usesIdentityWorldFrame(PhysicalGraphSnapshot graph) {
        return graph.nodes().stream().allMatch(node ->
            node.localCenter().distanceToSqr(node.worldCenter()) <= EPSILON);
    }

    /**
     * The lobe origin is the mean proof origin of its mappings; lobes always hold at least one
     * mapping, so the division is defined.
     */
    private static Vec3 lobeOrigin(WorldProofLobe lobe, List<BaseMapping> mappings) {
        return lobe.mappingIndexes().stream()
            .map(mappings::get)
            .map(mapping -> mapping.evidence().proof().proofOrigin())
            .reduce(Vec3.ZERO, Vec3::add)
            .scale(1.0D / lobe.mappingIndexes().size());
    }

    /**
     * The normal comes from worldU × worldV, and the absolute cosine accepts a face from either
     * side.
     */
    private static boolean faceAlignsWithSourceAxis(PhysicalFaceSnapshot face, Vec3 sourceAxis) {
        Vec3 normal = face.worldU().cross(face.worldV());
        return normal.lengthSqr() > EPSILON
            && Math.abs(normal.normalize().dot(sourceAxis)) >= WORLD_FACE_SOURCE_AXIS_MIN_DOT;
    }

    /**
     * True when any seed face of any run of the listed mappings passes faceAlignsWithSourceAxis.
     */
    private static boolean mappingsContainSourceAxisFace(
        List<BaseMapping> mappings,
        List<Integer> mappingIndexes,
        Vec3 sourceAxis) {
        return mappingIndexes.stream()
            .map(mappings::get)
            .flatMap(mapping -> mapping.shellRuns().stream())
            .flatMap(run -> run.seedFaces().stream())
            .anyMatch(face -> faceAlignsWithSourceAxis(face, sourceAxis));
    }

    /**
     * Groups mappings that have shell runs and a nonzero direction into lobes, greedily in mapping
     * order. Each mapping joins the first group in which every member is within the lobe threshold
     * of it, or else starts a new group. A lobe's direction is the sum of its members' unit
     * directions, normalized by the WorldProofLobe constructor.
     */
    private static List<WorldProofLobe> coherentWorldProofLobes(List<BaseMapping> mappings) {
        ArrayList<Integer> eligible = new ArrayList<>();
        for (int index = 0; index < mappings.size(); index++) {
            BaseMapping mapping = mappings.get(index);
            if (!mapping.shellRuns().isEmpty()
                && !(normalizedProofDirection(mapping).lengthSqr() <= EPSILON)) {
                eligible.add(index);
            }
        }
        ArrayList<ArrayList<Integer>> grouped = new ArrayList<>();
        for (int index : eligible) {
            Vec3 direction = normalizedProofDirection(mappings.get(index));
            ArrayList<Integer> coherentGroup = null;
            for (ArrayList<Integer> candidate : grouped) {
                boolean withinDiameter = candidate.stream()
                    .allMatch(member -> direction.dot(normalizedProofDirection(mappings.get(member)))
                        >= COHERENT_PROOF_LOBE_MIN_DOT);
                if (withinDiameter) {
                    coherentGroup = candidate;
                    break;
                }
            }
            if (coherentGroup == null) {
                coherentGroup = new ArrayList<>();
                grouped.add(coherentGroup);
            }
            coherentGroup.add(index);
        }
        // Only near-parallel proof directions share a lobe.
        return grouped.stream()
            .map(indexes -> {
                Vec3 direction = indexes.stream()
                    .map(mappings::get)
                    .map(PhysicalApertureSetResolver::normalizedProofDirection)
                    .reduce(Vec3.ZERO, Vec3::add);
                return new WorldProofLobe(direction, indexes);
            })
            .toList();
    }

    /**
     * Returns the unit proof direction, or zero for a degenerate one.
     */
    private static Vec3 normalizedProofDirection(BaseMapping mapping) {
        Vec3 direction = mapping.evidence().proof().successfulWorldDirection();
        return direction.lengthSqr() <= EPSILON ? Vec3.ZERO : direction.normalize();
    }

    private static boolean faceAlignsWithWorldLobe(PhysicalFaceSnapshot face, Vec3 lobeDirection) {
        Vec3 normal = face.worldU().cross(face.worldV());
        return normal.lengthSqr() > EPSILON
            && Math.abs(normal.normalize().dot(lobeDirection)) >= WORLD_FACE_LOBE_ALIGNMENT_MIN_DOT;
    }

    /**
     * Runs belong to one family when their primary (mouth) faces share a space and either lie on
     * the same plane or, on different axes, are connected surfaces.
     */
    private static boolean sameShellFamily(ShellRun first, ShellRun second) {
        PhysicalFaceSnapshot a = first.primaryFace();
        PhysicalFaceSnapshot b = second.primaryFace();
        if (!a.acousticSpaceId().equals(b.acousticSpaceId())) {
            return false;
        }
        if (a.axis() == b.axis()) {
            return Math.abs(a.coordinate() - b.coordinate()) <= EPSILON;
        }
        return PhysicalApertureResolver.surfacesConnected(physicalFace(a), physicalFace(b));
    }

    /**
     * Picks the run's mouth as the shell candidate whose connected coplanar area is smallest. The
     * search starts from the last shell candidate, and only a strictly smaller area (by more than
     * EPSILON) replaces the current pick. Areas [2, 2, 3] therefore give the first face, while [2,
     * 3, 2] keep the last.
     */
    private static PhysicalTransitionSnapshot selectShellMouth(PhysicalGraphSnapshot graph, List<PhysicalTransitionSnapshot> run) {
        PhysicalTransitionSnapshot selected = run.stream()
            .filter(PhysicalApertureSetResolver::shellCandidate)
            // Start from the last shell candidate in the run.
            .reduce((first, second) -> second)
            .orElse(run.getLast());
        // Runs always start with a shell candidate, so the fallback to the run's last transition
        // is not reached from mapProofTerminal.
        double selectedArea = connectedSeedPlaneArea(graph, selected);
        for (int index = 0; index < run.size(); index++) {
            PhysicalTransitionSnapshot candidate = run.get(index);
            if (!shellCandidate(candidate)) {
                continue;
            }
            double area = connectedSeedPlaneArea(graph, candidate);
            if (area + EPSILON < selectedArea) {
                selected = candidate;
                selectedArea = area;
            }
        }
        return selected;
    }

    /**
     * Sums the areas of the shell faces coplanar with the seed and connected to it. A seed whose
     * own transition is not a shell candidate returns just its own area.
     */
    private static double connectedSeedPlaneArea(PhysicalGraphSnapshot graph, PhysicalTransitionSnapshot seedTransition) {
        PhysicalFaceSnapshot seed = seedTransition.face();
        LinkedHashMap<String, PhysicalApertureResolver.Face> candidates = new LinkedHashMap<>();
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            PhysicalFaceSnapshot face = transition.face();
            if (!shellCandidate(transition)
                || !face.acousticSpaceId().equals(seed.acousticSpaceId())
                || face.axis() != seed.axis()
                || Math.abs(face.coordinate() - seed.coordinate()) > EPSILON) {
                continue;
            }
            candidates.putIfAbsent(face.stableKey(), physicalFace(face));
        }
        if (!candidates.containsKey(seed.stableKey())) {
            return seed.area();
        }
        LinkedHashSet<String> connected = connectedCoplanarFaces(seed.stableKey(), candidates);
        return connected.stream()
            .map(candidates::get)
            .mapToDouble(PhysicalApertureResolver.Face::area)
            .sum();
    }

    /**
     * Dijkstra search from listener to terminal over the transition graph. Each edge costs the
     * distance between node centres (at least 0.001) plus 0.15 times the distance of the edge
     * midpoint from the proof segment, which pulls the path along the proof ray. For example, a
     * 1.0 edge whose midpoint lies 2.0 off the segment costs 1.3. Returns transition keys from
     * terminal back to listener, or an empty list if the terminal is unreachable.
     */
    private static List<String> shortestPathTransitions(
        PhysicalGraphSnapshot graph,
        Map<Integer, PhysicalNodeSnapshot> nodesByIndex,
        int listenerNodeIndex,
        int terminalNodeIndex,
        Vec3 proofOrigin,
        Vec3 proofDirection,
        double proofDistance) {
        Map<Integer, List<Adjacency>> adjacency = new HashMap<>();
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            adjacency.computeIfAbsent(transition.firstNode(), ignored -> new ArrayList<>())
                .add(new Adjacency(transition.secondNode(), transition));
            adjacency.computeIfAbsent(transition.secondNode(), ignored -> new ArrayList<>())
                .add(new Adjacency(transition.firstNode(), transition));
        }
        // Sorting neighbours by transition key fixes the visit order, so equal-cost searches give
        // the same path every time.
        adjacency.values().forEach(values -> values.sort(Comparator.comparing(value -> value.transition().stableKey())));

        Map<Integer, Double> distances = new HashMap<>();
        Map<Integer, Previous> previous = new HashMap<>();
        PriorityQueue<PathState> queue = new PriorityQueue<>(
            Comparator.comparingDouble(PathState::distance).thenComparingInt(PathState::node));
        distances.put(listenerNodeIndex, 0.0D);
        queue.add(new PathState(listenerNodeIndex, 0.0D));
        while (!queue.isEmpty()) {
            PathState state = queue.remove();
            // Queue entries left over from an earlier, longer distance are skipped instead of
            // being removed when a shorter one is found.
            if (state.distance() > distances.getOrDefault(state.node(), Double.POSITIVE_INFINITY) + EPSILON) {
                continue;
            }
            // Stopping when the terminal is popped is enough, since its distance is then final.
            if (state.node() == terminalNodeIndex) {
                break;
            }
            PhysicalNodeSnapshot from = nodesByIndex.get(state.node());
            if (from == null) {
                continue;
            }
            for (Adjacency edge : adjacency.getOrDefault(state.node(), List.of())) {
                PhysicalNodeSnapshot to = nodesByIndex.get(edge.node());
                if (to == null) {
                    continue;
                }
                Vec3 midpoint = from.worldCenter().add(to.worldCenter()).scale(0.5D);
                double edgeLength = Math.max(0.001D, from.worldCenter().distanceTo(to.worldCenter()));
                double proofPenalty = 0.15D * distanceToRaySegment(proofOrigin, proofDirection, proofDistance, midpoint);
                double next = state.distance() + edgeLength + proofPenalty;
                double known = distances.getOrDefault(edge.node(), Double.POSITIVE_INFINITY);
                Previous existing = previous.get(edge.node());
                // On an equal-cost path, the edge with the lexicographically smaller transition
                // key wins, which keeps the path stable.
                boolean betterTie = Math.abs(next - known) <= EPSILON
                    && (existing == null || edge.transition().stableKey().compareTo(existing.transitionKey()) < 0);
                if (next + EPSILON < known || betterTie) {
                    distances.put(edge.node(), next);
                    previous.put(edge.node(), new Previous(state.node(), edge.transition().stableKey()));
                    queue.add(new PathState(edge.node(), next));
                }
            }
        }
        if (!previous.containsKey(terminalNodeIndex)) {
            return List.of();
        }
        ArrayList<String> result = new ArrayList<>();
        // Follows predecessor links back to the listener; a broken chain yields an empty path
        // rather than a partial one.
        for (int current = terminalNodeIndex; current != listenerNodeIndex;) {
            Previous value = previous.get(current);
            if (value == null) {
                return List.of();
            }
            result.add(value.transitionKey());
            current = value.node();
        }
        return List.copyOf(result);
    }

    /**
     * Grows the seed faces into a band. Each seed that is itself a shell face of the given space
     * adds every shell face connected to it on its own plane. Seeds are processed in sorted key
     * order, and seeds that are not shell faces in the graph are skipped.
     */
    private static LinkedHashSet<String> expandConnectedShellBand(
        PhysicalGraphSnapshot graph,
        Set<String> seedFaces,
        String acousticSpaceId) {
        LinkedHashMap<String, PhysicalApertureResolver.Face> shellFaces = new LinkedHashMap<>();
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            if (!acousticSpaceId.equals(transition.face().acousticSpaceId()) || !shellCandidate(transition)) {
                continue;
            }
            shellFaces.putIfAbsent(transition.face().stableKey(), physicalFace(transition.face()));
        }

        LinkedHashSet<String> included = new LinkedHashSet<>();
        for (String seedKey : seedFaces.stream().sorted().toList()) {
            PhysicalApertureResolver.Face seed = shellFaces.get(seedKey);
            if (seed == null) {
                continue;
            }
            // Each seed contributes only the shell faces connected to it on
            // its own plane.
            LinkedHashSet<String> primaryPlane = connectedCoplanarFaces(seedKey, shellFaces);
            included.addAll(primaryPlane);
        }
        return included;
    }

    /**
     * Breadth-first search from the seed over faces on the seed's axis and coordinate, adding
     * those the current face touches according to surfacesConnected. It returns an empty set when
     * the seed key is absent.
     */
    private static LinkedHashSet<String> connectedCoplanarFaces(
        String seedKey,
        Map<String, PhysicalApertureResolver.Face> faces) {
        PhysicalApertureResolver.Face seed = faces.get(seedKey);
        LinkedHashSet<String> included = new LinkedHashSet<>();
        if (seed == null) {
            return included;
        }
        ArrayDeque<String> queue = new ArrayDeque<>();
        included.add(seedKey);
        queue.add(seedKey);
        while (!queue.isEmpty()) {
            PhysicalApertureResolver.Face current = faces.get(queue.removeFirst());
            for (Map.Entry<String, PhysicalApertureResolver.Face> candidate : faces.entrySet()) {
                PhysicalApertureResolver.Face value = candidate.getValue();
                // Plane membership is checked against the seed, while connection is checked
                // against the face being expanded, so the plane can be crossed face by face.
                if (included.contains(candidate.getKey())
                    || value.axis() != seed.axis()
                    || Math.abs(value.coordinate() - seed.coordinate()) > EPSILON
                    || !PhysicalApertureResolver.surfacesConnected(current, value)) {
                    continue;
                }
                included.add(candidate.getKey());
                queue.addLast(candidate.getKey());
            }
        }
        return included;
    }

    /**
     * Keeps only the parts of the band that separate. Faces are grouped into exact planes, and any
     * plane whose removal alone disconnects a claimed terminal is kept. The remaining planes are
     * joined with connected planes on other axes, and each joined group is tested and kept as a
     * whole.
     */
    private static LinkedHashSet<String> retainSeparatingShellBands(
        PhysicalGraphSnapshot graph,
        int listenerNodeIndex,
        List<BaseMapping> mappings,
        Set<String> expandedBand) {
        if (expandedBand.isEmpty()) {
            return new LinkedHashSet<>();
        }
        LinkedHashMap<String, PhysicalFaceSnapshot> facesByKey = new LinkedHashMap<>();
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            if (expandedBand.contains(transition.face().stableKey())) {
                facesByKey.putIfAbsent(transition.face().stableKey(), transition.face());
            }
        }
        LinkedHashMap<ShellPlaneKey, LinkedHashSet<String>> facesByPlane = new LinkedHashMap<>();
        for (PhysicalFaceSnapshot face : facesByKey.values()) {
            // Planes are keyed by the exact bit pattern of the coordinate, unlike the EPSILON
            // comparisons used elsewhere.
            ShellPlaneKey plane = new ShellPlaneKey(face.acousticSpaceId(), face.axis(), Double.doubleToLongBits(face.coordinate()));
            facesByPlane.computeIfAbsent(plane, ignored -> new LinkedHashSet<>()).add(face.stableKey());
        }
        ArrayList<ShellPlaneKey> planes = new ArrayList<>(facesByPlane.keySet());
        // Sorting planes by stable key makes the order of the retained faces independent of graph
        // order.
        planes.sort(Comparator.comparing(ShellPlaneKey::stableKey));
        LinkedHashSet<String> retained = new LinkedHashSet<>();
        ArrayList<Integer> unresolvedPlanes = new ArrayList<>();
        for (int index = 0; index < planes.size(); index++) {
            LinkedHashSet<String> planeFaces = facesByPlane.get(planes.get(index));
            if (separatesClaimedTerminal(graph, listenerNodeIndex, mappings, planeFaces)) {
                planeFaces.stream().sorted().forEach(retained::add);
            } else {
                unresolvedPlanes.add(index);
            }
        }

        // Planes that do not separate on their own are grouped with connected
        // planes of other axes and tested together.
        UnionFind connectedPlanes = new UnionFind(planes.size());
        for (int firstOffset = 0; firstOffset < unresolvedPlanes.size(); firstOffset++) {
            int first = unresolvedPlanes.get(firstOffset);
            for (int secondOffset = firstOffset + 1; secondOffset < unresolvedPlanes.size(); secondOffset++) {
                int second = unresolvedPlanes.get(secondOffset);
                ShellPlaneKey firstPlane = planes.get(first);
                ShellPlaneKey secondPlane = planes.get(second);
                // Planes on the same axis are never joined directly; they can only meet through a
                // connected plane on another axis.
                if (firstPlane.axis() == secondPlane.axis()) {
                    continue;
                }
                boolean connected = facesByPlane.get(firstPlane).stream().anyMatch(firstKey ->
                    facesByPlane.get(secondPlane).stream().anyMatch(secondKey ->
                        PhysicalApertureResolver.surfacesConnected(
                            physicalFace(facesByKey.get(firstKey)), physicalFace(facesByKey.get(secondKey)))));
                if (connected) {
                    connectedPlanes.union(first, second);
                }
            }
        }
        LinkedHashMap<Integer, LinkedHashSet<String>> unresolvedGroups = new LinkedHashMap<>();
        for (int index : unresolvedPlanes) {
            unresolvedGroups
                .computeIfAbsent(connectedPlanes.find(index), ignored -> new LinkedHashSet<>())
                .addAll(facesByPlane.get(planes.get(index)));
        }
        unresolvedGroups.values().stream()
            .sorted(Comparator.comparing(group -> group.stream().sorted().findFirst().orElse("unknown")))
            .filter(group -> separatesClaimedTerminal(graph, listenerNodeIndex, mappings, group))
            .forEach(group -> group.stream().sorted().forEach(retained::add));
        return retained;
    }

    /**
     * Removes the group's faces and joins nodes across all other transitions. It returns true if
     * some mapping whose path crosses the group has its terminal in a region different from the
     * listener's. Ordinals are list positions, so the union-find arrays stay dense even when node
     * indexes are sparse.
     */
    private static boolean separatesClaimedTerminal(
        PhysicalGraphSnapshot graph,
        int listenerNodeIndex,
        List<BaseMapping> mappings,
        Set<String> groupFaceKeys) {
        Map<Integer, Integer> ordinalByNode = new HashMap<>();
        for (int index = 0; index < graph.nodes().size(); index++) {
            ordinalByNode.put(graph.nodes().get(index).index(), index);
        }
        Integer listenerOrdinal = ordinalByNode.get(listenerNodeIndex);
        // A listener outside the graph can separate nothing.
        if (listenerOrdinal == null) {
            return false;
        }
        UnionFind regions = new UnionFind(graph.nodes().size());
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            if (groupFaceKeys.contains(transition.face().stableKey())) {
                continue;
            }
            Integer first = ordinalByNode.get(transition.firstNode());
            Integer second = ordinalByNode.get(transition.secondNode());
            if (first != null && second != null) {
                regions.union(first, second);
            }
        }
        int listenerRoot = regions.find(listenerOrdinal);
        Map<String, PhysicalTransitionSnapshot> transitionsByKey = graph.transitions().stream()
            .collect(Collectors.toMap(PhysicalTransitionSnapshot::stableKey, value -> value));
        for (BaseMapping mapping : mappings) {
            boolean crossesGroup = mapping.pathTransitionKeys().stream()
                .map(transitionsByKey::get)
                .filter(Objects::nonNull)
                .anyMatch(transition -> groupFaceKeys.contains(transition.face().stableKey()));
            // Mappings whose path never crosses the group cannot count as separated by it.
            if (!crossesGroup) {
                continue;
            }
            Integer terminalOrdinal = ordinalByNode.get(mapping.selectedTerminal());
            if (terminalOrdinal != null && regions.find(terminalOrdinal) != listenerRoot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Solves one band. Removing the band's faces splits nodes into regions. Any terminal left in
     * the listener's region, or a frontier touching the band from a region holding no terminal,
     * rejects the band. Otherwise each relevant region becomes one compact node, with the listener
     * first and the rest ordered by region key. Band faces that join two different regions become
     * compact transitions for PhysicalApertureResolver.resolve.
     */
    private static SolveAttempt solveBand(
        String domainAuthorityId,
        PhysicalGraphSnapshot graph,
        int listenerNodeIndex,
        List<BaseMapping> mappings,
        Set<String> bandFaceKeys) {
        Map<Integer, PhysicalNodeSnapshot> nodesByIndex = graph.nodes().stream()
            .collect(Collectors.toMap(PhysicalNodeSnapshot::index, node -> node));
        Map<Integer, Integer> ordinalByNode = new LinkedHashMap<>();
        for (int index = 0; index < graph.nodes().size(); index++) {
            ordinalByNode.put(graph.nodes().get(index).index(), index);
        }
        UnionFind regions = new UnionFind(graph.nodes().size());
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            if (bandFaceKeys.contains(transition.face().stableKey())) {
                continue;
            }
            Integer first = ordinalByNode.get(transition.firstNode());
            Integer second = ordinalByNode.get(transition.secondNode());
            if (first != null && second != null) {
                regions.union(first, second);
            }
        }
        Integer listenerOrdinal = ordinalByNode.get(listenerNodeIndex);
        if (listenerOrdinal == null) {
            // The counts passed here fill the resolver diagnostics; the band size is reported in
            // the candidate position.
            return attemptUnavailable("listener_terminal_outside_physical_graph", 0, 0, bandFaceKeys.size(), false);
        }
        int listenerRoot = regions.find(listenerOrdinal);
        LinkedHashSet<Integer> terminalRoots = new LinkedHashSet<>();
        for (BaseMapping mapping : mappings) {
            Integer ordinal = ordinalByNode.get(mapping.selectedTerminal());
            if (ordinal == null) {
                continue;
            }
            int root = regions.find(ordinal);
            // Returns on the first terminal that shares the listener's region, because the band
            // leaves a path between them.
            if (root == listenerRoot) {
                return attemptUnavailable("shell_band_has_known_listener_exterior_bypass", 0, 0, bandFaceKeys.size(), false);
            }
            terminalRoots.add(root);
        }
        if (terminalRoots.isEmpty()) {
            return attemptUnavailable("physical_exterior_terminal_unavailable", 0, 0, bandFaceKeys.size(), false);
        }
        List<PhysicalFaceSnapshot> bandFaces = graph.transitions().stream()
            .filter(transition -> bandFaceKeys.contains(transition.face().stableKey()))
            .map(PhysicalTransitionSnapshot::face)
            .collect(Collectors.collectingAndThen(
                Collectors.toMap(PhysicalFaceSnapshot::stableKey, face -> face, (first, second) -> first, LinkedHashMap::new),
                map -> List.copyOf(map.values())));
        for (PhysicalFrontierSnapshot frontier : graph.frontiers()) {
            if (!frontierTouchesBand(frontier, bandFaces)) {
                continue;
            }
            Integer ordinal = ordinalByNode.get(frontier.fromNode());
            // A frontier that touches the band and opens from the listener's region or a
            // non-terminal region rejects the band with frontierTouched set, which also reports
            // frontierSafe as false.
            if (ordinal == null || !terminalRoots.contains(regions.find(ordinal))) {
                return attemptUnavailable("unresolved_frontier_can_bypass_shell_band", 0, 0, bandFaceKeys.size(), true);
            }
        }

        // Keep the listener region, the terminal regions and every region on
        // either side of a band face.
        LinkedHashSet<Integer> relevantRoots = new LinkedHashSet<>();
        relevantRoots.add(listenerRoot);
        relevantRoots.addAll(terminalRoots);
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            if (!bandFaceKeys.contains(transition.face().stableKey())) {
                continue;
            }
            Integer first = ordinalByNode.get(transition.firstNode());
            Integer second = ordinalByNode.get(transition.secondNode());
            if (first != null && second != null) {
                relevantRoots.add(regions.find(first));
                relevantRoots.add(regions.find(second));
            }
        }

        Map<Integer, List<PhysicalNodeSnapshot>> members = new HashMap<>();
        for (PhysicalNodeSnapshot node : graph.nodes()) {
            // Every graph node has an ordinal, so this lookup cannot return null.
            int root = regions.find(ordinalByNode.get(node.index()));
            if (relevantRoots.contains(root)) {
                members.computeIfAbsent(root, ignored -> new ArrayList<>()).add(node);
            }
        }
        ArrayList<Integer> orderedRoots = new ArrayList<>(relevantRoots);
        orderedRoots.remove(Integer.valueOf(listenerRoot));
        // The listener's region always becomes compact index 0. The others follow sorted by region
        // key, and List.sort is stable, so equal keys keep insertion order.
        orderedRoots.sort(Comparator.comparing(root -> compactRegionKey(members.get(root), graph, bandFaceKeys)));
        orderedRoots.addFirst(listenerRoot);
        LinkedHashMap<Integer, Integer> denseByRoot = new LinkedHashMap<>();
        for (int index = 0; index < orderedRoots.size(); index++) {
            denseByRoot.put(orderedRoots.get(index), index);
        }

        ArrayList<PhysicalApertureResolver.Node> compactNodes = new ArrayList<>();
        for (int root : orderedRoots) {
            List<PhysicalNodeSnapshot> regionMembers = members.get(root);
            PhysicalNodeSnapshot representative = regionMembers.stream()
                .min(Comparator.comparing(PhysicalNodeSnapshot::stableKey))
                .orElseThrow();
            int dense = denseByRoot.get(root);
            compactNodes.add(new PhysicalApertureResolver.Node(
                dense, compactRegionKey(regionMembers, graph, bandFaceKeys), representative.acousticSpaceId(),
                representative.block(), representative.componentId(), representative.localCenter(), false));
        }
        LinkedHashMap<String, PhysicalApertureResolver.Transition> compactTransitions = new LinkedHashMap<>();
        for (PhysicalTransitionSnapshot transition : graph.transitions().stream()
            .sorted(Comparator.comparing(PhysicalTransitionSnapshot::stableKey)).toList()) {
            if (!bandFaceKeys.contains(transition.face().stableKey())) {
                continue;
            }
            Integer firstOrdinal = ordinalByNode.get(transition.firstNode());
            Integer secondOrdinal = ordinalByNode.get(transition.secondNode());
            if (firstOrdinal == null || secondOrdinal == null) {
                continue;
            }
            int firstRoot = regions.find(firstOrdinal);
            int secondRoot = regions.find(secondOrdinal);
            if (firstRoot == secondRoot) {
                continue; // Both sides in one region: not a cut transition.
            }
            Integer first = denseByRoot.get(firstRoot);
            Integer second = denseByRoot.get(secondRoot);
            if (first == null || second == null) {
                continue;
            }
            PhysicalFaceSnapshot snapshot = transition.face();
            Integer directionOrdinal = ordinalByNode.get(snapshot.directionFromNode());
            // The face's own directionFromNode is translated to compact indexes: its region maps
            // to the second side when it is the second region, otherwise to the first, which
            // includes nodes outside the graph.
            int directionRoot = directionOrdinal == null ? firstRoot : regions.find(directionOrdinal);
            int directionFromNode = directionRoot == secondRoot ? second : first;
            PhysicalApertureResolver.Face face = new PhysicalApertureResolver.Face(
                snapshot.stableKey(), snapshot.acousticSpaceId(), directionFromNode, snapshot.direction(),
                snapshot.axis(), snapshot.coordinate(), snapshot.minU(), snapshot.maxU(), snapshot.minV(), snapshot.maxV(),
                snapshot.area(), snapshot.supportMask() | (transition.portalId() == null ? 0 : 1), snapshot.crossSpace());
            // Keying by ordered region pair plus face key merges several graph transitions through
            // one face between the same two regions.
            String key = Math.min(first, second) + ":" + Math.max(first, second) + ":" + snapshot.stableKey();
            compactTransitions.putIfAbsent(key,
                new PhysicalApertureResolver.Transition(key, first, second, face, true));
        }
        LinkedHashSet<Integer> compactTerminals = terminalRoots.stream()
            .map(denseByRoot::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        if (compactTransitions.isEmpty()) {
            return attemptUnavailable("physical_shell_band_has_no_cut_transition", compactNodes.size(), 0, bandFaceKeys.size(), false);
        }
        // Passes on to the resolver whether any proof reported authority failures.
        boolean providerFailure = mappings.stream().anyMatch(mapping -> mapping.evidence().proof().authorityFailures() > 0);
        PhysicalApertureResolver.Result result = PhysicalApertureResolver.resolve(new PhysicalApertureResolver.Request(
            domainAuthorityId, compactNodes, List.copyOf(compactTransitions.values()),
            denseByRoot.get(listenerRoot), compactTerminals, providerFailure));
        // The band is frontier-safe unless the resolver reports a touched frontier.
        return new SolveAttempt(result, !result.diagnostics().frontierTouched());
    }

    /**
     * Maps each proof's evidenceId to a solved component's structural aperture id. Among
     * components with a face on the proof's path that is also in the band, it picks the one whose
     * face centres reach furthest along the proof ray, breaking ties by structuralApertureId.
     * Proofs without such a component are left out, and an unavailable result gives an empty map.
     */
    private static Map<String, String> componentAssignments(
        PhysicalApertureResolver.Result result,
        List<BaseMapping> mappings,
        Set<String> bandFaceKeys,
        PhysicalGraphSnapshot graph) {
        if (result == null || !result.available()) {
            return Map.of();
        }
        // Each proof takes the component on its path whose faces reach
        // furthest along its own ray.
        Map<String, PhysicalFaceSnapshot> facesByKey = graph.transitions().stream()
            .map(PhysicalTransitionSnapshot::face)
            .collect(Collectors.toMap(PhysicalFaceSnapshot::stableKey, face -> face, (first, ignored) -> first));
        LinkedHashMap<String, String> assignments = new LinkedHashMap<>();
        for (BaseMapping mapping : mappings) {
            Set<String> pathFaces = graph.transitions().stream()
                .filter(candidate -> mapping.pathTransitionKeys().contains(candidate.stableKey()))
                .map(candidate -> candidate.face().stableKey())
                .filter(bandFaceKeys::contains)
                .collect(Collectors.toSet());
            PhysicalApertureResolver.Component selected = result.components().stream()
                .filter(component -> component.faces().stream()
                    .anyMatch(face -> pathFaces.contains(face.face().stableKey())))
                .max(Comparator
                    .comparingDouble((PhysicalApertureResolver.Component component) -> component.faces().stream()
                        .map(PhysicalApertureResolver.ResolvedFace::face)
                        .map(facesByKey::get)
                        .filter(Objects::nonNull)
                        .mapToDouble(face -> faceProjection(face, mapping.evidence().proof().proofOrigin(),
                            mapping.evidence().proof().successfulWorldDirection()))
                        .max()
                        .orElse(-Double.MAX_VALUE))
                    .thenComparing(PhysicalApertureResolver.Component::structuralApertureId))
                .orElse(null);
            if (selected != null) {
                assignments.put(mapping.evidence().evidenceId(), selected.structuralApertureId());
            }
        }
        return Map.copyOf(assignments);
    }

    /**
     * Builds the reported per-proof records. componentStructuralId is null for proofs that have no
     * assignment.
     */
    private static List<ProofMapping> mappings(List<BaseMapping> base, Map<String, String> assignments) {
        return base.stream()
            .map(mapping -> new ProofMapping(
                mapping.evidence().evidenceId(), mapping.evidence().proof().rawProofPortalId(),
                mapping.evidence().proof().acousticSpaceId(), mapping.evidence().proof().successfulSide(),
                mapping.evidence().proof().proofOrigin(), mapping.evidence().proof().successfulWorldDirection(),
                mapping.evidence().proof().successfulClearDistance(), mapping.terminalCandidates(),
                mapping.selectedTerminal(), mapping.selectedTerminalKey(), mapping.shellSeedFaceKeys(),
                assignments.get(mapping.evidence().evidenceId()), mapping.rejectionReason()))
            .toList();
    }

    /**
     * A proof touches the band when its listener path uses a transition through a band face, or
     * when its clear ray hits a band face.
     */
    private static boolean proofTouchesBand(BaseMapping mapping, Set<String> band, PhysicalGraphSnapshot graph) {
        if (graph.transitions().stream()
            .anyMatch(transition -> band.contains(transition.face().stableKey())
                && mapping.pathTransitionKeys().contains(transition.stableKey()))) {
            return true;
        }
        // Otherwise the proof ray itself must hit one of the band's faces.
        PortalOpenFieldProof proof = mapping.evidence().proof();
        return graph.transitions().stream()
            .filter(transition -> band.contains(transition.face().stableKey()))
            .anyMatch(transition -> coherentWithProof(transition.face(), proof.proofOrigin(),
                proof.successfulWorldDirection(), proof.successfulClearDistance()));
    }

    /**
     * Returns the requested face keys that still appear on some transition, sorted so reuse and
     * seeding stay deterministic.
     */
    private static LinkedHashSet<String> presentFaces(PhysicalGraphSnapshot graph, Set<String> requested) {
        Set<String> present = graph.transitions().stream()
            .map(transition -> transition.face().stableKey())
            .collect(Collectors.toSet());
        return requested.stream()
            .filter(present::contains)
            .sorted()
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Since && binds tighter than ||, a band face matches in one of three ways: same stable key;
     * same space and plane and connected; or, for a constricted frontier only, a connected face on
     * another axis. In the third case the acoustic space is not compared.
     */
    private static boolean frontierTouchesBand(PhysicalFrontierSnapshot frontier, List<PhysicalFaceSnapshot> bandFaces) {
        PhysicalFaceSnapshot frontierSnapshot = frontier.face();
        PhysicalApertureResolver.Face frontierFace = physicalFace(frontierSnapshot);
        return bandFaces.stream().anyMatch(face -> face.stableKey().equals(frontierSnapshot.stableKey())
            || face.acousticSpaceId().equals(frontierSnapshot.acousticSpaceId())
                && face.axis() == frontierSnapshot.axis()
                && Math.abs(face.coordinate() - frontierSnapshot.coordinate()) <= EPSILON
                && PhysicalApertureResolver.surfacesConnected(frontierFace, physicalFace(face))
            || frontier.constricted()
                && face.axis() != frontierSnapshot.axis()
                && PhysicalApertureResolver.surfacesConnected(frontierFace, physicalFace(face)));
    }

    /**
     * Builds a region key from the stable keys of member nodes lying on a band transition, falling
     * back to the smallest member key when the region touches no band face. The sorted keys are
     * folded with an xor-then-multiply hash over String.hashCode. Regions with the same boundary
     * nodes therefore get equal keys across calls.
     */
    private static String compactRegionKey(
        List<PhysicalNodeSnapshot> members,
        PhysicalGraphSnapshot graph,
        Set<String> bandFaceKeys) {
        LinkedHashSet<String> boundaryNodes = new LinkedHashSet<>();
        Set<Integer> memberIndices = members.stream().map(PhysicalNodeSnapshot::index).collect(Collectors.toSet());
        for (PhysicalTransitionSnapshot transition : graph.transitions()) {
            if (!bandFaceKeys.contains(transition.face().stableKey())) {
                continue;
            }
            if (memberIndices.contains(transition.firstNode())) {
                boundaryNodes.add(graph.nodes().stream()
                    .filter(node -> node.index() == transition.firstNode())
                    .findFirst()
                    .map(PhysicalNodeSnapshot::stableKey)
                    .orElse("unknown"));
            }
            if (memberIndices.contains(transition.secondNode())) {
                boundaryNodes.add(graph.nodes().stream()
                    .filter(node -> node.index() == transition.secondNode())
                    .findFirst()
                    .map(PhysicalNodeSnapshot::stableKey)
                    .orElse("unknown"));
            }
        }
        if (boundaryNodes.isEmpty()) {
            members.stream().map(PhysicalNodeSnapshot::stableKey).sorted().limit(1).forEach(boundaryNodes::add);
        }
        long hash = 0xcbf29ce484222325L;
        for (String value : boundaryNodes.stream().sorted().toList()) {
            hash = (hash ^ value.hashCode()) * 0x100000001b3L;
        }
        return "physical_region:" + Long.toUnsignedString(hash, 16);
    }

    /**
     * A transition can form part of a shell if its face is cross-space or it carries any portal
     * id, including the proof-frontier ids added by promoteProofFrontiers.
     */
    private static boolean shellCandidate(PhysicalTransitionSnapshot transition) {
        return transition.face().crossSpace() || transition.portalId() != null;
    }

    /**
     * Matches only the portal ids that promoteProofFrontiers gives to constricted promoted
     * frontiers.
     */
    private static boolean proofFrontierCandidate(PhysicalTransitionSnapshot transition) {
        return transition.portalId() != null && transition.portalId().startsWith("proof-frontier:");
    }

    /**
     * Looks for two shell faces in the run on the same axis, more than EPSILON but no more than
     * one unit apart, that also pass sameThroatRun. For example, coordinates 10.0 and 11.0
     * qualify, while 10.0 and 12.0 do not.
     */
    private static boolean hasTwoSidedCollar(List<PhysicalTransitionSnapshot> run) {
        for (int first = 0; first < run.size(); first++) {
            if (!shellCandidate(run.get(first))) {
                continue;
            }
            for (int second = first + 1; second < run.size(); second++) {
                if (!shellCandidate(run.get(second)) || run.get(first).face().axis() != run.get(second).face().axis()) {
                    continue;
                }
                double separation = Math.abs(run.get(first).face().coordinate() - run.get(second).face().coordinate());
                if (separation > EPSILON && separation <= 1.0D + EPSILON
                    && sameThroatRun(run.get(first).face(), run.get(second).face())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the terminal has a cross-space portal transition in the proof's space that the
     * proof ray hits, and that portal's plane is covered by one of the run's shell faces according
     * to coversExactFace.
     */
    private static boolean hasCrossSpaceCollarContinuation(
        PhysicalGraphSnapshot graph,
        List<PhysicalTransitionSnapshot> run,
        int terminal,
        PortalOpenFieldProof proof) {
        for (PhysicalTransitionSnapshot continuation : graph.transitions()) {
            if (!continuation.face().crossSpace()
                || continuation.portalId() == null
                || (continuation.firstNode() != terminal && continuation.secondNode() != terminal)
                || !proof.acousticSpaceId().equals(continuation.face().acousticSpaceId())
                || !coherentWithProof(continuation.face(), proof.proofOrigin(),
                    proof.successfulWorldDirection(), proof.successfulClearDistance())) {
                continue;
            }
            // Portal ids that are missing from the graph's portal map are skipped.
            PhysicalPortalSnapshot portal = graph.portals().get(continuation.portalId());
            if (portal == null) {
                continue;
            }
            for (PhysicalTransitionSnapshot candidate : run) {
                if (shellCandidate(candidate) && coversExactFace(candidate.face(), portal)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The face must share space and axis with the portal, lie more than EPSILON and at most one
     * unit from the portal plane, and have at least 75% of its area inside the portal rectangle.
     * For example, a face of area 2 overlapping by 1 × 1.5 = 1.5 just qualifies.
     */
    private static boolean coversExactFace(PhysicalFaceSnapshot face, PhysicalPortalSnapshot portal) {
        if (!face.acousticSpaceId().equals(portal.acousticSpaceId())
            || face.axis() != portal.axis()) {
            return false;
        }
        double separation = Math.abs(face.coordinate() - portal.planeCoordinate());
        if (separation <= EPSILON || separation > 1.0D + EPSILON) {
            return false;
        }
        double overlapU = Math.max(0.0D, Math.min(face.maxU(), portal.maxU()) - Math.max(face.minU(), portal.minU()));
        double overlapV = Math.max(0.0D, Math.min(face.maxV(), portal.maxV()) - Math.max(face.minV(), portal.minV()));
        double overlap = overlapU * overlapV;
        return face.area() > EPSILON && overlap / face.area() >= 0.75D;
    }

    /**
     * Faces on different axes belong to one throat when they are connected. Faces on the same axis
     * must lie within one unit, overlap by at least 75% of the smaller area, and differ in area by
     * at most 1.5 times; areas 2 and 3 pass, while 2 and 3.2 fail.
     */
    private static boolean sameThroatRun(PhysicalFaceSnapshot first, PhysicalFaceSnapshot second) {
        PhysicalApertureResolver.Face a = physicalFace(first);
        PhysicalApertureResolver.Face b = physicalFace(second);
        if (a.axis() != b.axis()) {
            return PhysicalApertureResolver.surfacesConnected(a, b);
        }
        if (Math.abs(a.coordinate() - b.coordinate()) > 1.0D + EPSILON) {
            return false;
        }
        double overlapU = Math.max(0.0D, Math.min(a.maxU(), b.maxU()) - Math.max(a.minU(), b.minU()));
        double overlapV = Math.max(0.0D, Math.min(a.maxV(), b.maxV()) - Math.max(a.minV(), b.minV()));
        double overlap = overlapU * overlapV;
        double smaller = Math.min(a.area(), b.area());
        double larger = Math.max(a.area(), b.area());
        return smaller > EPSILON && overlap / smaller >= 0.75D && larger / smaller <= 1.5D;
    }

    /**
     * Copies every field into the resolver's Face type so its surface tests can be applied to
     * snapshot faces.
     */
    private static PhysicalApertureResolver.Face physicalFace(PhysicalFaceSnapshot face) {
        return new PhysicalApertureResolver.Face(face.stableKey(), face.acousticSpaceId(), face.directionFromNode(),
            face.direction(), face.axis(), face.coordinate(), face.minU(), face.maxU(), face.minV(), face.maxV(),
            face.area(), face.supportMask(), face.crossSpace());
    }

    /**
     * True when the normalized ray hits the face between -0.16 and the clear distance plus
     * EPSILON.
     */
    private static boolean coherentWithProof(PhysicalFaceSnapshot face, Vec3 origin, Vec3 direction, double distance) {
        Double intersection = rayFaceIntersection(origin, direction.normalize(), face);
        return intersection != null && intersection >= -PROOF_START_TOLERANCE && intersection <= distance + EPSILON;
    }

    /**
     * Intersects the ray with the plane spanned by worldU and worldV, then keeps the hit only if
     * it lies in the parallelogram origin + u·U + v·V with u and v in [0, 1] up to EPSILON.
     * Degenerate faces and rays parallel to the plane give null. The returned t is a distance only
     * when the direction is a unit vector.
     */
    private static @Nullable Double rayFaceIntersection(Vec3 origin, Vec3 direction, PhysicalFaceSnapshot face) {
        Vec3 normal = face.worldU().cross(face.worldV());
        if (normal.lengthSqr() <= EPSILON) {
            return null;
        }
        normal = normal.normalize();
        double denominator = direction.dot(normal);
        if (Math.abs(denominator) <= EPSILON) {
            return null;
        }
        double t = face.worldOrigin().subtract(origin).dot(normal) / denominator;
        Vec3 point = origin.add(direction.scale(t));
        Vec3 relative = point.subtract(face.worldOrigin());
        double uLength = face.worldU().lengthSqr();
        double vLength = face.worldV().lengthSqr();
        if (uLength <= EPSILON || vLength <= EPSILON) {
            return null;
        }
        double u = relative.dot(face.worldU()) / uLength;
        double v = relative.dot(face.worldV()) / vLength;
        return u >= -EPSILON && u <= 1.0D + EPSILON && v >= -EPSILON && v <= 1.0D + EPSILON
            ? t
            : null;
    }

    /**
     * A node missing from the map yields the other side's index. Projections equal within EPSILON
     * fall to the smaller stable key, so the choice is deterministic.
     */
    private static int moreExteriorNode(PhysicalTransitionSnapshot transition, Map<Integer, PhysicalNodeSnapshot> nodes, Vec3 origin, Vec3 direction) {
        PhysicalNodeSnapshot first = nodes.get(transition.firstNode());
        PhysicalNodeSnapshot second = nodes.get(transition.secondNode());
        if (first == null) {
            return transition.secondNode();
        }
        if (second == null) {
            return transition.firstNode();
        }
        double firstProjection = projection(origin, direction, first.worldCenter());
        double secondProjection = projection(origin, direction, second.worldCenter());
        if (secondProjection > firstProjection + EPSILON) {
            return second.index();
        }
        if (firstProjection > secondProjection + EPSILON) {
            return first.index();
        }
        return first.stableKey().compareTo(second.stableKey()) <= 0 ? first.index() : second.index();
    }

    private static double faceProjection(PhysicalFaceSnapshot face, Vec3 origin, Vec3 direction) {
        return projection(origin, direction, faceCenter(face));
    }

    /**
     * Centre of the parallelogram spanned by worldU and worldV from worldOrigin.
     */
    private static Vec3 faceCenter(PhysicalFaceSnapshot face) {
        return face.worldOrigin().add(face.worldU().scale(0.5D)).add(face.worldV().scale(0.5D));
    }

    /**
     * Signed distance of the point along the unit direction; a degenerate direction gives 0 for
     * every point.
     */
    private static double projection(Vec3 origin, Vec3 direction, Vec3 point) {
        Vec3 normalized = direction.lengthSqr() <= EPSILON ? Vec3.ZERO : direction.normalize();
        return point.subtract(origin).dot(normalized);
    }

    /**
     * The foot point is clamped to the segment from the origin to the given distance. For example,
     * origin (0,0,0), direction (1,0,0), distance 5 and point (7,1,0) clamp t to 5 and give a
     * distance of about 2.236.
     */
    private static double distanceToRaySegment(Vec3 origin, Vec3 direction, double distance, Vec3 point) {
        Vec3 normalized = direction.lengthSqr() <= EPSILON ? Vec3.ZERO : direction.normalize();
        double t = Mth.clamp(point.subtract(origin).dot(normalized), 0.0D, Math.max(0.0D, distance));
        return point.distanceTo(origin.add(normalized.scale(t)));
    }

    /**
     * Failure result with reuse false and a solve-scope count of 1. The expanded count fills both
     * the diagnostics candidate position and the expansion count, and frontier safety is the
     * negation of frontierTouched.
     */
    private static Result unavailable(String reason, List<ProofMapping> mappings, int seeds, int expanded, boolean frontierTouched) {
        PhysicalApertureResolver.Diagnostics diagnostics = new PhysicalApertureResolver.Diagnostics(
            0, 0, expanded, 0.0D, 0, 0, frontierTouched, false, 0);
        return new Result(PhysicalApertureResolver.Result.unavailable(reason, diagnostics),
            mappings, false, 1, seeds, expanded, !frontierTouched, reason);
    }

    /**
     * Failure of one band solve. Frontier safety follows the same rule as in unavailable.
     */
    private static SolveAttempt attemptUnavailable(String reason, int nodes, int transitions, int candidates, boolean frontierTouched) {
        PhysicalApertureResolver.Diagnostics diagnostics = new PhysicalApertureResolver.Diagnostics(
            nodes, transitions, candidates, 0.0D, 0, 0, frontierTouched, false, 0);
        return new SolveAttempt(PhysicalApertureResolver.Result.unavailable(reason, diagnostics), !frontierTouched);
    }

    /**
     * A null id is replaced with "unknown", so resolve can sort evidence by id without meeting a
     * null key.
     */
    record ProofEvidence(String evidenceId, PortalOpenFieldProof proof) {
        ProofEvidence {
            evidenceId = evidenceId == null ? "unknown" : evidenceId;
        }
    }

    /**
     * Per-proof report returned to callers: the proof's inputs, the terminal candidates and chosen
     * terminal, the seed faces, the assigned component and any rejection reason.
     */
    record ProofMapping(
        String evidenceId,
        String rawProofPortalId,
        String acousticSpaceId,
        int successfulSide,
        Vec3 proofOrigin,
        Vec3 proofDirection,
        double clearDistance,
        List<Integer> terminalCandidates,
        int selectedTerminalNode,
        @Nullable String selectedTerminalKey,
        List<String> shellSeedFaceKeys,
        @Nullable String componentStructuralId,
        @Nullable String rejectionReason) {
        /**
         * Null ids become "unknown" and lists are copied, so callers always get non-null ids and
         * unmodifiable lists.
         */
        ProofMapping {
            rawProofPortalId = rawProofPortalId == null ? "unknown" : rawProofPortalId;
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            terminalCandidates = terminalCandidates == null ? List.of() : List.copyOf(terminalCandidates);
            shellSeedFaceKeys = shellSeedFaceKeys == null ? List.of() : List.copyOf(shellSeedFaceKeys);
        }
    }

    /**
     * Outcome of resolve: the resolver result, the per-proof mappings, whether a cached cut was
     * reused, seed and band counts, and the band's frontier safety.
     */
    record Result(
        PhysicalApertureResolver.Result physicalResult,
        List<ProofMapping> proofMappings,
        boolean topologyAuthorityReused,
        int solveScopeCount,
        int corridorSeedTransitions,
        int corridorExpansionTransitions,
        boolean cutRelativeFrontierSafe,
        String reason) {
        Result {
            proofMappings = proofMappings == null ? List.of() : List.copyOf(proofMappings);
            reason = reason == null ? "unknown" : reason;
        }

        @Nullable
        String componentFor(String evidenceId) {
            return proofMappings.stream()
                .filter(mapping -> mapping.evidenceId().equals(evidenceId))
                .map(ProofMapping::componentStructuralId)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        }
    }

    /**
     * Working state for one proof between mapping and solving. shellRuns keeps every candidate
     * run, while shellSeedFaceKeys holds the seeds currently chosen from them.
     */
    private record BaseMapping(
        ProofEvidence evidence,
        List<Integer> terminalCandidates,
        int selectedTerminal,
        @Nullable String selectedTerminalKey,
        double selectedTerminalProjection,
        List<String> pathTransitionKeys,
        List<String> shellSeedFaceKeys,
        List<ShellRun> shellRuns,
        @Nullable String rejectionReason) {
        /**
         * Rejection before any terminal is chosen; -1 as the terminal makes usable() false.
         */
        private static BaseMapping rejected(ProofEvidence evidence, String reason) {
            return rejected(evidence, reason, List.of(), -1, null);
        }

        private static BaseMapping rejected(ProofEvidence evidence, String reason,
                List<Integer> candidates, int selectedTerminal, @Nullable String selectedTerminalKey) {
            return new BaseMapping(evidence, List.copyOf(candidates), selectedTerminal, selectedTerminalKey,
                -Double.MAX_VALUE, List.of(), List.of(), List.of(), reason);
        }

        /**
         * All three conditions must hold; clearing the seeds or setting a reason each makes a
         * mapping unusable.
         */
        private boolean usable() {
            return selectedTerminal >= 0 && !shellSeedFaceKeys.isEmpty() && rejectionReason == null;
        }

        private double terminalProjection() {
            return selectedTerminalProjection;
        }

        /**
         * Keeps the rejection reason, which is null for mappings that were usable, and replaces
         * only the seeds.
         */
        private BaseMapping withShellSeedFaceKeys(List<String> selectedSeeds) {
            return new BaseMapping(evidence, terminalCandidates, selectedTerminal, selectedTerminalKey,
                selectedTerminalProjection, pathTransitionKeys, List.copyOf(selectedSeeds),
                shellRuns, rejectionReason);
        }

        /**
         * Clears the seeds and records the reason, while keeping the terminal and path for
         * reporting.
         */
        private BaseMapping withoutCoherentOuterShell(String reason) {
            return new BaseMapping(evidence, terminalCandidates, selectedTerminal, selectedTerminalKey,
                selectedTerminalProjection, pathTransitionKeys, List.of(), shellRuns, reason);
        }
    }

    /**
     * One candidate shell run on a proof path. pathOrdinal is the index of its first transition in
     * terminal-to-listener order, primaryFace is the chosen mouth, and proofTerminalAnchored marks
     * runs that include a promoted proof-frontier face.
     */
    private record ShellRun(
        int pathOrdinal,
        List<String> seedFaceKeys,
        List<PhysicalFaceSnapshot> seedFaces,
        PhysicalFaceSnapshot primaryFace,
        boolean proofTerminalAnchored) {
        private ShellRun {
            seedFaceKeys = List.copyOf(seedFaceKeys);
            seedFaces = List.copyOf(seedFaces);
        }
    }

    /**
     * Places a run within the flattened reference list used for family union-find.
     */
    private record RunReference(int mappingIndex, int runIndex, ShellRun run) {}

    /**
     * A band solve result, paired with whether the band was free of touched frontiers.
     */
    private record SolveAttempt(PhysicalApertureResolver.Result result, boolean frontierSafe) {
    }

    /**
     * Cache key for AUTHORITY, with null ids already replaced by "unknown" at every call site that
     * builds it here.
     */
    private record AuthorityKey(String domainAuthority, String acousticSpaceId) {
    }

    /**
     * Identifies a plane by space, axis and exact coordinate bits; stableKey renders the bits in
     * hex so plane order is repeatable.
     */
    private record ShellPlaneKey(String acousticSpaceId, Direction.Axis axis, long coordinateBits) {
        private String stableKey() {
            return acousticSpaceId + ':' + axis.getName() + ':' + Long.toUnsignedString(coordinateBits, 16);
        }
    }

    /**
     * Family chosen per mapping index, plus the mappings whose lobe ended in a tie or had no
     * direction.
     */
    private record OuterFamilySelection(
        Map<Integer, Integer> selectedFamilies,
        Set<Integer> ambiguousMappings) {
        private OuterFamilySelection {
            selectedFamilies = Map.copyOf(selectedFamilies);
            ambiguousMappings = Set.copyOf(ambiguousMappings);
        }

        /**
         * -1 means no family was chosen, which selectCoherentShellRuns treats as no usable run.
         */
        private int familyFor(int mappingIndex) {
            return selectedFamilies.getOrDefault(mappingIndex, -1);
        }

        private boolean ambiguous(int mappingIndex) {
            return ambiguousMappings.contains(mappingIndex);
        }
    }

    /**
     * The direction is normalized here, and a zero or null sum becomes Vec3.ZERO, which marks the
     * lobe as ambiguous.
     */
    private record WorldProofLobe(Vec3 direction, List<Integer> mappingIndexes) {
        private WorldProofLobe {
            direction = direction == null || direction.lengthSqr() <= EPSILON
                ? Vec3.ZERO : direction.normalize();
            mappingIndexes = List.copyOf(mappingIndexes);
        }
    }

    /**
     * Accumulates one family's competition data within a lobe: its furthest face projection, the
     * set of supporting mappings and the subset whose runs were terminal-anchored.
     */
    private static final class FamilyProjection {
        private final int family;
        private final Set<Integer> supportingMappings = new LinkedHashSet<>();
        private final Set<Integer> terminalSupportingMappings = new LinkedHashSet<>();
        private double projection = -Double.MAX_VALUE;

        private FamilyProjection(int family) {
            this.family = family;
        }

        /**
         * The projection keeps the maximum seen, and using sets means a mapping with several faces
         * in the family counts once.
         */
        private void observe(double observedProjection, int mappingIndex, boolean terminalAnchored) {
            this.projection = Math.max(this.projection, observedProjection);
            this.supportingMappings.add(mappingIndex);
            if (terminalAnchored) {
                this.terminalSupportingMappings.add(mappingIndex);
            }
        }

        private int family() {
            return this.family;
        }

        private double projection() {
            return this.projection;
        }

        private int supportCount() {
            return this.supportingMappings.size();
        }

        private int terminalSupportCount() {
            return this.terminalSupportingMappings.size();
        }
    }

    /**
     * Cached mouth anchor and normal for one solved aperture, in local coordinates.
     */
    record ProofAnchor(String structuralApertureId, String acousticSpaceId, Vec3 localMouthAnchor, Vec3 localNormal) {
    }

    /**
     * Cached cut for one authority key, tied to the structural authority it was solved under;
     * lookups under another authority ignore it.
     */
    private record CachedSet(
        MultipathStructuralTopologyCache.StructuralAuthority structuralAuthority,
        Set<String> cutFaceKeys,
        List<ProofAnchor> proofAnchors) {
        CachedSet {
            cutFaceKeys = Set.copyOf(cutFaceKeys);
            proofAnchors = List.copyOf(proofAnchors);
        }
    }

    /**
     * Neighbour entry in the path search, holding the node on the other side and the transition
     * used.
     */
    private record Adjacency(int node, PhysicalTransitionSnapshot transition) {
    }

    /**
     * Queue entry for Dijkstra, ordered by distance and then by node index.
     */
    private record PathState(int node, double distance) {
    }

    /**
     * Predecessor link used to rebuild the path back to the listener.
     */
    private record Previous(int node, String transitionKey) {
    }

    /**
     * Disjoint-set forest over dense indexes 0..size-1, using path compression and union by rank.
     * With ranks at most log2 of the size, a byte is large enough.
     */
    private static final class UnionFind {
        private final int[] parent;
        private final byte[] rank;

        private UnionFind(int size) {
            this.parent = new int[size];
            this.rank = new byte[size];
            for (int index = 0; index < size; index++) {
                this.parent[index] = index;
            }
        }

        /**
         * The first loop finds the root; the second points every node on the walked chain straight
         * at it, which speeds up later finds.
         */
        private int find(int value) {
            int root = value;
            while (this.parent[root] != root) {
                root = this.parent[root];
            }
            while (this.parent[value] != value) {
                int next = this.parent[value];
                this.parent[value] = root;
                value = next;
            }
            return root;
        }

        /**
         * The root of lower rank goes under the higher one. On equal ranks the first argument's
         * root becomes the parent and its rank grows by one.
         */
        private void union(int first, int second) {
            int a = find(first);
            int b = find(second);
            if (a == b) {
                return;
            }
            if (this.rank[a] < this.rank[b]) {
                this.parent[a] = b;
            } else if (this.rank[a] > this.rank[b]) {
                this.parent[b] = a;
            } else {
                this.parent[b] = a;
                this.rank[a]++;
            }
        }
    }
}
