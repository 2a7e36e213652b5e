/*
 * Groups a train's body segments by dimension and returns candidate segments near a position. A
 * spatial grid is built for a dimension only when it holds more than 64 segments. The segments are
 * fixed when the object is built, so each grid is created on first query, reused afterwards, and
 * summed into the index metrics.
 */
package com.brivenia.soundphysics.integration.create.server;

import com.brivenia.soundphysics.longrange.TrainBodySegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class ResolvedTrainSegments {
    private final List<TrainBodySegment> all;
    private final Map<ResourceLocation, List<TrainBodySegment>> byDimension;
    private final Map<ResourceLocation, TrainSegmentGrid> grids = new HashMap<>();

    ResolvedTrainSegments(List<TrainBodySegment> segments) {
        // Both the full list and the per-dimension lists are immutable copies; List.copyOf rejects
        // null elements.
        this.all = List.copyOf(segments);
        Map<ResourceLocation, List<TrainBodySegment>> buckets = new HashMap<>();
        for (TrainBodySegment segment : all) {
            buckets.computeIfAbsent(segment.key().dimension(), ignored -> new ArrayList<>()).add(segment);
        }
        buckets.replaceAll((dimension, bucket) -> List.copyOf(bucket));
        byDimension = Map.copyOf(buckets);
    }

    List<TrainBodySegment> all() {
        return all;
    }

    /**
     * An unknown dimension gives an empty list rather than null.
     */
    List<TrainBodySegment> segmentsFor(ResourceLocation dimension) {
        return byDimension.getOrDefault(dimension, List.of());
    }

    int dimensionCount() {
        return byDimension.size();
    }

    // Small buckets are scanned directly; larger ones get a lazily built spatial grid
    TrainSegmentGrid.Query candidatesFor(ResourceLocation dimension, Vec3 position) {
        List<TrainBodySegment> bucket = segmentsFor(dimension);
        // For a bucket of at most 64 segments, the query is the whole bucket scanned directly.
        if (bucket.size() <= 64) {
            return new TrainSegmentGrid.Query(bucket, 0, 0L);
        }
        // A grid is built once per dimension on its first large query and is reused after that,
        // since the buckets never change.
        return grids.computeIfAbsent(dimension, ignored -> new TrainSegmentGrid(bucket)).query(position);
    }

    /**
     * These metrics cover only the grids built so far, so a dimension with 64 or fewer segments
     * adds nothing to them.
     */
    long indexInsertions() {
        return grids.values().stream().mapToLong(TrainSegmentGrid::insertions).sum();
    }

    int overflowCount() {
        return grids.values().stream().mapToInt(TrainSegmentGrid::overflowCount).sum();
    }

    int indexCells() {
        return grids.values().stream().mapToInt(TrainSegmentGrid::cellCount).sum();
    }
}
