/*
 * Tracks metadata per source life, keyed by source id and life id joined with "@" (source 7, life
 * 3 gives "7@3"), so a caller learns when a source must be fully described and which fields
 * changed since. reference only registers a key, and update merges non-null metadata into it. Keys
 * keep insertion order and are never removed.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

final class SpraSourceDictionary {
    private final Map<String, LinkedHashMap<String, Object>> definitions = new LinkedHashMap<>();

    Reference reference(int sourceId, long lifeId) {
        String key = sourceId + "@" + lifeId;
        // A key seen for the first time needs a full definition. reference stores an empty one, so
        // a later update for the same key reports definitionRequired false and lists every field
        // as changed.
        boolean required = !definitions.containsKey(key);
        definitions.computeIfAbsent(key, ignored -> new LinkedHashMap<>());
        return new Reference(key, required, Map.of());
    }

    Reference update(int sourceId, long lifeId, Map<String, ?> metadata) {
        String key = sourceId + "@" + lifeId;
        LinkedHashMap<String, Object> next = new LinkedHashMap<>();
        metadata.forEach((name, value) -> {
            if (value != null) {
                next.put(name, value);
            }
        });
        LinkedHashMap<String, Object> previous = definitions.get(key);
        if (previous == null) {
            definitions.put(key, next);
            return new Reference(key, true, Map.of());
        }
        // Collects names whose value is new or differs from the stored one: stored {gain=1.0} with
        // incoming {gain=1.0, pitch=2} gives changed {pitch=2}.
        LinkedHashMap<String, Object> changed = new LinkedHashMap<>();
        next.forEach((name, value) -> {
            if (!Objects.equals(previous.get(name), value)) {
                changed.put(name, value);
            }
        });
        // Merges rather than replaces, so names absent from this update keep their earlier values.
        previous.putAll(next);
        return new Reference(key, false, Collections.unmodifiableMap(changed));
    }

    int size() {
        return definitions.size();
    }

    record Reference(String key, boolean definitionRequired, Map<String, Object> changed) {
        Reference {
            // The copy keeps later changes to the caller's map out of the Reference. Nulls never
            // reach Map.copyOf because update drops them.
            changed = Map.copyOf(changed);
        }
    }
}
