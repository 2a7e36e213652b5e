/*
 * Collects diagnostic evidence for one acoustic evaluation of one sound source, then freezes it
 * into an immutable Snapshot that is sent to the flight recorder as an AcousticEvaluation event,
 * together with any retained ray samples. The evaluation pipeline calls the public recording
 * methods as it passes each stage: listener, scene, direct occlusion, reflection budget and paths,
 * propeller, multipath and recovery results, final environment and native source writes. Counters
 * and aggregates grow across calls, while single-value setters replace the last value. The
 * CaptureState's mode and ray limit decide how much per-ray and per-path detail is kept. finish
 * emits once, and the nested records copy arrays and lists on the way in.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.EarlyReflection;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.OcclusionSegmentTrace;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.longrange.LargeEmitterAcousticCapabilities;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.TrainBodyFarField;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureEvidence;
import com.brivenia.soundphysics.longrange.propagation.TrainExposureRecovery;
import com.brivenia.soundphysics.longrange.propagation.TrainSourceExposure;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathPortalDiagnostics;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.propeller.ExposureRecoveryPowerCore;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerExteriorReceiverVoicing;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerGroupTransportControl;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerObstructedPath;
import com.brivenia.soundphysics.propeller.PropellerOpenFieldAuthorization;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import com.brivenia.soundphysics.propeller.PropellerPortalSourceObservation;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds plain, unsynchronized mutable state for one evaluation. The hooks build it through the
 * package-private constructor and close it with finish, and the acoustic code reports into it
 * through the public methods between those two points. The thread name stored is the one that
 * constructed the capture, not the one that finishes it.
 */
public final class SpraAcousticEvaluationCapture {
    /**
     * Shared CaptureState that supplies the recording mode, ray limit, epoch and sequence
     * allocator. The constructor reads it to size buffers, recordRay and recordReflectionPath read
     * it to decide retention, and finish reads it to reserve an id and emit the event.
     */
    private final SpraFlightRecorderHooks.CaptureState state;
    private final int sourceId;
    /**
     * Generation of the source id. It is copied into the snapshot and also appears as
     * member_generation or source_generation in the train and thruster propagation maps, so two
     * uses of the same numeric source id can be told apart.
     */
    private final long sourceGeneration;
    private final @Nullable String soundId;
    private final @Nullable String category;
    private final @Nullable String soundInstanceClass;
    private final boolean relative;
    private final boolean noAttenuation;
    private final boolean streaming;
    private final boolean startEvent;
    private final boolean tickable;
    private final @Nullable String wrapperSoundInstanceClass;
    private final @Nullable String effectiveSoundInstanceClass;
    private final boolean positionalTickable;
    private final boolean underlyingTickable;
    private final boolean underlyingLooping;
    /**
     * Both reason strings are stored already passed through bounded, with limits of 64 and 128, so
     * later code can use them without bounding them again.
     */
    private final String semanticResolution;
    private final String continuityReason;
    private final boolean auxOnly;
    /**
     * Position as given at construction. finalSourcePosition and intendedProxyPosition are written
     * later and hold the positions that were actually used.
     */
    private final SpraFlightRecorderRayEvidence.Vec3Value originalSourcePosition;
    private final SpraListenerFrame listenerFrame;
    private final long gameTick;
    /**
     * Timestamps and thread name are taken when the capture is created, not when finish runs.
     * Field initializers run before the constructor body, so every capture carries the start time
     * of its own evaluation.
     */
    private final long wallTimeMillis = System.currentTimeMillis();
    private final long nanoTime = System.nanoTime();
    private final String threadName = SpraFlightRecorderHooks.threadName();
    /**
     * Retained ray samples, which finish hands to the event as they are. When the mode has no
     * detail, this is an immutable empty list.
     */
    private final List<SpraFlightRecorderRayEvidence> rays;

    /**
     * Context stamped onto each ray that recordRay retains. setRayContext and clearRayContext
     * change it, and a bounceIndex of -1 means no bounce is currently in progress.
     */
    private SpraFlightRecorderRayEvidence.RayKind rayKind = SpraFlightRecorderRayEvidence.RayKind.OTHER;
    private int bounceIndex = -1;
    /**
     * Counters that grow on every recordRay call, including rays that are not retained, so finish
     * can report how many were omitted. The root counters cover every backend other than SABLE.
     */
    private int raysAttempted;
    private int rootHits;
    private int rootMisses;
    private int sableHits;
    private int sableMisses;
    private int sableFailures;
    private int candidateTests;

    /**
     * Written later by finalEnvironment and intendedProxyPosition respectively, while
     * listenerPosition is written by listener. Any of them stays null if its method never ran.
     */
    private @Nullable SpraFlightRecorderRayEvidence.Vec3Value finalSourcePosition;
    private @Nullable SpraFlightRecorderRayEvidence.Vec3Value intendedProxyPosition;
    private @Nullable SpraFlightRecorderRayEvidence.Vec3Value listenerPosition;
    private @Nullable Double distanceBlocks;
    /**
     * Stays "incomplete" until finalEnvironment, skipped, fallback or failed replaces it. A
     * snapshot that still says "incomplete" therefore came from a capture finished before any of
     * those methods ran.
     */
    private String outcome = "incomplete";
    private @Nullable String decisionReason;
    private @Nullable String traceReason;
    /**
     * Name of the last stage reached. stage() advances it on each call, and failed() forces it to
     * "failed".
     */
    private String lastCompletedStage = "capture_started";

    /**
     * Scene fields stay null or false until scene() receives a non-null info object.
     */
    private @Nullable String sceneType;
    private boolean sceneSublevelAware;
    private boolean sceneProviderFallback;
    private @Nullable String sceneFallbackReason;
    private @Nullable Boolean sourceUnderwater;
    private @Nullable Boolean listenerUnderwater;
    /**
     * Direct-path values written by direct(). directGain and directCutoff are overwritten by
     * finalEnvironment when that method runs.
     */
    private @Nullable Double rawDirectOcclusion;
    private @Nullable Double effectiveDirectOcclusion;
    private @Nullable Float absorptionCoefficient;
    private @Nullable Float directGain;
    private @Nullable Float directCutoff;
    /**
     * Four-element send arrays written by finalEnvironment. finish passes clones of them, so the
     * snapshot owns its own arrays.
     */
    private @Nullable float[] sendGains;
    private @Nullable float[] sendCutoffs;
    private @Nullable Float airAbsorption;
    /**
     * Reflection budget fields written by reflectionBudget. A null in the snapshot means that
     * method was never called.
     */
    private @Nullable String reflectionBudgetReason;
    private @Nullable Integer configuredRays;
    private @Nullable Integer effectiveRays;
    private @Nullable Integer configuredBounces;
    private @Nullable Integer effectiveBounces;
    private @Nullable Boolean reverbSkipped;
    /**
     * reflectionPathCount grows in recordReflectionPath, and the three cast counts grow in
     * reflectionPhysicalCasts. reflectionSharedReturns is replaced, not added to, by
     * reflectionConsumption.
     */
    private int reflectionPathCount;
    private int reflectionPrimaryCasts;
    private int reflectionBounceCasts;
    private int reflectionConnectionCasts;
    private int reflectionSharedReturns;
    /**
     * "not_evaluated" acts as a sentinel. reflectionConsumption replaces it only when
     * reflectionDecision has not already set a different value.
     */
    private String reflectionFieldDecision = "not_evaluated";
    private @Nullable Vec3 reflectionIndirectPosition;
    /**
     * A value of -1 marks that no early reflection was passed to reflectionConsumption.
     */
    private long reflectionMeasuredTick = -1L;
    /**
     * Free-form reflection diagnostics kept in insertion order. reflectionDiagnostic,
     * directFallback and updateDirectWork fill it, and at finish a copy gets the first-hit
     * histogram and samples added under fixed keys.
     */
    private final Map<String, Object> reflectionDiagnostics = new LinkedHashMap<>();
    private final Map<String, Integer> firstHitHistogram = new LinkedHashMap<>();
    /**
     * At most eight first-hit samples are kept. The histogram keeps counting after this list is
     * full.
     */
    private final List<Map<String, Object>> firstHitSamples = new ArrayList<>(8);
    /**
     * Running totals for direct occlusion segments. directSegment and directIntegrated add to
     * them, and updateDirectWork republishes all of them as one map.
     */
    private int directCenters;
    private int directDisks;
    private int directRoots;
    private int directSables;
    private int directCreates;
    private int directCandidates;
    private int directOrderedHits;
    private int directShapeClips;
    private int directIntegratedHits;
    private int directUnavailable;
    private int directFallbacks;
    private int escapedReflectionPathCount;
    private int containedReflectionPathCount;
    /**
     * Energy totals summed across recordReflectionPath calls. Raw and weighted totals cover every
     * path. Weighted energy is split once by acoustic space (root, sable, other) and once by
     * escaped versus contained, so each split adds up, apart from rounding, to the weighted total.
     */
    private double rawReflectionEnergy;
    private double weightedReflectionEnergy;
    private double rootReflectionEnergy;
    private double sableReflectionEnergy;
    private double otherReflectionEnergy;
    private double escapedReflectionEnergy;
    private double containedReflectionEnergy;
    /**
     * Four-lane arrays, one for each total above. Each is summed element by element from the
     * per-path lane energies.
     */
    private final double[] reflectionLaneEnergy = new double[4];
    private final double[] rootReflectionLaneEnergy = new double[4];
    private final double[] sableReflectionLaneEnergy = new double[4];
    private final double[] otherReflectionLaneEnergy = new double[4];
    private final double[] escapedReflectionLaneEnergy = new double[4];
    private final double[] containedReflectionLaneEnergy = new double[4];
    /**
     * Per-path values, kept only when finite. At finish, statistics reduces each list to a count,
     * a median and a maximum.
     */
    private final List<Double> reflectionDirectDistances = new ArrayList<>();
    private final List<Double> reflectionInitialHitDistances = new ArrayList<>();
    private final List<Double> reflectionTotalDistances = new ArrayList<>();
    private final List<Double> reflectionExcessDistances = new ArrayList<>();
    private final List<Double> reflectionWeights = new ArrayList<>();
    /**
     * Both maps are keyed by bounce count. The count histogram counts paths, and the energy
     * histogram sums their weighted energy.
     */
    private final Map<Integer, Integer> reflectionBounceCountHistogram = new LinkedHashMap<>();
    private final Map<Integer, Double> reflectionBounceEnergyHistogram = new LinkedHashMap<>();
    private final Map<String, Integer> reflectionSuppressionReasonCounts = new LinkedHashMap<>();
    /**
     * Per-path samples, capped at the state's ray limit. This is an immutable empty list when the
     * mode does not capture ray evidence.
     */
    private final List<ReflectionPathSample> reflectionPathSamples;

    /**
     * Propeller occlusion summary, written as a whole by propeller().
     */
    private @Nullable Boolean propellerEligible;
    private @Nullable Double propellerRadius;
    private @Nullable Boolean propellerLargeEmitter;
    private @Nullable Integer propellerSamples;
    private @Nullable Integer propellerOpenSamples;
    private @Nullable Integer propellerSolidSamples;
    private @Nullable Double propellerEffectiveOcclusion;
    private @Nullable Boolean propellerNearFieldApplied;
    /**
     * Stored as passed to propeller(), so null means the caller had no value.
     */
    private @Nullable Double outsideExposure;
    private @Nullable Double effectiveShelter;
    /**
     * Listener enclosure and exposure fields are written together by propellerOpenField, and only
     * when a listener result is passed.
     */
    private @Nullable Boolean listenerEnclosureAuthoritative;
    private @Nullable String listenerEnclosureReason;
    private @Nullable Integer listenerEnclosureOverheadRays;
    private @Nullable Integer listenerEnclosureAuthoritativeOverheadRays;
    private @Nullable Integer listenerEnclosureNearOverheadHits;
    private @Nullable Double listenerEnclosureOverheadCoverage;
    private @Nullable Integer listenerEnclosureHorizontalRays;
    private @Nullable Integer listenerEnclosureAuthoritativeHorizontalRays;
    private @Nullable Integer listenerEnclosureNearHorizontalHits;
    private @Nullable Double listenerEnclosureHorizontalCoverage;
    private @Nullable Integer listenerEnclosureOpposedPairs;
    private @Nullable Integer listenerEnclosureAuthoritativeOpposedPairs;
    private @Nullable Integer listenerEnclosureBlockedOpposedPairs;
    private @Nullable Double listenerEnclosureOpposedCoverage;
    private @Nullable Double listenerEnclosureRadius;
    private @Nullable Double listenerEnclosureRawConfidence;
    private @Nullable Double listenerEnclosureSmoothedConfidence;
    private @Nullable Boolean listenerEnclosureAuthorized;
    private @Nullable Integer listenerEnclosureEnterConfirmations;
    private @Nullable Integer listenerEnclosureExitConfirmations;
    private @Nullable Integer listenerExposureDirectSuccesses;
    private @Nullable Integer listenerExposureOneReflectionSuccesses;
    private @Nullable Integer listenerExposureTwoReflectionSuccesses;
    private @Nullable Integer listenerExposureAuthorityFailures;
    private @Nullable Integer listenerExposureLegsCast;
    private @Nullable Double listenerExposureRaw;
    private @Nullable Double listenerExposureRequiredClearDistance;
    private @Nullable Double listenerExposureMaximumLegDistance;
    private @Nullable Boolean listenerExposureCacheHit;
    private @Nullable String listenerExposureDomain;
    private @Nullable String listenerExposureReason;
    private @Nullable Long listenerExposureElapsedNanos;
    /**
     * Source authorization fields are written together by propellerOpenField, and only when a
     * source authorization is passed.
     */
    private @Nullable String sourceAuthorizationGroupId;
    private @Nullable Integer sourceAuthorizationOriginsAvailable;
    private @Nullable Integer sourceAuthorizationOriginsSelected;
    private @Nullable Integer sourceAuthorizationLogicalRays;
    private @Nullable Integer sourceAuthorizationLegsCast;
    private @Nullable Integer sourceAuthorizationSuccessfulDepth;
    private @Nullable Double sourceAuthorizationClearDistance;
    private @Nullable Integer sourceAuthorizationAuthorityFailures;
    private @Nullable String sourceAuthorizationDomain;
    private @Nullable Boolean sourceAuthorizationCacheHit;
    private @Nullable Integer sourceAuthorizationDebounceFailures;
    private @Nullable String sourceAuthorizationReason;
    private @Nullable Long sourceAuthorizationElapsedNanos;
    private @Nullable PropellerPortalSourceObservation.DiagnosticSnapshot sourceObservation;
    /**
     * Thin-shell traversal and attenuation figures written by propellerThinShell.
     */
    private @Nullable Integer thinShellSampledRays;
    private @Nullable Integer thinShellBlockVoxelsCrossed;
    private @Nullable Integer thinShellMaterialRegionsCrossed;
    private @Nullable Integer thinShellBoundaryEntries;
    private @Nullable Integer thinShellBoundaryExits;
    private @Nullable Double thinShellEffectiveThickness;
    private @Nullable Double thinShellAttenuationBeforeCorrection;
    private @Nullable Double thinShellAttenuationAfterCorrection;
    /**
     * List-typed fields default to empty rather than null, because the Snapshot constructor copies
     * them with List.copyOf, which rejects null.
     */
    private List<String> thinShellMaterials = List.of();
    /**
     * Route fields filled by propellerPath from the route result.
     */
    private @Nullable String propellerRouteClass;
    private @Nullable Double propellerBestRouteTransmission;
    private @Nullable Double propellerSelectedRouteTransmission;
    private @Nullable Integer propellerApertureProbeCount;
    private @Nullable Integer propellerReachableApertureCount;
    private @Nullable Integer propellerEvaluatedRouteCount;
    private @Nullable SpraFlightRecorderRayEvidence.Vec3Value propellerSelectedAperture;
    private List<String> propellerObstructionBlocks = List.of();
    private @Nullable Boolean propellerSourceOutside;
    private @Nullable Boolean propellerListenerOutside;
    private @Nullable Boolean propellerSourceOpenSky;
    private @Nullable Boolean propellerListenerOpenSky;
    private @Nullable Integer propellerSourceHorizontalReach;
    private @Nullable Integer propellerListenerHorizontalReach;
    /**
     * Multipath fields. Most are set by propellerPath; the energy and plan scalars are set by
     * multipathPlan and multipathTransportScalars.
     */
    private @Nullable String multipathEligibilityReason;
    private @Nullable String multipathSelectionReason;
    private @Nullable String multipathGroupId;
    private @Nullable String multipathSearchOutcome;
    private @Nullable Boolean multipathRouteCacheReused;
    private @Nullable Boolean multipathGeometryCacheHit;
    private @Nullable Boolean multipathCrossGroupSnapshotReuse;
    private @Nullable Long multipathScenePoseVersion;
    private @Nullable Long multipathSceneTopologyVersion;
    private @Nullable Long multipathRelativePoseSignature;
    private @Nullable Boolean multipathRelativePoseRevalidated;
    private @Nullable String multipathCacheInvalidationReason;
    /**
     * Composite multipath fields start at their empty or unsupported placeholders, so a snapshot
     * built without any multipath result still carries a usable value.
     */
    private MultipathPhysicalInventoryCapture multipathPhysicalInventory =
        MultipathPhysicalInventoryCapture.empty();
    private @Nullable Integer multipathVisitedNodes;
    private @Nullable Integer multipathBoundarySeeds;
    private @Nullable Integer multipathRankedCandidates;
    private @Nullable Integer multipathTestedCandidates;
    private @Nullable Integer multipathCandidateCount;
    private @Nullable Integer multipathClusterCount;
    private @Nullable Long multipathSearchNanos;
    private @Nullable Long multipathListenerGeometryNanos;
    private @Nullable Long multipathDynamicQualificationNanos;
    private MultipathStructuralCapture multipathStructural = MultipathStructuralCapture.empty();
    private @Nullable Boolean multipathNodeBudgetExhausted;
    private @Nullable Boolean multipathCandidateBudgetExhausted;
    private @Nullable Boolean multipathPathStateBudgetExhausted;
    private @Nullable Integer multipathRejectedTopology;
    private @Nullable Integer multipathRejectedUnboundedPortal;
    private @Nullable Integer multipathRejectedVisibility;
    private @Nullable Integer multipathRejectedOwnership;
    private @Nullable Integer multipathRejectedEdgeAuthorization;
    private @Nullable Integer multipathRejectedEdgeOutdoorEvidence;
    private @Nullable Integer multipathRejectedEdgeMissingBlocker;
    private @Nullable Integer multipathRejectedBlockerValidation;
    private @Nullable Integer multipathRejectedSelection;
    private @Nullable Integer multipathRejectedPortalRelevanceUnrelated;
    private @Nullable Integer multipathRejectedPortalRelevanceListenerOpen;
    private @Nullable Integer multipathRejectedPortalRelevanceEnclosureUnknown;
    private @Nullable Integer multipathListenerIngressCollapsed;
    private List<String> multipathParticipatingSpaces = List.of();
    private @Nullable Boolean multipathPoseSensitive;
    private @Nullable Integer multipathTopologyCacheHits;
    private @Nullable Integer multipathTopologyCacheMisses;
    private MultipathPortalDiagnostics.Snapshot multipathPortalDiagnostics =
        MultipathPortalDiagnostics.Snapshot.empty();
    private List<DirectBlockerCapture> multipathDirectBlockers = List.of();
    private List<MultipathRouteCapture> multipathRoutes = List.of();
    private MultipathRouteProbationCapture multipathRouteProbation =
        MultipathRouteProbationCapture.unsupported();
    /**
     * Written by multipathRouteProbationTransport and read by propellerPath when it builds the
     * probation capture. That method has to run first for these transport values to appear in the
     * capture.
     */
    private boolean multipathTransportProbationReused;
    private @Nullable String multipathTransportProbationReason;
    private long multipathTransportPresentationEpoch;
    private @Nullable Double multipathEnergyCap;
    private @Nullable Double multipathDirectEnergy;
    private @Nullable Double multipathAuxiliaryEnergy;
    private @Nullable Double multipathCombinedEnergy;
    /**
     * Recovery fields written by propellerRecovery. They stay null when no allocation was
     * recorded.
     */
    private @Nullable String recoveryMode;
    private @Nullable Float recoveryBlockedGain;
    private @Nullable Float recoveryBlockedCutoff;
    private @Nullable Float recoveryTargetGain;
    private @Nullable Float recoveryTargetCutoff;
    private @Nullable Double recoveryEffectiveExposure;
    private @Nullable Double recoveryBlockedPower;
    private @Nullable Double recoveryTargetPower;
    private @Nullable Double recoveryRecoverablePower;
    private @Nullable Double recoveryDirectPower;
    private @Nullable Double recoveryPortalPower;
    private @Nullable Double recoveryRoutePowerFromRecovery;
    private @Nullable Double recoveryRoutePowerTransferredFromBlocked;
    private @Nullable Boolean recoveryTransportOwned;
    private @Nullable Double recoveryFinalDirectPower;
    private @Nullable Double recoveryFinalCombinedPower;
    private @Nullable Boolean recoveryCapClamped;
    private @Nullable Boolean recoveryInvariantPassed;
    private List<RecoveryRouteCapture> recoveryRoutePowers = List.of();
    private List<ReceiverVoicingCapture> receiverVoicing = List.of();
    private @Nullable PropellerExposureRecovery.PerceptualOwnershipEvidence perceptualOwnership;
    private @Nullable PerceptualMonitorCapture perceptualMonitor;
    private @Nullable Double multipathCommonBaseline;
    private @Nullable Double multipathSourceFamilyScalar;
    private @Nullable Double multipathPhysicalDistanceScalar;
    private @Nullable Double multipathDownstreamCommonScalar;
    private @Nullable Double multipathStructuralDirectInput;
    private @Nullable Double multipathDirectOwnedInput;
    private @Nullable Double multipathDirectRenderGain;
    private @Nullable Double multipathPortalOwnedFraction;
    private @Nullable Double multipathTransferredDirectFraction;
    /**
     * Multipliers written by finalEnvironment.
     */
    private @Nullable Float farFieldGainMultiplier;
    private @Nullable Float farFieldCutoffMultiplier;
    private @Nullable Float distantTerrainGainMultiplier;
    private @Nullable Float distantTerrainCutoffMultiplier;
    private @Nullable Double distantTerrainStrength;
    /**
     * applySucceeded comes from finalEnvironment; untouched and reset come from skipped, noTouch
     * or fallback.
     */
    private boolean environmentApplySucceeded;
    private boolean environmentUntouched;
    private boolean environmentReset;
    private @Nullable String fallbackKind;
    private boolean fallbackApplied;
    private boolean fallbackFailed;
    /**
     * Durations written by processElapsed and evaluationElapsed, clamped so they are never
     * negative.
     */
    private long processElapsedNanos;
    private long evaluationElapsedNanos;
    /**
     * Exception class and message written by failed.
     */
    private @Nullable String exceptionClass;
    private @Nullable String exceptionMessage;
    private @Nullable PropellerGroupControlEpoch.Telemetry propellerGroupControlEpoch;
    /**
     * Holds the map from whichever of trainPropagation or thrusterPropagation stored last. Both
     * methods replace it wholesale.
     */
    private Map<String, Object> largeEmitterPropagation = Map.of();
    /**
     * Evidence about the primary source's position writes, environment submission and control
     * read-back. The primaryOpenAl methods and primaryEnvironmentSubmission fill these fields.
     */
    private @Nullable SpraFlightRecorderRayEvidence.Vec3Value primarySubmittedPosition;
    private boolean primaryPositionWriteAttempted;
    private boolean primaryPositionWriteSucceeded;
    private @Nullable SpraFlightRecorderRayEvidence.Vec3Value primaryNativePosition;
    private @Nullable String primaryNativePositionStatus;
    private @Nullable EnvironmentSubmission primaryEnvironmentSubmission;
    private @Nullable Float primarySourceGainReadback;
    private @Nullable Float primarySourcePitchReadback;
    private @Nullable String primarySourceControlReadStatus;
    private @Nullable PropellerOutsideExposure.ContinuityDiagnostics
        enclosureContinuityDiagnostics;
    /**
     * Guards finish so that one capture emits at most one event.
     */
    private boolean finished;

