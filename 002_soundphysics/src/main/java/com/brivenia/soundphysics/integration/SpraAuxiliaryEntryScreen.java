/*
 * Edits one key/value entry of the list owned by SpraAuxiliaryScreen: a new entry when the
 * original key is null, an existing one otherwise. The two text boxes write into the key and value
 * fields as the user types. Accept hands both to the parent's edit, while reset and cancel just
 * return. All changes stay in the parent's pending session, which the parent later saves or
 * cancels.
 */
package com.brivenia.soundphysics.integration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SpraAuxiliaryEntryScreen extends Screen {
    private final SpraAuxiliaryScreen parent;
    private final String originalKey;
    private String key;
    private String value;
    private Component error = Component.empty();

    SpraAuxiliaryEntryScreen(SpraAuxiliaryScreen parent, String originalKey) {
        super(Component.translatable("spra.config.edit_entry"));
        this.parent = parent;
        this.originalKey = originalKey;
        // A new entry starts with an empty key and a default value of "-1" for sound rates or
        // "1.0" for other kinds. An existing entry starts from the parent's current value.
        key = originalKey == null ? "" : originalKey;
        value = originalKey == null
                ? (parent.kind == SpraAuxiliaryScreen.Kind.SOUND_RATES ? "-1" : "1.0")
                : parent.value(originalKey);
    }

    @Override
    protected void init() {
        SpraWidgetList content = addRenderableWidget(new SpraWidgetList(minecraft, width, height - 68, 32));
        content.text(Component.translatable("spra.config.entry_draft_scope"), font);
        content.text(Component.translatable(parent.kind == SpraAuxiliaryScreen.Kind.SOUND_RATES
                ? "spra.config.rates_meaning" : parent.kind == SpraAuxiliaryScreen.Kind.PROPELLER
                ? "spra.config.overrides_meaning" : "spra.config.definition_forms"), font);
        content.text(error, font);
        EditBox key = new EditBox(font, 0, 0, content.getRowWidth(), 20,
                Component.translatable("spra.config.exact_definition"));
        key.setMaxLength(160);
        key.setValue(this.key);
        // An existing entry's key is fixed, so editing cannot rename it; only a new entry takes a
        // typed key.
        key.setEditable(originalKey == null);
        // The responders keep the fields current, so rebuildWidgets after an error refills both
        // boxes with what was typed.
        key.setResponder(text -> this.key = text);
        content.add(key);
        EditBox amount = new EditBox(font, 0, 0, content.getRowWidth(), 20,
                Component.translatable("spra.config.entry_value"));
        amount.setMaxLength(64);
        amount.setValue(value);
        amount.setResponder(text -> value = text);
        content.add(amount);
        if (originalKey != null) {
            content.text(Component.translatable("spra.config.reset_entry_scope"), font);
            // The label reads reset when the key has a default and remove otherwise; either way
            // the parent's reset is called.
            content.add(Button.builder(Component.translatable(parent.hasDefault(originalKey)
                    ? "spra.config.reset_entry" : "spra.config.remove_entry"), button -> {
                parent.reset(originalKey);
                onClose();
            }).build());
        }
        // Two buttons of at most 150 pixels each sit either side of the centre with a 4-pixel gap;
        // at width 320, half is 146.
        int half = Math.min(150, (width - 28) / 2);
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 - half - 2, height - 28, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("spra.config.accept_entry"), button -> {
            try {
                parent.edit(this.key, value);
                onClose();
            } catch (IllegalArgumentException failure) {
                error = Component.translatable("spra.config.invalid_entry", this.key);
                rebuildWidgets();
            }
        }).bounds(width / 2 + 2, height - 28, half, 20).build());
    }

    @Override
    public void onClose() {
        // Returns without cancelling anything; only the parent screen saves or discards the
        // session.
        minecraft.setScreen(parent);
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(key).append(" = ").append(value).append(". ").append(error);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(title.getString(), width - 16), width / 2, 12, 0xffffff);
    }
}
