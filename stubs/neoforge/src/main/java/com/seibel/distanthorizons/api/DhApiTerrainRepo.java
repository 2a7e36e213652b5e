// Stand-in for the far-terrain mod's terrain data: far terrain as solid columns (ground up to a height
// per x/z column), and a ray cast through it.
package com.seibel.distanthorizons.api;

import java.util.HashMap;
import java.util.Map;

public class DhApiTerrainRepo {
    private final Map<Long, Integer> heights = new HashMap<>();

    /** Terrain at this column is solid from far below up to (not including) topY. */
    public void setColumnHeight(int x, int z, int topY) {
        heights.put(key(x, z), topY);
    }

    /**
     * Walks the ray in quarter-block steps from the origin along the direction for at most
     * maxRayBlockLength blocks; the first solid block, or null when nothing solid is met.
     */
    public DhApiRaycastResult raycast(double x, double y, double z, float dirX, float dirY, float dirZ, int maxRayBlockLength) {
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        if (length == 0.0 || maxRayBlockLength <= 0) return null;
        for (double t = 0.0; t <= maxRayBlockLength; t += 0.25) {
            int bx = (int) Math.floor(x + dirX / length * t);
            int by = (int) Math.floor(y + dirY / length * t);
            int bz = (int) Math.floor(z + dirZ / length * t);
            Integer top = heights.get(key(bx, bz));
            if (top != null && by < top) return new DhApiRaycastResult(bx, by, bz, t);
        }
        return null;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }
}
