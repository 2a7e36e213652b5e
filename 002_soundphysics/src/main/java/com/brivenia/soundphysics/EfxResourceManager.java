/*
 * Creates and tracks OpenAL EFX objects for one audio context. `setup` builds a global set of four
 * auxiliary slots, EAX reverb effects and lowpass staging filters. Two per-source paths then use
 * it: ordinary sources own one direct filter and reprogram the shared staging filters before each
 * send attach, while multipath leases own a direct filter plus one send filter per auxiliary send.
 * Native work goes through a `Backend` that reports failures as `Result` values. The last
 * confirmed raw float bits of each parameter are cached, so unchanged values are counted as no-ops
 * instead of being rewritten. Deletions that fail wait in a ledger keyed by context epoch and are
 * retried before later allocations. Context epochs, source generations and renderer allocation
 * epochs keep stale ids from being touched, and the public instance methods are synchronized on
 * the manager.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.config.ReverbParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/** Owns all OpenAL Effects Extension identities, state generations, and cleanup for the active context. */
public final class EfxResourceManager {
	/**
	 * Count of slots, effects, staging filters and reverb lanes. It is also the width of every
	 * per-send bitmask and per-send array. `setup` and `syncReverb` reject any reverb array of a
	 * different length.
	 */
	private static final int RESOURCE_COUNT = 4;
	/**
	 * Process-wide manager backed by real LWJGL calls; the test hooks swap its backend in place.
	 */
	private static final EfxResourceManager INSTANCE = new EfxResourceManager(new LwjglBackend());
	/**
	 * Kept so `restoreBackendForTests`, or `useBackendForTests(null)`, can return to the backend
	 * given at construction.
	 */
	private final Backend defaultBackend;
	private Backend backend;
	/**
	 * One entry per source id. An entry is replaced when the source generation or context epoch no
	 * longer matches, and removed once a quality transition has fully restored the source.
	 */
	private final Map<Integer, OrdinaryState> ordinaryStates = new HashMap<>();
	/**
	 * One lease per source id, tagged with the renderer allocation epoch that created it.
	 */
	private final Map<Integer, MultipathLease> multipathLeases = new HashMap<>();
	/**
	 * Deletions that failed natively, retried by `drainRollbackLedger`. Entries carry their
	 * context epoch so ids from a dead context are dropped rather than deleted.
	 */
	private final List<PendingDelete> rollbackLedger = new ArrayList<>();
	/**
	 * Counter behind `nextRendererAllocationEpoch`; starts at zero, so the first value handed out
	 * is 1.
	 */
	private final AtomicLong allocationEpochs = new AtomicLong();
	/**
	 * Null until `setup` commits, and again after teardown or invalidation; `ready()` reports
	 * exactly this.
	 */
	private @Nullable GlobalState global;
	/**
	 * Quality master lifetime that ordinary states were last aligned with. A mismatch with the
	 * configured value makes `applyOrdinary` run `applyQualityTransition` first.
	 */
	private long qualityMasterLifetime;
	/**
	 * Context epoch for which quality bookkeeping was last started; when it differs from the live
	 * epoch the applied revision is reset.
	 */
	private long qualityAppliedContext;
	/**
	 * Revision of the quality configuration fully applied to ordinary sources; -1 means none in
	 * the current context.
	 */
	private long qualityAppliedRevision = -1L;
	/**
	 * Ordinary direct filters successfully typed and handed to a state. The deleted counter only
	 * grows when such a filter is really deleted, including later ledger retries, so the two can
	 * be compared.
	 */
	private long ordinaryFiltersCreated;
	private long ordinaryFiltersDeleted;

	/**
	 * The backend passed here becomes both the active and the default backend.
	 */
	public EfxResourceManager(Backend backend) {
		this.defaultBackend = backend;
		this.backend = backend;
	}

	public static EfxResourceManager instance() {
		return INSTANCE;
	}

	/**
	 * Builds the global EFX objects for a context, or returns true at once if they already exist
	 * for the same epoch. It gives up and returns false on an invalid snapshot, a zero device, or
	 * a reverb array not exactly four long. It also gives up when undrainable pending deletes
	 * remain, the EFX extension is absent, or any native step fails. Slots are created first, then
	 * effects configured and attached to their slots, then staging filters typed lowpass.
	 */
	public synchronized boolean setup(OpenAlContextLifecycle.Snapshot context, ReverbParams[] reverbParameters) {
		// Every call counts as an attempt, including ones rejected by validation below.
		OpenAlDiagnostics.recordGlobalSetupAttempt();
		if (context == null || !context.valid() || context.epoch() <= 0L
				|| context.device() == 0L
				|| reverbParameters == null || reverbParameters.length != RESOURCE_COUNT) {
			return false;
		}
		// A committed global for another epoch holds ids from a different context, so it is
		// forgotten without any native delete before building anew.
		if (global != null) {
			if (global.contextEpoch() == context.epoch()) {
				return true;
			}
			invalidateWithoutNativeCalls("setup observed a different context epoch");
		}
		// Old pending deletes for this epoch are retried first; if any still fail, no new objects
		// are generated.
		if (!drainRollbackLedger(context.epoch())) return false;

		OpenAlOperations.Result<Boolean> extension = backend.extensionPresent(context.device());
		// A missing value counts as "extension absent".
		if (!extension.success() || extension.value().orElse(false) != true) return false;
		OpenAlOperations.Result<Integer> maximum = backend.maximumAuxiliarySends(context.device());
		if (!maximum.success()) return false;

		// All three arrays start at zero, and zero ids are skipped by the rollback, so a failure
		// partway deletes only what was actually generated.
		int[] slots = new int[RESOURCE_COUNT];
		int[] effects = new int[RESOURCE_COUNT];
		int[] stagingFilters = new int[RESOURCE_COUNT];
		// Set only after the new global is stored; the finally block keys its rollback on it,
		// covering every early return and any thrown exception.
		boolean committed = false;
		try {
			for (int index = 0; index < RESOURCE_COUNT; index++) {
				OpenAlOperations.Result<Integer> generated = backend.generateAuxiliarySlot(index);
				// The provisional id is stored before success is checked, so an object generated
				// by a call that still reported an error is deleted by the rollback.
				slots[index] = provisionalId(generated);
				if (!successfulId(generated)) return false;
				if (!backend.setAuxiliarySlotAuto(slots[index], index).success()) return false;
			}
			for (int index = 0; index < RESOURCE_COUNT; index++) {
				OpenAlOperations.Result<Integer> generated = backend.generateEffect(index);
				effects[index] = provisionalId(generated);
				if (!successfulId(generated)) return false;
				if (!backend.setEffectType(effects[index], index).success()) return false;
				// Reverb properties are written before the effect is attached, because EFX copies
				// an effect's settings into the slot at attach time.
				if (!configureReverb(effects[index], reverbParameters[index], index)) return false;
				if (!backend.attachEffect(slots[index], effects[index], index).success()) return false;
			}
			for (int index = 0; index < RESOURCE_COUNT; index++) {
				OpenAlOperations.Result<Integer> generated = backend.generateFilter("global.staging." + index);
				stagingFilters[index] = provisionalId(generated);
				if (!successfulId(generated)) return false;
				if (!backend.setFilterType(stagingFilters[index], FilterKind.LOWPASS, "global.staging." + index).success()) {
					return false;
				}
			}
			// The send count is clamped to [0, 4]: a device reporting 2 keeps 2, one reporting 8
			// gets 4, and a negative report becomes 0.
			global = new GlobalState(context.context(), context.device(), context.epoch(), slots, effects, stagingFilters,
					Math.max(0, Math.min(RESOURCE_COUNT, maximum.requireValue())), snapshotReverb(reverbParameters));
			committed = true;
			OpenAlDiagnostics.recordGlobalSetupSuccess();
			return true;
		} finally {
			if (!committed) {
				OpenAlDiagnostics.recordGlobalSetupRollback();
				// Rollback uses this context's epoch so any deletion that fails lands in the
				// ledger for the same context.
				rollbackProvisional(context.epoch(), slots, effects, stagingFilters);
			}
		}
	}

	/**
	 * Returns the air-absorption HF gain last confirmed for a reverb lane. It returns NaN when
	 * there is no global state, the lane is outside [0, 3], or no snapshot exists for that lane,
	 * as with the test-installed global.
	 */
	public synchronized float confirmedSendAirGain(int lane) {
		GlobalState state = global;
		return state == null || lane < 0 || lane >= state.confirmedReverb.length
				|| state.confirmedReverb[lane] == null ? Float.NaN
				: state.confirmedReverb[lane].airAbsorptionGainHF;
	}

	/**
	 * Rewrites every lane's reverb properties and reattaches each effect to its slot, since a slot
	 * only picks up effect changes on attach. It stops at the first failing lane and returns false
	 * without touching the confirmed snapshot, so lanes written before the failure are not
	 * reflected there.
	 */
	public synchronized boolean syncReverb(ReverbParams[] reverbParameters) {
		GlobalState state = global;
		if (state == null || reverbParameters == null || reverbParameters.length != RESOURCE_COUNT) return false;
		for (int index = 0; index < RESOURCE_COUNT; index++) {
			if (!configureReverb(state.effects[index], reverbParameters[index], index)
					|| !backend.attachEffect(state.slots[index], state.effects[index], index).success()) {
				return false;
			}
		}
		// The record is immutable, so a new one is built with the same ids and a fresh reverb
		// snapshot.
		global = new GlobalState(state.context, state.device, state.contextEpoch, state.slots, state.effects,
				state.stagingFilters, state.maximumAuxiliarySends, snapshotReverb(reverbParameters));
		return true;
	}

	/**
	 * Releases everything for the expected context in dependency order. Ordinary sources and
	 * multipath leases are detached and their filters deleted first. Then staging filters, then
	 * effects after detaching them from their slots, then slots, each in reverse index order.
	 * Returns true only if no deletion is left pending.
	 */
	public synchronized boolean teardownOrderly(long expectedContextEpoch, String reason) {
		GlobalState state = global;
		// With nothing set up, teardown only retries pending deletes for that epoch.
		if (state == null) return drainRollbackLedger(expectedContextEpoch);
		// A mismatched epoch means the stored ids belong to another context; state is dropped
		// without native calls and the teardown reports failure.
		if (state.contextEpoch() != expectedContextEpoch) {
			invalidateWithoutNativeCalls(reason + " (epoch mismatch)");
			return false;
		}
		// Each ordinary source gets its confirmed sends and direct filter detached before its
		// filter is deleted, and the map is cleared afterwards.
		for (OrdinaryState ordinary : List.copyOf(ordinaryStates.values())) {
			releaseOrdinaryInternal(ordinary, true);
		}
		// Quality bookkeeping is reset with the ordinary states so the next context starts with no
		// applied revision.
		ordinaryStates.clear();
		qualityMasterLifetime = 0L;
		qualityAppliedContext = 0L;
		qualityAppliedRevision = -1L;
		for (MultipathLease lease : List.copyOf(multipathLeases.values())) releaseMultipathInternal(lease, true);
		multipathLeases.clear();
		for (int index = RESOURCE_COUNT - 1; index >= 0; index--) {
			deleteOrRetain(ResourceKind.FILTER, state.stagingFilters[index], expectedContextEpoch, "teardown.staging." + index);
		}
		for (int index = RESOURCE_COUNT - 1; index >= 0; index--) {
			// The effect is detached from its slot before deletion; the detach result is not
			// checked.
			backend.detachEffect(state.slots[index], index);
			deleteOrRetain(ResourceKind.EFFECT, state.effects[index], expectedContextEpoch, "teardown.effect." + index);
		}
		for (int index = RESOURCE_COUNT - 1; index >= 0; index--) {
			deleteOrRetain(ResourceKind.SLOT, state.slots[index], expectedContextEpoch, "teardown.slot." + index);
		}
		// The global is cleared even when some deletions were only ledgered; the return value
		// reports whether any remain.
		global = null;
		updatePendingDiagnostics();
		return rollbackLedger.isEmpty();
	}

