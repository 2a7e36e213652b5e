/*
 * Casting a SoundBuffer to this interface gives read and write access to fields vanilla keeps
 * private, so code can swap PCM data or set the OpenAL handle and its flag. Calling spra$upload
 * goes through getAlBuffer and so also through SignalBufferMixin's interception for owned buffers.
 */
package com.brivenia.soundphysics.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import javax.sound.sampled.AudioFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor for vanilla SoundBuffer's PCM/format fields, OpenAL buffer state and
 * deferred OpenAL upload.
 */
@Mixin(SoundBuffer.class)
public interface SoundBufferAccessor {
    /**
     * Getter and setter name the same field; Mixin tells them apart by signature.
     */
    @Accessor("data") ByteBuffer spra$pcm();

    @Accessor("data") void spra$pcm(ByteBuffer pcm);

    @Accessor("format") AudioFormat spra$format();

    @Accessor("hasAlBuffer") boolean spra$hasAlBuffer();

    @Accessor("hasAlBuffer") void spra$hasAlBuffer(boolean hasAlBuffer);

    @Accessor("alBuffer") int spra$alBuffer();

    @Accessor("alBuffer") void spra$alBuffer(int alBuffer);

    /** Invokes vanilla's deferred OpenAL upload. */
    @Invoker("getAlBuffer") OptionalInt spra$upload();
}
