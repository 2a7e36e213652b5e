package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.propagation.SonicBoomDetector;

/**
 * Decides whether an acoustic shadow may be applied for an owner.
 */
public final class ValidatedAcousticShadowPolicy {
    private ValidatedAcousticShadowPolicy() {
    }

    /**
     * Authorize only complete causal absence for an owner that is not attached,
     * whose voice status is NO_CAUSAL_ROOT.
     */
    public static boolean authorize(
        boolean completeOwnerCausalAbsence,
        boolean sameOwnerAttached,
        CoherentDelayedPresentationStatus voicePresentationStatus
    ) {
        // All three conditions must hold; an attached owner or any other status blocks the shadow.
        return completeOwnerCausalAbsence
            && !sameOwnerAttached
            && voicePresentationStatus
                == CoherentDelayedPresentationStatus.NO_CAUSAL_ROOT;
    }

    /** This overload never authorizes. */
    public static boolean authorize(
        boolean exactReliableOwner,
        boolean externalShockCapability,
        boolean sameOwnerAttached,
        SonicBoomDetector.Status ownerTopologyStatus,
        CoherentDelayedPresentationStatus voicePresentationStatus
    ) {
        // Always false whatever the arguments, so callers of this overload never apply a shadow.
        return false;
    }
}
