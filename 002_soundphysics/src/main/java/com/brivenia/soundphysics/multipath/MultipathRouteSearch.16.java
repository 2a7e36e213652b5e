/*
 * Finds indirect sound routes from a source's emitter points to the listener through portal
 * openings, and turns them into scored aperture candidates. `directSamples` first samples each
 * emitter straight to the listener. `preparePortalWork` then builds one `PairWork` per emitter
 * that crosses a portal or is blocked, testing straight attachment rays to targets on the portal.
 * `scheduleBendAttempts` shares an `AttachmentBudget` and a boundary work budget round-robin
 * across portals, building obstruction-boundary bend candidates lazily through
 * `materializeNextBoundaryRequest`. `evaluatePortal` reduces a portal's qualification to a
 * `Candidate` with amplitude, cutoff and score, or counts why it was rejected.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers and nested value types; all mutable search state lives in the
 * `PortalWork`, `PairWork` and budget objects passed between the methods.
 */
public final class MultipathRouteSearch
{
    /**
     * Sorts pairs by ascending deferred rank, with ties broken by sample index, so pairs of equal
     * rank keep emitter order and the result is deterministic.
     */
    private static final Comparator<PairWork> PAIR_WORK_ORDER = Comparator
        .comparingDouble(PairWork::deferredRank)
        .thenComparingInt(pair -> pair.sampleIndex);

    /**
     * Outcomes of one materialization step: `scheduleBendAttempts` counts `CANDIDATE_READY` and
     * `REQUEST_PROCESSED` as progress, while the two exhausted results do not, which lets its loop
     * end.
     */
    private enum MaterializationResult
    {
        CANDIDATE_READY,
        REQUEST_PROCESSED,
        PORTAL_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED
    }

    /**
     * Caps attachment ray calls across every portal in one scheduling run; a negative limit is
     * treated as zero, so every acquire then fails.
     */
    private static final class AttachmentBudget
    {
        private final int limit;
        private final MultipathPortalDiagnostics.Collector diagnostics;
        private int consumed;

        private AttachmentBudget(int limit, MultipathPortalDiagnostics.Collector diagnostics)
        {
            this.limit = Math.max(0, limit);
            this.diagnostics = diagnostics;
        }

        /**
         * Counts a call and reports it to diagnostics only when it succeeds; for example, with
         * limit 2 the third call returns false and consumed stays at 2.
         */
        boolean tryAcquire()
        {
            if(this.consumed >= this.limit)
            {
                return false;
            }
            this.consumed++;
            this.diagnostics.attachmentRayCall();
            return true;
        }

        boolean exhausted()
        {
            return this.consumed >= this.limit;
        }

        /**
         * Because consumed only grows inside `tryAcquire` while below the limit, this is simply
         * limit minus consumed.
         */
        int remaining()
        {
            return Math.max(0, this.limit - this.consumed);
        }
    }

