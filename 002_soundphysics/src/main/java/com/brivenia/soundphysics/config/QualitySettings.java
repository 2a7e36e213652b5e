/*
 * Describes the acoustic quality knobs as a tree of immutable records, with REFERENCE_V2 as the
 * built-in default. validate checks the fields against fixed inclusive ranges and throws
 * IllegalArgumentException on the first one out of range, naming its config key. resolve runs
 * validate and then builds the EffectiveQualityPolicy that the rest of the mod reads. In doing so
 * it turns early reflections off when the whole feature is disabled and caps the per-emitter
 * sample counts at the configured maximum.
 */
package com.brivenia.soundphysics.config;

import java.util.Objects;

public record QualitySettings(boolean enabled, boolean earlyReflections, boolean multipath, Reflection reflection,
		Sampling sampling, Exposure exposure, Cadence cadence, OpeningWork opening,
		EarlyReflectionWork earlyWork, DistantTerrain distantTerrain) {

	public static final int REFERENCE_VERSION = 2;

	/**
	 * The seven-argument form fills the last three parts with their MEDIUM presets, as
	 * REFERENCE_V2 does.
	 */
	public QualitySettings(boolean enabled, boolean earlyReflections, boolean multipath,
			Reflection reflection, Sampling sampling, Exposure exposure, Cadence cadence) {
		this(enabled, earlyReflections, multipath, reflection, sampling, exposure, cadence,
				OpeningWork.MEDIUM, EarlyReflectionWork.MEDIUM, DistantTerrain.MEDIUM);
	}

	/**
	 * Every value here lies inside the ranges validate enforces. This includes the propeller
	 * family's 6 rays, which is allowed because propeller rays may go as low as 4.
	 */
	public static final QualitySettings REFERENCE_V2 = new QualitySettings(true, true, true,
			new Reflection(32, 4, true, new Families(new Limit(6, 2), new Limit(12, 2), new Limit(16, 3), new Limit(8, 2))),
			new Sampling(true, 6, 8, 64), new Exposure(true, 16, 5), new Cadence(5, 5, false));

	public record Limit(int rays, int bounces) {}
	public record Families(Limit propeller, Limit crosswind, Limit continuous, Limit veryFar) {}
	public record Reflection(int rays, int bounces, boolean adaptive, Families families) {}
	public record Sampling(boolean extended, int small, int large, int maximum) {}
	public record Exposure(boolean propellerEnabled, int directions, int interval) {}
	public record Cadence(int soundInterval, int recordInterval, boolean moving) {}
	public record OpeningWork(boolean apertureEnabled, boolean edgeEnabled, double maxSearchDistance,
			int maxSearchNodes, int maxCandidates, int maxRoutes, int ownerBudgetMs) {
		public static final OpeningWork MEDIUM = new OpeningWork(true, true, 12.0, 1024, 24, 2, 2);

		/**
		 * The multiplication is done in long, so MEDIUM's 2 ms gives 2,000,000 ns.
		 */
		public long ownerBudgetNanos() { return (long) this.ownerBudgetMs * 1_000_000L; }

		/**
		 * Compares every field except ownerBudgetMs, so a change to the time budget alone counts
		 * as the same search; Double.compare also treats NaN as equal to itself.
		 */
		public boolean sameSearch(OpeningWork other) {
			return this.apertureEnabled == other.apertureEnabled
					&& this.edgeEnabled == other.edgeEnabled
					&& java.lang.Double.compare(this.maxSearchDistance, other.maxSearchDistance) == 0
					&& this.maxSearchNodes == other.maxSearchNodes
					&& this.maxCandidates == other.maxCandidates
					&& this.maxRoutes == other.maxRoutes;
		}
	}
	public record EarlyReflectionWork(int localDirections, int localRadius, int castsPerEmission,
			int castsPerTick, int maxNativeSources, int propellerRescueCasts) {
		/**
		 * The five-argument form sets propellerRescueCasts to 4, which MEDIUM uses.
		 */
		public EarlyReflectionWork(
				int localDirections, int localRadius, int castsPerEmission,
				int castsPerTick, int maxNativeSources) {
			this(localDirections, localRadius, castsPerEmission, castsPerTick,
					maxNativeSources, 4);
		}

		public static final EarlyReflectionWork MEDIUM =
				new EarlyReflectionWork(8, 24, 32, 128, 16);

		public record Measurement(int directions, int radius, int castsPerEmission,
				int castsPerTick, int propellerRescueCasts) {}

		public Measurement measurement() {
			return new Measurement(this.localDirections, this.localRadius,
					this.castsPerEmission, this.castsPerTick,
					this.propellerRescueCasts);
		}

		/**
		 * Leaves out maxNativeSources, as Measurement does, so changing only that limit counts as
		 * the same measurement.
		 */
		public boolean sameMeasurement(EarlyReflectionWork other) {
			return this.localDirections == other.localDirections
					&& this.localRadius == other.localRadius
					&& this.castsPerEmission == other.castsPerEmission
					&& this.castsPerTick == other.castsPerTick
					&& this.propellerRescueCasts == other.propellerRescueCasts;
		}
	}
	public record DistantTerrain(boolean enabled, int probeInterval) {
		public static final DistantTerrain MEDIUM = new DistantTerrain(true, 20);
	}

	public QualitySettings validate() {
		// The null checks run first, so the range checks below never dereference a missing part.
		Objects.requireNonNull(this.reflection, "reflection");
		Objects.requireNonNull(this.sampling, "sampling");
		Objects.requireNonNull(this.exposure, "exposure");
		Objects.requireNonNull(this.cadence, "cadence");
		Objects.requireNonNull(this.opening, "opening work");
		Objects.requireNonNull(this.earlyWork, "early reflection work");
		Objects.requireNonNull(this.distantTerrain, "distant terrain");
		range("environment_evaluation_ray_count", this.reflection.rays, 8, 64);
		range("environment_evaluation_ray_bounces", this.reflection.bounces, 2, 64);
		Families f = Objects.requireNonNull(this.reflection.families, "reflection families");
		validateLimit("propeller", f.propeller, 24, 3);
		validateLimit("crosswind", f.crosswind, 12, 2);
		validateLimit("continuous", f.continuous, 32, 4);
		validateLimit("very_far", f.veryFar, 12, 2);
		range("propeller_large_emitter_small_samples", this.sampling.small, 1, 64);
		range("propeller_large_emitter_large_samples", this.sampling.large, 1, 64);
		range("propeller_large_emitter_max_samples", this.sampling.maximum, 1, 64);
		range("propeller_outside_exposure_samples", this.exposure.directions, 4, 96);
		range("propeller_outside_exposure_update_ticks", this.exposure.interval, 1, 200);
		// Only the lower bound matters here, since the upper bound is the int maximum.
		range("sound_update_interval", this.cadence.soundInterval, 1, Integer.MAX_VALUE);
		range("record_acoustic_update_interval_ticks", this.cadence.recordInterval, 1, 200);
		// Checked by hand because range takes ints. NaN and infinities fail the finiteness test;
		// for example, 12.0 passes while 1.5 or 40.0 is rejected.
		if (!Double.isFinite(this.opening.maxSearchDistance)
				|| this.opening.maxSearchDistance < 2.0
				|| this.opening.maxSearchDistance > 32.0) {
			throw new IllegalArgumentException("multipath_max_search_distance=" + this.opening.maxSearchDistance + "; expected 2..32");
		}
		range("multipath_max_search_nodes", this.opening.maxSearchNodes, 64, 8192);
		range("multipath_max_candidates", this.opening.maxCandidates, 1, 128);
		// Zero is accepted here and for propellerRescueCasts; every other count checked here must
		// be at least 1.
		range("multipath_max_routes_per_group", this.opening.maxRoutes, 0, 2);
		range("multipath_owner_work_budget_ms", this.opening.ownerBudgetMs, 1, 10);
		range("propeller_early_reflection_rescue_casts",
				this.earlyWork.propellerRescueCasts, 0, 8);
		range("early_reflection_local_field_directions", this.earlyWork.localDirections, 8, 16);
		range("early_reflection_local_field_radius", this.earlyWork.localRadius, 8, 64);
		range("early_reflection_supplemental_casts_per_emission", this.earlyWork.castsPerEmission, 16, 64);
		range("early_reflection_supplemental_casts_per_tick", this.earlyWork.castsPerTick, 32, 512);
		range("early_reflection_max_native_sources", this.earlyWork.maxNativeSources, 1, 32);
		range("distant_horizons_far_propeller_probe_interval_ticks", this.distantTerrain.probeInterval, 10, 200);
		return this;
	}

	/**
	 * Propeller rays may be as low as 4, while the other families need at least 8; for example,
	 * Limit(6, 2) passes for propeller but fails for crosswind.
	 */
	private static void validateLimit(String family, Limit limit, int maxRays, int maxBounces) {
		Objects.requireNonNull(limit, family + " ceiling");
		range("adaptive_" + family + "_max_rays", limit.rays,
				"propeller".equals(family) ? 4 : 8, maxRays);
		range("adaptive_" + family + "_max_bounces", limit.bounces, 2, maxBounces);
	}

	/**
	 * Both bounds are inclusive; a failure reads like sound_update_interval=0; expected
	 * 1..2147483647.
	 */
	private static void range(String key, int value, int minimum, int maximum) {
		if (value < minimum || value > maximum) {
			throw new IllegalArgumentException(key + "=" + value + "; expected " + minimum + ".." + maximum);
		}
	}

	public EffectiveQualityPolicy resolve() {
		this.validate();
		// Early reflections are on only when the whole system is on. The sample counts are capped
		// at the maximum: small 6, large 8 and maximum 4 resolve to 4 and 4, while the reference
		// maximum of 64 leaves 6 and 8.
		return new EffectiveQualityPolicy(this.enabled, this.enabled && this.earlyReflections, this.multipath, this.reflection,
				new Sampling(this.sampling.extended, Math.min(this.sampling.small, this.sampling.maximum), Math.min(this.sampling.large, this.sampling.maximum), this.sampling.maximum),
				this.exposure, this.cadence, this.opening, this.earlyWork, this.distantTerrain);
	}
}
