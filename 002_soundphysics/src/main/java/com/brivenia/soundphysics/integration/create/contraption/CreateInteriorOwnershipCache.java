/*
 * Classifies contraption-local cells by probing outward in six directions for the collision shell,
 * and memoizes each in-bounds result in a least-recently-used map capped at 4096 entries. The
 * shell, bounds and reliability flag are fixed at construction, so a cell's result never changes
 * once computed. Every method that touches the map is synchronized.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

final class CreateInteriorOwnershipCache {
    static final int MAX_ENTRIES = 4096;
    static final int MAX_PROBE_CELLS = 64;

    private final Set<Long> collisionShell;
    private final AABB ownershipBounds;
    private final boolean shapeReliable;
    // Access-ordered map used as an LRU cache.
    private final Map<Long, CreateInteriorOwnership> results =
            new LinkedHashMap<>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Long, CreateInteriorOwnership> eldest) {
                    // Once the 4097th entry is inserted, the least recently accessed entry is
                    // evicted.
                    return size() > MAX_ENTRIES;
                }
            };

    CreateInteriorOwnershipCache(Set<Long> collisionShell,
                                 AABB ownershipBounds,
                                 boolean shapeReliable) {
        // The set is copied so later changes to the caller's set do not alter classification.
        this.collisionShell = Set.copyOf(collisionShell);
        this.ownershipBounds = ownershipBounds;
        this.shapeReliable = shapeReliable;
    }

    synchronized CreateInteriorOwnership classify(BlockPos localCell) {
        // Cells outside the bounds return before the cache is consulted, so they never take up
        // entries.
        if (localCell == null || !containsCell(localCell)) {
            return CreateInteriorOwnership.outside();
        }
        long key = localCell.asLong();
        CreateInteriorOwnership cached = results.get(key);
        if (cached != null) {
            return cached;
        }
        CreateInteriorOwnership computed = compute(localCell);
        results.put(key, computed);
        return computed;
    }

    synchronized int size() {
        return results.size();
    }

    synchronized void clear() {
        results.clear();
    }

    private CreateInteriorOwnership compute(BlockPos localCell) {
        // When the shape is unreliable, every in-bounds cell is cached as a shape failure without
        // any probing.
        if (!shapeReliable) {
            return CreateInteriorOwnership.shapeFailure();
        }
        boolean[] observed = new boolean[Direction.values().length];
        boolean exhausted = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            boolean leftBounds = false;
            // Each step restarts from localCell and moves distance cells. It stops at the first
            // shell cell or at the first cell outside the bounds.
            for (int distance = 1; distance <= MAX_PROBE_CELLS; distance++) {
                cursor.set(localCell).move(direction, distance);
                if (!containsCell(cursor)) {
                    leftBounds = true;
                    break;
                }
                if (collisionShell.contains(cursor.asLong())) {
                    observed[direction.ordinal()] = true;
                    break;
                }
            }
            // A direction that ran all 64 cells inside the bounds without meeting shell is
            // inconclusive, and that marks the whole cell as budget-exhausted.
            if (!observed[direction.ordinal()] && !leftBounds) {
                exhausted = true;
            }
        }
        int evidence = 0;
        for (boolean directionObserved : observed) {
            if (directionObserved) {
                evidence++;
            }
        }
        boolean xBracketed = observed[Direction.WEST.ordinal()]
                && observed[Direction.EAST.ordinal()];
        boolean yBracketed = observed[Direction.DOWN.ordinal()]
                && observed[Direction.UP.ordinal()];
        boolean zBracketed = observed[Direction.NORTH.ordinal()]
                && observed[Direction.SOUTH.ordinal()];
        boolean xObserved = observed[Direction.WEST.ordinal()]
                || observed[Direction.EAST.ordinal()];
        boolean yObserved = observed[Direction.DOWN.ordinal()]
                || observed[Direction.UP.ordinal()];
        boolean zObserved = observed[Direction.NORTH.ordinal()]
                || observed[Direction.SOUTH.ordinal()];
        // Interior air: shell on both sides along two axes and on at least one side along the third.
        boolean authorized = (xBracketed && yBracketed && zObserved)
                || (xBracketed && zBracketed && yObserved)
                || (yBracketed && zBracketed && xObserved);
        // Exhaustion is checked before authorization. A cell with shell hits to the west, east,
        // down, up and north but a south probe that used all 64 cells returns budgetExhausted(5).
        // If the south probe instead left the bounds, the same cell would be authorized with
        // evidence 5.
        if (exhausted) {
            return CreateInteriorOwnership.budgetExhausted(evidence);
        }
        if (authorized) {
            return CreateInteriorOwnership.authorized(evidence);
        }
        return CreateInteriorOwnership.open(evidence);
    }

    /**
     * Cells fall in a half-open range from floor(min) to ceil(max); minX 0.5 and maxX 3.2 admit x
     * from 0 through 3.
     */
    private boolean containsCell(BlockPos pos) {
        return pos.getX() >= Math.floor(ownershipBounds.minX)
                && pos.getX() < Math.ceil(ownershipBounds.maxX)
                && pos.getY() >= Math.floor(ownershipBounds.minY)
                && pos.getY() < Math.ceil(ownershipBounds.maxY)
                && pos.getZ() >= Math.floor(ownershipBounds.minZ)
                && pos.getZ() < Math.ceil(ownershipBounds.maxZ);
    }
}
