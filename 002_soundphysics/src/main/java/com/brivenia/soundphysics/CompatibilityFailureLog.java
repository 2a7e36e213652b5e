/*
 * Logs compatibility fallback failures with rate limiting. Failures are counted per key built from
 * owner class, operation and exception class, and a warning is written only when a count reaches a
 * power of two. At most MAX_KEYS keys are kept; failures under further new keys share one overflow
 * counter reported on the same schedule.
 */
package com.brivenia.soundphysics;

import java.util.HashMap;
import java.util.Map;

public final class CompatibilityFailureLog {
    static final int MAX_KEYS = 64;

    private final Map<String, Long> counts = new HashMap<>();
    private long overflowCount;

    public void record(Class<?> owner, String operation, Throwable failure) {
        // The failure message is left out of the key, so differing messages for one exception
        // class share a count.
        String key = owner.getName() + ':' + operation + ':' + failure.getClass().getName();
        // Counting happens under the lock; logging happens outside it.
        long reportCount = countForReport(key);
        if (reportCount > 0L) {
            Loggers.warn(
                "Compatibility fallback {} (count={}): {}",
                key,
                reportCount,
                failure.getMessage()
            );
        } else if (reportCount < 0L) {
            Loggers.warn(
                "Compatibility diagnostic key limit reached; additional failures suppressed (count={})",
                -reportCount
            );
        }
    }

    // Positive: per-key count due for a report; negative: overflow count due for a report; zero: stay quiet.
    synchronized long countForReport(String key) {
        Long previous = this.counts.get(key);
        if (previous == null && this.counts.size() >= MAX_KEYS) {
            this.overflowCount = increment(this.overflowCount);
            return reportDue(this.overflowCount) ? -this.overflowCount : 0L;
        }
        long count = increment(previous == null ? 0L : previous.longValue());
        this.counts.put(key, count);
        return reportDue(count) ? count : 0L;
    }

    synchronized int retainedKeys() {
        return this.counts.size();
    }

    private static long increment(long count) {
        return count == Long.MAX_VALUE ? count : count + 1L;
    }

    // Reports on powers of two.
    private static boolean reportDue(long count) {
        // Counts 1, 2, 4, 8 report while 3, 5 and 6 stay quiet; increment never produces 0, and it
        // saturates at Long.MAX_VALUE.
        return (count & (count - 1L)) == 0L;
    }
}
