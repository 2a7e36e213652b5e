/*
 * Draws a button with a flat bordered style and a word-wrapped label, running a given action on
 * press and announcing a fixed narration.
 */
package com.brivenia.soundphysics.integration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class SpraChoiceButton extends Button {
    SpraChoiceButton(Component message, Component narration, Runnable action) {
        // The initial bounds are 0,0 at 100 by 20 until something repositions it. Each narration
        // request returns a copy of the given component.
        super(0, 0, 100, 20, message, b -> action.run(), s -> narration.copy());
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // The border colour follows state priority: inactive, then focused, then hovered, then
        // idle. Focus also thickens the border to two pixels.
        int border = !active ? 0xff3c4953 : isFocused() ? 0xff91dfe7
                : isHovered() ? 0xffcbd8e4 : 0xff607c91;
        g.fill(getX(), getY(), getX() + width, getY() + height, border);
        int inset = isFocused() ? 2 : 1;
        g.fill(getX() + inset, getY() + inset, getX() + width - inset, getY() + height - inset,
                active ? 0xff293c4c : 0xff1d2830);
        g.drawWordWrap(Minecraft.getInstance().font, getMessage(), getX() + 5, getY() + 5,
                width - 10, active ? 0xffffff : 0xff83909a);
    }
}
