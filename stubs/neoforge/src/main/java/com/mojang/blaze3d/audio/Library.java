// Stand-in for the game's Library: opens a real OpenAL device and context (with EFX sends) through
// LWJGL and hands out channels, each owning a real OpenAL source.
package com.mojang.blaze3d.audio;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTDisconnect;
import org.lwjgl.openal.EXTEfx;

public class Library {
    private static final int DEFAULT_CHANNEL_LIMIT = 255;
    private long currentDevice;
    private long context;
    private final Listener listener = new Listener();
    private final Map<Channel, Pool> activeChannels = new IdentityHashMap<>();

    /**
     * The enableHrtf argument is ignored here, while the game's Library uses it to switch OpenAL
     * Soft's HRTF on or off.
     */
    public void init(@Nullable String deviceSpecifier, boolean enableHrtf) {
        currentDevice = ALC10.alcOpenDevice(deviceSpecifier);
        if (currentDevice == 0L) throw new IllegalStateException("Failed to open OpenAL device");
        ALCCapabilities capabilities = ALC.createCapabilities(currentDevice);
        context = ALC10.alcCreateContext(currentDevice, new int[]{EXTEfx.ALC_MAX_AUXILIARY_SENDS, 4, 0});
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(capabilities);
        listener.reset();
    }

    public void cleanup() {
        for (Channel channel : activeChannels.keySet().toArray(Channel[]::new)) channel.destroy();
        activeChannels.clear();
        ALC10.alcMakeContextCurrent(0L);
        if (context != 0L) ALC10.alcDestroyContext(context);
        if (currentDevice != 0L) ALC10.alcCloseDevice(currentDevice);
        context = 0L;
        currentDevice = 0L;
    }

    /** Whether the device was lost (unplugged) since it opened: ALC_EXT_disconnect's ALC_CONNECTED reads 0. */
    public boolean isCurrentDeviceDisconnected() {
        return currentDevice != 0L && ALC10.alcIsExtensionPresent(currentDevice, "ALC_EXT_disconnect")
                && ALC10.alcGetInteger(currentDevice, EXTDisconnect.ALC_CONNECTED) == 0;
    }

    public Listener getListener() { return listener; }

    @Nullable
    public Channel acquireChannel(Pool pool) {
        // One cap of 255 covers both pools together here, while the game's Library keeps separate
        // static and streaming pools, each with its own limit, so the pool argument is only
        // recorded.
        if (activeChannels.size() >= DEFAULT_CHANNEL_LIMIT) return null;
        Channel channel = Channel.create();
        if (channel != null) activeChannels.put(channel, pool);
        return channel;
    }

    public void releaseChannel(Channel channel) {
        if (activeChannels.remove(channel) != null) channel.destroy();
    }

    public enum Pool {
        STATIC,
        STREAMING
    }
}