    /**
     * Checks run in a fixed order and each failure bumps exactly one rejection counter: aperture
     * disabled, then no eligible samples, no attached samples, and zero ownership or no
     * recoveries. A degenerate arrival normal returns null without counting any rejection.
     */
    private static @Nullable Candidate evaluatePortal(
        Request request, PortalWork work, Counter rejections,
        MultipathPortalDiagnostics.Collector diagnostics)
    {
        PortalComponent portal = work.portal;
        List<PortalComponent> routePortals = work.routePortals;
        if(!request.settings().apertureEnabled())
        {
            rejections.apertureTopology++;
            return null;
        }
        PortalQualification qualification = qualifyPortal(request, work, diagnostics);
        if(qualification.eligibleSamples() <= 0)
        {
            rejections.ownership++;
            return null;
        }
        if(qualification.attachedSamples() <= 0)
        {
            rejections.sourceVisibility++;
            return null;
        }
        double ownedFraction = qualification.provisionalOwnership();
        if(ownedFraction <= 0.0D || qualification.recoveries().isEmpty())
        {
            rejections.ownership++;
            return null;
        }
        double visibleFraction = qualification.visibleFraction();
        double routeLength = qualification.meanRouteLength();
        double excessLength = qualification.meanExcessLength();
        double bendAngle = qualification.meanSourceBendAngle();
        // The narrowest portal along the route limits the sound. The portal's own area is used
        // only when the route list is empty, and the floor of 1e-8 keeps the area strictly
        // positive for the exponential and openness terms.
        double bottleneckArea = routePortals.stream().mapToDouble(PortalComponent::area)
            .min().orElse(portal.area());
        bottleneckArea = Math.max(1.0E-8D, bottleneckArea);
        // Saturating response that rises toward 1 for wide openings; an area of 4 gives 1 - e^-1 ≈
        // 0.632 before the exponent is applied.
        double areaResponse = Math.pow(1.0D - Math.exp(-bottleneckArea / 4.0D),
            request.settings().apertureAreaExponent());
        // Example: a mean response of 0.8, a visible fraction of 0.25 (sqrt 0.5), an area response
        // of 0.632 and a gain of 1.0 give 0.8 × 0.5 × 0.632 ≈ 0.253.
        double amplitude = Mth.clamp(
            qualification.meanSampleResponse() * Math.sqrt(visibleFraction) *
                areaResponse * request.settings().apertureGainScale(), 0.0D, 1.0D);
        // Maps area onto [0, 1): an area of 2 gives 0.5 and an area of 4 gives about 0.667.
        double openness = bottleneckArea / (bottleneckArea + 2.0D);
        // Low-pass cutoff grows with openness and visibility; an openness of 0.5 with a visible
        // fraction of 0.25 gives 0.22 + 0.75 × 0.5 × 0.5 = 0.4075.
        double cutoff = Mth.clamp(0.22D + 0.75D * openness * Math.sqrt(visibleFraction),
            0.08D, 1.0D);
        // The candidate is anchored at the last portal on the route, so its position, cell and
        // normal all come from that portal's space.
        PortalComponent arrival = routePortals.getLast();
        Vec3 worldNormal = request.scene().toWorldDirection(portalSpaceId(arrival),
            new Vec3(arrival.localNormal().step()));
        if(worldNormal == null || worldNormal.lengthSqr() <= 1.0E-12D)
        {
            return null;
        }
        // Insertion order and de-duplication keep the space list stable: the portal's spaces come
        // first, then the source's and listener's spaces if they are new. More than one entry
        // marks the candidate as spanning spaces.
        LinkedHashSet<String> spaces = new LinkedHashSet<>(portal.participatingSpaces());
        addEndpointSpace(request, request.sourcePosition(), spaces);
        addEndpointSpace(request, request.listenerPosition(), spaces);
        // A 3% bonus applies when the portal plane separates the source from the listener, or when
        // exactly one endpoint lies on the plane.
        double planePrior = ownsPortalCrossing(request, portal) ? 1.03D : 1.0D;
        // Example: an amplitude of 0.253 with an owned fraction of 0.64 (sqrt 0.8) and the plane
        // prior gives 0.253 × 0.8 × 1.03 ≈ 0.208.
        double score = amplitude * Math.sqrt(ownedFraction) * planePrior;
        List<RouteThroat> routeThroats = routePortals.stream()
            .map(RouteThroat::from)
            .toList();
        // Bends from the path label are added to at most one source-side bend, which is counted
        // when any recovery used a one-bend attachment.
        int pathBends = portal.pathLabel() == null ? 0 : portal.pathLabel().bends();
        int sourceBends = qualification.recoveries().stream()
            .anyMatch(recovery -> recovery.attachmentKind() ==
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND) ? 1 : 0;
        return new Candidate(portal.stableId(), RouteClass.APERTURE, portalSpaceId(arrival),
            BlockPos.containing(arrival.localPosition()), arrival.localPosition(),
            arrival.worldPosition(), worldNormal.normalize(),
            new Vec3(arrival.localNormal().step()), portal.stableId(), null,
            List.copyOf(spaces), spaces.size() > 1, routeLength, excessLength,
            portal.area(), bottleneckArea, visibleFraction,
            pathBends + sourceBends, bendAngle, qualification.materialCrossings(),
            qualification.materials(), amplitude, cutoff, score, 0, ownedFraction,
            qualification.recoveries(), routeThroats);
    }

