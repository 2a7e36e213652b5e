// Stand-in for Forge's ModLoadingContext: the mod being loaded and the configs it registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
	private static ModLoadingContext current;
	private final String modId;
	final List<ModConfig> configs = new ArrayList<>();

	ModLoadingContext(String modId) {
		this.modId = modId;
		current = this;
	}

	public static ModLoadingContext get() {
		return current;
	}

	/** Registers a config in the file "modid-type.toml". */
	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
		registerConfig(type, spec, modId + "-" + type.name().toLowerCase() + ".toml");
	}

	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
		configs.add(new ModConfig(spec, fileName));
	}
}
