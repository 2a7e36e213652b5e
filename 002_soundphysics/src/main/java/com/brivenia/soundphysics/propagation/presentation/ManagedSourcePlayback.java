/*
 * Holds, in a single AtomicReference, what is known about the OpenAL source bound to one sound
 * wrapper: its identity, resource, buffer readiness, play commitment and retirement. bind accepts
 * only a current generation newer than the one already held, and the buffer and play updates apply
 * only to that exact current identity. forget retires the record for good. Each change swaps a
 * whole new State with updateAndGet, so readers always get a consistent snapshot.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.AudioSourceLifecycle;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Thread-safe playback truth exposed by an attached Minecraft sound wrapper. */
public final class ManagedSourcePlayback {
    public interface Carrier {
        ManagedSourcePlayback spra$sourcePlayback();
    }

    public record State(@Nullable ManagedProxyTakeover.SourceIdentity source,
                        @Nullable ResourceLocation resource, boolean bufferReady, boolean playCommitted,
                        boolean retired) {
        /**
         * Checks run in order of progress, so a retired state reports "retired" even when its play
         * flag was set.
         */
        public String phase() {
            if (retired) return "retired";
            if (playCommitted) return "play_committed";
            if (bufferReady) return "buffer_ready";
            return source == null ? "requested" : "bound";
        }
    }

    private final AtomicReference<State> state =
            new AtomicReference<>(new State(null, null, false, false, false));

    public void bind(int sourceId, long generation, @Nullable ResourceLocation resource) {
        // A stale generation is ignored before any state is built.
        if (!AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) return;
        ManagedProxyTakeover.SourceIdentity source = new ManagedProxyTakeover.SourceIdentity(
                sourceId, generation);
        // Retired states and equal or older generations are kept; a newer generation starts over
        // with both flags false, for example generation 5 replaces generation 4 but not generation
        // 6.
        state.updateAndGet(previous -> previous.retired()
                || previous.source() != null && previous.source().generation() >= generation
                ? previous
                : new State(source, resource, false, false, false));
    }

    /**
     * A new buffer attachment always clears playCommitted, so play must be committed again after
     * it.
     */
    public void bufferAttached(int sourceId, long generation, boolean ready) {
        state.updateAndGet(previous -> matches(previous, sourceId, generation)
                ? new State(previous.source(), previous.resource(), ready, false, false)
                : previous);
    }

    public void playCommitted(int sourceId, long generation, boolean playing) {
        state.updateAndGet(previous -> matches(previous, sourceId, generation)
                ? new State(previous.source(), previous.resource(), previous.bufferReady(),
                previous.bufferReady() && playing, false) : previous);
    }

    public State snapshot() {
        return state.get();
    }

    public void forget() {
        // No method here clears the retired flag, so bind and the other updates have no effect
        // afterwards.
        state.updateAndGet(previous -> new State(previous.source(), previous.resource(),
                false, false, true));
    }

    private static boolean matches(State state, int sourceId, long generation) {
        // The generation is checked against the lifecycle again on each update, so updates for a
        // source that became stale after bind are dropped.
        return !state.retired() && state.source() != null && state.source().sourceId() == sourceId
                && state.source().generation() == generation
                && AudioSourceLifecycle.isCurrentGeneration(sourceId, generation);
    }
}
