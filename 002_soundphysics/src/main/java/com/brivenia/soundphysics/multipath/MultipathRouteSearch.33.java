/*
 * Declares the private helper types behind the multipath route search: immutable result records,
 * outcome and exhaustion-reason enums, and two budgets that meter work.
 * BoundaryQualificationBudget counts each kind of boundary work against a fixed or
 * constructor-supplied cap and enforces a 20 ms deadline, updating a shared QualificationWorkStats
 * as it goes. Its clock starts on the first acquire attempt, and after any cap or the deadline
 * trips, every later acquire fails. AttachmentBudget separately caps attachment ray calls and
 * reports each one to the diagnostics collector.
 */
package com.brivenia.soundphysics.multipath;

import java.util.List;
import net.minecraft.world.phys.Vec3;

public final class MultipathRouteSearch {

    /**
     * The budget reads time only through this interface, so any supplied long-returning source
     * drives the deadline.
     */
    @FunctionalInterface
    private interface NanoClock {
        long nanoTime();
    }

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
            double meanSourceBendAngle) {
        /**
         * List.copyOf makes the stored lists unmodifiable and throws on a null list or null
         * element.
         */
        private PortalQualification {
            recoveries = List.copyOf(recoveries);
            materials = List.copyOf(materials);
        }
    }

    private record EdgePoint(int feature, Vec3 localPosition, Vec3 worldPosition) {
    }

    private record EdgeEvaluation(List<Candidate> candidates, int tested, int discovered) {
    }

    private record LocalApertureEvaluation(
            List<Candidate> candidates,
            int ranked,
            int tested,
            boolean candidateBudgetExhausted) {

        private LocalApertureEvaluation {
            // A null candidate list becomes an empty list; non-null lists are still copied, and
            // null elements are rejected.
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }

        /**
         * Represents no candidates ranked or tested with the candidate budget not exhausted.
         */
        private static LocalApertureEvaluation empty() {
            return new LocalApertureEvaluation(List.of(), 0, 0, false);
        }
    }

    private enum MaterializationResult {
        CANDIDATE_READY,
        REQUEST_PROCESSED,
        PORTAL_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED
    }

    enum BoundaryWorkExhaustionReason {
        PAIR_MATERIALIZATION,
        BOUNDARY_REQUEST,
        OBSTRUCTION_TRAVERSAL,
        VISITED_COMPONENT,
        RAW_FEATURE_RANK,
        EXACT_BEND_EVALUATION,
        OCCUPANCY_TEST,
        SEGMENT_VALIDATION,
        DEADLINE
    }

    /**
     * One instance meters one qualification pass; exhausted is sticky, so a single tripped cap or
     * an expired deadline stops all categories of work, not just the one that tripped.
     */
    private static final class BoundaryQualificationBudget {
        private final NanoClock clock;
        private final QualificationWorkStats stats;
        private final int visitedComponentLimit;
        private final int rawFeatureRankLimit;
        /**
         * Stays at Long.MAX_VALUE until the first acquire attempt sets it, so an unstarted budget
         * never expires.
         */
        private long deadlineNanos = Long.MAX_VALUE;
        private int pairMaterializations;
        private int uniqueBoundaryRequests;
        private int obstructionTraversals;
        private int visitedComponents;
        private int rawFeaturesRanked;
        private int exactBendEvaluations;
        private int occupancyTests;
        private int segmentValidations;
        private boolean exhausted;
        private boolean deadlineExhausted;
        private boolean reported;
        private boolean started;

        private BoundaryQualificationBudget(NanoClock clock, QualificationWorkStats stats,
                int visitedComponentLimit, int rawFeatureRankLimit) {
            this.clock = clock;
            this.stats = stats;
            this.visitedComponentLimit = visitedComponentLimit;
            this.rawFeatureRankLimit = rawFeatureRankLimit;
        }

        /**
         * The count is checked before incrementing, so with the cap of 8 the first eight calls
         * succeed and the ninth sees used 8 >= 8, marks the budget exhausted and returns false.
         */
        boolean tryAcquirePairMaterialization() {
            if (!tryAcquire(pairMaterializations, 8, BoundaryWorkExhaustionReason.PAIR_MATERIALIZATION)) {
                return false;
            }
            pairMaterializations++;
            stats.pairMaterializationAttempts += 1L;
            return true;
        }

        boolean tryAcquireBoundaryRequest() {
            if (!tryAcquire(uniqueBoundaryRequests, 8, BoundaryWorkExhaustionReason.BOUNDARY_REQUEST)) {
                return false;
            }
            uniqueBoundaryRequests++;
            return true;
        }

        boolean tryAcquireObstructionTraversal() {
            if (!tryAcquire(obstructionTraversals, 4, BoundaryWorkExhaustionReason.OBSTRUCTION_TRAVERSAL)) {
                return false;
            }
            obstructionTraversals++;
            return true;
        }

        boolean tryAcquireVisitedComponent() {
            if (!tryAcquire(visitedComponents, visitedComponentLimit, BoundaryWorkExhaustionReason.VISITED_COMPONENT)) {
                return false;
            }
            visitedComponents++;
            return true;
        }

        boolean tryAcquireRawFeatureRank() {
            if (!tryAcquire(rawFeaturesRanked, rawFeatureRankLimit, BoundaryWorkExhaustionReason.RAW_FEATURE_RANK)) {
                return false;
            }
            rawFeaturesRanked++;
            stats.rawBoundaryFeaturesRanked += 1L;
            return true;
        }

        boolean tryAcquireExactBendEvaluation() {
            if (!tryAcquire(exactBendEvaluations, 1024, BoundaryWorkExhaustionReason.EXACT_BEND_EVALUATION)) {
                return false;
            }
            exactBendEvaluations++;
            stats.exactBendEvaluations += 1L;
            return true;
        }

        boolean tryAcquireOccupancyTest() {
            if (!tryAcquire(occupancyTests, 512, BoundaryWorkExhaustionReason.OCCUPANCY_TEST)) {
                return false;
            }
            occupancyTests++;
            return true;
        }

        boolean tryAcquireSegmentValidation() {
            if (!tryAcquire(segmentValidations, 512, BoundaryWorkExhaustionReason.SEGMENT_VALIDATION)) {
                return false;
            }
            segmentValidations++;
            stats.segmentValidations += 1L;
            return true;
        }

        /**
         * Unlike the tryAcquire methods, this does not start the clock, so before any acquire it
         * reports true; reading the clock here can itself flip the budget to exhausted.
         */
        boolean canContinue() {
            return !exhausted && !deadlineExpired();
        }

        boolean exhausted() {
            return exhausted || deadlineExpired();
        }

        /**
         * Publishes at most once per budget. The reported counters include pair materializations,
         * ranked features, bend evaluations, occupancy tests and segment validations, but not
         * boundary requests, obstruction traversals or visited components.
         */
        void publishDiagnostics(MultipathPortalDiagnostics.Collector diagnostics) {
            if (reported) {
                return;
            }
            reported = true;
            if (exhausted()) {
                diagnostics.boundaryWorkBudgetExhausted(deadlineExhausted);
            }
            diagnostics.boundaryQualification(
                    stats.exhaustionReason == null ? null : stats.exhaustionReason.name(),
                    stats.exhaustionUsed,
                    stats.exhaustionLimit,
                    pairMaterializations,
                    rawFeaturesRanked,
                    exactBendEvaluations,
                    occupancyTests,
                    segmentValidations);
        }

        /**
         * Starting the clock first means the 20 ms window is measured from the first unit of work
         * requested. Because exhausted is set when a cap trips, the exhaustion counter in stats
         * rises only once per budget.
         */
        private boolean tryAcquire(int used, int limit, BoundaryWorkExhaustionReason reason) {
            startIfNecessary();
            if (exhausted || deadlineExpired()) {
                return false;
            }
            if (used >= limit) {
                exhausted = true;
                stats.boundaryWorkBudgetExhaustions += 1L;
                recordFirstExhaustion(reason, used, limit);
                return false;
            }
            return true;
        }

        /**
         * Example: if the clock started at t0, then deadlineNanos = t0 + 20,000,000; at now = t0 +
         * 25,000,000, used = 25,000,000 and is recorded against the limit 20,000,000, clamped to
         * int range. The method returns true when an earlier cap already exhausted the budget, but
         * only a budget that is not yet exhausted can record the deadline as the reason.
         */
        private boolean deadlineExpired() {
            if (!started) {
                return false;
            }
            long now = clock.nanoTime();
            if (!exhausted && now >= deadlineNanos) {
                exhausted = true;
                deadlineExhausted = true;
                stats.boundaryWorkBudgetExhaustions += 1L;
                stats.boundaryDeadlineExhaustions += 1L;
                long used = Math.max(0L, now - (deadlineNanos - 20000000L));
                recordFirstExhaustion(
                        BoundaryWorkExhaustionReason.DEADLINE,
                        (int) Math.min(Integer.MAX_VALUE, used),
                        20000000);
            }
            return exhausted;
        }

        /**
         * A reason already present in stats is kept, so the stats describe the first cap hit, not
         * the latest.
         */
        private void recordFirstExhaustion(BoundaryWorkExhaustionReason reason, int used, int limit) {
            if (stats.exhaustionReason != null) {
                return;
            }
            stats.exhaustionReason = reason;
            stats.exhaustionUsed = used;
            stats.exhaustionLimit = limit;
        }

        /**
         * Near Long.MAX_VALUE the deadline is pinned there instead of wrapping to a negative value
         * that would expire immediately.
         */
        private void startIfNecessary() {
            if (started) {
                return;
            }
            started = true;
            long now = clock.nanoTime();
            // 20 ms wall-time budget, clamped so the deadline cannot overflow
            deadlineNanos = now >= Long.MAX_VALUE - 20000000L
                    ? Long.MAX_VALUE
                    : now + 20000000L;
        }
    }

    /**
     * Caps attachment ray calls; a negative limit is clamped to zero, which makes every tryAcquire
     * fail.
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
         * Each successful acquisition is reported to diagnostics as one attachment ray call.
         */
        boolean tryAcquire() {
            if (consumed >= limit) {
                return false;
            }
            consumed++;
            diagnostics.attachmentRayCall();
            return true;
        }

        boolean exhausted() {
            return consumed >= limit;
        }

        int remaining() {
            return Math.max(0, limit - consumed);
        }
    }

}
