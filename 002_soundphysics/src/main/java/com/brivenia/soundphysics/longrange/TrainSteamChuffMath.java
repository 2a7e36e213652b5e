/*
 * Holds stateless, deterministic math for distant train steam chuffs. A per-train phase offsets a
 * shared server tick. The pulse kind and distance set a cadence, and a pulse fires when the
 * shifted tick is a multiple of it. Amplitude is a distance-curve ceiling times an intensity that
 * blends from Create's base scale to speed-based loudness, times pulse strength and level.
 * `markerVolume` and `loadedAudibleDecision` turn that target into a sound volume that a linear
 * attenuation over `HARD_RANGE` reduces back to the target. `farField` gives filter, air and
 * reflection settings by distance.
 */
package com.brivenia.soundphysics.longrange;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Pure deterministic model for the far train-steam chuff.
 *
 * Train speed varies the amplitude, not the pulse rhythm.
 */
public final class TrainSteamChuffMath {

    /**
     * Phases fall in 0 to 63.
     */
    public static final int MAX_SEQUENCERS = 64;
    public static final int MAX_ACTIVE_VOICES = 6;
    /**
     * Distance at which accent cadence stops and the marker attenuation reaches zero.
     */
    public static final double HARD_RANGE = 384.0;
    /**
     * Attenuation distance used for the native level of a loaded Create sound in
     * `loadedAudibleDecision`.
     */
    public static final double CREATE_NATIVE_ATTENUATION_DISTANCE = 32.0;
    public static final int SOFT_HANDOFF_GAP = 4;
    public static final int ACCENT_HANDOFF_GAP = 12;

    /**
     * Paired distance and value tables must have equal lengths and ascending distances. Soft gain
     * reaches 0 at 192 and accent gain at 384, so both pulses fall silent at their table ends.
     */
    private static final double[] SOFT_DISTANCE = {0, 32, 64, 96, 128, 192};
    private static final double[] SOFT_GAIN = {.050, .035, .015, .006, .002, 0};
    private static final double[] ACCENT_DISTANCE = {0, 32, 64, 96, 128, 192, 256, 384};
    private static final double[] ACCENT_GAIN = {.080, .060, .030, .015, .007, .0025, .0008, 0};
    private static final double[] CUTOFF_DISTANCE = {0, 32, 64, 128, 192, 256, 384};
    private static final double[] CUTOFF = {1.0, 1.0, .75, .48, .25, .12, .06};
    private static final double[] AIR = {0.0, 0.0, .15, .45, .80, 1.15, 1.50};

    /**
     * Each kind carries a pitch, a lifetime in ticks and a handoff gap, which are stored here and
     * exposed through accessors.
     */
    public enum PulseKind {
        SOFT(1.17F, 17, SOFT_HANDOFF_GAP),
        ACCENT(0.80F, 22, ACCENT_HANDOFF_GAP);

        private final float pitch;
        private final int lifetimeTicks;
        private final int handoffGap;

        PulseKind(float pitch, int lifetimeTicks, int handoffGap) {
            this.pitch = pitch;
            this.lifetimeTicks = lifetimeTicks;
            this.handoffGap = handoffGap;
        }

        public float pitch() { return pitch; }
        public int lifetimeTicks() { return lifetimeTicks; }
        public int handoffGap() { return handoffGap; }
    }

    private TrainSteamChuffMath() {}

    /**
     * Combines both UUID halves and the dimension hash with shifts and fixed multipliers, so one
     * train in one dimension always gets the same phase while different trains spread across the
     * range. A null id or dimension gives phase 0.
     */
    public static int stablePhase(UUID trainId, ResourceLocation dimension) {
        if (trainId == null || dimension == null) return 0;
        long mixed = trainId.getMostSignificantBits()
                ^ Long.rotateLeft(trainId.getLeastSignificantBits(), 23)
                ^ Integer.toUnsignedLong(dimension.hashCode()) * 0x9E3779B97F4A7C15L;
        mixed ^= mixed >>> 33;
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        // The cast keeps the low 32 bits, and floorMod keeps the result non-negative even when
        // that int is negative.
        return Math.floorMod((int) mixed, MAX_SEQUENCERS);
    }

    /**
     * Soft pulses fire every 4 ticks up to 64 blocks, every 8 up to 128 and every 16 up to 192.
     * Accents fire every 16 up to 128, every 32 up to 256 and every 64 up to 384. A result of 0
     * means no pulse, including for a null kind or a bad distance.
     */
    public static int cadenceTicks(PulseKind kind, double distance) {
        if (kind == null || !Double.isFinite(distance) || distance < 0.0) return 0;
        if (kind == PulseKind.SOFT) {
            if (distance <= 64.0) return 4;
            if (distance <= 128.0) return 8;
            return distance <= 192.0 ? 16 : 0;
        }
        if (distance <= 128.0) return 16;
        if (distance <= 256.0) return 32;
        return distance <= 384.0 ? 64 : 0;
    }

