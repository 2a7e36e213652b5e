/*
 * Converts propeller group control-epoch telemetry, transport publication results, authority
 * comparisons, portal physical solve records and acoustic evaluation captures into nested maps
 * with snake_case string keys. Each helper is static and stateless: it reads accessors from one
 * record and passes alternating key and value arguments to the shared map helper, calling smaller
 * helpers such as vec, authorityDifferenceMap and transportPublicationMap for sub-objects. Enum
 * values are written by name and vectors as x, y, z maps, so the result holds only strings,
 * numbers, booleans, lists and maps. Nullable sub-records get either a null value, an empty map or
 * a placeholder map, depending on the helper.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.multipath.MultipathPortalDiagnostics;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerGroupTransportControl;
import com.brivenia.soundphysics.propeller.PropellerPortalSourceObservation;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Acts as an event sink for the recorder hooks and is AutoCloseable; the static builders below
 * need no instance state and can be called from any thread holding the input record.
 */
public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
    /**
     * Flattens one control-epoch telemetry event into a single map. Identity, consumer, publisher,
     * member-count, age, emitter and source-space fields sit at the top level, while the listener
     * anchor, cadence diagnostics, shared transport control and transport publication are nested
     * maps. The consumer and canonical loop kinds and the disposition are read with name() without
     * a null check, so the telemetry must always carry them.
     */
    private static Map<String, Object> propellerGroupControlEpochMap(
            PropellerGroupControlEpoch.Telemetry event) {
        // Read once so that a single null check decides whether the whole captured_listener_anchor
        // entry becomes null or a nested map.
        PropellerGroupControlEpoch.ListenerAnchorEvidence listenerAnchor =
                event.listenerAnchor();
        return map(
                "strategy", event.strategy(),
                "group_id", event.groupId(),
                "epoch_id", event.epochId(),
                "consumer_source_id", event.consumerSourceId(),
                "consumer_generation", event.consumerGeneration(),
                "consumer_loop_kind", event.consumerLoopKind().name(),
                "publisher_source_id", event.publisherSourceId(),
                "publisher_generation", event.publisherGeneration(),
                "published_by_this_callback", event.publishedByThisCallback(),
                "canonical_source_id", event.canonicalSourceId(),
                "canonical_loop_kind", event.canonicalLoopKind().name(),
                "canonical_sound",
                event.canonicalSound() == null
                        ? null
                        : event.canonicalSound().toString(),
                "member_ids", event.memberIds(),
                "member_generations", event.memberGenerations(),
                "member_count", event.memberCount(),
                "decision_reason", event.decisionReason(),
                "disposition", event.disposition().name().toLowerCase(Locale.ROOT),
                "hard_invalidation_reason", event.hardInvalidationReason(),
                "expected_member_count", event.expectedMemberCount(),
                "consumed_member_count_before",
                event.consumedMemberCountBefore(),
                "consumed_member_count_after",
                event.consumedMemberCountAfter(),
                "environmental_evaluation_count",
                event.environmentalEvaluationCount(),
                "independent_sibling_evaluations_prevented",
                event.independentSiblingEvaluationsPrevented(),
                "published_game_time", event.publishedGameTime(),
                "age_ticks", event.ageTicks(),
                "age_millis", event.ageMillis(),
                "captured_listener_position",
                vec(event.listenerPosition()),
                "captured_listener_anchor",
                listenerAnchor == null ? null : map(
                        "available", listenerAnchor.available(),
                        "true_listener_position", vec(listenerAnchor.trueListenerPosition()),
                        "resolved_world_position", vec(listenerAnchor.resolvedWorldPosition()),
                        "resolved_local_position", vec(listenerAnchor.resolvedLocalPosition()),
                        "acoustic_space", listenerAnchor.acousticSpace(),
                        "block", listenerAnchor.block().asLong(),
                        "component", listenerAnchor.component(),
                        "exact", listenerAnchor.exact(),
                        "fallback", listenerAnchor.fallback(),
                        "reason", listenerAnchor.reason(),
                        "displacement", listenerAnchor.displacement()
                ),
                "scene_pose_version",
                event.scenePoseVersion(),
                "scene_topology_version",
                event.sceneTopologyVersion(),
                "relative_pose_signature",
                event.relativePoseSignature(),
                "acoustic_domain",
                event.acousticDomain(),
                "emitter_center", vec(event.emitterCenter()),
                "emitter_axis", vec(event.emitterAxis()),
                "emitter_radius", event.emitterRadius(),
                "large_emitter", event.largeEmitter(),
                "rpm", event.rpm(),
                "emitter_acoustic_space",
                event.emitterAcousticSpace(),
                "observed_source_acoustic_space",
                event.observedSourceAcousticSpace(),
                "effective_source_acoustic_space",
                event.effectiveSourceAcousticSpace(),
                "source_space_observation_authority",
                event.sourceSpaceObservationAuthority(),
                "source_space_downgrade_suppressed",
                event.sourceSpaceDowngradeSuppressed(),
                "source_space_transfer_confirmation_count",
                event.sourceSpaceTransferConfirmationCount(),
                "source_space_transfer_confirmations_required",
                event.sourceSpaceTransferConfirmationsRequired(),
                "source_space_authority_reason",
                event.sourceSpaceAuthorityReason(),
                "emitter_physical_owner_token",
                event.emitterPhysicalOwnerToken(),
                "emitter_sample_count", event.emitterSampleCount(),
                "emitter_geometry_fingerprint",
                event.emitterGeometryFingerprint(),
                "direct_visibility_fingerprint",
                event.directVisibilityFingerprint(),
                "raw_route_evidence_fingerprint",
                event.rawRouteEvidenceFingerprint(),
                "group_epoch_authority_diagnostics",
                authorityDifferenceMap(event.authorityDifference()),
                "cadence_diagnostics",
                map(
                        "comparison_order_version",
                        "group_cadence_v2",
                        "disposition",
                        event.disposition().name().toLowerCase(Locale.ROOT),
                        "hard_lifecycle_invalidation_reason",
                        event.hardInvalidationReason(),
                        "hard_lifecycle_difference",
                        authorityDifferenceMap(
                                event.hardLifecycleDifference()
                        ),
                        "publisher_capture_vs_consumer_environment",
                        authorityDifferenceMap(
                                event.consumerEnvironmentalDifference()
                        ),
                        "previous_capture_vs_new_publisher_environment",
                        authorityDifferenceMap(
                                event
                                        .previousCadenceEnvironmentalDifference()
                        )
                ),
                "shared_transport_control",
                map(
                        "available",
                        event.transportMode() != null,
                        "fingerprint",
                        event.transportControlFingerprint(),
                        "mode",
                        event.transportMode(),
                        "normalized_direct_power",
                        event.normalizedDirectPower(),
                        "normalized_portal_power",
                        event.normalizedPortalPower(),
                        "selected_route_ids",
                        event.selectedRouteIds(),
                        "normalized_route_shares",
                        event.normalizedRouteShares(),
                        "presentation_positions",
                        event.routePresentationPositions().stream()
                                .map(SpraFlightRecorderSession::vec)
                                .toList(),
                        "presentation_epoch",
                        event.presentationEpoch(),
                        "environmental_direct_baseline",
                        map(
                                "cutoff",
                                event.environmentalDirectBaselineCutoff(),
                                "gain",
                                event.environmentalDirectBaselineGain()
                        )
                ),
                "transport_publication",
                transportPublicationMap(
                        event.transportPublication()
                )
        );
    }

    /**
     * Builds the transport publication section of an epoch event. Enum fields are written by name
     * with null passed through, and validation evidence is expanded into route-id lists,
     * multiplicity data, set differences between allocator, render plan, presentation and route
     * control ids, power sums and recovery targets. A null event yields a fixed placeholder map
     * instead of null.
     */
    private static Map<String, Object> transportPublicationMap(
            @Nullable PropellerGroupControlEpoch.TransportPublicationTelemetry event
    ) {
        // With no publication, every common key is still written, so readers can look keys up
        // without checking whether the section exists. Names and messages become null,
        // fingerprints and ages become 0L, flags become false, and the issue code list is empty.
        // The transport_application_stack and transport_validation_evidence keys are present only
        // in the non-null branch.
        if (event == null) {
            // List.of() gives an immutable empty list, so an absent publication reads as zero
            // issue codes rather than a null list.
            return map(
                    "transport_publication_disposition", null,
                    "transport_publication_stage", null,
                    "transport_failure_kind", null,
                    "transport_failure_issue_codes", List.of(),
                    "transport_input_fingerprint", 0L,
                    "transport_exception_class", null,
                    "transport_exception_message", null,
                    "transport_stack_fingerprint", 0L,
                    "transport_previous_control_age_ticks", 0L,
                    "transport_previous_control_age_ms", 0L,
                    "transport_previous_authority_matched", false,
                    "transport_hold_consumed", false,
                    "transport_direct_only", false);
        }
        // Evidence may be null even when the publication exists; the transport_validation_evidence
        // entry below is then null rather than an empty map.
        PropellerGroupTransportControl.ValidationEvidence evidence =
                event.validationEvidence();
        // Disposition, stage and failure kind are each null-guarded before name(), because a
        // publication may lack any of them, for example when no failure occurred. The evidence
        // accessors are copied one-to-one under matching snake_case keys, including paired set
        // differences such as funded_allocator_missing_from_render_plan_ids and
        // render_plan_missing_from_funded_allocator_ids.
        return map(
                "transport_publication_disposition",
                event.disposition() == null
                        ? null
                        : event.disposition().name(),
                "transport_publication_stage",
                event.stage() == null ? null : event.stage().name(),
                "transport_failure_kind",
                event.failureKind() == null
                        ? null
                        : event.failureKind().name(),
                "transport_failure_issue_codes",
                event.issueCodes(),
                "transport_input_fingerprint",
                event.inputFingerprint(),
                "transport_exception_class",
                event.exceptionClass(),
                "transport_exception_message",
                event.exceptionMessage(),
                "transport_stack_fingerprint",
                event.stackFingerprint(),
                "transport_previous_control_age_ticks",
                event.previousControlAgeTicks(),
                "transport_previous_control_age_ms",
                event.previousControlAgeMillis(),
                "transport_previous_authority_matched",
                event.previousAuthorityMatched(),
                "transport_hold_consumed",
                event.holdConsumed(),
                "transport_direct_only",
                event.directOnly(),
                "transport_application_stack",
                event.applicationStack(),
                "transport_validation_evidence",
                evidence == null ? null : map(
                        "route_control_ids",
                        evidence.routeControlIds(),
                        "render_plan_route_ids",
                        evidence.renderPlanRouteIds(),
                        "all_presentation_route_ids",
                        evidence.allPresentationRouteIds(),
                        "selected_presentation_route_ids",
                        evidence.selectedPresentationRouteIds(),
                        "allocated_route_ids",
                        evidence.allocatedRouteIds(),
                        "route_control_id_multiplicities",
                        evidence.routeControlIdMultiplicities(),
                        "presentation_id_multiplicities",
                        evidence.presentationIdMultiplicities(),
                        "allocated_route_id_multiplicities",
                        evidence.allocatedRouteIdMultiplicities(),
                        "funded_allocated_route_ids",
                        evidence.fundedAllocatedRouteIds(),
                        "funded_allocated_route_id_multiplicities",
                        evidence
                                .fundedAllocatedRouteIdMultiplicities(),
                        "missing_ids", evidence.missingIds(),
                        "extra_ids", evidence.extraIds(),
                        "funded_allocator_missing_from_render_plan_ids",
                        evidence
                                .fundedAllocatorMissingFromRenderPlanIds(),
                        "render_plan_missing_from_funded_allocator_ids",
                        evidence
                                .renderPlanMissingFromFundedAllocatorIds(),
                        "funded_allocator_missing_from_selected_presentation_ids",
                        evidence
                                .fundedAllocatorMissingFromSelectedPresentationIds(),
                        "selected_presentation_missing_from_funded_allocator_ids",
                        evidence
                                .selectedPresentationMissingFromFundedAllocatorIds(),
                        "funded_allocator_missing_from_route_control_ids",
                        evidence
                                .fundedAllocatorMissingFromRouteControlIds(),
                        "route_control_missing_from_funded_allocator_ids",
                        evidence
                                .routeControlMissingFromFundedAllocatorIds(),
                        "route_target_positions",
                        evidence.routeTargetPositions(),
                        "route_mouth_constraint_ids",
                        evidence.routeMouthConstraintIds(),
                        "normalized_direct_power",
                        evidence.normalizedDirectPower(),
                        "normalized_portal_power",
                        evidence.normalizedPortalPower(),
                        "combined_normalized_power",
                        evidence.combinedNormalizedPower(),
                        "route_owned_sum",
                        evidence.routeOwnedSum(),
                        "route_share_sum",
                        evidence.routeShareSum(),
                        "recovery_target_gain",
                        evidence.recoveryTargetGain(),
                        "recovery_target_cutoff",
                        evidence.recoveryTargetCutoff(),
                        "recovery_target_power",
                        evidence.recoveryTargetPower(),
                        "recovery_portal_power",
                        evidence.recoveryPortalPower(),
                        "control_presentation_epoch",
                        evidence.controlPresentationEpoch(),
                        "presentation_epoch",
                        evidence.presentationEpoch()
                )
        );
    }

    /**
     * Describes how the previous and current epoch authority compare. A null value still yields a
     * map whose comparison_available is false and whose unavailable_reason is
     * no_authority_difference, so each diagnostics slot in an epoch event is a map. Both branches
     * write comparison_order_version as epoch_authority_v1 and decision_semantics_changed as
     * false.
     */
    private static Map<String, Object> authorityDifferenceMap(
            @Nullable PropellerGroupControlEpoch.AuthorityDifference value
    ) {
        // The null branch has no scene or geometry keys, and the non-null branch has no
        // unavailable_reason key; a reader must tell the two apart by comparison_available or by
        // key presence.
        if (value == null) {
            return map(
                    "comparison_available", false,
                    "decision_reason", null,
                    "first_differing_field", null,
                    "previous_value", null,
                    "current_value", null,
                    "all_differing_fields", List.of(),
                    "comparison_order_version", "epoch_authority_v1",
                    "decision_semantics_changed", false,
                    "unavailable_reason", "no_authority_difference");
        }
        // comparison_available depends only on whether a first differing field was found. A
        // difference record that carries a reason but no differing field still reports false here,
        // with decision_reason still written. Previous and current scene identities go through
        // sceneIdentityDiagnosticsMap and may each be null.
        return map(
                "comparison_available", value.firstDifferingField() != null,
                "decision_reason", value.reason(),
                "first_differing_field", value.firstDifferingField(),
                "previous_value", value.previousValue(),
                "current_value", value.currentValue(),
                "all_differing_fields", value.allDifferingFields(),
                "comparison_order_version", "epoch_authority_v1",
                "decision_semantics_changed", false,
                "geometry_identity_same_reference",
                value.geometryIdentitySameReference(),
                "previous_scene",
                sceneIdentityDiagnosticsMap(value.previousScene()),
                "current_scene",
                sceneIdentityDiagnosticsMap(value.currentScene())
        );
    }

    /**
     * Returns null, not an empty map, for a missing scene, so previous_scene or current_scene can
     * hold null inside an otherwise filled difference map.
     */
    private static Map<String, Object> sceneIdentityDiagnosticsMap(
            @Nullable PropellerGroupControlEpoch.SceneIdentityDiagnostics value
    ) {
        if (value == null) return null;
        // Integer.toUnsignedString reads the 32-bit hash as unsigned, so a hash of -1 is written
        // as 4294967295 and no recorded hash begins with a minus sign.
        return map(
                "geometry_identity_class", value.geometryIdentityClass(),
                "geometry_identity_hash",
                Integer.toUnsignedString(value.geometryIdentityHash()),
                "scene_type", value.sceneType(),
                "sublevel_aware", value.sublevelAware(),
                "provider_fallback", value.providerFallback(),
                "fallback_reason", value.fallbackReason()
        );
    }

    /**
     * Converts a captured vector to a three-key map of x, y and z, passing null through. This lets
     * optional positions, such as a missing emitter axis or listener anchor point, appear as null
     * values.
     */
    private static Map<String, Object> vec(
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value v
    ) {
        return v == null ? null : map("x", v.x(), "y", v.y(), "z", v.z());
    }

    /**
     * Builds a source authority snapshot map. Unlike vec and sceneIdentityDiagnosticsMap, a null
     * snapshot gives an immutable empty map from Map.of(), so callers always get a map. The
     * origins value is written under local_origins_signature.
     */
    private static Map<String, Object> sourceAuthority(
            PropellerPortalSourceObservation.AuthoritySnapshot value
    ) {
        if (value == null) {
            return Map.of();
        }
        // Member generations are sorted by source id before conversion, so the list order does not
        // depend on the iteration order of the members map. For example, members {b=3, a=1} become
        // [{source_id=a, generation=1}, {source_id=b, generation=3}]. Sorting by key needs keys
        // that are mutually comparable, and Stream.toList() returns an unmodifiable list.
        return map(
                "source_id", value.sourceId(),
                "generation", value.generation(),
                "domain", value.domain(),
                "host", value.host(),
                "topology", value.topology(),
                "pose", value.pose(),
                "local_center", vec(value.localCenter()),
                "local_origins_signature", value.origins(),
                "member_generations", value.members().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(entry -> map(
                                "source_id", entry.getKey(),
                                "generation", entry.getValue()))
                        .toList()
        );
    }

    /**
     * Converts a portal physical solve record, with corridor and cut statistics, budget and
     * fallback flags, exact cut face keys, per-component apertures and proof mappings, into a map.
     * The record and its component and proof lists are dereferenced without null checks, so a
     * caller must pass a non-null record whose lists exist.
     */
    private static Map<String, Object> physicalSolve(
            MultipathPortalDiagnostics.PhysicalSolveRecord value
    ) {
        // Components and proof mappings each become lists of maps in stream order. Proof origin
        // and direction go through vec, so a proof without a ray keeps null vectors, while its
        // other fields, including rejection_reason, are still recorded.
        return map(
                "domain_authority", value.domainAuthority(),
                "acoustic_space_id", value.acousticSpaceId(),
                "available", value.available(),
                "reason", value.reason(),
                "topology_authority_reused", value.topologyAuthorityReused(),
                "pass4_fallback", value.pass4Fallback(),
                "solve_scope_count", value.solveScopeCount(),
                "corridor_seed_transitions", value.corridorSeedTransitions(),
                "corridor_expansion_transitions",
                value.corridorExpansionTransitions(),
                "cut_relative_frontier_safe",
                value.cutRelativeFrontierSafe(),
                "corridor_nodes", value.corridorNodes(),
                "corridor_transitions", value.corridorTransitions(),
                "candidate_cut_transitions", value.candidateCutTransitions(),
                "cut_capacity", value.cutCapacity(),
                "cut_component_count", value.cutComponentCount(),
                "physical_faces_retained", value.physicalFacesRetained(),
                "frontier_touched", value.frontierTouched(),
                "solver_budget_exhausted", value.solverBudgetExhausted(),
                "exact_cut_face_keys", value.exactCutFaceKeys(),
                "components", value.components().stream()
                        .map(component -> map(
                                "structural_aperture_id",
                                component.structuralApertureId(),
                                "physical_area", component.physicalArea(),
                                "assigned_raw_variant_ids",
                                component.assignedRawVariantIds(),
                                "claimed_raw_variant_aliases_suppressed",
                                component
                                        .claimedRawVariantAliasesSuppressed()))
                        .toList(),
                "proof_mappings", value.proofMappings().stream()
                        .map(proof -> map(
                                "evidence_id", proof.evidenceId(),
                                "raw_proof_portal_id",
                                proof.rawProofPortalId(),
                                "acoustic_space_id",
                                proof.acousticSpaceId(),
                                "successful_side",
                                proof.successfulSide(),
                                "proof_origin",
                                vec(proof.proofOrigin()),
                                "proof_direction",
                                vec(proof.proofDirection()),
                                "clear_distance", proof.clearDistance(),
                                "terminal_candidates",
                                proof.terminalCandidates(),
                                "selected_terminal_node",
                                proof.selectedTerminalNode(),
                                "selected_terminal_key",
                                proof.selectedTerminalKey(),
                                "shell_seed_face_keys",
                                proof.shellSeedFaceKeys(),
                                "component_structural_id",
                                proof.componentStructuralId(),
                                "rejection_reason",
                                proof.rejectionReason()))
                        .toList()
        );
    }

    /**
     * Package-private entry point that gives tests in this package the same output as the private
     * physicalSolve helper.
     */
    static Map<String, Object> physicalSolveMapForTests(
            MultipathPortalDiagnostics.PhysicalSolveRecord value
    ) {
        return physicalSolve(value);
    }

    /**
     * Converts a canonical aperture capture, with mouth ids, raw portal and variant ids, lineage
     * results, area and thickness estimates, and uncertainty flags, into a map. The record is not
     * null-checked. The shim structural aperture id is written under the key
     * pass4_shim_structural_aperture_id, not a key named after its accessor.
     */
    private static Map<String, Object> canonicalAperture(
            SpraAcousticEvaluationCapture.CanonicalApertureCapture value
    ) {
        // Both local_center and projected_world_presentation_position go through vec and become
        // null when missing. The physical geometry is nested through physicalAperture under
        // physical_geometry.
        return map(
                "available", value.available(),
                "canonical_aperture_id", value.canonicalApertureId(),
                "structural_aperture_id", value.structuralApertureId(),
                "inside_mouth_id", value.insideMouthId(),
                "outside_mouth_id", value.outsideMouthId(),
                "listener_mouth_id", value.listenerMouthId(),
                "exterior_mouth_id", value.exteriorMouthId(),
                "lineage_predecessor_aperture_id",
                value.lineagePredecessorApertureId(),
                "ownership", value.ownership(),
                "ownership_reason", value.ownershipReason(),
                "ownership_authority", value.ownershipAuthority(),
                "raw_mouth_portal_ids", value.rawMouthPortalIds(),
                "raw_portal_ids", value.rawPortalIds(),
                "raw_route_variant_ids",
                value.rawRouteVariantIds(),
                "collapsed_variant_count",
                value.collapsedVariantCount(),
                "selected_proof_variant_id",
                value.selectedProofVariantId(),
                "axis", value.axis(),
                "mouth_plane_coordinates",
                value.mouthPlaneCoordinates(),
                "local_center", vec(value.localCenter()),
                "projected_world_presentation_position",
                vec(value.projectedWorldPresentationPosition()),
                "estimated_thickness", value.estimatedThickness(),
                "area_estimate", value.areaEstimate(),
                "bottleneck_estimate", value.bottleneckEstimate(),
                "area_authority", value.areaAuthority(),
                "physical_area_known", value.physicalAreaKnown(),
                "uncertainty_flags", value.uncertaintyFlags(),
                "lineage_action", value.lineageAction(),
                "resize_detected", value.resizeDetected(),
                "mouth_family_comparison_result",
                value.mouthFamilyComparisonResult(),
                "lineage_patch_overlap_area",
                value.lineagePatchOverlapArea(),
                "lineage_anchor_distance",
                value.lineageAnchorDistance(),
                "lineage_ambiguity_reason",
                value.lineageAmbiguityReason(),
                "unavailable_reason", value.unavailableReason(),
                "pass4_shim_structural_aperture_id",
                value.shimStructuralApertureId(),
                "physical_geometry",
                physicalAperture(value.physicalGeometry())
        );
    }

    /**
     * Converts a listener audible image capture into a map. Most keys carry a listener_image_
     * prefix, except physical_mouth_anchor and audible_image_point. Selection details such as the
     * chosen path point, visibility test results, constraint endpoints and resolution time are
     * recorded next to the full waypoint list, so a selection can be checked against the path it
     * came from.
     */
    private static Map<String, Object> listenerAudibleImage(
            SpraAcousticEvaluationCapture.ListenerAudibleImageCapture value
    ) {
        // The listener anchor is written as listener_image_listener_anchor to keep it apart from
        // other listener anchor keys. Each waypoint becomes a map holding its stable key, acoustic
        // space, kind, and world and local positions, with either position null when missing. The
        // path waypoint list must be non-null, since it is streamed directly.
        return map(
                "listener_image_available", value.available(),
                "listener_image_mode", value.mode(),
                "physical_mouth_anchor",
                vec(value.physicalMouthAnchor()),
                "audible_image_point",
                vec(value.audibleImagePoint()),
                "listener_image_listener_anchor",
                vec(value.listenerAnchor()),
                "listener_image_reason", value.reason(),
                "listener_image_path_available",
                value.listenerPathAvailable(),
                "listener_image_path_point_count",
                value.listenerPathPointCount(),
                "listener_image_required_path_point_count",
                value.requiredListenerPathPointCount(),
                "listener_image_selected_point_index",
                value.selectedPathPointIndex(),
                "listener_image_selected_point_key",
                value.selectedPathPointKey(),
                "listener_image_visibility_tests",
                value.visibilityTests(),
                "listener_image_mouth_directly_visible",
                value.mouthDirectlyVisible(),
                "listener_image_selected_point_visible",
                value.selectedPointListenerVisible(),
                "listener_image_path_signature",
                value.pathSignature(),
                "listener_image_constraint_start",
                vec(value.constraintStart()),
                "listener_image_constraint_end",
                vec(value.constraintEnd()),
                "listener_image_constraint_available",
                value.constraintAvailable(),
                "listener_image_resolution_elapsed_nanos",
                value.resolutionElapsedNanos(),
                "listener_image_path_waypoints",
                value.pathWaypoints().stream()
                        .map(point -> map(
                                "stable_key", point.stableKey(),
                                "acoustic_space_id",
                                point.acousticSpaceId(),
                                "kind", point.kind(),
                                "world_position",
                                vec(point.worldPosition()),
                                "local_position",
                                vec(point.localPosition())))
                        .toList()
        );
    }

    /**
     * Package-private entry point that gives tests in this package the same output as the private
     * listenerAudibleImage helper.
     */
    static Map<String, Object> listenerAudibleImageMapForTests(
            SpraAcousticEvaluationCapture.ListenerAudibleImageCapture value
    ) {
        return listenerAudibleImage(value);
    }
}
