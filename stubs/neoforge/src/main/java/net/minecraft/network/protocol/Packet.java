// Stand-in for the game's Packet: a message for the listener type T of the other side.
package net.minecraft.network.protocol;

/**
 * Empty here, while the game's packets also give their type and handle themselves.
 */
public interface Packet<T> {
}
