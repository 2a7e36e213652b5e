/*
 * Runs the flight recorder, the tuning log and the config diagnostics through a player's entry
 * points: the mod's key mappings, client commands run by a Brigadier dispatcher, and buttons on
 * the mod's config screen. Setup loads the mod once for the class into a static temporary game
 * folder, collects its keys and commands, installs a client level and player, and ticks once. All
 * tests share that setup, and each one ends by stopping any recorder session. Tests tick after
 * each key change or config apply before checking, and read results from collected chat lines and
 * files under logs/spra-flight-recorder.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The recorder, tuning and diagnostics jobs, through the mod's keys, client commands and troubleshooting screen. */
class FlightRecorderJobsTest {
    /**
     * Static, so one folder holds the config and recorder logs of every test in the class.
     */
    @TempDir
    static Path gameDir;
    /**
     * Filled once by the client command registration event in start.
     */
    static final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    static final List<KeyMapping> keys = new ArrayList<>();
    static ModContainer mod;
    final List<String> chat = new ArrayList<>();
    /**
     * Every message a command sends to this source is added to chat. JUnit makes a new test
     * instance per method, so chat holds only the current test's lines and chat.get(0) is that
     * test's first reply.
     */
    final CommandSourceStack player = new CommandSourceStack(message -> chat.add(message.getString()));

    @BeforeAll
    static void start() {
        System.setProperty("fml.gameDir", gameDir.toString());
        mod = ModLoader.load(NeoForgeSoundPhysicsMod.class, "1.0.0");
        keys.addAll(mod.getEventBus().post(new RegisterKeyMappingsEvent()).getMappings());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().player = new LocalPlayer(Minecraft.getInstance().level);
        tick(1);
    }

    @AfterEach
    void stop() {
        SpraFlightRecorderService.stop();
    }

    @AfterAll
    static void leave() {
        System.clearProperty("fml.gameDir");
    }

    /**
     * Returns the command's result. In these tests 1 means the job was done and 0 means it was
     * refused.
     */
    int run(String command) throws Exception {
        return commands.execute(command, player);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Ticks the level and then posts the client post-tick event, once per tick.
            Minecraft.getInstance().level.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /**
     * Clicks the first button whose text equals message. Rows of a selection list are opened one
     * level, so their buttons are searched too. If no button matches, an AssertionError is thrown
     * and the test fails.
     */
    static void press(String message) {
        List<GuiEventListener> widgets = new ArrayList<>();
        for (GuiEventListener child : Minecraft.getInstance().screen.children()) {
            if (child instanceof ContainerObjectSelectionList<?> list) list.children().forEach(row -> widgets.addAll(row.children()));
            else widgets.add(child);
        }
        widgets.stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(message)).map(Button.class::cast)
                .findFirst().orElseThrow(() -> new AssertionError("No button " + message)).onPress();
    }

    static KeyMapping key(String name) {
        // Throws if the mod registered no key of that name.
        return keys.stream().filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
    }

    static Path latestSession() throws Exception {
        try (Stream<Path> sessions = Files.list(gameDir.resolve("logs/spra-flight-recorder"))) {
            // Only directories are kept, so exported zip files beside the sessions are skipped.
            // Path::compareTo orders names lexically, so the greatest name is taken as the latest
            // session.
            return sessions.filter(Files::isDirectory).max(Path::compareTo).orElseThrow();
        }
    }

