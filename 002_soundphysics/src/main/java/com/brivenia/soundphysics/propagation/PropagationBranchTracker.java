/*
 * Keeps one chosen root across successive solves, so the emission point that is used follows one
 * branch instead of jumping between candidates. Each select call compares the offered roots with
 * the remembered State. With no state, or after a motion epoch or dimension change, it cold-starts
 * on the newest root. Otherwise it scores every compatible root on changes in time, distance,
 * derivative, segment and branch, and keeps the lowest score. An empty solve clears the state, and
 * if no compatible root passes the step bounds the tracker cold-starts and reports BRANCH_LOST.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class PropagationBranchTracker {
    public static final double DEFAULT_MAX_EMISSION_STEP_SECONDS = 2.0D;
    public static final double DEFAULT_MAX_POSITION_STEP_BLOCKS = 4096.0D;
    public static final double DEFAULT_TIME_EPSILON_SECONDS = 1.0E-8D;

    private final double maxEmissionStepSeconds;
    private final double maxPositionStepBlocks;
    private final double timeEpsilonSeconds;
    /**
     * Holds the last chosen root and its summary. Null means no branch is held, which forces a
     * cold start on the next non-empty solve.
     */
    private State state;

    public PropagationBranchTracker() {
        this(DEFAULT_MAX_EMISSION_STEP_SECONDS, DEFAULT_MAX_POSITION_STEP_BLOCKS, DEFAULT_TIME_EPSILON_SECONDS);
    }

    /**
     * Non-finite, zero or negative arguments fall back to the defaults, so (0, NaN, -1) yields 2
     * s, 4096 blocks and 1e-8 s.
     */
    public PropagationBranchTracker(double maxEmissionStepSeconds,
                                    double maxPositionStepBlocks,
                                    double timeEpsilonSeconds) {
        this.maxEmissionStepSeconds = positive(maxEmissionStepSeconds, DEFAULT_MAX_EMISSION_STEP_SECONDS);
        this.maxPositionStepBlocks = positive(maxPositionStepBlocks, DEFAULT_MAX_POSITION_STEP_BLOCKS);
        this.timeEpsilonSeconds = positive(timeEpsilonSeconds, DEFAULT_TIME_EPSILON_SECONDS);
    }

    public Selection select(RetardedSolutionSet solutions) {
        // A null or empty solve drops the branch. branchReset and branchChanged are true only if a
        // branch was held, and trusted is false.
        if (solutions == null || solutions.isEmpty()) {
            boolean hadState = state != null;
            state = null;
            return new Selection(null, hadState, hadState, false, SelectionReason.NO_CANDIDATE);
        }
        if (state == null) {
            RetardedRoot root = coldStart(solutions);
            state = State.from(root);
            return new Selection(root, true, false, true, SelectionReason.COLD_START);
        }

        // Epoch and dimension changes are detected from the first root alone and trigger a
        // restart. When both changed, the epoch reason is reported.
        boolean resetDueToEpoch = state.motionEpoch() != solutions.root(0).motionEpoch();
        boolean resetDueToDimension = !Objects.equals(state.dimension(), solutions.root(0).dimension());
        if (resetDueToEpoch || resetDueToDimension) {
            RetardedRoot root = coldStart(solutions);
            state = State.from(root);
            return new Selection(root, true, true, true,
                    resetDueToEpoch ? SelectionReason.MOTION_EPOCH_RESET : SelectionReason.DIMENSION_RESET);
        }

        RetardedRoot best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // Records whether any compatible root lies within the time and distance step limits.
        // Unbounded roots are still scored, with a large penalty, but cannot keep the branch on
        // their own.
        boolean boundedCandidateExists = false;
        for (RetardedRoot candidate : solutions.roots()) {
            if (!compatible(candidate, state)) {
                continue;
            }
            boolean bounded = bounded(candidate, state);
            boundedCandidateExists |= bounded;
            double score = score(candidate, state, bounded);
            // Equal scores fall to tieBreak, so the earlier emission time wins, then the lower
            // segment, then the lower branch ordinal.
            if (best == null || score < bestScore || (score == bestScore && tieBreak(candidate, best) < 0)) {
                best = candidate;
                bestScore = score;
            }
        }

        // If no compatible root exists, or none is bounded, the branch is treated as lost and the
        // tracker cold-starts.
        if (best == null || !boundedCandidateExists) {
            RetardedRoot root = coldStart(solutions);
            state = State.from(root);
            return new Selection(root, true, true, true, SelectionReason.BRANCH_LOST);
        }
        // changed compares branch ordinals only, so a move to another segment with the same
        // ordinal counts as unchanged.
        boolean changed = best.branchOrdinal() != state.branchOrdinal();
        state = State.from(best);
        return new Selection(best, false, changed, true, SelectionReason.CONTINUED);
    }

    public RetardedRoot choose(RetardedSolutionSet solutions) {
        Selection selection = select(solutions);
        return selection.root();
    }

    public RetardedRoot currentRoot() {
        return state == null ? null : state.root();
    }

    public State state() {
        return state;
    }

    public boolean hasTrustedBranch() {
        return state != null;
    }

    /**
     * Applies the same compatibility and step-bound tests as select without touching state.
     * Returns false when no branch is held.
     */
    public boolean canContinue(RetardedRoot candidate) {
        return state != null && compatible(candidate, state) && bounded(candidate, state);
    }

    public void reset() {
        state = null;
    }

    public double maxEmissionStepSeconds() {
        return maxEmissionStepSeconds;
    }

    public double maxPositionStepBlocks() {
        return maxPositionStepBlocks;
    }

    /**
     * Takes the last stored root when several exist, else the only one. Callers reach this only
     * with a non-empty set, so root(0) exists.
     */
    private RetardedRoot coldStart(RetardedSolutionSet solutions) {
        return solutions.size() > 1 ? solutions.newest() : solutions.root(0);
    }

    /**
     * A candidate must be non-null and causal, and must share the held motion epoch and dimension.
     * The dimension is compared with Objects.equals, so two nulls match.
     */
    private boolean compatible(RetardedRoot candidate, State prior) {
        return candidate != null && candidate.isCausal()
                && candidate.motionEpoch() == prior.motionEpoch()
                && Objects.equals(candidate.dimension(), prior.dimension());
    }

    /**
     * Emission time may step back by at most the epsilon and forward by at most
     * maxEmissionStepSeconds. With defaults, a prior at 10 s accepts emission times from just
     * under 10 s up to 12 s. The emission point must also lie within maxPositionStepBlocks of the
     * prior apparent position, and any non-finite value fails.
     */
    private boolean bounded(RetardedRoot candidate, State prior) {
        double dTau = candidate.emissionTime() - prior.emissionTime();
        if (!Double.isFinite(dTau) || dTau < -timeEpsilonSeconds || dTau > maxEmissionStepSeconds) {
            return false;
        }
        if (!finite(candidate.emissionPosition()) || !finite(prior.apparentPosition())) {
            return false;
        }
        double spatialJump = candidate.emissionPosition().distanceTo(prior.apparentPosition());
        return Double.isFinite(spatialJump) && spatialJump <= maxPositionStepBlocks;
    }

    /**
     * Lower is better. The time step is divided by the max step, so with defaults a 0.5 s step
     * scores 0.25. Distance adds up to 0.05 per full position step, and a derivative difference
     * adds up to 0.01, saturating at 343. A segment change adds 0.01 for a neighbour or 0.10
     * further away, a branch ordinal change adds 0.005, and an unbounded candidate adds 1,000,000.
     */
    private double score(RetardedRoot candidate, State prior, boolean bounded) {
        double dTau = Math.abs(candidate.emissionTime() - prior.emissionTime());
        double score = dTau / Math.max(timeEpsilonSeconds, maxEmissionStepSeconds);
        if (finite(candidate.emissionPosition()) && finite(prior.apparentPosition())) {
            double distance = candidate.emissionPosition().distanceTo(prior.apparentPosition());
            if (Double.isFinite(distance)) {
                score += 0.05D * distance / Math.max(1.0D, maxPositionStepBlocks);
            }
        }
        if (Double.isFinite(candidate.arrivalDerivative()) && Double.isFinite(prior.branchDerivative())) {
            score += 0.01D * Math.min(1.0D, Math.abs(candidate.arrivalDerivative() - prior.branchDerivative()) / 343.0D);
        }
        if (candidate.segmentIndex() != prior.segmentIndex()) {
            score += Math.abs(candidate.segmentIndex() - prior.segmentIndex()) == 1 ? 0.01D : 0.10D;
        }
        if (candidate.branchOrdinal() != prior.branchOrdinal()) {
            score += 0.005D;
        }
        if (!bounded) {
            score += 1_000_000.0D;
        }
        return score;
    }

    private static int tieBreak(RetardedRoot first, RetardedRoot second) {
        int byTime = Double.compare(first.emissionTime(), second.emissionTime());
        if (byTime != 0) {
            return byTime;
        }
        int bySegment = Integer.compare(first.segmentIndex(), second.segmentIndex());
        if (bySegment != 0) {
            return bySegment;
        }
        return Integer.compare(first.branchOrdinal(), second.branchOrdinal());
    }

    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * Null vectors count as non-finite, so a missing position fails the bounds test and skips the
     * distance term in score.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }

    public enum SelectionReason {
        COLD_START,
        CONTINUED,
        BRANCH_LOST,
        MOTION_EPOCH_RESET,
        DIMENSION_RESET,
        NO_CANDIDATE
    }

    /**
     * root is null and trusted is false only in the NO_CANDIDATE result; every other result from
     * select carries a root.
     */
    public record Selection(RetardedRoot root,
                            boolean branchReset,
                            boolean branchChanged,
                            boolean trusted,
                            SelectionReason reason) {
        public boolean present() {
            return this.root != null;
        }
    }

    /**
     * Snapshot of the chosen root. apparentPosition is that root's emission position and
     * branchDerivative its arrival derivative, and bounded and score compare the next candidates
     * against them.
     */
    public record State(RetardedRoot root,
                        double emissionTime,
                        int segmentIndex,
                        Vec3 apparentPosition,
                        double branchDerivative,
                        long motionEpoch,
                        Object dimension,
                        int branchOrdinal) {
        private static State from(RetardedRoot root) {
            return new State(root,
                    root.emissionTime(),
                    root.segmentIndex(),
                    root.emissionPosition(),
                    root.arrivalDerivative(),
                    root.motionEpoch(),
                    root.dimension(),
                    root.branchOrdinal());
        }
    }
}
