/*
 * Lets integration code read a Create carriage's private serialised entity tag through a mixin
 * accessor.
 */
package com.brivenia.soundphysics.mixin.integration.create;

import com.simibubi.create.content.trains.entity.Carriage;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the carriage's serialised entity tag. **/
@Mixin(value = Carriage.class, remap = false)
public interface CarriageAccessor {

    /**
     * With remapping off, this field name is matched literally against Create's class.
     */
    @Accessor("serialisedEntity")
    CompoundTag spra$getSerialisedEntity();
}
