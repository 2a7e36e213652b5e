// Stand-in for the ship mod's sub-level: a moving body whose blocks live in a plot of the level and
// are placed in the world by its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final LevelPlot plot;
    protected final Pose3d logicalPose = new Pose3d();
    private boolean removed;

    public SubLevel(Level level, UUID uniqueId, LevelPlot plot) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = plot;
    }

    public Level getLevel() { return level; }

    public UUID getUniqueId() { return uniqueId; }

    public LevelPlot getPlot() { return plot; }

    public Pose3d logicalPose() { return logicalPose; }

    public boolean isRemoved() { return removed; }
}
