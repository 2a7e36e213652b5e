package com.brivenia.soundphysics.acoustic;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

/**
 * A post-provider scene decoration supplied by an optional compatibility module.
 *
 * <p>{@link #wrapScene} runs after provider-specific scene creation and returns
 * a usable scene or {@code null}. {@link #combineCadenceAuthority} receives the
 * cadence produced before the wrapper and may replace it.
 * {@link #dynamicAcousticUpdateDue} decides whether a dynamic source is updated now.
 * {@link #reset} clears the overlay's state.</p>
 */
public interface AcousticSceneOverlay {

    /**
     * Returning null leaves the decision of which scene to use to the caller.
     */
    @Nullable
    AcousticScene wrapScene(Minecraft client, AcousticSceneContext context, AcousticScene providerScene);

    /**
     * Receives the provider cadence, which may be unavailable, and must return a non-null
     * authority.
     */
    AcousticCadenceAuthority combineCadenceAuthority(
            Minecraft client,
            AcousticSceneContext context,
            AcousticCadenceAuthority providerCadence);

    /** Returns whether reflections and occlusion must run now for the given dynamic sound. */
    boolean dynamicAcousticUpdateDue(Minecraft client, DynamicAcousticUpdateContext context);

    /**
     * Called when a dynamic sound ends, so per-sound overlay state can be dropped.
     */
    default void forgetDynamicSound(Object soundIdentity) {}

    /** Clears all accepted scene, cadence, and frame objects. */
    default void reset() {}

    /** Receives an isolated cadence/scene-provider failure. */
    default void onFailure(String operation, Throwable throwable) {}
}
