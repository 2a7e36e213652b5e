/*
 * Delays train-whistle playback until a simulated wavefront from the emission point reaches the
 * listener at the configured speed of sound. `schedule` enqueues one event per whistle key and
 * motion epoch. `tick`, run each client tick, clears the queue on a level or camera change, time
 * rollback, speed change or listener jump, estimates listener velocity and advances the queue. Due
 * events are played through `CreateTrainWhistleClient.playPropagatedTransient`. Each reset
 * advances a timing epoch stored in payloads, which `currentTimingEpoch` lets callers check.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangePointMotionInterpolator;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.whistle.TrainWhistleProfile;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.AcousticWavefrontEvent;
import com.brivenia.soundphysics.propagation.BoundedWavefrontEventQueue;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Client-local scheduling of physical train-whistle wavefronts. */
final class CreateTrainWhistlePropagationClient {
    /**
     * Allowed lateness, in seconds, handed to every event.
     */
    private static final double MAXIMUM_LATENESS_SECONDS = 0.35D;
    /**
     * A listener move larger than this between ticks counts as a jump and resets the queue.
     */
    private static final double LISTENER_DISCONTINUITY_BLOCKS = 16.0D;
    private static final BoundedWavefrontEventQueue<WavefrontKey, Payload> PENDING =
            new BoundedWavefrontEventQueue<>();

    private static ClientLevel observedLevel;
    private static Object observedCamera;
    private static Vec3 previousListenerPosition;
    /**
     * Long.MIN_VALUE marks that there is no previous tick.
     */
    private static long previousTick = Long.MIN_VALUE;
    /**
     * Raw bit patterns are compared, so any change in the speed value, however small, counts.
     */
    private static long speedBits;
    private static boolean speedObserved;
    /**
     * Starts at 1, and advancing from Long.MAX_VALUE wraps back to 1.
     */
    private static long timingEpoch = 1L;

    private static long scheduled;
    private static long delivered;
    private static long duplicateRejects;
    private static long capacityEvictions;
    private static long lateDrops;
    private static long invalidDrops;
    private static long resets;

    private CreateTrainWhistlePropagationClient() {
    }

    /**
     * Returns true once an event is offered, even if it is rejected as a duplicate. Returns false
     * for invalid input, another dimension, an expired snapshot, or a source out of range or too
     * close.
     */
    static boolean schedule(Minecraft minecraft, ResourceLocation markerId,
            LongRangePointMotionInterpolator interpolator, TrainWhistleProfile profile,
            boolean manualPriority, UUID trainId, ResourceLocation dimension,
            String logicalKey, @Nullable CreateTrainWhistleClient.ApproachKey approachKey,
            @Nullable AcousticCapsule sourceExposureCapsule, long clientTick) {
        if (!enabled() || minecraft == null || minecraft.level == null || minecraft.player == null
                || markerId == null || interpolator == null || profile == null || trainId == null
                || dimension == null || logicalKey == null || clientTick < 0L
                || !minecraft.level.dimension().location().equals(dimension)) {
            return false;
        }
        LongRangePointMotionInterpolator.Snapshot snapshot = interpolator.snapshot(clientTick);
        if (snapshot.expired()) {
            return false;
        }
        // Runs before the distance check, so an event is never scheduled beside ones timed with a
        // stale speed.
        synchronizeSpeed();
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        double distance = snapshot.position().distanceTo(listener);
        double speedOfSound = speedOfSound();
        // Sources 1024 or more blocks away are skipped, and so are those whose travel time is
        // 0.035 s or less, about 12 blocks at 343.
        if (!Double.isFinite(distance) || distance >= 1024.0D || distance / speedOfSound <= 0.035D) {
            return false;
        }
        PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(OwnerKind.CREATE_TRAIN,
                trainId.toString());
        // A negative snapshot epoch is treated as 0.
        long motionEpoch = Math.max(0L, snapshot.effectiveEpoch());
        // Only events of the train's current motion epoch stay queued.
        PENDING.removeIf(event -> event.owner().equals(owner)
                && event.motionEpoch() != motionEpoch);
        WavefrontKey key = new WavefrontKey(trainId, logicalKey, markerId, motionEpoch);
        AcousticPropagationDescriptor descriptor = new AcousticPropagationDescriptor(owner,
                PropagationCapabilities.of(PropagationCapability.EVENT_LAG,
                        PropagationCapability.ATTACHED_NEAR_FIELD));
        Payload payload = new Payload(markerId, profile, manualPriority, trainId, dimension,
                logicalKey, approachKey, snapshot.position(), motion(snapshot), sourceExposureCapsule,
                descriptor, timingEpoch);
        // Travel time across the full 1024-block range plus one second, clamped to 1..30 seconds.
        double maximumLifetime = Math.min(30.0D, Math
                .max(1.0D, 1024.0D / speedOfSound + 1.0D));
        // Emission time is the client tick in seconds, so tick 200 becomes 10.0. At 343 the
        // lifetime is about 1024 / 343 + 1 ≈ 3.99 s.
        AcousticWavefrontEvent<WavefrontKey, Payload> event = new AcousticWavefrontEvent<>(key, owner,
                clientTick / 20.0D, snapshot.position(), minecraft.level.dimension(), motionEpoch,
                payload, MAXIMUM_LATENESS_SECONDS, maximumLifetime);
        BoundedWavefrontEventQueue.OfferResult<WavefrontKey> offered = PENDING.offer(event);
        // A duplicate rejection is not counted as scheduled, but a capacity eviction is.
        if (offered.status() == BoundedWavefrontEventQueue.OfferStatus.DUPLICATE_REJECTED) {
            duplicateRejects++;
        } else {
            scheduled++;
            if (offered.status() == BoundedWavefrontEventQueue.OfferStatus.CAPACITY_EVICTED) {
                capacityEvictions++;
            }
        }
        return true;
    }

