/*
 * Declares every entry of soundphysics.properties with its file key, default and allowed bounds,
 * and keeps the state derived from those entries current. The constructor registers each entry
 * with the builder and then builds the quality resolver, which reads many of those entries at
 * once. After the entries change, loaded() moves a static reload generation, reparses the four
 * sound id matchers, refreshes the applied quality and hands the outcome to one static listener. A
 * material file edit takes a shorter path: it only moves the generation and notifies the same
 * listener with no quality change.
 */
package com.brivenia.soundphysics.config;

import de.maxhenkel.sound_physics_remastered.configbuilder.ConfigBuilder;
import de.maxhenkel.sound_physics_remastered.configbuilder.entry.ConfigEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * The main client configuration, soundphysics.properties. Every entry SpraConfigCatalog names is
 * made here; the quality entries are resolved through {@link #quality}.
 */
public class SoundPhysicsConfig {

    /**
     * Counts client reloads and material edits; caches keyed on it are dropped when it moves.
     */
    private static final AtomicLong CLIENT_RELOAD_GENERATION = new AtomicLong(1L);

    /**
     * The fields are final and each is set once in the constructor, where the builder call fixes
     * its file key, default and bounds. Field names and file keys differ in places, such as
     * hearSelf under simple_voice_chat_hear_self and soundPhysicsPolicyDebugLogging under
     * sound_policy_debug_logging, so trace a setting by its key string.
     */
    public final ConfigEntry<String> playerAudioState;
    /**
     * ReverbParams.current reads this flag: when false, every reverb lane gets gain 0 whatever
     * reverb_gain says. While no config is loaded it counts as on.
     */
    public final ConfigEntry<Boolean> roomAcousticsEnabled;
    public final ConfigEntry<Double> distantMachineryLevel;
    public final ConfigEntry<Boolean> sonicBoomEnabled;
    public final ConfigEntry<Double> sonicBoomVolume;
    public final ConfigEntry<Boolean> sailWindrushEnabled;
    public final ConfigEntry<Double> sailWindrushVolume;
    /**
     * Read by QualityConfiguration.resolve into the requested opening work, together with the
     * multipath search entries further down.
     */
    public final ConfigEntry<Integer> multipathOwnerWorkBudgetMs;
    /**
     * This entry and the five below it through earlyReflectionMaxNativeSources form the requested
     * early reflection work in QualityConfiguration.resolve.
     */
    public final ConfigEntry<Integer> earlyReflectionLocalFieldDirections;
    public final ConfigEntry<Integer> earlyReflectionLocalFieldRadius;
    public final ConfigEntry<Integer> earlyReflectionSupplementalCastsPerEmission;
    public final ConfigEntry<Integer> propellerEarlyReflectionRescueCasts;
    public final ConfigEntry<Integer> earlyReflectionSupplementalCastsPerTick;
    /**
     * Change.nativeEffects compares the resolved maxNativeSources directly, so an edit to this
     * entry counts as a native effects change even when the early lifetime does not move.
     */
    public final ConfigEntry<Integer> earlyReflectionMaxNativeSources;
    /**
     * The master switch. resolve passes it first into QualitySettings, and each flip of the
     * resolved enabled flag adds one to the master lifetime. reload() also uses this entry as its
     * handle to the config file behind all entries.
     */
    public final ConfigEntry<Boolean> enabled;
    public final ConfigEntry<Double> attenuationFactor;
    public final ConfigEntry<Double> reverbAttenuationDistance;
    public final ConfigEntry<Double> reverbGain;
    public final ConfigEntry<Double> reverbBrightness;
    public final ConfigEntry<Double> reverbDistance;
    public final ConfigEntry<Double> blockAbsorption;
    public final ConfigEntry<Double> occlusionVariation;
    public final ConfigEntry<Double> directFilterSmoothingTimeMs;
    /**
     * ReflectivityConfig falls back to this value for blocks its file does not list.
     */
    public final ConfigEntry<Double> defaultBlockReflectivity;
    /**
     * OcclusionConfig falls back to this value for blocks its file does not list.
     */
    public final ConfigEntry<Double> defaultBlockOcclusionFactor;
    public final ConfigEntry<Double> soundDistanceAllowance;
    public final ConfigEntry<Double> airAbsorption;
    public final ConfigEntry<Double> underwaterFilter;
    public final ConfigEntry<Boolean> evaluateAmbientSounds;
    /**
     * Ray count and bounces feed the requested reflection settings; Change.reflection reports an
     * edit when the resolved reflection part differs.
     */
    public final ConfigEntry<Integer> environmentEvaluationRayCount;
    public final ConfigEntry<Integer> environmentEvaluationRayBounces;
    public final ConfigEntry<Boolean> earlyReflectionsEnabled;
    public final ConfigEntry<Boolean> adaptiveReflectionBudgetEnabled;
    public final ConfigEntry<Double> nonFullBlockOcclusionFactor;
    public final ConfigEntry<Integer> maxOcclusionRays;
    public final ConfigEntry<Double> maxOcclusion;
    public final ConfigEntry<Boolean> strictOcclusion;
    public final ConfigEntry<Boolean> soundDirectionEvaluation;
    public final ConfigEntry<Boolean> redirectNonOccludedSounds;
    public final ConfigEntry<Boolean> updateMovingSounds;
    /**
     * Read with recordAcousticUpdateIntervalTicks and updateMovingSounds into the requested
     * cadence settings.
     */
    public final ConfigEntry<Integer> soundUpdateInterval;
    public final ConfigEntry<Integer> recordAcousticUpdateIntervalTicks;
    public final ConfigEntry<Double> maxSoundProcessingDistance;
    public final ConfigEntry<Boolean> soundPhysicsTraceLogging;
    public final ConfigEntry<Boolean> openAlErrorChecks;
    public final ConfigEntry<Boolean> sableAcousticsEnabled;
    public final ConfigEntry<Boolean> createContraptionAcousticsEnabled;
    public final ConfigEntry<Boolean> forceRootAcousticProvider;
    public final ConfigEntry<Boolean> sableAcousticDebugLogging;
    public final ConfigEntry<Boolean> soundPhysicsApplyToWeatherSounds;
    public final ConfigEntry<Boolean> soundPhysicsApplyToPositionalAmbientSounds;
    public final ConfigEntry<Boolean> soundPhysicsApplyToPositionalAmbientMachinery;
    public final ConfigEntry<Boolean> soundPhysicsApplyToRecords;
    public final ConfigEntry<Boolean> soundPhysicsApplyToMusic;
    public final ConfigEntry<Boolean> soundPhysicsApplyToCrosswindWind;
    public final ConfigEntry<String> soundPhysicsSoundAllowlist;
    public final ConfigEntry<String> soundPhysicsSoundDenylist;
    public final ConfigEntry<Boolean> soundPhysicsPolicyDebugLogging;
    public final ConfigEntry<Boolean> dopplerEnabled;
    public final ConfigEntry<Double> dopplerStrength;
    public final ConfigEntry<Double> trainDopplerStrength;
    public final ConfigEntry<Double> propellerDopplerStrength;
    public final ConfigEntry<Boolean> acousticPropagationEnabled;
    public final ConfigEntry<Double> acousticSpeedOfSound;
    public final ConfigEntry<Double> dopplerMinPitchMultiplier;
    public final ConfigEntry<Double> dopplerMaxPitchMultiplier;
    public final ConfigEntry<Integer> dopplerUpdateIntervalTicks;
    public final ConfigEntry<Double> dopplerSmoothingTimeMs;
    public final ConfigEntry<Boolean> dopplerApplyToBlockSounds;
    public final ConfigEntry<Boolean> dopplerApplyToEntitySounds;
    public final ConfigEntry<Boolean> dopplerApplyToWeatherSounds;
    public final ConfigEntry<Boolean> dopplerApplyToAmbientSounds;
    public final ConfigEntry<Boolean> dopplerApplyToPositionalAmbientSounds;
    public final ConfigEntry<Boolean> dopplerApplyToSableDelegatedSounds;
    public final ConfigEntry<Boolean> dopplerApplyToMusic;
    public final ConfigEntry<Boolean> dopplerApplyToRecords;
    public final ConfigEntry<Boolean> dopplerApplyToAeronauticsPropellers;
    public final ConfigEntry<Boolean> dopplerApplyToPositionalAmbientMachinery;
    public final ConfigEntry<Boolean> dopplerApplyToCrosswindWind;
    public final ConfigEntry<String> dopplerSoundAllowlist;
    public final ConfigEntry<String> dopplerSoundDenylist;
    public final ConfigEntry<Double> dopplerMaxListenerSpeed;
    public final ConfigEntry<Double> dopplerMaxSourceSpeed;
    public final ConfigEntry<Boolean> dopplerDebugLogging;
    public final ConfigEntry<Boolean> longRangeEmittersEnabled;
    public final ConfigEntry<Boolean> createPropulsionThrusterLongRangeEnabled;
    public final ConfigEntry<Double> createPropulsionThrusterMinDistance;
    public final ConfigEntry<Double> createPropulsionThrusterMaxDistance;
    public final ConfigEntry<Double> createPropulsionThrusterAbsoluteCapBlocks;
    public final ConfigEntry<Double> createPropulsionThrusterThrustFloorKn;
    public final ConfigEntry<Double> createPropulsionThrusterReferenceThrustKn;
    public final ConfigEntry<Double> createPropulsionThrusterPowerExponent;
    public final ConfigEntry<Double> createPropulsionThrusterReferenceDistanceFraction;
    public final ConfigEntry<Double> createPropulsionThrusterRolloffFactor;
    public final ConfigEntry<Boolean> createTrainLongRangeEnabled;
    public final ConfigEntry<Boolean> trainBodyLongRangeEnabled;
    public final ConfigEntry<Double> trainBodyMaxRange;
    public final ConfigEntry<Double> trainBodyLevel;
    public final ConfigEntry<Double> trainBodyTone;
    /**
     * Change.trainExposure looks this entry up by its key text,
     * train_large_emitter_propagation_enabled, so that string and the key given in the constructor
     * must stay identical.
     */
    public final ConfigEntry<Boolean> trainLargeEmitterPropagationEnabled;
    public final ConfigEntry<Double> trainWhistleLevel;
    public final ConfigEntry<Double> stationaryWhistleLevel;
    public final ConfigEntry<Double> trainStopLevel;
    public final ConfigEntry<Double> trainChuffLevel;
    public final ConfigEntry<Boolean> trainStopLongRangeEnabled;
    public final ConfigEntry<Boolean> stationaryWhistleLongRangeEnabled;
    public final ConfigEntry<Boolean> trainManualWhistleLongRangeEnabled;
    public final ConfigEntry<Boolean> trainArrivalWhistleLongRangeEnabled;
    public final ConfigEntry<Boolean> propellerLongRangeEnabled;
    public final ConfigEntry<String> propellerLongRangeProfile;
    public final ConfigEntry<Double> propellerLongRangeMaxDistance;
    public final ConfigEntry<Double> propellerLongRangeMinDistance;
    public final ConfigEntry<Double> propellerLongRangeAbsoluteCapBlocks;
    public final ConfigEntry<Double> propellerLongRangeMaxProcessingDistance;
    public final ConfigEntry<Integer> propellerLongRangeSmallFallbackSails;
    public final ConfigEntry<Integer> propellerLongRangeLargeFallbackSails;
    public final ConfigEntry<Integer> propellerLongRangeSizeReferenceSails;
    public final ConfigEntry<Double> propellerLongRangeRpmReference;
    public final ConfigEntry<Double> propellerLongRangeSizeExponent;
    public final ConfigEntry<Double> propellerLongRangeRpmExponent;
    public final ConfigEntry<Double> propellerLongRangePitchAtReferenceRpm;
    public final ConfigEntry<Double> propellerLongRangeReferenceDistanceFraction;
    public final ConfigEntry<Double> propellerLongRangeReferenceDistanceMin;
    public final ConfigEntry<Double> propellerLongRangeReferenceDistanceMax;
    public final ConfigEntry<Double> propellerLongRangeRolloffFactor;
    public final ConfigEntry<Boolean> propellerLongRangeApplyInSafeMode;
    public final ConfigEntry<Boolean> propellerLongRangeApplyToCrosswindVehiclePropellers;
    public final ConfigEntry<Double> propellerLongRangeCloseEndBlocks;
    public final ConfigEntry<Double> propellerLongRangeMidEndBlocks;
    public final ConfigEntry<Double> propellerLongRangeMidGain;
    public final ConfigEntry<Double> propellerLongRangeFarMinGain;
    public final ConfigEntry<Boolean> propellerFarFieldEnabled;
    public final ConfigEntry<Double> propellerFarFieldStartFraction;
    public final ConfigEntry<Double> propellerFarFieldStartBlocks;
    public final ConfigEntry<Double> propellerFarFieldFullBlocks;
    public final ConfigEntry<Double> propellerFarFieldStartRatio;
    public final ConfigEntry<Double> propellerFarFieldFullRatio;
    public final ConfigEntry<Double> propellerFarFieldDirectCutoffAtMax;
    public final ConfigEntry<Double> propellerFarFieldDirectGainAtMax;
    public final ConfigEntry<Double> propellerFarCutoffMin;
    public final ConfigEntry<Double> propellerFarFieldAirAbsorptionBonus;
    public final ConfigEntry<Boolean> propellerFarCompensateHighSourceVolume;
    public final ConfigEntry<Double> propellerFarSourceVolumeCompensationStrength;
    public final ConfigEntry<Double> propellerFarFieldSkipReverbAfterDistance;
    /**
     * Together with the sample count and update ticks below, this flag forms the requested
     * exposure settings; Change.exposureEvidence compares the resolved exposure part.
     */
    public final ConfigEntry<Boolean> propellerOutsideExposureEnabled;
    public final ConfigEntry<Integer> propellerOutsideExposureSamples;
    public final ConfigEntry<Double> propellerOutsideExposureRayLength;
    public final ConfigEntry<Integer> propellerOutsideExposureUpdateTicks;
    public final ConfigEntry<Double> propellerOutsideExposureSmoothingAlpha;
    public final ConfigEntry<String> propellerOutsideCompensationMode;
    public final ConfigEntry<Double> propellerOutsideExposureUpwardBias;
    public final ConfigEntry<Double> propellerOutsideExposureHorizontalBias;
    public final ConfigEntry<Double> propellerOutsideExposureDownwardBias;
    public final ConfigEntry<Double> propellerOutsideCompensationStart;
    public final ConfigEntry<Double> propellerOutsideCompensationFull;
    public final ConfigEntry<Double> propellerOutsideGainCompensationStrength;
    public final ConfigEntry<Double> propellerOutsideCutoffCompensationStrength;
    public final ConfigEntry<Double> propellerOutsideMinGainAtFullExposure;
    public final ConfigEntry<Double> propellerOutsideMinCutoffAtFullExposure;
    public final ConfigEntry<Double> propellerOutsideOcclusionReductionStrength;
    public final ConfigEntry<Double> propellerOutsideMinOcclusionScale;
    public final ConfigEntry<Boolean> propellerShelterSuppressionEnabled;
    public final ConfigEntry<Double> propellerShelterExposureFull;
    public final ConfigEntry<Double> propellerShelterExposureStart;
    public final ConfigEntry<Double> propellerShelterMaxExtraOcclusion;
    public final ConfigEntry<Double> propellerShelterOcclusionStrength;
    public final ConfigEntry<Double> propellerShelterGainStrength;
    public final ConfigEntry<Double> propellerShelterCutoffStrength;
    public final ConfigEntry<Double> propellerShelterNearFieldStrength;
    public final ConfigEntry<Double> propellerShelterNearFieldMinScale;
    public final ConfigEntry<Double> propellerShelterDistanceStart;
    public final ConfigEntry<Double> propellerShelterDistanceFull;
    /**
     * The flag and three sample counts that follow form the requested sampling settings, which
     * Change.sampling and Change.measurements compare.
     */
    public final ConfigEntry<Boolean> propellerLargeEmitterOcclusionEnabled;
    public final ConfigEntry<Integer> propellerLargeEmitterSmallSamples;
    public final ConfigEntry<Integer> propellerLargeEmitterLargeSamples;
    public final ConfigEntry<Integer> propellerLargeEmitterMaxSamples;
    public final ConfigEntry<Double> propellerLargeEmitterInnerRadiusFactor;
    public final ConfigEntry<Double> propellerLargeEmitterOuterRadiusFactor;
    public final ConfigEntry<Double> propellerLargeEmitterCenterWeight;
    public final ConfigEntry<Double> propellerLargeEmitterTrimWorstFraction;
    public final ConfigEntry<Double> propellerLargeEmitterOpenSampleOcclusion;
    public final ConfigEntry<Boolean> propellerMinorOccludersEnabled;
    public final ConfigEntry<Double> propellerMinorOccluderFactor;
    public final ConfigEntry<Double> propellerMinorOccluderFarFactor;
    public final ConfigEntry<Double> propellerMinorOccluderCloseFactor;
    public final ConfigEntry<Double> propellerMinorOccluderVolumeThreshold;
    public final ConfigEntry<Double> propellerMinorOccluderMaxContribution;
    public final ConfigEntry<Double> propellerMinorOccluderDistanceStart;
    public final ConfigEntry<Double> propellerMinorOccluderDistanceFull;
    public final ConfigEntry<Double> propellerNearFieldGainFloor;
    public final ConfigEntry<Double> propellerNearFieldCutoffFloor;
    public final ConfigEntry<Double> propellerNearFieldDistanceStart;
    public final ConfigEntry<Double> propellerNearFieldDistanceFull;
    public final ConfigEntry<Boolean> propellerNearFieldScaleDistanceByRadius;
    public final ConfigEntry<Boolean> propellerDiffractionEnabled;
    public final ConfigEntry<Double> propellerDiffractionProbeRadius;
    public final ConfigEntry<Integer> propellerDiffractionProbeSamples;
    public final ConfigEntry<Integer> propellerDiffractionMaxCandidates;
    public final ConfigEntry<Integer> propellerDiffractionSourceSamples;
    public final ConfigEntry<Double> propellerDiffractionRoutePercentile;
    public final ConfigEntry<Integer> propellerDiffractionCacheTtlTicks;
    public final ConfigEntry<Double> propellerDiffractionSwitchMargin;
    public final ConfigEntry<Integer> propellerDiffractionConfirmations;
    /**
     * Each flip of the resolved multipath flag adds one to the portal lifetime, and Change.portal
     * reports any move of that lifetime.
     */
    public final ConfigEntry<Boolean> multipathEnabled;
    public final ConfigEntry<Integer> multipathMaxRoutesPerGroup;
    public final ConfigEntry<Boolean> multipathApertureEnabled;
    public final ConfigEntry<Boolean> multipathEdgeDiffractionEnabled;
    public final ConfigEntry<Integer> multipathRouteAttackMs;
    public final ConfigEntry<Integer> multipathRouteReleaseMs;
    public final ConfigEntry<Integer> multipathRouteSwitchMs;
    public final ConfigEntry<Double> multipathMaxSearchDistance;
    public final ConfigEntry<Integer> multipathMaxSearchNodes;
    public final ConfigEntry<Integer> multipathMaxCandidates;
    public final ConfigEntry<Double> multipathMinDirectionalSeparation;
    public final ConfigEntry<Double> multipathEnergyCap;
    public final ConfigEntry<Double> multipathDirectMinEnergyShare;
    public final ConfigEntry<Double> multipathPortalMaxEnergyShare;
    public final ConfigEntry<Double> multipathPortalLowFrequencyGain;
    public final ConfigEntry<String> multipathPerceptualMonitorMode;
    public final ConfigEntry<Double> multipathApertureGainScale;
    public final ConfigEntry<Double> multipathApertureAreaExponent;
    public final ConfigEntry<Double> multipathApertureDistancePenalty;
    public final ConfigEntry<Double> multipathEdgeGainScale;
    public final ConfigEntry<Double> multipathEdgeBendPenalty;
    public final ConfigEntry<Double> multipathEdgeCutoffScale;
    public final ConfigEntry<Boolean> multipathDebugLogging;
    public final ConfigEntry<Boolean> multipathRecorderDetail;
    public final ConfigEntry<Double> propellerHeavyObstructionOutdoorCutoffFloor;
    public final ConfigEntry<Double> propellerHeavyObstructionOutdoorGainFloor;
    public final ConfigEntry<Double> propellerHeavyObstructionEnclosedCutoffFloor;
    public final ConfigEntry<Double> propellerHeavyObstructionEnclosedGainFloor;
    public final ConfigEntry<Double> propellerOcclusionSmoothingAttackAlpha;
    public final ConfigEntry<Double> propellerOcclusionSmoothingReleaseAlpha;
    public final ConfigEntry<Double> propellerOcclusionSmoothingDeadbandBlocks;
    public final ConfigEntry<Double> propellerOcclusionSmoothingMaxChangePerTick;
    public final ConfigEntry<Double> propellerOcclusionCutoffMaxRatioPerUpdate;
    public final ConfigEntry<Double> propellerOcclusionGainMaxChangePerUpdate;
    public final ConfigEntry<Integer> propellerOcclusionCacheTtlTicks;
    public final ConfigEntry<Double> propellerLargeEmitterSolidSampleFraction;
    /**
     * Together with the probe interval, this flag forms the requested distant terrain settings;
     * Change.terrain compares the resolved part.
     */
    public final ConfigEntry<Boolean> distantHorizonsFarPropellerOcclusionEnabled;
    public final ConfigEntry<Double> distantHorizonsFarPropellerMinDistance;
    public final ConfigEntry<Double> distantHorizonsFarPropellerFullStrengthDistance;
    public final ConfigEntry<Integer> distantHorizonsFarPropellerProbeIntervalTicks;
    public final ConfigEntry<Double> distantHorizonsFarPropellerMaxStrength;
    public final ConfigEntry<Double> distantHorizonsFarPropellerGainAtFullOcclusion;
    public final ConfigEntry<Double> distantHorizonsFarPropellerCutoffAtFullOcclusion;
    public final ConfigEntry<Double> distantHorizonsFarPropellerMaxRayLength;
    public final ConfigEntry<Boolean> distantHorizonsFarPropellerDebugLogging;
    public final ConfigEntry<Integer> soundPhysicsMaxSoundStartsPerTick;
    public final ConfigEntry<Integer> soundPhysicsMaxDebugRaysPerTick;
    public final ConfigEntry<Boolean> soundPhysicsImpactBurstDedupeEnabled;
    public final ConfigEntry<Boolean> soundPhysicsImpactBurstDedupeApplyToTickableSounds;
    public final ConfigEntry<Double> soundPhysicsImpactBurstDedupeRadius;
    public final ConfigEntry<Integer> soundPhysicsImpactBurstDedupeTicks;
    public final ConfigEntry<Boolean> soundPhysicsPreplayFallbackEnabled;
    public final ConfigEntry<Boolean> unsafeLevelAccess;
    public final ConfigEntry<Integer> levelCloneRange;
    public final ConfigEntry<Integer> levelCloneMaxRetainTicks;
    public final ConfigEntry<Integer> levelCloneMaxRetainBlockDistance;
    public final ConfigEntry<Boolean> flightRecorderEnabled;
    public final ConfigEntry<Boolean> flightRecorderAutoSessionPerWorldJoin;
    public final ConfigEntry<String> flightRecorderHighDetailInputMode;
    public final ConfigEntry<String> flightRecorderExtremeDetailInputMode;
    public final ConfigEntry<Integer> flightRecorderIdleIntervalTicks;
    public final ConfigEntry<Integer> flightRecorderFlushIntervalTicks;
    public final ConfigEntry<Integer> flightRecorderMaxBufferedLines;
    public final ConfigEntry<Integer> flightRecorderMaxQueuedAudioEvents;
    public final ConfigEntry<Integer> flightRecorderMaxAudioEventsDrainedPerTick;
    public final ConfigEntry<Boolean> flightRecorderEmitChatMarkers;
    public final ConfigEntry<Boolean> flightRecorderEmitLogMarkers;
    public final ConfigEntry<Boolean> flightRecorderCaptureTuningSnapshotOnMarker;
    public final ConfigEntry<Boolean> flightRecorderIncludeHumanSummaries;
    public final ConfigEntry<Integer> flightRecorderExtremeMaxRaySamplesPerEvaluation;
    public final ConfigEntry<Integer> flightRecorderHighDetailIntervalTicks;
    public final ConfigEntry<Integer> flightRecorderDopplerAggregateIntervalTicks;
    public final ConfigEntry<Boolean> debugLogging;
    public final ConfigEntry<Boolean> occlusionLogging;
    public final ConfigEntry<Boolean> environmentLogging;
    public final ConfigEntry<Boolean> performanceLogging;
    public final ConfigEntry<Boolean> renderSoundBounces;
    public final ConfigEntry<Boolean> renderOcclusion;
    public final ConfigEntry<Boolean> simpleVoiceChatIntegration;
    public final ConfigEntry<Boolean> hearSelf;
    /**
     * These eight entries form the adaptive reflection limits, grouped by resolve into four ray
     * and bounce pairs in the order propeller, crosswind, continuous, very far.
     */
    public final ConfigEntry<Integer> adaptivePropellerMaxRays;
    public final ConfigEntry<Integer> adaptivePropellerMaxBounces;
    public final ConfigEntry<Integer> adaptiveCrosswindMaxRays;
    public final ConfigEntry<Integer> adaptiveCrosswindMaxBounces;
    public final ConfigEntry<Integer> adaptiveContinuousMaxRays;
    public final ConfigEntry<Integer> adaptiveContinuousMaxBounces;
    public final ConfigEntry<Integer> adaptiveVeryFarMaxRays;
    public final ConfigEntry<Integer> adaptiveVeryFarMaxBounces;
    /**
     * These four entries are not part of QualitySettings. resolve copies them into the applied
     * state as named profile, base profile, catalog version and reference version, and
     * QualityConfiguration.describe prints them.
     */
    public final ConfigEntry<String> qualityProfile;
    public final ConfigEntry<Integer> qualityReferenceVersion;
    public final ConfigEntry<Integer> qualityCatalogVersion;
    public final ConfigEntry<String> qualityBaseProfile;

    /**
     * Created last in the constructor; it holds the applied quality state that loaded() refreshes
     * through refresh().
     */
    public final QualityConfiguration quality;

    /** Told of every reload of this config and of every material edit. */
    @FunctionalInterface
    public interface ReloadListener {
        /**
         * @param qualityChange what changed in the requested quality, or null (nothing did, or a
         *                      material file changed)
         */
        void onReload(SoundPhysicsConfig config, QualityConfiguration.Change qualityChange);
    }

    /**
     * Starts as a no-op, so loaded() and materialConfigurationApplied() can call it before any
     * listener is set. The field is static, so one listener serves every instance, and it is
     * volatile so a listener set on one thread is seen by the thread running a reload.
     */
    private static volatile ReloadListener reloadListener = (config, qualityChange) -> {
    };

    /**
     * The four matchers start as EMPTY, which matches nothing, and the constructor never parses
     * the list entries. They take effect only once reloadSoundPolicyMatchers runs, directly or
     * through loaded(). Each matcher is replaced as a whole, and volatile makes the new reference
     * visible to other threads.
     */
    public volatile SoundMatcher soundPhysicsAllowlistMatcher = SoundMatcher.EMPTY;
    public volatile SoundMatcher soundPhysicsDenylistMatcher = SoundMatcher.EMPTY;
    public volatile SoundMatcher dopplerAllowlistMatcher = SoundMatcher.EMPTY;
    public volatile SoundMatcher dopplerDenylistMatcher = SoundMatcher.EMPTY;

    /**
     * Each builder call takes the file key, then the default, then for numeric entries the lower
     * and upper bound. The order of the calls matters at one point only: quality must be created
     * after every entry is assigned.
     */
    public SoundPhysicsConfig(ConfigBuilder builder) {
        // A free-text entry whose default is an empty string.
        playerAudioState = builder.stringEntry("player_audio_state", "");
        roomAcousticsEnabled = builder.booleanEntry("room_acoustics_enabled", true);
        // Bounds 0 to 2 with default 1.0, so this level can silence distant machinery or double
        // it.
        distantMachineryLevel = builder.doubleEntry("distant_machinery_level", 1.0D, 0.0D, 2.0D);
        sonicBoomEnabled = builder.booleanEntry("sonic_boom_enabled", true);
        // Bounds 0 to 1 with default 1.0: this volume can only lower the sonic boom, never raise
        // it.
        sonicBoomVolume = builder.doubleEntry("sonic_boom_volume", 1.0D, 0.0D, 1.0D);
        sailWindrushEnabled = builder.booleanEntry("sail_windrush_enabled", true);
        sailWindrushVolume = builder.doubleEntry("sail_windrush_volume", 1.0D, 0.0D, 1.0D);
        // Bounds 1 to 10 ms with default 2. It is read into the requested opening work, so an edit
        // reaches the game through the quality refresh path.
        multipathOwnerWorkBudgetMs = builder.integerEntry("multipath_owner_work_budget_ms", 2, 1, 10);
        // The default of 8 is also the lower bound, so from the default this entry can only be
        // raised, up to 16.
        earlyReflectionLocalFieldDirections = builder.integerEntry("early_reflection_local_field_directions", 8, 8, 16);
        earlyReflectionLocalFieldRadius = builder.integerEntry("early_reflection_local_field_radius", 24, 8, 64);
        earlyReflectionSupplementalCastsPerEmission = builder.integerEntry("early_reflection_supplemental_casts_per_emission", 32, 16, 64);
        // Bounds 0 to 8 with default 4, so the rescue casts can be turned off entirely with 0.
        propellerEarlyReflectionRescueCasts = builder.integerEntry("propeller_early_reflection_rescue_casts", 4, 0, 8);
        // Bounds 32 to 512 with default 128. At default values the per-tick figure is four times
        // the per-emission figure of 32.
        earlyReflectionSupplementalCastsPerTick = builder.integerEntry("early_reflection_supplemental_casts_per_tick", 128, 32, 512);
        // Bounds 1 to 32 with default 16, so at least one native source is always requested.
        earlyReflectionMaxNativeSources = builder.integerEntry("early_reflection_max_native_sources", 16, 1, 32);
        enabled = builder.booleanEntry("enabled", true);
        // The default of 1.0 is also the upper bound; the factor can only be lowered, down to 0.1.
        attenuationFactor = builder.doubleEntry("attenuation_factor", 1.0D, 0.1D, 1.0D);
        // The default of 0 lies at the lower bound; values up to 1024 are accepted.
        reverbAttenuationDistance = builder.doubleEntry("reverb_attenuation_distance", 0.0D, 0.0D, 1024.0D);
        // ReverbParams multiplies each lane's base gain of 0.32 by this value and caps the result
        // at 1.0. The default 1.0 gives 0.32, the maximum 2.0 gives 0.64 and the minimum 0.1 gives
        // 0.032, so within these bounds the cap is never reached.
        reverbGain = builder.doubleEntry("reverb_gain", 1.0D, 0.1D, 2.0D);
        // ReverbParams multiplies the base high-frequency gain of 0.89 by this value and caps the
        // result at 1.0. The default gives 0.89 and 1.1 gives 0.979, but anything above about
        // 1.124 pins at 1.0, so settings from there up to 2.0 all sound the same.
        reverbBrightness = builder.doubleEntry("reverb_brightness", 1.0D, 0.1D, 2.0D);
        reverbDistance = builder.doubleEntry("reverb_distance", 1.5D, 0.1D, 4.0D);
        blockAbsorption = builder.doubleEntry("block_absorption", 1.0D, 0.1D, 4.0D);
        occlusionVariation = builder.doubleEntry("occlusion_variation", 0.35D, 0.0D, 16.0D);
        directFilterSmoothingTimeMs = builder.doubleEntry("direct_filter_smoothing_time_ms", 50.0D, 0.0D, 1000.0D);
        // The lower bound is 0.01, not 0, so the fallback reflectivity can be made tiny but never
        // zero.
        defaultBlockReflectivity = builder.doubleEntry("default_block_reflectivity", 0.5D, 0.01D, 10.0D);
        // The lower bound is 0, so unlisted blocks can be set to let sound through entirely.
        defaultBlockOcclusionFactor = builder.doubleEntry("default_block_occlusion_factor", 1.0D, 0.0D, 10.0D);
        soundDistanceAllowance = builder.doubleEntry("sound_distance_allowance", 4.0D, 1.0D, 16.0D);
        airAbsorption = builder.doubleEntry("air_absorption", 1.0D, 0.0D, 5.0D);
        underwaterFilter = builder.doubleEntry("underwater_filter", 0.25D, 0.0D, 1.0D);
        evaluateAmbientSounds = builder.booleanEntry("evaluate_ambient_sounds", false);
        // Bounds 8 to 64 rays with default 32; this value goes into the requested reflection
        // settings next to the bounce count below.
        environmentEvaluationRayCount = builder.integerEntry("environment_evaluation_ray_count", 32, 8, 64);
        // Bounds 2 to 64 bounces with default 4.
        environmentEvaluationRayBounces = builder.integerEntry("environment_evaluation_ray_bounces", 4, 2, 64);
        // Each flip of the resolved early reflection flag adds one to the early lifetime. A change
        // in the early work measurement, as judged by sameMeasurement, does too.
        earlyReflectionsEnabled = builder.booleanEntry("early_reflections_enabled", true);
        adaptiveReflectionBudgetEnabled = builder.booleanEntry("adaptive_reflection_budget_enabled", true);
        nonFullBlockOcclusionFactor = builder.doubleEntry("non_full_block_occlusion_factor", 0.25D, 0.0D, 1.0D);
        maxOcclusionRays = builder.integerEntry("max_occlusion_rays", 16, 1, 128);
        maxOcclusion = builder.doubleEntry("max_occlusion", 64.0D, 0.0D, 1024.0D);
        strictOcclusion = builder.booleanEntry("strict_occlusion", false);
        soundDirectionEvaluation = builder.booleanEntry("sound_direction_evaluation", true);
        redirectNonOccludedSounds = builder.booleanEntry("redirect_non_occluded_sounds", true);
        // Off by default; it becomes part of the requested cadence settings.
        updateMovingSounds = builder.booleanEntry("update_moving_sounds", false);
        // Default 5 with lower bound 1; the upper bound is Integer.MAX_VALUE, so in practice only
        // the lower bound applies.
        soundUpdateInterval = builder.integerEntry("sound_update_interval", 5, 1, Integer.MAX_VALUE);
        // Bounds 1 to 200 ticks with default 5, the same default as sound_update_interval.
        recordAcousticUpdateIntervalTicks = builder.integerEntry("record_acoustic_update_interval_ticks", 5, 1, 200);
        // Bounds 1 to 8192 with default 512.
        maxSoundProcessingDistance = builder.doubleEntry("max_sound_processing_distance", 512.0D, 1.0D, 8192.0D);
        soundPhysicsTraceLogging = builder.booleanEntry("sound_physics_trace_logging", false);
        openAlErrorChecks = builder.booleanEntry("openal_error_checks", false);
        sableAcousticsEnabled = builder.booleanEntry("sable_acoustics_enabled", true);
        createContraptionAcousticsEnabled = builder.booleanEntry("create_contraption_acoustics_enabled", true);
        forceRootAcousticProvider = builder.booleanEntry("force_root_acoustic_provider", false);
        sableAcousticDebugLogging = builder.booleanEntry("sable_acoustic_debug_logging", false);
        soundPhysicsApplyToWeatherSounds = builder.booleanEntry("sound_physics_apply_to_weather_sounds", false);
        soundPhysicsApplyToPositionalAmbientSounds = builder.booleanEntry("sound_physics_apply_to_positional_ambient_sounds", true);
        soundPhysicsApplyToPositionalAmbientMachinery = builder.booleanEntry("sound_physics_apply_to_positional_ambient_machinery", true);
        soundPhysicsApplyToRecords = builder.booleanEntry("sound_physics_apply_to_records", true);
        soundPhysicsApplyToMusic = builder.booleanEntry("sound_physics_apply_to_music", false);
        soundPhysicsApplyToCrosswindWind = builder.booleanEntry("sound_physics_apply_to_crosswind_wind", false);
        // This entry and the denylist below are raw text. reloadSoundPolicyMatchers turns them
        // into SoundMatcher instances, using the comma or whitespace syntax that SoundMatcher
        // describes.
        soundPhysicsSoundAllowlist = builder.stringEntry("sound_physics_sound_allowlist", "");
        soundPhysicsSoundDenylist = builder.stringEntry("sound_physics_sound_denylist", "");
        // The file key is sound_policy_debug_logging, without the sound_physics prefix the field
        // name suggests.
        soundPhysicsPolicyDebugLogging = builder.booleanEntry("sound_policy_debug_logging", false);
        dopplerEnabled = builder.booleanEntry("doppler_enabled", true);
        dopplerStrength = builder.doubleEntry("doppler_strength", 1.0D, 0.0D, 4.0D);
        trainDopplerStrength = builder.doubleEntry("train_doppler_strength", 1.0D, 0.0D, 4.0D);
        // The propeller default of 2.0 is twice the general and train defaults of 1.0; all three
        // accept values from 0 to 4.
        propellerDopplerStrength = builder.doubleEntry("propeller_doppler_strength", 2.0D, 0.0D, 4.0D);
        acousticPropagationEnabled = builder.booleanEntry("acoustic_propagation_enabled", true);
        // The key carries a _blocks_per_second suffix that the field name leaves out. Bounds 1 to
        // 10000 with default 343, so the speed can never be zero.
        acousticSpeedOfSound = builder.doubleEntry("acoustic_speed_of_sound_blocks_per_second", 343.0D, 1.0D, 10000.0D);
        // The minimum pitch multiplier ranges 0.1 to 1.0 and the maximum below ranges 1.0 to 4.0.
        // The two bounds meet at 1.0, so within range the minimum never exceeds the maximum.
        dopplerMinPitchMultiplier = builder.doubleEntry("doppler_min_pitch_multiplier", 0.5D, 0.1D, 1.0D);
        dopplerMaxPitchMultiplier = builder.doubleEntry("doppler_max_pitch_multiplier", 2.0D, 1.0D, 4.0D);
        // Bounds 1 to 20 ticks with default 1, so doppler updates run every tick unless this is
        // raised.
        dopplerUpdateIntervalTicks = builder.integerEntry("doppler_update_interval_ticks", 1, 1, 20);
        dopplerSmoothingTimeMs = builder.doubleEntry("doppler_smoothing_time_ms", 100.0D, 0.0D, 2000.0D);
        dopplerApplyToBlockSounds = builder.booleanEntry("doppler_apply_to_block_sounds", true);
        dopplerApplyToEntitySounds = builder.booleanEntry("doppler_apply_to_entity_sounds", true);
        dopplerApplyToWeatherSounds = builder.booleanEntry("doppler_apply_to_weather_sounds", false);
        dopplerApplyToAmbientSounds = builder.booleanEntry("doppler_apply_to_ambient_sounds", false);
        dopplerApplyToPositionalAmbientSounds = builder.booleanEntry("doppler_apply_to_positional_ambient_sounds", true);
        dopplerApplyToSableDelegatedSounds = builder.booleanEntry("doppler_apply_to_sable_delegated_sounds", true);
        dopplerApplyToMusic = builder.booleanEntry("doppler_apply_to_music", false);
        dopplerApplyToRecords = builder.booleanEntry("doppler_apply_to_records", true);
        dopplerApplyToAeronauticsPropellers = builder.booleanEntry("doppler_apply_to_aeronautics_propellers", true);
        dopplerApplyToPositionalAmbientMachinery = builder.booleanEntry("doppler_apply_to_positional_ambient_machinery", true);
        dopplerApplyToCrosswindWind = builder.booleanEntry("doppler_apply_to_crosswind_wind", false);
        // Raw text for the doppler allowlist and denylist; it is parsed into
        // dopplerAllowlistMatcher and dopplerDenylistMatcher the same way as the sound physics
        // lists.
        dopplerSoundAllowlist = builder.stringEntry("doppler_sound_allowlist", "");
        dopplerSoundDenylist = builder.stringEntry("doppler_sound_denylist", "");
        // Both speed limits use key names ending in _blocks_per_second and accept values from 0 to
        // 1000 with default 100.
        dopplerMaxListenerSpeed = builder.doubleEntry("doppler_max_listener_speed_blocks_per_second", 100.0D, 0.0D, 1000.0D);
        dopplerMaxSourceSpeed = builder.doubleEntry("doppler_max_source_speed_blocks_per_second", 100.0D, 0.0D, 1000.0D);
        dopplerDebugLogging = builder.booleanEntry("doppler_debug_logging", false);
        longRangeEmittersEnabled = builder.booleanEntry("long_range_emitters_enabled", true);
        createPropulsionThrusterLongRangeEnabled = builder.booleanEntry("create_propulsion_thruster_long_range_enabled", true);
        // Each of the three distances accepts 0 to 4096 on its own; their defaults rise 48, 256,
        // 512.
        createPropulsionThrusterMinDistance = builder.doubleEntry("create_propulsion_thruster_min_distance", 48.0D, 0.0D, 4096.0D);
        createPropulsionThrusterMaxDistance = builder.doubleEntry("create_propulsion_thruster_max_distance", 256.0D, 0.0D, 4096.0D);
        createPropulsionThrusterAbsoluteCapBlocks = builder.doubleEntry("create_propulsion_thruster_absolute_cap_blocks", 512.0D, 0.0D, 4096.0D);
        createPropulsionThrusterThrustFloorKn = builder.doubleEntry("create_propulsion_thruster_thrust_floor_kn", 0.0D, 0.0D, 100000.0D);
        // The lower bound is 0.001 rather than 0, so the reference thrust stays positive.
        createPropulsionThrusterReferenceThrustKn = builder.doubleEntry("create_propulsion_thruster_reference_thrust_kn", 100.0D, 0.001D, 100000.0D);
        createPropulsionThrusterPowerExponent = builder.doubleEntry("create_propulsion_thruster_power_exponent", 0.5D, 0.0D, 4.0D);
        createPropulsionThrusterReferenceDistanceFraction = builder.doubleEntry("create_propulsion_thruster_reference_distance_fraction", 0.25D, 0.0D, 1.0D);
        createPropulsionThrusterRolloffFactor = builder.doubleEntry("create_propulsion_thruster_rolloff_factor", 1.0D, 0.0D, 8.0D);
        createTrainLongRangeEnabled = builder.booleanEntry("create_train_long_range_enabled", true);
        trainBodyLongRangeEnabled = builder.booleanEntry("train_body_long_range_enabled", true);
        // Bounds 16 to 4096 with default 256; unlike most distances here, the lower bound is not
        // 0.
        trainBodyMaxRange = builder.doubleEntry("train_body_max_range", 256.0D, 16.0D, 4096.0D);
        trainBodyLevel = builder.doubleEntry("train_body_level", 1.0D, 0.0D, 2.0D);
        trainBodyTone = builder.doubleEntry("train_body_tone", 1.0D, 0.0D, 2.0D);
        // The key text here must match the literal that Change.trainExposure uses.
        trainLargeEmitterPropagationEnabled = builder.booleanEntry("train_large_emitter_propagation_enabled", true);
        trainWhistleLevel = builder.doubleEntry("train_whistle_level", 1.0D, 0.0D, 2.0D);
        stationaryWhistleLevel = builder.doubleEntry("stationary_whistle_level", 1.0D, 0.0D, 2.0D);
        trainStopLevel = builder.doubleEntry("train_stop_level", 1.0D, 0.0D, 2.0D);
        trainChuffLevel = builder.doubleEntry("train_chuff_level", 1.0D, 0.0D, 2.0D);
        trainStopLongRangeEnabled = builder.booleanEntry("train_stop_long_range_enabled", true);
        stationaryWhistleLongRangeEnabled = builder.booleanEntry("stationary_whistle_long_range_enabled", true);
        trainManualWhistleLongRangeEnabled = builder.booleanEntry("train_manual_whistle_long_range_enabled", true);
        trainArrivalWhistleLongRangeEnabled = builder.booleanEntry("train_arrival_whistle_long_range_enabled", true);
        propellerLongRangeEnabled = builder.booleanEntry("propeller_long_range_enabled", true);
        // Free text with default balanced; the builder applies no set of allowed values to it.
        propellerLongRangeProfile = builder.stringEntry("propeller_long_range_profile", "balanced");
        // Max distance, min distance and absolute cap all accept 0 to 4096 on their own, with
        // defaults 256, 48 and 512.
        propellerLongRangeMaxDistance = builder.doubleEntry("propeller_long_range_max_distance", 256.0D, 0.0D, 4096.0D);
        propellerLongRangeMinDistance = builder.doubleEntry("propeller_long_range_min_distance", 48.0D, 0.0D, 4096.0D);
        propellerLongRangeAbsoluteCapBlocks = builder.doubleEntry("propeller_long_range_absolute_cap_blocks", 512.0D, 0.0D, 4096.0D);
        propellerLongRangeMaxProcessingDistance = builder.doubleEntry("propeller_long_range_max_processing_distance", 512.0D, 0.0D, 8192.0D);
        // The three sail counts all accept 1 to 1024, with defaults 4 for small, 16 for large and
        // 8 for the size reference.
        propellerLongRangeSmallFallbackSails = builder.integerEntry("propeller_long_range_small_fallback_sails", 4, 1, 1024);
        propellerLongRangeLargeFallbackSails = builder.integerEntry("propeller_long_range_large_fallback_sails", 16, 1, 1024);
        propellerLongRangeSizeReferenceSails = builder.integerEntry("propeller_long_range_size_reference_sails", 8, 1, 1024);
        propellerLongRangeRpmReference = builder.doubleEntry("propeller_long_range_rpm_reference", 64.0D, 1.0D, 1024.0D);
        propellerLongRangeSizeExponent = builder.doubleEntry("propeller_long_range_size_exponent", 0.5D, 0.0D, 4.0D);
        propellerLongRangeRpmExponent = builder.doubleEntry("propeller_long_range_rpm_exponent", 0.5D, 0.0D, 4.0D);
        propellerLongRangePitchAtReferenceRpm = builder.doubleEntry("propeller_long_range_pitch_at_reference_rpm", 1.0D, 0.1D, 4.0D);
        propellerLongRangeReferenceDistanceFraction = builder.doubleEntry("propeller_long_range_reference_distance_fraction", 0.25D, 0.0D, 1.0D);
        // The reference distance fraction comes with its own minimum and maximum entries, defaults
        // 16 and 128, each accepting 0 to 4096.
        propellerLongRangeReferenceDistanceMin = builder.doubleEntry("propeller_long_range_reference_distance_min", 16.0D, 0.0D, 4096.0D);
        propellerLongRangeReferenceDistanceMax = builder.doubleEntry("propeller_long_range_reference_distance_max", 128.0D, 0.0D, 4096.0D);
        propellerLongRangeRolloffFactor = builder.doubleEntry("propeller_long_range_rolloff_factor", 1.0D, 0.0D, 8.0D);
        propellerLongRangeApplyInSafeMode = builder.booleanEntry("propeller_long_range_apply_in_safe_mode", false);
        propellerLongRangeApplyToCrosswindVehiclePropellers = builder.booleanEntry("propeller_long_range_apply_to_crosswind_vehicle_propellers", false);
        // The close-end boundary defaults to 32 blocks and the mid-end boundary below to 128; each
        // accepts 0 to 4096 on its own.
        propellerLongRangeCloseEndBlocks = builder.doubleEntry("propeller_long_range_close_end_blocks", 32.0D, 0.0D, 4096.0D);
        propellerLongRangeMidEndBlocks = builder.doubleEntry("propeller_long_range_mid_end_blocks", 128.0D, 0.0D, 4096.0D);
        propellerLongRangeMidGain = builder.doubleEntry("propeller_long_range_mid_gain", 0.6D, 0.0D, 1.0D);
        propellerLongRangeFarMinGain = builder.doubleEntry("propeller_long_range_far_min_gain", 0.1D, 0.0D, 1.0D);
        propellerFarFieldEnabled = builder.booleanEntry("propeller_far_field_enabled", true);
        propellerFarFieldStartFraction = builder.doubleEntry("propeller_far_field_start_fraction", 0.5D, 0.0D, 1.0D);
        propellerFarFieldStartBlocks = builder.doubleEntry("propeller_far_field_start_blocks", 48.0D, 0.0D, 4096.0D);
        propellerFarFieldFullBlocks = builder.doubleEntry("propeller_far_field_full_blocks", 192.0D, 0.0D, 4096.0D);
        propellerFarFieldStartRatio = builder.doubleEntry("propeller_far_field_start_ratio", 0.35D, 0.0D, 1.0D);
        propellerFarFieldFullRatio = builder.doubleEntry("propeller_far_field_full_ratio", 0.9D, 0.0D, 1.0D);
        propellerFarFieldDirectCutoffAtMax = builder.doubleEntry("propeller_far_field_direct_cutoff_at_max", 0.35D, 0.0D, 1.0D);
        propellerFarFieldDirectGainAtMax = builder.doubleEntry("propeller_far_field_direct_gain_at_max", 0.8D, 0.0D, 1.0D);
        propellerFarCutoffMin = builder.doubleEntry("propeller_far_cutoff_min", 0.2D, 0.0D, 1.0D);
        propellerFarFieldAirAbsorptionBonus = builder.doubleEntry("propeller_far_field_air_absorption_bonus", 0.5D, 0.0D, 8.0D);
        propellerFarCompensateHighSourceVolume = builder.booleanEntry("propeller_far_compensate_high_source_volume", true);
        propellerFarSourceVolumeCompensationStrength = builder.doubleEntry("propeller_far_source_volume_compensation_strength", 0.5D, 0.0D, 1.0D);
        propellerFarFieldSkipReverbAfterDistance = builder.doubleEntry("propeller_far_field_skip_reverb_after_distance", 128.0D, 0.0D, 4096.0D);
        propellerOutsideExposureEnabled = builder.booleanEntry("propeller_outside_exposure_enabled", true);
        // Bounds 4 to 96 samples with default 16; it is part of the requested exposure settings.
        propellerOutsideExposureSamples = builder.integerEntry("propeller_outside_exposure_samples", 16, 4, 96);
        propellerOutsideExposureRayLength = builder.doubleEntry("propeller_outside_exposure_ray_length", 128.0D, 4.0D, 256.0D);
        // Bounds 1 to 200 ticks with default 5; it is also part of the requested exposure
        // settings.
        propellerOutsideExposureUpdateTicks = builder.integerEntry("propeller_outside_exposure_update_ticks", 5, 1, 200);
        propellerOutsideExposureSmoothingAlpha = builder.doubleEntry("propeller_outside_exposure_smoothing_alpha", 0.25D, 0.0D, 1.0D);
        // Free text with default floor_direct; the builder does not restrict it to known modes.
        propellerOutsideCompensationMode = builder.stringEntry("propeller_outside_compensation_mode", "floor_direct");
        propellerOutsideExposureUpwardBias = builder.doubleEntry("propeller_outside_exposure_upward_bias", 1.0D, 0.0D, 4.0D);
        propellerOutsideExposureHorizontalBias = builder.doubleEntry("propeller_outside_exposure_horizontal_bias", 1.3D, 0.0D, 4.0D);
        propellerOutsideExposureDownwardBias = builder.doubleEntry("propeller_outside_exposure_downward_bias", 0.4D, 0.0D, 4.0D);
        propellerOutsideCompensationStart = builder.doubleEntry("propeller_outside_compensation_start", 0.2D, 0.0D, 1.0D);
        propellerOutsideCompensationFull = builder.doubleEntry("propeller_outside_compensation_full", 0.8D, 0.0D, 1.0D);
        propellerOutsideGainCompensationStrength = builder.doubleEntry("propeller_outside_gain_compensation_strength", 0.5D, 0.0D, 1.0D);
        propellerOutsideCutoffCompensationStrength = builder.doubleEntry("propeller_outside_cutoff_compensation_strength", 0.5D, 0.0D, 1.0D);
        propellerOutsideMinGainAtFullExposure = builder.doubleEntry("propeller_outside_min_gain_at_full_exposure", 0.35D, 0.0D, 1.0D);
        propellerOutsideMinCutoffAtFullExposure = builder.doubleEntry("propeller_outside_min_cutoff_at_full_exposure", 0.35D, 0.0D, 1.0D);
        propellerOutsideOcclusionReductionStrength = builder.doubleEntry("propeller_outside_occlusion_reduction_strength", 0.5D, 0.0D, 1.0D);
        propellerOutsideMinOcclusionScale = builder.doubleEntry("propeller_outside_min_occlusion_scale", 0.35D, 0.0D, 1.0D);
        propellerShelterSuppressionEnabled = builder.booleanEntry("propeller_shelter_suppression_enabled", true);
        // The full-exposure default of 0.1 sits below the start default of 0.4; both accept 0 to
        // 1.
        propellerShelterExposureFull = builder.doubleEntry("propeller_shelter_exposure_full", 0.1D, 0.0D, 1.0D);
        propellerShelterExposureStart = builder.doubleEntry("propeller_shelter_exposure_start", 0.4D, 0.0D, 1.0D);
        propellerShelterMaxExtraOcclusion = builder.doubleEntry("propeller_shelter_max_extra_occlusion", 2.0D, 0.0D, 8.0D);
        propellerShelterOcclusionStrength = builder.doubleEntry("propeller_shelter_occlusion_strength", 0.5D, 0.0D, 1.0D);
        propellerShelterGainStrength = builder.doubleEntry("propeller_shelter_gain_strength", 0.5D, 0.0D, 1.0D);
        propellerShelterCutoffStrength = builder.doubleEntry("propeller_shelter_cutoff_strength", 0.5D, 0.0D, 1.0D);
        propellerShelterNearFieldStrength = builder.doubleEntry("propeller_shelter_near_field_strength", 0.5D, 0.0D, 1.0D);
        propellerShelterNearFieldMinScale = builder.doubleEntry("propeller_shelter_near_field_min_scale", 0.35D, 0.0D, 1.0D);
        propellerShelterDistanceStart = builder.doubleEntry("propeller_shelter_distance_start", 8.0D, 0.0D, 1024.0D);
        propellerShelterDistanceFull = builder.doubleEntry("propeller_shelter_distance_full", 32.0D, 0.0D, 1024.0D);
        propellerLargeEmitterOcclusionEnabled = builder.booleanEntry("propeller_large_emitter_occlusion_enabled", true);
        // Small and large sample counts default to 6 and 8; both accept 1 to 64.
        propellerLargeEmitterSmallSamples = builder.integerEntry("propeller_large_emitter_small_samples", 6, 1, 64);
        propellerLargeEmitterLargeSamples = builder.integerEntry("propeller_large_emitter_large_samples", 8, 1, 64);
        // The default of 64 is also the upper bound, so this cap can only be lowered.
        propellerLargeEmitterMaxSamples = builder.integerEntry("propeller_large_emitter_max_samples", 64, 1, 64);
        propellerLargeEmitterInnerRadiusFactor = builder.doubleEntry("propeller_large_emitter_inner_radius_factor", 0.25D, 0.0D, 1.0D);
        propellerLargeEmitterOuterRadiusFactor = builder.doubleEntry("propeller_large_emitter_outer_radius_factor", 0.9D, 0.0D, 1.0D);
        // The upper bound is 0.25, much tighter than the 0 to 1 range used by the neighbouring
        // factors.
        propellerLargeEmitterCenterWeight = builder.doubleEntry("propeller_large_emitter_center_weight", 0.0D, 0.0D, 0.25D);
        // Bounds 0 to 0.75 with default 0.25.
        propellerLargeEmitterTrimWorstFraction = builder.doubleEntry("propeller_large_emitter_trim_worst_fraction", 0.25D, 0.0D, 0.75D);
        propellerLargeEmitterOpenSampleOcclusion = builder.doubleEntry("propeller_large_emitter_open_sample_occlusion", 0.0D, 0.0D, 16.0D);
        propellerMinorOccludersEnabled = builder.booleanEntry("propeller_minor_occluders_enabled", true);
        propellerMinorOccluderFactor = builder.doubleEntry("propeller_minor_occluder_factor", 0.25D, 0.0D, 1.0D);
        propellerMinorOccluderFarFactor = builder.doubleEntry("propeller_minor_occluder_far_factor", 0.1D, 0.0D, 1.0D);
        propellerMinorOccluderCloseFactor = builder.doubleEntry("propeller_minor_occluder_close_factor", 0.5D, 0.0D, 1.0D);
        propellerMinorOccluderVolumeThreshold = builder.doubleEntry("propeller_minor_occluder_volume_threshold", 0.5D, 0.0D, 1.0D);
        propellerMinorOccluderMaxContribution = builder.doubleEntry("propeller_minor_occluder_max_contribution", 1.0D, 0.0D, 8.0D);
        propellerMinorOccluderDistanceStart = builder.doubleEntry("propeller_minor_occluder_distance_start", 4.0D, 0.0D, 1024.0D);
        propellerMinorOccluderDistanceFull = builder.doubleEntry("propeller_minor_occluder_distance_full", 16.0D, 0.0D, 1024.0D);
        propellerNearFieldGainFloor = builder.doubleEntry("propeller_near_field_gain_floor", 0.5D, 0.0D, 1.0D);
        propellerNearFieldCutoffFloor = builder.doubleEntry("propeller_near_field_cutoff_floor", 0.5D, 0.0D, 1.0D);
        propellerNearFieldDistanceStart = builder.doubleEntry("propeller_near_field_distance_start", 4.0D, 0.0D, 1024.0D);
        propellerNearFieldDistanceFull = builder.doubleEntry("propeller_near_field_distance_full", 12.0D, 0.0D, 1024.0D);
        propellerNearFieldScaleDistanceByRadius = builder.booleanEntry("propeller_near_field_scale_distance_by_radius", true);
        propellerDiffractionEnabled = builder.booleanEntry("propeller_diffraction_enabled", true);
        propellerDiffractionProbeRadius = builder.doubleEntry("propeller_diffraction_probe_radius", 4.0D, 0.0D, 64.0D);
        propellerDiffractionProbeSamples = builder.integerEntry("propeller_diffraction_probe_samples", 8, 1, 64);
        propellerDiffractionMaxCandidates = builder.integerEntry("propeller_diffraction_max_candidates", 8, 1, 64);
        // The default of 16 is also the upper bound; this entry can only be lowered, down to 2.
        propellerDiffractionSourceSamples = builder.integerEntry("propeller_diffraction_source_samples", 16, 2, 16);
        propellerDiffractionRoutePercentile = builder.doubleEntry("propeller_diffraction_route_percentile", 0.5D, 0.0D, 1.0D);
        propellerDiffractionCacheTtlTicks = builder.integerEntry("propeller_diffraction_cache_ttl_ticks", 10, 1, 200);
        propellerDiffractionSwitchMargin = builder.doubleEntry("propeller_diffraction_switch_margin", 0.1D, 0.0D, 1.0D);
        // Bounds 1 to 20 with default 2, so at least one confirmation is always needed.
        propellerDiffractionConfirmations = builder.integerEntry("propeller_diffraction_confirmations", 2, 1, 20);
        multipathEnabled = builder.booleanEntry("multipath_enabled", true);
        // Bounds 0 to 2 with default 2 at the top; 0 is accepted. It is read into the requested
        // opening work.
        multipathMaxRoutesPerGroup = builder.integerEntry("multipath_max_routes_per_group", 2, 0, 2);
        multipathApertureEnabled = builder.booleanEntry("multipath_aperture_enabled", true);
        multipathEdgeDiffractionEnabled = builder.booleanEntry("multipath_edge_diffraction_enabled", true);
        multipathRouteAttackMs = builder.integerEntry("multipath_route_attack_ms", 80, 0, 5000);
        multipathRouteReleaseMs = builder.integerEntry("multipath_route_release_ms", 250, 0, 5000);
        multipathRouteSwitchMs = builder.integerEntry("multipath_route_switch_ms", 150, 0, 5000);
        // The search distance (2 to 32, a double), search nodes (64 to 8192) and candidates (1 to
        // 128) all feed the requested opening work. Whether an edit also moves the portal lifetime
        // depends on sameSearch in the resolved policy.
        multipathMaxSearchDistance = builder.doubleEntry("multipath_max_search_distance", 12.0D, 2.0D, 32.0D);
        multipathMaxSearchNodes = builder.integerEntry("multipath_max_search_nodes", 1024, 64, 8192);
        multipathMaxCandidates = builder.integerEntry("multipath_max_candidates", 24, 1, 128);
        multipathMinDirectionalSeparation = builder.doubleEntry("multipath_min_directional_separation", 0.25D, 0.0D, 2.0D);
        multipathEnergyCap = builder.doubleEntry("multipath_energy_cap", 1.0D, 0.0D, 4.0D);
        multipathDirectMinEnergyShare = builder.doubleEntry("multipath_direct_min_energy_share", 0.0D, 0.0D, 1.0D);
        multipathPortalMaxEnergyShare = builder.doubleEntry("multipath_portal_max_energy_share", 0.5D, 0.0D, 1.0D);
        multipathPortalLowFrequencyGain = builder.doubleEntry("multipath_portal_low_frequency_gain", 0.25D, 0.0D, 1.0D);
        // Free text with default combined; the builder applies no set of allowed values.
        multipathPerceptualMonitorMode = builder.stringEntry("multipath_perceptual_monitor_mode", "combined");
        multipathApertureGainScale = builder.doubleEntry("multipath_aperture_gain_scale", 1.0D, 0.0D, 4.0D);
        multipathApertureAreaExponent = builder.doubleEntry("multipath_aperture_area_exponent", 0.5D, 0.0D, 2.0D);
        multipathApertureDistancePenalty = builder.doubleEntry("multipath_aperture_distance_penalty", 0.05D, 0.0D, 1.0D);
        multipathEdgeGainScale = builder.doubleEntry("multipath_edge_gain_scale", 0.5D, 0.0D, 4.0D);
        multipathEdgeBendPenalty = builder.doubleEntry("multipath_edge_bend_penalty", 0.5D, 0.0D, 4.0D);
        multipathEdgeCutoffScale = builder.doubleEntry("multipath_edge_cutoff_scale", 0.5D, 0.0D, 1.0D);
        multipathDebugLogging = builder.booleanEntry("multipath_debug_logging", false);
        multipathRecorderDetail = builder.booleanEntry("multipath_recorder_detail", false);
        propellerHeavyObstructionOutdoorCutoffFloor = builder.doubleEntry("propeller_heavy_obstruction_outdoor_cutoff_floor", 0.2D, 0.0D, 1.0D);
        propellerHeavyObstructionOutdoorGainFloor = builder.doubleEntry("propeller_heavy_obstruction_outdoor_gain_floor", 0.2D, 0.0D, 1.0D);
        propellerHeavyObstructionEnclosedCutoffFloor = builder.doubleEntry("propeller_heavy_obstruction_enclosed_cutoff_floor", 0.05D, 0.0D, 1.0D);
        propellerHeavyObstructionEnclosedGainFloor = builder.doubleEntry("propeller_heavy_obstruction_enclosed_gain_floor", 0.05D, 0.0D, 1.0D);
        propellerOcclusionSmoothingAttackAlpha = builder.doubleEntry("propeller_occlusion_smoothing_attack_alpha", 0.5D, 0.0D, 1.0D);
        propellerOcclusionSmoothingReleaseAlpha = builder.doubleEntry("propeller_occlusion_smoothing_release_alpha", 0.2D, 0.0D, 1.0D);
        propellerOcclusionSmoothingDeadbandBlocks = builder.doubleEntry("propeller_occlusion_smoothing_deadband_blocks", 0.05D, 0.0D, 4.0D);
        propellerOcclusionSmoothingMaxChangePerTick = builder.doubleEntry("propeller_occlusion_smoothing_max_change_per_tick", 0.5D, 0.0D, 8.0D);
        // The lower bound is 1.0, so the allowed cutoff ratio per update is never below one.
        propellerOcclusionCutoffMaxRatioPerUpdate = builder.doubleEntry("propeller_occlusion_cutoff_max_ratio_per_update", 1.5D, 1.0D, 8.0D);
        propellerOcclusionGainMaxChangePerUpdate = builder.doubleEntry("propeller_occlusion_gain_max_change_per_update", 0.15D, 0.0D, 1.0D);
        propellerOcclusionCacheTtlTicks = builder.integerEntry("propeller_occlusion_cache_ttl_ticks", 5, 1, 200);
        propellerLargeEmitterSolidSampleFraction = builder.doubleEntry("propeller_large_emitter_solid_sample_fraction", 0.5D, 0.0D, 1.0D);
        distantHorizonsFarPropellerOcclusionEnabled = builder.booleanEntry("distant_horizons_far_propeller_occlusion_enabled", true);
        distantHorizonsFarPropellerMinDistance = builder.doubleEntry("distant_horizons_far_propeller_min_distance", 96.0D, 0.0D, 4096.0D);
        distantHorizonsFarPropellerFullStrengthDistance = builder.doubleEntry("distant_horizons_far_propeller_full_strength_distance", 256.0D, 0.0D, 4096.0D);
        // Bounds 10 to 200 ticks with default 20; it is part of the requested distant terrain
        // settings.
        distantHorizonsFarPropellerProbeIntervalTicks = builder.integerEntry("distant_horizons_far_propeller_probe_interval_ticks", 20, 10, 200);
        distantHorizonsFarPropellerMaxStrength = builder.doubleEntry("distant_horizons_far_propeller_max_strength", 0.8D, 0.0D, 1.0D);
        distantHorizonsFarPropellerGainAtFullOcclusion = builder.doubleEntry("distant_horizons_far_propeller_gain_at_full_occlusion", 0.35D, 0.0D, 1.0D);
        distantHorizonsFarPropellerCutoffAtFullOcclusion = builder.doubleEntry("distant_horizons_far_propeller_cutoff_at_full_occlusion", 0.25D, 0.0D, 1.0D);
        // Bounds 16 to 8192 with default 1024; the ray length cannot drop below 16.
        distantHorizonsFarPropellerMaxRayLength = builder.doubleEntry("distant_horizons_far_propeller_max_ray_length", 1024.0D, 16.0D, 8192.0D);
        distantHorizonsFarPropellerDebugLogging = builder.booleanEntry("distant_horizons_far_propeller_debug_logging", false);
        // Bounds 1 to 4096 with default 64, so at least one sound start per tick is allowed.
        soundPhysicsMaxSoundStartsPerTick = builder.integerEntry("sound_physics_max_sound_starts_per_tick", 64, 1, 4096);
        // The lower bound is 0, so debug rays can be turned off by count as well as by the render
        // flags.
        soundPhysicsMaxDebugRaysPerTick = builder.integerEntry("sound_physics_max_debug_rays_per_tick", 256, 0, 65536);
        soundPhysicsImpactBurstDedupeEnabled = builder.booleanEntry("sound_physics_impact_burst_dedupe_enabled", true);
        soundPhysicsImpactBurstDedupeApplyToTickableSounds = builder.booleanEntry("sound_physics_impact_burst_dedupe_apply_to_tickable_sounds", false);
        soundPhysicsImpactBurstDedupeRadius = builder.doubleEntry("sound_physics_impact_burst_dedupe_radius", 1.0D, 0.0D, 16.0D);
        // Bounds 0 to 20 ticks with default 2; 0 is accepted.
        soundPhysicsImpactBurstDedupeTicks = builder.integerEntry("sound_physics_impact_burst_dedupe_ticks", 2, 0, 20);
        soundPhysicsPreplayFallbackEnabled = builder.booleanEntry("sound_physics_preplay_fallback_enabled", true);
        unsafeLevelAccess = builder.booleanEntry("unsafe_level_access", false);
        // The three level clone entries take integers: range 1 to 16 (default 4), retain ticks 1
        // to 1200 (default 20) and retain distance 1 to 256 (default 16).
        levelCloneRange = builder.integerEntry("level_clone_range", 4, 1, 16);
        levelCloneMaxRetainTicks = builder.integerEntry("level_clone_max_retain_ticks", 20, 1, 1200);
        levelCloneMaxRetainBlockDistance = builder.integerEntry("level_clone_max_retain_block_distance", 16, 1, 256);
        flightRecorderEnabled = builder.booleanEntry("flight_recorder_enabled", false);
        flightRecorderAutoSessionPerWorldJoin = builder.booleanEntry("flight_recorder_auto_session_per_world_join", false);
        // Both input modes are free text defaulting to HOLD; the builder does not check them
        // against a list.
        flightRecorderHighDetailInputMode = builder.stringEntry("flight_recorder_high_detail_input_mode", "HOLD");
        flightRecorderExtremeDetailInputMode = builder.stringEntry("flight_recorder_extreme_detail_input_mode", "HOLD");
        flightRecorderIdleIntervalTicks = builder.integerEntry("flight_recorder_idle_interval_ticks", 20, 1, 1200);
        flightRecorderFlushIntervalTicks = builder.integerEntry("flight_recorder_flush_interval_ticks", 20, 1, 1200);
        // The buffered lines and queued events limits both accept 64 to 1048576 with default 4096.
        flightRecorderMaxBufferedLines = builder.integerEntry("flight_recorder_max_buffered_lines", 4096, 64, 1048576);
        flightRecorderMaxQueuedAudioEvents = builder.integerEntry("flight_recorder_max_queued_audio_events", 4096, 64, 1048576);
        flightRecorderMaxAudioEventsDrainedPerTick = builder.integerEntry("flight_recorder_max_audio_events_drained_per_tick", 512, 1, 65536);
        flightRecorderEmitChatMarkers = builder.booleanEntry("flight_recorder_emit_chat_markers", true);
        flightRecorderEmitLogMarkers = builder.booleanEntry("flight_recorder_emit_log_markers", true);
        flightRecorderCaptureTuningSnapshotOnMarker = builder.booleanEntry("flight_recorder_capture_tuning_snapshot_on_marker", false);
        flightRecorderIncludeHumanSummaries = builder.booleanEntry("flight_recorder_include_human_summaries", true);
        flightRecorderExtremeMaxRaySamplesPerEvaluation = builder.integerEntry("flight_recorder_extreme_max_ray_samples_per_evaluation", 64, 0, 4096);
        flightRecorderHighDetailIntervalTicks = builder.integerEntry("flight_recorder_high_detail_interval_ticks", 2, 1, 200);
        flightRecorderDopplerAggregateIntervalTicks = builder.integerEntry("flight_recorder_doppler_aggregate_interval_ticks", 20, 1, 1200);
        debugLogging = builder.booleanEntry("debug_logging", false);
        occlusionLogging = builder.booleanEntry("occlusion_logging", false);
        environmentLogging = builder.booleanEntry("environment_logging", false);
        performanceLogging = builder.booleanEntry("performance_logging", false);
        renderSoundBounces = builder.booleanEntry("render_sound_bounces", false);
        renderOcclusion = builder.booleanEntry("render_occlusion", false);
        simpleVoiceChatIntegration = builder.booleanEntry("simple_voice_chat_integration", true);
        // Stored under simple_voice_chat_hear_self, a key that differs from the field name.
        hearSelf = builder.booleanEntry("simple_voice_chat_hear_self", false);
        // Propeller rays accept 4 to 24 with default 6, and propeller bounces below accept only 2
        // or 3.
        adaptivePropellerMaxRays = builder.integerEntry("adaptive_propeller_max_rays", 6, 4, 24);
        adaptivePropellerMaxBounces = builder.integerEntry("adaptive_propeller_max_bounces", 2, 2, 3);
        // The crosswind ray default of 12 is also its upper bound. The crosswind bounce entry
        // below has bounds 2 to 2, which hold it at 2.
        adaptiveCrosswindMaxRays = builder.integerEntry("adaptive_crosswind_max_rays", 12, 8, 12);
        adaptiveCrosswindMaxBounces = builder.integerEntry("adaptive_crosswind_max_bounces", 2, 2, 2);
        // Continuous rays accept 8 to 32 with default 16; continuous bounces accept 2 to 4 with
        // default 3.
        adaptiveContinuousMaxRays = builder.integerEntry("adaptive_continuous_max_rays", 16, 8, 32);
        adaptiveContinuousMaxBounces = builder.integerEntry("adaptive_continuous_max_bounces", 3, 2, 4);
        // The very far ray default of 8 is its lower bound within 8 to 12, and very far bounces
        // are held at 2 by bounds 2 to 2.
        adaptiveVeryFarMaxRays = builder.integerEntry("adaptive_very_far_max_rays", 8, 8, 12);
        adaptiveVeryFarMaxBounces = builder.integerEntry("adaptive_very_far_max_bounces", 2, 2, 2);
        // The default medium matches the profile names in the reference state QualityConfiguration
        // uses while no config is loaded.
        qualityProfile = builder.stringEntry("quality_profile", "medium");
        // Both version entries accept 0 to Integer.MAX_VALUE with default 2; resolve stores them
        // in the applied state without checking them here.
        qualityReferenceVersion = builder.integerEntry("quality_reference_version", 2, 0, Integer.MAX_VALUE);
        qualityCatalogVersion = builder.integerEntry("quality_catalog_version", 2, 0, Integer.MAX_VALUE);
        qualityBaseProfile = builder.stringEntry("quality_base_profile", "medium");
        // Must stay last: the QualityConfiguration constructor runs resolve at once. resolve reads
        // dozens of the entries above and, through the catalog descriptors, every catalog entry's
        // value, so any entry still unassigned here would be null when it is read.
        quality = new QualityConfiguration(this);
    }

    /**
     * Starts at 1 and only counts up, once per loaded() call and once per material edit, even when
     * the quality did not change. A cache that saved an older value knows its contents predate the
     * latest reload.
     */
    public static long clientReloadGeneration() {
        return CLIENT_RELOAD_GENERATION.get();
    }

    /** The start sets this so reloads reach the mod's lifecycle. */
    public static void setReloadListener(ReloadListener listener) {
        // Replaces any earlier listener, since only one is kept.
        reloadListener = listener;
    }

    /**
     * Re-reads soundphysics.properties and brings everything derived from it up to date.
     *
     * @return what changed in the requested quality, or null when nothing did
     */
    public QualityConfiguration.Change reload() {
        // The enabled entry serves only as a handle to the config object behind it. The file is
        // re-read through that handle first, so loaded() sees the new values.
        enabled.getConfig().reload();
        return loaded();
    }

    /**
     * Brings the derived state up to date with the entries' current values: a new client reload
     * generation, the sound policy matchers and the applied quality.
     *
     * @return what changed in the requested quality, or null when nothing did
     */
    public QualityConfiguration.Change loaded() {
        // The generation moves before the listener runs, so anything the listener rebuilds sees
        // the new value. It moves even when refresh then reports no change.
        CLIENT_RELOAD_GENERATION.incrementAndGet();
        // The matchers are rebuilt before the listener is told, so the listener already sees the
        // new allow and deny lists.
        reloadSoundPolicyMatchers();
        // refresh returns null when no catalog value changed, and also when the new values do not
        // resolve. In that case the previous quality state is kept and a warning is logged.
        QualityConfiguration.Change change = quality.refresh();
        // The listener runs on every load, even with a null change, so edits outside the quality
        // entries, such as the sound lists, still reach it.
        reloadListener.onReload(this, change);
        return change;
    }

    /**
     * Called after a reflectivity, occlusion or propeller material file was changed in place, so
     * caches that hold material values are rebuilt.
     */
    public void materialConfigurationApplied() {
        // Moves the generation exactly as loaded() does, but skips the matchers and the quality
        // refresh, since a material file holds neither.
        CLIENT_RELOAD_GENERATION.incrementAndGet();
        // A null change tells the listener that the requested quality is unaffected.
        reloadListener.onReload(this, null);
    }

    /**
     * Each of the four lists is parsed from its current text. Blank text gives a matcher with no
     * patterns, which, like EMPTY, matches nothing.
     */
    public void reloadSoundPolicyMatchers() {
        soundPhysicsAllowlistMatcher = SoundMatcher.parse(soundPhysicsSoundAllowlist.get());
        soundPhysicsDenylistMatcher = SoundMatcher.parse(soundPhysicsSoundDenylist.get());
        dopplerAllowlistMatcher = SoundMatcher.parse(dopplerSoundAllowlist.get());
        dopplerDenylistMatcher = SoundMatcher.parse(dopplerSoundDenylist.get());
    }

    /**
     * A comma or whitespace separated list of sound event ids; '*' matches any run of characters,
     * so "minecraft:block.*" matches every block sound and "create:*" every sound of a namespace.
     */
    public record SoundMatcher(List<Pattern> patterns) {
        /**
         * Has no patterns, so matches() returns false for every id; this is the value the four
         * matcher fields start with.
         */
        public static final SoundMatcher EMPTY = new SoundMatcher(List.of());

        /**
         * Turns each token into one full-match pattern. For example, the text "block.*, create:*"
         * yields patterns for minecraft:block.* and create:*.
         */
        public static SoundMatcher parse(String text) {
            List<Pattern> patterns = new ArrayList<>();
            // Runs of commas and whitespace count as a single separator. Text that starts with a
            // separator yields a leading empty token, which the next line skips.
            for (String token : text.split("[,\\s]+")) {
                if (token.isBlank()) continue;
                // Uses Locale.ROOT so the lowercasing does not depend on the user's locale.
                // matches() lowercases ids the same way, which makes matching case-insensitive.
                String id = token.toLowerCase(Locale.ROOT);
                // An id without a colon gets the minecraft namespace: ambient.cave becomes
                // minecraft:ambient.cave, and a lone * becomes minecraft:*, which matches only
                // that namespace rather than every sound.
                if (!id.contains(":")) id = "minecraft:" + id;
                // Pattern.quote makes every character literal. Each * then closes the quote, adds
                // .* and reopens it, so create:* becomes \Qcreate:\E.*\Q\E, where the trailing
                // empty quote matches nothing extra. Dots in ids stay literal.
                patterns.add(Pattern.compile(Pattern.quote(id).replace("*", "\\E.*\\Q")));
            }
            // List.copyOf gives the record an unmodifiable list of the parsed patterns.
            return new SoundMatcher(List.copyOf(patterns));
        }

        public boolean matches(String soundId) {
            // The id is lowercased with the same locale rule parse used, so
            // MINECRAFT:BLOCK.STONE.BREAK matches a pattern written as block.*.
            String id = soundId.toLowerCase(Locale.ROOT);
            for (Pattern pattern : patterns) {
                // matches() requires the whole id to match. A pattern for minecraft:block without
                // a star does not match minecraft:block.stone.break, and the first pattern that
                // matches ends the search.
                if (pattern.matcher(id).matches()) return true;
            }
            // Reached with no patterns, as for EMPTY, or when every pattern fails to match.
            return false;
        }
    }
}
