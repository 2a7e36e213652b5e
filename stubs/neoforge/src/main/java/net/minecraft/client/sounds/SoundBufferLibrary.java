// Stand-in for the game's SoundBufferLibrary: opens sound files as audio streams. Files are read
// from the class path (assets/<namespace>/<path>); a file that is not there fails the stream.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
    private static final int PLACEHOLDER_RATE = 22050;

    /** A static sound's whole PCM. No file is read: every sound is one second of silence. */
    public CompletableFuture<SoundBuffer> getCompleteBuffer(ResourceLocation path) {
        ByteBuffer pcm = ByteBuffer.allocateDirect(PLACEHOLDER_RATE * 2).order(ByteOrder.nativeOrder());
        return CompletableFuture.completedFuture(new SoundBuffer(pcm, new AudioFormat(PLACEHOLDER_RATE, 16, 1, true, false)));
    }

    /**
     * The loop flag is ignored here; the game wraps the stream so it starts over at its end.
     */
    public CompletableFuture<AudioStream> getStream(ResourceLocation path, boolean loop) {
        return CompletableFuture.supplyAsync(() -> {
            String name = "assets/" + path.getNamespace() + "/" + path.getPath();
            InputStream input = SoundBufferLibrary.class.getClassLoader().getResourceAsStream(name);
            if (input == null) throw new CompletionException(new FileNotFoundException(name));
            try {
                return new JOrbisAudioStream(input);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }
}
