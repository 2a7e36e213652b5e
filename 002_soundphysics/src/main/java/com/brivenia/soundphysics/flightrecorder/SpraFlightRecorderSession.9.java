package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;

public final class SpraFlightRecorderSession implements SpraFlightRecorderHooks.EventSink, AutoCloseable {

    /**
     * Test-only entry point. It delegates unchanged, so tests exercise the same epoch rule as
     * recording.
     */
    static Set<String> performanceResetKeysForTests(
            long previousEpoch,
            long currentEpoch,
            Map<String, Long> counters
    ) {
        return performanceResetKeysForEpoch(previousEpoch, currentEpoch, counters);
    }

    /**
     * Returns the counter keys whose baselines must be dropped because the performance epoch
     * moved. For example, previous 3 and current 4 with keys {"performance.ticks", "audio.events"}
     * gives {"performance.ticks"}.
     */
    private static Set<String> performanceResetKeysForEpoch(
            long previousEpoch,
            long currentEpoch,
            Map<String, Long> counters
    ) {
        // Long.MIN_VALUE marks "no previous epoch yet", so the first sample never reports resets.
        // An unchanged epoch also reports none, because the counters have not restarted.
        if (previousEpoch == Long.MIN_VALUE || previousEpoch == currentEpoch) {
            return Set.of();
        }
        // A LinkedHashSet keeps the counters map's iteration order, so the reset keys come out in
        // a stable order rather than hash order.
        LinkedHashSet<String> resetKeys = new LinkedHashSet<>();
        for (String key : counters.keySet()) {
            // Only counters under the "performance." prefix count as reset when the epoch changes.
            // Every other counter is expected to keep accumulating across epochs.
            if (key.startsWith("performance.")) {
                resetKeys.add(key);
            }
        }
        return resetKeys;
    }

