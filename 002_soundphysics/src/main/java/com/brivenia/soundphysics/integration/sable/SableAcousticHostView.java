/*
 * Captures how a sub-level's local coordinates map into the root world, assuming the space's
 * toWorld is affine. The world images of the local origin and of the three unit points fix three
 * basis vectors. Their inverse matrix, computed once in create, lets toRootPosition and
 * toLocalPosition convert positions in both directions. The view also keeps the local and world
 * bounds and the live space. Ownership queries first check finiteness and bounds, then ask the
 * space. create returns null when any mapped point, the determinant or the inverse is non-finite,
 * or when the determinant is too close to zero.
 */
package com.brivenia.soundphysics.integration.sable;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SableAcousticHostView {

        /**
         * Determinants whose absolute value is at or below this are treated as a singular mapping,
         * and no view is created.
         */
        private static final double MIN_ABSOLUTE_DETERMINANT = 1.0E-9D;

    private final Object rootLevelIdentity;
    private final UUID subLevelId;
    private final String acousticId;
    /**
     * World images of local (0,0,0), (1,0,0), (0,1,0) and (0,0,1).
     */
    private final Vec3 originWorld;
    private final Vec3 unitXWorld;
    private final Vec3 unitYWorld;
    private final Vec3 unitZWorld;
    /**
     * Columns of the local-to-world linear part, recomputed in the constructor from the unit
     * points minus the origin.
     */
    private final Vec3 basisX;
    private final Vec3 basisY;
    private final Vec3 basisZ;
    /**
     * Rows of the inverse of the matrix whose columns are basisX, basisY and basisZ.
     */
    private final Vec3 inverseRowX;
    private final Vec3 inverseRowY;
    private final Vec3 inverseRowZ;
    private final AABB localPublicationBounds;
    private final AABB worldPublicationBounds;
    private final long poseSignature;
    private final long membershipSignature;
    /**
     * The live space, kept so ownership questions are answered by the space at query time rather
     * than from captured data.
     */
    private final SableAcousticSpace ownership;

        private SableAcousticHostView(Object rootLevelIdentity,
            UUID subLevelId,
            String acousticId,
            Vec3 originWorld,
            Vec3 unitXWorld,
            Vec3 unitYWorld,
            Vec3 unitZWorld,
            Vec3 inverseRowX,
            Vec3 inverseRowY,
            Vec3 inverseRowZ,
            AABB localPublicationBounds,
            AABB worldPublicationBounds,
            long poseSignature,
            long membershipSignature,
            SableAcousticSpace ownership) {
        this.rootLevelIdentity = rootLevelIdentity;
        this.subLevelId = subLevelId;
        this.acousticId = acousticId;
        this.originWorld = originWorld;
        this.unitXWorld = unitXWorld;
        this.unitYWorld = unitYWorld;
        this.unitZWorld = unitZWorld;
        this.basisX = unitXWorld.subtract(originWorld);
        this.basisY = unitYWorld.subtract(originWorld);
        this.basisZ = unitZWorld.subtract(originWorld);
        this.inverseRowX = inverseRowX;
        this.inverseRowY = inverseRowY;
        this.inverseRowZ = inverseRowZ;
        this.localPublicationBounds = localPublicationBounds;
        this.worldPublicationBounds = worldPublicationBounds;
        this.poseSignature = poseSignature;
        this.membershipSignature = membershipSignature;
        this.ownership = ownership;
    }

        @Nullable
    static SableAcousticHostView create(Object rootLevelIdentity,
            UUID subLevelId,
            SableAcousticSpace space,
            long poseSignature,
            long membershipSignature) {
        if (rootLevelIdentity == null || subLevelId == null || space == null) {
            return null;
        }
        Vec3 origin = space.toWorld(Vec3.ZERO);
        Vec3 x = space.toWorld(new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 y = space.toWorld(new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 z = space.toWorld(new Vec3(0.0D, 0.0D, 1.0D));
        if (!finite(origin) || !finite(x) || !finite(y) || !finite(z)) {
            return null;
        }

        Vec3 basisX = x.subtract(origin);
        Vec3 basisY = y.subtract(origin);
        Vec3 basisZ = z.subtract(origin);
        Vec3 yz = basisY.cross(basisZ);
        // Scalar triple product basisX·(basisY×basisZ). For a uniform scale of 2, the bases are
        // (2,0,0), (0,2,0) and (0,0,2), giving yz = (4,0,0) and a determinant of 8.
        double determinant = basisX.dot(yz);
        if (!Double.isFinite(determinant) || Math.abs(determinant) <= MIN_ABSOLUTE_DETERMINANT) {
            return null;
        }

        // Cross-product form of the 3x3 inverse, with rows (Y×Z)/det, (Z×X)/det and (X×Y)/det. For
        // the scale-2 example, the first row is (4,0,0)/8 = (0.5,0,0).
        Vec3 inverseX = yz.scale(1.0D / determinant);
        Vec3 inverseY = basisZ.cross(basisX).scale(1.0D / determinant);
        Vec3 inverseZ = basisX.cross(basisY).scale(1.0D / determinant);
        if (!finite(inverseX) || !finite(inverseY) || !finite(inverseZ)) {
            return null;
        }
        return new SableAcousticHostView(
                rootLevelIdentity,
                subLevelId,
                space.acousticId(),
                origin,
                x,
                y,
                z,
                inverseX,
                inverseY,
                inverseZ,
                toAabb(space.localBounds()),
                toAabb(space.worldBounds()),
                poseSignature,
                membershipSignature,
                space);
    }

    public Object rootLevelIdentity() {
        return rootLevelIdentity;
    }

    public UUID subLevelId() {
        return subLevelId;
    }

    public String acousticId() {
        return acousticId;
    }

    public Vec3 originWorld() {
        return originWorld;
    }

    public Vec3 unitXWorld() {
        return unitXWorld;
    }

    public Vec3 unitYWorld() {
        return unitYWorld;
    }

    public Vec3 unitZWorld() {
        return unitZWorld;
    }

    public AABB localPublicationBounds() {
        return localPublicationBounds;
    }

    public AABB worldPublicationBounds() {
        return worldPublicationBounds;
    }

    public long poseSignature() {
        return poseSignature;
    }

    public long membershipSignature() {
        return membershipSignature;
    }

    /**
     * origin + x·basisX + y·basisY + z·basisZ. With origin (10,0,0) and identity bases, local
     * (1,2,3) maps to (11,2,3).
     */
    public Vec3 toRootPosition(Vec3 localPosition) {
        return originWorld
                .add(basisX.scale(localPosition.x))
                .add(basisY.scale(localPosition.y))
                .add(basisZ.scale(localPosition.z));
    }

    public Vec3 toLocalPosition(Vec3 rootPosition) {
        // Subtracts the origin, then multiplies by the inverse rows. In the example above,
        // (11,2,3) becomes (1,0+2,3) = (1,2,3).
        Vec3 translated = rootPosition.subtract(originWorld);
        return new Vec3(
                inverseRowX.dot(translated),
                inverseRowY.dot(translated),
                inverseRowZ.dot(translated));
    }

    public boolean ownsWorldPosition(Vec3 rootPosition) {
        // Rejects non-finite or out-of-bounds points before calling into the space. AABB.contains
        // includes the minimum and excludes the maximum on each axis.
        if (!finite(rootPosition) || !worldPublicationBounds.contains(rootPosition)) {
            return false;
        }
        try {
            return ownership.containsWorldPosition(rootPosition);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean ownsLocalPosition(Vec3 localPosition) {
        if (!finite(localPosition) || !localPublicationBounds.contains(localPosition)) {
            return false;
        }
        try {
            // BlockPos.containing floors each coordinate, so (1.7, -0.2, 3.0) tests block (1, -1,
            // 3).
            return ownership.isLocalBlockAuthoritative(BlockPos.containing(localPosition));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static AABB toAabb(SableAcousticBounds bounds) {
        return new AABB(
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX(),
                bounds.maxY(),
                bounds.maxZ());
    }

    /**
     * A null vector counts as non-finite.
     */
    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
