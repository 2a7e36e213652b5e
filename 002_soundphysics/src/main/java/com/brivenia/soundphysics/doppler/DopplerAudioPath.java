/*
 * Keeps one executor per audio source id, tagged with the source generation it was bound for, and
 * runs actions on it only while that binding is still current. bind stores an executor when
 * AudioSourceLifecycle reports the generation current. dispatch checks the binding and generation
 * before queueing, then checks them again inside the queued task, and runs an optional
 * invalidation callback instead when that second check fails. unbind and onAudioContextLost remove
 * bindings, and all access goes through one ConcurrentHashMap.
 */
package com.brivenia.soundphysics.doppler;

import com.brivenia.soundphysics.AudioSourceLifecycle;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DopplerAudioPath {
    /**
     * Keyed by source id; a later bind for the same id replaces the earlier entry whatever its
     * generation.
     */
    private static final ConcurrentMap<Integer, Entry> ENTRIES = new ConcurrentHashMap<>();

    private DopplerAudioPath() {
    }

    /**
     * Bad input (non-positive id or generation, null executor, or a generation no longer current)
     * is dropped silently, so later dispatches report NO_DISPATCHER or STALE_GENERATION.
     */
    public static void bind(int sourceId, long sourceGeneration, Executor executor) {
        if (sourceId <= 0 || sourceGeneration <= 0L || executor == null
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, sourceGeneration)) {
            return;
        }
        ENTRIES.put(sourceId, new Entry(sourceId, sourceGeneration, executor));
    }

    public static void unbind(int sourceId, long sourceGeneration) {
        Entry entry = ENTRIES.get(sourceId);
        // A generation of zero or less removes whatever entry is bound; a positive generation
        // removes only an entry with that exact generation.
        if (entry == null || (sourceGeneration > 0L && entry.generation() != sourceGeneration)) {
            return;
        }
        // The two-argument remove deletes only if the mapping is still this entry, so a bind that
        // replaced it between get and remove survives.
        ENTRIES.remove(sourceId, entry);
    }

    public static DispatchResult dispatch(int sourceId, long sourceGeneration, Runnable action) {
        return dispatchWithInvalidation(sourceId, sourceGeneration, action, null);
    }

    public static DispatchResult dispatchWithInvalidation(int sourceId, long sourceGeneration, Runnable action,
            Runnable invalidation) {
        // A null action is also reported as INVALID_GENERATION.
        if (sourceId <= 0 || sourceGeneration <= 0L || action == null) {
            return DispatchResult.INVALID_GENERATION;
        }
        Entry entry = ENTRIES.get(sourceId);
        if (entry == null) {
            return DispatchResult.NO_DISPATCHER;
        }
        if (entry.generation() != sourceGeneration
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, sourceGeneration)) {
            return DispatchResult.STALE_GENERATION;
        }
        try {
            entry.executor().execute(() -> {
                // The check is repeated at run time because the source may have been unbound,
                // rebound or retired after queueing; the identity test also rejects a fresh entry
                // with the same generation. Example: generation 3 bound, action queued, then
                // unbind and bind of generation 3 again: current != entry, so invalidation runs
                // instead of the action.
                Entry current = ENTRIES.get(sourceId);
                if (current == entry && current.generation() == sourceGeneration
                        && AudioSourceLifecycle.isCurrentGeneration(sourceId, sourceGeneration)) {
                    action.run();
                } else if (invalidation != null) {
                    invalidation.run();
                }
            });
            return DispatchResult.QUEUED;
        } catch (Throwable ignored) {
            return DispatchResult.REJECTED;
        }
    }

    public static boolean hasDispatcher(int sourceId, long sourceGeneration) {
        Entry entry = ENTRIES.get(sourceId);
        return entry != null && entry.generation() == sourceGeneration
                && AudioSourceLifecycle.isCurrentGeneration(sourceId, sourceGeneration);
    }

    static void clearForTests() {
        ENTRIES.clear();
    }

    /**
     * Drops every binding, so dispatches return NO_DISPATCHER until sources are bound again.
     */
    public static void onAudioContextLost() {
        ENTRIES.clear();
    }

    public enum DispatchResult {
        QUEUED,
        NO_DISPATCHER,
        INVALID_GENERATION,
        STALE_GENERATION,
        REJECTED
    }

    @FunctionalInterface
    public interface Executor {
        void execute(Runnable action);
    }

    private record Entry(int sourceId, long generation, Executor executor) {
    }
}
