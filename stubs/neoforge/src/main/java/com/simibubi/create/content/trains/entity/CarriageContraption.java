// Stand-in for the Create mod's CarriageContraption: a carriage's blocks and its queue of arrival whistles.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class CarriageContraption extends Contraption {
    public final ArrivalSoundQueue soundQueue = new ArrivalSoundQueue();

    @Override
    protected void readNBT(Level level, CompoundTag nbt, boolean spawnData) {
        super.readNBT(level, nbt, spawnData);
        soundQueue.deserialize(nbt);
    }
}
