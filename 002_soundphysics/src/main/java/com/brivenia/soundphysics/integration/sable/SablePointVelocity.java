package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.doppler.DopplerKinematicState;
import com.brivenia.soundphysics.longrange.AcousticCapsule;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.phys.Vec3;

/**
 * Velocity of one point carried by a Sable body: where the same body-local point was one tick
 * earlier, so rotation gives points away from the centre their own speed.
 */
final class SablePointVelocity {
    /** Faster than this (blocks per second) is a teleport or a broken pose, not motion. */
    static final double MAX_SPEED = 2000.0;

    private SablePointVelocity() {
    }

    /** Blocks per second of the point now at world, from the previous tick's pose (20 ticks a second). */
    static Vec3 velocityAtWorld(Pose3dc pose, Pose3dc previous, Vec3 world) {
        // The point's local position is taken from the current pose and placed by the previous
        // one. The gap covers one tick, so ×20: a move of 0.5 blocks gives 10 blocks per second.
        Vec3 local = pose.transformPositionInverse(world);
        return world.subtract(previous.transformPosition(local)).scale(20.0);
    }

    static boolean isUsableVelocity(Vec3 velocity) {
        // Rejects non-finite values and speeds over the limit: 100 blocks in one tick (2000 per
        // second) passes, 101 does not.
        return AcousticCapsule.finite(velocity) && velocity.length() <= MAX_SPEED;
    }

    static DopplerKinematicState state(String space, long tick, Pose3dc pose, Pose3dc previous, Vec3 world) {
        Vec3 velocity = velocityAtWorld(pose, previous, world);
        // An unusable velocity keeps the position but carries no velocity.
        return isUsableVelocity(velocity)
                ? DopplerKinematicState.reliable(world, velocity, space, tick)
                : DopplerKinematicState.unreliable(world, space, tick);
    }
}
