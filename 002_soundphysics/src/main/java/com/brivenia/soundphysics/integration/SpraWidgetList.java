/*
 * A scrolling list in which each row holds one widget and is 24 pixels high. Text is wrapped to
 * the row width and packed two lines per row into a widget that only draws and narrates. Rows can
 * be focused by index for keyboard navigation. Each row moves its widget to the position the list
 * gives it every frame.
 */
package com.brivenia.soundphysics.integration;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

final class SpraWidgetList extends ContainerObjectSelectionList<SpraWidgetList.Row> {
    SpraWidgetList(Minecraft minecraft, int width, int height, int top) {
        // The height is clamped to at least 24 so that one row always fits.
        super(minecraft, width, Math.max(24, height), top, 24);
    }

    @Override
    public int getRowWidth() {
        // Examples: width 300 gives 260, width 1000 gives 420, and width 100 gives 80 even though
        // that is more than width - 40.
        return Math.max(80, Math.min(420, width - 40));
    }

    void add(AbstractWidget widget) {
        widget.setWidth(getRowWidth());
        addEntry(new Row(widget));
    }

    void text(Component text, Font font) {
        // Wraps 4 pixels narrower than the row, then pairs the lines; 3 lines make rows (0, 1) and
        // (2, empty).
        var lines = font.getSplitter().splitLines(text, getRowWidth() - 4, Style.EMPTY);
        for (int i = 0; i < lines.size(); i += 2) {
            // getString drops styling, so the wrapped text is drawn plain in one colour.
            var first = Component.literal(lines.get(i).getString());
            var second = i + 1 < lines.size() ? Component.literal(lines.get(i + 1).getString()) : Component.empty();
            // The widget's message joins both lines for narration, while renderWidget draws them
            // 10 pixels apart.
            add(new AbstractWidget(0, 0, getRowWidth(), 20, first.copy().append(" ").append(second)) {
                @Override
                protected void renderWidget(GuiGraphics g, int x, int y, float delta) {
                    g.drawString(font, first, getX(), getY(), 0xCDD9E5);
                    g.drawString(font, second, getX(), getY() + 10, 0xCDD9E5);
                }
                @Override
                protected void updateWidgetNarration(NarrationElementOutput output) {
                    defaultButtonNarrationText(output);
                }
            });
        }
    }

    void clearRows() {
        clearEntries();
        // Resets the scroll so a refilled, shorter list is not left scrolled past its end.
        setScrollAmount(0);
    }

    int focusedIndex() {
        // Returns -1 when no row has focus.
        return children().indexOf(getFocused());
    }

    void focusRow(int index) {
        // Indices out of range are ignored.
        if (index < 0 || index >= children().size()) return;
        var row = children().get(index);
        setFocused(row);
        // Focuses the row's widget as well as the row, so key input reaches the widget;
        // ensureVisible then scrolls the row into view.
        row.setFocused(row.widget);
        ensureVisible(row);
    }

    static final class Row extends ContainerObjectSelectionList.Entry<Row> {
        final AbstractWidget widget;
        Row(AbstractWidget widget) {
            this.widget = widget;
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(widget);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(widget);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX,
                int mouseY, boolean hovered, float partialTick) {
            // The widget's coordinates are set here from the list layout, so they are only valid
            // after the row has been rendered.
            widget.setPosition(left, top);
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
