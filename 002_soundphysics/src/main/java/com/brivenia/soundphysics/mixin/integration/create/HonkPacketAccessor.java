package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.trains.HonkPacket;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a honk packet's train id and honk flag. **/
@Mixin(value = HonkPacket.class, remap = false)
public interface HonkPacketAccessor {

    /**
     * Names must match HonkPacket's private fields.
     */
    @Accessor("trainId")
    UUID spra$getTrainId();

    /**
     * The flag as sent in the packet, read without change.
     */
    @Accessor("isHonk")
    boolean spra$isHonk();
}
