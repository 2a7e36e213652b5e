/*
 * Tracks sounds that contraption handling applies to and decides, tick by tick, whether each one
 * should be refreshed. Entries are keyed by object identity through weak references, so sounds
 * that get collected drop out when the queue is reaped. update registers a newly relevant sound
 * and signals an immediate refresh. It staggers later refreshes by offsetting game time with the
 * identity hash, and removes the entry once the sound stops being relevant. Storage is capped at
 * MAX_STATES by evicting the least recently seen entry, and every method synchronizes on the
 * tracker.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

final class CreateContraptionDynamicSoundTracker {
	static final int MAX_STATES = 4_096;
	private final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
	private final Map<IdentityWeakReference, State> states = new HashMap<>();
	private long dynamicUpdates;
	private long finalClears;

	/**
	 * Returns true when the caller should refresh: on the first relevant sighting, on the final
	 * clear when relevance is lost, or on a due tick. With interval 4, identity hash 6 and
	 * gameTime 10, (10+6) mod 4 = 0, so the sound is due; at tick 11 it is not.
	 */
	synchronized boolean update(Object soundIdentity, boolean relevant, long gameTime, int intervalTicks) {
		if (soundIdentity == null) return false;
		reapCollected();
		// This probe key has no queue, so it is never enqueued. It matches the stored key through
		// its identity hash and referent identity.
		var lookup = new IdentityWeakReference(soundIdentity, null);
		var previous = states.get(lookup);
		if (!relevant) {
			if (previous == null) return false;
			states.remove(lookup);
			finalClears++;
			return true;
		}
		if (previous == null) {
			evictOldestIfFull();
			states.put(new IdentityWeakReference(soundIdentity, referenceQueue), new State(gameTime));
			dynamicUpdates++;
			return true;
		}
		previous.lastSeenTick = gameTime;
		// The interval is clamped to at least 1 so floorMod cannot divide by zero; an interval of
		// 1 makes every tick due.
		int interval = Math.max(1, intervalTicks);
		// toUnsignedLong turns a negative identity hash into a non-negative offset, and floorMod
		// keeps the result in [0, interval) even for negative sums.
		boolean due = Math.floorMod(gameTime + Integer.toUnsignedLong(System.identityHashCode(soundIdentity)), interval) == 0L;
		if (due) dynamicUpdates++;
		return due;
	}

	synchronized void forget(Object soundIdentity) {
		if (soundIdentity == null) return;
		reapCollected();
		states.remove(new IdentityWeakReference(soundIdentity, null));
	}

	synchronized void clear() {
		states.clear();
		// Drains references queued for entries that the clear has already removed.
		while (referenceQueue.poll() != null) {
		}
	}

	synchronized int size() {
		reapCollected();
		return states.size();
	}

	synchronized long dynamicUpdates() { return dynamicUpdates; }

	synchronized long finalClears() { return finalClears; }

	synchronized void resetDiagnostics() {
		dynamicUpdates = 0L;
		finalClears = 0L;
	}

	/**
	 * The reference taken from the queue is the stored key object itself. equals succeeds on this
	 * == other even after get() returns null, so the removal still finds its entry.
	 */
	private void reapCollected() {
		IdentityWeakReference reference;
		while ((reference = (IdentityWeakReference) referenceQueue.poll()) != null) {
			states.remove(reference);
		}
	}

	/**
	 * Linear scan over all entries. Ties on lastSeenTick go to the lower identity hash, so the
	 * choice does not depend on HashMap order.
	 */
	private void evictOldestIfFull() {
		if (states.size() < MAX_STATES) return;
		IdentityWeakReference oldest = null;
		long oldestTick = Long.MAX_VALUE;
		int oldestHash = Integer.MAX_VALUE;
		for (var entry : states.entrySet()) {
			int identityHash = entry.getKey().identityHash;
			if (entry.getValue().lastSeenTick < oldestTick
					|| (entry.getValue().lastSeenTick == oldestTick && identityHash < oldestHash)) {
				oldest = entry.getKey();
				oldestTick = entry.getValue().lastSeenTick;
				oldestHash = identityHash;
			}
		}
		if (oldest != null) states.remove(oldest);
	}

	private static final class State {
		private long lastSeenTick;

		private State(long lastSeenTick) {
			this.lastSeenTick = lastSeenTick;
		}
	}

	/**
	 * Two keys are equal only when they hold the same live object, or when they are the same
	 * reference object. Once a referent is cleared, only the stored key can still find its entry.
	 */
	private static final class IdentityWeakReference extends WeakReference<Object> {
		private final int identityHash;

		private IdentityWeakReference(Object referent, @Nullable ReferenceQueue<Object> queue) {
			super(referent, queue);
			this.identityHash = System.identityHashCode(referent);
		}

		@Override
		public int hashCode() {
			return identityHash;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof IdentityWeakReference reference) || identityHash != reference.identityHash) return false;
			var own = get();
			return own != null && own == reference.get();
		}
	}
}
