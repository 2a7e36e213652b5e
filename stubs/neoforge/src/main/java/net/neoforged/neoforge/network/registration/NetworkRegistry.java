// Stand-in for NeoForge's NetworkRegistry: the registered payload types. The one client runs in this
// process, so a channel exists for a player exactly when its payload type is registered.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> CLIENTBOUND = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    /** One payload type's codec and client handler. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            String version, boolean optional) {
    }

    static <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            String version, boolean optional) {
        // A later registration of the same id (a new start of the game in this process) replaces the earlier one.
        CLIENTBOUND.put(type.id(), new Registration<>(type, codec, handler, version, optional));
    }

    public static boolean hasChannel(ServerGamePacketListenerImpl listener, ResourceLocation payloadId) {
        // Ignores what the listener's connection negotiated, unlike NeoForge, which checks each
        // connection's channels.
        return listener != null && CLIENTBOUND.containsKey(payloadId);
    }

    /** The client-bound registration of this id, or null. */
    public static Registration<?> clientbound(ResourceLocation payloadId) { return CLIENTBOUND.get(payloadId); }
}
