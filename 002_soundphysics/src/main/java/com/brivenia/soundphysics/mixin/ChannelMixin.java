package com.brivenia.soundphysics.mixin;

import com.brivenia.soundphysics.AudioSourceGenerationCarrier;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.mojang.blaze3d.audio.Channel;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every channel's OpenAL source a generation when it is created, carries the start
 * identity the sound engine bound to it until it plays, evaluates the sound as it starts and
 * reports the source's end.
 */
@Mixin(Channel.class)
public abstract class ChannelMixin implements SoundStartOwnership.Carrier, AudioSourceGenerationCarrier {
    @Shadow @Final private int source;

    @Unique private final SoundStartOwnership.Slot spra$startSlot = new SoundStartOwnership.Slot();
    @Unique private long spra$sourceGeneration;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void spra$sourceCreated(int source, CallbackInfo ci) {
        this.spra$sourceGeneration = AudioSourceLifecycle.onSourceCreated(source);
    }

    @Override
    public long spra$sourceGeneration() {
        return spra$sourceGeneration;
    }

    @Override
    public void spra$bindSoundStart(SoundStartOwnership.StartIdentity identity) {
        spra$startSlot.bind(identity);
    }

    @Override
    public void spra$clearSoundStart() {
        spra$startSlot.clear();
    }

    /**
     * Runs before the source starts, so the first samples are already filtered.
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void spra$evaluateStart(CallbackInfo ci) {
        SoundPhysics.onPlaySound(source, spra$sourceGeneration, spra$startSlot.consumeOrFallback(null));
    }

    /**
     * The engine writes the sound's physical position; an active reflected presentation replaces
     * it with the position the sound is heard from.
     */
    @ModifyVariable(method = "setSelfPosition", at = @At("HEAD"), argsOnly = true)
    private Vec3 spra$presentedPosition(Vec3 physical) {
        return SoundPhysics.presentedPosition(source, spra$sourceGeneration, physical);
    }

    /**
     * Runs while the source still exists, so its EFX state can be detached before deletion.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void spra$sourceDestroyed(CallbackInfo ci) {
        spra$startSlot.clear();
        AudioSourceLifecycle.onSourceDestroyed(source, spra$sourceGeneration);
    }
}
