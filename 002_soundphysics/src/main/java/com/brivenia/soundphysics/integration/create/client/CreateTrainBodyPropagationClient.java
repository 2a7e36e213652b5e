/*
 * Plays train body and wheel loop sounds on the client as delayed, propagated signals, with one
 * voice per segment and component role. Each tick, beginTick opens an observation generation.
 * Every observe call then appends an emission frame to its voice's history and resolves, right
 * away, which emitted frame reaches the listener now. finishTick closes the tick: voices nobody
 * observed decay as stopped tails, and retired voices drain. Resolution drives a managed proxy
 * loop sound and sets the native sound's gain so the two hand over smoothly. All state sits in
 * static, unsynchronized fields, and calls follow the order begin, observe, finish.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeSegmentKey;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.brivenia.soundphysics.longrange.TrainBodySegment;
import com.brivenia.soundphysics.longrange.propagation.TrainBodyPropagationProjection;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.EmittedSignalLedger;
import com.brivenia.soundphysics.propagation.ListenerAcousticEpochTracker;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;
import com.brivenia.soundphysics.propagation.SampleQuality;
import com.brivenia.soundphysics.propagation.SignalDiagnostics;
import com.brivenia.soundphysics.propagation.SoundEngineManagedProxyBackend;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyController;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.presentation.SignalPresentationSpan;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationStatus;
import com.brivenia.soundphysics.propagation.runtime.EmittedSignalPresentation;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;
import com.brivenia.soundphysics.propagation.runtime.SignalRatePolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * VOICES holds the live voices that are observed or tailing. DRAINING holds voices retired by a
 * restart or a sound change, kept until their tail window passes. clear disposes of both.
 */
final class CreateTrainBodyPropagationClient {
    /**
     * createProxy uses BODY_RESOURCE for the body loop role and WHEEL_RESOURCE for every other
     * role.
     */
    private static final ResourceLocation BODY_RESOURCE =
            ResourceLocation.fromNamespaceAndPath("create", "train");
    private static final ResourceLocation WHEEL_RESOURCE =
            ResourceLocation.fromNamespaceAndPath("create", "train2");

    /**
     * Shared by every voice controller. It tracks native sound sources through pollSource and
     * forget, is invalidated when the audio context is lost, and is cleared by clear.
     */
    private static final SoundEngineManagedProxyBackend BACKEND =
            new SoundEngineManagedProxyBackend();
    /**
     * At 20 ticks per second this is about 6.35 s. For example, a voice last observed at tick 1000
     * is dropped at the first finishTick where the tick is at least 1128, because 1128 - 1000 =
     * 128 > 127.
     */
    private static final int MAX_TAIL_TICKS = 127;
    /**
     * acquire keeps this map within 64 entries and 32 distinct owners. It evicts before each
     * insertion.
     */
    private static final Map<AcousticVoiceKey, VoiceState> VOICES = new HashMap<>();
    /**
     * Retired voices are still resolved in each finishTick. Sound they already emitted can then
     * finish arriving at the listener before disposal.
     */
    private static final List<VoiceState> DRAINING = new ArrayList<>();

    /**
     * Supplies the per-tick listener epoch and velocity in captureListener; a reset from it
     * rewinds every live voice's cursors.
     */
    private static final ListenerAcousticEpochTracker LISTENER =
            new ListenerAcousticEpochTracker();
    /**
     * Makes captureListener run once per tick. Every voice resolved in that tick then shares the
     * same receive time, epoch, velocity and clock snapshot.
     */
    private static long listenerTick = Long.MIN_VALUE;
    private static long receiveEpoch;
    private static long receiveNanos;
    private static Vec3 receiveVelocity = Vec3.ZERO;
    private static final AcousticReceiveClock CLOCK = new AcousticReceiveClock();
    /**
     * Null until the first capture and after clear. resolveAndApply only stamps the clock onto a
     * span when this is set.
     */
    private static AcousticReceiveClock.Snapshot clockSnapshot;

    /**
     * Hands out the generation numbers that observe writes into each voice. finishTick uses them
     * to tell observed voices from unobserved ones.
     */
    private static final CreateTrainBodyObservationGeneration OBSERVATIONS =
            new CreateTrainBodyObservationGeneration();
    private static ClientLevel observedLevel;
    /**
     * The tick opened by beginTick. observe and finishTick ignore calls for any other tick.
     */
    private static long activeTick = Long.MIN_VALUE;
    /**
     * The previous opened tick. A smaller tick in beginTick counts as a time rollback.
     */
    private static long lastTick = Long.MIN_VALUE;
    /**
     * Raw double bits of the last speed of sound. A different bit pattern in the next beginTick
     * clears all voices.
     */
    private static long speedBits;
    private static boolean speedObserved;
    /**
     * True only between a successful beginTick and the matching finishTick or clear.
     */
    private static boolean tickOpen;
    private static long observationGeneration;
    /**
     * Counts eviction events, whether by owner cap or voice cap; it is reported only in
     * diagnosticsLines.
     */
    private static long capacityEvictions;

    /**
     * Only static members; instances are not created.
     */
    private CreateTrainBodyPropagationClient() {
    }

