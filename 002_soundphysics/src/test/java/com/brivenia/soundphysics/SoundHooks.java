/*
 * Drives, in the test JVM, the same hook sequence the sound mixins run against an OpenAL library.
 * Construction initialises the library and then EFX. play acquires a channel, registers its source
 * for a generation, binds the sound's start ownership, sets volume, attenuation and position, lets
 * SoundPhysics evaluate and apply, and only then starts playback. destroy and close undo those
 * steps, reporting each source to the lifecycle before its channel is freed. The playing list is
 * the shared record that lets close destroy whatever tests left running.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.thruster.ThrusterSignalBridge;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.ListenerTransform;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Runs what the sound mixins run, on the stand-in library with a real OpenAL context: the library
 * hook after init and around cleanup, the channel hook at creation, play and destroy, and the
 * sound engine's start binding and volume. The private source id is read the way ChannelAccessor reads it.
 */
public final class SoundHooks implements AutoCloseable {
    /**
     * Package-visible so a test can acquire a channel directly when it needs to skip the steps
     * play performs.
     */
    final Library library = new Library();
    /**
     * play adds entries, and destroy and close remove them; close depends on it to report
     * leftovers.
     */
    private final List<Played> playing = new ArrayList<>();

    /**
     * The source id and the generation from creation travel together because destruction needs
     * both. applied is null when SoundPhysics did not process the sound, and tests use that as
     * their processed flag.
     */
    record Played(Channel channel, int source, long generation, SoundPhysics.EnvironmentParameters applied) {
    }

    /** Starts the mod as the loader does, with its config folder in the given place. */
    public static void startMod(Path configFolder) {
        // The anonymous subclass overrides only the config folder, so init reads and writes its
        // files under the given path.
        new SoundPhysicsMod() {
            @Override
            public Path getConfigFolder() {
                return configFolder;
            }
        }.init();
    }

    SoundHooks() {
        library.init(null, false);
        // Runs after library.init, in the place of the hook that follows Library.init.
        SoundPhysics.initEFX("Library.init");
    }

    void listener(Vec3 position) {
        // The listener always faces -Z with +Y up; only its position changes between plays.
        library.getListener().setTransform(new ListenerTransform(position, new Vec3(0, 0, -1), new Vec3(0, 1, 0)));
    }

    Played play(String sound, SoundSource category, Vec3 position) {
        Channel channel = library.acquireChannel(Library.Pool.STATIC);
        int source = sourceOf(channel);
        // The source is registered before any other step, so everything after it can be tagged
        // with this generation.
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        Sound instance = new Sound(ResourceLocation.parse(sound), category, position);
        SoundStartOwnership.Slot slot = new SoundStartOwnership.Slot();
        // The instance is resolved and captured with its category, then bound into a fresh slot.
        // consumeOrFallback(null) later takes that bound identity, so no fallback supplier is
        // given.
        slot.bind(SoundStartOwnership.capture(SoundInstanceResolver.resolve(instance), instance, category, false));
        // The instance volume is clamped to 0..1 before the engine's volume chain runs, as in
        // calculateVolume; an instance volume of 1.0 enters the chain as 1.0.
        channel.setVolume(finalVolume(instance, Math.clamp(instance.getVolume(), 0.0F, 1.0F)));
        channel.linearAttenuation(48.0F);
        channel.setSelfPosition(position);
        SoundPhysics.EnvironmentParameters applied =
                SoundPhysics.onPlaySound(source, generation, slot.consumeOrFallback(null));
        channel.play();
        Played played = new Played(channel, source, generation, applied);
        playing.add(played);
        return played;
    }

    void destroy(Played played) {
        // The lifecycle hears of the destruction while the channel still holds the source,
        // mirroring the destroy hook.
        AudioSourceLifecycle.onSourceDestroyed(played.source(), played.generation());
        library.releaseChannel(played.channel());
        playing.remove(played);
    }

    @Override
    public void close() {
        // The before and after calls bracket cleanup like the hook around Library.cleanup.
        SpraLifecycleCoordinator.beforeOrderlyLibraryCleanup("Library.cleanup");
        // Every channel still recorded is reported destroyed, but not released one by one;
        // library.cleanup frees the channels.
        for (Played played : List.copyOf(playing)) AudioSourceLifecycle.onSourceDestroyed(played.source(), played.generation());
        playing.clear();
        library.cleanup();
        SpraLifecycleCoordinator.afterOrderlyLibraryCleanup("Library.cleanup");
    }

    /** The engine's volume as the sound engine hook on calculateVolume returns it. */
    static float finalVolume(SoundInstance sound, float volume) {
        // Reads the per-category and master volume sliders from the client options.
        Options options = Minecraft.getInstance().options;
        float thruster = CreatePropulsionThrusterAudio.calculateFinalVolume(sound, volume,
                options.getSoundSourceVolume(sound.getSource()), options.getSoundSourceVolume(SoundSource.MASTER));
        // The order is the hook's: thruster volume first, then the propeller composition, then the
        // thruster signal adjustment.
        return ThrusterSignalBridge.volume(sound, PropellerPropagationBridge.composeFinalVolume(sound, thruster));
    }

    public static int sourceOf(Channel channel) {
        // Reads the private int field named source; a missing field surfaces as
        // IllegalStateException.
        return (int) field(channel, "source");
    }

    /** The engine's private channel map, read the way the accessor mixins read it. */
    public static java.util.Map<?, ?> engineChannels() {
        // Two reflective hops: the manager's soundEngine field, then that engine's
        // instanceToChannel map.
        return (java.util.Map<?, ?>) field(field(Minecraft.getInstance().getSoundManager(), "soundEngine"), "instanceToChannel");
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass is not found here.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The fixed seed 1L makes any random choice the instance makes repeatable across runs;
     * position is written straight into the protected coordinates.
     */
    private static final class Sound extends AbstractSoundInstance {
        Sound(ResourceLocation location, SoundSource category, Vec3 position) {
            super(location, category, RandomSource.create(1L));
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
        }
    }
}
