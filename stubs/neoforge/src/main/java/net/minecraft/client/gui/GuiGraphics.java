// Stand-in for the game's GuiGraphics: the drawing surface handed to render calls. No renderer
// exists here, so the draw calls have no visible output.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class GuiGraphics {
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return x + font.width(text.getString());
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
    }
}
