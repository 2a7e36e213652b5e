/*
 * On the client, checks each incoming honk packet's train id with the whistle client and drops
 * Create's own handling when that check returns true.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.trains.HonkPacket;
import com.brivenia.soundphysics.integration.create.client.CreateTrainWhistleClient;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels Create's native honk handling when the whistle client owns that train's sound;
 *  otherwise the packet is handled natively. **/
@SuppressWarnings("UnstableApiUsage")
@Mixin(value = HonkPacket.Clientbound.class, remap = false)
public abstract class HonkPacketClientboundMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void spra$suppressOwnedNativeHonk(LocalPlayer player, CallbackInfo ci) {
        // The packet is read through the accessor mixin; the honk flag is not consulted here, so
        // honk starts and stops for an owned train are suppressed alike.
        HonkPacketAccessor packet = (HonkPacketAccessor) this;
        if (CreateTrainWhistleClient.shouldSuppressNativeHonk(packet.spra$getTrainId())) {
            ci.cancel();
        }
    }
}
