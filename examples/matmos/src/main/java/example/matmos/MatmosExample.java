/*
 * Loads the ambient-sound mod as a client with its in-process server and logs a player in. It
 * moves the player, on both server and client, through several one-column levels for 2400 ticks
 * each and prints the sounds each side recorded. It then presses the settings key, clicks each of
 * the six toggle buttons and presses the close key, printing the six procedure results for server
 * and client after each step. The static player and CLIENT are shared by every helper, and visit
 * mutates the player's level in place.
 */
package example.matmos;

import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.ralsalia.matmos.MatmosTctMod;
import net.ralsalia.matmos.procedures.CaveReturnProcedure;
import net.ralsalia.matmos.procedures.InventoryReturnProcedure;
import net.ralsalia.matmos.procedures.MusicReturnProcedure;
import net.ralsalia.matmos.procedures.NetherReturnProcedure;
import net.ralsalia.matmos.procedures.WaterReturnProcedure;
import net.ralsalia.matmos.procedures.WindReturnProcedure;

/**
 * Does the loader's and the game's part for the ambient-sound mod: loads it on the stand-in
 * loader as a client with its in-process server, logs a player in, walks them through several
 * surroundings for two minutes each, opens the settings screen with its key, presses each toggle
 * and prints what the mod did.
 */
public class MatmosExample {
	/**
	 * One client for the whole run; player is static so visit and settings can reach it.
	 */
	private static final Minecraft CLIENT = new Minecraft();
	private static ServerPlayer player;

	public static void main(String[] args) throws Exception {
		// A fresh temporary game directory, so config starts from the mod's defaults.
		ModLoader.load(MatmosTctMod.class, Dist.CLIENT, Files.createTempDirectory("matmos-example"));
		// Counts sound event keys in the mod's own namespace only.
		long sounds = ForgeRegistries.SOUND_EVENTS.getKeys().stream().filter(k -> k.getNamespace().equals(MatmosTctMod.MODID)).count();
		System.out.println("Loaded " + MatmosTctMod.MODID + ": " + sounds + " sounds, settings menu "
				+ (ForgeRegistries.MENU_TYPES.getValue(new ResourceLocation(MatmosTctMod.MODID, "gui_matmos_settings")) != null ? "registered" : "missing"));

		// Forest, temperature 0.7, day time 1000, grass floor at y 63 and no roof.
		Level start = world(Level.f_46428_, "forest", 0.7f, 1000, Blocks.GRASS_BLOCK, null, 64);
		player = new ServerPlayer(start);
		player.setPos(0.5, 64, 0.5);
		// The client's f_91074_ holds a LocalPlayer on the client view of the same level, tied to
		// the server player.
		CLIENT.f_91074_ = new LocalPlayer(start.clientView(), player);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		// One tick so the client handles the login before the settings are read.
		CLIENT.tick();
		System.out.println("Logged in; settings from the config file: " + settings(CLIENT.f_91074_));

		visit("forest by day", start, 64, Vec3.f_82478_);
		visit("forest by night", world(Level.f_46428_, "forest", 0.7f, 18000, Blocks.GRASS_BLOCK, null, 64), 64, Vec3.f_82478_);
		visit("desert", world(Level.f_46428_, "desert", 2.0f, 1000, Blocks.SAND, null, 64), 64, Vec3.f_82478_);
		// The cave has a stone floor at y 29 and a stone roof at y 36.
		visit("underground cave", world(Level.f_46428_, "forest", 0.7f, 1000, Blocks.STONE, Blocks.STONE, 30), 30, Vec3.f_82478_);
		visit("nether", world(Level.f_46429_, "nether_wastes", 2.0f, 1000, Blocks.NETHERRACK, Blocks.NETHERRACK, 40), 40, Vec3.f_82478_);
		// The only visit with motion, a vector the label calls gliding fast.
		visit("high and windy, gliding fast", world(Level.f_46428_, "stony_peaks", 1.0f, 1000, Blocks.STONE, null, 160), 160, new Vec3(1.2, -0.3, 0));
		Level storm = world(Level.f_46428_, "plains", 0.8f, 1000, Blocks.GRASS_BLOCK, null, 64);
		// Weather is set on the level's data before the visit starts.
		storm.m_6106_().raining = true;
		storm.m_6106_().thundering = true;
		visit("thunderstorm on the plains", storm, 64, Vec3.f_82478_);

		// The player presses M: the key's message asks the server to open the menu, the client shows its screen.
		KeyMapping.click(77);
		CLIENT.tick();
		CLIENT.tick();
		Screen screen = CLIENT.f_91080_;
		System.out.println("Pressed M: screen " + (screen == null ? "none" : screen.getClass().getSimpleName()) + " open, server menu "
				+ (player.f_36096_ == null ? "none" : player.f_36096_.getClass().getSimpleName()));
		// Without a screen there is nothing to press, so the run ends here.
		if (screen == null)
			return;
		for (Button button : screen.m_6702_()) {
			String label = button.m_6035_().getString();
			// Only labels ending in button_ plus one of the six toggle names are pressed; any
			// other button is skipped.
			if (!label.matches(".*button_(music|cave|nether|water|wind|inventory)"))
				continue;
			// Clicks one pixel inside the button's top-left corner with mouse button 0.
			screen.m_6375_(button.x + 1, button.y + 1, 0);
			CLIENT.tick();
			// The part after the last dot names the toggle, such as wind from a label ending
			// button_wind.
			System.out.println("Pressed " + label.substring(label.lastIndexOf('.') + 1) + " -> server " + settings(player) + " | client " + settings(CLIENT.f_91074_));
		}
		// Key 256, which the next line reports as Escape.
		screen.m_7933_(256, 0, 0);
		System.out.println("Pressed Escape: screen " + (CLIENT.f_91080_ == null ? "closed" : "still open") + "; settings now " + settings(CLIENT.f_91074_));
	}

