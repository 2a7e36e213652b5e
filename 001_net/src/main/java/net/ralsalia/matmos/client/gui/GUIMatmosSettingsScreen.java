/*
 * Builds a settings screen over a GUIMatmosSettingsMenu: the constructor copies the world, block
 * position and player from the menu, m_7856_ creates the buttons, and m_7286_, m_7027_ and m_6305_
 * draw textures, labels, per-setting status text and an entity preview. Each toggle button sends a
 * GUIMatmosSettingsButtonMessage with its index and the stored x, y, z to the server, and also
 * calls handleButtonAction on the client with the same values. Every button is also put into the
 * static guistate map shared with the menu class, under "button:" plus its field name.
 */
package net.ralsalia.matmos.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.ralsalia.matmos.MatmosTctMod;
import net.ralsalia.matmos.network.GUIMatmosSettingsButtonMessage;
import net.ralsalia.matmos.procedures.CaveReturnProcedure;
import net.ralsalia.matmos.procedures.GUIentityProcedure;
import net.ralsalia.matmos.procedures.InventoryReturnProcedure;
import net.ralsalia.matmos.procedures.MusicReturnProcedure;
import net.ralsalia.matmos.procedures.NetherReturnProcedure;
import net.ralsalia.matmos.procedures.WaterReturnProcedure;
import net.ralsalia.matmos.procedures.WindReturnProcedure;
import net.ralsalia.matmos.world.inventory.GUIMatmosSettingsMenu;

