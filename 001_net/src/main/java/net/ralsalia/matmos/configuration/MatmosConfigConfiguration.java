/*
 * Defines six boolean options, all defaulting to true, in one section and builds them into SPEC
 * inside a static initializer, so the option handles and the finished spec exist as soon as the
 * class loads.
 */
package net.ralsalia.matmos.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

public class MatmosConfigConfiguration {
	public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
	public static final ForgeConfigSpec SPEC;
	public static final ForgeConfigSpec.ConfigValue<Boolean> MUSIC;
	public static final ForgeConfigSpec.ConfigValue<Boolean> WIND;
	public static final ForgeConfigSpec.ConfigValue<Boolean> INVENTORY;
	public static final ForgeConfigSpec.ConfigValue<Boolean> CAVE;
	public static final ForgeConfigSpec.ConfigValue<Boolean> NETHER;
	public static final ForgeConfigSpec.ConfigValue<Boolean> WATER;
	static {
		// Every define between push and pop is nested under this section name as spelled; build
		// comes after pop so the finished SPEC contains all six entries.
		BUILDER.push("Gamplay");
		MUSIC = BUILDER.define("Music", true);
		WIND = BUILDER.define("Wind", true);
		INVENTORY = BUILDER.define("Inventory", true);
		CAVE = BUILDER.define("Cave", true);
		NETHER = BUILDER.define("Nether", true);
		WATER = BUILDER.define("Water", true);
		BUILDER.pop();
		SPEC = BUILDER.build();
	}
}