    @Test
    void recordingByCommandKeysAndScreenWritesAValidArchiveAndExportZipsTheLatest() throws Exception {
        // The sound plays behind a stone wall.
        for (int y = 63; y <= 66; y++) for (int z = -2; z <= 2; z++) {
            Minecraft.getInstance().level.setBlockAndUpdate(new BlockPos(2, y, z), Blocks.STONE.defaultBlockState());
        }
        assertEquals(1, run("spr_aero recorder start"), chat::toString);
        tick(1);
        // Holding the high-detail key records the sounds played meanwhile.
        key(SpraFlightRecorderService.HIGH_KEY_NAME).setDown(true);
        tick(1);
        try (SoundHooks sounds = new SoundHooks()) {
            sounds.listener(new Vec3(0.5, 64.6, 0.5));
            sounds.play("minecraft:block.stone.break", SoundSource.BLOCKS, new Vec3(4.5, 64.5, 0.5));
            // Two ticks pass while the sound lives. Closing the hooks then ends it, giving the
            // source_destroyed event checked below.
            tick(2);
        }
        key(SpraFlightRecorderService.HIGH_KEY_NAME).setDown(false);
        tick(1);
        KeyMapping marker = key(SpraFlightRecorderService.MARKER_KEY_NAME);
        // Pressed for one tick and released; this writes the marker labelled "key marker".
        marker.setDown(true);
        tick(1);
        marker.setDown(false);
        assertEquals(1, run("spr_aero recorder mark wall test"), chat::toString);
        // The mark command's reply ends with its label.
        assertTrue(chat.get(chat.size() - 1).endsWith(": wall test"), chat.toString());
        tick(2);
        assertEquals(1, run("spr_aero recorder stop"), chat::toString);

        Path session = latestSession();
        // Each of these seven stream files must exist in the stopped session's folder.
        for (String stream : List.of("session.json", "timeline.jsonl", "idle.jsonl", "detail.jsonl", "markers.jsonl", "audio.jsonl", "rays.jsonl")) {
            assertTrue(Files.isRegularFile(session.resolve(stream)), stream);
        }
        String markers = Files.readString(session.resolve("markers.jsonl"));
        assertTrue(markers.contains("\"label\":\"key marker\"") && markers.contains("\"label\":\"wall test\""), markers);
        String audio = Files.readString(session.resolve("audio.jsonl"));
        assertTrue(audio.contains("\"event\":\"source_created\"") && audio.contains("\"event\":\"source_destroyed\""), audio);
        // The sound's acoustic evaluation, captured around the mod's evaluation of its surroundings.
        assertTrue(audio.contains("\"type\":\"acoustic_evaluation\""), audio);
        // It carries its direct path and the environment finally submitted to the source.
        assertTrue(audio.contains("\"raw_direct_occlusion\":") && audio.contains("\"outcome\":\"applied\""), audio);
        // Behind the wall the source's direct filter, read back from OpenAL, is muffled, and the trace counted the sound.
        assertTrue(audio.matches("(?s).*\"applied_environment\":\\{\"direct_gain\":0\\.\\d+,\"direct_cutoff\":0\\.\\d+,.*"), audio);
        assertTrue(audio.contains("\"source_gain\":{\"requested\":null,\"readback\":1.0,\"authority\":\"openal_readback\""), audio);
        String detail = Files.readString(session.resolve("detail.jsonl"));
        // The detail stream must count at least one process_sound: the regex needs a nonzero first
        // digit.
        assertTrue(detail.matches("(?s).*\"process_sound\":[1-9].*"), detail);
        String validation = Files.readString(session.resolve("validation.json"));
        assertTrue(validation.contains("\"validation_passed\":true"), validation);

        // The troubleshooting screen's bounded capture refuses to stack on a running one; its export zips the latest.
        Minecraft.getInstance().setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(mod, new Screen(Component.literal("mods")) {}));
        press("spra.player.troubleshooting");
        press("spra.player.capture_start");
        assertNotNull(SpraFlightRecorderService.status());
        // A bounded start is refused (0) while the screen's capture is running.
        assertEquals(0, run("spr_aero recorder start_bounded"), chat::toString);
        tick(2);
        press("spra.player.capture_stop");
        assertNull(SpraFlightRecorderService.status());
        press("spra.player.capture_export");
        Path bounded = latestSession();
        // The bounded capture wrote a new session folder, not the first one.
        assertFalse(bounded.equals(session));
        // The export writes <session>.zip beside the session folder, with entries under the
        // session's own name.
        try (ZipFile zip = new ZipFile(bounded.resolveSibling(bounded.getFileName() + ".zip").toFile())) {
            assertTrue(zip.getEntry(bounded.getFileName() + "/validation.json") != null);
            assertTrue(zip.getEntry(bounded.getFileName() + "/timeline.jsonl") != null);
        }
        // Export to ../../config must be refused and return 0.
        assertEquals(0, run("spr_aero recorder export ../../config"), chat::toString);
    }

    @Test
    void aSavedRecorderOpensOnEachWorldAndAStopHoldsItOffUntilTheWorldChanges() throws Exception {
        // Turns on the recorder and a session for each world join through an edit session. Both
        // settings are restored in finally.
        SpraConfigEditSession edit = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        edit.setText("flight_recorder_enabled", "true");
        edit.setText("flight_recorder_auto_session_per_world_join", "true");
        edit.apply();
        try {
            tick(1);
            assertNotNull(SpraFlightRecorderService.status());
            SpraFlightRecorderService.stop();
            tick(2);
            // After the stop, two more ticks in the same level do not start a new session.
            assertNull(SpraFlightRecorderService.status());
            Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD);
            // A new level followed by a tick starts a session again.
            tick(1);
            assertNotNull(SpraFlightRecorderService.status());
        } finally {
            edit.setText("flight_recorder_enabled", "false");
            edit.setText("flight_recorder_auto_session_per_world_join", "false");
            edit.apply();
            // The config is shared by the whole class, so both settings are reset and a tick is
            // run before the next test.
            tick(1);
        }
    }

    @Test
    void tuningSnapshotAndNoteCommandsWriteTheTuningLog() throws Exception {
        assertEquals(1, run("spr_aero snapshot before the flight"), chat::toString);
        // The snapshot's id is the text after " id=" up to the next space in its reply. The log
        // path is everything after " log=".
        String id = chat.get(0).replaceAll(".* id=(\\S+) .*", "$1");
        Path log = Path.of(chat.get(0).replaceAll(".* log=", ""));
        // A note with no text is refused, and the reply says so.
        assertEquals(0, run("spr_aero note"), chat::toString);
        assertTrue(chat.get(1).contains("note text is required"));
        assertEquals(1, run("spr_aero note engine too loud"), chat::toString);
        String text = Files.readString(log);
        assertTrue(text.contains("SPRA SNAPSHOT START id=" + id + "\n") && text.contains("note=before the flight"), text);
        // The note entry refers to the snapshot id read above.
        assertTrue(text.contains("related_snapshot=" + id) && text.contains("note=engine too loud"), text);
    }

    @Test
    void diagnosticsCommandsDumpAndExportTheConfig() throws Exception {
        assertEquals(1, run("spr_aero config_dump"), chat::toString);
        // The main properties file under the temporary game folder's config directory. The dump
        // must name it, report that it exists, and list active values.
        Path file = gameDir.resolve("config/sound_physics_aeronautics/soundphysics.properties");
        assertTrue(chat.containsAll(List.of("soundphysics.properties: " + file, "soundphysics.properties exists: true",
                "Active values:", "enabled=true", "doppler_strength=1.0")), chat::toString);
        assertEquals(1, run("spr_aero config_export_defaults"), chat::toString);
        // The defaults go to a soundphysics.properties.example file beside it, headed by a line
        // naming the command.
        List<String> example = Files.readAllLines(file.resolveSibling("soundphysics.properties.example"));
        assertTrue(example.containsAll(List.of("# Generated by /spr_aero config_export_defaults", "enabled=true", "doppler_strength=1.0")),
                example::toString);
    }
}
