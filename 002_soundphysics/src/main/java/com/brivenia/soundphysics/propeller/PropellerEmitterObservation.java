/*
 * Immutable snapshot of one propeller emitter: its sound context and id, disk center, axis and
 * radius, rotation rate, authored pitch and volume, acoustic space and owner token. The canonical
 * constructor rejects non-finite or degenerate input and normalizes the axis. The shorter
 * constructors fill in the trailing fields and all route through it, as does withCenter, so every
 * instance has passed the same checks. matches decides whether a later sound context belongs to
 * this emitter.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record PropellerEmitterObservation(SoundPhysicsSoundPolicy.SoundContext context,
                                          ResourceLocation soundId,
                                          Vec3 center,
                                          Vec3 axis,
                                          double radius,
                                          boolean large,
                                          boolean basisFallback,
                                          double rpm,
                                          float authoredPitch,
                                          float authoredVolume,
                                          String acousticSpaceId,
                                          String acousticSpaceAuthority,
                                          long bearingOwnerToken,
                                          boolean sableDelegated,
                                          @Nullable Vec3 worldTangent,
                                          @Nullable LocalFrame localFrame) {
    /** Emitter disk center and normalized axis in an intrinsic frame. */
    public record LocalFrame(Vec3 center, Vec3 axis) {
        /**
         * Rejects a null or non-finite center or axis, and an axis whose squared length is at most
         * 1e-8. It then stores the axis normalized, so (0, 3, 0) becomes (0, 1, 0).
         */
        public LocalFrame {
            if (center == null || axis == null || !finite(center) || !finite(axis)
                    || axis.lengthSqr() <= 1.0e-8D) {
                throw new IllegalArgumentException("Invalid intrinsic emitter frame");
            }
            axis = axis.normalize();
        }
    }

    /**
     * Only the six reference fields below are null-checked; worldTangent and localFrame may be
     * null, and a non-null localFrame has already passed its own checks.
     */
    public PropellerEmitterObservation {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(soundId, "soundId");
        Objects.requireNonNull(center, "center");
        Objects.requireNonNull(axis, "axis");
        Objects.requireNonNull(acousticSpaceId, "acousticSpaceId");
        Objects.requireNonNull(acousticSpaceAuthority, "acousticSpaceAuthority");
        // Radius must be strictly positive and bearingOwnerToken must not be negative. Rpm only
        // has to be finite, so zero or negative rates pass. An axis with squared length at most
        // 1e-8 counts as degenerate.
        if (!finite(center) || !finite(axis) || axis.lengthSqr() <= 1.0e-8D
                || !Double.isFinite(radius) || radius <= 0.0D
                || !Double.isFinite(rpm) || !Float.isFinite(authoredPitch)
                || !Float.isFinite(authoredVolume)
                || bearingOwnerToken < 0L) {
            throw new IllegalArgumentException("Invalid propeller emitter observation");
        }
        // Normalizing the axis before the tangent check makes the dot product below the cosine of
        // the angle between axis and tangent.
        axis = axis.normalize();
        // A tangent must be finite, non-degenerate and perpendicular to the axis within a cosine
        // of 1e-6. With axis (0, 1, 0), tangent (1, 0, 0) passes, while (1, 1, 0) gives about
        // 0.707 and is rejected. The tangent itself is stored unnormalized.
        if (worldTangent != null
                && (!finite(worldTangent)
                || worldTangent.lengthSqr() < 1.0e-8D
                || Math.abs(axis.dot(worldTangent.normalize())) > 1.0e-6D)) {
            throw new IllegalArgumentException("Invalid propeller disk frame");
        }
    }

    public PropellerEmitterObservation(
            SoundPhysicsSoundPolicy.SoundContext context,
            ResourceLocation soundId,
            Vec3 center,
            Vec3 axis,
            double radius,
            boolean large,
            boolean basisFallback,
            double rpm,
            float authoredPitch,
            float authoredVolume,
            String acousticSpaceId,
            String acousticSpaceAuthority,
            long bearingOwnerToken,
            boolean sableDelegated,
            Vec3 worldTangent) {
        // Leaves localFrame null.
        this(context, soundId, center, axis, radius, large, basisFallback, rpm, authoredPitch,
                authoredVolume, acousticSpaceId, acousticSpaceAuthority, bearingOwnerToken,
                sableDelegated, worldTangent, null);
    }

    public PropellerEmitterObservation(
            SoundPhysicsSoundPolicy.SoundContext context,
            ResourceLocation soundId,
            Vec3 center,
            Vec3 axis,
            double radius,
            boolean large,
            boolean basisFallback,
            double rpm,
            float authoredPitch,
            float authoredVolume,
            String acousticSpaceId,
            String acousticSpaceAuthority,
            long bearingOwnerToken,
            boolean sableDelegated) {
        // Leaves both worldTangent and localFrame null.
        this(context, soundId, center, axis, radius, large, basisFallback, rpm, authoredPitch,
                authoredVolume, acousticSpaceId, acousticSpaceAuthority, bearingOwnerToken,
                sableDelegated, null);
    }

    /**
     * Derives the acoustic space authority from whether the observation is Sable-delegated.
     */
    public PropellerEmitterObservation(
            SoundPhysicsSoundPolicy.SoundContext context,
            ResourceLocation soundId,
            Vec3 center,
            Vec3 axis,
            double radius,
            boolean large,
            boolean basisFallback,
            double rpm,
            float authoredPitch,
            float authoredVolume,
            String acousticSpaceId,
            long bearingOwnerToken,
            boolean sableDelegated) {
        // A Sable-delegated observation gets authority managed_sable_observation and any other
        // gets direct_root_observation; tangent and frame are left null.
        this(context, soundId, center, axis, radius, large, basisFallback, rpm, authoredPitch,
                authoredVolume, acousticSpaceId, sableDelegated
                        ? "managed_sable_observation"
                        : "direct_root_observation",
                bearingOwnerToken, sableDelegated, null);
    }

    /**
     * The other context must be non-null and carry an Aeronautics loop sound id. For sound id,
     * category and instance class name, a null on either side acts as a wildcard, so only non-null
     * values are compared.
     */
    public boolean matches(SoundPhysicsSoundPolicy.SoundContext other) {
        return other != null &&
                PropellerLoopIdentity.isAeronauticsLoop(other.soundId()) &&
                (context.soundId() == null || other.soundId() == null || context.soundId().equals(other.soundId())) &&
                (context.category() == null || other.category() == null || context.category() == other.category()) &&
                // Differing class names still match when both are Aeronautics propellers.
                (context.soundInstanceClassName() == null || other.soundInstanceClassName() == null
                        || context.soundInstanceClassName().equals(other.soundInstanceClassName())
                        || SoundPhysicsSoundPolicy.isAeronauticsPropeller(context)
                        && SoundPhysicsSoundPolicy.isAeronauticsPropeller(other));
    }

    /** Returns a copy at another center; the local frame is kept only if the center is unchanged. */
    public PropellerEmitterObservation withCenter(Vec3 newCenter) {
        // Rebuilding through the canonical constructor revalidates the new center, so a non-finite
        // one throws. Every other field, including the unnormalized tangent, is copied as is.
        return new PropellerEmitterObservation(context, soundId, newCenter, axis, radius, large,
                basisFallback, rpm, authoredPitch, authoredVolume, acousticSpaceId,
                acousticSpaceAuthority, bearingOwnerToken, sableDelegated, worldTangent,
                center.equals(newCenter) ? localFrame : null);
    }

    /**
     * True only when all three components are finite, which rejects NaN and infinities.
     */
    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
