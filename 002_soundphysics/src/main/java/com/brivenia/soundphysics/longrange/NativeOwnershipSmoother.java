/*
 * Each tick moves native availability toward 1 or 0 by at most 1/30, and moves the distance weight
 * toward TrainBodyMath's target by at most 1/12, then derives the virtual weight from both. A new
 * instance starts with availability 0 and distance weight 1.
 */
package com.brivenia.soundphysics.longrange;

/**
 * Smooths the virtual path's weight from native heartbeat availability and a
 * distance-based ownership weight.
 */
public final class NativeOwnershipSmoother {
    private double nativeAvailability;
    private double distanceWeight = 1.0;

    public double tick(boolean nativeHeartbeatPresent, double distance) {
        nativeAvailability = approach(
                nativeAvailability,
                nativeHeartbeatPresent ? 1.0 : 0.0,
                1.0 / 30.0);
        distanceWeight = approach(
                distanceWeight,
                TrainBodyMath.distanceOwnershipWeight(distance),
                0.25 / 3.0);
        return virtualWeight();
    }

    /**
     * Full native availability leaves the distance weight as the result, and zero availability
     * gives 1; for example, availability 0.5 and weight 0.2 give 1 - 0.5 * 0.8 = 0.6.
     */
    public double virtualWeight() {
        return clamp(1.0 - nativeAvailability * (1.0 - distanceWeight));
    }

    public double nativeAvailability() {
        return nativeAvailability;
    }

    public double distanceWeight() {
        return distanceWeight;
    }

    private static double approach(double current, double target, double rate) {
        double delta = Math.max(-rate, Math.min(rate, target - current));
        return clamp(current + delta);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
