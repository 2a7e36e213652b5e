package com.brivenia.soundphysics.longrange;

/**
 * Implemented by sound instances that carry managed long-range emitter metadata
 * and Doppler motion.
 */
public interface ManagedLongRangeSound {
    /**
     * Doppler motion of this emitter.
     */
    ManagedDopplerMotion spra$managedDopplerMotion();

    ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata();
}
