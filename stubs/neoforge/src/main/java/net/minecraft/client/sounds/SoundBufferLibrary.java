// Stand-in for the game's SoundBufferLibrary: opens sound files as audio streams. Files are read
// from the class path (assets/<namespace>/<path>); a file that is not there fails the stream.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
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
