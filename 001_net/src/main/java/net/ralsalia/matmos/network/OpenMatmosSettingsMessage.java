/*
 * A message with no payload: buffer writes nothing and the buffer constructor reads nothing, so
 * its arrival alone is the signal. handler queues work that opens GUIMatmosSettingsMenu for the
 * sender through NetworkHooks.openScreen. The menu is given the sender's position as a BlockPos.
 * registerMessage adds the class to the mod's channel at common setup.
 */
package net.ralsalia.matmos.network;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.ralsalia.matmos.MatmosTctMod;
import net.ralsalia.matmos.world.inventory.GUIMatmosSettingsMenu;

/**
 * Sent when the settings key is pressed; the server opens the settings menu for the sender, and
 * the client then shows its screen.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class OpenMatmosSettingsMessage {
	public OpenMatmosSettingsMessage() {
	}

	public OpenMatmosSettingsMessage(FriendlyByteBuf buffer) {
	}

	public static void buffer(OpenMatmosSettingsMessage message, FriendlyByteBuf buffer) {
	}

	public static void handler(OpenMatmosSettingsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// enqueueWork moves the opening from the network thread onto the main thread, where game
		// state may be touched.
		context.enqueueWork(() -> {
			ServerPlayer entity = context.getSender();
			// openScreen writes the BlockPos into the packet that opens the screen, so the client
			// side of the menu receives the player's block position.
			NetworkHooks.openScreen(entity, new MenuProvider() {
				@Override
				public Component m_5446_() {
					return Component.m_237113_("GUIMatmosSettings");
				}

				@Override
				public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
					// A new menu is built for each opening from the window id and inventory.
					return new GUIMatmosSettingsMenu(id, inventory, null);
				}
			}, new BlockPos(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));
		});
		// The packet counts as handled at once; the queued work runs later.
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// The id it gets is whatever the shared counter holds when this setup event reaches it.
		MatmosTctMod.addNetworkMessage(OpenMatmosSettingsMessage.class, OpenMatmosSettingsMessage::buffer, OpenMatmosSettingsMessage::new, OpenMatmosSettingsMessage::handler);
	}
}
