/*
 * Declares the mod's sound events in a deferred registry under the matmos_tct namespace, grouped
 * by dotted ids for biomes, weather, inventory, caves, water, the nether, the player and music.
 * Each entry pairs a registry name with a supplier that builds a SoundEvent at registration time,
 * and the field it returns is a handle that resolves only after registration has run. Each
 * supplier's ResourceLocation repeats the registry name, so the sound's own location and its
 * registry id are the same.
 */
package net.ralsalia.matmos.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MatmosTctModSounds {
	/**
	 * All entries below use the namespace given here, and the sound ids are looked up as keys in
	 * that namespace's sounds.json, so a renamed id needs the matching key renamed there too.
	 */
	public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "matmos_tct");
	/**
	 * Worked pattern for every entry: the name biome.plain.night.cricket becomes
	 * matmos_tct:biome.plain.night.cricket, and the field name is the id upper-cased with dots
	 * turned into underscores; the name passed to register and the path in the supplier must stay
	 * equal.
	 */
	public static final RegistryObject<SoundEvent> BIOME_PLAIN_NIGHT_CRICKET = REGISTRY.register("biome.plain.night.cricket",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.plain.night.cricket")));
	public static final RegistryObject<SoundEvent> BIOME_PLAIN_DAY_BIRD = REGISTRY.register("biome.plain.day.bird",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.plain.day.bird")));
	/**
	 * weather.wind.wind and the later weather.wind are separate ids, because a path that shares a
	 * prefix with another is still a distinct key; registering one name twice in this register is
	 * rejected with an exception.
	 */
	public static final RegistryObject<SoundEvent> WEATHER_WIND_WIND = REGISTRY.register("weather.wind.wind",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "weather.wind.wind")));
	public static final RegistryObject<SoundEvent> WEATHER_WIND_SNOWWIND = REGISTRY.register("weather.wind.snowwind",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "weather.wind.snowwind")));
	/**
	 * The og entries add one more dot level; dots are allowed in ResourceLocation paths along with
	 * lowercase letters, digits, underscores, hyphens and slashes, but uppercase letters would
	 * make the constructor throw.
	 */
	public static final RegistryObject<SoundEvent> WEATHER_WIND_OG_WIND = REGISTRY.register("weather.wind.og.wind",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "weather.wind.og.wind")));
	public static final RegistryObject<SoundEvent> WEATHER_WIND_OG_STRONGWIND = REGISTRY.register("weather.wind.og.strongwind",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "weather.wind.og.strongwind")));
	/**
	 * The inventory ids use one entry per item kind under a shared prefix, so adding a kind means
	 * a new inventory entry here plus its sounds.json key.
	 */
	public static final RegistryObject<SoundEvent> INVENTORY_GENERIC = REGISTRY.register("inventory.generic",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "inventory.generic")));
	public static final RegistryObject<SoundEvent> INVENTORY_UTILITY = REGISTRY.register("inventory.utility",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "inventory.utility")));
	public static final RegistryObject<SoundEvent> INVENTORY_SWORD = REGISTRY.register("inventory.sword",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "inventory.sword")));
	public static final RegistryObject<SoundEvent> INVENTORY_FOOD = REGISTRY.register("inventory.food",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "inventory.food")));
	public static final RegistryObject<SoundEvent> INVENTORY_BOW = REGISTRY.register("inventory.bow",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "inventory.bow")));
	public static final RegistryObject<SoundEvent> INVENTORY_LARGEITEM = REGISTRY.register("inventory.largeitem",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "inventory.largeitem")));
	public static final RegistryObject<SoundEvent> INVENTORY_BACKPACK = REGISTRY.register("inventory.backpack",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "inventory.backpack")));
	/**
	 * The spelling ambiant is part of the id itself and is reused across jungle, desert, cave,
	 * nether and forest entries; correcting it here alone would break the link to the sounds.json
	 * keys.
	 */
	public static final RegistryObject<SoundEvent> BIOME_JUNGLE_DAY_AMBIANT = REGISTRY.register("biome.jungle.day.ambiant",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.jungle.day.ambiant")));
	public static final RegistryObject<SoundEvent> BIOME_JUNGLE_NIGHT_AMBIANT = REGISTRY.register("biome.jungle.night.ambiant",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.jungle.night.ambiant")));
	public static final RegistryObject<SoundEvent> BIOME_DESERT_DAY_AMBIANT = REGISTRY.register("biome.desert.day.ambiant",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.desert.day.ambiant")));
	public static final RegistryObject<SoundEvent> CAVE_AMBIANT = REGISTRY.register("cave.ambiant",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "cave.ambiant")));
	public static final RegistryObject<SoundEvent> CAVE_DARKAMBIANT = REGISTRY.register("cave.darkambiant",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "cave.darkambiant")));
	public static final RegistryObject<SoundEvent> WEATHER_THUNDER = REGISTRY.register("weather.thunder",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "weather.thunder")));
	/**
	 * The suppliers run only when the registry event fires, so calling get on any of these fields
	 * before then fails instead of returning a sound.
	 */
	public static final RegistryObject<SoundEvent> WEATHER_WIND = REGISTRY.register("weather.wind",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "weather.wind")));
	public static final RegistryObject<SoundEvent> WEATHER_STRONGWIND = REGISTRY.register("weather.strongwind",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "weather.strongwind")));
	public static final RegistryObject<SoundEvent> WEATHER_INTERIORWIND = REGISTRY.register("weather.interiorwind",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "weather.interiorwind")));
	public static final RegistryObject<SoundEvent> BLOCK_WATER_WATERFALL = REGISTRY.register("block.water.waterfall",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "block.water.waterfall")));
	public static final RegistryObject<SoundEvent> BIOME_NETHER_MOAN = REGISTRY.register("biome.nether.moan",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.nether.moan")));
	public static final RegistryObject<SoundEvent> BIOME_NETHER_AMBIANT = REGISTRY.register("biome.nether.ambiant",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.nether.ambiant")));
	public static final RegistryObject<SoundEvent> PLAYER_SPEEDWIND = REGISTRY.register("player.speedwind",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "player.speedwind")));
	public static final RegistryObject<SoundEvent> BLOCK_WATER_WATERSTILL = REGISTRY.register("block.water.waterstill",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "block.water.waterstill")));
	/**
	 * Music entries are ordinary sound events like the rest; nothing in this class separates them
	 * from ambient sounds beyond the music prefix of the id.
	 */
	public static final RegistryObject<SoundEvent> MUSIC_JUNGLE = REGISTRY.register("music.jungle",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "music.jungle")));
	public static final RegistryObject<SoundEvent> MUSIC_DESERTVILLAGE = REGISTRY.register("music.desertvillage",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "music.desertvillage")));
	public static final RegistryObject<SoundEvent> MUSIC_DESERT = REGISTRY.register("music.desert",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "music.desert")));
	public static final RegistryObject<SoundEvent> MUSIC_END = REGISTRY.register("music.end",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "music.end")));
	public static final RegistryObject<SoundEvent> MUSIC_BADLANDS = REGISTRY.register("music.badlands",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "music.badlands")));
	public static final RegistryObject<SoundEvent> MUSIC_NETHER = REGISTRY.register("music.nether",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "music.nether")));
	public static final RegistryObject<SoundEvent> PLAYER_FALLINGWATER = REGISTRY.register("player.fallingwater",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "player.fallingwater")));
	/**
	 * fallingwater2 is its own id, not a variant of fallingwater, and needs its own sounds.json
	 * key.
	 */
	public static final RegistryObject<SoundEvent> PLAYER_FALLINGWATER2 = REGISTRY.register("player.fallingwater2",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "player.fallingwater2")));
	/**
	 * Forest and desert night entries are declared after the music group, so declaration order
	 * here does not follow the id grouping; order does not change any id.
	 */
	public static final RegistryObject<SoundEvent> BIOME_FOREST_NIGHT_AMBIANT = REGISTRY.register("biome.forest.night.ambiant",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.forest.night.ambiant")));
	public static final RegistryObject<SoundEvent> BIOME_DESERT_NIGHT_AMBIANT = REGISTRY.register("biome.desert.night.ambiant",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.desert.night.ambiant")));
	public static final RegistryObject<SoundEvent> BIOME_FOREST_DAY_BIRD = REGISTRY.register("biome.forest.day.bird",
			() -> new SoundEvent(new ResourceLocation("matmos_tct", "biome.forest.day.bird")));
}
