// Stand-in for the game's VoxelShape: a union of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB box : boxes) out = out.minmax(box);
        return out;
    }

    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }

    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /** The nearest hit of the segment from -> to on this shape placed at pos, or null. */
    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // Unlike the game, a near-zero-length segment is not rejected with null. An inside hit is
        // also tested and placed at from itself, not at a point nudged 0.001 of the way toward to.
        double best = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        Direction[] face = new Direction[1];
        for (AABB box : boxes) {
            double t = box.move(pos).entry(from, to, face);
            if (t >= 0 && t < best) {
                best = t;
                bestFace = face[0];
            }
        }
        if (best == Double.POSITIVE_INFINITY) return null;
        Vec3 at = from.lerp(to, best);
        if (bestFace == null) return new BlockHitResult(at, Direction.getNearest(from.subtract(to)), pos, true);
        return new BlockHitResult(at, bestFace, pos, false);
    }
}
