// Stand-in for the game's SoundBuffer: PCM data uploaded to an OpenAL buffer on first use.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import javax.annotation.Nullable;
import javax.sound.sampled.AudioFormat;

import org.lwjgl.openal.AL10;

public class SoundBuffer {
    @Nullable
    private ByteBuffer data;
    private final AudioFormat format;
    private boolean hasAlBuffer;
    private int alBuffer;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    OptionalInt getAlBuffer() {
        if (!hasAlBuffer) {
            if (data == null) return OptionalInt.empty();
            // Any format that is not mono is treated as stereo, and any sample size but 8 bits as
            // 16; the game's conversion rejects other formats instead.
            int alFormat = format.getChannels() == 1
                    ? (format.getSampleSizeInBits() == 8 ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_MONO16)
                    : (format.getSampleSizeInBits() == 8 ? AL10.AL_FORMAT_STEREO8 : AL10.AL_FORMAT_STEREO16);
            int id = AL10.alGenBuffers();
            AL10.alBufferData(id, alFormat, data, (int) format.getSampleRate());
            if (AL10.alGetError() != AL10.AL_NO_ERROR) return OptionalInt.empty();
            alBuffer = id;
            hasAlBuffer = true;
            data = null;
        }
        return OptionalInt.of(alBuffer);
    }

    public void discardAlBuffer() {
        if (hasAlBuffer) {
            AL10.alDeleteBuffers(alBuffer);
            hasAlBuffer = false;
        }
    }

}
