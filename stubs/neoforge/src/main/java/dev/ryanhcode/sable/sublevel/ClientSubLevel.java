// Stand-in for the ship mod's client sub-level: the logical pose, the pose of the previous tick and the
// received snapshots.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevel extends SubLevel {
    private final Pose3d lastPose = new Pose3d();
    private final SubLevelSnapshotInterpolator interpolator = new SubLevelSnapshotInterpolator();
    private boolean finalized;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, LevelPlot plot, Pose3dc pose) {
        super(level, uniqueId, plot);
        logicalPose.set(pose);
        lastPose.set(pose);
    }

    @Override public ClientLevel getLevel() { return (ClientLevel) super.getLevel(); }

    public Pose3dc lastPose() { return lastPose; }

    public boolean isFinalized() { return finalized; }

    public void markFinalized() { finalized = true; }

    public SubLevelSnapshotInterpolator getInterpolator() { return interpolator; }

    /** A received pose for a game tick: the logical pose moves on, the old one becomes the last pose. */
    public void receiveSnapshot(double gameTick, Pose3dc pose) {
        lastPose.set(logicalPose);
        logicalPose.set(pose);
        synchronized (interpolator.buffer) {
            interpolator.buffer.add(new SubLevelSnapshotInterpolator.Snapshot(gameTick));
            if (interpolator.buffer.size() > 32) interpolator.buffer.remove(0);
        }
    }
}
