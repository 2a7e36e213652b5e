/*
 * Flies a Sable ship past a listener and prints what the mod presents for it. It registers two
 * loop sound events, opens the OpenAL context and EFX, builds a ship plot with a stone hull wall
 * and a sail, and adds the ship as a client sub-level whose pose is pushed every tick. A propeller
 * loop and a thruster loop are played through the game's sound manager. soundHooks then performs,
 * by reflection, the work of the engine and channel hooks for each new channel, and returns the
 * OpenAL source of the propeller's proxy. A 200-tick accelerating pass prints a report every 40
 * ticks; a second pass at 500 blocks/s counts sonic booms. State shared across the steps is the
 * engine's channel map and the seen set, which keeps any sound from being hooked twice.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.propagation.presentation.FiniteSignalPreparation;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.SignalNativeControl;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;
import com.brivenia.soundphysics.propeller.PhysicalPropellerEmitterSound;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.thruster.ThrusterSignalBridge;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.openal.AL10;

/**
 * Sable present: a ship carrying a hull wall, a sail, a propeller and a thruster flies past the
 * player; then it passes again faster than sound. Prints what the mod presented.
 */
final class SableShipExample {
    /**
     * Shifting left by 4 turns a chunk coordinate into a block coordinate (chunk 3 gives block
     * 48), so the ship's blocks sit at the grid's minimum corner.
     */
    private static final int P = Sable.PLOT_GRID_MIN_CHUNK << 4;
    private static final ResourceLocation THRUSTER_LOOP = ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster_loop");

    private SableShipExample() {
    }

    /** The ship mod is installed (before the mod starts, so the start installs the integration). */
    static void sablePresent() {
        ModList.get().add(new ModContainer("sable", "1.0.0"));
    }

