/*
 * Holds the value types that describe one group control epoch for propeller sounds: how a member
 * got its control, how transport was published or held, the listener and emitter inputs the epoch
 * is built from, and counters and telemetry about it. SharedInputs.validFor checks a set of inputs
 * against an EpochRequest before they are used. Telemetry.from turns a ControlLease and its
 * EpochRequest into one flat record. If the lease has no snapshot, it fills the record from the
 * request with zero or empty defaults. Otherwise it reads the snapshot and its transport control,
 * adding a TransportPublicationTelemetry and a sampled power reading.
 */
package com.brivenia.soundphysics.propeller;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Final, so nothing can extend it; outside code works with the nested public types.
 */
public final class PropellerGroupControlEpoch {

    /**
     * Outcome of getting control for one member; Telemetry copies it unchanged from
     * lease.disposition().
     */
    public enum AcquisitionDisposition {
        PUBLICATION,
        SIBLING_REUSE,
        REPEAT_MEMBER_REUSE,
        FAILURE
    }

    /**
     * How the transport control in a snapshot was obtained; TransportPublicationTelemetry sets its
     * directOnly flag only for DIRECT_ONLY_CURRENT.
     */
    public enum TransportDisposition {
        PUBLISHED_CURRENT,
        REUSED_CURRENT,
        HELD_LAST_KNOWN_GOOD,
        DIRECT_ONLY_CURRENT
    }

    /**
     * Step of transport building at which a failure was recorded; it is copied into failure
     * telemetry and keys the per-stage failure counts in Stats.
     */
    public enum TransportStage {
        DRAFT_COMPUTATION,
        PROVISIONAL_FINALIZATION,
        PRESENTATION_SIGNATURE,
        PRESENTATION_ADVANCE,
        CONSTRAINT_PROJECTION,
        FINAL_CONTROL_CONSTRUCTION,
        RICH_FINGERPRINT,
        VALIDATION,
        STATE_COMMIT
    }

    /**
     * Whether a transport failure came from a thrown exception or from failed validation; copied
     * from failure.kind() into telemetry.
     */
    public enum TransportFailureKind {
        EXCEPTION,
        VALIDATION
    }

    /**
     * Identifies one group member. Telemetry splits a member list into sourceId and
     * sourceGeneration lists in the same order, so index i of both lists is the same member;
     * loopKind is not carried into those lists.
     */
    public record MemberKey(int sourceId, long sourceGeneration,
                            PropellerLoopIdentity.LoopKind loopKind) {
    }

    public record ListenerAnchorEvidence(boolean available,
                                         Vec3 trueListenerPosition,
                                         Vec3 resolvedWorldPosition,
                                         Vec3 resolvedLocalPosition,
                                         String acousticSpace,
                                         BlockPos block,
                                         int component,
                                         boolean exact,
                                         boolean fallback,
                                         String reason,
                                         double displacement) {
        /**
         * Placeholder evidence when no anchor was resolved: available, exact and fallback are
         * false, both resolved positions are Vec3.ZERO, the space is "unknown", the block is
         * BlockPos.ZERO, component is -1 and displacement is 0. Only the true listener position
         * and the reason keep caller data.
         */
        public static ListenerAnchorEvidence unavailable(String reason, Vec3 listenerPosition) {
            return new ListenerAnchorEvidence(false, listenerPosition, Vec3.ZERO, Vec3.ZERO,
                    "unknown", BlockPos.ZERO, -1, false, false, reason, 0.0D);
        }
    }

    public record EnvironmentalDirectBaseline(float cutoff, float gain) {
        /**
         * Both values must be finite and in the closed range 0 to 1, and NaN fails the finite
         * check. For example cutoff 1.0 with gain 0.0 is valid, while gain 1.01 or a negative
         * cutoff makes the whole baseline invalid, which in turn fails SharedInputs.validFor.
         */
        public boolean valid() {
            return Float.isFinite(cutoff) && Float.isFinite(gain)
                    && cutoff >= 0.0F && cutoff <= 1.0F
                    && gain >= 0.0F && gain <= 1.0F;
        }
    }

