/*
 * Holds the record types for multipath sound-route search, plus the rules for comparing, picking
 * and sharing out candidate routes. The test hooks sort candidates by descending score, then
 * stable id, before passing them to selection, clustering or dominance filtering. Selection scores
 * every single candidate and every pair far enough apart in direction, keeps the best
 * RouteSetChoice, and then gives each recovered sample to exactly one retained route. Throat
 * matching (sameRouteThroat) accepts either the same id or an exact one-block shift along a shared
 * normal; it backs both lineage compatibility and the suffix tie-break used to pick cluster
 * representatives.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * isAirAperture groups EXTERIOR_APERTURE and APERTURE together, while EDGE_DIFFRACTION routes
     * are matched by blocker, geometry and position instead of by throat.
     */
    public enum RouteClass {
        EXTERIOR_APERTURE, APERTURE, EDGE_DIFFRACTION
    }

    public enum ExteriorOwnership {
        SOURCE_SIDE, LISTENER_INGRESS, UNRELATED
    }

    public enum ApertureQualificationMode {
        EXTERIOR_OPEN_FIELD,
        EXTERIOR_AND_LOCAL_CONNECTED_AIR,
        SOURCE_ATTACHED,
        LEGACY_SOURCE_ATTACHED_DIAGNOSTIC
    }

    /**
     * The compact constructor normalises inputs, so every instance has a non-null material, a
     * non-negative retained weight and a loss in [0, 1]; for example a loss of 1.4 becomes 1.0 and
     * a weight of -0.2 becomes 0.0.
     */
    public record DirectBlocker(AcousticBlockRef ref, String materialId, double retainedWeight, double weightedLoss) {

        public DirectBlocker {
            materialId = materialId == null ? "unknown" : materialId;
            retainedWeight = Math.max(0.0D, retainedWeight);
            weightedLoss = Mth.clamp(weightedLoss, 0.0D, 1.0D);
        }

        /**
         * Built from the block's acoustic space id and integer position, so a blocker at (3, 64,
         * -2) yields "<spaceId>:blocker:3:64:-2"; two refs at the same cell in the same space give
         * equal ids.
         */
        public String stableId() {
            BlockPos p = ref.pos();
            return ref.space().acousticId() + ":blocker:" + p.getX() + ":" + p.getY() + ":" + p.getZ();
        }
    }

    public record RouteThroat(String stableId, String acousticSpaceId, BlockPos localCell,
            Vec3 localPosition, Vec3 localNormal, double area) {

        /**
         * localCell is the block that contains the portal position, e.g. (4.5, 70.0, 2.5) gives
         * cell (4, 70, 2); the normal is the portal direction's integer step vector widened to
         * Vec3.
         */
        private static RouteThroat from(PortalComponent portal) {
            return new RouteThroat(portal.stableId(), portalSpaceId(portal),
                    BlockPos.containing(portal.localPosition()), portal.localPosition(),
                    new Vec3(portal.localNormal().step()), portal.area());
        }
    }

    /**
     * Nodes live in a flat list and point back through parentIndex; addPathSpaces climbs these
     * links until the index leaves the list, so a negative parent marks a root. A negative
     * directionOrdinal means no direction yet, which bendIncrement never counts as a bend.
     */
    private record Node(ComponentKey key, AcousticBlockRef ref, CollisionShapeTopology.FreeComponent component,
            Vec3 worldCenter, int parentIndex, @Nullable OpeningFaceKey incomingFace, byte directionOrdinal,
            int depth, int bends, double pathLength) {
    }

    /**
     * Returns true when a should represent the cluster instead of b, checking keys in a fixed
     * order: total recovery, strict throat-suffix extension, score, portal-crossing recovery,
     * throat count, shorter mean source leg, then stable id. Each numeric key needs a gap of more
     * than 1e-12 (0.0001 for leg length) to decide; smaller gaps fall through to the next key.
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
        // When both or neither extends the other (for example identical throat lists), this key
        // cannot decide.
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
        // At equal recovery and score, the route with more throats wins.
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
        // The final lexicographic comparison makes the choice deterministic whenever every numeric
        // key ties.
        return a.stableId().compareTo(b.stableId()) < 0;
    }

    /**
     * Weight-averaged total leg length, with each sample's weight as the weight. Samples with legs
     * 3+2 at weight 1 and 4+4 at weight 3 give (5 + 24) / 4 = 7.25. With no weight the result is
     * +infinity, so that candidate never wins the shorter-leg test.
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
     * True only when longer has strictly more throats and ends with every throat of suffix in
     * order. For [A, B, C] against [B, C], offset is 1, and B and C are compared pairwise. An
     * empty suffix or equal lengths give false.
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
     * An identical stable id is enough; otherwise the geometric test below must pass.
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
        // Zero-length normals cannot be normalised, so such throats never match geometrically.
        if (na.lengthSqr() <= 1.0E-12D || nb.lengthSqr() <= 1.0E-12D) {
            return false;
        }
        na = na.normalize();
        nb = nb.normalize();
        // The absolute value lets opposite-facing normals count as parallel here.
        if (Math.abs(na.dot(nb)) < 0.9999D) {
            return false;
        }

        // Worked case: with normal (0, 1, 0), a delta of (0, 1, 0) gives along = 1 and lateral =
        // 0, so the throats match. A delta of (0, 1, 0.5) leaves a lateral square length of 0.25,
        // so they do not.
        Vec3 delta = a.localPosition().subtract(b.localPosition());
        double along = Math.abs(delta.dot(na));
        Vec3 lateral = delta.subtract(na.scale(delta.dot(na)));
        return Math.abs(along - 1.0D) <= 0.0001D && lateral.lengthSqr() <= 1.0E-8D;
    }

    /**
     * Two candidates in the same space share a presentation lineage when both are
     * air apertures ending in the same throat, or both are edge diffractions of the
     * same blocker at the same position with parallel normals.
     */
    static boolean presentationLineageCompatible(@Nullable Candidate previous,
            @Nullable Candidate candidate) {
        // A null space id on previous, or different spaces, rules out compatibility before any
        // class-specific test.
        if (previous == null || candidate == null || previous.acousticSpaceId() == null
                || !previous.acousticSpaceId().equals(candidate.acousticSpaceId())) {
            return false;
        }

        if (isAirAperture(previous.routeClass()) && isAirAperture(candidate.routeClass())) {
            if (previous.routeThroats().isEmpty() || candidate.routeThroats().isEmpty()) {
                return false;
            }
            // Only the final throats are compared, so air routes that differ in earlier throats
            // still share a lineage.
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
            // Unlike sameRouteThroat, there is no absolute value here, so opposite normals fail
            // and only same-facing edges are compatible.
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
     * Takes the text after the last colon, e.g. "a:b:c" gives "c"; an id without any colon is
     * returned whole.
     */
    private static String routeGeometrySignature(String stableId) {
        int separator = stableId.lastIndexOf(':');
        return separator < 0 ? stableId : stableId.substring(separator + 1);
    }

    /**
     * Sums recoverable ownership over only the samples flagged as portal crossings; totalRecovery
     * below sums all of them.
     */
    private static double crossingRecovery(Candidate candidate) {
        return candidate.sampleRecoveries().stream().filter(SampleRecovery::portalCrossing)
                .mapToDouble(SampleRecovery::recoverableOwnership).sum();
    }

    private static double totalRecovery(Candidate candidate) {
        return candidate.sampleRecoveries().stream().mapToDouble(SampleRecovery::recoverableOwnership).sum();
    }

    /**
     * Tries every single candidate and every unordered pair, so the cost is quadratic in cluster
     * count and the result never holds more than two routes, even when maxRoutes is larger. best
     * starts null and is replaced whenever a choice reports betterThan it. The winning set then
     * passes through conserveOwnership.
     */
    private static List<Candidate> select(List<Candidate> clusters, Vec3 listener, Settings settings) {
        if (clusters.isEmpty() || settings.maxRoutes() <= 0) {
            return List.of();
        }
        double minAngle = Math.toRadians(settings.minDirectionalSeparationDegrees());
        // If any cluster carries sample recoveries, every choice is built recovery-aware, so all
        // choices compare on the same basis.
        boolean recoveryAware = clusters.stream().anyMatch(candidate -> !candidate.sampleRecoveries().isEmpty());
        RouteSetChoice best = null;
        for (int i = 0; i < clusters.size(); i++) {
            RouteSetChoice single =
                    RouteSetChoice.of(List.of(clusters.get(i)), recoveryAware);
            if (single.betterThan(best)) {
                best = single;
            }
            // With maxRoutes of 1 only singles are considered; pairs need at least 2.
            if (settings.maxRoutes() < 2) {
                continue;
            }
            // Directions run from the listener toward each arrival point. With a 30-degree minimum
            // (about 0.5236 rad), two arrivals 90 degrees apart form a pair, while arrivals 10
            // degrees apart are skipped.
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
        // The sorted copy is made unmodifiable, so selection sees a fixed, deterministic order.
        return select(List.copyOf(ordered), listener, settings);
    }

    /**
     * Same score-then-id ordering as selectForTests, applied before clustering; the two dominance
     * hooks below reuse it.
     */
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
        // One map per selected route, at the same index, from owned sample index to that sample's
        // weight.
        List<Map<Integer, Double>> reachBySample = new ArrayList<>(selected.size());
        for (int ignored = 0; ignored < selected.size(); ignored++) {
            reachBySample.add(new HashMap<>());
        }
        // Collects every sample index seen on any route once each, in first-seen order.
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
                // A route with no entry for this sample, or with zero or negative recovery, cannot
                // own it.
                if (sample == null || sample.recoverableOwnership() <= 0.0D) {
                    continue;
                }
                // Within 1e-12 tolerance: higher recovery wins; on a recovery tie, higher route
                // transmission wins; if both tie, the lexicographically smaller stable id wins.
                // Example: both routes recover 0.6, with transmissions 0.8 and 0.5, so the first
                // route owns the sample at its own sample weight.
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
            // Samples that no route recovers positively are left unowned.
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
     * Shared recovery divided by the smaller of the two totals. If a totals 1.0, b totals 0.5, and
     * the per-sample minimums sum to 0.4, the overlap is 0.8. The clamp keeps the result in [0,
     * 1], and near-zero totals give 0.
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

    private static void addEndpointSpace(Request request, Vec3 position, Set<String> spaces) {
        // Any failure while resolving the block or its space records "unknown" instead of aborting
        // dependency collection.
        try {
            spaces.add(request.scene().blockAt(position).space().acousticId());
        } catch (Throwable ignored) {
            spaces.add("unknown");
        }
    }

    private static void addPathSpaces(List<Node> nodes, int nodeIndex, Set<String> spaces) {
        for (int index = nodeIndex; index >= 0 && index < nodes.size(); index = nodes.get(index).parentIndex()) {
            Node node = nodes.get(index);
            spaces.add(node.ref().space().acousticId());
        }
    }

    private static boolean edgeCandidatesMayExist(Request request) {
        // Edge routes are possible only when the direct line is blocked by at least one recorded
        // blocker and both endpoints are outside.
        return !request.directClear() && request.sourceOutside() && request.listenerOutside()
                && !request.directBlockers().isEmpty();
    }

    private static LinkedHashSet<String> effectiveSearchDependencies(
            Request request, List<Candidate> selected, Set<String> traversedSpaces) {
        // Insertion order is kept: spaces of selected routes first, then endpoint and blocker
        // spaces, then traversed spaces.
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
        // Only an empty selection falls back to every space the search traversed.
        if (selected.isEmpty()) {
            dependencies.addAll(traversedSpaces);
        }
        return dependencies;
    }

    /**
     * Requires the exterior-aperture class plus exterior evidence whose canonical aperture reports
     * available physical geometry; a missing link at any level gives false.
     */
    private static boolean isPhysicalExterior(@Nullable Candidate candidate) {
        ExteriorApertureEvidence evidence = candidate == null ? null : candidate.exteriorEvidence();
        return candidate != null && candidate.routeClass() == RouteClass.EXTERIOR_APERTURE
                && evidence != null && evidence.canonicalAperture() != null
                && evidence.canonicalAperture().physicalAperture().geometryAvailable();
    }

    /**
     * Position within its block, each component in [0, 1); floor makes negatives wrap, so -0.25
     * gives 0.75.
     */
    private static Vec3 fractional(Vec3 position) {
        return new Vec3(position.x - Math.floor(position.x),
                position.y - Math.floor(position.y),
                position.z - Math.floor(position.z));
    }

    /**
     * Counts 1 only when an earlier direction exists (non-negative ordinal) and differs from the
     * next one; for example going UP then EAST adds a bend.
     */
    private static int bendIncrement(byte previous, Direction next) {
        return previous >= 0 && previous != (byte) next.ordinal() ? 1 : 0;
    }

    /**
     * Directions within about 0.81 degrees (cosine at least 0.9999) count as straight; anything
     * else, including a reversal, adds one bend. A null or zero vector adds none.
     */
    private static int pathBendIncrement(@Nullable Vec3 previous, Vec3 next) {
        if (previous == null || previous.lengthSqr() <= 1.0E-12D || next.lengthSqr() <= 1.0E-12D) {
            return 0;
        }
        return previous.normalize().dot(next.normalize()) >= 0.9999D ? 0 : 1;
    }

    /**
     * Angle between the source-to-portal and portal-to-listener directions: 0 for a straight line
     * through the portal, pi for a full reversal.
     */
    private static double bendAngle(Vec3 source, Vec3 portal, Vec3 listener) {
        return angle(direction(source, portal), direction(portal, listener));
    }

    /**
     * Coincident points give the unit +X vector instead of the NaN that normalising a zero vector
     * would produce.
     */
    private static Vec3 direction(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        return delta.lengthSqr() <= 1.0E-12D ? new Vec3(1.0D, 0.0D, 0.0D) : delta.normalize();
    }

    /**
     * The clamp keeps rounding error in the dot product of unit vectors from pushing acos outside
     * [-1, 1] and returning NaN.
     */
    private static double angle(Vec3 a, Vec3 b) {
        return Math.acos(Mth.clamp(a.dot(b), -1.0D, 1.0D));
    }

    private static double axisValue(Vec3 position, Direction.Axis axis) {
        return switch (axis) {
            case X -> position.x;
            case Y -> position.y;
            case Z -> position.z;
        };
    }

    /**
     * A zero component resolves to the positive direction (EAST, UP or SOUTH).
     */
    private static Direction localDirectionToward(Direction.Axis axis, Vec3 delta) {
        return switch (axis) {
            case X -> delta.x >= 0.0D ? Direction.EAST : Direction.WEST;
            case Y -> delta.y >= 0.0D ? Direction.UP : Direction.DOWN;
            case Z -> delta.z >= 0.0D ? Direction.SOUTH : Direction.NORTH;
        };
    }

    /**
     * Same test as finiteVector but without a null check, so callers must pass a non-null vector.
     */
    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    record CanonicalPortalFixture(
            String portalId,
            String spaceId,
            Direction.Axis axis,
            int coordinate,
            Direction localNormal,
            double area,
            double listenerPathLength,
            List<CanonicalPatchFixture> patches) {

        /**
         * List.copyOf stores an unmodifiable copy, so later edits to the caller's list do not show
         * through, and null patch entries throw.
         */
        CanonicalPortalFixture {
            patches = List.copyOf(patches);
        }
    }

    record CanonicalPatchFixture(double minU, double maxU, double minV, double maxV) {
    }

    record CanonicalRouteFixture(
            String variantId,
            String outerPortalId,
            List<String> listenerPathPortalIds) {

        /**
         * The portal id list is copied the same way, so the fixture's path order is fixed at
         * construction.
         */
        CanonicalRouteFixture {
            listenerPathPortalIds = List.copyOf(listenerPathPortalIds);
        }
    }

    record CanonicalPassageProbe(
            String insideMouthPortalId,
            String outsideMouthPortalId,
            @Nullable String structuralApertureId,
            double areaEstimate,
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

    /**
     * The compact constructor swaps null domain, space ids and enclosure for unknown or
     * unavailable defaults; sourceGroup is left as given and may stay null.
     */
    public record ExteriorApertureContext(
            boolean sourceAuthorized,
            AcousticDomainKey sourceDomain,
            int sourceSuccessfulDepth,
            String sourceSpaceId,
            String listenerSpaceId,
            ListenerEnclosureContext listenerEnclosure,
            String sourceGroup,
            double sourceFieldAmplitude) {

        public ExteriorApertureContext {
            sourceDomain = sourceDomain == null ? AcousticDomainKey.unknown() : sourceDomain;
            sourceSpaceId = sourceSpaceId == null ? "unknown" : sourceSpaceId;
            listenerSpaceId = listenerSpaceId == null ? "unknown" : listenerSpaceId;
            listenerEnclosure = listenerEnclosure == null
                    ? ListenerEnclosureContext.unavailable()
                    : listenerEnclosure;
        }

        /**
         * Shorter constructors chain inward, filling sourceGroup with null and
         * sourceFieldAmplitude with 1.0.
         */
        public ExteriorApertureContext(boolean sourceAuthorized,
                AcousticDomainKey sourceDomain,
                int sourceSuccessfulDepth,
                String sourceSpaceId,
                String listenerSpaceId,
                ListenerEnclosureContext listenerEnclosure) {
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

        /**
         * Uses the fixed space id "*legacy_source_side*" for the source and "unknown" for the
         * listener, with no enclosure data.
         */
        public ExteriorApertureContext(boolean sourceAuthorized,
                AcousticDomainKey sourceDomain,
                int sourceSuccessfulDepth) {
            this(sourceAuthorized, sourceDomain, sourceSuccessfulDepth,
                    "*legacy_source_side*", "unknown", ListenerEnclosureContext.unavailable());
        }

        /**
         * An unauthorized context carries unknown domains and a successful depth of -1.
         */
        public static ExteriorApertureContext unauthorized() {
            return new ExteriorApertureContext(false, AcousticDomainKey.unknown(), -1,
                    "unknown", "unknown",
                    ListenerEnclosureContext.unavailable());
        }
    }

    public record ListenerEnclosureContext(
            boolean authoritative,
            boolean authorized,
            double confidence,
            String reason) {
        /**
         * Confidence is clamped to [0, 1] and a null reason becomes "unknown".
         */
        public ListenerEnclosureContext {
            confidence = Mth.clamp(confidence, 0.0D, 1.0D);
            reason = reason == null ? "unknown" : reason;
        }

        /**
         * The neither-authoritative-nor-authorized, zero-confidence value that the exterior
         * context uses when no enclosure is given.
         */
        public static ListenerEnclosureContext unavailable() {
            return new ListenerEnclosureContext(false, false, 0.0D, "unavailable");
        }
    }
}
