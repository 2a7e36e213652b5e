/*
 * Process-wide static front for one ManagedProxyRegistry keyed by AcousticVoiceKey.
 * Source-destroyed and audio-context-lost events are queued under the class lock and applied to
 * the registry by drainLifecycleEvents, which each registry-facing entry point calls first. Config
 * reloads, level unloads and feature shutdowns clear the registry with a reason string.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.propagation.AcousticVoiceKey;

import java.util.ArrayDeque;
import java.util.List;

public final class ManagedProxyRuntimeState {
    /**
     * Limit on queued exits; exits beyond it are counted in droppedExits and discarded until the
     * next drain.
     */
    private static final int MAX_PENDING_EXITS = 1024;
    private static final ArrayDeque<ManagedProxyTakeover.SourceIdentity> PENDING_EXITS = new ArrayDeque<>();
    private static boolean contextInvalidated;
    private static long droppedExits;
    private static final ManagedProxyRegistry<AcousticVoiceKey> REGISTRY =
            new ManagedProxyRegistry<>(ManagedProxyRegistry.DEFAULT_CAPACITY);
    private static boolean configObserved;
    private static boolean lastEnabled;
    private static long lastSpeedBits;

    private ManagedProxyRuntimeState() {
    }

    public static ManagedProxyTakeover acquire(AcousticVoiceKey key, long tick) {
        drainLifecycleEvents();
        return REGISTRY.acquire(key, tick);
    }

    public static boolean remove(AcousticVoiceKey key, String reason) {
        drainLifecycleEvents();
        return REGISTRY.remove(key, reason);
    }

    public static synchronized void onSourceDestroyed(int sourceId, long generation) {
        // Non-positive ids or generations are ignored.
        if (sourceId <= 0 || generation <= 0L) {
            return;
        }
        if (PENDING_EXITS.size() == MAX_PENDING_EXITS) {
            droppedExits++;
            return;
        }
        PENDING_EXITS.addLast(new ManagedProxyTakeover.SourceIdentity(sourceId, generation));
    }

    public static synchronized void onAudioContextLost() {
        // Pending exits are discarded because the next drain clears the whole registry.
        PENDING_EXITS.clear();
        contextInvalidated = true;
    }

    public static void retainSignal(
            AcousticVoiceKey key,
            ManagedProxyTakeover takeover,
            long tick
    ) {
        drainLifecycleEvents();
        REGISTRY.retain(key, takeover, tick);
    }

    public static void drainLifecycleEvents() {
        final List<ManagedProxyTakeover.SourceIdentity> exits;
        final boolean invalidated;
        // The queue is copied and cleared under the lock, and the registry is touched outside it;
        // the registry does its own locking.
        synchronized (ManagedProxyRuntimeState.class) {
            exits = List.copyOf(PENDING_EXITS);
            PENDING_EXITS.clear();
            invalidated = contextInvalidated;
            contextInvalidated = false;
        }
        // A lost context clears everything before the queued exits are applied.
        if (invalidated) {
            REGISTRY.clear("audio_context_lost");
        }
        for (ManagedProxyTakeover.SourceIdentity source : exits) {
            REGISTRY.removeSource(source, "source_destroyed");
        }
    }

    public static void onLevelUnload() {
        drainLifecycleEvents();
        REGISTRY.clear("level_unload");
    }

    public static void onFeatureDisabled() {
        drainLifecycleEvents();
        REGISTRY.clear("feature_disabled");
    }

    public static synchronized void onConfigReload(boolean enabled, double speedOfSound) {
        drainLifecycleEvents();
        long speedBits = Double.doubleToLongBits(speedOfSound);
        // The first reload only records the speed. Comparing raw bits means any change in the
        // double, such as 343.0 to 340.0, clears the tracked voices.
        boolean speedChanged = configObserved && speedBits != lastSpeedBits;
        boolean disabled = !enabled;
        if (disabled || speedChanged) {
            // Disabling is reported as the reason when both conditions hold.
            REGISTRY.clear(disabled ? "feature_disabled" : "speed_of_sound_changed");
        }
        configObserved = true;
        lastEnabled = enabled;
        lastSpeedBits = speedBits;
    }

    public static synchronized boolean featureEnabledAtLastReload() {
        // False until a first reload has been observed.
        return configObserved && lastEnabled;
    }

    public static int trackedVoiceCount() {
        drainLifecycleEvents();
        return REGISTRY.size();
    }

    public static synchronized long droppedLifecycleExits() {
        return droppedExits;
    }

    public static synchronized void clearForTests() {
        PENDING_EXITS.clear();
        contextInvalidated = false;
        droppedExits = 0L;
        REGISTRY.clear("test_reset");
        configObserved = false;
        lastEnabled = false;
        lastSpeedBits = 0L;
    }
}
