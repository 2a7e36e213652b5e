/*
 * Forwards world-change, disconnect, configuration-reload and orderly pre-cleanup events, each
 * tagged with an Owner, to a single installable Provider. Until a provider is installed, or after
 * it is cleared, a no-op provider whose default methods do nothing absorbs the calls. Installing
 * and clearing are synchronized, while forwarding reads the volatile field without locking.
 */
package com.brivenia.soundphysics;

import java.util.Objects;

public final class ClientRuntimeLifecycleBridge {
    private static final Provider NOOP = new Provider() {
    };
    /**
     * Volatile so the unsynchronized forwarding methods see the latest installed or cleared
     * provider.
     */
    private static volatile Provider provider = NOOP;

    private ClientRuntimeLifecycleBridge() {
    }

    public static synchronized void installProvider(Provider value) {
        Provider checked = Objects.requireNonNull(value, "client runtime lifecycle provider");
        // Reinstalling the same provider is allowed; installing a different one while a real
        // provider is present throws, so the current one must be cleared first.
        if (provider != NOOP && provider != checked) {
            throw new IllegalStateException("client runtime lifecycle provider is already installed");
        }
        provider = checked;
    }

    public static synchronized void clearProvider(Provider expected) {
        // Identity comparison means a caller holding an outdated provider cannot remove one
        // installed after it.
        if (provider == expected) {
            provider = NOOP;
        }
    }

    static synchronized void resetForTests() {
        provider = NOOP;
    }

    static void onWorldChanged(Owner owner, SpraLifecycleCoordinator.WorldChangedContext context) {
        // A null owner or context throws NullPointerException before the provider is called.
        provider.onWorldChanged(
            Objects.requireNonNull(owner, "client runtime owner"),
            Objects.requireNonNull(context, "world change context")
        );
    }

    static void onDisconnect(Owner owner, SpraLifecycleCoordinator.DisconnectContext context) {
        provider.onDisconnect(
            Objects.requireNonNull(owner, "client runtime owner"),
            Objects.requireNonNull(context, "disconnect context")
        );
    }

    static void onConfigurationReload(Owner owner, SpraLifecycleCoordinator.ConfigurationReloadContext context) {
        provider.onConfigurationReload(
            Objects.requireNonNull(owner, "client runtime owner"),
            Objects.requireNonNull(context, "configuration reload context")
        );
    }

    static void beforeOrderlyLibraryCleanup(
        Owner owner,
        SpraLifecycleCoordinator.OrderlyLibraryPreCleanupContext context
    ) {
        provider.beforeOrderlyLibraryCleanup(
            Objects.requireNonNull(owner, "client runtime owner"),
            Objects.requireNonNull(context, "orderly library pre-cleanup context")
        );
    }

    /**
     * Passed through unchanged, so a provider can tell which subsystem an event is delivered for.
     */
    public enum Owner {
        FLIGHT_RECORDER,
        CREATE_TRAIN_LONG_RANGE,
        CREATE_TRAIN_STEAM_CHUFF,
        CREATE_TRAIN_WHISTLE,
        CREATE_TRAIN_STOP,
        CREATE_STATIONARY_WHISTLE,
        CREATE_TRAIN_SOUNDSCAPE_MIX,
        SABLE_ACOUSTIC_SNAPSHOTS,
        CREATE_CONTRAPTION_ACOUSTICS
    }

    /**
     * All methods default to doing nothing, so a provider overrides only what it needs.
     */
    public interface Provider {
        default void onWorldChanged(Owner owner, SpraLifecycleCoordinator.WorldChangedContext context) {
        }

        default void onDisconnect(Owner owner, SpraLifecycleCoordinator.DisconnectContext context) {
        }

        default void onConfigurationReload(
            Owner owner,
            SpraLifecycleCoordinator.ConfigurationReloadContext context
        ) {
        }

        default void beforeOrderlyLibraryCleanup(
            Owner owner,
            SpraLifecycleCoordinator.OrderlyLibraryPreCleanupContext context
        ) {
        }
    }
}
