package com.brivenia.soundphysics.longrange;

import java.util.Objects;

/**
 * Logical identity of a long-range emitter: a namespace naming the kind of emitter and an id
 * unique within it. The string form "namespace:id" is deterministic, so hashes of it are stable.
 */
public record LongRangeEmitterKey(String namespace, String id) {
    public LongRangeEmitterKey {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(id, "id");
    }

    /** Any id value is stored by its string form, for example of("create_train_stop", 42). */
    public static LongRangeEmitterKey of(String namespace, Object id) {
        // String.valueOf turns a null id into the string "null" instead of failing the null check.
        return new LongRangeEmitterKey(namespace, String.valueOf(id));
    }

    @Override
    public String toString() {
        // Record equality still compares both parts separately.
        return namespace + ":" + id;
    }
}
