/*
 * On client setup, hands the registered settings menu type and the GUIMatmosSettingsScreen
 * constructor to MenuScreens; the subscriber is limited to the client side.
 */
package net.ralsalia.matmos.init;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.ralsalia.matmos.client.gui.GUIMatmosSettingsScreen;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MatmosTctModScreens {
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
		// Setup events can run off the main thread in parallel, so the MenuScreens call is queued
		// with enqueueWork to run later on the main thread.
		event.enqueueWork(() -> {
			MenuScreens.m_96206_(MatmosTctModMenus.GUI_MATMOS_SETTINGS.get(), GUIMatmosSettingsScreen::new);
		});
	}
}
