/*
 * Checks that, when the far-terrain mod is not loaded, the far propeller occlusion query reports
 * itself unavailable and gives a fixed reason instead of an occlusion answer. A fresh default
 * config is started once for the class, and the test installs the class loader hook before it
 * queries.
 */
package com.brivenia.soundphysics.integration.dh;

import com.brivenia.soundphysics.SoundHooks;

import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** A propeller 400 blocks away, with the far-terrain mod absent. */
class DistantHorizonsAudioBridgeTest {
    @TempDir
    static Path configFolder;

    private static final Vec3 LISTENER = new Vec3(0.5, 70.5, 0.5);
    /**
     * The propeller is 400 blocks east of the listener at the same height.
     */
    private static final Vec3 PROPELLER = new Vec3(400.5, 70.5, 0.5);

    @BeforeAll
    static void start() {
        // A fresh config with its defaults, whatever other tests left behind.
        SoundHooks.startMod(configFolder);
    }

    @Test
    void withoutTheFarTerrainModTheBridgeStaysOff() {
        NeoForgeDistantHorizonsClassLoader.install();
        DistantHorizonsAudioBridge.FarOcclusion answer = DistantHorizonsAudioBridge.farPropellerOcclusion(7, 1L, LISTENER, PROPELLER);
        assertFalse(answer.available());
        // The reason is a fixed key rather than free text, so it can be compared exactly.
        assertEquals("distant_horizons_absent", answer.reason());
    }
}
