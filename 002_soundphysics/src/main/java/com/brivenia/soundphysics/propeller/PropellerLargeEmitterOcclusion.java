/*
 * Estimates how much the direct path from a propeller loop sound is occluded by treating the
 * emitter as a disk instead of a point. Each emitter gets an outer and an inner ring of sample
 * points, plus an optional center point. Each sample's occlusion becomes a transmission
 * exp(-occlusion × absorption), the transmissions are averaged by weight (the worst share can be
 * trimmed first), and the mean is turned back into one effective occlusion. Emitter center, axis,
 * radius and rpm are captured from sound instances and kept per audio source in a concurrent map
 * keyed by the group's canonical state key. Callers then run the direct evaluation, an optional
 * route, the near-field and heavy-obstruction floors, and the time smoothing. A global quality
 * epoch hides every cached, final and smoothed state written before the last quality change or
 * audio reset.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.DeepObstructionProtection;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members and static maps that several threads can reach, so instances are never
 * created.
 */
public final class PropellerLargeEmitterOcclusion {
    /**
     * Radius used when no captured metadata exists: the large propeller sound id gets the larger
     * value, every other id gets this one.
     */
    private static final double SMALL_FALLBACK_RADIUS = 3.0;
    private static final double LARGE_FALLBACK_RADIUS = 6.0;
    /**
     * Defaults for the inner and outer ring radii, as fractions of the disk radius, used when no
     * config is loaded.
     */
    private static final double DEFAULT_INNER_RADIUS_FACTOR = 0.25;
    private static final double DEFAULT_OUTER_RADIUS_FACTOR = 0.9;
    /**
     * A center weight of zero means no center sample is added, because a pattern includes the
     * center only when its weight is above zero.
     */
    private static final double DEFAULT_CENTER_WEIGHT = 0.00;
    /**
     * Floor on transmission before taking its log, so occlusion stays finite: at 1e-6 the
     * occlusion is ln(1e6) ≈ 13.8 divided by the absorption coefficient.
     */
    private static final double MIN_TRANSMISSION = 1.0e-6;
    /**
     * Also serves as the lowest absorption coefficient accepted, since occlusion is later divided
     * by that coefficient.
     */
    private static final double MIN_VECTOR_LENGTH_SQR = 1.0e-8;
    /**
     * A radius at or above this value counts as a large emitter whatever the sound id.
     */
    private static final double LARGE_RADIUS_THRESHOLD = 5.5;
    /**
     * Upper bound on ring samples in every pattern, even if the quality policy asks for more.
     */
    private static final int ABSOLUTE_SAMPLE_HARD_CAP = 64;
    /**
     * Sentinel route stored when a result is detached from its route; Result.route() compares
     * against this exact instance and reports null for it.
     */
    private static final PropellerObstructedPath.RouteResult DETACHED_ROUTE = PropellerObstructedPath.RouteResult
            .notEvaluated(1.0, 0);
    /**
     * Incremented on each quality change and audio reset. Cached, final and direct states carry
     * the epoch they were made under and are ignored once it no longer matches.
     */
    private static final AtomicLong QUALITY_EPOCH = new AtomicLong();
    /**
     * Bound on the shared unit-pattern cache; the least recently used entry is evicted when a new
     * pattern would exceed it.
     */
    private static final int SAMPLE_PATTERN_CACHE_CAPACITY = 128;

    /**
     * Per-source emitter state, keyed by a group's canonical state key or by a raw source id; each
     * entry owns its metadata, direct cache and last final result.
     */
    private static final ConcurrentMap<Integer, SourceState> SOURCES = new ConcurrentHashMap<>();
    /**
     * Last published cutoff and gain per state key, used as the starting point for smoothing on
     * the next evaluation.
     */
    private static final ConcurrentMap<Integer, DirectState> DIRECT_STATES = new ConcurrentHashMap<>();
    /**
     * Access-ordered LinkedHashMap, so iteration starts at the least recently read entry. It is
     * not thread-safe, so every read and write synchronizes on the map itself.
     */
    private static final Map<UnitPatternKey, UnitSamplePattern> SAMPLE_PATTERN_CACHE = new LinkedHashMap<>(
            SAMPLE_PATTERN_CACHE_CAPACITY, 0.75F, true);

    /**
     * Counters shown in the diagnostics summary; resetDiagnostics zeroes them, while the tracked
     * sources are left alone.
     */
    private static final AtomicLong captureAttempts = new AtomicLong();
    private static final AtomicLong captureNonPropSkipped = new AtomicLong();
    private static final AtomicLong captureUnsafeSkipped = new AtomicLong();
    private static final AtomicLong captureFailures = new AtomicLong();
    private static final AtomicLong metadataCaptured = new AtomicLong();
    private static final AtomicLong metadataMissingFallback = new AtomicLong();
    private static final AtomicLong basisFallbacks = new AtomicLong();
    private static final AtomicLong fullSolidBlockedResults = new AtomicLong();
    /**
     * Earliest System.nanoTime at which another capture-failure warning may be logged; zero lets
     * the next failure log at once.
     */
    private static final AtomicLong nextCaptureFailureWarningNanos = new AtomicLong();
    private static final long CAPTURE_FAILURE_WARN_INTERVAL_NANOS = 5_000_000_000L;
    /**
     * Single slot that hands metadata from captureSoundInstance to the following associateSource
     * call. A newer capture overwrites it, and a failed or disabled capture clears it to null.
     */
    @Nullable
    private static volatile Metadata lastCapturedMetadata;

    private PropellerLargeEmitterOcclusion() {
    }

    /**
     * Uses the quality policy in effect right now.
     */
    public static void captureSoundInstance(@Nullable SoundInstance sound,
                                            @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        captureSoundInstance(EffectiveQualityPolicy.current(), sound, context);
    }

    /**
     * Captures emitter metadata for a sound about to play. No Throwable escapes: any failure
     * clears the slot and is counted and logged with rate limiting.
     */
    public static void captureSoundInstance(EffectiveQualityPolicy quality,
                                            @Nullable SoundInstance sound,
                                            @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        ResourceLocation soundId = null;
        // Resolved before the try block so the failure log can still name the instance class if
        // the later steps throw.
        String soundClass = safeClassName(sound, context);
        try {
            soundId = context == null ? null : context.soundId();
            // With capture disabled the slot is cleared, so metadata from an older sound cannot be
            // bound to a source that starts later.
            if (!captureEnabled(quality)) {
                lastCapturedMetadata = null;
                return;
            }
            captureAttempts.incrementAndGet();
            // Without a context nothing can be matched later, so the attempt counts as an unsafe
            // skip.
            if (context == null) {
                captureUnsafeSkipped.incrementAndGet();
                lastCapturedMetadata = null;
                return;
            }

            // A null here (not a propeller, or no observation) also clears the slot, because the
            // null itself is stored.
            Metadata metadata = captureMetadata(sound, context);
            lastCapturedMetadata = metadata;
            if (metadata != null) {
                metadataCaptured.incrementAndGet();
            }
        } catch (Throwable throwable) {
            lastCapturedMetadata = null;
            recordCaptureFailure(soundId, soundClass, throwable);
        }
    }

    /**
     * Uses the quality policy in effect right now.
     */
    public static String diagnosticsSummaryText() {
        return diagnosticsSummaryText(EffectiveQualityPolicy.current());
    }

