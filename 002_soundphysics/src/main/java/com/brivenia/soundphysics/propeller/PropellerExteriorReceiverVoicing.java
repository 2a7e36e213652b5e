package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.multipath.ApertureMouthConstraint;
import com.brivenia.soundphysics.multipath.CollisionShapeTopology;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PropellerExteriorReceiverVoicing {
	/**
	 * prune keeps at most this many groups, and capture visits at most MAX_GROUPS *
	 * MAX_MOUTHS_PER_GROUP = 32 mouth slots per batch.
	 */
	public static final int MAX_GROUPS = 16;
	/**
	 * request() takes at most this many physical routes per call and evicts an unselected cached
	 * mouth before a new one would exceed it.
	 */
	public static final int MAX_MOUTHS_PER_GROUP = 2;
	/**
	 * A direct sample pattern with more points than this fails the request with
	 * "canonical_direct_pattern_unavailable" instead of sizing a larger job.
	 */
	public static final int MAX_DIRECT_SAMPLES = 64;
	/**
	 * needsJob restarts sampling once a result with an identical key is this many ticks old; e.g.
	 * produced at tick 100, a new job is started from tick 105 on.
	 */
	public static final int REFRESH_AFTER_TICKS = 5;
	/**
	 * Window within which readEvidence serves an exact-key result as non-fallback, and the maximum
	 * gap since last selection for a slot to stay eligible for work.
	 */
	public static final int MAX_RESULT_AGE_TICKS = 10;
	/**
	 * Age limit for reusing an available result whose key differs only in pose buckets (hard or
	 * presentation identity still matches).
	 */
	public static final int MAX_POSE_COMPATIBLE_STALE_TICKS = 20;
	/**
	 * Longest staleness tolerated anywhere: groups untouched, inactive mouths unselected, or
	 * exact-key results older than this are dropped or no longer served.
	 */
	public static final int MAX_STABLE_COMPATIBLE_STALE_TICKS = 120;
	/**
	 * Distance along the mouth patch normal from the projected listener point to the receiver, in
	 * the mouth host's local units.
	 */
	public static final double OUTWARD_OFFSET = 0.2;
	/**
	 * validPlacement starts its clearance ray this far outward from the mouth surface, so the ray
	 * does not begin on the surface itself.
	 */
	private static final double VALIDATION_INSET = 0.01;
	/**
	 * Cache keyed by group id; it is read and modified by request(), capture/current in work
	 * batches, workStats and the clear/remove methods, and a concurrent map lets removeIf run
	 * while those loops iterate it.
	 */
	private static final Map<String, GroupSlot> GROUPS = new ConcurrentHashMap<>();
	/**
	 * Key of the entry that last received an operation; capture uses it to start each new batch
	 * just after that key, giving round-robin service across batches.
	 */
	private static PropellerExteriorReceiverVoicing.WorkKey lastServed;

	private PropellerExteriorReceiverVoicing() {}

	/**
	 * Convenience overload that evaluates the request under the quality policy in effect right
	 * now.
	 */
	public static List<PropellerExteriorReceiverVoicing.Observation> request(
			String groupId,
			AcousticScene scene,
			AcousticSceneContext sourceContext,
			String sourceHost,
			long physicalOwnerToken,
			Map<Integer, Long> members,
			PropellerGroupControlEpoch.EmitterGeometry geometry,
			Vec3 listenerPosition,
			List<MultipathRouteSearch.Candidate> selectedRoutes,
			long gameTime,
			float absorptionCoefficient
	) {
		return request(
				EffectiveQualityPolicy.current(),
				groupId, scene, sourceContext, sourceHost, physicalOwnerToken, members, geometry, listenerPosition, selectedRoutes, gameTime, absorptionCoefficient
		);
	}

	public static List<PropellerExteriorReceiverVoicing.Observation> request(
			EffectiveQualityPolicy quality,
			String groupId,
			AcousticScene scene,
			AcousticSceneContext sourceContext,
			String sourceHost,
			long physicalOwnerToken,
			Map<Integer, Long> members,
			PropellerGroupControlEpoch.EmitterGeometry geometry,
			Vec3 listenerPosition,
			List<MultipathRouteSearch.Candidate> selectedRoutes,
			long gameTime,
			float absorptionCoefficient
	) {
		// Nothing is computed when quality is disabled (unless the root debug override is on) or
		// when multipath is off under any setting.
		if (!(quality.enabled() || DiagnosticRuntimeOverrides.isRootDebug()) || !quality.multipath()) {
			return List.of();
		}

		// A call without group, scene, source context, geometry or at least one member produces no
		// observations and leaves the cache untouched.
		if (groupId == null || scene == null || sourceContext == null || geometry == null || members == null || members.isEmpty()) {
			return List.of();
		}

		// Only the first two routes in the caller's order that pass physicalRoute are kept, so the
		// caller's ordering decides which mouths get voiced.
		List<MultipathRouteSearch.Candidate> physical = selectedRoutes == null
				? List.of()
				: selectedRoutes.stream()
				.filter(PropellerExteriorReceiverVoicing::physicalRoute)
				.limit(MAX_MOUTHS_PER_GROUP)
				.toList();

		// Groups are created on first request; updating touchedTick below keeps this one from
		// being removed by prune for the next 120 ticks.
		GroupSlot group = GROUPS.computeIfAbsent(groupId, ignored -> new GroupSlot());

		// The group lock serializes request() calls for one group; each mouth is also locked
		// separately because work batches lock mouth slots but not groups.
		synchronized (group) {
			group.touchedTick = gameTime;
			// The member snapshot (source id to generation) is what removeSource matches against
			// and what each Request copies for its generation checks.
			group.members = Map.copyOf(members == null ? Map.of() : members);
			Set<String> selectedIds = physical.stream()
					.map(MultipathRouteSearch.Candidate::stableId)
					.collect(Collectors.toSet());

			// Mouths not selected this call are deactivated and lose any running job, whose
			// accounted work is then counted as wasted; the slot and its last result stay cached.
			group.mouths.forEach((id, slot) -> {
				synchronized (slot) {
					if (!selectedIds.contains(id)) {
						slot.active = false;
						cancelJob(slot);
					}
				}
			});
			// An inactive mouth is dropped once unselected for over 120 ticks (last selected at
			// 100, removed from tick 221) or as soon as its prior surface no longer passes
			// inactiveMouthStillOpen in this scene.
			group.mouths.entrySet().removeIf(entry ->
					!entry.getValue().active && (gameTime - entry.getValue().lastSelectedTick > MAX_STABLE_COMPATIBLE_STALE_TICKS
							|| !inactiveMouthStillOpen(scene, entry.getValue().request)));

			ArrayList<PropellerExteriorReceiverVoicing.Observation> observations = new ArrayList<>(physical.size());
			for (MultipathRouteSearch.Candidate route : physical) {
				// Before a third mouth is added, the unselected mouth with the oldest
				// lastSelectedTick (ties broken by id) is evicted; with at most two selected ids
				// and one of them being this new route, at least one of two or more cached slots
				// is unselected.
				if (!group.mouths.containsKey(route.stableId()) && group.mouths.size() >= MAX_MOUTHS_PER_GROUP) {
					group.mouths.entrySet().stream()
							.filter(entry -> !selectedIds.contains(entry.getKey()))
							.min(Comparator.<Map.Entry<String, PropellerExteriorReceiverVoicing.MouthSlot>>comparingLong(entry -> entry.getValue().lastSelectedTick)
									.thenComparing(Map.Entry::getKey))
							.map(Map.Entry::getKey)
							.ifPresent(group.mouths::remove);
				}

				// Mouth slots are keyed by the route's stable id, so a route that keeps its id
				// keeps its results and history across calls.
				MouthSlot mouth = group.mouths.computeIfAbsent(route.stableId(), ignored -> new MouthSlot());
				synchronized (mouth) {
					mouth.active = true;
					mouth.lastSelectedTick = gameTime;
					// The request is rebuilt on every call; validation failures come back as a
					// Request.failed that carries a failureReason instead of throwing.
					PropellerExteriorReceiverVoicing.Request request = buildRequest(
							quality, groupId, scene, sourceContext, sourceHost, physicalOwnerToken, group.members,
							geometry, listenerPosition, route, gameTime, absorptionCoefficient);
					// Without an intrinsic local emitter frame, the local frame is rebuilt from
					// world positions each call; reusing the prior frame when it is equal within a
					// few ULP keeps the key stable so rounding jitter does not restart the job.
					if (geometry.localReceiverEmitter() == null) {
						request = request.retainEquivalentLocalFrame(mouth.request);
					}
					// A change of presentation identity means the old result belongs to another
					// lineage: the fallback clock restarts and the stored result and exposure
					// history are discarded.
					if (mouth.request == null
							|| !mouth.request.key().presentationIdentity()
							.equals(request.key().presentationIdentity())) {
						mouth.fallbackStartedTick = gameTime;
						mouth.completed = null;
						mouth.history = null;
					}
					mouth.request = request;

					// A failed request gets an immediate unavailable result stamped at this tick,
					// and any running job is cancelled since it measures a request that no longer
					// holds.
					if (request.failureReason() != null) {
						cancelJob(mouth);
						mouth.completed = new PropellerExteriorReceiverVoicing.Completed(unavailable(
								request, gameTime, request.failureReason(), 0, 0, 0L), null, null);
						mouth.lastDisposition = PropellerExteriorReceiverVoicing.JobDisposition.UNAVAILABLE;
						mouth.lastReason = request.failureReason();
					} else if (needsJob(mouth, request, gameTime)) {
						PropellerExteriorReceiverVoicing.ReceiverHistory history = mouth.history != null
								&& mouth.history.key().sameReceiverHistory(request.key())
								? mouth.history : null;
						// The old job is cancelled before replacement so its accounted rays and
						// time are moved into the wasted counters.
						cancelJob(mouth);
						mouth.job = new PropellerExteriorReceiverVoicing.Job(request, history, quality);
						mouth.jobStarts++;
					}

					// Every physical route yields an observation now, even when the job has only
					// just started; read falls back to provisional values in that case.
					observations.add(read(mouth, request, route.cutoff(), gameTime));
				}
			}

			// Pruning runs after this group was touched, so it can only remove other groups by
			// age, or this one only when over the group limit by touch order.
			prune(gameTime);
			return List.copyOf(observations);
		}
	}

	/**
	 * Each call builds and closes a fresh batch, so one call performs at most one operation and
	 * fairness across calls comes from lastServed.
	 */
	public static boolean step(Minecraft client) {
		try (PropellerExteriorReceiverVoicing.WorkBatch batch = new PropellerExteriorReceiverVoicing.WorkBatch()) {
			return batch.step(client);
		}
	}

	/**
	 * Test entry point that steps jobs against a given scene instead of selecting scenes through
	 * the client.
	 */
	public static boolean stepForTests(AcousticScene ownerScene, long tick) {
		try (PropellerExteriorReceiverVoicing.WorkBatch batch = new PropellerExteriorReceiverVoicing.WorkBatch()) {
			return batch.stepForTests(ownerScene, tick);
		}
	}

	/**
	 * Snapshot of eligible jobs for a single tick; repeated advance calls on one instance service
	 * entries in rotation, and the batch closes itself when asked to work on another tick. The
	 * counters feed stats().
	 */
	public static final class WorkBatch implements AutoCloseable {
		private ArrayList<PropellerExteriorReceiverVoicing.WorkEntry> entries;
		private long tick;
		private int cursor;
		private boolean closed;
		private int builds;
		private int slotVisits;
		private int entryVisits;
		private int operations;
		private int completions;
		private int staleEntries;
		private long buildNanos;
		private long maximumQueueAgeTicks;
		private long maximumServiceAgeTicks;
		private long wastedRays;
		private long wastedNanos;

		/**
		 * Work runs only on the client thread with a loaded level, using the level's game time as
		 * the batch tick.
		 */
		public boolean step(Minecraft client) {
			if (client == null || client.level == null || !client.isSameThread()) {
				return false;
			}
			return advance(client, null, client.level.getGameTime());
		}

		public boolean stepForTests(AcousticScene scene, long gameTime) {
			return advance(null, scene, gameTime);
		}

		/**
		 * Captures entries lazily on first use; a call for a different tick closes the batch and
		 * returns false, so a batch never spans ticks. Each call performs exactly one operation on
		 * the first still-current entry from the cursor and returns true, or returns false after
		 * one full lap with nothing current.
		 */
		private boolean advance(Minecraft client, AcousticScene scene, long gameTime) {
			if (closed) {
				return false;
			}
			if (entries == null) {
				capture(gameTime);
			}
			if (gameTime != tick) {
				close();
				return false;
			}
			// The loop visits each index at most once per call, wrapping; with 3 entries and
			// cursor 2 it looks at 2, 0, 1 and leaves the cursor after the entry it served.
			for (int visited = 0; visited < entries.size(); visited++) {
				int index = cursor;
				cursor = (cursor + 1) % entries.size();
				PropellerExteriorReceiverVoicing.WorkEntry entry = entries.get(index);
				if (entry == null) {
					continue;
				}
				entryVisits++;
				MouthSlot slot = entry.slot();
				PropellerExteriorReceiverVoicing.Job job = entry.job();
				long beforeWastedRays;
				long beforeWastedNanos;
				long beforeCompletions;
				synchronized (slot) {
					// Entries are revalidated under the slot lock because request() may have
					// replaced the slot, the job or the request since capture; stale entries are
					// nulled so later calls skip them.
					if (!current(entry, tick)) {
						entries.set(index, null);
						staleEntries++;
						continue;
					}
					// Counters are snapshotted so the batch can add only this operation's deltas
					// after finishStep.
					beforeWastedRays = slot.wastedRays;
					beforeWastedNanos = slot.wastedNanos;
					beforeCompletions = slot.jobCompletions;
				}
				// Queue age is measured only on a job's first service; a job requested at tick 100
				// and first served at 103 records 3.
				if (job.lastServiceTick == Long.MIN_VALUE) {
					maximumQueueAgeTicks = Math.max(maximumQueueAgeTicks, tick - job.request.requestedTick());
				}
				// Service age is the gap since the job was last served, or since it was requested
				// if never served.
				maximumServiceAgeTicks = Math.max(maximumServiceAgeTicks,
						tick - (job.lastServiceTick == Long.MIN_VALUE ? job.request.requestedTick() : job.lastServiceTick));
				// Recording lastServed before stepping lets the next capture resume after this
				// entry whatever the step returns.
				job.lastServiceTick = tick;
				lastServed = entry.key();
				// The job step runs outside the slot lock; request() can cancel or replace
				// slot.job meanwhile, and the second locked block detects that by comparing
				// slot.job with this job.
				PropellerExteriorReceiverVoicing.Completed completed = client == null
						? job.stepScene(scene, tick)
						: job.step(client, tick);
				synchronized (slot) {
					// If the entry went stale or the quality settings changed during the step, the
					// job is cancelled here so finishStep treats this operation's work as wasted.
					if ((!current(entry, tick) || !job.qualityCompatible()) && slot.job == job) {
						cancelJob(slot);
					}
					finishStep(slot, job, completed);
					wastedRays += slot.wastedRays - beforeWastedRays;
					wastedNanos += slot.wastedNanos - beforeWastedNanos;
					completions += (int) (slot.jobCompletions - beforeCompletions);
					// Once the slot no longer owns this job (finished, cancelled or replaced) the
					// entry is nulled and not served again in this batch.
					if (slot.job != job) {
						entries.set(index, null);
					}
				}
				operations++;
				return true;
			}
			return false;
		}

		/**
		 * Prunes stale groups, collects eligible slots (at most 32 visited), sorts them by group
		 * then mouth id, and positions the cursor on the first key after lastServed. With keys
		 * a/1, a/2, b/1 and lastServed a/2 the cursor lands on index 2; if every key is at or
		 * before lastServed it wraps to 0.
		 */
		private void capture(long gameTime) {
			tick = gameTime;
			long start = System.nanoTime();
			entries = new ArrayList<>();
			if (!GROUPS.isEmpty()) {
				builds++;
				prune(tick);
				outer:
				for (Map.Entry<String, PropellerExteriorReceiverVoicing.GroupSlot> groupEntry : GROUPS.entrySet()) {
					for (Map.Entry<String, PropellerExteriorReceiverVoicing.MouthSlot> mouth : groupEntry.getValue().mouths.entrySet()) {
						// The visit cap bounds capture cost even if more mouths are cached than
						// the per-group limits would allow.
						if (slotVisits == PropellerExteriorReceiverVoicing.MAX_GROUPS * PropellerExteriorReceiverVoicing.MAX_MOUTHS_PER_GROUP) {
							break outer;
						}
						slotVisits++;
						MouthSlot slot = mouth.getValue();
						synchronized (slot) {
							// The job reference captured here is what current() later compares
							// against slot.job to detect replacement.
							if (PropellerExteriorReceiverVoicing.eligible(slot, tick)) {
								entries.add(new PropellerExteriorReceiverVoicing.WorkEntry(new PropellerExteriorReceiverVoicing.WorkKey(groupEntry.getKey(), mouth.getKey()), groupEntry.getValue(), slot, slot.job));
							}
						}
					}
				}
				// Sorting makes service order independent of hash-map iteration order, which the
				// lastServed comparison relies on.
				entries.sort(Comparator.comparing(PropellerExteriorReceiverVoicing.WorkEntry::key));
				if (lastServed != null) {
					while (cursor < entries.size() && entries.get(cursor).key().compareTo(lastServed) <= 0) {
						cursor++;
					}
					if (cursor == entries.size()) {
						cursor = 0;
					}
				}
			}
			buildNanos = System.nanoTime() - start;
		}

		/**
		 * Returns the counters accumulated by this batch; they are per batch, not global.
		 */
		public PropellerExteriorReceiverVoicing.BatchStats stats() {
			return new PropellerExteriorReceiverVoicing.BatchStats(builds, slotVisits, entryVisits, operations, completions, staleEntries, buildNanos, maximumQueueAgeTicks, maximumServiceAgeTicks, wastedRays, wastedNanos);
		}

		/**
		 * After close, advance returns false for any tick and the captured entries are released.
		 */
		@Override
		public void close() {
			closed = true;
			if (entries != null) {
				entries.clear();
			}
		}
	}

	/**
	 * A slot is eligible when it is active, holds a job whose quality settings still match, has a
	 * request, and was selected at most 10 ticks before the tick (selected at 50, eligible through
	 * 60, and not for earlier ticks).
	 */
	private static boolean eligible(PropellerExteriorReceiverVoicing.MouthSlot slot, long tick) {
		return slot.active
				&& slot.job != null
				&& slot.job.qualityCompatible()
				&& slot.request != null
				&& tick >= slot.lastSelectedTick
				&& tick - slot.lastSelectedTick <= MAX_RESULT_AGE_TICKS;
	}

	/**
	 * An entry is current only while the same group and slot objects are still mapped, the slot is
	 * eligible, holds the captured job, and its request still has the captured hard identity.
	 */
	private static boolean current(PropellerExteriorReceiverVoicing.WorkEntry entry, long tick) {
		return GROUPS.get(entry.key().group()) == entry.group()
				&& entry.group().mouths.get(entry.key().mouth()) == entry.slot()
				&& eligible(entry.slot(), tick)
				&& entry.slot().job == entry.job()
				&& entry.compatible(entry.slot().request);
	}

	/**
	 * Orders keys by group id, then mouth id, using plain string comparison.
	 */
	private record WorkKey(String group, String mouth) implements Comparable<PropellerExteriorReceiverVoicing.WorkKey> {
		@Override
		public int compareTo(PropellerExteriorReceiverVoicing.WorkKey other) {
			int c = group.compareTo(other.group);
			return c != 0 ? c : mouth.compareTo(other.mouth);
		}
	}

	/**
	 * Holds what was true at capture time: the group and slot objects, the job, and the hard
	 * identity of the job's request, so current() can detect any of them changing.
	 */
	private static final class WorkEntry {
		private final PropellerExteriorReceiverVoicing.WorkKey key;
		private final PropellerExteriorReceiverVoicing.GroupSlot group;
		private final PropellerExteriorReceiverVoicing.MouthSlot slot;
		private final PropellerExteriorReceiverVoicing.Job job;
		private final PropellerExteriorReceiverVoicing.HardIdentity identity;
		private PropellerExteriorReceiverVoicing.Request validatedRequest;

		WorkEntry(PropellerExteriorReceiverVoicing.WorkKey key, PropellerExteriorReceiverVoicing.GroupSlot group, PropellerExteriorReceiverVoicing.MouthSlot slot, PropellerExteriorReceiverVoicing.Job job) {
			this.key = key;
			this.group = group;
			this.slot = slot;
			this.job = job;
			this.identity = job.request.key().hardIdentity();
		}

		PropellerExteriorReceiverVoicing.WorkKey key() {
			return key;
		}

		PropellerExteriorReceiverVoicing.GroupSlot group() {
			return group;
		}

		PropellerExteriorReceiverVoicing.MouthSlot slot() {
			return slot;
		}

		PropellerExteriorReceiverVoicing.Job job() {
			return job;
		}

		/**
		 * Caches the last request reference that passed, so repeated checks against the same
		 * Request object skip rebuilding its key; a mismatch is not cached and returns false each
		 * time.
		 */
		boolean compatible(PropellerExteriorReceiverVoicing.Request request) {
			if (validatedRequest != request) {
				if (!identity.equals(request.key().hardIdentity())) {
					return false;
				}
				validatedRequest = request;
			}
			return true;
		}
	}

	/**
	 * Per-batch counters; EMPTY is the all-zero value.
	 */
	public record BatchStats(int builds, int slotVisits, int entryVisits, int operations, int completions, int staleEntries, long buildNanos, long maximumQueueAgeTicks, long maximumServiceAgeTicks, long wastedRays, long wastedNanos) {
		public static final PropellerExteriorReceiverVoicing.BatchStats EMPTY = new PropellerExteriorReceiverVoicing.BatchStats(0, 0, 0, 0, 0, 0, 0L, 0L, 0L, 0L, 0L);
	}

	/**
	 * Charges the work done since the last accounting to the slot. If the slot no longer owns the
	 * job, that work is wasted. A revision abort cancels the job but keeps the previous completed
	 * result for fallback. Any other result replaces the stored one and frees the slot for a new
	 * job. A null result (still sampling) only updates accounting.
	 */
	private static void finishStep(PropellerExteriorReceiverVoicing.MouthSlot slot, PropellerExteriorReceiverVoicing.Job job, @Nullable PropellerExteriorReceiverVoicing.Completed completed) {
		synchronized (slot) {
			long nanos = job.workNanos - job.accountedNanos;
			int rays = job.rayCasts() - job.accountedRays;
			slot.chargedNanos += nanos;
			slot.chargedRays += rays;
			// Accounted totals are advanced before branching, so a cancelJob below adds the job's
			// full accounted totals to the wasted counters.
			job.accountedNanos = job.workNanos;
			job.accountedRays = job.rayCasts();
			if (slot.job != job) {
				slot.wastedNanos += nanos;
				slot.wastedRays += rays;
			} else if (completed != null && completed.disposition() == PropellerExteriorReceiverVoicing.JobDisposition.REVISION_ABORTED) {
				cancelJob(slot);
				slot.lastDisposition = completed.disposition();
				slot.lastReason = completed.observation().reason();
			} else if (completed != null) {
				slot.completed = completed;
				slot.lastDisposition = completed.disposition();
				slot.lastReason = completed.observation().reason();
				// History is replaced only when a measured result carries one; unavailable results
				// keep the previous history for the next job.
				if (completed.history != null) {
					slot.history = completed.history;
				}
				slot.job = null;
				slot.jobCompletions++;
			}
		}
	}

	/**
	 * Does nothing without a job; otherwise records the cancellation, adds the job's accounted
	 * rays and time (work already charged) to wasted, and frees the slot.
	 */
	private static void cancelJob(PropellerExteriorReceiverVoicing.MouthSlot slot) {
		if (slot.job == null) {
			return;
		}
		slot.jobCancellations++;
		slot.lastDisposition = PropellerExteriorReceiverVoicing.JobDisposition.CANCELED;
		slot.lastReason = "request_replaced_or_omitted";
		slot.wastedRays += slot.job.accountedRays;
		slot.wastedNanos += slot.job.accountedNanos;
		slot.job = null;
	}

	/**
	 * Unknown group or route yields an all-zero record rather than null.
	 */
	public static PropellerExteriorReceiverVoicing.WorkStats workStats(String groupId, String routeId) {
		PropellerExteriorReceiverVoicing.GroupSlot group = GROUPS.get(groupId);
		PropellerExteriorReceiverVoicing.MouthSlot slot = group == null ? null : group.mouths.get(routeId);
		if (slot == null) {
			return new PropellerExteriorReceiverVoicing.WorkStats(0L, 0L, 0L, 0L, 0L, 0L, 0L);
		}
		synchronized (slot) {
			return new PropellerExteriorReceiverVoicing.WorkStats(slot.jobStarts, slot.jobCompletions, slot.jobCancellations, slot.chargedRays, slot.chargedNanos, slot.wastedRays, slot.wastedNanos);
		}
	}

	public record WorkStats(long starts, long completions, long cancellations, long chargedRays, long chargedNanos, long wastedRays, long wastedNanos) {}

	/**
	 * Replaces each route's tonal cutoff with its observation's finalRouteHf; routes without an
	 * observation pass through unchanged and order is kept. If two observations share a route id,
	 * the later one wins.
	 */
	public static List<MultipathRouteSearch.Candidate> apply(
			List<MultipathRouteSearch.Candidate> routes,
			List<PropellerExteriorReceiverVoicing.Observation> observations
	) {
		if (routes == null || routes.isEmpty() || observations == null || observations.isEmpty()) {
			return routes == null ? List.of() : List.copyOf(routes);
		}

		Map<String, PropellerExteriorReceiverVoicing.Observation> byRoute = new LinkedHashMap<>();
		for (PropellerExteriorReceiverVoicing.Observation observation : observations) {
			byRoute.put(observation.routeId(), observation);
		}

		return routes.stream()
				.map(route -> {
					PropellerExteriorReceiverVoicing.Observation match = byRoute.get(route.stableId());
					return match == null ? route : route.withTonalCutoff(match.finalRouteHf());
				})
				.toList();
	}

	/**
	 * Also forgets lastServed so the next batch starts from the first key.
	 */
	public static void clear() {
		GROUPS.clear();
		lastServed = null;
	}

	public static void removeGroup(String groupId) {
		GROUPS.remove(groupId);
	}

	/**
	 * Removes every group whose member snapshot contains this source, either with this exact
	 * generation or, when generation is 0 or negative, with any generation.
	 */
	public static void removeSource(int sourceId, long generation) {
		GROUPS.entrySet().removeIf(entry -> {
			Long memberGeneration = entry.getValue().members.get(sourceId);
			return memberGeneration != null
					&& (generation <= 0L || memberGeneration == generation);
		});
	}

	/**
	 * Counts all cached mouth slots, inactive ones included.
	 */
	public static int cachedMouths() {
		return GROUPS.values().stream().mapToInt(group -> group.mouths.size()).sum();
	}

	/**
	 * Validates the route's mouth geometry and the emitter sample pattern, then records everything
	 * a job needs in host-local frames plus bucketed world positions. Each failed check returns
	 * Request.failed with a reason naming the missing piece, which request() turns into an
	 * immediate unavailable result.
	 */
	private static PropellerExteriorReceiverVoicing.Request buildRequest(
			EffectiveQualityPolicy quality,
			String groupId,
			AcousticScene scene,
			AcousticSceneContext sourceContext,
			String sourceHost,
			long physicalOwnerToken,
			Map<Integer, Long> members,
			PropellerGroupControlEpoch.EmitterGeometry geometry,
			Vec3 listenerPosition,
			MultipathRouteSearch.Candidate route,
			long gameTime,
			float absorptionCoefficient
	) {
		PropellerLargeEmitterOcclusion.DirectSamplePattern pattern = geometry.directSamplePattern();
		if (!pattern.complete() || pattern.points().size() > MAX_DIRECT_SAMPLES) {
			return PropellerExteriorReceiverVoicing.Request.failed(groupId,
					route.stableId(), route.cutoff(), gameTime, "canonical_direct_pattern_unavailable");
		}

		// Walks the evidence chain null-safely; any missing link falls into the
		// "exact_mouth_surface_unavailable" failure below.
		MultipathRouteSearch.ExteriorApertureEvidence evidence = route.exteriorEvidence();
		MultipathRouteSearch.CanonicalApertureDescriptor aperture = evidence == null ? null : evidence.canonicalAperture();
		MultipathRouteSearch.PhysicalApertureDescriptor physical = aperture == null ? null : aperture.physicalAperture();
		MultipathRouteSearch.PhysicalMouthDescriptor mouth = physical == null ? null : physical.physicalMouth();
		ApertureMouthConstraint constraint = mouth == null ? null : mouth.constraint();
		if (physical == null || !physical.geometryAvailable() || mouth == null || !mouth.available()
				|| constraint == null || !constraint.available()) {
			return PropellerExteriorReceiverVoicing.Request.failed(groupId,
					route.stableId(), route.cutoff(), gameTime, "exact_mouth_surface_unavailable");
		}

		// The listener is projected onto the mouth constraint, and the patch is found by matching
		// its stable key to the projection's patch key.
		ApertureMouthConstraint.Projection projection = constraint.projectWorld(listenerPosition);
		ApertureMouthConstraint.WorldPatch patch = constraint.patches().stream()
				.filter(value -> value.stableKey().equals(projection.patchKey()))
				.findFirst()
				.orElse(null);
		if (patch == null || !PropellerExteriorReceiverVoicing.finite(projection.localPosition())) {
			return PropellerExteriorReceiverVoicing.Request.failed(groupId,
					route.stableId(), route.cutoff(), gameTime, "listener_projection_unavailable");
		}

		// The patch normal's step vector gives the outward direction used both for placing the
		// receiver and for the validation ray.
		Vec3 localNormal = new Vec3(patch.listenerNormal().step()).normalize();
		String mouthHost = patch.acousticSpaceId();
		// Placement happens in the mouth host's local frame: a projection at (1, 2, 3) with normal
		// (0, 0, 1) gives a receiver at (1, 2, 3.2).
		Vec3 localReceiver = projection.localPosition().add(localNormal.scale(OUTWARD_OFFSET));
		Vec3 worldReceiver = scene.toWorldPosition(mouthHost, localReceiver);
		Vec3 worldAxis = geometry.axis().normalize();
		if (!PropellerExteriorReceiverVoicing.finite(worldReceiver) || !PropellerExteriorReceiverVoicing.finite(worldAxis)) {
			return PropellerExteriorReceiverVoicing.Request.failed(groupId,
					route.stableId(), route.cutoff(), gameTime, "receiver_world_frame_unavailable");
		}

		// Emitter sample points are stored in the source host's frame so the job can re-project
		// them into world space when it samples.
		ArrayList<Vec3> localPoints = new ArrayList<>(pattern.points().size());
		for (Vec3 point : pattern.points()) {
			Vec3 local = scene.toLocalPosition(sourceHost, point);
			if (!PropellerExteriorReceiverVoicing.finite(local)) {
				return PropellerExteriorReceiverVoicing.Request.failed(groupId,
						route.stableId(), route.cutoff(), gameTime, "source_pattern_projection_unavailable");
			}
			localPoints.add(local);
		}
		Vec3 localPhysicalCenter = scene.toLocalPosition(sourceHost, geometry.center());
		Vec3 localCenter = scene.toLocalPosition(sourceHost, geometry.sampleCenter());
		// The local axis is derived by projecting center plus axis and subtracting the projected
		// center, so it follows the host's rotation but not its translation.
		Vec3 localAxisPoint = scene.toLocalPosition(sourceHost, geometry.center().add(geometry.axis()));
		Vec3 localAxis = localAxisPoint == null || localPhysicalCenter == null ? null : localAxisPoint.subtract(localPhysicalCenter);
		PropellerGroupControlEpoch.LocalReceiverEmitter intrinsic = geometry.localReceiverEmitter();
		// The emitter's intrinsic local frame replaces the projected one when it belongs to the
		// same host and owner token and has as many points as the pattern.
		if (intrinsic != null
				&& sourceHost.equals(geometry.acousticSpaceId())
				&& physicalOwnerToken == geometry.physicalOwnerToken()
				&& intrinsic.points().size() == pattern.points().size()) {
			localPhysicalCenter = intrinsic.physicalCenter();
			localCenter = intrinsic.sampleCenter();
			localAxis = intrinsic.axis();
			localPoints.clear();
			localPoints.addAll(intrinsic.points());
		}
		if (!PropellerExteriorReceiverVoicing.finite(localCenter) || !PropellerExteriorReceiverVoicing.finite(localPhysicalCenter)) {
			return PropellerExteriorReceiverVoicing.Request.failed(groupId,
					route.stableId(), route.cutoff(), gameTime, "source_center_projection_unavailable");
		}

		// A near-zero axis is rejected here because it is normalized when the request is built.
		if (!PropellerExteriorReceiverVoicing.finite(localAxis) || localAxis.lengthSqr() <= 1.0e-12) {
			return PropellerExteriorReceiverVoicing.Request.failed(groupId,
					route.stableId(), route.cutoff(), gameTime, "source_axis_projection_unavailable");
		}

		// The source's lifecycle generation becomes part of the key, so a reused source id
		// produces a different identity.
		long sourceGeneration = AudioSourceLifecycle.generationFor(sourceContext.sourceId());
		// A successful request has a null failureReason; apertureHf is the route's current cutoff
		// as passed in.
		return new PropellerExteriorReceiverVoicing.Request(
				groupId, route.stableId(), sourceContext.sourceId(), sourceGeneration,
				sourceContext.category(), sourceContext.sound(), scene.acousticDomainKey().diagnosticName(),
				System.identityHashCode(scene.acousticDomainKey().rootIdentity()), sourceHost, mouthHost,
				physicalOwnerToken, members, aperture.canonicalApertureId(), physical.physicalStructuralApertureId(),
				mouth.mouthFamilyId(), projection.patchKey(), projection.localPosition(), localReceiver,
				localNormal, geometry.center(), worldReceiver, worldAxis, localPhysicalCenter, localCenter, localAxis.normalize(), geometry.rpm(), List.copyOf(localPoints),
				pattern.weights(), pattern.centerIncluded(), pattern.outerSamples(), pattern.innerSamples(),
				pattern.centerWeight(), pattern.innerRadiusFactor(), pattern.outerRadiusFactor(),
				geometry.radius(), geometry.largeEmitter(), scene.acousticTopologyVersion(), route.cutoff(),
				gameTime, policyFingerprint(quality), absorptionCoefficient, null
		);
	}

	/**
	 * No new job while one is already running for the same hard identity, so pose drift alone does
	 * not restart sampling. With an exact-key result, a job is needed when the result is
	 * unavailable, from a later tick, or at least 5 ticks old (produced 100: none at 104, one at
	 * 105). Any other key needs a job.
	 */
	private static boolean needsJob(PropellerExteriorReceiverVoicing.MouthSlot slot, PropellerExteriorReceiverVoicing.Request request, long tick) {
		if (slot.job != null && slot.job.request.key().hardIdentity().equals(request.key().hardIdentity())) {
			return false;
		}

		PropellerExteriorReceiverVoicing.Observation observation = slot.completed == null ? null : slot.completed.observation;
		if (observation != null && observation.key().equals(request.key())) {
			long age = tick - observation.producedTick();
			return age < 0L || age >= REFRESH_AFTER_TICKS || !observation.available();
		}
		return true;
	}

	/**
	 * originalAge reports the age of the stored available result before any fallback relabeling,
	 * or -1 when there is none.
	 */
	private static PropellerExteriorReceiverVoicing.Observation read(PropellerExteriorReceiverVoicing.MouthSlot slot, PropellerExteriorReceiverVoicing.Request request, double apertureHf, long tick) {
		long originalAge = slot.completed != null && slot.completed.observation.available()
				? tick - slot.completed.observation.producedTick() : -1L;
		return readEvidence(slot, request, apertureHf, tick).withDemand(request, new PropellerExteriorReceiverVoicing.JobEvidence(slot.lastDisposition, slot.lastReason, originalAge));
	}

	/**
	 * Chooses what to present, in order: exact-key result within 10 ticks (fresh); exact-key
	 * available within 120 ticks (stale fallback); exact-key unavailable; available hard-identity
	 * match within 20 ticks; available presentation-identity match within 20 ticks as a seed;
	 * otherwise a pending placeholder.
	 */
	private static PropellerExteriorReceiverVoicing.Observation readEvidence(PropellerExteriorReceiverVoicing.MouthSlot slot, PropellerExteriorReceiverVoicing.Request request, double apertureHf, long tick) {
		PropellerExteriorReceiverVoicing.Completed completed = slot.completed;
		PropellerExteriorReceiverVoicing.Observation value = completed == null ? null : completed.observation;
		if (value != null) {
			// The stored result is re-voiced with the current route cutoff and current rpm before
			// any age test.
			value = currentTone(value, completed.evidence, request, apertureHf);
		}
		if (value != null && value.key().equals(request.key())) {
			long age = tick - value.producedTick();
			// With a result produced at 100: tick 108 serves it as fresh, tick 115 as
			// stale-but-compatible, and from 121 it falls through to the identity checks.
			if (age >= 0L && age <= MAX_RESULT_AGE_TICKS && value.available()) {
				return value.withAge(age, false, "none");
			}
			if (age >= 0L && age <= MAX_STABLE_COMPATIBLE_STALE_TICKS && value.available()) {
				return value.withAge(age, true, "prior_compatible_refresh_pending");
			}
			// For an unavailable exact-key result, the second withAge overrides the age with the
			// time since the fallback lineage began.
			if (!value.available()) {
				return value.withAge(Math.max(0L, age), true, "measured_unavailable_provisional")
						.withAge(fallbackAge(slot, tick), true, "measured_unavailable_provisional");
			}
		}
		if (value != null && value.key().hardIdentity().equals(request.key().hardIdentity())) {
			long age = tick - value.producedTick();
			if (value.available() && age >= 0L && age <= MAX_POSE_COMPATIBLE_STALE_TICKS) {
				return value.withAge(age, true, "prior_compatible_pose_refresh_pending");
			}
		}
		// A presentation-only match is presented as a seed, reported unavailable while keeping its
		// cutoffs, and is skipped when the current request has failed.
		if (value != null && value.available() && request.failureReason() == null
				&& value.key().presentationIdentity().equals(request.key().presentationIdentity())) {
			long age = tick - value.producedTick();
			if (age >= 0L && age <= MAX_POSE_COMPATIBLE_STALE_TICKS) {
				return value.presentationSeed(age);
			}
		}
		String reason = slot.job == null ? "cold_unavailable_provisional" : "sampling_pending_provisional";
		// The job's own pending observation includes its progress counters, but only when it is
		// sampling exactly this key; otherwise a bare placeholder is built.
		if (slot.job != null && slot.job.request.key().equals(request.key())) {
			return slot.job.pending(request, tick, apertureHf, reason).withAge(fallbackAge(slot, tick), true, reason);
		}
		return pending(request, tick, apertureHf, reason).withAge(fallbackAge(slot, tick), true, reason);
	}

	/**
	 * Turns stored evidence into gain and cutoff targets. The baseline cutoff is exp(-occlusion *
	 * absorption) and the baseline gain is that value to the power 0.1; with sheltered occlusion 2
	 * and absorption 0.5 the cutoff is exp(-1) ≈ 0.368 and the gain ≈ 0.905.
	 */
	private static PropellerExposureRecovery.RecoveryTarget receiverTarget(PropellerExteriorReceiverVoicing.ReceiverEvidence evidence, PropellerExteriorReceiverVoicing.Request request, Vec3 sampledReceiver) {
		float baselineHf = (float) Math.exp(-evidence.shelteredOcclusion * request.absorptionCoefficient);
		float baselineGain = (float) Math.pow(baselineHf, 0.1D);
		PropellerLargeEmitterOcclusion.PrePresentationTone tone = PropellerLargeEmitterOcclusion.prePresentationTone(
				SoundPhysicsSoundPolicy.SoundContext.of(request.sound, request.category),
				evidence.direct,
				evidence.sampledSource,
				sampledReceiver,
				evidence.sampledAxis,
				request.rpm,
				baselineHf,
				baselineGain,
				false,
				evidence.shelter,
				true,
				evidence.exposure > 0.0D
		);
		return PropellerExposureRecovery.computeTarget(
				tone.gain(),
				tone.cutoff(),
				evidence.shelteredOcclusion,
				request.absorptionCoefficient,
				evidence.exposure,
				1.0F,
				1.0F,
				1.0F,
				1.0F,
				0.0D,
				SoundPhysicsMod.CONFIG
		);
	}

	/**
	 * Recomputes the receiver target from evidence at present-time rpm; the final cutoff is the
	 * smaller of the clamped aperture value and the receiver cutoff, or provisionalHf when there
	 * is no evidence (unavailable or seeded results). Gain and receiver cutoff become NaN without
	 * evidence.
	 */
	private static PropellerExteriorReceiverVoicing.Observation currentTone(PropellerExteriorReceiverVoicing.Observation value, @Nullable PropellerExteriorReceiverVoicing.ReceiverEvidence evidence, PropellerExteriorReceiverVoicing.Request request, double apertureHf) {
		double aperture = Mth.clamp(apertureHf, 0.0D, 1.0D);
		PropellerExposureRecovery.RecoveryTarget target = evidence == null ? null : receiverTarget(evidence, request, value.worldReceiver());
		double receiverHf = target == null ? Double.NaN : target.targetCutoff();
		return new PropellerExteriorReceiverVoicing.Observation(
				value.routeId(), value.key(), value.available(), value.reason(), value.requestedTick(),
				value.producedTick(), value.ageTicks(), value.receiverHost(), value.patchKey(), value.localSurface(),
				value.localReceiver(), value.worldReceiver(), aperture, receiverHf,
				evidence == null ? provisionalHf(aperture) : Math.min(aperture, receiverHf), value.sampleSummary(), value.fallback(),
				value.fallbackReason(), value.completedDirectSamples(), value.totalDirectSamples(),
				value.completedExposureDirections(), value.chargedRayCasts(), value.chargedNanos(),
				target == null ? Double.NaN : target.targetGain(), request.rpm, request.localReceiver, request.requestedTick);
	}

	/**
	 * Ticks since the current lineage began; 0 before any request set the start, and never
	 * negative.
	 */
	private static long fallbackAge(PropellerExteriorReceiverVoicing.MouthSlot slot, long tick) {
		return slot.fallbackStartedTick == Long.MIN_VALUE ? 0L : Math.max(0L, tick - slot.fallbackStartedTick);
	}

	/**
	 * Placeholder when no usable result exists: unavailable, produced tick -1, no world receiver,
	 * no samples, with the provisional cutoff.
	 */
	private static PropellerExteriorReceiverVoicing.Observation pending(PropellerExteriorReceiverVoicing.Request request, long tick, double apertureHf, String reason) {
		double safe = Mth.clamp(apertureHf, 0.0D, 1.0D);
		return new PropellerExteriorReceiverVoicing.Observation(
				request.routeId, request.key(), false, reason, request.requestedTick, -1L, 0L,
				request.mouthHost, request.patchKey, request.localSurface, request.localReceiver, null,
				safe, Double.NaN, provisionalHf(safe), SampleSummary.unavailable(), true, reason, 0,
				request.localPoints.size(), 0, 0, 0L
		);
	}

	/**
	 * Unavailable result produced at a given tick; it records how far sampling got and how long it
	 * took so diagnostics can show wasted progress.
	 */
	private static PropellerExteriorReceiverVoicing.Observation unavailable(
			PropellerExteriorReceiverVoicing.Request request,
			long producedTick,
			String reason,
			int directSamples,
			int exposureDirections,
			long elapsedNanos
	) {
		double aperture = Mth.clamp(request.apertureHf, 0.0D, 1.0D);
		return new PropellerExteriorReceiverVoicing.Observation(
				request.routeId, request.key(), false, reason, request.requestedTick, producedTick, 0L,
				request.mouthHost, request.patchKey, request.localSurface, request.localReceiver, null,
				aperture, Double.NaN, provisionalHf(aperture), SampleSummary.unavailable(), true,
				"measured_unavailable_provisional",
				directSamples, request.localPoints.size(), exposureDirections, 0, elapsedNanos
		);
	}

	/**
	 * Provisional cutoff is the smaller of the clamped aperture value and the configured outdoor
	 * floor (0.04 without config); aperture 0.6 with floor 0.04 gives 0.04.
	 */
	public static double provisionalHf(double apertureHf) {
		double floor = SoundPhysicsMod.CONFIG == null
				? 0.04D
				: SoundPhysicsMod.CONFIG.propellerHeavyObstructionOutdoorCutoffFloor.get();
		return Math.min(Mth.clamp(apertureHf, 0.0D, 1.0D), Mth.clamp(floor, 0.0D, 1.0D));
	}

	/**
	 * Only exterior-aperture routes with an authorized proof and available physical aperture
	 * geometry are voiced.
	 */
	private static boolean physicalRoute(MultipathRouteSearch.Candidate route) {
		if (route == null || route.routeClass() != MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE) {
			return false;
		}
		MultipathRouteSearch.ExteriorApertureEvidence evidence = route.exteriorEvidence();
		MultipathRouteSearch.CanonicalApertureDescriptor aperture = evidence == null ? null : evidence.canonicalAperture();
		return evidence != null
				&& evidence.proof() != null
				&& evidence.proof().authorized()
				&& aperture != null
				&& aperture.physicalAperture().geometryAvailable();
	}

	/**
	 * Tests whether a cached mouth surface still has a collision-shape component on both sides,
	 * probing 0.01 inward and outward along the stored normal. A different domain root, a missing
	 * block, a non-cacheable topology, non-finite points or any runtime exception returns false,
	 * which makes request() drop the inactive mouth.
	 */
	private static boolean inactiveMouthStillOpen(AcousticScene scene, @Nullable PropellerExteriorReceiverVoicing.Request prior) {
		if (prior == null || prior.domainIdentity() != System.identityHashCode(scene.acousticDomainKey().rootIdentity())) {
			return false;
		}
		try {
			for (int side : new int[] {-1, 1}) {
				Vec3 point = scene.toWorldPosition(prior.mouthHost(),
						prior.localSurface().add(prior.localNormal().scale(side * 0.01D)));
				if (!PropellerExteriorReceiverVoicing.finite(point)) {
					return false;
				}
				AcousticBlockRef ref = scene.blockAt(point);
				if (ref == null) {
					return false;
				}
				Vec3 local = scene.toLocalPosition(ref, point);
				CollisionShapeTopology.Lookup lookup = CollisionShapeTopology.lookup(ref);
				if (!lookup.cacheable() || !PropellerExteriorReceiverVoicing.finite(local)
						|| lookup.topology().componentContaining(local.subtract(ref.pos().getX(), ref.pos().getY(), ref.pos().getZ())) == null) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException unavailable) {
			return false;
		}
	}

	/**
	 * Drops groups touched more than 120 ticks ago or in the future (for example after the game
	 * time went backwards), then, above 16 groups, removes the least recently touched until 16
	 * remain.
	 */
	private static void prune(long tick) {
		GROUPS.entrySet().removeIf(entry -> tick < entry.getValue().touchedTick
				|| tick - entry.getValue().touchedTick > MAX_STABLE_COMPATIBLE_STALE_TICKS);
		if (GROUPS.size() <= MAX_GROUPS) {
			return;
		}
		GROUPS.entrySet().stream()
				.sorted(Comparator.comparingLong(entry -> entry.getValue().touchedTick))
				.limit(GROUPS.size() - MAX_GROUPS)
				.map(Map.Entry::getKey)
				.toList()
				.forEach(GROUPS::remove);
	}

	private static boolean finite(@Nullable Vec3 point) {
		return point != null
				&& Double.isFinite(point.x)
				&& Double.isFinite(point.y)
				&& Double.isFinite(point.z);
	}

	/**
	 * Hash of every quality and config value that feeds sampling or voicing, including the
	 * occlusion config object's identity and content revision; it is part of the key, so changing
	 * any of them gives a new identity, and 0 is used without config.
	 */
	private static long policyFingerprint(EffectiveQualityPolicy quality) {
		if (SoundPhysicsMod.CONFIG == null) {
			return 0L;
		}
		SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
		return Objects.hash(
				System.identityHashCode(SoundPhysicsMod.OCCLUSION_CONFIG),
				SoundPhysicsMod.OCCLUSION_CONFIG == null ? 0L : SoundPhysicsMod.OCCLUSION_CONFIG.contentRevision(),
				config.propellerLargeEmitterTrimWorstFraction.get(),
				config.propellerLargeEmitterOpenSampleOcclusion.get(),
				config.propellerLargeEmitterSolidSampleFraction.get(),
				config.propellerMinorOccluderFactor.get(),
				config.propellerMinorOccluderFarFactor.get(),
				config.propellerMinorOccluderCloseFactor.get(),
				config.propellerMinorOccluderVolumeThreshold.get(),
				config.propellerMinorOccluderMaxContribution.get(),
				config.propellerMinorOccluderDistanceStart.get(),
				config.propellerMinorOccluderDistanceFull.get(),
				quality.opening().maxSearchDistance(),
				config.strictOcclusion.get(),
				config.maxOcclusion.get(),
				config.occlusionVariation.get(),
				config.nonFullBlockOcclusionFactor.get(),
				config.propellerMinorOccludersEnabled.get(),
				quality.exposure().directions(),
				config.propellerOutsideExposureRayLength.get(),
				config.propellerOutsideExposureSmoothingAlpha.get(),
				config.propellerOutsideExposureUpwardBias.get(),
				config.propellerOutsideExposureHorizontalBias.get(),
				config.propellerOutsideExposureDownwardBias.get(),
				config.propellerOutsideMinGainAtFullExposure.get(),
				config.propellerOutsideMinCutoffAtFullExposure.get(),
				config.propellerOutsideCompensationMode.get(),
				config.propellerNearFieldScaleDistanceByRadius.get(),
				config.propellerNearFieldDistanceStart.get(),
				config.propellerNearFieldDistanceFull.get(),
				config.propellerNearFieldGainFloor.get(),
				config.propellerNearFieldCutoffFloor.get(),
				config.propellerShelterSuppressionEnabled.get(),
				config.propellerShelterExposureFull.get(),
				config.propellerShelterExposureStart.get(),
				config.propellerShelterMaxExtraOcclusion.get(),
				config.propellerShelterOcclusionStrength.get(),
				config.propellerShelterNearFieldStrength.get(),
				config.propellerShelterNearFieldMinScale.get(),
				config.propellerShelterDistanceStart.get(),
				config.propellerShelterDistanceFull.get(),
				config.propellerHeavyObstructionOutdoorCutoffFloor.get(),
				config.propellerHeavyObstructionOutdoorGainFloor.get(),
				config.propellerHeavyObstructionEnclosedCutoffFloor.get(),
				config.propellerHeavyObstructionEnclosedGainFloor.get()
		);
	}

	/**
	 * Immutable description of one mouth's sampling task, in host-local frames plus world
	 * positions captured at request time.
	 */
	private record Request(
			String groupId,
			String routeId,
			int sourceId,
			long sourceGeneration,
			SoundSource category,
			ResourceLocation sound,
			String domain,
			int domainIdentity,
			String sourceHost,
			String mouthHost,
			long physicalOwnerToken,
			Map<Integer, Long> members,
			String apertureLifecycle,
			String physicalLifecycle,
			String mouthFamily,
			String patchKey,
			Vec3 localSurface,
			Vec3 localReceiver,
			Vec3 localNormal,
			Vec3 worldSourceAtRequest,
			Vec3 worldReceiverAtRequest,
			Vec3 worldAxisAtRequest,
			Vec3 localPhysicalCenter,
			Vec3 localCenter,
			Vec3 localAxis,
			double rpm,
			List<Vec3> localPoints,
			List<Double> weights,
			boolean centerIncluded,
			int outerSamples,
			int innerSamples,
			double centerWeight,
			double innerRadiusFactor,
			double outerRadiusFactor,
			double radius,
			boolean largeEmitter,
			long topology,
			double apertureHf,
			long requestedTick,
			long policyFingerprint,
			float absorptionCoefficient,
			@Nullable String failureReason
	) {
		/**
		 * Null collections become empty and all collections are copied, so a request cannot change
		 * after construction.
		 */
		Request {
			members = Map.copyOf(members == null ? Map.of() : members);
			localPoints = List.copyOf(localPoints == null ? List.of() : localPoints);
			weights = List.copyOf(weights == null ? List.of() : weights);
		}

		/**
		 * Placeholder request carrying only ids, the route cutoff, the tick and the reason; every
		 * geometric field is zero or "unknown".
		 */
		static PropellerExteriorReceiverVoicing.Request failed(String groupId, String routeId, double apertureHf, long tick, String reason) {
			return new PropellerExteriorReceiverVoicing.Request(groupId, routeId, -1, -1L, SoundSource.MASTER,
					null, "unknown", 0, "unknown", "unknown", 0L, Map.of(), "unknown", "unknown", "unknown",
					"unknown", Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO,
					Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, 0.0D, List.of(), List.of(), false, 0, 0, 0.0D, 0.0D, 0.0D, 0.0D, false, 0L,
					apertureHf, tick, 0L, 0.0F, reason);
		}

		/**
		 * Returns a copy that keeps the prior request's local frame (centers, axis, points) when
		 * host, owner token, point count and weights match and every coordinate is within 8 ULP of
		 * the larger center coordinate; centers near 100 give about 8 × 1.42e-14 ≈ 1.1e-13. The
		 * root host never reuses a frame.
		 */
		PropellerExteriorReceiverVoicing.Request retainEquivalentLocalFrame(@Nullable PropellerExteriorReceiverVoicing.Request prior) {
			if (prior == null || "root".equals(sourceHost) || failureReason != null
					|| !sourceHost.equals(prior.sourceHost)
					|| physicalOwnerToken != prior.physicalOwnerToken
					|| localPoints.size() != prior.localPoints.size()
					|| !weights.equals(prior.weights)) {
				return this;
			}
			double epsilon = 8.0 * Math.max(maxUlp(localPhysicalCenter), maxUlp(prior.localPhysicalCenter));
			if (!close(localPhysicalCenter, prior.localPhysicalCenter, epsilon)
					|| !close(localCenter, prior.localCenter, epsilon)
					|| !close(localAxis, prior.localAxis, epsilon)) {
				return this;
			}
			for (int i = 0; i < localPoints.size(); i++) {
				if (!close(localPoints.get(i), prior.localPoints.get(i), epsilon)) {
					return this;
				}
			}
			return new PropellerExteriorReceiverVoicing.Request(groupId, routeId, sourceId, sourceGeneration,
					category, sound, domain, domainIdentity, sourceHost, mouthHost, physicalOwnerToken,
					members, apertureLifecycle, physicalLifecycle, mouthFamily, patchKey, localSurface,
					localReceiver, localNormal, worldSourceAtRequest, worldReceiverAtRequest, worldAxisAtRequest,
					prior.localPhysicalCenter, prior.localCenter, prior.localAxis, rpm, prior.localPoints,
					weights, centerIncluded, outerSamples, innerSamples, centerWeight, innerRadiusFactor,
					outerRadiusFactor, radius, largeEmitter, topology, apertureHf, requestedTick,
					policyFingerprint, absorptionCoefficient, failureReason);
		}

		private static double maxUlp(Vec3 v) {
			return Math.max(Math.ulp(v.x), Math.max(Math.ulp(v.y), Math.ulp(v.z)));
		}

		private static boolean close(Vec3 a, Vec3 b, double epsilon) {
			return Math.abs(a.x - b.x) <= epsilon
					&& Math.abs(a.y - b.y) <= epsilon
					&& Math.abs(a.z - b.z) <= epsilon;
		}

		/**
		 * The key snaps receiver and world positions to a half-block grid and the axis to
		 * sixteenths, so small motions keep equal keys.
		 */
		PropellerExteriorReceiverVoicing.Key key() {
			return new PropellerExteriorReceiverVoicing.Key(groupId, routeId, sourceId, sourceGeneration, domain,
					domainIdentity,
					sourceHost, mouthHost, physicalOwnerToken, members, apertureLifecycle, physicalLifecycle,
					mouthFamily, patchKey, receiverBucket(localReceiver), localNormal,
					receiverBucket(worldSourceAtRequest), receiverBucket(worldReceiverAtRequest),
					directionBucket(worldAxisAtRequest), localPhysicalCenter, localCenter, localAxis,
					localPoints, weights, radius, largeEmitter, topology, policyFingerprint,
					Float.floatToIntBits(absorptionCoefficient));
		}

		/**
		 * Rounds to the nearest 0.5: 3.3 becomes rint(6.6) * 0.5 = 3.5; exact halfway values round
		 * to even, so 0.25 becomes 0.
		 */
		private static Vec3 receiverBucket(Vec3 value) {
			return new Vec3(
					Math.rint(value.x * 2.0) * 0.5,
					Math.rint(value.y * 2.0) * 0.5,
					Math.rint(value.z * 2.0) * 0.5
			);
		}

		/**
		 * Rounds each component to the nearest 1/16: 0.7071 becomes rint(11.31) / 16 = 0.6875.
		 */
		private static Vec3 directionBucket(Vec3 value) {
			return new Vec3(
					Math.rint(value.x * 16.0) / 16.0,
					Math.rint(value.y * 16.0) / 16.0,
					Math.rint(value.z * 16.0) / 16.0
			);
		}
	}

	/**
	 * Full identity of a request; equality means the same source, mouth, frame, sample pattern,
	 * policy and the same position buckets.
	 */
	public record Key(
			String groupId,
			String routeId,
			int sourceId,
			long sourceGeneration,
			String domain,
			int domainIdentity,
			String sourceHost,
			String mouthHost,
			long physicalOwnerToken,
			Map<Integer, Long> members,
			String apertureLifecycle,
			String physicalLifecycle,
			String mouthFamily,
			String patchKey,
			Vec3 localReceiver,
			Vec3 localNormal,
			Vec3 worldSourceBucket,
			Vec3 worldReceiverBucket,
			Vec3 worldAxisBucket,
			Vec3 localPhysicalCenter,
			Vec3 localCenter,
			Vec3 localAxis,
			List<Vec3> localPoints,
			List<Double> weights,
			double radius,
			boolean largeEmitter,
			long topology,
			long policyFingerprint,
			int absorptionBits
	) {
		public Key {
			// Copying makes the record immutable; unlike Request, nulls are not replaced here.
			members = Map.copyOf(members);
			localPoints = List.copyOf(localPoints);
			weights = List.copyOf(weights);
		}

		/**
		 * Histories carry over only when the hard identity and the half-block local receiver
		 * bucket both match.
		 */
		boolean sameReceiverHistory(PropellerExteriorReceiverVoicing.Key other) {
			return hardIdentity().equals(other.hardIdentity()) && localReceiver.equals(other.localReceiver);
		}

		/**
		 * Leaves out physical lifecycle, mouth family, patch, receiver position, world buckets,
		 * sample center and topology, but keeps the physical center; when it changes, request()
		 * resets the lineage.
		 */
		PropellerExteriorReceiverVoicing.PresentationIdentity presentationIdentity() {
			return new PropellerExteriorReceiverVoicing.PresentationIdentity(
					groupId, routeId, sourceId, sourceGeneration, domain, domainIdentity, sourceHost, mouthHost,
					physicalOwnerToken, members, apertureLifecycle, localNormal, localPhysicalCenter,
					localAxis, localPoints, weights, radius, largeEmitter, policyFingerprint, absorptionBits);
		}

		/**
		 * Leaves out patch, receiver position, world buckets and both centers; a running job for
		 * the same hard identity is not restarted, and work entries stay current while it matches.
		 */
		PropellerExteriorReceiverVoicing.HardIdentity hardIdentity() {
			return new PropellerExteriorReceiverVoicing.HardIdentity(
					groupId, routeId, sourceId, sourceGeneration, domain, domainIdentity, sourceHost, mouthHost,
					physicalOwnerToken, members, apertureLifecycle, physicalLifecycle, mouthFamily, localNormal,
					localAxis, localPoints, weights, radius, largeEmitter, topology, policyFingerprint,
					absorptionBits);
		}
	}

	private record PresentationIdentity(
			String groupId, String routeId, int sourceId, long sourceGeneration, String domain,
			int domainIdentity, String sourceHost, String mouthHost, long physicalOwnerToken,
			Map<Integer, Long> members, String apertureLifecycle, Vec3 localNormal, Vec3 localPhysicalCenter,
			Vec3 localAxis, List<Vec3> localPoints, List<Double> weights, double radius,
			boolean largeEmitter, long policyFingerprint, int absorptionBits
	) {}

	private record HardIdentity(
			String groupId, String routeId, int sourceId, long sourceGeneration, String domain,
			int domainIdentity, String sourceHost, String mouthHost, long physicalOwnerToken,
			Map<Integer, Long> members, String apertureLifecycle, String physicalLifecycle, String mouthFamily,
			Vec3 localNormal, Vec3 localAxis, List<Vec3> localPoints, List<Double> weights,
			double radius, boolean largeEmitter, long topology, long policyFingerprint, int absorptionBits
	) {}

	/**
	 * Result served to callers: identity, timing, the cutoff chain (aperture, receiver, final),
	 * sampling summary, fallback state, cost counters and the demand that produced it.
	 */
	public record Observation(
			String routeId,
			PropellerExteriorReceiverVoicing.Key key,
			boolean available,
			String reason,
			long requestedTick,
			long producedTick,
			long ageTicks,
			String receiverHost,
			String patchKey,
			Vec3 localSurface,
			Vec3 localReceiver,
			@Nullable Vec3 worldReceiver,
			double apertureGeometryHf,
			double exteriorReceiverHf,
			double finalRouteHf,
			PropellerExteriorReceiverVoicing.SampleSummary sampleSummary,
			boolean fallback,
			String fallbackReason,
			int completedDirectSamples,
			int totalDirectSamples,
			int completedExposureDirections,
			int chargedRayCasts,
			long chargedNanos,
			double exteriorReceiverGain,
			double rawRpm,
			Vec3 requestedLocalReceiver,
			long demandTick,
			PropellerExteriorReceiverVoicing.JobEvidence jobEvidence
	) {
		/**
		 * Shorter form: gain and rpm become NaN, the requested receiver equals localReceiver and
		 * the demand tick equals requestedTick.
		 */
		public Observation(
				String routeId,
				PropellerExteriorReceiverVoicing.Key key,
				boolean available,
				String reason,
				long requestedTick,
				long producedTick,
				long ageTicks,
				String receiverHost,
				String patchKey,
				Vec3 localSurface,
				Vec3 localReceiver,
				@Nullable Vec3 worldReceiver,
				double apertureGeometryHf,
				double exteriorReceiverHf,
				double finalRouteHf,
				PropellerExteriorReceiverVoicing.SampleSummary sampleSummary,
				boolean fallback,
				String fallbackReason,
				int completedDirectSamples,
				int totalDirectSamples,
				int completedExposureDirections,
				int chargedRayCasts,
				long chargedNanos
		) {
			this(routeId, key, available, reason, requestedTick, producedTick, ageTicks, receiverHost, patchKey,
					localSurface, localReceiver, worldReceiver, apertureGeometryHf, exteriorReceiverHf, finalRouteHf,
					sampleSummary, fallback, fallbackReason, completedDirectSamples, totalDirectSamples,
					completedExposureDirections, chargedRayCasts, chargedNanos, Double.NaN, Double.NaN, localReceiver, requestedTick);
		}

		/**
		 * Form without job evidence, which defaults to JobEvidence.NONE.
		 */
		public Observation(
				String routeId,
				PropellerExteriorReceiverVoicing.Key key,
				boolean available,
				String reason,
				long requestedTick,
				long producedTick,
				long ageTicks,
				String receiverHost,
				String patchKey,
				Vec3 localSurface,
				Vec3 localReceiver,
				@Nullable Vec3 worldReceiver,
				double apertureGeometryHf,
				double exteriorReceiverHf,
				double finalRouteHf,
				PropellerExteriorReceiverVoicing.SampleSummary sampleSummary,
				boolean fallback,
				String fallbackReason,
				int completedDirectSamples,
				int totalDirectSamples,
				int completedExposureDirections,
				int chargedRayCasts,
				long chargedNanos,
				double exteriorReceiverGain,
				double rawRpm,
				Vec3 requestedLocalReceiver,
				long demandTick
		) {
			this(routeId, key, available, reason, requestedTick, producedTick, ageTicks, receiverHost, patchKey,
					localSurface, localReceiver, worldReceiver, apertureGeometryHf, exteriorReceiverHf, finalRouteHf,
					sampleSummary, fallback, fallbackReason, completedDirectSamples, totalDirectSamples,
					completedExposureDirections, chargedRayCasts, chargedNanos, exteriorReceiverGain, rawRpm,
					requestedLocalReceiver, demandTick, PropellerExteriorReceiverVoicing.JobEvidence.NONE);
		}

		/**
		 * Null summary, evidence and reasons are normalized so readers never see null in those
		 * fields.
		 */
		public Observation {
			sampleSummary = sampleSummary == null ? SampleSummary.unavailable() : sampleSummary;
			jobEvidence = jobEvidence == null ? PropellerExteriorReceiverVoicing.JobEvidence.NONE : jobEvidence;
			reason = reason == null ? "unknown" : reason;
			fallbackReason = fallbackReason == null ? "none" : fallbackReason;
		}

		/**
		 * Keeps a prior result's cutoffs but marks it unavailable and as a fallback seed with the
		 * given age.
		 */
		PropellerExteriorReceiverVoicing.Observation presentationSeed(long age) {
			return new PropellerExteriorReceiverVoicing.Observation(routeId, key, false, "presentation_seed",
					requestedTick, producedTick, age, receiverHost, patchKey, localSurface, localReceiver,
					worldReceiver, apertureGeometryHf, exteriorReceiverHf, finalRouteHf, sampleSummary, true,
					"prior_lineage_presentation_refresh_pending", completedDirectSamples, totalDirectSamples,
					completedExposureDirections, chargedRayCasts, chargedNanos, exteriorReceiverGain, rawRpm,
					requestedLocalReceiver, demandTick);
		}

		/**
		 * Stamps the latest demand (rpm, requested receiver, request tick) and job evidence onto
		 * whatever result is served.
		 */
		PropellerExteriorReceiverVoicing.Observation withDemand(PropellerExteriorReceiverVoicing.Request demand, PropellerExteriorReceiverVoicing.JobEvidence evidence) {
			return new PropellerExteriorReceiverVoicing.Observation(routeId, key, available, reason, requestedTick,
					producedTick, ageTicks, receiverHost, patchKey, localSurface, localReceiver, worldReceiver,
					apertureGeometryHf, exteriorReceiverHf, finalRouteHf, sampleSummary, fallback, fallbackReason,
					completedDirectSamples, totalDirectSamples, completedExposureDirections, chargedRayCasts,
					chargedNanos, exteriorReceiverGain, demand.rpm(), demand.localReceiver(), demand.requestedTick(), evidence);
		}

		PropellerExteriorReceiverVoicing.Observation withAge(long age, boolean fallback, String fallbackReason) {
			return new PropellerExteriorReceiverVoicing.Observation(routeId, key, available, reason, requestedTick,
					producedTick, age, receiverHost, patchKey, localSurface, localReceiver, worldReceiver,
					apertureGeometryHf, exteriorReceiverHf, finalRouteHf, sampleSummary, fallback, fallbackReason,
					completedDirectSamples, totalDirectSamples, completedExposureDirections, chargedRayCasts,
					chargedNanos, exteriorReceiverGain, rawRpm, requestedLocalReceiver, demandTick);
		}

		/**
		 * Stamps the job's cumulative time, with negative values clamped to 0.
		 */
		PropellerExteriorReceiverVoicing.Observation withChargedNanos(long value) {
			return new PropellerExteriorReceiverVoicing.Observation(routeId, key, available, reason, requestedTick,
					producedTick, ageTicks, receiverHost, patchKey, localSurface, localReceiver, worldReceiver,
					apertureGeometryHf, exteriorReceiverHf, finalRouteHf, sampleSummary, fallback, fallbackReason,
					completedDirectSamples, totalDirectSamples, completedExposureDirections, chargedRayCasts,
					Math.max(0L, value), exteriorReceiverGain, rawRpm, requestedLocalReceiver, demandTick);
		}
	}

	public record SampleSummary(
			double centerOcclusion,
			double effectiveOcclusion,
			double weightedTransmission,
			int openSamples,
			int solidBlockedSamples,
			int totalSamples,
			double exposureRaw,
			double exposureSmoothed,
			double enclosureConfidence,
			double effectiveShelter
	) {
		/**
		 * All-NaN summary with zero sample counts, used whenever no measurement exists.
		 */
		static PropellerExteriorReceiverVoicing.SampleSummary unavailable() {
			return new PropellerExteriorReceiverVoicing.SampleSummary(Double.NaN, Double.NaN, Double.NaN, 0, 0, 0,
					Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		}
	}

	/**
	 * Incremental sampling state for one request; each step performs one stage and returns null
	 * until done. Stages run in order: one-time placement check, center occlusion sampler, one
	 * direct sample per call, the exposure sampler, then aggregation into a measured result. A
	 * validation failure at any stage ends the job with an unavailable or revision-aborted result.
	 */
	private static final class Job {
		private final PropellerExteriorReceiverVoicing.Request request;
		private final EffectiveQualityPolicy quality;
		/**
		 * Quality configuration captured at construction; qualityCompatible compares it with the
		 * current one.
		 */
		private final QualityConfiguration.Applied activation = QualityConfiguration.currentApplied();
		/**
		 * One slot per emitter sample point, filled in order by directIndex.
		 */
		private final PropellerLargeEmitterOcclusion.SampleResult[] directSamples;
		/**
		 * workNanos is total time spent; the accounted fields mark how much finishStep has already
		 * charged to the slot.
		 */
		private long workNanos;
		private long accountedNanos;
		private int accountedRays;
		/**
		 * MIN_VALUE marks a job that has never been served, which the batch uses to measure queue
		 * age.
		 */
		private long lastServiceTick = Long.MIN_VALUE;
		private int directIndex;
		private double centerOcclusion;
		private int receiverRayCasts;
		private boolean placementValidated;
		private final SoundPhysics.ExteriorReceiverCenterSampler centerSampler;
		private PropellerOutsideExposure.IsolatedSampler exposure;
		@Nullable
		private final PropellerExteriorReceiverVoicing.ReceiverHistory previousHistory;
		private int ownerDomainIdentity;
		/**
		 * True while portal lifetime, enablement, multipath, sampling settings and exposure
		 * direction count all match the current policy.
		 */
		private boolean qualityCompatible() {
			EffectiveQualityPolicy current = EffectiveQualityPolicy.current();
			return activation.samePortalLifetime(QualityConfiguration.currentApplied())
					&& quality.enabled() == current.enabled()
					&& quality.multipath() == current.multipath()
					&& quality.sampling().equals(current.sampling())
					&& quality.exposure().directions() == current.exposure().directions();
		}
		/**
		 * Total rays so far: receiver-side casts plus exposure legs.
		 */
		private int rayCasts() {
			return receiverRayCasts + (exposure == null ? 0 : exposure.totalLegsCast());
		}
		/**
		 * MIN_VALUE until the first scene operation pins the owner domain and topology.
		 */
		private long ownerTopologyVersion = Long.MIN_VALUE;

		private Job(
				PropellerExteriorReceiverVoicing.Request request,
				@Nullable PropellerExteriorReceiverVoicing.ReceiverHistory previousHistory,
				EffectiveQualityPolicy quality
		) {
			this.quality = quality;
			this.request = request;
			this.previousHistory = previousHistory;
			directSamples = new PropellerLargeEmitterOcclusion.SampleResult[request.localPoints.size()];
			centerSampler = SoundPhysics.exteriorReceiverCenterSampler(request.category, request.sound);
		}

		/**
		 * Client-driven step: any runtime exception becomes an unavailable result whose reason
		 * names the exception; time is added even on failure and stamped on the result as
		 * cumulative nanos.
		 */
		@Nullable
		PropellerExteriorReceiverVoicing.Completed step(Minecraft client, long tick) {
			long operationStarted = System.nanoTime();
			PropellerExteriorReceiverVoicing.Completed result;
			try {
				result = stepOperation(client, tick);
			} catch (RuntimeException failure) {
				result = completeUnavailable(tick, operationFailureReason(failure));
			}
			workNanos += Math.max(0L, System.nanoTime() - operationStarted);
			return result == null ? null : new PropellerExteriorReceiverVoicing.Completed(
					result.observation.withChargedNanos(workNanos),
					result.history, result.evidence, result.disposition);
		}

		/**
		 * Same as step but against a given scene.
		 */
		@Nullable
		PropellerExteriorReceiverVoicing.Completed stepScene(AcousticScene scene, long tick) {
			long operationStarted = System.nanoTime();
			PropellerExteriorReceiverVoicing.Completed result;
			try {
				result = stepSceneOperation(scene, tick);
			} catch (RuntimeException failure) {
				result = completeUnavailable(tick, operationFailureReason(failure));
			}
			workNanos += Math.max(0L, System.nanoTime() - operationStarted);
			return result == null ? null : new PropellerExteriorReceiverVoicing.Completed(
					result.observation.withChargedNanos(workNanos),
					result.history, result.evidence, result.disposition);
		}

		/**
		 * Selects the scene from the source's request-time position; if the source center has
		 * since moved, it selects again from the projected center before sampling.
		 */
		@Nullable
		private PropellerExteriorReceiverVoicing.Completed stepOperation(Minecraft client, long tick) {
			// Members with generation 0 are not checked; any other member whose generation is no
			// longer current ends the job.
			if (!request.members.entrySet().stream().allMatch(entry -> entry.getValue() == 0L
					|| AudioSourceLifecycle.isCurrentGeneration(entry.getKey(), entry.getValue()))) {
				return completeUnavailable(tick, "member_generation_changed");
			}
			// Source and listener positions are both set to the request-time source so scene
			// selection depends only on the source.
			AcousticSceneContext original = new AcousticSceneContext(request.sourceId, request.worldSourceAtRequest, request.worldSourceAtRequest, request.category, request.sound);
			AcousticScenes.SceneSelection selection = AcousticScenes.selectPortalSourceScene(client, original);
			AcousticScene scene = selection.available() ? selection.scene() : null;
			if (scene == null) {
				return completeUnavailable(tick,
						"receiver_owner_provider_unavailable:" + selection.unavailableReason());
			}
			Vec3 sourceCenter = scene.toWorldPosition(request.sourceHost, request.localPhysicalCenter);
			Vec3 sampleCenter = scene.toWorldPosition(request.sourceHost, request.localCenter);
			Vec3 sourceAxis = scene.toWorldDirection(request.sourceHost, request.localAxis);
			Vec3 surface = scene.toWorldPosition(request.mouthHost, request.localSurface);
			Vec3 receiver = scene.toWorldPosition(request.mouthHost, request.localReceiver);
			if (!PropellerExteriorReceiverVoicing.finite(sourceCenter)
					|| !PropellerExteriorReceiverVoicing.finite(sampleCenter)
					|| !PropellerExteriorReceiverVoicing.finite(sourceAxis) || sourceAxis.lengthSqr() <= 1.0E-12
					|| !PropellerExteriorReceiverVoicing.finite(surface)
					|| !PropellerExteriorReceiverVoicing.finite(receiver)) {
				return completeUnavailable(tick, "receiver_projection_unavailable");
			}
			if (!sourceCenter.equals(request.worldSourceAtRequest)) {
				AcousticSceneContext projected = new AcousticSceneContext(
						request.sourceId, sourceCenter, sourceCenter, request.category, request.sound);
				selection = AcousticScenes.selectPortalSourceScene(client, projected);
				scene = selection.available() ? selection.scene() : null;
				if (scene == null) {
					return completeUnavailable(tick,
							"receiver_projected_provider_unavailable:" + selection.unavailableReason());
				}
			}
			return stepSceneOperation(scene, tick);
		}

		@Nullable
		private PropellerExteriorReceiverVoicing.Completed stepSceneOperation(AcousticScene scene, long tick) {
			// Rechecked per operation because stepScene enters here directly without the
			// client-path checks.
			if (!request.members.entrySet().stream().allMatch(entry -> entry.getValue() == 0L
					|| AudioSourceLifecycle.isCurrentGeneration(entry.getKey(), entry.getValue()))) {
				return completeUnavailable(tick, "member_generation_changed");
			}
			AcousticDomainKey currentDomain = scene.acousticDomainKey();
			int currentDomainIdentity = System.identityHashCode(currentDomain.rootIdentity());
			// A different domain root than at request time ends the job as unavailable.
			if (!currentDomain.known() || request.domainIdentity != currentDomainIdentity) {
				return completeUnavailable(tick, "receiver_request_domain_changed");
			}
			if (request.policyFingerprint != PropellerExteriorReceiverVoicing.policyFingerprint(EffectiveQualityPolicy.current())
					|| !qualityCompatible()) {
				return completeUnavailable(tick, "receiver_policy_changed");
			}
			// A topology change is a revision abort, which keeps the slot's previous result for
			// fallback instead of overwriting it.
			if (request.topology != scene.acousticTopologyVersion()) {
				return abortRevision(tick, "receiver_request_topology_changed");
			}
			// The first operation pins the owner domain and topology; a later change ends the job
			// as unavailable.
			if (ownerTopologyVersion == Long.MIN_VALUE) {
				ownerDomainIdentity = currentDomainIdentity;
				ownerTopologyVersion = scene.acousticTopologyVersion();
			} else if (ownerDomainIdentity != currentDomainIdentity
					|| ownerTopologyVersion != scene.acousticTopologyVersion()) {
				return completeUnavailable(tick, "receiver_owner_authority_changed");
			}

			Vec3 sourceCenter = scene.toWorldPosition(request.sourceHost, request.localPhysicalCenter);
			Vec3 sampleCenter = scene.toWorldPosition(request.sourceHost, request.localCenter);
			Vec3 sourceAxis = scene.toWorldDirection(request.sourceHost, request.localAxis);
			Vec3 surface = scene.toWorldPosition(request.mouthHost, request.localSurface);
			Vec3 receiver = scene.toWorldPosition(request.mouthHost, request.localReceiver);
			if (!PropellerExteriorReceiverVoicing.finite(sourceCenter)
					|| !PropellerExteriorReceiverVoicing.finite(sampleCenter)
					|| !PropellerExteriorReceiverVoicing.finite(sourceAxis) || sourceAxis.lengthSqr() <= 1.0E-12
					|| !PropellerExteriorReceiverVoicing.finite(surface)
					|| !PropellerExteriorReceiverVoicing.finite(receiver)) {
				return completeUnavailable(tick, "receiver_projection_unavailable");
			}
			// Pose drift beyond the key's buckets aborts as a revision, so the previous result
			// remains served while request() builds a new key.
			if (!Request.receiverBucket(sourceCenter).equals(request.key().worldSourceBucket())
					|| !Request.receiverBucket(receiver).equals(request.key().worldReceiverBucket())
					|| !Request.directionBucket(sourceAxis.normalize()).equals(request.key().worldAxisBucket())) {
				return abortRevision(tick, "receiver_pose_changed");
			}
			Vec3 worldNormal = scene.toWorldDirection(request.mouthHost, request.localNormal);
			if (!PropellerExteriorReceiverVoicing.finite(worldNormal) || worldNormal.lengthSqr() <= 1.0E-12) {
				return completeUnavailable(tick, "receiver_placement_blocked_or_unavailable");
			}
			// Placement is validated once per job, counted as one ray, before any sampling.
			if (!placementValidated) {
				receiverRayCasts++;
				if (!validPlacement(scene, surface, receiver, worldNormal.normalize())) {
					return completeUnavailable(tick, "receiver_placement_blocked_or_unavailable");
				}
				placementValidated = true;
			}
			// The center sampler runs over several operations; this call returns null even on the
			// step that completes it, so direct samples start next call.
			if (!centerSampler.complete()) {
				int raysBefore = centerSampler.rayCasts();
				centerSampler.step(scene, sampleCenter, receiver);
				receiverRayCasts += centerSampler.rayCasts() - raysBefore;
				if (centerSampler.complete()) {
					SoundPhysics.ReceiverCenterOcclusion center = centerSampler.result();
					if (!center.authoritative()) {
						return completeUnavailable(tick, "receiver_center_coverage_unavailable");
					}
					centerOcclusion = center.occlusion();
				}
				return null;
			}
			if (directIndex < request.localPoints.size()) {
				// With the center included, sample 0 reuses the center occlusion instead of
				// casting again.
				if (request.centerIncluded && directIndex == 0) {
					directSamples[directIndex++] = PropellerLargeEmitterOcclusion.SampleResult.raw(centerOcclusion);
					return null;
				}
				Vec3 point = scene.toWorldPosition(request.sourceHost, request.localPoints.get(directIndex));
				if (!PropellerExteriorReceiverVoicing.finite(point)) {
					return completeUnavailable(tick, "receiver_sample_projection_unavailable");
				}
				SoundPhysics.ReceiverOcclusionSample sample = SoundPhysics.sampleExteriorReceiverOcclusion(
						scene, point, receiver, request.category, request.sound);
				receiverRayCasts += sample.rayCasts();
				if (!sample.authoritative()) {
					return completeUnavailable(tick, "receiver_disk_coverage_unavailable");
				}
				directSamples[directIndex++] = sample.result();
				return null;
			}
			// The exposure sampler is created lazily and seeded with the previous history's
			// smoothed exposure and enclosure when a history was passed in.
			if (exposure == null) {
				exposure = PropellerOutsideExposure.isolatedSampler(
						quality,
						receiver,
						tick,
						scene.sceneInfo().type(),
						previousHistory == null ? null : previousHistory.smoothedExposure,
						previousHistory == null ? null : previousHistory.enclosure
				);
			}
			if (!exposure.complete()) {
				exposure.step(scene, receiver);
				return null;
			}
			PropellerOutsideExposure.ExposureResult exposureResult = exposure.finish(scene.acousticDomainKey());
			// A fail-closed or partially unauthorized exposure result makes the whole measurement
			// unavailable.
			if (exposureResult.failClosed() || exposureResult.authorityFailures() > 0) {
				return completeUnavailable(tick, "receiver_exposure_unavailable");
			}

			// The pattern is rebuilt from the request so aggregation weights match the points that
			// were sampled.
			PropellerLargeEmitterOcclusion.DirectSamplePattern pattern = new PropellerLargeEmitterOcclusion.DirectSamplePattern(
					request.localPoints, request.weights, request.centerIncluded, request.outerSamples,
					request.innerSamples, request.centerWeight, request.innerRadiusFactor, request.outerRadiusFactor);
			PropellerLargeEmitterOcclusion.Result direct = PropellerLargeEmitterOcclusion.aggregateDirectSamples(
					pattern, Arrays.asList(directSamples), centerOcclusion,
					request.absorptionCoefficient, request.radius, request.largeEmitter, false);
			PropellerOutsideExposure.ShelterResult shelter = PropellerOutsideExposure.computeShelterIsolated(
					exposureResult, receiver.distanceTo(sourceCenter), request.radius);
			double shelteredOcclusion = PropellerOutsideExposure.applyShelterOcclusionIsolated(
					SoundPhysicsSoundPolicy.SoundContext.of(request.sound, request.category), shelter,
					direct.effectiveOcclusion(), false);
			// Evidence is kept so later reads can re-voice this result at a new rpm or aperture
			// cutoff without resampling.
			ReceiverEvidence detached = new ReceiverEvidence(
					direct.detachedForGroupSnapshot(null), shelter,
					shelteredOcclusion, exposureResult.smoothed(), sourceCenter, sourceAxis.normalize());
			double receiverHf = PropellerExteriorReceiverVoicing.receiverTarget(detached, request, receiver).targetCutoff();
			// Final cutoff is the lower of the clamped aperture cutoff and the receiver cutoff:
			// 0.8 and 0.5 give 0.5.
			double finalHf = Math.min(Mth.clamp(request.apertureHf, 0.0D, 1.0D), receiverHf);
			Observation observation = new Observation(
					request.routeId, request.key(), true, "measured", request.requestedTick, tick, 0L,
					request.mouthHost, request.patchKey, request.localSurface, request.localReceiver,
					receiver, request.apertureHf, receiverHf, finalHf,
					new SampleSummary(
							centerOcclusion,
							direct.effectiveOcclusion(),
							direct.transmission(),
							direct.openSampleCount(),
							direct.solidBlockedSampleCount(),
							direct.samples(), exposureResult.raw(), exposureResult.smoothed(),
							exposureResult.enclosure().smoothedConfidence(), shelter.effectiveShelter()),
					false, "none", directIndex, request.localPoints.size(),
					exposure.completedDirections(), exposure.totalLegsCast() + receiverRayCasts, workNanos);
			// The history captured here seeds exposure smoothing for the next job at the same
			// receiver bucket.
			return new Completed(observation, new ReceiverHistory(request.key(), exposureResult.smoothed(),
					exposureResult.enclosure()), detached);
		}

		/**
		 * Same unavailable result, but carrying no history or evidence and tagged so finishStep
		 * keeps the old result.
		 */
		private Completed abortRevision(long tick, String reason) {
			Completed result = completeUnavailable(tick, reason);
			return new Completed(result.observation, null, null, JobDisposition.REVISION_ABORTED);
		}

		/**
		 * Builds the unavailable result and replaces its ray count with this job's actual receiver
		 * rays plus exposure legs.
		 */
		private Completed completeUnavailable(long tick, String reason) {
			int exposureDirections = exposure == null ? 0 : exposure.completedDirections();
			int exposureLegs = exposure == null ? 0 : exposure.totalLegsCast();
			Observation observation = PropellerExteriorReceiverVoicing.unavailable(
					request, tick, reason, directIndex, exposureDirections, workNanos);
			observation = new PropellerExteriorReceiverVoicing.Observation(observation.routeId(), observation.key(),
					observation.available(), observation.reason(), observation.requestedTick(),
					observation.producedTick(), observation.ageTicks(), observation.receiverHost(),
					observation.patchKey(), observation.localSurface(), observation.localReceiver(),
					observation.worldReceiver(), observation.apertureGeometryHf(),
					observation.exteriorReceiverHf(), observation.finalRouteHf(), observation.sampleSummary(),
					observation.fallback(), observation.fallbackReason(), observation.completedDirectSamples(),
					observation.totalDirectSamples(), observation.completedExposureDirections(),
					exposureLegs + receiverRayCasts, observation.chargedNanos());
			return new Completed(observation, null, null);
		}

		/**
		 * Age is measured from this job's request tick, while identifying fields come from the
		 * current demand.
		 */
		private Observation pending(PropellerExteriorReceiverVoicing.Request current, long tick, double apertureHf, String reason) {
			double safe = Mth.clamp(apertureHf, 0.0D, 1.0D);
			int exposureDirections = exposure == null ? 0 : exposure.completedDirections();
			int exposureLegs = exposure == null ? 0 : exposure.totalLegsCast();
			return new Observation(current.routeId, current.key(), false, reason, request.requestedTick, -1L,
					Math.max(0L, tick - request.requestedTick), current.mouthHost, current.patchKey,
					current.localSurface, current.localReceiver, null, safe, Double.NaN,
					PropellerExteriorReceiverVoicing.provisionalHf(safe),
					SampleSummary.unavailable(), true, reason, directIndex, current.localPoints.size(),
					exposureDirections, exposureLegs + receiverRayCasts, workNanos);
		}

		/**
		 * The reason names the exception class and, when available, the top stack frame's class
		 * and line.
		 */
		private static String operationFailureReason(RuntimeException failure) {
			StackTraceElement first = failure.getStackTrace().length == 0 ? null : failure.getStackTrace()[0];
			return "receiver_operation_failed:" + failure.getClass().getSimpleName()
					+ (first == null ? "" : ":" + first.getClassName() + ":" + first.getLineNumber());
		}

		/**
		 * Placement is valid when the receiver lies inside a component of its block's collision
		 * topology and an authoritative ray from just outside the surface to the receiver misses
		 * everything over an authoritative segment.
		 */
		private static boolean validPlacement(AcousticScene scene, Vec3 surface, Vec3 receiver, Vec3 outward) {
			AcousticBlockRef endpoint = scene.blockAt(receiver);
			CollisionShapeTopology.Lookup lookup = CollisionShapeTopology.lookup(endpoint);
			Vec3 endpointLocal = scene.toLocalPosition(endpoint, receiver);
			if (!lookup.cacheable() || !PropellerExteriorReceiverVoicing.finite(endpointLocal)
					|| lookup.topology().componentContaining(endpointLocal.subtract(endpoint.pos().getX(), endpoint.pos().getY(), endpoint.pos().getZ())) == null) {
				return false;
			}
			Vec3 start = surface.add(outward.scale(VALIDATION_INSET));
			AcousticRayHit hit = scene.rayCast(start, receiver, null);
			return hit.authoritative()
					&& hit.localHit().getType() == HitResult.Type.MISS
					&& scene.isSegmentAuthoritative(start, receiver);
		}
	}

	/**
	 * Evidence kept with a completed result for re-voicing.
	 */
	private record ReceiverEvidence(
			PropellerLargeEmitterOcclusion.Result direct,
			PropellerOutsideExposure.ShelterResult shelter,
			double shelteredOcclusion,
			double exposure,
			Vec3 sampledSource,
			Vec3 sampledAxis
	) {}

	public enum JobDisposition {
		NONE, MEASURED, UNAVAILABLE, REVISION_ABORTED, CANCELED
	}

	/**
	 * Last job outcome attached to served observations; originalSeedAgeTicks is the stored
	 * result's age before fallback relabeling, -1 if none.
	 */
	public record JobEvidence(PropellerExteriorReceiverVoicing.JobDisposition disposition, String reason, long originalSeedAgeTicks) {
		static final PropellerExteriorReceiverVoicing.JobEvidence NONE = new PropellerExteriorReceiverVoicing.JobEvidence(PropellerExteriorReceiverVoicing.JobDisposition.NONE, "none", -1L);
	}

	private record Completed(
			PropellerExteriorReceiverVoicing.Observation observation,
			@Nullable PropellerExteriorReceiverVoicing.ReceiverHistory history,
			@Nullable PropellerExteriorReceiverVoicing.ReceiverEvidence evidence,
			PropellerExteriorReceiverVoicing.JobDisposition disposition
	) {
		/**
		 * The disposition is derived from availability: MEASURED when available, UNAVAILABLE
		 * otherwise.
		 */
		Completed(
				PropellerExteriorReceiverVoicing.Observation observation,
				@Nullable PropellerExteriorReceiverVoicing.ReceiverHistory history,
				@Nullable PropellerExteriorReceiverVoicing.ReceiverEvidence evidence
		) {
			this(observation, history, evidence, observation.available()
					? PropellerExteriorReceiverVoicing.JobDisposition.MEASURED
					: PropellerExteriorReceiverVoicing.JobDisposition.UNAVAILABLE);
		}
	}

	/**
	 * Exposure state carried from one job to the next for the same receiver.
	 */
	private record ReceiverHistory(
			PropellerExteriorReceiverVoicing.Key key,
			double smoothedExposure,
			PropellerOutsideExposure.EnclosureEvidence enclosure
	) {}

	/**
	 * Per-route state: latest request, running job, last result, history and cost counters. Reads
	 * and writes happen under the slot's lock, and the volatile fields also let selected fields be
	 * read without it.
	 */
	private static final class MouthSlot {
		volatile PropellerExteriorReceiverVoicing.Request request;
		volatile boolean active;
		volatile long lastSelectedTick;
		volatile PropellerExteriorReceiverVoicing.Job job;
		volatile PropellerExteriorReceiverVoicing.Completed completed;
		volatile PropellerExteriorReceiverVoicing.ReceiverHistory history;
		/**
		 * Set on the slot's first request and reset on each presentation identity change;
		 * fallbackAge counts from it.
		 */
		volatile long fallbackStartedTick = Long.MIN_VALUE;
		PropellerExteriorReceiverVoicing.JobDisposition lastDisposition = PropellerExteriorReceiverVoicing.JobDisposition.NONE;
		String lastReason = "none";
		/**
		 * Lifetime counters reported by workStats; charged counts all work, wasted counts work
		 * from jobs cancelled or displaced.
		 */
		long jobStarts, jobCompletions, jobCancellations, chargedRays, chargedNanos, wastedRays, wastedNanos;
	}

	/**
	 * Per-group state: mouth slots by route id, the member snapshot used by removeSource, and the
	 * last tick request() touched the group.
	 */
	private static final class GroupSlot {
		final Map<String, PropellerExteriorReceiverVoicing.MouthSlot> mouths = new ConcurrentHashMap<>();
		volatile Map<Integer, Long> members = Map.of();
		volatile long touchedTick;
	}
}
