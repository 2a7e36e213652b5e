/*
 * Holds the roots kept from one solve, at most two when built by of(). It also records whether a
 * linear branch was used, whether any root is tangent, and a rejection reason when nothing was
 * kept. of() selects the smallest roots by emission time, then segment, then residual, and
 * renumbers their branch ordinals in the order returned. The roots are stored as an immutable
 * copy. Many accessors are aliases, and oldest and newest are the first and last stored roots.
 */
package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.utils.BoundedStableSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class RetardedSolutionSet {
    private final List<RetardedRoot> roots;
    private final boolean linearBranchUsed;
    private final boolean tangent;
    private final RejectionReason rejectionReason;

    public enum RejectionReason {
        NONE,
        EMPTY_HISTORY,
        INVALID_INPUT,
        INVALID_SEGMENT,
        DIMENSION_MISMATCH,
        EPOCH_MISMATCH,
        NO_CAUSAL_ROOT,
        DEGENERATE_EQUATION
    }

    /**
     * List.copyOf fixes the roots and rejects null elements; a null reason becomes NONE here.
     */
    private RetardedSolutionSet(List<RetardedRoot> roots,
                                boolean linearBranchUsed,
                                boolean tangent,
                                RejectionReason rejectionReason) {
        this.roots = List.copyOf(roots);
        this.linearBranchUsed = linearBranchUsed;
        this.tangent = tangent;
        this.rejectionReason = rejectionReason == null ? RejectionReason.NONE : rejectionReason;
    }

    /**
     * A null reason becomes NO_CAUSAL_ROOT here, unlike the constructor's NONE.
     */
    public static RetardedSolutionSet empty(RejectionReason reason) {
        return new RetardedSolutionSet(List.of(), false, false,
                reason == null ? RejectionReason.NO_CAUSAL_ROOT : reason);
    }

    public static RetardedSolutionSet of(List<RetardedRoot> roots,
                                         boolean linearBranchUsed,
                                         boolean tangent) {
        // A null roots list yields an empty set with reason NO_CAUSAL_ROOT.
        ArrayList<RetardedRoot> normalized = new ArrayList<>();
        if (roots != null) {
            Comparator<RetardedRoot> order = Comparator.comparingDouble(RetardedRoot::emissionTime)
                    .thenComparingInt(RetardedRoot::segmentIndex)
                    .thenComparingDouble(RetardedRoot::equationResidual);
            // Null entries are filtered out before selection. Each kept root is copied with a
            // branch ordinal equal to its position in the result, so the first is 0 and the second
            // is 1.
            BoundedStableSelection.smallest(roots, PropagationLimits.MAX_ROOTS_PER_SOLVE, order,
                    Objects::nonNull)
                    .forEach(root -> normalized.add(root.withBranchOrdinal(normalized.size())));
        }
        // The tangent flag is set if the caller passed true or any kept root has an arrival
        // derivative within 1e-7 of zero.
        boolean hasTangent = tangent || normalized.stream().anyMatch(root -> Math.abs(root.arrivalDerivative()) <= 1.0E-7D);
        // An empty result after filtering is reported as NO_CAUSAL_ROOT, a non-empty one as NONE.
        return new RetardedSolutionSet(normalized, linearBranchUsed, hasTangent,
                normalized.isEmpty() ? RejectionReason.NO_CAUSAL_ROOT : RejectionReason.NONE);
    }

    public List<RetardedRoot> roots() {
        return this.roots;
    }

    public List<RetardedRoot> allRoots() {
        return this.roots;
    }

    public int size() {
        return this.roots.size();
    }

    public int rootCount() {
        return this.roots.size();
    }

    public int count() {
        return this.roots.size();
    }

    public boolean isEmpty() {
        return this.roots.isEmpty();
    }

    public RetardedRoot root(int index) {
        return this.roots.get(index);
    }

    public RetardedRoot oldest() {
        return this.roots.isEmpty() ? null : this.roots.get(0);
    }

    public RetardedRoot newest() {
        return this.roots.isEmpty() ? null : this.roots.get(this.roots.size() - 1);
    }

    public RetardedRoot first() {
        return oldest();
    }

    public RetardedRoot last() {
        return newest();
    }

    public boolean linearBranchUsed() {
        return this.linearBranchUsed;
    }

    public boolean usedLinearBranch() {
        return this.linearBranchUsed;
    }

    public boolean tangent() {
        return this.tangent;
    }

    public boolean isTangent() {
        return this.tangent;
    }

    public RejectionReason rejectionReason() {
        return this.rejectionReason;
    }

    public boolean dimensionRejected() {
        return this.rejectionReason == RejectionReason.DIMENSION_MISMATCH;
    }

    public boolean epochRejected() {
        return this.rejectionReason == RejectionReason.EPOCH_MISMATCH;
    }

    /**
     * accepted, hasRoots and isEmpty depend only on the roots list, not on the rejection reason.
     */
    public boolean accepted() {
        return !this.roots.isEmpty();
    }

    public boolean hasRoots() {
        return !this.roots.isEmpty();
    }

    public boolean hasLinearBranch() {
        return this.linearBranchUsed;
    }

    public boolean hasTangent() {
        return this.tangent;
    }

    /**
     * Package-private copy that keeps the roots and flags but replaces the reason; a null reason
     * becomes NONE.
     */
    RetardedSolutionSet withRejectionReason(RejectionReason reason) {
        return new RetardedSolutionSet(this.roots, this.linearBranchUsed, this.tangent, reason);
    }
}
