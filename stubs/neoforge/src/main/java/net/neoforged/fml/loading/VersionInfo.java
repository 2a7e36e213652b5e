// Stand-in for the loader's VersionInfo: the versions the game was started with.
package net.neoforged.fml.loading;

public record VersionInfo(String neoForgeVersion) {
}
