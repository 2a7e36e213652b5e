package com.brivenia.soundphysics.utils;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundRateConfig;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps each sound event within its sound_rates.properties limit: at most that many processings in
 * any second (20 ticks) of the level's game time; -1 leaves the sound unlimited. The counts belong
 * to one level and end with it.
 */
public final class SoundRateManager {
    private static final long TICKS_PER_SECOND = 20L;
    /**
     * Guarded by the class lock through the synchronized methods.
     */
    private static final Map<ResourceLocation, ArrayDeque<Long>> RECENT = new HashMap<>();
    @Nullable private static ClientLevel countedLevel;

    private SoundRateManager() {
    }

    /**
     * Whether the sound may be processed now in this level; a processing that is allowed is
     * counted.
     */
    public static synchronized boolean allowProcessing(ClientLevel level, ResourceLocation sound) {
        SoundRateConfig rates = SoundPhysicsMod.SOUND_RATE_CONFIG;
        // Without a loaded rate config every sound is unlimited.
        int rate = rates == null ? SoundRateConfig.UNLIMITED : rates.getRate(sound);
        if (rate < 0) return true;
        // Counts from another level never carry over. A level switch starts every sound afresh.
        if (level != countedLevel) {
            RECENT.clear();
            countedLevel = level;
        }
        long now = level.getGameTime();
        ArrayDeque<Long> times = RECENT.computeIfAbsent(sound, ignored -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - TICKS_PER_SECOND) times.pollFirst();
        // A rate of 0 refuses every processing. A refused one is not recorded.
        if (times.size() >= rate) return false;
        times.addLast(now);
        return true;
    }

    /** Forgets the counts of an unloading level. */
    public static synchronized void onUnloadLevel(ClientLevel level) {
        // Unloading a level other than the counted one keeps the current counts.
        if (level != countedLevel) return;
        RECENT.clear();
        countedLevel = null;
    }
}
