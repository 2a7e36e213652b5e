/*
 * Keys remembered acoustic geometry by the identity of a root object, so geometry recorded for one
 * root is kept apart from geometry for another. A ClientLevel root is wrapped in a weak reference,
 * so the key does not keep the level alive. Equality and hashing go through the stored, possibly
 * wrapped, root and ignore the diagnostic name. Once the level is collected, rootIdentity()
 * returns null and known() becomes false.
 */
package com.brivenia.soundphysics.acoustic;

import java.lang.ref.WeakReference;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The remembered-geometry validity domain.
 * The diagnostic name is metadata only; identity of the root object (a
 * {@code ClientLevel} is held weakly) decides equality.
 */
public record AcousticDomainKey(Object rootIdentity, String diagnosticName) {
    /**
     * Shared key for a missing root. Its root is null, so known() is false, and it equals every
     * other key with a null root.
     */
    private static final AcousticDomainKey UNKNOWN = new AcousticDomainKey(null, "unknown");

    public AcousticDomainKey {
        // The wrapper is applied here, so every construction path, including of(), gets weak
        // holding.
        if (rootIdentity instanceof ClientLevel level) rootIdentity = new LiveHostIdentity(level);
        diagnosticName = diagnosticName == null || diagnosticName.isBlank() ? "unknown" : diagnosticName;
    }

    public static AcousticDomainKey unknown() {
        return UNKNOWN;
    }

    public static AcousticDomainKey of(Object rootIdentity, String diagnosticName) {
        // A null root always maps to the shared UNKNOWN instance.
        return rootIdentity == null ? unknown() : new AcousticDomainKey(rootIdentity, diagnosticName);
    }

    public boolean known() {
        return rootIdentity() != null;
    }

    /** Returns null after the represented object has been freed. */
    public Object rootIdentity() {
        return rootIdentity instanceof LiveHostIdentity host ? host.get() : rootIdentity;
    }

    @Override
    public boolean equals(Object other) {
        // Compares the stored field rather than the accessor, so two wrapped roots compare through
        // LiveHostIdentity.equals and not through the possibly freed levels.
        return this == other || other instanceof AcousticDomainKey key
                && Objects.equals(rootIdentity, key.rootIdentity);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rootIdentity);
    }

    private static final class LiveHostIdentity extends WeakReference<ClientLevel> {
        private final int hash;

        private LiveHostIdentity(ClientLevel level) {
            super(level);
            // The hash is captured now because get() returns null after collection, and the key
            // must keep the same hash while it sits in a hash map.
            this.hash = System.identityHashCode(level);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            ClientLevel level = get();
            // Once the level is freed, a wrapper equals only itself, so a stale key stops matching
            // any other key.
            return level != null && other instanceof LiveHostIdentity host && level == host.get();
        }
    }
}
