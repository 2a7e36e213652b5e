/*
 * Runs terrain queries on one lazily started daemon thread, one at a time, oldest pending key
 * first, with at most 64 distinct keys waiting. Callers keep the returned Ticket and read its
 * volatile result and stale flag without the lock; a result is published only if the ticket was
 * not marked stale by replacement, removal or invalidation. invalidate advances the epoch, drops
 * all pending work and schedules the cache-retirement callback, which the worker runs before
 * taking another ticket. All other state is guarded by this object's monitor, and wait/notifyAll
 * coordinate the worker, submitters and the test barrier.
 */
package com.brivenia.soundphysics.integration.dh;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One bounded worker for external DH terrain traversals.
 */
final class DistantTerrainQueryService {
    static final int MAX_PENDING = 64;

    /**
     * LinkedHashMap keeps insertion order, and putting an existing key again keeps its original
     * place, so a replaced ticket does not lose its turn.
     */
    private final Map<Key, Ticket> pending = new LinkedHashMap<>();
    private final Runnable retireCache;
    private Thread worker;
    private Ticket running;
    private boolean retirementPending;
    private boolean retiring;
    private long retirementStartedNanos;
    /**
     * Incremented by invalidate; tickets carry the epoch they were submitted under.
     */
    private long epoch;
    private long started;
    private long completed;
    private long rejected;

    record Key(int sourceId, long generation, long contextEpoch) {}

    /**
     * Fields written by the worker are volatile because holders read them without taking the
     * service lock.
     */
    static final class Ticket {
        final Key key;
        final long revision;
        final long epoch;
        final long submittedNanos = System.nanoTime();
        private final Supplier<DistantHorizonsRaycast> operation;
        volatile long startedNanos;
        /**
         * Stays null until the worker publishes; a stale ticket never receives a result.
         */
        volatile DistantHorizonsRaycast result;
        volatile boolean stale;

        private Ticket(Key key,
                long revision,
                long epoch,
                Supplier<DistantHorizonsRaycast> operation) {
            this.key = key;
            this.revision = revision;
            this.epoch = epoch;
            this.operation = operation;
        }
    }

    DistantTerrainQueryService(Runnable retireCache) {
        this.retireCache = retireCache;
    }

    synchronized Ticket submit(Key key,
            long revision,
            Supplier<DistantHorizonsRaycast> operation) {
        // Replacing an already pending key is admitted even at capacity; only new keys are rejected.
        if (!pending.containsKey(key) && pending.size() >= MAX_PENDING) {
            rejected++;
            return null;
        }
        Ticket ticket = new Ticket(key, revision, epoch, operation);
        Ticket superseded = pending.put(key, ticket);
        if (superseded != null) {
            // A replaced ticket must never publish its result.
            superseded.stale = true;
        }
        // The first submission starts the single worker; later calls only wake it.
        startWorker();
        notifyAll();
        return ticket;
    }

    synchronized void remove(int sourceId) {
        pending.entrySet().removeIf(entry -> {
            if (entry.getKey().sourceId() != sourceId) return false;
            // Holders outside the lock still own the ticket object, so mark it
            // stale before this lock is released.
            entry.getValue().stale = true;
            return true;
        });
        // The running ticket cannot be cancelled, so marking it stale makes the worker discard its
        // result when the operation returns.
        if (running != null && running.key.sourceId() == sourceId) running.stale = true;
    }

    synchronized void invalidate() {
        epoch++;
        // Snapshot holders may already have left this lock, so stale must be published here.
        pending.values().forEach(ticket -> ticket.stale = true);
        pending.clear();
        if (running != null) running.stale = true;
        retirementPending = true;
        startWorker();
        notifyAll();
    }

    synchronized Snapshot snapshot() {
        // Reports how long the current query or cache retirement has been running, or 0 when idle.
        long age = running != null ? Math.max(0L, System.nanoTime() - running.startedNanos)
                : retiring ? Math.max(0L, System.nanoTime() - retirementStartedNanos) : 0L;
        return new Snapshot(pending.size(), running == null ? 0 : 1,
                worker == null ? 0 : 1,
                retirementPending || retiring, retiring ? "retire_cache"
                        : running == null ? "idle" : "terrain_query",
                running == null ? -1 : running.key.sourceId(),
                running == null ? -1L : running.revision, age,
                started, completed, rejected);
    }

    record Snapshot(int pending, int inFlight, int workers, boolean retirementPending, String operation,
            int activeSource, long activeRevision, long activeNanos, long started, long completed, long rejected) {
        /**
         * Reports the circuit as open once a single operation has run for 5 seconds or more.
         */
        boolean circuitOpen() { return activeNanos >= 5_000_000_000L; }
    }

    private void startWorker() {
        // Only one worker is ever created, and it is never stopped.
        if (worker != null) return;
        worker = new Thread(this::run, "SPRA-DH-terrain");
        worker.setDaemon(true);
        worker.start();
    }

    private void run() {
        while (true) {
            Ticket next;
            boolean retire;
            synchronized (this) {
                while (!retirementPending && pending.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {}
                }
                retire = retirementPending;
                // Retirement is checked before pending tickets, so it runs ahead of any queued
                // query.
                if (retire) {
                    retirementPending = false;
                    retiring = true;
                    retirementStartedNanos = System.nanoTime();
                    next = null;
                } else {
                    Iterator<Ticket> iterator = pending.values().iterator();
                    next = iterator.next();
                    iterator.remove();
                    running = next;
                    next.startedNanos = System.nanoTime();
                    started++;
                }
            }

            if (retire) {
                try {
                    // Runs outside the lock so submit, remove and snapshot are not blocked; its
                    // errors are swallowed so the worker keeps running.
                    retireCache.run();
                } catch (Throwable ignored) {
                } finally {
                    synchronized (this) {
                        retiring = false;
                        notifyAll();
                    }
                }
                continue;
            }

            DistantHorizonsRaycast result;
            try {
                // The query also runs outside the lock, and an exception becomes a failure result
                // rather than ending the thread.
                result = next.operation.get();
            } catch (Throwable throwable) {
                result = DistantHorizonsRaycast.failure("exception", throwable.getClass().getSimpleName());
            }
            if (result == null) result = DistantHorizonsRaycast.failure("unavailable", "null terrain result");
            synchronized (this) {
                // A ticket from before the latest invalidate is treated as stale, even if it was
                // never marked.
                if (next.epoch != epoch) next.stale = true;
                if (!next.stale) next.result = result;
                running = null;
                completed++;
                notifyAll();
            }
        }
    }

    synchronized void awaitIdleForTests() throws InterruptedException {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (running != null || retiring || retirementPending || !pending.isEmpty()) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) throw new AssertionError("terrain worker did not reach test barrier");
            // Waits in milliseconds with a minimum of 1, because wait(0) would block with no
            // timeout.
            wait(Math.max(1L, remaining / 1_000_000L));
        }
    }
}