    public static boolean due(PulseKind kind, long estimatedServerTick, int phase, double distance) {
        int cadence = cadenceTicks(kind, distance);
        // For example, a soft pulse at distance 100 has cadence 8, and tick 100 with phase 4 gives
        // 104 mod 8 = 0, so it is due. A cadence of 0 is never due.
        return cadence > 0 && Math.floorMod(estimatedServerTick + phase, cadence) == 0L;
    }

    /**
     * Accents are always full strength; soft pulses alternate between 0.6 and
     * full strength from one four-tick slot to the next.
     */
    public static double pulseStrength(PulseKind kind, long estimatedServerTick, int phase) {
        if (kind == PulseKind.ACCENT) return 1.0;
        // Tick 10 with phase 3 falls in slot floorDiv(13, 4) = 3, which is odd and so gives 1.0.
        // floorDiv keeps slots consistent for negative ticks.
        long baseSlot = Math.floorDiv(estimatedServerTick + phase, 4L);
        return Math.floorMod(baseSlot, 2L) == 0L ? 0.60 : 1.0;
    }

    /**
     * Interpolates geometrically between table points. A soft pulse at 48 blocks gives sqrt(0.035
     * × 0.015) ≈ 0.0229. The last segment ends at 0, so it falls back to linear interpolation.
     */
    public static double directCeiling(PulseKind kind, double distance) {
        return interpolate(distance, kind == PulseKind.ACCENT ? ACCENT_DISTANCE : SOFT_DISTANCE,
                kind == PulseKind.ACCENT ? ACCENT_GAIN : SOFT_GAIN, true);
    }

    /**
     * At 32 blocks or less this is the clamped Create scale, and at 96 or more it is the speed
     * divided by 0.12, clamped. At 64 the blend is 0.5, so a base of 0.4 and a speed of 0.06
     * (which gives 0.5) produce 0.45.
     */
    public static double intensity(double rawCreateBaseScale, double speedBlocksPerTick, double distance) {
        double near = clamp01(rawCreateBaseScale);
        double far = clamp01(speedBlocksPerTick / 0.12);
        double blend = smoothstep(32.0, 96.0, distance);
        return near + (far - near) * blend;
    }

    public static double directAmplitude(PulseKind kind, double distance, double rawCreateBaseScale,
                                         double speedBlocksPerTick, double pulseStrength,
                                         double level) {
        // Pulse strength is clamped to [0, 1] and level to [0, 2], and a non-finite value in
        // either becomes 0.
        return directCeiling(kind, distance) * intensity(rawCreateBaseScale, speedBlocksPerTick, distance)
                * clamp01(pulseStrength) * clampLevel(level);
    }

    /** Volume that yields the direct amplitude after linear attenuation over the hard range, clamped to [0, 1]. */
    public static float markerVolume(double distance, double directAmplitude) {
        // At 192 blocks the attenuation is 0.5, so an amplitude of 0.01 needs volume 0.02. Near
        // 384 the attenuation drops to 0.0001 or less and the volume is 0.
        double attenuation = 1.0 - Math.max(0.0, Math.min(HARD_RANGE, distance)) / HARD_RANGE;
        if (attenuation <= 0.0001 || !Double.isFinite(directAmplitude) || directAmplitude <= 0.0) return 0F;
        return (float) Math.max(0.0, Math.min(1.0, directAmplitude / attenuation));
    }

    /** Runtime linear attenuation gain from {@link RuntimeLinearAttenuation} over the hard range. */
    public static double managedRuntimeGain(double distance, double attenuationFactor) {
        return RuntimeLinearAttenuation.gain(distance, HARD_RANGE, attenuationFactor);
    }

    /**
     * How a loaded Create sound's audible level is chosen: the louder of its native
     * attenuated volume and the restrained direct curve, expressed as a marker volume.
     */
    public record LoadedAudibleDecision(
            double originalCreateVolume,
            double levelTrim,
            double nativeAttenuation,
            double nativeAudible,
            double restrainedDirect,
            float legacyMarker,
            double managedAttenuation,
            double restrainedAudible,
            double targetAudible,
            double requiredMarker,
            float appliedMarker,
            double appliedAudible,
            boolean representable,
            String reason) {}

