package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.doppler.DopplerKinematicScene;
import com.brivenia.soundphysics.doppler.DopplerKinematicState;
import com.brivenia.soundphysics.doppler.DopplerKinematicsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Doppler motion that knows Sable ships: a listener or source inside a ship moves with the ship's
 * exact pose-to-pose motion at its point; everything else keeps the position-difference motion.
 * With Sable acoustics off or the root provider forced, the position differences alone answer.
 */
final class SableDopplerKinematicsProvider implements DopplerKinematicsProvider {
    @Override
    public DopplerKinematicScene createScene(Minecraft client) {
        DopplerKinematicScene root = DopplerEngine.positionDeltaScene();
        // && binds tighter than ||: root alone when a config exists and forces the root provider,
        // or whenever Sable acoustics are off.
        if (SoundPhysicsMod.CONFIG != null && DiagnosticRuntimeOverrides.forceRootAcousticProvider(SoundPhysicsMod.CONFIG)
                || !SableAcousticIntegration.enabled()) {
            return root;
        }
        SableAcousticSnapshot snapshot = SableAcousticSnapshotManager.currentForLevel(client == null ? null : client.level);
        // No snapshot for this level, or no ships in it, needs no wrapping.
        return snapshot == null || snapshot.spaces().isEmpty() ? root : new Scene(root, snapshot);
    }

    /** The root scene still samples every point, so its differences stay current off the ships. */
    private record Scene(DopplerKinematicScene root, SableAcousticSnapshot snapshot) implements DopplerKinematicScene {
        @Override
        public DopplerKinematicState listener(Vec3 target, long frameNanos) {
            // The root scene is asked first every time, so its history keeps sampling the point
            // even when a ship answers.
            return onShip(root.listener(target, frameNanos), target);
        }

        @Override
        public DopplerKinematicState source(int sourceId, Vec3 target, ResourceLocation soundId, SoundSource category,
                long frameNanos) {
            return onShip(root.source(sourceId, target, soundId, category, frameNanos), target);
        }

        /**
         * The first space holding the point answers. Spaces are sorted by UUID, so overlapping
         * ships resolve the same way each tick. If that ship's motion is unreliable, the measured
         * motion is used and no further ship is tried.
         */
        private DopplerKinematicState onShip(DopplerKinematicState measured, Vec3 target) {
            for (SableAcousticSpace space : snapshot.spaces()) {
                if (space instanceof SableAcousticSpaceSnapshot body && body.containsWorldPosition(target)) {
                    return body.motion().reliable() ? SablePointVelocity.state(body.acousticId(), snapshot.gameTime(),
                            body.pose(), body.previousPose(), target) : measured;
                }
            }
            return measured;
        }
    }
}
