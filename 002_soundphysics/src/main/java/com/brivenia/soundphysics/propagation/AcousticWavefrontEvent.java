/*
 * Holds one emitted wavefront with a generic key and payload, plus the emission time, place,
 * dimension and motion epoch, and the lateness and lifetime limits that the queue uses to deliver
 * or drop it. The compact constructor rejects null fields and any non-finite or out-of-range
 * number, so a constructed event always satisfies these bounds.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record AcousticWavefrontEvent<K, P>(
        K key,
        PhysicalAcousticOwnerKey owner,
        double emissionTimeSeconds,
        Vec3 emissionPosition,
        ResourceKey<Level> dimension,
        long motionEpoch,
        P payload,
        double maximumLatenessSeconds,
        double maximumLifetimeSeconds) {

    public AcousticWavefrontEvent {
        key = Objects.requireNonNull(key, "key");
        owner = Objects.requireNonNull(owner, "owner");
        emissionPosition = Objects.requireNonNull(emissionPosition, "emissionPosition");
        dimension = Objects.requireNonNull(dimension, "dimension");
        payload = Objects.requireNonNull(payload, "payload");
        // The lifetime must be at least the allowed lateness: a lateness of 0.5 with a lifetime of
        // 0.2 throws, while zero lateness with any positive lifetime passes.
        if (!Double.isFinite(emissionTimeSeconds)
                || emissionTimeSeconds < 0.0D
                || !finite(emissionPosition)
                || motionEpoch < 0L
                || !Double.isFinite(maximumLatenessSeconds)
                || maximumLatenessSeconds < 0.0D
                || !Double.isFinite(maximumLifetimeSeconds)
                || maximumLifetimeSeconds <= 0.0D
                || maximumLifetimeSeconds < maximumLatenessSeconds) {
            throw new IllegalArgumentException("Invalid acoustic wavefront event");
        }
    }

    /**
     * No null check is needed because emissionPosition was checked with requireNonNull above.
     */
    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
