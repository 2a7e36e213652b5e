/*
 * Keeps the per-tick sub-budget of validation casts for ordinary refinement, held in static state
 * shared by all callers. reserve resets the counters when ReflectionWorkBudget reports a new tick
 * and hands out an allowance. Reservation.close releases that allowance and adds the casts
 * actually used. A generation counter, raised on each new tick and by clear, makes close ignore
 * reservations from an earlier generation so stale closes never change fresh counters.
 */
package com.brivenia.soundphysics;

final class OrdinaryReflectionRefinementBudget {
    private static long tick = Long.MIN_VALUE;
    private static OrdinaryReflectionRefinement.Tier tier = OrdinaryReflectionRefinement.Tier.OFF;
    private static long generation;
    private static int reserved;
    private static int used;
    private static long totalUsed;
    private static long denied;

    private OrdinaryReflectionRefinementBudget() {
    }

    static Reservation reserve(OrdinaryReflectionRefinement.Tier requested) {
        if (requested == OrdinaryReflectionRefinement.Tier.OFF) return null;
        // The ReflectionWorkBudget lock is taken before this class's own, so reading the tick and
        // resetting for a new one happen as one step.
        synchronized (ReflectionWorkBudget.class) {
            long currentTick = ReflectionWorkBudget.snapshot().tick();
            synchronized (OrdinaryReflectionRefinementBudget.class) {
                if (currentTick != tick) {
                    tick = currentTick;
                    reserved = 0;
                    used = 0;
                    generation++;
                }
                tier = requested;
                // The allowance is the smaller of the per-source cap and what is left this tick:
                // HIGH with 60 reserved or used gets 4, while with 63 it gets 1 and is denied.
                int allowance = Math.min(
                    requested.perSource(),
                    requested.perTick() - reserved - used
                );
                if (allowance < 2) {
                    denied++;
                    return null;
                }
                reserved += allowance;
                return new Reservation(generation, allowance);
            }
        }
    }

    static synchronized Snapshot snapshot() {
        return new Snapshot(tick, tier, reserved, used, totalUsed, denied);
    }

    static synchronized void clear() {
        tick = Long.MIN_VALUE;
        tier = OrdinaryReflectionRefinement.Tier.OFF;
        reserved = 0;
        used = 0;
        denied = 0;
        totalUsed = 0;
        generation++;
    }

    record Snapshot(
        long tick,
        OrdinaryReflectionRefinement.Tier tier,
        int reserved,
        int used,
        long totalUsed,
        long denied
    ) {
    }

    static final class Reservation implements AutoCloseable {
        private final long generation;
        private final int maximum;
        private int actual;
        private boolean closed;

        private Reservation(long generation, int maximum) {
            this.generation = generation;
            this.maximum = maximum;
        }

        int maximum() {
            return maximum;
        }

        /**
         * Stores the last count rather than adding to it; evaluate calls it once, in its finally
         * block.
         */
        void used(int count) {
            if (count < 0 || count > maximum) {
                throw new IllegalArgumentException("validation cast count");
            }
            actual = count;
        }

        @Override
        public void close() {
            synchronized (OrdinaryReflectionRefinementBudget.class) {
                // The closed flag makes a second close do nothing, so the counters are never
                // adjusted twice.
                if (closed) return;
                closed = true;
                if (generation != OrdinaryReflectionRefinementBudget.generation) return;
                reserved -= maximum;
                used += actual;
                totalUsed += actual;
            }
        }
    }
}
