package net.ralsalia.matmos.world.inventory;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.ralsalia.matmos.init.MatmosTctModMenus;

/**
 * The settings menu has no slots; it carries the player, the level and the position it was opened
 * at to the screen.
 */
public class GUIMatmosSettingsMenu extends AbstractContainerMenu {
	/**
	 * One static map shared by every instance of this menu, on both sides.
	 */
	public final static HashMap<String, Object> guistate = new HashMap<>();
	public final Level world;
	public final Player entity;
	/**
	 * These stay 0 when the menu is built without extra data.
	 */
	public int x, y, z;

	public GUIMatmosSettingsMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
		super(MatmosTctModMenus.GUI_MATMOS_SETTINGS.get(), id);
		this.entity = inv.f_35978_;
		this.world = inv.f_35978_.f_19853_;
		// The server builds its copy without extra data; the client's copy reads the position the
		// opener sent.
		if (extraData != null) {
			// The position must be the first thing in the buffer the opener wrote.
			BlockPos pos = extraData.m_130135_();
			this.x = pos.m_123341_();
			this.y = pos.m_123342_();
			this.z = pos.m_123343_();
		}
	}

	@Override
	public boolean m_6875_(Player player) {
		return true;
	}
}
