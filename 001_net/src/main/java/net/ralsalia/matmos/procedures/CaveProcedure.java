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
 * Plays cave ambience from the "Cave" level set by EnvironmentDetectorProcedure: 1 (a dark covered
 * place above y 0) gives the cave sound, 2 (at or below y 0) the darker one. Only in the overworld
 * and while CaveSettings is on.
 */
public class CaveProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Without an entity nothing plays.
		if (entity == null)
			return;
		// About 7 in 10 calls pass this check when the setting is on and World_Type is 1.
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).CaveSettings == true
				&& (entity.getPersistentData().m_128459_("World_Type")) == 1 && Math.random() < 0.7) {
			// Cave values other than 1 and 2 play nothing.
			if ((entity.getPersistentData().m_128459_("Cave")) == 1) {
				if (world instanceof Level _level) {
					// The x and z of the sound are shifted from the player's position, and y is
					// unchanged.
					_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:cave.ambiant")), SoundSource.AMBIENT, 2, 1, false);
				}
			} else if ((entity.getPersistentData().m_128459_("Cave")) == 2) {
				if (world instanceof Level _level) {
					_level.m_7785_(x + Mth.m_216271_(RandomSource.m_216327_(), -10, 10), y, z + Mth.m_216271_(RandomSource.m_216327_(), -10, 10),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:cave.darkambiant")), SoundSource.AMBIENT, 2, 0.8f, false);
				}
			}
		}
	}
}
