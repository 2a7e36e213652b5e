/*
 * Decides whether a propeller engine loop sound may use obstructed multipath routes and, if it
 * may, runs an aperture and edge-diffraction route search through MultipathEngine, folding the
 * engine's evaluation into an immutable RouteResult. Every evaluate overload funnels into the
 * fullest one. The shorter overloads fill in the current quality policy, underwater=false and null
 * precomputed disk samples. The full evaluate combines the direct occlusion result, a source
 * open-field authorization, listener exposure evidence and quality or config settings into one
 * search request. Callers then pass the RouteResult to allocate, which splits energy between the
 * direct path and the recovered routes, and may sanitize it so stored copies hold snapshot domains
 * instead of live ones. Per-group state in MultipathEngine and PropellerOpenFieldAuthorization is
 * keyed by "aeronautics:" plus the identity's group id text and is dropped by onSourceDestroyed or
 * clear.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.multipath.CollisionShapeTopology;
import com.brivenia.soundphysics.multipath.MultipathEligibilityPolicy;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;

import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Obstructed-path (aperture and edge diffraction) route evaluation for
 * propeller engine loop sounds.
 */
public final class PropellerObstructedPath
{
    /**
     * Production runtime uses both exterior-only aperture evidence and local
     * connected-air slot fallback.
     */
    public static final MultipathRouteSearch.ApertureQualificationMode PRODUCTION_QUALIFICATION_MODE =
        MultipathRouteSearch.ApertureQualificationMode.EXTERIOR_AND_LOCAL_CONNECTED_AIR;

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private PropellerObstructedPath()
    {
    }

    /**
     * Reads EffectiveQualityPolicy.current() at call time, so a quality change takes effect on the
     * next evaluation.
     */
    public static RouteResult evaluate(int sourceId,
                                       SoundPhysicsSoundPolicy.SoundContext context,
                                       PropellerLargeEmitterOcclusion.Result direct,
                                       AcousticScene scene,
                                       Vec3 sourceCenter,
                                       Vec3 listenerPos,
                                       double absorptionCoeff,
                                       long gameTime,
                                       @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                       PathSampler sampler)
    {
        return evaluate(EffectiveQualityPolicy.current(), sourceId, context, direct, scene,
            sourceCenter, listenerPos, absorptionCoeff, gameTime, listenerExposure, sampler);
    }

    /**
     * Treats the listener as not underwater, so the UNDERWATER eligibility check never fires
     * through this overload.
     */
    public static RouteResult evaluate(EffectiveQualityPolicy quality,
                                       int sourceId,
                                       SoundPhysicsSoundPolicy.SoundContext context,
                                       PropellerLargeEmitterOcclusion.Result direct,
                                       AcousticScene scene,
                                       Vec3 sourceCenter,
                                       Vec3 listenerPos,
                                       double absorptionCoeff,
                                       long gameTime,
                                       @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                       PathSampler sampler)
    {
        return evaluate(quality, sourceId, context, direct, scene, sourceCenter, listenerPos,
            absorptionCoeff, gameTime, listenerExposure, false, sampler);
    }

    /**
     * Like the first overload, but the caller decides whether the UNDERWATER exclusion applies.
     */
    public static RouteResult evaluate(int sourceId,
                                       SoundPhysicsSoundPolicy.SoundContext context,
                                       PropellerLargeEmitterOcclusion.Result direct,
                                       AcousticScene scene,
                                       Vec3 sourceCenter,
                                       Vec3 listenerPos,
                                       double absorptionCoeff,
                                       long gameTime,
                                       @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                       boolean underwater,
                                       PathSampler sampler)
    {
        return evaluate(EffectiveQualityPolicy.current(), sourceId, context, direct, scene,
            sourceCenter, listenerPos, absorptionCoeff, gameTime, listenerExposure, underwater, sampler);
    }

    /**
     * Passes null disk points and weights, so the full evaluate generates its own diffraction
     * samples from the source disk.
     */
    public static RouteResult evaluate(EffectiveQualityPolicy quality,
                                       int sourceId,
                                       SoundPhysicsSoundPolicy.SoundContext context,
                                       PropellerLargeEmitterOcclusion.Result direct,
                                       AcousticScene scene,
                                       Vec3 sourceCenter,
                                       Vec3 listenerPos,
                                       double absorptionCoeff,
                                       long gameTime,
                                       @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                       boolean underwater,
                                       PathSampler sampler)
    {
        return evaluate(quality, sourceId, context, direct, scene, sourceCenter, listenerPos,
            absorptionCoeff, gameTime, listenerExposure, underwater, null, null, sampler);
    }

    /**
     * Uses the current quality policy and lets the caller supply precomputed disk samples. Either
     * list may still be null.
     */
    public static RouteResult evaluate(int sourceId,
                                       SoundPhysicsSoundPolicy.SoundContext context,
                                       PropellerLargeEmitterOcclusion.Result direct,
                                       AcousticScene scene,
                                       Vec3 sourceCenter,
                                       Vec3 listenerPos,
                                       double absorptionCoeff,
                                       long gameTime,
                                       @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                       boolean underwater,
                                       @Nullable List<Vec3> precomputedDiskPoints,
                                       @Nullable List<Double> precomputedDiskWeights,
                                       PathSampler sampler)
    {
        return evaluate(EffectiveQualityPolicy.current(), sourceId, context, direct, scene,
            sourceCenter, listenerPos, absorptionCoeff, gameTime, listenerExposure, underwater,
            precomputedDiskPoints, precomputedDiskWeights, sampler);
    }

