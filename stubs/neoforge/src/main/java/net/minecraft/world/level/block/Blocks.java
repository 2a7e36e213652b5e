// Stand-in for the game's Blocks: a few registered blocks (air, stone, planks, wool, glass, leaves, water, a door).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Shapes.empty(), SoundType.EMPTY, Fluids.EMPTY, true));
    public static final Block STONE = register("stone", new Block(Shapes.block(), SoundType.STONE));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Shapes.block(), SoundType.WOOD));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Shapes.block(), SoundType.WOOL));
    public static final Block GLASS = register("glass", new Block(Shapes.block(), SoundType.GLASS));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Shapes.block(), SoundType.GRASS));
    public static final Block WATER = register("water", new Block(Shapes.empty(), SoundType.EMPTY, Fluids.WATER, false));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(SoundType.WOOD));

    static {
        // Binds the leaves tag in code; the game fills block tags from data packs when they load.
        BuiltInRegistries.BLOCK.bindTag(BlockTags.LEAVES, OAK_LEAVES);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
