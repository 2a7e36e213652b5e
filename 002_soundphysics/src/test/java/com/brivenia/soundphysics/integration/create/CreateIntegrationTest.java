package com.brivenia.soundphysics.integration.create;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EnvironmentalEarlyReflections;
import com.brivenia.soundphysics.NeoForgeSoundPhysicsMod;
import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.integration.create.client.CreateStationaryWhistleClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSoundscapeMixClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSteamChuffClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainStopClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainWhistleClient;
import com.brivenia.soundphysics.integration.create.contraption.CreateContraptionAcousticIntegration;
import com.brivenia.soundphysics.integration.create.server.CreateStationaryWhistleServer;
import com.brivenia.soundphysics.integration.create.server.CreateTrainLongRangeServer;
import com.brivenia.soundphysics.integration.create.server.CreateTrainWhistleServer;
import com.brivenia.soundphysics.longrange.TrainSteamChuffMath;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.ContraptionHandler;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Create jobs with Create present, from the server's view of a train to what the player's
 * client plays, and a contraption in the client's ray casts: the mod is started by the loader, its
 * payloads registered, and both sides ticked.
 */
class CreateIntegrationTest {
    @TempDir
    static Path gameDir;

    private final Minecraft minecraft = Minecraft.getInstance();
    private MinecraftServer server;
    private ServerLevel level;
    private ClientLevel clientLevel;
    private ServerPlayer player;
    private Train train;
    private CarriageContraptionEntity leading;

    @BeforeAll
    static void startWithCreate() throws Exception {
        // Create is put in the mod list at the version the compatibility check names before the
        // mod loads, so the load sees Create present.
        ModList.get().add(new ModContainer("create", CreateTrainCompatibility.SUPPORTED_VERSION));
        // Set before the load, which reads the game directory; cleared again in stop().
        System.setProperty("fml.gameDir", gameDir.toString());
        ModContainer mod = ModLoader.load(NeoForgeSoundPhysicsMod.class, "1.0.0");
        // Posted on the mod's own bus, as the loader does, so the integration's payload handlers
        // are registered before any tick.
        mod.getEventBus().post(new RegisterPayloadHandlersEvent());
        // The resource reload: the mod's sounds.json fills the sound manager, which opens the audio device.
        Minecraft.getInstance().getSoundManager().reload();
    }

    @AfterAll
    static void stop() {
        // Minecraft.getInstance() is shared by every test class, so this class's level and player
        // are cleared for the next one.
        System.clearProperty("fml.gameDir");
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
    }

    @BeforeEach
    void world() {
        // A fresh server and level each test. The server player and the client player stand at the
        // same spot, so both sides measure the same 100 blocks to the train.
        server = new MinecraftServer();
        level = server.overworld();
        player = new ServerPlayer(level);
        player.setPos(0, 64, 100);
        server.getPlayerList().getPlayers().add(player);
        clientLevel = new ClientLevel(Level.OVERWORLD);
        minecraft.level = clientLevel;
        minecraft.player = new LocalPlayer(clientLevel);
        minecraft.player.setPos(0, 64, 100);
        // Two 6-block carriages 2 blocks apart, heading +X at one block per tick; a whistle with
        // pitch 0 stands two blocks up on the front one.
        Carriage front = new Carriage(6);
        Carriage back = new Carriage(6);
        train = new Train(UUID.randomUUID(), new TrackGraph(), List.of(front, back), List.of(2));
        // The front carriage runs from x 0 back to x -6 and the back one from -8 to -14. That
        // leaves the 2-block gap given as the spacing in the Train constructor.
        front.getDimensional(Level.OVERWORLD).setAnchors(new Vec3(0, 64, 0), new Vec3(-6, 64, 0));
        back.getDimensional(Level.OVERWORLD).setAnchors(new Vec3(-8, 64, 0), new Vec3(-14, 64, 0));
        // One block a tick is 20 blocks a second, which is the velocity the long-range frame is
        // expected to carry.
        train.speed = 1.0;
        CarriageContraption contraption = new CarriageContraption();
        BlockPos whistle = new BlockPos(0, 2, 0);
        CompoundTag data = new CompoundTag();
        data.putInt("Pitch", 0);
        contraption.getBlocks().put(whistle, new StructureTemplate.StructureBlockInfo(whistle,
                new WhistleBlock().defaultBlockState(), data));
        // The whistle at (0, 2, 0) is queued on the contraption; the arrival test later asks
        // whether this block's native arrival sound is held back.
        contraption.soundQueue.add(0, whistle);
        leading = new CarriageContraptionEntity(level, contraption);
        leading.setCarriage(front);
        Create.RAILWAYS.addTrain(train);
    }

