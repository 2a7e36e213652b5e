package com.brivenia.soundphysics.integration.create;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.integration.create.network.CreateTrainArrivalPayload;
import com.brivenia.soundphysics.integration.create.network.CreateTrainBodyPayload;
import com.brivenia.soundphysics.integration.create.network.CreateTrainHonkPayload;
import com.brivenia.soundphysics.integration.create.network.CreateTrainStopPayload;
import com.brivenia.soundphysics.integration.create.network.CreateTrainWhistleMotionPayload;
import com.brivenia.soundphysics.integration.create.server.CreateTrainLongRangeServer;
import com.brivenia.soundphysics.integration.create.server.CreateTrainWhistleServer;
import com.simibubi.create.Create;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server half of the train jobs: what a Create train makes the server send, through the payload codecs. */
class CreateTrainServerTest {
    @TempDir
    static Path configFolder;

    private final List<CustomPacketPayload> received = new ArrayList<>();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private Train train;
    private CarriageContraptionEntity leading;

    @BeforeAll
    static void createPresent() {
        ModList.get().add(new ModContainer("create", CreateTrainCompatibility.SUPPORTED_VERSION));
        if (SoundPhysicsMod.CONFIG != null) return;
        new SoundPhysicsMod() {
            @Override
            public Path getConfigFolder() {
                return configFolder;
            }
        }.init();
    }

    @BeforeEach
    void world() {
        // The client side of the channel: it decodes and keeps every payload it is handed.
        PayloadRegistrar registrar = new RegisterPayloadHandlersEvent().registrar("1").optional();
        capture(registrar, CreateTrainBodyPayload.TYPE, CreateTrainBodyPayload.STREAM_CODEC);
        capture(registrar, CreateTrainHonkPayload.TYPE, CreateTrainHonkPayload.STREAM_CODEC);
        capture(registrar, CreateTrainArrivalPayload.TYPE, CreateTrainArrivalPayload.STREAM_CODEC);
        capture(registrar, CreateTrainWhistleMotionPayload.TYPE, CreateTrainWhistleMotionPayload.STREAM_CODEC);
        capture(registrar, CreateTrainStopPayload.TYPE, CreateTrainStopPayload.STREAM_CODEC);
        server = new MinecraftServer();
        level = server.overworld();
        player = new ServerPlayer(level);
        player.setPos(0, 64, 100);
        server.getPlayerList().getPlayers().add(player);
        // Two 6-block carriages with 2 blocks between them, heading +X at one block per tick;
        // a whistle with pitch 0 sits on the leading carriage.
        Carriage front = new Carriage(6);
        Carriage back = new Carriage(6);
        train = new Train(UUID.randomUUID(), new TrackGraph(), List.of(front, back), List.of(2));
        front.getDimensional(Level.OVERWORLD).setAnchors(new Vec3(0, 64, 0), new Vec3(-6, 64, 0));
        back.getDimensional(Level.OVERWORLD).setAnchors(new Vec3(-8, 64, 0), new Vec3(-14, 64, 0));
        train.speed = 1.0;
        CarriageContraption contraption = new CarriageContraption();
        BlockPos whistle = new BlockPos(0, 2, 0);
        CompoundTag data = new CompoundTag();
        data.putInt("Pitch", 0);
        contraption.getBlocks().put(whistle, new StructureTemplate.StructureBlockInfo(whistle,
                new WhistleBlock().defaultBlockState(), data));
        contraption.soundQueue.add(0, whistle);
        leading = new CarriageContraptionEntity(level, contraption);
        leading.setCarriage(front);
        Create.RAILWAYS.addTrain(train);
    }

    @AfterEach
    void removeTrain() {
        Create.RAILWAYS.trains.clear();
    }

    private <T extends CustomPacketPayload> void capture(PayloadRegistrar registrar, CustomPacketPayload.Type<T> type,
                                                        StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        registrar.playToClient(type, codec, (payload, context) -> received.add(payload));
    }

    /**
     * One server tick: Create's railway tick with what GlobalRailwayManagerMixin adds after it, then the
     * leading carriage's tick with what CarriageContraptionEntityArrivalMixin adds when it takes the announcement.
     */
    private void tick() {
        server.tickServer();
        Create.RAILWAYS.tick(level);
        CreateTrainLongRangeServer.afterGlobalTick(Create.RAILWAYS, level);
        CreateTrainWhistleServer.afterGlobalTick(Create.RAILWAYS, level);
        boolean announced = train.navigation.announceArrival;
        leading.tick();
        if (announced && !train.navigation.announceArrival) {
            CreateTrainWhistleServer.onLoadedArrivalClaim(train, level);
        }
    }

    private <T> List<T> receivedOf(Class<T> type) {
        return received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void movingTrainIsSentAsOneCapsuleOnTheCadenceOfItsDistance() {
        for (int i = 0; i < 10; i++) tick();

        List<CreateTrainBodyPayload> bodies = receivedOf(CreateTrainBodyPayload.class);
        // 100 blocks away: a full frame first, then a frame every 2 ticks.
        assertEquals(5, bodies.size());
        assertTrue(bodies.getFirst().fullFrame());
        CreateTrainBodyPayload last = bodies.getLast();
        assertEquals(1, last.frames().size());
        assertEquals(train.id, last.frames().getFirst().key().trainId());
        // Both carriages in one capsule from the front anchor to the back one, moving 20 blocks per second.
        assertEquals(14.0, last.frames().getFirst().capsule().length(), 1e-9);
        assertEquals(20.0, last.frames().getFirst().authoritativeVelocity().x, 1e-9);

        // 900 blocks away the frames come every 20 ticks.
        received.clear();
        player.setPos(0, 64, 900);
        for (int i = 0; i < 40; i++) tick();
        assertEquals(2, receivedOf(CreateTrainBodyPayload.class).size());
    }

    @Test
    void honkOpensASessionThatEndsWhenReleased() {
        tick();
        CreateTrainWhistleServer.onHonkPacket(player, train.id, true);
        for (int i = 0; i < 4; i++) tick();
        CreateTrainWhistleServer.onHonkPacket(player, train.id, false);
        for (int i = 0; i < 2; i++) tick();

        List<CreateTrainHonkPayload> honks = receivedOf(CreateTrainHonkPayload.class);
        assertTrue(honks.getFirst().active());
        assertFalse(honks.getLast().active());
        assertTrue(honks.stream().allMatch(honk -> honk.sequence() == honks.getFirst().sequence()));
        // The whistle two blocks up on the front carriage, centred in its block, moving with the train.
        assertEquals(66.5, honks.getLast().position().y);
        assertTrue(honks.stream().anyMatch(honk -> honk.authoritativeVelocity().equals(new Vec3(20, 0, 0))));
    }

    @Test
    void arrivalWhistleAndStopReachTheClient() {
        GlobalStation station = new GlobalStation("Depot");
        train.navigation.startNavigation(station, 45);
        for (int i = 0; i < 60; i++) tick();

        List<CreateTrainArrivalPayload> arrivals = receivedOf(CreateTrainArrivalPayload.class);
        assertEquals(1, arrivals.size());
        assertEquals(station.id, arrivals.getFirst().destinationId());
        assertEquals(1, arrivals.getFirst().entries().size());
        // The train came to a stop at the station: one stop transient with its release scale.
        List<CreateTrainStopPayload> stops = receivedOf(CreateTrainStopPayload.class);
        assertEquals(1, stops.size());
        assertTrue(stops.getFirst().releaseScale() > 0);
    }
}
