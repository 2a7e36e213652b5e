/*
 * Flips the player's WaterSettings flag and syncs the capability after the write. If the
 * capability is absent, the read falls back to a fresh PlayerVariables, but ifPresent writes
 * nothing, so the call has no effect.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.world.entity.Entity;
import net.ralsalia.matmos.network.MatmosTctModVariables;

public class WaterSettingsProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).WaterSettings == true) {
			{
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.WaterSettings = false;
					capability.syncPlayerVariables(entity);
				});
			}
		} else {
			{
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.WaterSettings = true;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
