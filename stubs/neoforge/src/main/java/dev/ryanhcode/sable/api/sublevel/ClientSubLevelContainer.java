// Stand-in for the ship mod's per-level container of client sub-levels and its interpolation clock.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public class ClientSubLevelContainer {
    private static final Map<Level, ClientSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final List<ClientSubLevel> subLevels = new ArrayList<>();
    private final Interpolation interpolation = new Interpolation();

    public static synchronized ClientSubLevelContainer getContainer(Level level) {
        return level == null ? null : CONTAINERS.computeIfAbsent(level, ignored -> new ClientSubLevelContainer());
    }

    public List<ClientSubLevel> getAllSubLevels() {
        return Collections.unmodifiableList(subLevels);
    }

    public void add(ClientSubLevel subLevel) {
        subLevels.add(subLevel);
        subLevel.markFinalized();
    }

    public Interpolation getInterpolation() {
        return interpolation;
    }

    /** The game tick the client currently shows sub-levels at. */
    public static class Interpolation {
        private double tickPointer;

        public double getTickPointer() { return tickPointer; }

        public void setTickPointer(double tickPointer) { this.tickPointer = tickPointer; }
    }
}
