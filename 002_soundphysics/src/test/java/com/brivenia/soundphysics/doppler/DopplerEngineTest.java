/*
 * Drives the Doppler engine against a real OpenAL source: each scenario moves a source or the
 * listener in fixed steps and reads back the pitch the engine wrote. Strength and category
 * switches are set through a config edit session that is applied and then reloaded into the
 * engine. fly registers its source with the lifecycle for a generation, passes that generation to
 * every update, and deregisters the source before deleting it. OpenAL is opened once for the whole
 * class and cleaned up after the last test.
 */
package com.brivenia.soundphysics.doppler;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.NeoForgeSoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SpraConfigEditSession;

import com.mojang.blaze3d.audio.Library;

import java.nio.file.Path;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DopplerEngineTest {
    @TempDir
    static Path gameDir;
    /**
     * Shared by all tests; its init in start opens OpenAL before any source is generated.
     */
    private static final Library LIBRARY = new Library();

    @BeforeAll
    static void start() {
        // Set before ModLoader.load so the mod runs in this temporary game folder; cleared again
        // in stop.
        System.setProperty("fml.gameDir", gameDir.toString());
        ModLoader.load(NeoForgeSoundPhysicsMod.class, "1.0.0");
        LIBRARY.init(null, false);
    }

    @AfterAll
    static void stop() {
        LIBRARY.cleanup();
        System.clearProperty("fml.gameDir");
    }

    /** Flies a block sound along x at 40 blocks/s near a listener at the origin; returns the source's last pitch. */
    private static float fly(double fromX, double toX, double strength) throws Exception {
        SpraConfigEditSession edit = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        edit.setText("doppler_strength", String.valueOf(strength));
        edit.apply();
        // Applying alone is followed by onConfigReload so the engine reads the new strength before
        // the flight.
        DopplerEngine.onConfigReload();
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        SoundInstance sound = new AbstractTickableSoundInstance(
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("test", "engine")),
                SoundSource.BLOCKS, SoundInstance.createUnseededRandom()) {
            @Override
            public void tick() {
            }
        };
        AL10.alListener3f(AL10.AL_POSITION, 0.0F, 0.0F, 0.0F);
        float pitch = Float.NaN;
        int steps = 40;
        for (int step = 0; step <= steps; step++) {
            // 41 positions from fromX to toX inclusive: an 80-block flight moves 2 blocks a step,
            // and steps are 50 ms apart, so the speed is 40 blocks/s.
            double x = fromX + (toX - fromX) * step / steps;
            // A z of 10 keeps the path 10 blocks beside the listener, so at these distances the
            // line of sight runs nearly along x.
            AL10.alSource3f(source, AL10.AL_POSITION, (float) x, 0.0F, 10.0F);
            // Pitch is reset to 1 before each update, so the value read back is what this one
            // update produced.
            AL10.alSourcef(source, AL10.AL_PITCH, 1.0F);
            DopplerEngine.update(source, generation, sound, 1.0F, step, step * 50_000_000L);
            pitch = AL10.alGetSourcef(source, AL10.AL_PITCH);
        }
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        AL10.alDeleteSources(source);
        return pitch;
    }

    @Test
    void approachingIsHigherRecedingLowerScaledByStrength() throws Exception {
        float approaching = fly(-200.0, -120.0, 1.0);
        float receding = fly(120.0, 200.0, 1.0);
        float halfStrength = fly(-200.0, -120.0, 0.5);
        // Nearly head-on at 40 blocks/s: 343 / (343 - 40) and 343 / (343 + 40).
        assertEquals(343.0 / 303.0, approaching, 0.01);
        assertEquals(343.0 / 383.0, receding, 0.01);
        // Half strength halves the velocities: 343 / (343 - 20).
        assertEquals(343.0 / 323.0, halfStrength, 0.01);
        assertTrue(halfStrength > 1.0F && halfStrength < approaching);
    }

    /** The listener moves along x at 30 blocks/s past two still sources; each tick updates both, as the engine's tick does. */
    @Test
    void aMovingListenerShiftsEveryStillSource() throws Exception {
        // Full strength, whatever strength an earlier test left.
        SpraConfigEditSession edit = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        edit.setText("doppler_strength", "1.0");
        edit.apply();
        DopplerEngine.onConfigReload();
        SoundInstance sound = new AbstractTickableSoundInstance(
                SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("test", "still")),
                SoundSource.BLOCKS, SoundInstance.createUnseededRandom()) {
            @Override
            public void tick() {
            }
        };
        int[] sources = {AL10.alGenSources(), AL10.alGenSources()};
        long[] generations = {AudioSourceLifecycle.onSourceCreated(sources[0]), AudioSourceLifecycle.onSourceCreated(sources[1])};
        float[] pitches = new float[2];
        for (int step = 0; step <= 40; step++) {
            // 1.5 blocks per 50 ms step is 30 blocks/s; after 40 steps the listener stands at x =
            // -140.
            AL10.alListener3f(AL10.AL_POSITION, -200.0F + 1.5F * step, 0.0F, 0.0F);
            for (int i = 0; i < 2; i++) {
                // The two sources sit symmetrically at z 10 and -10, so both should get the same
                // pitch.
                AL10.alSource3f(sources[i], AL10.AL_POSITION, 0.0F, 0.0F, i == 0 ? 10.0F : -10.0F);
                AL10.alSourcef(sources[i], AL10.AL_PITCH, 1.0F);
                DopplerEngine.update(sources[i], generations[i], sound, 1.0F, step, step * 50_000_000L);
                pitches[i] = AL10.alGetSourcef(sources[i], AL10.AL_PITCH);
            }
        }
        // Approaching at 30 blocks/s, at full strength: (c + 30 cos a) / c, a the angle off the
        // listener's path at its last place, 140 blocks before the sources and 10 beside them.
        double c = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        // At the last step the listener is 140 blocks short of x 0 and 10 to the side, so cos a =
        // 140 / hypot(140, 10).
        double expected = (c + 30.0 * 140.0 / Math.hypot(140.0, 10.0)) / c;
        assertEquals(expected, pitches[0], 1.0E-4);
        assertEquals(expected, pitches[1], 1.0E-4);
    }

    @Test
    void soundsOfADisabledCategoryKeepTheirPitch() throws Exception {
        SpraConfigEditSession edit = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        // Only the block-sound switch changes here; fly sets full strength itself.
        edit.setText("doppler_apply_to_block_sounds", "false");
        edit.apply();
        try {
            assertEquals(1.0F, fly(-200.0, -120.0, 1.0));
        } finally {
            edit = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
            edit.setText("doppler_apply_to_block_sounds", "true");
            edit.apply();
        }
    }
}
