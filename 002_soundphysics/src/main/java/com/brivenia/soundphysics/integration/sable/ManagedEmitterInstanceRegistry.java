/*
 * Tracks which sound instances are bound to which audio source id and generation, so emitter
 * updates can be driven from a per-tick list. Calls to register add or replace entries, and
 * unregister and retainActive remove them. Each snapshotForTick call may first run a reconciler
 * callback, throttled to one run per interval of game ticks. It then drops every entry whose
 * generation AudioSourceLifecycle no longer reports as current, and returns an immutable copy.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.AudioSourceLifecycle;

import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

final class ManagedEmitterInstanceRegistry {

    static final long RECONCILIATION_INTERVAL_TICKS = 100L;

    /**
     * Keyed by object identity, so two sound instances that compare equal still get separate
     * registrations, and each instance has at most one.
     */
    private final IdentityHashMap<SoundInstance, Registration> registrations = new IdentityHashMap<>();
    /**
     * Long.MIN_VALUE means no reconciliation has run yet, which makes the first snapshotForTick
     * call reconcile.
     */
    private long lastReconciliationTick = Long.MIN_VALUE;

    boolean register(SoundInstance sound, int sourceId, long generation) {
        if (sound == null || sourceId <= 0 || generation <= 0L
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            return false;
        }
        Registration existing = registrations.get(sound);
        if (existing != null) {
            // A newer generation replaces the entry, an older one is refused, and the same
            // generation succeeds only for the same source id without rewriting. With (7, 3)
            // stored: (7, 3) gives true, (8, 3) gives false, (7, 2) gives false, and (9, 4)
            // replaces the entry.
            if (existing.generation() > generation) {
                return false;
            }
            if (existing.generation() == generation) {
                return existing.sourceId() == sourceId;
            }
        }
        registrations.put(sound, new Registration(sound, sourceId, generation));
        return true;
    }

    void unregister(int sourceId, long generation) {
        if (sourceId <= 0 || generation <= 0L) {
            return;
        }
        // Removes every entry matching both values, even when they belong to different sound
        // instances.
        registrations.values().removeIf(registration -> registration.sourceId() == sourceId
                && registration.generation() == generation);
    }

    List<Registration> snapshotForTick(long gameTick, Reconciler reconciler) {
        if (reconciliationDue(gameTick)) {
            // The tick is recorded before the callback runs, so a reconciler that throws is not
            // retried until the interval passes again.
            lastReconciliationTick = gameTick;
            try {
                reconciler.reconcile(this);
            } catch (RuntimeException ignored) {
                // Reconciliation is best-effort. A registration that remains after any failure
                // still goes through the lifecycle filtering below.
            }
        }
        // This pruning runs on every call, whether or not reconciliation was due or succeeded.
        registrations.values().removeIf(registration -> !AudioSourceLifecycle.isCurrentGeneration(
                registration.sourceId(), registration.generation()));
        return List.copyOf(registrations.values());
    }

    void retainActive(IdentityHashMap<SoundInstance, Boolean> activeSounds) {
        registrations.keySet().removeIf(sound -> !activeSounds.containsKey(sound));
    }

    void clear() {
        registrations.clear();
        lastReconciliationTick = Long.MIN_VALUE;
    }

    int size() {
        return registrations.size();
    }

    Registration registration(SoundInstance sound) {
        return registrations.get(sound);
    }

    boolean isEmpty() {
        return registrations.isEmpty();
    }

    private boolean reconciliationDue(long gameTick) {
        // With the last run at tick 200, tick 250 is not due and tick 300 is. A tick below the
        // last one, such as 50 after the counter restarts, is also due.
        return lastReconciliationTick == Long.MIN_VALUE
                || gameTick < lastReconciliationTick
                || gameTick - lastReconciliationTick >= RECONCILIATION_INTERVAL_TICKS;
    }

    record Registration(SoundInstance sound, int sourceId, long generation) {
    }

    @FunctionalInterface
    interface Reconciler {

        void reconcile(ManagedEmitterInstanceRegistry registry);
    }
}
