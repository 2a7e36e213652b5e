/*
 * Keeps per-source long-range attenuation for propeller sounds, keyed by OpenAL source id and
 * tagged with the source generation so a reused id is never mistaken for an older sound. update
 * resolves a profile (or inherits one from a managed proxy), smooths the range and hands the
 * OpenAL targets to the ownership object; only confirmed targets are stored and forwarded to the
 * multipath renderer. farField and processingDistanceFor read that stored state. Releases queue
 * restorations that run later in tickMaintenance on the Doppler audio path. A context loss drops
 * everything without restoring, and a level unload advances the world epoch, which voids retained
 * range snapshots.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.doppler.DopplerAudioPath;
import com.brivenia.soundphysics.longrange.LongRangeFarFieldResult;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Long-range attenuation of propeller loops: each native propeller source gets a range from its
 * sail count, rpm and the range profile, smoothed over updates and written to its OpenAL source
 * (maximum and reference distance, rolloff), with the far-field tone for its listener distance.
 * The original OpenAL values are restored when the source stops being eligible.
 */
public final class PropellerLongRangeAudio {
    /** Vanilla attenuation distance, used where long range does not apply. */
    private static final double VANILLA_DISTANCE = 16.0;
    /**
     * Share of the gap closed per update while the range rises: previous 40, target 120 gives 40 +
     * 80 * 0.25 = 60.
     */
    private static final double ATTACK_ALPHA = 0.25;
    /**
     * Share of the gap closed per update while the range falls: previous 120, target 40 gives 120
     * - 80 * 0.08 = 113.6.
     */
    private static final double RELEASE_ALPHA = 0.08;
    /**
     * Gaps this small jump straight to the target, so smoothing ends exactly on it instead of
     * creeping toward it forever.
     */
    private static final double SNAP_BLOCKS = 0.25;

    /**
     * One entry per source id; the entry's generation decides whether it still belongs to the
     * sound now on that id. Each entry here has passed a successful attenuation apply, because
     * update puts a state only after one.
     */
    private static final ConcurrentMap<Integer, SourceState> SOURCES = new ConcurrentHashMap<>();
    /**
     * Does the OpenAL reads and writes through OwnershipBackend, checks liveness through
     * OwnershipValidity and reports restorations and lost authority to AttenuationMirror.
     */
    private static final PropellerAttenuationOwnership ATTENUATION = new PropellerAttenuationOwnership(
            "propeller_long_range", new OwnershipBackend(), new OwnershipValidity(), new AttenuationMirror());

    /**
     * Diagnostic counters, reported only through snapshot and rangeDiagnosticsLines.
     */
    private static final AtomicLong seen = new AtomicLong();
    private static final AtomicLong applied = new AtomicLong();
    private static final AtomicLong skipped = new AtomicLong();
    private static final AtomicLong invalidSource = new AtomicLong();
    private static final AtomicLong profileFallback = new AtomicLong();
    private static final AtomicLong reflectionProfile = new AtomicLong();
    private static final AtomicLong farFieldApplied = new AtomicLong();
    private static final AtomicLong reverbSkipped = new AtomicLong();
    /**
     * Advanced on each level unload; range snapshots store it so validRetainedRange rejects those
     * from an earlier world.
     */
    private static final AtomicLong worldEpoch = new AtomicLong();
    /**
     * Volatile so diagnostics read the latest reason written by any caller.
     */
    private static volatile String latestSkipReason = "none";

    private PropellerLongRangeAudio() {
    }

    /** Long range is on, allowed in the current mode, and the sound is an Aeronautics propeller. */
    public static boolean isEligible(@Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        // A null config or context makes the sound ineligible.
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return context != null && config != null && config.propellerLongRangeEnabled.get()
                && (config.propellerLongRangeApplyInSafeMode.get() || !DiagnosticRuntimeOverrides.propellerSafeMode())
                && SoundPhysicsSoundPolicy.isAeronauticsPropeller(context);
    }

