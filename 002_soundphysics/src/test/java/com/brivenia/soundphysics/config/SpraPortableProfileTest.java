package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundPhysicsMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SpraPortableProfileTest {
    @TempDir
    Path gameConfig;

    @Test
    void exportedProfileImportsBackIntoAnotherDraft() throws Exception {
        new SoundPhysicsMod() {
            @Override
            public Path getConfigFolder() {
                return gameConfig;
            }
        }.init();
        SpraConfigEditSession session = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        session.selectOverallPreset("low");
        session.choosePlayer("reverb", "epic");
        Path folder = SpraPortableProfile.folder(gameConfig.resolve(SoundPhysicsMod.CONFIG_FOLDER));
        Path file = SpraPortableProfile.export(folder, "night", session);
        assertEquals(gameConfig.resolve("sound_physics_aeronautics/profiles/night.properties"), file);
        assertEquals(List.of("night.properties"), SpraPortableProfile.files(folder));

        session.revert();
        SpraPortableProfile.Preview preview = SpraPortableProfile.preview(session, SpraPortableProfile.read(folder, "night.properties"));
        session.importProfile(preview);
        assertEquals("epic", SpraPlayerControls.displayed(session.values(), "reverb"));
        assertEquals("low", SpraPlayerControls.displayed(session.values(), "machinery"));

        // A value the entry does not accept makes the whole profile unimportable; diagnostics are never imported.
        Files.writeString(folder.resolve("broken.properties"), "max_occlusion=lots\ndebug_logging=true\n");
        SpraPortableProfile.Preview broken = SpraPortableProfile.preview(session, SpraPortableProfile.read(folder, "broken.properties"));
        assertFalse(broken.valid());
        assertEquals(List.of(SpraPortableProfile.Kind.INVALID, SpraPortableProfile.Kind.IGNORED),
            broken.rows().stream().map(SpraPortableProfile.Row::kind).toList());
        assertThrows(IllegalArgumentException.class, () -> session.importProfile(broken));
        assertThrows(IllegalArgumentException.class, () -> SpraPortableProfile.export(folder, "../escape", session));
    }
}
