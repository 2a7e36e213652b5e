package com.brivenia.soundphysics.longrange;

/**
 * Server-to-client cadence for long-range train body segments: which segments a player is sent,
 * how often each is resent, and when the whole set is sent again.
 */
public final class LongRangeCadence {
    /** A segment not yet sent to the player is admitted below this distance. */
    public static final double ADMIT_DISTANCE = 1152.0;
    /**
     * A segment already sent is kept until it passes this distance, the server grid's search
     * radius, so a segment near the edge does not flicker in and out.
     */
    public static final double RETAIN_DISTANCE = 1216.0;

    private LongRangeCadence() {
    }

    /** Hysteresis: tracked segments use the wider retain distance. NaN is never admitted. */
    public static boolean admitted(boolean tracked, double distance) {
        // A distance of 1200 is admitted only for a tracked segment. Negative, NaN and infinite
        // distances are refused either way.
        return Double.isFinite(distance) && distance >= 0.0
                && distance < (tracked ? RETAIN_DISTANCE : ADMIT_DISTANCE);
    }

    /**
     * Resend interval by distance: 2 ticks within 256 blocks, 8 within 768, 20 beyond. A
     * non-finite distance takes the slowest interval.
     */
    public static int intervalTicks(double distance) {
        // Non-finite is tested first because NaN compares false against 768 and would otherwise
        // fall into the 8-tick band.
        if (!Double.isFinite(distance) || distance >= 768.0) {
            return 20;
        }
        return distance < 256.0 ? 2 : 8;
    }

    /**
     * An enabled player gets a full frame when the channel has not yet carried one, after a
     * dimension change, or when the feature was just enabled. A disabled player gets none.
     */
    public static boolean requiresInitialFullFrame(boolean channelReady, boolean dimensionChanged,
            boolean wasEnabled, boolean enabled) {
        // A disabled player always gets false, whatever the other flags say.
        return enabled && (!channelReady || dimensionChanged || !wasEnabled);
    }
}
