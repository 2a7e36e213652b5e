/*
 * Keeps the emitted history of one thruster phase and, on each receiver update, works out what
 * that receiver should hear after propagation delay. A managed proxy sound and a takeover
 * controller then shift gain between the game's native source and the proxy. Frames enter through
 * append or endAt, and their projection details sit in a 128-slot ring kept in step with the
 * history. update renders only once a resource is set and history is non-empty; otherwise it
 * restores native playback. restore is the common fallback: full native gain, registry entry
 * removed, controller reset. close releases the resource and ledger once.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.EmittedSignalLedger;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.SampleQuality;
import com.brivenia.soundphysics.propagation.SignalDiagnostics;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyBackend;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyController;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.presentation.SignalPresentationSpan;
import com.brivenia.soundphysics.propagation.presentation.StaticSignalResources;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.EmittedSignalPresentation;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;
import com.brivenia.soundphysics.propagation.runtime.SignalRatePolicy;
import com.brivenia.soundphysics.thruster.ProjectedThrusterPresentation;
import com.brivenia.soundphysics.thruster.ThrusterPhase;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Owns one emitted thruster phase while preserving resources during receiver-local silence. */
final class ThrusterSignalVoice implements AutoCloseable {
    final AcousticVoiceKey key;
    /**
     * Listener snapshot for one update: time is in seconds, nano feeds the takeover clock, and
     * speed is the propagation speed used to turn distance into delay when no emission has
     * arrived.
     */
    record Receiver(Vec3 position, Vec3 velocity, UUID attachedOwner, double time, long tick, long nano, long epoch, double speed, AcousticReceiveClock.Snapshot clock) {}
    final AcousticEmissionHistory history = new AcousticEmissionHistory();
    final EmittedSignalLedger signal = new EmittedSignalLedger(history);
    final CoherentDelayedPresentationCursor cursor = new CoherentDelayedPresentationCursor();
    final CoherentDelayedPresentationCursor spanCursor = new CoherentDelayedPresentationCursor();
    final ManagedProxyController controller;
    final ThrusterPhase phase; private SoundSource category;
    /**
     * Ring of projection details written at framesAppended & 127, so an entry lines up with its
     * history frame as long as the history holds at most 128 frames.
     */
    private final ProjectedThrusterPresentation[] details = new ProjectedThrusterPresentation[128];
    StaticSignalResources.Resource resource; ManagedProxyTakeover.SourceIdentity nativeSource;
    /**
     * sequence is advanced once per rendered update and stamped on both the projection and the
     * span, so later packets sort after earlier ones.
     */
    private long sequence, framesAppended; double nativeGain = 1.0;
    /**
     * wait means the signal is emitted but has not yet reached this receiver; reason keeps the
     * last outcome or fallback cause for diagnostics.
     */
    boolean wait, attached; String reason = "warming"; private boolean closed;
    private EmittedSignalPresentation previousResult;

