package com.brivenia.soundphysics.integration.swivel;

import java.lang.ref.WeakReference;

/**
 * The per-swivel lease. Only the newest claimant holds it, so another controller sees it as
 * foreign and backs off until the holder stops renewing.
 */
public final class SwivelDescendantClaim {
    /**
     * The weak reference lets a dead claimant's lease lapse without a release call.
     */
    private WeakReference<Object> owner = new WeakReference<>(null);
    private long expires;

    public void claim(Object claimant, long expiresAt) {
        if (owner.get() != claimant) {
            owner = new WeakReference<>(claimant);
        }
        // Renewal by the same claimant only moves the expiry; a new claimant replaces the owner
        // and takes over the lease at once.
        expires = expiresAt;
    }

    /**
     * A release by anyone but the current holder does nothing, so a stale controller cannot drop a
     * newer lease.
     */
    public void release(Object claimant) {
        if (owner.get() == claimant) {
            owner.clear();
        }
    }

    /** A lease held by {@code self} is never foreign to it. */
    public boolean foreign(Object self, long now) {
        Object claimant = owner.get();
        return now < expires && claimant != null && claimant != self;
    }
}
