/*
 * Measures how open the space around the listener is by casting weighted rays through
 * OpenFieldRayProbe, smooths that score over time, and uses it to lift the direct gain and cutoff
 * floor of propeller sounds, soften their occlusion, or add shelter occlusion when the listener is
 * enclosed. The sampleExposure methods resolve a geometry identity and a continuity identity for
 * the scene. They reuse the single cached ExposureState when time, settings, position and geometry
 * still match; otherwise they run an IsolatedSampler to completion and store the new state.
 * Compensation callers either let the apply methods sample or pass a precomputed ExposureResult,
 * and shelter callers run computeShelter before applyShelterOcclusion. All state is static: a
 * volatile cache, latest* diagnostic fields, atomic counters, and a lifecycle epoch that
 * clearState bumps so that sampling begun before a reset does not store its result.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy.SoundContext;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.AcousticSpace;
import com.brivenia.soundphysics.acoustic.OpenFieldRayProbe;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderRayEvidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PropellerOutsideExposure {
	/**
	 * Fallbacks used by the setting helpers near the end of the class only when
	 * SoundPhysicsMod.CONFIG is null. With a config present, values come from config or the
	 * quality policy and are clamped instead. A sample count of 16 selects the structured 6 up, 8
	 * horizontal, 2 down layout.
	 */
	private static final int DEFAULT_SAMPLES = 16;
	private static final double DEFAULT_RAY_LENGTH = 256.0;
	private static final int DEFAULT_UPDATE_TICKS = 5;
	private static final double DEFAULT_SMOOTHING_ALPHA = 0.25;
	private static final double DEFAULT_UPWARD_BIAS = 1.0;
	private static final double DEFAULT_HORIZONTAL_BIAS = 1.3;
	private static final double DEFAULT_DOWNWARD_BIAS = 0.4;
	/**
	 * Squared distance, so a listener who has moved more than one block since the cached sample
	 * forces a resample even inside the update interval.
	 */
	private static final double LISTENER_RESAMPLE_DISTANCE_SQR = 1.0;
	/**
	 * The golden angle in radians. Stepping each direction's azimuth by it spreads rays around the
	 * vertical axis without lining them up.
	 */
	private static final double GOLDEN_ANGLE = 2.399963229728653;
	/**
	 * Together with DOWNWARD_RAY_Y this splits directions into three weight categories for
	 * directionWeight: y >= 0.15 is upward, y <= -0.15 is downward, and anything strictly between
	 * counts as horizontal.
	 */
	private static final double UPWARD_RAY_Y = 0.15;
	private static final double DOWNWARD_RAY_Y = -0.15;

	/**
	 * When the caller passes dhStrength of at least 0.5, applyExposure multiplies both the gain
	 * floor and the cutoff floor by DH_STRONG_FLOOR_SCALE, halving them.
	 */
	private static final double DH_STRONG_THRESHOLD = 0.5;
	private static final double DH_STRONG_FLOOR_SCALE = 0.5;
	private static final double EPSILON = 1.0E-6;
	/**
	 * Each of the three log kinds (exposure, compensation, shelter) is written at most once per 20
	 * game ticks, tracked by its own latest*LogGameTime field.
	 */
	private static final long LOG_INTERVAL_TICKS = 20L;

	/**
	 * Handed to OpenFieldRayProbe.Settings together with a depth limit of 2. There are three
	 * entries, each 0.7 times the one before.
	 */
	private static final double[] LISTENER_DEPTH_WEIGHTS = {1.0, 0.7, 0.49};

	/**
	 * Classification bands for classifyEnclosure. Overhead rays need y >= 0.55 and horizontal rays
	 * need |y| <= 0.10; rays in neither band are ignored. Two horizontal rays form an opposed pair
	 * only if their dot product is <= -0.94, which means they point within roughly 20 degrees of
	 * exactly opposite.
	 */
	private static final double ENCLOSURE_OVERHEAD_MIN_Y = 0.55;
	private static final double ENCLOSURE_HORIZONTAL_MAX_ABS_Y = 0.10;
	private static final double ENCLOSURE_OPPOSED_MAX_DOT = -0.94;
	/**
	 * Floor and full coverage pairs fed to normalizedConfidence. Coverage at or below the floor
	 * scores 0, coverage at or above full scores 1, and values in between follow smoothstep.
	 */
	private static final double ENCLOSURE_OVERHEAD_FLOOR = 0.55;
	private static final double ENCLOSURE_OVERHEAD_FULL = 0.85;
	private static final double ENCLOSURE_HORIZONTAL_FLOOR = 0.50;
	private static final double ENCLOSURE_HORIZONTAL_FULL = 0.80;
	private static final double ENCLOSURE_OPPOSED_FLOOR = 0.50;
	private static final double ENCLOSURE_OPPOSED_FULL = 0.75;
	/**
	 * Hysteresis for enclosure authorization. Entering needs smoothed confidence >= 0.70 on two
	 * consecutive authoritative classifications. Leaving needs <= 0.45 twice in a row. Values
	 * between the two thresholds keep the current state.
	 */
	private static final double ENCLOSURE_ENTER_THRESHOLD = 0.70;
	private static final double ENCLOSURE_EXIT_THRESHOLD = 0.45;
	private static final int ENCLOSURE_ENTER_CONFIRMATIONS = 2;
	private static final int ENCLOSURE_EXIT_CONFIRMATIONS = 2;

	/**
	 * Policy labels stamped into every ContinuityDiagnostics so readers know which identity rule
	 * produced the geometry comparison and the continuity comparison.
	 */
	private static final String LEGACY_IDENTITY_POLICY = "legacy_exact_scene_identity_v1";
	private static final String CONTINUITY_IDENTITY_POLICY = "acoustic_domain_listener_space_lifecycle_v1";
	/**
	 * Direction sets keyed by sample count, built once by createDirections and shared by every
	 * sampler. The arrays are handed out directly, so callers must not write into them.
	 */
	private static final ConcurrentMap<Integer, Vec3[]> DIRECTIONS = new ConcurrentHashMap<>();
	/**
	 * Monotonic counters reported by diagnosticsSummaryText and snapshot. resetDiagnostics zeroes
	 * them, but clearState does not.
	 */
	private static final AtomicLong sampled = new AtomicLong();
	private static final AtomicLong cacheHits = new AtomicLong();
	private static final AtomicLong failClosed = new AtomicLong();
	private static final AtomicLong sampleFailures = new AtomicLong();
	private static final AtomicLong compensationAttempts = new AtomicLong();
	private static final AtomicLong compensationApplied = new AtomicLong();
	private static final AtomicLong cachedCompensationApplied = new AtomicLong();
	private static final AtomicLong compensationSkipped = new AtomicLong();
	private static final AtomicLong continuityDiagnosticsBuilt = new AtomicLong();
	/**
	 * Bumped by clearState. It is baked into each EnclosureContinuityIdentity, so identities from
	 * before a level unload, audio reset or config reload never compare equal to newer ones.
	 * sampleExposure also compares it before storing its result.
	 */
	private static final AtomicLong enclosureLifecycleEpoch = new AtomicLong();
	private static final ContinuityDiagnostics CONTINUITY_DIAGNOSTICS_INACTIVE =
		ContinuityDiagnostics.inactive();

	/**
	 * The only cached exposure state; sharedCacheSize therefore reports 0 or 1. It is written by
	 * sampleExposure, failClosedResult and clearState.
	 */
	private static volatile @Nullable ExposureState cache;
	/**
	 * Most recent exposure seen by any path. It is published for diagnostics and serves as the
	 * fallback ExposureResult in skip returns. It starts as a disabled, fail-closed result.
	 */
	private static volatile ExposureResult latestResult = disabledResult(0L);
	private static volatile ContinuityDiagnostics latestContinuityDiagnostics =
		CONTINUITY_DIAGNOSTICS_INACTIVE;
	private static volatile long latestObservedGameTime;
	private static volatile int latestSourceId = -1;
	private static volatile String latestSound = "none";
	private static volatile float latestOldGain;
	private static volatile float latestNewGain;
	private static volatile float latestOldCutoff;
	private static volatile float latestNewCutoff;
	private static volatile double latestCompensationExposure;
	private static volatile CompensationMode latestMode = CompensationMode.FLOOR_DIRECT;
	private static volatile SkipReason latestSkipReason = SkipReason.FAIL_CLOSED;
	private static volatile boolean latestPostFarField;
	private static volatile float latestFarFieldGainMultiplier = 1.0F;
	private static volatile float latestFarFieldCutoffMultiplier = 1.0F;
	private static volatile float latestDhGainMultiplier = 1.0F;
	private static volatile float latestDhCutoffMultiplier = 1.0F;
	private static volatile double latestDhStrength;
	private static volatile double latestOldOcclusion;
	private static volatile double latestNewOcclusion;
	private static volatile ShelterResult latestShelter = unevaluatedShelter();
	private static volatile double latestShelterOldOcclusion;
	private static volatile double latestShelterNewOcclusion;
	private static volatile double latestShelterExtraOcclusion;
	/**
	 * Long.MIN_VALUE marks "never logged", so the first log call of each kind always writes
	 * regardless of game time.
	 */
	private static volatile long latestExposureLogGameTime = Long.MIN_VALUE;
	private static volatile long latestCompensationLogGameTime = Long.MIN_VALUE;
	private static volatile long latestShelterLogGameTime = Long.MIN_VALUE;

	private PropellerOutsideExposure() {}

	/**
	 * This overload and those below it all funnel into the full applyDirectCompensation. Missing
	 * arguments default to the current quality policy, far-field and dh multipliers of 1.0,
	 * dhStrength 0, and no precomputed exposure, so that the exposure is sampled on demand.
	 */
	public static DirectSound applyDirectCompensation(int sourceId, SoundContext context, AcousticScene scene, Vec3 listenerPos, long gameTime, float directCutoff, float directGain, boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound) {
		return applyDirectCompensation(EffectiveQualityPolicy.current(), sourceId, context, scene,
			listenerPos, gameTime, directCutoff, directGain, auxOnly, underwater, sound);
	}

	public static DirectSound applyDirectCompensation(
		EffectiveQualityPolicy quality, int sourceId, SoundContext context,
		AcousticScene scene, Vec3 listenerPos, long gameTime, float directCutoff,
		float directGain, boolean auxOnly, boolean underwater,
		@Nullable ResourceLocation sound) {
		return applyDirectCompensation(quality, sourceId, context, scene, listenerPos, gameTime,
			directCutoff, directGain, auxOnly, underwater, sound, false, 1.0F, 1.0F, 1.0F, 1.0F, 0.0D);
	}

	public static DirectSound applyDirectCompensation(int sourceId, SoundContext context, AcousticScene scene, Vec3 listenerPos, long gameTime, float directCutoff, float directGain, boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound, boolean postFarField, float farFieldGainMultiplier, float farFieldCutoffMultiplier, float dhGainMultiplier, float dhCutoffMultiplier, double dhStrength) {
		return applyDirectCompensation(EffectiveQualityPolicy.current(), sourceId, context, scene,
			listenerPos, gameTime, directCutoff, directGain, auxOnly, underwater, sound,
			postFarField, farFieldGainMultiplier, farFieldCutoffMultiplier, dhGainMultiplier,
			dhCutoffMultiplier, dhStrength);
	}

	public static DirectSound applyDirectCompensation(
		EffectiveQualityPolicy quality, int sourceId, SoundContext context,
		AcousticScene scene, Vec3 listenerPos, long gameTime, float directCutoff,
		float directGain, boolean auxOnly, boolean underwater,
		@Nullable ResourceLocation sound, boolean postFarField, float farFieldGainMultiplier,
		float farFieldCutoffMultiplier, float dhGainMultiplier, float dhCutoffMultiplier,
		double dhStrength) {
		return applyDirectCompensation(quality, sourceId, context, scene, listenerPos, gameTime,
			directCutoff, directGain, auxOnly, underwater, sound, postFarField, farFieldGainMultiplier,
			farFieldCutoffMultiplier, dhGainMultiplier, dhCutoffMultiplier, dhStrength, null);
	}

	/**
	 * A non-null precomputedExposure is used as is, which lets a caller that already sampled share
	 * one ExposureResult across several sounds without running the ray probe again.
	 */
	public static DirectSound applyDirectCompensation(int sourceId, SoundContext context, AcousticScene scene, Vec3 listenerPos, long gameTime, float directCutoff, float directGain, boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound, boolean postFarField, float farFieldGainMultiplier, float farFieldCutoffMultiplier, float dhGainMultiplier, float dhCutoffMultiplier, double dhStrength, @Nullable ExposureResult precomputedExposure) {
		return applyDirectCompensation(EffectiveQualityPolicy.current(), sourceId, context,
			scene, listenerPos, gameTime, directCutoff, directGain, auxOnly, underwater, sound,
			postFarField, farFieldGainMultiplier, farFieldCutoffMultiplier, dhGainMultiplier,
			dhCutoffMultiplier, dhStrength, precomputedExposure);
	}

	public static DirectSound applyDirectCompensation(
		EffectiveQualityPolicy quality, int sourceId, SoundContext context,
		AcousticScene scene, Vec3 listenerPos, long gameTime, float directCutoff,
		float directGain, boolean auxOnly, boolean underwater,
		@Nullable ResourceLocation sound, boolean postFarField, float farFieldGainMultiplier,
		float farFieldCutoffMultiplier, float dhGainMultiplier, float dhCutoffMultiplier,
		double dhStrength, @Nullable ExposureResult precomputedExposure) {
		// Order matters. Guards are checked first and record a skip. Occlusion-reduction mode
		// leaves the direct path untouched. Only then is exposure obtained and the gain and cutoff
		// floors applied.
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		CompensationMode mode = compensationMode(config);
		SkipReason guard = guardReason(quality, config, context, directGain, auxOnly, underwater);
		if (guard != null) {
			compensationSkipped.incrementAndGet();
			// The skip is recorded with old and new values equal and compensation exposure 0. The
			// current latestResult is passed back in, so the published exposure does not change.
			recordLatest(sourceId, context, sound, latestResult, 0.0, mode, directCutoff, directGain,
				directCutoff, directGain, postFarField, farFieldGainMultiplier, farFieldCutoffMultiplier,
				dhGainMultiplier, dhCutoffMultiplier, dhStrength, guard, gameTime, false);
			return new DirectSound(directCutoff, directGain, false, guard.diagnosticName(), 0.0, latestResult);
		}

		// In occlusion-reduction mode the direct path does nothing. It reports whatever skip
		// reason and compensation exposure the occlusion path last recorded, without calling
		// recordLatest.
		if (mode == CompensationMode.OCCLUSION_REDUCTION) {
			compensationSkipped.incrementAndGet();
			return new DirectSound(directCutoff, directGain, false, latestSkipReason.diagnosticName(),
				latestCompensationExposure, latestResult);
		}

		// Sampling happens here rather than before the guards, so non-propeller, aux-only,
		// underwater and zero-gain sounds never cost a ray cast.
		ExposureResult exposure = precomputedExposure == null
			? sampleExposure(quality, scene, listenerPos, gameTime)
			: precomputedExposure;
		return applyExposure(sourceId, context, exposure, gameTime, directCutoff, directGain,
			sound, false, mode, postFarField, farFieldGainMultiplier, farFieldCutoffMultiplier,
			dhGainMultiplier, dhCutoffMultiplier, dhStrength);
	}

	/**
	 * Cache-only variant: it never samples. It applies compensation from the shared cached state
	 * only when that state is fresh, and otherwise leaves the direct values unchanged with a
	 * fail_closed reason.
	 */
	public static DirectSound applyCachedDirectCompensation(int sourceId, SoundContext context, long gameTime, float directCutoff, float directGain, boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound) {
		return applyCachedDirectCompensation(EffectiveQualityPolicy.current(), sourceId,
			context, gameTime, directCutoff, directGain, auxOnly, underwater, sound);
	}

	public static DirectSound applyCachedDirectCompensation(
		EffectiveQualityPolicy quality, int sourceId, SoundContext context,
		long gameTime, float directCutoff, float directGain, boolean auxOnly,
		boolean underwater, @Nullable ResourceLocation sound) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		CompensationMode mode = compensationMode(config);
		SkipReason guard = guardReason(quality, config, context, directGain, auxOnly, underwater);
		if (guard != null) {
			compensationSkipped.incrementAndGet();
			recordLatest(sourceId, context, sound, latestResult, 0.0, mode, directCutoff, directGain,
				directCutoff, directGain, false, 1.0F, 1.0F, 1.0F, 1.0F, 0.0, guard, gameTime, true);
			return new DirectSound(directCutoff, directGain, false, guard.diagnosticName(), 0.0, latestResult);
		}

		if (mode == CompensationMode.OCCLUSION_REDUCTION) {
			compensationSkipped.incrementAndGet();
			return new DirectSound(directCutoff, directGain, false, latestSkipReason.diagnosticName(),
				latestCompensationExposure, latestResult);
		}

		ExposureState state = cache;
		// A cached result is accepted for twice the update interval, and at least 1 tick. With an
		// interval of 5, a state sampled at tick 100 is usable through tick 110 and rejected at
		// 111.
		int maxAge = Math.max(updateTicks(quality, config) * 2, 1);
		// A missing cache, a fail-closed cached result, or a game time earlier than the cached
		// sample (a rollback) all count as unusable, just like an over-age cache.
		if (state == null || state.result.failClosed() || gameTime < state.lastGameTime || gameTime - state.lastGameTime > maxAge) {
			compensationSkipped.incrementAndGet();
			recordLatest(sourceId, context, sound, latestResult, 0.0, mode, directCutoff, directGain,
				directCutoff, directGain, false, 1.0F, 1.0F, 1.0F, 1.0F, 0.0, SkipReason.FAIL_CLOSED, gameTime, true);
			return new DirectSound(directCutoff, directGain, false, SkipReason.FAIL_CLOSED.diagnosticName(), 0.0, latestResult);
		}

		// The cached path has no far-field or dh inputs, so neutral multipliers and dhStrength 0
		// are passed. The full gain and cutoff floors therefore apply.
		DirectSound result = applyExposure(sourceId, context, state.result, gameTime, directCutoff, directGain,
			sound, true, mode, false, 1.0F, 1.0F, 1.0F, 1.0F, 0.0);

		if (result.applied()) {
			cachedCompensationApplied.incrementAndGet();
		}

		return result;
	}

	/**
	 * Overloads funnel into the full applyOcclusionReduction with the current quality policy and,
	 * where missing, no precomputed exposure.
	 */
	public static OcclusionResult applyOcclusionReduction(int sourceId, SoundContext context, AcousticScene scene, Vec3 listenerPos, long gameTime, double directOcclusion, boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound) {
		return applyOcclusionReduction(EffectiveQualityPolicy.current(), sourceId, context, scene,
			listenerPos, gameTime, directOcclusion, auxOnly, underwater, sound);
	}

	public static OcclusionResult applyOcclusionReduction(
		EffectiveQualityPolicy quality, int sourceId, SoundContext context,
		AcousticScene scene, Vec3 listenerPos, long gameTime, double directOcclusion,
		boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound) {
		return applyOcclusionReduction(quality, sourceId, context, scene, listenerPos, gameTime,
			directOcclusion, auxOnly, underwater, sound, null);
	}

	public static OcclusionResult applyOcclusionReduction(int sourceId, SoundContext context, AcousticScene scene, Vec3 listenerPos, long gameTime, double directOcclusion, boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound, @Nullable ExposureResult precomputedExposure) {
		return applyOcclusionReduction(EffectiveQualityPolicy.current(), sourceId, context, scene,
			listenerPos, gameTime, directOcclusion, auxOnly, underwater, sound, precomputedExposure);
	}

	/**
	 * Softens direct occlusion for propeller sounds in proportion to outside exposure. It acts
	 * only when the configured compensation mode is occlusion_reduction, and it returns occlusion
	 * unchanged otherwise.
	 */
	public static OcclusionResult applyOcclusionReduction(
		EffectiveQualityPolicy quality, int sourceId, SoundContext context,
		AcousticScene scene, Vec3 listenerPos, long gameTime, double directOcclusion,
		boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound,
		@Nullable ExposureResult precomputedExposure) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		CompensationMode mode = compensationMode(config);
		// Skip returns carry the caller's exposure if one was given, otherwise the last published
		// one, so callers always receive a non-null exposure.
		ExposureResult fallbackExposure = precomputedExposure == null ? latestResult : precomputedExposure;
		// In the other modes this returns immediately, touching no counters or latest* fields.
		if (mode != CompensationMode.OCCLUSION_REDUCTION) {
			return new OcclusionResult(directOcclusion, false, 0.0,
				SkipReason.NO_FLOOR_IMPROVEMENT.diagnosticName(), fallbackExposure);
		}

		// A gain of 1.0 is passed so the zero-gain guard can never fire here; only the config,
		// propeller, aux-only and underwater checks apply.
		SkipReason guard = guardReason(quality, config, context, 1.0F, auxOnly, underwater);
		if (guard != null) {
			compensationSkipped.incrementAndGet();
			// Guard skips update only the mode and skip reason, not latestResult or the occlusion
			// values.
			latestMode = mode;
			latestSkipReason = guard;
			return new OcclusionResult(directOcclusion, false, 0.0,
				guard.diagnosticName(), fallbackExposure);
		}

		ExposureResult exposure = precomputedExposure == null
			? sampleExposure(quality, scene, listenerPos, gameTime)
			: precomputedExposure;
		// A smoothed exposure of 0 is treated like fail-closed, because there is nothing to
		// compensate.
		if (exposure.failClosed() || exposure.smoothed() <= 0.0) {
			compensationSkipped.incrementAndGet();
			latestMode = mode;
			latestSkipReason = SkipReason.FAIL_CLOSED;
			return new OcclusionResult(directOcclusion, false, 0.0,
				SkipReason.FAIL_CLOSED.diagnosticName(), exposure);
		}

		double compensationExposure = compensationExposure(config, exposure.smoothed());
		if (compensationExposure <= 0.0) {
			compensationSkipped.incrementAndGet();
			recordOcclusionLatest(sourceId, context, sound, exposure, compensationExposure,
				directOcclusion, directOcclusion, gameTime, SkipReason.EXPOSURE_BELOW_START);
			return new OcclusionResult(directOcclusion, false, compensationExposure,
				SkipReason.EXPOSURE_BELOW_START.diagnosticName(), exposure);
		}

		compensationAttempts.incrementAndGet();
		// The reduction fraction is compensation exposure times configured strength, clamped to
		// [0, 1]. Occlusion is then interpolated from its current value toward current times
		// minScale. Example: occlusion 2.0, compensation 0.8, strength 0.5 and minScale 0.25 give
		// reduction 0.4, target 0.5, and result 2.0 + 0.4 * (0.5 - 2.0) = 1.4.
		double reduction = Mth.clamp(
			compensationExposure * config.propellerOutsideOcclusionReductionStrength.get(),
			0.0, 1.0);
		double minScale = Mth.clamp(config.propellerOutsideMinOcclusionScale.get(), 0.0, 1.0);
		double softenedOcclusion = Mth.lerp(reduction, directOcclusion, directOcclusion * minScale);
		// Counted as applied only if occlusion dropped by more than EPSILON. A direct occlusion of
		// 0, or a minScale of 1, therefore always reports no_floor_improvement.
		boolean applied = softenedOcclusion < directOcclusion - EPSILON;
		SkipReason reason = applied ? SkipReason.APPLIED : SkipReason.NO_FLOOR_IMPROVEMENT;

		if (applied) {
			compensationApplied.incrementAndGet();
		} else {
			compensationSkipped.incrementAndGet();
		}

		recordOcclusionLatest(sourceId, context, sound, exposure, compensationExposure,
			directOcclusion, softenedOcclusion, gameTime, reason);
		return new OcclusionResult(softenedOcclusion, applied, compensationExposure,
			reason.diagnosticName(), exposure);
	}

	/**
	 * Same computation as computeShelterIsolated, but it also publishes the result as
	 * latestShelter for diagnostics and snapshot.
	 */
	public static ShelterResult computeShelter(ExposureResult exposure, double listenerToPropellerDistance, double propellerRadius) {
		ShelterResult result = computeShelterValue(exposure, listenerToPropellerDistance, propellerRadius);
		latestShelter = result;
		return result;
	}

	public static ShelterResult computeShelterIsolated(
		ExposureResult exposure,
		double listenerToPropellerDistance,
		double propellerRadius
	) {
		return computeShelterValue(exposure, listenerToPropellerDistance, propellerRadius);
	}

	/**
	 * Combines three factors into effective shelter: how enclosed the listener is by outside
	 * exposure, how far the listener is beyond the propeller's radius, and the enclosure
	 * confidence from the ray classification. Disabled, fail-closed and non-authoritative cases
	 * return zero shelter, each with its own reason.
	 */
	private static ShelterResult computeShelterValue(
		ExposureResult exposure,
		double listenerToPropellerDistance,
		double propellerRadius
	) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		// When shelter is disabled, outside exposure is still reported (0 if fail-closed) so
		// diagnostics show the value that would have been used.
		if (config == null || !config.propellerShelterSuppressionEnabled.get()) {
			return new ShelterResult(0.0, exposure.failClosed() ? 0.0 : Mth.clamp(exposure.smoothed(), 0.0, 1.0), 0.0,
				0.0, 0.0, "disabled");
		}

		if (exposure.failClosed()) {
			return new ShelterResult(0.0, 0.0, 0.0, 0.0, 0.0, "fail_closed");
		}

		EnclosureEvidence enclosure = exposure.enclosure();
		if (!enclosure.authoritative()) {
			return new ShelterResult(0.0, Mth.clamp(exposure.smoothed(), 0.0, 1.0), 0.0, 0.0, 0.0,
				"enclosure_unknown");
		}

		double outside = Mth.clamp(exposure.smoothed(), 0.0, 1.0);
		// Arguments are passed as (full, start), so shelter is 1 at or below exposureFull and
		// falls to 0 at exposureStart. Example: full 0.2, start 0.5 and outside 0.35 give
		// smoothstep 0.5 and rawShelter 0.5. If the two settings are equal or reversed, smoothstep
		// degrades to a step.
		double rawShelter = 1.0 - smoothstep(
			config.propellerShelterExposureFull.get(),
			config.propellerShelterExposureStart.get(),
			outside
		);
		// Distance is measured from the propeller's edge, not its centre. Negative radii count as
		// 0, and being inside the radius gives distance 0. For example, distance 20 with radius 4
		// feeds 16 into the ramp.
		double distanceFactor = smoothstep(
			config.propellerShelterDistanceStart.get(),
			config.propellerShelterDistanceFull.get(),
			Math.max(0.0, listenerToPropellerDistance - Math.max(0.0, propellerRadius))
		);
		double enclosureFactor = enclosure.shelterFactor();
		// All three factors multiply, so any one of them at 0 removes shelter entirely.
		double effectiveShelter = Mth.clamp(rawShelter * distanceFactor * enclosureFactor, 0.0, 1.0);
		String reason;
		// The reason names the first factor, in this order, that is effectively zero. An outside
		// listener reports "outside" even if the distance factor is also 0.
		if (rawShelter <= EPSILON) {
			reason = "outside";
		} else if (distanceFactor <= EPSILON) {
			reason = "close_range";
		} else if (enclosureFactor <= EPSILON) {
			reason = "locally_open";
		} else {
			reason = "sheltered";
		}
		return new ShelterResult(rawShelter, outside, distanceFactor, enclosureFactor, effectiveShelter, reason);
	}

	/**
	 * Records the shelter, the old and new occlusion, and the extra amount, clamped at 0 because
	 * the maxOcclusion cap can leave adjusted below directOcclusion. The isolated variant below
	 * records nothing.
	 */
	public static double applyShelterOcclusion(int sourceId, SoundContext context, ShelterResult shelter, double directOcclusion, boolean auxOnly, boolean underwater, @Nullable ResourceLocation sound, long gameTime) {
		double adjusted = applyShelterOcclusionValue(context, shelter, directOcclusion,
			auxOnly, underwater);
		recordShelterLatest(sourceId, sound, shelter, directOcclusion, adjusted,
			Math.max(0.0, adjusted - directOcclusion), gameTime);
		return adjusted;
	}

	public static double applyShelterOcclusionIsolated(
		SoundContext context,
		ShelterResult shelter,
		double directOcclusion,
		boolean underwater
	) {
		return applyShelterOcclusionValue(context, shelter, directOcclusion, false, underwater);
	}

	/**
	 * Adds occlusion only for aeronautics propeller sounds that are not aux-only or underwater,
	 * and only when the shelter was not fail-closed. Every other case returns directOcclusion
	 * unchanged.
	 */
	private static double applyShelterOcclusionValue(
		SoundContext context,
		ShelterResult shelter,
		double directOcclusion,
		boolean auxOnly,
		boolean underwater
	) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		if (config == null
			|| !config.propellerShelterSuppressionEnabled.get()
			|| !SoundPhysicsSoundPolicy.isAeronauticsPropeller(context)
			|| auxOnly
			|| underwater
			|| "fail_closed".equals(shelter.reason())) {
			return directOcclusion;
		}

		// Extra occlusion is maximum extra (clamped 0..8) times strength (clamped 0..1) times
		// effective shelter. For example, 4 * 0.5 * 0.6 adds 1.2, and the sum is then capped at
		// the configured maxOcclusion.
		double extra = Mth.clamp(config.propellerShelterMaxExtraOcclusion.get(), 0.0, 8.0)
			* Mth.clamp(config.propellerShelterOcclusionStrength.get(), 0.0, 1.0)
			* shelter.effectiveShelter();
		return Math.min(SoundPhysicsMod.CONFIG.maxOcclusion.get().floatValue(), directOcclusion + extra);
	}

	/**
	 * The public sampling entry points are synchronized on the class, the same monitor clearState
	 * uses, so at most one sample or reset runs at a time through them.
	 */
	public static synchronized ExposureResult sampleExposure(AcousticScene scene, Vec3 listenerPos, long gameTime) {
		return sampleExposure(EffectiveQualityPolicy.current(), scene, listenerPos, gameTime);
	}

	public static synchronized ExposureResult sampleExposure(
		EffectiveQualityPolicy quality, AcousticScene scene, Vec3 listenerPos, long gameTime
	) {
		return sampleExposure(quality, scene, listenerPos, gameTime, true);
	}

	/**
	 * The shared-consumer variant skips the propellerEnabled check, so other consumers can sample
	 * exposure even when propeller compensation is turned off in the quality policy.
	 */
	public static synchronized ExposureResult sampleExposureForSharedConsumer(
		AcousticScene scene,
		Vec3 listenerPos,
		long gameTime
	) {
		return sampleExposureForSharedConsumer(EffectiveQualityPolicy.current(), scene, listenerPos, gameTime);
	}

	public static synchronized ExposureResult sampleExposureForSharedConsumer(
		EffectiveQualityPolicy quality, AcousticScene scene, Vec3 listenerPos, long gameTime
	) {
		return sampleExposure(quality, scene, listenerPos, gameTime, false);
	}

	/**
	 * Decides between disabled, fail-closed, a cache hit, or a fresh sample, and publishes the
	 * result. Apart from the disabled case and an epoch change during sampling, the outcome is
	 * also stored as the shared cache.
	 */
	private static ExposureResult sampleExposure(
		EffectiveQualityPolicy quality,
		AcousticScene scene,
		Vec3 listenerPos,
		long gameTime,
		boolean requirePropellerConsumerEnabled
	) {
		// The epoch is captured before any work. If clearState runs while this sample is in
		// progress, the check near the end returns the result without storing it into the cache.
		long samplingEpoch = enclosureLifecycleEpoch.get();
		latestObservedGameTime = gameTime;
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		// The disabled result is published but not cached and not counted as fail-closed, so the
		// previous cache survives until another path replaces it.
		if (config == null || requirePropellerConsumerEnabled && !quality.exposure().propellerEnabled()) {
			ExposureResult result = disabledResult(gameTime);
			latestResult = result;
			return result;
		}

		AcousticSceneInfo info = scene.sceneInfo();
		// A scene whose provider fell back is not sampled; failClosedResult records the fallback
		// reason and also overwrites the cache.
		if (info.providerFallback()) {
			return failClosedResult(
				quality,
				gameTime,
				info.type(),
				"provider_fallback:" + info.fallbackReason()
			);
		}
		AcousticDomainKey acousticDomain = scene.acousticDomainKey();
		if (!acousticDomain.known()) {
			return failClosedResult(quality, gameTime, info.type(), "unknown_domain");
		}

		// These settings are read once here so the same values drive both the cache comparison and
		// a fresh sample.
		int samples = samples(quality, config);
		double rayLength = rayLength(config);
		double upwardBias = upwardBias(config);
		double horizontalBias = horizontalBias(config);
		double downwardBias = downwardBias(config);
		ResolvedExposureIdentity resolvedIdentity;
		// Identity resolution calls into the scene. Any Throwable here becomes a counted sample
		// failure and a fail-closed result instead of propagating.
		try {
			resolvedIdentity = resolveExposureIdentity(
				scene,
				listenerPos,
				info,
				acousticDomain,
				enclosureLifecycleEpoch.get()
			);
		} catch (Throwable throwable) {
			sampleFailures.incrementAndGet();
			return failClosedResult(quality, gameTime, info.type(),
				"scene_identity_failed:" + throwable.getMessage());
		}
		// Without a usable continuity key (listener block, acoustic space, or valid space id
		// missing) exposure is fail-closed rather than sampled against an unknown space.
		if (!resolvedIdentity.continuityIdentity().available()) {
			return failClosedResult(
				quality,
				gameTime,
				info.type(),
				resolvedIdentity.continuityIdentity().unavailableReason()
			);
		}
		ExposureState previous = cache;
		// The history decision is computed before the cache check so that cache hits can also
		// publish continuity diagnostics based on it.
		PreviousEvidenceDecision previousEvidence = previousEvidenceDecision(
			previous,
			resolvedIdentity,
			gameTime
		);
		// A cache hit returns the stored result marked cacheHit, without refreshing the cached
		// game time, so the update interval keeps counting from the real sample.
		if (previous != null && canUseCache(
			quality,
			previous,
			listenerPos,
			gameTime,
			samples,
			rayLength,
			upwardBias,
			horizontalBias,
			downwardBias,
			resolvedIdentity.geometryIdentity()
		)) {
			cacheHits.incrementAndGet();
			latestResult = previous.result.withCacheHit();
			publishContinuityDiagnostics(previous, resolvedIdentity, latestResult, previousEvidence,
				true, "cache_hit");
			return latestResult;
		}

		ExposureResult result;
		try {
			// The previous exposure is offered for smoothing only if the geometry identity is
			// unchanged. The previous enclosure is offered for hysteresis only if the continuity
			// identity matches and that enclosure was authoritative. Each condition is decided
			// independently in previousEvidenceDecision.
			result = sampleNow(quality, scene, listenerPos, gameTime, samples, rayLength, upwardBias,
				horizontalBias, downwardBias, info.type(), acousticDomain,
				previousEvidence.exposureForGeneralSmoothing(),
				previousEvidence.enclosureForContinuity());
			result = result.withRouteContinuityStatus(routeContinuityStatus(
				previous,
				resolvedIdentity,
				previousEvidence,
				result
			));
			sampled.incrementAndGet();
			logExposure(result, gameTime);
			// The history label reflects only whether the previous result could feed smoothing:
			// geometry equal means "retained", otherwise "discarded".
			String historyAction = previous == null
				? "no_previous"
				: previousEvidence.geometryEqual() ? "retained" : "discarded";
			publishContinuityDiagnostics(previous, resolvedIdentity, result, previousEvidence,
				false, historyAction);
		} catch (Throwable throwable) {
			sampleFailures.incrementAndGet();
			result = failClosedResult(quality, gameTime, info.type(), "sample_failed:" + throwable.getMessage());
		}

		// If the epoch moved, a reset happened after sampling began. The result is returned to
		// this caller but neither cached nor published, so it cannot revive pre-reset state.
		if (samplingEpoch != enclosureLifecycleEpoch.get()) {
			return result;
		}

		cache = new ExposureState(gameTime, listenerPos, samples, rayLength, upwardBias, horizontalBias,
			downwardBias, resolvedIdentity.geometryIdentity(), resolvedIdentity.continuityIdentity(), result);
		latestResult = result;
		return result;
	}

	public static String diagnosticsSummaryText() {
		return diagnosticsSummaryText(EffectiveQualityPolicy.current());
	}

	/**
	 * Builds a single comma-separated key=value line from the latest published exposure, shelter
	 * and compensation fields plus all counters. The age is reported as "unknown" when the result
	 * has no positive update time.
	 */
	public static String diagnosticsSummaryText(EffectiveQualityPolicy quality) {
		ExposureResult result = latestResult;
		long age = result.lastUpdateGameTime() <= 0L ? -1L : Math.max(0L, latestObservedGameTime - result.lastUpdateGameTime());
		return "enabled=" + enabledText(quality) +
			", raw=" + format(result.raw()) +
			", smoothed=" + format(result.smoothed()) +
			", comp=" + format(latestCompensationExposure) +
			", mode=" + latestMode.id() +
			", samples=" + result.samples() +
			", openRays=" + result.openRays() +
			", directSuccesses=" + result.directSuccesses() +
			", oneReflectionSuccesses=" + result.oneReflectionSuccesses() +
			", twoReflectionSuccesses=" + result.twoReflectionSuccesses() +
			", authorityFailures=" + result.authorityFailures() +
			", totalLegsCast=" + result.totalLegsCast() +
			", requiredClearDistance=" + format(result.requiredClearDistance()) +
			", maximumLegDistance=" + format(result.maximumLegDistance()) +
			", domain=" + result.domain().diagnosticName() +
			", exposureElapsedNanos=" + result.elapsedNanos() +
			", exposureCacheHit=" + result.cacheHit() +
			", exposureReason=" + result.reason() +
			", avgEffectiveDistance=" + format(result.averageEffectiveDistance()) +
			", avgHitDistance=" + format(result.averageHitDistance()) +
			", shelter=" + format(latestShelter.shelter()) +
			", shelterEffective=" + format(latestShelter.effectiveShelter()) +
			", shelterDistanceFactor=" + format(latestShelter.distanceFactor()) +
			", shelterEnclosureFactor=" + format(latestShelter.enclosureFactor()) +
			", shelterReason=" + latestShelter.reason() +
			", enclosureAuthoritative=" + result.enclosure().authoritative() +
			", enclosureReason=" + result.enclosure().reason() +
			", overheadRays=" + result.enclosure().overheadRays() +
			", authoritativeOverheadRays=" + result.enclosure().authoritativeOverheadRays() +
			", nearOverheadHits=" + result.enclosure().nearOverheadHits() +
			", overheadCoverage=" + format(result.enclosure().overheadCoverage()) +
			", horizontalRays=" + result.enclosure().horizontalRays() +
			", authoritativeHorizontalRays=" + result.enclosure().authoritativeHorizontalRays() +
			", nearHorizontalHits=" + result.enclosure().nearHorizontalHits() +
			", horizontalCoverage=" + format(result.enclosure().horizontalCoverage()) +
			", opposedPairs=" + result.enclosure().opposedPairs() +
			", authoritativeOpposedPairs=" + result.enclosure().authoritativeOpposedPairs() +
			", blockedOpposedPairs=" + result.enclosure().blockedOpposedPairs() +
			", opposedCoverage=" + format(result.enclosure().opposedCoverage()) +
			", localEnclosureRadius=" + format(result.enclosure().localRadius()) +
			", rawEnclosureConfidence=" + format(result.enclosure().rawConfidence()) +
			", smoothedEnclosureConfidence=" + format(result.enclosure().smoothedConfidence()) +
			", enclosureAuthorized=" + result.enclosure().authorized() +
			", enclosureEnterConfirmations=" + result.enclosure().enterConfirmations() +
			", enclosureExitConfirmations=" + result.enclosure().exitConfirmations() +
			", scene=" + result.sceneType() +
			", lastUpdateAgeTicks=" + (age < 0L ? "unknown" : Long.toString(age)) +
			", failClosed=" + result.failClosed() +
			", sampled=" + sampled.get() +
			", cacheHits=" + cacheHits.get() +
			", sampleFailures=" + sampleFailures.get() +
			", compensationAttempts=" + compensationAttempts.get() +
			", compensationApplied=" + compensationApplied.get() +
			", cachedCompensationApplied=" + cachedCompensationApplied.get() +
			", compensationSkipped=" + compensationSkipped.get() +
			", latestSource=" + latestSourceId +
			", latestSound=" + latestSound +
			", preBleedGain=" + format(latestOldGain) +
			", postBleedGain=" + format(latestNewGain) +
			", preBleedCutoff=" + format(latestOldCutoff) +
			", postBleedCutoff=" + format(latestNewCutoff) +
			", latestOldGain=" + format(latestOldGain) +
			", latestNewGain=" + format(latestNewGain) +
			", latestOldCutoff=" + format(latestOldCutoff) +
			", latestNewCutoff=" + format(latestNewCutoff) +
			", oldOcclusion=" + format(latestOldOcclusion) +
			", newOcclusion=" + format(latestNewOcclusion) +
			", postFarField=" + latestPostFarField +
			", farFieldGainMultiplier=" + format(latestFarFieldGainMultiplier) +
			", farFieldCutoffMultiplier=" + format(latestFarFieldCutoffMultiplier) +
			", dhGainMultiplier=" + format(latestDhGainMultiplier) +
			", dhCutoffMultiplier=" + format(latestDhCutoffMultiplier) +
			", dhStrength=" + format(latestDhStrength) +
			", skipReason=" + latestSkipReason.diagnosticName();
	}

	/**
	 * latestResult and latestShelter are read once into locals so all exposure and enclosure
	 * fields come from a single result. The other latest* fields are read one by one as the record
	 * is built.
	 */
	public static Snapshot snapshot() {
		ExposureResult exposure = latestResult;
		ShelterResult shelter = latestShelter;
		return new Snapshot(sampled.get(), cacheHits.get(), failClosed.get(), sampleFailures.get(),
			compensationAttempts.get(), compensationApplied.get(), cachedCompensationApplied.get(),
			compensationSkipped.get(), latestSourceId, latestSound, latestObservedGameTime,
			exposure.raw(), exposure.smoothed(), exposure.samples(), exposure.openRays(),
			exposure.sceneType(), exposure.failClosed(), latestMode.id(), latestSkipReason.diagnosticName(),
			latestOldGain, latestNewGain, latestOldCutoff, latestNewCutoff, latestOldOcclusion,
			latestNewOcclusion, shelter.shelter(), shelter.outsideExposure(), shelter.enclosureFactor(), shelter.effectiveShelter(),
			latestDhStrength, exposure.enclosure().authoritative(), exposure.enclosure().reason(),
			exposure.enclosure().overheadRays(), exposure.enclosure().authoritativeOverheadRays(),
			exposure.enclosure().nearOverheadHits(), exposure.enclosure().overheadCoverage(),
			exposure.enclosure().horizontalRays(), exposure.enclosure().authoritativeHorizontalRays(),
			exposure.enclosure().nearHorizontalHits(), exposure.enclosure().horizontalCoverage(),
			exposure.enclosure().opposedPairs(), exposure.enclosure().authoritativeOpposedPairs(),
			exposure.enclosure().blockedOpposedPairs(), exposure.enclosure().opposedCoverage(),
			exposure.enclosure().localRadius(), exposure.enclosure().rawConfidence(),
			exposure.enclosure().smoothedConfidence(), exposure.enclosure().authorized(),
			exposure.enclosure().enterConfirmations(), exposure.enclosure().exitConfirmations());
	}

	public static int sharedCacheSize() {
		return cache == null ? 0 : 1;
	}

	/**
	 * Flat, immutable copy of counters and latest values returned by snapshot. It references no
	 * live objects.
	 */
	public record Snapshot(long sampled, long cacheHits, long failClosed, long sampleFailures,
		long compensationAttempts, long compensationApplied, long cachedCompensationApplied,
		long compensationSkipped, int latestSourceId, String latestSound, long latestObservedGameTime,
		double rawExposure, double smoothedExposure, int exposureSamples, int openRays,
		String sceneType, boolean exposureFailClosed, String compensationMode, String latestSkipReason,
		float oldGain, float newGain, float oldCutoff, float newCutoff, double oldOcclusion,
		double newOcclusion, double shelter, double outsideExposure, double shelterEnclosureFactor,
		double effectiveShelter,
		double dhStrength, boolean enclosureAuthoritative, String enclosureReason,
		int overheadRays, int authoritativeOverheadRays, int nearOverheadHits,
		double overheadCoverage, int horizontalRays, int authoritativeHorizontalRays,
		int nearHorizontalHits, double horizontalCoverage, int opposedPairs,
		int authoritativeOpposedPairs, int blockedOpposedPairs, double opposedCoverage,
		double localEnclosureRadius, double rawEnclosureConfidence,
		double smoothedEnclosureConfidence, boolean enclosureAuthorized,
		int enclosureEnterConfirmations, int enclosureExitConfirmations) {}

	/**
	 * Resets counters and latest compensation and shelter values only. The exposure cache,
	 * latestResult, the epoch and the continuity diagnostics are left alone; clearState handles
	 * those.
	 */
	public static void resetDiagnostics() {
		sampled.set(0L);
		cacheHits.set(0L);
		failClosed.set(0L);
		sampleFailures.set(0L);
		compensationAttempts.set(0L);
		compensationApplied.set(0L);
		cachedCompensationApplied.set(0L);
		compensationSkipped.set(0L);
		continuityDiagnosticsBuilt.set(0L);
		latestSourceId = -1;
		latestSound = "none";
		latestOldGain = 0.0F;
		latestNewGain = 0.0F;
		latestOldCutoff = 0.0F;
		latestNewCutoff = 0.0F;
		latestCompensationExposure = 0.0;
		latestMode = CompensationMode.FLOOR_DIRECT;
		latestSkipReason = SkipReason.FAIL_CLOSED;
		latestPostFarField = false;
		latestFarFieldGainMultiplier = 1.0F;
		latestFarFieldCutoffMultiplier = 1.0F;
		latestDhGainMultiplier = 1.0F;
		latestDhCutoffMultiplier = 1.0F;
		latestDhStrength = 0.0;
		latestOldOcclusion = 0.0;
		latestNewOcclusion = 0.0;
		latestShelter = unevaluatedShelter();
		latestShelterOldOcclusion = 0.0;
		latestShelterNewOcclusion = 0.0;
		latestShelterExtraOcclusion = 0.0;
		latestExposureLogGameTime = Long.MIN_VALUE;
		latestCompensationLogGameTime = Long.MIN_VALUE;
		latestShelterLogGameTime = Long.MIN_VALUE;
	}

	/**
	 * Level unload, audio library reset and config reload all bump the epoch and drop the cache
	 * through clearState. They differ only in the reason text.
	 */
	public static void onLevelUnload() {
		clearState("level unload");
	}

	public static void onAudioLibraryReset() {
		clearState("audio library reset");
	}

	public static void onConfigReload() {
		clearState("config reload");
	}

	/**
	 * Clears the base direction cache, resets state and diagnostics, and sets continuity
	 * diagnostics back to the inactive constant.
	 */
	public static void clearForTests() {
		DIRECTIONS.clear();
		clearState("tests");
		resetDiagnostics();
		latestContinuityDiagnostics = CONTINUITY_DIAGNOSTICS_INACTIVE;
	}

	static long lifecycleEpochForTests() {
		return enclosureLifecycleEpoch.get();
	}

	/**
	 * Without a config the mode is floor_direct. Otherwise the configured string is matched by
	 * CompensationMode.fromConfig, and unknown values also fall back to floor_direct.
	 */
	public static CompensationMode compensationMode(@Nullable SoundPhysicsConfig config) {
		if (config == null) {
			return CompensationMode.FLOOR_DIRECT;
		}
		String configured = config.propellerOutsideCompensationMode.get();
		return CompensationMode.fromConfig(configured);
	}

	public static double compensationExposureForTests(double exposure) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		return compensationExposure(config, exposure);
	}

	public static double defaultUpwardBiasForTests() {
		return DEFAULT_UPWARD_BIAS;
	}

	public static double defaultHorizontalBiasForTests() {
		return DEFAULT_HORIZONTAL_BIAS;
	}

	public static double defaultDownwardBiasForTests() {
		return DEFAULT_DOWNWARD_BIAS;
	}

	/**
	 * Checks run in a fixed order and the first match is reported. For example, an aux-only
	 * propeller sound that is also underwater reports aux_only. A null return means compensation
	 * may proceed.
	 */
	private static SkipReason guardReason(EffectiveQualityPolicy quality, @Nullable SoundPhysicsConfig config, SoundContext context, float directGain, boolean auxOnly, boolean underwater) {
		if (config == null || !quality.exposure().propellerEnabled()) {
			return SkipReason.FAIL_CLOSED;
		}

		if (!SoundPhysicsSoundPolicy.isAeronauticsPropeller(context)) {
			return SkipReason.NON_PROP;
		}
		if (auxOnly) {
			return SkipReason.AUX_ONLY;
		}
		if (underwater) {
			return SkipReason.UNDERWATER;
		}
		if (directGain <= 0.0F) {
			return SkipReason.DIRECT_GAIN_ZERO;
		}
		return null;
	}

	/**
	 * Raises direct gain and cutoff to exposure-scaled floors. It never lowers them, and it
	 * records the before and after values and the skip or applied reason.
	 */
	private static DirectSound applyExposure(int sourceId, SoundContext context, ExposureResult exposure, long gameTime, float directCutoff, float directGain, @Nullable ResourceLocation sound, boolean cachedOnly, CompensationMode mode, boolean postFarField, float farFieldGainMultiplier, float farFieldCutoffMultiplier, float dhGainMultiplier, float dhCutoffMultiplier, double dhStrength) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		if (config == null) {
			compensationSkipped.incrementAndGet();
			recordLatest(sourceId, context, sound, exposure, 0.0, mode, directCutoff, directGain,
				directCutoff, directGain, postFarField, farFieldGainMultiplier, farFieldCutoffMultiplier,
				dhGainMultiplier, dhCutoffMultiplier, dhStrength, SkipReason.FAIL_CLOSED, gameTime, cachedOnly);
			return new DirectSound(directCutoff, directGain, false, SkipReason.FAIL_CLOSED.diagnosticName(), 0.0, exposure);
		}

		// A smoothed exposure of 0 is reported as fail_closed, the same as a real fail-closed
		// result, because no floor could follow from it.
		if (exposure.failClosed() || exposure.smoothed() <= 0.0) {
			compensationSkipped.incrementAndGet();
			recordLatest(sourceId, context, sound, exposure, 0.0, mode, directCutoff, directGain,
				directCutoff, directGain, postFarField, farFieldGainMultiplier, farFieldCutoffMultiplier,
				dhGainMultiplier, dhCutoffMultiplier, dhStrength, SkipReason.FAIL_CLOSED, gameTime, cachedOnly);
			return new DirectSound(directCutoff, directGain, false, SkipReason.FAIL_CLOSED.diagnosticName(), 0.0, exposure);
		}

		// Attempts are counted only once config and exposure are usable, so attempts equal applied
		// plus the skips recorded from here on.
		compensationAttempts.incrementAndGet();
		double compensationExposure = compensationExposure(config, exposure.smoothed());
		if (compensationExposure <= 0.0) {
			compensationSkipped.incrementAndGet();
			recordLatest(sourceId, context, sound, exposure, compensationExposure, mode, directCutoff,
				directGain, directCutoff, directGain, postFarField, farFieldGainMultiplier,
				farFieldCutoffMultiplier, dhGainMultiplier, dhCutoffMultiplier, dhStrength,
				SkipReason.EXPOSURE_BELOW_START, gameTime, cachedOnly);
			return new DirectSound(directCutoff, directGain, false, SkipReason.EXPOSURE_BELOW_START.diagnosticName(), compensationExposure, exposure);
		}

		float oldCutoff = directCutoff;
		float oldGain = directGain;
		// Example: compensation 0.6, min gain at full exposure 0.5 and dhStrength 0.7 give a gain
		// floor of 0.6 * 0.5 * 0.5 = 0.15. With dhStrength 0.3 the floor would be 0.3.
		double floorScale = dhStrength >= DH_STRONG_THRESHOLD ? DH_STRONG_FLOOR_SCALE : 1.0;
		float gainFloor = compensationExposure <= 0.0
			? 0.0F
			: (float) Mth.clamp(
				compensationExposure * config.propellerOutsideMinGainAtFullExposure.get() * floorScale,
				0.0,
				1.0
			);
		float cutoffFloor = compensationExposure <= 0.0
			? 0.0F
			: (float) Mth.clamp(
				compensationExposure * config.propellerOutsideMinCutoffAtFullExposure.get() * floorScale,
				0.0,
				1.0
			);

		// Legacy mode moves only part of the way toward the floor. For example, gain 0.1 with
		// floor 0.3 and strength 0.5 becomes 0.2. Because the target is max(current, floor) and
		// the strength is clamped to [0, 1], the value never decreases.
		if (compensationExposure > 0.0 && mode == CompensationMode.LEGACY_BLENDED_FLOOR) {
			double gainStrength = Mth.clamp(config.propellerOutsideGainCompensationStrength.get(), 0.0, 1.0);
			double cutoffStrength = Mth.clamp(config.propellerOutsideCutoffCompensationStrength.get(), 0.0, 1.0);
			float targetGain = Math.max(directGain, gainFloor);
			float targetCutoff = Math.max(directCutoff, cutoffFloor);
			directGain = (float) Mth.clamp(lerp(gainStrength, directGain, targetGain), 0.0, 1.0);
			directCutoff = (float) Mth.clamp(lerp(cutoffStrength, directCutoff, targetCutoff), 0.0, 1.0);
		} else if (compensationExposure > 0.0) {
			directGain = (float) Mth.clamp(Math.max(directGain, gainFloor), 0.0, 1.0);
			directCutoff = (float) Mth.clamp(Math.max(directCutoff, cutoffFloor), 0.0, 1.0);
		}

		// Applied means gain or cutoff rose by more than 1e-6. A sound already above both floors
		// is recorded as no_floor_improvement.
		boolean applied = directGain > oldGain + 1.0E-6F || directCutoff > oldCutoff + 1.0E-6F;
		SkipReason reason = applied ? SkipReason.APPLIED : SkipReason.NO_FLOOR_IMPROVEMENT;
		if (applied) {
			compensationApplied.incrementAndGet();
		} else {
			compensationSkipped.incrementAndGet();
		}
		recordLatest(sourceId, context, sound, exposure, compensationExposure, mode, oldCutoff,
			oldGain, directCutoff, directGain, postFarField, farFieldGainMultiplier, farFieldCutoffMultiplier,
			dhGainMultiplier, dhCutoffMultiplier, dhStrength, reason, gameTime, cachedOnly);
		return new DirectSound(directCutoff, directGain, applied, reason.diagnosticName(),
			compensationExposure, exposure);
	}

	/**
	 * Runs a full PROPELLER_EXPOSURE sampler synchronously. A fail-closed previous result is never
	 * used for smoothing. The smoothing alpha comes from PropellerMeasurementSmoothing, given the
	 * configured alpha, the quality interval and the ticks since the previous update (0 when there
	 * is none).
	 */
	private static ExposureResult sampleNow(EffectiveQualityPolicy quality, AcousticScene scene, Vec3 listenerPos, long gameTime, int samples, double rayLength, double upwardBias, double horizontalBias, double downwardBias, String sceneType, AcousticDomainKey acousticDomain, @Nullable ExposureResult previousExposureForSmoothing, @Nullable EnclosureEvidence previousEnclosureForContinuity) {
		IsolatedSampler sampler = new IsolatedSampler(quality, listenerPos, gameTime, samples,
			rayLength, upwardBias, horizontalBias, downwardBias, sceneType,
			previousExposureForSmoothing != null && !previousExposureForSmoothing.failClosed()
				? previousExposureForSmoothing.smoothed()
				: null,
			previousEnclosureForContinuity,
			SpraFlightRecorderRayEvidence.RayKind.PROPELLER_EXPOSURE,
			PropellerMeasurementSmoothing.alpha(
				smoothingAlpha(SoundPhysicsMod.CONFIG),
				quality.exposure().interval(),
				previousExposureForSmoothing == null
					? 0L
					: gameTime - previousExposureForSmoothing.lastUpdateGameTime()
			));
		// step returns true after each ray and false once every direction has been probed, so this
		// empty loop casts all rays before finish.
		while (sampler.step(scene)) {
		}
		return sampler.finish(acousticDomain);
	}

	/**
	 * Factories for callers that drive sampling themselves. They use the plain direction set,
	 * PORTAL_RECEIVER_VOICING ray evidence, and the configured smoothing alpha directly. Their
	 * results are not cached, published or counted by this class.
	 */
	public static IsolatedSampler isolatedSampler(
		Vec3 listenerPos,
		long gameTime,
		String sceneType
	) {
		return isolatedSampler(EffectiveQualityPolicy.current(), listenerPos, gameTime, sceneType);
	}

	public static IsolatedSampler isolatedSampler(
		EffectiveQualityPolicy quality,
		Vec3 listenerPos,
		long gameTime,
		String sceneType
	) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		return new IsolatedSampler(
			quality,
			listenerPos,
			gameTime,
			samples(quality, config),
			rayLength(config),
			upwardBias(config),
			horizontalBias(config),
			downwardBias(config),
			sceneType,
			null,
			null,
			SpraFlightRecorderRayEvidence.RayKind.PORTAL_RECEIVER_VOICING
		);
	}

	public static IsolatedSampler isolatedSampler(
		Vec3 listenerPos,
		long gameTime,
		String sceneType,
		@Nullable Double previousSmoothedExposure,
		@Nullable EnclosureEvidence previousEnclosure
	) {
		return isolatedSampler(
			EffectiveQualityPolicy.current(),
			listenerPos,
			gameTime,
			sceneType,
			previousSmoothedExposure,
			previousEnclosure
		);
	}

	public static IsolatedSampler isolatedSampler(
		EffectiveQualityPolicy quality,
		Vec3 listenerPos,
		long gameTime,
		String sceneType,
		@Nullable Double previousSmoothedExposure,
		@Nullable EnclosureEvidence previousEnclosure
	) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		return new IsolatedSampler(
			quality,
			listenerPos,
			gameTime,
			samples(quality, config),
			rayLength(config),
			upwardBias(config),
			horizontalBias(config),
			downwardBias(config),
			sceneType,
			previousSmoothedExposure,
			previousEnclosure,
			SpraFlightRecorderRayEvidence.RayKind.PORTAL_RECEIVER_VOICING
		);
	}

	/**
	 * One exposure measurement spread over step calls. Each step probes one direction and
	 * accumulates weighted openness and per-ray initial-leg evidence, and finish turns the totals
	 * into an ExposureResult with enclosure evidence. The caller must call step until it returns
	 * false before calling finish.
	 */
	public static final class IsolatedSampler {
		private final Vec3 listenerPos;
		private final long gameTime;
		private final int samples;
		private final double rayLength;
		private final double upwardBias;
		private final double horizontalBias;
		private final double downwardBias;
		private final String sceneType;
		private final @Nullable Double previousSmoothedExposure;
		private final @Nullable EnclosureEvidence previousEnclosure;
		private final SpraFlightRecorderRayEvidence.RayKind rayKind;
		/**
		 * Smoothing factor used in finish to blend the previous smoothed exposure toward the new
		 * raw value.
		 */
		private final double presentationAlpha;
		/**
		 * Clear-distance limit, 8 to 16 blocks, within which an authoritative initial-leg hit
		 * counts as a nearby enclosing surface.
		 */
		private final double enclosureRadius;
		private final Vec3[] directions;
		private final OpenFieldRayProbe.Settings settings;
		private final ArrayList<LocalRayObservation> localObservations;
		/**
		 * Captured at construction, so elapsedNanos covers the whole run, including any time
		 * between step calls.
		 */
		private final long started = System.nanoTime();
		private int rayIndex;
		private int successfulRays;
		private int directSuccesses;
		private int oneReflectionSuccesses;
		private int twoReflectionSuccesses;
		private int authorityFailures;
		private int totalLegsCast;
		private int authoritativeRays;
		/**
		 * Sum of weight * contribution over successful rays only. totalWeight includes every ray,
		 * so failed rays lower the ratio.
		 */
		private double openness;
		private double totalWeight;
		private double successfulDistanceTotal;

		/**
		 * Uses the configured smoothing alpha as the presentation alpha; sampleNow instead goes
		 * through the other constructor with an interval-aware alpha.
		 */
		private IsolatedSampler(
			EffectiveQualityPolicy quality,
			Vec3 listenerPos,
			long gameTime,
			int samples,
			double rayLength,
			double upwardBias,
			double horizontalBias,
			double downwardBias,
			String sceneType,
			@Nullable Double previousSmoothedExposure,
			@Nullable EnclosureEvidence previousEnclosure,
			SpraFlightRecorderRayEvidence.RayKind rayKind
		) {
			this(
				quality,
				listenerPos,
				gameTime,
				samples,
				rayLength,
				upwardBias,
				horizontalBias,
				downwardBias,
				sceneType,
				previousSmoothedExposure,
				previousEnclosure,
				rayKind,
				smoothingAlpha(SoundPhysicsMod.CONFIG)
			);
		}

		private IsolatedSampler(
			EffectiveQualityPolicy quality,
			Vec3 listenerPos,
			long gameTime,
			int samples,
			double rayLength,
			double upwardBias,
			double horizontalBias,
			double downwardBias,
			String sceneType,
			@Nullable Double previousSmoothedExposure,
			@Nullable EnclosureEvidence previousEnclosure,
			SpraFlightRecorderRayEvidence.RayKind rayKind,
			double presentationAlpha
		) {
			this.listenerPos = listenerPos;
			this.gameTime = gameTime;
			this.samples = samples;
			this.rayLength = rayLength;
			this.upwardBias = upwardBias;
			this.horizontalBias = horizontalBias;
			this.downwardBias = downwardBias;
			// A null scene type is stored as "unknown" and a null ray kind as OTHER, so results
			// and recorder hooks never see nulls.
			this.sceneType = sceneType == null ? "unknown" : sceneType;
			this.previousSmoothedExposure = previousSmoothedExposure;
			this.previousEnclosure = previousEnclosure;
			this.rayKind = rayKind == null ? SpraFlightRecorderRayEvidence.RayKind.OTHER : rayKind;
			this.presentationAlpha = presentationAlpha;
			enclosureRadius = localEnclosureRadius(quality);
			// Only PROPELLER_EXPOSURE samplers use the listener set, whose highest ray points
			// straight up; the other kinds use the shared base directions.
			directions = this.rayKind == SpraFlightRecorderRayEvidence.RayKind.PROPELLER_EXPOSURE
				? listenerDirections(samples)
				: directions(samples);
			double required = OpenFieldRayProbe.boundedRequiredClearDistance(rayLength);
			// Settings are fixed per run: full ray length, a required clear distance bounded by
			// the probe, a depth limit of 2, the three listener depth weights, and two constants
			// passed to the probe unchanged.
			settings = new OpenFieldRayProbe.Settings(
				rayLength,
				required,
				2,
				LISTENER_DEPTH_WEIGHTS,
				0.02,
				0.30
			);
			localObservations = new ArrayList<>(directions.length);
		}

		public boolean step(AcousticScene scene) {
			return step(scene, listenerPos);
		}

		/**
		 * Probes the next direction from currentListenerPos, so a caller can track a moving
		 * listener while the direction order and weights stay fixed.
		 */
		public boolean step(
			AcousticScene scene,
			Vec3 currentListenerPos
		) {
			if (complete()) {
				return false;
			}
			Vec3 direction = directions[rayIndex];
			// The weight is added before probing, so a ray that fails or is not authoritative
			// still counts in the denominator and lowers raw exposure.
			double weight =
				directionWeight(direction, samples, upwardBias, horizontalBias, downwardBias);
			totalWeight += weight;
			// The recorder ray context is set for this probe and cleared in finally, so a throwing
			// probe cannot leave a stale context for later rays.
			SpraFlightRecorderHooks.setRayContext(rayKind, rayIndex);
			OpenFieldRayProbe.Result probe;
			try {
				probe = OpenFieldRayProbe.probe(
					scene,
					currentListenerPos,
					direction,
					settings,
					0x4c495354454e4552L ^ rayIndex
				);
			} finally {
				SpraFlightRecorderHooks.clearRayContext();
			}
			totalLegsCast += probe.legsCast();
			authorityFailures += probe.authorityFailures();
			// A ray counts as authoritative only with zero authority failures. finish treats a run
			// with none as fail-closed.
			if (probe.authorityFailures() == 0) {
				authoritativeRays++;
			}
			// Initial-leg evidence is kept for every ray, successful or not, because enclosure
			// classification needs the nearby hits that make rays fail.
			localObservations.add(new LocalRayObservation(rayIndex, direction, probe.initialLeg()));
			if (probe.successful()) {
				successfulRays++;
				// Successes are split by reflection depth. A depth outside 0 to 2 would count only
				// in successfulRays.
				if (probe.successfulDepth() == 0) {
					directSuccesses++;
				} else if (probe.successfulDepth() == 1) {
					oneReflectionSuccesses++;
				} else if (probe.successfulDepth() == 2) {
					twoReflectionSuccesses++;
				}
				openness += weight * probe.contribution();
				successfulDistanceTotal += probe.clearDistance();
			}
			rayIndex++;
			return true;
		}

		public boolean complete() {
			return rayIndex >= directions.length;
		}

		public int completedDirections() {
			return rayIndex;
		}

		public int totalDirections() {
			return directions.length;
		}

		public int totalLegsCast() {
			return totalLegsCast;
		}

		/**
		 * Turns the accumulated totals into an ExposureResult. Calling it before every direction
		 * has been stepped throws IllegalStateException.
		 */
		public ExposureResult finish(AcousticDomainKey acousticDomain) {
			if (!complete()) {
				throw new IllegalStateException("isolated exposure incomplete");
			}
			// Raw exposure is weighted openness over total weight, clamped to [0, 1]. EPSILON
			// keeps the division finite when all biases are 0. For example, openness 1.5 over
			// total weight 2.0 gives 0.75.
			double raw = Mth.clamp(openness / Math.max(totalWeight, EPSILON), 0.0, 1.0);
			boolean completelyFailClosed = authoritativeRays == 0;
			if (completelyFailClosed) {
				raw = 0.0;
			}
			// Enclosure is classified even for fail-closed runs. classifyEnclosure then usually
			// reports insufficient authoritative evidence.
			EnclosureEvidence enclosure =
				classifyEnclosure(localObservations, enclosureRadius, previousEnclosure);
			// Without a previous value, smoothed equals raw. Otherwise it is the previous value
			// moved toward raw by alpha. For example, alpha 0.25, previous 0.8 and raw 0.4 give
			// 0.7.
			double smoothed = completelyFailClosed ? 0.0
				: previousSmoothedExposure == null ? raw
					: Mth.clamp(
					lerp(presentationAlpha, previousSmoothedExposure, raw),
					0.0,
					1.0
				);
			return new ExposureResult(
				raw,
				smoothed,
				samples,
				successfulRays,
				directSuccesses,
				oneReflectionSuccesses,
				twoReflectionSuccesses,
				authorityFailures,
				totalLegsCast,
				successfulRays == 0 ? 0.0 : successfulDistanceTotal / successfulRays,
				settings.requiredClearDistance(),
				rayLength,
				gameTime,
				sceneType,
				completelyFailClosed,
				acousticDomain,
				Math.max(0L, System.nanoTime() - started),
				false,
				completelyFailClosed ? "no_authoritative_rays" : "sampled",
				enclosure
			);
		}
	}

	/**
	 * Reuse needs a non-decreasing game time, age strictly below the update interval, identical
	 * sampling settings, a listener within one block, and an equal legacy geometry identity. With
	 * interval 5, a sample at tick 100 is reused through tick 104 and resampled at tick 105.
	 */
	private static boolean canUseCache(EffectiveQualityPolicy quality, ExposureState previous, Vec3 listenerPos, long gameTime, int samples, double rayLength, double upwardBias, double horizontalBias, double downwardBias, LegacySceneIdentity sceneIdentity) {
		int updateTicks = updateTicks(quality, SoundPhysicsMod.CONFIG);
		return gameTime >= previous.lastGameTime &&
			gameTime - previous.lastGameTime < updateTicks &&
			previous.samples == samples &&
			Math.abs(previous.rayLength - rayLength) <= EPSILON &&
			Math.abs(previous.upwardBias - upwardBias) <= EPSILON &&
			Math.abs(previous.horizontalBias - horizontalBias) <= EPSILON &&
			Math.abs(previous.downwardBias - downwardBias) <= EPSILON &&
			previous.listenerPos.distanceToSqr(listenerPos) <= LISTENER_RESAMPLE_DISTANCE_SQR &&
			previous.sceneIdentity.legacyEquals(sceneIdentity);
	}

	/**
	 * Builds a zeroed, fail-closed result, then publishes it, caches it with Vec3.ZERO and
	 * unavailable identities, and logs it. The cached apply path rejects it because it is
	 * fail-closed, and sampleNow never smooths from it.
	 */
	private static ExposureResult failClosedResult(EffectiveQualityPolicy quality, long gameTime, String sceneType, String reason) {
		failClosed.incrementAndGet();
		ExposureResult result = new ExposureResult(
			0.0,
			0.0,
			samples(quality, SoundPhysicsMod.CONFIG),
			0,
			0,
			0,
			0,
			0,
			0,
			0.0,
			OpenFieldRayProbe.boundedRequiredClearDistance(rayLength(SoundPhysicsMod.CONFIG)),
			rayLength(SoundPhysicsMod.CONFIG),
			gameTime,
			sceneType + ":" + reason,
			true,
			AcousticDomainKey.unknown(),
			0L,
			false,
			reason,
			EnclosureEvidence.unavailable(reason)
		).withRouteContinuityStatus(RouteContinuityStatus.unavailable(
			reason,
			enclosureLifecycleEpoch.get()
		));
		latestResult = result;
		cache = new ExposureState(gameTime, Vec3.ZERO, result.samples(), rayLength(SoundPhysicsMod.CONFIG), upwardBias(SoundPhysicsMod.CONFIG), horizontalBias(SoundPhysicsMod.CONFIG), downwardBias(SoundPhysicsMod.CONFIG), LegacySceneIdentity.unavailable(sceneType),
			EnclosureContinuityIdentity.unavailable(reason, enclosureLifecycleEpoch.get()),
			result);
		logExposure(result, gameTime);
		return result;
	}

	/**
	 * Fail-closed, zero-sample result tagged "disabled". It is also used as the initial
	 * latestResult before any sampling.
	 */
	private static ExposureResult disabledResult(long gameTime) {
		return new ExposureResult(0.0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0,
			gameTime, "disabled", true, AcousticDomainKey.unknown(), 0L,
			false, "disabled", EnclosureEvidence.unavailable("disabled"))
			.withRouteContinuityStatus(RouteContinuityStatus.unavailable(
				"disabled",
				enclosureLifecycleEpoch.get()
			));
	}

	/**
	 * Builds two identities. The geometry identity covers scene info, scene and domain root
	 * classes, the root's identity hash, topology version and listener space. The continuity
	 * identity covers only domain, listener space id and epoch, so a topology change alters
	 * geometry while continuity can stay equal.
	 */
	private static ResolvedExposureIdentity resolveExposureIdentity(
		AcousticScene scene,
		Vec3 listenerPos,
		AcousticSceneInfo info,
		AcousticDomainKey acousticDomain,
		long lifecycleEpoch
	) {
		AcousticBlockRef listenerBlock = scene.blockAt(listenerPos);
		AcousticSpace listenerSpace = listenerBlock == null ? null : listenerBlock.space();
		String spaceClass = listenerSpace == null ? "unknown_space" : listenerSpace.getClass().getName();
		String listenerAcousticId = listenerSpace == null ? null : listenerSpace.acousticId();
		String spaceId = listenerSpace == null ? "unknown_space"
			: String.valueOf(listenerAcousticId);
		Object root = acousticDomain.rootIdentity();
		LegacySceneIdentity geometry = new LegacySceneIdentity(
			info.type(),
			info.sublevelAware(),
			info.providerFallback(),
			info.fallbackReason(),
			scene.getClass().getName(),
			root == null ? "unknown" : root.getClass().getName(),
			root == null ? 0 : System.identityHashCode(root),
			scene.acousticTopologyVersion(),
			spaceClass,
			spaceId
		);
		EnclosureContinuityIdentity continuity;
		// Unavailable reasons are checked in order: unknown domain, missing listener block,
		// missing acoustic space, then an invalid space id. Only the first applicable reason is
		// kept.
		if (!acousticDomain.known()) {
			continuity = EnclosureContinuityIdentity.unavailable(
				"unknown_domain",
				lifecycleEpoch
			);
		} else if (listenerBlock == null) {
			continuity = EnclosureContinuityIdentity.unavailable(
				"listener_block_unavailable",
				acousticDomain,
				lifecycleEpoch
			);
		} else if (listenerSpace == null) {
			continuity = EnclosureContinuityIdentity.unavailable(
				"listener_acoustic_space_unavailable",
				acousticDomain,
				lifecycleEpoch
			);
		} else if (!validContinuityAcousticSpaceId(listenerAcousticId)) {
			continuity = EnclosureContinuityIdentity.unavailable(
				"listener_acoustic_space_id_unavailable",
				acousticDomain,
				lifecycleEpoch
			);
		} else {
			continuity = EnclosureContinuityIdentity.available(
				acousticDomain,
				listenerAcousticId,
				lifecycleEpoch
			);
		}
		return new ResolvedExposureIdentity(geometry, continuity);
	}

	/**
	 * Rejects null, blank, and the literal ids "unknown", "unknown_space" and "null" after
	 * trimming and lower-casing, so placeholder ids can never serve as continuity keys.
	 */
	private static boolean validContinuityAcousticSpaceId(@Nullable String acousticId) {
		if (acousticId == null || acousticId.isBlank()) {
			return false;
		}
		String normalized = acousticId.trim().toLowerCase(java.util.Locale.ROOT);
		return !normalized.equals("unknown")
			&& !normalized.equals("unknown_space")
			&& !normalized.equals("null");
	}

	/**
	 * Decides which parts of the previous state may influence the new sample. A game-time rollback
	 * disables everything. An equal geometry identity allows exposure smoothing. An equal
	 * continuity identity with authoritative enclosure carries enclosure history. Geometry that
	 * changed while continuity held is flagged for revalidation.
	 */
	private static PreviousEvidenceDecision previousEvidenceDecision(
		@Nullable ExposureState previous,
		ResolvedExposureIdentity current,
		long gameTime
	) {
		if (previous == null) {
			return new PreviousEvidenceDecision(
				false,
				false,
				false,
				false,
				null,
				null,
				null
			);
		}
		boolean nonRollback = gameTime >= previous.lastGameTime;
		boolean geometryEqual = nonRollback
			&& previous.sceneIdentity.legacyEquals(current.geometryIdentity());
		boolean continuityEqual = nonRollback
			&& previous.continuityIdentity.available()
			&& current.continuityIdentity().available()
			&& previous.continuityIdentity.equals(current.continuityIdentity());
		boolean revalidationRequested = nonRollback && !geometryEqual && continuityEqual;
		ExposureResult exposureForSmoothing = geometryEqual ? previous.result : null;
		EnclosureEvidence enclosureForContinuity =
			continuityEqual && previous.result.enclosure().authoritative()
				? previous.result.enclosure()
				: null;
		return new PreviousEvidenceDecision(
			nonRollback,
			geometryEqual,
			continuityEqual,
			revalidationRequested,
			continuityBreakReason(previous.continuityIdentity, current.continuityIdentity(), nonRollback),
			exposureForSmoothing,
			enclosureForContinuity
		);
	}

	/**
	 * Picks the route phase in order: unavailable (fail-closed or no continuity key), initial (no
	 * previous state), hard discontinuity (rollback or a continuity break), then
	 * geometry_revalidated or stable when continuity held. The carried flags are true only when
	 * previous enclosure evidence was passed into the sampler.
	 */
	private static RouteContinuityStatus routeContinuityStatus(
		@Nullable ExposureState previous,
		ResolvedExposureIdentity identity,
		PreviousEvidenceDecision previousEvidence,
		ExposureResult result
	) {
		long lifecycleEpoch = identity.continuityIdentity().lifecycleEpoch();
		if (result.failClosed() || !identity.continuityIdentity().available()) {
			String reason = !identity.continuityIdentity().available()
				? identity.continuityIdentity().unavailableReason()
				: result.reason();
			return RouteContinuityStatus.unavailable(reason, lifecycleEpoch);
		}
		if (previous == null) {
			return RouteContinuityStatus.initial(lifecycleEpoch);
		}
		if (!previousEvidence.nonRollback()) {
			return RouteContinuityStatus.hardDiscontinuity(
				previousEvidence.continuityBreakReason(),
				lifecycleEpoch
			);
		}
		if (previousEvidence.continuityEqual()) {
			if (previousEvidence.revalidationRequested()) {
				return new RouteContinuityStatus(
					RouteContinuityPhase.GEOMETRY_REVALIDATED,
					"geometry_identity_changed",
					previousEvidence.enclosureForContinuity() != null,
					previousEvidence.enclosureForContinuity() != null,
					lifecycleEpoch
				);
			}
			return new RouteContinuityStatus(
				RouteContinuityPhase.STABLE,
				"geometry_stable",
				previousEvidence.enclosureForContinuity() != null,
				previousEvidence.enclosureForContinuity() != null,
				lifecycleEpoch
			);
		}
		return RouteContinuityStatus.hardDiscontinuity(
			previousEvidence.continuityBreakReason(),
			lifecycleEpoch
		);
	}

	/**
	 * Names why continuity broke, or returns null when it held. A rollback wins first. When either
	 * side is unavailable, an epoch change is reported before the unavailable reason. Otherwise
	 * the checks run epoch, then domain, then listener space. For example, the same epoch and
	 * domain with space "a" becoming "b" gives listener_acoustic_space_changed.
	 */
	private static @Nullable String continuityBreakReason(
		EnclosureContinuityIdentity previous,
		EnclosureContinuityIdentity current,
		boolean nonRollback
	) {
		if (!nonRollback) {
			return "game_time_rollback";
		}
		if (!previous.available() || !current.available()) {
			if (previous.lifecycleEpoch() != current.lifecycleEpoch()) {
				return "lifecycle_epoch_changed";
			}
			if (!current.available()) {
				return current.unavailableReason() == null
					? "continuity_key_unavailable"
					: current.unavailableReason();
			}
			if (!previous.available()) {
				return previous.unavailableReason() == null
					? "continuity_key_unavailable"
					: previous.unavailableReason();
			}
			return "continuity_key_changed";
		}
		if (previous.lifecycleEpoch() != current.lifecycleEpoch()) {
			return "lifecycle_epoch_changed";
		}
		if (!previous.acousticDomain().equals(current.acousticDomain())) {
			return "acoustic_domain_changed";
		}
		if (!Objects.equals(
			previous.listenerAcousticSpaceId(),
			current.listenerAcousticSpaceId()
		)) {
			return "listener_acoustic_space_changed";
		}
		return null;
	}

	public static ContinuityDiagnostics continuityDiagnostics() {
		return latestContinuityDiagnostics;
	}

	static long continuityDiagnosticsBuiltForTests() {
		return continuityDiagnosticsBuilt.get();
	}

	/**
	 * Detailed diagnostics are built only while the flight recorder or rich perf diagnostics ask
	 * for them. Otherwise the shared inactive constant is stored and nothing is allocated.
	 */
	private static void publishContinuityDiagnostics(
		@Nullable ExposureState previous,
		ResolvedExposureIdentity current,
		ExposureResult currentResult,
		PreviousEvidenceDecision previousEvidence,
		boolean cacheHit,
		String historyAction
	) {
		if (!richContinuityDiagnosticsRequested()) {
			latestContinuityDiagnostics = CONTINUITY_DIAGNOSTICS_INACTIVE;
			return;
		}
		latestContinuityDiagnostics = continuityDiagnostics(
			previous,
			current,
			currentResult,
			previousEvidence,
			cacheHit,
			historyAction
		);
	}

	private static boolean richContinuityDiagnosticsRequested() {
		return SpraFlightRecorderHooks.detailedMetricsRequested()
			|| SoundPhysicsPerfDiagnostics.richDiagnosticsActive();
	}

	/**
	 * Assembles the geometry comparison and the continuity comparison into one record and
	 * increments the build counter. With no previous state, the prior-side fields stay null and
	 * the history action is "none".
	 */
	private static ContinuityDiagnostics continuityDiagnostics(
		@Nullable ExposureState previous,
		ResolvedExposureIdentity current,
		ExposureResult currentResult,
		PreviousEvidenceDecision previousEvidence,
		boolean cacheHit,
		String historyAction
	) {
		continuityDiagnosticsBuilt.incrementAndGet();
		LegacySceneIdentity currentGeometry = current.geometryIdentity();
		String historyActionReason;
		if (previous == null) {
			historyActionReason = "no_previous";
		} else if (!previousEvidence.nonRollback()) {
			historyActionReason = "game_time_rollback";
		} else {
			historyActionReason = previousEvidence.geometryEqual()
				? "legacy_scene_identity_equal"
				: "legacy_scene_identity_changed";
		}

		if (previous == null) {
			return new ContinuityDiagnostics(
				LEGACY_IDENTITY_POLICY,
				false,
				null,
				null,
				List.of(),
				historyAction,
				historyActionReason,
				null,
				currentGeometry,
				null,
				currentResult,
				CONTINUITY_IDENTITY_POLICY,
				current.continuityIdentity().available(),
				current.continuityIdentity().unavailableReason(),
				false,
				null,
				null,
				ContinuityIdentitySnapshot.from(current.continuityIdentity()),
				cacheHit ? "reused" : "resampled",
				"none",
				true,
				false,
				null,
				false,
				false
			);
		}

		LegacySceneIdentity prior = previous.sceneIdentity;
		List<String> differing = currentGeometry.differingFields(prior);
		String first = differing.isEmpty() ? null : differing.getFirst();
		// Authorization counts as carried only if previous enclosure evidence was passed on and
		// that evidence was authorized.
		boolean previousAuthorizationCarried = previousEvidence.enclosureForContinuity() != null
			&& previous.result.enclosure().authorized();
		return new ContinuityDiagnostics(
			LEGACY_IDENTITY_POLICY,
			true,
			first,
			first == null ? null : prior.valueFor(first),
			differing,
			historyAction,
			historyActionReason,
			prior,
			currentGeometry,
			previous.result,
			currentResult,
			CONTINUITY_IDENTITY_POLICY,
			current.continuityIdentity().available(),
			current.continuityIdentity().unavailableReason(),
			previousEvidence.continuityEqual(),
			previousEvidence.continuityBreakReason(),
			ContinuityIdentitySnapshot.from(previous.continuityIdentity),
			ContinuityIdentitySnapshot.from(current.continuityIdentity()),
			cacheHit ? "reused" : "resampled",
			enclosureHistoryAction(previous, previousEvidence, cacheHit),
			true,
			previousEvidence.revalidationRequested(),
			previousEvidence.revalidationRequested() ? "geometry_identity_changed" : null,
			previousEvidence.enclosureForContinuity() != null,
			previousAuthorizationCarried
		);
	}

	/**
	 * Labels what happened to enclosure history. A cache hit means reused. Carried evidence means
	 * retained, or retained_for_revalidation when geometry changed. A rollback means discarded.
	 * Matching continuity with non-authoritative previous evidence means unavailable. Anything
	 * else means discarded.
	 */
	private static String enclosureHistoryAction(
		ExposureState previous,
		PreviousEvidenceDecision previousEvidence,
		boolean cacheHit
	) {
		if (cacheHit) {
			return "reused";
		}
		if (previousEvidence.enclosureForContinuity() != null) {
			return previousEvidence.revalidationRequested()
				? "retained_for_revalidation"
				: "retained";
		}
		if (!previousEvidence.nonRollback()) {
			return "discarded";
		}
		if (previousEvidence.continuityEqual() && !previous.result.enclosure().authoritative()) {
			return "unavailable";
		}
		return "discarded";
	}

	/**
	 * Geometry identity used for cache reuse and exposure smoothing. Comparison goes through
	 * legacyEquals rather than record equals, and the domain root class name takes part only in
	 * valueFor output, not in legacyEquals or differingFields.
	 */
	public record LegacySceneIdentity(String sceneInfoType, boolean sublevelAware,
		boolean providerFallback, @Nullable String fallbackReason, String sceneClass,
		String acousticDomainRootClass, int acousticDomainRootIdentity,
		long acousticTopologyVersion, String listenerSpaceClass,
		String listenerAcousticSpaceId) {
		static LegacySceneIdentity unavailable(String type) {
			return new LegacySceneIdentity(
				type,
				false,
				true,
				"unavailable",
				"unknown",
				"unknown",
				0,
				0L,
				"unknown_space",
				"unknown_space"
			);
		}

		String legacyString() {
			if ("unavailable".equals(sceneClass)) {
				return sceneInfoType;
			}
			return sceneInfoType
				+ "|sublevelAware=" + sublevelAware
				+ "|fallback=" + providerFallback
				+ "|reason=" + fallbackReason
				+ "|scene=" + sceneClass
				+ "|domain=" + acousticDomainRootIdentity
				+ "|topology=" + acousticTopologyVersion
				+ "|listenerSpace=" + listenerSpaceClass
				+ "|listenerSpaceId=" + listenerAcousticSpaceId;
		}

		/**
		 * If either side has sceneClass "unavailable", the two match only when both do and their
		 * scene info types are equal. Otherwise every field except the root class name must match.
		 */
		boolean legacyEquals(LegacySceneIdentity other) {
			boolean unavailable = "unavailable".equals(sceneClass);
			boolean otherUnavailable = "unavailable".equals(other.sceneClass);
			if (unavailable || otherUnavailable) {
				return unavailable
					&& otherUnavailable
					&& Objects.equals(sceneInfoType, other.sceneInfoType);
			}
			return Objects.equals(sceneInfoType, other.sceneInfoType)
				&& sublevelAware == other.sublevelAware
				&& providerFallback == other.providerFallback
				&& Objects.equals(fallbackReason, other.fallbackReason)
				&& Objects.equals(sceneClass, other.sceneClass)
				&& acousticDomainRootIdentity == other.acousticDomainRootIdentity
				&& acousticTopologyVersion == other.acousticTopologyVersion
				&& Objects.equals(listenerSpaceClass, other.listenerSpaceClass)
				&& Objects.equals(listenerAcousticSpaceId, other.listenerAcousticSpaceId);
		}

		/**
		 * Lists differing field names in a fixed order, so the first entry is stable for
		 * diagnostics. The returned list is immutable.
		 */
		List<String> differingFields(LegacySceneIdentity other) {
			ArrayList<String> fields = new ArrayList<>();
			if (!Objects.equals(sceneInfoType, other.sceneInfoType)) {
				fields.add("scene_info_type");
			}
			if (sublevelAware != other.sublevelAware) {
				fields.add("sublevel_aware");
			}
			if (providerFallback != other.providerFallback) {
				fields.add("provider_fallback");
			}
			if (!Objects.equals(fallbackReason, other.fallbackReason)) {
				fields.add("fallback_reason");
			}
			if (!Objects.equals(sceneClass, other.sceneClass)) {
				fields.add("scene_class");
			}
			if (acousticDomainRootIdentity != other.acousticDomainRootIdentity) {
				fields.add("acoustic_domain_root_identity");
			}
			if (acousticTopologyVersion != other.acousticTopologyVersion) {
				fields.add("acoustic_topology_version");
			}
			if (!Objects.equals(listenerSpaceClass, other.listenerSpaceClass)) {
				fields.add("listener_space_class");
			}
			if (!Objects.equals(listenerAcousticSpaceId, other.listenerAcousticSpaceId)) {
				fields.add("listener_acoustic_space_id");
			}
			return List.copyOf(fields);
		}

		/**
		 * Returns the display value for a name produced by differingFields, with the domain root
		 * shown as class@hash. Unknown names return null.
		 */
		public @Nullable String valueFor(String field) {
			return switch (field) {
				case "scene_info_type" -> sceneInfoType;
				case "sublevel_aware" -> Boolean.toString(sublevelAware);
				case "provider_fallback" -> Boolean.toString(providerFallback);
				case "fallback_reason" -> fallbackReason;
				case "scene_class" -> sceneClass;
				case "acoustic_domain_root_identity" ->
					acousticDomainRootClass + "@" + acousticDomainRootIdentity;
				case "acoustic_topology_version" -> Long.toString(acousticTopologyVersion);
				case "listener_space_class" -> listenerSpaceClass;
				case "listener_acoustic_space_id" -> listenerAcousticSpaceId;
				default -> null;
			};
		}
	}

	/**
	 * Continuity key for carrying enclosure history: acoustic domain, listener acoustic space id
	 * and lifecycle epoch. Unavailable identities carry a reason instead.
	 */
	public record EnclosureContinuityIdentity(
		boolean available,
		@Nullable String unavailableReason,
		AcousticDomainKey acousticDomain,
		@Nullable String listenerAcousticSpaceId,
		long lifecycleEpoch
	) {
		public EnclosureContinuityIdentity {
			acousticDomain = acousticDomain == null ? AcousticDomainKey.unknown() : acousticDomain;
			unavailableReason = unavailableReason == null ? null : unavailableReason;
			// Ids are trimmed so values differing only by surrounding whitespace compare equal.
			listenerAcousticSpaceId = listenerAcousticSpaceId == null
				? null
				: listenerAcousticSpaceId.trim();
		}

		public static EnclosureContinuityIdentity available(
			AcousticDomainKey acousticDomain,
			String listenerAcousticSpaceId,
			long lifecycleEpoch
		) {
			return new EnclosureContinuityIdentity(
				true,
				null,
				acousticDomain,
				listenerAcousticSpaceId,
				lifecycleEpoch
			);
		}

		public static EnclosureContinuityIdentity unavailable(
			String reason,
			long lifecycleEpoch
		) {
			return unavailable(reason, AcousticDomainKey.unknown(), lifecycleEpoch);
		}

		static EnclosureContinuityIdentity unavailable(
			String reason,
			AcousticDomainKey acousticDomain,
			long lifecycleEpoch
		) {
			return new EnclosureContinuityIdentity(
				false,
				reason,
				acousticDomain,
				null,
				lifecycleEpoch
			);
		}

		/**
		 * An unavailable identity equals nothing but itself, so two failures with the same reason
		 * never count as continuity. hashCode returns 0 for them, which keeps it consistent with
		 * equals.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof EnclosureContinuityIdentity identity)
				|| !available || !identity.available) {
				return false;
			}
			return lifecycleEpoch == identity.lifecycleEpoch
				&& acousticDomain.equals(identity.acousticDomain)
				&& Objects.equals(listenerAcousticSpaceId, identity.listenerAcousticSpaceId);
		}

		@Override
		public int hashCode() {
			if (!available) {
				return 0;
			}
			int result = acousticDomain.hashCode();
			result = 31 * result + Objects.hashCode(listenerAcousticSpaceId);
			result = 31 * result + Long.hashCode(lifecycleEpoch);
			return result;
		}
	}

	public enum RouteContinuityPhase {
		INITIAL,
		STABLE,
		GEOMETRY_REVALIDATED,
		HARD_DISCONTINUITY,
		UNAVAILABLE
	}

	/**
	 * Route continuity attached to each ExposureResult. The compact constructor turns a null phase
	 * into UNAVAILABLE and a null or blank reason into "unknown".
	 */
	public record RouteContinuityStatus(
		RouteContinuityPhase phase,
		String reason,
		boolean previousEnclosureHistoryCarried,
		boolean previousAuthorizationCarried,
		long lifecycleEpoch
	) {
		public RouteContinuityStatus {
			phase = phase == null ? RouteContinuityPhase.UNAVAILABLE : phase;
			reason = reason == null || reason.isBlank() ? "unknown" : reason;
		}

		public static RouteContinuityStatus initial(long lifecycleEpoch) {
			return new RouteContinuityStatus(
				RouteContinuityPhase.INITIAL,
				"no_previous",
				false,
				false,
				lifecycleEpoch
			);
		}

		public static RouteContinuityStatus unavailable(
			String reason,
			long lifecycleEpoch
		) {
			return new RouteContinuityStatus(
				RouteContinuityPhase.UNAVAILABLE,
				reason == null ? "unavailable" : reason,
				false,
				false,
				lifecycleEpoch
			);
		}

		static RouteContinuityStatus hardDiscontinuity(
			@Nullable String reason,
			long lifecycleEpoch
		) {
			return new RouteContinuityStatus(
				RouteContinuityPhase.HARD_DISCONTINUITY,
				reason == null ? "continuity_unavailable" : reason,
				false,
				false,
				lifecycleEpoch
			);
		}

		/**
		 * On a cache hit, a revalidated route becomes stable, since the reused result has already
		 * been accepted once. Every other phase passes through unchanged.
		 */
		RouteContinuityStatus cacheStable() {
			return phase == RouteContinuityPhase.GEOMETRY_REVALIDATED
				? new RouteContinuityStatus(
				RouteContinuityPhase.STABLE,
				"geometry_stable",
				previousEnclosureHistoryCarried,
				previousAuthorizationCarried,
				lifecycleEpoch
			)
				: this;
		}
	}

	/**
	 * Diagnostic copy of a continuity identity that stores the domain's diagnostic name, root
	 * class name and identity hash instead of the domain key itself.
	 */
	public record ContinuityIdentitySnapshot(
		boolean available,
		@Nullable String unavailableReason,
		String acousticDomainDiagnosticName,
		@Nullable String acousticDomainRootClass,
		int acousticDomainRootIdentityHash,
		@Nullable String listenerAcousticSpaceId,
		long lifecycleEpoch
	) {
		static ContinuityIdentitySnapshot from(EnclosureContinuityIdentity identity) {
			AcousticDomainKey domain = identity.acousticDomain();
			Object root = domain.rootIdentity();
			return new ContinuityIdentitySnapshot(
				identity.available(),
				identity.unavailableReason(),
				domain.diagnosticName(),
				root == null ? null : root.getClass().getName(),
				root == null ? 0 : System.identityHashCode(root),
				identity.listenerAcousticSpaceId(),
				identity.lifecycleEpoch()
			);
		}
	}

	public record ContinuityDiagnostics(
		String policy,
		boolean previousStatePresent,
		@Nullable String firstDifferingField,
		@Nullable String previousValue,
		List<String> allDifferingFields,
		String historyAction,
		String historyActionReason,
		@Nullable LegacySceneIdentity previousIdentity,
		@Nullable LegacySceneIdentity currentIdentity,
		@Nullable ExposureResult previousResult,
		@Nullable ExposureResult currentResult,
		String continuityPolicy,
		boolean continuityKeyAvailable,
		@Nullable String continuityKeyUnavailableReason,
		boolean continuityIdentityEqual,
		@Nullable String continuityBreakReason,
		@Nullable ContinuityIdentitySnapshot previousContinuity,
		@Nullable ContinuityIdentitySnapshot currentContinuity,
		String geometryCacheAction,
		String enclosureHistoryAction,
		boolean revalidationSupported,
		boolean revalidationRequested,
		@Nullable String revalidationReason,
		boolean previousEnclosureHistoryCarried,
		boolean previousAuthorizationCarried
	) {
		/**
		 * Defaults fill null fields, and the differing-field list is copied into an immutable
		 * list.
		 */
		public ContinuityDiagnostics {
			allDifferingFields = allDifferingFields == null
				? List.of()
				: List.copyOf(allDifferingFields);
			continuityPolicy = continuityPolicy == null
				? CONTINUITY_IDENTITY_POLICY
				: continuityPolicy;
			geometryCacheAction = geometryCacheAction == null ? "unknown" : geometryCacheAction;
			enclosureHistoryAction = enclosureHistoryAction == null
				? "unknown"
				: enclosureHistoryAction;
		}

		/**
		 * Shorter form carrying only geometry fields. Continuity fields are filled with
		 * "legacy_shape", "unknown" and false defaults.
		 */
		public ContinuityDiagnostics(
			String policy,
			boolean previousStatePresent,
			@Nullable String firstDifferingField,
			@Nullable String previousValue,
			List<String> allDifferingFields,
			String historyAction,
			String historyActionReason,
			@Nullable LegacySceneIdentity previousIdentity,
			@Nullable LegacySceneIdentity currentIdentity,
			@Nullable ExposureResult previousResult,
			@Nullable ExposureResult currentResult
		) {
			this(
				policy,
				previousStatePresent,
				firstDifferingField,
				previousValue,
				allDifferingFields,
				historyAction,
				historyActionReason,
				previousIdentity,
				currentIdentity,
				previousResult,
				currentResult,
				CONTINUITY_IDENTITY_POLICY,
				false,
				"legacy_shape",
				false,
				null,
				null,
				null,
				"unknown",
				"unknown",
				true,
				false,
				null,
				false,
				false
			);
		}

		/**
		 * Placeholder published while detailed diagnostics are off. Every action field reads
		 * "not_captured".
		 */
		static ContinuityDiagnostics inactive() {
			return new ContinuityDiagnostics(
				LEGACY_IDENTITY_POLICY,
				false,
				null,
				null,
				List.of(),
				"not_captured",
				"recorder_detail_inactive",
				null,
				null,
				null,
				null,
				CONTINUITY_IDENTITY_POLICY,
				false,
				"recorder_detail_inactive",
				false,
				null,
				null,
				null,
				"not_captured",
				"not_captured",
				true,
				false,
				null,
				false,
				false
			);
		}
	}

	/**
	 * computeIfAbsent builds each sample count's set once. The returned array is shared, so only
	 * the test accessor hands out a copy.
	 */
	private static Vec3[] directions(int samples) {
		return DIRECTIONS.computeIfAbsent(samples, PropellerOutsideExposure::createDirections);
	}

	static Vec3[] directionsForTests(int samples) {
		return directions(samples).clone();
	}

	/**
	 * Adapter for tests. Directions without matching evidence receive unavailable evidence, so the
	 * two lists may differ in length.
	 */
	static EnclosureEvidence classifyEnclosureForTests(
		List<Vec3> directions,
		List<OpenFieldRayProbe.InitialLegEvidence> evidence,
		double localRadius,
		@Nullable EnclosureEvidence previous
	) {
		ArrayList<LocalRayObservation> observations = new ArrayList<>(directions.size());
		for (int index = 0; index < directions.size(); index++) {
			observations.add(new LocalRayObservation(
				index,
				directions.get(index),
				index < evidence.size()
					? evidence.get(index)
					: OpenFieldRayProbe.InitialLegEvidence.unavailable()
			));
		}
		return classifyEnclosure(observations, localRadius, previous);
	}

	/**
	 * Decides from the initial-leg hits of overhead and horizontal rays whether the listener sits
	 * in a locally enclosed space. It returns unavailable evidence when too few rays are
	 * authoritative, and otherwise a confidence with entry and exit hysteresis carried from the
	 * previous authoritative evidence.
	 */
	private static EnclosureEvidence classifyEnclosure(
		List<LocalRayObservation> observations,
		double localRadius,
		@Nullable EnclosureEvidence previous
	) {
		int overheadRays = 0;
		int authoritativeOverheadRays = 0;
		int nearOverheadHits = 0;
		int horizontalRays = 0;
		int authoritativeHorizontalRays = 0;
		int nearHorizontalHits = 0;
		ArrayList<LocalRayObservation> horizontal = new ArrayList<>();
		double radius = Math.max(0.0, localRadius);
		for (LocalRayObservation observation : observations) {
			Vec3 direction = observation.direction();
			OpenFieldRayProbe.InitialLegEvidence evidence = observation.initialLeg();
			if (direction == null || evidence == null) {
				continue;
			}
			// A ray goes into exactly one group. Overhead is checked first, and rays with y
			// between 0.10 and 0.55 or below -0.10 are not counted at all.
			if (direction.y >= ENCLOSURE_OVERHEAD_MIN_Y) {
				overheadRays++;
				if (evidence.available() && evidence.authoritative()) {
					authoritativeOverheadRays++;
				}
				if (authoritativeNearHit(evidence, radius)) {
					nearOverheadHits++;
				}
				continue;
			}
			if (Math.abs(direction.y) <= ENCLOSURE_HORIZONTAL_MAX_ABS_Y) {
				horizontalRays++;
				horizontal.add(observation);
				if (evidence.available() && evidence.authoritative()) {
					authoritativeHorizontalRays++;
				}
				if (authoritativeNearHit(evidence, radius)) {
					nearHorizontalHits++;
				}
			}
		}

		// Pair each horizontal ray with its most nearly opposite partner.
		int opposedPairs = 0;
		int authoritativeOpposedPairs = 0;
		int blockedOpposedPairs = 0;
		boolean[] used = new boolean[horizontal.size()];
		// Greedy pairing. Each unused ray takes the later unused ray with the smallest dot
		// product, with ties going to the lower original index, and is marked used even when no
		// partner qualifies. With the eight structured horizontals, +x pairs with -x, +z with -z,
		// and the diagonals with their opposites, giving four pairs.
		for (int first = 0; first < horizontal.size(); first++) {
			if (used[first]) {
				continue;
			}
			used[first] = true;
			LocalRayObservation firstObservation = horizontal.get(first);
			int best = -1;
			double bestDot = Double.POSITIVE_INFINITY;
			for (int candidate = first + 1; candidate < horizontal.size(); candidate++) {
				if (used[candidate]) {
					continue;
				}
				double dot = firstObservation.direction().dot(horizontal.get(candidate).direction());
				if (dot < bestDot - 1.0E-12
					|| Math.abs(dot - bestDot) <= 1.0E-12
					&& horizontal.get(candidate).index()
					< horizontal.get(best < 0 ? candidate : best).index()) {
					best = candidate;
					bestDot = dot;
				}
			}
			if (best < 0 || bestDot > ENCLOSURE_OPPOSED_MAX_DOT) {
				continue;
			}
			used[best] = true;
			opposedPairs++;
			OpenFieldRayProbe.InitialLegEvidence firstEvidence = firstObservation.initialLeg();
			OpenFieldRayProbe.InitialLegEvidence secondEvidence = horizontal.get(best).initialLeg();
			if (firstEvidence.available() && firstEvidence.authoritative()
				&& secondEvidence.available() && secondEvidence.authoritative()) {
				authoritativeOpposedPairs++;
			}
			if (authoritativeNearHit(firstEvidence, radius)
				&& authoritativeNearHit(secondEvidence, radius)) {
				blockedOpposedPairs++;
			}
		}

		// Minimum authoritative counts, with floors of 4 rays and 2 pairs. For 16 structured
		// directions (6 overhead, 8 horizontal, 4 pairs) the requirements are 4, 6 and 3. A
		// direction set with fewer than four horizontal rays can never pass.
		int requiredOverhead = Math.max(4, (int) Math.ceil(overheadRays * 0.65));
		int requiredHorizontal = Math.max(4, (int) Math.ceil(horizontalRays * 0.75));
		int requiredOpposedPairs = Math.max(2, (int) Math.ceil(opposedPairs * 0.75));
		if (authoritativeOverheadRays < requiredOverhead
			|| authoritativeHorizontalRays < requiredHorizontal
			|| authoritativeOpposedPairs < requiredOpposedPairs) {
			return EnclosureEvidence.unavailable("insufficient_authoritative_local_evidence");
		}

		double overheadCoverage = authoritativeOverheadRays == 0
			? 0.0
			: nearOverheadHits / (double) authoritativeOverheadRays;
		double horizontalCoverage = authoritativeHorizontalRays == 0
			? 0.0
			: nearHorizontalHits / (double) authoritativeHorizontalRays;
		double opposedCoverage = authoritativeOpposedPairs == 0
			? 0.0
			: blockedOpposedPairs / (double) authoritativeOpposedPairs;
		// Confidence is computed only when all three coverages reach their floors and at least two
		// opposed pairs are blocked. Otherwise raw confidence stays 0.
		boolean structuralClosure = overheadCoverage >= ENCLOSURE_OVERHEAD_FLOOR
			&& horizontalCoverage >= ENCLOSURE_HORIZONTAL_FLOOR
			&& blockedOpposedPairs >= 2
			&& opposedCoverage >= ENCLOSURE_OPPOSED_FLOOR;
		double rawConfidence = 0.0;
		if (structuralClosure) {
			double overheadScore =
				normalizedConfidence(overheadCoverage, ENCLOSURE_OVERHEAD_FLOOR, ENCLOSURE_OVERHEAD_FULL);
			double horizontalScore =
				normalizedConfidence(horizontalCoverage, ENCLOSURE_HORIZONTAL_FLOOR, ENCLOSURE_HORIZONTAL_FULL);
			double opposedScore =
				normalizedConfidence(opposedCoverage, ENCLOSURE_OPPOSED_FLOOR, ENCLOSURE_OPPOSED_FULL);
			// The weakest side decides. For example, overhead coverage 0.7 scores smoothstep(0.5)
			// = 0.5, and with full horizontal and opposed scores the raw confidence is 0.5.
			rawConfidence = Math.min(overheadScore, Math.min(horizontalScore, opposedScore));
		}
		// Confidence is smoothed with the same configured alpha as exposure, but only against
		// authoritative previous evidence; otherwise the raw value is used as is.
		double alpha = smoothingAlpha(SoundPhysicsMod.CONFIG);
		double smoothedConfidence = previous != null && previous.authoritative()
			? Mth.clamp(lerp(alpha, previous.smoothedConfidence(), rawConfidence), 0.0, 1.0)
			: rawConfidence;
		boolean previousAuthorized = previous != null
			&& previous.authoritative()
			&& previous.authorized();
		int previousEnter = previous != null && previous.authoritative()
			? previous.enterConfirmations()
			: 0;
		int previousExit = previous != null && previous.authoritative()
			? previous.exitConfirmations()
			: 0;
		int enterConfirmations;
		int exitConfirmations;
		boolean authorized;
		String reason;
		// Entry confirmations grow while smoothed confidence stays >= 0.70 and reset below it; two
		// in a row authorize. Once authorized, exit confirmations grow while confidence stays <=
		// 0.45, and two in a row revoke. A non-authoritative classification in between gives
		// authorized false and zero counters, so the next entry starts over.
		if (!previousAuthorized) {
			enterConfirmations = smoothedConfidence >= ENCLOSURE_ENTER_THRESHOLD
				? previousEnter + 1
				: 0;
			exitConfirmations = 0;
			authorized = enterConfirmations >= ENCLOSURE_ENTER_CONFIRMATIONS;
			reason = authorized
				? "enclosed"
				: smoothedConfidence >= ENCLOSURE_ENTER_THRESHOLD
				? "entering_enclosure"
				: "locally_open";
		} else {
			exitConfirmations = smoothedConfidence <= ENCLOSURE_EXIT_THRESHOLD
				? previousExit + 1
				: 0;
			enterConfirmations = 0;
			authorized = exitConfirmations < ENCLOSURE_EXIT_CONFIRMATIONS;
			reason = authorized ? "enclosed" : "leaving_enclosure";
		}
		return new EnclosureEvidence(
			true,
			overheadRays,
			authoritativeOverheadRays,
			nearOverheadHits,
			overheadCoverage,
			horizontalRays,
			authoritativeHorizontalRays,
			nearHorizontalHits,
			horizontalCoverage,
			opposedPairs,
			authoritativeOpposedPairs,
			blockedOpposedPairs,
			opposedCoverage,
			radius,
			rawConfidence,
			smoothedConfidence,
			authorized,
			enterConfirmations,
			exitConfirmations,
			reason
		);
	}

	/**
	 * A near hit needs available, authoritative evidence of an actual hit within the local radius,
	 * inclusive.
	 */
	private static boolean authoritativeNearHit(
		OpenFieldRayProbe.InitialLegEvidence evidence,
		double localRadius
	) {
		return evidence != null
			&& evidence.available()
			&& evidence.authoritative()
			&& evidence.hit()
			&& evidence.clearDistance() <= localRadius;
	}

	private static double normalizedConfidence(double value, double floor, double full) {
		if (value <= floor) {
			return 0.0;
		}
		if (value >= full) {
			return 1.0;
		}
		return smoothstep(floor, full, value);
	}

	/**
	 * Per sample count, a clone of the base set with its highest ray replaced. Cloning keeps the
	 * shared DIRECTIONS arrays unchanged.
	 */
	private static final ConcurrentHashMap<Integer, Vec3[]> LISTENER_DIRECTIONS =
		new ConcurrentHashMap<>();

	/**
	 * The strict comparison keeps the first of equally high rays. For 16 samples this replaces the
	 * sixth upward band ray (y about 0.91) with straight up.
	 */
	private static Vec3[] listenerDirections(int samples) {
		return LISTENER_DIRECTIONS.computeIfAbsent(samples, count -> {
			// Replace the highest direction with a ray pointing straight up.
			Vec3[] result = directions(count).clone();
			int highest = 0;
			for (int i = 1; i < result.length; i++) {
				if (result[i].y > result[highest].y) highest = i;
			}
			result[highest] = new Vec3(0.0, 1.0, 0.0);
			return result;
		});
	}

	static Vec3[] listenerDirectionsForTests(int samples) {
		return listenerDirections(samples).clone();
	}

	/**
	 * Counts 16 and 24 use the structured layouts. Any other count is a spiral: the first half of
	 * indices rise from y 0.20 to 0.95, the next quarter span -0.10 to 0.10, and the last quarter
	 * span -0.65 to -0.15, with azimuth stepping by the golden angle.
	 */
	private static Vec3[] createDirections(int samples) {
		Vec3[] directions = new Vec3[samples];

		if (samples == 16) {
			return structuredDirections(6, 2);
		}
		if (samples == 24) {
			return structuredDirections(10, 6);
		}

		for (int index = 0; index < samples; index++) {
			double t = (index + 0.5) / samples;
			double y;
			if (t < 0.5) {
				y = lerp(t / 0.5, 0.20, 0.95);
			} else if (t < 0.75) {
				y = lerp((t - 0.5) / 0.25, -0.10, 0.10);
			} else {
				y = lerp((t - 0.75) / 0.25, -0.65, -0.15);
			}

			double theta = index * GOLDEN_ANGLE;
			double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
			directions[index] = new Vec3(
				Math.cos(theta) * radius,
				y,
				Math.sin(theta) * radius
			).normalize();
		}

		return directions;
	}

	/**
	 * Upward rays fill the 0.56 to 0.94 band, eight fixed horizontal rays cover the axes and
	 * diagonals, and downward rays spread from y -0.20 toward -0.75. With two downward rays, y is
	 * -0.3375 and -0.6125 on opposite sides. The layouts give 6+8+2 = 16 and 10+8+6 = 24 rays.
	 */
	private static Vec3[] structuredDirections(int upwardCount, int downwardCount) {
		Vec3[] directions = new Vec3[upwardCount + 8 + downwardCount];
		for (int index = 0; index < upwardCount; index++) {
			directions[index] = goldenBandDirection(index, upwardCount, 0.56, 0.94);
		}
		Vec3[] horizontal = {
			new Vec3(1.0, 0.0, 0.0),
			new Vec3(-1.0, 0.0, 0.0),
			new Vec3(0.0, 0.0, 1.0),
			new Vec3(0.0, 0.0, -1.0),
			new Vec3(1.0, 0.0, 1.0).normalize(),
			new Vec3(-1.0, 0.0, -1.0).normalize(),
			new Vec3(1.0, 0.0, -1.0).normalize(),
			new Vec3(-1.0, 0.0, 1.0).normalize()
		};
		System.arraycopy(horizontal, 0, directions, upwardCount, horizontal.length);
		for (int index = 0; index < downwardCount; index++) {
			double y = -0.20 - 0.55 * (index + 0.5) / downwardCount;
			double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
			double angle = downwardCount == 2
				? index * Math.PI
				: index * GOLDEN_ANGLE;
			directions[upwardCount + horizontal.length + index] = new Vec3(
				radius * Math.cos(angle), y, radius * Math.sin(angle)
			).normalize();
		}
		return directions;
	}

	/**
	 * Places index at the midpoint of its share of the height band and steps its azimuth by the
	 * golden angle.
	 */
	private static Vec3 goldenBandDirection(
		int index,
		int count,
		double minimumY,
		double maximumY
	) {
		double y = minimumY
			+ (maximumY - minimumY) * (index + 0.5) / count;
		double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
		double angle = index * GOLDEN_ANGLE;
		return new Vec3(radius * Math.cos(angle), y, radius * Math.sin(angle))
			.normalize();
	}

	/**
	 * A ray's weight is its category bias, clamped at 0, times a population scale that depends on
	 * the structured layout.
	 */
	private static double directionWeight(
		Vec3 direction,
		int samples,
		double upwardBias,
		double horizontalBias,
		double downwardBias
	) {
		if (direction.y >= UPWARD_RAY_Y) {
			return Math.max(0.0, upwardBias)
				* structuredPopulationScale(samples, 0);
		}
		if (direction.y <= DOWNWARD_RAY_Y) {
			return Math.max(0.0, downwardBias)
				* structuredPopulationScale(samples, 2);
		}
		return Math.max(0.0, horizontalBias)
			* structuredPopulationScale(samples, 1);
	}

	/**
	 * For structured layouts the scales fix each category's summed base weight regardless of ray
	 * count: 8:4:4 for 16 samples (6*8/6, 8*8/16, 2*8/4) and 12:6:6 for 24. With default biases,
	 * 16 samples total 8 + 5.2 + 1.6 = 14.8. Other counts weigh every ray 1.0.
	 */
	private static double structuredPopulationScale(int samples, int category) {
		if (samples == 16) {
			return switch (category) {
				case 0 -> 8.0 / 6.0;
				case 1 -> 8.0 / 16.0;
				default -> 8.0 / 4.0;
			};
		}
		if (samples == 24) {
			return switch (category) {
				case 0 -> 12.0 / 10.0;
				case 1 -> 12.0 / 16.0;
				default -> 12.0 / 12.0;
			};
		}
		return 1.0;
	}

	static double totalDirectionWeightForTests(
		int samples,
		double upwardBias,
		double horizontalBias,
		double downwardBias
	) {
		double total = 0.0;
		for (Vec3 direction : directions(samples)) {
			total += directionWeight(
				direction,
				samples,
				upwardBias,
				horizontalBias,
				downwardBias
			);
		}
		return total;
	}

	/**
	 * Maps smoothed exposure to compensation strength through ExposureBleedResponse with the
	 * configured full-exposure setting. A null config yields 0, which callers treat as below
	 * start.
	 */
	private static double compensationExposure(@Nullable SoundPhysicsConfig config, double exposure) {
		if (config == null) {
			return 0.0;
		}
		return ExposureBleedResponse.response(
			exposure,
			config.propellerOutsideCompensationFull.get()
		);
	}

	/**
	 * Hermite smoothstep. Equal or reversed edges turn it into a step at edge1. For example, edges
	 * 0.2 and 0.5 with value 0.35 give x 0.5 and result 0.5.
	 */
	private static double smoothstep(double edge0, double edge1, double value) {
		if (edge1 <= edge0) {
			return value >= edge1 ? 1.0 : 0.0;
		}
		double x = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
		return x * x * (3.0 - 2.0 * x);
	}

	/**
	 * Not clamped. Callers clamp the result where a bounded value is required.
	 */
	private static double lerp(double alpha, double from, double to) {
		return from + alpha * (to - from);
	}

	/**
	 * The ray count comes from the quality policy, clamped to 4..96. The config is consulted only
	 * to choose the default when it is null.
	 */
	private static int samples(EffectiveQualityPolicy quality, @Nullable SoundPhysicsConfig config) {
		return config == null ? DEFAULT_SAMPLES : Mth.clamp(
			quality.exposure().directions(), 4, 96);
	}

	private static double rayLength(@Nullable SoundPhysicsConfig config) {
		return config == null ? DEFAULT_RAY_LENGTH : Mth.clamp(config.propellerOutsideExposureRayLength.get(), 4.0D, 128.0D);
	}

	/**
	 * The reuse interval comes from the quality policy, clamped to 1..200 ticks.
	 */
	private static int updateTicks(
		EffectiveQualityPolicy quality,
		@Nullable SoundPhysicsConfig config
	) {
		return config == null ? DEFAULT_UPDATE_TICKS : Mth.clamp(
			quality.exposure().interval(), 1, 200);
	}

	private static double smoothingAlpha(@Nullable SoundPhysicsConfig config) {
		return config == null ? DEFAULT_SMOOTHING_ALPHA : Mth.clamp(config.propellerOutsideExposureSmoothingAlpha.get(), 0.0D, 1.0D);
	}

	/**
	 * Search distance from the quality policy, clamped to 8..16 blocks, or 12 when there is no
	 * config.
	 */
	private static double localEnclosureRadius(EffectiveQualityPolicy quality) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		double searchDistance = config == null
			? 12.0
			: quality.opening().maxSearchDistance();
		return Mth.clamp(searchDistance, 8.0, 16.0);
	}

	private static double upwardBias(@Nullable SoundPhysicsConfig config) {
		return config == null ? DEFAULT_UPWARD_BIAS : Mth.clamp(config.propellerOutsideExposureUpwardBias.get(), 0.0D, 4.0D);
	}

	private static double horizontalBias(@Nullable SoundPhysicsConfig config) {
		return config == null ? DEFAULT_HORIZONTAL_BIAS : Mth.clamp(config.propellerOutsideExposureHorizontalBias.get(), 0.0D, 4.0D);
	}

	private static double downwardBias(@Nullable SoundPhysicsConfig config) {
		return config == null ? DEFAULT_DOWNWARD_BIAS : Mth.clamp(config.propellerOutsideExposureDownwardBias.get(), 0.0D, 4.0D);
	}

	private static String enabledText(EffectiveQualityPolicy quality) {
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		return Boolean.toString(config != null && quality.exposure().propellerEnabled());
	}

	/**
	 * Bumps the epoch first, then drops the cache and publishes a fail-closed "cleared:" result. A
	 * sample whose epoch snapshot predates this therefore cannot store its result afterward.
	 */
	private static synchronized void clearState(String reason) {
		enclosureLifecycleEpoch.incrementAndGet();
		cache = null;
		latestResult = new ExposureResult(0.0, 0.0, 0, 0, 0, 0, 0, 0, 0,
			0.0, 0.0, 0.0, 0L, "cleared:" + reason, true,
			AcousticDomainKey.unknown(), 0L, false, "cleared:" + reason,
			EnclosureEvidence.unavailable("cleared:" + reason));
	}

	/**
	 * Overwrites every latest* compensation field together and logs through the throttled
	 * compensation logger. latestResult becomes the exposure this call used.
	 */
	private static void recordLatest(int sourceId, SoundContext context, @Nullable ResourceLocation sound, ExposureResult exposure, double compensationExposure, CompensationMode mode, float oldCutoff, float oldGain, float newCutoff, float newGain, boolean postFarField, float farFieldGainMultiplier, float farFieldCutoffMultiplier, float dhGainMultiplier, float dhCutoffMultiplier, double dhStrength, SkipReason skipReason, long gameTime, boolean cachedOnly) {
		latestResult = exposure;
		latestSourceId = sourceId;
		latestSound = sound == null ? String.valueOf(context.soundId()) : sound.toString();
		latestOldGain = oldGain;
		latestNewGain = newGain;
		latestOldCutoff = oldCutoff;
		latestNewCutoff = newCutoff;
		latestCompensationExposure = compensationExposure;
		latestMode = mode;
		latestSkipReason = skipReason;
		latestPostFarField = postFarField;
		latestFarFieldGainMultiplier = farFieldGainMultiplier;
		latestFarFieldCutoffMultiplier = farFieldCutoffMultiplier;
		latestDhGainMultiplier = dhGainMultiplier;
		latestDhCutoffMultiplier = dhCutoffMultiplier;
		latestDhStrength = dhStrength;
		logCompensation(sourceId, sound, exposure, compensationExposure, mode, oldGain, newGain, oldCutoff, newCutoff, postFarField, farFieldGainMultiplier, farFieldCutoffMultiplier, dhGainMultiplier, dhCutoffMultiplier, dhStrength, skipReason, gameTime, cachedOnly);
	}

	/**
	 * The occlusion path updates only occlusion values. The logged gain and cutoff are whatever
	 * the direct path last recorded.
	 */
	private static void recordOcclusionLatest(int sourceId, SoundContext context, @Nullable ResourceLocation sound, ExposureResult exposure, double compensationExposure, double oldOcclusion, double newOcclusion, long gameTime, SkipReason skipReason) {
		latestResult = exposure;
		latestSourceId = sourceId;
		latestSound = sound == null ? String.valueOf(context.soundId()) : sound.toString();
		latestOldOcclusion = oldOcclusion;
		latestNewOcclusion = newOcclusion;
		latestCompensationExposure = compensationExposure;
		latestMode = CompensationMode.OCCLUSION_REDUCTION;
		latestSkipReason = skipReason;
		logCompensation(sourceId, sound, exposure, compensationExposure, CompensationMode.OCCLUSION_REDUCTION,
			latestOldGain, latestNewGain, latestOldCutoff, latestNewCutoff, false, 1.0F, 1.0F, 1.0F, 1.0F, 0.0,
			skipReason, gameTime, false);
	}

	/**
	 * Also overwrites latestOldOcclusion and latestNewOcclusion, which the occlusion-reduction
	 * path shares, so the summary shows whichever of the two ran last.
	 */
	private static void recordShelterLatest(int sourceId, @Nullable ResourceLocation sound, ShelterResult shelter, double oldOcclusion, double newOcclusion, double extraOcclusion, long gameTime) {
		latestShelter = shelter;
		latestShelterOldOcclusion = oldOcclusion;
		latestShelterNewOcclusion = newOcclusion;
		latestShelterExtraOcclusion = extraOcclusion;
		latestOldOcclusion = oldOcclusion;
		latestNewOcclusion = newOcclusion;
		logShelter(sourceId, sound, shelter, oldOcclusion, newOcclusion, extraOcclusion, gameTime);
	}

	private static void logExposure(ExposureResult result, long gameTime) {
		// The first call always logs, and later ones log once 20 ticks have passed. For example,
		// after logging at tick 100 the next log is at tick 120 or later, and a rollback below the
		// last logged tick stays silent until time catches up.
		if (latestExposureLogGameTime != Long.MIN_VALUE && gameTime - latestExposureLogGameTime < LOG_INTERVAL_TICKS) {
			return;
		}
		latestExposureLogGameTime = gameTime;
		Loggers.logEnvironment(
			"SPRA PROPELLER_OUTSIDE_EXPOSURE raw={} smoothed={} openRays={} samples={} avgEffectiveDistance={} avgHitDistance={} scene={} failClosed={}",
			format(result.raw()),
			format(result.smoothed()),
			result.openRays(),
			result.samples(),
			format(result.averageEffectiveDistance()),
			format(result.averageHitDistance()),
			result.sceneType(),
			result.failClosed()
		);
	}

	private static void logCompensation(int sourceId, @Nullable ResourceLocation sound, ExposureResult exposure, double compensationExposure, CompensationMode mode, float oldGain, float newGain, float oldCutoff, float newCutoff, boolean postFarField, float farFieldGainMultiplier, float farFieldCutoffMultiplier, float dhGainMultiplier, float dhCutoffMultiplier, double dhStrength, SkipReason skipReason, long gameTime, boolean cachedOnly) {
		if (latestCompensationLogGameTime != Long.MIN_VALUE && gameTime - latestCompensationLogGameTime < LOG_INTERVAL_TICKS) {
			return;
		}
		latestCompensationLogGameTime = gameTime;

		// These flags exist only for the log line. A multiplier counts as applied when it differs
		// from 1.0 by more than 1e-6.
		boolean farFieldApplied = Math.abs(farFieldGainMultiplier - 1.0F) > 1.0E-6F
			|| Math.abs(farFieldCutoffMultiplier - 1.0F) > 1.0E-6F;
		boolean dhApplied = dhStrength > EPSILON
			|| Math.abs(dhGainMultiplier - 1.0F) > 1.0E-6F
			|| Math.abs(dhCutoffMultiplier - 1.0F) > 1.0E-6F;
		Loggers.logEnvironment(
			"SPRA PROPELLER_OUTSIDE_COMPENSATION source={} sound={} raw={} smoothed={} comp={} mode={} oldGain={} newGain={} oldCutoff={} newCutoff={} farFieldApplied={} dhApplied={} farFieldGainMultiplier={} farFieldCutoffMultiplier={} dhGainMultiplier={} dhCutoffMultiplier={} dhStrength={} postFarField={} cachedOnly={} skipReason={}",
			sourceId,
			sound,
			format(exposure.raw()),
			format(exposure.smoothed()),
			format(compensationExposure),
			mode.id(),
			format(oldGain),
			format(newGain),
			format(oldCutoff),
			format(newCutoff),
			farFieldApplied,
			dhApplied,
			format(farFieldGainMultiplier),
			format(farFieldCutoffMultiplier),
			format(dhGainMultiplier),
			format(dhCutoffMultiplier),
			format(dhStrength),
			postFarField,
			cachedOnly,
			skipReason.diagnosticName()
		);
	}

	private static void logShelter(int sourceId, @Nullable ResourceLocation sound, ShelterResult shelter, double oldOcclusion, double newOcclusion, double extraOcclusion, long gameTime) {
		if (latestShelterLogGameTime != Long.MIN_VALUE && gameTime - latestShelterLogGameTime < LOG_INTERVAL_TICKS) {
			return;
		}
		latestShelterLogGameTime = gameTime;
		Loggers.logEnvironment(
			"SPRA PROPELLER_SHELTER source={} sound={} exposure={} shelter={} effectiveShelter={} distanceFactor={} oldOcclusion={} newOcclusion={} extraOcclusion={} reason={}",
			sourceId,
			sound,
			format(shelter.outsideExposure()),
			format(shelter.shelter()),
			format(shelter.effectiveShelter()),
			format(shelter.distanceFactor()),
			format(oldOcclusion),
			format(newOcclusion),
			format(extraOcclusion),
			shelter.reason()
		);
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator in logs and summaries regardless of the
	 * system locale.
	 */
	private static String format(double value) {
		return String.format(Locale.ROOT, "%.3f", value);
	}

	/**
	 * Placeholder shelter with every value 0 and reason not_evaluated. The five-argument
	 * constructor sets the enclosure factor to 1.0.
	 */
	private static ShelterResult unevaluatedShelter() {
		return new ShelterResult(0.0, 0.0, 0.0, 0.0, "not_evaluated");
	}

	public enum CompensationMode {
		LEGACY_BLENDED_FLOOR("legacy_blended_floor"),
		FLOOR_DIRECT("floor_direct"),
		OCCLUSION_REDUCTION("occlusion_reduction");

		private final String id;

		CompensationMode(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}

		/**
		 * Matched against the ids after trimming and lower-casing. A null or unrecognized string
		 * selects FLOOR_DIRECT.
		 */
		static CompensationMode fromConfig(@Nullable String raw) {
			if (raw == null) {
				return FLOOR_DIRECT;
			}
			String normalized = raw.trim().toLowerCase(Locale.ROOT);
			for (CompensationMode mode : values()) {
				if (mode.id.equals(normalized)) {
					return mode;
				}
			}
			return FLOOR_DIRECT;
		}
	}

	/**
	 * Outcome labels for compensation calls. APPLIED is recorded through the same skip-reason
	 * field as the real skips.
	 */
	private enum SkipReason {
		NON_PROP("non_prop"),
		AUX_ONLY("aux_only"),
		UNDERWATER("underwater"),
		DIRECT_GAIN_ZERO("direct_gain_zero"),
		FAIL_CLOSED("fail_closed"),
		EXPOSURE_BELOW_START("exposure_below_start"),
		NO_FLOOR_IMPROVEMENT("no_floor_improvement"),
		APPLIED("applied");

		private final String diagnosticName;

		SkipReason(String diagnosticName) {
			this.diagnosticName = diagnosticName;
		}

		String diagnosticName() {
			return this.diagnosticName;
		}
	}

	public record DirectSound(float directCutoff, float directGain, boolean applied, String skipReason, double compensationExposure, ExposureResult exposure) {}

	public record OcclusionResult(double directOcclusion, boolean applied, double compensationExposure, String skipReason, ExposureResult exposure) {}

	public record ShelterResult(double shelter, double outsideExposure, double distanceFactor, double enclosureFactor, double effectiveShelter, String reason) {
		/**
		 * Shorter form used by unevaluatedShelter; it sets the enclosure factor to 1.0.
		 */
		public ShelterResult(double shelter, double outsideExposure, double distanceFactor, double effectiveShelter, String reason) {
			this(shelter, outsideExposure, distanceFactor, 1.0, effectiveShelter, reason);
		}
	}

	public record EnclosureEvidence(
		boolean authoritative,
		int overheadRays,
		int authoritativeOverheadRays,
		int nearOverheadHits,
		double overheadCoverage,
		int horizontalRays,
		int authoritativeHorizontalRays,
		int nearHorizontalHits,
		double horizontalCoverage,
		int opposedPairs,
		int authoritativeOpposedPairs,
		int blockedOpposedPairs,
		double opposedCoverage,
		double localRadius,
		double rawConfidence,
		double smoothedConfidence,
		boolean authorized,
		int enterConfirmations,
		int exitConfirmations,
		String reason
	) {
		/**
		 * Coverages and confidences are clamped to [0, 1], the radius is at least 0, and a null
		 * reason becomes "unknown".
		 */
		public EnclosureEvidence {
			overheadCoverage = Mth.clamp(overheadCoverage, 0.0, 1.0);
			horizontalCoverage = Mth.clamp(horizontalCoverage, 0.0, 1.0);
			opposedCoverage = Mth.clamp(opposedCoverage, 0.0, 1.0);
			rawConfidence = Mth.clamp(rawConfidence, 0.0, 1.0);
			smoothedConfidence = Mth.clamp(smoothedConfidence, 0.0, 1.0);
			localRadius = Math.max(0.0, localRadius);
			reason = reason == null ? "unknown" : reason;
		}

		public static EnclosureEvidence unavailable(String reason) {
			return new EnclosureEvidence(false, 0, 0, 0, 0.0, 0, 0, 0, 0.0, 0, 0, 0,
				0.0, 0.0, 0.0, 0.0, false, 0, 0, reason);
		}

		/**
		 * Non-authoritative evidence contributes no shelter. Authoritative evidence contributes
		 * its smoothed confidence, even before authorization is confirmed.
		 */
		public double shelterFactor() {
			return authoritative ? smoothedConfidence : 0.0;
		}
	}

	public record ExposureResult(double raw, double smoothed, int samples,
		int successfulRays, int directSuccesses, int oneReflectionSuccesses,
		int twoReflectionSuccesses, int authorityFailures, int totalLegsCast,
		double averageSuccessfulClearDistance, double requiredClearDistance,
		double maximumLegDistance, long lastUpdateGameTime,
		String sceneType, boolean failClosed, AcousticDomainKey domain,
		long elapsedNanos, boolean cacheHit, String reason,
		EnclosureEvidence enclosure,
		RouteContinuityStatus routeContinuity) {
		/**
		 * Null domain, enclosure and route continuity are replaced by unknown or unavailable
		 * defaults, so consumers never check those fields for null.
		 */
		public ExposureResult {
			domain = domain == null ? AcousticDomainKey.unknown() : domain;
			enclosure = enclosure == null ? EnclosureEvidence.unavailable("missing") : enclosure;
			routeContinuity = routeContinuity == null
				? RouteContinuityStatus.unavailable("missing_route_continuity", 0L)
				: routeContinuity;
		}

		public ExposureResult(
			double raw,
			double smoothed,
			int samples,
			int successfulRays,
			int directSuccesses,
			int oneReflectionSuccesses,
			int twoReflectionSuccesses,
			int authorityFailures,
			int totalLegsCast,
			double averageSuccessfulClearDistance,
			double requiredClearDistance,
			double maximumLegDistance,
			long lastUpdateGameTime,
			String sceneType,
			boolean failClosed,
			AcousticDomainKey domain,
			long elapsedNanos,
			boolean cacheHit,
			String reason,
			EnclosureEvidence enclosure
		) {
			this(
				raw,
				smoothed,
				samples,
				successfulRays,
				directSuccesses,
				oneReflectionSuccesses,
				twoReflectionSuccesses,
				authorityFailures,
				totalLegsCast,
				averageSuccessfulClearDistance,
				requiredClearDistance,
				maximumLegDistance,
				lastUpdateGameTime,
				sceneType,
				failClosed,
				domain,
				elapsedNanos,
				cacheHit,
				reason,
				enclosure,
				RouteContinuityStatus.unavailable("legacy", 0L)
			);
		}

		public ExposureResult(
			double raw,
			double smoothed,
			int samples,
			int successfulRays,
			int directSuccesses,
			int oneReflectionSuccesses,
			int twoReflectionSuccesses,
			int authorityFailures,
			int totalLegsCast,
			double averageSuccessfulClearDistance,
			double requiredClearDistance,
			double maximumLegDistance,
			long lastUpdateGameTime,
			String sceneType,
			boolean failClosed,
			AcousticDomainKey domain,
			long elapsedNanos,
			boolean cacheHit,
			String reason
		) {
			this(
				raw,
				smoothed,
				samples,
				successfulRays,
				directSuccesses,
				oneReflectionSuccesses,
				twoReflectionSuccesses,
				authorityFailures,
				totalLegsCast,
				averageSuccessfulClearDistance,
				requiredClearDistance,
				maximumLegDistance,
				lastUpdateGameTime,
				sceneType,
				failClosed,
				domain,
				elapsedNanos,
				cacheHit,
				reason,
				EnclosureEvidence.unavailable("legacy")
			);
		}

		/**
		 * Compact form that fills the fields from few inputs. Open rays serve as successes, direct
		 * successes and legs cast, required clear distance is 0.75 times the effective distance,
		 * and the enclosure is marked authoritative and authorized with confidence 1.0. Only
		 * averageEffectiveDistance is kept as a distance.
		 */
		public ExposureResult(double raw, double smoothed, int samples, int openRays,
			double averageEffectiveDistance, double averageHitDistance,
			long lastUpdateGameTime, String sceneType, boolean failClosed) {
			this(raw, smoothed, samples, openRays, openRays, 0, 0, 0, openRays,
				averageEffectiveDistance, averageEffectiveDistance * 0.75,
				averageEffectiveDistance, lastUpdateGameTime, sceneType,
				failClosed, AcousticDomainKey.unknown(), 0L, false, "legacy",
				new EnclosureEvidence(true, 0, 0, 0, 1.0, 0, 0, 0, 1.0,
					0, 0, 0, 1.0, 12.0, 1.0, 1.0, true, 2, 0, "legacy"),
				RouteContinuityStatus.initial(0L));
		}

		/**
		 * The accessors below are aliases of the stored fields. averageEffectiveDistance and
		 * averageHitDistance both return the average successful clear distance.
		 */
		public int openRays() {
			return successfulRays;
		}

		public double averageEffectiveDistance() {
			return averageSuccessfulClearDistance;
		}

		public double averageHitDistance() {
			return averageSuccessfulClearDistance;
		}

		/**
		 * Copy marked as a cache hit, with a revalidated route turned stable through cacheStable.
		 */
		ExposureResult withCacheHit() {
			return new ExposureResult(raw, smoothed, samples, successfulRays,
				directSuccesses, oneReflectionSuccesses, twoReflectionSuccesses,
				authorityFailures, totalLegsCast, averageSuccessfulClearDistance,
				requiredClearDistance, maximumLegDistance, lastUpdateGameTime,
				sceneType, failClosed, domain, elapsedNanos, true, reason,
				enclosure, routeContinuity.cacheStable());
		}

		ExposureResult withRouteContinuityStatus(RouteContinuityStatus value) {
			return new ExposureResult(raw, smoothed, samples, successfulRays,
				directSuccesses, oneReflectionSuccesses, twoReflectionSuccesses,
				authorityFailures, totalLegsCast, averageSuccessfulClearDistance,
				requiredClearDistance, maximumLegDistance, lastUpdateGameTime,
				sceneType, failClosed, domain, elapsedNanos, cacheHit, reason,
				enclosure, value);
		}
	}

	private record LocalRayObservation(int index, Vec3 direction,
		OpenFieldRayProbe.InitialLegEvidence initialLeg) {}

	private record ResolvedExposureIdentity(
		LegacySceneIdentity geometryIdentity,
		EnclosureContinuityIdentity continuityIdentity
	) {}

	private record PreviousEvidenceDecision(
		boolean nonRollback,
		boolean geometryEqual,
		boolean continuityEqual,
		boolean revalidationRequested,
		@Nullable String continuityBreakReason,
		@Nullable ExposureResult exposureForGeneralSmoothing,
		@Nullable EnclosureEvidence enclosureForContinuity
	) {}

	/**
	 * Applies the same exposure-to-compensation mapping as the compensation paths, using the live
	 * config.
	 */
	public static double compensationExposureForRecovery(double exposure) {
		return compensationExposure(SoundPhysicsMod.CONFIG, exposure);
	}

	/**
	 * The inputs that produced a cached result. canUseCache compares them field by field, and
	 * previousEvidenceDecision reads the two identities and the result.
	 */
	private record ExposureState(long lastGameTime, Vec3 listenerPos, int samples,
		double rayLength, double upwardBias, double horizontalBias, double downwardBias,
		LegacySceneIdentity sceneIdentity,
		EnclosureContinuityIdentity continuityIdentity,
		ExposureResult result) {}
}
