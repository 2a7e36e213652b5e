/*
 * Checks that choosing the overall preset potato through a SpraConfigEditSession replaces the
 * applied quality policy. The reload listener receives a Change saying which parts moved. A
 * following component recipe for Doppler ON must flag only the Doppler part. Before each test the
 * mod starts in a temporary folder and every Change is recorded; after each test a no-op listener
 * goes back.
 */
package com.brivenia.soundphysics.config;

import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundPhysicsMod;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QualityPresetTest {
    @TempDir
    Path gameConfig;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<QualityConfiguration.Change> changes = new ArrayList<>();

    @BeforeEach
    void start() {
        SoundHooks.startMod(gameConfig);
        SoundPhysicsConfig.setReloadListener((config, change) -> changes.add(change));
    }

    @AfterEach
    void restore() {
        SoundPhysicsConfig.setReloadListener((config, change) -> {
        });
    }

    @Test
    void choosingATierSetsThePolicyAndReportsWhatChanged() throws Exception {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        QualityConfiguration.Applied medium = QualityConfiguration.currentApplied();
        // The starting tier uses 32 reflection rays.
        assertEquals(32, medium.policy().reflection().rays());

        SpraConfigEditSession session = new SpraConfigEditSession(config);
        session.selectOverallPreset("potato");
        session.apply();

        QualityConfiguration.Change change = changes.get(changes.size() - 1);
        // before is the very Applied object captured earlier, and after is the one config.quality
        // now holds.
        assertSame(medium, change.before());
        assertSame(config.quality.applied(), change.after());
        EffectiveQualityPolicy potato = EffectiveQualityPolicy.current();
        assertEquals(8, potato.reflection().rays());
        assertFalse(potato.earlyReflections());
        assertFalse(potato.exposure().propellerEnabled());
        assertTrue(change.reflection() && change.exposureEvidence() && change.nativeEffects());
        // The preset leaves the master switch alone: masterLifetime is unchanged while
        // earlyLifetime grows.
        assertFalse(change.master());
        assertEquals(medium.masterLifetime(), change.after().masterLifetime());
        assertTrue(change.after().earlyLifetime() > medium.earlyLifetime());
        assertEquals("potato", change.after().namedProfile());

        // Potato turns Doppler off; choosing the component recipe for Doppler ON changes only the Doppler owner.
        session.setValidatedText("doppler_enabled",
                SpraPresetCatalog.componentRecipe(config, SpraConfigCatalog.FeatureComponent.DOPPLER,
                        SpraPresetCatalog.Choice.ON).get("doppler_enabled"));
        // componentRecipe maps keys to texts; only the doppler_enabled text is taken and set
        // through the validated path.
        session.apply();
        QualityConfiguration.Change doppler = changes.get(changes.size() - 1);
        assertTrue(doppler.doppler());
        // No reflection, long-range or master change is flagged by the Doppler step.
        assertFalse(doppler.reflection() || doppler.longRange() || doppler.master());
    }
}
