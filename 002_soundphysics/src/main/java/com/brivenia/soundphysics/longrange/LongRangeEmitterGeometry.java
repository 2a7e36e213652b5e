package com.brivenia.soundphysics.longrange;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * Shape of a long-range emitter: a point, a sphere (thrusters), a capsule (train bodies) or a
 * disc (propellers). The emitter is heard from the point of its shape nearest the listener.
 */
public sealed interface LongRangeEmitterGeometry {
    /**
     * Finite means every coordinate is finite and any radius is finite and non-negative; a disc
     * also needs a non-zero axis.
     */
    boolean finite();

    Vec3 closestPoint(Vec3 listener);

    record Point(Vec3 position) implements LongRangeEmitterGeometry {
        public Point {
            Objects.requireNonNull(position, "position");
        }

        @Override
        public boolean finite() {
            return AcousticCapsule.finite(position);
        }

        @Override
        public Vec3 closestPoint(Vec3 listener) {
            return position;
        }
    }

    record Sphere(Vec3 center, double radius) implements LongRangeEmitterGeometry {
        public Sphere {
            Objects.requireNonNull(center, "center");
        }

        @Override
        public boolean finite() {
            return AcousticCapsule.finite(center) && Double.isFinite(radius) && radius >= 0.0;
        }

        /** The surface point toward the listener; a listener inside the sphere hears itself. */
        @Override
        public Vec3 closestPoint(Vec3 listener) {
            Vec3 offset = listener.subtract(center);
            double distance = offset.length();
            // A listener 10 from the centre of a radius-4 sphere gets the point 4 along the same
            // direction. Distance 0 with radius 0 answers the listener, so 0/0 never happens.
            return distance <= radius ? listener : center.add(offset.scale(radius / distance));
        }
    }

    record Capsule(AcousticCapsule capsule) implements LongRangeEmitterGeometry {
        public Capsule {
            Objects.requireNonNull(capsule, "capsule");
        }

        @Override
        public boolean finite() {
            return capsule.isFinite();
        }

        @Override
        public Vec3 closestPoint(Vec3 listener) {
            return capsule.closestPoint(listener);
        }
    }

    /**
     * A flat disc of the given radius around center, facing along axis (propeller planes).
     */
    record Disc(Vec3 center, Vec3 axis, double radius) implements LongRangeEmitterGeometry {
        public Disc {
            Objects.requireNonNull(center, "center");
            Objects.requireNonNull(axis, "axis");
        }

        @Override
        public boolean finite() {
            return AcousticCapsule.finite(center) && AcousticCapsule.finite(axis)
                    && axis.lengthSqr() > 1.0e-12 && Double.isFinite(radius) && radius >= 0.0;
        }

        /** The listener projected onto the disc plane, then pulled within the radius. */
        @Override
        public Vec3 closestPoint(Vec3 listener) {
            Vec3 normal = axis.normalize();
            Vec3 offset = listener.subtract(center);
            // Removes the offset's component along the normal, leaving only the part in the disc
            // plane.
            Vec3 inPlane = offset.subtract(normal.scale(offset.dot(normal)));
            double distance = inPlane.length();
            // Centre at the origin, axis y, radius 2, listener (3, 5, 4): the in-plane offset (3,
            // 0, 4) has length 5 and is scaled to (1.2, 0, 1.6).
            return distance <= radius ? center.add(inPlane) : center.add(inPlane.scale(radius / distance));
        }
    }
}
