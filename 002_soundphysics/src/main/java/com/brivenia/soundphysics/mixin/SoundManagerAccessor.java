/*
 * Reaches the SoundEngine that SoundManager holds privately, by casting a SoundManager to this
 * interface.
 */
package com.brivenia.soundphysics.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor SoundEngine getSoundEngine();
}