    /**
     * Intersects the segment from emitter to listener with the portal plane in the portal's local
     * space. Unmappable points, segments parallel to the plane, and hits within 1e-6 of either end
     * all count as no crossing.
     */
    private static boolean sampleCrossesPortal(Request request, PortalComponent portal, Vec3 emitter)
    {
        Vec3 emitterLocal = request.scene().toLocalPosition(portalSpaceId(portal), emitter);
        Vec3 listenerLocal = request.scene().toLocalPosition(
            portalSpaceId(portal), request.listenerPosition());
        if(emitterLocal == null || listenerLocal == null)
        {
            return false;
        }
        double from = axisValue(emitterLocal, portal.plane().axis());
        double to = axisValue(listenerLocal, portal.plane().axis());
        double denominator = to - from;
        if(Math.abs(denominator) <= 1.0E-12D)
        {
            return false;
        }
        // Example: with the emitter at 2 on the axis, the listener at 6 and the plane at 5, t = 3
        // / 4 = 0.75.
        double t = (portal.plane().coordinate() - from) / denominator;
        if(t <= 1.0E-6D || t >= 0.999999D)
        {
            return false;
        }
        Vec3 crossing = emitterLocal.lerp(listenerLocal, t);
        // Projects the hit point onto the plane's two in-plane axes: (y, z) for an X plane, (x, z)
        // for a Y plane and (x, y) for a Z plane. Patches are tested in those coordinates.
        double u = switch(portal.plane().axis())
        {
            case X -> crossing.y;
            case Y, Z -> crossing.x;
        };
        double v = switch(portal.plane().axis())
        {
            case X, Y -> crossing.z;
            case Z -> crossing.y;
        };
        return portal.patches().stream().anyMatch(patch -> patch.contains(u, v));
    }

    /**
     * Produces one sample per emitter point at the same index, because `preparePortalWork` reads
     * `directSamples` by emitter index.
     */
    private static List<PathSample> directSamples(
        Request request, MultipathPortalDiagnostics.Collector diagnostics)
    {
        ArrayList<PathSample> direct = new ArrayList<>(request.emitterPoints().size());
        // A failed or throwing sampler must not hide the direct path, so the fallback follows the
        // request's own direct-clear flag: full transmission if clear, otherwise blocked.
        PathSample fallback = request.directClear()
            ? new PathSample(1.0D, true, 0, List.of())
            : PathSample.blocked();
        for(Vec3 emitter : request.emitterPoints())
        {
            try
            {
                PathSample sample = samplePath(request, emitter, request.listenerPosition(), diagnostics);
                direct.add(sample == null || sample.samplerFailure() ? fallback : sample);
            }
            catch(Throwable ignored)
            {
                direct.add(fallback);
            }
        }
        return List.copyOf(direct);
    }

    /**
     * Records the sampler call before sampling, so failed calls are counted too. A null result or
     * any thrown exception becomes a failed sample instead of propagating.
     */
    private static PathSample samplePath(
        Request request, Vec3 from, Vec3 to, MultipathPortalDiagnostics.Collector diagnostics)
    {
        diagnostics.sourceSideSamplerCall();
        try
        {
            PathSample sample = request.pathSampler().sample(from, to);
            return sample == null ? PathSample.failedSample() : sample;
        }
        catch(Throwable ignored)
        {
            return PathSample.failedSample();
        }
    }

