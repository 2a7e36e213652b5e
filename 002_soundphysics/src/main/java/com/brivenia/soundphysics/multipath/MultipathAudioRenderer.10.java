/*
 * Manages the auxiliary native sources that render extra sound paths beside a parent source. It
 * confirms a group's physical-portal presentation to the group control epoch, keeps each auxiliary
 * source's attenuation and spectral state in step, and re-seeks auxiliary playback when its sample
 * offset drifts from the parent. It also tears those sources down. Native deletions that fail are
 * queued in PENDING_CLEANUP, and CLEANUP_DEBT counts the queue per context epoch so that a context
 * with too much debt is refused new optional sources. drainPendingCleanup retries the queue
 * round-robin with backoff, and the cleanup statistics are updated while holding the
 * PENDING_CLEANUP lock.
 */
package com.brivenia.soundphysics.multipath;

import static org.lwjgl.openal.AL10.AL_BUFFER;
import static org.lwjgl.openal.AL10.AL_FREQUENCY;
import static org.lwjgl.openal.AL10.AL_GAIN;
import static org.lwjgl.openal.AL10.AL_MAX_DISTANCE;
import static org.lwjgl.openal.AL10.AL_PLAYING;
import static org.lwjgl.openal.AL10.AL_REFERENCE_DISTANCE;
import static org.lwjgl.openal.AL10.AL_ROLLOFF_FACTOR;
import static org.lwjgl.openal.AL11.AL_SAMPLE_OFFSET;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlDiagnostics;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public final class MultipathAudioRenderer {
    /**
     * Frame threshold for non-route-timing drift when the buffer frequency is unknown (zero or no
     * buffer). It still passes through the 256-frame floor in correctDrift.
     */
    private static final int DRIFT_THRESHOLD_FALLBACK = 882;

    /**
     * Route-timing counterpart of the fallback above, used when the stored route-timing frequency
     * is not positive. It is floored at 32 frames.
     */
    private static final int ROUTE_TIMING_DRIFT_THRESHOLD_FALLBACK = 44;

    /**
     * Counts committed sources that drainPendingCleanup deleted; rollback deletions go to
     * OpenAlDiagnostics instead.
     */
    private static final AtomicLong DELETED = new AtomicLong();

    /**
     * Counts only non-route-timing resyncs; route-timing seeks are counted per auxiliary source.
     */
    private static final AtomicLong RESYNCHRONIZED = new AtomicLong();

    /**
     * Incremented whenever releasing a source's environment throws, whether in cleanupNative or in
     * releaseStaleAllocation.
     */
    private static final AtomicLong FAILED = new AtomicLong();

    /**
     * Insertion order serves as a round-robin queue: drainPendingCleanup takes the head and
     * re-inserts it at the tail. The map also serves as the lock for CLEANUP_DEBT and all the
     * cleanup counters below.
     */
    private static final Map<CleanupKey, PendingCleanup> PENDING_CLEANUP = new LinkedHashMap<>();

    /**
     * Number of PENDING_CLEANUP entries per context epoch, kept in step by retain and remove. A
     * key is dropped when its count would fall to zero, so absent means zero debt.
     */
    private static final Map<Long, Integer> CLEANUP_DEBT = new HashMap<>();

    /**
     * Once a context has this many queued cleanups, admitOptionalSource refuses further optional
     * sources for it.
     */
    private static final int MAXIMUM_CLEANUP_DEBT_PER_CONTEXT = 32;

    /**
     * Caps native cleanup attempts per drain call, even when the caller's budget is larger.
     */
    private static final int MAXIMUM_CLEANUP_ATTEMPTS_PER_CALL = 4;

    /**
     * Caps how many queue entries one drain call looks at, including those skipped for backoff or
     * dropped for a stale context.
     */
    private static final int MAXIMUM_CLEANUP_INSPECTIONS_PER_CALL = 16;

    /**
     * First retry delay (25 ms); cleanupRetryDelayNanos doubles it per attempt up to the maximum.
     */
    private static final long CLEANUP_BACKOFF_BASE_NANOS = 25_000_000L;

    private static final long CLEANUP_BACKOFF_MAXIMUM_NANOS = 250_000_000L;

    private static long cleanupInspections;

    private static long cleanupAttempts;

    private static long cleanupSuccesses;

    private static long cleanupRetryFailures;

    private static long cleanupBackoffSkips;

    private static long cleanupAdmissionDenials;

    private static long cleanupRecycledProtections;

    /**
     * Largest queue size ever reached, updated when a new entry is admitted.
     */
    private static int cleanupPeak;

    /**
     * Highest attempt count any single pending entry has reached.
     */
    private static int cleanupMaximumAttempts;

    /**
     * Every native call in this class goes through this backend; volatile makes a reassigned
     * backend visible to other threads.
     */
    private static volatile AudioBackend audioBackend = OPEN_AL_BACKEND;

    /**
     * Reads all figures under one lock, so they describe a single moment. The debt is reported for
     * the backend's current context only, as 0 when that context has none.
     */
    public static CleanupSnapshot cleanupSnapshot() {
        synchronized (PENDING_CLEANUP) {
            return new CleanupSnapshot(PENDING_CLEANUP.size(),
                    CLEANUP_DEBT.getOrDefault(audioBackend.contextEpoch(), 0), cleanupPeak, cleanupInspections,
                    cleanupAttempts, cleanupSuccesses, cleanupRetryFailures, cleanupBackoffSkips,
                    cleanupAdmissionDenials, cleanupRecycledProtections, cleanupMaximumAttempts);
        }
    }

    public record CleanupSnapshot(int pending, int currentContextDebt, int peak, long inspections, long attempts,
                                  long successes, long retryFailures, long backoffSkips, long admissionDenials,
                                  long recycledProtections, int maximumAttempts) {}

    /**
     * Two routes can share a spectral handoff only if all these fields are equal; record equality
     * does that comparison in capturePhysicalConfirmation.
     */
    public record HandoffSpectralDomain(long contextEpoch, double reference, double rolloff, double metersPerUnit,
                                        float baseAir,
                                        PhysicalPortalSpectralTransport.NativeAirConvention convention) {}

    /**
     * Also used, with gain fixed at 0, as the cache of the attenuation last written to an
     * auxiliary source.
     */
    public record ParentPresentation(float gain, float referenceDistance, float maximumDistance,
                                     float rolloffFactor) {
        private boolean finite() {
            return Float.isFinite(gain) && Float.isFinite(referenceDistance) && Float.isFinite(maximumDistance)
                    && Float.isFinite(rolloffFactor);
        }
    }

    /**
     * When an envelope is present, the route's state comes from evaluating it at a given time, and
     * the stored state serves only as the fallback.
     */
    public record GroupRoutePresentation(String routeId, boolean selected, MultipathRouteSmoother.State state,
                                         @Nullable MultipathRouteSmoother.Envelope envelope) {
        public GroupRoutePresentation {
            Objects.requireNonNull(routeId, "routeId");
            Objects.requireNonNull(state, "state");
        }

        public GroupRoutePresentation(String routeId, boolean selected, MultipathRouteSmoother.State state) {
            this(routeId, selected, state, null);
        }

        public MultipathRouteSmoother.State stateAt(long nowNanos) {
            return envelope == null ? state : envelope.at(nowNanos);
        }
    }

    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    /**
     * Including the allocation epoch keeps two allocations that reuse the same source id in one
     * context as separate queue entries.
     */
    private record CleanupKey(long contextEpoch, int sourceId, long allocationEpoch) {}

    /**
     * Returns false when there is nothing to confirm, and invalidates the confirmation on every
     * failed check after the cleanup test. Each route needs a matching auxiliary whose smoothed
     * gain enters power as gain squared, and whose authoritative spectral result enters high as
     * gain squared times hf squared. The spectral domain is passed only if every spectral route
     * had an authoritative result and all routes share one domain.
     */
    private static boolean capturePhysicalConfirmation(ParentState state, long now) {
        GroupPresentation presentation = state.groupPresentation;
        if (presentation == null || presentation.ownerGroupId() == null || presentation.routes().isEmpty()) {
            return false;
        }
        if (pendingPhysicalCleanup(state)) {
            invalidatePhysicalConfirmation(state);
            return false;
        }
        double power = 0.0;
        double high = 0.0;
        HandoffSpectralDomain domain = null;
        boolean spectralAvailable = true;
        for (GroupRoutePresentation route : presentation.routes()) {
            // Linear scan of the parent's auxiliaries; the first one whose current route id
            // matches is used.
            AuxiliaryState auxiliary = state.routes.values().stream()
                    .filter(value -> value.currentRouteId.equals(route.routeId())).findFirst().orElse(null);
            if (!route.selected() || auxiliary == null || !spectralRole(auxiliary.target)) {
                invalidatePhysicalConfirmation(state);
                return false;
            }
            // A route that has fully faded out (no source, target gain 0, smoothed gain 0) adds
            // nothing to power and does not block confirmation.
            if (auxiliary.sourceId == 0 && auxiliary.target.targetGain == 0.0 && auxiliary.smoother != null
                    && auxiliary.smoother.gain() == 0.0) {
                continue;
            }
            if (auxiliary.sourceId == 0 || !auxiliary.environmentConfirmed || !auxiliary.playbackStateConfirmed
                    || auxiliary.playbackState != AL_PLAYING) {
                invalidatePhysicalConfirmation(state);
                return false;
            }
            double gain = auxiliary.smoother.gain();
            // With a monitor scalar active, the gain actually applied to the environment (kept as
            // float bits) must equal gain times both scalars within 1e-7. Otherwise the native
            // state does not match what is being confirmed.
            if (state.portalMonitorScalar > 0.0F && Math.abs(gain * state.portalMonitorScalar * auxiliary.outputMonitorScalar
                    - Float.intBitsToFloat(auxiliary.environmentGainBits)) > 1.0E-7) {
                invalidatePhysicalConfirmation(state);
                return false;
            }
            power += gain * gain;
            PhysicalPortalSpectralTransport.Result spectral = auxiliary.spectralTransport;
            if (spectral == null || !spectral.authoritative()) {
                // A missing or non-authoritative spectral result only withholds the domain; the
                // route's power is still counted.
                spectralAvailable = false;
                continue;
            }
            HandoffSpectralDomain routeDomain = new HandoffSpectralDomain(state.contextEpoch, spectral.reference(),
                    spectral.rolloff(), spectral.metersPerUnit(), state.airAbsorption, state.spectralBackendConvention);
            if (domain != null && !domain.equals(routeDomain)) {
                spectralAvailable = false;
            }
            domain = routeDomain;
            // Recomputes the transport with the excess length set to 0.0, so the exponent
            // difference below is the part added by the route's excess length.
            PhysicalPortalSpectralTransport.Result physical = PhysicalPortalSpectralTransport.resolve(
                    spectral.physicalDistance(), spectral.internalLength(), 0.0, spectral.imageDistance(),
                    spectral.reference(), spectral.rolloff(), spectral.metersPerUnit(), spectral.baseAir(),
                    spectral.requestedNativeAir(), spectral.intrinsicHf(), state.spectralBackendConvention);
            // The intrinsic HF is reduced by the fixed factor raised to that difference, and never
            // raised when the difference is negative.
            double hf = spectral.intrinsicHf() * Math.pow(0.9942600131034851,
                    Math.max(0.0, spectral.desiredExponent() - physical.desiredExponent()));
            high += gain * gain * hf * hf;
        }
        return PropellerGroupControlEpoch.confirmPhysicalPresentation(presentation.ownerGroupId(),
                state.parentSourceId, state.parentGeneration, state.contextEpoch, now, presentation, power, high,
                spectralAvailable ? domain : null);
    }

    /**
     * True only for physical-portal targets of the opening-lineage kind on an exterior aperture
     * route whose exterior evidence is owned by listener ingress. Any null along that chain gives
     * false.
     */
    private static boolean spectralRole(@Nullable RendererTarget target) {
        return target != null && target.physicalPortalRole
                && target.ownershipKey
                        .kind == RendererOwnershipKind.PHYSICAL_OPENING_LINEAGE
                && target.routeClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
                && target.candidate != null && target.candidate.exteriorEvidence() != null
                && target.candidate.exteriorEvidence()
                        .ownership() == MultipathRouteSearch.ExteriorOwnership.LISTENER_INGRESS;
    }

    /**
     * Returns null outside a group presentation or for non-spectral roles. Without a native
     * listener, the stored listener position is used and meters per unit is passed as NaN.
     */
    @Nullable
    private static PhysicalPortalSpectralTransport.Result spectralTransport(ParentState state,
                                                                             AuxiliaryState auxiliary,
                                                                             Vec3 presentedPosition,
                                                                             float reference, float rolloff) {
        if (state.groupPresentation == null || !spectralRole(auxiliary.target)) {
            return null;
        }
        NativeListener listener = state.nativeListener;
        // Rounds the presented position to float precision, matching the single-precision
        // positions OpenAL stores, so the image distance is measured from where the source
        // actually sits.
        Vec3 position = new Vec3((float) presentedPosition.x, (float) presentedPosition.y, (float) presentedPosition.z);
        Vec3 listenerPosition = listener == null ? state.listenerPosition : listener.position();
        return PhysicalPortalSpectralTransport.resolve(
                state.physicalSourcePosition.distanceTo(listenerPosition), auxiliary.target.targetRouteLength,
                auxiliary.target.candidate.excessLength(), position.distanceTo(listenerPosition), reference,
                rolloff, listener == null ? Double.NaN : listener.metersPerUnit(), state.airAbsorption,
                auxiliary.smoother.routeAir(), auxiliary.smoother.cutoff(), state.spectralBackendConvention);
    }

    /**
     * Skips all native writes when the cached triple already matches. The three writes stop at the
     * first failure, and the cache changes only after all succeed, so a partial write is retried
     * whole on the next call.
     */
    private static boolean synchronizeSpectralAttenuation(AuxiliaryState auxiliary, float reference, float maximum,
                                                          float rolloff) {
        ParentPresentation desired = new ParentPresentation(0.0f, reference, maximum, rolloff);
        if (desired.equals(auxiliary.copiedAttenuation)) {
            return true;
        }
        if (!setSourceFloat(auxiliary.sourceId, AL_REFERENCE_DISTANCE, reference,
                "multipath.spectral.reference")
                || !setSourceFloat(auxiliary.sourceId, AL_MAX_DISTANCE, maximum,
                        "multipath.spectral.maximum")
                || !setSourceFloat(auxiliary.sourceId, AL_ROLLOFF_FACTOR, rolloff,
                        "multipath.spectral.rolloff")) {
            return false;
        }
        auxiliary.copiedAttenuation = desired;
        return true;
    }

    /**
     * Rewrites the per-lane send HF values in place, and only when the transport removed some send
     * exponent. Each lane uses its own confirmed send air gain from the backend.
     */
    private static void preserveNativeSendLoss(float[] sendHf, PhysicalPortalSpectralTransport.Result result) {
        if (result.removedSendExponent() <= 0.0) {
            return;
        }
        for (int lane = 0; lane < sendHf.length; lane++) {
            sendHf[lane] = PhysicalPortalSpectralTransport.preserveSendHf(sendHf[lane],
                    result.removedSendExponent(), audioBackend.confirmedSendAirGain(lane));
        }
    }

    /**
     * Records a presentation when it was written, or when it differs from the stored result, or
     * during an active evaluation. The change test reads auxiliary.spectralTransport, so it only
     * notices a change if called before that field is updated.
     */
    private static void recordSpectralPresentation(ParentState parent, AuxiliaryState auxiliary,
                                                   @Nullable PhysicalPortalSpectralTransport.Result result,
                                                   SpraFlightRecorderEvent.OpenAlWriteAction action) {
        if (result != null && (action == SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN
                || !Objects.equals(result, auxiliary.spectralTransport)
                || SpraFlightRecorderHooks.currentEvaluation() != null)) {
            SpraFlightRecorderHooks.portalSpectralPresentation(parent.groupId, parent.parentSourceId,
                    parent.parentGeneration, auxiliary.currentRouteId, auxiliary.sourceId, auxiliary.allocationEpoch,
                    result, action);
        }
    }

    record NativeListener(Vec3 position, float metersPerUnit) {}

    /**
     * Reads gain and the three attenuation values from the parent source. The mirror is confirmed
     * only when all four reads succeed; otherwise nothing is stored and false is returned.
     */
    private static boolean refreshParentPresentation(ParentState state) {
        OpenAlOperations.Result<Float> parentGain = sourceFloat(state.parentSourceId, AL_GAIN,
                "multipath.update.parent_gain_fallback");
        OpenAlOperations.Result<Float> reference = sourceFloat(state.parentSourceId, AL_REFERENCE_DISTANCE,
                "multipath.update.reference_fallback");
        OpenAlOperations.Result<Float> maximum = sourceFloat(state.parentSourceId, AL_MAX_DISTANCE,
                "multipath.update.maximum_fallback");
        OpenAlOperations.Result<Float> rolloff = sourceFloat(state.parentSourceId, AL_ROLLOFF_FACTOR,
                "multipath.update.rolloff_fallback");
        if (!successful(parentGain, reference, maximum, rolloff)) {
            return false;
        }
        state.parentMirror.confirm(new ParentPresentation(parentGain.requireValue(), reference.requireValue(),
                maximum.requireValue(), rolloff.requireValue()));
        return true;
    }

    /**
     * Returns false when an offset or frequency query fails, when no target offset exists, or when
     * the seek fails. Otherwise the auxiliary is within tolerance or has just been resynchronized.
     */
    private static boolean correctDrift(ParentState state, AuxiliaryState auxiliary, long nowNanos) {
        // Stamped before any query, so a check that fails still counts as the latest check.
        auxiliary.lastDriftCheckNanos = nowNanos;
        OpenAlOperations.Result<Integer> parentOffsetResult = sourceInt(state.parentSourceId, AL_SAMPLE_OFFSET,
                "multipath.drift.parent_offset");
        OpenAlOperations.Result<Integer> auxiliaryOffsetResult = sourceInt(auxiliary.sourceId, AL_SAMPLE_OFFSET,
                "multipath.drift.aux_offset");
        if (!parentOffsetResult.success() || !auxiliaryOffsetResult.success()) {
            return false;
        }
        // Negative offsets reported by the backend are treated as 0.
        int parentOffset = Math.max(0, parentOffsetResult.requireValue());
        int auxiliaryOffset = Math.max(0, auxiliaryOffsetResult.requireValue());
        auxiliary.lastParentOffset = parentOffset;
        auxiliary.lastAuxOffset = auxiliaryOffset;
        boolean routeTiming = auxiliary.timingCursor != null;
        int frames = routeTiming ? auxiliary.routeTimingBufferFrames : bufferFrames(auxiliary.bufferId);
        int expectedOffset = desiredPlaybackOffset(state, auxiliary, parentOffset, nowNanos);
        // A negative desired offset means there is no target position to compare against.
        if (expectedOffset < 0) {
            return false;
        }
        // The difference is taken circularly over the buffer length, so looping near the buffer
        // end is not mistaken for large drift.
        int difference = circularDifference(expectedOffset, auxiliaryOffset, frames);
        OpenAlOperations.Result<Integer> frequencyResult = routeTiming ? null
                : auxiliary.bufferId == 0 ? null : bufferInt(auxiliary.bufferId, AL_FREQUENCY,
                        "multipath.drift.frequency");
        if (frequencyResult != null && !frequencyResult.success()) {
            return false;
        }
        int frequency = routeTiming ? auxiliary.routeTimingBufferFrequency
                : frequencyResult == null ? 0 : frequencyResult.requireValue();
        // Route timing allows about a millisecond: 48000 Hz gives 48 frames, and 8000 Hz gives 8,
        // raised to 32. Other sources allow about 20 ms: 48000 Hz gives 960 frames, and 8000 Hz
        // gives 160, raised to 256.
        int threshold = routeTiming
                ? Math.max(32, frequency > 0 ? frequency / 1_000 : ROUTE_TIMING_DRIFT_THRESHOLD_FALLBACK)
                : Math.max(256, frequency > 0 ? frequency / 50 : DRIFT_THRESHOLD_FALLBACK);
        if (difference > threshold) {
            if (!setSourceInt(auxiliary.sourceId, AL_SAMPLE_OFFSET, expectedOffset,
                    "multipath.drift.resynchronize")) {
                return false;
            }
            auxiliary.lastAuxOffset = expectedOffset;
            if (routeTiming) {
                auxiliary.routeTimingSeekCount++;
            } else {
                auxiliary.resyncCount++;
                RESYNCHRONIZED.incrementAndGet();
                recordLifecycle("playback_resynchronized", state, auxiliary,
                        "sample_drift=" + difference + ", threshold=" + threshold);
            }
        }
        return true;
    }

    /**
     * Undoes a provisional allocation in one of three ways. If the context is gone, only
     * bookkeeping is released. If a queued cleanup already owns the id, only bookkeeping is
     * released and a mismatch is recorded. Otherwise the source is torn down natively, queuing it
     * on any failure.
     */
    private static void rollbackProvisional(ParentState state, int sourceId, long allocationEpoch, boolean physical) {
        if (!audioBackend.contextCurrent(state.contextEpoch)) {
            releaseEarlyAllocation(allocationEpoch);
        } else if (pendingOwnsSourceId(sourceId)) {
            releaseEarlyAllocation(allocationEpoch);
            OpenAlDiagnostics.recordRendererAllocationMismatch();
        } else {
            OpenAlDiagnostics.recordMultipathAllocationRollback();
            // The id now belongs to another owner, so the native source is left alone and only
            // this allocation's environment and bookkeeping are released.
            if (sourceNameReassigned(sourceId, allocationEpoch)) {
                PendingCleanup stale = new PendingCleanup(state.parentSourceId, state.parentGeneration,
                        state.contextEpoch, sourceId, allocationEpoch, false);
                stale.staleAllocationOnly = true;
                if (!releaseStaleAllocation(stale)) {
                    retainPendingCleanup(stale);
                }
            } else {
                // Physical sources are muted before deletion; if muting fails, stopping them is
                // the fallback. The source is queued, with its physical flag, when both fail or
                // deletion fails.
                boolean muted = !physical
                        || setSourceFloat(sourceId, AL_GAIN, 0.0F, "multipath.rollback.physical_mute");
                if (!muted) {
                    muted = checkedRun("multipath.rollback.stop_after_mute_failure",
                            () -> audioBackend.stop(sourceId)).success();
                }
                if (muted && cleanupNative(sourceId, allocationEpoch, true)) {
                    OpenAlDiagnostics.recordMultipathRollbackDeletion();
                } else {
                    retainPendingCleanup(new PendingCleanup(state.parentSourceId, state.parentGeneration,
                            state.contextEpoch, sourceId, allocationEpoch, false, physical));
                }
            }
        }
    }

    /**
     * A throwing environment release is only counted and does not stop deletion. A failed
     * existence query returns false so the caller retries. A source that no longer exists counts
     * as deleted, and the allocation is released only on confirmed absence or a successful delete.
     */
    private static boolean cleanupNative(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
        try {
            audioBackend.releaseEnvironment(sourceId, allocationEpoch, detachCurrentSource);
        } catch (Throwable throwable) {
            FAILED.incrementAndGet();
        }
        OpenAlOperations.Result<Boolean> exists = sourceExistsResult(sourceId, "multipath.cleanup.exists");
        if (!exists.success()) {
            return false;
        }
        if (!exists.value().orElse(false)) {
            releaseEarlyAllocation(allocationEpoch);
            return true;
        }
        // Stop and unbinding results are ignored; only the delete result decides success.
        checkedRun("multipath.cleanup.stop", () -> audioBackend.stop(sourceId));
        setSourceInt(sourceId, AL_BUFFER, 0, "multipath.cleanup.unbuffer");
        boolean deleted = checkedRun("multipath.cleanup.delete", () -> audioBackend.deleteSource(sourceId)).success();
        if (deleted) {
            releaseEarlyAllocation(allocationEpoch);
        }
        return deleted;
    }

    /**
     * Adding the same key twice keeps the first entry and does not count debt twice.
     */
    private static void retainPendingCleanup(PendingCleanup pending) {
        synchronized (PENDING_CLEANUP) {
            if (PENDING_CLEANUP.putIfAbsent(pending.key(), pending) == null) {
                CLEANUP_DEBT.merge(pending.contextEpoch, 1, Integer::sum);
                cleanupPeak = Math.max(cleanupPeak, PENDING_CLEANUP.size());
            }
            OpenAlDiagnostics.pendingMultipathCleanup(PENDING_CLEANUP.size());
        }
    }

    private static void removePendingCleanup(PendingCleanup pending) {
        synchronized (PENDING_CLEANUP) {
            // Two-argument remove succeeds only if this exact object is still mapped, so an
            // outdated object cannot clear a newer entry with the same key or decrement its debt.
            if (PENDING_CLEANUP.remove(pending.key(), pending)) {
                CLEANUP_DEBT.computeIfPresent(pending.contextEpoch,
                        (epoch, count) -> count == 1 ? null : count - 1);
            }
            OpenAlDiagnostics.pendingMultipathCleanup(PENDING_CLEANUP.size());
        }
    }

    private static boolean admitOptionalSource(long contextEpoch) {
        synchronized (PENDING_CLEANUP) {
            if (CLEANUP_DEBT.getOrDefault(contextEpoch, 0) < MAXIMUM_CLEANUP_DEBT_PER_CONTEXT) {
                return true;
            }
            cleanupAdmissionDenials++;
            return false;
        }
    }

    /**
     * Examples: with 20 queued and a budget of 10, at most 16 entries are inspected and 4
     * attempted. A budget of 0 or less performs no attempts.
     */
    private static void drainPendingCleanup(int budget, long currentContextEpoch) {
        int inspections;
        synchronized (PENDING_CLEANUP) {
            inspections = Math.min(PENDING_CLEANUP.size(), MAXIMUM_CLEANUP_INSPECTIONS_PER_CALL);
        }
        int attempts = 0;
        int attemptLimit = Math.min(Math.max(0, budget), MAXIMUM_CLEANUP_ATTEMPTS_PER_CALL);
        for (int inspected = 0; inspected < inspections && attempts < attemptLimit; inspected++) {
            PendingCleanup pending;
            synchronized (PENDING_CLEANUP) {
                // The lock is held only to rotate the head entry to the tail; all native work
                // happens after the lock is released.
                var iterator = PENDING_CLEANUP.entrySet().iterator();
                if (!iterator.hasNext()) {
                    return;
                }
                var entry = iterator.next();
                pending = entry.getValue();
                // Move the inspected entry to the back of the queue.
                iterator.remove();
                PENDING_CLEANUP.put(entry.getKey(), pending);
                cleanupInspections++;
            }
            // Entries from a context other than the one being drained are dropped without native
            // calls and release their bookkeeping. This does not use up an attempt.
            if (pending.contextEpoch != currentContextEpoch || !audioBackend.contextCurrent(pending.contextEpoch)) {
                removePendingCleanup(pending);
                releaseEarlyAllocation(pending.allocationEpoch);
                continue;
            }
            long now = nowNanos();
            if (pending.attempts > 0 && now - pending.lastAttemptNanos < cleanupRetryDelayNanos(pending.attempts)) {
                synchronized (PENDING_CLEANUP) {
                    cleanupBackoffSkips++;
                }
                continue;
            }
            attempts++;
            // Saturates instead of overflowing; cleanupRetryDelayNanos caps the delay long before
            // this.
            if (pending.attempts < Integer.MAX_VALUE) {
                pending.attempts++;
            }
            synchronized (PENDING_CLEANUP) {
                cleanupAttempts++;
                cleanupMaximumAttempts = Math.max(cleanupMaximumAttempts, pending.attempts);
            }
            // Once an id is seen as reassigned, the entry stays stale-only and never touches the
            // native source again.
            if (pending.staleAllocationOnly || sourceNameReassigned(pending.sourceId, pending.allocationEpoch)) {
                pending.staleAllocationOnly = true;
                if (releaseStaleAllocation(pending)) {
                    removePendingCleanup(pending);
                } else {
                    retryCleanupLater(pending);
                }
                continue;
            }
            if (pending.requiresPhysicalMute) {
                OpenAlOperations.Result<Boolean> exists = sourceExistsResult(pending.sourceId,
                        "multipath.cleanup.physical_exists");
                // Retries if existence cannot be queried or an existing source cannot be muted. A
                // source already gone falls through to cleanupNative, which treats absence as
                // success.
                if (!exists.success() || exists.value().orElse(false)
                        && !setSourceFloat(pending.sourceId, AL_GAIN, 0.0F,
                                "multipath.cleanup.physical_mute")) {
                    retryCleanupLater(pending);
                    continue;
                }
            }
            if (!cleanupNative(pending.sourceId, pending.allocationEpoch, true)) {
                retryCleanupLater(pending);
            } else {
                removePendingCleanup(pending);
                synchronized (PENDING_CLEANUP) {
                    cleanupSuccesses++;
                }
                if (pending.committed) {
                    DELETED.incrementAndGet();
                } else {
                    OpenAlDiagnostics.recordMultipathRollbackDeletion();
                }
            }
        }
    }

    /**
     * Delay before the next try, given the attempts already made: 1 gives 25 ms, 2 gives 50, 3
     * gives 100, 4 gives 200, and 5 or more (or a negative count) gives 250 ms.
     */
    static long cleanupRetryDelayNanos(int attempts) {
        return switch (attempts) {
            case 0 -> 0L;
            case 1 -> CLEANUP_BACKOFF_BASE_NANOS;
            case 2 -> CLEANUP_BACKOFF_BASE_NANOS * 2L;
            case 3 -> CLEANUP_BACKOFF_BASE_NANOS * 4L;
            case 4 -> CLEANUP_BACKOFF_BASE_NANOS * 8L;
            default -> CLEANUP_BACKOFF_MAXIMUM_NANOS;
        };
    }

    /**
     * True if AudioSourceLifecycle reports a positive generation for the id, or if
     * liveAllocationUsesId reports it for this allocation epoch. Either means the id must not be
     * deleted on this allocation's behalf.
     */
    private static boolean sourceNameReassigned(int sourceId, long allocationEpoch) {
        return AudioSourceLifecycle.generationFor(sourceId) > 0L
                || liveAllocationUsesId(sourceId, allocationEpoch);
    }

    /**
     * Releases the environment without detaching the current source, since the id now serves
     * someone else. Only RuntimeException is caught, and a failure returns false so the caller
     * queues or retries.
     */
    private static boolean releaseStaleAllocation(PendingCleanup pending) {
        try {
            audioBackend.releaseEnvironment(pending.sourceId, pending.allocationEpoch, false);
        } catch (RuntimeException failure) {
            FAILED.incrementAndGet();
            return false;
        }
        releaseEarlyAllocation(pending.allocationEpoch);
        OpenAlDiagnostics.recordRendererAllocationMismatch();
        synchronized (PENDING_CLEANUP) {
            cleanupRecycledProtections++;
        }
        return true;
    }

    /**
     * Scans all queued keys, counting only those in the backend's current context. The epoch is
     * read before taking the lock.
     */
    private static boolean pendingOwnsSourceId(int sourceId) {
        long currentContextEpoch = audioBackend.contextEpoch();
        synchronized (PENDING_CLEANUP) {
            return PENDING_CLEANUP.keySet().stream().anyMatch(key -> key.contextEpoch == currentContextEpoch
                    && key.sourceId == sourceId);
        }
    }
}
