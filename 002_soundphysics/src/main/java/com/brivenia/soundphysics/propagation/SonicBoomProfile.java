/*
 * Validated pair of finite, positive effective length and radius for the sonic-boom model.
 */
package com.brivenia.soundphysics.propagation;

/** Source-declared effective acoustic dimensions for the sonic-boom model. */
public record SonicBoomProfile(
        double effectiveLength,
        double effectiveRadius) {
    public SonicBoomProfile {
        if (!Double.isFinite(effectiveLength) || effectiveLength <= 0.0
                || !Double.isFinite(effectiveRadius) || effectiveRadius <= 0.0) {
            throw new IllegalArgumentException("Sonic-boom dimensions must be finite and positive");
        }
    }

    /**
     * Both block-named accessors return the same values as the record's own accessors.
     */
    public double effectiveLengthBlocks() {
        return effectiveLength;
    }

    public double effectiveRadiusBlocks() {
        return effectiveRadius;
    }
}