    /**
     * Builds the config snapshot written with each session. It uses a LinkedHashMap so the output
     * keys appear in put order. Putting a key again replaces its value but keeps its first
     * position.
     */
    private static Map<String, Object> criticalConfig(SoundPhysicsConfig config) {
        // applied() is read once, so every quality-derived entry below comes from the same applied
        // snapshot and cannot mix two revisions.
        QualityConfiguration.Applied quality = config.quality.applied();
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("quality_revision", quality.revision());
        values.put("quality_profile", quality.namedProfile());
        values.put("quality_base_profile", quality.baseProfile());
        values.put("quality_catalog_version", quality.catalogVersion());
        values.put("quality_reference_version", quality.referenceVersion());
        values.put("effective_quality", SpraQualityPolicyEvidence.map(quality.policy()));
        // Quality-driven settings are taken from requested(), the values the profile asked for.
        // The policy actually in effect is recorded separately under "effective_quality".
        values.put("multipath_owner_work_budget_ms", quality.requested().opening().ownerBudgetMs());
        values.put("early_reflection_local_field_directions", quality.requested().earlyWork().localDirections());
        values.put("early_reflection_local_field_radius", quality.requested().earlyWork().localRadius());
        values.put("early_reflection_supplemental_casts_per_emission", quality.requested().earlyWork().castsPerEmission());
        values.put("early_reflection_supplemental_casts_per_tick", quality.requested().earlyWork().castsPerTick());
        values.put("early_reflection_max_native_sources", quality.requested().earlyWork().maxNativeSources());
        values.put("acoustics_enabled", quality.requested().enabled());
        values.put("early_reflections_enabled", quality.requested().earlyReflections());
        values.put("sable_acoustics_enabled", config.sableAcousticsEnabled.get());
        values.put("create_contraption_acoustics_enabled", config.createContraptionAcousticsEnabled.get());
        values.put("force_root_acoustic_provider", config.forceRootAcousticProvider.get());
        values.put("doppler_enabled", config.dopplerEnabled.get());
        values.put("doppler_apply_to_aeronautics_propellers", config.dopplerApplyToAeronauticsPropellers.get());
        values.put("doppler_apply_to_sable_delegated_sounds", config.dopplerApplyToSableDelegatedSounds.get());
        values.put("doppler_apply_to_ambient_sounds", config.dopplerApplyToAmbientSounds.get());
        values.put("doppler_apply_to_positional_ambient_sounds", config.dopplerApplyToPositionalAmbientSounds.get());
        values.put("doppler_apply_to_positional_ambient_machinery", config.dopplerApplyToPositionalAmbientMachinery.get());
        values.put("sound_physics_apply_to_positional_ambient_sounds", config.soundPhysicsApplyToPositionalAmbientSounds.get());
        values.put("sound_physics_apply_to_positional_ambient_machinery", config.soundPhysicsApplyToPositionalAmbientMachinery.get());
        values.put("long_range_emitters_enabled", config.longRangeEmittersEnabled.get());
        values.put(
                "create_propulsion_thruster_long_range_enabled",
                config.createPropulsionThrusterLongRangeEnabled.get()
        );
        values.put(
                "create_propulsion_thruster_min_distance",
                config.createPropulsionThrusterMinDistance.get()
        );
        values.put(
                "create_propulsion_thruster_max_distance",
                config.createPropulsionThrusterMaxDistance.get()
        );
        values.put(
                "create_propulsion_thruster_absolute_cap_blocks",
                config.createPropulsionThrusterAbsoluteCapBlocks.get()
        );
        values.put(
                "create_propulsion_thruster_thrust_floor_kn",
                config.createPropulsionThrusterThrustFloorKn.get()
        );
        values.put(
                "create_propulsion_thruster_reference_thrust_kn",
                config.createPropulsionThrusterReferenceThrustKn.get()
        );
        values.put(
                "create_propulsion_thruster_power_exponent",
                config.createPropulsionThrusterPowerExponent.get()
        );
        values.put(
                "create_propulsion_thruster_reference_distance_fraction",
                config.createPropulsionThrusterReferenceDistanceFraction.get()
        );
        values.put(
                "create_propulsion_thruster_rolloff_factor",
                config.createPropulsionThrusterRolloffFactor.get()
        );
        values.put("propeller_long_range_enabled", config.propellerLongRangeEnabled.get());
        values.put(
                "train_large_emitter_propagation_enabled",
                config.trainLargeEmitterPropagationEnabled.get()
        );
        // The occlusion switch for large propeller emitters is taken from the quality sampling
        // settings, not from a standalone config flag.
        values.put(
                "propeller_large_emitter_occlusion_enabled",
                quality.requested().sampling().extended()
        );
        values.put("propeller_large_emitter_small_samples", quality.requested().sampling().small());
        values.put("propeller_large_emitter_large_samples", quality.requested().sampling().large());
        values.put(
                "propeller_large_emitter_open_sample_occlusion",
                config.propellerLargeEmitterOpenSampleOcclusion.get()
        );
        values.put("propeller_diffraction_enabled", config.propellerDiffractionEnabled.get());
        values.put("propeller_diffraction_probe_radius", config.propellerDiffractionProbeRadius.get());
        values.put("propeller_diffraction_probe_samples", config.propellerDiffractionProbeSamples.get());
        values.put("propeller_diffraction_max_candidates", config.propellerDiffractionMaxCandidates.get());
        values.put("propeller_diffraction_source_samples", config.propellerDiffractionSourceSamples.get());
        values.put("multipath_enabled", quality.requested().multipath());
        values.put("multipath_max_routes_per_group", quality.requested().opening().maxRoutes());
        values.put("multipath_aperture_enabled", quality.requested().opening().apertureEnabled());
        values.put("multipath_edge_diffraction_enabled", quality.requested().opening().edgeEnabled());
        values.put("multipath_route_attack_ms", config.multipathRouteAttackMs.get());
        values.put("multipath_route_release_ms", config.multipathRouteReleaseMs.get());
        values.put("multipath_route_switch_ms", config.multipathRouteSwitchMs.get());
        values.put("multipath_max_search_distance", quality.requested().opening().maxSearchDistance());
        values.put("multipath_max_search_nodes", quality.requested().opening().maxSearchNodes());
        values.put("multipath_max_candidates", quality.requested().opening().maxCandidates());
        values.put("multipath_min_directional_separation", config.multipathMinDirectionalSeparation.get());
        values.put("multipath_energy_cap", config.multipathEnergyCap.get());
        values.put("multipath_direct_min_energy_share", config.multipathDirectMinEnergyShare.get());
        values.put("multipath_portal_max_energy_share", config.multipathPortalMaxEnergyShare.get());
        values.put("multipath_portal_low_frequency_gain", config.multipathPortalLowFrequencyGain.get());
        values.put("multipath_perceptual_monitor_mode", config.multipathPerceptualMonitorMode.get());
        values.put("multipath_aperture_gain_scale", config.multipathApertureGainScale.get());
        values.put("multipath_aperture_area_exponent", config.multipathApertureAreaExponent.get());
        values.put("multipath_aperture_distance_penalty", config.multipathApertureDistancePenalty.get());
        values.put("multipath_edge_gain_scale", config.multipathEdgeGainScale.get());
        values.put("multipath_edge_bend_penalty", config.multipathEdgeBendPenalty.get());
        values.put("multipath_edge_cutoff_scale", config.multipathEdgeCutoffScale.get());
        values.put("multipath_recorder_detail", config.multipathRecorderDetail.get());
        values.put(
                "propeller_diffraction_route_percentile",
                config.propellerDiffractionRoutePercentile.get()
        );
        values.put(
                "propeller_diffraction_cache_ttl_ticks",
                config.propellerDiffractionCacheTtlTicks.get()
        );
        values.put(
                "propeller_diffraction_switch_margin",
                config.propellerDiffractionSwitchMargin.get()
        );
        values.put(
                "propeller_diffraction_confirmations",
                config.propellerDiffractionConfirmations.get()
        );
        values.put(
                "propeller_heavy_obstruction_outdoor_cutoff_floor",
                config.propellerHeavyObstructionOutdoorCutoffFloor.get()
        );
        values.put(
                "propeller_heavy_obstruction_outdoor_gain_floor",
                config.propellerHeavyObstructionOutdoorGainFloor.get()
        );
        values.put(
                "propeller_heavy_obstruction_enclosed_cutoff_floor",
                config.propellerHeavyObstructionEnclosedCutoffFloor.get()
        );
        values.put(
                "propeller_heavy_obstruction_enclosed_gain_floor",
                config.propellerHeavyObstructionEnclosedGainFloor.get()
        );
        values.put(
                "propeller_occlusion_smoothing_attack_alpha",
                config.propellerOcclusionSmoothingAttackAlpha.get()
        );
        values.put(
                "propeller_occlusion_smoothing_release_alpha",
                config.propellerOcclusionSmoothingReleaseAlpha.get()
        );
        values.put(
                "propeller_occlusion_cutoff_max_ratio_per_update",
                config.propellerOcclusionCutoffMaxRatioPerUpdate.get()
        );
        values.put(
                "propeller_occlusion_gain_max_change_per_update",
                config.propellerOcclusionGainMaxChangePerUpdate.get()
        );
        values.put(
                "propeller_occlusion_cache_ttl_ticks",
                config.propellerOcclusionCacheTtlTicks.get()
        );
        values.put("propeller_outside_exposure_enabled", quality.requested().exposure().propellerEnabled());
        values.put("propeller_outside_exposure_samples", quality.requested().exposure().directions());
        values.put(
                "propeller_outside_exposure_ray_length",
                config.propellerOutsideExposureRayLength.get()
        );
        values.put("propeller_outside_exposure_update_ticks", quality.requested().exposure().interval());
        values.put(
                "propeller_outside_exposure_smoothing_alpha",
                config.propellerOutsideExposureSmoothingAlpha.get()
        );
        values.put(
                "propeller_outside_compensation_mode",
                config.propellerOutsideCompensationMode.get()
        );
        values.put("flight_recorder_enabled", config.flightRecorderEnabled.get());
        values.put(
                "flight_recorder_auto_session_per_world_join",
                config.flightRecorderAutoSessionPerWorldJoin.get()
        );
        values.put(
                "flight_recorder_idle_interval_ticks",
                config.flightRecorderIdleIntervalTicks.get()
        );
        values.put(
                "flight_recorder_high_detail_interval_ticks",
                config.flightRecorderHighDetailIntervalTicks.get()
        );
        values.put(
                "flight_recorder_doppler_aggregate_interval_ticks",
                config.flightRecorderDopplerAggregateIntervalTicks.get()
        );
        values.put(
                "flight_recorder_flush_interval_ticks",
                config.flightRecorderFlushIntervalTicks.get()
        );
        values.put(
                "flight_recorder_max_buffered_lines",
                config.flightRecorderMaxBufferedLines.get()
        );
        values.put(
                "flight_recorder_max_queued_audio_events",
                config.flightRecorderMaxQueuedAudioEvents.get()
        );
        values.put(
                "flight_recorder_max_audio_events_drained_per_tick",
                config.flightRecorderMaxAudioEventsDrainedPerTick.get()
        );
        values.put(
                "flight_recorder_extreme_max_ray_samples_per_evaluation",
                config.flightRecorderExtremeMaxRaySamplesPerEvaluation.get()
        );
        values.put(
                "flight_recorder_high_detail_interval_ticks",
                config.flightRecorderHighDetailIntervalTicks.get()
        );
        values.put(
                "flight_recorder_doppler_aggregate_interval_ticks",
                config.flightRecorderDopplerAggregateIntervalTicks.get()
        );
        return values;
    }

