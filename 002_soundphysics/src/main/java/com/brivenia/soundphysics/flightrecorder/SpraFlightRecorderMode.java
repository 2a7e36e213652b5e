/*
 * Capture levels where declaration order is the ranking IDLE < HIGH < EXTREME; atLeast and
 * higherOf compare ordinals and treat null as IDLE, so reordering the constants changes those
 * results. Each level also decides which evidence is captured and how often screenshots are taken.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.util.Locale;

public enum SpraFlightRecorderMode {
    IDLE,
    HIGH,
    EXTREME;

    public static SpraFlightRecorderMode effective(
            boolean highActive,
            boolean extremeActive) {
        // EXTREME wins even when high is also active.
        if (extremeActive) {
            return EXTREME;
        }
        return highActive ? HIGH : IDLE;
    }

    public boolean detail() {
        return this != IDLE;
    }

    public boolean capturesAcousticEvents() {
        return this.detail();
    }

    public boolean capturesRayEvidence() {
        return this == EXTREME;
    }

    /**
     * IDLE yields 0, and EXTREME has half the interval of HIGH.
     */
    public long automaticScreenshotIntervalMillis() {
        return switch (this) {
            case IDLE -> 0L;
            case HIGH -> 1_000L;
            case EXTREME -> 500L;
        };
    }

    public boolean atLeast(SpraFlightRecorderMode other) {
        return this.ordinal() >= (other == null ? IDLE : other).ordinal();
    }

    public static SpraFlightRecorderMode higherOf(
            SpraFlightRecorderMode first,
            SpraFlightRecorderMode second) {
        SpraFlightRecorderMode safeFirst = first == null ? IDLE : first;
        SpraFlightRecorderMode safeSecond = second == null ? IDLE : second;
        // On a tie the first argument is returned.
        return safeFirst.ordinal() >= safeSecond.ordinal()
                ? safeFirst
                : safeSecond;
    }

    public static SpraFlightRecorderMode parse(String value) {
        return valueOfSafe(value);
    }

    /**
     * Null, blank or unknown names give IDLE; case and surrounding whitespace are ignored, so "
     * high " gives HIGH.
     */
    public static SpraFlightRecorderMode valueOfSafe(String value) {
        if (value == null || value.isBlank()) {
            return IDLE;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return IDLE;
        }
    }
}
