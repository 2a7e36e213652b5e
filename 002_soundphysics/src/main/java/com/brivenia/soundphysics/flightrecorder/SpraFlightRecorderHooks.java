/*
 * Routes sound-evaluation and OpenAL presentation telemetry into a pluggable event sink for one
 * recording session, identified by a positive epoch. install publishes an immutable CaptureState
 * through a volatile field, update swaps its mode and ray limit, and detach or any producer
 * failure replaces it with the inactive state. Every hook reads that state once into a local and
 * returns early when it is inactive. Per-source evaluations are opened with beginEvaluation, kept
 * in a thread-local so ray hooks on the same thread can reach them, and closed with
 * finishEvaluation. Doppler and long-range events are thinned before emission, and the skipped
 * ones are counted in atomic aggregates that callers drain.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundPhysicsTrace;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.multipath.ApertureMouthConstraint;
import com.brivenia.soundphysics.multipath.EarlyReflectionEmission;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.multipath.PhysicalPortalSpectralTransport;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

/**
 * Bridge from hot paths to the recorder's event sink. Evaluation captures are
 * thread-local; service and lifecycle hooks only enqueue completed events.
 */
public final class SpraFlightRecorderHooks {
    /**
     * Epoch 0 and a null sink, allocator and failure target make active() false, so this value is
     * the no-session sentinel that detach and producerFailure restore.
     */
    private static final CaptureState INACTIVE = new CaptureState(0L, null, null, null, SpraFlightRecorderMode.IDLE, 0);
    /**
     * Holds the capture opened by beginEvaluation on this thread until finishEvaluation removes
     * it; the ray and candidate hooks read it without receiving the capture as an argument.
     */
    private static final ThreadLocal<SpraAcousticEvaluationCapture> CURRENT_EVALUATION = new ThreadLocal<>();
    /**
     * Replaced wholesale rather than mutated, so a hook that copies it into a local sees one
     * consistent epoch, sink and mode even if install, update or detach runs meanwhile.
     */
    private static volatile CaptureState state = INACTIVE;
    /**
     * Kept apart from the capture state: install leaves it untouched, while detach resets it to
     * the inactive placeholder with tick -1.
     */
    private static volatile SpraListenerFrame listenerFrame = SpraListenerFrame.unavailable("recorder_inactive", -1L);
    /**
     * Last seen Doppler signature per "sourceId@generation" key; compared by
     * shouldCaptureFullDoppler and removed when a source is destroyed during a detail session.
     */
    private static final ConcurrentMap<String, DopplerSignature> DOPPLER_SIGNATURES = new ConcurrentHashMap<>();
    /**
     * Doppler evaluations emitted in full versus only counted; both are zeroed by install and by
     * drainDopplerAggregate.
     */
    private static final AtomicLong DOPPLER_AGGREGATED = new AtomicLong();
    private static final AtomicLong DOPPLER_FULL = new AtomicLong();
    /**
     * Long-range counterparts: full counts events admitted by admitLongRange, and aggregated
     * counts calls made while the mode lacks detail; events refused by the per-tick cap go to
     * neither.
     */
    private static final AtomicLong LONG_RANGE_AGGREGATED = new AtomicLong();
    private static final AtomicLong LONG_RANGE_FULL = new AtomicLong();
    /**
     * Guards longRangeCapTick and longRangeFullThisTick, which must change together for the
     * per-tick cap to hold under concurrent callers.
     */
    private static final Object LONG_RANGE_CAP_LOCK = new Object();
    /**
     * Long.MIN_VALUE differs from any non-negative tick and from the -1 fallback, so the first
     * long-range event after install starts a fresh count.
     */
    private static long longRangeCapTick = Long.MIN_VALUE;
    private static int longRangeFullThisTick;
    /**
     * Sound ids whose Doppler evaluations bypass change detection; replaced with an immutable copy
     * by setDiagnosticTargets.
     */
    private static volatile Set<String> diagnosticTargets = Set.of();

    private SpraFlightRecorderHooks() {}

    /**
     * Clears all Doppler and long-range bookkeeping first and publishes the new state only after
     * that reset. The sink doubles as the failure target, mode must be non-null, and the ray limit
     * is raised to at least 1, so 0 or -5 both become 1. A non-positive epoch still installs, but
     * the session stays inactive because active() requires an epoch above 0.
     */
    public static void install(long epoch, EventSink sink, SequenceAllocator sequenceAllocator,
                               SpraFlightRecorderMode mode, int extremeRayLimit) {
        DOPPLER_SIGNATURES.clear();
        DOPPLER_AGGREGATED.set(0L);
        DOPPLER_FULL.set(0L);
        LONG_RANGE_AGGREGATED.set(0L);
        LONG_RANGE_FULL.set(0L);
        synchronized (LONG_RANGE_CAP_LOCK) {
            longRangeCapTick = Long.MIN_VALUE;
            longRangeFullThisTick = 0;
        }
        state = new CaptureState(epoch, Objects.requireNonNull(sink, "sink"),
                Objects.requireNonNull(sequenceAllocator, "sequenceAllocator"), sink,
                Objects.requireNonNull(mode, "mode"), Math.max(1, extremeRayLimit));
    }

    /**
     * Changes mode and ray limit only when a session is active and the caller's epoch matches, so
     * a stale controller from an earlier session cannot alter the current one. Sink, allocator and
     * failure target carry over unchanged, and captures already open keep their own state, which
     * currentEvaluation checks separately.
     */
    public static void update(long epoch, SpraFlightRecorderMode mode, int extremeRayLimit) {
        CaptureState current = state;
        if (!current.active() || current.epoch != epoch) return;
        state = new CaptureState(current.epoch, current.sink, current.sequenceAllocator, current.failureTarget,
                Objects.requireNonNull(mode, "mode"), Math.max(1, extremeRayLimit));
    }

