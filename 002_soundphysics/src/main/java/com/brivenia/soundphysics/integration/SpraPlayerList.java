/*
 * A scrolling list of settings rows, each pairing a control widget with an optional details button
 * and a help button, under a wrapped label with an optional section heading and status line. Every
 * row shares one height, computed up front as the tallest row any given control needs, using the
 * same width rules that Row.render later applies. Callers add rows through control in display
 * order. The list remembers the previous row's section and status, so a heading appears only when
 * the section changes and a repeated status is drawn once. Focus and hover decide which help text
 * help() returns.
 */
package com.brivenia.soundphysics.integration;

import com.brivenia.soundphysics.config.SpraPlayerControls;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

final class SpraPlayerList extends ContainerObjectSelectionList<SpraPlayerList.Row> {

	private final Minecraft client;
	private final int rowWidth;
	private final boolean narrow;
	private Row hoveredRow;
	private String lastSection;
	private Component lastStatus = Component.empty();

	SpraPlayerList(final Minecraft client, final int width, final int height, final int top,
			final List<SpraPlayerControls.Control> controls,
			final Function<String, Component> values,
			final Function<String, Component> statuses) {

		// The height is clamped to at least 24 so a very short screen still gets a usable list.
		super(client, width, Math.max(24, height), top,
				rowHeight(client, width, controls, values, statuses));
		this.client = client;
		// Width minus 32, clamped to 200..700: width 400 gives 368, and width 1000 gives 700.
		// Below width 500 the label is stacked above the control.
		this.rowWidth = Math.max(200, Math.min(700, width - 32));
		this.narrow = width < 500;
	}

	/**
	 * For each control this adds up the wrapped label (lines times 10, plus 12 for a possible
	 * section heading), the value widget (max(20, lines*10+10)) and any nonblank status. Stacked
	 * layouts sum the label and value; wide ones take the larger. Then 14 is added. Value width
	 * subtracts 28 for the help button, or 86 with a details button, which matches render's
	 * sizing. Example, wide with one-line label and value and no status: max(22, 20) + 14 = 36.
	 * With no controls the height is 46.
	 */
	private static int rowHeight(final Minecraft client, final int width,
			final List<SpraPlayerControls.Control> controls,
			final Function<String, Component> values,
			final Function<String, Component> statuses) {

		final int rowWidth = Math.max(200, Math.min(700, width - 32));
		final int labelWidth = width < 500 ? rowWidth - 12 : rowWidth / 2 - 12;
		return controls.stream().mapToInt(control -> {
			final int label = lines(client, Component.translatable(control.labelKey()), labelWidth);
			final int value = lines(client, values.apply(control.id()), (width < 500 ? rowWidth - 13
					: rowWidth / 2 - 5) - (control.detail() == null ? 28 : 86) - 10);
			final int valueHeight = Math.max(20, value * 10 + 10);
			final int status = statuses.apply(control.id()).getString().isBlank() ? 0
					: lines(client, statuses.apply(control.id()), rowWidth - 16) * 10 + 3;
			final int main = width < 500 ? label * 10 + 12 + valueHeight
					: Math.max(label * 10 + 12, valueHeight);
			return main + status + 14;
		}).max().orElse(46);
	}

	private static int lines(final Minecraft client, final Component text, final int width) {

		// The 40 pixel floor keeps the split width positive on the narrowest layouts.
		return client.font.getSplitter().splitLines(text, Math.max(40, width), Style.EMPTY).size();
	}

	Component help() {

		// A focused row wins over a hovered one. hoveredRow is only ever reassigned, so it keeps
		// the last row the mouse was over.
		final Row row = this.getFocused() != null ? this.getFocused() : this.hoveredRow;
		return row == null ? Component.empty() : Component.translatable(row.control.helpKey());
	}

	@Override
	public int getRowWidth() {

		return this.rowWidth;
	}

	void control(final SpraPlayerControls.Control control, final AbstractWidget widget,
			final Component status, final Runnable details, final Runnable help) {

		// A status repeated from the previous row is drawn only once but still narrated
		this.addEntry(new Row(control, widget, status.equals(this.lastStatus) ? Component.empty()
				: status, status, details, help,
				!Objects.equals(this.lastSection, control.section())));
		// Stored for the next call. The first row's section is compared with null, so it starts a
		// section unless its section is null.
		this.lastSection = control.section();
		this.lastStatus = status;
	}

	int focusedIndex() {

		// Returns -1 when nothing is focused.
		return this.children().indexOf(this.getFocused());
	}

	void focusRow(final int index) {

		// Out-of-range indexes such as -1 or the size are ignored, so callers need not check
		// bounds.
		if (index < 0 || index >= this.children().size()) {
			return;
		}
		final Row row = this.children().get(index);
		this.setFocused(row);
		row.setFocused(row.widgets.getFirst());
		this.ensureVisible(row);
	}

