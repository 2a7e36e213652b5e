/*
 * Plays a forest sound near the entity while the Forest flag set by EnvironmentDetectorProcedure
 * is true: a bird sound by day and an ambient one by night, each gated by a random chance on every
 * call.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class ForestProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity.getPersistentData().m_128471_("Forest")) {
			// Day covers the first 13000 ticks of each 24000-tick day. Any other value, including a
			// negative one, uses the night sound.
			if (world.m_8044_() % 24000 >= 0 && world.m_8044_() % 24000 <= 13000) {
				// Roughly 60 percent of daytime calls play a sound, against 10 percent at night.
				if (Math.random() < 0.6) {
					if (world instanceof Level _level) {
						// The sound is placed at the entity's y, with x and z each shifted by a
						// random whole number drawn with bounds -10 and 10. Nothing plays unless
						// world is a Level.
						_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(("matmos_tct:biome.forest.day.bird"))), SoundSource.AMBIENT, 3,
								1, false);
					}
				}
			} else {
				if (Math.random() < 0.1) {
					if (world instanceof Level _level) {
						_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
								ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(("matmos_tct:biome.forest.night.ambiant"))), SoundSource.AMBIENT, 3,
								1, false);
					}
				}
			}
		}
	}
}
