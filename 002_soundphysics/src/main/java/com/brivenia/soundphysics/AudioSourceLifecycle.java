/*
 * Gives each audio source ID a fresh generation number on creation and tracks the current one per
 * ID in a static map, so callers can tell a live source from a stale handle whose ID was reused.
 * Creating over a still-tracked ID reports the older generation as displaced. Destroying reports
 * an exit only when the given generation is current or unknown, then removes the entry. Exits,
 * generation changes and context loss are forwarded to SpraLifecycleCoordinator, creations and
 * destructions go to flight-recorder hooks, and the package-private test methods reset shared
 * state and drive cleanup-failure injection.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.doppler.TrainDopplerPitchAuthority;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AudioSourceLifecycle {
    /**
     * One counter for all IDs, so generations are unique across IDs and start at 1; zero therefore
     * means no generation.
     */
    private static final AtomicLong NEXT_GENERATION = new AtomicLong();
    private static final ConcurrentMap<Integer, Long> GENERATIONS = new ConcurrentHashMap<>();

    private AudioSourceLifecycle() {
    }

    public static long onSourceCreated(int sourceId) {
        // Non-positive IDs are never tracked and get generation 0.
        if (sourceId <= 0) {
            return 0L;
        }
        // incrementAndGet gives concurrent creations distinct values, and put returns whatever
        // generation this ID held before.
        long generation = NEXT_GENERATION.incrementAndGet();
        Long displacedGeneration = GENERATIONS.put(sourceId, generation);
        SpraFlightRecorderHooks.sourceCreated(sourceId, generation,
            displacedGeneration == null ? 0L : displacedGeneration.longValue());
        // Creating over a still-registered ID means the earlier source was never destroyed here,
        // so its listeners are told it was displaced and the ID's generation changed.
        if (displacedGeneration != null) {
            SpraLifecycleCoordinator.onSourceExit(new SpraLifecycleCoordinator.SourceExitContext(
                new SourceIdentity(sourceId, displacedGeneration),
                ExitReason.DISPLACED
            ));
            SpraLifecycleCoordinator.onAudioGenerationChanged(displacedGeneration, generation);
        }
        return generation;
    }

    public static void onSourceDestroyed(int sourceId, long sourceGeneration) {
        if (sourceId <= 0) {
            return;
        }

        // A known generation must still be the current one; stale destroys are ignored.
        Long currentGeneration = GENERATIONS.get(sourceId);
        // Zero or negative means unknown and skips the check. Example: with ID 5 at generation 7,
        // destroy(5, 6) returns here, while destroy(5, 7) and destroy(5, 0) go on to report the
        // exit.
        if (sourceGeneration > 0L && (currentGeneration == null || currentGeneration != sourceGeneration)) {
            return;
        }

        SourceIdentity source = new SourceIdentity(sourceId, sourceGeneration);
        SpraFlightRecorderHooks.sourceDestroyed(sourceId, sourceGeneration);
        SpraLifecycleCoordinator.onSourceExit(new SpraLifecycleCoordinator.SourceExitContext(source, ExitReason.DESTROYED));
        // The two-argument remove leaves the entry alone if a newer creation replaced it while
        // exit listeners ran; an unknown-generation destroy removes whatever is mapped.
        if (sourceGeneration > 0L) {
            GENERATIONS.remove(sourceId, sourceGeneration);
        } else {
            GENERATIONS.remove(sourceId);
        }
    }

    public static void onSourceDestroyed(int sourceId) {
        // An untracked ID yields 0, so the exit is still reported, with generation 0.
        onSourceDestroyed(sourceId, generationFor(sourceId));
    }

    public static long generationFor(int sourceId) {
        return GENERATIONS.getOrDefault(sourceId, 0L);
    }

    public static boolean isCurrentGeneration(int sourceId, long sourceGeneration) {
        // Zero never counts as current, so an untracked ID compared with its default 0 still gives
        // false.
        return sourceGeneration > 0L && GENERATIONS.getOrDefault(sourceId, 0L) == sourceGeneration;
    }

    public static boolean isCurrentSourceInActiveContext(int sourceId) {
        long generation = generationFor(sourceId);
        // True only when the ID is tracked and the OpenAL context snapshot reports valid.
        return isCurrentGeneration(sourceId, generation)
            && OpenAlContextLifecycle.snapshot().valid();
    }

    public static void onAudioContextLost() {
        // Clearing first means that, while participants handle the loss, no ID reports a current
        // generation.
        clearSourceGenerationState();
        SpraLifecycleCoordinator.onAudioContextLost(new SpraLifecycleCoordinator.AudioContextInvalidationContext(
            "AudioSourceLifecycle.onAudioContextLost"));
    }

    static void clearSourceGenerationState() {
        GENERATIONS.clear();
    }

    static void resetForTests() {
        GENERATIONS.clear();
        SpraLifecycleCoordinator.resetFailureDiagnosticsForTests();
        PropellerReflectionFieldCache.clear();
        TrainDopplerPitchAuthority.clear();
        ManagedProxyRuntimeState.clearForTests();
        ManagedAcousticPresentationRegistry.clear();
        // Generation numbering restarts at 1 after a test reset.
        NEXT_GENERATION.set(0L);
        CreatePropulsionThrusterAudio.clearForTests();
    }

    static void injectCleanupFailureForTests(CleanupFailurePoint point, Throwable failure) {
        // Only a null point is rejected here; the failure is handed on unchecked.
        if (point == null) {
            throw new IllegalArgumentException("cleanup failure point and RuntimeException/Error are required");
        }
        SpraLifecycleCoordinator.injectFailureForTests(point.lifecycleEvent, point.participant, failure);
    }

    static void clearCleanupFailureForTests() {
        SpraLifecycleCoordinator.clearFailureInjectionForTests();
    }

    static long cleanupFailureOccurrencesForTests() {
        return SpraLifecycleCoordinator.failureOccurrencesForTests();
    }

    static long cleanupFailureReportsForTests() {
        return SpraLifecycleCoordinator.failureReportsForTests();
    }

    static int cleanupFailureKeyCountForTests() {
        return SpraLifecycleCoordinator.failureKeyCountForTests();
    }

    static CleanupFailureObservation latestCleanupFailureForTests() {
        SpraLifecycleCoordinator.FailureObservation failure =
            SpraLifecycleCoordinator.latestFailureForTests();
        return failure == null ? null : new CleanupFailureObservation(
            failure.lifecycleEvent(),
            failure.participant(),
            failure.exceptionType());
    }

    /**
     * Each constant pairs a lifecycle-event label with a participant label that the coordinator
     * uses to pick where an injected failure is thrown.
     */
    enum CleanupFailurePoint {
        SOURCE_PROPAGATION("source destruction", "propeller propagation"),
        SOURCE_DISPLACED_PROPAGATION("source displacement", "propeller propagation"),
        SOURCE_MANAGED_PROXY("source destruction", "managed propagated proxy"),
        CONTEXT_PROPAGATION("audio context loss", "propeller propagation");

        private final String lifecycleEvent;
        private final String participant;

        CleanupFailurePoint(String lifecycleEvent, String participant) {
            this.lifecycleEvent = lifecycleEvent;
            this.participant = participant;
        }
    }

    record CleanupFailureObservation(String lifecycleEvent, String participant, String exceptionType) {
    }

    public enum ExitReason {
        DESTROYED,
        DISPLACED,
        CONTEXT_LOST
    }

    public record SourceIdentity(int sourceId, long generation) {
    }
}
