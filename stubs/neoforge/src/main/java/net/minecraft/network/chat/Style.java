// Stand-in for the game's Style: text styling; only the empty style is used here.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
