/*
 * Maps up to four source sends to environment lanes, effect slots and filter indices, clamping the
 * requested count to 0 through 4. forMaximumSends pairs sends with lanes in reverse order, while
 * forEarlyReflections returns a prefix of a fixed table.
 */
package com.brivenia.soundphysics;

import java.util.ArrayList;
import java.util.List;

public final class EfxSendMapping {
    /**
     * Send 0 stays on lane 0 and sends 1 and 3 swap lanes, e.g. two sends give lanes 0 and 3.
     */
    private static final List<Entry> EARLY = List.of(
        new Entry(0, 0, 0, 0, 0),
        new Entry(3, 3, 1, 3, 1),
        new Entry(2, 2, 2, 2, 2),
        new Entry(1, 1, 3, 1, 3)
    );

    private EfxSendMapping() {
    }

    public static List<Entry> forMaximumSends(int maximumSends) {
        int count = Math.max(0, Math.min(4, maximumSends));
        List<Entry> result = new ArrayList<>(count);
        // Source sends map onto environment lanes in reverse order.
        for (int sourceSend = 0; sourceSend < count; sourceSend++) {
            // For example, two sends give send 0 on lane 3 and send 1 on lane 2.
            int environmentLane = 3 - sourceSend;
            result.add(new Entry(environmentLane, environmentLane, sourceSend, environmentLane, sourceSend));
        }
        return List.copyOf(result);
    }

    public static List<Entry> forEarlyReflections(int maximumSends) {
        // Clamping keeps out-of-range counts from making subList throw.
        return EARLY.subList(0, Math.max(0, Math.min(4, maximumSends)));
    }

    public record Entry(
        int environmentLane,
        int effectSlotIndex,
        int sourceSendIndex,
        int ordinaryStagingFilterIndex,
        int multipathOwnedFilterIndex
    ) {
    }
}
