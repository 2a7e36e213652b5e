/*
 * On each tick of Create's whistle sound instance, records on the client the dimension, block
 * position, game time and volume, so the heartbeat learns which whistles are looping natively.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.decoration.steamWhistle.WhistleSoundInstance;
import com.brivenia.soundphysics.integration.create.client.CreateStationaryWhistleNativeHeartbeat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Uses Create's looping whistle SoundInstance as a heartbeat of its position and volume. **/
@Mixin(WhistleSoundInstance.class)
public abstract class WhistleSoundInstanceMixin {

    /**
     * RETURN reads position and volume as they stand once Create's tick has finished.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void spra$observeNativeStationaryWhistle(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client level there is no dimension or game time to record, so the tick is
        // skipped.
        if (minecraft.level == null) {
            return;
        }

        SoundInstance sound = (SoundInstance) this;
        // BlockPos.containing floors the sound's coordinates, so a sound at 10.5, 64.5, -3.5 maps
        // to block 10, 64, -4.
        CreateStationaryWhistleNativeHeartbeat.record(
            minecraft.level.dimension().location(),
            BlockPos.containing(sound.getX(), sound.getY(), sound.getZ()),
            minecraft.level.getGameTime(),
            sound.getVolume());
    }
}
