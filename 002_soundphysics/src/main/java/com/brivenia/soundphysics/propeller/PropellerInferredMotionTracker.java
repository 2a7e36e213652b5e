/*
 * Infers an emitter's velocity from positions seen at increasing game ticks. It keeps the last
 * position, its tick and a count of consecutive plausible steps. Missing, non-finite or
 * non-advancing input restarts tracking.
 */
package com.brivenia.soundphysics.propeller;

import net.minecraft.world.phys.Vec3;

/**
 * Bounded velocity evidence derived from successive emitter positions.
 */
public final class PropellerInferredMotionTracker {
    /**
     * Plausible steps needed in a row before a velocity counts as reliable; the counter saturates
     * at this value.
     */
    public static final int REQUIRED_STABLE_SAMPLES = 3;
    public static final double MAX_SPEED_BLOCKS_PER_SECOND = 350.0;
    public static final double DISCONTINUITY_BLOCKS = 16.0;

    private Vec3 previousPosition;
    private long previousTick = Long.MIN_VALUE;
    private int stableSamples;

    public Sample observe(long tick, Vec3 position) {
        if (position == null || !finite(position) || tick < 0L
                || previousPosition == null || tick <= previousTick) {
            previousPosition = finite(position) ? position : null;
            previousTick = tick;
            stableSamples = 0;
            return new Sample(Vec3.ZERO, false, stableSamples, tick >= 0L && finite(position)
                    ? "initial_or_rollback" : "invalid");
        }
        // Converts ticks to seconds at 20 per second. A 2-tick gap with a 1-block move gives 0.1 s
        // and 10 blocks per second.
        double elapsed = (tick - previousTick) / 20.0;
        Vec3 delta = position.subtract(previousPosition);
        Vec3 velocity = elapsed > 0.0 ? delta.scale(1.0 / elapsed) : Vec3.ZERO;
        // A move longer than 16 blocks is rejected however much time has passed.
        boolean discontinuity = delta.length() > DISCONTINUITY_BLOCKS;
        boolean plausible = finite(velocity) && !discontinuity
                && velocity.length() <= MAX_SPEED_BLOCKS_PER_SECOND;
        // From a fresh start, the first observation only seeds the position, and the next three
        // count 1, 2, 3. So the fourth observation is the first one marked reliable.
        stableSamples = plausible ? Math.min(REQUIRED_STABLE_SAMPLES, stableSamples + 1) : 0;
        previousPosition = position;
        previousTick = tick;
        boolean reliable = plausible && stableSamples >= REQUIRED_STABLE_SAMPLES;
        // Rejected steps report zero velocity, and the discontinuity reason takes precedence over
        // the speed check.
        return new Sample(plausible ? velocity : Vec3.ZERO, reliable, stableSamples,
                discontinuity ? "discontinuity" : plausible
                        ? reliable ? "stable" : "warming" : "implausible_speed");
    }

    public void clear() {
        previousPosition = null;
        previousTick = Long.MIN_VALUE;
        stableSamples = 0;
    }

    public record Sample(Vec3 velocity, boolean reliable, int stableSamples, String reason) {}

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
