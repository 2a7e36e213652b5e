/*
 * Runs a scripted Create train scene in one thread, with a client and a server side side by side.
 * It registers the mod's payload handlers, builds a client level and a server level, each with a
 * player at (0, 64, 40). It then builds a two-carriage train with a whistle on its front carriage,
 * sends the train to a station, and sets up a boiler with a whistle. Each of 240 ticks first runs
 * the server, Create's railway tick and the mod's server hooks, in the order the mixins would call
 * them. It then ticks the client and the sound manager. After each tick it reads the four clients'
 * diagnostic lines and prints a line whenever the sound counters change.
 */
package com.brivenia.soundphysics.example;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.client.CreateStationaryWhistleClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainStopClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainWhistleClient;
import com.brivenia.soundphysics.integration.create.server.CreateStationaryWhistleServer;
import com.brivenia.soundphysics.integration.create.server.CreateTrainLongRangeServer;
import com.brivenia.soundphysics.integration.create.server.CreateTrainWhistleServer;
import com.simibubi.create.Create;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Create present: a two-carriage train with a whistle runs past the player at 20 blocks per second
 * towards a station 150 blocks ahead, the driver honks, the train announces its arrival and stops,
 * and a powered whistle on a boiler sounds nearby. Prints the payloads the server sent and the
 * sounds the mod's clients played, as their own reports count them.
 */
final class CreateTrainExample {
    /**
     * A match is a whole name=count token, and only these five names count as payload counters.
     */
    private static final Pattern PAYLOADS = Pattern.compile("(packets|manualPackets|arrivalPackets|motionPackets|received)=[0-9]+");
    /**
     * Besides digits, a value may be slash-separated numbers such as 2/4, or true or false. The
     * leading word boundary stops a name matching at the end of a longer word.
     */
    private static final Pattern SOUNDS = Pattern.compile("\\b(physicalVoices|voice|transients|delivered|played|componentVoices|loops)=([0-9/]+|true|false)");

    private CreateTrainExample() {
    }

    /** The loader finds Create among the mods, before it starts this mod. */
    static void createPresent() {
        // Registers a mod container with id "create" at exactly the version the compatibility
        // class reports as supported.
        ModList.get().add(new ModContainer("create", CreateTrainCompatibility.SUPPORTED_VERSION));
    }

