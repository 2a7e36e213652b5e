package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.multipath.FinitePortalRuntime;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propeller.PhysicalPropellerEmitterSound;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.SignalNativeControl;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.integration.createpropulsion.CreatePropulsionCompatibility;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.thruster.ThrusterSignalBridge;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.ManagedDirectSoundPolicy;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A Sable ship near the player, with the integration started the way the mod starts it. */
public class SableShipTest {
    /**
     * Chunk to block coordinate (× 16): the first block of the plot grid. Every ship's plot is
     * laid out around P.
     */
    static final int P = Sable.PLOT_GRID_MIN_CHUNK << 4;
    public static final Block SAIL = new Sail();
    static final ResourceLocation THRUSTER_LOOP = ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster_loop");

    @TempDir
    static Path configFolder;

    private ClientLevel level;

    @BeforeAll
    static void start() {
        // A fresh config with its defaults, whatever other tests left behind.
        SoundHooks.startMod(configFolder);
        // The events are registered before the reload, so the reload builds the engine's sounds
        // with them.
        Minecraft.getInstance().getSoundManager().registerEvent(event(ManagedDirectSoundPolicy.WINDRUSH_EVENT));
        Minecraft.getInstance().getSoundManager().registerEvent(event(THRUSTER_LOOP));
        Minecraft.getInstance().getSoundManager().registerEvent(event(SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL));
        Minecraft.getInstance().getSoundManager().reload();
        // The context is registered before EFX is set up on it, and the integration starts last,
        // as the mod orders it.
        OpenAlContextLifecycle.openCurrentContext("test", null);
        SoundPhysics.initEFX("test");
        SableAcousticIntegration.init();
    }

    @AfterAll
    static void stop() {
        // Teardown runs in reverse order, and it clears the shared Minecraft level and player for
        // other test classes.
        CreatePropulsionThrusterAudio.disableCompatibility("test");
        SableAcousticIntegration.resetForTests();
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
    }

    @BeforeEach
    void world() {
        level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        LocalPlayer player = new LocalPlayer(level);
        // 1.62 below 64.5 puts the eyes at 64.5, the listener height the tests use.
        player.setPos(0.5, 64.5 - 1.62, 0.5);
        Minecraft.getInstance().player = player;
    }

    @Test
    void shipBlocksAreAnAcousticSpaceThatMovesWithTheShip() {
        Ship ship = new Ship(level, new BoundingBox3i(P - 2, 62, P - 2, P + 2, 66, P + 2));
        for (int y = 62; y <= 66; y++) for (int z = P - 2; z <= P + 2; z++) ship.block(P, y, z, Blocks.STONE.defaultBlockState());
        Vec3 listener = new Vec3(0.5, 64.5, 0.5);
        Vec3 source = new Vec3(20.5, 64.5, 0.5);
        // The pose's rotation point is the centre of plot block (P, 64, P), so moving it to (10.5,
        // 64.5, 0.5) puts the wall's plot x P at world x 10 to 11.
        ship.moveTo(new Vec3(10.5, 64.5, 0.5));
        tick(ship, new Vec3(10.5, 64.5, 0.5));

        AcousticRayHit hit = cast(listener, source);
        assertEquals("sable:" + ship.body.getUniqueId(), hit.space().acousticId());
        assertEquals(10.0, hit.worldLocation().x, 1.0E-6);
        // A ship at rest keeps its version, so geometry caches keyed by it stay valid.
        long version = scene(listener, source).acousticVersion();
        tick(ship, new Vec3(10.5, 64.5, 0.5));
        assertEquals(version, scene(listener, source).acousticVersion());

        tick(ship, new Vec3(10.5, 64.5, 30.5));
        assertTrue(scene(listener, source).acousticVersion() > version);
        assertEquals(AcousticScenes.ROOT_SPACE, cast(listener, source).space().acousticId());
    }

