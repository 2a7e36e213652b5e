/*
 * Implements the acoustic scene overlay hooks for Create contraptions, each reading the snapshot
 * for the client's current level from the snapshot manager. wrapScene wraps the base scene only
 * when the feature is enabled and some snapshot space falls inside the configured influence
 * envelope; otherwise it returns the base unchanged. Cadence authority is merged with the
 * snapshot. Dynamic sound updates go through one static tracker that keeps per-sound state between
 * calls; forget, reset and the static helpers clear it.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.brivenia.soundphysics.acoustic.AcousticCadenceAuthority;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticSceneOverlay;
import com.brivenia.soundphysics.acoustic.DynamicAcousticUpdateContext;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

final class CreateContraptionAcousticOverlay implements AcousticSceneOverlay {

    @Override
    public AcousticScene wrapScene(final Minecraft client,
                                   final AcousticSceneContext context,
                                   final AcousticScene base) {
        if (!CreateContraptionAcousticIntegration.enabled()) {
            return base;
        }

        // A null client gives a null level, which is still passed to the manager to resolve.
        final ClientLevel level = client == null ? null : client.level;
        final CreateContraptionAcousticSnapshot snapshot =
                CreateContraptionAcousticSnapshotManager.currentForLevel(level);
        // With no snapshot or no spaces, the same base object is returned, so no wrapper is built.
        if (snapshot == null || snapshot.spaces().isEmpty()) {
            return base;
        }

        final CreateContraptionInfluenceEnvelope envelope = CreateContraptionInfluenceEnvelope.configured(context);
        // Only the spaces inside the envelope go to the wrapped scene, alongside the full
        // snapshot.
        final List<CreateContraptionAcousticSpace> relevant = snapshot.relevant(envelope);
        return relevant.isEmpty() ? base : new CreateContraptionAcousticScene(base, snapshot, relevant);
    }

    @Override
    public AcousticCadenceAuthority combineCadenceAuthority(final Minecraft client,
                                                            final AcousticSceneContext context,
                                                            final AcousticCadenceAuthority base) {
        if (!CreateContraptionAcousticIntegration.enabled()) {
            return base;
        }
        final ClientLevel level = client == null ? null : client.level;
        final CreateContraptionAcousticSnapshot snapshot =
                CreateContraptionAcousticSnapshotManager.currentForLevel(level);
        // combine is called even when the snapshot is null or the level is absent, so it must
        // handle those cases itself.
        return CreateContraptionCadenceAuthority.combine(base, snapshot, context);
    }

    @Override
    public boolean dynamicAcousticUpdateDue(final Minecraft client,
                                            final DynamicAcousticUpdateContext context) {
        final ClientLevel level = client == null ? null : client.level;
        final CreateContraptionAcousticSnapshot snapshot =
                CreateContraptionAcousticSnapshotManager.currentForLevel(level);
        // Every condition must hold; a disabled feature, ineligible sound or missing snapshot
        // still reaches the tracker as relevant=false instead of skipping it, so the tracker sees
        // each sound on every call and its answer alone decides whether an update is due.
        final boolean relevant = CreateContraptionAcousticIntegration.enabled() && context.acousticallyEligible()
                && snapshot != null
                && CreateContraptionDynamicRelevance.relevant(snapshot, context.sceneContext());
        return DYNAMIC_SOUNDS.update(context.soundIdentity(), relevant, context.gameTime(), context.intervalTicks());
    }

    @Override
    public void forgetDynamicSound(final Object soundIdentity) {
        DYNAMIC_SOUNDS.forget(soundIdentity);
    }

    @Override
    public void reset() {
        // Clears snapshots and tracked sounds but keeps diagnostics counters.
        CreateContraptionAcousticSnapshotManager.clear();
        DYNAMIC_SOUNDS.clear();
    }

    @Override
    public void onFailure(final String operation, final Throwable throwable) {
        CreateContraptionAcousticDiagnostics.recordBoundaryOverlayFailure(operation, throwable);
    }

    /**
     * Static, so it is shared by every overlay instance and reachable from the integration's
     * static reset and diagnostics helpers.
     */
    private static final CreateContraptionDynamicSoundTracker DYNAMIC_SOUNDS = new CreateContraptionDynamicSoundTracker();

    static void clearDynamicSoundState() {
        DYNAMIC_SOUNDS.clear();
    }

    static CreateContraptionDynamicSoundTracker dynamicSoundTracker() {
        return DYNAMIC_SOUNDS;
    }

    static void resetDynamicSoundDiagnostics() {
        // Tracked sounds are cleared before the counters are reset.
        DYNAMIC_SOUNDS.clear();
        DYNAMIC_SOUNDS.resetDiagnostics();
    }
}
