package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.longrange.LongRangeFarFieldResult;

import java.util.Locale;

import net.minecraft.util.Mth;

/**
 * Config-driven long-range tuning of propeller loops: the range a propeller reaches from its sail
 * count, rpm and the range profile, the OpenAL distance parameters for that range, and the
 * far-field tone at a listener distance.
 */
public final class PropellerLongRangeTuning {
    /** Profile used when the configured name is unknown. */
    public static final String DEFAULT_PROFILE = "balanced";

    private PropellerLongRangeTuning() {
    }

    /** Rpm at which a propeller counts as running at full speed (rpm factor 1). */
    public static double rpmReference(SoundPhysicsConfig config) {
        double value = config.propellerLongRangeRpmReference.get();
        // A non-finite or sub-1 setting falls back to 64, so rpmFactor never divides by zero, by a
        // tiny value or by NaN.
        return Double.isFinite(value) && value >= 1.0 ? value : 64.0;
    }

    /** Known profile name in lower case, or null when the name is unknown. */
    static String profileName(SoundPhysicsConfig config) {
        // String.valueOf turns a null setting into "null", which is an unknown name. Trimming and
        // lower-casing make " Long " match "long".
        String name = String.valueOf(config.propellerLongRangeProfile.get()).trim().toLowerCase(Locale.ROOT);
        // profileScale returns 0 for every unknown name, so it doubles as the validity check.
        return profileScale(name) > 0.0 ? name : null;
    }

    /**
     * Range scale of a profile: "short" halves the configured span, "balanced" keeps it and
     * "long" stretches it by half; 0 for an unknown name.
     */
    static double profileScale(String profile) {
        return switch (profile) {
            case "short" -> 0.5;
            case "balanced" -> 1.0;
            case "long" -> 1.5;
            default -> 0.0;
        };
    }

    /** Sail count against the size reference, shaped by the size exponent, in [0, 1]. */
    static double sizeFactor(SoundPhysicsConfig config, int sails) {
        double reference = Math.max(1, config.propellerLongRangeSizeReferenceSails.get());
        // Negative sail counts count as 0. Example: 3 sails against a reference of 6 with exponent
        // 2 gives 0.5^2 = 0.25. Exponent 0 makes the factor 1 for any count, since Math.pow(0, 0)
        // is 1.
        return Math.pow(Mth.clamp(Math.max(0, sails) / reference, 0.0, 1.0),
                Math.max(0.0, config.propellerLongRangeSizeExponent.get()));
    }

    /** Rpm against the rpm reference, shaped by the rpm exponent, in [0, 1]. */
    static double rpmFactor(SoundPhysicsConfig config, double rpm) {
        // The absolute value lets reverse rotation count as speed. NaN or infinite rpm gives 0,
        // which only exponent 0 lifts back to 1.
        double normalized = Double.isFinite(rpm) ? Mth.clamp(Math.abs(rpm) / rpmReference(config), 0.0, 1.0) : 0.0;
        return Math.pow(normalized, Math.max(0.0, config.propellerLongRangeRpmExponent.get()));
    }

    /**
     * Range in blocks: the minimum distance plus the profile-scaled span to the maximum distance,
     * weighted by size and rpm, never above the absolute cap and never below 1 block.
     */
    static double targetRange(SoundPhysicsConfig config, String profile, double sizeFactor, double rpmFactor) {
        double cap = Math.max(1.0, config.propellerLongRangeAbsoluteCapBlocks.get());
        double minimum = Mth.clamp(config.propellerLongRangeMinDistance.get(), 1.0, cap);
        double maximum = Math.max(minimum, config.propellerLongRangeMaxDistance.get());
        double scale = profileScale(profile);
        // An unknown profile ranges like "balanced".
        if (scale <= 0.0) scale = 1.0;
        // Example: minimum 16, maximum 96, "balanced", size 0.25 and rpm 1 give 16 + 80 * 0.25 =
        // 36. "long" at full size and rpm gives 136, so only the cap bounds it.
        double range = minimum + (maximum - minimum) * scale
                * Mth.clamp(sizeFactor, 0.0, 1.0) * Mth.clamp(rpmFactor, 0.0, 1.0);
        return Mth.clamp(range, 1.0, cap);
    }

