/*
 * Immutable whistle request for one carriage; it rejects a negative ordinal or carriage index and
 * a null profile, but accepts any queue tick.
 */
package com.brivenia.soundphysics.longrange.whistle;

public record ArrivalWhistleEntry(int ordinal, int carriageIndex, int queueTick, TrainWhistleProfile profile) {
    public ArrivalWhistleEntry {
        if (ordinal < 0 || carriageIndex < 0 || profile == null) {
            throw new IllegalArgumentException("Invalid arrival whistle entry");
        }
    }
}
