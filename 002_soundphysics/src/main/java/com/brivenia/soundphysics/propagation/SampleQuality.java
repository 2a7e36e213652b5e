/*
 * Grades how a sampled value was obtained, from authoritative through interpolated and
 * extrapolated to stale, unreliable or unknown.
 */
package com.brivenia.soundphysics.propagation;

public enum SampleQuality {
    AUTHORITATIVE,
    INTERPOLATED,
    EXTRAPOLATED,
    STALE,
    UNRELIABLE,
    UNKNOWN
}
