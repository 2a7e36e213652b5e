/*
 * Builds world-space boxes around a sound's source and listener within which a contraption may
 * affect the sound; intersects tells whether a candidate box touches any of them. configured reads
 * the bounce count and opening reach from the scene context and the exterior reach from the mod
 * config, falling back to defaults when either is missing. of then builds five boxes. A missing
 * context or a non-finite position yields an empty envelope, which intersects nothing.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CreateContraptionInfluenceEnvelope {
	static final double REFLECTION_LEG_LENGTH = 256.0;
	static final double DEFAULT_MULTIPATH_REACH = 12.0;
	static final double DEFAULT_EXTERIOR_REACH = 256.0;

	private final List<AABB> bounds;

	private CreateContraptionInfluenceEnvelope(List<AABB> bounds) {
		this.bounds = List.copyOf(bounds);
	}

	static CreateContraptionInfluenceEnvelope configured(AcousticSceneContext context) {
		// Without a context the defaults are 4 bounces and DEFAULT_MULTIPATH_REACH; negative
		// settings are clamped to 0.
		int bounces = context == null ? 4 : Math.max(0, context.reflectionBounces());
		double multipath = context == null ? DEFAULT_MULTIPATH_REACH
				: Math.max(0.0, context.openingReach());
		double exterior = SoundPhysicsMod.CONFIG == null
				? DEFAULT_EXTERIOR_REACH
				: Math.max(0.0, SoundPhysicsMod.CONFIG.propellerOutsideExposureRayLength.get().doubleValue());
		return of(context, bounces, multipath, exterior);
	}

	static CreateContraptionInfluenceEnvelope of(
			AcousticSceneContext context,
			int configuredBounces,
			double multipathReach,
			double exteriorReach
	) {
		if (context == null || !CreateContraptionPose.finite(context.sourcePosition())
				|| !CreateContraptionPose.finite(context.listenerPosition())) {
			return new CreateContraptionInfluenceEnvelope(List.of());
		}
		var source = context.sourcePosition();
		var listener = context.listenerPosition();
		// There is one leg for the direct path plus one per bounce, so 4 bounces give 256 × 5 =
		// 1280 blocks of reach on each side of the source.
		double reflectionReach = REFLECTION_LEG_LENGTH * (Math.max(0, configuredBounces) + 1.0);
		var bounds = new ArrayList<AABB>(5);
		// The box spanning the direct line is padded by one block.
		bounds.add(segmentBounds(source, listener).inflate(1.0));
		bounds.add(pointBounds(source, reflectionReach));
		// Multipath reach applies only around the listener, while the exterior reach is applied
		// around both endpoints.
		bounds.add(pointBounds(listener, Math.max(0.0, multipathReach)));
		bounds.add(pointBounds(source, Math.max(0.0, exteriorReach)));
		bounds.add(pointBounds(listener, Math.max(0.0, exteriorReach)));
		return new CreateContraptionInfluenceEnvelope(bounds);
	}

	boolean intersects(AABB candidate) {
		for (var bound : bounds) {
			if (bound.intersects(candidate)) return true;
		}
		return false;
	}

	boolean empty() {
		return bounds.isEmpty();
	}

	List<AABB> bounds() {
		return bounds;
	}

	/**
	 * Takes the componentwise min and max, so argument order does not matter.
	 */
	static AABB segmentBounds(Vec3 first, Vec3 second) {
		return new AABB(
				Math.min(first.x, second.x), Math.min(first.y, second.y), Math.min(first.z, second.z),
				Math.max(first.x, second.x), Math.max(first.y, second.y), Math.max(first.z, second.z));
	}

	/**
	 * A zero-size box at the point grows by reach on every side, giving an edge of 2 × reach.
	 */
	private static AABB pointBounds(Vec3 point, double reach) {
		return new AABB(point.x, point.y, point.z, point.x, point.y, point.z).inflate(reach);
	}
}
