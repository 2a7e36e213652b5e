/*
 * Checks flags in the player's persistent data and the biome at x, y, z, then plays the jungle day
 * or night sound on three calls in five, at a spot shifted on x and z.
 */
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
 * Plays jungle ambience by day and by night when the player is outside in a jungle biome.
 */
public class JungleProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Besides the flags, the biome at the position must match one of three jungle names. The
		// names carry no namespace, so ResourceLocation puts them under minecraft.
		if (entity.getPersistentData().m_128471_("Biome_Temper") && !(entity.getPersistentData().m_128471_("is_covered")) && entity.getPersistentData().m_128471_("Surface")
				&& (entity.getPersistentData().m_128459_("World_Type")) == 1
				&& (world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("jungle")) || world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("sparse_jungle"))
						|| world.m_204166_(new BlockPos(x, y, z)).m_203373_(new ResourceLocation("bamboo_jungle")))) {
			// The day or night rule matches the desert one: a remainder up to 13000 of m_8044_
			// modulo 24000 is day, so 24500 gives day and 38000 gives night.
			ResourceLocation sound = new ResourceLocation(world.m_8044_() % 24000 <= 13000 ? "matmos_tct:biome.jungle.day.ambiant" : "matmos_tct:biome.jungle.night.ambiant");
			// Sixty percent of the qualifying calls play.
			if (Math.random() < 0.6) {
				if (world instanceof Level _level) {
					// Same offsets as the desert sound, from Mth.m_216271_ with bounds -10 and 10
					// on x and z; only the third number, 3 here against 2 there, differs.
					_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
							ForgeRegistries.SOUND_EVENTS.getValue(sound), SoundSource.AMBIENT, 3, 1, false);
				}
			}
		}
	}
}