	/**
	 * Forgets all global, per-source, quality and pending-delete state without touching OpenAL,
	 * for when the context's ids can no longer be used. The created/deleted counters and the
	 * allocation epoch counter are left as they are.
	 */
	public synchronized void invalidateWithoutNativeCalls(String reason) {
		global = null;
		ordinaryStates.clear();
		qualityMasterLifetime = 0L;
		qualityAppliedContext = 0L;
		qualityAppliedRevision = -1L;
		multipathLeases.clear();
		// Pending deletes are discarded too, since their ids belong to the lost context.
		rollbackLedger.clear();
		updatePendingDiagnostics();
	}

	/**
	 * Uses the currently effective quality policy and applies direct and send filtering.
	 */
	public synchronized ApplyResult applyOrdinary(int sourceId, long sourceGeneration, long contextEpoch,
			EnvironmentValues environment) {
		return applyOrdinary(EffectiveQualityPolicy.current(), sourceId, sourceGeneration, contextEpoch, environment);
	}

	/**
	 * Applies both direct and send filtering; see the six-argument form.
	 */
	public synchronized ApplyResult applyOrdinary(EffectiveQualityPolicy quality, int sourceId,
			long sourceGeneration, long contextEpoch, EnvironmentValues environment) {
		return applyOrdinary(quality, sourceId, sourceGeneration, contextEpoch, environment, false);
	}

