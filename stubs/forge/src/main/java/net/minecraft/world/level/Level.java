// Stand-in for the game's Level: a map of block positions to block states (air elsewhere) with one
// biome, weather and time, on the server or the client side. Sounds that reach a listener are kept in
// the order they were played. A client level can view a server level's blocks and weather (the game
// sends them over; here they are shared).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

public class Level implements LevelAccessor {
	private static final ResourceLocation DIMENSION = new ResourceLocation("dimension");
	public static final ResourceKey<Level> f_46428_ = ResourceKey.create(DIMENSION, new ResourceLocation("overworld"));
	public static final ResourceKey<Level> f_46429_ = ResourceKey.create(DIMENSION, new ResourceLocation("the_nether"));
	public static final ResourceKey<Level> f_46430_ = ResourceKey.create(DIMENSION, new ResourceLocation("the_end"));
	public static final int MIN_Y = -64;

	/** A sound played to a listener: its id, position, volume and pitch. */
	public record PlayedSound(ResourceLocation sound, double x, double y, double z, float volume, float pitch) {
	}

	private final ResourceKey<Level> dimension;
	private final boolean clientSide;
	private final Holder<Biome> biome;
	private final Map<BlockPos, BlockState> blocks;
	private final LevelData levelData;
	public final List<PlayedSound> sounds = new ArrayList<>();

	public Level(ResourceKey<Level> dimension, Holder<Biome> biome, boolean clientSide) {
		this(dimension, biome, clientSide, new HashMap<>(), new LevelData());
	}

	private Level(ResourceKey<Level> dimension, Holder<Biome> biome, boolean clientSide, Map<BlockPos, BlockState> blocks, LevelData levelData) {
		this.dimension = dimension;
		this.biome = biome;
		this.clientSide = clientSide;
		this.blocks = blocks;
		this.levelData = levelData;
	}

	/** The client's view of this server level: same blocks, biome, weather and time. */
	public Level clientView() {
		return new Level(dimension, biome, true, blocks, levelData);
	}

	public void setBlock(BlockPos pos, BlockState state) {
		if (state.m_60734_() == Blocks.AIR)
			blocks.remove(pos);
		else
			blocks.put(pos, state);
	}

	@Override
	public BlockState m_8055_(BlockPos pos) {
		return blocks.getOrDefault(pos, Blocks.AIR.m_49966_());
	}

	@Override
	public Holder<Biome> m_204166_(BlockPos pos) {
		return biome;
	}

	/** One above the highest block the heightmap type counts in the column, or the bottom of the world. */
	@Override
	public int m_6924_(Heightmap.Types type, int x, int z) {
		int top = MIN_Y;
		for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
			BlockPos p = e.getKey();
			if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() + 1 > top && type.counts(e.getValue()))
				top = p.m_123342_() + 1;
		}
		return top;
	}

	@Override
	public boolean m_46861_(BlockPos pos) {
		return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
	}

	/** Sky light only: full where the sky is seen, dark elsewhere (no light sources here). */
	@Override
	public int m_46803_(BlockPos pos) {
		return m_46861_(pos) ? 15 : 0;
	}

	@Override
	public LevelData m_6106_() {
		return levelData;
	}

	@Override
	public long m_8044_() {
		return levelData.dayTime;
	}

	public ResourceKey<Level> m_46472_() {
		return dimension;
	}

	public boolean m_5776_() {
		return clientSide;
	}

	/** On the server the sound goes to the players nearby; on the client it plays for the local listener. */
	public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
		// Recorded on either side whatever the player; the game's server skips that player and its
		// client plays only for the local player.
		sounds.add(new PlayedSound(Objects.requireNonNull(sound, "sound event").m_11660_(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, volume, pitch));
	}

	/** Plays for the local listener only, so a server level plays nothing. */
	public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
		Objects.requireNonNull(sound, "sound event");
		if (clientSide)
			sounds.add(new PlayedSound(sound.m_11660_(), x, y, z, volume, pitch));
	}
}
