// Stand-in for the Create mod's ArrivalSoundQueue: the whistles (and bells) of a carriage to sound on
// arrival, each at a tick; ticks are kept raw and the offset shifts the earliest to tick 0.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

public class ArrivalSoundQueue {
    private final List<Source> sources = new ArrayList<>();
    private int offset;

    private record Source(int tick, BlockPos pos) {
    }

    public void add(int tick, BlockPos pos) {
        sources.add(new Source(tick, pos));
        offset = Math.max(offset, -tick);
    }

    /** The last tick (after the offset) that has a sound. */
    public int lastTick() {
        int last = 0;
        for (Source source : sources) last = Math.max(last, source.tick() + offset);
        return last;
    }

    /** Plays every source due at this tick (counted from the offset start) of the arrival. */
    public void tick(CarriageContraptionEntity entity, int tick) {
        for (Source source : sources) {
            if (source.tick() + offset != tick) continue;
            StructureTemplate.StructureBlockInfo info = entity.getContraption().getBlocks().get(source.pos());
            if (info != null) play(entity, info);
        }
    }

    public static void play(CarriageContraptionEntity entity, StructureTemplate.StructureBlockInfo info) {
        // Only whistles sound in this stub, so bells and other blocks are skipped, while Create's
        // queue also rings bells.
        if (!(info.state().getBlock() instanceof WhistleBlock) || info.nbt() == null) return;
        WhistleBlock.WhistleSize size = info.state().getValue(WhistleBlock.SIZE);
        int pitch = info.nbt().getInt("Pitch");
        float pitchMultiplier = (float) Math.pow(2, ((size == WhistleBlock.WhistleSize.SMALL ? 12 : 0) - pitch) / 12.0);
        Vec3 position = entity.toGlobalVector(Vec3.atCenterOf(info.pos()), 1);
        (size == WhistleBlock.WhistleSize.LARGE ? AllSoundEvents.WHISTLE_TRAIN_LOW : AllSoundEvents.WHISTLE_TRAIN)
                .playAt(entity.level(), position, 5.0F, pitchMultiplier, false);
    }

    public void serialize(CompoundTag tag) {
        CompoundTag queue = new CompoundTag();
        queue.putInt("Offset", offset);
        ListTag list = new ListTag();
        for (Source source : sources) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Tick", source.tick());
            entry.put("Pos", NBTHelper.writeBlockPos(source.pos()));
            list.add(entry);
        }
        queue.put("Sources", list);
        tag.put("SoundQueue", queue);
    }

    public void deserialize(CompoundTag tag) {
        sources.clear();
        CompoundTag queue = tag.getCompound("SoundQueue");
        offset = queue.getInt("Offset");
        ListTag list = queue.getList("Sources", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            sources.add(new Source(entry.getInt("Tick"), NBTHelper.readBlockPos(entry, "Pos")));
        }
    }
}