    /**
     * Opens a tick. If the feature is off, the level is null or the tick is negative, everything
     * is cleared and the tick stays closed, so observe and finishTick return early. A new level, a
     * tick that went backwards or a changed speed of sound also wipes all voices, because stored
     * histories and arrival times were computed against the old world, clock or speed.
     */
    static void beginTick(final ClientLevel level, final long currentTick) {
        // Drain pending lifecycle events before any voice state is consulted this tick.
        ManagedProxyRuntimeState.drainLifecycleEvents();
        if (!enabled() || level == null || currentTick < 0L) {
            clear("feature_disabled");
            observedLevel = level;
            tickOpen = false;
            return;
        }
        // speedOfSound already replaces invalid config with 343, so the bits compared here come
        // from a finite positive value.
        final double currentSpeedOfSound = speedOfSound();
        final long currentSpeedBits = Double.doubleToLongBits(currentSpeedOfSound);
        final boolean levelChanged = observedLevel != null && observedLevel != level;
        final boolean timeRollback = lastTick != Long.MIN_VALUE && currentTick < lastTick;
        final boolean speedChanged = speedObserved && currentSpeedBits != speedBits;
        if (levelChanged || timeRollback || speedChanged) {
            // Only the first matching reason is reported: level change beats rollback, and
            // rollback beats speed change.
            clear(levelChanged ? "level_changed" : (timeRollback ? "time_rollback" : "speed_changed"));
        }
        observedLevel = level;
        activeTick = currentTick;
        lastTick = currentTick;
        speedBits = currentSpeedBits;
        speedObserved = true;
        tickOpen = true;
        // Start a new observation generation; voices must be observed again to count as present.
        observationGeneration = OBSERVATIONS.begin(
                () -> VOICES.values().forEach(state -> state.lastObservedGeneration = 0L)
        );
    }

    /**
     * Overload for callers without separate controls. The source emits at the native amplitude
     * with a receive scale of 1 and is emitting exactly when the native sound is audible.
     */
    static void observe(
            final LongRangeSegmentKey segmentKey,
            final TrainBodySegment sample,
            final TrainBodyNativeExteriorMix.Component component,
            final double nativeNominalAmplitude,
            final boolean nativeAudiblePresentation,
            final @Nullable TrainBodyManagedSound nativeSound,
            final SampleQuality capturedQuality,
            final long motionEpoch,
            final Vec3 listenerPosition,
            final long currentTick
    ) {
        observe(
                segmentKey,
                sample,
                component,
                nativeNominalAmplitude,
                nativeAudiblePresentation,
                nativeSound,
                capturedQuality,
                motionEpoch,
                listenerPosition,
                currentTick,
                new SourceControls(
                        nativeNominalAmplitude,
                        1.0D,
                        nativeAudiblePresentation
                )
        );
    }

    /**
     * amplitude is the emitted level before the resource volume is applied. receiveScale scales
     * only the received amplitude and is stored only while emitting. emitting picks PLAYING or
     * STOPPED and forces a zero envelope when false.
     */
    record SourceControls(double amplitude, double receiveScale, boolean emitting) {
    }

    /**
     * Records one component sample of a train segment for the current tick and resolves its output
     * at once. It returns without touching voice state when the tick is closed, the tick differs
     * from the opened one, any required argument is null, or the segment is in a dimension other
     * than the observed level.
     */
    static void observe(
            final LongRangeSegmentKey segmentKey,
            final TrainBodySegment sample,
            final TrainBodyNativeExteriorMix.Component component,
            final double nativeNominalAmplitude,
            final boolean nativeAudiblePresentation,
            final @Nullable TrainBodyManagedSound nativeSound,
            final SampleQuality capturedQuality,
            final long motionEpoch,
            final Vec3 listenerPosition,
            final long currentTick,
            final SourceControls sourceControls
    ) {
        // With the tick closed or the feature off, the native sound goes back to full gain so an
        // earlier takeover does not leave it muted.
        if (nativeSound != null
                && (!tickOpen || !enabled())) {
            nativeSound.applyPropagationGain(1.0D);
        }
        if (!tickOpen
                || currentTick != activeTick
                || observedLevel == null
                || segmentKey == null
                || sample == null
                || component == null
                || listenerPosition == null
                || !segmentKey.dimension().equals(observedLevel.dimension().location())) {
            return;
        }
        // Each train is one owner, each segment one emitter, and each role a layer. The body and
        // wheel components of a segment are therefore separate voices.
        final AcousticVoiceKey voiceKey = voiceKey(segmentKey, component.role());
        // acquire may evict older voices, or return null when the new ledger refuses admission. In
        // that case the native sound simply plays at full gain.
        VoiceState state = acquire(voiceKey, segmentKey, currentTick);
        if (state == null) {
            if (nativeSound != null) {
                nativeSound.applyPropagationGain(1.0D);
            }
            return;
        }
        Sound selected = nativeSound == null ? null : nativeSound.getSound();
        // True when the ledger says the previous signal ended and the source is emitting again,
        // such as a train that stopped and then started moving.
        final boolean newSignalOnset =
                state.signal.ended() && sourceControls.emitting();
        // Also triggered when the native sound now plays a different sound than the voice's
        // resource was acquired for.
        if (newSignalOnset
                || state.resource != null && selected != null && !state.resource.matches(selected)) {
            // A restart or a changed sound selection retires the old voice into draining
            // and admits a fresh one instead of extending the old history.
            final Sound retainedSelection = state.resource == null
                    ? null
                    : state.resource.selected();
            // The old state leaves VOICES before acquire runs, so acquire builds a fresh
            // VoiceState with its own ledger and runtime key. It does not return the retired one.
            VOICES.remove(voiceKey);
            // Unbinding restores full native gain. missingObservation then marks the old signal
            // stopped, so its tail decays while draining.
            endNativeInstance(state);
            state.signal.missingObservation();
            DRAINING.add(state);
            state = acquire(voiceKey, segmentKey, currentTick);
            if (state == null) {
                if (nativeSound != null) {
                    nativeSound.applyPropagationGain(1.0D);
                }
                return;
            }
            if (newSignalOnset) {
                // The restarted source begins at a known onset time.
                state.signal.knownOnset(currentTick / 20.0D);
            }
            // If the native sound gave no selection, the retired voice's sound is reused. The
            // fresh voice can then still acquire a resource.
            if (selected == null) {
                selected = retainedSelection;
            }
        }
        // The resource is acquired lazily, once a sound is known, and is released in dispose.
        if (state.resource == null
                && selected != null) {
            state.resource = StaticSignalResources.acquire(selected);
        }
        // Runs before frame building so the receive epoch, velocity and clock for this tick exist
        // when resolving.
        captureListener(listenerPosition, currentTick);
        // Stamping the current generation and tick keeps finishTick from treating this voice as
        // stopped. It also refreshes its place in eviction order.
        state.lastObservedGeneration = observationGeneration;
        state.lastObservedTick = currentTick;
        state.tailComplete = false;
        // The scale is updated only while emitting, so a source that stops keeps its last scale
        // for the tail.
        if (sourceControls.emitting()) {
            state.receiveScale = finiteNonNegative(sourceControls.receiveScale());
        }
        bindNativeInstance(state, nativeSound);
        final PlaybackState playbackState =
                sourceControls.emitting()
                        ? PlaybackState.PLAYING
                        : PlaybackState.STOPPED;
        // With no resource yet the volume factor is 1.
        final double resourceVolume =
                state.resource == null
                        ? 1.0D
                        : StaticSignalResources.constantVolume(state.resource.selected());
        // For example, amplitude 0.8 with resource volume 0.5 emits 0.4. A negative product
        // becomes 0, and NaN or infinity also becomes 0.
        final float emittedAmplitude =
                (float) finiteNonNegative(
                        sourceControls.amplitude() * resourceVolume
                );
        // The power fraction is clamped to [0, 1] and square-rooted into an amplitude envelope.
        // For example, 0.25 gives 0.5 and 1.5 gives 1.0; a non-emitting source gets 0.
        final float envelope =
                sourceControls.emitting()
                        ? (float) Math.sqrt(Math.max(0.0D,
                                Math.min(1.0D, component.powerFraction())))
                        : 0.0F;
        // Unreliable velocity forces UNRELIABLE regardless of the captured quality; a reliable
        // sample with no captured quality is UNKNOWN.
        final SampleQuality sampleQuality =
                sample.velocityReliable()
                        ? (capturedQuality == null ? SampleQuality.UNKNOWN : capturedQuality)
                        : SampleQuality.UNRELIABLE;
        final AcousticCapsule capsule = sample.capsule();
        // Source time is tick / 20 seconds. The motion epoch is clamped to zero or more. The
        // control epoch rises on each playback state change. Pitch is the component base pitch
        // times the resource pitch, or times 1 with no resource.
        final AcousticEmissionFrame frame = new AcousticEmissionFrame(
                currentTick / 20.0D,
                currentTick,
                observedLevel.dimension(),
                Math.max(0L, motionEpoch),
                state.controlEpoch(playbackState),
                capsule.midpoint(),
                sample.authoritativeVelocity(),
                sample.velocityReliable(),
                new LongRangeEmitterGeometry.Capsule(capsule),
                (float) (component.basePitch() * (state.resource == null
                        ? 1.0F
                        : state.resource.resourcePitch())),
                emittedAmplitude,
                envelope,
                playbackState,
                "root",
                sampleQuality
        );
        final AcousticEmissionHistory.AppendResult append =
                state.signal.append(frame);
        // A rejected frame leaves history unchanged; the voice hands audio back to the native
        // sound and skips resolution this tick.
        if (!append.accepted()) {
            state.lastStatus = CoherentDelayedPresentationStatus.INVALID_INPUT;
            restoreNative(state, "history_append_rejected");
            return;
        }
        // A history reset invalidates all earlier arrivals. The cursor and controller restart, the
        // tracked native source is dropped, and the native sound goes to full gain before
        // resolution starts over.
        if (append.reset()) {
            state.cursor.reset();
            state.controller.reset("history_epoch_reset");
            state.nativeSource = null;
            if (nativeSound != null) {
                nativeSound.applyPropagationGain(1.0D);
            }
        }
        state.stopFrameStarted = false;
        resolveAndApply(state, listenerPosition, nativeSound, nativeAudiblePresentation, currentTick);
    }

