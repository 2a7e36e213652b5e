/*
 * Collects reflected ray paths that reach the listener, rejects those that fail the authority,
 * amplitude or range checks, and keeps the four highest-priority arrivals in ranked lists. accept
 * feeds the general list on every call that passes; it also feeds a second, focus-weighted list
 * when a primary ray index is given, and tracks the strongest amplitude per primary ray. finish
 * reduces the general list to an EarlyReflection grouped on the strongest arrival's surface.
 * finishOrdinaryTransfer reduces the focused list to an OrdinaryTransfer and stores the state that
 * ordinarySpecularDiagnostics and ordinaryCoverage read, so those two only report something after
 * it has succeeded.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Collects reflected ray arrivals at the listener and reduces the strongest ones to an
 * early reflection or an ordinary transfer.
 */
final class ReflectedArrivalCollector {
    /**
     * amplitude holds the bounce- and detour-attenuated value, while material holds the raw
     * amplitude passed to accept. Priority divides by squared length: 0.5 at length 10 gives
     * 0.005, and it outranks 0.8 at length 20, which gives 0.002.
     */
    private record Arrival(Vec3 direction, double length, double amplitude, double material,
                           double highFrequency,
                           String space, Vec3 normal, List<Vec3> path, String surface) {
        double priority() { return amplitude / (length * length); }
    }

    /**
     * Ranked by its own focus-scaled amplitude, not the base arrival's, so focus can reorder
     * arrivals relative to the general list.
     */
    private record OrdinaryArrival(Arrival base, double amplitude, double lowFrequency, double highFrequency,
                                   double coherence, double focus) {
        double priority() { return amplitude / (base.length * base.length); }
    }

    /**
     * The shorter constructors fix lowFrequency at 1.0, and evidence is null unless passed in.
     */
    record OrdinaryTransfer(Vec3 direction, double routeLength, double amplitude,
                                     double lowFrequency, double highFrequency, int contributionCount,
                                     @Nullable EarlyReflection.Evidence evidence) {
        OrdinaryTransfer(Vec3 direction, double routeLength, double amplitude, double highFrequency,
                         int contributionCount) {
            this(direction, routeLength, amplitude, 1.0, highFrequency, contributionCount, null);
        }

        OrdinaryTransfer(Vec3 direction, double routeLength, double amplitude, double highFrequency,
                         int contributionCount, @Nullable EarlyReflection.Evidence evidence) {
            this(direction, routeLength, amplitude, 1.0, highFrequency, contributionCount, evidence);
        }
    }

    /**
     * surface is null and credible is false when no arrival was presented.
     */
    record OrdinaryCoverage(@Nullable String surface, double bestFocus, double bestLocalAmplitude,
                                     boolean credible) {}

    /**
     * Both lists are kept sorted by descending priority and trimmed to four entries after every
     * insertion.
     */
    private final List<Arrival> selected = new ArrayList<>(4);
    private final List<OrdinaryArrival> ordinarySelected = new ArrayList<>(4);
    private final Vec3 source;
    private final Vec3 listener;
    private final String domain;
    private final List<Vec3> support;
    private final double maximumDistance;
    /**
     * Keyed by primary ray index, each holding the largest focused or unfocused amplitude seen for
     * that ray. These maps are not capped, so rays whose arrivals were trimmed from
     * ordinarySelected still add energy.
     */
    private final Map<Integer, Double> ordinaryPrimaryAmplitudes = new HashMap<>();
    private final Map<Integer, Double> ordinaryPrimaryBaseAmplitudes = new HashMap<>();
    /**
     * Written only by a successful finishOrdinaryTransfer; until then the presented list is empty
     * and the gains are zero.
     */
    private List<OrdinaryArrival> ordinaryPresented = List.of();
    private double ordinaryBaseGain;
    private double ordinaryGain;
    private double ordinaryBaseHf;
    private double ordinaryHf;
    private double ordinaryLf;
    /**
     * Each rejected accept call increments exactly one of these counters.
     */
    private int accepted, authorityRejected, materialRejected, rangeRejected, ambiguousDirection;

    Map<String, Object> diagnostics() {
        return Map.of("accepted", accepted, "authority", authorityRejected,
                "material", materialRejected, "range", rangeRejected,
                "ambiguous_direction", ambiguousDirection, "processing_limit", maximumDistance);
    }

