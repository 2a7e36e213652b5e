package com.brivenia.soundphysics.integration.swivel;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Sub-levels that spin as a swivel propeller: while a rotor's sound pair plays, its sails are the
 * propeller's voice, so windrush leaves them out.
 */
public final class SwivelWindrushExclusions {
    /**
     * Keyed by identity, so each controller object holds its own claim even if two are equal.
     */
    private static final Map<Object, Set<UUID>> CLAIMS = new IdentityHashMap<>();

    private SwivelWindrushExclusions() {
    }

    static synchronized void claim(Object controller, SwivelRotorTopology.Snapshot topology) {
        Set<UUID> ids = new HashSet<>();
        for (SwivelRotorTopology.Node node : topology.nodes()) ids.add(node.id());
        // A new claim replaces that controller's previous one; an immutable copy is stored.
        CLAIMS.put(controller, Set.copyOf(ids));
    }

    static synchronized void release(Object controller) {
        CLAIMS.remove(controller);
    }

    public static synchronized boolean excluded(UUID subLevel) {
        // A sub-level stays excluded while any controller's claim still lists it.
        for (Set<UUID> ids : CLAIMS.values()) if (ids.contains(subLevel)) return true;
        return false;
    }
}
