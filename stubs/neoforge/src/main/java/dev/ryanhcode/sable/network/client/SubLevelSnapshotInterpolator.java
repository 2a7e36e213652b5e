// Stand-in for the ship mod's client interpolator: the buffer of pose snapshots received for a body.
package dev.ryanhcode.sable.network.client;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class SubLevelSnapshotInterpolator {
    public final ObjectArrayList<Snapshot> buffer = new ObjectArrayList<>();

    public record Snapshot(double gameTick) {
    }
}
