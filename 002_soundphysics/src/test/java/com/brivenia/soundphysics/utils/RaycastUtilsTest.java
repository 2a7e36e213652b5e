/*
 * Checks the ray helpers against real block shapes. segmentCollisions returns the blocks a segment
 * crosses in travel order, skips the ignored position and stops at the limit. rayCast stops only
 * on a block's collision shape, not on its whole cell.
 */
package com.brivenia.soundphysics.utils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RaycastUtilsTest {
    @Test
    void collisionsComeInSegmentOrderUpToTheLimitWithoutTheIgnoredBlock() {
        Level level = new Level(Level.OVERWORLD, false, -64, 384);
        // Stone at x 2, 5 and 9 on the row y = 0, z = 0.
        for (int x : new int[] {2, 5, 9}) level.setBlockAndUpdate(new BlockPos(x, 0, 0), Blocks.STONE.defaultBlockState());

        // Travels from x 12.5 toward -3.5 with a limit of 2 and ignores (9, 0, 0); it meets 9,
        // then 5, then 2, so 9 is dropped and the limit keeps 5 and 2.
        var batch = RaycastUtils.segmentCollisions(level, new Vec3(12.5, 0.5, 0.5), new Vec3(-3.5, 0.5, 0.5), 2,
                new BlockPos(9, 0, 0));

        assertFalse(batch.failed());
        assertEquals(List.of(new BlockPos(5, 0, 0), new BlockPos(2, 0, 0)),
                batch.collisions().stream().map(RaycastUtils.SegmentCollision::pos).toList());
        // Moving in -x, the ray enters block 5, which spans x 5 to 6, through its east face at x
        // 6.0.
        assertEquals(6.0, batch.collisions().get(0).entry().getLocation().x, 1e-9);
        assertEquals(Direction.EAST, batch.collisions().get(0).entry().getDirection());
    }

    @Test
    void onlyTheCollisionShapeStopsARayNotItsWholeCell() {
        Level level = new Level(Level.OVERWORLD, false, -64, 384);
        // A default door fills only a thin part of its cell.
        level.setBlockAndUpdate(BlockPos.ZERO, Blocks.OAK_DOOR.defaultBlockState());

        // The x-direction ray at z 0.5 passes the door's shape, while the z-direction ray crosses
        // it.
        BlockHitResult beside = RaycastUtils.rayCast(level, new Vec3(-2, 0.5, 0.5), new Vec3(3, 0.5, 0.5), null);
        BlockHitResult through = RaycastUtils.rayCast(level, new Vec3(0.5, 0.5, 3), new Vec3(0.5, 0.5, -3), null);

        assertEquals(HitResult.Type.MISS, beside.getType());
        assertEquals(HitResult.Type.BLOCK, through.getType());
    }
}
