/*
 * Loads one decoded PCM entry per boom size tier on a background executor, uploads each entry to
 * OpenAL on the main thread, and hands out reference-counted leases on the published set. A reload
 * reserves slot and byte capacity first, decodes every tier into a candidate array, and the
 * candidate replaces the published array only once every tier is uploaded in the current OpenAL
 * context. Entries from other generations are then marked retiring and deleted after their last
 * lease closes. All mutable state is guarded by the instance monitor, and maintain must be called
 * regularly on the thread that owns the OpenAL context.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.mojang.blaze3d.audio.SoundBuffer;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.mixin.SoundBufferAccessor;
import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.SonicBoomArrival;
import com.brivenia.soundphysics.propagation.SonicBoomEventKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Executor;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

/** Holds the prepared sonic-boom PCM entries for each size tier and their OpenAL buffers. */
public final class PreparedBoomBank {
    public static final PreparedBoomBank INSTANCE =
            new PreparedBoomBank(NativeBuffers.DEFAULT);
    /**
     * Caps live entries plus reserved slots; with the reload reservation this bounds how many
     * generations can coexist before old ones are removed.
     */
    public static final int MAX_ENTRIES = 6;
    public static final int MAX_JOBS = 1;
    public static final int MAX_QUEUED = 0;
    public static final long MAX_BYTES = 32L * 1024L * 1024L;
    private static final long JOB_BYTES = 2L * 1024L * 1024L;
    private static final int TIER_COUNT = BoomSignature.SizeTier.values().length;
    /**
     * Worst-case estimate held while a decode job runs: 2 MiB plus TIER_COUNT times 1,152,000
     * bytes, released when the job finishes.
     */
    private static final long RELOAD_RESERVATION =
            JOB_BYTES + TIER_COUNT * 192000 * 6L;
    private final NativeBuffers nativeBuffers;
    /**
     * Every entry still holding memory or a native buffer, whether published, candidate or
     * retiring, until maintain removes it.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Published entries indexed by tier ordinal; null until the first candidate is published and
     * again after disabling.
     */
    private Entry[] references;
    /**
     * Freshly decoded entries waiting for all tiers to become ready before replacing references.
     */
    private Entry[] candidate;
    private long generation;
    /**
     * Bumped by every reload and disable so a running job can tell its result is stale and discard
     * it.
     */
    private long requestedGeneration;
    /**
     * Sum of pending job reservations and the actual PCM bytes of entries in the list.
     */
    private long reservedBytes;
    private long peakBytes;
    /**
     * Counts only reserved but not yet loaded slots, so entries.size() plus this is the slot usage
     * checked by reserve.
     */
    private int reservedEntries;
    private int jobs;
    private boolean enabled;
    private boolean reloadJob;
    private boolean reloadPending;
    /**
     * Must share the System.nanoTime scale with the now argument passed to maintain.
     */
    private long retryReloadNanos;
    private ResourceProvider resources;
    private Executor background;
    private Sound[] selectedResources;
    private long cacheHits;
    private long coldMisses;
    private long failures;
    private long capacityRejects;
    private long uploads;
    private String lastFailure = "none";

    public PreparedBoomBank(NativeBuffers buffers) {
        this.nativeBuffers = Objects.requireNonNull(buffers);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sound_physics_remastered", path);
    }

    public static ResourceLocation eventId(BoomSignature.SizeTier tier) {
        return id(tier.eventPath());
    }

    /** Reserve the entire replacement before starting one direct-decode job. */
    public synchronized void reload(ResourceProvider provider, Executor executor) {
        reload(provider, executor, null);
    }

    /**
     * A null selected array makes load build default sounds per tier; otherwise it is indexed by
     * tier ordinal. Nothing is decoded while the bank is disabled; enabling later starts the
     * recorded reload.
     */
    public synchronized void reload(ResourceProvider provider, Executor executor,
            Sound[] selected) {
        this.resources = Objects.requireNonNull(provider);
        this.background = Objects.requireNonNull(executor);
        this.selectedResources = selected;
        requestedGeneration++;
        reloadPending = true;
        retryReloadNanos = 0L;
        // An unpublished candidate is already superseded, so it is retired; the published array
        // stays in use until the new set is ready.
        if (candidate != null) {
            for (Entry entry : candidate) entry.retiring = true;
            candidate = null;
        }
        startReload();
    }

