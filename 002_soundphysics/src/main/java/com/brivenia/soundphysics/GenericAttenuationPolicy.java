/*
 * Derives reference distance as a fixed quarter of maximum distance: 16 gives 4.
 */
package com.brivenia.soundphysics;

public final class GenericAttenuationPolicy {
    public static final float REFERENCE_FRACTION = 0.25f;

    private GenericAttenuationPolicy() {}

    public static float referenceDistance(float maximumDistance) {
        return maximumDistance * REFERENCE_FRACTION;
    }
}
