/*
 * Queues source bind and destroy events under a lock until a consumer drains them as a single
 * batch. Each event carries the epoch current when it was queued. Both invalidate and clear
 * advance the epoch and discard queued events, and invalidate also sets a flag that only the next
 * drain reports. When 1024 events are waiting, further events are counted in dropped instead of
 * being queued.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.SoundInstanceResolver;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

final class PropellerSourceEvents {

    static final int CAPACITY = 1024;

    private final ArrayDeque<Event> events = new ArrayDeque<>();
    /**
     * Volatile so epoch() can be read without taking the lock that guards every write.
     */
    private volatile long epoch;
    private boolean invalidation;
    /**
     * Cumulative: neither drain nor clear resets it.
     */
    private long dropped;

    long epoch() {
        return epoch;
    }

    synchronized long dropped() {
        return dropped;
    }

    synchronized void bound(SoundInstance sound, SoundInstanceResolver.ResolvedSound resolved, int sourceId,
            long generation) {
        offer(new Event(epoch, sound, resolved, sourceId, generation, false));
    }

    synchronized void destroyed(int sourceId, long generation) {
        offer(new Event(epoch, null, null, sourceId, generation, true));
    }

    /**
     * Only called from synchronized methods. Events with a non-positive id or generation are
     * ignored and are not counted as dropped.
     */
    private void offer(Event event) {
        if (event.generation() <= 0L || event.sourceId() <= 0) {
            return;
        }
        if (events.size() == CAPACITY) {
            dropped++;
            return;
        }
        events.addLast(event);
    }

    synchronized void invalidate() {
        epoch++;
        events.clear();
        invalidation = true;
    }

    synchronized void clear() {
        epoch++;
        events.clear();
    }

    synchronized Batch drain() {
        // The batch gets an immutable copy of the events, so clearing the queue afterwards does
        // not affect it.
        Batch batch = new Batch(epoch, invalidation, List.copyOf(events), dropped);
        events.clear();
        invalidation = false;
        return batch;
    }

    record Event(long epoch,
                 SoundInstance sound,
                 SoundInstanceResolver.ResolvedSound resolved,
                 int sourceId,
                 long generation,
                 boolean destroyed) {
    }

    record Batch(long epoch, boolean invalidation, List<Event> events, long dropped) {
    }
}
