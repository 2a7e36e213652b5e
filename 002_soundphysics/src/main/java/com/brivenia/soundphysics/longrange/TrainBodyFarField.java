package com.brivenia.soundphysics.longrange;

/**
 * Deterministic high-frequency far-field damping for very distant train speakers.
 */
public final class TrainBodyFarField {
    /**
     * The three tables share these distance breakpoints index for index, so all of them must keep
     * the same length as this one.
     */
    private static final double[] DISTANCE = {0, 32, 64, 96, 128, 192, 256, 384, 512, 768, 1024};
    private static final double[] CUTOFF = {1.0, 0.95, 0.65, 0.38, 0.25, 0.14, 0.08, 0.045, 0.025, 0.012, 0.012};
    private static final double[] AIR_BONUS = {0, 0, 0.15, 0.35, 0.6, 1.0, 1.4, 2.0, 2.6, 3.0, 3.0};

    private TrainBodyFarField() {
    }

    public static LongRangeFarFieldResult evaluate(double distance, double tone) {
        // NaN or infinite distance is treated as the far cap of 1024, and the value is clamped to
        // [0, 1024] so interpolate stays inside the table.
        double safeDistance = Math.max(0.0, Math.min(1024.0, finite(distance) ? distance : 1024.0));
        double safeTone = safeTone(tone);

        // Tone scales the cutoff, but the result is clamped back to [0, 1]. At 64 blocks with tone
        // 2.0, 0.65 * 2 = 1.3, which clamps to 1.0.
        float cutoff = (float) Math.max(0.0, Math.min(1.0, interpolate(CUTOFF, safeDistance) * safeTone));
        float air = (float) Math.min(3.0, interpolate(AIR_BONUS, safeDistance));
        // Reflection work drops to HALF past 128 blocks and is skipped entirely past 256.
        LongRangeFarFieldResult.ReflectionWork reflection = safeDistance > 256.0
                ? LongRangeFarFieldResult.ReflectionWork.SKIP
                : safeDistance > 128.0 ? LongRangeFarFieldResult.ReflectionWork.HALF
                : LongRangeFarFieldResult.ReflectionWork.NORMAL;
        return new LongRangeFarFieldResult(cutoff, 1.0F, air, reflection);
    }

    /**
     * Far-field treatment for a component of the {@link TrainBodyNativeExteriorMix}.
     * Only high-frequency damping and air-absorption weighting differ per role;
     * gain and reflection work follow the base curve.
     */
    public static LongRangeFarFieldResult evaluate(double distance, double tone,
                                                   TrainBodyNativeExteriorMix.ComponentRole role) {
        LongRangeFarFieldResult base = evaluate(distance, tone);
        if (role != TrainBodyNativeExteriorMix.ComponentRole.WHEEL_LOOP) {
            return base;
        }

        // The wheel component gets a slightly lower cutoff and extra air absorption
        // that ramps in between 64 and 256 blocks; the reflection budget is unchanged.
        double wheelAirBlend = smoothstep(64.0, 256.0, Math.max(0.0, distance));
        // The factor 0.85 keeps the cutoff within [0, 1] because the base cutoff is already
        // clamped.
        float cutoff = base.cutoffMultiplier() * 0.85F;
        float air = (float) Math.min(3.0, base.airAbsorptionBonus() + 0.25 * wheelAirBlend);
        return new LongRangeFarFieldResult(cutoff, base.gainMultiplier(), air, base.reflectionWork());
    }

    /**
     * Far field for native train loops. The result blends from the undamped near
     * field (cutoff limited only by tone, no extra air absorption) to the exterior
     * far-field curve between 32 and 104 blocks. Seated listeners get no treatment.
     */
    public static LongRangeFarFieldResult evaluateNative(double distance, double tone) {
        return evaluateNative(distance, tone, NativeTrainBodyRole.BODY_LOOP);
    }

    public static LongRangeFarFieldResult evaluateNative(double distance, double tone, NativeTrainBodyRole role) {
        // Seated listeners get an undamped result at full gain with NORMAL reflection, whatever
        // the distance or tone.
        if (role == NativeTrainBodyRole.SEATED) {
            return new LongRangeFarFieldResult(1.0F, 1.0F, 0.0F,
                    LongRangeFarFieldResult.ReflectionWork.NORMAL);
        }
        double safeDistance = Math.max(0.0, Math.min(1024.0, finite(distance) ? distance : 1024.0));
        double safeTone = safeTone(tone);
        LongRangeFarFieldResult virtual = evaluate(
                safeDistance,
                safeTone,
                role == NativeTrainBodyRole.WHEEL_LOOP
                        ? TrainBodyNativeExteriorMix.ComponentRole.WHEEL_LOOP
                        : TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP);
        double blend = smoothstep(32.0, 104.0, safeDistance);
        // Tone alone sets the near-field cutoff. Tone below 1 damps close sources, and the minimum
        // tone of 0.25 gives 0.25.
        double nearCutoff = Math.min(1.0, safeTone);
        // Linear blend from the near cutoff to the far-field cutoff. At 68 blocks the blend is
        // 0.5, so the result lies halfway between the two.
        float cutoff = (float) (nearCutoff + (virtual.cutoffMultiplier() - nearCutoff) * blend);
        float air = (float) (virtual.airAbsorptionBonus() * blend);
        return new LongRangeFarFieldResult(cutoff, 1.0F, air, virtual.reflectionWork());
    }

    private static double interpolate(double[] values, double distance) {
        for (int i = 1; i < DISTANCE.length; i++) {
            if (distance <= DISTANCE[i]) {
                // Fraction through the bracketing segment. At 80 blocks, (80 - 64) / 32 = 0.5.
                double progress = (distance - DISTANCE[i - 1]) / (DISTANCE[i] - DISTANCE[i - 1]);
                return values[i - 1] + (values[i] - values[i - 1]) * progress;
            }
        }
        // Distances beyond the last breakpoint hold the last value, though callers clamp to 1024
        // so this path is only a fallback.
        return values[values.length - 1];
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    private static double safeTone(double tone) {
        // NaN tone falls back to 1.0, and every tone is clamped to [0.25, 2.0].
        return Math.max(0.25, Math.min(2.0, finite(tone) ? tone : 1.0));
    }

    /**
     * Hermite smoothstep with clamped ends, so the slope is zero at both start and end.
     */
    private static double smoothstep(double start, double end, double value) {
        if (value <= start) {
            return 0.0;
        }
        if (value >= end) {
            return 1.0;
        }
        double progress = (value - start) / (end - start);
        return progress * progress * (3.0 - 2.0 * progress);
    }

    public enum NativeTrainBodyRole {
        BODY_LOOP,
        WHEEL_LOOP,
        SEATED
    }
}
