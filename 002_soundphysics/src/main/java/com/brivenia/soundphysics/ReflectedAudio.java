package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Where a sound seems to come from. Every point that shares its air with both the sound's paths
 * and the listener pulls the apparent direction towards itself, weighted by the inverse square of
 * the path length through it; the open direct path pulls by how little it is occluded.
 */
final class ReflectedAudio {
    private final Vec3 listener;
    private final double directOcclusion;
    private Vec3 pull = Vec3.ZERO;
    private double weight;
    private int sharedAirspaces;
    private boolean directAirspace;

    ReflectedAudio(Vec3 listener, double directOcclusion) {
        this.listener = listener;
        this.directOcclusion = directOcclusion;
    }

    void addDirectAirspace(Vec3 sound) {
        directAirspace = true;
        // Strength is one minus occlusion, floored at zero: occlusion 0.25 pulls with 0.75;
        // occlusion 1 or more adds nothing.
        add(sound, sound.distanceTo(listener), Math.max(0.0, 1.0 - directOcclusion));
    }

    void addSharedAirspace(Vec3 point, double totalRayDistance) {
        sharedAirspaces++;
        add(point, totalRayDistance, 1.0);
    }

    private void add(Vec3 point, double pathLength, double strength) {
        Vec3 toward = point.subtract(listener);
        // A point at the listener has no direction, and a zero, negative or NaN path length is
        // ignored.
        if (toward.lengthSqr() < 1.0E-8 || !(pathLength > 0.0)) return;
        // Paths under one block count as one, so no point weighs more than its strength; a path of
        // 4 weighs 1/16.
        double w = strength / Math.max(1.0, pathLength * pathLength);
        pull = pull.add(toward.normalize().scale(w));
        weight += w;
    }

    int sharedAirspaces() {
        return sharedAirspaces;
    }

    /**
     * The position the sound is presented at: at its own distance from the listener, in the
     * direction of the weighted pull. Null when direction evaluation is off, when nothing pulled,
     * when the sound is beyond the processing distance, or when the direct path is open and
     * non-occluded sounds are not redirected.
     */
    @Nullable
    Vec3 presentedPosition(Vec3 sound, SoundPhysicsConfig config) {
        if (!config.soundDirectionEvaluation.get() || weight <= 0.0) return null;
        if (directAirspace && directOcclusion <= 0.0 && !config.redirectNonOccludedSounds.get()) return null;
        double distance = sound.distanceTo(listener);
        // The limit is the processing distance divided by the attenuation factor, e.g. 256 / 2 =
        // 128 blocks.
        if (distance > config.maxSoundProcessingDistance.get() / config.attenuationFactor.get()) return null;
        Vec3 direction = pull.scale(1.0 / weight);
        // Pulls from opposite sides can cancel out, leaving no direction.
        if (direction.lengthSqr() < 1.0E-8) return null;
        return listener.add(direction.normalize().scale(distance));
    }
}
