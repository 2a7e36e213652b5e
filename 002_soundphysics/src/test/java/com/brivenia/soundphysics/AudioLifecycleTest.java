package com.brivenia.soundphysics;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AudioLifecycleTest {
    @TempDir
    Path configFolder;

    @AfterEach
    void uninstall() {
        ClientRuntimeLifecycleBridge.resetForTests();
    }

    @Test
    void destroyedSourcesLostContextsWorldChangesAndDisconnectsEachResetTheirParticipants() {
        new SoundPhysicsMod() {
            @Override
            public Path getConfigFolder() {
                return configFolder;
            }
        }.init();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        }
        List<String> resets = new ArrayList<>();
        ClientRuntimeLifecycleBridge.installProvider(new ClientRuntimeLifecycleBridge.Provider() {
            @Override
            public void onWorldChanged(ClientRuntimeLifecycleBridge.Owner owner, SpraLifecycleCoordinator.WorldChangedContext context) {
                resets.add("world " + owner);
            }

            @Override
            public void onDisconnect(ClientRuntimeLifecycleBridge.Owner owner, SpraLifecycleCoordinator.DisconnectContext context) {
                resets.add("disconnect " + owner);
            }
        });

        SoundHooks hooks = new SoundHooks();
        hooks.listener(new Vec3(0.5, 64.6, 0.5));
        SoundHooks.Played first = hooks.play("minecraft:block.stone.hit", SoundSource.BLOCKS, new Vec3(4.5, 64.5, 0.5));
        SoundHooks.Played second = hooks.play("minecraft:block.stone.hit", SoundSource.BLOCKS, new Vec3(-4.5, 64.5, 0.5));
        assertEquals(2, EfxResourceManager.instance().ordinaryStateCount());
        assertNotNull(SoundPhysics.captureOrdinaryDirectBasis(first.source(), first.generation()));

        // The channel is destroyed: only its source's state goes.
        hooks.destroy(first);
        assertEquals(1, EfxResourceManager.instance().ordinaryStateCount());
        assertNull(SoundPhysics.captureOrdinaryDirectBasis(first.source(), first.generation()));
        assertFalse(AudioSourceLifecycle.isCurrentGeneration(first.source(), first.generation()));
        assertTrue(AudioSourceLifecycle.isCurrentGeneration(second.source(), second.generation()));

        // World change and disconnect reach every client runtime owner.
        SpraLifecycleCoordinator.onWorldChanged("joined another world");
        SpraLifecycleCoordinator.onDisconnect("left the server");
        for (ClientRuntimeLifecycleBridge.Owner owner : List.of(ClientRuntimeLifecycleBridge.Owner.FLIGHT_RECORDER,
                ClientRuntimeLifecycleBridge.Owner.CREATE_TRAIN_LONG_RANGE)) {
            assertTrue(resets.contains("world " + owner), owner::name);
            assertTrue(resets.contains("disconnect " + owner), owner::name);
        }

        // The library closes its context: EFX objects go first, then every source generation.
        hooks.close();
        assertFalse(EfxResourceManager.instance().ready());
        assertEquals(0, EfxResourceManager.instance().ordinaryStateCount());
        assertFalse(OpenAlContextLifecycle.snapshot().valid());
        assertFalse(AudioSourceLifecycle.isCurrentGeneration(second.source(), second.generation()));
        assertNull(SoundPhysics.captureOrdinaryDirectBasis(second.source(), second.generation()));

        // A source created over a live one displaces it: the ID's generation changes.
        long displaced = AudioSourceLifecycle.onSourceCreated(second.source());
        long current = AudioSourceLifecycle.onSourceCreated(second.source());
        assertEquals(SpraLifecycleCoordinator.SpraLifecycleEvent.AUDIO_GENERATION_CHANGED,
                SpraLifecycleCoordinator.lifecycleDiagnostics().lastEvent());
        assertEquals("oldGeneration=" + displaced + ", newGeneration=" + current,
                SpraLifecycleCoordinator.lifecycleDiagnostics().lastContextDescription());
    }
}
