// Stand-in for the game's Font: no glyphs are drawn here; it keeps the text drawn since the last clear.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public class Font {
	/** A text drawn at a position relative to the current origin. */
	public record Drawn(String text, float x, float y) {
	}

	public final List<Drawn> drawn = new ArrayList<>();

	public int m_92889_(PoseStack poseStack, Component text, float x, float y, int color) {
		return m_92883_(poseStack, text.getString(), x, y, color);
	}

	/**
	 * Fixed six per character, not real glyph widths.
	 */
	public int m_92883_(PoseStack poseStack, String text, float x, float y, int color) {
		drawn.add(new Drawn(text, x, y));
		return (int) x + 6 * text.length();
	}
}
