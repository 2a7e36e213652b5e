/*
 * Builds an ordered manifest of the steam whistles queued to sound on a Create train, for the
 * server-side whistle integration. Each carriage's contraption is taken from its loaded entity, or
 * decoded from the carriage's saved entity data when no entity is loaded. The contraption's sound
 * queue is then read for sources that sit on whistle blocks. Entries are sorted by effective queue
 * tick, capped at 64, and folded into a fingerprint. Decode failures and dropped sources are added
 * to process-wide counters that callers read through the two accessors.
 */
package com.brivenia.soundphysics.integration.create.server;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.brivenia.soundphysics.longrange.whistle.TrainWhistleProfile;
import com.brivenia.soundphysics.mixin.integration.create.CarriageAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

final class CreateTrainWhistleManifestResolver {
    /**
     * Sources beyond this many in a single carriage's queue are ignored, and the excess is added
     * to TRUNCATED.
     */
    private static final int MAX_QUEUE_SOURCES_PER_CARRIAGE = 256;
    /**
     * Both counters are shared by every resolve call and are only ever increased. FAILURES counts
     * contraption decode exceptions and whistles whose pitch is out of range. TRUNCATED counts
     * sources dropped by either the per-carriage cap or the 64-entry manifest cap.
     */
    private static final AtomicLong FAILURES = new AtomicLong();
    private static final AtomicLong TRUNCATED = new AtomicLong();

    private CreateTrainWhistleManifestResolver() {
    }

    /**
     * Returns empty for a null or carriage-less train, or when no carriage yields a whistle
     * source. A carriage without a contraption is skipped, but the loop index is still used as
     * carriageIndex, so indices keep matching positions in train.carriages.
     */
    static Optional<CreateTrainWhistleManifest> resolve(ServerLevel level, Train train) {
        if (train == null || train.carriages == null || train.carriages.isEmpty()) {
            return Optional.empty();
        }

        List<RawEntry> rawEntries = new ArrayList<>();
        for (int carriageIndex = 0; carriageIndex < train.carriages.size(); carriageIndex++) {
            CarriageContraption contraption = contraption(level, train.carriages.get(carriageIndex));
            if (contraption != null) {
                appendCarriage(contraption, carriageIndex, rawEntries);
            }
        }
        if (rawEntries.isEmpty()) {
            return Optional.empty();
        }

        // The manual whistle is the earliest queued source on the frontmost carriage
        RawEntry manual = rawEntries.stream()
                .sorted(Comparator.comparingInt(RawEntry::carriageIndex)
                        .thenComparingInt(RawEntry::queueTick)
                        .thenComparingInt(RawEntry::sourceOrder))
                .findFirst()
                .orElse(null);
        // The tie-breakers make the order deterministic. For example, two sources both at tick 10
        // are ordered by carriage, then by queue position, then by packed block position.
        List<RawEntry> ordered = rawEntries.stream()
                .sorted(Comparator.comparingInt(RawEntry::queueTick)
                        .thenComparingInt(RawEntry::carriageIndex)
                        .thenComparingInt(RawEntry::sourceOrder)
                        .thenComparing(entry -> entry.localPosition().asLong()))
                .toList();
        // Only the first 64 ordered entries go into the manifest, and the number left out is
        // counted.
        if (ordered.size() > 64) {
            TRUNCATED.addAndGet(ordered.size() - 64);
        }

        ArrayList<CreateTrainWhistleManifest.Entry> entries = new ArrayList<>();
        CreateTrainWhistleManifest.Entry manualEntry = null;
        // The fingerprint folds in each kept entry's carriage, position, effective tick, size flag
        // and semitone, in manifest order. The same sources in the same order give the same value,
        // and reordering them changes it.
        long fingerprint = 0xcbf29ce484222325L;
        for (int index = 0; index < ordered.size() && index < 64; index++) {
            RawEntry raw = ordered.get(index);
            CreateTrainWhistleManifest.Entry entry = new CreateTrainWhistleManifest.Entry(index, raw.carriageIndex(),
                    raw.localPosition(), raw.rawQueueTick(), raw.queueTick(), raw.profile());
            entries.add(entry);
            fingerprint = mix(fingerprint, raw.carriageIndex());
            fingerprint = mix(fingerprint, raw.localPosition().asLong());
            fingerprint = mix(fingerprint, raw.queueTick());
            fingerprint = mix(fingerprint, raw.profile().low() ? 1L : 0L);
            fingerprint = mix(fingerprint, raw.profile().semitoneOffset());
            // This is an identity comparison, which works because manual is one of the RawEntry
            // objects in ordered.
            if (raw == manual) {
                manualEntry = entry;
            }
        }
        // When the 64-entry cap cut off the manual whistle, it is still reported, with index -1 to
        // mark it as outside the entry list.
        if (manualEntry == null && manual != null) {
            manualEntry = new CreateTrainWhistleManifest.Entry(-1, manual.carriageIndex(), manual.localPosition(),
                    manual.rawQueueTick(), manual.queueTick(), manual.profile());
        }
        return Optional.of(new CreateTrainWhistleManifest(train.id, fingerprint, entries, manualEntry));
    }

