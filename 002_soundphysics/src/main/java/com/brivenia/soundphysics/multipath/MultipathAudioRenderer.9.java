/*
 * Keeps auxiliary OpenAL sources in step with the parent source they echo, for multipath
 * rendering. Per-parent state lives in PARENTS, keyed by parent source id, and deferred teardown
 * lives in PENDING_CLEANUP; every native call shown goes through audioBackend. updateSource runs a
 * fixed order for one route: context and source checks, then position, pitch, gain, environment
 * sends and filters, playback state and drift. It emits a flight-recorder event on each failure
 * and on success. prepareGroupPresentation gates a group presentation on ownership, queued cleanup
 * and generation, then calls reduceAuxiliaries to lower route output before a handoff. The handoff
 * helpers compare context epochs and spectral settings read back from the backend.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

public final class MultipathAudioRenderer {
    /**
     * Per-parent renderer state, keyed by the parent OpenAL source id; the map is concurrent, and
     * prepareGroupPresentation changes a parent's routes only while holding that ParentState's
     * monitor.
     */
    private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();
    /**
     * Counts Throwables caught in updateSource; the update reports false and the count is the only
     * other trace of the failure.
     */
    private static final AtomicLong FAILED = new AtomicLong();
    /**
     * Deferred cleanup entries in insertion order; LinkedHashMap is not thread-safe, so every read
     * shown here locks on the map itself.
     */
    private static final Map<CleanupKey, PendingCleanup> PENDING_CLEANUP = new LinkedHashMap<>();
    /**
     * Volatile, so a thread reading it sees the most recently assigned backend; context checks,
     * play, pause and handoff queries all go through it.
     */
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;

    record NativeListener(Vec3 position, float metersPerUnit) {
    }

    /**
     * How a route is owned; reduceAuxiliaries mutes PHYSICAL_OPENING_LINEAGE routes by source gain
     * when the new presentation has no state for them.
     */
    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    /**
     * Only ACTIVE early routes have their timing gain gated on bundle readiness and their
     * ownership prepared in updateSource; retiring states skip both steps.
     */
    private enum EarlyState {
        ACTIVE,
        RETIRING_AUTHORITY,
        RETIRING_CAPACITY
    }

    /**
     * Pushes one auxiliary route's presentation to OpenAL and returns true only when every write
     * and state query succeeds. Any false return can leave the source partly updated, for example
     * with a new position but the old gain. Throwables are caught and counted in FAILED, so a
     * caller sees false and never an exception.
     */
    private static boolean updateSource(
            ParentState parent,
            AuxiliaryState auxiliary,
            long now
    ) {
        // Checked first so that no source call is made while a different OpenAL context is current
        // than the one this parent was created in.
        if (!audioBackend.contextCurrent(parent.contextEpoch)) {
            return false;
        }
        // When the lifecycle tracks a generation for this source id and forgetRecycledAllocation
        // returns true, the route stops here without writing to the source.
        if (AudioSourceLifecycle.generationFor(auxiliary.sourceId) > 0L
                && forgetRecycledAllocation(parent, auxiliary)) {
            return false;
        }
        if (!isSource(auxiliary.sourceId)) {
            return false;
        }
        try {
            // A parent mirror that asks for a refresh must refresh successfully, and it must also
            // be confirmed, before its pitch, gain and distance values are copied onto the
            // auxiliary.
            if (parent.parentMirror.presentationRefreshRequired() && !refreshParentPresentation(parent)) {
                return false;
            }
            if (!parent.parentMirror.presentationConfirmed()) {
                return false;
            }
            Vec3 position = auxiliary.smoother.position();
            var positionAction = setPositionIfChanged(
                    auxiliary,
                    position,
                    "multipath.update.position"
            );
            // Position is the first write, so the failure event passes null for every gain, pitch
            // and environment field, which have not been computed yet.
            if (!positionAction.succeeded()) {
                RendererTarget failedTarget = auxiliary.target;
                SpraFlightRecorderHooks.multipathPresentation(
                        parent.groupId,
                        parent.parentSourceId,
                        parent.parentGeneration,
                        auxiliary.currentRouteId,
                        auxiliary.previousRouteId,
                        ownershipKind(auxiliary),
                        auxiliary.ownershipKey.stableOwnerId,
                        physicalLineageId(auxiliary),
                        assignmentType(auxiliary),
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        failedTarget == null ? null : failedTarget.targetPosition,
                        position,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                        null,
                        null,
                        null,
                        false,
                        "auxiliary_position_write_failed",
                        mouthConstraint(auxiliary),
                        listenerImage(auxiliary)
                );
                return false;
            }
            // The auxiliary plays at the parent's pitch so that its copy of the sound stays in
            // tune and in time with the parent.
            float parentPitch = parent.parentMirror.pitch();
            var pitchAction = setPitchIfChanged(
                    auxiliary,
                    parentPitch,
                    "multipath.update.pitch"
            );
            if (!pitchAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        parent.groupId,
                        parent.parentSourceId,
                        parent.parentGeneration,
                        auxiliary.currentRouteId,
                        auxiliary.previousRouteId,
                        ownershipKind(auxiliary),
                        auxiliary.ownershipKey.stableOwnerId,
                        physicalLineageId(auxiliary),
                        assignmentType(auxiliary),
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null ? null : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(positionAction, position),
                        null,
                        null,
                        null,
                        null,
                        null,
                        parentPitch,
                        null,
                        null,
                        null,
                        null,
                        positionAction,
                        null,
                        SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                        null,
                        false,
                        "auxiliary_pitch_write_failed",
                        mouthConstraint(auxiliary),
                        listenerImage(auxiliary)
                );
                return false;
            }

            // Clamps guard the attenuation math: a negative parent gain becomes 0, represented
            // distance is at least 0.01, and maximum is at least reference + 0.001. For example,
            // reference 2 and maximum 1 give maximum 2.001, so the range never collapses.
            float parentGain = Math.max(0.0F, parent.parentMirror.gain());
            double physicalDistance = parent.physicalSourcePosition.distanceTo(parent.listenerPosition);
            double representedDistance = Math.max(0.01, position.distanceTo(parent.listenerPosition));
            float reference = Math.max(0.0F, parent.parentMirror.referenceDistance());
            float maximum = Math.max(reference + 0.001F, parent.parentMirror.maximumDistance());
            float rolloff = Math.max(0.0F, parent.parentMirror.rolloffFactor());
            // Spectral attenuation is synchronized only when a group presentation exists and the
            // route target has a spectral role; a failed sync ends the update before any gain is
            // written.
            if (parent.groupPresentation != null && spectralRole(auxiliary.target)
                    && !synchronizeSpectralAttenuation(auxiliary, reference, maximum, rolloff)) {
                return false;
            }
            // Distance compensation comes from the direct gains at the real and represented
            // distances through transportPositionCompensation. Early-only parents replace it with
            // earlySourceRangeGain.
            double representedDirectGain = linearAttenuation(representedDistance, reference, maximum, rolloff);
            double physicalDirectGain = linearAttenuation(physicalDistance, reference, maximum, rolloff);
            float distanceCompensation = (float) transportPositionCompensation(
                    physicalDirectGain,
                    representedDirectGain
            );
            if (parent.earlyOnly) {
                distanceCompensation = (float) earlySourceRangeGain(
                        parent,
                        auxiliary,
                        reference,
                        maximum,
                        rolloff
                );
            }
            // For an active early route whose bundle is not ready, the timing gain is forced to 0,
            // so the route stays silent until its bundle is ready.
            float timingGain = (float) timingGain(auxiliary, now);
            if (parent.earlyOnly
                    && auxiliary.earlyState == EarlyState.ACTIVE) {
                if (!earlyBundleReady(parent, auxiliary.currentRouteId)) {
                    timingGain = 0.0F;
                }
            }
            // The source gain is the product of the three factors. For example, a parent gain of
            // 0.8, a compensation of 1.25 and a timing gain of 0.5 give 0.5.
            float desiredEarlyOutputGain = parentGain * distanceCompensation * timingGain;
            // Active early routes must prepare ownership before the gain write, passing timingGain
            // * boundedEarlyGain / targetGain when the output is audible and the parent is
            // playing, or 0 otherwise. For example, 1.0 * 0.3 / 0.6 gives 0.5.
            if (parent.earlyOnly
                    && auxiliary.earlyState == EarlyState.ACTIVE
                    && !SoundPhysics.prepareEarlyOwnership(
                    parent.parentSourceId,
                    parent.parentGeneration,
                    auxiliary.currentRouteId,
                    desiredEarlyOutputGain > 0.0F
                            && parent.parentMirror.playbackState == AL11.AL_PLAYING
                            ? timingGain * boundedEarlyGain(parent, auxiliary)
                            / auxiliary.target.targetGain
                            : 0.0
            )) {
                return false;
            }
            var gainAction = setGainIfChanged(
                    auxiliary,
                    desiredEarlyOutputGain,
                    "multipath.update.gain"
            );
            if (!gainAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        parent.groupId,
                        parent.parentSourceId,
                        parent.parentGeneration,
                        auxiliary.currentRouteId,
                        auxiliary.previousRouteId,
                        ownershipKind(auxiliary),
                        auxiliary.ownershipKey.stableOwnerId,
                        physicalLineageId(auxiliary),
                        assignmentType(auxiliary),
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null ? null : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(positionAction, position),
                        parentGain,
                        distanceCompensation,
                        timingGain,
                        desiredEarlyOutputGain,
                        null,
                        parentPitch,
                        submittedValue(pitchAction, parentPitch),
                        null,
                        null,
                        null,
                        positionAction,
                        SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                        pitchAction,
                        null,
                        false,
                        "auxiliary_gain_write_failed",
                        mouthConstraint(auxiliary),
                        listenerImage(auxiliary)
                );
                return false;
            }
            // ownerMonitor scales the environment gain, and prospectiveMonitor, which also folds
            // in the parent's portal monitor scalar, scales the per-slot send gains.
            float ownerMonitor = outputMonitorScalar(parent, now);
            float prospectiveMonitor = parent.portalMonitorScalar * ownerMonitor;
            float[] sends = routeSendGains(parent, auxiliary);
            float[] monitoredSends = monitoredRouteSends(
                    sends,
                    prospectiveMonitor
            );
            float[] cutoffs = routeSendCutoffs(parent, auxiliary);
            PhysicalPortalSpectralTransport.Result appliedSpectral = spectralTransport(
                    parent,
                    auxiliary,
                    position,
                    reference,
                    rolloff
            );
            // When a spectral transport result exists, its HF and native air values replace the
            // smoother's, and preserveNativeSendLoss adjusts the per-send cutoffs to match it.
            if (appliedSpectral != null) {
                preserveNativeSendLoss(cutoffs, appliedSpectral);
            }
            float appliedHf = appliedSpectral == null
                    ? (float) auxiliary.smoother.cutoff()
                    : appliedSpectral.submittedHf();
            // Early-only parents override any spectral HF with earlyHf and set all four send
            // cutoffs to that same value.
            if (parent.earlyOnly) {
                float earlyHf = earlyHf(parent, auxiliary, reference, rolloff);
                appliedHf = earlyHf;
                cutoffs = filled4(earlyHf);
            }
            float appliedAir = appliedSpectral == null
                    ? (float) auxiliary.smoother.routeAir()
                    : appliedSpectral.submittedNativeAir();
            // Early routes use the bounded early gain times ownerMonitor. Other routes use the
            // smoother gain times both monitor scalars, a band-pass filter for physical-portal
            // targets and a low-pass otherwise, and a low-frequency gain of 1 when there is no
            // target.
            var environmentAction = parent.earlyOnly
                    ? applyEarlyEnvironmentIfChanged(
                    auxiliary,
                    (float) boundedEarlyGain(parent, auxiliary) * ownerMonitor,
                    appliedHf,
                    monitoredSends,
                    cutoffs,
                    (float) auxiliary.target.lowFrequencyGain
            )
                    : applyEnvironmentIfChanged(
                    auxiliary,
                    (float) auxiliary.smoother.gain() * parent.portalMonitorScalar * ownerMonitor,
                    appliedHf,
                    appliedAir,
                    monitoredSends,
                    cutoffs,
                    auxiliary.target == null
                            ? 1.0F
                            : (float) auxiliary.target.lowFrequencyGain,
                    auxiliary.target != null && auxiliary.target.physicalPortalRole
                            ? EfxResourceManager.FilterKind.BANDPASS
                            : EfxResourceManager.FilterKind.LOWPASS
            );
            if (!environmentAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        parent.groupId,
                        parent.parentSourceId,
                        parent.parentGeneration,
                        auxiliary.currentRouteId,
                        auxiliary.previousRouteId,
                        ownershipKind(auxiliary),
                        auxiliary.ownershipKey.stableOwnerId,
                        physicalLineageId(auxiliary),
                        assignmentType(auxiliary),
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null ? null : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(positionAction, position),
                        parentGain,
                        distanceCompensation,
                        timingGain,
                        desiredEarlyOutputGain,
                        submittedValue(gainAction, desiredEarlyOutputGain),
                        parentPitch,
                        submittedValue(pitchAction, parentPitch),
                        (float) auxiliary.smoother.gain(),
                        appliedHf,
                        appliedAir,
                        positionAction,
                        gainAction,
                        pitchAction,
                        SpraFlightRecorderEvent.OpenAlWriteAction.FAILED,
                        false,
                        "auxiliary_environment_write_failed",
                        mouthConstraint(auxiliary),
                        listenerImage(auxiliary)
                );
                return false;
            }
            // These are stored only after the environment write succeeds. earlyUnmonitoredGain
            // holds the gain before the monitor scalars are applied.
            auxiliary.outputMonitorScalar = ownerMonitor;
            auxiliary.earlyUnmonitoredGain = parent.earlyOnly
                    ? (float) boundedEarlyGain(parent, auxiliary)
                    : (float) auxiliary.smoother.gain();
            // Both states are read back from OpenAL and written into the mirrors, so the play and
            // pause decisions below rest on confirmed state, not on cached state.
            var parentStateValue = sourceInt(
                    parent.parentSourceId,
                    AL10.AL_SOURCE_STATE,
                    "multipath.update.parent_state"
            );
            var auxStateValue = sourceInt(
                    auxiliary.sourceId,
                    AL10.AL_SOURCE_STATE,
                    "multipath.update.aux_state"
            );
            if (!parentStateValue.success() || !auxStateValue.success()) {
                return false;
            }
            int parentState = parentStateValue.requireValue();
            int auxState = auxStateValue.requireValue();
            parent.parentMirror.confirmPlaybackState(parentState);
            auxiliary.confirmPlaybackState(auxState);
            // When the parent plays but the auxiliary does not, the auxiliary is seeked to an
            // offset derived from the parent's current sample offset (clamped to at least 0) and
            // then started. A negative desired offset aborts without starting it.
            if (parentState == AL11.AL_PLAYING && auxState != AL11.AL_PLAYING) {
                var parentOffsetValue = sourceInt(
                        parent.parentSourceId,
                        AL11.AL_SAMPLE_OFFSET,
                        "multipath.update.parent_offset"
                );
                if (!parentOffsetValue.success()) {
                    return false;
                }
                int parentOffset = Math.max(0, parentOffsetValue.requireValue());
                int offset = desiredPlaybackOffset(parent, auxiliary, parentOffset, now);
                if (offset < 0) {
                    return false;
                }
                if (!setSourceInt(
                        auxiliary.sourceId,
                        AL11.AL_SAMPLE_OFFSET,
                        offset,
                        "multipath.update.offset"
                )) {
                    return false;
                }
                if (!checkedRun("multipath.update.play", () -> audioBackend.play(auxiliary.sourceId)).success()) {
                    return false;
                }
                auxiliary.confirmPlaybackState(AL11.AL_PLAYING);
            } else if (parentState == AL11.AL_PAUSED && auxState == AL11.AL_PLAYING) {
                if (!checkedRun("multipath.update.pause", () -> audioBackend.pause(auxiliary.sourceId)).success()) {
                    return false;
                }
                auxiliary.confirmPlaybackState(AL11.AL_PAUSED);
            }

            // Non-early routes with a timing cursor correct drift on every update; other routes do
            // so only when at least 250 ms (250_000_000 ns) have passed since lastDriftCheckNanos.
            // Early-only parents also need the parent to be playing. For example, an early route
            // 0.3 s after its last check, with a playing parent, runs the correction.
            if (((!parent.earlyOnly && auxiliary.timingCursor != null)
                    || now - auxiliary.lastDriftCheckNanos >= 250_000_000L)
                    && (!parent.earlyOnly || parentState == AL11.AL_PLAYING)
                    && !correctDrift(parent, auxiliary, now)) {
                return false;
            }
            RendererTarget target = auxiliary.target;
            // The spectral presentation is recorded before the new result is stored, so that call
            // still sees the route's previous spectralTransport.
            recordSpectralPresentation(parent, auxiliary, appliedSpectral, environmentAction);
            auxiliary.spectralTransport = appliedSpectral;
            // The success event passes true, the reason "route_update" and every submitted value,
            // in the same argument order as the failure events above.
            SpraFlightRecorderHooks.multipathPresentation(
                    parent.groupId,
                    parent.parentSourceId,
                    parent.parentGeneration,
                    auxiliary.currentRouteId,
                    auxiliary.previousRouteId,
                    ownershipKind(auxiliary),
                    auxiliary.ownershipKey.stableOwnerId,
                    physicalLineageId(auxiliary),
                    assignmentType(auxiliary),
                    auxiliary.sourceId,
                    auxiliary.allocationEpoch,
                    target == null ? null : target.targetPosition,
                    position,
                    submittedPosition(positionAction, position),
                    parentGain,
                    distanceCompensation,
                    timingGain,
                    desiredEarlyOutputGain,
                    submittedValue(gainAction, desiredEarlyOutputGain),
                    parentPitch,
                    submittedValue(pitchAction, parentPitch),
                    (float) auxiliary.smoother.gain(),
                    appliedHf,
                    appliedAir,
                    positionAction,
                    gainAction,
                    pitchAction,
                    environmentAction,
                    true,
                    "route_update",
                    mouthConstraint(auxiliary),
                    listenerImage(auxiliary)
            );
            return true;
        } catch (Throwable exception) {
            FAILED.incrementAndGet();
            return false;
        }
    }

    /**
     * Samples the direct envelope at now and records it with the given failure reason;
     * state.groupPresentation is dereferenced without a null check, so callers must supply a
     * parent that has one.
     */
    private static void recordDirectWithdrawal(ParentState state, long now, String failure) {
        var envelope = state.groupPresentation.direct();
        var value = envelope.at(now);
        SpraFlightRecorderHooks.directPresentation(
                state.groupId,
                state.parentSourceId,
                state.parentGeneration,
                state.groupPresentation.presentationEpoch(),
                envelope,
                value,
                state.monitorMode.directScalar(),
                now,
                null,
                failure
        );
    }

    /**
     * Returns false when the presentation may not be applied yet. The checks run in order: group
     * ownership, parent lookup, a cleanup drain, the pending-cleanup block, the generation checks,
     * and then the route reduction under the parent's monitor.
     */
    public static boolean prepareGroupPresentation(
            int parentSourceId,
            long parentGeneration,
            @Nullable GroupPresentation presentation,
            float monitorScalar,
            long now
    ) {
        // Only presentations that name an owner group are checked against the group control epoch.
        if (presentation != null
                && presentation.ownerGroupId() != null
                && !PropellerGroupControlEpoch.ownsPresentation(
                presentation.ownerGroupId(),
                parentSourceId,
                parentGeneration,
                presentation
        )) {
            return false;
        }
        ParentState parent = PARENTS.get(parentSourceId);
        // With no parent state and no presentation there is nothing to clear or install, so this
        // reports success before touching the cleanup queue.
        if (parent == null && presentation == null) {
            return true;
        }
        long contextEpoch = audioBackend.contextEpoch();
        // Pending cleanup for the current context epoch is drained before the queue is scanned, so
        // entries that can finish now do not block this call.
        drainPendingCleanup(4, contextEpoch);
        synchronized (PENDING_CLEANUP) {
            // An entry blocks when it targets the same parent id in the current context epoch and
            // either has the same generation or requires a physical mute. For example, a queued
            // mute from generation 3 still blocks generation 4.
            boolean blocked = PENDING_CLEANUP.values().stream().anyMatch(value ->
                    value.parentSourceId == parentSourceId
                            && (value.parentGeneration == parentGeneration
                            || value.requiresPhysicalMute)
                            && value.contextEpoch == contextEpoch);
            if (blocked) {
                return false;
            }
        }
        // A parent with no renderer state has no routes to reduce, so a non-null presentation is
        // accepted here once nothing blocks it.
        if (parent == null) {
            return true;
        }
        if (!current(parent, parentGeneration)
                || !AudioSourceLifecycle.isCurrentGeneration(
                parentSourceId,
                parentGeneration
        )) {
            return false;
        }
        // Locking the parent keeps the route map steady while routes are scanned and reduced.
        synchronized (parent) {
            // Clearing a presentation only touches routes when some route has a spectral role;
            // those routes are driven toward zero with a monitor scalar of 0.
            if (presentation == null) {
                boolean needsClear = parent.routes.values().stream()
                        .anyMatch(route -> spectralRole(route.target));
                return !needsClear || reduceAuxiliaries(
                        parent,
                        null,
                        0.0F,
                        now
                );
            }
            // Nothing needs reducing when the new presentation has no transfer and no direct
            // envelope, the current one has no transfer, and every spectral route still has an
            // entry in the new presentation.
            if (presentation.transfer() == null
                    && presentation.direct() == null
                    && (parent.groupPresentation == null
                    || parent.groupPresentation.transfer() == null)
                    && parent.routes.values().stream()
                    .noneMatch(route -> spectralRole(route.target)
                            && presentation.route(route.currentRouteId) == null)) {
                return true;
            }
            return reduceAuxiliaries(
                    parent,
                    presentation,
                    monitorScalar,
                    now
            );
        }
    }

    /**
     * Only lowers route output before a handoff; a confirmed route whose desired gain is at least
     * its current gain is left alone. Routes with source id 0 are skipped. The first failed write
     * invalidates the owner group's physical confirmation and returns false, leaving the remaining
     * routes as they were.
     */
    private static boolean reduceAuxiliaries(
            ParentState parent,
            @Nullable GroupPresentation presentation,
            float monitorScalar,
            long now
    ) {
        for (AuxiliaryState route : parent.routes.values()) {
            if (route.sourceId == 0) {
                continue;
            }
            MultipathRouteSmoother.State state = presentation == null
                    ? null
                    : presentation.stateAt(route.currentRouteId, now);
            // A physical-opening-lineage route that the presentation no longer covers is muted at
            // the source gain first; if that write fails, the loop stops before any other step.
            if (state == null
                    && route.ownershipKey.kind
                    == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                    && !setGainIfChanged(
                    route,
                    0.0F,
                    "multipath.handoff.retiring_source_mute"
            ).succeeded()) {
                invalidatePhysicalConfirmation(parent);
                return false;
            }
            // The desired gain is the presentation's route gain times both monitor scalars, or 0
            // when there is no state for the route.
            float desired = state == null
                    ? 0.0F
                    : (float) state.gain() * monitorScalar * outputMonitorScalar(parent, now);
            float currentGain = Float.intBitsToFloat(route.environmentGainBits);
            // The last confirmed environment values are kept as raw float bits on the route, so
            // they are decoded back to floats here for comparison and reuse.
            if (route.environmentConfirmed && desired >= currentGain) {
                continue;
            }
            if (!route.environmentConfirmed) {
                // The environment state is unconfirmed, so the sends cannot be scaled; mute the source gain instead.
                if (!setGainIfChanged(route, 0.0F, "multipath.handoff.mute_unknown").succeeded()) {
                    invalidatePhysicalConfirmation(parent);
                    return false;
                }
                continue;
            }
            float[] sends = new float[4];
            float[] cutoffs = new float[4];
            // Sends are scaled by the same ratio as the environment gain. For example, a current
            // gain of 0.8 and a desired gain of 0.2 give a ratio of 0.25, so a send of 0.4 becomes
            // 0.1.
            float local = currentGain > 0.0F ? desired / currentGain : 0.0F;
            for (int index = 0; index < 4; index++) {
                sends[index] = Float.intBitsToFloat(route.environmentSendGainBits[index]) * local;
                cutoffs[index] = Float.intBitsToFloat(route.environmentSendCutoffBits[index]);
            }
            // The cutoffs, air, low-frequency gain and filter kind are reapplied exactly as last
            // confirmed, so only the gains change.
            if (!applyEnvironmentIfChanged(
                    route,
                    desired,
                    Float.intBitsToFloat(route.environmentCutoffBits),
                    Float.intBitsToFloat(route.environmentAirBits),
                    sends,
                    cutoffs,
                    Float.intBitsToFloat(route.environmentLowFrequencyGainBits),
                    route.environmentFilterKind
            ).succeeded()) {
                invalidatePhysicalConfirmation(parent);
                return false;
            }
        }
        return true;
    }

    /**
     * Has no effect when the parent has no group presentation; otherwise it invalidates the
     * physical confirmation of the presentation's owner group.
     */
    private static void invalidatePhysicalConfirmation(ParentState parent) {
        if (parent.groupPresentation != null) {
            PropellerGroupControlEpoch.invalidatePhysicalConfirmation(
                    parent.groupPresentation.ownerGroupId()
            );
        }
    }

    /**
     * True when any queued cleanup for this parent id in the parent's own context epoch requires a
     * physical mute; the generation is not compared.
     */
    private static boolean pendingPhysicalCleanup(ParentState parent) {
        synchronized (PENDING_CLEANUP) {
            return PENDING_CLEANUP.values().stream().anyMatch(value ->
                    value.requiresPhysicalMute
                            && value.parentSourceId == parent.parentSourceId
                            && value.contextEpoch == parent.contextEpoch);
        }
    }

    /**
     * Spectral settings captured for a handoff; compatibleHandoffDomain compares each field with
     * values read live from the backend.
     */
    public record HandoffSpectralDomain(
            long contextEpoch,
            double reference,
            double rolloff,
            double metersPerUnit,
            float baseAir,
            PhysicalPortalSpectralTransport.NativeAirConvention convention
    ) {
    }

    /**
     * A handoff context is current only when the stored parent matches the generation, was created
     * in the given context epoch, and the lifecycle still regards that generation as current.
     */
    public static boolean currentHandoffContext(int parentSourceId, long parentGeneration, long contextEpoch) {
        ParentState parent = PARENTS.get(parentSourceId);
        return current(parent, parentGeneration)
                && parent.contextEpoch == contextEpoch
                && AudioSourceLifecycle.isCurrentGeneration(parentSourceId, parentGeneration);
    }

    public static long currentContextEpoch() {
        return audioBackend.contextEpoch();
    }

    /**
     * Compatible only when the context is still current, every backend read succeeds, and the
     * listener's meters per unit, the parent's reference distance, its rolloff and the native air
     * convention all equal the expected values exactly, with no tolerance.
     */
    public static boolean compatibleHandoffDomain(
            int parentSourceId,
            long parentGeneration,
            HandoffSpectralDomain expected
    ) {
        ParentState parent = PARENTS.get(parentSourceId);
        if (!current(parent, parentGeneration)
                || !audioBackend.contextCurrent(expected.contextEpoch())) {
            return false;
        }
        var listener = checkedValue(
                "multipath.handoff.listener",
                audioBackend::listenerSpectralControls
        );
        var reference = sourceFloat(parentSourceId, AL10.AL_REFERENCE_DISTANCE, "multipath.handoff.reference");
        var rolloff = sourceFloat(parentSourceId, AL10.AL_ROLLOFF_FACTOR, "multipath.handoff.rolloff");
        var convention = checkedValue(
                "multipath.handoff.backend",
                audioBackend::nativeAirConvention
        );
        return listener.success()
                && listener.value().orElse(null) != null
                && reference.success()
                && rolloff.success()
                && convention.success()
                && convention.value().orElse(null) == expected.convention()
                && listener.requireValue().metersPerUnit() == expected.metersPerUnit()
                && reference.requireValue().floatValue() == expected.reference()
                && rolloff.requireValue().floatValue() == expected.rolloff();
    }

    /**
     * The physical confirmation is always captured. The power breakdown is recorded only when
     * detailed metrics are requested and the presentation has a transfer.
     */
    private static void confirmPhysicalPresentation(ParentState parent, long now) {
        boolean exact = capturePhysicalConfirmation(parent, now);
        if (!SpraFlightRecorderHooks.detailedMetricsRequested()) {
            return;
        }
        GroupPresentation presentation = parent.groupPresentation;
        if (presentation == null || presentation.transfer() == null) {
            return;
        }
        var body = presentation.bodyAt(now);
        // Powers are squared gains. For example, a body gain of 0.6 gives a direct power of 0.36,
        // and two routes at 0.5 give a portal power of 0.5.
        double direct = (double) body.gain() * body.gain();
        double portals = presentation.routes().stream().mapToDouble(route -> {
            double gain = presentation.stateAt(route.routeId(), now).gain();
            return gain * gain;
        }).sum();
        SpraFlightRecorderHooks.groupPresentation(
                parent.groupId,
                parent.parentSourceId,
                parent.parentGeneration,
                presentation.presentationEpoch(),
                body,
                parent.monitorMode.directScalar(),
                now,
                new SpraFlightRecorderEvent.GroupPower(
                        presentation.ownerGroupId(),
                        presentation.transfer().totalPower()
                                - presentation.maximumPower(),
                        presentation.maximumPower(),
                        presentation.transfer().totalPower(),
                        direct,
                        portals,
                        presentation.routes().size(),
                        exact
                )
        );
    }

}
