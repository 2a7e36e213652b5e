/*
 * Turns Create trains into long-range sound segments on the server and streams them to clients.
 * afterGlobalTick resolves each valid train into runs of consecutive carriages per dimension, with
 * a velocity taken from the previous sample of the same run. It hands the list to
 * CreateTrainStopServer, then deliver selects nearby segments per player and sends new segments,
 * segments whose cadence interval has elapsed, and removals. MOTION (per segment key) and PLAYERS
 * (per player) persist across ticks and are wiped when the server instance changes, while the
 * static counters are cumulative diagnostics for bodyDiagnosticsLines.
 */
package com.brivenia.soundphysics.integration.create.server;

import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.network.CreateTrainBodyPayload;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeCadence;
import com.brivenia.soundphysics.longrange.LongRangeSegmentKey;
import com.brivenia.soundphysics.longrange.TrainBodyMath;
import com.brivenia.soundphysics.longrange.TrainBodySegment;
import com.brivenia.soundphysics.utils.BoundedStableSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class CreateTrainLongRangeServer {

    /**
     * Last midpoint, tick and epoch per segment key, used to derive velocity; entries not
     * refreshed for more than 200 ticks are pruned at the end of afterGlobalTick.
     */
    private static final Map<LongRangeSegmentKey, MotionState> MOTION = new HashMap<>();
    /**
     * Per-player delivery state keyed by UUID; players who go offline or lack the body channel
     * lose their entry.
     */
    private static final Map<UUID, PlayerState> PLAYERS = new HashMap<>();
    /**
     * Counts, per train and tick, every run beyond the fourth; unlike the plain counters below it
     * is atomic and is never reset.
     */
    private static final AtomicLong DROPPED_RUNS = new AtomicLong();
    /**
     * Server the static state belongs to; seeing a different instance triggers a reset.
     */
    private static MinecraftServer owningServer;
    /**
     * Cumulative delivery, selection and index counters, zeroed only when the owning server
     * changes.
     */
    private static long bodyPackets;
    private static long bodyFullFrames;
    private static long bodyFrames;
    private static long bodyRemovals;
    private static long bodyEstimatedBytes;
    private static long cadenceNear;
    private static long cadenceMid;
    private static long cadenceFar;
    private static long extractedSegments;
    private static long dimensionBuckets;
    private static long selectionPlayers;
    private static long candidateVisits;
    private static long exactDistances;
    private static long eligibleSegments;
    private static long nearestInputs;
    private static long indexInsertions;
    private static long indexOverflow;
    private static long indexCells;
    private static long queryCellLookups;
    private static long candidateEntries;

    private CreateTrainLongRangeServer() {
    }

    public static void afterGlobalTick(GlobalRailwayManager manager, Level level) {
        // Only a server-side Overworld level with Create support is processed; any other call
        // returns without touching state.
        if (!(level instanceof ServerLevel serverLevel)
                || level.dimension() != Level.OVERWORLD
                || !CreateTrainCompatibility.supported()) {
            return;
        }
        MinecraftServer server = serverLevel.getServer();
        // The static maps outlive a server instance, so anything left from a previous server is
        // dropped before use.
        if (owningServer != server) {
            MOTION.clear();
            PLAYERS.clear();
            resetDeliveryDiagnostics();
            owningServer = server;
        }
        long gameTick = level.getGameTime();
        boolean enabled = enabled();
        // When disabled no segments are resolved, but the stop server and deliver still run so
        // they can clear state and tell clients to drop what they hold.
        ResolvedTrainSegments segments = enabled
                ? resolve(manager, gameTick)
                : new ResolvedTrainSegments(List.of());
        extractedSegments += segments.all().size();
        dimensionBuckets += segments.dimensionCount();
        CreateTrainStopServer.tick(manager, server, segments.all(), gameTick, enabled);
        deliver(server, segments, gameTick, enabled);
        indexInsertions += segments.indexInsertions();
        indexOverflow += segments.overflowCount();
        indexCells += segments.indexCells();
        // A segment unseen for over 200 ticks loses its history and, if seen again, restarts at
        // epoch 0 with no reliable velocity.
        MOTION.entrySet().removeIf(entry -> gameTick - entry.getValue().lastTick() > 200L);
        Set<UUID> online = server.getPlayerList().getPlayers().stream()
                .map(player -> player.getUUID())
                .collect(Collectors.toSet());
        // A rejoining player therefore starts again with a PlayerState whose channelReady is
        // false.
        PLAYERS.keySet().removeIf(id -> !online.contains(id));
    }

    public static long droppedRuns() {
        return DROPPED_RUNS.get();
    }

    public static List<String> stopDiagnosticsLines() {
        return CreateTrainStopServer.diagnosticsLines();
    }

    public static List<String> bodyDiagnosticsLines() {
        return List.of(
                "Create train body delivery: packets=" + bodyPackets
                        + " full=" + bodyFullFrames
                        + " frames=" + bodyFrames
                        + " removals=" + bodyRemovals
                        + " estimatedBytes=" + bodyEstimatedBytes
                        + " cadenceFrames[2/8/20]=" + cadenceNear + "/" + cadenceMid + "/" + cadenceFar
                        + " trackedPlayers=" + PLAYERS.size(),
                "Create train body selection totals: extracted=" + extractedSegments
                        + " dimensionBuckets=" + dimensionBuckets
                        + " players=" + selectionPlayers
                        + " candidates=" + candidateVisits
                        + " exactDistances=" + exactDistances
                        + " eligible=" + eligibleSegments
                        + " nearestInputs=" + nearestInputs,
                "Create train body index totals: insertions=" + indexInsertions
                        + " overflow=" + indexOverflow
                        + " cells=" + indexCells
                        + " queryCellLookups=" + queryCellLookups
                        + " candidateEntries=" + candidateEntries);
    }

    /**
     * Trains are visited in UUID-string order so the segment list comes out in the same order from
     * tick to tick.
     */
    private static ResolvedTrainSegments resolve(GlobalRailwayManager manager, long gameTick) {
        ArrayList<TrainBodySegment> all = new ArrayList<>();
        manager.trains.values().stream()
                .sorted(Comparator.comparing(train -> train.id.toString()))
                .forEach(train -> all.addAll(resolveTrain(train, gameTick)));
        return new ResolvedTrainSegments(all);
    }

    /**
     * Yields one segment per run of consecutive carriages in each dimension; an invalid, derailed
     * or graphless train, one with no carriages, or one with a non-finite speed yields nothing.
     */
    private static List<TrainBodySegment> resolveTrain(Train train, long gameTick) {
        if (train == null || train.invalid || train.derailed || train.graph == null
                || train.carriages == null || train.carriages.isEmpty()
                || !Double.isFinite(train.speed)) {
            return List.of();
        }
        Map<ResourceKey<Level>, List<IndexedAnchor>> byDimension = new HashMap<>();
        for (int carriageIndex = 0; carriageIndex < train.carriages.size(); carriageIndex++) {
            Carriage carriage = train.carriages.get(carriageIndex);
            // Dimensions are sorted by id so anchors are appended in a stable order; a carriage
            // may report more than one present dimension.
            List<ResourceKey<Level>> dimensions = new ArrayList<>(carriage.getPresentDimensions());
            dimensions.sort(Comparator.comparing(key -> key.location().toString()));
            for (ResourceKey<Level> dimension : dimensions) {
                Carriage.DimensionalCarriageEntity dimensional = carriage.getDimensionalIfPresent(dimension);
                if (dimensional == null) continue;
                Vec3 leading = dimensional.leadingAnchor();
                Vec3 trailing = dimensional.trailingAnchor();
                // A carriage with a missing or non-finite anchor is left out, which splits its run
                // at that index.
                if (leading == null || trailing == null || !AcousticCapsule.finite(leading)
                        || !AcousticCapsule.finite(trailing)) {
                    continue;
                }
                byDimension.computeIfAbsent(dimension, ignored -> new ArrayList<>())
                        .add(new IndexedAnchor(carriageIndex, leading, trailing));
            }
        }
        ArrayList<TrainBodySegment> candidates = new ArrayList<>();
        byDimension.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(key -> key.location().toString())))
                .forEach(entry -> appendRuns(train, entry.getKey(), entry.getValue(), gameTick, candidates));
        // Runs past the fourth are counted as dropped before retainAndNormalize processes the
        // list.
        if (candidates.size() > 4) DROPPED_RUNS.addAndGet(candidates.size() - 4L);
        return TrainBodyMath.retainAndNormalize(candidates);
    }

    /**
     * Splits anchors into maximal runs of consecutive carriage indices, e.g. indices 0,1,2,4,5
     * give runs 0-2 and 4-5, and emits one capsule from the first carriage's leading anchor to the
     * last one's trailing anchor.
     */
    private static void appendRuns(
            Train train,
            ResourceKey<Level> dimension,
            List<IndexedAnchor> anchors,
            long gameTick,
            List<TrainBodySegment> output) {
        anchors.sort(Comparator.comparingInt(IndexedAnchor::index));
        for (int cursor = 0; cursor < anchors.size();) {
            int end = cursor;
            while (end + 1 < anchors.size() && anchors.get(end + 1).index() == anchors.get(end).index() + 1) {
                end++;
            }
            IndexedAnchor first = anchors.get(cursor);
            IndexedAnchor last = anchors.get(end);
            // The key holds the first and last index, so a run that grows or splits gets a new key
            // and therefore fresh motion history.
            LongRangeSegmentKey key = new LongRangeSegmentKey(
                    train.id, dimension.location(), first.index(), last.index(), 0);
            AcousticCapsule capsule = new AcousticCapsule(first.leading(), last.trailing());
            MotionSample motion = sampleMotion(key, capsule.midpoint(), gameTick);
            // Length is the larger of the capsule span and the whole train's length clamped at
            // zero; a 10-block run of a 40-block train reports 40.
            double length = Math.max(capsule.length(), Math.max(0.0, train.getTotalLength()));
            output.add(new TrainBodySegment(
                    key, capsule, motion.velocity(), motion.reliable(), motion.epoch(),
                    Math.abs(train.speed), length, 1.0, gameTick));
            cursor = end + 1;
        }
    }

    /**
     * Velocity is the midpoint's displacement since the last sample in blocks per second: 1.5
     * blocks over 3 ticks gives 1.5 × 20/3 = 10. A jump over 16 blocks bumps the epoch and reports
     * no velocity; a gap over 20 ticks, a repeated tick, a non-finite result or a speed above 2000
     * also reports zero and unreliable.
     */
    private static MotionSample sampleMotion(LongRangeSegmentKey key, Vec3 midpoint, long gameTick) {
        MotionState previous = MOTION.get(key);
        long epoch = previous == null ? 0L : previous.epoch();
        Vec3 velocity = Vec3.ZERO;
        boolean reliable = false;
        if (previous != null && gameTick > previous.lastTick()) {
            long deltaTicks = gameTick - previous.lastTick();
            double correction = midpoint.distanceTo(previous.midpoint());
            if (correction > 16.0) {
                epoch++;
            } else if (deltaTicks <= 20L) {
                velocity = midpoint.subtract(previous.midpoint()).scale(20.0 / deltaTicks);
                reliable = AcousticCapsule.finite(velocity) && velocity.length() <= 2000.0;
            }
        }
        // Stored even when unreliable, so the next tick measures from this midpoint and keeps this
        // epoch.
        MOTION.put(key, new MotionState(midpoint, gameTick, epoch));
        return new MotionSample(reliable ? velocity : Vec3.ZERO, reliable, epoch);
    }

    /**
     * For each player, compares this tick's selection with what the client was last told, and
     * sends a payload only when segments are added or removed or a full frame is due.
     */
    private static void deliver(
            MinecraftServer server,
            ResolvedTrainSegments segments,
            long gameTick,
            boolean enabled) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Clients without the body channel receive nothing and their tracked state is
            // discarded.
            if (!NetworkRegistry.hasChannel(player.connection, CreateTrainBodyPayload.TYPE.id())) {
                PLAYERS.remove(player.getUUID());
                continue;
            }
            ResourceLocation dimension = player.level().dimension().location();
            PlayerState state = PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
            // The full-frame decision uses channel readiness, a dimension change, and the enabled
            // flag before and after this tick.
            boolean full = LongRangeCadence.requiresInitialFullFrame(
                    state.channelReady, !dimension.equals(state.dimension), state.enabled, enabled);
            if (!enabled) {
                // A single full frame with no segments and up to 64 removals goes out on the tick
                // the feature turns off, or to a player not set up yet; reset then marks the
                // player ready and disabled so it is not repeated.
                if (state.enabled || !state.channelReady) {
                    sendBodyPayload(player, new CreateTrainBodyPayload(
                            true, gameTick, List.of(),
                            state.admitted.stream().sorted().limit(64).toList()));
                }
                state.reset(dimension, false);
                continue;
            }
            Vec3 position = player.position();
            TrainSegmentGrid.Query query = segments.candidatesFor(dimension, position);
            queryCellLookups += query.cellLookups();
            candidateEntries += query.entriesVisited();
            Selection selection = select(query.candidates(), position, state.admitted);
            selectionPlayers++;
            candidateVisits += selection.visited();
            // select measures one exact distance per visited candidate and every eligible one
            // feeds the nearest selection, so each pair of counters grows by the same amount.
            exactDistances += selection.visited();
            eligibleSegments += selection.eligible();
            nearestInputs += selection.eligible();
            List<SegmentDistance> nearest = selection.nearest();
            Set<LongRangeSegmentKey> admitted = nearest.stream()
                    .map(candidate -> candidate.segment().key())
                    .collect(Collectors.toCollection(HashSet::new));
            // Keys the client held that were not reselected, sorted and capped at 64 for this
            // packet.
            List<LongRangeSegmentKey> removals = state.admitted.stream()
                    .filter(key -> !admitted.contains(key))
                    .sorted()
                    .limit(64)
                    .toList();
            ArrayList<TrainBodySegment> frames = new ArrayList<>();
            for (SegmentDistance candidate : nearest) {
                LongRangeSegmentKey key = candidate.segment().key();
                int interval = LongRangeCadence.intervalTicks(candidate.distance());
                long lastSent = state.lastSent.getOrDefault(key, Long.MIN_VALUE);
                // A segment is skipped only when no full frame is due, it was admitted last tick
                // and its interval has not elapsed; with interval 8 and last send at tick 100 it
                // is skipped through tick 107 and sent at 108. Newly admitted segments are always
                // sent.
                if (!full && state.admitted.contains(key) && lastSent != Long.MIN_VALUE
                        && gameTick - lastSent < interval) {
                    continue;
                }
                frames.add(candidate.segment());
                // Cadence counters bucket by interval: 2, 8, or any other value.
                if (interval == 2) {
                    cadenceNear++;
                } else if (interval == 8) {
                    cadenceMid++;
                } else {
                    cadenceFar++;
                }
                state.lastSent.put(key, gameTick);
            }
            frames.sort(Comparator.comparing(TrainBodySegment::key));
            // Send times are kept only for segments still admitted, so one that leaves and returns
            // is sent again at once.
            state.lastSent.keySet().removeIf(key -> !admitted.contains(key));
            if (full || !frames.isEmpty() || !removals.isEmpty()) {
                sendBodyPayload(player, new CreateTrainBodyPayload(
                        full, gameTick, CreateTrainBodyPayload.orderedFrames(frames), removals));
            }
            // The client view is replaced only after sending, so the next tick's removals and skip
            // checks compare against this tick's selection.
            state.admitted.clear();
            state.admitted.addAll(admitted);
            state.channelReady = true;
            state.dimension = dimension;
            state.enabled = true;
        }
    }

    /**
     * Keeps the segments LongRangeCadence admits at their exact capsule distance, given whether
     * the key is already tracked, then passes them to BoundedStableSelection with a limit of 64
     * and a nearest-first order whose distance ties are broken by key. The LinkedHashMap keeps
     * candidate order, and a repeated key keeps only its last distance.
     */
    static Selection select(
            List<TrainBodySegment> candidates,
            Vec3 position,
            Set<LongRangeSegmentKey> tracked) {
        Map<LongRangeSegmentKey, SegmentDistance> eligible = new LinkedHashMap<>();
        for (TrainBodySegment segment : candidates) {
            double distance = segment.capsule().distanceTo(position);
            if (LongRangeCadence.admitted(tracked.contains(segment.key()), distance)) {
                eligible.put(segment.key(), new SegmentDistance(segment, distance));
            }
        }
        Comparator<SegmentDistance> nearestOrder = Comparator
                .comparingDouble(SegmentDistance::distance)
                .thenComparing(candidate -> candidate.segment().key());
        return new Selection(
                BoundedStableSelection.smallest(eligible.values(), 64, nearestOrder),
                candidates.size(),
                eligible.size());
    }

    private static boolean enabled() {
        // A null config counts as disabled; otherwise all three toggles must be on.
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
                && SoundPhysicsMod.CONFIG.createTrainLongRangeEnabled.get()
                && SoundPhysicsMod.CONFIG.trainBodyLongRangeEnabled.get();
    }

    /**
     * Every body packet goes through here, so the delivery counters match what was actually sent.
     */
    private static void sendBodyPayload(ServerPlayer player, CreateTrainBodyPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
        bodyPackets++;
        if (payload.fullFrame()) {
            bodyFullFrames++;
        }
        bodyFrames += payload.frames().size();
        bodyRemovals += payload.removals().size();
        bodyEstimatedBytes += payload.estimatedEncodedBytes();
    }

    private static void resetDeliveryDiagnostics() {
        bodyPackets = 0L;
        bodyFullFrames = 0L;
        bodyFrames = 0L;
        bodyRemovals = 0L;
        bodyEstimatedBytes = 0L;
        cadenceNear = 0L;
        cadenceMid = 0L;
        cadenceFar = 0L;
        extractedSegments = 0L;
        dimensionBuckets = 0L;
        selectionPlayers = 0L;
        candidateVisits = 0L;
        exactDistances = 0L;
        eligibleSegments = 0L;
        nearestInputs = 0L;
        indexInsertions = 0L;
        indexOverflow = 0L;
        indexCells = 0L;
        queryCellLookups = 0L;
        candidateEntries = 0L;
    }

    /**
     * One carriage's anchors in one dimension, with its position in the train's carriage list.
     */
    private record IndexedAnchor(int index, Vec3 leading, Vec3 trailing) {
    }

    /**
     * Previous sample for a segment key; the epoch rises on each positional jump over 16 blocks.
     */
    private record MotionState(Vec3 midpoint, long lastTick, long epoch) {
    }

    private record MotionSample(Vec3 velocity, boolean reliable, long epoch) {
    }

    record SegmentDistance(TrainBodySegment segment, double distance) {
    }

    /**
     * nearest is the bounded result; visited and eligible only feed diagnostics.
     */
    record Selection(List<SegmentDistance> nearest, int visited, int eligible) {
    }

    private static final class PlayerState {
        /**
         * Keys this client was last told to hold.
         */
        private final Set<LongRangeSegmentKey> admitted = new HashSet<>();
        /**
         * Tick each admitted key was last sent, used for cadence checks.
         */
        private final Map<LongRangeSegmentKey, Long> lastSent = new HashMap<>();
        private ResourceLocation dimension;
        /**
         * False until the player's first delivery pass; reset sets it true.
         */
        private boolean channelReady;
        private boolean enabled;

        /**
         * Forgets every sent segment; deliver calls it when disabled, after sending any removals.
         */
        private void reset(ResourceLocation newDimension, boolean newEnabled) {
            admitted.clear();
            lastSent.clear();
            dimension = newDimension;
            channelReady = true;
            enabled = newEnabled;
        }
    }
}
