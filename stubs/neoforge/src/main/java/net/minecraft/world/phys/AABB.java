// Stand-in for the game's AABB: an axis-aligned box with the usual tests and a segment clip.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public AABB(BlockPos pos) { this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1); }

    public double min(Direction.Axis axis) { return axis.choose(minX, minY, minZ); }

    public double max(Direction.Axis axis) { return axis.choose(maxX, maxY, maxZ); }

    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    public AABB inflate(double d) { return inflate(d, d, d); }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB deflate(double d) { return inflate(-d); }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }

    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /** The first point where the segment from a to b enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 a, Vec3 b) {
        double t = entry(a, b, null);
        return t < 0 ? Optional.empty() : Optional.of(a.lerp(b, t));
    }

    /**
     * Slab test: the segment parameter in [0,1] where the segment from a to b enters this box, or -1.
     * A segment that only touches a face, edge or corner does not enter. When face is a
     * one-element array it receives the entered face (null when a starts inside).
     */
    public double entry(Vec3 a, Vec3 b, Direction[] face) {
        double tMin = 0, tMax = 1;
        Direction entered = null;
        for (Direction.Axis axis : Direction.Axis.values()) {
            double o = a.get(axis), d = b.get(axis) - o, lo = min(axis), hi = max(axis);
            if (Math.abs(d) < 1.0E-12) {
                if (o <= lo || o >= hi) return -1;
                continue;
            }
            double t1 = (lo - o) / d, t2 = (hi - o) / d;
            boolean positive = d > 0;
            double near = positive ? t1 : t2, far = positive ? t2 : t1;
            if (near > tMin) {
                tMin = near;
                entered = Direction.fromAxisAndDirection(axis, positive ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
            }
            tMax = Math.min(tMax, far);
            if (tMin >= tMax) return -1;
        }
        if (face != null) face[0] = entered;
        return tMin;
    }

    @Override
    public boolean equals(Object o) {
        // This compares with ==, whereas the game's AABB uses Double.compare. So 0.0 equals -0.0
        // here, and a box with a NaN bound is not equal to itself.
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