    /**
     * The epoch check keeps an older session's teardown from deactivating a newer one; the
     * listener frame is reset only in that case.
     */
    public static void detach(long epoch) {
        CaptureState current = state;
        if (current.active() && current.epoch == epoch) {
            state = INACTIVE;
            listenerFrame = SpraListenerFrame.unavailable("recorder_inactive", -1L);
        }
    }

    public static boolean sessionActive() { return state.active(); }
    /**
     * Returns IDLE once the session is inactive, because the INACTIVE sentinel carries that mode.
     */
    public static SpraFlightRecorderMode mode() { return state.mode; }

    /**
     * Ignored while no session is active; a null frame is stored as an explicit
     * "listener_frame_missing" placeholder stamped with the current tick, so presentation events
     * still carry a frame.
     */
    public static void publishListenerFrame(@Nullable SpraListenerFrame frame) {
        CaptureState current = state;
        if (!current.active()) return;
        listenerFrame = frame == null
                ? SpraListenerFrame.unavailable("listener_frame_missing", currentGameTick()) : frame;
    }

    public static SpraListenerFrame listenerFrame() { return listenerFrame; }

    /**
     * Both flags consult the mode only for an active session, so they read false after detach or a
     * producer failure.
     */
    public static boolean detailedMetricsRequested() {
        return state.active() && state.mode.detail();
    }

    public static boolean extremeEvidenceRequested() {
        return state.active() && state.mode.capturesRayEvidence();
    }