    static long failures() {
        return FAILURES.get();
    }

    static long truncatedEntries() {
        return TRUNCATED.get();
    }

    private static CarriageContraption contraption(ServerLevel level, Carriage carriage) {
        CarriageContraptionEntity live = carriage.anyAvailableEntity();
        if (live != null && live.getContraption() instanceof CarriageContraption carriageContraption) {
            return carriageContraption;
        }
        // No loaded entity: decode the contraption from the carriage's serialised entity data
        try {
            CompoundTag entityTag = ((CarriageAccessor) carriage).spra$getSerialisedEntity();
            if (entityTag == null || !entityTag.contains("Contraption", Tag.TAG_COMPOUND)) {
                return null;
            }
            // A copy of the compound is decoded, so the tag stored on the carriage is not handed
            // to the decoder.
            Contraption decoded = Contraption.fromNBT(level, entityTag.getCompound("Contraption").copy(), false);
            return decoded instanceof CarriageContraption carriageContraption ? carriageContraption : null;
        } catch (RuntimeException ignored) {
            FAILURES.incrementAndGet();
            return null;
        }
    }

    /**
     * The sound queue is serialised into a fresh tag and read back under "SoundQueue". The
     * queue-wide Offset is added to every source tick to give its effective tick.
     */
    private static void appendCarriage(CarriageContraption contraption, int carriageIndex, List<RawEntry> output) {
        CompoundTag root = new CompoundTag();
        contraption.soundQueue.serialize(root);
        CompoundTag queue = root.getCompound("SoundQueue");
        int offset = queue.getInt("Offset");
        ListTag sources = queue.getList("Sources", Tag.TAG_COMPOUND);
        int limit = Math.min(sources.size(), MAX_QUEUE_SOURCES_PER_CARRIAGE);
        if (sources.size() > limit) {
            TRUNCATED.addAndGet(sources.size() - limit);
        }
        for (int sourceOrder = 0; sourceOrder < limit; sourceOrder++) {
            CompoundTag source = sources.getCompound(sourceOrder);
            BlockPos localPosition = NBTHelper.readBlockPos(source, "Pos");
            StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(localPosition);
            // A queued position that no longer holds a whistle block with block data is skipped
            // without counting as a failure.
            if (info == null || !(info.state().getBlock() instanceof WhistleBlock) || info.nbt() == null) {
                continue;
            }
            int pitch = info.nbt().getInt("Pitch");
            WhistleBlock.WhistleSize size = info.state().getValue(WhistleBlock.SIZE);
            // For example, a small whistle with Pitch 5 gives 12 - 5 = 7, and a medium or large
            // one with Pitch 5 gives -5. Results outside -48..48 are counted as failures and
            // dropped.
            int semitone = (size == WhistleBlock.WhistleSize.SMALL ? 12 : 0) - pitch;
            if (semitone < -48 || semitone > 48) {
                FAILURES.incrementAndGet();
                continue;
            }
            int rawTick = source.getInt("Tick");
            // The stored profile's low flag is true only for large whistles.
            output.add(new RawEntry(carriageIndex, localPosition, rawTick, safeAdd(rawTick, offset), sourceOrder,
                    new TrainWhistleProfile(size == WhistleBlock.WhistleSize.LARGE, semitone)));
        }
    }

    /**
     * Addition saturates instead of wrapping; for example, 2147483000 + 1000 clamps to 2147483647.
     */
    private static int safeAdd(int left, int right) {
        long result = (long) left + right;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, result));
    }

    // FNV-1a over the eight bytes of the value
    private static long mix(long hash, long value) {
        long mixed = hash;
        for (int shift = 0; shift < Long.BYTES * 8; shift += Byte.SIZE) {
            mixed ^= (value >>> shift) & 0xffL;
            mixed *= 0x100000001b3L;
        }
        return mixed;
    }

    /**
     * sourceOrder is the source's index within its carriage's serialised queue list.
     */
    private record RawEntry(int carriageIndex, BlockPos localPosition, int rawQueueTick, int queueTick, int sourceOrder,
                            TrainWhistleProfile profile) {
    }
}
