/*
 * The mod's entry point. The constructor attaches the sound and menu registries to the mod event
 * bus and registers the common config spec. The static SimpleChannel carries the mod's packets,
 * and addNetworkMessage hands each message class the next id from a shared counter.
 */
package net.ralsalia.matmos;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.ralsalia.matmos.configuration.MatmosConfigConfiguration;
import net.ralsalia.matmos.init.MatmosTctModMenus;
import net.ralsalia.matmos.init.MatmosTctModSounds;

/**
 * The mod's start: the loader constructs it once. Everything else registers itself through
 * {@code @Mod.EventBusSubscriber}.
 */
@Mod("matmos_tct")
public class MatmosTctMod {
	public static final String MODID = "matmos_tct";
	private static final String PROTOCOL_VERSION = "1";
	/**
	 * Both accept checks compare for equality with PROTOCOL_VERSION, so a peer reporting any other
	 * version is refused; the channel is named matmos_tct:matmos_tct.
	 */
	public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(new ResourceLocation(MODID, MODID), () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals,
			PROTOCOL_VERSION::equals);
	/**
	 * Ids follow registration order, so a message gets the same id on both sides only if both
	 * register the same classes in the same order.
	 */
	private static int messageID = 0;

	public MatmosTctMod() {
		IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
		MatmosTctModSounds.REGISTRY.register(bus);
		MatmosTctModMenus.REGISTRY.register(bus);
		// The common config comes from MatmosConfigConfiguration.SPEC, not from the ConfigBuilder
		// system.
		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MatmosConfigConfiguration.SPEC);
	}

	/**
	 * Each message takes the next id, so every message class registered at common setup gets its
	 * own.
	 */
	public static <T> void addNetworkMessage(Class<T> messageType, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
			BiConsumer<T, Supplier<NetworkEvent.Context>> messageConsumer) {
		PACKET_HANDLER.registerMessage(messageID, messageType, encoder, decoder, messageConsumer);
		messageID++;
	}
}
