/*
 * Counts events along the sound pipeline with the same per-enum LongAdder scheme as the policy
 * diagnostics. An increment lands only while a flight recorder session is active. Nothing here
 * resets the adders, so totals accumulate across sessions. snapshot groups the counters into
 * positional records, and diagnosticsSummaryText lists the non-zero ones in enum order.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

/** Counters along the sound path: how sounds were routed, which scenes answered, ray outcomes. */
public final class SoundPhysicsTrace {

    public enum Counter {
        SOURCE_MIXIN_PLAY, SOURCE_MIXIN_MISSING_POSITION, ON_PLAY_SOUND, PROCESS_SOUND, PROCESS_DISABLED,
        EVALUATE_ENVIRONMENT, EVALUATION_SKIPS, CALCULATE_OCCLUSION, RUN_OCCLUSION,
        SCENE_ROOT, SCENE_SABLE, SCENE_NULL, SCENE_FORCED_ROOT, SCENE_PROVIDER_FAILURES,
        ROOT_RAY_HITS, ROOT_RAY_MISSES, SABLE_RAY_HITS, SABLE_RAY_MISSES, SABLE_RAY_FAILURES,
        ROUTE_SOURCE_MIXIN, ROUTE_SOUND_ENGINE_FALLBACK, ROUTE_MOVING_UPDATE, ROUTE_DUPLICATE_SKIPS, ROUTE_CONTEXT_MISMATCHES
    }

    public record Processing(long sourceMixinPlayCalls, long sourceMixinPlayMissingPosition, long onPlaySoundCalls,
            long processSoundCalls, long processSoundDisabledSkips, long evaluateEnvironmentCalls,
            long evaluateEnvironmentSkips, long calculateOcclusionCalls, long runOcclusionCalls) {}
    public record Scenes(long root, long sable, long nullScenes, long forcedRoot, long providerFailures) {}
    public record Rays(long rootHits, long rootMisses, long sableHits, long sableMisses, long sableFailures) {}
    public record Routing(long sourceMixin, long soundEngineFallback, long movingUpdate, long duplicateSkips, long contextMismatches) {}
    public record Snapshot(Processing processing, Scenes scenes, Rays rays, Routing routing) {}

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Counter, LongAdder> COUNTERS = new EnumMap<>(Counter.class);

    static {
        for (Counter counter : Counter.values()) COUNTERS.put(counter, new LongAdder());
    }

    private SoundPhysicsTrace() {
    }

    /** Counts only while a recording asks for the trace. */
    public static void count(Counter counter) {
        // The session check runs on every call, so events outside a session are dropped, not
        // queued. Paired counters such as ray hits and misses can therefore be out of step around
        // a session start or stop.
        if (SpraFlightRecorderHooks.sessionActive()) COUNTERS.get(counter).increment();
    }

    private static long get(Counter counter) {
        // Reports the total whether or not a session is active now.
        return COUNTERS.get(counter).sum();
    }

    public static Snapshot snapshot() {
        // Each record is built positionally, so its argument order must match its component order.
        return new Snapshot(
                new Processing(get(Counter.SOURCE_MIXIN_PLAY), get(Counter.SOURCE_MIXIN_MISSING_POSITION),
                        get(Counter.ON_PLAY_SOUND), get(Counter.PROCESS_SOUND), get(Counter.PROCESS_DISABLED),
                        get(Counter.EVALUATE_ENVIRONMENT), get(Counter.EVALUATION_SKIPS),
                        get(Counter.CALCULATE_OCCLUSION), get(Counter.RUN_OCCLUSION)),
                new Scenes(get(Counter.SCENE_ROOT), get(Counter.SCENE_SABLE), get(Counter.SCENE_NULL),
                        get(Counter.SCENE_FORCED_ROOT), get(Counter.SCENE_PROVIDER_FAILURES)),
                new Rays(get(Counter.ROOT_RAY_HITS), get(Counter.ROOT_RAY_MISSES), get(Counter.SABLE_RAY_HITS),
                        get(Counter.SABLE_RAY_MISSES), get(Counter.SABLE_RAY_FAILURES)),
                new Routing(get(Counter.ROUTE_SOURCE_MIXIN), get(Counter.ROUTE_SOUND_ENGINE_FALLBACK),
                        get(Counter.ROUTE_MOVING_UPDATE), get(Counter.ROUTE_DUPLICATE_SKIPS),
                        get(Counter.ROUTE_CONTEXT_MISMATCHES)));
    }

    public static String diagnosticsSummaryText() {
        StringBuilder text = new StringBuilder("trace");
        for (Counter counter : Counter.values()) {
            long value = get(counter);
            // Keys are the lower-cased enum names. A trace with no counts at all prints just
            // "trace".
            if (value != 0L) text.append(' ').append(counter.name().toLowerCase(Locale.ROOT)).append('=').append(value);
        }
        return text.toString();
    }
}
