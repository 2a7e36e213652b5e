/*
 * Keeps, per source ID, the last environment parameters it handed out, and moves only direct
 * cutoff and direct gain toward each new target with a time-based exponential filter. smooth
 * returns the raw target and makes it the new baseline when forced, when the source's generation,
 * category or sound changed, when smoothing time is non-positive, or when no time has passed.
 * Otherwise it blends against the stored baseline and stores the blend. confirmApplied overwrites
 * the baseline with what was actually applied, and clearSource and clear drop state.
 */
package com.brivenia.soundphysics;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

final class AcousticEnvironmentSmoother {
    private static final double NANOS_TO_SECONDS = 1.0E-9D;

    /**
     * Concurrent map, so calls for different IDs need no outer lock; each entry pairs parameters
     * with the generation, category, sound and timestamp they were stored under.
     */
    private final ConcurrentMap<Integer, State> states = new ConcurrentHashMap<>();

    SoundPhysics.EnvironmentParameters smooth(
        int sourceID,
        long sourceGeneration,
        SoundPhysics.EnvironmentParameters target,
        @Nullable SoundSource category,
        @Nullable ResourceLocation sound,
        int smoothingTimeMs,
        long nowNanos,
        boolean forceImmediate
    ) {
        State previous = this.states.get(sourceID);
        // A new source, a reused ID under another generation, or a changed category or sound must
        // not fade in from an unrelated earlier value, so the target is taken as-is.
        if (forceImmediate || previous == null || !previous.matches(sourceGeneration, category, sound)) {
            this.states.put(sourceID, new State(target, sourceGeneration, category, sound, nowNanos));
            return target;
        }

        if (smoothingTimeMs <= 0) {
            this.states.put(sourceID, new State(target, sourceGeneration, category, sound, nowNanos));
            return target;
        }

        // A clock that goes backwards gives a negative difference, clamped to zero, which then
        // takes the immediate path below.
        double dtSeconds = Math.max(0.0D, (nowNanos - previous.nowNanos()) * NANOS_TO_SECONDS);
        if (dtSeconds <= 0.0D) {
            this.states.put(sourceID, new State(target, sourceGeneration, category, sound, nowNanos));
            return target;
        }

        // Worked example: with 100 ms smoothing and 16 ms elapsed, alpha = 1 - exp(-0.16) ≈ 0.148,
        // so the value moves about 15% of the way; at 100 ms elapsed it moves about 63%.
        double smoothingSeconds = smoothingTimeMs * 0.001D;
        // Exponential smoothing factor for the elapsed time.
        double alpha = 1.0D - Math.exp(-dtSeconds / smoothingSeconds);

        // Only the direct path is smoothed; send parameters follow the target immediately.
        SoundPhysics.EnvironmentParameters smoothed = new SoundPhysics.EnvironmentParameters(
            target.sendGain0(),
            target.sendGain1(),
            target.sendGain2(),
            target.sendGain3(),
            target.sendCutoff0(),
            target.sendCutoff1(),
            target.sendCutoff2(),
            target.sendCutoff3(),
            smoothValue(previous.environment().directCutoff(), target.directCutoff(), alpha),
            smoothValue(previous.environment().directGain(), target.directGain(), alpha),
            target.airAbsorption()
        );

        // The blend, not the target, becomes the baseline, so successive calls close the gap step
        // by step.
        this.states.put(sourceID, new State(smoothed, sourceGeneration, category, sound, nowNanos));
        return smoothed;
    }

    void confirmApplied(
        int sourceID,
        long sourceGeneration,
        SoundPhysics.EnvironmentParameters applied,
        @Nullable SoundSource category,
        @Nullable ResourceLocation sound,
        long nowNanos
    ) {
        // Stored unconditionally, so a later smooth call with the same generation, category and
        // sound blends from these applied values.
        this.states.put(sourceID, new State(applied, sourceGeneration, category, sound, nowNanos));
    }

    void clearSource(int sourceID) {
        this.states.remove(sourceID);
    }

    void clear() {
        this.states.clear();
    }

    private static float smoothValue(float previous, float target, double alpha) {
        // NaN or infinity is never mixed into a blend; the target is returned instead.
        if (!Float.isFinite(previous) || !Float.isFinite(target)) {
            return target;
        }
        // Clamping keeps the result between previous and target, e.g. previous 0.2, target 1.0,
        // alpha 0.5 gives 0.6.
        double clampedAlpha = Math.max(0.0D, Math.min(1.0D, alpha));
        return (float) (previous + (target - previous) * clampedAlpha);
    }

    private record State(
        SoundPhysics.EnvironmentParameters environment,
        long sourceGeneration,
        @Nullable SoundSource category,
        @Nullable ResourceLocation sound,
        long nowNanos
    ) {

        boolean matches(long requestedGeneration, @Nullable SoundSource requestedCategory, @Nullable ResourceLocation requestedSound) {
            // Category is compared by identity, which is enough for enum constants; sound uses
            // equals, so null matches only null.
            return this.sourceGeneration == requestedGeneration
                && this.category == requestedCategory
                && Objects.equals(this.sound, requestedSound);
        }
    }
}