    /**
     * Map.copyOf returns an unmodifiable map without the insertion order. It throws if any value
     * is null, so a test using this expects every entry to be non-null.
     */
    static Map<String, Object> criticalConfigForTests(SoundPhysicsConfig config) {
        return Map.copyOf(criticalConfig(config));
    }

    /**
     * Flattens the event buffer health into plain maps. Drop counts keyed by mode go through
     * enumKeyMap so they serialize with string keys.
     */
    private static Map<String, Object> eventBufferMap(SpraFlightRecorderEventBuffer.Health health) {
        return map(
                "accepting", health.accepting(),
                "capacity", health.capacity(),
                "depth", health.depth(),
                "high_water", health.highWater(),
                "offered", health.offered(),
                "drained", health.drained(),
                "dropped", health.dropped(),
                "rejected_late", health.rejectedLate(),
                "drops_by_kind", health.dropsByKind(),
                "drops_by_mode", enumKeyMap(health.dropsByMode())
        );
    }

    /**
     * Enum names are lowercased with Locale.ROOT so the output does not change with the user's
     * default locale. Under a Turkish locale, for example, "I" would otherwise lowercase to a
     * dotless i.
     */
    private static Map<String, Object> writerMap(SpraFlightRecorderWriter.Health health) {
        return map(
                "max_buffered_lines", health.maxBufferedLines(),
                "pending_lines", health.pendingLines(),
                "total_dropped", health.totalDropped(),
                "failed", health.failed(),
                "closed", health.closed(),
                "quarantined_streams", health.quarantinedStreams().stream()
                        .map(value -> value.name().toLowerCase(Locale.ROOT))
                        .toList(),
                "recent_failures", health.failures().stream()
                        .map(failure -> map(
                                "exception_class", failure.exceptionClass(),
                                "exception_message", failure.exceptionMessage(),
                                "output_path", failure.outputPath().toString(),
                                "stream", failure.stream().name().toLowerCase(Locale.ROOT),
                                "event_type", failure.eventType(),
                                "phase", failure.phase(),
                                "serialization", failure.serialization(),
                                "recoverable", failure.recoverable(),
                                "bounded_stack", failure.boundedStack()
                        ))
                        .toList()
        );
    }

