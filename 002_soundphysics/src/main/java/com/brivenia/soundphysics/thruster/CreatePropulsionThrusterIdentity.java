/*
 * Interns block entity objects by reference identity, handing out positive long tokens while
 * holding the objects only weakly. Once an object is collected its entry is dropped and its token
 * is reported in the reclaimed lists, so callers can release anything keyed by it. The map, queue
 * and counter are shared static state, guarded by synchronizing every public method on the class,
 * and at most 512 identities are live at once.
 */
package com.brivenia.soundphysics.thruster;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Bounded, weak identity interner for Create thruster block entities. */
public final class CreatePropulsionThrusterIdentity {
    private static final int MAX_IDENTITIES = 512;
    private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
    private static final Map<IdentityReference, Long> TOKENS = new HashMap<>();
    private static final AtomicLong NEXT_TOKEN = new AtomicLong();

    private CreatePropulsionThrusterIdentity() {
    }

    /**
     * Draining runs first so slots of collected objects free budget before the capacity check; any
     * failure returns token 0, which available() reports as false, with a reason string.
     */
    public static synchronized Result tokenFor(Object blockEntity) {
        List<Long> reclaimed = drainCollected();
        if (blockEntity == null) {
            return new Result(0L, reclaimed, "null_block_entity");
        }
        // The lookup key is built without the queue, so this throwaway reference is never enqueued
        // when its referent dies.
        Long existing = TOKENS.get(new IdentityReference(blockEntity));
        if (existing != null) {
            return new Result(existing, reclaimed, "existing");
        }
        if (TOKENS.size() >= MAX_IDENTITIES) {
            return new Result(0L, reclaimed, "identity_budget_exhausted");
        }
        long token = NEXT_TOKEN.incrementAndGet();
        // incrementAndGet wraps negative past Long.MAX_VALUE, and tokens are never reused, so
        // after overflow no new identity is assigned.
        if (token <= 0L) {
            return new Result(0L, reclaimed, "identity_token_overflow");
        }
        TOKENS.put(new IdentityReference(blockEntity, QUEUE), token);
        return new Result(token, reclaimed, "assigned");
    }

    public static synchronized List<Long> drainCollectedTokens() {
        return List.copyOf(drainCollected());
    }

    public static synchronized int liveCount() {
        drainCollected();
        return TOKENS.size();
    }

    /**
     * The counter is not reset, so tokens issued after a clear never repeat earlier ones.
     */
    public static synchronized void clear() {
        TOKENS.clear();
        while (QUEUE.poll() != null) {
            // Discard pending references; their tokens were already cleared above.
        }
    }

    /**
     * Removal still works after the referent is cleared because the stored hash is kept and a
     * reference always equals itself.
     */
    private static List<Long> drainCollected() {
        ArrayList<Long> reclaimed = new ArrayList<>();
        IdentityReference reference;
        while ((reference = (IdentityReference) QUEUE.poll()) != null) {
            Long token = TOKENS.remove(reference);
            if (token != null) {
                reclaimed.add(token);
            }
        }
        return reclaimed;
    }

    public record Result(long token, List<Long> reclaimedTokens, String reason) {
        public boolean available() {
            return this.token > 0L;
        }
    }

    private static final class IdentityReference extends WeakReference<Object> {
        private final int identityHash;

        private IdentityReference(Object referent) {
            super(referent);
            this.identityHash = System.identityHashCode(referent);
        }

        private IdentityReference(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.identityHash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return this.identityHash;
        }

        /**
         * Live referents compare by ==, while a cleared reference equals only itself, so a dead
         * entry can never match a new object.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof IdentityReference reference) {
                Object first = get();
                return first != null && first == reference.get();
            }
            return false;
        }
    }
}
