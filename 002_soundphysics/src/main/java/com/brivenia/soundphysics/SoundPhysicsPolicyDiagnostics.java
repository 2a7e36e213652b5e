/*
 * Keeps process-wide tallies of the sound policy's decisions, along with a short log of the most
 * recent sound starts. count bumps one LongAdder per Counter, and snapshot and
 * diagnosticsSummaryText read those adders without resetting them. recordRecentSound and
 * recentSoundSnapshots share a bounded deque under the class lock. The counters themselves take no
 * lock. recentSoundSnapshots flattens each stored identity and context into a plain record and
 * recomputes the continuity reason and propeller flags at the moment it is read.
 */
package com.brivenia.soundphysics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

/** Counters of the sound eligibility policy: which sounds were skipped or processed, and why. */
public final class SoundPhysicsPolicyDiagnostics {

    /**
     * Declaration order matters: Counter.values() follows it, so it fixes the order of keys in
     * diagnosticsSummaryText.
     */
    public enum Counter {
        SKIPPED_RELATIVE, SKIPPED_NO_ATTENUATION, SKIPPED_CATEGORY, SKIPPED_DENYLIST, ALLOWED_BY_ALLOWLIST,
        AMBIENT_SKIPPED, AMBIENT_ALLOWED,
        ENVIRONMENT_RESET_SKIPS, ENVIRONMENT_UNTOUCHED_SKIPS, ENVIRONMENT_PROCESSED_NORMALLY,
        OVERLOAD_NEAREST_APPLIED, OVERLOAD_DIRECT_ONLY_APPLIED, OVERLOAD_FAILED, OVERLOAD_UNTOUCHED,
        PROPELLER_SEEN, PROPELLER_START_EVENTS, PROPELLER_MOVING_UPDATES, PROPELLER_PROCESSED_ACOUSTIC,
        PROPELLER_PROCESSED_DOPPLER, PROPELLER_MUFFLED_OR_FILTERED, PROPELLER_SKIPPED_UNTOUCHED,
        RECORDS_SEEN, RECORDS_STREAMING_EVENTS, RECORDS_START_EVENTS, RECORDS_ALLOWED_BY_CONFIG,
        RECORDS_ALLOWED_BY_TEST_MODE, RECORDS_PROCESSED_ACOUSTIC, RECORDS_PROCESSED_DOPPLER, RECORDS_SKIPPED_ZERO_POSITION
    }

    public record Acoustic(long skippedRelative, long skippedNoAttenuation, long skippedCategory, long skippedDenylist,
            long allowedByAllowlist, long ambientSkipped, long ambientAllowed) {}
    public record Environment(long resetSkips, long untouchedSkips, long processedNormally) {}
    public record Overload(long nearestApplied, long directOnlyApplied, long failed, long untouched) {}
    public record Propeller(long seen, long startEvents, long movingUpdates, long processedAcoustic,
            long processedDoppler, long muffledOrFiltered, long skippedUntouched) {}
    public record Records(long seen, long streamingEvents, long startEvents, long allowedByConfig,
            long allowedByTestMode, long processedAcoustic, long processedDoppler, long skippedZeroPosition) {}
    /**
     * Groups the counters by area. Each group is filled positionally in snapshot, so reordering a
     * component here without reordering that call silently swaps values.
     */
    public record Snapshot(Acoustic acoustic, Environment environment, Overload overload, Propeller propeller, Records records) {}

    /**
     * Only the static initialiser writes to this map, so every later lookup is a plain read.
     */
    private static final Map<Counter, LongAdder> COUNTERS = new EnumMap<>(Counter.class);

    static {
        // Every constant gets an adder up front, so count and get never find a missing entry for a
        // real counter.
        for (Counter counter : Counter.values()) COUNTERS.put(counter, new LongAdder());
    }

    private SoundPhysicsPolicyDiagnostics() {
    }

    public static void count(Counter counter) {
        // LongAdder keeps increments cheap under contention. A null counter finds no adder and
        // throws NullPointerException.
        COUNTERS.get(counter).increment();
    }

    private static long get(Counter counter) {
        // sum() is not atomic with respect to concurrent increments, so the counters in one
        // Snapshot may be read at slightly different moments.
        return COUNTERS.get(counter).sum();
    }

