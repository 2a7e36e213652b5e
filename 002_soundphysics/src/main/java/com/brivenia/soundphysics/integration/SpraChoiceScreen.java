/*
 * Lets the player pick one value for a single choice control, or, when helpOnly is set, only read
 * that control's help and status. init fills a scrolling list with the help text, any status, the
 * currently displayed value and one button per choice, with a check mark on the current selection.
 * Picking a choice writes it into the shared edit session and returns to the parent screen. The
 * "overall" control goes through selectOverallPreset, and every other control goes through
 * choosePlayer. If a custom or imported setting would be overwritten, a ConfirmScreen asks first,
 * and a rejected change is reported through SpraConfigScreen.reportFailure while this screen stays
 * open.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.config.SpraPlayerControls;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SpraChoiceScreen extends Screen {
    private final Screen parent;
    private final SpraConfigEditSession session;
    private final SpraPlayerControls.Control control;
    private final boolean helpOnly;
    private final Component status;

    SpraChoiceScreen(Screen parent, SpraConfigEditSession session, SpraPlayerControls.Control control, boolean helpOnly, Component status) {
        super(Component.translatable(control.labelKey()));
        this.parent = parent;
        this.session = session;
        this.control = control;
        this.helpOnly = helpOnly;
        this.status = status;
    }

    @Override
    protected void init() {
        SpraWidgetList list = addRenderableWidget(new SpraWidgetList(minecraft, width, height - 80, 32));
        list.text(Component.translatable(control.helpKey()), font);
        // A blank status would only add an empty row, so it is skipped.
        if (!status.getString().isBlank()) list.text(status, font);
        // Help-only mode uses an empty string so that no choice matches and none gets a check
        // mark. "overall" marks its displayed (effective) preset, while other controls mark their
        // stored selection, so a control set to "follow" shows the check on "follow".
        String selected = helpOnly
                ? ""
                : control.id().equals("overall")
                ? SpraPlayerControls.displayed(session.values(), "overall")
                : SpraPlayerControls.selected(session.values(), control.id());
        if (!helpOnly) list.text(Component.translatable("spra.player.selected", SpraConfigScreen.choice(SpraPlayerControls.displayed(session.values(), control.id()))), font);
        if (!helpOnly) for (String choice : control.choices()) {
            Component label = SpraConfigScreen.choice(choice);
            // The "follow" entry names the value it would inherit, so the player sees what
            // following actually produces.
            if (choice.equals("follow")) label = Component.translatable("spra.player.match_quality", SpraConfigScreen.choice(SpraPlayerControls.inherited(session.values(), control.id())));
            if (selected.equals(choice)) label = Component.literal("✓ ").append(label);
            list.add(Button.builder(label, b -> {
                Runnable apply = () -> {
                    try {
                        if (control.id().equals("overall")) session.selectOverallPreset(choice);
                        else session.choosePlayer(control.id(), choice);
                        minecraft.setScreen(parent);
                    } catch (IllegalArgumentException failure) {
                        SpraConfigScreen.reportFailure(failure);
                    }
                };
                // A confirmation is needed when the overall preset currently shows as custom, or
                // when this control's own selection is imported or custom, because applying any
                // choice replaces it.
                if ((control.id().equals("overall") && SpraPlayerControls.displayed(session.values(), "overall").equals("custom")) || selected.equals("imported") || selected.equals("custom")) {
                    // Answering no returns to this screen rather than the parent; answering yes
                    // runs apply, which moves to the parent on success.
                    minecraft.setScreen(new ConfirmScreen(yes -> { if (yes) apply.run(); else minecraft.setScreen(this); }, Component.translatable("spra.player.replace_custom"), Component.translatable(control.id().equals("overall") ? "spra.player.replace_quality.help" : "spra.player.replace_custom.help")));
                } else apply.run();
            }).build());
            // Each overall preset button is followed by a description row whose translation key is
            // built from the choice id.
            if (control.id().equals("overall")) list.text(Component.translatable("spra.config.preset." + choice + ".description"), font);
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(width / 2 - 75, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(Component.translatable(control.helpKey())).append(". ").append(status);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xFF101820);
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, title, width / 2, 12, 0x91DFE7);
        // The footer reflects the shared session, so it still reads unsaved after returning from a
        // choice until the root screen applies or reverts.
        graphics.drawCenteredString(font, Component.translatable(session.dirty() ? "spra.config.unsaved" : "spra.player.saved"), width / 2, height - 41, 0xCDD9E5);
    }
}
