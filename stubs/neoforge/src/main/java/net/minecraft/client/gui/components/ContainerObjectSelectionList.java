// Stand-in for the game's ContainerObjectSelectionList: a scrolling list of rows of a fixed height,
// each row holding its own widgets; it tracks the focused row and the scroll position and draws the
// rows in view.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    @Nullable
    private E focused;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected void clearEntries() {
        children.clear();
        focused = null;
    }

    public List<E> children() {
        return children;
    }

    @Nullable
    public E getFocused() {
        return focused;
    }

    /** Focuses one of this list's rows, or clears the focus for null or any other element. */
    @SuppressWarnings("unchecked")
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = children.contains(listener) ? (E) listener : null;
        if (focused != null) focused.setFocused(true);
    }

    public int getMaxScroll() {
        return Math.max(0, children.size() * itemHeight + 4 - height);
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(getMaxScroll(), amount));
    }

    protected void ensureVisible(E entry) {
        int top = children.indexOf(entry) * itemHeight;
        if (top < scrollAmount) setScrollAmount(top);
        else if (top + itemHeight > scrollAmount + height) setScrollAmount(top + itemHeight - height);
    }

    private int rowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < children.size(); i++) {
            int top = rowTop(i);
            // Rows that are only partly in view are still drawn whole; the game clips them to the
            // list's box with a scissor.
            if (top + itemHeight < getY() || top > getY() + height) continue;
            boolean hovered = isMouseOver(mouseX, mouseY) && mouseY >= top && mouseY < top + itemHeight;
            children.get(i).render(graphics, i, top, getRowLeft(), getRowWidth(), itemHeight - 4, mouseX, mouseY, hovered, partialTick);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Passes on only the focused row's own narration; the game also narrates that row's
        // position in the list.
        if (focused != null) focused.narratables().forEach(narratable -> narratable.updateNarration(output));
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        @Nullable
        private GuiEventListener focusedChild;
        private boolean focused;

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);

        @Nullable
        public GuiEventListener getFocused() {
            return focusedChild;
        }

        public void setFocused(@Nullable GuiEventListener child) {
            if (focusedChild != null && focusedChild != child) focusedChild.setFocused(false);
            focusedChild = child;
            if (child != null) child.setFocused(true);
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
            if (!focused) setFocused(null);
        }
    }
}
