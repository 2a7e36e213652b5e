/*
 * Dropping a client chunk must take its blocks out of acoustic ray casts at once. It must also
 * invalidate the level clone, so a scene selected off the game thread reports the clone as
 * unavailable until the game thread copies the level again. Config is started once per JVM and
 * shared with other test classes.
 */
package com.brivenia.soundphysics.utils;

import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LevelAccessUtilsTest {
    @TempDir
    static Path configFolder;

    @BeforeAll
    static void loadConfig() {
        // Another test class may already have started the mod; startMod runs only once.
        if (SoundPhysicsMod.CONFIG != null) return;
        SoundHooks.startMod(configFolder);
    }

    @Test
    void droppedChunkStopsBlockingRaysAndOtherThreadsWaitForAFreshClone() throws Exception {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        client.level = level;
        for (int y = 64; y <= 66; y++) {
            // A 3 by 3 stone wall at x = 20 (chunk x 1, which covers blocks 16 to 31), crossing
            // the line between listener x 0.5 and source x 30.5.
            for (int z = -1; z <= 1; z++) level.setBlockAndUpdate(new BlockPos(20, y, z), Blocks.STONE.defaultBlockState());
        }
        Vec3 listener = new Vec3(0.5, 65.5, 0.5);
        Vec3 source = new Vec3(30.5, 65.5, 0.5);
        AcousticSceneContext context = new AcousticSceneContext(1, source, listener, SoundSource.BLOCKS, null, 0, 0.0);
        AcousticScene before = AcousticScenes.selectScene(client, context).scene();
        // The wall blocks the ray before the drop.
        assertEquals(HitResult.Type.BLOCK, before.rayCast(listener, source, null).localHit().getType());

        // What ClientChunkCacheMixin does when the chunk cache drops the wall's chunk.
        ChunkPos wallChunk = new ChunkPos(1, 0);
        // The chunk is removed from the chunk source first, then the notification runs, as the
        // mixin orders it.
        level.getChunkSource().drop(wallChunk);
        LevelAccessUtils.onClientChunkDropped(level, wallChunk);

        // Still the same game tick: the sound thread has no clone until the game thread copies again.
        var offThread = CompletableFuture.supplyAsync(() -> AcousticScenes.selectScene(client, context)).get();
        assertEquals("level_clone_unavailable", offThread.unavailableReason());
        // A selection on the test thread makes a fresh copy without the dropped chunk, so the same
        // ray now misses.
        AcousticScene after = AcousticScenes.selectScene(client, context).scene();
        assertEquals(HitResult.Type.MISS, after.rayCast(listener, source, null).localHit().getType());
    }
}
