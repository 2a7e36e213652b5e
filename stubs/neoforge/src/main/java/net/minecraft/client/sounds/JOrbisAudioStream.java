// Stand-in for the game's JOrbisAudioStream: decodes an Ogg Vorbis stream into PCM samples. No
// Vorbis decoder is served here, so opening checks the Ogg framing and then fails with an
// IOException, as the game's decoder does on a stream it cannot decode.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream input;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        byte[] capture = input.readNBytes(4);
        if (capture.length < 4 || capture[0] != 'O' || capture[1] != 'g' || capture[2] != 'g' || capture[3] != 'S') {
            throw new IOException("Not an Ogg stream");
        }
        input.close();
        throw new IOException("No Vorbis decoder on the stand-in");
    }

    @Override
    public AudioFormat getFormat() {
        throw new IllegalStateException("No Vorbis decoder on the stand-in");
    }

    /** Hands decoded samples to the consumer; false once the stream is exhausted. */
    public boolean readChunk(FloatConsumer output) throws IOException {
        throw new IllegalStateException("No Vorbis decoder on the stand-in");
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        throw new IllegalStateException("No Vorbis decoder on the stand-in");
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