    /**
     * Computes two candidates. The native one is the original volume times the level trim times
     * attenuation over 32 blocks. The restrained one is the marker volume times attenuation over
     * `HARD_RANGE`. The louder becomes the target, and dividing it by the managed attenuation
     * gives the marker that would reproduce it.
     */
    public static LoadedAudibleDecision loadedAudibleDecision(
            PulseKind kind, double distance, double originalCreateVolume,
            double rawCreateBaseScale, double speedBlocksPerTick,
            double pulseStrength, double level, double attenuationFactor) {
        double safeOriginalVolume = finiteNonNegative(originalCreateVolume);
        double levelTrim = clampLevel(level);
        double nativeAttenuation = RuntimeLinearAttenuation.gain(distance, CREATE_NATIVE_ATTENUATION_DISTANCE,
                attenuationFactor);
        double nativeAudible = safeOriginalVolume * levelTrim * nativeAttenuation;

        double restrainedDirect = directAmplitude(kind, distance, rawCreateBaseScale,
                speedBlocksPerTick, pulseStrength, level);
        // The marker is already clamped to [0, 1] and rounded to float, so restrainedAudible can
        // differ slightly from restrainedDirect.
        float legacyMarker = markerVolume(distance, restrainedDirect);
        double managedAttenuation = managedRuntimeGain(distance, attenuationFactor);
        double restrainedAudible = legacyMarker * managedAttenuation;

        double targetAudible = Math.max(nativeAudible, restrainedAudible);
        double requiredMarker = managedAttenuation > 1.0e-8
                ? targetAudible / managedAttenuation : 0.0;
        boolean representable = targetAudible > 0.0
                && managedAttenuation > 1.0e-8
                && Double.isFinite(requiredMarker)
                && requiredMarker >= 0.0 && requiredMarker <= 1.0;
        // When the required marker exceeds 1 it is clamped to 1, so appliedAudible falls short of
        // targetAudible. A non-finite value becomes 0.
        float appliedMarker = representable ? (float) requiredMarker : (float) clamp01(requiredMarker);
        double appliedAudible = appliedMarker * managedAttenuation;
        // Reasons are checked in this order: no target, then zero attenuation, then a marker above
        // one.
        String reason = representable ? "representable"
                : targetAudible <= 0.0 ? "no_audible_target"
                : managedAttenuation <= 1.0e-8 ? "managed_attenuation_zero" : "marker_above_one";
        return new LoadedAudibleDecision(safeOriginalVolume, levelTrim, nativeAttenuation,
                nativeAudible, restrainedDirect, legacyMarker, managedAttenuation,
                restrainedAudible, targetAudible, requiredMarker, appliedMarker,
                appliedAudible, representable, reason);
    }

    /**
     * Keeps the sound's initial offset from the leading position as the train moves. For example,
     * a sound at (10,64,0) with the leading position at (12,64,0), which later moves to (20,64,5),
     * yields (18,64,5). Non-finite or null inputs fall back to the current leading position, or to
     * `Vec3.ZERO`.
     */
    public static Vec3 preserveLoadedOffset(Vec3 initialSoundPosition, Vec3 initialLeadingPosition,
                                            Vec3 currentLeadingPosition) {
        if (!finite(initialSoundPosition) || !finite(initialLeadingPosition) || !finite(currentLeadingPosition)) {
            return finite(currentLeadingPosition) ? currentLeadingPosition : Vec3.ZERO;
        }
        return currentLeadingPosition.add(initialSoundPosition.subtract(initialLeadingPosition));
    }

    public static LongRangeFarFieldResult farField(double distance) {
        float cutoff = (float) interpolate(distance, CUTOFF_DISTANCE, CUTOFF, false);
        float air = (float) interpolate(distance, CUTOFF_DISTANCE, AIR, false);
        // More than 192 blocks skips reflections, and more than 96 halves them.
        LongRangeFarFieldResult.ReflectionWork work = distance > 192.0
                ? LongRangeFarFieldResult.ReflectionWork.SKIP
                : distance > 96.0 ? LongRangeFarFieldResult.ReflectionWork.HALF
                : LongRangeFarFieldResult.ReflectionWork.NORMAL;
        return new LongRangeFarFieldResult(cutoff, 1F, Math.min(1.5F, air), work);
    }

    private static double interpolate(double distance, double[] distances, double[] values, boolean logarithmic) {
        // Returns 0 below the first distance or for a non-finite one. The exact last distance
        // returns the last value, and anything past it returns 0.
        if (!Double.isFinite(distance) || distance < distances[0] || distance >= distances[distances.length - 1]) {
            return distance == distances[distances.length - 1] ? values[values.length - 1] : 0.0;
        }
        if (distance == distances[0]) return values[0];
        for (int i = 1; i < distances.length; i++) {
            if (distance <= distances[i]) {
                double fraction = (distance - distances[i - 1]) / (distances[i] - distances[i - 1]);
                double start = values[i - 1];
                double end = values[i];
                // Logarithmic interpolation needs both endpoints positive, since the logarithm of
                // 0 is undefined.
                if (logarithmic && start > 0.0 && end > 0.0) {
                    return Math.exp(Math.log(start) + (Math.log(end) - Math.log(start)) * fraction);
                }
                return start + (end - start) * fraction;
            }
        }
        return 0.0;
    }

    /**
     * The cubic ease is 3f² − 2f³ on the clamped fraction, so it is 0 at the start, 1 at the end
     * and 0.5 halfway.
     */
    private static double smoothstep(double start, double end, double value) {
        double fraction = clamp01((value - start) / (end - start));
        return fraction * fraction * (3.0 - 2.0 * fraction);
    }

    /**
     * Any non-finite value, including positive infinity, becomes 0 before clamping.
     */
    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, Double.isFinite(value) ? value : 0.0));
    }

    private static double clampLevel(double value) {
        return Math.max(0.0, Math.min(2.0, Double.isFinite(value) ? value : 0.0));
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
