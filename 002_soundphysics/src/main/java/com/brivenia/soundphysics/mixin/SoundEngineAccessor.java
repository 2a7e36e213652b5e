package com.brivenia.soundphysics.mixin;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sound engine's private bookkeeping of playing, ticking and queued sounds. These are
 * the live collections, not copies.
 */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    /**
     * Each accessor returns the engine's field itself, so adding or removing through it changes
     * what the engine plays, ticks or deletes.
     */
    @Accessor Map<SoundInstance, ChannelAccess.ChannelHandle> getInstanceToChannel();

    @Accessor Multimap<SoundSource, SoundInstance> getInstanceBySource();

    @Accessor List<TickableSoundInstance> getTickingSounds();

    @Accessor Map<SoundInstance, Integer> getQueuedSounds();

    @Accessor Map<SoundInstance, Integer> getSoundDeleteTime();
}
