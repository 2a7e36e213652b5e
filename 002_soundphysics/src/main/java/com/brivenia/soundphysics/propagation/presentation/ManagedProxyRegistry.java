/*
 * Bounded, synchronized map from a caller-chosen key to a ManagedProxyTakeover, with each entry
 * stamped with the tick at which it was last acquired or retained. When a new key arrives at
 * capacity, the entry with the smallest tick is reset and dropped. Removal and clearing reset the
 * takeover with a reason string before discarding it, but a takeover replaced in retain is dropped
 * without a reset.
 */
package com.brivenia.soundphysics.propagation.presentation;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ManagedProxyRegistry<K> {
    public static final int DEFAULT_CAPACITY = 64;

    private final int capacity;
    private final LinkedHashMap<K, Entry> entries = new LinkedHashMap<>();

    public ManagedProxyRegistry() {
        this(DEFAULT_CAPACITY);
    }

    public ManagedProxyRegistry(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
    }

    /**
     * Returns the same takeover for a known key and refreshes its tick; a new key may first evict
     * the oldest entry, so the size does not exceed capacity.
     */
    public synchronized ManagedProxyTakeover acquire(K key, long tick) {
        Objects.requireNonNull(key, "key");
        Entry existing = entries.get(key);
        if (existing != null) {
            existing.lastTick = tick;
            return existing.takeover;
        }
        evictIfFull();
        Entry created = new Entry(new ManagedProxyTakeover(), tick);
        entries.put(key, created);
        return created.takeover;
    }

    public synchronized boolean remove(K key, String reason) {
        Entry removed = entries.remove(key);
        if (removed == null) {
            return false;
        }
        removed.takeover.reset(reason);
        return true;
    }

    /**
     * The same instance just refreshes the tick. A different instance under an existing key
     * replaces the old one without resetting it and without eviction, since the size does not
     * grow.
     */
    public synchronized void retain(K key, ManagedProxyTakeover takeover, long tick) {
        Entry existing = entries.get(key);
        if (existing != null && existing.takeover == takeover) {
            existing.lastTick = tick;
            return;
        }
        if (existing == null) {
            evictIfFull();
        }
        entries.put(key, new Entry(takeover, tick));
    }

    public synchronized int removeSource(ManagedProxyTakeover.SourceIdentity source, String reason) {
        if (source == null) {
            return 0;
        }
        int before = entries.size();
        // Owners are told of the destroyed source; those still holding a proxy without a native
        // source stay registered, and the rest are reset and removed.
        entries.entrySet().removeIf(entry -> {
            ManagedProxyTakeover takeover = entry.getValue().takeover;
            if (!takeover.owns(source)) {
                return false;
            }
            takeover.onSourceDestroyed(source);
            if (takeover.retainsProxyWithoutNative()) {
                return false;
            }
            takeover.reset(reason);
            return true;
        });
        // Counts the entries removed, not the owners notified.
        return before - entries.size();
    }

    public synchronized void clear(String reason) {
        for (Entry entry : entries.values()) {
            entry.takeover.reset(reason);
        }
        entries.clear();
    }

    public synchronized int size() {
        return entries.size();
    }

    public int capacity() {
        return capacity;
    }

    /**
     * Linear scan for the smallest lastTick; called only before a new key is added.
     */
    private void evictIfFull() {
        if (entries.size() < capacity) {
            return;
        }
        Map.Entry<K, Entry> oldest = entries.entrySet().stream()
                .min(Comparator.comparingLong(entry -> entry.getValue().lastTick))
                .orElse(null);
        if (oldest != null) {
            oldest.getValue().takeover.reset("capacity_evicted");
            entries.remove(oldest.getKey());
        }
    }

    private static final class Entry {
        private final ManagedProxyTakeover takeover;
        private long lastTick;

        private Entry(ManagedProxyTakeover takeover, long lastTick) {
            this.takeover = takeover;
            this.lastTick = lastTick;
        }
    }
}
