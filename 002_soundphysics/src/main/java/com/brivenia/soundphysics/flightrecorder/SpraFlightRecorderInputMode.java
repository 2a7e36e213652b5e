/*
 * Turns key input into an active flag: HOLD follows the key, while TOGGLE flips the flag when an
 * odd number of presses was consumed; parsing falls back to HOLD.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.util.Locale;

public enum SpraFlightRecorderInputMode {
    HOLD,
    TOGGLE;

    public boolean apply(boolean currentActive, boolean keyDown, int consumedPresses) {
        return switch (this) {
            case HOLD -> keyDown;
            // Example: with 3 presses and false, the result is true; with 2 presses it is
            // unchanged; negative counts act as 0.
            case TOGGLE -> (Math.max(0, consumedPresses) & 1) == 0
                    ? currentActive
                    : !currentActive;
        };
    }

    public static SpraFlightRecorderInputMode valueOfSafe(String value) {
        if (value == null || value.isBlank()) {
            return HOLD;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return HOLD;
        }
    }

    public static SpraFlightRecorderInputMode parse(String value) {
        return valueOfSafe(value);
    }
}
