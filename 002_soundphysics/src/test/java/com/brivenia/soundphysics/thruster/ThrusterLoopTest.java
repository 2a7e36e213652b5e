/*
 * Drives a Create Propulsion thruster loop through the same start and update calls a played
 * channel makes, then checks what reaches the OpenAL source: a max distance taken from the
 * smoothed range, a lower direct cutoff behind stone or far away, a doorway route for an indoor
 * listener, a late play hook from an old source generation, and a route evaluation given null
 * inputs. All tests share one OpenAL library and EFX setup, opened once before them and closed
 * after, and each test installs its own client level.
 */
package com.brivenia.soundphysics.thruster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.integration.createpropulsion.CreatePropulsionCompatibility;
import com.brivenia.soundphysics.multipath.FinitePortalRuntime;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propeller.PropellerObstructedPath;
import com.mojang.blaze3d.audio.Library;

import dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

/** A Create Propulsion thruster loop, through the per-sound path a channel start takes. */
class ThrusterLoopTest {
    /**
     * JUnit supplies a temporary folder, used as the config folder only when the mod has not
     * started yet.
     */
    @TempDir
    static Path configFolder;
    /**
     * One OpenAL device shared by every test, opened in start and cleaned up in stop.
     */
    private static final Library LIBRARY = new Library();
    /**
     * The thruster loop event in the createpropulsion namespace, played by each sound built here.
     */
    private static final SoundEvent LOOP = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster_loop"));

    @BeforeAll
    static void start() {
        // Starts the mod only once, so a config already loaded earlier in the run is kept.
        if (SoundPhysicsMod.CONFIG == null) {
            SoundHooks.startMod(configFolder);
        }
        // The device must be open before its context is made current and EFX is set up, so these
        // calls keep this order.
        LIBRARY.init(null, false);
        OpenAlContextLifecycle.openCurrentContext("test", null);
        SoundPhysics.initEFX("test");
        // Turns thruster handling on for this class, and stop re-runs the compatibility check to
        // undo it.
        CreatePropulsionThrusterAudio.enableCompatibility("test");
    }

    @AfterAll
    static void stop() {
        // Back to what the installed mods say.
        CreatePropulsionCompatibility.init();
        // EFX is torn down before the library that owns the context is cleaned up, reversing
        // start.
        SoundPhysics.destroyEFX("test");
        LIBRARY.cleanup();
    }

    @Test
    void rangeFarFieldAndOcclusionReachTheSource() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        // The sound code reads the client level through Minecraft, so each test sets it before
        // playing.
        Minecraft.getInstance().level = level;
        AL10.alListener3f(AL10.AL_POSITION, 0.5F, 64.5F, 0.5F);
        int near = AL10.alGenSources();
        // A thruster ten blocks east in open air gives the baseline direct cutoff.
        float open = play(level, near, 10).directCutoff();
        float range = AL10.alGetSourcef(near, AL10.AL_MAX_DISTANCE);
        // The source's max distance must match the range snapshot kept for that source, within a
        // thousandth.
        assertEquals(CreatePropulsionThrusterAudio.snapshotForSource(near).smoothedRange(), range, 1.0E-3);
        assertTrue(range > 100.0F, "full thrust reaches past the native range: " + range);

