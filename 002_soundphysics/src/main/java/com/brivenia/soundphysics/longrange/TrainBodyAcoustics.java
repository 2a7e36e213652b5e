/*
 * Turns a train-body capsule into five weighted sample points, or one for a degenerate capsule,
 * for occlusion probing. It then folds the occlusion measured at those points into one
 * transmission figure. When that transmission is very small, it raises direct sound only to a
 * distance-dependent floor. samplePoints output is traced by callers and comes back as
 * OcclusionSample values for aggregate. The Aggregation's combined transmission and minimum depth
 * then feed applyHeavyObstructionFloor. Every method is static and keeps no state.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.acoustic.DeepObstructionProtection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic weighted sampling along a train-body capsule and aggregation of the sampled occlusion into a
 * combined transmission.
 */
public final class TrainBodyAcoustics {
    public static final int MAX_CAPSULE_SAMPLES = 5;
    /** Combined transmission below which the heavy-obstruction floor is applied to direct sound. */
    public static final double HEAVY_TRANSMISSION_THRESHOLD = 0.04d;

    /**
     * These are evenly spaced fractions along the axis, endpoints included; their count matches
     * MAX_CAPSULE_SAMPLES.
     */
    private static final double[] SAMPLE_FRACTIONS = {0.0d, 0.25d, 0.5d, 0.75d, 1.0d};
    /**
     * Per-sample transmission never drops below this, so Math.log stays finite and effective
     * occlusion cannot become infinite.
     */
    private static final double MIN_TRANSMISSION = 1.0e-30d;

    private TrainBodyAcoustics() {
    }

    public static List<WeightedPoint> samplePoints(AcousticCapsule capsule, Vec3 listener) {
        // Null or non-finite input yields an empty list rather than an exception.
        if (capsule == null || listener == null || !capsule.isFinite() || !AcousticCapsule.finite(listener)) {
            return List.of();
        }

        Vec3 axis = capsule.end().subtract(capsule.start());
        double lengthSquared = axis.lengthSqr();
        // A capsule of near-zero length collapses to its start point, which carries the whole
        // weight.
        if (lengthSquared <= 1e-8d) {
            return List.of(new WeightedPoint(capsule.start(), 1.0d, 0.0d));
        }

        // This is the listener's projection as a fraction of the axis, clamped so listeners past
        // either end map to the nearer endpoint.
        double listenerFraction = clamp01(
                listener.subtract(capsule.start()).dot(axis) / lengthSquared);
        ArrayList<WeightedPoint> points = new ArrayList<>(MAX_CAPSULE_SAMPLES);
        double total = 0.0d;
        for (double fraction : SAMPLE_FRACTIONS) {
            // Points nearer the listener's projection onto the axis weigh more.
            double weight = 1.0d + (1.0d - Math.abs(fraction - listenerFraction));
            points.add(new WeightedPoint(capsule.start().add(axis.scale(fraction)), weight, fraction));
            total += weight;
        }
        // Raw weights lie in [1, 2]. For example, listener fraction 0.5 gives 1.5, 1.75, 2, 1.75
        // and 1.5, totalling 8.5. The middle point then gets 2/8.5 ≈ 0.235, and the normalized
        // weights sum to 1.
        final double normalizer = total;
        return points.stream()
                .map(point -> new WeightedPoint(point.position(), point.weight() / normalizer, point.fraction()))
                .toList();
    }

    public static Aggregation aggregate(List<OcclusionSample> samples, double absorptionCoefficient) {
        // A null or empty list, or a non-positive or non-finite absorption coefficient, reports a
        // fully clear path.
        if (samples == null || samples.isEmpty() || !Double.isFinite(absorptionCoefficient)
                || absorptionCoefficient <= 0.0d) {
            return Aggregation.clear();
        }

        // Invalid samples are skipped both here and in the loop, so weights are renormalized over
        // valid samples only. A positive total therefore guarantees at least one sample, and the
        // minimum depth ends finite.
        double totalWeight = samples.stream().filter(OcclusionSample::valid).mapToDouble(OcclusionSample::weight).sum();
        if (totalWeight <= 0.0d) {
            return Aggregation.clear();
        }

        double logCombined = 0.0d;
        double weightedTransmission = 0.0d;
        double minimumTransmission = 1.0d;
        double maximumTransmission = 0.0d;
        double minimumObservedDepth = Double.POSITIVE_INFINITY;
        int valid = 0;
        int clear = 0;
        int partial = 0;
        int blocked = 0;
        for (OcclusionSample sample : samples) {
            if (!sample.valid()) {
                continue;
            }
            double normalizedWeight = sample.weight() / totalWeight;
            minimumObservedDepth = Math.min(minimumObservedDepth, sample.occlusion());
            // Transmission decays exponentially with occlusion depth times the coefficient, then
            // is clamped to [MIN_TRANSMISSION, 1].
            double transmission = Math.exp(-Math.max(0.0d, sample.occlusion()) * absorptionCoefficient);
            transmission = Math.max(
                    MIN_TRANSMISSION, Math.min(1.0d, transmission));
            // Summing weighted logs makes the combined value a weighted geometric mean. For
            // example, equal-weight samples of 1.0 and 0.01 combine to 0.1, while the arithmetic
            // mean kept alongside is 0.505.
            logCombined += normalizedWeight * Math.log(transmission);
            weightedTransmission += normalizedWeight * transmission;
            minimumTransmission = Math.min(minimumTransmission, transmission);
            maximumTransmission = Math.max(maximumTransmission, transmission);
            // The depth test runs first, so a sample at occlusion 0.05 or less counts as clear
            // even if its transmission is tiny.
            if (sample.occlusion() <= 0.05d) {
                clear++;
            } else if (transmission <= 0.02d) {
                blocked++;
            } else {
                partial++;
            }
            valid++;
        }

        double combined = Math.exp(logCombined);
        // Inverting the exponential gives the single depth that would produce the combined
        // transmission under the same coefficient.
        double effectiveOcclusion = -Math.log(Math.max(MIN_TRANSMISSION, combined)) / absorptionCoefficient;
        return new Aggregation(
                valid,
                clear,
                partial,
                blocked,
                minimumTransmission,
                maximumTransmission,
                weightedTransmission,
                combined,
                effectiveOcclusion,
                minimumObservedDepth);
    }

