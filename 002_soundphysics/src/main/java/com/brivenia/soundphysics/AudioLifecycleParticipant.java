/*
 * Callback contract for lifecycle events, each method receiving a context type defined in
 * SpraLifecycleCoordinator. Every method has an empty default body, so an implementer overrides
 * only the events it handles, ranging from single-source destruction and generation changes
 * through context loss, library reconstruction, orderly and emergency shutdown, to level unload,
 * world change, disconnect and configuration reload.
 */
package com.brivenia.soundphysics;

interface AudioLifecycleParticipant {
    default void onSourceDestroyed(SpraLifecycleCoordinator.SourceExitContext context) {
    }

    default void onAudioGenerationChanged(SpraLifecycleCoordinator.AudioGenerationChangedContext context) {
    }

    default void onAudioContextLost(SpraLifecycleCoordinator.AudioContextInvalidationContext context) {
    }

    default void onAudioLibraryReconstruction(SpraLifecycleCoordinator.AudioLibraryReconstructionContext context) {
    }

    default void beforeOrderlyShutdown(SpraLifecycleCoordinator.OrderlyLibraryPreCleanupContext context) {
    }

    default void afterOrderlyShutdown(SpraLifecycleCoordinator.OrderlyLibraryPostCleanupContext context) {
    }

    default void onEmergencyShutdown(SpraLifecycleCoordinator.EmergencyShutdownContext context) {
    }

    default void onClientLevelUnload(SpraLifecycleCoordinator.ClientLevelUnloadContext context) {
    }

    default void onWorldChanged(SpraLifecycleCoordinator.WorldChangedContext context) {
    }

    default void onDisconnect(SpraLifecycleCoordinator.DisconnectContext context) {
    }

    default void onConfigurationReload(SpraLifecycleCoordinator.ConfigurationReloadContext context) {
    }
}