    /**
     * Falls back to -1 when there is no client level or when the lookup throws anything, so every
     * hook can call it without its own guard.
     */
    public static long currentGameTick() {
        try {
            return Minecraft.getInstance().level == null ? -1L
                    : Minecraft.getInstance().level.getGameTime();
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Overload for callers without a policy context: the wrapper and effective class names both
     * reuse soundInstanceClass, positional tickability and underlying looping also take the
     * tickable value, resolution is fixed to "resolved", and the continuity reason is
     * "underlying_tickable" for true and "one_shot" for false.
     */
    @Nullable
    public static SpraAcousticEvaluationCapture beginEvaluation(
            int sourceId, long sourceGeneration, @Nullable ResourceLocation sound,
            @Nullable SoundSource category, @Nullable String soundInstanceClass,
            boolean relative, boolean noAttenuation, boolean streaming, boolean startEvent,
            boolean tickable, boolean auxOnly, double sourceX, double sourceY,
            double sourceZ) {
        // A supplied tickable flag is also the underlying continuity truth.
        return beginEvaluationWithSemantics(sourceId, sourceGeneration, sound, category,
                soundInstanceClass, relative, noAttenuation, streaming, startEvent, tickable,
                soundInstanceClass, soundInstanceClass, tickable, tickable, tickable, "resolved",
                tickable ? "underlying_tickable" : "one_shot", auxOnly, sourceX, sourceY, sourceZ);
    }

    /**
     * A null context is rebuilt from just the sound and category, so the remaining flags come from
     * SoundContext.of. The semantic state name is lowercased with the root locale so the recorded
     * string does not vary with the user's locale.
     */
    @Nullable
    public static SpraAcousticEvaluationCapture beginEvaluation(
            int sourceId, long sourceGeneration, @Nullable ResourceLocation sound,
            @Nullable SoundSource category, SoundPhysicsSoundPolicy.SoundContext context,
            boolean auxOnly, double sourceX, double sourceY, double sourceZ) {
        SoundPhysicsSoundPolicy.SoundContext safe = context == null
                ? SoundPhysicsSoundPolicy.SoundContext.of(sound, category) : context;
        return beginEvaluationWithSemantics(sourceId, sourceGeneration, sound, category,
                safe.soundInstanceClassName(), safe.relative(), safe.noAttenuation(),
                safe.streaming(), safe.startEvent(), safe.tickable(),
                safe.delegatedWrapperClassName(), safe.underlyingSoundInstanceClassName(),
                safe.tickable(), safe.underlyingTickable(), safe.underlyingLooping(),
                safe.semanticState().name().toLowerCase(java.util.Locale.ROOT),
                com.brivenia.soundphysics.SoundPhysicsSoundPolicy
                        .acousticContinuityReason(safe).diagnosticName(),
                auxOnly, sourceX, sourceY, sourceZ);
    }

    /**
     * Returns null without allocating when no session is active or the mode does not capture
     * acoustic events; callers still hand the result to finishEvaluation, which accepts null.
     * Class names are cut to 256 characters, and sound and category to 512 via safeString. A new
     * capture replaces any capture already stored for this thread. If construction throws,
     * producerFailure ends the session and null is returned, so a recorder fault does not
     * propagate into the audio path.
     */
    @Nullable
    private static SpraAcousticEvaluationCapture beginEvaluationWithSemantics(
            int sourceId, long sourceGeneration, @Nullable ResourceLocation sound, @Nullable SoundSource category,
            @Nullable String soundInstanceClass, boolean relative, boolean noAttenuation,
            boolean streaming, boolean startEvent, boolean tickable,
            @Nullable String wrapperSoundInstanceClass, @Nullable String effectiveSoundInstanceClass,
            boolean positionalTickable, boolean underlyingTickable,
            boolean underlyingLooping, String semanticResolution, String continuityReason,
            boolean auxOnly, double sourceX, double sourceY,
            double sourceZ) {
        CaptureState current = state;
        if (!current.active() || !current.mode.capturesAcousticEvents()) return null;
        try {
            SpraAcousticEvaluationCapture capture = new SpraAcousticEvaluationCapture(current, sourceId,
                    sourceGeneration, safeString(sound), safeString(category),
                    bounded(soundInstanceClass, 256), relative, noAttenuation, streaming, startEvent,
                    tickable, bounded(wrapperSoundInstanceClass, 256),
                    bounded(effectiveSoundInstanceClass, 256),
                    positionalTickable, underlyingTickable, underlyingLooping,
                    semanticResolution,
                    continuityReason, auxOnly,
                    new SpraFlightRecorderRayEvidence.Vec3Value(sourceX, sourceY, sourceZ),
                    currentGameTick());
            // Stored only after construction succeeds, so a failed constructor leaves the thread's
            // previous value in place.
            CURRENT_EVALUATION.set(capture);
            return capture;
        } catch (Throwable t) {
            producerFailure(current, t);
            return null;
        }
    }

    /**
     * Turns any exception from finish into producerFailure for the capture's own session state,
     * then clears the thread-local only if it still holds this capture; a capture replaced by a
     * later beginEvaluation on the same thread is left for its own finish call.
     */
    public static void finishEvaluation(@Nullable SpraAcousticEvaluationCapture capture) {
        if (capture == null) return;
        try {
            capture.finish();
        } catch (Throwable t) {
            producerFailure(capture.captureState(), t);
        } finally {
            if (CURRENT_EVALUATION.get() == capture) CURRENT_EVALUATION.remove();
        }
    }

    /**
     * Both the live session and the capture's own state must be in a detail mode: a capture
     * started under a non-detail mode stays hidden even after update switches the session to
     * detail, and all captures are hidden once the session goes inactive.
     */
    @Nullable
    public static SpraAcousticEvaluationCapture currentEvaluation() {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return null;
        SpraAcousticEvaluationCapture capture = CURRENT_EVALUATION.get();
        return capture != null && capture.captureState().mode().detail() ? capture : null;
    }

    /** Returns this thread's capture without the detail-mode check that currentEvaluation applies. */
    @Nullable
    public static SpraAcousticEvaluationCapture evaluationCapture() {
        return CURRENT_EVALUATION.get();
    }

    /**
     * What the primary source presents once its evaluation was submitted: its position, gain and
     * pitch, and its direct filter's gain and cutoff, read back from OpenAL beside what was submitted.
     */
    public static void primaryPresentation(@Nullable SpraAcousticEvaluationCapture capture, int sourceId,
                                           SoundPhysics.EnvironmentParameters submitted, boolean succeeded) {
        // A null capture means nothing is being recorded, so no OpenAL queries are issued at all.
        if (capture == null) return;
        float[] x = new float[1], y = new float[1], z = new float[1];
        AL10.alGetSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        float gain = AL10.alGetSourcef(sourceId, AL10.AL_GAIN);
        float pitch = AL10.alGetSourcef(sourceId, AL10.AL_PITCH);
        float air = AL10.alGetSourcef(sourceId, EXTEfx.AL_AIR_ABSORPTION_FACTOR);
        int filter = EfxResourceManager.instance().directFilterFor(sourceId);
        // A filter id of 0 is never queried; NaN marks those values as absent rather than as a
        // real gain or cutoff of zero.
        float directGain = filter == 0 ? Float.NaN : EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAIN);
        float directCutoff = filter == 0 ? Float.NaN : EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF);
        // One alGetError after all reads decides validity for every readback at once; under
        // OpenAL's sticky error model it also reports an error left pending by earlier calls, and
        // then position, gain, pitch, air absorption and filter values are all recorded as failed.
        boolean read = AL10.alGetError() == AL10.AL_NO_ERROR;
        String status = read ? "openal_readback" : "openal_readback_failed";
        capture.primaryNativeOpenAlPosition(read ? new Vec3(x[0], y[0], z[0]) : null, status);
        capture.primaryOpenAlSourceControls(read ? gain : null, read ? pitch : null, status);
        // Submitted values are recorded whatever the readback outcome; the sends are packed in
        // order 0 to 3, while the readback side carries no send arrays, only direct gain, cutoff
        // and air absorption, with NaN when the read failed.
        capture.primaryEnvironmentSubmission(new SpraAcousticEvaluationCapture.EnvironmentValues(submitted.directGain(),
                        submitted.directCutoff(), submitted.airAbsorption(),
                        new float[]{submitted.sendGain0(), submitted.sendGain1(), submitted.sendGain2(), submitted.sendGain3()},
                        new float[]{submitted.sendCutoff0(), submitted.sendCutoff1(), submitted.sendCutoff2(),
                                submitted.sendCutoff3()}),
                new SpraAcousticEvaluationCapture.EnvironmentValues(read ? directGain : Float.NaN,
                        read ? directCutoff : Float.NaN, read ? air : Float.NaN, null, null),
                succeeded, succeeded ? null : "ordinary_apply_failed");
    }

    /**
     * The ray-context hooks do nothing unless currentEvaluation yields a capture, which needs a
     * detail session and an open capture on this thread.
     */
    public static void setRayContext(SpraFlightRecorderRayEvidence.RayKind kind, int bounceIndex) {
        SpraAcousticEvaluationCapture capture = currentEvaluation();
        if (capture != null) capture.setRayContext(kind, bounceIndex);
    }

