/*
 * Chooses which candidate keys may sound under an 8-voice cap. Candidates with a non-finite or
 * non-positive score, or a voice cost outside 1..8, are dropped. The rest are ranked by score,
 * with a bonus for already active keys, and taken greedily in that order.
 */
package com.brivenia.soundphysics.longrange;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Prioritizes train-body component candidates against the global train voice cap. */
public final class TrainBodyVoiceBudget {
    public static final int MAX_VOICES = 8;

    private TrainBodyVoiceBudget() {
    }

    public static Set<LongRangeSegmentKey> select(Collection<Candidate> candidates,
                                                  Set<LongRangeSegmentKey> active) {
        LinkedHashSet<LongRangeSegmentKey> selected = new LinkedHashSet<>();
        int voices = 0;
        for (Candidate candidate : candidates.stream()
                .filter(candidate -> Double.isFinite(candidate.score()) && candidate.score() > 0.0)
                .filter(candidate -> candidate.voiceCost() > 0 && candidate.voiceCost() <= MAX_VOICES)
                // Already active candidates get a 12% score bonus as hysteresis.
                .sorted(Comparator.comparingDouble((Candidate candidate) -> candidate.score()
                        * (active.contains(candidate.key()) ? 1.12 : 1.0)).reversed()
                        .thenComparing(Candidate::key))
                .toList()) {
            // Anything that does not fit is skipped, not a stop: with costs 2, 2, 2, 3 the 3 is
            // left out after 6 voices, yet a later cost of 2 still fits.
            if (voices + candidate.voiceCost() <= MAX_VOICES) {
                selected.add(candidate.key());
                voices += candidate.voiceCost();
            }
        }
        // Set.copyOf returns an unmodifiable set whose iteration order does not follow the
        // ranking.
        return Set.copyOf(selected);
    }

    public record Candidate(LongRangeSegmentKey key, double score, int voiceCost) {
        public Candidate(LongRangeSegmentKey key, double score) {
            this(key, score, 1);
        }
    }
}
