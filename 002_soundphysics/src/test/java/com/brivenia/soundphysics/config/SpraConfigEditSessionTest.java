package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundPhysicsMod;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpraConfigEditSessionTest {
    @TempDir
    Path gameConfig;
    private Path file;

    @BeforeEach
    void start() {
        new SoundPhysicsMod() {
            @Override
            public Path getConfigFolder() {
                return gameConfig;
            }
        }.init();
        file = gameConfig.resolve(SoundPhysicsMod.CONFIG_FOLDER).resolve("soundphysics.properties");
    }

    @Test
    void draftReachesFileAndRunningConfigOnlyOnApply() throws Exception {
        SpraConfigEditSession session = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        assertEquals("medium", SpraPlayerControls.displayed(session.values(), "overall"));

        session.selectOverallPreset("epic");
        assertTrue(session.dirty());
        assertEquals(32, SoundPhysicsMod.CONFIG.environmentEvaluationRayCount.get());
        session.revert();
        assertFalse(session.dirty());

        session.selectOverallPreset("epic");
        session.apply();
        assertFalse(session.dirty());
        assertEquals(64, SoundPhysicsMod.CONFIG.environmentEvaluationRayCount.get());
        assertTrue(Files.readString(file).contains("environment_evaluation_ray_count=64"));
        assertEquals("epic", SpraPlayerControls.displayed(new SpraConfigEditSession(SoundPhysicsMod.CONFIG).values(), "overall"));
    }

    @Test
    void invalidTextAndOutsideChangesAreRefused() throws Exception {
        SpraConfigEditSession session = new SpraConfigEditSession(SoundPhysicsMod.CONFIG);
        assertThrows(IllegalArgumentException.class, () -> session.setValidatedText("max_occlusion", "lots"));
        assertThrows(IllegalArgumentException.class, () -> session.setValidatedText("max_occlusion", "-5"));
        assertFalse(session.dirty());

        session.setValidatedText("max_occlusion", "3.5");
        Files.writeString(file, Files.readString(file) + "\n# edited by hand\n");
        assertThrows(SpraConfigEditSession.Conflict.class, session::apply);
        assertTrue(session.dirty());

        session.cancel();
        assertThrows(IllegalStateException.class, () -> session.setText("max_occlusion", "2.0"));
    }
}