    /**
     * The default range is the configured processing distance divided by the attenuation factor,
     * so 256 with a factor of 2 gives 128. With an empty support list, finish uses the weighted
     * mean amplitude.
     */
    ReflectedArrivalCollector(AcousticScene scene, Vec3 source, Vec3 listener) {
        this(scene, source, listener, List.of(),
                SoundPhysicsMod.CONFIG.maxSoundProcessingDistance.get().doubleValue()
                / SoundPhysicsMod.CONFIG.attenuationFactor.get().floatValue());
    }

    ReflectedArrivalCollector(AcousticScene scene, Vec3 source, Vec3 listener, List<Vec3> support,
                              double maximumDistance) {
        this.source = source;
        this.listener = listener;
        this.domain = scene.acousticDomainKey().diagnosticName();
        this.support = support;
        this.maximumDistance = maximumDistance;
    }

    /**
     * An index of -1 keeps the arrival out of the ordinary list.
     */
    void accept(Vec3 launch, AcousticRayHit hit, Vec3 bounceDirection, double amplitude,
                double highFrequency, List<Vec3> points, boolean queryAuthority) {
        accept(launch, hit, bounceDirection, amplitude, highFrequency, points, queryAuthority, -1);
    }

    void accept(Vec3 launch, AcousticRayHit hit, Vec3 bounceDirection, double amplitude,
                double highFrequency, List<Vec3> points, boolean queryAuthority,
                int primaryRayIndex) {
        // Defaults lowFrequency to 1.0.
        accept(launch, hit, bounceDirection, amplitude, 1.0, highFrequency, points, queryAuthority,
                primaryRayIndex);
    }

    void accept(Vec3 launch, AcousticRayHit hit, Vec3 bounceDirection, double amplitude,
                double lowFrequency, double highFrequency, List<Vec3> points, boolean queryAuthority,
                int primaryRayIndex) {
        // The route length is launch to the first bounce, plus each bounce-to-bounce leg, plus the
        // last bounce to the listener. points must be non-empty, or getFirst throws.
        double length = launch.distanceTo(points.getFirst());
        for (int point = 1; point < points.size(); point++) length += points.get(point - 1).distanceTo(points.get(point));
        length += points.getLast().distanceTo(listener);
        if (!queryAuthority) { authorityRejected++; return; }
        if (amplitude <= 0.0 || !Double.isFinite(amplitude)) { materialRejected++; return; }
        if (!Double.isFinite(length) || length <= 0.0 || length > maximumDistance) { rangeRejected++; return; }
        // extra is the detour beyond the direct launch-to-listener line. For amplitude 1.0 with
        // two bounces and extra 12, the result is 1.0 × 0.85 / (1 + 0.25) = 0.68.
        double extra = Math.max(0.0, length - launch.distanceTo(listener));
        double detourAttenuation = 1.0 + Math.pow(extra / 24.0, 2.0);
        double phasePermitted = amplitude * Math.pow(0.85, points.size() - 1) / detourAttenuation;
        List<Vec3> path = new ArrayList<>(points.size() + 2);
        path.add(launch); path.addAll(points); path.add(listener);
        String surface = EarlyReflectionSolver.surfaceIdentity(hit);
        // A hit with no surface identity is dropped after the range checks without touching any
        // counter.
        if (surface == null) return;
        accepted++;
        Arrival arrival = new Arrival(bounceDirection, length, phasePermitted, amplitude,
                highFrequency, hit.space().acousticId(),
                hit.worldNormal(), List.copyOf(path), surface);
        if (primaryRayIndex >= 0) {
            // Focus is judged from the incoming leg at the last bounce toward the listener.
            Vec3 reverseIncoming = points.size() == 1 ? launch : points.get(points.size() - 2);
            Vec3 incoming = hit.worldLocation().subtract(reverseIncoming);
            double coherence = OrdinarySpecularFocus.coherence(incoming, hit.worldNormal(),
                    hit.worldLocation(), listener);
            double focus = OrdinarySpecularFocus.focus(coherence);
            double ordinaryAmplitude = phasePermitted * OrdinarySpecularFocus.amplitudeScale(focus);
            // Clamps the focused high-frequency factor to [0, 1].
            double ordinaryHighFrequency = Math.max(0.0, Math.min(1.0,
                    highFrequency * OrdinarySpecularFocus.highFrequencyScale(focus)));
            // Merging with max keeps one strongest value per primary ray, however many bounces of
            // that ray arrive.
            ordinaryPrimaryAmplitudes.merge(primaryRayIndex, ordinaryAmplitude, Math::max);
            ordinaryPrimaryBaseAmplitudes.merge(primaryRayIndex, phasePermitted, Math::max);
            ordinarySelected.add(new OrdinaryArrival(arrival, ordinaryAmplitude, lowFrequency,
                    ordinaryHighFrequency, coherence, focus));
            ordinarySelected.sort(Comparator.comparingDouble(OrdinaryArrival::priority).reversed());
            if (ordinarySelected.size() > 4) ordinarySelected.removeLast();
        }
        selected.add(arrival);
        selected.sort(Comparator.comparingDouble(Arrival::priority).reversed());
        if (selected.size() > 4) selected.removeLast();
    }

