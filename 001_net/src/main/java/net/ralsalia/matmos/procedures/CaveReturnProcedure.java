/*
 * Returns the player's CaveSettings flag as the text "true" or "false", gives the default record's
 * "true" when the capability is absent, and gives an empty string for a null entity.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.world.entity.Entity;
import net.ralsalia.matmos.network.MatmosTctModVariables;

public class CaveReturnProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		return "" + (entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).CaveSettings;
	}
}
