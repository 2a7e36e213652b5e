/*
 * Turns arrival whistle entries into an unmodifiable schedule. Entries are sorted by ordinal and
 * capped, then one queue tick is picked as the reference. Each entry's distance from that
 * reference becomes its delay, and the results are ordered by delay, then carriage index, then
 * ordinal.
 */
package com.brivenia.soundphysics.longrange.whistle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Schedules arrival whistles, turning each tick of queue distance into two ticks of delay. */
public final class ArrivalWhistlePlanner {
    public static final int MAX_ENTRIES = 64;
    public static final int MAX_DELAY_TICKS = 4096;

    private ArrivalWhistlePlanner() {}

    public static List<ScheduledWhistle> schedule(List<ArrivalWhistleEntry> entries, boolean reverse) {
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }

        // Sorting before limit keeps the 64 lowest ordinals, not the first 64 in input order.
        List<ArrivalWhistleEntry> bounded = entries.stream()
                .sorted(Comparator.comparingInt(ArrivalWhistleEntry::ordinal))
                .limit(MAX_ENTRIES)
                .toList();
        // Reverse mode measures from the largest queue tick, otherwise from the smallest. For
        // example, forward ticks 10, 13, 15 give delays 0, 6, 10.
        int reference = reverse
                ? bounded.stream().mapToInt(ArrivalWhistleEntry::queueTick).max().orElse(0)
                : bounded.stream().mapToInt(ArrivalWhistleEntry::queueTick).min().orElse(0);
        ArrayList<ScheduledWhistle> scheduled = new ArrayList<>(bounded.size());
        for (ArrivalWhistleEntry entry : bounded) {
            // Long arithmetic keeps widely separated int ticks from overflowing.
            long queueDelta = reverse
                    ? (long) reference - entry.queueTick()
                    : (long) entry.queueTick() - reference;
            if (queueDelta < 0L) {
                continue;
            }
            long delay = queueDelta * 2L;
            // An entry whose delay exceeds 4096, meaning a queue delta over 2048, is dropped
            // rather than clamped.
            if (delay <= MAX_DELAY_TICKS) {
                scheduled.add(new ScheduledWhistle(entry, (int) delay));
            }
        }
        scheduled.sort(Comparator.comparingInt(ScheduledWhistle::delayTicks)
                .thenComparingInt(value -> value.entry().carriageIndex())
                .thenComparingInt(value -> value.entry().ordinal()));
        return List.copyOf(scheduled);
    }

    public record ScheduledWhistle(ArrivalWhistleEntry entry, int delayTicks) {}
}
