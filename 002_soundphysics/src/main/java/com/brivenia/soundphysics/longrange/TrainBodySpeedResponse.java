package com.brivenia.soundphysics.longrange;

/**
 * How a train body sounds with speed: the target level of its loops and the presentation pitch
 * of the body and wheel loops.
 */
public final class TrainBodySpeedResponse {
    /** Speed above the exit threshold at which the level and the wheel pitch saturate. */
    private static final double FULL_SPEED_SPAN = 0.12;

    private TrainBodySpeedResponse() {
    }

    /**
     * Zero while stopped; when moving, rises linearly from the activity exit speed to full level
     * 0.12 blocks/tick above it, the same span that widens the normal range.
     */
    public static double targetGain(double speedBlocksPerTick, boolean moving) {
        // A NaN or infinite speed is silent rather than at full level.
        if (!moving || !Double.isFinite(speedBlocksPerTick)) {
            return 0.0;
        }
        return speedFactor(speedBlocksPerTick);
    }

    /** The body loop follows the train's base pitch, 0.68 at rest to 1.0 at speed. */
    public static double bodyPresentationPitch(double speedBlocksPerTick) {
        return TrainBodyMath.basePitch(speedBlocksPerTick);
    }

    /** The wheel loop starts at the body's rest pitch and rises to 1.2 with the speed factor. */
    public static double wheelPresentationPitch(double speedBlocksPerTick) {
        double speed = Double.isFinite(speedBlocksPerTick) ? speedBlocksPerTick : 0.0;
        // A speed factor of 1 gives 1.2. Halfway through the span (0.06 above the exit speed), the
        // pitch is 0.68 + 0.52 × 0.5 = 0.94.
        return 0.68 + (1.2 - 0.68) * speedFactor(speed);
    }

    private static double speedFactor(double speedBlocksPerTick) {
        // Clamped so that speeds below the exit speed give 0 and speeds past the span give 1.
        return Math.max(0.0, Math.min(1.0,
                (speedBlocksPerTick - TrainBodyMath.ACTIVITY_EXIT_SPEED) / FULL_SPEED_SPAN));
    }
}