    @AfterEach
    void removeTrain() {
        // Create.RAILWAYS is static and each test adds a new train, so it is emptied after every
        // test.
        Create.RAILWAYS.trains.clear();
    }

    /**
     * One tick of both sides. The server: Create's railway tick with what GlobalRailwayManagerMixin
     * adds after it, the leading carriage with what CarriageContraptionEntityArrivalMixin adds when it
     * takes the arrival announcement, then the server tick event. The client: its level, the client
     * tick event and the sound engine.
     */
    private void tick() {
        server.tickServer();
        Create.RAILWAYS.tick(level);
        CreateTrainLongRangeServer.afterGlobalTick(Create.RAILWAYS, level);
        CreateTrainWhistleServer.afterGlobalTick(Create.RAILWAYS, level);
        // The flag is read before the carriage ticks. The arrival claim runs only when this tick
        // consumed it, as the mixin sees it.
        boolean announced = train.navigation.announceArrival;
        leading.tick();
        if (announced && !train.navigation.announceArrival) {
            CreateTrainWhistleServer.onLoadedArrivalClaim(train, level);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        clientLevel.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        minecraft.getSoundManager().tick(false);
    }

    /** A counter from a client's own report, e.g. "packets". */
    private static String counter(List<String> report, String name) {
        // \b keeps the name from matching inside a longer counter name, and the value runs to the
        // next space or comma. A missing counter gives "", so number() fails with
        // NumberFormatException.
        Matcher matcher = Pattern.compile("\\b" + name + "=([^ ,]+)").matcher(String.join(" ", report));
        return matcher.find() ? matcher.group(1) : "";
    }

    private static int number(List<String> report, String name) {
        return Integer.parseInt(counter(report, name));
    }

    @Test
    void movingTrainBodyArrivesOnTheCadenceOfItsDistanceAndPlays() {
        // The diagnostics counters carry over between tests, so each assertion compares against a
        // baseline taken first.
        int packets = number(CreateTrainLongRangeClient.diagnosticsLines(), "packets");
        for (int i = 0; i < 10; i++) tick();

        // 100 blocks away: a full frame, then a frame every 2 ticks; the body and wheel loops play.
        assertEquals(packets + 5, number(CreateTrainLongRangeClient.diagnosticsLines(), "packets"));
        assertEquals("2", counter(CreateTrainLongRangeClient.diagnosticsLines(), "physicalVoices"));
        // 1 block a tick at 20 ticks a second gives (20, 0, 0).
        assertTrue(String.join(" ", CreateTrainLongRangeClient.diagnosticsLines()).contains("velocity=(20.000,0.000,0.000)"));
        // The body loop's channel rolls off linearly over its range from sounds.json: heard 100 blocks away.
        assertTrue(heardBodyGain() > 0.0F);

        // 900 blocks away the frames come every 20 ticks.
        player.setPos(0, 64, 900);
        minecraft.player.setPos(0, 64, 900);
        for (int i = 0; i < 40; i++) tick();
        // 40 ticks at one frame every 20 ticks add 2 frames, on top of the earlier 5.
        assertEquals(packets + 7, number(CreateTrainLongRangeClient.diagnosticsLines(), "packets"));
    }

    /** The gain the player hears of the body loop's channel, after OpenAL's linear roll-off over its range. */
    private float heardBodyGain() {
        Map<?, ?> channels = SoundHooks.engineChannels();
        CompletableFuture<Float> heard = new CompletableFuture<>();
        // When more than one channel plays the body loop, the first command to run completes the
        // future; later complete() calls are ignored.
        channels.forEach((sound, handle) -> {
            if (!((SoundInstance) sound).getLocation().getPath().equals("create_train_body_loop_long_range")) return;
            ((ChannelAccess.ChannelHandle) handle).execute(channel -> {
                int source = SoundHooks.sourceOf(channel);
                float[] at = new float[3];
                AL10.alGetSourcefv(source, AL10.AL_POSITION, at);
                double distance = minecraft.player.position().distanceTo(new Vec3(at[0], at[1], at[2]));
                // For example, a source gain of 1.0 at 100 blocks with a max distance of 200 gives
                // 1.0 × (1 − 100/200) = 0.5. Past the max distance the result is clamped to 0.
                heard.complete(AL10.alGetSourcef(source, AL10.AL_GAIN)
                        * (float) Math.max(0.0, 1.0 - distance / AL10.alGetSourcef(source, AL10.AL_MAX_DISTANCE)));
            });
        });
        // Waits until the channel's command has run on the sound thread.
        return heard.join();
    }

    @Test
    void aMovingSegmentsBodyAndWheelLoopsShareOneReflectionFieldATick() {
        // The player and the listener stand 4 blocks beside the track the train runs along.
        minecraft.player.setPos(20, 64, 4);
        // 20.5, 65.5, 4.5 is the centre of the player's block, 1.5 above the feet at (20, 64, 4).
        AL10.alListener3f(AL10.AL_POSITION, 20.5F, 65.5F, 4.5F);
        Map<Object, Long> started = new HashMap<>();
        // Five warm-up ticks start the loops and trace their first fields, so the baseline leaves
        // out their start-up.
        for (int i = 0; i < 5; i++) trainLoopHooks(started);
        long reused = EnvironmentalEarlyReflections.snapshot().managedReuses();
        for (int i = 0; i < 15; i++) trainLoopHooks(started);
        // The segment is due every third tick here: each time the loop evaluated second takes the
        // field the first one traced.
        long shared = EnvironmentalEarlyReflections.snapshot().managedReuses() - reused;
        // 15 ticks with the segment due every third tick give 5 due ticks, each with one reuse by
        // the second loop.
        assertTrue(shared >= 5, shared + " reused fields");
    }

    /**
     * A tick with what the channel hook and the sound engine hook do for the train's body and wheel
     * loops: a loop's source is started once, then each playing loop is offered its update.
     */
    private void trainLoopHooks(Map<Object, Long> started) {
        tick();
        // Iterates over a copy, because the sound engine can change its channel map while the
        // hooks run.
        for (var playing : Map.copyOf(SoundHooks.engineChannels()).entrySet()) {
            if (!(playing.getKey() instanceof AbstractTickableSoundInstance loop) || loop.isStopped()
                    || !loop.getLocation().getPath().matches("create_train_(body|wheel)_loop_long_range")) continue;
            CompletableFuture<Void> done = new CompletableFuture<>();
            ((ChannelAccess.ChannelHandle) playing.getValue()).execute(channel -> {
                int source = SoundHooks.sourceOf(channel);
                var resolved = SoundInstanceResolver.resolve(loop);
                // A loop seen before is updated with the generation it got at its start. A new
                // loop first registers its source, then gets the start path.
                if (started.containsKey(loop)) {
                    SoundPhysics.onSoundUpdate(source, started.get(loop), SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                            resolved, loop, loop.getSource(), false, false), loop);
                } else {
                    started.put(loop, AudioSourceLifecycle.onSourceCreated(source));
                    SoundPhysics.onPlaySound(source, started.get(loop), new SoundStartOwnership.Resolution(
                            SoundStartOwnership.capture(resolved, loop, loop.getSource(), false),
                            SoundStartOwnership.ResolutionPath.CHANNEL_BOUND));
                }
                done.complete(null);
            });
            // Each loop's command finishes before the next loop's runs, so the two loops are
            // offered in a fixed order within the tick.
            done.join();
        }
    }

