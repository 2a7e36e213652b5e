/*
 * Sends a batch of whistle motion samples for one train approaching a destination, with one Entry
 * per source ordinal. Constructing it, whether by a sender or by read, enforces 1 to 64 entries,
 * strictly rising ordinals and an estimated encoded size no larger than MAX_ESTIMATED_BYTES.
 * Senders can pass their list through ordered first. Write and read share one field order and use
 * CreateTrainWhistleWire for vectors.
 */
package com.brivenia.soundphysics.integration.create.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Bounded whistle motion refresh for a train's current destination. Entries
 * must be strictly ordered by source ordinal.
 */
public record CreateTrainWhistleMotionPayload(UUID trainId, UUID destinationId, long approachEpoch, long serverTick,
											  ResourceLocation dimension, List<Entry> entries)
		implements CustomPacketPayload {
	/**
	 * This bound is compared against estimatedEncodedBytes, not against the size of a real buffer.
	 */
	public static final int MAX_ESTIMATED_BYTES = 8_192;
	public static final CustomPacketPayload.Type<CreateTrainWhistleMotionPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
					"sound_physics_remastered", "create_train_whistle_motion_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CreateTrainWhistleMotionPayload> STREAM_CODEC =
			StreamCodec.ofMember(
					(payload, buffer) -> payload.write(buffer),
					buffer -> read(buffer));

	/**
	 * Compares by sourceOrdinal alone, so two entries with the same ordinal compare as equal.
	 */
	private static final Comparator<Entry> ORDER = Comparator.comparingInt(Entry::sourceOrdinal);

	public CreateTrainWhistleMotionPayload {
		if (trainId == null || destinationId == null || approachEpoch < 0 || serverTick < 0 || dimension == null) {
			throw new IllegalArgumentException("Invalid train-whistle motion identity");
		}
		// Copies into an immutable list so later changes to the caller's list cannot undo the
		// checks below. List.copyOf throws on a null list or a null element.
		entries = List.copyOf(entries);
		if (entries.isEmpty() || entries.size() > 64) {
			throw new IllegalArgumentException("Invalid train-whistle motion entry count " + entries.size());
		}
		Entry previous = null;
		for (Entry entry : entries) {
			// A comparison result of zero also throws, so ordinals 1, 3, 3 fail just as 3, 1 does.
			if (previous != null && ORDER.compare(previous, entry) >= 0) {
				throw new IllegalArgumentException("Train-whistle motion entries are not strictly ordered");
			}
			previous = entry;
		}
		if (estimatedEncodedBytes(dimension, entries, approachEpoch, serverTick) > MAX_ESTIMATED_BYTES) {
			throw new IllegalArgumentException("Train-whistle motion payload exceeds bounded wire estimate");
		}
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(trainId);
		buffer.writeUUID(destinationId);
		buffer.writeVarLong(approachEpoch);
		buffer.writeLong(serverTick);
		buffer.writeResourceLocation(dimension);
		buffer.writeVarInt(entries.size());
		for (Entry entry : entries) {
			buffer.writeVarInt(entry.sourceOrdinal());
			CreateTrainWhistleWire.writeVec(buffer, entry.position());
			CreateTrainWhistleWire.writeVec(buffer, entry.authoritativeVelocity());
			buffer.writeBoolean(entry.velocityReliable());
			buffer.writeVarLong(entry.motionEpoch());
		}
	}

	private static CreateTrainWhistleMotionPayload read(RegistryFriendlyByteBuf buffer) {
		UUID trainId = buffer.readUUID();
		UUID destinationId = buffer.readUUID();
		long approachEpoch = buffer.readVarLong();
		long serverTick = buffer.readLong();
		ResourceLocation dimension = buffer.readResourceLocation();
		// The count is checked before the list is allocated, so a huge or negative varint cannot
		// size the ArrayList. The constructor checks it again.
		int count = buffer.readVarInt();
		if (count < 1 || count > 64) {
			throw new IllegalArgumentException("Invalid train-whistle motion entry count " + count);
		}
		List<Entry> entries = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			entries.add(new Entry(
					buffer.readVarInt(),
					CreateTrainWhistleWire.readVec(buffer),
					CreateTrainWhistleWire.readVec(buffer),
					buffer.readBoolean(),
					buffer.readVarLong()));
		}
		return new CreateTrainWhistleMotionPayload(
				trainId, destinationId, approachEpoch, serverTick, dimension, entries);
	}

	/**
	 * Sorts entries into the order the payload requires. The payload itself
	 * still rejects unordered or duplicate data.
	 */
	public static List<Entry> ordered(List<Entry> entries) {
		// The sort is stable and keeps duplicates, so two entries with ordinal 2 stay side by side
		// and the constructor still throws.
		return entries.stream().sorted(ORDER).toList();
	}

	public int estimatedEncodedBytes() {
		return estimatedEncodedBytes(dimension, entries, approachEpoch, serverTick);
	}

	/**
	 * Each entry costs its ordinal varint, 48 bytes for two vectors, 1 for the flag and its epoch
	 * varint. Example: "minecraft:overworld", approachEpoch 5 and one entry with ordinal 0 and
	 * epoch 0 give 32+1+8+1+19+1 = 62 header bytes plus 51, so 113 in total.
	 */
	private static int estimatedEncodedBytes(
			ResourceLocation dimension,
			List<Entry> entries,
			long approachEpoch,
			long serverTick) {
		byte[] dimensionBytes = dimension.toString().getBytes(StandardCharsets.UTF_8);
		int bytes = 16 /* train */ + 16 /* destination */
				+ varLongBytes(approachEpoch)
				+ Long.BYTES
				+ varIntBytes(dimensionBytes.length) + dimensionBytes.length
				+ varIntBytes(entries.size());
		for (Entry entry : entries) {
			bytes += varIntBytes(entry.sourceOrdinal())
					+ 6 * Double.BYTES
					+ 1
					+ varLongBytes(entry.motionEpoch());
		}
		return bytes;
	}

	/**
	 * Uses the same 7-bit group count as varint writing, and the unsigned shift makes any negative
	 * value take 5 bytes.
	 */
	private static int varIntBytes(int value) {
		int bytes = 1;
		while ((value & ~0x7f) != 0) {
			value >>>= 7;
			bytes++;
		}
		return bytes;
	}

	private static int varLongBytes(long value) {
		int bytes = 1;
		while ((value & ~0x7fL) != 0L) {
			value >>>= 7;
			bytes++;
		}
		return bytes;
	}

	/**
	 * One motion sample. The ordinal must be non-negative, and the position, velocity, flag and
	 * epoch pass the same check the honk payload uses.
	 */
	public record Entry(int sourceOrdinal, Vec3 position, Vec3 authoritativeVelocity,
						boolean velocityReliable, long motionEpoch) {
		public Entry {
			if (sourceOrdinal < 0) {
				throw new IllegalArgumentException("Invalid train-whistle motion ordinal");
			}
			CreateTrainWhistleWire.validateMotion(
					position, authoritativeVelocity, velocityReliable, motionEpoch);
		}
	}
}
