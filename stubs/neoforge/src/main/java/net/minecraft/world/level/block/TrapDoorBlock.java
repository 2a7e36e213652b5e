// Stand-in for the game's TrapDoorBlock: a thin slab at the block's bottom when shut, standing on its north side when open.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    private static final VoxelShape SHUT = Shapes.box(0, 0, 0, 1, 3 / 16.0, 1);
    private static final VoxelShape RAISED = Shapes.box(0, 0, 0, 1, 1, 3 / 16.0);

    public TrapDoorBlock(SoundType soundType) {
        super(SHUT, soundType);
        registerDefaultState(Map.of(OPEN, false));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(OPEN) ? RAISED : SHUT;
    }

    @Override
    public boolean isSolidRender(BlockState state) { return false; }
}