    public static void clearRayContext() {
        SpraAcousticEvaluationCapture capture = currentEvaluation();
        if (capture != null) capture.clearRayContext();
    }

    /**
     * The trace counter is bumped on every call, whether or not a recorder session exists; only
     * the per-ray evidence depends on detail mode and an open capture. Root rays use the literal
     * space id "root".
     */
    public static void recordRootRay(Vec3 from, Vec3 to, Vec3 actualEnd, boolean hit, @Nullable Vec3 normal) {
        SoundPhysicsTrace.count(hit ? SoundPhysicsTrace.Counter.ROOT_RAY_HITS : SoundPhysicsTrace.Counter.ROOT_RAY_MISSES);
        SpraAcousticEvaluationCapture capture = currentEvaluation();
        if (capture != null) capture.recordRay(SpraFlightRecorderRayEvidence.Backend.ROOT,
                "root", from, to, actualEnd, hit, normal);
    }

    /**
     * Same split as recordRootRay: the hit or miss counter always moves, and the caller's acoustic
     * space id is attached to the evidence.
     */
    public static void recordSableRay(String acousticSpaceId, Vec3 from, Vec3 to, Vec3 actualEnd,
                                      boolean hit, @Nullable Vec3 normal) {
        SoundPhysicsTrace.count(hit ? SoundPhysicsTrace.Counter.SABLE_RAY_HITS : SoundPhysicsTrace.Counter.SABLE_RAY_MISSES);
        SpraAcousticEvaluationCapture capture = currentEvaluation();
        if (capture != null) capture.recordRay(SpraFlightRecorderRayEvidence.Backend.SABLE,
                acousticSpaceId, from, to, actualEnd, hit, normal);
    }

    public static void recordSableCandidateTest() {
        SpraAcousticEvaluationCapture capture = currentEvaluation();
        if (capture != null) capture.recordCandidateTest();
    }

    /**
     * Counted in the trace even when no capture is open to receive the failure.
     */
    public static void recordSableFailure() {
        SoundPhysicsTrace.count(SoundPhysicsTrace.Counter.SABLE_RAY_FAILURES);
        SpraAcousticEvaluationCapture capture = currentEvaluation();
        if (capture != null) capture.recordSableFailure();
    }