    /**
     * Keeps the baseline, cumulative and delta values together with the keys that were reset or
     * overflowed, so a reader can tell a real drop from a counter restart.
     */
    private static Map<String, Object> deltaMap(SpraCounterDeltaTracker.Sample sample) {
        return map(
                "baseline", sample.baseline(),
                "cumulative", sample.cumulative(),
                "delta", sample.delta(),
                "reset_keys", sample.resetKeys(),
                "overflow_keys", sample.overflowKeys()
        );
    }

    /**
     * The fixed entries come first, in insertion order: this mod, game, loader and Java runtime.
     * The optional mods follow.
     */
    private static Map<String, Object> relevantMods() {
        LinkedHashMap<String, Object> mods = new LinkedHashMap<>();
        // This mod is always reported as present because this code runs inside it. Its version can
        // still be null if the lookup finds no container.
        mods.put("spra", map("present", true, "version", modVersion("sound_physics_remastered")));
        mods.put(
                "minecraft",
                map("present", true, "version", SharedConstants.getCurrentVersion().getName())
        );
        mods.put(
                "neoforge",
                map("present", true, "version", FMLLoader.versionInfo().neoForgeVersion())
        );
        mods.put("java", map("present", true, "version", System.getProperty("java.version")));
        for (String id : List.of(
                "sable",
                "aeronautics",
                "create",
                "createpropulsion",
                "distanthorizons")) {
            // A missing mod gives a null version, and that null alone sets "present" to false.
            String version = modVersion(id);
            mods.put(id, map("present", version != null, "version", version));
        }
        return mods;
    }