	/** A one-column world: a floor block under y and, if given, a roof 6 blocks above. */
	private static Level world(ResourceKey<Level> dimension, String biome, float temperature, long dayTime, Block floor, Block roof, int y) {
		// The biome holder carries only a name and a temperature.
		Level level = new Level(dimension, new Holder<>(new ResourceLocation(biome), new Biome(temperature)), false);
		level.m_6106_().dayTime = dayTime;
		// The floor sits one block below y, so a player at y stands on it; a roof goes at y + 6.
		level.setBlock(new BlockPos(0, y - 1, 0), floor.m_49966_());
		if (roof != null)
			level.setBlock(new BlockPos(0, y + 6, 0), roof.m_49966_());
		return level;
	}

	/** Moves the player (both sides) to the level and ticks two minutes; prints the sounds the client played. */
	private static void visit(String name, Level level, int y, Vec3 motion) {
		// The old dimension is read before the level is swapped, to decide whether to post a
		// change event.
		ResourceKey<Level> from = player.f_19853_.m_46472_();
		LocalPlayer local = CLIENT.f_91074_;
		// Server and client players are moved together, each to its own view of the level.
		player.f_19853_ = level;
		local.f_19853_ = level.clientView();
		for (Player p : new Player[] {player, local}) {
			p.setPos(0.5, y, 0.5);
			p.setDeltaMovement(motion);
		}
		// Posted only when the dimension key differs, so moving from forest by day to forest by
		// night sends no event.
		if (from != level.m_46472_()) {
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, level.m_46472_()));
			CLIENT.tick();
		}
		// 2400 ticks at the game's 20 ticks per second, the two minutes the output names.
		for (int tick = 0; tick < 2400; tick++) {
			player.m_8119_();
			local.m_8119_();
		}
		Map<String, Integer> heard = new TreeMap<>();
		// Client sounds are counted by path; the level's own sounds are counted separately and
		// marked as sent by the server, and the TreeMap prints them sorted.
		local.f_19853_.sounds.forEach(s -> heard.merge(s.sound().getPath(), 1, Integer::sum));
		level.sounds.forEach(s -> heard.merge(s.sound().getPath() + " (sent by the server)", 1, Integer::sum));
		System.out.println("[" + name + "] 2 min: " + (heard.isEmpty() ? "silence" : heard));
	}

	private static String settings(Player p) {
		// Each procedure reads one toggle for the given player, so server and client values can be
		// printed side by side.
		return "Music=" + MusicReturnProcedure.execute(p) + " Cave=" + CaveReturnProcedure.execute(p) + " Nether=" + NetherReturnProcedure.execute(p) + " Water="
				+ WaterReturnProcedure.execute(p) + " Wind=" + WindReturnProcedure.execute(p) + " Inventory=" + InventoryReturnProcedure.execute(p);
	}
}
