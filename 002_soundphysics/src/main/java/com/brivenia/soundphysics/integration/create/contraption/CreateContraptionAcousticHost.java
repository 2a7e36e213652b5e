/*
 * Describes one acoustic host frame: an id, an identity object, a pose mapping host coordinates
 * into the root frame, signatures and optional publication bounds. root builds the level-wide
 * frame with the level as identity, an identity pose, zero signatures and no bounds.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Bounded runtime adapter for a physical Create contraption frame. */
record CreateContraptionAcousticHost(String acousticId, Object identity,
		CreateContraptionPose poseToRoot, long membershipSignature,
		long poseSignature, @Nullable AABB localPublicationBounds,
		boolean root) {
	/**
	 * Rejects blank ids and null identity or pose; signatures are not checked and bounds may be
	 * null.
	 */
	CreateContraptionAcousticHost {
		if (acousticId == null || acousticId.isBlank()) {
			throw new IllegalArgumentException("acousticId");
		}
		if (identity == null) {
			throw new IllegalArgumentException("identity");
		}
		if (poseToRoot == null) {
			throw new IllegalArgumentException("poseToRoot");
		}
	}

	static CreateContraptionAcousticHost root(final ClientLevel level) {
		return new CreateContraptionAcousticHost("root", level,
				CreateContraptionPose.identity(), 0L, 0L, null, true);
	}

	Vec3 toRoot(final Vec3 hostPosition) {
		return this.poseToRoot.toWorldPosition(hostPosition);
	}

	/**
	 * Null bounds accept everything; otherwise the box must lie fully inside, edges included, so
	 * [2,2,2 -> 10,5,5] fits inside [0,0,0 -> 10,10,10] but a maxX of 10.5 does not.
	 */
	boolean containsLocalBounds(final AABB bounds) {
		if (this.localPublicationBounds == null) {
			return true;
		}
		return bounds.minX >= this.localPublicationBounds.minX
				&& bounds.minY >= this.localPublicationBounds.minY
				&& bounds.minZ >= this.localPublicationBounds.minZ
				&& bounds.maxX <= this.localPublicationBounds.maxX
				&& bounds.maxY <= this.localPublicationBounds.maxY
				&& bounds.maxZ <= this.localPublicationBounds.maxZ;
	}
}