    /**
     * The cleanup at the end, clearing the trains and destroying the sound manager, has no
     * finally, so it runs only if every tick completes without throwing.
     */
    static void run() throws Exception {
        // The loader's network setup posts the payload registration on the mod bus.
        ModList.get().getModContainerById(SoundPhysicsMod.MODID).orElseThrow().getEventBus().post(new RegisterPayloadHandlersEvent());
        // The client player is placed at the same spot as the server player, so both sides measure
        // from one listener position.
        Minecraft minecraft = Minecraft.getInstance();
        // The resource reload: the mod's sounds.json fills the sound manager, which opens the audio device.
        minecraft.getSoundManager().reload();
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        minecraft.level = clientLevel;
        minecraft.player = new LocalPlayer(clientLevel);
        minecraft.player.setPos(0, 64, 40);

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(0, 64, 40);
        // Adding the player to the server's player list makes it one of the server's players. At
        // z=40 it stands 40 blocks from the carriages, which all lie on z=0.
        server.getPlayerList().getPlayers().add(player);
        Carriage front = new Carriage(6);
        Carriage back = new Carriage(6);
        Train train = new Train(UUID.randomUUID(), new TrackGraph(), List.of(front, back), List.of(2));
        // Each pair of anchors is 6 blocks apart, the same 6 the carriages were built with, and
        // the two carriages are 2 blocks apart, between x=-66 and x=-68.
        front.getDimensional(Level.OVERWORLD).setAnchors(new Vec3(-60, 64, 0), new Vec3(-66, 64, 0));
        back.getDimensional(Level.OVERWORLD).setAnchors(new Vec3(-68, 64, 0), new Vec3(-74, 64, 0));
        // At 20 ticks per second, a speed of 1.0 per tick gives the 20 blocks per second of the
        // scene.
        train.speed = 1.0;
        CarriageContraption contraption = new CarriageContraption();
        BlockPos whistle = new BlockPos(0, 2, 0);
        CompoundTag data = new CompoundTag();
        data.putInt("Pitch", 3);
        // The whistle's local position is both its key in the block map and the entry in the sound
        // queue, so the two must stay equal.
        contraption.getBlocks().put(whistle, new StructureTemplate.StructureBlockInfo(whistle,
                new WhistleBlock().defaultBlockState(), data));
        contraption.soundQueue.add(0, whistle);
        CarriageContraptionEntity carriageEntity = new CarriageContraptionEntity(level, contraption);
        // Binding the entity to the front carriage puts the queued whistle on the front carriage.
        carriageEntity.setCarriage(front);
        // Once registered, the train is moved by each Create.RAILWAYS.tick and seen by the hooks
        // that receive the railway manager.
        Create.RAILWAYS.addTrain(train);
        train.navigation.startNavigation(new GlobalStation("Depot"), 150);
        // A medium whistle on a boiler tank at (20, 65, 60), powered from tick 100.
        BlockPos tankPos = new BlockPos(20, 64, 60);
        // The tank takes the position below the whistle, so the whistle ends up at (20, 65, 60).
        // That is sqrt(20² + 1² + 20²) ≈ 28.3 blocks from the players at (0, 64, 40).
        level.setBlockAndUpdate(tankPos, Blocks.STONE.defaultBlockState());
        FluidTankBlockEntity tank = new FluidTankBlockEntity(tankPos, Blocks.STONE.defaultBlockState());
        // The whistle's play condition further down requires both boiler.isActive() and
        // passiveHeat, so passiveHeat must stay true for the stationary whistle to count as
        // playing.
        tank.boiler.attachedWhistles = 1;
        tank.boiler.passiveHeat = true;
        level.setBlockEntity(tank);
        BlockPos whistlePos = tankPos.above();
        BlockState whistleState = new WhistleBlock().defaultBlockState();
        level.setBlockAndUpdate(whistlePos, whistleState);
        // The 5 given here is the same 5 passed to CreateStationaryWhistleServer.observe each
        // tick.
        WhistleBlockEntity stationary = new WhistleBlockEntity(whistlePos, whistleState, 5);
        level.setBlockEntity(stationary);

        System.out.println("Create train passing the player at 40 blocks, towards a station 150 blocks ahead:");
        // Since report always joins four labels with " | ", it never equals the empty string, so
        // tick 1 always prints a line.
        String last = "";
        // 240 ticks is 12 seconds, in which the train could cover 240 blocks at full speed, more
        // than the 150 to the station.
        for (int tick = 1; tick <= 240; tick++) {
            // The honk is pressed at tick 20 and released at tick 40, one second of honking.
            if (tick == 20) CreateTrainWhistleServer.onHonkPacket(player, train.id, true);
            if (tick == 40) CreateTrainWhistleServer.onHonkPacket(player, train.id, false);
            // The whistle is powered by replacing its block state, and the observe call below
            // reads the state back from the level, so the change is seen from this tick on.
            if (tick == 100) level.setBlockAndUpdate(whistlePos, whistleState.setValue(WhistleBlock.POWERED, true));
            server.tickServer();
            Create.RAILWAYS.tick(level);
            // What GlobalRailwayManagerMixin adds after Create's railway tick.
            CreateTrainLongRangeServer.afterGlobalTick(Create.RAILWAYS, level);
            // The long-range hook runs before the whistle hook, and both run after the railway
            // tick has moved the train.
            CreateTrainWhistleServer.afterGlobalTick(Create.RAILWAYS, level);
            // The flag is captured before the carriage tick, so the arrival claim fires only on
            // the tick in which the carriage clears it, once for each true-to-false change.
            boolean announced = train.navigation.announceArrival;
            carriageEntity.tick();
            // What CarriageContraptionEntityArrivalMixin adds when the carriage takes the announcement.
            if (announced && !train.navigation.announceArrival) CreateTrainWhistleServer.onLoadedArrivalClaim(train, level);
            stationary.tick();
            // What WhistleBlockEntityMixin adds after the whistle's tick.
            BlockState now = level.getBlockState(whistlePos);
            // The whistle size is passed as its enum ordinal, and the flag is true only while the
            // whistle is powered, the boiler is active and passive heat is on.
            CreateStationaryWhistleServer.observe(level, whistlePos, now.getValue(WhistleBlock.SIZE).ordinal(), 5,
                    now.getValue(WhistleBlock.POWERED) && tank.boiler.isActive() && tank.boiler.passiveHeat);
            // Server-side work for the tick finishes with the post-tick event before the client
            // level, the client tick event and the sound manager run.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            clientLevel.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            minecraft.getSoundManager().tick(false);
            // A line whenever what plays changes: the sounds, then the payloads received so far.
            String sounds = report(SOUNDS);
            // Only a change in the sound counters prints a line. A change in the payload counters
            // alone does not, and shows up only beside the next sound change.
            if (!sounds.equals(last)) System.out.println("  tick " + tick + ": playing " + sounds + "\n      payloads " + report(PAYLOADS));
            last = sounds;
        }
        // Removes the train from the shared railway manager so that it does not carry over into
        // later runs in the same process.
        Create.RAILWAYS.trains.clear();
        minecraft.getSoundManager().destroy();
    }

    /** The counters of the clients' own reports that the pattern picks, per client. */
    private static String report(Pattern pattern) {
        // Builds one part for each client, in a fixed order: long-range, whistle, stop,
        // stationary.
        List<String> parts = new ArrayList<>();
        for (List<String> lines : List.of(CreateTrainLongRangeClient.diagnosticsLines(), CreateTrainWhistleClient.diagnosticsLines(),
                CreateTrainStopClient.diagnosticsLines(), CreateStationaryWhistleClient.diagnosticsLines())) {
            // getFirst throws on an empty list, so each client must report at least one line.
            String head = lines.getFirst();
            // The lines are joined with spaces, so a counter on any line of the report is matched,
            // not just the head.
            Matcher matcher = pattern.matcher(String.join(" ", lines));
            // The label is the text after "Create " (7 characters) up to the first colon. For a
            // head "Sound Create whistle: on" it is "whistle". The head must contain "Create "
            // before its first colon, or the substring fails or cuts the wrong text. Matches are
            // then appended in the order they appear, duplicates included.
            StringBuilder counters = new StringBuilder(head.substring(head.indexOf("Create ") + 7, head.indexOf(':')));
            while (matcher.find()) counters.append(' ').append(matcher.group());
            parts.add(counters.toString());
        }
        // Parts are joined with " | ", so a printed line reads as four client groups in the order
        // above.
        return String.join(" | ", parts);
    }
}
