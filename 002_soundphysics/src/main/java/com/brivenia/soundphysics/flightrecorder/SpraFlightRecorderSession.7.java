/*
 * Turns diagnostic snapshots from the sound-physics subsystems into nested maps with snake_case
 * string keys. The subsystems are acoustic policy, EFX audio state, source recovery, record
 * playback, Doppler, propeller range, propeller exposure and the ray renderer. Each helper reads
 * one snapshot's accessors and passes alternating key/value arguments to the shared `map` helper,
 * nesting groups as sub-maps, vectors as x/y/z maps and per-source entries as lists of maps.
 * Callers choose with an `includeSources` flag whether per-source lists are expanded or left as
 * empty lists. The Doppler evaluation helper also reads a train pitch-authority snapshot for the
 * same source and may attach it under two keys.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.AudioSourceRecovery;
import com.brivenia.soundphysics.RecordDiagnostics;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsPolicyDiagnostics;
import com.brivenia.soundphysics.debug.RaycastRenderer;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.doppler.TrainDopplerPitchAuthority;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides the hook event sink and AutoCloseable contracts, the class holds static, stateless
 * helpers. They only read the snapshots passed to them, plus the train authority lookup in
 * `dopplerEvaluationMap`, so they can be called in any order.
 */
public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {
    /**
     * Dead band for `radialDirection`: radial velocities from -1e-6 to +1e-6 inclusive are
     * reported as "neutral", so floating-point noise around zero is not labelled as approaching or
     * receding.
     */
    private static final double RADIAL_VELOCITY_EPSILON = 1.0E-6D;

    /**
     * Groups the policy counters into five fixed sub-maps: acoustic, environment, overload,
     * propeller and records. Each sub-map's keys mirror the accessors of the matching part of the
     * policy snapshot.
     */
    private static Map<String, Object> policyMap(SoundPhysicsPolicyDiagnostics.Snapshot policy) {
        // Several key names, such as "seen", "start_events" and "processed_acoustic", repeat
        // across sub-maps. They stay distinct only because each sits under its own group key, so
        // renaming a group changes how every one of its counters is addressed.
        return map(
                "acoustic", map(
                        "skipped_relative", policy.acoustic().skippedRelative(),
                        "skipped_no_attenuation", policy.acoustic().skippedNoAttenuation(),
                        "skipped_category", policy.acoustic().skippedCategory(),
                        "skipped_denylist", policy.acoustic().skippedDenylist(),
                        "allowed_by_allowlist", policy.acoustic().allowedByAllowlist(),
                        "ambient_skipped", policy.acoustic().ambientSkipped(),
                        "ambient_allowed", policy.acoustic().ambientAllowed()
                ),
                "environment", map(
                        "reset_skips", policy.environment().resetSkips(),
                        "untouched_skips", policy.environment().untouchedSkips(),
                        "processed_normally", policy.environment().processedNormally()
                ),
                "overload", map(
                        "nearest_applied", policy.overload().nearestApplied(),
                        "direct_only_applied", policy.overload().directOnlyApplied(),
                        "failed", policy.overload().failed(),
                        "untouched", policy.overload().untouched()
                ),
                "propeller", map(
                        "seen", policy.propeller().seen(),
                        "start_events", policy.propeller().startEvents(),
                        "moving_updates", policy.propeller().movingUpdates(),
                        "processed_acoustic", policy.propeller().processedAcoustic(),
                        "processed_doppler", policy.propeller().processedDoppler(),
                        "muffled_or_filtered", policy.propeller().muffledOrFiltered(),
                        "skipped_untouched", policy.propeller().skippedUntouched()
                ),
                "records", map(
                        "seen", policy.records().seen(),
                        "streaming_events", policy.records().streamingEvents(),
                        "start_events", policy.records().startEvents(),
                        "allowed_by_config", policy.records().allowedByConfig(),
                        "allowed_by_test_mode", policy.records().allowedByTestMode(),
                        "processed_acoustic", policy.records().processedAcoustic(),
                        "processed_doppler", policy.records().processedDoppler(),
                        "skipped_zero_position", policy.records().skippedZeroPosition()
                )
        );
    }

    /**
     * Flattens the EFX state into one map: the initialization flag, init and destroy counts with
     * their latest reasons, aux slot usage and per-source filter counters. Nothing here is gated,
     * so every key is present on every call.
     */
    private static Map<String, Object> audioMap(SoundPhysics.AudioSnapshot audio) {
        // The created and deleted filter counters are reported alongside the active count, so a
        // reader can compare created minus deleted against active; this helper performs no such
        // check itself.
        return map(
                "efx_initialized", audio.efxInitialized(),
                "efx_init_count", audio.efxInitCount(),
                "efx_destroy_count", audio.efxDestroyCount(),
                "efx_last_init_reason", audio.efxLastInitReason(),
                "efx_last_destroy_reason", audio.efxLastDestroyReason(),
                "active_aux_slots", audio.activeAuxSlots(),
                "max_aux_sends", audio.maxAuxSends(),
                "active_per_source_filters", audio.activePerSourceFilters(),
                "per_source_filters_created", audio.perSourceFiltersCreated(),
                "per_source_filters_deleted", audio.perSourceFiltersDeleted(),
                "shared_direct_filter_writes", audio.sharedDirectFilterWrites()
        );
    }

    /**
     * Reports the source-recovery counters together with the latest invalid sound, its category,
     * the invalid and recovery reasons, and the pending and suspended flags, all at a single
     * level.
     */
    private static Map<String, Object> recoveryMap(AudioSourceRecovery.Snapshot recovery) {
        // The "latest_*" values are passed through exactly as the recovery snapshot returns them,
        // with no null or empty handling here.
        return map(
                "volume_mute_epoch", recovery.volumeMuteEpoch(),
                "muted_update_skips", recovery.mutedUpdateSkips(),
                "invalid_openal_sources", recovery.invalidOpenAlSources(),
                "stale_sources_pruned", recovery.staleSourcesPruned(),
                "recoveries", recovery.recoveries(),
                "tracked_invalid_sources", recovery.trackedInvalidSources(),
                "updates_suspended", recovery.updatesSuspended(),
                "latest_invalid_sound", recovery.latestInvalidSound(),
                "latest_invalid_category", recovery.latestInvalidCategory(),
                "latest_invalid_reason", recovery.latestInvalidReason(),
                "latest_recovery_reason", recovery.latestRecoveryReason(),
                "recovery_pending", recovery.recoveryPending()
        );
    }

    /**
     * Record diagnostics are reported as aggregate counters plus an optional per-source list. When
     * `includeSources` is false, "sources" holds an empty `List.of()` instead of being left out,
     * so the key set is the same either way.
     */
    private static Map<String, Object> recordsMap(RecordDiagnostics.Snapshot records, boolean includeSources) {
        // "tracked_sources" comes from the snapshot's own count, not from the size of the
        // "sources" list. The two values can therefore differ, most plainly when sources are
        // excluded and the list is empty.
        return map(
                "start_events", records.startEvents(),
                "moving_updates", records.movingUpdates(),
                "acoustic_processed", records.acousticProcessed(),
                "doppler_registered", records.dopplerRegistered(),
                "doppler_updated", records.dopplerUpdated(),
                "stale_after_reset", records.staleAfterReset(),
                "expired_watches", records.expiredWatches(),
                "watch_active", records.watchActive(),
                "watch_remaining_seconds", records.watchRemainingSeconds(),
                "tracked_sources", records.trackedSources(),
                "latest_message", records.latestMessage(),
                "sources", includeSources ? recordSourcesMap(records.sources()) : List.of()
        );
    }

    /**
     * Converts each record source snapshot into one map. The output list has one entry per input
     * element, in the same order.
     */
    private static List<LinkedHashMap<String, Object>> recordSourcesMap(
            List<RecordDiagnostics.SourceSnapshot> sources
    ) {
        // The position is built inline as an x/y/z map from `source.position()` instead of going
        // through `vectorMap`. `Stream.toList()` returns an unmodifiable list, so callers cannot
        // append to the result.
        return sources.stream()
                .map(source -> map(
                        "source_id", source.sourceId(),
                        "sound_id", source.soundId(),
                        "category", source.category(),
                        "class_name", source.className(),
                        "position", map("x", source.position().x(), "y", source.position().y(), "z", source.position().z()),
                        "streaming", source.streaming(),
                        "start_seen", source.startSeen(),
                        "moving_update_seen", source.movingUpdateSeen(),
                        "acoustic_processed", source.acousticProcessed(),
                        "doppler_registered", source.dopplerRegistered(),
                        "doppler_updated", source.dopplerUpdated(),
                        "invalidated", source.invalidated(),
                        "acoustic_decision", source.acousticDecision(),
                        "doppler_decision", source.dopplerDecision(),
                        "direct_cutoff", source.latestDirectCutoff(),
                        "direct_gain", source.latestDirectGain(),
                        "occlusion", source.latestOcclusion(),
                        "age_ms", source.ageMillis()
                ))
                .toList();
    }

    /**
     * Doppler diagnostics have three parts: a nested listener block, engine-wide counters with the
     * recent skip history, and an optional per-source list.
     */
    private static Map<String, Object> dopplerMap(DopplerEngine.Snapshot doppler, boolean includeSources) {
        // The listener snapshot is read once and reused for all eight listener keys, so they all
        // describe the same listener sample.
        DopplerEngine.ListenerSnapshot listener = doppler.listener();
        // "recent_skips" is expanded whenever this helper is called, whatever `includeSources`
        // says. Only the "sources" list is gated. Each skip keeps its wall time, game tick, ids,
        // the original, current and delegating class names, and the policy reason.
        return map(
                "listener", map(
                        "current_position", vectorMap(listener.currentPosition()),
                        "previous_position", vectorMap(listener.previousPosition()),
                        "velocity", vectorMap(listener.sampledVelocity()),
                        "velocity_source", listener.velocitySource(),
                        "sample_count", listener.sampleCount(),
                        "last_delta_ticks", listener.lastDeltaTicks(),
                        "rejected_reason", listener.rejectedReason(),
                        "reliable", listener.reliable()
                ),
                "tracked_source_count", doppler.trackedSourceCount(),
                "latest_skip_reason", doppler.latestSkipReason(),
                "active_forced_pitches", doppler.activeForcedPitches(),
                "pending_forced_pitches", doppler.pendingForcedPitches(),
                "source_overflow_count", doppler.sourceOverflowCount(),
                "recent_skips", doppler.recentSkips().stream()
                        .map(skip -> map(
                                "wall_time_ms", skip.wallTimeMillis(),
                                "game_tick", skip.gameTick(),
                                "source_id", skip.sourceId(),
                                "sound_id", skip.soundId(),
                                "original_class", skip.originalSoundInstanceClass(),
                                "current_class", skip.currentSoundInstanceClass(),
                                "delegating_class", skip.delegatingSoundInstanceClass(),
                                "policy_reason", skip.policyReason()
                        ))
                        .toList(),
                "sources", includeSources ? dopplerSourcesMap(doppler.sources()) : List.of()
        );
    }

    /**
     * Builds one map per tracked Doppler source. Each map holds kinematics (position, velocity and
     * its reliability), the multiplier pipeline (target, smoothed, last applied pitch) and the
     * pitch-write trace (base pitch, pre-write value, OpenAL readback, drift, overwrite result,
     * decision).
     */
    private static List<LinkedHashMap<String, Object>> dopplerSourcesMap(
            List<DopplerEngine.SourceSnapshot> sources
    ) {
        // Position and velocity go through `vectorMap`, so each becomes an x/y/z map. The list is
        // unmodifiable and keeps the input order.
        return sources.stream()
                .map(source -> map(
                        "source_id", source.sourceId(),
                        "sound_id", source.soundId(),
                        "category", source.category(),
                        "sound_instance_class", source.soundInstanceClass(),
                        "position", vectorMap(source.position()),
                        "velocity", vectorMap(source.velocity()),
                        "velocity_source", source.velocitySource(),
                        "reliable_velocity", source.reliableVelocity(),
                        "velocity_sample_count", source.velocitySampleCount(),
                        "last_update_game_tick", source.lastUpdateGameTick(),
                        "target_multiplier", source.targetMultiplier(),
                        "smoothed_multiplier", source.smoothedMultiplier(),
                        "last_applied_pitch", source.lastAppliedPitch(),
                        "radial_velocity", source.radialVelocity(),
                        "relative_speed_line_of_sight", source.relativeSpeedAlongLineOfSight(),
                        "applied", source.applied(),
                        "age_ms", source.ageMillis(),
                        "source_generation", source.sourceGeneration(),
                        "original_class", source.originalSoundInstanceClass(),
                        "current_class", source.currentSoundInstanceClass(),
                        "delegating_class", source.delegatingSoundInstanceClass(),
                        "base_pitch", source.basePitch(),
                        "pre_write_pitch", source.preWritePitch(),
                        "openal_pitch_readback", source.openAlPitchReadback(),
                        "prior_write_drift", source.priorWriteDrift(),
                        "overwrite_result", source.overwriteResult(),
                        "pitch_decision", source.pitchDecision(),
                        "known_propeller", source.knownPropeller(),
                        "explicitly_targeted", source.explicitlyTargeted()
                ))
                .toList();
    }

    /**
     * Describes one Doppler pitch evaluation. It always writes the keys
     * "train_doppler_pitch_authority" and "train_whistle_pitch_authority", each holding either the
     * authority block or null.
     */
    private static Map<String, Object> dopplerEvaluationMap(
            DopplerEngine.DopplerEvaluationSnapshot snapshot
    ) {
        // The authority is looked up with the evaluation's own source id and generation. Its
        // fields are therefore matched to that same id and generation pair, not to whichever
        // source currently holds the id.
        TrainDopplerPitchAuthority.Snapshot authority =
                TrainDopplerPitchAuthority.snapshot(snapshot.sourceId(), snapshot.sourceGeneration());
        // The base evaluation map is typed as a LinkedHashMap so keys can be added after
        // construction. "source_velocity" and "source_presentation_velocity" are both built from
        // `sourceVelocity()` and always hold equal values. "vanilla_base_pitch" comes from
        // `basePitch()`.
        LinkedHashMap<String, Object> map = map(
                "source_id", snapshot.sourceId(),
                "source_generation", snapshot.sourceGeneration(),
                "sound_id", snapshot.soundId(),
                "category", snapshot.category(),
                "original_class", snapshot.originalClassName(),
                "current_class", snapshot.currentClassName(),
                "delegating_class", snapshot.delegatingClassName(),
                "policy_class", snapshot.policyClassName(),
                "policy_apply", snapshot.policyApply(),
                "policy_reason", snapshot.policyReason(),
                "emitter_family", snapshot.emitterFamily(),
                "configured_strength", snapshot.configuredStrength(),
                "effective_strength", snapshot.effectiveStrength(),
                "diagnostic_strength_override", snapshot.diagnosticStrengthOverride(),
                "source_position", vectorMap(snapshot.sourcePosition()),
                "source_velocity", vectorMap(snapshot.sourceVelocity()),
                "source_presentation_velocity", vectorMap(snapshot.sourceVelocity()),
                "source_authoritative_velocity", vectorMap(snapshot.sourceAuthoritativeVelocity()),
                "listener_position", vectorMap(snapshot.listenerPosition()),
                "listener_velocity", vectorMap(snapshot.listenerVelocity()),
                "source_velocity_epoch", snapshot.sourceVelocityEpoch(),
                "listener_velocity_epoch", snapshot.listenerVelocityEpoch(),
                "source_velocity_reliable", snapshot.sourceVelocityReliable(),
                "source_authoritative_velocity_reliable", snapshot.sourceAuthoritativeVelocityReliable(),
                "listener_velocity_reliable", snapshot.listenerVelocityReliable(),
                "source_velocity_transition_reason", snapshot.sourceVelocityTransitionReason(),
                "source_velocity_reliability_reason", snapshot.sourceVelocityReliabilityReason(),
                "listener_velocity_reliability_reason", snapshot.listenerVelocityReliabilityReason(),
                "radial_relative_velocity_blocks_per_second", snapshot.radialRelativeVelocity(),
                "target_multiplier", snapshot.targetMultiplier(),
                "smoothed_multiplier", snapshot.smoothedMultiplier(),
                "vanilla_base_pitch", snapshot.basePitch(),
                "requested_final_pitch", snapshot.requestedFinalPitch(),
                "final_openal_pitch_readback", snapshot.finalOpenAlPitchReadback(),
                "pre_write_openal_pitch", snapshot.preWriteOpenAlPitch(),
                "prior_write_drift", snapshot.priorWriteDrift(),
                "overwrite_result", snapshot.overwriteResult(),
                "pitch_written", snapshot.pitchWritten()
        );
        // The authority block exists only when `authority.bound()` is true; otherwise the value is
        // null. It mixes two sources: positions, velocities, reliability flags and radial data
        // come from the evaluation snapshot, while multipliers, pitches, writers and OpenAL state
        // come from the authority. Its "target_multiplier" and "smoothed_multiplier" can therefore
        // differ from the top-level keys of the same name. "ownership" is "managed_spra" when
        // `managed()` is true, else "native_create". The native-inactive test compares squared
        // listener speed against 1e-10, which means a speed of at most 1e-5 blocks per second.
        Map<String, Object> trainAuthority = authority.bound()
                ? map(
                        "source_identity", authority.identity(),
                        "marker", authority.marker(),
                        "family", authority.family(),
                        "sound_instance_class", authority.soundInstanceClass(),
                        "source_generation", authority.generation(),
                        "logical_emitter_key", authority.emitterKey(),
                        "ownership", authority.managed() ? "managed_spra" : "native_create",
                        "audible_layer", authority.identity(),
                        "source_world_position", vectorMap(snapshot.sourcePosition()),
                        "source_authoritative_velocity", vectorMap(snapshot.sourceAuthoritativeVelocity()),
                        "source_presentation_velocity", vectorMap(snapshot.sourceVelocity()),
                        "listener_world_velocity", vectorMap(snapshot.listenerVelocity()),
                        "source_velocity_reliable", snapshot.sourceVelocityReliable(),
                        "source_authoritative_velocity_reliable", snapshot.sourceAuthoritativeVelocityReliable(),
                        "source_velocity_transition_reason", snapshot.sourceVelocityTransitionReason(),
                        "listener_velocity_reliable", snapshot.listenerVelocityReliable(),
                        "source_velocity_epoch", snapshot.sourceVelocityEpoch(),
                        "listener_velocity_epoch", snapshot.listenerVelocityEpoch(),
                        "radial_direction", radialDirection(snapshot.radialRelativeVelocity()),
                        "radial_relative_velocity", snapshot.radialRelativeVelocity(),
                        "target_multiplier", authority.targetMultiplier(),
                        "smoothed_multiplier", authority.dopplerMultiplier(),
                        "authored_incoming_pitch", authority.authoredPitch(),
                        "provisional_direct_pitch", authority.provisionalDirectPitch(),
                        "provisional_direct_pre_write_pitch", authority.provisionalDirectPreWritePitch(),
                        "provisional_direct_readback_pitch", authority.provisionalDirectReadbackPitch(),
                        "channel_pre_write_observed_pitch", authority.channelPreWriteObservedPitch(),
                        "channel_composed_pitch", authority.channelComposedPitch(),
                        "post_channel_readback_pitch", authority.postChannelReadbackPitch(),
                        "next_update_observed_pitch", authority.nextUpdateObservedPitch(),
                        "provisional_prior_write_drift", authority.provisionalPriorWriteDrift(),
                        "provisional_overwrite_result", authority.provisionalOverwriteResult(),
                        "prior_write_drift", authority.priorWriteDrift(),
                        "prior_write_drift_classification", authority.priorWriteDriftClassification(),
                        "provisional_writer", authority.provisionalWriter(),
                        "channel_overwrite_result", authority.channelOverwriteResult(),
                        "final_writer", authority.lastWriter(),
                        "openal_position", vec(authority.openAlPosition()),
                        "openal_velocity", vec(authority.openAlVelocity()),
                        "openal_listener_velocity", vec(authority.openAlListenerVelocity()),
                        "native_velocity_commanded", authority.nativeVelocityCommanded(),
                        "native_velocity_zero", authority.nativeVelocityZero(),
                        // Inactive when the source velocity is zero and the listener velocity is negligible.
                        "native_doppler_inactive",
                        authority.nativeVelocityZero()
                                && authority.openAlListenerVelocity().lengthSqr() <= 1.0e-10D,
                        "native_doppler_factor", authority.nativeDopplerFactor(),
                        "native_speed_of_sound", authority.nativeSpeedOfSound()
                )
                : null;
        // Written even when `trainAuthority` is null, so the key always exists and an unbound
        // source shows up as a null value.
        map.put("train_doppler_pitch_authority", trainAuthority);

        // The train authority is repeated under the whistle key for moving whistle identities.
        boolean movingWhistleAuthority = authority.bound()
                && ("managed_train_manual_whistle_release".equals(authority.identity())
                || "managed_train_arrival_whistle".equals(authority.identity()));
        // For a moving whistle, the very same map object is stored under both keys, so a later
        // change to one entry would show up under the other.
        map.put(
                "train_whistle_pitch_authority",
                movingWhistleAuthority ? trainAuthority : null
        );
        // The returned map is the mutable LinkedHashMap itself, not a copy.
        return map;
    }

    /**
     * Classifies the sign of a radial velocity: negative is "approach" and positive is
     * "recession". For example, -0.5 gives "approach", 3.0 gives "recession", and 2e-7 falls
     * inside the epsilon band and gives "neutral".
     */
    private static String radialDirection(double radialVelocity) {
        // Strict comparisons mean a value of exactly -1e-6 does not count as approach and falls
        // through to "neutral".
        if (radialVelocity < -RADIAL_VELOCITY_EPSILON) {
            return "approach";
        }
        // A value of exactly +1e-6 also fails this test, so both band edges count as neutral.
        if (radialVelocity > RADIAL_VELOCITY_EPSILON) {
            return "recession";
        }
        // Also reached for NaN, because both comparisons are false for NaN.
        return "neutral";
    }

    /**
     * Shared x/y/z conversion for Doppler vector snapshots. It is used for listener, source and
     * evaluation vectors; OpenAL vectors in the authority block use `vec` instead.
     */
    private static Map<String, Object> vectorMap(DopplerEngine.VectorSnapshot vector) {
        // Takes no null guard, so every caller must pass a non-null vector snapshot.
        return map("x", vector.x(), "y", vector.y(), "z", vector.z());
    }

    /**
     * Reports long-range propeller audio: aggregate counters for the profile, applied and skipped
     * counts, fallbacks, far-field use and reverb skips, then an optional per-source list gated by
     * `includeSources`, like the other source lists.
     */
    private static Map<String, Object> propellerRangeMap(
            PropellerLongRangeAudio.Snapshot propellerRange,
            boolean includeSources
    ) {
        // Each source entry records the range profile and smoothed range, the pitch and volume,
        // and the OpenAL distance model values (max distance, reference distance, rolloff) next to
        // listener distance and far-field amount. This lets the applied attenuation be compared
        // with the actual distance.
        return map(
                "profile", propellerRange.profile(),
                "seen", propellerRange.seen(),
                "applied", propellerRange.applied(),
                "skipped", propellerRange.skipped(),
                "invalid_source", propellerRange.invalidSource(),
                "profile_fallback", propellerRange.profileFallback(),
                "reflection_profile", propellerRange.reflectionProfile(),
                "far_field_applied", propellerRange.farFieldApplied(),
                "reverb_skipped", propellerRange.reverbSkipped(),
                "tracked_sources", propellerRange.trackedSources(),
                "latest_skip_reason", propellerRange.latestSkipReason(),
                "sources", includeSources
                        ? propellerRange.sources().stream()
                        .map(source -> map(
                                "source_id", source.sourceId(),
                                "sound_id", source.soundId(),
                                "category", source.category(),
                                "class_name", source.soundInstanceClass(),
                                "range_profile", source.rangeProfile(),
                                "smoothed_range", source.smoothedRange(),
                                "pitch", source.pitch(),
                                "volume", source.volume(),
                                "openal_max_distance", source.openAlMaxDistance(),
                                "openal_reference_distance", source.openAlReferenceDistance(),
                                "openal_rolloff", source.openAlRolloff(),
                                "range_applied", source.rangeApplied(),
                                "listener_distance", source.listenerDistance(),
                                "far_field_amount", source.farFieldAmount(),
                                "age_ms", source.ageMillis()
                        ))
                        .toList()
                        : List.of()
        );
    }

    /**
     * Flattens the propeller outside-exposure snapshot into one level with no nesting and no
     * gating. It covers sampling and cache counters, before-and-after gain, cutoff and occlusion
     * for compensation, shelter values, and the enclosure classifier's ray coverage, confidence
     * and confirmation counts.
     */
    private static Map<String, Object> exposureMap(PropellerOutsideExposure.Snapshot exposure) {
        // The old and new values of gain, cutoff and occlusion are reported in pairs, so the
        // effect of one compensation step can be read from a single record. The overhead,
        // horizontal and opposed ray groups each report total rays, authoritative rays, hits and
        // coverage.
        return map(
                "sampled", exposure.sampled(),
                "cache_hits", exposure.cacheHits(),
                "fail_closed", exposure.failClosed(),
                "sample_failures", exposure.sampleFailures(),
                "compensation_attempts", exposure.compensationAttempts(),
                "compensation_applied", exposure.compensationApplied(),
                "cached_compensation_applied", exposure.cachedCompensationApplied(),
                "compensation_skipped", exposure.compensationSkipped(),
                "latest_source_id", exposure.latestSourceId(),
                "latest_sound", exposure.latestSound(),
                "raw_exposure", exposure.rawExposure(),
                "smoothed_exposure", exposure.smoothedExposure(),
                "exposure_samples", exposure.exposureSamples(),
                "open_rays", exposure.openRays(),
                "scene_type", exposure.sceneType(),
                "exposure_fail_closed", exposure.exposureFailClosed(),
                "compensation_mode", exposure.compensationMode(),
                "latest_skip_reason", exposure.latestSkipReason(),
                "old_gain", exposure.oldGain(),
                "new_gain", exposure.newGain(),
                "old_cutoff", exposure.oldCutoff(),
                "new_cutoff", exposure.newCutoff(),
                "old_occlusion", exposure.oldOcclusion(),
                "new_occlusion", exposure.newOcclusion(),
                "shelter", exposure.shelter(),
                "outside_exposure", exposure.outsideExposure(),
                "shelter_enclosure_factor", exposure.shelterEnclosureFactor(),
                "effective_shelter", exposure.effectiveShelter(),
                "dh_strength", exposure.dhStrength(),
                "enclosure_authoritative", exposure.enclosureAuthoritative(),
                "enclosure_reason", exposure.enclosureReason(),
                "overhead_rays", exposure.overheadRays(),
                "authoritative_overhead_rays", exposure.authoritativeOverheadRays(),
                "near_overhead_hits", exposure.nearOverheadHits(),
                "overhead_coverage", exposure.overheadCoverage(),
                "horizontal_rays", exposure.horizontalRays(),
                "authoritative_horizontal_rays", exposure.authoritativeHorizontalRays(),
                "near_horizontal_hits", exposure.nearHorizontalHits(),
                "horizontal_coverage", exposure.horizontalCoverage(),
                "opposed_pairs", exposure.opposedPairs(),
                "authoritative_opposed_pairs", exposure.authoritativeOpposedPairs(),
                "blocked_opposed_pairs", exposure.blockedOpposedPairs(),
                "opposed_coverage", exposure.opposedCoverage(),
                "local_enclosure_radius", exposure.localEnclosureRadius(),
                "raw_enclosure_confidence", exposure.rawEnclosureConfidence(),
                "smoothed_enclosure_confidence", exposure.smoothedEnclosureConfidence(),
                "enclosure_authorized", exposure.enclosureAuthorized(),
                "enclosure_enter_confirmations", exposure.enclosureEnterConfirmations(),
                "enclosure_exit_confirmations", exposure.enclosureExitConfirmations()
        );
    }

    /**
     * Reports ray-debug renderer activity: how many bounce and occlusion requests came in, how
     * many rays were added, queued, drawn or expired, and the per-cause filter counters, plus the
     * render mode, ray filter and whether an external hook is installed.
     */
    private static Map<String, Object> rayRendererMap(RaycastRenderer.Snapshot rayRenderer) {
        // The four "filtered_*" counters are kept apart by cause, so a drop in "rays_added" can be
        // traced to config, distance, a missing client or the ray filter.
        return map(
                "sound_bounce_requests", rayRenderer.soundBounceRequests(),
                "occlusion_requests", rayRenderer.occlusionRequests(),
                "rays_added", rayRenderer.raysAdded(),
                "queued_rays", rayRenderer.queuedRays(),
                "render_mode", rayRenderer.renderMode(),
                "ray_filter", rayRenderer.rayFilter(),
                "filtered_by_config", rayRenderer.filteredByConfig(),
                "filtered_by_distance", rayRenderer.filteredByDistance(),
                "filtered_missing_client", rayRenderer.filteredMissingClient(),
                "filtered_by_ray_filter", rayRenderer.filteredByRayFilter(),
                "render_calls", rayRenderer.renderCalls(),
                "rays_expired", rayRenderer.raysExpired(),
                "rays_drawn", rayRenderer.raysDrawn(),
                "external_hook_installed", rayRenderer.externalHookInstalled()
        );
    }
}
