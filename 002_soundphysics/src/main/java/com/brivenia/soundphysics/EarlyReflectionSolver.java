/*
 * Finds one first-order specular reflection (source to a flat surface patch to listener) by
 * collecting candidate planes from ray hits, mirroring each origin across a plane and confirming
 * both legs with budgeted ray casts. A Collector gathers and ranks up to MAX_PLANES planes; its
 * solve methods validate them through validate, validateObserved and validatePoint, keep the
 * loudest path and remember the winner in the shared SELECTED map keyed by budget identity. The
 * intended order is: build a Casts budget and a Collector, optionally restore the previous winner
 * with incumbent, feed hits or proposals, then call a solve method. Casts meters every ray against
 * both a local maximum and the global per-emission work budget, and counts rejection reasons.
 * revalidate replays the evidence stored on a result to check that it still holds.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class EarlyReflectionSolver {
    /**
     * Cap on Collector.planes; offer drops the lowest-ranked plane once a fifth is added.
     */
    public static final int MAX_PLANES = 4;
    /**
     * Number of probe rays that receiving spreads over the sphere around the mouth.
     */
    public static final int RECEIVER_DIRECTIONS = 8;
    /**
     * Small world-space offset used in three ways: to push a cast just past an expected bounce so
     * it really reaches the surface, to start return legs just off a surface, and as the minimum
     * distance a point must lie in front of a plane.
     */
    private static final double EPS = 0.002;
    /**
     * Remembered winning plane per budget identity, shared by all threads and guarded by
     * synchronizing on the map itself. Insertion order is used for eviction: at 128 entries the
     * first-inserted key is removed, and re-putting an existing key does not move it.
     */
    private static final Map<Object, Selection> SELECTED = new LinkedHashMap<>();

    /**
     * Snapshot of a chosen plane plus the scene domain, tick and pose/topology versions at the
     * time it was chosen, so that incumbent can decide whether it still applies.
     */
    private record Selection(
            String domain,
            Plane plane,
            String surface,
            long tick,
            long poseVersion,
            long topologyVersion,
            @Nullable Object planeAuthority
    ) {}

    public static void clearSelection() {
        synchronized (SELECTED) {
            SELECTED.clear();
        }
    }

    /**
     * Replays the legs recorded in the path's evidence and returns true only if every chain still
     * reaches the same bounce points with the same material product and a clear return leg. Each
     * chain is source, bounce points, listener; with no recorded chains a single three-point chain
     * is built from the evidence source, the path position and the listener.
     */
    public static boolean revalidate(EarlyReflection path, AcousticScene scene) {
        var evidence = path.evidence();
        if (evidence == null) return false;
        var chains = evidence.paths().isEmpty()
                ? List.of(List.of(evidence.source(), path.position(), evidence.listener()))
                : evidence.paths();
        // More than eight chains is treated as invalid rather than partly checked.
        if (chains.size() > 8) return false;
        // Budget is sized to the number of segments. For example, two chains of three points give
        // 2 + 2 = 4 casts, capped by the emission limit.
        var budget = new Casts(
                ReflectionWorkBudget.emission(),
                Math.min(ReflectionWorkBudget.emissionLimit(),
                        chains.stream().mapToInt(p -> p.size() - 1).sum()));
        for (var chain : chains) {
            AcousticRayHit previousHit = null;
            double material = 1.0;
            // Only legs ending at a bounce point are cast here; for a three-point chain this runs
            // once with i = 1. The final leg to the listener is checked after the loop.
            for (int i = 1; i < chain.size() - 1; i++) {
                var from = chain.get(i - 1);
                var to = chain.get(i);
                var direction = to.subtract(from);
                // The ray is extended EPS beyond the recorded bounce so it actually strikes that
                // face, and the block hit at the previous bounce is ignored so the ray does not
                // stop on it again.
                var hit = budget.validationCast(scene, from, to.add(direction.normalize().scale(EPS)),
                        previousHit == null ? null : previousHit.blockRef());
                // Tolerance 1.6e-5 is a squared distance, so the hit must lie within 0.004 of the
                // recorded bounce point.
                if (hit == null || !hit.authoritative()
                        || hit.localHit().getType() != HitResult.Type.BLOCK
                        || hit.worldLocation().distanceToSqr(to) > 1.6e-5
                        || !scene.isSegmentAuthoritative(from, to)) return false;
                previousHit = hit;
                material *= materialResponse(SoundPhysics.getBlockReflectivity(hit.blockRef()));
            }
            // The last bounce must lie in the recorded acoustic space and the product of
            // per-bounce material responses must match the stored value to within 1e-6, so a
            // changed block type invalidates the path.
            if (previousHit == null
                    || !previousHit.space().acousticId().equals(evidence.space())
                    || Math.abs(material - evidence.mappedMaterial()) > 1.0e-6) return false;
            // Return leg starts EPS off the last surface along its normal and must reach the
            // listener without hitting anything (a MISS).
            var destination = previousHit.worldLocation().add(previousHit.worldNormal().normalize().scale(EPS));
            var returned = budget.validationCast(scene, destination, chain.getLast(), null);
            if (returned == null || !returned.authoritative()
                    || returned.localHit().getType() != HitResult.Type.MISS
                    || !scene.isSegmentAuthoritative(destination, chain.getLast())) return false;
        }
        return true;
    }

    private EarlyReflectionSolver() {}

    public static boolean enabled() {
        return enabled(EffectiveQualityPolicy.current());
    }

    public static boolean enabled(EffectiveQualityPolicy quality) {
        // Requires the mod config to be loaded as well as both quality flags.
        return SoundPhysicsMod.CONFIG != null && quality.enabled() && quality.earlyReflections();
    }

    /**
     * Candidate plane set for one solve, kept sorted best-first by proposalScore. When a support
     * list of alternative origins is given, the front-side test passes if any support point is in
     * front, and the score is the maximum over all support points instead of the single origin.
     */
    public static final class Collector {
        private final List<Plane> planes = new ArrayList<>(MAX_PLANES);
        /**
         * Optional listener position; when present, planes with the listener not in front are
         * refused and scoring accounts for path geometry.
         */
        private final @Nullable Vec3 listener;
        private List<Vec3> support = List.of();
        /**
         * Plane restored from SELECTED; offer ranks it above every other plane so it is not
         * trimmed.
         */
        private @Nullable Plane incumbent;
        /**
         * Counts fieldProposal calls only, including offers that were then refused.
         */
        private int fieldOffers;

        public Collector() {
            this(null);
        }

        public Collector(@Nullable Vec3 listener) {
            this.listener = listener;
        }

        public Collector(@Nullable Vec3 listener, List<Vec3> support) {
            this.listener = listener;
            this.support = support;
        }

        /**
         * Uses the current emission as the SELECTED key and does not require the scene pose to be
         * unchanged.
         */
        void incumbent(AcousticScene scene, Vec3 source) {
            incumbent(scene, source, ReflectionWorkBudget.emission());
        }

        void incumbent(AcousticScene scene, Vec3 source, Object identity) {
            incumbent(scene, source, identity, false);
        }

        /**
         * Restores the previously selected plane as incumbent. It skips this if nothing is stored,
         * if the scene domain differs, or if the stored tick is later than now. When
         * requireCurrentPose is set it also skips if the pose or topology version changed or if
         * the local geometry identity within 0.25 of the stored point differs. The && binds
         * tighter than ||, so these version checks apply only when requireCurrentPose is set.
         */
        void incumbent(AcousticScene scene, Vec3 source, Object identity, boolean requireCurrentPose) {
            Selection previous;
            synchronized (SELECTED) {
                previous = SELECTED.get(identity);
            }
            long tick = ReflectionWorkBudget.snapshot().tick();
            if (previous == null || !previous.domain.equals(scene.acousticDomainKey().diagnosticName())
                    || tick < previous.tick
                    || requireCurrentPose
                    && (scene.acousticVersion() != previous.poseVersion
                    || scene.acousticTopologyVersion() != previous.topologyVersion
                    || !Objects.equals(previous.planeAuthority,
                    scene.reflectionLocalGeometryIdentity(previous.plane.point, 0.25)))) return;
            incumbent = previous.plane;
            // offer can still refuse the restored plane, for example if the new source is not in
            // front of it.
            offer(source, incumbent);
        }

        public void observe(AcousticScene scene, Vec3 origin, AcousticRayHit hit) {
            observe(scene, origin, hit, "source_field");
        }

        /**
         * Builds a plane from an authoritative block hit whose segment from the origin is also
         * authoritative. The plane is written as x·n = coordinate. For example, a hit at (3,5,0)
         * with normal (0,1,0) gives coordinate 5, and an origin at y = 6.5 lies 1.5 in front,
         * which passes the EPS test.
         */
        private void observe(AcousticScene scene, Vec3 origin, AcousticRayHit hit, String candidateOrigin) {
            if (hit == null || !hit.authoritative()
                    || hit.localHit().getType() != HitResult.Type.BLOCK
                    || !scene.isSegmentAuthoritative(origin, hit.worldLocation())) return;
            var n = hit.worldNormal().normalize();
            // Rejects non-finite or degenerate normals; anything short of unit length after
            // normalizing is refused.
            if (!finite(n) || n.lengthSqr() < 0.99) return;
            double coordinate = hit.worldLocation().dot(n);
            // The origin and, if known, the listener must both be more than EPS in front of the
            // plane; a reflection off a plane with either behind it is impossible.
            if (!sourceSide(origin, n, coordinate)
                    || listener != null && listener.dot(n) - coordinate <= EPS) return;
            offer(origin, new Plane(hit.space().acousticId(), n, coordinate, candidateOrigin, hit.worldLocation()));
        }

        /**
         * Unlike observe, this applies no authority checks to the hit; only the normal is checked.
         */
        void receiverProposal(Vec3 source, AcousticRayHit hit) {
            var normal = hit.worldNormal().normalize();
            if (!finite(normal) || normal.lengthSqr() < 0.99) return;
            receiverProposal(source, new Plane(hit.space().acousticId(), normal, hit.worldLocation().dot(normal),
                    "receiver_local_field", hit.worldLocation()));
        }

        /**
         * Replaces any existing equivalent plane with the new one so the newer observed point and
         * origin label win. incumbent is re-pointed as well, so the pinning follows the
         * replacement.
         */
        void receiverProposal(Vec3 source, Plane next) {
            if (!finite(next.normal) || next.normal.lengthSqr() < 0.99) return;
            planes.removeIf(p -> samePlane(p, next));
            if (incumbent != null && samePlane(incumbent, next)) incumbent = next;
            offer(source, next);
        }

        /**
         * Equivalence test: same space, normals within about 0.08 degrees (dot > 0.999999) and
         * coordinates within 1e-5.
         */
        private static boolean samePlane(Plane first, Plane second) {
            return first.space.equals(second.space)
                    && first.normal.dot(second.normal) > 0.999999
                    && Math.abs(first.coordinate - second.coordinate) < 1.0e-5;
        }

        /**
         * Inserts a plane if it passes the front-side tests and has no equivalent already present,
         * then re-sorts descending by score and trims to MAX_PLANES. The incumbent gets
         * Double.MAX_VALUE, so it sorts first. That match uses record equality, so a copy with a
         * different point or label is not pinned.
         */
        void offer(Vec3 origin, Plane next) {
            var n = next.normal;
            var coordinate = next.coordinate;
            if (!sourceSide(origin, n, coordinate)
                    || listener != null && listener.dot(n) - coordinate <= EPS) return;
            // Same test as samePlane: an existing equivalent plane keeps its place and the
            // newcomer is dropped.
            if (planes.stream().anyMatch(p -> p.space.equals(next.space)
                    && p.normal.dot(n) > 0.999999
                    && Math.abs(p.coordinate - coordinate) < 1.0e-5)) return;
            planes.add(next);
            planes.sort(Comparator.comparingDouble((Plane p) -> p.equals(incumbent) ? Double.MAX_VALUE :
                    support.isEmpty() ? proposalScore(origin, listener, p)
                            : support.stream().mapToDouble(o -> proposalScore(o, listener, p)).max().orElse(0.0)).reversed());
            // After the descending sort the last entry has the lowest score, so that is the one
            // discarded.
            if (planes.size() > MAX_PLANES) planes.removeLast();
        }

        void fieldProposal(Vec3 source, Plane plane) {
            fieldOffers++;
            offer(source, plane);
        }

        int fieldOffers() {
            return fieldOffers;
        }

        private boolean sourceSide(Vec3 origin, Vec3 normal, double coordinate) {
            // With support points the given origin is ignored; one support point more than EPS in
            // front is enough.
            return support.isEmpty() ? origin.dot(normal) - coordinate > EPS :
                    support.stream().anyMatch(p -> p.dot(normal) - coordinate > EPS);
        }

        public @Nullable EarlyReflection solve(AcousticScene scene, Vec3 origin, Vec3 listener,
                                               @Nullable AcousticBlockRef self, Casts budget) {
            return solve(scene, origin, listener, self, budget, false);
        }

        /**
         * Same as solve, but any plane that fails mirror-image validation gets a second try at its
         * observed hit point.
         */
        public @Nullable EarlyReflection solveConnected(AcousticScene scene, Vec3 origin, Vec3 listener,
                                                        @Nullable AcousticBlockRef self, Casts budget) {
            return solve(scene, origin, listener, self, budget, true);
        }

        /**
         * Validates every plane and returns the loudest path, with hysteresis toward the surface
         * chosen last time for this identity. A path on that surface is kept if it reaches 90% of
         * the best amplitude. For example, best 0.5 and previous 0.46 ≥ 0.45 keeps the previous
         * surface. The winner is written back to SELECTED.
         */
        private @Nullable EarlyReflection solve(AcousticScene scene, Vec3 origin, Vec3 listener,
                                                @Nullable AcousticBlockRef self, Casts budget,
                                                boolean connected) {
            // An already exhausted budget returns null before reading SELECTED or casting.
            if (budget.exhausted()) return null;
            EarlyReflection best = null;
            EarlyReflection preferred = null;
            String previous;
            synchronized (SELECTED) {
                var selected = SELECTED.get(budget.identity);
                previous = selected == null ? null : selected.surface;
            }
            for (var plane : planes) {
                var result = validate(scene, origin, listener, self, plane, budget);
                if (result == null && connected) {
                    result = validateObserved(scene, origin, listener, self, plane, budget);
                }
                if (result != null && (best == null || result.amplitude() > best.amplitude())) best = result;
                // If several results share the remembered surface id, the last one in plane order
                // is used.
                if (result != null && result.surfaceId().equals(previous)) preferred = result;
            }
            if (preferred != null && best != null && preferred.amplitude() >= best.amplitude() * 0.9) best = preferred;
            if (best != null) {
                synchronized (SELECTED) {
                    // Evicts the oldest-inserted entry only when a new key would grow the map past
                    // 128.
                    if (SELECTED.size() >= 128 && !SELECTED.containsKey(budget.identity)) {
                        SELECTED.remove(SELECTED.keySet().iterator().next());
                    }
                    var selected = best;
                    // Recovers the plane that produced the winner by matching its normal and
                    // checking that the bounce position lies on it. The plane is stored with point
                    // set to that position, so a later incumbent or validateObserved reuses the
                    // exact hit. The geometry identity is recorded only in propellerRescue mode
                    // and is null otherwise.
                    var plane = planes.stream()
                            .filter(p -> p.normal.dot(selected.evidence().normal()) > 0.99999
                                    && Math.abs(p.coordinate - selected.position().dot(p.normal)) < EPS)
                            .findFirst().orElse(null);
                    if (plane != null) {
                        SELECTED.put(budget.identity,
                                new Selection(scene.acousticDomainKey().diagnosticName(),
                                new Plane(plane.space, plane.normal, plane.coordinate, plane.candidateOrigin, best.position()),
                                best.surfaceId(), best.measuredTick(), scene.acousticVersion(),
                                scene.acousticTopologyVersion(),
                                budget.propellerRescue
                                        ? scene.reflectionLocalGeometryIdentity(best.position(), 0.25) : null));
                    }
                }
            }
            return best;
        }

        public int size() {
            return planes.size();
        }

        /**
         * Validates each plane from several origins and combines the per-origin results into one
         * weighted path. The loudest plane wins, with a bonus for the incumbent. In
         * propellerRescue mode it hands over to solveSupportedRescue instead.
         */
        public @Nullable EarlyReflection solveSupported(AcousticScene scene, List<Vec3> origins, Vec3 listener,
                                                        Casts budget) {
            if (budget.propellerRescue) {
                return solveSupportedRescue(scene, origins, listener, budget);
            }
            EarlyReflection best = null;
            Plane bestPlane = null;
            for (var plane : planes) {
                if (budget.exhausted()) break;
                var measured = new ArrayList<EarlyReflection>();
                var samples = origins;
                int unknown = 0;
                for (int i = 0; i < origins.size(); i++) {
                    // In this mode each origin first tries the mirror-image bounce, then falls
                    // back to the plane's observed point.
                    EarlyReflection path = budget.propellerRescue
                            ? validateObserved(scene, origins.get(i), listener, null, plane, budget)
                            : validate(scene, origins.get(i), listener, null, plane, budget);
                    if (path == null && !budget.propellerRescue) {
                        path = validateObserved(scene, origins.get(i), listener, null, plane, budget);
                    } else if (path == null && budget.propellerRescue && budget.remaining() >= 2 && !budget.unknown()) {
                        path = validate(scene, origins.get(i), listener, null, plane, budget);
                    }
                    measured.add(path);
                    // Failures caused by deferred work or unavailable authority are counted
                    // separately from real rejections.
                    if (path == null && budget.unknown()) unknown++;
                }
                long accepted = measured.stream().filter(Objects::nonNull).count();
                // Extra samples are added only when results are mixed (some accepted, some
                // rejected) and every outcome is known. The budget must cover two casts per added
                // sample. For example, four origins refined to seven need at least six casts. New
                // samples are read from index origins.size() on, so refine is expected to keep the
                // original origins first.
                if (accepted > 0L && accepted < origins.size() && unknown == 0) {
                    var refined = ReflectionLaunchSupport.refine(origins);
                    if (refined.size() > origins.size()
                            && budget.remaining() >= 2 * (refined.size() - origins.size())) {
                        samples = refined;
                        for (int i = origins.size(); i < refined.size(); i++) {
                            var path = validate(scene, refined.get(i), listener, null, plane, budget);
                            if (path == null) path = validateObserved(scene, refined.get(i), listener, null, plane, budget);
                            measured.add(path);
                            if (path == null && budget.unknown()) unknown++;
                        }
                    }
                }
                var paths = measured.stream().filter(Objects::nonNull).toList();
                if (paths.isEmpty()) continue;
                // Power is the weight-summed power of accepted samples, and the reported amplitude
                // is its square root. For example, two accepted samples of weight 0.25 and power
                // 0.16 give power 0.08 and amplitude ≈ 0.283.
                double power = 0.0;
                double acceptedWeight = 0.0;
                for (int i = 0; i < measured.size(); i++) {
                    if (measured.get(i) != null) {
                        double weight = ReflectionLaunchSupport.weight(samples, i);
                        power += weight * measured.get(i).power();
                        acceptedWeight += weight;
                    }
                }
                // The first accepted sample supplies surface, position, length, bands, tick and
                // evidence. chains holds one source–bounce–listener triple per accepted sample, so
                // revalidate can replay them all.
                var representative = paths.getFirst();
                var evidence = representative.evidence();
                var chains = paths.stream()
                        .map(p -> List.of(p.evidence().source(), p.position(), listener))
                        .toList();
                // The Support counts record samples, accepted, known rejections (samples minus
                // accepted minus unknown), unknown, accepted weight and power. The last flag is
                // whether refined samples were used.
                var path = new EarlyReflection(representative.surfaceId(), representative.position(),
                        representative.pathLength(), Math.sqrt(power), representative.lowFrequency(),
                        representative.highFrequency(), representative.measuredTick(),
                        new EarlyReflection.Evidence(
                                evidence.domain(), evidence.space(), evidence.normal(),
                                evidence.source(), listener, evidence.sourceLeg(), evidence.listenerLeg(),
                                evidence.excessLength(), evidence.candidateOrigin(), chains,
                                evidence.mappedMaterial(), evidence.pathLoss(),
                                new EarlyReflection.Support(
                                        samples.size(), paths.size(), samples.size() - paths.size() - unknown,
                                        unknown, acceptedWeight, power, samples != origins)));
                // When the current best came from the incumbent plane, a challenger must beat it
                // by the factor 1/0.9. For example, an incumbent at 0.45 is displaced only by an
                // amplitude above 0.5.
                if (best == null || path.amplitude() > best.amplitude()
                        * (bestPlane != null && bestPlane.equals(incumbent) ? 1.1111111111111112 : 1.0)) {
                    best = path;
                    bestPlane = plane;
                }
            }
            if (best != null) {
                synchronized (SELECTED) {
                    if (SELECTED.size() >= 128 && !SELECTED.containsKey(budget.identity)) {
                        SELECTED.remove(SELECTED.keySet().iterator().next());
                    }
                    SELECTED.put(budget.identity, new Selection(scene.acousticDomainKey().diagnosticName(),
                            new Plane(bestPlane.space, bestPlane.normal, bestPlane.coordinate,
                                    bestPlane.candidateOrigin, best.position()), best.surfaceId(),
                            best.measuredTick(), scene.acousticVersion(), scene.acousticTopologyVersion(),
                            budget.propellerRescue
                                    ? scene.reflectionLocalGeometryIdentity(best.position(), 0.25) : null));
                }
            }
            return best;
        }

        /**
         * Measures the whole plane-by-sample grid in three passes. The first pass validates at
         * observed points. The second re-tests known rejections with exact mirror validation. The
         * third marks any known rejection that never got its exact re-test as unknown. It then
         * assembles one return per plane, picks a winner, optionally refines the winner's samples
         * and always stores the winner with its geometry identity.
         */
        private @Nullable EarlyReflection solveSupportedRescue(
                AcousticScene scene, List<Vec3> origins, Vec3 listener, Casts budget) {
            if (origins.isEmpty() || planes.isEmpty()) return null;
            // Snapshot so indices stay stable even if planes changes while measuring.
            var candidates = List.copyOf(planes);
            int planeCount = candidates.size();
            int sampleCount = origins.size();
            var measured = new ArrayList<ArrayList<EarlyReflection>>();
            var unknownByPlane = new ArrayList<boolean[]>();
            var fallbackAttempted = new boolean[planeCount][sampleCount];
            for (int p = 0; p < planeCount; p++) {
                measured.add(new ArrayList<>(Collections.nCopies(sampleCount, null)));
                var unknown = new boolean[sampleCount];
                // Every cell starts unknown, so samples never reached because the budget ran out
                // count as unknown rather than rejected.
                Arrays.fill(unknown, true);
                unknownByPlane.add(unknown);
            }
            observed:
            for (int i = 0; i < sampleCount; i++) {
                for (int p = 0; p < planeCount; p++) {
                    if (budget.exhausted() || budget.remaining() <= 0) {
                        budget.exhausted = true;
                        break observed;
                    }
                    // Cleared so supportAttemptUnknown sees only this attempt's rejection reason.
                    budget.lastRejection = null;
                    var path = validateObserved(scene, origins.get(i), listener, null, candidates.get(p), budget);
                    measured.get(p).set(i, path);
                    unknownByPlane.get(p)[i] = supportAttemptUnknown(path, budget);
                }
            }
            // Samples rejected at the observed point with a known outcome get an
            // exact image-point validation as a fallback.
            exact:
            for (int i = 0; i < sampleCount; i++) {
                for (int p = 0; p < planeCount; p++) {
                    if (measured.get(p).get(i) != null || unknownByPlane.get(p)[i]) continue;
                    // An exact validation needs two casts (source leg and listener leg), so fewer
                    // than two remaining stops the pass.
                    if (budget.exhausted() || budget.remaining() < 2) {
                        budget.exhausted = true;
                        break exact;
                    }
                    budget.lastRejection = null;
                    var path = validate(scene, origins.get(i), listener, null, candidates.get(p), budget);
                    measured.get(p).set(i, path);
                    fallbackAttempted[p][i] = true;
                    unknownByPlane.get(p)[i] = supportAttemptUnknown(path, budget);
                }
            }
            for (int p = 0; p < planeCount; p++) {
                for (int i = 0; i < sampleCount; i++) {
                    // A cell still null, known and never re-tested was skipped when the exact pass
                    // stopped early, so it cannot count as a real rejection.
                    if (measured.get(p).get(i) == null && !unknownByPlane.get(p)[i] && !fallbackAttempted[p][i]) {
                        // If the shared budget stopped before the second exact query
                        // for an observed sample, its existence remains unproved.
                        unknownByPlane.get(p)[i] = true;
                        budget.exhausted = true;
                    }
                }
            }

            var returns = new ArrayList<EarlyReflection>();
            for (int p = 0; p < planeCount; p++) {
                returns.add(assembleSupportedReturn(
                        measured.get(p), origins, unknownByPlane.get(p), listener, false));
            }
            // Returns -1 when no plane has any accepted sample.
            int bestIndex = preferredSupportedIndex(candidates, returns);
            if (bestIndex < 0) return null;

            // Refine the winner's samples only when all of them are known and
            // they disagree, i.e. some were accepted and some rejected.
            var winnerMeasurements = measured.get(bestIndex);
            var winnerUnknown = unknownByPlane.get(bestIndex);
            long accepted = winnerMeasurements.stream().filter(Objects::nonNull).count();
            boolean allKnown = true;
            for (boolean unknown : winnerUnknown) allKnown &= !unknown;
            // Refinement is skipped once the budget is exhausted or any cast reported unavailable
            // authority, because new samples could not be judged either way.
            if (!budget.exhausted() && !budget.unavailable() && allKnown
                    && accepted > 0L && accepted < sampleCount) {
                var refined = ReflectionLaunchSupport.refine(origins);
                int additional = refined.size() - sampleCount;
                // Refine only if the budget covers three casts per added sample plus one.
                if (additional > 0 && budget.remaining() >= 1 + 3 * additional) {
                    var refinedMeasurements = new ArrayList<EarlyReflection>(winnerMeasurements);
                    // New slots are padded with false and each one is overwritten inside the loop.
                    boolean[] refinedUnknown = Arrays.copyOf(winnerUnknown, refined.size());
                    for (int i = sampleCount; i < refined.size(); i++) {
                        budget.lastRejection = null;
                        var path = validateObserved(
                                scene, refined.get(i), listener, null, candidates.get(bestIndex), budget);
                        boolean unknown = supportAttemptUnknown(path, budget);
                        // A known rejection at the observed point gets an exact re-test only if
                        // two casts remain; otherwise the sample is marked unknown and the budget
                        // is exhausted.
                        if (path == null && !unknown) {
                            if (budget.exhausted() || budget.remaining() < 2) {
                                budget.exhausted = true;
                                unknown = true;
                            } else {
                                budget.lastRejection = null;
                                path = validate(
                                        scene, refined.get(i), listener, null, candidates.get(bestIndex), budget);
                                unknown = supportAttemptUnknown(path, budget);
                            }
                        }
                        refinedMeasurements.add(path);
                        refinedUnknown[i] = unknown;
                    }
                    measured.set(bestIndex, refinedMeasurements);
                    unknownByPlane.set(bestIndex, refinedUnknown);
                    returns.set(bestIndex, assembleSupportedReturn(
                            refinedMeasurements, refined, refinedUnknown, listener, true));
                    // The refined amplitude can fall below another plane's, so the winner is
                    // chosen again.
                    bestIndex = preferredSupportedIndex(candidates, returns);
                }
            }
            if (bestIndex < 0) return null;
            var best = returns.get(bestIndex);
            var bestPlane = candidates.get(bestIndex);
            synchronized (SELECTED) {
                if (SELECTED.size() >= 128 && !SELECTED.containsKey(budget.identity)) {
                    SELECTED.remove(SELECTED.keySet().iterator().next());
                }
                SELECTED.put(budget.identity, new Selection(
                        scene.acousticDomainKey().diagnosticName(),
                        new Plane(bestPlane.space, bestPlane.normal, bestPlane.coordinate,
                                bestPlane.candidateOrigin, best.position()),
                        best.surfaceId(), best.measuredTick(), scene.acousticVersion(),
                        scene.acousticTopologyVersion(),
                        scene.reflectionLocalGeometryIdentity(best.position(), 0.25)));
            }
            return best;
        }

        /**
         * A null result counts as unknown when its last rejection was deferred work or unavailable
         * authority. The latter also sets the budget's unavailable flag, which blocks later
         * refinement.
         */
        private static boolean supportAttemptUnknown(@Nullable EarlyReflection reflection, Casts budget) {
            if (reflection != null) return false;
            if (budget.lastRejection == Rejection.AUTHORITY_UNAVAILABLE) budget.unavailable = true;
            return budget.unknown();
        }

        /**
         * Picks the highest-amplitude non-null return, applying the same 1/0.9 incumbent bonus as
         * solveSupported. Returns -1 if every entry is null.
         */
        private int preferredSupportedIndex(List<Plane> candidates, List<EarlyReflection> values) {
            int best = -1;
            for (int p = 0; p < values.size(); p++) {
                var candidate = values.get(p);
                if (candidate != null && (best < 0
                        || candidate.amplitude() > values.get(best).amplitude()
                        * (candidates.get(best).equals(incumbent) ? 1.1111111111111112 : 1.0))) {
                    best = p;
                }
            }
            return best;
        }

        /**
         * Combines one plane's per-sample results exactly as solveSupported does. Unknown samples
         * are excluded from the rejected count. Returns null when no sample was accepted.
         */
        private static @Nullable EarlyReflection assembleSupportedReturn(
                List<EarlyReflection> measured, List<Vec3> samples, boolean[] unknownSamples,
                Vec3 listener, boolean refined) {
            var paths = measured.stream().filter(Objects::nonNull).toList();
            if (paths.isEmpty()) return null;
            double power = 0.0;
            double acceptedWeight = 0.0;
            int unknown = 0;
            for (int i = 0; i < measured.size(); i++) {
                var path = measured.get(i);
                if (path == null) {
                    if (unknownSamples[i]) unknown++;
                } else {
                    double weight = ReflectionLaunchSupport.weight(samples, i);
                    power += weight * path.power();
                    acceptedWeight += weight;
                }
            }
            var representative = paths.getFirst();
            var evidence = representative.evidence();
            var chains = paths.stream()
                    .map(p -> List.of(p.evidence().source(), p.position(), listener))
                    .toList();
            return new EarlyReflection(representative.surfaceId(), representative.position(),
                    representative.pathLength(), Math.sqrt(power), representative.lowFrequency(),
                    representative.highFrequency(), representative.measuredTick(),
                    new EarlyReflection.Evidence(
                            evidence.domain(), evidence.space(), evidence.normal(),
                            evidence.source(), listener, evidence.sourceLeg(), evidence.listenerLeg(),
                            evidence.excessLength(), evidence.candidateOrigin(), chains,
                            evidence.mappedMaterial(), evidence.pathLoss(),
                            new EarlyReflection.Support(
                                    samples.size(), paths.size(),
                                    samples.size() - paths.size() - unknown, unknown,
                                    acceptedWeight, power, refined)));
        }
    }

    /**
     * Plane in world space satisfying x·normal = coordinate within the named acoustic space.
     * candidateOrigin labels where it came from, and point is the observed hit used by
     * validateObserved, or null when there is none.
     */
    static record Plane(
            String space, Vec3 normal, double coordinate, String candidateOrigin, @Nullable Vec3 point
    ) {
        Plane(String space, Vec3 normal, double coordinate, String candidateOrigin) {
            this(space, normal, coordinate, candidateOrigin, null);
        }
    }

    /**
     * Ranking score for offer. Without a listener, nearer planes rank higher: 1/(1 + d), so d = 1
     * gives 0.5. With a listener, the score is the cosine of the reflected path against the
     * normal, damped by excess length over the direct path. For example, source and listener both
     * 2 above a floor and 4 apart give image path 5.657, incidence 4/5.657 ≈ 0.707, excess ≈ 1.657
     * and a score ≈ 0.704.
     */
    private static double proposalScore(Vec3 source, @Nullable Vec3 listener, Plane plane) {
        double sourceSide = source.dot(plane.normal) - plane.coordinate;
        if (listener == null) return 1.0 / (1.0 + sourceSide);
        double receiverSide = listener.dot(plane.normal) - plane.coordinate;
        var mirror = source.subtract(plane.normal.scale(2.0 * sourceSide));
        double length = listener.distanceTo(mirror);
        double incidence = (sourceSide + receiverSide) / Math.max(EPS, length);
        double excess = Math.max(0.0, length - source.distanceTo(listener));
        return incidence / (1.0 + Math.pow(excess / 24.0, 2.0));
    }

    /**
     * Probes eight 32-block rays from the mouth, offers each block hit as a plane and solves with
     * the mouth as origin. Any refused cast aborts with null. z steps evenly from -0.875 to 0.875
     * while the azimuth advances by π(3 − √5) per ray, spreading the directions roughly evenly
     * over the sphere.
     */
    public static @Nullable EarlyReflection receiving(AcousticScene scene, Vec3 mouth, Vec3 listener, Casts budget) {
        if (!finite(mouth) || !finite(listener) || mouth.distanceTo(listener) > 32.0) return null;
        var collector = new Collector(listener);
        for (int i = 0; i < RECEIVER_DIRECTIONS; i++) {
            double z = 2.0 * (i + 0.5) / RECEIVER_DIRECTIONS - 1.0;
            double angle = i * Math.PI * (3.0 - Math.sqrt(5.0));
            double ring = Math.sqrt(1.0 - z * z);
            var end = mouth.add(new Vec3(ring * Math.cos(angle), ring * Math.sin(angle), z).scale(32.0));
            var hit = budget.cast(scene, mouth, end, null);
            if (hit == null) return null;
            collector.observe(scene, mouth, hit, "receiver_local_field");
        }
        return collector.solve(scene, mouth, listener, null, budget);
    }

    /**
     * Mirrors the source across the plane and puts the bounce where the listener-to-image line
     * crosses it. The crossing is at t = r/(s + r). For example, s = 1 and r = 3 give t = 0.75;
     * the listener at height +3 and the image at −1 meet at 3 − 0.75·4 = 0, which is on the plane.
     */
    private static @Nullable EarlyReflection validate(AcousticScene scene, Vec3 source, Vec3 listener,
                                                      @Nullable AcousticBlockRef self, Plane plane, Casts budget) {
        var n = plane.normal;
        double sourceSide = source.dot(n) - plane.coordinate;
        double receiverSide = listener.dot(n) - plane.coordinate;
        if (sourceSide <= EPS || receiverSide <= EPS) return budget.reject(Rejection.SIDE);
        var image = source.subtract(n.scale(2.0 * sourceSide));
        double t = receiverSide / (sourceSide + receiverSide);
        var bounce = listener.lerp(image, t);
        return validatePoint(scene, source, listener, self, plane, budget, bounce, plane.candidateOrigin);
    }

    // Validates a reflection at the plane's observed hit point rather than at
    // the mirror-image bounce point.
    private static @Nullable EarlyReflection validateObserved(AcousticScene scene, Vec3 source, Vec3 listener,
                                                              @Nullable AcousticBlockRef self, Plane plane, Casts budget) {
        // One cast is enough when the listener leg from just off the observed point is already
        // cached or proven clear; otherwise two are needed.
        int needed = plane.point == null ? 2
                : budget.hasConnection(scene, plane.point.add(plane.normal.scale(EPS)), listener) ? 1 : 2;
        // Returns null without recording a rejection when there is no observed point or the
        // previous attempt was already unknown.
        if (plane.point == null || budget.unknown()) return null;
        if (budget.remaining() < needed) {
            // In propellerRescue mode a shortfall exhausts the budget and is recorded as
            // WORK_DEFERRED, so callers treat the sample as unknown rather than rejected.
            if (budget.propellerRescue) {
                budget.exhausted = true;
                return budget.reject(Rejection.WORK_DEFERRED);
            }
            return null;
        }
        return validatePoint(scene, source, listener, self, plane, budget,
                plane.point, "observed_surface_connection");
    }

    /**
     * Checks one concrete bounce point and builds the result. It rejects legs shorter than 0.05,
     * total paths beyond the processing distance and grazing legs whose cosine to the normal is
     * below 0.05. It then casts the source leg, checks or casts the listener leg and scores by
     * material and excess length. Every failure goes through budget.reject so the reason is
     * recorded.
     */
    private static @Nullable EarlyReflection validatePoint(
            AcousticScene scene, Vec3 source, Vec3 listener, @Nullable AcousticBlockRef self,
            Plane plane, Casts budget, Vec3 bounce, String origin) {
        var n = plane.normal;
        double sourceSide = source.dot(n) - plane.coordinate;
        double receiverSide = listener.dot(n) - plane.coordinate;
        if (sourceSide <= EPS || receiverSide <= EPS) return budget.reject(Rejection.SIDE);
        double first = source.distanceTo(bounce);
        double second = bounce.distanceTo(listener);
        if (!finite(bounce) || first < 0.05 || second < 0.05
                || first + second > ReflectionWorkBudget.processingDistance()
                || sourceSide / first < 0.05 || receiverSide / second < 0.05)
            return budget.reject(Rejection.RANGE_OR_INCIDENCE);

        // The source leg must reach the bounce point on the same plane.
        var hit = budget.validationCast(scene, source, bounce.add(bounce.subtract(source).normalize().scale(EPS)), self);
        // A null hit means the budget refused the cast, so the outcome is deferred, not disproved.
        if (hit == null) return budget.reject(Rejection.WORK_DEFERRED);
        if (!hit.authoritative() || !scene.isSegmentAuthoritative(source, hit.worldLocation()))
            return budget.reject(Rejection.AUTHORITY_UNAVAILABLE);
        if (hit.localHit().getType() != HitResult.Type.BLOCK)
            return budget.reject(Rejection.FINITE_PATCH_ABSENT);
        // The hit must be in the plane's space, within 0.004 of the bounce, and facing the same
        // way as the plane.
        if (!hit.space().acousticId().equals(plane.space)
                || hit.worldLocation().distanceToSqr(bounce) > 1.6e-5
                || hit.worldNormal().normalize().dot(n) < 0.99999)
            return budget.reject(Rejection.SOURCE_LEG_BLOCKED);

        // The listener leg starts just off the surface; a connection already
        // proven clear needs no further cast.
        var returnStart = (budget.propellerRescue && "observed_surface_connection".equals(origin)
                ? bounce : hit.worldLocation()).add(n.scale(EPS));
        if (!budget.provenClearConnection(scene, returnStart, listener)) {
            var returned = budget.listenerConnection(scene, returnStart, listener);
            if (returned == null) return budget.reject(Rejection.WORK_DEFERRED);
            if (!returned.authoritative() || !scene.isSegmentAuthoritative(returnStart, listener))
                return budget.reject(Rejection.AUTHORITY_UNAVAILABLE);
            if (returned.localHit().getType() != HitResult.Type.MISS)
                return budget.reject(Rejection.LISTENER_LEG_BLOCKED);
        }

        double material = materialResponse(SoundPhysics.getBlockReflectivity(hit.blockRef()));
        double length = first + second;
        double excess = Math.max(0.0, length - source.distanceTo(listener));
        // For example, a material response of 0.5 and an excess of 12 give a distance factor of
        // 1/(1 + 0.25) = 0.8 and an amplitude of 0.4, with a high band of 0.25 + 0.75·0.5 = 0.625.
        double distance = 1.0 / (1.0 + Math.pow(excess / 24.0, 2.0));
        double amplitude = material * distance;
        if (!(amplitude > 0.0) || !Double.isFinite(amplitude))
            return budget.reject(Rejection.MATERIAL);
        var surface = surfaceIdentity(hit);
        if (surface == null) return budget.reject(Rejection.FINITE_PATCH_ABSENT);
        // Success clears the last rejection so the caller's unknown test reflects this attempt.
        budget.lastRejection = null;
        return new EarlyReflection(surface, hit.worldLocation(), length, amplitude,
                1.0, 0.25 + 0.75 * material, Math.max(0L, ReflectionWorkBudget.snapshot().tick()), new EarlyReflection.Evidence(
                scene.acousticDomainKey().diagnosticName(), hit.space().acousticId(), n, source, listener, first, second,
                excess, origin, List.of(),
                material, distance));
    }

    /**
     * Builds a stable id for the flat face that was hit. It scans the block's collision boxes for
     * the face on the hit side whose offset coordinate matches the hit within 1e-5. For example, a
     * full block at y = 4 hit from above gives 1 + 4 = 5. The id joins space, direction and the
     * exact plane value in hex; it is null if no box face matches.
     */
    static @Nullable String surfaceIdentity(AcousticRayHit hit) {
        var ref = hit.blockRef();
        var d = hit.direction();
        var axis = d.getAxis();
        var local = hit.localHit().getLocation();
        double observed = axis.choose(local.x, local.y, local.z);
        double plane = Double.NaN;
        for (AABB box : ref.blockState().getCollisionShape(ref.space(), ref.pos()).toAabbs()) {
            double bound = (d.getAxisDirection() == Direction.AxisDirection.POSITIVE
                    ? box.max(axis) : box.min(axis))
                    + axis.choose(ref.pos().getX(), ref.pos().getY(), ref.pos().getZ());
            if (Math.abs(bound - observed) <= 1.0e-5) {
                plane = bound;
                break;
            }
        }
        return Double.isFinite(plane)
                ? hit.space().acousticId() + ":" + d + ":" + Double.toHexString(plane) : null;
    }

    /**
     * Maps a positive coefficient into (0, 1) as c/(1 + c): 1 gives 0.5 and 3 gives 0.75. Zero,
     * negative and non-finite values give 0.
     */
    public static double materialResponse(double tunedCoefficient) {
        return Double.isFinite(tunedCoefficient) && tunedCoefficient > 0.0
                ? tunedCoefficient / (1.0 + tunedCoefficient) : 0.0;
    }

    private static boolean finite(Vec3 p) {
        return p != null && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    /**
     * Reasons counted per budget. WORK_DEFERRED and AUTHORITY_UNAVAILABLE are treated as unknown
     * outcomes rather than evidence of no reflection.
     */
    enum Rejection {
        SIDE,
        RANGE_OR_INCIDENCE,
        FINITE_PATCH_ABSENT,
        SOURCE_LEG_BLOCKED,
        LISTENER_LEG_BLOCKED,
        MATERIAL,
        AUTHORITY_UNAVAILABLE,
        WORK_DEFERRED
    }

    /**
     * Cast meter for one solve. Every cast is charged against a local maximum and the global
     * per-emission budget, and the first refusal marks the budget exhausted for good. It also
     * tracks rejection reasons and, in propellerRescue mode, caches listener-leg results.
     */
    public static final class Casts {
        /**
         * Key under which the winning plane is stored in SELECTED.
         */
        private final Object identity;
        private final Object emission = ReflectionWorkBudget.emission();
        private final ReflectionWorkBudget.Capture work = ReflectionWorkBudget.capture();
        private final int maximum;
        private int casts;
        private boolean exhausted;
        private boolean unavailable;
        private Rejection lastRejection;
        /**
         * Per-reason counts indexed by Rejection ordinal.
         */
        private final int[] rejections = new int[Rejection.values().length];
        private boolean propellerRescue;
        /**
         * Created only by propellerRescue(); null otherwise, which disables connection reuse.
         */
        private Map<Connection, AcousticRayHit> connections;
        private Set<Connection> clearConnections;
        private int duplicateConnectionsAvoided;
        private boolean receiving;

        /**
         * Always returns null, so validators can record the reason and fail in one statement.
         */
        private @Nullable EarlyReflection reject(Rejection reason) {
            lastRejection = reason;
            rejections[reason.ordinal()]++;
            return null;
        }

        private boolean unknown() {
            return lastRejection == Rejection.WORK_DEFERRED
                    || lastRejection == Rejection.AUTHORITY_UNAVAILABLE;
        }

        public boolean unavailable() {
            return unavailable;
        }

        /**
         * Reports every reason, including zero counts, under its lower-case name.
         */
        public Map<String, Integer> rejections() {
            var result = new LinkedHashMap<String, Integer>();
            for (var reason : Rejection.values()) {
                result.put(reason.name().toLowerCase(Locale.ROOT), rejections[reason.ordinal()]);
            }
            return Map.copyOf(result);
        }

        /**
         * Uses the current emission as identity and the captured per-emission cast limit, without
         * an admission check.
         */
        public Casts() {
            identity = ReflectionWorkBudget.emission();
            this.maximum = work.castsPerEmission();
        }

        public Casts(Object identity, int maximumCasts) {
            this.identity = identity;
            this.maximum = Math.min(maximumCasts, work.castsPerEmission());
            // If the global budget does not admit this identity for the requested casts, the
            // budget starts exhausted and every cast returns null.
            this.exhausted = !ReflectionWorkBudget.admit(identity, maximumCasts);
        }

        public @Nullable AcousticRayHit cast(AcousticScene scene, Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignore) {
            return cast(scene, from, to, ignore, ReflectionWorkBudget.Stage.SOURCE_VALIDATION);
        }

        public @Nullable AcousticRayHit cast(AcousticScene scene, Vec3 from, Vec3 to,
                                             @Nullable AcousticBlockRef ignore,
                                             ReflectionWorkBudget.Stage stage) {
            // The global take happens only after the local checks pass. A refusal from either sets
            // exhausted, so later calls fail immediately.
            if (exhausted || casts >= maximum
                    || !ReflectionWorkBudget.takeForEmission(emission, work)) {
                exhausted = true;
                return null;
            }
            casts++;
            ReflectionWorkBudget.recordCast(stage, from.distanceTo(to));
            var hit = scene.rayCast(from, to, ignore);
            // Non-authoritative hits are still returned; they only set the unavailable flag.
            if (!hit.authoritative()) unavailable = true;
            return hit;
        }

        Casts propellerRescue() {
            propellerRescue = true;
            connections = new LinkedHashMap<>();
            clearConnections = new HashSet<>();
            return this;
        }

        /**
         * Marks a listener leg as clear without casting, only when the hit normal points exactly
         * at the listener (zero cross product) with the listener more than EPS in front. The key
         * uses the same EPS-offset start as validatePoint so later lookups match.
         */
        void rememberProposalConnection(AcousticScene scene, Vec3 listener, AcousticRayHit hit) {
            if (!propellerRescue) return;
            var toListener = listener.subtract(hit.worldLocation());
            var normal = hit.worldNormal().normalize();
            if (toListener.cross(normal).lengthSqr() != 0.0 || toListener.dot(normal) <= EPS) return;
            var start = hit.worldLocation().add(normal.scale(EPS));
            clearConnections.add(new Connection(scene, start, listener));
        }

        private boolean provenClearConnection(AcousticScene scene, Vec3 from, Vec3 to) {
            // Clear connections come only from proposal hits whose normal points
            // straight at the listener.
            var proven = clearConnections != null
                    && clearConnections.contains(new Connection(scene, from, to));
            if (proven) duplicateConnectionsAvoided++;
            return proven;
        }

        public int duplicateConnectionsAvoided() {
            return duplicateConnectionsAvoided;
        }

        private record Connection(AcousticScene scene, Vec3 from, Vec3 to) {}

        /**
         * Always false outside propellerRescue mode, since connections is then null.
         */
        private boolean hasConnection(AcousticScene scene, Vec3 from, Vec3 to) {
            return connections != null && (connections.containsKey(new Connection(scene, from, to))
                    || clearConnections.contains(new Connection(scene, from, to)));
        }

        /**
         * Reuses a cached listener-leg hit when possible and counts the saving. Only non-null
         * results are cached, so a refused cast can be retried later.
         */
        private @Nullable AcousticRayHit listenerConnection(AcousticScene scene, Vec3 from, Vec3 to) {
            var key = connections == null ? null : new Connection(scene, from, to);
            if (key != null && connections.containsKey(key)) {
                duplicateConnectionsAvoided++;
                return connections.get(key);
            }
            var hit = validationCast(scene, from, to, null);
            if (key != null && hit != null) connections.put(key, hit);
            return hit;
        }

        public int count() {
            return casts;
        }

        Object identity() {
            return identity;
        }

        /**
         * Smaller of the local and global remaining casts, never below zero.
         */
        public int remaining() {
            return Math.max(0, Math.min(maximum - casts,
                    ReflectionWorkBudget.remaining(emission, work)));
        }

        private @Nullable AcousticRayHit validationCast(AcousticScene scene, Vec3 from, Vec3 to,
                                                        @Nullable AcousticBlockRef ignore) {
            // Stage label depends on receiving mode. The validation counter is bumped only when a
            // cast was actually made.
            var hit = cast(scene, from, to, ignore,
                    receiving ? ReflectionWorkBudget.Stage.RECEIVING_VALIDATION
                            : ReflectionWorkBudget.Stage.SOURCE_VALIDATION);
            if (hit != null) ReflectionWorkBudget.recordValidationCast();
            return hit;
        }

        public boolean exhausted() {
            return exhausted;
        }

        /**
         * Switches later validation casts to the receiving stage and returns this for chaining.
         */
        public Casts receiving() {
            this.receiving = true;
            return this;
        }
    }
}
