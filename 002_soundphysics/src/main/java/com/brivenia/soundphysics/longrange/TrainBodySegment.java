/*
 * Holds one train-body run as an immutable value: its identity key, acoustic capsule,
 * authoritative velocity, motion data, energy scale and server tick. Construction only rejects
 * null references; numeric soundness is judged later by isValid, which
 * TrainBodyMath.retainAndNormalize uses as its filter. The with methods rebuild the record with
 * one or two fields replaced and every other field, the key included, carried over unchanged.
 */
package com.brivenia.soundphysics.longrange;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public record TrainBodySegment(LongRangeSegmentKey key,
                               AcousticCapsule capsule,
                               Vec3 authoritativeVelocity,
                               boolean velocityReliable,
                               long motionEpoch,
                               double speedBlocksPerTick,
                               double trainLength,
                               double energyScale,
    long serverTick) {
    /**
     * Only null checks run here, so NaN or negative numbers can be stored and are caught by
     * isValid instead.
     */
    public TrainBodySegment {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(capsule, "capsule");
        Objects.requireNonNull(authoritativeVelocity, "authoritativeVelocity");
    }

    /**
     * velocityReliable and serverTick play no part in validity; motionEpoch 0 and an energy scale
     * of exactly 0 or 1 pass.
     */
    public boolean isValid() {
        return capsule.isFinite()
                && AcousticCapsule.finite(authoritativeVelocity)
                && motionEpoch >= 0
                && Double.isFinite(speedBlocksPerTick)
                && speedBlocksPerTick >= 0.0
                && Double.isFinite(trainLength)
                && trainLength >= 0.0
                && Double.isFinite(energyScale)
                && energyScale >= 0.0
                && energyScale <= 1.0;
    }

    /**
     * The scale is not clamped here; retainAndNormalize passes 1/sqrt(n), for example 0.5 for four
     * segments, which stays inside isValid's 0 to 1 range.
     */
    public TrainBodySegment withEnergyScale(double scale) {
        return new TrainBodySegment(key, capsule, authoritativeVelocity, velocityReliable,
                motionEpoch, speedBlocksPerTick, trainLength, scale, serverTick);
    }

    /**
     * Replaces the capsule while retaining the authoritative identity, measured
     * speed and retained energy scale.
     */
    public TrainBodySegment withCapsule(AcousticCapsule newCapsule) {
        // A null capsule still fails, because this goes through the canonical constructor's null
        // check.
        return new TrainBodySegment(key, newCapsule, authoritativeVelocity, velocityReliable,
                motionEpoch, speedBlocksPerTick, trainLength, energyScale, serverTick);
    }

    /** Replaces the capsule and speed; a non-finite or negative speed becomes zero. */
    public TrainBodySegment withPresentation(AcousticCapsule newCapsule,
                                             double presentationSpeedBlocksPerTick) {
        // NaN or -0.2 becomes 0.0, while 0.3 is kept as is.
        double safeSpeed = Double.isFinite(presentationSpeedBlocksPerTick)
                ? Math.max(0.0, presentationSpeedBlocksPerTick) : 0.0;
        return new TrainBodySegment(key, newCapsule, authoritativeVelocity, velocityReliable,
                motionEpoch, safeSpeed, trainLength, energyScale, serverTick);
    }
}
