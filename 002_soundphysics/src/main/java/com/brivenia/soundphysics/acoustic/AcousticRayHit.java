package com.brivenia.soundphysics.acoustic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One ray-cast result: the hit in its space's local frame and the same point and face normal in
 * world coordinates. A non-authoritative hit came from a provider whose geometry could not be
 * fully trusted.
 */
public record AcousticRayHit(BlockHitResult localHit, AcousticSpace space, Vec3 worldLocation,
        Vec3 worldNormal, boolean authoritative) {
    /**
     * Hits built through this constructor always count as authoritative.
     */
    public AcousticRayHit(BlockHitResult localHit, AcousticSpace space, Vec3 worldLocation, Vec3 worldNormal) {
        this(localHit, space, worldLocation, worldNormal, true);
    }

    /** The block that was hit, in the space that holds it. */
    public AcousticBlockRef blockRef() {
        // Uses the local block position, so the ref resolves in the hit's own space rather than in
        // world coordinates.
        return new AcousticBlockRef(space, localHit.getBlockPos());
    }

    /** The position of the block that was hit, in its space's local frame. */
    public BlockPos blockPos() {
        return localHit.getBlockPos();
    }

    /** The face that was hit, in the space's local frame. */
    public Direction direction() {
        return localHit.getDirection();
    }
}
