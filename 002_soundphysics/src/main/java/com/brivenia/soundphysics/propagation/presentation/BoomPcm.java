/*
 * Decodes a size-capped Ogg Vorbis resource into a validated mono 16-bit signal on a 48 kHz grid
 * and hands it out as OpenAL-ready buffers. Raw bytes are capped and checked page by page for Ogg
 * framing. They are decoded through JOrbisAudioStream, clamped just under full scale, and
 * resampled from 44.1 kHz with a windowed sinc when needed. The constructor is the single gate:
 * every instance, including the placeholder built by the one-argument decode, passes its layout,
 * silence and clipping checks. The manifest overload re-checks the frame count and rebuilds the
 * signal with the real front and rear frames.
 */
package com.brivenia.soundphysics.propagation.presentation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.JOrbisAudioStream;

/**
 * Immutable mono pressure signal at Minecraft's 48 kHz runtime rate.
 *
 * <p>The front and rear frames mark the two lobes of the signal.</p>
 */
public final class BoomPcm {
    /**
     * Also sizes the decode scratch array, so a longer decode fails inside the chunk callback
     * rather than after it.
     */
    public static final int MAX_FRAMES = 192_000;                // four seconds at 48 kHz
    public static final int MAX_ENCODED_BYTES = 512 * 1024;
    /**
     * Private copy that is never handed out; sample() and buffer() only read or copy from it.
     */
    private final short[] samples;
    private final int front;
    private final int rear;
    private final float peak;

    /**
     * Requires 1 to MAX_FRAMES samples and a front frame within the first 480 frames (10 ms at 48
     * kHz). The rear frame must lie strictly after the front and inside the signal; for example,
     * 100 samples allow front 0 with rear 1 to 99.
     */
    public BoomPcm(short[] samples, int frontMaximumFrame, int rearMaximumFrame) {
        if (samples == null || samples.length == 0 || samples.length > MAX_FRAMES
            || frontMaximumFrame < 0 || frontMaximumFrame > 10 * 48
            || rearMaximumFrame <= frontMaximumFrame || rearMaximumFrame >= samples.length) {
            throw new IllegalArgumentException("Invalid pressure PCM layout");
        }
        // Cloned so later writes to the caller's array cannot break the invariants checked below.
        this.samples = samples.clone();
        front = frontMaximumFrame;
        rear = rearMaximumFrame;
        int absolutePeak = 0;
        double energy = 0.0;
        for (short sample : samples) {
            absolutePeak = Math.max(absolutePeak, Math.abs(sample));
            energy += (double) sample * sample;
        }
        // A "clean" arrival must be audible and avoid clipping.
        if (absolutePeak == 0 || absolutePeak >= Short.MAX_VALUE
            || energy / samples.length < 1.0) {
            throw new IllegalArgumentException("Silent or clipped pressure PCM");
        }
        // Normalised by 32768, so the largest accepted peak of 32766 gives about 0.99994.
        peak = absolutePeak / 32768.0f;
    }

    public int frames() { return samples.length; }
    public int frontFrame() { return front; }
    public int rearFrame() { return rear; }
    /**
     * Always positive because the constructor requires rear greater than front.
     */
    public int separationFrames() { return rear - front; }
    public float peak() { return peak; }

    /** Zero outside the signal. */
    public short sample(int frame) {
        // Out-of-range frames read as silence, so callers can index at relative offsets without
        // bounds checks.
        return frame < 0 || frame >= samples.length ? 0 : samples[frame];
    }

    /** A fresh direct native-order instance for each Mono16 OpenAL buffer. */
    public ByteBuffer buffer() {
        // Two bytes per frame; writing through the short view leaves the byte buffer's position at
        // 0, ready to upload.
        ByteBuffer pcm = ByteBuffer.allocateDirect(samples.length * Short.BYTES).order(ByteOrder.nativeOrder());
        pcm.asShortBuffer().put(samples);
        return pcm;
    }

    /** Bytes to reserve for this signal. */
    public long reservedBytes() { return 3L * samples.length * Short.BYTES; }

    public static BoomPcm decode(InputStream source, int expectedFrames48k, int frontFrame, int rearFrame)
        throws IOException {
        BoomPcm decoded = decode(source);
        // A drift of up to two frames absorbs the rounding in the 44.1 to 48 kHz length
        // conversion.
        if (Math.abs(decoded.frames() - expectedFrames48k) > 2) {
            throw new IOException("pressure frame count differs from manifest: decoded=" + decoded.frames()
                + " expected=" + expectedFrames48k);
        }
        // Rebuilding reruns every constructor check with the caller's lobe frames, which the
        // placeholder layout could not validate.
        return new BoomPcm(decoded.samples, frontFrame, rearFrame);
    }

