/*
 * Builds a read-only lookup of train body segments in the horizontal XZ plane, so that a listener
 * position yields only the segments near it. Sets of 64 or fewer segments are kept as one flat
 * list, and every query on them returns all of them. Larger sets place each segment in every grid
 * cell that its capsule's bounding box touches. Segments that cannot be placed in cells go to an
 * overflow list, and every query includes that list. Queries also report lookup and entry counts,
 * and the accessors expose build statistics for diagnostics.
 */
package com.brivenia.soundphysics.integration.create.server;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeSegmentKey;
import com.brivenia.soundphysics.longrange.TrainBodySegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** Immutable spatial index of train bodies. Small train sets deliberately remain flat. */
final class TrainSegmentGrid {
    /**
     * Each cell is 1216 blocks wide on both X and Z.
     */
    static final double CELL_SIZE = 19 * 64.0;
    /**
     * Caps the cells one segment may fill, both per axis and as a total area; segments above the
     * cap go to overflow.
     */
    static final int MAX_CELLS_PER_SEGMENT = 16;
    /**
     * Keeps cell indices far inside int range: 30,000,000 / 1216 is about 24,671.
     */
    private static final double WORLD_LIMIT = 30_000_000.0;
    /**
     * Widens segment bounds slightly, so an endpoint lying exactly on a cell edge is also placed
     * in the neighbouring cell.
     */
    private static final double BOUNDS_PADDING = 1.0E-6;

    private final List<TrainBodySegment> all;
    private final Map<Cell, List<TrainBodySegment>> cells;
    private final List<TrainBodySegment> overflow;
    private final boolean indexed;
    private final long insertions;
    private final CellBounds occupiedBounds;

    TrainSegmentGrid(List<TrainBodySegment> segments) {
        this.all = List.copyOf(segments);
        this.indexed = all.size() > 64;
        if (!indexed) {
            cells = Map.of();
            overflow = List.of();
            insertions = 0;
            occupiedBounds = null;
            return;
        }

        Map<Cell, List<TrainBodySegment>> building = new HashMap<>();
        ArrayList<TrainBodySegment> oversized = new ArrayList<>();
        long inserted = 0;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (TrainBodySegment segment : all) {
            AcousticCapsule capsule = segment.capsule();
            // Endpoints that are non-finite or beyond the world limit cannot be turned into cells,
            // so the segment goes to overflow, and queries still return it.
            if (!gridPosition(capsule.start()) || !gridPosition(capsule.end())) {
                oversized.add(segment);
                continue;
            }
            int minX = cell(Math.min(capsule.start().x, capsule.end().x) - BOUNDS_PADDING);
            int maxX = cell(Math.max(capsule.start().x, capsule.end().x) + BOUNDS_PADDING);
            int minZ = cell(Math.min(capsule.start().z, capsule.end().z) - BOUNDS_PADDING);
            int maxZ = cell(Math.max(capsule.start().z, capsule.end().z) + BOUNDS_PADDING);
            long width = (long) maxX - minX + 1;
            long depth = (long) maxZ - minZ + 1;
            // For example, a 4×4 footprint (16 cells) or a 1×16 strip is indexed, while 5×4 (20
            // cells) goes to overflow.
            if (width > MAX_CELLS_PER_SEGMENT || depth > MAX_CELLS_PER_SEGMENT
                    || width * depth > MAX_CELLS_PER_SEGMENT) {
                oversized.add(segment);
                continue;
            }
            // Bounding-cell insertion is a deliberate superset.
            left = Math.min(left, minX);
            right = Math.max(right, maxX);
            top = Math.min(top, minZ);
            bottom = Math.max(bottom, maxZ);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    building.computeIfAbsent(new Cell(x, z), ignored -> new ArrayList<>()).add(segment);
                    inserted++;
                }
            }
        }
        // Freezes each bucket so the finished grid cannot be changed through a list taken from the
        // map.
        building.replaceAll((key, values) -> List.copyOf(values));
        cells = Map.copyOf(building);
        overflow = List.copyOf(oversized);
        insertions = inserted;
        // Bounds stay null when every segment went to overflow; query then falls back to the full
        // list.
        occupiedBounds = cells.isEmpty() ? null : new CellBounds(left, right, top, bottom);
    }

    Query query(Vec3 position) {
        if (!indexed || occupiedBounds == null || !gridPosition(position)) return new Query(all, 0, 0);
        // Search one cell size around the listener, padded like the segment bounds.
        double radius = 1216.000001;
        // The radius reaches just past one cell, so each axis usually spans three cells and four
        // near a cell edge; for example, x=100 gives cells -1..1 and x=0 gives -2..1.
        int minX = cell(position.x - radius), maxX = cell(position.x + radius);
        int minZ = cell(position.z - radius), maxZ = cell(position.z + radius);
        // When the search box covers every occupied cell, the walk would collect every indexed
        // segment, and overflow is always added, so the full list is returned with zero lookups.
        if (minX <= occupiedBounds.minX() && maxX >= occupiedBounds.maxX()
                && minZ <= occupiedBounds.minZ() && maxZ >= occupiedBounds.maxZ()) {
            return new Query(all, 0, 0);
        }
        ArrayList<TrainBodySegment> candidates = new ArrayList<>();
        // A segment sits in every cell of its footprint, so its key removes the repeats.
        Set<LongRangeSegmentKey> seen = new HashSet<>();
        long entries = 0;
        int lookups = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                lookups++;
                for (TrainBodySegment segment : cells.getOrDefault(new Cell(x, z), List.of())) {
                    entries++;
                    if (seen.add(segment.key())) candidates.add(segment);
                }
            }
        }
        // Overflow segments have no cell, so they are added to every query.
        for (TrainBodySegment segment : overflow) {
            entries++;
            if (seen.add(segment.key())) candidates.add(segment);
        }
        // The lookup and entry counts measure how much work this query did.
        return new Query(List.copyOf(candidates), lookups, entries);
    }

    /**
     * Counts cell entries, not segments: one segment in four cells adds four.
     */
    long insertions() { return insertions; }

    int overflowCount() { return overflow.size(); }

    int cellCount() { return cells.size(); }

    private static boolean gridPosition(Vec3 position) {
        return AcousticCapsule.finite(position)
                && Math.abs(position.x) <= WORLD_LIMIT && Math.abs(position.z) <= WORLD_LIMIT;
    }

    private static int cell(double coordinate) {
        // Floor rounds negatives down, so -1.0 maps to cell -1, not 0.
        return (int) Math.floor(coordinate / CELL_SIZE);
    }

    private record Cell(int x, int z) {}

    private record CellBounds(int minX, int maxX, int minZ, int maxZ) {}

    record Query(List<TrainBodySegment> candidates, int cellLookups, long entriesVisited) {}
}