    public static Snapshot snapshot() {
        return new Snapshot(
                new Acoustic(get(Counter.SKIPPED_RELATIVE), get(Counter.SKIPPED_NO_ATTENUATION), get(Counter.SKIPPED_CATEGORY),
                        get(Counter.SKIPPED_DENYLIST), get(Counter.ALLOWED_BY_ALLOWLIST), get(Counter.AMBIENT_SKIPPED),
                        get(Counter.AMBIENT_ALLOWED)),
                new Environment(get(Counter.ENVIRONMENT_RESET_SKIPS), get(Counter.ENVIRONMENT_UNTOUCHED_SKIPS),
                        get(Counter.ENVIRONMENT_PROCESSED_NORMALLY)),
                new Overload(get(Counter.OVERLOAD_NEAREST_APPLIED), get(Counter.OVERLOAD_DIRECT_ONLY_APPLIED),
                        get(Counter.OVERLOAD_FAILED), get(Counter.OVERLOAD_UNTOUCHED)),
                new Propeller(get(Counter.PROPELLER_SEEN), get(Counter.PROPELLER_START_EVENTS),
                        get(Counter.PROPELLER_MOVING_UPDATES), get(Counter.PROPELLER_PROCESSED_ACOUSTIC),
                        get(Counter.PROPELLER_PROCESSED_DOPPLER), get(Counter.PROPELLER_MUFFLED_OR_FILTERED),
                        get(Counter.PROPELLER_SKIPPED_UNTOUCHED)),
                new Records(get(Counter.RECORDS_SEEN), get(Counter.RECORDS_STREAMING_EVENTS), get(Counter.RECORDS_START_EVENTS),
                        get(Counter.RECORDS_ALLOWED_BY_CONFIG), get(Counter.RECORDS_ALLOWED_BY_TEST_MODE),
                        get(Counter.RECORDS_PROCESSED_ACOUSTIC), get(Counter.RECORDS_PROCESSED_DOPPLER),
                        get(Counter.RECORDS_SKIPPED_ZERO_POSITION)));
    }

    /** One recent sound start as the policy saw it, and what it decided. */
    public record RecentSoundSnapshot(String originalSoundId, String originalClass, String resolvedSoundId,
            String resolvedClass, String policyClass, String category, boolean relative, boolean noAttenuation,
            boolean positionalTickable, boolean underlyingTickable, boolean underlyingLooping,
            SoundInstanceResolver.SemanticState semanticState,
            SoundPhysicsSoundPolicy.AcousticContinuityReason continuityReason, boolean unwrapped, String unwrapPath,
            boolean knownPropeller, boolean propellerCandidate, String decision, long ageMs) {}

    /**
     * Stores the identity itself and not a flattened copy, so the derived fields are computed only
     * when snapshots are requested.
     */
    private record RecentSound(SoundStartOwnership.StartIdentity identity, String decision, long nanos) {}

    private static final int RECENT_LIMIT = 64;
    private static final Deque<RecentSound> RECENT = new ArrayDeque<>();

    /** Keeps the latest sound starts the policy decided on, at most RECENT_LIMIT of them. */
    public static synchronized void recordRecentSound(SoundStartOwnership.StartIdentity identity, String decision) {
        // nanoTime is monotonic, so ages stay non-negative even if the wall clock changes.
        // Trimming after each add keeps at most RECENT_LIMIT entries and drops the oldest first.
        RECENT.addLast(new RecentSound(identity, decision, System.nanoTime()));
        while (RECENT.size() > RECENT_LIMIT) RECENT.removeFirst();
    }

    /** The latest sound starts, oldest first, at most limit of them. */
    public static synchronized List<RecentSoundSnapshot> recentSoundSnapshots(int limit) {
        // Reading the clock once gives every entry's age relative to the same instant.
        long now = System.nanoTime();
        List<RecentSoundSnapshot> result = new ArrayList<>();
        for (RecentSound recent : RECENT) {
            SoundStartOwnership.StartIdentity identity = recent.identity();
            SoundPhysicsSoundPolicy.SoundContext context = identity.context();
            // String.valueOf turns a null id or class name into the text "null" instead of
            // failing. The continuity reason and both propeller flags come from the policy now,
            // not from when the start was recorded.
            result.add(new RecentSoundSnapshot(String.valueOf(identity.originalSoundId()),
                    String.valueOf(identity.originalClassName()), String.valueOf(identity.effectiveSoundId()),
                    String.valueOf(identity.effectiveClassName()), String.valueOf(context.soundInstanceClassName()),
                    String.valueOf(context.category()), context.relative(), context.noAttenuation(), context.tickable(),
                    context.underlyingTickable(), context.underlyingLooping(), context.semanticState(),
                    SoundPhysicsSoundPolicy.acousticContinuityReason(context), identity.unwrapped(),
                    identity.unwrapPath(), SoundPhysicsSoundPolicy.isKnownPropeller(context),
                    SoundPhysicsSoundPolicy.isPropellerCandidate(context), recent.decision(),
                    (now - recent.nanos()) / 1_000_000L));
        }
        // Keeps the newest limit entries, oldest first. With 64 stored and limit 10 this is
        // subList(54, 64). A negative limit gives an empty list, and a limit above the size
        // returns everything.
        return result.subList(Math.max(0, result.size() - Math.max(0, limit)), result.size());
    }

    /**
     * Not synchronized, because it reads only the counters. It returns, for example, "policy
     * skipped_relative=3 ambient_allowed=1", and just "policy" when every counter is zero.
     */
    public static String diagnosticsSummaryText() {
        StringBuilder text = new StringBuilder("policy");
        for (Counter counter : Counter.values()) {
            long value = get(counter);
            // Zero counters are left out to keep the line short.
            if (value != 0L) text.append(' ').append(counter.name().toLowerCase(Locale.ROOT)).append('=').append(value);
        }
        return text.toString();
    }
}
