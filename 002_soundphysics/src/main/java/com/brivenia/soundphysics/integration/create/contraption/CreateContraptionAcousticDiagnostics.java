/*
 * Keeps process-wide counters for the Create contraption acoustic integration and turns them into
 * text for status output. The record methods bump atomic counters from any thread; the failure
 * recorders also route through warn, which rate-limits log output per reason key. summary combines
 * these cumulative totals with per-snapshot current counts, spaceLines describes up to eight
 * spaces, and reset zeroes everything.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.brivenia.soundphysics.Loggers;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;

/** Bounded integration diagnostics. */
final class CreateContraptionAcousticDiagnostics {
	/**
	 * Cap on distinct reason keys in WARNING_COUNTS; once reached, new reasons share one
	 * "category:other" key per category.
	 */
	private static final int MAX_WARNING_REASONS = 64;
	/**
	 * Occurrence count per bounded reason key, used to decide which warnings get logged.
	 */
	private static final ConcurrentHashMap<String, AtomicLong> WARNING_COUNTS =
			new ConcurrentHashMap<>();
	private static final AtomicLong PUBLICATION_BUILDS = new AtomicLong();
	private static final AtomicLong GEOMETRY_BUILDS = new AtomicLong();
	private static final AtomicLong GEOMETRY_REBUILDS = new AtomicLong();
	private static final AtomicLong POSE_SAMPLES = new AtomicLong();
	private static final AtomicLong STALE_EXCLUSIONS = new AtomicLong();
	private static final AtomicLong CANDIDATES = new AtomicLong();
	private static final AtomicLong SELECTED_CANDIDATES = new AtomicLong();
	private static final AtomicLong RAYS = new AtomicLong();
	private static final AtomicLong HITS = new AtomicLong();
	private static final AtomicLong LOOKUPS = new AtomicLong();
	private static final AtomicLong OCCUPIED_OWNERSHIP = new AtomicLong();
	private static final AtomicLong AIR_OWNERSHIP = new AtomicLong();
	private static final AtomicLong OVERLAY_FAILURES = new AtomicLong();
	private static final AtomicLong HOST_FAILURES = new AtomicLong();
	private static final AtomicLong TRANSFORM_FAILURES = new AtomicLong();
	private static final AtomicLong OUT_OF_HOST_BOUNDS = new AtomicLong();

	private CreateContraptionAcousticDiagnostics() {
	}

	static void recordPublicationBuild() {
		PUBLICATION_BUILDS.incrementAndGet();
	}

	static void recordGeometryBuild(final boolean rebuild) {
		(rebuild ? GEOMETRY_REBUILDS : GEOMETRY_BUILDS).incrementAndGet();
	}

	static void recordPoseSample() {
		POSE_SAMPLES.incrementAndGet();
	}

	/**
	 * Zero and negative counts are ignored, so totals never go down here; recordCandidates follows
	 * the same rule.
	 */
	static void recordStaleExclusions(final int count) {
		if (count > 0) {
			STALE_EXCLUSIONS.addAndGet(count);
		}
	}

	static void recordCandidates(final int candidates, final int selected) {
		if (candidates > 0) {
			CANDIDATES.addAndGet(candidates);
		}
		if (selected > 0) {
			SELECTED_CANDIDATES.addAndGet(selected);
		}
	}

	static void recordRay(final boolean createHit) {
		RAYS.incrementAndGet();
		if (createHit) {
			HITS.incrementAndGet();
		}
	}

	/**
	 * Every lookup is counted; only a non-null candidate adds to occupied or air ownership.
	 */
	static void recordLookup(
			@Nullable final CreateContraptionAcousticSpace.OwnershipCandidate selected) {
		LOOKUPS.incrementAndGet();
		if (selected == null) {
			return;
		}
		(selected.occupied() ? OCCUPIED_OWNERSHIP : AIR_OWNERSHIP).incrementAndGet();
	}

	/**
	 * Counts the failure without logging; operation and throwable are not used.
	 */
	static void recordBoundaryOverlayFailure(final String operation, final Throwable throwable) {
		OVERLAY_FAILURES.incrementAndGet();
	}

	static void recordInternalOverlayFailure(final String reason,
			@Nullable final Throwable throwable) {
		OVERLAY_FAILURES.incrementAndGet();
		warn("overlay", reason, throwable, null);
	}

