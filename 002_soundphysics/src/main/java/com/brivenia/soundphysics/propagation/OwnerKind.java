/*
 * Names the kinds of physical sound owner, each tied to one lowercase name that serves as its id,
 * its diagnostic name and its toString text. fromId maps a string back to a constant.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Locale;
import java.util.Objects;

public enum OwnerKind {
    AERONAUTICS_CRAFT("aeronautics_craft"),
    AERONAUTICS_BEARING_FALLBACK("aeronautics_bearing_fallback"),
    CREATE_PROPULSION_CRAFT("create_propulsion_craft"),
    CREATE_TRAIN("create_train"),
    GENERIC("generic");

    private final String diagnosticName;

    OwnerKind(String diagnosticName) {
        this.diagnosticName = diagnosticName;
    }

    public String diagnosticName() {
        return this.diagnosticName;
    }

    public String id() {
        return this.diagnosticName;
    }

    /**
     * Input is trimmed and lowercased with the root locale before matching, so " AERONAUTICS_CRAFT
     * " resolves to AERONAUTICS_CRAFT. A null id throws NullPointerException, and any unmatched
     * text throws IllegalArgumentException quoting the raw input.
     */
    public static OwnerKind fromId(String id) {
        String normalized = Objects.requireNonNull(id, "id").trim().toLowerCase(Locale.ROOT);
        for (OwnerKind kind : values()) {
            if (kind.diagnosticName.equals(normalized)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("Unknown acoustic owner kind: " + id);
    }

    @Override
    public String toString() {
        return this.diagnosticName;
    }
}
