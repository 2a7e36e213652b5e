/*
 * Wraps a decoded 16-bit signed PCM stream and hands it on as mono by averaging each stereo
 * frame's two samples. read takes a mono byte count, asks the source for that count times the
 * channel count, and returns mono input unchanged. Example: left 1000 and right -3 give 997 / 2 =
 * 498, truncated toward zero.
 */
package com.brivenia.soundphysics.integration.sable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

final class WindrushMonoStream implements AudioStream {
	private final AudioStream input;
	private final AudioFormat format;
	private final int channels;

	WindrushMonoStream(AudioStream input) {
		this.input = input;
		AudioFormat source = input.getFormat();
		this.channels = source.getChannels();
		// Rejected formats close the source first, since no wrapper is returned that could close
		// it later.
		if (source.getSampleSizeInBits() != 16
			|| !AudioFormat.Encoding.PCM_SIGNED.equals(source.getEncoding())
			|| channels < 1
			|| channels > 2) {
			try {
				input.close();
			} catch (IOException ignored) {
			}
			throw new IllegalArgumentException("Windrush requires 16-bit mono/stereo PCM");
		}
		this.format = new AudioFormat(source.getSampleRate(), 16, 1, true, source.isBigEndian());
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public ByteBuffer read(int size) throws IOException {
		// multiplyExact throws instead of wrapping on a huge size.
		ByteBuffer data = input.read(Math.multiplyExact(size, channels));
		if (channels == 1) {
			return data;
		}
		ByteOrder order = format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		data.order(order);
		// A stereo frame is 4 bytes, so a partial frame is an error.
		if (data.remaining() % 4 != 0) {
			throw new IOException("Incomplete stereo PCM frame");
		}
		ByteBuffer mono = ByteBuffer.allocateDirect(data.remaining() / 2).order(order);
		while (data.hasRemaining()) {
			mono.putShort((short) ((data.getShort() + data.getShort()) / 2));
		}
		return mono.flip();
	}

	@Override
	public void close() throws IOException {
		input.close();
	}
}
