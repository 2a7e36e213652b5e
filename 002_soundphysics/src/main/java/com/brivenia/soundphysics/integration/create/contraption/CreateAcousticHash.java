/*
 * Folds longs, strings, UUIDs, vectors and boxes into a running 64-bit hash by xor-then-multiply
 * steps; callers start from OFFSET and chain mix calls, so the same values in the same order
 * always give the same hash.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CreateAcousticHash {
	static final long OFFSET = 0xcbf29ce484222325L;
	private static final long PRIME = 0x100000001b3L;

	private CreateAcousticHash() {
	}

	/**
	 * Overflow in the multiplication simply wraps modulo 2^64.
	 */
	static long mix(final long hash, final long value) {
		return (hash ^ value) * PRIME;
	}

	/**
	 * Each char is mixed as one value; null mixes a single 0 while an empty string leaves the hash
	 * unchanged, so the two give different hashes.
	 */
	static long mix(final long hash, final String value) {
		if (value == null) {
			return mix(hash, 0L);
		}
		long result = hash;
		for (int index = 0; index < value.length(); index++) {
			result = mix(result, value.charAt(index));
		}
		return result;
	}

	static long mix(final long hash, final UUID value) {
		if (value == null) {
			return mix(hash, 0L);
		}
		return mix(mix(hash, value.getMostSignificantBits()),
				value.getLeastSignificantBits());
	}

	/**
	 * Raw bit patterns are hashed, so 0.0 and -0.0 give different results; a null vector throws
	 * NullPointerException.
	 */
	static long mix(final long hash, final Vec3 value) {
		long result = mix(hash, Double.doubleToRawLongBits(value.x));
		result = mix(result, Double.doubleToRawLongBits(value.y));
		return mix(result, Double.doubleToRawLongBits(value.z));
	}

	static long mix(final long hash, final AABB value) {
		long result = mix(hash, Double.doubleToRawLongBits(value.minX));
		result = mix(result, Double.doubleToRawLongBits(value.minY));
		result = mix(result, Double.doubleToRawLongBits(value.minZ));
		result = mix(result, Double.doubleToRawLongBits(value.maxX));
		result = mix(result, Double.doubleToRawLongBits(value.maxY));
		return mix(result, Double.doubleToRawLongBits(value.maxZ));
	}
}