    public static BoomPcm decode(InputStream source) throws IOException {
        // Reading one byte past the limit separates a resource exactly at the limit from an
        // oversized one.
        byte[] encoded = source.readNBytes(MAX_ENCODED_BYTES + 1);
        if (encoded.length > MAX_ENCODED_BYTES) throw new IOException("pressure encoded byte limit");
        // Framing is checked before any byte reaches the decoder.
        validateContainer(encoded);
        try (JOrbisAudioStream decoder = new JOrbisAudioStream(new ByteArrayInputStream(encoded))) {
            AudioFormat format = decoder.getFormat();
            int sourceRate = (int) format.getSampleRate();
            if (format.getChannels() != 1 || (sourceRate != 44_100 && sourceRate != 48_000)) {
                throw new IOException("pressure requires mono 44.1/48 kHz");
            }
            short[] source48k = new short[MAX_FRAMES];
            int[] sourceFrames = new int[1];
            // readChunk returns false at stream end; the callback stores one clamped sample per
            // decoded value.
            while (decoder.readChunk(value -> {
                if (!Float.isFinite(value) || sourceFrames[0] >= source48k.length) {
                    throw new IllegalArgumentException("invalid/oversized pressure decode");
                }
                // The clamp to ±0.999969 keeps rounded samples at most 32766 (0.999969 × 32767 ≈
                // 32765.98), below the constructor's clipping threshold.
                source48k[sourceFrames[0]++] = (short) Math.round(
                    Math.clamp(value, -0.999969f, 0.999969f) * 32767.0f);
            })) {}
            // Length on the 48 kHz grid; for example, 44100 source frames become round(44100 ×
            // 48000 / 44100) = 48000.
            int on48kGrid = (int) Math.round(sourceFrames[0] * (48_000.0 / sourceRate));
            if (on48kGrid < 2 || on48kGrid > MAX_FRAMES) {
                throw new IOException("pressure frame count is outside the bounded lifecycle: " + on48kGrid);
            }
            short[] samples = new short[on48kGrid];
            for (int frame = 0; frame < samples.length; ++frame) {
                // Source position of each output frame; for example, output frame 48 from a 44.1
                // kHz source sits at 44.1.
                double sourceFrame = frame * (sourceRate / 48_000.0);
                // A 48 kHz source is copied directly, because the two grids coincide.
                samples[frame] = sourceRate == 48_000 ? source48k[frame]
                    : (short) Math.round(sinc(source48k, sourceFrames[0], sourceFrame));
            }
            // Placeholder lobe layout; the manifest overload supplies the real frames.
            return new BoomPcm(samples, 0, 1);
        } catch (IllegalArgumentException malformed) {
            // Failures in the callback and in the constructor both reach callers as IOException.
            throw new IOException("Invalid pressure resource", malformed);
        }
    }

    /** Validates an Ogg container without copying or buffering whole pages. */
    static void validateContainer(byte[] data) throws IOException {
        int offset = 0;
        boolean sawEnd = false;
        while (offset < data.length) {
            // Each page needs the 27-byte fixed header, the OggS capture pattern and stream
            // structure version 0. Any page after the end-of-stream page fails here.
            if (sawEnd || offset + 27 > data.length || data[offset] != 'O' || data[offset + 1] != 'g'
                || data[offset + 2] != 'g' || data[offset + 3] != 'S' || data[offset + 4] != 0) {
                throw new IOException("Invalid/truncated pressure Ogg page");
            }
            // Byte 26 holds the segment count. The lacing table that follows gives each segment's
            // length, and these are summed into the page size.
            int segments = data[offset + 26] & 255;
            int payload = 27 + segments;
            if (offset + payload > data.length) throw new IOException("Truncated pressure segment table");
            for (int index = 0; index < segments; ++index) payload += data[offset + 27 + index] & 255;
            if (offset + payload > data.length) throw new IOException("Truncated pressure page payload");
            int headerType = data[offset + 5] & 255;
            // Header-type bit value 4 marks the end of stream; only the final page may carry it.
            sawEnd = (headerType & 4) != 0;
            offset += payload;
        }
        // Empty input also fails here, because the loop never runs.
        if (!sawEnd) throw new IOException("Missing pressure Ogg end marker");
    }

    /**
     * Windowed sinc over 17 taps (center − 8 to center + 8) with a raised-cosine window. Taps
     * outside the decoded range contribute zero but keep their weight. Dividing by the summed
     * weights keeps unity gain.
     */
    private static double sinc(short[] data, int length, double position) {
        double result = 0.0;
        double weights = 0.0;
        int center = (int) position;
        for (int sample = center - 8; sample <= center + 8; ++sample) {
            double x = position - sample;
            if (Math.abs(x) > 8.0) continue;
            double lanczos = Math.abs(x) < 1.0e-9 ? 1.0
                : Math.sin(Math.PI * x) / (Math.PI * x) * (0.5 + 0.5 * Math.cos(Math.PI * x / 8.0));
            result += (sample >= 0 && sample < length ? data[sample] : 0) * lanczos;
            weights += lanczos;
        }
        // Clamping to ±32766 keeps resampled overshoot below the constructor's clipping threshold.
        return Math.clamp(result / weights, -32766.0, 32766.0);
    }
}
