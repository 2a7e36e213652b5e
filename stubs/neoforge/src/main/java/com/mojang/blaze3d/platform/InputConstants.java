// Stand-in for the game's InputConstants: the kinds of input keys and the "no key" key.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    public record Key(Type type, int value) {
        public int getValue() { return value; }
    }
}