	/**
	 * Brings one ordinary source's direct filter, auxiliary sends and air absorption in line with
	 * `environment`, writing only values whose cached bits differ. With `directOnly`, sends are
	 * detached instead of configured. The result reports overall success plus which parts were
	 * confirmed. A failed call leaves whatever did succeed cached, so the next call retries only
	 * the rest.
	 */
	public synchronized ApplyResult applyOrdinary(EffectiveQualityPolicy quality, int sourceId,
			long sourceGeneration, long contextEpoch, EnvironmentValues environment, boolean directOnly) {
		QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
		// The passed policy must be the very object currently applied; a stale policy, or a
		// disabled one without the root debug override, fails without native work.
		if (quality != desired.policy() || (!desired.policy().enabled() && !DiagnosticRuntimeOverrides.isRootDebug())) {
			return ApplyResult.failed();
		}
		// A changed master lifetime is processed before anything else, and the apply fails if the
		// transition is not yet complete.
		if (desired.masterLifetime() != qualityMasterLifetime && !applyQualityTransition()) return ApplyResult.failed();
		GlobalState state = global;
		if (state == null || state.contextEpoch() != contextEpoch || sourceId <= 0 || environment == null) {
			return ApplyResult.failed();
		}
		// A non-positive generation or one that is no longer current for this id means the id may
		// now name another sound, so nothing is written.
		if (sourceGeneration <= 0L
				|| !AudioSourceLifecycle.isCurrentGeneration(sourceId, sourceGeneration)) {
			OpenAlDiagnostics.recordChannelGenerationMismatch();
			return ApplyResult.failed();
		}
		OrdinaryState ordinary = ordinaryStates.get(sourceId);
		// A state from an older generation or context is removed and its filter deleted, but the
		// source is not detached because the id may already be reused.
		if (ordinary != null && (ordinary.sourceGeneration != sourceGeneration
				|| ordinary.contextEpoch != contextEpoch)) {
			ordinaryStates.remove(sourceId);
			releaseOrdinaryInternal(ordinary, false);
			ordinary = null;
		}
		// A revoked state keeps failing until `applyQualityTransition` finishes restoring the
		// source and removes it.
		if (ordinary != null && ordinary.qualityRevoked) return ApplyResult.failed();
		// New state needs the source to exist natively and a freshly typed direct filter; either
		// failing yields a failed result with no state stored.
		if (ordinary == null) {
			OpenAlOperations.Result<Boolean> sourceExists = ordinarySourceExists(sourceId, "ordinary.source.exists");
			if (!sourceExists.success() || sourceExists.value().orElse(false) != true) {
				return ApplyResult.failed();
			}
			ordinary = allocateOrdinary(sourceId, sourceGeneration, contextEpoch);
			if (ordinary == null) return ApplyResult.failed();
			ordinaryStates.put(sourceId, ordinary);
		}

		// Exact bit comparison decides no-ops. A cached 0.5f and a requested 0.5f skip the write,
		// while 0.5000001f, or -0.0f against 0.0f, triggers one.
		float requestedDirectGain = environment.directGain();
		int requestedDirectGainBits = Float.floatToRawIntBits(requestedDirectGain);
		boolean directGain = ordinary.directGainConfirmed && ordinary.directGainBits == requestedDirectGainBits;
		boolean directFilterChanged = false;
		if (directGain) recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 1L);
		else {
			directGain = ordinarySetFilterFloat(
					ordinary.directFilter, EXTEfx.AL_LOWPASS_GAIN, requestedDirectGain, "ordinary.direct.gain").success();
			if (directGain) {
				ordinary.directGainBits = requestedDirectGainBits;
				ordinary.directGainConfirmed = true;
				directFilterChanged = true;
			}
		}
		float requestedDirectCutoff = environment.directCutoff();
		int requestedDirectCutoffBits = Float.floatToRawIntBits(requestedDirectCutoff);
		boolean directCutoff = ordinary.directCutoffConfirmed
				&& ordinary.directCutoffBits == requestedDirectCutoffBits;
		if (directCutoff) recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 1L);
		else {
			directCutoff = ordinarySetFilterFloat(
					ordinary.directFilter, EXTEfx.AL_LOWPASS_GAINHF, requestedDirectCutoff, "ordinary.direct.cutoff").success();
			if (directCutoff) {
				ordinary.directCutoffBits = requestedDirectCutoffBits;
				ordinary.directCutoffConfirmed = true;
				directFilterChanged = true;
			}
		}

		// The direct filter is attached only after both its parameters are confirmed. It is
		// reattached whenever one was rewritten, because EFX copies a filter's settings into the
		// source at attach time.
		boolean directAttached = false;
		if (directGain && directCutoff) {
			if (ordinary.directAttached && !directFilterChanged) {
				recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 1L);
				directAttached = true;
			} else {
				directAttached = ordinaryAttachDirect(
						sourceId, ordinary.directFilter, "ordinary.direct.attach").success();
				if (directAttached) ordinary.directAttached = true;
			}
		}

		// Bits of sends confirmed during this call, whether written now or matched from cache;
		// stays zero in directOnly mode.
		int confirmedSendMask = 0;
		boolean allSends = true;
		// Clearing the dry mask on a normal apply makes a later directOnly call detach each send
		// again.
		if (!directOnly) ordinary.confirmedDrySendMask = 0;
		if (ordinary.earlyMapping != environment.earlyReflection) {
			// Rebind every lane once when the send topology changes.
			ordinary.confirmedSendMask = 0;
			ordinary.earlyMapping = environment.earlyReflection;
		}
		// Each entry maps a source send to an environment lane, an effect slot and a staging
		// filter. The staging filter is shared by all ordinary sources, so both its parameters are
		// written fresh before each attach rather than tracked per filter.
		for (EfxSendMapping.Entry mapping : sendMappings(state, environment)) {
			int filter = state.stagingFilters[mapping.ordinaryStagingFilterIndex()];
			int lane = mapping.environmentLane();
			int sourceSend = mapping.sourceSendIndex();
			int sendBit = 1 << sourceSend;
			// In directOnly mode each send is detached once and remembered as dry; failed detaches
			// are retried on the next call and make the result unsuccessful.
			if (directOnly) {
				if ((ordinary.confirmedDrySendMask & sendBit) != 0) continue;
				if (backend.detachSend(sourceId, sourceSend, "ordinary.dry.send.detach").success()) {
					ordinary.confirmedSendMask &= ~sendBit;
					ordinary.confirmedDrySendMask |= sendBit;
				} else allSends = false;
				continue;
			}
			float requestedGain = environment.sendGains[lane];
			float requestedCutoff = environment.sendCutoffs[lane];
			int requestedGainBits = Float.floatToRawIntBits(requestedGain);
			int requestedCutoffBits = Float.floatToRawIntBits(requestedCutoff);
			// A send counts as confirmed only if it was attached under the current mapping with
			// identical gain and cutoff bits. It then records three no-ops, for gain, cutoff and
			// attach.
			boolean sendConfirmed = (ordinary.confirmedSendMask & sendBit) != 0
					&& ordinary.confirmedSendGainBits[sourceSend] == requestedGainBits
					&& ordinary.confirmedSendCutoffBits[sourceSend] == requestedCutoffBits;
			if (sendConfirmed) {
				recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 3L);
				confirmedSendMask |= sendBit;
				continue;
			}
			boolean gainSet = ordinarySetFilterFloat(
					filter, EXTEfx.AL_LOWPASS_GAIN, requestedGain, "ordinary.send." + lane + ".gain").success();
			boolean cutoffSet = ordinarySetFilterFloat(
					filter, EXTEfx.AL_LOWPASS_GAINHF, requestedCutoff, "ordinary.send." + lane + ".cutoff").success();
			// Attach happens only when both writes succeeded, so the source never receives a
			// half-programmed copy of the shared filter.
			boolean attached = gainSet && cutoffSet && ordinaryAttachSend(sourceId,
					state.slots[mapping.effectSlotIndex()], sourceSend, filter,
					"ordinary.send." + lane + ".attach").success();
			// Cached bits are updated only after a successful attach, since that is when the
			// source took its copy.
			if (attached) {
				ordinary.confirmedSendMask |= sendBit;
				ordinary.confirmedSendGainBits[sourceSend] = requestedGainBits;
				ordinary.confirmedSendCutoffBits[sourceSend] = requestedCutoffBits;
				confirmedSendMask |= sendBit;
			} else {
				allSends = false;
			}
		}

		// Negative air absorption is raised to zero before caching and writing.
		float requestedAirAbsorption = Math.max(0.0f, environment.airAbsorption());
		int requestedAirAbsorptionBits = Float.floatToRawIntBits(requestedAirAbsorption);
		boolean airAbsorption = ordinary.airAbsorptionConfirmed
				&& ordinary.airAbsorptionBits == requestedAirAbsorptionBits;
		if (airAbsorption) recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 1L);
		else {
			airAbsorption = ordinarySetSourceFloat(sourceId, EXTEfx.AL_AIR_ABSORPTION_FACTOR,
					requestedAirAbsorption, "ordinary.air_absorption").success();
			if (airAbsorption) {
				ordinary.airAbsorptionBits = requestedAirAbsorptionBits;
				ordinary.airAbsorptionConfirmed = true;
			}
		}

		// Success needs the direct filter attached, every mapped send confirmed or dried, and air
		// absorption set. The last field is the running mask across calls, while the third covers
		// only this call.
		boolean success = directAttached && allSends && airAbsorption;
		return new ApplyResult(success, directAttached, confirmedSendMask, airAbsorption,
				ordinary.directFilter, ordinary.confirmedSendMask);
	}

	/**
	 * Drives ordinary sources to the current quality configuration, returning true once no revoked
	 * state remains. When the master lifetime changes, every ordinary state is revoked with all
	 * sends, the direct filter and air absorption queued for undo. Each call attempts the
	 * outstanding undo steps and clears a flag only when its native call succeeds, so repeated
	 * calls finish the work.
	 */
	public synchronized boolean applyQualityTransition() {
		QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
		GlobalState state = global;
		// Without a global for the live context nothing can be restored, so the transition is
		// reported incomplete.
		if (state == null || !OpenAlContextLifecycle.isCurrent(state.contextEpoch())) return false;
		// A new context restarts bookkeeping: no revision counts as applied until this context
		// completes a transition.
		if (qualityAppliedContext != state.contextEpoch()) {
			qualityAppliedContext = state.contextEpoch();
			qualityAppliedRevision = -1L;
		}
		if (qualityMasterLifetime != desired.masterLifetime()) {
			for (OrdinaryState ordinary : ordinaryStates.values()) {
				ordinary.qualityRevoked = true;
				// All send bits up to the device maximum are queued for detach: 4 sends give
				// 0b1111, 2 give 0b11, 0 gives no sends.
				ordinary.qualityDetachMask = (1 << state.maximumAuxiliarySends()) - 1;
				ordinary.qualityDirectPending = true;
				ordinary.qualityAirPending = true;
			}
			qualityMasterLifetime = desired.masterLifetime();
		}
		for (OrdinaryState ordinary : List.copyOf(ordinaryStates.values())) {
			if (!ordinary.qualityRevoked) continue;
			// States from another context are dropped without native calls, as their ids are not
			// valid here.
			if (ordinary.contextEpoch != state.contextEpoch()) {
				ordinaryStates.remove(ordinary.sourceId, ordinary);
				continue;
			}
			// A source whose generation moved on is released without detaching, since the id may
			// now belong to another sound.
			if (!AudioSourceLifecycle.isCurrentGeneration(ordinary.sourceId, ordinary.sourceGeneration)) {
				ordinaryStates.remove(ordinary.sourceId, ordinary);
				releaseOrdinaryInternal(ordinary, false);
				continue;
			}
			for (int send = 0; send < state.maximumAuxiliarySends(); send++) {
				int bit = 1 << send;
				if ((ordinary.qualityDetachMask & bit) != 0
						&& backend.detachSend(ordinary.sourceId, send, "quality.ordinary.send.detach").success()) {
					ordinary.qualityDetachMask &= ~bit;
				}
			}
			if (ordinary.qualityDirectPending
					&& backend.detachDirect(ordinary.sourceId, "quality.ordinary.direct.detach").success()) {
				ordinary.qualityDirectPending = false;
			}
			// Restoring means setting the source's air absorption factor back to 0.
			if (ordinary.qualityAirPending && backend.setSourceFloat(ordinary.sourceId,
					EXTEfx.AL_AIR_ABSORPTION_FACTOR, 0.0f, "quality.ordinary.air.restore").success()) {
				ordinary.qualityAirPending = false;
			}
			// Once all undo steps succeeded the state is removed, its filter deleted or ledgered,
			// and the source reported restored for its generation.
			if (ordinary.qualityDetachMask == 0 && !ordinary.qualityDirectPending && !ordinary.qualityAirPending) {
				ordinaryStates.remove(ordinary.sourceId, ordinary);
				deleteOrRetain(ResourceKind.FILTER, ordinary.directFilter,
						ordinary.contextEpoch, "quality.ordinary.filter.delete", false, true);
				SoundPhysics.ordinaryQualityRestored(ordinary.sourceId, ordinary.sourceGeneration);
			}
		}
		// Pending deletes for this context, including filters just ledgered above, are retried
		// before completion is judged.
		drainRollbackLedger(state.contextEpoch());
		boolean complete = ordinaryStates.values().stream().noneMatch(candidate -> candidate.qualityRevoked);
		if (complete) qualityAppliedRevision = desired.revision();
		return complete;
	}

	/**
	 * True when a global exists and any of these holds: the master lifetime is out of date, this
	 * context has not started quality bookkeeping, deletions are pending, or some ordinary source
	 * still awaits restoration. False whenever nothing is set up.
	 */
	public synchronized boolean qualityMaintenanceNeeded() {
		QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
		GlobalState state = global;
		return state != null && (qualityMasterLifetime != desired.masterLifetime()
				|| qualityAppliedContext != state.contextEpoch()
				|| !rollbackLedger.isEmpty()
				|| ordinaryStates.values().stream().anyMatch(ordinary -> ordinary.qualityRevoked));
	}

	/**
	 * Builds a one-line text summary of ordinary-source quality state. It holds the applied
	 * revision and context, counts of revoked states and pending deletes, and whether a global
	 * exists for the live context.
	 */
	public synchronized String qualityStatus() {
		return "ordinary owner revision=" + qualityAppliedRevision
				+ " context=" + qualityAppliedContext
				+ " pending_restoration=" + ordinaryStates.values().stream()
				.filter(ordinary -> ordinary.qualityRevoked).count()
				+ " pending_resource_delete=" + rollbackLedger.size()
				+ " owner_available=" + (global != null
				&& OpenAlContextLifecycle.isCurrent(global.contextEpoch()));
	}

	/**
	 * Drops one ordinary state and deletes its direct filter. A positive generation must match the
	 * stored one, while zero or negative matches any: stored 7 with 0 releases, with 8 does
	 * nothing.
	 */
	public synchronized void releaseOrdinary(int sourceId, long sourceGeneration, boolean detachCurrentSource) {
		OrdinaryState ordinary = ordinaryStates.get(sourceId);
		if (ordinary == null || (sourceGeneration > 0L && ordinary.sourceGeneration != sourceGeneration)) return;
		ordinaryStates.remove(sourceId);
		releaseOrdinaryInternal(ordinary, detachCurrentSource);
	}

	/**
	 * Creates or updates the multipath lease for a source and returns whether every part is now
	 * confirmed. A new lease is fully configured inside `allocateMultipath` and returns true
	 * directly. An existing lease is reconfigured, writing only parameters whose cached bits
	 * differ.
	 */
	public synchronized boolean applyMultipath(int sourceId, long rendererAllocationEpoch, long contextEpoch,
			EnvironmentValues environment) {
		GlobalState state = global;
		if (state == null || state.contextEpoch() != contextEpoch || sourceId <= 0 || environment == null) return false;
		MultipathLease lease = multipathLeases.get(sourceId);
		// A lease from another renderer allocation or context is released without detaching and
		// counted as a mismatch before a new one is made.
		if (lease != null && (lease.rendererAllocationEpoch != rendererAllocationEpoch || lease.contextEpoch != contextEpoch)) {
			multipathLeases.remove(sourceId);
			OpenAlDiagnostics.recordRendererAllocationMismatch();
			releaseMultipathInternal(lease, false);
			lease = null;
		}
		if (lease == null) {
			OpenAlOperations.Result<Boolean> sourceExists = multipathSourceExists(sourceId, "multipath.source.exists");
			if (!sourceExists.success() || sourceExists.value().orElse(false) != true) return false;
			lease = allocateMultipath(sourceId, rendererAllocationEpoch, contextEpoch, environment, state);
			if (lease == null) return false;
			multipathLeases.put(sourceId, lease);
			return true;
		}
		return configureMultipath(lease, environment, state);
	}

	/**
	 * Releases a lease, optionally detaching its filters from the source first. A positive
	 * allocation epoch must match; zero or negative matches any lease, and a mismatch is only
	 * counted.
	 */
	public synchronized void releaseMultipath(int sourceId, long rendererAllocationEpoch, boolean detachCurrentSource) {
		MultipathLease lease = multipathLeases.get(sourceId);
		if (lease == null || (rendererAllocationEpoch > 0L && lease.rendererAllocationEpoch != rendererAllocationEpoch)) {
			if (lease != null) OpenAlDiagnostics.recordRendererAllocationMismatch();
			return;
		}
		multipathLeases.remove(sourceId);
		releaseMultipathInternal(lease, detachCurrentSource);
	}

	public synchronized boolean ready() { return global != null; }
	public synchronized int maximumAuxiliarySends() {
		return global == null ? 0 : global.maximumAuxiliarySends();
	}
	/**
	 * The returned record clones its arrays on every accessor.
	 */
	public synchronized Optional<GlobalState> globalState() { return Optional.ofNullable(global); }
	public synchronized int ordinaryStateCount() { return ordinaryStates.size(); }
	public synchronized int multipathLeaseCount() { return multipathLeases.size(); }

	/**
	 * Checks, without native calls, whether the cached lease state already matches `environment`
	 * exactly. It compares the same effective gains `configureMultipath` would write, and any
	 * difference, pending reattach or released lease makes it false.
	 */
	public synchronized boolean multipathStateConfirmed(int sourceId, long rendererAllocationEpoch, long contextEpoch,
			EnvironmentValues environment) {
		GlobalState state = global;
		MultipathLease lease = multipathLeases.get(sourceId);
		if (state == null || state.contextEpoch() != contextEpoch || lease == null || lease.released
				|| lease.rendererAllocationEpoch != rendererAllocationEpoch || lease.contextEpoch != contextEpoch
				|| environment == null
				|| !lease.directKindConfirmed
				|| lease.requestedDirectKind != environment.directFilterKind()
				|| lease.earlyMapping != environment.earlyReflection
				|| !lease.directGainConfirmed
				|| !lease.directCutoffConfirmed
				|| !lease.directAttached
				|| lease.directAttachmentDirty
				|| lease.directGainBits != Float.floatToRawIntBits(effectiveDirectGain(lease, environment))
				|| lease.requestedDirectLowFrequencyGainBits != Float.floatToRawIntBits(environment.directLowFrequencyGain())
				|| (lease.actualDirectKind == FilterKind.BANDPASS
						&& (!lease.directLowFrequencyGainConfirmed
						|| lease.directLowFrequencyGainBits != Float.floatToRawIntBits(environment.directLowFrequencyGain())))
				|| lease.directCutoffBits != Float.floatToRawIntBits(environment.directCutoff())
				|| !lease.airAbsorptionConfirmed
				|| lease.airAbsorptionBits != Float.floatToRawIntBits(Math.max(0.0f, environment.airAbsorption()))) {
			return false;
		}
		// Each mapped send must be typed for the requested band choice, have matching gain, cutoff
		// and, when truly bandpass, low-frequency bits, and be attached with nothing pending.
		for (EfxSendMapping.Entry mapping : sendMappings(state, environment)) {
			int sourceSend = mapping.sourceSendIndex();
			int sendBit = 1 << sourceSend;
			int lane = mapping.environmentLane();
			// Bandpass is requested only when the send low-frequency gain is below 1. If the
			// filter fell back to lowpass, that gain is folded into the overall gain. Example:
			// gain 0.8 with low-frequency gain 0.5 expects 0.4 on a fallback filter, but 0.8 plus
			// a separate 0.5 on a real bandpass.
			boolean requestedBand = environment.sendLowFrequencyGain < 1.0f;
			boolean actualBand = (lease.sendBandpassMask & sendBit) != 0;
			float effectiveGain = environment.sendGains[lane]
					* (requestedBand && !actualBand ? environment.sendLowFrequencyGain : 1.0f);
			if ((lease.confirmedSendGainMask & sendBit) == 0
					|| (lease.sendTypeKnownMask & sendBit) == 0
					|| ((lease.sendRequestedBandpassMask & sendBit) != 0) != requestedBand
					|| (actualBand && ((lease.confirmedSendLowFrequencyMask & sendBit) == 0
							|| lease.confirmedSendLowFrequencyBits[sourceSend]
							!= Float.floatToRawIntBits(environment.sendLowFrequencyGain)))
					|| (lease.confirmedSendCutoffMask & sendBit) == 0
					|| (lease.confirmedSendAttachmentMask & sendBit) == 0
					|| (lease.sendAttachmentDirtyMask & sendBit) != 0
					|| lease.confirmedSendGainBits[sourceSend] != Float.floatToRawIntBits(effectiveGain)
					|| lease.confirmedSendCutoffBits[sourceSend]
							!= Float.floatToRawIntBits(environment.sendCutoffs[lane])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reports the lease's direct filter profile, or empty when there is no live lease or the
	 * filter kind was never set. Low-frequency gain is reported as 1 for a requested lowpass, and
	 * as 1 for the actual value unless the filter really is bandpass.
	 */
	public synchronized Optional<MultipathFilterState> multipathFilterState(int sourceId) {
		MultipathLease lease = multipathLeases.get(sourceId);
		if (lease == null || lease.released || !lease.directKindConfirmed) return Optional.empty();
		float requestedLow = lease.requestedDirectKind == FilterKind.BANDPASS
				? Float.intBitsToFloat(lease.requestedDirectLowFrequencyGainBits) : 1.0f;
		float actualLow = lease.actualDirectKind == FilterKind.BANDPASS ? requestedLow : 1.0f;
		return Optional.of(new MultipathFilterState(lease.requestedDirectKind, lease.actualDirectKind,
				lease.lowpassFallback, Float.intBitsToFloat(lease.directGainBits), requestedLow,
				actualLow, Float.intBitsToFloat(lease.directCutoffBits)));
	}

	/**
	 * Zero, OpenAL's null filter name, when the source has no ordinary state.
	 */
	public synchronized int directFilterFor(int sourceId) {
		OrdinaryState state = ordinaryStates.get(sourceId);
		return state == null ? 0 : state.directFilter;
	}

	public synchronized long ordinaryFiltersCreated() { return ordinaryFiltersCreated; }
	public synchronized long ordinaryFiltersDeleted() { return ordinaryFiltersDeleted; }
	public synchronized int pendingRollbackResources() { return rollbackLedger.size(); }
	/**
	 * Strictly increasing from 1 after a reset, so the non-positive values used as wildcards by
	 * `releaseMultipath` are never handed out.
	 */
	public synchronized long nextRendererAllocationEpoch() { return allocationEpochs.incrementAndGet(); }

	/**
	 * Installs a fake global with fixed ids and four sends and null reverb snapshots, without
	 * native calls.
	 */
	synchronized void installGlobalForTests(long contextEpoch) {
		global = new GlobalState(1L, 2L, contextEpoch, new int[]{1, 2, 3, 4}, new int[]{5, 6, 7, 8},
				new int[]{9, 10, 11, 12}, 4, new ReverbState[RESOURCE_COUNT]);
	}

	/**
	 * Clears every field, counters and epoch counter included, without native calls.
	 */
	synchronized void resetForTests() {
		global = null;
		ordinaryStates.clear();
		qualityMasterLifetime = 0L;
		qualityAppliedContext = 0L;
		qualityAppliedRevision = -1L;
		multipathLeases.clear();
		rollbackLedger.clear();
		allocationEpochs.set(0L);
		ordinaryFiltersCreated = 0L;
		ordinaryFiltersDeleted = 0L;
		updatePendingDiagnostics();
	}

	/**
	 * State is reset first so ids made through one backend are never handed to another.
	 */
	synchronized void useBackendForTests(Backend testBackend) {
		resetForTests();
		backend = testBackend == null ? defaultBackend : testBackend;
	}

	synchronized void restoreBackendForTests() {
		resetForTests();
		backend = defaultBackend;
	}

	/**
	 * Generates and types one lowpass direct filter for an ordinary source. It returns null when
	 * pending deletes cannot be drained or any step fails, and a failed filter is deleted or
	 * ledgered as a rollback.
	 */
	private @Nullable OrdinaryState allocateOrdinary(int sourceId, long sourceGeneration, long contextEpoch) {
		if (!drainRollbackLedger(contextEpoch)) return null;
		OpenAlOperations.Result<Integer> generated = backend.generateFilter("ordinary.direct");
		int filter = provisionalId(generated);
		if (!successfulId(generated)) {
			OpenAlDiagnostics.recordOrdinaryAllocationRollback();
			deleteOrRetain(ResourceKind.FILTER, filter, contextEpoch, "ordinary.direct.generate.rollback", true);
			return null;
		}
		if (!backend.setFilterType(filter, FilterKind.LOWPASS, "ordinary.direct").success()) {
			OpenAlDiagnostics.recordOrdinaryAllocationRollback();
			deleteOrRetain(ResourceKind.FILTER, filter, contextEpoch, "ordinary.direct.rollback", true);
			return null;
		}
		// Counted only once the filter is usable, matching the `ordinaryCommitted` flag used when
		// it is later deleted.
		ordinaryFiltersCreated++;
		return new OrdinaryState(sourceId, sourceGeneration, contextEpoch, filter);
	}

	/**
	 * Optionally detaches the sends marked confirmed and the direct filter if attached, ignoring
	 * detach results. It then deletes the direct filter, or ledgers it, counting it as a committed
	 * ordinary filter. The caller must already have removed the state from the map.
	 */
	private void releaseOrdinaryInternal(OrdinaryState ordinary, boolean detachCurrentSource) {
		if (detachCurrentSource) {
			for (int sourceSend = 0; sourceSend < RESOURCE_COUNT; sourceSend++) {
				if ((ordinary.confirmedSendMask & (1 << sourceSend)) != 0) {
					backend.detachSend(ordinary.sourceId, sourceSend, "ordinary.send." + sourceSend + ".detach");
				}
			}
		}
		if (detachCurrentSource && ordinary.directAttached) {
			backend.detachDirect(ordinary.sourceId, "ordinary.direct.detach");
		}
		deleteOrRetain(ResourceKind.FILTER, ordinary.directFilter, ordinary.contextEpoch,
				"ordinary.direct.delete", false, true);
	}

	/**
	 * Builds a lease with one direct filter and one lowpass send filter per auxiliary send, then
	 * configures it fully. On any failure or exception the finally block detaches whatever was
	 * attached and deletes every generated filter. Returns null in that case.
	 */
	private @Nullable MultipathLease allocateMultipath(int sourceId, long rendererAllocationEpoch, long contextEpoch,
			EnvironmentValues environment, GlobalState state) {
		if (!drainRollbackLedger(contextEpoch)) return null;
		int direct = 0;
		// Send filters are sized by the device's send count, not by the four lanes.
		int[] sends = new int[state.maximumAuxiliarySends()];
		MultipathLease provisional = null;
		boolean committed = false;
		try {
			OpenAlOperations.Result<Integer> generatedDirect = backend.generateFilter("multipath.direct");
			direct = provisionalId(generatedDirect);
			if (!successfulId(generatedDirect)) return null;
			FilterKind requestedKind = environment.directFilterKind();
			OpenAlOperations.Result<Void> directType = backend.setFilterType(direct, requestedKind, "multipath.direct");
			boolean lowpassFallback = false;
			FilterKind actualKind = requestedKind;
			if (!directType.success() && requestedKind == FilterKind.BANDPASS) {
				// A rejected bandpass type falls back to a lowpass on the same filter and is marked as a fallback.
				directType = backend.setFilterType(direct, FilterKind.LOWPASS, "multipath.direct.fallback");
				// Only marked as a fallback when the lowpass retype itself succeeded; otherwise
				// the next check fails the allocation.
				lowpassFallback = directType.success();
				actualKind = FilterKind.LOWPASS;
			}
			if (!directType.success()) return null;
			for (int index = 0; index < sends.length; index++) {
				OpenAlOperations.Result<Integer> generated = backend.generateFilter("multipath.send." + index);
				sends[index] = provisionalId(generated);
				if (!successfulId(generated)) return null;
				if (!backend.setFilterType(sends[index], FilterKind.LOWPASS, "multipath.send." + index).success()) return null;
			}
			provisional = new MultipathLease(sourceId, rendererAllocationEpoch, contextEpoch, direct, sends);
			provisional.requestedDirectKind = requestedKind;
			provisional.actualDirectKind = actualKind;
			provisional.directKindConfirmed = true;
			provisional.lowpassFallback = lowpassFallback;
			// Send filters were just typed lowpass, so every send's type is known and none is
			// recorded as bandpass. Three sends give 0b111.
			provisional.sendTypeKnownMask = (1 << state.maximumAuxiliarySends()) - 1;
			if (!configureMultipath(provisional, environment, state)) return null;
			committed = true;
			return provisional;
		} finally {
			if (!committed) {
				// A failure before the lease exists builds a throwaway lease from whatever ids
				// were generated so one rollback path handles every case.
				if (provisional == null) provisional = new MultipathLease(sourceId, rendererAllocationEpoch, contextEpoch, direct, sends);
				rollbackMultipathConstruction(provisional);
			}
		}
	}

	/**
	 * Configures direct filter, send filters and air absorption of a lease in that order. It
	 * returns false at the first failure, leaving later parts for the next call. Writing a
	 * parameter marks its attachment dirty, since the source only sees filter changes on reattach.
	 * The return value is the air-absorption outcome once everything before it succeeded.
	 */
	private boolean configureMultipath(MultipathLease lease, EnvironmentValues environment, GlobalState state) {
		if (!configureMultipathDirect(lease, environment)) return false;

		// Switching between early-reflection and normal mapping invalidates all send attachments,
		// so every send is reattached under the new mapping.
		if (lease.earlyMapping != environment.earlyReflection) {
			lease.earlyMapping = environment.earlyReflection;
			lease.confirmedSendAttachmentMask = 0;
			lease.sendAttachmentDirtyMask = (1 << RESOURCE_COUNT) - 1;
		}
		if (lease.directAttached && !lease.directAttachmentDirty) {
			recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
		} else {
			if (!multipathAttachDirect(lease.sourceId, lease.directFilter, "multipath.direct.attach").success()) return false;
			lease.directAttached = true;
			lease.directAttachmentDirty = false;
		}

		// A send filter is retyped when its type is unknown or the bandpass request flipped; a
		// rejected bandpass falls back to lowpass on the same filter.
		for (EfxSendMapping.Entry mapping : sendMappings(state, environment)) {
			int filter = lease.sendFilters[mapping.multipathOwnedFilterIndex()];
			int lane = mapping.environmentLane();
			int sourceSend = mapping.sourceSendIndex();
			int sendBit = 1 << sourceSend;
			boolean requestedBand = environment.sendLowFrequencyGain < 1.0f;
			// After a retype the cached parameters no longer describe the filter, so gain, cutoff
			// and low-frequency confirmation are cleared and the send must be reattached.
			if ((lease.sendTypeKnownMask & sendBit) == 0
					|| ((lease.sendRequestedBandpassMask & sendBit) != 0) != requestedBand) {
				boolean band = requestedBand;
				OpenAlOperations.Result<Void> typed = backend.setFilterType(filter,
						band ? FilterKind.BANDPASS : FilterKind.LOWPASS, "multipath.send." + lane + ".type");
				if (!typed.success() && band) {
					band = false;
					typed = backend.setFilterType(filter, FilterKind.LOWPASS, "multipath.send." + lane + ".fallback");
				}
				if (!typed.success()) return false;
				lease.sendTypeKnownMask |= sendBit;
				lease.sendRequestedBandpassMask = requestedBand
						? lease.sendRequestedBandpassMask | sendBit : lease.sendRequestedBandpassMask & ~sendBit;
				lease.sendBandpassMask = band ? lease.sendBandpassMask | sendBit : lease.sendBandpassMask & ~sendBit;
				lease.confirmedSendGainMask &= ~sendBit;
				lease.confirmedSendCutoffMask &= ~sendBit;
				lease.confirmedSendLowFrequencyMask &= ~sendBit;
				lease.sendAttachmentDirtyMask |= sendBit;
			}
			// The actual type decides both whether a low-frequency gain is written and which
			// parameter ids gain and cutoff use.
			boolean band = (lease.sendBandpassMask & sendBit) != 0;
			if (band) {
				int bits = Float.floatToRawIntBits(environment.sendLowFrequencyGain);
				if ((lease.confirmedSendLowFrequencyMask & sendBit) != 0
						&& lease.confirmedSendLowFrequencyBits[sourceSend] == bits) {
					recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
				} else {
					if (!multipathSetFilterFloat(filter, EXTEfx.AL_BANDPASS_GAINLF,
							environment.sendLowFrequencyGain, "multipath.send." + lane + ".lf").success()) return false;
					lease.confirmedSendLowFrequencyBits[sourceSend] = bits;
					lease.confirmedSendLowFrequencyMask |= sendBit;
					lease.sendAttachmentDirtyMask |= sendBit;
				}
			}
			// On a lowpass fallback the requested low-frequency gain scales the overall gain
			// instead: 0.8 times 0.5 gives 0.4.
			float requestedGain = environment.sendGains[lane]
					* (requestedBand && !band ? environment.sendLowFrequencyGain : 1.0f);
			int requestedGainBits = Float.floatToRawIntBits(requestedGain);
			boolean gainSet = (lease.confirmedSendGainMask & sendBit) != 0
					&& lease.confirmedSendGainBits[sourceSend] == requestedGainBits;
			if (gainSet) recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
			else {
				gainSet = multipathSetFilterFloat(filter, band ? EXTEfx.AL_BANDPASS_GAIN
						: EXTEfx.AL_LOWPASS_GAIN, requestedGain, "multipath.send." + lane + ".gain").success();
				if (gainSet) {
					lease.confirmedSendGainBits[sourceSend] = requestedGainBits;
					lease.confirmedSendGainMask |= sendBit;
					lease.sendAttachmentDirtyMask |= sendBit;
				}
			}
			if (!gainSet) return false;
			float requestedCutoff = environment.sendCutoffs[lane];
			int requestedCutoffBits = Float.floatToRawIntBits(requestedCutoff);
			boolean cutoffSet = (lease.confirmedSendCutoffMask & sendBit) != 0
					&& lease.confirmedSendCutoffBits[sourceSend] == requestedCutoffBits;
			if (cutoffSet) {
				recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
			} else {
				cutoffSet = multipathSetFilterFloat(filter, band ? EXTEfx.AL_BANDPASS_GAINHF
						: EXTEfx.AL_LOWPASS_GAINHF, requestedCutoff, "multipath.send." + lane + ".cutoff").success();
				if (cutoffSet) {
					lease.confirmedSendCutoffBits[sourceSend] = requestedCutoffBits;
					lease.confirmedSendCutoffMask |= sendBit;
					lease.sendAttachmentDirtyMask |= sendBit;
				}
			}
			if (!cutoffSet) return false;
			// The send is reattached if it was never attached under the current mapping or any of
			// its parameters changed since.
			if ((lease.confirmedSendAttachmentMask & sendBit) != 0
					&& (lease.sendAttachmentDirtyMask & sendBit) == 0) {
				recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
			} else {
				if (!multipathAttachSend(lease.sourceId, state.slots[mapping.effectSlotIndex()],
						sourceSend, filter, "multipath.send." + lane + ".attach").success()) return false;
				lease.confirmedSendAttachmentMask |= sendBit;
				lease.sendAttachmentDirtyMask &= ~sendBit;
			}
		}
		float requestedAirAbsorption = Math.max(0.0f, environment.airAbsorption());
		int requestedAirAbsorptionBits = Float.floatToRawIntBits(requestedAirAbsorption);
		boolean airAbsorption = lease.airAbsorptionConfirmed
				&& lease.airAbsorptionBits == requestedAirAbsorptionBits;
		if (airAbsorption) recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
		else {
			airAbsorption = multipathSetSourceFloat(lease.sourceId, EXTEfx.AL_AIR_ABSORPTION_FACTOR,
					requestedAirAbsorption, "multipath.air_absorption").success();
			if (airAbsorption) {
				lease.airAbsorptionBits = requestedAirAbsorptionBits;
				lease.airAbsorptionConfirmed = true;
			}
		}
		// Air absorption is clamped at zero below, as on the ordinary path.
		return airAbsorption;
	}

	/**
	 * Makes the direct filter's type match the requested kind and then writes its parameters. It
	 * retypes only when the kind was never set or the request changed, resetting the fallback flag
	 * and all confirmations. If parameters fail on a bandpass that has not fallen back yet, it
	 * retypes to lowpass and tries the parameters once more.
	 */
	private boolean configureMultipathDirect(MultipathLease lease, EnvironmentValues environment) {
		FilterKind requestedKind = environment.directFilterKind();
		// The requested low-frequency gain is recorded even if configuration fails, so
		// `multipathFilterState` reports the latest request.
		lease.requestedDirectLowFrequencyGainBits = Float.floatToRawIntBits(environment.directLowFrequencyGain());
		if (!lease.directKindConfirmed || lease.requestedDirectKind != requestedKind) {
			OpenAlOperations.Result<Void> type = backend.setFilterType(lease.directFilter, requestedKind,
					"multipath.direct");
			lease.lowpassFallback = false;
			lease.actualDirectKind = requestedKind;
			if (!type.success() && requestedKind == FilterKind.BANDPASS) {
				type = backend.setFilterType(lease.directFilter, FilterKind.LOWPASS, "multipath.direct.fallback");
				lease.lowpassFallback = type.success();
				lease.actualDirectKind = FilterKind.LOWPASS;
			}
			// On failure the requested kind and confirmation flag keep their old values, so the
			// next call retries the retype.
			if (!type.success()) return false;
			lease.requestedDirectKind = requestedKind;
			lease.directKindConfirmed = true;
			resetDirectConfirmation(lease);
		}
		if (configureMultipathDirectParameters(lease, environment)) return true;
		// Bandpass parameters were rejected: retry once as a lowpass before giving up.
		if (requestedKind == FilterKind.BANDPASS && !lease.lowpassFallback) {
			OpenAlOperations.Result<Void> fallback = backend.setFilterType(
					lease.directFilter, FilterKind.LOWPASS, "multipath.direct.fallback");
			if (!fallback.success()) return false;
			lease.actualDirectKind = FilterKind.LOWPASS;
			lease.lowpassFallback = true;
			resetDirectConfirmation(lease);
			return configureMultipathDirectParameters(lease, environment);
		}
		return false;
	}

	/**
	 * Writes gain, then low-frequency gain for a real bandpass only, then cutoff, choosing
	 * parameter ids by the actual filter type. It stops at the first failure. Each successful
	 * write marks the direct attachment dirty.
	 */
	private boolean configureMultipathDirectParameters(MultipathLease lease, EnvironmentValues environment) {
		boolean bandpass = lease.actualDirectKind == FilterKind.BANDPASS;
		int gainParameter = bandpass ? EXTEfx.AL_BANDPASS_GAIN : EXTEfx.AL_LOWPASS_GAIN;
		int cutoffParameter = bandpass ? EXTEfx.AL_BANDPASS_GAINHF : EXTEfx.AL_LOWPASS_GAINHF;
		// Direct gain includes the fallback scaling. With gain 0.9 and low-frequency gain 0.5, an
		// early-reflection fallback writes 0.45, otherwise 0.9.
		float requestedDirectGain = effectiveDirectGain(lease, environment);
		int requestedDirectGainBits = Float.floatToRawIntBits(requestedDirectGain);
		boolean gain = lease.directGainConfirmed && lease.directGainBits == requestedDirectGainBits;
		if (gain) recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
		else {
				gain = multipathSetFilterFloat(lease.directFilter, gainParameter, requestedDirectGain,
						"multipath.direct.gain").success();
			if (gain) {
				lease.directGainBits = requestedDirectGainBits;
				lease.directGainConfirmed = true;
				lease.directAttachmentDirty = true;
			}
		}
		if (!gain) return false;

		float requestedDirectLowFrequencyGain = environment.directLowFrequencyGain();
		int requestedDirectLowFrequencyGainBits = Float.floatToRawIntBits(requestedDirectLowFrequencyGain);
		// A lowpass filter has no low-frequency parameter, so that step counts as satisfied
		// without a no-op being recorded.
		boolean lowFrequencyGain = !bandpass || (lease.directLowFrequencyGainConfirmed
				&& lease.directLowFrequencyGainBits == requestedDirectLowFrequencyGainBits);
		if (bandpass && lowFrequencyGain) recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
		else if (bandpass) {
					lowFrequencyGain = multipathSetFilterFloat(lease.directFilter,
							EXTEfx.AL_BANDPASS_GAINLF, requestedDirectLowFrequencyGain,
							"multipath.direct.low_frequency_gain").success();
			if (lowFrequencyGain) {
				lease.directLowFrequencyGainBits = requestedDirectLowFrequencyGainBits;
				lease.directLowFrequencyGainConfirmed = true;
				lease.directAttachmentDirty = true;
			}
		}
		if (!lowFrequencyGain) return false;
		float requestedDirectCutoff = environment.directCutoff();
		int requestedDirectCutoffBits = Float.floatToRawIntBits(requestedDirectCutoff);
		boolean cutoff = lease.directCutoffConfirmed && lease.directCutoffBits == requestedDirectCutoffBits;
		if (cutoff) recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L);
		else {
			cutoff = multipathSetFilterFloat(
					lease.directFilter, cutoffParameter, requestedDirectCutoff, "multipath.direct.cutoff").success();
			if (cutoff) {
				lease.directCutoffBits = requestedDirectCutoffBits;
				lease.directCutoffConfirmed = true;
				lease.directAttachmentDirty = true;
			}
		}
		return cutoff;
	}

	/**
	 * Used after a retype: all three direct parameters must be rewritten and the filter
	 * reattached.
	 */
	private static void resetDirectConfirmation(MultipathLease lease) {
		lease.directGainConfirmed = false;
		lease.directLowFrequencyGainConfirmed = false;
		lease.directCutoffConfirmed = false;
		lease.directAttachmentDirty = true;
	}

	/**
	 * These ordinary-path wrappers tally OpenAL work as one read for an existence check, one write
	 * per parameter and one attachment per attach.
	 */
	private OpenAlOperations.Result<Boolean> ordinarySourceExists(int sourceId, String boundary) {
		return recordNativeWork(backend.isSource(sourceId, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 1L, 0L, 0L);
	}

	private OpenAlOperations.Result<Void> ordinarySetFilterFloat(int filter, int parameter,
			float value, String boundary) {
		return recordNativeWork(backend.setFilterFloat(filter, parameter, value, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 0L, 1L, 0L);
	}

	private OpenAlOperations.Result<Void> ordinaryAttachDirect(int sourceId, int filter, String boundary) {
		return recordNativeWork(backend.attachDirect(sourceId, filter, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 0L, 0L, 1L);
	}

	private OpenAlOperations.Result<Void> ordinaryAttachSend(int sourceId, int slot, int sourceSend,
			int filter, String boundary) {
		return recordNativeWork(backend.attachSend(sourceId, slot, sourceSend, filter, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 0L, 0L, 1L);
	}

	private OpenAlOperations.Result<Void> ordinarySetSourceFloat(int sourceId, int parameter,
			float value, String boundary) {
		return recordNativeWork(backend.setSourceFloat(sourceId, parameter, value, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.ORDINARY, 0L, 1L, 0L);
	}

	/**
	 * Multipath-path wrappers with the same tallies as the ordinary ones, recorded under the
	 * multipath path.
	 */
	private OpenAlOperations.Result<Boolean> multipathSourceExists(int sourceId, String boundary) {
		return recordNativeWork(backend.isSource(sourceId, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 1L, 0L, 0L);
	}

	private OpenAlOperations.Result<Void> multipathSetFilterFloat(int filter, int parameter,
			float value, String boundary) {
		return recordNativeWork(backend.setFilterFloat(filter, parameter, value, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 0L, 1L, 0L);
	}

	private OpenAlOperations.Result<Void> multipathAttachDirect(int sourceId, int filter, String boundary) {
		return recordNativeWork(backend.attachDirect(sourceId, filter, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 0L, 0L, 1L);
	}

	private OpenAlOperations.Result<Void> multipathAttachSend(int sourceId, int slot, int sourceSend,
			int filter, String boundary) {
		return recordNativeWork(backend.attachSend(sourceId, slot, sourceSend, filter, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 0L, 0L, 1L);
	}

	private OpenAlOperations.Result<Void> multipathSetSourceFloat(int sourceId, int parameter,
			float value, String boundary) {
		return recordNativeWork(backend.setSourceFloat(sourceId, parameter, value, boundary),
				SoundPhysicsPerfDiagnostics.OpenAlPath.MULTIPATH_EFX, 0L, 1L, 0L);
	}

	/**
	 * Passes the result through unchanged, tallying work only if the call was actually attempted.
	 */
	private static <T> OpenAlOperations.Result<T> recordNativeWork(
			OpenAlOperations.Result<T> result, SoundPhysicsPerfDiagnostics.OpenAlPath path,
			long reads, long writes, long attachments) {
		if (result.attempted()) {
			SoundPhysicsPerfDiagnostics.recordOpenAlWork(
					path, reads, writes, attachments, 0L);
		}
		return result;
	}

	/**
	 * Counts writes or attaches skipped because cached bits already matched, in the last tally
	 * slot.
	 */
	private static void recordExactNoOps(SoundPhysicsPerfDiagnostics.OpenAlPath path, long count) {
		SoundPhysicsPerfDiagnostics.recordOpenAlWork(path, 0L, 0L, 0L, count);
	}

	/**
	 * Undoes a partly built lease: detaches what it recorded as attached, then deletes send
	 * filters in reverse and the direct filter. Zero ids are skipped, deletions are marked as
	 * rollbacks, and each immediate success is counted. Marking the lease released stops a later
	 * release from deleting its ids again.
	 */
	private void rollbackMultipathConstruction(MultipathLease lease) {
		OpenAlDiagnostics.recordMultipathAllocationRollback();
		detachMultipath(lease);
		for (int index = lease.sendFilters.length - 1; index >= 0; index--) {
			if (lease.sendFilters[index] != 0
					&& deleteOrRetain(ResourceKind.FILTER, lease.sendFilters[index], lease.contextEpoch,
					"multipath.rollback.send." + index, true)) {
				OpenAlDiagnostics.recordMultipathRollbackDeletion();
			}
		}
		if (lease.directFilter != 0
				&& deleteOrRetain(ResourceKind.FILTER, lease.directFilter, lease.contextEpoch,
				"multipath.rollback.direct", true)) {
			OpenAlDiagnostics.recordMultipathRollbackDeletion();
		}
		lease.released = true;
	}

	/**
	 * Does nothing for a lease already released, so a second call cannot delete reused ids.
	 */
	private void releaseMultipathInternal(MultipathLease lease, boolean detachCurrentSource) {
		if (lease.released) return;
		if (detachCurrentSource) detachMultipath(lease);
		for (int filter : lease.sendFilters) {
			deleteOrRetain(ResourceKind.FILTER, filter, lease.contextEpoch, "multipath.send.delete");
		}
		deleteOrRetain(ResourceKind.FILTER, lease.directFilter, lease.contextEpoch, "multipath.direct.delete");
		lease.released = true;
	}

	/**
	 * Only the parts recorded as attached are detached, and detach results are ignored.
	 */
	private void detachMultipath(MultipathLease lease) {
		if (lease.directAttached) backend.detachDirect(lease.sourceId, "multipath.direct.detach");
		for (int sourceSend = 0; sourceSend < lease.sendFilters.length; sourceSend++) {
			if ((lease.confirmedSendAttachmentMask & (1 << sourceSend)) != 0) {
				backend.detachSend(lease.sourceId, sourceSend, "multipath.send." + sourceSend + ".detach");
			}
		}
	}

	/**
	 * Writes twelve EAX reverb properties in a fixed order, stopping at the first failure thanks
	 * to short-circuit evaluation. A null parameter set fails without native calls.
	 */
	private boolean configureReverb(int effect, ReverbParams p, int lane) {
		if (p == null) return false;
		return backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_DENSITY, p.density, "reverb." + lane + ".density").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_DIFFUSION, p.diffusion, "reverb." + lane + ".diffusion").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_GAIN, p.gain, "reverb." + lane + ".gain").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_GAINHF, p.gainHF, "reverb." + lane + ".gain_hf").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_DECAY_TIME, p.decayTime, "reverb." + lane + ".decay_time").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_DECAY_HFRATIO, p.decayHFRatio, "reverb." + lane + ".decay_hf_ratio").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_REFLECTIONS_GAIN, p.reflectionsGain, "reverb." + lane + ".reflections_gain").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_REFLECTIONS_DELAY, p.reflectionsDelay, "reverb." + lane + ".reflections_delay").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_LATE_REVERB_GAIN, p.lateReverbGain, "reverb." + lane + ".late_gain").success()
				&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_LATE_REVERB_DELAY, p.lateReverbDelay, "reverb." + lane + ".late_delay").success()
			&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_AIR_ABSORPTION_GAINHF, p.airAbsorptionGainHF, "reverb." + lane + ".air_absorption").success()
			&& backend.setEffectFloat(effect, EXTEfx.AL_EAXREVERB_ROOM_ROLLOFF_FACTOR, p.roomRolloffFactor, "reverb." + lane + ".room_rolloff").success();
	}

	/**
	 * Deletes provisional global objects in reverse order: effects are detached from slots first,
	 * then filters, effects and slots are deleted. Zero ids are skipped, and failures are ledgered
	 * as rollbacks.
	 */
	private void rollbackProvisional(long contextEpoch, int[] slots, int[] effects, int[] filters) {
		for (int index = RESOURCE_COUNT - 1; index >= 0; index--) {
			// A detach is attempted only where both a slot and an effect exist for the index.
			if (slots[index] != 0 && effects[index] != 0) backend.detachEffect(slots[index], index);
		}
		for (int index = RESOURCE_COUNT - 1; index >= 0; index--) {
			deleteOrRetain(ResourceKind.FILTER, filters[index], contextEpoch, "rollback.staging." + index, true);
		}
		for (int index = RESOURCE_COUNT - 1; index >= 0; index--) {
			deleteOrRetain(ResourceKind.EFFECT, effects[index], contextEpoch, "rollback.effect." + index, true);
		}
		for (int index = RESOURCE_COUNT - 1; index >= 0; index--) {
			deleteOrRetain(ResourceKind.SLOT, slots[index], contextEpoch, "rollback.slot." + index, true);
		}
	}

	/**
	 * Retries every pending delete for this context and removes those that now succeed. Entries
	 * for other contexts are discarded without native calls. Returns true only when the ledger
	 * ends up empty, which allocation paths require before generating new objects.
	 */
	private boolean drainRollbackLedger(long contextEpoch) {
		Iterator<PendingDelete> iterator = rollbackLedger.iterator();
		while (iterator.hasNext()) {
			PendingDelete pending = iterator.next();
			if (pending.contextEpoch != contextEpoch) {
				// Native IDs belong to one context; entries from another context are dropped.
				iterator.remove();
				continue;
			}
			if (delete(pending.kind, pending.id, "rollback.retry." + pending.kind.name().toLowerCase())) {
				iterator.remove();
				if (pending.rollback) OpenAlDiagnostics.recordRollbackDeletion();
				// A committed ordinary filter deleted on retry still counts toward the deleted
				// total.
				if (pending.ordinaryCommitted) ordinaryFiltersDeleted++;
			}
		}
		updatePendingDiagnostics();
		return rollbackLedger.isEmpty();
	}

	/**
	 * Deletes immediately or ledgers the id for retry; neither a rollback nor a committed ordinary
	 * filter.
	 */
	private boolean deleteOrRetain(ResourceKind kind, int id, long contextEpoch, String boundary) {
		return deleteOrRetain(kind, id, contextEpoch, boundary, false, false);
	}

	private boolean deleteOrRetain(ResourceKind kind, int id, long contextEpoch, String boundary, boolean rollback) {
		return deleteOrRetain(kind, id, contextEpoch, boundary, rollback, false);
	}

	/**
	 * Returns true when the object is gone now: id 0 needs no delete, and a successful native
	 * delete updates the counters. On failure the id is ledgered for later retry and false is
	 * returned.
	 */
	private boolean deleteOrRetain(ResourceKind kind, int id, long contextEpoch, String boundary,
			boolean rollback, boolean ordinaryCommitted) {
		if (id == 0) return true;
		if (delete(kind, id, boundary)) {
			if (rollback) OpenAlDiagnostics.recordRollbackDeletion();
			if (ordinaryCommitted) ordinaryFiltersDeleted++;
			return true;
		}
		PendingDelete pending = new PendingDelete(kind, id, contextEpoch, rollback, ordinaryCommitted);
		// Record equality over all five fields keeps one ledger entry per id, kind, context and
		// flag combination.
		if (!rollbackLedger.contains(pending)) rollbackLedger.add(pending);
		updatePendingDiagnostics();
		return false;
	}

	private boolean delete(ResourceKind kind, int id, String boundary) {
		return switch (kind) {
			case SLOT -> backend.deleteAuxiliarySlot(id, boundary).success();
			case EFFECT -> backend.deleteEffect(id, boundary).success();
			case FILTER -> backend.deleteFilter(id, boundary).success();
		};
	}

	private void updatePendingDiagnostics() {
		OpenAlDiagnostics.pendingRollbackResources(rollbackLedger.size());
	}

	/**
	 * Zero is OpenAL's null object name, so a zero id counts as a failed generation even when no
	 * error was reported.
	 */
	private static boolean successfulId(OpenAlOperations.Result<Integer> result) {
		return result.success() && result.value().orElse(0) != 0;
	}

	private static int provisionalId(@Nullable OpenAlOperations.Result<Integer> result) {
		// Uses the provisional value so an id generated before a reported error can still be deleted; null counts as zero.
		return result == null ? 0 : result.provisionalValueForCleanup().orElse(0);
	}

	/**
	 * Early-reflection sources use a separate mapping; both mappings are built for the device's
	 * send count.
	 */
	private static List<EfxSendMapping.Entry> sendMappings(GlobalState state, EnvironmentValues values) {
		return values.earlyReflection
				? EfxSendMapping.forEarlyReflections(state.maximumAuxiliarySends())
				: EfxSendMapping.forMaximumSends(state.maximumAuxiliarySends());
	}

	/**
	 * Folds low-frequency gain into the direct gain only for early-reflection sources whose
	 * bandpass fell back to lowpass.
	 */
	private static float effectiveDirectGain(MultipathLease lease, EnvironmentValues environment) {
		return environment.directGain() * (environment.earlyReflection && lease.lowpassFallback
				? environment.directLowFrequencyGain() : 1.0f);
	}

	/**
	 * Copies each lane into an immutable record. Callers run this only after `configureReverb`
	 * accepted every lane, which rules out null entries.
	 */
	private static ReverbState[] snapshotReverb(ReverbParams[] parameters) {
		ReverbState[] snapshots = new ReverbState[RESOURCE_COUNT];
		for (int index = 0; index < snapshots.length; index++) {
			ReverbParams value = parameters[index];
			snapshots[index] = new ReverbState(value.density, value.diffusion, value.gain, value.gainHF,
					value.decayTime, value.decayHFRatio, value.reflectionsGain, value.reflectionsDelay,
					value.lateReverbGain, value.lateReverbDelay, value.airAbsorptionGainHF, value.roomRolloffFactor);
		}
		return snapshots;
	}

	public enum FilterKind { LOWPASS, BANDPASS }

	/**
	 * Per-apply target values for one source. Send arrays always hold exactly four entries in [0,
	 * 1]. The two low-frequency gains are clamped to [0, 1], or 1 when not finite. Direct gain,
	 * direct cutoff and air absorption are stored as given.
	 */
	public record EnvironmentValues(float[] sendGains, float[] sendCutoffs, float directGain, float directCutoff,
			float airAbsorption, float directLowFrequencyGain, FilterKind directFilterKind,
			float sendLowFrequencyGain, boolean earlyReflection) {
		/**
		 * Normalization always makes new arrays, so later changes to the caller's arrays do not
		 * affect this record.
		 */
		public EnvironmentValues {
			sendGains = normalized(sendGains, 0.0f);
			sendCutoffs = normalized(sendCutoffs, 1.0f);
			directLowFrequencyGain = unit(directLowFrequencyGain, 1.0f);
			directFilterKind = directFilterKind == null ? FilterKind.LOWPASS : directFilterKind;
			sendLowFrequencyGain = unit(sendLowFrequencyGain, 1.0f);
		}
		public EnvironmentValues(float[] sendGains, float[] sendCutoffs, float directGain, float directCutoff,
				float airAbsorption, float directLowFrequencyGain, FilterKind directFilterKind) {
			this(sendGains, sendCutoffs, directGain, directCutoff, airAbsorption, directLowFrequencyGain,
					directFilterKind, 1.0f, false);
		}
		public EnvironmentValues(float[] sendGains, float[] sendCutoffs, float directGain, float directCutoff,
				float airAbsorption, float directLowFrequencyGain, FilterKind directFilterKind,
				float sendLowFrequencyGain) {
			this(sendGains, sendCutoffs, directGain, directCutoff, airAbsorption, directLowFrequencyGain,
					directFilterKind, sendLowFrequencyGain, false);
		}
		public EnvironmentValues(float[] sendGains, float[] sendCutoffs, float directGain, float directCutoff,
				float airAbsorption) {
			this(sendGains, sendCutoffs, directGain, directCutoff, airAbsorption, 1.0f, FilterKind.LOWPASS);
		}
		public float[] sendGains() { return sendGains.clone(); }
		public float[] sendCutoffs() { return sendCutoffs.clone(); }
		/**
		 * Pads to four entries with the fallback and replaces non-finite values with it before
		 * clamping. Gains {1.5, NaN} become {1.0, 0.0, 0.0, 0.0}; missing cutoffs become 1.0.
		 */
		private static float[] normalized(float[] values, float fallback) {
			float[] result = {fallback, fallback, fallback, fallback};
			if (values != null) System.arraycopy(values, 0, result, 0, Math.min(values.length, result.length));
			for (int index = 0; index < result.length; index++) {
				if (!Float.isFinite(result[index])) result[index] = fallback;
				result[index] = Math.max(0.0f, Math.min(1.0f, result[index]));
			}
			return result;
		}
		private static float unit(float value, float fallback) {
			return Float.isFinite(value) ? Math.max(0.0f, Math.min(1.0f, value)) : fallback;
		}
	}

	/**
	 * What a multipath direct filter was asked to be versus what the device accepted, with the
	 * gains held in cache.
	 */
	public record MultipathFilterState(FilterKind requestedKind, FilterKind actualKind, boolean lowpassFallback,
			float overallGain, float requestedLowFrequencyGain, float actualLowFrequencyGain,
			float highFrequencyGain) {
		/**
		 * "lowpass_fallback" when a bandpass request fell back, else the actual kind in lower
		 * case.
		 */
		public String profile() {
			return lowpassFallback ? "lowpass_fallback" : actualKind.name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * The third field covers sends confirmed in one call; the last is the running mask kept in the
	 * ordinary state.
	 */
	public record ApplyResult(boolean success, boolean directAttached, int confirmedSendMaskThisAttempt,
			boolean airAbsorptionApplied, int directFilter, int cumulativeConfirmedSendMask) {
		/**
		 * Every field false or zero, including the direct filter id.
		 */
		private static ApplyResult failed() { return new ApplyResult(false, false, 0, false, 0, 0); }
	}

	public record GlobalState(long context, long device, long contextEpoch, int[] slots, int[] effects,
			int[] stagingFilters, int maximumAuxiliarySends, ReverbState[] confirmedReverb) {
		/**
		 * Arrays are cloned on the way in and out, so neither callers nor this class can change a
		 * published state in place.
		 */
		public GlobalState {
			slots = slots.clone(); effects = effects.clone(); stagingFilters = stagingFilters.clone();
			confirmedReverb = confirmedReverb.clone();
		}
		public int[] slots() { return slots.clone(); }
		public int[] effects() { return effects.clone(); }
		public int[] stagingFilters() { return stagingFilters.clone(); }
		public ReverbState[] confirmedReverb() { return confirmedReverb.clone(); }
	}

	public record ReverbState(float density, float diffusion, float gain, float gainHF, float decayTime,
			float decayHFRatio, float reflectionsGain, float reflectionsDelay, float lateReverbGain,
			float lateReverbDelay, float airAbsorptionGainHF, float roomRolloffFactor) {}

	/**
	 * Boundary of every native EFX call the manager makes. Each call returns a `Result` with
	 * success, an optional value and, for generators, a provisional id usable for cleanup. The
	 * string arguments label the call site.
	 */
	public interface Backend {
		OpenAlOperations.Result<Boolean> extensionPresent(long device);
		OpenAlOperations.Result<Integer> maximumAuxiliarySends(long device);
		OpenAlOperations.Result<Integer> generateAuxiliarySlot(int index);
		OpenAlOperations.Result<Void> setAuxiliarySlotAuto(int slot, int index);
		OpenAlOperations.Result<Integer> generateEffect(int index);
		OpenAlOperations.Result<Void> setEffectType(int effect, int index);
		OpenAlOperations.Result<Void> setEffectFloat(int effect, int parameter, float value, String boundary);
		OpenAlOperations.Result<Void> attachEffect(int slot, int effect, int index);
		OpenAlOperations.Result<Void> detachEffect(int slot, int index);
		OpenAlOperations.Result<Integer> generateFilter(String boundary);
		OpenAlOperations.Result<Void> setFilterType(int filter, String boundary);
		/**
		 * A backend that overrides only the two-argument form never sees the requested kind.
		 */
		default OpenAlOperations.Result<Void> setFilterType(int filter, FilterKind kind, String boundary) {
			return setFilterType(filter, boundary);
		}
		OpenAlOperations.Result<Void> setFilterFloat(int filter, int parameter, float value, String boundary);
		OpenAlOperations.Result<Boolean> isSource(int sourceId, String boundary);
		OpenAlOperations.Result<Void> attachDirect(int sourceId, int filter, String boundary);
		OpenAlOperations.Result<Void> detachDirect(int sourceId, String boundary);
		OpenAlOperations.Result<Void> attachSend(int sourceId, int slot, int sourceSend, int filter, String boundary);
		OpenAlOperations.Result<Void> detachSend(int sourceId, int sourceSend, String boundary);
		OpenAlOperations.Result<Void> setSourceFloat(int sourceId, int parameter, float value, String boundary);
		OpenAlOperations.Result<Void> deleteAuxiliarySlot(int slot, String boundary);
		OpenAlOperations.Result<Void> deleteEffect(int effect, String boundary);
		OpenAlOperations.Result<Void> deleteFilter(int filter, String boundary);
	}

	/** Base for test backends: every boundary succeeds unless overridden. */
	abstract static class BackendAdapter implements Backend {
		/**
		 * Wraps a value in a result whose error check reports no error.
		 */
		protected static <T> OpenAlOperations.Result<T> success(String boundary, T value) {
			return OpenAlOperations.checked(OpenAlOperations.Domain.AL, boundary, () -> AL10.AL_NO_ERROR,
					() -> value);
		}

		protected static OpenAlOperations.Result<Void> success(String boundary) {
			return success(boundary, null);
		}

		@Override public OpenAlOperations.Result<Boolean> extensionPresent(long device) {
			return success("test.extension", true);
		}

		@Override public OpenAlOperations.Result<Integer> maximumAuxiliarySends(long device) {
			return success("test.maximum_sends", RESOURCE_COUNT);
		}

		/**
		 * Generators yield id 0, which `successfulId` treats as failure, so any path that
		 * generates objects fails unless a test overrides them.
		 */
		@Override public OpenAlOperations.Result<Integer> generateAuxiliarySlot(int index) {
			return success("test.slot.generate", 0);
		}

		@Override public OpenAlOperations.Result<Void> setAuxiliarySlotAuto(int slot, int index) {
			return success("test.slot.auto");
		}

		@Override public OpenAlOperations.Result<Integer> generateEffect(int index) {
			return success("test.effect.generate", 0);
		}

		@Override public OpenAlOperations.Result<Void> setEffectType(int effect, int index) {
			return success("test.effect.type");
		}

		@Override public OpenAlOperations.Result<Void> setEffectFloat(int effect, int parameter,
				float value, String boundary) {
			return success(boundary);
		}

		@Override public OpenAlOperations.Result<Void> attachEffect(int slot, int effect, int index) {
			return success("test.effect.attach");
		}

		@Override public OpenAlOperations.Result<Void> detachEffect(int slot, int index) {
			return success("test.effect.detach");
		}

		@Override public OpenAlOperations.Result<Integer> generateFilter(String boundary) {
			return success(boundary + ".generate", 0);
		}

		@Override public OpenAlOperations.Result<Void> setFilterType(int filter, String boundary) {
			return success(boundary + ".type");
		}

		@Override public OpenAlOperations.Result<Void> setFilterFloat(int filter, int parameter,
				float value, String boundary) {
			return success(boundary);
		}

		@Override public OpenAlOperations.Result<Boolean> isSource(int sourceId, String boundary) {
			// Positive ids count as existing sources.
			return success(boundary, sourceId > 0);
		}

		@Override public OpenAlOperations.Result<Void> attachDirect(int sourceId, int filter, String boundary) {
			return success(boundary);
		}

		@Override public OpenAlOperations.Result<Void> detachDirect(int sourceId, String boundary) {
			return success(boundary);
		}

		@Override
		public OpenAlOperations.Result<Void> attachSend(int sourceId, int slot, int sourceSend,
				int filter, String boundary) {
			return success(boundary);
		}

		@Override public OpenAlOperations.Result<Void> detachSend(int sourceId, int sourceSend, String boundary) {
			return success(boundary);
		}

		@Override public OpenAlOperations.Result<Void> setSourceFloat(int sourceId, int parameter,
				float value, String boundary) {
			return success(boundary);
		}

		@Override public OpenAlOperations.Result<Void> deleteAuxiliarySlot(int slot, String boundary) {
			return success(boundary);
		}

		@Override public OpenAlOperations.Result<Void> deleteEffect(int effect, String boundary) {
			return success(boundary);
		}

		@Override public OpenAlOperations.Result<Void> deleteFilter(int filter, String boundary) {
			return success(boundary);
		}
	}

	/**
	 * Maps each backend operation onto an LWJGL EFX or AL call wrapped by `OpenAlOperations`,
	 * which produces the `Result`.
	 */
	private static final class LwjglBackend implements Backend {
		/**
		 * Device-level queries go through the ALC wrapper with the device handle.
		 */
		@Override public OpenAlOperations.Result<Boolean> extensionPresent(long d) {
			return OpenAlOperations.alc(d, "efx.extension.present", () -> ALC10.alcIsExtensionPresent(d, "ALC_EXT_EFX"));
		}
		@Override public OpenAlOperations.Result<Integer> maximumAuxiliarySends(long d) {
			return OpenAlOperations.alc(d, "efx.maximum_auxiliary_sends", () -> ALC10.alcGetInteger(d, EXTEfx.ALC_MAX_AUXILIARY_SENDS));
		}
		@Override public OpenAlOperations.Result<Integer> generateAuxiliarySlot(int i) {
			return OpenAlOperations.al("efx.slot." + i + ".generate",
					(OpenAlOperations.CheckedSupplier<Integer>) EXTEfx::alGenAuxiliaryEffectSlots);
		}
		/**
		 * Enables automatic send adjustment on the slot.
		 */
		@Override public OpenAlOperations.Result<Void> setAuxiliarySlotAuto(int slot, int i) {
			return OpenAlOperations.al("efx.slot." + i + ".auto", () -> EXTEfx.alAuxiliaryEffectSloti(
					slot, EXTEfx.AL_EFFECTSLOT_AUXILIARY_SEND_AUTO, AL10.AL_TRUE));
		}
		@Override public OpenAlOperations.Result<Integer> generateEffect(int i) {
			return OpenAlOperations.al("efx.effect." + i + ".generate",
					(OpenAlOperations.CheckedSupplier<Integer>) EXTEfx::alGenEffects);
		}
		@Override public OpenAlOperations.Result<Void> setEffectType(int effect, int i) {
			return OpenAlOperations.al("efx.effect." + i + ".type",
					() -> EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_EAXREVERB));
		}
		@Override public OpenAlOperations.Result<Void> setEffectFloat(int effect, int parameter,
				float value, String boundary) {
			return OpenAlOperations.al(boundary, () -> EXTEfx.alEffectf(effect, parameter, value));
		}
		@Override public OpenAlOperations.Result<Void> attachEffect(int slot, int effect, int i) {
			return OpenAlOperations.al("efx.effect." + i + ".attach", () -> EXTEfx.alAuxiliaryEffectSloti(
					slot, EXTEfx.AL_EFFECTSLOT_EFFECT, effect));
		}
		/**
		 * Attaching the null effect empties the slot.
		 */
		@Override public OpenAlOperations.Result<Void> detachEffect(int slot, int i) {
			return OpenAlOperations.al("efx.effect." + i + ".detach", () -> EXTEfx.alAuxiliaryEffectSloti(
					slot, EXTEfx.AL_EFFECTSLOT_EFFECT, EXTEfx.AL_EFFECT_NULL));
		}
		@Override public OpenAlOperations.Result<Integer> generateFilter(String boundary) {
			return OpenAlOperations.al(boundary + ".generate",
					(OpenAlOperations.CheckedSupplier<Integer>) EXTEfx::alGenFilters);
		}
		@Override public OpenAlOperations.Result<Void> setFilterType(int filter, String boundary) {
			return setFilterType(filter, FilterKind.LOWPASS, boundary);
		}
		/**
		 * Any kind other than bandpass maps to the native lowpass type.
		 */
		@Override public OpenAlOperations.Result<Void> setFilterType(int filter, FilterKind kind, String boundary) {
			int nativeKind = kind == FilterKind.BANDPASS
					? EXTEfx.AL_FILTER_BANDPASS : EXTEfx.AL_FILTER_LOWPASS;
			return OpenAlOperations.al(boundary + ".type",
					() -> EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, nativeKind));
		}
		@Override public OpenAlOperations.Result<Void> setFilterFloat(int filter, int parameter,
				float value, String boundary) {
			return OpenAlOperations.al(boundary, () -> EXTEfx.alFilterf(filter, parameter, value));
		}
		@Override public OpenAlOperations.Result<Boolean> isSource(int sourceId, String boundary) {
			return OpenAlOperations.al(boundary, () -> AL10.alIsSource(sourceId));
		}
		@Override
		public OpenAlOperations.Result<Void> attachDirect(int sourceId, int filter, String boundary) {
			return OpenAlOperations.al(boundary, () -> AL10.alSourcei(
					sourceId, EXTEfx.AL_DIRECT_FILTER, filter));
		}
		/**
		 * Filter 0 removes the source's direct filter.
		 */
		@Override public OpenAlOperations.Result<Void> detachDirect(int sourceId, String boundary) {
			return OpenAlOperations.al(boundary, () -> AL10.alSourcei(
					sourceId, EXTEfx.AL_DIRECT_FILTER, 0));
		}
		@Override
		public OpenAlOperations.Result<Void> attachSend(int sourceId, int slot, int sourceSend,
				int filter, String boundary) {
			return OpenAlOperations.al(boundary, () -> AL11.alSource3i(sourceId,
					EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, sourceSend, filter));
		}
		/**
		 * Slot 0 with filter 0 disconnects this send of the source.
		 */
		@Override public OpenAlOperations.Result<Void> detachSend(int sourceId, int sourceSend, String boundary) {
			return OpenAlOperations.al(boundary, () -> AL11.alSource3i(sourceId,
					EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, sourceSend, 0));
		}
		@Override public OpenAlOperations.Result<Void> setSourceFloat(int sourceId, int parameter,
				float value, String boundary) {
			return OpenAlOperations.al(boundary, () -> AL10.alSourcef(sourceId, parameter, value));
		}
		@Override public OpenAlOperations.Result<Void> deleteAuxiliarySlot(int slot, String boundary) {
			return OpenAlOperations.al(boundary, () -> EXTEfx.alDeleteAuxiliaryEffectSlots(slot));
		}
		@Override public OpenAlOperations.Result<Void> deleteEffect(int effect, String boundary) {
			return OpenAlOperations.al(boundary, () -> EXTEfx.alDeleteEffects(effect));
		}
		@Override public OpenAlOperations.Result<Void> deleteFilter(int filter, String boundary) {
			return OpenAlOperations.al(boundary, () -> EXTEfx.alDeleteFilters(filter));
		}
	}

	private enum ResourceKind { SLOT, EFFECT, FILTER }
	/**
	 * Record equality drives the ledger's duplicate check.
	 */
	private record PendingDelete(ResourceKind kind, int id, long contextEpoch,
			boolean rollback, boolean ordinaryCommitted) {}

	/**
	 * Cached state for one ordinary source: the raw bits last confirmed for each parameter, plus
	 * bitmasks indexed by source send.
	 */
	private static final class OrdinaryState {
		private final int sourceId;
		private final long sourceGeneration;
		private final long contextEpoch;
		private final int directFilter;
		private final int[] confirmedSendGainBits = new int[RESOURCE_COUNT];
		private final int[] confirmedSendCutoffBits = new int[RESOURCE_COUNT];
		private boolean directAttached;
		private boolean directGainConfirmed;
		private boolean directCutoffConfirmed;
		private boolean airAbsorptionConfirmed;
		private int confirmedSendMask;
		/**
		 * Sends detached in directOnly mode; cleared by the next normal apply.
		 */
		private int confirmedDrySendMask;
		private int directGainBits;
		private int directCutoffBits;
		private int airAbsorptionBits;
		// Restoration still pending after a quality change revoked this state.
		private boolean qualityRevoked;
		private boolean qualityDirectPending;
		private boolean qualityAirPending;
		private int qualityDetachMask;
		/**
		 * Mapping in force when the confirmed sends were attached; a change clears the confirmed
		 * mask.
		 */
		private boolean earlyMapping;

		private OrdinaryState(int sourceId, long sourceGeneration, long contextEpoch, int directFilter) {
			this.sourceId = sourceId; this.sourceGeneration = sourceGeneration;
			this.contextEpoch = contextEpoch; this.directFilter = directFilter;
		}
	}

	/**
	 * Cached state of one multipath source, with its owned filter ids and per-send bitmasks and
	 * bits.
	 */
	private static final class MultipathLease {
		private final int sourceId;
		private final long rendererAllocationEpoch;
		private final long contextEpoch;
		private final int directFilter;
		private final int[] sendFilters;
		private final int[] confirmedSendGainBits = new int[RESOURCE_COUNT];
		private final int[] confirmedSendCutoffBits = new int[RESOURCE_COUNT];
		private boolean directGainConfirmed;
		private boolean directLowFrequencyGainConfirmed;
		private boolean directCutoffConfirmed;
		private boolean directKindConfirmed;
		private boolean earlyMapping;
		private boolean airAbsorptionConfirmed;
		private boolean directAttached;
		private boolean directAttachmentDirty;
		private int confirmedSendGainMask;
		private int confirmedSendCutoffMask;
		/**
		 * Sends whose filter type is known, whose request was bandpass, and whose filter actually
		 * is bandpass; the last two differ after a fallback.
		 */
		private int sendTypeKnownMask;
		private int sendRequestedBandpassMask;
		private int sendBandpassMask;
		private int confirmedSendLowFrequencyMask;
		private int confirmedSendAttachmentMask;
		/**
		 * Sends that must be reattached because a parameter, type or mapping changed since the
		 * last attach.
		 */
		private int sendAttachmentDirtyMask;
		private final int[] confirmedSendLowFrequencyBits = new int[RESOURCE_COUNT];
		private int directGainBits;
		private int directLowFrequencyGainBits;
		/**
		 * The latest requested direct low-frequency gain, while the field above holds what a
		 * bandpass filter actually confirmed.
		 */
		private int requestedDirectLowFrequencyGainBits;
		private int directCutoffBits;
		private int airAbsorptionBits;
		private FilterKind requestedDirectKind = FilterKind.LOWPASS;
		private FilterKind actualDirectKind = FilterKind.LOWPASS;
		private boolean lowpassFallback;
		/**
		 * Set once the lease's filters have been deleted or ledgered, so release and rollback
		 * never run twice.
		 */
		private boolean released;

		private MultipathLease(int sourceId, long rendererAllocationEpoch, long contextEpoch,
				int directFilter, int[] sendFilters) {
			this.sourceId = sourceId; this.rendererAllocationEpoch = rendererAllocationEpoch;
			this.contextEpoch = contextEpoch; this.directFilter = directFilter;
			// The send filter ids are copied, so later changes to the caller's array do not affect
			// the lease.
			this.sendFilters = sendFilters.clone();
		}
	}
}
