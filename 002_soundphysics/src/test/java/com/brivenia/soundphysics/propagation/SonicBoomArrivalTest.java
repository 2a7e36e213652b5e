/*
 * Flies a craft at Mach 2 across the x axis, 300 blocks above a listener at the origin, for six
 * seconds of 20 Hz samples. The test checks that the detector reports exactly one boom at the
 * cone's geometric arrival time, and that the boom carries the craft's Mach number.
 */
package com.brivenia.soundphysics.propagation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SonicBoomArrivalTest {
    @Test
    void supersonicPassTriggersOneBoomWhenTheConeReachesTheListener() {
        double c = 343.0;
        double mach = 2.0;
        double altitude = 300.0;
        // 2 × 343 = 686 blocks per second along x.
        Vec3 velocity = new Vec3(mach * c, 0.0, 0.0);
        Vec3 start = new Vec3(-2000.0, altitude, 0.0);
        AcousticOwnerHistory history = new AcousticOwnerHistory();
        SonicBoomDetector detector = new SonicBoomDetector(
                new PhysicalAcousticOwnerKey(OwnerKind.GENERIC, "craft"));
        List<SonicBoomArrival> arrivals = new ArrayList<>();
        // 121 ticks from 0 to 6 s take the craft from x = -2000 to x = 2116, past the point
        // overhead.
        for (int tick = 0; tick <= 120; tick++) {
            double time = tick / 20.0;
            history.appendSupport(new AcousticOwnerFrame(time, Level.OVERWORLD, 1L, start.add(velocity.scale(time)),
                    velocity, true, 8.0, 2.0, ListenerAttachmentDomain.EXTERNAL));
            arrivals.addAll(detector.update(history,
                    new SonicBoomDetector.ListenerSample(time, Vec3.ZERO, Level.OVERWORLD, 1L),
                    c, true, false, false).arrivals());
        }
        // The craft is overhead at 2000 / 686 s; the Mach cone reaches the ground
        // (altitude / c) * sqrt(1 - 1 / M^2) later.
        double overhead = 2000.0 / (mach * c);
        // 2000 / 686 ≈ 2.915 s, plus 0.8746 × 0.866 ≈ 0.757 s, gives about 3.673 s, well inside
        // the 6 s run.
        double expected = overhead + altitude / c * Math.sqrt(1.0 - 1.0 / (mach * mach));
        assertEquals(1, arrivals.size());
        assertEquals(expected, arrivals.getFirst().receiveTimeSeconds(), 1.0e-3);
        assertEquals(mach, arrivals.getFirst().machNumber(), 1.0e-6);
    }
}
