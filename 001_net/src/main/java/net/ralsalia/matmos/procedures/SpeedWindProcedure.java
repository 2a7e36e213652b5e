package net.ralsalia.matmos.procedures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;
import net.ralsalia.matmos.network.MatmosTctModVariables;

/**
 * Plays the rush of air around a player moving fast (falling or flying), louder the faster, while
 * WindSettings is on.
 */
public class SpeedWindProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Speed in blocks per tick; sprinting stays below 0.6, a long fall or a glide goes above.
		double speed = entity.m_20184_().m_82553_();
		// The threshold is strict: a speed of exactly 0.6 stays silent.
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).WindSettings == true && speed > 0.6) {
			if (world instanceof Level _level) {
				// The volume is the speed itself, capped at 2. A speed of 0.9 plays at 0.9, and
				// 3.0 plays at 2. Unlike the biome sounds, it plays at the player's own position.
				_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("matmos_tct:player.speedwind")), SoundSource.AMBIENT, (float) Math.min(speed, 2), 1, false);
			}
		}
	}
}
