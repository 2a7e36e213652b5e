/*
 * Sends thruster sound lifecycle calls through static methods to a single Provider that can be
 * swapped out. Until install is given a provider, or after it is given null, a built-in no-op
 * provider answers every call: volume and the other value methods return their defaults, view
 * returns null, and status reports that signals are unavailable. Callers can therefore call any
 * bridge method at any time without checking whether a provider exists. volume alone does extra
 * work before forwarding, resolving a wrapped sound instance to its effective instance.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterView;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Static facade that forwards thruster sound lifecycle events to the installed provider. */
public final class ThrusterSignalBridge {
    /**
     * Every method has a default that does nothing, so an implementation overrides only the events
     * it needs. The default volume returns its input unchanged.
     */
    public interface Provider {
        default void producer(Object controller) {}
        default void inventory(Object controller, Map<String, ?> states) {}
        default void created(SoundInstance sound, Object controller, int lifetime, int fadeIn, int fadeOut) {}
        default void fade(SoundInstance sound, int ticks) {}
        default void halt(SoundInstance sound) {}
        default void selected(SoundInstance sound) {}
        default ManagedLongRangeEmitterView view(SoundInstance sound) { return null; }
        default void bound(SoundInstance sound, int source, long generation) {}
        default float volume(SoundInstance sound, float volume) { return volume; }
        default void contextLost() {}
        default void clear() {}
        default void policyChanged() {}
        default void resources(ResourceProvider resources, SoundManager manager) {}
        default String status() { return "thrusterSignals=unavailable"; }
    }

    /**
     * A shared sentinel that volume compares by reference to tell when no real provider is
     * installed.
     */
    private static final Provider NOOP = new Provider() {};
    /**
     * Declared volatile so that a provider installed on one thread is seen by calls made on other
     * threads.
     */
    private static volatile Provider provider = NOOP;

    private ThrusterSignalBridge() {}

    public static void install(Provider next) {
        // Passing null restores the no-op provider instead of storing null, so provider is never
        // null.
        provider = next == null ? NOOP : next;
    }

    public static void producer(Object controller) { provider.producer(controller); }
    public static void inventory(Object controller, Map<String, ?> states) { provider.inventory(controller, states); }
    public static void created(SoundInstance sound, Object controller, int lifetime, int fadeIn, int fadeOut) { provider.created(sound, controller, lifetime, fadeIn, fadeOut); }
    public static void fade(SoundInstance sound, int ticks) { provider.fade(sound, ticks); }
    public static void halt(SoundInstance sound) { provider.halt(sound); }
    public static void selected(SoundInstance sound) { provider.selected(sound); }
    public static ManagedLongRangeEmitterView view(SoundInstance sound) { return provider.view(sound); }
    public static void bound(SoundInstance sound, int source, long generation) { provider.bound(sound, source, generation); }
    /**
     * Returns the value untouched when no provider is installed or the sound is null, which skips
     * resolution entirely.
     */
    public static float volume(SoundInstance sound, float value) {
        if (provider == NOOP || sound == null) return value;
        SoundInstance effective = SoundInstanceResolver.resolve(sound).effective();
        // The provider sees the resolved effective instance. If resolution gives null, it sees the
        // sound it was passed instead.
        return provider.volume(effective == null ? sound : effective, value);
    }
    public static void contextLost() { provider.contextLost(); }
    public static void clear() { provider.clear(); }
    public static void policyChanged() { provider.policyChanged(); }
    public static void resources(ResourceProvider resources, SoundManager manager) { provider.resources(resources, manager); }
    public static String status() { return provider.status(); }
}
