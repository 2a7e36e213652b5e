/*
 * Records Create stationary whistle observations server-side and turns them into small per-player
 * network diffs. observe feeds a shared lifecycle keyed by dimension and block position.
 * onServerTick prunes that lifecycle, takes snapshots and calls deliver for each online player.
 * deliver compares the snapshots with what that player was last admitted and sent, then sends at
 * most 32 nearby whistle states plus removals. All static state belongs to one MinecraftServer
 * instance and is cleared when a different instance shows up.
 */
package com.brivenia.soundphysics.integration.create.server;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.network.CreateStationaryWhistlePayload;
import com.brivenia.soundphysics.longrange.StationaryWhistleKey;
import com.brivenia.soundphysics.longrange.StationaryWhistleLifecycle;
import com.brivenia.soundphysics.longrange.StationaryWhistleMath;
import com.brivenia.soundphysics.longrange.StationaryWhistleState;
import com.brivenia.soundphysics.utils.BoundedStableSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Bounded server-side presence and delivery diff for Create stationary whistles. */
public final class CreateStationaryWhistleServer {
    /**
     * One lifecycle holds whistle states for every dimension; observe writes to it and
     * onServerTick prunes, snapshots and may clear it.
     */
    private static final StationaryWhistleLifecycle LIFECYCLE = new StationaryWhistleLifecycle();
    /**
     * Per-player delivery memory keyed by UUID. An entry is dropped when the player goes offline
     * or lacks the payload channel, so the next delivery to them starts with a full snapshot.
     */
    private static final Map<UUID, PlayerState> PLAYERS = new HashMap<>();
    /**
     * Compared by reference, so any new server instance wipes the lifecycle and player maps
     * through resetFor before they are used.
     */
    private static MinecraftServer owningServer;
    /**
     * The four counters are cumulative and only feed diagnosticsLines; resetFor does not zero
     * them.
     */
    private static long observations;
    private static long packets;
    private static long stateFrames;
    private static long removals;

    private CreateStationaryWhistleServer() { }

    /**
     * Returns quietly when the feature is off. Only a non-null state from the lifecycle is counted
     * and passed to the flight recorder.
     */
    public static void observe(final ServerLevel level, final BlockPos pos, final int size, final int pitch, final boolean active) {
        if (level == null || pos == null || !enabled()) return;
        final MinecraftServer server = level.getServer();
        if (owningServer != server) resetFor(server);
        // Observations are stamped with the observing level's game time.
        final long tick = level.getGameTime();
        final StationaryWhistleKey key = new StationaryWhistleKey(level.dimension().location(), pos);
        final StationaryWhistleState state = LIFECYCLE.observe(key, size, pitch, active, tick);
        if (state != null) {
            observations++;
            SpraFlightRecorderHooks.stationaryWhistleState(state.key().toString(), state.key().dimension().toString(),
                    state.revision(), state.activationEpoch(), state.active(),
                    "server_observed size=" + state.size() + " pitch=" + state.extensionPitch(), tick);
        }
    }

