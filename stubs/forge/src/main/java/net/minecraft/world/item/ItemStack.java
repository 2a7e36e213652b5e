// Stand-in for the game's ItemStack: an item id and a count; an empty stack saves and loads as air.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class ItemStack {
	public static final ItemStack f_41583_ = new ItemStack("minecraft:air", 0);
	private final String id;
	private final int count;

	public ItemStack(String id, int count) {
		this.id = id;
		this.count = count;
	}

	public CompoundTag m_41739_(CompoundTag tag) {
		tag.m_128359_("id", id);
		// A double here; the game stores a byte.
		tag.m_128347_("Count", count);
		return tag;
	}

	public static ItemStack m_41712_(CompoundTag tag) {
		int count = (int) tag.m_128459_("Count");
		return tag.m_128461_("id").isEmpty() || tag.m_128461_("id").equals("minecraft:air") || count <= 0 ? f_41583_ : new ItemStack(tag.m_128461_("id"), count);
	}
}
