/*
 * Keeps the auxiliary multipath audio routes for each parent sound source, keyed by OpenAL source
 * id, and matches every render plan against the routes that already exist. Parent lifecycle hooks
 * first pass the change to refreshEarlyHook with a callback. They then look up the portal state in
 * PARENTS, check it against the caller's generation and mirror the change while holding that
 * state's monitor. Destroy, library reset and context loss tear this shared static state down.
 * Library reset goes through the backend, while context loss only forgets handles.
 */
package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.EnvironmentalEarlyReflections;
import com.brivenia.soundphysics.OpenAlDiagnostics;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.config.QualityConfiguration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL10;

public final class MultipathAudioRenderer {
	/**
	 * Portal parent states keyed by parent source id; destroyPortalParent removes with remove(key,
	 * value), so a newer state stored under the same id is left alone.
	 */
	private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();
	private static final ConcurrentMap<Integer, ParentState> EARLY_PARENTS = new ConcurrentHashMap<>();
	private static final Map<String, EarlyReservation> EARLY_RESERVATIONS = new ConcurrentHashMap<>();
	private static final Map<Long, Long> EARLY_ALLOCATIONS = new ConcurrentHashMap<>();
	private static final Set<Long> ORDINARY_R1_ALLOCATIONS = ConcurrentHashMap.newKeySet();
	private static final ConcurrentMap<Integer, EarlyStatus> EARLY_STATUS = new ConcurrentHashMap<>();
	private static final AtomicBoolean EARLY_MAINTENANCE_PENDING = new AtomicBoolean();
	private static final AtomicLong FAILED = new AtomicLong();
	/**
	 * A plain LinkedHashMap; the context-loss path clears it and CLEANUP_DEBT only while
	 * synchronized on PENDING_CLEANUP.
	 */
	private static final Map<CleanupKey, PendingCleanup> PENDING_CLEANUP = new LinkedHashMap<>();
	private static final Map<Long, Integer> CLEANUP_DEBT = new HashMap<>();
	/**
	 * Every source pause, play and context check in this class goes through this backend, which
	 * starts as the OpenAL one.
	 */
	private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;
	private static volatile QualityConfiguration.Applied qualityApplied;
	private static volatile long qualityContext;
	private static volatile long qualityScheduledContext;
	private static volatile boolean broadQualityReload;
	private static volatile String qualityDispatch = "unapplied";

	/**
	 * Only EXACT_ROUTE auxiliaries are offered to lineage resolution as orphans in
	 * reconcileTargets; the other kinds go straight to release.
	 */
	private enum RendererOwnershipKind {
		EARLY_REFLECTION,
		PHYSICAL_OPENING_LINEAGE,
		EXACT_ROUTE
	}

	/**
	 * Kind is part of the key, so the same stableOwnerId under two kinds gives two distinct
	 * owners; null parts are rejected at construction.
	 */
	private record RendererOwnershipKey(RendererOwnershipKind kind, String stableOwnerId) {
		private RendererOwnershipKey {
			Objects.requireNonNull(kind, "kind");
			Objects.requireNonNull(stableOwnerId, "stableOwnerId");
		}
	}

	private record LineageHandoff(AuxiliaryState auxiliary, RendererTarget target, boolean sameExteriorTerminal) {
	}

	/**
	 * The generation lets destroyParent drop a status only when it belongs to the parent
	 * generation being destroyed.
	 */
	private record EarlyStatus(
			long generation,
			String reason
	) {
	}