    /**
     * Per-sound entry, before the source plays and on each re-evaluation: resolves the range,
     * smooths it and writes it to the source. Returns whether the source now carries the range;
     * an ineligible sound gets its original attenuation back.
     */
    public static boolean update(int sourceId, long generation, @Nullable SoundInstance sound,
                                 @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        // Non-propeller sounds leave without touching counters or state, so seen counts propeller
        // sounds only.
        if (context == null || !SoundPhysicsSoundPolicy.isAeronauticsPropeller(context)) {
            return false;
        }
        seen.incrementAndGet();
        if (sound == null || !isEligible(context)) {
            // An ineligible propeller sound drops its state and queues restoration of its original
            // attenuation.
            release(sourceId, generation, "ineligible");
            return false;
        }
        // A stale or non-positive id or generation is counted and skipped, but nothing is
        // released, since the ownership object is not asked about it.
        if (sourceId <= 0 || generation <= 0L || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            invalidSource.incrementAndGet();
            skip("invalid_source");
            return false;
        }
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        String rangeProfile = PropellerLongRangeTuning.profileName(config);
        // An unknown configured profile name falls back to the default profile.
        if (rangeProfile == null) rangeProfile = PropellerLongRangeTuning.DEFAULT_PROFILE;
        // A managed proxy inherits the range of the native source it stands for.
        PropellerRangeSnapshot inherited = sound instanceof ManagedPropellerEmitterSound managed
                ? managed.spra$managedPropellerRange() : null;
        // The resolver's effective sound and id are used when present; otherwise the given sound
        // and the context's id stand in.
        SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
        SoundInstance effective = resolved.effective() == null ? sound : resolved.effective();
        ResourceLocation soundId = resolved.soundId() == null ? context.soundId() : resolved.soundId();
        PropellerAudioProfile profile;
        // An inherited range brings its own profile and range profile, so the resolver and its
        // counters are skipped.
        if (inherited != null) {
            profile = inherited.profile();
            rangeProfile = inherited.rangeProfile();
        } else {
            profile = PropellerAudioProfileResolver.resolve(effective, soundId, effective.getPitch(),
                    effective.getVolume());
            // Resolutions are counted by the prefix of their size source.
            if (profile.sizeSource().startsWith("fallback")) profileFallback.incrementAndGet();
            else if (profile.sizeSource().startsWith("reflection:")) reflectionProfile.incrementAndGet();
        }
        SourceState previous = SOURCES.get(sourceId);
        // A state is reused only for the same generation; a new one starts with a NaN range, so
        // the first smooth call returns the target directly.
        SourceState state = previous != null && previous.generation == generation ? previous
                : new SourceState(sourceId, generation);
        state.soundId = String.valueOf(soundId);
        state.category = String.valueOf(context.category());
        state.soundInstanceClass = effective.getClass().getName();
        state.pitch = effective.getPitch();
        state.volume = effective.getVolume();
        double target = inherited != null ? inherited.smoothedRange() : profile.computedMaxDistance();
        // An inherited range is installed as is, without smoothing, so the proxy matches its
        // native source.
        state.smoothedRange = inherited != null ? target : smooth(state.smoothedRange, target);
        PropellerLongRangeParameters parameters = PropellerLongRangeTuning.parameters(config, state.smoothedRange);
        // The stored range becomes the installed maximum, which parameters keeps at least 1 block:
        // a smoothed 0.5 is stored as 1.0, and smoothing continues from it.
        state.smoothedRange = parameters.maxDistance();
        // The context epoch is captured before the apply so the snapshot is tied to the context
        // the values were written in.
        long contextEpoch = OpenAlContextLifecycle.epoch();
        PropellerAttenuationOwnership.ApplyOutcome outcome = ATTENUATION.apply(sourceId, generation, contextEpoch,
                new PropellerAttenuationOwnership.Targets((float) parameters.maxDistance(),
                        (float) parameters.referenceDistance(), (float) parameters.rolloffFactor(),
                        AL11.AL_LINEAR_DISTANCE_CLAMPED));
        // On failure, remove(key, value) drops only this exact state: a fresh one was never put,
        // and a reused one is removed. The skip reason is the outcome state's name in lower case
        // after "attenuation_".
        if (!outcome.success() || outcome.confirmedTargets() == null) {
            SOURCES.remove(sourceId, state);
            skip("attenuation_" + outcome.state().name().toLowerCase(Locale.ROOT));
            return false;
        }
        // The confirmed values, not the requested ones, are kept and forwarded, since they are
        // what the source carries.
        PropellerAttenuationOwnership.Targets confirmed = outcome.confirmedTargets();
        state.openAlMaxDistance = confirmed.maximumDistance();
        state.openAlReferenceDistance = confirmed.referenceDistance();
        state.openAlRolloff = confirmed.rolloffFactor();
        state.rangeApplied = true;
        // The snapshot holds epochs, profile, parameters and processing distance so proxies can
        // inherit the exact range through rangeForPropagation.
        state.range = new PropellerRangeSnapshot(sourceId, generation, contextEpoch, worldEpoch.get(), rangeProfile,
                profile, state.smoothedRange, parameters, processingDistance(config, state.smoothedRange));
        SOURCES.put(sourceId, state);
        // The multipath renderer follows the parent's new attenuation.
        MultipathAudioRenderer.onParentAttenuation(sourceId, generation, confirmed.referenceDistance(),
                confirmed.maximumDistance(), confirmed.rolloffFactor());
        applied.incrementAndGet();
        return true;
    }

