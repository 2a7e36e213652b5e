/*
 * Searches every non-action setting on the main page and on each details page, matching the query
 * against the setting's translated label and help text. Each edit stores the query and rebuilds
 * the result list. Because the query is a field that is copied back into the box, a re-init keeps
 * the search. Picking a result opens the page holding that control and focuses it. That page is
 * the parent's root screen, or a new page screen whose parent is this search.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.config.SpraConfigCatalog;
import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.config.SpraPlayerControls;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class SpraPlayerSearchScreen extends Screen {

	private final SpraConfigScreen parent;
	private final SpraConfigEditSession session;
	private String query = "";
	private SpraWidgetList list;

	SpraPlayerSearchScreen(final SpraConfigScreen parent, final SpraConfigEditSession session) {

		super(Component.translatable("spra.config.search"));
		this.parent = parent;
		this.session = session;
	}

	@Override
	protected void init() {

		final EditBox field = this.addRenderableWidget(new EditBox(this.font, 20, 32, this.width - 40,
				20, this.title));
		field.setHint(this.title);
		field.setMaxLength(160);
		// Restores the query, so a resize (which reruns init) keeps the search.
		field.setValue(this.query);
		this.list = this.addRenderableWidget(new SpraWidgetList(
				this.minecraft, this.width, this.height - 98, 60
		));
		// The responder is attached after the list exists because results() writes into this.list.
		// The direct call below fills the list for the restored query.
		field.setResponder(value -> {
			this.query = value;
			this.results();
		});
		this.results();
		this.setInitialFocus(field);

		this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button ->
				this.onClose()).bounds(this.width / 2 - 75, this.height - 26, 150, 20).build());
	}

	private void results() {

		this.list.clearRows();
		// The insertion-ordered map keeps the root page first, followed by the details pages in
		// iteration order, so results appear in page order.
		final LinkedHashMap<String, List<SpraPlayerControls.Control>> pages = new LinkedHashMap<>();
		pages.put("root", SpraPlayerControls.PRIMARY);
		pages.putAll(SpraPlayerControls.DETAILS);
		final Set<SpraConfigCatalog.Capability> capabilities =
				ClothConfigIntegration.capabilities();
		for (final Map.Entry<String, List<SpraPlayerControls.Control>> page : pages.entrySet()) {
			for (final SpraPlayerControls.Control control : page.getValue()) {
				if (control.kind() == SpraPlayerControls.Kind.ACTION ||
						!SpraPlayerControls.visible(control, capabilities)) {
					continue;
				}
				final MutableComponent label = Component.translatable(control.labelKey());
				// This is a case-insensitive substring match on the label plus help text. A blank
				// or whitespace-only query matches everything, since contains("") is true.
				// Example: " Echo " matches a label containing "echo".
				if (!(label.getString() + " " + Component.translatable(control.helpKey())
						.getString()).toLowerCase(Locale.ROOT)
						.contains(this.query.strip().toLowerCase(Locale.ROOT))) {
					continue;
				}
				this.list.add(new SpraChoiceButton(label, label.copy().append(". ")
						.append(Component.translatable("spra.player.section." + control.section())),
						() -> {
							final SpraConfigScreen screen = page.getKey().equals("root")
									? this.parent.rootScreen()
									: new SpraConfigScreen(this, this.session, page.getKey());
							screen.focusControl(control.id());
							this.minecraft.setScreen(screen);
						}));
				// A section-name row follows each result button.
				this.list.text(Component.translatable("spra.player.section." + control.section()),
						this.font);
			}
		}
	}

	@Override
	public void onClose() {

		this.minecraft.setScreen(this.parent);
	}

	@Override
	public void render(final GuiGraphics graphics, final int mouseX, final int mouseY,
			final float partialTick) {

		graphics.fill(0, 0, this.width, this.height, 0xFF101820);
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0x91DFE7);
	}
}