public class GUIMatmosSettingsScreen extends AbstractContainerScreen<GUIMatmosSettingsMenu> {
	/**
	 * Same map object as GUIMatmosSettingsMenu.guistate, so entries put here are reachable through
	 * the menu class and outlive this screen; each run of m_7856_ replaces them by key.
	 */
	private final static HashMap<String, Object> guistate = GUIMatmosSettingsMenu.guistate;
	private final Level world;
	/**
	 * Block coordinates copied from the container; every button message carries them unchanged.
	 */
	private final int x, y, z;
	private final Player entity;
	Button button_music;
	Button button_cave;
	Button button_nether;
	Button button_water;
	Button button_wind;
	Button button_inventory;
	Button button_empty;
	Button button_leave;
	Button button_leave1;
	public GUIMatmosSettingsScreen(GUIMatmosSettingsMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// Fixed 176 by 166 values; the drawing and button positions below are offsets from
		// f_97735_ and f_97736_, not from these.
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	@Override
	public boolean m_7043_() {
		return true;
	}

	@Override
	public void m_6305_(PoseStack ms, int mouseX, int mouseY, float partialTicks) {
		this.m_7333_(ms);
		super.m_6305_(ms, mouseX, mouseY, partialTicks);
		// Draws only when GUIentityProcedure returns a LivingEntity. The angles come from the
		// mouse offset over 40.0: with the mouse 40 pixels left of f_97735_ - 52, the first angle
		// is atan(40 / 40.0) = atan(1), about 0.785.
		if (GUIentityProcedure.execute(world) instanceof LivingEntity l)
			InventoryScreen.renderEntityInInventoryRaw(this.f_97735_ - 52, this.f_97736_ + 143, 100, 0F + (float) Math.atan((this.f_97735_ - 52 - mouseX) / 40.0), (float) Math.atan(((this.f_97736_ + 94) - mouseY) / 40.0), l);
		// Called after the entity is drawn, so whatever m_7025_ draws lands on top of the preview.
		this.m_7025_(ms, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(PoseStack ms, float partialTicks, int mouseX, int mouseY) {
		// The four colour values of 1 are set before any texture is bound, and m_69461_ at the end
		// follows all three draws.
		RenderSystem.m_157429_(1, 1, 1, 1);
		RenderSystem.m_69478_();
		RenderSystem.m_69453_();
		RenderSystem.m_157456_(0, new ResourceLocation("matmos_tct:textures/screens/guimenu.png"));
		// The 400 by 230 background is drawn first so the logo and banner drawn next appear over
		// it.
		this.m_93133_(ms, this.f_97735_ - 112, this.f_97736_ - 32, 0, 0, 400, 230, 400, 230);
		RenderSystem.m_157456_(0, new ResourceLocation("matmos_tct:textures/screens/gui.logo.matmos.png"));
		this.m_93133_(ms, this.f_97735_ - 103, this.f_97736_ - 23, 0, 0, 50, 50, 50, 50);
		RenderSystem.m_157456_(0, new ResourceLocation("matmos_tct:textures/screens/matmos-mod.png"));
		this.m_93133_(ms, this.f_97735_ + 64, this.f_97736_ - 23, 0, 0, 190, 57, 190, 57);
		RenderSystem.m_69461_();
	}

	@Override
	public boolean m_7933_(int key, int scanCode, int modifiers) {
		// Key code 256 is consumed here: m_6915_ is called on f_96541_.f_91074_ and true is
		// returned, so the superclass never sees that key; every other key falls through to super.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, scanCode, modifiers);
	}

	protected void m_7027_(PoseStack poseStack, int mouseX, int mouseY) {


		// Fixed translated labels; their text comes from language files, not from code.
		this.f_96547_.m_92889_(poseStack, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.label_matmos"), -49, -18, -1);

		this.f_96547_.m_92889_(poseStack, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.label_the_tct"), -49, -5, -1);

		this.f_96547_.m_92889_(poseStack, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.label_v70"), -49, 9, -1);

		this.f_96547_.m_92889_(poseStack, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.label_to_change_the_volume_go_to_the"), 19, 162, -12829636);

		this.f_96547_.m_92889_(poseStack, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.label_and_change_the_ambient_and_playe"), 19, 171, -12829636);

		this.f_96547_.m_92889_(poseStack, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.label_adds_a_sound_engine_that_detect"), 14, 40, -13421773);

		this.f_96547_.m_92889_(poseStack, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.label_which_biome_outside_in_a_house"), 19, 49, -13421773);

		this.f_96547_.m_92889_(poseStack, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.label_on_top_of_a_cliff_to_adapt_the_s"), 19, 58, -13421773);

		// Status strings are fetched from the procedures on every call, so a toggled setting shows
		// its new value without rebuilding the screen. Each y is its button row plus 6: the wind
		// button sits at row 108, its text at 114.
		this.f_96547_.m_92883_(poseStack, WindReturnProcedure.execute(entity), 100, 114, -12829636);

		this.f_96547_.m_92883_(poseStack, InventoryReturnProcedure.execute(entity), 100, 141, -12829636);

		this.f_96547_.m_92883_(poseStack, CaveReturnProcedure.execute(entity), 226, 87, -12829636);

		this.f_96547_.m_92883_(poseStack, NetherReturnProcedure.execute(entity), 226, 114, -12829636);

		this.f_96547_.m_92883_(poseStack, WaterReturnProcedure.execute(entity), 226, 141, -12829636);

		this.f_96547_.m_92883_(poseStack, MusicReturnProcedure.execute(entity), 100, 87, -12829636);
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// Button layout is two columns at x offsets 32 and 154 and three rows at 81, 108 and 135,
		// 27 pixels apart. The index sent (0 for music) must match the index handleButtonAction
		// and the server expect.
		button_music = new Button(this.f_97735_ + 32, this.f_97736_ + 81, 101, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_music"), e -> {
			MatmosTctMod.PACKET_HANDLER.sendToServer(new GUIMatmosSettingsButtonMessage(0, x, y, z));
			// The same index and coordinates are handled locally right after the packet is queued,
			// so the client runs the action without waiting for the server.
			GUIMatmosSettingsButtonMessage.handleButtonAction(entity, 0, x, y, z);
		});
		guistate.put("button:button_music", button_music);
		this.m_142416_(button_music);
		button_cave = new Button(this.f_97735_ + 154, this.f_97736_ + 81, 101, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_cave"), e -> {
			MatmosTctMod.PACKET_HANDLER.sendToServer(new GUIMatmosSettingsButtonMessage(1, x, y, z));
			GUIMatmosSettingsButtonMessage.handleButtonAction(entity, 1, x, y, z);
		});
		guistate.put("button:button_cave", button_cave);
		this.m_142416_(button_cave);
		button_nether = new Button(this.f_97735_ + 154, this.f_97736_ + 108, 101, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_nether"), e -> {
			MatmosTctMod.PACKET_HANDLER.sendToServer(new GUIMatmosSettingsButtonMessage(2, x, y, z));
			GUIMatmosSettingsButtonMessage.handleButtonAction(entity, 2, x, y, z);
		});
		guistate.put("button:button_nether", button_nether);
		this.m_142416_(button_nether);
		button_water = new Button(this.f_97735_ + 154, this.f_97736_ + 135, 101, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_water"), e -> {
			MatmosTctMod.PACKET_HANDLER.sendToServer(new GUIMatmosSettingsButtonMessage(3, x, y, z));
			GUIMatmosSettingsButtonMessage.handleButtonAction(entity, 3, x, y, z);
		});
		guistate.put("button:button_water", button_water);
		this.m_142416_(button_water);
		// Wind uses index 4 though it sits in the left column's second row; indices follow
		// creation order, not position.
		button_wind = new Button(this.f_97735_ + 32, this.f_97736_ + 108, 101, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_wind"), e -> {
			MatmosTctMod.PACKET_HANDLER.sendToServer(new GUIMatmosSettingsButtonMessage(4, x, y, z));
			GUIMatmosSettingsButtonMessage.handleButtonAction(entity, 4, x, y, z);
		});
		guistate.put("button:button_wind", button_wind);
		this.m_142416_(button_wind);
		button_inventory = new Button(this.f_97735_ + 32, this.f_97736_ + 135, 101, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_inventory"), e -> {
			MatmosTctMod.PACKET_HANDLER.sendToServer(new GUIMatmosSettingsButtonMessage(5, x, y, z));
			GUIMatmosSettingsButtonMessage.handleButtonAction(entity, 5, x, y, z);
		});
		guistate.put("button:button_inventory", button_inventory);
		this.m_142416_(button_inventory);
		// button_empty and button_leave have empty press handlers, so they send no message and
		// call no handler.
		button_empty = new Button(this.f_97735_ + -233, this.f_97736_ + -32, 55, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_empty"), e -> {
		});
		guistate.put("button:button_empty", button_empty);
		this.m_142416_(button_empty);
		button_leave = new Button(this.f_97735_ + -103, this.f_97736_ + 168, 50, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_leave"), e -> {
		});
		guistate.put("button:button_leave", button_leave);
		this.m_142416_(button_leave);
		// Sends index 8; indices 6 and 7 are sent by no button on this screen.
		button_leave1 = new Button(this.f_97735_ + -49, this.f_97736_ + 168, 51, 20, Component.m_237115_("gui.matmos_tct.gui_matmos_settings.button_leave1"), e -> {
			MatmosTctMod.PACKET_HANDLER.sendToServer(new GUIMatmosSettingsButtonMessage(8, x, y, z));
			GUIMatmosSettingsButtonMessage.handleButtonAction(entity, 8, x, y, z);
		});
		guistate.put("button:button_leave1", button_leave1);
		this.m_142416_(button_leave1);
	}
}
