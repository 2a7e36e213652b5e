/*
 * Propeller loop sounds run here through the same per-source entry points that a channel start, a
 * per-tick update and a channel end use, against a real OpenAL context whose EFX is set up once
 * for the class. Each test puts a fresh ClientLevel on the client and places stone or air. It runs
 * refresh so the acoustic world catches up, then starts a source through start or play and reads
 * the applied EnvironmentParameters or the AL max distance. Every source gets a generation from
 * AudioSourceLifecycle when it is created and must be destroyed with that same generation. Tests
 * that edit the override file, the far-terrain hooks or a config option put them back in finally
 * blocks, because that state is static and shared.
 */
package com.brivenia.soundphysics.propeller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.config.SpraConfigEditSession;
import com.brivenia.soundphysics.doppler.DopplerAudioPath;
import com.brivenia.soundphysics.integration.dh.DistantHorizonsAudioBridge;
import com.brivenia.soundphysics.integration.dh.NeoForgeDistantHorizonsClassLoader;
import com.brivenia.soundphysics.multipath.FinitePortalRuntime;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.mojang.blaze3d.audio.Library;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.DhApiTerrainRepo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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

/** A propeller loop near a listener, through the per-sound path a channel start takes. */
class PropellerLoopTest {
    @TempDir
    static Path configFolder;
    private static final Library LIBRARY = new Library();

    @BeforeAll
    static void start() {
        // CONFIG is static and outlives one test class, so if another class already started the
        // mod, this class reuses that config and its folder.
        if (SoundPhysicsMod.CONFIG == null) {
            SoundHooks.startMod(configFolder);
        }
        // The OpenAL library and a current context must exist before initEFX, which works on that
        // context.
        LIBRARY.init(null, false);
        OpenAlContextLifecycle.openCurrentContext("test", null);
        SoundPhysics.initEFX("test");
        // The listener sits at the centre of block (0, 64, 0), so a loop at (12.5, 64.5, 0.5) is
        // exactly 12 blocks away along x.
        AL10.alListener3f(AL10.AL_POSITION, 0.5F, 64.5F, 0.5F);
    }

    @AfterAll
    static void stop() {
        // EFX is torn down while the context still exists, before cleanup closes the library.
        SoundPhysics.destroyEFX("test");
        LIBRARY.cleanup();
    }

    @Test
    void wallOccludesLessWithAnOpeningAndRangeFollowsRpm() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        // Baseline with no blocks in the level: the unobstructed direct cutoff.
        float open = play(30.0).applied().directCutoff();
        for (int y = 58; y <= 71; y++) {
            // A 14 by 14 stone slab at x = 6, from y 58 to 71 and z -6 to 7, halfway between
            // listener x 0.5 and source x 12.5, crossing the straight line at (6, 64, 0).
            for (int z = -6; z <= 7; z++) level.setBlockAndUpdate(new BlockPos(6, y, z), Blocks.STONE.defaultBlockState());
        }
        // Without a client tick the acoustic path still sees the empty level and would report the
        // open value again.
        refresh(level);
        float walled = play(30.0).applied().directCutoff();
        // Two slits beside the straight line: only the rim of the disc is heard through them.
        for (int y = 58; y <= 71; y++) {
            // Only z = -1 and z = 1 are opened; column z = 0, which the straight line crosses,
            // stays stone.
            level.setBlockAndUpdate(new BlockPos(6, y, -1), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(6, y, 1), Blocks.AIR.defaultBlockState());
        }
        refresh(level);
        float opening = play(30.0).applied().directCutoff();
        // The opening must sit strictly between fully walled and fully open.
        assertTrue(walled < opening && opening < open, open + " " + walled + " " + opening);