    @Nullable EarlyReflection finish() {
        // Returns null when nothing was collected.
        if (selected.isEmpty()) return null;
        Arrival primary = selected.getFirst();
        // The filter includes the primary itself, so the evidence list is never empty and weight
        // is positive.
        List<Arrival> evidence = selected.stream()
                .filter(a -> a.surface.equals(primary.surface)).toList();

        Vec3 vector = Vec3.ZERO;
        double weight = 0.0;
        double foundation = 0.0, weightedAmplitude = 0.0, weightedHf = 0.0, weightedMaterial = 0.0;
        // Inverse-square weights favour short routes: lengths 10 and 20 give 0.01 and 0.0025, so
        // the shorter arrival carries 80% of the mean.
        for (Arrival e : evidence) {
            double w = 1.0 / (e.length * e.length);
            weight += w;
            vector = vector.add(e.direction.normalize().scale(w));
            foundation += e.length * w;
            weightedAmplitude += e.amplitude * w;
            weightedHf += e.highFrequency * w;
            weightedMaterial += e.material * w;
        }
        Vec3 average = vector.scale(1.0 / weight);
        // When the weighted directions cancel out, the case is counted and the primary's own
        // direction is used instead.
        if (average.lengthSqr() <= 1e-8) ambiguousDirection++;
        Vec3 direction = average.lengthSqr() > 1e-8 ? average.normalize() : primary.direction.normalize();
        // Rejects a direction that failed to normalize to unit length, such as a zero primary
        // direction.
        if (direction.lengthSqr() < 0.5) return null;
        double permitted = weightedAmplitude / weight;
        // With launch bins, permitted becomes the square root of the weighted sum of each bin's
        // squared strongest amplitude. Arrivals match a bin by exact launch-point equality, and
        // bins with no arrival add nothing.
        if (!support.isEmpty()) {
            double energy = 0.0;
            for (int index = 0; index < support.size(); index++) {
                Vec3 bin = support.get(index);
                double strongest = evidence.stream()
                        .filter(e -> e.path.getFirst().equals(bin))
                        .mapToDouble(e -> e.amplitude).max().orElse(0.0);
                energy += ReflectionLaunchSupport.weight(support, index) * strongest * strongest;
            }
            permitted = Math.sqrt(energy);
        }
        // path ends with the listener, so size-2 is the last bounce; this is the final leg's
        // length, and primary.length minus it is the route up to that bounce.
        double localMaterial = primary.path.get(primary.path.size() - 2).distanceTo(listener);
        // This local shadows the support field for the rest of the method. The last argument is
        // the ratio of attenuated to raw weighted amplitude.
        EarlyReflection.Evidence support = new EarlyReflection.Evidence(domain, primary.space,
                primary.normal, source, listener, primary.length - localMaterial, localMaterial,
                Math.max(0.0, foundation / weight - source.distanceTo(listener)),
                "legacy_shared_airspace", evidence.stream().map(e -> e.path).toList(),
                weightedMaterial / weight, weightedAmplitude / weightedMaterial);
        // The presented position lies along the averaged direction at the direct source distance,
        // so a source 10 away is placed 10 from the listener. The tick is clamped to be
        // non-negative.
        return new EarlyReflection(primary.surface, listener.add(direction.scale(source.distanceTo(listener))),
                foundation / weight, permitted, 1.0, weightedHf / weight,
                Math.max(0L, ReflectionWorkBudget.snapshot().tick()), support);
    }

