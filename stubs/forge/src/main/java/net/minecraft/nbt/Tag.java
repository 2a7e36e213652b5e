// Stand-in for the game's NBT Tag: a value that can be deep-copied.
package net.minecraft.nbt;

public interface Tag {
	Tag m_6426_();
}