    @Test
    void sailWindrushFollowsTheShipsSpeed() {
        Ship ship = new Ship(level, new BoundingBox3i(P - 2, 62, P - 2, P + 2, 66, P + 2));
        for (int y = 63; y <= 66; y++) for (int z = P - 2; z <= P + 1; z++) ship.block(P, y, z, SAIL.defaultBlockState());
        Vec3 at = new Vec3(6.5, 64.5, -60.5);
        // 0.5 blocks a tick is 10 blocks a second, and 1.5 is 30. The 120 ticks held in place
        // afterwards let the gain fall to 0.
        for (int i = 0; i < 40; i++) tick(ship, at = at.add(0.0, 0.0, 0.5));
        double slow = windrushGain();
        for (int i = 0; i < 40; i++) tick(ship, at = at.add(0.0, 0.0, 1.5));
        double fast = windrushGain();
        assertTrue(slow > 0.0 && fast > slow, slow + " " + fast);
        assertTrue(String.join("\n", SableWindrushClient.diagnostics()).contains("audible=1"), String.join("\n", SableWindrushClient.diagnostics()));
        for (int i = 0; i < 120; i++) tick(ship, at);
        assertEquals(0.0, windrushGain(), 1.0E-3);
    }

    @Test
    void aSupersonicPassIsDetectedAsABoom() {
        Ship ship = new Ship(level, new BoundingBox3i(P - 2, 62, P - 2, P + 2, 66, P + 2));
        for (int x = P - 2; x <= P + 2; x++) ship.block(x, 64, P, Blocks.STONE.defaultBlockState());
        long before = booms();
        Vec3 at = new Vec3(-400.5, 100.5, 40.5);
        // 500 blocks a second, about Mach 1.5, passing 40 blocks beside the player.
        for (int i = 0; i < 120; i++) tick(ship, at = at.add(25.0, 0.0, 0.0));
        assertTrue(booms() > before, SablePropellerPropagationClient.diagnosticsSummaryText());
    }

    private static long booms() {
        Matcher booms = Pattern.compile("boomArrivals=(\\d+)").matcher(SablePropellerPropagationClient.diagnosticsSummaryText());
        // 0 when the summary has no boomArrivals counter yet.
        return booms.find() ? Long.parseLong(booms.group(1)) : 0L;
    }

    @Test
    void aPlayingPropellerLoopBehindADoorwayGainsItsRouteWhileAShipFlies() {
        Ship ship = new Ship(level, new BoundingBox3i(P - 2, 62, P - 2, P + 2, 66, P + 2));
        // The chunks around the player are loaded; a stone room around the listener, with a doorway.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) level.getChunk(x, z);
        // Walls at |x| = 3 and |z| = 3, a floor at 63 and a ceiling at 67, with a 2-block-high
        // doorway at x 3, z 2 in the +X wall.
        for (int x = -3; x <= 3; x++) for (int y = 63; y <= 67; y++) for (int z = -3; z <= 3; z++) {
            boolean doorway = x == 3 && z == 2 && (y == 64 || y == 65);
            if ((Math.abs(x) == 3 || Math.abs(z) == 3 || y == 63 || y == 67) && !doorway) ship.block(x, y, z, Blocks.STONE.defaultBlockState());
        }
        AL10.alListener3f(AL10.AL_POSITION, 0.5F, 64.5F, 0.5F);
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        // The loop is outside the room on the doorway's side.
        Loop loop = new Loop(new Vec3(12.5, 64.5, 0.5));
        Vec3 at = new Vec3(-300.5, 70.5, 40.5);
        tick(ship, at);
        SoundPhysics.onPlaySound(source, generation, new SoundStartOwnership.Resolution(SoundStartOwnership.capture(
                SoundInstanceResolver.resolve(loop), loop, SoundSource.BLOCKS, false), SoundStartOwnership.ResolutionPath.CHANNEL_BOUND));
        // Each tick the ship moves on, the openings' owner work runs and the sound engine hook updates the loop.
        List<String> heard = List.of();
        // Runs until some auxiliary voice of this source has a positive gain, for at most 1000
        // ticks.
        for (int tick = 0; tick < 1000 && heard.isEmpty(); tick++) {
            tick(ship, at = at.add(1.0, 0.0, 0.0));
            FinitePortalRuntime.tick();
            var context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(SoundInstanceResolver.resolve(loop), loop,
                    loop.getSource(), false, false);
            PropellerLargeEmitterOcclusion.updateSource(source, generation, loop, context);
            SoundPhysics.onSoundUpdate(source, generation, context, loop);
            heard = MultipathAudioRenderer.snapshot().parents().stream().filter(parent -> parent.parentSourceId() == source)
                    .flatMap(parent -> parent.auxiliaries().stream()).filter(voice -> voice.allocatedGain() > 0.0)
                    .map(MultipathAudioRenderer.AuxiliarySnapshot::routeClass).toList();
        }
        // Released before the assertion, so a failure does not leave the source allocated.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        AL10.alDeleteSources(source);
        assertEquals(List.of("exterior_aperture"), heard, FinitePortalRuntime.diagnostics().toString());
    }

