package com.brivenia.soundphysics.config.blocksound;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** One block, by id, e.g. "minecraft:stone". */
public class BlockIdDefinition extends BlockDefinition {

    /**
     * Written back to the file by getConfigString as "namespace:path", which loadBlockDefinition
     * reads back as this block id.
     */
    private final ResourceLocation id;

    public BlockIdDefinition(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String getConfigString() {
        return id.toString();
    }

    @Override
    public Component getName() {
        return Component.literal(id.toString());
    }
}
