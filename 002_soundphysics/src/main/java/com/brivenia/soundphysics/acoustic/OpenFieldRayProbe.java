/*
 * Decides whether a sound ray from an origin reaches a long unobstructed leg, either directly or
 * after up to two reflections, and reports how and why. probe casts each leg through the
 * AcousticScene and can step past blocks that the predicate marks transparent. It checks the clear
 * part of each leg with the scene's segment authority and succeeds once the clear distance reaches
 * the required distance, weighting the result by the depth where that happened. Otherwise it
 * reflects off the hit surface, using a seeded blend of specular and diffuse directions, and tries
 * the next leg. Every exit returns a Result with cast counts, a reason string and evidence about
 * the first leg.
 */
package com.brivenia.soundphysics.acoustic;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class OpenFieldRayProbe {
	public static final double DEFAULT_REQUIRED_CLEAR_DISTANCE = 32.0D;
	/**
	 * Tolerance for treating squared lengths and distances as zero, and slack in the success
	 * comparison.
	 */
	private static final double EPSILON = 1.0E-12D;
	private OpenFieldRayProbe() {
	}

	/**
	 * Clamps a ray length into [0.001, 32]: 10 gives 10, 100 gives 32, and zero or a negative
	 * value gives 0.001.
	 */
	public static double boundedRequiredClearDistance(final double maximumPermittedRayLength) {
		return Math.min(DEFAULT_REQUIRED_CLEAR_DISTANCE, Math.max(0.001D, maximumPermittedRayLength));
	}

	public static Result probe(final AcousticScene scene, final Vec3 origin, final Vec3 direction,
			final Settings settings, final long stableSeed) {
		// Passes no transparent-block predicate, so no block is ever skipped.
		return probe(scene, origin, direction, settings, stableSeed, null, 0);
	}
	public static Result probe(final AcousticScene scene, final Vec3 origin, final Vec3 direction,
			final Settings settings, final long stableSeed,
			@Nullable final Predicate<AcousticBlockRef> transparentBlock,
			final int maxTransparentSkipsPerLeg) {
		// Invalid input is reported with zero casts; a null scene reports the unknown domain
		// because there is no scene to ask.
		if (scene == null || settings == null || !finite(origin) || !finite(direction)
				|| direction.lengthSqr() <= EPSILON) {
			return Result.failure(0, 0,
					scene == null ? AcousticDomainKey.unknown() : scene.acousticDomainKey(),
					"invalid_or_unknown_domain");
		}
		if (!scene.acousticDomainKey().known())
			return Result.failure(0, 0, scene.acousticDomainKey(), "invalid_or_unknown_domain");
		Vec3 currentOrigin = origin;
		Vec3 currentDirection = direction.normalize();
		AcousticBlockRef previousBlock = null;
		int rayCount = 0;
		InitialLegEvidence initialLeg = InitialLegEvidence.unavailable();
		// Depth 0 is the direct leg and each further depth is one reflection, so maxReflections of
		// 2 allows up to three legs.
		for (int depth = 0; depth <= settings.maxReflections(); depth++) {
			if (!finite(currentOrigin) || !finite(currentDirection)
					|| currentDirection.lengthSqr() <= EPSILON)
				return Result.failure(rayCount, 0, scene.acousticDomainKey(), "non_finite_geometry",
						initialLeg);
			Vec3 rayEnd = currentOrigin.add(currentDirection.scale(settings.maxLegLength()));
			Vec3 nextOrigin = currentOrigin;
			int transparentSkips = 0;
			AcousticRayHit hit;
			// One leg may need several casts when transparent blocks are skipped; each cast is counted.
			while (true) {
				try {
					// An exception here, or a non-authoritative hit, is counted as one authority
					// failure in the Result.
					hit = scene.rayCast(nextOrigin, rayEnd, previousBlock);
				} catch (final Throwable absentOrIncompleteAuthority) {
					return Result.failure(rayCount, 1, scene.acousticDomainKey(), "ray_failure",
							initialLeg);
				}
				rayCount++;
				if (!hit.authoritative())
					return Result.failure(rayCount, 1, scene.acousticDomainKey(),
							"ray_candidate_failure", initialLeg);
				boolean transparent = false;
				if (hit.localHit().getType() != HitResult.Type.MISS && transparentBlock != null) {
					try {
						transparent = transparentBlock.test(hit.blockRef());
					} catch (final Throwable unsafePredicate) {
						return Result.failure(rayCount, 0, scene.acousticDomainKey(),
								"transparent_predicate_failure", initialLeg);
					}
				}
				if (!transparent)
					break;
				// The limit counts skips per leg; a negative limit behaves as zero, so the first
				// transparent block fails the probe.
				if (++transparentSkips > Math.max(0, maxTransparentSkipsPerLeg))
					return Result.failure(rayCount, 0, scene.acousticDomainKey(),
							"transparent_skip_limit", initialLeg);
				// Step just past the transparent block and continue the same leg from there.
				final Vec3 advanced = hit.worldLocation().add(currentDirection.scale(0.002D));
				// Fails if the step would not move the cast origin or would land on the leg end,
				// since either leaves no progress to make.
				if (!finite(advanced) || advanced.distanceToSqr(nextOrigin) <= EPSILON
						|| advanced.distanceToSqr(rayEnd) <= EPSILON)
					return Result.failure(rayCount, 0, scene.acousticDomainKey(),
							"invalid_transparent_progress", initialLeg);
				nextOrigin = advanced;
				// The skipped block becomes the previous block passed to the next cast.
				previousBlock = hit.blockRef();
			}
			final boolean miss = hit.localHit().getType() == HitResult.Type.MISS;
			// A miss counts the whole leg as clear; a hit is measured from the leg start, not from
			// the last skip point, so skipped transparent blocks add to the clear distance.
			final double clearDistance = miss ? settings.maxLegLength()
					: currentOrigin.distanceTo(hit.worldLocation());
			if (!Double.isFinite(clearDistance)) {
				return Result.failure(rayCount, 0, scene.acousticDomainKey(), "non_finite_hit",
						initialLeg);
			}
			final double boundedClearDistance = Mth.clamp(clearDistance, 0.0D,
					settings.maxLegLength());
			boolean authoritativeClearTranslucent = hit.authoritative();
			String authorityFailure = "ray_candidate_failure";
			if (authoritativeClearTranslucent) {
				// The clear part of the leg, up to the required distance, must pass the scene's
				// segment authority check before it counts.
				try {
					// Only the first requiredClearDistance of the clear part is checked; a
					// 50-block clear leg with a 32-block requirement checks 32 blocks.
					final double authorityDistance = Math.min(boundedClearDistance,
							settings.requiredClearDistance());
					final Vec3 authorityEnd = currentOrigin
							.add(currentDirection.scale(authorityDistance));
					authorityFailure = scene.segmentAuthorityFailure(currentOrigin, authorityEnd);
					// Any answer other than "none" becomes the failure reason, while an exception
					// keeps the default reason.
					authoritativeClearTranslucent = authorityFailure.equals("none");
				} catch (final Throwable malformedOrUnsafeAuthority) {
					authoritativeClearTranslucent = false;
				}
			}
			// First-leg evidence is recorded before the authority outcome is acted on, so failures
			// still report it.
			if (depth == 0)
				initialLeg = new InitialLegEvidence(true, authoritativeClearTranslucent, !miss,
						boundedClearDistance);
			if (!authoritativeClearTranslucent)
				return Result.failure(rayCount, 1, scene.acousticDomainKey(), authorityFailure,
						initialLeg);
			final double requiredClearDistance = settings.requiredClearDistance();
			// EPSILON absorbs rounding, so a hit at exactly the required distance succeeds; the
			// contribution is the weight for this depth.
			if (boundedClearDistance + EPSILON >= requiredClearDistance)
				return new Result(true, depth, settings.depthWeight(depth), boundedClearDistance,
						rayCount, 0, scene.acousticDomainKey(), "long_clear_leg", initialLeg);
			// A short leg that missed or used the last permitted depth cannot be extended.
			if (miss || depth == settings.maxReflections())
				return Result.failure(rayCount, 0, scene.acousticDomainKey(),
						"no_long_clear_leg", initialLeg);
			Vec3 normal = hit.worldNormal();
			if (!finite(normal) || normal.lengthSqr() <= EPSILON)
				return Result.failure(rayCount, 0, scene.acousticDomainKey(), "invalid_normal",
						initialLeg);
			normal = normal.normalize();
			final Vec3 reflectedDirection = reflectedDirection(currentDirection, normal, stableSeed,
					depth, hit.worldLocation(), settings.diffuseBlend());
			if (!finite(reflectedDirection) || reflectedDirection.lengthSqr() <= EPSILON)
				return Result.failure(rayCount, 0, scene.acousticDomainKey(), "invalid_reflection",
						initialLeg);
			// The next leg starts surfaceOffset out along the normal plus 0.002 along the new
			// direction, keeping its start off the surface just hit.
			currentOrigin = hit.worldLocation().add(normal.scale(settings.surfaceOffset()))
					.add(reflectedDirection.scale(0.002D));
			currentDirection = reflectedDirection;
			previousBlock = hit.blockRef();
		}
		return Result.failure(rayCount, 0, scene.acousticDomainKey(), "no_long_clear_leg",
				initialLeg);
	}

	/**
	 * Reflects incoming about normal and blends the result with a seeded diffuse direction by
	 * diffuseBlend. For incoming (0,-1,0) on normal (0,1,0), i.dot(n) is -1 and specular is
	 * (0,1,0). The same seed, depth and location, rounded to 1/64, always give the same diffuse
	 * direction.
	 */
	static Vec3 reflectedDirection(final Vec3 incoming, final Vec3 normal, final long stableSeed,
			final int depth, final Vec3 location, final double diffuseBlend) {
		final Vec3 n = normal.normalize();
		final Vec3 i = incoming.normalize();
		final Vec3 specular = i.subtract(n.scale(2.0D * i.dot(n))).normalize();
		final Vec3 helper = stablePerpendicular(n);
		final Vec3 tangentB = n.cross(helper).normalize();
		// theta spans a full turn. The diffuse vector has 0.65 along the normal and 0.75 around
		// it, so its normal component is 0.65/0.9925, about 0.655, for any theta.
		final double theta = stableUnitHash(stableSeed, depth, location) * Math.PI * 2.0D;
		// Keep the reflected direction pointing at least slightly away from the reflecting surface.
		final Vec3 diffuse = n.scale(0.65D).add(helper.scale(Math.cos(theta) * 0.75D))
				.add(tangentB.scale(Math.sin(theta) * 0.75D)).normalize();
		final double blend = Mth.clamp(diffuseBlend, 0.0D, 1.0D);
		final Vec3 mixed = specular.scale(1.0D - blend).add(diffuse.scale(blend)).normalize();
		final double outwardComponent = mixed.dot(n);
		// If the blend runs nearly along the surface or into it, its normal component is raised to
		// 0.05 before renormalizing.
		if (outwardComponent < 0.05D)
			return mixed.add(n.scale(0.05D - outwardComponent)).normalize();
		return mixed;
	}

	private static Vec3 stablePerpendicular(final Vec3 normal) {
		// Uses the y axis as reference unless the normal has |y| of at least 0.9; there the x axis
		// avoids a near-zero cross product.
		final Vec3 reference = Math.abs(normal.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D)
				: new Vec3(1.0D, 0.0D, 0.0D);
		final Vec3 crossed = reference.cross(normal);
		// Fallback for a degenerate normal, such as one of zero length.
		if (crossed.lengthSqr() <= EPSILON) {
			return new Vec3(0, 0, 1);
		}
		else {
			return crossed.normalize();
		}
	}

	/**
	 * Hashes the seed, the depth and each coordinate rounded to the nearest 1/64, so x values
	 * 1.013 and 1.017 both become 1.015625 and hash alike. The top 53 bits scaled by 2^-53 give a
	 * value in [0, 1).
	 */
	private static double stableUnitHash(final long stableSeed, final int depth, final Vec3 location) {
		long hash = stableSeed;
		hash = mix(hash ^ ((long) depth) * 0x9E3779B97F4A7C15L);
		hash = mix(hash ^ Double.doubleToLongBits(Math.rint(location.x * 64.0D) / 64.0D));
		hash = mix(hash ^ Double.doubleToLongBits(Math.rint(location.y * 64.0D) / 64.0D));
		hash = mix(hash ^ Double.doubleToLongBits(Math.rint(location.z * 64.0D) / 64.0D));
		return (hash >>> 11) * 0x1.0p-53D;
	}

	/**
	 * Xor-shifts and multiplies to spread input bits across the whole 64-bit output.
	 */
	private static long mix(long value) {
		value ^= value >>> 33;
		value *= 0xFF51AFD7ED558CCDL;
		value ^= value >>> 33;
		value *= 0xC4CEB9FE1A85EC53L;
		return value ^ (value >>> 33);
	}

	/**
	 * A null vector counts as not finite.
	 */
	private static boolean finite(final Vec3 value) {
		return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
				&& Double.isFinite(value.z);
	}

	public record Settings(double maxLegLength, double requiredClearDistance, int maxReflections,
			double[] depthWeights, double surfaceOffset, double diffuseBlend) {
		public Settings {
			maxLegLength = Math.max(0.001D, maxLegLength);
			// Capping at maxLegLength means a full-length miss always meets the requirement.
			requiredClearDistance = Mth.clamp(requiredClearDistance, 0.001D, maxLegLength);
			maxReflections = Mth.clamp(maxReflections, 0, 2);
			// The array is copied on the way in and again by the accessor, so callers cannot
			// change the stored weights.
			depthWeights = depthWeights == null ? new double[0] : depthWeights.clone();
			// Each depth from 0 to maxReflections needs a weight; maxReflections 2 needs at least
			// three entries.
			if (depthWeights.length <= maxReflections)
				throw new IllegalArgumentException("depthWeights must cover every permitted depth");
			for (int index = 0; index < depthWeights.length; index++)
				depthWeights[index] = Mth.clamp(depthWeights[index], 0.0D, 1.0D);
			surfaceOffset = Mth.clamp(surfaceOffset, 0.001D, 0.25D);
			diffuseBlend = Mth.clamp(diffuseBlend, 0.0D, 1.0D);
		}

		@Override
		public double[] depthWeights() {
			return depthWeights.clone();
		}

		/**
		 * Unchecked read; probe only passes depths up to maxReflections, and the length check
		 * covers those.
		 */
		double depthWeight(final int depth) {
			return depthWeights[depth];
		}
	}

	/**
	 * What the depth-0 leg showed: whether it was cast, whether it passed authority, whether it
	 * hit something, and its clear distance.
	 */
	public record InitialLegEvidence(boolean available, boolean authoritative, boolean hit,
			double clearDistance) {
		public InitialLegEvidence {
			// Non-finite distances become 0 and negative ones clamp to 0.
			clearDistance = Double.isFinite(clearDistance) ? Math.max(0.0D, clearDistance) : 0.0D;
		}

		public static InitialLegEvidence unavailable() {
			return new InitialLegEvidence(false, false, false, 0.0D);
		}
	}

	/**
	 * On failure successfulDepth is -1 and contribution and clearDistance are 0.
	 */
	public record Result(boolean successful, int successfulDepth, double contribution,
			double clearDistance, int legsCast, int authorityFailures, AcousticDomainKey domain,
			String reason, InitialLegEvidence initialLeg) {
		public Result {
			// Null domain or evidence is replaced with defaults, so readers need no null checks.
			domain = domain == null ? AcousticDomainKey.unknown() : domain;
			initialLeg = initialLeg == null ? InitialLegEvidence.unavailable() : initialLeg;
		}

		private static Result failure(final int legsCast, final int authorityFailures,
				final AcousticDomainKey domain, final String reason,
				final InitialLegEvidence initialLeg) {
			return new Result(false, -1, 0.0D, 0.0D, legsCast, authorityFailures, domain, reason,
					initialLeg);
		}

		/**
		 * Used where no leg has been cast, so the evidence is unavailable.
		 */
		private static Result failure(final int legsCast, final int authorityFailures,
				final AcousticDomainKey domain, final String reason) {
			return failure(legsCast, authorityFailures, domain, reason,
					InitialLegEvidence.unavailable());
		}
	}
}