    public record SharedInputs(Vec3 listenerPosition,
                               ListenerAnchorEvidence listenerAnchor,
                               long scenePoseVersion,
                               long sceneTopologyVersion,
                               long relativePoseSignature,
                               EmitterGeometry emitterGeometry,
                               double centerOcclusion,
                               double blockedOcclusion,
                               @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                               @Nullable PropellerOutsideExposure.ShelterResult listenerShelter,
                               SoundSource environmentalCategory,
                               EnvironmentalDirectBaseline environmentalDirectBaseline,
                               PropellerLargeEmitterOcclusion.Result directVisibility,
                               PropellerObstructedPath.RouteResult rawRouteEvidence,
                               List<PropellerExteriorReceiverVoicing.Observation>
                                       exteriorReceiverVoicing) {
        /**
         * A null voicing list becomes empty, and List.copyOf makes an unmodifiable copy, so later
         * changes to the caller's list do not reach the record; List.copyOf throws if any element
         * is null.
         */
        public SharedInputs {
            exteriorReceiverVoicing = List.copyOf(
                    exteriorReceiverVoicing == null ? List.of() : exteriorReceiverVoicing);
        }

        /**
         * Shorter constructor for callers with no exterior receiver observations; it passes an
         * empty list to the canonical constructor.
         */
        public SharedInputs(Vec3 listenerPosition,
                            ListenerAnchorEvidence listenerAnchor,
                            long scenePoseVersion, long sceneTopologyVersion,
                            long relativePoseSignature,
                            EmitterGeometry emitterGeometry,
                            double centerOcclusion, double blockedOcclusion,
                            @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                            @Nullable PropellerOutsideExposure.ShelterResult listenerShelter,
                            SoundSource environmentalCategory,
                            EnvironmentalDirectBaseline environmentalDirectBaseline,
                            PropellerLargeEmitterOcclusion.Result directVisibility,
                            PropellerObstructedPath.RouteResult rawRouteEvidence) {
            this(listenerPosition, listenerAnchor, scenePoseVersion,
                    sceneTopologyVersion, relativePoseSignature,
                    emitterGeometry, centerOcclusion, blockedOcclusion,
                    listenerExposure, listenerShelter, environmentalCategory,
                    environmentalDirectBaseline, directVisibility,
                    rawRouteEvidence, List.of());
        }

        /**
         * Returns false at the first bad input, so inputs that pass are complete and numerically
         * usable for the given request. Package-private, so only code in this package runs the
         * check.
         */
        boolean validFor(EpochRequest request) {
            // The axis must have squared length above 1e-12, so length above 1e-6. The radius must
            // be strictly positive, while rpm only has to be finite and may be zero or negative.
            // Both occlusions must be finite and non-negative. The owner token must match the
            // request. The space id is compared with Objects.equals, so two nulls match. Sample
            // points and weights must have the same count.
            if (!isFinite(listenerPosition) || listenerAnchor == null
                    || emitterGeometry == null
                    || !isFinite(emitterGeometry.center())
                    || !isFinite(emitterGeometry.sampleCenter())
                    || !isFinite(emitterGeometry.axis())
                    || emitterGeometry.axis().lengthSqr() <= 1.0e-12D
                    || !Double.isFinite(emitterGeometry.radius())
                    || emitterGeometry.radius() <= 0.0D
                    || !Double.isFinite(emitterGeometry.rpm())
                    || !Double.isFinite(centerOcclusion) || centerOcclusion < 0.0D
                    || !Double.isFinite(blockedOcclusion) || blockedOcclusion < 0.0D
                    || environmentalCategory == null
                    || environmentalDirectBaseline == null
                    || !environmentalDirectBaseline.valid()
                    || directVisibility == null || rawRouteEvidence == null
                    || emitterGeometry.physicalOwnerToken()
                    != request.physicalOwnerToken()
                    || !Objects.equals(emitterGeometry.acousticSpaceId(),
                    request.sourceAcousticSpaceId())
                    || emitterGeometry.routeSamplePoints().size()
                    != emitterGeometry.routeSampleWeights().size()) {
                return false;
            }
            // Running sum of sample weights, used after the loop to reject a point list whose
            // weights add up to zero.
            double weight = 0.0D;
            for (int index = 0;
                 index < emitterGeometry.routeSamplePoints().size();
                 ++index) {
                // Each sample point must pass the isFinite check; one bad point rejects the whole
                // input.
                if (!isFinite(emitterGeometry.routeSamplePoints().get(index))) {
                    return false;
                }
                double value = emitterGeometry.routeSampleWeights().get(index);
                // Each weight must be finite and non-negative, so a single negative weight fails
                // even if the sum would be positive.
                if (!Double.isFinite(value) || value < 0.0D) {
                    return false;
                }
                weight += value;
            }
            // An empty sample list is accepted; otherwise at least one weight must be positive.
            // Weights [0, 0] give sum 0 and fail, while [0, 0.5] give 0.5 and pass.
            return emitterGeometry.routeSamplePoints().isEmpty()
                    || weight > 0.0D;
        }
    }