    ThrusterSignalVoice(AcousticVoiceKey key, ThrusterPhase phase, SoundSource category, ManagedProxyBackend backend) {
        this.key = key; this.phase = phase; this.category = category; controller = new ManagedProxyController(backend);
    }
    boolean admit() { return signal.admit(); }
    /**
     * Resets the takeover before switching category; a null or unchanged category leaves
     * everything as it is.
     */
    void category(SoundSource next) { if (next != null && category != next) { restore("receiver_category_changed"); category = next; } }
    /**
     * Only non-looping phases give the ledger a finite duration, so a null resource fails here for
     * them but not for loops.
     */
    void resource(StaticSignalResources.Resource next) { resource = next; if (!phase.loop()) signal.finiteDuration(next.duration()); }
    /**
     * The detail is stored only when the ledger accepts the frame, keeping the ring index in step
     * with accepted frames; after 130 accepts the next slot is 130 & 127 = 2.
     */
    void append(AcousticEmissionFrame frame, ProjectedThrusterPresentation detail) { if (signal.append(frame).accepted()) details[(int)(framesAppended++ & 127L)] = detail; }
    /**
     * Counts back from the newest write: with framesAppended 130 and history size 100, index 0
     * maps to (130 - 100 + 0) & 127 = 30.
     */
    ProjectedThrusterPresentation detailAt(int index) { return details[(int)((framesAppended - history.size() + index) & 127L)]; }
    void nativeSource(ManagedProxyTakeover.SourceIdentity next) {
        nativeSource = next;
        // When a proxy already exists, the new identity goes to both the controller and the
        // proxy's signal control so they agree on which native source to fade.
        if (controller.proxySound() != null) { controller.observeSignalNative(next); controller.proxySound().signalControl().nativeSource(next); }
    }
    /**
     * Appends a synthetic STOPPED frame with zero amplitude at tick / 20.0 seconds, reusing the
     * newest frame's dimension, pitch and acoustic space. It also takes one more control epoch, so
     * range interpolation never blends across the stop. A missing or non-later tick is recorded as
     * a missing observation instead.
     */
    void endAt(long tick, Vec3 position, Vec3 velocity, long motionEpoch) {
        AcousticEmissionFrame previous = history.newestFrame();
        if (previous == null || tick <= previous.sourceTick()) { signal.missingObservation(); return; }
        ProjectedThrusterPresentation detail = detailAt(history.size() - 1);
        append(new AcousticEmissionFrame(tick / 20.0, tick, previous.dimension(), motionEpoch, previous.controlEpoch() + 1L,
                position, velocity, true, new LongRangeEmitterGeometry.Sphere(position, detail.width() * 0.5),
                previous.authoredPitch(), 0.0F, 1.0F, PlaybackState.STOPPED, previous.acousticSpaceId(), SampleQuality.INTERPOLATED), detail);
    }

