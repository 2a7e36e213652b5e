// Stand-in for the game's FriendlyByteBuf: a packet buffer read back in the order it was written.
// Values are queued instead of turned into bytes; compounds are copied on the way in, so the reading
// side never shares an object with the writing side.
package net.minecraft.network;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class FriendlyByteBuf {
	private final ArrayDeque<Object> values = new ArrayDeque<>();

	private <T> T read(Class<T> type) {
		Object value = values.poll();
		if (!type.isInstance(value))
			throw new IllegalStateException("Packet read " + type.getSimpleName() + " but the next written value is " + value);
		return type.cast(value);
	}

	public FriendlyByteBuf writeInt(int value) {
		values.add(value);
		return this;
	}

	public int readInt() {
		return read(Integer.class);
	}

	public FriendlyByteBuf m_130079_(CompoundTag tag) {
		// Null reads back empty here; the game's buffer reads back null.
		values.add(tag == null ? new CompoundTag() : tag.m_6426_());
		return this;
	}

	public CompoundTag m_130260_() {
		return read(CompoundTag.class);
	}

	public FriendlyByteBuf m_130064_(BlockPos pos) {
		values.add(pos);
		return this;
	}

	public BlockPos m_130135_() {
		return read(BlockPos.class);
	}
}
