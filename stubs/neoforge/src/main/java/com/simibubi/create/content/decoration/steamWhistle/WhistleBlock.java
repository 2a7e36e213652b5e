// Stand-in for the Create mod's WhistleBlock: a steam whistle of a size, standing on the block below
// or hung on a wall (then attached to the block behind its facing), sounding while powered.
package com.simibubi.create.content.decoration.steamWhistle;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class WhistleBlock extends Block {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final BooleanProperty WALL = BooleanProperty.create("wall");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final EnumProperty<WhistleSize> SIZE = EnumProperty.create("size", WhistleSize.class);

    public enum WhistleSize {
        SMALL, MEDIUM, LARGE
    }

    public WhistleBlock() {
        super(Shapes.block(), SoundType.METAL);
        registerDefaultState(Map.of(FACING, Direction.NORTH, WALL, false, POWERED, false, SIZE, WhistleSize.MEDIUM));
    }

    public static Direction getAttachedDirection(BlockState state) {
        return state.getValue(WALL) ? state.getValue(FACING).getOpposite() : Direction.DOWN;
    }
}
