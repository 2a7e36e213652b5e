/*
 * Measures how closely the mirror reflection at a hit point aims at the listener, and turns that
 * measure into gains. coherence is the cosine between the ideal reflected direction and the
 * hit-to-listener direction, clamped to [0, 1]. focus passes coherence through a smoothstep
 * between START and FULL. amplitudeScale and highFrequencyScale map focus onto gains with floors
 * of 0.45 and 0.35. Null, non-finite or near-zero vectors give coherence 0.
 */
package com.brivenia.soundphysics;

import net.minecraft.world.phys.Vec3;

final class OrdinarySpecularFocus {
    static final double START = 0.35;
    static final double FULL = 0.95;

    private OrdinarySpecularFocus() {
    }

    static double coherence(Vec3 incoming, Vec3 normal, Vec3 hit, Vec3 listener) {
        if (!valid(incoming) || !valid(normal) || !finite(hit) || !finite(listener)) return 0.0;
        Vec3 actual = listener.subtract(hit);
        if (!valid(actual)) return 0.0;
        Vec3 unitIncoming = incoming.normalize();
        Vec3 unitNormal = normal.normalize();
        Vec3 unitActual = actual.normalize();
        if (!valid(unitIncoming) || !valid(unitNormal) || !valid(unitActual)) return 0.0;
        // Mirror reflection r = d − 2(d·n)n; flipping the normal's sign gives the same r.
        Vec3 ideal = unitIncoming.subtract(unitNormal.scale(2.0 * unitIncoming.dot(unitNormal)));
        if (!valid(ideal)) return 0.0;
        double dot = ideal.normalize().dot(unitActual);
        return Double.isFinite(dot) ? Math.max(0.0, Math.min(1.0, dot)) : 0.0;
    }

    static double focus(double coherence) {
        if (!Double.isFinite(coherence)) return 0.0;
        // A coherence of 0.65 gives t = 0.5 and focus 0.5; 0.35 or less gives 0, and 0.95 or more
        // gives 1.
        double t = Math.max(0.0, Math.min(1.0, (coherence - START) / (FULL - START)));
        return t * t * (3.0 - 2.0 * t);
    }

    static double amplitudeScale(double focus) {
        return 0.45 + 0.55 * bounded(focus);
    }

    static double highFrequencyScale(double focus) {
        return 0.35 + 0.65 * bounded(focus);
    }

    private static double bounded(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    private static boolean valid(Vec3 value) {
        if (!finite(value)) return false;
        double lengthSqr = value.lengthSqr();
        return Double.isFinite(lengthSqr) && lengthSqr > 1.0e-12;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
            && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
