/*
 * Checks how portable profiles are refused. A file with an unacceptable value previews as invalid
 * and cannot be imported. An export name that leaves the profiles folder is rejected. A preview
 * becomes stale once the session's draft changes before import. Profile files are written straight
 * into the profiles folder under the temporary config folder.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundHooks;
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
    void invalidProfilesAndNamesAreRefused() throws Exception {
        SoundHooks.startMod(gameConfig);
        SpraConfigEditSession session = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        Path folder = SpraPortableProfile.folder(gameConfig.resolve(SoundPhysicsMod.CONFIG_FOLDER));

        // A value the entry does not accept makes the whole profile unimportable; diagnostics are never imported.
        Files.writeString(folder.resolve("broken.properties"), "max_occlusion=lots\ndebug_logging=true\n");
        SpraPortableProfile.Preview broken = SpraPortableProfile.preview(session, SpraPortableProfile.read(folder, "broken.properties"));
        assertFalse(broken.valid());
        // The bad max_occlusion row is INVALID and the debug_logging row IGNORED, in that order.
        assertEquals(List.of(SpraPortableProfile.Kind.INVALID, SpraPortableProfile.Kind.IGNORED),
            broken.rows().stream().map(SpraPortableProfile.Row::kind).toList());
        assertThrows(IllegalArgumentException.class, () -> session.importProfile(broken));
        // A name containing a parent-directory step is refused as an argument error.
        assertThrows(IllegalArgumentException.class, () -> SpraPortableProfile.export(folder, "../escape", session));

        // A preview is taken against the draft it was made from.
        Files.writeString(folder.resolve("good.properties"), "max_occlusion=2.0\n");
        SpraPortableProfile.Preview stale = SpraPortableProfile.preview(session, SpraPortableProfile.read(folder, "good.properties"));
        session.choosePlayer("reverb", "epic");
        // choosePlayer changes the draft after the preview was taken, so importing it is a state
        // error rather than an argument error.
        assertThrows(IllegalStateException.class, () -> session.importProfile(stale));
    }
}
