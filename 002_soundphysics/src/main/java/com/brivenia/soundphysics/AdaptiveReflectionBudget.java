package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.QualitySettings;

/**
 * Chooses how many reflection rays and bounces one sound gets. Ordinary sounds get the quality
 * policy's full budget; with the adaptive budget on, the sound families that are evaluated over
 * and over (propellers, continuous loops, very distant sounds) are held to their own
 * smaller limits.
 */
final class AdaptiveReflectionBudget {
    private AdaptiveReflectionBudget() {
    }

    enum Family {
        ORDINARY,
        PROPELLER,
        CONTINUOUS,
        VERY_FAR
    }

    record Budget(int rays, int bounces, Family family) {
    }

    static Budget select(QualitySettings.Reflection reflection, Family family) {
        // With the adaptive budget off, every family gets the full policy budget.
        if (!reflection.adaptive() || family == Family.ORDINARY) {
            return new Budget(reflection.rays(), reflection.bounces(), family);
        }
        QualitySettings.Limit limit = switch (family) {
            case PROPELLER -> reflection.families().propeller();
            case CONTINUOUS -> reflection.families().continuous();
            default -> reflection.families().veryFar();
        };
        // The policy's budget caps the family's limit, and never less than 1 is returned. With 32
        // policy rays and a limit of 8, the result is 8; a limit of 0 gives 1.
        return new Budget(Math.max(1, Math.min(reflection.rays(), limit.rays())),
                Math.max(1, Math.min(reflection.bounces(), limit.bounces())), family);
    }

    /** Very far wins over the sound's own family: at that distance the room barely matters. */
    static Family family(SoundPhysicsSoundPolicy.SoundContext context, double distance, double maxDistance) {
        // A maxDistance of 0 or less never marks a sound very far. With 64, anything beyond 48 is
        // very far.
        if (maxDistance > 0.0 && distance > maxDistance * 0.75) return Family.VERY_FAR;
        // Checked before looping, so a looping propeller counts as PROPELLER.
        if (SoundPhysicsSoundPolicy.isKnownPropeller(context)) return Family.PROPELLER;
        if (context.underlyingLooping() || context.underlyingTickable()) return Family.CONTINUOUS;
        return Family.ORDINARY;
    }
}
