// Stand-in for the game's WorldGenLevel: a level seen during world generation.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
	Level m_6018_();
}
