// Stand-in for the game's MinecraftServer: its levels and its player list.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public PlayerList getPlayerList() { return playerList; }

    /** The level of this dimension, created on first use. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // An unknown dimension gets a new level here, while the game returns null.
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() { return getLevel(Level.OVERWORLD); }

    /** Advances every level by one tick. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }
}
