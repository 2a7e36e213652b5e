package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.utils.BoundedStableSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Deterministic train-body renderer policy.
 *
 * <p>Exact segment identity selects at most four carriage-sized runs per train.
 */
public final class TrainBodyMath {
    public static final int MAX_SEGMENTS_PER_TRAIN = 4;
    public static final double ABSOLUTE_CAP_BLOCKS = 1024.0;

    public static final double ACTIVITY_ENTER_SPEED = 0.012;
    public static final double ACTIVITY_EXIT_SPEED = 0.006;

    private TrainBodyMath() {
    }

    /** Keeps the largest valid carriage runs and then applies stable energy normalization. */
    public static List<TrainBodySegment> retainAndNormalize(List<TrainBodySegment> candidates) {
        // Longest runs first. Breaking ties by stable key keeps the retained set
        // independent of the order in which candidates arrive.
        Comparator<TrainBodySegment> admissionOrder = Comparator
                .comparingInt((TrainBodySegment segment) -> segment.key().carriageSpan())
                .reversed()
                .thenComparing(TrainBodySegment::key);
        // Only valid segments are admitted, and at most four of them: the smallest under
        // admissionOrder, which are the longest runs.
        ArrayList<TrainBodySegment> retained = new ArrayList<>(BoundedStableSelection.smallest(
                candidates,
                MAX_SEGMENTS_PER_TRAIN,
                admissionOrder,
                TrainBodySegment::isValid));
        // Re-sorting by key makes the output order independent of span.
        retained.sort(Comparator.comparing(TrainBodySegment::key));
        // Scaling each segment by 1 / sqrt(n) keeps the summed power constant. Four segments get
        // 0.5 each, and an empty list stays empty.
        double energy = retained.isEmpty() ? 0.0 : 1.0 / Math.sqrt(retained.size());
        retained.replaceAll(segment -> segment.withEnergyScale(energy));
        return List.copyOf(retained);
    }

    /** Starts above 0.012 blocks/tick and stops at or below 0.006 blocks/tick to prevent chatter. */
    public static boolean moving(boolean wasMoving, double speedBlocksPerTick) {
        if (!Double.isFinite(speedBlocksPerTick)) {
            return false;
        }
        // Hysteresis: a moving train stays moving until its speed is at or below 0.006, while a
        // stopped train needs more than 0.012 to start. NaN speed always counts as stopped.
        return speedBlocksPerTick > (wasMoving ? ACTIVITY_EXIT_SPEED : ACTIVITY_ENTER_SPEED);
    }

    /** Full-level range; grows with speed and train length and is capped at 768 blocks and the configured maximum. */
    public static double normalRange(double speedBlocksPerTick, double trainLength, double configuredMaximum) {
        // Speed counts from the exit threshold and saturates 0.12 blocks/tick above it.
        double speedFactor = clamp((speedBlocksPerTick - ACTIVITY_EXIT_SPEED) / 0.12);
        double lengthFactor = clamp(trainLength / 128.0);
        // The range runs from 192 to 768 blocks, with speed weighted 75% and length 25%. A
        // full-speed train of 64 blocks gives 192 + 576 * 0.875 = 696.
        double computed = 192.0 + 576.0 * (speedFactor * 0.75 + lengthFactor * 0.25);
        // A configured maximum below 1 is raised to 1, so the result is never below 1.
        return Math.min(Math.min(Math.max(configuredMaximum, 1.0), 768.0), computed);
    }