    /**
     * Closes the tick. Each voice whose generation mark was not refreshed by observe is unbound
     * from its native sound, gets a missing observation and is resolved toward the player as a
     * silent tail. Voices past MAX_TAIL_TICKS, or with a completed tail, are removed afterwards.
     * Draining voices are resolved the same way and disposed once past the limit.
     */
    static void finishTick(final Vec3 playerPosition, final long currentTick) {
        if (!tickOpen || currentTick != activeTick || observedLevel == null || playerPosition == null) {
            return;
        }
        // Keys are collected first and removed after the loop, because remove changes VOICES while
        // it is being iterated.
        final List<AcousticVoiceKey> completed = new ArrayList<>();
        for (final Map.Entry<AcousticVoiceKey, VoiceState> entry : VOICES.entrySet()) {
            final VoiceState state = entry.getValue();
            if (state.lastObservedGeneration == observationGeneration) {
                continue;
            }
            // A voice not observed this tick is treated as stopped; its tail keeps resolving
            // until it completes or exceeds the tail limit.
            endNativeInstance(state);
            appendStoppedTail(state, currentTick);
            resolveAndApply(state, playerPosition, null, false, currentTick);
            if (state.tailComplete || currentTick - state.lastObservedTick > MAX_TAIL_TICKS) {
                completed.add(entry.getKey());
            }
        }
        completed.forEach(key -> remove(key, "tail_complete"));
        // Draining voices are resolved each tick until their last observed tick is more than
        // MAX_TAIL_TICKS old; removeIf then disposes and drops them in one pass.
        DRAINING.removeIf(state -> {
            resolveAndApply(state, playerPosition, null, false, currentTick);
            if (currentTick - state.lastObservedTick <= MAX_TAIL_TICKS) {
                return false;
            }
            dispose(state, "resource_epoch_drained");
            return true;
        });
        // Further observe calls for this tick are ignored from here on.
        tickOpen = false;
    }

