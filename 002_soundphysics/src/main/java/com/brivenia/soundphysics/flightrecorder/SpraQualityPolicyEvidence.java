/*
 * Flattens the active quality configuration into nested string-keyed maps for flight-recorder
 * output. publication wraps the applied state's revision, profile names, versions and requested
 * entries around the effective policy. map expands that policy section by section, and limit
 * supplies the two-field shape shared by each reflection family. Nothing is stored between calls,
 * so each call reads the accessors afresh.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.config.QualitySettings;

import java.util.Map;

public final class SpraQualityPolicyEvidence {
    private SpraQualityPolicyEvidence() {
    }

    /**
     * Builds the top-level record for one applied configuration, pairing what was requested with
     * the resolved policy under "effective_quality". Map.of rejects null values, so a null profile
     * name or version here throws NullPointerException instead of being written.
     */
    public static Map<String, Object> publication(QualityConfiguration.Applied state) {
        return Map.of("quality_revision", state.revision(),
                "quality_profile", state.namedProfile(),
                "quality_base_profile", state.baseProfile(),
                "quality_catalog_version", state.catalogVersion(),
                "quality_reference_version", state.referenceVersion(),
                "requested_quality", QualityConfiguration.requestedEntries(state),
                "effective_quality", map(state.policy()));
    }

    /**
     * Reads each settings group once into a local and nests one map per group, so the output
     * mirrors the policy's structure. Reflection holds rays, bounces, adaptive and a families map,
     * while opening, early_work and distant_terrain are read straight off the policy.
     */
    public static Map<String, Object> map(EffectiveQualityPolicy policy) {
        QualitySettings.Reflection reflection = policy.reflection();
        QualitySettings.Families families = reflection.families();
        QualitySettings.Sampling sampling = policy.sampling();
        QualitySettings.Exposure exposure = policy.exposure();
        QualitySettings.Cadence cadence = policy.cadence();
        // These are exactly ten top-level pairs, the most Map.of accepts, so another section needs
        // Map.ofEntries or a nested map. Map.of also fixes no iteration order, so consumers must
        // look values up by key.
        return Map.of(
                "enabled", policy.enabled(),
                "early_reflections", policy.earlyReflections(),
                "multipath", policy.multipath(),
                "reflection", Map.of("rays", reflection.rays(),
                        "bounces", reflection.bounces(),
                        "adaptive", reflection.adaptive(),
                        "families", Map.of("propeller", limit(families.propeller()),
                                "crosswind", limit(families.crosswind()),
                                "continuous", limit(families.continuous()),
                                "very_far", limit(families.veryFar()))),
                "sampling", Map.of("extended", sampling.extended(),
                        "small", sampling.small(),
                        "large", sampling.large(),
                        "maximum", sampling.maximum()),
                "exposure", Map.of("propeller_enabled", exposure.propellerEnabled(),
                        "directions", exposure.directions(),
                        "interval", exposure.interval()),
                "cadence", Map.of("sound_interval", cadence.soundInterval(),
                        "record_interval", cadence.recordInterval(),
                        "moving", cadence.moving()),
                "opening", Map.of("aperture_enabled", policy.opening().apertureEnabled(),
                        "edge_enabled", policy.opening().edgeEnabled(),
                        "max_search_distance", policy.opening().maxSearchDistance(),
                        "max_search_nodes", policy.opening().maxSearchNodes(),
                        "max_candidates", policy.opening().maxCandidates(),
                        "max_routes", policy.opening().maxRoutes(),
                        "owner_budget_ms", policy.opening().ownerBudgetMs()),
                "early_work", Map.of("local_directions", policy.earlyWork().localDirections(),
                        "local_radius", policy.earlyWork().localRadius(),
                        "casts_per_emission", policy.earlyWork().castsPerEmission(),
                        "casts_per_tick", policy.earlyWork().castsPerTick(),
                        "max_native_sources", policy.earlyWork().maxNativeSources(),
                        "propeller_rescue_casts", policy.earlyWork().propellerRescueCasts()),
                "distant_terrain", Map.of("enabled", policy.distantTerrain().enabled(),
                        "probe_interval", policy.distantTerrain().probeInterval()));
    }

    /**
     * Each family limit becomes a two-entry map of its rays and bounces, e.g. {rays=…, bounces=…}
     * under "propeller".
     */
    private static Map<String, Object> limit(QualitySettings.Limit limit) {
        return Map.of("rays", limit.rays(), "bounces", limit.bounces());
    }
}
