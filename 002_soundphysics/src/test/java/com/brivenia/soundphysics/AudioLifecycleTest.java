/*
 * Checks that lifecycle events (a level change or unload, a destroyed channel, a world change, a
 * disconnect, a lost audio context, a source id created again) clear the state kept per source,
 * per level or per runtime owner, and only that state. Each test starts the mod in a temporary
 * game folder, plays sounds through SoundHooks, fires one event, then reads the counts and
 * snapshots of the Doppler engine, EFX resources, source generations, flight recorder and the
 * lifecycle coordinator's diagnostics. After each test, the game folder property is cleared and
 * the bridge's test reset is called.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AudioLifecycleTest {
    /**
     * A non-static JUnit temp folder, so each test method gets a new, empty one for its config.
     */
    @TempDir
    Path configFolder;

    @AfterEach
    void uninstall() {
        System.clearProperty("fml.gameDir");
        // Done after every test, including a failed one, so the provider installed by the second
        // test does not stay in place.
        ClientRuntimeLifecycleBridge.resetForTests();
    }

    @Test
    void theClientLevelsUnloadAndChangeReachTheirParticipantsFromTheModsStart() {
        System.setProperty("fml.gameDir", configFolder.toString());
        // Loaded directly with ModLoader, not through SoundHooks.startMod, so the level hooks run
        // from the mod's first load.
        ModLoader.load(NeoForgeSoundPhysicsMod.class, "1.0.0");
        Minecraft client = Minecraft.getInstance();
        ClientLevel left = new ClientLevel(Level.OVERWORLD);
        client.setLevel(left);
        try (SoundHooks hooks = new SoundHooks()) {
            hooks.listener(new Vec3(0.5, 64.6, 0.5));
            // Two sounds play; the sound engine's tick hook shifts each one's pitch for Doppler.
            SoundInstance sound = new AbstractSoundInstance(ResourceLocation.parse("minecraft:block.stone.hit"),
                    SoundSource.BLOCKS, RandomSource.create(1L)) {
            };
            // One source 4 blocks east and one 4 blocks west of the listener at x = 0.5, so there
            // are two separate sources to track.
            for (Vec3 position : List.of(new Vec3(4.5, 64.5, 0.5), new Vec3(-4.5, 64.5, 0.5))) {
                SoundHooks.Played played = hooks.play("minecraft:block.stone.hit", SoundSource.BLOCKS, position);
                DopplerEngine.update(played.source(), played.generation(), sound, 1.0F, 1L, System.nanoTime());
            }
            // Two, one per source update just made.
            assertEquals(2, DopplerEngine.snapshot(0, Set.of()).trackedSourceCount());
            // The recorder runs so the next step can show that the level change stops it.
            assertTrue(SpraFlightRecorderService.start().success());
            assertNotNull(SpraFlightRecorderService.status());

            // The client's level changes: the new world resets the recorder, the old level's unload Doppler.
            client.setLevel(new ClientLevel(Level.OVERWORLD));
            // One level change clears both the recorder session and every tracked Doppler source.
            assertNull(SpraFlightRecorderService.status());
            assertEquals(0, DopplerEngine.snapshot(0, Set.of()).trackedSourceCount());
            // The client leaves the level: its unload reaches the coordinator with that level.
            client.setLevel(null);
            Map<SpraLifecycleCoordinator.SpraLifecycleEvent, Long> dispatched =
                    SpraLifecycleCoordinator.lifecycleDiagnostics().dispatchCounts();
            assertEquals(2, dispatched.get(SpraLifecycleCoordinator.SpraLifecycleEvent.WORLD_CHANGED));
            // The first level is unloaded when the second replaces it, and the second when the
            // level becomes null: 2 unloads. World changes are also expected to total exactly 2.
            assertEquals(2, dispatched.get(SpraLifecycleCoordinator.SpraLifecycleEvent.CLIENT_LEVEL_UNLOAD));
        }
    }

    @Test
    void destroyedSourcesLostContextsWorldChangesAndDisconnectsEachResetTheirParticipants() {
        SoundHooks.startMod(configFolder);
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        // The level is set on the field, not through setLevel.
        Minecraft.getInstance().level = level;
        // A 17 by 17 stone floor at y = 63, from -8 to 8, lies under the listener and both
        // sources.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        }
        List<String> resets = new ArrayList<>();
        // Records each owner's world-change and disconnect callback as text, so the checks below
        // can look for them by owner.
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

        // Not in try-with-resources, because closing it is one of the steps this test checks.
        SoundHooks hooks = new SoundHooks();
        hooks.listener(new Vec3(0.5, 64.6, 0.5));
        SoundHooks.Played first = hooks.play("minecraft:block.stone.hit", SoundSource.BLOCKS, new Vec3(4.5, 64.5, 0.5));
        SoundHooks.Played second = hooks.play("minecraft:block.stone.hit", SoundSource.BLOCKS, new Vec3(-4.5, 64.5, 0.5));
        // One EFX state per played source.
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
            // owner::name supplies the failure message only when the check fails.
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
        // A second create on the same id with no destroy in between. The first returned generation
        // is the displaced one, and the diagnostics describe the change as oldGeneration=<first>,
        // newGeneration=<second>.
        long current = AudioSourceLifecycle.onSourceCreated(second.source());
        assertEquals(SpraLifecycleCoordinator.SpraLifecycleEvent.AUDIO_GENERATION_CHANGED,
                SpraLifecycleCoordinator.lifecycleDiagnostics().lastEvent());
        assertEquals("oldGeneration=" + displaced + ", newGeneration=" + current,
                SpraLifecycleCoordinator.lifecycleDiagnostics().lastContextDescription());
    }

    @Test
    void aSourceIdReusedAfterTheDeviceIsLostLeavesNoPropellerGroupBehind() {
        SoundHooks.startMod(configFolder);
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD);
        try (SoundHooks hooks = new SoundHooks()) {
            hooks.listener(new Vec3(0.5, 64.6, 0.5));
            // A propeller sound 12 blocks from the listener. Its source id is kept to replay the
            // id's later life.
            int source = hooks.play("aeronautics:propeller_bearing_small", SoundSource.BLOCKS,
                    new Vec3(12.5, 64.5, 0.5)).source();
            assertTrue(PropellerLoopIdentity.snapshotFor(source).groupable());
            // The device is unplugged, as the library hook reports it; the reloaded library's next
            // source gets the same id, and its channel is destroyed.
            AudioSourceLifecycle.onAudioContextLost();
            // The same id gets a new generation after the loss. Destroying that generation must
            // leave the id with no propeller group.
            long reused = AudioSourceLifecycle.onSourceCreated(source);
            AudioSourceLifecycle.onSourceDestroyed(source, reused);
            assertFalse(PropellerLoopIdentity.snapshotFor(source).groupable());
        } finally {
            // The level was set on the field directly, so it is cleared here even when a check
            // fails.
            Minecraft.getInstance().level = null;
        }
    }
}