    static void run() throws InterruptedException {
        Minecraft minecraft = Minecraft.getInstance();
        SoundManager sounds = minecraft.getSoundManager();
        // Each loop id gets one file sound with volume, pitch and weight 1, neither streamed nor
        // preloaded, and attenuation distance 16; they are registered before the reload so the
        // manager can resolve them.
        for (ResourceLocation id : new ResourceLocation[]{SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL, THRUSTER_LOOP}) {
            WeighedSoundEvents events = new WeighedSoundEvents(id, null);
            events.addSound(new Sound(id, ConstantFloat.of(1), ConstantFloat.of(1), 1, Sound.Type.FILE, false, false, 16));
            sounds.registerEvent(events);
        }
        sounds.reload();
        // What the resource reload does for the thruster voices: they learn the new sound files.
        ThrusterSignalBridge.resources(minecraft.getResourceManager(), sounds);
        // EFX objects are created in the current OpenAL context, so the context is opened first.
        OpenAlContextLifecycle.openCurrentContext("sable example", null);
        SoundPhysics.initEFX("sable example");
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        minecraft.level = level;
        minecraft.player = new LocalPlayer(level);
        // The feet go 1.62 below 64.5 so a standing eye height of 1.62 puts the ear at y 64.5,
        // level with the ship's rotation point.
        minecraft.player.setPos(0.5, 64.5 - 1.62, 0.5);

        // The ship's blocks live in its plot: a hull wall, a 4x4 sail, a propeller and a thruster.
        Block sail = new Sail();
        // The hull wall is a 5x5 stone plane at x = P-3, covering y 62..66 and z P-2..P+2.
        for (int y = 62; y <= 66; y++) for (int z = P - 2; z <= P + 2; z++) level.setBlockAndUpdate(new BlockPos(P - 3, y, z), Blocks.STONE.defaultBlockState());
        // The sail is a 4x4 plane at x = P+3, covering y 63..66 and z P-2..P+1.
        for (int y = 63; y <= 66; y++) for (int z = P - 2; z <= P + 1; z++) level.setBlockAndUpdate(new BlockPos(P + 3, y, z), sail.defaultBlockState());
        Pose3d pose = new Pose3d();
        // The pose turns about the centre of plot block (P, 64, P), which is placed at x -120.5, y
        // 64.5, z 12.5, so it starts 12 blocks off the listener's z of 0.5.
        pose.rotationPoint().set(P + 0.5, 64.5, P + 0.5);
        Vec3 at = new Vec3(-120.5, 64.5, 12.5);
        pose.position().set(at.x, at.y, at.z);
        // The plot box spans P-4..P+4 across and y 60..68, enclosing the wall, the sail, the
        // propeller at y 67.5 and the thruster.
        ClientSubLevel ship = new ClientSubLevel(level, UUID.randomUUID(), new LevelPlot(new BoundingBox3i(P - 4, 60, P - 4, P + 4, 68, P + 4)), pose);
        ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
        container.add(ship);
        // One tick with no sound work gives the ship a snapshot at its start pose before any sound
        // exists.
        tick(level, ship, container, at, () -> { });

        // The propeller is given plot coordinates; the printout later reads its coordinates
        // through the ship's delegate and compares them with world x.
        MovingSoundInstanceDelegate propeller = new MovingSoundInstanceDelegate(new Propeller(new Vec3(P + 0.5, 67.5, P + 0.5)), ship);
        sounds.play(propeller);
        // Must follow play, since play is where the loop's Sound variant is selected for getSound
        // to return.
        retainPcm(propeller.getSound());
        // Every channel that already exists, except the propeller's, is marked as seen, so
        // soundHooks handles only the propeller and later channels; a proxy source of 0 means none
        // found yet.
        Set<Object> seen = new HashSet<>(engineChannels().keySet());
        seen.remove(propeller);
        int proxy = soundHooks(seen, propeller, 0);

        AbstractThrusterBlockEntity thruster = new AbstractThrusterBlockEntity(new BlockPos(P - 1, 64, P), Blocks.AIR.defaultBlockState());
        thruster.setLevel(level);
        // The thruster gets redstone input 15 at plot block (P-1, 64, P).
        thruster.setRedstoneInput(15);
        ThrusterSignalBridge.producer(thruster);
        var thrusterLoop = new ThrusterLoopSoundController.MovingThrusterSound(SoundEvent.createVariableRangeEvent(THRUSTER_LOOP),
                thruster, false, -1, 0, 0, ignored -> {
        });
        ThrusterSignalBridge.created(thrusterLoop, thruster, -1, 0, 0);
        sounds.play(thrusterLoop);
        // The running proxy value is passed in so a propeller proxy already found is kept when
        // this pass finds none.
        proxy = soundHooks(seen, thrusterLoop, proxy);

        System.out.println("A ship flies past the player 12 blocks to the side, speeding up from 6 to 26 blocks/s:");
        for (int tick = 1; tick <= 200; tick++) {
            // It speeds up from 6 to 26 blocks a second.
            at = at.add((6.0 + tick * 0.1) / 20.0, 0.0, 0.0);
            // Over 200 ticks the steps add up to (1200 + 0.1 * 20100) / 20 = 160.5 blocks, taking
            // x from -120.5 to 40.0.
            tick(level, ship, container, at, propeller::tick);
            ThrusterSignalBridge.producer(thruster);
            // Rescanning every tick lets proxies that the engine starts mid-flight be bound as
            // soon as they appear.
            proxy = soundHooks(seen, propeller, proxy);
            // The proxy's signal is steered on the audio clock: ticks come at the game's pace.
            Thread.sleep(50);
            if (tick % 40 == 0) {
                Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
                // The target is the listener plus twice the offset to the ship, so the ray passes
                // through the ship: with the listener at x 0.5 and the ship at -80, it ends at
                // -160.5.
                Vec3 behind = listener.add(at.subtract(listener).scale(2.0));
                AcousticRayHit hit = AcousticScenes.selectScene(minecraft, new AcousticSceneContext(1, behind, listener,
                        SoundSource.BLOCKS, null, 0, 0.0)).scene().rayCast(listener, behind, null);
                String summary = com.brivenia.soundphysics.integration.sable.SableAcousticIntegration.diagnosticsSummaryText();
                var thrusterView = ThrusterSignalBridge.view(thrusterLoop);
                // Where the proxy's source is heard from: where the ship was when the sound left it.
                // While the delay is too short for the proxy's signal it is parked silent (its last
                // position stays): then the ship's own loop is heard, undelayed, where the engine's
                // tick puts its channel.
                boolean delayed = proxy != 0 && AL10.alGetSourcef(proxy, AL10.AL_GAIN) > 0.0F;
                // Otherwise the pitch is read from the loop's own channel source, reached through
                // two reflective field reads.
                int audible = delayed ? proxy : (int) field(field(engineChannels().get(propeller), "channel"), "source");
                // The propeller's coordinates are the default position; they are overwritten from
                // the proxy's OpenAL position only when delayed.
                float[] heard = {(float) propeller.getX(), (float) propeller.getY(), (float) propeller.getZ()};
                if (delayed) AL10.alGetSourcefv(proxy, AL10.AL_POSITION, heard);
                // The distance behind is ship x minus heard x, and the delay is distance over the
                // configured speed of sound in ms: 34.3 blocks at 343 blocks/s gives 100. Any
                // summary field that is absent prints as "-".
                System.out.println(String.format(Locale.ROOT,
                        "  tick %3d: ship x=%6.1f, ray past it to a point behind it ends in %s, windrush gain %s, propeller %s %s, heard from "
                                + (delayed ? "the proxy" : "the ship's own loop") + " %.1f blocks behind the ship (delay %.0f ms), pitch %.3f, thruster %s",
                        tick, at.x, hit.space().acousticId().startsWith("sable:") ? "the ship's hull" : "the open world",
                        find(summary, "windrush sable:[^ ]+ area=\\d+ samples=\\d+ speed=[0-9.]+ gain=[0-9.]+/([0-9.]+)"),
                        "voices=" + find(summary, "voices=(\\d+)/"), "proxyBound=" + find(summary, "proxyBound=(\\d+)"),
                        at.x - heard[0], delayed ? 1000.0 * listener.distanceTo(new Vec3(heard[0], heard[1], heard[2])) / SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get() : 0.0,
                        AL10.alGetSourcef(audible, AL10.AL_PITCH),
                        thrusterView == null ? "native" : "long-range voice " + thrusterView.metadata().family()
                                + " moving at " + String.format(Locale.ROOT, "%.1f", thrusterView.motion().velocity().x) + " blocks/s"));
            }
        }

        System.out.println("The thruster's prepared signal: " + thrusterSignal());
        // The boom count is captured before the fast pass so the two values printed afterwards
        // bracket it.
        String before = find(com.brivenia.soundphysics.integration.sable.SableAcousticIntegration.diagnosticsSummaryText(), "boomArrivals=(\\d+)");
        at = new Vec3(-400.5, 100.5, 40.5);
        // Each tick jumps 25 blocks, which is 500 blocks/s at 20 ticks a second; 120 ticks cover
        // 3000 blocks with no per-sound work.
        for (int tick = 0; tick < 120; tick++) tick(level, ship, container, at = at.add(25.0, 0.0, 0.0), () -> { });
        System.out.println("The ship passes again at 500 blocks/s (Mach 1.5): sonic booms detected "
                + before + " -> " + find(com.brivenia.soundphysics.integration.sable.SableAcousticIntegration.diagnosticsSummaryText(), "boomArrivals=(\\d+)"));
        // The game's sound engine shuts down, with what LibraryMixin adds around the library's cleanup.
        SoundPhysicsExample.cleanup(sounds::destroy);
    }

