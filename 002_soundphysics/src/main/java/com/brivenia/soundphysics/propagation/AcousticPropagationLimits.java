/*
 * Collects fixed bounds for propagation. The history sizes read AcousticOwnerHistory's constants,
 * so they follow any change to its capacity. Each short name repeats the value of the longer name
 * above it.
 */
package com.brivenia.soundphysics.propagation;

public final class AcousticPropagationLimits {
    public static final int FRAMES_PER_HISTORY = AcousticOwnerHistory.CAPACITY;
    public static final int MAX_FRAMES_PER_HISTORY = AcousticOwnerHistory.MAX_FRAMES;
    public static final int MAX_PROPAGATED_VOICES = 64;
    public static final int MAX_VOICES = MAX_PROPAGATED_VOICES;
    public static final int MAX_PHYSICAL_OWNERS = 32;
    public static final int MAX_OWNERS = MAX_PHYSICAL_OWNERS;
    public static final int MAX_PENDING_WAVEFRONT_EVENTS = 64;
    public static final int MAX_EVENTS = MAX_PENDING_WAVEFRONT_EVENTS;
    public static final int MAX_ROOTS_PER_SOLVE = 2;
    public static final int MAX_ROOTS = MAX_ROOTS_PER_SOLVE;
    public static final int MAX_CONCURRENT_BOOM_OWNERS = 2;

    private AcousticPropagationLimits() {
    }
}
