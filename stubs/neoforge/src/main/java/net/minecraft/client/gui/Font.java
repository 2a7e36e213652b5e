// Stand-in for the game's Font: a fixed-advance font (6 pixels a character) that measures and
// wraps text; no glyphs are drawn.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;

public class Font {
    private final StringSplitter splitter = new StringSplitter(this::width);

    public int width(String text) {
        return text.length() * 6;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }
}