    public static DirectSound applyHeavyObstructionFloor(float dynamicCutoff, float dynamicGain,
            double combinedTransmission, double distance, boolean listenerEnclosed,
            double minimumObservedDepth) {
        float clampedCutoff = clamp01(dynamicCutoff);
        float clampedGain = clamp01(dynamicGain);
        // A non-finite transmission, or one at or above the threshold, returns the clamped inputs
        // unchanged in both the pre-floor and final fields, with floorApplied false.
        if (!Double.isFinite(combinedTransmission)
                || combinedTransmission >= HEAVY_TRANSMISSION_THRESHOLD) {
            return new DirectSound(
                    clampedCutoff, clampedGain, clampedCutoff, clampedGain, false, listenerEnclosed);
        }

        double safeDistance = Math.max(0.0d, distance);
        // Distances of 768 or more use the far end of each floor; 384 gives fraction 0.5.
        double distanceFraction = clamp01(safeDistance / 768.0d);
        double cutoffFloor;
        double gainFloor;
        if (listenerEnclosed) {
            // Enclosed listeners get a much lower floor.
            cutoffFloor = logLerp(0.006d, 0.0025d, distanceFraction);
            gainFloor = logLerp(0.018d, 0.008d, distanceFraction);
        } else {
            // For example, at fraction 0.5 the open cutoff floor is sqrt(0.040 × 0.012) ≈ 0.0219.
            cutoffFloor = logLerp(0.040d, 0.012d, distanceFraction);
            gainFloor = logLerp(0.055d, 0.018d, distanceFraction);
        }
        // The floor can only raise cutoff and gain; afterwards both are multiplied by the scale
        // derived from the minimum observed depth.
        double resolved = DeepObstructionProtection.scale(minimumObservedDepth);
        return new DirectSound(clampedCutoff, clampedGain,
                (float) (Math.max(clampedCutoff, cutoffFloor) * resolved),
                (float) (Math.max(clampedGain, gainFloor) * resolved), true, listenerEnclosed);
    }

    /**
     * The native share shrinks linearly with lateral ratio, and the rest passes at the virtual
     * ownership level. For example, native 0.8, lateral 0.5 and virtual 0.6 give 0.4 + 0.6 × 0.6 =
     * 0.76.
     */
    public static double combinedOwnershipGain(double nativeOwnership, double lateralDistanceRatio,
            double virtualOwnership) {
        double native_ = clamp01(nativeOwnership) * (1.0d - clamp01(lateralDistanceRatio));
        double virtual_ = 1.0d - native_;
        return clamp01(native_ + virtual_ * clamp01(virtualOwnership));
    }

    /**
     * This interpolates geometrically, so each equal step in fraction multiplies the value by a
     * fixed ratio. Both ends must be positive for the logs to be finite.
     */
    private static double logLerp(double near, double far, double fraction) {
        return Math.exp(Math.log(near) + (Math.log(far) - Math.log(near)) * clamp01(fraction));
    }

    public record WeightedPoint(Vec3 position, double weight, double fraction) {
    }

    public record OcclusionSample(Vec3 position, double weight, double occlusion) {
        boolean valid() {
            return position != null && AcousticCapsule.finite(position) && Double.isFinite(weight)
                    && weight > 0.0d && Double.isFinite(occlusion) && occlusion >= 0.0d;
        }
    }

    public record Aggregation(
            int sampleCount,
            int clearSamples,
            int partialSamples,
            int blockedSamples,
            double minimumTransmission,
            double maximumTransmission,
            double meanTransmission,
            double combinedTransmission,
            double effectiveOcclusion,
            double minimumDepth) {
        /**
         * This is the neutral result when no sample is usable: zero counts, every transmission 1,
         * and zero occlusion and depth.
         */
        public static Aggregation clear() {
            return new Aggregation(
                    0, 0, 0, 0, 1.0d, 1.0d, 1.0d, 1.0d, 0.0d, 0.0d);
        }
    }

    public record DirectSound(float preFloorCutoff, float preFloorGain,
            float cutoff, float gain,
            boolean floorApplied, boolean enclosed) {
    }

    public record SmoothedDirect(float cutoff, float gain, boolean smoothed) {
    }

    /**
     * Non-finite input maps to 0 instead of spreading NaN into the mix.
     */
    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, Float.isFinite(value) ? value : 0.0F));
    }

    private static double clamp01(double value) {
        return Math.max(0.0d, Math.min(1.0d, Double.isFinite(value) ? value : 0.0d));
    }
}
