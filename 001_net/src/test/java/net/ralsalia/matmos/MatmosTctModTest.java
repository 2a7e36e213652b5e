/*
 * Loads the mod once for the class in a temporary game directory whose config turns Music off,
 * then drives it through one shared client. world builds a single block column, join puts a server
 * player and a matching client player in it, and heard ticks that client player and collects the
 * sound paths its level recorded. Because join reassigns the client's f_91074_, each test works on
 * the player it joined or assigned last.
 */
package net.ralsalia.matmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import net.ralsalia.matmos.client.gui.GUIMatmosSettingsScreen;
import net.ralsalia.matmos.network.MatmosTctModVariables;
import net.ralsalia.matmos.network.MatmosTctModVariables.PlayerVariables;
import net.ralsalia.matmos.procedures.MusicSettingsProcedure;
import net.ralsalia.matmos.world.inventory.GUIMatmosSettingsMenu;

/**
 * The mod started once through the stand-in loader as a client with its in-process server; the
 * config file it reads turns Music off.
 */
class MatmosTctModTest {
	private static final Minecraft CLIENT;
	static {
		try {
			Path game = Files.createTempDirectory("matmos");
			Files.createDirectories(game.resolve("config"));
			// The config is written before ModLoader.load so the mod reads Music = false; the
			// first-login test and the drawn true/false count depend on that value.
			Files.writeString(game.resolve("config/matmos_tct-common.toml"), "[Gamplay]\nMusic = false\n");
			ModLoader.load(MatmosTctMod.class, Dist.CLIENT, game);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		CLIENT = new Minecraft();
	}

	/** A one-column world: the player stands on a block at y, under an optional roof 6 blocks up. */
	private static Level world(ResourceKey<Level> dimension, String biome, float temperature, long dayTime, Block floor, Block roof, int y) {
		Level level = new Level(dimension, new Holder<>(new ResourceLocation(biome), new Biome(temperature)), false);
		// PlainProcedure reads this as a remainder of 24000, where 1000 and 25000 both fall within
		// its first 13000 ticks and 18000 does not.
		level.m_6106_().dayTime = dayTime;
		// The floor sits under the feet at y, so a player placed at height y stands on it.
		level.setBlock(new BlockPos(0, y - 1, 0), floor.m_49966_());
		// A null roof leaves the column open above the player; the cave and Nether cases pass a
		// roof six blocks up.
		if (roof != null)
			level.setBlock(new BlockPos(0, y + 6, 0), roof.m_49966_());
		return level;
	}

	/** A server player at the world's spawn and the client logged in as it. */
	private static ServerPlayer join(Level level, int y) {
		ServerPlayer player = new ServerPlayer(level);
		player.setPos(0.5, y, 0.5);
		LocalPlayer local = new LocalPlayer(level.clientView(), player);
		local.setPos(0.5, y, 0.5);
		// The client player wraps the server player through the level's client view and becomes
		// the player that heard and the sync checks read.
		CLIENT.f_91074_ = local;
		return player;
	}

	private static PlayerVariables vars(Player player) {
		return player.getCapability(MatmosTctModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** Ticks the client's player long enough for every timer to fire many times; the sound paths heard. */
	private static Set<String> heard(Level level, int y, Vec3 motion) {
		join(level, y);
		CLIENT.f_91074_.setDeltaMovement(motion);
		// The long run lets low-chance sounds, such as the Nether moan played on 0.15 of calls,
		// show up in the collected set.
		for (int i = 0; i < 8000; i++)
			CLIENT.f_91074_.m_8119_();
		// Only the path is kept, so sounds compare without the matmos_tct namespace, and repeats
		// collapse into one entry.
		return CLIENT.f_91074_.f_19853_.sounds.stream().map(s -> s.sound().getPath()).collect(Collectors.toSet());
	}

	@Test
	void ambientSoundscapeFollowsTheSurroundings() {
		Set<String> forestDay = heard(world(Level.f_46428_, "forest", 0.7f, 1000, Blocks.GRASS_BLOCK, null, 64), 64, Vec3.f_82478_);
		assertTrue(forestDay.containsAll(List.of("biome.forest.day.bird", "weather.wind")), forestDay::toString);
		assertFalse(forestDay.contains("biome.forest.night.ambiant"), forestDay::toString);
		// The second day is day again.
		Set<String> forestSecondDay = heard(world(Level.f_46428_, "forest", 0.7f, 25000, Blocks.GRASS_BLOCK, null, 64), 64, Vec3.f_82478_);
		// 25000 % 24000 = 1000, so the second morning must sound like the first.
		assertTrue(forestSecondDay.contains("biome.forest.day.bird") && !forestSecondDay.contains("biome.forest.night.ambiant"), forestSecondDay::toString);
		// Under a tree's leaves three blocks up the player is still outdoors in the forest.
		Level underLeaves = world(Level.f_46428_, "forest", 0.7f, 1000, Blocks.GRASS_BLOCK, null, 64);
		underLeaves.setBlock(new BlockPos(0, 67, 0), Blocks.f_50050_.m_49966_());
		Set<String> forestUnderLeaves = heard(underLeaves, 64, Vec3.f_82478_);
		assertTrue(forestUnderLeaves.contains("biome.forest.day.bird"), forestUnderLeaves::toString);
		Set<String> plainsNight = heard(world(Level.f_46428_, "plains", 0.8f, 18000, Blocks.GRASS_BLOCK, null, 64), 64, Vec3.f_82478_);
		assertTrue(plainsNight.contains("biome.plain.night.cricket") && !plainsNight.contains("biome.plain.day.bird"), plainsNight::toString);
		Set<String> desert = heard(world(Level.f_46428_, "desert", 2.0f, 1000, Blocks.SAND, null, 64), 64, Vec3.f_82478_);
		assertTrue(desert.contains("biome.desert.day.ambiant") && !desert.contains("weather.wind"), desert::toString);
		Set<String> cave = heard(world(Level.f_46428_, "forest", 0.7f, 1000, Blocks.STONE, Blocks.STONE, 30), 30, Vec3.f_82478_);
		// An exact set: at y = 30 under a stone roof the forest biome adds nothing and only the
		// cave ambience is heard.
		assertEquals(Set.of("cave.ambiant"), cave);
		Set<String> deepCave = heard(world(Level.f_46428_, "forest", 0.7f, 1000, Blocks.STONE, Blocks.STONE, -20), -20, Vec3.f_82478_);
		// The same enclosed column at y = -20 gives the dark cave ambience instead, again with
		// nothing else.
		assertEquals(Set.of("cave.darkambiant"), deepCave);
		Set<String> nether = heard(world(Level.f_46429_, "nether_wastes", 2.0f, 1000, Blocks.NETHERRACK, Blocks.NETHERRACK, 40), 40, Vec3.f_82478_);
		// The Nether column is roofed too, yet it must give the Nether ambience and not the cave
		// one.
		assertTrue(nether.contains("biome.nether.ambiant") && !nether.contains("cave.ambiant"), nether::toString);
		Set<String> jungleNight = heard(world(Level.f_46428_, "jungle", 0.95f, 18000, Blocks.GRASS_BLOCK, null, 64), 64, Vec3.f_82478_);
		assertTrue(jungleNight.contains("biome.jungle.night.ambiant") && !jungleNight.contains("biome.jungle.day.ambiant"), jungleNight::toString);
		Level storm = world(Level.f_46428_, "plains", 0.8f, 1000, Blocks.GRASS_BLOCK, null, 64);
		storm.m_6106_().raining = true;
		storm.m_6106_().thundering = true;
		// The motion (1.2, -0.3, 0) has length √1.53 ≈ 1.24, above SpeedWindProcedure's 0.6
		// threshold, so the speed wind must join the thunder and strong wind while the plains
		// birds stay silent.
		Set<String> stormGliding = heard(storm, 64, new Vec3(1.2, -0.3, 0));
		assertTrue(stormGliding.containsAll(List.of("weather.thunder", "weather.strongwind", "player.speedwind")) && !stormGliding.contains("biome.plain.day.bird"), stormGliding::toString);
	}

	@Test
	void settingsTogglesSilenceTheirSounds() {
		Level cave = world(Level.f_46428_, "forest", 0.7f, 1000, Blocks.STONE, Blocks.STONE, 30);
		join(cave, 30);
		// With CaveSettings off on the client player, 3000 ticks in the cave that otherwise gives
		// cave.ambiant must record no sound at all.
		vars(CLIENT.f_91074_).CaveSettings = false;
		for (int i = 0; i < 3000; i++)
			CLIENT.f_91074_.m_8119_();
		assertEquals(List.of(), CLIENT.f_91074_.f_19853_.sounds);
	}

	@Test
	void keyOpensTheSettingsScreenAndItsButtonsToggleOnServerAndClient() {
		ServerPlayer player = join(world(Level.f_46428_, "forest", 0.7f, 1000, Blocks.GRASS_BLOCK, null, 64), 64);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		KeyMapping.click(77);
		CLIENT.tick();
		CLIENT.tick();
		// After the key click and two ticks, the client must show the settings screen and the
		// server player must hold its menu.
		GUIMatmosSettingsScreen screen = assertInstanceOf(GUIMatmosSettingsScreen.class, CLIENT.f_91080_);
		assertInstanceOf(GUIMatmosSettingsMenu.class, player.f_36096_);
		String[] names = {"music", "cave", "nether", "water", "wind", "inventory"};
		for (String name : names) {
			// Each button is found by the end of its message text, such as one ending in
			// button_wind for wind.
			Button button = screen.m_6702_().stream().filter(b -> b.m_6035_().getString().endsWith("button_" + name)).findFirst().orElseThrow();
			CompoundTag before = (CompoundTag) vars(player).writeNBT();
			// The click lands one pixel inside the button's corner with mouse button 0, and the
			// tick runs before the flags are read back.
			screen.m_6375_(button.x + 1, button.y + 1, 0);
			CLIENT.tick();
			CompoundTag after = (CompoundTag) vars(player).writeNBT();
			// "music" becomes MusicSettings and "inventory" becomes InventorySettings, the key
			// looked up in writeNBT's tag.
			String key = Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Settings";
			// Each click must flip the server flag, and the client's variables must then equal the
			// server's tag exactly.
			assertEquals(!before.m_128471_(key), after.m_128471_(key), key);
			assertEquals(after, vars(CLIENT.f_91074_).writeNBT(), key);
		}
		Font font = CLIENT.f_91062_;
		font.drawn.clear();
		// Every flag was toggled once: Music went from false to true and the other five from true
		// to false, so five "false" and one "true" must be drawn.
		screen.m_6305_(new PoseStack(), 0, 0, 0);
		// Music started off (the config file), the other five started on.
		assertEquals(List.of("false", "false", "false", "false", "false", "true"),
				font.drawn.stream().filter(d -> d.text().equals("true") || d.text().equals("false")).map(Font.Drawn::text).sorted().toList());
		screen.m_7933_(256, 0, 0);
		assertNull(CLIENT.f_91080_);
		assertNull(player.f_36096_);
	}

	@Test
	void firstLoginCopiesTheConfigOnce() {
		ServerPlayer player = join(world(Level.f_46428_, "plains", 0.8f, 1000, Blocks.GRASS_BLOCK, null, 64), 64);
		assertTrue(vars(player).MusicSettings);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		CLIENT.tick();
		// Before login the flag held true; the first login copies the config's false to the server
		// and, after a tick, to the client.
		assertFalse(vars(player).MusicSettings);
		assertFalse(vars(CLIENT.f_91074_).MusicSettings);
		// After MusicSettingsProcedure.execute the flag is true again, and the second login must
		// keep it rather than copy the config's false a second time.
		MusicSettingsProcedure.execute(player);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		CLIENT.tick();
		assertTrue(vars(player).MusicSettings);
		assertTrue(vars(CLIENT.f_91074_).MusicSettings);
	}

	@Test
	void playerVariablesAreSavedCopiedOnRespawnAndSynced() {
		Level overworld = world(Level.f_46428_, "plains", 0.8f, 1000, Blocks.GRASS_BLOCK, null, 64);
		ServerPlayer player = join(overworld, 64);
		vars(player).WindSettings = false;
		vars(player).PlayerTimer = 42;
		ServerPlayer loaded = new ServerPlayer(overworld);
		// Writing the player into a fresh tag and reading that into a new player must reproduce
		// every variable, compared through writeNBT.
		loaded.m_20258_(player.m_20240_(new CompoundTag()));
		assertEquals(vars(player).writeNBT(), vars(loaded).writeNBT());

		for (boolean death : new boolean[] {true, false}) {
			ServerPlayer respawned = new ServerPlayer(overworld);
			player.invalidateCaps();
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, death));
			assertFalse(vars(respawned).WindSettings);
			// WindSettings survives both kinds of clone, while PlayerTimer keeps 42 only when
			// death is false and is 0 after a death.
			assertEquals(death ? 0 : 42, vars(respawned).PlayerTimer);
			CLIENT.f_91074_ = new LocalPlayer(overworld.clientView(), respawned);
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
			CLIENT.tick();
			assertFalse(vars(CLIENT.f_91074_).WindSettings);
		}

		vars(player).CaveSettings = false;
		player.f_19853_ = world(Level.f_46429_, "nether_wastes", 2.0f, 1000, Blocks.NETHERRACK, Blocks.NETHERRACK, 40);
		CLIENT.f_91074_ = new LocalPlayer(player.f_19853_.clientView(), player);
		// After the player moves to a Nether level, the dimension-change event and a tick must
		// carry CaveSettings = false to the rebuilt client player.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, Level.f_46428_, Level.f_46429_));
		CLIENT.tick();
		assertFalse(vars(CLIENT.f_91074_).CaveSettings);
	}

	@Test
	void soundsAndMenuAreRegisteredUnderTheModsNamespace() throws Exception {
		JsonObject soundsJson;
		try (Reader in = new InputStreamReader(MatmosTctMod.class.getResourceAsStream("/assets/matmos_tct/sounds.json"))) {
			soundsJson = JsonParser.parseReader(in).getAsJsonObject();
		}
		Set<ResourceLocation> sounds = ForgeRegistries.SOUND_EVENTS.getKeys().stream().filter(k -> k.getNamespace().equals(MatmosTctMod.MODID)).collect(Collectors.toSet());
		assertFalse(sounds.isEmpty());
		// The game looks each event's location up in its namespace's sounds.json and plays the file the entry names.
		for (ResourceLocation key : sounds) {
			ResourceLocation location = ForgeRegistries.SOUND_EVENTS.getValue(key).m_11660_();
			// The sounds.json entry is keyed by the location's path, such as biome.nether.moan for
			// matmos_tct:biome.nether.moan.
			JsonObject entry = soundsJson.getAsJsonObject(location.getPath());
			assertNotNull(entry, location::toString);
			// Only the first file of each entry is checked, and it must exist as
			// assets/<namespace>/sounds/<path>.ogg on the classpath.
			ResourceLocation file = new ResourceLocation(entry.getAsJsonArray("sounds").get(0).getAsString());
			assertNotNull(MatmosTctMod.class.getResource("/assets/" + file.getNamespace() + "/sounds/" + file.getPath() + ".ogg"), file::toString);
		}
		assertNotNull(ForgeRegistries.MENU_TYPES.getValue(new ResourceLocation("matmos_tct:gui_matmos_settings")));
	}
}
