package com.brivenia.soundphysics.flightrecorder;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
    private boolean failed;

    /**
     * Builds the physical aperture map, including the alias keys that repeat the same capture values.
     */
    private static Map<String, Object> physicalAperture(SpraAcousticEvaluationCapture.PhysicalApertureCapture value) {
        // Several keys repeat the same accessor under older or alternate names, for example
        // physical_area, physical_opening_area, exact_opening_area and separator_area all read
        // physicalArea(). These copies must stay in step with each other when a field changes.
        return map(
                "geometry_available", value.geometryAvailable(),
                "physical_structural_aperture_id", value.physicalStructuralApertureId(),
                "physical_opening_structural_id", value.physicalStructuralApertureId(),
                "physical_opening_lineage_id", value.physicalOpeningLineageId(),
                "solve_authority", value.solveAuthority(),
                "physical_area", value.physicalArea(),
                "area_authority", value.areaAuthority(),
                "physical_area_known", value.physicalAreaKnown(),
                "cut_capacity", value.cutCapacity(),
                "physical_opening_area", value.physicalArea(),
                "physical_cut_capacity", value.cutCapacity(),
                "exact_opening_area", value.physicalArea(),
                "exact_opening_cut_capacity", value.cutCapacity(),
                "cut_face_count", value.cutFaceCount(),
                "cut_face_keys", value.cutFaceKeys(),
                "cut_face_planes", value.cutFacePlanes(),
                "separator_structural_id", value.physicalStructuralApertureId(),
                "separator_area", value.physicalArea(),
                "separator_cut_capacity", value.cutCapacity(),
                "axis_distribution", value.axisDistribution(),
                "listener_region_id", value.listenerRegionId(),
                "exterior_region_id", value.exteriorRegionId(),
                "listener_mouth_face_count", value.listenerMouthFaceCount(),
                "exterior_mouth_face_count", value.exteriorMouthFaceCount(),
                "local_listener_mouth_anchor", vec(value.localListenerMouthAnchor()),
                "world_listener_mouth_anchor", vec(value.worldListenerMouthAnchor()),
                "effective_local_normal", vec(value.effectiveLocalNormal()),
                "effective_world_normal", vec(value.effectiveWorldNormal()),
                "local_source_attachment_samples", value.localSourceAttachmentSamples().stream().map(SpraFlightRecorderSession::vec).toList(),
                "world_source_attachment_samples", value.worldSourceAttachmentSamples().stream().map(SpraFlightRecorderSession::vec).toList(),
                "corridor_node_count", value.corridorNodeCount(),
                "corridor_transition_count", value.corridorTransitionCount(),
                "candidate_cut_transition_count", value.candidateCutTransitionCount(),
                "cut_component_count", value.cutComponentCount(),
                "frontier_touched", value.frontierTouched(),
                "solver_budget_exhausted", value.solverBudgetExhausted(),
                "ambiguous", value.ambiguous(),
                "fallback_reason", value.fallbackReason(),
                "previous_anchor_retained", value.previousAnchorRetained(),
                "previous_anchor_projected", value.previousAnchorProjected(),
                "candidate_mouth_constraint_satisfied", value.candidateMouthConstraintSatisfied(),
                "physical_mouth_available", value.physicalMouthAvailable(),
                "physical_mouth_family_id", value.physicalMouthFamilyId(),
                "physical_mouth_selected_raw_portal_id", value.physicalMouthSelectedRawPortalId(),
                "physical_mouth_selection_reason", value.physicalMouthSelectionReason(),
                "physical_mouth_acoustic_space_id", value.physicalMouthAcousticSpaceId(),
                "physical_mouth_axis", value.physicalMouthAxis(),
                "physical_mouth_plane_coordinate", value.physicalMouthPlaneCoordinate(),
                "physical_mouth_patch_count", value.physicalMouthPatchCount(),
                "physical_mouth_witness_count", value.physicalMouthWitnessCount(),
                "physical_mouth_area", value.physicalMouthArea(),
                "physical_mouth_local_anchor", vec(value.physicalMouthLocalAnchor()),
                "physical_mouth_world_anchor", vec(value.physicalMouthWorldAnchor()),
                "physical_mouth_local_outward_normal", vec(value.physicalMouthLocalOutwardNormal()),
                "physical_mouth_world_outward_normal", vec(value.physicalMouthWorldOutwardNormal()),
                "physical_mouth_constraint_available", value.physicalMouthConstraintAvailable(),
                "physical_mouth_constraint_satisfied", value.candidateMouthConstraintSatisfied(),
                "physical_mouth_unavailable_reason", value.physicalMouthUnavailableReason(),
                "physical_surface_authority", value.physicalSurfaceAuthority(),
                "physical_surface_patch_count", value.physicalMouthPatchCount(),
                "physical_surface_face_keys", value.physicalSurfaceFaceKeys(),
                "physical_surface_axis", value.physicalMouthAxis(),
                "physical_surface_plane", value.physicalMouthPlaneCoordinate(),
                "physical_surface_plane_coordinate", value.physicalMouthPlaneCoordinate(),
                "physical_surface_anchor", vec(value.physicalMouthWorldAnchor()),
                "physical_surface_local_anchor", vec(value.physicalMouthLocalAnchor()),
                "physical_surface_world_anchor", vec(value.physicalMouthWorldAnchor()),
                "physical_surface_normal", vec(value.physicalMouthWorldOutwardNormal()),
                "physical_surface_local_normal", vec(value.physicalMouthLocalOutwardNormal()),
                "physical_surface_world_normal", vec(value.physicalMouthWorldOutwardNormal()),
                "public_presentation_anchor_source", value.presentationAnchorSource(),
                "presentation_anchor_source", value.presentationAnchorSource(),
                "raw_throat_evidence_count", value.rawThroatEvidenceCount(),
                "raw_variant_change_observed", value.rawVariantChangeObserved(),
                "representative_raw_portal_id", value.representativeRawPortalId(),
                "representative_raw_proof_id", value.representativeRawProofId(),
                "representative_raw_variant_id", value.representativeRawVariantId(),
                "representative_raw_area", value.representativeRawArea(),
                "representative_raw_axis", value.representativeRawAxis(),
                "representative_raw_plane", value.representativeRawPlaneCoordinate(),
                "representative_raw_plane_coordinate", value.representativeRawPlaneCoordinate(),
                "representative_raw_anchor", vec(value.representativeRawWorldAnchor()),
                "representative_raw_local_anchor", vec(value.representativeRawLocalAnchor()),
                "representative_raw_world_anchor", vec(value.representativeRawWorldAnchor()));
    }

    /** Test hook for exercising the production canonical-aperture projection. */
    static Map<String, Object> canonicalApertureMapForTests(SpraAcousticEvaluationCapture.CanonicalApertureCapture value) {
        // Passes straight through to the private projection so tests check the same map the
        // recorder writes.
        return canonicalAperture(value);
    }

    /** Builds the map describing the first failure found while validating the physical inventory. */
    private static Map<String, Object> physicalInventoryFirstFailure(
            SpraAcousticEvaluationCapture.PhysicalInventoryFirstFailureCapture value
    ) {
        return map(
                "entry_key", value.entryKey(),
                "physical_structural_aperture_id", value.physicalStructuralApertureId(),
                "validation_state", value.validationState(),
                "reason", value.reason(),
                "collar_reference_count", value.collarReferenceCount(),
                "validated_reference_count", value.validatedReferenceCount(),
                "kind", value.kind(),
                "exception_class", value.exceptionClass(),
                "expected_domain", value.expectedDomain(),
                "actual_domain", value.actualDomain(),
                "collar_index", value.collarIndex(),
                "origin_cut_face_key", value.originCutFaceKey(),
                "origin_sample_side", value.originSampleSide(),
                "origin_center_sample", value.originCenterSample(),
                "origin_neighbor_direction", value.originNeighborDirection(),
                "expected_acoustic_space_id", value.expectedAcousticSpaceId(),
                "expected_local_block", vec(value.expectedLocalBlock()),
                "projected_world_sample", vec(value.projectedWorldSample()),
                "actual_acoustic_space_id", value.actualAcousticSpaceId(),
                "actual_local_block", vec(value.actualLocalBlock()),
                "expected_topology_fingerprint", value.expectedTopologyFingerprint(),
                "actual_topology_fingerprint", value.actualTopologyFingerprint(),
                "mouth_witness_index", value.mouthWitnessIndex(),
                "mouth_witness_transition_id", value.mouthWitnessTransitionId(),
                "mouth_witness_face_id", value.mouthWitnessFaceId(),
                "expected_listener_side_id", value.expectedListenerSideId(),
                "expected_exterior_side_id", value.expectedExteriorSideId(),
                "expected_listener_component_id", value.expectedListenerComponentId(),
                "expected_exterior_component_id", value.expectedExteriorComponentId(),
                "actual_component_id", value.actualComponentId(),
                "mouth_mismatch_kind", value.mouthMismatchKind()
        );
    }

    /** Test hook for exercising the first-failure projection. */
    static Map<String, Object> physicalInventoryFirstFailureMapForTests(
            SpraAcousticEvaluationCapture.PhysicalInventoryFirstFailureCapture value
    ) {
        return physicalInventoryFirstFailure(value);
    }

    /**
     * Keeps the source map's iteration order and lowercases each enum name with Locale.ROOT so
     * keys do not change under locales with special casing rules. Two constants whose names differ
     * only by case would collide, with the later value winning.
     */
    private static Map<String, Object> enumKeyMap(Map<? extends Enum<?>, Long> source) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(key.name().toLowerCase(Locale.ROOT), value));
        return result;
    }

    /**
     * Returns a LinkedHashMap so keys keep the order they are passed in; a later duplicate key
     * overwrites the earlier value but keeps the first position. Null values are stored as
     * explicit nulls, unlike put.
     */
    private static LinkedHashMap<String, Object> map(Object... pairs) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // Walks the array two slots at a time as key/value pairs; a trailing unpaired element is
        // silently dropped, and every even slot must be a String or the cast throws
        // ClassCastException.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Values may be null, so callers can emit a key with a null value to keep the same set
            // of keys whether or not data is present.
            result.put((String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    /**
     * Copies the map with lowercase enum-name keys, ordered by enum name.
     *
     * @param values enum-keyed counts.
     * @return a lowercase-keyed copy.
     */
    private static Map<String, Integer> lowercaseEnumMap(Map<? extends Enum<?>, Integer> values) {
        LinkedHashMap<String, Integer> mapped = new LinkedHashMap<>();
        // Sorts by the enum constant name before lowercasing, so output order is alphabetical by
        // name rather than by declaration order or by the source map's iteration order.
        values.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().name()))
                .forEach(entry -> mapped.put(entry.getKey().name().toLowerCase(Locale.ROOT), entry.getValue()));
        return mapped;
    }

    /**
     * Adds the key only when the value is non-null, so the key is absent rather than mapped to
     * null, unlike entries written through map.
     */
    private static void put(Map<String, Object> map, String key, @Nullable Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /** Outcome of correlating an export with a marker capture. */
    public record MarkerCorrelation(
            boolean succeeded,
            @Nullable String id,
            @Nullable Path path,
            @Nullable byte[] bytes,
            @Nullable String bundledFile,
            @Nullable String sha256,
            @Nullable String captureKind,
            @Nullable String error
    ) {
        /**
         * Clones the array on the way in so later changes to the caller's array do not alter the
         * recorded capture.
         */
        public MarkerCorrelation {
            bytes = bytes == null ? null : bytes.clone();
        }
        /**
         * Returns a copy of the captured bytes.
         *
         * @return the bytes, or null; arrays are cloned for callers.
         */

        public byte[] bytes() {
            // Clones again on the way out so callers cannot change the bytes held by the record; a
            // null stays null.
            return bytes == null ? null : bytes.clone();
        }
        /** Returns an empty correlation. */

        public static MarkerCorrelation none() {
            return new MarkerCorrelation(false, null, null, null, null, null, null, null);
        }
        /** Returns a successful correlation for the given marker capture. */

        public static MarkerCorrelation success(String id, Path path, byte[] bytes) {
            return new MarkerCorrelation(true, id, path, bytes, null, null, null, null);
        }
        /** Returns a failed correlation described by the throwable's class and message.
         * @param throwable throwable for this call.*/

        public static MarkerCorrelation failed(Throwable throwable) {
            // Combines the simple class name and message, for example "IOException: disk full"; a
            // null message appears as the text "null". The result is bounded to 512 characters
            // here and bounded again by the String overload.
            return failed(bounded(throwable.getClass().getSimpleName() + ": " + throwable.getMessage(), 512));
        }
        /** Returns a failed correlation with the given reason, bounded to 512 characters.
         * @param reason reason for this call.*/

        public static MarkerCorrelation failed(String reason) {
            // Failed correlations always carry succeeded=false and only the error field; the id,
            // path, bytes and bundle fields are all null.
            return new MarkerCorrelation(false, null, null, null, null, null, null, bounded(reason, 512));
        }

        /**
         * Keeps the id, path and bytes of this correlation and records the bundle file, digest and
         * kind. It always marks the result as succeeded and clears any error, even when called on
         * a failed correlation.
         */
        MarkerCorrelation withBundle(String file, String digest, String kind) {
            return new MarkerCorrelation(true, id, path, bytes, file, digest, kind, null);
        }
    }

    private static Map<String, Object> enclosureContinuityMap(
            @Nullable PropellerOutsideExposure.ContinuityDiagnostics value
    ) {
        // Without diagnostics, this branch still emits the main keys with fixed placeholder values
        // so consumers see the same fields. It omits keys that only exist in the populated branch,
        // such as previous_state_present.
        if (value == null) {
            return map(
                    "availability", "unavailable",
                    "unavailable_reason", "enclosure_not_sampled",
                    "policy", "legacy_exact_scene_identity_v1",
                    "continuity_policy", "acoustic_domain_listener_space_lifecycle_v1",
                    "future_continuity_key_available", false,
                    "future_continuity_key_unavailable_reason", "enclosure_not_sampled",
                    "continuity_key_available", false,
                    "continuity_key_unavailable_reason", "enclosure_not_sampled",
                    "continuity_identity_equal", false,
                    "continuity_break_reason", "enclosure_not_sampled",
                    "geometry_cache_action", "unknown",
                    "enclosure_history_action", "unknown",
                    "revalidation_supported", true,
                    "revalidation_requested", false,
                    "revalidation_reason", null
            );
        }

        // Previous and current results may each be null; every enclosure field derived from them
        // falls back to null instead of throwing.
        var prior = value.previousResult();
        var current = value.currentResult();
        return map(
                "availability", "available",
                "policy", value.policy(),
                "continuity_policy", value.continuityPolicy(),
                "future_continuity_key_available", value.continuityKeyAvailable(),
                "future_continuity_key_unavailable_reason", value.continuityKeyUnavailableReason(),
                "continuity_key_available", value.continuityKeyAvailable(),
                "continuity_key_unavailable_reason", value.continuityKeyUnavailableReason(),
                "previous_state_present", value.previousStatePresent(),
                "legacy_scene_identity_equal", value.previousStatePresent() && value.allDifferingFields().isEmpty(),
                "first_differing_field", value.firstDifferingField(),
                "previous_value", value.previousValue(),
                "current_value", value.firstDifferingField() != null && value.currentIdentity() != null
                        ? value.currentIdentity().valueFor(value.firstDifferingField()) : null,
                "all_differing_fields", value.allDifferingFields(),
                "history_action", value.historyAction(),
                "history_action_reason", value.historyActionReason(),
                "continuity_identity_equal", value.continuityIdentityEqual(),
                "continuity_break_reason", value.continuityBreakReason(),
                "previous_continuity", continuityIdentityMap(value.previousContinuity()),
                "current_continuity", continuityIdentityMap(value.currentContinuity()),
                "geometry_cache_action", value.geometryCacheAction(),
                "enclosure_history_action", value.enclosureHistoryAction(),
                "revalidation_supported", value.revalidationSupported(),
                "revalidation_requested", value.revalidationRequested(),
                "revalidation_reason", value.revalidationReason(),
                "previous_enclosure_history_carried", value.previousEnclosureHistoryCarried(),
                "previous_authorization_carried", value.previousAuthorizationCarried(),
                "previous_enclosure_authoritative", prior == null ? null : prior.enclosure().authoritative(),
                "previous_enclosure_authorized", prior == null ? null : prior.enclosure().authorized(),
                "previous_raw_confidence", prior == null ? null : prior.enclosure().rawConfidence(),
                "previous_smoothed_confidence", prior == null ? null : prior.enclosure().smoothedConfidence(),
                "previous_enter_confirmations", prior == null ? null : prior.enclosure().enterConfirmations(),
                "previous_exit_confirmations", prior == null ? null : prior.enclosure().exitConfirmations(),
                "current_enclosure_authoritative", current == null ? null : current.enclosure().authoritative(),
                "current_enclosure_authorized", current == null ? null : current.enclosure().authorized(),
                "current_reason", current == null ? null : current.enclosure().reason(),
                "current_enclosure_reason", current == null ? null : current.enclosure().reason(),
                "current_raw_confidence", current == null ? null : current.enclosure().rawConfidence(),
                "current_enclosure_raw_confidence", current == null ? null : current.enclosure().rawConfidence(),
                "current_smoothed_confidence", current == null ? null : current.enclosure().smoothedConfidence(),
                "current_enclosure_smoothed_confidence", current == null ? null : current.enclosure().smoothedConfidence(),
                "current_enter_confirmations", current == null ? null : current.enclosure().enterConfirmations(),
                "current_enclosure_enter_confirmations", current == null ? null : current.enclosure().enterConfirmations(),
                "current_exit_confirmations", current == null ? null : current.enclosure().exitConfirmations(),
                "current_enclosure_exit_confirmations", current == null ? null : current.enclosure().exitConfirmations()
        );
    }

    /** Test hook for exercising the production enclosure-continuity projection. */
    static Map<String, Object> enclosureContinuityMapForTests(
            @Nullable PropellerOutsideExposure.ContinuityDiagnostics value
    ) {
        return enclosureContinuityMap(value);
    }

    private static Map<String, Object> continuityIdentityMap(
            @Nullable PropellerOutsideExposure.ContinuityIdentitySnapshot value
    ) {
        // Returns the same seven keys as the populated branch with null values, so both shapes of
        // the map line up.
        if (value == null) {
            return map(
                    "availability", "unavailable",
                    "unavailable_reason", "not_sampled",
                    "acoustic_domain_diagnostic_name", null,
                    "acoustic_domain_root_class", null,
                    "acoustic_domain_root_identity_hash", null,
                    "listener_acoustic_space_id", null,
                    "lifecycle_epoch", null
            );
        }
        return map(
                "availability", value.available() ? "available" : "unavailable",
                "unavailable_reason", value.unavailableReason(),
                "acoustic_domain_diagnostic_name", value.acousticDomainDiagnosticName(),
                "acoustic_domain_root_class", value.acousticDomainRootClass(),
                "acoustic_domain_root_identity_hash", value.acousticDomainRootIdentityHash(),
                "listener_acoustic_space_id", value.listenerAcousticSpaceId(),
                "lifecycle_epoch", value.lifecycleEpoch()
        );
    }

    private static Map<String, Object> listenerFrameMap(@Nullable SpraListenerFrame frame, long gameTick) {
        // A missing frame is replaced by an unavailable frame stamped with the current tick, so
        // the output always has availability, reason and age fields.
        SpraListenerFrame safe = frame == null
                ? SpraListenerFrame.unavailable("listener_frame_missing", gameTick)
                : frame;
        // Unavailable frames keep the descriptive convention keys but null out the geometry. The
        // norm and orthogonality error keys appear only for available frames.
        if (!safe.available()) {
            return map(
                    "availability", safe.availability(),
                    "unavailable_reason", safe.unavailableReason(),
                    "source", "sound_manager_listener_transform",
                    "position", null,
                    "forward", null,
                    "right", null,
                    "up", null,
                    "quaternion_xyzw", null,
                    "quaternion_source", "derived_from_audio_basis",
                    "coordinate_system", "minecraft_world_xyz_blocks",
                    "azimuth_convention", "positive_right_degrees",
                    "elevation_convention", "positive_up_degrees",
                    "basis_handedness", "right_handed",
                    "captured_game_tick", safe.capturedGameTick(),
                    "age_ticks", safe.ageTicks(gameTick)
            );
        }
        SpraListenerFrame.Quaternion quaternion = safe.quaternion();
        return map(
                "availability", "available",
                "source", "sound_manager_listener_transform",
                "position", vec(safe.position()),
                "forward", vec(safe.forward()),
                "right", vec(safe.right()),
                "up", vec(safe.up()),
                "quaternion_xyzw", map(
                        "x", quaternion.x(),
                        "y", quaternion.y(),
                        "z", quaternion.z(),
                        "w", quaternion.w()
                ),
                "quaternion_source", "derived_from_audio_basis",
                "coordinate_system", "minecraft_world_xyz_blocks",
                "azimuth_convention", "positive_right_degrees",
                "elevation_convention", "positive_up_degrees",
                "basis_handedness", "right_handed",
                "forward_norm_error", safe.forwardNormError(),
                "right_norm_error", safe.rightNormError(),
                "up_norm_error", safe.upNormError(),
                "maximum_orthogonality_error", safe.maximumOrthogonalityError(),
                "captured_game_tick", safe.capturedGameTick(),
                "age_ticks", safe.ageTicks(gameTick)
        );
    }

    /** Maps the physical, requested, proxy and final OpenAL source positions, with their listener-space angles. */
    private static Map<String, Object> sourcePositionsMap(SpraAcousticEvaluationCapture.Snapshot value) {
        // The requested angle uses finalSourcePosition converted to a Vec3; when that position is
        // null, null is passed and the angle helper decides how to report it.
        SpraListenerFrame.ListenerSpaceAngle requestedAngle =
                SpraListenerFrame.angle(value.listenerFrame(), value.finalSourcePosition() == null ? null
                        : new Vec3(value.finalSourcePosition().x(), value.finalSourcePosition().y(),
                                value.finalSourcePosition().z()));
        SpraListenerFrame.ListenerSpaceAngle finalAngle =
                SpraListenerFrame.angle(value.listenerFrame(), finalPrimaryAnglePosition(value));
        return map(
                "physical_source_world", availablePosition(value.originalSourcePosition(), "physical_emitter_input"),
                "requested_primary_world", availablePosition(value.finalSourcePosition(),
                        "acoustic_pipeline_requested_position"),
                "intended_proxy_world", value.intendedProxyPosition() == null
                        ? unavailablePosition("no_distinct_proxy_requested")
                        : availablePosition(value.intendedProxyPosition(), "selected_route_or_reflection_proxy"),
                "final_openal_primary", finalPrimaryPositionMap(value),
                "requested_primary_listener_space", listenerSpaceMap(requestedAngle,
                        "acoustic_pipeline_requested_position"),
                "final_openal_primary_listener_space", listenerSpaceMap(finalAngle,
                        value.primaryNativePosition() != null ? "native_readback"
                                : value.primarySubmittedPosition() != null && value.primaryPositionWriteSucceeded()
                                ? "successful_submission" : "unavailable")
        );
    }

}