    /**
     * OpenAL distance parameters for a range: the maximum is the range, the reference is the
     * configured fraction of it clamped to the configured bounds and kept below the maximum.
     */
    static PropellerLongRangeParameters parameters(SoundPhysicsConfig config, double range) {
        double maximum = Double.isFinite(range) ? Math.max(1.0, range) : 1.0;
        double low = Math.max(0.01, config.propellerLongRangeReferenceDistanceMin.get());
        double high = Math.max(low, config.propellerLongRangeReferenceDistanceMax.get());
        // The reference stays 0.01 below the maximum, which is 0.99 when the maximum is 1.
        // Example: range 100, fraction 0.1 and bounds 2 to 16 give a reference of 10.
        double reference = Math.min(maximum - 0.01,
                Mth.clamp(maximum * config.propellerLongRangeReferenceDistanceFraction.get(), low, high));
        double rolloff = config.propellerLongRangeRolloffFactor.get();
        return new PropellerLongRangeParameters(maximum, Math.max(0.01, reference),
                Double.isFinite(rolloff) ? Math.max(0.0, rolloff) : 1.0);
    }

    /**
     * Far-field tone at a listener distance: it fades in between a start and a full distance
     * (the larger of the fixed blocks and the ratio of the range), lowers the direct cutoff and
     * gain toward their values at the maximum, adds air absorption, and eases the gain of loud
     * sources (volume above 1). Reflections are skipped past the configured distance.
     */
    static LongRangeFarFieldResult farField(SoundPhysicsConfig config, double distance, double range,
                                            float sourceVolume) {
        if (!Double.isFinite(distance) || !Double.isFinite(range) || range <= 0.0) {
            // Bad input leaves the tone untouched rather than feeding NaN into the lerps.
            return LongRangeFarFieldResult.neutral();
        }
        double amount = farFieldAmount(config, distance, range);
        // The configured floor is applied before the [0, 1] clamp, so a floor above 1 still ends
        // at 1.
        double cutoff = Math.max(config.propellerFarCutoffMin.get(),
                Mth.lerp(amount, 1.0, config.propellerFarFieldDirectCutoffAtMax.get()));
        double gain = Mth.lerp(amount, 1.0, config.propellerFarFieldDirectGainAtMax.get());
        if (config.propellerFarCompensateHighSourceVolume.get() && sourceVolume > 1.0F) {
            // Example: volume 2, strength 1 and amount 1 halve the gain. A strength above 1 can
            // push the product below 0, which the clamp below turns into 0.
            gain *= 1.0 - amount * config.propellerFarSourceVolumeCompensationStrength.get()
                    * (1.0 - 1.0 / sourceVolume);
        }
        double skipReverb = config.propellerFarFieldSkipReverbAfterDistance.get();
        return new LongRangeFarFieldResult(
                (float) Mth.clamp(cutoff, 0.0, 1.0),
                (float) Mth.clamp(gain, 0.0, 1.0),
                (float) (Math.max(0.0, config.propellerFarFieldAirAbsorptionBonus.get()) * amount),
                skipReverb > 0.0 && distance > skipReverb
                        ? LongRangeFarFieldResult.ReflectionWork.SKIP
                        : LongRangeFarFieldResult.ReflectionWork.NORMAL);
    }

    /** How far into the far field a listener distance lies, from 0 (near) to 1 (full far field). */
    static double farFieldAmount(SoundPhysicsConfig config, double distance, double range) {
        if (!Double.isFinite(distance) || !Double.isFinite(range) || range <= 0.0) return 0.0;
        double start = Math.max(config.propellerFarFieldStartBlocks.get(),
                range * config.propellerFarFieldStartRatio.get());
        // Full is kept at least 1 block past start, so smoothstep never divides by zero.
        double full = Math.max(start + 1.0, Math.max(config.propellerFarFieldFullBlocks.get(),
                range * config.propellerFarFieldFullRatio.get()));
        return smoothstep(start, full, distance);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        // Example: start 32, full 64 and distance 48 give t = 0.5 and an amount of 0.5. Below
        // start the amount is 0, past full it is 1.
        double t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
