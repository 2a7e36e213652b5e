// Stand-in for the ship mod's plot: the region of the plot grid that holds one sub-level's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

public class LevelPlot {
    private final BoundingBox3i boundingBox;

    public LevelPlot(BoundingBox3i boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    public boolean contains(int x, int y, int z) {
        return boundingBox.contains(x, y, z);
    }
}
