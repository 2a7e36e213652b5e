package com.brivenia.soundphysics.propeller;

import java.util.function.BooleanSupplier;

/** Shared tick phasing for the update paths that commit Range and acoustic targets. */
public final class PropellerUpdatePhases {

    public static final int METADATA_INTERVAL_TICKS = 5;

    /**
     * Offsetting the tick by the sound hash spreads refreshes across the five-tick window, so
     * sounds refresh on different ticks; floorMod keeps negative hashes in 0..4.
     */
    public static boolean metadataDue(long gameTime, int soundHash) {
        return Math.floorMod(gameTime + (long) soundHash, (long) METADATA_INTERVAL_TICKS) == 0L;
    }

    private PropellerUpdatePhases() {
    }

    public static void execute(boolean rangeDue,
                               boolean acousticDue,
                               Runnable metadataRefresh,
                               Runnable rangeUpdate,
                               Runnable acousticUpdate) {
        // The Runnable form never forces an acoustic update, because its metadata phase always
        // reports false.
        execute(rangeDue, acousticDue, () -> {
            metadataRefresh.run();
            return false;
        }, rangeUpdate, acousticUpdate);
    }

    /** A true result from the metadata phase forces the acoustic update even when it is not due. */
    public static void execute(boolean rangeDue,
                               boolean acousticDue,
                               BooleanSupplier metadataRefresh,
                               Runnable rangeUpdate,
                               Runnable acousticUpdate) {
        if (!rangeDue && !acousticDue) {
            return;
        }
        // Metadata runs before both updates so that range and acoustic work see the refreshed
        // values; it is skipped entirely when neither update is due.
        boolean immediateAcousticUpdate = metadataRefresh.getAsBoolean();
        if (rangeDue) {
            rangeUpdate.run();
        }
        if (acousticDue || immediateAcousticUpdate) {
            acousticUpdate.run();
        }
    }
}
