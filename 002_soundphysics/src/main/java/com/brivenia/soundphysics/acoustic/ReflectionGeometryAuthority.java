/*
 * Compares two descriptions of reflection collision geometry to tell whether the geometry behind a
 * request has changed. sameStructure is a coarse check on availability, space count, base, and
 * each space's owner and collision object; it ignores frame vectors. firstDifference walks the
 * same data plus root revisions and exact frame vectors, and names the first mismatch or returns
 * "none". Both recurse when both bases are nested authorities.
 */
package com.brivenia.soundphysics.acoustic;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * Identity of the collision geometry behind a reflection request: a base (nested authority, root
 * or provider object), an availability state and the ordered list of collision spaces.
 */
public record ReflectionGeometryAuthority(Object base, String availability,
		List<Space> spaces) {
	/**
	 * One collision space: its owner name, collision object, and frame origin and axes.
	 */
	public record Space(String owner, Object collision, Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
	}

	public ReflectionGeometryAuthority {
		// The spaces are copied into an unmodifiable list, so later changes to the caller's list
		// do not alter the authority.
		spaces = List.copyOf(spaces);
	}

	/** Root of an authority chain: domain plus mutation and membership revisions. */
	public record Root(AcousticDomainKey domain, long mutationRevision,
			long membershipRevision) {
	}

	/**
	 * Root bases are compared with record equality here, so differing revisions also count as
	 * different structure. Spaces are compared by index, so their order matters.
	 */
	public boolean sameStructure(final ReflectionGeometryAuthority other) {
		if (!this.availability.equals(other.availability)
				|| this.spaces.size() != other.spaces.size())
			return false;
		if (this.base instanceof ReflectionGeometryAuthority left
				&& other.base instanceof ReflectionGeometryAuthority right) {
			if (!left.sameStructure(right))
				return false;
		} else if (!Objects.equals(this.base, other.base))
			return false;
		for (int index = 0; index < this.spaces.size(); index++) {
			final Space left = this.spaces.get(index);
			final Space right = other.spaces.get(index);
			if (!left.owner.equals(right.owner)
					|| !Objects.equals(left.collision, right.collision))
				return false;
		}
		return true;
	}

	/**
	 * Checks in a fixed order: base, then availability, then space count, then each space by index
	 * for owner, collision and frame vectors. The first failing check names the reason, and space
	 * checks append this side's owner.
	 */
	public String firstDifference(final ReflectionGeometryAuthority other) {
		if (this.base instanceof ReflectionGeometryAuthority left
				&& other.base instanceof ReflectionGeometryAuthority right) {
			final String nested = left.firstDifference(right);
			// A nested difference takes precedence over any difference at this level.
			if (!nested.equals("none"))
				return nested;
		} else if (this.base instanceof Root left && other.base instanceof Root right) {
			if (!left.domain.equals(right.domain))
				return "root_domain";
			if (left.mutationRevision != right.mutationRevision)
				return "root_mutation_revision";
			if (left.membershipRevision != right.membershipRevision)
				return "host_membership_revision";
		} else if (!Objects.equals(this.base, other.base))
			return "provider_collision_identity";
		if (!this.availability.equals(other.availability))
			return "availability:" + this.availability + "->" + other.availability;
		if (this.spaces.size() != other.spaces.size())
			return "space_membership";
		for (int index = 0; index < this.spaces.size(); index++) {
			final Space left = this.spaces.get(index);
			final Space right = other.spaces.get(index);
			if (!left.owner.equals(right.owner))
				return "space_owner:" + left.owner;
			if (!Objects.equals(left.collision, right.collision))
				return "collision:" + left.owner;
			// Frame vectors are compared exactly, without any tolerance.
			if (!left.origin.equals(right.origin))
				return "frame_origin:" + left.owner;
			if (!left.x.equals(right.x))
				return "frame_x:" + left.owner;
			if (!left.y.equals(right.y))
				return "frame_y:" + left.owner;
			if (!left.z.equals(right.z))
				return "frame_z:" + left.owner;
		}
		return "none";
	}

}
