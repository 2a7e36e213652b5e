/*
 * Drives the flight recorder and the diagnostics commands end to end in a client level that has a
 * stone wall. It registers the mod's key mappings and client commands, then starts a recording. It
 * holds the high-detail key while one sound plays on an OpenAL source behind the wall, presses the
 * marker key, and then marks, stops and exports the session. Next it reads the newest session
 * directory back, pulling figures out of its JSONL files by regex, and runs the snapshot, note and
 * config commands. Game time only moves through tick, so key state and command effects reach the
 * recorder in the ticks that follow them.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.mojang.blaze3d.audio.Library;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The flight recorder and the diagnostics commands: the player records a sound behind a wall, presses the marker
 * key, marks, stops and exports, takes a tuning snapshot and a note, dumps and exports the config.
 */
final class RecorderExample {
    private RecorderExample() {
    }

    static void run(Path gameDir) throws Exception {
        Minecraft client = Minecraft.getInstance();
        // A level and player are made only when no earlier run left one, so the wall goes into
        // whatever level is current.
        if (client.level == null) {
            client.level = new ClientLevel(Level.OVERWORLD);
            client.player = new LocalPlayer(client.level);
        }
        // A stone wall between the player and where a sound will play.
        for (int y = 63; y <= 66; y++) for (int z = -2; z <= 2; z++) client.level.setBlockAndUpdate(new BlockPos(2, y, z), Blocks.STONE.defaultBlockState());
        // orElseThrow fails at once if the mod container is absent; posting the registration event
        // on the mod's own bus yields just the mappings registered on that bus.
        var mod = ModList.get().getModContainerById(SoundPhysicsMod.MODID).orElseThrow();
        List<KeyMapping> keys = mod.getEventBus().post(new RegisterKeyMappingsEvent()).getMappings();
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        // The commands are registered on the game bus into a fresh dispatcher, so the spr_aero
        // commands below resolve only through listeners already subscribed there.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        // Each message a command sends is echoed to standard output with a "[chat]" prefix.
        CommandSourceStack chat = new CommandSourceStack(message -> System.out.println("  [chat] " + message.getString()));

        System.out.println("Flight recorder:");
        tick(client, 1);
        commands.execute("spr_aero recorder start", chat);
        tick(client, 2);
        // The player holds the high-detail key while a sound plays behind a stone wall on a real OpenAL source.
        KeyMapping high = keys.stream().filter(k -> k.getName().equals(SpraFlightRecorderService.HIGH_KEY_NAME)).findFirst().orElseThrow();
        // setDown only flips the key's state; the recorder can see it only on a later posted tick,
        // which is why a tick follows each press and release.
        high.setDown(true);
        tick(client, 1);
        Library library = new Library();
        library.init(null, false);
        // EFX is set up right after the library opens its device, before any source is played.
        SoundPhysics.initEFX("Library.init");
        SoundPathExample.play(library, "behind a wall, recorded", new Vec3(0.5, 64.6, 0.5), new Vec3(4.5, 64.5, 0.5));
        tick(client, 2);
        // The library is cleaned up while the high-detail key is still held, so the sound's whole
        // life falls inside the held window.
        SoundPhysicsExample.cleanup(library::cleanup);
        high.setDown(false);
        tick(client, 1);
        KeyMapping marker = keys.stream().filter(k -> k.getName().equals(SpraFlightRecorderService.MARKER_KEY_NAME)).findFirst().orElseThrow();
        marker.setDown(true);
        tick(client, 1);
        marker.setDown(false);
        commands.execute("spr_aero recorder mark after the marker key", chat);
        tick(client, 5);
        commands.execute("spr_aero recorder status", chat);
        commands.execute("spr_aero recorder stop", chat);
        commands.execute("spr_aero recorder export", chat);
        // Picks the directory whose path sorts last among the session directories; if none exists,
        // orElseThrow throws NoSuchElementException.
        try (Stream<Path> sessions = Files.list(gameDir.resolve("logs/spra-flight-recorder"))) {
            Path session = sessions.filter(Files::isDirectory).max(Path::compareTo).orElseThrow();
            // What the recording holds of the sound: the trace's count of processed sounds and its OpenAL presentation.
            System.out.println("  recorded: " + last(session, "detail.jsonl", "\"process_sound\":(\\d+)", "processed sounds=%s")
                    + last(session, "audio.jsonl", "\"primary_openal_presentation\":\\{.*?\"applied_environment\":\\{\"direct_gain\":([^,]+),"
                            + "\"direct_cutoff\":([^,]+).*?\"source_gain\":\\{\"requested\":[^,]+,\"readback\":([^,]+)",
                            ", OpenAL presentation of the sound: direct gain=%s cutoff=%s, source gain read back=%s"));
            // The whole validation file is printed on one line with surrounding whitespace
            // stripped.
            System.out.println("  validation.json: " + Files.readString(session.resolve("validation.json")).strip());
        }

        commands.execute("spr_aero snapshot example snapshot", chat);
        commands.execute("spr_aero note example note", chat);
        List<String> dump = new ArrayList<>();
        // This command's output is collected into a list rather than printed; dump.get(0) throws
        // if the command sent no message.
        commands.execute("spr_aero config_dump", new CommandSourceStack(message -> dump.add(message.getString())));
        System.out.println("  config_dump: " + dump.size() + " lines, first: " + dump.get(0));
        commands.execute("spr_aero config_export_defaults", chat);

        System.out.println("Files written:");
        // Both walks are closed together by the try; sorting whole paths puts every config file
        // before every logs file, since both share the gameDir prefix.
        try (Stream<Path> files = Stream.concat(Files.walk(gameDir.resolve("logs")), Files.walk(gameDir.resolve("config")))) {
            files.filter(Files::isRegularFile).sorted()
                    .forEach(file -> System.out.println("  " + gameDir.relativize(file) + " (" + file.toFile().length() + " bytes)"));
        }
    }

    /** The last match of the pattern in one of the recording's files, its groups put into the format. */
    private static String last(Path session, String stream, String regex, String format) throws IOException {
        // Reads the whole stream file into memory and applies the pattern across all of it.
        Matcher matcher = Pattern.compile(regex).matcher(Files.readString(session.resolve(stream)));
        // Each find overwrites groups, so only the last match survives: with "process_sound":3 and
        // later "process_sound":7, the result is "processed sounds=7".
        Object[] groups = {};
        while (matcher.find()) groups = IntStream.rangeClosed(1, matcher.groupCount()).mapToObj(matcher::group).toArray();
        // With no match, groups stays empty and a format holding %s throws
        // MissingFormatArgumentException.
        return String.format(format, groups);
    }

    /**
     * Each tick first ticks the level and then posts ClientTickEvent.Post; a count of zero or less
     * does nothing.
     */
    private static void tick(Minecraft client, int ticks) {
        for (int i = 0; i < ticks; i++) {
            client.level.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }
}
