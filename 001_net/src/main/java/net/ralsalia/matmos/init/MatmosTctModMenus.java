/*
 * Holds a deferred registry of menu types in the matmos_tct namespace with one entry, the settings
 * menu, whose handle resolves only after registration runs.
 */
package net.ralsalia.matmos.init;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.ralsalia.matmos.world.inventory.GUIMatmosSettingsMenu;

public class MatmosTctModMenus {
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "matmos_tct");
	/**
	 * IForgeMenuType.create takes a factory that also receives the network buffer sent when the
	 * menu opens, so GUIMatmosSettingsMenu needs a (window id, inventory, buffer) constructor.
	 */
	public static final RegistryObject<MenuType<GUIMatmosSettingsMenu>> GUI_MATMOS_SETTINGS = REGISTRY.register("gui_matmos_settings", () -> IForgeMenuType.create(GUIMatmosSettingsMenu::new));
}
