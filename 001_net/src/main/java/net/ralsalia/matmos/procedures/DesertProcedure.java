/*
 * Reads four flags from the player's persistent data and, when all of them hold, picks a day or
 * night desert sound and plays it on half the calls, at a spot shifted on x and z.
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

/**
 * Plays desert ambience by day and by night when the player is outside in a hot biome of the
 * overworld (Biome_Hot from EnvironmentDetectorProcedure).
 */
public class DesertProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (entity.getPersistentData().m_128471_("Biome_Hot") && !(entity.getPersistentData().m_128471_("is_covered")) && entity.getPersistentData().m_128471_("Surface")
				&& (entity.getPersistentData().m_128459_("World_Type")) == 1) {
			// The world's m_8044_ value modulo 24000 picks the sound: a remainder up to 13000
			// gives day, anything above gives night. Example: 30000 leaves 6000, so day; 37000
			// leaves 13000, still day.
			ResourceLocation sound = new ResourceLocation(world.m_8044_() % 24000 <= 13000 ? "matmos_tct:biome.desert.day.ambiant" : "matmos_tct:biome.desert.night.ambiant");
			// Half of the qualifying calls play nothing, which thins the ambience.
			if (Math.random() < 0.5) {
				if (world instanceof Level _level) {
					// x and z each get an offset from Mth.m_216271_ with bounds -10 and 10; y is
					// kept.
					_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
							ForgeRegistries.SOUND_EVENTS.getValue(sound), SoundSource.AMBIENT, 2, 1, false);
				}
			}
		}
	}
}
