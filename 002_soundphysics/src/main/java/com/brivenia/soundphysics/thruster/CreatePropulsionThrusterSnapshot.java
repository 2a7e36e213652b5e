/*
 * Holds one immutable reading of a thruster sound's state: the sound instance, its control inputs,
 * lifecycle flags, thrust figures, volume and amplitude values, range targets, positions, and text
 * reasons that record how values were chosen. A snapshot either stands alone or links back to the
 * ProjectedThrusterPresentation it was built from, and the shorter constructor leaves that link
 * null. Style names the two thruster families and pairs each with a diagnostic label and an
 * acoustic profile id. selfGeometryPosition checks the linked projection, if there is one, to
 * decide whether the local block position may be used.
 */
package com.brivenia.soundphysics.thruster;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Fields that hold no sampled value are filled with markers such as NaN, -1 or null, so readers
 * must check for these before doing arithmetic. The text fields carry fixed reason codes rather
 * than free text.
 */
public record CreatePropulsionThrusterSnapshot(
        SoundInstance effectiveSound,
        Object blockEntity,
        long identityToken,
        ResourceLocation soundId,
        Style style,
        int width,
        int commandedRedstone,
        double commandedDigital,
        String controlMode,
        double power,
        double startupProgress,
        double effectiveThrottle,
        boolean startingUp,
        boolean fadingOut,
        String lifecycleState,
        double envelope,
        double rawThrust,
        double thrustUnitsPerKn,
        double thrustKn,
        double configuredTargetThrustKn,
        double rangeInputThrustKn,
        String rangeInputReason,
        float nativeSoundInstanceVolume,
        float nativeIntrinsicAmplitude,
        float managedIntrinsicAmplitude,
        double targetRange,
        double smoothedRange,
        Vec3 projectedWorldPosition,
        BlockPos localBlockPosition,
        Object acousticSpaceIdentity,
        String controllerResolution,
        String controllerIdentity,
        String rangeUpdateReason,
        String rangeUpdateSuppressedReason,
        @Nullable String originalClassName,
        @Nullable String wrapperClassName,
        String effectiveClassName,
        String compatibilityVersion,
        long gameTick,
        @Nullable ProjectedThrusterPresentation projectedPresentation) {

    /**
     * Builds a snapshot that has no attached projection. Because projection() then returns null,
     * selfGeometryPosition always returns localBlockPosition for such snapshots.
     */
    public CreatePropulsionThrusterSnapshot(
            SoundInstance effectiveSound,
            Object blockEntity,
            long identityToken,
            ResourceLocation soundId,
            Style style,
            int width,
            int commandedRedstone,
            double commandedDigital,
            String controlMode,
            double power,
            double startupProgress,
            double effectiveThrottle,
            boolean startingUp,
            boolean fadingOut,
            String lifecycleState,
            double envelope,
            double rawThrust,
            double thrustUnitsPerKn,
            double thrustKn,
            double configuredTargetThrustKn,
            double rangeInputThrustKn,
            String rangeInputReason,
            float nativeSoundInstanceVolume,
            float nativeIntrinsicAmplitude,
            float managedIntrinsicAmplitude,
            double targetRange,
            double smoothedRange,
            Vec3 projectedWorldPosition,
            BlockPos localBlockPosition,
            Object acousticSpaceIdentity,
            String controllerResolution,
            String controllerIdentity,
            String rangeUpdateReason,
            String rangeUpdateSuppressedReason,
            @Nullable String originalClassName,
            @Nullable String wrapperClassName,
            String effectiveClassName,
            String compatibilityVersion,
            long gameTick
    ) {
        // Passes every argument through unchanged and adds null as the final projectedPresentation
        // component.
        this(effectiveSound, blockEntity, identityToken, soundId, style, width, commandedRedstone, commandedDigital,
                controlMode, power, startupProgress, effectiveThrottle, startingUp,
                fadingOut, lifecycleState, envelope, rawThrust, thrustUnitsPerKn, thrustKn,
                configuredTargetThrustKn, rangeInputThrustKn, rangeInputReason,
                nativeSoundInstanceVolume, nativeIntrinsicAmplitude, managedIntrinsicAmplitude, targetRange, smoothedRange,
                projectedWorldPosition, localBlockPosition, acousticSpaceIdentity, controllerResolution,
                controllerIdentity, rangeUpdateReason, rangeUpdateSuppressedReason,
                originalClassName, wrapperClassName, effectiveClassName, compatibilityVersion, gameTick, null);
    }

    /**
     * acousticProfile is the id that ProjectedThrusterPresentation.metadata hands to
     * LongRangeEmitterProfile. diagnosticName is the shorter label.
     */
    public enum Style {
        COMBUSTION("combustion", "create_propulsion_thruster_combustion_v1"),
        ION("ion", "create_propulsion_thruster_ion_v1");

        private final String diagnosticName;
        private final String acousticProfile;

        Style(String diagnosticName, String acousticProfile) {
            this.diagnosticName = diagnosticName;
            this.acousticProfile = acousticProfile;
        }

        public String diagnosticName() { return diagnosticName; }
        public String acousticProfile() { return acousticProfile; }
    }

    /** Short alias for the native sound instance volume. */
    public float nativeVolume() {
        return nativeSoundInstanceVolume;
    }

    /** Short alias for the managed intrinsic amplitude. */
    public float managedAmplitude() {
        return managedIntrinsicAmplitude;
    }

    /**
     * Returns the local block position, or null when the attached projection reports that its
     * self-geometry is no longer current.
     */
    public BlockPos selfGeometryPosition() {
        ProjectedThrusterPresentation projection = projection();
        // For a snapshot built by ProjectedThrusterPresentation.snapshot with selfGeometryCurrent
        // false, this returns null. That same snapshot records
        // "historical_self_geometry_unavailable" as its suppressed reason.
        return projection == null || projection.selfGeometryCurrent() ? localBlockPosition : null;
    }

    /**
     * Accessor for projectedPresentation under a shorter name. It is null whenever the shorter
     * constructor was used.
     */
    public ProjectedThrusterPresentation projection() {
        return projectedPresentation;
    }
}