    static void tick(Minecraft minecraft, long clientTick) {
        if (!enabled() || minecraft == null || minecraft.level == null
                || minecraft.player == null) {
            // When the feature is off or there is no level or player, everything is cleared,
            // including the tracked listener state.
            clear("feature_disabled");
            return;
        }
        ClientLevel level = minecraft.level;
        Object camera = minecraft.getCameraEntity();
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        long currentSpeedBits = Double.doubleToLongBits(speedOfSound());
        // After a clear `observedLevel` is null, so the first tick never counts as an identity
        // change.
        boolean identityChanged = observedLevel != null
                && (observedLevel != level || observedCamera != camera);
        boolean timeRollback = previousTick != Long.MIN_VALUE && clientTick < previousTick;
        boolean speedChanged = speedObserved && speedBits != currentSpeedBits;
        boolean listenerDiscontinuity = previousListenerPosition != null
                && previousListenerPosition.distanceTo(listener) > LISTENER_DISCONTINUITY_BLOCKS;
        if (identityChanged || timeRollback || speedChanged || listenerDiscontinuity) {
            // Resetting the previous position and tick here forces this tick's listener velocity
            // to zero.
            PENDING.clear();
            resets++;
            advanceTimingEpoch();
            previousListenerPosition = null;
            previousTick = Long.MIN_VALUE;
        }
        Vec3 listenerVelocity = Vec3.ZERO;
        if (previousListenerPosition != null && previousTick != Long.MIN_VALUE
                && clientTick > previousTick) {
            // Velocity is in blocks per second; moving 1 block over 2 ticks (0.1 s) gives 10.
            double elapsed = (clientTick - previousTick) / 20.0D;
            if (elapsed > 0.0D) {
                listenerVelocity = listener.subtract(previousListenerPosition).scale(1.0D / elapsed);
            }
        }
        BoundedWavefrontEventQueue.AdvanceResult<WavefrontKey, Payload> result = PENDING.advance(
                clientTick / 20.0D, listener, listenerVelocity, speedOfSound(), level.dimension());
        for (BoundedWavefrontEventQueue.Delivery<WavefrontKey, Payload> delivery : result.deliveries()) {
            CreateTrainWhistleClient.playPropagatedTransient(minecraft, delivery.event().payload(),
                    clientTick);
            delivered++;
        }
        // Any reason other than TOO_LATE counts as an invalid drop.
        result.drops().forEach(drop -> {
            if (drop.reason() == BoundedWavefrontEventQueue.DropReason.TOO_LATE) {
                lateDrops++;
            } else {
                invalidDrops++;
            }
        });
        // Stored after delivery, so the next tick's checks compare against this one.
        observedLevel = level;
        observedCamera = camera;
        previousListenerPosition = listener;
        previousTick = clientTick;
        speedBits = currentSpeedBits;
        speedObserved = true;
    }

