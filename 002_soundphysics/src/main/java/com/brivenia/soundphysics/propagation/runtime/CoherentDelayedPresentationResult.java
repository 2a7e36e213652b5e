package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.PropagationBranchTracker;
import com.brivenia.soundphysics.propagation.RetardedRoot;

import java.util.Objects;

import javax.annotation.Nullable;

/** Result of one delayed-presentation step. */
public record CoherentDelayedPresentationResult(
    /** Outcome of this step. */
    CoherentDelayedPresentationStatus status,
    /** Non-null only for exact propagation. */
    @Nullable AcousticPresentation presentation,
    /** Current frame, used as the fallback frame. */
    @Nullable AcousticEmissionFrame currentFrame,
    /** Selected root, or null when no root was chosen. */
    @Nullable RetardedRoot selectedRoot,
    /** Retained branch selection after this step, or null. */
    @Nullable PropagationBranchTracker.Selection branchSelection,
    /** History segment count, between 0 and 127. */
    int segmentCount,
    /** Solved root count, between 0 and 2. */
    int rootCount) {
    /**
     * The compact constructor keeps status non-null and ties the presentation to EXACT_PROPAGATED
     * in both directions, so hasPresentation() and propagated() always agree.
     */
    public CoherentDelayedPresentationResult {
        status = Objects.requireNonNull(status, "status");
        // The bound of 127 follows the 128-frame history, so at most 127 segments lie between
        // stored frames.
        if (segmentCount < 0 || segmentCount > 127) {
            throw new IllegalArgumentException(
                "segmentCount must be within the 128-frame history bound");
        }
        // A root solve yields at most two roots; zero means no root was found.
        if (rootCount < 0 || rootCount > 2) {
            throw new IllegalArgumentException(
                "rootCount must be within the two-root solve bound");
        }
        if (status == CoherentDelayedPresentationStatus.EXACT_PROPAGATED
            && presentation == null) {
            throw new IllegalArgumentException(
                "Exact propagation requires a presentation");
        }
        // Any non-exact status must carry a null presentation, so fallback results can never
        // publish stale geometry.
        if (status != CoherentDelayedPresentationStatus.EXACT_PROPAGATED
            && presentation != null) {
            throw new IllegalArgumentException(
                "Only exact propagation may publish a presentation");
        }
    }

    /** True when a presentation was published. */
    public boolean hasPresentation() {
        return presentation != null;
    }

    public boolean propagated() {
        return status.propagated();
    }

    public boolean useNative() {
        return status.nativeFallback();
    }

    /** The fallback uses the current frame, not the retarded one. */
    public AcousticEmissionFrame fallbackFrame() {
        return currentFrame;
    }

    /**
     * Null when no root was chosen; callers must check before use.
     */
    public RetardedRoot root() {
        return selectedRoot;
    }
}
