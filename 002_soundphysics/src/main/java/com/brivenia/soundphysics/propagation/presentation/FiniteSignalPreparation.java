/*
 * Decodes thruster signal resources on a caller-supplied executor and commits them to
 * StaticSignalResources for the current reload epoch. request is polled: it returns true once the
 * sound is prepared and otherwise queues a job. dispatch moves jobs from queued to running, and
 * decode runs them, with finish always recording the outcome and refilling free slots. All maps
 * and counters are guarded by the instance monitor, while decoding runs outside it. ownerEpoch and
 * the reload epoch let results from a disabled period or an earlier reload be discarded as stale.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.thruster.ThrusterPhase;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Off-thread preparation for thruster signal resources. */
public final class FiniteSignalPreparation {
    public static final FiniteSignalPreparation INSTANCE = new FiniteSignalPreparation();

    /**
     * Keyed by file and reload epoch, so each reload prepares the same file afresh.
     */
    private record Key(ResourceLocation file, long reload) { }
    private record Job(Key key, Sound selected, ResourceProvider resources, Executor executor,
        long ownerEpoch, long queued) { }
    /**
     * retryAfter is a System.nanoTime deadline.
     */
    private record Failure(String reason, long retryAfter) { }

    /**
     * LinkedHashMap insertion order makes queued a FIFO and lets failures evict its oldest entry.
     */
    private final Map<Key, Job> queued = new LinkedHashMap<>();
    private final Map<Key, Job> running = new LinkedHashMap<>();
    private final Map<Key, Failure> failures = new LinkedHashMap<>();
    private long ownerEpoch;
    private long decoded;
    private long rejected;
    private long stale;
    private long maxQueueNanos;
    private boolean enabled;

    /**
     * Toggling bumps ownerEpoch, so in-flight jobs later commit nothing. Running jobs are left to
     * finish on their own.
     */
    public synchronized void enabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        ++ownerEpoch;
        queued.clear();
        failures.clear();
    }

    /** True only once the selected sound is prepared for the current reload; otherwise queues its decode. */
    public boolean request(ResourceLocation event, Sound selected, ResourceProvider resources, Executor executor) {
        // Argument and sound checks run before the lock. Volume must be finite and non-negative;
        // pitch must be finite and positive.
        if (ThrusterPhase.of(event) == null || selected == null || resources == null || executor == null
            || selected.getType() != Sound.Type.FILE || !Float.isFinite(StaticSignalResources.constantVolume(selected))
            || StaticSignalResources.constantVolume(selected) < 0.0f
            || !Float.isFinite(StaticSignalResources.constantPitch(selected))
            || StaticSignalResources.constantPitch(selected) <= 0.0f) return false;
        // Read once, so the prepared check and the key use the same epoch.
        long reload = StaticSignalResources.reloadEpoch();
        synchronized (this) {
            if (!enabled) return false;
            if (StaticSignalResources.prepared(selected, reload)) return true;
            Key key = new Key(selected.getLocation(), reload);
            // A key already queued or running is not added twice.
            if (running.containsKey(key) || queued.containsKey(key)) return false;
            Failure failure = failures.get(key);
            // An expired failure lets the key queue again; its entry stays until it is overwritten
            // or evicted.
            if (failure != null && System.nanoTime() < failure.retryAfter()) return false;
            // At most eight jobs wait; overflow counts as rejected but records no failure entry.
            if (queued.size() >= 8) {
                ++rejected;
                return false;
            }
            queued.put(key, new Job(key, selected, resources, executor, ownerEpoch, System.nanoTime()));
        }
        // The result stays false, because the decode completes asynchronously.
        dispatch();
        return false;
    }

    private void dispatch() {
        for (;;) {
            Job job;
            synchronized (this) {
                // At most two jobs run at once.
                if (!enabled || running.size() >= 2 || queued.isEmpty()) return;
                Iterator<Map.Entry<Key, Job>> entries = queued.entrySet().iterator();
                job = entries.next().getValue();
                entries.remove();
                running.put(job.key, job);
                // Longest wait seen between queuing and dispatch.
                maxQueueNanos = Math.max(maxQueueNanos, System.nanoTime() - job.queued);
            }
            try {
                // The executor is called outside the lock; if it throws, the job is finished as a
                // failure.
                job.executor.execute(() -> decode(job));
            } catch (RuntimeException unavailable) {
                finish(job, "executor_rejected");
            }
        }
    }

    private void decode(Job job) {
        String result = null;
        try (StaticSignalResources.PreparationReservation memory =
                 StaticSignalResources.reservePreparation(job.key.reload)) {
            // A null reservation means no shared capacity; the early return still reaches finish
            // through the finally block.
            if (memory == null) {
                result = "shared_resource_capacity";
                return;
            }
            ResourceLocation soundPath = ResourceLocation.fromNamespaceAndPath(
                job.key.file.getNamespace(), "sounds/" + job.key.file.getPath() + ".ogg");
            FiniteSignalPcm signal;
            try (InputStream input = job.resources.open(soundPath)) {
                signal = FiniteSignalPcm.decode(input, memory::grow);
            }
            synchronized (this) {
                // Rechecked under the lock after the unlocked decode, because the enable state or
                // the reload may have changed meanwhile.
                if (!enabled || job.ownerEpoch != ownerEpoch
                    || job.key.reload != StaticSignalResources.reloadEpoch()) {
                    result = "stale_preparation";
                    ++stale;
                    return;
                }
                if (!StaticSignalResources.commitPrepared(job.selected, signal, memory)) {
                    result = "preparation_commit_rejected";
                    return;
                }
                ++decoded;
            }
        } catch (Exception rejectedResource) {
            // The exception message, or the class's simple name when there is none, becomes the
            // failure reason.
            result = rejectedResource.getMessage() == null
                ? rejectedResource.getClass().getSimpleName() : rejectedResource.getMessage();
        } finally {
            finish(job, result);
        }
    }

    private void finish(Job job, String failure) {
        synchronized (this) {
            // The two-argument remove removes the entry only if the key still maps to this exact
            // job.
            running.remove(job.key, job);
            if (failure != null) {
                ++rejected;
                // Capped at 64 entries by evicting the oldest; each failure blocks retries for 250
                // ms.
                if (failures.size() >= 64) failures.remove(failures.keySet().iterator().next());
                failures.put(job.key, new Failure(failure, System.nanoTime() + 250_000_000L));
            }
        }
        // Refills the slot freed here.
        dispatch();
    }

    public synchronized Status status() {
        return new Status(enabled, running.size(), queued.size(), decoded, rejected, stale,
            maxQueueNanos, failures.isEmpty() ? "none" : failures.values().iterator().next().reason());
    }

    public record Status(boolean enabled, int running, int queued, long decoded, long rejected,
        long stale, long maxQueueNanos, String reason) { }
}
