package com.brivenia.soundphysics.longrange;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * A line segment from start to end that stands for an elongated emitter, such as a train body.
 * A capsule with equal ends is a point.
 */
public record AcousticCapsule(Vec3 start, Vec3 end) {
    public AcousticCapsule {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
    }

    /**
     * Null-tolerant: a null vector, or one with a NaN or infinite component, is not finite.
     */
    public static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    public boolean isFinite() {
        return finite(start) && finite(end);
    }

    public Vec3 midpoint() {
        return start.lerp(end, 0.5);
    }

    public double length() {
        return start.distanceTo(end);
    }

    /**
     * The point of the segment nearest the given point; a zero-length capsule answers its start.
     */
    public Vec3 closestPoint(Vec3 point) {
        Vec3 axis = end.subtract(start);
        double lengthSqr = axis.lengthSqr();
        // Below a squared length of 1e-12 (ends within 1e-6 of each other) the projection would
        // divide by almost zero, so the start stands for the whole segment.
        if (lengthSqr <= 1.0e-12) {
            return start;
        }
        // t is the projection clamped to 0..1. From (0,0,0) to (10,0,0), point (15,3,0) gives t
        // 1.5, clamped to 1, so the answer is the end.
        double t = Math.max(0.0, Math.min(1.0, point.subtract(start).dot(axis) / lengthSqr));
        return start.add(axis.scale(t));
    }

    public double distanceTo(Vec3 point) {
        return closestPoint(point).distanceTo(point);
    }

    /** Blends both ends: 0 gives this capsule, 1 gives the other. */
    public AcousticCapsule lerp(AcousticCapsule other, double fraction) {
        return new AcousticCapsule(start.lerp(other.start, fraction), end.lerp(other.end, fraction));
    }

    public AcousticCapsule translate(Vec3 delta) {
        return new AcousticCapsule(start.add(delta), end.add(delta));
    }
}
