/*
 * Checks that a config edit session refuses unparsable or negative text without becoming dirty,
 * refuses to apply once its properties file has changed on disk, and refuses edits after cancel.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundPhysicsMod;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpraConfigEditSessionTest {
    @TempDir
    Path gameConfig;

    @Test
    void invalidTextAndOutsideChangesAreRefused() throws Exception {
        SoundHooks.startMod(gameConfig);
        Path file = gameConfig.resolve(SoundPhysicsMod.CONFIG_FOLDER).resolve("soundphysics.properties");
        SpraConfigEditSession session = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        assertThrows(IllegalArgumentException.class, () -> session.setValidatedText("max_occlusion", "lots"));
        assertThrows(IllegalArgumentException.class, () -> session.setValidatedText("max_occlusion", "-5"));
        // Refused text leaves the draft unchanged, so nothing is pending yet.
        assertFalse(session.dirty());

        session.setValidatedText("max_occlusion", "3.5");
        // The appended comment changes the file after the session read it, which apply reports as
        // a Conflict while the draft stays dirty.
        Files.writeString(file, Files.readString(file) + "\n# edited by hand\n");
        assertThrows(SpraConfigEditSession.Conflict.class, session::apply);
        assertTrue(session.dirty());

        session.cancel();
        // Cancel closes the session, so even unvalidated setText fails.
        assertThrows(IllegalStateException.class, () -> session.setText("max_occlusion", "2.0"));
    }
}
