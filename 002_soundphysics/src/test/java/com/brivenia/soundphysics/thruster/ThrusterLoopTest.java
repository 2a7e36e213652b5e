package com.brivenia.soundphysics.thruster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.integration.createpropulsion.CreatePropulsionCompatibility;
import com.mojang.blaze3d.audio.Library;

import dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

/** A Create Propulsion thruster loop, through the per-sound path a channel start takes. */
class ThrusterLoopTest {
    @TempDir
    static Path configFolder;
    private static final Library LIBRARY = new Library();
    private static final SoundEvent LOOP = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster_loop"));

    @BeforeAll
    static void start() {
        if (SoundPhysicsMod.CONFIG == null) {
            new SoundPhysicsMod() {
                @Override
                public Path getConfigFolder() {
                    return configFolder;
                }
            }.init();
        }
        LIBRARY.init(null, false);
        OpenAlContextLifecycle.openCurrentContext("test", null);
        SoundPhysics.initEFX("test");
        CreatePropulsionThrusterAudio.enableCompatibility("test");
    }

    @AfterAll
    static void stop() {
        // Back to what the installed mods say.
        CreatePropulsionCompatibility.init();
        SoundPhysics.destroyEFX("test");
        LIBRARY.cleanup();
    }

    @Test
    void rangeFarFieldAndOcclusionReachTheSource() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        AL10.alListener3f(AL10.AL_POSITION, 0.5F, 64.5F, 0.5F);
        int near = AL10.alGenSources();
        float open = play(level, near, 10).directCutoff();
        float range = AL10.alGetSourcef(near, AL10.AL_MAX_DISTANCE);
        assertEquals(CreatePropulsionThrusterAudio.snapshotForSource(near).smoothedRange(), range, 1.0E-3);
        assertTrue(range > 100.0F, "full thrust reaches past the native range: " + range);

        for (int y = 60; y <= 69; y++) {
            for (int z = -5; z <= 5; z++) level.setBlockAndUpdate(new BlockPos(5, y, z), Blocks.STONE.defaultBlockState());
        }
        level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        float walled = play(level, AL10.alGenSources(), 10).directCutoff();
        float far = play(level, AL10.alGenSources(), -(int) (range * 0.9F)).directCutoff();
        assertTrue(walled < open, "a wall occludes the thruster: " + open + " vs " + walled);
        assertTrue(far < open, "far away the thruster is duller: " + open + " vs " + far);
    }

    /** Starts a full-thrust thruster loop at x on the given source. */
    private static SoundPhysics.EnvironmentParameters play(ClientLevel level, int source, int x) {
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        AbstractThrusterBlockEntity thruster = new AbstractThrusterBlockEntity(new BlockPos(x, 64, 0),
                Blocks.AIR.defaultBlockState());
        thruster.setLevel(level);
        thruster.setRedstoneInput(15);
        var sound = new ThrusterLoopSoundController.MovingThrusterSound(LOOP, thruster, false, 0, 0, 0, ignored -> {
        });
        SoundPhysics.EnvironmentParameters applied = SoundPhysics.onPlaySound(source, generation,
                new SoundStartOwnership.Resolution(SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound),
                        sound, SoundSource.BLOCKS, false), SoundStartOwnership.ResolutionPath.CHANNEL_BOUND));
        assertTrue(applied != null);
        return applied;
    }
}
