// Stand-in for Forge's IForgeRegistry: a game registry of ids to objects.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
	void register(ResourceLocation key, V value);

	/** The object under the id, or null. */
	V getValue(ResourceLocation key);

	Set<ResourceLocation> getKeys();
}
