package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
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

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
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

/**
 * Create present: a two-carriage train with a whistle runs past the player at 20 blocks per second
 * towards a station, the driver honks, the train announces its arrival and stops; prints each
 * payload the server sends to the player.
 */
final class CreateTrainExample {
    private static final Map<String, Integer> SENT = new TreeMap<>();
    private static final Map<String, String> STATES = new HashMap<>();
    private static long tick;

    private CreateTrainExample() {
    }

    static void run() {
        ModList.get().add(new ModContainer("create", CreateTrainCompatibility.SUPPORTED_VERSION));
        // The player's client: each payload arrives through its codec and is printed.
        PayloadRegistrar client = new RegisterPayloadHandlersEvent().registrar("1").optional();
        print(client, CreateTrainBodyPayload.TYPE, CreateTrainBodyPayload.STREAM_CODEC);
        print(client, CreateTrainHonkPayload.TYPE, CreateTrainHonkPayload.STREAM_CODEC);
        print(client, CreateTrainArrivalPayload.TYPE, CreateTrainArrivalPayload.STREAM_CODEC);
        print(client, CreateTrainWhistleMotionPayload.TYPE, CreateTrainWhistleMotionPayload.STREAM_CODEC);
        print(client, CreateTrainStopPayload.TYPE, CreateTrainStopPayload.STREAM_CODEC);

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(0, 64, 40);
        server.getPlayerList().getPlayers().add(player);
        Carriage front = new Carriage(6);
        Carriage back = new Carriage(6);
        Train train = new Train(UUID.randomUUID(), new TrackGraph(), List.of(front, back), List.of(2));
        front.getDimensional(Level.OVERWORLD).setAnchors(new Vec3(-60, 64, 0), new Vec3(-66, 64, 0));
        back.getDimensional(Level.OVERWORLD).setAnchors(new Vec3(-68, 64, 0), new Vec3(-74, 64, 0));
        train.speed = 1.0;
        CarriageContraption contraption = new CarriageContraption();
        BlockPos whistle = new BlockPos(0, 2, 0);
        CompoundTag data = new CompoundTag();
        data.putInt("Pitch", 3);
        contraption.getBlocks().put(whistle, new StructureTemplate.StructureBlockInfo(whistle,
                new WhistleBlock().defaultBlockState(), data));
        contraption.soundQueue.add(0, whistle);
        CarriageContraptionEntity carriageEntity = new CarriageContraptionEntity(level, contraption);
        carriageEntity.setCarriage(front);
        Create.RAILWAYS.addTrain(train);
        train.navigation.startNavigation(new GlobalStation("Depot"), 150);

        System.out.println("Create train passing the player at 40 blocks, towards a station 150 blocks ahead:");
        for (tick = 1; tick <= 170; tick++) {
            if (tick == 20) CreateTrainWhistleServer.onHonkPacket(player, train.id, true);
            if (tick == 40) CreateTrainWhistleServer.onHonkPacket(player, train.id, false);
            server.tickServer();
            Create.RAILWAYS.tick(level);
            // What GlobalRailwayManagerMixin adds after Create's railway tick.
            CreateTrainLongRangeServer.afterGlobalTick(Create.RAILWAYS, level);
            CreateTrainWhistleServer.afterGlobalTick(Create.RAILWAYS, level);
            boolean announced = train.navigation.announceArrival;
            carriageEntity.tick();
            // What CarriageContraptionEntityArrivalMixin adds when the carriage takes the announcement.
            if (announced && !train.navigation.announceArrival) CreateTrainWhistleServer.onLoadedArrivalClaim(train, level);
        }
        System.out.println("Payloads sent to the player: " + SENT);
        Create.RAILWAYS.trains.clear();
    }

    private static <T extends CustomPacketPayload> void print(PayloadRegistrar registrar, CustomPacketPayload.Type<T> type,
                                                             StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        registrar.playToClient(type, codec, (payload, context) -> {
            String text = switch (payload) {
                case CreateTrainBodyPayload body -> body.frames().isEmpty() ? "body removals=" + body.removals().size()
                        : "body full=" + body.fullFrame() + " capsule " + vec(body.frames().getFirst().capsule().midpoint())
                        + " length " + body.frames().getFirst().capsule().length()
                        + " velocity " + vec(body.frames().getFirst().authoritativeVelocity());
                case CreateTrainHonkPayload honk -> "honk active=" + honk.active() + " whistle at " + vec(honk.position());
                case CreateTrainArrivalPayload arrival -> "arrival whistles=" + arrival.entries().size()
                        + " at " + vec(arrival.entries().getFirst().position());
                case CreateTrainWhistleMotionPayload motion -> "whistle motion entries=" + motion.entries().size();
                case CreateTrainStopPayload stop -> "stop at " + vec(stop.position()) + " release " + stop.releaseScale();
                default -> payload.toString();
            };
            // Each kind is printed when it first arrives and when its state changes, bodies once a second.
            String kind = text.substring(0, text.indexOf(' '));
            String state = payload instanceof CreateTrainHonkPayload honk ? "active=" + honk.active() : "";
            int count = SENT.merge(kind, 1, Integer::sum);
            String previous = STATES.put(kind, state);
            if (count == 1 || !state.equals(previous) || (payload instanceof CreateTrainBodyPayload && tick % 20 == 1)) {
                System.out.println("  tick " + tick + " sent " + text);
            }
        });
    }

    private static String vec(Vec3 v) {
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", v.x, v.y, v.z);
    }
}
