/*
 * Turns cumulative counter totals into per-sample deltas by remembering the previous totals
 * between calls. The first sample after construction or resetSession is a baseline whose deltas
 * are all zero. Later samples subtract the stored value for each key, and keys that were
 * explicitly reset or went backwards are listed separately in the returned Sample. Each call
 * replaces the stored totals with the given map.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SpraCounterDeltaTracker {
    /**
     * Totals from the last sample, kept in the order the caller's map gave them.
     */
    private final LinkedHashMap<String, Long> previous = new LinkedHashMap<>();
    private boolean baseline = true;

    public Sample sample(Map<String, Long> cumulative) {
        return sample(cumulative, Set.of());
    }

    public Sample sample(Map<String, Long> cumulative, Set<String> explicitResetKeys) {
        LinkedHashMap<String, Long> totals = new LinkedHashMap<>();
        LinkedHashMap<String, Long> deltas = new LinkedHashMap<>();
        List<String> resets = new ArrayList<>();
        List<String> overflows = new ArrayList<>();
        // The flag is read once before the loop, so every key in this call is treated the same
        // even though baseline is cleared afterwards.
        boolean currentBaseline = baseline;
        for (Map.Entry<String, Long> entry : cumulative.entrySet()) {
            String key = entry.getKey();
            // A null count is treated as 0.
            long current = entry.getValue() == null ? 0L : entry.getValue();
            totals.put(key, current);

            Long old = previous.get(key);
            long delta = 0L;
            // Keys with no previous value report a delta of zero, as do all keys in a baseline
            // sample.
            if (!currentBaseline && old != null) {
                if (explicitResetKeys.contains(key)) {
                    // An explicitly reset counter restarted from zero, so its
                    // whole current value counts as the delta.
                    resets.add(key);
                    delta = Math.max(0L, current);
                } else if (current < 0L || old < 0L || current < old) {
                    // A counter that went negative or backwards reports no
                    // delta; the next sample measures from the new value.
                    overflows.add(key);
                } else {
                    // Example: previous 10, current 25 gives delta 15; a current of 7 instead
                    // would be listed as an overflow with delta 0, and the next sample would
                    // measure from 7.
                    delta = current - old;
                }
            }
            deltas.put(key, delta);
        }
        // The stored totals are replaced, not merged, so a key missing from this call has no
        // previous value when it reappears and reports zero then.
        previous.clear();
        previous.putAll(totals);
        baseline = false;
        return new Sample(
                currentBaseline,
                Collections.unmodifiableMap(totals),
                Collections.unmodifiableMap(deltas),
                List.copyOf(resets),
                List.copyOf(overflows));
    }

    public void resetSession() {
        previous.clear();
        baseline = true;
    }

    /**
     * The maps are read-only views over maps built fresh for this call, and the key lists are
     * copies, so later samples do not change an earlier Sample.
     */
    public record Sample(
            boolean baseline,
            Map<String, Long> cumulative,
            Map<String, Long> delta,
            List<String> resetKeys,
            List<String> overflowKeys
    ) {
    }
}