    /**
     * Uses signed distances of the source and listener from the plane. Their product must fall
     * below -1e-6 for them to be on opposite sides; for example, -0.5 and 2 give -1 and return
     * true. If both endpoints lie within 1e-4 of the plane, the result is false.
     */
    private static boolean ownsPortalCrossing(Request request, PortalComponent portal)
    {
        Vec3 sourceLocal = request.scene().toLocalPosition(
            portalSpaceId(portal), request.sourcePosition());
        Vec3 listenerLocal = request.scene().toLocalPosition(
            portalSpaceId(portal), request.listenerPosition());
        if(sourceLocal == null || listenerLocal == null)
        {
            return false;
        }
        double sourceSide = axisValue(sourceLocal, portal.plane().axis()) -
            portal.plane().coordinate();
        double listenerSide = axisValue(listenerLocal, portal.plane().axis()) -
            portal.plane().coordinate();
        boolean opposite = sourceSide * listenerSide < -1.0E-6D;
        boolean endpointOnPlane =
            (Math.abs(sourceSide) <= 1.0E-4D && Math.abs(listenerSide) > 1.0E-4D) ||
                (Math.abs(listenerSide) <= 1.0E-4D && Math.abs(sourceSide) > 1.0E-4D);
        return opposite || endpointOnPlane;
    }

    /**
     * Emitters that cannot be mapped into the portal's space are skipped, so a pair's sample index
     * always stays the original emitter index rather than its position in the pair list.
     */
    private static PortalWork preparePortalWork(
        Request request,
        PortalComponent portal,
        List<PortalComponent> routePortals,
        List<PathSample> directSamples,
        MultipathPortalDiagnostics.Collector diagnostics,
        int schedulingRank)
    {
        List<Vec3> localTargets = portalAttachmentTargets(portal);
        ArrayList<PairWork> pairs = new ArrayList<>();
        for(int i = 0; i < request.emitterPoints().size(); i++)
        {
            Vec3 emitter = request.emitterPoints().get(i);
            Vec3 emitterLocal = request.scene().toLocalPosition(portalSpaceId(portal), emitter);
            if(emitterLocal == null)
            {
                continue;
            }
            double weight = request.emitterWeights().get(i);
            PathSample direct = directSamples.get(i);
            double directTransmission = Mth.clamp(direct.transmission(), 0.0D, 1.0D);
            boolean crossing = sampleCrossesPortal(request, portal, emitter);
            boolean directBlocked = !direct.geometricallyClear() ||
                directTransmission < request.settings().visibleTransmission();
            // An emitter that already reaches the listener clearly and whose line does not pass
            // through the portal gets no pair.
            if(!crossing && !directBlocked)
            {
                continue;
            }
            diagnostics.emitterPortalPair();
            ArrayList<Vec3> emitterTargets = new ArrayList<>(localTargets.size() + 1);
            // The emitter-specific target goes first so it receives target rank 0; the portal's
            // shared targets follow, with duplicates left out.
            emitterTargets.add(emitterAttachmentTarget(portal, emitterLocal));
            for(Vec3 target : localTargets)
            {
                addDistinctTarget(emitterTargets, target);
            }
            ArrayList<Attachment> straightAttachments = new ArrayList<>();
            ArrayList<BlockedTargetWork> blockedTargets = new ArrayList<>();
            for(Vec3 localTarget : emitterTargets)
            {
                Vec3 insetLocal = insetTarget(portal, localTarget, emitterLocal);
                Vec3 worldTarget = request.scene().toWorldPosition(portalSpaceId(portal), insetLocal);
                if(worldTarget == null)
                {
                    continue;
                }
                PathSample route = samplePath(request, emitter, worldTarget, diagnostics);
                double routeTransmission = Mth.clamp(route.transmission(), 0.0D, 1.0D);
                MultipathPortalDiagnostics.AttachmentFailureMode failure = attachmentFailure(
                    request, portal, worldTarget, route, routeTransmission);
                // A null failure means the straight ray reached the target. The attachment then
                // has a single leg, with a second-leg transmission and bend response of 1.0 and
                // exactly one ray call.
                if(failure == null)
                {
                    Attachment attachment = new Attachment(
                        worldTarget, routeTransmission, Math.max(0, route.materialCrossings()),
                        route.materials(), MultipathPortalDiagnostics.AttachmentKind.STRAIGHT,
                        null, -1, null, emitter.distanceTo(worldTarget), 0.0D, 0.0D,
                        routeTransmission, 1.0D, 1.0D, 1);
                    straightAttachments.add(attachment);
                    continue;
                }
                diagnostics.attachmentFailure(failure);
                // The detailed diagnostic record is built only when detail is enabled; otherwise
                // null is passed.
                diagnostics.attachment(diagnostics.detailEnabled()
                    ? attachmentDiagnostic(portal.stableId(), schedulingRank, i, emitter, weight,
                        worldTarget, directTransmission, route, routeTransmission, failure)
                    : null);
                // Only geometric blocks keep their blocker evidence and become blocked targets for
                // later boundary work. Other failure modes are just recorded.
                if(failure == MultipathPortalDiagnostics.AttachmentFailureMode.GEOMETRIC_BLOCKED)
                {
                    List<IndexedBlockerEvidence> blockers = retainBlockerEvidence(
                        request.scene(), worldTarget, route.blockers());
                    blockedTargets.add(new BlockedTargetWork(
                        emitterTargets.indexOf(localTarget), worldTarget, blockers,
                        blockedTargetStableKey(worldTarget, blockers)));
                }
            }
            PairWork pair = new PairWork(i, emitter, weight, directTransmission,
                crossing, blockedTargets);
            // Straight attachments are offered to the pair only after it exists, letting
            // `PairWork.consider` decide which of them to keep.
            for(Attachment attachment : straightAttachments)
            {
                pair.consider(attachment);
            }
            pairs.add(pair);
        }
        pairs.sort(PAIR_WORK_ORDER);
        return new PortalWork(portal, routePortals, schedulingRank, pairs);
    }

