// Stand-in for the game's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Mixed tag types are accepted here; the game's ListTag throws when an added tag's type differs
 * from the list's.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() { return TAG_LIST; }

    public int getElementType() { return isEmpty() ? 0 : get(0).getId(); }

    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this) copy.add(tag instanceof CompoundTag compound ? compound.copy() : tag instanceof ListTag list ? list.copy() : tag);
        return copy;
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
