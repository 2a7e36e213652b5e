package net.ralsalia.matmos.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.ralsalia.matmos.MatmosTctMod;
import net.ralsalia.matmos.procedures.CaveSettingsProcedure;
import net.ralsalia.matmos.procedures.InventorySettingsProcedure;
import net.ralsalia.matmos.procedures.MatmosWebProcedure;
import net.ralsalia.matmos.procedures.MusicSettingsProcedure;
import net.ralsalia.matmos.procedures.NetherSettingsProcedure;
import net.ralsalia.matmos.procedures.WaterSettingsProcedure;
import net.ralsalia.matmos.procedures.WindSettingsProcedure;

/**
 * Sent by the settings screen when one of its buttons is pressed; the server runs the same action
 * for the sender.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class GUIMatmosSettingsButtonMessage {
	/**
	 * Written and read as four ints, 16 bytes in this order.
	 */
	private final int buttonID, x, y, z;

	public GUIMatmosSettingsButtonMessage(FriendlyByteBuf buffer) {
		// The read order must match the write order in buffer exactly.
		this.buttonID = buffer.readInt();
		this.x = buffer.readInt();
		this.y = buffer.readInt();
		this.z = buffer.readInt();
	}

	public GUIMatmosSettingsButtonMessage(int buttonID, int x, int y, int z) {
		this.buttonID = buttonID;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static void buffer(GUIMatmosSettingsButtonMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}

	public static void handler(GUIMatmosSettingsButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The action runs as enqueued work, not in the network handler itself. The sender is the
		// player who sent the message.
		context.enqueueWork(() -> handleButtonAction(context.getSender(), message.buttonID, message.x, message.y, message.z));
		// Marked handled straight away, before the queued work runs.
		context.setPacketHandled(true);
	}

	/**
	 * The ids follow the screen: 0 Music, 1 Cave, 2 Nether, 3 Water, 4 Wind and 5 Inventory toggle
	 * their setting; 8 opens the mod's page.
	 */
	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		// Independent checks: ids other than 0 to 5 and 8 do nothing here.
		if (buttonID == 0) {
			MusicSettingsProcedure.execute(entity);
		}
		if (buttonID == 1) {
			CaveSettingsProcedure.execute(entity);
		}
		if (buttonID == 2) {
			NetherSettingsProcedure.execute(entity);
		}
		if (buttonID == 3) {
			WaterSettingsProcedure.execute(entity);
		}
		if (buttonID == 4) {
			WindSettingsProcedure.execute(entity);
		}
		if (buttonID == 5) {
			InventorySettingsProcedure.execute(entity);
		}
		// The screen runs this on the client as well as sending it, so the page opens only there.
		if (buttonID == 8 && entity.f_19853_.m_5776_()) {
			MatmosWebProcedure.execute();
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// The id is taken at common setup from the shared counter, so this registration's order
		// against other messages matters.
		MatmosTctMod.addNetworkMessage(GUIMatmosSettingsButtonMessage.class, GUIMatmosSettingsButtonMessage::buffer, GUIMatmosSettingsButtonMessage::new,
				GUIMatmosSettingsButtonMessage::handler);
	}
}