    /**
     * Far-field tone of a tracked source at a listener distance; neutral for untracked sources or
     * while the far field is off.
     */
    public static LongRangeFarFieldResult farField(int sourceId, double distance) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // The generation comes from the lifecycle, so a state from an older generation on this id
        // yields neutral.
        SourceState state = current(sourceId, AudioSourceLifecycle.generationFor(sourceId));
        if (state == null || config == null) {
            return LongRangeFarFieldResult.neutral();
        }
        // The listener distance is recorded even with the far field off, for diagnostics.
        state.listenerDistance = distance;
        if (!config.propellerFarFieldEnabled.get()) {
            state.farFieldAmount = 0.0;
            return LongRangeFarFieldResult.neutral();
        }
        // The amount is computed again here, apart from the result, so it can be stored and
        // counted.
        state.farFieldAmount = PropellerLongRangeTuning.farFieldAmount(config, distance, state.smoothedRange);
        LongRangeFarFieldResult result = PropellerLongRangeTuning.farField(config, distance, state.smoothedRange,
                state.volume);
        if (state.farFieldAmount > 0.0) farFieldApplied.incrementAndGet();
        if (result.reflectionWork() == LongRangeFarFieldResult.ReflectionWork.SKIP) reverbSkipped.incrementAndGet();
        return result;
    }

    /** Distance out to which a propeller sound is worth processing. */
    public static double processingDistanceFor(int sourceId, @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // An ineligible sound, including one seen with no config, keeps the vanilla distance, so
        // config is non-null below.
        if (!isEligible(context)) {
            return VANILLA_DISTANCE;
        }
        SourceState state = current(sourceId, AudioSourceLifecycle.generationFor(sourceId));
        // Without state the range counts as unbounded, which gives the configured maximum
        // processing distance.
        return state == null ? processingDistance(config, Double.POSITIVE_INFINITY)
                : processingDistance(config, state.smoothedRange);
    }

    /** The range installed on this source generation, for propagation proxies to inherit. */
    @Nullable
    public static PropellerRangeSnapshot rangeForPropagation(int sourceId, long generation) {
        SourceState state = current(sourceId, generation);
        return state == null ? null : state.range;
    }

    /** A retained range is valid while its OpenAL context and world are still the current ones. */
    public static boolean validRetainedRange(@Nullable PropellerRangeSnapshot range) {
        // A null range, a changed context or a world unloaded since capture makes it invalid.
        return range != null && OpenAlContextLifecycle.isCurrent(range.contextEpoch())
                && range.worldEpoch() == worldEpoch.get();
    }

    /** Runs pending restorations of released sources on their audio path. */
    public static void tickMaintenance() {
        // Each queued restoration runs through the Doppler dispatcher; its result is mapped by
        // constant name, so both result enums must share names or valueOf throws.
        ATTENUATION.tick(currentTick(), (sourceId, generation, action) ->
                PropellerAttenuationOwnership.DispatchResult.valueOf(
                        DopplerAudioPath.dispatchWithInvalidation(sourceId, generation, action, action).name()));
    }

    public static void onSourceDestroyed(int sourceId, long generation) {
        // The ownership object learns of the death before the state goes; a newer generation's
        // state on a reused id is kept.
        ATTENUATION.generationDead(sourceId, generation);
        SOURCES.computeIfPresent(sourceId, (ignored, state) -> state.generation == generation ? null : state);
    }

    public static void onAudioContextLost() {
        // Source ids and their OpenAL state are gone with the context: nothing is restored.
        ATTENUATION.contextLost();
        SOURCES.clear();
        // Sets the reason without counting a skip.
        latestSkipReason = "audio_context_lost";
    }

    public static void onLevelUnload() {
        // Released under the old epoch, then the epoch advances, so retained snapshots from this
        // world fail validRetainedRange.
        releaseAll("level_unload");
        worldEpoch.incrementAndGet();
    }

    public static void onConfigReload() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Only disabling releases; other changes take effect on each source's next update.
        if (config == null || !config.propellerLongRangeEnabled.get()) {
            releaseAll("config_disabled");
        }
    }

    public static Snapshot snapshot(int limit) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        long now = System.nanoTime();
        // Sources are listed by ascending id; a negative limit lists none, and each entry's age is
        // measured against the same instant.
        List<SourceSnapshot> sources = SOURCES.values().stream()
                .sorted(Comparator.comparingInt(state -> state.sourceId))
                .limit(Math.max(0, limit))
                .map(state -> state.snapshot(now))
                .toList();
        return new Snapshot(config == null ? "unconfigured" : String.valueOf(config.propellerLongRangeProfile.get()),
                seen.get(), applied.get(), skipped.get(), invalidSource.get(), profileFallback.get(),
                reflectionProfile.get(), farFieldApplied.get(), reverbSkipped.get(), SOURCES.size(),
                latestSkipReason, sources);
    }

    public static List<String> rangeDiagnosticsLines(int limit) {
        // The listed sources are clamped to 1..32: a limit of 100 lists at most 32, and 0 lists at
        // most 1.
        Snapshot snapshot = snapshot(Math.max(1, Math.min(32, limit)));
        List<String> lines = new ArrayList<>();
        lines.add("propellerLongRange profile=" + snapshot.profile() + " seen=" + snapshot.seen()
                + " applied=" + snapshot.applied() + " skipped=" + snapshot.skipped()
                + " invalidSource=" + snapshot.invalidSource() + " profileFallback=" + snapshot.profileFallback()
                + " reflectionProfile=" + snapshot.reflectionProfile()
                + " farFieldApplied=" + snapshot.farFieldApplied() + " reverbSkipped=" + snapshot.reverbSkipped()
                + " tracked=" + snapshot.trackedSources() + " latestSkip=" + snapshot.latestSkipReason());
        for (SourceSnapshot source : snapshot.sources()) {
            lines.add("  source=" + source.sourceId() + " sound=" + source.soundId()
                    + " profile=" + source.rangeProfile() + " range=" + source.smoothedRange()
                    + " al_max=" + source.openAlMaxDistance() + " al_ref=" + source.openAlReferenceDistance()
                    + " al_rolloff=" + source.openAlRolloff() + " listener=" + source.listenerDistance()
                    + " farField=" + source.farFieldAmount());
        }
        // Callers get an unmodifiable list.
        return List.copyOf(lines);
    }

    private static double processingDistance(SoundPhysicsConfig config, double range) {
        // The range is capped by the configured maximum and kept at least 1: with a maximum of
        // 128, a range of 300 gives 128, infinity gives 128 and 0.5 gives 1.
        return Math.max(1.0, Math.min(config.propellerLongRangeMaxProcessingDistance.get(), range));
    }

    static double smooth(double previous, double target) {
        // A NaN previous, as in a fresh state, takes the target at once; a non-finite target
        // leaves the previous value.
        if (!Double.isFinite(previous)) return target;
        if (!Double.isFinite(target)) return previous;
        double delta = target - previous;
        if (Math.abs(delta) <= SNAP_BLOCKS) return target;
        // Range rises quickly and decays gently.
        return previous + delta * (delta > 0.0 ? ATTACK_ALPHA : RELEASE_ALPHA);
    }

    @Nullable
    private static SourceState current(int sourceId, long generation) {
        SourceState state = SOURCES.get(sourceId);
        return state != null && state.generation == generation
                && AudioSourceLifecycle.isCurrentGeneration(sourceId, generation) ? state : null;
    }

    private static void release(int sourceId, long generation, String reason) {
        // State is removed only when it belongs to this generation; the restoration request and
        // skip are recorded either way.
        SOURCES.computeIfPresent(sourceId, (ignored, state) -> state.generation == generation ? null : state);
        ATTENUATION.requestRelease(sourceId, generation, currentTick(), reason);
        skip(reason);
    }

    private static void releaseAll(String reason) {
        // All tracked sources are queued for restoration at once; the skipped counter is not
        // advanced.
        ATTENUATION.requestReleaseAll(currentTick(), reason);
        SOURCES.clear();
        latestSkipReason = reason;
    }

    private static void skip(String reason) {
        skipped.incrementAndGet();
        latestSkipReason = reason;
    }

    private static long currentTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level the tick is 0.
        return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
    }

    public record Snapshot(String profile, long seen, long applied, long skipped, long invalidSource,
                           long profileFallback, long reflectionProfile, long farFieldApplied, long reverbSkipped,
                           int trackedSources, String latestSkipReason, List<SourceSnapshot> sources) {
    }

    public record SourceSnapshot(int sourceId, String soundId, String category, String soundInstanceClass,
                                 String rangeProfile, double smoothedRange, float pitch, float volume,
                                 float openAlMaxDistance, float openAlReferenceDistance, float openAlRolloff,
                                 boolean rangeApplied, double listenerDistance, double farFieldAmount,
                                 long ageMillis) {
    }

    /**
     * Mutable per-generation record; update and farField write its fields in place without
     * locking.
     */
    private static final class SourceState {
        private final int sourceId;
        private final long generation;
        private final long createdNanos = System.nanoTime();
        private String soundId = "unknown";
        private String category = "unknown";
        private String soundInstanceClass = "unknown";
        private float pitch = 1.0F;
        private float volume = 1.0F;
        /**
         * NaN means no range is installed yet, which makes the first smooth call return its
         * target.
         */
        private double smoothedRange = Double.NaN;
        /**
         * NaN until an apply confirms OpenAL values.
         */
        private float openAlMaxDistance = Float.NaN;
        private float openAlReferenceDistance = Float.NaN;
        private float openAlRolloff = Float.NaN;
        private boolean rangeApplied;
        private double listenerDistance = Double.NaN;
        private double farFieldAmount;
        @Nullable
        private PropellerRangeSnapshot range;

        private SourceState(int sourceId, long generation) {
            this.sourceId = sourceId;
            this.generation = generation;
        }

        private SourceSnapshot snapshot(long now) {
            // The age is whole milliseconds since the state was created.
            return new SourceSnapshot(sourceId, soundId, category, soundInstanceClass,
                    range == null ? "none" : range.rangeProfile(), smoothedRange, pitch, volume, openAlMaxDistance,
                    openAlReferenceDistance, openAlRolloff, rangeApplied, listenerDistance, farFieldAmount,
                    (now - createdNanos) / 1_000_000L);
        }
    }

    /**
     * Each OpenAL call is wrapped by OpenAlOperations.al under the boundary label the ownership
     * object passes in.
     */
    private static final class OwnershipBackend implements PropellerAttenuationOwnership.Backend {
        @Override
        public OpenAlOperations.Result<Boolean> sourceExists(int sourceId, String boundary) {
            return OpenAlOperations.al(boundary, () -> AL10.alIsSource(sourceId));
        }

        @Override
        public OpenAlOperations.Result<Float> readFloat(int sourceId, int parameter, String boundary) {
            return OpenAlOperations.al(boundary, () -> AL10.alGetSourcef(sourceId, parameter));
        }

        @Override
        public OpenAlOperations.Result<Void> writeFloat(int sourceId, int parameter, float value, String boundary) {
            return OpenAlOperations.al(boundary, () -> AL10.alSourcef(sourceId, parameter, value));
        }

        @Override
        public OpenAlOperations.Result<Integer> readInt(int sourceId, int parameter, String boundary) {
            return OpenAlOperations.al(boundary, () -> AL10.alGetSourcei(sourceId, parameter));
        }

        @Override
        public OpenAlOperations.Result<Void> writeInt(int sourceId, int parameter, int value, String boundary) {
            return OpenAlOperations.al(boundary, () -> AL10.alSourcei(sourceId, parameter, value));
        }
    }

    /**
     * Liveness checks for the ownership object, taken from the source and context lifecycles.
     */
    private static final class OwnershipValidity implements PropellerAttenuationOwnership.Validity {
        @Override
        public boolean generationCurrent(int sourceId, long generation) {
            return AudioSourceLifecycle.isCurrentGeneration(sourceId, generation);
        }

        @Override
        public boolean contextCurrent(long contextEpoch) {
            return OpenAlContextLifecycle.isCurrent(contextEpoch);
        }
    }

    /**
     * Keeps the multipath renderer in step with the parent: restored values are sent on, and lost
     * authority is reported as a change.
     */
    private static final class AttenuationMirror implements PropellerAttenuationOwnership.RestorationObserver {
        @Override
        public void restored(int sourceId, long generation, PropellerAttenuationOwnership.Targets targets) {
            MultipathAudioRenderer.onParentAttenuation(sourceId, generation, targets.referenceDistance(),
                    targets.maximumDistance(), targets.rolloffFactor());
        }

        @Override
        public void authorityLost(int sourceId, long generation) {
            MultipathAudioRenderer.onParentAttenuationChanged(sourceId, generation);
        }
    }
}
