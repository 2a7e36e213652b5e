/*
 * Turns a dry level into reflection send amounts, and trims a list of early reflection emissions
 * to at most two distinct valid paths whose combined transfer is scaled to stay within
 * MAX_TRANSFER.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.multipath.EarlyReflectionEmission;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Send levels and normalization for early reflection emissions.
 */
public final class TerminalReflectionLevel {
    /** Maximum summed transfer of the normalized paths. */
    public static final double MAX_TRANSFER = 1.0;
    /** Wet ratio used for short paths. */
    public static final double SHORT_WET_RATIO = 0.04;
    /** Fallback wet ratio. */
    public static final double FALLBACK_WET_RATIO = 0.20;
    /** Upper bound for the power proxy. */
    public static final double POWER_PROXY_CAP = 1.0;

    private TerminalReflectionLevel() {
    }

    /**
     * For example, a dry level of 0.5 gives 0.5 * 1.04 = 0.52.
     */
    public static double transfer(double dry) {
        return dry * (MAX_TRANSFER + 0.04);
    }

    public static double shortWet(double dry) {
        return dry * SHORT_WET_RATIO;
    }

    public static List<EarlyReflectionEmission> normalize(List<EarlyReflectionEmission> emissions) {
        LinkedHashMap<String, EarlyReflectionEmission> paths = new LinkedHashMap<>();
        for (var e : emissions) {
            // Emissions with a non-positive or non-finite amplitude, or a negative or non-finite
            // length, are skipped. Only the first emission for each pathId is kept, and the loop
            // stops once two paths are kept.
            if (e.amplitude() > 0 && Double.isFinite(e.amplitude()) && Double.isFinite(e.length())
                    && e.length() >= 0 && !paths.containsKey(e.pathId())) {
                if (paths.size() == 2) break;
                paths.put(e.pathId(), e);
            }
        }
        double requested = paths.values().stream().mapToDouble(e -> transfer(e.amplitude())).sum();
        // For amplitudes 0.6 and 0.5 the requested total is 0.624 + 0.52 = 1.144, so both
        // emissions get the scale 1 / 1.144 ≈ 0.874. A total of 1.0 or less gives the scale 1.0.
        double scale = requested > MAX_TRANSFER ? MAX_TRANSFER / requested : 1.0;
        return paths.values().stream().map(e -> e.scaled(scale)).toList();
    }
}