    /**
     * Each pass gives every portal at most one initial bend attempt, or one boundary
     * materialization step plus an attempt if that step made a candidate ready. Passes repeat
     * until the attachment budget runs out or a full pass makes no progress. Afterwards, every
     * pair that is still untested is reported under the reason it was left.
     */
    private static void scheduleBendAttempts(
        Request request,
        List<PortalWork> portalWorks,
        AttachmentBudget budget,
        MultipathPortalDiagnostics.Collector diagnostics,
        BoundaryWorkCache boundaryCache,
        BoundaryQualificationBudget workBudget,
        int preliminaryFeatureLimit)
    {
        // Returning here also skips the final accounting loop, so nothing is recorded as untested
        // when the budget was already empty.
        if(budget.exhausted())
        {
            return;
        }
        while(!budget.exhausted())
        {
            boolean progress = false;
            for(PortalWork portal : portalWorks)
            {
                if(budget.exhausted())
                {
                    break;
                }
                PairWork pair = nextAttemptablePair(portal);
                if(pair != null)
                {
                    // The portal is marked admitted before the attempt, so it stays admitted even
                    // if the attempt makes no ray call.
                    admitPortal(portal);
                    boolean attempted = attemptBendCandidate(request, portal, pair, budget, 0, diagnostics);
                    if(attempted)
                    {
                        portal.initialAttemptReceived = true;
                        progress = true;
                        // A successful attempt uses up this portal's turn in the pass, so no
                        // boundary work is materialized for it until the next pass.
                        continue;
                    }
                }
                // Once the boundary work budget is gone, portals without ready pairs make no
                // progress, which eventually ends the loop.
                if(workBudget.exhausted())
                {
                    continue;
                }
                MaterializationResult result = materializeNextBoundaryRequest(request, portal,
                    boundaryCache, workBudget, diagnostics, preliminaryFeatureLimit);
                if(result == MaterializationResult.CANDIDATE_READY)
                {
                    progress = true;
                    pair = nextAttemptablePair(portal);
                    if(pair != null)
                    {
                        admitPortal(portal);
                        boolean attempted = attemptBendCandidate(request, portal, pair,
                            budget, 0, diagnostics);
                        if(attempted)
                        {
                            portal.initialAttemptReceived = true;
                        }
                        progress |= attempted;
                    }
                }
                else if(result == MaterializationResult.REQUEST_PROCESSED)
                {
                    progress = true;
                }
            }
            if(!progress)
            {
                break;
            }
        }
        for(PortalWork portal : portalWorks)
        {
            for(PairWork pair : portal.pairs)
            {
                // Pairs are classified in priority order: still attemptable, then boundary budget
                // exhausted, then deferred bend work that was never built.
                if(pair.canAttempt())
                {
                    recordBudgetNotTested(portal, pair, diagnostics);
                    continue;
                }
                if(pair.boundaryWorkBudgetExhausted)
                {
                    recordBoundaryWorkNotTested(portal, pair, diagnostics);
                    continue;
                }
                if(pair.hasDeferredBendWork())
                {
                    boundaryCache.stats.deferredPairsNeverMaterialized++;
                    if(workBudget.exhausted())
                    {
                        pair.boundaryWorkBudgetExhausted = true;
                        recordBoundaryWorkNotTested(portal, pair, diagnostics);
                    }
                    else
                    {
                        recordDeferredBudgetNotTested(portal, pair, diagnostics);
                    }
                }
            }
        }
    }

