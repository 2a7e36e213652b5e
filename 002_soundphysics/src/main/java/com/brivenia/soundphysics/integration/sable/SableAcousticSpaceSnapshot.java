/*
 * capture scans every position of the plot's inclusive bounding box and keeps only non-air states,
 * keyed by packed position. It folds each of those states into a membership hash. The private
 * constructor stores the current and previous poses, derives local and world bounds and a chunk
 * count, and combines the pose hash with the membership hash into the full signature. Block reads
 * answer air for any key not stored, and conversions between frames always use the current pose.
 */
package com.brivenia.soundphysics.integration.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * An immutable copy of one sub-level taken in one tick: its blocks (plot coordinates), its pose
 * and the pose of the tick before, and the body motion sampled with them. A moved or rebuilt
 * sub-level is a new snapshot.
 */
final class SableAcousticSpaceSnapshot implements SableAcousticSpace {
    private final UUID subLevelId;
    private final String acousticId;
    private final Pose3d pose;
    private final Pose3d previousPose;
    /**
     * Keys are BlockPos.asLong values in plot coordinates. Only non-air states are present.
     */
    private final Map<Long, BlockState> blocks;
    private final SableAcousticBounds localBounds;
    private final SableAcousticBounds worldBounds;
    private final int minBuildHeight;
    private final int height;
    private final int chunks;
    private final long signature;
    private final long membershipSignature;
    private final SableCraftOwnerObserver.Motion motion;

    private SableAcousticSpaceSnapshot(ClientSubLevel body, Map<Long, BlockState> blocks, long membershipSignature,
            SableCraftOwnerObserver.Motion motion) {
        this.subLevelId = body.getUniqueId();
        // Built from the body's UUID, so one sub-level keeps the same id in every tick's snapshot.
        this.acousticId = "sable:" + subLevelId;
        this.pose = new Pose3d(body.logicalPose());
        this.previousPose = new Pose3d(body.lastPose());
        this.blocks = blocks;
        BoundingBox3ic box = body.getPlot().getBoundingBox();
        // Block bounds are inclusive, so the far faces lie one block beyond the max corner.
        this.localBounds = new SableAcousticBounds(box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0);
        // The object under construction is passed here, so pose and localBounds must be assigned
        // above this line.
        this.worldBounds = SableAcousticBounds.world(localBounds, this);
        Level level = body.getLevel();
        this.minBuildHeight = level.getMinBuildHeight();
        this.height = level.getHeight();
        // Counts the chunk columns the box touches. For x from 0 to 31 and z from -1 to 15, this
        // gives (1 - 0 + 1) * (0 - (-1) + 1) = 4, because >> 4 rounds -1 down to -1.
        this.chunks = ((box.maxX() >> 4) - (box.minX() >> 4) + 1) * ((box.maxZ() >> 4) - (box.minZ() >> 4) + 1);
        this.membershipSignature = membershipSignature;
        // A moved body with unchanged blocks keeps its membership signature but changes this one.
        this.signature = poseSignature(pose) * 31L + membershipSignature;
        this.motion = motion;
    }

    /**
     * Copies the non-air blocks of the body's plot. Returns null for a body that cannot be read
     * this tick (removed, not finalized, or failing).
     */
    @Nullable
    static SableAcousticSpaceSnapshot capture(ClientSubLevel body, ClientSubLevelContainer container, long tick) {
        // These checks repeat the caller's, so capture also stands on its own.
        if (body == null || body.isRemoved() || !body.isFinalized()) return null;
        BoundingBox3ic box = body.getPlot().getBoundingBox();
        Level level = body.getLevel();
        Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
        long membership = 1L;
        // The scan covers the whole inclusive box, so its cost grows with the box's volume, not
        // with the block count.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state == null || state.isAir()) continue;
                    blocks.put(pos.asLong(), state);
                    // Order-dependent fold in x, y, z scan order. Each term XORs the packed
                    // position with the state's hash.
                    membership = membership * 1_000_003L + (pos.asLong() ^ state.hashCode());
                }
            }
        }
        return new SableAcousticSpaceSnapshot(body, blocks, membership,
                SableCraftOwnerObserver.capture(body, container, tick));
    }

    private static long poseSignature(Pose3dc pose) {
        long hash = 17L;
        double[] values = {pose.position().x(), pose.position().y(), pose.position().z(),
                pose.orientation().x(), pose.orientation().y(), pose.orientation().z(), pose.orientation().w(),
                pose.scale().x(), pose.scale().y(), pose.scale().z()};
        // Exact bit patterns are hashed, so any change, even 0.0 to -0.0, changes the signature.
        for (double value : values) hash = hash * 31L + Double.doubleToLongBits(value);
        return hash;
    }

    @Override public String acousticId() { return acousticId; }

    /** Block entities of a ship are never exposed through its acoustic space. */
    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return null; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Keys absent from the map read as air, matching capture's skipping of air.
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * The fluid is read from the block state, so a stored state that carries a fluid reports it.
     */
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public int getHeight() { return height; }

    @Override public int getMinBuildHeight() { return minBuildHeight; }

    @Override public Vec3 toWorld(Vec3 local) { return pose.transformPosition(local); }

    @Override public Vec3 toLocal(Vec3 world) { return pose.transformPositionInverse(world); }

    @Override public SableAcousticBounds localBounds() { return localBounds; }

    @Override public SableAcousticBounds worldBounds() { return worldBounds; }

    @Override
    public boolean containsWorldPosition(Vec3 world) {
        // Only a point inside the world bounds is mapped back through the inverse pose and tested
        // against the plot box.
        return worldBounds.contains(world) && localBounds.contains(toLocal(world));
    }

    @Override
    public boolean isLocalBlockAuthoritative(BlockPos local) {
        // A block counts as inside when its centre lies within the plot bounds.
        return localBounds.contains(Vec3.atCenterOf(local));
    }

    UUID subLevelId() { return subLevelId; }

    long signature() { return signature; }

    long membershipSignature() { return membershipSignature; }

    Pose3dc pose() { return pose; }

    Pose3dc previousPose() { return previousPose; }

    Map<Long, BlockState> blocks() { return blocks; }

    int chunks() { return chunks; }

    SableCraftOwnerObserver.Motion motion() { return motion; }
}
