/*
 * Lets a StaticSignalResources.Resource take over the OpenAL upload and discard of a vanilla
 * SoundBuffer. Once an owner is attached, getAlBuffer returns the owner's upload result and
 * discardAlBuffer defers to the owner. A buffer that was never claimed keeps vanilla behaviour.
 */
package com.brivenia.soundphysics.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;
import com.brivenia.soundphysics.propagation.presentation.SignalBufferOwner;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;

import java.lang.ref.WeakReference;
import java.util.OptionalInt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBuffer.class)
public class SignalBufferMixin implements SignalBufferOwner {
    /**
     * Weak so the buffer does not keep its owner alive; null means the buffer was never claimed.
     */
    @Unique private WeakReference<StaticSignalResources.Resource> spra$signalOwner;

    @Override
    public void spra$signalOwner(StaticSignalResources.Resource owner) {
        this.spra$signalOwner = new WeakReference<>(owner);
    }

    @Inject(method = "getAlBuffer", at = @At("HEAD"), cancellable = true)
    private void spra$ownedUpload(CallbackInfoReturnable<OptionalInt> callback) {
        if (this.spra$signalOwner == null) return;
        StaticSignalResources.Resource owner = this.spra$signalOwner.get();
        // If the owner has been collected, the buffer reports no OpenAL buffer rather than falling
        // back to vanilla's upload.
        callback.setReturnValue(owner == null
                ? OptionalInt.empty()
                : owner.uploadOwnedBuffer((SoundBuffer) (Object) this));
    }

    @Inject(method = "discardAlBuffer", at = @At("HEAD"), cancellable = true)
    private void spra$ownedDiscard(CallbackInfo callback) {
        if (this.spra$signalOwner == null) return;
        StaticSignalResources.Resource owner = this.spra$signalOwner.get();
        if (owner != null) owner.discardOwnedBuffer((SoundBuffer) (Object) this);
        // Vanilla's discard is cancelled even when the owner is gone, so it never runs for a
        // claimed buffer.
        callback.cancel();
    }
}
