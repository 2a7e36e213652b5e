// Stand-in for the game's Level: blocks kept in 16x16 chunks of 16-high sections (air elsewhere),
// a dimension key and a game clock.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minBuildHeight;
    private final int height;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    public Level(ResourceKey<Level> dimension, boolean clientSide, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return clientSide; }

    @Override
    public int getMinBuildHeight() { return minBuildHeight; }

    @Override
    public int getHeight() { return height; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    /** Plains everywhere. */
    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(RegistryAccess.PLAINS); }

    /** Advances the clocks by one tick. */
    public void tick() {
        gameTime++;
        dayTime++;
    }

    /** The chunk at these chunk coordinates, created empty when it does not exist yet. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean hasChunk(int chunkX, int chunkZ) { return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ)); }

    public boolean isLoaded(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Places a state; returns false outside the build height. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        // Flags are ignored here, unlike the game, which uses them for neighbour updates and
        // client sync. A block entity stored at the position also stays when its block is
        // replaced.
        getChunkAt(pos).setBlockState(pos, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Whether nothing but air lies above the position. */
    public boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) == 15; }

    /** Sky light 15 where nothing but air is above the position, else 0; block light 0. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return 0;
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return 0;
        }
        return 15;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Binds the block entity to this level at its position. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** A sound heard only by this side's own listener; a server level has none. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
