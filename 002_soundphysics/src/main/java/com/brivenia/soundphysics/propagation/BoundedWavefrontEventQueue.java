/*
 * Buffers pending wavefront events in insertion order, keyed by event key and capped at no more
 * than 64. offer rejects a key that is already present and evicts the oldest entry when the buffer
 * is full. advance walks every pending event against one listener sample. It drops events on a
 * dimension change, expiry, invalid crossing geometry or excessive lateness, and delivers those
 * that WavefrontCrossingMath reports as already arrived. Events not yet emitted or not yet reached
 * stay pending for the next call.
 */
package com.brivenia.soundphysics.propagation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class BoundedWavefrontEventQueue<K, P> {

    public enum OfferStatus {
        ADDED,
        DUPLICATE_REJECTED,
        CAPACITY_EVICTED
    }

    public enum DropReason {
        DIMENSION_CHANGED,
        EXPIRED,
        INVALID_GEOMETRY,
        TOO_LATE
    }

    private final int capacity;
    /**
     * Insertion order makes the first entry the oldest offered, and duplicates are rejected rather
     * than re-inserted, so an existing key never moves.
     */
    private final LinkedHashMap<K, AcousticWavefrontEvent<K, P>> pending = new LinkedHashMap<>();

    public BoundedWavefrontEventQueue() {
        this(64);
    }

    public BoundedWavefrontEventQueue(int capacity) {
        if (capacity <= 0 || capacity > 64) {
            throw new IllegalArgumentException("Wavefront capacity must be within the hard event bound");
        }
        this.capacity = capacity;
    }

    public OfferResult<K> offer(AcousticWavefrontEvent<K, P> event) {
        Objects.requireNonNull(event, "event");
        // The existing event is kept and the new one is discarded, with the count unchanged.
        if (pending.containsKey(event.key())) {
            return new OfferResult<>(OfferStatus.DUPLICATE_REJECTED, event.key(), null, pending.size());
        }
        K evicted = null;
        // Exactly one entry is evicted. For example, with capacity 2 holding A and B, offering C
        // evicts A and returns CAPACITY_EVICTED with evicted key A and a count of 2.
        if (pending.size() >= capacity) {
            Iterator<Map.Entry<K, AcousticWavefrontEvent<K, P>>> iterator =
                    pending.entrySet().iterator();
            if (iterator.hasNext()) {
                evicted = iterator.next().getKey();
                iterator.remove();
            }
        }
        pending.put(event.key(), event);
        return new OfferResult<>(
                evicted == null ? OfferStatus.ADDED : OfferStatus.CAPACITY_EVICTED,
                event.key(),
                evicted,
                pending.size());
    }

    public AdvanceResult<K, P> advance(
            double receiveTimeSeconds,
            Vec3 listenerPositionAtReceive,
            Vec3 listenerVelocityAtReceive,
            double speedOfSound,
            ResourceKey<Level> dimension) {
        // Bad input leaves the queue untouched and returns empty lists with invalidInput set.
        if (!Double.isFinite(receiveTimeSeconds) || receiveTimeSeconds < 0.0D
                || !finite(listenerPositionAtReceive) || !finite(listenerVelocityAtReceive)
                || !Double.isFinite(speedOfSound) || speedOfSound <= 0.0D
                || dimension == null) {
            return new AdvanceResult<>(List.of(), List.of(), pending.size(), true);
        }
        List<Delivery<K, P>> deliveries = new ArrayList<>();
        List<Drop<K, P>> drops = new ArrayList<>();
        Iterator<Map.Entry<K, AcousticWavefrontEvent<K, P>>> iterator =
                pending.entrySet().iterator();
        while (iterator.hasNext()) {
            AcousticWavefrontEvent<K, P> event = iterator.next().getValue();
            // The dimension check runs before the time checks, so even events not yet emitted are
            // dropped when the dimension differs.
            if (!dimension.equals(event.dimension())) {
                drops.add(new Drop<>(event, DropReason.DIMENSION_CHANGED));
                iterator.remove();
                continue;
            }
            if (receiveTimeSeconds < event.emissionTimeSeconds()) {
                continue;
            }
            double age = receiveTimeSeconds - event.emissionTimeSeconds();
            // An age exactly equal to the lifetime is still processed.
            if (age > event.maximumLifetimeSeconds()) {
                drops.add(new Drop<>(event, DropReason.EXPIRED));
                iterator.remove();
                continue;
            }
            WavefrontCrossingMath.Crossing crossing = WavefrontCrossingMath.nextCrossing(
                    event.emissionTimeSeconds(),
                    event.emissionPosition(),
                    receiveTimeSeconds,
                    listenerPositionAtReceive,
                    listenerVelocityAtReceive,
                    speedOfSound);
            if (crossing.kind() == WavefrontCrossingMath.CrossingKind.INVALID) {
                drops.add(new Drop<>(event, DropReason.INVALID_GEOMETRY));
                iterator.remove();
                continue;
            }
            // Any kind other than INVALID or ALREADY_ARRIVED leaves the event pending.
            if (crossing.kind() != WavefrontCrossingMath.CrossingKind.ALREADY_ARRIVED) {
                continue;
            }
            // Lateness is the age minus the straight-line travel time to the listener's current
            // position. For example, emission at 10.0, receive at 10.5, a distance of 34.3 and a
            // speed of 343 give a delay of 0.1 and a lateness of 0.4, which is TOO_LATE against a
            // limit of 0.25. The 1e-9 slack absorbs rounding at the limit.
            double geometricDelay =
                    listenerPositionAtReceive.distanceTo(event.emissionPosition()) / speedOfSound;
            double lateness = Math.max(0.0D, age - geometricDelay);
            if (lateness <= event.maximumLatenessSeconds() + 1.0e-9D) {
                deliveries.add(new Delivery<>(
                        event,
                        receiveTimeSeconds,
                        lateness,
                        crossing.residual()));
            } else {
                drops.add(new Drop<>(event, DropReason.TOO_LATE));
            }
            // Delivered and too-late events are both removed, so each event resolves at most once.
            iterator.remove();
        }
        return new AdvanceResult<>(deliveries, drops, pending.size(), false);
    }

    /**
     * Returns how many events were removed.
     */
    public int removeIf(Predicate<AcousticWavefrontEvent<K, P>> predicate) {
        Objects.requireNonNull(predicate, "predicate");
        int before = pending.size();
        pending.values().removeIf(predicate);
        return before - pending.size();
    }

    public boolean remove(K key) {
        return pending.remove(key) != null;
    }

    public void clear() {
        pending.clear();
    }

    public int size() {
        return pending.size();
    }

    public int capacity() {
        return capacity;
    }

    /**
     * Returns an immutable snapshot in insertion order that later queue changes do not affect.
     */
    public List<AcousticWavefrontEvent<K, P>> pendingEvents() {
        return List.copyOf(pending.values());
    }

    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    public record OfferResult<K>(
            OfferStatus status,
            K key,
            @Nullable K evictedKey,
            int pendingCount) {
    }

    public record Delivery<K, P>(
            AcousticWavefrontEvent<K, P> event,
            double receiveTimeSeconds,
            double latenessSeconds,
            double residual) {
    }

    public record Drop<K, P>(
            AcousticWavefrontEvent<K, P> event,
            DropReason reason) {
    }

    /**
     * pendingCount is the size after the pass, and invalidInput separates rejected arguments from
     * a pass that simply produced nothing.
     */
    public record AdvanceResult<K, P>(
            List<Delivery<K, P>> deliveries,
            List<Drop<K, P>> drops,
            int pendingCount,
            boolean invalidInput) {

        /**
         * Copies the lists so callers receive immutable lists independent of the lists advance
         * built.
         */
        public AdvanceResult {
            deliveries = List.copyOf(deliveries);
            drops = List.copyOf(drops);
        }
    }
}
