/*
 * Immutable copy of a contraption's block layout in local coordinates, with derived values
 * computed once in copyOf. These are the bounds of non-air blocks, an ownership box one block
 * larger, the integer box volume, and a topology signature over every position and block id. The
 * collision shell is the set of positions whose blocks have a non-empty collision shape, found by
 * querying shapes against a GeometryBlockGetter view of the copied states. Questions about empty
 * cells go to an ownership cache built from that shell, which is the only state that changes after
 * construction.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

final class CreateContraptionGeometry {
	/**
	 * Each instance gets a new object, so two geometries with identical content still have
	 * distinct identities.
	 */
	private final Object geometryIdentity = new Object();

	Object geometryIdentity() {
		return geometryIdentity;
	}
	private final Map<BlockPos, BlockState> states;
	private final AABB localBounds;
	private final int minBuildHeight;
	private final int height;
	private final long revision;
	private final long topologySignature;
	private final long integerBoundsVolume;
	private final AABB ownershipBounds;
	private final Set<Long> collisionShell;
	private final boolean collisionShellReliable;
	private final CreateInteriorOwnershipCache ownershipCache;

	private CreateContraptionGeometry(
			Map<BlockPos, BlockState> states,
			AABB localBounds,
			int minBuildHeight,
			int height,
			long revision,
			long topologySignature,
			long integerBoundsVolume,
			AABB ownershipBounds,
			Set<Long> collisionShell,
			boolean collisionShellReliable
	) {
		this.states = states;
		this.localBounds = localBounds;
		this.minBuildHeight = minBuildHeight;
		this.height = height;
		this.revision = revision;
		this.topologySignature = topologySignature;
		this.integerBoundsVolume = integerBoundsVolume;
		this.ownershipBounds = ownershipBounds;
		// Set.copyOf fixes the shell and separates it from the builder's set; the ownership cache
		// receives this copy.
		this.collisionShell = Set.copyOf(collisionShell);
		this.collisionShellReliable = collisionShellReliable;
		this.ownershipCache = new CreateInteriorOwnershipCache(
				this.collisionShell, ownershipBounds, collisionShellReliable);
	}

	@Nullable
	static CreateContraptionGeometry copyOf(Map<BlockPos, StructureTemplate.StructureBlockInfo> source, long revision) {
		if (source == null) return null;
		// The capacity is twice the entry count, at least 16, so the map need not grow while
		// copying.
		var copied = new HashMap<BlockPos, BlockState>(Math.max(16, source.size() * 2));
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		long signature = 0xcbf29ce484222325L;
		for (var entry : source.entrySet()) {
			var sourcePos = entry.getKey();
			var info = entry.getValue();
			if (sourcePos == null || info == null || info.state() == null) {
				throw new IllegalArgumentException("Contraption block map contains a null entry");
			}
			// immutable() keeps a mutable position from the source from changing a key later.
			var pos = sourcePos.immutable();
			var state = info.state();
			copied.put(pos, state);
			if (state.isAir()) continue;
			minX = Math.min(minX, pos.getX());
			minY = Math.min(minY, pos.getY());
			minZ = Math.min(minZ, pos.getZ());
			maxX = Math.max(maxX, pos.getX());
			maxY = Math.max(maxY, pos.getY());
			maxZ = Math.max(maxZ, pos.getZ());
		}
		// minX still at Integer.MAX_VALUE means no non-air block was seen.
		if (minX == Integer.MAX_VALUE) return null;
		// Sorting by position makes the signature independent of HashMap iteration order; air
		// entries are included.
		for (var entry : copied.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
			var pos = entry.getKey();
			signature = CreateAcousticHash.mix(signature, pos.asLong());
			signature = CreateAcousticHash.mix(signature, Block.getId(entry.getValue()));
		}
		// The far faces get +1 so the box covers the last block entirely. A single block at
		// (2,5,-1) gives bounds (2,5,-1)-(3,6,0), ownership bounds (1,4,-2)-(4,7,1) and volume 1.
		var bounds = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
		var ownershipBounds = bounds.inflate(1.0);
		// Sizes are computed in long so extreme int coordinates cannot overflow the subtraction.
		long sizeX = (long) maxX - minX + 1L;
		long sizeY = (long) maxY - minY + 1L;
		long sizeZ = (long) maxZ - minZ + 1L;
		long volume = saturatedMultiply(saturatedMultiply(sizeX, sizeY), sizeZ);
		// The view spans one row below and one row above the blocks. With minY = maxY = 5,
		// buildMin is 4 and the height is 3, which covers rows 4 to 6.
		int buildMin = minY - 1;
		int buildHeight = Math.max(1, maxY - minY + 3);
		var shell = new HashSet<Long>();
		boolean shellReliable = true;
		var geometryView = new GeometryBlockGetter(copied, buildMin, buildHeight);
		for (var entry : copied.entrySet()) {
				if (entry.getValue().isAir()) continue;
				// A block whose shape query throws is left out of the shell and marks it
				// unreliable, and the loop carries on with the remaining blocks.
				try {
					var collision = entry.getValue().getCollisionShape(
							geometryView, entry.getKey(), CollisionContext.empty());
					if (!collision.isEmpty()) shell.add(entry.getKey().asLong());
				} catch (Throwable throwable) {
					shellReliable = false;
				}
			}
		return new CreateContraptionGeometry(Collections.unmodifiableMap(copied), bounds, buildMin,
				buildHeight, Math.max(1L, revision), signature, volume, ownershipBounds, shell, shellReliable);
	}

	/**
	 * Returns 0 when either factor is not positive and Long.MAX_VALUE when the product would
	 * overflow.
	 */
	private static long saturatedMultiply(long first, long second) {
		if (first <= 0L || second <= 0L) return 0L;
		return first > Long.MAX_VALUE / second ? Long.MAX_VALUE : first * second;
	}

	BlockState stateAt(BlockPos pos) {
		return states.get(pos);
	}

	boolean occupied(BlockPos pos) {
		var state = states.get(pos);
		return state != null && !state.isAir();
	}

	Map<BlockPos, BlockState> states() {
		return states;
	}

	AABB localBounds() {
		return localBounds;
	}

	int minBuildHeight() {
		return minBuildHeight;
	}

	int height() {
		return height;
	}

	long revision() {
		return revision;
	}

	long topologySignature() {
		return topologySignature;
	}

	long integerBoundsVolume() {
		return integerBoundsVolume;
	}

	AABB ownershipBounds() {
		return ownershipBounds;
	}
	Set<Long> collisionShell() {
		return collisionShell;
	}
	boolean collisionShellReliable() {
		return collisionShellReliable;
	}

	/**
	 * Occupied cells return open(0) directly; only empty cells reach the cache.
	 */
	CreateInteriorOwnership interiorOwnership(BlockPos localCell) {
		if (occupied(localCell)) return CreateInteriorOwnership.open(0);
		return ownershipCache.classify(localCell);
	}

	int ownershipCacheSize() {
		return ownershipCache.size();
	}

	void clearOwnershipCache() {
		ownershipCache.clear();
	}

	/**
	 * The view has no block entities, reads unlisted positions as air and takes fluids from the
	 * block state.
	 */
	private record GeometryBlockGetter(Map<BlockPos, BlockState> states, int minBuildHeight, int height) implements BlockGetter {

		@Override
		@Nullable
		public BlockEntity getBlockEntity(@Nonnull BlockPos pos) {
			return null;
		}

		@Override
		public BlockState getBlockState(@Nonnull BlockPos pos) {
			return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
		}

		@Override
		public FluidState getFluidState(@Nonnull BlockPos pos) {
			return getBlockState(pos).getFluidState();
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public int getMinBuildHeight() {
			return minBuildHeight;
		}
	}
}
