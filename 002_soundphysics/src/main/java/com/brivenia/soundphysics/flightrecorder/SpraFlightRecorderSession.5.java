/*
 * Flattens one acoustic evaluation snapshot into an insertion-ordered map of column names to
 * values, for the flight-recorder session that acts as an event sink. Scalar fields go in either
 * directly with row.put or through the put helper. Nested records, lists and vectors go through
 * small helpers such as map, vec, putPathStatistics and stringKeyMap, or through lambdas that
 * build one map per list element. Several optional parts of the snapshot (source observation,
 * finite portal authority, perceptual ownership and monitor) add keys only when they are present.
 * A few columns come from static engine-wide counters in MultipathAudioRenderer and
 * MultipathEngine, not from the snapshot.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.multipath.FinitePortalRuntime;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathPortalDiagnostics;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerPortalSourceObservation;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.phys.Vec3;

/**
 * A session is an event sink for the recorder hooks and is AutoCloseable, so callers can hold it
 * in a try-with-resources block and have close run on exit; its recording state is the mode field
 * below.
 */
public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
  /**
   * A new session always starts in IDLE; the field is not final, so the mode can change over the
   * session's life.
   */
  private SpraFlightRecorderMode mode = SpraFlightRecorderMode.IDLE;

  // Turns one acoustic evaluation snapshot into a flat diagnostic row.
  private static LinkedHashMap<String, Object> evaluationMap(SpraAcousticEvaluationCapture.Snapshot value) {
    // A LinkedHashMap keeps keys in the order they are first put, so the column order of every row
    // follows the statement order of this method. Moving a line reorders the output, and putting a
    // key a second time replaces its value but keeps its first position.
    LinkedHashMap<String, Object> row = new LinkedHashMap<>();
    // The identity columns go in through row.put, which always inserts the key, so evaluation_id,
    // source_id and source_generation appear in every row whatever their values are.
    row.put("evaluation_id", value.evaluationId());
    row.put("source_id", value.sourceId());
    row.put("source_generation", value.sourceGeneration());
    // The sound id, category and instance class go through the put helper rather than row.put, the
    // same split used for the optional columns further down; keep a new column on the same side as
    // the neighbours it resembles.
    put(row, "sound_id", value.soundId());
    put(row, "category", value.category());
    put(row, "sound_instance_class", value.soundInstanceClass());
    // These five boolean-style flags are written with row.put, so their keys are present in every
    // row.
    row.put("relative", value.relative());
    row.put("no_attenuation", value.noAttenuation());
    row.put("streaming", value.streaming());
    row.put("start_event", value.startEvent());
    row.put("tickable", value.tickable());
    // The wrapper class and the effective class are both recorded next to each other, so a row
    // shows what the sound was wrapped in and which class was actually used.
    put(row, "wrapper_sound_instance_class", value.wrapperSoundInstanceClass());
    put(row, "effective_sound_instance_class", value.effectiveSoundInstanceClass());
    // The positional and underlying tickable and looping flags are always written, so they can be
    // compared across every row even when the wrapper columns above are not.
    row.put("positional_tickable", value.positionalTickable());
    row.put("underlying_tickable", value.underlyingTickable());
    row.put("underlying_looping", value.underlyingLooping());
    // semantic_resolution and continuity_reason are written directly, so their keys are present in
    // every row.
    row.put("semantic_resolution", value.semanticResolution());
    row.put("continuity_reason", value.continuityReason());
    row.put("aux_only", value.auxOnly());
    // The original source position uses row.put and so is always a key; the final source and
    // listener positions use the put helper. All three are converted through vec.
    row.put("original_source_position", vec(value.originalSourcePosition()));
    put(row, "final_source_position", vec(value.finalSourcePosition()));
    put(row, "listener_position", vec(value.listenerPosition()));
    // listenerFrameMap receives the evaluation id as well as the frame. The next two helpers take
    // the whole snapshot instead of one field, so they can combine several of its parts.
    row.put("listener_frame", listenerFrameMap(value.listenerFrame(), value.evaluationId()));
    row.put("source_positions", sourcePositionsMap(value));
    row.put("primary_openal_presentation", primaryOpenAlPresentationMap(value));
    // distance_blocks goes through put, while outcome on the next line is always written with
    // row.put.
    put(row, "distance_blocks", value.distanceBlocks());
    row.put("outcome", value.outcome());
    // The decision and trace reasons are passed to put, while last_completed_stage below is always
    // written.
    put(row, "decision_reason", value.decisionReason());
    put(row, "trace_reason", value.traceReason());
    row.put("last_completed_stage", value.lastCompletedStage());
    // Scene type and fallback reason go through put. The sublevel-aware and provider-fallback
    // flags between them are always written.
    put(row, "scene_type", value.sceneType());
    row.put("scene_sublevel_aware", value.sceneSublevelAware());
    row.put("scene_provider_fallback", value.sceneProviderFallback());
    put(row, "scene_fallback_reason", value.sceneFallbackReason());
    // Underwater state is taken separately for source and listener.
    put(row, "source_underwater", value.sourceUnderwater());
    put(row, "listener_underwater", value.listenerUnderwater());
    // Raw and effective direct occlusion are kept side by side, so a reader can see how far the
    // effective value moved from the raw one.
    put(row, "raw_direct_occlusion", value.rawDirectOcclusion());
    put(row, "effective_direct_occlusion", value.effectiveDirectOcclusion());
    put(row, "absorption_coefficient", value.absorptionCoefficient());
    // Direct gain and cutoff are the single direct-path values. Send gains and cutoffs are passed
    // as whole values, not split into one column per send.
    put(row, "direct_gain", value.directGain());
    put(row, "direct_cutoff", value.directCutoff());
    put(row, "send_gains", value.sendGains());
    put(row, "send_cutoffs", value.sendCutoffs());
    put(row, "air_absorption", value.airAbsorption());
    // The budget reason sits just before the configured and effective ray and bounce counts it
    // explains, so the two pairs show whether the effective counts differ from the configured
    // ones.
    put(row, "reflection_budget_reason", value.reflectionBudgetReason());
    put(row, "configured_rays", value.configuredRays());
    put(row, "effective_rays", value.effectiveRays());
    put(row, "configured_bounces", value.configuredBounces());
    put(row, "effective_bounces", value.effectiveBounces());
    // reverb_skipped is the last of the budget columns before the reflection summary is expanded.
    put(row, "reverb_skipped", value.reverbSkipped());
    // The reflection summary and its computation are used without a null check. A snapshot must
    // carry a non-null summary here, or the first accessor call throws a NullPointerException.
    SpraAcousticEvaluationCapture.ReflectionPathSummary reflectionPaths = value.reflectionPaths();
    row.put("reflection_path_count", reflectionPaths.pathCount());
    // The computation record is nested inside the path summary, but its counters go into the row
    // flat under a reflection_ prefix instead of as a nested map.
    SpraAcousticEvaluationCapture.ReflectionComputation reflectionWork = reflectionPaths.computation();
    row.put("reflection_physical_primary_casts", reflectionWork.physicalPrimaryCasts());
    row.put("reflection_physical_bounce_casts", reflectionWork.physicalBounceCasts());
    row.put("reflection_physical_connection_casts", reflectionWork.physicalConnectionCasts());
    row.put("reflection_successful_shared_airspaces", reflectionWork.successfulSharedAirspaces());
    // The field decision and the diagnostics object go in as they are. The indirect presentation
    // position is converted through vec.
    row.put("reflection_field_decision", reflectionWork.fieldDecision());
    row.put("reflection_diagnostics", reflectionWork.diagnostics());
    row.put("reflection_indirect_presentation_position", vec(reflectionWork.indirectPresentationPosition()));
    row.put("reflection_field_measured_tick", reflectionWork.measuredTick());
    // Escaped and contained path counts sit between the computation fields and the energy figures.
    row.put("reflection_escape_path_count", reflectionPaths.escapedPathCount());
    row.put("reflection_contained_path_count", reflectionPaths.containedPathCount());
    // Energy is given in two sets that run parallel: weighted normalized energy, split into root,
    // sable, other, escaped and contained shares, and lane energy with the same split on the next
    // block.
    row.put("reflection_raw_normalized_energy", reflectionPaths.rawNormalizedEnergy());
    row.put("reflection_weighted_normalized_energy", reflectionPaths.weightedNormalizedEnergy());
    row.put("reflection_root_weighted_energy", reflectionPaths.rootWeightedEnergy());
    row.put("reflection_sable_weighted_energy", reflectionPaths.sableWeightedEnergy());
    row.put("reflection_other_weighted_energy", reflectionPaths.otherWeightedEnergy());
    row.put("reflection_escape_weighted_energy", reflectionPaths.escapedWeightedEnergy());
    row.put("reflection_contained_weighted_energy", reflectionPaths.containedWeightedEnergy());
    // The lane energy columns repeat the root, sable, other, escaped and contained split of the
    // weighted energy block, each under a _lane_energy key.
    row.put("reflection_lane_energy", reflectionPaths.laneEnergy());
    row.put("reflection_root_lane_energy", reflectionPaths.rootLaneEnergy());
    row.put("reflection_sable_lane_energy", reflectionPaths.sableLaneEnergy());
    row.put("reflection_other_lane_energy", reflectionPaths.otherLaneEnergy());
    row.put("reflection_escape_lane_energy", reflectionPaths.escapedLaneEnergy());
    row.put("reflection_contained_lane_energy", reflectionPaths.containedLaneEnergy());
    // Each path distribution goes through putPathStatistics with its own prefix. Keep the prefixes
    // distinct, because two calls writing the same key into this LinkedHashMap would leave only
    // the later value.
    putPathStatistics(row, "reflection_direct_distance", reflectionPaths.directDistance());
    putPathStatistics(row, "reflection_initial_hit_distance", reflectionPaths.initialHitDistance());
    putPathStatistics(row, "reflection_total_path_distance", reflectionPaths.totalPathDistance());
    putPathStatistics(row, "reflection_excess_path_distance", reflectionPaths.excessPathDistance());
    putPathStatistics(row, "reflection_path_weight", reflectionPaths.pathWeight());
    // Both bounce histograms pass through stringKeyMap before storage. The suppression reason
    // counts are stored as returned.
    row.put("reflection_bounce_count_histogram", stringKeyMap(reflectionPaths.bounceCountHistogram()));
    row.put("reflection_bounce_weighted_energy_histogram", stringKeyMap(reflectionPaths.bounceWeightedEnergyHistogram()));
    row.put("reflection_suppression_reason_counts", reflectionPaths.suppressionReasonCounts());
    // Individual path samples go through reflectionPathSamples instead of being written as they
    // are.
    row.put("reflection_path_samples", reflectionPathSamples(reflectionPaths.samples()));
    // The propeller sample counts (total, open, solid) stand beside the effective occlusion and
    // the near-field flag, so the occlusion figure can be checked against its samples.
    put(row, "propeller_eligible", value.propellerEligible());
    put(row, "propeller_radius", value.propellerRadius());
    put(row, "propeller_large_emitter", value.propellerLargeEmitter());
    put(row, "propeller_samples", value.propellerSamples());
    put(row, "propeller_open_samples", value.propellerOpenSamples());
    put(row, "propeller_solid_samples", value.propellerSolidSamples());
    put(row, "propeller_effective_occlusion", value.propellerEffectiveOcclusion());
    put(row, "propeller_near_field_applied", value.propellerNearFieldApplied());
    // When the snapshot has no group control epoch, put receives null; otherwise the epoch is
    // expanded by propellerGroupControlEpochMap.
    put(row, "propeller_group_control_epoch", value.propellerGroupControlEpoch() == null ? null : propellerGroupControlEpochMap(value.propellerGroupControlEpoch()));
    // transfer is null either when there is no epoch or when the epoch has no sampled transfer.
    // Both cases skip the block below.
    SpraFlightRecorderEvent.GroupPower transfer = value.propellerGroupControlEpoch() == null ? null : value.propellerGroupControlEpoch().sampledTransfer();
    // These five keys are added only when a sampled transfer exists, so rows without one lack the
    // keys entirely rather than holding nulls. Only the two power figures come from the transfer;
    // the two strings and the flag are fixed.
    if (transfer != null) {
      row.put("recovery_power_representation", "nominal_funding_targets");
      row.put("group_presentation_mode", "zero_recovery_physical_transfer");
      row.put("group_sampled_body_power", transfer.presentedBodyPower());
      row.put("group_sampled_portal_power", transfer.presentedPortalPower());
      // The native-confirmation column is always the literal false whenever this block runs.
      row.put("group_sample_is_native_confirmation", false);
    }
    // An empty large-emitter propagation value is handed to put as null, not as an empty
    // collection. isEmpty is called directly, so the accessor must not return null.
    put(row, "large_emitter_propagation", value.largeEmitterPropagation().isEmpty() ? null : value.largeEmitterPropagation());
    // Outside exposure and effective shelter come before the listener enclosure columns.
    put(row, "outside_exposure", value.outsideExposure());
    put(row, "effective_shelter", value.effectiveShelter());
    // The enclosure columns come in three parallel groups (overhead rays, horizontal rays and
    // opposed pairs). Each group gives the total cast, how many were authoritative, how many hit
    // or were blocked, and a coverage figure.
    put(row, "listener_enclosure_authoritative", value.listenerEnclosureAuthoritative());
    put(row, "listener_enclosure_reason", value.listenerEnclosureReason());
    put(row, "listener_enclosure_overhead_rays", value.listenerEnclosureOverheadRays());
    put(row, "listener_enclosure_authoritative_overhead_rays", value.listenerEnclosureAuthoritativeOverheadRays());
    put(row, "listener_enclosure_near_overhead_hits", value.listenerEnclosureNearOverheadHits());
    put(row, "listener_enclosure_overhead_coverage", value.listenerEnclosureOverheadCoverage());
    put(row, "listener_enclosure_horizontal_rays", value.listenerEnclosureHorizontalRays());
    put(row, "listener_enclosure_authoritative_horizontal_rays", value.listenerEnclosureAuthoritativeHorizontalRays());
    put(row, "listener_enclosure_near_horizontal_hits", value.listenerEnclosureNearHorizontalHits());
    put(row, "listener_enclosure_horizontal_coverage", value.listenerEnclosureHorizontalCoverage());
    put(row, "listener_enclosure_opposed_pairs", value.listenerEnclosureOpposedPairs());
    put(row, "listener_enclosure_authoritative_opposed_pairs", value.listenerEnclosureAuthoritativeOpposedPairs());
    put(row, "listener_enclosure_blocked_opposed_pairs", value.listenerEnclosureBlockedOpposedPairs());
    put(row, "listener_enclosure_opposed_coverage", value.listenerEnclosureOpposedCoverage());
    // After the ray groups come the probe radius, raw and smoothed confidence, the authorization
    // flag and the enter and exit confirmation counts.
    put(row, "listener_enclosure_radius", value.listenerEnclosureRadius());
    put(row, "listener_enclosure_raw_confidence", value.listenerEnclosureRawConfidence());
    put(row, "listener_enclosure_smoothed_confidence", value.listenerEnclosureSmoothedConfidence());
    put(row, "listener_enclosure_authorized", value.listenerEnclosureAuthorized());
    put(row, "listener_enclosure_enter_confirmations", value.listenerEnclosureEnterConfirmations());
    put(row, "listener_enclosure_exit_confirmations", value.listenerEnclosureExitConfirmations());
    // The continuity diagnostics are always written with row.put, after expansion by
    // enclosureContinuityMap.
    row.put("enclosure_continuity_diagnostics", enclosureContinuityMap(value.enclosureContinuityDiagnostics()));
    // Listener exposure successes are counted per depth (direct, one reflection, two reflections),
    // next to the authority failures and legs cast that produced them.
    put(row, "listener_exposure_direct_successes", value.listenerExposureDirectSuccesses());
    put(row, "listener_exposure_one_reflection_successes", value.listenerExposureOneReflectionSuccesses());
    put(row, "listener_exposure_two_reflection_successes", value.listenerExposureTwoReflectionSuccesses());
    put(row, "listener_exposure_authority_failures", value.listenerExposureAuthorityFailures());
    put(row, "listener_exposure_legs_cast", value.listenerExposureLegsCast());
    put(row, "listener_exposure_raw", value.listenerExposureRaw());
    put(row, "listener_exposure_required_clear_distance", value.listenerExposureRequiredClearDistance());
    put(row, "listener_exposure_maximum_leg_distance", value.listenerExposureMaximumLegDistance());
    // Cache hit, domain, reason and elapsed time close the listener exposure group.
    put(row, "listener_exposure_cache_hit", value.listenerExposureCacheHit());
    put(row, "listener_exposure_domain", value.listenerExposureDomain());
    put(row, "listener_exposure_reason", value.listenerExposureReason());
    put(row, "listener_exposure_elapsed_nanos", value.listenerExposureElapsedNanos());
    // Source authorization mirrors the listener exposure group: origins available and selected,
    // logical rays, legs cast, successful depth, clear distance, failures, domain, cache hit,
    // debounce failures and reason.
    put(row, "source_authorization_group_id", value.sourceAuthorizationGroupId());
    put(row, "source_authorization_origins_available", value.sourceAuthorizationOriginsAvailable());
    put(row, "source_authorization_origins_selected", value.sourceAuthorizationOriginsSelected());
    put(row, "source_authorization_logical_rays", value.sourceAuthorizationLogicalRays());
    put(row, "source_authorization_legs_cast", value.sourceAuthorizationLegsCast());
    put(row, "source_authorization_successful_depth", value.sourceAuthorizationSuccessfulDepth());
    put(row, "source_authorization_clear_distance", value.sourceAuthorizationClearDistance());
    put(row, "source_authorization_authority_failures", value.sourceAuthorizationAuthorityFailures());
    put(row, "source_authorization_domain", value.sourceAuthorizationDomain());
    put(row, "source_authorization_cache_hit", value.sourceAuthorizationCacheHit());
    put(row, "source_authorization_debounce_failures", value.sourceAuthorizationDebounceFailures());
    put(row, "source_authorization_reason", value.sourceAuthorizationReason());
    // source_publication is added only when the snapshot has a source observation; without one the
    // key is absent from the row.
    if (value.sourceObservation() != null) {
      PropellerPortalSourceObservation.DiagnosticSnapshot observation = value.sourceObservation();
      // Every value in this nested map is read from the observation except maximum_age_ticks,
      // which is the literal 2. Requested and produced authority both go through sourceAuthority.
      row.put("source_publication", map(
              "requested_tick", observation.requestedTick(),
              "produced_tick", observation.producedTick(),
              "age_ticks", observation.ageTicks(),
              "first_mismatch", observation.firstMismatch(),
              "captured_nanos", observation.capturedNanos(),
              "accepted_epoch", observation.acceptedEpoch(),
              "refresh_pending", observation.refreshPending(),
              "maximum_age_ticks", 2,
              "owner_scene", observation.ownerScene(),
              "owner_reason", observation.ownerReason(),
              "requested", sourceAuthority(observation.requested()),
              "produced", sourceAuthority(observation.produced())));
    }
    // The derived state is written only when a successful depth exists. A null depth leaves
    // source_observation_state out of the row, since the depth is the first thing the choice below
    // tests.
    if (value.sourceAuthorizationSuccessfulDepth() != null) {
      // Objects.toString maps a null reason to "unavailable", so a missing reason counts as
      // unavailable in the choice below.
      String sourceReason = Objects.toString(value.sourceAuthorizationReason(), "unavailable");
      // && binds tighter than ||. Any depth of 0 or more gives authorized_exterior. For a negative
      // depth, a failure count above 0 or a reason containing "unavailable" or "pending" gives
      // incomplete_unavailable, and anything else gives authoritative_negative. Examples: depth 0
      // gives authorized_exterior. Depth -1 with failures null and reason null gives
      // incomplete_unavailable, because the reason becomes "unavailable". Depth -1 with failures 0
      // and reason "blocked" gives authoritative_negative. The null check on failures comes before
      // the comparison so that a null count is never unboxed.
      put(row, "source_observation_state", value.sourceAuthorizationSuccessfulDepth() >= 0
              ? "authorized_exterior"
              : value.sourceAuthorizationAuthorityFailures() != null
                      && value.sourceAuthorizationAuthorityFailures() > 0
                      || sourceReason.contains("unavailable")
                      || sourceReason.contains("pending") ? "incomplete_unavailable" : "authoritative_negative");
    }
    // The authorization elapsed time is written after the derived state, although it belongs to
    // the source authorization group above.
    put(row, "source_authorization_elapsed_nanos", value.sourceAuthorizationElapsedNanos());
    // The thin-shell columns count rays sampled, block voxels and material regions crossed, and
    // boundary entries and exits, and then give the derived effective thickness.
    put(row, "thin_shell_sampled_rays", value.thinShellSampledRays());
    put(row, "thin_shell_block_voxels_crossed", value.thinShellBlockVoxelsCrossed());
    put(row, "thin_shell_material_regions_crossed", value.thinShellMaterialRegionsCrossed());
    put(row, "thin_shell_boundary_entries", value.thinShellBoundaryEntries());
    put(row, "thin_shell_boundary_exits", value.thinShellBoundaryExits());
    put(row, "thin_shell_effective_thickness", value.thinShellEffectiveThickness());
    // Attenuation is kept both before and after the thin-shell correction, so the size of the
    // correction can be read off one row.
    put(row, "thin_shell_attenuation_before_correction", value.thinShellAttenuationBeforeCorrection());
    put(row, "thin_shell_attenuation_after_correction", value.thinShellAttenuationAfterCorrection());
    // The material list is always written directly, unlike the scalar thin-shell columns.
    row.put("thin_shell_materials", value.thinShellMaterials());
    // The propeller route group starts with route class and the best and selected route
    // transmission.
    put(row, "propeller_route_class", value.propellerRouteClass());
    put(row, "propeller_best_route_transmission", value.propellerBestRouteTransmission());
    // The column name says percentile while the accessor is propellerSelectedRouteTransmission.
    // Readers of the row match on the column name, so changing the key string changes what they
    // see, while renaming the accessor does not.
    put(row, "propeller_selected_percentile_transmission", value.propellerSelectedRouteTransmission());
    // Aperture counts run from probed to reachable to evaluated routes, followed by the chosen
    // aperture converted through vec.
    put(row, "propeller_aperture_probe_count", value.propellerApertureProbeCount());
    put(row, "propeller_reachable_aperture_count", value.propellerReachableApertureCount());
    put(row, "propeller_evaluated_route_count", value.propellerEvaluatedRouteCount());
    put(row, "propeller_selected_aperture", vec(value.propellerSelectedAperture()));
    // The obstruction blocks always go in with row.put under a key that adds "selected", matching
    // the selected aperture column above it.
    row.put("propeller_selected_obstruction_blocks", value.propellerObstructionBlocks());
    // Outside and open-sky flags are given for both source and listener.
    put(row, "propeller_source_outside", value.propellerSourceOutside());
    put(row, "propeller_listener_outside", value.propellerListenerOutside());
    put(row, "propeller_source_open_sky", value.propellerSourceOpenSky());
    put(row, "propeller_listener_open_sky", value.propellerListenerOpenSky());
    // The horizontal reach accessors are written under keys ending in _probes.
    put(row, "propeller_source_horizontal_reach_probes", value.propellerSourceHorizontalReach());
    put(row, "propeller_listener_horizontal_reach_probes", value.propellerListenerHorizontalReach());
    // The multipath group starts with the eligibility and selection reasons, the group id and the
    // search outcome.
    put(row, "multipath_eligibility_reason", value.multipathEligibilityReason());
    put(row, "multipath_selection_reason", value.multipathSelectionReason());
    put(row, "multipath_group_id", value.multipathGroupId());
    put(row, "multipath_search_outcome", value.multipathSearchOutcome());
    // Three reuse flags show whether the route cache, the geometry cache and a snapshot from
    // another group were reused.
    put(row, "multipath_route_cache_reused", value.multipathRouteCacheReused());
    put(row, "multipath_geometry_cache_hit", value.multipathGeometryCacheHit());
    put(row, "multipath_cross_group_snapshot_reuse", value.multipathCrossGroupSnapshotReuse());
    // The scene pose and topology versions and the relative pose signature are recorded with the
    // revalidation flag and the invalidation reason, so a cache decision can be traced to the
    // version that changed.
    put(row, "multipath_scene_pose_version", value.multipathScenePoseVersion());
    put(row, "multipath_scene_topology_version", value.multipathSceneTopologyVersion());
    put(row, "multipath_relative_pose_signature", value.multipathRelativePoseSignature());
    put(row, "multipath_relative_pose_revalidated", value.multipathRelativePoseRevalidated());
    put(row, "multipath_cache_invalidation_reason", value.multipathCacheInvalidationReason());
    // The physical inventory capture is used without a null check, so every snapshot must supply
    // one.
    SpraAcousticEvaluationCapture.MultipathPhysicalInventoryCapture inventory = value.multipathPhysicalInventory();
    put(row, "multipath_physical_inventory_entries", inventory.entryCount());
    put(row, "multipath_physical_inventory_requested", inventory.requested());
    put(row, "multipath_physical_inventory_hit", inventory.hit());
    put(row, "multipath_physical_collar_matched", inventory.localCollarMatched());
    put(row, "multipath_physical_collar_changed", inventory.localCollarChanged());
    put(row, "multipath_physical_targeted_validation_succeeded", inventory.targetedValidationSucceeded());
    put(row, "multipath_physical_targeted_validation_incomplete", inventory.targetedValidationIncomplete());
    // The column targeted_nodes holds the number of targeted nodes expanded.
    put(row, "multipath_physical_targeted_nodes", inventory.targetedNodesExpanded());
    put(row, "multipath_physical_broad_discovery_skipped", inventory.broadDiscoverySkipped());
    put(row, "multipath_physical_broad_discovery_reason", inventory.broadDiscoveryReason());
    put(row, "multipath_physical_final_route_authority", inventory.finalRouteAuthority());
    // The structural participating spaces are always written directly, unlike the scalar inventory
    // columns around them.
    row.put("multipath_physical_structural_spaces", inventory.structuralParticipatingSpaces());
    put(row, "multipath_physical_inventory_status", inventory.inventoryStatus());
    // The signed listener distance, listener side and side authority are grouped together before
    // the invalidation reason and the enclosure-fallback flag.
    put(row, "multipath_physical_signed_listener_distance", inventory.signedListenerDistance());
    put(row, "multipath_physical_listener_side", inventory.listenerSide());
    put(row, "multipath_physical_side_authority", inventory.sideAuthority());
    put(row, "multipath_physical_invalidation_reason", inventory.invalidationReason());
    put(row, "multipath_physical_generic_enclosure_fallback_used", inventory.genericEnclosureFallbackUsed());
    // putAll copies every entry of the helper's map into the row in its iteration order. A key
    // already present keeps its earlier position but takes the new value, so this call can
    // overwrite any inventory column written above.
    row.putAll(physicalInventoryMapForTests(inventory));
    // The first failure is expanded only when one was recorded; otherwise
    // physical_inventory_first_failure is absent.
    if (inventory.firstFailure() != null) {
      row.put("physical_inventory_first_failure", physicalInventoryFirstFailure(inventory.firstFailure()));
    }
    // Visited nodes, boundary seeds, and ranked, tested and formed candidates, with the cluster
    // count, describe the size of the multipath search.
    put(row, "multipath_visited_nodes", value.multipathVisitedNodes());
    put(row, "multipath_boundary_seed_count", value.multipathBoundarySeeds());
    put(row, "multipath_ranked_candidate_count", value.multipathRankedCandidates());
    put(row, "multipath_tested_candidate_count", value.multipathTestedCandidates());
    put(row, "multipath_candidate_count", value.multipathCandidateCount());
    put(row, "multipath_cluster_count", value.multipathClusterCount());
    // Three nanosecond timings split search time, listener geometry and dynamic qualification.
    put(row, "multipath_search_nanos", value.multipathSearchNanos());
    put(row, "multipath_listener_geometry_nanos", value.multipathListenerGeometryNanos());
    put(row, "multipath_dynamic_qualification_nanos", value.multipathDynamicQualificationNanos());
    // Each of these lines calls value.multipathStructural() again, so the accessor must not return
    // null. The columns pair cache hits with builds for structural primitives, block topology and
    // local faces.
    put(row, "multipath_structural_primitive_reuse", value.multipathStructural().structuralPrimitiveReuse());
    put(row, "multipath_cross_group_structural_reuse", value.multipathStructural().crossGroupStructuralReuse());
    put(row, "multipath_structural_primitive_hits", value.multipathStructural().structuralPrimitiveHits());
    put(row, "multipath_structural_primitive_builds", value.multipathStructural().structuralPrimitiveBuilds());
    put(row, "multipath_block_topology_hits", value.multipathStructural().blockTopologyHits());
    put(row, "multipath_block_topology_builds", value.multipathStructural().blockTopologyBuilds());
    put(row, "multipath_local_face_hits", value.multipathStructural().localFaceHits());
    put(row, "multipath_local_face_builds", value.multipathStructural().localFaceBuilds());
    // Avoided lookups, anchor resolutions, endpoint solves and qualification calls count the work
    // done, and the two timings below give its cost in nanoseconds.
    put(row, "multipath_avoided_topology_lookups", value.multipathStructural().avoidedTopologyLookups());
    put(row, "multipath_anchor_resolutions", value.multipathStructural().anchorResolutions());
    put(row, "multipath_endpoint_solves", value.multipathStructural().endpointSolves());
    put(row, "multipath_qualification_calls", value.multipathStructural().qualificationCalls());
    put(row, "multipath_structural_build_nanos", value.multipathStructural().structuralBuildNanos());
    put(row, "multipath_endpoint_solve_nanos", value.multipathStructural().endpointSolveNanos());
    // Three separate budget flags show which limit stopped the search: nodes, candidates or path
    // states.
    put(row, "multipath_node_budget_exhausted", value.multipathNodeBudgetExhausted());
    put(row, "multipath_candidate_budget_exhausted", value.multipathCandidateBudgetExhausted());
    put(row, "multipath_path_state_budget_exhausted", value.multipathPathStateBudgetExhausted());
    // The rejection counters split rejected candidates by reason. The visibility counter is
    // written under a key with "source_visibility" in its name.
    put(row, "multipath_rejected_topology", value.multipathRejectedTopology());
    put(row, "multipath_rejected_unbounded_portal", value.multipathRejectedUnboundedPortal());
    put(row, "multipath_rejected_source_visibility", value.multipathRejectedVisibility());
    put(row, "multipath_rejected_ownership", value.multipathRejectedOwnership());
    put(row, "multipath_rejected_edge_authorization", value.multipathRejectedEdgeAuthorization());
    put(row, "multipath_rejected_edge_outdoor_evidence", value.multipathRejectedEdgeOutdoorEvidence());
    put(row, "multipath_rejected_edge_missing_blocker", value.multipathRejectedEdgeMissingBlocker());
    put(row, "multipath_rejected_blocker_validation", value.multipathRejectedBlockerValidation());
    put(row, "multipath_rejected_selection", value.multipathRejectedSelection());
    // The three portal relevance rejections break down why a portal was judged not relevant.
    put(row, "multipath_rejected_portal_relevance_unrelated", value.multipathRejectedPortalRelevanceUnrelated());
    put(row, "multipath_rejected_portal_relevance_listener_open", value.multipathRejectedPortalRelevanceListenerOpen());
    put(row, "multipath_rejected_portal_relevance_enclosure_unknown",
            value.multipathRejectedPortalRelevanceEnclosureUnknown());
    // Listener ingress collapse, the participating spaces list and the pose-sensitive flag follow
    // the rejection counters.
    put(row, "multipath_listener_ingress_collapsed", value.multipathListenerIngressCollapsed());
    row.put("multipath_participating_spaces", value.multipathParticipatingSpaces());
    put(row, "multipath_pose_sensitive", value.multipathPoseSensitive());
    // Topology cache hits and misses close the per-evaluation search columns.
    put(row, "multipath_topology_cache_hits", value.multipathTopologyCacheHits());
    put(row, "multipath_topology_cache_misses", value.multipathTopologyCacheMisses());
    // The portal diagnostics snapshot and its counters are fetched once and used for every portal
    // column below. Neither is null-checked, so both must exist.
    MultipathPortalDiagnostics.Snapshot portalDiagnostics = value.multipathPortalDiagnostics();
    MultipathPortalDiagnostics.Counters portalCounters = portalDiagnostics.counters();
    // The finite portal authority map is added only when the diagnostics carry a finite authority;
    // otherwise the finite_portal_authority key is absent.
    if (portalDiagnostics.finiteAuthority() != null) {
      MultipathPortalDiagnostics.FiniteAuthority finite = portalDiagnostics.finiteAuthority();
      // The work snapshot is used without a check, but its region can be null, and each use of
      // region below tests for that.
      FinitePortalRuntime.WorkSnapshot work = finite.work();
      FinitePortalRuntime.RegionWork region = work.region();
      // With no region, both retained_physical_states and publication become an empty Map.of()
      // rather than null, so both keys stay present. published_listener_region_nodes and
      // current_listener_region_nodes both hold listenerRegionNodes, so the two keys carry the
      // same value. budget_owner is the fixed string shared_client_tick. Each mouth becomes its
      // own nested map, collected by toList into an unmodifiable list. The publication block turns
      // the region cell into a position with Vec3.atLowerCornerOf, which gives its minimum corner.
      row.put("finite_portal_authority", map(
              "retained_physical_states", region == null ? Map.of() : region.retainedPhysicalStates(),
              "physical_states", finite.physicalStates(),
              "published_collar_lookups", finite.localLookups(), "published_listener_region_nodes", finite.listenerRegionNodes(),
              "listener_complete", finite.listenerComplete(), "current_listener_region_nodes", finite.listenerRegionNodes(),
              "current_listener_anchor", vec(finite.currentListenerAnchor()), "current_relation_origin", finite.relationOrigin(),
              "current_relation_reused", finite.relationReused(), "first_rejection", finite.firstRejection(),
              "source_coupling", finite.sourceCoupling(), "eligible_contributions", finite.eligibleContributions(),
              "selected_contributions", finite.selectedContributions(), "mouths", finite.mouths().stream().map(mouth -> map(
                      "physical_id", mouth.physicalId(), "lineage_id", mouth.lineageId(), "physical_state", mouth.validationState(),
                      "area", mouth.area(), "local_anchor", vec(mouth.localAnchor()), "exact_faces", mouth.exactFaces(),
                      "collar_references", mouth.collarReferences(),
                      "local_normal", vec(mouth.localNormal()), "structural_reason", mouth.structuralReason(),
                      "collision_witnesses", mouth.collisionWitnesses(), "listener_relation", mouth.listenerRelation(),
                      "mouth_exterior_state", mouth.mouthExteriorState(), "mouth_exterior_reason", mouth.exteriorReason(),
                      "qualification_reason", mouth.qualificationReason())).toList(),
              "work", map("budget_owner", "shared_client_tick", "owner_tick_nanos", work.ownerTickNanos(),
                      "measured_tick", work.measuredTick(),
                      "measured_nanos", work.measuredNanos(),
                      "single_operation_overshoot_nanos", work.singleOperationOvershootNanos(), "operations", work.operations(),
                      "maximum_operation_nanos", work.accounting().maximumOperationNanos(),
                      "maximum_operation_kind",
                      work.accounting().maximumOperationKind(), "whole_tick_overrun_nanos",
                      work.accounting().wholeTickOverrunNanos(),
                      "owner_budget_nanos", work.accounting().ownerBudgetNanos(),
                      "maintenance_nanos", work.accounting().maintenanceNanos(), "unsuccessful_dispatch_nanos", work.accounting().unsuccessfulDispatchNanos(),
                      "publication_nanos", work.accounting().publicationNanos(),
                      "diagnostics_nanos", work.accounting().diagnosticsNanos(), "source_operations", work.accounting().sourceOperations(),
                      "receiver_operations",
                      work.accounting().receiverOperations(), "structural_completions", work.accounting().structuralCompletions(),
                      "materialization_items", work.accounting().materializationItems(),
                      "maximum_materialization_items",
                      work.accounting().maximumMaterializationItems(), "receiver_ready_builds",
                      work.accounting().receiverBatch().builds(), "receiver_ready_slot_visits",
                      work.accounting().receiverBatch().slotVisits(), "receiver_ready_build_nanos",
                      work.accounting().receiverBatch().buildNanos(), "receiver_entry_visits",
                      work.accounting().receiverBatch().entryVisits(), "receiver_stale_entries",
                      work.accounting().receiverBatch().staleEntries(), "receiver_completions",
                      work.accounting().receiverBatch().completions(), "receiver_queue_age_ticks",
                      work.accounting().receiverBatch().maximumQueueAgeTicks(), "receiver_service_age_ticks",
                      work.accounting().receiverBatch().maximumServiceAgeTicks(), "receiver_service_wasted_rays",
                      work.accounting().receiverBatch().wastedRays(), "receiver_service_wasted_nanos",
                      work.accounting().receiverBatch().wastedNanos(), "active_regions", work.activeRegions(),
                      "first_invalidated_key_field", work.firstInvalidation(), "progress_nodes", work.progressNodes(),
                      "oldest_job_nanos", work.oldestJobNanos(), "physical_acquisitions_total", work.physicalAcquisitions(),
                      "physical_resizes_total", work.physicalResizes(), "physical_closures_total", work.physicalClosures()),
              "publication", region == null ? Map.of() : map(
                      "host", region.host(), "region", vec(Vec3.atLowerCornerOf(region.cell())),
                      "job_generation", region.jobGeneration(),
                      "publication_generation", region.publicationGeneration(),
                      "structural_seed_local", vec(region.structuralSeedLocal()),
                      "current_listener_local", vec(region.currentListenerLocal()),
                      "retained_publication_selected", region.retainedPublicationSelected(), "phase", region.phase(),
                      "useful_nodes", region.usefulNodes(),
                      "collar_tiles", region.collarTiles(), "restart_count", region.restartCount(),
                      "restart_reason", region.restartReason(),
                      "canceled_snapshot_builds", region.canceledSnapshotBuilds(), "discarded_snapshot_items", region.discardedSnapshotItems(),
                      "owner_scene", region.ownerScene(),
                      "owner_reason", region.ownerReason(), "owner_tick", region.ownerTick(), "published_nanos", region.publishedNanos(),
                      "captured_nanos", region.capturedNanos())));
    }
    // From here the columns read the counters fetched above and are always written, whether or not
    // the finite authority block ran.
    row.put("multipath_portal_hypotheses_formed", portalCounters.hypothesesFormed());
    row.put("multipath_portal_hypotheses_accepted", portalCounters.hypothesesAccepted());
    row.put("multipath_portal_hypotheses_rejected", portalCounters.hypothesesRejected());
    // Classifier stages and attachment failures are keyed per kind, and both pass through
    // lowercaseEnumMap before storage.
    row.put("multipath_portal_classifier_stages", lowercaseEnumMap(portalCounters.classifierStages()));
    row.put("multipath_portals_ranked", portalCounters.portalsRanked());
    row.put("multipath_portals_scheduled", portalCounters.portalsScheduled());
    row.put("multipath_attachment_failures", lowercaseEnumMap(portalCounters.attachmentFailures()));
    // One-bend attempts and successes sit next to the ray and sampler call counts that paid for
    // them.
    row.put("multipath_one_bend_attempts", portalCounters.oneBendAttempts());
    row.put("multipath_one_bend_successes", portalCounters.oneBendSuccesses());
    row.put("multipath_attachment_ray_calls", portalCounters.attachmentRayCalls());
    row.put("multipath_source_side_sampler_calls", portalCounters.sourceSideSamplerCalls());
    // The canonical aperture counters count groups formed, raw variants collapsed into them,
    // ambiguous groups and legacy ownership fallbacks.
    row.put("multipath_canonical_aperture_groups", portalCounters.canonicalApertureGroups());
    row.put("multipath_canonical_raw_variants_collapsed", portalCounters.canonicalRawVariantsCollapsed());
    row.put("multipath_canonical_ambiguous_groups", portalCounters.canonicalAmbiguousGroups());
    row.put("multipath_legacy_ownership_fallbacks", portalCounters.legacyOwnershipFallbacks());
    // Suppressed legacy duplicates and avoided proof attempts both count work saved by canonical
    // grouping.
    row.put("multipath_canonical_claimed_legacy_duplicates_suppressed",
            portalCounters.canonicalClaimedLegacyDuplicatesSuppressed());
    row.put("multipath_canonical_proof_attempts_avoided", portalCounters.canonicalProofAttemptsAvoided());
    // The physical solver counters run from solve requests and cache reuses through corridor and
    // cut sizes to the failure counts for frontier rejections, budget exhaustion, ambiguity and
    // pass4 fallbacks.
    row.put("multipath_physical_solve_requests", portalCounters.physicalSolveRequests());
    row.put("multipath_physical_structural_cache_reuses", portalCounters.physicalStructuralCacheReuses());
    row.put("multipath_physical_corridor_nodes", portalCounters.physicalCorridorNodes());
    row.put("multipath_physical_corridor_transitions", portalCounters.physicalCorridorTransitions());
    row.put("multipath_physical_candidate_cut_transitions", portalCounters.physicalCandidateCutTransitions());
    row.put("multipath_physical_cut_capacity", portalCounters.physicalCutCapacity());
    row.put("multipath_physical_cut_component_count", portalCounters.physicalCutComponentCount());
    row.put("multipath_physical_faces_retained", portalCounters.physicalFacesRetained());
    row.put("multipath_physical_frontier_rejections", portalCounters.physicalFrontierRejections());
    row.put("multipath_physical_solver_budget_exhaustions", portalCounters.physicalSolverBudgetExhaustions());
    row.put("multipath_physical_ambiguities", portalCounters.physicalAmbiguities());
    row.put("multipath_physical_pass4_fallbacks", portalCounters.physicalPass4Fallbacks());
    // Each recorded physical solve is expanded by physicalSolve, in the order the diagnostics list
    // gives.
    row.put("multipath_physical_solves", portalDiagnostics.physicalSolves().stream()
            .map(SpraFlightRecorderSession::physicalSolve).toList());
    // The constrained projection count is read from a static method on MultipathAudioRenderer when
    // the row is built, not from the snapshot.
    row.put("multipath_constrained_presentation_projections",
            MultipathAudioRenderer.constrainedPresentationProjections());
    // The lineage counters are static engine-wide values read when the row is built; their keys
    // end in _total so they are not mistaken for per-evaluation counts.
    MultipathEngine.CanonicalLineageCounters lineageCounters = MultipathEngine.canonicalLineageCounters();
    row.put("multipath_canonical_lineages_new_total", lineageCounters.newLineages());
    row.put("multipath_canonical_lineages_reused_total", lineageCounters.lineageReuses());
    row.put("multipath_canonical_lineage_ambiguities_total", lineageCounters.lineageAmbiguities());
    // The physical lineage counters are likewise read from MultipathEngine at build time, and
    // cover inventory reuse, resizes, revalidations, closures, endpoint exits, hard losses and
    // legacy suppressions.
    MultipathEngine.PhysicalLineageCounters physicalCounters =
            MultipathEngine.physicalLineageCounters();
    row.put("physical_inventory_valid_reuses_total", physicalCounters.validInventoryReuses());
    row.put("physical_inventory_confirmed_resizes_total", physicalCounters.confirmedResizes());
    row.put("physical_inventory_incomplete_revalidations_total", physicalCounters.incompleteRevalidations());
    row.put("physical_inventory_confirmed_closures_total", physicalCounters.confirmedClosures());
    row.put("physical_inventory_confirmed_endpoint_exits_total", physicalCounters.confirmedEndpointExits());
    row.put("physical_inventory_hard_lifecycle_losses_total", physicalCounters.hardLifecycleLosses());
    row.put("legacy_active_lineage_suppressions_total", physicalCounters.legacyActiveSuppressions());
    row.put("legacy_closed_lineage_suppressions_total", physicalCounters.legacyClosedSuppressions());
    // The budget exhaustion counters separate attachment budget, boundary work budget and boundary
    // deadline.
    row.put("multipath_attachment_budget_exhaustions", portalCounters.attachmentBudgetExhaustions());
    row.put("multipath_boundary_work_budget_exhaustions", portalCounters.boundaryWorkBudgetExhaustions());
    row.put("multipath_boundary_deadline_exhaustions", portalCounters.boundaryDeadlineExhaustions());
    // A null reason stays null. Otherwise it is lowercased with Locale.ROOT, which gives the same
    // result on every system locale.
    put(row, "multipath_boundary_first_exhaustion_reason", portalCounters.boundaryFirstExhaustionReason() == null
            ? null : portalCounters.boundaryFirstExhaustionReason().toLowerCase(Locale.ROOT));
    // The used amount and the limit of the first exhaustion are always written, even when the
    // reason above is null.
    row.put("multipath_boundary_first_exhaustion_used", portalCounters.boundaryFirstExhaustionUsed());
    row.put("multipath_boundary_first_exhaustion_limit", portalCounters.boundaryFirstExhaustionLimit());
    // The boundary counters follow requests from materialization and start, through skips by pair
    // or qualification limit, to completed candidates and the checks done on them.
    row.put("multipath_boundary_pair_materializations", portalCounters.boundaryPairMaterializations());
    row.put("multipath_boundary_requests_started", portalCounters.boundaryRequestsStarted());
    row.put("multipath_boundary_requests_skipped_by_pair_limit",
            portalCounters.boundaryRequestsSkippedByPairLimit());
    row.put("multipath_boundary_requests_skipped_by_qualification_limit",
            portalCounters.boundaryRequestsSkippedByQualificationLimit());
    row.put("multipath_boundary_candidates_completed", portalCounters.boundaryCandidatesCompleted());
    row.put("multipath_boundary_raw_features_ranked", portalCounters.boundaryRawFeaturesRanked());
    row.put("multipath_boundary_exact_bend_evaluations", portalCounters.boundaryExactBendEvaluations());
    row.put("multipath_boundary_occupancy_tests", portalCounters.boundaryOccupancyTests());
    row.put("multipath_boundary_segment_validations", portalCounters.boundarySegmentValidations());
    // Each boundary request record becomes one map keyed by portal id, scheduling rank and emitter
    // sample, carrying its own started, skipped and completed counts.
    row.put("multipath_boundary_request_distribution", portalDiagnostics.boundaryRequests().stream()
            .map(work -> map("portal_id", work.portalId(),
                    "portal_scheduling_rank", work.portalSchedulingRank(),
                    "emitter_sample_index", work.emitterSampleIndex(),
                    "requests_started", work.requestsStarted(),
                    "requests_skipped_by_pair_limit", work.requestsSkippedByPairLimit(),
                    "requests_skipped_by_qualification_limit", work.requestsSkippedByQualificationLimit(),
                    "candidates_completed", work.candidatesCompleted()))
            .toList());
    // Pairs whose boundary work was not tested are reported apart from pairs the attachment budget
    // left untested, which appear a few lines below.
    row.put("multipath_emitter_portal_pairs_boundary_work_not_tested",
            portalCounters.emitterPortalPairsBoundaryWorkNotTested());
    // Budget admission and initial attempts count portals, while emitter_portal_pairs counts
    // emitter and portal pairs.
    row.put("multipath_portals_budget_admitted", portalCounters.portalsBudgetAdmitted());
    row.put("multipath_portals_initial_attempted", portalCounters.portalsInitialAttempted());
    row.put("multipath_emitter_portal_pairs", portalCounters.emitterPortalPairs());
    row.put("multipath_emitter_portal_pairs_budget_not_tested",
            portalCounters.emitterPortalPairsBudgetNotTested());
    // The obstruction traversal columns give counts, truncations, components visited and maximum
    // queue size, together with the radius and component limit they ran under.
    row.put("multipath_max_bend_attempts_per_pair", portalCounters.maxBendAttemptsPerPair());
    row.put("multipath_obstruction_traversals", portalCounters.obstructionTraversals());
    row.put("multipath_obstruction_traversal_truncations", portalCounters.obstructionTraversalTruncations());
    row.put("multipath_obstruction_components_visited", portalCounters.obstructionComponentsVisited());
    row.put("multipath_obstruction_max_visited", portalCounters.obstructionMaxVisited());
    row.put("multipath_obstruction_traversal_radius", portalCounters.obstructionTraversalRadius());
    row.put("multipath_obstruction_traversal_component_limit",
            portalCounters.obstructionTraversalComponentLimit());
    row.put("multipath_obstruction_max_queued", portalCounters.obstructionMaxQueued());
    row.put("multipath_obstruction_queued_at_truncation", portalCounters.obstructionQueuedAtTruncation());
    // The retained, estimated-byte and omitted record counts sit beside the record and byte caps,
    // so a reader can tell when the portal detail lists below were cut.
    row.put("multipath_portal_detail_retained_records", portalDiagnostics.retainedRecordCount());
    row.put("multipath_portal_detail_estimated_bytes", portalDiagnostics.estimatedDetailBytes());
    row.put("multipath_portal_detail_omitted_records", portalDiagnostics.omittedDetailRecords());
    row.put("multipath_portal_detail_record_cap", portalDiagnostics.recordCountCap());
    row.put("multipath_portal_detail_byte_cap", portalDiagnostics.byteCap());
    // Each portal hypothesis becomes a map holding its plane bounds, support masks and classifier
    // stage. stage() must be non-null, since its name is lowercased directly.
    row.put("multipath_portal_hypotheses", portalDiagnostics.hypotheses().stream()
            .map(hypothesis -> map("hypothesis_id", hypothesis.hypothesisId(),
                    "acoustic_space_id", hypothesis.acousticSpaceId(),
                    "plane_axis", hypothesis.planeAxis(), "plane_coordinate", hypothesis.planeCoordinate(),
                    "min_u", hypothesis.minU(), "max_u", hypothesis.maxU(), "min_v", hypothesis.minV(), "max_v", hypothesis.maxV(),
                    "area", hypothesis.area(), "patch_count", hypothesis.patchCount(),
                    "participating_spaces", hypothesis.participatingSpaces(),
                    "support_mask", hypothesis.supportMask(), "supported_side_count", hypothesis.supportedSideCount(),
                    "relieved_support_mask", hypothesis.relievedSupportMask(), "relieved_supported_side_count", hypothesis.relievedSupportedSideCount(), "four_sided", hypothesis.fourSided(),
                    "semi_bounded", hypothesis.semiBounded(),
                    "observed_parallel_planes", hypothesis.observedParallelPlanes(),
                    "fallback_passage_sampled", hypothesis.fallbackPassageSampled(),
                    "neighboring_area", hypothesis.neighboringArea(),
                    "locally_constricted", hypothesis.locallyConstricted(),
                    "node_evidence_incomplete", hypothesis.nodeEvidenceIncomplete(), "classifier_stage",
                    hypothesis.stage().name().toLowerCase(Locale.ROOT)))
            .toList());
    // Each portal becomes a map carrying geometry, scheduling, listener path throats, ownership,
    // relevance, enclosure state, proof results and canonical ids. Local and world positions go
    // through vec.
    row.put("multipath_portals", portalDiagnostics.portals().stream()
            .map(portal -> map("portal_id", portal.portalId(), "acoustic_space_id", portal.acousticSpaceId(), "plane_axis", portal.planeAxis(),
                    "plane_coordinate", portal.planeCoordinate(), "local_position", vec(portal.localPosition()),
                    "world_position", vec(portal.worldPosition()),
                    "min_u", portal.minU(), "max_u", portal.maxU(), "min_v", portal.minV(), "max_v", portal.maxV(), "area", portal.area(),
                    "patch_count", portal.patchCount(), "scheduling_rank", portal.schedulingRank(), "scheduled", portal.scheduled(),
                    "attachment_budget_admitted", portal.attachmentBudgetAdmitted(),
                    "initial_attempt_received", portal.initialAttemptReceived(),
                    "budget_not_tested_pairs", portal.budgetNotTestedPairs(), "listener_path_throat_ids", portal.listenerPathThroatIds(),
                    "listener_path_throat_areas", portal.listenerPathThroatAreas(),
                    "bottleneck_area", portal.bottleneckArea(), "listener_arrival_id", portal.listenerArrivalId(),
                    "listener_arrival_position", vec(portal.listenerArrivalPosition()),
                    "candidate_formed", portal.candidateFormed(),
                    "owned_fraction", portal.ownedFraction(), "selected", portal.selected(),
                    "boundary_spaces", portal.boundarySpaces(), "participating_spaces", portal.participatingSpaces(),
                    "ownership", portal.ownership(), "relevance_reason", portal.relevanceReason(),
                    "relevance_eligible", portal.relevanceEligible(),
                    "listener_enclosure_authoritative", portal.listenerEnclosureAuthoritative(),
                    "listener_enclosure_authorized", portal.listenerEnclosureAuthorized(),
                    "listener_enclosure_confidence", portal.listenerEnclosureConfidence(),
                    "proof_authorized", portal.proofAuthorized(), "proof_depth", portal.proofDepth(),
                    "proof_cache_hit", portal.proofCacheHit(),
                    "canonical_route_id", portal.canonicalRouteId(),
                    "canonical_aperture_id", portal.canonicalApertureId(),
                    "structural_aperture_id", portal.structuralApertureId(),
                    "canonical_grouping_reason", portal.canonicalGroupingReason()))
            .toList());
    // attachmentKind must be non-null, since its name is lowercased directly, while a null
    // failureMode gives a null failure_mode. Each attempt records both legs of a bend and its
    // transmissions.
    row.put("multipath_attachment_attempts", portalDiagnostics.attachments().stream()
            .map(attachment -> map("portal_id", attachment.portalId(),
                    "scheduling_rank", attachment.schedulingRank(), "emitter_sample_index", attachment.emitterSampleIndex(),
                    "emitter_position", vec(attachment.emitterPosition()), "emitter_weight", attachment.emitterWeight(),
                    "portal_target", vec(attachment.portalTarget()), "attachment_kind", attachment.attachmentKind().name().toLowerCase(Locale.ROOT),
                    "failure_mode", attachment.failureMode() == null ? null : attachment.failureMode().name().toLowerCase(Locale.ROOT),
                    "blocker_id", attachment.blockerId(), "blocker_feature_id", attachment.blockerFeatureId(),
                    "edge_position", vec(attachment.edgePosition()),
                    "emitter_to_edge_length", attachment.emitterToEdgeLength(), "edge_to_target_length", attachment.edgeToTargetLength(),
                    "bend_angle_radians", attachment.bendAngleRadians(), "first_leg_transmission", attachment.firstLegTransmission(),
                    "second_leg_transmission", attachment.secondLegTransmission(),
                    "bend_response", attachment.bendResponse(), "direct_transmission", attachment.directTransmission(),
                    "routed_transmission", attachment.routedTransmission(), "material_crossings", attachment.materialCrossings(),
                    "materials", attachment.materialIds(), "recoverable_ownership", attachment.recoverableOwnership(),
                    "attachment_ray_calls", attachment.attachmentRayCalls(), "recovered", attachment.recovered(),
                    "selected", attachment.selected()))
            .toList());
    // Each direct blocker becomes a small map of id, material, retained weight and weighted loss.
    row.put("multipath_direct_blockers", value.multipathDirectBlockers().stream()
            .map(blocker -> map("blocker_id", blocker.blockerId(),
                    "material_id", blocker.materialId(), "retained_weight", blocker.retainedWeight(),
                    "weighted_loss", blocker.weightedLoss()))
            .toList());
    // Each route becomes a map of its geometry, gains, cutoffs, score and portal proof fields. The
    // listener audible image and the canonical aperture are expanded by their own helpers.
    row.put("multipath_routes", value.multipathRoutes().stream()
            .map(route -> map(
                    "route_id", route.routeId(), "route_class", route.routeClass(),
                    "arrival_position", vec(route.arrivalPosition()), "local_position", vec(route.localPosition()),
                    "arrival_direction", vec(route.arrivalDirection()), "local_normal", vec(route.localNormal()),
                    "acoustic_space_id", route.acousticSpaceId(), "geometry_id", route.geometryId(), "blocker_id", route.blockerId(),
                    "participating_spaces", route.participatingSpaces(),
                    "pose_sensitive", route.poseSensitive(), "owned_fraction", route.ownedFraction(),
                    "route_length", route.routeLength(), "excess_length", route.excessLength(),
                    "opening_area", route.openingArea(), "bottleneck_area", route.bottleneckArea(),
                    "visible_fraction", route.visibleFraction(), "bend_count", route.bendCount(), "bend_angle_radians", route.bendAngleRadians(),
                    "raw_gain", route.rawGain(), "normalized_gain", route.normalizedGain(),
                    "dry_transport_amplitude", route.dryTransportAmplitude(), "allocated_energy", route.allocatedEnergy(),
                    "cutoff", route.cutoff(), "final_transport_bounded_cutoff", route.finalCutoff(),
                    "score", route.score(), "material_crossings", route.materialCrossings(), "materials", route.materials(),
                    "portal_proof_authorized", route.portalProofAuthorized(), "portal_proof_depth", route.portalProofDepth(),
                    "portal_proof_confidence", route.portalProofConfidence(), "portal_proof_domain", route.portalProofDomain(),
                    "portal_proof_cache_hit", route.portalProofCacheHit(),
                    "portal_proof_logical_rays", route.portalProofLogicalRays(),
                    "portal_proof_physical_legs", route.portalProofPhysicalLegs(),
                    "portal_proof_authority_failures", route.portalProofAuthorityFailures(),
                    "portal_proof_reason", route.portalProofReason(),
                    "portal_proof_elapsed_nanos", route.portalProofElapsedNanos(),
                    "listener_image", listenerAudibleImage(route.listenerAudibleImage()),
                    "canonical_aperture", canonicalAperture(route.canonicalAperture())))
            .toList());
    // The probation capture is used without a null check, so every snapshot must supply one.
    SpraAcousticEvaluationCapture.MultipathRouteProbationCapture probation = value.multipathRouteProbation();
    // route_probation nests the full probation state, including the previous, observed and
    // effective selected route ids and the renderer action.
    row.put("route_probation", map(
            "supported", probation.supported(), "availability", probation.availability(),
            "outcome", probation.outcome(), "reason", probation.reason(), "age_millis", probation.ageMillis(),
            "completed_miss_count", probation.completedMissCount(), "maximum_age_millis", probation.maximumAgeMillis(),
            "held_lineage_ids", probation.heldLineageIds(), "hold_consumed", probation.holdConsumed(),
            "release_reason", probation.releaseReason(),
            "previous_selected_route_ids", probation.previousSelectedRouteIds(),
            "observed_current_selected_route_ids", probation.observedCurrentSelectedRouteIds(),
            "effective_selected_route_ids", probation.effectiveSelectedRouteIds(),
            "current_selection_empty", probation.currentSelectionEmpty(),
            "effective_selection_empty", probation.effectiveSelectionEmpty(),
            "held_previous_routes", probation.heldPreviousRoutes(),
            "observed_search_outcome", probation.observedSearchOutcome(),
            "observed_search_reason", probation.observedSearchReason(),
            "transport_probation_reused", probation.transportProbationReused(),
            "transport_reuse_reason", probation.transportReuseReason(),
            "transport_presentation_epoch", probation.transportPresentationEpoch(),
            "expected_renderer_action", probation.expectedRendererAction()));
    // Six probation fields are repeated as flat columns, with _millis renamed to _ms. For example,
    // ageMillis appears both as route_probation.age_millis and as probation_age_ms.
    row.put("probation_held_lineage_ids", probation.heldLineageIds());
    put(row, "probation_completed_miss_count", probation.completedMissCount());
    put(row, "probation_age_ms", probation.ageMillis());
    put(row, "probation_maximum_age_ms", probation.maximumAgeMillis());
    put(row, "probation_hold_consumed", probation.holdConsumed());
    put(row, "probation_release_reason", probation.releaseReason());
    // The energy cap comes before the direct, auxiliary and combined energies it limits.
    put(row, "multipath_energy_cap", value.multipathEnergyCap());
    put(row, "multipath_direct_energy", value.multipathDirectEnergy());
    put(row, "multipath_auxiliary_energy", value.multipathAuxiliaryEnergy());
    put(row, "multipath_combined_energy", value.multipathCombinedEnergy());
    // The recovery columns give blocked and target gain and cutoff, effective exposure, and power
    // at each stage: blocked, target, recoverable, direct, portal and final.
    put(row, "recovery_mode", value.recoveryMode());
    put(row, "recovery_blocked_gain", value.recoveryBlockedGain());
    put(row, "recovery_blocked_cutoff", value.recoveryBlockedCutoff());
    put(row, "recovery_target_gain", value.recoveryTargetGain());
    put(row, "recovery_target_cutoff", value.recoveryTargetCutoff());
    put(row, "recovery_effective_exposure", value.recoveryEffectiveExposure());
    put(row, "recovery_blocked_power", value.recoveryBlockedPower());
    put(row, "recovery_target_power", value.recoveryTargetPower());
    put(row, "recovery_recoverable_power", value.recoveryRecoverablePower());
    put(row, "recovery_direct_power", value.recoveryDirectPower());
    put(row, "recovery_portal_power", value.recoveryPortalPower());
    put(row, "recovery_final_direct_power", value.recoveryFinalDirectPower());
    put(row, "recovery_final_combined_power", value.recoveryFinalCombinedPower());
    // The clamp flag and the invariant flag summarize the recovery power figures above.
    put(row, "recovery_cap_clamped", value.recoveryCapClamped());
    put(row, "recovery_invariant_passed", value.recoveryInvariantPassed());
    // Route powers are sorted by routeId in natural order and cut to the first four. For example,
    // ids 7, 2, 9, 4 and 1 keep 1, 2, 4 and 7. Each kept route also gets its physical lineage from
    // recoveryPhysicalLineage.
    row.put("recovery_route_powers", value.recoveryRoutePowers().stream()
            .sorted(Comparator.comparing(SpraAcousticEvaluationCapture.RecoveryRouteCapture::routeId))
            .limit(4)
            .map(route -> map("route_id", route.routeId(),
                    "physical_lineage_id", recoveryPhysicalLineage(value, route.routeId()),
                    "broadband_power", route.power(),
                    "gain", route.gain(), "cutoff", route.cutoff(), "low_frequency_gain", route.lowFrequencyGain(),
                    "low_band_power_proxy", route.lowBandPowerProxy(),
                    "high_band_power_proxy", route.highBandPowerProxy(),
                    "cue_demand", route.cueDemand(), "split_weight", route.splitWeight(),
                    "physical_portal_role", route.physicalPortalRole(),
                    "retained_funding", route.retainedFunding()))
            .toList());
    // Receiver voicing uses the same routeId sort but keeps only the first two, so ids 5, 3 and 8
    // keep 3 and 5.
    row.put("portal_receiver_voicing", value.receiverVoicing().stream()
            .sorted(Comparator.comparing(SpraAcousticEvaluationCapture.ReceiverVoicingCapture::routeId))
            .limit(2)
            .map(receiver -> map(
                    "route_id", receiver.routeId(), "available", receiver.available(), "reason", receiver.reason(),
                    "age_ticks", receiver.ageTicks(), "receiver_host", receiver.receiverHost(), "patch_key", receiver.patchKey(),
                    "local_receiver", vec(receiver.localReceiver()), "world_receiver", vec(receiver.worldReceiver()),
                    "aperture_hf", receiver.apertureHf(), "receiver_hf", receiver.receiverHf(), "final_hf", receiver.finalHf(),
                    "fallback", receiver.fallback(), "fallback_reason", receiver.fallbackReason(),
                    "last_job_disposition", receiver.lastJobDisposition(), "last_job_reason", receiver.lastJobReason(),
                    "original_seed_age_ticks", receiver.originalSeedAgeTicks(), "completed_samples", receiver.completedSamples(),
                    "total_samples", receiver.totalSamples(), "exposure_directions", receiver.exposureDirections(),
                    "charged_ray_casts", receiver.chargedRayCasts(), "charged_nanos", receiver.chargedNanos(),
                    "center_occlusion", receiver.centerOcclusion(), "effective_occlusion", receiver.effectiveOcclusion(),
                    "weighted_transmission", receiver.weightedTransmission(), "open_samples", receiver.openSamples(),
                    "solid_blocked_samples", receiver.solidBlockedSamples(),
                    "exposure_raw", receiver.exposureRaw(), "exposure_smoothed", receiver.exposureSmoothed(),
                    "enclosure_confidence", receiver.enclosureConfidence(), "effective_shelter", receiver.effectiveShelter(),
                    "produced_tick", receiver.producedTick(), "demand_tick", receiver.demandTick(),
                    "requested_local_receiver", vec(receiver.requestedLocalReceiver()),
                    "receiver_target_gain", receiver.receiverGain(), "raw_rpm", receiver.rawRpm(),
                    "effective_rpm_influence", receiver.effectiveRpmInfluence()))
            .toList());
    // The perceptual ownership columns are added only when ownership evidence exists; a null
    // leaves every one of these keys out of the row.
    PropellerExposureRecovery.PerceptualOwnershipEvidence ownership = value.perceptualOwnership();
    if (ownership != null) {
      put(row, "perceptual_policy_applied", ownership.perceptualPolicyApplied());
      put(row, "perceptual_policy_reason", ownership.reason());
      put(row, "requested_portal_share", ownership.requestedPortalShare());
      put(row, "effective_direct_minimum_share", ownership.effectiveDirectMinimumShare());
      // These three columns come from the policy object nested in the evidence, not from the
      // evidence itself.
      put(row, "portal_maximum_share", ownership.policy().portalMaximumPowerShare());
      put(row, "portal_low_frequency_gain", ownership.policy().portalLowFrequencyGain());
      put(row, "monitor_input_valid", ownership.policy().monitorModeInputValid());
      // The steady-state direct share is recorded beside the current direct and portal shares.
      put(row, "steady_state_direct_power_share", ownership.steadyStateDirectPowerShare());
      put(row, "direct_power_share", ownership.directPowerShare());
      put(row, "portal_power_share", ownership.portalPowerShare());
      // Broadband power and the low and high band power proxies are each given for direct, portal
      // and combined.
      put(row, "direct_broadband_power", ownership.directBroadbandPower());
      put(row, "portal_broadband_power", ownership.portalBroadbandPower());
      put(row, "combined_broadband_power", ownership.combinedBroadbandPower());
      put(row, "direct_low_band_power_proxy", ownership.directLowBandPowerProxy());
      put(row, "portal_low_band_power_proxy", ownership.portalLowBandPowerProxy());
      put(row, "combined_low_band_power_proxy", ownership.combinedLowBandPowerProxy());
      put(row, "direct_high_band_power_proxy", ownership.directHighBandPowerProxy());
      put(row, "portal_high_band_power_proxy", ownership.portalHighBandPowerProxy());
      put(row, "combined_high_band_power_proxy", ownership.combinedHighBandPowerProxy());
      // Three pass flags close the ownership group: body floor, portal maximum and the spectral
      // proxy invariant.
      put(row, "body_floor_satisfied", ownership.bodyFloorSatisfied());
      put(row, "portal_maximum_satisfied", ownership.portalMaximumSatisfied());
      put(row, "spectral_proxy_invariant_passed", ownership.spectralProxyInvariantPassed());
    }
    // The monitor columns appear only when a monitor capture exists.
    SpraAcousticEvaluationCapture.PerceptualMonitorCapture monitor = value.perceptualMonitor();
    if (monitor != null) {
      put(row, "perceptual_monitor_mode", monitor.mode());
      put(row, "direct_monitor_scalar", monitor.directMonitorScalar());
      put(row, "portal_monitor_scalar", monitor.portalMonitorScalar());
      // The pre-monitor and submitted direct records are dereferenced without a check, so both
      // must exist whenever a monitor capture does.
      put(row, "pre_monitor_direct_gain", monitor.preMonitorDirect().directGain());
      put(row, "submitted_direct_gain", monitor.submittedDirect().directGain());
      // The send gains from both records are always written with row.put, unlike the gains above.
      row.put("pre_monitor_direct_sends", monitor.preMonitorDirect().sendGains());
      row.put("submitted_direct_sends", monitor.submittedDirect().sendGains());
      // Native portal submissions are sorted by routeId and cut to the first four, in the same way
      // as route powers. Each records its gains and sends before and after the monitor, and the
      // filter kind requested against the kind used.
      row.put("portal_native_submissions", monitor.portalSubmissions().stream()
              .sorted(Comparator.comparing(SpraAcousticEvaluationCapture.NativePortalSubmissionCapture::routeId))
              .limit(4)
              .map(route -> map("route_id", route.routeId(), "source_id", route.sourceId(),
                      "pre_monitor_gain", route.preMonitorGain(), "submitted_gain", route.submittedGain(),
                      "pre_monitor_sends", route.preMonitorSends(), "submitted_sends", route.submittedSends(),
                      "requested_filter_kind", route.requestedFilterKind(),
                      "actual_filter_kind", route.actualFilterKind(),
                      "actual_filter_profile", route.actualFilterProfile(),
                      "lowpass_fallback", route.lowpassFallback(), "overall_gain", route.overallGain(),
                      "requested_low_frequency_gain", route.requestedLowFrequencyGain(),
                      "actual_low_frequency_gain", route.actualLowFrequencyGain(),
                      "high_frequency_gain", route.highFrequencyGain()))
              .toList());
    }
    // The common dry baseline and the source-family, physical-distance and downstream common
    // scalars are recorded before the direct inputs and the render gain.
    put(row, "multipath_common_dry_baseline", value.multipathCommonBaseline());
    put(row, "multipath_source_family_scalar", value.multipathSourceFamilyScalar());
    put(row, "multipath_physical_distance_scalar", value.multipathPhysicalDistanceScalar());
    put(row, "multipath_downstream_common_scalar", value.multipathDownstreamCommonScalar());
    put(row, "multipath_structural_direct_input", value.multipathStructuralDirectInput());
    put(row, "multipath_direct_owned_input", value.multipathDirectOwnedInput());
    put(row, "multipath_direct_render_gain", value.multipathDirectRenderGain());
    // The portal owned fraction and the transferred direct fraction are recorded after the render
    // gain.
    put(row, "multipath_portal_owned_fraction", value.multipathPortalOwnedFraction());
    put(row, "multipath_transferred_direct_fraction", value.multipathTransferredDirectFraction());
    // The far-field and distant-terrain multipliers are recorded separately for gain and cutoff,
    // with the terrain strength after them.
    put(row, "far_field_gain_multiplier", value.farFieldGainMultiplier());
    put(row, "far_field_cutoff_multiplier", value.farFieldCutoffMultiplier());
    put(row, "distant_terrain_gain_multiplier", value.distantTerrainGainMultiplier());
    put(row, "distant_terrain_cutoff_multiplier", value.distantTerrainCutoffMultiplier());
    put(row, "distant_terrain_strength", value.distantTerrainStrength());
    // The environment outcome flags are always written directly, so their keys are present in
    // every row.
    row.put("environment_apply_succeeded", value.environmentApplySucceeded());
    row.put("environment_untouched", value.environmentUntouched());
    row.put("environment_reset", value.environmentReset());
    // The fallback kind goes through put, while the applied and failed flags are always written.
    put(row, "fallback_kind", value.fallbackKind());
    row.put("fallback_applied", value.fallbackApplied());
    row.put("fallback_failed", value.fallbackFailed());
    // Process and evaluation elapsed times are both in nanoseconds and always written.
    row.put("process_elapsed_nanos", value.processElapsedNanos());
    row.put("evaluation_elapsed_nanos", value.evaluationElapsedNanos());
    // Attempted, captured and omitted ray counts always appear together.
    row.put("rays_attempted", value.raysAttempted());
    row.put("rays_captured", value.raysCaptured());
    row.put("rays_omitted", value.raysOmitted());
    // Hit and miss counts are given separately for root and sable, and sable also has a failure
    // count.
    row.put("root_hits", value.rootHits());
    row.put("root_misses", value.rootMisses());
    row.put("sable_hits", value.sableHits());
    row.put("sable_misses", value.sableMisses());
    row.put("sable_failures", value.sableFailures());
    row.put("candidate_tests", value.candidateTests());
    // The exception class and message are the last columns, so they end the row's column order.
    put(row, "exception_class", value.exceptionClass());
    put(row, "exception_message", value.exceptionMessage());
    // The caller receives the mutable LinkedHashMap itself. The nested lists built with toList are
    // unmodifiable.
    return row;
  }

}