    /**
     * Lifecycle events need a detail session and reserve one sequence number each before offering.
     * A positive previous generation marks the id as reused: previousGeneration 3 gives
     * "source_reused", 0 gives "source_created".
     */
    public static void sourceCreated(int sourceId, long generation, long previousGeneration) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.SourceLifecycle(current.epoch,
                current.sequenceAllocator.reserve(1),
                System.currentTimeMillis(), System.nanoTime(), currentGameTick(), current.mode,
                threadName(), previousGeneration > 0L ? "source_reused" : "source_created",
                sourceId, generation, previousGeneration, null, null, null, null, null));
    }

    /**
     * Start events fix previousGeneration to 0; the source identity object is rendered with
     * String.valueOf and capped at 512 characters.
     */
    public static void sourceStarted(int sourceId, long generation, @Nullable ResourceLocation sound,
                                     @Nullable SoundSource category, @Nullable String soundInstanceClass,
                                     @Nullable Vec3 position, @Nullable Object sourceIdentity) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.SourceLifecycle(current.epoch,
                current.sequenceAllocator.reserve(1),
                System.currentTimeMillis(), System.nanoTime(), currentGameTick(), current.mode,
                threadName(), "source_started", sourceId, generation, 0L, safeString(sound),
                safeString(category), bounded(soundInstanceClass, 256), vec(position),
                safeString(sourceIdentity)));
    }

    /**
     * The signature removal sits after the detail-mode check, so it happens only while a detail
     * session is active; a later generation of the same id uses a different key regardless.
     */
    public static void sourceDestroyed(int sourceId, long generation) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.SourceLifecycle(current.epoch,
                current.sequenceAllocator.reserve(1),
                System.currentTimeMillis(), System.nanoTime(), currentGameTick(), current.mode,
                threadName(), "source_destroyed", sourceId, generation, 0L, null, null, null,
                null, null));
        DOPPLER_SIGNATURES.remove(sourceKey(sourceId, generation));
    }

    /**
     * String fields are capped, 64 characters for kinds, 256 for ids and 512 for the reason, after
     * CR and LF become spaces, keeping each event single-line.
     */
    public static void multipathLifecycle(
            String eventKind, String groupId, int parentSourceId, long parentGeneration,
            int auxiliarySourceId, int bufferId, String routeId,
            @Nullable String previousRouteId, String rendererOwnershipKind,
            String rendererOwnershipId, @Nullable String physicalLineageId,
            String assignmentType, long allocationEpoch,
            int parentOffset, int auxiliaryOffset, @Nullable String reason) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.MultipathLifecycle(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                currentGameTick(), current.mode, threadName(), bounded(eventKind, 64),
                bounded(groupId, 256), parentSourceId, parentGeneration, auxiliarySourceId,
                bufferId, bounded(routeId, 256), bounded(previousRouteId, 256),
                bounded(rendererOwnershipKind, 64), bounded(rendererOwnershipId, 256),
                bounded(physicalLineageId, 256), bounded(assignmentType, 64), allocationEpoch,
                parentOffset, auxiliaryOffset, bounded(reason, 512)));
    }

    /**
     * Mouth-constraint and listener-image containment are evaluated separately for the target,
     * smoothed and submitted positions, each yielding null when the constraint or position is
     * absent. The image mode reads "unavailable" when no image is given, and the event takes
     * whichever listener frame was last published.
     */
    public static void multipathPresentation(
            String groupId, int parentSourceId, long parentGeneration, String routeId,
            @Nullable String predecessorRouteId, String rendererOwnershipKind,
            String rendererOwnershipId, @Nullable String physicalLineageId,
            String assignmentType, int auxiliarySourceId, long allocationEpoch,
            @Nullable Vec3 targetPosition,
            @Nullable Vec3 smoothedPosition, @Nullable Vec3 submittedPosition,
            @Nullable Float parentSourceGain, @Nullable Float distanceCompensation, @Nullable Float timingGain,
            @Nullable Float auxiliaryGain, @Nullable Float submittedAuxiliaryGain,
            @Nullable Float pitch,
            @Nullable Float submittedPitch, @Nullable Float routeGain,
            @Nullable Float routeCutoff, @Nullable Float routeAir,
            @Nullable SpraFlightRecorderEvent.OpenAlWriteAction positionAction,
            @Nullable SpraFlightRecorderEvent.OpenAlWriteAction gainAction,
            @Nullable SpraFlightRecorderEvent.OpenAlWriteAction pitchAction,
            @Nullable SpraFlightRecorderEvent.OpenAlWriteAction environmentAction, boolean writeSucceeded,
            String updateReason, @Nullable ApertureMouthConstraint mouthConstraint,
            @Nullable MultipathRouteSearch.ListenerAudibleImage listenerImage) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.OpenAlPresentation(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                currentGameTick(), current.mode, threadName(), parentSourceId, parentGeneration,
                bounded(groupId, 256), bounded(routeId, 256), bounded(predecessorRouteId, 256),
                auxiliarySourceId, bounded(rendererOwnershipKind, 64),
                bounded(rendererOwnershipId, 256), bounded(physicalLineageId, 256),
                bounded(assignmentType, 64), allocationEpoch, vec(targetPosition), vec(smoothedPosition),
                vec(submittedPosition), parentSourceGain, distanceCompensation, timingGain,
                auxiliaryGain, submittedAuxiliaryGain, pitch, submittedPitch, routeGain,
                routeCutoff, routeAir, positionAction, gainAction, pitchAction,
                environmentAction, writeSucceeded, bounded(updateReason, 128),
                mouthConstraint == null ? null
                        : bounded(mouthConstraint.structuralApertureId(), 256),
                mouthConstraintStatus(mouthConstraint, targetPosition),
                mouthConstraintStatus(mouthConstraint, smoothedPosition),
                mouthConstraintStatus(mouthConstraint, submittedPosition),
                listenerImage == null ? "unavailable" : listenerImage.mode().name().toLowerCase(Locale.ROOT),
                listenerImage == null ? null : vec(listenerImage.audibleImagePoint()),
                listenerImage != null && listenerImage.presentationConstraint().available(),
                listenerImageConstraintStatus(listenerImage, targetPosition),
                listenerImageConstraintStatus(listenerImage, smoothedPosition),
                listenerImageConstraintStatus(listenerImage, submittedPosition),
                listenerFrame));
    }

    /**
     * Null means not evaluated: no constraint, an unavailable one, or no position; only otherwise
     * is containsWorld consulted.
     */
    @Nullable
    private static Boolean mouthConstraintStatus(@Nullable ApertureMouthConstraint constraint,
                                                 @Nullable Vec3 position) {
        return constraint == null || !constraint.available() || position == null
                ? null : constraint.containsWorld(position);
    }

    /**
     * Same detail gate and sequencing as the other presentation hooks; the transport result and
     * write action are passed through as objects without bounding.
     */
    public static void portalSpectralPresentation(
            String groupId, int sourceId, long generation, String routeId, int auxiliarySourceId,
            long allocationEpoch, PhysicalPortalSpectralTransport.Result transport,
            SpraFlightRecorderEvent.OpenAlWriteAction action) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.PortalSpectralPresentation(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                currentGameTick(), current.mode, threadName(), sourceId, generation,
                bounded(groupId, 256), bounded(routeId, 256), auxiliarySourceId,
                allocationEpoch, transport, action));
    }

    /**
     * Shortest overload: submitted dry and short-wet gains default to 0.0 and the monitor mode to
     * "normal", then it delegates further with a retirement age of 0.
     */
    public static void earlyReflectionPresentation(
            String group, int source, long generation, EarlyReflectionEmission emission,
            int auxiliary, long allocation, boolean bundleReady, String ownership,
            double nativeShare, double submittedGain, String reason) {
        earlyReflectionPresentation(group, source, generation, emission, auxiliary, allocation,
                bundleReady, ownership, nativeShare, submittedGain, reason, 0.0, 0.0, "normal");
    }

    public static void earlyReflectionPresentation(
            String group, int source, long generation, EarlyReflectionEmission emission,
            int auxiliary, long allocation, boolean bundleReady, String ownership,
            double nativeShare, double submittedGain, String reason,
            double submittedDry, double submittedShortWet, String monitorMode) {
        earlyReflectionPresentation(group, source, generation, emission, auxiliary, allocation,
                bundleReady, ownership, nativeShare, submittedGain, reason, submittedDry,
                submittedShortWet, monitorMode, 0L);
    }

    /**
     * Builds the event; ownership and monitor mode are capped at 32 characters, the group at 256
     * and the reason at 128.
     */
    public static void earlyReflectionPresentation(
            String group, int source, long generation, EarlyReflectionEmission emission,
            int auxiliary, long allocation, boolean bundleReady, String ownership,
            double nativeShare, double submittedGain, String reason,
            double submittedDry, double submittedShortWet, String monitorMode,
            long retirementAgeNanos) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.EarlyReflectionPresentation(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                currentGameTick(), current.mode, threadName(), source, generation,
                bounded(group, 256), emission, auxiliary, allocation, bundleReady,
                bounded(ownership, 32), nativeShare, submittedGain, bounded(reason, 128),
                submittedDry, submittedShortWet, bounded(monitorMode, 32), retirementAgeNanos));
    }


    /**
     * Carries the caller's envelope and OpenAL write action; only the group id and reason are
     * bounded.
     */
    public static void directPresentation(
            String groupId, int sourceId, long generation, long presentationEpoch,
            PropellerDirectClearingResponse.Envelope envelope,
            PropellerDirectClearingResponse.Value presented, float monitorScalar,
            long evaluatedNanos, @Nullable SpraFlightRecorderEvent.OpenAlWriteAction action, String reason) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.DirectPresentation(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                currentGameTick(), current.mode, threadName(), sourceId, generation,
                bounded(groupId, 256), presentationEpoch, envelope, presented,
                monitorScalar, evaluatedNanos, action, bounded(reason, 128)));
    }

    /**
     * Reuses the DirectPresentation event for whole-group output: envelope and write action are
     * null, the reason is fixed to "current_physical_transfer", and the group power is attached.
     */
    public static void groupPresentation(
            String groupId, int sourceId, long generation, long presentationEpoch,
            PropellerDirectClearingResponse.Value body, float monitorScalar,
            long evaluatedNanos, SpraFlightRecorderEvent.GroupPower power) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail()) return;
        offer(current, new SpraFlightRecorderEvent.DirectPresentation(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                currentGameTick(), current.mode, threadName(), sourceId, generation,
                bounded(groupId, 256), presentationEpoch, null, body, monitorScalar, evaluatedNanos,
                null, "current_physical_transfer", power));
    }


    /**
     * Unlike mouthConstraintStatus, this passes a tolerance of 1.0E-5 to containsWorld, and
     * returns null when the image, its constraint or the position is missing.
     */
    @Nullable
    private static Boolean listenerImageConstraintStatus(
            @Nullable MultipathRouteSearch.ListenerAudibleImage listenerImage, @Nullable Vec3 position) {
        return listenerImage == null || position == null
                || !listenerImage.presentationConstraint().available()
                ? null : listenerImage.presentationConstraint().containsWorld(position, 1.0E-5);
    }

    /**
     * A null snapshot or a non-detail session returns before counting, so such evaluations appear
     * in neither aggregate. The full event takes its tick from the snapshot, not from
     * currentGameTick.
     */
    public static void dopplerEvaluation(DopplerEngine.DopplerEvaluationSnapshot snapshot) {
        CaptureState current = state;
        if (!current.active() || !current.mode.detail() || snapshot == null) return;
        // Each evaluation that reaches here adds one to exactly one of the two counters.
        if (shouldCaptureFullDoppler(current.mode, snapshot)) {
            DOPPLER_FULL.incrementAndGet();
            offer(current, new SpraFlightRecorderEvent.DopplerEvaluation(current.epoch,
                    current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                    snapshot.gameTick(), current.mode, threadName(), snapshot));
        } else {
            DOPPLER_AGGREGATED.incrementAndGet();
        }
    }

    /**
     * Null clears the targets; Set.copyOf takes an immutable snapshot and throws on null elements,
     * so later changes to the caller's set have no effect here.
     */
    public static void setDiagnosticTargets(Set<String> soundIds) {
        diagnosticTargets = soundIds == null ? Set.of() : Set.copyOf(soundIds);
    }

    /**
     * Each counter is read and zeroed atomically on its own, not together as a pair.
     */
    public static DopplerAggregateSnapshot drainDopplerAggregate() {
        return new DopplerAggregateSnapshot(DOPPLER_FULL.getAndSet(0L), DOPPLER_AGGREGATED.getAndSet(0L));
    }

    /**
     * Same drain as the Doppler aggregate, for counts taken by admitLongRange.
     */
    public static LongRangeAggregateSnapshot drainLongRangeAggregate() {
        return new LongRangeAggregateSnapshot(
                LONG_RANGE_FULL.getAndSet(0L), LONG_RANGE_AGGREGATED.getAndSet(0L));
    }

    /**
     * Each long-range hook passes through admitLongRange with its own event kind, which is the
     * name reported on a drop; negative segment counts are clamped to 0 and the free-form detail
     * to 1024 characters.
     */
    public static void bodyAllocation(
            String trainId, String dimension, double desiredPower, double nativePower,
            double virtualPower, int segments, String detail, long gameTick) {
        CaptureState current = state;
        if (!admitLongRange(current, gameTick, "long_range_body_allocation")) return;
        offer(current, new SpraFlightRecorderEvent.BodyAllocation(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                gameTick, current.mode, threadName(), bounded(trainId, 128),
                bounded(dimension, 128), desiredPower, nativePower, virtualPower,
                Math.max(0, segments), bounded(detail, 1024)));
    }

    /**
     * Ticks, distance and weight pass through unchanged; ids, dimension and outcome are capped at
     * 128 characters, the transition id at 256.
     */
    public static void stopReconciliation(
            String trainId, String dimension, String transitionId, String outcome,
            long nativeTick, long serverTick, double distance, double supplementalWeight,
            String detail, long gameTick) {
        CaptureState current = state;
        if (!admitLongRange(current, gameTick, "long_range_stop_reconciliation")) return;
        offer(current, new SpraFlightRecorderEvent.StopReconciliation(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                gameTick, current.mode, threadName(), bounded(trainId, 128),
                bounded(dimension, 128), bounded(transitionId, 256), bounded(outcome, 128),
                nativeTick, serverTick, distance, supplementalWeight, bounded(detail, 1024)));
    }

    /**
     * Gated under the kind "long_range_stationary_whistle"; revision and activation epoch are
     * copied as given.
     */
    public static void stationaryWhistleState(
            String emitterKey, String dimension, long revision, long activationEpoch,
            boolean active, String detail, long gameTick) {
        CaptureState current = state;
        if (!admitLongRange(current, gameTick, "long_range_stationary_whistle")) return;
        offer(current, new SpraFlightRecorderEvent.StationaryWhistleState(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                gameTick, current.mode, threadName(), bounded(emitterKey, 256),
                bounded(dimension, 128), revision, activationEpoch, active,
                bounded(detail, 1024)));
    }

    /**
     * Null telemetry returns before admitLongRange, so it takes no slot in the per-tick cap and
     * adds to no aggregate.
     */
    public static void createPropulsionFinalGain(
            int sourceId, long sourceGeneration, @Nullable ResourceLocation sound,
            @Nullable SoundSource category, @Nullable String soundInstanceClass,
            String emitterCorrelationId,
            CreatePropulsionThrusterAudio.FinalGainTelemetry telemetry, long gameTick) {
        CaptureState current = state;
        if (telemetry == null || !admitLongRange(current, gameTick, "create_propulsion_final_gain")) return;
        offer(current, new SpraFlightRecorderEvent.CreatePropulsionFinalGain(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                gameTick, current.mode, threadName(), sourceId, sourceGeneration,
                safeString(sound), safeString(category), bounded(soundInstanceClass, 256),
                bounded(emitterCorrelationId, 256), telemetry));
    }

    /**
     * Inactive sessions count nothing; non-detail sessions only bump the aggregated counter;
     * detail sessions are subject to the per-tick cap.
     */
    private static boolean admitLongRange(
            CaptureState current, long gameTick, String eventKind) {
        if (!current.active()) return false;
        if (!current.mode.detail()) {
            LONG_RANGE_AGGREGATED.incrementAndGet();
            return false;
        }
        // At most 64 full events per game tick; the rest are reported to the sink as drops.
        synchronized (LONG_RANGE_CAP_LOCK) {
            // The counter follows only the most recent tick value seen, so any change of tick,
            // forward or back, restarts it at zero; with ticks 100, 101, 100 each switch resets
            // it.
            if (longRangeCapTick != gameTick) {
                longRangeCapTick = gameTick;
                longRangeFullThisTick = 0;
            }
            // On one tick the first 64 calls pass; the 65th and later go to recordDrop, and
            // neither long-range counter moves.
            if (longRangeFullThisTick >= 64) {
                current.sink.recordDrop(eventKind, current.mode);
                return false;
            }
            longRangeFullThisTick++;
        }
        // Incremented outside the lock because the atomic counter needs no coordination with the
        // tick bookkeeping.
        LONG_RANGE_FULL.incrementAndGet();
        return true;
    }

    /**
     * The new signature is stored before any early return, so the map holds the latest evaluation
     * even when full capture was forced; comparisons are therefore against the previous
     * evaluation, not the previously emitted one.
     */
    private static boolean shouldCaptureFullDoppler(SpraFlightRecorderMode mode,
            DopplerEngine.DopplerEvaluationSnapshot snapshot) {
        String key = sourceKey(snapshot.sourceId(), snapshot.sourceGeneration());
        DopplerSignature next = DopplerSignature.from(snapshot);
        DopplerSignature previous = DOPPLER_SIGNATURES.put(key, next);
        // Extreme mode, known propeller or thruster sources, train emitters and diagnostic targets
        // bypass change detection; an evaluation with no stored signature, as after install or
        // after sourceDestroyed removed it, is also emitted.
        if (mode == SpraFlightRecorderMode.EXTREME || isKnownPropeller(snapshot)
                || isManagedTrain(snapshot)
                || diagnosticTargets.contains(snapshot.soundId())) return true;
        if (previous == null) return true;
        // A multiplier counts as changed at a difference of 0.01 or more: 1.000 to 1.012 is
        // emitted, 1.000 to 1.005 is not, and since each call overwrites the stored signature,
        // steps of 0.005 per evaluation never reach the threshold. Prior write drift, or a pitch
        // write whose readback result is not "readback_matches", also forces emission.
        return previous.policyApply != next.policyApply
                || !Objects.equals(previous.policyReason, next.policyReason)
                || previous.sourceReliable != next.sourceReliable
                || previous.listenerReliable != next.listenerReliable
                || Math.abs(previous.targetMultiplier - next.targetMultiplier) >= 0.01
                || Math.abs(previous.smoothedMultiplier - next.smoothedMultiplier) >= 0.01
                || snapshot.priorWriteDrift()
                || (snapshot.pitchWritten() && !"readback_matches".equals(snapshot.overwriteResult()));
    }

    /**
     * Null sound ids and policy class names become empty strings so the prefix and contains checks
     * need no null guard; the emitter family is compared with the literal on the left, so null
     * yields false.
     */
    private static boolean isKnownPropeller(DopplerEngine.DopplerEvaluationSnapshot snapshot) {
        String sound = snapshot.soundId() == null ? "" : snapshot.soundId();
        String policyClass = snapshot.policyClassName() == null ? "" : snapshot.policyClassName();
        return sound.startsWith("aeronautics:propeller_bearing_")
                || policyClass.contains("PropellerBearingSound")
                || "create_propulsion_thruster".equals(snapshot.emitterFamily());
    }

    /**
     * Any emitter family starting with "train_" counts; a null family does not.
     */
    private static boolean isManagedTrain(DopplerEngine.DopplerEvaluationSnapshot snapshot) {
        return snapshot.emitterFamily() != null && snapshot.emitterFamily().startsWith("train_");
    }

    /**
     * Source 7 at generation 3 gives "7@3", so a reused source id does not inherit the signature
     * of its previous generation.
     */
    private static String sourceKey(int sourceId, long generation) { return sourceId + "@" + generation; }

    /**
     * Critical events need only an active session, not a detail mode, and take their tick from the
     * caller.
     */
    public static void critical(String eventKind, @Nullable String reason, @Nullable String detail,
                                long count, long clientGameTick) {
        CaptureState current = state;
        if (!current.active()) return;
        offer(current, new SpraFlightRecorderEvent.Critical(current.epoch,
                current.sequenceAllocator.reserve(1), System.currentTimeMillis(), System.nanoTime(),
                clientGameTick, current.mode, threadName(), bounded(eventKind, 64),
                bounded(reason, 512), bounded(detail, 1024), count));
    }

    /**
     * Only an exception from the sink counts as a failure; its boolean result is not checked here.
     * A failure ends the session through producerFailure.
     */
    static void offer(CaptureState captureState, SpraFlightRecorderEvent event) {
        try {
            captureState.sink.offer(event);
        } catch (Throwable t) {
            producerFailure(captureState, t);
        }
    }

    /**
     * Deactivates only if the failing state's epoch is still current, so a late failure from an
     * older capture cannot end a newer session; it then notifies the failing state's own failure
     * target, not the current one.
     */
    static void producerFailure(CaptureState captureState, Throwable throwable) {
        if (state.epoch == captureState.epoch) state = INACTIVE;
        try {
            captureState.failureTarget.producerFailed(throwable);
        } catch (Throwable ignored) {
            // Failure reporting must not throw into producers.
        }
    }

    /**
     * Thread names pass through the same single-line, 128-character bound as other text.
     */
    static String threadName() { return bounded(Thread.currentThread().getName(), 128); }