    @Test
    void honkPlaysForThePlayerAfterItsTravelTimeAndOwnsTheNativeHonk() {
        int delivered = number(CreateTrainWhistleClient.diagnosticsLines(), "delivered");
        tick();
        CreateTrainWhistleServer.onHonkPacket(player, train.id, true);
        tick();
        // Checked after the press is delivered: the client now plays the honk, so the native one
        // must be suppressed.
        assertTrue(CreateTrainWhistleClient.shouldSuppressNativeHonk(train.id));
        assertEquals("true", counter(CreateTrainWhistleClient.diagnosticsLines(), "voice"));

        CreateTrainWhistleServer.onHonkPacket(player, train.id, false);
        tick();
        // The end of the whistle reaches the player 100 blocks away some ticks after the release.
        int delay = 0;
        // Capped at 20 ticks, so a delivery that never comes fails the assertion instead of
        // looping forever.
        while (number(CreateTrainWhistleClient.diagnosticsLines(), "delivered") == delivered && delay < 20) {
            tick();
            delay++;
        }
        assertTrue(delay >= 4, "delivered after " + delay + " ticks");
        assertEquals(delivered + 1, number(CreateTrainWhistleClient.diagnosticsLines(), "delivered"));
    }

    @Test
    void arrivalAndPoweredWhistleReachTheClientAndPlay() {
        int arrivals = number(CreateTrainWhistleClient.diagnosticsLines(), "arrivalEntries");
        int delivered = number(CreateTrainWhistleClient.diagnosticsLines(), "delivered");
        // A medium whistle on a boiler 30 blocks from the player, powered.
        BlockPos tankPos = new BlockPos(0, 64, 70);
        FluidTankBlockEntity tank = new FluidTankBlockEntity(tankPos, Blocks.STONE.defaultBlockState());
        // One attached whistle with passive heat. The boiler's state is passed to observe() each
        // tick as isActive && passiveHeat.
        tank.boiler.attachedWhistles = 1;
        tank.boiler.passiveHeat = true;
        level.setBlockAndUpdate(tankPos, Blocks.STONE.defaultBlockState());
        level.setBlockEntity(tank);
        BlockState powered = new WhistleBlock().defaultBlockState().setValue(WhistleBlock.POWERED, true);
        level.setBlockAndUpdate(tankPos.above(), powered);
        WhistleBlockEntity whistle = new WhistleBlockEntity(tankPos.above(), powered, 5);
        level.setBlockEntity(whistle);
        train.navigation.startNavigation(new GlobalStation("Depot"), 45);

        for (int i = 0; i < 30; i++) {
            tick();
            whistle.tick();
            // What WhistleBlockEntityMixin reports after the whistle's tick.
            CreateStationaryWhistleServer.observe(level, whistle.getBlockPos(), powered.getValue(WhistleBlock.SIZE).ordinal(), 5,
                    tank.boiler.isActive() && tank.boiler.passiveHeat);
        }

        assertEquals(arrivals + 1, number(CreateTrainWhistleClient.diagnosticsLines(), "arrivalEntries"));
        // The player plays the arrival whistle itself, so Create's own is held back (ArrivalSoundQueueMixin).
        assertTrue(CreateTrainWhistleServer.suppressNativeArrival(leading, leading.getContraption().getBlocks().get(new BlockPos(0, 2, 0))));
        assertEquals(delivered + 1, number(CreateTrainWhistleClient.diagnosticsLines(), "delivered"));
        assertEquals("1/4", counter(CreateStationaryWhistleClient.diagnosticsLines(), "loops"));
    }

