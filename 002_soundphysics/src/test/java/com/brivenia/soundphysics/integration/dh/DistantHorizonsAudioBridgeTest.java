package com.brivenia.soundphysics.integration.dh;

import com.brivenia.soundphysics.SoundPhysicsMod;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.DhApiTerrainRepo;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A propeller 400 blocks away behind a far hill that only the far-terrain mod knows. */
class DistantHorizonsAudioBridgeTest {
    @TempDir
    static Path configFolder;

    private static final Vec3 LISTENER = new Vec3(0.5, 70.5, 0.5);
    private static final Vec3 PROPELLER = new Vec3(400.5, 70.5, 0.5);

    @BeforeAll
    static void start() {
        // A fresh config with its defaults, whatever other tests left behind.
        new SoundPhysicsMod() {
            @Override
            public Path getConfigFolder() {
                return configFolder;
            }
        }.init();
    }

    @AfterEach
    void restore() {
        DhApi.Delayed.terrainRepo = null;
        DistantHorizonsAudioBridge.onLevelUnload();
        NeoForgeDistantHorizonsClassLoader.install();
    }

    @Test
    void withoutTheFarTerrainModTheBridgeStaysOff() {
        NeoForgeDistantHorizonsClassLoader.install();
        DistantHorizonsAudioBridge.FarOcclusion answer = DistantHorizonsAudioBridge.farPropellerOcclusion(7, 1L, LISTENER, PROPELLER);
        assertFalse(answer.available());
        assertEquals("distant_horizons_absent", answer.reason());
    }

    @Test
    void aFarPropellerBehindFarTerrainIsOccluded() throws Exception {
        DhApiTerrainRepo terrain = new DhApiTerrainRepo();
        for (int z = -20; z <= 20; z++) terrain.setColumnHeight(200, z, 90);
        DhApi.Delayed.terrainRepo = terrain;
        // What the platform does when DH's module is in the game layer: it hands over its loader.
        DistantHorizonsAudioBridge.installPlatformClassLoaderResolver(DhApi.class::getClassLoader);

        assertEquals("terrain_pending", DistantHorizonsAudioBridge.farPropellerOcclusion(7, 1L, LISTENER, PROPELLER).reason());
        queries().awaitIdleForTests();
        DistantHorizonsAudioBridge.FarOcclusion answer = DistantHorizonsAudioBridge.farPropellerOcclusion(7, 1L, LISTENER, PROPELLER);

        assertTrue(answer.available() && answer.occluded(), answer.toString());
        assertTrue(answer.gainMultiplier() < 1.0F && answer.cutoffMultiplier() < 1.0F, answer.toString());
    }

    private static DistantTerrainQueryService queries() throws ReflectiveOperationException {
        Field field = DistantHorizonsAudioBridge.class.getDeclaredField("QUERIES");
        field.setAccessible(true);
        return (DistantTerrainQueryService) field.get(null);
    }
}
