/*
 * Computes how far a blocked propeller sound's gain and low-pass cutoff may recover toward an
 * exposed target, then measures that recovery as power, taken as squared gain. computeTarget
 * cleans up a TargetRequest and returns a Target whose values never sit below the blocked ones.
 * powerBudget turns a Target into blocked, target and recoverable power under an active-sound cap,
 * and allocateScalar spends that budget as one direct gain and cutoff. Every method is static and
 * keeps no state.
 */
package com.brivenia.soundphysics.propeller;

import net.minecraft.util.Mth;

/**
 * Pure propeller exposure recovery calculations.
 */
public final class ExposureRecoveryPowerCore {
    /**
     * Recoverable power at or below this counts as nothing to recover.
     */
    private static final double EPSILON = 1.0E-12D;

    private ExposureRecoveryPowerCore() {
    }

    public static Target computeTarget(TargetRequest request) {
        float blockedGain = unit(request.blockedGain());
        float blockedCutoff = unit(request.blockedCutoff());
        double effectiveExposure = unit(request.effectiveExposure());
        // A disabled or unexposed request returns the blocked values as both blocked and target,
        // tagged no_exposure.
        if (!request.enabled() || effectiveExposure <= 0.0D) {
            return new Target(blockedGain, blockedCutoff, blockedGain, blockedCutoff, effectiveExposure, "no_exposure");
        }

        float targetGain;
        float targetCutoff;
        if (request.mode() == TargetMode.OCCLUSION_REDUCTION) {
            // Reduction grows with exposure: exposure 0.5 times strength 1.2 gives 0.6, clamped to
            // at most 1.
            double reductionStrength = Mth.clamp(effectiveExposure * request.occlusionReductionStrength(), 0.0D, 1.0D);
            double minimumOcclusion = Mth.clamp(request.minimumOcclusionScale(), 0.0D, 1.0D);
            // Moves occlusion from its full value toward full times minimumOcclusionScale:
            // occlusion 2, minimum 0.25 and strength 0.6 give 2 + 0.6 × (0.5 − 2) = 1.1.
            double reducedOcclusion = Mth.lerp(reductionStrength, request.combinedBlockedOcclusion(),
                    request.combinedBlockedOcclusion() * minimumOcclusion);
            // Exponential attenuation: occlusion 1.1 with absorption 1 gives a cutoff of about
            // 0.333.
            float reverseRaycastCutoff = (float) Math.exp(
                    -reducedOcclusion * request.absorptionCoefficient());
            // The 0.1 power makes gain fall far more slowly than cutoff, so a cutoff of 0.333
            // becomes a gain of about 0.896.
            float reverseRaycastGain = (float) Math.pow(reverseRaycastCutoff, 0.1D);

            float farFieldGain = reverseRaycastGain * request.farFieldGainMultiplier()
                    * request.terrainGainMultiplier();
            float farFieldCutoff = reverseRaycastCutoff * request.farFieldCutoffMultiplier()
                    * request.terrainCutoffMultiplier();
            targetGain = Math.max(blockedGain, farFieldGain);
            targetCutoff = Math.max(blockedCutoff, farFieldCutoff);
        } else {
            // Floors scale linearly with exposure: exposure 0.5, minimum gain 0.4 and floor scale
            // 1 give a gain floor of 0.2.
            float gainFloor = (float) Mth.clamp(effectiveExposure
                    * request.minimumGainAtFullExposure() * request.floorScale(), 0.0D, 1.0D);
            float cutoffFloor = (float) Mth.clamp(effectiveExposure
                    * request.minimumCutoffAtFullExposure() * request.floorScale(), 0.0D, 1.0D);
            targetGain = Math.max(blockedGain, gainFloor);
            targetCutoff = Math.max(blockedCutoff, cutoffFloor);
            // Legacy mode blends from the blocked value toward the floored one: blend 0 keeps the
            // blocked value, 1 keeps the floor and 0.5 lands halfway.
            if (request.mode() == TargetMode.LEGACY_BLENDED_FLOOR) {
                targetGain = (float) Mth.lerp(Mth.clamp(request.gainBlendStrength(), 0.0D, 1.0D),
                        blockedGain, targetGain);
                targetCutoff = (float) Mth.lerp(Mth.clamp(request.cutoffBlendStrength(), 0.0D, 1.0D),
                        blockedCutoff, targetCutoff);
            }
        }

        // This final clamp holds every mode between the blocked value and 1, even when multipliers
        // above 1 push the far-field values higher.
        targetGain = Mth.clamp(targetGain, blockedGain, 1.0F);
        targetCutoff = Mth.clamp(targetCutoff, blockedCutoff, 1.0F);
        return new Target(blockedGain, blockedCutoff, targetGain, targetCutoff,
                effectiveExposure, "target");
    }

    /**
     * Target for the minimum-floor path, with neutral values for all other
     * request fields.
     */
    public static Target floorTarget(float blockedGain, float blockedCutoff, double effectiveExposure,
            double minimumGainAtFullExposure, double minimumCutoffAtFullExposure, double floorScale) {
        // Occlusion inputs are zero, the multipliers and minimum occlusion scale are 1, and the
        // blend strengths are 0; the minimum-floor branch reads none of them.
        return computeTarget(new TargetRequest(true, TargetMode.MINIMUM_FLOOR,
                blockedGain, blockedCutoff, 0.0D, 0.0F, effectiveExposure,
                1.0F, 1.0F, 1.0F, 1.0F, 0.0D, 1.0D,
                minimumGainAtFullExposure, minimumCutoffAtFullExposure,
                0.0D, 0.0D, floorScale));
    }

