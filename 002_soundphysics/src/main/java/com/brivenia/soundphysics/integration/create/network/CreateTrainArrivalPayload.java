/*
 * Announces a train's arrival at a destination as one payload: an identity header and 1 to 64
 * whistle entries, each with a delay, source ordinal, dimension, motion data and a whistle
 * profile. The constructor requires entries strictly ordered by delay and then by source ordinal,
 * so callers sort with ordered before building. Vectors, motion checks and profiles go through
 * CreateTrainWhistleWire, which keeps their wire format shared with that class. read mirrors write
 * field for field and rebuilds through the constructors, so received data passes the same checks.
 */
package com.brivenia.soundphysics.integration.create.network;

import com.brivenia.soundphysics.longrange.whistle.TrainWhistleProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record CreateTrainArrivalPayload(
    UUID trainId,
    UUID destinationId,
    long approachEpoch,
    long serverTick,
    boolean reversed,
    List<Entry> entries
) implements CustomPacketPayload {

    public static final Type<CreateTrainArrivalPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sound_physics_remastered", "create_train_arrival_v1")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateTrainArrivalPayload> STREAM_CODEC =
        StreamCodec.ofMember(CreateTrainArrivalPayload::write, CreateTrainArrivalPayload::read);

    public record Entry(
        int sourceOrdinal,
        int delayTicks,
        ResourceLocation dimension,
        Vec3 position,
        Vec3 authoritativeVelocity,
        boolean velocityReliable,
        long motionEpoch,
        TrainWhistleProfile profile
    ) {
        /**
         * delayTicks must be in 0..4096 and sourceOrdinal must be non-negative;
         * CreateTrainWhistleWire.validateMotion checks position, velocity, reliability and epoch.
         */
        public Entry {
            if (sourceOrdinal < 0 || delayTicks < 0 || delayTicks > 4_096 || dimension == null || profile == null) {
                throw new IllegalArgumentException("Invalid train-arrival entry");
            }
            CreateTrainWhistleWire.validateMotion(position, authoritativeVelocity, velocityReliable, motionEpoch);
        }
    }

    public CreateTrainArrivalPayload {
        if (trainId == null || destinationId == null || approachEpoch < 0) {
            throw new IllegalArgumentException("Invalid train-arrival identity");
        }
        // Copying before the checks keeps later changes to the caller's list from breaking the
        // ordering checked below.
        entries = List.copyOf(entries);
        if (entries.isEmpty() || entries.size() > 64) {
            throw new IllegalArgumentException("Invalid train-arrival entry count " + entries.size());
        }
        Entry previous = null;
        for (var entry : entries) {
            // Each entry must sort strictly after the one before it under ORDER: (delay 0, ordinal
            // 2) then (delay 5, ordinal 0) passes, while two entries with delay 5 and ordinal 1
            // throw.
            if (previous != null && ORDER.compare(previous, entry) >= 0) {
                throw new IllegalArgumentException("Train-arrival entries are not strictly ordered");
            }
            previous = entry;
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(trainId);
        buffer.writeUUID(destinationId);
        buffer.writeVarLong(approachEpoch);
        buffer.writeLong(serverTick);
        buffer.writeBoolean(reversed);
        buffer.writeVarInt(entries.size());
        for (var entry : entries) {
            buffer.writeVarInt(entry.sourceOrdinal());
            buffer.writeVarInt(entry.delayTicks());
            buffer.writeResourceLocation(entry.dimension());
            CreateTrainWhistleWire.writeVec(buffer, entry.position());
            CreateTrainWhistleWire.writeVec(buffer, entry.authoritativeVelocity());
            buffer.writeBoolean(entry.velocityReliable());
            buffer.writeVarLong(entry.motionEpoch());
            CreateTrainWhistleWire.writeProfile(buffer, entry.profile());
        }
    }

    private static CreateTrainArrivalPayload read(RegistryFriendlyByteBuf buffer) {
        UUID trainId = buffer.readUUID(), destination = buffer.readUUID();
        long epoch = buffer.readVarLong(), tick = buffer.readLong();
        boolean reversed = buffer.readBoolean();
        // Same 1..64 range as the constructor, checked here so the list is never sized from an
        // unchecked count.
        int count = buffer.readVarInt();
        if (count < 1 || count > 64) {
            throw new IllegalArgumentException("Invalid train-arrival entry count " + count);
        }
        var entries = new ArrayList<Entry>(count);
        for (int index = 0; index < count; index++) {
            // Arguments are evaluated left to right, matching write's order: ordinal, delay,
            // dimension, position, velocity, reliability flag, motion epoch, profile.
            entries.add(new Entry(
                buffer.readVarInt(), buffer.readVarInt(), buffer.readResourceLocation(),
                CreateTrainWhistleWire.readVec(buffer), CreateTrainWhistleWire.readVec(buffer),
                buffer.readBoolean(), buffer.readVarLong(),
                CreateTrainWhistleWire.readProfile(buffer)
            ));
        }
        return new CreateTrainArrivalPayload(trainId, destination, epoch, tick, reversed, entries);
    }

    /**
     * Sorts by delay in ticks first; source ordinal breaks ties.
     */
    private static final Comparator<Entry> ORDER = Comparator
        .comparingInt(Entry::delayTicks)
        .thenComparingInt(Entry::sourceOrdinal);

    /**
     * Returns a new list in the order the constructor requires.
     */
    public static List<Entry> ordered(List<Entry> entries) {
        return entries.stream().sorted(ORDER).toList();
    }
}
