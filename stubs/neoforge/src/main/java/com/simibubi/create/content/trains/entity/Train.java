// Stand-in for the Create mod's Train: carriages on a graph moving at a speed in blocks per tick
// (negative when reversing) along the direction from the trailing to the leading anchors.
package com.simibubi.create.content.trains.entity;

import java.util.List;
import java.util.UUID;

import com.simibubi.create.content.trains.graph.TrackGraph;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Train {
    public final UUID id;
    public final List<Carriage> carriages;
    public final List<Integer> carriageSpacing;
    public TrackGraph graph;
    public final Navigation navigation = new Navigation(this);
    public double speed;
    public boolean invalid;
    public boolean derailed;
    public boolean honk;
    public int honkTicks;
    public float accumulatedSteamRelease;

    public Train(UUID id, TrackGraph graph, List<Carriage> carriages, List<Integer> carriageSpacing) {
        this.id = id;
        this.graph = graph;
        this.carriages = carriages;
        this.carriageSpacing = carriageSpacing;
        for (Carriage carriage : carriages) carriage.train = this;
    }

    /** Bogey spacings of the carriages plus the gaps between them. */
    public double getTotalLength() {
        double length = 0;
        for (int i = 0; i < carriages.size(); i++) {
            length += carriages.get(i).bogeySpacing;
            if (i < carriages.size() - 1 && i < carriageSpacing.size()) length += carriageSpacing.get(i);
        }
        return length;
    }

    /** Moves every carriage by the speed along its own facing; steam builds up while braking to a stop. */
    public void tick(Level level) {
        if (invalid || derailed) return;
        double before = Math.abs(speed);
        for (Carriage carriage : carriages) {
            for (Carriage.DimensionalCarriageEntity dimensional : carriage.dimensionals()) {
                Vec3 leading = dimensional.leadingAnchor();
                Vec3 trailing = dimensional.trailingAnchor();
                if (leading == null || trailing == null) continue;
                Vec3 facing = leading.subtract(trailing).normalize();
                dimensional.setAnchors(leading.add(facing.scale(speed)), trailing.add(facing.scale(speed)));
            }
        }
        navigation.tick();
        if (before > 0 && speed == 0) accumulatedSteamRelease = (float) Math.min(10, accumulatedSteamRelease + before * 20);
        if (honkTicks > 0) honkTicks--;
    }
}
