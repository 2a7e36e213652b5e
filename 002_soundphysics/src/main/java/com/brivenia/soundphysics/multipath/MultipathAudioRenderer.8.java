package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.OpenAlDiagnostics;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propagation.runtime.RouteExcessDelayCursor;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public final class MultipathAudioRenderer {
    /**
     * Early reservations keyed by allocation epoch, with the context epoch they were made under as
     * the value.
     */
    private static final Map<Long, Long> EARLY_ALLOCATIONS = new ConcurrentHashMap<>();
    /**
     * The subset of EARLY_ALLOCATIONS epochs that belong to ORDINARY_R1 presentations; counted
     * against their own ceiling.
     */
    private static final Set<Long> ORDINARY_R1_ALLOCATIONS = ConcurrentHashMap.newKeySet();
    private static volatile String earlyCapability = "not_requested";
    private static final AtomicLong CREATED = new AtomicLong();
    /**
     * Starts at zero and is only incremented before use, so any issued epoch is positive and zero
     * means nothing was reserved.
     */
    private static final AtomicLong NEXT_ALLOCATION_EPOCH = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;

    /**
     * Copied attenuation parameters of a parent source; finite() rejects NaN and infinite values
     * in any field.
     */
    public record ParentPresentation(float gain, float referenceDistance, float maximumDistance, float rolloffFactor) {
        private boolean finite() {
            return Float.isFinite(gain) && Float.isFinite(referenceDistance) && Float.isFinite(maximumDistance)
                    && Float.isFinite(rolloffFactor);
        }
    }

    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    private enum EarlyPresentationKind {
        MANAGED_TERMINAL,
        ORDINARY_R1
    }

    @Nullable
    private static RouteExcessDelayCursor.Update advanceRouteTiming(AuxiliaryState auxiliary, long nowNanos) {
        if (auxiliary.timingCursor == null) {
            return null;
        }
        auxiliary.timingUpdate = auxiliary.timingCursor.advance(nowNanos);
        return auxiliary.timingUpdate;
    }

    /**
     * Without a timing cursor the route plays at full timing gain (1.0).
     */
    private static double timingGain(AuxiliaryState auxiliary, long nowNanos) {
        RouteExcessDelayCursor.Update timing = advanceRouteTiming(auxiliary, nowNanos);
        return timing == null ? 1.0 : timing.timingGain();
    }

    /**
     * Creates an auxiliary source mirroring the parent's buffer and attenuation, positioned on the route.
     * Returns the new source id, or 0 when nothing was created; provisional sources are rolled back.
     */
    private static int createSource(ParentState state, AuxiliaryState auxiliary, String reason, long nowNanos) {
        // Both the context epoch and the parent generation must still match; a stale parent or a
        // replaced context creates nothing.
        if (audioBackend.contextCurrent(state.contextEpoch)
                && AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)) {
            int sourceId = 0;
            long allocationEpoch = 0L;
            boolean committed = false;
            try {
                // Snapshot of the parent source's OpenAL parameters.
                OpenAlOperations.Result<Integer> bufferResult = sourceInt(state.parentSourceId, 4105,
                        "multipath.parent.buffer");
                OpenAlOperations.Result<Integer> loopingResult = sourceInt(state.parentSourceId, 4103,
                        "multipath.parent.looping");
                OpenAlOperations.Result<Float> referenceResult = sourceFloat(state.parentSourceId, 4128,
                        "multipath.parent.reference");
                OpenAlOperations.Result<Float> maximumResult = sourceFloat(state.parentSourceId, 4131,
                        "multipath.parent.maximum");
                OpenAlOperations.Result<Float> rolloffResult = sourceFloat(state.parentSourceId, 4129,
                        "multipath.parent.rolloff");
                OpenAlOperations.Result<Float> minimumGainResult = sourceFloat(state.parentSourceId, 4109,
                        "multipath.parent.minimum_gain");
                OpenAlOperations.Result<Float> maximumGainResult = sourceFloat(state.parentSourceId, 4110,
                        "multipath.parent.maximum_gain");
                OpenAlOperations.Result<Float> pitchResult = sourceFloat(state.parentSourceId, 4099,
                        "multipath.parent.pitch");
                OpenAlOperations.Result<Float> parentGainResult = sourceFloat(state.parentSourceId, 4106,
                        "multipath.parent.gain");
                OpenAlOperations.Result<Integer> offsetResult = sourceInt(state.parentSourceId, 4133,
                        "multipath.parent.offset");
                OpenAlOperations.Result<Integer> parentStateResult = sourceInt(state.parentSourceId, 4112,
                        "multipath.parent.state");
                // Every read must succeed and a buffer must be attached (id 0 means none);
                // otherwise there is nothing to mirror.
                if (successful(bufferResult, loopingResult, referenceResult, maximumResult, rolloffResult,
                        minimumGainResult, maximumGainResult, pitchResult, parentGainResult, offsetResult,
                        parentStateResult)
                        && bufferResult.value().orElse(0) != 0) {
                    int buffer = bufferResult.requireValue();
                    int looping = loopingResult.requireValue();
                    float reference = referenceResult.requireValue();
                    float maximum = maximumResult.requireValue();
                    float rolloff = rolloffResult.requireValue();
                    float pitch = pitchResult.requireValue();
                    float parentGain = parentGainResult.requireValue();
                    int parentState = parentStateResult.requireValue();
                    state.parentMirror.confirmCreation(buffer, looping, pitch, parentGain, reference, maximum, rolloff,
                            parentState);
                    // Checked again after the reads, because the context or the parent generation
                    // may have changed while they ran.
                    if (audioBackend.contextCurrent(state.contextEpoch)
                            && AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)) {
                        if (state.earlyOnly && state.presentationKind != null
                                && !earlyBufferCompatible(state.presentationKind, buffer)) {
                            // Only ORDINARY_R1 marks the buffer incompatible and defers the
                            // capability; other kinds just decline.
                            if (state.presentationKind == EarlyPresentationKind.ORDINARY_R1) {
                                auxiliary.incompatibleBuffer = true;
                                earlyCapability = "ordinary_multichannel_deferred";
                            }
                            return 0;
                        }
                        if (!admitOptionalSource(state.contextEpoch)) {
                            return 0;
                        }
                        // Taken before the reservation so the same epoch keys EARLY_ALLOCATIONS,
                        // the environment calls and any rollback.
                        allocationEpoch = NEXT_ALLOCATION_EPOCH.incrementAndGet();
                        int[] generatedId = new int[1];
                        if (state.earlyOnly) {
                            // The ceiling checks and the insert must be atomic together; the
                            // concurrent collections alone would let two callers both pass a size
                            // check.
                            synchronized (EARLY_ALLOCATIONS) {
                                if (state.presentationKind == EarlyPresentationKind.ORDINARY_R1
                                        && ordinaryR1AllocatedSlots() >= ordinaryR1AdmissionCeiling()) {
                                    return 0;
                                }
                                if (EARLY_ALLOCATIONS.size() >= earlyTargetCapacity()) {
                                    return 0;
                                }
                                // Once reserved, every later early return goes through the finally
                                // block, which releases or rolls back this epoch.
                                EARLY_ALLOCATIONS.put(allocationEpoch, state.contextEpoch);
                                if (state.presentationKind == EarlyPresentationKind.ORDINARY_R1) {
                                    ORDINARY_R1_ALLOCATIONS.add(allocationEpoch);
                                }
                            }
                        }
                        // The id is also captured into generatedId so it can still be released
                        // when the result is reported as failed.
                        OpenAlOperations.Result<Integer> generated = recordRendererWrite(checkedValue("multipath.auxiliary.generate",
                                () -> {
                            generatedId[0] = audioBackend.createSource();
                            return generatedId[0];
                        }));
                        // A zero id is treated as a failed generation even when the call itself
                        // succeeded.
                        if (generated.success()
                                && generated.value().orElse(0) != 0) {
                            sourceId = generated.requireValue();
                            // Effectively-final copy for the play lambda, since sourceId is
                            // reassigned below.
                            int provisionalSourceId = sourceId;
                            if (!audioBackend.contextCurrent(state.contextEpoch)) {
                                return 0;
                            }
                            // An id still owned by a pending entry must not be touched here;
                            // clearing sourceId keeps the finally block from rolling it back and
                            // only releases the reservation.
                            if (pendingOwnsSourceId(sourceId)) {
                                OpenAlDiagnostics.recordRendererAllocationMismatch();
                                sourceId = 0;
                                return 0;
                            }
                            if (state.earlyOnly && audioBackend.sourceSpatializeSupported()
                                    && !setSourceInt(sourceId, 4628, 1, "reflection.spatialize_authored_pcm")) {
                                return 0;
                            }
                            if (state.earlyOnly && (!setSourceInt(sourceId, 131083, 0,
                                    "reflection.explicit_wet_distance")
                                    || !setSourceInt(sourceId, 131084, 0, "reflection.explicit_wet_spectrum"))) {
                                return 0;
                            }
                            // Negative parent offsets are clamped to 0.
                            int parentOffset = Math.max(0, offsetResult.requireValue());
                            int offset = parentOffset;
                            int timedFrames = 0;
                            int timedFrequency = 0;
                            if (auxiliary.timingCursor != null) {
                                OpenAlOperations.Result<Integer> frequencyResult = bufferInt(buffer, 8193,
                                        "multipath.route_timing.frequency");
                                int frames = bufferFrames(buffer);
                                // Reads as: frequency failed, or a non-early route that is not
                                // looping, or an empty buffer. Timed non-early routes therefore
                                // require a looping buffer.
                                if (!frequencyResult.success() || !state.earlyOnly && looping != 1 || frames <= 0) {
                                    return 0;
                                }
                                timedFrames = frames;
                                timedFrequency = frequencyResult.requireValue();
                                double delay = advanceRouteTiming(auxiliary, nowNanos).actualDelaySeconds();
                                // Non-looping early sources lag the parent linearly; looping ones wrap in the buffer.
                                offset = state.earlyOnly && looping != 1
                                        ? parentOffset
                                        - (int) Math.round(delay * frequencyResult.requireValue() * pitch)
                                        : delayedLoopOffset(parentOffset, frames,
                                        frequencyResult.requireValue(), pitch, delay);
                                // A non-looping source whose delayed start falls before the buffer
                                // start is not created.
                                if (offset < 0) {
                                    return 0;
                                }
                            }
                            // Any failed write short-circuits the rest and falls through to return
                            // 0, so the provisional source is rolled back.
                            if (setSourceInt(sourceId, 4105, buffer, "multipath.auxiliary.buffer")
                                    && setSourceInt(sourceId, 4103, looping, "multipath.auxiliary.looping")
                                    && setSourceInt(sourceId, 514, 0, "multipath.auxiliary.relative")
                                    && setSourceFloat(sourceId, 4128, reference, "multipath.auxiliary.reference")
                                    && setSourceFloat(sourceId, 4131, maximum, "multipath.auxiliary.maximum")
                                    && setSourceFloat(sourceId, 4129, state.earlyOnly ? 0.0F : rolloff,
                                    "multipath.auxiliary.rolloff") && setSourceFloat(sourceId, 4109,
                                    state.earlyOnly ? 0.0F : minimumGainResult.requireValue(),
                                    "multipath.auxiliary.minimum_gain") && setSourceFloat(sourceId, 4110,
                                    maximumGainResult.requireValue(), "multipath.auxiliary.maximum_gain")
                                    && setSourceFloat(sourceId, 4099, pitch, "multipath.auxiliary.pitch")
                                    && setSourceInt(sourceId, 4133, offset, "multipath.auxiliary.offset")) {
                                Vec3 position = auxiliary.smoother.position();
                                if (!setSourcePosition(sourceId, position, "multipath.auxiliary.position")) {
                                    SpraFlightRecorderHooks.multipathPresentation(state.groupId, state.parentSourceId,
                                            state.parentGeneration, auxiliary.currentRouteId, auxiliary.previousRouteId,
                                            ownershipKind(auxiliary), auxiliary.ownershipKey.stableOwnerId,
                                            physicalLineageId(auxiliary), assignmentType(auxiliary), sourceId,
                                            allocationEpoch,
                                            auxiliary.target == null ? null : auxiliary.target.targetPosition, position,
                                            null, parentGain, null, null, null, null, pitch, null, null, null, null,
                                            SpraFlightRecorderEvent.OpenAlWriteAction.FAILED, null, null, null, false,
                                            "auxiliary_position_write_failed", mouthConstraint(auxiliary),
                                            listenerImage(auxiliary));
                                    return 0;
                                }
                                // Compensation is the ratio between attenuation at the real source
                                // distance and at the route position, so moving the source along
                                // the route does not change loudness by distance alone.
                                double physicalDistance = state.physicalSourcePosition.distanceTo(state.listenerPosition);
                                // Clamped to 0.01 so a route position on the listener never gives
                                // a zero distance.
                                double apparentDistance = Math.max(0.01, position.distanceTo(state.listenerPosition));
                                double apparentAttenuation = linearAttenuation(apparentDistance, reference, maximum,
                                        rolloff);
                                double physicalAttenuation = linearAttenuation(physicalDistance, reference, maximum,
                                        rolloff);
                                float distanceCompensation = (float) transportPositionCompensation(physicalAttenuation,
                                        apparentAttenuation);
                                if (state.earlyOnly) {
                                    distanceCompensation = (float) earlySourceRangeGain(state, auxiliary, reference,
                                            maximum, rolloff);
                                }
                                float timingGain = (float) timingGain(auxiliary, nowNanos);
                                // The source is still created, but silent until the early bundle
                                // for this route is ready.
                                if (state.earlyOnly && !earlyBundleReady(state, auxiliary.currentRouteId)) {
                                    timingGain = 0.0F;
                                }
                                // A negative parent gain is clamped to 0 before scaling.
                                float auxiliaryGain = Math.max(0.0F, parentGain) * distanceCompensation * timingGain;
                                if (!setSourceFloat(sourceId, 4106, auxiliaryGain, "multipath.auxiliary.gain")) {
                                    SpraFlightRecorderHooks.multipathPresentation(state.groupId, state.parentSourceId,
                                            state.parentGeneration, auxiliary.currentRouteId, auxiliary.previousRouteId,
                                            ownershipKind(auxiliary), auxiliary.ownershipKey.stableOwnerId,
                                            physicalLineageId(auxiliary), assignmentType(auxiliary), sourceId,
                                            allocationEpoch,
                                            auxiliary.target == null ? null : auxiliary.target.targetPosition, position,
                                            position, parentGain, distanceCompensation, timingGain, auxiliaryGain, null,
                                            pitch, pitch, null, null, null,
                                            SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN,
                                            SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                                            SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN, null, false,
                                            "auxiliary_gain_write_failed", mouthConstraint(auxiliary),
                                            listenerImage(auxiliary));
                                    return 0;
                                }
                                // The output monitor scalar scales both the route sends and the
                                // route gain, together with the portal monitor scalar.
                                float outputMonitor = outputMonitorScalar(state, nowNanos);
                                float[] routeSends = monitoredRouteSends(routeSendGains(state, auxiliary),
                                        state.portalMonitorScalar * outputMonitor);
                                float[] routeCutoffs = routeSendCutoffs(state, auxiliary);
                                float routeGain = (float) (state.earlyOnly ? boundedEarlyGain(state, auxiliary)
                                        : auxiliary.smoother.gain()) * state.portalMonitorScalar * outputMonitor;
                                float routeCutoff = (float) auxiliary.smoother.cutoff();
                                // Early sources use one computed cutoff for all four send cutoffs.
                                if (state.earlyOnly) {
                                    routeCutoff = earlyHf(state, auxiliary, reference, rolloff);
                                    routeCutoffs = filled4(routeCutoff);
                                }
                                float routeAir = (float) auxiliary.smoother.routeAir();
                                PhysicalPortalSpectralTransport.Result spectral = spectralTransport(state, auxiliary,
                                        position, reference, rolloff);
                                // A spectral transport result overrides the smoothed cutoff and
                                // air, and keeps native send loss in the per-send cutoffs.
                                if (spectral != null) {
                                    routeCutoff = spectral.submittedHf();
                                    routeAir = spectral.submittedNativeAir();
                                    preserveNativeSendLoss(routeCutoffs, spectral);
                                }
                                float routeLowFrequencyGain = auxiliary.target == null ? 1.0F
                                        : (float) auxiliary.target.lowFrequencyGain;
                                // Band-pass for physical portal roles and early sources with a
                                // target; low-pass otherwise, including when there is no target.
                                EfxResourceManager.FilterKind routeFilterKind = auxiliary.target != null
                                        && (auxiliary.target.physicalPortalRole || state.earlyOnly)
                                        ? EfxResourceManager.FilterKind.BANDPASS : EfxResourceManager.FilterKind.LOWPASS;
                                if (state.earlyOnly
                                        ? !audioBackend.applyReflectionEnvironment(sourceId, allocationEpoch, routeGain,
                                        routeCutoff, routeSends, routeCutoffs, routeLowFrequencyGain)
                                        : !audioBackend.applyEnvironment(sourceId, allocationEpoch, routeGain,
                                        routeCutoff, routeAir, routeSends, routeCutoffs, routeLowFrequencyGain,
                                        routeFilterKind)) {
                                    return 0;
                                }
                                // Start playback only when the parent is playing.
                                if (parentState == 4114 && !checkedRun("multipath.auxiliary.play",
                                        () -> audioBackend.play(provisionalSourceId)).success()) {
                                    return 0;
                                }
                                auxiliary.confirmPosition(position);
                                // Only the attenuation parameters are kept; the gain field is
                                // zero.
                                auxiliary.copiedAttenuation = new ParentPresentation(0.0F, reference, maximum, rolloff);
                                auxiliary.spectralTransport = spectral;
                                auxiliary.confirmPitch(pitch);
                                auxiliary.confirmGain(auxiliaryGain);
                                auxiliary.confirmEnvironment(routeGain, routeCutoff, routeAir, routeSends, routeCutoffs,
                                        routeLowFrequencyGain, routeFilterKind);
                                auxiliary.outputMonitorScalar = outputMonitor;
                                // Stored without the monitor scalars so the gain can be monitored
                                // again later.
                                auxiliary.earlyUnmonitoredGain = state.earlyOnly
                                        ? (float) boundedEarlyGain(state, auxiliary) : (float) auxiliary.smoother.gain();
                                auxiliary.confirmPlaybackState(parentState == 4114 ? 4114 : 4113);
                                auxiliary.sourceId = sourceId;
                                auxiliary.allocationEpoch = allocationEpoch;
                                auxiliary.bufferId = buffer;
                                auxiliary.routeTimingBufferFrames = timedFrames;
                                auxiliary.routeTimingBufferFrequency = timedFrequency;
                                auxiliary.lastParentOffset = parentOffset;
                                auxiliary.lastAuxOffset = offset;
                                auxiliary.createdNanos = nowNanos;
                                auxiliary.lastDriftCheckNanos = nowNanos;
                                // Set only after every write and the optional play succeeded; from
                                // here the finally block leaves the source and reservation in
                                // place.
                                committed = true;
                                CREATED.incrementAndGet();
                                recordLifecycle("auxiliary_created", state, auxiliary, reason);
                                // Physical opening lineages log an extra lifecycle event on
                                // creation.
                                if (auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) {
                                    recordLifecycle("physical_lineage_assigned", state, auxiliary,
                                            "canonical_physical_opening_owner");
                                }
                                SpraFlightRecorderHooks.multipathPresentation(state.groupId, state.parentSourceId,
                                        state.parentGeneration, auxiliary.currentRouteId, auxiliary.previousRouteId,
                                        ownershipKind(auxiliary), auxiliary.ownershipKey.stableOwnerId,
                                        physicalLineageId(auxiliary), assignmentType(auxiliary), sourceId,
                                        allocationEpoch,
                                        auxiliary.target == null ? null : auxiliary.target.targetPosition, position,
                                        position, parentGain, distanceCompensation, timingGain, auxiliaryGain,
                                        auxiliaryGain, pitch, pitch, routeGain, routeCutoff, routeAir,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN, true, "auxiliary_created",
                                        mouthConstraint(auxiliary), listenerImage(auxiliary));
                                debug("created", state, auxiliary, reason);
                                recordSpectralPresentation(state, auxiliary, spectral,
                                        SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN);
                                return sourceId;
                            }
                            return 0;
                        }
                        // Generation failed or returned zero; take whatever id the backend wrote
                        // so the finally block can release it.
                        sourceId = generatedId[0];
                        return 0;
                    }
                    return 0;
                }
                return 0;
            } catch (Throwable throwable) {
                FAILED.incrementAndGet();
                Loggers.warn("Failed creating multipath auxiliary for parent {}: {}", state.parentSourceId,
                        throwable.getMessage());
                return 0;
            } finally {
                // Uncommitted sources are deleted; the flag asks for early-style cleanup for early
                // and physical-lineage owners.
                if (!committed && sourceId != 0) {
                    rollbackProvisional(state, sourceId, allocationEpoch,
                            state.earlyOnly
                            || auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE);
                }
                // No source to delete, but an early reservation may exist; an epoch of 0 means
                // none was taken.
                if (!committed && sourceId == 0) {
                    releaseEarlyAllocation(allocationEpoch);
                }
            }
        }
        return 0;
    }
}
