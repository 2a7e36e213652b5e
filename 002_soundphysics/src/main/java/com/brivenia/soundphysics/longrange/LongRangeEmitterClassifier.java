package com.brivenia.soundphysics.longrange;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Sorts a playing sound into a long-range emitter family. Managed sounds carry their family in
 * their metadata; of native sounds only Create's own train loops (create:train, train2, train3
 * played by a Create sound instance) count as a train body.
 */
public final class LongRangeEmitterClassifier {
    private static final String CREATE_PACKAGE = "com.simibubi.create.";

    private LongRangeEmitterClassifier() {
    }

    public static LongRangeEmitterFamily classify(@Nullable ResourceLocation soundId, @Nullable String soundInstanceClass,
            @Nullable ManagedLongRangeEmitterMetadata metadata) {
        // Metadata wins over the sound id, so a managed emitter keeps its family even under a
        // create:train id.
        if (metadata != null) {
            return metadata.family();
        }
        // A create:train id played by an instance class outside Create's package stays GENERAL.
        if (soundId != null && "create".equals(soundId.getNamespace())
                && ("train".equals(soundId.getPath()) || "train2".equals(soundId.getPath())
                || "train3".equals(soundId.getPath()))
                && soundInstanceClass != null && soundInstanceClass.startsWith(CREATE_PACKAGE)) {
            return LongRangeEmitterFamily.TRAIN_BODY;
        }
        return LongRangeEmitterFamily.GENERAL;
    }
}