    /**
     * Reports the clamped values that evaluation really uses, because it calls the same helpers;
     * with no config those helpers return the built-in defaults.
     */
    public static String diagnosticsSummaryText(EffectiveQualityPolicy quality) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return "propellerLargeEmitterOcclusionMode=annular_two_ring, "
                + PropellerLoopIdentity.diagnosticsSummaryText()
                + ", propellerLargeEmitterInnerRadiusFactor=" + innerRadiusFactor(config)
                + ", propellerLargeEmitterOuterRadiusFactor=" + outerRadiusFactor(config)
                + ", propellerLargeEmitterCenterWeight=" + centerWeight(config)
                + ", propellerLargeEmitterSmallSamples=" + configuredSamples(quality, config, false)
                + ", propellerLargeEmitterLargeSamples=" + configuredSamples(quality, config, true)
                + ", propellerLargeEmitterMaxSamples=" + maxSamples(quality, config)
                + ", propellerLargeEmitterTrimWorstFraction=" + trimWorstFraction(config)
                + ", propellerCaptureAttempts=" + captureAttempts.get()
                + ", propellerCaptureNonPropSkipped=" + captureNonPropSkipped.get()
                + ", propellerCaptureUnsafeSkipped=" + captureUnsafeSkipped.get()
                + ", propellerCaptureFailures=" + captureFailures.get()
                + ", propellerMetadataCaptured=" + metadataCaptured.get()
                + ", propellerMetadataMissingFallback=" + metadataMissingFallback.get()
                + ", propellerBasisFallbacks=" + basisFallbacks.get()
                + ", propellerFullSolidBlockedResults=" + fullSolidBlockedResults.get()
                + ", " + PropellerGroupControlEpoch.diagnosticsSummaryText()
                + ", trackedSources=" + SOURCES.size();
    }

    /**
     * Emits at most limit lines in the concurrent map's own iteration order, unsorted. A limit of
     * zero or less yields an empty list.
     */
    public static List<String> diagnosticsLines(int limit) {
        List<String> lines = new ArrayList<>();
        int remaining = Math.max(0, limit);
        for (Map.Entry<Integer, SourceState> entry : SOURCES.entrySet()) {
            // The post-decrement means the check runs before the counter drops, so exactly limit
            // entries are printed.
            if (remaining-- <= 0) {
                break;
            }
            int sourceId = entry.getKey();
            SourceState state = entry.getValue();
            Metadata metadata = state.metadata();
            Result result = resultForDiagnostics(sourceId, state);
            PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
            // Prefers the large flag stored on the last result, which reflects how that evaluation
            // classified the emitter, and recomputes it only when no result exists.
            boolean largeEmitter = result != null ? result.largeEmitter() : isLargeEmitter(identity, metadata);
            lines.add("source=" + entry.getKey()
                    + PropellerLoopIdentity.diagnosticsFields(entry.getKey())
                    + " sound=" + metadata.context().soundId()
                    + " radius=" + format(metadata.radius())
                    + " largeEmitter=" + largeEmitter
                    + " axis=" + formatVec(metadata.axis())
                    + " basisFallback=" + metadata.basisFallback()
                    + " rpm=" + format(metadata.rpm())
                    + " lastDecision=" + (result == null ? "none" : result.decisionKind())
                    + " lastEffectiveOcclusion=" + (result == null ? "n/a" : format(result.effectiveOcclusion()))
                    + " lastSolidBlockedSamples=" + (result == null ? "n/a" : result.solidBlockedSampleCount())
                    + " lastSamples=" + (result == null ? "n/a" : result.samples()));
        }
        return lines;
    }

    /**
     * Builds a snapshot for every tracked source, sorts by distance from the listener, then keeps
     * the nearest limit of them.
     */
    public static List<DiagnosticSnapshot> diagnosticSnapshots(Vec3 listenerPos, int limit) {
        List<DiagnosticSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<Integer, SourceState> entry : SOURCES.entrySet()) {
            int sourceId = entry.getKey();
            SourceState state = entry.getValue();
            Metadata metadata = state.metadata();
            CachedResult cached = state.cachedResult();
            PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
            // The smoothed state is normally stored under the canonical key; the raw source id is
            // tried next for sources outside any group.
            DirectState directState = DIRECT_STATES.get(identity.stateKey());
            if (directState == null) {
                directState = DIRECT_STATES.get(sourceId);
            }
            Result result = resultForDiagnostics(sourceId, state);
            Vec3 center = metadata.center();
            // A non-finite listener or center gives infinite distance, so those sources sort last
            // and are the first cut by the limit.
            double distance = isFinite(listenerPos) && isFinite(center)
                    ? center.distanceTo(listenerPos)
                    : Double.POSITIVE_INFINITY;
            snapshots.add(new DiagnosticSnapshot(
                    sourceId,
                    metadata.context().soundId(),
                    metadata.context().category(),
                    metadata.context().soundInstanceClassName(),
                    center,
                    metadata.axis(),
                    metadata.radius(),
                    isLargeEmitter(identity, metadata),
                    metadata.basisFallback(),
                    metadata.rpm(),
                    PropellerLoopIdentity.diagnosticsFields(sourceId).trim(),
                    cached != null,
                    cached == null ? Long.MIN_VALUE : cached.gameTime(),
                    result,
                    directState != null,
                    directState == null ? Long.MIN_VALUE : directState.gameTime(),
                    directState == null ? null : directState.sourcePos(),
                    directState == null ? null : directState.listenerPos(),
                    directState == null ? Float.NaN : directState.directCutoffBefore(),
                    directState == null ? Float.NaN : directState.directGainBefore(),
                    directState == null ? Float.NaN : directState.directCutoffAfter(),
                    directState == null ? Float.NaN : directState.directGainAfter(),
                    directState == null ? Double.NaN : directState.effectiveOcclusion(),
                    distance));
        }
        snapshots.sort(Comparator.comparingDouble(DiagnosticSnapshot::distanceToListener));
        // The stream result is already unmodifiable; copying keeps the return type a plain
        // immutable List.
        return List.copyOf(snapshots.stream().limit(Math.max(0, limit)).toList());
    }

    @Nullable
    private static Result resultForDiagnostics(int sourceId, SourceState state) {
        SourceState resultState = state;
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        if (identity.stateKey() != sourceId) {
            SourceState canonicalState = SOURCES.get(identity.stateKey());
            if (canonicalState != null
                    && (canonicalState.finalResult() != null || canonicalState.cachedResult() != null)) {
                resultState = canonicalState;
            }
        }

        FinalResult finalResult = resultState.finalResult();
        CachedResult cached = resultState.cachedResult();
        if (finalResult != null && (cached == null || finalResult.gameTime() >= cached.gameTime())) {
            return finalResult.result();
        }
        return cached == null ? null : cached.directVisibility();
    }

    /**
     * Zeroing the warning deadline lets the next capture failure log at once.
     */
    public static void resetDiagnostics() {
        captureAttempts.set(0L);
        captureNonPropSkipped.set(0L);
        captureUnsafeSkipped.set(0L);
        captureFailures.set(0L);
        metadataCaptured.set(0L);
        metadataMissingFallback.set(0L);
        basisFallbacks.set(0L);
        fullSolidBlockedResults.set(0L);
        nextCaptureFailureWarningNanos.set(0L);
    }

    /**
     * Binds using the source's generation as recorded now.
     */
    public static void associateSource(int sourceId,
                                       @Nullable Vec3 sourcePosition,
                                       SoundPhysicsSoundPolicy.SoundContext context) {
        associateSource(sourceId, AudioSourceLifecycle.generationFor(sourceId), sourcePosition, context);
    }

    /**
     * Binds the metadata held in the single-slot handoff to an audio source id. Nothing is bound
     * when the generation is stale, the sound is not a known propeller loop, or the held metadata
     * does not match this context.
     */
    public static void associateSource(int sourceId,
                                       long sourceGeneration,
                                       @Nullable Vec3 sourcePosition,
                                       SoundPhysicsSoundPolicy.SoundContext context) {
        if (!acceptsSourceGeneration(sourceId, sourceGeneration)
                || !isKnownAeronauticsPropellerLoop(context.soundId())) {
            return;
        }
        // Read the volatile slot once, so a capture on another thread cannot swap it between the
        // match check and its use.
        Metadata metadata = lastCapturedMetadata;
        if (metadata == null || !metadata.matches(context)) {
            return;
        }
        // A finite play position replaces the captured center; withCenter drops the local frame
        // when the position differs.
        if (sourcePosition != null && isFinite(sourcePosition)) {
            metadata = metadata.withCenter(sourcePosition);
        }
        // Registers the source with the loop-identity tracker, which decides which acoustic space
        // the source is treated as belonging to.
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.observeSource(
                sourceId,
                context,
                sourcePosition,
                metadata.observedAcousticSpaceId(),
                metadata.physicalOwnerToken(),
                metadata.acousticSpaceObservationAuthority());
        metadata = metadata.withSourceSpaceAuthority(identity.sourceSpaceAuthority());
        // Keeps the existing state and its cache when the generation matches; otherwise a fresh
        // state is created.
        refreshSourceState(sourceId, sourceGeneration, metadata);
    }

    /**
     * Uses the current quality policy and the source's current generation.
     */
    public static void updateSource(int sourceId,
                                    @Nullable SoundInstance soundInstance,
                                    @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        updateSource(EffectiveQualityPolicy.current(), sourceId, soundInstance, context);
    }

    /**
     * Uses the source's current generation.
     */
    public static void updateSource(EffectiveQualityPolicy quality,
                                    int sourceId,
                                    @Nullable SoundInstance soundInstance,
                                    @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        updateSource(quality, sourceId, AudioSourceLifecycle.generationFor(sourceId), soundInstance, context);
    }

    /**
     * Uses the current quality policy.
     */
    public static void updateSource(int sourceId,
                                    long sourceGeneration,
                                    @Nullable SoundInstance soundInstance,
                                    @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        updateSource(EffectiveQualityPolicy.current(), sourceId, sourceGeneration, soundInstance, context);
    }

    /**
     * Recaptures metadata straight from the live sound instance, without the handoff slot. Every
     * path that cannot produce metadata removes both the source state and its identity, so later
     * evaluations fall back to a listener-facing disk.
     */
    public static void updateSource(EffectiveQualityPolicy quality,
                                    int sourceId,
                                    long sourceGeneration,
                                    @Nullable SoundInstance soundInstance,
                                    @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        ResourceLocation soundId = null;
        String soundClass = safeClassName(soundInstance, context);
        try {
            // A stale generation returns before anything is counted or removed, so a reused source
            // id keeps its newer state.
            if (!acceptsSourceGeneration(sourceId, sourceGeneration)) {
                return;
            }
            soundId = context == null ? null : context.soundId();
            if (!captureEnabled(quality)) {
                SOURCES.remove(sourceId);
                PropellerLoopIdentity.removeSource(sourceId);
                return;
            }

            captureAttempts.incrementAndGet();
            if (context == null) {
                captureUnsafeSkipped.incrementAndGet();
                SOURCES.remove(sourceId);
                PropellerLoopIdentity.removeSource(sourceId);
                return;
            }

            // Only non-null metadata reaches the capture counter below.
            Metadata metadata = captureMetadata(soundInstance, context);
            if (metadata == null) {
                SOURCES.remove(sourceId);
                PropellerLoopIdentity.removeSource(sourceId);
                return;
            }

            PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.observeSource(
                    sourceId,
                    context,
                    metadata.center(),
                    metadata.observedAcousticSpaceId(),
                    metadata.physicalOwnerToken(),
                    metadata.acousticSpaceObservationAuthority());
            metadata = metadata.withSourceSpaceAuthority(identity.sourceSpaceAuthority());
            refreshSourceState(sourceId, sourceGeneration, metadata);
            metadataCaptured.incrementAndGet();
        } catch (Throwable throwable) {
            // A failure drops the state as well, so stale geometry is not used after an error.
            SOURCES.remove(sourceId);
            PropellerLoopIdentity.removeSource(sourceId);
            recordCaptureFailure(soundId, soundClass, throwable);
        }
    }

    /**
     * Wraps a plain occlusion sampler, so each sample has no blocker hits or thin-shell data and
     * its open flag comes only from an occlusion of 0.0001 or less.
     */
    public static Result effectiveDirectOcclusion(int sourceId,
                                                  SoundPhysicsSoundPolicy.SoundContext context,
                                                  Vec3 sourceCenter,
                                                  Vec3 listenerPos,
                                                  double centerOcclusion,
                                                  double absorptionCoeff,
                                                  long gameTime,
                                                  @Nullable ResourceLocation sound,
                                                  Sampler sampler) {
        return effectiveDirectOcclusion(EffectiveQualityPolicy.current(), sourceId, context, sourceCenter,
                listenerPos, centerOcclusion, absorptionCoeff, gameTime, sound, sampler);
    }

    /**
     * The plain-sampler form, evaluated with no cache authority.
     */
    public static Result effectiveDirectOcclusion(EffectiveQualityPolicy quality,
                                                  int sourceId,
                                                  SoundPhysicsSoundPolicy.SoundContext context,
                                                  Vec3 sourceCenter,
                                                  Vec3 listenerPos,
                                                  double centerOcclusion,
                                                  double absorptionCoeff,
                                                  long gameTime,
                                                  @Nullable ResourceLocation sound,
                                                  Sampler sampler) {
        return effectiveDirectOcclusionDetailed(quality, sourceId, context, sourceCenter, listenerPos,
                centerOcclusion, absorptionCoeff, gameTime, sound, null,
                point -> SampleResult.raw(sampler.sample(point)));
    }

    /**
     * Uses the current quality policy, with no cache authority.
     */
    public static Result effectiveDirectOcclusionDetailed(int sourceId,
                                                          SoundPhysicsSoundPolicy.SoundContext context,
                                                          Vec3 sourceCenter,
                                                          Vec3 listenerPos,
                                                          double centerOcclusion,
                                                          double absorptionCoeff,
                                                          long gameTime,
                                                          @Nullable ResourceLocation sound,
                                                          DetailedSampler sampler) {
        return effectiveDirectOcclusionDetailed(EffectiveQualityPolicy.current(), sourceId, context,
                sourceCenter, listenerPos, centerOcclusion, absorptionCoeff, gameTime, sound, sampler);
    }

    /**
     * Evaluated with no cache authority, so nothing is read from or written to the per-source
     * cache.
     */
    public static Result effectiveDirectOcclusionDetailed(EffectiveQualityPolicy quality,
                                                          int sourceId,
                                                          SoundPhysicsSoundPolicy.SoundContext context,
                                                          Vec3 sourceCenter,
                                                          Vec3 listenerPos,
                                                          double centerOcclusion,
                                                          double absorptionCoeff,
                                                          long gameTime,
                                                          @Nullable ResourceLocation sound,
                                                          DetailedSampler sampler) {
        return effectiveDirectOcclusionDetailed(quality, sourceId, context, sourceCenter, listenerPos,
                centerOcclusion, absorptionCoeff, gameTime, sound, null, sampler);
    }

    /**
     * Uses the current quality policy, with no scene for rebinding cached blockers.
     */
    public static Result effectiveDirectOcclusionDetailed(int sourceId,
                                                          SoundPhysicsSoundPolicy.SoundContext context,
                                                          Vec3 sourceCenter,
                                                          Vec3 listenerPos,
                                                          double centerOcclusion,
                                                          double absorptionCoeff,
                                                          long gameTime,
                                                          @Nullable ResourceLocation sound,
                                                          @Nullable DirectCacheAuthority cacheAuthority,
                                                          DetailedSampler sampler) {
        return effectiveDirectOcclusionDetailed(EffectiveQualityPolicy.current(), sourceId, context,
                sourceCenter, listenerPos, centerOcclusion, absorptionCoeff, gameTime, sound,
                cacheAuthority, sampler);
    }

    /**
     * Uses the current quality policy.
     */
    public static Result effectiveDirectOcclusionDetailed(int sourceId,
                                                          SoundPhysicsSoundPolicy.SoundContext context,
                                                          Vec3 sourceCenter,
                                                          Vec3 listenerPos,
                                                          double centerOcclusion,
                                                          double absorptionCoeff,
                                                          long gameTime,
                                                          @Nullable ResourceLocation sound,
                                                          @Nullable DirectCacheAuthority cacheAuthority,
                                                          @Nullable AcousticScene currentScene,
                                                          DetailedSampler sampler) {
        return effectiveDirectOcclusionDetailed(EffectiveQualityPolicy.current(), sourceId, context,
                sourceCenter, listenerPos, centerOcclusion, absorptionCoeff, gameTime, sound,
                cacheAuthority, currentScene, sampler);
    }

    /**
     * Without a scene, a cached result that holds blockers cannot be rebound and is recomputed.
     */
    public static Result effectiveDirectOcclusionDetailed(EffectiveQualityPolicy quality,
                                                          int sourceId,
                                                          SoundPhysicsSoundPolicy.SoundContext context,
                                                          Vec3 sourceCenter,
                                                          Vec3 listenerPos,
                                                          double centerOcclusion,
                                                          double absorptionCoeff,
                                                          long gameTime,
                                                          @Nullable ResourceLocation sound,
                                                          @Nullable DirectCacheAuthority cacheAuthority,
                                                          DetailedSampler sampler) {
        return effectiveDirectOcclusionDetailed(quality, sourceId, context, sourceCenter, listenerPos,
                centerOcclusion, absorptionCoeff, gameTime, sound, cacheAuthority, null, sampler);
    }

    /**
     * Samples occlusion over the disk and aggregates it, reusing a cached result when the cache
     * authority matches. The center sample takes the supplied center occlusion instead of calling
     * the sampler.
     */
    public static Result effectiveDirectOcclusionDetailed(EffectiveQualityPolicy quality,
                                                          int sourceId,
                                                          SoundPhysicsSoundPolicy.SoundContext context,
                                                          Vec3 sourceCenter,
                                                          Vec3 listenerPos,
                                                          double centerOcclusion,
                                                          double absorptionCoeff,
                                                          long gameTime,
                                                          @Nullable ResourceLocation sound,
                                                          @Nullable DirectCacheAuthority cacheAuthority,
                                                          @Nullable AcousticScene currentScene,
                                                          DetailedSampler sampler) {
        // The epoch is read first, so a result computed across a quality change is stamped with
        // the older epoch and ignored afterwards.
        long qualityEpoch = QUALITY_EPOCH.get();
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Returns an identity result (applied false) when capture is off, the sound is not a
        // propeller loop, absorption is too small to divide by, or a position is not finite. Later
        // stages read applied and pass such results through.
        if (config == null
                || !quality.sampling().extended()
                || !isKnownAeronauticsPropellerLoop(context.soundId())
                || absorptionCoeff <= MIN_VECTOR_LENGTH_SQR
                || !isFinite(sourceCenter)
                || !isFinite(listenerPos)) {
            return Result.identity(centerOcclusion);
        }

        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        Metadata metadata = metadataForEvaluation(sourceId, evaluationContext, sourceCenter, listenerPos);
        boolean largeEmitter = isLargeEmitter(identity, metadata);
        int requestedSamples = sampleCount(quality, largeEmitter, config);
        double centerWeight = centerWeight(config);
        double innerRadiusFactor = innerRadiusFactor(config);
        double outerRadiusFactor = outerRadiusFactor(config);
        // The phase depends on the state key and the canonical sound, so all members of a group
        // rotate their rings the same way.
        double phase = angularPhase(stateKey, evaluationContext.soundId());

        // Atomically creates the state, or replaces one whose generation is no longer current; the
        // metadata resolved above becomes the new state's metadata.
        SourceState state = SOURCES.compute(stateKey, (ignored, existing) -> {
            if (existing == null) {
                return new SourceState(AudioSourceLifecycle.generationFor(stateKey), metadata,
                        SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.MISSING_STATE);
            }
            if (!existing.matchesCurrentGeneration(stateKey)) {
                return new SourceState(AudioSourceLifecycle.generationFor(stateKey), metadata,
                        SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.GENERATION_CHANGED);
            }
            return existing;
        });
        CachedResult cached = state.cachedResult();
        // The cache is consulted only when every part of the authority is known and it belongs to
        // this state key.
        boolean cacheAuthorized = cacheAuthority != null && cacheAuthority.completeFor(stateKey);
        // A hit needs a game time not earlier than the cached one and an authority equal in every
        // record component.
        if (cacheAuthorized
                && cached != null
                && gameTime >= cached.gameTime()
                && cached.authority().equals(cacheAuthority)) {
            // Cached blockers must resolve again in the current scene; if any does not, the hit is
            // counted as a miss and the samples are taken afresh.
            Result rebound = rebindCachedResult(cached, currentScene);
            if (rebound != null) {
                SoundPhysicsPerfDiagnostics.recordDirectCacheHit();
                logIfEnabled(sourceId, sound, rebound);
                return rebound;
            }
            SoundPhysicsPerfDiagnostics.recordDirectCacheMiss(
                    SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.BLOCKER_REBIND_FAILED);
        } else {
            // The miss reason is picked in order: authority incomplete, no cache, game time went
            // backwards, then the first differing authority component.
            SoundPhysicsPerfDiagnostics.recordDirectCacheMiss(
                    !cacheAuthorized ? SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.AUTHORITY_UNAVAILABLE
                            : cached == null ? SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.COLD
                            : gameTime < cached.gameTime()
                                    ? SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.GAME_TIME_ROLLBACK
                                    : cacheAuthority.firstDifference(cached.authority()));
        }

        SamplePattern pattern = samplePattern(quality, sourceCenter, metadata.axis(), metadata.radius(),
                requestedSamples, innerRadiusFactor, outerRadiusFactor, centerWeight, phase,
                metadata.worldTangent());
        List<Vec3> points = pattern.points();
        SampleResult[] sampleResults = new SampleResult[points.size()];
        int ringStart = 0;
        // Index 0 holds the center point whenever the pattern includes it, so its result is filled
        // from the given center occlusion, floored at zero.
        if (pattern.centerIncluded()) {
            SampleResult center = SampleResult.raw(Math.max(0.0, centerOcclusion));
            sampleResults[0] = center;
            ringStart = 1;
        }
        // One sampler call per ring point; with 12 ring samples and a center, the sampler runs 12
        // times.
        for (int i = ringStart; i < points.size(); i++) {
            sampleResults[i] = sampler.sample(points.get(i));
        }
        if (largeEmitter) {
            SoundPhysicsPerfDiagnostics.recordLargeEmitterDiskSamples(points.size() - ringStart);
        }

        Result result = aggregateDirectSamples(DirectSamplePattern.from(pattern), Arrays.asList(sampleResults),
                centerOcclusion, absorptionCoeff, metadata.radius(), largeEmitter, metadata.basisFallback());
        if (result.fullSolidBlocked()) {
            fullSolidBlockedResults.incrementAndGet();
        }
        // Caching is skipped when the policy passed in is not the current one, so a result made
        // for another policy never becomes a cache entry.
        if (cacheAuthorized && quality == EffectiveQualityPolicy.current()) {
            // A null capture still replaces the earlier cache entry, so a failed conversion also
            // drops the older cached result.
            CachedResult captured = captureCachedResult(cacheAuthority, gameTime, result, qualityEpoch);
            state.cache(captured);
        }
        logIfEnabled(sourceId, sound, result);
        return result;
    }

    /**
     * Turns per-point samples into one Result. The pattern must be complete and the sample count
     * must equal its point count, or an identity result is returned. A null sample counts as
     * occlusion zero.
     */
    public static Result aggregateDirectSamples(DirectSamplePattern pattern,
                                                List<SampleResult> samples,
                                                double centerOcclusion,
                                                double absorptionCoeff,
                                                double radius,
                                                boolean largeEmitter,
                                                boolean basisFallback) {
        if (pattern == null || !pattern.complete() || samples == null
                || samples.size() != pattern.points().size()
                || !Double.isFinite(absorptionCoeff)
                || absorptionCoeff <= MIN_VECTOR_LENGTH_SQR) {
            return Result.identity(centerOcclusion);
        }

        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        double[] occlusions = new double[samples.size()];
        double[] transmissions = new double[samples.size()];
        double[] weights = new double[pattern.weights().size()];
        int openSamples = 0;
        int minorHits = 0;
        int solidHits = 0;
        int solidBlockedSamples = 0;
        int boundaryDiagnosticSamples = 0;
        int blockVoxelsCrossed = 0;
        int materialRegionsCrossed = 0;
        int boundaryEntries = 0;
        int boundaryExits = 0;
        double effectiveThickness = 0.0;
        double attenuationBeforeThinShellCorrection = 0.0;
        double attenuationAfterThinShellCorrection = 0.0;
        LinkedHashSet<String> thinShellMaterials = new LinkedHashSet<>();
        double openOcclusion = openSampleOcclusion(config);
        for (int i = 0; i < samples.size(); i++) {
            SampleResult sample = samples.get(i) == null ? SampleResult.raw(0.0) : samples.get(i);
            // Negative occlusions are raised to zero before anything else uses them.
            double occlusion = Mth.clamp(sample.occlusion(), 0.0, Double.MAX_VALUE);
            occlusions[i] = occlusion;
            // Converts to transmission: occlusion 2 with absorption 0.5 gives e^-1 ≈ 0.368.
            transmissions[i] = transmission(occlusion, absorptionCoeff);
            weights[i] = pattern.weights().get(i);
            // A sample is open if its occlusion is at or below the configured threshold, or if the
            // sampler marked it open.
            if (occlusion <= openOcclusion || sample.open()) {
                openSamples++;
            }
            minorHits += Math.max(0, sample.minorOccluderHits());
            solidHits += Math.max(0, sample.solidOccluderHits());
            if (sample.solidBlocked()) {
                solidBlockedSamples++;
            }
            // Boundary figures are summed only over samples that crossed voxels or regions,
            // entered a boundary, or named a material; a sample with exits only is not counted.
            if (sample.blockVoxelsCrossed() > 0
                    || sample.materialRegionsCrossed() > 0
                    || sample.boundaryEntries() > 0
                    || !sample.thinShellMaterials().isEmpty()) {
                boundaryDiagnosticSamples++;
                blockVoxelsCrossed += Math.max(0, sample.blockVoxelsCrossed());
                materialRegionsCrossed += Math.max(0, sample.materialRegionsCrossed());
                boundaryEntries += Math.max(0, sample.boundaryEntries());
                boundaryExits += Math.max(0, sample.boundaryExits());
                effectiveThickness += Math.max(0.0, sample.effectiveThickness());
                attenuationBeforeThinShellCorrection += Math.max(0.0, sample.attenuationBeforeThinShellCorrection());
                attenuationAfterThinShellCorrection += Math.max(0.0, sample.attenuationAfterThinShellCorrection());
                for (String material : sample.thinShellMaterials()) {
                    // Keeps at most eight distinct material names, in the order first seen.
                    if (thinShellMaterials.size() >= 8) {
                        break;
                    }
                    thinShellMaterials.add(material);
                }
            }
        }

        ThinShellDiagnostics thinShellDiagnostics = new ThinShellDiagnostics(
                boundaryDiagnosticSamples,
                blockVoxelsCrossed,
                materialRegionsCrossed,
                boundaryEntries,
                boundaryExits,
                effectiveThickness,
                attenuationBeforeThinShellCorrection,
                attenuationAfterThinShellCorrection,
                List.copyOf(thinShellMaterials));
        // Full solid blocking needs the solid-blocked share to reach the configured fraction: 7 of
        // 9 samples is 0.78, which meets the 0.70 default.
        boolean fullSolidBlocked = !samples.isEmpty()
                && (double) solidBlockedSamples / samples.size() >= solidSampleFraction(config);
        Aggregation aggregation = aggregateTransmission(
                transmissions,
                weights,
                trimWorstFraction(config),
                samples.size());
        double baseTransmission = aggregation.transmission();
        // Built from the weights kept after trimming, so trimmed samples add no blockers.
        List<MultipathRouteSearch.DirectBlocker> directBlockers = directBlockers(
                samples.toArray(SampleResult[]::new),
                transmissions,
                aggregation.retainedWeights());
        // Disk occlusion converts the mean back: transmission 0.368 with absorption 0.5 gives
        // -ln(0.368)/0.5 ≈ 2.0.
        double diskOcclusion = -Math.log(Mth.clamp(baseTransmission, MIN_TRANSMISSION, 1.0)) / absorptionCoeff;
        double finalTransmission = baseTransmission;
        // The label only records the solid-blocking verdict; transmission is not changed by it
        // here.
        String decisionKind = fullSolidBlocked ? "full_solid_blocked" : "weighted_transmission";

        finalTransmission = Mth.clamp(finalTransmission, MIN_TRANSMISSION, 1.0);
        double effectiveOcclusion = -Math.log(finalTransmission) / absorptionCoeff;
        // The trimmed flag uses the same 12-sample rule as the trimming itself, and the raw
        // occlusion is the center occlusion floored at zero. The route starts as not evaluated,
        // carrying the final transmission.
        Result result = new Result(
                effectiveOcclusion,
                Math.max(0.0, centerOcclusion),
                diskOcclusion,
                finalTransmission,
                occlusions,
                transmissions,
                radius,
                largeEmitter,
                pattern.centerWeight(),
                pattern.innerRadiusFactor(),
                pattern.outerRadiusFactor(),
                pattern.outerSamples(),
                pattern.innerSamples(),
                samples.size(),
                openSamples,
                minorHits,
                solidHits,
                solidBlockedSamples,
                thinShellDiagnostics,
                0.0,
                0.0,
                1.0,
                0.0,
                false,
                false,
                decisionKind,
                true,
                false,
                basisFallback,
                fullSolidBlocked,
                samples.size() >= 12 && trimWorstFraction(config) > 0.0,
                false,
                false,
                false,
                directBlockers,
                PropellerObstructedPath.RouteResult.notEvaluated(finalTransmission, openSamples));
        return result;
    }

    /**
     * Replaces the effective occlusion with the route's when the route was evaluated: route
     * transmission 0.25 with absorption 0.5 gives ln(4)/0.5 ≈ 2.77. Otherwise the direct values
     * stay, and a null route becomes a not-evaluated one built from the direct result.
     */
    public static Result applyObstructedPath(Result direct,
                                              PropellerObstructedPath.RouteResult route,
                                              double absorptionCoeff) {
        if (route == null || !route.evaluated() || absorptionCoeff <= MIN_VECTOR_LENGTH_SQR) {
            return direct.withRoute(route == null
                    ? PropellerObstructedPath.RouteResult.notEvaluated(direct.transmission(), direct.openSampleCount())
                    : route);
        }

        double transmission = Mth.clamp(route.effectiveTransmission(), MIN_TRANSMISSION, 1.0);
        double effectiveOcclusion = -Math.log(transmission) / absorptionCoeff;
        return direct.withRoute(effectiveOcclusion, transmission, route);
    }

    /**
     * A null route is stored as the detached sentinel, so route() reports null while the field
     * stays non-null.
     */
    public static Result attachMultipathRoute(Result direct,
                                              PropellerObstructedPath.RouteResult route) {
        return direct == null ? null : direct.withRoute(route == null ? DETACHED_ROUTE : route);
    }

    /**
     * Runs with no shelter.
     */
    public static DirectSound applyNearField(int sourceId,
                                             SoundPhysicsSoundPolicy.SoundContext context,
                                             Result result,
                                             Vec3 sourceCenter,
                                             Vec3 listenerPos,
                                             long gameTime,
                                             float directCutoff,
                                             float directGain,
                                             boolean auxOnly,
                                             boolean underwater,
                                             @Nullable SoundSource category,
                                             @Nullable ResourceLocation sound) {
        return applyNearField(sourceId, context, result, sourceCenter, listenerPos, gameTime, directCutoff,
                directGain, auxOnly, underwater, category, sound, null);
    }

    /**
     * Looks up the emitter's axis and rpm from the tracked metadata, falling back to a
     * listener-facing disk, then applies the near-field floors.
     */
    public static DirectSound applyNearField(int sourceId,
                                             SoundPhysicsSoundPolicy.SoundContext context,
                                             Result result,
                                             Vec3 sourceCenter,
                                             Vec3 listenerPos,
                                             long gameTime,
                                             float directCutoff,
                                             float directGain,
                                             boolean auxOnly,
                                             boolean underwater,
                                             @Nullable SoundSource category,
                                             @Nullable ResourceLocation sound,
                                             @Nullable PropellerOutsideExposure.ShelterResult shelter) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null
                || underwater
                || !result.applied()
                || !SoundPhysicsSoundPolicy.isKnownPropeller(context)) {
            return new DirectSound(directCutoff, directGain, 0.0, 0.0, 1.0, false, false, result);
        }

        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        Metadata metadata = metadataForEvaluation(sourceId, canonicalContext(context, identity),
                sourceCenter, listenerPos);
        return applyNearFieldWithGeometry(context, result, sourceCenter, listenerPos, metadata.axis(),
                metadata.rpm(), directCutoff, directGain, auxOnly, underwater, shelter);
    }

    /**
     * Raises cutoff and gain toward floors as the listener nears the disk. Presence is (1 -
     * smoothstep(start, full, distance to the disk)) times the rpm factor. With presence zero, or
     * when a guard fails, the inputs come back unchanged with near field marked not applied.
     */
    public static DirectSound applyNearFieldWithGeometry(SoundPhysicsSoundPolicy.SoundContext context,
                                                         Result result,
                                                         Vec3 sourceCenter,
                                                         Vec3 listenerPos,
                                                         Vec3 sourceAxis,
                                                         double rpm,
                                                         float directCutoff,
                                                         float directGain,
                                                         boolean auxOnly,
                                                         boolean underwater,
                                                         @Nullable PropellerOutsideExposure.ShelterResult shelter) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null
                || underwater
                || !result.applied()
                || !SoundPhysicsSoundPolicy.isKnownPropeller(context)
                || sourceAxis == null
                || sourceAxis.lengthSqr() <= 1.0e-12) {
            return new DirectSound(directCutoff, directGain, 0.0, 0.0, 1.0, false, false, result);
        }

        // Measures to the sampled annulus between the inner and outer ring radii, not to the
        // center point.
        double diskDistance = distanceToDisk(sourceCenter, listenerPos, sourceAxis, result.radius(),
                result.innerRadiusFactor(), result.outerRadiusFactor());
        // Larger disks stretch the distances: radius 6 gives a scale of 6/3 = 2, and the result is
        // held between 0.75 and 3.
        double radiusScale = config.propellerNearFieldScaleDistanceByRadius.get()
                ? Mth.clamp(result.radius() / 3.0, 0.75, 3.0)
                : 1.0;
        double start = Math.max(0.0, config.propellerNearFieldDistanceStart.get()) * radiusScale;
        // Full is kept a little past start, so smoothstep always has a span. Example: start 2,
        // full 8, distance 5 gives t 0.5, smoothstep 0.5 and near presence 0.5.
        double full = Math.max(start + MIN_TRANSMISSION,
                config.propellerNearFieldDistanceFull.get() * radiusScale);
        double nearPresence = 1.0 - smoothstep(start, full, diskDistance);
        double rpmFactor = nearFieldRpmInfluence(rpm);
        double presence = Mth.clamp(nearPresence * rpmFactor, 0.0, 1.0);
        if (presence <= 0.0) {
            return new DirectSound(directCutoff, directGain, 0.0, 0.0, 1.0, false, false, result);
        }
        double shelterSuppression = 0.0;
        double shelterScale = 1.0;
        // Shelter weakens the floors: shelter 0.8 with strength 0.5 gives suppression 0.4, and a
        // minimum scale of 0.2 then gives 1 - 0.4 × 0.8 = 0.68.
        if (shelter != null && config.propellerShelterSuppressionEnabled.get()) {
            double strength = Mth.clamp(config.propellerShelterNearFieldStrength.get(), 0.0, 1.0);
            double minScale = Mth.clamp(config.propellerShelterNearFieldMinScale.get(), 0.0, 1.0);
            shelterSuppression = Mth.clamp(shelter.effectiveShelter() * strength, 0.0, 1.0);
            shelterScale = lerp(1.0, minScale, shelterSuppression);
        }

        double gainFloor = config.propellerNearFieldGainFloor.get() * presence * shelterScale;
        double cutoffFloor = config.propellerNearFieldCutoffFloor.get() * presence * shelterScale;
        // When the disk is fully solid-blocked only gain is raised; cutoff keeps its incoming
        // value.
        boolean allowCutoffFloor = !result.fullSolidBlocked();
        double boost = 1.0;
        float adjustedCutoff = allowCutoffFloor
                ? (float) Math.max(directCutoff, cutoffFloor)
                : directCutoff;
        // Aux-only playback sets the direct gain to zero whatever the floor.
        float adjustedGain = auxOnly ? 0.0F : (float) Math.max(directGain, gainFloor);
        boolean boostApplied = false;
        // withNearField stores the floors and presence; its applied argument sets
        // nearFieldApplied, and the result's own applied flag is kept.
        Result adjustedResult = result.withNearField(
                gainFloor,
                cutoffFloor,
                boost,
                presence,
                true,
                boostApplied);
        return new DirectSound(adjustedCutoff, adjustedGain, gainFloor, cutoffFloor, boost, true,
                boostApplied, adjustedResult);
    }

    /**
     * Scales near-field presence by rpm with a smoothstep from 30 to the reference rpm (at least
     * 31). With reference 192, rpm 111 gives t = 0.5 and a factor of 0.5. An rpm of zero or less,
     * or no config, gives 1.
     */
    public static double nearFieldRpmInfluence(double rpm) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config != null && rpm > 0.0
                ? smoothstep(30.0, Math.max(31.0, PropellerLongRangeTuning.rpmReference(config)), rpm)
                : 1.0;
    }

    /**
     * Picks the outdoor or enclosed floors from whether the evaluated route has both endpoints
     * outside. With no evaluated route the sound passes through unchanged.
     */
    public static DirectSound applyHeavyObstructionFloor(SoundPhysicsSoundPolicy.SoundContext context,
                                                         Result result,
                                                         float directCutoff,
                                                         float directGain,
                                                         boolean auxOnly,
                                                         boolean underwater) {
        PropellerObstructedPath.RouteResult route = result.route();
        return route == null || !route.evaluated()
                ? unchangedDirectSound(result, directCutoff, directGain)
                : applyHeavyObstructionFloor(context, result, directCutoff, directGain, auxOnly,
                        underwater, route.bothOutside());
    }

    /**
     * For large emitters of the exact aeronautics loop, raises cutoff and gain to floors that
     * depend on the endpoint being outside. Both are then scaled by a protection factor taken from
     * the smallest per-sample occlusion. Aux-only or underwater playback passes through unchanged.
     */
    public static DirectSound applyHeavyObstructionFloor(SoundPhysicsSoundPolicy.SoundContext context,
                                                         Result result,
                                                         float directCutoff,
                                                         float directGain,
                                                         boolean auxOnly,
                                                         boolean underwater,
                                                         boolean endpointOutside) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null
                || auxOnly
                || underwater
                || !(result.largeEmitter() || result.radius() >= 5.5)
                || !SoundPhysicsSoundPolicy.isExactAeronauticsPropellerLoop(context)) {
            return unchangedDirectSound(result, directCutoff, directGain);
        }

        // The config values are boxed, so each ternary picks one boxed value and unboxes it before
        // the float cast.
        float cutoffFloor = (float) (endpointOutside
                ? config.propellerHeavyObstructionOutdoorCutoffFloor.get()
                : config.propellerHeavyObstructionEnclosedCutoffFloor.get()).doubleValue();
        float gainFloor = (float) (endpointOutside
                ? config.propellerHeavyObstructionOutdoorGainFloor.get()
                : config.propellerHeavyObstructionEnclosedGainFloor.get()).doubleValue();
        // The least occluded sample sets the depth; an empty occlusion array gives depth zero.
        double depth = Arrays.stream(result.occlusions()).min().orElse(0.0);
        double protection = DeepObstructionProtection.scale(depth);
        // Protection multiplies the raised values, so the floors set the value before scaling and
        // do not bound the final output.
        return new DirectSound(
                (float) (Math.max(directCutoff, cutoffFloor) * protection),
                (float) (Math.max(directGain, gainFloor) * protection),
                result.nearFieldGainFloor(),
                result.nearFieldCutoffFloor(),
                result.sourceGainBoost(),
                result.nearFieldApplied(),
                result.sourceGainBoostApplied(),
                result);
    }

    /**
     * Passes cutoff and gain through while copying the near-field fields already stored on the
     * result.
     */
    private static DirectSound unchangedDirectSound(Result result, float directCutoff, float directGain) {
        return new DirectSound(directCutoff, directGain, result.nearFieldGainFloor(),
                result.nearFieldCutoffFloor(), result.sourceGainBoost(), result.nearFieldApplied(),
                result.sourceGainBoostApplied(), result);
    }

    /**
     * Chains the near-field floors into the optional heavy-obstruction floor, never as aux-only,
     * and returns the final cutoff, gain and result.
     */
    public static PrePresentationTone prePresentationTone(SoundPhysicsSoundPolicy.SoundContext context,
                                                          Result result,
                                                          Vec3 sourceCenter,
                                                          Vec3 receiverPosition,
                                                          Vec3 sourceAxis,
                                                          double rpm,
                                                          float baselineCutoff,
                                                          float baselineGain,
                                                          boolean underwater,
                                                          @Nullable PropellerOutsideExposure.ShelterResult shelter,
                                                          boolean heavyFloorEligible,
                                                          boolean endpointOutside) {
        DirectSound near = applyNearFieldWithGeometry(context, result, sourceCenter, receiverPosition,
                sourceAxis, rpm, baselineCutoff, baselineGain, false, underwater, shelter);
        DirectSound floor = heavyFloorEligible
                ? applyHeavyObstructionFloor(context, near.result(), near.directCutoff(),
                        near.directGain(), false, underwater, endpointOutside)
                : unchangedDirectSound(near.result(), near.directCutoff(), near.directGain());
        return new PrePresentationTone(floor.directCutoff(), floor.directGain(), floor.result());
    }

    /**
     * Uses the current quality policy.
     */
    public static DirectSound smoothFinalDirect(int sourceId,
                                                SoundPhysicsSoundPolicy.SoundContext context,
                                                Result result,
                                                Vec3 sourceCenter,
                                                Vec3 listenerPos,
                                                long gameTime,
                                                float directCutoff,
                                                float directGain) {
        return smoothFinalDirect(EffectiveQualityPolicy.current(), sourceId, context, result, sourceCenter,
                listenerPos, gameTime, directCutoff, directGain);
    }

    /**
     * Smooths the final cutoff and gain over time against the last published state for the group,
     * and records the outcome as the source's final result. A policy other than the current one
     * returns the input unchanged without touching any state.
     */
    public static DirectSound smoothFinalDirect(EffectiveQualityPolicy quality,
                                                int sourceId,
                                                SoundPhysicsSoundPolicy.SoundContext context,
                                                Result result,
                                                Vec3 sourceCenter,
                                                Vec3 listenerPos,
                                                long gameTime,
                                                float directCutoff,
                                                float directGain) {
        long qualityEpoch = QUALITY_EPOCH.get();
        if (quality != EffectiveQualityPolicy.current()) {
            return unchangedDirectSound(result, directCutoff, directGain);
        }
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        // A non-applied result clears the smoothed state, so the next applied evaluation starts
        // unsmoothed; the final result is still recorded.
        if (config == null || !result.applied() || !SoundPhysicsSoundPolicy.isKnownPropeller(context)) {
            DIRECT_STATES.remove(stateKey);
            recordFinalResult(qualityEpoch, sourceId, identity, gameTime, result);
            return new DirectSound(directCutoff, directGain, result.nearFieldGainFloor(),
                    result.nearFieldCutoffFloor(), result.sourceGainBoost(), result.nearFieldApplied(),
                    result.sourceGainBoostApplied(), result);
        }

        DirectState previous = DIRECT_STATES.get(stateKey);
        // A state from an earlier quality epoch is treated as absent, so smoothing restarts.
        if (previous != null && previous.qualityEpoch() != qualityEpoch) {
            previous = null;
        }
        int ttl = cacheTtlTicks(config);
        // Smoothing runs only when the previous state is not in the future and at most ttl ticks
        // old. With ttl 10, a state from tick 100 is used at tick 110 and dropped at 111, which
        // snaps to the new values.
        if (previous != null
                && gameTime >= previous.gameTime()
                && gameTime - previous.gameTime() <= ttl) {
            // The attack alpha applies when the new value is at or below the last output, the
            // release alpha when it rises; cutoff and gain choose separately.
            double cutoffAlpha = directCutoff <= previous.directCutoffAfter()
                    ? config.propellerOcclusionSmoothingAttackAlpha.get()
                    : config.propellerOcclusionSmoothingReleaseAlpha.get();
            double gainAlpha = directGain <= previous.directGainAfter()
                    ? config.propellerOcclusionSmoothingAttackAlpha.get()
                    : config.propellerOcclusionSmoothingReleaseAlpha.get();
            cutoffAlpha = Mth.clamp(cutoffAlpha, 0.0, 1.0);
            gainAlpha = Mth.clamp(gainAlpha, 0.0, 1.0);
            // Adjusts each alpha for the policy's sound interval and the ticks actually elapsed.
            cutoffAlpha = PropellerMeasurementSmoothing.alpha(
                    cutoffAlpha, quality.cadence().soundInterval(), gameTime - previous.gameTime());
            gainAlpha = PropellerMeasurementSmoothing.alpha(
                    gainAlpha, quality.cadence().soundInterval(), gameTime - previous.gameTime());
            // Per-update limits compound over elapsed ticks: ratio 1.5 over 2 ticks allows a
            // factor of 2.25, and a gain step of 0.1 allows 0.2.
            long elapsedEvaluations = Math.max(1L, gameTime - previous.gameTime());
            double cutoffRatio = Math.pow(
                    Math.max(1.0, config.propellerOcclusionCutoffMaxRatioPerUpdate.get()),
                    elapsedEvaluations);
            double gainMaxChange = Math.max(0.0, config.propellerOcclusionGainMaxChangePerUpdate.get())
                    * elapsedEvaluations;
            float smoothedCutoff = smoothCutoffLog(previous.directCutoffAfter(), directCutoff, cutoffAlpha,
                    cutoffRatio);
            float smoothedGain = smoothFloat(previous.directGainAfter(), directGain, gainAlpha, gainMaxChange);
            // Both the raw inputs and the smoothed outputs are stored; the next call compares
            // against the smoothed ones.
            publishDirectState(stateKey, new DirectState(gameTime, sourceCenter, listenerPos,
                    directCutoff, directGain, smoothedCutoff, smoothedGain, result.effectiveOcclusion(),
                    qualityEpoch));
            // Records the mean of the two alphas and the larger of the two limits; a positive
            // limit sets reservedB on the result.
            Result smoothedResult = result.withSmoothing(
                    (cutoffAlpha + gainAlpha) * 0.5, Math.max(cutoffRatio, gainMaxChange), true);
            recordFinalResult(qualityEpoch, sourceId, identity, gameTime, smoothedResult);
            return new DirectSound(smoothedCutoff, smoothedGain, result.nearFieldGainFloor(),
                    result.nearFieldCutoffFloor(), result.sourceGainBoost(), result.nearFieldApplied(),
                    result.sourceGainBoostApplied(), smoothedResult);
        }

        // With no usable previous state, the raw values are published as both before and after.
        publishDirectState(stateKey, new DirectState(gameTime, sourceCenter, listenerPos,
                directCutoff, directGain, directCutoff, directGain, result.effectiveOcclusion(), qualityEpoch));
        recordFinalResult(qualityEpoch, sourceId, identity, gameTime, result);
        return new DirectSound(directCutoff, directGain, result.nearFieldGainFloor(),
                result.nearFieldCutoffFloor(), result.sourceGainBoost(), result.nearFieldApplied(),
                result.sourceGainBoostApplied(), result);
    }

    /**
     * Uses the current quality policy.
     */
    public static void confirmFinalDirect(int sourceId, Vec3 source, Vec3 listener,
                                          long evidenceTick, double occlusion,
                                          float gain, float cutoff) {
        confirmFinalDirect(EffectiveQualityPolicy.current(), sourceId, source, listener, evidenceTick,
                occlusion, gain, cutoff);
    }

    /**
     * Overwrites the group's smoothed state with values confirmed elsewhere, before equal to
     * after, so the next smoothing starts from them. A policy other than the current one changes
     * nothing.
     */
    public static void confirmFinalDirect(EffectiveQualityPolicy quality, int sourceId, Vec3 source,
                                          Vec3 listener, long evidenceTick, double occlusion,
                                          float gain, float cutoff) {
        long qualityEpoch = QUALITY_EPOCH.get();
        if (quality != EffectiveQualityPolicy.current()) {
            return;
        }
        int key = PropellerLoopIdentity.snapshotFor(sourceId).stateKey();
        publishDirectState(key, new DirectState(evidenceTick, source, listener,
                cutoff, gain, cutoff, gain, occlusion, qualityEpoch));
    }

    // States computed under an outdated quality epoch never replace the current entry.
    private static void publishDirectState(int source, DirectState value) {
        // Runs atomically, so a state stamped in an older epoch cannot overwrite one written under
        // the current epoch.
        DIRECT_STATES.compute(source, (key, current) -> value.qualityEpoch() == QUALITY_EPOCH.get()
                ? value : current);
    }

    /**
     * Blends in log space, then limits the step by a ratio. Previous 0.8, target 0.2, alpha 0.5
     * gives sqrt(0.8 × 0.2) = 0.4; a limit of 1.5 then clamps it to 0.8/1.5 ≈ 0.533. Inputs are
     * first clamped into [1e-6, 1].
     */
    private static float smoothCutoffLog(float previous, float target, double alpha, double maxRatio) {
        double safePrevious = Mth.clamp(previous, 1.0e-6F, 1.0F);
        double safeTarget = Mth.clamp(target, 1.0e-6F, 1.0F);
        double blended = Math.exp(Math.log(safePrevious)
                + (Math.log(safeTarget) - Math.log(safePrevious)) * Mth.clamp(alpha, 0.0, 1.0));
        double ratio = Math.max(1.0, maxRatio);
        return (float) Mth.clamp(blended, safePrevious / ratio, safePrevious * ratio);
    }

    /**
     * Stores the final result under the canonical state, or under the raw id's state when the
     * canonical one is missing; with neither, nothing is stored.
     */
    private static void recordFinalResult(long qualityEpoch,
                                          int sourceId,
                                          PropellerLoopIdentity.Snapshot identity,
                                          long gameTime,
                                          Result result) {
        SourceState state = SOURCES.get(identity.stateKey());
        if (state == null && identity.stateKey() != sourceId) {
            state = SOURCES.get(sourceId);
        }
        if (state != null) {
            // The stored copy has no blockers and holds the detached route sentinel, so
            // diagnostics read the result without a route.
            Result retained = attachMultipathRoute(result.withoutDirectBlockers(), null);
            state.recordFinal(new FinalResult(gameTime, retained, qualityEpoch));
        }
    }

    /**
     * Turns live blocker references into space id and local position, so a later scene can resolve
     * them again. A missing reference or an invalid space id throws, and the whole capture returns
     * null.
     */
    @Nullable
    private static CachedResult captureCachedResult(
            DirectCacheAuthority authority,
            long gameTime,
            Result result,
            long qualityEpoch) {
        if (authority == null || result == null) {
            return null;
        }
        try {
            List<CachedDirectBlocker> blockers =
                    new ArrayList<>(result.directBlockers().size());
            for (MultipathRouteSearch.DirectBlocker blocker : result.directBlockers()) {
                AcousticBlockRef ref = Objects.requireNonNull(blocker, "directBlocker").ref();
                Objects.requireNonNull(ref, "directBlocker.ref");
                Objects.requireNonNull(ref.space(), "directBlocker.ref.space");
                Objects.requireNonNull(ref.pos(), "directBlocker.ref.pos");
                blockers.add(new CachedDirectBlocker(
                        ref.space().acousticId(), ref.pos(), blocker.materialId(),
                        blocker.retainedWeight(), blocker.weightedLoss()));
            }
            Result detached = attachMultipathRoute(result.withoutDirectBlockers(), null);
            return new CachedResult(authority, gameTime, detached, List.copyOf(blockers), qualityEpoch);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rebuilds a cached result against the current scene. With no cached blockers it is reused as
     * is, flagged cached. Otherwise each blocker must resolve to the same space id and position,
     * and any mismatch or exception returns null, which forces a recompute.
     */
    @Nullable
    private static Result rebindCachedResult(CachedResult cached, @Nullable AcousticScene currentScene) {
        if (cached.directBlockers().isEmpty()) {
            return cached.directVisibility().withCached(true);
        }
        if (currentScene == null) {
            return null;
        }
        List<MultipathRouteSearch.DirectBlocker> rebound =
                new ArrayList<>(cached.directBlockers().size());
        try {
            for (CachedDirectBlocker blocker : cached.directBlockers()) {
                AcousticBlockRef currentRef =
                        currentScene.resolveBlockRef(blocker.acousticSpaceId(), blocker.localPosition());
                if (currentRef == null || currentRef.space() == null || currentRef.pos() == null) {
                    return null;
                }
                if (!Objects.equals(currentRef.space().acousticId(), blocker.acousticSpaceId())) {
                    return null;
                }
                if (!currentRef.pos().equals(blocker.localPosition())) {
                    return null;
                }
                rebound.add(new MultipathRouteSearch.DirectBlocker(
                        currentRef,
                        blocker.materialId(),
                        blocker.retainedWeight(),
                        blocker.weightedLoss()));
            }
        } catch (Throwable ignored) {
            return null;
        }
        return cached.directVisibility().withDirectBlockers(rebound).withCached(true);
    }

    /**
     * Unloading a level drops every source, smoothed state, route and identity, and bumps the
     * epoch.
     */
    public static void onLevelUnload() {
        clearAudioState();
    }

    /**
     * Resetting the audio library drops all per-source state and bumps the epoch.
     */
    public static void onAudioLibraryReset() {
        clearAudioState();
    }

    /**
     * Removes state under the source's generation as recorded now.
     */
    public static void onSourceDestroyed(int sourceId) {
        onSourceDestroyed(sourceId, AudioSourceLifecycle.generationFor(sourceId));
    }

    /**
     * Removes the source's route data, its source state when the generation rule allows, and the
     * smoothed state stored under the raw id.
     */
    public static void onSourceDestroyed(int sourceId, long sourceGeneration) {
        PropellerObstructedPath.onSourceDestroyed(sourceId);
        SOURCES.computeIfPresent(sourceId, (ignored, state) -> {
            // A generation of zero or below removes the state unconditionally. Otherwise the
            // matching generation, or a state whose own generation is no longer live, is removed,
            // so a newer reuse of the id survives.
            if (sourceGeneration <= 0L || state.sourceGeneration() == sourceGeneration
                    || !AudioSourceLifecycle.isCurrentGeneration(sourceId, state.sourceGeneration())) {
                SoundPhysicsPerfDiagnostics.recordPropellerSourceStateDestroyed();
                return null;
            }
            return state;
        });
        DIRECT_STATES.remove(sourceId);
    }

    /**
     * Bumping the epoch alone hides stale entries; clearing caches, finals and smoothed states
     * also releases them. Sample patterns are cleared only for sampling or master changes, routes
     * only for portal or master changes.
     */
    public static void onQualityChanged(QualityConfiguration.Change change) {
        QUALITY_EPOCH.incrementAndGet();
        if (change.sampling() || change.master()) {
            clearSamplePatternCache();
        }
        for (SourceState state : SOURCES.values()) {
            state.cache(null);
            state.recordFinal(null);
        }
        DIRECT_STATES.clear();
        if (change.portal() || change.master()) {
            PropellerObstructedPath.clear();
        }
    }

    /**
     * Config changes can alter ring factors, so cached unit patterns are dropped along with all
     * audio state.
     */
    public static void onConfigReload() {
        clearSamplePatternCache();
        clearAudioState();
    }

    /**
     * Clears patterns, audio state, counters and the observation resolver's cache together.
     */
    public static void clearForTests() {
        clearSamplePatternCache();
        clearAudioState();
        resetDiagnostics();
        PropellerEmitterObservationResolver.clearCacheForTests();
    }

    /**
     * Seeds a source at the origin in the root space with owner token zero.
     */
    public static void storeSourceForTests(int sourceId,
                                           @Nullable ResourceLocation sound,
                                           @Nullable SoundSource category,
                                           @Nullable String className,
                                           Vec3 axis,
                                           double radius) {
        storeSourceForTests(sourceId, sound, category, className, Vec3.ZERO, axis, radius, "root", 0L);
    }

    /**
     * Writes a source state directly from the given geometry, skipping capture. An unusable axis
     * or a radius of zero or less removes the source instead.
     */
    public static void storeSourceForTests(int sourceId,
                                           @Nullable ResourceLocation sound,
                                           @Nullable SoundSource category,
                                           @Nullable String className,
                                           Vec3 center,
                                           Vec3 axis,
                                           double radius,
                                           @Nullable String acousticSpaceId,
                                           long physicalOwnerToken) {
        SoundPhysicsSoundPolicy.SoundContext context = new SoundPhysicsSoundPolicy.SoundContext(
                sound, category, className, false, false, false, true, false);
        if (!isUsableAxis(axis) || radius <= 0.0) {
            SOURCES.remove(sourceId);
            PropellerLoopIdentity.removeSource(sourceId);
            return;
        }

        // Large when the sound is the large propeller id or the radius reaches the threshold.
        boolean large = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(sound)
                || radius >= LARGE_RADIUS_THRESHOLD;
        // The axis is normalized and a null or blank space id becomes "root".
        SOURCES.put(sourceId, new SourceState(AudioSourceLifecycle.generationFor(sourceId),
                new Metadata(context, center, axis.normalize(), radius, large, false, referenceRpm(),
                        acousticSpaceId == null || acousticSpaceId.isBlank() ? "root" : acousticSpaceId,
                        physicalOwnerToken),
                SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.INITIAL));
    }

    /**
     * Counts raw and canonical keys together, since both live in the same map.
     */
    public static int trackedSourceCountForTests() {
        return SOURCES.size();
    }

    /**
     * Counts smoothed states for all keys.
     */
    static int trackedDirectStateCountForTests() {
        return DIRECT_STATES.size();
    }

    /**
     * Returns the stored instance, so callers can tell whether a state was replaced or kept.
     */
    @Nullable
    static Object sourceStateIdentityForTests(int sourceId) {
        return SOURCES.get(sourceId);
    }

    /**
     * A positive generation must equal the recorded one; zero or less is accepted only when no
     * generation is recorded. Passing 0 when the recorded generation is 3 is rejected.
     */
    private static boolean acceptsSourceGeneration(int sourceId, long sourceGeneration) {
        long currentGeneration = AudioSourceLifecycle.generationFor(sourceId);
        return sourceGeneration > 0L
                ? sourceGeneration == currentGeneration
                : currentGeneration == 0L;
    }

    /**
     * Keeps an existing state of the same generation, replacing its metadata and clearing its
     * final result while its direct cache is kept. A missing state or another generation gets a
     * new state, tagged with the reason.
     */
    private static void refreshSourceState(int sourceId, long sourceGeneration, Metadata metadata) {
        SOURCES.compute(sourceId, (ignored, existing) -> {
            if (existing != null && existing.sourceGeneration() == sourceGeneration) {
                existing.refresh(metadata);
                return existing;
            }
            SoundPhysicsPerfDiagnostics.PropellerSourceStateReason reason = existing == null
                    ? SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.MISSING_STATE
                    : SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.GENERATION_CHANGED;
            return new SourceState(sourceGeneration, metadata, reason);
        });
    }

    /**
     * Uses default ring factors and center weight, phase zero and no world tangent.
     */
    public static List<Vec3> samplePointsForTests(Vec3 center, Vec3 axis, double radius, int samples) {
        return samplePointsForTests(EffectiveQualityPolicy.current(), center, axis, radius, samples);
    }

    /**
     * Default inner factor, default outer factor and default center weight, at phase zero.
     */
    public static List<Vec3> samplePointsForTests(EffectiveQualityPolicy quality, Vec3 center, Vec3 axis,
                                                   double radius, int samples) {
        return samplePoints(quality, center, axis, radius, samples, DEFAULT_INNER_RADIUS_FACTOR,
                DEFAULT_OUTER_RADIUS_FACTOR, DEFAULT_CENTER_WEIGHT);
    }

    /**
     * Uses the current quality policy.
     */
    public static List<Vec3> samplePointsForTests(Vec3 center, Vec3 axis, double radius, int samples,
                                                  double outerRadiusFactor, double centerWeight) {
        return samplePointsForTests(EffectiveQualityPolicy.current(), center, axis, radius, samples,
                outerRadiusFactor, centerWeight);
    }

    /**
     * Default inner factor, phase zero.
     */
    public static List<Vec3> samplePointsForTests(EffectiveQualityPolicy quality, Vec3 center, Vec3 axis,
                                                  double radius, int samples, double outerRadiusFactor,
                                                  double centerWeight) {
        return samplePoints(quality, center, axis, radius, samples, DEFAULT_INNER_RADIUS_FACTOR,
                outerRadiusFactor, centerWeight);
    }

    /**
     * Uses the current quality policy.
     */
    public static List<Vec3> samplePointsForTests(Vec3 center, Vec3 axis, double radius, int samples,
                                                  double innerRadiusFactor, double outerRadiusFactor,
                                                  double centerWeight) {
        return samplePointsForTests(EffectiveQualityPolicy.current(), center, axis, radius, samples,
                innerRadiusFactor, outerRadiusFactor, centerWeight);
    }

    /**
     * All factors given, phase zero.
     */
    public static List<Vec3> samplePointsForTests(EffectiveQualityPolicy quality, Vec3 center, Vec3 axis,
                                                  double radius, int samples, double innerRadiusFactor,
                                                  double outerRadiusFactor, double centerWeight) {
        return samplePoints(quality, center, axis, radius, samples, innerRadiusFactor, outerRadiusFactor, centerWeight);
    }

    /**
     * Uses the current quality policy.
     */
    static List<Vec3> samplePointsForTests(Vec3 center, Vec3 axis, double radius, int samples,
                                           double innerRadiusFactor, double outerRadiusFactor,
                                           double centerWeight, double phase) {
        return samplePointsForTests(EffectiveQualityPolicy.current(), center, axis, radius,
                samples, innerRadiusFactor, outerRadiusFactor, centerWeight, phase);
    }

    /**
     * Uses the axis-derived basis, since no world tangent is given.
     */
    static List<Vec3> samplePointsForTests(EffectiveQualityPolicy quality, Vec3 center, Vec3 axis,
                                           double radius, int samples, double innerRadiusFactor,
                                           double outerRadiusFactor, double centerWeight, double phase) {
        return samplePattern(quality, center, axis, radius, samples, innerRadiusFactor,
                outerRadiusFactor, centerWeight, phase).points();
    }

    /**
     * Uses the current quality policy.
     */
    static double[] sampleWeightsForTests(Vec3 center, Vec3 axis, double radius, int samples,
                                          double innerRadiusFactor, double outerRadiusFactor,
                                          double centerWeight, double phase) {
        return sampleWeightsForTests(EffectiveQualityPolicy.current(), center, axis, radius, samples,
                innerRadiusFactor, outerRadiusFactor, centerWeight, phase);
    }

    /**
     * The weights array belongs to a cached unit pattern shared by every caller, so a copy is
     * returned.
     */
    static double[] sampleWeightsForTests(EffectiveQualityPolicy quality, Vec3 center, Vec3 axis,
                                          double radius, int samples, double innerRadiusFactor,
                                          double outerRadiusFactor, double centerWeight, double phase) {
        return samplePattern(quality, center, axis, radius, samples, innerRadiusFactor,
                outerRadiusFactor, centerWeight, phase).weights().clone();
    }

    /**
     * Synchronized like every other access to the LRU map.
     */
    static int samplePatternCacheSizeForTests() {
        synchronized (SAMPLE_PATTERN_CACHE) {
            return SAMPLE_PATTERN_CACHE.size();
        }
    }

    static int samplePatternCacheCapacityForTests() {
        return SAMPLE_PATTERN_CACHE_CAPACITY;
    }

    /**
     * Returns the cached instance itself, so equal parameters can be checked for the same object.
     */
    static Object samplePatternIdentityForTests(int samples,
                                                double innerRadiusFactor,
                                                double outerRadiusFactor,
                                                double centerWeight,
                                                double phase) {
        return unitSamplePattern(samples, innerRadiusFactor, outerRadiusFactor, centerWeight, phase);
    }

    /**
     * Uses the current quality policy.
     */
    static List<Vec3> diffractionSamplePoints(int sourceId,
                                              SoundPhysicsSoundPolicy.SoundContext context,
                                              Vec3 sourceCenter,
                                              Vec3 listenerPos,
                                              int requestedLimit) {
        return diffractionSamplePoints(EffectiveQualityPolicy.current(), sourceId, context, sourceCenter,
                listenerPos, requestedLimit);
    }

    /**
     * Returns only the points of the diffraction selection.
     */
    static List<Vec3> diffractionSamplePoints(EffectiveQualityPolicy quality,
                                              int sourceId,
                                              SoundPhysicsSoundPolicy.SoundContext context,
                                              Vec3 sourceCenter,
                                              Vec3 listenerPos,
                                              int requestedLimit) {
        return diffractionSamples(quality, sourceId, context, sourceCenter, listenerPos, requestedLimit).points();
    }

    /**
     * Uses the current quality policy.
     */
    static DiffractionSamples diffractionSamples(int sourceId,
                                                 SoundPhysicsSoundPolicy.SoundContext context,
                                                 Vec3 sourceCenter,
                                                 Vec3 listenerPos,
                                                 int requestedLimit) {
        return diffractionSamples(EffectiveQualityPolicy.current(), sourceId, context, sourceCenter,
                listenerPos, requestedLimit);
    }

    /**
     * Builds the same pattern the direct evaluation would use for this source, then selects at
     * most 16 of its points for diffraction. Without a config nothing is returned.
     */
    static DiffractionSamples diffractionSamples(EffectiveQualityPolicy quality,
                                                 int sourceId,
                                                 SoundPhysicsSoundPolicy.SoundContext context,
                                                 Vec3 sourceCenter,
                                                 Vec3 listenerPos,
                                                 int requestedLimit) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null) {
            return new DiffractionSamples(List.of(), List.of());
        }
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        Metadata metadata = metadataForEvaluation(sourceId, evaluationContext, sourceCenter, listenerPos);
        boolean largeEmitter = isLargeEmitter(identity, metadata);
        int requestedSamples = sampleCount(quality, largeEmitter, config);
        SamplePattern pattern = samplePattern(quality, sourceCenter, metadata.axis(), metadata.radius(),
                requestedSamples, innerRadiusFactor(config), outerRadiusFactor(config),
                centerWeight(config), angularPhase(stateKey, evaluationContext.soundId()),
                metadata.worldTangent());
        return selectDiffractionSamples(pattern, requestedLimit);
    }

    // Picks evenly spaced points from the pattern, at most 16, with renormalized weights.
    private static DiffractionSamples selectDiffractionSamples(SamplePattern pattern, int requestedLimit) {
        List<Vec3> points = pattern.points();
        // At least one point is always kept, even when the requested limit is zero or negative.
        int limit = Math.max(1, Math.min(Math.min(16, requestedLimit), points.size()));
        if (limit == points.size()) {
            // Taking every point keeps the pattern order, with weights normalized to sum to one.
            return new DiffractionSamples(points, boxedNormalized(pattern.weights()));
        }
        List<Vec3> selected = new ArrayList<>(limit);
        double[] selectedWeights = new double[limit];
        for (int i = 0; i < limit; i++) {
            // Spreads picks evenly: 9 points with a limit of 4 take indices 0, 2, 4 and 6.
            int index = Math.min(points.size() - 1, (int) Math.floor((double) i * points.size() / limit));
            selected.add(points.get(index));
            selectedWeights[i] = pattern.weights()[index];
        }
        return new DiffractionSamples(List.copyOf(selected), boxedNormalized(selectedWeights));
    }

    /**
     * Uses the current quality policy.
     */
    public static PropellerGroupControlEpoch.EmitterAuthority emitterAuthorityForEvaluation(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos
    ) {
        return emitterAuthorityForEvaluation(EffectiveQualityPolicy.current(), sourceId, context,
                sourceCenter, listenerPos);
    }

    /**
     * Collects the emitter values a group evaluation needs so geometry can be rebuilt later
     * without the source maps. Non-extended sampling requests one direct sample. Route samples
     * come from config, clamped to 2..16, or 16 without a config.
     */
    public static PropellerGroupControlEpoch.EmitterAuthority emitterAuthorityForEvaluation(
            EffectiveQualityPolicy quality,
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos
    ) {
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        Metadata metadata = metadataForEvaluation(sourceId, evaluationContext, sourceCenter, listenerPos);
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        boolean largeEmitter = isLargeEmitter(identity, metadata);
        int directSamples = quality.sampling().extended()
                ? configuredSamples(quality, config, largeEmitter) : 1;
        int requestedRouteSamples = Math.max(2, Math.min(16,
                config == null ? 16 : config.propellerDiffractionSourceSamples.get()));
        return new PropellerGroupControlEpoch.EmitterAuthority(
                metadata.center(), sourceCenter, metadata.axis(), metadata.radius(), largeEmitter,
                metadata.basisFallback(), metadata.rpm(), metadata.acousticSpaceId(),
                metadata.physicalOwnerToken(), directSamples,
                requestedRouteSamples, centerWeight(config), innerRadiusFactor(config),
                outerRadiusFactor(config), angularPhase(stateKey, evaluationContext.soundId()),
                metadata.worldTangent(), metadata.localFrame());
    }

    /**
     * Uses the current quality policy.
     */
    public static PropellerGroupControlEpoch.EmitterGeometry geometryForEvaluation(
            PropellerGroupControlEpoch.EmitterAuthority authority)
    {
        return geometryForEvaluation(EffectiveQualityPolicy.current(), authority);
    }

    /**
     * Rebuilds the sample pattern and diffraction selection from a stored authority. Non-extended
     * sampling uses the sample center alone, weight 1, as the pattern. A local receiver pattern is
     * added when the emitter has a local frame and world tangent outside the root space.
     */
    public static PropellerGroupControlEpoch.EmitterGeometry geometryForEvaluation(
            EffectiveQualityPolicy quality, PropellerGroupControlEpoch.EmitterAuthority authority)
    {
        SamplePattern pattern = quality.sampling().extended()
                ? samplePattern(quality, authority.sampleCenter(), authority.axis(), authority.radius(),
                        authority.directSamples(), authority.innerRadiusFactor(),
                        authority.outerRadiusFactor(), authority.centerWeight(),
                        authority.angularPhase(), authority.worldTangent())
                : new SamplePattern(List.of(authority.sampleCenter()), new double[] {1.0},
                        true, 0, 0, 1.0, authority.innerRadiusFactor(), authority.outerRadiusFactor());
        DiffractionSamples samples = selectDiffractionSamples(pattern, authority.routeSampleLimit());
        PropellerGroupControlEpoch.LocalReceiverEmitter receiver = null;
        PropellerEmitterObservation.LocalFrame intrinsic = authority.localFrame();
        if (intrinsic != null && authority.worldTangent() != null
                && !"root".equals(authority.acousticSpaceId())) {
            // Re-express the world-space sample center offset in the emitter's local frame.
            Vec3 localAxis = intrinsic.axis();
            Vec3 localTangent = PropellerEmitterOrientation.diskTangent(localAxis);
            Vec3 worldAxis = authority.axis().normalize();
            Vec3 worldTangent = authority.worldTangent().normalize();
            // The offset's parts along the world axis, world tangent and their cross product are
            // carried onto the matching local vectors, giving the sample center in local
            // coordinates.
            Vec3 offset = authority.sampleCenter().subtract(authority.center());
            Vec3 localCenter = intrinsic.center()
                    .add(localAxis.scale(offset.dot(worldAxis)))
                    .add(localTangent.scale(offset.dot(worldTangent)))
                    .add(localAxis.cross(localTangent).scale(offset.dot(worldAxis.cross(worldTangent))));
            // Uses the local tangent as the basis, so local ring points keep the same angular
            // layout as the world pattern.
            SamplePattern localPattern = samplePattern(quality, localCenter, localAxis, authority.radius(),
                    authority.directSamples(), authority.innerRadiusFactor(), authority.outerRadiusFactor(),
                    authority.centerWeight(), authority.angularPhase(), localTangent);
            receiver = new PropellerGroupControlEpoch.LocalReceiverEmitter(
                    intrinsic.center(), localCenter, localAxis, localPattern.points());
        }
        return new PropellerGroupControlEpoch.EmitterGeometry(
                authority.center(), authority.sampleCenter(), authority.axis(), authority.radius(),
                authority.largeEmitter(), authority.rpm(), authority.acousticSpaceId(),
                authority.physicalOwnerToken(), DirectSamplePattern.from(pattern), samples.points(),
                samples.weights(), receiver);
    }

    /**
     * Uses the current quality policy.
     */
    public static DirectCacheAuthority directCacheAuthority(
            int sourceId,
            PropellerLoopIdentity.Snapshot identity,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPosition,
            double centerOcclusion,
            double absorptionCoeff,
            @Nullable AcousticDomainKey acousticDomain,
            @Nullable Object sceneGeometryIdentity,
            AcousticSceneInfo sceneInfo,
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseRequired,
            DirectGeometryBucket sourceGeometry,
            DirectGeometryBucket listenerGeometry,
            boolean sourceUnderwater,
            boolean listenerUnderwater
    ) {
        return directCacheAuthority(
                EffectiveQualityPolicy.current(),
                sourceId, identity, context, sourceCenter, listenerPosition, centerOcclusion,
                absorptionCoeff, acousticDomain, sceneGeometryIdentity, sceneInfo, scenePoseVersion,
                sceneTopologyVersion, relativePoseSignature, relativePoseRequired,
                sourceGeometry, listenerGeometry, sourceUnderwater, listenerUnderwater);
    }

    /**
     * Builds the key that decides whether a cached direct result may be reused. Doubles are stored
     * as raw bits, so two values match only when bitwise equal: 0.0 and -0.0 differ. The config
     * reload generation is included, so a reload makes earlier keys unequal.
     */
    public static DirectCacheAuthority directCacheAuthority(
            EffectiveQualityPolicy quality,
            int sourceId,
            PropellerLoopIdentity.Snapshot identity,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPosition,
            double centerOcclusion,
            double absorptionCoeff,
            @Nullable AcousticDomainKey acousticDomain,
            @Nullable Object sceneGeometryIdentity,
            AcousticSceneInfo sceneInfo,
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseRequired,
            DirectGeometryBucket sourceGeometry,
            DirectGeometryBucket listenerGeometry,
            boolean sourceUnderwater,
            boolean listenerUnderwater
    ) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        Metadata metadata = metadataForEvaluation(sourceId, evaluationContext, sourceCenter, listenerPosition);
        boolean largeEmitter = isLargeEmitter(identity, metadata);
        int samples = sampleCount(quality, largeEmitter, config);
        double normalizedCenterWeight = centerWeight(config);
        double normalizedInnerRadiusFactor = innerRadiusFactor(config);
        double normalizedOuterRadiusFactor = outerRadiusFactor(config);
        Vec3 normalizedAxis = metadata.axis().normalize();
        // Members are sorted by id and then generation, so the list and its equality do not depend
        // on tracker order.
        List<DirectMemberAuthority> members = identity.memberSourceIds().stream()
                .map(memberSourceId -> new DirectMemberAuthority(
                        memberSourceId,
                        AudioSourceLifecycle.generationFor(memberSourceId),
                        PropellerLoopIdentity.loopKind(PropellerLoopIdentity.soundFor(memberSourceId)),
                        PropellerLoopIdentity.soundFor(memberSourceId)))
                .sorted(Comparator
                        .comparingInt(DirectMemberAuthority::sourceId)
                        .thenComparingLong(DirectMemberAuthority::sourceGeneration))
                .toList();
        // No group key gives id zero, which completeFor rejects, so such sources are never served
        // from cache.
        long stableGroupId = identity.groupKey() == null ? 0L : identity.groupKey().stableId();
        DirectPhysicalGroupAuthority group = new DirectPhysicalGroupAuthority(
                stableGroupId,
                identity.membershipRevision(),
                identity.canonicalSourceId(),
                identity.canonicalLoopKind(),
                identity.canonicalSound(),
                identity.physicalOwnerToken(),
                identity.acousticSpaceId(),
                members);
        DirectEmitterAuthority emitter = new DirectEmitterAuthority(
                Double.doubleToRawLongBits(normalizedAxis.x),
                Double.doubleToRawLongBits(normalizedAxis.y),
                Double.doubleToRawLongBits(normalizedAxis.z),
                Double.doubleToRawLongBits(metadata.radius()),
                largeEmitter,
                metadata.basisFallback(),
                metadata.worldTangent());
        DirectSamplePatternAuthority pattern = new DirectSamplePatternAuthority(
                samples,
                Double.doubleToRawLongBits(normalizedCenterWeight),
                Double.doubleToRawLongBits(normalizedInnerRadiusFactor),
                Double.doubleToRawLongBits(normalizedOuterRadiusFactor),
                Double.doubleToRawLongBits(angularPhase(stateKey, evaluationContext.soundId())));
        DirectInputAuthority input = new DirectInputAuthority(
                Double.doubleToRawLongBits(centerOcclusion),
                Double.doubleToRawLongBits(absorptionCoeff),
                Double.doubleToRawLongBits(trimWorstFraction(config)),
                Double.doubleToRawLongBits(openSampleOcclusion(config)),
                Double.doubleToRawLongBits(solidSampleFraction(config)));
        DirectSoundContextAuthority soundContext = new DirectSoundContextAuthority(
                evaluationContext.soundId(),
                evaluationContext.category(),
                evaluationContext.soundInstanceClassName(),
                evaluationContext.relative(),
                evaluationContext.noAttenuation(),
                evaluationContext.streaming(),
                evaluationContext.startEvent(),
                evaluationContext.tickable(),
                evaluationContext.acousticEfxOwnership());
        // A null scene info is stored as unknown.
        AcousticSceneInfo normalizedSceneInfo = sceneInfo == null
                ? AcousticSceneInfo.unknown()
                : sceneInfo;
        return new DirectCacheAuthority(
                stateKey,
                AudioSourceLifecycle.generationFor(stateKey),
                group,
                acousticDomain == null ? AcousticDomainKey.unknown() : acousticDomain,
                new DirectSceneAuthority(
                        sceneGeometryIdentity,
                        normalizedSceneInfo.type(),
                        normalizedSceneInfo.sublevelAware(),
                        normalizedSceneInfo.providerFallback(),
                        normalizedSceneInfo.fallbackReason()),
                scenePoseVersion,
                sceneTopologyVersion,
                relativePoseSignature,
                relativePoseRequired,
                sourceGeometry,
                listenerGeometry,
                sourceUnderwater,
                listenerUnderwater,
                emitter,
                pattern,
                input,
                soundContext,
                SoundPhysicsConfig.clientReloadGeneration());
    }

    /**
     * Uses the current quality policy.
     */
    public static DirectCacheAuthority directCacheAuthorityForTests(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPosition,
            double centerOcclusion,
            double absorptionCoeff
    ) {
        return directCacheAuthorityForTests(
                EffectiveQualityPolicy.current(),
                sourceId, context, sourceCenter, listenerPosition,
                centerOcclusion, absorptionCoeff);
    }

    /**
     * Builds a complete authority from fixed sentinel domain and scene objects, root geometry
     * buckets and versions of 1.
     */
    public static DirectCacheAuthority directCacheAuthorityForTests(
            EffectiveQualityPolicy quality,
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPosition,
            double centerOcclusion,
            double absorptionCoeff
    ) {
        return directCacheAuthority(
                quality,
                sourceId,
                PropellerLoopIdentity.snapshotFor(sourceId),
                context,
                sourceCenter,
                listenerPosition,
                centerOcclusion,
                absorptionCoeff,
                AcousticDomainKey.of(DirectCacheAuthority.TEST_DOMAIN, "test"),
                DirectCacheAuthority.TEST_SCENE,
                AcousticSceneInfo.root(),
                1L,
                1L,
                0L,
                false,
                DirectGeometryBucket.root(sourceCenter),
                DirectGeometryBucket.root(listenerPosition),
                false,
                false);
    }

    /**
     * Negative weights count as zero before normalizing, so [0.2, 0.2, 0.6] stays the same. If the
     * total is near zero every weight becomes equal: two zeros give [0.5, 0.5].
     */
    private static List<Double> boxedNormalized(double[] weights) {
        double total = Arrays.stream(weights).map(value -> Math.max(0.0, value)).sum();
        if (weights.length == 0) {
            return List.of();
        }
        if (total <= 1.0e-12) {
            return Collections.nCopies(weights.length, 1.0 / weights.length);
        }
        ArrayList<Double> result = new ArrayList<>(weights.length);
        for (double weight : weights) {
            result.add(Math.max(0.0, weight) / total);
        }
        return List.copyOf(result);
    }

    /**
     * Uses the current quality policy.
     */
    public static double[] weightsForTests(int samples, double centerWeight) {
        return weightsForTests(EffectiveQualityPolicy.current(), samples, centerWeight);
    }

    /**
     * Gives equal ring weights plus an optional center weight, not the per-ring pattern weights.
     */
    public static double[] weightsForTests(EffectiveQualityPolicy quality, int samples, double centerWeight) {
        return weights(quality, samples, centerWeight);
    }

    /**
     * Uses the current quality policy.
     */
    public static int clampSampleCountForTests(int samples) {
        return clampSampleCountForTests(EffectiveQualityPolicy.current(), samples);
    }

    /**
     * Clamps against the policy maximum and the hard cap.
     */
    public static int clampSampleCountForTests(EffectiveQualityPolicy quality, int samples) {
        return clampSampleCount(samples, maxSamples(quality, SoundPhysicsMod.CONFIG));
    }

    /**
     * Gives the radius used when a source has no metadata.
     */
    public static double fallbackRadiusForTests(@Nullable ResourceLocation sound) {
        return fallbackRadius(sound);
    }

    /**
     * Passes auxOnly and underwater as false, and takes category and sound from the context.
     */
    public static DirectSound applyNearFieldForTests(int sourceId,
                                                      SoundPhysicsSoundPolicy.SoundContext context,
                                                      Result result,
                                                      Vec3 sourceCenter,
                                                      Vec3 listenerPos,
                                                      long gameTime,
                                                      float directCutoff,
                                                      float directGain) {
        return applyNearField(sourceId, context, result, sourceCenter, listenerPos, gameTime,
                directCutoff, directGain, false, false, context.category(), context.soundId());
    }

    /**
     * Passes auxOnly as false, with no shelter.
     */
    public static DirectSound applyNearFieldForTests(int sourceId,
                                                      SoundPhysicsSoundPolicy.SoundContext context,
                                                      Result result,
                                                      Vec3 sourceCenter,
                                                      Vec3 listenerPos,
                                                      long gameTime,
                                                      float directCutoff,
                                                      float directGain,
                                                      boolean underwater) {
        return applyNearField(sourceId, context, result, sourceCenter, listenerPos, gameTime,
                directCutoff, directGain, false, underwater, context.category(), context.soundId());
    }

    /**
     * Passes auxOnly and underwater as false.
     */
    public static DirectSound applyNearFieldForTests(int sourceId,
                                                     SoundPhysicsSoundPolicy.SoundContext context,
                                                     Result result,
                                                     Vec3 sourceCenter,
                                                     Vec3 listenerPos,
                                                     long gameTime,
                                                     float directCutoff,
                                                     float directGain,
                                                     @Nullable PropellerOutsideExposure.ShelterResult shelter) {
        return applyNearField(sourceId, context, result, sourceCenter, listenerPos, gameTime,
                directCutoff, directGain, false, false, context.category(), context.soundId(), shelter);
    }

    /**
     * Returns the stored metadata for a source when it can be used, otherwise a synthetic disk
     * facing the listener. The canonical state is tried first, then the raw id; the state must be
     * of the current generation and its metadata must match the canonical context.
     */
    private static Metadata metadataForEvaluation(int sourceId,
                                                  SoundPhysicsSoundPolicy.SoundContext context,
                                                  Vec3 sourceCenter,
                                                  Vec3 listenerPos) {
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        SourceState state = SOURCES.get(stateKey);
        int stateSourceId = stateKey;
        if (state == null && stateKey != sourceId) {
            state = SOURCES.get(sourceId);
            stateSourceId = sourceId;
        }
        if (state != null
                && state.matchesCurrentGeneration(stateSourceId)
                && state.metadata().matches(evaluationContext)) {
            Metadata metadata = state.metadata();
            Vec3 center = metadata.center();
            // A non-finite or exactly zero center is replaced by the current source center.
            if (!isFinite(center) || center.equals(Vec3.ZERO)) {
                metadata = metadata.withCenter(sourceCenter);
            }
            if (isUsableAxis(metadata.axis()) && metadata.radius() > 0.0) {
                return metadata;
            }
        }

        // No usable captured metadata: assume the disk faces the listener.
        Vec3 axis = fallbackAxis(sourceCenter, listenerPos);
        // The synthetic disk uses the sound id to choose large or small and the fallback radius,
        // and is marked basisFallback.
        boolean large = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(evaluationContext.soundId());
        Metadata fallback = new Metadata(evaluationContext, sourceCenter, axis,
                fallbackRadius(evaluationContext.soundId()), large, true, referenceRpm(),
                identity.acousticSpaceId(), identity.physicalOwnerToken())
                .withSourceSpaceAuthority(identity.sourceSpaceAuthority());
        // Counted on every fallback call, not once per source, so several calls in one tick each
        // add to it.
        basisFallbacks.incrementAndGet();
        return fallback;
    }

    /**
     * Resets everything tied to live sources. The unit pattern cache stays, since it depends only
     * on the pattern parameters.
     */
    private static void clearAudioState() {
        QUALITY_EPOCH.incrementAndGet();
        SOURCES.clear();
        DIRECT_STATES.clear();
        PropellerObstructedPath.clear();
        PropellerLoopIdentity.clear();
        lastCapturedMetadata = null;
    }

    /**
     * Two capture paths. A managed propeller sound supplies its own observation, which must match
     * the context. Other sounds go through the resolver, where unsafe reads and non-propeller
     * results are counted. A resolver FAILURE throws, so the caller's catch records a capture
     * failure; every other unresolved status returns null.
     */
    @Nullable
    private static Metadata captureMetadata(@Nullable SoundInstance sound,
                                            SoundPhysicsSoundPolicy.SoundContext context) {
        if (sound instanceof ManagedPropellerEmitterSound managed) {
            PropellerEmitterObservation observation = managed.spra$managedPropellerObservation();
            if (observation == null || !observation.matches(context)) {
                return null;
            }
            // The one observed space id fills both the observed and the effective id, with zero of
            // two space-transfer confirmations.
            return new Metadata(
                    observation.context(),
                    observation.center(),
                    observation.axis(),
                    observation.radius(),
                    observation.large(),
                    observation.basisFallback(),
                    observation.rpm(),
                    observation.acousticSpaceId(),
                    observation.acousticSpaceId(),
                    observation.acousticSpaceAuthority(),
                    "captured_observation",
                    false,
                    0,
                    2,
                    observation.bearingOwnerToken(),
                    observation.worldTangent(),
                    observation.localFrame());
        }

        PropellerEmitterObservationResolver.Resolution resolution =
                PropellerEmitterObservationResolver.resolve(sound, context);
        if (resolution.unsafeReadCount() > 0) {
            captureUnsafeSkipped.addAndGet(resolution.unsafeReadCount());
        }
        if (!resolution.resolved()) {
            if (resolution.status() == PropellerEmitterObservationResolver.Status.NOT_PROPELLER
                    || resolution.status() == PropellerEmitterObservationResolver.Status.MANAGED_PROXY) {
                captureNonPropSkipped.incrementAndGet();
            } else if (resolution.status() == PropellerEmitterObservationResolver.Status.FAILURE) {
                throw new IllegalStateException(resolution.reason());
            }
            return null;
        }

        if (resolution.usedFallback()) {
            metadataMissingFallback.incrementAndGet();
        }
        PropellerEmitterObservation observation = resolution.observation();
        if (observation.basisFallback()) {
            basisFallbacks.incrementAndGet();
        }
        return new Metadata(
                observation.context(),
                observation.center(),
                observation.axis(),
                observation.radius(),
                observation.large(),
                observation.basisFallback(),
                observation.rpm(),
                observation.acousticSpaceId(),
                observation.acousticSpaceId(),
                observation.acousticSpaceAuthority(),
                "captured_observation",
                false,
                0,
                2,
                observation.bearingOwnerToken(),
                observation.worldTangent(),
                observation.localFrame());
    }

    /**
     * The large propeller id gets the larger radius; every other id, null included, gets the
     * smaller.
     */
    private static double fallbackRadius(@Nullable ResourceLocation sound) {
        return SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(sound)
                ? LARGE_FALLBACK_RADIUS
                : SMALL_FALLBACK_RADIUS;
    }

    /**
     * The quality policy picks the large or small sample count, which is then clamped to the
     * policy maximum.
     */
    private static int sampleCount(EffectiveQualityPolicy quality,
                                   boolean largeEmitter,
                                   SoundPhysicsConfig config) {
        int requested = largeEmitter ? quality.sampling().large() : quality.sampling().small();
        return clampSampleCount(requested, maxSamples(quality, config));
    }

    /**
     * Without a config, reports 8 for large and 6 for small with no clamping; with one it matches
     * sampleCount.
     */
    private static int configuredSamples(EffectiveQualityPolicy quality,
                                         @Nullable SoundPhysicsConfig config,
                                         boolean large) {
        if (config == null) {
            return large ? 8 : 6;
        }
        return clampSampleCount(
                large ? quality.sampling().large() : quality.sampling().small(),
                maxSamples(quality, config));
    }

    /**
     * The policy maximum is held within 1..64; without a config only the hard cap applies.
     */
    private static int maxSamples(EffectiveQualityPolicy quality, @Nullable SoundPhysicsConfig config) {
        if (config == null) {
            return ABSOLUTE_SAMPLE_HARD_CAP;
        }
        return Mth.clamp(quality.sampling().maximum(), 1, ABSOLUTE_SAMPLE_HARD_CAP);
    }

    /**
     * Holds a request between 1 and the smaller of the cap and the maximum: 80 with maximum 48
     * gives 48, and 0 gives 1.
     */
    private static int clampSampleCount(int requested, int maxSamples) {
        return Mth.clamp(requested, 1, Math.min(ABSOLUTE_SAMPLE_HARD_CAP, Math.max(1, maxSamples)));
    }

    /**
     * Capped at 0.25, so rings always keep at least three quarters of the total weight.
     */
    private static double centerWeight(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_CENTER_WEIGHT
                : Mth.clamp(config.propellerLargeEmitterCenterWeight.get(), 0.0, 0.25);
    }

    private static double innerRadiusFactor(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_INNER_RADIUS_FACTOR
                : Mth.clamp(config.propellerLargeEmitterInnerRadiusFactor.get(), 0.0, 1.0);
    }

    private static double outerRadiusFactor(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_OUTER_RADIUS_FACTOR
                : Mth.clamp(config.propellerLargeEmitterOuterRadiusFactor.get(), 0.0, 1.0);
    }

    /**
     * Capped at 0.75, so trimming never removes all the weight.
     */
    private static double trimWorstFraction(@Nullable SoundPhysicsConfig config) {
        return config == null ? 0.15
                : Mth.clamp(config.propellerLargeEmitterTrimWorstFraction.get(), 0.0, 0.75);
    }

    /**
     * A sample at or below this occlusion is counted as open.
     */
    private static double openSampleOcclusion(@Nullable SoundPhysicsConfig config) {
        return config == null ? 0.15
                : Math.max(0.0, config.propellerLargeEmitterOpenSampleOcclusion.get());
    }

    /**
     * Share of solid-blocked samples needed to mark the disk fully solid-blocked.
     */
    private static double solidSampleFraction(@Nullable SoundPhysicsConfig config) {
        return config == null ? 0.70
                : Mth.clamp(config.propellerLargeEmitterSolidSampleFraction.get(), 0.0, 1.0);
    }

    /**
     * At least one tick, so a smoothed state from the previous tick can always be used.
     */
    private static int cacheTtlTicks(@Nullable SoundPhysicsConfig config) {
        return config == null ? 10
                : Math.max(1, config.propellerOcclusionCacheTtlTicks.get());
    }

    /**
     * Reference rpm for synthetic metadata, from the long-range tuning when a config is loaded.
     */
    private static double referenceRpm() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config == null ? 192.0 : PropellerLongRangeTuning.rpmReference(config);
    }

    /**
     * Builds the pattern with no world tangent.
     */
    private static SamplePattern samplePattern(EffectiveQualityPolicy quality,
                                              Vec3 center,
                                              Vec3 axis,
                                              double radius,
                                              int samples,
                                              double innerRadiusFactor,
                                              double outerRadiusFactor,
                                              double centerWeight,
                                              double phase) {
        return samplePattern(quality, center, axis, radius, samples, innerRadiusFactor,
                outerRadiusFactor, centerWeight, phase, null);
    }

    /**
     * Builds world-space sample points for a disk. Factors are clamped and put in order (inner not
     * above outer), and the unit pattern comes from the shared cache. A usable world tangent sets
     * the basis: u is the tangent and v is axis × u. The weights array returned is the cached one
     * and must not be modified.
     */
    private static SamplePattern samplePattern(EffectiveQualityPolicy quality,
                                              Vec3 center,
                                              Vec3 axis,
                                              double radius,
                                              int samples,
                                              double innerRadiusFactor,
                                              double outerRadiusFactor,
                                              double centerWeight,
                                              double phase,
                                              @Nullable Vec3 worldTangent) {
        // The count covers ring samples only; an included center is one extra point.
        int totalSamples = clampSampleCount(samples, maxSamples(quality, SoundPhysicsMod.CONFIG));
        double clampedCenterWeight = Mth.clamp(centerWeight, 0.0, 0.25);
        double clampedInnerRadiusFactor = Mth.clamp(innerRadiusFactor, 0.0, 1.0);
        double clampedOuterRadiusFactor = Mth.clamp(outerRadiusFactor, 0.0, 1.0);
        if (clampedInnerRadiusFactor > clampedOuterRadiusFactor) {
            double swap = clampedInnerRadiusFactor;
            clampedInnerRadiusFactor = clampedOuterRadiusFactor;
            clampedOuterRadiusFactor = swap;
        }
        UnitSamplePattern unitPattern = unitSamplePattern(totalSamples, clampedInnerRadiusFactor,
                clampedOuterRadiusFactor, clampedCenterWeight, phase);
        List<Vec3> points = new ArrayList<>(unitPattern.coefficients.length);
        Basis basis = basis(axis);
        if (isUsableAxis(worldTangent)) {
            Vec3 u = worldTangent.normalize();
            basis = new Basis(u, axis.normalize().cross(u).normalize());
        }
        return new SamplePattern(materializeUnitPattern(points, center, basis, radius, unitPattern),
                unitPattern.weights, unitPattern.centerIncluded, unitPattern.outerSamples,
                unitPattern.innerSamples, unitPattern.centerWeight, unitPattern.innerRadiusFactor,
                unitPattern.outerRadiusFactor);
    }

    // Unit patterns are cached in LRU order and shared between emitters with equal parameters.
    private static UnitSamplePattern unitSamplePattern(int totalSamples,
                                                       double innerRadiusFactor,
                                                       double outerRadiusFactor,
                                                       double centerWeight,
                                                       double phase) {
        // A third of the ring samples go to the inner ring, at least one once there are two or
        // more; the rest go outer. 8 gives 2 inner and 6 outer, 2 gives 1 and 1, 1 gives 0 and 1.
        // The guard keeps at least one outer sample.
        int innerSamples = totalSamples <= 1 ? 0 : Math.max(1, totalSamples / 3);
        int outerSamples = totalSamples - innerSamples;
        if (outerSamples <= 0) {
            outerSamples = 1;
            innerSamples = Math.max(0, totalSamples - outerSamples);
        }
        boolean centerIncluded = centerWeight > 0.0;
        // The key uses raw double bits, so only parameters that are bitwise equal share a pattern.
        UnitPatternKey key = new UnitPatternKey(totalSamples, outerSamples, innerSamples,
                centerIncluded, Double.doubleToRawLongBits(centerWeight),
                Double.doubleToRawLongBits(innerRadiusFactor),
                Double.doubleToRawLongBits(outerRadiusFactor),
                Double.doubleToRawLongBits(phase));
        // Everything from lookup to insertion runs under the map's lock, so two threads cannot
        // insert the same key twice or evict past the capacity.
        synchronized (SAMPLE_PATTERN_CACHE) {
            UnitSamplePattern existing = SAMPLE_PATTERN_CACHE.get(key);
            if (existing != null) {
                return existing;
            }
            if (SAMPLE_PATTERN_CACHE.size() >= SAMPLE_PATTERN_CACHE_CAPACITY) {
                // In an access-ordered map the first key is the one read least recently.
                UnitPatternKey eldest = SAMPLE_PATTERN_CACHE.keySet().iterator().next();
                SAMPLE_PATTERN_CACHE.remove(eldest);
            }
            UnitSamplePattern created = createUnitSamplePattern(key);
            SAMPLE_PATTERN_CACHE.put(key, created);
            return created;
        }
    }

    /**
     * Lays out the unit coefficients: the center first when included, then the outer ring, then
     * the inner ring. Each ring sample gets (1 - center weight) / ring count, so all weights sum
     * to one: 9 samples with center weight 0.1 give 0.1 each, and 0.1 + 9 × 0.1 = 1.
     */
    private static UnitSamplePattern createUnitSamplePattern(UnitPatternKey key) {
        double centerWeight = Double.longBitsToDouble(key.centerWeightBits());
        double innerRadiusFactor = Double.longBitsToDouble(key.innerRadiusFactorBits());
        double outerRadiusFactor = Double.longBitsToDouble(key.outerRadiusFactorBits());
        double phase = Double.longBitsToDouble(key.phaseBits());
        UnitCoefficient[] coefficients = new UnitCoefficient[key.totalSamples() + (key.centerIncluded() ? 1 : 0)];
        double[] weights = new double[coefficients.length];
        int index = 0;
        if (key.centerIncluded()) {
            coefficients[index] = UnitCoefficient.centerCoefficient();
            weights[index++] = centerWeight;
        }
        double ringWeightTotal = 1.0;
        if (key.centerIncluded()) {
            ringWeightTotal -= centerWeight;
        }
        double ringWeight = ringWeightTotal / key.totalSamples();
        index = addUnitRing(coefficients, weights, index, outerRadiusFactor, ringWeight,
                key.outerSamples(), phase);
        // The inner ring is rotated by half its spacing so its points fall between outer ones.
        addUnitRing(coefficients, weights, index, innerRadiusFactor, ringWeight, key.innerSamples(),
                phase + Math.PI / Math.max(1, key.innerSamples()));
        return new UnitSamplePattern(coefficients, weights, key.centerIncluded(), key.outerSamples(),
                key.innerSamples(), centerWeight, innerRadiusFactor, outerRadiusFactor);
    }

    /**
     * Places samples at equal angles starting from the phase, and returns the index after the last
     * one written, where the next ring begins.
     */
    private static int addUnitRing(UnitCoefficient[] coefficients,
                                   double[] weights,
                                   int index,
                                   double radiusFactor,
                                   double weight,
                                   int samples,
                                   double phase) {
        for (int i = 0; i < samples; i++) {
            double angle = phase + Math.PI * 2.0 * i / samples;
            coefficients[index] = new UnitCoefficient(Math.cos(angle), Math.sin(angle), radiusFactor, false);
            weights[index++] = weight;
        }
        return index;
    }

    /**
     * Maps each unit coefficient to center + radius × factor × (cos·u + sin·v); center
     * coefficients map to the center itself.
     */
    private static List<Vec3> materializeUnitPattern(List<Vec3> points,
                                                     Vec3 center,
                                                     Basis basis,
                                                     double radius,
                                                     UnitSamplePattern pattern) {
        for (UnitCoefficient coefficient : pattern.coefficients) {
            if (coefficient.center()) {
                points.add(center);
                continue;
            }
            double offset = radius * coefficient.radiusFactor();
            Vec3 ringOffset = basis.u().scale(coefficient.cos() * offset)
                    .add(basis.v().scale(coefficient.sin() * offset));
            points.add(center.add(ringOffset));
        }
        return points;
    }

    /**
     * Locked like every other access to the LRU map.
     */
    private static void clearSamplePatternCache() {
        synchronized (SAMPLE_PATTERN_CACHE) {
            SAMPLE_PATTERN_CACHE.clear();
        }
    }

    /**
     * Phase zero and no world tangent.
     */
    private static List<Vec3> samplePoints(EffectiveQualityPolicy quality,
                                          Vec3 center,
                                          Vec3 axis,
                                          double radius,
                                          int samples,
                                          double innerRadiusFactor,
                                          double outerRadiusFactor,
                                          double centerWeight) {
        return samplePattern(quality, center, axis, radius, samples, innerRadiusFactor, outerRadiusFactor,
                centerWeight, 0.0).points();
    }

    /**
     * Builds two perpendicular unit vectors in the disk plane. The reference is world up unless
     * the axis is within about 26° of vertical, in which case world x is used. If the cross
     * product still collapses, z is tried. An unusable axis is replaced by world up.
     */
    private static Basis basis(Vec3 axis) {
        Vec3 normal = isUsableAxis(axis) ? axis.normalize() : new Vec3(0.0, 1.0, 0.0);
        Vec3 reference = Math.abs(normal.y) < 0.90 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = normal.cross(reference);
        if (!isUsableAxis(u)) {
            reference = new Vec3(0.0, 0.0, 1.0);
            u = normal.cross(reference);
        }
        u = u.normalize();
        Vec3 v = normal.cross(u).normalize();
        return new Basis(u, v);
    }

    /**
     * Aims the synthetic disk at the listener; when listener and source coincide, world up is
     * used.
     */
    private static Vec3 fallbackAxis(Vec3 sourceCenter, Vec3 listenerPos) {
        Vec3 toListener = listenerPos.subtract(sourceCenter);
        if (isUsableAxis(toListener)) {
            return toListener.normalize();
        }
        return new Vec3(0.0, 1.0, 0.0);
    }

    /**
     * Gives equal weights over all ring samples after the optional center weight, without
     * splitting by ring.
     */
    private static double[] weights(EffectiveQualityPolicy quality, int samples, double centerWeight) {
        int ringSamples = clampSampleCount(samples, maxSamples(quality, SoundPhysicsMod.CONFIG));
        double clampedCenterWeight = Mth.clamp(centerWeight, 0.0, 0.25);
        boolean centerIncluded = clampedCenterWeight > 0.0;
        double[] weights = new double[ringSamples + (centerIncluded ? 1 : 0)];
        int ringStart = 0;
        double ringWeightTotal = 1.0;
        if (centerIncluded) {
            weights[0] = clampedCenterWeight;
            ringStart = 1;
            ringWeightTotal -= clampedCenterWeight;
        }
        double ringWeight = ringWeightTotal / ringSamples;
        for (int i = 0; i < ringSamples; i++) {
            weights[ringStart + i] = ringWeight;
        }
        return weights;
    }

    // Weighted mean transmission; with 12+ samples the worst fraction of weight is dropped first.
    private static Aggregation aggregateTransmission(double[] transmissions,
                                                     double[] weights,
                                                     double trimWorstFraction,
                                                     int sampleCount) {
        // With no samples nothing blocks, so full transmission comes back.
        if (transmissions.length == 0) {
            return new Aggregation(1.0, new double[0]);
        }

        WeightedTransmission[] weighted = new WeightedTransmission[transmissions.length];
        double[] retained = new double[transmissions.length];
        double totalWeight = 0.0;
        for (int i = 0; i < transmissions.length; i++) {
            // Samples with no weight entry get an equal share, 1/n.
            double weight = i < weights.length ? Math.max(0.0, weights[i]) : 1.0 / transmissions.length;
            weighted[i] = new WeightedTransmission(i, Mth.clamp(transmissions[i], MIN_TRANSMISSION, 1.0), weight);
            totalWeight += weight;
        }
        // With all weights zero, full transmission is returned and every retained weight stays
        // zero, so no blockers are derived.
        if (totalWeight <= 1.0e-12) {
            return new Aggregation(1.0, retained);
        }

        // Sorted from worst to best transmission, so trimming takes the most blocked samples
        // first.
        Arrays.sort(weighted, Comparator.comparingDouble(WeightedTransmission::transmission));
        // Example: 12 equal weights of 1/12 with fraction 0.15 trim 0.15 of the weight. The worst
        // sample is dropped entirely (0.0833), and the next keeps 0.0167 of its 0.0833.
        double trimWeight = sampleCount >= 12 ? totalWeight * Mth.clamp(trimWorstFraction, 0.0, 0.75) : 0.0;
        double numerator = 0.0;
        double denominator = 0.0;
        for (WeightedTransmission entry : weighted) {
            double weight = entry.weight();
            if (trimWeight > 0.0) {
                double skipped = Math.min(weight, trimWeight);
                trimWeight -= skipped;
                weight -= skipped;
            }
            if (weight <= 0.0) {
                continue;
            }
            // Retained weight is stored at the sample's original index, so directBlockers can
            // match it to that sample.
            retained[entry.index()] = weight;
            numerator += entry.transmission() * weight;
            denominator += weight;
        }
        // If almost no weight remains, the best sample's transmission is used.
        if (denominator <= 1.0e-12) {
            return new Aggregation(weighted[weighted.length - 1].transmission(), retained);
        }
        return new Aggregation(numerator / denominator, retained);
    }

    /**
     * Gives each blocking block a share of the disk's loss. A sample's loss is its retained weight
     * × (1 - transmission), split across its hits by occlusion contribution, or equally when
     * contributions sum to zero. Totals are divided by the retained total, and the eight largest
     * losses are kept, ties broken by stable id.
     */
    private static List<MultipathRouteSearch.DirectBlocker> directBlockers(
            SampleResult[] samples,
            double[] transmissions,
            double[] retainedWeights) {
        double retainedTotal = Arrays.stream(retainedWeights).sum();
        if (retainedTotal <= 1.0e-12) {
            return List.of();
        }
        Map<String, BlockerAccumulator> blockers = new LinkedHashMap<>();
        for (int i = 0; i < samples.length && i < retainedWeights.length; i++) {
            double retained = retainedWeights[i];
            if (retained <= 1.0e-12 || samples[i] == null) {
                continue;
            }
            double loss = retained * (1.0 - Mth.clamp(transmissions[i], 0.0, 1.0));
            List<BlockerHit> hits = samples[i].blockerHits();
            double contributionTotal = hits.stream()
                    .mapToDouble(BlockerHit::occlusionContribution)
                    .sum();
            for (BlockerHit hit : hits) {
                double share = contributionTotal <= 1.0e-12
                        ? hits.isEmpty() ? 0.0 : 1.0 / hits.size()
                        : hit.occlusionContribution() / contributionTotal;
                // Keys merge hits on the same block from different samples: space id plus packed
                // block position.
                String id = hit.ref().space().acousticId() + ":" + hit.ref().pos().asLong();
                blockers.computeIfAbsent(id, ignored -> new BlockerAccumulator(hit.ref(), hit.materialId()))
                        .add(retained * share, loss * share);
            }
        }
        return blockers.values().stream()
                .map(value -> new MultipathRouteSearch.DirectBlocker(
                        value.ref,
                        value.materialId,
                        value.retainedWeight / retainedTotal,
                        value.weightedLoss / retainedTotal))
                .filter(value -> value.retainedWeight() > 0.0 && value.weightedLoss() > 0.0)
                .sorted(Comparator
                        .comparingDouble(MultipathRouteSearch.DirectBlocker::weightedLoss)
                        .reversed()
                        .thenComparing(MultipathRouteSearch.DirectBlocker::stableId))
                .limit(8L)
                .toList();
    }

    /**
     * Negative occlusion is treated as zero, so transmission never exceeds one.
     */
    private static double transmission(double occlusion, double absorptionCoeff) {
        return Math.exp(-Math.max(0.0, occlusion) * absorptionCoeff);
    }

    // Deterministic per-source rotation of the sample rings.
    private static double angularPhase(int sourceId, @Nullable ResourceLocation sound) {
        // Takes the low 16 bits of the hash and maps them onto [0, 2π): a value of 16384 gives
        // π/2.
        int hash = 31 * sourceId + (sound == null ? 0 : sound.hashCode());
        long unsigned = Integer.toUnsignedLong(hash);
        return Math.PI * 2.0 * (unsigned & 0xFFFFL) / 65536.0;
    }

    /**
     * Gives the distance from a point to the annulus between the inner and outer radii. Inside the
     * annulus radially, only the axial distance counts. Otherwise the radial gap to the nearest
     * edge is combined with it: radius 6 and factors 0.25/0.9 give edges 1.5 and 5.4, so radial 7
     * and axial 3 give √(9 + 2.56) ≈ 3.4.
     */
    private static double distanceToDisk(Vec3 center,
                                         Vec3 point,
                                         Vec3 axis,
                                         double radius,
                                         double innerRadiusFactor,
                                         double outerRadiusFactor) {
        Vec3 normal = isUsableAxis(axis) ? axis.normalize() : fallbackAxis(center, point);
        Vec3 delta = point.subtract(center);
        double axial = Math.abs(delta.dot(normal));
        Vec3 radialVec = delta.subtract(normal.scale(delta.dot(normal)));
        double radial = radialVec.length();
        double inner = Math.max(0.0, radius * innerRadiusFactor);
        double outer = Math.max(inner, radius * outerRadiusFactor);
        if (radial >= inner && radial <= outer) {
            return axial;
        }
        double radialDistance = radial < inner ? inner - radial : radial - outer;
        return Math.sqrt(axial * axial + radialDistance * radialDistance);
    }

    /**
     * Blends linearly and then limits the step: previous 1.0, target 0.2, alpha 0.5 gives 0.6, and
     * a limit of 0.1 turns that into 0.9. A limit of zero or less means no limit.
     */
    private static float smoothFloat(float previous, float target, double alpha, double maxChange) {
        float smoothed = (float) (previous + (target - previous) * alpha);
        if (maxChange <= 0.0) {
            return smoothed;
        }
        float delta = smoothed - previous;
        float clampedDelta = (float) Mth.clamp(delta, -maxChange, maxChange);
        return previous + clampedDelta;
    }

    /**
     * Rejects null, non-finite and near-zero vectors before they are normalized.
     */
    private static boolean isUsableAxis(@Nullable Vec3 axis) {
        return axis != null && isFinite(axis) && axis.lengthSqr() > MIN_VECTOR_LENGTH_SQR;
    }

    private static boolean isFinite(Vec3 vec3) {
        return Double.isFinite(vec3.x) && Double.isFinite(vec3.y) && Double.isFinite(vec3.z);
    }

    /**
     * Capture needs a loaded config and extended sampling.
     */
    private static boolean captureEnabled(EffectiveQualityPolicy quality) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config != null && quality.sampling().extended();
    }

    /**
     * Only the small and large aeronautics propeller ids qualify; null does not.
     */
    private static boolean isKnownAeronauticsPropellerLoop(@Nullable ResourceLocation soundId) {
        return SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL.equals(soundId)
                || SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId);
    }

    /**
     * Large if the canonical loop is large, the metadata says so, or the radius reaches 5.5.
     */
    private static boolean isLargeEmitter(PropellerLoopIdentity.Snapshot identity, Metadata metadata) {
        return identity.canonicalLoopKind() == PropellerLoopIdentity.LoopKind.LARGE
                || metadata.large()
                || metadata.radius() >= LARGE_RADIUS_THRESHOLD;
    }

    /**
     * For grouped sources, substitutes the group's canonical sound id and keeps every other
     * context field, so matching and phase follow the group's sound.
     */
    private static SoundPhysicsSoundPolicy.SoundContext canonicalContext(
            SoundPhysicsSoundPolicy.SoundContext context,
            PropellerLoopIdentity.Snapshot identity) {
        if (identity.groupable()
                && identity.canonicalSound() != null
                && !Objects.equals(identity.canonicalSound(), context.soundId())) {
            return new SoundPhysicsSoundPolicy.SoundContext(
                    identity.canonicalSound(),
                    context.category(),
                    context.soundInstanceClassName(),
                    context.relative(),
                    context.noAttenuation(),
                    context.streaming(),
                    context.startEvent(),
                    context.tickable(),
                    context.acousticEfxOwnership(),
                    context.managedEmitterFamily(),
                    context.underlyingTickable(),
                    context.underlyingLooping(),
                    context.semanticState(),
                    context.underlyingSoundInstanceClassName(),
                    context.delegatedWrapperClassName(),
                    context.spatialSemanticsResolved());
        }
        return context;
    }

    /**
     * Prefers the class name recorded on the context, then the runtime class, then the text
     * "null".
     */
    private static String safeClassName(@Nullable SoundInstance sound,
                                        @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        String contextClass = context == null ? null : context.soundInstanceClassName();
        if (contextClass != null && !contextClass.isBlank()) {
            return contextClass;
        }
        return sound == null ? "null" : sound.getClass().getName();
    }

    // Every failure is counted; warnings are rate limited to one per interval.
    private static void recordCaptureFailure(@Nullable ResourceLocation soundId,
                                             @Nullable String soundClass,
                                             Throwable throwable) {
        // The counter grows on every failure; logging is rate limited below.
        captureFailures.incrementAndGet();
        long now = System.nanoTime();
        long nextWarning = nextCaptureFailureWarningNanos.get();
        // Only the thread whose compare-and-set moves the deadline logs, so at most one warning
        // appears per five-second window.
        if (now < nextWarning
                || !nextCaptureFailureWarningNanos.compareAndSet(nextWarning, now + CAPTURE_FAILURE_WARN_INTERVAL_NANOS)) {
            return;
        }
        Loggers.warn("SPRA PROPELLER_LARGE_CAPTURE_FAILED sound={} class={} reason={}",
                soundId,
                shortClassName(soundClass),
                failureReason(throwable));
    }

    /**
     * Gives the simple type name, with the message appended when there is one.
     */
    private static String failureReason(Throwable throwable) {
        String message = throwable.getMessage();
        String type = throwable.getClass().getSimpleName();
        return message == null || message.isBlank() ? type : type + ": " + message;
    }

    /**
     * Shortens to the simple class name; delegate wrapper class names get one fixed label.
     */
    private static String shortClassName(@Nullable String className) {
        if (className == null || className.isBlank()) {
            return "unknown";
        }
        if (SoundInstanceResolver.isMovingSoundInstanceDelegate(className)) {
            return "MovingSoundInstanceDelegate";
        }
        int index = className.lastIndexOf('.');
        return index < 0 ? className : className.substring(index + 1);
    }

    /**
     * Logs only applied results, and only when propeller debug mode or occlusion or debug logging
     * is on.
     */
    private static void logIfEnabled(int sourceId, @Nullable ResourceLocation sound, Result result) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        boolean enabled = DiagnosticRuntimeOverrides.propellerDebugMode()
                || config != null && (config.debugLogging.get() || config.occlusionLogging.get());
        if (!enabled || !result.applied()) {
            return;
        }
        Loggers.log("SPRA PROPELLER_LARGE_OCCLUSION source={} sound={} decision={} samples={} openSamples={} minorHits={} solidHits={} solidBlockedSamples={} basisFallback={} fullSolidBlocked={} centerWeight={} innerRadiusFactor={} outerRadiusFactor={} radius={} largeEmitter={} occlusions={} transmissions={} diskOcclusion={} effectiveOcclusion={} rawOcclusion={} cached={}",
                sourceId,
                sound,
                result.decisionKind(),
                result.samples(),
                result.openSampleCount(),
                result.minorOccluderHitCount(),
                result.solidOccluderHitCount(),
                result.solidBlockedSampleCount(),
                result.basisFallback(),
                result.fullSolidBlocked(),
                result.centerWeight(),
                result.innerRadiusFactor(),
                result.outerRadiusFactor(),
                result.radius(),
                result.largeEmitter(),
                Arrays.toString(result.occlusions()),
                Arrays.toString(result.transmissions()),
                result.diskOcclusion(),
                result.effectiveOcclusion(),
                result.rawOcclusion(),
                result.cached());
    }

    /**
     * With an empty span it becomes a step at the end value; otherwise it is the cubic t²(3 - 2t)
     * of the clamped position.
     */
    private static double smoothstep(double start, double end, double value) {
        if (end <= start) {
            return value >= end ? 1.0 : 0.0;
        }
        double t = Mth.clamp((value - start) / (end - start), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * The alpha is clamped, so the result never leaves the two end values.
     */
    private static double lerp(double start, double end, double alpha) {
        return start + (end - start) * Mth.clamp(alpha, 0.0, 1.0);
    }

    /**
     * Locale.ROOT keeps the decimal point a dot in every locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static String formatVec(Vec3 vec3) {
        return "(" + format(vec3.x) + "," + format(vec3.y) + "," + format(vec3.z) + ")";
    }

    /**
     * Gives only an occlusion value for a world point.
     */
    @FunctionalInterface
    public interface Sampler {
        double sample(Vec3 point);
    }

    /**
     * Gives a full sample result for a world point, including hits and boundary data.
     */
    @FunctionalInterface
    public interface DetailedSampler {
        SampleResult sample(Vec3 point);
    }

    /**
     * Outcome of one sample ray. Its thin-shell fields and blocker hits feed the diagnostics and
     * blocker totals in aggregateDirectSamples.
     */
    public record SampleResult(double occlusion,
                               double rawOcclusion,
                               int minorOccluderHits,
                               int solidOccluderHits,
                               double minorDiscount,
                               boolean open,
                               boolean solidBlocked,
                               List<String> obstructionBlocks,
                               int blockVoxelsCrossed,
                               int materialRegionsCrossed,
                               int boundaryEntries,
                               int boundaryExits,
                               double effectiveThickness,
                               double attenuationBeforeThinShellCorrection,
                               double attenuationAfterThinShellCorrection,
                               List<String> thinShellMaterials,
                               List<BlockerHit> blockerHits) {
        /**
         * Without thin-shell data, attenuation before and after correction default to the raw and
         * the final occlusion.
         */
        public SampleResult(double occlusion, double rawOcclusion, int minorOccluderHits,
                            int solidOccluderHits, double minorDiscount, boolean open,
                            boolean solidBlocked) {
            this(occlusion, rawOcclusion, minorOccluderHits, solidOccluderHits, minorDiscount,
                    open, solidBlocked, List.of(), 0, 0, 0, 0, 0.0,
                    rawOcclusion, occlusion, List.of(), List.of());
        }

        public SampleResult(double occlusion, double rawOcclusion, int minorOccluderHits,
                            int solidOccluderHits, double minorDiscount, boolean open,
                            boolean solidBlocked, List<String> obstructionBlocks) {
            this(occlusion, rawOcclusion, minorOccluderHits, solidOccluderHits, minorDiscount,
                    open, solidBlocked, obstructionBlocks, 0, 0, 0, 0, 0.0,
                    rawOcclusion, occlusion, List.of(), List.of());
        }

        public SampleResult(double occlusion, double rawOcclusion, int minorOccluderHits,
                            int solidOccluderHits, double minorDiscount, boolean open,
                            boolean solidBlocked, List<String> obstructionBlocks,
                            int blockVoxelsCrossed, int materialRegionsCrossed, int boundaryEntries,
                            int boundaryExits, double effectiveThickness,
                            double attenuationBeforeThinShellCorrection,
                            double attenuationAfterThinShellCorrection,
                            List<String> thinShellMaterials) {
            this(occlusion, rawOcclusion, minorOccluderHits, solidOccluderHits, minorDiscount,
                    open, solidBlocked, obstructionBlocks, blockVoxelsCrossed, materialRegionsCrossed,
                    boundaryEntries, boundaryExits, effectiveThickness,
                    attenuationBeforeThinShellCorrection, attenuationAfterThinShellCorrection,
                    thinShellMaterials, List.of());
        }

        /**
         * Lists are copied so samples share nothing mutable; List.copyOf rejects null lists, so
         * only blockerHits may be passed as null.
         */
        public SampleResult {
            obstructionBlocks = List.copyOf(obstructionBlocks);
            thinShellMaterials = List.copyOf(thinShellMaterials);
            blockerHits = blockerHits == null ? List.of() : List.copyOf(blockerHits);
        }

        /**
         * A sample counts as open only when its occlusion is at most 0.0001.
         */
        public static SampleResult raw(double occlusion) {
            double normalized = Math.max(0.0, occlusion);
            return new SampleResult(normalized, normalized, 0, 0, 0.0, normalized <= 0.0001, false,
                    List.of(), 0, 0, 0, 0, 0.0, normalized, normalized, List.of(), List.of());
        }

        /**
         * Removes the blocker hits and keeps every other field.
         */
        public SampleResult detachedForReceiver() {
            return new SampleResult(occlusion, rawOcclusion, minorOccluderHits,
                    solidOccluderHits, minorDiscount, open, solidBlocked, obstructionBlocks,
                    blockVoxelsCrossed, materialRegionsCrossed, boundaryEntries, boundaryExits,
                    effectiveThickness, attenuationBeforeThinShellCorrection,
                    attenuationAfterThinShellCorrection, thinShellMaterials, List.of());
        }
    }

    /**
     * One block crossed by a sample, with the occlusion it added.
     */
    public record BlockerHit(AcousticBlockRef ref, String materialId,
                             double occlusionContribution, @Nullable Vec3 worldHitPosition) {
        /**
         * A null material becomes "unknown" and a negative contribution becomes zero.
         */
        public BlockerHit {
            materialId = materialId == null ? "unknown" : materialId;
            occlusionContribution = Math.max(0.0, occlusionContribution);
        }

        public BlockerHit(AcousticBlockRef ref, String materialId, double occlusionContribution) {
            this(ref, materialId, occlusionContribution, null);
        }
    }

    /**
     * Thin-shell figures summed over the samples that crossed any boundary, with up to eight
     * material names.
     */
    public record ThinShellDiagnostics(
            int sampledRays,
            int blockVoxelsCrossed,
            int materialRegionsCrossed,
            int boundaryEntries,
            int boundaryExits,
            double effectiveThickness,
            double attenuationBeforeCorrection,
            double attenuationAfterCorrection,
            List<String> materials
    ) {
        public ThinShellDiagnostics {
            materials = List.copyOf(materials);
        }

        /**
         * All figures zero and no materials.
         */
        public static ThinShellDiagnostics none() {
            return new ThinShellDiagnostics(0, 0, 0, 0, 0, 0.0, 0.0, 0.0, List.of());
        }
    }

    /**
     * Cutoff and gain after a stage, with that stage's near-field and boost details and the result
     * it produced.
     */
    public record DirectSound(float directCutoff,
                              float directGain,
                              double nearFieldGainFloor,
                              double nearFieldCutoffFloor,
                              double sourceGainBoost,
                              boolean nearFieldApplied,
                              boolean sourceGainBoostApplied,
                              Result result) {
    }

    /**
     * Outcome of one disk evaluation, carried through route, near-field, floor and smoothing
     * stages by copy-on-change methods. Every with method builds a new instance and leaves this
     * one unchanged.
     */
    public record Result(double effectiveOcclusion,
                         double rawOcclusion,
                         double diskOcclusion,
                         double transmission,
                         double[] occlusions,
                         double[] transmissions,
                         double radius,
                         boolean largeEmitter,
                         double centerWeight,
                         double innerRadiusFactor,
                         double outerRadiusFactor,
                         int outerSamples,
                         int innerSamples,
                         int samples,
                         int openSampleCount,
                         int minorOccluderHitCount,
                         int solidOccluderHitCount,
                         int solidBlockedSampleCount,
                         ThinShellDiagnostics thinShellDiagnostics,
                         double nearFieldGainFloor,
                         double nearFieldCutoffFloor,
                         double sourceGainBoost,
                         double smoothingAlpha,
                         boolean nearFieldApplied,
                         boolean sourceGainBoostApplied,
                         String decisionKind,
                         boolean applied,
                         boolean cached,
                         boolean basisFallback,
                         boolean fullSolidBlocked,
                         boolean trimmed,
                         boolean smoothingApplied,
                         boolean reservedA,
                         boolean reservedB,
                         List<MultipathRouteSearch.DirectBlocker> directBlockers,
                         PropellerObstructedPath.RouteResult route) {
        // Arrays are cloned here and again on access, so no two instances share mutable arrays. A
        // null route becomes a not-evaluated one from this transmission.
        public Result {
            occlusions = occlusions == null ? new double[0] : occlusions.clone();
            transmissions = transmissions == null ? new double[0] : transmissions.clone();
            thinShellDiagnostics = thinShellDiagnostics == null
                    ? ThinShellDiagnostics.none() : thinShellDiagnostics;
            directBlockers = directBlockers == null ? List.of() : List.copyOf(directBlockers);
            route = route == null
                    ? PropellerObstructedPath.RouteResult.notEvaluated(transmission, openSampleCount)
                    : route;
        }

        // Large is derived from the radius alone (at least 5.5), with no direct blockers.
        public Result(double effectiveOcclusion,
                      double rawOcclusion,
                      double diskOcclusion,
                      double transmission,
                      double[] occlusions,
                      double[] transmissions,
                      double radius,
                      double centerWeight,
                      double innerRadiusFactor,
                      double outerRadiusFactor,
                      int outerSamples,
                      int innerSamples,
                      int samples,
                      int openSampleCount,
                      int minorOccluderHitCount,
                      int solidOccluderHitCount,
                      int solidBlockedSampleCount,
                      ThinShellDiagnostics thinShellDiagnostics,
                      double nearFieldGainFloor,
                      double nearFieldCutoffFloor,
                      double sourceGainBoost,
                      double smoothingAlpha,
                      boolean nearFieldApplied,
                      boolean sourceGainBoostApplied,
                      String decisionKind,
                      boolean applied,
                      boolean cached,
                      boolean basisFallback,
                      boolean fullSolidBlocked,
                      boolean trimmed,
                      boolean smoothingApplied,
                      boolean reservedA,
                      boolean reservedB,
                      PropellerObstructedPath.RouteResult route) {
            this(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission, occlusions,
                    transmissions, radius, radius >= LARGE_RADIUS_THRESHOLD, centerWeight,
                    innerRadiusFactor, outerRadiusFactor, outerSamples, innerSamples, samples,
                    openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor,
                    nearFieldCutoffFloor, sourceGainBoost, smoothingAlpha, nearFieldApplied,
                    sourceGainBoostApplied, decisionKind, applied, cached, basisFallback,
                    fullSolidBlocked, trimmed, smoothingApplied, reservedA, reservedB, List.of(),
                    route);
        }

        // Large is derived from the radius alone, as in the constructor above.
        public Result(double effectiveOcclusion,
                      double rawOcclusion,
                      double diskOcclusion,
                      double transmission,
                      double[] occlusions,
                      double[] transmissions,
                      double radius,
                      double centerWeight,
                      double innerRadiusFactor,
                      double outerRadiusFactor,
                      int outerSamples,
                      int innerSamples,
                      int samples,
                      int openSampleCount,
                      int minorOccluderHitCount,
                      int solidOccluderHitCount,
                      int solidBlockedSampleCount,
                      ThinShellDiagnostics thinShellDiagnostics,
                      double nearFieldGainFloor,
                      double nearFieldCutoffFloor,
                      double sourceGainBoost,
                      double smoothingAlpha,
                      boolean nearFieldApplied,
                      boolean sourceGainBoostApplied,
                      String decisionKind,
                      boolean applied,
                      boolean cached,
                      boolean basisFallback,
                      boolean fullSolidBlocked,
                      boolean trimmed,
                      boolean smoothingApplied,
                      boolean reservedA,
                      boolean reservedB,
                      List<MultipathRouteSearch.DirectBlocker> directBlockers,
                      PropellerObstructedPath.RouteResult route) {
            this(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission, occlusions,
                    transmissions, radius, radius >= LARGE_RADIUS_THRESHOLD, centerWeight,
                    innerRadiusFactor, outerRadiusFactor, outerSamples, innerSamples, samples,
                    openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor,
                    nearFieldCutoffFloor, sourceGainBoost, smoothingAlpha, nearFieldApplied,
                    sourceGainBoostApplied, decisionKind, applied, cached, basisFallback,
                    fullSolidBlocked, trimmed, smoothingApplied, reservedA, reservedB,
                    directBlockers, route);
        }

        // Pass-through result: applied is false, there is one sample, and transmission is
        // exp(-occlusion), independent of any absorption coefficient.
        static Result identity(double centerOcclusion) {
            double normalized = Math.max(0.0, centerOcclusion);
            double tx = Math.exp(-normalized);
            return new Result(normalized, normalized, normalized, tx, new double[] { normalized },
                    new double[] { tx }, 0.0, false, 0.0,
                    DEFAULT_INNER_RADIUS_FACTOR, DEFAULT_OUTER_RADIUS_FACTOR, 0, 0, 1,
                    normalized <= 0.0001 ? 1 : 0, 0, 0, 0, ThinShellDiagnostics.none(),
                    0.0, 0.0, 1.0,
                    0.0, false, false, "identity", false, false, false, false, false, false,
                    false, false, List.of(),
                    PropellerObstructedPath.RouteResult.notEvaluated(
                            tx, normalized <= 0.0001 ? 1 : 0));
        }

        Result withCached(boolean cached) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission,
                    occlusions, transmissions, radius, largeEmitter, centerWeight,
                    innerRadiusFactor, outerRadiusFactor, outerSamples, innerSamples, samples,
                    openSampleCount,
                    minorOccluderHitCount, solidOccluderHitCount, solidBlockedSampleCount,
                    thinShellDiagnostics, nearFieldGainFloor, nearFieldCutoffFloor,
                    sourceGainBoost, smoothingAlpha, nearFieldApplied, sourceGainBoostApplied,
                    decisionKind, applied, cached, basisFallback, fullSolidBlocked, trimmed,
                    smoothingApplied, reservedA, reservedB, directBlockers, route);
        }

        // The detached sentinel is reported as null, so callers see no route.
        @Nullable
        public PropellerObstructedPath.RouteResult route() {
            return route == DETACHED_ROUTE ? null : route;
        }

        Result withDirectBlockers(List<MultipathRouteSearch.DirectBlocker> blockers) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission,
                    occlusions, transmissions, radius, largeEmitter, centerWeight,
                    innerRadiusFactor, outerRadiusFactor, outerSamples, innerSamples, samples,
                    openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor,
                    nearFieldCutoffFloor, sourceGainBoost, smoothingAlpha, nearFieldApplied,
                    sourceGainBoostApplied, decisionKind, applied, cached, basisFallback,
                    fullSolidBlocked, trimmed, smoothingApplied, reservedA, reservedB,
                    blockers, route);
        }

        // Leaves every other field as is.
        Result withoutDirectBlockers() {
            return withDirectBlockers(List.of());
        }

        // Drops blockers and replaces the route with the given one.
        Result detachedForGroupSnapshot(PropellerObstructedPath.RouteResult detachedRoute) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission,
                    occlusions, transmissions, radius, largeEmitter, centerWeight,
                    innerRadiusFactor, outerRadiusFactor, outerSamples, innerSamples, samples,
                    openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor,
                    nearFieldCutoffFloor, sourceGainBoost, smoothingAlpha, nearFieldApplied,
                    sourceGainBoostApplied, decisionKind, applied, cached, basisFallback,
                    fullSolidBlocked, trimmed, smoothingApplied, reservedA, reservedB,
                    List.of(), detachedRoute);
        }

        // The applied argument sets nearFieldApplied while the result's own applied flag is kept;
        // reservedA records whether presence was above zero.
        Result withNearField(double gainFloor, double cutoffFloor, double sourceGainBoost,
                             double presence, boolean applied, boolean boostApplied) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission,
                    occlusions, transmissions, radius, largeEmitter, centerWeight,
                    innerRadiusFactor, outerRadiusFactor, outerSamples, innerSamples, samples,
                    openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, gainFloor,
                    cutoffFloor, sourceGainBoost, smoothingAlpha, applied,
                    boostApplied, decisionKind, this.applied, cached, basisFallback,
                    fullSolidBlocked, trimmed, smoothingApplied, presence > 0.0, reservedB,
                    directBlockers, route);
        }

        // Stores the alpha and flag; reservedB records whether the change limit was above zero.
        Result withSmoothing(double alpha, double maxChange, boolean smoothingApplied) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission,
                    occlusions, transmissions, radius, largeEmitter, centerWeight,
                    innerRadiusFactor, outerRadiusFactor, outerSamples, innerSamples, samples,
                    openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor,
                    nearFieldCutoffFloor, sourceGainBoost, alpha, nearFieldApplied,
                    sourceGainBoostApplied, decisionKind, applied, cached, basisFallback,
                    fullSolidBlocked, trimmed, smoothingApplied, reservedA, maxChange > 0.0,
                    directBlockers, route);
        }

        Result withRoute(PropellerObstructedPath.RouteResult value) {
            return withRoute(effectiveOcclusion, transmission, value);
        }

        // An evaluated route replaces the decision label with its route class name in lower case;
        // otherwise the label is kept.
        Result withRoute(double newEffectiveOcclusion,
                         double newTransmission,
                         PropellerObstructedPath.RouteResult value) {
            String routeDecision = value != null && value.evaluated()
                    ? value.routeClass().name().toLowerCase(Locale.ROOT) : decisionKind;
            return new Result(newEffectiveOcclusion, rawOcclusion, diskOcclusion,
                    newTransmission, occlusions, transmissions, radius, largeEmitter,
                    centerWeight, innerRadiusFactor, outerRadiusFactor, outerSamples,
                    innerSamples, samples, openSampleCount, minorOccluderHitCount,
                    solidOccluderHitCount, solidBlockedSampleCount, thinShellDiagnostics,
                    nearFieldGainFloor, nearFieldCutoffFloor, sourceGainBoost,
                    smoothingAlpha, nearFieldApplied, sourceGainBoostApplied, routeDecision,
                    applied, cached, basisFallback, fullSolidBlocked, trimmed,
                    smoothingApplied, reservedA, reservedB, directBlockers, value);
        }

        // Same value as rawOcclusion.
        public double centerOcclusion() {
            return rawOcclusion;
        }

        public double[] occlusions() {
            return occlusions.clone();
        }

        public double[] transmissions() {
            return transmissions.clone();
        }

        public int ringSamples() {
            return outerSamples + innerSamples;
        }
    }

    /**
     * Flat view of one tracked source for display. Missing cache or smoothed-state values appear
     * as Long.MIN_VALUE or NaN.
     */
    public record DiagnosticSnapshot(
            int sourceId,
            @Nullable ResourceLocation sound,
            @Nullable SoundSource category,
            @Nullable String soundInstanceClassName,
            Vec3 center,
            Vec3 axis,
            double radius,
            boolean large,
            boolean basisFallback,
            double rpm,
            String identityFields,
            boolean hasCachedResult,
            long cachedGameTime,
            @Nullable Result result,
            boolean hasDirectState,
            long directGameTime,
            @Nullable Vec3 directSourcePos,
            @Nullable Vec3 directListenerPos,
            float directCutoffBefore,
            float directGainBefore,
            float directCutoffAfter,
            float directGainAfter,
            double directEffectiveOcclusion,
            double distanceToListener
    ) {
        /**
         * Gives the smoothed value, not the raw input.
         */
        public float directCutoff() {
            return directCutoffAfter;
        }

        public float directGain() {
            return directGainAfter;
        }
    }

    /**
     * Emitter geometry and space ownership captured for one source. The two space ids can differ:
     * observed is what was seen, the other is what the identity tracker settled on.
     */
    private record Metadata(
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 center,
            Vec3 axis,
            double radius,
            boolean large,
            boolean basisFallback,
            double rpm,
            String observedAcousticSpaceId,
            String acousticSpaceId,
            String acousticSpaceObservationAuthority,
            String sourceSpaceAuthorityReason,
            boolean sourceSpaceDowngradeSuppressed,
            int sourceSpaceTransferConfirmationCount,
            int sourceSpaceTransferConfirmationsRequired,
            long physicalOwnerToken,
            @Nullable Vec3 worldTangent,
            @Nullable PropellerEmitterObservation.LocalFrame localFrame
    ) {
        /**
         * Observed and effective space are the same; the observation label depends on whether the
         * space is "root".
         */
        private Metadata(
                SoundPhysicsSoundPolicy.SoundContext context,
                Vec3 center,
                Vec3 axis,
                double radius,
                boolean large,
                boolean basisFallback,
                double rpm,
                String acousticSpaceId,
                long physicalOwnerToken
        ) {
            this(context, center, axis, radius, large, basisFallback, rpm,
                    acousticSpaceId, acousticSpaceId,
                    "root".equals(acousticSpaceId)
                            ? "direct_root_observation"
                            : "authoritative_non_root_observation",
                    "direct_metadata", false, 0, 2,
                    physicalOwnerToken, null, null);
        }

        /**
         * Metadata applies to another context only if the other sound is a known propeller loop.
         * Differing sound ids are allowed only when both are known loops, so small and large can
         * match. Categories must agree when both are set. Class names must agree unless one is
         * missing or both contexts are aeronautics propellers.
         */
        boolean matches(SoundPhysicsSoundPolicy.SoundContext other) {
            if (!PropellerLargeEmitterOcclusion.isKnownAeronauticsPropellerLoop(other.soundId())) {
                return false;
            }
            if (context.soundId() != null
                    && other.soundId() != null
                    && !context.soundId().equals(other.soundId())
                    && (!PropellerLargeEmitterOcclusion.isKnownAeronauticsPropellerLoop(context.soundId())
                    || !PropellerLargeEmitterOcclusion.isKnownAeronauticsPropellerLoop(other.soundId()))) {
                return false;
            }
            if (context.category() != null && other.category() != null && context.category() != other.category()) {
                return false;
            }
            return context.soundInstanceClassName() == null
                    || other.soundInstanceClassName() == null
                    || context.soundInstanceClassName().equals(other.soundInstanceClassName())
                    || SoundPhysicsSoundPolicy.isAeronauticsPropeller(context)
                    && SoundPhysicsSoundPolicy.isAeronauticsPropeller(other);
        }

        // The local frame only stays valid while the center is unchanged.
        Metadata withCenter(Vec3 center) {
            return new Metadata(context, center, axis, radius, large, basisFallback, rpm,
                    observedAcousticSpaceId, acousticSpaceId,
                    acousticSpaceObservationAuthority, sourceSpaceAuthorityReason,
                    sourceSpaceDowngradeSuppressed,
                    sourceSpaceTransferConfirmationCount,
                    sourceSpaceTransferConfirmationsRequired,
                    physicalOwnerToken,
                    worldTangent,
                    this.center.equals(center) ? localFrame : null);
        }

        /**
         * The local frame is kept only when the effective space stays the same.
         */
        Metadata withSourceSpaceAuthority(PropellerLoopIdentity.SourceSpaceAuthority authority) {
            return new Metadata(context, center, axis, radius, large, basisFallback, rpm,
                    authority.observedSpaceId(),
                    authority.effectiveSpaceId(),
                    authority.observationAuthority(),
                    authority.reason(),
                    authority.downgradeSuppressed(),
                    authority.transferConfirmationCount(),
                    authority.transferConfirmationsRequired(),
                    physicalOwnerToken,
                    worldTangent,
                    acousticSpaceId.equals(authority.effectiveSpaceId()) ? localFrame : null);
        }
    }

    /**
     * Mutable per-source record: the generation is fixed at creation, and the other fields are
     * volatile so readers on other threads see the latest values.
     */
    private static final class SourceState {
        private final long sourceGeneration;
        private volatile Metadata metadata;
        @Nullable
        private volatile CachedResult cachedResult;
        @Nullable
        private volatile FinalResult finalResult;

        private SourceState(long sourceGeneration, Metadata metadata,
                            SoundPhysicsPerfDiagnostics.PropellerSourceStateReason reason) {
            this.sourceGeneration = sourceGeneration;
            this.metadata = metadata;
            SoundPhysicsPerfDiagnostics.recordPropellerSourceStateConstructed(reason);
        }

        long sourceGeneration() {
            return sourceGeneration;
        }

        boolean matchesCurrentGeneration(int sourceId) {
            return sourceGeneration == AudioSourceLifecycle.generationFor(sourceId);
        }

        Metadata metadata() {
            return metadata;
        }

        /**
         * Clears the final result but keeps the direct cache; its authority check decides later
         * whether the cache still applies.
         */
        void refresh(Metadata value) {
            this.metadata = value;
            this.finalResult = null;
            SoundPhysicsPerfDiagnostics.recordPropellerSourceStateRefreshed();
        }

        @Nullable
        CachedResult cachedResult() {
            // An entry from an older quality epoch reads as null.
            CachedResult value = cachedResult;
            return value != null && value.qualityEpoch() == QUALITY_EPOCH.get() ? value : null;
        }

        void cache(CachedResult result) {
            this.cachedResult = result;
        }

        @Nullable
        FinalResult finalResult() {
            // An entry from an older quality epoch reads as null.
            FinalResult value = finalResult;
            return value != null && value.qualityEpoch() == QUALITY_EPOCH.get() ? value : null;
        }

        void recordFinal(FinalResult result) {
            this.finalResult = result;
        }
    }

    /**
     * Stored cache entry with its blockers kept as space id and position, so they can be rebound.
     */
    private record CachedResult(
            DirectCacheAuthority authority,
            long gameTime, Result directVisibility,
            List<CachedDirectBlocker> directBlockers,
            long qualityEpoch
    ) {
        private CachedResult {
            authority = Objects.requireNonNull(authority, "authority");
            directVisibility = Objects.requireNonNull(directVisibility, "directVisibility");
            directBlockers = directBlockers == null ? List.of() : List.copyOf(directBlockers);
        }
    }

    /**
     * A blocker kept by acoustic space id and local block position.
     */
    private record CachedDirectBlocker(
            String acousticSpaceId,
            BlockPos localPosition,
            String materialId,
            double retainedWeight,
            double weightedLoss
    ) {
        private CachedDirectBlocker {
            acousticSpaceId = Objects.requireNonNull(acousticSpaceId, "acousticSpaceId");
            // A blank or "unknown" space id cannot be resolved again, so construction fails and
            // captureCachedResult returns null.
            if (acousticSpaceId.isBlank() || "unknown".equalsIgnoreCase(acousticSpaceId)) {
                throw new IllegalArgumentException("invalid acousticSpaceId");
            }
            // Stored immutable, since a mutable position could change after being cached.
            localPosition = Objects.requireNonNull(localPosition, "localPosition").immutable();
            materialId = materialId == null ? "unknown" : materialId;
        }
    }

    private record FinalResult(long gameTime, Result result, long qualityEpoch) {
    }

    /**
     * Last raw (before) and smoothed (after) cutoff and gain for a state key, stamped with game
     * time and epoch.
     */
    private record DirectState(
            long gameTime,
            Vec3 sourcePos,
            Vec3 listenerPos,
            float directCutoffBefore,
            float directGainBefore,
            float directCutoffAfter,
            float directGainAfter,
            double effectiveOcclusion,
            long qualityEpoch
    ) {
    }

    /**
     * Every double is held as raw bits, so the key compares bitwise.
     */
    private record UnitPatternKey(int totalSamples, int outerSamples, int innerSamples,
                                  boolean centerIncluded, long centerWeightBits,
                                  long innerRadiusFactorBits, long outerRadiusFactorBits,
                                  long phaseBits) {
    }

    /**
     * Unit-radius pattern shared through the LRU cache; its arrays are handed out without copies
     * and never written after construction.
     */
    private static final class UnitSamplePattern {
        private final UnitCoefficient[] coefficients;
        private final double[] weights;
        private final boolean centerIncluded;
        private final int outerSamples;
        private final int innerSamples;
        private final double centerWeight;
        private final double innerRadiusFactor;
        private final double outerRadiusFactor;

        private UnitSamplePattern(UnitCoefficient[] coefficients, double[] weights,
                                  boolean centerIncluded, int outerSamples, int innerSamples,
                                  double centerWeight, double innerRadiusFactor,
                                  double outerRadiusFactor) {
            this.coefficients = coefficients;
            this.weights = weights;
            this.centerIncluded = centerIncluded;
            this.outerSamples = outerSamples;
            this.innerSamples = innerSamples;
            this.centerWeight = centerWeight;
            this.innerRadiusFactor = innerRadiusFactor;
            this.outerRadiusFactor = outerRadiusFactor;
        }
    }

    /**
     * Direction on the unit circle and radius fraction of one point, or a flag marking the center.
     */
    private record UnitCoefficient(double cos, double sin, double radiusFactor, boolean center) {
        private static UnitCoefficient centerCoefficient() {
            return new UnitCoefficient(0.0, 0.0, 0.0, true);
        }
    }

    /**
     * World-space points with the cached weight array, which is shared and must not be modified.
     */
    private record SamplePattern(List<Vec3> points, double[] weights, boolean centerIncluded,
                                 int outerSamples, int innerSamples, double centerWeight,
                                 double innerRadiusFactor, double outerRadiusFactor) {
    }

    public record PrePresentationTone(float cutoff, float gain, Result result) {
    }

    /**
     * Copyable form of a pattern, with immutable lists, passed to aggregateDirectSamples.
     */
    public record DirectSamplePattern(List<Vec3> points,
                                      List<Double> weights,
                                      boolean centerIncluded,
                                      int outerSamples,
                                      int innerSamples,
                                      double centerWeight,
                                      double innerRadiusFactor,
                                      double outerRadiusFactor) {
        public DirectSamplePattern {
            points = List.copyOf(points == null ? List.of() : points);
            weights = List.copyOf(weights == null ? List.of() : weights);
        }

        static DirectSamplePattern from(SamplePattern pattern) {
            ArrayList<Double> weights = new ArrayList<>(pattern.weights().length);
            for (double weight : pattern.weights()) {
                weights.add(weight);
            }
            return new DirectSamplePattern(pattern.points(), weights, pattern.centerIncluded(),
                    pattern.outerSamples(), pattern.innerSamples(), pattern.centerWeight(),
                    pattern.innerRadiusFactor(), pattern.outerRadiusFactor());
        }

        public static DirectSamplePattern empty() {
            return new DirectSamplePattern(List.of(), List.of(), false, 0, 0, 0.0, 0.0, 0.0);
        }

        /**
         * Usable only when it has points, one weight per point, no more than 64 points, and every
         * weight finite and non-negative.
         */
        public boolean complete() {
            return !points.isEmpty()
                    && points.size() == weights.size()
                    && points.size() <= ABSOLUTE_SAMPLE_HARD_CAP
                    && weights.stream().allMatch(value -> value != null
                            && Double.isFinite(value) && value >= 0.0);
        }
    }

    /**
     * Selected points with weights normalized to sum to one.
     */
    record DiffractionSamples(List<Vec3> points, List<Double> weights) {
        DiffractionSamples {
            points = List.copyOf(points);
            weights = List.copyOf(weights);
        }
    }

    /**
     * Mean transmission plus the weight each sample kept after trimming, by original index.
     */
    private record Aggregation(double transmission, double[] retainedWeights) {
    }

    /**
     * Running totals of retained weight and loss for one block across all samples.
     */
    private static final class BlockerAccumulator {
        private final AcousticBlockRef ref;
        private final String materialId;
        private double retainedWeight;
        private double weightedLoss;

        private BlockerAccumulator(AcousticBlockRef ref, String materialId) {
            this.ref = ref;
            this.materialId = materialId;
        }

        private void add(double weight, double loss) {
            retainedWeight += Math.max(0.0, weight);
            weightedLoss += Math.max(0.0, loss);
        }
    }

    /**
     * A transmission with its weight and original index, so sorting keeps track of which sample it
     * was.
     */
    private record WeightedTransmission(int index, double transmission, double weight) {
    }

    /**
     * Cache key for a direct result: a cached result is reused only when a new authority equals
     * the stored one in every component and is complete.
     */
    public record DirectCacheAuthority(
            int cacheOwnerSourceId,
            long cacheOwnerGeneration,
            DirectPhysicalGroupAuthority physicalGroup,
            AcousticDomainKey acousticDomain,
            DirectSceneAuthority scene,
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseRequired,
            DirectGeometryBucket sourceGeometry,
            DirectGeometryBucket listenerGeometry,
            boolean sourceUnderwater,
            boolean listenerUnderwater,
            DirectEmitterAuthority emitter,
            DirectSamplePatternAuthority samplePattern,
            DirectInputAuthority input,
            DirectSoundContextAuthority soundContext,
            long configurationGeneration
    ) {
        /**
         * Fixed sentinel objects, compared by identity.
         */
        private static final Object TEST_DOMAIN = new Object();
        private static final Object TEST_SCENE = new Object();

        public DirectCacheAuthority {
            acousticDomain = acousticDomain == null ? AcousticDomainKey.unknown() : acousticDomain;
        }

        /**
         * Complete only when the generation is positive and still live, the group has a positive
         * id and revision, this source is canonical and listed with its generation, every member
         * has a positive generation, the domain is known, the scene has a geometry identity, a
         * required relative pose is present, both geometry buckets are complete, and the config
         * generation is positive.
         */
        boolean completeFor(int expectedOwnerSourceId) {
            return cacheOwnerSourceId == expectedOwnerSourceId
                    && cacheOwnerGeneration > 0L
                    && AudioSourceLifecycle.isCurrentGeneration(cacheOwnerSourceId, cacheOwnerGeneration)
                    && physicalGroup != null
                    && physicalGroup.stableGroupId() > 0L
                    && physicalGroup.membershipRevision() > 0L
                    && physicalGroup.canonicalSourceId() == cacheOwnerSourceId
                    && physicalGroup.members().stream().allMatch(member -> member.sourceGeneration() > 0L)
                    && physicalGroup.members().stream().anyMatch(member -> member.sourceId() == cacheOwnerSourceId
                            && member.sourceGeneration() == cacheOwnerGeneration)
                    && acousticDomain.known()
                    && scene != null
                    && scene.geometryIdentity() != null
                    && (!relativePoseRequired || relativePoseSignature != Long.MIN_VALUE)
                    && sourceGeometry != null && sourceGeometry.complete()
                    && listenerGeometry != null && listenerGeometry.complete()
                    && emitter != null
                    && samplePattern != null
                    && input != null
                    && soundContext != null
                    && configurationGeneration > 0L;
        }

        /**
         * Reports the first differing component in a fixed order. Both tuning changes and config
         * reloads report CONFIGURATION. KEY_CHANGED is returned when none of the checked
         * components differ.
         */
        SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason firstDifference(DirectCacheAuthority previous) {
            if (previous == null) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.COLD;
            }
            if (cacheOwnerSourceId != previous.cacheOwnerSourceId
                    || cacheOwnerGeneration != previous.cacheOwnerGeneration) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SOURCE_GENERATION;
            }
            if (!physicalGroup.sameIdentity(previous.physicalGroup)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.GROUP_IDENTITY;
            }
            if (!physicalGroup.sameMembership(previous.physicalGroup)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.GROUP_MEMBERSHIP;
            }
            if (!Objects.equals(acousticDomain, previous.acousticDomain)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.ACOUSTIC_DOMAIN;
            }
            if (!Objects.equals(scene, previous.scene)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SCENE_IDENTITY;
            }
            if (sceneTopologyVersion != previous.sceneTopologyVersion) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.TOPOLOGY;
            }
            if (scenePoseVersion != previous.scenePoseVersion) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.POSE;
            }
            if (relativePoseSignature != previous.relativePoseSignature
                    || relativePoseRequired != previous.relativePoseRequired) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.RELATIVE_POSE;
            }
            if (!Objects.equals(sourceGeometry, previous.sourceGeometry)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SOURCE_GEOMETRY;
            }
            if (!Objects.equals(listenerGeometry, previous.listenerGeometry)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.LISTENER_GEOMETRY;
            }
            if (sourceUnderwater != previous.sourceUnderwater
                    || listenerUnderwater != previous.listenerUnderwater) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.UNDERWATER_CONTEXT;
            }
            if (!Objects.equals(emitter, previous.emitter)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.EMITTER_GEOMETRY;
            }
            if (!Objects.equals(samplePattern, previous.samplePattern)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SAMPLE_PATTERN;
            }
            if (input.centerOcclusionBits() != previous.input.centerOcclusionBits()) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.CENTER_OCCLUSION;
            }
            if (input.absorptionBits() != previous.input.absorptionBits()) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.ABSORPTION;
            }
            if (!input.sameTuning(previous.input)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.CONFIGURATION;
            }
            if (!Objects.equals(soundContext, previous.soundContext)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SOUND_CONTEXT;
            }
            if (configurationGeneration != previous.configurationGeneration) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.CONFIGURATION;
            }
            return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.KEY_CHANGED;
        }
    }

    /**
     * Group identity plus sorted membership, as stored in the cache key.
     */
    public record DirectPhysicalGroupAuthority(
            long stableGroupId,
            long membershipRevision,
            int canonicalSourceId,
            PropellerLoopIdentity.LoopKind canonicalLoopKind,
            @Nullable ResourceLocation canonicalSound,
            long physicalOwnerToken,
            String acousticSpaceId,
            List<DirectMemberAuthority> members
    ) {
        public DirectPhysicalGroupAuthority {
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            members = members == null ? List.of() : List.copyOf(members);
        }

        /**
         * Compares identity fields only; revision and members are left to sameMembership.
         */
        boolean sameIdentity(@Nullable DirectPhysicalGroupAuthority other) {
            return other != null
                    && stableGroupId == other.stableGroupId
                    && canonicalSourceId == other.canonicalSourceId
                    && canonicalLoopKind == other.canonicalLoopKind
                    && Objects.equals(canonicalSound, other.canonicalSound)
                    && physicalOwnerToken == other.physicalOwnerToken
                    && Objects.equals(acousticSpaceId, other.acousticSpaceId);
        }

        /**
         * Matches only when the revision and the member list are both equal.
         */
        boolean sameMembership(@Nullable DirectPhysicalGroupAuthority other) {
            return other != null
                    && membershipRevision == other.membershipRevision
                    && Objects.equals(members, other.members);
        }
    }

    /**
     * One member source with its generation and sound.
     */
    public record DirectMemberAuthority(
            int sourceId,
            long sourceGeneration,
            PropellerLoopIdentity.LoopKind loopKind,
            @Nullable ResourceLocation sound
    ) {
    }

    /**
     * Scene identity part of the cache key; null labels become "unknown".
     */
    public record DirectSceneAuthority(
            @Nullable Object geometryIdentity,
            String sceneType,
            boolean sublevelAware,
            boolean providerFallback,
            String fallbackReason
    ) {
        public DirectSceneAuthority {
            sceneType = sceneType == null ? "unknown" : sceneType;
            fallbackReason = fallbackReason == null ? "unknown" : fallbackReason;
        }
    }

    /**
     * Block positions in world and local coordinates, and the owning space, of one endpoint.
     */
    public record DirectGeometryBucket(
            BlockPos worldBlock,
            BlockPos localBlock,
            String acousticSpaceId
    ) {
        public DirectGeometryBucket {
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
        }

        public static DirectGeometryBucket of(Vec3 worldPosition, AcousticBlockRef blockRef) {
            return new DirectGeometryBucket(BlockPos.containing(worldPosition),
                    blockRef.pos(), blockRef.space().acousticId());
        }

        /**
         * In the root space, world and local blocks are the same.
         */
        static DirectGeometryBucket root(Vec3 worldPosition) {
            BlockPos block = BlockPos.containing(worldPosition);
            return new DirectGeometryBucket(block, block, "root");
        }

        /**
         * Rejects a blank or "unknown" space, which completeFor requires to be known.
         */
        boolean complete() {
            return worldBlock != null
                    && localBlock != null
                    && acousticSpaceId != null
                    && !acousticSpaceId.isBlank()
                    && !"unknown".equals(acousticSpaceId);
        }
    }

    /**
     * Emitter geometry part of the cache key, with axis and radius as raw bits.
     */
    public record DirectEmitterAuthority(
            long axisXBits,
            long axisYBits,
            long axisZBits,
            long radiusBits,
            boolean largeEmitter,
            boolean basisFallback,
            @Nullable Vec3 worldTangent
    ) {
        /**
         * No world tangent.
         */
        public DirectEmitterAuthority(long axisXBits, long axisYBits, long axisZBits,
                                      long radiusBits, boolean largeEmitter,
                                      boolean basisFallback) {
            this(axisXBits, axisYBits, axisZBits, radiusBits, largeEmitter, basisFallback, null);
        }
    }

    /**
     * Pattern part of the cache key, with factors and phase as raw bits.
     */
    public record DirectSamplePatternAuthority(
            int samples,
            long centerWeightBits,
            long innerRadiusFactorBits,
            long outerRadiusFactorBits,
            long angularPhaseBits
    ) {
    }

    /**
     * Per-evaluation inputs and tuning values, as raw bits.
     */
    public record DirectInputAuthority(
            long centerOcclusionBits,
            long absorptionBits,
            long trimWorstFractionBits,
            long openSampleOcclusionBits,
            long solidSampleFractionBits
    ) {
        /**
         * Compares only tuning; center occlusion and absorption are checked separately by
         * firstDifference.
         */
        boolean sameTuning(DirectInputAuthority other) {
            return other != null
                    && trimWorstFractionBits == other.trimWorstFractionBits
                    && openSampleOcclusionBits == other.openSampleOcclusionBits
                    && solidSampleFractionBits == other.solidSampleFractionBits;
        }
    }

    /**
     * Sound context part of the cache key.
     */
    public record DirectSoundContextAuthority(
            @Nullable ResourceLocation sound,
            @Nullable SoundSource category,
            @Nullable String className,
            boolean relative,
            boolean noAttenuation,
            boolean streaming,
            boolean startEvent,
            boolean tickable,
            SoundPhysicsSoundPolicy.AcousticEfxOwnership acousticEfxOwnership
    ) {
    }

    /**
     * Two unit vectors spanning the disk plane.
     */
    private record Basis(Vec3 u, Vec3 v) {
    }
}