    /**
     * Stores the sound's identity and classification and its original position. The two reason
     * strings are bounded here, and the listener frame is read from the hooks at this moment.
     */
    SpraAcousticEvaluationCapture(
        SpraFlightRecorderHooks.CaptureState state,
        int sourceId,
        long sourceGeneration,
        @Nullable String soundId,
        @Nullable String category,
        @Nullable String soundInstanceClass,
        boolean relative,
        boolean noAttenuation,
        boolean streaming,
        boolean startEvent,
        boolean tickable,
        @Nullable String wrapperSoundInstanceClass,
        @Nullable String effectiveSoundInstanceClass,
        boolean positionalTickable,
        boolean underlyingTickable,
        boolean underlyingLooping,
        String semanticResolution,
        String continuityReason,
        boolean auxOnly,
        SpraFlightRecorderRayEvidence.Vec3Value originalSourcePosition,
        long gameTick
    ) {
        this.state = state;
        this.sourceId = sourceId;
        this.sourceGeneration = sourceGeneration;
        this.soundId = soundId;
        this.category = category;
        this.soundInstanceClass = soundInstanceClass;
        this.relative = relative;
        this.noAttenuation = noAttenuation;
        this.streaming = streaming;
        this.startEvent = startEvent;
        this.tickable = tickable;
        this.wrapperSoundInstanceClass = wrapperSoundInstanceClass;
        this.effectiveSoundInstanceClass = effectiveSoundInstanceClass;
        this.positionalTickable = positionalTickable;
        this.underlyingTickable = underlyingTickable;
        this.underlyingLooping = underlyingLooping;
        this.semanticResolution = SpraFlightRecorderHooks.bounded(semanticResolution, 64);
        this.continuityReason = SpraFlightRecorderHooks.bounded(continuityReason, 128);
        this.auxOnly = auxOnly;
        this.originalSourcePosition = originalSourcePosition;
        this.listenerFrame = SpraFlightRecorderHooks.listenerFrame();
        this.gameTick = gameTick;
        // HIGH mode keeps at most 32 rays even if the state allows more. For example, a ray limit
        // of 100 gives 32 in HIGH and 100 in any other mode. recordRay applies the same rule.
        int retainedRayLimit = state.mode() == SpraFlightRecorderMode.HIGH
            ? Math.min(state.rayLimit(), 32) : state.rayLimit();
        // Only modes with detail get a growable list. The capacity of min(limit, 64) is just an
        // initial size, and recordRay bounds the actual growth.
        this.rays = state.mode().detail()
            ? new ArrayList<>(Math.min(retainedRayLimit, 64)) : List.of();
        // The sample list exists only when the mode captures ray evidence. Its capacity is only an
        // initial size; recordReflectionPath enforces the ray limit.
        this.reflectionPathSamples = state.mode().capturesRayEvidence()
            ? new ArrayList<>(Math.min(state.rayLimit(), 64)) : List.of();
    }

    /**
     * Package-private access to the shared capture state, used by the hooks.
     */
    SpraFlightRecorderHooks.CaptureState captureState() {
        return this.state;
    }

    public long sourceGeneration() {
        return this.sourceGeneration;
    }

    /**
     * Bounds the stage name to 96 and stores it. Each call overwrites the previous one, so only
     * the last stage reached survives into the snapshot.
     */
    public void stage(String stage) {
        this.lastCompletedStage = SpraFlightRecorderHooks.bounded(stage, 96);
    }

    /**
     * Stores the listener position and the source-to-listener distance, then marks
     * listener_resolved.
     */
    public void listener(Vec3 position, double distanceBlocks) {
        this.listenerPosition = SpraFlightRecorderHooks.vec(position);
        this.distanceBlocks = distanceBlocks;
        this.stage("listener_resolved");
    }

    /**
     * Copies the scene type, sublevel awareness and fallback details. A null info object leaves
     * every scene field and the stage untouched.
     */
    public void scene(AcousticSceneInfo sceneInfo) {
        if (sceneInfo == null) {
            return;
        }
        this.sceneType = SpraFlightRecorderHooks.bounded(sceneInfo.type(), 64);
        this.sceneSublevelAware = sceneInfo.sublevelAware();
        this.sceneProviderFallback = sceneInfo.providerFallback();
        this.sceneFallbackReason =
            SpraFlightRecorderHooks.bounded(sceneInfo.fallbackReason(), 256);
        this.stage("scene_created");
    }

    /**
     * Both flags are stored boxed, so null in the snapshot means this method was never called, as
     * opposed to false.
     */
    public void underwater(boolean sourceUnderwater, boolean listenerUnderwater) {
        this.sourceUnderwater = sourceUnderwater;
        this.listenerUnderwater = listenerUnderwater;
    }

    /**
     * Records the direct-path result. The parameter order puts cutoff before gain.
     * finalEnvironment later overwrites directGain and directCutoff, so when both run the snapshot
     * holds the final applied values.
     */
    public void direct(
        double rawOcclusion,
        double effectiveOcclusion,
        float absorption,
        float cutoff,
        float gain
    ) {
        this.rawDirectOcclusion = rawOcclusion;
        this.effectiveDirectOcclusion = effectiveOcclusion;
        this.absorptionCoefficient = absorption;
        this.directGain = gain;
        this.directCutoff = cutoff;
        this.stage("direct_evaluated");
    }

    /**
     * Stores the configured and effective ray and bounce counts and the reason they differ, then
     * marks reflection_budget_resolved.
     */
    public void reflectionBudget(
        String reason,
        int configuredRayCount,
        int effectiveRayCount,
        int configuredBounceCount,
        int effectiveBounceCount,
        boolean reverbSkipped
    ) {
        this.reflectionBudgetReason = SpraFlightRecorderHooks.bounded(reason, 128);
        this.configuredRays = configuredRayCount;
        this.effectiveRays = effectiveRayCount;
        this.configuredBounces = configuredBounceCount;
        this.effectiveBounces = effectiveBounceCount;
        this.reverbSkipped = reverbSkipped;
        this.stage("reflection_budget_resolved");
    }

    /**
     * Folds one reflection path into the running totals, splits and histograms and, when the mode
     * allows, keeps a full per-path sample. Nothing here detects duplicates, so a path reported
     * twice is counted twice.
     */
    public void recordReflectionPath(
        String acousticSpaceId, double directDistance,
        double initialHitDistance, double totalPathDistance,
        double excessPathDistance, int bounceCount, boolean escapedAfterFirstHit,
        double directDistanceWeight, double bounceWeight,
        double escapedWeight, double totalPathWeight,
        @Nullable String leastAxisSuppressionReason,
        double rawNormalizedEnergy, double weightedNormalizedEnergy,
        float lane0Energy, float lane1Energy, float lane2Energy, float lane3Energy
    ) {
        this.reflectionPathCount++;
        this.rawReflectionEnergy += rawNormalizedEnergy;
        this.weightedReflectionEnergy += weightedNormalizedEnergy;
        // Widens the four float lanes to double once, so the same array feeds every aggregate and
        // the retained sample.
        double[] lanes = {lane0Energy, lane1Energy, lane2Energy, lane3Energy};
        addLanes(this.reflectionLaneEnergy, lanes);
        String bounded = SpraFlightRecorderHooks.bounded(acousticSpaceId, 256);
        // Classifies by acoustic space id. "root" in any letter case goes to root, an id starting
        // with "sable:" goes to sable, and anything else, including a null result from bounded,
        // goes to other. For example, "ROOT" counts as root and "sable:7" as sable.
        if ("root".equalsIgnoreCase(bounded)) {
            this.rootReflectionEnergy += weightedNormalizedEnergy;
            addLanes(this.rootReflectionLaneEnergy, lanes);
        } else if (bounded != null && bounded.startsWith("sable:")) {
            this.sableReflectionEnergy += weightedNormalizedEnergy;
            addLanes(this.sableReflectionLaneEnergy, lanes);
        } else {
            this.otherReflectionEnergy += weightedNormalizedEnergy;
            addLanes(this.otherReflectionLaneEnergy, lanes);
        }
        // Each path lands in exactly one of escaped or contained, so the escaped and contained
        // path counts add up to reflectionPathCount.
        if (escapedAfterFirstHit) {
            this.escapedReflectionPathCount++;
            this.escapedReflectionEnergy += weightedNormalizedEnergy;
            addLanes(this.escapedReflectionLaneEnergy, lanes);
        } else {
            this.containedReflectionPathCount++;
            this.containedReflectionEnergy += weightedNormalizedEnergy;
            addLanes(this.containedReflectionLaneEnergy, lanes);
        }
        // NaN and infinite values are dropped, so each statistics count can be lower than the path
        // count.
        addFinite(this.reflectionDirectDistances, directDistance);
        addFinite(this.reflectionInitialHitDistances, initialHitDistance);
        addFinite(this.reflectionTotalDistances, totalPathDistance);
        addFinite(this.reflectionExcessDistances, excessPathDistance);
        addFinite(this.reflectionWeights, totalPathWeight);
        // Example: three paths with 1, 2 and 2 bounces give the count histogram {1=1, 2=2}. The
        // energy histogram sums those paths' weighted energy under the same keys.
        this.reflectionBounceCountHistogram.merge(bounceCount, 1, Integer::sum);
        this.reflectionBounceEnergyHistogram.merge(
            bounceCount, weightedNormalizedEnergy, Double::sum);
        String boundedReason =
            SpraFlightRecorderHooks.bounded(leastAxisSuppressionReason, 128);
        // A missing reason is tallied under "unknown", so the suppression counts still add up to
        // the number of paths.
        this.reflectionSuppressionReasonCounts.merge(
            boundedReason == null ? "unknown" : boundedReason, 1, Integer::sum);
        // Sampling stops once rayLimit samples are kept. The totals above still include every
        // later path.
        if (this.state.mode().capturesRayEvidence()
            && this.reflectionPathSamples.size() < this.state.rayLimit()) {
            this.reflectionPathSamples.add(new ReflectionPathSample(
                bounded, directDistance, initialHitDistance, totalPathDistance,
                excessPathDistance, bounceCount, escapedAfterFirstHit,
                directDistanceWeight, bounceWeight, escapedWeight,
                totalPathWeight, boundedReason,
                rawNormalizedEnergy, weightedNormalizedEnergy, lanes));
        }
    }

    /**
     * Appends the value only if Double.isFinite holds for it.
     */
    private static void addFinite(List<Double> values, double value) {
        if (Double.isFinite(value)) {
            values.add(value);
        }
    }

    /**
     * Sums element by element over the aggregate's length. The array built in recordReflectionPath
     * always has four elements, matching the four-lane aggregates.
     */
    private static void addLanes(double[] aggregate, double[] sample) {
        for (int index = 0; index < aggregate.length; index++) {
            aggregate[index] += sample[index];
        }
    }

    /**
     * Replaces the whole propeller occlusion summary. outsideExposure and shelter may be null and
     * are stored as given.
     */
    public void propeller(
        boolean eligible, double radius, boolean largeEmitter,
        int samples, int openSamples, int solidSamples,
        double occlusion, boolean nearFieldApplied,
        @Nullable Double outsideExposure, @Nullable Double shelter
    ) {
        this.propellerEligible = eligible;
        this.propellerRadius = radius;
        this.propellerLargeEmitter = largeEmitter;
        this.propellerSamples = samples;
        this.propellerOpenSamples = openSamples;
        this.propellerSolidSamples = solidSamples;
        this.propellerEffectiveOcclusion = occlusion;
        this.propellerNearFieldApplied = nearFieldApplied;
        this.outsideExposure = outsideExposure;
        this.effectiveShelter = shelter;
    }

    /**
     * A non-null telemetry first refreshes the direct work map, so the published counters are
     * current alongside it. Passing null clears the stored telemetry without touching that map.
     */
    public void propellerGroupControlEpoch(
        @Nullable PropellerGroupControlEpoch.Telemetry telemetry
    ) {
        if (telemetry != null) {
            this.updateDirectWork();
        }
        this.propellerGroupControlEpoch = telemetry;
    }

    /**
     * Copies the thin-shell figures and materials list. A null diagnostics object leaves any
     * earlier values in place.
     */
    public void propellerThinShell(
        PropellerLargeEmitterOcclusion.ThinShellDiagnostics diagnostics
    ) {
        if (diagnostics == null) {
            return;
        }
        this.thinShellSampledRays = diagnostics.sampledRays();
        this.thinShellBlockVoxelsCrossed = diagnostics.blockVoxelsCrossed();
        this.thinShellMaterialRegionsCrossed = diagnostics.materialRegionsCrossed();
        this.thinShellBoundaryEntries = diagnostics.boundaryEntries();
        this.thinShellBoundaryExits = diagnostics.boundaryExits();
        this.thinShellEffectiveThickness = diagnostics.effectiveThickness();
        this.thinShellAttenuationBeforeCorrection =
            diagnostics.attenuationBeforeCorrection();
        this.thinShellAttenuationAfterCorrection =
            diagnostics.attenuationAfterCorrection();
        this.thinShellMaterials = diagnostics.materials();
    }

    /**
     * Keeps at most the first eight blockers, in list order. Null or empty input clears any
     * earlier list. propellerDirectBlockerSnapshots writes the same field, so whichever of the two
     * runs last wins.
     */
    public void propellerDirectBlockers(
        List<MultipathRouteSearch.DirectBlocker> directBlockers
    ) {
        if (directBlockers == null || directBlockers.isEmpty()) {
            this.multipathDirectBlockers = List.of();
            return;
        }
        this.multipathDirectBlockers = directBlockers.stream()
            .limit(8L)
            .map(blocker -> new DirectBlockerCapture(
                blocker.stableId(), blocker.materialId(),
                blocker.retainedWeight(), blocker.weightedLoss()))
            .toList();
    }

    /**
     * Same conversion as propellerDirectBlockers but from epoch snapshots, with the same
     * eight-entry cap and the same reset on null or empty input.
     */
    public void propellerDirectBlockerSnapshots(
        List<PropellerGroupControlEpoch.DirectBlockerSnapshot> directBlockers
    ) {
        if (directBlockers == null || directBlockers.isEmpty()) {
            this.multipathDirectBlockers = List.of();
            return;
        }
        this.multipathDirectBlockers = directBlockers.stream()
            .limit(8L)
            .map(blocker -> new DirectBlockerCapture(
                blocker.stableId(), blocker.materialId(),
                blocker.retainedWeight(), blocker.weightedLoss()))
            .toList();
    }

