// Stand-in for the game's CompoundTag: named child tags; absent or mistyped reads give 0 or empty tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }

    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }

    public String getString(String key) { return tags.get(key) instanceof StringTag value ? value.getAsString() : ""; }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    /**
     * Only an IntTag is read here, while the game's getInt reads any numeric tag.
     */
    public int getInt(String key) { return tags.get(key) instanceof IntTag value ? value.getAsInt() : 0; }

    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag value ? value : new CompoundTag(); }

    /** The list under key when its elements have the type; an empty list otherwise. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) return list;
        return new ListTag();
    }

    public int size() { return tags.size(); }

    /** A copy whose child compounds and lists are copied too. */
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag instanceof CompoundTag compound ? compound.copy()
                : tag instanceof ListTag list ? list.copy() : tag));
        return copy;
    }
}
