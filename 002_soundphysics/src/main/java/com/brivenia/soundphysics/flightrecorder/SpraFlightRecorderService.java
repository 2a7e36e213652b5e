/*
 * Runs the flight recorder from client ticks, key bindings and command-style calls, with at most
 * one SpraFlightRecorderSession held in a static field. Each client tick compares the saved enable
 * flag with its value on the previous tick and the current client level with the observed one, and
 * closes or resets state when either changes. It then opens a session automatically or after a
 * manual start, unless the world was stopped or failed. Key presses are turned into detail modes
 * and markers that are handed to the active session. Any failure during a tick, or one reported by
 * the session's callback, drops the session and blocks reopening for that world. Stop, failure and
 * reconnect are tracked by comparing level identity, so a new ClientLevel instance clears those
 * blocks.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.mojang.blaze3d.platform.InputConstants;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.tuning.SpraTuningService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

public final class SpraFlightRecorderService {
    public static final String KEY_CATEGORY = "key.categories.sound_physics_remastered.flight_recorder";
    public static final String HIGH_KEY_NAME = "key.sound_physics_remastered.flight_recorder.high_detail";
    public static final String EXTREME_KEY_NAME = "key.sound_physics_remastered.flight_recorder.extreme_detail";
    public static final String MARKER_KEY_NAME = "key.sound_physics_remastered.flight_recorder.marker";

    private static final String KEY_MARKER_LABEL = "key marker";
    /**
     * Each mapping is created with the unknown key code, so it starts unbound until the player
     * assigns a key.
     */
    private static final KeyMapping HIGH_KEY = new KeyMapping(HIGH_KEY_NAME, InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), KEY_CATEGORY);
    private static final KeyMapping EXTREME_KEY = new KeyMapping(EXTREME_KEY_NAME, InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), KEY_CATEGORY);
    private static final KeyMapping MARKER_KEY = new KeyMapping(MARKER_KEY_NAME, InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), KEY_CATEGORY);

    @Nullable
    private static SpraFlightRecorderSession session;
    /**
     * Level seen on the previous tick, compared by identity to spot world joins, leaves and
     * replacements.
     */
    @Nullable
    private static ClientLevel observedLevel;
    /**
     * World in which an explicit stop disables automatic starts, until the level changes, the
     * saved flag is switched on again, or start() runs.
     */
    @Nullable
    private static ClientLevel stopSuppressedLevel;
    /**
     * World in which opening or running a session failed; no session is reopened there, even
     * manually, until the level changes, the flag is switched on again, or start() clears it.
     */
    @Nullable
    private static ClientLevel failureLatchedLevel;
    /**
     * Set by start() so a session opens even when saved config would not start one automatically;
     * cleared by stop, disable and world change.
     */
    private static boolean manualStartOverride;
    private static boolean highToggleActive;
    private static boolean extremeToggleActive;
    /**
     * Together with initialized, lets a tick detect an on/off change of the saved flag rather than
     * its level; the first tick only records it.
     */
    private static boolean previousSavedEnabled;
    private static boolean initialized;
    /**
     * Insertion-ordered, duplicate-free sound IDs, kept across sessions and copied into each
     * session as an immutable set.
     */
    private static final LinkedHashSet<String> diagnosticTargets = new LinkedHashSet<>();
    /**
     * System.nanoTime() deadline of a bounded capture; 0 means no bound, which is why every close
     * path resets it.
     */
    private static long boundedDeadline;

    private SpraFlightRecorderService() {
    }

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(HIGH_KEY);
        event.register(EXTREME_KEY);
        event.register(MARKER_KEY);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        // Marker presses only count for the session that was already active when the tick began
        var markerOwnerAtTickStart = session;
        // Clicks are drained before the config null check so presses made before config loads are
        // discarded rather than replayed later.
        int markerPresses = consumeAll(MARKER_KEY);
        if (SoundPhysicsMod.CONFIG == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel currentLevel = minecraft.level;
        boolean savedEnabled = SoundPhysicsMod.CONFIG.flightRecorderEnabled.get();
        if (!initialized) {
            initialized = true;
            previousSavedEnabled = savedEnabled;
        } else if (previousSavedEnabled && !savedEnabled) {
            if (session != null) {
                session.criticalEvent("recorder_disabled", "saved_config_disabled", null);
            }
            closeSession("recorder_disabled");
            manualStartOverride = false;
            stopSuppressedLevel = null;
            failureLatchedLevel = null;
        } else if (!previousSavedEnabled && savedEnabled) {
            failureLatchedLevel = null;
            stopSuppressedLevel = null;
        }
        previousSavedEnabled = savedEnabled;

        // Identity check: leaving a world (level becomes null) or joining another closes the
        // session and resets toggles, so detail modes never carry over between worlds.
        if (currentLevel != observedLevel) {
            if (session != null) {
                closeSession("world_replaced");
            }
            observedLevel = currentLevel;
            stopSuppressedLevel = null;
            failureLatchedLevel = null;
            manualStartOverride = false;
            highToggleActive = false;
            extremeToggleActive = false;
        }
        // A session opened here has no owner at tick start, so eligibleMarkerPresses yields 0 for
        // it on this tick.
        if (session == null && currentLevel != null && failureLatchedLevel != currentLevel) {
            boolean automatic = savedEnabled
                    && SoundPhysicsMod.CONFIG.flightRecorderAutoSessionPerWorldJoin.get()
                    && stopSuppressedLevel != currentLevel;
            if (manualStartOverride || automatic) {
                openSession(currentLevel);
            }
        }
        var activeSession = session;
        // A bounded capture stops at its deadline or once 64 MiB have been encoded
        if (activeSession != null && boundedDeadline != 0L
                && (System.nanoTime() >= boundedDeadline || activeSession.encodedBytes() >= 64L * 1024L * 1024L)) {
            stop();
            return;
        }

        // High and extreme clicks are drained only while a session is active, so presses made
        // while inactive stay queued for a later tick.
        if (activeSession == null) {
            return;
        }
        // Targets are re-copied every tick so edits made while no session existed reach a session
        // opened later.
        activeSession.setDiagnosticTargets(java.util.Set.copyOf(diagnosticTargets));
        int highPresses = consumeAll(HIGH_KEY);
        int extremePresses = consumeAll(EXTREME_KEY);
        var highInput = SpraFlightRecorderInputMode.valueOfSafe(SoundPhysicsMod.CONFIG.flightRecorderHighDetailInputMode.get());
        var extremeInput = SpraFlightRecorderInputMode.valueOfSafe(SoundPhysicsMod.CONFIG.flightRecorderExtremeDetailInputMode.get());
        // The input mode decides from the previous toggle, the held state and the click count
        // whether the level is active; the two results are then combined into one mode.
        highToggleActive = highInput.apply(highToggleActive, HIGH_KEY.isDown(), highPresses);
        extremeToggleActive = extremeInput.apply(extremeToggleActive, EXTREME_KEY.isDown(), extremePresses);
        var mode = SpraFlightRecorderMode.effective(highToggleActive, extremeToggleActive);
        int eligibleMarkerPresses = eligibleMarkerPresses(markerOwnerAtTickStart != null && markerOwnerAtTickStart == activeSession,
                markerPresses);
        // Any throwable from tick or mark, including errors, drops the session and latches this
        // world.
        try {
            activeSession.tick(minecraft, SoundPhysicsMod.CONFIG, mode,
                    SpraFlightRecorderService::captureTuningMarker,
                    SpraFlightRecorderService::announceTransition);
            // One marker per counted click: three presses in one tick give three markers and three
            // announcements.
            for (int i = 0; i < eligibleMarkerPresses; i++) {
                var marker = activeSession.mark(KEY_MARKER_LABEL, SoundPhysicsMod.CONFIG,
                        SpraFlightRecorderService::captureTuningMarker);
                announceTransition(marker);
            }
        } catch (Throwable throwable) {
            onSessionFailure(currentLevel, throwable);
        }
    }

    public static void onLifecycleReset(String reason) {
        closeSession(reason);
    }

    public static void onGameShuttingDown(GameShuttingDownEvent event) {
        closeSession("game_shutdown");
    }

    public static Result start() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return new Result(false, "No client world is loaded.");
        }
        // An existing session counts as success and keeps its state; the override is not set in
        // this case.
        if (session != null) {
            return new Result(true, "Flight recorder already active: " + session.directory().toAbsolutePath());
        }
        manualStartOverride = true;
        stopSuppressedLevel = null;
        failureLatchedLevel = null;
        openSession(level);
        // openSession leaves session null on failure, which is how the failure is detected here.
        return session == null
                ? new Result(false, "Flight recorder failed to start; see latest.log.")
                : new Result(true, "Flight recorder started: " + session.directory().toAbsolutePath());
    }

    public static Result startBounded() {
        // Refused while a session exists because start() would report success for it and the
        // deadline would then bound a capture started without one.
        if (session != null) return new Result(false, "Stop the existing capture before starting a bounded capture.");
        Result result = start();
        // 60_000_000_000 ns is 60 seconds; the deadline is set only after a successful start.
        if (result.success()) boundedDeadline = System.nanoTime() + 60_000_000_000L;
        return result;
    }

    public static Result stop() {
        boundedDeadline = 0L;
        ClientLevel level = Minecraft.getInstance().level;
        manualStartOverride = false;
        if (level != null) {
            // The stop applies even with no session, so a later tick will not auto-start in this
            // world.
            stopSuppressedLevel = level;
        }
        if (session == null) {
            return new Result(true, "Flight recorder is not active; auto-start is suppressed for this world.");
        }
        // Read before closing, since closeSession clears the field.
        Path path = session.directory();
        closeSession("command_stop");
        return new Result(true, "Flight recorder stopped: " + path.toAbsolutePath());
    }

    public static Result mark(String label) {
        if (session == null) {
            return new Result(false, "Flight recorder is not active.");
        }
        try {
            // Failures are returned as a Result and do not drop the session, unlike failures
            // during a tick.
            var marker = session.mark(label, SoundPhysicsMod.CONFIG,
                    SpraFlightRecorderService::captureTuningMarker);
            return new Result(true, "Flight recorder marker #" + marker.markerNumber()
                    + ": " + marker.label());
        } catch (Throwable throwable) {
            return new Result(false, "Flight recorder marker failed: " + throwable.getMessage());
        }
    }

    public static Result targetAdd(String soundId) {
        // Parsing normalizes the ID, so a bare path gets the default namespace and "foo" and
        // "minecraft:foo" end up as one entry.
        ResourceLocation parsed = ResourceLocation.tryParse(soundId);
        if (parsed == null) return new Result(false, "Invalid sound ID: " + soundId);
        diagnosticTargets.add(parsed.toString());
        if (session != null) session.setDiagnosticTargets(java.util.Set.copyOf(diagnosticTargets));
        return new Result(true, "Flight recorder target added: " + parsed + " targets=" + diagnosticTargets.size());
    }

    public static Result targetRemove(String soundId) {
        ResourceLocation parsed = ResourceLocation.tryParse(soundId);
        if (parsed == null) return new Result(false, "Invalid sound ID: " + soundId);
        // Removing an absent ID still returns success; only the message differs.
        boolean removed = diagnosticTargets.remove(parsed.toString());
        if (session != null) session.setDiagnosticTargets(java.util.Set.copyOf(diagnosticTargets));
        return new Result(true, (removed ? "Flight recorder target removed: " : "Flight recorder target was not present: ")
                + parsed + " targets=" + diagnosticTargets.size());
    }

    public static Result targetClear() {
        int cleared = diagnosticTargets.size();
        diagnosticTargets.clear();
        if (session != null) session.setDiagnosticTargets(java.util.Set.of());
        return new Result(true, "Flight recorder targets cleared: " + cleared);
    }

    public static Result export(String selector) {
        try {
            var exported = SpraFlightRecorderExporter.export(FMLLoader.getGamePath(), selector);
            return new Result(true, "Flight recorder export created: " + exported.zipPath().toAbsolutePath()
                    + " attachments=" + exported.attachmentCount()
                    + " missing=" + exported.missingCount()
                    + " validationPassed=" + exported.validationPassed()
                    + " validationErrors=" + exported.validationErrorCount()
                    + " validationWarnings=" + exported.validationWarningCount());
        } catch (Throwable throwable) {
            return new Result(false, "Flight recorder export failed: " + throwable.getMessage());
        }
    }

    public static String statusText() {
        if (session == null) {
            // The suppression and latch flags are true only when they match the level currently
            // loaded, by identity.
            return "Flight recorder inactive (saved=" + savedEnabled()
                    + ", manual_override=" + manualStartOverride
                    + ", stop_suppressed=" + (stopSuppressedLevel == Minecraft.getInstance().level)
                    + ", retry_latched=" + (failureLatchedLevel == Minecraft.getInstance().level)
                    + ", targets=" + diagnosticTargets
                    + ")";
        }
        var status = session.status();
        return "Flight recorder active"
                + " session=" + status.sessionId()
                + " mode=" + status.mode().name().toLowerCase(java.util.Locale.ROOT)
                + " queue=" + status.eventBuffer().depth() + "/" + status.eventBuffer().capacity()
                + " queue_dropped=" + status.eventBuffer().dropped()
                + " writer_dropped=" + status.writer().totalDropped()
                + " targets=" + diagnosticTargets
                + " path=" + status.directory().toAbsolutePath();
    }

    public static String pathText() {
        return session == null ? "Flight recorder has no active session path." : session.directory().toAbsolutePath().toString();
    }

    public static void correlate(String event, @Nullable String id, @Nullable Path path, @Nullable String detail) {
        // The field is read once into a local so the null check and the call see the same session.
        var active = session;
        if (active != null) active.correlationEvent(event, id, path, detail);
    }

    public static void publishCritical(String event, @Nullable String reason, @Nullable String detail) {
        var active = session;
        if (active != null) active.criticalEvent(event, reason, detail);
    }

    @Nullable
    public static SpraFlightRecorderSession.Status status() {
        return session == null ? null : session.status();
    }

    private static void openSession(ClientLevel level) {
        try {
            // The failure callback captures the level at open time, so a later asynchronous
            // failure latches the world the session belonged to.
            session = new SpraFlightRecorderSession(FMLLoader.getGamePath(), level, SoundPhysicsMod.CONFIG,
                    throwable -> onSessionFailure(level, throwable));
            Loggers.log("SPRA flight recorder started: {}", session.directory().toAbsolutePath());
        } catch (Throwable throwable) {
            // Latching here stops the next tick from retrying a failed open on every tick for the
            // same world.
            session = null;
            failureLatchedLevel = level;
            Loggers.warn("SPRA flight recorder failed to start: {}", throwable.getMessage());
        }
    }

    private static void closeSession(String reason) {
        boundedDeadline = 0L;
        var closing = session;
        // The field is cleared before close so any call during or after close finds no session;
        // close errors are only logged.
        session = null;
        if (closing == null) {
            return;
        }
        try {
            closing.close(reason);
        } catch (Throwable throwable) {
            Loggers.warn("SPRA flight recorder close failed: {}", throwable.getMessage());
        }
    }

    /**
     * The field is cleared before closing, mirroring closeSession, and close errors are ignored so
     * the failure below is still logged.
     */
    private static void onSessionFailure(@Nullable ClientLevel level, Throwable throwable) {
        failureLatchedLevel = level;
        var failedSession = session;
        session = null;
        if (failedSession != null) {
            try {
                // The close reason distinguishes unrecoverable writer I/O from other failures.
                failedSession.close(throwable instanceof com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderWriter.UnrecoverableIoException
                        ? "unrecoverable_io_failure" : "session_failure");
            } catch (Throwable ignored) {
            }
        }
        Loggers.error("SPRA flight recorder disabled after failure class={} message={}",
                throwable.getClass().getName(), throwable.getMessage(), throwable);
        // Unrecoverable I/O carries per-stream details, logged one line per failed stream.
        if (throwable instanceof com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderWriter.UnrecoverableIoException io) {
            for (var failure : io.failures()) {
                Loggers.error("SPRA recorder stream failure stream={} output={} phase={} exception={} message={} stack={}",
                        failure.stream(), failure.outputPath().toAbsolutePath(), failure.phase(),
                        failure.exceptionClass(), failure.exceptionMessage(), failure.boundedStack());
            }
        }
    }

    private static SpraFlightRecorderSession.MarkerCorrelation captureTuningMarker(int markerNumber, String label)
            throws IOException {
        // The snapshot note records marker and label; marker 3 with label "key marker" gives
        // "flight_recorder_marker=3 label=key marker".
        var entry = SpraTuningService.instance().snapshot("flight_recorder_marker=" + markerNumber + " label=" + label);
        return SpraFlightRecorderSession.MarkerCorrelation.success(entry.id(), entry.path(), entry.bytes());
    }

    private static void announceTransition(SpraFlightRecorderSession.Transition transition) {
        // The message holds the marker number, the lowercased mode name, and the tuning id only
        // when the tuning snapshot succeeded.
        String message = "SPRA flight recorder marker #" + transition.markerNumber() + " "
                + transition.mode().name().toLowerCase(java.util.Locale.ROOT)
                + (transition.tuning().succeeded() ? " tuning=" + transition.tuning().id() : "");
        if (SoundPhysicsMod.CONFIG.flightRecorderEmitLogMarkers.get()) {
            Loggers.log(message);
        }
        // Chat output needs a player; the log output does not.
        if (SoundPhysicsMod.CONFIG.flightRecorderEmitChatMarkers.get() && Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(Component.literal(message), false);
        }
    }

    /**
     * Drains every queued click so none leak into a later tick; returns 0 when nothing was
     * pressed.
     */
    private static int consumeAll(KeyMapping mapping) {
        int presses = 0;
        while (mapping.consumeClick()) {
            presses++;
        }
        return presses;
    }

    /**
     * Package-visible and side-effect free; a press from a different or absent session is dropped,
     * and a negative count is clamped to 0.
     */
    static int eligibleMarkerPresses(boolean sameSession, int consumedPresses) {
        if (!sameSession) return 0;
        return Math.max(0, consumedPresses);
    }

    private static boolean savedEnabled() {
        // Null-safe so status text still works before config loads.
        return SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.flightRecorderEnabled.get();
    }

    /**
     * Outcome of a command-style call: a success flag and a message for the user.
     */
    public record Result(boolean success, String message) {
    }
}
