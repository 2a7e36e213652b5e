/*
 * Builds blocks in a client level, plays sounds through SoundHooks and reads back what reached
 * OpenAL: the direct lowpass filter, the air absorption and the four lane send filters. Setup runs
 * once for the class; it starts the mod, fills four scenes spaced about a hundred blocks apart on
 * x, and opens one SoundHooks that every test shares and that closes after all of them. Other
 * tests cover the per-sound rate limit across level ticks, the preplay fallback switch, and the
 * early reflection path through evaluateEnvironment under a reflection work budget. Config and
 * hooks are static, so a test that changes config puts it back in finally.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoundPhysicsTest {
    @TempDir
    static Path configFolder;
    private static SoundHooks hooks;

    /** An open stone field at x=0, a closed stone room at x=100, a wall at x=205, a pool at x=300. */
    @BeforeAll
    static void start() {
        SoundHooks.startMod(configFolder);
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        // Assigned to the client before filling, so evaluation given Minecraft.getInstance() sees
        // these blocks.
        Minecraft.getInstance().level = level;
        // The open field is a single stone floor at y=63, from -16 to 16 on x and z.
        fill(level, -16, 63, -16, 16, 63, 16, Blocks.STONE);
        fill(level, 100, 63, -4, 108, 69, 4, Blocks.STONE);
        // Hollowing 101..107, 64..68, -3..3 out of the solid box leaves one-block walls. Its inner
        // faces lie at x=101.0 and 108.0, y=64.0 and 69.0, and z=-3.0 and 4.0.
        fill(level, 101, 64, -3, 107, 68, 3, Blocks.AIR);
        fill(level, 190, 63, -8, 214, 63, 8, Blocks.STONE);
        // The wall at x=205 rises from y=64 to 72 and spans z -8..8, between a listener at x=200.5
        // and a sound at x=210.5.
        fill(level, 205, 64, -8, 205, 72, 8, Blocks.STONE);
        fill(level, 292, 62, -8, 312, 62, 8, Blocks.STONE);
        // Water fills 294..310, 63..68, -6..6 above a stone floor at y=62, so points at y=64.5
        // near x=300 are submerged.
        fill(level, 294, 63, -6, 310, 68, 6, Blocks.WATER);
        // Created last, after the config and the level exist.
        hooks = new SoundHooks();
    }

    @AfterAll
    static void stop() {
        hooks.close();
    }

    private static void fill(Level level, int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        // Both corners are inclusive, so the stone floor from -16 to 16 covers 33 by 33 blocks.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
        }
    }

    /** The direct lowpass gain and gain HF, the air absorption and the four lane sends, read from OpenAL. */
    private record ReadBack(float gain, float gainHF, float air, float[] sends) {
        /** Lanes 1 to 3 carry the longer decays, fed by the diffuse reflections of the surroundings. */
        float lateSends() {
            return sends[1] + sends[2] + sends[3];
        }
    }

    /**
     * Each call plays one stone hit, reads the filters while its source is still alive, and only
     * then destroys it.
     */
    private static ReadBack playAndRead(Vec3 listener, Vec3 sound) {
        hooks.listener(listener);
        SoundHooks.Played played = hooks.play("minecraft:block.stone.hit", SoundSource.BLOCKS, sound);
        assertNotNull(played.applied(), "the sound was evaluated and applied");
        int filter = EfxResourceManager.instance().directFilterFor(played.source());
        // The staging filters are global rather than per source, so the lane sends read here
        // belong to the play just made.
        int[] staging = EfxResourceManager.instance().globalState().orElseThrow().stagingFilters();
        float[] sends = new float[4];
        for (int lane = 0; lane < 4; lane++) sends[lane] = EXTEfx.alGetFilterf(staging[lane], EXTEfx.AL_LOWPASS_GAIN);
        ReadBack read = new ReadBack(EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAIN),
                EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF),
                AL10.alGetSourcef(played.source(), EXTEfx.AL_AIR_ABSORPTION_FACTOR), sends);
        // An OpenAL error raised by any read above fails the test.
        assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());
        hooks.destroy(played);
        return read;
    }

    @Test
    void eachSurroundingSetsItsDirectFilterAndReverbSendsOnTheSource() {
        // Distances: 6 blocks in the open, about 3 inside the room, 10 with the wall between, and
        // 5 under water.
        ReadBack open = playAndRead(new Vec3(0.5, 64.6, 0.5), new Vec3(6.5, 64.5, 0.5));
        ReadBack room = playAndRead(new Vec3(104.5, 65.6, 0.5), new Vec3(102.5, 64.5, 2.5));
        ReadBack wall = playAndRead(new Vec3(200.5, 64.6, 0.5), new Vec3(210.5, 64.5, 0.5));
        ReadBack water = playAndRead(new Vec3(300.5, 64.5, 0.5), new Vec3(305.5, 64.5, 0.5));

        // A gainHF of 1.0 means no high-frequency cut on the direct path in the field or in the
        // room.
        assertEquals(1.0F, open.gainHF(), 1e-4F);
        assertEquals(1.0F, room.gainHF(), 1e-4F);
        assertTrue(room.lateSends() > 2.0F * open.lateSends(), "a stone room reverberates more than a field");
        assertTrue(wall.gainHF() < 0.5F && wall.gain() < open.gain(), "a stone wall muffles the direct sound");
        float underwater = SoundPhysicsMod.CONFIG.underwaterFilter.get().floatValue();
        // Under water the direct gainHF should equal the configured underwater filter value
        // exactly.
        assertEquals(underwater, water.gainHF(), 1e-4F);
        assertTrue(water.air() > open.air(), "water absorbs more high frequencies than air");
        // The snapshot is read after all four plays; any capability other than not_requested
        // passes.
        assertNotEquals("not_requested", MultipathAudioRenderer.earlySnapshot().capability(),
                "the room's ordinary reflection is offered to the renderer");
    }

    @Test
    void aRateOfOneLetsOnePlayOfASoundThroughPerSecond() throws Exception {
        // The colon in the key is escaped as \: in properties syntax; the rate is 1.
        Files.writeString(SoundPhysicsMod.SOUND_RATE_CONFIG.file(), "minecraft\\:block.anvil.land=1\n");
        SoundPhysicsMod.SOUND_RATE_CONFIG.reload();
        hooks.listener(new Vec3(0.5, 64.6, 0.5));
        List<Boolean> processed = new ArrayList<>();
        for (int play = 0; play < 3; play++) {
            // The third play comes a second (20 ticks) after the first.
            if (play == 2) for (int tick = 0; tick < 20; tick++) Minecraft.getInstance().level.tick();
            SoundHooks.Played played = hooks.play("minecraft:block.anvil.land", SoundSource.BLOCKS, new Vec3(6.5, 64.5, 0.5));
            processed.add(played.applied() != null);
            hooks.destroy(played);
        }
        // The second play, in the same second as the first, is refused, so its applied is null.
        assertEquals(List.of(true, false, true), processed);
    }

    @Test
    void withThePreplayFallbackOffAStartWithoutABoundIdentityIsLeftAsItIs() throws Exception {
        SpraConfigEditSession edit = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        // The fallback is switched off here and switched back on in finally, because CONFIG is
        // shared by the whole class.
        edit.setText("sound_physics_preplay_fallback_enabled", "false");
        edit.apply();
        hooks.listener(new Vec3(0.5, 64.6, 0.5));
        Channel channel = hooks.library.acquireChannel(Library.Pool.STATIC);
        int source = SoundHooks.sourceOf(channel);
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        try {
            channel.setSelfPosition(new Vec3(6.5, 64.5, 0.5));
            // A fresh slot has nothing bound, so only the supplier could name the sound, and with
            // the fallback off onPlaySound is expected to ignore it.
            SoundStartOwnership.Resolution start = new SoundStartOwnership.Slot().consumeOrFallback(() ->
                    SoundPhysicsSoundPolicy.SoundContext.of(ResourceLocation.parse("minecraft:block.stone.hit"), SoundSource.BLOCKS));
            assertNull(SoundPhysics.onPlaySound(source, generation, start));
            // 0 means no direct filter is assigned to the source.
            assertEquals(0, EfxResourceManager.instance().directFilterFor(source), "no direct filter on the source");
        } finally {
            // Teardown follows SoundHooks.destroy: lifecycle first, then releasing the channel.
            AudioSourceLifecycle.onSourceDestroyed(source, generation);
            hooks.library.releaseChannel(channel);
            edit.setText("sound_physics_preplay_fallback_enabled", "true");
            edit.apply();
        }
    }

    @Test
    void theRoomsEarlyReflectionReachesTheShortLane() {
        Vec3 listener = new Vec3(104.5, 65.6, 0.5);
        Vec3 sound = new Vec3(102.5, 64.5, 2.5);
        // Listener and sound are the same interior points the room play uses.
        AcousticScene scene = AcousticScenes.selectScene(Minecraft.getInstance(),
                new AcousticSceneContext(1, sound, listener, SoundSource.BLOCKS, null)).scene();
        EffectiveQualityPolicy quality = EffectiveQualityPolicy.current();
        // A budget is opened for tick 0 and the scene's domain, then an emission tagged "test".
        // endEmission sits in finally so the budget is not left mid-emission if evaluation throws.
        ReflectionWorkBudget.beginTick(0L, scene.acousticDomainKey(), quality);
        ReflectionWorkBudget.emission(List.of("test"), quality);
        SoundPhysics.Evaluated evaluated;
        try {
            evaluated = SoundPhysics.evaluateEnvironment(scene, sound, listener,
                    SoundPhysicsSoundPolicy.SoundContext.of(null, SoundSource.BLOCKS), quality, SoundPhysicsMod.CONFIG,
                    List.of("test"), -1, 0L);
        } finally {
            ReflectionWorkBudget.endEmission();
        }

        EarlyReflection early = evaluated.early();
        assertNotNull(early, "a wall of the room returns the sound early");
        Vec3 on = early.position();
        // These are the inner faces derived from the hollowed box in start().
        assertTrue(on.x == 101.0 || on.x == 108.0 || on.y == 64.0 || on.y == 69.0 || on.z == -3.0 || on.z == 4.0,
                "the reflection lies on the room's inner surface: " + on);
        // The room is closed, so the whole early power reaches lane 0.
        assertTrue(evaluated.environment().sendGain0() >= Math.min(1.0, early.power()) - 1e-6);
    }
}
