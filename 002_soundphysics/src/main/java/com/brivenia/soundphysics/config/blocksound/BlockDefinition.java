package com.brivenia.soundphysics.config.blocksound;

import net.minecraft.network.chat.Component;

/**
 * The left side of a material file entry: a block id, a block tag or a sound type. Definitions
 * order by their config string.
 */
public abstract class BlockDefinition implements Comparable<BlockDefinition> {

    /** The key as written in the file. */
    public abstract String getConfigString();

    public abstract Component getName();

    @Override
    public int compareTo(BlockDefinition other) {
        return getConfigString().compareTo(other.getConfigString());
    }

    @Override
    public boolean equals(Object other) {
        // Equality needs the same concrete class, but compareTo ignores the class, so two kinds
        // with one config string compare as 0 yet stay unequal.
        return other != null && other.getClass() == getClass()
                && ((BlockDefinition) other).getConfigString().equals(getConfigString());
    }

    @Override
    public int hashCode() {
        // Hashing the config string alone stays consistent with equals.
        return getConfigString().hashCode();
    }

    @Override
    public String toString() {
        return getConfigString();
    }
}
