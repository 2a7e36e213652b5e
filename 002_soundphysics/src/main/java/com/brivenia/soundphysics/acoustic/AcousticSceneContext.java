/*
 * Bundles the source id, the source and listener positions, the optional category and sound, and
 * the reflection bounce count and opening reach used to pick an acoustic scene for one source. The
 * shorter constructors read EffectiveQualityPolicy.current() at construction time to fill the
 * values they omit, so a context keeps whatever policy was in effect when it was built.
 */
package com.brivenia.soundphysics.acoustic;

import com.brivenia.soundphysics.config.EffectiveQualityPolicy;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The inputs needed to select an acoustic scene for one source.
 * Omitted quality values are taken from the current {@link EffectiveQualityPolicy}.
 */
public record AcousticSceneContext(
        int sourceId,
        Vec3 sourcePosition,
        Vec3 listenerPosition,
        @Nullable SoundSource category,
        @Nullable ResourceLocation sound,
        int reflectionBounces,
        double openingReach
) {

    public AcousticSceneContext(int sourceId, Vec3 sourcePosition, Vec3 listenerPosition,
                                @Nullable SoundSource category, @Nullable ResourceLocation sound,
                                int reflectionBounces) {
        // Only the opening reach comes from the policy here; the bounce count is used exactly as
        // passed.
        this(sourceId, sourcePosition, listenerPosition, category, sound, reflectionBounces,
                EffectiveQualityPolicy.current().opening().maxSearchDistance());
    }

    public AcousticSceneContext(int sourceId, Vec3 sourcePosition, Vec3 listenerPosition,
                                @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        // Delegates to the policy overload, which takes both the bounce count and the opening
        // reach from the same policy snapshot.
        this(sourceId, sourcePosition, listenerPosition, category, sound,
                EffectiveQualityPolicy.current());
    }

    public AcousticSceneContext(int sourceId, Vec3 sourcePosition, Vec3 listenerPosition,
                                @Nullable SoundSource category, @Nullable ResourceLocation sound,
                                EffectiveQualityPolicy quality) {
        this(sourceId, sourcePosition, listenerPosition, category, sound,
                quality.reflection().bounces(), quality.opening().maxSearchDistance());
    }
}
