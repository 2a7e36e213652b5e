package com.brivenia.soundphysics.config.blocksound;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Every block of a tag, written "#namespace:path". */
public class BlockTagDefinition extends BlockDefinition {

    private final TagKey<Block> blockTag;

    public BlockTagDefinition(TagKey<Block> blockTag) {
        this.blockTag = blockTag;
    }

    public TagKey<Block> getBlockTag() {
        return blockTag;
    }

    /**
     * The leading "#" is what makes loadBlockDefinition read this key back as a tag rather than as
     * a block id.
     */
    @Override
    public String getConfigString() {
        return "#" + blockTag.location();
    }

    @Override
    public Component getName() {
        return Component.literal("#" + blockTag.location());
    }
}
