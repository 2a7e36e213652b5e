package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.AudioSourceRecovery;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.EnvironmentalEarlyReflections;
import com.brivenia.soundphysics.ReceiverReflectionField;
import com.brivenia.soundphysics.RecordDiagnostics;
import com.brivenia.soundphysics.ReflectionWorkBudget;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsPolicyDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsTrace;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.integration.sable.SableAcousticIntegration;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;
import com.brivenia.soundphysics.tuning.SpraTuningSnapshotCollector;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
    /**
     * Long.MIN_VALUE means no performance snapshot has been seen yet in this session.
     */
    private long lastPerformanceResetEpoch = Long.MIN_VALUE;
    /**
     * This starts as an empty immutable map until a summary is taken.
     */
    private Map<String, Object> localBlockSummary = Map.of();

    /**
     * This mirrors the runtime override snapshot one field per key, so the record shows which
     * overrides were active.
     */
    private static Map<String, Object> runtimeOverridesMap(
            DiagnosticRuntimeOverrides.Snapshot value) {
        return map(
                "mode", value.mode(),
                "sound_physics_enabled", value.soundPhysicsEnabled(),
                "force_root_acoustic_provider", value.forceRootAcousticProvider(),
                "sable_acoustics_enabled", value.sableAcousticsEnabled(),
                "doppler_enabled", value.dopplerEnabled(),
                "doppler_strength", value.dopplerStrength(),
                "doppler_min_pitch", value.dopplerMinPitch(),
                "doppler_max_pitch", value.dopplerMaxPitch(),
                "doppler_smoothing_ms", value.dopplerSmoothingMillis(),
                "render_occlusion", value.renderOcclusion());
    }

    private static Map<String, Object> sableMap() {
        // The mod-loaded check comes before any call into SableAcousticIntegration, so that class
        // is not touched when the mod is absent. In that case the row holds only "present": false.
        if (!ModList.get().isLoaded("sable")) {
            return map("present", false);
        }
        // Throwable is caught rather than Exception, so any failure while taking the snapshot,
        // including errors, becomes an "available": false row. This keeps the recording going
        // instead of aborting it.
        try {
            SableAcousticIntegration.Snapshot value = SableAcousticIntegration.snapshot();
            return map(
                    "present", true,
                    "initialized", value.initialized(),
                    "enabled", value.enabled(),
                    "snapshot_present", value.snapshotPresent(),
                    "pose_version", value.poseVersion(),
                    "membership_version", value.membershipVersion(),
                    "game_time", value.gameTime(),
                    "spaces", value.spaces(),
                    "chunks", value.chunks(),
                    "snapshots_built", value.snapshotsBuilt(),
                    "skipped_unfinalized", value.skippedUnfinalized(),
                    "skipped_removed", value.skippedRemoved(),
                    "skipped_failed", value.skippedFailed(),
                    "root_rays", value.rootRays(),
                    "sable_rays", value.sableRays(),
                    "candidate_queries", value.candidateQueries(),
                    "candidate_cache_hits", value.candidateCacheHits(),
                    "source_cache_hits", value.sourceCacheHits(),
                    "source_cache_misses", value.sourceCacheMisses(),
                    "provider_root_fallbacks", value.providerRootFallbacks());
        } catch (Throwable throwable) {
            // The exception message may be null. It is passed through bounded with a limit of 256
            // so that one failure cannot bloat the record.
            return map("present", true, "available", false,
                    "error", bounded(throwable.getMessage(), 256));
        }
    }

    /**
     * This builds one row per recent sound snapshot, in input order. An empty input list gives an
     * empty list.
     */
    private static List<LinkedHashMap<String, Object>> recentSoundsMap(
            List<SoundPhysicsPolicyDiagnostics.RecentSoundSnapshot> values) {
        return values.stream().map(value -> map(
                        "original_sound_id", value.originalSoundId(),
                        "original_class", value.originalClass(),
                        "resolved_sound_id", value.resolvedSoundId(),
                        "resolved_class", value.resolvedClass(),
                        "policy_class", value.policyClass(),
                        "category", value.category(),
                        "relative", value.relative(),
                        "no_attenuation", value.noAttenuation(),
                        "tickable", value.positionalTickable(),
                        "positional_tickable", value.positionalTickable(),
                        "underlying_tickable", value.underlyingTickable(),
                        "underlying_looping", value.underlyingLooping(),
                        "semantic_resolution", value.semanticState().name().toLowerCase(Locale.ROOT),
                        "continuity_reason", value.continuityReason().diagnosticName(),
                        "unwrapped", value.unwrapped(),
                        "unwrap_path", value.unwrapPath(),
                        "known_propeller", value.knownPropeller(),
                        "propeller_candidate", value.propellerCandidate(),
                        "decision", value.decision(),
                        "age_ms", value.ageMs()))
                .toList();
    }

    private static Map<String, Object> activeSoundsMap(
            SpraTuningSnapshotCollector.ActiveSoundSnapshot value,
            boolean includeSounds) {
        return map(
                "available", value.available(),
                "active_count", value.activeCount(),
                "active_propeller_like_count", value.activePropellerLikeCount(),
                "source_category_count", value.sourceCategoryCount(),
                "ticking_count", value.tickingCount(),
                "queued_count", value.queuedCount(),
                "error", value.error(),
                "sounds", includeSounds ? value.sounds().stream().map(sound -> map(
                        "sound_id", sound.soundId(),
                        "category", sound.category(),
                        "sound_instance_class", sound.soundInstanceClass(),
                        "position", map("x", sound.x(), "y", sound.y(), "z", sound.z()),
                        "distance_to_listener", sound.distanceToListener(),
                        "relative", sound.relative(),
                        "no_attenuation", sound.noAttenuation(),
                        "tickable", sound.tickable(),
                        "propeller_like", sound.propellerLike(),
                        "recognition_reason", sound.recognitionReason())).toList() : List.of());
    }

    /**
     * This builds one row per applied environment snapshot, in input order. The send gains and
     * cutoffs are written as the snapshot returns them.
     */
    private static List<LinkedHashMap<String, Object>> environmentsMap(
            List<SoundPhysics.AppliedEnvironmentSnapshot> values) {
        return values.stream().map(value -> map(
                        "source_id", value.sourceId(),
                        "sound_id", value.soundId(),
                        "category", value.category(),
                        "position", map("x", value.x(), "y", value.y(), "z", value.z()),
                        "game_time", value.gameTime(),
                        "application_kind", value.applicationKind(),
                        "direct_cutoff", value.directCutoff(),
                        "direct_gain", value.directGain(),
                        "air_absorption", value.airAbsorption(),
                        "send_gains", value.sendGains(),
                        "send_cutoffs", value.sendCutoffs()))
                .toList();
    }

    private static List<LinkedHashMap<String, Object>> propellerOcclusionMap(
            List<PropellerLargeEmitterOcclusion.DiagnosticSnapshot> values) {
        return values.stream().map(value -> {
            LinkedHashMap<String, Object> row = map(
                    "source_id", value.sourceId(),
                    "sound_id", value.sound() == null ? null : value.sound().toString(),
                    "category", value.category() == null ? null : value.category().name(),
                    "sound_instance_class", value.soundInstanceClassName(),
                    "center", vec(value.center()),
                    "axis", vec(value.axis()),
                    "radius", value.radius(),
                    "large", value.large(),
                    "basis_fallback", value.basisFallback(),
                    "rpm", value.rpm(),
                    "has_cached_result", value.hasCachedResult(),
                    "cached_game_time", value.cachedGameTime(),
                    "has_direct_state", value.hasDirectState(),
                    "direct_game_time", value.directGameTime(),
                    "direct_cutoff_before", value.directCutoffBefore(),
                    "direct_gain_before", value.directGainBefore(),
                    "direct_cutoff_after", value.directCutoffAfter(),
                    "direct_gain_after", value.directGainAfter(),
                    "direct_effective_occlusion", value.directEffectiveOcclusion(),
                    "distance_to_listener", value.distanceToListener());
            // The row gets a "result" entry only when a result exists. Rows without one simply
            // lack that key.
            PropellerLargeEmitterOcclusion.Result result = value.result();
            if (result != null) {
                row.put("result", map(
                        "decision_kind", result.decisionKind(),
                        "applied", result.applied(),
                        "cached", result.cached(),
                        "effective_occlusion", result.effectiveOcclusion(),
                        "raw_occlusion", result.rawOcclusion(),
                        "disk_occlusion", result.diskOcclusion(),
                        "samples", result.samples(),
                        "open_samples", result.openSampleCount(),
                        "solid_blocked_samples", result.solidBlockedSampleCount(),
                        "minor_occluder_hits", result.minorOccluderHitCount(),
                        "near_field_applied", result.nearFieldApplied(),
                        "thin_shell", map(
                                "sampled_rays", result.thinShellDiagnostics().sampledRays(),
                                "block_voxels_crossed", result.thinShellDiagnostics().blockVoxelsCrossed(),
                                "material_regions_crossed", result.thinShellDiagnostics().materialRegionsCrossed(),
                                "boundary_entries", result.thinShellDiagnostics().boundaryEntries(),
                                "boundary_exits", result.thinShellDiagnostics().boundaryExits(),
                                "effective_thickness", result.thinShellDiagnostics().effectiveThickness(),
                                "attenuation_before_correction", result.thinShellDiagnostics().attenuationBeforeCorrection(),
                                "attenuation_after_correction", result.thinShellDiagnostics().attenuationAfterCorrection(),
                                "materials", result.thinShellDiagnostics().materials())));
            }
            return row;
        }).toList();
    }

    // Counts block ids in the 7x7x7 cube around the given center.
    private static Map<String, Object> localBlockSummary(@Nullable ClientLevel level, Vec3 center,
            long gameTick) {
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
        // A missing level yields only "available": false, without "sampled_game_tick". Consumers
        // must treat that key as optional.
        if (level == null) return map("available", false);
        // BlockPos.containing floors each coordinate, so a center of (-0.5, 64.2, 3.9) gives an
        // origin of (-1, 64, 3). The cube is built around that block, not around the exact point.
        BlockPos origin = BlockPos.containing(center);
        try {
            // Offsets from -3 to 3 on each axis give 7 × 7 × 7 = 343 block lookups per call.
            // Widening the range grows the cost cubically, and the "radius" value written below
            // must change with it.
            for (int y = -3; y <= 3; y++) {
                for (int z = -3; z <= 3; z++) {
                    for (int x = -3; x <= 3; x++) {
                        // Ids are the registry keys in namespaced form, so each distinct block
                        // type gets one entry. States of the same block, such as different
                        // orientations, are counted together.
                        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(origin.offset(x, y, z)).getBlock()).toString();
                        // merge starts each new id at 1 and adds 1 on each repeat. The counts
                        // therefore always sum to 343 when the loop completes.
                        counts.merge(id, 1L, Long::sum);
                    }
                }
            }
            return map("available", true, "radius", 3, "sampled_game_tick", gameTick,
                    "origin", map("x", origin.getX(), "y", origin.getY(), "z", origin.getZ()),
                    "block_counts", counts);
        } catch (Throwable throwable) {
            return map("available", false, "sampled_game_tick", gameTick,
                    "error", bounded(throwable.getMessage(), 256));
        }
    }

    /**
     * This flattens every subsystem snapshot into one map of dotted keys, prefixed by subsystem.
     * The keys are the names consumers of the record see, so renaming one changes the output
     * schema.
     */
    private static void flattenCounters(LinkedHashMap<String, Long> counters, SoundPhysicsTrace.Snapshot trace,
                                        SoundPhysicsPerfDiagnostics.Snapshot performance,
                                        SoundPhysicsPolicyDiagnostics.Snapshot policy,
                                        AudioSourceRecovery.Snapshot recovery,
                                        RecordDiagnostics.Snapshot records,
                                        DopplerEngine.Snapshot doppler,
                                        PropellerLongRangeAudio.Snapshot propeller) {
        // The trace counters come first, then the performance counters, then policy, recovery,
        // records, Doppler and propeller. The map is a LinkedHashMap, so insertion order is kept.
        counters.put("trace.process_sound", trace.processing().processSoundCalls());
        counters.put("trace.evaluate_environment", trace.processing().evaluateEnvironmentCalls());
        counters.put("trace.evaluation_skips", trace.processing().evaluateEnvironmentSkips());
        counters.put("trace.root_ray_hits", trace.rays().rootHits());
        counters.put("trace.root_ray_misses", trace.rays().rootMisses());
        counters.put("trace.sable_ray_hits", trace.rays().sableHits());
        counters.put("trace.sable_ray_misses", trace.rays().sableMisses());
        counters.put("trace.sable_ray_failures", trace.rays().sableFailures());
        flattenPerformanceCounters(counters, performance);
        counters.put("policy.processed_normally", policy.environment().processedNormally());
        counters.put("policy.environment_reset", policy.environment().resetSkips());
        counters.put("policy.environment_untouched", policy.environment().untouchedSkips());
        counters.put("recovery.invalid_openal_sources", recovery.invalidOpenAlSources());
        counters.put("recovery.recoveries", recovery.recoveries());
        counters.put("records.start_events", records.startEvents());
        counters.put("records.moving_updates", records.movingUpdates());
        // Counts held as int are widened to long because the counters map stores only Long values.
        // The same applies to the other casts below.
        counters.put("doppler.tracked_sources", (long) doppler.trackedSourceCount());
        counters.put("propeller.seen", propeller.seen());
        counters.put("propeller.applied", propeller.applied());
        counters.put("propeller.skipped", propeller.skipped());
    }

    private static void flattenPerformanceCounters(LinkedHashMap<String, Long> counters,
            SoundPhysicsPerfDiagnostics.Snapshot performance) {
        counters.put("performance.environment_applications",
                performance.openAl().environmentApplications());
        counters.put("performance.environment_application_failures",
                performance.openAl().environmentApplicationFailures());
        // Keys here are built from whatever paths the snapshot holds. The set of counter names can
        // therefore grow between calls as new paths appear.
        performance.prep().metadataByPath().forEach((path, count) ->
                counters.put("performance.prep.metadata_by_path." + path, count));
        counters.put("performance.prep.state_constructed",
                performance.prep().stateConstructed());
        counters.put("performance.prep.state_refreshed",
                performance.prep().stateRefreshed());
        counters.put("performance.direct.hits", performance.direct().hits());
        counters.put("performance.direct.misses", performance.direct().misses());
        // Invalidation reasons also produce dynamic keys, one per reason present in the snapshot.
        // A reason never seen yields no key rather than a zero.
        performance.direct().invalidationReasons().forEach((reason, count) ->
                counters.put("performance.direct.invalidation_reasons." + reason, count));
        counters.put("performance.group.published", performance.group().published());
        counters.put("performance.group.reused", performance.group().reused());
        counters.put("performance.group.same_tick_republished",
                performance.group().sameTickRepublished());
        counters.put("performance.group.tick_expired",
                performance.group().tickExpired());
        counters.put("performance.group.wall_expired",
                performance.group().wallTimeExpired());
        counters.put("performance.reflection_fields.same_tick_reuses",
                performance.reflectionFields().sameTickReuses());
        counters.put("performance.reflection_fields.cross_tick_reuses",
                performance.reflectionFields().crossTickReuses());
        counters.put("performance.reflection_fields.fresh_traces",
                performance.reflectionFields().freshTraces());
        counters.put("performance.reflection_fields.unavailable_authorities",
                performance.reflectionFields().unavailableAuthorities());
        counters.put("performance.reflection_fields.authority_mismatches",
                performance.reflectionFields().authorityMismatches());
        counters.put("performance.reflection_fields.rollback_invalidations",
                performance.reflectionFields().rollbackInvalidations());
        // These snapshots come from static sources, not from the performance argument. The output
        // therefore mixes the passed snapshot with live global state taken at this moment, and
        // that includes calls made through performanceCountersForTests.
        ReflectionWorkBudget.Snapshot earlyWork = ReflectionWorkBudget.snapshot();
        ReceiverReflectionField.Snapshot localFields = ReceiverReflectionField.snapshot();
        counters.put("performance.early_reflection.local_field_probes",
                localFields.probes());
        counters.put("performance.early_reflection.local_field_reuses",
                localFields.reuses());
        counters.put("performance.early_reflection.local_field_measurements",
                localFields.measurements());
        counters.put("performance.early_reflection.local_field_denials",
                localFields.denials());
        // Block distances are fractional, but the counters map holds only Long values. They are
        // scaled to thousandths and rounded, so 2.3456 blocks is stored as 2346 milliblocks.
        // Readers must divide by 1000.
        counters.put("performance.early_reflection.local_requested_milliblocks",
                Math.round(localFields.requestedBlocks() * 1000.0));
        // The same milliblock scaling applies here. Requested and returned values stay directly
        // comparable because both use the factor 1000.
        counters.put("performance.early_reflection.local_returned_milliblocks",
                Math.round(localFields.returnedBlocks() * 1000.0));
        EnvironmentalEarlyReflections.Snapshot earlyFields =
                EnvironmentalEarlyReflections.snapshot();
        MultipathAudioRenderer.EarlySnapshot earlyNative =
                MultipathAudioRenderer.earlySnapshot();
        counters.put("performance.early_reflection.actual_extra_casts",
                earlyWork.totalCasts());
        counters.put("performance.early_reflection.exact_validation_casts",
                earlyWork.validationCasts());
        counters.put("performance.early_reflection.denied_casts_or_admissions",
                earlyWork.deniedCasts());
        // pendingIdentities is widened to long to fit the counters map.
        counters.put("performance.early_reflection.pending_identities",
                (long) earlyWork.pendingIdentities());
        counters.put("performance.early_reflection.maximum_wait_ticks",
                earlyWork.maximumWaitTicks());
        counters.put("performance.early_reflection.receiver_measurements",
                earlyFields.measuredFields());
        counters.put("performance.early_reflection.receiver_reuses",
                earlyFields.reusedFields());
        counters.put("performance.early_reflection.geometry_nanos",
                earlyFields.geometryNanos());
        counters.put("performance.early_reflection.actual_native_sources",
                (long) earlyNative.actualSources());
        counters.put("performance.early_reflection.reserved_native_sources",
                (long) earlyNative.reservedSources());
        counters.put("performance.early_reflection.target_native_sources",
                (long) earlyNative.targetSources());
        counters.put("performance.early_reflection.retiring_native_sources",
                (long) earlyNative.retiringSources());
        counters.put("performance.early_reflection.over_target_draining",
                (long) earlyNative.overTargetDraining());
        counters.put("performance.early_reflection.cleanup_debt",
                (long) earlyNative.cleanupDebt());
        counters.put("performance.early_reflection.casts_per_emission",
                (long) earlyWork.castsPerEmission());
        counters.put("performance.early_reflection.casts_per_tick",
                (long) earlyWork.castsPerTick());
        counters.put("performance.rays.center_paths", performance.rays().centerPaths());
        counters.put("performance.rays.disk_samples", performance.rays().diskSamples());
        counters.put("performance.rays.reflection_primary",
                performance.rays().reflectionPrimary());
        counters.put("performance.rays.reflection_bounce",
                performance.rays().reflectionBounce());
        counters.put("performance.rays.open_field_logical",
                performance.rays().openFieldLogical());
        counters.put("performance.rays.open_field_legs",
                performance.rays().openFieldLegs());
        counters.put("performance.portal.listener_builds",
                performance.portal().listenerBuilds());
        counters.put("performance.portal.listener_hits",
                performance.portal().listenerHits());
        counters.put("performance.portal.source_qualifications",
                performance.portal().sourceQualifications());
        counters.put("performance.portal.attachment_rays",
                performance.portal().attachmentRays());
        counters.put("performance.multipath_structural.primitive_hits",
                performance.multipathStructural().structuralPrimitiveHits());
        counters.put("performance.multipath_structural.primitive_builds",
                performance.multipathStructural().structuralPrimitiveBuilds());
        counters.put("performance.multipath_structural.block_topology_hits",
                performance.multipathStructural().blockTopologyHits());
        counters.put("performance.multipath_structural.block_topology_builds",
                performance.multipathStructural().blockTopologyBuilds());
        counters.put("performance.multipath_structural.local_face_hits",
                performance.multipathStructural().localFaceHits());
        counters.put("performance.multipath_structural.local_face_builds",
                performance.multipathStructural().localFaceBuilds());
        counters.put("performance.multipath_structural.avoided_topology_lookups",
                performance.multipathStructural().avoidedTopologyLookups());
        counters.put("performance.multipath_structural.anchor_resolutions",
                performance.multipathStructural().anchorResolutions());
        counters.put("performance.multipath_structural.endpoint_solves",
                performance.multipathStructural().endpointSolves());
        counters.put("performance.multipath_structural.qualification_calls",
                performance.multipathStructural().qualificationCalls());
        counters.put("performance.multipath_structural.cross_group_reuses",
                performance.multipathStructural().crossGroupStructuralReuses());
        counters.put("performance.maintenance.identity_scans",
                performance.maintenance().identityEntriesScanned());
        counters.put("performance.maintenance.doppler_stale_scans",
                performance.maintenance().dopplerStaleEntriesScanned());
        counters.put("performance.maintenance.snapshots",
                performance.maintenance().detailedSnapshotsConstructed());
        counters.put("performance.maintenance.fingerprints",
                performance.maintenance().detailedFingerprintsConstructed());
        counters.put("performance.maintenance.history",
                performance.maintenance().policyHistoryRecordsConstructed());
        counters.put("performance.maintenance.portal_details",
                performance.maintenance().portalDetailRecordsConstructed());
        // All three OpenAL paths share one key layout. For example, the renderer reads become
        // "performance.openal.renderer.reads".
        flattenOpenAlCounters(counters, "ordinary", performance.nativeOpenAl().ordinary());
        flattenOpenAlCounters(counters, "multipath_efx",
                performance.nativeOpenAl().multipathEfx());
        flattenOpenAlCounters(counters, "renderer", performance.nativeOpenAl().renderer());
    }

    /**
     * The path string becomes part of every key. Two calls with the same path would overwrite each
     * other's counters.
     */
    private static void flattenOpenAlCounters(LinkedHashMap<String, Long> counters,
            String path, SoundPhysicsPerfDiagnostics.OpenAlWorkSnapshot value) {
        String prefix = "performance.openal." + path + ".";
        counters.put(prefix + "reads", value.reads());
        counters.put(prefix + "writes", value.writes());
        counters.put(prefix + "attachments", value.attachments());
        counters.put(prefix + "exact_noops", value.exactNoOps());
    }

    /**
     * This is a package-private entry point that produces only the performance-related counters,
     * without the trace, policy, recovery, record, Doppler or propeller entries. A fresh map is
     * returned on each call.
     */
    static Map<String, Long> performanceCountersForTests(
            SoundPhysicsPerfDiagnostics.Snapshot performance) {
        LinkedHashMap<String, Long> counters = new LinkedHashMap<>();
        flattenPerformanceCounters(counters, performance);
        return counters;
    }

    /**
     * This compares the epoch of the current performance snapshot with the one seen on the
     * previous call. The result is the set of counter keys handed back from
     * performanceResetKeysForEpoch.
     */
    private Set<String> performanceResetKeys(
            SoundPhysicsPerfDiagnostics.Snapshot performance,
            Map<String, Long> counters) {
        long currentEpoch = performance.resetEpoch();
        // On the first call the stored epoch is still the Long.MIN_VALUE starting value.
        Set<String> resetKeys = performanceResetKeysForEpoch(
                lastPerformanceResetEpoch, currentEpoch, counters);
        // The stored epoch is updated only after the comparison, so each call is judged against
        // the previous call's epoch. Calling this twice for one snapshot changes what the second
        // call returns.
        lastPerformanceResetEpoch = currentEpoch;
        return resetKeys;
    }
}
