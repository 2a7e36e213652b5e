/*
 * Builds a scrollable troubleshooting page that shows the flight-recorder state and how many
 * logging options are on, and offers buttons to open diagnostics and to start, stop or export a
 * capture. Each capture button stores the service's reply text in message and calls
 * rebuildWidgets, which runs init again so the list shows the new text. tick checks the recorder
 * state every 20 ticks and rebuilds only when it differs from the state noted by the last init.
 * Back and onClose return to the parent screen.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SpraTroubleshootingScreen extends Screen {
    private final Screen parent;
    private final SpraConfigEditSession session;
    private Component message = Component.empty();
    private boolean recording;
    private int refreshTicks;

    SpraTroubleshootingScreen(Screen parent, SpraConfigEditSession session) {
        super(Component.translatable("spra.player.troubleshooting"));
        this.parent = parent;
        this.session = session;
    }

    @Override
    protected void init() {
        // Records the recorder state at build time so that tick can spot a start or stop made
        // elsewhere and rebuild.
        recording = SpraFlightRecorderService.status() != null;
        // The list starts at y 32, below the title, and is 68 pixels shorter than the screen,
        // which leaves room for the back button at height - 28.
        SpraWidgetList list = addRenderableWidget(new SpraWidgetList(minecraft, width, height - 68, 32));
        list.text(Component.translatable("spra.player.diagnostics.help"), font);
        list.add(Button.builder(Component.translatable("spra.config.page.diagnostics"),
                b -> minecraft.setScreen(new SpraDiagnosticsScreen(this, session))).build());
        list.text(Component.translatable(SpraFlightRecorderService.status() == null ? "spra.player.recording_off"
                : "spra.player.recording_on"), font);
        // Counts config entries whose key ends in "_logging" and whose value is the string "true";
        // for example, two such entries give 2 to the translation.
        long logs = SoundPhysicsMod.CONFIG.enabled.getConfig().getEntries().entrySet().stream()
                .filter(e -> e.getKey().endsWith("_logging") && e.getValue().equals("true")).count();
        list.text(Component.translatable("spra.player.logging", logs), font);
        list.text(Component.translatable("spra.player.capture.help"), font);
        list.text(message, font);
        list.add(Button.builder(Component.translatable("spra.player.capture_start"), b -> {
            message = Component.literal(SpraFlightRecorderService.startBounded().message());
            rebuildWidgets();
        }).build());
        list.add(Button.builder(Component.translatable("spra.player.capture_stop"), b -> {
            message = Component.literal(SpraFlightRecorderService.stop().message());
            rebuildWidgets();
        }).build());
        list.add(Button.builder(Component.translatable("spra.player.capture_export"), b -> {
            message = Component.literal(SpraFlightRecorderService.export("latest").message());
            rebuildWidgets();
        }).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 - 75, height - 28, 150, 20).build());
    }

    @Override
    public void tick() {
        // The counter is incremented before the modulo, so the check runs on the 20th, 40th and
        // later ticks, not on the first.
        if (++refreshTicks % 20 == 0
                && recording != (SpraFlightRecorderService.status() != null))
            rebuildWidgets();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public Component getNarrationMessage() {
        // Appends the last capture reply so that narration also reads the result of the most
        // recent button press.
        return title.copy().append(". ").append(message);
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float delta) {
        // The opaque fill comes before super.render so the widgets draw over it, and the title is
        // drawn last, on top.
        g.fill(0, 0, width, height, 0xFF101820); super.render(g, x, y, delta);
        g.drawCenteredString(font, title, width / 2, 12, 0x91DFE7);
    }
}
