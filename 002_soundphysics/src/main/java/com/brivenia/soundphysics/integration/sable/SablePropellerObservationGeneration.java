package com.brivenia.soundphysics.integration.sable;

/**
 * The number of the propeller client's current observation pass. Voices and owners remember the
 * pass that last saw them; when the counter has to restart, the caller first forgets every mark.
 */
final class SablePropellerObservationGeneration {
    private long generation;

    long begin(Runnable onRestart) {
        // Before the counter can wrap, it restarts at 0 and every mark is forgotten, so old marks
        // never match new passes. The first pass returned is 1, so 0 never names a pass.
        if (generation == Long.MAX_VALUE) {
            generation = 0L;
            onRestart.run();
        }
        return ++generation;
    }

    void clear() {
        generation = 0L;
    }
}
