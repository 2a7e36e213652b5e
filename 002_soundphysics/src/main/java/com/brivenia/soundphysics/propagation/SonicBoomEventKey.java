/*
 * Identity of one sonic-boom event built from an owner key and counters; equal field values give
 * equal keys through record equality.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

/** Versioned, bounded identity for one admitted sonic-boom traversal event. */
public record SonicBoomEventKey(PhysicalAcousticOwnerKey owner, long motionEpoch, long supersonicRunId,
                                long crossingOrdinal, long listenerAcousticEpoch, long ownerIncarnation,
                                long mediumEpoch, long supportStartOrdinal, long supportEndOrdinal) {
    public SonicBoomEventKey(PhysicalAcousticOwnerKey owner, long motionEpoch, long supersonicRunId,
                             long crossingOrdinal, long listenerAcousticEpoch) {
        // The short form fixes owner incarnation and medium epoch at 1 and both support ordinals
        // at 0.
        this(owner, motionEpoch, supersonicRunId, crossingOrdinal, listenerAcousticEpoch, 1L, 1L, 0L, 0L);
    }

    public SonicBoomEventKey {
        owner = Objects.requireNonNull(owner, "owner");
        // Motion epoch may be zero, while run id, crossing ordinal, listener epoch, incarnation
        // and medium epoch must all be at least 1.
        if (motionEpoch < 0L || supersonicRunId <= 0L || crossingOrdinal <= 0L
                || listenerAcousticEpoch <= 0L || ownerIncarnation <= 0L || mediumEpoch <= 0L) {
            throw new IllegalArgumentException("Invalid sonic-boom event identity");
        }
    }
}
