/*
 * Writes one timestamped, level-tagged line per call: INFO goes to standard output, WARN and ERROR
 * to standard error. Each "{}" in the message is filled in order from the arguments.
 * logEnvironment and logObservedOpenAlResult first check the mod's config, and they stay silent
 * while it is still null. All paths end in print.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * The mod's log. Messages use "{}" placeholders; a Throwable after the last placeholder's argument
 * is printed with its stack trace.
 */
public final class Loggers {

    private static final String NAME = "sound_physics_remastered";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Loggers() {
    }

    public static void log(String message, Object... args) {
        print(System.out, "INFO", message, args);
    }

    public static void warn(String message, Object... args) {
        print(System.err, "WARN", message, args);
    }

    public static void error(String message, Object... args) {
        print(System.err, "ERROR", message, args);
    }

    /** Logged only while environment logging is switched on. */
    public static void logEnvironment(String message, Object... args) {
        // Before the config is loaded, environment messages are dropped instead of failing.
        if (SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.environmentLogging.get()) {
            log(message, args);
        }
    }

    /**
     * Logs a checked OpenAL operation that did not succeed, or that found an earlier error left
     * behind, while OpenAL error checks are switched on.
     */
    public static void logObservedOpenAlResult(OpenAlOperations.Result<?> result) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // A successful result still warns when it found an earlier error left behind
        // (preExistingError not 0).
        if (config == null || !DiagnosticRuntimeOverrides.openAlErrorChecksEnabled(config)
                || result.success() && result.preExistingError() == 0) {
            return;
        }
        warn("OpenAL {} {}: attempted={} preExistingError={} postError={} exception={}", result.domain(),
                result.boundary(), result.attempted(), result.preExistingError(), result.postError(),
                result.javaException().map(Throwable::toString).orElse("none"));
    }

    private static void print(PrintStream out, String level, String message, Object[] args) {
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        // Placeholders beyond the arguments stay literal: "a {} b {}" with one argument "x" gives
        // "a x b {}". Used still counts every placeholder.
        while ((at = message.indexOf("{}", from)) >= 0) {
            text.append(message, from, at);
            text.append(used < args.length ? String.valueOf(args[used]) : "{}");
            used++;
            from = at + 2;
        }
        text.append(message.substring(from));
        // A trailing Throwable gets a stack trace only if no placeholder consumed it. For example,
        // warn("failed {}", id, ex) gives used=1 of 2, so the trace is printed.
        Throwable thrown = args.length > 0 && used < args.length && args[args.length - 1] instanceof Throwable t ? t : null;
        // Holding the stream lock keeps a line and its stack trace together when other threads log
        // through here.
        synchronized (out) {
            out.println("[" + LocalTime.now().format(TIME) + "] [" + level + "] [" + NAME + "] " + text);
            if (thrown != null) {
                thrown.printStackTrace(out);
            }
        }
    }
}