    public static double rangeFade(double distance, double normalRange) {
        if (!Double.isFinite(distance) || !Double.isFinite(normalRange) || normalRange <= 0.0) {
            return 0.0;
        }
        if (distance < 0.0 || distance >= ABSOLUTE_CAP_BLOCKS) {
            return 0.0;
        }
        double safeNormalRange = Math.max(1.0, Math.min(768.0, normalRange));
        // The tail is at least 208 blocks wide. For a range of 768, the tail is 288 wide but is
        // cut at the 1024 cap.
        double tailWidth = Math.max(208.0, safeNormalRange * 0.375);
        double tailEnd = Math.min(ABSOLUTE_CAP_BLOCKS, safeNormalRange + tailWidth);
        if (distance <= safeNormalRange) {
            return 1.0;
        }
        // Guards against a tail of zero width before dividing.
        if (tailEnd <= safeNormalRange || distance >= tailEnd) {
            return 0.0;
        }
        double fraction = (distance - safeNormalRange) / (tailEnd - safeNormalRange);
        double smooth = fraction * fraction * (3.0 - 2.0 * fraction);
        return 1.0 - smooth;
    }

    /**
     * This table must stay the same length as DIRECT_GAIN. Every entry of DIRECT_GAIN must be
     * above zero because logLerp takes logarithms.
     */
    private static final double[] DIRECT_DISTANCE = {0, 32, 64, 96, 128, 192, 256, 384, 512, 768};
    private static final double[] DIRECT_GAIN = {0.100, 0.075, 0.035, 0.018, 0.009, 0.0038, 0.0018, 0.00055, 0.00018, 0.000008};

    /**
     * Direct gain by distance, interpolated in the log domain up to 768 blocks and
     * then smoothly faded to zero at the absolute cap.
     */
    public static double targetDirectGain(double distance) {
        if (!Double.isFinite(distance) || distance < 0.0 || distance >= ABSOLUTE_CAP_BLOCKS) {
            return 0.0;
        }
        for (int i = 1; i < DIRECT_DISTANCE.length; i++) {
            if (distance <= DIRECT_DISTANCE[i]) {
                double fraction = (distance - DIRECT_DISTANCE[i - 1])
                        / (DIRECT_DISTANCE[i] - DIRECT_DISTANCE[i - 1]);
                return logLerp(DIRECT_GAIN[i - 1], DIRECT_GAIN[i], fraction);
            }
        }
        // From 768 to 1024, the last gain fades by a smoothstep to zero at the cap.
        double fraction = (distance - 768.0) / 256.0;
        double smooth = fraction * fraction * (3.0 - 2.0 * fraction);
        return DIRECT_GAIN[DIRECT_GAIN.length - 1] * (1.0 - smooth);
    }

    /** Marker volume for the range-faded direct gain at this distance. */
    public static double markerVolume(double distance, double normalRange) {
        return markerVolumeForDirect(distance, targetDirectGain(distance) * rangeFade(distance, normalRange));
    }

    /** Marker volume that, after linear attenuation over the absolute cap, yields the given direct amplitude. */
    public static double markerVolumeForDirect(double distance, double directAmplitude) {
        // Inverts the linear rolloff 1 - d / 1024, with a 1e-6 floor so division near the cap
        // stays finite. At 512 blocks, 0.001 becomes 0.002.
        double linear = Math.max(1.0e-6, 1.0 - Math.max(0.0, distance) / ABSOLUTE_CAP_BLOCKS);
        // Clamped to 1, so a large amplitude close to the cap cannot be fully reproduced.
        return Math.min(1.0, Math.max(0.0, directAmplitude) / linear);
    }

    /**
     * Ownership weight of the moving carriage marker, rising linearly from 0 at
     * 72 blocks to 1 at 128 blocks.
     */
    public static double distanceOwnershipWeight(double distance) {
        return clamp((distance - 72.0) / 56.0);
    }

    public static double basePitch(double speedBlocksPerTick) {
        if (!Double.isFinite(speedBlocksPerTick)) {
            return 0.68;
        }
        // Pitch is 0.68 at rest and reaches 1.0 at about 0.356 blocks/tick.
        return Math.max(0.68, Math.min(1.0, 0.68 + Math.max(0.0, speedBlocksPerTick) * 0.90));
    }

    private static double logLerp(double start, double end, double fraction) {
        return Math.exp(lerp(Math.log(start), Math.log(end), clamp(fraction)));
    }

    private static double lerp(double start, double end, double fraction) {
        return start + (end - start) * clamp(fraction);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
