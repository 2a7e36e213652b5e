/*
 * Shows a two-button confirmation page whose scope text sits in a scrolling list. Cancel returns
 * to the parent; confirm runs the given Runnable first and then returns, so the parent rebuilds
 * after the change. init focuses Cancel, and the no-argument setInitialFocus is overridden to do
 * nothing so that it does not change that focus.
 */
package com.brivenia.soundphysics.integration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SpraConfirmationScreen extends Screen {
    private final Screen parent;
    private final Component scope;
    private final Runnable confirm;

    SpraConfirmationScreen(Screen parent, String titleKey, String scopeKey, Runnable confirm) {
        super(Component.translatable(titleKey));
        this.parent = parent;
        this.scope = Component.translatable(scopeKey);
        this.confirm = confirm;
    }

    @Override
    protected void init() {
        SpraWidgetList list = addRenderableWidget(new SpraWidgetList(minecraft, width, height - 68, 32));
        list.text(scope, font);
        // Each button is at most 150 wide and shrinks on narrow screens; the two sit 4 pixels
        // apart around the centre.
        int half = Math.min(150, (width - 28) / 2);
        Button cancel = addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose()).bounds(width / 2 - half - 2, height - 28, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("spra.config.confirm_draft"), b -> { confirm.run(); minecraft.setScreen(parent); }).bounds(width / 2 + 2, height - 28, half, 20).build());
        setInitialFocus(cancel);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    protected void setInitialFocus() {}

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(scope);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        // The title is cut to the screen width minus 16 so that long translations do not run off
        // the edges.
        graphics.drawCenteredString(font, font.plainSubstrByWidth(title.getString(), width - 16), width / 2, 12, 0xFFFFFF);
    }
}
