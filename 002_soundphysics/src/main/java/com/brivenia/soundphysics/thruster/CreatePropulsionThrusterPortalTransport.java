/*
 * Decides whether a Create Propulsion thruster loop may use multipath routing and, if so, runs the
 * route search and turns the engine's evaluation into a PropellerObstructedPath.RouteResult.
 * evaluate first runs an ordered eligibility check. It then authorizes the source's open field,
 * compares the source's exterior domain with the listener's exposure, and builds endpoint
 * evidence, search settings, a sampler adapter and weighted direct blockers for MultipathEngine. A
 * static map remembers which route group id each source id and generation last registered. When
 * that id changes, the source turns ineligible, the domains disagree or the source is destroyed,
 * the old group's state is removed from both MultipathEngine and PropellerOpenFieldAuthorization.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.multipath.MultipathEligibilityPolicy;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerObstructedPath;
import com.brivenia.soundphysics.propeller.PropellerOpenFieldAuthorization;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CreatePropulsionThrusterPortalTransport {
    /**
     * Maps each source id and generation to the last group id registered for it, so stale engine
     * and authorization state can be released; entries are added only on the eligible path.
     */
    private static final ConcurrentMap<SourceGeneration, String> ROUTE_GROUPS = new ConcurrentHashMap<>();

    private CreatePropulsionThrusterPortalTransport() {
    }

    /**
     * Reads the current quality policy and delegates to the full evaluate with the same arguments.
     */
    public static PropellerObstructedPath.RouteResult evaluate(SoundPhysicsSoundPolicy.SoundContext context,
                                                               CreatePropulsionThrusterAudio.RouteAuthority authority, CreatePropulsionThrusterOcclusion.Result direct,
                                                               AcousticScene scene, Vec3 sourceCenter, Vec3 listenerPosition, double absorptionCoefficient,
                                                               long gameTime, @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                                               boolean underwater, PropellerObstructedPath.PathSampler sampler) {
        return evaluate(EffectiveQualityPolicy.current(), context, authority, direct, scene, sourceCenter, listenerPosition,
                absorptionCoefficient, gameTime, listenerExposure, underwater, sampler);
    }

    public static PropellerObstructedPath.RouteResult evaluate(EffectiveQualityPolicy quality, SoundPhysicsSoundPolicy.SoundContext context,
                                                               CreatePropulsionThrusterAudio.RouteAuthority authority, CreatePropulsionThrusterOcclusion.Result direct,
                                                               AcousticScene scene, Vec3 sourceCenter, Vec3 listenerPosition, double absorptionCoefficient,
                                                               long gameTime, @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                                               boolean underwater, PropellerObstructedPath.PathSampler sampler) {
        // Null when there is no authority; removeRouteGroup tolerates that, and eligibility
        // rejects a null authority, so replaceRouteGroup below always receives a non-null key.
        SourceGeneration sourceGeneration = authority == null ? null :
                new SourceGeneration(authority.sourceId(), authority.sourceGeneration());
        MultipathEligibilityPolicy.Decision eligibility = eligibility(quality, context, authority, direct, scene,
                sourceCenter, listenerPosition, absorptionCoefficient, underwater);
        if (!eligibility.eligible()) {
            removeRouteGroup(sourceGeneration);
            // Only reachable with a null direct result through the ineligible path, which then
            // reports transmission 1.0 and zero open samples.
            return PropellerObstructedPath.RouteResult.notEvaluated(direct == null ? 1.0D : direct.averageTransmission(),
                    direct == null ? 0 : direct.openSamples(), eligibility.reason());
        }
        // Registering before the next early return lets the domain-mismatch branch find and drop
        // this group again.
        replaceRouteGroup(sourceGeneration, eligibility.groupId());
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Either id falls back to the scene type plus ':unknown' if the block lookup throws;
        // eligibility has already rejected an unknown source space.
        String sourceSpace = acousticSpaceId(scene, sourceCenter), listenerSpace = acousticSpaceId(scene, listenerPosition);
        // Tells the open-field authorization which blocks belong to the thruster itself, judged by
        // controller position, width and the geometry space derived from the source space.
        Predicate<AcousticBlockRef> selfGeometry = reference -> CreatePropulsionThrusterOcclusion.isSourceGeometryBlock(reference,
                authority.controllerPosition(), authority.width(), authority.sourceGeometrySpace(sourceSpace));
        // The signature changes whenever controller position, width, source space or generation
        // change; the final argument is the cube of the width, so width 3 passes 27.
        PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization = PropellerOpenFieldAuthorization.evaluate(
                eligibility.groupId(), scene, sourceCenter, direct.samplePoints(), gameTime, selfGeometry,
                selfGeometrySignature(authority, sourceSpace), authority.width() * authority.width() * authority.width());
        // Only a usable listener exposure (present, not fail-closed, known domain) plus a known
        // source domain can trigger this; differing domains end evaluation as UNSAFE_AUDIO_STATE
        // and free the group.
        if (listenerExposure != null && !listenerExposure.failClosed() && listenerExposure.domain().known()
                && sourceAuthorization.domain().known() && !sourceAuthorization.domain().equals(listenerExposure.domain())) {
            removeRouteGroup(sourceGeneration);
            return PropellerObstructedPath.RouteResult.notEvaluated(direct.averageTransmission(), direct.openSamples(),
                    MultipathEligibilityPolicy.Reason.UNSAFE_AUDIO_STATE).withSourceAuthorization(sourceAuthorization);
        }
        // Source evidence sets its first flag when the successful depth is 0, counts 1 or 0 by
        // authorization, and uses the number of logical rays tested as its sample count.
        PropellerObstructedPath.EndpointEvidence source = new PropellerObstructedPath.EndpointEvidence(
                sourceAuthorization.successfulDepth() == 0, sourceAuthorization.authorized() ? 1 : 0,
                sourceAuthorization.logicalRaysTested(), sourceSpace, sourceAuthorization.authorized());
        // The listener counts as outside only with usable exposure whose smoothed value is above
        // zero; a null exposure also yields zero counts and a false first flag below.
        boolean listenerOutside = listenerExposure != null && !listenerExposure.failClosed()
                && listenerExposure.domain().known() && listenerExposure.smoothed() > 0.0D;
        PropellerObstructedPath.EndpointEvidence listener = new PropellerObstructedPath.EndpointEvidence(
                listenerExposure != null && listenerExposure.directSuccesses() > 0,
                listenerExposure == null ? 0 : listenerExposure.successfulRays(),
                listenerExposure == null ? 0 : listenerExposure.samples(), listenerSpace, listenerOutside);
        // Without listener exposure the search still runs, with an unavailable enclosure tagged
        // missing_listener_exposure.
        PropellerOutsideExposure.EnclosureEvidence enclosure = listenerExposure == null
                ? PropellerOutsideExposure.EnclosureEvidence.unavailable("missing_listener_exposure")
                : listenerExposure.enclosure();
        MultipathRouteSearch.ListenerEnclosureContext enclosureContext = new MultipathRouteSearch.ListenerEnclosureContext(
                enclosure.authoritative(), enclosure.authorized(), enclosure.shelterFactor(), enclosure.reason());
        // Converts the configured open-sample occlusion into a transmission threshold at the same
        // absorption; the direct path is clear only with no blockers and average transmission at
        // or above it.
        double directOpenThreshold = CreatePropulsionThrusterOcclusion.transmissionForOcclusion(
                config.propellerLargeEmitterOpenSampleOcclusion.get(), absorptionCoefficient);
        boolean directClear = direct.directBlockers().isEmpty() && direct.averageTransmission() >= directOpenThreshold;
        // Search distance is the smaller of the quality budget and the thruster's smoothed range,
        // so a range of 40 under a budget of 64 limits the search to 40 blocks.
        MultipathRouteSearch.Settings settings = new MultipathRouteSearch.Settings(Math.min(quality.opening().maxSearchDistance(), authority.smoothedRange()),
                quality.opening().maxSearchNodes(), quality.opening().maxCandidates(), quality.opening().maxRoutes(),
                config.multipathMinDirectionalSeparation.get(), quality.opening().apertureEnabled(),
                quality.opening().edgeEnabled(), config.multipathApertureGainScale.get(),
                config.multipathApertureAreaExponent.get(), config.multipathApertureDistancePenalty.get(),
                config.multipathEdgeGainScale.get(), config.multipathEdgeBendPenalty.get(),
                config.multipathEdgeCutoffScale.get(), 0.80D);
        // Adapts the propeller path sampler to the route search, turning each occlusion result
        // into transmission with this call's absorption coefficient; the three-argument form
        // forwards the blocker to skip.
        MultipathRouteSearch.PathSampler routeSampler = new MultipathRouteSearch.PathSampler() {
            @Override
            public MultipathRouteSearch.PathSample sample(Vec3 from, Vec3 to) {
                return pathSample(sampler.sample(from, to), absorptionCoefficient);
            }

            @Override
            public MultipathRouteSearch.PathSample sample(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignoredBlocker) {
                return pathSample(sampler.sample(from, to, ignoredBlocker), absorptionCoefficient);
            }
        };
        // Each direct blocker gets an equal share of weight, so four blockers get 0.25 each, plus
        // a strength of one minus its transmission clamped to [0, 1].
        List<MultipathRouteSearch.DirectBlocker> blockers = direct.directBlockers().stream()
                .map(blocker -> new MultipathRouteSearch.DirectBlocker(
                        blocker.ref(),
                        blocker.materialId(),
                        1.0D / Math.max(1, direct.directBlockers().size()),
                        Mth.clamp(1.0D - CreatePropulsionThrusterOcclusion.transmissionForOcclusion(
                                blocker.occlusionContribution(), absorptionCoefficient), 0.0D, 1.0D)))
                .toList();
        // Detailed recorder metrics are requested only when the config flag is on and the flight
        // recorder hooks also ask for them; apertures are qualified in source-attached mode.
        MultipathRouteSearch.Request search = new MultipathRouteSearch.Request(scene, sourceCenter, listenerPosition,
                direct.samplePoints(), directClear, sourceAuthorization.authorized(), listenerOutside, settings,
                routeSampler, blockers, direct.sampleWeights(), config.multipathRecorderDetail.get()
                        && SpraFlightRecorderHooks.detailedMetricsRequested(), MultipathRouteSearch.ApertureQualificationMode.SOURCE_ATTACHED,
                new MultipathRouteSearch.ExteriorApertureContext(sourceAuthorization.authorized(), sourceAuthorization.domain(),
                        sourceAuthorization.successfulDepth(), sourceSpace, listenerSpace, enclosureContext));
        // The request carries both scene versions, a nanosecond timestamp and the configured route
        // switch time alongside the eligibility decision whose group id keys the engine state.
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(new MultipathEngine.Request(eligibility, search,
                scene.acousticVersion(), scene.acousticTopologyVersion(), sourceCenter, listenerPosition, gameTime,
                System.nanoTime(), config.multipathRouteSwitchMs.get()));
        // Passes whether source and listener share an acoustic space and attaches the source
        // authorization to the result.
        return PropellerObstructedPath.fromFiniteEmitterEvaluation(direct.averageTransmission(), direct.openSamples(),
                evaluation, source, listener, sourceSpace.equals(listenerSpace), gameTime, sourceAuthorization);
    }

    /**
     * Checks run in a fixed order and the first failing reason is returned, so a relative source
     * that is also underwater reports RELATIVE_SOURCE; only when all pass is the route group id
     * returned.
     */
    private static MultipathEligibilityPolicy.Decision eligibility(EffectiveQualityPolicy quality,
                                                                   SoundPhysicsSoundPolicy.SoundContext context, @Nullable CreatePropulsionThrusterAudio.RouteAuthority authority,
                                                                   @Nullable CreatePropulsionThrusterOcclusion.Result direct, AcousticScene scene, Vec3 source, Vec3 listener, double absorption, boolean underwater) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null || !quality.multipath()) return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.DISABLED);
        // The direct occlusion result must carry exactly seven sample points; any other count is
        // treated as an ineligible family.
        if (authority == null || direct == null || direct.samplePoints().size() != 7)
            return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.INELIGIBLE_FAMILY);
        if (context.relative()) return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.RELATIVE_SOURCE);
        boolean validatedManagedThruster = authority != null && SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(context);
        // No-attenuation sounds are allowed only when the context is a Create Propulsion thruster
        // loop.
        if (context.noAttenuation() && !validatedManagedThruster)
            return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.NO_ATTENUATION);
        if (context.streaming()) return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.STREAMING_SOURCE);
        if (DiagnosticRuntimeOverrides.propellerSafeMode())
            return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.SAFE_MODE_EXCLUSION);
        if (underwater) return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.UNDERWATER);
        // Covers non-finite points, absorption at or below 1e-8, a source more than 0.01 blocks
        // from the sphere centre, zero amplitude or range, and a listener beyond range plus
        // radius; with range 100 and radius 4, a listener 105 blocks away fails.
        if (!finite(source) || !finite(listener) || absorption <= 1.0E-8D
                || source.distanceToSqr(authority.sphere().center()) > 0.0001D || authority.groupScaledAmplitude() <= 0.0F
                || authority.smoothedRange() <= 0.0D || source.distanceTo(listener) > authority.smoothedRange() + authority.sphere().radius())
            return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.INVALID_POSITION);
        if (quality.opening().maxRoutes() <= 0) return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.ROUTE_BUDGET_ZERO);
        String sourceSpace = acousticSpaceId(scene, source);
        // acousticSpaceId returns this suffix when its lookup throws, so a failed lookup lands
        // here.
        if (sourceSpace.endsWith(":unknown"))
            return MultipathEligibilityPolicy.ineligible(MultipathEligibilityPolicy.Reason.UNSAFE_AUDIO_STATE);
        return MultipathEligibilityPolicy.eligible(routeGroupId(authority, sourceSpace));
    }

    /**
     * Builds createpropulsion:<emitterKey>@<generation>:<space>; because the space is part of it,
     * a source whose acoustic space changes gets a new id and replaceRouteGroup frees the old one.
     */
    static String routeGroupId(CreatePropulsionThrusterAudio.RouteAuthority authority, String sourceSpace) {
        return "createpropulsion:" + authority.emitterKey() + "@" + authority.sourceGeneration() + ":" + sourceSpace;
    }

    /**
     * A null sampler result becomes a failed sample; otherwise the path is open when not solid
     * blocked, and each blocker hit is copied with its material, occlusion contribution and hit
     * position.
     */
    private static MultipathRouteSearch.PathSample pathSample(@Nullable PropellerLargeEmitterOcclusion.SampleResult result, double absorptionCoefficient) {
        if (result == null) return MultipathRouteSearch.PathSample.failedSample();
        return new MultipathRouteSearch.PathSample(CreatePropulsionThrusterOcclusion.transmissionForOcclusion(
                result.occlusion(), absorptionCoefficient), !result.solidBlocked(), result.solidOccluderHits(), result.obstructionBlocks(),
                result.blockerHits().stream().map(hit -> new MultipathRouteSearch.BlockerEvidence(hit.ref(), hit.materialId(),
                        hit.occlusionContribution(), hit.worldHitPosition())).toList(), false);
    }

    /**
     * Any Throwable from the block lookup is swallowed and replaced by the scene type plus
     * ':unknown'.
     */
    private static String acousticSpaceId(AcousticScene scene, Vec3 position) {
        try {
            return scene.blockAt(position).space().acousticId();
        } catch (Throwable ignored) {
            return scene.sceneInfo().type() + ":unknown";
        }
    }

    // FNV-style hash over the inputs that define the thruster's own geometry.
    static long selfGeometrySignature(CreatePropulsionThrusterAudio.RouteAuthority authority,
                                      String sourceAcousticSpace) {
        // Each step XORs one input into the hash and multiplies by the same prime, so input order
        // matters; a null controller position is folded in as Long.MIN_VALUE.
        long hash = -3750763034362895579L;
        hash = (hash ^ (authority.controllerPosition() == null ? Long.MIN_VALUE : authority.controllerPosition().asLong())) * 1099511628211L;
        hash = (hash ^ authority.width()) * 1099511628211L;
        hash = (hash ^ sourceAcousticSpace.hashCode()) * 1099511628211L;
        return (hash ^ authority.sourceGeneration()) * 1099511628211L;
    }

    /**
     * A null vector counts as not finite, so missing positions fail eligibility.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Frees the group for exactly this id and generation; another generation of the same id keeps
     * its own entry.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        removeRouteGroup(new SourceGeneration(sourceId, generation));
    }

    /**
     * Re-registering the same id changes nothing beyond the put; a different previous id has its
     * engine and authorization state removed.
     */
    private static void replaceRouteGroup(SourceGeneration sourceGeneration, String groupId) {
        String previous = ROUTE_GROUPS.put(sourceGeneration, groupId);
        if (previous != null && !previous.equals(groupId)) {
            removeGroup(previous);
        }
    }

    private static void removeRouteGroup(@Nullable SourceGeneration sourceGeneration) {
        if (sourceGeneration == null) return;
        String groupId = ROUTE_GROUPS.remove(sourceGeneration);
        if (groupId == null) return;
        removeGroup(groupId);
    }

    /**
     * Both stores are keyed by group id and are released together.
     */
    private static void removeGroup(String groupId) {
        MultipathEngine.removeGroup(groupId);
        PropellerOpenFieldAuthorization.removeGroup(groupId);
    }

    /**
     * Releases every remembered group's state, then empties the map.
     */
    public static void clear() {
        for (String groupId : ROUTE_GROUPS.values()) removeGroup(groupId);
        ROUTE_GROUPS.clear();
    }

    /**
     * Map key pairing a source id with its generation; record equality compares both fields.
     */
    private record SourceGeneration(int sourceId, long generation) {
    }
}