    public static RouteResult evaluate(EffectiveQualityPolicy quality,
                                       int sourceId,
                                       SoundPhysicsSoundPolicy.SoundContext context,
                                       PropellerLargeEmitterOcclusion.Result direct,
                                       AcousticScene scene,
                                       Vec3 sourceCenter,
                                       Vec3 listenerPos,
                                       double absorptionCoeff,
                                       long gameTime,
                                       @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                       boolean underwater,
                                       @Nullable List<Vec3> precomputedDiskPoints,
                                       @Nullable List<Double> precomputedDiskWeights,
                                       PathSampler sampler)
    {
        // The config may be null here. It is dereferenced only after eligibility passes, and
        // eligibility rejects a null config as DISABLED.
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        MultipathEligibilityPolicy.Decision eligibility = eligibility(quality, config, context,
            identity, direct, sourceCenter, listenerPos, absorptionCoeff, underwater);
        // An ineligible source returns at once with the direct transmission passed through as both
        // best and effective transmission, and with the eligibility reason recorded. No route
        // search runs.
        if (!eligibility.eligible())
            return RouteResult.notEvaluated(direct.transmission(), direct.openSampleCount(), eligibility.reason());

        // Clamps the configured source sample count to the range 2..16. A setting of 1 becomes 2,
        // 40 becomes 16 and 8 stays 8.
        int sourceSamples = Math.max(2, Math.min(16, config.propellerDiffractionSourceSamples.get()));
        // Samples are generated when either precomputed list is null. Points and weights then fall
        // back independently: a supplied points list with null weights keeps the supplied points
        // and takes the generated weights.
        PropellerLargeEmitterOcclusion.DiffractionSamples generatedSamples =
            precomputedDiskPoints == null || precomputedDiskWeights == null
                ? PropellerLargeEmitterOcclusion.diffractionSamples(sourceId, context, sourceCenter,
                listenerPos, sourceSamples)
                : null;
        // List.copyOf snapshots the caller's list so later changes by the caller cannot alter this
        // search. It throws if the list holds a null element.
        List<Vec3> diskPoints = precomputedDiskPoints == null
            ? generatedSamples.points()
            : List.copyOf(precomputedDiskPoints);
        List<Double> diskWeights = precomputedDiskWeights == null
            ? generatedSamples.weights()
            : List.copyOf(precomputedDiskWeights);
        // With no disk points there is nothing to trace, so the method stops before requesting any
        // source authorization and reports UNSAFE_AUDIO_STATE.
        if (diskPoints.isEmpty())
            return RouteResult.notEvaluated(direct.transmission(), direct.openSampleCount(),
                MultipathEligibilityPolicy.Reason.UNSAFE_AUDIO_STATE);
        // Space ids come from the scene block at each point. If the lookup throws, they fall back
        // to "<scene type>:unknown".
        String sourceSpace = acousticSpaceId(scene, sourceCenter);
        String listenerSpace = acousticSpaceId(scene, listenerPos);
        // Requests a portal observation for the group from the disk points. The scene context uses
        // the source center as both of its positions.
        PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization =
            PropellerPortalSourceObservation.request(eligibility.groupId(), scene,
                new AcousticSceneContext(sourceId, sourceCenter, sourceCenter,
                    context.category(), context.soundId()),
                diskPoints, identity.acousticSpaceId(), gameTime);
        // The source counts as open sky only when authorization succeeded at depth 0. It records
        // one long-reach probe if authorized and none otherwise, and counts as outside exactly
        // when authorized.
        EndpointEvidence sourceEvidence = new EndpointEvidence(sourceAuthorization.successfulDepth() == 0,
            sourceAuthorization.authorized() ? 1 : 0, sourceAuthorization.logicalRaysTested(), sourceSpace,
            sourceAuthorization.authorized());
        // The listener is outside only if exposure exists, is not fail-closed, has a known domain
        // and has a strictly positive smoothed value. A smoothed value of 0.0 keeps it inside even
        // when every other check passes.
        boolean exposureOutside = listenerExposure != null
            && !listenerExposure.failClosed()
            && listenerExposure.domain().known()
            && listenerExposure.smoothed() > 0.0;
        // Without exposure data the listener evidence is all zeros and false, except for the
        // computed space id.
        EndpointEvidence listenerEvidence = new EndpointEvidence(
            listenerExposure != null && listenerExposure.directSuccesses() > 0,
            listenerExposure == null ? 0 : listenerExposure.successfulRays(),
            listenerExposure == null ? 0 : listenerExposure.samples(),
            listenerSpace,
            exposureOutside);
        // Missing exposure still produces an enclosure context, marked unavailable with the reason
        // "missing_listener_exposure", so the search and validity context always get a value.
        PropellerOutsideExposure.EnclosureEvidence enclosure = listenerExposure == null
            ? PropellerOutsideExposure.EnclosureEvidence.unavailable("missing_listener_exposure")
            : listenerExposure.enclosure();
        MultipathRouteSearch.ListenerEnclosureContext enclosureContext =
            new MultipathRouteSearch.ListenerEnclosureContext(
                enclosure.authoritative(), enclosure.authorized(), enclosure.shelterFactor(),
                enclosure.reason());

        // The threshold is exp(-max(0, occlusion setting) * absorption). A setting of 2.0 with
        // absorption 0.5 gives exp(-1) ≈ 0.368. A negative setting clamps to 0, which gives a
        // threshold of 1.0.
        double directOpenThreshold = Math.exp(-Math.max(0.0, config.propellerLargeEmitterOpenSampleOcclusion.get()) * absorptionCoeff);
        // The direct path is clear only when it has no blockers and its transmission reaches the
        // threshold. With transmission 0.30 against a threshold of 0.368 it is not clear.
        boolean directClear = direct.directBlockers().isEmpty() && direct.transmission() >= directOpenThreshold;
        // Search budgets and the aperture and edge toggles come from the quality policy, while
        // gains and penalties come from config. The final argument is a fixed 0.80 rather than a
        // config value.
        MultipathRouteSearch.Settings settings = new MultipathRouteSearch.Settings(
            quality.opening().maxSearchDistance(),
            quality.opening().maxSearchNodes(),
            quality.opening().maxCandidates(),
            quality.opening().maxRoutes(),
            config.multipathMinDirectionalSeparation.get(),
            quality.opening().apertureEnabled(),
            quality.opening().edgeEnabled(),
            config.multipathApertureGainScale.get(),
            config.multipathApertureAreaExponent.get(),
            config.multipathApertureDistancePenalty.get(),
            config.multipathEdgeGainScale.get(),
            config.multipathEdgeBendPenalty.get(),
            config.multipathEdgeCutoffScale.get(),
            0.80);
        // Adapts the caller's sampler to the route search. Each sample's occlusion is turned into
        // transmission with the same absorption coefficient used for the direct threshold.
        MultipathRouteSearch.PathSampler routeSampler = new MultipathRouteSearch.PathSampler()
        {
            @Override
            public MultipathRouteSearch.PathSample sample(Vec3 from, Vec3 to)
            {
                // A null sampler result becomes a failed path sample inside pathSample, not an
                // exception.
                return pathSample(sampler.sample(from, to), absorptionCoeff);
            }

            @Override
            public MultipathRouteSearch.PathSample sample(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignoredBlocker)
            {
                // Forwards the ignored blocker. Unless the caller's sampler overrides the
                // three-argument form, its default drops the blocker and samples the plain
                // segment.
                return pathSample(sampler.sample(from, to, ignoredBlocker), absorptionCoeff);
            }
        };
        // Detailed recorder metrics are requested only when both the config flag and the flight
        // recorder hook ask for them. The qualification mode is always the production constant.
        MultipathRouteSearch.Request searchRequest = new MultipathRouteSearch.Request(scene, sourceCenter, listenerPos,
            diskPoints, directClear, sourceEvidence.outside(), listenerEvidence.outside(), settings,
            routeSampler, direct.directBlockers(), diskWeights,
            config.multipathRecorderDetail.get() && SpraFlightRecorderHooks.detailedMetricsRequested(),
            PRODUCTION_QUALIFICATION_MODE,
            new MultipathRouteSearch.ExteriorApertureContext(sourceAuthorization.authorized(),
                sourceAuthorization.domain(), sourceAuthorization.successfulDepth(),
                sourceSpace, listenerSpace, enclosureContext, eligibility.groupId(),
                sourceAuthorization.confidence()));
        // Without exposure, route continuity is marked unavailable with lifecycle epoch 0. The
        // validity context reads that epoch below.
        PropellerOutsideExposure.RouteContinuityStatus continuity = listenerExposure == null
            ? PropellerOutsideExposure.RouteContinuityStatus.unavailable("missing_listener_exposure", 0L)
            : listenerExposure.routeContinuity();
        AcousticDomainKey sceneDomain = scene.acousticDomainKey();
        // The source domain matches the scene only when authorization succeeded, produced a
        // non-null domain and that domain equals the scene's domain key.
        boolean sourceDomainMatchesScene = sourceAuthorization.authorized()
            && sourceAuthorization.domain() != null
            && sourceAuthorization.domain().equals(sceneDomain);
        MultipathEngine.RouteValidityContext validityContext =
            new MultipathEngine.RouteValidityContext(continuity, enclosure.authoritative(),
                enclosure.authorized(), enclosure.reason(), sourceAuthorization.authorized(),
                sourceDomainMatchesScene, sceneDomain, sourceSpace, listenerSpace,
                continuity.lifecycleEpoch(), directClear);
        // The engine gets the scene's acoustic and topology versions plus the current
        // System.nanoTime. The configured route-switch time in milliseconds governs how the engine
        // times route changes.
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluatePublished(new MultipathEngine.Request(
            eligibility, searchRequest, scene.acousticVersion(), scene.acousticTopologyVersion(),
            sourceCenter, listenerPos, gameTime, System.nanoTime(),
            config.multipathRouteSwitchMs.get(), validityContext));
        // Same-space is plain string equality of the space ids, so two fallback ids
        // "<type>:unknown" from one scene compare equal.
        return fromEvaluation(direct, evaluation, sourceEvidence, listenerEvidence,
            sourceSpace.equals(listenerSpace), gameTime, sourceAuthorization);
    }