        // Builds a stone wall 10 high and 11 wide at x=5, between the listener at x=0.5 and a
        // thruster at x=10.
        for (int y = 60; y <= 69; y++) {
            for (int z = -5; z <= 5; z++) level.setBlockAndUpdate(new BlockPos(5, y, z), Blocks.STONE.defaultBlockState());
        }
        // Ticks the level and posts a client tick so per-tick work runs after the wall is placed
        // and before the next sounds start.
        level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        float walled = play(level, AL10.alGenSources(), 10).directCutoff();
        // Placed west, away from the wall, at 90% of the measured range, so a range of 200 puts it
        // near x=-180.
        float far = play(level, AL10.alGenSources(), -(int) (range * 0.9F)).directCutoff();
        assertTrue(walled < open, "a wall occludes the thruster: " + open + " vs " + walled);
        assertTrue(far < open, "far away the thruster is duller: " + open + " vs " + far);
    }

    @Test
    void aListenerIndoorsHearsAThrusterOutsideThroughTheDoorway() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        AL10.alListener3f(AL10.AL_POSITION, 0.5F, 64.5F, 0.5F);
        // Loads the chunks within four of the origin so the room and the path out to the thruster
        // lie in loaded chunks.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) level.getChunk(x, z);
        int source = AL10.alGenSources();
        // The generation ties later update and destroy calls to this use of the source id.
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        var sound = thruster(level, 12);
        start(source, generation, sound);
        // While the loop plays, a stone room goes up around the listener, with a doorway through
        // the thick wall that faces the thruster (a thruster's low rumble passes a thin wall nearly whole).
        for (int x = -3; x <= 5; x++) for (int y = 63; y <= 67; y++) for (int z = -3; z <= 3; z++) {
            // The doorway is two blocks high at y=64 and 65 and sits at z=2, cut through all three
            // blocks of the east wall from x=3 to 5.
            boolean doorway = x >= 3 && z == 2 && (y == 64 || y == 65);
            // Keeps only the shell: the west wall at x=-3, the thick east wall, the walls at z=±3,
            // the floor at y=63 and the ceiling at y=67, which enclose the listener.
            if ((x <= -3 || x >= 3 || Math.abs(z) == 3 || y == 63 || y == 67) && !doorway) {
                level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
            }
        }
        // Each client tick the openings' owner work measures the room; the playing loop is
        // evaluated again on its cadence until the doorway carries it.
        SoundPhysicsSoundPolicy.SoundContext context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                SoundInstanceResolver.resolve(sound), sound, sound.getSource(), false, false);
        // Stays empty until some auxiliary voice of this source gets gain, and then the loop ends.
        List<String> heard = List.of();
        // Runs up to 200 ticks, each doing the world tick, the client tick, the portal runtime and
        // then the sound update, in that order.
        for (int tick = 0; tick < 200 && heard.isEmpty(); tick++) {
            level.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            FinitePortalRuntime.tick();
            SoundPhysics.onSoundUpdate(source, generation, context, sound);
            // Collects the route classes of this source's auxiliary voices whose allocated gain is
            // above zero.
            heard = MultipathAudioRenderer.snapshot().parents().stream().filter(parent -> parent.parentSourceId() == source)
                    .flatMap(parent -> parent.auxiliaries().stream()).filter(voice -> voice.allocatedGain() > 0.0)
                    .map(MultipathAudioRenderer.AuxiliarySnapshot::routeClass).toList();
        }
        // The generation is released before the assert, so a failed assertion still leaves the
        // source untracked.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        // Exactly one audible auxiliary route is expected, and it is the aperture.
        assertEquals(List.of("aperture"), heard);
    }

    @Test
    void aLateCallForAReusedSourcesOldGenerationLeavesTheNewLoopTracked() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        int source = AL10.alGenSources();
        // The same id is destroyed and then created again, giving a new generation for the reused
        // source.
        long old = AudioSourceLifecycle.onSourceCreated(source);
        AudioSourceLifecycle.onSourceDestroyed(source, old);
        long reused = AudioSourceLifecycle.onSourceCreated(source);
        start(source, reused, thruster(level, 10));
        // The old channel's play hook comes late, with its own generation.
        CreatePropulsionThrusterAudio.afterAlSourcePlay(source, old);
        // A snapshot must still exist for the id, so the stale generation's call left the new loop
        // in place.
        assertNotNull(CreatePropulsionThrusterAudio.snapshotForSource(source));
        AudioSourceLifecycle.onSourceDestroyed(source, reused);
    }

    @Test
    void aMissingDirectResultIsReportedAsANotEvaluatedRoute() {
        // The two positions, ten blocks apart on x, are passed with null for every world, sound
        // and direct-result argument.
        PropellerObstructedPath.RouteResult route = CreatePropulsionThrusterPortalTransport.evaluate(null, null, null,
                null, new Vec3(10.5, 64.5, 0.5), new Vec3(0.5, 64.5, 0.5), 1.0D, 0L, null, false, null);
        assertEquals(PropellerObstructedPath.RouteClass.NOT_EVALUATED, route.routeClass());
    }

    /** Starts a full-thrust thruster loop at x on the given source. */
    private static SoundPhysics.EnvironmentParameters play(ClientLevel level, int source, int x) {
        // Each call opens a fresh generation for the source.
        return start(source, AudioSourceLifecycle.onSourceCreated(source), thruster(level, x));
    }

    private static ThrusterLoopSoundController.MovingThrusterSound thruster(ClientLevel level, int x) {
        // The thruster sits at y=64, level with the listener, with air as its block state.
        AbstractThrusterBlockEntity thruster = new AbstractThrusterBlockEntity(new BlockPos(x, 64, 0),
                Blocks.AIR.defaultBlockState());
        thruster.setLevel(level);
        // Redstone input 15 is the strongest signal, giving the full thrust these tests rely on.
        thruster.setRedstoneInput(15);
        return new ThrusterLoopSoundController.MovingThrusterSound(LOOP, thruster, false, 0, 0, 0, ignored -> {
        });
    }

    private static SoundPhysics.EnvironmentParameters start(int source, long generation,
                                                            ThrusterLoopSoundController.MovingThrusterSound sound) {
        // Captures the start as channel-bound in the BLOCKS category and hands it to onPlaySound,
        // which returns the parameters it applied to the source.
        SoundPhysics.EnvironmentParameters applied = SoundPhysics.onPlaySound(source, generation,
                new SoundStartOwnership.Resolution(SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound),
                        sound, SoundSource.BLOCKS, false), SoundStartOwnership.ResolutionPath.CHANNEL_BOUND));
        // A null result means the start was not handled, and it fails the test.
        assertTrue(applied != null);
        return applied;
    }
}
