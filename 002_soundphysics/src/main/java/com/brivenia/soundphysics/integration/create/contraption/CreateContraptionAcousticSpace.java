/*
 * Exposes one contraption's copied block geometry as an AcousticSpace in its own local
 * coordinates, with a pose that maps between local and root-world positions. The acoustic id joins
 * the host's id and the entity UUID. World bounds are computed once at construction from the
 * geometry's ownership bounds under the pose. Ownership queries first test containment, then
 * return an occupied candidate for solid cells or an air candidate only where the interior
 * ownership allows it.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.brivenia.soundphysics.acoustic.AcousticSpace;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Acoustic space for one loaded contraption, placed in root-world coordinates by its pose. */
final class CreateContraptionAcousticSpace implements AcousticSpace {
    private final String acousticId;
    private final UUID entityId;
    private final String entityType;
    private final CreateContraptionGeometry geometry;
    private final CreateContraptionPose pose;
    private final CreateContraptionAcousticHost host;
    private final AABB worldBounds;

    CreateContraptionAcousticSpace(
            UUID entityId,
            String entityType,
            CreateContraptionGeometry geometry,
            CreateContraptionPose pose,
            CreateContraptionAcousticHost host) {
        this.entityId = entityId;
        this.entityType = entityType == null ? "unknown" : entityType;
        this.geometry = geometry;
        this.pose = pose;
        this.host = host;
        // For a host id h and entity u, this gives "create:h:u"; snapshots sort and index spaces
        // by this string.
        this.acousticId = "create:" + host.acousticId() + ":" + entityId;
        // Computed once, so the space reflects only the pose it was built with.
        this.worldBounds = pose.transformBounds(geometry.ownershipBounds());
    }

    @Override public String acousticId() { return acousticId; }

    /**
     * No block entities are exposed for any position.
     */
    @Override public @Nullable BlockEntity getBlockEntity(@Nonnull BlockPos pos) { return null; }

    @Override
    public BlockState getBlockState(@Nonnull BlockPos pos) {
        BlockState state = geometry.stateAt(pos);
        // Cells the geometry does not hold read as air.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(@Nonnull BlockPos pos) {
        // Fluids come from the resolved block state, so missing cells yield air's fluid state.
        return getBlockState(pos).getFluidState();
    }

    @Override public int getHeight() { return geometry.height(); }

    @Override public int getMinBuildHeight() { return geometry.minBuildHeight(); }

    Vec3 toWorld(Vec3 local) { return pose.toWorldPosition(local); }

    Vec3 toLocal(Vec3 world) { return pose.toLocalPosition(world); }

    Vec3 directionToWorld(Vec3 local) { return pose.toWorldDirection(local); }

    Vec3 directionToLocal(Vec3 world) { return pose.toLocalDirection(world); }

    Vec3 normalToWorld(Vec3 localNormal) { return pose.normalToWorld(localNormal); }

    boolean containsWorldPosition(Vec3 worldPosition) {
        // Coarse world-bounds test first, then the exact test in local coordinates.
        return worldBounds.contains(worldPosition)
                && containsLocalPosition(toLocal(worldPosition));
    }

    boolean containsLocalPosition(Vec3 localPosition) {
        return geometry.ownershipBounds().contains(localPosition);
    }

    boolean occupiedAtWorld(Vec3 worldPosition) {
        if (!containsWorldPosition(worldPosition)) return false;
        // BlockPos.containing floors each coordinate; a local point (2.7, -0.2, 1.0) falls in cell
        // (2, -1, 1).
        return geometry.occupied(BlockPos.containing(toLocal(worldPosition)));
    }

    @Nullable OwnershipCandidate ownershipAtWorld(Vec3 worldPosition) {
        if (!containsWorldPosition(worldPosition)) return null;
        BlockPos localCell = BlockPos.containing(toLocal(worldPosition));
        if (geometry.occupied(localCell)) {
            // Solid cells carry directional evidence 6.
            return new OwnershipCandidate(this, localCell, true, 6);
        }
        CreateInteriorOwnership ownership = geometry.interiorOwnership(localCell);
        // Air that interior ownership does not authorize returns null, leaving the point to other
        // spaces or to none.
        return ownership.authorizedAir()
                ? new OwnershipCandidate(this, localCell, false, ownership.directionalEvidence())
                : null;
    }

    record OwnershipCandidate(
            CreateContraptionAcousticSpace space,
            BlockPos localCell,
            boolean occupied,
            int directionalEvidence) {}

    boolean intersectsWorldBounds(AABB bounds) { return worldBounds.intersects(bounds); }

    UUID entityId() { return entityId; }

    String entityType() { return entityType; }

    CreateContraptionGeometry geometry() { return geometry; }

    CreateContraptionPose pose() { return pose; }

    CreateContraptionAcousticHost host() { return host; }

    AABB worldBounds() { return worldBounds; }
}
