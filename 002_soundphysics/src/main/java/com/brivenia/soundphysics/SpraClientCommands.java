/*
 * Builds the whole /spr_aero tree in a single register call on the supplied dispatcher. Snapshot
 * and note pass null when no text follows. Each recorder subcommand returns a service Result, and
 * reply turns it into chat feedback and a 0 or 1 status. Status, path and config_dump always go
 * through send and always report success.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.tuning.SpraTuningSnapshotCommand;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod's client commands, one tree under /spr_aero: tuning snapshots and notes, the flight
 * recorder's controls and the config diagnostics. Handlers return 1 on success and 0 on failure.
 */
public final class SpraClientCommands {
    private SpraClientCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Greedy string arguments take the rest of the input, spaces included, so "mark first lap"
        // passes "first lap". Bare "export" passes "latest". "target add" and "target remove" have
        // no executes of their own, so they need a sound argument.
        dispatcher.register(Commands.literal("spr_aero")
                .then(Commands.literal("snapshot")
                        .executes(c -> SpraTuningSnapshotCommand.snapshot(c.getSource(), null))
                        .then(Commands.argument("note", StringArgumentType.greedyString())
                                .executes(c -> SpraTuningSnapshotCommand.snapshot(c.getSource(), text(c, "note")))))
                .then(Commands.literal("note")
                        .executes(c -> SpraTuningSnapshotCommand.note(c.getSource(), null))
                        .then(Commands.argument("note", StringArgumentType.greedyString())
                                .executes(c -> SpraTuningSnapshotCommand.note(c.getSource(), text(c, "note")))))
                .then(Commands.literal("recorder")
                        .then(Commands.literal("start").executes(c -> reply(c, SpraFlightRecorderService.start())))
                        .then(Commands.literal("start_bounded").executes(c -> reply(c, SpraFlightRecorderService.startBounded())))
                        .then(Commands.literal("stop").executes(c -> reply(c, SpraFlightRecorderService.stop())))
                        .then(Commands.literal("mark")
                                .executes(c -> reply(c, SpraFlightRecorderService.mark(null)))
                                .then(Commands.argument("label", StringArgumentType.greedyString())
                                        .executes(c -> reply(c, SpraFlightRecorderService.mark(text(c, "label"))))))
                        .then(Commands.literal("target")
                                .then(Commands.literal("add").then(Commands.argument("sound", StringArgumentType.greedyString())
                                        .executes(c -> reply(c, SpraFlightRecorderService.targetAdd(text(c, "sound"))))))
                                .then(Commands.literal("remove").then(Commands.argument("sound", StringArgumentType.greedyString())
                                        .executes(c -> reply(c, SpraFlightRecorderService.targetRemove(text(c, "sound"))))))
                                .then(Commands.literal("clear").executes(c -> reply(c, SpraFlightRecorderService.targetClear()))))
                        .then(Commands.literal("export")
                                .executes(c -> reply(c, SpraFlightRecorderService.export("latest")))
                                .then(Commands.argument("session", StringArgumentType.greedyString())
                                        .executes(c -> reply(c, SpraFlightRecorderService.export(text(c, "session"))))))
                        .then(Commands.literal("status").executes(c -> send(c, SpraFlightRecorderService.statusText())))
                        .then(Commands.literal("path").executes(c -> send(c, SpraFlightRecorderService.pathText()))))
                .then(Commands.literal("config_dump").executes(c -> {
                    // Each dump line goes out as its own chat message. An empty dump still returns
                    // 1.
                    for (String line : ConfigDiagnostics.configDumpLines(FMLLoader.getGamePath(), FMLPaths.CONFIGDIR.get())) {
                        send(c, line);
                    }
                    return 1;
                }))
                .then(Commands.literal("config_export_defaults").executes(c -> {
                    try {
                        // Shows the absolute path so the written file can be found regardless of
                        // the working directory.
                        return send(c, "SPRA config example written: "
                                + ConfigDiagnostics.exportExample(FMLPaths.CONFIGDIR.get()).toAbsolutePath());
                    } catch (IOException exception) {
                        // Only an IOException is turned into a failure message here. Any other
                        // exception reaches the command dispatcher.
                        c.getSource().sendFailure(Component.literal("SPRA config example failed: " + exception.getMessage()));
                        return 0;
                    }
                })));
    }

    private static String text(CommandContext<CommandSourceStack> context, String name) {
        return StringArgumentType.getString(context, name);
    }

    private static int send(CommandContext<CommandSourceStack> context, String message) {
        // The supplier builds the component lazily, and false keeps the message from being
        // broadcast to other operators.
        context.getSource().sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    private static int reply(CommandContext<CommandSourceStack> context, SpraFlightRecorderService.Result result) {
        // A failed result is shown as a failure message and yields 0. A successful one is echoed
        // through send, which yields 1.
        if (!result.success()) {
            context.getSource().sendFailure(Component.literal(result.message()));
            return 0;
        }
        return send(context, result.message());
    }
}
