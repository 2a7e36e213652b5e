/*
 * Builds a hollow stone room, plays a looping OpenAL source inside it, and places the listener
 * outside a door in one wall. For the door open and then shut, it runs ten client ticks. Each tick
 * selects the level's acoustic scene, searches routes from source to listener with a binary ray
 * sampler, allocates a render plan, and hands the plan to the multipath renderer for that source.
 * After the ten ticks it prints the last plan's routes and the auxiliary OpenAL sources the
 * renderer holds for the parent source. The auxiliary sources are shown with their position, play
 * state, gain and filter profile. Teardown runs in reverse of setup: renderer, source, EFX,
 * library.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEligibilityPolicy;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;

import com.mojang.blaze3d.audio.Library;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

/**
 * Sound through openings: a sound plays in a stone room whose only opening is a door, the player
 * stands outside. Prints the routes found and the extra OpenAL sources played for them, with the
 * door open and then shut.
 */
final class OpeningsExample {
    /**
     * The source lies inside the room's air, which spans x and z from 0 to 4 and y from 64 to 66.
     */
    private static final Vec3 SOURCE = new Vec3(2.5, 65.0, 2.5);
    /**
     * The listener stands outside the z=5 wall, 4.5 blocks beyond it.
     */
    private static final Vec3 LISTENER = new Vec3(4.5, 65.6, 9.5);
    /**
     * The door sits in the z=5 wall, so it is the only gap on the line toward the listener. Its
     * upper block is DOOR.above().
     */
    private static final BlockPos DOOR = new BlockPos(2, 64, 5);

    private OpeningsExample() {
    }

