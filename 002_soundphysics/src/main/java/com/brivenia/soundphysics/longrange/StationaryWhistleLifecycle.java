/*
 * Keeps a bounded table of stationary whistle entries keyed by whistle key. Each observe call
 * creates or updates an entry, stamps the tick it was last seen and returns an immutable state
 * snapshot. Prune drops entries that went unobserved and reports their keys. Both prune and
 * snapshots return keys in natural order, so callers get a deterministic sequence.
 */
package com.brivenia.soundphysics.longrange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tracks stationary whistle states by key; entries not seen for MISSED_TICK_LIMIT ticks are pruned. */
public final class StationaryWhistleLifecycle {
	public static final int MAX_TRACKED = 256;
	public static final long MISSED_TICK_LIMIT = 5L;

	private final Map<StationaryWhistleKey, Entry> entries = new HashMap<>();
	private long rejected;

	public StationaryWhistleState observe(StationaryWhistleKey key, int size, int extensionPitch, boolean active, long serverTick) {
		// Out-of-range input returns null before the table is touched; the ranges match those the
		// state record's constructor enforces.
		if (key == null || size < 0 || size > 2 || extensionPitch < 0 || extensionPitch > 24 || serverTick < 0L) {
			return null;
		}
		Entry entry = entries.get(key);
		if (entry == null) {
			// A new key beyond 256 tracked entries is refused and counted, while existing keys
			// still update.
			if (entries.size() >= MAX_TRACKED) {
				rejected++;
				return null;
			}
			entry = new Entry();
			entry.revision = 1;
			// Epoch 1 means the first sighting was already active; an entry first seen inactive
			// reaches epoch 1 on its first activation.
			entry.activationEpoch = active ? 1L : 0L;
			entry.size = size;
			entry.pitch = extensionPitch;
			entry.active = active;
			entries.put(key, entry);
		} else if (entry.size != size || entry.pitch != extensionPitch || entry.active != active) {
			if (active && !entry.active) {
				entry.activationEpoch++;
			}
			// Only a real change of size, pitch or active flag bumps the revision, so repeated
			// identical observations keep the same revision.
			entry.revision++;
			entry.size = size;
			entry.pitch = extensionPitch;
			entry.active = active;
		}
		entry.lastSeenTick = serverTick;
		return entry.snapshot(key, serverTick);
	}

	public List<StationaryWhistleKey> prune(long serverTick) {
		var removed = new ArrayList<StationaryWhistleKey>();
		entries.entrySet().removeIf(entry -> {
			// Example: an entry last seen at tick 100 survives a prune at 104 and is removed at
			// 105.
			if (serverTick - entry.getValue().lastSeenTick >= MISSED_TICK_LIMIT) {
				removed.add(entry.getKey());
				return true;
			}
			return false;
		});
		removed.sort(Comparator.naturalOrder());
		return List.copyOf(removed);
	}

	public List<StationaryWhistleState> snapshots(long serverTick) {
		return entries.entrySet().stream()
			.sorted(Map.Entry.comparingByKey())
			.map(entry -> entry.getValue().snapshot(entry.getKey(), serverTick))
			.toList();
	}

	public int size() {
		return entries.size();
	}

	public long rejected() {
		return rejected;
	}

	/**
	 * Leaves the rejected counter untouched.
	 */
	public void clear() {
		entries.clear();
	}

	private static final class Entry {
		private int revision;
		private long activationEpoch;
		private int size;
		private int pitch;
		private boolean active;
		private long lastSeenTick;

		private StationaryWhistleState snapshot(StationaryWhistleKey key, long serverTick) {
			return new StationaryWhistleState(key, revision, activationEpoch, size, pitch, active, serverTick);
		}
	}
}
