package com.brivenia.soundphysics.propeller;

import javax.annotation.Nullable;

/** Capability interface for sound instances that expose a managed propeller observation. */
public interface ManagedPropellerEmitterSound {
    /**
     * May be null when no managed observation is available.
     */
    @Nullable
    PropellerEmitterObservation spra$managedPropellerObservation();

    /**
     * Defaults to null, so implementers expose a range only by overriding.
     */
    @Nullable
    default PropellerRangeSnapshot spra$managedPropellerRange() {
        return null;
    }
}