    private static void admitPortal(PortalWork portal)
    {
        portal.budgetAdmitted = true;
    }

    /**
     * Handles at most one boundary request for the portal's next qualifying pair. A pair's first
     * request also charges one pair materialization. Requests are de-duplicated by quantized
     * emitter, quantized target and boundary identity before any candidates are computed.
     */
    private static MaterializationResult materializeNextBoundaryRequest(
        Request request,
        PortalWork portal,
        BoundaryWorkCache cache,
        BoundaryQualificationBudget workBudget,
        MultipathPortalDiagnostics.Collector diagnostics,
        int preliminaryFeatureLimit)
    {
        PairWork pair = portal.nextQualificationPair();
        if(pair == null)
        {
            return MaterializationResult.PORTAL_EXHAUSTED;
        }
        cache.stats.portalsProbedForBoundaryWork++;
        if(!pair.pairMaterializationStarted)
        {
            if(!workBudget.tryAcquirePairMaterialization())
            {
                pair.boundaryWorkBudgetExhausted = true;
                return MaterializationResult.WORK_BUDGET_EXHAUSTED;
            }
            pair.pairMaterializationStarted = true;
            cache.stats.pairsMaterialized++;
        }
        BoundaryRequestSeed seed = pair.nextBoundaryRequest();
        // A pair with no requests left is finished, and the portal is reported as exhausted for
        // this step.
        if(seed == null)
        {
            pair.finishQualification(cache.stats);
            return MaterializationResult.PORTAL_EXHAUSTED;
        }
        // When the request limit is hit, the pair is also marked materialized so it stops asking
        // for boundary work.
        if(!workBudget.tryAcquireBoundaryRequest())
        {
            cache.stats.uniqueBoundaryRequestsSkippedByQualificationLimit++;
            diagnostics.boundaryRequestSkippedByQualificationLimit(
                portal.portal.stableId(), portal.schedulingRank, pair.sampleIndex);
            pair.boundaryWorkBudgetExhausted = true;
            pair.candidatesMaterialized = true;
            return MaterializationResult.WORK_BUDGET_EXHAUSTED;
        }
        pair.requestsStarted++;
        cache.stats.uniqueBoundaryRequestsStarted++;
        diagnostics.boundaryRequestStarted(portal.portal.stableId(), portal.schedulingRank,
            pair.sampleIndex);
        BlockedTargetWork blockedTarget = seed.target();
        BlockerEvidence blocker = seed.blocker().evidence();
        ObstructionBoundary boundary = cache.resolveBoundary(
            request, pair.emitter, blockedTarget.worldTarget(), blocker, diagnostics);
        // A null boundary after the budget ran out is treated as exhaustion; otherwise the request
        // simply yielded nothing.
        if(boundary == null)
        {
            if(workBudget.exhausted())
            {
                pair.boundaryWorkBudgetExhausted = true;
                pair.candidatesMaterialized = true;
                return MaterializationResult.WORK_BUDGET_EXHAUSTED;
            }
            pair.finishQualificationIfNecessary(cache.stats, diagnostics,
                portal.portal.stableId(), portal.schedulingRank);
            return MaterializationResult.REQUEST_PROCESSED;
        }
        BoundaryCandidateRequestKey key = new BoundaryCandidateRequestKey(
            quantizedVecKey(pair.emitter), quantizedVecKey(blockedTarget.worldTarget()),
            boundary.identity());
        // Adding to the set fails for a repeated key, so an identical emitter, target and boundary
        // combination is counted but not computed again.
        if(!pair.boundaryCandidateRequests.add(key))
        {
            cache.stats.duplicateBoundaryCandidateRequests++;
            pair.finishQualificationIfNecessary(cache.stats, diagnostics,
                portal.portal.stableId(), portal.schedulingRank);
            return MaterializationResult.REQUEST_PROCESSED;
        }
        BoundaryCandidateRequest candidateRequest = new BoundaryCandidateRequest(
            blockedTarget.worldTarget(), blocker, boundary);
        cache.stats.uniqueBoundaryCandidateRequests++;
        List<BendCandidate> completed = candidatesForBoundaryRequest(
            request, pair.emitter, candidateRequest, cache, workBudget, preliminaryFeatureLimit);
        cache.stats.completedBoundaryCandidates += completed.size();
        diagnostics.boundaryCandidatesCompleted(
            portal.portal.stableId(), portal.schedulingRank, pair.sampleIndex, completed.size());
        pair.commitCandidates(completed, cache.stats);
        // If this request drained the work budget, the pair is closed as exhausted instead of
        // being finished normally.
        if(workBudget.exhausted())
        {
            pair.boundaryWorkBudgetExhausted = true;
            pair.candidatesMaterialized = true;
        }
        else
        {
            pair.finishQualificationIfNecessary(cache.stats, diagnostics,
                portal.portal.stableId(), portal.schedulingRank);
        }
        // Reports ready whenever the pair can now attempt a bend, even if the budget just ran out.
        return pair.canAttempt()
            ? MaterializationResult.CANDIDATE_READY
            : workBudget.exhausted()
                ? MaterializationResult.WORK_BUDGET_EXHAUSTED
                : MaterializationResult.REQUEST_PROCESSED;
    }

