/*
 * Checks that the rear-shock delay is length over speed (20 / 400 = 0.05 s), is clamped to the
 * minimum and maximum constants for lengths of 1 and 400, and is NaN at zero speed.
 */
package com.brivenia.soundphysics.propagation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SonicBoomTimingTest {
    @Test
    void rearShockDelayIsLengthOverSpeedWithinItsClampAndNaNForBadInput() {
        assertEquals(0.05, SonicBoomTiming.rearShockDelaySeconds(20.0, 400.0), 1e-12);
        assertEquals(SonicBoomTiming.MINIMUM_REAR_DELAY_SECONDS, SonicBoomTiming.rearShockDelaySeconds(1.0, 400.0));
        assertEquals(SonicBoomTiming.MAXIMUM_REAR_DELAY_SECONDS, SonicBoomTiming.rearShockDelaySeconds(400.0, 400.0));
        assertTrue(Double.isNaN(SonicBoomTiming.rearShockDelaySeconds(20.0, 0.0)));
    }
}
