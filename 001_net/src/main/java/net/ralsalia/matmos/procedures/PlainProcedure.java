package net.ralsalia.matmos.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Plays plains ambience, birds by day and crickets by night, from the flags set by
 * EnvironmentDetectorProcedure.
 */
public class PlainProcedure {
	/**
	 * A null entity returns at once. Every flag read below must already be on the entity's
	 * persistent data, or the biome check never gets a say.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The same calm, open, temperate surface the Forest flag asks for, in the overworld and in a
		// plains biome.
		if ((entity.getPersistentData().m_128459_("Wind")) == 1 && entity.getPersistentData().m_128471_("Biome_Temper") && !(entity.getPersistentData().m_128471_("is_covered"))
				&& entity.getPersistentData().m_128471_("Surface") && (entity.getPersistentData().m_128459_("World_Type")) == 1
				&& (world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("plains")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("sunflower_plains")))) {
			// Day is the first 13000 ticks of each 24000-tick day.
			if (world.m_8044_() % 24000 <= 13000) {
				// Tick 13000 itself still counts as day, and a day time of 25000 leaves 1000,
				// which is day again. Either branch plays at most one sound, on 60% of calls.
				if (Math.random() < 0.6) {
					if (world instanceof Level _level) {
						// Birds play at volume 3, louder than the night's crickets at 2.
						_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:biome.plain.day.bird")), SoundSource.AMBIENT, 3, 1, false);
					}
				}
			} else {
				if (Math.random() < 0.6) {
					if (world instanceof Level _level) {
						// Crickets take the same 60% chance and the same offsets as the birds, at
						// volume 2.
						_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:biome.plain.night.cricket")), SoundSource.AMBIENT, 2, 1, false);
					}
				}
			}
		}
	}
}
