/*
 * Defines the closed set of immutable event records the flight recorder writes. Each record begins
 * with the same header (epoch, sequence, wall time, nano time, client tick, mode, thread name),
 * followed by its own payload and a kind string. Most records return a constant kind.
 * SourceLifecycle, MultipathLifecycle and Critical take the kind as a component, and
 * DirectPresentation derives it from which of its optional fields are set. Because the interface
 * is sealed, a switch over the permitted records is exhaustive.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.TerminalReflectionLevel;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.multipath.EarlyReflectionEmission;
import com.brivenia.soundphysics.multipath.PhysicalPortalSpectralTransport;
import com.brivenia.soundphysics.propeller.PropellerDirectClearingResponse;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import java.util.List;

import javax.annotation.Nullable;

public sealed interface SpraFlightRecorderEvent
        permits
        SpraFlightRecorderEvent.AcousticEvaluation,
        SpraFlightRecorderEvent.DopplerEvaluation,
        SpraFlightRecorderEvent.SourceLifecycle,
        SpraFlightRecorderEvent.MultipathLifecycle,
        SpraFlightRecorderEvent.BodyAllocation,
        SpraFlightRecorderEvent.StopReconciliation,
        SpraFlightRecorderEvent.StationaryWhistleState,
        SpraFlightRecorderEvent.CreatePropulsionFinalGain,
        SpraFlightRecorderEvent.OpenAlPresentation,
        SpraFlightRecorderEvent.DirectPresentation,
        SpraFlightRecorderEvent.PortalSpectralPresentation,
        SpraFlightRecorderEvent.EarlyReflectionPresentation,
        SpraFlightRecorderEvent.Critical {
    /**
     * Every record declares these header values as its first seven components in this order.
     */
    long epoch();
    long sequence();
    long wallTimeMillis();
    long nanoTime();
    long clientGameTick();
    SpraFlightRecorderMode mode();
    String threadName();
    /**
     * Either overridden with a fixed string or supplied as a record component, depending on the
     * record.
     */
    String eventKind();

    /**
     * Pairs an acoustic evaluation snapshot with the ray evidence gathered for it.
     */
    record AcousticEvaluation(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            SpraAcousticEvaluationCapture.Snapshot snapshot,
            List<SpraFlightRecorderRayEvidence> rays
    ) implements SpraFlightRecorderEvent {
        public AcousticEvaluation {
            // List.copyOf detaches the event from the caller's list and throws on a null list or a
            // null element.
            rays = List.copyOf(rays);
        }

        @Override
        public String eventKind() {
            return "acoustic_evaluation";
        }
    }

    /**
     * The kind is a component, so one record shape can carry different lifecycle kinds; both the
     * new and the previous generation of the source are stored.
     */
    record SourceLifecycle(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName, String eventKind,
            int sourceId,
            long sourceGeneration,
            long previousGeneration,
            @Nullable String soundId,
            @Nullable String category,
            @Nullable String soundInstanceClass,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value position,
            @Nullable String sourceIdentity
    ) implements SpraFlightRecorderEvent {
    }

    /**
     * Wraps a single Doppler engine snapshot with the common header.
     */
    record DopplerEvaluation(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            DopplerEngine.DopplerEvaluationSnapshot snapshot
    ) implements SpraFlightRecorderEvent {
        @Override
        public String eventKind() {
            return "doppler_evaluation";
        }
    }

    /**
     * Links a parent source and generation to an auxiliary source, buffer and route, with an
     * optional previous route id, offsets on both sources and an optional reason; the kind is
     * supplied by the caller.
     */
    record MultipathLifecycle(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName, String eventKind,
            String groupId,
            int parentSourceId,
            long parentGeneration,
            int auxiliarySourceId,
            int bufferId,
            String routeId,
            @Nullable String previousRouteId,
            String rendererOwnershipKind,
            String rendererOwnershipId,
            @Nullable String physicalLineageId,
            String assignmentType,
            long allocationEpoch,
            int parentOffset,
            int auxiliaryOffset,
            @Nullable String reason
    ) implements SpraFlightRecorderEvent {
    }

    /**
     * Outcome of one OpenAL property write.
     */
    enum OpenAlWriteAction {
        WRITTEN,
        UNCHANGED_CONFIRMED,
        FAILED;

        public boolean succeeded() {
            // UNCHANGED_CONFIRMED counts as success, so only FAILED reports false.
            return this != FAILED;
        }
    }

    /**
     * Records one presentation pass for an auxiliary source of a route: target, smoothed and
     * submitted positions, desired versus submitted gain and pitch, a write action per property
     * group, and constraint checks at each position stage. writeSucceeded is a separate component
     * and is not computed here from the four actions.
     */
    record OpenAlPresentation(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            int parentSourceId,
            long parentGeneration,
            String groupId,
            String routeId,
            @Nullable String lineagePredecessorRouteId,
            int auxiliarySourceId,
            String rendererOwnershipKind,
            String rendererOwnershipId,
            @Nullable String physicalLineageId,
            String assignmentType,
            long allocationEpoch,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value targetPosition,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value smoothedPosition,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value submittedPosition,
            @Nullable Float parentSourceGain,
            @Nullable Float distanceCompensation,
            @Nullable Float timingGain,
            @Nullable Float desiredAuxiliarySourceGain,
            @Nullable Float submittedAuxiliarySourceGain,
            @Nullable Float desiredPitch,
            @Nullable Float submittedPitch,
            @Nullable Float routeEnvironmentGain,
            @Nullable Float routeCutoff,
            @Nullable Float routeAirAbsorption,
            @Nullable OpenAlWriteAction positionWriteAction,
            @Nullable OpenAlWriteAction gainWriteAction,
            @Nullable OpenAlWriteAction pitchWriteAction,
            @Nullable OpenAlWriteAction environmentWriteAction,
            boolean writeSucceeded,
            String updateReason,
            @Nullable String mouthConstraintId,
            @Nullable Boolean targetMouthConstraintSatisfied,
            @Nullable Boolean smoothedMouthConstraintSatisfied,
            @Nullable Boolean submittedMouthConstraintSatisfied,
            String listenerImageMode,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value audibleImageTarget,
            boolean listenerImageConstraintAvailable,
            @Nullable Boolean targetListenerImageConstraintSatisfied,
            @Nullable Boolean smoothedListenerImageConstraintSatisfied,
            @Nullable Boolean submittedListenerImageConstraintSatisfied,
            SpraListenerFrame listenerFrame
    ) implements SpraFlightRecorderEvent {
        @Override
        public String eventKind() {
            return "openal_presentation";
        }
    }

    /**
     * Records the power split for a train body: desired, native-credited and virtual power, with a
     * segment count and free-form detail.
     */
    record BodyAllocation(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            String trainId,
            String dimension,
            double desiredPower,
            double nativeCreditedPower,
            double virtualPower,
            int segmentCount,
            String detail
    ) implements SpraFlightRecorderEvent {
        @Override
        public String eventKind() {
            return "long_range_body_allocation";
        }
    }

    /**
     * Records a direct response presented for a source; the optional groupPower turns it into a
     * group presentation event.
     */
    record DirectPresentation(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            int sourceId,
            long sourceGeneration,
            String groupId,
            long presentationEpoch,
            @Nullable PropellerDirectClearingResponse.Envelope envelope,
            PropellerDirectClearingResponse.Value presented,
            float monitorScalar,
            long evaluatedNanos,
            @Nullable OpenAlWriteAction action,
            String reason,
            @Nullable GroupPower groupPower
    ) implements SpraFlightRecorderEvent {
        /**
         * Leaves groupPower null, so events built this way report one of the two propeller_direct
         * kinds.
         */
        public DirectPresentation(
                long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
                SpraFlightRecorderMode mode, String threadName,
                int sourceId,
                long sourceGeneration,
                String groupId,
                long presentationEpoch,
                PropellerDirectClearingResponse.Envelope envelope,
                PropellerDirectClearingResponse.Value presented,
                float monitorScalar,
                long evaluatedNanos,
                @Nullable OpenAlWriteAction action,
                String reason
        ) {
            this(
                    epoch,
                    sequence,
                    wallTimeMillis,
                    nanoTime,
                    clientGameTick,
                    mode,
                    threadName,
                    sourceId,
                    sourceGeneration,
                    groupId,
                    presentationEpoch,
                    envelope,
                    presented,
                    monitorScalar,
                    evaluatedNanos,
                    action,
                    reason,
                    null);
        }

        @Override
        public String eventKind() {
            // Precedence: a non-null groupPower wins whatever the action is; otherwise a null
            // action gives the withdrawn kind. Example: action WRITTEN with no groupPower gives
            // "propeller_direct_presentation", and a null action with no groupPower gives
            // "propeller_direct_response_withdrawn".
            return groupPower != null
                    ? "propeller_group_presentation"
                    : action == null
                    ? "propeller_direct_response_withdrawn"
                    : "propeller_direct_presentation";
        }
    }

    /**
     * Not an event itself; it is attached to DirectPresentation and compares nominal body and
     * portal power with presented power against a total cap.
     */
    record GroupPower(
            String controlGroupId,
            double nominalBodyPower,
            double nominalPortalPower,
            double totalCap,
            double presentedBodyPower,
            double presentedPortalPower,
            int currentRouteCount,
            boolean combinedConfirmed
    ) {
    }

    /**
     * Records one portal spectral transport result and the write action used for it, identified by
     * source, generation, group, route and auxiliary source.
     */
    record PortalSpectralPresentation(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            int sourceId,
            long sourceGeneration,
            String groupId,
            String routeId,
            int auxiliarySourceId,
            long allocationEpoch,
            PhysicalPortalSpectralTransport.Result transport,
            OpenAlWriteAction action
    ) implements SpraFlightRecorderEvent {
        @Override
        public String eventKind() {
            return "portal_spectral_presentation";
        }
    }

    /**
     * Records how a stop transition was reconciled, with both native and server ticks, distance
     * and a supplemental weight.
     */
    record StopReconciliation(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            String trainId,
            String dimension,
            String transitionId,
            String outcome,
            long nativeTick,
            long serverTick,
            double distance,
            double supplementalWeight,
            String detail
    ) implements SpraFlightRecorderEvent {
        @Override
        public String eventKind() {
            return "long_range_stop_reconciliation";
        }
    }

    /**
     * Records an emitter's revision and activation epoch and whether it is active.
     */
    record StationaryWhistleState(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            String emitterKey,
            String dimension,
            long revision,
            long activationEpoch,
            boolean active,
            String detail
    ) implements SpraFlightRecorderEvent {
        @Override
        public String eventKind() {
            return "long_range_stationary_whistle";
        }
    }

    /**
     * Pairs final-gain telemetry with the source, generation, sound identity and an emitter
     * correlation id.
     */
    record CreatePropulsionFinalGain(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            int sourceId,
            long sourceGeneration,
            @Nullable String soundId,
            @Nullable String category,
            @Nullable String soundInstanceClass,
            String emitterCorrelationId,
            CreatePropulsionThrusterAudio.FinalGainTelemetry telemetry
    ) implements SpraFlightRecorderEvent {
        @Override
        public String eventKind() {
            return "create_propulsion_final_gain";
        }
    }

    /**
     * Records one early reflection emission presented through an auxiliary source, with dry and
     * short-wet levels and a retirement age.
     */
    record EarlyReflectionPresentation(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            int sourceId,
            long generation,
            String groupId,
            EarlyReflectionEmission emission,
            int auxiliarySourceId,
            long allocationEpoch,
            boolean bundleReady,
            String ownershipState,
            double nativeShare,
            double submittedGain,
            String reason,
            double submittedDry,
            double submittedShortWet,
            String monitorMode,
            long retirementAgeNanos
    ) implements SpraFlightRecorderEvent {
        /**
         * Sets retirementAgeNanos to 0.
         */
        public EarlyReflectionPresentation(
                long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
                SpraFlightRecorderMode mode, String threadName,
                int sourceId,
                long generation,
                String groupId,
                EarlyReflectionEmission emission,
                int auxiliarySourceId,
                long allocationEpoch,
                boolean bundleReady,
                String ownershipState,
                double nativeShare,
                double submittedGain,
                String reason,
                double submittedDry,
                double submittedShortWet,
                String monitorMode
        ) {
            this(epoch, sequence, wallTimeMillis, nanoTime, clientGameTick, mode, threadName, sourceId,
                    generation, groupId, emission, auxiliarySourceId, allocationEpoch, bundleReady,
                    ownershipState, nativeShare, submittedGain, reason,
                    submittedDry, submittedShortWet, monitorMode, 0L);
        }

        /**
         * Derives the levels from the emission: dry is amplitude times nativeShare, short-wet is
         * TerminalReflectionLevel.shortWet of that same product, and monitorMode is "normal". It
         * then chains through the constructor above, so retirementAgeNanos is 0. Example:
         * amplitude 0.8 and nativeShare 0.5 give dry 0.4 and short-wet shortWet(0.4). A null
         * emission throws here.
         */
        public EarlyReflectionPresentation(
                long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
                SpraFlightRecorderMode mode, String threadName,
                int sourceId,
                long generation,
                String groupId,
                EarlyReflectionEmission emission,
                int auxiliarySourceId,
                long allocationEpoch,
                boolean bundleReady,
                String ownershipState,
                double nativeShare,
                double submittedGain,
                String reason
        ) {
            this(epoch, sequence, wallTimeMillis, nanoTime, clientGameTick, mode, threadName, sourceId,
                    generation, groupId, emission, auxiliarySourceId, allocationEpoch, bundleReady,
                    ownershipState, nativeShare, submittedGain, reason,
                    emission.amplitude() * nativeShare,
                    TerminalReflectionLevel.shortWet(
                            emission.amplitude() * nativeShare),
                    "normal");
        }

        @Override
        public String eventKind() {
            return "early_reflection_presentation";
        }
    }

    /**
     * Carries a caller-chosen kind with an optional reason and detail plus a count.
     */
    record Critical(
            long epoch, long sequence, long wallTimeMillis, long nanoTime, long clientGameTick,
            SpraFlightRecorderMode mode, String threadName,
            String eventKind,
            @Nullable String reason,
            @Nullable String detail,
            long count
    ) implements SpraFlightRecorderEvent {
    }
}
