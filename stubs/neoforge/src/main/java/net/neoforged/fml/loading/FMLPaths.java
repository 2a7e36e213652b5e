// Stand-in for the loader's FMLPaths: the game's config folder ("config" under the game folder).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return FMLLoader.getGamePath().resolve("config");
    }
}
