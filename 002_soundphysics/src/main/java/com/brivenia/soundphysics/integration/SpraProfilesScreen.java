/*
 * Manages portable profile files in a folder under the config directory through one screen with
 * four modes: a home menu, export under a file name, a file picker, and a preview before merging a
 * file into the edit session. Every mode or page change goes through rebuildWidgets. init then
 * redraws the whole list from mode, page, filename, preview and message. A failure stores a
 * message, reports the exception and rebuilds, so the message shows as the first row. Back from
 * any other mode returns to home; only home leaves to the parent.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.config.SpraConfigCatalog;
import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.config.SpraPlayerControls;
import com.brivenia.soundphysics.config.SpraPortableProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

final class SpraProfilesScreen extends Screen {

	/**
	 * Rows per page, both for the file list and for preview rows.
	 */
	private static final int PAGE_SIZE = 24;

	private enum Mode {
		HOME, EXPORT, IMPORT, PREVIEW
	}

	private final Screen parent;
	private final SpraConfigEditSession session;
	private Mode mode = Mode.HOME;
	private SpraPortableProfile.Preview preview;
	private String filename = "profile";
	/**
	 * Shown as the first row and in narration. It lasts across rebuilds until a success or failure
	 * replaces it.
	 */
	private Component message = Component.empty();
	private int page;
	private SpraWidgetList list;

	SpraProfilesScreen(final Screen parent, final SpraConfigEditSession session) {

		super(Component.translatable("spra.player.profiles"));
		this.parent = parent;
		this.session = session;
	}

	/**
	 * Any IOException from resolving the folder is turned into a message by each caller.
	 */
	private Path folder() throws IOException {

		return SpraPortableProfile.folder(FMLPaths.CONFIGDIR.get().resolve(
				"sound_physics_aeronautics"));
	}

	@Override
	protected void init() {

		this.list = this.addRenderableWidget(new SpraWidgetList(
				this.minecraft, this.width, this.height - 80, 32
		));
		this.list.text(this.message, this.font);
		switch (this.mode) {
		case HOME -> {
			this.list.text(Component.translatable("spra.config.profile.scope"), this.font);
			this.button("spra.config.profile.export", () -> this.open(Mode.EXPORT));
			this.button("spra.config.profile.import", () -> this.open(Mode.IMPORT));
			this.button("spra.config.profile.open_folder", () -> {
				try {
					Util.getPlatform().openFile(this.folder().toFile());
				} catch (IOException failure) {
					this.fail("spra.config.profile.folder_failed", failure);
				}
			});
		}
		case EXPORT -> {
			this.list.text(Component.translatable("spra.config.profile.export_scope"), this.font);
			final EditBox field = new EditBox(this.font, 0, 0, this.list.getRowWidth(), 20,
					Component.translatable("spra.config.profile.name"));
			field.setMaxLength(64);
			field.setValue(this.filename);
			// Updating on every edit lets the export button read the current text and lets
			// rebuilds keep it.
			field.setResponder(value -> this.filename = value);
			this.list.add(field);
			this.button("spra.config.profile.export", () -> {
				try {
					// On success this records the written file name and goes home. On IOException
					// or IllegalArgumentException it stays in export mode with a failure message.
					final java.nio.file.Path file = SpraPortableProfile.export(
							this.folder(), this.filename, this.session);
					this.message = Component.translatable("spra.config.profile.exported",
							file.getFileName().toString());
					this.open(Mode.HOME);
				} catch (IOException | IllegalArgumentException failure) {
					this.fail("spra.config.profile.export_failed", failure);
				}
			});
		}
		case IMPORT -> {
			this.list.text(Component.translatable("spra.config.profile.select"), this.font);
			try {
				final java.util.List<String> files = SpraPortableProfile.files(this.folder());
				// Ceiling division with at least one page: 0 files gives 1 page, 24 gives 1, 25
				// gives 2.
				final int pages = Math.max(1, (files.size() + PAGE_SIZE - 1) / PAGE_SIZE);
				// The clamp keeps the subList start in range if the file count dropped. For 25
				// files on page 1 it takes subList(24, 25).
				this.page = Math.min(this.page, pages - 1);
				this.list.text(Component.translatable("spra.config.results", files.size(),
						this.page + 1, pages), this.font);
				for (final String file : files.subList(this.page * PAGE_SIZE,
						Math.min(files.size(), (this.page + 1) * PAGE_SIZE))) {
					this.list.add(Button.builder(Component.literal(file), button -> {
						try {
							// The preview is stored in a field so PREVIEW mode can draw it after
							// the rebuild.
							this.preview = SpraPortableProfile.preview(this.session,
									SpraPortableProfile.read(this.folder(), file));
							this.open(Mode.PREVIEW);
						} catch (IOException | IllegalArgumentException failure) {
							this.fail("spra.config.profile.import_failed", failure);
						}
					}).build());
				}
				this.pagination(pages);
			} catch (IOException failure) {
				this.list.text(Component.translatable("spra.config.profile.folder_failed"),
						this.font);
			}
		}
		case PREVIEW -> {
			this.list.text(Component.translatable("spra.config.profile.preview"), this.font);
			this.list.text(Component.translatable("spra.config.profile.result_quality",
					SpraConfigScreen.choice(SpraPlayerControls.displayed(this.preview.proposal(),
							"overall")), SpraConfigScreen.choice(SpraPlayerControls.state(
							this.preview.proposal()).get("overall"))), this.font);
			// One count row per kind, tallied over all preview rows, not just the current page.
			for (final SpraPortableProfile.Kind kind : SpraPortableProfile.Kind.values()) {
				this.list.text(Component.translatable("spra.config.profile.count",
						Component.translatable(kind.labelKey()), this.preview.rows().stream()
								.filter(row -> row.kind() == kind).count()), this.font);
			}
			final Button importButton = Button.builder(Component.translatable(
					"spra.config.profile.import_draft"), button -> {
						try {
							// On success the screen returns home with a message, and the footer
							// follows session.dirty().
							this.session.importProfile(this.preview);
							this.message = Component.translatable("spra.config.profile.imported_draft");
							this.open(Mode.HOME);
						} catch (IllegalArgumentException | IllegalStateException failure) {
							this.fail("spra.config.profile.import_failed", failure);
						}
					}).build();
			// The import button is disabled for an invalid preview, and an explanation row is
			// added below it.
			importButton.active = this.preview.valid();
			this.list.add(importButton);
			if (!this.preview.valid()) {
				this.list.text(Component.translatable("spra.config.profile.invalid_block"),
						this.font);
			}
			final Set<SpraConfigCatalog.Capability> capabilities =
					ClothConfigIntegration.capabilities();
			final int pages = Math.max(1, (this.preview.rows().size() + PAGE_SIZE - 1) / PAGE_SIZE);
			this.page = Math.min(this.page, pages - 1);
			this.list.text(Component.translatable("spra.config.results",
					this.preview.rows().size(), this.page + 1, pages), this.font);
			for (final SpraPortableProfile.Row row : this.preview.rows().subList(
					this.page * PAGE_SIZE, Math.min(this.preview.rows().size(),
							(this.page + 1) * PAGE_SIZE))) {
				this.list.text(Component.translatable("spra.config.profile.row", row.key(),
						row.value(), Component.translatable(row.kind().labelKey())), this.font);
				// CHANGED or UNCHANGED rows whose capability is neither ALWAYS nor currently
				// present get a note naming the inactive capability.
				if ((row.kind() == SpraPortableProfile.Kind.CHANGED ||
						row.kind() == SpraPortableProfile.Kind.UNCHANGED) &&
						row.capability() != SpraConfigCatalog.Capability.ALWAYS &&
						!capabilities.contains(row.capability())) {
					this.list.text(Component.translatable("spra.config.profile.inactive",
							Component.translatable("spra.config.capability." +
									row.capability().name().toLowerCase(Locale.ROOT))), this.font);
				}
			}
			this.pagination(pages);
		}
		}

		this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button ->
				this.onClose()).bounds(this.width / 2 - 75, this.height - 28, 150, 20).build());
	}

	private void pagination(final int pages) {

		// Page buttons are added only where another page exists. They change the page but keep the
		// mode.
		if (this.page > 0) {
			this.button("spra.config.previous_page", () -> {
				this.page--;
				this.rebuildWidgets();
			});
		}
		if (this.page + 1 < pages) {
			this.button("spra.config.next_page", () -> {
				this.page++;
				this.rebuildWidgets();
			});
		}
	}

	private void open(final Mode destination) {

		this.mode = destination;
		// Resetting the page makes each mode start on its first page.
		this.page = 0;
		this.rebuildWidgets();
	}

	private void fail(final String key, final Exception failure) {

		// The mode is left unchanged, so the user stays where the failure happened.
		this.message = Component.translatable(key);
		SpraConfigScreen.reportFailure(key, failure);
		this.rebuildWidgets();
	}

	private void button(final String key, final Runnable action) {

		this.list.add(Button.builder(Component.translatable(key), button -> action.run()).build());
	}

	@Override
	public void onClose() {

		// Both the back button and the close key come here, so any non-home mode steps back to
		// home first.
		if (this.mode == Mode.HOME) {
			this.minecraft.setScreen(this.parent);
		} else {
			this.open(Mode.HOME);
		}
	}

	@Override
	public Component getNarrationMessage() {

		return this.title.copy().append(". ").append(this.message).append(". ")
				.append(Component.translatable(this.session.dirty() ? "spra.config.unsaved" :
						"spra.config.profile.scope"));
	}

	@Override
	public void render(final GuiGraphics graphics, final int mouseX, final int mouseY,
			final float partialTick) {

		super.render(graphics, mouseX, mouseY, partialTick);
		// The title is trimmed to width minus 16 so it fits on narrow screens.
		graphics.drawCenteredString(this.font, this.font.plainSubstrByWidth(this.title.getString(),
						this.width - 16), this.width / 2, 12, 0xFFFFFF);
		// The footer reports unsaved or saved from session.dirty(), so an imported draft shows as
		// unsaved.
		graphics.drawCenteredString(this.font, Component.translatable(this.session.dirty() ?
				"spra.config.unsaved" : "spra.player.saved"), this.width / 2, this.height - 41,
				0xCDD9E5);
	}
}