    void update(Receiver receiver) {
        // Attachment holds only when the receiver rides this same aeronautics craft, matched by
        // the UUID's string form; such receivers hear the native sound directly.
        attached = receiver.attachedOwner != null && key.owner().kind() == OwnerKind.AERONAUTICS_CRAFT
                && key.owner().stableIdentity().equals(receiver.attachedOwner.toString());
        if (attached) { restore("receiver_attached"); return; }
        if (history.isEmpty() || resource == null) { restore("resource_or_source_unavailable"); return; }
        // A native source from an older audio generation is dropped before it can be faded.
        if (nativeSource != null && !AudioSourceLifecycle.isCurrentGeneration(nativeSource.sourceId(), nativeSource.generation())) nativeSource(null);
        SignalRatePolicy policy = SignalRatePolicy.configured(LongRangeEmitterFamily.CREATE_PROPULSION_THRUSTER);
        EmittedSignalPresentation result = cursor.resolveSignal(key, signal, receiver.position, receiver.velocity, receiver.time, receiver.speed, policy);
        wait = result.causalSilence(); reason = result.reason();
        // An unrenderable branch mutes native gain and releases only the proxy signal, without
        // restore, so the controller and resources stay in place.
        if (result.outcome() == EmittedSignalPresentation.Outcome.UNRENDERABLE) {
            nativeGain = 0.0;
            if (controller.proxySound() != null) controller.proxySound().signalControl().release("signal_branch_recovery");
            return;
        }
        if (!result.arrived() && !wait) { restore(result.reason()); return; }
        // While waiting, the ledger is asked whether any retained emission could still arrive at
        // this time; if not, the silence is final and native playback returns.
        if (wait && !signal.retainedEmissionPossible(receiver.time)) { restore("drained"); return; }
        // A waiting receiver has no arrival, so the newest frame stands in for position and
        // detail.
        AcousticEmissionFrame frame = result.arrived() ? result.presentation().emissionFrame() : history.newestFrame();
        int index = result.arrived() ? result.root().segmentIndex() : history.size() - 1;
        // If the arrived emission time has reached the next frame's time (within 1e-9 s), that
        // frame's detail is used instead.
        if (result.arrived() && index + 1 < history.size()
                && frame.sourceTimeSeconds() >= history.frameAt(index + 1).sourceTimeSeconds() - 1.0e-9) index++;
        ProjectedThrusterPresentation base = detailAt(index);
        if (base == null) { restore("projection_unavailable"); return; }
        record(receiver, result, base);
        double range = base.range();
        // Range is interpolated only between frames sharing a control epoch; frames at 1.00 and
        // 1.05 s with ranges 40 and 60 and an emission at 1.025 s give u = 0.5 and range 50.
        if (result.arrived() && index + 1 < history.size()
                && history.frameAt(index).controlEpoch() == history.frameAt(index + 1).controlEpoch()) {
            ProjectedThrusterPresentation next = detailAt(index + 1);
            double span = history.frameAt(index + 1).sourceTimeSeconds() - history.frameAt(index).sourceTimeSeconds();
            double u = (frame.sourceTimeSeconds() - history.frameAt(index).sourceTimeSeconds()) / span;
            if (next != null) range += Math.clamp(u, 0.0, 1.0) * (next.range() - range);
        }
        // The copy takes the frame's position and a range floored at 1.0.
        ProjectedThrusterPresentation projected = new ProjectedThrusterPresentation(base.owner(), base.controller(),
                base.instance(), base.phase(), base.localPosition(), base.sourceSpace(), base.width(), frame.position(),
                Math.max(1.0, range), base.intrinsic(), base.envelope(), base.group(), base.resourceVolume(), frame.sourceTick(),
                ++sequence, false, base.controls());
        ManagedDopplerMotion motion = new ManagedDopplerMotion(frame.velocity(), frame.sourceTick(), frame.velocityReliable());
        // The proxy is built lazily on the first update that reaches this point, looping or finite
        // to match the phase.
        ManagedPropagatedLoopSound proxy = controller.proxySound(); boolean created = proxy == null;
        if (created) {
            proxy = new ManagedPropagatedLoopSound(phase.event(), resource.location(), category, SoundInstance.Attenuation.LINEAR,
                    frame.position(), motion, projected.metadata(), phase.loop() ? ManagedPropagatedLoopSound.PlaybackMode.LOOP
                    : ManagedPropagatedLoopSound.PlaybackMode.FINITE);
            proxy.useSignalResource(resource);
        }
        proxy.update(frame.position(), frame.authoredAmplitude() * frame.envelope(), frame.authoredPitch(), proxy.proxyGain(), motion, projected.metadata());
        proxy.updateThrusterPresentation(projected);
        SignalPresentationSpan packet = SignalPresentationSpan.capture(spanCursor, key, signal, resource, receiver.position,
                receiver.velocity, receiver.time, receiver.nano, sequence, receiver.epoch, OpenAlContextLifecycle.epoch(),
                receiver.speed, policy);
        // When waiting and no span could be captured, a silent two-knot span covering 75 ms from
        // now keeps the proxy holding silence instead of falling back to native.
        if (packet == null && wait) packet = new SignalPresentationSpan(sequence, signal.epoch(), resource.epoch(),
                history.motionEpoch(), receiver.epoch, OpenAlContextLifecycle.epoch(), receiver.time, receiver.nano, false,
                true, true, false, List.of(new SignalPresentationSpan.Knot(receiver.time, 0.0, 1.0, 0.0, false),
                new SignalPresentationSpan.Knot(receiver.time + 0.075, 0.0, 1.0, 0.0, false)));
        if (packet == null) { restore("span_unavailable"); return; }
        if (receiver.clock != null) packet = packet.withClock(receiver.clock, receiver.position, receiver.velocity);
        double categoryGain = SignalPresentationSpan.categoryGain(category);
        // The first publish keeps native gain at zero while waiting, otherwise uses the
        // controller's current native gain, before the takeover tick refines it.
        packet = packet.withRenderControls(categoryGain, 1.0, wait ? 0.0 : controller.nativeGain(), proxy.proxyGain(), false);
        proxy.signalControl().publish(packet); proxy.signalControl().nativeSource(nativeSource);
        // Only a newly created proxy is retained in runtime state and starts the takeover.
        if (created) { ManagedProxyRuntimeState.retainSignal(key, controller.takeover(), receiver.tick); controller.beginSignal(nativeSource, proxy); }
        // Without an arrival, delay is straight-line distance over speed: 343 blocks at speed 343
        // gives 1 s.
        double delay = result.arrived() ? result.root().delaySeconds() : frame.position().distanceTo(receiver.position) / receiver.speed;
        // Finite phases floor the delay at 0.07 s. A handoff window is given only when not waiting
        // and a native source exists.
        ManagedProxyTakeover.Update update = controller.tickSignal(phase.loop() ? delay : Math.max(0.07, delay), receiver.nano * 1.0e-9,
                nativeSource != null, !wait, !wait && nativeSource != null ? packet.handoffWindowSeconds() : 0.0,
                proxy.signalControl().coherence());
        nativeGain = wait ? 0.0 : update.gains().nativeGain();
        // A failed takeover leaves native playback at full gain and skips the second publish.
        if (update.phase() == ManagedProxyTakeover.Phase.FAILED_NATIVE_RESTORED) {
            wait = false; nativeGain = 1.0; reason = update.reason(); return;
        }
        proxy.signalControl().publish(packet.withRenderControls(categoryGain, 1.0, nativeGain, update.gains().proxyGain(), false)
                .withHandoff(wait ? null : controller.takeover().handoffEnvelope()));
        ManagedProxyTakeover.SourceIdentity binding = controller.takeover().proxySource();
        // The registry learns the presentation only for a bound proxy source and an arrived
        // signal.
        if (binding != null && result.arrived()) ManagedAcousticPresentationRegistry.observe(binding.sourceId(), binding.generation(),
                result.presentation(), receiver.tick);
        SignalDiagnostics.record(key, signal, previousResult, result, resource.epoch(), receiver.epoch, receiver.tick);
        // Stored only by updates that reach the end, so record compares against the last fully
        // rendered result.
        previousResult = result;
    }
    /**
     * Returns control to the native sound at full gain and unregisters the proxy source before
     * resetting the controller.
     */
    void restore(String why) {
        wait = false; nativeGain = 1.0; reason = why;
        ManagedProxyTakeover.SourceIdentity binding = controller.takeover().proxySource();
        if (binding != null) ManagedAcousticPresentationRegistry.remove(binding.sourceId(), binding.generation());
        controller.reset(why);
    }
    private void record(Receiver receive, EmittedSignalPresentation result, ProjectedThrusterPresentation detail) {
        if (!SpraFlightRecorderHooks.sessionActive()) return;
        // Repeats of the previous outcome are logged only on every 20th tick; outcome changes are
        // logged at once.
        if (previousResult != null && previousResult.outcome() == result.outcome() && receive.tick % 20L != 0L) return;
        String nativeIdentity = nativeSource == null ? "not_sampled" : nativeSource.sourceId() + ":" + nativeSource.generation();
        SpraFlightRecorderHooks.critical("thruster_signal", result.outcome().name(), "style=" + phase.style() + " phase=" + phase
                + " body=" + key.owner() + " controller=" + detail.controller() + " instance=" + detail.instance()
                + " signalEpoch=" + signal.epoch() + " sourceMotionEpoch=" + history.motionEpoch()
                + " native=" + nativeIdentity + " contextEpoch=" + OpenAlContextLifecycle.epoch()
                + " resourceEpoch=" + resource.epoch() + " file=" + resource.location() + " preparation="
                + (resource.selected().shouldStream() ? "stream_to_static" : "finite_static")
                + " emitted=" + (result.arrived() ? result.root().emissionTime() : "not_sampled") + " received=" + receive.time
                + " phaseSeconds=" + (result.phase() == null ? "not_sampled" : result.phase().seconds())
                + " rate=" + (result.rate() == null ? "not_sampled" : result.rate().rate())
                + " intrinsic=" + detail.intrinsic() + " envelope=" + detail.envelope() + " group=" + detail.group()
                + " resourceVolume=" + detail.resourceVolume() + " category=" + SignalPresentationSpan.categoryGain(category)
                + " range=" + detail.range() + " rangeSource=emission_frame attached=" + attached
                + " selfGeometry=historical_unavailable reason=" + result.reason(), 1L, receive.tick);
    }
    /**
     * Besides restore, the stale native identity and both cursors are cleared because they belong
     * to the lost context.
     */
    void contextLost() { restore("audio_context_lost"); nativeSource = null; cursor.reset(); spanCursor.reset(); }
    /**
     * The closed flag makes repeated closes no-ops.
     */
    @Override public void close() { if (closed) return; closed = true; restore("signal_closed"); ManagedProxyRuntimeState.remove(key, "signal_closed"); StaticSignalResources.release(resource); resource = null; signal.close(); }
}
