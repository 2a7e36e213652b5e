// Stand-in for Forge's PacketDistributor: where a server message goes (here: to one player).
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T extends ServerPlayer> {
	public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

	public record PacketTarget(ServerPlayer player) {
	}

	public PacketTarget with(Supplier<T> target) {
		return new PacketTarget(target.get());
	}
}
