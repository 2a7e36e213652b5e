/*
 * Decides whether a managed direct sound is the sail windrush, and so is played dry, judged either
 * by emitter family or by sound event. It also gives a radius taken from the emitter's processing
 * distance.
 */
package com.brivenia.soundphysics.longrange;

import net.minecraft.resources.ResourceLocation;

/** Stateless policy for managed direct sounds. */
public final class ManagedDirectSoundPolicy {
    public static final ResourceLocation WINDRUSH_EVENT =
            ResourceLocation.fromNamespaceAndPath("sound_physics_remastered", "sail_windrush");

    private ManagedDirectSoundPolicy() {}

    public static boolean dry(ManagedLongRangeEmitterMetadata metadata) {
        // Null metadata is never dry.
        return metadata != null && metadata.family() == LongRangeEmitterFamily.SAIL_WINDRUSH;
    }

    public static boolean dry(ResourceLocation sound) {
        return WINDRUSH_EVENT.equals(sound);
    }

    public static float radius(ManagedLongRangeEmitterMetadata metadata) {
        // Clamped to [1, 96]; for example, a train-body distance of 384 gives 96. Null metadata
        // throws.
        return (float) Math.clamp(metadata.profile().processingDistance(), 1.0, 96.0);
    }
}
