/*
 * Flattens sound-physics diagnostic records into string-keyed maps with snake_case keys. The
 * records are ray evidence, trace counters, thruster gain telemetry, physical inventory captures,
 * reflection path samples and performance snapshots. Most helpers build a LinkedHashMap, so keys
 * come out in the order the code adds them and every row of one kind has the same key order. Trace
 * and performance snapshots become nested maps: each top-level section holds its own map of
 * counters, and timing and OpenAL work entries go one level deeper through shared helpers.
 * Package-visible methods whose names end in ForTests let tests inspect the same maps the session
 * builds.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsTrace;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Besides acting as an event sink and a closeable resource, the class holds static converters that
 * turn each record type into a flat or nested map.
 */
public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable
{
    /**
     * Builds one row per ray, mixing enum fields, vectors converted by vec, and plain numeric and
     * boolean fields.
     */
    private static LinkedHashMap<String, Object> rayMap(SpraFlightRecorderRayEvidence ray) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("ray_kind", ray.rayKind().name().toLowerCase(Locale.ROOT));
        row.put("backend", ray.backend().name().toLowerCase(Locale.ROOT));
        put(row, "acoustic_space_id", ray.acousticSpaceId());
        row.put("start", vec(ray.start()));
        row.put("requested_end", vec(ray.requestedEnd()));
        row.put("actual_end", vec(ray.actualEnd()));
        row.put("hit", ray.hit());
        row.put("bounce_index", ray.bounceIndex());
        row.put("distance", ray.distance());
        // The normal and block id go through the put helper rather than row.put, unlike the start
        // and end vectors above.
        put(row, "world_normal", vec(ray.worldNormal()));
        put(row, "block_id", ray.blockId());
        return row;
    }

    /**
     * Groups the trace counters into four sections: processing, scenes, rays and routing. Each
     * section is labelled by the string placed before its value.
     */
    private static Map<String, Object> traceMap(SoundPhysicsTrace.Snapshot value) {
        return map(
                "processing", map(
                        "source_mixin_play", value.processing().sourceMixinPlayCalls(),
                        "source_mixin_missing_position", value.processing().sourceMixinPlayMissingPosition(),
                        "on_play_sound", value.processing().onPlaySoundCalls(),
                        "process_sound", value.processing().processSoundCalls(),
                        "process_disabled", value.processing().processSoundDisabledSkips(),
                        "evaluate_environment", value.processing().evaluateEnvironmentCalls(),
                        "evaluation_skips", value.processing().evaluateEnvironmentSkips(),
                        "calculate_occlusion", value.processing().calculateOcclusionCalls(),
                        "run_occlusion", value.processing().runOcclusionCalls()),
                "scenes", map(
                        "root", value.scenes().root(),
                        "sable", value.scenes().sable(),
                        "null", value.scenes().nullScenes(),
                        "forced_root", value.scenes().forcedRoot(),
                        "provider_failures", value.scenes().providerFailures()),
                "rays", map(
                        "root_hits", value.rays().rootHits(),
                        "root_misses", value.rays().rootMisses(),
                        "sable_hits", value.rays().sableHits(),
                        "sable_misses", value.rays().sableMisses(),
                        "sable_failures", value.rays().sableFailures()),
                "routing", map(
                        "source_mixin", value.routing().sourceMixin(),
                        "sound_engine_fallback", value.routing().soundEngineFallback(),
                        "moving_update", value.routing().movingUpdate(),
                        "duplicate_skips", value.routing().duplicateSkips(),
                        "context_mismatches", value.routing().contextMismatches()));
    }

    /**
     * Builds the thruster row in three groups: fields from the gain decision, then OpenAL
     * readbacks and combined-gain fields read straight off the telemetry, then range-authority
     * fields.
     */
    static LinkedHashMap<String, Object> createPropulsionFinalGainMap(
            CreatePropulsionThrusterAudio.FinalGainTelemetry value)
    {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        // The decision is read once here, and its accessors supply the per-layer volume factors
        // and the volume finally submitted to the channel.
        var decision = value.decision();
        row.put("native_sound_instance_volume", decision.nativeSoundInstanceVolume());
        row.put("native_intrinsic_amplitude", decision.nativeIntrinsicAmplitude());
        row.put("native_transition_envelope", decision.nativeTransitionEnvelope());
        row.put("native_proximity_factor", decision.nativeProximityFactor());
        row.put("managed_intrinsic_amplitude", decision.managedIntrinsicAmplitude());
        row.put("group_gain_scalar", decision.groupScalar());
        row.put("category_volume", decision.categoryVolume());
        row.put("master_volume", decision.masterVolume());
        row.put("listener_distance", decision.listenerDistance());
        row.put("volume_submitted_to_channel", decision.volumeSubmittedToChannel());
        // These values come from the telemetry record itself, not from the decision, and their key
        // names mark them as readbacks of OpenAL state.
        row.put("final_openal_gain_readback", value.finalOpenAlGainReadback());
        row.put("openal_distance_model_readback", value.openAlDistanceModelReadback());
        row.put("openal_maximum_distance_readback", value.openAlMaximumDistanceReadback());
        row.put("openal_reference_distance_readback", value.openAlReferenceDistanceReadback());
        row.put("openal_rolloff_readback", value.openAlRolloffReadback());
        row.put("effective_combined_gain", value.effectiveCombinedGain());
        row.put("effective_combined_gain_basis", value.effectiveCombinedGainBasis());
        row.put("volume_authority_reason", value.volumeAuthorityReason());
        row.put("native_distance_fade_removed", value.nativeDistanceFadeRemoved());
        // rangeAuthority may be null. Every range key below is still added with a null value in
        // that case, because LinkedHashMap accepts null values. Rows with and without range data
        // therefore share one key set and one order.
        var range = value.rangeAuthority();
        row.put("commanded_redstone", range == null ? null : range.commandedRedstone());
        row.put("commanded_digital", range == null ? null : range.commandedDigital());
        row.put("control_mode", range == null ? null : range.controlMode());
        row.put("commanded_power", range == null ? null : range.commandedPower());
        row.put("effective_throttle", range == null ? null : range.effectiveThrottle());
        row.put("startup_progress", range == null ? null : range.startupProgress());
        row.put("raw_current_thrust", range == null ? null : range.rawCurrentThrust());
        row.put("current_thrust_kn", range == null ? null : range.currentThrustKn());
        row.put("configured_target_thrust", range == null ? null : range.configuredTargetThrust());
        row.put("range_input_thrust_kn", range == null ? null : range.rangeInputThrustKn());
        row.put("range_input_reason", range == null ? null : range.rangeInputReason());
        row.put("target_range", range == null ? null : range.targetRange());
        row.put("smoothed_range", range == null ? null : range.smoothedRange());
        row.put("openal_maximum_target", range == null ? null : range.openAlMaximumTarget());
        row.put("openal_maximum_readback", range == null ? null : range.openAlMaximumReadback());
        row.put("openal_reference_readback", range == null ? null : range.openAlReferenceReadback());
        row.put("range_update_reason", range == null ? null : range.rangeUpdateReason());
        row.put("range_update_suppressed_reason", range == null ? null : range.rangeUpdateSuppressedReason());
        row.put("controller_resolution", range == null ? null : range.controllerResolution());
        // The ternary evaluates the nested position map only when range is non-null. A missing
        // range gives a null entry rather than an empty map.
        row.put("controller_position", range == null ? null : map(
                "x", range.controllerPosition().getX(),
                "y", range.controllerPosition().getY(),
                "z", range.controllerPosition().getZ()));
        row.put("controller_identity", range == null ? null : range.controllerIdentity());
        row.put("lifecycle_state", range == null ? null : range.lifecycleState());
        return row;
    }

    /**
     * Delegates to evaluationMap, so tests see exactly the map the session builds for an
     * evaluation snapshot.
     */
    static Map<String, Object> evaluationMapForTests(
            SpraAcousticEvaluationCapture.Snapshot value)
    {
        return evaluationMap(value);
    }

    /**
     * Builds the physical-inventory row directly. Some keys differ from their accessors:
     * listenerSide lands under physical_listener_region_membership, targetedNodesExpanded under
     * physical_endpoint_nodes_expanded, and signedListenerDistance under
     * diagnostic_signed_surface_distance.
     */
    static Map<String, Object> physicalInventoryMapForTests(
            SpraAcousticEvaluationCapture.MultipathPhysicalInventoryCapture inventory)
    {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        put(row, "physical_inventory_lineage_id", inventory.lineageId());
        put(row, "physical_inventory_previous_structural_id", inventory.previousStructuralId());
        put(row, "physical_inventory_current_structural_id", inventory.currentStructuralId());
        put(row, "physical_inventory_validation_disposition", inventory.validationDisposition());
        put(row, "physical_inventory_revision_action", inventory.revisionAction());
        put(row, "physical_inventory_previous_area", inventory.previousArea());
        put(row, "physical_inventory_current_area", inventory.currentArea());
        put(row, "physical_inventory_successor_probe_attempted", inventory.successorProbeAttempted());
        put(row, "physical_inventory_successor_probe_outcome", inventory.successorProbeOutcome());
        put(row, "physical_inventory_successor_candidate_count", inventory.successorCandidateCount());
        put(row, "physical_inventory_successor_overlap_area", inventory.successorOverlapArea());
        put(row, "physical_inventory_probe_complete", inventory.successorProbeComplete());
        put(row, "physical_inventory_probe_budget_exhausted", inventory.successorProbeBudgetExhausted());
        put(row, "physical_inventory_closure_confirmed", inventory.closureConfirmed());
        put(row, "physical_inventory_closure_evidence_kind", inventory.closureEvidenceKind());
        put(row, "physical_inventory_broad_discovery_required", inventory.broadDiscoveryRequired());
        put(row, "physical_inventory_broad_discovery_reason", inventory.broadDiscoveryReason());
        put(row, "physical_listener_region_membership", inventory.listenerSide());
        put(row, "physical_source_region_membership", inventory.sourceRegionMembership());
        put(row, "physical_endpoint_authority", inventory.endpointAuthority());
        put(row, "physical_listener_anchor_space", inventory.listenerAnchorSpace());
        // The anchor block is converted by vec and stored with row.put, not through the put helper
        // used for the scalar fields around it.
        row.put("physical_listener_anchor_block", vec(inventory.listenerAnchorBlock()));
        put(row, "physical_listener_anchor_component", inventory.listenerAnchorComponent());
        // Both region-id collections are stored as the objects the inventory returns, through
        // row.put.
        row.put("physical_listener_target_region_ids", inventory.listenerTargetRegionIds());
        row.put("physical_exterior_target_region_ids", inventory.exteriorTargetRegionIds());
        put(row, "physical_endpoint_nodes_expanded", inventory.targetedNodesExpanded());
        put(row, "physical_endpoint_budget_exhausted", inventory.endpointBudgetExhausted());
        put(row, "physical_endpoint_ambiguous", inventory.endpointAmbiguous());
        put(row, "diagnostic_signed_surface_distance", inventory.signedListenerDistance());
        // The legacy exterior counters and the suppression reason are kept next to the physical
        // fields so one row shows both the new and the legacy decision.
        put(row, "legacy_exterior_candidates_seen", inventory.legacyCandidatesSeen());
        put(row, "legacy_exterior_candidates_suppressed", inventory.legacyCandidatesSuppressed());
        put(row, "legacy_exterior_suppression_reason", inventory.legacySuppressionReason());
        // The claimed lineage ids are stored with row.put, unlike the neighbouring scalar legacy
        // fields, which go through put.
        row.put("legacy_exterior_claimed_lineage_ids", inventory.legacyClaimedLineageIds());
        put(row, "legacy_exterior_closed_lineage_suppression", inventory.legacyClosedLineageSuppressions());
        return row;
    }

    // Canonical aperture id of the first matching route that has one, otherwise "unavailable".
    private static String recoveryPhysicalLineage(
            SpraAcousticEvaluationCapture.Snapshot value,
            String routeId)
    {
        // Scans every route in list order and does not stop at the first id match. If two routes
        // share the id "a" and the first has a blank aperture id while the second has "ap2", the
        // result is "ap2".
        for (var route : value.multipathRoutes()) {
            // Objects.equals compares nulls safely, so a null routeId matches routes whose own
            // routeId is null instead of throwing.
            if (!Objects.equals(routeId, route.routeId())) {
                continue;
            }
            var aperture = route.canonicalAperture();
            // An aperture counts only if it exists, is marked available and has an id that is
            // non-null and not blank. An id made only of spaces fails isBlank and the loop moves
            // on.
            if (aperture != null
                    && aperture.available()
                    && aperture.canonicalApertureId() != null
                    && !aperture.canonicalApertureId().isBlank()) {
                return aperture.canonicalApertureId();
            }
        }
        // Returned when no route matches, or when every matching route lacks a usable aperture,
        // including when the route list is empty.
        return "unavailable";
    }

    /**
     * Writes three keys that share one prefix. With the prefix "reflection" they are
     * reflection_count, reflection_median and reflection_maximum.
     */
    private static void putPathStatistics(
            Map<String, Object> row,
            String prefix,
            SpraAcousticEvaluationCapture.PathStatistics statistics)
    {
        // The count goes in with row.put, while the median and maximum go through put.
        row.put(prefix + "_count", statistics.count());
        put(row, prefix + "_median", statistics.median());
        put(row, prefix + "_maximum", statistics.maximum());
    }

    /**
     * Copies a map of any key type into one keyed by String.valueOf(key), keeping the source
     * iteration order.
     */
    private static Map<String, Object> stringKeyMap(Map<?, ?> values) {
        LinkedHashMap<String, Object> mapped = new LinkedHashMap<>();
        // A null key becomes the string "null". Two keys with the same text, such as Integer 1 and
        // String "1", collide, and the later one in iteration order overwrites the earlier.
        values.forEach((key, value) -> mapped.put(String.valueOf(key), value));
        return mapped;
    }

    /**
     * Turns each reflection sample into one row, keeping input order. An empty input list gives an
     * empty list.
     */
    private static List<Map<String, Object>> reflectionPathSamples(
            List<SpraAcousticEvaluationCapture.ReflectionPathSample> samples)
    {
        return samples.stream().map(sample -> {
            // A LinkedHashMap per sample keeps every row's key order the same: distances first,
            // then bounce and escape data, the weights, and finally the energies.
            Map<String, Object> row = new LinkedHashMap<>();
            put(row, "acoustic_space_id", sample.acousticSpaceId());
            row.put("direct_distance", sample.directDistance());
            row.put("initial_hit_distance", sample.initialHitDistance());
            row.put("total_path_distance", sample.totalPathDistance());
            row.put("excess_path_distance", sample.excessPathDistance());
            row.put("bounce_count", sample.bounceCount());
            row.put("escaped_after_hit", sample.escapedAfterHit());
            row.put("distance_weight", sample.distanceWeight());
            row.put("bounce_weight", sample.bounceWeight());
            row.put("escape_weight", sample.escapeWeight());
            row.put("path_weight", sample.pathWeight());
            put(row, "suppression_reason", sample.suppressionReason());
            row.put("raw_normalized_energy", sample.rawNormalizedEnergy());
            row.put("weighted_normalized_energy", sample.weightedNormalizedEnergy());
            row.put("lane_energy", sample.laneEnergy());
            return row;
        }).toList();
    }

    /**
     * Exposes performanceMap so tests see the same nested map the recorder produces.
     */
    static Map<String, Object> performanceMapForTests(
            SoundPhysicsPerfDiagnostics.Snapshot value)
    {
        return performanceMap(value);
    }

    /**
     * Nests the performance snapshot into sections: capture state, sound starts, timings, work
     * counters, structural cache counters, prep, direct, group, rays, portal, maintenance and
     * OpenAL.
     */
    private static Map<String, Object> performanceMap(
            SoundPhysicsPerfDiagnostics.Snapshot value)
    {
        // Some keys are shorter than their accessors. For example, wallTimeExpired is written as
        // wall_expired and identityEntriesScanned as identity_scans, so readers of the output must
        // use the key names written here.
        return map(
                "capture", map(
                        "state", value.capture().state(),
                        "requested_seconds", value.capture().requestedSeconds(),
                        "remaining_seconds", value.capture().remainingSeconds()),
                "sound_starts", map(
                        "total", value.soundStarts().total(),
                        "this_tick", value.soundStarts().thisTick(),
                        "max_per_tick", value.soundStarts().maximumPerTick(),
                        "throttled", value.soundStarts().throttled(),
                        "impact_deduped", value.soundStarts().impactDeduped()),
                "timings", map(
                        "process_sound", durationMap(value.timings().processSound()),
                        "evaluate_environment", durationMap(value.timings().evaluateEnvironment()),
                        "calculate_occlusion", durationMap(value.timings().calculateOcclusion()),
                        "run_occlusion", durationMap(value.timings().runOcclusion()),
                        "acoustic_raycast", durationMap(value.timings().acousticRayCast()),
                        "sable_snapshot_build", durationMap(value.timings().sableSnapshotBuild()),
                        "ray_render", durationMap(value.timings().rayRender()),
                        "level_clone_build", durationMap(value.timings().levelCloneBuild()),
                        "multipath_listener_geometry", durationMap(value.timings().multipathListenerGeometry()),
                        "multipath_structural_build", durationMap(value.timings().multipathStructuralBuild()),
                        "multipath_endpoint_solve", durationMap(value.timings().multipathEndpointSolve()),
                        "multipath_dynamic_qualification", durationMap(value.timings().multipathDynamicQualification()),
                        "multipath_recorder_capture", durationMap(value.timings().multipathRecorderCapture())),
                "work", map(
                        "sable_candidate_tests", value.work().sableCandidateTests(),
                        "moving_evaluations", value.work().movingEvaluations(),
                        "snapshot_unchanged_reuses", value.work().snapshotUnchangedReuses(),
                        "snapshot_geometry_rebuilds", value.work().snapshotGeometryRebuilds(),
                        "snapshot_chunks_copied", value.work().snapshotChunksCopied(),
                        "snapshot_chunks_reused", value.work().snapshotChunksReused(),
                        "snapshot_sections_copied", value.work().snapshotSectionsCopied(),
                        "snapshot_sections_reused", value.work().snapshotSectionsReused(),
                        "multipath_geometry_cache_hits", value.work().multipathGeometryCacheHits(),
                        "multipath_geometry_cache_misses", value.work().multipathGeometryCacheMisses(),
                        "multipath_cross_group_snapshot_reuses", value.work().multipathCrossGroupSnapshotReuses(),
                        "multipath_attachment_ray_calls", value.work().multipathAttachmentRayCalls()),
                "multipath_structural", map(
                        "primitive_hits", value.multipathStructural().structuralPrimitiveHits(),
                        "primitive_builds", value.multipathStructural().structuralPrimitiveBuilds(),
                        "block_topology_hits", value.multipathStructural().blockTopologyHits(),
                        "block_topology_builds", value.multipathStructural().blockTopologyBuilds(),
                        "local_face_hits", value.multipathStructural().localFaceHits(),
                        "local_face_builds", value.multipathStructural().localFaceBuilds(),
                        "avoided_topology_lookups", value.multipathStructural().avoidedTopologyLookups(),
                        "anchor_resolutions", value.multipathStructural().anchorResolutions(),
                        "endpoint_solves", value.multipathStructural().endpointSolves(),
                        "qualification_calls", value.multipathStructural().qualificationCalls(),
                        "cross_group_reuses", value.multipathStructural().crossGroupStructuralReuses()),
                "prep", map(
                        "metadata_by_path", value.prep().metadataByPath(),
                        "state_constructed", value.prep().stateConstructed(),
                        "state_refreshed", value.prep().stateRefreshed()),
                "direct", map(
                        "hits", value.direct().hits(),
                        "misses", value.direct().misses(),
                        "invalidation_reasons", value.direct().invalidationReasons()),
                "group", map(
                        "published", value.group().published(),
                        "reused", value.group().reused(),
                        "same_tick_republished", value.group().sameTickRepublished(),
                        "tick_expired", value.group().tickExpired(),
                        "wall_expired", value.group().wallTimeExpired()),
                "rays", map(
                        "center_paths", value.rays().centerPaths(),
                        "disk_samples", value.rays().diskSamples(),
                        "reflection_primary", value.rays().reflectionPrimary(),
                        "reflection_bounce", value.rays().reflectionBounce(),
                        "open_field_logical", value.rays().openFieldLogical(),
                        "open_field_legs", value.rays().openFieldLegs()),
                "portal", map(
                        "listener_builds", value.portal().listenerBuilds(),
                        "listener_hits", value.portal().listenerHits(),
                        "source_qualifications", value.portal().sourceQualifications(),
                        "attachment_rays", value.portal().attachmentRays()),
                "maintenance", map(
                        "identity_scans", value.maintenance().identityEntriesScanned(),
                        "doppler_stale_scans", value.maintenance().dopplerStaleEntriesScanned(),
                        "snapshots", value.maintenance().detailedSnapshotsConstructed(),
                        "fingerprints", value.maintenance().detailedFingerprintsConstructed(),
                        "history", value.maintenance().policyHistoryRecordsConstructed(),
                        "portal_details", value.maintenance().portalDetailRecordsConstructed()),
                "openal", map(
                        "environment_applications", value.openAl().environmentApplications(),
                        "environment_application_failures", value.openAl().environmentApplicationFailures(),
                        "active_source_filters", value.openAl().activeSourceFilters(),
                        "ordinary", openAlWorkMap(value.nativeOpenAl().ordinary()),
                        "multipath_efx", openAlWorkMap(value.nativeOpenAl().multipathEfx()),
                        "renderer", openAlWorkMap(value.nativeOpenAl().renderer())));
    }

    /**
     * Reduces one OpenAL work snapshot to its read, write, attachment and exact no-op counts. The
     * ordinary, multipath and renderer entries each call it.
     */
    private static Map<String, Object> openAlWorkMap(SoundPhysicsPerfDiagnostics.OpenAlWorkSnapshot value) {
        return map(
                "reads", value.reads(),
                "writes", value.writes(),
                "attachments", value.attachments(),
                "exact_noops", value.exactNoOps());
    }

    /**
     * Copies a duration snapshot as-is. The key names carry the unit, nanoseconds, and mark the
     * p50 and p95 figures as upper bounds rather than exact percentiles.
     */
    private static Map<String, Object> durationMap(SoundPhysicsPerfDiagnostics.DurationSnapshot value) {
        return map(
                "count", value.count(),
                "total_nanos", value.totalNanos(),
                "p50_upper_bound_nanos", value.p50UpperBoundNanos(),
                "p95_upper_bound_nanos", value.p95UpperBoundNanos(),
                "max_nanos", value.maxNanos());
    }
}
