// Stand-in for the game's ClientPacketListener: the client's connection to a server (only its presence is asked).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
