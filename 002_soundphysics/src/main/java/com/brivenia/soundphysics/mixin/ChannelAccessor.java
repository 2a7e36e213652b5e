package com.brivenia.soundphysics.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets code outside the mixin read a channel's private source id.
 */
@Mixin(Channel.class)
public interface ChannelAccessor {
    /**
     * Exposes the OpenAL source id the channel owns.
     */
    @Accessor("source") int getSource();
}