    /** What the thruster's signal preparation decoded, and the buffer of the proxy that plays it. */
    private static String thrusterSignal() {
        // Returns at the first proxy on the thruster loop whose channel exists and whose source is
        // PLAYING.
        String decoded = "decoded files=" + FiniteSignalPreparation.INSTANCE.status().decoded();
        for (var entry : engineChannels().entrySet()) {
            Object channel = field(entry.getValue(), "channel");
            if (!(entry.getKey() instanceof ManagedPropagatedLoopSound proxy) || !proxy.getLocation().equals(THRUSTER_LOOP) || channel == null
                    || AL10.alGetSourcei((int) field(channel, "source"), AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) continue;
            int buffer = AL10.alGetSourcei((int) field(channel, "source"), AL10.AL_BUFFER);
            // The buffer size in bytes is halved at two bytes a frame, so 88200 bytes reads as
            // 44100 frames.
            return decoded + ", a proxy plays it from a buffer of " + AL10.alGetBufferi(buffer, AL10.AL_SIZE) / 2 + " frames at "
                    + AL10.alGetBufferi(buffer, AL10.AL_FREQUENCY) + " Hz";
        }
        return decoded + ", no proxy plays it";
    }

    /** One game tick; the game ticks its sounds (here: sounds) before it posts ClientTickEvent.Post. */
    private static void tick(ClientLevel level, ClientSubLevel ship, ClientSubLevelContainer container, Vec3 at, Runnable sounds) {
        // The order is: level tick, pose pushed at the new game time, interpolation pointer moved
        // to that same time, sound work, and then the tick event.
        level.tick();
        // The logical pose is copied, so rotation and rotation point carry over and only the
        // position changes.
        Pose3d pose = new Pose3d(ship.logicalPose());
        pose.position().set(at.x, at.y, at.z);
        ship.receiveSnapshot(level.getGameTime(), pose);
        container.getInterpolation().setTickPointer(level.getGameTime());
        sounds.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * What the sound-engine and channel hooks do (nothing weaves them here) for a loop (the propeller's
     * or the thruster's) and each proxy the engine has started since: the channel's source gets its generation, the
     * sound is bound to it, its buffer prepared and attached, and the source plays; then due signal
     * work runs. Returns the source of the propeller's newest proxy.
     */
    private static int soundHooks(Set<Object> seen, SoundInstance loop, int proxySource) {
        // Iterates a copy so that changes made to the engine's map during the loop cannot disturb
        // the iteration.
        for (var entry : Map.copyOf(engineChannels()).entrySet()) {
            // Only SoundInstance keys that are the given loop or a managed proxy pass, and
            // seen.add skips any sound already handled.
            if (!(entry.getKey() instanceof SoundInstance sound) || sound != loop && !(sound instanceof ManagedPropagatedLoopSound)
                    || !seen.add(sound)) continue;
            // The sound's variant is selected by now: a thruster phase learns which one plays.
            ThrusterSignalBridge.selected(sound);
            // The future carries the source number out of the channel's executor; join blocks
            // until that task has run.
            CompletableFuture<Integer> started = new CompletableFuture<>();
            ((ChannelAccess.ChannelHandle) entry.getValue()).execute(channel -> {
                int source = (int) field(channel, "source");
                // Each binding takes a fresh generation, which every later call here is tagged
                // with.
                long generation = AudioSourceLifecycle.onSourceCreated(source);
                // Stopped first, because OpenAL refuses a buffer change on a playing source.
                channel.stop();
                SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
                ManagedPropagatedLoopSound proxy = sound instanceof ManagedPropagatedLoopSound p ? p : null;
                if (proxy != null) {
                    proxy.spra$sourcePlayback().bind(source, generation, proxy.getSound().getLocation());
                    proxy.signalControl().bind(source, generation);
                }
                PropellerPropagationBridge.onSourceBound(sound, resolved, source, generation);
                ThrusterSignalBridge.bound(sound, source, generation);
                // The complete buffer for the sound's path is passed through the signal
                // preparation, and join waits for the prepared buffer.
                SoundBuffer buffer = StaticSignalResources.prepare(sound,
                        new SoundBufferLibrary().getCompleteBuffer(sound.getSound().getPath())).join();
                channel.attachStaticBuffer(buffer);
                // The buffer id is read back from OpenAL; 0 means nothing was attached, and that
                // is reported as a failed attach.
                int attached = AL10.alGetSourcei(source, AL10.AL_BUFFER);
                if (proxy != null) proxy.spra$sourcePlayback().bufferAttached(source, generation,
                        attached != 0 && proxy.signalControl().attached(buffer, attached));
                SoundPhysics.onPlaySound(source, generation, new SoundStartOwnership.Resolution(SoundStartOwnership.capture(
                        resolved, sound, sound.getSource(), false), SoundStartOwnership.ResolutionPath.CHANNEL_BOUND));
                channel.play();
                // Reports whether the source actually reached the PLAYING state after play.
                if (proxy != null) proxy.spra$sourcePlayback().playCommitted(source, generation,
                        AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING);
                // Only a proxy on the small propeller loop reports its source; every other sound
                // reports 0.
                started.complete(proxy != null && proxy.getLocation().equals(SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL) ? source : 0);
            });
            // A non-zero result replaces the stored source, so the newest propeller proxy wins.
            if (started.join() != 0) proxySource = started.join();
        }
        // Due signal work runs once per call, after all new channels are bound.
        SignalNativeControl.maintainDue(System.nanoTime());
        return proxySource;
    }

    /** The engine's private channel map, read the way the accessor mixins read it. */
    private static Map<?, ?> engineChannels() {
        // Reads the manager's soundEngine field and then that engine's instanceToChannel field.
        return (Map<?, ?>) field(field(Minecraft.getInstance().getSoundManager(), "soundEngine"), "instanceToChannel");
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses; a missing
            // field surfaces as IllegalStateException.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the engine's buffer hook keeps when it loads the loop's file: one second of a 110 Hz hum. */
    private static void retainPcm(Sound selected) {
        // 44100 samples of 2 bytes fill 88200 bytes of little-endian, signed 16-bit mono.
        ByteBuffer pcm = ByteBuffer.allocateDirect(44_100 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // An amplitude of 8000 out of 32767; 110 full cycles fit in the second, about 400.9
        // samples per cycle.
        for (int i = 0; i < 44_100; i++) pcm.putShort((short) (8000 * Math.sin(i * 2.0 * Math.PI * 110.0 / 44_100.0)));
        // flip sets the limit to 88200 and the position to 0, so capture reads the samples from
        // the start.
        pcm.flip();
        StaticSignalResources.capture(selected, pcm, new AudioFormat(44_100.0F, 16, 1, true, false));
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Gives group 1 of the first match, or "-" when there is none.
        return matcher.find() ? matcher.group(1) : "-";
    }

    /** A sail: a block that gives the ship lift. */
    private static final class Sail extends Block implements BlockSubLevelLiftProvider {
        Sail() {
            // A full-cube shape with the wood sound type.
            super(Shapes.block(), SoundType.WOOD);
        }
    }

    /** Aeronautics' small propeller loop on the ship's deck, a 3-block disc facing up. */
    private static final class Propeller extends AbstractTickableSoundInstance implements PhysicalPropellerEmitterSound {
        Propeller(Vec3 plotPosition) {
            super(SoundEvent.createVariableRangeEvent(SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL),
                    SoundSource.BLOCKS, RandomSource.create(1L));
            // The position stays in plot coordinates, and the empty tick never moves it.
            looping = true;
            x = plotPosition.x;
            y = plotPosition.y;
            z = plotPosition.z;
        }

        @Override
        public void tick() {
        }

        @Override
        public Metadata spra$physicalPropellerMetadata() {
            return new Metadata(new Vec3(0.0, 1.0, 0.0), 3.0, 8, 30.0, 7L);
        }
    }
}