	static void recordHostFailure(final String reason, @Nullable final Throwable throwable) {
		HOST_FAILURES.incrementAndGet();
		warn("host", reason, throwable, null);
	}

	static void recordTransformFailure(final String reason, @Nullable final Throwable throwable) {
		TRANSFORM_FAILURES.incrementAndGet();
		warn("transform", reason, throwable, null);
	}

	/**
	 * Logged with the acoustic id as the space, under the fixed reason
	 * geometry_outside_publication_bounds.
	 */
	static void recordOutOfHostBounds(final String acousticId) {
		OUT_OF_HOST_BOUNDS.incrementAndGet();
		warn("host", "geometry_outside_publication_bounds", null, acousticId);
	}

	/**
	 * A null snapshot yields zero spaces, hosts and current counts; dynamicSounds is dereferenced
	 * and must not be null. Hosts are counted as distinct acoustic ids, so two spaces on one host
	 * count once. Each "(current=...)" shows the snapshot's own figure beside the cumulative total
	 * before it.
	 */
	static String summary(final boolean initializationAttempted, final boolean supported,
			final boolean initialized, final boolean enabled, final boolean sableHostSupport,
			final CreateContraptionAcousticSnapshot snapshot,
			final int cacheSize,
			final CreateContraptionDynamicSoundTracker dynamicSounds) {
		final List<CreateContraptionAcousticSpace> spaces =
				snapshot == null ? List.of() : snapshot.spaces();
		final Set<String> hosts = spaces.stream()
				.map(space -> space.host().acousticId())
				.collect(Collectors.toUnmodifiableSet());
		final int ownershipCacheEntries = spaces.stream()
				.mapToInt(space -> space.geometry().ownershipCacheSize()).sum();
		final int currentStale = snapshot == null ? 0 : snapshot.staleExclusions();
		final int currentTransformFailures =
				snapshot == null ? 0 : snapshot.transformFailures();
		final int currentHostFailures = snapshot == null ? 0 : snapshot.hostFailures();
		final int currentOutOfBounds = snapshot == null ? 0 : snapshot.outOfHostBounds();
		return "Create contraptions: initializationAttempted=" + initializationAttempted
				+ ", supported=" + supported
				+ ", initialized=" + initialized
				+ ", enabled=" + enabled
				+ ", sableHostSupport=" + sableHostSupport
				+ ", hosts=" + hosts.size()
				+ ", spaces=" + spaces.size()
				+ ", cache=" + cacheSize
				+ ", airCache=" + ownershipCacheEntries
				+ ", builds=" + PUBLICATION_BUILDS.get()
				+ ", geometryBuilds=" + GEOMETRY_BUILDS.get()
				+ ", rebuilds=" + GEOMETRY_REBUILDS.get()
				+ ", poses=" + POSE_SAMPLES.get()
				+ ", staleExclusions=" + STALE_EXCLUSIONS.get()
				+ "(current=" + currentStale + ")"
				+ ", candidates=" + CANDIDATES.get()
				+ ", selectedCandidates=" + SELECTED_CANDIDATES.get()
				+ ", rays=" + RAYS.get()
				+ ", hits=" + HITS.get()
				+ ", lookups=" + LOOKUPS.get()
				+ ", occupiedOwnership=" + OCCUPIED_OWNERSHIP.get()
				+ ", airOwnership=" + AIR_OWNERSHIP.get()
				+ ", dynamicStates=" + dynamicSounds.size()
				+ ", dynamicUpdates=" + dynamicSounds.dynamicUpdates()
				+ ", finalClears=" + dynamicSounds.finalClears()
				+ ", overlayFailures=" + OVERLAY_FAILURES.get()
				+ ", hostFailures=" + HOST_FAILURES.get()
				+ "(current=" + currentHostFailures + ")"
				+ ", transformFailures=" + TRANSFORM_FAILURES.get()
				+ "(current=" + currentTransformFailures + ")"
				+ ", outOfHostBounds=" + OUT_OF_HOST_BOUNDS.get()
				+ "(current=" + currentOutOfBounds + ")";
	}

