/*
 * Carries velocity for Doppler processing with an epoch, a reliability flag, the authoritative
 * velocity and its flag, and a text reason for the reliability state. The three-argument
 * constructor copies velocity and reliability into the authoritative fields and picks the reason
 * from the flag. isUsable admits motion only when it is reliable, has a non-negative epoch, is
 * finite and is within a speed cap.
 */
package com.brivenia.soundphysics.longrange;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public record ManagedDopplerMotion(
        Vec3 velocity,
        long epoch,
        boolean reliable,
        Vec3 authoritativeVelocity,
        boolean authoritativeVelocityReliable,
        String reliabilityTransitionReason
) {
    public ManagedDopplerMotion(Vec3 velocity, long epoch, boolean reliable) {
        this(
                velocity,
                epoch,
                reliable,
                velocity,
                reliable,
                reliable ? "authoritative_direct" : "unreliable");
    }

    public ManagedDopplerMotion {
        Objects.requireNonNull(velocity, "velocity");
        Objects.requireNonNull(authoritativeVelocity, "authoritativeVelocity");
        Objects.requireNonNull(reliabilityTransitionReason, "reliabilityTransitionReason");
    }

    public boolean isUsable(double maximumSpeed) {
        // A negative cap counts as 0, so only a zero velocity passes. For example, speed 5 against
        // cap 4 fails.
        return reliable
                && epoch >= 0L
                && AcousticCapsule.finite(velocity)
                && velocity.length() <= Math.max(0.0, maximumSpeed);
    }
}