    static void clearFamily(boolean manual) {
        // Removes only manual or only automatic events, as `manual` selects.
        PENDING.removeIf(event -> event.payload().manualPriority() == manual);
    }

    static void clear(String reason) {
        // A clear counts as a reset only when events were pending.
        if (PENDING.size() > 0) {
            resets++;
        }
        PENDING.clear();
        advanceTimingEpoch();
        observedLevel = null;
        observedCamera = null;
        previousListenerPosition = null;
        previousTick = Long.MIN_VALUE;
        // Leaves the next speed check as a first observation, not a change.
        speedObserved = false;
        speedBits = 0L;
    }

    static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get();
    }

    static boolean currentTimingEpoch(long candidate) {
        // Payloads created before the last reset carry an older epoch and fail this check.
        return candidate == timingEpoch;
    }

    static List<String> diagnosticsLines() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Train whistle wavefronts: enabled=" + enabled() + ", pending=" + PENDING.size()
                + "/" + PENDING.capacity() + ", scheduled=" + scheduled + ", delivered=" + delivered
                + ", duplicateRejects=" + duplicateRejects + ", capacityEvictions="
                + capacityEvictions + ", lateDrops=" + lateDrops + ", invalidDrops=" + invalidDrops
                + ", resets=" + resets);
        return List.copyOf(lines);
    }

    private static ManagedDopplerMotion motion(LongRangePointMotionInterpolator.Snapshot snapshot) {
        return new ManagedDopplerMotion(snapshot.velocityReliable() ? snapshot.velocity() : Vec3.ZERO,
                snapshot.effectiveEpoch(), snapshot.velocityReliable(), snapshot.authoritativeVelocity(),
                snapshot.authoritativeVelocityReliable(),
                snapshot.velocityTransitionReason().name().toLowerCase(Locale.ROOT));
    }

    private static double speedOfSound() {
        // Falls back to 343 when the config is missing or its value is not finite or not positive.
        if (SoundPhysicsMod.CONFIG == null) {
            return 343.0D;
        }
        double value = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        return Double.isFinite(value) && value > 0.0D ? value : 343.0D;
    }

    private static void synchronizeSpeed() {
        long current = Double.doubleToLongBits(speedOfSound());
        // A changed speed invalidates the timing of every pending event, so the queue is dropped.
        if (speedObserved && current != speedBits) {
            PENDING.clear();
            resets++;
            advanceTimingEpoch();
        }
        speedBits = current;
        speedObserved = true;
    }

    private static void advanceTimingEpoch() {
        // Never yields 0 or a negative value.
        timingEpoch = timingEpoch == Long.MAX_VALUE ? 1L : timingEpoch + 1L;
    }

    /**
     * The motion epoch is part of the key, so the same whistle in a new motion epoch is a
     * different event.
     */
    record WavefrontKey(UUID trainId, String logicalKey, ResourceLocation markerId,
            long motionEpoch) {
    }

    record Payload(ResourceLocation markerId, TrainWhistleProfile profile, boolean manualPriority,
            UUID trainId, ResourceLocation dimension, String logicalKey,
            @Nullable CreateTrainWhistleClient.ApproachKey approachKey, Vec3 emissionPosition,
            ManagedDopplerMotion emissionMotion,
            @Nullable AcousticCapsule sourceExposureCapsule,
            AcousticPropagationDescriptor propagationDescriptor,
            long timingEpoch) {
    }
}
