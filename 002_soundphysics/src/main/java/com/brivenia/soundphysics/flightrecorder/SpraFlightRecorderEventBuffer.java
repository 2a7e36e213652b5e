/*
 * Bounded multi-producer event buffer: producers call offer, which reserves a slot by raising
 * depth against capacity before enqueueing, and a consumer calls drain or drainAll to poll events
 * and release their slots. depth is kept apart from the queue so the capacity check is one atomic
 * read. Once accepting turns false, through closeForOffers or producerFailed, later offers are
 * counted as late rejections, while offers refused for lack of room are counted as drops by kind
 * and mode. health copies every counter into a record.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class SpraFlightRecorderEventBuffer implements SpraFlightRecorderHooks.EventSink {
    private final ConcurrentLinkedQueue<SpraFlightRecorderEvent> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger depth = new AtomicInteger();
    /**
     * Atomic so resize can change it while producers are offering; it is always clamped to
     * 1..65536.
     */
    private final AtomicInteger capacity;
    /**
     * Highest depth produced by an accepted offer.
     */
    private final AtomicInteger highWater = new AtomicInteger();
    private final AtomicBoolean accepting = new AtomicBoolean(true);
    private final AtomicLong offered = new AtomicLong();
    private final AtomicLong drained = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong rejectedLate = new AtomicLong();
    /**
     * Counters are created lazily on the first drop of a given kind.
     */
    private final ConcurrentHashMap<String, AtomicLong> dropsByKind = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<SpraFlightRecorderMode, AtomicLong> dropsByMode =
            new ConcurrentHashMap<>();
    private final Consumer<Throwable> producerFailure;

    public SpraFlightRecorderEventBuffer(int capacity, Consumer<Throwable> producerFailure) {
        this.capacity = new AtomicInteger(clampCapacity(capacity));
        // A null callback becomes a no-op so producerFailed can call it unconditionally.
        this.producerFailure = producerFailure == null ? ignored -> {} : producerFailure;
    }

    @Override
    public boolean offer(SpraFlightRecorderEvent event) {
        // A closed buffer refuses before depth is touched; this counts as rejectedLate, not as
        // dropped.
        if (!this.accepting.get()) {
            this.rejectedLate.incrementAndGet();
            return false;
        }
        int current;
        // The loop reserves one slot and retries if another producer changed depth between the
        // read and the set. Example: with capacity 4 and depth 3, the change from 3 to 4 succeeds,
        // and the next producer then sees 4 >= 4 and drops its event.
        do {
            current = this.depth.get();
            if (current >= this.capacity.get()) {
                this.recordDrop(event);
                return false;
            }
        } while (!this.depth.compareAndSet(current, current + 1));
        // The buffer may have closed between the first check and the reservation, so the slot is
        // given back.
        if (!this.accepting.get()) {
            this.depth.decrementAndGet();
            this.rejectedLate.incrementAndGet();
            return false;
        }
        this.queue.offer(event);
        // Closing can race with the enqueue; the event is withdrawn and its slot released only if
        // remove finds it, and if a drain already took it, the offer counts as accepted.
        if (!this.accepting.get() && this.queue.remove(event)) {
            this.depth.decrementAndGet();
            this.rejectedLate.incrementAndGet();
            return false;
        }
        this.offered.incrementAndGet();
        // current + 1 is the depth this offer produced.
        this.highWater.accumulateAndGet(current + 1, Math::max);
        return true;
    }

    @Override
    public void producerFailed(Throwable throwable) {
        // New offers are stopped before the callback runs.
        this.accepting.set(false);
        this.producerFailure.accept(throwable);
    }

    public int drain(int maximum, Consumer<SpraFlightRecorderEvent> consumer) {
        int count = 0;
        // A negative maximum acts as zero and returns 0 without polling.
        int limit = Math.max(0, maximum);
        while (count < limit) {
            SpraFlightRecorderEvent event = this.queue.poll();
            if (event == null) {
                break;
            }
            // The slot is released before the consumer runs; if the consumer throws, this call's
            // count is never added to drained.
            this.depth.decrementAndGet();
            consumer.accept(event);
            count++;
        }
        this.drained.addAndGet(count);
        return count;
    }

    public int drainAll(Consumer<SpraFlightRecorderEvent> consumer) {
        return this.drain(Integer.MAX_VALUE, consumer);
    }

    public void resize(int newCapacity) {
        this.capacity.set(clampCapacity(newCapacity));
    }

    public void closeForOffers() {
        this.accepting.set(false);
    }

    public void clear() {
        // Only the queue and depth are reset; highWater and all counters keep their values.
        this.queue.clear();
        this.depth.set(0);
    }

    public Health health() {
        return new Health(
                this.accepting.get(),
                this.capacity.get(),
                this.depth.get(),
                this.highWater.get(),
                this.offered.get(),
                this.drained.get(),
                this.dropped.get(),
                this.rejectedLate.get(),
                immutableStringCounters(this.dropsByKind),
                immutableModeCounters(this.dropsByMode));
    }

    /**
     * Called by offer when the buffer is full, using the kind and mode carried by the event.
     */
    private void recordDrop(SpraFlightRecorderEvent event) {
        this.dropped.incrementAndGet();
        this.dropsByKind.computeIfAbsent(event.eventKind(), ignored -> new AtomicLong())
                .incrementAndGet();
        this.dropsByMode.computeIfAbsent(event.mode(), ignored -> new AtomicLong())
                .incrementAndGet();
    }

    /**
     * Lets producers count a drop for an event they never offered.
     */
    @Override
    public void recordDrop(String eventKind, SpraFlightRecorderMode mode) {
        this.dropped.incrementAndGet();
        this.dropsByKind.computeIfAbsent(eventKind, ignored -> new AtomicLong())
                .incrementAndGet();
        this.dropsByMode.computeIfAbsent(mode, ignored -> new AtomicLong())
                .incrementAndGet();
    }

    private static Map<String, Long> immutableStringCounters(Map<String, AtomicLong> source) {
        LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        // Keys are sorted so the snapshot order is stable; each counter is read separately, so the
        // map is not one atomic snapshot.
        source.keySet().stream().sorted().forEach(key -> result.put(key, source.get(key).get()));
        return Collections.unmodifiableMap(result);
    }

    private static Map<SpraFlightRecorderMode, Long> immutableModeCounters(
            Map<SpraFlightRecorderMode, AtomicLong> source) {
        LinkedHashMap<SpraFlightRecorderMode, Long> result = new LinkedHashMap<>();
        // Follows enum declaration order and leaves out modes that have no drops.
        for (SpraFlightRecorderMode mode : SpraFlightRecorderMode.values()) {
            AtomicLong value = source.get(mode);
            if (value != null) {
                result.put(mode, value.get());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static int clampCapacity(int value) {
        // Example: 0 becomes 1 and 100000 becomes 65536.
        return Math.max(1, Math.min(65536, value));
    }

    public record Health(
            boolean accepting,
            int capacity,
            int depth,
            int highWater,
            long offered,
            long drained,
            long dropped,
            long rejectedLate,
            Map<String, Long> dropsByKind,
            Map<SpraFlightRecorderMode, Long> dropsByMode) {}
}
