package net.ralsalia.matmos.init;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.ralsalia.matmos.MatmosTctMod;
import net.ralsalia.matmos.network.OpenMatmosSettingsMessage;

/**
 * Client only: the key that opens the settings screen.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MatmosTctModKeyMappings {
	// 77 is the GLFW code for M.
	public static final KeyMapping OPEN_MATMOS_SETTINGS = new KeyMapping("key.matmos_tct.open_matmos_settings", 77, "key.categories.misc");

	/**
	 * Registered on the mod bus; the key exists in the controls only after this event.
	 */
	@SubscribeEvent
	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(OPEN_MATMOS_SETTINGS);
	}

	/**
	 * No bus is given, so this listens on the default event bus, where client ticks are posted.
	 */
	@Mod.EventBusSubscriber(value = Dist.CLIENT)
	public static class KeyEventListener {
		@SubscribeEvent
		public static void onClientTick(TickEvent.ClientTickEvent event) {
			// Each press asks the server to open the menu; the server answers with the screen.
			if (event.phase == TickEvent.Phase.END) {
				while (OPEN_MATMOS_SETTINGS.m_90859_())
					MatmosTctMod.PACKET_HANDLER.sendToServer(new OpenMatmosSettingsMessage());
			}
		}
	}
}