    @Test
    void steamChuffAndStopTransientPlayWithinTheTrainMix() {
        int played = number(CreateTrainStopClient.diagnosticsLines(), "played");
        train.navigation.startNavigation(new GlobalStation("Depot"), 40);
        boolean managed = false;
        for (int i = 1; i <= 60; i++) {
            tick();
            // What CarriageSoundsMixin does with the soft steam pulse a loaded carriage plays every 4 ticks.
            if (i % 4 == 1 && train.speed > 0) {
                // One pulse taken over by the managed path is enough for the assertion.
                managed |= CreateTrainSteamChuffClient.tryPlayLoaded(train.id, Level.OVERWORLD.location(), clientLevel,
                        leading.position(), TrainSteamChuffMath.PulseKind.SOFT, TrainSteamChuffMath.PulseKind.SOFT.pitch(),
                        0.45f, 1.0, 0.6);
            }
        }

        assertTrue(managed, String.join("\n", CreateTrainSteamChuffClient.diagnosticsLines()));
        assertEquals(played + 1, number(CreateTrainStopClient.diagnosticsLines(), "played"));
        List<String> mix = CreateTrainSoundscapeMixClient.diagnosticsLines();
        // The first line of the mix report is skipped; each following line is a pool whose
        // appliedScale must lie in (0, 1].
        for (String pool : mix.subList(1, mix.size())) {
            double applied = Double.parseDouble(counter(List.of(pool), "appliedScale"));
            assertTrue(applied > 0 && applied <= 1, pool);
        }
        assertTrue(number(mix, "appliedGroups") > 0);
    }

