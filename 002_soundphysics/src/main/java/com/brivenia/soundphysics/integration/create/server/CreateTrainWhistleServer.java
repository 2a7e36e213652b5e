/*
 * Coordinates long-range Create train whistles on the server, covering both player honks and
 * automatic arrival whistles, and streams their positions to clients that registered the matching
 * network channels. afterGlobalTick drives everything in a fixed order: reset on a new server,
 * expire idle honks, send manual and ending motion, observe trains for arrivals, deliver due
 * arrival entries and their motion, then drop state for trains that no longer exist. onHonkPacket
 * opens or refreshes a manual session, and a release or a silence of more than 30 ticks moves it
 * into an ending phase that keeps sending inactive updates for 80 ticks. All state sits in static
 * maps keyed by train id and shared by these methods, and a per-player MotionAudience throttles
 * repeat packets by heartbeat interval. Counters feed diagnostics().
 */
package com.brivenia.soundphysics.integration.create.server;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.Create;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.network.CreateTrainArrivalPayload;
import com.brivenia.soundphysics.integration.create.network.CreateTrainHonkPayload;
import com.brivenia.soundphysics.integration.create.network.CreateTrainWhistleMotionPayload;
import com.brivenia.soundphysics.longrange.whistle.ArrivalWhistleEntry;
import com.brivenia.soundphysics.longrange.whistle.ArrivalWhistlePlanner;
import com.brivenia.soundphysics.longrange.whistle.TrainWhistleMath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class CreateTrainWhistleServer {
    /**
     * Limit on manual and ending sessions counted together; it is checked only when a train would
     * open a new session, so honks that refresh an existing session are never rejected.
     */
    private static final int MAX_MANUAL_SESSIONS = 64;
    /**
     * Limit on concurrent arrival sequences; a train that already holds one is exempt, so it can
     * replace its own entry even at the cap.
     */
    private static final int MAX_ARRIVAL_SEQUENCES = 64;
    /**
     * Length of the ending phase after a honk stops, measured from the tick the session entered
     * ENDING_MANUAL.
     */
    private static final int ENDING_MOTION_TICKS = 80;
    /**
     * Per-source window, counted from its first delivery, during which arrival motion updates keep
     * flowing to its audience.
     */
    private static final int ARRIVAL_MOTION_TICKS = 80;
    /**
     * Gap after which an unchanged sample is resent anyway, so listeners still hear from a
     * stationary source.
     */
    private static final int IDENTICAL_KEEPALIVE_TICKS = 8;

    /**
     * Active honks keyed by train id; each holds its own per-player audience and last samples.
     */
    private static final Map<UUID, ManualSession> MANUAL = new HashMap<>();
    /**
     * Released or timed-out honks still being reported as inactive; a train appears in MANUAL or
     * here, not both, because each path removes from one before adding to the other.
     */
    private static final Map<UUID, EndingManualSession> ENDING_MANUAL = new HashMap<>();
    /**
     * Per-train arrival tracking that survives between ticks so announcement edges and destination
     * changes can be detected.
     */
    private static final Map<UUID, ApproachState> APPROACHES = new HashMap<>();
    /**
     * Arrival whistle sequences currently being delivered, at most MAX_ARRIVAL_SEQUENCES.
     */
    private static final Map<UUID, ActiveArrival> ARRIVALS = new HashMap<>();
    /**
     * Source of manual session sequence numbers; each new session takes the next value, which goes
     * into every honk payload of that session.
     */
    private static final AtomicLong SEQUENCES = new AtomicLong();
    /**
     * Source of approach epochs; starting at zero means a stored epoch of 0 marks an ApproachState
     * that has never been initialised.
     */
    private static final AtomicLong APPROACH_EPOCHS = new AtomicLong();
    /**
     * Counters from here down are only incremented and are read back solely by diagnostics().
     */
    private static final AtomicLong NO_MANIFEST_HONKS = new AtomicLong();
    private static final AtomicLong NO_MANIFEST_ARRIVALS = new AtomicLong();
    private static final AtomicLong NATIVE_ARRIVAL_FORWARDS = new AtomicLong();
    private static final AtomicLong MANUAL_MOTION_PACKETS = new AtomicLong();
    private static final AtomicLong ARRIVAL_MOTION_PACKETS = new AtomicLong();
    private static final AtomicLong ARRIVAL_MOTION_ENTRIES = new AtomicLong();
    private static final AtomicLong MOTION_ESTIMATED_BYTES = new AtomicLong();
    private static final AtomicLong MOTION_CADENCE_2 = new AtomicLong();
    private static final AtomicLong MOTION_CADENCE_4 = new AtomicLong();
    private static final AtomicLong MOTION_CADENCE_8 = new AtomicLong();
    private static final AtomicLong LATE_MANUAL_ADMISSIONS = new AtomicLong();
    private static final AtomicLong MANUAL_INPUT_TIMEOUTS = new AtomicLong();
    private static final AtomicLong SESSION_CAP_REJECTIONS = new AtomicLong();
    /**
     * Server whose state the static maps currently describe; compared by reference so a new server
     * instance triggers clear().
     */
    private static MinecraftServer owningServer;

    private CreateTrainWhistleServer() {
    }

    /**
     * Runs the per-tick pipeline; only overworld ticks do any work, and every train lookup below
     * uses server.overworld().
     */
    public static void afterGlobalTick(GlobalRailwayManager manager, Level level) {
        if (!(level instanceof ServerLevel serverLevel)
                || level.dimension() != Level.OVERWORLD
                || !CreateTrainCompatibility.supported()) {
            return;
        }

        MinecraftServer server = serverLevel.getServer();
        // The maps are static, so without this reset a new server in the same JVM would inherit
        // sessions and arrivals from the previous one.
        if (server != owningServer) {
            clear();
            owningServer = server;
        }

        long gameTick = level.getGameTime();
        // When the feature is off, open honks still get a forced inactive packet through
        // stopAllManual before all state is dropped.
        if (!baseEnabled()) {
            stopAllManual(server, gameTick);
            APPROACHES.clear();
            ARRIVALS.clear();
            return;
        }

        // Expiry runs first so a session that timed out this tick moves to ENDING_MANUAL and
        // receives its stop packet instead of another active motion update.
        expireManual(server, gameTick);
        deliverManualMotion(server, gameTick);
        deliverEndingManualMotion(server, gameTick);

        if (arrivalEnabled()) {
            // Trains are visited in id-string order so that, when the arrival cap is nearly full,
            // which train gets the last slot does not depend on map iteration order.
            manager.trains.values().stream()
                    .sorted(Comparator.comparing(train -> train.id.toString()))
                    .forEach(train -> observeArrival(train, serverLevel, gameTick));
            deliverArrivalEntries(server, gameTick);
            deliverArrivalMotion(server, gameTick);
        } else {
            APPROACHES.clear();
            ARRIVALS.clear();
        }

        // Train ids are copied into a set once, giving constant-time lookups for the three
        // removeIf passes.
        Set<UUID> trains = new HashSet<>(manager.trains.keySet());
        APPROACHES.keySet().removeIf(id -> !trains.contains(id));
        ARRIVALS.keySet().removeIf(id -> !trains.contains(id));
        ENDING_MANUAL.keySet().removeIf(id -> !trains.contains(id));
        // Lets the position resolver drop its cached samples, with the current tick as the
        // reference for what is stale.
        CreateTrainWhistlePositionResolver.prune(gameTick);
    }

    /**
     * Handles a client honk message: active=true opens or refreshes a session for the train,
     * active=false moves an existing session into the ending phase.
     */
    public static void onHonkPacket(ServerPlayer source, UUID trainId, boolean active) {
        if (!manualEnabled()) {
            return;
        }

        Train train = Create.RAILWAYS.sided(source.level()).trains.get(trainId);
        // Honks on missing, invalid, derailed or off-graph trains are ignored, and this check
        // happens before any session state changes.
        if (train == null || train.invalid || train.derailed || train.graph == null) {
            return;
        }

        MinecraftServer server = source.getServer();
        if (server == null) {
            return;
        }

        long gameTick = source.level().getGameTime();
        // Releasing a train that has no session does nothing; only an open session gets an ending
        // phase.
        if (!active) {
            ManualSession session = MANUAL.remove(trainId);
            if (session != null) {
                beginEndingManual(server, train, trainId, session, gameTick);
            }
            return;
        }

        ManualSession session = MANUAL.get(trainId);
        boolean newSession = session == null;
        // A new honk during the ending phase drops the ending entry first, both to free its cap
        // slot and so the train is not tracked twice.
        if (session == null) {
            ENDING_MANUAL.remove(trainId);
            if (MANUAL.size() + ENDING_MANUAL.size() >= MAX_MANUAL_SESSIONS) {
                SESSION_CAP_REJECTIONS.incrementAndGet();
                return;
            }

            Optional<CreateTrainWhistleManifest> resolved = CreateTrainWhistleManifestResolver.resolve(source.serverLevel(), train);
            // Without a manifest that has a manual entry there is nothing to locate, so the honk
            // is counted and dropped without creating a session.
            if (resolved.isEmpty() || resolved.get().manualEntry() == null) {
                NO_MANIFEST_HONKS.incrementAndGet();
                return;
            }
            session = new ManualSession(SEQUENCES.incrementAndGet(), resolved.get(), gameTick);
            MANUAL.put(trainId, session);
        }

        // Each active packet pushes back the 30-tick timeout checked in expireManual.
        session.lastRefreshTick = gameTick;
        // force is true only on the first packet of a new session, which also keeps that first
        // delivery from counting as a late admission.
        deliverManual(server, train, session, true, gameTick, newSession, false);
    }

    /**
     * External entry point that claims an arrival directly, skipping the distance and
     * loaded-leading-carriage checks that observeArrival applies.
     */
    public static void onLoadedArrivalClaim(Train train, ServerLevel level) {
        if (arrivalEnabled()) {
            claimArrival(train, level, level.getGameTime());
        }
    }

    /**
     * Returns true when a native whistle sound at this carriage block belongs to an active arrival
     * sequence and players with the motion channels are near enough to hear the long-range
     * version; in that case only players without those channels within 80 get a plain entity
     * sound.
     */
    public static boolean suppressNativeArrival(
            CarriageContraptionEntity entity,
            StructureTemplate.StructureBlockInfo info
    ) {
        // Anything that is not a whistle block with block-entity data, or not on the server, falls
        // through to native behaviour.
        if (!arrivalEnabled()
                || !(entity.level() instanceof ServerLevel level)
                || info == null
                || !(info.state().getBlock() instanceof WhistleBlock)
                || info.nbt() == null) {
            return false;
        }

        Carriage carriage = entity.getCarriage();
        if (carriage == null || carriage.train == null) {
            return false;
        }
        ActiveArrival arrival = ARRIVALS.get(carriage.train.id);
        int carriageIndex = carriage.train.carriages.indexOf(carriage);
        // Ownership needs both the carriage index and the block's local position to match a
        // scheduled source.
        if (arrival == null || !arrival.owns(carriageIndex, info.pos())) {
            return false;
        }

        // Distances are compared squared so no square root is taken; the limit of 1,152 matches
        // the one used when arrival entries are delivered.
        List<ServerPlayer> compatible = level.players().stream()
                .filter(CreateTrainWhistleServer::supportsArrivalMotion)
                .filter(player -> player.distanceToSqr(entity) <= 1_152.0D * 1_152.0D)
                .toList();
        if (compatible.isEmpty()) {
            // Without a compatible listener in range the native whistle is left alone.
            return false;
        }

        // Pitch multiplier follows the twelve-tone scale: a SMALL whistle with Pitch 0 gives
        // 2^(12/12) = 2.0, and a non-small whistle with Pitch 12 gives 2^(-12/12) = 0.5.
        int pitch = info.nbt().getInt("Pitch");
        WhistleBlock.WhistleSize size = info.state().getValue(WhistleBlock.SIZE);
        float pitchMultiplier = (float) Math.pow(2.0D,
                ((size == WhistleBlock.WhistleSize.SMALL ? 12 : 0) - pitch) / 12.0D);
        SoundEvent event = (size == WhistleBlock.WhistleSize.LARGE
                ? AllSoundEvents.WHISTLE_TRAIN_LOW
                : AllSoundEvents.WHISTLE_TRAIN).getMainEvent();
        // One seed is shared by all forwarded packets so every recipient hears the same variant.
        long seed = level.random.nextLong();
        for (ServerPlayer player : level.players()) {
            // Players with the motion channels are skipped because they get the long-range arrival
            // payloads; the rest hear the entity sound only within 80.
            if (supportsArrivalMotion(player)
                    || player.distanceToSqr(entity) > 80.0D * 80.0D) {
                continue;
            }
            player.connection.send(new ClientboundSoundEntityPacket(
                    BuiltInRegistries.SOUND_EVENT.wrapAsHolder(event), SoundSource.NEUTRAL,
                    entity, 5.0F, pitchMultiplier, seed));
            NATIVE_ARRIVAL_FORWARDS.incrementAndGet();
        }
        return true;
    }

    /**
     * Builds a snapshot of map sizes and counters; manualAudience sums only active sessions, so
     * players still listed in ending sessions are not counted.
     */
    public static Diagnostics diagnostics() {
        int manualAudience = MANUAL.values().stream().mapToInt(value -> value.audience.size()).sum();
        return new Diagnostics(
                MANUAL.size(), ENDING_MANUAL.size(), manualAudience, APPROACHES.size(), ARRIVALS.size(),
                NO_MANIFEST_HONKS.get(), NO_MANIFEST_ARRIVALS.get(),
                CreateTrainWhistleManifestResolver.failures(),
                CreateTrainWhistleManifestResolver.truncatedEntries(),
                NATIVE_ARRIVAL_FORWARDS.get(), MANUAL_MOTION_PACKETS.get(),
                ARRIVAL_MOTION_PACKETS.get(), ARRIVAL_MOTION_ENTRIES.get(),
                MOTION_ESTIMATED_BYTES.get(), MOTION_CADENCE_2.get(),
                MOTION_CADENCE_4.get(), MOTION_CADENCE_8.get(),
                LATE_MANUAL_ADMISSIONS.get(), MANUAL_INPUT_TIMEOUTS.get(),
                SESSION_CAP_REJECTIONS.get(), CreateTrainWhistlePositionResolver.diagnostics()
        );
    }

    /**
     * Watches one train's announced approach and claims an arrival once it is within 60 of its
     * destination and its leading carriage has no loaded entity.
     */
    private static void observeArrival(Train train, ServerLevel level, long gameTick) {
        if (train == null || train.invalid || train.derailed || train.graph == null
                || train.navigation == null || train.navigation.destination == null) {
            // Once a train can no longer reach its destination its approach state is dropped, so a
            // later approach starts from a fresh epoch.
            if (train != null) {
                APPROACHES.remove(train.id);
            }
            return;
        }

        UUID destination = train.navigation.destination.id;
        // A speed of exactly zero counts as forward (1), the same rule claimArrival uses.
        int direction = train.speed < 0.0 ? -1 : 1;
        boolean announced = train.navigation.announceArrival;
        ApproachState state = APPROACHES.computeIfAbsent(train.id, ignored -> new ApproachState());
        // Start a new approach epoch on a destination change, a rising announcement
        // edge, or a direction change while announced.
        if (!destination.equals(state.destination)
                || (announced && !state.announcedLastTick)
                || (announced && direction != state.direction)) {
            state.destination = destination;
            state.direction = direction;
            state.epoch = APPROACH_EPOCHS.incrementAndGet();
            state.claimed = false;
        }
        // Stored after the epoch check so the next tick can see whether the announcement is a
        // rising edge.
        state.announcedLastTick = announced;
        if (!announced || state.claimed) {
            return;
        }

        // Absolute value, so a train 59 past the destination with a negative distance still
        // qualifies, but one 60 away in either direction does not.
        if (Math.abs(train.navigation.distanceToDestination) >= 60.0D) {
            return;
        }
        // The cap check comes before the leading-carriage check, so a rejected train is counted
        // here each tick it stays eligible.
        if (ARRIVALS.size() >= MAX_ARRIVAL_SEQUENCES && !ARRIVALS.containsKey(train.id)) {
            SESSION_CAP_REJECTIONS.incrementAndGet();
            return;
        }

        // A loaded leading carriage still plays the native arrival whistle itself.
        int leadingIndex = direction < 0 ? train.carriages.size() - 1 : 0;
        CarriageContraptionEntity leadingEntity = train.carriages.get(leadingIndex).anyAvailableEntity();
        if (leadingEntity != null && leadingEntity.isAlive()) {
            return;
        }
        // Clearing the flag makes later ticks read announced as false, so this method returns
        // early until a new announcement edge opens a new epoch.
        train.navigation.announceArrival = false;
        claimArrival(train, level, gameTick);
    }

    /**
     * Turns the train's whistle manifest into a timed arrival sequence for the current approach
     * epoch; at most one claim is made per epoch.
     */
    private static void claimArrival(Train train, ServerLevel level, long gameTick) {
        if (train.navigation == null || train.navigation.destination == null) {
            return;
        }
        UUID destination = train.navigation.destination.id;
        int direction = train.speed < 0.0 ? -1 : 1;
        ApproachState state = APPROACHES.computeIfAbsent(train.id, ignored -> new ApproachState());
        // Unlike observeArrival, a direction change alone does not start a new epoch here; only a
        // new destination or a never-initialised state does.
        if (!destination.equals(state.destination) || state.epoch == 0L) {
            state.destination = destination;
            state.direction = direction;
            state.epoch = APPROACH_EPOCHS.incrementAndGet();
            state.claimed = false;
        }
        if (state.claimed) {
            return;
        }
        if (ARRIVALS.size() >= MAX_ARRIVAL_SEQUENCES && !ARRIVALS.containsKey(train.id)) {
            SESSION_CAP_REJECTIONS.incrementAndGet();
            return;
        }
        // The epoch is marked claimed before the manifest is resolved, so a failed resolution or
        // an empty plan is not retried until a new epoch begins.
        state.claimed = true;
        state.announcedLastTick = false;
        Optional<CreateTrainWhistleManifest> resolved = CreateTrainWhistleManifestResolver.resolve(level, train);
        if (resolved.isEmpty() || resolved.get().entries().isEmpty()) {
            NO_MANIFEST_ARRIVALS.incrementAndGet();
            return;
        }
        CreateTrainWhistleManifest manifest = resolved.get();
        // The planner gets a reduced copy of each entry; its results are mapped back to the full
        // entries by ordinal below.
        List<ArrivalWhistleEntry> planInput = manifest.entries().stream()
                .map(entry -> new ArrivalWhistleEntry(entry.ordinal(), entry.carriageIndex(),
                        entry.queueTick(), entry.profile()))
                .toList();
        List<ArrivalWhistlePlanner.ScheduledWhistle> plan =
                ArrivalWhistlePlanner.schedule(planInput, direction < 0);
        if (plan.isEmpty()) {
            NO_MANIFEST_ARRIVALS.incrementAndGet();
            return;
        }

        // Ordinals must be unique within a manifest, because Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<Integer, CreateTrainWhistleManifest.Entry> byOrdinal = manifest.entries().stream()
                .collect(Collectors.toMap(CreateTrainWhistleManifest.Entry::ordinal, entry -> entry));
        ArrayList<ScheduledSource> scheduled = new ArrayList<>();
        for (ArrivalWhistlePlanner.ScheduledWhistle whistle : plan) {
            CreateTrainWhistleManifest.Entry source = byOrdinal.get(whistle.entry().ordinal());
            if (source != null) {
                // A planned whistle with a delay of 20 claimed at tick 1000 becomes due at tick
                // 1020; plan entries whose ordinal is missing from the manifest are skipped.
                scheduled.add(new ScheduledSource(source, gameTick + whistle.delayTicks()));
            }
        }
        // Any earlier arrival for this train is replaced outright, together with its audiences.
        ARRIVALS.put(train.id, new ActiveArrival(
                train.id, destination, state.epoch, direction < 0, scheduled, gameTick));
    }

    /**
     * Sends each arrival source once it is due, in a single packet per player that bundles every
     * due source whose position is within 1,152 of that player.
     */
    private static void deliverArrivalEntries(MinecraftServer server, long gameTick) {
        Iterator<Map.Entry<UUID, ActiveArrival>> iterator = ARRIVALS.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveArrival arrival = iterator.next().getValue();
            Train train = Create.RAILWAYS.sided(server.overworld()).trains.get(arrival.trainId);
            if (train == null) {
                iterator.remove();
                continue;
            }

            // A source is due when it has not been sent and its due tick has been reached, so a
            // source missed on one tick is still picked up on the next.
            List<ScheduledSource> due = arrival.sources.stream()
                    .filter(source -> !source.sent && source.dueTick <= gameTick)
                    .toList();
            if (!due.isEmpty()) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        if (!supportsArrivalMotion(player)) {
                            continue;
                        }
                        ArrayList<CreateTrainArrivalPayload.Entry> entries = new ArrayList<>();
                        Map<ScheduledSource, CreateTrainWhistlePositionResolver.PositionSample> admitted = new HashMap<>();
                        for (ScheduledSource source : due) {
                            Optional<CreateTrainWhistlePositionResolver.PositionSample> located =
                                    CreateTrainWhistlePositionResolver.locate(
                                            train, source.entry, player.level().dimension(), gameTick);
                            // A source that cannot be located in the player's dimension, or lies
                            // beyond 1,152, is left out of this player's packet only.
                            if (located.isEmpty() || located.get().position().distanceTo(player.position()) > 1_152.0D) {
                                continue;
                            }
                            CreateTrainWhistlePositionResolver.PositionSample sample = located.get();
                            entries.add(new CreateTrainArrivalPayload.Entry(
                                    source.entry.ordinal(), 0, sample.dimension().location(),
                                    sample.position(), sample.velocity(), sample.reliable(),
                                    sample.epoch(), source.entry.profile()));
                            admitted.put(source, sample);
                        }
                        if (entries.isEmpty()) {
                            continue;
                        }

                        PacketDistributor.sendToPlayer(player, new CreateTrainArrivalPayload(
                                arrival.trainId, arrival.destinationId, arrival.epoch, gameTick,
                                arrival.reversed, CreateTrainArrivalPayload.ordered(entries)));
                        // Only players who actually got a source join its motion audience, and the
                        // first such delivery starts that source's 80-tick motion window.
                        admitted.forEach((source, sample) -> {
                            int interval = TrainWhistleMath.motionHeartbeatTicks(
                                    sample.position().distanceTo(player.position()));
                            source.audience.put(player.getUUID(),
                                    new MotionAudience(sample.dimension(), gameTick, interval, sample));
                            if (source.firstDeliveryTick == Long.MIN_VALUE) {
                                source.firstDeliveryTick = gameTick;
                            }
                        });
                }
                // Due sources are marked sent even when no player received them, so they are never
                // offered again.
                due.forEach(source -> source.sent = true);
                arrival.lastActivityTick = gameTick;
            }

            // A sequence is dropped only after every source has been sent and more than 100 ticks
            // have passed since the last delivery; for example, a last delivery at tick 2000 keeps
            // it until tick 2100 and removes it at 2101.
            if (arrival.sources.stream().allMatch(source -> source.sent)
                    && gameTick - arrival.lastActivityTick > 100L) {
                iterator.remove();
            }
        }
    }

    /**
     * Streams position updates for sources already delivered, one motion packet per player
     * bundling every source whose throttle allows a send on this tick.
     */
    private static void deliverArrivalMotion(MinecraftServer server, long gameTick) {
        for (ActiveArrival arrival : ARRIVALS.values()) {
            Train train = Create.RAILWAYS.sided(server.overworld()).trains.get(arrival.trainId);
            if (train == null) {
                continue;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!supportsArrivalMotion(player)) {
                    continue;
                }
                ArrayList<CreateTrainWhistleMotionPayload.Entry> entries = new ArrayList<>();
                Map<ScheduledSource, CreateTrainWhistlePositionResolver.PositionSample> sent = new HashMap<>();
                for (ScheduledSource source : arrival.sources) {
                    MotionAudience audience = source.audience.get(player.getUUID());
                    // Players who never received a source get no motion for it, and neither does a
                    // source that was never delivered.
                    if (audience == null || source.firstDeliveryTick == Long.MIN_VALUE) {
                        continue;
                    }
                    // With a first delivery at tick 1000, updates continue through tick 1079 and
                    // the player is removed from that source at tick 1080.
                    if (gameTick - source.firstDeliveryTick >= ARRIVAL_MOTION_TICKS) {
                        source.audience.remove(player.getUUID());
                        continue;
                    }
                    Optional<CreateTrainWhistlePositionResolver.PositionSample> located =
                            CreateTrainWhistlePositionResolver.locate(
                                    train, source.entry, player.level().dimension(), gameTick);
                    if (located.isEmpty()) {
                        continue;
                    }
                    CreateTrainWhistlePositionResolver.PositionSample sample = located.get();
                    double distance = sample.position().distanceTo(player.position());
                    // Passes true as the existing-audience flag, so the distance rule for players
                    // already listening applies; failing it removes the player for good.
                    if (!TrainWhistleMath.motionAudienceAdmitted(true, distance)) {
                        source.audience.remove(player.getUUID());
                        continue;
                    }
                    int interval = TrainWhistleMath.motionHeartbeatTicks(distance);
                    // The throttle is consulted before building the entry, and the audience record
                    // is updated only after the packet is actually sent.
                    if (!audience.shouldSend(gameTick, interval, sample, false)) {
                        continue;
                    }
                    entries.add(new CreateTrainWhistleMotionPayload.Entry(source.entry.ordinal(),
                            sample.position(), sample.velocity(), sample.reliable(), sample.epoch()));
                    sent.put(source, sample);
                }
                if (entries.isEmpty()) {
                    continue;
                }
                CreateTrainWhistleMotionPayload payload = new CreateTrainWhistleMotionPayload(
                        arrival.trainId, arrival.destinationId, arrival.epoch, gameTick,
                        player.level().dimension().location(), CreateTrainWhistleMotionPayload.ordered(entries));
                PacketDistributor.sendToPlayer(player, payload);
                // The heartbeat interval is recomputed from the sample that was sent, so the
                // stored interval matches the distance at send time.
                sent.forEach((source, sample) -> {
                    MotionAudience audience = source.audience.get(player.getUUID());
                    if (audience != null) {
                        int interval = TrainWhistleMath.motionHeartbeatTicks(
                                sample.position().distanceTo(player.position()));
                        audience.sent(sample.dimension(), gameTick, interval, sample);
                        recordMotionCadence(interval);
                    }
                });
                ARRIVAL_MOTION_PACKETS.incrementAndGet();
                ARRIVAL_MOTION_ENTRIES.addAndGet(entries.size());
                MOTION_ESTIMATED_BYTES.addAndGet(payload.estimatedEncodedBytes());
            }
        }
    }

    /**
     * Sends honk packets for one session; active selects start or stop packets, force lets a send
     * bypass the heartbeat slot check, and endingOnly limits delivery to players already in the
     * audience.
     */
    private static void deliverManual(
            MinecraftServer server,
            Train train,
            ManualSession session,
            boolean active,
            long gameTick,
            boolean force,
            boolean endingOnly
    ) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Only clients with the honk channel receive manual whistle packets.
                if (!NetworkRegistry.hasChannel(player.connection, CreateTrainHonkPayload.TYPE.id())) {
                    continue;
                }
                MotionAudience audience = session.audience.get(player.getUUID());
                boolean wasAudience = audience != null;
                // Ending-phase and stop-on-release deliveries reach only existing listeners;
                // stopAllManual passes false so every channel holder is considered.
                if (endingOnly && !wasAudience) {
                    continue;
                }
                Optional<CreateTrainWhistlePositionResolver.PositionSample> located =
                        CreateTrainWhistlePositionResolver.locate(
                                train, session.manifest.manualEntry(), player.level().dimension(), gameTick);
                // If the train cannot be located now, the last sample recorded for the player's
                // dimension is reused; a player in a dimension with no sample gets nothing.
                CreateTrainWhistlePositionResolver.PositionSample sample = located.orElseGet(
                        () -> session.lastSamples.get(player.level().dimension()));
                if (sample == null) {
                    continue;
                }
                double distance = sample.position().distanceTo(player.position());
                // The distance admission test applies only to active packets, so inactive stop
                // packets go out at any distance.
                if (active && !TrainWhistleMath.motionAudienceAdmitted(wasAudience, distance)) {
                    if (wasAudience) {
                        session.audience.remove(player.getUUID());
                    }
                    continue;
                }
                int interval = TrainWhistleMath.motionHeartbeatTicks(distance);
                // New listeners skip the throttle and always get a packet; existing ones are sent
                // to only when shouldSend allows it.
                if (audience != null && !audience.shouldSend(gameTick, interval, sample, force)) {
                    continue;
                }
                // Stored before sending so later ticks, including the ending phase, can fall back
                // to this sample.
                session.lastSamples.put(sample.dimension(), sample);
                CreateTrainHonkPayload payload = new CreateTrainHonkPayload(
                        train.id, session.sequence, gameTick, active,
                        sample.dimension().location(), sample.position(), sample.velocity(),
                        sample.reliable(), sample.epoch(), session.manifest.manualEntry().profile());
                PacketDistributor.sendToPlayer(player, payload);
                if (audience == null) {
                    // Players first reached after the session started count as late admissions.
                    audience = new MotionAudience(sample.dimension(), gameTick, interval, sample);
                    session.audience.put(player.getUUID(), audience);
                    // Forced first sends on a new session are not counted as late admissions.
                    if (!force) {
                        LATE_MANUAL_ADMISSIONS.incrementAndGet();
                    }
                } else {
                    audience.sent(sample.dimension(), gameTick, interval, sample);
                }
                MANUAL_MOTION_PACKETS.incrementAndGet();
                MOTION_ESTIMATED_BYTES.addAndGet(payload.estimatedEncodedBytes());
                recordMotionCadence(interval);
        }
    }

    /**
     * Sessions are processed in UUID order so packet order across trains does not depend on
     * hash-map iteration.
     */
    private static void deliverManualMotion(MinecraftServer server, long gameTick) {
        MANUAL.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    Train train = Create.RAILWAYS.sided(server.overworld()).trains.get(entry.getKey());
                    if (train != null) {
                        deliverManual(server, train, entry.getValue(), true, gameTick, false, false);
                    }
                });
    }

    /**
     * Keeps inactive updates flowing to the existing audience for 80 ticks after a honk ends; a
     * phase that started at tick 500 is removed at tick 580, or earlier if the train disappears.
     */
    private static void deliverEndingManualMotion(MinecraftServer server, long gameTick) {
        Iterator<Map.Entry<UUID, EndingManualSession>> iterator = ENDING_MANUAL.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, EndingManualSession> entry = iterator.next();
            EndingManualSession ending = entry.getValue();
            if (gameTick - ending.startedTick >= ENDING_MOTION_TICKS) {
                iterator.remove();
                continue;
            }
            Train train = Create.RAILWAYS.sided(server.overworld()).trains.get(entry.getKey());
            if (train == null) {
                iterator.remove();
                continue;
            }
            deliverManual(server, train, ending.session, false, gameTick, false, true);
        }
    }

    /**
     * Registers the ending phase and immediately sends a forced stop to current listeners; a
     * listener already sent a packet on this same tick is still skipped by shouldSend and is
     * reached by the ending loop on a later tick.
     */
    private static void beginEndingManual(
            MinecraftServer server,
            Train train,
            UUID trainId,
            ManualSession session,
            long gameTick
    ) {
        ENDING_MANUAL.put(trainId, new EndingManualSession(session, gameTick));
        deliverManual(server, train, session, false, gameTick, true, true);
    }

    /**
     * A session expires when more than 30 ticks pass without a refresh: refreshed at tick 100, it
     * survives through tick 130 and expires at 131.
     */
    private static void expireManual(MinecraftServer server, long gameTick) {
        Iterator<Map.Entry<UUID, ManualSession>> iterator = MANUAL.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ManualSession> entry = iterator.next();
            if (gameTick - entry.getValue().lastRefreshTick <= 30L) {
                continue;
            }
            Train train = Create.RAILWAYS.sided(server.overworld()).trains.get(entry.getKey());
            // The entry is removed before beginEndingManual so the train is never in MANUAL and
            // ENDING_MANUAL at once; a missing train still counts as a timeout but gets no ending
            // phase.
            iterator.remove();
            if (train != null) {
                beginEndingManual(server, train, entry.getKey(), entry.getValue(), gameTick);
            }
            MANUAL_INPUT_TIMEOUTS.incrementAndGet();
        }
    }

    /**
     * Sends a forced inactive packet for every open session before both manual maps are emptied,
     * without distance admission or the audience-only filter.
     */
    private static void stopAllManual(MinecraftServer server, long gameTick) {
        for (Map.Entry<UUID, ManualSession> entry : MANUAL.entrySet()) {
            Train train = Create.RAILWAYS.sided(server.overworld()).trains.get(entry.getKey());
            if (train != null) {
                deliverManual(server, train, entry.getValue(), false, gameTick, true, false);
            }
        }
        MANUAL.clear();
        ENDING_MANUAL.clear();
    }

    /**
     * Clears every per-train map and the resolver cache, but leaves the diagnostic counters
     * untouched.
     */
    private static void clear() {
        MANUAL.clear();
        ENDING_MANUAL.clear();
        APPROACHES.clear();
        ARRIVALS.clear();
        CreateTrainWhistlePositionResolver.clear();
    }

    /**
     * Both feature checks below build on baseEnabled, so turning off the base switch disables
     * manual and arrival handling together.
     */
    private static boolean manualEnabled() {
        return baseEnabled() && SoundPhysicsMod.CONFIG.trainManualWhistleLongRangeEnabled.get();
    }

    private static boolean arrivalEnabled() {
        return baseEnabled() && SoundPhysicsMod.CONFIG.trainArrivalWhistleLongRangeEnabled.get();
    }

    /**
     * A null CONFIG is treated as disabled rather than failing.
     */
    private static boolean baseEnabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
                && SoundPhysicsMod.CONFIG.createTrainLongRangeEnabled.get();
    }

    private static boolean supportsArrivalMotion(ServerPlayer player) {
        // Arrival handling needs both the arrival and the motion channel.
        return NetworkRegistry.hasChannel(player.connection, CreateTrainArrivalPayload.TYPE.id())
                && NetworkRegistry.hasChannel(player.connection, CreateTrainWhistleMotionPayload.TYPE.id());
    }

    /**
     * Buckets heartbeat intervals for diagnostics: 1 or 2 go to cadence2, 3 or 4 to cadence4, and
     * anything larger to cadence8, so an interval of 3 counts as cadence4.
     */
    private static void recordMotionCadence(int interval) {
        if (interval <= 2) {
            MOTION_CADENCE_2.incrementAndGet();
        } else if (interval <= 4) {
            MOTION_CADENCE_4.incrementAndGet();
        } else {
            MOTION_CADENCE_8.incrementAndGet();
        }
    }

    /**
     * Read-only snapshot returned by diagnostics(); int fields are current map sizes and long
     * fields are running totals since the counters were created.
     */
    public record Diagnostics(
            int manualSessions,
            int endingManualSessions,
            int manualAudience,
            int approaches,
            int arrivalSequences,
            long noManifestHonks,
            long noManifestArrivals,
            long manifestFailures,
            long truncatedEntries,
            long nativeArrivalForwards,
            long manualMotionPackets,
            long arrivalMotionPackets,
            long arrivalMotionEntries,
            long motionEstimatedBytes,
            long cadence2,
            long cadence4,
            long cadence8,
            long lateManualAdmissions,
            long manualInputTimeouts,
            long sessionCapRejections,
            WhistleMotionDiagnostics whistleMotion
    ) {
    }

    /**
     * Motion statistics reported by the position resolver and embedded in Diagnostics.
     */
    public record WhistleMotionDiagnostics(
            long distinctTickMeasurements,
            long sameTickCacheHits,
            long sameTickPositionDisagreements,
            long outOfOrderTickRejects,
            long reliableSamples,
            long unreliableSamples,
            long epochResets,
            WhistleMotionSample recentSample
    ) {
    }

    /**
     * One recent position sample as reported for diagnostics, including how far it disagreed with
     * another reading.
     */
    public record WhistleMotionSample(
            String mode,
            String key,
            long tick,
            Vec3 position,
            Vec3 velocity,
            boolean reliable,
            long epoch,
            double disagreementDistance
    ) {
    }

    /**
     * Open honk for one train; the sequence is fixed for the session's lifetime and identifies all
     * of its packets.
     */
    private static final class ManualSession {
        private final long sequence;
        private final CreateTrainWhistleManifest manifest;
        private final Map<UUID, MotionAudience> audience = new HashMap<>();
        /**
         * Last sample sent per dimension, used when the train cannot be located on a later tick.
         */
        private final Map<ResourceKey<Level>, CreateTrainWhistlePositionResolver.PositionSample> lastSamples = new HashMap<>();
        private long lastRefreshTick;

        private ManualSession(long sequence, CreateTrainWhistleManifest manifest, long gameTick) {
            this.sequence = sequence;
            this.manifest = manifest;
            this.lastRefreshTick = gameTick;
        }
    }

    /**
     * Wraps a finished session so its audience and samples carry over, along with the tick its
     * ending phase began.
     */
    private static final class EndingManualSession {
        private final ManualSession session;
        private final long startedTick;

        private EndingManualSession(ManualSession session, long startedTick) {
            this.session = session;
            this.startedTick = startedTick;
        }
    }

    /**
     * Tracks one train's approach: destination and direction of the current epoch, whether the
     * announcement was seen last tick, and whether this epoch already produced an arrival.
     */
    private static final class ApproachState {
        private UUID destination;
        private int direction;
        private long epoch;
        private boolean announcedLastTick;
        private boolean claimed;
    }

    /**
     * One arrival sequence; sources is an immutable copy, but each source's own fields still
     * change as it is delivered.
     */
    private static final class ActiveArrival {
        private final UUID trainId;
        private final UUID destinationId;
        private final long epoch;
        private final boolean reversed;
        private final List<ScheduledSource> sources;
        private long lastActivityTick;

        private ActiveArrival(
                UUID trainId,
                UUID destinationId,
                long epoch,
                boolean reversed,
                List<ScheduledSource> sources,
                long gameTick
        ) {
            this.trainId = trainId;
            this.destinationId = destinationId;
            this.epoch = epoch;
            this.reversed = reversed;
            this.sources = List.copyOf(sources);
            this.lastActivityTick = gameTick;
        }

        /**
         * Matches a carriage index and a block position local to that carriage against every
         * scheduled source.
         */
        private boolean owns(int carriageIndex, BlockPos localPosition) {
            return sources.stream().anyMatch(source -> source.entry.carriageIndex() == carriageIndex
                    && source.entry.localPosition().equals(localPosition));
        }
    }

    /**
     * One whistle in an arrival sequence with its due tick, its per-player motion audience and its
     * delivery state.
     */
    private static final class ScheduledSource {
        private final CreateTrainWhistleManifest.Entry entry;
        private final long dueTick;
        private final Map<UUID, MotionAudience> audience = new HashMap<>();
        /**
         * Long.MIN_VALUE means no player has received this source yet, which keeps it out of
         * motion delivery.
         */
        private long firstDeliveryTick = Long.MIN_VALUE;
        private boolean sent;

        private ScheduledSource(CreateTrainWhistleManifest.Entry entry, long dueTick) {
            this.entry = entry;
            this.dueTick = dueTick;
        }
    }

    /**
     * Per-player throttle state for one source: when and at what interval it was last sent, and
     * what sample went out.
     */
    private static final class MotionAudience {
        private ResourceKey<Level> dimension;
        private long lastSentTick;
        private int lastInterval;
        /**
         * Heartbeat slot of the last send; a new send at the same interval needs a later slot.
         */
        private long lastSlot;
        private CreateTrainWhistlePositionResolver.PositionSample lastSample;

        private MotionAudience(
                ResourceKey<Level> dimension,
                long lastSentTick,
                int lastInterval,
                CreateTrainWhistlePositionResolver.PositionSample lastSample
        ) {
            // The constructor records the initial send, so a new audience starts out throttled
            // from that tick.
            sent(dimension, lastSentTick, lastInterval, lastSample);
        }

        private boolean shouldSend(
                long gameTick,
                int interval,
                CreateTrainWhistlePositionResolver.PositionSample sample,
                boolean force
        ) {
            // At most one packet per tick per audience, even when force is set.
            if (gameTick == lastSentTick) {
                return false;
            }
            // Clamped at zero so a tick earlier than the last send cannot yield a negative elapsed
            // time.
            long elapsed = Math.max(0L, gameTick - lastSentTick);
            long slot = TrainWhistleMath.motionHeartbeatSlot(gameTick, interval);
            // A change of interval, for example after the distance changes, skips the slot check
            // so the new cadence takes effect at once.
            if (!force && interval == lastInterval && slot <= lastSlot) {
                return false;
            }
            // Unchanged samples are resent only as keepalives: with the last send at tick 100 and
            // an identical sample, tick 104 sends nothing, while tick 108 (8 elapsed) sends if the
            // slot check already passed.
            return !sample.equals(lastSample) || elapsed >= IDENTICAL_KEEPALIVE_TICKS || force;
        }

        private void sent(
                ResourceKey<Level> newDimension,
                long gameTick,
                int interval,
                CreateTrainWhistlePositionResolver.PositionSample sample
        ) {
            this.dimension = newDimension;
            this.lastSentTick = gameTick;
            this.lastInterval = interval;
            // The slot is derived from the same tick and interval shouldSend uses later, so the
            // two comparisons stay on the same scale.
            this.lastSlot = TrainWhistleMath.motionHeartbeatSlot(gameTick, interval);
            this.lastSample = sample;
        }
    }
}
