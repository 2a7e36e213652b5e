// Stand-in for the game's ResourceManager: the resource provider over every loaded pack.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