    @Test
    void aShipsThrusterLoopBecomesALongRangeVoice() {
        // The mod is listed before init(), which checks the mod list.
        ModList.get().add(new ModContainer("createpropulsion", "1.1.5"));
        CreatePropulsionCompatibility.init();
        Ship ship = new Ship(level, new BoundingBox3i(P - 2, 62, P - 2, P + 2, 66, P + 2));
        AbstractThrusterBlockEntity thruster = new AbstractThrusterBlockEntity(new BlockPos(P, 64, P), Blocks.AIR.defaultBlockState());
        thruster.setLevel(level);
        thruster.setRedstoneInput(15);
        Vec3 at = new Vec3(-40.5, 70.5, 20.5);
        tick(ship, at);
        // What the thruster mixins do: the producer is marked at the head of its sound tick, the
        // loop reports its birth when constructed.
        ThrusterSignalBridge.producer(thruster);
        var loop = new ThrusterLoopSoundController.MovingThrusterSound(SoundEvent.createVariableRangeEvent(THRUSTER_LOOP),
                thruster, false, -1, 0, 0, ignored -> {
        });
        ThrusterSignalBridge.created(loop, thruster, -1, 0, 0);
        Minecraft.getInstance().getSoundManager().play(loop);
        List<Played> played = new java.util.ArrayList<>();
        // Channels already playing are marked as seen, so soundHooks starts only the loop and the
        // proxies started after it, each once.
        java.util.Set<Object> seen = new java.util.HashSet<>(SoundHooks.engineChannels().keySet());
        seen.remove(loop);
        // At the game's pace, until the thruster's view is there and a proxy plays a buffer: the
        // signal preparation is given its time, for at most 30 s on a loaded machine.
        long deadline = System.nanoTime() + 30_000_000_000L;
        do {
            tick(ship, at = at.add(1.0, 0.0, 0.0));
            ThrusterSignalBridge.producer(thruster);
            soundHooks(seen, loop, played);
            // 50 ms is one game tick.
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
        } while (!(ThrusterSignalBridge.view(loop) != null && played.getLast().sound() instanceof ManagedPropagatedLoopSound
                && AL10.alGetSourcei(played.getLast().source(), AL10.AL_BUFFER) != 0) && System.nanoTime() < deadline);
        var view = ThrusterSignalBridge.view(loop);
        assertTrue(view != null, ThrusterSignalBridge.status());
        assertEquals(LongRangeEmitterFamily.CREATE_PROPULSION_THRUSTER, view.metadata().family());
        // The voice moves with the ship: 20 blocks a second along x.
        assertEquals(20.0, view.motion().velocity().x, 1.0E-6);
        // Its prepared signal, decoded from the one-second 48 kHz file, plays on the newest proxy.
        int buffer = AL10.alGetSourcei(played.getLast().source(), AL10.AL_BUFFER);
        // 96 000 bytes: 48 000 frames of 2 bytes each.
        assertEquals(48_000 * 2, AL10.alGetBufferi(buffer, AL10.AL_SIZE), ThrusterSignalBridge.status());
    }