    /**
     * Choosing the pair with the fewest attempts, then the lowest sample index, spreads bend
     * attempts evenly over a portal's emitters.
     */
    private static @Nullable PairWork nextAttemptablePair(PortalWork portal)
    {
        return portal.pairs.stream()
            .filter(PairWork::canAttempt)
            .min(Comparator.comparingInt((PairWork pair) -> pair.attempts)
                .thenComparingInt(pair -> pair.sampleIndex))
            .orElse(null);
    }

    public enum RouteClass
    {
        EXTERIOR_APERTURE,
        APERTURE,
        EDGE_DIFFRACTION,

    }

    /**
     * Evidence for one blocker reported by the path sampler.
     *
     * <p>A missing {@code materialId} becomes {@code "unknown"} and negative
     * {@code lossContribution} values are clamped to {@code 0.0};
     * {@code worldHitPosition} is optional.</p>
     */
    public record BlockerEvidence(
        AcousticBlockRef ref,
        String materialId,
        double lossContribution,
        @Nullable Vec3 worldHitPosition
    )
    {
        public BlockerEvidence
        {
            materialId = materialId == null ? "unknown" : materialId;
            lossContribution = Math.max(0.0D, lossContribution);
        }

        /**
         * For a block at (1, 64, -3), this yields the space's acoustic id followed by
         * ":blocker:1:64:-3".
         */
        public String stableId()
        {
            BlockPos pos = this.ref.pos();
            return this.ref.space().acousticId() + ":blocker:" + pos.getX() + ":" +
                pos.getY() + ":" + pos.getZ();
        }
    }