    /**
     * Flattens a route result into scalar multipath fields and a list of route captures. A null
     * result changes nothing. The time this method spends is measured and reported through
     * recordMultipathRecorderCapture.
     */
    public void propellerPath(@Nullable PropellerObstructedPath.RouteResult result) {
        if (result == null) {
            return;
        }
        long captureStartedNanos = System.nanoTime();
        // Enum names are stored lowercased with Locale.ROOT, so the text does not depend on the
        // default locale.
        this.propellerRouteClass =
            result.routeClass().name().toLowerCase(Locale.ROOT);
        this.propellerBestRouteTransmission = result.bestTransmission();
        this.propellerSelectedRouteTransmission = result.selectedTransmission();
        this.propellerApertureProbeCount = result.apertureProbes();
        this.propellerReachableApertureCount = result.reachableCandidates();
        this.propellerEvaluatedRouteCount = result.evaluatedCandidates();
        // The aperture is copied into a Vec3Value. A result with no selected aperture stores null.
        this.propellerSelectedAperture =
            result.selectedAperture() == null ? null
                : new SpraFlightRecorderRayEvidence.Vec3Value(
                result.selectedAperture().x,
                result.selectedAperture().y,
                result.selectedAperture().z);
        // Keeps only the first eight obstruction block strings.
        this.propellerObstructionBlocks =
            result.selectedObstructionBlocks().stream().limit(8L).toList();
        this.propellerSourceOutside = result.sourceEvidence().outside();
        this.propellerListenerOutside = result.listenerEvidence().outside();
        this.propellerSourceOpenSky = result.sourceEvidence().openSky();
        this.propellerListenerOpenSky = result.listenerEvidence().openSky();
        this.propellerSourceHorizontalReach =
            result.sourceEvidence().longReachProbes();
        this.propellerListenerHorizontalReach =
            result.listenerEvidence().longReachProbes();
        this.multipathEligibilityReason =
            result.eligibilityReason().name().toLowerCase(Locale.ROOT);
        this.multipathSelectionReason = result.selectionReason();
        this.multipathVisitedNodes = result.visitedNodes();
        this.multipathCandidateCount = result.candidateCount();
        this.multipathClusterCount = result.clusterCount();
        this.multipathSearchNanos = result.searchElapsedNanos();
        this.multipathNodeBudgetExhausted = result.nodeBudgetExhausted();
        // engineEvaluation may be null. In that case the cache, inventory and structural fields
        // keep their earlier or default values and the search fields stay unset.
        var multipath = result.engineEvaluation();
        var search = multipath == null ? null : multipath.search();
        // Built before the null check because from returns the unsupported placeholder for a null
        // evaluation. It also folds in the transport values stored earlier by
        // multipathRouteProbationTransport.
        this.multipathRouteProbation = MultipathRouteProbationCapture.from(multipath,
            this.multipathTransportProbationReused,
            this.multipathTransportProbationReason,
            this.multipathTransportPresentationEpoch);
        if (multipath != null) {
            this.multipathGroupId = multipath.eligibility().groupId();
            this.multipathRouteCacheReused = multipath.cacheHit();
            this.multipathGeometryCacheHit =
                multipath.cacheDiagnostics().geometryCacheHit();
            this.multipathCrossGroupSnapshotReuse =
                multipath.cacheDiagnostics().crossGroupSnapshotReuse();
            this.multipathScenePoseVersion =
                multipath.cacheDiagnostics().scenePoseVersion();
            this.multipathSceneTopologyVersion =
                multipath.cacheDiagnostics().sceneTopologyVersion();
            this.multipathRelativePoseSignature =
                multipath.cacheDiagnostics().relativePoseSignature();
            this.multipathRelativePoseRevalidated =
                multipath.cacheDiagnostics().relativePoseRevalidated();
            this.multipathCacheInvalidationReason =
                multipath.cacheDiagnostics().invalidationReason();
            MultipathEngine.PhysicalInventoryDiagnostics physicalInventory =
                multipath.cacheDiagnostics().physicalInventory();
            // broadDiscoveryRequired is recorded as the negation of broadDiscoverySkipped rather
            // than read from the source. The first failure is converted only in detail modes;
            // other modes store null. resolvedAnchorBlockPosition must be non-null here, because
            // blockPosition reads its coordinates directly.
            this.multipathPhysicalInventory =
                new MultipathPhysicalInventoryCapture(
                    physicalInventory.entryCount(),
                    physicalInventory.inventoryRequested(),
                    physicalInventory.inventoryHit(),
                    physicalInventory.localCollarMatched(),
                    physicalInventory.localCollarChanged(),
                    physicalInventory.targetedValidationSucceeded(),
                    physicalInventory.targetedValidationIncomplete(),
                    physicalInventory.targetedNodesExpanded(),
                    physicalInventory.broadDiscoverySkipped(),
                    physicalInventory.broadDiscoveryReason(),
                    physicalInventory.finalRouteAuthority(),
                    physicalInventory.structuralParticipatingSpaces(),
                    physicalInventory.inventoryStatus(),
                    physicalInventory.signedListenerDistance(),
                    physicalInventory.listenerSide(),
                    physicalInventory.sideAuthority(),
                    physicalInventory.invalidationReason(),
                    physicalInventory.genericEnclosureFallbackUsed(),
                    physicalInventory.lineageId(),
                    physicalInventory.previousStructuralId(),
                    physicalInventory.currentStructuralId(),
                    physicalInventory.validationDisposition(),
                    physicalInventory.revisionAction(),
                    physicalInventory.previousArea(),
                    physicalInventory.currentArea(),
                    physicalInventory.successorProbeAttempted(),
                    physicalInventory.successorProbeOutcome(),
                    physicalInventory.successorCandidateCount(),
                    physicalInventory.successorOverlapArea(),
                    physicalInventory.successorProbeComplete(),
                    physicalInventory.successorProbeBudgetExhausted(),
                    physicalInventory.closureConfirmed(),
                    physicalInventory.closureEvidenceKind(),
                    !physicalInventory.broadDiscoverySkipped(),
                    physicalInventory.endpointAuthority(),
                    physicalInventory.sourceRegionMembership(),
                    physicalInventory.listenerTargetRegionIds(),
                    physicalInventory.exteriorTargetRegionIds(),
                    physicalInventory.endpointBudgetExhausted(),
                    physicalInventory.endpointAmbiguous(),
                    multipath.cacheDiagnostics().resolvedAnchorSpaceId(),
                    blockPosition(multipath.cacheDiagnostics()
                        .resolvedAnchorBlockPosition()),
                    multipath.cacheDiagnostics().resolvedComponentId(),
                    physicalInventory.legacyExteriorCandidatesSeen(),
                    physicalInventory.legacyExteriorCandidatesSuppressed(),
                    physicalInventory.legacyExteriorSuppressionReason(),
                    physicalInventory.legacyExteriorClaimedLineageIds(),
                    physicalInventory.legacyExteriorClosedLineageSuppressions(),
                    this.state.mode().detail()
                        ? PhysicalInventoryFirstFailureCapture.from(
                            physicalInventory.firstFailure())
                        : null);
            // Both timing figures come from the same cache diagnostics as the inventory.
            this.multipathListenerGeometryNanos =
                multipath.cacheDiagnostics().listenerGeometryNanos();
            this.multipathDynamicQualificationNanos =
                multipath.cacheDiagnostics().dynamicQualificationNanos();
            MultipathEngine.StructuralWorkDiagnostics structural =
                multipath.cacheDiagnostics().structuralWork();
            // Copies all fourteen structural work values into a record owned by the recorder.
            this.multipathStructural = new MultipathStructuralCapture(
                structural.structuralPrimitiveHits(),
                structural.structuralPrimitiveBuilds(),
                structural.blockTopologyHits(),
                structural.blockTopologyBuilds(),
                structural.localFaceHits(), structural.localFaceBuilds(),
                structural.avoidedTopologyLookups(),
                structural.anchorResolutions(), structural.endpointSolves(),
                structural.qualificationCalls(), structural.structuralBuildNanos(),
                structural.endpointSolveNanos(),
                structural.structuralPrimitiveReuse(),
                structural.crossGroupStructuralReuse());
        }
        // Search-level counts, budget flags and rejection tallies. Each rejection category goes
        // into its own field.
        if (search != null) {
            this.multipathSearchOutcome = search.outcome().code();
            this.multipathBoundarySeeds = search.boundarySeeds();
            this.multipathRankedCandidates = search.rankedCandidates();
            this.multipathTestedCandidates = search.testedCandidates();
            this.multipathCandidateBudgetExhausted =
                search.candidateBudgetExhausted();
            this.multipathPathStateBudgetExhausted =
                search.pathStateBudgetExhausted();
            this.multipathRejectedTopology = search.rejections().apertureTopology();
            this.multipathRejectedUnboundedPortal =
                search.rejections().unboundedPortal();
            this.multipathRejectedVisibility = search.rejections().sourceVisibility();
            this.multipathRejectedOwnership = search.rejections().ownership();
            this.multipathRejectedEdgeAuthorization =
                search.rejections().edgeAuthorization();
            this.multipathRejectedEdgeOutdoorEvidence =
                search.rejections().edgeOutdoorEvidence();
            this.multipathRejectedEdgeMissingBlocker =
                search.rejections().edgeMissingBlocker();
            this.multipathRejectedBlockerValidation =
                search.rejections().edgeBlockerValidation();
            this.multipathRejectedSelection = search.rejections().selection();
            this.multipathRejectedPortalRelevanceUnrelated =
                search.rejections().portalRelevanceUnrelated();
            this.multipathRejectedPortalRelevanceListenerOpen =
                search.rejections().portalRelevanceListenerOpen();
            this.multipathRejectedPortalRelevanceEnclosureUnknown =
                search.rejections().portalRelevanceEnclosureUnknown();
            this.multipathListenerIngressCollapsed =
                search.rejections().listenerIngressCollapsed();
            this.multipathParticipatingSpaces = search.participatingSpaces();
            this.multipathPoseSensitive = search.poseSensitive();
            this.multipathTopologyCacheHits = search.topologyCacheHits();
            this.multipathTopologyCacheMisses = search.topologyCacheMisses();
            this.multipathPortalDiagnostics = search.portalDiagnostics();
        }
        // Indexes the engine's selected candidates by stable id, so each route below can pick up
        // its candidate's geometry and proof. If two candidates share an id, the later one wins.
        Map<String, MultipathRouteSearch.Candidate> candidateById = new HashMap<>();
        if (multipath != null) {
            for (MultipathRouteSearch.Candidate candidate : multipath.selectedRoutes()) {
                candidateById.put(candidate.stableId(), candidate);
            }
        }
        // Builds one capture per route in the result's selected list. When no candidate shares the
        // route's id, the capture uses the route id as geometry id, the route's own space as the
        // only participating space, pose sensitivity false, owned fraction 0 and null proof
        // fields. The normalized gain, dry amplitude, allocated energy and final cutoff slots
        // start null; multipathPlan fills them.
        this.multipathRoutes = result.selectedRoutes().stream()
            .map(route -> new MultipathRouteCapture(
                route.stableId(), route.routeClass().name().toLowerCase(Locale.ROOT),
                SpraFlightRecorderHooks.vec(route.arrivalPosition()),
                SpraFlightRecorderHooks.vec(route.localPosition()),
                SpraFlightRecorderHooks.vec(
                    candidate(candidateById, route.stableId()) == null
                        ? null : candidate(candidateById, route.stableId())
                            .arrivalDirection()),
                SpraFlightRecorderHooks.vec(
                    candidate(candidateById, route.stableId()) == null
                        ? null : candidate(candidateById, route.stableId())
                            .localNormal()),
                route.acousticSpaceId(),
                candidate(candidateById, route.stableId()) == null
                    ? route.stableId() : candidate(candidateById,
                        route.stableId()).geometryId(),
                candidate(candidateById, route.stableId()) == null
                    ? null : candidate(candidateById, route.stableId()).blockerId(),
                candidate(candidateById, route.stableId()) == null
                    ? List.of(route.acousticSpaceId())
                    : candidate(candidateById, route.stableId()).participatingSpaces(),
                candidate(candidateById, route.stableId()) != null
                    && candidate(candidateById, route.stableId()).poseSensitive(),
                candidate(candidateById, route.stableId()) == null
                    ? 0.0
                    : candidate(candidateById, route.stableId()).ownedFraction(),
                route.routeLength(), route.excessLength(),
                route.openingArea(), route.bottleneckArea(),
                route.visibleFraction(), route.bendCount(),
                route.bendAngleRadians(), route.rawGain(), null, null, null,
                route.rawCutoff(), null, route.score(), route.materialCrossings(),
                route.materials(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().authorized(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().successfulDepth(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().confidence(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().domain().diagnosticName(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().cacheHit(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().logicalRaysTested(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().legsCast(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().authorityFailures(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().reason(),
                candidate(candidateById, route.stableId()) == null
                    || candidate(candidateById, route.stableId()).exteriorEvidence() == null
                    ? null : candidate(candidateById, route.stableId())
                        .exteriorEvidence().proof().elapsedNanos(),
                ListenerAudibleImageCapture.from(candidate(candidateById, route.stableId())),
                CanonicalApertureCapture.from(candidate(candidateById, route.stableId()))))
            .toList();
        // A negative elapsed time is clamped to zero before it is reported.
        SoundPhysicsPerfDiagnostics.recordMultipathRecorderCapture(
            Math.max(0L, System.nanoTime() - captureStartedNanos));
    }

    /**
     * Marks transport probation as reused only when the reason is exactly
     * "shared_transport_probation_reuse"; the raw reason is kept either way. With no control, the
     * presentation epoch is 0.
     */
    public void multipathRouteProbationTransport(String reason,
                                                 @Nullable PropellerGroupTransportControl control) {
        this.multipathTransportProbationReused =
            "shared_transport_probation_reuse".equals(reason);
        this.multipathTransportProbationReason = reason;
        this.multipathTransportPresentationEpoch =
            control == null ? 0L : control.presentationEpoch();
    }

    /**
     * Records the render plan's energy split and scalars, then attaches each route's allocation to
     * the captures built by propellerPath. It must run after propellerPath, because it only
     * rewrites existing captures and a later propellerPath replaces them. A null plan changes
     * nothing.
     */
    public void multipathPlan(@Nullable MultipathEngine.RenderPlan plan, float spectralCutoff) {
        if (plan == null) {
            return;
        }
        this.multipathEnergyCap = plan.energy().energyCap();
        this.multipathDirectEnergy = plan.energy().directEnergy();
        this.multipathAuxiliaryEnergy = plan.energy().auxiliaryEnergy();
        this.multipathCombinedEnergy = plan.energy().combinedEnergy();
        this.multipathCommonBaseline = plan.commonBaseline();
        this.multipathDownstreamCommonScalar = plan.downstreamCommonScalar();
        this.multipathStructuralDirectInput = plan.structuralDirectInput();
        this.multipathDirectOwnedInput = plan.directOwnedInput();
        this.multipathDirectRenderGain = plan.directRenderGain();
        this.multipathPortalOwnedFraction = plan.portalOwnedFraction();
        this.multipathTransferredDirectFraction = plan.transferredDirectFraction();
        // Allocations are keyed by candidate stable id, which is the same value as
        // MultipathRouteCapture.routeId.
        Map<String, MultipathEngine.RenderRoute> allocations = new HashMap<>();
        for (MultipathEngine.RenderRoute route : plan.routes()) {
            allocations.put(route.candidate().stableId(), route);
        }
        // Routes without an allocation stay unchanged. The final cutoff is the route cutoff
        // limited by the spectral cutoff clamped to [0, 1]. For example, a route cutoff of 0.8
        // with spectral 1.4 gives min(0.8, 1.0) = 0.8, and with spectral 0.5 gives 0.5.
        this.multipathRoutes = this.multipathRoutes.stream()
            .map(route -> {
                MultipathEngine.RenderRoute allocation = allocations.get(route.routeId());
                return allocation == null ? route : route.withAllocation(
                    allocation.gain(), allocation.energy(), allocation.dryTransportAmplitude(),
                    Math.min(allocation.routeCutoff(),
                        Math.max(0.0F, Math.min(1.0F, spectralCutoff))));
            })
            .toList();
    }

    /**
     * Copies the allocation's powers, gains, flags and ownership evidence. A null allocation
     * leaves earlier values in place.
     */
    public void propellerRecovery(
        @Nullable PropellerExposureRecovery.RecoveryAllocation recovery
    ) {
        if (recovery == null) {
            return;
        }
        this.recoveryMode = recovery.mode();
        this.recoveryBlockedGain = recovery.blockedGain();
        this.recoveryBlockedCutoff = recovery.blockedCutoff();
        this.recoveryTargetGain = recovery.targetGain();
        this.recoveryTargetCutoff = recovery.targetCutoff();
        this.recoveryEffectiveExposure = recovery.effectiveExposure();
        this.recoveryBlockedPower = recovery.blockedPower();
        this.recoveryTargetPower = recovery.targetPower();
        this.recoveryRecoverablePower = recovery.recoverablePower();
        this.recoveryDirectPower = recovery.directRecoveryPower();
        this.recoveryPortalPower = recovery.portalRecoveryPower();
        this.recoveryRoutePowerFromRecovery = recovery.routePowerFromRecovery();
        this.recoveryRoutePowerTransferredFromBlocked =
            recovery.routePowerTransferredFromBlocked();
        this.recoveryTransportOwned = recovery.transportOwned();
        this.recoveryFinalDirectPower = recovery.finalDirectPower();
        this.recoveryFinalCombinedPower = recovery.finalCombinedPower();
        this.recoveryCapClamped = recovery.capClamped();
        this.recoveryInvariantPassed = recovery.invariantPassed();
        this.perceptualOwnership = recovery.perceptualOwnership();
        // Each recovery route becomes a full eleven-component RecoveryRouteCapture, with funded
        // stored as retainedFunding.
        this.recoveryRoutePowers = recovery.routes().stream()
            .map(route -> new RecoveryRouteCapture(
                route.routeId(), route.power(), route.gain(), route.cutoff(),
                route.lowFrequencyGain(), route.lowBandPowerProxy(),
                route.highBandPowerProxy(), route.cueDemand(), route.splitWeight(),
                route.physicalPortalRole(), route.funded())).toList();
    }

    /**
     * Keeps at most the first two observations. Null input clears the list.
     */
    public void propellerReceiverVoicing(
        List<PropellerExteriorReceiverVoicing.Observation> observations) {
        this.receiverVoicing = observations == null ? List.of() : observations.stream()
            .limit(2L)
            .map(ReceiverVoicingCapture::from)
            .toList();
    }

    /**
     * A null monitor mode is recorded as COMBINED, and the scalars come from that mode. The portal
     * list is copied, with null becoming empty.
     */
    public void perceptualMonitor(@Nullable PropellerExposureRecovery.MonitorMode monitorMode,
                                  EnvironmentValues preMonitorDirect,
                                  EnvironmentValues submittedDirect,
                                  List<NativePortalSubmissionCapture> portalSubmissions) {
        PropellerExposureRecovery.MonitorMode mode = monitorMode == null
                ? PropellerExposureRecovery.MonitorMode.COMBINED : monitorMode;
        this.perceptualMonitor = new PerceptualMonitorCapture(
                mode.serializedName(), mode.directScalar(), mode.portalScalar(),
                preMonitorDirect, submittedDirect,
                List.copyOf(portalSubmissions == null ? List.of() : portalSubmissions));
    }

    /**
     * Builds a key/value map describing train propagation and stores it as
     * largeEmitterPropagation, replacing any earlier map, including one from thrusterPropagation.
     * Each section is added only for a non-null input. Map.copyOf at the end rejects null values,
     * so every value put here must be non-null.
     */
    public void trainPropagation(
        @Nullable ManagedLongRangeEmitterMetadata metadata,
        @Nullable TrainBodyFarField.NativeTrainBodyRole nativeTrainRole,
        @Nullable TrainSourceExposure.Result sourceExposure,
        @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
        @Nullable TrainExposureEvidence recoveryEvidence,
        @Nullable TrainExposureRecovery.Evaluation recovery,
        boolean sharedControlEpochCacheHit,
        boolean movingWhistleListenerOnlyRecovery,
        @Nullable AcousticDomainKey sceneDomain,
        float postRecoveryCutoff,
        float postRecoveryGain
    ) {
        // Returns when metadata, role, source exposure and recovery are all null, even if listener
        // exposure or recovery evidence was passed. The previous map then stays in place.
        if (metadata == null && nativeTrainRole == null
            && sourceExposure == null && recovery == null) {
            return;
        }
        // The LinkedHashMap keeps insertion order while the map is built, but the map produced by
        // Map.copyOf has no defined iteration order.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        if (metadata != null) {
            values.put("emitter_key", metadata.key().toString());
            values.put("family", metadata.family().diagnosticName());
            values.put("geometry", metadata.geometry().getClass().getSimpleName());
            // Sphere geometry adds its radius and its center as a three-element list.
            if (metadata.geometry() instanceof LongRangeEmitterGeometry.Sphere sphere) {
                values.put("sphere_radius", sphere.radius());
                values.put("sphere_center", List.of(
                    sphere.center().x, sphere.center().y, sphere.center().z));
            }
            if (metadata.recoveryFamily() != null) {
                values.put("recovery_family", metadata.recoveryFamily().name());
            }
            values.put("authored_presentation_amplitude",
                metadata.presentationAmplitude());
            if (metadata.trainBodyAcoustics() != null) {
                values.put("logical_segment", metadata.trainBodyAcoustics().segmentKey());
                values.put("asset_role", metadata.trainBodyAcoustics().componentRole().name());
                values.put("primary", metadata.trainBodyAcoustics().primary());
                values.put("member_presentation_amplitude",
                    metadata.trainBodyAcoustics().presentationAmplitude());
                values.put("logical_presentation_amplitude",
                    metadata.trainBodyAcoustics().logicalPresentationAmplitude());
                values.put("shared_control_epoch_cache_hit",
                    sharedControlEpochCacheHit);
                values.put("member_generation", this.sourceGeneration);
            }
        }
        if (nativeTrainRole != null) {
            values.put("native_train_role", nativeTrainRole.name());
        }
        // The moving whistle branch writes fixed source values: no proof consulted, zero probes
        // and no cache hit. If sourceExposure is also passed, its later put replaces
        // source_cache_hit.
        if (movingWhistleListenerOnlyRecovery) {
            values.put("policy", "moving_whistle_listener_32ray_bleed");
            values.put("source_proof_consulted", false);
            values.put("source_probe_count", 0);
            values.put("source_cache_hit", false);
            values.put("source_id", this.sourceId);
            values.put("source_generation", this.sourceGeneration);
            values.put("scene_domain",
                (sceneDomain == null ? AcousticDomainKey.unknown() : sceneDomain)
                    .diagnosticName());
            values.put("post_recovery_gain", postRecoveryGain);
            values.put("post_recovery_cutoff", postRecoveryCutoff);
        }
        if (sourceExposure != null) {
            values.put("source_authorized", sourceExposure.authorized());
            values.put("source_confidence", sourceExposure.confidence());
            values.put("source_rays", sourceExposure.logicalRaysTested());
            values.put("source_legs", sourceExposure.legsCast());
            values.put("source_authority_failures", sourceExposure.authorityFailures());
            values.put("source_cache_hit", sourceExposure.cacheHit());
            values.put("source_geometry", sourceExposure.geometryType());
            values.put("source_domain", sourceExposure.domain().diagnosticName());
            values.put("source_reason", sourceExposure.reason());
        }
        if (listenerExposure != null) {
            values.put("listener_raw", listenerExposure.raw());
            values.put("listener_smoothed", listenerExposure.smoothed());
            values.put("listener_samples", listenerExposure.samples());
            values.put("listener_open_rays", listenerExposure.openRays());
            values.put("listener_cache_hit", listenerExposure.cacheHit());
            values.put("listener_enclosure_authoritative",
                listenerExposure.enclosure().authoritative());
            values.put("listener_enclosure_authorized",
                listenerExposure.enclosure().authorized());
            values.put("listener_enclosed", listenerExposure.enclosure().authorized());
            values.put("listener_domain", listenerExposure.domain().diagnosticName());
            values.put("listener_reason", listenerExposure.reason());
        }
        if (recoveryEvidence != null) {
            values.put("evidence_domain", recoveryEvidence.domain().diagnosticName());
            values.put("authorization", recoveryEvidence.authorization());
            values.put("effective_exposure", recoveryEvidence.authorization());
            values.put("evidence_authorized", recoveryEvidence.authorized());
            values.put("evidence_reason", recoveryEvidence.reason());
        }
        if (recovery != null) {
            ExposureRecoveryPowerCore.Target target = recovery.target();
            ExposureRecoveryPowerCore.ScalarAllocation allocation = recovery.allocation();
            values.put("recovery_family", recovery.family().name());
            values.put("blocked_power", allocation.budget().blockedPower());
            values.put("target_power", allocation.budget().targetPower());
            values.put("recoverable_power", allocation.budget().recoverablePower());
            values.put("blocked_gain", target.blockedGain());
            values.put("blocked_cutoff", target.blockedCutoff());
            // The pre-recovery gain and cutoff repeat the target's blocked values.
            values.put("pre_recovery_gain", target.blockedGain());
            values.put("pre_recovery_cutoff", target.blockedCutoff());
            values.put("target_gain", target.targetGain());
            values.put("target_cutoff", target.targetCutoff());
            values.put("direct_recovery_power", allocation.directRecoveryPower());
            values.put("final_direct_gain", allocation.directGain());
            values.put("final_direct_cutoff", allocation.directCutoff());
            values.put("gain_floor", recovery.gainFloor());
            values.put("cutoff_floor", recovery.cutoffFloor());
            values.put("terrain_scale", recovery.terrainScale());
            values.put("recovery_authorized", recovery.authorized());
            values.put("allocation_mode", allocation.mode());
            values.put("recovery_reason", recovery.reason());
        }
        this.largeEmitterPropagation = Map.copyOf(values);
    }

    /**
     * Builds the thruster propagation map, but only for metadata of the CREATE_PROPULSION_THRUSTER
     * family. Null metadata or any other family leaves largeEmitterPropagation unchanged;
     * otherwise the new map replaces any train map. Every energy figure is scaled by the square of
     * the amplitude in use.
     */
    public void thrusterPropagation(@Nullable ManagedLongRangeEmitterMetadata metadata,
                                    LargeEmitterAcousticCapabilities capabilities,
                                    @Nullable CreatePropulsionThrusterAudio.RouteAuthority authority,
                                    @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                    @Nullable PropellerObstructedPath.RouteResult routeResult,
                                    @Nullable PropellerExposureRecovery.RecoveryTarget target,
                                    @Nullable PropellerExposureRecovery.RecoveryAllocation allocation,
                                    double energyCap) {
        if (metadata == null || metadata.family() != LongRangeEmitterFamily.CREATE_PROPULSION_THRUSTER) {
            return;
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // Uses the authority's group-scaled amplitude when an authority is present, otherwise the
        // authored presentation amplitude.
        double weakerScalar = authority == null ? metadata.presentationAmplitude()
                : authority.groupScaledAmplitude();
        // Squares the amplitude after clamping it at zero, turning an amplitude into a power
        // scale. For example, 0.5 gives 0.25, and any negative value gives 0.
        double amplitudeScale = Math.max(0.0, weakerScalar)
                * Math.max(0.0, weakerScalar);
        values.put("emitter_key", metadata.key().toString());
        values.put("family", metadata.family().diagnosticName());
        values.put("source_generation", authority == null
                ? this.sourceGeneration : authority.sourceGeneration());
        values.put("portal_transport_capable", capabilities.portalTransportCapable());
        values.put("listener_exposure_capable", capabilities.listenerExposureCapable());
        values.put("exposure_recovery_capable", capabilities.exposureRecoveryCapable());
        values.put("finite_emitter_route_capable", capabilities.finiteEmitterRouteCapable());
        values.put("shared_large_emitter_parity_capable",
                capabilities.sharedLargeEmitterParityCapable());
        // The reflection budget and far terrain parity flags both repeat
        // sharedLargeEmitterParityCapable.
        values.put("reflection_budget_parity_capable",
                capabilities.sharedLargeEmitterParityCapable());
        values.put("far_terrain_parity_capable",
                capabilities.sharedLargeEmitterParityCapable());
        values.put("capability_authority_reason", capabilities.authorityReason());
        values.put("portal_route_eligible", routeResult != null
                && !routeResult.selectedRoutes().isEmpty());
        values.put("portal_candidate_count", routeResult == null ? 0 : routeResult.candidateCount());
        // Only the first selected route is described. With no result or no selected routes, the
        // identity and space read "none" and the position is an empty list.
        var selected = routeResult != null && !routeResult.selectedRoutes().isEmpty()
                ? routeResult.selectedRoutes().getFirst() : null;
        values.put("selected_route_identity", selected == null ? "none" : selected.stableId());
        values.put("selected_anchor_world_position", selected == null ? List.of() : List.of(
                selected.arrivalPosition().x, selected.arrivalPosition().y,
                selected.arrivalPosition().z));
        values.put("selected_anchor_acoustic_space", selected == null
                ? "none" : selected.acousticSpaceId());
        // The reason is "not_evaluated" without a result and "selected" when a route was chosen.
        // Otherwise it is the lowercased eligibility reason and the selection reason joined by a
        // colon.
        values.put("route_rejection_reason",
                routeResult == null ? "not_evaluated"
                        : selected != null ? "selected"
                        : routeResult.eligibilityReason().name().toLowerCase(Locale.ROOT)
                        + ":" + routeResult.selectionReason());
        // A missing or fail-closed listener exposure is reported as 0.0 instead of its smoothed
        // value.
        values.put("listener_exposure", listenerExposure == null || listenerExposure.failClosed()
                ? 0.0 : listenerExposure.smoothed());
        // True only when a result exists and it carries a non-null source authorization that is
        // authorized. The domain entry falls back to "unknown" under the same conditions.
        values.put("source_authorization", routeResult != null
                && routeResult.sourceAuthorization() != null
                && routeResult.sourceAuthorization().authorized());
        values.put("source_authorization_domain", routeResult != null
                && routeResult.sourceAuthorization() != null
                ? routeResult.sourceAuthorization().domain().diagnosticName() : "unknown");
        // Allocation powers are scaled by amplitudeScale, and each is 0.0 without an allocation.
        // For example, a blocked power of 2.0 with amplitude 0.5 is reported as 0.5.
        values.put("blocked_energy", allocation == null
                ? 0.0 : allocation.blockedPower() * amplitudeScale);
        values.put("recoverable_energy", allocation == null
                ? 0.0 : allocation.recoverablePower() * amplitudeScale);
        values.put("direct_allocation", allocation == null
                ? 0.0 : allocation.finalDirectPower() * amplitudeScale);
        values.put("transport_allocation", allocation == null
                ? 0.0 : allocation.portalRecoveryPower() * amplitudeScale);
        values.put("recovery_mode", allocation == null ? "none" : allocation.mode());
        values.put("recovery_reason", target == null ? "not_evaluated" : target.reason());
        // The cap is scaled the same way, so a cap of 4.0 with amplitude 0.5 is reported as 1.0.
        values.put("recovery_energy_cap", energyCap * amplitudeScale);
        values.put("post_smoothing_cap_applied", allocation != null && allocation.capClamped());
        values.put("power_snapshot_used_for_recovery", weakerScalar);
        values.put("authored_presentation_amplitude", metadata.presentationAmplitude());
        values.put("group_scalar", authority == null ? 0.0F : authority.groupScalar());
        values.put("smoothed_range", authority == null ? 0.0 : authority.smoothedRange());
        this.largeEmitterPropagation = Map.copyOf(values);
    }

    /**
     * Copies listener exposure and enclosure figures, and source authorization figures. Each side
     * is written only when its argument is non-null, so one side can be updated without clearing
     * the other.
     */
    public void propellerOpenField(
        @Nullable PropellerOutsideExposure.ExposureResult listener,
        @Nullable PropellerOpenFieldAuthorization.OpenFieldAuthorization source
    ) {
        if (listener != null) {
            this.listenerExposureDirectSuccesses = listener.directSuccesses();
            this.listenerExposureOneReflectionSuccesses = listener.oneReflectionSuccesses();
            this.listenerExposureTwoReflectionSuccesses = listener.twoReflectionSuccesses();
            this.listenerExposureAuthorityFailures = listener.authorityFailures();
            this.listenerExposureLegsCast = listener.totalLegsCast();
            this.listenerExposureRaw = listener.raw();
            this.listenerExposureRequiredClearDistance =
                listener.requiredClearDistance();
            this.listenerExposureMaximumLegDistance =
                listener.maximumLegDistance();
            this.listenerExposureCacheHit = listener.cacheHit();
            this.listenerExposureDomain = listener.domain().diagnosticName();
            this.listenerExposureReason = listener.reason();
            this.listenerExposureElapsedNanos = listener.elapsedNanos();
            PropellerOutsideExposure.EnclosureEvidence enclosure = listener.enclosure();
            this.listenerEnclosureAuthoritative = enclosure.authoritative();
            this.listenerEnclosureReason = enclosure.reason();
            this.listenerEnclosureOverheadRays = enclosure.overheadRays();
            this.listenerEnclosureAuthoritativeOverheadRays =
                enclosure.authoritativeOverheadRays();
            this.listenerEnclosureNearOverheadHits = enclosure.nearOverheadHits();
            this.listenerEnclosureOverheadCoverage = enclosure.overheadCoverage();
            this.listenerEnclosureHorizontalRays = enclosure.horizontalRays();
            this.listenerEnclosureAuthoritativeHorizontalRays =
                enclosure.authoritativeHorizontalRays();
            this.listenerEnclosureNearHorizontalHits = enclosure.nearHorizontalHits();
            this.listenerEnclosureHorizontalCoverage = enclosure.horizontalCoverage();
            this.listenerEnclosureOpposedPairs = enclosure.opposedPairs();
            this.listenerEnclosureAuthoritativeOpposedPairs =
                enclosure.authoritativeOpposedPairs();
            this.listenerEnclosureBlockedOpposedPairs = enclosure.blockedOpposedPairs();
            this.listenerEnclosureOpposedCoverage = enclosure.opposedCoverage();
            this.listenerEnclosureRadius = enclosure.localRadius();
            this.listenerEnclosureRawConfidence = enclosure.rawConfidence();
            this.listenerEnclosureSmoothedConfidence = enclosure.smoothedConfidence();
            this.listenerEnclosureAuthorized = enclosure.authorized();
            this.listenerEnclosureEnterConfirmations = enclosure.enterConfirmations();
            this.listenerEnclosureExitConfirmations = enclosure.exitConfirmations();
            // Continuity diagnostics are read from a static accessor on PropellerOutsideExposure
            // rather than from the listener result, and only when a listener result was passed.
            this.enclosureContinuityDiagnostics =
                PropellerOutsideExposure.continuityDiagnostics();
        }
        // The source observation snapshot is stored as given, alongside the scalar authorization
        // figures.
        if (source != null) {
            this.sourceAuthorizationGroupId = source.groupId();
            this.sourceAuthorizationOriginsAvailable = source.originsAvailable();
            this.sourceAuthorizationOriginsSelected = source.originsSelected();
            this.sourceAuthorizationLogicalRays = source.logicalRaysTested();
            this.sourceAuthorizationLegsCast = source.legsCast();
            this.sourceAuthorizationSuccessfulDepth = source.successfulDepth();
            this.sourceAuthorizationClearDistance = source.successfulClearDistance();
            this.sourceAuthorizationAuthorityFailures = source.authorityFailures();
            this.sourceAuthorizationDomain = source.domain().diagnosticName();
            this.sourceAuthorizationCacheHit = source.cacheHit();
            this.sourceAuthorizationDebounceFailures = source.debounceFailures();
            this.sourceAuthorizationReason = source.reason();
            this.sourceAuthorizationElapsedNanos = source.elapsedNanos();
            this.sourceObservation = source.observation();
        }
    }

    /**
     * Stores the three transport scalars. downstreamCommonScalar is also written by multipathPlan,
     * so whichever of the two runs last decides the snapshot value.
     */
    public void multipathTransportScalars(
        double sourceFamilyScalar,
        double physicalDistanceScalar,
        double downstreamCommonScalar
    ) {
        this.multipathSourceFamilyScalar = sourceFamilyScalar;
        this.multipathPhysicalDistanceScalar = physicalDistanceScalar;
        this.multipathDownstreamCommonScalar = downstreamCommonScalar;
    }

    /**
     * Returns null when the stable id has no candidate in the map.
     */
    @Nullable
    private static MultipathRouteSearch.Candidate candidate(
        Map<String, MultipathRouteSearch.Candidate> values, String stableId
    ) {
        return values.get(stableId);
    }

    /**
     * Records the environment actually applied and sets the outcome from applySucceeded,
     * overwriting the direct gain and cutoff stored by direct(). The proxy position may be null
     * and is converted through vec, as other nullable vectors in this file are.
     */
    public void finalEnvironment(
        @Nullable Vec3 proxyPosition,
        float directCutoff,
        float directGain,
        float sendGain0,
        float sendGain1,
        float sendGain2,
        float sendGain3,
        float sendCutoff0,
        float sendCutoff1,
        float sendCutoff2,
        float sendCutoff3,
        float airAbsorption,
        float farFieldGainMultiplier,
        float farFieldCutoffMultiplier,
        float distantTerrainGainMultiplier,
        float distantTerrainCutoffMultiplier,
        double distantTerrainStrength,
        boolean applySucceeded
    ) {
        this.finalSourcePosition = SpraFlightRecorderHooks.vec(proxyPosition);
        this.directCutoff = directCutoff;
        this.directGain = directGain;
        // Sends are packed as four-element arrays in index order 0 to 3.
        this.sendGains = new float[]{sendGain0, sendGain1, sendGain2, sendGain3};
        this.sendCutoffs =
            new float[]{sendCutoff0, sendCutoff1, sendCutoff2, sendCutoff3};
        this.airAbsorption = airAbsorption;
        this.farFieldGainMultiplier = farFieldGainMultiplier;
        this.farFieldCutoffMultiplier = farFieldCutoffMultiplier;
        this.distantTerrainGainMultiplier = distantTerrainGainMultiplier;
        this.distantTerrainCutoffMultiplier = distantTerrainCutoffMultiplier;
        this.distantTerrainStrength = distantTerrainStrength;
        this.environmentApplySucceeded = applySucceeded;
        // This is the normal path's outcome. A later skipped, fallback or failed call still
        // replaces it.
        this.outcome = applySucceeded ? "applied" : "apply_failed";
        this.stage("environment_applied");
    }

    /** Records the source position intended for the proxy. */
    public void intendedProxyPosition(@Nullable Vec3 position) {
        this.intendedProxyPosition = SpraFlightRecorderHooks.vec(position);
    }

    /** Records the submitted primary position and whether the write succeeded. */
    public void primaryOpenAlPosition(@Nullable Vec3 submittedPosition,
                                      boolean mixinSubmissionSucceeded) {
        // Attempted is set even when the write fails, so attempted true with succeeded false tells
        // a failed write apart from no write at all.
        this.primaryPositionWriteAttempted = true;
        this.primarySubmittedPosition = SpraFlightRecorderHooks.vec(submittedPosition);
        this.primaryPositionWriteSucceeded = mixinSubmissionSucceeded;
    }

    /** Records the native read-back position and its status. */
    public void primaryNativeOpenAlPosition(@Nullable Vec3 readPosition, @Nullable String readStatus) {
        this.primaryNativePosition = SpraFlightRecorderHooks.vec(readPosition);
        this.primaryNativePositionStatus = SpraFlightRecorderHooks.bounded(readStatus, 128);
    }

    /** Records the requested and applied primary direct environment. */
    public void primaryEnvironmentSubmission(
            EnvironmentValues submittedEnvironment,
            EnvironmentValues actualEnvironment,
            boolean mixinSubmissionSucceeded,
            @Nullable String lastFailureCode) {
        this.primaryEnvironmentSubmission = new EnvironmentSubmission(
                submittedEnvironment, actualEnvironment, mixinSubmissionSucceeded,
                SpraFlightRecorderHooks.bounded(lastFailureCode, 128));
    }

    /** Records the gain and pitch read back from the primary source. */
    public void primaryOpenAlSourceControls(@Nullable Float gain, @Nullable Float pitch,
                                            String statusCode) {
        this.primarySourceGainReadback = gain;
        this.primarySourcePitchReadback = pitch;
        this.primarySourceControlReadStatus = statusCode;
    }

    /**
     * Marks the evaluation skipped, with a reason bounded to 128 and a trace bounded to 512. It
     * also records whether the environment was left untouched or reset.
     */
    public void skipped(
        String reason,
        String trace,
        boolean environmentUntouched,
        boolean environmentReset
    ) {
        this.outcome = "skipped";
        this.decisionReason = SpraFlightRecorderHooks.bounded(reason, 128);
        this.traceReason = SpraFlightRecorderHooks.bounded(trace, 512);
        this.environmentUntouched = environmentUntouched;
        this.environmentReset = environmentReset;
        this.stage("skipped");
    }

    /**
     * Records the fallback kind and result and sets the outcome to fallback_applied or
     * fallback_failed. It does not advance the stage.
     */
    public void fallback(String kind, boolean applied, boolean failed) {
        this.fallbackKind = SpraFlightRecorderHooks.bounded(kind, 128);
        this.fallbackApplied = applied;
        this.fallbackFailed = failed;
        // An unapplied fallback means the environment was not changed.
        this.environmentUntouched = !applied;
        this.outcome = applied ? "fallback_applied" : "fallback_failed";
    }

    public void noTouch(String reason, String trace) {
        // Shorthand for a skip that leaves the environment untouched and not reset.
        this.skipped(reason, trace, true, false);
    }

    /**
     * Records the failure with the exception's class and message; the message may be null.
     * lastCompletedStage is overwritten, so the stage reached before the failure is not kept.
     */
    public void failed(Throwable throwable) {
        this.outcome = "failed";
        this.lastCompletedStage = "failed";
        this.exceptionClass = SpraFlightRecorderHooks.bounded(
            throwable.getClass().getName(), 256);
        this.exceptionMessage = SpraFlightRecorderHooks.bounded(throwable.getMessage(), 1024);
    }

    public void processElapsed(long elapsedNanos) {
        // A negative duration is stored as 0; evaluationElapsed below does the same.
        this.processElapsedNanos = Math.max(0L, elapsedNanos);
    }

    public void evaluationElapsed(long elapsedNanos) {
        this.evaluationElapsedNanos = Math.max(0L, elapsedNanos);
    }

    /**
     * A null kind is stored as OTHER. The context applies to every ray recorded until it is
     * changed or cleared.
     */
    public void setRayContext(@Nullable SpraFlightRecorderRayEvidence.RayKind kind, int bounceIndex) {
        this.rayKind = kind == null ? SpraFlightRecorderRayEvidence.RayKind.OTHER : kind;
        this.bounceIndex = bounceIndex;
    }

    /**
     * Restores the defaults, so rays recorded afterwards are not stamped with an earlier kind or
     * bounce.
     */
    public void clearRayContext() {
        this.rayKind = SpraFlightRecorderRayEvidence.RayKind.OTHER;
        this.bounceIndex = -1;
    }

    /**
     * Counts every ray, then keeps a full sample only if the mode allows it and the retained list
     * has room.
     */
    public void recordRay(
        SpraFlightRecorderRayEvidence.Backend backend,
        String acousticSpaceId,
        Vec3 start,
        Vec3 requestedEnd,
        Vec3 actualEnd,
        boolean hit,
        @Nullable Vec3 normal
    ) {
        this.raysAttempted++;
        // SABLE rays count under sable; rays from any other backend count under root.
        if (backend == SpraFlightRecorderRayEvidence.Backend.SABLE) {
            if (hit) this.sableHits++;
            else this.sableMisses++;
        } else if (hit) {
            this.rootHits++;
        } else {
            this.rootMisses++;
        }
        // Same limit as in the constructor: HIGH mode caps retention at 32.
        int retentionLimit = this.state.mode() == SpraFlightRecorderMode.HIGH
            ? Math.min(this.state.rayLimit(), 32) : this.state.rayLimit();
        // In HIGH mode, rays cast while the context is MULTIPATH_CANDIDATE are kept even when the
        // mode does not capture ray evidence. All other rays need capturesRayEvidence.
        boolean retainForMultipathDiagnostics = this.state.mode() == SpraFlightRecorderMode.HIGH
            && this.rayKind == SpraFlightRecorderRayEvidence.RayKind.MULTIPATH_CANDIDATE;
        if (!this.state.mode().capturesRayEvidence() && !retainForMultipathDiagnostics) {
            return;
        }
        // Once the limit is reached, later rays are only counted. finish reports the difference as
        // omitted.
        if (this.rays.size() >= retentionLimit) {
            return;
        }
        SpraFlightRecorderRayEvidence.Vec3Value from = SpraFlightRecorderHooks.vec(start);
        SpraFlightRecorderRayEvidence.Vec3Value requested =
            SpraFlightRecorderHooks.vec(requestedEnd);
        SpraFlightRecorderRayEvidence.Vec3Value actual = SpraFlightRecorderHooks.vec(actualEnd);
        // If any endpoint fails to convert, the ray is counted but not kept.
        if (from == null || requested == null || actual == null) {
            return;
        }
        // Stores the distance from start to the actual end, not the requested end. For a ray
        // requested 10 blocks long that stopped 3 blocks out, this is 3.
        this.rays.add(new SpraFlightRecorderRayEvidence(
            this.rayKind,
            backend,
            SpraFlightRecorderHooks.bounded(acousticSpaceId, 256),
            from,
            requested,
            actual,
            hit,
            this.bounceIndex,
            start.distanceTo(actualEnd),
            SpraFlightRecorderHooks.vec(normal),
            null
        ));
    }

    /**
     * A plain counter; the number appears in the snapshot as candidateTests.
     */
    public void recordCandidateTest() {
        this.candidateTests++;
    }

    /**
     * Adds one segment's traversal counts. Center and disk segments are counted apart, and a
     * non-authoritative trace also counts as unavailable.
     */
    public void directSegment(
        OcclusionSegmentTrace trace, boolean center
    ) {
        if (center) this.directCenters++; else this.directDisks++;
        this.directRoots += trace.rootTraversals();
        this.directSables += trace.sableTraversals();
        this.directCreates += trace.createTraversals();
        this.directCandidates += trace.candidateVisits();
        this.directOrderedHits += trace.hits().size();
        this.directShapeClips += trace.retainedShapeClips();
        if (!trace.authoritative()) this.directUnavailable++;
        this.updateDirectWork();
    }

    public void directFallback() {
        // The pre-increment stores the new total, so the first fallback records 1.
        this.reflectionDiagnostics.put("propeller_direct_legacy_fallbacks", ++this.directFallbacks);
    }

    /**
     * Adds integrated hits and republishes the work map.
     */
    public void directIntegrated(int hits) {
        this.directIntegratedHits += hits;
        this.updateDirectWork();
    }

    /**
     * Republishes all ten direct work counters as a new immutable map under propeller_direct_work,
     * replacing the previous entry. Map.of has overloads for at most ten pairs, so an eleventh
     * counter would need Map.ofEntries.
     */
    private void updateDirectWork() {
        this.reflectionDiagnostics.put("propeller_direct_work", Map.of(
            "center_segments", this.directCenters,
            "disk_segments", this.directDisks,
            "root_traversals", this.directRoots,
            "sable_traversals", this.directSables,
            "create_traversals", this.directCreates,
            "candidate_visits", this.directCandidates,
            "ordered_hits", this.directOrderedHits,
            "retained_shape_clips", this.directShapeClips,
            "integrated_hits", this.directIntegratedHits,
            "unavailable_segments", this.directUnavailable
        ));
    }

    public void reflectionDiagnostic(String key, Object value) {
        // EffectiveQualityPolicy values are converted by SpraQualityPolicyEvidence.map; anything
        // else is stored as given. A repeated key replaces the earlier value.
        this.reflectionDiagnostics.put(key, value instanceof EffectiveQualityPolicy policy
            ? SpraQualityPolicyEvidence.map(policy) : value);
    }

    /**
     * Buckets the first hit of a reflection ray by launch kind and distance, and keeps up to eight
     * detailed samples.
     */
    public void reflectionFirstHit(
        boolean supportedOrigin, AcousticScene scene, Vec3 origin,
        AcousticRayHit hit
    ) {
        boolean hitBlock = hit.localHit().getType() == HitResult.Type.BLOCK;
        double distance = origin.distanceTo(hit.worldLocation());
        String origins = supportedOrigin ? "supported" : "point";
        // Non-block hits go to escape. Block hits go to under_1, under_4 or under_16, whichever
        // bound the distance is first below, and otherwise to far_hit. For example, a supported
        // origin hitting a block 2.5 away counts under "supported:under_4", and a distance of
        // exactly 4.0 goes to under_16.
        String bucket = !hitBlock ? "escape"
            : distance < 1.0 ? "under_1"
                : distance < 4.0 ? "under_4"
                    : distance < 16.0 ? "under_16" : "far_hit";
        this.firstHitHistogram.merge(origins + ":" + bucket, 1, Integer::sum);
        if (this.firstHitSamples.size() < 8) {
            LinkedHashMap<String, Object> sample = new LinkedHashMap<>();
            sample.put("origin_kind", origins);
            sample.put("launch", List.of(origin.x, origin.y, origin.z));
            sample.put("launch_space", scene.blockAt(origin).space().acousticId());
            sample.put("hit_distance", distance);
            sample.put("blocked", hitBlock);
            sample.put("authoritative", hit.authoritative());
            // Hit space, block position and block registry id are added only for block hits.
            if (hitBlock) {
                sample.put("hit_space", hit.space().acousticId());
                sample.put("hit_block", hit.blockPos().toShortString());
                sample.put("block_id",
                    BuiltInRegistries.BLOCK
                        .getKey(hit.blockRef().blockState().getBlock()).toString());
            }
            // Each sample is stored as an immutable copy.
            this.firstHitSamples.add(Map.copyOf(sample));
        }
    }

    /**
     * Adds to the cast totals, so repeated calls accumulate.
     */
    public void reflectionPhysicalCasts(int primary, int bounce, int connections) {
        this.reflectionPrimaryCasts += primary;
        this.reflectionBounceCasts += bounce;
        this.reflectionConnectionCasts += connections;
    }

    /**
     * An explicit decision wins over the fallback in reflectionConsumption, but only if this runs
     * before that method.
     */
    public void reflectionDecision(String decision) {
        this.reflectionFieldDecision = decision;
    }

    /**
     * Stores the number of shared-airspace returns and the early reflection's position and tick,
     * then resolves the field decision if reflectionDecision never set one.
     */
    public void reflectionConsumption(
        int sharedAirspaces,
        @Nullable EarlyReflection early,
        String cadenceDecision
    ) {
        this.reflectionSharedReturns = sharedAirspaces;
        if (early != null) {
            this.reflectionIndirectPosition = early.position();
            this.reflectionMeasuredTick = early.measuredTick();
        }
        // With no explicit decision, any primary cast gives "fresh_trace", and otherwise the
        // cadence decision is used. reflectionPhysicalCasts must run before this call for its
        // casts to count here.
        if ("not_evaluated".equals(this.reflectionFieldDecision)) {
            this.reflectionFieldDecision = this.reflectionPrimaryCasts > 0
                ? "fresh_trace" : cadenceDecision;
        }
    }

    /**
     * A plain counter, reported as sableFailures.
     */
    public void recordSableFailure() {
        this.sableFailures++;
    }

    void finish() {
        // A second call returns at once, so the event is offered only once.
        if (this.finished) {
            return;
        }
        this.finished = true;
        int capturedRays = this.rays.size();
        // One sequence for the evaluation, plus one more when any ray was kept: no rays reserves
        // 1, and five rays reserve 2. The value returned by reserve becomes the evaluation id.
        int requiredSequences = 1 + (capturedRays > 0 ? 1 : 0);
        long evaluationId = this.state.sequenceAllocator().reserve(requiredSequences);
        // Arguments are positional and must follow the Snapshot component order exactly; swapping
        // two values of the same type would still compile. raysOmitted is attempted minus
        // captured, floored at 0, so 40 attempted with 32 kept gives 8.
        Snapshot snapshot = new Snapshot(
            evaluationId,
            this.sourceId,
            this.sourceGeneration,
            this.soundId,
            this.category,
            this.soundInstanceClass,
            this.relative,
            this.noAttenuation,
            this.streaming,
            this.startEvent,
            this.tickable,
            this.wrapperSoundInstanceClass,
            this.effectiveSoundInstanceClass,
            this.positionalTickable,
            this.underlyingTickable,
            this.underlyingLooping,
            this.semanticResolution,
            this.continuityReason,
            this.auxOnly,
            this.originalSourcePosition,
            this.finalSourcePosition,
            this.listenerPosition,
            this.distanceBlocks,
            this.outcome,
            this.decisionReason,
            this.traceReason,
            this.lastCompletedStage,
            this.sceneType,
            this.sceneSublevelAware,
            this.sceneProviderFallback,
            this.sceneFallbackReason,
            this.sourceUnderwater,
            this.listenerUnderwater,
            this.rawDirectOcclusion,
            this.effectiveDirectOcclusion,
            this.absorptionCoefficient,
            this.directGain,
            this.directCutoff,
            copy(this.sendGains),
            copy(this.sendCutoffs),
            this.airAbsorption,
            this.reflectionBudgetReason,
            this.configuredRays,
            this.effectiveRays,
            this.configuredBounces,
            this.effectiveBounces,
            this.reverbSkipped,
            this.reflectionPathSummary(),
            this.propellerEligible,
            this.propellerRadius,
            this.propellerLargeEmitter,
            this.propellerSamples,
            this.propellerOpenSamples,
            this.propellerSolidSamples,
            this.propellerEffectiveOcclusion,
            this.propellerNearFieldApplied,
            this.outsideExposure,
            this.effectiveShelter,
            this.listenerEnclosureAuthoritative,
            this.listenerEnclosureReason,
            this.listenerEnclosureOverheadRays,
            this.listenerEnclosureAuthoritativeOverheadRays,
            this.listenerEnclosureNearOverheadHits,
            this.listenerEnclosureOverheadCoverage,
            this.listenerEnclosureHorizontalRays,
            this.listenerEnclosureAuthoritativeHorizontalRays,
            this.listenerEnclosureNearHorizontalHits,
            this.listenerEnclosureHorizontalCoverage,
            this.listenerEnclosureOpposedPairs,
            this.listenerEnclosureAuthoritativeOpposedPairs,
            this.listenerEnclosureBlockedOpposedPairs,
            this.listenerEnclosureOpposedCoverage,
            this.listenerEnclosureRadius,
            this.listenerEnclosureRawConfidence,
            this.listenerEnclosureSmoothedConfidence,
            this.listenerEnclosureAuthorized,
            this.listenerEnclosureEnterConfirmations,
            this.listenerEnclosureExitConfirmations,
            this.listenerExposureDirectSuccesses,
            this.listenerExposureOneReflectionSuccesses,
            this.listenerExposureTwoReflectionSuccesses,
            this.listenerExposureAuthorityFailures,
            this.listenerExposureLegsCast,
            this.listenerExposureRaw,
            this.listenerExposureRequiredClearDistance,
            this.listenerExposureMaximumLegDistance,
            this.listenerExposureCacheHit,
            this.listenerExposureDomain,
            this.listenerExposureReason,
            this.listenerExposureElapsedNanos,
            this.sourceAuthorizationGroupId,
            this.sourceAuthorizationOriginsAvailable,
            this.sourceAuthorizationOriginsSelected,
            this.sourceAuthorizationLogicalRays,
            this.sourceAuthorizationLegsCast,
            this.sourceAuthorizationSuccessfulDepth,
            this.sourceAuthorizationClearDistance,
            this.sourceAuthorizationAuthorityFailures,
            this.sourceAuthorizationDomain,
            this.sourceAuthorizationCacheHit,
            this.sourceAuthorizationDebounceFailures,
            this.sourceAuthorizationReason,
            this.sourceAuthorizationElapsedNanos,
            this.sourceObservation,
            this.thinShellSampledRays,
            this.thinShellBlockVoxelsCrossed,
            this.thinShellMaterialRegionsCrossed,
            this.thinShellBoundaryEntries,
            this.thinShellBoundaryExits,
            this.thinShellEffectiveThickness,
            this.thinShellAttenuationBeforeCorrection,
            this.thinShellAttenuationAfterCorrection,
            this.thinShellMaterials,
            this.propellerRouteClass,
            this.propellerBestRouteTransmission,
            this.propellerSelectedRouteTransmission,
            this.propellerApertureProbeCount,
            this.propellerReachableApertureCount,
            this.propellerEvaluatedRouteCount,
            this.propellerSelectedAperture,
            this.propellerObstructionBlocks,
            this.propellerSourceOutside,
            this.propellerListenerOutside,
            this.propellerSourceOpenSky,
            this.propellerListenerOpenSky,
            this.propellerSourceHorizontalReach,
            this.propellerListenerHorizontalReach,
            this.multipathEligibilityReason,
            this.multipathSelectionReason,
            this.multipathGroupId,
            this.multipathSearchOutcome,
            this.multipathRouteCacheReused,
            this.multipathGeometryCacheHit,
            this.multipathCrossGroupSnapshotReuse,
            this.multipathScenePoseVersion,
            this.multipathSceneTopologyVersion,
            this.multipathRelativePoseSignature,
            this.multipathRelativePoseRevalidated,
            this.multipathCacheInvalidationReason,
            this.multipathPhysicalInventory,
            this.multipathVisitedNodes,
            this.multipathBoundarySeeds,
            this.multipathRankedCandidates,
            this.multipathTestedCandidates,
            this.multipathCandidateCount,
            this.multipathClusterCount,
            this.multipathSearchNanos,
            this.multipathListenerGeometryNanos,
            this.multipathDynamicQualificationNanos,
            this.multipathStructural,
            this.multipathNodeBudgetExhausted,
            this.multipathCandidateBudgetExhausted,
            this.multipathPathStateBudgetExhausted,
            this.multipathRejectedTopology,
            this.multipathRejectedUnboundedPortal,
            this.multipathRejectedVisibility,
            this.multipathRejectedOwnership,
            this.multipathRejectedEdgeAuthorization,
            this.multipathRejectedEdgeOutdoorEvidence,
            this.multipathRejectedEdgeMissingBlocker,
            this.multipathRejectedBlockerValidation,
            this.multipathRejectedSelection,
            this.multipathRejectedPortalRelevanceUnrelated,
            this.multipathRejectedPortalRelevanceListenerOpen,
            this.multipathRejectedPortalRelevanceEnclosureUnknown,
            this.multipathListenerIngressCollapsed,
            this.multipathParticipatingSpaces,
            this.multipathPoseSensitive,
            this.multipathTopologyCacheHits,
            this.multipathTopologyCacheMisses,
            this.multipathPortalDiagnostics,
            this.multipathDirectBlockers,
            this.multipathRoutes,
            this.multipathRouteProbation,
            this.multipathEnergyCap,
            this.multipathDirectEnergy,
            this.multipathAuxiliaryEnergy,
            this.multipathCombinedEnergy,
            this.recoveryMode,
            this.recoveryBlockedGain,
            this.recoveryBlockedCutoff,
            this.recoveryTargetGain,
            this.recoveryTargetCutoff,
            this.recoveryEffectiveExposure,
            this.recoveryBlockedPower,
            this.recoveryTargetPower,
            this.recoveryRecoverablePower,
            this.recoveryDirectPower,
            this.recoveryPortalPower,
            this.recoveryRoutePowerFromRecovery,
            this.recoveryRoutePowerTransferredFromBlocked,
            this.recoveryTransportOwned,
            this.recoveryFinalDirectPower,
            this.recoveryFinalCombinedPower,
            this.recoveryCapClamped,
            this.recoveryInvariantPassed,
            this.recoveryRoutePowers,
            this.perceptualOwnership,
            this.perceptualMonitor,
            this.multipathCommonBaseline,
            this.multipathSourceFamilyScalar,
            this.multipathPhysicalDistanceScalar,
            this.multipathDownstreamCommonScalar,
            this.multipathStructuralDirectInput,
            this.multipathDirectOwnedInput,
            this.multipathDirectRenderGain,
            this.multipathPortalOwnedFraction,
            this.multipathTransferredDirectFraction,
            this.farFieldGainMultiplier,
            this.farFieldCutoffMultiplier,
            this.distantTerrainGainMultiplier,
            this.distantTerrainCutoffMultiplier,
            this.distantTerrainStrength,
            this.environmentApplySucceeded,
            this.environmentUntouched,
            this.environmentReset,
            this.fallbackKind,
            this.fallbackApplied,
            this.fallbackFailed,
            this.processElapsedNanos,
            this.evaluationElapsedNanos,
            this.raysAttempted,
            capturedRays,
            Math.max(0, this.raysAttempted - capturedRays),
            this.rootHits,
            this.rootMisses,
            this.sableHits,
            this.sableMisses,
            this.sableFailures,
            this.candidateTests,
            this.exceptionClass,
            this.exceptionMessage,
            this.propellerGroupControlEpoch,
            this.largeEmitterPropagation,
            this.listenerFrame,
            this.intendedProxyPosition,
            this.primarySubmittedPosition,
            this.primaryPositionWriteAttempted,
            this.primaryPositionWriteSucceeded,
            this.primaryNativePosition,
            this.primaryNativePositionStatus,
            this.primaryEnvironmentSubmission,
            this.enclosureContinuityDiagnostics,
            this.primarySourceGainReadback,
            this.primarySourcePitchReadback,
            this.primarySourceControlReadStatus,
            this.receiverVoicing
        );
        // The event carries the capture-time timestamps and thread name, the state's epoch and
        // mode, the snapshot and the rays list.
        SpraFlightRecorderHooks.offer(
            this.state,
            new SpraFlightRecorderEvent.AcousticEvaluation(
                this.state.epoch(),
                evaluationId,
                this.wallTimeMillis,
                this.nanoTime,
                this.gameTick,
                this.state.mode(),
                this.threadName,
                snapshot,
                this.rays
            )
        );
    }

    @Nullable
    private static float[] copy(@Nullable float[] values) {
        // Returns a clone, or null when given null.
        return values == null ? null : values.clone();
    }

    /**
     * Direct and send parameters. The compact constructor and the send accessors both clone, so
     * neither the caller's arrays nor the record's stored arrays can be changed from outside.
     */
    public record EnvironmentValues(float directGain, float directCutoff, float airAbsorption,
                                    @Nullable float[] sendGains, @Nullable float[] sendCutoffs) {
        public EnvironmentValues {
            sendGains = copy(sendGains);
            sendCutoffs = copy(sendCutoffs);
        }

        @Override
        public float[] sendGains() {
            return copy(this.sendGains);
        }

        @Override
        public float[] sendCutoffs() {
            return copy(this.sendCutoffs);
        }
    }

    /**
     * Pairs the requested and applied environments with the submission result and a failure code.
     */
    public record EnvironmentSubmission(EnvironmentValues requested,
                                        EnvironmentValues applied,
                                        boolean succeeded,
                                        @Nullable String reason) {}

    /**
     * Packages the reflection aggregates. The summary constructor clones the lane arrays and
     * copies the maps and the sample list.
     */
    private ReflectionPathSummary reflectionPathSummary() {
        return new ReflectionPathSummary(this.reflectionPathCount,
            this.escapedReflectionPathCount, this.containedReflectionPathCount,
            this.rawReflectionEnergy, this.weightedReflectionEnergy,
            this.rootReflectionEnergy, this.sableReflectionEnergy,
            this.otherReflectionEnergy, this.escapedReflectionEnergy,
            this.containedReflectionEnergy, this.reflectionLaneEnergy,
            this.rootReflectionLaneEnergy, this.sableReflectionLaneEnergy,
            this.otherReflectionLaneEnergy, this.escapedReflectionLaneEnergy,
            this.containedReflectionLaneEnergy,
            statistics(this.reflectionDirectDistances),
            statistics(this.reflectionInitialHitDistances),
            statistics(this.reflectionTotalDistances),
            statistics(this.reflectionExcessDistances),
            statistics(this.reflectionWeights),
            this.reflectionBounceCountHistogram,
            this.reflectionBounceEnergyHistogram,
            this.reflectionSuppressionReasonCounts, this.reflectionPathSamples,
            new ReflectionComputation(this.reflectionPrimaryCasts,
                this.reflectionBounceCasts, this.reflectionConnectionCasts,
                this.reflectionSharedReturns, this.reflectionFieldDecision,
                this.reflectionIndirectPosition, this.reflectionMeasuredTick,
                this.reflectionDiagnostics()));
    }

    /**
     * Copies the free-form diagnostics and adds the first-hit histogram and samples under fixed
     * keys, replacing any entries with those keys set through reflectionDiagnostic. The returned
     * map has no defined iteration order.
     */
    private Map<String, Object> reflectionDiagnostics() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>(this.reflectionDiagnostics);
        values.put("first_hit_histogram", Map.copyOf(this.firstHitHistogram));
        values.put("first_hit_samples", List.copyOf(this.firstHitSamples));
        return Map.copyOf(values);
    }

    /**
     * Returns the count, median and maximum of the finite values. An empty list gives a count of 0
     * with a null median and maximum.
     */
    private static PathStatistics statistics(List<Double> values) {
        if (values.isEmpty()) {
            return new PathStatistics(0, null, null);
        }
        List<Double> sorted = values.stream().sorted().toList();
        int center = sorted.size() / 2;
        // Even sizes average the two middle values; odd sizes take the middle one. For example,
        // [3, 1, 2, 4] sorts to [1, 2, 3, 4], center 2, median (2 + 3) / 2 = 2.5 and maximum 4,
        // while [5, 1, 3] gives a median of 3.
        double median = sorted.size() % 2 == 0
            ? (sorted.get(center - 1) + sorted.get(center)) * 0.5
            : sorted.get(center);
        return new PathStatistics(sorted.size(), median, sorted.get(sorted.size() - 1));
    }

    /**
     * Immutable record of every captured field, built once by finish.
     */
    public record Snapshot(
        long evaluationId,
        int sourceId,
        long sourceGeneration,
        @Nullable String soundId,
        @Nullable String category,
        @Nullable String soundInstanceClass,
        boolean relative,
        boolean noAttenuation,
        boolean streaming,
        boolean startEvent,
        boolean tickable,
        @Nullable String wrapperSoundInstanceClass,
        @Nullable String effectiveSoundInstanceClass,
        boolean positionalTickable,
        boolean underlyingTickable,
        boolean underlyingLooping,
        String semanticResolution,
        String continuityReason,
        boolean auxOnly,
        SpraFlightRecorderRayEvidence.Vec3Value originalSourcePosition,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value finalSourcePosition,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value listenerPosition,
        @Nullable Double distanceBlocks,
        String outcome,
        @Nullable String decisionReason,
        @Nullable String traceReason,
        String lastCompletedStage,
        @Nullable String sceneType,
        boolean sceneSublevelAware,
        boolean sceneProviderFallback,
        @Nullable String sceneFallbackReason,
        @Nullable Boolean sourceUnderwater,
        @Nullable Boolean listenerUnderwater,
        @Nullable Double rawDirectOcclusion,
        @Nullable Double effectiveDirectOcclusion,
        @Nullable Float absorptionCoefficient,
        @Nullable Float directGain,
        @Nullable Float directCutoff,
        @Nullable float[] sendGains,
        @Nullable float[] sendCutoffs,
        @Nullable Float airAbsorption,
        @Nullable String reflectionBudgetReason,
        @Nullable Integer configuredRays,
        @Nullable Integer effectiveRays,
        @Nullable Integer configuredBounces,
        @Nullable Integer effectiveBounces,
        @Nullable Boolean reverbSkipped,
        ReflectionPathSummary reflectionPaths,
        @Nullable Boolean propellerEligible,
        @Nullable Double propellerRadius,
        @Nullable Boolean propellerLargeEmitter,
        @Nullable Integer propellerSamples,
        @Nullable Integer propellerOpenSamples,
        @Nullable Integer propellerSolidSamples,
        @Nullable Double propellerEffectiveOcclusion,
        @Nullable Boolean propellerNearFieldApplied,
        @Nullable Double outsideExposure,
        @Nullable Double effectiveShelter,
        @Nullable Boolean listenerEnclosureAuthoritative,
        @Nullable String listenerEnclosureReason,
        @Nullable Integer listenerEnclosureOverheadRays,
        @Nullable Integer listenerEnclosureAuthoritativeOverheadRays,
        @Nullable Integer listenerEnclosureNearOverheadHits,
        @Nullable Double listenerEnclosureOverheadCoverage,
        @Nullable Integer listenerEnclosureHorizontalRays,
        @Nullable Integer listenerEnclosureAuthoritativeHorizontalRays,
        @Nullable Integer listenerEnclosureNearHorizontalHits,
        @Nullable Double listenerEnclosureHorizontalCoverage,
        @Nullable Integer listenerEnclosureOpposedPairs,
        @Nullable Integer listenerEnclosureAuthoritativeOpposedPairs,
        @Nullable Integer listenerEnclosureBlockedOpposedPairs,
        @Nullable Double listenerEnclosureOpposedCoverage,
        @Nullable Double listenerEnclosureRadius,
        @Nullable Double listenerEnclosureRawConfidence,
        @Nullable Double listenerEnclosureSmoothedConfidence,
        @Nullable Boolean listenerEnclosureAuthorized,
        @Nullable Integer listenerEnclosureEnterConfirmations,
        @Nullable Integer listenerEnclosureExitConfirmations,
        @Nullable Integer listenerExposureDirectSuccesses,
        @Nullable Integer listenerExposureOneReflectionSuccesses,
        @Nullable Integer listenerExposureTwoReflectionSuccesses,
        @Nullable Integer listenerExposureAuthorityFailures,
        @Nullable Integer listenerExposureLegsCast,
        @Nullable Double listenerExposureRaw,
        @Nullable Double listenerExposureRequiredClearDistance,
        @Nullable Double listenerExposureMaximumLegDistance,
        @Nullable Boolean listenerExposureCacheHit,
        @Nullable String listenerExposureDomain,
        @Nullable String listenerExposureReason,
        @Nullable Long listenerExposureElapsedNanos,
        @Nullable String sourceAuthorizationGroupId,
        @Nullable Integer sourceAuthorizationOriginsAvailable,
        @Nullable Integer sourceAuthorizationOriginsSelected,
        @Nullable Integer sourceAuthorizationLogicalRays,
        @Nullable Integer sourceAuthorizationLegsCast,
        @Nullable Integer sourceAuthorizationSuccessfulDepth,
        @Nullable Double sourceAuthorizationClearDistance,
        @Nullable Integer sourceAuthorizationAuthorityFailures,
        @Nullable String sourceAuthorizationDomain,
        @Nullable Boolean sourceAuthorizationCacheHit,
        @Nullable Integer sourceAuthorizationDebounceFailures,
        @Nullable String sourceAuthorizationReason,
        @Nullable Long sourceAuthorizationElapsedNanos,
        @Nullable PropellerPortalSourceObservation.DiagnosticSnapshot sourceObservation,
        @Nullable Integer thinShellSampledRays,
        @Nullable Integer thinShellBlockVoxelsCrossed,
        @Nullable Integer thinShellMaterialRegionsCrossed,
        @Nullable Integer thinShellBoundaryEntries,
        @Nullable Integer thinShellBoundaryExits,
        @Nullable Double thinShellEffectiveThickness,
        @Nullable Double thinShellAttenuationBeforeCorrection,
        @Nullable Double thinShellAttenuationAfterCorrection,
        List<String> thinShellMaterials,
        @Nullable String propellerRouteClass,
        @Nullable Double propellerBestRouteTransmission,
        @Nullable Double propellerSelectedRouteTransmission,
        @Nullable Integer propellerApertureProbeCount,
        @Nullable Integer propellerReachableApertureCount,
        @Nullable Integer propellerEvaluatedRouteCount,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value propellerSelectedAperture,
        List<String> propellerObstructionBlocks,
        @Nullable Boolean propellerSourceOutside,
        @Nullable Boolean propellerListenerOutside,
        @Nullable Boolean propellerSourceOpenSky,
        @Nullable Boolean propellerListenerOpenSky,
        @Nullable Integer propellerSourceHorizontalReach,
        @Nullable Integer propellerListenerHorizontalReach,
        @Nullable String multipathEligibilityReason,
        @Nullable String multipathSelectionReason,
        @Nullable String multipathGroupId,
        @Nullable String multipathSearchOutcome,
        @Nullable Boolean multipathRouteCacheReused,
        @Nullable Boolean multipathGeometryCacheHit,
        @Nullable Boolean multipathCrossGroupSnapshotReuse,
        @Nullable Long multipathScenePoseVersion,
        @Nullable Long multipathSceneTopologyVersion,
        @Nullable Long multipathRelativePoseSignature,
        @Nullable Boolean multipathRelativePoseRevalidated,
        @Nullable String multipathCacheInvalidationReason,
        MultipathPhysicalInventoryCapture multipathPhysicalInventory,
        @Nullable Integer multipathVisitedNodes,
        @Nullable Integer multipathBoundarySeeds,
        @Nullable Integer multipathRankedCandidates,
        @Nullable Integer multipathTestedCandidates,
        @Nullable Integer multipathCandidateCount,
        @Nullable Integer multipathClusterCount,
        @Nullable Long multipathSearchNanos,
        @Nullable Long multipathListenerGeometryNanos,
        @Nullable Long multipathDynamicQualificationNanos,
        MultipathStructuralCapture multipathStructural,
        @Nullable Boolean multipathNodeBudgetExhausted,
        @Nullable Boolean multipathCandidateBudgetExhausted,
        @Nullable Boolean multipathPathStateBudgetExhausted,
        @Nullable Integer multipathRejectedTopology,
        @Nullable Integer multipathRejectedUnboundedPortal,
        @Nullable Integer multipathRejectedVisibility,
        @Nullable Integer multipathRejectedOwnership,
        @Nullable Integer multipathRejectedEdgeAuthorization,
        @Nullable Integer multipathRejectedEdgeOutdoorEvidence,
        @Nullable Integer multipathRejectedEdgeMissingBlocker,
        @Nullable Integer multipathRejectedBlockerValidation,
        @Nullable Integer multipathRejectedSelection,
        @Nullable Integer multipathRejectedPortalRelevanceUnrelated,
        @Nullable Integer multipathRejectedPortalRelevanceListenerOpen,
        @Nullable Integer multipathRejectedPortalRelevanceEnclosureUnknown,
        @Nullable Integer multipathListenerIngressCollapsed,
        List<String> multipathParticipatingSpaces,
        @Nullable Boolean multipathPoseSensitive,
        @Nullable Integer multipathTopologyCacheHits,
        @Nullable Integer multipathTopologyCacheMisses,
        MultipathPortalDiagnostics.Snapshot multipathPortalDiagnostics,
        List<DirectBlockerCapture> multipathDirectBlockers,
        List<MultipathRouteCapture> multipathRoutes,
        MultipathRouteProbationCapture multipathRouteProbation,
        @Nullable Double multipathEnergyCap,
        @Nullable Double multipathDirectEnergy,
        @Nullable Double multipathAuxiliaryEnergy,
        @Nullable Double multipathCombinedEnergy,
        @Nullable String recoveryMode,
        @Nullable Float recoveryBlockedGain,
        @Nullable Float recoveryBlockedCutoff,
        @Nullable Float recoveryTargetGain,
        @Nullable Float recoveryTargetCutoff,
        @Nullable Double recoveryEffectiveExposure,
        @Nullable Double recoveryBlockedPower,
        @Nullable Double recoveryTargetPower,
        @Nullable Double recoveryRecoverablePower,
        @Nullable Double recoveryDirectPower,
        @Nullable Double recoveryPortalPower,
        @Nullable Double recoveryRoutePowerFromRecovery,
        @Nullable Double recoveryRoutePowerTransferredFromBlocked,
        @Nullable Boolean recoveryTransportOwned,
        @Nullable Double recoveryFinalDirectPower,
        @Nullable Double recoveryFinalCombinedPower,
        @Nullable Boolean recoveryCapClamped,
        @Nullable Boolean recoveryInvariantPassed,
        List<RecoveryRouteCapture> recoveryRoutePowers,
        @Nullable PropellerExposureRecovery.PerceptualOwnershipEvidence perceptualOwnership,
        @Nullable PerceptualMonitorCapture perceptualMonitor,
        @Nullable Double multipathCommonBaseline,
        @Nullable Double multipathSourceFamilyScalar,
        @Nullable Double multipathPhysicalDistanceScalar,
        @Nullable Double multipathDownstreamCommonScalar,
        @Nullable Double multipathStructuralDirectInput,
        @Nullable Double multipathDirectOwnedInput,
        @Nullable Double multipathDirectRenderGain,
        @Nullable Double multipathPortalOwnedFraction,
        @Nullable Double multipathTransferredDirectFraction,
        @Nullable Float farFieldGainMultiplier,
        @Nullable Float farFieldCutoffMultiplier,
        @Nullable Float distantTerrainGainMultiplier,
        @Nullable Float distantTerrainCutoffMultiplier,
        @Nullable Double distantTerrainStrength,
        boolean environmentApplySucceeded,
        boolean environmentUntouched,
        boolean environmentReset,
        @Nullable String fallbackKind,
        boolean fallbackApplied,
        boolean fallbackFailed,
        long processElapsedNanos,
        long evaluationElapsedNanos,
        int raysAttempted,
        int raysCaptured,
        int raysOmitted,
        int rootHits,
        int rootMisses,
        int sableHits,
        int sableMisses,
        int sableFailures,
        int candidateTests,
        @Nullable String exceptionClass,
        @Nullable String exceptionMessage,
        @Nullable PropellerGroupControlEpoch.Telemetry propellerGroupControlEpoch,
        Map<String, Object> largeEmitterPropagation,
        SpraListenerFrame listenerFrame,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value intendedProxyPosition,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value primarySubmittedPosition,
        boolean primaryPositionWriteAttempted,
        boolean primaryPositionWriteSucceeded,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value primaryNativePosition,
        @Nullable String primaryNativePositionStatus,
        @Nullable EnvironmentSubmission primaryEnvironmentSubmission,
        @Nullable PropellerOutsideExposure.ContinuityDiagnostics enclosureContinuityDiagnostics,
        @Nullable Float primarySourceGainReadback,
        @Nullable Float primarySourcePitchReadback,
        @Nullable String primarySourceControlReadStatus,
        List<ReceiverVoicingCapture> receiverVoicing
    ) {
        // Copies arrays and lists and replaces null composites with their empty placeholders.
        // List.copyOf throws on a null list or element, so the lists copied here without a null
        // guard must be non-null.
        public Snapshot {
            sendGains = copy(sendGains);
            sendCutoffs = copy(sendCutoffs);
            thinShellMaterials = List.copyOf(thinShellMaterials);
            propellerObstructionBlocks = List.copyOf(propellerObstructionBlocks);
            multipathParticipatingSpaces =
                List.copyOf(multipathParticipatingSpaces);
            multipathPortalDiagnostics = multipathPortalDiagnostics == null
                ? MultipathPortalDiagnostics.Snapshot.empty()
                : multipathPortalDiagnostics;
            multipathStructural =
                multipathStructural == null
                    ? MultipathStructuralCapture.empty()
                    : multipathStructural;
            multipathDirectBlockers = List.copyOf(multipathDirectBlockers);
            multipathRoutes = List.copyOf(multipathRoutes);
            multipathRouteProbation = multipathRouteProbation == null
                ? MultipathRouteProbationCapture.unsupported()
                : multipathRouteProbation;
            recoveryRoutePowers = List.copyOf(recoveryRoutePowers);
            // receiverVoicing and largeEmitterPropagation accept null and become empty.
            receiverVoicing = List.copyOf(receiverVoicing == null ? List.of() : receiverVoicing);
            largeEmitterPropagation = largeEmitterPropagation == null
                ? Map.of() : Map.copyOf(largeEmitterPropagation);
            // A null summary becomes the empty one, with a not_evaluated computation.
            reflectionPaths = reflectionPaths == null
                ? ReflectionPathSummary.empty() : reflectionPaths;
        }

        // Each call returns a fresh clone.
        @Override
        @Nullable
        public float[] sendGains() {
            return copy(this.sendGains);
        }

        @Override
        @Nullable
        public float[] sendCutoffs() {
            return copy(this.sendCutoffs);
        }
    }

    /**
     * Stable id, material and weights of one blocker on the direct path.
     */
    public record DirectBlockerCapture(String blockerId, String materialId,
                                       double retainedWeight, double weightedLoss) {}

    /**
     * Structural work counters and reuse flags, copied from the multipath engine.
     */
    public record MultipathStructuralCapture(
        long structuralPrimitiveHits,
        long structuralPrimitiveBuilds,
        long blockTopologyHits,
        long blockTopologyBuilds,
        long localFaceHits,
        long localFaceBuilds,
        long avoidedTopologyLookups,
        long anchorResolutions,
        long endpointSolves,
        long qualificationCalls,
        long structuralBuildNanos,
        long endpointSolveNanos,
        boolean structuralPrimitiveReuse,
        boolean crossGroupStructuralReuse
    ) {
        /**
         * All counters zero and both reuse flags false.
         */
        static MultipathStructuralCapture empty() {
            return new MultipathStructuralCapture(
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
        }
    }

    /**
     * Details of the first physical inventory validation failure.
     */
    public record PhysicalInventoryFirstFailureCapture(
        String entryKey,
        String physicalStructuralApertureId,
        String validationState,
        String reason,
        int collarReferenceCount,
        int validatedReferenceCount,
        String kind,
        @Nullable String exceptionClass,
        @Nullable String expectedDomain,
        @Nullable String actualDomain,
        @Nullable Integer collarIndex,
        @Nullable String originCutFaceKey,
        @Nullable String originSampleSide,
        @Nullable Boolean originCenterSample,
        @Nullable String originNeighborDirection,
        @Nullable String expectedAcousticSpaceId,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value expectedLocalBlock,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value projectedWorldSample,
        @Nullable String actualAcousticSpaceId,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value actualLocalBlock,
        @Nullable Long expectedTopologyFingerprint,
        @Nullable Long actualTopologyFingerprint,
        @Nullable Integer mouthWitnessIndex,
        @Nullable String mouthWitnessTransitionId,
        @Nullable String mouthWitnessFaceId,
        @Nullable String expectedListenerSideId,
        @Nullable String expectedExteriorSideId,
        @Nullable Integer expectedListenerComponentId,
        @Nullable Integer expectedExteriorComponentId,
        @Nullable Integer actualComponentId,
        @Nullable String mouthMismatchKind
    ) {
        /**
         * Null in gives null out. Identifier strings go through bounded with a 256 limit,
         * state-like fields are copied as they are, and block positions become Vec3Value.
         */
        static @Nullable PhysicalInventoryFirstFailureCapture from(
            @Nullable MultipathRouteSearch.PhysicalInventoryFirstFailure value
        ) {
            if (value == null) {
                return null;
            }
            return new PhysicalInventoryFirstFailureCapture(
                SpraFlightRecorderHooks.bounded(value.entryKey(), 256),
                SpraFlightRecorderHooks.bounded(
                    value.physicalStructuralApertureId(), 256),
                value.validationState(),
                SpraFlightRecorderHooks.bounded(value.reason(), 256),
                value.collarReferenceCount(),
                value.validatedReferenceCount(),
                value.kind(),
                SpraFlightRecorderHooks.bounded(value.exceptionClass(), 256),
                SpraFlightRecorderHooks.bounded(value.expectedDomain(), 256),
                SpraFlightRecorderHooks.bounded(value.actualDomain(), 256),
                value.collarIndex(),
                SpraFlightRecorderHooks.bounded(value.originCutFaceKey(), 256),
                value.originSampleSide(),
                value.originCenterSample(),
                value.originNeighborDirection(),
                SpraFlightRecorderHooks.bounded(
                    value.expectedAcousticSpaceId(), 256),
                block(value.expectedLocalBlock()),
                SpraFlightRecorderHooks.vec(value.projectedWorldSample()),
                SpraFlightRecorderHooks.bounded(value.actualAcousticSpaceId(), 256),
                block(value.actualLocalBlock()),
                value.expectedTopologyFingerprint(),
                value.actualTopologyFingerprint(),
                value.mouthWitnessIndex(),
                SpraFlightRecorderHooks.bounded(value.mouthWitnessTransitionId(), 256),
                SpraFlightRecorderHooks.bounded(value.mouthWitnessFaceId(), 256),
                SpraFlightRecorderHooks.bounded(value.expectedListenerSideId(), 256),
                SpraFlightRecorderHooks.bounded(value.expectedExteriorSideId(), 256),
                value.expectedListenerComponentId(),
                value.expectedExteriorComponentId(),
                value.actualComponentId(),
                SpraFlightRecorderHooks.bounded(value.mouthMismatchKind(), 256)
            );
        }

        /**
         * Converts a block position to a vector, returning null for a null position.
         */
        private static @Nullable SpraFlightRecorderRayEvidence.Vec3Value block(
            @Nullable BlockPos position
        ) {
            return position == null
                ? null
                : new SpraFlightRecorderRayEvidence.Vec3Value(
                    position.getX(), position.getY(), position.getZ());
        }
    }

    /**
     * Flattened physical inventory diagnostics. The compact constructor turns null strings into
     * textual defaults and clamps counts at zero.
     */
    public record MultipathPhysicalInventoryCapture(
        int entryCount,
        boolean requested,
        boolean hit,
        boolean localCollarMatched,
        boolean localCollarChanged,
        boolean targetedValidationSucceeded,
        boolean targetedValidationIncomplete,
        int targetedNodesExpanded,
        boolean broadDiscoverySkipped,
        String broadDiscoveryReason,
        String finalRouteAuthority,
        List<String> structuralParticipatingSpaces,
        String inventoryStatus,
        @Nullable Double signedListenerDistance,
        String listenerSide,
        String sideAuthority,
        String invalidationReason,
        boolean genericEnclosureFallbackUsed,
        @Nullable String lineageId,
        @Nullable String previousStructuralId,
        @Nullable String currentStructuralId,
        String validationDisposition,
        String revisionAction,
        @Nullable Double previousArea,
        @Nullable Double currentArea,
        boolean successorProbeAttempted,
        String successorProbeOutcome,
        int successorCandidateCount,
        double successorOverlapArea,
        boolean successorProbeComplete,
        boolean successorProbeBudgetExhausted,
        boolean closureConfirmed,
        String closureEvidenceKind,
        boolean broadDiscoveryRequired,
        String endpointAuthority,
        String sourceRegionMembership,
        List<String> listenerTargetRegionIds,
        List<String> exteriorTargetRegionIds,
        boolean endpointBudgetExhausted,
        boolean endpointAmbiguous,
        String listenerAnchorSpace,
        SpraFlightRecorderRayEvidence.Vec3Value listenerAnchorBlock,
        int listenerAnchorComponent,
        int legacyCandidatesSeen,
        int legacyCandidatesSuppressed,
        String legacySuppressionReason,
        List<String> legacyClaimedLineageIds,
        int legacyClosedLineageSuppressions,
        @Nullable PhysicalInventoryFirstFailureCapture firstFailure
    ) {
        // Negative counts become 0, and null strings become fixed placeholders such as "unknown",
        // "none" or "invalid", so these components are never null. The nullable ids, areas,
        // distance and first failure stay null.
        public MultipathPhysicalInventoryCapture {
            entryCount = Math.max(0, entryCount);
            targetedNodesExpanded = Math.max(0, targetedNodesExpanded);
            broadDiscoveryReason = broadDiscoveryReason == null
                ? "unknown" : broadDiscoveryReason;
            finalRouteAuthority = finalRouteAuthority == null
                ? "unknown" : finalRouteAuthority;
            inventoryStatus = inventoryStatus == null
                ? "invalid" : inventoryStatus;
            listenerSide = listenerSide == null
                ? "unknown" : listenerSide;
            sideAuthority = sideAuthority == null
                ? "unknown" : sideAuthority;
            invalidationReason = invalidationReason == null
                ? "none" : invalidationReason;
            validationDisposition =
                validationDisposition == null
                    ? "not_applicable" : validationDisposition;
            revisionAction =
                revisionAction == null ? "none" : revisionAction;
            successorProbeOutcome =
                successorProbeOutcome == null ? "not_attempted" : successorProbeOutcome;
            successorCandidateCount = Math.max(0, successorCandidateCount);
            successorOverlapArea = Math.max(0.0, successorOverlapArea);
            closureEvidenceKind = closureEvidenceKind == null ? "none" : closureEvidenceKind;
            endpointAuthority = endpointAuthority == null ? "unknown" : endpointAuthority;
            sourceRegionMembership = sourceRegionMembership == null ? "unknown" : sourceRegionMembership;
            listenerAnchorSpace = listenerAnchorSpace == null ? "unknown" : listenerAnchorSpace;
            // A missing anchor block becomes the origin vector.
            listenerAnchorBlock = listenerAnchorBlock == null
                ? new SpraFlightRecorderRayEvidence.Vec3Value(0.0, 0.0, 0.0)
                : listenerAnchorBlock;
            legacyCandidatesSeen = Math.max(0, legacyCandidatesSeen);
            legacyCandidatesSuppressed = Math.max(0, legacyCandidatesSuppressed);
            legacySuppressionReason = legacySuppressionReason == null
                ? "legacy_allowed_no_physical_claim" : legacySuppressionReason;
            // Lists are copied, with null becoming empty.
            structuralParticipatingSpaces = List.copyOf(
                structuralParticipatingSpaces == null ? List.of() : structuralParticipatingSpaces);
            listenerTargetRegionIds = List.copyOf(listenerTargetRegionIds == null ? List.of() : listenerTargetRegionIds);
            exteriorTargetRegionIds = List.copyOf(exteriorTargetRegionIds == null ? List.of() : exteriorTargetRegionIds);
            legacyClaimedLineageIds = List.copyOf(legacyClaimedLineageIds == null ? List.of() : legacyClaimedLineageIds);
        }

        // Placeholder used before any cache diagnostics arrive. The listener anchor component is
        // -1 and the broad discovery reason is "inventory_empty".
        static MultipathPhysicalInventoryCapture empty() {
            return new MultipathPhysicalInventoryCapture(
                0, false, false, false, false, false, false, 0, false,
                "inventory_empty", "none", List.of(), "invalid", null,
                "unknown", "unknown", "none", false, null, null, null,
                "not_applicable", "none", null, null, false, "not_attempted", 0, 0.0, false, false, false, "none",
                false, "unknown", "unknown", List.of(), List.of(), false, false,
                "unknown", new SpraFlightRecorderRayEvidence.Vec3Value(0.0, 0.0, 0.0),
                -1, 0, 0, "legacy_allowed_no_physical_claim", List.of(), 0, null);
        }
    }

    /**
     * Unlike block(), this does no null handling, so the position must be present.
     */
    private static SpraFlightRecorderRayEvidence.Vec3Value blockPosition(BlockPos position) {
        return new SpraFlightRecorderRayEvidence.Vec3Value(
            position.getX(), position.getY(), position.getZ());
    }

    /**
     * Route probation state, including which route ids were previously selected, observed this
     * time and actually in effect.
     */
    public record MultipathRouteProbationCapture(
        boolean supported, String availability, String outcome,
        String reason, long ageMillis, int completedMissCount,
        long maximumAgeMillis, List<String> heldLineageIds,
        boolean holdConsumed, String releaseReason,
        List<String> previousSelectedRouteIds,
        List<String> observedCurrentSelectedRouteIds,
        List<String> effectiveSelectedRouteIds,
        boolean currentSelectionEmpty, boolean effectiveSelectionEmpty,
        boolean heldPreviousRoutes, @Nullable String observedSearchOutcome,
        @Nullable String observedSearchReason, boolean transportProbationReused,
        @Nullable String transportReuseReason, long transportPresentationEpoch,
        String expectedRendererAction
    ) {
        /**
         * Null strings fall back to fixed defaults, and lists are copied with null becoming empty.
         */
        public MultipathRouteProbationCapture {
            availability = availability == null ? "hard_empty" : availability;
            outcome = outcome == null ? "inactive" : outcome;
            reason = reason == null ? "none" : reason;
            heldLineageIds = List.copyOf(heldLineageIds == null ? List.of() : heldLineageIds);
            releaseReason = releaseReason == null ? "none" : releaseReason;
            previousSelectedRouteIds =
                List.copyOf(previousSelectedRouteIds == null ? List.of() : previousSelectedRouteIds);
            observedCurrentSelectedRouteIds = List.copyOf(
                observedCurrentSelectedRouteIds == null ? List.of() : observedCurrentSelectedRouteIds);
            effectiveSelectedRouteIds =
                List.copyOf(effectiveSelectedRouteIds == null ? List.of() : effectiveSelectedRouteIds);
            expectedRendererAction = expectedRendererAction == null
                ? "no_existing_presentation" : expectedRendererAction;
        }

        /**
         * Placeholder for evaluations without an engine result: unsupported, hard empty, inactive,
         * both selections empty and maximumAgeMillis fixed at 350.
         */
        static MultipathRouteProbationCapture unsupported() {
            return new MultipathRouteProbationCapture(false, "hard_empty",
                "inactive", "not_evaluated", 0L, 0, 350L, List.of(), false,
                "none", List.of(), List.of(), List.of(), true, true, false,
                null, null, false, null, 0L, "no_existing_presentation");
        }

        /**
         * Converts the engine's probation state into a capture and derives the action a renderer
         * is expected to take.
         */
        static MultipathRouteProbationCapture from(
            @Nullable MultipathEngine.Evaluation evaluation,
            boolean transportReused, @Nullable String transportReason,
            long transportEpoch) {
            if (evaluation == null) {
                return unsupported();
            }
            MultipathEngine.RouteProbation probation = evaluation.routeProbation();
            // Observed ids are what the search selected this time. Effective ids are the routes
            // the engine uses after probation.
            List<String> observed = evaluation.search() == null ? List.of()
                : evaluation.search().selected().stream()
                    .map(MultipathRouteSearch.Candidate::stableId).toList();
            List<String> effective = evaluation.selectedRoutes().stream()
                .map(MultipathRouteSearch.Candidate::stableId).toList();
            // Held previous routes give "unchanged". Otherwise a HARD_EMPTY availability gives
            // "release_started", and a RESOLVED_VALID outcome whose observed and effective id
            // lists are equal gives "exact_locked". Any other case gives "lineage_reused".
            String rendererAction = probation.heldPreviousRoutes()
                ? "unchanged"
                : probation.availability() == MultipathEngine.RouteAvailability.HARD_EMPTY
                    ? "release_started"
                    : probation.outcome()
                    == MultipathEngine.ProbationOutcome.RESOLVED_VALID
                    && observed.equals(effective)
                    ? "exact_locked" : "lineage_reused";
            // Nanosecond ages become milliseconds by integer division, so 1,999,999 ns reads as 1
            // ms. A hold counts as consumed once any miss has completed. A release reason is
            // reported only for the second-miss and timeout release outcomes, and a negative
            // transport epoch is clamped to 0.
            return new MultipathRouteProbationCapture(
                true, probation.availability().name().toLowerCase(Locale.ROOT),
                probation.outcome().name().toLowerCase(Locale.ROOT),
                probation.reason().telemetryName(),
                probation.ageNanos() / 1_000_000L,
                probation.completedMissCount(),
                probation.maximumAgeNanos() / 1_000_000L,
                probation.heldPhysicalLineageIds(),
                probation.completedMissCount() > 0,
                probation.outcome()
                    == MultipathEngine.ProbationOutcome.RELEASED_SECOND_MISS
                    || probation.outcome()
                    == MultipathEngine.ProbationOutcome.RELEASED_TIMEOUT
                    ? probation.reason().telemetryName() : "none",
                probation.previousSelectedRouteIds(), observed, effective,
                observed.isEmpty(), effective.isEmpty(),
                probation.heldPreviousRoutes(),
                evaluation.search() == null ? null : evaluation.search().outcome().code(),
                evaluation.search() == null ? null : evaluation.search().reason(),
                transportReused, transportReason, Math.max(0L, transportEpoch),
                rendererAction);
        }
    }

    /**
     * Cast counts, shared returns, field decision and early reflection presentation for the
     * reflection field, plus free-form diagnostics.
     */
    public record ReflectionComputation(
        int physicalPrimaryCasts,
        int physicalBounceCasts,
        int physicalConnectionCasts,
        int successfulSharedAirspaces,
        String fieldDecision,
        @Nullable Vec3 indirectPresentationPosition,
        long measuredTick,
        Map<String, Object> diagnostics
    ) {
        /**
         * Convenience form with empty diagnostics; ReflectionPathSummary.empty uses it.
         */
        public ReflectionComputation(
            int primary, int bounce, int connections, int shared,
            String decision, Vec3 position, long measuredTick
        ) {
            this(primary, bounce, connections, shared, decision,
                position, measuredTick, Map.of());
        }
    }

    /**
     * Aggregated reflection path data. Lane arrays are cloned both on the way in and on the way
     * out.
     */
    public record ReflectionPathSummary(
        int pathCount,
        int escapedPathCount,
        int containedPathCount,
        double rawNormalizedEnergy,
        double weightedNormalizedEnergy,
        double rootWeightedEnergy,
        double sableWeightedEnergy,
        double otherWeightedEnergy,
        double escapedWeightedEnergy,
        double containedWeightedEnergy,
        double[] laneEnergy,
        double[] rootLaneEnergy,
        double[] sableLaneEnergy,
        double[] otherLaneEnergy,
        double[] escapedLaneEnergy,
        double[] containedLaneEnergy,
        PathStatistics directDistance,
        PathStatistics initialHitDistance,
        PathStatistics totalPathDistance,
        PathStatistics excessPathDistance,
        PathStatistics pathWeight,
        Map<Integer, Integer> bounceCountHistogram,
        Map<Integer, Double> bounceWeightedEnergyHistogram,
        Map<String, Integer> suppressionReasonCounts,
        List<ReflectionPathSample> samples,
        ReflectionComputation computation
    ) {
        /**
         * Clones the arrays and copies the maps and samples. Null arguments are rejected by clone
         * and copyOf.
         */
        public ReflectionPathSummary {
            laneEnergy = laneEnergy.clone();
            rootLaneEnergy = rootLaneEnergy.clone();
            sableLaneEnergy = sableLaneEnergy.clone();
            otherLaneEnergy = otherLaneEnergy.clone();
            escapedLaneEnergy = escapedLaneEnergy.clone();
            containedLaneEnergy =
                containedLaneEnergy.clone();
            bounceCountHistogram =
                Map.copyOf(bounceCountHistogram);
            bounceWeightedEnergyHistogram =
                Map.copyOf(bounceWeightedEnergyHistogram);
            suppressionReasonCounts = Map.copyOf(suppressionReasonCounts);
            samples = List.copyOf(samples);
        }

        /**
         * Zero counts and energies, empty statistics, maps and samples, and a not_evaluated
         * computation with measured tick -1.
         */
        static ReflectionPathSummary empty() {
            PathStatistics zero = new PathStatistics(0, null, null);
            return new ReflectionPathSummary(0, 0, 0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                new double[4], new double[4], new double[4], new double[4],
                new double[4], new double[4], zero, zero, zero, zero, zero,
                Map.of(), Map.of(), Map.of(), List.of(),
                new ReflectionComputation(
                    0, 0, 0, 0, "not_evaluated", null, -1L));
        }

        /**
         * Lane accessors return clones, so callers cannot change the stored arrays.
         */
        public double[] laneEnergy() {
            return laneEnergy.clone();
        }

        public double[] rootLaneEnergy() {
            return rootLaneEnergy.clone();
        }

        public double[] sableLaneEnergy() {
            return sableLaneEnergy.clone();
        }

        public double[] otherLaneEnergy() {
            return otherLaneEnergy.clone();
        }

        public double[] escapedLaneEnergy() {
            return escapedLaneEnergy.clone();
        }

        public double[] containedLaneEnergy() {
            return containedLaneEnergy.clone();
        }
    }

    /**
     * A count with its median and maximum, both null when the count is 0.
     */
    public record PathStatistics(int count, @Nullable Double median, @Nullable Double maximum) {}

    /**
     * One retained reflection path with its weights, energies and lanes.
     */
    public record ReflectionPathSample(
        @Nullable String acousticSpaceId,
        double directDistance,
        double initialHitDistance,
        double totalPathDistance,
        double excessPathDistance,
        int bounceCount,
        boolean escapedAfterHit,
        double distanceWeight,
        double bounceWeight,
        double escapeWeight,
        double pathWeight,
        @Nullable String suppressionReason,
        double rawNormalizedEnergy,
        double weightedNormalizedEnergy,
        double[] laneEnergy
    ) {
        /**
         * The lane array is cloned in here and cloned out by the accessor below.
         */
        public ReflectionPathSample {
            laneEnergy = laneEnergy.clone();
        }

        public double[] laneEnergy() {
            return laneEnergy.clone();
        }
    }

    /**
     * One selected multipath route, with its geometry and candidate-derived proof details, plus
     * its allocation once multipathPlan has run.
     */
    public record MultipathRouteCapture(
        String routeId,
        String routeClass,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value arrivalPosition,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value localPosition,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value arrivalDirection,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value localNormal,
        String acousticSpaceId,
        String geometryId,
        @Nullable String blockerId,
        List<String> participatingSpaces,
        boolean poseSensitive,
        double ownedFraction,
        double routeLength,
        double excessLength,
        double openingArea,
        double bottleneckArea,
        double visibleFraction,
        int bendCount,
        double bendAngleRadians,
        double rawGain,
        @Nullable Double normalizedGain,
        @Nullable Double dryTransportAmplitude,
        @Nullable Double allocatedEnergy,
        double cutoff,
        @Nullable Double finalCutoff,
        double score,
        int materialCrossings,
        List<String> materials,
        @Nullable Boolean portalProofAuthorized,
        @Nullable Integer portalProofDepth,
        @Nullable Double portalProofConfidence,
        @Nullable String portalProofDomain,
        @Nullable Boolean portalProofCacheHit,
        @Nullable Integer portalProofLogicalRays,
        @Nullable Integer portalProofPhysicalLegs,
        @Nullable Integer portalProofAuthorityFailures,
        @Nullable String portalProofReason,
        @Nullable Long portalProofElapsedNanos,
        ListenerAudibleImageCapture listenerAudibleImage,
        CanonicalApertureCapture canonicalAperture
    ) {
        // The two lists must be non-null. A missing aperture or image capture becomes an
        // unavailable placeholder with reason route_candidate_unavailable.
        public MultipathRouteCapture {
            participatingSpaces = List.copyOf(participatingSpaces);
            materials = List.copyOf(materials);
            canonicalAperture = canonicalAperture == null
                ? CanonicalApertureCapture.unavailable("route_candidate_unavailable")
                : canonicalAperture;
            listenerAudibleImage = listenerAudibleImage == null
                ? ListenerAudibleImageCapture.unavailable("route_candidate_unavailable")
                : listenerAudibleImage;
        }

        // Returns a copy with the allocation filled in: gain goes into normalizedGain,
        // dryAmplitude into dryTransportAmplitude, energy into allocatedEnergy and the bounded
        // cutoff into finalCutoff. The raw cutoff is kept unchanged.
        MultipathRouteCapture withAllocation(
            double gain, double energy, double dryAmplitude, double boundedCutoff
        ) {
            return new MultipathRouteCapture(this.routeId, this.routeClass,
                this.arrivalPosition, this.localPosition, this.arrivalDirection,
                this.localNormal, this.acousticSpaceId, this.geometryId,
                this.blockerId, this.participatingSpaces, this.poseSensitive,
                this.ownedFraction, this.routeLength, this.excessLength,
                this.openingArea, this.bottleneckArea, this.visibleFraction,
                this.bendCount, this.bendAngleRadians, this.rawGain,
                gain, dryAmplitude, energy, this.cutoff, boundedCutoff,
                this.score, this.materialCrossings, this.materials,
                this.portalProofAuthorized, this.portalProofDepth,
                this.portalProofConfidence, this.portalProofDomain,
                this.portalProofCacheHit, this.portalProofLogicalRays,
                this.portalProofPhysicalLegs, this.portalProofAuthorityFailures,
                this.portalProofReason, this.portalProofElapsedNanos,
                this.listenerAudibleImage, this.canonicalAperture);
        }
    }

    /**
     * One waypoint on a listener path, with its kind lowercased.
     */
    public record ListenerPathWaypointCapture(String stableKey, String acousticSpaceId,
            String kind,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value worldPosition,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value localPosition) {
        static ListenerPathWaypointCapture from(
                MultipathRouteSearch.ListenerAudibleImage.PathWaypoint waypoint) {
            return new ListenerPathWaypointCapture(waypoint.stableKey(),
                    waypoint.acousticSpaceId(),
                    waypoint.kind().name().toLowerCase(Locale.ROOT),
                    SpraFlightRecorderHooks.vec(waypoint.worldPosition()),
                    SpraFlightRecorderHooks.vec(waypoint.localPosition()));
        }
    }

    /**
     * The listener audible image resolved for a route.
     */
    public record ListenerAudibleImageCapture(boolean available, String mode,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value physicalMouthAnchor,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value audibleImagePoint,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value listenerAnchor,
            boolean listenerPathAvailable, int listenerPathPointCount,
            int requiredListenerPathPointCount, int selectedPathPointIndex,
            @Nullable String selectedPathPointKey,
            boolean mouthDirectlyVisible, boolean selectedPointListenerVisible,
            int visibilityTests, long pathSignature, String reason,
            boolean constraintAvailable,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value constraintStart,
            @Nullable SpraFlightRecorderRayEvidence.Vec3Value constraintEnd,
            List<ListenerPathWaypointCapture> pathWaypoints,
            long resolutionElapsedNanos
    ) {
        /**
         * A null mode becomes "unavailable", a null reason "unknown" and null waypoints an empty
         * list.
         */
        public ListenerAudibleImageCapture {
            mode = mode == null ? "unavailable" : mode;
            reason = reason == null ? "unknown" : reason;
            pathWaypoints = List.copyOf(pathWaypoints == null
                    ? List.of() : pathWaypoints);
        }

        /**
         * Returns the unavailable capture when there is no candidate or no image. The constraint
         * endpoints are kept only when the constraint is available.
         */
        static ListenerAudibleImageCapture from(@Nullable MultipathRouteSearch.Candidate candidate) {
            if (candidate == null || candidate.listenerAudibleImage() == null) {
                return ListenerAudibleImageCapture.unavailable("route_candidate_unavailable");
            }
            MultipathRouteSearch.ListenerAudibleImage value = candidate.listenerAudibleImage();
            MultipathRouteSearch.ListenerAudibleImage.VisibleSegment constraint =
                    value.presentationConstraint();
            return new ListenerAudibleImageCapture(value.available(),
                    value.mode().name().toLowerCase(Locale.ROOT),
                    SpraFlightRecorderHooks.vec(value.physicalMouthAnchor()),
                    SpraFlightRecorderHooks.vec(value.audibleImagePoint()),
                    SpraFlightRecorderHooks.vec(value.listenerAnchor()),
                    value.listenerPathAvailable(), value.listenerPathPointCount(),
                    value.requiredListenerPathPointCount(), value.selectedPathPointIndex(),
                    value.selectedPathPointKey(), value.mouthDirectlyVisible(),
                    value.selectedPointListenerVisible(), value.visibilityTests(),
                    value.pathSignature(), value.reason(), constraint.available(),
                    constraint.available() ? SpraFlightRecorderHooks.vec(constraint.start()) : null,
                    constraint.available() ? SpraFlightRecorderHooks.vec(constraint.end()) : null,
                    value.pathWaypoints().stream().map(ListenerPathWaypointCapture::from).toList(),
                    value.resolutionElapsedNanos());
        }

        /**
         * Unavailable capture with no points and a selected path point index of -1.
         */
        static ListenerAudibleImageCapture unavailable(String reason) {
            return new ListenerAudibleImageCapture(false, "unavailable",
                    null, null, null, false, 0, 0, -1, null, false, false, 0, 0L,
                    reason, false, null, null, List.of(), 0L);
        }
    }

    /**
     * Canonical aperture description taken from a route's exterior evidence.
     */
    public record CanonicalApertureCapture(
        boolean available,
        @Nullable String canonicalApertureId,
        @Nullable String structuralApertureId,
        @Nullable String insideMouthId,
        @Nullable String outsideMouthId,
        @Nullable String listenerMouthId,
        @Nullable String exteriorMouthId,
        @Nullable String lineagePredecessorApertureId,
        @Nullable String ownership,
        @Nullable String ownershipReason,
        @Nullable String ownershipAuthority,
        List<String> rawMouthPortalIds,
        List<String> rawPortalIds,
        List<String> rawRouteVariantIds,
        int collapsedVariantCount,
        @Nullable String selectedProofVariantId,
        @Nullable String axis,
        List<Integer> mouthPlaneCoordinates,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value localCenter,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value projectedWorldPresentationPosition,
        @Nullable Double estimatedThickness,
        @Nullable Double areaEstimate,
        @Nullable Double bottleneckEstimate,
        @Nullable String areaAuthority,
        @Nullable Boolean physicalAreaKnown,
        List<String> uncertaintyFlags,
        @Nullable String lineageAction,
        @Nullable Boolean resizeDetected,
        @Nullable String mouthFamilyComparisonResult,
        @Nullable Double lineagePatchOverlapArea,
        @Nullable Double lineageAnchorDistance,
        @Nullable String lineageAmbiguityReason,
        @Nullable String unavailableReason,
        @Nullable String shimStructuralApertureId,
        PhysicalApertureCapture physicalGeometry
    ) {
        // Null lists become empty, and a missing physical geometry becomes an unavailable one with
        // reason not_captured.
        public CanonicalApertureCapture {
            rawMouthPortalIds = rawMouthPortalIds == null ? List.of() : List.copyOf(rawMouthPortalIds);
            rawPortalIds = rawPortalIds == null ? List.of() : List.copyOf(rawPortalIds);
            rawRouteVariantIds = rawRouteVariantIds == null ? List.of() : List.copyOf(rawRouteVariantIds);
            mouthPlaneCoordinates = mouthPlaneCoordinates == null
                ? List.of() : List.copyOf(mouthPlaneCoordinates);
            uncertaintyFlags = uncertaintyFlags == null ? List.of() : List.copyOf(uncertaintyFlags);
            physicalGeometry = physicalGeometry == null
                ? PhysicalApertureCapture.unavailable("not_captured") : physicalGeometry;
        }

        // Without exterior evidence the reason is route_has_no_exterior_aperture_evidence; without
        // a descriptor, the evidence's own reason is used. collapsedVariantCount is the number of
        // raw route variants minus one, floored at zero, so three variants give 2 and none give 0.
        static CanonicalApertureCapture from(@Nullable MultipathRouteSearch.Candidate candidate) {
            if (candidate == null || candidate.exteriorEvidence() == null) {
                return unavailable("route_has_no_exterior_aperture_evidence");
            }
            MultipathRouteSearch.ExteriorApertureEvidence evidence = candidate.exteriorEvidence();
            MultipathRouteSearch.CanonicalApertureDescriptor descriptor = evidence.canonicalAperture();
            if (descriptor == null) {
                return unavailable(evidence.canonicalUnavailableReason());
            }
            // The listener and exterior mouths mirror the inside and outside mouths.
            return new CanonicalApertureCapture(true, descriptor.canonicalApertureId(),
                descriptor.structuralApertureId(), descriptor.insideMouth().mouthId(),
                descriptor.outsideMouth().mouthId(), descriptor.insideMouth().mouthId(),
                descriptor.outsideMouth().mouthId(), descriptor.lineagePredecessorApertureId(),
                descriptor.ownership().name().toLowerCase(Locale.ROOT),
                descriptor.ownershipReason(), descriptor.ownershipAuthority(),
                descriptor.rawMouthPortalIds(), descriptor.rawPortalIds(),
                descriptor.rawRouteVariantIds(),
                Math.max(0, descriptor.rawRouteVariantIds().size() - 1),
                descriptor.selectedProofVariantId(),
                descriptor.axis() == null ? null : descriptor.axis().getName(),
                descriptor.mouthPlaneCoordinates(),
                SpraFlightRecorderHooks.vec(descriptor.localCenter()),
                SpraFlightRecorderHooks.vec(descriptor.presentationPosition()),
                descriptor.estimatedThickness(), descriptor.areaEstimate(),
                descriptor.bottleneckEstimate(), descriptor.areaAuthority(),
                descriptor.physicalAreaKnown(), descriptor.uncertaintyFlags(),
                descriptor.lineageAction(), descriptor.resizeDetected(),
                descriptor.mouthFamilyComparisonResult(),
                descriptor.lineagePatchOverlapArea(), descriptor.lineageAnchorDistance(),
                descriptor.lineageAmbiguityReason(), null,
                descriptor.shimStructuralApertureId(),
                PhysicalApertureCapture.from(descriptor.physicalAperture(), candidate));
        }

        // A null reason becomes canonical_passage_unavailable, and the nested physical capture
        // receives the same reason.
        static CanonicalApertureCapture unavailable(@Nullable String reason) {
            return new CanonicalApertureCapture(false, null, null, null, null, null, null,
                null, null, null, null, List.of(), List.of(), List.of(), 0, null, null,
                List.of(), null, null, null, null, null, null, null, List.of(),
                null, null, null, null, null, null,
                reason == null ? "canonical_passage_unavailable" : reason, null,
                PhysicalApertureCapture.unavailable(reason));
        }
    }

    /**
     * Physical aperture geometry, physical mouth details and representative raw throat evidence.
     */
    public record PhysicalApertureCapture(
        boolean geometryAvailable,
        @Nullable String physicalStructuralApertureId,
        @Nullable String solveAuthority,
        @Nullable Double physicalArea,
        @Nullable String areaAuthority,
        boolean physicalAreaKnown,
        @Nullable Double cutCapacity,
        int cutFaceCount,
        List<String> cutFaceKeys,
        List<String> cutFacePlanes,
        Map<String, Integer> axisDistribution,
        @Nullable String listenerRegionId,
        @Nullable String exteriorRegionId,
        int listenerMouthFaceCount,
        int exteriorMouthFaceCount,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value localListenerMouthAnchor,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value worldListenerMouthAnchor,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value effectiveLocalNormal,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value effectiveWorldNormal,
        List<SpraFlightRecorderRayEvidence.Vec3Value> localSourceAttachmentSamples,
        List<SpraFlightRecorderRayEvidence.Vec3Value> worldSourceAttachmentSamples,
        int corridorNodeCount,
        int corridorTransitionCount,
        int candidateCutTransitionCount,
        int cutComponentCount,
        boolean frontierTouched,
        boolean solverBudgetExhausted,
        boolean ambiguous,
        @Nullable String fallbackReason,
        boolean previousAnchorRetained,
        boolean previousAnchorProjected,
        boolean candidateMouthConstraintSatisfied,
        boolean physicalMouthAvailable,
        @Nullable String physicalMouthFamilyId,
        @Nullable String physicalMouthSelectedRawPortalId,
        @Nullable String physicalMouthSelectionReason,
        @Nullable String physicalMouthAcousticSpaceId,
        @Nullable String physicalMouthAxis,
        @Nullable Double physicalMouthPlaneCoordinate,
        int physicalMouthPatchCount,
        int physicalMouthWitnessCount,
        @Nullable Double physicalMouthArea,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value physicalMouthLocalAnchor,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value physicalMouthWorldAnchor,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value physicalMouthLocalOutwardNormal,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value physicalMouthWorldOutwardNormal,
        boolean physicalMouthConstraintAvailable,
        @Nullable String physicalMouthUnavailableReason,
        @Nullable String physicalOpeningLineageId,
        @Nullable String physicalSurfaceAuthority,
        @Nullable String presentationAnchorSource,
        List<String> physicalSurfaceFaceKeys,
        int rawThroatEvidenceCount,
        boolean rawVariantChangeObserved,
        @Nullable String representativeRawPortalId,
        @Nullable String representativeRawProofId,
        @Nullable String representativeRawVariantId,
        @Nullable Double representativeRawArea,
        @Nullable String representativeRawAxis,
        @Nullable Double representativeRawPlaneCoordinate,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value representativeRawLocalAnchor,
        @Nullable SpraFlightRecorderRayEvidence.Vec3Value representativeRawWorldAnchor
    ) {
        // Null lists and a null map become empty.
        public PhysicalApertureCapture {
            cutFaceKeys = cutFaceKeys == null ? List.of() : List.copyOf(cutFaceKeys);
            cutFacePlanes = cutFacePlanes == null ? List.of() : List.copyOf(cutFacePlanes);
            axisDistribution = axisDistribution == null ? Map.of() : Map.copyOf(axisDistribution);
            localSourceAttachmentSamples =
                localSourceAttachmentSamples == null ? List.of() : List.copyOf(localSourceAttachmentSamples);
            worldSourceAttachmentSamples =
                worldSourceAttachmentSamples == null ? List.of() : List.copyOf(worldSourceAttachmentSamples);
            physicalSurfaceFaceKeys = physicalSurfaceFaceKeys == null
                ? List.of() : List.copyOf(physicalSurfaceFaceKeys);
        }

        // Copies the descriptor and derives a few values from the candidate.
        static PhysicalApertureCapture from(
            MultipathRouteSearch.PhysicalApertureDescriptor value,
            MultipathRouteSearch.Candidate candidate
        ) {
            // True only when a mouth constraint exists and contains the candidate's arrival
            // position.
            boolean candidateSatisfied = value.mouthConstraint() != null
                && value.mouthConstraint().containsWorld(candidate.arrivalPosition());
            MultipathRouteSearch.PhysicalMouthDescriptor mouth = value.physicalMouth();
            MultipathRouteSearch.PhysicalMouthDescriptor.RawThroatEvidence raw =
                mouth.representativeRawEvidence();
            // The canonical aperture id fills the physicalOpeningLineageId component. It is null
            // when the candidate has no exterior evidence.
            MultipathRouteSearch.CanonicalApertureDescriptor canonical =
                candidate.exteriorEvidence() == null ? null
                    : candidate.exteriorEvidence().canonicalAperture();
            // Cut faces are listed by key and by a plane string of the form
            // "axis:coordinate:minU:maxU:minV:maxV". The representative raw fields are null when
            // the mouth has no representative evidence.
            return new PhysicalApertureCapture(value.geometryAvailable(),
                value.physicalStructuralApertureId(), value.solveAuthority(),
                value.physicalArea(), value.areaAuthority(), value.physicalAreaKnown(),
                value.cutCapacity(), value.cutFaces().size(),
                value.cutFaces().stream()
                    .map(MultipathRouteSearch.PhysicalCutFaceDescriptor::stableFaceKey).toList(),
                value.cutFaces().stream().map(face -> face.axis().getName()
                    + ":" + face.coordinate() + ":" + face.minU() + ":"
                    + face.maxU() + ":" + face.minV() + ":" + face.maxV()).toList(),
                value.axisDistribution(), value.listenerRegionId(),
                value.exteriorRegionId(), value.listenerMouthFaceCount(),
                value.exteriorMouthFaceCount(),
                SpraFlightRecorderHooks.vec(value.localListenerMouthAnchor()),
                SpraFlightRecorderHooks.vec(value.worldListenerMouthAnchor()),
                SpraFlightRecorderHooks.vec(value.effectiveLocalNormal()),
                SpraFlightRecorderHooks.vec(value.effectiveWorldNormal()),
                value.localSourceAttachmentSamples().stream().map(SpraFlightRecorderHooks::vec).toList(),
                value.worldSourceAttachmentSamples().stream().map(SpraFlightRecorderHooks::vec).toList(),
                value.corridorNodeCount(), value.corridorTransitionCount(),
                value.candidateCutTransitionCount(), value.cutComponentCount(),
                value.frontierTouched(), value.solverBudgetExhausted(),
                value.ambiguous(), value.fallbackReason(),
                value.previousAnchorRetained(), value.previousAnchorProjected(),
                candidateSatisfied, mouth.available(), mouth.mouthFamilyId(),
                mouth.selectedRawPortalId(), mouth.selectionReason(),
                mouth.acousticSpaceId(),
                mouth.axis() == null ? null : mouth.axis().getName(),
                mouth.planeCoordinate(), mouth.patches().size(),
                mouth.witnesses().size(), mouth.area(),
                SpraFlightRecorderHooks.vec(mouth.localAnchor()),
                SpraFlightRecorderHooks.vec(mouth.worldAnchor()),
                SpraFlightRecorderHooks.vec(mouth.localOutwardNormal()),
                SpraFlightRecorderHooks.vec(mouth.worldOutwardNormal()),
                mouth.constraint() != null, mouth.unavailableReason(),
                canonical == null ? null : canonical.canonicalApertureId(),
                mouth.surfaceAuthority().name().toLowerCase(Locale.ROOT),
                mouth.presentationAnchorSource(),
                mouth.patches().stream().map(MultipathRouteSearch.PhysicalMouthDescriptor.Patch::stableKey).toList(),
                mouth.rawThroatEvidence().size(), mouth.rawVariantChangeObserved(),
                raw == null ? null : raw.rawPortalId(),
                raw == null ? null : raw.rawProofId(),
                raw == null ? null : raw.rawVariantId(),
                raw == null ? null : raw.area(),
                raw == null ? null : raw.axis().getName(),
                raw == null ? null : raw.planeCoordinate(),
                raw == null ? null : SpraFlightRecorderHooks.vec(raw.localAnchor()),
                raw == null ? null : SpraFlightRecorderHooks.vec(raw.worldAnchor()));
        }

        // Unavailable capture with zero counts, false flags, and "unavailable" as surface
        // authority and anchor source. A null reason becomes one of two default strings.
        static PhysicalApertureCapture unavailable(@Nullable String reason) {
            return new PhysicalApertureCapture(false, null, null, null, null, false,
                null, 0, List.of(), List.of(), Map.of(), null, null, 0, 0, null, null, null, null,
                List.of(), List.of(), 0, 0, 0, 0, false, false, false,
                reason == null ? "physical_geometry_unavailable" : reason,
                false, false, false, false, null, null, null, null, null, null,
                0, 0, null, null, null, null,
                null, false, reason == null ? "physical_mouth_unavailable" : reason, null,
                "unavailable", "unavailable", List.of(), 0, false,
                null, null, null, null,
                null, null, null, null);
        }
    }

    /**
     * Monitor mode and scalars, the direct environment before and after the monitor, and the
     * portal submissions.
     */
    public record PerceptualMonitorCapture(
        String mode,
        float directMonitorScalar,
        float portalMonitorScalar,
        EnvironmentValues preMonitorDirect,
        EnvironmentValues submittedDirect,
        List<NativePortalSubmissionCapture> portalSubmissions
    ) {
        /**
         * A null list becomes empty.
         */
        public PerceptualMonitorCapture {
            portalSubmissions = List.copyOf(portalSubmissions == null ? List.of() : portalSubmissions);
        }
    }

    /**
     * One portal source's native submission. The send arrays are cloned in and out.
     */
    public record NativePortalSubmissionCapture(
        String routeId,
        int sourceId,
        float preMonitorGain,
        float submittedGain,
        float[] preMonitorSends,
        float[] submittedSends,
        String requestedFilterKind,
        String actualFilterKind,
        String actualFilterProfile,
        boolean lowpassFallback,
        float overallGain,
        float requestedLowFrequencyGain,
        float actualLowFrequencyGain,
        float highFrequencyGain
    ) {
        public NativePortalSubmissionCapture {
            preMonitorSends = copy(preMonitorSends);
            submittedSends = copy(submittedSends);
        }

        @Override
        public float[] preMonitorSends() {
            return copy(this.preMonitorSends);
        }

        @Override
        public float[] submittedSends() {
            return copy(this.submittedSends);
        }
    }

    /**
     * Recovery power, gain and voicing split for one route.
     */
    public record RecoveryRouteCapture(String routeId, double power, double gain, double cutoff,
                                       double lowFrequencyGain, double lowBandPowerProxy,
                                       double highBandPowerProxy, double cueDemand,
                                       double splitWeight, boolean physicalPortalRole,
                                       boolean retainedFunding) {
        /**
         * Short form: cutoff and low-frequency gain are 1.0, both band proxies equal the power,
         * cue demand is 0, split weight is 1 and there is no portal role. Funding is kept only
         * when the power exceeds 1e-12.
         */
        public RecoveryRouteCapture(String routeId, double power, double gain) {
            this(routeId, power, gain, 1.0, 1.0, power, power, 0.0, 1.0, false, power > 1.0E-12);
        }
    }

    /**
     * One receiver voicing observation, flattened for recording.
     */
    public record ReceiverVoicingCapture(String routeId, boolean available, String reason,
                                         long ageTicks,
                                         String receiverHost,
                                         String patchKey,
                                         SpraFlightRecorderRayEvidence.Vec3Value localReceiver,
                                         @Nullable SpraFlightRecorderRayEvidence.Vec3Value worldReceiver,
                                         double apertureHf,
                                         double receiverHf,
                                         double finalHf,
                                         boolean fallback,
                                         String fallbackReason,
                                         int completedSamples,
                                         int totalSamples,
                                         int exposureDirections,
                                         int chargedRayCasts,
                                         long chargedNanos,
                                         double centerOcclusion,
                                         double effectiveOcclusion,
                                         double weightedTransmission,
                                         int openSamples,
                                         int solidBlockedSamples,
                                         double exposureRaw,
                                         double exposureSmoothed,
                                         double enclosureConfidence,
                                         double effectiveShelter,
                                         long producedTick,
                                         long demandTick,
                                         SpraFlightRecorderRayEvidence.Vec3Value requestedLocalReceiver,
                                         double receiverGain,
                                         double rawRpm,
                                         double effectiveRpmInfluence,
                                         String lastJobDisposition,
                                         String lastJobReason,
                                         long originalSeedAgeTicks) {
        // Receiver vectors become Vec3Value, and the world receiver may be null.
        // effectiveRpmInfluence is computed from rawRpm by nearFieldRpmInfluence rather than
        // copied from the observation.
        static ReceiverVoicingCapture from(PropellerExteriorReceiverVoicing.Observation value) {
            PropellerExteriorReceiverVoicing.SampleSummary summary = value.sampleSummary();
            return new ReceiverVoicingCapture(value.routeId(), value.available(), value.reason(),
                value.ageTicks(), value.receiverHost(), value.patchKey(),
                new SpraFlightRecorderRayEvidence.Vec3Value(value.localReceiver().x,
                    value.localReceiver().y, value.localReceiver().z),
                value.worldReceiver() == null ? null : new SpraFlightRecorderRayEvidence.Vec3Value(
                    value.worldReceiver().x, value.worldReceiver().y, value.worldReceiver().z),
                value.apertureGeometryHf(), value.exteriorReceiverHf(), value.finalRouteHf(),
                value.fallback(), value.fallbackReason(), value.completedDirectSamples(),
                value.totalDirectSamples(), value.completedExposureDirections(),
                value.chargedRayCasts(), value.chargedNanos(), summary.centerOcclusion(),
                summary.effectiveOcclusion(), summary.weightedTransmission(),
                summary.openSamples(), summary.solidBlockedSamples(), summary.exposureRaw(),
                summary.exposureSmoothed(), summary.enclosureConfidence(),
                summary.effectiveShelter(), value.producedTick(), value.demandTick(),
                new SpraFlightRecorderRayEvidence.Vec3Value(value.requestedLocalReceiver().x,
                    value.requestedLocalReceiver().y, value.requestedLocalReceiver().z),
                value.exteriorReceiverGain(), value.rawRpm(),
                PropellerLargeEmitterOcclusion.nearFieldRpmInfluence(value.rawRpm()),
                value.jobEvidence().disposition().name().toLowerCase(Locale.ROOT),
                value.jobEvidence().reason(), value.jobEvidence().originalSeedAgeTicks());
        }
    }
}
