/*
 * Shows how the mod's acoustic scene sees a client level before and after a chunk leaves the chunk
 * cache. A stone wall at x=20 stands between the listener near x=0.5 and a sound source at x=30.5.
 * The scene is queried once with the wall's chunk loaded, then again after the chunk is dropped
 * and the drop is reported. Each query prints the scene type, where the ray hit, the number of
 * occluding blocks and whether the trace is authoritative.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.utils.LevelAccessUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The level access the ray casts read: a stone wall between a player and a sound blocks the ray
 * until the chunk cache drops the wall's chunk.
 */
final class LevelAccessExample {
    private LevelAccessExample() {
    }

    static void run() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        client.level = level;
        client.player = new LocalPlayer(level);
        client.player.setPos(0.5, 64, 0.5);
        // A stone floor across two chunks and a wall on it.
        for (int x = -16; x <= 31; x++) {
            // The listener is in chunk column 0, while the wall (x=20) and the source (x=30.5) are
            // both in chunk column 1.
            for (int z = -2; z <= 2; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        }
        for (int y = 64; y <= 67; y++) {
            // The wall spans z from -2 to 2 across the straight line from listener to source, so a
            // ray from x=0.5 to x=30.5 must cross x=20.
            for (int z = -2; z <= 2; z++) level.setBlockAndUpdate(new BlockPos(20, y, z), Blocks.STONE.defaultBlockState());
        }
        Vec3 listener = client.player.getEyePosition();
        Vec3 source = new Vec3(30.5, 65.5, 0.5);
        AcousticSceneContext context = new AcousticSceneContext(1, source, listener, SoundSource.BLOCKS, null);

        // One client tick runs before the first query, so the tick-driven state the scene reads is
        // already set up.
        level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        print("Wall in place", client, context, listener, source);

        // The chunk cache drops the wall's chunk; its mixin reports the drop at the method's return.
        ChunkPos wallChunk = new ChunkPos(new BlockPos(20, 64, 0));
        // Since 20 >> 4 = 1, the wall's chunk is (1, 0). The hook is called right after the drop,
        // in the same order as the mixin that reports it at the method's return.
        level.getChunkSource().drop(wallChunk);
        LevelAccessUtils.onClientChunkDropped(level, wallChunk);
        print("Wall's chunk dropped", client, context, listener, source);
    }

    private static void print(String label, Minecraft client, AcousticSceneContext context, Vec3 listener, Vec3 source) {
        // The scene is selected again on each call, so the second query sees whatever changed with
        // the drop.
        AcousticScenes.SceneSelection selection = AcousticScenes.selectScene(client, context);
        AcousticScene scene = selection.scene();
        var hit = scene.rayCast(listener, source, null);
        // The same segment as the ray cast is traced for occluders, and the size of the hit list
        // is what gets printed as occluding blocks.
        var trace = scene.traceOcclusionSegment(listener, source, null, 8);
        System.out.println(label + ": scene=" + scene.sceneInfo().type()
                + ", ray " + hit.localHit().getType() + " at " + hit.worldLocation()
                + ", occluding blocks=" + trace.hits().size()
                + ", authoritative=" + trace.authoritative());
    }
}
