package com.brivenia.soundphysics.longrange;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Identity of a stationary Create whistle: its dimension and block position. Keys order by
 * dimension, then packed position, and the string form "dimension@x,y,z" is deterministic, so
 * both give a stable order for ties.
 */
public record StationaryWhistleKey(ResourceLocation dimension, BlockPos position)
        implements Comparable<StationaryWhistleKey> {
    public StationaryWhistleKey {
        Objects.requireNonNull(dimension, "dimension");
        // immutable() keeps a later change to a mutable BlockPos from altering this key's
        // equality, hash or order.
        position = Objects.requireNonNull(position, "position").immutable();
    }

    @Override
    public int compareTo(StationaryWhistleKey other) {
        int byDimension = dimension.compareTo(other.dimension);
        // Within a dimension, the order follows BlockPos.asLong's packed value, not x, then y,
        // then z.
        return byDimension != 0 ? byDimension : Long.compare(position.asLong(), other.position.asLong());
    }

    @Override
    public String toString() {
        return dimension + "@" + position.getX() + "," + position.getY() + "," + position.getZ();
    }
}