    static void run() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        client.level = level;
        for (int x = -1; x <= 5; x++) for (int y = 63; y <= 67; y++) for (int z = -1; z <= 5; z++) {
            // Only cells on the outer faces of the 7 × 5 × 7 box become stone, which leaves a 5 ×
            // 3 × 5 air space inside.
            if (x == -1 || x == 5 || y == 63 || y == 67 || z == -1 || z == 5) {
                level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
            }
        }
        Library library = new Library();
        library.init(null, false);
        // EFX is set up after the library and destroyed before its cleanup. The same label is used
        // for both calls.
        SoundPhysics.initEFX("openings example");
        int sound = loopingSound();
        long generation = AudioSourceLifecycle.onSourceCreated(sound);
        System.out.println("Sound at " + SOURCE + " in a stone room, player outside at " + LISTENER + ":");
        // The same looping source and generation are used for both door states, so the renderer
        // keeps one parent across the change.
        for (boolean open : new boolean[]{true, false}) {
            // Both door blocks take the default door state with only OPEN changed, and they
            // replace the stone at y=64 and y=65 of the wall.
            level.setBlockAndUpdate(DOOR, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, open));
            level.setBlockAndUpdate(DOOR.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, open));
            // The tick loop always runs ten times, so plan is set before it is printed.
            MultipathEngine.RenderPlan plan = null;
            // A few client ticks: each searches the routes and hands them to the renderer.
            for (int tick = 0; tick < 10; tick++) {
                level.tick();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                // The group string passed to the search must equal the one given to the renderer,
                // so the two refer to the same sound.
                plan = routes(client, level, "example:" + sound);
                MultipathAudioRenderer.update(sound, generation, "example:" + sound, plan, SOURCE, LISTENER, 1.0F,
                        new float[]{0.5F, 0.2F, 0.0F, 0.0F}, new float[]{0.8F, 0.6F, 1.0F, 1.0F}, SoundSource.BLOCKS, null);
                // Sleeps 50 ms in real time between ticks, one game tick at 20 ticks per second.
                sleep();
            }
            // Only the plan from the last of the ten ticks is printed.
            System.out.println("  door " + (open ? "open" : "shut") + ": " + plan.routes().size() + " route(s)");
            for (MultipathEngine.RenderRoute route : plan.routes()) {
                System.out.println(String.format(Locale.ROOT, "    route %s %s, heard from %s, gain %.3f, cutoff %.3f",
                        route.candidate().stableId(), route.candidate().routeClass(),
                        route.candidate().arrivalPosition(), route.gain(), route.routeCutoff()));
            }
            // The renderer's snapshot covers all parents, so it is filtered to this source before
            // its auxiliaries are collected.
            List<MultipathAudioRenderer.AuxiliarySnapshot> extras = MultipathAudioRenderer.snapshot().parents().stream()
                    .filter(parent -> parent.parentSourceId() == sound)
                    .flatMap(parent -> parent.auxiliaries().stream()).toList();
            System.out.println("    extra OpenAL sources: " + extras.size());
            for (MultipathAudioRenderer.AuxiliarySnapshot extra : extras) {
                float[] x = new float[1], y = new float[1], z = new float[1];
                // The position is read back from OpenAL itself rather than from the snapshot.
                AL10.alGetSource3f(extra.sourceId(), AL10.AL_POSITION, x, y, z);
                System.out.println(String.format(Locale.ROOT,
                        "    source %d playing=%b at (%.2f, %.2f, %.2f), gain %.3f, filter %s",
                        extra.sourceId(), AL10.alGetSourcei(extra.sourceId(), AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING,
                        x[0], y[0], z[0], extra.smoothedGain(),
                        EfxResourceManager.instance().multipathFilterState(extra.sourceId())
                                .map(EfxResourceManager.MultipathFilterState::profile).orElse("none")));
            }
        }
        // The renderer's parent is destroyed before the source is deleted, so it can release its
        // auxiliary sources first.
        MultipathAudioRenderer.destroyParent(sound, generation, "example_end");
        AL10.alDeleteSources(sound);
        SoundPhysics.destroyEFX("openings example");
        library.cleanup();
    }

    /**
     * The route search as the large emitters run it: a ray sampler over the level's scene, in the
     * source-attached mode the mod searches a thruster's routes in.
     */
    private static MultipathEngine.RenderPlan routes(Minecraft client, ClientLevel level, String group) {
        // The scene is selected again on each call, so a change to the door is in the scene that
        // the search reads.
        AcousticScene scene = AcousticScenes.selectScene(client,
                new AcousticSceneContext(1, SOURCE, LISTENER, SoundSource.BLOCKS, null)).scene();
        MultipathRouteSearch.Settings settings = new MultipathRouteSearch.Settings(16, 1024, 24, 2, 10, true, true,
                1, 1, 0.05, 1, 0.5, 1, 0.8);
        // The sampler is all-or-nothing: a ray that misses gives 1.0, clear and 0, and any hit
        // gives 0.0, not clear and 1. Partial transmission through blocks never arises.
        MultipathRouteSearch.PathSampler sampler = (from, to) -> {
            boolean clear = scene.rayCast(from, to, null).localHit().getType() == HitResult.Type.MISS;
            return new MultipathRouteSearch.PathSample(clear ? 1.0 : 0.0, clear, clear ? 0 : 1, List.of());
        };
        // The request has one source point, SOURCE, and uses the source-attached aperture mode. It
        // passes the scene's acoustic and topology versions, so the evaluation is tied to the
        // scene state it was searched in.
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(new MultipathEngine.Request(
                MultipathEligibilityPolicy.eligible(group),
                new MultipathRouteSearch.Request(scene, SOURCE, LISTENER, List.of(SOURCE), false, false, true,
                        settings, sampler, List.of(), List.of(), false, MultipathRouteSearch.ApertureQualificationMode.SOURCE_ATTACHED, null),
                scene.acousticVersion(), scene.acousticTopologyVersion(), SOURCE, LISTENER, level.getGameTime(),
                System.nanoTime(), 150));
        return MultipathEngine.allocate(evaluation, 0.2, 1.0, 0.0);
    }

    /** What the game's channel does for a looping sound: a source with a buffer, playing. */
    private static int loopingSound() {
        // 8820 bytes hold 4410 mono 16-bit samples, 0.1 s at 44100 Hz. A step of 0.06 rad per
        // sample gives about 0.06 × 44100 / 2π ≈ 421 Hz at amplitude 8000.
        ByteBuffer pcm = BufferUtils.createByteBuffer(8820);
        for (int i = 0; i < 4410; i++) pcm.putShort((short) (Math.sin(i * 0.06) * 8000));
        // flip sets the limit to the 8820 bytes written and the position to 0, so alBufferData
        // reads the whole tone.
        pcm.flip();
        int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, pcm, 44100);
        int source = AL10.alGenSources();
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_TRUE);
        AL10.alSource3f(source, AL10.AL_POSITION, (float) SOURCE.x, (float) SOURCE.y, (float) SOURCE.z);
        // The listener is set here too, so OpenAL places the looping source and the listener at
        // the same points the route search uses.
        AL10.alListener3f(AL10.AL_POSITION, (float) LISTENER.x, (float) LISTENER.y, (float) LISTENER.z);
        AL10.alSourcePlay(source);
        return source;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