    @Test
    void movingContraptionBlocksOccludeAndReflectUntilABlockChanges() {
        // A 1x3x3 stone wall carried by a contraption entity 10 blocks from the listener.
        CarriageContraptionEntity wall = stoneWall(0);
        Vec3 listener = new Vec3(0.5, 65.5, 0.5);
        Vec3 source = new Vec3(30.5, 65.5, 0.5);
        AcousticSceneContext context = new AcousticSceneContext(1, source, listener, SoundSource.BLOCKS, null, 0, 0.0);
        tick();

        AcousticRayHit hit = AcousticScenes.selectScene(minecraft, context).scene().rayCast(listener, source, null);
        assertEquals(HitResult.Type.BLOCK, hit.localHit().getType());
        // The wall spans x 10 to 11 at heights 64 to 67. The ray from x 0.5 towards x 30.5 at
        // height 65.5 meets its near face at x 10, whose normal points −X.
        assertEquals(new Vec3(10, 65.5, 0.5), hit.worldLocation());
        assertEquals(new Vec3(-1, 0, 0), hit.worldNormal());

        // The contraption moves on: the rays meet it where it is now.
        wall.setPos(15, 64, 0);
        tick();
        hit = AcousticScenes.selectScene(minecraft, context).scene().rayCast(listener, source, null);
        assertEquals(15.0, hit.worldLocation().x, 1e-9);

        // Create removes the block on the ray; AbstractContraptionEntityAcousticMixin then marks the geometry dirty.
        wall.handleBlockChange(new BlockPos(0, 1, 0), Blocks.AIR.defaultBlockState());
        CreateContraptionAcousticIntegration.markGeometryDirty(wall.getUUID());
        tick();
        hit = AcousticScenes.selectScene(minecraft, context).scene().rayCast(listener, source, null);
        assertEquals(HitResult.Type.MISS, hit.localHit().getType());
        // loadedContraptions is keyed by the shared client level, so the wall is removed before
        // other tests run.
        ContraptionHandler.loadedContraptions.get(clientLevel).clear();
    }

    @Test
    void aContraptionWallMovedBetweenAPlayingSoundAndTheListenerMufflesItWithoutANewStart() {
        // The library hook sets up EFX after the sound engine opened the library.
        SoundPhysics.initEFX("Library.init");
        // At z 8 the wall covers z 7 to 10, off the line at z 0.5, so the sound first starts
        // unobstructed.
        CarriageContraptionEntity wall = stoneWall(8);
        AL10.alListener3f(AL10.AL_POSITION, 0.5F, 65.5F, 0.5F);
        var sound = new AbstractTickableSoundInstance(SoundEvent.createVariableRangeEvent(
                ResourceLocation.parse("minecraft:entity.minecart.riding")), SoundSource.NEUTRAL, RandomSource.create(1L)) {
            {
                x = 20.5;
                y = 65.5;
                z = 0.5;
            }

            @Override
            public void tick() {
            }
        };
        int source = AL10.alGenSources();
        long generation = AudioSourceLifecycle.onSourceCreated(source);
        tick();
        float open = SoundPhysics.onPlaySound(source, generation, new SoundStartOwnership.Resolution(
                SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound), sound, sound.getSource(), false),
                SoundStartOwnership.ResolutionPath.CHANNEL_BOUND)).directCutoff();
        // The contraption moves into the line; the sound engine hook offers the playing sound each tick.
        wall.setPos(10, 64, 0);
        float heard = open;
        // Stops at the first changed cutoff, or after 20 ticks.
        for (int tick = 0; tick < 20 && heard == open; tick++) {
            tick();
            SoundPhysicsSoundPolicy.SoundContext context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                    SoundInstanceResolver.resolve(sound), sound, sound.getSource(), false, false);
            // Updates go through updateDue first, as the engine hook gates them.
            SoundPhysics.EnvironmentParameters applied = SoundPhysics.updateDue(context, tick)
                    ? SoundPhysics.onSoundUpdate(source, generation, context, sound) : null;
            if (applied != null) heard = applied.directCutoff();
        }
        // The source is released before the assertion, so a failure does not leave it allocated.
        AudioSourceLifecycle.onSourceDestroyed(source, generation);
        AL10.alDeleteSources(source);
        ContraptionHandler.loadedContraptions.get(clientLevel).clear();
        assertTrue(heard < open, open + " " + heard);
    }

    /** A 1x3x3 stone wall carried by a loaded contraption entity at x 10, centred on z. */
    private CarriageContraptionEntity stoneWall(int z) {
        CarriageContraption contraption = new CarriageContraption();
        for (int y = 0; y < 3; y++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos local = new BlockPos(0, y, dz);
                contraption.getBlocks().put(local, new StructureTemplate.StructureBlockInfo(local, Blocks.STONE.defaultBlockState(), null));
            }
        }
        CarriageContraptionEntity wall = new CarriageContraptionEntity(clientLevel, contraption);
        wall.setPos(10, 64, z);
        // Registered the way Create holds loaded contraptions: by entity id, through a weak
        // reference.
        ContraptionHandler.loadedContraptions.get(clientLevel).put(wall.getId(), new WeakReference<>(wall));
        return wall;
    }
}