    /**
     * Disposes of every live and draining voice with the given reason. It resets listener
     * tracking, clock, backend, tick bookkeeping and generations so the next beginTick starts
     * fresh. A null or blank reason becomes "clear". observedLevel and the stored speed are kept
     * for beginTick's comparisons.
     */
    static void clear(final String reason) {
        ManagedProxyRuntimeState.drainLifecycleEvents();
        final String safeReason = reason == null || reason.isBlank() ? "clear" : reason;
        // The key set is copied to a list first because remove deletes from VOICES during the
        // walk.
        VOICES.keySet().stream().toList().forEach(key -> remove(key, safeReason));
        VOICES.clear();
        DRAINING.forEach(state -> dispose(state, safeReason));
        DRAINING.clear();
        LISTENER.clear();
        listenerTick = Long.MIN_VALUE;
        CLOCK.clear();
        clockSnapshot = null;
        BACKEND.clear();
        activeTick = Long.MIN_VALUE;
        lastTick = Long.MIN_VALUE;
        tickOpen = false;
        observationGeneration = 0L;
        OBSERVATIONS.clear();
    }

    /**
     * After an audio context loss every controller restarts. Live voices forget their native sound
     * and source so the next observe binds and polls them again. Draining voices already had both
     * cleared by endNativeInstance when they were retired.
     */
    static void invalidateAudioPresentation() {
        BACKEND.invalidate();
        // The audio context was lost, so every controller is reset and native bindings are dropped.
        for (final VoiceState state : VOICES.values()) {
            state.controller.reset("train_audio_context_lost");
            state.nativeSource = null;
            state.nativeSound = null;
        }
        for (final VoiceState state : DRAINING) {
            state.controller.reset("train_audio_context_lost");
        }
    }

    /**
     * The first line gives the voice count against the 64-voice cap. Up to 16 voices follow,
     * sorted by key text. Delay is "none" until a voice has been resolved, because
     * lastDelaySeconds starts as NaN.
     */
    static List<String> diagnosticsLines() {
        final ArrayList<String> lines = new ArrayList<>();
        lines.add("Train propagation: enabled=" + enabled()
                + ", voices=" + VOICES.size() + "/64"
                + ", capacityEvictions=" + capacityEvictions
                + ", " + BACKEND.readinessSummary());
        VOICES.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .limit(16L)
                .forEach(entry -> {
                    final VoiceState state = entry.getValue();
                    lines.add("trainPropagation voice=" + entry.getKey()
                            + " status=" + state.lastStatus.diagnosticName()
                            + " history=" + state.history.size()
                            + " coverage=" + format(state.history.coverageSeconds())
                            + " delay=" + format(state.lastDelaySeconds)
                            + " roots=" + state.lastRootCount
                            + " phase=" + state.controller.takeover().phase()
                            + " native=" + state.nativeSource
                            + " proxy=" + state.controller.takeover().proxySource()
                            + " observed=" + (state.lastObservedGeneration == observationGeneration));
                });
        return List.copyOf(lines);
    }

    static int trackedVoiceCount() {
        return VOICES.size();
    }

    /**
     * Gain a newly started native sound should take for its voice. It is 1 when the feature is
     * off, an input is null or no voice exists. It is 0 when the last resolution was causal
     * silence or the newest frame is not active. Otherwise it is the controller's current native
     * gain during the takeover.
     */
    static double initialNativeGain(
            final LongRangeSegmentKey segmentKey,
            final TrainBodyNativeExteriorMix.ComponentRole role
    ) {
        if (!enabled() || segmentKey == null || role == null) {
            return 1.0D;
        }
        final VoiceState state = VOICES.get(voiceKey(segmentKey, role));
        if (state == null) {
            return 1.0D;
        }
        if ((state.signalResult != null && state.signalResult.causalSilence())
                || state.history.newestFrame() != null
                        && !state.history.newestFrame().playbackState().active()) {
            return 0.0D;
        }
        return state.controller.nativeGain();
    }

    static long presentationMotionEpoch(
            final long nativeMotionEpoch,
            final long effectivePropagationEpoch
    ) {
        // With propagation enabled the effective propagation epoch drives the presentation.
        return enabled() ? effectivePropagationEpoch : nativeMotionEpoch;
    }

