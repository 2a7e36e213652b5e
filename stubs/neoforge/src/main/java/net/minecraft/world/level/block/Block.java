// Stand-in for the game's Block: a block type with its collision shape, sound type, fluid and states.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    private final VoxelShape shape;
    private final SoundType soundType;
    private final Fluid fluid;
    private final boolean air;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    /** A block of this shape and sound; water-filled when fluid is water, air when shape is empty and air is set. */
    public Block(VoxelShape shape, SoundType soundType, Fluid fluid, boolean air) {
        this.shape = shape;
        this.soundType = soundType;
        this.fluid = fluid;
        this.air = air;
        this.defaultState = state(Map.of());
    }

    public Block(VoxelShape shape, SoundType soundType) { this(shape, soundType, Fluids.EMPTY, false); }

    public static int getId(BlockState state) { return BLOCK_STATE_REGISTRY.getId(state); }

    protected final void registerDefaultState(Map<Property<?>, Comparable<?>> values) { this.defaultState = state(values); }

    /**
     * States are built and given ids lazily on first request, unlike the game's Block, which
     * builds all its states in its constructor.
     */
    private synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> {
            BlockState state = new BlockState(this, v);
            BLOCK_STATE_REGISTRY.add(state);
            return state;
        });
    }

    /** The interned state that differs from base only in property. */
    public BlockState stateWith(BlockState base, Property<?> property, Comparable<?> value) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(base.getValues());
        values.put(property, value);
        return state(values);
    }

    public BlockState defaultBlockState() { return defaultState; }

    public boolean isAir() { return air; }

    /**
     * Ignores the state; the game's blocks can vary their fluid by state, as waterlogged ones do.
     */
    public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }

    public SoundType getSoundType(BlockState state) { return soundType; }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape; }

    public boolean isSolidRender(BlockState state) { return shape == Shapes.block(); }
}
