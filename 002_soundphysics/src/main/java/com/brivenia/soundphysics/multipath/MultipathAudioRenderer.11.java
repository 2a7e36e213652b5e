package com.brivenia.soundphysics.multipath;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.EfxResourceManager;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.TerminalReflectionLevel;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.propagation.runtime.RouteExcessDelayCursor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MultipathAudioRenderer {
    private static final AtomicLong CONSTRAINED_PRESENTATION_PROJECTIONS = new AtomicLong();
    private static final Map<CleanupKey, PendingCleanup> PENDING_CLEANUP = new LinkedHashMap<>();
    private static long cleanupRetryFailures;
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;

    record NativeListener(Vec3 position, float metersPerUnit) {}

    private enum EarlyPresentationKind {
        MANAGED_TERMINAL,
        ORDINARY_R1
    }

    /** Whether any live route in a current context still uses the source id under another allocation. */
    private static boolean liveAllocationUsesId(int sourceId, long excludedAllocationEpoch) {
        return allParents().anyMatch(parent -> {
            synchronized (parent) {
                // Routes whose context is no longer current are ignored, since their ids may
                // already be reused.
                if (!audioBackend.contextCurrent(parent.contextEpoch)) {
                    return false;
                }
                for (AuxiliaryState auxiliary : parent.routes.values()) {
                    // The route under the excluded allocation epoch is skipped, so a route never
                    // counts as blocking its own id.
                    if (auxiliary.sourceId == sourceId && auxiliary.allocationEpoch != excludedAllocationEpoch) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static float[] routeSendGains(ParentState state, AuxiliaryState auxiliary) {
        // Early-only parents drive only the first send, with the bounded early gain mapped through
        // the short wet level; the other three sends are zeroed.
        if (state.earlyOnly) {
            return new float[]{(float) TerminalReflectionLevel.shortWet(boundedEarlyGain(state, auxiliary)), 0.0F, 0.0F,
                    0.0F};
        }
        float[] result = new float[4];
        for (int index = 0; index < result.length; index++) {
            // Each send is the parent send gain scaled by the smoothed route gain, kept within
            // 0..1.
            result[index] = (float) Mth.clamp(state.sendGains[index] * auxiliary.smoother.gain(), 0.0, 1.0);
        }
        return result;
    }

    private static float[] routeSendCutoffs(ParentState state, AuxiliaryState auxiliary) {
        float[] result = new float[4];
        for (int index = 0; index < result.length; index++) {
            // A route's send cutoff can only be lowered below the parent's cutoff, never raised
            // above it.
            result[index] = Math.min(state.sendCutoffs[index], (float) auxiliary.smoother.cutoff());
        }
        return result;
    }

    private static OpenAlOperations.Result<Integer> sourceInt(int sourceId, int parameter, String boundary) {
        return recordRendererRead(checkedValue(boundary, () -> audioBackend.getSourceInt(sourceId, parameter)));
    }

    private static OpenAlOperations.Result<Float> sourceFloat(int sourceId, int parameter, String boundary) {
        return recordRendererRead(checkedValue(boundary, () -> {
            float value = audioBackend.getSourceFloat(sourceId, parameter);
            // Non-finite reads are turned into failed results, so callers never see NaN or
            // infinity as a value.
            if (!Float.isFinite(value)) {
                throw new IllegalStateException("non-finite source value");
            }
            return value;
        }));
    }

    private static OpenAlOperations.Result<Integer> bufferInt(int bufferId, int parameter, String boundary) {
        return recordRendererRead(checkedValue(boundary, () -> audioBackend.getBufferInt(bufferId, parameter)));
    }

    /** Mono buffers always fit; multichannel buffers need source spatialization support. */
    private static boolean earlyBufferCompatible(EarlyPresentationKind presentationKind, int buffer) {
        if (buffer <= 0) {
            return false;
        }
        // 8195 = AL_CHANNELS
        OpenAlOperations.Result<Integer> channels = bufferInt(buffer, 8195, "reflection.buffer.channels");
        // A failed read or a channel count below one makes the buffer unusable.
        if (channels.success() && channels.value().orElse(0) >= 1) {
            // Only mono buffers fit when source spatialization is not supported.
            return channels.requireValue() == 1 || audioBackend.sourceSpatializeSupported();
        }
        return false;
    }

    private static boolean setSourceInt(int sourceId, int parameter, int value, String boundary) {
        return checkedRun(boundary, () -> audioBackend.setSourceInt(sourceId, parameter, value)).success();
    }

    private static boolean setSourceFloat(int sourceId, int parameter, float value, String boundary) {
        // Non-finite values are refused before any native call, so they never reach the source.
        if (!Float.isFinite(value)) {
            return false;
        }
        return checkedRun(boundary, () -> audioBackend.setSourceFloat(sourceId, parameter, value)).success();
    }

    private static boolean setSourcePosition(int sourceId, Vec3 position, String boundary) {
        if (position != null && Double.isFinite(position.x) && Double.isFinite(position.y)
                && Double.isFinite(position.z)) {
            return checkedRun(boundary,
                    () -> audioBackend.setSourcePosition(sourceId, (float) position.x, (float) position.y,
                    (float) position.z)).success();
        }
        return false;
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction setPositionIfChanged(AuxiliaryState auxiliary,
            Vec3 position, String boundary) {
        if (position != null && Double.isFinite(position.x) && Double.isFinite(position.y)
                && Double.isFinite(position.z)) {
            float x = (float) position.x;
            float y = (float) position.y;
            float z = (float) position.z;
            // When the cached position already matches, the write is skipped and counted as an
            // exact no-op.
            if (auxiliary.positionMatches(x, y, z)) {
                recordRendererExactNoOps(1L);
                return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
            }
            if (!setSourcePosition(auxiliary.sourceId, position, boundary)) {
                return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
            }
            // The cache is updated only after a successful write, so a failed write is retried on
            // the next frame.
            auxiliary.confirmPosition(x, y, z);
            return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
        }
        return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
    }

    /** Projects the presented position onto the visible segment, or else onto the aperture mouth. */
    private static MultipathRouteSmoother.State constrainPresentation(MultipathRouteSmoother.State state,
            @Nullable MultipathRouteSearch.ListenerAudibleImage.VisibleSegment presentationConstraint,
            @Nullable ApertureMouthConstraint constraint) {
        // The visible segment takes priority; the aperture mouth is used only when no segment is
        // available.
        if (state != null && presentationConstraint != null && presentationConstraint.available()) {
            Vec3 constrained = presentationConstraint.projectWorld(state.position());
            // The projection is counted only when the position was more than 1e-05 off the visible
            // segment.
            if (!presentationConstraint.containsWorld(state.position(), 1e-05)) {
                recordConstrainedPresentationProjection();
            }
            return new MultipathRouteSmoother.State(state.gain(), state.cutoff(), state.routeAir(), constrained,
                    state.updatedNanos());
        }
        if (state != null && constraint != null && constraint.available()) {
            ApertureMouthConstraint.Projection projection = constraint.projectWorld(state.position());
            if (!projection.alreadyOnSurface()) {
                recordConstrainedPresentationProjection();
            }
            Vec3 constrained = projection.worldPosition();
            return new MultipathRouteSmoother.State(state.gain(), state.cutoff(), state.routeAir(), constrained,
                    state.updatedNanos());
        }
        // Without an available constraint, the state passes through unchanged, including null.
        return state;
    }

    @Nullable
    private static ApertureMouthConstraint mouthConstraint(AuxiliaryState auxiliary) {
        RendererTarget target = auxiliary == null ? null : auxiliary.target;
        return target != null && target.candidate != null ? target.candidate.mouthConstraint() : null;
    }

    @Nullable
    private static MultipathRouteSearch.ListenerAudibleImage listenerImage(AuxiliaryState auxiliary) {
        RendererTarget target = auxiliary == null ? null : auxiliary.target;
        return target != null && target.candidate != null ? target.candidate.listenerAudibleImage() : null;
    }

    public static void recordConstrainedPresentationProjection() {
        CONSTRAINED_PRESENTATION_PROJECTIONS.incrementAndGet();
    }

    public static long constrainedPresentationProjections() {
        return CONSTRAINED_PRESENTATION_PROJECTIONS.get();
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction setPitchIfChanged(AuxiliaryState auxiliary, float pitch,
            String boundary) {
        if (!Float.isFinite(pitch)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        if (auxiliary.pitchMatches(pitch)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        // 4099 = AL_PITCH
        if (!setSourceFloat(auxiliary.sourceId, 4099, pitch, boundary)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmPitch(pitch);
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction setGainIfChanged(AuxiliaryState auxiliary, float gain,
            String boundary) {
        if (!Float.isFinite(gain)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        if (auxiliary.gainMatches(gain)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        // 4106 = AL_GAIN
        if (!setSourceFloat(auxiliary.sourceId, 4106, gain, boundary)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmGain(gain);
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction applyEnvironmentIfChanged(AuxiliaryState auxiliary,
            float gain, float cutoff, float airAbsorption, float[] sendGains, float[] sendCutoffs,
            float lowFrequencyGain, EfxResourceManager.FilterKind filterKind) {
        if (auxiliary.environmentMatches(gain, cutoff, airAbsorption, sendGains, sendCutoffs, lowFrequencyGain,
                filterKind) && audioBackend.environmentStateCurrent(auxiliary.sourceId, auxiliary.allocationEpoch, gain,
                cutoff, airAbsorption, sendGains, sendCutoffs, lowFrequencyGain, filterKind)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        if (!audioBackend.applyEnvironment(auxiliary.sourceId, auxiliary.allocationEpoch, gain, cutoff, airAbsorption,
                sendGains, sendCutoffs, lowFrequencyGain, filterKind)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmEnvironment(gain, cutoff, airAbsorption, sendGains, sendCutoffs, lowFrequencyGain, filterKind);
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    private static void retryCleanupLater(PendingCleanup pending) {
        // The retry timestamp is set outside the lock; only the shared failure counter is guarded
        // by the cleanup map's monitor.
        pending.lastAttemptNanos = nowNanos();
        synchronized (PENDING_CLEANUP) {
            cleanupRetryFailures += 1L;
        }
    }

    private static float[] filled4(float value) {
        return new float[]{value, value, value, value};
    }

    /** Limits this route's early gain to the headroom left by the other confirmed, audible early routes. */
    private static double boundedEarlyGain(ParentState state, AuxiliaryState auxiliary) {
        double occupied = 0.0;
        for (AuxiliaryState other : state.routes.values()) {
            // Only routes with a source, a confirmed nonzero gain and a confirmed environment
            // count as occupying headroom.
            if (other != auxiliary && other.sourceId != 0 && other.gainConfirmed
                    && Float.intBitsToFloat(other.gainBits) > 0.0F && other.environmentConfirmed) {
                occupied += TerminalReflectionLevel.transfer(other.earlyUnmonitoredGain);
            }
        }
        // Headroom is what is left of unit transfer after the other routes, divided by the
        // transfer of full gain, so this route's gain plus theirs does not pass 1.
        double headroom = Math.max(0.0, 1.0 - occupied) / TerminalReflectionLevel.transfer(1.0);
        // A route with no smoother gets zero gain.
        return Math.min(auxiliary.smoother == null ? 0.0 : auxiliary.smoother.gain(), headroom);
    }

    /** High-frequency gain after air absorption over the route length beyond the reference distance. */
    private static float earlyHf(ParentState state, AuxiliaryState auxiliary, float reference, float rolloff) {
        OpenAlOperations.Result<NativeListener> nativeListener = checkedValue("reflection.listener.units",
                audioBackend::listenerSpectralControls);
        NativeListener listener = nativeListener.success() ? nativeListener.value().orElse(null) : null;
        // With no native listener reading, one world unit is taken as one meter.
        double units = listener == null ? 1.0 : listener.metersPerUnit();
        // Each factor is floored at zero, so a route shorter than the reference gives exponent 0
        // and the full smoother cutoff.
        double exponent = Math.max(0.0, auxiliary.target.targetRouteLength - reference) * Math.max(0.0F, rolloff)
                * Math.max(0.0, units) * Math.max(0.0F, state.airAbsorption);
        // Per-meter air absorption high-frequency gain
        return (float) (auxiliary.smoother.cutoff() * Math.pow(0.9942600131034851, exponent));
    }

    private static SpraFlightRecorderEvent.OpenAlWriteAction applyEarlyEnvironmentIfChanged(AuxiliaryState auxiliary,
            float gain, float hf, float[] sends, float[] cutoffs, float lf) {
        // Early routes always use a band-pass filter with zero air absorption, so they are
        // compared and confirmed with those fixed values.
        if (auxiliary.environmentMatches(gain, hf, 0.0F, sends, cutoffs, lf, EfxResourceManager.FilterKind.BANDPASS)
                && audioBackend.reflectionEnvironmentCurrent(auxiliary.sourceId, auxiliary.allocationEpoch, gain, hf,
                sends, cutoffs, lf)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent.OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        if (!audioBackend.applyReflectionEnvironment(auxiliary.sourceId, auxiliary.allocationEpoch, gain, hf, sends,
                cutoffs, lf)) {
            return SpraFlightRecorderEvent.OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmEnvironment(gain, hf, 0.0F, sends, cutoffs, lf, EfxResourceManager.FilterKind.BANDPASS);
        return SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN;
    }

    private static float[] monitoredRouteSends(float[] preMonitor, float scalar) {
        float boundedScalar = Mth.clamp(scalar, 0.0F, 1.0F);
        // The monitor scalar is clamped to 0..1, so sends can only be reduced, and the pre-monitor
        // array is scaled as a copy rather than in place.
        float[] submitted = copy4(preMonitor, 0.0F);
        for (int index = 0; index < submitted.length; index++) {
            submitted[index] *= boundedScalar;
        }
        return submitted;
    }

    private static float outputMonitorScalar(ParentState state, long now) {
        DiagnosticRuntimeOverrides.ReflectionScalars output = DiagnosticRuntimeOverrides.reflectionScalars(state.parentSourceId,
                state.parentGeneration, now);
        // Early-only parents are monitored by the reflected scalar; all others by the diffuse
        // scalar.
        return state.earlyOnly ? output.reflected() : output.diffuse();
    }

    @Nullable
    private static Vec3 submittedPosition(SpraFlightRecorderEvent.OpenAlWriteAction action, Vec3 position) {
        // Only values that were actually written are reported; unchanged or failed writes report
        // null.
        return action == SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN ? position : null;
    }

    @Nullable
    private static Float submittedValue(SpraFlightRecorderEvent.OpenAlWriteAction action, float value) {
        return action == SpraFlightRecorderEvent.OpenAlWriteAction.WRITTEN ? Float.valueOf(value) : null;
    }

    @SafeVarargs
    private static boolean successful(OpenAlOperations.Result<?>... results) {
        for (OpenAlOperations.Result<?> result : results) {
            // A null result counts as a failure.
            if (result == null || !result.success()) {
                return false;
            }
        }
        return true;
    }

    private static <T> OpenAlOperations.Result<T> checkedValue(String boundary,
            OpenAlOperations.CheckedSupplier<T> operation) {
        return OpenAlOperations.checked(OpenAlOperations.Domain.AL, boundary, audioBackend::error, operation);
    }

    private static OpenAlOperations.Result<Void> checkedRun(String boundary, OpenAlOperations.CheckedRunnable operation) {
        return recordRendererWrite(OpenAlOperations.checked(OpenAlOperations.Domain.AL, boundary, audioBackend::error,
                () -> {
            operation.run();
            return null;
        }));
    }

    private static <T> OpenAlOperations.Result<T> recordRendererRead(OpenAlOperations.Result<T> result) {
        // Only operations that were attempted are counted, so calls skipped before any native work
        // do not add to the counters.
        if (result.attempted()) {
            SoundPhysicsPerfDiagnostics.recordOpenAlWork(SoundPhysicsPerfDiagnostics.OpenAlPath.RENDERER, 1L, 0L, 0L,
                    0L);
        }
        return result;
    }

    private static <T> OpenAlOperations.Result<T> recordRendererWrite(OpenAlOperations.Result<T> result) {
        if (result.attempted()) {
            SoundPhysicsPerfDiagnostics.recordOpenAlWork(SoundPhysicsPerfDiagnostics.OpenAlPath.RENDERER, 0L, 1L, 0L,
                    0L);
        }
        return result;
    }

    private static void recordRendererExactNoOps(long count) {
        SoundPhysicsPerfDiagnostics.recordOpenAlWork(SoundPhysicsPerfDiagnostics.OpenAlPath.RENDERER, 0L, 0L, 0L, count);
    }

    private static int bufferFrames(int buffer) {
        if (buffer == 0) {
            return 0;
        }
        // 8196 = AL_SIZE, 8194 = AL_BITS, 8195 = AL_CHANNELS
        OpenAlOperations.Result<Integer> size = bufferInt(buffer, 8196, "multipath.buffer.size");
        OpenAlOperations.Result<Integer> bits = bufferInt(buffer, 8194, "multipath.buffer.bits");
        OpenAlOperations.Result<Integer> channels = bufferInt(buffer, 8195, "multipath.buffer.channels");
        // All three reads must succeed and bits and channels must be positive before dividing;
        // otherwise the result is 0 frames.
        if (successful(size, bits, channels) && bits.requireValue() > 0
                && channels.requireValue() > 0) {
            return Math.max(0,
                    size.requireValue() * 8
                    / (bits.requireValue() * channels.requireValue()));
        }
        return 0;
    }

    /** Playback offset the route should have, or -1 when it cannot be derived. */
    private static int desiredPlaybackOffset(ParentState state, AuxiliaryState auxiliary, int parentOffset,
            long nowNanos) {
        // With no timing cursor the route plays in lockstep with the parent offset.
        if (auxiliary.timingCursor == null) {
            return parentOffset;
        }
        // Only early-only routes or looping parents can be delayed. A one-shot non-early route, or
        // a route with no buffer, has no derivable offset.
        if (!state.earlyOnly && !state.parentMirror.looping() || auxiliary.bufferId == 0) {
            return -1;
        }
        RouteExcessDelayCursor.Update timing = advanceRouteTiming(auxiliary, nowNanos);
        // Buffer frames and frequency must both be positive, or the frame arithmetic below has
        // nothing to work from.
        if (auxiliary.routeTimingBufferFrames > 0 && auxiliary.routeTimingBufferFrequency > 0 && timing != null) {
            if (state.earlyOnly && !state.parentMirror.looping()) {
                // A non-looping early route just trails the parent by the delay and is not
                // wrapped, so the result can be negative.
                return parentOffset - (int) Math.round(auxiliary.routeTimingBufferFrequency * state.parentMirror.pitch()
                        * timing.actualDelaySeconds());
            }
            return delayedLoopOffset(parentOffset, auxiliary.routeTimingBufferFrames,
                    auxiliary.routeTimingBufferFrequency, state.parentMirror.pitch(), timing.actualDelaySeconds());
        }
        return -1;
    }

    /** Parent offset moved back by the delay and wrapped into the loop, or -1 for invalid input. */
    static int delayedLoopOffset(int parentOffset, int frames, int frequency, float pitch, double delaySeconds) {
        // The negated comparisons also reject NaN, so a NaN pitch or delay returns -1 rather than
        // an undefined offset.
        if (parentOffset >= 0 && frames > 0 && frequency > 0 && Float.isFinite(pitch) && !(pitch <= 0.0F)
                && Double.isFinite(delaySeconds) && !(delaySeconds < 0.0)) {
            // The delay is counted in frames at the played rate, so pitch scales it. Example: 0.05
            // s at 44100 Hz and pitch 1.0 is 2205 frames.
            double delayedFrames = delaySeconds * frequency * pitch;
            // Delays too large for a long are rejected with -1 instead of being rounded, so the
            // narrowing to long cannot overflow.
            if (Double.isFinite(delayedFrames) && !(delayedFrames > 9.223372036854776E18)) {
                // A negative rounded lag is raised to 0, so the result never moves ahead of the
                // parent offset.
                long lag = Math.max(0L, Math.round(delayedFrames));
                // floorMod wraps a lag that reaches past the loop start back to its end. Example:
                // offset 100, lag 300, 1000 frames gives 800.
                return (int) Math.floorMod(parentOffset - lag, (long) frames);
            }
            return -1;
        }
        return -1;
    }

    static int circularDifference(int left, int right, int frames) {
        int direct = Math.abs(left - right);
        // On a loop the distance is taken the short way round. Example: 10 and 990 in 1000 frames
        // are 20 apart, not 980. A frame count of zero or less gives the plain difference.
        return frames <= 0 ? direct : Math.min(direct, Math.max(0, frames - direct));
    }

    public static double linearAttenuation(double distance, double reference, double maximum, double rolloff) {
        // A maximum that is not above the reference leaves no range to ramp over, so the gain
        // becomes a hard step at the reference.
        if (maximum <= reference + 1e-09) {
            return distance <= reference ? 1.0 : 0.0;
        }
        double clamped = Mth.clamp(distance, reference, maximum);
        // The distance is clamped to the reference..maximum range first, so nearer sources get
        // full gain and farther ones stay at the maximum-distance value.
        return Mth.clamp(1.0 - rolloff * (clamped - reference) / (maximum - reference), 0.0, 1.0);
    }

    private static double earlySourceRangeGain(ParentState state, AuxiliaryState auxiliary, double reference,
            double maximum, double rolloff) {
        double distance = state.presentationKind == EarlyPresentationKind.ORDINARY_R1
                ? state.physicalSourcePosition.distanceTo(state.listenerPosition) : auxiliary.target.targetRouteLength;
        if (Double.isFinite(distance) && !(distance < 0.0)) {
            return linearAttenuation(distance, reference, maximum, rolloff);
        }
        return 0.0;
    }

    static double transportPositionCompensation(double physicalAttenuation, double apparentAttenuation) {
        if (Double.isFinite(physicalAttenuation) && Double.isFinite(apparentAttenuation) && !(physicalAttenuation < 0.0)
                && !(apparentAttenuation <= 0.0)) {
            // The apparent attenuation is floored at 0.0001 before dividing, and the ratio is
            // capped at 16 so a nearly silent apparent position cannot boost gain without bound.
            return Mth.clamp(physicalAttenuation / Math.max(0.0001, apparentAttenuation), 0.0, 16.0);
        }
        return 0.0;
    }

    static double routeAirAbsorption(double baseFactor, double routeLength, double apparentDistance) {
        if (Double.isFinite(baseFactor) && Double.isFinite(routeLength) && Double.isFinite(apparentDistance)
                && !(baseFactor <= 0.0) && !(routeLength <= 0.0) && !(apparentDistance <= 0.0)) {
            // Air absorption is scaled by how much longer the route is than the apparent distance,
            // and capped at 10. Example: factor 1.0 over a 30 m route heard at 10 m gives 3.0.
            return Mth.clamp(baseFactor * routeLength / apparentDistance, 0.0, 10.0);
        }
        return 0.0;
    }

    static double boundedRouteCutoff(double routeCutoff, double sameDistanceCeiling) {
        if (Double.isFinite(routeCutoff) && Double.isFinite(sameDistanceCeiling)) {
            // The route cutoff never rises above the same-distance ceiling and stays in 0..1.
            // Non-finite input gives 0.
            return Mth.clamp(Math.min(routeCutoff, sameDistanceCeiling), 0.0, 1.0);
        }
        return 0.0;
    }
}
