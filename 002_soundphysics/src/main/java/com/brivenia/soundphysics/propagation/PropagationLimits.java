/*
 * Gathers fixed caps for propagation bookkeeping. The second group repeats five of the caps under
 * shorter names with identical values.
 */
package com.brivenia.soundphysics.propagation;

public final class PropagationLimits {
    public static final int MAX_FRAMES_PER_HISTORY = 128;
    public static final int MAX_PROPAGATED_VOICES = 64;
    public static final int MAX_PHYSICAL_OWNERS = 32;
    public static final int MAX_PENDING_WAVEFRONT_EVENTS = 64;
    /**
     * RetardedSolutionSet.of keeps at most this many roots from one solve.
     */
    public static final int MAX_ROOTS_PER_SOLVE = 2;
    public static final int MAX_CONCURRENT_BOOM_OWNERS = 2;
    public static final int MAX_BOOM_LAYERS_PER_EVENT = 3;

    public static final int HISTORY_CAPACITY = MAX_FRAMES_PER_HISTORY;
    public static final int MAX_VOICES = MAX_PROPAGATED_VOICES;
    public static final int MAX_OWNERS = MAX_PHYSICAL_OWNERS;
    public static final int MAX_EVENTS = MAX_PENDING_WAVEFRONT_EVENTS;
    public static final int MAX_ROOTS = MAX_ROOTS_PER_SOLVE;

    private PropagationLimits() {
    }
}
