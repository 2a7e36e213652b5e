/*
 * Holds one immutable sample of an acoustic owner's motion at a given source time. The compact
 * constructor rejects anything that could poison later time or geometry arithmetic: a NaN,
 * infinite or negative time, a negative motion epoch, a null dimension or attachment domain,
 * non-finite position or velocity components, and non-finite or negative length or radius. Bad
 * input throws IllegalArgumentException or NullPointerException, and the history's field-wise
 * append turns these into a rejected result.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record AcousticOwnerFrame(
        double sourceTimeSeconds,
        ResourceKey<Level> dimension,
        long motionEpoch,
        Vec3 referencePosition,
        Vec3 velocity,
        boolean velocityReliable,
        double effectiveLength,
        double effectiveRadius,
        ListenerAttachmentDomain attachmentDomain) {
    public AcousticOwnerFrame {
        // NaN fails Double.isFinite, so a NaN source time is rejected here, not left to break
        // later time comparisons.
        if (!Double.isFinite(sourceTimeSeconds) || sourceTimeSeconds < 0.0 || motionEpoch < 0L) {
            throw new IllegalArgumentException("Owner frame ordering fields are invalid");
        }
        dimension = Objects.requireNonNull(dimension, "dimension");
        referencePosition = requireFinite(referencePosition, "referencePosition");
        velocity = requireFinite(velocity, "velocity");
        if (!Double.isFinite(effectiveLength) || effectiveLength < 0.0
                || !Double.isFinite(effectiveRadius) || effectiveRadius < 0.0) {
            throw new IllegalArgumentException("Owner dimensions must be finite and non-negative");
        }
        attachmentDomain = Objects.requireNonNull(attachmentDomain, "attachmentDomain");
    }

    /**
     * Returns the same vector instance once x, y and z are each finite, so the record keeps the
     * caller's Vec3. A null vector throws NullPointerException carrying the field name.
     */
    private static Vec3 requireFinite(Vec3 value, String name) {
        Objects.requireNonNull(value, name);
        if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return value;
    }
}