    @Test
    void aShipsPropellerLoopIsTakenOverByAPropagatedProxy() {
        Ship ship = new Ship(level, new BoundingBox3i(P - 2, 62, P - 2, P + 2, 66, P + 2));
        Vec3 at = new Vec3(-150.5, 70.5, 40.5);
        tick(ship, at);
        // The delegate ties the loop, placed on a plot block, to the ship's body.
        MovingSoundInstanceDelegate sound = new MovingSoundInstanceDelegate(new Loop(new Vec3(P + 0.5, 64.5, P + 0.5)), ship.body);
        Minecraft.getInstance().getSoundManager().play(sound);
        // What the buffer hook does when the engine loads the loop's file: its PCM is retained.
        java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocateDirect(44_100 * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 44_100; i++) pcm.putShort((short) (8000 * Math.sin(i * 2.0 * Math.PI * 110.0 / 44_100.0)));
        // flip() makes the buffer readable from 0 to the written length.
        pcm.flip();
        StaticSignalResources.capture(sound.getSound(), pcm,
                new javax.sound.sampled.AudioFormat(44_100.0F, 16, 1, true, false));
        List<Played> played = new java.util.ArrayList<>();
        java.util.Set<Object> seen = new java.util.HashSet<>(SoundHooks.engineChannels().keySet());
        seen.remove(sound);
        // Starts the native loop before the flight.
        soundHooks(seen, sound, played);
        float approaching = 0.0F;
        // 5 blocks a tick is 100 blocks a second. From x -150.5 the ship passes x 0 at about tick
        // 30, so both the approach and the recession are heard.
        for (int i = 0; i < 60; i++) {
            paced(ship, at = at.add(5.0, 0.0, 0.0), sound, seen, played);
            approaching = Math.max(approaching, AL10.alGetSourcef(played.getLast().source(), AL10.AL_PITCH));
        }
        String taken = SablePropellerPropagationClient.diagnosticsSummaryText();
        // The ship flies on until the receding pitch has been applied, for at most 2 s more.
        for (int i = 0; i < 40 && !(AL10.alGetSourcef(played.getLast().source(), AL10.AL_PITCH) < 1.0F); i++) {
            paced(ship, at = at.add(5.0, 0.0, 0.0), sound, seen, played);
        }
        // One voice on the ship, its motion exact from the ship's poses; the native loop is under
        // the client's gain control and a proxy is bound, its signal attached and playing.
        for (String expected : new String[]{"voices=1/64", "exactOwners=1", "exactFrames=60", "nativeSuppressed=1",
                "proxyRequested=1", "proxyBound=1", "proxyBufferReady=1", "proxyPlayCommitted=1"}) {
            assertTrue(taken.contains(expected), expected + " in " + taken);
        }
        // The proxy's signal control steers its source: pitch up while the ship (100 blocks a second)
        // approaches, down once it has passed, heard from where the ship was when the sound left it.
        Played proxy = played.getLast();
        assertTrue(proxy.sound() instanceof ManagedPropagatedLoopSound && SignalNativeControl.owns(proxy.source(), proxy.generation()));
        float receding = AL10.alGetSourcef(proxy.source(), AL10.AL_PITCH);
        assertTrue(approaching > 1.1F && receding < 1.0F, approaching + " " + receding);
        float[] heard = new float[3];
        AL10.alGetSourcefv(proxy.source(), AL10.AL_POSITION, heard);
        // At least 30 blocks behind the ship's current x: the position is where the sound was
        // emitted, not where the ship is now.
        assertTrue(heard[0] < at.x - 30.0, heard[0] + " behind " + at.x);
    }

    record Played(SoundInstance sound, int source, long generation) {
    }

    /**
     * One tick of the flight with its sound hooks. The signal is steered on the audio clock, which
     * reads wall time: the tick ends 50 ms after it began, at the game's pace, however long its own
     * work took, so a loaded machine does not read as a slowed game clock.
     */
    private void paced(Ship ship, Vec3 at, MovingSoundInstanceDelegate sound, java.util.Set<Object> seen, List<Played> played) {
        // The due time is taken before the tick's work, so the work counts against the 50 ms.
        long due = System.nanoTime() + 50_000_000L;
        tick(ship, at);
        sound.tick();
        soundHooks(seen, sound, played);
        // parkNanos may return early, so the clock is checked again until the due time.
        for (long now; (now = System.nanoTime()) < due; ) java.util.concurrent.locks.LockSupport.parkNanos(due - now);
    }

