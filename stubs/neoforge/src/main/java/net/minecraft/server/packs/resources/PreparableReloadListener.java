// Stand-in for the game's PreparableReloadListener: a part of the client that reloads with the resource packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Reloads from the resources the packs now hold. */
    void reload(ResourceManager manager);
}