	static List<String> spaceLines(final CreateContraptionAcousticSnapshot snapshot,
			final int requestedLimit) {
		// Null or empty snapshots and non-positive limits give an empty list; larger limits are
		// capped at 8, so a request for 20 yields at most 8 lines in snapshot order.
		if (snapshot == null || snapshot.spaces().isEmpty() || requestedLimit <= 0) {
			return List.of();
		}
		final int limit = Math.min(8, requestedLimit);
		return snapshot.spaces().stream().limit(limit).map(space -> {
			final CreateContraptionGeometry geometry = space.geometry();
			return "Create space: id=" + space.acousticId()
					+ ", host=" + space.host().acousticId()
					+ ", entity=" + space.entityId()
					+ ", type=" + space.entityType()
					+ ", revision=" + geometry.revision()
					+ ", blocks=" + geometry.states().size()
					+ ", shell=" + geometry.collisionShell().size()
					+ ", airCache=" + geometry.ownershipCacheSize()
					+ ", localBounds=" + bounds(geometry.localBounds())
					+ ", worldBounds=" + bounds(space.worldBounds())
					+ ", poseSignature=" + space.pose().signature()
					+ ", hostMembership=" + space.host().membershipSignature();
		}).toList();
	}

	/**
	 * Clearing WARNING_COUNTS means the next warning for any reason logs again as count 1.
	 */
	static void reset() {
		PUBLICATION_BUILDS.set(0L);
		GEOMETRY_BUILDS.set(0L);
		GEOMETRY_REBUILDS.set(0L);
		POSE_SAMPLES.set(0L);
		STALE_EXCLUSIONS.set(0L);
		CANDIDATES.set(0L);
		SELECTED_CANDIDATES.set(0L);
		RAYS.set(0L);
		HITS.set(0L);
		LOOKUPS.set(0L);
		OCCUPIED_OWNERSHIP.set(0L);
		AIR_OWNERSHIP.set(0L);
		OVERLAY_FAILURES.set(0L);
		HOST_FAILURES.set(0L);
		TRANSFORM_FAILURES.set(0L);
		OUT_OF_HOST_BOUNDS.set(0L);
		WARNING_COUNTS.clear();
	}

	private static String bounds(final AABB bounds) {
		// Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
		return String.format(Locale.ROOT, "[%.3f,%.3f,%.3f -> %.3f,%.3f,%.3f]",
				bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY,
				bounds.maxZ);
	}

	private static void warn(final String category, final String reason,
			@Nullable final Throwable throwable,
			@Nullable final String acousticId) {
		// Known keys are always reused; a new key is admitted only while fewer than 64 exist.
		final String warningReason = boundedReason(category, reason, throwable);
		final String key;
		if (WARNING_COUNTS.containsKey(warningReason)
				|| WARNING_COUNTS.size() < MAX_WARNING_REASONS) {
			key = warningReason;
		} else {
			key = category + ":other";
		}
		final long count = WARNING_COUNTS.computeIfAbsent(key,
				ignored -> new AtomicLong()).incrementAndGet();
		// Logs the first occurrence and then every 200th, e.g. counts 1, 200, 400.
		if (count == 1L || count % 200L == 0L) {
			// Only the throwable's message is logged, not its stack trace; a missing throwable or
			// message shows "none".
			final String detail = throwable != null && throwable.getMessage() != null
					? throwable.getMessage()
					: "none";
			Loggers.warn(
					"Create contraption acoustic {} warning "
							+ "(reason={}, count={}, space={}, detail={})",
					category, key, count, acousticId == null ? "none" : acousticId,
					detail);
		}
	}

	/**
	 * Builds "category:reason:ThrowableType". Blank or null reasons become "unknown", characters
	 * other than letters, digits, '_', '.' and '-' become '_', and the reason is cut to 80
	 * characters; e.g. category "transform", reason "bad pose!" and an IllegalStateException give
	 * "transform:bad_pose_:IllegalStateException".
	 */
	private static String boundedReason(final String category, final String reason,
			@Nullable final Throwable throwable) {
		String normalized = reason == null || reason.isBlank() ? "unknown" : reason;
		normalized = normalized.replaceAll("[^A-Za-z0-9_.-]", "_");
		if (normalized.length() > 80) {
			normalized = normalized.substring(0, 80);
		}
		final String throwableType =
				throwable == null ? "none" : throwable.getClass().getSimpleName();
		return category + ":" + normalized + ":" + throwableType;
	}
}
