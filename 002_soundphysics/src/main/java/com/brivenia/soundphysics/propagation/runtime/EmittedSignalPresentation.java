/*
 * Holds one ledger sample's presentation decision as an outcome plus the values behind it. The two
 * helpers sort outcomes into audible arrival and known silence; INCOMPLETE_FALLBACK and
 * UNRENDERABLE fall into neither group.
 */
package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.EmittedSignalLedger;
import com.brivenia.soundphysics.propagation.RetardedRoot;

/** Presentation decision for one ledger sample. */
public record EmittedSignalPresentation(
    Outcome outcome,
    AcousticPresentation presentation,
    EmittedSignalLedger.Phase phase,
    RetardedRoot root,
    double rho,
    SignalRatePolicy.Applied rate,
    int mathematicalRoots,
    boolean completeDomain,
    boolean reanchor,
    String reason
) {
    public enum Outcome {
        ARRIVED,
        ENDED_DRAINING,
        KNOWN_WAIT,
        COMPLETE_ABSENCE,
        INCOMPLETE_FALLBACK,
        UNRENDERABLE
    }

    /**
     * ENDED_DRAINING counts as arrived alongside ARRIVED, so a sample that is still draining after
     * its end is still treated as audible.
     */
    public boolean arrived() {
        return outcome == Outcome.ARRIVED || outcome == Outcome.ENDED_DRAINING;
    }

    /** Known silence: still waiting for arrival or complete absence. */
    public boolean causalSilence() {
        return outcome == Outcome.KNOWN_WAIT
            || outcome == Outcome.COMPLETE_ABSENCE;
    }
}
