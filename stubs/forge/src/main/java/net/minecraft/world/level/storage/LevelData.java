// Stand-in for the game's LevelData: weather and time of a level.
package net.minecraft.world.level.storage;

public class LevelData {
	public boolean raining;
	public boolean thundering;
	public long dayTime;

	public boolean m_6533_() {
		return raining;
	}

	public boolean m_6534_() {
		return thundering;
	}
}
