// Stand-in for the loader's FMLLoader: the game folder, the running side and the loader version. The game folder
// is the "fml.gameDir" system property, else the working directory; the side is the client.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private FMLLoader() {
    }

    public static Path getGamePath() {
        return Path.of(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
    }

    public static Dist getDist() {
        return Dist.CLIENT;
    }

    public static VersionInfo versionInfo() {
        return new VersionInfo("stand-in");
    }
}
