/*
 * Flips the player's InventorySettings flag stored in the variables capability and syncs the new
 * value for that entity.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.world.entity.Entity;
import net.ralsalia.matmos.network.MatmosTctModVariables;

public class InventorySettingsProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The test reads through orElse with a fresh PlayerVariables, but both writes use
		// ifPresent. An entity without the capability is left unchanged and nothing is synced.
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).InventorySettings) {
			entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.InventorySettings = false;
				// The sync runs after the assignment so that it carries the new value.
				capability.syncPlayerVariables(entity);
			});
		} else {
			entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.InventorySettings = true;
				capability.syncPlayerVariables(entity);
			});
		}
	}
}
