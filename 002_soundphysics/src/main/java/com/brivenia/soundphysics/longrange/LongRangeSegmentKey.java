/*
 * Identifies one inclusive carriage range of a train in a dimension, with a revision number. Keys
 * are ordered by train id text, dimension text, first carriage, last carriage, then revision. The
 * constructor requires non-null ids, a non-negative first carriage, first ≤ last and a
 * non-negative revision.
 */
package com.brivenia.soundphysics.longrange;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Orderable key for one carriage range of a train in a dimension. */
public record LongRangeSegmentKey(UUID trainId, ResourceLocation dimension, int firstCarriage, int lastCarriage, int revision)
        implements Comparable<LongRangeSegmentKey> {
    /**
     * Ids and dimensions compare by their string forms, so the order follows text order rather
     * than UUID's own compareTo.
     */
    private static final Comparator<LongRangeSegmentKey> ORDER = Comparator
            .comparing((LongRangeSegmentKey key) -> key.trainId().toString())
            .thenComparing(key -> key.dimension().toString())
            .thenComparingInt(LongRangeSegmentKey::firstCarriage)
            .thenComparingInt(LongRangeSegmentKey::lastCarriage)
            .thenComparingInt(LongRangeSegmentKey::revision);

    public LongRangeSegmentKey {
        Objects.requireNonNull(trainId, "trainId");
        Objects.requireNonNull(dimension, "dimension");
        if (firstCarriage < 0 || lastCarriage < firstCarriage || revision < 0) {
            throw new IllegalArgumentException("Invalid carriage range/revision");
        }
    }

    public int carriageSpan() {
        // Inclusive count; for example, carriages 2..4 give a span of 3.
        return lastCarriage - firstCarriage + 1;
    }

    @Override
    public int compareTo(LongRangeSegmentKey other) {
        return ORDER.compare(this, other);
    }
}
