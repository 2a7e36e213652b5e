/*
 * Drives route search, allocation and the OpenAL multipath renderer against a real audio library
 * in a hollow stone room. The room's inside runs from 0 to 4 on x and z and from 64 to 66 on y.
 * The source stands inside the room and the listener stands beyond the door in the z = 5 wall. The
 * tests check four things: an open door gives one aperture route, rendered as an extra source that
 * fades out and is deleted once the door closes; destroying the parent deletes its extras; a
 * library reload deletes its extras; and early reflections create extra sources. The level, the
 * library and a test-controlled clock are shared statics. openAudio initialises the library, then
 * EFX, then binds the executor; closeAudio destroys EFX, cleans up the library and then notifies
 * the coordinator.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;

import com.mojang.blaze3d.audio.Library;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A sound in a stone room whose only opening is a door on its south wall; the listener stands outside. */
class MultipathRoutesTest {
    private static final Vec3 SOURCE = new Vec3(2.5, 65.0, 2.5);
    private static final Vec3 LISTENER = new Vec3(4.5, 65.6, 9.5);
    /**
     * Lower half of the door in the south wall; setDoor also fills the block above it.
     */
    private static final BlockPos DOOR = new BlockPos(2, 64, 5);
    @TempDir
    static Path configFolder;
    private static final Library LIBRARY = new Library();
    private static ClientLevel level;
    /**
     * Starts at the current nanoTime and moves only when a test adds to it, so the renderer's
     * release timing is driven by the tests alone.
     */
    private static final AtomicLong CLOCK = new AtomicLong(System.nanoTime());

