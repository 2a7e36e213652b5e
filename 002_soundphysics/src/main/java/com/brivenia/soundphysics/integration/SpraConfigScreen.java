/*
 * Shows the configuration editor as a root page and a set of named detail pages, all built from
 * one shared SpraConfigEditSession. init takes the authored controls for the page, hides those the
 * installed capabilities cannot support, and turns each into a widget inside a SpraPlayerList,
 * with value and status supplying the displayed text. Every edit goes into the session's draft.
 * Only the root page offers Apply, Cancel and Revert, which commit, cancel or revert that draft;
 * detail pages simply return to their parent. Scroll position and focused row are saved by
 * remember before rebuilds, resizes and removal, and init restores them.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.config.SpraConfigCatalog;
import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.config.SpraConfigPresentation;
import com.brivenia.soundphysics.config.SpraPlayerControls;
import com.brivenia.soundphysics.propagation.presentation.BoomAudition;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class SpraConfigScreen extends Screen {
    private final Screen parent;
    final SpraConfigEditSession session;
    private final String page;
    private SpraPlayerList list;
    private Button apply;
    private Button revert;
    /**
     * Scroll amount and focused row survive widget rebuilds; -1 means no row was focused.
     */
    private double scroll;
    private int focused = -1;

    /**
     * One-shot request to focus a control by id; init consumes it and clears it.
     */
    private String focusControl;

    void focusControl(String id) {
        focusControl = id;
    }

    /**
     * Walks the parent chain up to the outermost SpraConfigScreen. For root, then "technical",
     * then a deeper page, the call on the deepest page returns root. The walk stops at the first
     * parent that is not a SpraConfigScreen.
     */
    SpraConfigScreen rootScreen() {
        return parent instanceof SpraConfigScreen screen ? screen.rootScreen() : this;
    }
    private Component error = Component.empty();

    public SpraConfigScreen(Screen parent, SpraConfigEditSession session) {
        this(parent, session, "root");
    }

    SpraConfigScreen(Screen parent, SpraConfigEditSession session, String page) {
        super(Component.translatable(page.equals("root") ? "spra.config.title" : "spra.player.page." + page));
        this.parent = parent;
        this.session = session;
        this.page = page;
    }

    @Override
    protected void init() {
        Set<SpraConfigCatalog.Capability> caps = ClothConfigIntegration.capabilities();
        List<SpraPlayerControls.Control> authored = page.equals("root") ? SpraPlayerControls.PRIMARY : SpraPlayerControls.DETAILS.get(page);
        // A page name that has no entry in DETAILS is a programming error, so it fails immediately
        // rather than showing an empty page.
        if (authored == null) throw new IllegalStateException("Unknown authored page " + page);
        List<SpraPlayerControls.Control> controls = authored.stream().filter(c -> SpraPlayerControls.visible(c, caps)).toList();
        // The list height leaves room for the footer: 108 on root and technical pages, which have
        // an extra button row, and 80 elsewhere. It leaves 46 more when width is at least 700, for
        // the help text that render draws. At height 480 and width 800, the root list is
        // 480-108-46 = 326 tall.
        list = addRenderableWidget(new SpraPlayerList(
                minecraft,
                width,
                height - (page.equals("root") ? 108 : page.equals("technical") ? 108 : 80) - (width >= 700 ? 46 : 0),
                32,
                controls,
                this::value,
                this::status
        ));
        for (SpraPlayerControls.Control control : controls) addControl(control);
        // Restored only after every row has been added, so the saved amount applies to the full
        // content.
        list.setScrollAmount(scroll);
        if (focused >= 0) {
            setFocused(list);
            list.focusRow(focused);
        }
        // An explicit focusControl request overrides the remembered row. It is then cleared, so
        // later rebuilds fall back to the remembered focus.
        if (focusControl != null) {
            for (int i = 0; i < controls.size(); i++) {
                if (controls.get(i).id().equals(focusControl)) {
                    setFocused(list);
                    list.focusRow(i);
                }
            }
            focusControl = null;
        }
        // Buttons sit in three equal columns with 4-pixel gaps, across at most 480 pixels centred
        // on the screen. At width 400: left = 8, span = 384, third = (384-8)/3 = 125.
        int left = Math.max(8, width / 2 - 240);
        int span = Math.min(480, width - 16);
        int third = (span - 8) / 3;
        if (page.equals("root")) {
            addRenderableWidget(Button.builder(Component.translatable("spra.player.advanced"), b -> minecraft.setScreen(new SpraAdvancedScreen(this, session))).bounds(left, height - 68, third, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("spra.player.troubleshooting"), b -> minecraft.setScreen(new SpraTroubleshootingScreen(this, session))).bounds(left + third + 4, height - 68, third, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("spra.player.profiles"), b -> minecraft.setScreen(new SpraProfilesScreen(this, session))).bounds(left + 2 * (third + 4), height - 68, third, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> discard()).bounds(left, height - 26, third, 20).build());
            apply = addRenderableWidget(Button.builder(Component.translatable("spra.config.apply"), b -> commit()).bounds(left + third + 4, height - 26, third, 20).build());
            // Apply and Revert are enabled only while the draft differs from the saved state;
            // dirtyChanged keeps them in step as edits arrive.
            apply.active = session.dirty();
            revert = addRenderableWidget(Button.builder(Component.translatable("spra.config.revert_draft"), b -> {
                session.revert();
                error = Component.empty();
                // Saving scroll and focus before rebuildWidgets keeps the player's place after the
                // draft resets.
                remember();
                rebuildWidgets();
            }).bounds(left + 2 * (third + 4), height - 26, third, 20).build());
            revert.active = session.dirty();
        } else addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(width / 2 - 75, height - 26, 150, 20).build());
        addRecovery();
    }

    /**
     * Only the technical page gets this button. The confirmation screen runs restoreFineTuning on
     * the session and then comes back here.
     */
    private void addRecovery() {
        if (page.equals("technical")) addRenderableWidget(Button.builder(Component.translatable("spra.player.restore_tuning"), b -> minecraft.setScreen(new SpraConfirmationScreen(this, "spra.player.restore_tuning", "spra.player.restore_tuning.help", session::restoreFineTuning)))
                .bounds(Math.max(8, width / 2 - 145), height - 66, Math.min(290, width - 16), 20).build());
    }

    /**
     * Builds the widget for one control kind and registers it in the list. The list also gets an
     * optional opener for the control's detail page and a help opener that shows a help-only
     * SpraChoiceScreen.
     */
    private void addControl(SpraPlayerControls.Control control) {
        Component status = status(control.id());
        AbstractWidget widget = switch (control.kind()) {
            case CHOICE -> new SpraChoiceButton(value(control.id()),
                    Component.translatable(control.labelKey()).append(": ").append(value(control.id())).append(". ").append(status).append(". ").append(Component.translatable(control.helpKey())),
                    () -> minecraft.setScreen(new SpraChoiceScreen(this, session, control, false, status)));
            case SLIDER -> slider(control);
            case NUMBER -> number(control);
            case TEXT -> text(control);
            case ACTION -> Button.builder(actionLabel(control), b -> action(control))
                    .createNarration(s -> Component.translatable(control.labelKey()).append(". ").append(Component.translatable(control.helpKey())))
                    .build();
        };
        // Availability depends on the current draft values as well as on capabilities, so a
        // control can become inactive because of another setting. Text boxes also get their
        // editable flag set from the same result.
        widget.active = SpraPlayerControls.availability(control, session.values(), ClothConfigIntegration.capabilities()).interactive();
        if (widget instanceof EditBox input) input.setEditable(widget.active);
        list.control(control, widget, status, control.detail() == null ? null : () -> minecraft.setScreen(new SpraConfigScreen(this, session, control.detail())), () -> minecraft.setScreen(new SpraChoiceScreen(this, session, control, true, status)));
    }

    private AbstractWidget slider(SpraPlayerControls.Control control) {
        SpraConfigEditSession.NumericRange range = session.numericRange(control.binding());
        double min = range.min();
        double max = range.max();
        // The stored value is turned into the slider's 0–1 position. With min 0, max 2 and current
        // 0.5, the position is 0.25.
        double current = Double.parseDouble(session.values().get(control.binding()));
        return new AbstractSliderButton(0, 0, 100, 20, Component.empty(), (current - min) / (max - min)) {
            { updateMessage(); }
            @Override protected void updateMessage() {
                // A control with a secondary boolean binding reads "off" while that flag is false,
                // whatever the slider position.
                if (control.secondaryBinding() != null && !Boolean.parseBoolean(session.values().get(control.secondaryBinding()))) setMessage(Component.translatable("spra.player.value.off"));
                else {
                    double raw = min + value * (max - min);
                    // Values are snapped to the control's step unless the step is 0. With step
                    // 0.25, a raw 0.6 becomes round(2.4)·0.25 = 0.5.
                    setMessage(format(control, control.step() == 0.0 ? raw : Math.round(raw / control.step()) * control.step()));
                }
            }
            @Override protected void applyValue() {
                double raw = min + value * (max - min);
                double amount = control.step() == 0.0 ? raw : Math.round(raw / control.step()) * control.step();
                // Snapping can land outside the range, so it is clamped afterwards. With min 0.1
                // and step 0.25, a raw 0.1 snaps to 0.0 and is clamped back to 0.1.
                amount = Math.max(min, Math.min(max, amount));
                // Moving the slider to its minimum turns the paired flag off, and any higher value
                // turns it on.
                if (control.secondaryBinding() != null) session.setText(control.secondaryBinding(), Boolean.toString(amount > min));
                session.setText(control.binding(), Double.toString(amount));
                updateMessage();
                dirtyChanged();
            }
            @Override public void updateWidgetNarration(NarrationElementOutput output) {
                output.add(NarratedElementType.TITLE, Component.translatable(control.labelKey()).append(": ").append(getMessage()));
                output.add(NarratedElementType.USAGE, Component.translatable(control.helpKey()).append(". ").append(status(control.id())));
            }
        };
    }

    private AbstractWidget number(SpraPlayerControls.Control control) {
        EditBox input = new EditBox(font, 0, 0, 100, 20, Component.translatable(control.labelKey()));
        input.setMaxLength(64);
        input.setValue(session.values().get(control.binding()));
        // Every keystroke is validated by the session. Invalid text turns red and sets the footer
        // error; the next valid value clears both.
        input.setResponder(value -> {
            try {
                session.setValidatedText(control.binding(), value);
                input.setTextColor(0xFFFFFF);
                error = Component.empty();
                dirtyChanged();
            } catch (RuntimeException invalid) {
                input.setTextColor(0xFF7777);
                error = Component.translatable("spra.player.invalid_number");
            }
        });
        return input;
    }

    private AbstractWidget text(SpraPlayerControls.Control control) {
        EditBox input = new EditBox(font, 0, 0, 100, 20, Component.translatable(control.labelKey()));
        input.setMaxLength(8192);
        input.setValue(session.values().get(control.binding()));
        // Free text is written to the session unvalidated on every change.
        input.setResponder(value -> { session.setText(control.binding(), value); dirtyChanged(); });
        return input;
    }

    private void action(SpraPlayerControls.Control control) {
        String action = control.binding();
        // A "page:" binding opens the named detail page, for example "page:technical" opens
        // "technical".
        if (action.startsWith("page:")) {
            minecraft.setScreen(new SpraConfigScreen(this, session, action.substring(5)));
            return;
        }
        switch (action) {
            case "search" -> minecraft.setScreen(new SpraPlayerSearchScreen(this, session));
            case "materials" -> minecraft.setScreen(ClothConfigIntegration.materials(this));
            case "sound_rates" -> minecraft.setScreen(ClothConfigIntegration.soundRates(this));
            case "profiles" -> minecraft.setScreen(new SpraProfilesScreen(this, session));
            case "reset_settings" -> minecraft.setScreen(new ConfirmScreen(yes -> {
                if (yes) session.resetMain();
                minecraft.setScreen(this);
            }, Component.translatable("spra.config.reset_main"), Component.translatable("spra.config.reset_main_scope")));
            case "boom_small" -> previewBoom(0);
            case "boom_medium" -> previewBoom(1);
            case "boom_large" -> previewBoom(2);
            // An action not listed here throws, which makes a mistyped binding fail visibly.
            default -> throw new IllegalStateException(action);
        }
    }

    /**
     * Maps the message returned by BoomAudition.play to a result key. The checks run in order and
     * the first match wins; any other message becomes "unavailable". The result is shown through
     * the error field, so it appears in the footer.
     */
    private void previewBoom(int profile) {
        String result = BoomAudition.play(profile);
        String key = result.startsWith("Boom preview requested:") ? "playing"
                : result.contains("cooldown") ? "cooldown"
                : result.contains("active world") ? "world"
                : result.contains("resumed") ? "resume" : "unavailable";
        error = Component.translatable("spra.player.preview_result." + key);
    }

    private void dirtyChanged() {
        if (apply != null) apply.active = session.dirty();
        if (revert != null) revert.active = session.dirty();
    }

    /**
     * Produces a control's display text. Choices show the displayed value, except that on detail
     * pages a "follow" selection names the inherited value. Actions show their button label and
     * text controls a generic edit label. Numbers read "off" when their secondary flag is false
     * and a dash when unset. PLAIN booleans become on/off, and any other value is formatted as a
     * number or, if it does not parse, shown as is.
     */
    Component value(String id) {
        SpraPlayerControls.Control control = SpraPlayerControls.control(id).orElseThrow();
        if (control.kind() == SpraPlayerControls.Kind.CHOICE) {
            String selected = SpraPlayerControls.displayed(session.values(), id);
            if ("follow".equals(SpraPlayerControls.selected(session.values(), id)) && !page.equals("root")) return Component.translatable("spra.player.match_quality", choice(SpraPlayerControls.inherited(session.values(), id)));
            return choice(selected);
        }
        if (control.kind() == SpraPlayerControls.Kind.ACTION) return actionLabel(control);
        if (control.kind() == SpraPlayerControls.Kind.TEXT) return Component.translatable("spra.player.value.edit");
        String raw = session.values().get(control.binding());
        if (control.secondaryBinding() != null && !Boolean.parseBoolean(session.values().get(control.secondaryBinding()))) return choice("off");
        if (raw == null) return Component.literal("—");
        if (control.format() == SpraPlayerControls.Format.PLAIN && (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false"))) return choice(Boolean.parseBoolean(raw) ? "on" : "off");
        try {
            return format(control, Double.parseDouble(raw));
        } catch (NumberFormatException ignored) {
            return Component.literal(raw);
        }
    }

    private static Component format(SpraPlayerControls.Control control, double value) {
        // Trailing zeros are removed, so 2.50 becomes "2.5" and 3.0 becomes "3".
        String number = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return switch (control.format()) {
            // PERCENT scales by 100 and rounds, so 0.25 shows as "25%"; it ignores the stripped
            // number string.
            case PERCENT -> Component.literal(Math.round(value * 100.0) + "%");
            // For "attenuation", a value within 0.00001 of 1.0 shows the realistic label instead
            // of "1×".
            case MULTIPLIER -> control.id().equals("attenuation") && Math.abs(value - 1.0) < 0.00001
                    ? Component.translatable("spra.player.realistic")
                    : Component.literal(number + "×");
            case BLOCKS -> Component.literal(number + " blocks");
            case BLOCKS_PER_SECOND -> Component.literal(number + " blocks/s");
            case MILLISECONDS -> Component.literal(number + " ms");
            case TICKS -> Component.literal(number + " ticks");
            case INTEGER, PLAIN -> Component.literal(number);
        };
    }

    static Component choice(String id) {
        return Component.translatable("spra.player.value." + id);
    }

    static Component actionLabel(SpraPlayerControls.Control control) {
        // The label comes from the control id: a preview_ prefix, a reset_ prefix, the id
        // manual_rules, and otherwise a generic open label.
        String key = control.id().startsWith("preview_") ? "preview" : control.id().startsWith("reset_") ? "reset" : control.id().equals("manual_rules") ? "edit_rules" : "open";
        return Component.translatable("spra.player.action." + key);
    }

    /**
     * Interactive controls get an empty status. A missing capability names that capability, except
     * for "moving", which has its own message. Other unavailable states use the availability's
     * translation key.
     */
    Component status(String id) {
        SpraPlayerControls.Control control = SpraPlayerControls.control(id).orElseThrow();
        SpraConfigPresentation.Availability availability = SpraPlayerControls.availability(control, session.values(), ClothConfigIntegration.capabilities());
        if (availability == SpraConfigPresentation.Availability.MISSING_CAPABILITY) {
            if (id.equals("moving")) return Component.translatable("spra.player.requires_moving");
            return Component.translatable("spra.config.availability.missing_capability", Component.translatable("spra.config.capability." + SpraPlayerControls.capability(control).name().toLowerCase(Locale.ROOT)));
        }
        return availability.interactive() ? Component.empty() : Component.translatable(availability.translationKey());
    }

    /**
     * On success the widgets are rebuilt, so values and the Apply and Revert buttons reflect the
     * saved state. On failure the draft stays, the footer shows save_failed and a toast reports
     * the cause.
     */
    private void commit() {
        try {
            session.apply();
            error = Component.empty();
            remember();
            rebuildWidgets();
        } catch (IOException | IllegalArgumentException | IllegalStateException failure) {
            error = Component.translatable("spra.config.save_failed");
            reportFailure(failure);
        }
    }

    private void remember() {
        if (list != null) {
            scroll = list.getScrollAmount();
            focused = list.focusedIndex();
        }
    }

    /**
     * Saves scroll and focus when another screen replaces this one, so init restores them when the
     * player comes back.
     */
    @Override
    public void removed() {
        remember();
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // Must happen before super.resize, which rebuilds the widgets.
        remember();
        super.resize(minecraft, width, height);
    }

    private void discard() {
        session.cancel();
        minecraft.setScreen(parent);
    }

    /**
     * Detail pages return without touching the session, leaving the draft to the root page. The
     * root page closes immediately when nothing changed, and otherwise asks whether to discard the
     * edits.
     */
    @Override
    public void onClose() {
        if (!page.equals("root")) minecraft.setScreen(parent);
        else if (!session.dirty()) discard();
        else minecraft.setScreen(new ConfirmScreen(yes -> { if (yes) discard(); else minecraft.setScreen(this); }, Component.translatable("spra.player.discard"), Component.translatable("spra.player.discard.help"), Component.translatable("spra.player.discard"), Component.translatable("spra.player.keep_editing")));
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(Component.translatable(session.dirty() ? "spra.config.unsaved" : "spra.player.saved")).append(". ").append(error);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xFF101820);
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, title, width / 2, 12, 0x91DFE7);
        // On wide screens, up to three wrapped lines of the current row's help are drawn in the
        // space init reserved. The offsets of 119 and 91 match that reserved space.
        if (width >= 700) {
            int y = height - (page.equals("root") || page.equals("technical") ? 119 : 91);
            int line = 0;
            for (FormattedText text : font.getSplitter().splitLines(list.help(), Math.min(690, width - 40), Style.EMPTY)) {
                if (line == 3) break;
                graphics.drawString(font, Component.literal(text.getString()), (width - Math.min(690, width - 40)) / 2, y + line++ * 10, 0xCDD9E5);
            }
        }
        // A non-blank error or preview result replaces the saved/unsaved footer and is drawn in
        // red.
        graphics.drawCenteredString(font, error.getString().isBlank() ? Component.translatable(session.dirty() ? "spra.config.unsaved" : "spra.player.saved") : error, width / 2, height - 41, error.getString().isBlank() ? 0xCDD9E5 : 0xFFA3A3);
    }

    static void reportFailure(Exception failure) {
        reportFailure("spra.config.save_failed", failure);
    }

    /**
     * Logs only the exception message, then shows a toast. A session Conflict gets its own detail
     * text.
     */
    static void reportFailure(String titleKey, Exception failure) {
        Loggers.warn("Configuration action failed: {}", failure.getMessage());
        Minecraft.getInstance().getToasts().addToast(new SystemToast(SystemToast.SystemToastId.PERIODIC_NOTIFICATION, Component.translatable(titleKey), Component.translatable(failure instanceof SpraConfigEditSession.Conflict ? "spra.config.conflict" : "spra.config.failure_detail")));
    }
}
