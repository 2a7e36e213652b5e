/*
 * Starts the mod through the loader against a temporary game directory that holds an old-format
 * main properties file. It then checks the migrated file, the schema marker, the created side
 * files and the loaded values. Next it edits the file on disk and reloads, comparing the reload
 * generation, the reported change and the lifecycle dispatch count against values captured just
 * before. A last edit shows that an out-of-range value is clamped, a malformed one falls back, and
 * an untouched file reports no change.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModStartTest {
    @TempDir
    Path gameDir;

    /**
     * Runs after every test because the system property, the static reload listener and the
     * lifecycle bridge are process-wide and would otherwise carry into later test classes that
     * start the mod.
     */
    @AfterEach
    void restore() {
        System.clearProperty("fml.gameDir");
        // A no-op listener replaces whatever a test installed, so later reloads elsewhere do not
        // call back into it.
        SoundPhysicsConfig.setReloadListener((config, change) -> {
        });
        ClientRuntimeLifecycleBridge.resetForTests();
    }

    @Test
    void startMigratesCreatesConfigsAndReloadsEdits() throws Exception {
        // The loader is expected to look for configs under <gameDir>/config/<CONFIG_FOLDER>, so
        // the old file is planted there before loading.
        Path folder = gameDir.resolve("config").resolve(SoundPhysicsMod.CONFIG_FOLDER);
        Files.createDirectories(folder);
        // An old install: a renamed key, an obsolete key and a kept value.
        Files.writeString(folder.resolve("soundphysics.properties"),
                "doppler_speed_of_sound_blocks_per_second=300.0\nold_unused_key=1\nreverb_gain=1.5\n");
        // Set before ModLoader.load so the loader resolves its game directory to the temporary
        // folder.
        System.setProperty("fml.gameDir", gameDir.toString());

        ModLoader.load(NeoForgeSoundPhysicsMod.class, "1.0.0");

        String main = Files.readString(folder.resolve("soundphysics.properties"));
        // The renamed doppler key must keep its value, 300.0, under the acoustic key.
        assertTrue(main.contains("acoustic_speed_of_sound_blocks_per_second=300.0"));
        assertFalse(main.contains("old_unused_key"));
        // The schema marker file beside the configs records the schema the migration reached; the
        // test expects 6.
        assertTrue(Files.readString(folder.resolve(".spra-config-schema.properties")).contains("schema=6"));
        for (String file : List.of("reflectivity.properties", "occlusion.properties", "sound_rates.properties",
                "propeller_occlusion_overrides.properties")) {
            assertTrue(Files.isRegularFile(folder.resolve(file)), file);
        }
        // The side files are seeded with shipped defaults; for example, STONE reflects at 1.5.
        assertTrue(Files.readString(folder.resolve("reflectivity.properties")).contains("STONE=1.5"));
        assertEquals(300.0, SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get());
        assertEquals(1.5, SoundPhysicsMod.CONFIG.reverbGain.get());
        // The old file had no ray count, so 32 is the default the loader filled in.
        assertEquals(32, SoundPhysicsMod.CONFIG.environmentEvaluationRayCount.get());

        // The generation and the reload count are taken before the edit, so the checks below
        // compare relative to them rather than to absolute numbers.
        long generation = SoundPhysicsConfig.clientReloadGeneration();
        long reloads = SpraLifecycleCoordinator.lifecycleDiagnostics().dispatchCounts().get(SpraLifecycleCoordinator.SpraLifecycleEvent.CONFIGURATION_RELOAD);
        Path file = folder.resolve("soundphysics.properties");
        // The match includes the leading newline so it hits only the line that starts with
        // enabled=, not a longer key ending in enabled=true.
        Files.writeString(file, Files.readString(file).replace("\nenabled=true", "\nenabled=false"));
        QualityConfiguration.Change change = SoundPhysicsMod.CONFIG.reload();

        assertFalse(SoundPhysicsMod.CONFIG.enabled.get());
        assertTrue(SoundPhysicsConfig.clientReloadGeneration() > generation);
        // Turning enabled off counts as a master change, and the new policy reports both
        // processing and early reflections off.
        assertTrue(change.master());
        assertFalse(change.after().policy().enabled());
        assertFalse(change.after().policy().earlyReflections());
        SpraLifecycleCoordinator.LifecycleDiagnosticsSnapshot lifecycle = SpraLifecycleCoordinator.lifecycleDiagnostics();
        // Each reload call adds exactly one CONFIGURATION_RELOAD dispatch and makes it the latest
        // event.
        assertEquals(reloads + 1, lifecycle.dispatchCounts().get(SpraLifecycleCoordinator.SpraLifecycleEvent.CONFIGURATION_RELOAD));
        assertEquals(SpraLifecycleCoordinator.SpraLifecycleEvent.CONFIGURATION_RELOAD, lifecycle.lastEvent());

        // A value outside its range is clamped and a malformed one falls back to the default.
        Files.writeString(file, Files.readString(file)
                .replace("environment_evaluation_ray_count=32", "environment_evaluation_ray_count=999")
                .replace("max_occlusion=64.0", "max_occlusion=lots"));
        SoundPhysicsMod.CONFIG.reload();
        // 999 ends at 64, the clamped ceiling; "lots" is not a number, so max_occlusion keeps its
        // default of 64.0.
        assertEquals(64, SoundPhysicsMod.CONFIG.environmentEvaluationRayCount.get());
        assertEquals(64.0, SoundPhysicsMod.CONFIG.maxOcclusion.get());
        // A reload with the file untouched since the last one returns null.
        assertNull(SoundPhysicsMod.CONFIG.reload());
    }
}
