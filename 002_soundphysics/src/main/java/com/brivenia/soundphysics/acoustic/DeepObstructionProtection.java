package com.brivenia.soundphysics.acoustic;

/**
 * Smoothly reduces material absorption retention for obstruction depths
 * beyond 6 blocks, reaching zero at 12.
 */
public final class DeepObstructionProtection {
    private DeepObstructionProtection() {}

    /** Returns the multiplier retained by material-driven absorption at this depth. */
    public static double scale(double materialDepth) {
        // Non-finite depths, such as NaN or infinity, keep full retention instead of spreading
        // NaN.
        if (!Double.isFinite(materialDepth) || materialDepth <= 6.0) return 1.0;
        double x = Math.min(1.0, (materialDepth - 6.0) / 6.0);
        // Smoothstep falloff: a depth of 9 gives x = 0.5 and retention 0.5, and a depth of 12 or
        // more gives 0.
        return 1.0 - (x * x * (3.0 - 2.0 * x));
    }
}