    /**
     * Uses a common baseline of 1.0 and a downstream scalar of 1.0.
     */
    public static MultipathEngine.RenderPlan allocate(RouteResult route, double directAmplitude)
    {
        return allocate(route, directAmplitude, 1.0);
    }

    /** Replaces the source authorization's live domain with a snapshot domain. */
    public static RouteResult sanitizeSourceAuthorization(RouteResult route)
    {
        // A null route, or one without source authorization, is returned unchanged, which may be
        // null itself.
        if (route == null || route.sourceAuthorization() == null)
            return route;
        PropellerOpenFieldAuthorization.OpenFieldAuthorization authorization =
            route.sourceAuthorization();
        // A null domain is mapped to a snapshot domain named "unknown".
        PropellerOpenFieldAuthorization.OpenFieldAuthorization sanitized =
            authorization.withDomain(PropellerGroupControlEpoch.snapshotDomain(
                authorization.domain() == null ? "unknown" : authorization.domain().diagnosticName()));
        // Returns a new record. The input route keeps its live domain.
        return route.withSourceAuthorization(sanitized);
    }

    /**
     * Produces a copy whose source authorization and engine evaluation carry
     * snapshot domains instead of live ones.
     */
    public static RouteResult sanitizeForGroupSnapshot(RouteResult route)
    {
        // The authorization is sanitized first, so the later early return still yields a copy with
        // a snapshot authorization domain.
        RouteResult sanitized = sanitizeSourceAuthorization(route);
        if (sanitized == null || sanitized.engineEvaluation() == null)
            return sanitized;

        // Applies the same mapping as sanitizeSourceAuthorization: a null domain becomes the
        // snapshot domain "unknown" and any other domain is keyed by its diagnostic name.
        UnaryOperator<AcousticDomainKey> domainSanitizer = domain ->
            PropellerGroupControlEpoch.snapshotDomain(domain == null ? "unknown"
                : domain.diagnosticName());
        MultipathEngine.Evaluation evaluation = sanitized.engineEvaluation();
        // The search result is nullable here and is detached only when present, unlike
        // fromFiniteEmitterEvaluation, which reads it directly.
        MultipathRouteSearch.SearchResult search = evaluation.search() == null
            ? null : evaluation.search().detached(domainSanitizer);
        // Detaches each selected route with the same sanitizer and keeps the list order, so the
        // first route stays the one that defines the route class.
        List<MultipathRouteSearch.Candidate> selected = evaluation.selectedRoutes().stream()
            .map(value -> value.detached(domainSanitizer))
            .toList();
        // Rebuilds the evaluation with every other field carried over unchanged, including cache
        // diagnostics and route probation.
        MultipathEngine.Evaluation detached = new MultipathEngine.Evaluation(
            evaluation.eligibility(), evaluation.evaluated(), evaluation.cacheHit(), search,
            selected, evaluation.selectionReason(), evaluation.gameTime(),
            evaluation.evaluatedNanos(), evaluation.cacheDiagnostics(),
            evaluation.routeProbation());
        return sanitized.withEngineEvaluation(detached);
    }

