// Stand-in for the Create mod's GlobalRailwayManager: the trains of the world, ticked once per server tick.
package com.simibubi.create.content.trains;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.world.level.Level;

public class GlobalRailwayManager {
    public final Map<UUID, Train> trains = new LinkedHashMap<>();

    /** Client and server share one manager in this process. */
    public GlobalRailwayManager sided(Level level) { return this; }

    public void addTrain(Train train) { trains.put(train.id, train); }

    public void tick(Level level) {
        for (Train train : trains.values()) train.tick(level);
    }
}
