// Stand-in for the game's Biome: only its identity is used.
package net.minecraft.world.level.biome;

public final class Biome {
}