        // 4 and 40 degrees per tick, both 12 blocks away with no wall in between apart from the
        // slitted slab, so only the rate differs.
        float slow = play(4.0).maxDistance();
        float fast = play(40.0).maxDistance();
        assertTrue(fast > slow, "faster propeller reaches further: " + slow + " vs " + fast);
    }

    @Test
    void aListenerIndoorsHearsAPropellerOutsideThroughTheDoorway() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        // The chunks around the player are loaded, as in the game.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) level.getChunk(x, z);
        // A stone room around the listener, with a doorway in the wall that faces the propeller.
        for (int x = -3; x <= 3; x++) for (int y = 63; y <= 67; y++) for (int z = -3; z <= 3; z++) {
            if (Math.abs(x) == 3 || Math.abs(z) == 3 || y == 63 || y == 67) {
                level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
            }
        }
        // The doorway is cut into the x = 3 wall at z = 2, two blocks tall, so it faces the
        // propeller at x 12.5 while the straight line at z 0.5 still hits stone.
        level.setBlockAndUpdate(new BlockPos(3, 64, 2), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(3, 65, 2), Blocks.AIR.defaultBlockState());
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        // Owner 44 keeps this loop out of the groups the other tests create.
        Loop loop = new Loop(30.0, new Vec3(12.5, 64.5, 0.5), 44L);
        start(source, generation, loop);
        // Each client tick the openings' owner work measures the room and the propeller's open sky;
        // the playing loop is evaluated again on its cadence until the doorway carries it.
        List<String> heard = List.of();
        // Runs for up to 1000 ticks and stops at the first tick on which any auxiliary voice of
        // this source has a gain above zero; heard then lists the route class of every such voice.
        for (int tick = 0; tick < 1000 && heard.isEmpty(); tick++) {
            refresh(level);
            FinitePortalRuntime.tick();
            update(source, generation, loop);
            heard = MultipathAudioRenderer.snapshot().parents().stream().filter(parent -> parent.parentSourceId() == source)
                    .flatMap(parent -> parent.auxiliaries().stream()).filter(voice -> voice.allocatedGain() > 0.0)
                    .map(MultipathAudioRenderer.AuxiliarySnapshot::routeClass).toList();
        }
        // The source is destroyed before the assertion, so it is freed even when the assertion
        // fails.
        destroy(source, generation);
        // Exactly one carrying route, and it must be the exterior aperture, not a second path or
        // the blocked direct line.
        assertEquals(List.of("exterior_aperture"), heard);
    }

    @Test
    void aPropellerOcclusionOverrideOpensTheWallToPropellers() throws Exception {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        for (int y = 58; y <= 71; y++) {
            for (int z = -6; z <= 7; z++) level.setBlockAndUpdate(new BlockPos(6, y, z), Blocks.STONE.defaultBlockState());
        }
        refresh(level);
        // Occlusion with the plain wall, before any override.
        float walled = play(30.0).applied().directCutoff();
        Path file = SoundPhysicsMod.PROPELLER_OCCLUSION_OVERRIDE_CONFIG.file();
        String shipped = Files.readString(file);
        // Appends a properties-format line with the colon escaped, giving stone an override of 0.0
        // for propellers.
        Files.writeString(file, shipped + "minecraft\\:stone=0.0\n");
        SoundPhysicsMod.PROPELLER_OCCLUSION_OVERRIDE_CONFIG.reload();
        try {
            refresh(level);
            float overridden = play(30.0).applied().directCutoff();
            assertTrue(overridden > walled, walled + " " + overridden);
        } finally {
            // Writes back the shipped text and reloads it, so later tests see the shipped
            // overrides.
            Files.writeString(file, shipped);
            SoundPhysicsMod.PROPELLER_OCCLUSION_OVERRIDE_CONFIG.reload();
        }
    }

    @Test
    void aFarPropellerBehindTerrainOnlyTheFarTerrainModKnowsIsDimmed() throws InterruptedException {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        // 200 blocks out along x, far past the loaded ClientLevel blocks, which stay empty.
        Loop loop = new Loop(30.0, new Vec3(200.5, 64.5, 0.5), 45L);
        // Measured before any terrain repo is installed, so this is the unhidden value.
        float clear = start(source, generation, loop).directCutoff();
        DhApiTerrainRepo terrain = new DhApiTerrainRepo();
        // A ridge at x = 100, from z -20 to 20, with column height 90, above both ends at y 64.5;
        // it exists only in the far-terrain repo.
        for (int z = -20; z <= 20; z++) terrain.setColumnHeight(100, z, 90);
        DhApi.Delayed.terrainRepo = terrain;
        DistantHorizonsAudioBridge.installPlatformClassLoaderResolver(DhApi.class::getClassLoader);
        try {
            // The far-terrain answer comes back a few ticks later, and the next evaluation applies it;
            // a loaded machine gets up to 5 s.
            float hidden = clear;
            // Each pass restarts the same source, which re-evaluates it; 1000 passes with a 5 ms
            // sleep give the asynchronous answer up to about 5 seconds.
            for (int tick = 0; tick < 1000 && hidden >= clear; tick++) {
                refresh(level);
                Thread.sleep(5);
                hidden = start(source, generation, loop).directCutoff();
            }
            assertTrue(hidden < clear, clear + " " + hidden);
        } finally {
            // Clears the repo, drops the bridge's level state and reinstalls the NeoForge class
            // loader resolver, so later tests see no far terrain.
            DhApi.Delayed.terrainRepo = null;
            DistantHorizonsAudioBridge.onLevelUnload();
            NeoForgeDistantHorizonsClassLoader.install();
            destroy(source, generation);
        }
    }

    @Test
    void siblingLoopsOfOneShipShareOneGroupEvaluationAndADestroyedSourceLeavesTheGroup() {
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD);
        int first = AL10.alGenSources();
        int second = AL10.alGenSources();
        long firstGeneration = AudioSourceLifecycle.onSourceCreated(first);
        long secondGeneration = AudioSourceLifecycle.onSourceCreated(second);
        // Two loops of one ship (one owner) start in one tick; the group's evaluation lists both,
        // and the group's next request in that tick reuses it instead of evaluating again.
        PropellerGroupControlEpoch.Stats before = PropellerGroupControlEpoch.statsForTests();
        // Both loops share owner 42 and sit 4 blocks apart along z, which makes them one group.
        start(first, firstGeneration, new Loop(30.0, new Vec3(12.5, 64.5, 0.5), 42L));
        start(second, secondGeneration, new Loop(30.0, new Vec3(12.5, 64.5, 4.5), 42L));
        PropellerGroupControlEpoch.Stats published = PropellerGroupControlEpoch.statsForTests();
        // A second request from the same source in the same tick, after the epoch was published.
        start(second, secondGeneration, new Loop(30.0, new Vec3(12.5, 64.5, 4.5), 42L));
        // The epoch's transport control, which sets the direct level, was published without a
        // failure and is taken again by the next request.
        PropellerGroupControlEpoch.Stats reused = PropellerGroupControlEpoch.statsForTests();
        // Between published and reused: no new transport publication and exactly one more reuse;
        // failures are compared against before, so the whole sequence may add none.
        assertEquals(List.of(published.transportPublications(), published.transportReuses() + 1,
                before.transportPublicationFailures()), List.of(reused.transportPublications(),
                reused.transportReuses(), reused.transportPublicationFailures()));
        // Membership is listed in the order the sources started.
        assertEquals(List.of(first, second), PropellerLoopIdentity.snapshotFor(first).memberSourceIds());
        assertEquals(published.epochsPublished(), PropellerGroupControlEpoch.statsForTests().epochsPublished());

        // Destroying with its generation removes the first source from the group but leaves the
        // second in it.
        destroy(first, firstGeneration);
        assertEquals(List.of(second), PropellerLoopIdentity.snapshotFor(second).memberSourceIds());
        start(second, secondGeneration, new Loop(30.0, new Vec3(12.5, 64.5, 4.5), 42L));
        // The next start after membership changed publishes exactly one more epoch.
        assertEquals(published.epochsPublished() + 1, PropellerGroupControlEpoch.statsForTests().epochsPublished());
        destroy(second, secondGeneration);
    }

    @Test
    void switchingLongRangeOffGivesTheSourceItsOwnAttenuationBack() throws Exception {
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD);
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        // The source's own range, which long range raises and must later give back.
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, 16.0F);
        // Runnable::run runs the Doppler path's work at once on the calling thread.
        DopplerAudioPath.bind(source, generation, Runnable::run);
        start(source, generation, new Loop(30.0, new Vec3(12.5, 64.5, 0.5), 43L));
        // Long range has raised the range above the source's own 16.
        assertTrue(AL10.alGetSourcef(source, AL10.AL_MAX_DISTANCE) > 16.0F);
        SpraConfigEditSession edit = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        try {
            edit.setText("propeller_long_range_enabled", "false");
            edit.apply();
            // The config reload alone is not checked; tickMaintenance must run before the range is
            // read back.
            PropellerLongRangeAudio.onConfigReload();
            PropellerLongRangeAudio.tickMaintenance();
            assertEquals(16.0F, AL10.alGetSourcef(source, AL10.AL_MAX_DISTANCE));
        } finally {
            // Puts the option back on for the rest of the run, even when an assertion above fails.
            edit.setText("propeller_long_range_enabled", "true");
            edit.apply();
            destroy(source, generation);
        }
    }

    private static SoundPhysics.EnvironmentParameters start(int source, long generation, Loop sound) {
        // The resolution is marked CHANNEL_BOUND, as a channel start marks it; the assertion below
        // means callers always get non-null parameters.
        SoundPhysics.EnvironmentParameters applied = SoundPhysics.onPlaySound(source, generation,
                new SoundStartOwnership.Resolution(SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound),
                        sound, SoundSource.BLOCKS, false), SoundStartOwnership.ResolutionPath.CHANNEL_BOUND));
        assertTrue(applied != null);
        return applied;
    }

    /** What the sound engine hook does for a playing propeller loop each tick. */
    private static void update(int source, long generation, Loop sound) {
        SoundPhysicsSoundPolicy.SoundContext context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                SoundInstanceResolver.resolve(sound), sound, sound.getSource(), false, false);
        // The large-emitter occlusion state is updated before the general per-sound update runs
        // for the same context.
        PropellerLargeEmitterOcclusion.updateSource(source, generation, sound, context);
        SoundPhysics.onSoundUpdate(source, generation, context, sound);
    }

    /** A client tick: the world the acoustic path reads catches up with the level. */
    private static void refresh(ClientLevel level) {
        // The level tick runs first, then the post-tick event, so bus listeners such as the
        // openings' owner work see the updated level.
        level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private record Started(SoundPhysics.EnvironmentParameters applied, float maxDistance) {
    }

    /** Starts a propeller loop at the given rpm (degrees per tick) 12 blocks from the listener. */
    private static Started play(double degreesPerTick) {
        // Uses the default owner 7, so every play call joins that owner's group.
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        SoundPhysics.EnvironmentParameters applied = start(source, generation, new Loop(degreesPerTick, new Vec3(12.5, 64.5, 0.5)));
        // Read before destroy, while the AL source still exists.
        float range = AL10.alGetSourcef(source, AL10.AL_MAX_DISTANCE);
        destroy(source, generation);
        return new Started(applied, range);
    }

    /** The channel ends: the source leaves every propeller state and is deleted. */
    private static void destroy(int source, long generation) {
        // Lifecycle state is cleared with the generation from onSourceCreated, and only then is
        // the AL name deleted.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        AL10.alDeleteSources(source);
    }

    /** Aeronautics' small propeller loop, a 3-block disc facing the listener. */
    private static final class Loop extends AbstractTickableSoundInstance implements PhysicalPropellerEmitterSound {
        /**
         * Passed unchanged as the rotation rate in the metadata below.
         */
        private final double degreesPerTick;

        /**
         * Loops with the same owner form one group; the two-argument constructor uses 7.
         */
        private final long owner;

        private Loop(double degreesPerTick, Vec3 at) {
            this(degreesPerTick, at, 7L);
        }

        private Loop(double degreesPerTick, Vec3 at, long owner) {
            // The sound is seeded with 1 so each instance is built the same way; it is looping and
            // placed at the given point.
            super(SoundEvent.createVariableRangeEvent(SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL),
                    SoundSource.BLOCKS, RandomSource.create(1L));
            this.degreesPerTick = degreesPerTick;
            this.owner = owner;
            this.looping = true;
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
        }

        /**
         * Empty, so the loop keeps the position it was built with.
         */
        @Override
        public void tick() {
        }

        @Override
        public Metadata spra$physicalPropellerMetadata() {
            // The disc axis is +x, the line toward the listener at lower x, with a 3-block
            // diameter; the rate and owner come from the fields.
            return new Metadata(new Vec3(1.0, 0.0, 0.0), 3.0, 8, degreesPerTick, owner);
        }
    }
}