    /**
     * Works out what the listener hears at receive time tick / 20 from the voice's history and
     * speed of sound, then drives the proxy and native gains. Outcomes: silence with no retained
     * emission, or a zero scale, drains; an unrenderable branch mutes the native; other unresolved
     * cases restore the native. Otherwise it projects, creates or updates the proxy, and publishes
     * a signal span twice, before and after the takeover tick.
     */
    private static void resolveAndApply(
            final VoiceState state,
            final Vec3 listenerPosition,
            final @Nullable TrainBodyManagedSound nativeSound,
            final boolean proxyAudiblePresentation,
            final long currentTick
    ) {
        captureListener(listenerPosition, currentTick);
        final double receiveTime = currentTick / 20.0D;
        final SignalRatePolicy signalPolicy = SignalRatePolicy.configured(
                LongRangeEmitterFamily.TRAIN_BODY);
        final EmittedSignalPresentation result = state.cursor.resolveSignal(
                state.voiceKey, state.signal, listenerPosition, receiveVelocity,
                receiveTime, speedOfSound(), signalPolicy);
        // Recorded before signalResult is overwritten, so diagnostics receive both the previous
        // and the new result.
        SignalDiagnostics.record(
                state.voiceKey, state.signal, state.signalResult, result,
                state.resource == null ? -1L : state.resource.epoch(),
                receiveEpoch, currentTick);
        state.signalResult = result;
        state.lastRootCount = result.mathematicalRoots();
        // Arrived maps to EXACT_PROPAGATED and causal silence to NO_CAUSAL_ROOT; anything else
        // counts as insufficient history.
        state.lastStatus = result.arrived()
                ? CoherentDelayedPresentationStatus.EXACT_PROPAGATED
                : (result.causalSilence()
                        ? CoherentDelayedPresentationStatus.NO_CAUSAL_ROOT
                        : CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY);
        // Silence ends the proxy only when no retained emission could still arrive at this receive
        // time. A receive scale of 0 or less drains regardless.
        if ((result.causalSilence() && !state.signal.retainedEmissionPossible(receiveTime))
                || state.receiveScale <= 0.0D) {
            state.controller.completeDrain();
            if (nativeSound != null) {
                // Causal silence mutes the native sound; otherwise it is restored.
                nativeSound.applyPropagationGain(
                        result.causalSilence()
                                ? 0.0D
                                : 1.0D
                );
            }
            return;
        }
        if (!result.arrived() && !result.causalSilence()) {
            // An unrenderable branch releases the proxy signal and mutes the native sound;
            // any other unresolved outcome restores the native sound.
            if (result.outcome()
                    == EmittedSignalPresentation.Outcome.UNRENDERABLE) {
                if (state.controller.proxySound() != null) {
                    state.controller.proxySound().signalControl()
                            .release("signal_branch_recovery");
                }
                if (nativeSound != null) {
                    nativeSound.applyPropagationGain(0.0D);
                }
                return;
            }
            restoreNative(state, result.reason());
            return;
        }
        // Without a signal resource no proxy can play. The native sound is restored unless the
        // result was causal silence, which mutes it again right after.
        if (state.resource == null) {
            restoreNative(state, "installed_signal_resource_unavailable");
            if (result.causalSilence() && nativeSound != null) {
                nativeSound.applyPropagationGain(0.0D);
            }
            return;
        }
        AcousticPresentation presentation = result.presentation();
        if (presentation == null) {
            final AcousticEmissionFrame frame = state.history.newestFrame();
            if (frame == null) {
                return;
            }
            // Causal silence has no arrived representative; build one from the newest frame.
            presentation = new AcousticPresentation(
                    state.voiceKey,
                    frame,
                    frame.sourceTimeSeconds(),
                    0.0D,
                    0.0D,
                    0,
                    0.0D,
                    1.0D,
                    false
            );
        }
        // Layers come from lower-cased role names, so "wheel_loop" maps back to WHEEL_LOOP and any
        // other layer to BODY_LOOP.
        final TrainBodyNativeExteriorMix.ComponentRole nativeRole =
                role(state.voiceKey.layer());
        // The receive scale only changes the received amplitude, not the emitted source state.
        presentation = receivedPresentation(
                presentation,
                state.receiveScale
        );

        final TrainBodyPropagationProjection.Projection projection =
                TrainBodyPropagationProjection.project(
                        presentation,
                        listenerPosition,
                        state.segmentKey.toString(),
                        nativeRole,
                        propagationDescriptor(state.segmentKey)
                );
        state.lastProjection = projection;
        // Without an arrival, delay is the straight-line distance over speed of sound. For
        // example, 686 m at 343 m/s gives 2.0 s.
        final double delay = result.arrived()
                ? projection.delaySeconds()
                : state.history.newestFrame().position().distanceTo(listenerPosition)
                        / speedOfSound();
        state.lastDelaySeconds = delay;
        final ManagedProxyTakeover.SourceIdentity nativeSource = pollNativeSource(state, nativeSound);
        ManagedPropagatedLoopSound proxy = state.controller.proxySound();
        // A new proxy starts at zero gain and is bound to the voice's resource once; later ticks
        // only update it.
        final boolean created = proxy == null;
        if (created) {
            proxy = createProxy(nativeRole, projection);
            proxy.useSignalResource(state.resource);
        }
        updateProxy(proxy, projection);
        SignalPresentationSpan packet;
        // The span cursor builds the span from the emitted history. Each span gets the next
        // sequence number, in both this branch and the silent one.
        if (result.arrived()) {
            packet = SignalPresentationSpan.capture(
                    state.spanCursor,
                    state.voiceKey,
                    state.signal,
                    state.resource,
                    listenerPosition,
                    receiveVelocity,
                    receiveTime,
                    receiveNanos,
                    ++state.signalSequence,
                    receiveEpoch,
                    OpenAlContextLifecycle.epoch(),
                    speedOfSound(),
                    signalPolicy
            );
        } else {
            // Without an arrived root, publish a short silent span.
            packet = new SignalPresentationSpan(
                    ++state.signalSequence,
                    state.signal.epoch(),
                    state.resource.epoch(),
                    state.history.motionEpoch(),
                    receiveEpoch,
                    OpenAlContextLifecycle.epoch(),
                    receiveTime,
                    receiveNanos,
                    false,
                    true,
                    true,
                    false,
                    List.of(
                            new SignalPresentationSpan.Knot(
                                    receiveTime,
                                    0.0D,
                                    1.0D,
                                    0.0D,
                                    false
                            ),
                            new SignalPresentationSpan.Knot(
                                    receiveTime + 0.075D,
                                    0.0D,
                                    1.0D,
                                    0.0D,
                                    false
                            )
                    )
            );
        }
        // Clock stamping is skipped only before the first capture or after clear.
        if (packet != null && clockSnapshot != null) {
            packet = packet.withClock(
                    clockSnapshot,
                    listenerPosition,
                    receiveVelocity
            );
        }
        // Category gain comes from the proxy's sound source, which createProxy sets to NEUTRAL.
        final double categoryScale =
                SignalPresentationSpan.categoryGain(proxy.getSource());
        // The first publish uses the controller's gains from before this tick, so the proxy has a
        // current packet when beginSignal and tickSignal read it.
        if (packet != null) {
            packet = packet.withRenderControls(
                    categoryScale,
                    state.receiveScale,
                    result.causalSilence() ? 0.0D : state.controller.nativeGain(),
                    proxy.proxyGain(),
                    true
            );
        }
        proxy.signalControl().publish(packet);
        proxy.signalControl().nativeSource(nativeSource);
        // Only on creation: the runtime state retains this takeover and the controller starts the
        // signal with the native source and new proxy.
        if (created) {
            ManagedProxyRuntimeState.retainSignal(
                    state.runtimeKey,
                    state.controller.takeover(),
                    currentTick
            );
            state.controller.beginSignal(nativeSource, proxy);
        }
        // Advances the takeover with the delay, the receive time in seconds from nanoseconds,
        // native presence, audibility, the span's handoff window and proxy coherence. The window
        // falls back to 0.060 s with no packet. The returned gains drive both sounds.
        final ManagedProxyTakeover.Update retainedUpdate =
                state.controller.tickSignal(
                        delay,
                        receiveNanos * 1.0e-9D,
                        nativeSource != null,
                        !result.causalSilence(),
                        packet == null ? 0.060D : packet.handoffWindowSeconds(),
                        proxy.signalControl().coherence()
                );
        // The second publish replaces the first with the updated takeover gains and the handoff
        // envelope. Causal silence keeps the native gain at 0 and sends no envelope.
        if (packet != null) {
            proxy.signalControl().publish(packet.withRenderControls(
                    categoryScale,
                    state.receiveScale,
                    result.causalSilence() ? 0.0D : retainedUpdate.gains().nativeGain(),
                    retainedUpdate.gains().proxyGain(),
                    true
            ).withHandoff(result.causalSilence()
                    ? null
                    : state.controller.takeover().handoffEnvelope()));
        }
        if (nativeSound != null) {
            // Causal silence mutes the native sound; otherwise it follows the takeover gain.
            nativeSound.applyPropagationGain(result.causalSilence()
                    ? 0.0D
                    : retainedUpdate.gains().nativeGain());
        }
        // The registry only hears about real arrivals that already have a proxy source identity.
        final ManagedProxyTakeover.SourceIdentity delayedSource =
                state.controller.takeover().proxySource();
        if (result.arrived()
                && delayedSource != null) {
            ManagedAcousticPresentationRegistry.observe(
                    delayedSource.sourceId(),
                    delayedSource.generation(),
                    presentation,
                    currentTick
            );
        }
    }

