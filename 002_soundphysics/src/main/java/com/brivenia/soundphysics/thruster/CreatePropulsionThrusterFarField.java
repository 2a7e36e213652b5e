/*
 * Turns a thruster's distance, relative to its range, into far-field targets for direct gain and
 * cutoff plus a reflection work level. ION style uses its own mid and far values, keeping a higher
 * cutoff (0.45 against 0.28 at full range) but a lower gain.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.longrange.LongRangeFarFieldResult;

import net.minecraft.util.Mth;

public final class CreatePropulsionThrusterFarField {
    private CreatePropulsionThrusterFarField() {
    }

    public static LongRangeFarFieldResult evaluate(
            double distance, double range, CreatePropulsionThrusterSnapshot.Style style) {
        // Non-finite input, a non-positive range or a missing style yields the neutral result
        // rather than a partial profile.
        if (!Double.isFinite(distance) || !Double.isFinite(range) || range <= 0D || style == null) {
            return LongRangeFarFieldResult.neutral();
        }

        double normalizedDistance = Mth.clamp(distance / range, 0D, 1D);
        double farFieldGainMid = style == CreatePropulsionThrusterSnapshot.Style.ION ? 0.88D : 0.90D;
        double farFieldGainFar = style == CreatePropulsionThrusterSnapshot.Style.ION ? 0.58D : 0.65D;
        double cutoffMid = style == CreatePropulsionThrusterSnapshot.Style.ION ? 0.78D : 0.60D;
        double cutoffFar = style == CreatePropulsionThrusterSnapshot.Style.ION ? 0.45D : 0.28D;

        float targetDirectCutoff = (float) interpolateProfile(normalizedDistance, 1.0D, cutoffMid, cutoffFar);
        float targetDirectGain = (float) interpolateProfile(normalizedDistance, 1.0D, farFieldGainMid, farFieldGainFar);
        LongRangeFarFieldResult.ReflectionWork reflectionWork;
        // Bands use the smaller of range and 256 or 512; e.g. with range 300, distance 280 gives
        // HALF and 310 gives SKIP.
        if (distance > Math.min(range, 512D)) {
            reflectionWork = LongRangeFarFieldResult.ReflectionWork.SKIP;
        } else if (distance > Math.min(range, 256D)) {
            reflectionWork = LongRangeFarFieldResult.ReflectionWork.HALF;
        } else {
            reflectionWork = LongRangeFarFieldResult.ReflectionWork.NORMAL;
        }
        return new LongRangeFarFieldResult(targetDirectCutoff, targetDirectGain, 0F, reflectionWork);
    }

    /**
     * Holds the near value up to 30% of range, eases to mid at 60%, then to far at 100%; e.g.
     * normalized 0.45 gives progress 0.5, so a non-ION cutoff is 1.0 + (0.60 - 1.0) * 0.5 = 0.80.
     */
    private static double interpolateProfile(
            double normalizedDistance, double near, double mid, double far) {
        if (normalizedDistance <= 0.3D) {
            return near;
        }
        if (normalizedDistance <= 0.6D) {
            return smoothLerp(near, mid, (normalizedDistance - 0.3D) / 0.3D);
        }
        return smoothLerp(mid, far, (normalizedDistance - 0.6D) / 0.4D);
    }

    private static double smoothLerp(double from, double to, double progress) {
        double clamped = Mth.clamp(progress, 0D, 1D);
        // Smoothstep 3t² - 2t³, which has zero slope at both ends so adjacent bands join without a
        // kink.
        double smooth = clamped * clamped * (3D - 2D * clamped);
        return Mth.clamp(from + (to - from) * smooth, 0D, 1D);
    }
}
