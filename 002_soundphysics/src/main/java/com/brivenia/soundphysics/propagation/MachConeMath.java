/*
 * Computes Mach number, flow regime, Mach-cone angles and radius, and tests of a listener's
 * position against a supersonic source's trailing cone, with no stored state. Each method signals
 * a null, non-finite or out-of-range input by returning NaN or false rather than throwing. The
 * angle functions give values only for Mach numbers strictly above 1. The cone tests measure the
 * listener's direction against the axis pointing opposite the source velocity.
 */
package com.brivenia.soundphysics.propagation;

import net.minecraft.world.phys.Vec3;

/**
 * Stateless Mach-cone primitives.
 */
public final class MachConeMath {
    /**
     * Tolerance for coincident points and for boundary comparisons of axial distance and cosine.
     */
    private static final double ANGLE_EPSILON = 1.0e-12;

    private MachConeMath() {
    }

    public enum Regime {
        INVALID,
        SUBSONIC,
        SONIC,
        SUPERSONIC
    }

    /** Returns {@code |velocity| / speedOfSound}, or NaN for invalid input. */
    public static double machNumber(Vec3 velocity, double speedOfSound) {
        if (!finite(velocity) || !Double.isFinite(speedOfSound) || speedOfSound <= 0.0) {
            return Double.NaN;
        }

        double mach = norm(velocity) / speedOfSound;
        // A huge speed over a tiny speed of sound can overflow to infinity; that case becomes NaN.
        return Double.isFinite(mach) ? mach : Double.NaN;
    }

    public static double machNumber(double speed, double speedOfSound) {
        if (!Double.isFinite(speed)
                || speed < 0.0
                || !Double.isFinite(speedOfSound)
                || speedOfSound <= 0.0) {
            return Double.NaN;
        }
        double mach = speed / speedOfSound;
        return Double.isFinite(mach) ? mach : Double.NaN;
    }

    public static Regime classify(Vec3 velocity, double speedOfSound) {
        return classify(machNumber(velocity, speedOfSound));
    }

    public static Regime classify(double machNumber) {
        if (!Double.isFinite(machNumber) || machNumber < 0.0) {
            return Regime.INVALID;
        }
        if (machNumber < 1.0) {
            return Regime.SUBSONIC;
        }
        // Only exactly 1.0 is sonic; any value above it, however small the excess, is supersonic.
        if (machNumber == 1.0) {
            return Regime.SONIC;
        }
        return Regime.SUPERSONIC;
    }

    public static boolean isSupersonic(Vec3 velocity, double speedOfSound) {
        return classify(velocity, speedOfSound) == Regime.SUPERSONIC;
    }

    public static boolean isSupersonic(double machNumber) {
        return Double.isFinite(machNumber) && machNumber > 1.0;
    }

    /** {@code sin(theta)=c/|velocity|}; valid only in the supersonic branch. */
    public static double sinHalfAngle(double machNumber) {
        // Example: Mach 2 gives a sine of 0.5.
        return isSupersonic(machNumber) ? 1.0 / machNumber : Double.NaN;
    }

    /** Regular supersonic half-angle in radians, bounded to [0, PI / 2). */
    public static double halfAngleRadians(double machNumber) {
        double sine = sinHalfAngle(machNumber);
        // Because the sine lies in (0, 1) for Mach above 1, asin stays below PI / 2; Mach 2 gives
        // about 0.5236 rad, which is 30 degrees.
        return Double.isFinite(sine) ? Math.asin(sine) : Double.NaN;
    }

    /** Alias for the half-angle returned by {@link #halfAngleRadians}. */
    public static double machAngleRadians(double machNumber) {
        return halfAngleRadians(machNumber);
    }

    public static double halfAngleDegrees(double machNumber) {
        double radians = halfAngleRadians(machNumber);
        return Double.isFinite(radians) ? Math.toDegrees(radians) : Double.NaN;
    }

    public static double cosHalfAngle(double machNumber) {
        double angle = halfAngleRadians(machNumber);
        return Double.isFinite(angle) ? Math.cos(angle) : Double.NaN;
    }

