/*
 * Detects stop events for Create trains and sends each one to nearby clients. tick groups the
 * resolved body segments by train, and updateTrain feeds each train's absolute speed into that
 * train's TrainStopMath transition state. When the transition returns an emission, each player
 * with the stop channel gets the closest point on the nearest segment in their dimension, provided
 * it lies within 448 blocks of their eyes. Tracked trains persist across ticks, are forgotten
 * after 400 ticks unobserved, and are capped at 512.
 */
package com.brivenia.soundphysics.integration.create.server;

import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.Train;
import com.brivenia.soundphysics.integration.create.network.CreateTrainStopPayload;
import com.brivenia.soundphysics.longrange.TrainBodySegment;
import com.brivenia.soundphysics.longrange.TrainStopMath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

final class CreateTrainStopServer {

    /**
     * Upper bound on TRAINS; past it the least recently observed trains are evicted.
     */
    private static final int MAX_TRACKED_TRAINS = 512;
    private static final Map<UUID, TrackedTrain> TRAINS = new HashMap<>();
    private static MinecraftServer owningServer;
    private static long triggered;
    private static long delivered;
    private static long outOfRange;
    private static volatile String lastReason = "none";

    private CreateTrainStopServer() {
    }

    static void tick(
            GlobalRailwayManager manager,
            MinecraftServer server,
            List<TrainBodySegment> segments,
            long gameTick,
            boolean enabled) {
        if (owningServer != server) {
            clear();
            owningServer = server;
        }
        // Disabling drops all transition state, so a re-enabled train starts from a fresh state.
        if (!enabled) {
            TRAINS.clear();
            lastReason = "disabled";
            return;
        }
        Map<UUID, List<TrainBodySegment>> segmentsByTrain = new HashMap<>();
        for (TrainBodySegment segment : segments) {
            segmentsByTrain.computeIfAbsent(segment.key().trainId(), ignored -> new ArrayList<>()).add(segment);
        }
        // Trains without resolved segments are still visited but return early without refreshing
        // lastObservedTick, so they age out.
        manager.trains.values().stream()
                .filter(java.util.Objects::nonNull)
                .sorted(Comparator.comparing(train -> train.id.toString()))
                .forEach(train -> updateTrain(train, server, segmentsByTrain.getOrDefault(train.id, List.of()), gameTick));
        TRAINS.entrySet().removeIf(entry -> gameTick - entry.getValue().lastObservedTick > 400L);
        // Evicts one least recently observed train per pass until the map fits; each pass scans
        // the whole map.
        while (TRAINS.size() > MAX_TRACKED_TRAINS) {
            TRAINS.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().lastObservedTick))
                    .ifPresent(entry -> TRAINS.remove(entry.getKey(), entry.getValue()));
        }
    }

    private static void updateTrain(
            Train train,
            MinecraftServer server,
            List<TrainBodySegment> segments,
            long gameTick) {
        // Checked before computeIfAbsent, so a skipped train never creates or refreshes an entry.
        if (train.invalid || train.derailed || !Double.isFinite(train.speed) || segments.isEmpty()) {
            return;
        }
        TrackedTrain tracked = TRAINS.computeIfAbsent(train.id, ignored -> new TrackedTrain());
        tracked.lastObservedTick = gameTick;
        TrainStopMath.Emission emission = tracked.transition.update(Math.abs(train.speed), gameTick);
        if (emission == null) {
            lastReason = tracked.transition.moving() ? "moving" : "no_transition";
            return;
        }
        triggered++;
        int sent = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!NetworkRegistry.hasChannel(player.connection, CreateTrainStopPayload.TYPE.id())) {
                continue;
            }
            ResourceLocation dimension = player.level().dimension().location();
            // Nearest segment by capsule distance to the eye among those in the player's
            // dimension; players in a dimension with none are skipped.
            TrainBodySegment nearest = segments.stream()
                    .filter(segment -> segment.key().dimension().equals(dimension))
                    .min(Comparator.comparingDouble(segment -> segment.capsule().distanceTo(player.getEyePosition())))
                    .orElse(null);
            if (nearest == null) {
                continue;
            }
            Vec3 position = nearest.capsule().closestPoint(player.getEyePosition());
            // Range is measured from the eye to the closest point on that capsule.
            if (position.distanceTo(player.getEyePosition()) > 448.0) {
                outOfRange++;
                continue;
            }
            PacketDistributor.sendToPlayer(player, new CreateTrainStopPayload(
                    train.id,
                    dimension,
                    emission.sequence(),
                    emission.gameTick(),
                    position,
                    (float) emission.releaseScale()));
            sent++;
            delivered++;
        }
        // With several trains in one tick, lastReason reflects only the last train that set it.
        lastReason = sent == 0 ? "triggered_no_eligible_client" : "triggered_sent_" + sent;
    }

    static List<String> diagnosticsLines() {
        return List.of("Create train stop server: tracked=" + TRAINS.size()
                + " triggered=" + triggered
                + " delivered=" + delivered
                + " outOfRange=" + outOfRange
                + " lastReason=" + lastReason
                + " range=256.0 cooldown=100");
    }

    private static void clear() {
        TRAINS.clear();
        lastReason = "server_changed";
    }

    private static final class TrackedTrain {
        private final TrainStopMath.TransitionState transition = new TrainStopMath.TransitionState();
        private long lastObservedTick;
    }
}
