/*
 * Identifies one physical sound owner by its kind plus a trimmed identity string. Both are checked
 * at construction, so every instance holds a non-null kind and an identity of 1 to 256 characters,
 * rendered as kind-name:identity.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

public record PhysicalAcousticOwnerKey(OwnerKind kind, String stableIdentity) {
    public static final int MAX_STABLE_IDENTITY_LENGTH = 256;

    public PhysicalAcousticOwnerKey {
        kind = Objects.requireNonNull(kind, "kind");
        stableIdentity = normalize(stableIdentity);
    }

    public String diagnosticId() {
        return kind.diagnosticName() + ":" + stableIdentity;
    }

    @Override
    public String toString() {
        return diagnosticId();
    }

    /**
     * Length is checked after trimming, so 300 characters of which 50 are padding pass as 250. A
     * null, blank or over-long value fails.
     */
    private static String normalize(String value) {
        String normalized = Objects.requireNonNull(value, "stableIdentity").trim();
        if (normalized.isEmpty() || normalized.length() > MAX_STABLE_IDENTITY_LENGTH) {
            throw new IllegalArgumentException("Invalid acoustic owner identity");
        }
        return normalized;
    }
}
