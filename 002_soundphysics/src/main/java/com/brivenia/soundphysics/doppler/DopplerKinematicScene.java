/*
 * Supplies the listener's and each source's kinematic state for a target position and a frame time
 * in nanoseconds.
 */
package com.brivenia.soundphysics.doppler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public interface DopplerKinematicScene {
    DopplerKinematicState listener(Vec3 target, long frameNanos);

    DopplerKinematicState source(
            int sourceId,
            Vec3 target,
            ResourceLocation soundId,
            SoundSource category,
            long frameNanos);
}
