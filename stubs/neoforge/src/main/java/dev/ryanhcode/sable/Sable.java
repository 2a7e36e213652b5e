// Stand-in for the ship mod's entry class: HELPER answers which sub-level holds a block or entity, and
// whether a chunk lies in the plot grid (the far region where sub-level blocks are stored).
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class Sable {
    public static final Sable HELPER = new Sable();

    /** Chunks at or beyond this coordinate on both horizontal axes belong to the plot grid. */
    public static final int PLOT_GRID_MIN_CHUNK = 1 << 16;

    private Sable() {
    }

    public SubLevel getContaining(Entity entity) {
        return entity == null ? null : getContaining(entity.level(), entity.blockPosition());
    }

    public SubLevel getContaining(Level level, Vec3i pos) {
        ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
        if (container == null || pos == null) return null;
        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved() && subLevel.getPlot().contains(pos.getX(), pos.getY(), pos.getZ())) return subLevel;
        }
        return null;
    }

    public boolean isInPlotGrid(Level level, int chunkX, int chunkZ) {
        return chunkX >= PLOT_GRID_MIN_CHUNK && chunkZ >= PLOT_GRID_MIN_CHUNK;
    }

}
