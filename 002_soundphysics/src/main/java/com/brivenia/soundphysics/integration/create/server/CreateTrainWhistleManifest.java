/*
 * Carries one train's whistle setup: train id, revision, whistle entries and a separate manual
 * entry.
 */
package com.brivenia.soundphysics.integration.create.server;

import com.brivenia.soundphysics.longrange.whistle.TrainWhistleProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

record CreateTrainWhistleManifest(
        UUID trainId,
        long revision,
        List<CreateTrainWhistleManifest.Entry> entries,
        CreateTrainWhistleManifest.Entry manualEntry) {

    /**
     * Copies entries into an unmodifiable list; List.copyOf rejects a null list or null elements.
     */
    CreateTrainWhistleManifest {
        entries = List.copyOf(entries);
    }

    record Entry(
            int ordinal,
            int carriageIndex,
            BlockPos localPosition,
            int rawQueueTick,
            int queueTick,
            TrainWhistleProfile profile) {
    }
}
