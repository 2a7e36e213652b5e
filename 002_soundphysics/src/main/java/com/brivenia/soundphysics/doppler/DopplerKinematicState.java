package com.brivenia.soundphysics.doppler;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * Position and velocity (blocks per second) of a listener or source in world space; version
 * orders the samples (usually the game tick they were taken at). source names where the motion
 * came from, reason why it is or is not reliable. An unreliable state carries no usable velocity.
 */
public record DopplerKinematicState(
        Vec3 worldPosition,
        Vec3 worldVelocity,
        String source,
        long version,
        boolean reliable,
        String reason) {
    /**
     * Only the object fields are checked for null; version and reliable are primitives and always
     * present.
     */
    public DopplerKinematicState {
        Objects.requireNonNull(worldPosition, "worldPosition");
        Objects.requireNonNull(worldVelocity, "worldVelocity");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(reason, "reason");
    }

    public static DopplerKinematicState reliable(Vec3 position, Vec3 velocity, String source, long version) {
        return new DopplerKinematicState(position, velocity, source, version, true, "reliable");
    }

    /** A position with zero velocity, for a point whose motion could not be measured. */
    public static DopplerKinematicState unreliable(Vec3 position, String source, long version) {
        // Velocity is zero rather than a guess, so a caller reading it without checking reliable
        // gets no Doppler shift.
        return new DopplerKinematicState(position, Vec3.ZERO, source, version, false, "unreliable");
    }
}
