// Stand-in for the loader's FMLPaths: the game folder and its config folder ("config" under the game folder).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? FMLLoader.getGamePath() : FMLLoader.getGamePath().resolve(relative);
    }
}