    /** Radius of the cross-section at a downstream axial distance. */
    public static double coneRadius(double downstreamAxialDistance, double machNumber) {
        if (!Double.isFinite(downstreamAxialDistance)
                || downstreamAxialDistance < 0.0
                || !isSupersonic(machNumber)) {
            return Double.NaN;
        }

        double angle = halfAngleRadians(machNumber);
        // Example: 10 downstream at Mach 2 gives 10 * tan(30°) ≈ 5.77.
        double radius = downstreamAxialDistance * Math.tan(angle);
        return Double.isFinite(radius) ? radius : Double.NaN;
    }

    /** Positive when the listener is downstream of the source. */
    public static double downstreamAxialDistance(
            Vec3 sourcePosition, Vec3 sourceVelocity, Vec3 listenerPosition) {
        if (!finite(sourcePosition) || !finite(sourceVelocity) || !finite(listenerPosition)) {
            return Double.NaN;
        }

        double speed = norm(sourceVelocity);
        if (speed <= 0.0) {
            return Double.NaN;
        }

        Vec3 sourceToListener = listenerPosition.subtract(sourcePosition);
        // Projects the source-to-listener vector onto the unit vector opposite the velocity. A
        // source moving along +x with the listener 10 behind gives 10, and a listener ahead gives
        // a negative value.
        return dot(sourceToListener, sourceVelocity.scale(-1.0 / speed));
    }

    public static boolean insideTrailingCone(
            Vec3 sourcePosition, Vec3 sourceVelocity, Vec3 listenerPosition, double speedOfSound) {
        if (!isSupersonic(sourceVelocity, speedOfSound)
                || !finite(sourcePosition)
                || !finite(listenerPosition)) {
            return false;
        }

        double speed = norm(sourceVelocity);
        Vec3 sourceToListener = listenerPosition.subtract(sourcePosition);
        double distance = norm(sourceToListener);
        // A listener at the source counts as inside.
        if (!Double.isFinite(distance) || distance <= ANGLE_EPSILON) {
            return true;
        }

        double axial = dot(sourceToListener, sourceVelocity.scale(-1.0 / speed));
        // A listener ahead of the source, beyond the small tolerance, is never inside.
        if (!Double.isFinite(axial) || axial < -ANGLE_EPSILON) {
            return false;
        }

        double sinHalf = sinHalfAngle(speed / speedOfSound);
        double cosAngle = dot(sourceToListener, sourceVelocity.scale(-1.0 / speed)) / distance;
        // The square root is the cosine of the half-angle; the listener is inside when its angle
        // from the rear axis is no larger. At Mach 2 the threshold cosine is about 0.866.
        return cosAngle + ANGLE_EPSILON >= Math.sqrt(Math.max(0.0, 1.0 - sinHalf * sinHalf));
    }

    public static boolean onTrailingCone(
            Vec3 sourcePosition,
            Vec3 sourceVelocity,
            Vec3 listenerPosition,
            double speedOfSound,
            double angularToleranceRadians) {
        if (!Double.isFinite(angularToleranceRadians) || angularToleranceRadians < 0.0
                || !isSupersonic(sourceVelocity, speedOfSound)
                || !finite(sourcePosition)
                || !finite(listenerPosition)) {
            return false;
        }

        double speed = norm(sourceVelocity);
        Vec3 sourceToListener = listenerPosition.subtract(sourcePosition);
        double distance = norm(sourceToListener);
        // A listener at the source counts as on the cone.
        if (distance <= ANGLE_EPSILON) {
            return true;
        }

        double cosAngle = dot(sourceToListener, sourceVelocity.scale(-1.0 / speed)) / distance;
        // Vector roundoff can produce ratios infinitesimally outside [-1, 1].
        cosAngle = Math.max(-1.0, Math.min(1.0, cosAngle));

        double actualAngle = Math.acos(cosAngle);
        double expectedAngle = halfAngleRadians(speed / speedOfSound);
        // Compares angles rather than cosines, so the tolerance is measured in radians.
        return Math.abs(actualAngle - expectedAngle) <= angularToleranceRadians;
    }

    private static double norm(Vec3 vector) {
        if (!finite(vector)) {
            return Double.NaN;
        }
        // Nested hypot avoids overflow and underflow in the squared components.
        return Math.hypot(vector.x, Math.hypot(vector.y, vector.z));
    }

    private static double dot(Vec3 a, Vec3 b) {
        // Does no finiteness check; every caller validates its vectors first.
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    private static boolean finite(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }
}
