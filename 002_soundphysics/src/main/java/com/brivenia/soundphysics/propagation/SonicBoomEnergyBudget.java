/*
 * Turns an arrival's Mach number, size and distance into a total power between 0.04 and 0.90 and a
 * gain equal to its square root, capped at 0.95.
 */
package com.brivenia.soundphysics.propagation;

/** Bounded sonic-boom branch energy and gain. */
public record SonicBoomEnergyBudget(double totalPower, float boomGain) {
    public static final double MAXIMUM_TOTAL_POWER = 0.90;
    public static final float MAXIMUM_BOOM_GAIN = 0.95f;

    public SonicBoomEnergyBudget {
        // The upper check accepts values a hair above MAXIMUM_TOTAL_POWER.
        if (!Double.isFinite(totalPower) || totalPower < 0.0 || totalPower > 0.900000000001
                || !Float.isFinite(boomGain) || boomGain < 0.0f || boomGain > MAXIMUM_BOOM_GAIN) {
            throw new IllegalArgumentException("Invalid sonic-boom energy budget");
        }
    }

    public static SonicBoomEnergyBudget allocate(SonicBoomArrival arrival) {
        if (arrival == null) {
            throw new IllegalArgumentException("arrival is required");
        }
        double machAuthority = clamp((arrival.machNumber() - 1.0) / 0.65, 0.0, 1.0);
        double sizeAuthority = clamp(Math.sqrt(arrival.effectiveLength() * arrival.effectiveRadius()) / 16.0, 0.25, 1.0);
        double distanceAuthority = 1.0 / Math.sqrt(1.0 + arrival.distanceToTangent() / 256.0);
        // Mach 1.65, length and radius 16 and zero distance give factors 1, 1 and 1, so total 0.90
        // and gain sqrt(0.90), about 0.949; at 768 blocks the distance factor is 0.5 and total
        // becomes 0.45.
        double total = clamp((0.22 + 0.68 * machAuthority) * (0.45 + 0.55 * sizeAuthority)
                * distanceAuthority, 0.04, MAXIMUM_TOTAL_POWER);
        return new SonicBoomEnergyBudget(total, (float) Math.min(MAXIMUM_BOOM_GAIN, Math.sqrt(total)));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