    /**
     * Builds new frame and presentation objects that differ only in amplitude times the scale. For
     * example, 0.4 at a scale of 0.5 gives 0.2. The stored emission history is left as emitted.
     */
    private static AcousticPresentation receivedPresentation(
            final AcousticPresentation source,
            final double receiveScale
    ) {
        final AcousticEmissionFrame frame = source.emissionFrame();
        final AcousticEmissionFrame received = new AcousticEmissionFrame(
                frame.sourceTimeSeconds(),
                frame.sourceTick(),
                frame.dimension(),
                frame.motionEpoch(),
                frame.controlEpoch(),
                frame.position(),
                frame.velocity(),
                frame.velocityReliable(),
                frame.geometry(),
                frame.authoredPitch(),
                (float) (frame.authoredAmplitude() * receiveScale),
                frame.envelope(),
                frame.playbackState(),
                frame.acousticSpaceId(),
                frame.quality()
        );
        return new AcousticPresentation(
                source.voiceKey(),
                received,
                source.receiveTimeSeconds(),
                source.directDelaySeconds(),
                source.routeExcessDelaySeconds(),
                source.branchOrdinal(),
                source.equationResidual(),
                source.arrivalDerivative(),
                source.branchTrusted()
        );
    }

    /**
     * Picks marker and resource by role, then creates a linearly attenuated NEUTRAL loop at the
     * projected position. The update sets proxy gain to 0 so the proxy is silent until the
     * takeover raises it.
     */
    private static ManagedPropagatedLoopSound createProxy(
            final TrainBodyNativeExteriorMix.ComponentRole role,
            final TrainBodyPropagationProjection.Projection projection
    ) {
        final ResourceLocation marker = role == TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP
                ? TrainBodyManagedSound.BODY_LOOP_MARKER_ID
                : TrainBodyManagedSound.WHEEL_LOOP_MARKER_ID;
        final ResourceLocation resource = role == TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP
                ? BODY_RESOURCE
                : WHEEL_RESOURCE;
        final ManagedPropagatedLoopSound proxy = new ManagedPropagatedLoopSound(
                marker,
                resource,
                SoundSource.NEUTRAL,
                SoundInstance.Attenuation.LINEAR,
                projection.audiblePosition(),
                projection.dopplerMotion(),
                projection.metadata()
        );
        proxy.update(
                projection.audiblePosition(),
                projection.markerVolume(),
                projection.authoredPitch(),
                0.0F,
                projection.dopplerMotion(),
                projection.metadata()
        );
        return proxy;
    }

    /**
     * Reapplies position, volume, pitch, Doppler motion and metadata each tick. It keeps the
     * proxy's current gain so only the takeover changes it.
     */
    private static void updateProxy(
            final ManagedPropagatedLoopSound proxy,
            final TrainBodyPropagationProjection.Projection projection
    ) {
        proxy.update(
                projection.audiblePosition(),
                projection.markerVolume(),
                projection.authoredPitch(),
                proxy.proxyGain(),
                projection.dopplerMotion(),
                projection.metadata()
        );
    }

    /**
     * With no native sound the voice is unbound. If the backend sees no source but the cached one
     * is still its current generation, the cached identity is kept. A stale cached source is
     * reported destroyed and dropped. A new identity is reported to the controller and cached.
     */
    private static @Nullable ManagedProxyTakeover.SourceIdentity pollNativeSource(
            final VoiceState state,
            final @Nullable TrainBodyManagedSound nativeSound
    ) {
        if (nativeSound == null) {
            endNativeInstance(state);
            return null;
        }
        final ManagedProxyTakeover.SourceIdentity observed = BACKEND.pollSource(nativeSound);
        if (observed == null
                && state.nativeSource != null
                && AudioSourceLifecycle.isCurrentGeneration(
                        state.nativeSource.sourceId(),
                        state.nativeSource.generation()
                )) {
            return state.nativeSource;
        }
        if (observed == null) {
            if (state.nativeSource != null) {
                state.controller.onSourceDestroyed(state.nativeSource);
            }
            state.nativeSource = null;
            return null;
        }
        if (!observed.equals(state.nativeSource)) {
            state.controller.observeSignalNative(observed);
            state.nativeSource = observed;
        }
        return observed;
    }

