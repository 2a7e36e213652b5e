package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoundPhysicsSoundPolicyTest {
    @TempDir
    Path configFolder;

    private static SoundPhysicsSoundPolicy.SoundContext sound(String id, SoundSource category, boolean relative) {
        return new SoundPhysicsSoundPolicy.SoundContext(ResourceLocation.parse(id), category, null, relative, relative,
                false, true, false);
    }

    @Test
    void positionalSoundsAreProcessedUnlessAListOrTheirCategorySaysOtherwise() {
        new SoundPhysicsMod() {
            @Override
            public Path getConfigFolder() {
                return configFolder;
            }
        }.init();
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;

        assertTrue(SoundPhysicsSoundPolicy.decide(sound("minecraft:block.stone.hit", SoundSource.BLOCKS, false), config).process());
        assertEquals("listener_relative",
                SoundPhysicsSoundPolicy.decide(sound("minecraft:ui.button.click", SoundSource.BLOCKS, true), config).reason());
        assertFalse(SoundPhysicsSoundPolicy.decide(sound("minecraft:music.game", SoundSource.MUSIC, false), config).process());

        config.soundPhysicsSoundAllowlist.set("minecraft:music.*");
        config.soundPhysicsSoundDenylist.set("minecraft:block.*");
        config.reloadSoundPolicyMatchers();
        assertEquals("allowlist",
                SoundPhysicsSoundPolicy.decide(sound("minecraft:music.game", SoundSource.MUSIC, false), config).reason());
        assertEquals("denylist",
                SoundPhysicsSoundPolicy.decide(sound("minecraft:block.stone.hit", SoundSource.BLOCKS, false), config).reason());

        config.enabled.set(false);
        assertFalse(SoundPhysicsSoundPolicy.decide(sound("minecraft:entity.cow.ambient", SoundSource.NEUTRAL, false), config).process());

        config.enabled.set(true);
        config.soundPhysicsSoundAllowlist.set("");
        config.soundPhysicsSoundDenylist.set("");
        config.reloadSoundPolicyMatchers();
    }
}
