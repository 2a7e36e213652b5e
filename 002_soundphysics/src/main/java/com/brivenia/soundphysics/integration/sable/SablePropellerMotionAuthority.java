package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.propeller.PropellerEmitterObservation;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Exact motion for a propeller carried by a Sable body: the point velocity of the propeller
 * centre and the body's own motion and size, taken from this tick's snapshot of its space.
 */
final class SablePropellerMotionAuthority {
    record Authority(
            Vec3 sourceVelocity,
            boolean sourceVelocityReliable,
            Vec3 ownerPosition,
            Vec3 ownerVelocity,
            boolean ownerVelocityReliable,
            double effectiveLength,
            double effectiveRadius) {}

    private SablePropellerMotionAuthority() {
    }

    /** Null when the propeller is not in a Sable space of the snapshot (root propellers infer motion). */
    @Nullable
    static Authority resolve(@Nullable SableAcousticSnapshot snapshot, @Nullable PropellerEmitterObservation observation) {
        // Null for no snapshot, no observation, or an id that names no Sable space snapshot. A
        // null id is handled by space().
        if (snapshot == null || observation == null
                || !(snapshot.space(observation.acousticSpaceId()) instanceof SableAcousticSpaceSnapshot space)) {
            return null;
        }
        SableCraftOwnerObserver.Motion body = space.motion();
        Vec3 source = SablePointVelocity.velocityAtWorld(space.pose(), space.previousPose(), observation.center());
        // The source velocity is reliable only when the body motion is reliable and the velocity
        // is usable. Owner values pass through even when unreliable, flagged by
        // ownerVelocityReliable.
        return new Authority(source, body.reliable() && SablePointVelocity.isUsableVelocity(source),
                body.position(), body.velocity(), body.reliable(), body.length(), body.radius());
    }
}
