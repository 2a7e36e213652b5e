/*
 * Checks SoundPhysicsSoundPolicy.decide against a freshly started config: an ordinary positional
 * sound is processed, a listener-relative one is refused with its reason, and music is refused by
 * default. It then edits the allowlist and denylist through a SpraConfigEditSession and expects
 * those lists to decide. Finally, switching the master flag off refuses an ordinary sound. Each
 * apply writes into the same config object that decide reads.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.config.SpraConfigEditSession;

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
        // The relative flag fills both relative slots and the other arguments stay fixed, so only
        // id, category and relativity vary between cases.
        return new SoundPhysicsSoundPolicy.SoundContext(ResourceLocation.parse(id), category, null, relative, relative,
                false, true, false);
    }

    @Test
    void positionalSoundsAreProcessedUnlessAListOrTheirCategorySaysOtherwise() throws Exception {
        SoundHooks.startMod(configFolder);
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;

        assertTrue(SoundPhysicsSoundPolicy.decide(sound("minecraft:block.stone.hit", SoundSource.BLOCKS, false), config).process());
        // The click is filed under BLOCKS, so the refusal comes from relativity, not from its
        // category.
        assertEquals("listener_relative",
                SoundPhysicsSoundPolicy.decide(sound("minecraft:ui.button.click", SoundSource.BLOCKS, true), config).reason());
        assertFalse(SoundPhysicsSoundPolicy.decide(sound("minecraft:music.game", SoundSource.MUSIC, false), config).process());

        SpraConfigEditSession edit = new SpraConfigEditSession(config);
        // Each pattern ends in .*, so it should cover every id with that prefix; music.game is
        // then allowed despite its category, and stone.hit is denied.
        edit.setText("sound_physics_sound_allowlist", "minecraft:music.*");
        edit.setText("sound_physics_sound_denylist", "minecraft:block.*");
        edit.apply();
        assertEquals("allowlist",
                SoundPhysicsSoundPolicy.decide(sound("minecraft:music.game", SoundSource.MUSIC, false), config).reason());
        assertEquals("denylist",
                SoundPhysicsSoundPolicy.decide(sound("minecraft:block.stone.hit", SoundSource.BLOCKS, false), config).reason());

        // The same session is reused, so the list edits above stay in force.
        edit.setText("enabled", "false");
        edit.apply();
        assertFalse(SoundPhysicsSoundPolicy.decide(sound("minecraft:entity.cow.ambient", SoundSource.NEUTRAL, false), config).process());
    }
}
