// Stand-in for Forge's SimpleChannel: an in-process channel between the client and the server of this
// game. A message is written into a buffer under its registered index when sent; like a real connection
// the other side reads it later, when the game delivers the pending packets (each client tick): the
// decoder of that index reads it back and the handler on the other side gets it.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
	private record MessageType<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
		void receive(FriendlyByteBuf buffer, NetworkEvent.Context context) {
			M message = decoder.apply(buffer);
			handler.accept(message, () -> context);
			if (!context.getPacketHandled())
				System.err.println("Message " + message.getClass().getName() + " was not marked handled");
		}
	}

	private static final ArrayDeque<Runnable> PENDING = new ArrayDeque<>();
	private final ResourceLocation name;
	private final Map<Integer, MessageType<?>> byIndex = new HashMap<>();
	private final Map<Class<?>, MessageType<?>> byClass = new HashMap<>();

	public SimpleChannel(ResourceLocation name) {
		this.name = name;
	}

	public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
		if (byIndex.containsKey(index) || byClass.containsKey(type))
			throw new IllegalArgumentException("Channel " + name + ": message index " + index + " or type " + type.getName() + " is already registered");
		MessageType<M> messageType = new MessageType<>(index, encoder, decoder, handler);
		byIndex.put(index, messageType);
		byClass.put(type, messageType);
	}

	/** From the client to the server, as the player the local client is logged in as. */
	public <M> void sendToServer(M message) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft == null || minecraft.f_91074_ == null)
			throw new IllegalStateException("Not connected to a server");
		deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, minecraft.f_91074_.connection));
	}

	/** From the server to the target player's client, if that client is connected. */
	public <M> void send(PacketDistributor.PacketTarget target, M message) {
		Minecraft minecraft = Minecraft.m_91087_();
		// A player other than the local client's gets nothing here, while Forge sends to any
		// connected player.
		if (minecraft != null && minecraft.f_91074_ != null && minecraft.f_91074_.connection == target.player())
			deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
	}

	@SuppressWarnings("unchecked")
	private <M> void deliver(M message, NetworkEvent.Context context) {
		MessageType<M> type = (MessageType<M>) byClass.get(message.getClass());
		if (type == null)
			throw new IllegalArgumentException("Channel " + name + ": unregistered message " + message.getClass().getName());
		FriendlyByteBuf buffer = new FriendlyByteBuf();
		buffer.writeInt(type.index());
		type.encoder().accept(message, buffer);
		PENDING.add(() -> byIndex.get(buffer.readInt()).receive(buffer, context));
	}

	/** Hands every pending packet, and those their handlers send, to the receiving side, in order. */
	public static void deliverPending() {
		while (!PENDING.isEmpty())
			PENDING.poll().run();
	}
}
