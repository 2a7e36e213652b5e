/*
 * Identifies one voice by its physical owner, its logical emitter and a layer name. The compact
 * constructor rejects a null owner or emitter and normalizes the layer, so two keys whose layers
 * differ only in surrounding whitespace compare equal. toString joins the three parts with
 * slashes.
 */
package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;

import java.util.Objects;

public record AcousticVoiceKey(
        PhysicalAcousticOwnerKey owner,
        LongRangeEmitterKey logicalEmitter,
        String layer) {

    public static final int MAX_LAYER_LENGTH = 128;

    public AcousticVoiceKey {
        owner = Objects.requireNonNull(owner, "owner");
        logicalEmitter = Objects.requireNonNull(logicalEmitter, "logicalEmitter");
        layer = normalize(layer);
    }

    public PhysicalAcousticOwnerKey ownerKey() {
        return owner;
    }

    public LongRangeEmitterKey logicalEmitterKey() {
        return logicalEmitter;
    }

    @Override
    public String toString() {
        return owner + "/" + logicalEmitter + "/" + layer;
    }

    /**
     * The layer is trimmed first, so a layer made only of spaces is rejected as empty, and the
     * 128-character limit applies to the trimmed text.
     */
    private static String normalize(String value) {
        String normalized = Objects.requireNonNull(value, "layer").trim();
        if (normalized.isEmpty() || normalized.length() > MAX_LAYER_LENGTH) {
            throw new IllegalArgumentException("Invalid acoustic voice layer");
        }
        return normalized;
    }
}
