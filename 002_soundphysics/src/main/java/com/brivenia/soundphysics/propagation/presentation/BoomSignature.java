/*
 * Maps an arrival's effective length and radius to one of three size tiers. The tier comes from
 * the geometric mean of the two dimensions compared against two fixed thresholds. Each tier
 * carries the sound event path and sound file path for its art.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.propagation.SonicBoomArrival;

/**
 * Stable source class for sonic-boom signal and visual scaling.
 *
 * <p>The geometric mean of the effective length and radius chooses a
 * small/medium/large art bucket.</p>
 */
public record BoomSignature(SizeTier tier) {
    /**
     * Both thresholds are inclusive lower bounds: a mean of exactly 16 is MEDIUM, and exactly 48
     * is LARGE.
     */
    public static final double MEDIUM_THRESHOLD = 16.0;
    public static final double LARGE_THRESHOLD = 48.0;

    public BoomSignature {
        if (tier == null) throw new IllegalArgumentException("tier is required");
    }

    public static BoomSignature from(SonicBoomArrival arrival) {
        if (arrival == null) throw new IllegalArgumentException("arrival is required");
        return new BoomSignature(tierFor(arrival.effectiveLength(), arrival.effectiveRadius()));
    }

    public static SizeTier tierFor(double effectiveLength, double effectiveRadius) {
        // For example, length 64 and radius 4 give sqrt(256) = 16, so MEDIUM; length 100 and
        // radius 1 give 10, so SMALL. A negative product yields NaN and is rejected below, as are
        // infinite results.
        double signatureLength = Math.sqrt(effectiveLength * effectiveRadius);
        if (!Double.isFinite(signatureLength) || signatureLength < 0.0) {
            throw new IllegalArgumentException("Invalid sonic-boom dimensions");
        }
        if (signatureLength < MEDIUM_THRESHOLD) return SizeTier.SMALL;
        if (signatureLength < LARGE_THRESHOLD) return SizeTier.MEDIUM;
        return SizeTier.LARGE;
    }

    /**
     * Declaration order fixes the ordinals that BoomRuntime uses as array indices.
     */
    public enum SizeTier {
        SMALL("sonic_boom_small", "sonic_boom/small_sonic"),
        MEDIUM("sonic_boom_medium", "sonic_boom/medium_sonic"),
        LARGE("sonic_boom_large", "sonic_boom/large_sonic");

        private final String eventPath;
        private final String soundPath;
        SizeTier(String eventPath, String soundPath) {
            this.eventPath = eventPath;
            this.soundPath = soundPath;
        }
        public String eventPath() { return eventPath; }
        public String soundPath() { return soundPath; }
    }
}
