package com.brivenia.soundphysics.acoustic;

/**
 * Timing grid derived from the current acoustic topology: the domain identity,
 * topology version and relative pose signature that consumers schedule updates on.
 */
public record AcousticCadenceAuthority(
        boolean available,
        int domainIdentity,
        long topologyVersion,
        long relativePoseSignature,
        String reason) {

    public AcousticCadenceAuthority {
        // A null or blank reason becomes "unknown", so the reason is never empty.
        reason = reason == null || reason.isBlank() ? "unknown" : reason;
    }

    public static AcousticCadenceAuthority available(
            Object domainIdentity,
            long topologyVersion,
            long relativePoseSignature) {
        // The domain is reduced to its identity hash, so two distinct domains can share a value,
        // and equal-looking but separate objects differ.
        return new AcousticCadenceAuthority(true, System.identityHashCode(domainIdentity),
                topologyVersion, relativePoseSignature, "available");
    }

    public static AcousticCadenceAuthority unavailable(String reason) {
        // Unavailable cadence uses 0, -1 and Long.MIN_VALUE as sentinels, and no available
        // authority is meant to compare equal to it.
        return new AcousticCadenceAuthority(false, 0, -1L, Long.MIN_VALUE, reason);
    }
}