	final class Row extends ContainerObjectSelectionList.Entry<Row> {

		final SpraPlayerControls.Control control;
		/**
		 * The order is fixed: main control first, then the optional details button, then help
		 * last. render takes a size of 3 to mean a details button exists.
		 */
		final List<AbstractWidget> widgets = new ArrayList<>();
		final Component status;
		final boolean sectionStart;

		Row(final SpraPlayerControls.Control control, final AbstractWidget widget,
				final Component visibleStatus, final Component fullStatus, final Runnable details,
				final Runnable help, final boolean sectionStart) {

			this.control = control;
			this.status = visibleStatus;
			this.widgets.add(widget);
			this.sectionStart = sectionStart;
			if (details != null) {
				this.widgets.add(Button.builder(Component.translatable("spra.player.details"),
						button -> details.run()).build());
			}
			// Narration includes the full status, so a status hidden as a repeat is still read
			// aloud.
			this.widgets.add(Button.builder(Component.literal("?"), button -> help.run())
					.createNarration(supplier -> Component.translatable(control.labelKey())
							.append(". ").append(Component.translatable(control.helpKey()))
							.append(". ").append(fullStatus))
					.build());
		}

		@Override
		public List<? extends GuiEventListener> children() {
			return this.widgets;
		}

		@Override
		public List<? extends NarratableEntry> narratables() {
			return this.widgets;
		}

		@Override
		public void render(final GuiGraphics graphics, final int index, final int top,
				final int left, final int width, final int height, final int mouseX,
				final int mouseY, final boolean hovering, final float partialTick) {

			// A row counts as focused when one of its widgets holds focus.
			final boolean rowFocused = this.getFocused() != null;
			if (hovering) {
				SpraPlayerList.this.hoveredRow = this;
			}
			graphics.fill(left, top, left + width, top + height - 2,
					rowFocused ? 0xFF243E49 : 0xFF18232E);
			graphics.fill(left, top, left + 3, top + height - 2,
					rowFocused ? 0xFF91DFE7 : 0xFF43647B);
			final int labelWidth = SpraPlayerList.this.narrow ? width - 12 : width / 2 - 12;
			int labelTop = top + 5;
			if (this.sectionStart) {
				graphics.drawString(SpraPlayerList.this.client.font,
						Component.translatable("spra.player.section." + this.control.section()),
						left + 8, labelTop, 0x91DFE7);
				labelTop += 12;
			}
			graphics.drawWordWrap(SpraPlayerList.this.client.font,
					Component.translatable(this.control.labelKey()), left + 8, labelTop, labelWidth,
					this.widgets.getFirst().active ? 0xFFFFFF : 0xFF83909A);
			final int controlLeft = SpraPlayerList.this.narrow ? left + 8 : left + width / 2;
			// Example, wide row with left 0 and width 600: controlLeft 300, so controlWidth = 295,
			// or 237 with details. The main widget then gets 237 - 28 = 209.
			final int controlWidth = left + width - 5 - controlLeft
					- (this.widgets.size() == 3 ? 58 : 0);
			// Sizes and positions are reset each frame. The 28 subtracted leaves room for the
			// 22-wide help button.
			this.widgets.getFirst().setWidth(controlWidth - 28);
			final int valueHeight = Math.max(20, lines(SpraPlayerList.this.client,
					this.widgets.getFirst().getMessage(), this.widgets.getFirst().getWidth() - 10)
					* 10 + 10);
			// The main widget grows with its wrapped message, using the same formula as rowHeight.
			this.widgets.getFirst().setHeight(valueHeight);
			final int labelHeight = lines(SpraPlayerList.this.client,
					Component.translatable(this.control.labelKey()), labelWidth) * 10;
			final int controlTop = SpraPlayerList.this.narrow ? labelTop + labelHeight + 3 : top + 4;
			this.widgets.getFirst().setPosition(controlLeft, controlTop);
			if (this.widgets.size() == 3) {
				this.widgets.get(1).setWidth(55);
				// The details button is 55 wide and sits just left of the help button.
				this.widgets.get(1).setPosition(left + width - 58 - 27, controlTop);
			}
			final AbstractWidget help = this.widgets.getLast();
			help.setWidth(22);
			help.setPosition(left + width - 26, controlTop);
			if (!this.status.getString().isBlank()) {
				// The status is placed under whichever ends lower, the label or the control.
				graphics.drawWordWrap(SpraPlayerList.this.client.font, this.status, left + 8,
						Math.max(labelTop + labelHeight, controlTop + valueHeight) + 3,
						width - 16, 0xFFE0C18C);
			}
			// The entry draws its own children, so each widget must be rendered here.
			for (final AbstractWidget widget : this.widgets) {
				widget.render(graphics, mouseX, mouseY, partialTick);
			}
		}
	}
}
