package com.brivenia.soundphysics.integration.voicechat;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Simple Voice Chat's voices reach the acoustic path under the voice chat mod's own namespace;
 * they are evaluated live and never share cached reflection work with ordinary sounds.
 */
public final class AudioChannel {
    private static final String VOICE_CHAT_NAMESPACE = "voicechat";

    private AudioChannel() {
    }

    /**
     * True only for a non-null id in the voicechat namespace; a null id answers false rather than
     * throwing.
     */
    public static boolean isVoicechatSound(@Nullable ResourceLocation sound) {
        return sound != null && VOICE_CHAT_NAMESPACE.equals(sound.getNamespace());
    }
}
