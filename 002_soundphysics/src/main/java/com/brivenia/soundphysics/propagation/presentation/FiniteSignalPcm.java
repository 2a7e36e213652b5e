/*
 * Decodes a size-capped Ogg Vorbis resource into a read-only direct buffer of native-order mono
 * 16-bit PCM at its own 44.1 or 48 kHz rate, without resampling. Every allocation is first
 * requested from a caller-supplied Reservation, so a memory budget can refuse the decode at the
 * start or mid-stream. Bytes pass BoomPcm's Ogg framing check and then a per-page CRC check.
 * JOrbisAudioStream then decodes them into fixed-size chunks, which are finally copied into one
 * buffer.
 */
package com.brivenia.soundphysics.propagation.presentation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.JOrbisAudioStream;

/** Bounded exact-rate decode for finite OGG signal resources. */
public record FiniteSignalPcm(ByteBuffer pcm, AudioFormat format) {
    public static final int MAX_ENCODED_BYTES = 1024 * 1024;
    /**
     * 16 MiB of PCM, or 8388608 frames.
     */
    public static final int MAX_DECODED_BYTES = 16 * 1024 * 1024;
    /**
     * 8192 bytes holds 4096 frames per chunk.
     */
    private static final int CHUNK_BYTES = 8192;

    /**
     * Returning false refuses the growth, and the decode then fails with signal_byte_budget.
     */
    @FunctionalInterface public interface Reservation { boolean grow(long decodedBytes); }

    public static FiniteSignalPcm decode(InputStream source, Reservation reservation) throws IOException {
        // Reserved before any read, so even a tiny resource is charged twice the encoded limit
        // plus two bytes.
        if (!reservation.grow(2L * MAX_ENCODED_BYTES + 2)) throw new IOException("signal_byte_budget");
        byte[] encoded = source.readNBytes(MAX_ENCODED_BYTES + 1);
        if (encoded.length > MAX_ENCODED_BYTES) throw new IOException("signal_encoded_limit");
        BoomPcm.validateContainer(encoded);
        // Runs after validateContainer, which has already shown that every page header and segment
        // table lies inside the array.
        validateChecksums(encoded);
        try (JOrbisAudioStream decoder = new JOrbisAudioStream(new ByteArrayInputStream(encoded))) {
            AudioFormat format = decoder.getFormat();
            float rate = format.getSampleRate();
            if (format.getChannels() != 1 || format.getSampleSizeInBits() != 16
                || rate != 44_100.0f && rate != 48_000.0f) {
                throw new IOException("signal_requires_mono_44100_or_48000");
            }
            ArrayList<short[]> chunks = new ArrayList<>();
            int[] frames = new int[1];
            try {
                while (decoder.readChunk(value -> {
                    if (!Float.isFinite(value)) throw new IllegalArgumentException("signal_nonfinite_pcm");
                    int bytes = frames[0] * Short.BYTES;
                    if (bytes >= MAX_DECODED_BYTES) throw new IllegalArgumentException("signal_decoded_limit");
                    // A new chunk starts at every 4096-frame boundary, including the first frame.
                    // Each chunk first reserves 3 × 8192 bytes.
                    if (bytes % CHUNK_BYTES == 0) {
                        if (!reservation.grow(3L * CHUNK_BYTES)) {
                            throw new IllegalArgumentException("signal_byte_budget");
                        }
                        chunks.add(new short[CHUNK_BYTES / Short.BYTES]);
                    }
                    // The frame count modulo 4096 is the slot in the newest chunk.
                    chunks.getLast()[frames[0] % (CHUNK_BYTES / Short.BYTES)] =
                        (short) Math.round(Math.clamp(value, -1.0f, 1.0f) * Short.MAX_VALUE);
                    ++frames[0];
                })) {
                    // Decode until the stream ends.
                }
            } catch (IllegalArgumentException invalid) {
                // The short reason string becomes the IOException message.
                throw new IOException(invalid.getMessage(), invalid);
            }
            if (frames[0] == 0) throw new IOException("signal_empty_pcm");
            ByteBuffer output = ByteBuffer.allocateDirect(frames[0] * Short.BYTES).order(ByteOrder.nativeOrder());
            ShortBuffer shorts = output.asShortBuffer();
            for (short[] chunk : chunks) {
                // The last chunk is partial; for example, 5000 frames copy 4096 and then min(4096,
                // 904) = 904.
                shorts.put(chunk, 0, Math.min(chunk.length, shorts.remaining()));
            }
            // Callers get a read-only view of the same memory.
            return new FiniteSignalPcm(output.asReadOnlyBuffer(), format);
        }
    }

    private static final int[] CRC = crcTable();

    /**
     * Builds an MSB-first 256-entry table; crc < 0 tests the top bit before the shift.
     */
    private static int[] crcTable() {
        int[] table = new int[256];
        for (int value = 0; value < 256; ++value) {
            int crc = value << 24;
            for (int bit = 0; bit < 8; ++bit) crc = (crc << 1) ^ (crc < 0 ? 0x04c11db7 : 0);
            table[value] = crc;
        }
        return table;
    }

    /** Checks the standard zero-initialised CRC of every Ogg page. */
    private static void validateChecksums(byte[] data) throws IOException {
        for (int page = 0; page < data.length;) {
            int segments = data[page + 26] & 255;
            int length = 27 + segments;
            for (int segment = 0; segment < segments; ++segment) length += data[page + 27 + segment] & 255;
            int expected = 0;
            for (int byteIndex = 0; byteIndex < 4; ++byteIndex) {
                // The stored checksum is little-endian in bytes 22–25 of the page header.
                expected |= (data[page + 22 + byteIndex] & 255) << (8 * byteIndex);
            }
            int actual = 0;
            for (int byteIndex = 0; byteIndex < length; ++byteIndex) {
                // The checksum field counts as zero while hashing the whole page; the start value
                // is 0, with no final inversion.
                int byteValue = byteIndex >= 22 && byteIndex < 26 ? 0 : data[page + byteIndex] & 255;
                actual = (actual << 8) ^ CRC[((actual >>> 24) ^ byteValue) & 255];
            }
            if (actual != expected) throw new IOException("signal_corrupt_ogg_checksum");
            page += length;
        }
    }
}
