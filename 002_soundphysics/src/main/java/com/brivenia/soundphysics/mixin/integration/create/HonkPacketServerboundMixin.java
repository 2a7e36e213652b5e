/*
 * Tells the whistle server about every serverbound honk packet, with the sending player, train id
 * and honk flag, before Create processes it.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.trains.HonkPacket;
import com.brivenia.soundphysics.integration.create.server.CreateTrainWhistleServer;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Publishes each honk packet to the whistle server before Create handles it. **/
@SuppressWarnings("UnstableApiUsage")
@Mixin(value = HonkPacket.Serverbound.class, remap = false)
public abstract class HonkPacketServerboundMixin {

    /**
     * Not cancellable, so this hook only observes and cannot stop Create's handling of the packet.
     */
    @Inject(method = "handle", at = @At("HEAD"))
    private void spra$publishHonkBeforeNative(ServerPlayer player, CallbackInfo ci) {
        HonkPacketAccessor packet = (HonkPacketAccessor) this;
        CreateTrainWhistleServer.onHonkPacket(
            player, packet.spra$getTrainId(), packet.spra$isHonk());
    }
}