    /** Enables or disables the bank; disabling retires every entry and drops pending work. */
    public synchronized void enabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (!value) {
            reloadPending = false;
            // Bumping the generation makes any running job drop its result instead of installing
            // it as a candidate.
            requestedGeneration++;
            candidate = null;
            references = null;
            for (Entry entry : entries)
                entry.retiring = true;
        } else {
            reloadPending = true;
            retryReloadNanos = 0L;
            startReload();
        }
    }

    /**
     * Starts at most one decode job; a capacity shortfall defers the attempt by 250 ms, and
     * maintain retries it.
     */
    private void startReload() {
        if (!enabled || !reloadPending || resources == null || reloadJob || jobs >= MAX_JOBS) return;
        if (!reserve(TIER_COUNT, RELOAD_RESERVATION)) {
            retryReloadNanos = System.nanoTime() + 250_000_000L;
            return;
        }
        reloadPending = false;
        long requested = requestedGeneration;
        ResourceProvider provider = resources;
        Sound[] selected = selectedResources;
        reloadJob = true;
        jobs++;
        try {
            // The job does all decoding outside the lock and only touches shared state inside the
            // synchronized block.
            background.execute(() -> {
            Entry[] next = null;
            Exception failure = null;
            try {
                next = load(provider, requested, selected);
            } catch (Exception error) {
                failure = error;
            }
            synchronized (this) {
                jobs--;
                reloadJob = false;
                unreserve(TIER_COUNT, RELOAD_RESERVATION);
                // A failed load leaves reloadPending false, so it is not retried until another
                // reload or enable.
                if (failure != null) {
                    failed(failure);
                } else if (enabled && requested == requestedGeneration) {
                    candidate = next;
                    for (Entry entry : next) {
                        entries.add(entry);
                        reservedBytes += entry.bytes();
                    }
                    updatePeak();
                }
                // A reload requested while this job ran kept reloadPending set but could not
                // start, so it starts here.
                if (requested != requestedGeneration) startReload();
            }
            // Called after the monitor is released.
            SignalNativeControl.schedule();
            });
        } catch (RuntimeException rejected) {
            // If the executor rejects the task, the counters and reservation are rolled back as if
            // the job had failed.
            jobs--;
            reloadJob = false;
            unreserve(TIER_COUNT, RELOAD_RESERVATION);
            failed(rejected);
        }
    }

    /**
     * Any tier failing validation or decoding throws, so a candidate is always complete with one
     * entry per tier, each stamped with the requesting generation as its epoch.
     */
    private Entry[] load(ResourceProvider provider, long epoch, Sound[] selected)
            throws IOException {
        Entry[] result = new Entry[TIER_COUNT];
        for (BoomSignature.SizeTier tier : BoomSignature.SizeTier.values()) {
            // Pitch must be exactly 1.0 and volume a finite value in 0..1; streamed sounds are
            // rejected, e.g. a volume of 1.2 fails the whole load.
            Sound resolved = selected == null ? selected(tier) : selected[tier.ordinal()];
            if (resolved == null || resolved.shouldStream()
                    || StaticSignalResources.constantPitch(resolved) != 1.0F
                    || !Float.isFinite(StaticSignalResources.constantVolume(resolved))
                    || StaticSignalResources.constantVolume(resolved) < 0.0F
                    || StaticSignalResources.constantVolume(resolved) > 1.0F)
                throw new IOException("sonic-boom event requires one static file with pitch 1 and constant volume 0..1");
            ResourceLocation path = resolved.getLocation();
            // A sound path "a/b" resolves to the file "sounds/a/b.ogg" in the same namespace.
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(path.getNamespace(),
                    "sounds/" + path.getPath() + ".ogg");
            BoomPcm pcm;
            try (InputStream stream = provider.open(file)) {
                pcm = BoomPcm.decode(stream);
            }
            result[tier.ordinal()] = new Entry(epoch,
                    new BoomSignature(tier), pcm, resolved);
        }
        // Runs on the background thread against the medium-tier entry, which is not yet in
        // entries, so no other thread can see it.
        warmControlTypes(result[BoomSignature.SizeTier.MEDIUM.ordinal()]);
        return result;
    }

    /**
     * Default single static file for the tier with pitch and volume fixed at 1.0, which always
     * passes the checks in load.
     */
    private static Sound selected(BoomSignature.SizeTier tier) {
        return new Sound(id(tier.soundPath()), ConstantFloat.of(1.0F), ConstantFloat.of(1.0F),
                1, Sound.Type.FILE, false, false, 2048);
    }

    /** Touch exact records used by presentation; never dispatches or retains a boom. */
    private void warmControlTypes(Entry reference) {
        PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(
                OwnerKind.AERONAUTICS_CRAFT, "pressure-resource-warmup");
        SonicBoomEventKey key = new SonicBoomEventKey(owner, 1L, 1L, 1L, 1L);
        key.hashCode();
        owner.hashCode();
        reference.signature.hashCode();
        SonicBoomArrival arrival = new SonicBoomArrival(key, 10.0D, 8.0D,
                new Vec3(0.0D, 0.0D, -4.0D), new Vec3(411.6D, 0.0D, 0.0D), 1.2D, 36.0D,
                7.0D, 4.0D, 0.0D, 0.12D, 2, true);
        BoomRequest request = new BoomRequest(arrival, new AcousticReceiveClock.Snapshot(
                10.0D, System.nanoTime(), 1.0D, 1L, "resource_warmup"), Vec3.ZERO, Vec3.ZERO,
                "resource_warmup_not_dispatched", reference.signature, 0L, 0L, true);
        // Lease does not count itself, so the count is raised here and lowered again when the try
        // block closes the lease.
        reference.references++;
        try (Lease lease = new Lease(this, reference)) {
            ManagedSonicBoomSound sound = new ManagedSonicBoomSound(request, lease, 0.0F);
            SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
            SoundStartOwnership.capture(
                    resolved, sound, sound.getSource(), false);
        }
    }

    /** Returns a lease on the published entry for the tier, or null while it is not ready. */
    public synchronized Lease acquire(BoomSignature signature) {
        // Readiness is judged against the current context epoch, so entries uploaded into a lost
        // context miss until re-uploaded.
        long context = OpenAlContextLifecycle.epoch();
        if (references == null) {
            coldMisses++;
            return null;
        }
        Entry entry = references[signature.tier().ordinal()];
        if (!entry.ready(context)) {
            coldMisses++;
            return null;
        }
        cacheHits++;
        // Each successful acquire must be balanced by closing the lease, or the entry can never be
        // deleted.
        entry.references++;
        return new Lease(this, entry);
    }

    /**
     * Example: with 3 entries listed and none reserved, a request for 3 slots passes at exactly 6
     * but a request for 4 is rejected and counted.
     */
    private boolean reserve(int count, long bytes) {
        if (entries.size() + reservedEntries + count > MAX_ENTRIES
                || reservedBytes + bytes > MAX_BYTES) {
            capacityRejects++;
            return false;
        }
        reservedEntries += count;
        reservedBytes += bytes;
        updatePeak();
        return true;
    }

    /**
     * Only pending reservations are undone; loaded entries release their bytes when maintain
     * removes them.
     */
    private void unreserve(int count, long bytes) {
        reservedEntries -= count;
        reservedBytes -= bytes;
    }

    private void updatePeak() {
        peakBytes = Math.max(peakBytes, reservedBytes);
    }

    private void failed(Exception failure) {
        failures++;
        lastFailure = failure.getClass().getSimpleName() + ": " + failure.getMessage();
    }

    /** Bounded main-thread OpenAL lifecycle work. */
    public synchronized void maintain(long now) {
        // Spends at most two uploads and four deletions per call, then tries to publish the
        // candidate and restart a deferred reload.
        long context = OpenAlContextLifecycle.epoch();
        int uploadBudget = 2;
        int cleanupBudget = 4;
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // The entry belongs to a context that is no longer current, so its handle is dropped
            // without deleting and it is treated as not uploaded, leading to a fresh upload in the
            // new context.
            if (entry.context != 0L && entry.context != context) {
                entry.buffer = null;
                entry.context = 0L;
                entry.uploaded = false;
            }
            if (entry.retiring && entry.references == 0) {
                if (entry.buffer != null) {
                    // Over budget or still inside a retry delay, the entry is left for a later
                    // call.
                    if (cleanupBudget == 0 || now < entry.retryNanos) continue;
                    cleanupBudget--;
                    // Native deletion only happens in the matching current context; otherwise the
                    // entry is removed without it, and a failed delete keeps the entry for another
                    // try 250 ms later.
                    if (OpenAlContextLifecycle.isCurrent(entry.context)
                            && !nativeBuffers.delete(entry.buffer)) {
                        entry.retryNanos = now + 250_000_000L;
                        continue;
                    }
                }
                // Removing the entry is what frees its slot and bytes for later reservations.
                reservedBytes -= entry.bytes();
                iterator.remove();
                continue;
            }
            // Uploads need the current context, a non-retiring entry that is not already ready,
            // remaining budget and an elapsed retry delay.
            if (entry.retiring || entry.ready(context) || uploadBudget == 0
                    || !OpenAlContextLifecycle.isCurrent(context) || now < entry.retryNanos) continue;
            uploadBudget--;
            // The buffer object is reused on retries, and built as 48 kHz, 16-bit, signed,
            // little-endian mono PCM.
            if (entry.buffer == null)
                entry.buffer = new SoundBuffer(entry.pcm.buffer(),
                        new AudioFormat(48000.0F, 16, 1, true, false));
            entry.context = context;
            entry.uploaded = nativeBuffers.upload(entry.buffer);
            entry.bufferId = entry.uploaded ? nativeBuffers.id(entry.buffer) : 0;
            if (entry.uploaded) uploads++;
            else {
                entry.retryNanos = now + 250_000_000L;
                failures++;
            }
        }
        if (candidate != null) {
            boolean ready = true;
            // A single tier not yet ready blocks publication of the whole set.
            for (Entry entry : candidate) ready &= entry.ready(context);
            if (ready) {
                // All candidate entries share one epoch, so the first gives the new generation;
                // every entry of another epoch, including the old published set, is retired.
                generation = candidate[0].epoch;
                references = candidate;
                candidate = null;
                for (Entry entry : entries)
                    if (entry.epoch != generation) entry.retiring = true;
            }
        }
        if (reloadPending && now >= retryReloadNanos) startReload();
    }

    /** True while a main-thread upload, cleanup, publish, or accessible retry waits. */
    public synchronized boolean maintenanceNeeded() {
        // Reports a reload that could start even if its retry time has not come, plus any entry
        // awaiting deletion or upload.
        if (enabled && reloadPending && resources != null && !reloadJob) return true;
        long context = OpenAlContextLifecycle.epoch();
        for (Entry entry : entries)
            if ((entry.retiring && entry.references == 0) || (!entry.retiring
                    && !entry.ready(context))) return true;
        return false;
    }

    public synchronized Diagnostics diagnostics() {
        // Entry count includes reserved slots, leases are summed reference counts, and the queued,
        // fallback and composition figures are fixed at zero.
        return new Diagnostics(generation, entries.size() + reservedEntries, reservedBytes,
                peakBytes, jobs, 0, entries.stream().mapToInt(e -> e.references).sum(),
                cacheHits, 0L, coldMisses, failures, capacityRejects, 0L, uploads,
                lastFailure);
    }

    public record Diagnostics(long generation, int entries, long bytes, long peakBytes,
            int jobs, int queued, int leases, long exactHits, long referenceFallbacks,
            long coldMisses, long failures, long capacityRejects, long compositions,
            long uploads, String lastFailure) {}

    /**
     * One tier's decoded PCM plus its native buffer state; counters and flags are only changed
     * under the bank monitor, except while load still owns a new entry.
     */
    private static final class Entry {
        final long epoch;
        final BoomSignature signature;
        final BoomPcm pcm;
        final Sound selected;
        int references;
        int bufferId;
        SoundBuffer buffer;
        /**
         * OpenAL context epoch of the last upload attempt; zero means not bound to any context.
         */
        long context;
        long retryNanos;
        boolean uploaded;
        boolean retiring;

        Entry(long epoch, BoomSignature signature, BoomPcm pcm, Sound selected) {
            this.epoch = epoch;
            this.signature = signature;
            this.pcm = pcm;
            this.selected = selected;
        }

        long bytes() {
            return pcm.reservedBytes();
        }

        /**
         * Ready only if the upload succeeded in that very context and the context is still
         * current.
         */
        boolean ready(long context) {
            return uploaded && this.context == context && OpenAlContextLifecycle.isCurrent(context);
        }
    }

    /**
     * Holds one reference on an entry; the PCM, sound and epoch stay readable after close, but
     * buffer() does not.
     */
    public static final class Lease implements AutoCloseable {
        private final PreparedBoomBank bank;
        private final Entry entry;
        private boolean closed;

        private Lease(PreparedBoomBank bank, Entry entry) {
            this.bank = bank;
            this.entry = entry;
        }

        public BoomPcm pcm() {
            return entry.pcm;
        }

        public Sound selected() {
            return entry.selected;
        }

        public long resourceEpoch() {
            return entry.epoch;
        }

        public int nativeBufferId() {
            return entry.bufferId;
        }

        public boolean referenceFallback() {
            return false;
        }

        public SoundBuffer buffer() {
            // Returns null once closed or after the context changes, so callers must re-check it
            // before each use.
            synchronized (bank) {
                return closed || !entry.ready(OpenAlContextLifecycle.epoch()) ? null : entry.buffer;
            }
        }

        @Override
        public void close() {
            synchronized (bank) {
                // Closing twice decrements only once.
                if (!closed) {
                    closed = true;
                    entry.references--;
                }
            }
        }
    }

    /** OpenAL allocation and deletion boundary. */
    public interface NativeBuffers {
        boolean upload(SoundBuffer buffer);

        boolean delete(SoundBuffer buffer);

        /**
         * Zero when the buffer does not expose the accessor.
         */
        default int id(SoundBuffer buffer) {
            return buffer instanceof SoundBufferAccessor access ? access.spra$alBuffer() : 0;
        }

        NativeBuffers DEFAULT = new NativeBuffers() {
            @Override
            public boolean upload(SoundBuffer buffer) {
                if (!(buffer instanceof SoundBufferAccessor access)) return false;
                // Generates an OpenAL buffer only on first upload; a retry refills the same buffer
                // id.
                if (!access.spra$hasAlBuffer()) {
                    int id = AL10.alGenBuffers();
                    if (id == 0 || AL10.alGetError() != AL10.AL_NO_ERROR) return false;
                    access.spra$alBuffer(id);
                    access.spra$hasAlBuffer(true);
                }
                // Refills the buffer with the stored PCM as mono 16-bit at 48000 Hz; success
                // requires no pending OpenAL error.
                AL10.alBufferData(access.spra$alBuffer(), AL10.AL_FORMAT_MONO16,
                        access.spra$pcm(), 48000);
                return AL10.alGetError() == AL10.AL_NO_ERROR;
            }

            @Override
            public boolean delete(SoundBuffer buffer) {
                // Success is judged by the accessor reporting no remaining OpenAL buffer
                // afterwards.
                buffer.discardAlBuffer();
                return buffer instanceof SoundBufferAccessor access && !access.spra$hasAlBuffer();
            }
        };
    }
}
