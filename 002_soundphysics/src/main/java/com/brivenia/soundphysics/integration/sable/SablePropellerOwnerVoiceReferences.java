package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;

import java.util.HashMap;
import java.util.Map;

/** How many live voices each physical owner still has, so an owner is kept while one remains. */
final class SablePropellerOwnerVoiceReferences {
    private final Map<PhysicalAcousticOwnerKey, Integer> counts = new HashMap<>();

    void voiceInserted(AcousticVoiceKey key) {
        // An owner's first voice starts its count at 1.
        counts.merge(key.owner(), 1, Integer::sum);
    }

    void voiceRemoved(AcousticVoiceKey key) {
        // A count of 1 drops the entry, so a present key always means at least one live voice.
        // Removing an unknown owner does nothing.
        counts.computeIfPresent(key.owner(), (owner, count) -> count <= 1 ? null : count - 1);
    }

    boolean hasLiveVoices(PhysicalAcousticOwnerKey owner) {
        return counts.containsKey(owner);
    }

    void clear() {
        counts.clear();
    }
}