    public record DirectBlockerSnapshot(String stableId, String materialId,
                                        double retainedWeight,
                                        double weightedLoss) {
        /**
         * Copies the four fields of a route-search blocker into this record, so snapshots hold
         * plain values rather than the search's own type.
         */
        static DirectBlockerSnapshot from(MultipathRouteSearch.DirectBlocker blocker) {
            return new DirectBlockerSnapshot(blocker.stableId(), blocker.materialId(),
                    blocker.retainedWeight(), blocker.weightedLoss());
        }
    }

    /**
     * Counter totals reported together. The two maps break down transport failures by stage and
     * rebind failures by reason string.
     */
    public record Stats(long epochsPublished, long siblingReuses,
                        long repeatMemberReuses, long completedEpochs,
                        long tickExpirations, long wallTimeExpirations,
                        long membershipInvalidations,
                        long hardContextInvalidations,
                        long publicationFailures,
                        long transportPublications,
                        long transportReuses,
                        long transportPublicationFailures,
                        long transportProbationReuses,
                        long transportProbationBaselineMissing,
                        long independentSiblingEvaluationsPrevented,
                        long transportValidationFailures,
                        long transportExceptionFailures,
                        long transportHeldLastKnownGood,
                        long transportDirectOnly,
                        Map<TransportStage, Long> transportFailuresByStage,
                        long rawDirectRebindAttempts,
                        long rawDirectRebindSuccesses,
                        long rawDirectRebindFailures,
                        Map<String, Long> rawDirectRebindFailureReasons) {
        /**
         * Map.copyOf makes unmodifiable copies and throws on a null map, key or value, so callers
         * must pass empty maps rather than null.
         */
        public Stats {
            transportFailuresByStage = Map.copyOf(transportFailuresByStage);
            rawDirectRebindFailureReasons = Map.copyOf(rawDirectRebindFailureReasons);
        }
    }

    /**
     * Each call records a detailed-fingerprint construction in the perf diagnostics. The fields
     * are mixed in a fixed order, so reordering the steps changes every result. Telemetry calls
     * this only while rich diagnostics are active.
     */
    private static long emitterGeometryFingerprint(EmitterGeometry geometry) {
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        // Fixed starting value; changing it changes every fingerprint, so values from before and
        // after the change cannot be compared.
        long hash = 5871781006564002453L;
        hash = mix(hash, geometry.center());
        hash = mix(hash, geometry.sampleCenter());
        hash = mix(hash, geometry.axis());
        hash = mix(hash, geometry.radius());
        hash = mix(hash, geometry.largeEmitter());
        hash = mix(hash, geometry.rpm());
        hash = mix(hash, geometry.acousticSpaceId());
        hash = mix(hash, geometry.physicalOwnerToken());
        // The point count is mixed before the points, so lists of different lengths lead to
        // different mixing sequences even when one list starts with the other.
        hash = mix(hash, geometry.routeSamplePoints().size());
        for (int index = 0; index < geometry.routeSamplePoints().size();
             ++index) {
            hash = mix(hash, geometry.routeSamplePoints().get(index));
            // A weight is mixed only when a weight exists at that index, so geometry with fewer
            // weights than points still gets a fingerprint instead of an index error.
            if (index < geometry.routeSampleWeights().size()) {
                hash = mix(hash, geometry.routeSampleWeights().get(index).doubleValue());
            }
        }
        return hash;
    }