    /**
     * What the sound mixins do for the loop and each proxy the engine has started since: the
     * channel's source gets its generation, the sound is bound to it, its buffer prepared and
     * attached and the source plays; then due signal maintenance runs as the executor hook runs it.
     * The engine's private fields are read the way the accessor mixins read them.
     */
    private static void soundHooks(java.util.Set<Object> seen, SoundInstance loop, List<Played> played) {
        for (var entry : Map.copyOf(SoundHooks.engineChannels()).entrySet()) {
            // Only the given loop and proxies are handled, and seen.add keeps each to a single
            // start.
            if (!(entry.getKey() instanceof SoundInstance sound) || sound != loop && !(sound instanceof ManagedPropagatedLoopSound)
                    || !seen.add(sound)) continue;
            // The sound's variant is selected by now: a thruster phase learns which one plays.
            ThrusterSignalBridge.selected(sound);
            CompletableFuture<Played> started = new CompletableFuture<>();
            ((ChannelAccess.ChannelHandle) entry.getValue()).execute(channel -> {
                int source = SoundHooks.sourceOf(channel);
                // The channel is stopped before its buffer is replaced, so the buffer is attached
                // to a source that is not playing.
                long generation = AudioSourceLifecycle.onSourceCreated(source);
                channel.stop();
                SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
                ManagedPropagatedLoopSound proxy = sound instanceof ManagedPropagatedLoopSound p ? p : null;
                // Order follows the proxy's playback states: bound, then buffer attached, then
                // play committed. The summary counts each of these.
                if (proxy != null) {
                    proxy.spra$sourcePlayback().bind(source, generation, proxy.getSound().getLocation());
                    proxy.signalControl().bind(source, generation);
                }
                PropellerPropagationBridge.onSourceBound(sound, resolved, source, generation);
                ThrusterSignalBridge.bound(sound, source, generation);
                SoundBuffer buffer = StaticSignalResources.prepare(sound,
                        new SoundBufferLibrary().getCompleteBuffer(sound.getSound().getPath())).join();
                channel.attachStaticBuffer(buffer);
                // AL_BUFFER reads 0 when no buffer is attached.
                int attached = AL10.alGetSourcei(source, AL10.AL_BUFFER);
                if (proxy != null) proxy.spra$sourcePlayback().bufferAttached(source, generation,
                        attached != 0 && proxy.signalControl().attached(buffer, attached));
                SoundPhysics.onPlaySound(source, generation, new SoundStartOwnership.Resolution(SoundStartOwnership.capture(
                        resolved, sound, sound.getSource(), false), SoundStartOwnership.ResolutionPath.CHANNEL_BOUND));
                channel.play();
                if (proxy != null) proxy.spra$sourcePlayback().playCommitted(source, generation,
                        AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING);
                started.complete(new Played(sound, source, generation));
            });
            // Waits for the channel command, so played keeps start order and getLast() is the
            // newest voice.
            played.add(started.join());
        }
        // Maintenance is driven by wall time, the audio clock the signal is steered on.
        SignalNativeControl.maintainDue(System.nanoTime());
    }


    @Test
    void aPropellerOnAShipGetsDopplerFromTheShipsExactMotion() {
        Ship ship = new Ship(level, new BoundingBox3i(P - 2, 62, P - 2, P + 2, 66, P + 2));
        Vec3 at = new Vec3(-100.5, 64.5, 0.5);
        // Five ticks at 1 block a tick give the ship a motion history from its poses.
        for (int i = 0; i < 5; i++) tick(ship, at = at.add(1.0, 0.0, 0.0));
        // The propeller's first Doppler update: position differences alone would know no motion yet.
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        AL10.alListener3f(AL10.AL_POSITION, 0.5F, 64.5F, 0.5F);
        AL10.alSource3f(source, AL10.AL_POSITION, (float) at.x, (float) at.y, (float) at.z);
        // Pitch is reset to 1.0, so any change comes from the Doppler update.
        AL10.alSourcef(source, AL10.AL_PITCH, 1.0F);
        DopplerEngine.update(source, generation, new Loop(at), 1.0F, level.getGameTime(), System.nanoTime());
        float pitch = AL10.alGetSourcef(source, AL10.AL_PITCH);
        DopplerEngine.SourceSnapshot doppler = DopplerEngine.snapshot(256, java.util.Set.of()).sources().stream()
                .filter(value -> value.sourceId() == source).findFirst().orElseThrow();
        // Released before the assertions, so a failure does not leave the source allocated.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        AL10.alDeleteSources(source);
        // The ship flies 20 blocks a second straight at the listener.
        assertEquals("sable:" + ship.body.getUniqueId(), doppler.velocitySource());
        // From x -95.5 at 1 block a tick the ship moves +x, towards the listener at x 0.5.
        assertEquals(20.0, doppler.velocity().x(), 1.0E-6);
        assertTrue(pitch > 1.05F, "pitch " + pitch);
    }