/**
 * Line breaks become spaces before truncation, and the cap counts characters: "ab\ncd" with
 * maxLength 4 becomes "ab c".
 */
@Nullable
    static String bounded(@Nullable String value, int maxLength) {
        if (value == null) return null;
        String singleLine = value.replace('\r', ' ').replace('\n', ' ');
        return singleLine.length() <= maxLength ? singleLine : singleLine.substring(0, maxLength);
    }

/**
 * Renders any object with String.valueOf and applies the 512-character bound; null stays null.
 */
@Nullable
    static String safeString(@Nullable Object value) {
        return value == null ? null : bounded(String.valueOf(value), 512);
    }

/**
 * Copies the three coordinates into the recorder's own vector value; null stays null.
 */
@Nullable
    static SpraFlightRecorderRayEvidence.Vec3Value vec(@Nullable Vec3 value) {
        return value == null ? null
                : new SpraFlightRecorderRayEvidence.Vec3Value(value.x, value.y, value.z);
    }

    /**
     * Returns the sequence value stamped on the event being built; every hook here reserves
     * exactly 1.
     */
    @FunctionalInterface
    public interface SequenceAllocator { long reserve(int count); }

    /**
     * recordDrop and producerFailed default to doing nothing, so a sink may implement only offer.
     */
    public interface EventSink {
        boolean offer(SpraFlightRecorderEvent event);
        default void recordDrop(String eventKind, SpraFlightRecorderMode mode) {}
        default void producerFailed(Throwable throwable) {}
    }

    /**
     * Both counts cover the interval since the previous drain or install.
     */
    public record DopplerAggregateSnapshot(long fullEvents, long aggregatedEvaluations) {}
    public record LongRangeAggregateSnapshot(long fullEvents, long aggregatedEvaluations) {}

    /**
     * Compared field by field in shouldCaptureFullDoppler: flags and reason exactly, the two
     * multipliers with a 0.01 tolerance.
     */
    private record DopplerSignature(boolean policyApply, String policyReason, boolean sourceReliable,
                                     boolean listenerReliable, double targetMultiplier,
                                     double smoothedMultiplier) {
        static DopplerSignature from(DopplerEngine.DopplerEvaluationSnapshot value) {
            return new DopplerSignature(value.policyApply(), value.policyReason(),
                    value.sourceVelocityReliable(), value.listenerVelocityReliable(),
                    value.targetMultiplier(), value.smoothedMultiplier());
        }
    }

    /**
     * Immutable per-session bundle; installed states carry a ray limit of at least 1, and only the
     * INACTIVE sentinel has 0. active() requires a positive epoch and all three collaborators to
     * be non-null.
     */
    record CaptureState(long epoch, @Nullable EventSink sink, @Nullable SequenceAllocator sequenceAllocator,
                        @Nullable EventSink failureTarget, SpraFlightRecorderMode mode, int rayLimit) {
        boolean active() {
            return epoch > 0L && sink != null && sequenceAllocator != null && failureTarget != null;
        }
    }
}
