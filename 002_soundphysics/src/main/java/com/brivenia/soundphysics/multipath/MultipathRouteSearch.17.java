/*
 * Searches for sound routes from emitter samples to portal components that a straight line cannot
 * reach, by trying a single bend around a blocker's edge, and scores each portal from the best
 * route found per sample. One AttachmentBudget meters ray calls across attempts, and each leg of a
 * one-bend try costs one call. Each try reports a failure mode or a success to a diagnostics
 * collector, plus a per-attachment record when detail is enabled. A pair whose work cannot be
 * afforded is flagged once as not tested. qualifyPortal then folds each pair's best Attachment
 * into weighted means, a clamped ownership sum and a representative target.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * Evidence of one block that stopped a traced path, with the material and loss it contributed
     * and, when known, the world point where the ray hit it.
     */
    public record BlockerEvidence(
            AcousticBlockRef ref,
            String materialId,
            double lossContribution,
            @Nullable Vec3 worldHitPosition
    ) {
        /**
         * Normalises input so callers never see a null material or negative loss: a null material
         * becomes "unknown" and a loss of -0.2 becomes 0.0.
         */
        public BlockerEvidence {
            materialId = materialId == null ? "unknown" : materialId;
            lossContribution = Math.max(0.0, lossContribution);
        }

        /**
         * Built only from the space's acoustic id and the block coordinates, so two hits on the
         * same block in the same space share an id even when their material or hit point differ. A
         * block at (3, 64, -2) yields "<space>:blocker:3:64:-2".
         */
        public String stableId() {
            BlockPos pos = ref.pos();
            return ref.space().acousticId() + ":blocker:" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
        }
    }

    /**
     * A portal opening as seen from the listener side: its plane, its world and local anchor, its
     * u/v extent on the plane, the patches it covers, and the spaces on its boundary or taking
     * part in it.
     */
    private record PortalComponent(
            String stableId,
            AcousticBlockRef ref,
            PortalPlaneKey plane,
            Vec3 localPosition,
            Vec3 worldPosition,
            Direction localNormal,
            double area,
            double listenerPathLength,
            Vec3 listenerAnchorWorldPosition,
            Vec3 listenerAnchorLocalPosition,
            int representativeNodeIndex,
            double minU,
            double maxU,
            double minV,
            double maxV,
            List<PortalPatch> patches,
            List<String> boundarySpaces,
            List<String> participatingSpaces,
            @Nullable PathLabel pathLabel
    ) {
        /**
         * List.copyOf stores unmodifiable lists and throws on a null list or a null element, so a
         * component cannot be changed through the lists passed in.
         */
        private PortalComponent {
            patches = List.copyOf(patches);
            boundarySpaces = List.copyOf(boundarySpaces);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    /**
     * One route found from an emitter to a portal target. STRAIGHT routes use one leg. ONE_BEND
     * routes go through edgePosition, with both leg lengths, the bend angle, each leg's
     * transmission, the bend factor and the number of ray calls spent.
     */
    private record Attachment(
            Vec3 target,
            double transmission,
            int materialCrossings,
            List<String> materials,
            MultipathPortalDiagnostics.AttachmentKind kind,
            @Nullable String blockerId,
            int blockerFeatureId,
            @Nullable Vec3 edgePosition,
            double firstLegLength,
            double secondLegLength,
            double bendAngleRadians,
            double firstLegTransmission,
            double secondLegTransmission,
            double bendResponse,
            int rayCalls
    ) {
        /**
         * Copies the material list so later edits to the caller's list do not reach a stored
         * attachment.
         */
        private Attachment {
            materials = List.copyOf(materials);
        }
    }

    /**
     * A portal target that a direct trace could not reach, with its rank, its world point and the
     * blockers met on the way, from which bend candidates can be built.
     */
    private record BlockedTargetWork(
            int targetRank,
            Vec3 worldTarget,
            List<IndexedBlockerEvidence> blockers,
            String stableKey
    ) {
        private BlockedTargetWork {
            blockers = List.copyOf(blockers);
        }
    }

    private record IndexedBlockerEvidence(
            BlockerEvidence evidence,
            int encounter
    ) {
    }

    /**
     * A point near a blocker's edge through which a one-bend route from the emitter to worldTarget
     * is tried, with the rank and ordinal that order candidates and a key used to tell duplicates
     * apart.
     */
    private record BendCandidate(
            BlockerEvidence blocker,
            int featureId,
            Vec3 localPosition,
            Vec3 worldPosition,
            Vec3 worldTarget,
            double rank,
            int stableOrdinal,
            String dedupeKey
    ) {
    }

    /**
     * The result of scoring one portal over all its emitter samples: the per-sample recoveries,
     * counts, weighted means of transmission, response, route length, excess length and bend
     * angle, the ownership sum and the target of the strongest recovery.
     */
    private record PortalQualification(
            List<SampleRecovery> recoveries,
            int eligibleSamples,
            int attachedSamples,
            double visibleFraction,
            double meanRouteTransmission,
            double provisionalOwnership,
            Vec3 representativeTarget,
            int materialCrossings,
            List<String> materials,
            double meanSampleResponse,
            double meanRouteLength,
            double meanExcessLength,
            double meanSourceBendAngle
    ) {
        private PortalQualification {
            recoveries = List.copyOf(recoveries);
            materials = List.copyOf(materials);
        }
    }

    /**
     * Counts ray calls against a fixed limit shared by all attachment attempts that use it. A
     * negative limit is treated as zero, so such a budget refuses every call.
     */
    private static final class AttachmentBudget {
        private final int limit;
        private final MultipathPortalDiagnostics.Collector diagnostics;
        private int consumed;

        private AttachmentBudget(int limit, MultipathPortalDiagnostics.Collector diagnostics) {
            this.limit = Math.max(0, limit);
            this.diagnostics = diagnostics;
        }

        /**
         * Each successful acquire spends one call and is reported to diagnostics. Once consumed
         * reaches the limit, every later call returns false without side effects.
         */
        boolean tryAcquire() {
            if (this.consumed >= this.limit) {
                return false;
            }
            this.consumed++;
            this.diagnostics.attachmentRayCall();
            return true;
        }

        boolean exhausted() {
            return this.consumed >= this.limit;
        }

        /**
         * Floored at zero, so callers comparing against a reserve never see a negative count.
         */
        int remaining() {
            return Math.max(0, this.limit - this.consumed);
        }
    }

    /**
     * Tries the pair's next bend candidate at a cost of up to two ray calls, one per leg. Returns
     * false only when nothing was spent: the pair has no candidate to try, or taking a call would
     * cut into reservedCalls. Once any call is spent it returns true whether the route was
     * accepted or failed.
     */
    private static boolean attemptBendCandidate(
            Request request,
            PortalWork portal,
            PairWork pair,
            AttachmentBudget budget,
            int reservedCalls,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        // The reserve test runs before tryAcquire, so reservedCalls calls stay for other work.
        // With 3 remaining and 2 reserved the attempt goes ahead; with 2 remaining and 2 reserved
        // it is refused and no call is spent.
        if (!pair.canAttempt() || budget.remaining() <= reservedCalls || !budget.tryAcquire()) {
            return false;
        }

        // The candidate is taken off the pair before either leg is traced, so a failed leg never
        // makes the same candidate be tried again.
        BendCandidate candidate = pair.takeNextCandidate();
        pair.attempts++;
        diagnostics.oneBendAttempt(pair.attempts);
        // Lengths and bend angle are worked out up front so every failure record below can report
        // them, even when the second leg is never traced.
        double firstLength = pair.emitter.distanceTo(candidate.worldPosition());
        double secondLength = candidate.worldPosition().distanceTo(candidate.worldTarget());
        double bendAngle = bendAngle(pair.emitter, candidate.worldPosition(), candidate.worldTarget());
        // First leg, from the emitter to the bend point.
        PathSample first = samplePath(
                request,
                pair.emitter,
                candidate.worldPosition(),
                diagnostics
        );
        MultipathPortalDiagnostics.AttachmentFailureMode firstFailure = legFailure(
                request,
                portal.portal,
                candidate.worldPosition(),
                first
        );
        // A failed first leg ends the attempt after one ray call; the record fills the untested
        // second leg with a blocked sample and zero bend and combined values.
        if (firstFailure != null) {
            diagnostics.attachmentFailure(firstFailure);
            diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                    portal.portal.stableId(),
                    portal.schedulingRank,
                    pair.sampleIndex,
                    pair.emitter,
                    pair.sampleWeight,
                    candidate,
                    pair.directTransmission,
                    firstFailure,
                    firstLength,
                    secondLength,
                    bendAngle,
                    first,
                    PathSample.blocked(),
                    0.0,
                    0.0,
                    1
            ) : null);
            return true;
        }

        // The second leg needs its own call. If the budget cannot cover it, the first call stays
        // spent and the candidate is reported as BUDGET_NOT_TESTED rather than as a failed route.
        if (budget.remaining() <= reservedCalls || !budget.tryAcquire()) {
            MultipathPortalDiagnostics.AttachmentFailureMode failure =
                    MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED;
            diagnostics.attachmentFailure(failure);
            diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                    portal.portal.stableId(),
                    portal.schedulingRank,
                    pair.sampleIndex,
                    pair.emitter,
                    pair.sampleWeight,
                    candidate,
                    pair.directTransmission,
                    failure,
                    firstLength,
                    secondLength,
                    bendAngle,
                    first,
                    PathSample.blocked(),
                    0.0,
                    0.0,
                    1
            ) : null);
            return true;
        }

        // Second leg, from the bend point on to the portal target; its failure is judged against
        // that target.
        PathSample second = samplePath(
                request,
                candidate.worldPosition(),
                candidate.worldTarget(),
                diagnostics
        );
        MultipathPortalDiagnostics.AttachmentFailureMode secondFailure = legFailure(
                request,
                portal.portal,
                candidate.worldTarget(),
                second
        );
        if (secondFailure != null) {
            diagnostics.attachmentFailure(secondFailure);
            diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                    portal.portal.stableId(),
                    portal.schedulingRank,
                    pair.sampleIndex,
                    pair.emitter,
                    pair.sampleWeight,
                    candidate,
                    pair.directTransmission,
                    secondFailure,
                    firstLength,
                    secondLength,
                    bendAngle,
                    first,
                    second,
                    0.0,
                    0.0,
                    2
            ) : null);
            return true;
        }

        // Leg transmissions are clamped to [0, 1] so a sampler value outside that range cannot
        // push the product above one.
        double firstTransmission = Mth.clamp(first.transmission(), 0.0, 1.0);
        double secondTransmission = Mth.clamp(second.transmission(), 0.0, 1.0);
        // The bend factor falls off with the angle: exp(-penalty * 0.25 * angle). With a penalty
        // of 2 and a right-angle bend (about 1.571 rad) it is exp(-0.785), about 0.456.
        double bendResponse = Mth.clamp(
                Math.exp(-request.settings().edgeBendPenalty() * 0.25 * bendAngle),
                0.0,
                1.0
        );
        // Route transmission is the product of both legs and the bend factor: 0.9 * 0.8 * 0.456
        // gives about 0.328, which is then checked against the visibility threshold.
        double combined = Mth.clamp(
                firstTransmission * secondTransmission * bendResponse,
                0.0,
                1.0
        );
        if (combined < request.settings().visibleTransmission()) {
            MultipathPortalDiagnostics.AttachmentFailureMode failure =
                    MultipathPortalDiagnostics.AttachmentFailureMode.TRANSMISSION_BELOW_THRESHOLD;
            diagnostics.attachmentFailure(failure);
            diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                    portal.portal.stableId(),
                    portal.schedulingRank,
                    pair.sampleIndex,
                    pair.emitter,
                    pair.sampleWeight,
                    candidate,
                    pair.directTransmission,
                    failure,
                    firstLength,
                    secondLength,
                    bendAngle,
                    first,
                    second,
                    bendResponse,
                    combined,
                    2
            ) : null);
            return true;
        }

        // Materials from both legs are merged for the stored route; crossing counts are summed,
        // each floored at zero.
        List<String> materials = combinedMaterials(first.materials(), second.materials());
        Attachment attachment = new Attachment(
                candidate.worldTarget(),
                combined,
                Math.max(0, first.materialCrossings()) + Math.max(0, second.materialCrossings()),
                materials,
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND,
                candidate.blocker().stableId(),
                candidate.featureId(),
                candidate.worldPosition(),
                firstLength,
                secondLength,
                bendAngle,
                firstTransmission,
                secondTransmission,
                bendResponse,
                2
        );
        // The accepted route is offered to the pair through consider; qualifyPortal later reads
        // the pair's best field.
        pair.consider(attachment);
        diagnostics.oneBendSuccess();
        diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                portal.portal.stableId(),
                portal.schedulingRank,
                pair.sampleIndex,
                pair.emitter,
                pair.sampleWeight,
                candidate,
                pair.directTransmission,
                null,
                firstLength,
                secondLength,
                bendAngle,
                first,
                second,
                bendResponse,
                combined,
                2
        ) : null);
        return true;
    }

    /**
     * Flags a pair whose bend candidates were left untried for lack of budget. The budgetNotTested
     * flag makes the three not-tested recorders below count a pair at most once, and a pair that
     * cannot attempt is not counted.
     */
    private static void recordBudgetNotTested(
            PortalWork portal,
            PairWork pair,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        if (pair.budgetNotTested || !pair.canAttempt()) {
            return;
        }
        pair.budgetNotTested = true;
        portal.budgetNotTestedPairs++;
        diagnostics.emitterPortalPairBudgetNotTested();
        diagnostics.attachmentFailure(MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED);
        // The first queued candidate stands for the whole untested pair in the record, which
        // reports its geometry, blocked samples for both legs and zero ray calls.
        BendCandidate candidate = pair.candidates.getFirst();
        diagnostics.attachment(diagnostics.detailEnabled() ? oneBendDiagnostic(
                portal.portal.stableId(),
                portal.schedulingRank,
                pair.sampleIndex,
                pair.emitter,
                pair.sampleWeight,
                candidate,
                pair.directTransmission,
                MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED,
                pair.emitter.distanceTo(candidate.worldPosition()),
                candidate.worldPosition().distanceTo(candidate.worldTarget()),
                bendAngle(pair.emitter, candidate.worldPosition(), candidate.worldTarget()),
                PathSample.blocked(),
                PathSample.blocked(),
                0.0,
                0.0,
                0
        ) : null);
    }

    /**
     * Flags a pair that still holds blocked targets when the budget runs out. Those targets have
     * no bend point yet, so the record carries feature id -1, no edge position, zero lengths and
     * zero ray calls.
     */
    private static void recordDeferredBudgetNotTested(
            PortalWork portal,
            PairWork pair,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        if (pair.budgetNotTested || pair.blockedTargets.isEmpty()) {
            return;
        }
        pair.budgetNotTested = true;
        portal.budgetNotTestedPairs++;
        diagnostics.emitterPortalPairBudgetNotTested();
        diagnostics.attachmentFailure(MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED);
        BlockedTargetWork target = pair.blockedTargets.getFirst();
        // A target may carry no blockers, in which case the record has no blocker id.
        BlockerEvidence blocker = target.blockers().isEmpty()
                ? null
                : target.blockers().getFirst().evidence();
        diagnostics.attachment(diagnostics.detailEnabled() ? new MultipathPortalDiagnostics.AttachmentRecord(
                portal.portal.stableId(),
                portal.schedulingRank,
                pair.sampleIndex,
                pair.emitter,
                pair.sampleWeight,
                target.worldTarget(),
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND,
                MultipathPortalDiagnostics.AttachmentFailureMode.BUDGET_NOT_TESTED,
                blocker == null ? null : blocker.stableId(),
                -1,
                null,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                pair.directTransmission,
                0.0,
                0,
                List.of(),
                0.0,
                0,
                false,
                false
        ) : null);
    }

    /**
     * Marks a pair with pending blocked targets as not tested because the
     * boundary work budget ran out.
     */
    private static void recordBoundaryWorkNotTested(
            PortalWork portal,
            PairWork pair,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        if (pair.budgetNotTested || pair.blockedTargets.isEmpty()) {
            return;
        }
        // The pair is counted both as budget-not-tested and as boundary-work-not-tested, and the
        // shared flag keeps the other recorders from counting it again.
        pair.budgetNotTested = true;
        portal.budgetNotTestedPairs++;
        portal.boundaryWorkNotTestedPairs++;
        diagnostics.emitterPortalPairBoundaryWorkNotTested();
        diagnostics.attachmentFailure(
                MultipathPortalDiagnostics.AttachmentFailureMode.BOUNDARY_WORK_BUDGET_NOT_TESTED
        );
        BlockedTargetWork target = pair.blockedTargets.getFirst();
        BlockerEvidence blocker = target.blockers().isEmpty()
                ? null
                : target.blockers().getFirst().evidence();
        diagnostics.attachment(diagnostics.detailEnabled() ? new MultipathPortalDiagnostics.AttachmentRecord(
                portal.portal.stableId(),
                portal.schedulingRank,
                pair.sampleIndex,
                pair.emitter,
                pair.sampleWeight,
                target.worldTarget(),
                MultipathPortalDiagnostics.AttachmentKind.ONE_BEND,
                MultipathPortalDiagnostics.AttachmentFailureMode.BOUNDARY_WORK_BUDGET_NOT_TESTED,
                blocker == null ? null : blocker.stableId(),
                -1,
                null,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                pair.directTransmission,
                0.0,
                0,
                List.of(),
                0.0,
                0,
                false,
                false
        ) : null);
    }

    /**
     * Scores a portal from each pair's best attachment. Every pair's weight counts as eligible,
     * but only pairs that recover enough energy add to the visible weight, the means, the
     * ownership sum and the recovery list.
     */
    private static PortalQualification qualifyPortal(
            Request request,
            PortalWork work,
            MultipathPortalDiagnostics.Collector diagnostics
    ) {
        PortalComponent portal = work.portal;
        ArrayList<SampleRecovery> recoveries = new ArrayList<>();
        // Counts every pair, including those with no attachment at all.
        int eligibleSamples = work.pairs.size();
        double eligibleWeight = 0.0;
        double visibleWeight = 0.0;
        double weightedTransmission = 0.0;
        double sampleResponse = 0.0;
        double routeLength = 0.0;
        double excessLength = 0.0;
        double sourceBend = 0.0;
        double ownership = 0.0;
        int attachedSamples = 0;
        int materialCrossings = 0;
        LinkedHashSet<String> materials = new LinkedHashSet<>();
        // If no sample recovers anything, the representative target stays at the portal's own
        // world position.
        Vec3 representativeTarget = portal.worldPosition();
        // Starts below zero so the first positive recovery always becomes the representative.
        double representativeOwnership = -1.0;

        for (PairWork pair : work.pairs) {
            int i = pair.sampleIndex;
            Vec3 emitter = pair.emitter;
            double sampleWeight = pair.sampleWeight;
            double direct = pair.directTransmission;
            boolean portalCrossing = pair.portalCrossing;
            Attachment best = pair.best;
            // Weight is added before the null check, so samples without a route lower
            // visibleFraction.
            eligibleWeight += sampleWeight;
            if (best == null) {
                continue;
            }
            attachedSamples++;
            double recoveredTransmission;
            // A portal-crossing sample whose route is at least about as strong as direct, within
            // 0.01, is credited its full weighted transmission. Weight 0.5, route 0.6 and direct
            // 0.605 give 0.3.
            if (portalCrossing && best.transmission() + 0.01 >= direct) {
                recoveredTransmission = sampleWeight * best.transmission();
            } else {
                // Otherwise the route must beat direct by at least 0.01 and only the energy gain
                // counts: weight 0.5, route 0.6 and direct 0.4 give 0.5 * (0.36 - 0.16) = 0.1.
                double improvement = best.transmission() - direct;
                if (improvement < 0.01) {
                    continue;
                }
                recoveredTransmission = sampleWeight * Math.max(
                        0.0,
                        best.transmission() * best.transmission() - direct * direct
                );
            }

            // Negligible recoveries are dropped here. attachedSamples has already been counted,
            // but visibleWeight has not.
            if (recoveredTransmission <= 1.0e-12) {
                continue;
            }
            // A single sample can never own more than its own weight.
            recoveredTransmission = Math.min(sampleWeight, recoveredTransmission);
            visibleWeight += sampleWeight;
            weightedTransmission += best.transmission() * sampleWeight;
            // Full path length: both legs (the second leg is zero for straight routes), plus the
            // distance from the target to the listener anchor, plus the portal's listener path
            // length.
            double fullLength = best.firstLegLength()
                    + best.secondLegLength()
                    + portal.listenerPathLength()
                    + portal.listenerAnchorWorldPosition().distanceTo(best.target());
            // Excess is measured against the straight emitter-to-listener distance and floored at
            // zero.
            double direct3D = emitter.distanceTo(request.listenerPosition());
            double excess = Math.max(0.0, fullLength - direct3D);
            // Response decays with excess length: route 0.6, penalty 0.1 and excess 5 give 0.6 *
            // exp(-0.5), about 0.364.
            double response = best.transmission() * Math.exp(
                    -request.settings().apertureDistancePenalty() * excess);
            sampleResponse += response * sampleWeight;
            routeLength += fullLength * sampleWeight;
            excessLength += excess * sampleWeight;
            sourceBend += best.bendAngleRadians() * sampleWeight;
            ownership += recoveredTransmission;
            // Material crossings are summed over recovered samples, not averaged.
            materialCrossings += best.materialCrossings();
            for (String material : best.materials()) {
                // The LinkedHashSet keeps at most eight distinct materials in first-seen order;
                // later ones are ignored once eight are held.
                if (materials.size() >= 8) {
                    break;
                }
                materials.add(material);
            }
            SampleRecovery recovery = new SampleRecovery(
                    i,
                    sampleWeight,
                    direct,
                    best.transmission(),
                    recoveredTransmission,
                    0.0,
                    best.target(),
                    portalCrossing,
                    best.kind(),
                    best.blockerId(),
                    best.blockerFeatureId(),
                    best.edgePosition(),
                    best.firstLegLength(),
                    best.secondLegLength(),
                    best.bendAngleRadians(),
                    best.bendResponse(),
                    best.materialCrossings(),
                    best.materials()
            );
            recoveries.add(recovery);
            // Recovered samples are recorded with no failure mode and the first flag set, unlike
            // the not-tested and failure records, which pass false.
            diagnostics.attachment(diagnostics.detailEnabled() ? new MultipathPortalDiagnostics.AttachmentRecord(
                    portal.stableId(),
                    work.schedulingRank,
                    i,
                    emitter,
                    sampleWeight,
                    best.target(),
                    best.kind(),
                    null,
                    best.blockerId(),
                    best.blockerFeatureId(),
                    best.edgePosition(),
                    best.firstLegLength(),
                    best.secondLegLength(),
                    best.bendAngleRadians(),
                    best.firstLegTransmission(),
                    best.secondLegTransmission(),
                    best.bendResponse(),
                    direct,
                    best.transmission(),
                    best.materialCrossings(),
                    best.materials(),
                    recoveredTransmission,
                    best.rayCalls(),
                    true,
                    false
            ) : null);
            // The epsilon makes the test strictly greater, so on a tie the earlier sample keeps
            // the representative target.
            if (recoveredTransmission > representativeOwnership + 1.0e-12) {
                representativeOwnership = recoveredTransmission;
                representativeTarget = best.target();
            }
        }

        // Each mean divides by visible weight (visibleFraction by eligible weight) and is 0.0 when
        // that weight is at most 1e-12, which avoids dividing by zero when nothing was recovered.
        double visibleFraction = eligibleWeight <= 1.0e-12
                ? 0.0
                : Mth.clamp(visibleWeight / eligibleWeight, 0.0, 1.0);
        double meanTransmission = visibleWeight <= 1.0e-12
                ? 0.0
                : Mth.clamp(weightedTransmission / visibleWeight, 0.0, 1.0);
        double meanResponse = visibleWeight <= 1.0e-12
                ? 0.0
                : Mth.clamp(sampleResponse / visibleWeight, 0.0, 1.0);
        double meanLength = visibleWeight <= 1.0e-12 ? 0.0 : routeLength / visibleWeight;
        double meanExcess = visibleWeight <= 1.0e-12 ? 0.0 : excessLength / visibleWeight;
        double meanSourceBend = visibleWeight <= 1.0e-12 ? 0.0 : sourceBend / visibleWeight;
        // The ownership sum is clamped to [0, 1] before it is stored.
        return new PortalQualification(
                List.copyOf(recoveries),
                eligibleSamples,
                attachedSamples,
                visibleFraction,
                meanTransmission,
                Mth.clamp(ownership, 0.0, 1.0),
                representativeTarget,
                materialCrossings,
                List.copyOf(materials),
                meanResponse,
                meanLength,
                meanExcess,
                meanSourceBend
        );
    }

    /**
     * Classifies a straight path in a fixed order: sampler failure first, then geometric blocking
     * (split into target frame or grazing versus blocked), then transmission below the visibility
     * threshold. Null means the path is accepted.
     */
    @Nullable
    private static MultipathPortalDiagnostics.AttachmentFailureMode attachmentFailure(
            Request request,
            PortalComponent portal,
            Vec3 worldTarget,
            PathSample sample,
            double combinedTransmission
    ) {
        if (sample.samplerFailure()) {
            return MultipathPortalDiagnostics.AttachmentFailureMode.SAMPLER_FAILURE;
        }
        if (!sample.geometricallyClear()) {
            return targetFrameOrGrazing(request, portal, worldTarget, sample)
                    ? MultipathPortalDiagnostics.AttachmentFailureMode.TARGET_FRAME_OR_GRAZING
                    : MultipathPortalDiagnostics.AttachmentFailureMode.GEOMETRIC_BLOCKED;
        }
        if (combinedTransmission < request.settings().visibleTransmission()) {
            return MultipathPortalDiagnostics.AttachmentFailureMode.TRANSMISSION_BELOW_THRESHOLD;
        }
        return null;
    }

    /**
     * True when the first blocker touches the target itself: its hit point lies within 0.35 blocks
     * of the target, or the target sits inside the blocker's collision boxes grown by 0.05. False
     * when there is no blocker.
     */
    private static boolean targetFrameOrGrazing(
            Request request,
            PortalComponent portal,
            Vec3 worldTarget,
            PathSample sample
    ) {
        BlockerEvidence blocker = sample.firstBlocker();
        if (blocker == null) {
            return false;
        }
        if (blocker.worldHitPosition() != null
                && blocker.worldHitPosition().distanceToSqr(worldTarget) <= 0.35 * 0.35) {
            return true;
        }
        // The collision test runs only when the blocker is in the portal's acoustic space; a
        // blocker from another space is treated as a real obstruction.
        if (!blocker.ref().space().acousticId().equals(portalSpaceId(portal))) {
            return false;
        }
        try {
            // The target is taken into the blocker's local frame and moved by the block origin, so
            // it can be compared with collision boxes given in block-relative coordinates.
            Vec3 local = request.scene().toLocalPosition(blocker.ref(), worldTarget)
                    .subtract(
                            blocker.ref().pos().getX(),
                            blocker.ref().pos().getY(),
                            blocker.ref().pos().getZ()
                    );
            var collision = blocker.ref().blockState().getCollisionShape(
                    blocker.ref().space(),
                    blocker.ref().pos()
            );
            // Any one inflated box containing the target is enough.
            for (AABB box : collision.toAabbs()) {
                if (box.inflate(0.05).contains(local)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    /**
     * Builds a STRAIGHT failure record. The single leg spans the whole emitter-to-target distance
     * and carries the transmission; the second leg, bend angle and bend factor take neutral values
     * (zero length, 1.0 factors); one ray call is reported and no energy recovered.
     */
    private static MultipathPortalDiagnostics.AttachmentRecord attachmentDiagnostic(
            String portalId,
            int portalRank,
            int sampleIndex,
            Vec3 emitter,
            double sampleWeight,
            Vec3 target,
            double directTransmission,
            PathSample sample,
            double transmission,
            MultipathPortalDiagnostics.AttachmentFailureMode failure
    ) {
        // The first blocker, when present, supplies the record's blocker id.
        BlockerEvidence blocker = sample.firstBlocker();
        return new MultipathPortalDiagnostics.AttachmentRecord(
                portalId,
                portalRank,
                sampleIndex,
                emitter,
                sampleWeight,
                target,
                MultipathPortalDiagnostics.AttachmentKind.STRAIGHT,
                failure,
                blocker == null ? null : blocker.stableId(),
                -1,
                null,
                emitter.distanceTo(target),
                0.0,
                0.0,
                transmission,
                1.0,
                1.0,
                directTransmission,
                transmission,
                Math.max(0, sample.materialCrossings()),
                sample.materials(),
                0.0,
                1,
                false,
                false
        );
    }

}
