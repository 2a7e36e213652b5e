/*
 * Pairs a prefix path, given as a length, an amplitude and low- and high-frequency factors, with
 * an early reflection. Its totals are computed on demand: lengths are added, and the gain factors
 * are multiplied. The shorter constructors fall back to no prefix evidence, normalization and
 * family level of 1.0, and plan epoch 0. inPlan, scaled and sourceColoration each return a
 * modified copy and leave the receiver unchanged.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.EarlyReflection;

public record EarlyReflectionEmission(String emissionId, EarlyReflection reflection, double prefixLength,
                                      double prefixAmplitude, double prefixLf, double prefixHf,
                                      long measuredTick, ReceivingReflectionPrefix prefixEvidence,
                                      double normalization, double familyLevel, long planEpoch) {
    public EarlyReflectionEmission(String emissionId, EarlyReflection reflection, double prefixLength,
                                   double prefixAmplitude, double prefixLf, double prefixHf,
                                   long measuredTick, ReceivingReflectionPrefix prefixEvidence,
                                   double normalization, double familyLevel) {
        this(emissionId, reflection, prefixLength, prefixAmplitude, prefixLf, prefixHf,
                measuredTick, prefixEvidence, normalization, familyLevel, 0L);
    }

    public EarlyReflectionEmission(String emissionId, EarlyReflection reflection, double prefixLength,
                                   double prefixAmplitude, double prefixLf, double prefixHf,
                                   long measuredTick, ReceivingReflectionPrefix prefixEvidence) {
        this(emissionId, reflection, prefixLength, prefixAmplitude, prefixLf, prefixHf,
                measuredTick, prefixEvidence, 1.0, 1.0);
    }

    public EarlyReflectionEmission(String emissionId, EarlyReflection reflection, double prefixLength,
                                   double prefixAmplitude, double prefixLf, double prefixHf,
                                   long measuredTick) {
        this(emissionId, reflection, prefixLength, prefixAmplitude, prefixLf, prefixHf, measuredTick, null);
    }

    /**
     * Copies every field unchanged except planEpoch.
     */
    public EarlyReflectionEmission inPlan(long epoch) {
        return new EarlyReflectionEmission(emissionId, reflection, prefixLength, prefixAmplitude,
                prefixLf, prefixHf, measuredTick, prefixEvidence, normalization, familyLevel, epoch);
    }

    public double length() {
        return prefixLength + reflection.pathLength();
    }

    /**
     * The product of four factors. For example, prefix 0.8, reflection 0.5, normalization 1.0 and
     * family level 0.5 give 0.2.
     */
    public double amplitude() {
        return prefixAmplitude * reflection.amplitude() * normalization * familyLevel;
    }

    public double lowFrequency() {
        return prefixLf * reflection.lowFrequency();
    }

    public double highFrequency() {
        return prefixHf * reflection.highFrequency();
    }

    /**
     * Only an emissionId exactly equal to "source" counts as not receiving, and a null id counts
     * as receiving.
     */
    public boolean receiving() {
        return !"source".equals(emissionId);
    }

    /**
     * The result has the form emissionId/reflection/surfaceId.
     */
    public String pathId() {
        return emissionId + "/reflection/" + reflection.surfaceId();
    }

    /**
     * The scale is clamped to 0 to 1 and multiplied into normalization, so it can only attenuate
     * and repeated calls compound: two calls at 0.5 leave 0.25.
     */
    public EarlyReflectionEmission scaled(double amplitudeScale) {
        return new EarlyReflectionEmission(emissionId, reflection, prefixLength, prefixAmplitude,
                prefixLf, prefixHf, measuredTick, prefixEvidence,
                normalization * Math.max(0.0, Math.min(1.0, amplitudeScale)), familyLevel, planEpoch);
    }

    /**
     * Both arguments are clamped to 0 to 1. level multiplies familyLevel and hf multiplies
     * prefixHf, while the low-frequency factor stays unchanged.
     */
    public EarlyReflectionEmission sourceColoration(double level, double hf) {
        return new EarlyReflectionEmission(emissionId, reflection, prefixLength, prefixAmplitude,
                prefixLf, prefixHf * Math.max(0.0, Math.min(1.0, hf)),
                measuredTick, prefixEvidence, normalization, familyLevel * Math.max(0.0, Math.min(1.0, level)), planEpoch);
    }
}
