/*
 * Flips the player's CaveSettings flag and pushes the changed record to that player's client.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.world.entity.Entity;
import net.ralsalia.matmos.network.MatmosTctModVariables;

public class CaveSettingsProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Without the capability the read falls back to the default true, but ifPresent then does
		// nothing, so no flag changes and nothing is sent.
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).CaveSettings) {
			{
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.CaveSettings = false;
					capability.syncPlayerVariables(entity);
				});
			}
		} else {
			{
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.CaveSettings = true;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
