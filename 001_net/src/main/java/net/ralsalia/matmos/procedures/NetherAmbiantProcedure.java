/*
 * Plays Nether sounds a short way around the given point while the entity's NetherSettings flag is
 * on and its persistent World_Type number is 2. Each call plays the Nether ambience, a moan or
 * nothing.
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
import net.ralsalia.matmos.network.MatmosTctModVariables;

/**
 * Plays the Nether's ambience and, more rarely, its moans while the player is in the Nether
 * (World_Type 2) and has NetherSettings on.
 */
public class NetherAmbiantProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).NetherSettings == true
				&& (entity.getPersistentData().m_128459_("World_Type")) == 2) {
			if (world instanceof Level _level) {
				// The moan's roll runs only when this one fails, so per call the ambience plays
				// with chance 0.5, the moan with 0.5 × 0.3 = 0.15, and nothing plays the other
				// 0.35 of the time.
				if (Math.random() < 0.5) {
					// x and z are each shifted by a draw bounded by -10 and 10, while y is kept.
					_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:biome.nether.ambiant")), SoundSource.AMBIENT, 2, 1, false);
				} else if (Math.random() < 0.3) {
					_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:biome.nether.moan")), SoundSource.AMBIENT, 1.5f, 1, false);
				}
			}
		}
	}
}
