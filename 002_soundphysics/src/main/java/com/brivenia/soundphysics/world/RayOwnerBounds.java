package com.brivenia.soundphysics.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Integer block-cell bounds of ray owners, treated as a half-open box.
 */
public record RayOwnerBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /**
     * All-zero bounds: valid() is true, empty() is true, and contains() is false for every
     * position.
     */
    public static final RayOwnerBounds EMPTY = new RayOwnerBounds(0, 0, 0, 0, 0, 0);

    /** True when every minimum is at most its maximum. */
    public boolean valid() {
        return minX <= maxX && minY <= maxY && minZ <= maxZ;
    }

    /** True when this box cannot contain an owner block-cell center. */
    public boolean empty() {
        // A zero-width axis leaves no cell, because max is exclusive.
        return minX == maxX || minY == maxY || minZ == maxZ;
    }

    /** True when a block-cell center is inside this half-open ownership box. */
    public boolean contains(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() < maxX
                && pos.getY() >= minY && pos.getY() < maxY
                && pos.getZ() >= minZ && pos.getZ() < maxZ;
    }

    /**
     * Axis separation test: true when, on some axis, the position lies outside the box and the
     * direction never moves it back toward the box.
     */
    public boolean permanentlyOutside(BlockPos pos, Vec3 delta) {
        return past(pos.getX(), delta.x, minX, maxX)
                || past(pos.getY(), delta.y, minY, maxY)
                || past(pos.getZ(), delta.z, minZ, maxZ);
    }

    /** Utility for {@link #permanentlyOutside}. */
    private static boolean past(int cell, double direction, int min, int max) {
        // Moving toward +infinity can never return below max. Cell == max is already outside the
        // half-open box.
        if (direction > 0) return cell >= max;
        if (direction < 0) return cell < min;
        // With zero movement on this axis, any position outside the range stays outside.
        return cell < min || cell >= max;
    }
}