    @BeforeAll
    static void start() {
        SoundHooks.startMod(configFolder);
        // Installed before any rendering, so every fade the renderer times is measured on CLOCK.
        MultipathAudioRenderer.setClockForTests(CLOCK::get);
        openAudio();
        level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        // Only boundary cells, where a coordinate equals -1, 5, 63 or 67, become stone, which
        // leaves the inside as air.
        for (int x = -1; x <= 5; x++) for (int y = 63; y <= 67; y++) for (int z = -1; z <= 5; z++) {
            if (x == -1 || x == 5 || y == 63 || y == 67 || z == -1 || z == 5) {
                level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // The door starts open; any test that closes it reopens it afterwards.
        setDoor(true);
    }

    @AfterAll
    static void stop() {
        // As the second test checks, this call deletes route sources, and here it runs while the
        // OpenAL context still exists.
        SpraLifecycleCoordinator.beforeOrderlyLibraryCleanup("multipath test");
        closeAudio();
        Minecraft.getInstance().level = null;
        MultipathAudioRenderer.resetClockForTests();
    }

    @Test
    void aRouteThroughTheOpenDoorPlaysAsAnExtraSourceUntilTheDoorCloses() {
        int parent = playingSource();
        // The generation token ties later render and exit calls to this particular life of the
        // parent source id.
        long generation = AudioSourceLifecycle.onSourceCreated(parent);
        String group = "test:" + parent;

        MultipathEngine.RenderPlan plan = route(group);
        assertEquals(1, plan.routes().size());
        MultipathRouteSearch.Candidate route = plan.routes().getFirst().candidate();
        assertEquals(MultipathRouteSearch.RouteClass.APERTURE, route.routeClass());
        // The route arrives inside the door's block column: floor of its arrival x equals 2.
        assertEquals(DOOR.getX(), Math.floor(route.arrivalPosition().x));
        render(parent, generation, group, plan);

        MultipathAudioRenderer.AuxiliarySnapshot extra = auxiliaries(parent).getFirst();
        assertNotEquals(parent, extra.sourceId());
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(extra.sourceId(), AL10.AL_SOURCE_STATE));
        float[] x = new float[1], y = new float[1], z = new float[1];
        AL10.alGetSource3f(extra.sourceId(), AL10.AL_POSITION, x, y, z);
        // The extra source is placed at the route's arrival point, not at SOURCE.
        assertEquals(route.arrivalPosition().z, z[0], 1.0E-4);
        assertTrue(EfxResourceManager.instance().multipathFilterState(extra.sourceId()).isPresent());

        setDoor(false);
        assertTrue(route(group).routes().isEmpty());
        // The first render after closing starts the route's release; only after the one-second
        // clock jump does the next render remove it.
        render(parent, generation, group, route(group));
        // The route fades out over its release time before its source goes.
        CLOCK.addAndGet(1_000_000_000L);
        render(parent, generation, group, route(group));
        assertTrue(auxiliaries(parent).isEmpty());
        assertFalse(AL10.alIsSource(extra.sourceId()));
        // The door is reopened so that tests running later in any order still have a route.
        setDoor(true);
    }

    @Test
    void aDestroyedParentOrALostContextReleasesItsRouteSources() {
        int parent = playingSource();
        long generation = AudioSourceLifecycle.onSourceCreated(parent);
        render(parent, generation, "test:" + parent, route("test:" + parent));
        int extra = auxiliaries(parent).getFirst().sourceId();

        // A destroyed exit with the matching generation must delete that parent's extra sources at
        // once.
        SpraLifecycleCoordinator.onSourceExit(new SpraLifecycleCoordinator.SourceExitContext(parent, generation,
                AudioSourceLifecycle.ExitReason.DESTROYED));
        assertTrue(auxiliaries(parent).isEmpty());
        assertFalse(AL10.alIsSource(extra));

        int second = playingSource();
        long secondGeneration = AudioSourceLifecycle.onSourceCreated(second);
        render(second, secondGeneration, "test:" + second, route("test:" + second));
        assertEquals(1, auxiliaries(second).size());
        int secondExtra = auxiliaries(second).getFirst().sourceId();
        // The game's sound engine reloads: the library closes its context and opens a new one.
        SpraLifecycleCoordinator.beforeOrderlyLibraryCleanup("reload");
        assertTrue(auxiliaries(second).isEmpty());
        assertFalse(AL10.alIsSource(secondExtra));
        // The library is closed and reopened so that later tests have a working context again.
        closeAudio();
        openAudio();
    }

    @Test
    void earlyReflectionsOfASoundInTheRoomPlayAsExtraSources() {
        int parent = playingSource();
        long generation = AudioSourceLifecycle.onSourceCreated(parent);
        // Moves the listener into the room near the north wall, so the sound is heard through
        // reflections and not through the door.
        AL10.alListener3f(AL10.AL_POSITION, 3.5F, 65.6F, 1.5F);
        // A new slot is used, so the start is resolved from the supplied bell context in the
        // blocks category.
        SoundStartOwnership.Resolution start = new SoundStartOwnership.Slot().consumeOrFallback(() ->
                SoundPhysicsSoundPolicy.SoundContext.of(ResourceLocation.withDefaultNamespace("block.note_block.bell"),
                        SoundSource.BLOCKS));
        assertNotNull(SoundPhysics.onPlaySound(parent, generation, start));
        // Client ticks: each schedules the renderer's maintenance on the audio executor.
        for (int tick = 0; tick < 20 && MultipathAudioRenderer.earlySnapshot().actualSources() == 0; tick++) {
            CLOCK.addAndGet(50_000_000L);
            MultipathAudioRenderer.scheduleEarlyMaintenance();
        }
        assertTrue(MultipathAudioRenderer.earlySnapshot().actualSources() > 0);
    }

    private static void openAudio() {
        // Opens the library on its default device.
        LIBRARY.init(null, false);
        assertTrue(SoundPhysics.initEFX("multipath test"));
        // Work scheduled for the audio executor runs inline on the test thread, so its results can
        // be asserted straight after scheduling.
        OpenAlContextLifecycle.bindAudioExecutor(Runnable::run);
    }

    private static void closeAudio() {
        SoundPhysics.destroyEFX("multipath test");
        LIBRARY.cleanup();
        SpraLifecycleCoordinator.afterOrderlyLibraryCleanup("multipath test");
    }

    private static void setDoor(boolean open) {
        level.setBlock(DOOR, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, open), 3);
        level.setBlock(DOOR.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, open), 3);
        level.tick();
    }

    /** Searches the routes as the large emitters do and allocates them beside a weak direct path. */
    private static MultipathEngine.RenderPlan route(String group) {
        AcousticScene scene = AcousticScenes.selectScene(Minecraft.getInstance(),
                new AcousticSceneContext(1, SOURCE, LISTENER, SoundSource.BLOCKS, null, 0, 0.0)).scene();
        MultipathRouteSearch.Settings settings = new MultipathRouteSearch.Settings(16, 1024, 24, 2, 10, true, true,
                1, 1, 0.05, 1, 0.5, 1, 0.8);
        // A segment counts as clear only when the scene's ray cast misses. A clear segment returns
        // 1.0, true, 0 and a blocked one returns 0.0, false, 1, with no extra entries in either
        // case.
        MultipathRouteSearch.PathSampler sampler = (from, to) -> {
            boolean clear = scene.rayCast(from, to, null).localHit().getType() == HitResult.Type.MISS;
            return new MultipathRouteSearch.PathSample(clear ? 1.0 : 0.0, clear, clear ? 0 : 1, List.of());
        };
        // SOURCE is passed as the only emitter point.
        MultipathRouteSearch.Request search = new MultipathRouteSearch.Request(scene, SOURCE, LISTENER, List.of(SOURCE),
                false, false, true, settings, sampler);
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(new MultipathEngine.Request(
                MultipathEligibilityPolicy.eligible(group), search, scene.acousticVersion(),
                scene.acousticTopologyVersion(), SOURCE, LISTENER, level.getGameTime(), System.nanoTime(), 150));
        return MultipathEngine.allocate(evaluation, 0.2, 1.0, 0.0);
    }

    private static void render(int parent, long generation, String group, MultipathEngine.RenderPlan plan) {
        MultipathAudioRenderer.update(parent, generation, group, plan, SOURCE, LISTENER, 1.0F,
                new float[]{0.5F, 0.2F, 0.0F, 0.0F}, new float[]{0.8F, 0.6F, 1.0F, 1.0F}, SoundSource.BLOCKS, null);
    }

    private static List<MultipathAudioRenderer.AuxiliarySnapshot> auxiliaries(int parent) {
        // Gathers the auxiliaries of every snapshot parent whose id matches; the result is empty
        // when the parent has none.
        return MultipathAudioRenderer.snapshot().parents().stream().filter(state -> state.parentSourceId() == parent)
                .flatMap(state -> state.auxiliaries().stream()).toList();
    }

    /** What the game's channel does for a looping sound: a source with a buffer, playing. */
    private static int playingSource() {
        // 8820 bytes hold 4410 16-bit mono samples, which is 0.1 s at 44100 Hz.
        ByteBuffer pcm = BufferUtils.createByteBuffer(8820);
        for (int i = 0; i < 4410; i++) pcm.putShort((short) (Math.sin(i * 0.06) * 8000));
        // Flips the buffer so OpenAL reads it from the first sample.
        pcm.flip();
        int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, pcm, 44100);
        int source = AL10.alGenSources();
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        // Looping keeps the source playing for as long as a test needs it.
        AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_TRUE);
        AL10.alSource3f(source, AL10.AL_POSITION, (float) SOURCE.x, (float) SOURCE.y, (float) SOURCE.z);
        AL10.alSourcePlay(source);
        return source;
    }
}