    /**
     * The same sound does nothing. Unbinding restores full gain and makes the backend forget the
     * old sound. Replacing one sound with another also reports the tracked source destroyed.
     * Binding from none only stores the sound.
     */
    private static void bindNativeInstance(
            final VoiceState state,
            final @Nullable TrainBodyManagedSound sound
    ) {
        if (state.nativeSound == sound) {
            return;
        }
        // Restore the previous native sound's gain when it is no longer bound.
        if (state.nativeSound != null && sound == null) {
            state.nativeSound.applyPropagationGain(1.0D);
            BACKEND.forget(state.nativeSound);
        }
        // A replaced native sound also invalidates its tracked source.
        if (state.nativeSound != null && sound != null) {
            state.nativeSound.applyPropagationGain(1.0D);
            BACKEND.forget(state.nativeSound);
            if (state.nativeSource != null) {
                state.controller.onSourceDestroyed(state.nativeSource);
            }
            state.nativeSource = null;
        }
        state.nativeSound = sound;
    }

    /**
     * Leaves the voice with no native sound or source. The old sound gets full gain back and the
     * controller learns its source is gone.
     */
    private static void endNativeInstance(final VoiceState state) {
        if (state.nativeSound != null) {
            state.nativeSound.applyPropagationGain(1.0D);
            BACKEND.forget(state.nativeSound);
            state.nativeSound = null;
        }
        if (state.nativeSource != null) {
            state.controller.onSourceDestroyed(state.nativeSource);
            state.nativeSource = null;
        }
    }

    /**
     * The ledger records that the source was not observed this tick, which lets it treat the voice
     * as stopped.
     */
    private static void appendStoppedTail(final VoiceState state, final long currentTick) {
        state.signal.missingObservation();
    }

    /**
     * Returns the existing voice if present. A new owner arriving when 32 owners exist evicts
     * every voice of the owner with the oldest last observed tick, ties broken by owner text. At
     * 64 voices the single oldest voice is evicted. The new voice is kept only if its ledger
     * admitted it; otherwise null.
     */
    private static @Nullable VoiceState acquire(
            final AcousticVoiceKey voiceKey,
            final LongRangeSegmentKey segmentKey,
            final long currentTick
    ) {
        final VoiceState existing = VOICES.get(voiceKey);
        if (existing != null) {
            return existing;
        }
        final PhysicalAcousticOwnerKey owner = voiceKey.owner();
        final boolean newOwner = VOICES.keySet().stream()
                .noneMatch(candidate -> candidate.owner().equals(owner));
        final long ownerCount = VOICES.keySet().stream()
                .map(AcousticVoiceKey::owner)
                .distinct()
                .count();
        if (newOwner
                && ownerCount >= 32L) {
            final PhysicalAcousticOwnerKey evicted = VOICES.entrySet().stream()
                    .min(Comparator.comparingLong((Map.Entry<AcousticVoiceKey, VoiceState> entry) ->
                                    entry.getValue().lastObservedTick)
                            .thenComparing(entry -> entry.getKey().owner().toString()))
                    .map(entry -> entry.getKey().owner())
                    .orElse(null);
            if (evicted != null) {
                VOICES.keySet().stream()
                        .filter(key -> key.owner().equals(evicted))
                        .toList()
                        .forEach(key -> remove(key, "owner_capacity_evicted"));
                ++capacityEvictions;
            }
        }
        // Runs after the owner eviction, so one insertion can count two evictions.
        if (VOICES.size() >= 64) {
            VOICES.entrySet().stream()
                    .min(Comparator.comparingLong((Map.Entry<AcousticVoiceKey, VoiceState> entry) ->
                                    entry.getValue().lastObservedTick)
                            .thenComparing(entry -> entry.getKey().toString()))
                    .ifPresent(entry -> remove(entry.getKey(), "capacity_evicted"));
            ++capacityEvictions;
        }
        final VoiceState created = new VoiceState(voiceKey, segmentKey, currentTick, true);
        if (!created.signal.admitted()) {
            return null;
        }
        VOICES.put(voiceKey, created);
        return created;
    }

    /**
     * Does nothing for an unknown key. Otherwise it restores native gain, has the backend forget
     * the sound and disposes of the voice.
     */
    private static void remove(final AcousticVoiceKey voiceKey, final String reason) {
        final VoiceState removed = VOICES.remove(voiceKey);
        if (removed == null) {
            return;
        }
        if (removed.nativeSound != null) {
            removed.nativeSound.applyPropagationGain(1.0D);
        }
        BACKEND.forget(removed.nativeSound);
        dispose(removed, reason);
    }

    /**
     * Releases what a voice holds: controller, signal resource, ledger and runtime entry. Removing
     * it from VOICES or DRAINING is left to callers.
     */
    private static void dispose(final VoiceState state, final String reason) {
        state.controller.reset(reason);
        StaticSignalResources.release(state.resource);
        state.signal.close();
        ManagedProxyRuntimeState.remove(state.runtimeKey, reason);
    }

    /**
     * The camera entity identifies the listener, falling back to the level when there is no
     * camera. Unreliable listener velocity counts as zero. A reset from the tracker rewinds both
     * cursors of every live voice, so arrivals are solved again from the new epoch.
     */
    private static void captureListener(final Vec3 position, final long currentTick) {
        if (listenerTick == currentTick) {
            return;
        }
        listenerTick = currentTick;
        receiveNanos = System.nanoTime();
        clockSnapshot = CLOCK.capture(currentTick / 20.0D, receiveNanos);
        final Minecraft minecraft = Minecraft.getInstance();
        final Object listener = minecraft == null || minecraft.getCameraEntity() == null
                ? observedLevel
                : minecraft.getCameraEntity();
        final ListenerAcousticEpochTracker.Observation observation = LISTENER.observe(
                currentTick,
                observedLevel.dimension(),
                listener,
                position,
                "root"
        );
        receiveEpoch = observation.epoch();
        receiveVelocity = observation.velocityReliable() ? observation.velocity() : Vec3.ZERO;
        if (observation.reset()) {
            VOICES.values().forEach(voice -> {
                voice.cursor.reset();
                voice.spanCursor.reset();
            });
        }
    }

