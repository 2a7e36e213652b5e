package net.ralsalia.matmos.procedures;

import net.minecraft.world.entity.Entity;
import net.ralsalia.matmos.network.MatmosTctModVariables;

/**
 * Toggles NetherSettings and syncs the change.
 */
public class NetherSettingsProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The read falls back to defaults, but ifPresent writes only when the capability exists,
		// so without it nothing changes.
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).NetherSettings) {
			boolean _setval = false;
			entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.NetherSettings = _setval;
				capability.syncPlayerVariables(entity);
			});
		} else {
			boolean _setval = true;
			entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.NetherSettings = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
	}
}
