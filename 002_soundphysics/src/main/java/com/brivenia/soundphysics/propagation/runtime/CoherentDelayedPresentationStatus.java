package com.brivenia.soundphysics.propagation.runtime;

/**
 * One explicit cause per delayed-presentation update. Only EXACT_PROPAGATED
 * publishes a presentation; every other status falls back to native playback.
 */
public enum CoherentDelayedPresentationStatus {
    CURRENT_NATIVE("current/native"),
    EXACT_PROPAGATED("exact_propagated"),
    INSUFFICIENT_HISTORY("insufficient_history"),
    UNRELIABLE_MOTION("unreliable_motion"),
    NO_CAUSAL_ROOT("no_causal_root"),
    DIMENSION_MISMATCH("dimension_mismatch"),
    EPOCH_MISMATCH("epoch_mismatch"),
    DIMENSION_EPOCH_MISMATCH("dimension_epoch_mismatch"),
    INVALID_INPUT("invalid_input");

    private final String diagnosticName;

    CoherentDelayedPresentationStatus(String diagnosticName) {
        this.diagnosticName = diagnosticName;
    }

    /** Diagnostic spelling of this status. */
    public String diagnosticName() {
        return diagnosticName;
    }

    /** True only when the published shared result is a retarded presentation. */
    public boolean propagated() {
        // propagated() and nativeFallback() are exact complements; keep them so when adding
        // statuses.
        return this == EXACT_PROPAGATED;
    }

    /** True when playback falls back to the current geometry. */
    public boolean nativeFallback() {
        return this != EXACT_PROPAGATED;
    }

    /** True for every status except EXACT_PROPAGATED and CURRENT_NATIVE. */
    public boolean failed() {
        return this != EXACT_PROPAGATED
            && this != CURRENT_NATIVE;
    }
}
