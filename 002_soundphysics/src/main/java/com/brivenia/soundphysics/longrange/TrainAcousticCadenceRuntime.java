/*
 * Keeps the last cadence decision for each playing train sound, so record can report when a
 * sound's interval tier changes between calls. The map is keyed by object identity, guarded by
 * locking on itself and capped at 256 entries.
 */
package com.brivenia.soundphysics.longrange;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Remembers the last cadence decision per managed train sound, evicting the least recently seen when full. */
public final class TrainAcousticCadenceRuntime {
	private static final int MAX_STATES = 256;
	private static final Map<SoundInstance, CadenceState> STATES = new IdentityHashMap<>();

	private TrainAcousticCadenceRuntime() {
	}

	/** @return true only when this sound already had a state and its cadence tier changed. */
	public static boolean record(SoundInstance sound, TrainAcousticCadence.Decision decision,
		long gameTick) {
		synchronized (STATES) {
			CadenceState previous = STATES.get(sound);
			// Computed before the new decision replaces the old one, so a first sighting never
			// counts as a change.
			boolean changed = previous != null
				&& TrainAcousticCadence.tierChanged(previous.decision(), decision);
			// Only a new key can overflow the cap; a linear scan finds the entry with the smallest
			// last-seen tick to evict.
			if (previous == null && STATES.size() >= MAX_STATES) {
				SoundInstance oldest = null;
				long oldestTick = Long.MAX_VALUE;
				for (Map.Entry<SoundInstance, CadenceState> entry : STATES.entrySet()) {
					// Strict less-than keeps the first of several equal ticks, in the map's
					// unspecified iteration order.
					if (entry.getValue().lastSeenTick() < oldestTick) {
						oldest = entry.getKey();
						oldestTick = entry.getValue().lastSeenTick();
					}
				}
				if (oldest != null) {
					STATES.remove(oldest);
				}
			}
			STATES.put(sound, new CadenceState(decision, gameTick));
			return changed;
		}
	}

	public static void clear() {
		synchronized (STATES) {
			STATES.clear();
		}
	}

	static int trackedCountForTests() {
		synchronized (STATES) {
			return STATES.size();
		}
	}

	static boolean containsForTests(SoundInstance sound) {
		synchronized (STATES) {
			return STATES.containsKey(sound);
		}
	}

	private record CadenceState(TrainAcousticCadence.Decision decision, long lastSeenTick) {
	}
}
