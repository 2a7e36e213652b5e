package com.brivenia.soundphysics.integration.sable;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Axis-aligned bounds of a Sable acoustic space, in its local (plot) frame or in the world. */
record SableAcousticBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    /** The smallest box holding the eight corners of local bounds placed in the world by a space. */
    static SableAcousticBounds world(SableAcousticBounds local, SableAcousticSpace space) {
        // null only until the first corner; eight corners always follow, so box is set at the
        // return.
        AABB box = null;
        for (int corner = 0; corner < 8; corner++) {
            // Bit 0 picks X, bit 1 Y, bit 2 Z: corner 5 (binary 101) is maxX, minY, maxZ.
            Vec3 world = space.toWorld(new Vec3((corner & 1) == 0 ? local.minX : local.maxX,
                    (corner & 2) == 0 ? local.minY : local.maxY, (corner & 4) == 0 ? local.minZ : local.maxZ));
            AABB point = new AABB(world, world);
            box = box == null ? point : box.minmax(point);
        }
        return new SableAcousticBounds(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Bounds are inclusive on every face.
     */
    boolean contains(Vec3 point) {
        return point.x >= minX && point.x <= maxX && point.y >= minY && point.y <= maxY
                && point.z >= minZ && point.z <= maxZ;
    }

    /** Whether the box swept by a segment touches these bounds. */
    boolean intersectsSegment(Vec3 from, Vec3 to) {
        // This tests the segment's own bounding box, so it can admit a space the segment passes
        // beside; the per-space ray cast settles those.
        return Math.max(from.x, to.x) >= minX && Math.min(from.x, to.x) <= maxX
                && Math.max(from.y, to.y) >= minY && Math.min(from.y, to.y) <= maxY
                && Math.max(from.z, to.z) >= minZ && Math.min(from.z, to.z) <= maxZ;
    }
}