    /**
     * Fixes the downstream common scalar at 1.0.
     */
    public static MultipathEngine.RenderPlan allocate(RouteResult route,
                                                      double directAmplitude,
                                                      double commonBaseline)
    {
        return allocate(route, directAmplitude, commonBaseline, 1.0);
    }

    /**
     * Allocates energy between the direct path and the recovered routes. Without
     * config or an engine evaluation, only the direct path is planned.
     */
    public static MultipathEngine.RenderPlan allocate(RouteResult route,
                                                      double directAmplitude,
                                                      double commonBaseline,
                                                      double downstreamCommonScalar)
    {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Without config, route or engine evaluation, the plan is built from a null evaluation
        // with direct transmission 0.0, energy cap 1.0 and minimum direct share 0.0.
        if (config == null || route == null || route.engineEvaluation() == null)
            return MultipathEngine.allocate(null, directAmplitude, commonBaseline, 0.0, 1.0, 0.0,
                downstreamCommonScalar);
        // Uses the route's direct transmission together with the configured energy cap and minimum
        // direct energy share.
        return MultipathEngine.allocate(route.engineEvaluation(), directAmplitude, commonBaseline,
            route.directTransmission(), config.multipathEnergyCap.get(), config.multipathDirectMinEnergyShare.get(),
            downstreamCommonScalar);
    }

