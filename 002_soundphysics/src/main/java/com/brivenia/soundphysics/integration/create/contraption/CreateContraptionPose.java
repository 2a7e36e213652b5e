/*
 * Maps positions, directions, normals and boxes between a contraption's local frame and world
 * space, using an affine pose built from four sampled world points. fromSamples turns the samples
 * into three basis columns and precomputes the inverse, returning null for non-finite or
 * near-singular input, so every instance can map both ways. Positions add or remove the origin,
 * while directions use the basis or its inverse. The signature hashes the origin and basis so
 * callers can compare poses cheaply.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CreateContraptionPose {

    /**
     * Basis vectors of length 0.0005 along the three axes give a determinant of 1.25e-10, which
     * this threshold rejects as too close to singular.
     */
    static final double MIN_ABSOLUTE_DETERMINANT = 1.0e-9;
    private static final double NORMAL_EPSILON_SQR = 1.0e-18;

    /**
     * Built through fromSamples so it passes the same checks as sampled poses, and require throws
     * during class initialization if it did not; its inverse rows equal its basis because the
     * determinant is 1.
     */
    private static final CreateContraptionPose IDENTITY = require(
            Vec3.ZERO,
            new Vec3(1.0, 0.0, 0.0),
            new Vec3(0.0, 1.0, 0.0),
            new Vec3(0.0, 0.0, 1.0));

    private final Vec3 origin;
    private final Vec3 basisX;
    private final Vec3 basisY;
    private final Vec3 basisZ;
    private final Vec3 inverseRowX;
    private final Vec3 inverseRowY;
    private final Vec3 inverseRowZ;
    private final double determinant;
    /**
     * Covers the origin and basis only; the inverse rows and determinant follow from the basis.
     */
    private final long signature;

    private CreateContraptionPose(Vec3 origin,
                                 Vec3 basisX,
                                 Vec3 basisY,
                                 Vec3 basisZ,
                                 Vec3 inverseRowX,
                                 Vec3 inverseRowY,
                                 Vec3 inverseRowZ,
                                 double determinant) {
        this.origin = origin;
        this.basisX = basisX;
        this.basisY = basisY;
        this.basisZ = basisZ;
        this.inverseRowX = inverseRowX;
        this.inverseRowY = inverseRowY;
        this.inverseRowZ = inverseRowZ;
        this.determinant = determinant;
        long hash = 0xcbf29ce484222325L;
        hash = CreateAcousticHash.mix(hash, origin);
        hash = CreateAcousticHash.mix(hash, basisX);
        hash = CreateAcousticHash.mix(hash, basisY);
        this.signature = CreateAcousticHash.mix(hash, basisZ);
    }

    static CreateContraptionPose identity() {
        return IDENTITY;
    }

    @Nullable
    static CreateContraptionPose fromSamples(Vec3 origin, Vec3 unitX, Vec3 unitY, Vec3 unitZ) {
        if (!finite(origin) || !finite(unitX) || !finite(unitY) || !finite(unitZ)) {
            return null;
        }
        // Subtracting the origin turns each sample into a basis column; e.g. origin (10,0,0) and
        // unitX sample (12,0,0) give basisX (2,0,0), a stretch of 2 along X.
        Vec3 basisX = unitX.subtract(origin);
        Vec3 basisY = unitY.subtract(origin);
        Vec3 basisZ = unitZ.subtract(origin);
        if (!finite(basisX) || !finite(basisY) || !finite(basisZ)) {
            return null;
        }
        Vec3 yz = basisY.cross(basisZ);
        // The scalar triple product is the determinant of the matrix whose columns are the basis;
        // a mirrored frame makes it negative, which is allowed, because only its magnitude is
        // tested.
        double determinant = basisX.dot(yz);
        if (!Double.isFinite(determinant) || Math.abs(determinant) <= MIN_ABSOLUTE_DETERMINANT) {
            return null;
        }
        // Rows of the inverse 3x3 basis matrix via cross products divided by the determinant.
        Vec3 inverseRowX = yz.scale(1.0 / determinant);
        // Each row is the cross product of the other two basis vectors, so row i dotted with basis
        // j is 1 when i equals j and 0 otherwise; in the example above, inverseRowX is (0.5,0,0)
        // and maps world (2,0,0) back to local (1,0,0).
        Vec3 inverseRowY = basisZ.cross(basisX).scale(1.0 / determinant);
        Vec3 inverseRowZ = basisX.cross(basisY).scale(1.0 / determinant);
        if (!finite(inverseRowX) || !finite(inverseRowY) || !finite(inverseRowZ)) {
            return null;
        }
        return new CreateContraptionPose(
                origin,
                basisX,
                basisY,
                basisZ,
                inverseRowX,
                inverseRowY,
                inverseRowZ,
                determinant);
    }

    private static CreateContraptionPose require(Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
        CreateContraptionPose pose = fromSamples(origin, x, y, z);
        if (pose == null) {
            throw new IllegalStateException("Identity affine transform is invalid");
        }
        return pose;
    }

    /**
     * Position mapping is the direction mapping plus the origin; toLocalPosition removes the
     * origin first, so the two invert each other up to rounding.
     */
    Vec3 toWorldPosition(Vec3 local) {
        return origin.add(toWorldDirection(local));
    }

    Vec3 toLocalPosition(Vec3 world) {
        return toLocalDirection(world.subtract(origin));
    }

    Vec3 toWorldDirection(Vec3 local) {
        return basisX.scale(local.x)
                .add(basisY.scale(local.y))
                .add(basisZ.scale(local.z));
    }

    Vec3 toLocalDirection(Vec3 world) {
        return new Vec3(inverseRowX.dot(world), inverseRowY.dot(world), inverseRowZ.dot(world));
    }

    /**
     * Using the inverse rows as columns applies the inverse transpose, which keeps normals
     * perpendicular to surfaces under stretching; with basisX (2,0,0), local normal (1,0,0)
     * becomes (0.5,0,0) and normalizes back to (1,0,0).
     */
    Vec3 normalToWorld(Vec3 localNormal) {
        Vec3 transformed = inverseRowX.scale(localNormal.x)
                .add(inverseRowY.scale(localNormal.y))
                .add(inverseRowZ.scale(localNormal.z));
        if (!finite(transformed) || transformed.lengthSqr() <= NORMAL_EPSILON_SQR) {
            return Vec3.ZERO;
        }
        return transformed.normalize();
    }

    AABB transformBounds(AABB localBounds) {
        Vec3 first = toWorldPosition(new Vec3(localBounds.minX, localBounds.minY, localBounds.minZ));
        double minX = first.x;
        double minY = first.y;
        double minZ = first.z;
        double maxX = first.x;
        double maxY = first.y;
        double maxZ = first.z;
        // Each bit of mask picks max (set) or min (clear) on one axis, with bit 1 for X, bit 2 for
        // Y and bit 4 for Z; mask 0 is the seed corner, and mask 5 gives (maxX, minY, maxZ).
        for (int mask = 1; mask < 8; mask++) {
            Vec3 corner = toWorldPosition(new Vec3(
                    (mask & 1) == 0 ? localBounds.minX : localBounds.maxX,
                    (mask & 2) == 0 ? localBounds.minY : localBounds.maxY,
                    (mask & 4) == 0 ? localBounds.minZ : localBounds.maxZ));
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    Vec3 origin() {
        return origin;
    }

    Vec3 basisX() {
        return basisX;
    }

    Vec3 basisY() {
        return basisY;
    }

    Vec3 basisZ() {
        return basisZ;
    }

    double determinant() {
        return determinant;
    }

    long signature() {
        return signature;
    }

    /**
     * A null vector counts as not finite, so fromSamples rejects missing samples with the same
     * test.
     */
    static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
