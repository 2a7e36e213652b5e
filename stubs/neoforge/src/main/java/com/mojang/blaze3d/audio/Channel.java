// Stand-in for the game's Channel: owns one real OpenAL source.
package com.mojang.blaze3d.audio;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

/**
 * Unlike the game's Channel, this stub has no methods to attach or update a streamed buffer, so
 * sound reaches its source only through attachStaticBuffer.
 */
public class Channel {
    private final int source;
    private final AtomicBoolean initialized = new AtomicBoolean(true);

    private Channel(int source) {
        this.source = source;
    }

    @Nullable
    static Channel create() {
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    public void destroy() {
        if (initialized.compareAndSet(true, false)) {
            AL10.alSourceStop(source);
            AL10.alSourcei(source, AL10.AL_BUFFER, 0);
            AL10.alDeleteSources(source);
        }
    }

    public void play() { AL10.alSourcePlay(source); }

    public void pause() {
        if (state() == AL10.AL_PLAYING) AL10.alSourcePause(source);
    }

    public void unpause() {
        if (state() == AL10.AL_PAUSED) AL10.alSourcePlay(source);
    }

    public void stop() {
        if (initialized.get()) AL10.alSourceStop(source);
    }

    public boolean playing() { return state() == AL10.AL_PLAYING; }

    public boolean stopped() { return state() == AL10.AL_STOPPED; }

    private int state() { return initialized.get() ? AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) : AL10.AL_STOPPED; }

    public void setSelfPosition(Vec3 position) {
        AL10.alSourcefv(source, AL10.AL_POSITION, new float[]{(float) position.x, (float) position.y, (float) position.z});
    }

    public void setPitch(float pitch) { AL10.alSourcef(source, AL10.AL_PITCH, pitch); }

    public void setLooping(boolean looping) { AL10.alSourcei(source, AL10.AL_LOOPING, looping ? 1 : 0); }

    public void setVolume(float volume) { AL10.alSourcef(source, AL10.AL_GAIN, volume); }

    public void disableAttenuation() { AL10.alSourcei(source, AL10.AL_DISTANCE_MODEL, AL10.AL_NONE); }

    public void linearAttenuation(float maxDistance) {
        AL10.alSourcei(source, AL10.AL_DISTANCE_MODEL, 0xD003 /* AL_LINEAR_DISTANCE */);
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, maxDistance);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1.0F);
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 0.0F);
    }

    public void setRelative(boolean relative) { AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, relative ? 1 : 0); }

    public void attachStaticBuffer(SoundBuffer buffer) {
        buffer.getAlBuffer().ifPresent(id -> AL10.alSourcei(source, AL10.AL_BUFFER, id));
    }
}
