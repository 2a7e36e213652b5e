/*
 * Hands out increasing generation numbers. When the counter reaches Long.MAX_VALUE, it runs the
 * supplied reset callback and restarts at 1, so markers from before the wrap cannot match new
 * generations.
 */
package com.brivenia.soundphysics.integration.create.client;

final class CreateTrainBodyObservationGeneration {
    private long current;

    long begin(Runnable resetObservedMarkers) {
        if (current == Long.MAX_VALUE) {
            resetObservedMarkers.run();
            current = 1L;
        } else {
            current++;
        }
        return current;
    }

    void clear() {
        current = 0L;
    }

    CreateTrainBodyObservationGeneration() {
    }

    /**
     * Negative starting values are rejected; zero equals the state after clear.
     */
    CreateTrainBodyObservationGeneration(long initialGeneration) {
        if (initialGeneration < 0L) {
            throw new IllegalArgumentException("initialGeneration");
        }
        current = initialGeneration;
    }
}
