package com.brivenia.soundphysics.longrange;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LongRangeCadenceTest {
    @Test
    void recedingEmitterIsAdmittedSlowedAndDroppedPastItsRange() {
        // Admitted near, resent every 2 ticks; slower as it recedes.
        assertTrue(LongRangeCadence.admitted(false, 100.0));
        // The interval grows with distance: 2 ticks at 100, 8 at 500 and 20 at 1000.
        assertEquals(2, LongRangeCadence.intervalTicks(100.0));
        assertEquals(8, LongRangeCadence.intervalTicks(500.0));
        assertEquals(20, LongRangeCadence.intervalTicks(1000.0));
        // Between the admit and retain distances only an already tracked emitter stays.
        assertFalse(LongRangeCadence.admitted(false, 1180.0));
        assertTrue(LongRangeCadence.admitted(true, 1180.0));
        // Past the retain distance, or with no finite distance, it is dropped.
        assertFalse(LongRangeCadence.admitted(true, 1220.0));
        assertFalse(LongRangeCadence.admitted(true, Double.NaN));
    }
}
