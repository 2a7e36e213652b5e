/*
 * Registers a resolver with the audio bridge that finds the class loader of the distanthorizons
 * module in the game module layer. The resolver returns null as soon as any step is missing: the
 * mod is not loaded, the launcher or mod file is absent, the game layer is not found, or the
 * module is not found.
 */
package com.brivenia.soundphysics.integration.dh;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/**
 * Delegate only to DH's JPMS module in the game layer and fail closed when it is not present.
 */
public final class NeoForgeDistantHorizonsClassLoader {
    private NeoForgeDistantHorizonsClassLoader() {}

    public static void install() {
        DistantHorizonsAudioBridge.installPlatformClassLoaderResolver(
                NeoForgeDistantHorizonsClassLoader::resolveInstalledModule);
    }

    private static ClassLoader resolveInstalledModule() {
        if (!ModList.get().isLoaded("distanthorizons") || Launcher.INSTANCE == null) return null;
        IModFileInfo modFile = ModList.get().getModFileById("distanthorizons");
        if (modFile == null) return null;
        return Launcher.INSTANCE.findLayerManager()
                .flatMap(manager -> manager.getLayer(IModuleLayerManager.Layer.GAME))
                .map(layer -> classLoaderForModule(layer, modFile.moduleName()))
                .orElse(null);
    }

    /**
     * Returns null for a missing layer, a null or blank module name, or a name the layer does not
     * contain.
     */
    static ClassLoader classLoaderForModule(ModuleLayer layer, String moduleName) {
        if (layer == null || moduleName == null || moduleName.isBlank()) return null;
        return layer.findModule(moduleName).map(Module::getClassLoader).orElse(null);
    }
}
