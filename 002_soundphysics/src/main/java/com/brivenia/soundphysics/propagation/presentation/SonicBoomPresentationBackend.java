package com.brivenia.soundphysics.propagation.presentation;

/**
 * Playback sink used by the controller; calls may throw RuntimeException, which the controller
 * counts as backend failures.
 */
public interface SonicBoomPresentationBackend {
    /** Starts playback of the given sound. */
    void play(ManagedSonicBoomSound sound);

    /** Stops playback of the given sound. */
    void stop(ManagedSonicBoomSound sound);
}
