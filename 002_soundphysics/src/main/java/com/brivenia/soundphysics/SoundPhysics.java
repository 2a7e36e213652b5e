package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.acoustic.DynamicAcousticUpdateContext;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.ReverbParams;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraAcousticEvaluationCapture;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.longrange.LargeEmitterAcousticCapabilities;
import com.brivenia.soundphysics.longrange.LongRangeEmitterClassifier;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeFarFieldResult;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterResolver;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterView;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSourceRegistry;
import com.brivenia.soundphysics.longrange.NativeTrainBodySourceRegistry;
import com.brivenia.soundphysics.longrange.StationaryWhistleMath;
import com.brivenia.soundphysics.longrange.TrainAcousticCadence;
import com.brivenia.soundphysics.longrange.TrainAcousticCadenceRuntime;
import com.brivenia.soundphysics.longrange.TrainAudioDiagnostics;
import com.brivenia.soundphysics.longrange.TrainBodyAcousticDescriptor;
import com.brivenia.soundphysics.longrange.TrainBodyAcoustics;
import com.brivenia.soundphysics.longrange.TrainBodyControlEpoch;
import com.brivenia.soundphysics.longrange.TrainBodyFarField;
import com.brivenia.soundphysics.longrange.TrainSteamChuffMath;
import com.brivenia.soundphysics.longrange.propagation.ListenerOpenAirExposure;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureEvidence;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureRecovery;
import com.brivenia.soundphysics.longrange.propagation.TrainSourceExposure;
import com.brivenia.soundphysics.longrange.whistle.TrainWhistleMath;
import com.brivenia.soundphysics.multipath.EarlyReflectionEmission;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.multipath.ManagedRouteTimingResolver;
import com.brivenia.soundphysics.multipath.TerminalReflectionPlan;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerExteriorReceiverVoicing;
import com.brivenia.soundphysics.propeller.PropellerGroupAcousticCadence;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerGroupTransportControl;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;
import com.brivenia.soundphysics.propeller.PropellerObstructedPath;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;
import com.brivenia.soundphysics.integration.dh.DistantHorizonsAudioBridge;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterOcclusion;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterPortalTransport;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterSnapshot;
import com.brivenia.soundphysics.utils.SoundRateManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

/**
 * The acoustic path of every ordinary sound. When a channel starts, the hook hands its OpenAL
 * source here: the blocks between sound and listener give the direct gain and cutoff, rays traced
 * from the sound through the room give the four reverb lane sends (and the early reflection), air
 * and water filter both, and the result is written to the source through EfxResourceManager.
 * The class also owns the EFX lifetime of the audio context and answers the renderer's calls
 * about the ordinary environment of a source.
 */
public final class SoundPhysics {
    private static final int LANES = AcousticCore.LANES;
    /**
     * HISTORY keeps the last 256 applied environments; record() drops the oldest beyond that.
     */
    private static final int HISTORY_LIMIT = 256;
    /** The air absorption factor while the listener is submerged: water takes the highs fast. */
    private static final float UNDERWATER_AIR_ABSORPTION = 5.0F;
    /** How far the occlusion samples sit from the sound's centre, per unit of occlusion_variation. */
    private static final double VARIATION_OFFSET = 0.5;
    private static final AcousticEnvironmentSmoother SMOOTHER = new AcousticEnvironmentSmoother();
    /**
     * One entry per OpenAL source id; the generation inside tells a reused id from its earlier
     * sound.
     */
    private static final Map<Integer, Applied> APPLIED = new ConcurrentHashMap<>();
    private static final Map<Integer, EarlyFallback> EARLY_FALLBACKS = new ConcurrentHashMap<>();
    private static final Deque<AppliedEnvironmentSnapshot> HISTORY = new ArrayDeque<>();
    /**
     * Incremented on every successful ordinary write, so a basis the renderer captured goes stale
     * on the next write.
     */
    private static final AtomicLong REVISIONS = new AtomicLong();
    /**
     * These counters and reasons change only under the class lock (initEFX, destroyEFX) and are
     * read under it in audioSnapshot.
     */
    private static int efxInitCount;
    private static int efxDestroyCount;
    private static String efxLastInitReason = "none";
    private static String efxLastDestroyReason = "none";
    private static long sharedDirectFilterWrites;
    /**
     * Starts at MIN_VALUE so the first admitted start resets the counter whatever the game time.
     */
    private static long startTick = Long.MIN_VALUE;
    private static int startsThisTick;
    /** The playing managed train sounds by source (with their generation) and this tick's observations of them. */
    private static final Map<Integer, Map.Entry<Long, SoundInstance>> PLAYING_TRAINS = new ConcurrentHashMap<>();
    /**
     * A plain HashMap: it is only touched inside the synchronized observeTrains.
     */
    private static final Map<Integer, ManagedLongRangeSourceRegistry.ObservationResult> TRAIN_OBSERVATIONS = new HashMap<>();
    private static long trainObservationTick = Long.MIN_VALUE;

    private SoundPhysics() {
    }

    /**
     * The environment of one source: four reverb lane send gains and cutoffs, the direct path's
     * cutoff (high-frequency gain) and gain, and the air absorption factor.
     */
    public record EnvironmentParameters(
            float sendGain0, float sendGain1, float sendGain2, float sendGain3,
            float sendCutoff0, float sendCutoff1, float sendCutoff2, float sendCutoff3,
            float directCutoff, float directGain, float airAbsorption) {

        static EnvironmentParameters of(float[] gains, float[] cutoffs, float directCutoff, float directGain,
                                        float airAbsorption) {
            // The arrays need at least four entries; entries past the fourth are ignored.
            return new EnvironmentParameters(gains[0], gains[1], gains[2], gains[3],
                    cutoffs[0], cutoffs[1], cutoffs[2], cutoffs[3], directCutoff, directGain, airAbsorption);
        }

        /**
         * A fresh array on every call, so callers may change it without touching the record.
         */
        float[] sendGains() {
            return new float[]{sendGain0, sendGain1, sendGain2, sendGain3};
        }

        float[] sendCutoffs() {
            return new float[]{sendCutoff0, sendCutoff1, sendCutoff2, sendCutoff3};
        }

        EfxResourceManager.EnvironmentValues values(boolean earlyReflection) {
            // The ordinary path always writes a plain lowpass with low-frequency gain 1; the early
            // reflection flag is passed separately.
            return new EfxResourceManager.EnvironmentValues(sendGains(), sendCutoffs(), directGain, directCutoff,
                    airAbsorption, 1.0F, EfxResourceManager.FilterKind.LOWPASS, 1.0F, earlyReflection);
        }
    }

    /** The ordinary direct values in force when the renderer took over a source's direct path. */
    public record OrdinaryDirectBasis(long generation, long revision, float directGain, float directCutoff) {
    }

    public record AudioSnapshot(boolean efxInitialized, int efxInitCount, int efxDestroyCount,
                                String efxLastInitReason, String efxLastDestroyReason, int activeAuxSlots,
                                int maxAuxSends, int activePerSourceFilters, long perSourceFiltersCreated,
                                long perSourceFiltersDeleted, long sharedDirectFilterWrites) {
    }

    public record AppliedEnvironmentSnapshot(int sourceId, @Nullable String soundId, @Nullable String category,
                                             double x, double y, double z, long gameTime, String applicationKind,
                                             float directCutoff, float directGain, float airAbsorption,
                                             float[] sendGains, float[] sendCutoffs) {
        /**
         * Copies on the way out; the arrays held inside are never handed out.
         */
        public float[] sendGains() {
            return sendGains.clone();
        }

        public float[] sendCutoffs() {
            return sendCutoffs.clone();
        }
    }

    /** One occlusion sample between an exterior point and the receiver. */
    public record ReceiverOcclusionSample(PropellerLargeEmitterOcclusion.SampleResult result, int rayCasts,
                                          boolean authoritative) {
    }

    public record ReceiverCenterOcclusion(double occlusion, boolean authoritative) {
    }

    private record Applied(long generation, long revision, @Nullable SoundSource category,
                           @Nullable ResourceLocation sound, Vec3 position, EnvironmentParameters environment,
                           @Nullable EarlyReflection early) {
    }

    /**
     * The share of a parent's early reflection that a renderer auxiliary plays itself; the rest
     * stays on the parent's ordinary sends as the fallback.
     */
    private record EarlyFallback(long generation, String routeId, double auxiliaryLevel, boolean pending) {
    }

    private record Occlusion(double value, int rayCasts, boolean authoritative) {
    }

    // ---------------------------------------------------------------------------------------------
    // The audio context

    /** The library opened a context: record it and set up the EFX slots and effects in it. */
    public static synchronized boolean initEFX(String reason) {
        // The context is recorded even when the EFX setup then fails.
        OpenAlContextLifecycle.Snapshot context = OpenAlContextLifecycle.openCurrentContext(reason, null);
        boolean ready = EfxResourceManager.instance().setup(context, ReverbParams.current());
        // Only a successful setup counts as an init; a failure keeps the previous reason.
        if (ready) {
            efxInitCount++;
            efxLastInitReason = reason;
        } else {
            Loggers.warn("EFX setup failed for {} ({})", reason, context.reason());
        }
        return ready;
    }

    /** The library is about to close its context: release every EFX object while it still exists. */
    public static synchronized void destroyEFX(String reason) {
        // The EFX objects are released before the per-source state is forgotten, so nothing still
        // names objects that are gone.
        EfxResourceManager.instance().teardownOrderly(OpenAlContextLifecycle.epoch(), reason);
        efxDestroyCount++;
        efxLastDestroyReason = reason;
        clearSourceState();
    }

    /** The context is gone: everything that named its objects is forgotten without native calls. */
    public static synchronized void onAudioContextLost(String reason) {
        // The manager forgets its objects without calling OpenAL, since the context they lived in
        // no longer exists.
        EfxResourceManager.instance().invalidateWithoutNativeCalls(reason);
        AudioSourceRecovery.onAudioContextLost(reason);
        clearSourceState();
    }

    /**
     * Clears everything that names a source or its EFX state: applied environments, early shares,
     * smoothing and deduplicated results.
     */
    private static void clearSourceState() {
        APPLIED.clear();
        EARLY_FALLBACKS.clear();
        SMOOTHER.clear();
        SoundProcessingDeduper.clear();
    }

    public static void onSourceDestroyed(int sourceId, long sourceGeneration) {
        Applied applied = APPLIED.get(sourceId);
        // A generation of 0 or less removes whatever the id holds; otherwise an entry of a newer
        // sound reusing the id stays.
        if (applied != null && (sourceGeneration <= 0L || applied.generation == sourceGeneration)) {
            // Removes only the entry read above, so an apply that replaced it meanwhile survives.
            APPLIED.remove(sourceId, applied);
        }
        EARLY_FALLBACKS.computeIfPresent(sourceId, (id, fallback) ->
                sourceGeneration <= 0L || fallback.generation == sourceGeneration ? null : fallback);
        // Smoothing is cleared for the id whatever the generation.
        SMOOTHER.clearSource(sourceId);
        EfxResourceManager.instance().releaseOrdinary(sourceId, sourceGeneration, true);
    }

    // ---------------------------------------------------------------------------------------------
    // The per-sound entry

