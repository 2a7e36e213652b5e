package com.brivenia.soundphysics.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block ray casts for the acoustic code: walks the voxels a segment crosses, in order, and clips
 * each block's collision shape. Fluids do not stop rays.
 */
public final class RaycastUtils {
    private RaycastUtils() {
    }

    /**
     * One block whose collision shape the segment enters, with the shape kept so later passes can
     * re-clip from a point further along.
     */
    public record SegmentCollision(BlockPos pos, VoxelShape shape, BlockHitResult entry) {
        /** The nearest hit of this block's shape on the segment, or null when it misses. */
        @Nullable
        public BlockHitResult clip(Vec3 from, Vec3 to) {
            return shape.clip(from, to, pos);
        }
    }

    /**
     * The collisions along one segment in order of entry, how many cells were read, and whether a
     * block read failed (then the list is empty and must not be trusted).
     */
    public record SegmentCollisions(List<SegmentCollision> collisions, int candidateVisits, boolean failed) {
    }

    /** The first block hit between from and to, skipping the ignored position; a miss at to otherwise. */
    public static BlockHitResult rayCast(BlockGetter level, Vec3 from, Vec3 to, @Nullable BlockPos ignore) {
        // Asking for one entry returns the nearest block, because the list is sorted before
        // truncation.
        SegmentCollisions batch = segmentCollisions(level, from, to, 1, ignore);
        if (!batch.collisions().isEmpty()) return batch.collisions().get(0).entry();
        // A miss lies at the end point, with its face pointing back toward the start.
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    /**
     * Up to limit blocks whose collision shapes the segment from -> to enters, ordered by entry
     * distance. The ignored position is skipped.
     */
    public static SegmentCollisions segmentCollisions(BlockGetter level, Vec3 from, Vec3 to, int limit,
                                                      @Nullable BlockPos ignore) {
        List<SegmentCollision> out = new ArrayList<>();
        // A non-positive limit reads nothing but is not a failure.
        if (limit <= 0) return new SegmentCollisions(List.of(), 0, false);
        // A non-finite end has no cells to walk; the read fails instead of running away.
        if (!finite(from) || !finite(to)) return new SegmentCollisions(List.of(), 0, true);
        int visits = 0;
        try {
            double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
            // Math.floor keeps negative coordinates right: -0.5 lies in cell -1, where a plain int
            // cast would give 0.
            int x = floor(from.x), y = floor(from.y), z = floor(from.z);
            int endX = floor(to.x), endY = floor(to.y), endZ = floor(to.z);
            int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
            // Segment parameter of the next cell boundary on each axis, and the parameter per cell.
            double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
            double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
            double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
            // Example: from.x 2.25 moving +x with dx 4 gives tDelta 0.25 and a first boundary at x
            // = 3, so tMaxX = 0.75 * 0.25 = 0.1875.
            double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
            double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
            double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
            // Each step moves one axis by one cell, so the walk takes the Manhattan cell distance
            // plus the start cell. From cell (0,0,0) to (2,1,0) that is 4 cells.
            int cells = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int n = 0; n < cells; n++) {
                cursor.set(x, y, z);
                // The ignored cell is neither read nor counted as a visit.
                if (ignore == null || !ignore.equals(cursor)) {
                    visits++;
                    BlockState state = level.getBlockState(cursor);
                    if (!state.isAir()) {
                        VoxelShape shape = state.getCollisionShape(level, cursor);
                        if (!shape.isEmpty()) {
                            BlockPos pos = cursor.immutable();
                            // Clipping against the whole segment places the entry point on it, and
                            // the entry is null when the shape is missed.
                            BlockHitResult entry = shape.clip(from, to, pos);
                            if (entry != null) out.add(new SegmentCollision(pos, shape, entry));
                        }
                    }
                }
                // Cells are visited in segment order, but a shape entered late in its cell can
                // still lie behind one entered early in the next: stop only once the next cell
                // starts beyond the limit-th entry.
                double next = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
                if (out.size() >= limit && enteredBefore(out, from, to.subtract(from), limit, next)) break;
                // On ties X advances first, then Y.
                if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                    x += stepX;
                    tMaxX += tDeltaX;
                } else if (tMaxY <= tMaxZ) {
                    y += stepY;
                    tMaxY += tDeltaY;
                } else {
                    z += stepZ;
                    tMaxZ += tDeltaZ;
                }
            }
        } catch (RuntimeException failure) {
            // Any read error drops the partial results but reports the visits made so far.
            return new SegmentCollisions(List.of(), visits, true);
        }
        // Entries are sorted by squared distance from the start and cut to the limit. The result
        // list is immutable.
        out.sort(Comparator.comparingDouble(c -> c.entry().getLocation().distanceToSqr(from)));
        return new SegmentCollisions(List.copyOf(out.size() > limit ? out.subList(0, limit) : out), visits, false);
    }

    /** Whether limit of the found entries lie at or before segment parameter t. */
    private static boolean enteredBefore(List<SegmentCollision> found, Vec3 from, Vec3 delta, int limit, double t) {
        double lengthSqr = delta.lengthSqr();
        long before = found.stream()
                .filter(c -> lengthSqr == 0 || c.entry().getLocation().subtract(from).dot(delta) / lengthSqr <= t)
                .count();
        return before >= limit;
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
