// Stand-in for the game's SharedConstants: the game version this stand-in plays.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = () -> "1.21.1";

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() { return VERSION; }
}
