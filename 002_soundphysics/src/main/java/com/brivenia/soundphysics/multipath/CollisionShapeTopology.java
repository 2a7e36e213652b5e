/*
 * Works out which parts of a block's unit cell are not covered by its collision boxes, and splits
 * that free space into connected components. Each component records its boxes, volume, centroid
 * and the patches where it touches each of the six cell faces. lookup treats a closed door, or a
 * block holding any fluid, as wholly blocked. Otherwise it clamps and sorts the shape's boxes into
 * a key for a shared cache of at most 256 entries, and builds the topology on a miss. build cuts
 * the cell along every distinct box bound into a grid, marks the cells that no box covers, and
 * flood-fills six-connected free cells into components. Callers then ask components about
 * positions, face reach, face area and centroid, and overlap with a neighbour's opposite face.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Canonical fractional-space topology of one collision shape's free region.
 */
public final class CollisionShapeTopology {

    /**
     * Tolerance used for point containment, for discarding zero-thickness boxes, for deciding that
     * a box touches a cell face, and for the zero-volume checks.
     */
    private static final double EPSILON = 1.0E-9;
    private static final int CACHE_LIMIT = 256;
    /**
     * Access-ordered LinkedHashMap: removeEldestEntry evicts the least recently used key once a
     * put takes the size past 256. Because keys are clamped, sorted box lists, different block
     * states with the same shape share one topology.
     */
    private static final Map<ShapeKey, Topology> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<ShapeKey, Topology>(64, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ShapeKey, Topology> eldest) {
                    return size() > CACHE_LIMIT;
                }
            });

    private CollisionShapeTopology() {
    }

    public static Topology topology(AcousticBlockRef ref) {
        return lookup(ref).topology();
    }

    /**
     * The door and fluid checks return before the cache is touched, so those results are never
     * stored.
     */
    public static Lookup lookup(AcousticBlockRef ref) {
        try {
            BlockState state = ref.blockState();
            if (isClosedDoor(state)) return new Lookup(Topology.blocked(), false, true);
            if (!ref.fluidState().isEmpty()) return new Lookup(Topology.blocked(), false, true);
            VoxelShape shape = state.getCollisionShape(ref.space(), ref.pos());
            ShapeKey key = ShapeKey.create(shape);
            // A synchronized map locks on itself, so this block holds the same lock as the map's
            // own get and put. That makes the get, build and put sequence atomic, so concurrent
            // misses on one key build it only once. An access-ordered get also reorders entries,
            // so it needs the lock as well.
            synchronized (CACHE) {
                Topology cached = CACHE.get(key);
                if (cached != null) return new Lookup(cached, true, true);
                Topology built = build(key.boxes());
                CACHE.put(key, built);
                return new Lookup(built, false, true);
            }
        } catch (Throwable ignored) {
            // Any exception or error yields a blocked topology with cacheable false, which lets
            // callers tell this fallback apart from a computed result.
            return new Lookup(Topology.blocked(), false, false);
        }
    }

    /**
     * The hasProperty guard is needed because getValue throws on a state that lacks the property.
     */
    private static boolean isClosedDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock
                && state.hasProperty(DoorBlock.OPEN)
                && !state.getValue(DoorBlock.OPEN);
    }

    static void clearCacheForTests() {
        CACHE.clear();
    }

    static int cacheSizeForTests() {
        return CACHE.size();
    }

    /**
     * whollyOpen is set only when the shape has no boxes. blocked() sets whollyBlocked and leaves
     * components empty.
     */
    public record Topology(List<FreeComponent> components, boolean whollyOpen, boolean whollyBlocked) {
        public Topology {
            components = List.copyOf(components);
        }

        static Topology blocked() {
            return new Topology(List.of(), false, true);
        }

        /**
         * The position is clamped so that points slightly outside the cell land on its boundary.
         * Because containment includes a tolerance, a point on an edge shared by two components
         * resolves to the first one in list order. The method returns null when the point lies in
         * solid space.
         */
        public FreeComponent componentContaining(Vec3 fractionalPosition) {
            Vec3 point = new Vec3(
                    Mth.clamp(fractionalPosition.x, 0.0, 1.0),
                    Mth.clamp(fractionalPosition.y, 0.0, 1.0),
                    Mth.clamp(fractionalPosition.z, 0.0, 1.0));
            for (FreeComponent component : components) {
                if (component.contains(point)) return component;
            }
            return null;
        }
    }

    /**
     * An axis-aligned free region in cell coordinates, where the cell spans 0 to 1 on each axis.
     * contains accepts points up to EPSILON outside its bounds.
     */
    public record FreeBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        boolean contains(Vec3 point) {
            return point.x >= minX - EPSILON && point.x <= maxX + EPSILON
                    && point.y >= minY - EPSILON && point.y <= maxY + EPSILON
                    && point.z >= minZ - EPSILON && point.z <= maxZ + EPSILON;
        }

        double volume() {
            return Math.max(0.0, maxX - minX)
                    * Math.max(0.0, maxY - minY)
                    * Math.max(0.0, maxZ - minZ);
        }

        Vec3 center() {
            return new Vec3((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
        }
    }

    /**
     * id is the component's index in its topology's list. Each direction maps to the patches where
     * the component's boxes lie on that cell face, and a direction with no patches maps to an
     * empty list.
     */
    public record FreeComponent(int id, List<FreeBox> boxes, Map<Direction, List<FacePatch>> faces, Vec3 centroid, double volume) {
        public FreeComponent {
            boxes = List.copyOf(boxes);
            faces = Map.copyOf(faces);
        }

        public boolean contains(Vec3 point) {
            return boxes.stream().anyMatch(box -> box.contains(point));
        }

        public boolean reaches(Direction face) {
            return !faces.getOrDefault(face, List.of()).isEmpty();
        }

        public double faceArea(Direction face) {
            return faces.getOrDefault(face, List.of()).stream().mapToDouble(FacePatch::area).sum();
        }

        /**
         * Returns the area-weighted mean of the patch centres. For example, on UP, patches of area
         * 0.25 with u 0.25 and area 0.5 with u 0.75 give u = (0.0625 + 0.375) / 0.75 ≈ 0.583. With
         * no face area it falls back to the component centroid.
         */
        public Vec3 faceCentroid(Direction face) {
            List<FacePatch> patches = faces.getOrDefault(face, List.of());
            double area = patches.stream().mapToDouble(FacePatch::area).sum();
            if (area <= EPSILON) return centroid;
            double u = 0.0;
            double v = 0.0;
            for (FacePatch patch : patches) {
                u += patch.centerU() * patch.area();
                v += patch.centerV() * patch.area();
            }
            return FacePatch.localPoint(face, u / area, v / area);
        }

        /**
         * Sums the pairwise rectangle overlaps between this component's patches on face and the
         * neighbour's patches on the opposite face. This works because opposite faces use the same
         * u and v axes. The result is 0 if either side has no patches.
         */
        public double overlapArea(Direction face, FreeComponent neighbor) {
            double area = 0.0;
            for (FacePatch first : faces.getOrDefault(face, List.of())) {
                for (FacePatch second : neighbor.faces.getOrDefault(face.getOpposite(), List.of())) {
                    area += first.overlapArea(second);
                }
            }
            return area;
        }
    }

    /**
     * u and v are the two axes other than the face normal: (y, z) for X faces, (x, z) for Y faces
     * and (x, y) for Z faces. component() and localPoint rely on the same ordering.
     */
    public record FacePatch(Direction face, double minU, double maxU, double minV, double maxV) {
        public double area() {
            return Math.max(0.0, maxU - minU) * Math.max(0.0, maxV - minV);
        }

        public double centerU() {
            return (minU + maxU) * 0.5;
        }

        public double centerV() {
            return (minV + maxV) * 0.5;
        }

        public double overlapArea(FacePatch other) {
            double u = Math.max(0.0, Math.min(maxU, other.maxU) - Math.max(minU, other.minU));
            double v = Math.max(0.0, Math.min(maxV, other.maxV) - Math.max(minV, other.minV));
            return u * v;
        }

        public Vec3 centerLocalPoint() {
            return localPoint(face, centerU(), centerV());
        }

        /**
         * Places the point on the face's plane, at 1 for EAST, UP and SOUTH and at 0 for the
         * opposite faces.
         */
        static Vec3 localPoint(Direction face, double u, double v) {
            return switch (face.getAxis()) {
                case X -> new Vec3(face == Direction.EAST ? 1.0 : 0.0, u, v);
                case Y -> new Vec3(u, face == Direction.UP ? 1.0 : 0.0, v);
                case Z -> new Vec3(u, v, face == Direction.SOUTH ? 1.0 : 0.0);
            };
        }
    }

    /**
     * For example, a bottom slab from y 0 to 0.5 gives a 1×2×1 grid. The lower cell's centre lies
     * inside the slab, and the upper cell is free. The result is one component of volume 0.5 with
     * centroid (0.5, 0.75, 0.5), reaching every face except DOWN.
     */
    private static Topology build(List<Box> collision) {
        // Applies to a shape with no boxes, or one whose boxes were all clipped away when the key
        // was built.
        if (collision.isEmpty()) {
            FreeBox unit = new FreeBox(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
            return new Topology(List.of(component(0, List.of(unit))), true, false);
        }

        double[] xs = coordinates(collision, Axis.X);
        double[] ys = coordinates(collision, Axis.Y);
        double[] zs = coordinates(collision, Axis.Z);
        int nx = xs.length - 1;
        int ny = ys.length - 1;
        int nz = zs.length - 1;
        // A cell is free when its centre lies strictly inside no box. Grid lines include every box
        // bound, so each cell is either wholly inside or wholly outside each box, and the centre
        // decides the whole cell.
        boolean[][][] free = new boolean[nx][ny][nz];
        int freeCount = 0;
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                for (int z = 0; z < nz; z++) {
                    Vec3 center = new Vec3((xs[x] + xs[x + 1]) * 0.5,
                            (ys[y] + ys[y + 1]) * 0.5,
                            (zs[z] + zs[z + 1]) * 0.5);
                    free[x][y][z] = collision.stream().noneMatch(box -> box.containsInterior(center));
                    if (free[x][y][z]) freeCount++;
                }
            }
        }
        if (freeCount == 0) return Topology.blocked();

        // Breadth-first flood fill over face-adjacent free cells. Components are numbered in the
        // order the x, y, z scan first reaches them.
        boolean[][][] seen = new boolean[nx][ny][nz];
        ArrayList<FreeComponent> components = new ArrayList<>();
        for (int sx = 0; sx < nx; sx++) {
            for (int sy = 0; sy < ny; sy++) {
                for (int sz = 0; sz < nz; sz++) {
                    if (!free[sx][sy][sz] || seen[sx][sy][sz]) continue;
                    ArrayDeque<Cell> queue = new ArrayDeque<>();
                    ArrayList<FreeBox> boxes = new ArrayList<>();
                    queue.add(new Cell(sx, sy, sz));
                    seen[sx][sy][sz] = true;
                    while (!queue.isEmpty()) {
                        Cell cell = queue.removeFirst();
                        // Each cell becomes its own FreeBox, and the boxes are not merged, so a
                        // component may hold many small boxes.
                        boxes.add(new FreeBox(xs[cell.x], ys[cell.y], zs[cell.z],
                                xs[cell.x + 1], ys[cell.y + 1], zs[cell.z + 1]));
                        enqueue(cell.x - 1, cell.y, cell.z, free, seen, queue);
                        enqueue(cell.x + 1, cell.y, cell.z, free, seen, queue);
                        enqueue(cell.x, cell.y - 1, cell.z, free, seen, queue);
                        enqueue(cell.x, cell.y + 1, cell.z, free, seen, queue);
                        enqueue(cell.x, cell.y, cell.z - 1, free, seen, queue);
                        enqueue(cell.x, cell.y, cell.z + 1, free, seen, queue);
                    }
                    components.add(component(components.size(), boxes));
                }
            }
        }
        return new Topology(List.copyOf(components), false, false);
    }

    /**
     * Marking a cell seen when it is queued, rather than when it is dequeued, keeps each cell in
     * the queue at most once.
     */
    private static void enqueue(int x, int y, int z, boolean[][][] free, boolean[][][] seen, ArrayDeque<Cell> queue) {
        if (x < 0 || y < 0 || z < 0
                || x >= free.length || y >= free[0].length || z >= free[0][0].length
                || !free[x][y][z] || seen[x][y][z]) return;
        seen[x][y][z] = true;
        queue.addLast(new Cell(x, y, z));
    }

    private static FreeComponent component(int id, List<FreeBox> boxes) {
        EnumMap<Direction, List<FacePatch>> faces = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) faces.put(direction, new ArrayList<>());
        double volume = 0.0;
        Vec3 weighted = Vec3.ZERO;
        for (FreeBox box : boxes) {
            double boxVolume = box.volume();
            volume += boxVolume;
            weighted = weighted.add(box.center().scale(boxVolume));
            if (near(box.minX, 0.0)) faces.get(Direction.WEST).add(new FacePatch(Direction.WEST, box.minY, box.maxY, box.minZ, box.maxZ));
            if (near(box.maxX, 1.0)) faces.get(Direction.EAST).add(new FacePatch(Direction.EAST, box.minY, box.maxY, box.minZ, box.maxZ));
            if (near(box.minY, 0.0)) faces.get(Direction.DOWN).add(new FacePatch(Direction.DOWN, box.minX, box.maxX, box.minZ, box.maxZ));
            if (near(box.maxY, 1.0)) faces.get(Direction.UP).add(new FacePatch(Direction.UP, box.minX, box.maxX, box.minZ, box.maxZ));
            if (near(box.minZ, 0.0)) faces.get(Direction.NORTH).add(new FacePatch(Direction.NORTH, box.minX, box.maxX, box.minY, box.maxY));
            if (near(box.maxZ, 1.0)) faces.get(Direction.SOUTH).add(new FacePatch(Direction.SOUTH, box.minX, box.maxX, box.minY, box.maxY));
        }
        EnumMap<Direction, List<FacePatch>> immutableFaces = new EnumMap<>(Direction.class);
        faces.forEach((direction, patches) -> immutableFaces.put(direction, List.copyOf(patches)));
        // A zero-volume component has no weighted centre, so the cell centre stands in.
        Vec3 centroid = volume <= EPSILON ? new Vec3(0.5, 0.5, 0.5) : weighted.scale(1.0 / volume);
        return new FreeComponent(id, List.copyOf(boxes), Map.copyOf(immutableFaces), centroid, volume);
    }

    /**
     * The TreeSet sorts the bounds and removes duplicates. Adding 0 and 1 makes the grid always
     * span the whole cell.
     */
    private static double[] coordinates(List<Box> boxes, Axis axis) {
        TreeSet<Double> values = new TreeSet<>();
        values.add(0.0);
        values.add(1.0);
        for (Box box : boxes) {
            values.add(axis.min(box));
            values.add(axis.max(box));
        }
        return values.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static boolean near(double a, double b) {
        return Math.abs(a - b) <= EPSILON;
    }

    private enum Axis {
        X() {
            @Override double min(Box box) { return box.minX; }
            @Override double max(Box box) { return box.maxX; }
        },
        Y() {
            @Override double min(Box box) { return box.minY; }
            @Override double max(Box box) { return box.maxY; }
        },
        Z() {
            @Override double min(Box box) { return box.minZ; }
            @Override double max(Box box) { return box.maxZ; }
        };

        abstract double min(Box box);
        abstract double max(Box box);
    }

    private record ShapeKey(List<Box> boxes) {
        private ShapeKey {
            // Record equality then compares the box lists element by element, which is what makes
            // this usable as a cache key.
            boxes = List.copyOf(boxes);
        }

        static ShapeKey create(VoxelShape shape) {
            ArrayList<Box> boxes = new ArrayList<>();
            for (AABB aabb : shape.toAabbs()) {
                // Clamping drops any part of a box outside the unit cell, so a shape reaching
                // above y 1 is cut off at 1.
                double minX = Mth.clamp(aabb.minX, 0.0, 1.0);
                double minY = Mth.clamp(aabb.minY, 0.0, 1.0);
                double minZ = Mth.clamp(aabb.minZ, 0.0, 1.0);
                double maxX = Mth.clamp(aabb.maxX, 0.0, 1.0);
                double maxY = Mth.clamp(aabb.maxY, 0.0, 1.0);
                double maxZ = Mth.clamp(aabb.maxZ, 0.0, 1.0);
                // Boxes whose extent on any axis is EPSILON or less are discarded, so they cannot
                // add a zero-width slice to the grid.
                if (!(maxX - minX > EPSILON && maxY - minY > EPSILON && maxZ - minZ > EPSILON)) continue;
                boxes.add(new Box(minX, minY, minZ, maxX, maxY, maxZ));
            }
            // Sorting makes the key independent of the order in which the shape lists its boxes.
            boxes.sort(Comparator.comparingDouble(Box::minX)
                    .thenComparingDouble(Box::minY)
                    .thenComparingDouble(Box::minZ)
                    .thenComparingDouble(Box::maxX)
                    .thenComparingDouble(Box::maxY)
                    .thenComparingDouble(Box::maxZ));
            return new ShapeKey(boxes);
        }
    }

    private record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Shrinking by EPSILON means a point on a box's surface does not count as inside it.
         */
        boolean containsInterior(Vec3 point) {
            return point.x > minX + EPSILON && point.x < maxX - EPSILON
                    && point.y > minY + EPSILON && point.y < maxY - EPSILON
                    && point.z > minZ + EPSILON && point.z < maxZ - EPSILON;
        }
    }

    private record Cell(int x, int y, int z) {
    }

    /**
     * cacheHit is true only when an existing entry was returned. cacheable is false only on the
     * failure path. The two-argument constructor defaults cacheable to true.
     */
    public record Lookup(Topology topology, boolean cacheHit, boolean cacheable) {
        public Lookup(Topology topology, boolean cacheHit) {
            this(topology, cacheHit, true);
        }
    }
}