    public record Telemetry(String strategy, String groupId, long epochId,
                            int consumerSourceId,
                            long consumerGeneration,
                            PropellerLoopIdentity.LoopKind consumerLoopKind,
                            int publisherSourceId,
                            long publisherGeneration,
                            boolean publishedByThisCallback,
                            int canonicalSourceId,
                            PropellerLoopIdentity.LoopKind canonicalLoopKind,
                            List<Integer> memberIds,
                            List<Long> memberGenerations,
                            int memberCount,
                            String decisionReason,
                            AcquisitionDisposition disposition,
                            @Nullable String hardInvalidationReason,
                            int expectedMemberCount,
                            int consumedMemberCountBefore,
                            int consumedMemberCountAfter,
                            int environmentalEvaluationCount,
                            int independentSiblingEvaluationsPrevented,
                            long publishedGameTime, long ageTicks,
                            long ageMillis, Vec3 listenerPosition,
                            ListenerAnchorEvidence listenerAnchor,
                            long scenePoseVersion,
                            long sceneTopologyVersion,
                            long relativePoseSignature,
                            String acousticDomain, Vec3 emitterCenter,
                            Vec3 emitterAxis, double emitterRadius,
                            boolean largeEmitter, double rpm,
                            String emitterAcousticSpace,
                            String observedSourceAcousticSpace,
                            String effectiveSourceAcousticSpace,
                            String sourceSpaceObservationAuthority,
                            boolean sourceSpaceDowngradeSuppressed,
                            int sourceSpaceTransferConfirmationCount,
                            int sourceSpaceTransferConfirmationsRequired,
                            String sourceSpaceAuthorityReason,
                            long emitterPhysicalOwnerToken,
                            int emitterSampleCount,
                            long emitterGeometryFingerprint,
                            long directVisibilityFingerprint,
                            long rawRouteEvidenceFingerprint,
                            @Nullable AuthorityDifference authorityDifference,
                            @Nullable AuthorityDifference hardLifecycleDifference,
                            @Nullable AuthorityDifference consumerEnvironmentalDifference,
                            @Nullable AuthorityDifference previousCadenceEnvironmentalDifference,
                            long transportControlFingerprint,
                            @Nullable String transportMode,
                            @Nullable Double normalizedDirectPower,
                            @Nullable Double normalizedPortalPower,
                            List<String> selectedRouteIds,
                            List<Double> normalizedRouteShares,
                            List<Vec3> routePresentationPositions,
                            long presentationEpoch,
                            @Nullable ResourceLocation canonicalSound,
                            float environmentalDirectBaselineCutoff,
                            float environmentalDirectBaselineGain,
                            @Nullable TransportPublicationTelemetry transportPublication,
                            @Nullable SpraFlightRecorderEvent.GroupPower sampledTransfer) {
        // Builds the record one of two ways. With no snapshot, values come from the request and
        // its authority, and epoch, publisher, ages, fingerprints and transport fields are zero,
        // null or empty. With a snapshot, values come from the snapshot, the lease and the
        // transport control. Both ways take the source space authority for the requesting source.
        public static Telemetry from(ControlLease lease, EpochRequest request) {
            PropellerLoopIdentity.SourceSpaceAuthority authority =
                    PropellerLoopIdentity.snapshotFor(request.sourceId()).sourceSpaceAuthority();
            ControlSnapshot snapshot = lease.snapshot();
            // No snapshot means there is no published epoch to describe. publishedByThisCallback
            // is false, and the anchor is marked unavailable with the reason "publication_failed"
            // whatever the lease's decision reason is.
            if (snapshot == null) {
                List<Integer> ids = request.members().stream().map(MemberKey::sourceId).toList();
                List<Long> generations = request.members().stream().map(MemberKey::sourceGeneration).toList();
                EpochAuthority current = request.authority();
                EmitterAuthority emitter = current == null ? null : current.emitter();
                // Falls back to Vec3.ZERO when there is no authority or its listener position is
                // not finite, so the record never holds a non-finite listener.
                Vec3 listener = current != null && isFinite(current.listenerWorldPosition())
                        ? current.listenerWorldPosition() : Vec3.ZERO;
                // The environmental evaluation count is 1 only when the decision reason is exactly
                // "publication_failed"; any other snapshot-less reason records 0.
                boolean publicationFailure = "publication_failed".equals(lease.decisionReason());
                return new Telemetry("flight01-pass3-physical-group-control-v2", request.groupId(), 0L,
                        request.sourceId(), request.sourceGeneration(), request.loopKind(), 0, 0L,
                        false, request.canonicalSourceId(), request.canonicalLoopKind(),
                        ids, generations, ids.size(), lease.decisionReason(), lease.disposition(),
                        lease.hardInvalidationReason(), lease.expectedMemberCount(),
                        lease.consumedMemberCountBefore(), lease.consumedMemberCountAfter(),
                        publicationFailure ? 1 : 0, 0, request.gameTime(), 0L, 0L,
                        listener, ListenerAnchorEvidence.unavailable(
                        "publication_failed", listener),
                        current == null ? 0L : current.scenePoseVersion(),
                        current == null ? 0L : current.sceneTopologyVersion(),
                        current == null ? 0L : current.relativePoseSignature(),
                        request.acousticDomain(), emitter == null ? Vec3.ZERO : emitter.center(),
                        emitter == null ? Vec3.ZERO : emitter.axis(),
                        emitter == null ? 0.0D : emitter.radius(), emitter != null && emitter.largeEmitter(),
                        emitter == null ? 0.0D : emitter.rpm(),
                        emitter == null ? request.sourceAcousticSpaceId() : emitter.acousticSpaceId(),
                        authority.observedSpaceId(), authority.effectiveSpaceId(),
                        authority.observationAuthority(), authority.downgradeSuppressed(),
                        authority.transferConfirmationCount(), authority.transferConfirmationsRequired(),
                        authority.reason(), request.physicalOwnerToken(),
                        emitter == null ? 0 : emitter.directSamples(), 0L, 0L, 0L,
                        lease.authorityDifference(), lease.hardLifecycleDifference(),
                        lease.consumerEnvironmentalDifference(),
                        lease.previousCadenceEnvironmentalDifference(), 0L, null, null, null,
                        List.of(), List.of(), List.of(), 0L, request.canonicalSound(),
                        0.0F, 0.0F, null, null);
            }
            // Read once, so all three fingerprints in this record follow the same diagnostics
            // setting.
            boolean detailedDiagnostics = SoundPhysicsPerfDiagnostics.richDiagnosticsActive();
            List<Integer> ids = snapshot.members().stream().map(MemberKey::sourceId).toList();
            List<Long> generations = snapshot.members().stream().map(MemberKey::sourceGeneration).toList();
            PropellerGroupTransportControl transport = snapshot.transportControl();
            // Route ids and shares follow transport.routes() order, so index i of each list
            // describes the same route.
            List<String> routeIds = transport == null ? List.of() : transport.routes().stream()
                    .map(PropellerGroupTransportControl.RouteControl::routeId).toList();
            List<Double> shares = transport == null ? List.of() : transport.routes().stream()
                    .map(PropellerGroupTransportControl.RouteControl::normalizedPortalShare).toList();
            // For each route, uses the position of the first selected group presentation entry
            // with the same route id, and falls back to the route's own presentation position when
            // no such entry exists.
            List<Vec3> presentationPositions = transport == null ? List.of()
                    : transport.routes().stream().map(route -> transport.groupPresentation().routes().stream()
                            .filter(entry -> entry.selected() && entry.routeId().equals(route.routeId()))
                            .map(entry -> entry.state().position()).findFirst().orElse(route.presentationPosition()))
                    .toList();
            // Published leases count one environmental evaluation and zero prevented ones; reused
            // leases count the reverse. The geometry fingerprint is 0 unless rich diagnostics are
            // on. The direct and route fingerprints keep the snapshot's stored value, and are
            // recomputed by directFingerprint or routeFingerprint only when diagnostics are on and
            // the stored value is 0. The sample count here is the number of route sample points,
            // while the snapshot-less path uses emitter.directSamples().
            return new Telemetry(snapshot.strategy(), snapshot.groupId(), snapshot.epochId(),
                    request.sourceId(), request.sourceGeneration(), request.loopKind(),
                    snapshot.publisherSourceId(), snapshot.publisherGeneration(),
                    lease.published(), snapshot.canonicalSourceId(),
                    snapshot.canonicalLoopKind(), ids, generations, ids.size(),
                    lease.decisionReason(), lease.disposition(), lease.hardInvalidationReason(),
                    lease.expectedMemberCount(), lease.consumedMemberCountBefore(),
                    lease.consumedMemberCountAfter(), lease.published() ? 1 : 0,
                    lease.published() ? 0 : 1, snapshot.publishedGameTime(),
                    lease.ageTicks(), lease.ageMillis(), snapshot.listenerPosition(),
                    snapshot.listenerAnchor(), snapshot.scenePoseVersion(),
                    snapshot.sceneTopologyVersion(), snapshot.relativePoseSignature(),
                    snapshot.acousticDomain(), snapshot.emitterGeometry().center(),
                    snapshot.emitterGeometry().axis(), snapshot.emitterGeometry().radius(),
                    snapshot.emitterGeometry().largeEmitter(),
                    snapshot.emitterGeometry().rpm(),
                    snapshot.emitterGeometry().acousticSpaceId(),
                    authority.observedSpaceId(), authority.effectiveSpaceId(),
                    authority.observationAuthority(), authority.downgradeSuppressed(),
                    authority.transferConfirmationCount(), authority.transferConfirmationsRequired(),
                    authority.reason(), snapshot.emitterGeometry().physicalOwnerToken(),
                    snapshot.emitterGeometry().routeSamplePoints().size(),
                    detailedDiagnostics ? emitterGeometryFingerprint(snapshot.emitterGeometry()) : 0L,
                    detailedDiagnostics && snapshot.directVisibilityFingerprint() == 0L
                            ? directFingerprint(snapshot.directVisibility(), snapshot.directBlockers())
                            : snapshot.directVisibilityFingerprint(),
                    detailedDiagnostics && snapshot.rawRouteEvidenceFingerprint() == 0L
                            ? routeFingerprint(snapshot.rawRouteEvidence())
                            : snapshot.rawRouteEvidenceFingerprint(),
                    lease.authorityDifference(), lease.hardLifecycleDifference(), lease.consumerEnvironmentalDifference(),
                    lease.previousCadenceEnvironmentalDifference(),
                    transport == null ? 0L : transport.fingerprint(),
                    transport == null ? null : transport.mode(),
                    transport == null ? null : transport.normalizedDirectPower(),
                    transport == null ? null : transport.normalizedPortalPower(),
                    routeIds, shares,
                    presentationPositions, transport == null ? 0L : transport.presentationEpoch(),
                    snapshot.canonicalSound(),
                    snapshot.environmentalDirectBaseline().cutoff(),
                    snapshot.environmentalDirectBaseline().gain(),
                    TransportPublicationTelemetry.from(snapshot),
                    sampledTransfer(transport));
        }

        // Returns null when there is no transport, group presentation or transfer, so the
        // sampledTransfer field is absent in those cases.
        @Nullable
        private static SpraFlightRecorderEvent.GroupPower sampledTransfer(
                @Nullable PropellerGroupTransportControl transport) {
            if (transport == null || transport.groupPresentation() == null
                    || transport.groupPresentation().transfer() == null) {
                return null;
            }
            MultipathAudioRenderer.GroupPresentation presentation =
                    transport.groupPresentation();
            // One timestamp is used for the body and every route, so direct and portal powers
            // describe the same instant.
            long now = PropellerDirectClearingResponse.nowNanos();
            PropellerDirectClearingResponse.Value direct = presentation.bodyAt(now);
            // Power is gain squared, widened to double before multiplying; a gain of 0.5 gives
            // 0.25.
            double directPower = (double) direct.gain() * direct.gain();
            // Portal power is the sum of squared route gains at the same instant; route gains 0.6
            // and 0.8 give 0.36 + 0.64 = 1.0.
            double portalPower = presentation.routes().stream().mapToDouble(route -> {
                double gain = presentation.stateAt(route.routeId(), now).gain();
                return gain * gain;
            }).sum();
            // Puts the allocation's planned final direct, portal recovery and target powers next
            // to the powers just sampled from the presentation, along with the route count.
            return new SpraFlightRecorderEvent.GroupPower(
                    presentation.ownerGroupId(),
                    transport.recoveryAllocation().finalDirectPower(),
                    transport.recoveryAllocation().portalRecoveryPower(),
                    transport.recoveryAllocation().targetPower(),
                    directPower, portalPower,
                    presentation.routes().size(), false);
        }
    }

