// Stand-in for the game's WorldVersion: names a game version.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
