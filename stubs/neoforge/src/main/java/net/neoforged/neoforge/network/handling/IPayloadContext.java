// Stand-in for NeoForge's IPayloadContext: what a payload handler is told about the delivery.
package net.neoforged.neoforge.network.handling;

/**
 * Empty here, unlike NeoForge, whose context offers player() and enqueueWork().
 */
public interface IPayloadContext {
}
