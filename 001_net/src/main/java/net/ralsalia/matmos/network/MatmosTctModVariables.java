/*
 * Keeps a per-player record of music flags, sound settings, volumes, a timer and an item, attaches
 * it to each real player as a saved capability, and mirrors it to that player's client. Common
 * setup registers PlayerVariablesSyncMessage with its encoder, decoder and handler, and the
 * capability type is registered in its own event. The server pushes the whole record after login,
 * respawn and dimension change, and whenever a caller changes a field and then calls
 * syncPlayerVariables. On a player clone the fields are copied from the old entity to the new one,
 * and writeNBT and readNBT carry the record to and from the save.
 */
package net.ralsalia.matmos.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.ralsalia.matmos.MatmosTctMod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class MatmosTctModVariables {
	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		// Registering here ties the message's wire format to buffer and to the FriendlyByteBuf
		// constructor, so those two must always change together.
		MatmosTctMod.addNetworkMessage(PlayerVariablesSyncMessage.class, PlayerVariablesSyncMessage::buffer, PlayerVariablesSyncMessage::new, PlayerVariablesSyncMessage::handler);
	}

	@SubscribeEvent
	public static void init(RegisterCapabilitiesEvent event) {
		event.register(PlayerVariables.class);
	}

	@Mod.EventBusSubscriber
	public static class EventBusVariableHandlers {
		@SubscribeEvent
		public static void onPlayerLoggedInSyncPlayerVariables(PlayerEvent.PlayerLoggedInEvent event) {
			// When the player lacks the capability, orElse yields a fresh record, so the client
			// receives the defaults (settings true, volumes 1) rather than nothing.
			if (!event.getEntity().f_19853_.m_5776_())
				event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()).syncPlayerVariables(event.getEntity());
		}

		@SubscribeEvent
		public static void onPlayerRespawnedSyncPlayerVariables(PlayerEvent.PlayerRespawnEvent event) {
			if (!event.getEntity().f_19853_.m_5776_())
				event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()).syncPlayerVariables(event.getEntity());
		}

		@SubscribeEvent
		public static void onPlayerChangedDimensionSyncPlayerVariables(PlayerEvent.PlayerChangedDimensionEvent event) {
			if (!event.getEntity().f_19853_.m_5776_())
				event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()).syncPlayerVariables(event.getEntity());
		}

		/**
		 * Fields are copied one by one, so a field added to PlayerVariables stays at its default
		 * on the new player unless it is also added here.
		 */
		@SubscribeEvent
		public static void clonePlayer(PlayerEvent.Clone event) {
			event.getOriginal().revive();
			// If the old entity yields no capability, orElse supplies a default record and the new
			// player takes the defaults; if the new entity has none, the copies land in a
			// throwaway object.
			PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
			PlayerVariables clone = event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
			clone.DesertMusic = original.DesertMusic;
			clone.JungleMusic = original.JungleMusic;
			clone.DesertVillageMusic = original.DesertVillageMusic;
			clone.NetherMusic = original.NetherMusic;
			clone.EndMusic = original.EndMusic;
			clone.BadlandsMusic = original.BadlandsMusic;
			clone.MusicSettings = original.MusicSettings;
			clone.WindSettings = original.WindSettings;
			clone.InventorySettings = original.InventorySettings;
			clone.CaveSettings = original.CaveSettings;
			clone.NetherSettings = original.NetherSettings;
			clone.WaterSettings = original.WaterSettings;
			clone.AmbiantVolume = original.AmbiantVolume;
			clone.PlayerVolume = original.PlayerVolume;
			clone.SetConfigFiles = original.SetConfigFiles;
			// PlayerTimer and MainItem carry over only when the clone is not from a death, so
			// after dying the new player keeps its fresh values, 0 and ItemStack.f_41583_;
			// MainItem is shared by reference, not copied.
			if (!event.isWasDeath()) {
				clone.PlayerTimer = original.PlayerTimer;
				clone.MainItem = original.MainItem;
			}
		}
	}

	/**
	 * getCapability compares against this single static instance by identity, so it is the key
	 * every caller must pass.
	 */
	public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
	});
	/**
	 * One provider per attached player owns that player's record; getCapability, serializeNBT and
	 * deserializeNBT all act on the same instance.
	 */
	@Mod.EventBusSubscriber
	private static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
		@SubscribeEvent
		public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
			// Only real players get the record; FakePlayer instances and every other entity get
			// none, so lookups on them fall back to the callers' orElse default.
			if (event.getObject() instanceof Player && !(event.getObject() instanceof FakePlayer))
				event.addCapability(new ResourceLocation("matmos_tct", "player_variables"), new PlayerVariablesProvider());
		}

		private final PlayerVariables playerVariables = new PlayerVariables();
		/**
		 * The optional wraps the same field, so every lookup returns the very record that
		 * serializeNBT writes and deserializeNBT fills.
		 */
		private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

		@Override
		public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
			// The side argument is ignored; any other capability type gets an empty optional.
			return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
		}

		@Override
		public Tag serializeNBT() {
			return playerVariables.writeNBT();
		}

		@Override
		public void deserializeNBT(Tag nbt) {
			playerVariables.readNBT(nbt);
		}
	}

	/**
	 * Plain mutable record; the defaults here are what a new player, and every orElse fallback,
	 * sees: six music flags false, six settings flags true, both volumes 1, timer 0, MainItem
	 * ItemStack.f_41583_, SetConfigFiles false.
	 */
	public static class PlayerVariables {
		public boolean DesertMusic = false;
		public boolean JungleMusic = false;
		public boolean DesertVillageMusic = false;
		public boolean NetherMusic = false;
		public boolean EndMusic = false;
		public boolean BadlandsMusic = false;
		public boolean MusicSettings = true;
		public boolean WindSettings = true;
		public boolean InventorySettings = true;
		public boolean CaveSettings = true;
		public boolean NetherSettings = true;
		public boolean WaterSettings = true;
		public double AmbiantVolume = 1;
		public double PlayerVolume = 1;
		public double PlayerTimer = 0;
		public ItemStack MainItem = ItemStack.f_41583_;
		public boolean SetConfigFiles = false;

		/**
		 * Sends this record only to the player it belongs to; for any entity that is not a
		 * ServerPlayer it does nothing.
		 */
		public void syncPlayerVariables(Entity entity) {
			if (entity instanceof ServerPlayer serverPlayer)
				MatmosTctMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new PlayerVariablesSyncMessage(this));
		}

		/**
		 * Each field is stored under a key equal to its name, with MainItem as a nested compound;
		 * readNBT reads the same keys, so renaming a key in only one place loses that field on
		 * load.
		 */
		public Tag writeNBT() {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128379_("DesertMusic", DesertMusic);
			nbt.m_128379_("JungleMusic", JungleMusic);
			nbt.m_128379_("DesertVillageMusic", DesertVillageMusic);
			nbt.m_128379_("NetherMusic", NetherMusic);
			nbt.m_128379_("EndMusic", EndMusic);
			nbt.m_128379_("BadlandsMusic", BadlandsMusic);
			nbt.m_128379_("MusicSettings", MusicSettings);
			nbt.m_128379_("WindSettings", WindSettings);
			nbt.m_128379_("InventorySettings", InventorySettings);
			nbt.m_128379_("CaveSettings", CaveSettings);
			nbt.m_128379_("NetherSettings", NetherSettings);
			nbt.m_128379_("WaterSettings", WaterSettings);
			nbt.m_128347_("AmbiantVolume", AmbiantVolume);
			nbt.m_128347_("PlayerVolume", PlayerVolume);
			nbt.m_128347_("PlayerTimer", PlayerTimer);
			nbt.m_128365_("MainItem", MainItem.m_41739_(new CompoundTag()));
			nbt.m_128379_("SetConfigFiles", SetConfigFiles);
			return nbt;
		}

		public void readNBT(Tag tag) {
			// The cast throws ClassCastException if anything other than a CompoundTag is passed.
			CompoundTag nbt = (CompoundTag) tag;
			DesertMusic = nbt.m_128471_("DesertMusic");
			JungleMusic = nbt.m_128471_("JungleMusic");
			DesertVillageMusic = nbt.m_128471_("DesertVillageMusic");
			NetherMusic = nbt.m_128471_("NetherMusic");
			EndMusic = nbt.m_128471_("EndMusic");
			BadlandsMusic = nbt.m_128471_("BadlandsMusic");
			MusicSettings = nbt.m_128471_("MusicSettings");
			WindSettings = nbt.m_128471_("WindSettings");
			InventorySettings = nbt.m_128471_("InventorySettings");
			CaveSettings = nbt.m_128471_("CaveSettings");
			NetherSettings = nbt.m_128471_("NetherSettings");
			WaterSettings = nbt.m_128471_("WaterSettings");
			AmbiantVolume = nbt.m_128459_("AmbiantVolume");
			PlayerVolume = nbt.m_128459_("PlayerVolume");
			PlayerTimer = nbt.m_128459_("PlayerTimer");
			// MainItem is rebuilt from the nested compound that writeNBT stored.
			MainItem = ItemStack.m_41712_(nbt.m_128469_("MainItem"));
			SetConfigFiles = nbt.m_128471_("SetConfigFiles");
		}
	}

	/**
	 * Carries a whole PlayerVariables record from server to client as a single compound tag.
	 */
	public static class PlayerVariablesSyncMessage {
		private final PlayerVariables data;

		/**
		 * Decoding side: builds a fresh record from the compound tag that buffer wrote.
		 */
		public PlayerVariablesSyncMessage(FriendlyByteBuf buffer) {
			this.data = new PlayerVariables();
			this.data.readNBT(buffer.m_130260_());
		}

		/**
		 * Holds the given record itself, not a copy.
		 */
		public PlayerVariablesSyncMessage(PlayerVariables data) {
			this.data = data;
		}

		public static void buffer(PlayerVariablesSyncMessage message, FriendlyByteBuf buffer) {
			buffer.m_130079_((CompoundTag) message.data.writeNBT());
		}

		/**
		 * The work is queued through enqueueWork, and only a receiver that is not the server
		 * applies it, copying each field into the local player's record; if the local player has
		 * no capability, the values go into a throwaway object and are lost.
		 */
		public static void handler(PlayerVariablesSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				if (!context.getDirection().getReceptionSide().isServer()) {
					PlayerVariables variables = Minecraft.m_91087_().f_91074_.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
					variables.DesertMusic = message.data.DesertMusic;
					variables.JungleMusic = message.data.JungleMusic;
					variables.DesertVillageMusic = message.data.DesertVillageMusic;
					variables.NetherMusic = message.data.NetherMusic;
					variables.EndMusic = message.data.EndMusic;
					variables.BadlandsMusic = message.data.BadlandsMusic;
					variables.MusicSettings = message.data.MusicSettings;
					variables.WindSettings = message.data.WindSettings;
					variables.InventorySettings = message.data.InventorySettings;
					variables.CaveSettings = message.data.CaveSettings;
					variables.NetherSettings = message.data.NetherSettings;
					variables.WaterSettings = message.data.WaterSettings;
					variables.AmbiantVolume = message.data.AmbiantVolume;
					variables.PlayerVolume = message.data.PlayerVolume;
					variables.PlayerTimer = message.data.PlayerTimer;
					// MainItem is assigned by reference from the decoded message.
					variables.MainItem = message.data.MainItem;
					variables.SetConfigFiles = message.data.SetConfigFiles;
				}
			});
			// Marked handled at once, before the queued work runs.
			context.setPacketHandled(true);
		}
	}
}
