// Stand-in for NeoForge's PacketDistributor: sends a payload to a player. The payload is encoded with
// its registered codec, decoded again and handed to the in-process client's handler.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(player, payload);
        for (CustomPacketPayload next : payloads) deliver(player, next);
    }

    private static void deliver(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.Registration<?> registration = NetworkRegistry.clientbound(payload.type().id());
        if (registration == null || !NetworkRegistry.hasChannel(player.connection, payload.type().id())) {
            throw new IllegalStateException("No client channel for payload " + payload.type().id());
        }
        handle(registration, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(NetworkRegistry.Registration<T> registration,
                                                               CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec();
        codec.encode(buffer, (T) payload);
        T received = codec.decode(buffer);
        if (buffer.readableBytes() != 0) {
            throw new IllegalStateException(buffer.readableBytes() + " bytes left unread in " + payload.type().id());
        }
        IPayloadContext context = new IPayloadContext() {
        };
        // The handler runs here, on the sender's thread and before sendToPlayer returns, with an
        // empty context; NeoForge instead writes the payload to the player's connection, and the
        // client handles it later.
        registration.handler().handle(received, context);
    }
}
