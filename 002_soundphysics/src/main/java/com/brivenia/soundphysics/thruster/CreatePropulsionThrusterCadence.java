/*
 * Picks a thruster update interval in ticks from listener distance (2 below 256, 8 up to 512,
 * otherwise 20, with non-finite distances treated as farthest) and decides which ticks fall due
 * for a given phase.
 */
package com.brivenia.soundphysics.thruster;

public final class CreatePropulsionThrusterCadence {
    private CreatePropulsionThrusterCadence() {
    }

    public static int interval(double listenerDistance) {
        double distance = Double.isFinite(listenerDistance) ? Math.max(0D, listenerDistance) :
                Double.POSITIVE_INFINITY;
        if (distance < 256D) {
            return 2;
        }
        if (distance <= 512D) {
            return 8;
        }
        return 20;
    }

    public static boolean due(long gameTick, long stablePhase, int interval) {
        if (gameTick < 0L) {
            return false;
        }
        int safe = Math.max(1, interval);
        // Same as (gameTick + stablePhase) being a multiple of the interval; e.g. interval 8 and
        // phase 3 fire on ticks 5, 13, 21, and an interval below 1 fires every tick.
        return Math.floorMod(gameTick, safe) == Math.floorMod(-stablePhase, safe);
    }
}