    /**
     * The channel hook's entry: the source of a channel was just started for the sound the start
     * identity names. Evaluates the sound's surroundings and applies them to the source; returns
     * what was applied, or null when the sound was left as it is.
     */
    @Nullable
    public static EnvironmentParameters onPlaySound(int sourceId, long sourceGeneration,
                                                    SoundStartOwnership.Resolution start) {
        SoundPhysicsSoundPolicy.SoundContext context = start.identity().context();
        SoundInstance sound = start.identity().originalSoundInstance();
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.ON_PLAY_SOUND);
        SoundPhysicsTrace.count(start.path() == SoundStartOwnership.ResolutionPath.CHANNEL_BOUND
                ? SoundPhysicsTrace.Counter.ROUTE_SOURCE_MIXIN : SoundPhysicsTrace.Counter.ROUTE_SOUND_ENGINE_FALLBACK);
        SpraFlightRecorderHooks.sourceStarted(sourceId, sourceGeneration, context.soundId(), context.category(),
                context.soundInstanceClassName(), sound == null ? null : new Vec3(sound.getX(), sound.getY(), sound.getZ()),
                sound);
        // A start without a bound identity takes the compatibility fallback; with the pre-play
        // fallback off it is left as it is. The recorder's capture keeps the fallback either way.
        String fallback = start.path() == SoundStartOwnership.ResolutionPath.GLOBAL_FALLBACK ? "global_fallback" : null;
        // Only global fallback starts reach this check; channel-bound starts always go on to
        // process.
        if (fallback != null && !SoundPhysicsMod.CONFIG.soundPhysicsPreplayFallbackEnabled.get()) {
            // The position comes from the OpenAL source, since the capture needs one and the
            // instance may be absent.
            Vec3 position = sourcePosition(sourceId, listenerPosition());
            var capture = SpraFlightRecorderHooks.beginEvaluation(sourceId, sourceGeneration, context.soundId(),
                    context.category(), context, false, position.x, position.y, position.z);
            if (capture != null) capture.fallback(fallback, false, false);
            SpraFlightRecorderHooks.finishEvaluation(capture);
            // A skipped fallback start still leaves a recorder entry.
            return skipped();
        }
        return process(sourceId, sourceGeneration, context, sound, start.identity(), fallback);
    }

    /**
     * The sound engine hook's entry for a playing tickable sound on its update cadence: the same
     * evaluation as a start, smoothed from what the source already has. Without the moving
     * cadence a moving sound is evaluated when a moving contraption near it asks for it.
     */
    @Nullable
    public static EnvironmentParameters onSoundUpdate(int sourceId, long sourceGeneration,
                                                      SoundPhysicsSoundPolicy.SoundContext context,
                                                      @Nullable SoundInstance sound) {
        Minecraft client = Minecraft.getInstance();
        var cadence = EffectiveQualityPolicy.current().cadence();
        // Only sounds without their own cadence, outside RECORDS and with the moving cadence off
        // can be turned away here, and then only when no dynamic acoustic update is due or there
        // is no instance or level. Records and own-cadence sounds always go on.
        if (!ownCadence(context) && context.category() != SoundSource.RECORDS && !cadence.moving()
                && (sound == null || client.level == null || !AcousticScenes.dynamicAcousticUpdateDue(client,
                new DynamicAcousticUpdateContext(sound, new AcousticSceneContext(sourceId,
                        new Vec3(sound.getX(), sound.getY(), sound.getZ()), listenerPosition(), context.category(),
                        context.soundId()), client.level.getGameTime(), cadence.soundInterval())))) {
            // Returns without counting a skip, unlike the refusals inside process.
            return null;
        }
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.ROUTE_MOVING_UPDATE);
        return process(sourceId, sourceGeneration, context, sound, null, null);
    }

    /**
     * Whether a playing sound is due for an update this tick: records and moving sounds have their
     * own cadence; managed train sounds, propeller and thruster loops are offered every tick and
     * keep their own cadence; without the moving cadence a moving sound is offered every tick for
     * the moving contraptions' updates.
     */
    public static boolean updateDue(SoundPhysicsSoundPolicy.SoundContext context, long tick) {
        // Own-cadence sounds are always offered; process decides whether they are evaluated.
        if (ownCadence(context)) return true;
        var cadence = EffectiveQualityPolicy.current().cadence();
        int interval = context.category() == SoundSource.RECORDS ? cadence.recordInterval()
                : cadence.moving() ? cadence.soundInterval() : 0;
        // With an interval, due on its multiples: interval 4 gives ticks 0, 4, 8. Without one
        // every non-record is due and a record never is.
        return interval > 0 ? tick % interval == 0 : context.category() != SoundSource.RECORDS;
    }

    /** Managed train sounds, propeller loops and managed thruster loops keep a cadence of their own. */
    private static boolean ownCadence(SoundPhysicsSoundPolicy.SoundContext context) {
        // && binds tighter than ||, so the thruster config check applies only to thruster loops.
        return trainCadenced(context.managedEmitterFamily()) || nativeTrainBody(context)
                || SoundPhysicsSoundPolicy.isKnownPropeller(context)
                || SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(context) && CreatePropulsionThrusterAudio.eligibleByConfig();
    }

    @Nullable
    private static EnvironmentParameters process(int sourceId, long sourceGeneration,
                                                 SoundPhysicsSoundPolicy.SoundContext context,
                                                 @Nullable SoundInstance sound,
                                                 @Nullable SoundStartOwnership.StartIdentity start,
                                                 @Nullable String fallback) {
        // Taken before any check so processElapsed covers the whole call.
        long started = System.nanoTime();
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.PROCESS_SOUND);
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        boolean propeller = SoundPhysicsSoundPolicy.isKnownPropeller(context);
        boolean record = context.category() == SoundSource.RECORDS;
        if (propeller) {
            count(SoundPhysicsPolicyDiagnostics.Counter.PROPELLER_SEEN);
            count(context.startEvent() ? SoundPhysicsPolicyDiagnostics.Counter.PROPELLER_START_EVENTS
                    : SoundPhysicsPolicyDiagnostics.Counter.PROPELLER_MOVING_UPDATES);
        }
        if (record) {
            count(SoundPhysicsPolicyDiagnostics.Counter.RECORDS_SEEN);
            if (context.startEvent()) count(SoundPhysicsPolicyDiagnostics.Counter.RECORDS_START_EVENTS);
            if (context.streaming()) count(SoundPhysicsPolicyDiagnostics.Counter.RECORDS_STREAMING_EVENTS);
            RecordDiagnostics.seen(sourceId, context, sound);
        }
        // The policy runs before the liveness checks; a refusal returns null counted as
        // PROCESS_DISABLED, not as a skip.
        SoundPhysicsSoundPolicy.Decision decision = SoundPhysicsSoundPolicy.decide(context, config);
        if (start != null) SoundPhysicsPolicyDiagnostics.recordRecentSound(start, decision.reason());
        if (!decision.process()) {
            SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.PROCESS_DISABLED);
            return null;
        }
        Minecraft client = Minecraft.getInstance();
        // Needs a level, a positive source id and the caller's generation still current on that
        // id.
        if (client.level == null || sourceId <= 0
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, sourceGeneration)) return skipped();
        // The rate limit applies only to starts; updates of a playing sound pass.
        if (context.startEvent() && context.soundId() != null
                && !SoundRateManager.allowProcessing(client.level, context.soundId())) return skipped();
        long tick = client.level.getGameTime();
        // Counts every start that reaches here in the game tick: with a limit of 8 the ninth start
        // of a tick is skipped.
        if (context.startEvent() && !admitStart(tick, config.soundPhysicsMaxSoundStartsPerTick.get())) return skipped();
        // A playing propeller loop is evaluated only on its group's turn; its start always passes.
        if (propeller && !context.startEvent() && !propellerGroupDue(sourceId, sourceGeneration, tick)) return skipped();
        // Recovery admission comes last, after every cheaper refusal.
        if (!AudioSourceRecovery.admit(sourceId, context.soundId(), context.category())) return skipped();

        Vec3 listener = listenerPosition();
        // The instance names the physical place; the source may already be presented elsewhere.
        Vec3 position = sound != null && !context.relative()
                ? new Vec3(sound.getX(), sound.getY(), sound.getZ()) : sourcePosition(sourceId, listener);
        // Large emitters carry their own range, written to the source before it plays and kept
        // on each update: a thruster binds to its source at the start and is observed afterwards,
        // evaluated when its observation falls due on its cadence.
        boolean thruster = sound != null && SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(context);
        // Runs for every propeller call, before the proxy's metadata is bound or observed.
        if (propeller) PropellerLongRangeAudio.update(sourceId, sourceGeneration, sound, context);
        // A propagated propeller proxy carries the metadata of its projection: bound to its source
        // before it plays and observed while it plays, as a managed train sound is.
        if (propeller && sound instanceof ManagedLongRangeSound proxy && proxy.spra$managedEmitterMetadata() != null) {
            // Starts are bound before the source plays; updates only observe.
            if (context.startEvent()) ManagedLongRangeSourceRegistry.bindBeforeSourceStart(sourceId, sourceGeneration,
                    proxy.spra$managedEmitterMetadata(), tick);
            else ManagedLongRangeSourceRegistry.observe(sourceId, proxy.spra$managedEmitterMetadata(), tick);
        }
        if (thruster) {
            var view = CreatePropulsionThrusterAudio.resolveView(sound, SoundInstanceResolver.resolve(sound));
            if (!context.startEvent()) {
                var observed = CreatePropulsionThrusterAudio.observeSource(sourceId, sourceGeneration, view, listener, tick);
                // Only an available observation that is not due skips; an unavailable one goes on
                // to evaluation.
                if (observed.available() && !observed.acousticDue()) return skipped();
            } else if (CreatePropulsionThrusterAudio.bindBeforeSourceStart(sourceId, sourceGeneration, view, tick)) {
                // The attenuation is written only when the binding succeeded.
                CreatePropulsionThrusterAudio.applyAttenuationBeforePlay(sourceId, sourceGeneration);
            }
        }
        // A managed train sound (body, whistles, chuff, stop) is bound to its source with its
        // metadata before it plays; while it plays it is observed with the other playing train
        // sounds, and evaluated on the cadence its family and distance give.
        ManagedLongRangeEmitterMetadata train = trainMetadata(sound);
        if (train != null) {
            // Recorded on every call, start included, so the next tick's sweep in observeTrains
            // observes this source too.
            PLAYING_TRAINS.put(sourceId, Map.entry(sourceGeneration, sound));
            // A start is bound below rather than observed.
            ManagedLongRangeSourceRegistry.ObservationResult observation = context.startEvent() ? null
                    : observeTrains(sourceId, train, tick);
            if (context.startEvent()) ManagedLongRangeSourceRegistry.bindBeforeSourceStart(sourceId, sourceGeneration, train, tick);
            // Distance to the nearest point of the emitter's geometry, not to the sound's
            // position.
            double distance = train.geometry().closestPoint(listener).distanceTo(listener);
            if (!trainCadenceDue(sound, train.key(), TrainAcousticCadence.managed(train.family(), distance,
                    EffectiveQualityPolicy.current().cadence().soundInterval(), TrainAcousticCadence.DEFAULT_GLOBAL_INTERVAL),
                    observation == null || observation.forceImmediateEvaluation(), tick)) {
                return skipped();
            }
        }
        // Create's own train loops carry no metadata: a native train body keeps the body cadence.
        if (train == null && sound != null && nativeTrainBody(context)) {
            if (context.startEvent()) {
                TrainAudioDiagnostics.classified(context.soundId(), context.underlyingSoundInstanceClassName());
            }
            // Source id and generation form the phase identity, so each native body keeps its own
            // stable phase.
            if (!trainCadenceDue(sound, List.of(sourceId, sourceGeneration), TrainAcousticCadence.nativeBody(
                    position.distanceTo(listener), EffectiveQualityPolicy.current().cadence().soundInterval(),
                    TrainAcousticCadence.DEFAULT_GLOBAL_INTERVAL), context.startEvent(), tick)) {
                return skipped();
            }
            TrainAudioDiagnostics.reevaluated(sourceId, context.soundId(), tick);
        }
        double maxDistance = config.maxSoundProcessingDistance.get();
        // A train's limit may be replaced by its registry's; propellers and thrusters can only
        // extend the configured one.
        if (train != null) maxDistance = ManagedLongRangeSourceRegistry.effectiveProcessingDistance(sourceId, maxDistance);
        if (propeller) maxDistance = Math.max(maxDistance, PropellerLongRangeAudio.processingDistanceFor(sourceId, context));
        if (thruster && CreatePropulsionThrusterAudio.snapshotForSource(sourceId) instanceof CreatePropulsionThrusterSnapshot range) {
            maxDistance = Math.max(maxDistance, range.smoothedRange());
        }
        if (position.distanceTo(listener) > maxDistance) {
            // Out of range: a thruster's routes end, and a moving contraption stops tracking the sound.
            if (thruster) CreatePropulsionThrusterAudio.onAcousticRangeExit(sourceId, sourceGeneration);
            if (sound != null) AcousticScenes.forgetDynamicSound(sound);
            return untouched(sourceId, sourceGeneration, context, position, "beyond_processing_distance");
        }

        // Deduplication is tried only for starts, and only when the policy finds the sound
        // eligible.
        boolean dedupe = context.startEvent() && config.soundPhysicsImpactBurstDedupeEnabled.get()
                && SoundPhysicsSoundPolicy.impactBurstDedupeEligible(context, config);
        EnvironmentParameters reused = dedupe ? SoundProcessingDeduper.reusable(context.soundId(), position, tick,
                config.soundPhysicsImpactBurstDedupeRadius.get(), config.soundPhysicsImpactBurstDedupeTicks.get()) : null;
        if (reused != null) {
            SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.ROUTE_DUPLICATE_SKIPS);
            // A reused result is applied without an early reflection, without selecting a scene
            // and without tracing.
            return apply(sourceId, sourceGeneration, context, position, tick, reused, null, "deduplicated");
        }

        EffectiveQualityPolicy quality = EffectiveQualityPolicy.current();
        AcousticScenes.SceneSelection selection = AcousticScenes.selectScene(client,
                new AcousticSceneContext(sourceId, position, listener, context.category(), context.soundId(), quality));
        AcousticScene scene = selection.scene();
        SoundPhysicsTrace.count(scene == null ? SoundPhysicsTrace.Counter.SCENE_NULL
                : scene.sceneInfo().type().startsWith("sable") ? SoundPhysicsTrace.Counter.SCENE_SABLE
                : SoundPhysicsTrace.Counter.SCENE_ROOT);
        if (scene == null) return untouched(sourceId, sourceGeneration, context, position, selection.unavailableReason());
        // A thruster groups with the thrusters of its acoustic space.
        if (thruster && scene.blockAt(position) instanceof AcousticBlockRef block) {
            CreatePropulsionThrusterAudio.observeAcousticSpace(sourceId, sourceGeneration, block.space().acousticId());
        }
        // One identity per source generation, used for the work budget and the early reflection
        // casts.
        Object identity = List.of("ordinary", sourceId, sourceGeneration);
        // Read before the evaluation; publish below is handed this earlier revision.
        long presentationRevision = ReflectedParentPresentation.revision();
        // The tick's budget begins before this emission claims its share; endEmission in the
        // finally ends it on every exit, thrown or not.
        ReflectionWorkBudget.beginTick(tick, scene.acousticDomainKey(), quality);
        ReflectionWorkBudget.emission(identity, quality);
        SpraAcousticEvaluationCapture capture = null;
        try {
            // A playing loop is observed by the engine's tick before any sibling is evaluated (the
            // most recently observed loop is its group's canonical one); a start is observed here.
            if (propeller && context.startEvent()) {
                PropellerLargeEmitterOcclusion.updateSource(quality, sourceId, sourceGeneration, sound, context);
            }
            // The recorder's capture of this evaluation; the ray casts on this thread attach to it.
            capture = SpraFlightRecorderHooks.beginEvaluation(sourceId, sourceGeneration, context.soundId(),
                    context.category(), context, false, position.x, position.y, position.z);
            if (capture != null) {
                capture.listener(listener, position.distanceTo(listener));
                capture.scene(scene.sceneInfo());
            }
            Evaluated evaluated;
            EnvironmentParameters applied;
            EnvironmentParameters submitted;
            try {
                long evaluating = System.nanoTime();
                evaluated = evaluateEnvironment(scene, position, listener, context, quality, config, identity,
                        sourceId, tick);
                if (capture != null) {
                    capture.evaluationElapsed(System.nanoTime() - evaluating);
                    capture.intendedProxyPosition(evaluated.presented);
                }
                // Smoothing starts from what the source already has; the configured time is in
                // milliseconds.
                EnvironmentParameters smoothed = SMOOTHER.smooth(sourceId, sourceGeneration, evaluated.environment,
                        context.category(), context.soundId(), config.directFilterSmoothingTimeMs.get().intValue(),
                        System.nanoTime(), context.startEvent());
                applied = apply(sourceId, sourceGeneration, context, position, tick, smoothed,
                        evaluated.early, context.startEvent() ? "ordinary" : "update");
                // What was submitted to the source, or what was meant to be when the submission failed.
                submitted = applied != null ? applied : smoothed;
                if (capture != null) capture.finalEnvironment(position, submitted.directCutoff(), submitted.directGain(),
                        submitted.sendGain0(), submitted.sendGain1(), submitted.sendGain2(), submitted.sendGain3(),
                        submitted.sendCutoff0(), submitted.sendCutoff1(), submitted.sendCutoff2(),
                        submitted.sendCutoff3(), submitted.airAbsorption(), evaluated.far.gainMultiplier(),
                        evaluated.far.cutoffMultiplier(),
                        evaluated.transport != null ? evaluated.transport.distantTerrainGainMultiplier() : 1.0F,
                        evaluated.transport != null ? evaluated.transport.distantTerrainCutoffMultiplier() : 1.0F,
                        evaluated.transport != null ? evaluated.transport.distantTerrainStrength() : 0.0, applied != null);
                if (capture != null && fallback != null) capture.fallback(fallback, applied != null, applied == null);
            } catch (RuntimeException failure) {
                // A failure is recorded in the capture and rethrown; the finally still ends the
                // emission and closes the capture.
                if (capture != null && fallback != null) capture.fallback(fallback, false, true);
                if (capture != null) capture.failed(failure);
                throw failure;
            }
            // Counters and record diagnostics count only environments that reached the source.
            if (applied != null) {
                count(SoundPhysicsPolicyDiagnostics.Counter.ENVIRONMENT_PROCESSED_NORMALLY);
                if (propeller) count(SoundPhysicsPolicyDiagnostics.Counter.PROPELLER_PROCESSED_ACOUSTIC);
                if (record) {
                    count(SoundPhysicsPolicyDiagnostics.Counter.RECORDS_PROCESSED_ACOUSTIC);
                    RecordDiagnostics.processed(sourceId, applied);
                }
            }
            // Only a successful apply is offered for reuse, with the values actually written.
            if (applied != null && dedupe) {
                SoundProcessingDeduper.record(sourceId, context.soundId(), position, tick, applied);
            }
            // Propeller rendering needs both a successful apply and a propeller occlusion;
            // thrusters fall to the branch below.
            if (applied != null && evaluated.propellerOcclusion != null) {
                PropellerLargeEmitterOcclusion.confirmFinalDirect(quality, sourceId, position, listener, tick,
                        evaluated.propellerOcclusion, applied.directGain(), applied.directCutoff());
                PropellerLoopIdentity.Snapshot group = PropellerLoopIdentity.snapshotFor(sourceId);
                // With a transport control its plan is presented; otherwise the raw route result
                // is allocated from the applied direct gain.
                if (evaluated.transport != null && group.groupable()) {
                    // The group's transport control presents its routes: its render plan, at its
                    // presentation epoch, each route later by its excess length where the source's
                    // propagation times them; a route that cannot be timed is not presented at once.
                    if (capture != null) {
                        var plan = evaluated.transport.renderPlan();
                        capture.multipathPlan(plan, 1.0F);
                        capture.multipathTransportScalars(evaluated.transport.farFieldGainMultiplier(),
                                evaluated.transport.distantTerrainGainMultiplier(), plan.downstreamCommonScalar());
                        capture.perceptualMonitor(plan.monitorMode(), new SpraAcousticEvaluationCapture.EnvironmentValues(
                                applied.directGain(), applied.directCutoff(), applied.airAbsorption(), applied.sendGains(),
                                applied.sendCutoffs()), new SpraAcousticEvaluationCapture.EnvironmentValues(
                                applied.directGain() * plan.monitorMode().directScalar(), applied.directCutoff(),
                                applied.airAbsorption(), applied.sendGains(), applied.sendCutoffs()), List.of());
                    }
                    var timing = ManagedRouteTimingResolver.resolve(sourceId, sourceGeneration,
                            ManagedLongRangeSourceRegistry.metadata(sourceId), evaluated.transport.renderPlan(),
                            config.acousticSpeedOfSound.get(), config.acousticPropagationEnabled.get());
                    // When timing blocks the immediate route, the renderer is not updated this
                    // time.
                    if (!timing.blocksImmediateRoute()) MultipathAudioRenderer.update(sourceId, sourceGeneration,
                            PropellerObstructedPath.multipathGroupId(group), evaluated.transport.renderPlan(), position,
                            listener, applied.airAbsorption(), 1.0F, applied.sendGains(), applied.sendCutoffs(), null,
                            timing.timingPlan(), evaluated.transport.groupPresentation(), context.category(),
                            context.soundId());
                } else if (evaluated.route != null && evaluated.route.evaluated() && group.groupable()) {
                    var plan = PropellerObstructedPath.allocate(evaluated.route, applied.directGain());
                    if (capture != null) capture.multipathPlan(plan, 1.0F);
                    MultipathAudioRenderer.update(sourceId, sourceGeneration, PropellerObstructedPath.multipathGroupId(group),
                            plan, position, listener,
                            applied.airAbsorption(), applied.sendGains(), applied.sendCutoffs(), context.category(),
                            context.soundId());
                }
            } else if (applied != null && evaluated.route != null && evaluated.route.evaluated()) {
                // A thruster's routes through the openings are rendered as a propeller's are, in its route group.
                var plan = PropellerObstructedPath.allocate(evaluated.route, applied.directGain());
                if (capture != null) capture.multipathPlan(plan, 1.0F);
                MultipathAudioRenderer.update(sourceId, sourceGeneration,
                        evaluated.route.engineEvaluation().eligibility().groupId(), plan, position, listener,
                        applied.airAbsorption(), applied.sendGains(), applied.sendCutoffs(), context.category(),
                        context.soundId());
            }
            // The renderer's early-reflection auxiliary takes the source's single ordinary reflection
            // from here, with the ordinary direct values kept for restoring; without one it retires.
            if (applied != null) {
                // A propeller group's members take the plan its publisher measured for the epoch; a
                // train segment's sources the plan its primary source measured for the shared field.
                var epoch = evaluated.propellerGroup;
                Map<Integer, Long> members = new LinkedHashMap<>();
                if (epoch != null) epoch.members().forEach(member -> members.put(member.sourceId(), member.sourceGeneration()));
                var segment = ManagedLongRangeSourceRegistry.trainDescriptor(sourceId);
                TerminalReflectionPlan terminal = null;
                // Shared terminal plans are sought only with early reflections enabled in the
                // quality policy.
                if (evaluated.early != null && quality.earlyReflections()) {
                    if (epoch != null) {
                        terminal = PropellerGroupControlEpoch.acquireTerminalReflections(epoch, sourceId,
                                () -> EnvironmentalEarlyReflections.evaluatePlan(quality, scene, listener, tick,
                                        evaluated.early, List.of(), epoch.epochId(), members));
                    } else if (segment != null) {
                        terminal = EnvironmentalEarlyReflections.managedTerminal(
                                ManagedLongRangeSourceRegistry.reflectionGroup(sourceId),
                                ManagedLongRangeSourceRegistry.reflectionMembers(sourceId), sourceId, scene, position,
                                listener, tick, segment.primary(), () -> EnvironmentalEarlyReflections.evaluatePlan(
                                        quality, scene, listener, tick, evaluated.early, List.of(), 0L,
                                        ManagedLongRangeSourceRegistry.reflectionMembers(sourceId)));
                    }
                }
                // No early reflection, or reflections disabled, gives none; a shared terminal
                // plan's emissions come next; else this source evaluates its own.
                List<EarlyReflectionEmission> early = evaluated.early == null || !quality.earlyReflections() ? List.of()
                        : terminal != null ? terminal.emissions()
                        : EnvironmentalEarlyReflections.evaluate(quality, scene, listener, tick, evaluated.early, List.of());
                // Only the first emission reaches the renderer's auxiliary.
                if (early.isEmpty()) {
                    MultipathAudioRenderer.retireOrdinaryReflection(sourceId, sourceGeneration, "ordinary_reflection_absent");
                } else {
                    // The direct values are remembered before the reflection update so the
                    // renderer can restore them.
                    MultipathAudioRenderer.rememberOrdinaryLegacyDirect(sourceId, sourceGeneration, applied.directGain(),
                            applied.directCutoff(), context.category(), context.soundId());
                    MultipathAudioRenderer.updateOrdinaryReflection(quality, sourceId, sourceGeneration,
                            early.getFirst(), position, listener, applied.airAbsorption(), context.category(),
                            context.soundId());
                }
            }
            // The source is heard from where its reflections lead; the physical place is kept so
            // the presentation can be reset.
            if (applied != null && evaluated.presented != null && !context.relative()
                    && ReflectedParentPresentation.publish(sourceId,
                    sourceGeneration, presentationRevision, position, evaluated.presented)) {
                Vec3 presented = ReflectedParentPresentation.position(sourceId, sourceGeneration, position);
                boolean written = setSoundPos(sourceId, presented, context.category(), context.soundId());
                if (capture != null) capture.primaryOpenAlPosition(presented, written);
            }
            SpraFlightRecorderHooks.primaryPresentation(capture, sourceId, submitted, applied != null);
            return applied;
        } finally {
            // Runs on every exit, including exceptions, so an emission never stays open.
            ReflectionWorkBudget.endEmission();
            if (capture != null) capture.processElapsed(System.nanoTime() - started);
            SpraFlightRecorderHooks.finishEvaluation(capture);
        }
    }

    /** A playing propeller loop is evaluated with its ship's siblings, on its group's tick of the sound cadence. */
    private static boolean propellerGroupDue(int sourceId, long sourceGeneration, long tick) {
        int interval = EffectiveQualityPolicy.current().cadence().soundInterval();
        // An interval of 0 means a playing propeller loop is never due; the last argument says
        // whether this tick is a multiple of the interval.
        return interval > 0 && PropellerGroupAcousticCadence.due(tick, interval,
                PropellerLoopIdentity.cadenceGroupId(sourceId, sourceGeneration), tick % interval == 0);
    }

    private static void count(SoundPhysicsPolicyDiagnostics.Counter counter) {
        SoundPhysicsPolicyDiagnostics.count(counter);
    }

    /** The sound's evaluation is left out this time. */
    @Nullable
    private static EnvironmentParameters skipped() {
        // Counts every skip; null tells the caller to leave the source as it is.
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.EVALUATION_SKIPS);
        return null;
    }

    /** The sound is left as it is, and a recording that asks for evaluations keeps why. */
    @Nullable
    private static EnvironmentParameters untouched(int sourceId, long generation,
                                                   SoundPhysicsSoundPolicy.SoundContext context, Vec3 position,
                                                   String reason) {
        var capture = SpraFlightRecorderHooks.beginEvaluation(sourceId, generation, context.soundId(),
                context.category(), context, false, position.x, position.y, position.z);
        if (capture != null) capture.noTouch(reason, "process");
        SpraFlightRecorderHooks.finishEvaluation(capture);
        return skipped();
    }

    private static synchronized boolean admitStart(long tick, int limit) {
        // Per game tick: the first start of a new tick resets the count.
        if (tick != startTick) {
            startTick = tick;
            startsThisTick = 0;
        }
        // Rejected starts count too; a limit of 0 or less refuses every start.
        return ++startsThisTick <= limit;
    }

    /** The metadata of a managed train sound (its own, or an installed sidecar's), else null. */
    @Nullable
    private static ManagedLongRangeEmitterMetadata trainMetadata(@Nullable SoundInstance sound) {
        ManagedLongRangeEmitterView view = sound == null ? null
                : ManagedLongRangeEmitterResolver.resolve(sound, SoundInstanceResolver.resolve(sound));
        // Only families named TRAIN_... count; other managed emitters give null.
        return view != null && view.metadata() != null && isTrain(view.metadata().family()) ? view.metadata() : null;
    }

    /**
     * Every playing managed train sound is observed once a tick, before the first of them is
     * evaluated: the loops of a segment then agree on its capsule and share one reflection field.
     * Each takes its own observation of the tick; one observed again in the tick is observed anew.
     */
    private static synchronized ManagedLongRangeSourceRegistry.ObservationResult observeTrains(int sourceId,
            ManagedLongRangeEmitterMetadata train, long tick) {
        // The first call of a tick drops sources whose generation is no longer current and
        // observes every remaining train once.
        if (tick != trainObservationTick) {
            trainObservationTick = tick;
            TRAIN_OBSERVATIONS.clear();
            PLAYING_TRAINS.entrySet().removeIf(playing ->
                    !AudioSourceLifecycle.isCurrentGeneration(playing.getKey(), playing.getValue().getKey()));
            PLAYING_TRAINS.forEach((id, playing) -> {
                // A source whose metadata can no longer be resolved stays listed but is not
                // observed.
                if (trainMetadata(playing.getValue()) instanceof ManagedLongRangeEmitterMetadata metadata) {
                    TRAIN_OBSERVATIONS.put(id, ManagedLongRangeSourceRegistry.observe(id, metadata, tick));
                }
            });
        }
        // Taken out of the map, so a second call for the same source in the tick observes anew:
        // with trains 5 and 7 playing, 5's call observes both, 7's takes the stored result, and a
        // second call from 5 observes again.
        ManagedLongRangeSourceRegistry.ObservationResult observed = TRAIN_OBSERVATIONS.remove(sourceId);
        return observed != null ? observed : ManagedLongRangeSourceRegistry.observe(sourceId, train, tick);
    }

    private static boolean isTrain(@Nullable LongRangeEmitterFamily family) {
        // Train families are recognised by the enum constant's name prefix; a constant named
        // otherwise drops out.
        return family != null && family.name().startsWith("TRAIN_");
    }

    /** The train families with a cadence of their own (the stationary whistle keeps the ordinary one). */
    private static boolean trainCadenced(@Nullable LongRangeEmitterFamily family) {
        // The probe's distance and intervals do not matter; a null decision means the family has
        // no cadence of its own.
        return family != null && TrainAcousticCadence.managed(family, 0.0, 1, 1) != null;
    }

    /** Create's own train loop (create:train, train2, train3 from a Create sound instance). */
    private static boolean nativeTrainBody(SoundPhysicsSoundPolicy.SoundContext context) {
        return context.managedEmitterFamily() == null && LongRangeEmitterClassifier.classify(context.soundId(),
                context.underlyingSoundInstanceClassName(), null) == LongRangeEmitterFamily.TRAIN_BODY;
    }

    /**
     * Whether a train sound is evaluated now: when forced (a start or a fresh observation), on a
     * change of cadence tier, else when its cadence falls due (never again for a stop transient).
     */
    private static boolean trainCadenceDue(SoundInstance sound, Object identity,
                                           @Nullable TrainAcousticCadence.Decision decision, boolean forced,
                                           long tick) {
        // Without a decision every call is due.
        if (decision == null) return true;
        // Recorded before the due check so a tier change is noticed even on a forced call.
        boolean changed = TrainAcousticCadenceRuntime.record(sound, decision, tick);
        // The phase derives from the identity alone, so a source keeps the same phase across
        // calls.
        long phase = TrainAcousticCadence.stablePhase(identity);
        boolean due = forced || changed || TrainAcousticCadence.due(tick, phase, decision);
        if (decision.kind() == TrainAcousticCadence.Kind.NATIVE_BODY) {
            TrainAudioDiagnostics.cadence(String.valueOf(identity), decision, phase, due, changed, tick);
        }
        return due;
    }

    private static Vec3 listenerPosition() {
        // Reads the listener from the current OpenAL context, not from the game camera.
        float[] x = new float[1], y = new float[1], z = new float[1];
        AL10.alGetListener3f(AL10.AL_POSITION, x, y, z);
        return new Vec3(x[0], y[0], z[0]);
    }

    /** A relative source's position is measured from the listener. */
    private static Vec3 sourcePosition(int sourceId, Vec3 listener) {
        float[] x = new float[1], y = new float[1], z = new float[1];
        AL10.alGetSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        Vec3 position = new Vec3(x[0], y[0], z[0]);
        // AL_SOURCE_RELATIVE sources hold offsets from the listener; adding the listener gives a
        // world position.
        return AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_RELATIVE) == AL10.AL_TRUE ? listener.add(position) : position;
    }

    record Evaluated(EnvironmentParameters environment, @Nullable EarlyReflection early,
                     @Nullable Vec3 presented, @Nullable Double propellerOcclusion,
                     @Nullable PropellerObstructedPath.RouteResult route,
                     @Nullable PropellerGroupTransportControl transport,
                     @Nullable PropellerGroupControlEpoch.ControlSnapshot propellerGroup,
                     LongRangeFarFieldResult far) {
    }

    /**
     * Occlusion between sound and listener gives the direct filter; the traced reflection field,
     * replayed into the lane arithmetic, gives the sends; the listener's water and the air give the
     * rest.
     */
    static Evaluated evaluateEnvironment(AcousticScene scene, Vec3 sound, Vec3 listener,
                                                 SoundPhysicsSoundPolicy.SoundContext context,
                                                 EffectiveQualityPolicy quality, SoundPhysicsConfig config,
                                                 Object identity, int sourceId, long tick) {
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.EVALUATE_ENVIRONMENT);
        // classify takes the listener's state first, then the sound's.
        UnderwaterAcoustics.State water = UnderwaterAcoustics.classify(underwater(scene, listener), underwater(scene, sound));
        var capture = SpraFlightRecorderHooks.evaluationCapture();
        if (capture != null) capture.underwater(water.sourceUnderwater(), water.listenerUnderwater());
        double occlusion = occlusion(scene, sound, listener, config,
                SoundPhysicsSoundPolicy.isKnownPropeller(context)).value();
        float absorption = config.blockAbsorption.get().floatValue();
        // Walls take the high frequencies of a sound far more than its body.
        float directCutoff = (float) Math.exp(-occlusion * absorption);
        // The gain uses 0.3 of the cutoff's exponent: occlusion 2 with absorption 1 gives cutoff
        // e^-2 ≈ 0.14 and gain e^-0.6 ≈ 0.55.
        float directGain = (float) Math.exp(-occlusion * absorption * 0.3);
        Double propellerOcclusion = null;
        PropellerObstructedPath.RouteResult route = null;
        PropellerGroupTransportControl transport = null;
        PropellerGroupControlEpoch.ControlSnapshot propellerGroup = null;
        TrainBodyAcousticDescriptor trainBody = null;
        TrainBodyControlEpoch.Evaluation trainShared = null;
        TrainBodyAcoustics.DirectSound trainFloor = null;
        if (SoundPhysicsSoundPolicy.isKnownPropeller(context)) {
            // A propeller is a disc, not a point: its direct path is sampled over the disc, then set
            // by its group's transport control or, without one, shaped by its near field, its
            // heavy-obstruction floor and its own smoothing.
            boolean guard = water.propellerUnderwaterGuard();
            double center = occlusion;
            // Sibling loops of one ship share one evaluation of the disc and its routes: the first
            // member to ask in a tick publishes it and the others reuse it.
            PropellerGroupControlEpoch.EpochRequest group = propellerGroupRequest(quality, scene, sourceId, tick,
                    context, sound, listener, water.listenerUnderwater(), water.sourceUnderwater());
            // The same propellerDirect serves as the group's supplier and, without a group or
            // lease snapshot, as this source's own evaluation.
            PropellerGroupControlEpoch.ControlLease lease = group == null ? null
                    : PropellerGroupControlEpoch.acquire(group, () -> propellerGroupInputs(group, quality, scene,
                    context, listener, center, absorption, propellerDirect(quality, scene, sourceId, context, sound,
                            listener, center, absorption, tick, guard, config)));
            PropellerGroupControlEpoch.ControlSnapshot shared = lease == null ? null : lease.snapshot();
            PropellerLargeEmitterOcclusion.Result disc = shared != null ? shared.directVisibility()
                    : propellerDirect(quality, scene, sourceId, context, sound, listener, center, absorption, tick,
                    guard, config);
            route = disc.route();
            propellerOcclusion = disc.effectiveOcclusion();
            propellerGroup = shared;
            // The group publishes one transport control an epoch: the blocked disc's exposure
            // recovery, allocated between the direct path and the routes, sets every member's
            // direct level and presents the routes.
            var transportLease = shared == null ? null : PropellerGroupControlEpoch.acquireTransportControl(shared,
                    () -> propellerTransportDraft(quality, shared, sourceId, listener, absorption, tick, config),
                    config.airAbsorption.get().floatValue());
            transport = transportLease == null ? null : transportLease.control();
            if (capture != null) {
                var shelter = shared == null ? null : shared.listenerShelter();
                capture.propeller(disc.applied(), disc.radius(), disc.largeEmitter(), disc.samples(),
                        disc.openSampleCount(), disc.solidBlockedSampleCount(), disc.effectiveOcclusion(),
                        disc.nearFieldApplied(), shelter == null ? null : shelter.outsideExposure(),
                        shelter == null ? null : shelter.effectiveShelter());
                if (transportLease != null) capture.multipathRouteProbationTransport(transportLease.reason(), transport);
                capture.propellerThinShell(disc.thinShellDiagnostics());
                capture.propellerDirectBlockers(disc.directBlockers());
                capture.propellerPath(route);
                if (lease != null) capture.propellerGroupControlEpoch(PropellerGroupControlEpoch.Telemetry.from(lease, group));
                if (shared != null) {
                    capture.propellerReceiverVoicing(shared.exteriorReceiverVoicing());
                    capture.propellerOpenField(shared.listenerExposure(), null);
                }
                if (transport != null) capture.propellerRecovery(transport.recoveryAllocation());
            }
            // A transport control sets the direct values outright; otherwise near field,
            // heavy-obstruction floor and smoothing apply in turn, each on the previous result.
            if (transport != null) {
                directCutoff = transport.recoveryAllocation().directCutoff();
                directGain = transport.recoveryAllocation().directGain();
            } else {
                float cutoff = (float) Math.exp(-disc.effectiveOcclusion() * absorption);
                float gain = (float) Math.exp(-disc.effectiveOcclusion() * absorption * 0.3);
                var near = PropellerLargeEmitterOcclusion.applyNearField(sourceId, context, disc, sound, listener, tick,
                        cutoff, gain, false, guard, context.category(), context.soundId());
                var floor = PropellerLargeEmitterOcclusion.applyHeavyObstructionFloor(context, disc, near.directCutoff(),
                        near.directGain(), false, guard);
                var smoothed = PropellerLargeEmitterOcclusion.smoothFinalDirect(quality, sourceId, context, disc, sound,
                        listener, tick, floor.directCutoff(), floor.directGain());
                directCutoff = smoothed.directCutoff();
                directGain = smoothed.directGain();
            }
        } else if (SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(context)
                && CreatePropulsionThrusterAudio.snapshotForSource(sourceId) instanceof CreatePropulsionThrusterSnapshot thruster) {
            // A thruster's exhaust is a sphere: its shell is sampled toward the listener; a blocked
            // thruster is also heard through the openings the route search finds.
            CreatePropulsionThrusterOcclusion.Result sampled = CreatePropulsionThrusterOcclusion.evaluate(
                    new LongRangeEmitterGeometry.Sphere(thruster.projectedWorldPosition(), thruster.width() * 0.5),
                    listener, absorption, point -> occlusion(scene, point, listener, config, false).value());
            ManagedLongRangeEmitterMetadata metadata = ManagedLongRangeSourceRegistry.metadata(sourceId);
            var authority = CreatePropulsionThrusterAudio.routeAuthority(sourceId, metadata);
            var exposure = PropellerOutsideExposure.sampleExposure(quality, scene, listener, tick);
            route = CreatePropulsionThrusterPortalTransport.evaluate(quality, context, authority, sampled, scene,
                    thruster.projectedWorldPosition(), listener, absorption, tick, exposure,
                    water.propellerUnderwaterGuard(), (from, to) -> PropellerLargeEmitterOcclusion.SampleResult.raw(
                            occlusion(scene, from, to, config, false).value()));
            // What the recording keeps: the route facts carry the thruster to the openings; the
            // listener's exposure is sampled; no exposure recovery and no shared group evaluation.
            if (capture != null) capture.thrusterPropagation(metadata, new LargeEmitterAcousticCapabilities(
                    authority != null, true, false, authority != null, false,
                    authority != null ? "route_authority" : "route_authority_unavailable"), authority, exposure, route,
                    null, null, config.multipathEnergyCap.get());
            // The direct values use the shell's equivalent occlusion in place of the centre's.
            double shell = sampled.equivalentOcclusion();
            directCutoff = (float) Math.exp(-shell * absorption);
            directGain = (float) Math.exp(-shell * absorption * 0.3);
        } else if (ManagedLongRangeSourceRegistry.trainDescriptor(sourceId) instanceof TrainBodyAcousticDescriptor body) {
            // A train body is a capsule: the sources of one segment share one weighted sampling of
            // it a tick, and a heavily blocked train keeps a faint floor.
            trainBody = body;
            double center = occlusion;
            // The shared evaluation is keyed by the scene's geometry identity, domain and acoustic
            // versions.
            trainShared = TrainBodyControlEpoch.acquire(sourceId, body, tick, scene.geometryCacheIdentity(),
                    String.valueOf(scene.acousticDomainKey()), scene.acousticVersion(), scene.acousticTopologyVersion(),
                    () -> trainBodyEvaluation(quality, scene, body, listener, center, absorption, tick, config))
                    .evaluation();
            TrainBodyAcoustics.Aggregation aggregation = trainShared.aggregation();
            // The floor takes the aggregate's transmission, the capsule's distance, the listener's
            // enclosure and the shallowest depth.
            trainFloor = TrainBodyAcoustics.applyHeavyObstructionFloor(
                    (float) Math.exp(-aggregation.effectiveOcclusion() * absorption),
                    (float) Math.exp(-aggregation.effectiveOcclusion() * absorption * 0.3),
                    aggregation.combinedTransmission(), body.capsule().distanceTo(listener),
                    trainShared.listenerEnclosed(), aggregation.minimumDepth());
            directCutoff = trainFloor.cutoff();
            directGain = trainFloor.gain();
        }
        if (capture != null) capture.direct(occlusion, propellerOcclusion != null ? propellerOcclusion : occlusion,
                absorption, directCutoff, directGain);
        // Far away a large emitter loses its highs and some level, and the air takes more of it.
        LongRangeFarFieldResult far = SoundPhysicsSoundPolicy.isAeronauticsPropeller(context)
                ? PropellerLongRangeAudio.farField(sourceId, sound.distanceTo(listener))
                : SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(context)
                ? CreatePropulsionThrusterAudio.farField(sourceId, sound.distanceTo(listener))
                : nativeTrainBody(context)
                ? TrainBodyFarField.evaluateNative(sound.distanceTo(listener), config.trainBodyTone.get())
                : trainFarField(sourceId, context.managedEmitterFamily(), sound.distanceTo(listener), config);
        if (transport == null) {
            // A group's transport control already carries the far field in its direct level.
            directCutoff *= far.cutoffMultiplier();
            directGain *= far.gainMultiplier();
        }

        // Both the leg length and the budget distance: processing distance 256 with attenuation
        // factor 2 gives 128 blocks.
        double maxDistance = config.maxSoundProcessingDistance.get() / config.attenuationFactor.get();
        ReflectionWorkBudget.processingDistance(maxDistance);
        // The budget's family comes from the sound and its distance measured against that limit.
        AdaptiveReflectionBudget.Budget budget = AdaptiveReflectionBudget.select(quality.reflection(),
                AdaptiveReflectionBudget.family(context, sound.distanceTo(listener), maxDistance));
        if (capture != null) capture.reflectionBudget(budget.family().name().toLowerCase(Locale.ROOT),
                quality.reflection().rays(), budget.rays(), quality.reflection().bounces(), budget.bounces(),
                far.reflectionWork() == LongRangeFarFieldResult.ReflectionWork.SKIP);
        // 32 rays of 4 bounces give 1/128 per ray and bounce.
        float reciprocalTotalRays = 1.0F / (budget.rays() * budget.bounces());
        // A propeller group's members share one field, traced from the group's disc by its publisher;
        // a train segment's sources share one field traced by the first of them in a tick.
        Vec3 groupSound = propellerGroup == null ? sound : propellerGroup.emitterGeometry().center();
        // Uses the centre occlusion, not a propeller's or thruster's sampled value.
        boolean directOpen = occlusion <= 0.0;
        EnvironmentalReflectionField groupField = null;
        if (propellerGroup != null) {
            groupField = PropellerGroupControlEpoch.acquireReflectionField(propellerGroup, sourceId, scene, groupSound,
                    listener, budget.rays(), budget.bounces(), (float) maxDistance, () -> traceField(scene, groupSound,
                            listener, budget, maxDistance, directOpen, config, quality, identity));
        } else if (trainBody != null) {
            groupField = EnvironmentalEarlyReflections.sharedField(quality,
                    ManagedLongRangeSourceRegistry.reflectionGroup(sourceId),
                    ManagedLongRangeSourceRegistry.reflectionMembers(sourceId), scene, sound, listener, budget.rays(),
                    budget.bounces(), (float) maxDistance, tick, () -> traceField(scene, sound, listener, budget,
                            maxDistance, directOpen, config, quality, identity));
        }
        EnvironmentalReflectionField field = groupField != null ? groupField
                : traceField(scene, sound, listener, budget, maxDistance, directOpen, config, quality, identity);
        // The share of the primary rays that hit something: 1 in a closed room.
        float enclosure = (float) field.primaryHits() / budget.rays();
        AcousticCore.Evaluation evaluation = new AcousticCore.Evaluation(config.reverbDistance.get().floatValue());
        ReflectedAudio audio = new ReflectedAudio(listener, occlusion);
        // One reflectivity per bounce depth, filled by the replay.
        float[] bounceReflectivity = new float[budget.bounces()];
        field.replay(reciprocalTotalRays, audio, evaluation, bounceReflectivity, capture == null ? null
                : (path, lanes, share) -> capture.recordReflectionPath(path.acousticSpaceId(),
                path.pathWeight().pathLength() - path.pathWeight().excessLength(), Double.NaN,
                path.pathWeight().pathLength(), path.pathWeight().excessLength(), path.pathWeight().bounceCount(),
                false, path.pathWeight().distanceWeight(), path.pathWeight().materialWeight(), 1.0,
                path.pathWeight().weight(), path.pathWeight().suppressionReason().name().toLowerCase(Locale.ROOT),
                path.rawEnergyTowardsPlayer() * share, path.weightedEnergyTowardsPlayer() * share,
                lanes.lane0(), lanes.lane1(), lanes.lane2(), lanes.lane3()));

        // With room acoustics off the sends are scaled by 0.
        float[] gains = evaluation.sendGains(config.roomAcousticsEnabled.get() ? 1.0F : 0.0F, enclosure);
        // The reverb reaches the listener through the air it shares with the room: the more of the
        // traced paths see the listener, the less the reverb is muffled by the occlusion.
        float shared = AcousticCore.clamp01(audio.sharedAirspaces() * reciprocalTotalRays * budget.bounces());
        // With directCutoff 0.2 and shared 0.25 the send cutoff is 0.2 + 0.8 × 0.5 = 0.6; fully
        // shared air gives 1.
        float sendCutoff = directCutoff + (1.0F - directCutoff) * (float) Math.sqrt(shared);
        float[] cutoffs = new float[LANES];
        for (int lane = 0; lane < LANES; lane++) cutoffs[lane] = sendCutoff;
        // Far emitters add their air absorption bonus on top of the configured value.
        float air = config.airAbsorption.get().floatValue() + far.airAbsorptionBonus();
        // The field has already been traced; skipping only silences its sends.
        if (far.reflectionWork() == LongRangeFarFieldResult.ReflectionWork.SKIP) {
            for (int lane = 0; lane < LANES; lane++) gains[lane] = 0.0F;
        }
        if (trainFloor != null) {
            // With large-emitter propagation an open train body heard by an open listener recovers
            // toward its family's floors; the segment's sources then share one slew.
            TrainBodyAcousticDescriptor body = trainBody;
            ManagedLongRangeEmitterMetadata train = ManagedLongRangeSourceRegistry.metadata(sourceId);
            float targetCutoff = directCutoff;
            float targetGain = directGain;
            TrainBodyControlEpoch.RecoveryLease recovered = null;
            // Recovery needs large-emitter propagation on, train metadata and a recovery family;
            // without them the floored values are the target.
            if (config.trainLargeEmitterPropagationEnabled.get() && train != null && train.recoveryFamily() != null) {
                // Copies taken for the lambda: directCutoff and directGain are reassigned, so the
                // lambda cannot capture them.
                float blockedCutoff = directCutoff;
                float blockedGain = directGain;
                boolean submerged = water.propellerUnderwaterGuard();
                recovered = TrainBodyControlEpoch.acquireRecovery(body.segmentKey(), tick,
                        () -> trainRecovery(quality, scene, train, sourceId, listener, body.capsule().distanceTo(listener),
                                blockedGain, blockedCutoff, far.cutoffMultiplier(), gains, submerged, tick));
                TrainExposureRecovery.Evaluation recovery = recovered.evaluation().recovery();
                targetCutoff = recovery.allocation().directCutoff();
                targetGain = recovery.allocation().directGain();
            }
            // The segment slews every time, with or without recovery, so its sources move
            // together.
            TrainBodyAcoustics.SmoothedDirect slewed = TrainBodyControlEpoch.slew(body.segmentKey(), targetCutoff,
                    targetGain, tick);
            ManagedLongRangeSourceRegistry.recordTrainDirect(sourceId, trainShared.aggregation(), trainFloor,
                    targetCutoff, targetGain, slewed, tick);
            directCutoff = slewed.cutoff();
            directGain = slewed.gain();
            if (capture != null) {
                var recovery = recovered == null ? null : recovered.evaluation();
                capture.trainPropagation(train, null, recovery == null ? null : recovery.sourceExposure(),
                        recovery == null ? null : recovery.listenerExposure(), recovery == null ? null : recovery.evidence(),
                        recovery == null ? null : recovery.recovery(), recovered != null && recovered.cached(), false,
                        scene.acousticDomainKey(), directCutoff, directGain);
            }
        } else if (isTrain(context.managedEmitterFamily())) {
            // A moving whistle has no source to probe: with large-emitter propagation its recovery
            // is authorized by the listener's open air alone.
            ManagedLongRangeEmitterMetadata whistle = ManagedLongRangeSourceRegistry.metadata(sourceId);
            PropellerOutsideExposure.ExposureResult exposure = null;
            TrainExposureEvidence evidence = null;
            TrainExposureRecovery.Evaluation recovery = null;
            // Only release and arrival whistles recover; other point train sounds only slew.
            if (config.trainLargeEmitterPropagationEnabled.get() && whistle != null && whistle.recoveryFamily() != null
                    && (whistle.family() == LongRangeEmitterFamily.TRAIN_MANUAL_WHISTLE_RELEASE
                    || whistle.family() == LongRangeEmitterFamily.TRAIN_ARRIVAL_WHISTLE)) {
                exposure = ListenerOpenAirExposure.sampleForLargeEmitter(quality, scene, listener, tick);
                evidence = TrainExposureEvidence.resolveMovingWhistleFromListener(scene.acousticDomainKey(), exposure);
                recovery = TrainExposureRecovery.evaluate(whistle.recoveryFamily(), sound.distanceTo(listener),
                        directGain, directCutoff, far.cutoffMultiplier(), gains, evidence, 0.0,
                        EfxResourceManager.instance().ready(), false, water.propellerUnderwaterGuard(),
                        AudioSourceLifecycle.generationFor(sourceId) > 0L);
                directCutoff = recovery.allocation().directCutoff();
                directGain = recovery.allocation().directGain();
            }
            // Point sources slew per source, not per segment.
            TrainBodyAcoustics.SmoothedDirect slewed = ManagedLongRangeSourceRegistry.slewPointDirect(sourceId,
                    directCutoff, directGain, tick);
            directCutoff = slewed.cutoff();
            directGain = slewed.gain();
            if (capture != null) capture.trainPropagation(whistle, null, null, exposure, evidence, recovery, false,
                    recovery != null, scene.acousticDomainKey(), directCutoff, directGain);
        } else if (nativeTrainBody(context)) {
            TrainBodyAcoustics.SmoothedDirect slewed = NativeTrainBodySourceRegistry.slewDirect(sourceId, directCutoff,
                    directGain, tick);
            TrainAudioDiagnostics.farField(sourceId, sound.distanceTo(listener), "native_train_body", directCutoff,
                    directGain, air, slewed.cutoff(), slewed.gain(), tick);
            directCutoff = slewed.cutoff();
            directGain = slewed.gain();
            if (capture != null) capture.trainPropagation(null, TrainBodyFarField.NativeTrainBodyRole.BODY_LOOP, null,
                    null, null, null, false, false, scene.acousticDomainKey(), directCutoff, directGain);
        }
        // The last step, after slewing, so the water filter is not smoothed: it scales the direct
        // and every lane cutoff and raises air absorption to at least 5.
        if (water.applyListenerFilter()) {
            float filter = config.underwaterFilter.get().floatValue();
            directCutoff *= filter;
            for (int lane = 0; lane < LANES; lane++) cutoffs[lane] *= filter;
            air = Math.max(air, UNDERWATER_AIR_ABSORPTION);
        }
        // The early reflection comes from the lane evaluation, the presented position from the
        // reflected pulls.
        return new Evaluated(EnvironmentParameters.of(gains, cutoffs, directCutoff, directGain, air),
                evaluation.earlyReturn(), audio.presentedPosition(sound, config), propellerOcclusion, route, transport,
                propellerGroup, far);
    }

    /** One weighted sampling of a train body's capsule toward the listener, with the listener's enclosure. */
    private static TrainBodyControlEpoch.Evaluation trainBodyEvaluation(EffectiveQualityPolicy quality,
            AcousticScene scene, TrainBodyAcousticDescriptor body, Vec3 listener, double center, float absorption,
            long tick, SoundPhysicsConfig config) {
        List<TrainBodyAcoustics.OcclusionSample> samples = TrainBodyAcoustics.samplePoints(body.capsule(), listener)
                .stream().map(point -> new TrainBodyAcoustics.OcclusionSample(point.position(), point.weight(),
                        occlusion(scene, point.position(), listener, config, false).value()))
                .toList();
        PropellerOutsideExposure.ExposureResult exposure = ListenerOpenAirExposure.sampleForLargeEmitter(quality,
                scene, listener, tick);
        // Enclosed only with an enclosure reading that is both authoritative and authorized.
        boolean enclosed = exposure.enclosure() != null && exposure.enclosure().authoritative()
                && exposure.enclosure().authorized();
        return new TrainBodyControlEpoch.Evaluation(TrainBodyAcoustics.aggregate(samples, absorption), center, enclosed);
    }

    /** A blocked train body's recovery: its own exposure and the listener's, resolved into evidence. */
    private static TrainBodyControlEpoch.RecoveryEvaluation trainRecovery(EffectiveQualityPolicy quality,
            AcousticScene scene, ManagedLongRangeEmitterMetadata train, int sourceId, Vec3 listener, double distance,
            float blockedGain, float blockedCutoff, float farFieldCutoff, float[] sends, boolean underwater, long tick) {
        long generation = AudioSourceLifecycle.generationFor(sourceId);
        TrainSourceExposure.Result source = TrainSourceExposure.sample(scene, train.key(), train.recoveryFamily(),
                train.geometry(), generation, distance, tick);
        PropellerOutsideExposure.ExposureResult exposure = ListenerOpenAirExposure.sampleForLargeEmitter(quality,
                scene, listener, tick);
        TrainExposureEvidence evidence = TrainExposureEvidence.resolve(source, exposure);
        return new TrainBodyControlEpoch.RecoveryEvaluation(source, exposure, evidence, TrainExposureRecovery.evaluate(
                train.recoveryFamily(), distance, blockedGain, blockedCutoff, farFieldCutoff, sends, evidence, 0.0,
                EfxResourceManager.instance().ready(), false, underwater, generation > 0L));
    }

    /** The far field of a managed train sound's family: body (with its tone and role), whistles, chuff. */
    private static LongRangeFarFieldResult trainFarField(int sourceId, @Nullable LongRangeEmitterFamily family,
                                                         double distance, SoundPhysicsConfig config) {
        if (family == null) return LongRangeFarFieldResult.neutral();
        return switch (family) {
            // A body with a descriptor takes its component role; without one, the body's plain far
            // field.
            case TRAIN_BODY -> ManagedLongRangeSourceRegistry.trainDescriptor(sourceId) instanceof TrainBodyAcousticDescriptor body
                    ? TrainBodyFarField.evaluate(distance, config.trainBodyTone.get(), body.componentRole())
                    : TrainBodyFarField.evaluate(distance, config.trainBodyTone.get());
            case TRAIN_MANUAL_WHISTLE_RELEASE, TRAIN_ARRIVAL_WHISTLE -> TrainWhistleMath.farField(distance);
            case TRAIN_STATIONARY_WHISTLE -> StationaryWhistleMath.farField(distance);
            case TRAIN_STEAM_CHUFF -> TrainSteamChuffMath.farField(distance);
            default -> LongRangeFarFieldResult.neutral();
        };
    }

    /**
     * The disc's direct occlusion, with the routes around a blocked propeller: blocked propellers
     * are also heard through the openings the route search finds; the best route sets the direct
     * level, the others are rendered.
     */
    private static PropellerLargeEmitterOcclusion.Result propellerDirect(EffectiveQualityPolicy quality,
            AcousticScene scene, int sourceId, SoundPhysicsSoundPolicy.SoundContext context, Vec3 sound,
            Vec3 listener, double center, float absorption, long tick, boolean guard, SoundPhysicsConfig config) {
        // Every disc sample uses the propeller occlusion overrides.
        PropellerLargeEmitterOcclusion.Result disc = PropellerLargeEmitterOcclusion.effectiveDirectOcclusion(
                quality, sourceId, context, sound, listener, center, absorption, tick, context.soundId(),
                point -> occlusion(scene, point, listener, config, true).value());
        PropellerObstructedPath.PathSampler paths = (from, to) ->
                PropellerLargeEmitterOcclusion.SampleResult.raw(occlusion(scene, from, to, config, true).value());
        // How open the sky is around the listener tells the search whether the listener is
        // enclosed, and so which openings lead out to the propeller.
        PropellerOutsideExposure.ExposureResult exposure = PropellerOutsideExposure.sampleExposure(quality, scene,
                listener, tick);
        PropellerObstructedPath.RouteResult route = PropellerObstructedPath.evaluate(quality, sourceId, context, disc,
                scene, sound, listener, absorption, tick, exposure, guard, paths);
        // The route result adjusts the disc's occlusion; the returned result carries both.
        return PropellerLargeEmitterOcclusion.applyObstructedPath(disc, route, absorption);
    }

    /**
     * The group's transport draft: the listener's open sky, resolved with the routes' aperture
     * evidence, sets how far the blocked disc recovers; the recovery is allocated between the
     * direct path and the routes, voiced by their exterior receivers, and rendered.
     */
    private static PropellerGroupTransportControl.Draft propellerTransportDraft(EffectiveQualityPolicy quality,
            PropellerGroupControlEpoch.ControlSnapshot shared, int sourceId, Vec3 listener, float absorption,
            long tick, SoundPhysicsConfig config) {
        PropellerLargeEmitterOcclusion.Result disc = shared.directVisibility();
        MultipathEngine.Evaluation routes = shared.rawRouteEvidence().engineEvaluation();
        List<MultipathRouteSearch.Candidate> selected = PropellerExteriorReceiverVoicing.apply(
                routes == null ? List.of() : routes.selectedRoutes(), shared.exteriorReceiverVoicing());
        PropellerOutsideExposure.ExposureResult exposure = shared.listenerExposure();
        // The enclosure's confidence counts only when authorized; otherwise 0 goes in.
        PropellerExposureRecovery.RecoveryExposureResolution resolution = PropellerExposureRecovery
                .resolveEffectiveExposure(exposure.smoothed(), exposure.enclosure().authorized()
                        ? exposure.enclosure().smoothedConfidence() : 0.0, selected);
        // Far away the disc loses highs and level to the air (its rpm range) and, where the far-terrain
        // mod knows the land, to the terrain between: blocked and recovered levels both carry them.
        Vec3 sound = shared.emitterGeometry().center();
        LongRangeFarFieldResult far = PropellerLongRangeAudio.farField(sourceId, sound.distanceTo(listener));
        DistantHorizonsAudioBridge.FarOcclusion terrain = DistantHorizonsAudioBridge.farPropellerOcclusion(sourceId,
                AudioSourceLifecycle.generationFor(sourceId), listener, sound);
        // Blocked levels multiply occlusion, far field and terrain: occlusion 1, absorption 1, far
        // 0.8 and terrain 0.9 give a cutoff of e^-1 × 0.72 ≈ 0.26.
        float blockedCutoff = (float) Math.exp(-disc.effectiveOcclusion() * absorption) * far.cutoffMultiplier()
                * terrain.cutoffMultiplier();
        float blockedGain = (float) Math.exp(-disc.effectiveOcclusion() * absorption * 0.3) * far.gainMultiplier()
                * terrain.gainMultiplier();
        PropellerExposureRecovery.RecoveryTarget target = PropellerExposureRecovery.computeTarget(blockedGain,
                blockedCutoff, disc.effectiveOcclusion(), absorption, resolution.effectiveExposure(),
                far.gainMultiplier(), far.cutoffMultiplier(), terrain.gainMultiplier(), terrain.cutoffMultiplier(),
                terrain.strength(), config);
        PropellerExposureRecovery.RecoveryAllocation allocation = PropellerExposureRecovery.allocate(target, selected,
                true, true, config.multipathEnergyCap.get(),
                PropellerExposureRecovery.PerceptualOwnershipPolicy.fromConfig(config));
        // The plan renders the routes as their exterior receivers voice them.
        MultipathEngine.Evaluation voiced = routes == null ? null : new MultipathEngine.Evaluation(routes.eligibility(),
                routes.evaluated(), routes.cacheHit(), routes.search(), selected, routes.selectionReason(),
                routes.gameTime(), routes.evaluatedNanos(), routes.cacheDiagnostics(), routes.routeProbation());
        return new PropellerGroupTransportControl.Draft(resolution, target, allocation,
                MultipathEngine.allocateExteriorRecovery(voiced, allocation, 1.0), selected, disc, blockedGain,
                blockedCutoff, far.gainMultiplier(), far.cutoffMultiplier(), terrain.gainMultiplier(),
                terrain.cutoffMultiplier(), terrain.strength(), config.airAbsorption.get().floatValue(), 75, 150,
                PropellerDirectClearingResponse.select(exposure, disc.applied(), selected.isEmpty(), shared.underwater(),
                        tick, quality.exposure().interval()),
                // A fully recovered, physical-only allocation hands the body and routes over as one power.
                PropellerGroupControlEpoch.permitsPhysicalTransfer(shared, allocation, selected)
                        ? new MultipathAudioRenderer.PhysicalTransfer(allocation.targetPower(), allocation.directCutoff(),
                        SoundPhysicsConfig.clientReloadGeneration()) : null);
    }

    /**
     * The group epoch request of a propeller loop: its ship's group, members and canonical loop,
     * the scene and both ends' blocks, and the disc. Null for a loop that has no group.
     */
    @Nullable
    private static PropellerGroupControlEpoch.EpochRequest propellerGroupRequest(EffectiveQualityPolicy quality,
            AcousticScene scene, int sourceId, long tick, SoundPhysicsSoundPolicy.SoundContext context, Vec3 sound,
            Vec3 listener, boolean listenerUnderwater, boolean sourceUnderwater) {
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        AcousticBlockRef sourceBlock = scene.blockAt(sound);
        AcousticBlockRef listenerBlock = scene.blockAt(listener);
        // Null when the loop is not groupable or either end lies outside a known acoustic block.
        if (!identity.groupable() || sourceBlock == null || listenerBlock == null) return null;
        // Each member's current generation is read now, so a member reused since keeps its new
        // generation here.
        List<PropellerGroupControlEpoch.MemberKey> members = identity.memberSourceIds().stream()
                .map(member -> new PropellerGroupControlEpoch.MemberKey(member, AudioSourceLifecycle.generationFor(member),
                        PropellerLoopIdentity.loopKind(PropellerLoopIdentity.soundFor(member))))
                .toList();
        AcousticSceneInfo info = scene.sceneInfo();
        long relativePose = scene.relativePoseSignature(List.of(identity.acousticSpaceId()));
        PropellerGroupControlEpoch.EpochAuthority authority = new PropellerGroupControlEpoch.EpochAuthority(
                identity.groupKey().stableId(), identity.membershipRevision(), identity.canonicalSourceId(),
                identity.canonicalLoopKind(), identity.canonicalSound(), members, scene.acousticDomainKey(),
                new PropellerLargeEmitterOcclusion.DirectSceneAuthority(scene.geometryCacheIdentity(), info.type(),
                        info.sublevelAware(), info.providerFallback(), info.fallbackReason()),
                scene.acousticVersion(), scene.acousticTopologyVersion(), relativePose, false,
                sound, scene.toLocalPosition(sourceBlock, sound),
                PropellerLargeEmitterOcclusion.DirectGeometryBucket.of(sound, sourceBlock),
                listener, scene.toLocalPosition(listenerBlock, listener),
                PropellerLargeEmitterOcclusion.DirectGeometryBucket.of(listener, listenerBlock),
                PropellerLargeEmitterOcclusion.emitterAuthorityForEvaluation(quality, sourceId, context, sound, listener),
                identity.physicalOwnerToken(), identity.acousticSpaceId(), sourceUnderwater, listenerUnderwater,
                SoundPhysicsConfig.clientReloadGeneration());
        return new PropellerGroupControlEpoch.EpochRequest(PropellerObstructedPath.multipathGroupId(identity), sourceId,
                AudioSourceLifecycle.generationFor(sourceId), identity.loopKind(), identity.canonicalSourceId(),
                identity.canonicalLoopKind(), identity.canonicalSound(), members, tick, System.nanoTime(),
                String.valueOf(scene.acousticDomainKey()), identity.physicalOwnerToken(), identity.acousticSpaceId(),
                sourceUnderwater || listenerUnderwater, authority, PropellerObstructedPath.multipathGroupId(identity));
    }

    /** What one evaluation of a propeller group publishes for its siblings. */
    private static PropellerGroupControlEpoch.SharedInputs propellerGroupInputs(
            PropellerGroupControlEpoch.EpochRequest group, EffectiveQualityPolicy quality, AcousticScene scene,
            SoundPhysicsSoundPolicy.SoundContext context, Vec3 listener, double center, float absorption,
            PropellerLargeEmitterOcclusion.Result direct) {
        PropellerGroupControlEpoch.EmitterGeometry geometry =
                PropellerLargeEmitterOcclusion.geometryForEvaluation(quality, group.authority().emitter());
        // The exterior routes' receivers are measured a step at a time by the openings' owner work.
        Map<Integer, Long> members = new LinkedHashMap<>();
        group.members().forEach(member -> members.put(member.sourceId(), member.sourceGeneration()));
        Vec3 sound = group.authority().sourceWorldPosition();
        List<PropellerExteriorReceiverVoicing.Observation> voicing = direct.route() == null
                || direct.route().engineEvaluation() == null ? List.of()
                : PropellerExteriorReceiverVoicing.request(quality, group.groupId(), scene,
                new AcousticSceneContext(group.sourceId(), sound, sound, context.category(), context.soundId()),
                group.sourceAcousticSpaceId(), group.physicalOwnerToken(), members, geometry, listener,
                direct.route().engineEvaluation().selectedRoutes(), group.gameTime(), absorption);
        // The listener's open sky and its shelter from the disc are sampled once for the group.
        PropellerOutsideExposure.ExposureResult exposure = PropellerOutsideExposure.sampleExposure(quality, scene,
                listener, group.gameTime());
        return new PropellerGroupControlEpoch.SharedInputs(listener,
                PropellerGroupControlEpoch.ListenerAnchorEvidence.unavailable("listener_not_anchored", listener),
                scene.acousticVersion(), scene.acousticTopologyVersion(), group.authority().relativePoseSignature(),
                geometry, center, direct.effectiveOcclusion(), exposure, PropellerOutsideExposure.computeShelter(exposure,
                        sound.distanceTo(listener), geometry.radius()),
                context.category() == null ? SoundSource.BLOCKS : context.category(),
                new PropellerGroupControlEpoch.EnvironmentalDirectBaseline((float) Math.exp(-center * absorption),
                        (float) Math.exp(-center * absorption * 0.3)),
                direct, direct.route() == null ? PropellerObstructedPath.RouteResult.notEvaluated(direct.transmission(),
                direct.openSampleCount()) : direct.route(), voicing);
    }

    private static boolean underwater(AcousticScene scene, Vec3 position) {
        AcousticBlockRef block = scene.blockAt(position);
        // Only water counts; a position outside any acoustic block is dry.
        return block != null && block.fluidState().is(FluidTags.WATER);
    }

    /**
     * Traces rays from the sound in near-uniform directions, each leg up to segment blocks long, and
     * lets each bounce for the budget's bounce count. Every bounce point that sees the listener adds its reflection (and shares its
     * air); every first hit is offered to the early-reflection search.
     */
    private static EnvironmentalReflectionField traceField(AcousticScene scene, Vec3 sound, Vec3 listener,
                                                           AdaptiveReflectionBudget.Budget budget, double segment,
                                                           boolean directOpen,
                                                           SoundPhysicsConfig config, EffectiveQualityPolicy quality,
                                                           Object identity) {
        double attenuationDistance = config.reverbAttenuationDistance.get();
        AcousticBlockRef sourceBlock = scene.blockAt(sound);
        EarlyReflectionSolver.Collector planes = new EarlyReflectionSolver.Collector(listener);
        ReflectedArrivalCollector arrivals = new ReflectedArrivalCollector(scene, sound, listener);
        List<EnvironmentalReflectionField.SharedAirspaceContribution> shared = new ArrayList<>();
        List<EnvironmentalReflectionField.ReflectionContribution> reflections = new ArrayList<>();
        List<EnvironmentalReflectionField.DebugRay> display = new ArrayList<>();
        float[] bounceSums = new float[budget.bounces()];
        boolean authoritative = true;
        int primaryCasts = 0, bounceCasts = 0, connectionCasts = 0;
        var capture = SpraFlightRecorderHooks.evaluationCapture();
        for (int ray = 0; ray < budget.rays(); ray++) {
            // The same spiral as the receiver field's probes.
            Vec3 direction = ReceiverReflectionField.direction(ray, budget.rays());
            Vec3 from = sound;
            // The first leg passes the sound's own block, later legs the block just bounced off.
            AcousticBlockRef ignore = sourceBlock;
            double travelled = 0.0;
            double energy = 1.0;
            List<Vec3> points = new ArrayList<>();
            for (int bounce = 0; bounce < budget.bounces(); bounce++) {
                // Each leg may run up to segment blocks.
                AcousticRayHit hit = scene.rayCast(from, from.add(direction.scale(segment)), ignore);
                if (bounce == 0) primaryCasts++;
                else bounceCasts++;
                // A failed cast makes the whole field non-authoritative and ends this ray.
                if (hit == null) {
                    authoritative = false;
                    break;
                }
                authoritative &= hit.authoritative();
                if (bounce == 0 && capture != null) capture.reflectionFirstHit(false, scene, sound, hit);
                // A ray reaching open air stops; it does not bounce again.
                if (hit.localHit().getType() != HitResult.Type.BLOCK) break;
                Vec3 point = hit.worldLocation();
                // Only first hits are offered to the early reflection planes and shown.
                if (bounce == 0) {
                    planes.observe(scene, sound, hit);
                    display.add(new EnvironmentalReflectionField.DebugRay(sound, point));
                }
                points.add(point);
                travelled += from.distanceTo(point);
                float reflectivity = (float) getBlockReflectivity(hit.blockRef());
                // The configured coefficient is tuned (stone 1.5); the share of energy a bounce keeps
                // is its material response, below 1.
                energy *= EarlyReflectionSolver.materialResponse(reflectivity);
                // Sums the configured reflectivity per bounce depth, not the material response.
                bounceSums[bounce] += reflectivity;
                Vec3 normal = hit.worldNormal().normalize();
                // Lifted 0.01 along the normal so the connection cast does not start inside the
                // wall just hit.
                Vec3 lifted = point.add(normal.scale(0.01));
                AcousticRayHit back = scene.rayCast(lifted, listener, null);
                connectionCasts++;
                // A MISS means nothing blocks the way to the listener; a failed connection cast
                // adds nothing and leaves authority unchanged.
                if (back != null && back.localHit().getType() == HitResult.Type.MISS) {
                    double toListener = point.distanceTo(listener);
                    // The cosine between the wall normal and the way to the listener; walls facing
                    // away give 0.
                    double facing = Math.max(0.0, normal.dot(listener.subtract(point).normalize()));
                    double distance = travelled + toListener;
                    // attenuationDistance 10 and a path of 20 give 1 / (1 + 4) = 0.2; a
                    // non-positive distance turns the falloff off.
                    double falloff = attenuationDistance > 0.0
                            ? 1.0 / (1.0 + (distance / attenuationDistance) * (distance / attenuationDistance)) : 1.0;
                    float toward = (float) (energy * facing * falloff);
                    // The excess over the direct distance is floored at 0, and the bounce count
                    // starts at 1.
                    reflections.add(new EnvironmentalReflectionField.ReflectionContribution((float) distance,
                            reflectivity, toward, toward, new AcousticCore.ReflectionPathWeight(distance,
                            Math.max(0.0, distance - sound.distanceTo(listener)), toListener, facing, bounce + 1,
                            false, reflectivity, falloff, facing, toward,
                            AcousticCore.ReflectionSuppressionReason.NONE, true),
                            hit.space().acousticId()));
                    shared.add(new EnvironmentalReflectionField.SharedAirspaceContribution(point, distance));
                    arrivals.accept(sound, hit, point.subtract(listener), energy, energy, List.copyOf(points),
                            back.authoritative(), ray);
                }
                // Mirror reflection: d − 2(d·n)n.
                direction = direction.subtract(normal.scale(2.0 * direction.dot(normal)));
                from = point;
                ignore = hit.blockRef();
            }
        }
        EarlyReflection early = null;
        if (EarlyReflectionSolver.enabled(quality)) {
            // Receiver-side planes join before solving; a false return for an incomplete field is
            // not acted on.
            ReceiverReflectionField.propose(quality, scene, sound, listener, planes);
            early = planes.solve(scene, sound, listener, sourceBlock,
                    new EarlyReflectionSolver.Casts(identity, ReflectionWorkBudget.emissionLimit()));
            // Without one, the ray fan's arrivals give it, unless they hold no credible reflection
            // and a few validation casts find a stronger one.
            if (early == null) {
                OrdinaryReflectionRefinement.Outcome refined = OrdinaryReflectionRefinement.evaluate(quality, scene,
                        sound, listener, sourceBlock, budget.rays(), arrivals,
                        arrivals.finishOrdinaryTransfer(budget.rays()));
                // The refinement's candidate is used only when its selection starts with
                // "refined"; otherwise the ray fan's arrivals give the reflection.
                early = refined.selection().startsWith("refined") ? refined.candidate() : arrivals.finish();
            }
        }
        if (capture != null) {
            capture.reflectionPhysicalCasts(primaryCasts, bounceCasts, connectionCasts);
            capture.reflectionDecision(authoritative ? "fresh_trace" : "fresh_trace_not_authoritative");
        }
        // The sound counts as the direct airspace only when the centre path is open.
        return new EnvironmentalReflectionField(directOpen ? sound : null, shared, reflections, bounceSums,
                authoritative, early, new EnvironmentalReflectionField.Work(primaryCasts, bounceCasts, connectionCasts),
                display);
    }

    /**
     * Sums the occlusion of every block on the segment, each block once, up to max_occlusion_rays
     * blocks and max_occlusion in total. With occlusion_variation the sound is also heard from
     * points around its centre and the clearest wins, unless strict_occlusion keeps the centre. A
     * propeller's sound takes the propeller occlusion overrides.
     */
    private static Occlusion occlusion(AcousticScene scene, Vec3 from, Vec3 to, SoundPhysicsConfig config,
                                       boolean propeller) {
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.CALCULATE_OCCLUSION);
        Occlusion best = segmentOcclusion(scene, from, to, config, propeller);
        double variation = config.occlusionVariation.get();
        // Variation is skipped with strict occlusion, with no variation, or when the centre is
        // already clear.
        if (config.strictOcclusion.get() || variation <= 0.0 || best.value() <= 0.0) return best;
        int casts = best.rayCasts();
        boolean authoritative = best.authoritative();
        // occlusion_variation 1 puts the six samples 0.5 blocks from the sound along each axis.
        double offset = variation * VARIATION_OFFSET;
        for (Vec3 shift : List.of(new Vec3(offset, 0, 0), new Vec3(-offset, 0, 0), new Vec3(0, offset, 0),
                new Vec3(0, -offset, 0), new Vec3(0, 0, offset), new Vec3(0, 0, -offset))) {
            // Only the start point moves; ray casts add up over all seven samples.
            Occlusion sample = segmentOcclusion(scene, from.add(shift), to, config, propeller);
            casts += sample.rayCasts();
            authoritative &= sample.authoritative();
            if (sample.value() < best.value()) best = sample;
        }
        return new Occlusion(best.value(), casts, authoritative);
    }

    private static Occlusion segmentOcclusion(AcousticScene scene, Vec3 from, Vec3 to, SoundPhysicsConfig config,
                                              boolean propeller) {
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.RUN_OCCLUSION);
        double occlusion = 0.0;
        int casts = 0;
        // Authority starts from the segment's and is ANDed with every hit's.
        boolean authoritative = scene.isSegmentAuthoritative(from, to);
        AcousticBlockRef ignore = scene.blockAt(from);
        Vec3 cursor = from;
        int limit = config.maxOcclusionRays.get();
        double maximum = config.maxOcclusion.get();
        // Ends at maxOcclusionRays casts, at a non-block hit, at a failed cast or at the cap.
        while (casts < limit) {
            AcousticRayHit hit = scene.rayCast(cursor, to, ignore);
            casts++;
            if (hit == null) {
                authoritative = false;
                break;
            }
            authoritative &= hit.authoritative();
            if (hit.localHit().getType() != HitResult.Type.BLOCK) break;
            AcousticBlockRef block = hit.blockRef();
            occlusion += blockOcclusion(block, config, propeller);
            // With max 10 and blocks of 4, the third block brings 12, the loop stops and 10 is
            // returned.
            if (occlusion >= maximum) break;
            ignore = block;
            cursor = hit.worldLocation();
        }
        return new Occlusion(Math.min(occlusion, maximum), casts, authoritative);
    }

    private static double blockOcclusion(AcousticBlockRef block, SoundPhysicsConfig config, boolean propeller) {
        var state = block.blockState();
        // Without the occlusion config every block takes the default factor.
        double value = SoundPhysicsMod.OCCLUSION_CONFIG == null
                ? config.defaultBlockOcclusionFactor.get()
                : SoundPhysicsMod.OCCLUSION_CONFIG.getBlockDefinitionValue(state);
        // Blocks that are not solid-render blocks are scaled by nonFullBlockOcclusionFactor.
        double occlusion = state.isSolidRender(block.space(), block.pos())
                ? value : value * config.nonFullBlockOcclusionFactor.get();
        var override = propeller && SoundPhysicsMod.PROPELLER_OCCLUSION_OVERRIDE_CONFIG != null
                ? SoundPhysicsMod.PROPELLER_OCCLUSION_OVERRIDE_CONFIG.getOverride(state) : null;
        // Propeller overrides act on the already scaled value.
        return override == null ? occlusion : override.apply(occlusion);
    }

    /** The configured reflectivity of the block, or the default for blocks the config does not name. */
    public static double getBlockReflectivity(AcousticBlockRef block) {
        if (SoundPhysicsMod.REFLECTIVITY_CONFIG != null) {
            return SoundPhysicsMod.REFLECTIVITY_CONFIG.getBlockDefinitionValue(block.blockState());
        }
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // 0.5 only when neither the reflectivity config nor the main config exists.
        return config == null ? 0.5 : config.defaultBlockReflectivity.get();
    }

    /** The early return path seen from a receiving point (a portal mouth) towards the listener. */
    @Nullable
    public static EarlyReflection traceReceivingReflections(EffectiveQualityPolicy quality, AcousticScene scene,
                                                            Vec3 receivingPoint, Vec3 listener,
                                                            EarlyReflectionSolver.Casts budget) {
        return EarlyReflectionSolver.enabled(quality)
                ? EarlyReflectionSolver.receiving(scene, receivingPoint, listener, budget) : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Applying

    /** Writes an environment to the source and remembers it as the source's ordinary state. */
    @Nullable
    private static EnvironmentParameters apply(int sourceId, long generation,
                                               SoundPhysicsSoundPolicy.SoundContext context, Vec3 position,
                                               long tick, EnvironmentParameters environment,
                                               @Nullable EarlyReflection early, String kind) {
        // The early share comes off only what is written; APPLIED keeps the undiminished
        // environment so reapply can recompute the share.
        EnvironmentParameters effective = withEarlyFallback(sourceId, generation, environment, early);
        EfxResourceManager.ApplyResult result = EfxResourceManager.instance().applyOrdinary(sourceId, generation,
                OpenAlContextLifecycle.epoch(), effective.values(false));
        // A failed write leaves APPLIED, the smoother and the history untouched.
        if (!result.success()) return null;
        // The smoother continues from what was written, share included.
        SMOOTHER.confirmApplied(sourceId, generation, effective, context.category(), context.soundId(), System.nanoTime());
        APPLIED.put(sourceId, new Applied(generation, REVISIONS.incrementAndGet(), context.category(),
                context.soundId(), position, environment, early));
        record(sourceId, context.soundId(), context.category(), position, tick, kind, effective);
        return effective;
    }

    /** The part of the early reflection a renderer auxiliary plays itself is taken off lane 0 once its route sounds. */
    private static EnvironmentParameters withEarlyFallback(int sourceId, long generation,
                                                           EnvironmentParameters environment,
                                                           @Nullable EarlyReflection reflection) {
        EarlyFallback fallback = EARLY_FALLBACKS.get(sourceId);
        // The share comes off only for the same generation, with an early reflection present and
        // the renderer's route ready.
        if (fallback == null || fallback.generation != generation || reflection == null
                || !MultipathAudioRenderer.earlyFallbackReady(sourceId, generation, fallback.routeId())) return environment;
        // Power 0.4 at level 0.5 takes 0.2 off lane 0: 0.3 becomes 0.1, never below 0.
        float early = (float) Math.min(1.0, reflection.power() * fallback.auxiliaryLevel);
        float[] gains = environment.sendGains();
        gains[0] = Math.max(0.0F, gains[0] - early);
        return EnvironmentParameters.of(gains, environment.sendCutoffs(), environment.directCutoff(),
                environment.directGain(), environment.airAbsorption());
    }

    private static synchronized void record(int sourceId, @Nullable ResourceLocation sound,
                                            @Nullable SoundSource category, Vec3 position, long tick, String kind,
                                            EnvironmentParameters environment) {
        HISTORY.addLast(new AppliedEnvironmentSnapshot(sourceId, sound == null ? null : sound.toString(),
                category == null ? null : category.name(), position.x, position.y, position.z, tick, kind,
                environment.directCutoff(), environment.directGain(), environment.airAbsorption(),
                environment.sendGains(), environment.sendCutoffs()));
        while (HISTORY.size() > HISTORY_LIMIT) HISTORY.removeFirst();
    }

    /**
     * Where the engine's position write for this source is presented: the reflected position while
     * a presentation is active, else the physical one (which the presentation records).
     */
    public static Vec3 presentedPosition(int sourceId, long generation, Vec3 physical) {
        return ReflectedParentPresentation.position(sourceId, generation, physical);
    }

    /** Moves the source (the reflected presentation resets it to its physical place this way). */
    public static boolean setSoundPos(int sourceId, Vec3 position, @Nullable SoundSource category,
                                      @Nullable ResourceLocation sound) {
        AL10.alSource3f(sourceId, AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
        // alGetError returns and clears the context's error, so an error left by an earlier call
        // is reported here too.
        int error = AL10.alGetError();
        if (error != AL10.AL_NO_ERROR) {
            Loggers.warn("Setting the position of source {} ({} {}) failed: OpenAL error {}", sourceId, category, sound, error);
        }
        return error == AL10.AL_NO_ERROR;
    }

    // ---------------------------------------------------------------------------------------------
    // The renderer's view of the ordinary state

    @Nullable
    public static OrdinaryDirectBasis captureOrdinaryDirectBasis(int sourceId, long generation) {
        Applied applied = APPLIED.get(sourceId);
        // Null for a stale generation, so a reused id never yields an older sound's basis.
        if (applied == null || applied.generation != generation) return null;
        return new OrdinaryDirectBasis(generation, applied.revision, applied.environment.directGain(),
                applied.environment.directCutoff());
    }

    /** True while no newer ordinary evaluation has replaced the basis the renderer captured. */
    public static boolean ordinaryDirectBasisCurrent(int sourceId, long generation, OrdinaryDirectBasis basis) {
        Applied applied = APPLIED.get(sourceId);
        // Any later write, even of equal values, bumps the revision and ends the basis.
        return applied != null && basis != null && applied.generation == generation && basis.generation() == generation
                && applied.revision == basis.revision()
                && AudioSourceLifecycle.isCurrentGeneration(sourceId, generation);
    }

    /** The renderer restored the ordinary direct values: smoothing continues from them. */
    public static void confirmOrdinaryDirectRestoration(int sourceId, long generation, @Nullable SoundSource category,
                                                        @Nullable ResourceLocation sound) {
        Applied applied = APPLIED.get(sourceId);
        if (applied == null || applied.generation != generation) return;
        SMOOTHER.confirmApplied(sourceId, generation, applied.environment, category, sound, System.nanoTime());
    }

    /** A grouped member's direct path, written on the parent's ordinary filter by the renderer. */
    public static SpraFlightRecorderEvent.OpenAlWriteAction applyGroupDirectPresentation(
            int parentSourceId, long allocationEpoch, float gain, float lowpassGain, @Nullable SoundSource source,
            @Nullable ResourceLocation soundLocation) {
        Applied applied = APPLIED.get(parentSourceId);
        // The allocation epoch must equal the parent's applied generation.
        if (applied == null || applied.generation != allocationEpoch) return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        EnvironmentParameters current = applied.environment;
        // Exact float equality: identical values skip the write and keep the revision.
        if (current.directGain() == gain && current.directCutoff() == lowpassGain) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        // lowpassGain goes in as the direct cutoff and gain as the direct gain; sends and air stay
        // as applied.
        EnvironmentParameters next = EnvironmentParameters.of(current.sendGains(), current.sendCutoffs(), lowpassGain,
                gain, current.airAbsorption());
        EfxResourceManager.ApplyResult result = EfxResourceManager.instance().applyOrdinary(
                EffectiveQualityPolicy.current(), parentSourceId, allocationEpoch, OpenAlContextLifecycle.epoch(),
                next.values(false), true);
        // Only the direct filter's attachment decides success.
        if (!result.directAttached()) return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        // Counted under the class lock, as audioSnapshot reads it.
        synchronized (SoundPhysics.class) {
            sharedDirectFilterWrites++;
        }
        // A new revision, so the renderer's captured basis goes stale; category and sound come
        // from this call.
        APPLIED.put(parentSourceId, new Applied(applied.generation, REVISIONS.incrementAndGet(), source, soundLocation,
                applied.position, next, applied.early));
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    public static boolean multipathEnvironmentReady() {
        return EfxResourceManager.instance().ready();
    }

    public static boolean applyMultipathEnvironment(int sourceId, float gain, float cutoff, float airAbsorptionFactor,
                                                    float[] sendGains, float[] sendCutoffs) {
        // Epoch 0 stands for the default allocation epoch.
        return applyMultipathEnvironment(sourceId, 0L, gain, cutoff, airAbsorptionFactor, sendGains, sendCutoffs);
    }

    public static boolean applyMultipathEnvironment(int sourceId, long allocationEpoch, float gain, float cutoff,
                                                    float airAbsorptionFactor, float[] sendGains, float[] sendCutoffs) {
        return applyMultipathEnvironment(sourceId, allocationEpoch, gain, cutoff, airAbsorptionFactor, sendGains,
                sendCutoffs, 1.0F, EfxResourceManager.FilterKind.LOWPASS);
    }

    public static boolean applyMultipathEnvironment(int sourceId, long allocationEpoch, float gain, float cutoff,
                                                    float airAbsorptionFactor, float[] sendGains, float[] sendCutoffs,
                                                    float directLowFrequencyGain,
                                                    EfxResourceManager.FilterKind filterKind) {
        return EfxResourceManager.instance().applyMultipath(sourceId, allocationEpoch, OpenAlContextLifecycle.epoch(),
                new EfxResourceManager.EnvironmentValues(sendGains, sendCutoffs, gain, cutoff, airAbsorptionFactor,
                        directLowFrequencyGain, filterKind));
    }

    public static boolean multipathEnvironmentConfirmed(int sourceId, long allocationEpoch, float gain, float cutoff,
                                                        float airAbsorptionFactor, float[] sendGains,
                                                        float[] sendCutoffs) {
        return multipathEnvironmentConfirmed(sourceId, allocationEpoch, gain, cutoff, airAbsorptionFactor, sendGains,
                sendCutoffs, 1.0F, EfxResourceManager.FilterKind.LOWPASS);
    }

    public static boolean multipathEnvironmentConfirmed(int sourceId, long allocationEpoch, float gain, float cutoff,
                                                        float airAbsorptionFactor, float[] sendGains,
                                                        float[] sendCutoffs, float directLowFrequencyGain,
                                                        EfxResourceManager.FilterKind filterKind) {
        return EfxResourceManager.instance().multipathStateConfirmed(sourceId, allocationEpoch,
                OpenAlContextLifecycle.epoch(), new EfxResourceManager.EnvironmentValues(sendGains, sendCutoffs, gain,
                        cutoff, airAbsorptionFactor, directLowFrequencyGain, filterKind));
    }

    public static void releaseMultipathEnvironment(int sourceId) {
        releaseMultipathEnvironment(sourceId, 0L, true);
    }

    public static void releaseMultipathEnvironment(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
        EfxResourceManager.instance().releaseMultipath(sourceId, allocationEpoch, detachCurrentSource);
    }

    /**
     * An early-reflection auxiliary's environment: mapped onto the early-reflection sends. With
     * checkOnly nothing is written; the answer says whether the source already holds these values.
     */
    public static boolean reflectionEnvironment(int sourceId, long epoch, float gain, float highFrequency,
                                                float[] sends, float[] cutoffs, float lowFrequency, boolean checkOnly) {
        // Air absorption 0; a low-frequency gain under 1 selects a bandpass, otherwise a lowpass.
        EfxResourceManager.EnvironmentValues values = new EfxResourceManager.EnvironmentValues(sends, cutoffs, gain,
                highFrequency, 0.0F, lowFrequency,
                lowFrequency < 1.0F ? EfxResourceManager.FilterKind.BANDPASS : EfxResourceManager.FilterKind.LOWPASS,
                1.0F, true);
        return checkOnly
                ? EfxResourceManager.instance().multipathStateConfirmed(sourceId, epoch, OpenAlContextLifecycle.epoch(), values)
                : EfxResourceManager.instance().applyMultipath(sourceId, epoch, OpenAlContextLifecycle.epoch(), values);
    }

    // ---------------------------------------------------------------------------------------------
    // Early reflection ownership between the ordinary sends and the renderer's auxiliaries

    /**
     * The renderer's auxiliary for this parent takes level of the parent's early reflection; the
     * parent's lane 0 keeps the rest. Refused when the parent generation is no longer current.
     */
    public static boolean prepareEarlyOwnership(int parentSourceId, long parentGeneration, String routeId,
                                                double requestedLevel) {
        if (!AudioSourceLifecycle.isCurrentGeneration(parentSourceId, parentGeneration)) return false;
        // Clamped to 0..1 and non-finite values to 0: 1.7 becomes 1.
        double level = Double.isFinite(requestedLevel) ? Math.max(0.0, Math.min(1.0, requestedLevel)) : 0.0;
        EarlyFallback previous = EARLY_FALLBACKS.put(parentSourceId,
                new EarlyFallback(parentGeneration, routeId, level, true));
        // The parent is rewritten only for a new entry, a changed level or a changed generation; a
        // route id change alone skips the write and answers true. The stored entry stays pending
        // until refreshEarlyFallback clears it.
        return previous == null || previous.auxiliaryLevel != level || previous.generation != parentGeneration
                ? reapply(parentSourceId, parentGeneration) : true;
    }

    /** Writes the parent's last ordinary environment again with its current early share. */
    public static void refreshEarlyFallback(int parentSourceId, long parentGeneration) {
        EarlyFallback fallback = EARLY_FALLBACKS.get(parentSourceId);
        if (fallback == null || fallback.generation != parentGeneration) return;
        // pending records whether this rewrite failed, for maintainEarlyFallbacks to retry.
        EARLY_FALLBACKS.put(parentSourceId, new EarlyFallback(fallback.generation, fallback.routeId,
                fallback.auxiliaryLevel, !reapply(parentSourceId, parentGeneration)));
    }

    public static boolean hasEarlyFallbacks() {
        return !EARLY_FALLBACKS.isEmpty();
    }

    public static void clearAllEarlyFallbacks() {
        // Cleared before rewriting so each parent gets its whole early reflection back on lane 0.
        List<Integer> sources = List.copyOf(EARLY_FALLBACKS.keySet());
        EARLY_FALLBACKS.clear();
        for (int source : sources) {
            Applied applied = APPLIED.get(source);
            if (applied != null) reapply(source, applied.generation);
        }
    }

    /** Drops fallbacks of dead parents and retries the writes that failed. */
    public static void maintainEarlyFallbacks() {
        // Iterates a copy so entries can be removed; remove(key, value) spares an entry replaced
        // meanwhile.
        for (var entry : List.copyOf(EARLY_FALLBACKS.entrySet())) {
            EarlyFallback fallback = entry.getValue();
            if (!AudioSourceLifecycle.isCurrentGeneration(entry.getKey(), fallback.generation)) {
                EARLY_FALLBACKS.remove(entry.getKey(), fallback);
            } else if (fallback.pending) {
                refreshEarlyFallback(entry.getKey(), fallback.generation);
            }
        }
    }

    /**
     * The renderer withdrew its receiving routes. Early shares are only ever granted to renderer
     * routes, so every parent takes its whole early reflection back on its ordinary sends.
     */
    public static void revokeReceivingFallbacks() {
        clearAllEarlyFallbacks();
    }

    public static boolean pendingQualityFallbacks() {
        return EARLY_FALLBACKS.values().stream().anyMatch(EarlyFallback::pending);
    }

    /** Rewrites the ordinary environment of the monitored sources; true when every write held. */
    public static boolean refreshReflectionMonitorOutputs(Map<Integer, Long> members) {
        boolean confirmed = true;
        for (var member : members.entrySet()) {
            Applied applied = APPLIED.get(member.getKey());
            // Missing or stale members are skipped and do not count as failures.
            if (applied == null || applied.generation != member.getValue()) continue;
            confirmed &= reapply(member.getKey(), member.getValue());
        }
        return confirmed;
    }

    /** A group's reflection publication for this member ends: its early reflection is dropped. */
    public static void revokeReflectionPublication(int sourceId, long generation, String reason) {
        // The renderer's reflection is revoked even when the ordinary state holds no early
        // reflection.
        MultipathAudioRenderer.revokeSourceReflection(sourceId, generation, reason);
        Applied applied = APPLIED.get(sourceId);
        if (applied == null || applied.generation != generation || applied.early == null) return;
        APPLIED.put(sourceId, new Applied(applied.generation, REVISIONS.incrementAndGet(), applied.category,
                applied.sound, applied.position, applied.environment, null));
        // The fallback goes with the early reflection, then lane 0 is rewritten without either.
        EARLY_FALLBACKS.remove(sourceId);
        if (!reapply(sourceId, generation)) Loggers.warn("Revoking reflections of source {} ({}) failed", sourceId, reason);
    }

    private static boolean reapply(int sourceId, long generation) {
        Applied applied = APPLIED.get(sourceId);
        if (applied == null || applied.generation != generation) return false;
        // The share is recomputed against the renderer's current state.
        EnvironmentParameters effective = withEarlyFallback(sourceId, generation, applied.environment, applied.early);
        return EfxResourceManager.instance().applyOrdinary(sourceId, generation, OpenAlContextLifecycle.epoch(),
                effective.values(false)).success();
    }

    // ---------------------------------------------------------------------------------------------
    // Quality

    public static boolean qualityMaintenanceNeeded() {
        return EfxResourceManager.instance().qualityMaintenanceNeeded();
    }

    /** The quality master changed: ordinary states are revoked and restored by the manager. */
    public static void qualityChanged() {
        // Cleared before the transition so no source smooths from values of the old quality.
        SMOOTHER.clear();
        SoundProcessingDeduper.clear();
        EfxResourceManager.instance().applyQualityTransition();
    }

    public static void maintainQuality() {
        EfxResourceManager.instance().applyQualityTransition();
    }

    /** The manager finished restoring a source: its ordinary state is evaluated afresh next time. */
    public static void ordinaryQualityRestored(int sourceId, long generation) {
        Applied applied = APPLIED.get(sourceId);
        // Only state of the named generation is removed; smoothing is cleared regardless.
        if (applied != null && applied.generation == generation) APPLIED.remove(sourceId, applied);
        EARLY_FALLBACKS.computeIfPresent(sourceId, (id, fallback) -> fallback.generation == generation ? null : fallback);
        SMOOTHER.clearSource(sourceId);
    }

    // ---------------------------------------------------------------------------------------------
    // Exterior receiver occlusion (used by the propeller receiver voicing)

    public static ReceiverOcclusionSample sampleExteriorReceiverOcclusion(AcousticScene scene, Vec3 point, Vec3 receiver,
                                                                          @Nullable SoundSource category,
                                                                          @Nullable ResourceLocation sound) {
        SoundPhysicsConfig config = Objects.requireNonNull(SoundPhysicsMod.CONFIG, "config");
        // One segment from the point, with propeller overrides and no variation.
        Occlusion occlusion = segmentOcclusion(scene, point, receiver, config, true);
        return new ReceiverOcclusionSample(PropellerLargeEmitterOcclusion.SampleResult.raw(occlusion.value()),
                occlusion.rayCasts(), occlusion.authoritative());
    }

    public static ExteriorReceiverCenterSampler exteriorReceiverCenterSampler(@Nullable SoundSource category,
                                                                              @Nullable ResourceLocation sound) {
        return new ExteriorReceiverCenterSampler(Objects.requireNonNull(SoundPhysicsMod.CONFIG, "config"));
    }

    /**
     * The centre occlusion of an exterior emitter, measured one sample per step: the centre first,
     * then (with occlusion_variation and without strict_occlusion) six points around it; the
     * clearest sample wins.
     */
    public static final class ExteriorReceiverCenterSampler {
        private final SoundPhysicsConfig config;
        private final int samples;
        private int step;
        private int rayCasts;
        private boolean authoritative = true;
        private double best = Double.POSITIVE_INFINITY;

        private ExteriorReceiverCenterSampler(SoundPhysicsConfig config) {
            this.config = config;
            // Seven samples (the centre and six offsets) with variation, else the centre alone.
            this.samples = config.strictOcclusion.get() || config.occlusionVariation.get() <= 0.0 ? 1 : 7;
        }

        public boolean complete() {
            return step >= samples;
        }

        public int rayCasts() {
            return rayCasts;
        }

        public void step(AcousticScene scene, Vec3 center, Vec3 receiver) {
            if (complete()) return;
            // Read on every step, so a config change mid-sampling changes the later offsets.
            double offset = config.occlusionVariation.get() * VARIATION_OFFSET;
            Vec3 shift = switch (step) {
                case 1 -> new Vec3(offset, 0, 0);
                case 2 -> new Vec3(-offset, 0, 0);
                case 3 -> new Vec3(0, offset, 0);
                case 4 -> new Vec3(0, -offset, 0);
                case 5 -> new Vec3(0, 0, offset);
                case 6 -> new Vec3(0, 0, -offset);
                // Step 0 is the centre.
                default -> Vec3.ZERO;
            };
            Occlusion sample = segmentOcclusion(scene, center.add(shift), receiver, config, true);
            rayCasts += sample.rayCasts();
            authoritative &= sample.authoritative();
            best = Math.min(best, sample.value());
            step++;
        }

        public ReceiverCenterOcclusion result() {
            // NaN and not authoritative until every sample is taken.
            return new ReceiverCenterOcclusion(complete() ? best : Double.NaN, complete() && authoritative);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Diagnostics

    public static synchronized AudioSnapshot audioSnapshot() {
        EfxResourceManager efx = EfxResourceManager.instance();
        return new AudioSnapshot(efx.ready(), efxInitCount, efxDestroyCount, efxLastInitReason, efxLastDestroyReason,
                efx.globalState().map(state -> state.slots().length).orElse(0), efx.maximumAuxiliarySends(),
                efx.ordinaryStateCount(), efx.ordinaryFiltersCreated(), efx.ordinaryFiltersDeleted(),
                sharedDirectFilterWrites);
    }

    /** The latest applied environments, newest last, at most limit of them. */
    public static synchronized List<AppliedEnvironmentSnapshot> appliedEnvironmentSnapshots(int limit) {
        List<AppliedEnvironmentSnapshot> all = List.copyOf(HISTORY);
        // With 256 held and limit 10 the newest 10 are returned; a negative limit gives none.
        return all.subList(Math.max(0, all.size() - Math.max(0, limit)), all.size());
    }

    public static String audioStatusText() {
        AudioSnapshot audio = audioSnapshot();
        return "efx=" + (audio.efxInitialized() ? "ready" : "off")
                + " init=" + audio.efxInitCount() + " (" + audio.efxLastInitReason() + ")"
                + " destroy=" + audio.efxDestroyCount() + " (" + audio.efxLastDestroyReason() + ")"
                + " slots=" + audio.activeAuxSlots() + " sends=" + audio.maxAuxSends()
                + " sources=" + audio.activePerSourceFilters()
                + " filters=" + audio.perSourceFiltersCreated() + "/" + audio.perSourceFiltersDeleted()
                + " " + EfxResourceManager.instance().qualityStatus();
    }
}
