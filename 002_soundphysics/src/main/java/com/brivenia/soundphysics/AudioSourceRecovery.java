package com.brivenia.soundphysics;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;

/**
 * Watches for sources that OpenAL no longer knows and for updates made while the listener is
 * muted. An invalid source is tracked (and skipped) until its channel is destroyed; a lost
 * context clears everything tracked and counts as one recovery.
 */
public final class AudioSourceRecovery {
    private static final Map<Integer, String> INVALID = new TreeMap<>();
    private static long volumeMuteEpoch;
    private static boolean muted;
    private static long mutedUpdateSkips;
    private static long invalidOpenAlSources;
    private static long staleSourcesPruned;
    private static long recoveries;
    private static @Nullable String latestInvalidSound;
    private static @Nullable String latestInvalidCategory;
    private static @Nullable String latestInvalidReason;
    private static @Nullable String latestRecoveryReason;

    private AudioSourceRecovery() {
    }

    public record Snapshot(long volumeMuteEpoch, long mutedUpdateSkips, long invalidOpenAlSources,
                           long staleSourcesPruned, long recoveries, int trackedInvalidSources,
                           boolean updatesSuspended, @Nullable String latestInvalidSound,
                           @Nullable String latestInvalidCategory, @Nullable String latestInvalidReason,
                           @Nullable String latestRecoveryReason, boolean recoveryPending) {
    }

    /**
     * Whether an update of this source may go ahead: false while the listener gain is zero, and
     * false when the source id is not a live OpenAL source (it is then tracked as invalid).
     */
    static synchronized boolean admit(int sourceId, @Nullable ResourceLocation sound, @Nullable SoundSource category) {
        // The mute state is read fresh on every call; a gain of exactly 0 counts as muted.
        boolean silent = AL10.alGetListenerf(AL10.AL_GAIN) <= 0.0F;
        if (silent != muted) {
            muted = silent;
            // The epoch rises only on entering mute, so it counts mute episodes, not skipped
            // updates.
            if (silent) volumeMuteEpoch++;
        }
        // Muted calls return before the invalid check, so no source is tracked or counted as
        // invalid while muted.
        if (silent) {
            mutedUpdateSkips++;
            return false;
        }
        // A source already tracked is refused without being counted again.
        if (INVALID.containsKey(sourceId)) return false;
        // Ids of 0 or below are never passed to OpenAL.
        if (sourceId > 0 && AL10.alIsSource(sourceId)) return true;
        invalidOpenAlSources++;
        latestInvalidSound = sound == null ? null : sound.toString();
        latestInvalidCategory = category == null ? null : category.name();
        latestInvalidReason = sourceId <= 0 ? "no_source_id" : "not_an_openal_source";
        // Keyed by source id, so the id is refused until it is destroyed or the context is lost.
        // The TreeMap lists ids in order in sourcesText.
        INVALID.put(sourceId, latestInvalidSound == null ? "unknown" : latestInvalidSound);
        return false;
    }

    public static synchronized void onSourceDestroyed(int sourceId) {
        // Only a source that was tracked counts as pruned.
        if (INVALID.remove(sourceId) != null) staleSourcesPruned++;
    }

    static synchronized void onAudioContextLost(String reason) {
        // Resetting muted lets the next admit enter mute afresh and raise the epoch again.
        INVALID.clear();
        muted = false;
        recoveries++;
        latestRecoveryReason = reason;
    }

    public static synchronized Snapshot snapshot() {
        // updatesSuspended reports the mute flag, and recoveryPending is true while any invalid
        // source is still tracked.
        return new Snapshot(volumeMuteEpoch, mutedUpdateSkips, invalidOpenAlSources, staleSourcesPruned, recoveries,
                INVALID.size(), muted, latestInvalidSound, latestInvalidCategory, latestInvalidReason,
                latestRecoveryReason, !INVALID.isEmpty());
    }

    public static synchronized String sourcesText() {
        return "tracked_invalid=" + INVALID + ", invalid_total=" + invalidOpenAlSources
                + ", pruned=" + staleSourcesPruned + ", recoveries=" + recoveries
                + ", muted_skips=" + mutedUpdateSkips;
    }
}
