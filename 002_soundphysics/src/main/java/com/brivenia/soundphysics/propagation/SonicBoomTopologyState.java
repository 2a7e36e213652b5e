/*
 * Records the root topology seen on successive observations and numbers each shock crossing,
 * defined as a move from NO_ROOT straight to an audible topology.
 */
package com.brivenia.soundphysics.propagation;

/** Current-root topology tracker that counts shock crossings. */
public final class SonicBoomTopologyState {
    private Topology topology = Topology.INVALID;
    private long crossingOrdinal;

    public Transition observe(Topology next) {
        Topology safeNext = next == null ? Topology.INVALID : next;
        Topology previous = topology;
        topology = safeNext;
        // A move out of INVALID is never counted, so after invalidate or reset a NO_ROOT must be
        // observed before the next crossing.
        boolean shockCrossing = previous == Topology.NO_ROOT && safeNext.audible();
        if (shockCrossing) {
            // Wraps from Long.MAX_VALUE to 1 instead of overflowing, keeping the ordinal positive.
            crossingOrdinal = crossingOrdinal == Long.MAX_VALUE ? 1L : crossingOrdinal + 1L;
        }
        return new Transition(previous, safeNext, shockCrossing, crossingOrdinal);
    }

    public void invalidate() {
        topology = Topology.INVALID;
    }

    /**
     * Unlike invalidate, this also restarts crossing numbering at 0.
     */
    public void reset() {
        topology = Topology.INVALID;
        crossingOrdinal = 0L;
    }

    public Topology topology() {
        return topology;
    }

    public long crossingOrdinal() {
        return crossingOrdinal;
    }

    public enum Topology {
        INVALID,
        NO_ROOT,
        TANGENT_ROOT,
        AUDIBLE_ROOT;

        public boolean audible() {
            return this == TANGENT_ROOT || this == AUDIBLE_ROOT;
        }
    }

    public record Transition(Topology previous, Topology current, boolean shockCrossing, long crossingOrdinal) {
    }
}
