// Stand-in for the game's IntTag: an int value.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    public static IntTag valueOf(int value) { return new IntTag(value); }

    public int getAsInt() { return value; }

    @Override
    public byte getId() { return TAG_INT; }
}
