/*
 * Runs the two tuning commands by handing the note to the shared tuning service, which writes a
 * snapshot or note entry and correlates it under the given origin label, then echoes the entry id
 * and absolute log path back to the command source. Failures are reported to the source and logged
 * rather than thrown, and the returned 1 or 0 is the Brigadier success count.
 */
package com.brivenia.soundphysics.tuning;

import com.brivenia.soundphysics.Loggers;

import java.io.IOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class SpraTuningSnapshotCommand {
    /**
     * Utility class.
     */
    private SpraTuningSnapshotCommand() {
    }

    /**
     * Handles the tuning snapshot command.
     *
     * @param source command source
     * @param note optional note
     * @return Brigadier result
     */
    public static int snapshot(CommandSourceStack source, String note) {
        // A null or blank note is allowed here; the writer turns it into an empty note= line.
        try {
            var entry = SpraTuningService.instance().snapshotAndCorrelate(note, "command_snapshot");
            send(source, "SPRA tuning snapshot written id=" + entry.id()
                    + " log=" + entry.path().toAbsolutePath());
            return 1;
        } catch (IOException exception) {
            send(source, "SPRA tuning snapshot failed: " + exception.getMessage());
            // An I/O failure logs only its message, while the broader catch below logs the full
            // stack trace.
            Loggers.warn("SPRA tuning snapshot failed: {}", exception.getMessage());
            return 0;
        } catch (Throwable throwable) {
            send(source, "SPRA tuning snapshot failed: " + throwable.getMessage());
            Loggers.warn("SPRA tuning snapshot failed", throwable);
            return 0;
        }
    }

    /**
     * Handles the tuning note command.
     *
     * @param source command source
     * @param note required note text
     * @return Brigadier result
     */
    public static int note(CommandSourceStack source, String note) {
        // Blank text is rejected before the service is called, so no id is allocated and the
        // writer's sequence counter does not advance.
        if (note == null || note.isBlank()) {
            send(source, "SPRA tuning note failed: note text is required.");
            return 0;
        }
        try {
            var entry = SpraTuningService.instance().noteAndCorrelate(note, "command_note");
            send(source, "SPRA tuning note written id=" + entry.id()
                    + " log=" + entry.path().toAbsolutePath());
            return 1;
        } catch (IOException exception) {
            send(source, "SPRA tuning note failed: " + exception.getMessage());
            Loggers.warn("SPRA tuning note failed: {}", exception.getMessage());
            return 0;
        } catch (Throwable throwable) {
            send(source, "SPRA tuning note failed: " + throwable.getMessage());
            Loggers.warn("SPRA tuning note failed", throwable);
            return 0;
        }
    }

    /**
     * Sends command feedback.
     *
     * @param source command source
     * @param message plain message
     */
    private static void send(CommandSourceStack source, String message) {
        // The message is built lazily, and false keeps it from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(message), false);
    }
}