    /** Aeronautics' small propeller loop on a block of the ship's plot. */
    static final class Loop extends AbstractTickableSoundInstance implements PhysicalPropellerEmitterSound {
        Loop(Vec3 at) {
            super(SoundEvent.createVariableRangeEvent(SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL),
                    SoundSource.BLOCKS, RandomSource.create(1L));
            looping = true;
            x = at.x;
            y = at.y;
            z = at.z;
        }

        @Override
        public void tick() {
        }

        @Override
        public Metadata spra$physicalPropellerMetadata() {
            return new Metadata(new Vec3(0.0, 1.0, 0.0), 3.0, 8, 30.0, 7L);
        }
    }

    private AcousticRayHit cast(Vec3 listener, Vec3 source) {
        return scene(listener, source).rayCast(listener, source, null);
    }

    private static AcousticScene scene(Vec3 listener, Vec3 source) {
        return AcousticScenes.selectScene(Minecraft.getInstance(),
                new AcousticSceneContext(1, source, listener, SoundSource.BLOCKS, null, 0, 0.0)).scene();
    }

    private static double windrushGain() {
        // Reads the number after the slash in " gain=a/b"; 0.0 when no gain is reported.
        Matcher gain = Pattern.compile(" gain=[0-9.]+/([0-9.]+)").matcher(String.join("\n", SableWindrushClient.diagnostics()));
        return gain.find() ? Double.parseDouble(gain.group(1)) : 0.0;
    }

    /** One client tick: the game clock moves, the ship's new pose arrives, the mod's tick runs. */
    private void tick(Ship ship, Vec3 position) {
        level.tick();
        ship.moveTo(position);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public static WeighedSoundEvents event(ResourceLocation location) {
        WeighedSoundEvents events = new WeighedSoundEvents(location, null);
        events.addSound(new Sound(location, ConstantFloat.of(1), ConstantFloat.of(1), 1, Sound.Type.FILE, false, false, 16));
        return events;
    }

    /** A sail: a block that gives a ship lift. */
    static final class Sail extends Block implements BlockSubLevelLiftProvider {
        Sail() {
            super(Shapes.block(), SoundType.WOOD);
        }
    }

    /** A Sable body: its blocks in a plot of the level, placed in the world by its pose. */
    static final class Ship {
        final ClientLevel level;
        final ClientSubLevel body;
        final ClientSubLevelContainer container;

        Ship(ClientLevel level, BoundingBox3i plot) {
            this.level = level;
            Pose3d pose = new Pose3d();
            pose.rotationPoint().set(P + 0.5, 64.5, P + 0.5);
            body = new ClientSubLevel(level, UUID.randomUUID(), new LevelPlot(plot), pose);
            container = ClientSubLevelContainer.getContainer(level);
            container.add(body);
        }

        void block(int x, int y, int z, BlockState state) {
            // Plot coordinates are level coordinates, so a ship's blocks are set straight into the
            // level.
            level.setBlockAndUpdate(new BlockPos(x, y, z), state);
        }

        void moveTo(Vec3 position) {
            Pose3d pose = new Pose3d(body.logicalPose());
            pose.position().set(position.x, position.y, position.z);
            // The snapshot is stamped with the current game time, and the interpolation pointer is
            // set to that same time.
            body.receiveSnapshot(level.getGameTime(), pose);
            container.getInterpolation().setTickPointer(level.getGameTime());
        }
    }
}
