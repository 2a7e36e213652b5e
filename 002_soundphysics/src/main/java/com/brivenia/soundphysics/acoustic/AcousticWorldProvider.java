package com.brivenia.soundphysics.acoustic;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

/**
 * Optional compatibility provider that may add geometry to an acoustic scene.
 * Implementations return {@code null} when their integration is not present.
 */
public interface AcousticWorldProvider {

    /** Exposes the provider's cadence authority; unavailable by default. */
    default AcousticCadenceAuthority cadenceAuthority(Minecraft client, AcousticSceneContext context) {
        // Providers that do not override this never drive cadence.
        return AcousticCadenceAuthority.unavailable("provider_does_not_expose_cadence_authority");
    }

    @Nullable
    AcousticScene createScene(Minecraft client, AcousticSceneContext context);

    /**
     * Creates a source/portal scene that is not also installed as the active
     * scene. A null result means the provider has no source geometry to offer.
     */
    @Nullable
    default AcousticScene createPortalSourceScene(Minecraft client, AcousticSceneContext context) {
        // Providers that do not override this offer no separate portal source geometry.
        return null;
    }
}
