/*
 * Carries stationary whistle state as a size-limited batch: a header with dimension, server tick
 * and a full-frame flag, then up to 32 per-position states and up to 32 removed positions. The
 * canonical constructor and the decoder both end in the same validation, so every instance,
 * whether built locally or read from the buffer, has strictly ascending, non-overlapping positions
 * and in-range fields. Unsorted input is rejected, not reordered, so senders sort with
 * orderedStates and orderedRemovals first. write and read must keep the same field order, with the
 * protocol number first.
 */
package com.brivenia.soundphysics.integration.create.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CreateStationaryWhistlePayload(
    ResourceLocation dimension,
    long serverTick,
    boolean fullFrame,
    List<State> states,
    List<BlockPos> removals
) implements CustomPacketPayload {

    /**
     * Written first by write and compared by read; a decoder that sees any other value throws
     * before reading the rest of the buffer.
     */
    public static final int PROTOCOL = 1;
    public static final int MAX_STATES = 32;
    public static final int MAX_REMOVALS = 32;
    /**
     * validate compares estimatedMaximumBytes against this budget; with both counts at their caps
     * the estimate is 160 + 32*28 + 32*8 = 1312.
     */
    public static final int MAX_ESTIMATED_BYTES = 1536;
    public static final Type<CreateStationaryWhistlePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sound_physics_remastered", "create_stationary_whistle_v1")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateStationaryWhistlePayload> STREAM_CODEC =
        StreamCodec.ofMember(CreateStationaryWhistlePayload::write, CreateStationaryWhistlePayload::read);

    public record State(
        BlockPos position,
        int revision,
        long activationEpoch,
        int size,
        int extensionPitch,
        boolean active
    ) {
        /**
         * Rejects a state unless revision is positive, activationEpoch is non-negative, size is in
         * 0..2 and extensionPitch is in 0..24; the position is then stored as an immutable
         * BlockPos so a mutable one passed in cannot change the state later.
         */
        public State {
            if (
                position == null ||
                revision <= 0 ||
                activationEpoch < 0 ||
                size < 0 ||
                size > 2 ||
                extensionPitch < 0 ||
                extensionPitch > 24
            ) {
                throw new IllegalArgumentException("Invalid stationary whistle wire state");
            }
            position = position.immutable();
        }
    }

    /**
     * The dimension's string form is capped at 128 characters and serverTick must be non-negative;
     * both lists are copied (removals as immutable positions) before validate checks counts and
     * ordering, so later edits to the caller's lists cannot undo those checks.
     */
    public CreateStationaryWhistlePayload {
        if (dimension == null || dimension.toString().length() > 128 || serverTick < 0) {
            throw new IllegalArgumentException("Invalid stationary whistle payload header");
        }
        states = List.copyOf(states);
        removals = removals.stream().map(BlockPos::immutable).toList();
        validate(states, removals);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(PROTOCOL);
        buffer.writeResourceLocation(dimension);
        buffer.writeLong(serverTick);
        buffer.writeBoolean(fullFrame);
        buffer.writeVarInt(states.size());
        for (var state : states) {
            buffer.writeBlockPos(state.position());
            buffer.writeVarInt(state.revision());
            buffer.writeVarLong(state.activationEpoch());
            // State limits size to 0..2, so one byte holds it; read takes it back with
            // readUnsignedByte.
            buffer.writeByte(state.size());
            buffer.writeVarInt(state.extensionPitch());
            buffer.writeBoolean(state.active());
        }
        buffer.writeVarInt(removals.size());
        removals.forEach(buffer::writeBlockPos);
    }

    private static CreateStationaryWhistlePayload read(RegistryFriendlyByteBuf buffer) {
        var protocol = buffer.readVarInt();
        if (protocol != PROTOCOL) {
            throw new IllegalArgumentException("Unsupported stationary whistle protocol " + protocol);
        }
        ResourceLocation dimension = buffer.readResourceLocation();
        long serverTick = buffer.readLong();
        boolean full = buffer.readBoolean();
        // The count is bounded before the list is sized, so an out-of-range count throws instead
        // of allocating.
        int stateCount = bounded(buffer.readVarInt(), MAX_STATES, "states");
        var states = new ArrayList<State>(stateCount);
        for (int index = 0; index < stateCount; index++) {
            // Java evaluates these arguments left to right, so the reads follow the exact order
            // write used; each State constructor re-checks ranges, so bad values throw during
            // decode.
            states.add(new State(
                buffer.readBlockPos(), buffer.readVarInt(), buffer.readVarLong(),
                buffer.readUnsignedByte(), buffer.readVarInt(), buffer.readBoolean()
            ));
        }
        int removalCount = bounded(buffer.readVarInt(), MAX_REMOVALS, "removals");
        var removals = new ArrayList<BlockPos>(removalCount);
        for (int index = 0; index < removalCount; index++) removals.add(buffer.readBlockPos());
        return new CreateStationaryWhistlePayload(dimension, serverTick, full, states, removals);
    }

    private static void validate(List<State> states, List<BlockPos> removals) {
        bounded(states.size(), MAX_STATES, "states");
        bounded(removals.size(), MAX_REMOVALS, "removals");
        // Positions must rise strictly by packed long: packed values 5, 9, 12 pass, while 5, 5 or
        // 9, 5 throw; the set also collects the state positions for the overlap check below.
        long previous = Long.MIN_VALUE;
        Set<BlockPos> positions = new HashSet<>();
        for (var state : states) {
            long packed = state.position().asLong();
            if (packed <= previous || !positions.add(state.position())) {
                throw new IllegalArgumentException("Stationary whistle states are not strictly ordered");
            }
            previous = packed;
        }
        previous = Long.MIN_VALUE;
        for (var removal : removals) {
            long packed = removal.asLong();
            // A removal must also rise strictly and must not name a position that has a state in
            // the same payload.
            if (packed <= previous || positions.contains(removal)) {
                throw new IllegalArgumentException("Invalid stationary whistle removal ordering or overlap");
            }
            previous = packed;
        }
        if (estimatedMaximumBytes(states.size(), removals.size()) > MAX_ESTIMATED_BYTES) {
            throw new IllegalArgumentException("Stationary whistle payload exceeds bounded wire estimate");
        }
    }

    private static int bounded(int count, int maximum, String label) {
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Invalid whistle " + label + " count " + count);
        }
        return count;
    }

    /**
     * A fixed upper bound: 160 bytes for the header plus 28 per state and 8 per removal, with
     * negative counts treated as zero.
     */
    public static int estimatedMaximumBytes(int states, int removals) {
        return 160 + Math.max(0, states) * 28 + Math.max(0, removals) * 8;
    }

    /**
     * Sorts by packed position, the order validate requires; duplicate positions stay after
     * sorting and still fail validation.
     */
    public static List<State> orderedStates(List<State> states) {
        return states.stream().sorted(Comparator.comparingLong(state -> state.position().asLong())).toList();
    }

    public static List<BlockPos> orderedRemovals(List<BlockPos> removals) {
        return removals.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
    }
}
