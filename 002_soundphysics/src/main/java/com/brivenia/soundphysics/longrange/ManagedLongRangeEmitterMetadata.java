/*
 * Immutable description of one managed long-range emitter, checked once in the compact constructor
 * so that any instance handed to the resolver and registries has a non-null key, family, geometry
 * and profile, finite geometry, and a finite non-negative presentation amplitude. The three
 * shorter constructors all delegate to the canonical one. They fill the omitted recovery family
 * and propagation descriptor with null and the amplitude with 0.0, so the same checks apply
 * whichever constructor is used.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.longrange.propagation.TrainExposureRecovery;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;

import java.util.Objects;

import javax.annotation.Nullable;

public record ManagedLongRangeEmitterMetadata(
        LongRangeEmitterKey key,
        LongRangeEmitterFamily family,
        LongRangeEmitterGeometry geometry,
        LongRangeEmitterProfile profile,
        @Nullable TrainBodyAcousticDescriptor trainBodyAcoustics,
        @Nullable TrainExposureRecovery.Family recoveryFamily,
        double presentationAmplitude,
        @Nullable AcousticPropagationDescriptor propagationDescriptor) {
    /**
     * Runs before the fields are assigned, and any failed check throws, so no partly valid record
     * can exist; requireNonNull throws NullPointerException with the field name as its message.
     */
    public ManagedLongRangeEmitterMetadata {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(family, "family");
        Objects.requireNonNull(geometry, "geometry");
        Objects.requireNonNull(profile, "profile");

        if (!geometry.finite()) {
            throw new IllegalArgumentException("Emitter geometry must be finite");
        }
        // Train-body acoustics are optional, but when present they must report valid() and the
        // family must be TRAIN_BODY; a TRAIN_BODY family with null acoustics still passes.
        if (trainBodyAcoustics != null
                && (!trainBodyAcoustics.valid() || family != LongRangeEmitterFamily.TRAIN_BODY)) {
            throw new IllegalArgumentException(
                    "Train body acoustics require a valid train-body family snapshot");
        }
        // Rejects NaN and both infinities as well as negatives; 0.0, the default used by the
        // shorter constructors, is accepted.
        if (!Double.isFinite(presentationAmplitude) || presentationAmplitude < 0.0) {
            throw new IllegalArgumentException(
                    "Presentation amplitude must be finite and non-negative");
        }
    }

    /**
     * Five-argument form with no recovery family, amplitude 0.0 and no propagation descriptor.
     */
    public ManagedLongRangeEmitterMetadata(LongRangeEmitterKey key,
            LongRangeEmitterFamily family,
            LongRangeEmitterGeometry geometry,
            LongRangeEmitterProfile profile,
            @Nullable TrainBodyAcousticDescriptor trainBodyAcoustics) {
        this(
                key,
                family,
                geometry,
                profile,
                trainBodyAcoustics,
                null,
                0.0,
                null);
    }

    public ManagedLongRangeEmitterMetadata(LongRangeEmitterKey key,
            LongRangeEmitterFamily family,
            LongRangeEmitterGeometry geometry,
            LongRangeEmitterProfile profile,
            @Nullable TrainBodyAcousticDescriptor trainBodyAcoustics,
            @Nullable TrainExposureRecovery.Family recoveryFamily,
            double presentationAmplitude) {
        this(
                key,
                family,
                geometry,
                profile,
                trainBodyAcoustics,
                recoveryFamily,
                presentationAmplitude,
                null);
    }

    /**
     * Keeps the propagation descriptor but sets the recovery family and amplitude to their
     * defaults, null and 0.0.
     */
    public ManagedLongRangeEmitterMetadata(LongRangeEmitterKey key,
            LongRangeEmitterFamily family,
            LongRangeEmitterGeometry geometry,
            LongRangeEmitterProfile profile,
            @Nullable TrainBodyAcousticDescriptor trainBodyAcoustics,
            @Nullable AcousticPropagationDescriptor propagationDescriptor) {
        this(
                key,
                family,
                geometry,
                profile,
                trainBodyAcoustics,
                null,
                0.0,
                propagationDescriptor);
    }

    /**
     * Alias that returns the same value as propagationDescriptor().
     */
    @Nullable
    public AcousticPropagationDescriptor propagation() {
        return propagationDescriptor;
    }
}