    /**
     * Combines the selected primary-ray arrivals. Direction, route length and frequency terms are
     * inverse-square-length weighted means; amplitude is the RMS of the strongest focused amplitude
     * per primary ray over the full primary grid.
     */
    @Nullable OrdinaryTransfer finishOrdinaryTransfer(int totalPrimaryRays) {
        // Returns null when there is no ray grid to average over or no focused arrival.
        if (totalPrimaryRays <= 0 || ordinarySelected.isEmpty()) return null;
        Vec3 direction = Vec3.ZERO;
        double weight = 0.0;
        double routeLength = 0.0;
        double highFrequency = 0.0;
        double lowFrequency = 0.0;
        int count = 0;
        OrdinaryArrival representative = null;
        List<OrdinaryArrival> accepted = new ArrayList<>(4);
        double baseHighFrequency = 0.0;
        // This loop variable shadows the source field, which is reached through this.source below.
        for (OrdinaryArrival source : ordinarySelected) {
            Arrival arrival = source.base;
            // Skip any arrival that is invalid or would make the running sums non-finite.
            double nextLength = arrival.length;
            Vec3 nextDirection = arrival.direction;
            if (!Double.isFinite(nextLength) || nextLength <= 0.0 || !finite(nextDirection)) continue;
            double nextWeight = 1.0 / (nextLength * nextLength);
            double directionMagnitude = nextDirection.lengthSqr();
            // lowFrequency must already lie in [0, 1], while highFrequency only needs to be finite
            // because the final value is clamped.
            if (!Double.isFinite(nextWeight) || nextWeight <= 0.0
                    || !Double.isFinite(directionMagnitude) || directionMagnitude <= 1e-12
                    || !Double.isFinite(source.amplitude)
                    || !Double.isFinite(source.lowFrequency)
                    || source.lowFrequency < 0.0 || source.lowFrequency > 1.0
                    || !Double.isFinite(source.highFrequency)) continue;
            Vec3 normalizedDirection = nextDirection.normalize();
            if (!finite(normalizedDirection) || normalizedDirection.lengthSqr() <= 1e-12) continue;
            // Tentative sums are committed only if all stay finite, so one extreme arrival is
            // skipped without corrupting the totals.
            Vec3 nextDirectionSum = direction.add(normalizedDirection.scale(nextWeight));
            double nextWeightSum = weight + nextWeight;
            double nextRouteLength = routeLength + nextLength * nextWeight;
            double nextHighFrequency = highFrequency + source.highFrequency * nextWeight;
            double nextLowFrequency = lowFrequency + source.lowFrequency * nextWeight;
            double nextBaseHighFrequency = baseHighFrequency + arrival.highFrequency * nextWeight;
            if (!finite(nextDirectionSum) || !Double.isFinite(nextWeightSum)
                    || !Double.isFinite(nextRouteLength)
                    || !Double.isFinite(nextHighFrequency) || !Double.isFinite(nextLowFrequency)
                    || !Double.isFinite(nextBaseHighFrequency)) continue;
            direction = nextDirectionSum;
            weight = nextWeightSum;
            routeLength = nextRouteLength;
            highFrequency = nextHighFrequency;
            lowFrequency = nextLowFrequency;
            baseHighFrequency = nextBaseHighFrequency;
            // The list is sorted, so the representative is the highest-priority accepted arrival.
            if (representative == null) representative = source;
            accepted.add(source);
            count++;
        }
        if (count == 0 || !Double.isFinite(weight) || weight <= 0.0
                || !Double.isFinite(routeLength)
                || !Double.isFinite(highFrequency) || !Double.isFinite(lowFrequency)) return null;
        direction = direction.scale(1.0 / weight);
        if (!finite(direction)) return null;
        if (direction.lengthSqr() > 1e-8) {
            direction = direction.normalize();
        } else {
            // Same fallback as in finish: cancelling directions count as ambiguous and the
            // representative's direction is used.
            ambiguousDirection++;
            if (representative == null) return null;
            direction = representative.base.direction.normalize();
        }
        if (!finite(direction) || direction.lengthSqr() <= 1e-12) return null;

        routeLength /= weight;
        highFrequency /= weight;
        lowFrequency /= weight;
        if (!Double.isFinite(routeLength) || routeLength <= 0.0
                || !Double.isFinite(highFrequency) || !Double.isFinite(lowFrequency)) return null;

        // Energy is averaged over the whole primary ray grid, one strongest hit per primary ray.
        double power = 0.0;
        double basePower = 0.0;
        // power is the mean squared amplitude over all totalPrimaryRays, and rays with no hit
        // count as zero. With 100 rays and two hits of 0.5, power is 0.005 and the amplitude is
        // about 0.0707. Indices outside the grid are ignored.
        for (var candidate : ordinaryPrimaryAmplitudes.entrySet()) {
            int index = candidate.getKey();
            double amplitude = candidate.getValue();
            if (index < 0 || index >= totalPrimaryRays
                    || !Double.isFinite(amplitude) || amplitude <= 0.0) continue;
            double contribution = amplitude * amplitude / totalPrimaryRays;
            if (!Double.isFinite(contribution)) continue;
            power += contribution;
            // Base power counts the unfocused maximum only for rays whose focused amplitude
            // contributed.
            double baseAmplitude = ordinaryPrimaryBaseAmplitudes.getOrDefault(index, 0.0);
            if (Double.isFinite(baseAmplitude) && baseAmplitude > 0.0) {
                basePower += baseAmplitude * baseAmplitude / totalPrimaryRays;
            }
        }
        if (!Double.isFinite(power) || power <= 0.0) return null;
        double amplitude = Math.sqrt(power);
        if (!Double.isFinite(amplitude) || amplitude <= 0.0) return null;

        // A null return leaves the previous presented state in place; each success overwrites it.
        // The base gain is not clamped, unlike the others.
        ordinaryPresented = List.copyOf(accepted);
        ordinaryBaseGain = Math.sqrt(basePower);
        ordinaryGain = Math.max(0.0, Math.min(1.0, amplitude));
        ordinaryBaseHf = Math.max(0.0, Math.min(1.0, baseHighFrequency / weight));
        ordinaryHf = Math.max(0.0, Math.min(1.0, highFrequency));
        ordinaryLf = Math.max(0.0, Math.min(1.0, lowFrequency));
        // Evidence geometry comes from the first accepted arrival, the same one as the
        // representative.
        Arrival source = accepted.getFirst().base;
        double localMaterial = source.path.get(source.path.size() - 2).distanceTo(listener);
        EarlyReflection.Evidence evidence = new EarlyReflection.Evidence(
                domain, source.space, source.normal, this.source, listener,
                source.length - localMaterial, localMaterial,
                Math.max(0.0, routeLength - this.source.distanceTo(listener)),
                "legacy_shared_airspace",
                accepted.stream().map(selectedArrival -> selectedArrival.base.path).toList());
        return new OrdinaryTransfer(direction, routeLength, ordinaryGain, ordinaryLf,
                ordinaryHf, count, evidence);
    }

