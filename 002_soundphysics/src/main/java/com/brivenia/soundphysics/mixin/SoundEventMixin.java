/*
 * Rewrites the value getRange returns after the game has computed it, using the mod's
 * configuration.
 */
package com.brivenia.soundphysics.mixin;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Widens how far a sound event is heard: by the sound_distance_allowance multiplier, and for an
 * Aeronautics propeller with propeller_long_range_enabled at least to its long-range maximum distance.
 */
@Mixin(SoundEvent.class)
public abstract class SoundEventMixin {
    @Shadow
    public abstract ResourceLocation getLocation();

    @Inject(method = "getRange", at = @At("RETURN"), cancellable = true)
    private void spra$range(float volume, CallbackInfoReturnable<Float> cir) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Until the config is loaded, the engine's own range is left unchanged.
        if (config == null) return;
        // Example: a range of 16 with an allowance of 2 becomes 32, and an allowance below 1
        // shrinks it.
        float range = cir.getReturnValueF() * config.soundDistanceAllowance.get().floatValue();
        // The event has no sound category here, so eligibility is judged as if it played under
        // BLOCKS.
        if (PropellerLongRangeAudio.isEligible(SoundPhysicsSoundPolicy.SoundContext.of(getLocation(), SoundSource.BLOCKS))) {
            // Max only ever raises the range: a range of 32 with a long-range maximum of 256
            // becomes 256, while 300 stays 300.
            range = Math.max(range, config.propellerLongRangeMaxDistance.get().floatValue());
        }
        cir.setReturnValue(range);
    }
}
