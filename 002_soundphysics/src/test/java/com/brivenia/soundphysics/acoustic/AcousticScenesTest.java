/*
 * Checks the provider and overlay chain in AcousticScenes. selectScene takes the provider's scene,
 * hands it to the overlay's wrapScene and returns what the overlay gives back. When wrapScene
 * throws, the provider's scene is kept and the failure reaches the overlay's onFailure under the
 * operation name select_scene. Provider and overlay are static hooks, so they are cleared after
 * each test.
 */
package com.brivenia.soundphysics.acoustic;

import com.brivenia.soundphysics.SoundHooks;
import com.brivenia.soundphysics.SoundPhysicsMod;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class AcousticScenesTest {
    @TempDir
    static Path configFolder;

    @BeforeAll
    static void loadConfig() {
        // CONFIG is static and may already be set by an earlier test class in the same JVM; in
        // that case the mod is not started again.
        if (SoundPhysicsMod.CONFIG != null) return;
        SoundHooks.startMod(configFolder);
    }

    @AfterEach
    void uninstall() {
        // Passing null uninstalls each hook so later tests see neither.
        AcousticScenes.setProvider(null);
        AcousticScenes.setOverlay(null);
    }

    @Test
    void theOverlayDecoratesTheProviderSceneAndItsFailureLeavesThatSceneInPlace() {
        Minecraft client = Minecraft.getInstance();
        client.level = new ClientLevel(Level.OVERWORLD);
        // Sound and listener both sit at the origin; the scenes serve only as identity markers
        // checked with assertSame.
        AcousticSceneContext context = new AcousticSceneContext(1, Vec3.ZERO, Vec3.ZERO, SoundSource.BLOCKS, null, 0, 0.0);
        AcousticScene provided = scene();
        AcousticScene decorated = scene();
        List<AcousticScene> wrapped = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        AcousticScenes.setProvider((c, ctx) -> provided);

        AcousticScenes.setOverlay(overlay(base -> {
            wrapped.add(base);
            return decorated;
        }, failures));
        assertSame(decorated, AcousticScenes.selectScene(client, context).scene());
        // The overlay was called exactly once, with the provider's own scene.
        assertEquals(List.of(provided), wrapped);

        AcousticScenes.setOverlay(overlay(base -> {
            throw new IllegalStateException("broken overlay");
        }, failures));
        assertSame(provided, AcousticScenes.selectScene(client, context).scene());
        // The failure is recorded once, under its operation name.
        assertEquals(List.of("select_scene"), failures);
    }

    /**
     * Every query throws, so each instance is only ever compared by identity.
     */
    private static AcousticScene scene() {
        return new AcousticScene() {
            @Override
            public AcousticRayHit rayCast(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignore) {
                throw new UnsupportedOperationException();
            }

            @Override
            public AcousticBlockRef blockAt(Vec3 position) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Only wrapScene varies between uses: cadence passes the provider's through unchanged, updates
     * are always due, and failures are collected by operation name.
     */
    private static AcousticSceneOverlay overlay(java.util.function.UnaryOperator<AcousticScene> wrap, List<String> failures) {
        return new AcousticSceneOverlay() {
            @Override
            public AcousticScene wrapScene(Minecraft client, AcousticSceneContext context, AcousticScene providerScene) {
                return wrap.apply(providerScene);
            }

            @Override
            public AcousticCadenceAuthority combineCadenceAuthority(Minecraft client, AcousticSceneContext context,
                                                                    AcousticCadenceAuthority providerCadence) {
                return providerCadence;
            }

            @Override
            public boolean dynamicAcousticUpdateDue(Minecraft client, DynamicAcousticUpdateContext context) {
                return true;
            }

            @Override
            public void onFailure(String operation, Throwable throwable) {
                failures.add(operation);
            }
        };
    }
}
