/*
 * Publishes a contraption's lift-providing blocks, together with a per-point motion callback, to
 * the Sable wind client when the feature is on and the player is close enough. The caller passes
 * back the Prepared value returned by the last call, and the provider list is rebuilt only when
 * the geometry revision or the exclusion flag changes. When nothing is published, the method
 * returns null.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.brivenia.soundphysics.doppler.DopplerKinematicState;
import com.brivenia.soundphysics.integration.sable.SableWindrushClient;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

final class CreateContraptionWindrush {
    static Prepared publish(ClientLevel level,
                            AbstractContraptionEntity entity,
                            CreateContraptionAcousticSpace space,
                            CreateContraptionPose previous,
                            long previousTick,
                            Prepared prepared) {
        // Publishing happens only if the entity implements KinematicContraption and the player's
        // eye lies inside the contraption's world bounds grown by 112 on every side.
        if (!SableWindrushClient.enabled() || !(((Object) entity) instanceof KinematicContraption)
                || Minecraft.getInstance().player == null
                || !space.worldBounds().inflate(112.0).contains(Minecraft.getInstance().player.getEyePosition())) {
            return null;
        }
        boolean excluded = propellerBearing(((Object) entity).getClass());
        String host = space.acousticId();
        long tick = level.getGameTime();
        // Rebuild the provider list only when the geometry revision or exclusion state changed.
        if (prepared == null || prepared.revision() != space.geometry().revision()
                || prepared.excluded() != excluded) {
            List<BlockSubLevelLiftProvider.LiftProviderContext> providers = providerContexts(space.geometry());
            prepared = new Prepared(space.geometry().revision(), excluded, providers);
        }
        // The lambda captures this effectively final copy because prepared is reassigned above.
        Prepared frozen = prepared;
        // The motion callback uses the previous pose only when it was recorded exactly one tick
        // earlier. With previousTick 99 at tick 100, motion comes from the same local point's
        // current and previous world positions. A previousTick of 98, or a null pose, yields an
        // unreliable state instead.
        SableWindrushClient.publishContraption(
                level,
                host,
                frozen.revision(),
                frozen::providers,
                local -> previous != null && tick - previousTick == 1L
                        ? SableWindrushClient.contraptionMotion(
                        space.toWorld(local),
                        previous.toWorldPosition(local),
                        host,
                        tick)
                        : DopplerKinematicState.unreliable(space.toWorld(local), host, tick),
                excluded);
        return prepared;
    }

    /**
     * Keeps only the block states that the wind client accepts as lift providers, in the iteration
     * order of the geometry map.
     */
    static List<BlockSubLevelLiftProvider.LiftProviderContext> providerContexts(CreateContraptionGeometry geometry) {
        return geometry.states().entrySet().stream()
                .filter(entry -> SableWindrushClient.liftProvider(entry.getValue()))
                .map(entry -> SableWindrushClient.provider(entry.getKey(), entry.getValue()))
                .toList();
    }

    record Prepared(long revision,
                    boolean excluded,
                    List<BlockSubLevelLiftProvider.LiftProviderContext> providers) {
    }

    // Matched by class name so the optional Aeronautics mod is not a compile-time dependency.
    static boolean propellerBearing(Class<?> type) {
        // Walking the superclass chain means subclasses of the named entity are excluded too.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (current.getName().equals(
                    "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption."
                            + "PropellerBearingContraptionEntity")) {
                return true;
            }
        }
        return false;
    }
}