	/**
	 * Copies the plan's energy figures into the state, then turns at most two plan routes into
	 * targets. Targets are first matched to existing auxiliaries by ownership key. Unlocked
	 * leftovers go through lineage handoff or release, and the targets still unclaimed are passed
	 * to admission as new auxiliaries.
	 */
	private static void reconcileTargets(
			ParentState state,
			MultipathEngine.RenderPlan plan,
			Vec3 listenerPosition,
			@Nullable MultipathRouteTimingPlan routeTimingPlan,
			long updateNanos
	) {
		state.directEnergy = plan.energy().directEnergy();
		state.auxiliaryEnergy = plan.energy().auxiliaryEnergy();
		state.combinedEnergy = plan.energy().combinedEnergy();
		state.energyCap = plan.energy().energyCap();
		// Insertion order keeps plan order, so admission later sees unclaimed targets in the order
		// the plan gave them.
		Map<RendererOwnershipKey, RendererTarget> unmatchedTargets = new LinkedHashMap<>();
		int consideredTargets = 0;
		for (MultipathEngine.RenderRoute route : plan.routes()) {
			// Only the first two planned routes are considered per update.
			if (consideredTargets++ >= 2) {
				break;
			}
			RendererTarget target = RendererTarget.from(route, state.airAbsorption, state.spectralCeiling, listenerPosition, routeTimingPlan);
			if (!target.finite()) {
				FAILED.incrementAndGet();
				continue;
			}
			// If two routes share a key but their targets differ, the first is removed and the
			// second was never inserted, so neither survives. For example, two routes both keyed
			// (EXACT_ROUTE, "x") with different targets leave no "x" entry and record a collision.
			// Equal duplicates keep the first.
			RendererTarget duplicate = unmatchedTargets.putIfAbsent(target.ownershipKey, target);
			if (duplicate != null && !duplicate.equals(target)) {
				unmatchedTargets.remove(target.ownershipKey);
				recordOwnershipCollision(state, target.ownershipKey, duplicate, target);
			}
		}
		Set<AuxiliaryState> assignedThisUpdate = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<AuxiliaryState> releaseCandidates = Collections.newSetFromMap(new IdentityHashMap<>());
		// activeAtUpdate records whether the auxiliary had a target before this update, and
		// ownershipLocked is cleared so the orphan check below reflects only this update.
		for (AuxiliaryState auxiliary : state.routes.values()) {
			auxiliary.activeAtUpdate = auxiliary.target != null;
			auxiliary.ownershipLocked = false;
		}
		// Matched targets are removed here, so only unclaimed targets reach lineage resolution and
		// admission.
		Iterator<Map.Entry<RendererOwnershipKey, RendererTarget>> iterator = unmatchedTargets.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<RendererOwnershipKey, RendererTarget> entry = iterator.next();
			AuxiliaryState auxiliary = state.routes.get(entry.getKey());
			if (auxiliary != null) {
				assignOwnedTarget(state, auxiliary, entry.getValue(), updateNanos);
				assignedThisUpdate.add(auxiliary);
				iterator.remove();
			}
		}
		List<AuxiliaryState> orphans = new ArrayList<>();
		// Auxiliaries that were active but not locked this update become release candidates.
		for (AuxiliaryState auxiliary : state.routes.values()) {
			if (auxiliary.activeAtUpdate && !auxiliary.ownershipLocked) {
				if (auxiliary.ownershipKey.kind == RendererOwnershipKind.EXACT_ROUTE) {
					orphans.add(auxiliary);
				}
				releaseCandidates.add(auxiliary);
			}
		}
		List<LineageHandoff> accepted = resolveLineage(state, orphans, unmatchedTargets);
		// Handoffs are applied before the release loop, and that loop skips any auxiliary found in
		// assignedThisUpdate.
		for (LineageHandoff handoff : accepted) {
			applyHandoff(state, unmatchedTargets, assignedThisUpdate, releaseCandidates, handoff);
		}
		for (AuxiliaryState auxiliary : releaseCandidates) {
			if (assignedThisUpdate.contains(auxiliary)) {
				preventFundedRelease(state, auxiliary, assignedThisUpdate, releaseCandidates);
				continue;
			}
			// The outgoing target is kept in lastTarget before it is cleared and release begins.
			if (auxiliary.target != null) {
				auxiliary.lastTarget = auxiliary.target;
				auxiliary.target = null;
			}
			if (auxiliary.target != null) {
				preventFundedRelease(state, auxiliary, assignedThisUpdate, releaseCandidates);
				continue;
			}
			beginRelease(state, auxiliary);
		}
		// The eviction reason records whether admission ran with a route timing plan.
		String capacityEvictionReason = routeTimingPlan == null
				? "route_capacity_evicted"
				: "route_timing_capacity_evicted";
		// Admission works on an immutable snapshot of the leftovers and returns only the targets
		// it admits. Each admitted target gets a new auxiliary with timing configured, stored
		// under its key.
		List<RendererTarget> admittedTargets = admitNewTargets(state, List.copyOf(unmatchedTargets.values()), capacityEvictionReason);
		for (RendererTarget target : admittedTargets) {
			AuxiliaryState auxiliary = new AuxiliaryState(target.ownershipKey, target);
			configureRouteTiming(state, auxiliary, target, updateNanos, true);
			state.routes.put(target.ownershipKey, auxiliary);
		}
	}

	/**
	 * The early hook reconfigures route timing from the current time only when the mirror has not
	 * confirmed an AL_PLAYING state. The portal state is then refreshed under its lock.
	 */
	public static void afterParentPlay(int parentSourceId, long parentGeneration) {
		refreshEarlyHook(parentSourceId, parentGeneration, parent -> {
			if (!parent.parentMirror.playbackStateConfirmed || parent.parentMirror.playbackState != AL10.AL_PLAYING) {
				parent.routes.values().forEach(route -> configureRouteTiming(parent, route, route.target, nowNanos(), true));
			}
		});
		ParentState state = PARENTS.get(parentSourceId);
		// Portal work goes ahead only when current(...) accepts this state for the caller's
		// generation.
		if (!current(state, parentGeneration)) {
			return;
		}
		synchronized (state) {
			refresh(state, nowNanos(), "parent_play");
		}
	}

	/**
	 * Pitch must be finite and above zero on both paths, so 0, a negative value or NaN is ignored
	 * entirely.
	 */
	public static void onParentPitch(int parentSourceId, long parentGeneration, float pitch) {
		if (Float.isFinite(pitch) && pitch > 0.0F) {
			refreshEarlyHook(parentSourceId, parentGeneration, parent -> parent.parentMirror.confirmPitch(pitch));
		}
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration) || !Float.isFinite(pitch) || pitch <= 0.0F) {
			return;
		}
		synchronized (state) {
			state.parentMirror.confirmPitch(pitch);
			refresh(state, nowNanos(), "parent_pitch");
		}
	}

	/**
	 * Only finiteness is checked, so a zero or negative volume is still confirmed and refreshed.
	 */
	public static void onParentVolume(int parentSourceId, long parentGeneration, float volume) {
		if (Float.isFinite(volume)) {
			refreshEarlyHook(parentSourceId, parentGeneration, parent -> parent.parentMirror.confirmGain(volume));
		}
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration) || !Float.isFinite(volume)) {
			return;
		}
		synchronized (state) {
			state.parentMirror.confirmGain(volume);
			refresh(state, nowNanos(), "parent_volume");
		}
	}

		/**
		 * Attenuation values are confirmed without any range check, and unlike pitch and volume no
		 * refresh runs afterwards.
		 */
		public static void onParentAttenuation(
				int parentSourceId,
				long parentGeneration,
				float referenceDistance,
				float maximumDistance,
				float rolloffFactor
		) {
			refreshEarlyHook(parentSourceId, parentGeneration, parent -> parent.parentMirror.confirmAuthoritativeAttenuation(
					referenceDistance,
					maximumDistance,
					rolloffFactor
			));
			ParentState state = PARENTS.get(parentSourceId);
			if (!current(state, parentGeneration)) {
				return;
			}
			synchronized (state) {
				state.parentMirror.confirmAuthoritativeAttenuation(
						referenceDistance,
						maximumDistance,
						rolloffFactor
				);
			}
	}

	/**
	 * Marks the parent mirror as needing a presentation refresh after the
	 * parent's attenuation settings changed.
	 */
	public static void onParentAttenuationChanged(int parentSourceId, long parentGeneration) {
		refreshEarlyHook(parentSourceId, parentGeneration, parent -> parent.parentMirror.requirePresentationRefresh());
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration)) {
			return;
		}
		synchronized (state) {
			state.parentMirror.requirePresentationRefresh();
		}
	}

	/**
	 * In the early hook an earlyPausedAt of 0 means "not paused". On resume the paused span is
	 * added to the expiry and to each timing cursor: paused at 1,000,000 ns and resumed at
	 * 4,000,000 ns adds 3,000,000 ns.
	 */
	public static void onParentPaused(int parentSourceId, long parentGeneration, boolean paused) {
		refreshEarlyHook(parentSourceId, parentGeneration, parent -> {
			long now = nowNanos();
			if (paused && parent.earlyPausedAt == 0L) {
				parent.earlyPausedAt = now;
			}
			if (!paused && parent.earlyPausedAt > 0L) {
				long elapsed = Math.max(0L, now - parent.earlyPausedAt);
				parent.earlyExpires += elapsed;
				parent.routes.values().forEach(route -> {
					if (route.timingCursor != null) {
						route.timingCursor.shiftPausedClock(elapsed);
					}
				});
				parent.earlyPausedAt = 0L;
			}
			parent.parentMirror.confirmPlaybackState(paused ? AL10.AL_PAUSED : AL10.AL_PLAYING);
		});
		ParentState state = PARENTS.get(parentSourceId);
		if (!current(state, parentGeneration)) {
			return;
		}
		synchronized (state) {
			state.parentMirror.confirmPlaybackState(paused ? AL10.AL_PAUSED : AL10.AL_PLAYING);
			for (AuxiliaryState auxiliary : state.routes.values()) {
				// Auxiliaries without a live source have nothing to pause or play and are skipped.
				if (!isSource(auxiliary.sourceId)) {
					continue;
				}
				OpenAlOperations.Result<Void> result = paused
						? checkedRun("multipath.parent_pause.mirror", () -> audioBackend.pause(auxiliary.sourceId))
						: checkedRun("multipath.parent_unpause.mirror", () -> audioBackend.play(auxiliary.sourceId));
				// A failed pause or play counts as a failure and destroys only that auxiliary; the
				// others keep mirroring the parent.
				if (!result.success()) {
					FAILED.incrementAndGet();
					destroyAuxiliary(state, auxiliary, "parent_pause_update_failed");
					continue;
				}
				auxiliary.confirmPlaybackState(paused ? AL10.AL_PAUSED : AL10.AL_PLAYING);
			}
		}
	}

	public static void destroyParent(int parentSourceId, long parentGeneration, String reason) {
		// Returning null from computeIfPresent removes the status, which happens only when its
		// generation matches.
		EARLY_STATUS.computeIfPresent(parentSourceId, (id, status) -> status.generation == parentGeneration ? null : status);
		forgetOrdinaryLegacyDirect(parentSourceId, parentGeneration);
		destroyEarlyParent(parentSourceId, parentGeneration, reason);
		destroyPortalParent(parentSourceId, parentGeneration, reason);
	}

	public static void destroyPortalParent(int parentSourceId, long parentGeneration, String reason) {
		ParentState state = PARENTS.get(parentSourceId);
		// A generation of zero or less matches any stored state; a positive generation must equal
		// the stored one.
		if (state == null || parentGeneration > 0L && state.parentGeneration != parentGeneration) {
			return;
		}
		// Teardown runs only if this call removed the mapping. OpenAL deletion is used only when
		// the state's context is still current; otherwise the state is abandoned without backend
		// calls.
		if (PARENTS.remove(parentSourceId, state)) {
			synchronized (state) {
				if (audioBackend.contextCurrent(state.contextEpoch)) {
					destroyState(state, reason);
				} else {
					abandonState(state);
				}
			}
		}
	}

	/**
	 * Destroys every parent state through the backend before clearing the maps. Unlike context
	 * loss, it leaves the quality fields, allocation records and pending cleanup untouched.
	 */
	public static void onAudioLibraryReset() {
		clearOrdinaryLegacyDirects();
		EARLY_STATUS.clear();
		DiagnosticRuntimeOverrides.clearReflectionMonitor();
		EARLY_MAINTENANCE_PENDING.set(false);
		for (ParentState state : allParents().toList()) {
			synchronized (state) {
				destroyState(state, "audio_library_reset");
			}
		}
		PARENTS.clear();
		EARLY_PARENTS.clear();
		EARLY_RESERVATIONS.clear();
		EnvironmentalEarlyReflections.clear();
	}

	/**
	 * The context's handles are gone, so source and buffer ids are zeroed and routes dropped
	 * without any backend call. Quality tracking goes back to "unapplied", and pending cleanup is
	 * cleared under its lock, with zero reported to diagnostics.
	 */
	public static void onAudioContextLost() {
		clearOrdinaryLegacyDirects();
		qualityApplied = null;
		qualityContext = 0L;
		qualityScheduledContext = 0L;
		broadQualityReload = false;
		qualityDispatch = "unapplied";
		EARLY_STATUS.clear();
		DiagnosticRuntimeOverrides.clearReflectionMonitor();
		EARLY_MAINTENANCE_PENDING.set(false);
		for (ParentState state : allParents().toList()) {
			synchronized (state) {
				for (AuxiliaryState auxiliary : state.routes.values()) {
					auxiliary.sourceId = 0;
					auxiliary.bufferId = 0;
				}
				state.routes.clear();
			}
		}
		PARENTS.clear();
		EARLY_PARENTS.clear();
		EARLY_RESERVATIONS.clear();
		EARLY_ALLOCATIONS.clear();
		ORDINARY_R1_ALLOCATIONS.clear();
		EnvironmentalEarlyReflections.clear();
		synchronized (PENDING_CLEANUP) {
			PENDING_CLEANUP.clear();
			CLEANUP_DEBT.clear();
			OpenAlDiagnostics.pendingMultipathCleanup(0);
		}
	}

	/**
	 * A level unload does everything a library reset does and also clears the engine's state.
	 */
	public static void onLevelUnload() {
		onAudioLibraryReset();
		MultipathEngine.clear();
	}
}
