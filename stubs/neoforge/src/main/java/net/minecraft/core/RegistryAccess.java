// Stand-in for the game's RegistryAccess: the data-driven registries of a level (here only biomes).
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class RegistryAccess {
    /** One biome, plains, that every stand-in level uses everywhere. */
    public static final Biome PLAINS = new Biome();
    public static final RegistryAccess BUILTIN = new RegistryAccess();
    private final Map<ResourceKey<?>, Registry<?>> registries;

    private RegistryAccess() {
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        biomes.register(ResourceLocation.withDefaultNamespace("plains"), PLAINS);
        this.registries = Map.of(Registries.BIOME, biomes);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }
}