    public static void onServerTick(final ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        // Without Create support, the tick leaves all state untouched.
        if (!CreateTrainCompatibility.supported()) return;
        if (owningServer != server) resetFor(server);
        // Overworld game time is the single clock for pruning, snapshots and heartbeat checks in
        // every dimension.
        final long tick = server.overworld().getGameTime();
        LIFECYCLE.prune(tick);
        final boolean enabled = enabled();
        // When disabled, the empty list still lets deliver send removals for what each player had
        // admitted.
        final List<StationaryWhistleState> snapshots = enabled ? LIFECYCLE.snapshots(tick) : List.of();
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            deliver(player, snapshots, tick, enabled);
        }
        final Set<UUID> online = server.getPlayerList().getPlayers().stream().map(ServerPlayer::getUUID)
                .collect(Collectors.toSet());
        // Dropping offline players means a reconnect gets a fresh PlayerState, and with it a full
        // snapshot.
        PLAYERS.keySet().removeIf(id -> !online.contains(id));
        // Clearing happens after delivery, so the removals in that delivery are built from each
        // player's old admitted set first.
        if (!enabled) LIFECYCLE.clear();
    }

    private static void deliver(final ServerPlayer player, final List<StationaryWhistleState> snapshots,
                                final long tick, final boolean enabled) {
        // Clients without the channel get nothing, and their state is forgotten so a later channel
        // starts with a full snapshot.
        if (!NetworkRegistry.hasChannel(player.connection, CreateStationaryWhistlePayload.TYPE.id())) {
            PLAYERS.remove(player.getUUID());
            return;
        }
        final ResourceLocation dimension = player.level().dimension().location();
        final PlayerState state = PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
        // A full snapshot is forced on first delivery, on a dimension change, or when the enabled
        // flag flips.
        final boolean full = !state.channelReady || !dimension.equals(state.dimension) || state.enabled != enabled;
        if (!enabled) {
            // On the first disabled tick, full is true because state.enabled was true, so an empty
            // full snapshot with up to 32 removals goes out. reset then stores enabled=false with
            // an empty set, so later disabled ticks send nothing.
            if (full || !state.admitted.isEmpty()) {
                send(player, dimension, tick, true, List.of(),
                        state.admitted.stream().filter(key -> key.dimension().equals(dimension))
                                .map(StationaryWhistleKey::position)
                                .sorted(Comparator.comparingLong(BlockPos::asLong))
                                .limit(32L).toList());
            }
            state.reset(dimension, false);
            return;
        }
        final Vec3 listener = player.getEyePosition();
        // Keep same-dimension whistles that pass the admission test, which takes into
        // account whether each one was already admitted for this player.
        final List<Candidate> eligible = snapshots.stream()
                .filter(snapshot -> snapshot.key().dimension().equals(dimension))
                .map(snapshot -> new Candidate(snapshot, Vec3.atCenterOf(snapshot.key().position()).distanceTo(listener)))
                .filter(candidate -> StationaryWhistleMath.admitted(state.admitted.contains(candidate.state.key()), candidate.distance))
                .toList();
        // Ties in distance are broken by key, so equal-distance whistles are picked in the same
        // order each tick.
        final Comparator<Candidate> nearestOrder = Comparator.comparingDouble((Candidate candidate) -> candidate.distance)
                .thenComparing(candidate -> candidate.state.key());
        final List<Candidate> nearest = BoundedStableSelection.smallest(eligible, 32, nearestOrder);
        final Set<StationaryWhistleKey> admitted = nearest.stream().map(candidate -> candidate.state.key())
                .collect(Collectors.toCollection(HashSet::new));
        // Removals are sorted by packed position and capped at 32 per packet.
        final List<BlockPos> removed = state.admitted.stream().filter(key -> !admitted.contains(key))
                .map(StationaryWhistleKey::position).sorted(Comparator.comparingLong(BlockPos::asLong))
                .limit(32L).toList();
        final ArrayList<CreateStationaryWhistlePayload.State> changed = new ArrayList<>();
        for (final Candidate candidate : nearest) {
            final StationaryWhistleState snapshot = candidate.state;
            final Sent sent = state.lastSent.get(snapshot.key());
            // The heartbeat depends on distance. If cadence were 20 and the last send was at tick
            // 100, an unchanged whistle is resent at tick 120.
            final int cadence = StationaryWhistleMath.heartbeatTicks(candidate.distance);
            if (full || sent == null || sent.revision != snapshot.revision() || tick - sent.tick >= cadence) {
                changed.add(wire(snapshot));
                state.lastSent.put(snapshot.key(), new Sent(snapshot.revision(), tick));
            }
        }
        // Send records are dropped for whistles no longer admitted, so a whistle that is admitted
        // again is sent again at once.
        state.lastSent.keySet().removeIf(key -> !admitted.contains(key));
        // Ticks with no change, no removal and no full snapshot send no packet.
        if (full || !changed.isEmpty() || !removed.isEmpty()) {
            send(player, dimension, tick, full, CreateStationaryWhistlePayload.orderedStates(changed), removed);
        }
        // The new admitted set is stored only after the diff, because the next tick's admission
        // hysteresis and removals read it.
        state.admitted.clear();
        state.admitted.addAll(admitted);
        state.channelReady = true;
        state.dimension = dimension;
        state.enabled = true;
    }

    /**
     * The dimension is not copied here because the payload carries it once for the whole packet.
     */
    private static CreateStationaryWhistlePayload.State wire(final StationaryWhistleState state) {
        return new CreateStationaryWhistlePayload.State(state.key().position(), state.revision(),
                state.activationEpoch(), state.size(), state.extensionPitch(), state.active());
    }

    private static void send(final ServerPlayer player, final ResourceLocation dimension, final long tick,
                             final boolean fullSnapshot,
                             final List<CreateStationaryWhistlePayload.State> states,
                             final List<BlockPos> removed) {
        PacketDistributor.sendToPlayer(player, new CreateStationaryWhistlePayload(dimension, tick, fullSnapshot,
                states, CreateStationaryWhistlePayload.orderedRemovals(removed)));
        packets++;
        stateFrames += states.size();
        removals += removed.size();
    }

    /**
     * The cap and estimate figures in this text are fixed literals, not values read from the
     * lifecycle.
     */
    public static List<String> diagnosticsLines() {
        return List.of("Create stationary whistles server: tracked=" + LIFECYCLE.size()
                + " observations=" + observations + " packets=" + packets + " states=" + stateFrames
                + " removals=" + removals + " rejected=" + LIFECYCLE.rejected()
                + " globalCap=256 playerCap=32 payloadEstimate=1536");
    }

    /**
     * All three config switches must be on, and a missing config counts as disabled.
     */
    private static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.longRangeEmittersEnabled.get()
                && SoundPhysicsMod.CONFIG.createTrainLongRangeEnabled.get()
                && SoundPhysicsMod.CONFIG.stationaryWhistleLongRangeEnabled.get();
    }

    private static void resetFor(final MinecraftServer server) {
        LIFECYCLE.clear();
        PLAYERS.clear();
        owningServer = server;
    }

    /**
     * Revision and tick of the last state sent for one whistle, used for change and heartbeat
     * checks.
     */
    private record Sent(int revision, long tick) { }

    /**
     * Distance is measured from the whistle block's center to the player's eye position.
     */
    private record Candidate(StationaryWhistleState state, double distance) { }

    /**
     * A new instance has channelReady false, which makes its first delivery a full snapshot.
     */
    private static final class PlayerState {
        private final Set<StationaryWhistleKey> admitted = new HashSet<>();
        private final Map<StationaryWhistleKey, Sent> lastSent = new HashMap<>();
        private ResourceLocation dimension;
        private boolean channelReady;
        private boolean enabled;

        /**
         * Used only by the disabled path; channelReady is set true so only an enabled flip or a
         * dimension change forces the next full snapshot.
         */
        private void reset(final ResourceLocation dimension, final boolean enabled) {
            this.admitted.clear();
            this.lastSent.clear();
            this.dimension = dimension;
            this.channelReady = true;
            this.enabled = enabled;
        }
    }
}
