package com.brivenia.soundphysics.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.function.Predicate;

/**
 * Keeps the smallest candidates matching a comparator without sorting every candidate.
 *
 * <p>Ties are ordered by first encounter. For a fixed comparator, key, and encounter
 * order, the result is deterministic.</p>
 */
public final class BoundedStableSelection {
    /** Prevents construction of this static utility. */
    private BoundedStableSelection() {}

    /**
     * Returns the smallest {@code limit} elements in stable comparator order.
     *
     * @param candidates candidates to inspect exactly once
     * @param limit maximum result size
     * @param comparator ordering to minimize
     * @return immutable result sorted by comparator, then first encounter
     * @param <T> candidate type
     */
    public static <T> List<T> smallest(
            Iterable<? extends T> candidates,
            int limit,
            Comparator<? super T> comparator) {
        // Every candidate is accepted.
        return smallest(candidates, limit, comparator, value -> true);
    }

    /**
     * Returns the smallest accepted {@code limit} elements in stable comparator order.
     *
     * @param candidates candidates to inspect exactly once
     * @param limit maximum result size
     * @param comparator ordering to minimize
     * @param filter acceptance predicate evaluated once per candidate
     * @return immutable result sorted by comparator, then first encounter
     * @param <T> candidate type
     */
    public static <T> List<T> smallest(
            Iterable<? extends T> candidates,
            int limit,
            Comparator<? super T> comparator,
            Predicate<? super T> filter) {
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(comparator, "comparator");
        Objects.requireNonNull(filter, "filter");
        if (limit <= 0) {
            return List.of();
        }
        // The encounter ordinal breaks ties, so no two entries compare equal and the order is
        // total.
        Comparator<StableCandidate<T>> stableOrder = (first, second) ->
                compareStable(first, second, comparator);
        // Heap root is the worst retained element.
        PriorityQueue<StableCandidate<T>> selected = new PriorityQueue<>(
                Math.max(1, Math.min(limit, 32)),
                stableOrder.reversed());
        long encounterOrdinal = 0;
        for (T candidate : candidates) {
            // The ordinal counts filtered-out candidates too; only their relative order matters.
            long ordinal = encounterOrdinal++;
            if (!filter.test(candidate)) {
                continue;
            }
            if (selected.size() < limit) {
                selected.offer(new StableCandidate<>(candidate, ordinal));
                continue;
            }
            StableCandidate<T> worst = selected.peek();
            // Equal keys preserve their earlier encounter; only strictly better replaces it.
            if (comparator.compare(candidate, worst.value) < 0) {
                selected.poll();
                // The polled entry is reused to avoid an allocation per replacement. It must be
                // out of the heap before it is changed, or the heap order breaks.
                worst.value = candidate;
                worst.encounterOrdinal = ordinal;
                selected.offer(worst);
            }
        }
        ArrayList<StableCandidate<T>> ordered = new ArrayList<>(selected);
        // The heap iterates in no particular order, so the result is sorted again, best first.
        ordered.sort(stableOrder);
        ArrayList<T> result = new ArrayList<>(ordered.size());
        for (StableCandidate<T> candidate : ordered) {
            result.add(candidate.value);
        }
        return List.copyOf(result);
    }

    /**
     * Orders by comparator and then by first encounter.
     *
     * @param first first candidate
     * @param second second candidate
     * @param comparator value ordering
     * @return negative if {@code first} precedes {@code second}
     * @param <T> candidate type
     */
    private static <T> int compareStable(
            StableCandidate<T> first,
            StableCandidate<T> second,
            Comparator<? super T> comparator) {
        int compared = comparator.compare(first.value, second.value);
        return compared != 0 ? compared : Long.compare(first.encounterOrdinal, second.encounterOrdinal);
    }

    /** Heap entry whose value may be replaced after rejecting the current worst item. */
    private static final class StableCandidate<T> {
        /** Current encounter value occupying this entry. */
        private T value;
        /** First encounter ordinal used as the equal-key tie-breaker. */
        private long encounterOrdinal;

        /**
         * Creates one entry.
         *
         * @param value retained value
         * @param encounterOrdinal first encounter ordinal
         */
        private StableCandidate(T value, long encounterOrdinal) {
            this.value = value;
            this.encounterOrdinal = encounterOrdinal;
        }
    }
}
