// Stand-in for modlauncher's IModuleLayerManager: the module layers the launcher built, by kind.
package cpw.mods.modlauncher.api;

import java.util.Optional;

public interface IModuleLayerManager {
    enum Layer { BOOT, SERVICE, PLUGIN, GAME }

    Optional<ModuleLayer> getLayer(Layer layer);
}
