// Stand-in for the game's ClientChunkCache: drops chunks from its level and tracks the view center and radius.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;

public class ClientChunkCache {
    final ClientLevel level;
    private int viewCenterX;
    private int viewCenterZ;
    private int viewRadius = 12;

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    public void drop(ChunkPos pos) { level.unload(pos); }

    public void updateViewCenter(int x, int z) {
        this.viewCenterX = x;
        this.viewCenterZ = z;
    }

    public void updateViewRadius(int radius) { this.viewRadius = radius; }

}
