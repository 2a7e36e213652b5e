/*
 * Flips the player's MusicSettings flag stored in the variables capability and syncs the new value
 * for that entity.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.world.entity.Entity;
import net.ralsalia.matmos.network.MatmosTctModVariables;

public class MusicSettingsProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The read falls back to a fresh PlayerVariables, but the writes use ifPresent. Without
		// the capability nothing is changed or synced.
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).MusicSettings) {
			entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.MusicSettings = false;
				capability.syncPlayerVariables(entity);
			});
		} else {
			entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.MusicSettings = true;
				// The assignment comes first so the sync sends the updated flag.
				capability.syncPlayerVariables(entity);
			});
		}
	}
}
