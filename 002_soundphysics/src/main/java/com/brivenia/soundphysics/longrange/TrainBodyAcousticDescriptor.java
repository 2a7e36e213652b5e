/*
 * Carries one train-body sound source's capsule, segment key, distance to that capsule,
 * exterior-mix role and two amplitudes. The compact constructor rejects a null capsule or role and
 * turns a null segment key into "unknown". valid() requires finite, non-negative distance and
 * amplitudes.
 */
package com.brivenia.soundphysics.longrange;

import java.util.Objects;

public record TrainBodyAcousticDescriptor(
        AcousticCapsule capsule,
        String segmentKey,
        double capsuleDistance,
        TrainBodyNativeExteriorMix.ComponentRole componentRole,
        boolean primary,
        double presentationAmplitude,
        double logicalPresentationAmplitude) {
    public TrainBodyAcousticDescriptor {
        Objects.requireNonNull(capsule, "capsule");
        segmentKey = segmentKey == null ? "unknown" : segmentKey;
        Objects.requireNonNull(componentRole, "componentRole");
    }

    /**
     * Defaults to a primary BODY_LOOP component with both presentation amplitudes at full level
     * 1.0.
     */
    public TrainBodyAcousticDescriptor(AcousticCapsule capsule, String segmentKey, double capsuleDistance) {
        this(capsule, segmentKey, capsuleDistance, TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP,
                true, 1.0d, 1.0d);
    }

    public TrainBodyAcousticDescriptor(AcousticCapsule capsule, String segmentKey, double capsuleDistance,
            TrainBodyNativeExteriorMix.ComponentRole componentRole, boolean primary,
            double presentationAmplitude) {
        // When no separate logical amplitude is given, it copies the presentation amplitude.
        this(capsule, segmentKey, capsuleDistance, componentRole, primary, presentationAmplitude,
                presentationAmplitude);
    }

    public boolean valid() {
        return capsule.isFinite() && Double.isFinite(capsuleDistance) && capsuleDistance >= 0.0d
                && Double.isFinite(presentationAmplitude) && presentationAmplitude >= 0.0d
                && Double.isFinite(logicalPresentationAmplitude)
                && logicalPresentationAmplitude >= 0.0d;
    }
}