    public static PowerBudget powerBudget(Target target, double activeSoundCap) {
        // When no separate blocked power is given, the squared blocked gain is used as the blocked
        // power.
        return powerBudget(square(target.blockedGain()), target, activeSoundCap);
    }

    /**
     * Target power is at least the blocked power and is capped by activeSoundCap, but a low cap
     * never pushes it below blocked. Blocked gain 0.5 (power 0.25), target gain 0.9 (power 0.81)
     * and cap 0.6 give a target of 0.6 and recoverable power of 0.35.
     */
    public static PowerBudget powerBudget(double blockedTotalPower, Target target, double activeSoundCap) {
        // Non-finite or negative blocked power counts as zero.
        blockedTotalPower = finiteNonNegative(blockedTotalPower);
        double requestedTargetPower = Math.max(blockedTotalPower, square(target.targetGain()));
        double cappedTargetPower = Math.min(requestedTargetPower, Math.max(0.0D, activeSoundCap));
        double targetTotalPower = Math.max(blockedTotalPower, cappedTargetPower);
        return new PowerBudget(blockedTotalPower, targetTotalPower,
                Math.max(0.0D, targetTotalPower - blockedTotalPower));
    }

    public static ScalarAllocation allocateScalar(Target target, boolean previousVoiceReusable,
            double activeSoundCap) {
        return allocateScalar(target, square(target.blockedGain()), previousVoiceReusable, activeSoundCap);
    }

    public static ScalarAllocation allocateScalar(Target target, double blockedTotalPower,
            boolean previousVoiceReusable, double activeSoundCap) {
        PowerBudget budget = powerBudget(blockedTotalPower, target, activeSoundCap);
        // Cutoff-only means there is no power left to add, yet the target cutoff still rises by
        // more than a tiny margin over the blocked one.
        boolean cutoffOnly = budget.recoverablePower() <= EPSILON
                && target.targetCutoff() > target.blockedCutoff() + 1.0E-6F;
        // Unless the previous voice can be reused and there is power or cutoff to recover, the
        // blocked gain and cutoff come back unauthorized with mode none.
        if (!previousVoiceReusable || (budget.recoverablePower() <= EPSILON && !cutoffOnly)) {
            return new ScalarAllocation(target.blockedGain(), target.blockedCutoff(),
                    budget, 0.0D, "none", false);
        }

        // Gain is the square root of the squared blocked gain plus the recoverable power: 0.25
        // plus 0.35 gives about 0.775. In the cutoff-only case the gain stays at the blocked gain.
        double effectiveBlockedPower = square(target.blockedGain());
        double directRecoveryPower = budget.recoverablePower();
        float gain = (float) Math.sqrt(effectiveBlockedPower + directRecoveryPower);
        return new ScalarAllocation(gain, target.targetCutoff(), budget,
                directRecoveryPower, "scalar", true);
    }

    /**
     * Non-finite values become 0, and other values are clamped into the range 0 to 1.
     */
    private static float unit(float value) {
        return Float.isFinite(value) ? Mth.clamp(value, 0.0F, 1.0F) : 0.0F;
    }

    private static double unit(double value) {
        return Double.isFinite(value) ? Mth.clamp(value, 0.0D, 1.0D) : 0.0D;
    }

    /**
     * Negative or non-finite inputs square to 0.
     */
    private static double square(float value) {
        double finite = Float.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
        return finite * finite;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    /**
     * Selects the computeTarget branch: occlusion reduction, exposure-scaled floors, or floors
     * blended back toward the blocked values.
     */
    public enum TargetMode {
        OCCLUSION_REDUCTION,
        MINIMUM_FLOOR,
        LEGACY_BLENDED_FLOOR
    }

    public record TargetRequest(boolean enabled,
                                TargetMode mode,
                                float blockedGain,
                                float blockedCutoff,
                                double combinedBlockedOcclusion,
                                float absorptionCoefficient,
                                double effectiveExposure,
                                float farFieldGainMultiplier,
                                float farFieldCutoffMultiplier,
                                float terrainGainMultiplier,
                                float terrainCutoffMultiplier,
                                double occlusionReductionStrength,
                                double minimumOcclusionScale,
                                double minimumGainAtFullExposure,
                                double minimumCutoffAtFullExposure,
                                double gainBlendStrength,
                                double cutoffBlendStrength,
                                double floorScale) {
        public TargetRequest {
            // A null mode falls back to MINIMUM_FLOOR.
            mode = mode == null ? TargetMode.MINIMUM_FLOOR : mode;
        }
    }

    public record Target(float blockedGain, float blockedCutoff, float targetGain, float targetCutoff,
                         double effectiveExposure, String reason) {
        public Target {
            reason = reason == null ? "unknown" : reason;
        }
    }

    /**
     * All three values are powers, meaning squared gains; recoverable power is target minus
     * blocked.
     */
    public record PowerBudget(double blockedPower, double targetPower, double recoverablePower) {
    }

    /**
     * authorized is true only on the scalar path, where directRecoveryPower carries the
     * recoverable power; otherwise directRecoveryPower is 0.
     */
    public record ScalarAllocation(float directGain, float directCutoff, PowerBudget budget,
                                   double directRecoveryPower, String mode, boolean authorized) {
    }
}