    /** Diagnostics describing the arrivals that entered the last ordinary transfer. */
    Map<String, Object> ordinarySpecularDiagnostics() {
        // Empty until finishOrdinaryTransfer has succeeded.
        if (ordinaryPresented.isEmpty()) return Map.of();
        double weight = 0.0, coherence = 0.0, focus = 0.0;
        for (OrdinaryArrival arrival : ordinaryPresented) {
            // Coherence and focus means use the same inverse-square-length weights as the
            // transfer.
            double delivery = 1.0 / (arrival.base.length * arrival.base.length);
            weight += delivery;
            coherence += arrival.coherence * delivery;
            focus += arrival.focus * delivery;
        }
        OrdinaryArrival primary = ordinaryPresented.getFirst();
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        diagnostics.put("selected_arrivals", ordinaryPresented.size());
        // All three low-frequency keys report the same stored value.
        diagnostics.put("base_lf", ordinaryLf);
        diagnostics.put("final_ordinary_lf", ordinaryLf);
        diagnostics.put("representative_lf", ordinaryLf);
        diagnostics.put("selected_path_lf", ordinaryPresented.stream()
                .map(OrdinaryArrival::lowFrequency).toList());
        // Map.of has no defined iteration order, so these eight keys follow the first five in an
        // unspecified order.
        diagnostics.putAll(Map.of(
                "dominant_coherence", primary.coherence,
                "mean_coherence", coherence / weight,
                "dominant_focus", primary.focus,
                "mean_focus", focus / weight,
                "base_amplitude_before_focus", ordinaryBaseGain,
                "final_ordinary_amplitude", ordinaryGain,
                "base_hf_before_focus", ordinaryBaseHf,
                "final_ordinary_hf", ordinaryHf));
        return diagnostics;
    }

    /**
     * Reads only the state stored by the last successful finishOrdinaryTransfer; the surface is
     * taken from its first presented arrival.
     */
    OrdinaryCoverage ordinaryCoverage() {
        double bestFocus = 0.0;
        double bestAmplitude = 0.0;
        boolean credible = false;
        for (OrdinaryArrival arrival : ordinaryPresented) {
            bestFocus = Math.max(bestFocus, arrival.focus);
            bestAmplitude = Math.max(bestAmplitude, arrival.amplitude);
            // Credible becomes true once any single arrival has both focus of at least 0.5 and
            // amplitude of at least 0.05.
            credible |= arrival.focus >= 0.50 && arrival.amplitude >= 0.05;
        }
        return new OrdinaryCoverage(ordinaryPresented.isEmpty()
                ? null : ordinaryPresented.getFirst().base.surface, bestFocus, bestAmplitude, credible);
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }
}
