/*
 * Stateless distance curves for train whistles: interpolated direct gain, far-field filter
 * settings, a marker volume that cancels linear falloff, and distance bands for motion updates
 * with admission hysteresis. Gain and far-field values come from one piecewise interpolator over
 * paired distance and output tables.
 */
package com.brivenia.soundphysics.longrange.whistle;

import com.brivenia.soundphysics.longrange.LongRangeFarFieldResult;

public final class TrainWhistleMath {
    public static final double HARD_RANGE = 1024.0;
    public static final double INTEREST_RANGE = 1152.0;
    public static final double REMOVAL_RANGE = 1216.0;
    public static final int MANUAL_TIMEOUT_TICKS = 30;
    public static final int MANUAL_STOP_FADE_TICKS = 8;
    public static final int MAX_MANUAL_VOICES = 2;
    public static final int MAX_TOTAL_VOICES = 4;
    public static final double LOW_GAIN_MULTIPLIER = 1.09;

    /**
     * Each distance table must be ascending and as long as its output tables, because interpolate
     * walks them in lockstep; AIR_BONUS also uses CUTOFF_DISTANCE as its axis.
     */
    private static final double[] DIRECT_DISTANCE = {0.0, 32.0, 64.0, 96.0, 128.0, 192.0, 256.0, 384.0, 512.0, 768.0, 1024.0};
    private static final double[] DIRECT_GAIN = {0.55, 0.38, 0.20, 0.11, 0.060, 0.026, 0.012, 0.0035, 0.0010, 0.00010, 0.0};
    private static final double[] CUTOFF_DISTANCE = {0.0, 32.0, 64.0, 128.0, 256.0, 512.0, 768.0, 1024.0};
    private static final double[] CUTOFF = {1.0, 1.0, 0.90, 0.72, 0.50, 0.28, 0.16, 0.10};
    private static final double[] AIR_BONUS = {0.0, 0.0, 0.10, 0.25, 0.55, 1.00, 1.25, 1.40};

    private TrainWhistleMath() {}

    public static double directGain(double distance, boolean forcedLow) {
        // Segments between positive gains interpolate in log space, while the last segment ending
        // at 0.0 is linear. For example, at 48 the gain is sqrt(0.38 × 0.20) ≈ 0.276.
        double base = interpolate(distance, DIRECT_DISTANCE, DIRECT_GAIN, true);
        return forcedLow ? base * LOW_GAIN_MULTIPLIER : base;
    }

    public static int motionHeartbeatTicks(double distance) {
        // A NaN or infinite distance is treated as beyond all bands, which gives the slowest
        // 8-tick heartbeat; a negative distance counts as 0, giving 2 ticks.
        double clamped = Double.isFinite(distance)
                ? Math.max(0.0, distance)
                : REMOVAL_RANGE;
        if (clamped <= 256.0) {
            return 2;
        }
        if (clamped <= 512.0) {
            return 4;
        }
        return 8;
    }

    public static boolean motionAudienceAdmitted(boolean previouslyAdmitted, double distance) {
        if (!Double.isFinite(distance) || distance < 0.0) {
            return false;
        }
        // Hysteresis: a new listener must be within 1152, but an admitted one stays until 1216, so
        // hovering near the edge doesn't toggle admission.
        return distance <= (previouslyAdmitted ? REMOVAL_RANGE : INTEREST_RANGE);
    }

    public static long motionHeartbeatSlot(long gameTick, int intervalTicks) {
        // floorDiv keeps slot boundaries regular for negative ticks, and an interval below 1 is
        // treated as 1.
        return Math.floorDiv(gameTick, Math.max(1, intervalTicks));
    }

    public static float markerVolume(double distance, boolean forcedLow) {
        return markerVolumeForDirect(distance, directGain(distance, forcedLow));
    }

    /** Divides the direct gain by the linear distance attenuation over the hard range, clamped to [0, 1]. */
    public static float markerVolumeForDirect(double distance, double directGain) {
        double clamped = Math.max(0.0, Math.min(HARD_RANGE, distance));
        double preservedGain = 1.0 - clamped / HARD_RANGE;
        // Near the hard range the divisor approaches zero, so the volume is zeroed instead of
        // blowing up. At 512, preserved is 0.5 and a direct gain of 0.001 yields 0.002.
        if (preservedGain <= 0.0001) {
            return 0.0F;
        }
        return (float) Math.max(0.0, Math.min(1.0, Math.max(0.0, directGain) / preservedGain));
    }

    public static LongRangeFarFieldResult farField(double distance) {
        float cutoff = (float) interpolate(distance, CUTOFF_DISTANCE, CUTOFF, false);
        float absorption = (float) interpolate(distance, CUTOFF_DISTANCE, AIR_BONUS, false);
        // Beyond 512 reflections are skipped, beyond 256 they are halved, and at 256 or closer
        // they run normally.
        LongRangeFarFieldResult.ReflectionWork work = distance > 512.0
                ? LongRangeFarFieldResult.ReflectionWork.SKIP
                : distance > 256.0
                        ? LongRangeFarFieldResult.ReflectionWork.HALF
                        : LongRangeFarFieldResult.ReflectionWork.NORMAL;
        return new LongRangeFarFieldResult(cutoff, 1.0F, absorption, work);
    }

    private static double interpolate(double value, double[] distances, double[] outputs, boolean logarithmic) {
        // A non-finite value maps to the last table distance and so yields the final output; a
        // negative value clamps to 0 and yields the first.
        double clamped = Double.isFinite(value)
                ? Math.max(0.0, value)
                : distances[distances.length - 1];
        if (clamped <= distances[0]) {
            return outputs[0];
        }
        for (int index = 1; index < distances.length; index++) {
            if (clamped <= distances[index]) {
                double fraction = (clamped - distances[index - 1]) / (distances[index] - distances[index - 1]);
                double start = outputs[index - 1];
                double end = outputs[index];
                if (logarithmic && start > 0.0 && end > 0.0) {
                    return Math.exp(Math.log(start) + (Math.log(end) - Math.log(start)) * fraction);
                }
                return start + (end - start) * fraction;
            }
        }
        // Only reached when the last table distance is below the clamped value; the final output
        // holds from there on.
        return outputs[outputs.length - 1];
    }
}
