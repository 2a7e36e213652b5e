/*
 * On each player login, copies six boolean settings from MatmosConfigConfiguration into the
 * player's PLAYER_VARIABLES_CAPABILITY, but only while its SetConfigFiles flag is still false. The
 * flag is set to true before the copies, so later logins leave the stored values alone, and
 * changes made afterwards, such as through the Wind or Water settings toggles, survive
 * reconnecting. Each write is followed by its own syncPlayerVariables call, giving seven syncs on
 * a first login.
 */
package net.ralsalia.matmos.procedures;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.ralsalia.matmos.configuration.MatmosConfigConfiguration;
import net.ralsalia.matmos.network.MatmosTctModVariables;

@Mod.EventBusSubscriber
public class SetConfigProcedure {
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		execute(event, event.getEntity());
	}

	/**
	 * Entry point for callers without an event; the private overload never reads the event, so
	 * both paths behave the same.
	 */
	public static void execute(Entity entity) {
		execute(null, entity);
	}

	private static void execute(@Nullable Event event, Entity entity) {
		if (entity == null)
			return;
		// When the capability is absent, orElse supplies a fresh PlayerVariables only for this
		// check, and every ifPresent below then does nothing, so no value is written.
		if ((entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new MatmosTctModVariables.PlayerVariables())).SetConfigFiles == false) {
			{
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.SetConfigFiles = true;
					capability.syncPlayerVariables(entity);
				});
			}
			{
				// Each block reads its config value into a local first, so the lambda captures a
				// plain boolean.
				boolean _setval = MatmosConfigConfiguration.MUSIC.get();
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.MusicSettings = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
			{
				boolean _setval = MatmosConfigConfiguration.WIND.get();
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.WindSettings = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
			{
				boolean _setval = MatmosConfigConfiguration.INVENTORY.get();
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.InventorySettings = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
			{
				boolean _setval = MatmosConfigConfiguration.CAVE.get();
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.CaveSettings = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
			{
				boolean _setval = MatmosConfigConfiguration.NETHER.get();
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.NetherSettings = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
			{
				boolean _setval = MatmosConfigConfiguration.WATER.get();
				entity.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.WaterSettings = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
