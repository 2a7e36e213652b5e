/*
 * Keeps renderer state for auxiliary multipath and early-reflection routes attached to a parent
 * sound source, and brings that state back in line with the audio backend on each refresh pass.
 * refresh checks that the parent is still valid and, for early-reflection parents, that its buffer
 * is bound and it is not stopped. It then reconciles group presentation authority, writes the
 * parent's direct gain and cutoff, and advances each route's smoother while creating, updating or
 * destroying auxiliary sources. Two static registries keyed by parent source id hold ordinary and
 * early-only parents, and a parent leaves its registry once it has no routes left.
 * configureRouteTiming drives each route's excess-delay cursor, while admitNewTargets and
 * destroyReleasesForCapacity hold a parent to four routes by evicting releasing routes first.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.EarlyReflectionSolver;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.runtime.RouteExcessDelayCursor;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerGroupTransportControl;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL10;

public final class MultipathAudioRenderer {
    /**
     * Listener state read from the backend for spectral routes; refresh stores it in the parent's
     * nativeListener, or null when the read fails.
     */
    record NativeListener(Vec3 position, float metersPerUnit) {}

    public record GroupRoutePresentation(
            String routeId,
            boolean selected,
            MultipathRouteSmoother.State state,
            @Nullable MultipathRouteSmoother.Envelope envelope
    ) {
        /**
         * Route id and state must be non-null; the envelope may be null, in which case the fixed
         * state is used at every time.
         */
        public GroupRoutePresentation {
            routeId = Objects.requireNonNull(routeId, "routeId");
            state = Objects.requireNonNull(state, "state");
        }

        public GroupRoutePresentation(String routeId, boolean selected, MultipathRouteSmoother.State state) {
            this(routeId, selected, state, null);
        }

        /**
         * With an envelope the state is evaluated at the given time; without one the fixed state
         * is returned whatever the time.
         */
        public MultipathRouteSmoother.State stateAt(long timeNanos) {
            return envelope == null ? state : envelope.at(timeNanos);
        }
    }

    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    private enum EarlyState {
        ACTIVE,
        RETIRING_AUTHORITY,
        RETIRING_CAPACITY
    }

    private enum EarlyPresentationKind {
        MANAGED_TERMINAL,
        ORDINARY_R1
    }

    /**
     * Both parts are required non-null so the key can be used safely for map lookups and removals
     * in a parent's routes.
     */
    private record RendererOwnershipKey(RendererOwnershipKind kind, String stableOwnerId) {
        private RendererOwnershipKey {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(stableOwnerId, "stableOwnerId");
        }
    }

    /**
     * Timing inputs handed to a route's excess-delay cursor; both times are in seconds, while game
     * time elsewhere is in nanoseconds.
     */
    private record RendererTimingTarget(
            AcousticVoiceKey voiceKey,
            MultipathRouteTimingPlan.Target target,
            double receiveTimeSeconds,
            double directEmissionTimeSeconds
    ) {}

    /**
     * Registry of ordinary parents keyed by parent source id; refresh removes an entry only when
     * it still maps to the refreshed state.
     */
    private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();
    /**
     * Registry of early-reflection-only parents, kept apart from ordinary parents so the same
     * source id can be tracked in each.
     */
    private static final ConcurrentMap<Integer, ParentState> EARLY_PARENTS = new ConcurrentHashMap<>();
    /**
     * Counts failures seen during refresh, such as a failed parent existence query or a group
     * route missing for a route that still has a target.
     */
    private static final AtomicLong FAILED = new AtomicLong();
    /**
     * Every native read and write in this code goes through this backend; volatile so a replaced
     * backend is seen by all threads.
     */
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;
    /**
     * Each early return ends the pass, so a later step never runs against a parent that failed an
     * earlier check: quality retirement, early expiry, context, generation, existence, then early
     * buffer and playback, pending cleanup, and group authority, before any route is touched.
     */
    private static void refresh(ParentState state, long gameTime, String reason) {
        // Cleared at the start of every pass and set again only when an ordinary R1 route is
        // deferred for an incompatible buffer during this pass.
        state.ordinaryBufferDeferred = false;
        if (state.qualityRetiring) {
            restoreQualityParent(state);
            return;
        }
        // Expiry applies only to presentation kinds other than ORDINARY_R1, and only while the
        // parent is not paused (earlyPausedAt of zero); gameTime must be strictly past
        // earlyExpires.
        boolean earlyReflectionExpired = state.presentationKind != EarlyPresentationKind.ORDINARY_R1
                && state.earlyPausedAt == 0L
                && gameTime > state.earlyExpires;
        if (state.earlyOnly
                && (!EarlyReflectionSolver.enabled() || earlyReflectionExpired)) {
            destroyEarlyParent(state.parentSourceId, state.parentGeneration, "reflection_expired_or_disabled");
            return;
        }
        // A parent from a stale context epoch goes through abandonParent, not the destroy path
        // used for generation or existence failures.
        if (!audioBackend.contextCurrent(state.contextEpoch)) {
            abandonParent(state);
            return;
        }
        if (!AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)) {
            destroyParent(state.parentSourceId, state.parentGeneration, "parent_invalid");
            return;
        }
        // A failed query only bumps the failure counter and leaves the parent in place, so the
        // next refresh tries again.
        OpenAlOperations.Result<Boolean> parentCurrent = sourceExistsResult(state.parentSourceId, "multipath.parent.exists");
        if (!parentCurrent.success()) {
            FAILED.incrementAndGet();
            return;
        }
        // An absent value counts as a source that no longer exists.
        if (!parentCurrent.value().orElse(false)) {
            destroyParent(state.parentSourceId, state.parentGeneration, "parent_invalid");
            return;
        }
        OpenAlOperations.Result<Integer> parentReflectionBuffer;
        OpenAlOperations.Result<Integer> parentReflectionPlayback;
        if (state.earlyOnly) {
            parentReflectionBuffer = sourceInt(
                    state.parentSourceId,
                    AL10.AL_BUFFER,
                    "reflection.current_buffer"
            );
            parentReflectionPlayback = sourceInt(
                    state.parentSourceId,
                    AL10.AL_SOURCE_STATE,
                    "reflection.current_playback"
            );
            // The conditions short-circuit, so requireValue on the playback result runs only after
            // both queries succeeded; an absent buffer counts as zero, meaning nothing is bound.
            if (!parentReflectionBuffer.success()
                    || !parentReflectionPlayback.success()
                    || parentReflectionBuffer.value().orElse(0) == 0
                    || parentReflectionPlayback.requireValue() == AL10.AL_STOPPED) {
                destroyEarlyParent(
                        state.parentSourceId,
                        state.parentGeneration,
                        "reflection_parent_stopped_or_buffer_unavailable"
                );
                return;
            }
            // An explicit iterator is used so routes can be removed while looping over them.
            var invalidRoutes = state.routes.values().iterator();
            while (invalidRoutes.hasNext()) {
                var auxiliary = invalidRoutes.next();
                if (forgetRecycledAllocation(state, auxiliary)) {
                    invalidRoutes.remove();
                    continue;
                }
                // The prefix check applies only to targets whose early component is receiving;
                // such a route is admissible when multipath and aperture are both enabled and its
                // prefix evidence is absent or native-current.
                if (auxiliary.target != null && auxiliary.target.early.receiving()) {
                    // Missing prefix evidence does not by itself retire the route.
                    boolean prefixAdmissible = SoundPhysicsMod.CONFIG.quality.policy().multipath()
                            && SoundPhysicsMod.CONFIG.quality.policy().opening().apertureEnabled()
                            && (auxiliary.target.early.prefixEvidence() == null
                            || auxiliary.target.early.prefixEvidence().nativeCurrent());
                    if (!prefixAdmissible) {
                        destroyAuxiliary(state, auxiliary, "reflection_prefix_disabled");
                        invalidRoutes.remove();
                        continue;
                    }
                }
                // Routes not yet bound to a buffer (bufferId zero) are skipped; requireValue is
                // safe here because the buffer query's success was checked above.
                if (auxiliary.bufferId != 0
                        && auxiliary.bufferId != parentReflectionBuffer.requireValue()) {
                    destroyAuxiliary(state, auxiliary, "reflection_buffer_replaced");
                    // The route stays in the map, but its timing is re-activated as a replacement
                    // target, which draws a fresh timing epoch for it.
                    configureRouteTiming(state, auxiliary, auxiliary.target, gameTime, true);
                }
            }
            // The parent mirror records the playback state just read, which later steps consult
            // for paused handling.
            state.parentMirror.confirmPlaybackState(parentReflectionPlayback.requireValue());
            if (parentReflectionPlayback.requireValue() == AL10.AL_PAUSED) {
                for (var auxiliary : state.routes.values()) {
                    // Only auxiliary sources that exist and are not already paused are paused; a
                    // failed pause destroys that route rather than leaving it playing.
                    if (auxiliary.sourceId != 0 && auxiliary.playbackState != AL10.AL_PAUSED) {
                        var paused = checkedRun(
                                "reflection.pause",
                                () -> audioBackend.pause(auxiliary.sourceId)
                        );
                        if (!paused.success()) {
                            destroyAuxiliary(state, auxiliary, "reflection_pause_failed");
                        } else {
                            auxiliary.confirmPlaybackState(AL10.AL_PAUSED);
                        }
                    }
                }
                // A paused early parent ends the pass here, so no cleanup, direct write or route
                // update happens while it is paused.
                return;
            }
        }
        // Cleanup is drained once and rechecked; if physical cleanup is still pending,
        // confirmation is invalidated and the rest of the pass is skipped.
        if (pendingPhysicalCleanup(state)) {
            drainPendingCleanup(4, state.contextEpoch);
            if (pendingPhysicalCleanup(state)) {
                invalidatePhysicalConfirmation(state);
                return;
            }
        }
        // A publication that is no longer current means authority was replaced: routes are reduced
        // to no presentation, and the parent is destroyed only when that reduction returns true.
        if (state.nativePublication != null) {
            PropellerGroupControlEpoch.NativePublication current =
                    PropellerGroupControlEpoch.currentNativePublication(
                            state.groupPresentation.ownerGroupId(), state.parentSourceId,
                            state.parentGeneration, state.nativePublication);
            if (current == null) {
                if (reduceAuxiliaries(state, null, 0.0F, gameTime)) {
                    destroyParent(
                            state.parentSourceId,
                            state.parentGeneration,
                            "physical_transfer_authority_replaced"
                    );
                }
                return;
            }
            // Reference comparison: a new presentation object from the current control triggers
            // the full state swap below.
            if (current.control().groupPresentation() != state.groupPresentation) {
                PropellerGroupTransportControl control = current.control();
                // If routes cannot yet be reduced toward the new presentation, the state is left
                // unchanged and the pass ends.
                if (!reduceAuxiliaries(
                        state,
                        control.groupPresentation(),
                        control.renderPlan().monitorMode().portalScalar(),
                        gameTime
                )) {
                    return;
                }
                state.updateSequence++;
                state.nativePublication = current;
                state.groupPresentation = control.groupPresentation();
                state.physicalSourcePosition = current.sourcePosition();
                state.listenerPosition = current.listenerPosition();
                state.airAbsorption = control.airAbsorption();
                // The product of the two multipliers is clamped to the range 0 to 1; for example,
                // 1.2 times 0.9 gives 1.08, which is stored as 1.0.
                state.spectralCeiling = Mth.clamp(
                        control.farFieldCutoffMultiplier() * control.distantTerrainCutoffMultiplier(),
                        0.0F,
                        1.0F
                );
                state.monitorMode = control.renderPlan().monitorMode();
                state.portalMonitorScalar = state.monitorMode.portalScalar();
                reconcileTargets(
                        state,
                        control.renderPlan(),
                        current.listenerPosition(),
                        null,
                        gameTime
                );
                // The flag asks for a direct body write further down, which happens only when the
                // presentation has neither a transfer nor a direct envelope.
                state.nativeBodyPending = true;
            }
        }
        // With a transfer or direct envelope present, the later blocks write the parent direct
        // instead, so this path is skipped.
        if (state.nativeBodyPending
                && state.groupPresentation.transfer() == null
                && state.groupPresentation.direct() == null) {
            PropellerGroupTransportControl control =
                    state.nativePublication.control().atPresentationTime(gameTime);
            SpraFlightRecorderEvent.OpenAlWriteAction directWrite = audioBackend.applyParentDirect(
                    state.parentSourceId,
                    state.parentGeneration,
                    control.environmentalDirectGain() * state.monitorMode.directScalar(),
                    control.environmentalDirectCutoff(),
                    state.category,
                    state.sound
            );
            if (!directWrite.succeeded()) {
                invalidatePhysicalConfirmation(state);
                return;
            }
            if (!PropellerGroupControlEpoch.confirmDirect(
                    state.groupPresentation.ownerGroupId(),
                    state.parentSourceId,
                    state.parentGeneration,
                    gameTime,
                    control.environmentalDirectGain(),
                    control.environmentalDirectCutoff(),
                    state.groupPresentation
            )) {
                // If confirmation fails, nativeBodyPending stays true and the write is repeated on
                // the next refresh.
                return;
            }
            state.nativeBodyPending = false;
        }
        if (state.groupPresentation != null
                && state.groupPresentation.transfer() != null) {
            GroupPresentation presentation = state.groupPresentation;
            // A stale transfer configuration or lost ownership reduces routes to no presentation;
            // the parent is destroyed only if that reduction returns true, and the pass ends
            // either way.
            if (!presentation.transfer().currentConfiguration()
                    || !PropellerGroupControlEpoch.ownsPresentation(
                            presentation.ownerGroupId(),
                            state.parentSourceId,
                            state.parentGeneration,
                            presentation
                    )) {
                if (reduceAuxiliaries(state, null, 0.0F, gameTime)) {
                    destroyParent(
                            state.parentSourceId,
                            state.parentGeneration,
                            "physical_transfer_authority_replaced"
                    );
                }
                return;
            }
            // A confirmed paused parent keeps its routes and direct write as they were.
            if (state.parentMirror.playbackStateConfirmed
                    && state.parentMirror.playbackState == AL10.AL_PAUSED) {
                return;
            }
        }
        if (state.groupPresentation != null
                && (state.groupPresentation.transfer() != null
                        || state.groupPresentation.direct() != null)) {
            // Routes must first be reduced toward the current presentation using the stored portal
            // scalar; otherwise the pass ends before any direct write.
            if (!reduceAuxiliaries(
                    state,
                    state.groupPresentation,
                    state.portalMonitorScalar,
                    gameTime
            )) {
                return;
            }
            if (state.groupPresentation.transfer() != null) {
                // The transfer body is evaluated at the current game time, and its gain is scaled
                // by the monitor mode's direct scalar before writing.
                PropellerDirectClearingResponse.Value body =
                        state.groupPresentation.bodyAt(gameTime);
                SpraFlightRecorderEvent.OpenAlWriteAction directWrite = audioBackend.applyParentDirect(
                        state.parentSourceId,
                        state.parentGeneration,
                        body.gain() * state.monitorMode.directScalar(),
                        body.cutoff(),
                        state.category,
                        state.sound
                );
                if (!directWrite.succeeded()) {
                    invalidatePhysicalConfirmation(state);
                    return;
                }
                if (!PropellerGroupControlEpoch.confirmDirect(
                        state.groupPresentation.ownerGroupId(),
                        state.parentSourceId,
                        state.parentGeneration,
                        gameTime,
                        body.gain(),
                        body.cutoff(),
                        state.groupPresentation
                )) {
                    return;
                }
            }
        }
        if (state.groupPresentation != null && state.groupPresentation.direct() != null) {
            PropellerDirectClearingResponse.Envelope directEnvelope = state.groupPresentation.direct();
            if (!directEnvelope.currentConfiguration()
                    || !PropellerGroupControlEpoch.ownsDirectPresentation(
                            directEnvelope.ownerGroupId(),
                            state.parentSourceId,
                            state.parentGeneration,
                            directEnvelope
                    )) {
                // The withdrawal reason depends on the configuration: a current configuration
                // means ownership was lost, otherwise the configuration itself changed; both
                // presentation fields are then cleared.
                recordDirectWithdrawal(
                        state,
                        gameTime,
                        directEnvelope.currentConfiguration()
                                ? "group_authority_replaced"
                                : "configuration_changed"
                );
                state.groupPresentation = null;
                state.nativePublication = null;
            } else if (state.parentMirror.playbackStateConfirmed
                    && state.parentMirror.playbackState == AL10.AL_PAUSED) {
                // A confirmed paused parent keeps its last direct write.
            } else {
                // Evaluation time never moves backward: with lastDirectRefreshNanos at 1000 and
                // gameTime at 900, the envelope is evaluated at 1000.
                PropellerDirectClearingResponse.Value direct =
                        directEnvelope.at(Math.max(gameTime, state.lastDirectRefreshNanos));
                SpraFlightRecorderEvent.OpenAlWriteAction directWrite = audioBackend.applyParentDirect(
                        state.parentSourceId,
                        state.parentGeneration,
                        direct.gain() * state.monitorMode.directScalar(),
                        direct.cutoff(),
                        state.category,
                        state.sound
                );
                if (directWrite.succeeded()) {
                    state.lastDirectRefreshNanos = Math.max(gameTime, state.lastDirectRefreshNanos);
                    // Confirmation happens only after a successful write, and its result is not
                    // checked on this path.
                    PropellerGroupControlEpoch.confirmDirect(
                            directEnvelope.ownerGroupId(),
                            state.parentSourceId,
                            state.parentGeneration,
                            state.lastDirectRefreshNanos,
                            direct.gain(),
                            direct.cutoff(),
                            state.groupPresentation
                    );
                }
                // The flight recorder receives the write result whether or not the write
                // succeeded.
                SpraFlightRecorderHooks.directPresentation(
                        state.groupId,
                        state.parentSourceId,
                        state.parentGeneration,
                        state.groupPresentation.presentationEpoch(),
                        directEnvelope,
                        direct,
                        state.monitorMode.directScalar(),
                        Math.max(gameTime, state.lastDirectRefreshNanos),
                        directWrite,
                        reason
                );
            }
        }

        // Attack and release default to 75 ms and 150 ms when no config is loaded.
        int attackMs = SoundPhysicsMod.CONFIG == null
                ? 75 : SoundPhysicsMod.CONFIG.multipathRouteAttackMs.get();
        int releaseMs = SoundPhysicsMod.CONFIG == null
                ? 150 : SoundPhysicsMod.CONFIG.multipathRouteReleaseMs.get();
        // Spectral backend state is read only when a group presentation exists and at least one
        // route has a spectral role.
        if (state.groupPresentation != null
                && state.routes.values().stream().anyMatch(
                        route -> spectralRole(route.target))) {
            // The convention is cached after the first successful read; a failed read leaves it
            // null so a later refresh tries again.
            if (state.spectralBackendConvention == null) {
                OpenAlOperations.Result<PhysicalPortalSpectralTransport.NativeAirConvention> convention =
                        checkedValue("multipath.spectral.backend", audioBackend::nativeAirConvention);
                state.spectralBackendConvention = convention.success()
                        ? convention.requireValue()
                        : null;
            }
            // The listener is read on every qualifying pass; a failed or empty read clears it to
            // null.
            OpenAlOperations.Result<NativeListener> spectralListener = recordRendererRead(checkedValue(
                    "multipath.spectral.listener", audioBackend::listenerSpectralControls));
            state.nativeListener = spectralListener.success()
                    ? spectralListener.value().orElse(null)
                    : null;
        }
        // Keys are collected and removed after the loop, so the loop runs over an unchanged set of
        // routes.
        List<RendererOwnershipKey> releasedKeys = new ArrayList<>();
        for (AuxiliaryState auxiliary : state.routes.values()) {
            RendererTarget target = auxiliary.target;
            GroupRoutePresentation groupRoute = state.groupPresentation == null ? null
                    : state.groupPresentation.route(auxiliary.currentRouteId);
            // Under a group presentation, a route with no matching group route is destroyed; this
            // counts as a failure only if the route still had a target.
            if (state.groupPresentation != null && groupRoute == null) {
                if (target != null) {
                    FAILED.incrementAndGet();
                }
                destroyAuxiliary(
                        state,
                        auxiliary,
                        target == null ? "group_presentation_released" : "group_presentation_target_missing"
                );
                releasedKeys.add(auxiliary.ownershipKey);
                continue;
            }
            // With a target, the target's values are used; without one, the route holds its last
            // smoothed values, or falls back to the physical source position, cutoff 1.0 and air
            // 0.0 when it has no smoother.
            Vec3 position = target == null
                    ? auxiliary.smoother == null
                    ? state.physicalSourcePosition : auxiliary.smoother.position()
                    : target.targetPosition;
            // Gain is zero for routes without a target or not ACTIVE, which makes the smoother
            // fade them out.
            double gain = target != null && auxiliary.earlyState == EarlyState.ACTIVE
                    ? target.targetGain : 0.0;
            double cutoff = target == null ? auxiliary.smoother == null
                    ? 1.0 : auxiliary.smoother.cutoff() : target.boundedTargetCutoff;
            double routeAir = target == null ? auxiliary.smoother == null
                    ? 0.0 : auxiliary.smoother.routeAir() : target.targetRouteAir;
            // The previous position is taken before the smoother advances; on a route's first pass
            // it equals the new position.
            auxiliary.previousPosition = auxiliary.smoother == null ? position : auxiliary.smoother.position();
            // A matching group route replaces local attack and release smoothing with the group
            // presentation's state at this time.
            auxiliary.smoother = groupRoute == null
                    ? MultipathRouteSmoother.advance(
                    auxiliary.smoother,
                    gameTime,
                    gain,
                    cutoff,
                    routeAir,
                    position,
                    attackMs,
                    releaseMs
            )
                    : state.groupPresentation.stateAt(auxiliary.currentRouteId, gameTime);
            // Early-only routes keep only the smoothed gain; cutoff and position are pinned to the
            // target and route air is forced to zero.
            if (state.earlyOnly && target != null) {
                auxiliary.smoother = new MultipathRouteSmoother.State(
                        auxiliary.smoother.gain(),
                        target.boundedTargetCutoff,
                        0.0,
                        target.targetPosition,
                        gameTime
                );
            }
            if (target != null && target.candidate != null) {
                auxiliary.smoother = constrainPresentation(
                        auxiliary.smoother,
                        target.presentationConstraint,
                        target.candidate.mouthConstraint()
                );
            }
            boolean newlyCreated = false;
            // A source is created only for an ACTIVE target whose gain is above 1e-6, and for
            // early-only parents only while the timing gain is positive.
            if (auxiliary.sourceId == 0
                    && target != null
                    && auxiliary.earlyState == EarlyState.ACTIVE
                    && target.targetGain > 1.0e-6
                    && (!state.earlyOnly || timingGain(auxiliary, gameTime) > 0.0)) {
                auxiliary.sourceId = createSource(state, auxiliary, reason, gameTime);
                newlyCreated = auxiliary.sourceId != 0;
                // An ordinary R1 route whose buffer was incompatible is dropped and the parent is
                // marked deferred, rather than retrying within this pass.
                if (auxiliary.sourceId == 0
                        && state.presentationKind == EarlyPresentationKind.ORDINARY_R1
                        && auxiliary.incompatibleBuffer) {
                    state.ordinaryBufferDeferred = true;
                    auxiliary.incompatibleBuffer = false;
                    releasedKeys.add(auxiliary.ownershipKey);
                    continue;
                }
            }
            // A source created in this pass is not updated again in the same pass; a failed update
            // destroys the route's source but keeps the route entry.
            if (auxiliary.sourceId != 0 && !newlyCreated && !updateSource(state, auxiliary, gameTime)) {
                destroyAuxiliary(state, auxiliary, "update_failed");
            }
            // A releasing route is removed only after at least releaseMs has passed since its
            // release began (for example, 150 ms is 150,000,000 ns) and its smoother reports
            // released.
            if (target == null || auxiliary.earlyState != EarlyState.ACTIVE) {
                if (auxiliary.releaseStartedNanos > 0L
                        && gameTime - auxiliary.releaseStartedNanos >= releaseMs * 1_000_000L
                        && MultipathRouteSmoother.released(auxiliary.smoother)) {
                    destroyAuxiliary(state, auxiliary, "route_released");
                    releasedKeys.add(auxiliary.ownershipKey);
                }
            }
        }
        releasedKeys.forEach(state.routes::remove);
        // Each remaining early route is recorded, flagged as a search release when it is not
        // ACTIVE, before the early fallback is refreshed.
        if (state.earlyOnly) {
            for (AuxiliaryState auxiliary : state.routes.values()) {
                recordEarlyPresentation(
                        state,
                        auxiliary,
                        gameTime,
                        auxiliary.earlyState != EarlyState.ACTIVE,
                        auxiliary.earlyState != EarlyState.ACTIVE ? "reflection_search_release" : "none"
                );
            }
            SoundPhysics.refreshEarlyFallback(state.parentSourceId, state.parentGeneration);
        }
        confirmPhysicalPresentation(state, gameTime);
        // The two-argument remove drops the entry only if it still maps to this state, so a newer
        // state registered under the same source id survives.
        if (state.routes.isEmpty()
                && (state.groupPresentation == null
                || state.groupPresentation.direct() == null)) {
            (state.earlyOnly ? EARLY_PARENTS : PARENTS).remove(state.parentSourceId, state);
        }
    }

    /**
     * Timing runs only for non-R1 presentation kinds with a validated timing target; otherwise any
     * cursor is reset and both timing fields are cleared.
     */
    private static void configureRouteTiming(
            ParentState parent,
            AuxiliaryState auxiliary,
            RendererTarget target,
            long gameTime,
            boolean replacementTarget
    ) {
        if (parent.presentationKind == EarlyPresentationKind.ORDINARY_R1) {
            if (auxiliary.timingCursor != null) {
                auxiliary.timingCursor.reset();
            }
            auxiliary.timingCursor = null;
            auxiliary.timingUpdate = null;
            return;
        }
        RendererTimingTarget validatedTarget = target == null ? null : target.routeTiming;
        if (validatedTarget == null) {
            if (auxiliary.timingCursor != null) {
                auxiliary.timingCursor.reset();
            }
            auxiliary.timingCursor = null;
            auxiliary.timingUpdate = null;
            return;
        }
        // A newly made cursor always takes the activation path, since there is nothing yet to
        // retarget.
        if (auxiliary.timingCursor == null) {
            auxiliary.timingCursor = new RouteExcessDelayCursor();
            replacementTarget = true;
        }
        MultipathRouteTimingPlan.Target timingTarget = validatedTarget.target;
        // For physical opening lineage, the target's first component is replaced by the stable
        // owner id, while lengths and delay are kept.
        if (auxiliary.ownershipKey.kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE) {
            timingTarget = new MultipathRouteTimingPlan.Target(
                    auxiliary.ownershipKey.stableOwnerId,
                    validatedTarget.target.routeLength(),
                    validatedTarget.target.directLength(),
                    validatedTarget.target.excessLength(),
                    validatedTarget.target.excessDelaySeconds()
            );
        }
        // Activation draws a new epoch for the parent; after Long.MAX_VALUE the counter wraps to 1
        // instead of overflowing to a negative value.
        if (replacementTarget || auxiliary.timingUpdate == null) {
            long nextEpoch = parent.nextRouteTimingEpoch == Long.MAX_VALUE
                    ? 1L : parent.nextRouteTimingEpoch + 1L;
            parent.nextRouteTimingEpoch = nextEpoch;
            auxiliary.timingUpdate = auxiliary.timingCursor.activate(
                    validatedTarget.voiceKey,
                    timingTarget,
                    validatedTarget.receiveTimeSeconds,
                    validatedTarget.directEmissionTimeSeconds,
                    nextEpoch,
                    gameTime
            );
        } else {
            // Retargeting keeps the cursor's existing epoch and voice key and updates only the
            // target and times.
            auxiliary.timingUpdate = auxiliary.timingCursor.retarget(
                    timingTarget,
                    validatedTarget.receiveTimeSeconds,
                    validatedTarget.directEmissionTimeSeconds,
                    gameTime
            );
        }
    }

    // A parent holds at most four auxiliary routes.
    private static List<RendererTarget> admitNewTargets(
            ParentState state,
            List<RendererTarget> orderedTargets,
            String releaseReason
    ) {
        // An empty target list, or no budget left, admits nothing and releases nothing.
        if (orderedTargets.isEmpty()) {
            return List.of();
        }
        // The budget counts only routes that still have a target, but releasing routes still
        // occupy slots in the map.
        int activeCount = countActiveOwned(state);
        int admitBudget = Math.max(0, 4 - activeCount);
        int requestedAdmissions = Math.min(orderedTargets.size(), admitBudget);
        if (requestedAdmissions == 0) {
            return List.of();
        }
        // For example, with 3 active routes, 4 entries and 2 targets: the budget is 1 and 1
        // admission is requested, so one fully released route is destroyed first, and a
        // still-fading release only if none was silent.
        int freeAfterDeadRelease = 4 - state.routes.size();
        int neededSilentReleases = Math.max(0, requestedAdmissions - freeAfterDeadRelease);
        if (neededSilentReleases > 0) {
            destroyReleasesForCapacity(state, neededSilentReleases, true, releaseReason);
        }
        // Recomputed from the map size after the silent pass, so this pass evicts only what the
        // silent pass could not.
        int stillNeededReleases = Math.max(
                0,
                requestedAdmissions - (4 - state.routes.size())
        );
        if (stillNeededReleases > 0) {
            destroyReleasesForCapacity(state, stillNeededReleases, false, releaseReason);
        }
        // The final count is clamped again by what is actually free, so the result never pushes
        // the map past four entries.
        int freeAfterCapacityRelease = Math.max(0, 4 - state.routes.size());
        int admitted = Math.min(requestedAdmissions, freeAfterCapacityRelease);
        // The first targets in caller order are admitted, so the caller's ordering sets priority;
        // the returned list is an immutable copy.
        return List.copyOf(orderedTargets.subList(0, admitted));
    }

    /**
     * Routes whose target is null are releasing and are not counted.
     */
    private static int countActiveOwned(ParentState state) {
        return (int) state.routes.values().stream().filter(route -> route.target != null).count();
    }

    /**
     * Only routes without a target are eligible; with silentOnly set, only those whose smoother
     * reports released qualify.
     */
    private static void destroyReleasesForCapacity(
            ParentState state,
            int count,
            boolean silentOnly,
            String reason
    ) {
        if (count <= 0) {
            return;
        }
        // Earliest release start goes first, with routes that have no release start sorted last
        // via Long.MAX_VALUE; ties are broken by creation time, then route id.
        List<AuxiliaryState> candidates = state.routes.values().stream()
                .filter(route -> route.target == null)
                .filter(route -> !silentOnly || MultipathRouteSmoother.released(route.smoother))
                .sorted(Comparator.comparingLong((AuxiliaryState route) -> route.releaseStartedNanos > 0L
                                ? route.releaseStartedNanos : Long.MAX_VALUE)
                        .thenComparingLong(route -> route.createdNanos)
                        .thenComparing(route -> route.currentRouteId))
                .toList();
        int released = 0;
        for (AuxiliaryState candidate : candidates) {
            if (released >= count) {
                break;
            }
            // The candidate list is a snapshot, so each entry is checked against the map before it
            // is destroyed.
            if (state.routes.get(candidate.ownershipKey) != candidate) {
                continue;
            }
            destroyAuxiliary(state, candidate, reason);
            // Removal uses both key and value, so it never drops a different route stored under
            // the same key.
            state.routes.remove(candidate.ownershipKey, candidate);
            released++;
        }
    }

}
