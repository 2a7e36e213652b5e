// Stand-in for the game's JOrbisAudioStream: decodes an Ogg Vorbis stream into PCM samples through the
// JOrbis library. Opening reads the three Vorbis headers and fails with an IOException on a stream that is
// not Ogg Vorbis.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block;
    private final AudioFormat format;
    private long frames;
    private long endFrame = Long.MAX_VALUE;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        Comment comment = new Comment();
        info.init();
        comment.init();
        if (!readPage()) throw new IOException("Not an Ogg stream");
        stream.init(page.serialno());
        stream.pagein(page);
        for (int header = 0; header < 3; header++) {
            if (!readPacket() || info.synthesis_headerin(comment, packet) < 0) throw new IOException("Not a Vorbis stream");
        }
        dsp.synthesis_init(info);
        block = new Block(dsp);
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    private boolean readPage() throws IOException {
        while (sync.pageout(page) != 1) {
            int offset = sync.buffer(4096);
            int read = input.read(sync.data, offset, 4096);
            if (read <= 0) return false;
            sync.wrote(read);
        }
        // The last page's granule position is the stream's length in frames: the decoder's padding past it is cut.
        if (page.eos() != 0) endFrame = page.granulepos();
        return true;
    }

    private boolean readPacket() throws IOException {
        for (int result; (result = stream.packetout(packet)) != 1; ) {
            if (result == 0) {
                if (!readPage()) return false;
                stream.pagein(page);
            }
        }
        return true;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    /** Hands the next decoded samples (channels interleaved) to the consumer; false once the stream is exhausted. */
    public boolean readChunk(FloatConsumer output) throws IOException {
        float[][][] pcm = new float[1][][];
        int[] offsets = new int[info.channels];
        int samples;
        while ((samples = dsp.synthesis_pcmout(pcm, offsets)) <= 0) {
            if (!readPacket()) return false;
            if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
        }
        dsp.synthesis_read(samples);
        samples = (int) Math.min(samples, endFrame - frames);
        if (samples <= 0) return false;
        frames += samples;
        for (int sample = 0; sample < samples; sample++) {
            for (int channel = 0; channel < info.channels; channel++) output.accept(pcm[0][channel][offsets[channel] + sample]);
        }
        return true;
    }

    /** At least size bytes of 16-bit little-endian PCM, fewer only at the end of the stream. */
    @Override
    public ByteBuffer read(int size) throws IOException {
        ShortArrayList samples = new ShortArrayList();
        while (samples.size() * 2 < size && readChunk(value -> samples.add((short) (Math.clamp(value, -1.0F, 1.0F) * 32767.0F)))) {
        }
        ByteBuffer pcm = ByteBuffer.allocateDirect(samples.size() * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples.toShortArray());
        return pcm;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
