package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Runtime diagnostic overrides laid over the saved configuration: a diagnostic mode, and the
 * reflection monitor that isolates the reflected or diffuse output of one propeller group. Every
 * read goes through here, so the saved file is never changed by a diagnostic toggle.
 */
public final class DiagnosticRuntimeOverrides {

    public enum Mode {
        NORMAL("normal"),
        /** Acoustics run even when the master switch is off, on the root provider only. */
        ROOT_DEBUG("root_debug"),
        /** Propeller decisions are logged. */
        PROPELLER_DEBUG("propeller_debug"),
        /** Propeller portal and obstructed paths fall back to their direct form. */
        PROPELLER_SAFE("propeller_safe");

        private final String commandName;

        Mode(String commandName) {
            this.commandName = commandName;
        }

        public String commandName() {
            return commandName;
        }
    }

    public enum MonitorMode {
        NORMAL("normal", 1.0F, 1.0F),
        /**
         * Each mode's pair multiplies the reflected and diffuse outputs; 0 mutes that path.
         */
        REFLECTED_ONLY("reflected_only", 1.0F, 0.0F),
        DIFFUSE_ONLY("diffuse_only", 0.0F, 1.0F);

        public final String command;
        private final float reflected;
        private final float diffuse;

        MonitorMode(String command, float reflected, float diffuse) {
            this.command = command;
            this.reflected = reflected;
            this.diffuse = diffuse;
        }
    }

    /** The monitored group and its members, source id to source generation. */
    public record ReflectionMonitor(MonitorMode mode, String group, Map<Integer, Long> members, long transitionFinishedNanos) {}

    /** Output scalars for one source: 1 passes the path unchanged, 0 mutes it. */
    public record ReflectionScalars(float reflected, float diffuse, String mode) {}

    public record Snapshot(String mode, boolean soundPhysicsEnabled, boolean forceRootAcousticProvider,
            boolean sableAcousticsEnabled, boolean dopplerEnabled, double dopplerStrength, double dopplerMinPitch,
            double dopplerMaxPitch, double dopplerSmoothingMillis, boolean renderOcclusion) {}

    /**
     * One shared instance returned for every unmonitored source.
     */
    private static final ReflectionScalars UNMONITORED = new ReflectionScalars(1.0F, 1.0F, MonitorMode.NORMAL.command);

    /**
     * Volatile, so each method reads the monitor once into a local and acts on that one value.
     */
    private static volatile Mode mode = Mode.NORMAL;
    @Nullable
    private static volatile ReflectionMonitor monitor;

    private DiagnosticRuntimeOverrides() {
    }

    public static Mode mode() {
        return mode;
    }

    public static boolean isRootDebug() {
        return mode == Mode.ROOT_DEBUG;
    }

    public static boolean propellerDebugMode() {
        return mode == Mode.PROPELLER_DEBUG;
    }

    public static boolean propellerSafeMode() {
        return mode == Mode.PROPELLER_SAFE;
    }

    public static boolean soundPhysicsEnabled(SoundPhysicsConfig config) {
        // Root debug turns acoustics on whatever the saved policy says.
        return isRootDebug() || config.quality.policy().enabled();
    }

    public static boolean forceRootAcousticProvider(SoundPhysicsConfig config) {
        return isRootDebug() || config.forceRootAcousticProvider.get();
    }

    public static boolean sableAcousticsEnabled(SoundPhysicsConfig config) {
        // Root debug always turns Sable acoustics off.
        return !isRootDebug() && config.sableAcousticsEnabled.get();
    }

    public static boolean dopplerEnabled(SoundPhysicsConfig config) {
        // Propeller-safe mode always turns Doppler off.
        return !propellerSafeMode() && config.dopplerEnabled.get();
    }

    public static boolean renderOcclusion(SoundPhysicsConfig config) {
        return config.renderOcclusion.get();
    }

    public static boolean renderSoundBounces(SoundPhysicsConfig config) {
        return config.renderSoundBounces.get();
    }

    public static boolean traceLoggingEnabled(SoundPhysicsConfig config) {
        // Any mode other than NORMAL turns trace logging on, as it does OpenAL error checks below.
        return mode != Mode.NORMAL || config.soundPhysicsTraceLogging.get();
    }

    public static boolean openAlErrorChecksEnabled(SoundPhysicsConfig config) {
        return mode != Mode.NORMAL || config.openAlErrorChecks.get();
    }

    public static Snapshot snapshot(SoundPhysicsConfig config) {
        return new Snapshot(mode.commandName(), soundPhysicsEnabled(config), forceRootAcousticProvider(config),
                sableAcousticsEnabled(config), dopplerEnabled(config), config.dopplerStrength.get(),
                config.dopplerMinPitchMultiplier.get(), config.dopplerMaxPitchMultiplier.get(),
                config.dopplerSmoothingTimeMs.get(), renderOcclusion(config));
    }

    @Nullable
    public static ReflectionMonitor reflectionMonitor() {
        return monitor;
    }

    public static void clearReflectionMonitor() {
        monitor = null;
    }

    public static ReflectionScalars reflectionScalars(int sourceId, long generation, long nowNanos) {
        ReflectionMonitor current = monitor;
        // The source id must map to this exact generation. An id missing from the group, or reused
        // under a new generation, is unmonitored.
        if (current == null || !Long.valueOf(generation).equals(current.members().get(sourceId))) {
            return UNMONITORED;
        }
        return new ReflectionScalars(current.mode().reflected, current.mode().diffuse, current.mode().command);
    }

    /** Marks the monitor's outputs as confirmed at the given time. */
    public static void finishReflectionMonitorTransition(long nowNanos) {
        ReflectionMonitor current = monitor;
        if (current != null && current.transitionFinishedNanos() == 0L) {
            // 0 means not yet confirmed; only the first call sets a time. Any nowNanos below 1 is
            // stored as 1, so the monitor still reads as confirmed.
            monitor = new ReflectionMonitor(current.mode(), current.group(), current.members(), Math.max(1L, nowNanos));
        }
    }

    /** A monitored source that went away ends the monitor: its group is no longer what was chosen. */
    public static void reflectionMonitorSourceLost(int sourceId, long generation) {
        ReflectionMonitor current = monitor;
        // A loss reported under another generation of the same id leaves the monitor running.
        if (current != null && Long.valueOf(generation).equals(current.members().get(sourceId))) {
            monitor = null;
        }
    }

    /** The monitored group changed membership: the monitor ends. */
    public static void checkReflectionMonitorGroup(String groupId, Collection<?> members) {
        ReflectionMonitor current = monitor;
        // Only the member count is compared, and only for the monitored group.
        if (current != null && current.group().equals(groupId) && members.size() != current.members().size()) {
            monitor = null;
        }
    }
}
