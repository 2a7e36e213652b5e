/*
 * Caches decoded mono PCM of non-streaming sound files so the mod can build its own OpenAL buffers
 * for propeller, train and prepared finite signals. Entries are keyed by location, reload
 * generation and the constant pitch and volume of the selection. They are kept in insertion order,
 * so eviction scans oldest first. One budget of 64 entries and 64 MiB covers retained entries plus
 * open preparation reservations, and each entry is charged twice its PCM size. Callers pair
 * acquire or acquirePrepared with release; dropping the last reference retires the per-context
 * SoundBuffer through a task scheduled on its OpenAL context, and maintainCleanup retries releases
 * that did not finish.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.mojang.blaze3d.audio.SoundBuffer;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.mixin.SoundBufferAccessor;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.SampledFloat;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.lwjgl.openal.AL10;

public final class StaticSignalResources {
    /**
     * Insertion ordered, so the eviction loops reach the oldest captures first; every read and
     * write of the map happens while holding the class lock.
     */
    private static final Map<ResourceKey, Resource> RESOURCES = new LinkedHashMap<>();
    /**
     * Source of each Resource's epoch; it is incremented before use, so the first resource gets 1.
     */
    private static final AtomicLong NEXT_EPOCH = new AtomicLong();
    /**
     * Ceiling for charged plus reserved bytes; it is also the largest PCM block capture accepts.
     */
    private static final long MAX_RETAINED_BYTES = 64L * 1024L * 1024L;
    /**
     * Sum of chargedBytes over the entries in RESOURCES; an entry stays counted until it is
     * actually removed from the map.
     */
    private static long bytes;
    /**
     * Bytes promised to open PreparationReservation instances through grow, handed back on close.
     */
    private static long reservedBytes;
    /**
     * Number of open reservations; each one takes one of the 64 entry slots before its resource
     * exists.
     */
    private static int reservedEntries;

    /**
     * Index into the maintainCleanup snapshot where the next pass starts, so repeated passes
     * rotate over all entries instead of always retrying the first ones.
     */
    private static int cleanupCursor;

    /**
     * Volatile so prepare and the key lookups read the latest generation without taking the class
     * lock.
     */
    private static volatile long reloadEpoch;

    /** Starts a new reload generation; keys captured under older generations no longer match. */
    public static void resourceReloaded() { reloadEpoch++; }

    public static long reloadEpoch() { return reloadEpoch; }

    private StaticSignalResources() {}

    /**
     * Returns the buffer future the sound should play from. Sonic boom cores and loop proxies skip
     * decoding and use their own buffers. Otherwise only non-streaming propeller sounds and train
     * body emitters are captured, by tapping the decoded buffer once the original future
     * completes. Everything else gets the original future unchanged.
     */
    public static CompletableFuture<SoundBuffer> prepare(
            SoundInstance instance, CompletableFuture<SoundBuffer> original
    ) {
        SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(instance);
        // Falls back to the instance itself when the resolver finds no wrapped sound.
        SoundInstance effective = resolved.effective() == null ? instance : resolved.effective();
        if (effective instanceof ManagedSonicBoomSound core) {
            SoundBuffer buffer = core.lease().buffer();
            // A missing lease buffer fails the future instead of letting playback decode the file.
            return buffer == null ? CompletableFuture.failedFuture(new IllegalStateException("pressure lease unavailable")) : CompletableFuture.completedFuture(buffer);
        }
        if (effective instanceof ManagedPropagatedLoopSound proxy && proxy.signalResource() != null) {
            return CompletableFuture.completedFuture(proxy.signalResource().buffer());
        }
        // With no config loaded the policy checks below cannot run, so the original future is
        // returned.
        if (SoundPhysicsMod.CONFIG == null) return original;
        SoundPhysicsSoundPolicy.SoundContext sound = SoundPhysicsSoundPolicy.SoundContext
                .fromResolved(resolved, instance, instance.getSource(), false, false);
        boolean train = effective instanceof ManagedLongRangeSound managed
                && managed.spra$managedEmitterMetadata() != null
                && managed.spra$managedEmitterMetadata().family() == LongRangeEmitterFamily.TRAIN_BODY;
        if (!SoundPhysicsSoundPolicy.isKnownPropeller(sound) && !train) return original;
        Sound selected = instance.getSound();
        if (selected == null || selected.shouldStream()) return original;
        // The generation is read now, before decoding finishes, so a reload during decoding files
        // the capture under the old generation, where acquire with the new generation never finds
        // it.
        long requestedReload = reloadEpoch;
        return original.thenApply(buffer -> {
            // Only wrappers that expose their PCM through the accessor can be captured; the buffer
            // itself is returned either way.
            if (buffer instanceof SoundBufferAccessor access) {
                capture(selected, access.spra$pcm(), access.spra$format(), requestedReload);
            }
            return buffer;
        });
    }

    /**
     * Captures under the current generation; passing null pcm reuses PCM already captured for the
     * same file.
     */
    public static synchronized Resource capture(Sound selected, ByteBuffer pcm, AudioFormat format) {
        return capture(selected, pcm, format, reloadEpoch);
    }

    /** Retains the decoded mono PCM of a static file, evicting unreferenced entries to stay within budget. */
    private static synchronized Resource capture(Sound selected, ByteBuffer pcm, AudioFormat format, long reload) {
        // A null key means a streaming, non-file or randomized selection, none of which are
        // retained.
        ResourceKey key = key(selected, reload);
        if (key == null) return null;
        Resource existing = RESOURCES.get(key);
        // The same file, generation, pitch and volume are already retained, so the existing entry
        // is returned and no new charge is made.
        if (existing != null) return existing;
        if (pcm == null) {
            // Reuse PCM already captured for the same file in this reload generation.
            for (Resource shared : RESOURCES.values()) {
                if (shared.key.location().equals(key.location()) && shared.key.reload() == key.reload()) {
                    pcm = shared.pcm;
                    format = shared.format;
                    break;
                }
            }
        }
        // Only mono PCM with a whole number of frames, a positive finite sample rate and a size
        // from one byte up to 64 MiB is kept; anything else returns null without touching the
        // cache.
        if (selected == null || pcm == null || format == null || selected.shouldStream()
                || format.getChannels() != 1 || format.getFrameSize() <= 0 || !Float.isFinite(format.getSampleRate())
                || format.getSampleRate() <= 0 || pcm.remaining() % format.getFrameSize() != 0
                || pcm.remaining() == 0 || pcm.remaining() > MAX_RETAINED_BYTES) return null;
        float pitch = constant(selected.getPitch());
        float volume = constant(selected.getVolume());
        if (!Float.isFinite(pitch) || pitch <= 0.0F || !Float.isFinite(volume) || volume < 0.0F) return null;
        // Evicts the oldest unreferenced entries until one more entry and twice this PCM size fit.
        // For example, with 63 MiB charged, nothing reserved and a 1 MiB block, 63 + 2 = 65 MiB
        // exceeds 64 MiB, so entries are retired until at least 1 MiB is freed.
        var oldest = RESOURCES.entrySet().iterator();
        while (oldest.hasNext()
                && ((RESOURCES.size() + reservedEntries) >= 64L
                || (bytes + reservedBytes + 2L * pcm.remaining()) > MAX_RETAINED_BYTES)) {
            Resource candidate = oldest.next().getValue();
            if (candidate.references > 0) continue;
            candidate.retireBuffer();
            // An entry whose buffer release was only queued keeps its charge and slot until a
            // later pass finds the buffer gone.
            if (!candidate.hasCleanupDebt()) {
                bytes -= candidate.chargedBytes;
                oldest.remove();
            }
        }
        // Eviction can end early when every remaining entry is referenced or still releasing, so
        // the limits are checked again and the capture is dropped.
        if ((RESOURCES.size() + reservedEntries) >= 64L
                || (bytes + reservedBytes + 2L * pcm.remaining()) > MAX_RETAINED_BYTES) return null;
        // The read-only view has its own position and limit over the same content, so later reads
        // of the caller's buffer do not change frames().
        Resource resource = new Resource(selected, pcm.asReadOnlyBuffer(), format, NEXT_EPOCH.incrementAndGet(), pitch, key);
        RESOURCES.put(key, resource);
        bytes += resource.chargedBytes;
        return resource;
    }

    /**
     * Each non-null result adds one reference that the caller must return through release; while
     * referenced, the entry is skipped by every eviction loop.
     */
    public static synchronized Resource acquire(Sound selected) {
        Resource resource = RESOURCES.get(key(selected, reloadEpoch));
        if (resource != null) resource.references++;
        return resource;
    }

    /** Acquires an already-retained whole asset without treating its declared streaming role as fatal. */
    public static synchronized Resource acquirePrepared(Sound selected) {
        // preparedKey skips the shouldStream check that key applies, so file selections marked for
        // streaming can still be found.
        Resource resource = RESOURCES.get(preparedKey(selected, reloadEpoch));
        if (resource != null) resource.references++;
        return resource;
    }

    /** True if the selection is retained, aliasing PCM of a prepared file with the same location if needed. */
    static synchronized boolean prepared(Sound selected, long reload) {
        ResourceKey key = preparedKey(selected, reload);
        if (key == null) return false;
        if (RESOURCES.containsKey(key)) return true;
        // Looks for a prepared file with the same location and generation whose PCM a selection
        // with a different pitch or volume can share.
        Resource source = null;
        for (Resource resource : RESOURCES.values()) {
            if (resource.preparedFiniteFile && resource.key.reload() == reload
                    && resource.location().equals(key.location())) {
                source = resource;
                break;
            }
        }
        if (source == null) return false;
        // The alias shares the source's PCM but is charged twice its size again, as if it held its
        // own copy.
        long charge = source.pcm.remaining() * 2L;
        // Frees both bytes and an entry slot before the same limit check that capture uses.
        evictFor(charge, true);
        if ((RESOURCES.size() + reservedEntries) >= 64L
                || (bytes + reservedBytes + charge) > MAX_RETAINED_BYTES) return false;
        Resource resource = new Resource(selected, source.pcm, source.format, NEXT_EPOCH.incrementAndGet(),
                constantPitch(selected), key);
        // Prepared files always play back through a non-streaming file selection.
        resource.playbackSelected = staticSelection(selected);
        // Marking the alias as prepared makes matches use preparedKey for it as well.
        resource.preparedFiniteFile = true;
        RESOURCES.put(key, resource);
        bytes += resource.chargedBytes;
        return true;
    }

    /**
     * Returns a reservation holding one entry slot, or null when the generation has moved on or no
     * slot can be freed; its byte budget starts at zero and grows through grow.
     */
    static synchronized PreparationReservation reservePreparation(long reload) {
        evictFor(0L, true);
        if (reload != reloadEpoch || (RESOURCES.size() + reservedEntries) >= 64L) return null;
        reservedEntries++;
        return new PreparationReservation(reload);
    }

    /**
     * Retires the oldest unreferenced entries until extra more bytes fit and, when entry is true,
     * a free slot exists. Callers hold the class lock. Entries that are referenced or still
     * waiting on a buffer release stay.
     */
    private static void evictFor(long extra, boolean entry) {
        var oldest = RESOURCES.entrySet().iterator();
        while (oldest.hasNext() && ((bytes + reservedBytes + extra) > MAX_RETAINED_BYTES
                || (entry && (RESOURCES.size() + reservedEntries) >= 64L))) {
            Resource candidate = oldest.next().getValue();
            if (candidate.references > 0) continue;
            candidate.retireBuffer();
            if (!candidate.hasCleanupDebt()) {
                bytes -= candidate.chargedBytes;
                oldest.remove();
            }
        }
    }

    /**
     * Turns a reservation into a retained prepared resource. It fails if the reservation is closed
     * or from an older generation, or if the decoded PCM, charged at twice its size, exceeds what
     * grow reserved; for example, 3 MiB of PCM needs at least 6 MiB reserved.
     */
    static synchronized boolean commitPrepared(
            Sound selected, FiniteSignalPcm decoded, PreparationReservation reservation
    ) {
        if (reservation.closed || reservation.reload != reloadEpoch) return false;
        ResourceKey key = preparedKey(selected, reservation.reload);
        if (key == null || decoded == null || decoded.pcm().remaining() * 2L > reservation.bytes) return false;
        // An entry that is already present counts as success, and the reservation is left open in
        // that case.
        if (RESOURCES.containsKey(key)) return true;
        Resource resource = new Resource(selected, decoded.pcm().asReadOnlyBuffer(), decoded.format(),
                NEXT_EPOCH.incrementAndGet(), constantPitch(selected), key);
        resource.chargedBytes = decoded.pcm().remaining() * 2L;
        resource.playbackSelected = staticSelection(selected);
        resource.preparedFiniteFile = true;
        // Closing first hands back the reserved bytes and slot, then the same charge moves into
        // bytes, so the totals never count the resource twice.
        reservation.close();
        RESOURCES.put(key, resource);
        bytes += resource.chargedBytes;
        return true;
    }

    /**
     * Copies the selection as a plain FILE with both the streaming and preload flags false,
     * keeping location, volume, pitch, weight and attenuation distance.
     */
    private static Sound staticSelection(Sound selected) {
        return new Sound(selected.getLocation(), selected.getVolume(), selected.getPitch(), selected.getWeight(),
                Sound.Type.FILE, false, false, selected.getAttenuationDistance());
    }

    /**
     * The counters are read under the class lock, so the four values are consistent with each
     * other.
     */
    public static synchronized Budget budget() {
        return new Budget(RESOURCES.size(), reservedEntries, bytes, reservedBytes);
    }

    public record Budget(int resources, int preparing, long retainedBytes, long reservedBytes) {}

    /**
     * Holds a byte budget and one entry slot for a decode whose size is not known in advance. Its
     * fields are guarded by the outer class lock. Closing it, directly or through
     * try-with-resources, hands both back.
     */
    static final class PreparationReservation implements AutoCloseable {
        final long reload;
        /**
         * Bytes granted to this reservation so far; it shadows the outer retained byte count,
         * which grow names explicitly.
         */
        private long bytes;
        private boolean closed;

        PreparationReservation(long reload) {
            this.reload = reload;
        }

        boolean grow(long amount) {
            synchronized (StaticSignalResources.class) {
                // Negative amounts, closed reservations and stale generations are refused.
                if (closed || amount < 0L || reload != reloadEpoch) return false;
                // Only bytes are freed here, because the entry slot was already taken when the
                // reservation was made.
                evictFor(amount, false);
                if (StaticSignalResources.bytes + reservedBytes + amount > MAX_RETAINED_BYTES) return false;
                bytes += amount;
                reservedBytes += amount;
                return true;
            }
        }

        @Override
        public void close() {
            synchronized (StaticSignalResources.class) {
                // A second close hands back nothing, so the counters cannot be decremented twice.
                if (closed) return;
                closed = true;
                reservedBytes -= bytes;
                reservedEntries--;
            }
        }
    }

    /**
     * Drops one reference; only the call that brings the count to zero retires the buffer, and
     * calls on null or unreferenced resources do nothing. The entry itself stays cached for later
     * acquires.
     */
    public static synchronized void release(Resource resource) {
        if (resource == null || resource.references <= 0 || --resource.references != 0) return;
        resource.retireBuffer();
    }

    /**
     * A null selection counts as full volume; a randomized one gives NaN.
     */
    public static float constantVolume(Sound selected) {
        return selected == null ? 1.0F : constant(selected.getVolume());
    }

    public static float constantPitch(Sound selected) {
        return selected == null ? 1.0F : constant(selected.getPitch());
    }

    /** True if an unreferenced resource still holds a buffer that has to be released. */
    public static synchronized boolean cleanupNeeded() {
        return RESOURCES.values().stream().anyMatch(resource -> resource.references == 0 && resource.hasCleanupDebt());
    }

    /** Retries at most four due releases per call, resuming where the previous call stopped. */
    public static void maintainCleanup() {
        if (!cleanupNeeded()) return;
        List<Resource> snapshot;
        // The copy is taken under the lock and scanned outside it, so retireBuffer runs holding
        // only each resource's own lock.
        synchronized (StaticSignalResources.class) {
            snapshot = List.copyOf(RESOURCES.values());
        }
        int attempts = 0;
        int visited = 0;
        int start = cleanupCursor;
        long now = System.nanoTime();
        while (visited < snapshot.size() && attempts < 4) {
            // With ten entries and the cursor at 8, the scan visits 8, 9, 0, 1 and so on; if the
            // fourth due entry is found after five visits, the next pass starts at (8 + 5) % 10 =
            // 3.
            Resource resource = snapshot.get((start + visited) % snapshot.size());
            visited++;
            if (resource.cleanupDue(now)) {
                resource.retireBuffer();
                attempts++;
            }
        }
        if (!snapshot.isEmpty()) cleanupCursor = (start + visited) % snapshot.size();
    }

    /**
     * Samples the value with a random source that throws on every call, so only values that need
     * no randomness produce a number; a missing value or one that draws randomness yields NaN.
     */
    private static float constant(SampledFloat value) {
        if (value == null) return Float.NaN;
        try {
            return value.sample(NO_RANDOMNESS);
        } catch (RuntimeException unsupported) {
            return Float.NaN;
        }
    }

    /**
     * Capture key: streaming selections are excluded on top of the preparedKey rules.
     */
    private static ResourceKey key(Sound sound, long reload) {
        if (sound == null || sound.shouldStream()) return null;
        return preparedKey(sound, reload);
    }

    /**
     * Non-file selection types get no key. The record compares pitch and volume exactly, so any
     * difference gives a separate entry.
     */
    private static ResourceKey preparedKey(Sound sound, long reload) {
        if (sound == null || sound.getType() != Sound.Type.FILE) return null;
        float pitch = constant(sound.getPitch());
        float volume = constant(sound.getVolume());
        // Only selections with constant, valid pitch and volume get a key.
        return Float.isFinite(pitch) && pitch > 0.0F && Float.isFinite(volume) && volume >= 0.0F
                ? new ResourceKey(sound.getLocation(), reload, pitch, volume) : null;
    }

    /**
     * Every method throws UnsupportedOperationException, which constant catches and turns into
     * NaN.
     */
    private static final RandomSource NO_RANDOMNESS = new RandomSource() {
        private UnsupportedOperationException random() {
            return new UnsupportedOperationException("randomized resource control");
        }
        public RandomSource fork() { throw random(); }
        public PositionalRandomFactory forkPositional() { throw random(); }
        public void setSeed(long seed) { throw random(); }
        public int nextInt() { throw random(); }
        public int nextInt(int bound) { throw random(); }
        @Override public long nextLong() { throw random(); }
        public boolean nextBoolean() { throw random(); }
        public float nextFloat() { throw random(); }
        public double nextDouble() { throw random(); }
        public double nextGaussian() { throw random(); }
    };

    /**
     * The reload generation is part of the key, so keys built after resourceReloaded never equal
     * older ones, and older entries leave only through eviction.
     */
    private record ResourceKey(ResourceLocation location, long reload, float pitch, float volume) {}

    /**
     * One retained PCM block plus the OpenAL state built from it. Reference counts change only
     * under the class lock, while the buffer fields are guarded by the resource's own lock.
     */
    public static final class Resource {
        private final Sound selected;
        private final ByteBuffer pcm;
        private final AudioFormat format;
        private final long epoch;
        private final float pitch;
        private final ResourceKey key;
        /**
         * Defaults to selected; prepared resources replace it with a static FILE copy.
         */
        private Sound playbackSelected;
        private boolean preparedFiniteFile;
        /**
         * Twice the PCM size; it is subtracted from the retained total only when the entry is
         * removed.
         */
        private long chargedBytes;
        private volatile int references;
        private SoundBuffer buffer;
        /**
         * OpenAL context epoch the current wrapper was made for; it is 0 after a completed
         * release.
         */
        private long bufferContext;
        /**
         * True while a release task is waiting on the context, so retireBuffer does not schedule a
         * second one.
         */
        private boolean cleanupQueued;
        /**
         * AL buffer name generated by uploadOwnedBuffer for the current wrapper; 0 when there is
         * none.
         */
        private int ownedNativeBuffer;
        private boolean uploaded;
        /**
         * System.nanoTime value before which a failed release is not retried; it is set 250 ms
         * ahead after a failure.
         */
        private long retryAfterNanos;

        private Resource(
                Sound selected, ByteBuffer pcm, AudioFormat format, long epoch, float pitch, ResourceKey key
        ) {
            this.selected = selected;
            this.playbackSelected = selected;
            this.pcm = pcm;
            this.format = format;
            this.epoch = epoch;
            this.pitch = pitch;
            this.key = key;
            this.chargedBytes = pcm.remaining() * 2L;
        }

        public Sound selected() { return selected; }

        /** Selection used for playback; prepared files get a static file copy of the original selection. */
        public Sound playbackSelected() { return playbackSelected; }

        public boolean preparedFiniteFile() { return preparedFiniteFile; }

        public ResourceLocation location() { return selected.getLocation(); }
        public long epoch() { return epoch; }
        public long selectionReload() { return key.reload(); }
        /**
         * Compares under the resource's own generation, unlike matches, which uses the current
         * one.
         */
        public boolean sameSelection(Sound candidate) {
            return key.equals(StaticSignalResources.preparedKey(candidate, key.reload()));
        }
        /**
         * Truncates the float rate; for example, 88200 bytes of 16-bit mono (frame size 2) at
         * 44100 Hz give 44100 frames and a duration of 1.0 s.
         */
        public int sampleRate() { return (int)format.getSampleRate(); }
        public int frames() { return pcm.remaining() / format.getFrameSize(); }
        /**
         * The loop covers the whole file, from frame 0 to frames().
         */
        public int loopStart() { return 0; }
        public int loopEnd() { return frames(); }
        public double duration() { return (double)frames() / sampleRate(); }
        public float resourcePitch() { return pitch; }
        /**
         * Checked against the current generation, so a resource captured before a reload never
         * matches; prepared resources use the key rule that ignores streaming.
         */
        public boolean matches(Sound candidate) {
            return key.equals(preparedFiniteFile
                    ? StaticSignalResources.preparedKey(candidate, reloadEpoch)
                    : StaticSignalResources.key(candidate, reloadEpoch));
        }

        /** Returns the wrapper for the current OpenAL context, recreating it over a duplicate PCM view when needed. */
        public synchronized SoundBuffer buffer() {
            // The wrapper is rebuilt when absent or when the context epoch has changed; the new
            // one starts with no owned AL name and nothing uploaded, and its duplicate view leaves
            // pcm's position alone.
            long context = OpenAlContextLifecycle.epoch();
            if (buffer == null || bufferContext != context) {
                buffer = new SoundBuffer(pcm.duplicate(), format);
                bufferContext = context;
                ownedNativeBuffer = 0;
                uploaded = false;
                if (buffer instanceof SignalBufferOwner owner) owner.spra$signalOwner(this);
            }
            return buffer;
        }

        /**
         * Fills the resource-owned AL buffer for the wrapper and returns its name. Only the
         * current wrapper of a referenced resource in the live context qualifies, and a call after
         * a successful upload returns the same name without uploading again.
         */
        public synchronized OptionalInt uploadOwnedBuffer(SoundBuffer targetBuffer) {
            if (targetBuffer != buffer || references <= 0 || !OpenAlContextLifecycle.isCurrent(bufferContext)
                    || !(targetBuffer instanceof SoundBufferAccessor access)) return OptionalInt.empty();
            if (uploaded) return OptionalInt.of(ownedNativeBuffer);
            // Only 8-bit and 16-bit mono map to an OpenAL format; other sample sizes return empty.
            int alFormat = format.getSampleSizeInBits() == 16 ? AL10.AL_FORMAT_MONO16
                    : format.getSampleSizeInBits() == 8 ? AL10.AL_FORMAT_MONO8 : 0;
            if (alFormat == 0) return OptionalInt.empty();
            if (ownedNativeBuffer == 0) {
                ownedNativeBuffer = AL10.alGenBuffers();
                if (ownedNativeBuffer > 0) {
                    // The generated name is bound to the wrapper, so the wrapper reports it as its
                    // AL buffer.
                    access.spra$alBuffer(ownedNativeBuffer);
                    access.spra$hasAlBuffer(true);
                }
                if (AL10.alGetError() != AL10.AL_NO_ERROR || ownedNativeBuffer <= 0) return OptionalInt.empty();
            }
            try {
                // The duplicate keeps pcm's own position untouched by the upload.
                AL10.alBufferData(ownedNativeBuffer, alFormat, pcm.duplicate(), sampleRate());
            } catch (RuntimeException failedUpload) {
                return OptionalInt.empty();
            }
            if (AL10.alGetError() != AL10.AL_NO_ERROR) return OptionalInt.empty();
            uploaded = true;
            // The data now lives in the resource-owned AL buffer; drop the wrapper's PCM reference.
            access.spra$pcm(null);
            return OptionalInt.of(ownedNativeBuffer);
        }

        /**
         * Unbinds the AL name and PCM from a wrapper. For the current wrapper in the live context
         * it also deletes the owned name, but only when nothing references the resource; if
         * deletion reports an AL error the wrapper stays bound so a later call can try again.
         * Other wrappers are only unbound.
         */
        public synchronized void discardOwnedBuffer(SoundBuffer targetBuffer) {
            if (!(targetBuffer instanceof SoundBufferAccessor access)) return;
            // Only the current, unreferenced buffer of the live context deletes its AL name.
            if (targetBuffer == buffer && OpenAlContextLifecycle.isCurrent(bufferContext)) {
                if (references > 0) return;
                if (ownedNativeBuffer > 0) {
                    AL10.alDeleteBuffers(ownedNativeBuffer);
                    if (AL10.alGetError() != AL10.AL_NO_ERROR) return;
                }
                ownedNativeBuffer = 0;
                uploaded = false;
            }
            // Unbind the name and PCM from the wrapper.
            access.spra$alBuffer(0);
            access.spra$hasAlBuffer(false);
            access.spra$pcm(null);
        }

        /**
         * Starts releasing the wrapper once nothing references the resource. A wrapper from a
         * context that is no longer current is just forgotten; otherwise a release task is
         * scheduled on its context, unless one is pending or the retry delay has not passed.
         */
        private synchronized void retireBuffer() {
            SoundBuffer old = buffer;
            long context = bufferContext;
            if (old == null || references > 0) return;
            if (!OpenAlContextLifecycle.isCurrent(context)) {
                // A buffer from a context that is no longer current is dropped without deletion.
                buffer = null;
                bufferContext = 0L;
                cleanupQueued = false;
                return;
            }
            if (cleanupQueued || System.nanoTime() < retryAfterNanos) return;
            cleanupQueued = true;
            OpenAlContextLifecycle.ScheduleResult result = OpenAlContextLifecycle.schedule(context, "signal.resource.release", () -> {
                synchronized (Resource.this) {
                    try {
                        // The task rechecks state, so a new acquire or a rebuilt wrapper between
                        // scheduling and running cancels the release.
                        if (references > 0 || buffer != old || bufferContext != context) return;
                        old.discardAlBuffer();
                        // If the AL buffer is still present, keep the wrapper and retry later.
                        if (old instanceof SoundBufferAccessor access && !access.spra$hasAlBuffer()) {
                            buffer = null;
                            bufferContext = 0L;
                            retryAfterNanos = 0L;
                        } else retryAfterNanos = System.nanoTime() + 250_000_000L;
                    } catch (RuntimeException failedCleanup) {
                        // An exception during the release also delays the next try by 250 ms.
                        retryAfterNanos = System.nanoTime() + 250_000_000L;
                    } finally {
                        cleanupQueued = false;
                    }
                }
            });
            // When the task was not queued, clearing the flag lets the next retireBuffer or
            // maintainCleanup pass try again.
            if (result != OpenAlContextLifecycle.ScheduleResult.QUEUED) cleanupQueued = false;
        }

        /**
         * A non-null wrapper means the entry cannot be removed from the cache yet.
         */
        private synchronized boolean hasCleanupDebt() { return buffer != null; }

        /**
         * Due when unreferenced, still holding a wrapper, with no queued task and the retry delay
         * passed.
         */
        private synchronized boolean cleanupDue(long now) {
            return references == 0 && buffer != null && !cleanupQueued && now >= retryAfterNanos;
        }
    }
}