    @Nullable
    private static String modVersion(String id) {
        // getModContainerById returns an Optional. The fallback null is what callers use as the
        // "absent" signal.
        return ModList.get()
                .getModContainerById(id)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse(null);
    }

    /**
     * This yields the namespaced dimension id, for example "minecraft:overworld".
     */
    private static String dimensionId(ClientLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Reports a path relative to the game directory so recordings do not carry the full absolute
     * path. A null path gives null.
     */
    @Nullable
    private static String safeRelativePath(@Nullable Path path) {
        if (path == null) {
            return null;
        }
        try {
            // Both sides are made absolute and normalized before startsWith, so that ".." segments
            // or relative input cannot defeat the containment check. For example, with game /g and
            // path /g/logs/../rec/a.jsonl the result is "rec/a.jsonl".
            Path game = FMLLoader.getGamePath().toAbsolutePath().normalize();
            Path absolute = path.toAbsolutePath().normalize();
            // Backslashes are rewritten so Windows and Unix give the same separator. A path
            // outside the game directory is reduced to its file name alone.
            return absolute.startsWith(game)
                    ? game.relativize(absolute).toString().replace('\\', '/')
                    : path.getFileName().toString();
        } catch (Throwable ignored) {
            return path.getFileName() == null ? null : path.getFileName().toString();
        }
    }

    private static String sanitizeLabel(@Nullable String value) {
        // CR and LF become spaces so a label cannot split a line-oriented record. A null, empty or
        // whitespace-only label becomes "marker".
        String sanitized = value == null ? "marker" : value.replace('\r', ' ').replace('\n', ' ').trim();
        if (sanitized.isEmpty()) {
            sanitized = "marker";
        }
        // Labels are capped at 256 characters. A 300-character label keeps its first 256.
        return bounded(sanitized, 256);
    }

    /**
     * Flattens line breaks and truncates to at most maximum characters. Null passes through as
     * null, and nothing shorter than the limit is padded.
     */
    private static String bounded(@Nullable String value, int maximum) {
        if (value == null) {
            return null;
        }
        String line = value.replace('\r', ' ').replace('\n', ' ');
        // Truncation counts UTF-16 chars, not code points or bytes.
        return line.length() <= maximum ? line : line.substring(0, maximum);
    }

    /**
     * Two caps apply: limit bounds how many entries are kept, and maximum bounds each entry's
     * length. Entries past the limit are dropped silently. For example, with limit 2, the input
     * ["a", "b", "c"] gives ["a", "b"].
     */
    private static List<String> boundedLines(List<String> values, int limit, int maximum) {
        ArrayList<String> result = new ArrayList<>();
        for (String value : values) {
            // The check comes before adding, so the result never holds more than limit entries. A
            // limit of 0 or less gives an empty list.
            if (result.size() >= limit) {
                break;
            }
            result.add(bounded(value, maximum));
        }
        return result;
    }

    /**
     * A null vector maps to null rather than an empty map, so absence stays distinguishable from
     * the origin.
     */
    private static Map<String, Object> vec(@Nullable Vec3 value) {
        return value == null
                ? null
                : map("x", value.x, "y", value.y, "z", value.z);
    }
}
