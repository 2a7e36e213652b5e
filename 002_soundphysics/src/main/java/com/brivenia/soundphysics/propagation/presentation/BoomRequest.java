/*
 * Bundles one sonic-boom arrival with its receive-clock snapshot, receiver motion, quality label,
 * signature and seeds. Nulls and non-finite values are rejected at construction, so later
 * rendering can use the fields without further checks. frontHostNanos turns the arrival's acoustic
 * receive time into host nanoseconds.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.SonicBoomArrival;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * All facts needed to render one complete arrival.
 */
public record BoomRequest(
    SonicBoomArrival arrival,
    AcousticReceiveClock.Snapshot clock,
    Vec3 receiverPosition,
    Vec3 receiverVelocity,
    String sourceQuality,
    BoomSignature signature,
    long artSeed,
    long contextEpoch,
    boolean audition
) {
    public BoomRequest {
        Objects.requireNonNull(arrival);
        Objects.requireNonNull(clock);
        Objects.requireNonNull(receiverPosition);
        Objects.requireNonNull(receiverVelocity);
        Objects.requireNonNull(sourceQuality);
        Objects.requireNonNull(signature);
        // Tangent-position components are checked after narrowing to float, so values too large
        // for a float fail as well as NaN and infinities. The rate must be positive because
        // frontHostNanos divides by it.
        if (!Double.isFinite(clock.acousticTime()) || !Double.isFinite(clock.rate()) || clock.rate() <= 0.0
            || !finite(receiverPosition) || !finite(receiverVelocity)
            || !Float.isFinite((float) arrival.tangentPosition().x) || !Float.isFinite((float) arrival.tangentPosition().y)
            || !Float.isFinite((float) arrival.tangentPosition().z)) {
            throw new IllegalArgumentException("Invalid boom receive context");
        }
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    public long frontHostNanos() {
        // The acoustic-time gap is scaled by the clock rate. For example, nanos 1e9, receive time
        // 10.5 s, acoustic time 10.0 s and rate 2.0 give 0.25 s, so the result is 1.25e9. Arrivals
        // before the snapshot map to earlier host times.
        return clock.nanos() + Math.round((arrival.receiveTimeSeconds() - clock.acousticTime()) / clock.rate() * 1_000_000_000.0);
    }
}