    /**
     * The native sound becomes the audible path again: the takeover resets, the native sound gets
     * full gain and the cached source identity is dropped.
     */
    private static void restoreNative(final VoiceState state, final String reason) {
        state.controller.reset(reason);
        if (state.nativeSound != null) {
            state.nativeSound.applyPropagationGain(1.0D);
        }
        state.nativeSource = null;
    }

    /**
     * All segments of one train share an owner, which is what the owner cap in acquire counts. The
     * layer is the role name in lower case, such as "body_loop".
     */
    private static AcousticVoiceKey voiceKey(
            final LongRangeSegmentKey segmentKey,
            final TrainBodyNativeExteriorMix.ComponentRole role
    ) {
        final PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(
                OwnerKind.CREATE_TRAIN,
                segmentKey.trainId().toString()
        );
        return new AcousticVoiceKey(
                owner,
                LongRangeEmitterKey.of("create_train_body", segmentKey.toString()),
                role.name().toLowerCase(Locale.ROOT)
        );
    }

    /**
     * Same train owner as the voice key, with continuous lag and attached near-field capabilities
     * for the projection.
     */
    private static AcousticPropagationDescriptor propagationDescriptor(
            final LongRangeSegmentKey segmentKey
    ) {
        final PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(
                OwnerKind.CREATE_TRAIN,
                segmentKey.trainId().toString()
        );
        return new AcousticPropagationDescriptor(
                owner,
                PropagationCapabilities.of(
                        PropagationCapability.CONTINUOUS_LAG,
                        PropagationCapability.ATTACHED_NEAR_FIELD
                )
        );
    }

    private static TrainBodyNativeExteriorMix.ComponentRole role(final String layer) {
        return "wheel_loop".equals(layer)
                ? TrainBodyNativeExteriorMix.ComponentRole.WHEEL_LOOP
                : TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP;
    }

    /**
     * Missing config counts as disabled.
     */
    private static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get();
    }

    /**
     * A missing config, a non-finite value or a value of 0 or less falls back to 343; for example,
     * -5 gives 343.
     */
    private static double speedOfSound() {
        if (SoundPhysicsMod.CONFIG == null) {
            return 343.0D;
        }
        final double value = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        return Double.isFinite(value) && value > 0.0D
                ? value
                : 343.0D;
    }

    /**
     * For example, -2 becomes 0, NaN and infinity become 0, and 1.5 stays 1.5.
     */
    private static double finiteNonNegative(final double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    /**
     * Four decimals in root locale, for example 0.1234; non-finite values, including the initial
     * NaN delay, print as "none".
     */
    private static String format(final double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.4f", value) : "none";
    }

    /**
     * Per-voice state. The ledger wraps the emission history. cursor resolves arrivals and
     * spanCursor builds spans. The runtime key tags the layer with the ledger epoch, such as
     * body_loop@3.
     */
    private static final class VoiceState {
        private final AcousticVoiceKey voiceKey;
        private final LongRangeSegmentKey segmentKey;
        private final AcousticEmissionHistory history = new AcousticEmissionHistory();
        private final EmittedSignalLedger signal = new EmittedSignalLedger(history);
        private final CoherentDelayedPresentationCursor spanCursor =
                new CoherentDelayedPresentationCursor();
        private final AcousticVoiceKey runtimeKey;

        private StaticSignalResources.Resource resource;
        private EmittedSignalPresentation signalResult;
        private long signalSequence;
        private double receiveScale = 1.0D;
        private final CoherentDelayedPresentationCursor cursor =
                new CoherentDelayedPresentationCursor();
        private final ManagedProxyController controller;
        /**
         * Orders evictions in acquire and measures the tail age in finishTick.
         */
        private long lastObservedTick;
        private long controlEpoch;
        private PlaybackState lastPlaybackState;
        /**
         * 0 until observe stamps the current generation; beginTick's callback zeroes it for every
         * live voice.
         */
        private long lastObservedGeneration;
        private boolean stopFrameStarted;
        private boolean tailComplete;
        private @Nullable TrainBodyManagedSound nativeSound;
        private @Nullable ManagedProxyTakeover.SourceIdentity nativeSource;
        private @Nullable TrainBodyPropagationProjection.Projection lastProjection;
        private CoherentDelayedPresentationStatus lastStatus =
                CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY;
        private double lastDelaySeconds = Double.NaN;
        private int lastRootCount;

        private VoiceState(
                final AcousticVoiceKey voiceKey,
                final LongRangeSegmentKey segmentKey,
                final long currentTick
        ) {
            this(voiceKey, segmentKey, currentTick, false);
        }

        private VoiceState(
                final AcousticVoiceKey voiceKey,
                final LongRangeSegmentKey segmentKey,
                final long currentTick,
                final boolean acquireRuntime
        ) {
            this.voiceKey = voiceKey;
            this.segmentKey = segmentKey;
            lastObservedTick = currentTick;
            runtimeKey = new AcousticVoiceKey(
                    voiceKey.owner(),
                    voiceKey.logicalEmitter(),
                    voiceKey.layer() + "@" + signal.epoch()
            );
            // Shared runtime state is acquired only when requested and the ledger admits the
            // signal; otherwise the controller gets a standalone takeover. acquire then checks
            // admission to decide whether to keep this voice.
            controller = new ManagedProxyController(
                    BACKEND,
                    acquireRuntime && signal.admit()
                            ? ManagedProxyRuntimeState.acquire(runtimeKey, currentTick)
                            : new ManagedProxyTakeover(),
                    40
            );
        }

        /**
         * Bumps the epoch on each playback state change, wrapping from Long.MAX_VALUE to 1. For
         * example, the first PLAYING frame gives 1, a later STOPPED gives 2, and repeated STOPPED
         * frames stay 2.
         */
        private long controlEpoch(final PlaybackState playbackState) {
            if (lastPlaybackState != playbackState) {
                controlEpoch = controlEpoch == Long.MAX_VALUE ? 1L : controlEpoch + 1L;
                lastPlaybackState = playbackState;
            }
            return Math.max(0L, controlEpoch);
        }
    }

}
