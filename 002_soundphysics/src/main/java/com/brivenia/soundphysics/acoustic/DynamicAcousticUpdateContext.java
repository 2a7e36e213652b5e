package com.brivenia.soundphysics.acoustic;

import java.util.Objects;

/**
 * Per-frame admission data for a dynamic source that currently wants continuous
 * acoustic processing.
 *
 * <p>{@code gameTime} is in the same game-time tick domain as {@code intervalTicks},
 * which is clamped to at least one tick.</p>
 */
public record DynamicAcousticUpdateContext(
        Object soundIdentity,
        AcousticSceneContext sceneContext,
        long gameTime,
        int intervalTicks,
        boolean acousticallyEligible
) {
    public DynamicAcousticUpdateContext(Object soundIdentity, AcousticSceneContext sceneContext,
                                        long gameTime, int intervalTicks) {
        this(soundIdentity, sceneContext, gameTime, intervalTicks, true);
    }

    public DynamicAcousticUpdateContext {
        // Both identity and context are required; a null throws immediately with the field name.
        soundIdentity = Objects.requireNonNull(soundIdentity, "soundIdentity");
        sceneContext = Objects.requireNonNull(sceneContext, "sceneContext");
        // Intervals of 0 or below become 1, so a modulo or division by intervalTicks never sees
        // zero.
        intervalTicks = Math.max(1, intervalTicks);
    }
}
