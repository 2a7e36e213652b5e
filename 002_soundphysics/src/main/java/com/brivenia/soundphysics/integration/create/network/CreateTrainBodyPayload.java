/*
 * Sends train body segments, each a capsule between two points with velocity, speed, length,
 * energy and tick data, together with keys of segments to remove; fullFrame marks whether the
 * batch is complete or incremental. Construction copies both lists and validates them: at most 64
 * of each, frames within velocity, speed, length and world-coordinate limits, and keys strictly
 * ascending. read checks the protocol number and each count before decoding, then rebuilds through
 * the constructor, so received data passes the same checks. estimatedEncodedBytes follows write
 * step by step to get the encoded size without serializing.
 */
package com.brivenia.soundphysics.integration.create.network;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeSegmentKey;
import com.brivenia.soundphysics.longrange.TrainBodySegment;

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

public record CreateTrainBodyPayload(
    boolean fullFrame,
    long serverTick,
    List<TrainBodySegment> frames,
    List<LongRangeSegmentKey> removals
) implements CustomPacketPayload {

    public static final int PROTOCOL = 1;
    public static final Type<CreateTrainBodyPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sound_physics_remastered", "create_train_body_v1")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateTrainBodyPayload> STREAM_CODEC =
        StreamCodec.ofMember(CreateTrainBodyPayload::write, CreateTrainBodyPayload::read);

    public CreateTrainBodyPayload {
        frames = List.copyOf(frames);
        removals = List.copyOf(removals);
        validate(frames, removals);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // read rejects any protocol other than PROTOCOL before reading further.
        buffer.writeVarInt(PROTOCOL);
        buffer.writeBoolean(fullFrame);
        buffer.writeLong(serverTick);
        buffer.writeVarInt(frames.size());
        for (var frame : frames) {
            writeKey(buffer, frame.key());
            writeVec(buffer, frame.capsule().start());
            writeVec(buffer, frame.capsule().end());
            writeVec(buffer, frame.authoritativeVelocity());
            buffer.writeBoolean(frame.velocityReliable());
            buffer.writeVarLong(frame.motionEpoch());
            // estimatedEncodedBytes counts these three doubles and the tick that follows as 24 + 8
            // bytes; a field added here must also be added there and in read.
            buffer.writeDouble(frame.speedBlocksPerTick());
            buffer.writeDouble(frame.trainLength());
            buffer.writeDouble(frame.energyScale());
            buffer.writeLong(frame.serverTick());
        }
        buffer.writeVarInt(removals.size());
        for (var removal : removals) writeKey(buffer, removal);
    }

    private static CreateTrainBodyPayload read(RegistryFriendlyByteBuf buffer) {
        int protocol = buffer.readVarInt();
        if (protocol != PROTOCOL) {
            throw new IllegalArgumentException("Unsupported train-body protocol " + protocol);
        }
        boolean fullFrame = buffer.readBoolean();
        long serverTick = buffer.readLong();
        // Capped at 64 before the list is sized, the same limit validate applies.
        int frameCount = boundedCount(buffer.readVarInt(), "frames");
        var frames = new ArrayList<TrainBodySegment>(frameCount);
        for (int index = 0; index < frameCount; index++) {
            var key = readKey(buffer);
            // Arguments are read left to right, so the first vector becomes the capsule start and
            // the second its end, as written.
            var capsule = new AcousticCapsule(readVec(buffer), readVec(buffer));
            var velocity = readVec(buffer);
            boolean reliable = buffer.readBoolean();
            long motionEpoch = buffer.readVarLong();
            double speed = buffer.readDouble();
            double length = buffer.readDouble();
            double energy = buffer.readDouble();
            long frameTick = buffer.readLong();
            frames.add(new TrainBodySegment(
                key, capsule, velocity, reliable, motionEpoch, speed, length, energy, frameTick
            ));
        }
        int removalCount = boundedCount(buffer.readVarInt(), "removals");
        var removals = new ArrayList<LongRangeSegmentKey>(removalCount);
        for (int index = 0; index < removalCount; index++) removals.add(readKey(buffer));
        return new CreateTrainBodyPayload(fullFrame, serverTick, frames, removals);
    }

    /**
     * Frames must pass TrainBodySegment.isValid and explicit caps: velocity length at most 2000,
     * speed at most 100 blocks per tick, train length at most 100000, and both capsule ends inside
     * the world bound.
     */
    private static void validate(List<TrainBodySegment> frames, List<LongRangeSegmentKey> removals) {
        boundedCount(frames.size(), "frames");
        boundedCount(removals.size(), "removals");
        LongRangeSegmentKey previous = null;
        for (var frame : frames) {
            if (!frame.isValid() || frame.authoritativeVelocity().length() > 2_000.0
                || frame.speedBlocksPerTick() > 100.0 || frame.trainLength() > 100_000.0
                || !boundedWorldPosition(frame.capsule().start())
                || !boundedWorldPosition(frame.capsule().end())) {
                throw new IllegalArgumentException("Invalid train-body frame " + frame.key());
            }
            // Keys must rise strictly under LongRangeSegmentKey.compareTo, so a repeated key
            // throws; the removals loop applies the same rule to its own list.
            if (previous != null && previous.compareTo(frame.key()) >= 0) {
                throw new IllegalArgumentException("Train-body frames are not strictly ordered");
            }
            previous = frame.key();
        }
        previous = null;
        for (var removal : removals) {
            if (previous != null && previous.compareTo(removal) >= 0) {
                throw new IllegalArgumentException("Train-body removals are not strictly ordered");
            }
            previous = removal;
        }
    }

    private static int boundedCount(int count, String label) {
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException("Invalid train-body " + label + " count " + count);
        }
        return count;
    }

    /**
     * Each axis is checked on its own against 30,000,000: a point with x = 29,999,999 and y =
     * -30,000,000 passes, while x = 30,000,001 fails.
     */
    private static boolean boundedWorldPosition(Vec3 position) {
        final double maximum = 30_000_000.0;
        return Math.abs(position.x) <= maximum
            && Math.abs(position.y) <= maximum
            && Math.abs(position.z) <= maximum;
    }

    private static void writeKey(RegistryFriendlyByteBuf buffer, LongRangeSegmentKey key) {
        buffer.writeUUID(key.trainId());
        buffer.writeResourceLocation(key.dimension());
        buffer.writeVarInt(key.firstCarriage());
        buffer.writeVarInt(key.lastCarriage());
        buffer.writeVarInt(key.revision());
    }

    /**
     * The UUID and dimension go into locals first; the three varInts then fill firstCarriage,
     * lastCarriage and revision in argument order, matching writeKey.
     */
    private static LongRangeSegmentKey readKey(RegistryFriendlyByteBuf buffer) {
        var id = buffer.readUUID();
        var dimension = buffer.readResourceLocation();
        return new LongRangeSegmentKey(
            id, dimension, buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()
        );
    }

    private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Sorts frames by key into the order validate requires; orderedRemovals does the same with the
     * keys' natural ordering.
     */
    public static List<TrainBodySegment> orderedFrames(List<TrainBodySegment> frames) {
        return frames.stream().sorted(Comparator.comparing(TrainBodySegment::key)).toList();
    }

    public static List<LongRangeSegmentKey> orderedRemovals(List<LongRangeSegmentKey> removals) {
        return removals.stream().sorted().toList();
    }

    /**
     * The header is the varInt protocol (1 byte), fullFrame (1), serverTick (8) and the frame
     * count. Each frame adds its key, nine doubles for start, end and velocity (72), the flag (1),
     * the varLong epoch, three doubles (24) and the tick (8). An empty payload comes to 1 + 1 + 8
     * + 1 + 1 = 12 bytes.
     */
    public int estimatedEncodedBytes() {
        int bytes = varIntBytes(PROTOCOL) + 1 + 8 + varIntBytes(frames.size());
        for (var frame : frames) {
            bytes += estimatedKeyBytes(frame.key()) + 9 * 8 + 1 + varLongBytes(frame.motionEpoch()) + 24 + 8;
        }
        bytes += varIntBytes(removals.size());
        for (var removal : removals) bytes += estimatedKeyBytes(removal);
        return bytes;
    }

    /**
     * A resource location is written as a varInt-prefixed UTF-8 string, so "minecraft:overworld"
     * (19 bytes) with small carriage and revision numbers costs 16 + 1 + 19 + 1 + 1 + 1 = 39
     * bytes.
     */
    private static int estimatedKeyBytes(LongRangeSegmentKey key) {
        int dimensionBytes = key.dimension().toString().getBytes(StandardCharsets.UTF_8).length;
        return 16 + varIntBytes(dimensionBytes) + dimensionBytes
            + varIntBytes(key.firstCarriage()) + varIntBytes(key.lastCarriage())
            + varIntBytes(key.revision());
    }

    /**
     * Counts 7-bit groups the way VarInt encoding does: 127 needs 1 byte and 300 needs 2; the
     * unsigned shift makes any negative int take 5 bytes.
     */
    private static int varIntBytes(int value) {
        int bytes = 1;
        while ((value & ~0x7f) != 0) {
            value >>>= 7;
            bytes++;
        }
        return bytes;
    }

    /**
     * Same count for longs, where a negative value takes 10 bytes.
     */
    private static int varLongBytes(long value) {
        int bytes = 1;
        while ((value & ~0x7fL) != 0L) {
            value >>>= 7;
            bytes++;
        }
        return bytes;
    }
}
