/*
 * Lets a propeller sound offer optional physical metadata: a rotation axis, radius, sail count,
 * angular speed in degrees per tick and an owner token. valid() decides whether that metadata is
 * usable.
 */
package com.brivenia.soundphysics.propeller;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Optional physical metadata that a propeller sound may expose.
 */
public interface PhysicalPropellerEmitterSound {
    @Nullable
    Metadata spra$physicalPropellerMetadata();

    record Metadata(Vec3 localAxis,
                    double radius,
                    int sailCount,
                    double angularSpeedDegreesPerTick,
                    long physicalOwnerToken) {
        /**
         * Requires a finite axis with squared length above 1e-8, a finite positive radius, a
         * non-negative sail count, a finite angular speed of any sign and a positive owner token.
         */
        public boolean valid() {
            return localAxis != null
                    && Double.isFinite(localAxis.x) && Double.isFinite(localAxis.y) && Double.isFinite(localAxis.z)
                    && Double.isFinite(localAxis.lengthSqr())
                    && localAxis.lengthSqr() > 1.0E-8D
                    && Double.isFinite(radius) && radius > 0.0D
                    && sailCount >= 0
                    && Double.isFinite(angularSpeedDegreesPerTick)
                    && physicalOwnerToken > 0L;
        }
    }
}
