// Stand-in for modlauncher's Launcher: there is no separate game layer here, so every layer is the JVM's boot
// layer (the game and its mods run on the class path).
package cpw.mods.modlauncher;

import java.util.Optional;

import cpw.mods.modlauncher.api.IModuleLayerManager;

public class Launcher {
    public static final Launcher INSTANCE = new Launcher();

    public Optional<IModuleLayerManager> findLayerManager() {
        return Optional.of(layer -> Optional.of(ModuleLayer.boot()));
    }
}
