// Stand-in for the game's SoundEngine: plays sound instances on OpenAL channels, ticks and stops them.
// No sound file is decoded here: every sound plays the library's blank (silent) placeholder buffer.
package net.minecraft.client.sounds;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.Listener;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class SoundEngine {
    private final SoundManager soundManager;
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Library library = new Library();
    private final Listener listener = library.getListener();
    private final SoundEngineExecutor executor = new SoundEngineExecutor();
    private final ChannelAccess channelAccess = new ChannelAccess(library, executor);
    private boolean loaded;
    private int tickCount;
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final Multimap<SoundSource, SoundInstance> instanceBySource = HashMultimap.create();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private final Map<SoundInstance, Integer> queuedSounds = new HashMap<>();
    private final Map<SoundInstance, Integer> soundDeleteTime = new HashMap<>();

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void reload() {
        destroy();
        loadLibrary();
    }

    private synchronized void loadLibrary() {
        if (loaded) return;
        library.init(null, false);
        listener.reset();
        loaded = true;
    }

    public void destroy() {
        if (loaded) {
            stopAll();
            library.cleanup();
            loaded = false;
        }
    }

    /** The game's shutdown after a crash: the library is closed at once, without stopping the sounds. */
    public void emergencyShutdown() {
        if (loaded) {
            library.cleanup();
            loaded = false;
        }
    }

    public void stopAll() {
        if (!loaded) return;
        executor.flush();
        channelAccess.clear();
        instanceToChannel.clear();
        instanceBySource.clear();
        tickingSounds.clear();
        queuedSounds.clear();
        soundDeleteTime.clear();
    }

    public void play(SoundInstance sound) {
        if (!loaded || !sound.canPlaySound()) return;
        WeighedSoundEvents events = sound.resolve(soundManager);
        Sound selected = sound.getSound();
        // This stub ignores the instance's delay and plays at once, and it does not skip a
        // zero-volume sound that cannot start silent; the game's engine queues delayed sounds and
        // drops those silent ones.
        if (events == null || selected == null || selected == SoundManager.EMPTY_SOUND) return;
        float volume = calculateVolume(sound);
        float pitch = Mth.clamp(sound.getPitch(), 0.5F, 2.0F);
        float range = Math.max(sound.getVolume(), 1.0F) * selected.getAttenuationDistance();
        boolean linear = sound.getAttenuation() == SoundInstance.Attenuation.LINEAR;
        boolean streaming = selected.shouldStream();
        boolean looping = sound.isLooping();
        boolean relative = sound.isRelative();
        Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle(streaming ? Library.Pool.STREAMING : Library.Pool.STATIC).join();
        if (handle == null) return;
        soundDeleteTime.put(sound, tickCount + 20);
        instanceToChannel.put(sound, handle);
        instanceBySource.put(sound.getSource(), sound);
        // Even a streaming sound gets a static buffer here; the game's engine opens a streaming
        // sound through getStream and attaches the stream instead.
        SoundBuffer buffer = soundBuffers.getCompleteBuffer(selected.getPath()).join();
        handle.execute(channel -> {
            channel.setPitch(pitch);
            channel.setVolume(volume);
            if (linear) channel.linearAttenuation(range);
            else channel.disableAttenuation();
            channel.setLooping(looping);
            channel.setSelfPosition(position);
            channel.setRelative(relative);
            channel.attachStaticBuffer(buffer);
            channel.play();
        });
        if (sound instanceof TickableSoundInstance tickable) tickingSounds.add(tickable);
    }

    private float calculateVolume(SoundInstance sound) {
        // The game's engine multiplies by the options' volume for the sound's source before
        // clamping; this stub ignores source volumes.
        return Mth.clamp(sound.getVolume(), 0.0F, 1.0F);
    }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
        if (handle != null) handle.execute(Channel::stop);
    }

    public boolean isActive(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
        return handle != null && !handle.isStopped();
    }

    public void tick(boolean paused) {
        // A lost device reloads the library (the game's periodic check for a new default device is left out).
        if (loaded && library.isCurrentDeviceDisconnected()) reload();
        if (paused || !loaded) return;
        tickCount++;
        for (TickableSoundInstance sound : List.copyOf(tickingSounds)) {
            sound.tick();
            if (sound.isStopped()) {
                stop(sound);
                continue;
            }
            ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
            if (handle == null) continue;
            float volume = calculateVolume(sound);
            float pitch = Mth.clamp(sound.getPitch(), 0.5F, 2.0F);
            Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
            handle.execute(channel -> {
                channel.setVolume(volume);
                channel.setPitch(pitch);
                channel.setSelfPosition(position);
            });
        }
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> iterator = instanceToChannel.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry = iterator.next();
            // A stopped sound is forgotten at once here and soundDeleteTime is never read; the
            // game's engine removes it only once that tick has passed.
            if (!entry.getValue().isStopped()) continue;
            SoundInstance sound = entry.getKey();
            iterator.remove();
            instanceBySource.remove(sound.getSource(), sound);
            soundDeleteTime.remove(sound);
            if (sound instanceof TickableSoundInstance tickable) tickingSounds.remove(tickable);
        }
        channelAccess.scheduleTick();
    }

    public ListenerTransform getListenerTransform() { return listener.getTransform(); }
}
