/*
 * Shows a read-only text report about the current config edit session and lets the player copy it
 * to the clipboard. init builds the report from the session, the capability set and the installed
 * mod version, then splits it into one list row per line. The copy button copies that same string,
 * so the clipboard text matches what is shown. Closing returns to the parent screen, and narration
 * adds the last status message after the title.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.config.SpraDiagnosticReport;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

final class SpraDiagnosticsScreen extends Screen {

	private final Screen parent;
	private final SpraConfigEditSession session;
	private String report;
	private Component message = Component.empty();

	SpraDiagnosticsScreen(final Screen parent, final SpraConfigEditSession session) {

		super(Component.translatable("spra.config.page.diagnostics"));
		this.parent = parent;
		this.session = session;
	}

	@Override
	protected void init() {

		// Falls back to "unknown" when no mod container with this id is loaded, so the report is
		// still built.
		final String version = ModList.get().getModContainerById("sound_physics_remastered")
				.map(container -> container.getModInfo().getVersion().toString()).orElse("unknown");
		// The report is rebuilt on every init, including a resize, so it reflects the session at
		// that moment. The translated contracts text goes after a newline so it is split into its
		// own rows.
		this.report = SpraDiagnosticReport.create(
				this.session,
				ClothConfigIntegration.capabilities(),
				version
		) + "\n" + Component.translatable("spra.config.fixed_contracts").getString();

		// The list starts at 32 to leave room for the title, and its height leaves 94 pixels at
		// the bottom for the copy button, the message and the back button.
		final SpraWidgetList list = this.addRenderableWidget(new SpraWidgetList(
				this.minecraft, this.width, this.height - 94, 32
		));
		for (final String line : this.report.split("\n")) {
			list.text(Component.literal(line), this.font);
		}

		this.addRenderableWidget(Button.builder(
				Component.translatable("spra.player.copy_report"), button -> {
					this.minecraft.keyboardHandler.setClipboard(this.report);
					// render draws this message between the two buttons, and getNarrationMessage
					// reads it.
					this.message = Component.translatable("spra.player.copied");
				}
				).bounds(Math.max(8, this.width / 2 - 145), this.height - 58,
				Math.min(290, this.width - 16), 20).build());
		this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button ->
				this.onClose()).bounds(this.width / 2 - 75, this.height - 26, 150, 20).build());
	}

	@Override
	public void onClose() {

		this.minecraft.setScreen(this.parent);
	}

	@Override
	public Component getNarrationMessage() {

		return this.title.copy().append(". ").append(this.message);
	}

	@Override
	public void render(final GuiGraphics graphics, final int mouseX, final int mouseY,
			final float partialTick) {

		// The opaque fill must come before super.render, or it would cover the widgets.
		graphics.fill(0, 0, this.width, this.height, 0xFF101820);
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0x91DFE7);
		graphics.drawCenteredString(this.font, this.message, this.width / 2, this.height - 37,
				0xCDD9E5);
	}
}