    public record TransportPublicationTelemetry(
            @Nullable TransportDisposition disposition,
            @Nullable TransportStage stage,
            @Nullable TransportFailureKind failureKind,
            List<String> issueCodes,
            long inputFingerprint,
            @Nullable String exceptionClass,
            @Nullable String exceptionMessage,
            long stackFingerprint,
            long previousControlAgeTicks,
            long previousControlAgeMillis,
            boolean previousAuthorityMatched,
            boolean holdConsumed,
            boolean directOnly,
            List<String> applicationStack,
            @Nullable PropellerGroupTransportControl.ValidationEvidence validationEvidence) {
        /**
         * Null lists become empty, and both are copied into unmodifiable lists, which List.copyOf
         * requires to hold no null elements.
         */
        public TransportPublicationTelemetry {
            issueCodes = List.copyOf(issueCodes == null ? List.of() : issueCodes);
            applicationStack = List.copyOf(applicationStack == null ? List.of() : applicationStack);
        }

        /**
         * Returns null when there is no snapshot or no transport control, so telemetry without
         * transport carries no publication details.
         */
        @Nullable
        static TransportPublicationTelemetry from(ControlSnapshot snapshot) {
            if (snapshot == null || snapshot.transportControl() == null) {
                return null;
            }
            TransportFailure failure = snapshot.transportFailure();
            // With no recorded failure, only the disposition and the direct-only flag carry data;
            // stage, kind, fingerprints, ages and evidence stay null, zero, false or empty.
            if (failure == null) {
                return new TransportPublicationTelemetry(
                        snapshot.transportDisposition(), null, null, List.of(), 0L,
                        null, null, 0L, 0L, 0L, false, false,
                        snapshot.transportDisposition() == TransportDisposition.DIRECT_ONLY_CURRENT,
                        List.of(), null);
            }
            // On failure, every detail comes from the failure record, and the direct-only flag is
            // taken from the failure's own disposition rather than the snapshot's.
            return new TransportPublicationTelemetry(
                    snapshot.transportDisposition(), failure.stage(),
                    failure.kind(), failure.validationIssueCodes(),
                    failure.transportInputFingerprint(),
                    failure.exceptionClass(), failure.exceptionMessage(),
                    failure.stackFingerprint(), failure.previousControlAgeTicks(),
                    failure.previousControlAgeMillis(),
                    failure.previousAuthorityMatched(),
                    failure.holdPreviouslyConsumed(),
                    failure.disposition() == TransportDisposition.DIRECT_ONLY_CURRENT,
                    failure.applicationStack(), failure.validationEvidence());
        }
    }

}
