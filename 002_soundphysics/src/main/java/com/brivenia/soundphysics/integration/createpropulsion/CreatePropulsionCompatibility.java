/*
 * Decides once, at init, whether the thruster long-range audio integration runs. It resets to
 * disabled and cleared, checks that the addon is loaded and that its version matches exactly, then
 * probes for the addon's moving sound class. Only after every check passes does it enable the
 * thruster audio and install the sidecar provider. Every failure path records a reason through
 * disableCompatibility and leaves the provider cleared. The volatile fields let other threads read
 * the outcome through supported() and installedVersion().
 */
package com.brivenia.soundphysics.integration.createpropulsion;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterResolver;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/** Explicit 1.1.5 adapter; no partial install when the client sound class is incompatible. */
public final class CreatePropulsionCompatibility {
    private static final String MOD_ID = "createpropulsion";
    private static final String SUPPORTED_VERSION = "1.1.5";
    /**
     * This one method reference is passed to both installSidecarProvider and clearSidecarProvider.
     */
    private static final ManagedLongRangeEmitterResolver.SidecarProvider PROVIDER = CreatePropulsionThrusterAudio::resolveView;
    private static volatile boolean supported;
    /**
     * Holds "absent" until the addon is found, and "unknown" if the addon is loaded but has no
     * container.
     */
    private static volatile String installedVersion = "absent";

    private CreatePropulsionCompatibility() {}

    public static void init() {
        // Start from a disabled state; successful discovery explicitly enables the adapter
        // and provider at the end of this method.
        supported = false;
        installedVersion = "absent";
        ManagedLongRangeEmitterResolver.clearSidecarProvider(PROVIDER);
        if (!ModList.get().isLoaded(MOD_ID)) {
            CreatePropulsionThrusterAudio.disableCompatibility("addon_absent");
            return;
        }
        installedVersion = ModList.get().getModContainerById(MOD_ID)
                .map(ModContainer::getModInfo)
                .map(info -> info.getVersion().toString().trim())
                .orElse("unknown");
        // The version must match exactly after trimming; any other string, including "unknown",
        // disables the integration.
        if (!SUPPORTED_VERSION.equals(installedVersion)) {
            CreatePropulsionThrusterAudio.disableCompatibility("unsupported_version_" + installedVersion);
            Loggers.warn("Create Propulsion acoustic integration disabled: unsupported version {} (expected {})",
                    installedVersion, SUPPORTED_VERSION);
            return;
        }
        try {
            // Passing false loads the class without running its static initializer; the call only
            // confirms the class can be found.
            Class.forName("dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController$MovingThrusterSound",
                    false,
                    Thread.currentThread().getContextClassLoader());
            CreatePropulsionThrusterAudio.enableCompatibility(installedVersion);
            ManagedLongRangeEmitterResolver.installSidecarProvider(PROVIDER);
            supported = true;
            Loggers.log("Enabled Create Propulsion {} long-range thruster acoustics", installedVersion);
        } catch (Throwable throwable) {
            CreatePropulsionThrusterAudio.disableCompatibility("moving_sound_class_unavailable_"
                    + throwable.getClass().getSimpleName());
            // Clears the provider again in case installSidecarProvider ran before the failure.
            ManagedLongRangeEmitterResolver.clearSidecarProvider(PROVIDER);
            Loggers.warn("Create Propulsion acoustic integration failed closed: {}", throwable.getMessage());
        }
    }

    public static boolean supported() { return supported; }

    public static String installedVersion() { return installedVersion; }
}
