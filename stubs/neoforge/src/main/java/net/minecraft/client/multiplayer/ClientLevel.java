// Stand-in for the game's ClientLevel: the client's copy of a level; its chunks come and go through its chunk cache.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true, -64, 384); }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /** Forgets a chunk the server no longer sends. */
    public void unload(LevelChunk chunk) { chunks.remove(chunk.getPos().toLong()); }

    boolean unload(ChunkPos pos) {
        LevelChunk chunk = chunks.get(pos.toLong());
        if (chunk == null) return false;
        unload(chunk);
        return true;
    }
}