    /**
     * Runs the checks in a fixed order, and the first failing check decides the reason. A source
     * that is both relative and streaming reports RELATIVE_SOURCE, because relative is tested
     * first.
     */
    private static MultipathEligibilityPolicy.Decision eligibility(
        EffectiveQualityPolicy quality,
        @Nullable SoundPhysicsConfig config,
        SoundPhysicsSoundPolicy.SoundContext context,
        PropellerLoopIdentity.Snapshot identity,
        PropellerLargeEmitterOcclusion.Result direct,
        Vec3 sourceCenter,
        Vec3 listenerPos,
        double absorptionCoeff,
        boolean underwater)
    {
        // A null config or multipath turned off in the quality policy reports DISABLED before any
        // sound-specific check.
        if (config == null || !quality.multipath())
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.DISABLED);
        // Only exact aeronautics propeller loops whose direct occlusion result was applied pass
        // this check.
        if (!SoundPhysicsSoundPolicy.isExactAeronauticsPropellerLoop(context) || !direct.applied())
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.INELIGIBLE_FAMILY);
        // Without a stable group there is no group id to key engine and authorization state by.
        if (!identity.groupable())
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.NO_STABLE_GROUP);
        if (context.relative())
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.RELATIVE_SOURCE);
        if (context.noAttenuation())
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.NO_ATTENUATION);
        if (context.streaming())
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.STREAMING_SOURCE);
        if (DiagnosticRuntimeOverrides.propellerSafeMode())
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.SAFE_MODE_EXCLUSION);
        if (underwater)
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.UNDERWATER);
        // Non-finite coordinates, or absorption at or below 1e-8 (zero and negatives included),
        // report INVALID_POSITION.
        if (!finite(sourceCenter) || !finite(listenerPos) || absorptionCoeff <= 1.0e-8)
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.INVALID_POSITION);
        // A quality profile allowing zero routes is rejected here rather than running a search
        // that could keep nothing.
        if (quality.opening().maxRoutes() <= 0)
            return MultipathEligibilityPolicy.ineligible(
                MultipathEligibilityPolicy.Reason.ROUTE_BUDGET_ZERO);
        // The identity is known to be groupable here, so multipathGroupId cannot throw.
        return MultipathEligibilityPolicy.eligible(multipathGroupId(identity));
    }

    /** Builds the multipath group id for a groupable propeller identity. */
    public static String multipathGroupId(PropellerLoopIdentity.Snapshot identity)
    {
        // Throws for a null or non-groupable identity instead of producing a key that no group
        // could share.
        if (identity == null || !identity.groupable())
            throw new IllegalArgumentException(
                "Multipath group IDs require a groupable propeller identity");
        // A group id text of "abc" yields "aeronautics:abc". onSourceDestroyed builds the same
        // string inline.
        return "aeronautics:" + identity.groupIdText();
    }

    private static RouteResult fromEvaluation(
        PropellerLargeEmitterOcclusion.Result direct,
        MultipathEngine.Evaluation evaluation,
        EndpointEvidence sourceEvidence,
        EndpointEvidence listenerEvidence,
        boolean sameSpace,
        long gameTime,
        PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization)
    {
        // Takes the direct transmission and open sample count from the occlusion result.
        // Everything else passes through unchanged.
        return fromFiniteEmitterEvaluation(direct.transmission(), direct.openSampleCount(),
            evaluation, sourceEvidence, listenerEvidence, sameSpace, gameTime, sourceAuthorization);
    }

    /** Builds a route result from an engine evaluation of a finite emitter. */
    public static RouteResult fromFiniteEmitterEvaluation(
        double directTransmission,
        int directOpenSamples,
        MultipathEngine.Evaluation evaluation,
        EndpointEvidence sourceEvidence,
        EndpointEvidence listenerEvidence,
        boolean sameSpace,
        long gameTime,
        PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization)
    {

        // Converts engine candidates into SelectedRoute records in engine order. Any route class
        // other than EXTERIOR_APERTURE or APERTURE maps to EDGE_DIFFRACTION, raw amplitude becomes
        // rawGain and cutoff becomes rawCutoff.
        List<SelectedRoute> routes = evaluation.selectedRoutes().stream()
            .map(candidate -> new SelectedRoute(candidate.stableId(),
                candidate.routeClass() == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                    ? SelectedRouteClass.EXTERIOR_APERTURE
                    : candidate.routeClass() == MultipathRouteSearch.RouteClass.APERTURE
                        ? SelectedRouteClass.APERTURE : SelectedRouteClass.EDGE_DIFFRACTION,
                candidate.arrivalPosition(), candidate.localPosition(), candidate.acousticSpaceId(),
                candidate.routeLength(), candidate.excessLength(), candidate.openingArea(),
                candidate.bottleneckArea(), candidate.visibleFraction(), candidate.bendCount(),
                candidate.bendAngleRadians(), candidate.rawAmplitude(), candidate.cutoff(),
                candidate.score(), candidate.materialCrossings(), candidate.materials()))
            .toList();
        // The first selected route sets the overall class. With no routes, the class is DIRECT
        // when the search ended DIRECT_ONLY and SEALED for any other outcome. This path needs a
        // non-null search result.
        RouteClass routeClass;
        if (!routes.isEmpty())
            routeClass = routes.getFirst().routeClass() == SelectedRouteClass.EXTERIOR_APERTURE
                ? RouteClass.EXTERIOR_APERTURE
                : routes.getFirst().routeClass() == SelectedRouteClass.APERTURE
                    ? RouteClass.APERTURE : RouteClass.EDGE_DIFFRACTION;
        else if (evaluation.search().outcome() == MultipathRouteSearch.Outcome.DIRECT_ONLY)
            routeClass = RouteClass.DIRECT;
        else
            routeClass = RouteClass.SEALED;
        // Best is the highest raw amplitude among all candidates, selected or not, and 0.0 when
        // there are none. Selected is only the first route's gain.
        double best = evaluation.search().candidates().stream()
            .mapToDouble(MultipathRouteSearch.Candidate::rawAmplitude).max().orElse(0.0);
        double selected = routes.isEmpty() ? 0.0 : routes.getFirst().rawGain();
        Vec3 aperture = routes.isEmpty() ? null : routes.getFirst().arrivalPosition();
        double excess = routes.isEmpty() ? 0.0 : routes.getFirst().excessLength();
        // The penalty is exp(-bend angle). A bend of π/2 ≈ 1.571 rad gives ≈ 0.208. With no route
        // it is 1.0, meaning no penalty.
        double bendPenalty = routes.isEmpty() ? 1.0 : Math.exp(-routes.getFirst().bendAngleRadians());
        List<String> blocks = routes.isEmpty() ? List.of() : routes.getFirst().materials();
        // The direct transmission fills both the direct and effective fields. The cluster count
        // fills both reachableCandidates and clusterCount, and challengerCount starts at 0.
        return new RouteResult(routeClass, true, evaluation.cacheHit(), directTransmission,
            best, selected, directTransmission, directOpenSamples,
            evaluation.search().boundarySeeds(), evaluation.search().clusters().size(),
            evaluation.search().testedCandidates(), aperture, excess, bendPenalty,
            sourceEvidence, listenerEvidence, sameSpace, blocks, gameTime, 0,
            evaluation.eligibility().reason(), evaluation.search().visitedNodes(),
            evaluation.search().candidates().size(), evaluation.search().clusters().size(),
            evaluation.search().elapsedNanos(), evaluation.search().nodeBudgetExhausted(),
            evaluation.selectionReason(), routes, evaluation, sourceAuthorization);
    }

    /**
     * Removes group state only when the snapshot is groupable and reports at most one member, so
     * groups that still have other members keep their cached routes and authorization.
     */
    public static void onSourceDestroyed(int sourceId)
    {
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        if (!identity.groupable() || identity.memberCount() > 1)
            return;
        String groupId = "aeronautics:" + identity.groupIdText();
        MultipathEngine.removeGroup(groupId);
        PropellerOpenFieldAuthorization.removeGroup(groupId);
    }

    /**
     * Drops all engine and authorization state for every group at once.
     */
    public static void clear()
    {
        MultipathEngine.clear();
        PropellerOpenFieldAuthorization.clear();
    }

    /**
     * Reports how many groups the engine currently tracks.
     */
    static int cacheSizeForTests()
    {
        return MultipathEngine.trackedGroupCountForTests();
    }

    /**
     * Maps one segment to an occlusion sample. Implementers need only the two-point form, because
     * the blocker-aware form defaults to ignoring the blocker.
     */
    @FunctionalInterface
    public interface PathSampler
    {
        PropellerLargeEmitterOcclusion.SampleResult sample(Vec3 from, Vec3 to);

        default PropellerLargeEmitterOcclusion.SampleResult sample(Vec3 from, Vec3 to,
                                                                   @Nullable AcousticBlockRef ignoredBlocker)
        {
            return sample(from, to);
        }
    }

    /**
     * Each class carries a clarity rank. APERTURE, EXTERIOR_APERTURE and EDGE_DIFFRACTION tie at
     * 3, between SEALED (0) and DIRECT (4), and NOT_EVALUATED ranks lowest at -1.
     */
    public enum RouteClass
    {
        NOT_EVALUATED(-1),
        SEALED(0),
        ENCLOSED_DIFFRACTION(1),
        OUTDOOR_DIFFRACTION(2),
        APERTURE(3),
        EXTERIOR_APERTURE(3),
        EDGE_DIFFRACTION(3),
        DIRECT(4);

        private final int clarity;

        RouteClass(int clarity)
        {
            this.clarity = clarity;
        }

        int clarity()
        {
            return clarity;
        }
    }

    /** Kind of a selected route. */
    public enum SelectedRouteClass
    {
        EXTERIOR_APERTURE,
        APERTURE,
        EDGE_DIFFRACTION
    }

    /**
     * For the source, openSky means authorized at depth 0. For the listener, it means at least one
     * direct exposure success. The outside flag is what the route search receives for each
     * endpoint.
     */
    public record EndpointEvidence(boolean openSky,
                                   int longReachProbes,
                                   int samples,
                                   String acousticSpaceId,
                                   boolean outside)
    {
        /**
         * Returns a copy differing only in the outside flag.
         */
        EndpointEvidence withOutside(boolean value)
        {
            return new EndpointEvidence(openSky, longReachProbes, samples, acousticSpaceId, value);
        }
    }

    /**
     * Mirrors one engine candidate. rawGain and rawCutoff hold the candidate's raw amplitude and
     * cutoff before any energy allocation.
     */
    public record SelectedRoute(String stableId,
                                SelectedRouteClass routeClass,
                                Vec3 arrivalPosition,
                                Vec3 localPosition,
                                String acousticSpaceId,
                                double routeLength,
                                double excessLength,
                                double openingArea,
                                double bottleneckArea,
                                double visibleFraction,
                                int bendCount,
                                double bendAngleRadians,
                                double rawGain,
                                double rawCutoff,
                                double score,
                                int materialCrossings,
                                List<String> materials)
    {
        public SelectedRoute
        {
            // Copies the materials list so the record cannot change through the caller's list. A
            // null list or null element throws.
            materials = List.copyOf(materials);
        }
    }

    /**
     * Carries the route outcome with search diagnostics. The engine evaluation and the source
     * authorization are optional and are what allocate and the sanitizers act on.
     */
    public record RouteResult(RouteClass routeClass,
                              boolean evaluated,
                              boolean cached,
                              double directTransmission,
                              double bestTransmission,
                              double selectedTransmission,
                              double effectiveTransmission,
                              int directOpenSamples,
                              int apertureProbes,
                              int reachableCandidates,
                              int evaluatedCandidates,
                              @Nullable Vec3 selectedAperture,
                              double excessLength,
                              double bendPenalty,
                              EndpointEvidence sourceEvidence,
                              EndpointEvidence listenerEvidence,
                              boolean sameAcousticSpace,
                              List<String> selectedObstructionBlocks,
                              long gameTime,
                              int challengerCount,
                              MultipathEligibilityPolicy.Reason eligibilityReason,
                              int visitedNodes,
                              int candidateCount,
                              int clusterCount,
                              long searchElapsedNanos,
                              boolean nodeBudgetExhausted,
                              String selectionReason,
                              List<SelectedRoute> selectedRoutes,
                              @Nullable MultipathEngine.Evaluation engineEvaluation,
                              @Nullable PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization)
    {
        public RouteResult
        {
            // Both lists are copied here, so every constructor and with-method produces a record
            // whose lists cannot be modified.
            selectedObstructionBlocks = List.copyOf(selectedObstructionBlocks);
            selectedRoutes = List.copyOf(selectedRoutes);
        }

        // Same as the canonical constructor, with source authorization left null.
        public RouteResult(RouteClass routeClass,
                           boolean evaluated,
                           boolean cached,
                           double directTransmission,
                           double bestTransmission,
                           double selectedTransmission,
                           double effectiveTransmission,
                           int directOpenSamples,
                           int apertureProbes,
                           int reachableCandidates,
                           int evaluatedCandidates,
                           @Nullable Vec3 selectedAperture,
                           double excessLength,
                           double bendPenalty,
                           EndpointEvidence sourceEvidence,
                           EndpointEvidence listenerEvidence,
                           boolean sameAcousticSpace,
                           List<String> selectedObstructionBlocks,
                           long gameTime,
                           int challengerCount,
                           MultipathEligibilityPolicy.Reason eligibilityReason,
                           int visitedNodes,
                           int candidateCount,
                           int clusterCount,
                           long searchElapsedNanos,
                           boolean nodeBudgetExhausted,
                           String selectionReason,
                           List<SelectedRoute> selectedRoutes,
                           @Nullable MultipathEngine.Evaluation engineEvaluation)
        {
            this(routeClass, evaluated, cached, directTransmission, bestTransmission, selectedTransmission,
                effectiveTransmission, directOpenSamples, apertureProbes, reachableCandidates, evaluatedCandidates,
                selectedAperture, excessLength, bendPenalty, sourceEvidence, listenerEvidence, sameAcousticSpace,
                selectedObstructionBlocks, gameTime, challengerCount, eligibilityReason, visitedNodes, candidateCount,
                clusterCount, searchElapsedNanos, nodeBudgetExhausted, selectionReason, selectedRoutes,
                engineEvaluation, null);
        }

        // Fills the newer fields with defaults: reason ELIGIBLE when evaluated and
        // INELIGIBLE_FAMILY otherwise, candidateCount from evaluatedCandidates, clusterCount from
        // reachableCandidates and selection reason "legacy".
        public RouteResult(RouteClass routeClass,
                           boolean evaluated,
                           boolean cached,
                           double directTransmission,
                           double bestTransmission,
                           double selectedTransmission,
                           double effectiveTransmission,
                           int directOpenSamples,
                           int apertureProbes,
                           int reachableCandidates,
                           int evaluatedCandidates,
                           @Nullable Vec3 selectedAperture,
                           double excessLength,
                           double bendPenalty,
                           EndpointEvidence sourceEvidence,
                           EndpointEvidence listenerEvidence,
                           boolean sameAcousticSpace,
                           List<String> selectedObstructionBlocks,
                           long gameTime,
                           int challengerCount)
        {
            this(routeClass, evaluated, cached, directTransmission, bestTransmission, selectedTransmission,
                effectiveTransmission, directOpenSamples, apertureProbes, reachableCandidates, evaluatedCandidates,
                selectedAperture, excessLength, bendPenalty, sourceEvidence, listenerEvidence, sameAcousticSpace,
                selectedObstructionBlocks, gameTime, challengerCount,
                evaluated ? MultipathEligibilityPolicy.Reason.ELIGIBLE : MultipathEligibilityPolicy.Reason.INELIGIBLE_FAMILY,
                0, evaluatedCandidates, reachableCandidates, 0L, false, "legacy", List.of(), null, null);
        }

        // Copies every field except source authorization. sanitizeSourceAuthorization relies on
        // this.
        public RouteResult withSourceAuthorization(
            @Nullable PropellerOpenFieldAuthorization.OpenFieldAuthorization value)
        {
            return new RouteResult(routeClass, evaluated, cached, directTransmission, bestTransmission,
                selectedTransmission, effectiveTransmission, directOpenSamples, apertureProbes,
                reachableCandidates, evaluatedCandidates, selectedAperture, excessLength,
                bendPenalty, sourceEvidence, listenerEvidence, sameAcousticSpace,
                selectedObstructionBlocks, gameTime, challengerCount, eligibilityReason,
                visitedNodes, candidateCount, clusterCount, searchElapsedNanos, nodeBudgetExhausted,
                selectionReason, selectedRoutes, engineEvaluation, value);
        }

        // Copies every field except the engine evaluation. The top-level counters keep the values
        // derived from the earlier evaluation.
        public RouteResult withEngineEvaluation(@Nullable MultipathEngine.Evaluation value)
        {
            return new RouteResult(routeClass, evaluated, cached, directTransmission, bestTransmission,
                selectedTransmission, effectiveTransmission, directOpenSamples, apertureProbes,
                reachableCandidates, evaluatedCandidates, selectedAperture, excessLength,
                bendPenalty, sourceEvidence, listenerEvidence, sameAcousticSpace,
                selectedObstructionBlocks, gameTime, challengerCount, eligibilityReason,
                visitedNodes, candidateCount, clusterCount, searchElapsedNanos, nodeBudgetExhausted,
                selectionReason, selectedRoutes, value, sourceAuthorization);
        }

        // Defaults the reason to INELIGIBLE_FAMILY.
        public static RouteResult notEvaluated(double directTransmission, int directOpenSamples)
        {
            return notEvaluated(directTransmission, directOpenSamples,
                MultipathEligibilityPolicy.Reason.INELIGIBLE_FAMILY);
        }

        public static RouteResult notEvaluated(double directTransmission,
                                               int directOpenSamples,
                                               MultipathEligibilityPolicy.Reason reason)
        {
            // Both endpoints use placeholder evidence with space id "unknown". Best and effective
            // transmission equal direct, selected is 0.0, the bend penalty is 1.0 and the
            // selection reason is the lower-case reason name, such as "route_budget_zero" for
            // ROUTE_BUDGET_ZERO.
            EndpointEvidence unknown = new EndpointEvidence(false, 0, 0, "unknown", false);
            return new RouteResult(RouteClass.NOT_EVALUATED, false, false, directTransmission,
                directTransmission, 0.0, directTransmission, directOpenSamples, 0,
                0, 0, null, 0.0, 1.0, unknown, unknown, false, List.of(), 0L, 0,
                reason, 0, 0, 0, 0L, false, reason.name().toLowerCase(Locale.ROOT),
                List.of(), null, null);
        }

        // Copies every field except the cached flag.
        RouteResult withCached(boolean value)
        {
            return new RouteResult(routeClass, evaluated, value, directTransmission, bestTransmission,
                selectedTransmission, effectiveTransmission, directOpenSamples, apertureProbes,
                reachableCandidates, evaluatedCandidates, selectedAperture, excessLength,
                bendPenalty, sourceEvidence, listenerEvidence, sameAcousticSpace,
                selectedObstructionBlocks, gameTime, challengerCount, eligibilityReason,
                visitedNodes, candidateCount, clusterCount, searchElapsedNanos, nodeBudgetExhausted,
                selectionReason, selectedRoutes, engineEvaluation, sourceAuthorization);
        }

        // Copies every field except challengerCount.
        RouteResult withChallengerCount(int value)
        {
            return new RouteResult(routeClass, evaluated, cached, directTransmission, bestTransmission,
                selectedTransmission, effectiveTransmission, directOpenSamples, apertureProbes,
                reachableCandidates, evaluatedCandidates, selectedAperture, excessLength,
                bendPenalty, sourceEvidence, listenerEvidence, sameAcousticSpace,
                selectedObstructionBlocks, gameTime, value, eligibilityReason, visitedNodes,
                candidateCount, clusterCount, searchElapsedNanos, nodeBudgetExhausted,
                selectionReason, selectedRoutes, engineEvaluation, sourceAuthorization);
        }

        // True only when both endpoint evidences report outside.
        public boolean bothOutside()
        {
            return sourceEvidence.outside() && listenerEvidence.outside();
        }
    }

    /**
     * Any NaN or infinite coordinate makes the position non-finite.
     */
    private static boolean finite(Vec3 value)
    {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Converts a sampler result into a route-search sample. A null result becomes a failed sample.
     */
    private static MultipathRouteSearch.PathSample pathSample(
        @Nullable PropellerLargeEmitterOcclusion.SampleResult sample,
        double absorptionCoeff)
    {
        if (sample == null)
            return MultipathRouteSearch.PathSample.failedSample();
        // Transmission is exp(-max(0, occlusion) * absorption). Occlusion 1.5 with absorption 0.4
        // gives exp(-0.6) ≈ 0.549, and negative occlusion gives 1.0. The path is open unless solid
        // blocked, and the last flag is always false.
        return new MultipathRouteSearch.PathSample(
            Math.exp(-Math.max(0.0, sample.occlusion()) * absorptionCoeff),
            !sample.solidBlocked(), sample.solidOccluderHits(), sample.obstructionBlocks(),
            sample.blockerHits().stream()
                .map(hit -> new MultipathRouteSearch.BlockerEvidence(hit.ref(), hit.materialId(),
                    hit.occlusionContribution(), hit.worldHitPosition()))
                .toList(),
            false);
    }

    /**
     * Any Throwable from the block lookup becomes "<scene type>:unknown", so evaluate never fails
     * on a space-id lookup.
     */
    private static String acousticSpaceId(AcousticScene scene, Vec3 position)
    {
        try
        {
            return scene.blockAt(position).space().acousticId();
        }
        catch (Throwable ignored)
        {
            return scene.sceneInfo().type() + ":unknown";
        }
    }

    /**
     * Checks whether a point lies in an air component of its block's collision shape. Any
     * Throwable counts as not reachable.
     */
    static boolean reachableAirForTests(AcousticScene scene, Vec3 point)
    {
        try
        {
            AcousticBlockRef block = scene.blockAt(point);
            Vec3 local = scene.toLocalPosition(block, point);
            // Keeps only the fractional part of each local coordinate. A local x of 3.25 gives
            // 0.25, and a local y of -0.5 gives 0.5, because floor(-0.5) is -1.
            Vec3 fractional = new Vec3(local.x - Math.floor(local.x),
                local.y - Math.floor(local.y), local.z - Math.floor(local.z));
            return CollisionShapeTopology.topology(block)
                .componentContaining(fractional) != null;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    /**
     * Casts a ray from one point to the other, passing the block at the start point. The segment
     * is clear only when the local hit type is MISS, and any Throwable counts as not clear.
     */
    static boolean clearSegmentForTests(AcousticScene scene, Vec3 from, Vec3 to)
    {
        try
        {
            AcousticRayHit hit = scene.rayCast(from, to, scene.blockAt(from));
            return hit.localHit().getType() == HitResult.Type.MISS;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }
}
