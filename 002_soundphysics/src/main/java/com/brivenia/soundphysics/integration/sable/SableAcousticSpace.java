package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.acoustic.AcousticSpace;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * One Sable sub-level as an acoustic space: its blocks are read in the sub-level's local (plot)
 * frame and placed in the world by its pose.
 */
interface SableAcousticSpace extends AcousticSpace {
    /**
     * toWorld and toLocal are inverse transforms through the space's pose.
     */
    Vec3 toWorld(Vec3 local);

    Vec3 toLocal(Vec3 world);

    /** A local direction in world coordinates (translation left out). */
    default Vec3 directionToWorld(Vec3 local) {
        // Mapping the origin as well and subtracting cancels the translation. Rotation and scale
        // stay, and the result is not normalized.
        return toWorld(local).subtract(toWorld(Vec3.ZERO));
    }

    SableAcousticBounds localBounds();

    SableAcousticBounds worldBounds();

    boolean containsWorldPosition(Vec3 world);

    /** Whether this space holds the truth about the local block (it lies inside its plot). */
    boolean isLocalBlockAuthoritative(BlockPos local);
}