    /**
     * One entry per portal along a route, in route order, as exposed on a candidate.
     */
    public record RouteThroat(
        String stableId,
        String acousticSpaceId,
        BlockPos localCell,
        Vec3 localPosition,
        Vec3 localNormal,
        double area)
    {
        /**
         * `BlockPos.containing` floors each coordinate, so a local position of (1.5, 2.0, -0.5)
         * gives the cell (1, 2, -1).
         */
        private static RouteThroat from(PortalComponent portal)
        {
            return new RouteThroat(
                portal.stableId(),
                portalSpaceId(portal),
                BlockPos.containing(portal.localPosition()),
                portal.localPosition(),
                new Vec3(portal.localNormal().step()),
                portal.area());
        }
    }

    private record PortalComponent(
        String stableId, AcousticBlockRef ref, PortalPlaneKey plane, Vec3 localPosition,
        Vec3 worldPosition, Direction localNormal, double area,
        double listenerPathLength, Vec3 listenerAnchorWorldPosition,
        Vec3 listenerAnchorLocalPosition, int representativeNodeIndex,
        double minU, double maxU, double minV, double maxV,
        List<PortalPatch> patches, List<String> boundarySpaces, List<String> participatingSpaces,
        @Nullable PathLabel pathLabel)
    {
        /**
         * `List.copyOf` stores unmodifiable copies and rejects null lists or null elements.
         */
        private PortalComponent
        {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * Straight attachments use kind STRAIGHT, a blocker feature id of -1, no edge position, zero
     * second-leg length and bend angle, and one ray call.
     */
    private record Attachment(
        Vec3 target, double transmission, int materialCrossings, List<String> materials,
        MultipathPortalDiagnostics.AttachmentKind kind,
        @Nullable String blockerId, int blockerFeatureId,
        @Nullable Vec3 edgePosition, double firstLegLength, double secondLegLength,
        double bendAngleRadians, double firstLegTransmission,
        double secondLegTransmission, double bendResponse, int rayCalls)
    {
        private Attachment
        {
            materials = List.copyOf(materials);
        }
    }

    /**
     * Target rank is the target's position in the emitter's target list; the stable key comes from
     * the world target and its blockers.
     */
    private record BlockedTargetWork(int targetRank, Vec3 worldTarget,
        List<IndexedBlockerEvidence> blockers, String stableKey)
    {
        private BlockedTargetWork
        {
            blockers = List.copyOf(blockers);
        }
    }

    /**
     * The identity string is part of each boundary request key, so two requests for the same
     * boundary, emitter and target are treated as duplicates.
     */
    private record ObstructionBoundary(
        String identity, List<CollisionComponent> components,
        List<BoundaryFeature> features, boolean componentComplete,
        boolean componentLimitTruncated, boolean radiusClipped)
    {
        private ObstructionBoundary
        {
            components = List.copyOf(components);
            features = List.copyOf(features);
        }
    }

    /**
     * Record equality over the three strings lets a key be de-duplicated in a pair's request set.
     */
    private record BoundaryCandidateRequestKey(
        String emitterKey, String targetKey, String boundaryIdentity)
    {
    }

    private record BoundaryCandidateRequest(
        Vec3 worldTarget, BlockerEvidence blocker, ObstructionBoundary boundary)
    {
    }

    private record BoundaryRequestSeed(
        BlockedTargetWork target, IndexedBlockerEvidence blocker)
    {
    }

    private record IndexedBlockerEvidence(BlockerEvidence evidence, int encounter)
    {
    }

    /**
     * Aggregate of per-sample recoveries that `evaluatePortal` reads to gate and score a portal.
     */
    private record PortalQualification(
        List<SampleRecovery> recoveries, int eligibleSamples, int attachedSamples,
        double visibleFraction, double meanRouteTransmission, double provisionalOwnership,
        Vec3 representativeTarget, int materialCrossings, List<String> materials,
        double meanSampleResponse, double meanRouteLength, double meanExcessLength,
        double meanSourceBendAngle)
    {
        private PortalQualification
        {
            recoveries = List.copyOf(recoveries);
            materials = List.copyOf(materials);
        }
    }
}
