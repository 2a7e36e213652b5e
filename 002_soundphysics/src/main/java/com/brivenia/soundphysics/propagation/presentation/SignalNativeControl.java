/*
 * Drives a managed looping sound's OpenAL proxy source from published signal presentation spans.
 * publish() keeps the newest acceptable span, bind() and attached() register the source and verify
 * its buffer, and apply() does the per-tick work. apply() seeks the offset, steers pitch toward
 * the desired phase, places the source and writes gain, and it runs on the context thread through
 * schedule(), maintain() or maintainDue(). The static SOURCES and PARTNERS maps send volume, pitch
 * and position queries for a source id and generation to the owning control, and callers get their
 * ordinary value when no current control owns the id. A paired native source can share the sound
 * through SignalSupportHandoff, and every discontinuity or release goes through a 60 ms linear
 * fade before the source is seeded again.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.mojang.blaze3d.audio.SoundBuffer;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.doppler.DopplerEngine;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.mixin.SoundBufferAccessor;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propagation.RetardedTimeSolver;
import com.brivenia.soundphysics.propagation.SignalTrajectorySpan;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

/** Applies signal phase, pitch, position and gain to native OpenAL sources. */
public final class SignalNativeControl {
	/**
	 * Raw OpenAL parameter and state values, passed directly to the AL10 getters and setters
	 * below.
	 */
	private static final int AL_SOURCE_STATE = 4112;
	private static final int AL_PLAYING = 4114;
	private static final int AL_SEC_OFFSET = 4132;
	private static final int AL_SAMPLE_OFFSET = 4133;
	private static final int AL_SOURCE_TYPE = 4135;
	private static final int AL_STATIC = 4136;
	private static final int AL_BUFFER = 4105;
	private static final int AL_GAIN = 4106;
	private static final int AL_POSITION = 4100;
	private static final int AL_PITCH = 4099;
	private static final int AL_FREQUENCY = 8193;
	/**
	 * bind() refuses a new source id once this many controls are registered and marks that control
	 * failed; re-binding an id that is already registered is still allowed.
	 */
	private static final int MAX_SIGNAL_CONTROLS = 64;
	/**
	 * RELEASE_SECONDS sets the length of both the fade-out in fadeRecovery and the fade-in driven
	 * by attackAt. PHASE_CORRECTION_SECONDS caps the look-ahead interval that apply() uses to
	 * derive pitch.
	 */
	private static final double RELEASE_SECONDS = 0.06; private static final double PHASE_CORRECTION_SECONDS = 0.05;
	/**
	 * In exact-rate mode, a phase error above 20 ms forces a fade and reseed instead of a pitch
	 * nudge. A new publication older than 75 ms (scaled by the clock rate) loses native support
	 * for its sequence.
	 */
	private static final double PHASE_FAILURE_SECONDS = 0.02; private static final double MAX_QUEUE_AGE_SECONDS = 0.075;
	/**
	 * Keyed by the proxy source id that bind() attached.
	 */
	private static final ConcurrentHashMap<Integer, SignalNativeControl> SOURCES = new ConcurrentHashMap<>();
	/**
	 * Keyed by the native partner's source id, so that partner volume queries can find the control
	 * that scales them.
	 */
	private static final ConcurrentHashMap<Integer, SignalNativeControl> PARTNERS = new ConcurrentHashMap<>();
	/**
	 * Allows at most one queued maintenance task. scheduledContext records which context epoch
	 * that flag belongs to.
	 */
	private static final AtomicBoolean PENDING = new AtomicBoolean();
	private static volatile long scheduledContext;

	private final ManagedPropagatedLoopSound sound;
	/**
	 * Newest accepted span. publish() writes it and apply() reads it once per call into a local;
	 * retire() sets it to null.
	 */
	private volatile SignalPresentationSpan span;
	private volatile int source;
	private volatile long generation;
	/**
	 * OpenAL context epoch captured at bind; spans and schedules that belong to any other epoch
	 * are ignored.
	 */
	private volatile long context;
	/**
	 * True once the source offset has been seeked for the current signal epoch. Clearing it makes
	 * the next apply() seek again.
	 */
	private volatile boolean seeded;
	private volatile boolean failed, retired, finiteFinished;
	/**
	 * AL buffer id confirmed by attached(); 0 turns off the per-apply check that the source still
	 * plays that buffer.
	 */
	private int expectedBuffer;
	/**
	 * appliedPitch is what pitch() reports while this control owns the source; baseVolume is the
	 * ordinary volume last passed to volume().
	 */
	private volatile float appliedPitch = 1F, baseVolume;
	/**
	 * appliedSequence starts at -1, so the first publication counts as new.
	 */
	private long seededEpoch, appliedSequence = -1L, seeks;
	// Native clock publications can share a sequence; their model and reset identity must not.
	private long appliedClockEpoch = Long.MIN_VALUE;
	private long recoveries;
	private double phaseError, queueAge;
	private volatile String reason = "pending";
	private volatile ManagedProxyTakeover.SourceIdentity nativeSource;
	private volatile NativeProxyPowerHandoff.Coherence coherence = NativeProxyPowerHandoff.Coherence.UNKNOWN;
	private volatile boolean paused;
	// A resumed proxy teleports to its current playback time. Skip the queued older span
	// that belongs to the paused acoustic timeline and require a live publication.
	private long resumeAfterSequence = -1L;
	private volatile boolean releaseRequested;
	/**
	 * Long.MIN_VALUE means unset: no fade in progress, no fade-in in progress, or never applied.
	 */
	private long releaseAt = Long.MIN_VALUE, attackAt = Long.MIN_VALUE, lastAppliedNanos = Long.MIN_VALUE;
	private float releaseGain;
	/**
	 * The solver and its scan state are reused by every physical() call on this control.
	 */
	private final RetardedTimeSolver nativeSolver = new RetardedTimeSolver();
	private final RetardedTimeSolver.OwnerScanState nativeScan = nativeSolver.new OwnerScanState();
	private volatile Vec3 currentPosition;
	private volatile float submittedGain;
	/**
	 * NaN means the partner's own base gain is not known yet. It is read lazily from AL_GAIN or
	 * supplied by expectNativeBase().
	 */
	private volatile float nativeBase = Float.NaN;
	private final SignalSupportHandoff supportHandoff = new SignalSupportHandoff();
	private volatile NativeProxyPowerHandoff.Gains supportedGains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
	/**
	 * supportOwned is true while the handoff with the native partner is active. parked means the
	 * proxy is muted and only the partner carries the sound.
	 */
	private boolean supportOwned, parked;
	/**
	 * expiredSupportSequence names a sequence that may no longer use native support, even if every
	 * other condition holds.
	 */
	private long ownershipRevision, expiredSupportSequence = Long.MIN_VALUE;
	private String recoveryTrigger = "none";
	private double lastSupportedReceive = Double.NaN, lastSupportedEmission = Double.NaN;

	public SignalNativeControl(ManagedPropagatedLoopSound sound) { this.sound = sound; }

	/**
	 * Accepts only spans of the current resource epoch and, while bound, of the bound context.
	 * Older sequences are dropped. An equal sequence passes only when its capture time and its
	 * knots and trajectory references are unchanged. For example, with sequence 7 applied, 6 is
	 * dropped and 8 replaces it.
	 */
	public void publish(SignalPresentationSpan next) {
		if (next == null || retired) return;
		var resource = sound.signalResource();
		if (resource == null || next.resourceEpoch() != resource.epoch() || current() && next.contextEpoch() != context) return;
		SignalPresentationSpan current = span;
		if (current != null && (next.sequence() < current.sequence() || next.sequence() == current.sequence()
				&& (next.captureNanos() != current.captureNanos() || next.knots() != current.knots() || next.trajectory() != current.trajectory()))) return;
		span = next;
		// A still-active successor pre-empts an in-flight stop fade.
		if (next.knots().getFirst().active()) releaseRequested = false;
	}

	/**
	 * Requires a live source generation. Binding resets seeding, position and submitted gain, so
	 * the next apply() seeks afresh.
	 */
	public void bind(int id, long generation) {
		if (retired || sound.signalResource() == null || !AudioSourceLifecycle.isCurrentGeneration(id, generation)) return;
		if (SOURCES.size() >= MAX_SIGNAL_CONTROLS && !SOURCES.containsKey(id)) {
			failed = true; reason = "native_control_capacity"; return;
		}
		source = id; this.generation = generation; context = OpenAlContextLifecycle.epoch(); seeded = false; currentPosition = null;
		submittedGain = 0F;
		SOURCES.put(id, this);
	}

	/**
	 * ready() additionally needs a completed seek; prepared() needs only a span and a current,
	 * unfailed binding.
	 */
	public boolean ready() { return seeded && !failed && current(); }
	public boolean prepared() { return span != null && !failed && current(); }
	public boolean failed() { return failed; }
	/**
	 * Checks that the attached buffer is the resource's buffer and, when the accessor is
	 * available, that its AL handle matches the id. A mismatch sets failed, and nothing in this
	 * class clears that flag again.
	 */
	public boolean attached(SoundBuffer buffer, int actual) {
		var resource = sound.signalResource();
		boolean valid = current() && resource != null && buffer == resource.buffer() && actual > 0;
		if (buffer instanceof SoundBufferAccessor access)
			valid &= access.spra$hasAlBuffer() && access.spra$alBuffer() == actual;
		expectedBuffer = valid ? actual : 0;
		if (!valid) { failed = true; reason = "signal_buffer_mismatch"; }
		return valid;
	}

	/**
	 * All three must hold: not retired, the bound context epoch still current, and the bound
	 * source generation still live.
	 */
	private boolean current() {
		return !retired && OpenAlContextLifecycle.isCurrent(context) && AudioSourceLifecycle.isCurrentGeneration(source, generation);
	}

	/**
	 * Idempotent. The two-argument removes only drop entries that still map to this control, so a
	 * newer control bound to a reused id is left alone.
	 */
	public void retire() {
		if (retired) return;
		retired = true; SOURCES.remove(source, this); seeded = false; span = null;
		// A stale control must not leave its partner with an old explicit level. The restore
		// still runs on the owning context thread, and never reads or writes another generation.
		var partner = nativeSource;
		if (partner != null) {
			PARTNERS.remove(partner.sourceId(), this);
			float restore = nativeBase;
			if (Float.isFinite(restore)) OpenAlContextLifecycle.schedule(context, "signal.native.restore", () -> {
				if (PARTNERS.get(partner.sourceId()) == null && AudioSourceLifecycle.isCurrentGeneration(partner.sourceId(), partner.generation()))
					AL10.alSourcef(partner.sourceId(), AL_GAIN, restore);
			});
		}
	}

	/**
	 * Switches the native partner. An identical identity is a no-op, while a new one re-keys
	 * PARTNERS and forgets the cached base gain.
	 */
	public void nativeSource(ManagedProxyTakeover.SourceIdentity source) {
		if (retired) return;
		var previous = nativeSource;
		if (Objects.equals(previous, source)) return;
		if (previous != null) PARTNERS.remove(previous.sourceId(), this);
		// A reused handle may carry an independent gain; it is read again before use.
		nativeSource = source; nativeBase = Float.NaN;
		if (source != null) PARTNERS.put(source.sourceId(), this);
	}

	/**
	 * Records the partner's intended ordinary volume ahead of use. Calls are ignored when no
	 * control is paired, the generation differs, or the volume is not finite.
	 */
	public static void expectNativeBase(int id, long generation, float volume) {
		var c = PARTNERS.get(id);
		if (c == null || c.nativeSource == null || c.nativeSource.generation() != generation || !Float.isFinite(volume)) return;
		c.nativeBase = volume;
	}

	/**
	 * After the partner's volume is written elsewhere, re-applying writes the handoff-scaled
	 * partner gain on top of it.
	 */
	public static void nativeVolumeWritten(int id, long generation) {
		var c = PARTNERS.get(id);
		if (c == null || c.nativeSource == null || c.nativeSource.generation() != generation) return;
		c.apply(System.nanoTime());
	}

	public NativeProxyPowerHandoff.Coherence coherence() {
		return coherence;
	}

	/**
	 * Returns null when the current span offers no native fallback; otherwise returns the last
	 * computed split.
	 */
	public NativeProxyPowerHandoff.Gains supportOwnership() {
		var packet = span;
		return packet != null && packet.renderControls() != null && packet.renderControls().nativeFallback() != null
				? supportedGains : null;
	}

	/**
	 * Only marks the request; apply() performs the fade. publish() clears the flag when an active
	 * successor arrives.
	 */
	public void release(String reason) {
		releaseRequested = true;
		this.reason = reason;
	}

	/**
	 * On resume, the current sequence is recorded so that apply() keeps the source muted until a
	 * newer publication arrives, and the cleared seed forces a seek.
	 */
	public void pause(boolean pause) {
		paused = pause;
		if (!pause) { resumeAfterSequence = span == null ? -1L : span.sequence(); seeded = false; }
	}

	/**
	 * Ownership needs the registered control, the same generation, and a current binding.
	 */
	public static boolean owns(int id, long generation) {
		var c = SOURCES.get(id); return c != null && c.generation == generation && c.current();
	}
	public static float pitch(int id, long generation, float ordinary) {
		var c = SOURCES.get(id); return owns(id, generation) ? c.appliedPitch : ordinary;
	}
	public static Vec3 position(int id, long generation, Vec3 ordinary) {
		var c = SOURCES.get(id); return owns(id, generation) && c.currentPosition != null ? c.currentPosition : ordinary;
	}
	public static float volume(int id, long generation, float ordinary) {
		return volume(id, generation, ordinary, System.nanoTime());
	}

	/**
	 * Serves two kinds of id. For a paired native source it returns nativeBase times the native
	 * gain share, clamped to [0,1], for example 0.8 × 0.5 = 0.4. For an owned proxy it records
	 * baseVolume and returns the submitted gain, or 0 while muted or unseeded. It returns the
	 * ordinary volume when no render controls exist.
	 */
	public static float volume(int id, long generation, float ordinary, long now) {
		var c = SOURCES.get(id); if (!owns(id, generation)) {
			c = PARTNERS.get(id);
			if (c == null || !c.current() || c.nativeSource == null || c.nativeSource.generation() != generation
					|| !AudioSourceLifecycle.isCurrentGeneration(id, generation)) return ordinary;
			var packet = c.span;
			// With an active handoff, apply first so that the returned share matches the span just
			// applied.
			if (c.supportOwnership() != null) { c.apply(now); packet = c.span; }
			return packet == null || packet.renderControls() == null || !Float.isFinite(c.nativeBase) ? ordinary
					: (float) Math.max(0D, Math.min(1D, c.nativeBase * c.gains(packet, now).nativeGain()));
		}
		c.baseVolume = ordinary; if (c.supportOwnership() != null) { c.apply(now); return c.failed ? 0F : c.submittedGain; }
		if (c.span != null && c.span.renderControls() != null) {
			var sample = c.span.sample(c.span.acousticTime(now));
			// Mutes when paused, when the proxy share is zero, or when no active sample exists and
			// no fade is running.
			if (c.paused || c.span.renderControls().gains(now).proxyGain() == 0D || c.releaseAt == Long.MIN_VALUE && (sample == null || !sample.active())) return 0F;
		}
		return c.seeded && !c.failed ? c.span == null || c.span.renderControls() == null ? ordinary
				: c.submittedGain : 0F;
	}

	/**
	 * Returns early when no controls exist and no other maintenance is due. A change of context
	 * epoch clears PENDING, so a task that was lost with an old context cannot block scheduling
	 * forever.
	 */
	public static void schedule() {
		if (SOURCES.isEmpty() && !StaticSignalResources.cleanupNeeded() && !PreparedBoomBank.INSTANCE.maintenanceNeeded()
				&& BoomNativeControl.allocatedCount() == 0) return;
		long epoch = OpenAlContextLifecycle.epoch();
		if (scheduledContext != epoch) { scheduledContext = epoch; PENDING.set(false); }
		if (!PENDING.compareAndSet(false, true)) return;
		var result = OpenAlContextLifecycle.schedule(epoch, "signal.maintenance", () -> {
			try { maintain(System.nanoTime()); } finally { PENDING.set(false); } });
		// When the task was not queued, the flag is released so that a later call can retry.
		if (result != OpenAlContextLifecycle.ScheduleResult.QUEUED) PENDING.set(false);
	}

	/**
	 * Full pass: each stale control is retired and each current one is applied.
	 */
	public static void maintain(long now) {
		PreparedBoomBank.INSTANCE.maintain(now);
		BoomNativeControl.maintainAll(now);
		StaticSignalResources.maintainCleanup();
		for (var control : SOURCES.values()) {
			if (!control.current()) { control.retire(); continue; }
			control.apply(now);
		}
	}

	/**
	 * Earliest wake time: 50 ms for resource cleanup, 5 ms for the boom bank, and the earliest
	 * deadline of any registered control.
	 */
	public static long nextMaintenanceNanos(long now) {
		long deadline = StaticSignalResources.cleanupNeeded() ? now + 50_000_000L : Long.MAX_VALUE;
		if (PreparedBoomBank.INSTANCE.maintenanceNeeded())
			deadline = Math.min(deadline, now + 5_000_000L);
		deadline = Math.min(deadline, BoomNativeControl.nextMaintenance(now));
		for (var control : SOURCES.values()) deadline = Math.min(deadline, control.nextDeadline(now));
		return deadline;
	}

	/**
	 * Unlike maintain(), only controls whose deadline has arrived are applied; stale ones are
	 * still retired.
	 */
	public static void maintainDue(long now) {
		// Non-due controls are not advanced opportunistically.
		PreparedBoomBank.INSTANCE.maintain(now);
		BoomNativeControl.maintainAll(now); StaticSignalResources.maintainCleanup();
		for (var control : SOURCES.values()) {
			if (!control.current()) { control.retire(); continue; }
			if (control.nextDeadline(now) <= now) control.apply(now);
		}
	}

	/**
	 * Returns now for a stale control, so that maintainDue() retires it promptly. Long.MAX_VALUE
	 * means that only a new event can make work due. During a fade the steps are 5 ms apart; a new
	 * sequence is due immediately.
	 */
	private long nextDeadline(long now) {
		var packet = span;
		if (!current()) return now;
		if (paused || packet == null || !prepared() || packet.sequence() <= resumeAfterSequence) return Long.MAX_VALUE;
		var state = sound.spra$sourcePlayback().snapshot();
		if (!state.bufferReady() || !state.playCommitted() || packet.contextEpoch() != context
				|| sound.signalResource() == null || packet.resourceEpoch() != sound.signalResource().epoch()) return Long.MAX_VALUE;
		if (releaseAt != Long.MIN_VALUE || releaseRequested && seeded) return lastAppliedNanos == Long.MIN_VALUE ?
				now : lastAppliedNanos + 5_000_000L;
		if (releaseRequested && !seeded) return Long.MAX_VALUE;
		if (appliedSequence != packet.sequence()) return now;
		if (supportOwned && parked) return supportHandoff.nextDeadline(now, lastAppliedNanos);
		double time = packet.acousticTime(now);
		double appliedTime = packet.acousticTime(lastAppliedNanos);
		// The steady cadence is 50 ms after the last apply. It is tightened below by an unfinished
		// gain envelope, by the next knot, and by handoff timing.
		long deadline = lastAppliedNanos == Long.MIN_VALUE ? now : lastAppliedNanos + 50_000_000L;
		if (supportOwned) deadline = Math.min(deadline, supportHandoff.nextDeadline(now, lastAppliedNanos));
		var gainEnvelope = packet.renderControls() == null ? null
				: packet.renderControls().envelope();
		// Envelope times are in seconds, so the nanosecond clock is scaled by 1e-9 to compare, and
		// the envelope end is scaled back by 1e9.
		if (gainEnvelope != null && !gainEnvelope.complete(lastAppliedNanos * 1e-9D))
			deadline = Math.min(deadline, Math.min(lastAppliedNanos + 5_000_000L,
					Math.round((gainEnvelope.start() + gainEnvelope.duration()) * 1e9D)));
		for (var knot : packet.knots()) if (knot.time() > appliedTime + 1e-8D) {
			// Throttle only across causal state; future switch regions keep sample edges.
			deadline = Math.min(deadline, packet.deviceNanos(knot.time()));
			break;
		}
		if (deadline <= now) return deadline;
		var sample = packet.sample(time);
		// A missing sample while seeded is due at once, so that apply() can start the span_expired
		// recovery.
		if (sample == null) return seeded ? now : Long.MAX_VALUE;
		if (!sample.active()) return Long.MAX_VALUE;
		return deadline;
	}

	/**
	 * Steps run in order: validity and buffer checks, pause, clock rebase, support eligibility,
	 * release and silence, then seek, pitch, coherence, position and gain. Each early return
	 * leaves the source in a defined gain state.
	 */
	public void apply(long now) {
		SignalPresentationSpan packet = span; var resource = sound.signalResource();
		if (failed || !current() || packet == null || resource == null || packet.contextEpoch() != context || packet.resourceEpoch() != resource.epoch()) return;
		// Nothing is written until the playback snapshot reports a ready buffer and a committed
		// play.
		var state = sound.spra$sourcePlayback().snapshot(); if (!state.bufferReady() || !state.playCommitted()) return;
		// The source must still play the buffer it was attached to.
		if (expectedBuffer != 0 && AL10.alGetSourcei(source, AL_BUFFER) != expectedBuffer) {
			failed = true; submittedGain = 0F; AL10.alSourcef(source, AL_GAIN, 0F);
			MultipathAudioRenderer.onParentVolume(source, generation, 0F);
			reason = "signal_buffer_changed";
			return;
		}
		// newPublication must be computed before appliedSequence is overwritten.
		boolean newPublication = appliedSequence != packet.sequence(); appliedSequence = packet.sequence(); lastAppliedNanos = now;
		if (paused || packet.sequence() <= resumeAfterSequence) { submittedGain = 0F; AL10.alSourcef(source, AL_GAIN, 0F); reason = "pause_or_resume_rebase"; return; }
		double time = packet.acousticTime(now);
		// A clock epoch change while seeded fades out and reseeds. The first epoch seen is only
		// recorded.
		if (appliedClockEpoch != packet.clockEpoch()) {
			boolean rebase = appliedClockEpoch != Long.MIN_VALUE && seeded;
			appliedClockEpoch = packet.clockEpoch();
			if (rebase) { beginRecovery("acoustic_clock_rebase", now); return; }
		}
		queueAge = Math.max(0D, (now - packet.captureNanos()) * 1e-9D);
		// The world clock and the newly applied publication are distinct expiry inputs.
		if (!newPublication && supportOwned && supportHandoff.expired(now)) expiredSupportSequence = packet.sequence();
		if (newPublication && queueAge > MAX_QUEUE_AGE_SECONDS / packet.clockRate())
			expiredSupportSequence = packet.sequence();
		var partner = nativeSource;
		// Native support needs a fallback, no release, an unpaused finite-free span, a live
		// partner that is currently playing, and a sequence that has not expired.
		boolean eligible = packet.renderControls() != null && packet.renderControls().nativeFallback() != null
				&& !releaseRequested && !packet.paused() && !sound.finiteSignal()
				&& nativeCurrent(partner)
				&& AL10.alGetSourcei(partner.sourceId(), AL_SOURCE_STATE) == AL_PLAYING
				&& packet.sequence() != expiredSupportSequence;
		if (eligible) {
			supportOwned = true; supportedGains = supportHandoff.update(packet, now, coherence);
			if (ownershipRevision != supportHandoff.revision()) {
				ownershipRevision = supportHandoff.revision();
				transitionEvidence("signal_ownership", supportHandoff.reason(), packet, now);
			}
			// Parking mutes the proxy and clears its seed, so that leaving the park seeks again,
			// while the partner keeps receiving its share.
			if (supportHandoff.parked(now) && !releaseRequested && releaseAt == Long.MIN_VALUE) {
				parked = true; seeded = false; attackAt = releaseAt = Long.MIN_VALUE;
				submittedGain = 0F; AL10.alSourcef(source, AL_GAIN, 0F);
				MultipathAudioRenderer.onParentVolume(source, generation, 0F); writePartner(packet, now);
				reason = "native_support_parked"; return;
			}
			parked = false;
		} else {
			// Without eligibility the handoff is reset, and a fallback-capable span gives the
			// proxy the whole share.
			if (supportOwned) { supportHandoff.reset(); supportOwned = false; }
			if (packet.renderControls() != null && packet.renderControls().nativeFallback() != null) supportedGains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
			parked = false;
		}
		var sample = packet.sample(time);
		if (releaseRequested && !seeded && releaseAt == Long.MIN_VALUE) {
			// A source that was released before it was first seeded stays silent.
			submittedGain = 0F; AL10.alSourcef(source, AL_GAIN, 0F);
			MultipathAudioRenderer.onParentVolume(source, generation, 0F);
			return;
		}
		// fadeRecovery() returns true while a fade is running. When it finishes it clears the
		// seed, and the code below either stays silent (release) or reseeds.
		if ((releaseRequested || releaseAt != Long.MIN_VALUE) && fadeRecovery(now)) return;
		if (releaseRequested) return;
		// A missing sample, an inactive sample or a paused span mutes the proxy. A missing sample
		// first tries a recovery fade when seeded.
		if (sample == null || !sample.active() || packet.paused()) {
			if (sample == null && seeded && beginRecovery("span_expired", now)) return;
			AL10.alSourcef(source, AL_GAIN, 0F); submittedGain = 0F;
			MultipathAudioRenderer.onParentVolume(source, generation, 0F);
			if (sound.finiteSignal() && AL10.alGetSourcei(source, AL_SOURCE_STATE) == AL_PLAYING) AL10.alSourcePause(source);
			reason = sample == null ? "span_expired" : packet.paused() ? "paused" : "causal_end";
			if (sample == null && seeded) { seeded = false; recoveries++; }
			return;
		}
		// When the span carries a trajectory, its physical sample supersedes the span's own phase,
		// rate and gain.
		SignalTrajectorySpan.Sample physical = physical(packet, time);
		if (packet.trajectory() != null && physical == null) {
			beginRecovery("native_span_branch_unavailable", now); return;
		}
		lastSupportedReceive = time;
		lastSupportedEmission = physical == null ? Double.NaN : physical.emission().sourceTimeSeconds();
		double desiredPhase = physical == null ? sample.phase() : physical.phase();
		// Once a finite signal reaches its duration it latches finished and stops, even if a later
		// phase falls back below the duration.
		if (sound.finiteSignal() && (finiteFinished || desiredPhase >= resource.duration())) {
			finiteFinished = true; submittedGain = 0F; AL10.alSourcef(source, AL_GAIN, 0F);
			AL10.alSourceStop(source);
			MultipathAudioRenderer.onParentVolume(source, generation, 0F);
			reason = "finite_pcm_complete";
			return;
		}
		double desiredPhysicalRate = physical == null ? sample.physicalRate() : physical.physicalRate();
		double desiredGain = physical == null ? sample.gain()
				: physical.emission().authoredAmplitude() * physical.emission().envelope();
		// Seek to the exact phase on first application and on every new signal epoch or
		// reanchoring publication.
		boolean seam = !seeded || seededEpoch != packet.signalEpoch() || packet.reanchor() && newPublication;
		// A seam reached while already seeded fades out first; the post-fade pass arrives unseeded
		// and performs the seek.
		if (seam && seeded) { beginRecovery("branch_or_signal_reanchor", now); return; }
			if (seam) {
				AL10.alSourcef(source, AL_GAIN, 0F);
				MultipathAudioRenderer.destroyParent(source, generation, "signal_phase_reanchor");
				AL10.alSourcef(source, AL_SEC_OFFSET, (float) (sound.finiteSignal()
						? Math.max(0D, desiredPhase) : wrap(desiredPhase, resource.duration())));
				// A failed seek marks the control failed instead of playing from an unknown
				// offset.
				if (AL10.alGetError() != 0) { failed = true; reason = "native_phase_seed_failed"; return; }
				seeks++; seeded = true; seededEpoch = packet.signalEpoch(); reason = "allocation_or_branch_seed";
			}
		// A finite signal that is not playing is restarted at the desired phase.
		if (sound.finiteSignal() && AL10.alGetSourcei(source, AL_SOURCE_STATE) != AL_PLAYING) {
			AL10.alSourcef(source, AL_SEC_OFFSET, (float) Math.max(0D, desiredPhase));
			AL10.alSourcePlay(source);
		}
		// The look-ahead interval is at most 50 ms of acoustic time times the clock rate, never
		// past the span end, and shortened to the next knot.
		double interval = Math.min(PHASE_CORRECTION_SECONDS * packet.clockRate(), packet.end() - time);
		for (var knot : packet.knots()) if (knot.time() > time + 1e-8D) {
			interval = Math.min(interval, knot.time() - time); break;
		}
		var endpoint = packet.sample(time + Math.max(0D, interval));
		var physicalEndpoint = physical(packet, time + Math.max(0D, interval), false);
		float forced = DopplerEngine.forcedSignalPitch(source, generation);
		boolean exactRate = packet.exactRate() && !Float.isFinite(forced);
		double rate = sample.rate() * packet.clockRate();
		// Exact rate is the phase advance over the interval. For example, a desired phase of 1.00,
		// an endpoint of 1.05, an interval of 0.05 and a clock rate of 1 give a rate of 1.0.
		if (exactRate && interval > 1e-6D && endpoint != null && endpoint.active()) {
			double endpointPhase = physicalEndpoint == null ? endpoint.phase() : physicalEndpoint.phase();
			rate = (endpointPhase - desiredPhase) / interval * packet.clockRate();
		}
		int offset = AL10.alGetSourcei(source, AL_SAMPLE_OFFSET);
		// The source's sample offset is converted to seconds at the resource's sample rate.
		phaseError = desiredPhase - (double) offset / resource.sampleRate();
		/* OpenAL loop wrap can transiently expose a duration-sized delta when desired
		phase is near zero and the source offset is near the end. Treat that as one
		shortest wrapped arc, not as a full-length seek. */
		if (!sound.finiteSignal())
			phaseError = wrappedError(phaseError, resource.duration());
		// Errors above 20 ms are not corrected by pitch; the source fades and reseeds instead.
		if (exactRate && !seam && Math.abs(phaseError) > PHASE_FAILURE_SECONDS) {
			beginRecovery("clock_or_span_recovery", now); return;
		}
		// The correction is capped at ±1% of the rate. An error of 0.005 s over 0.05 s would give
		// 0.1, which is clamped to 0.01, so a rate of 1.0 becomes 1.01.
		if (exactRate && !seam && interval > 1e-6D)
			rate += Math.max(-rate * 0.01D, Math.min(rate * 0.01D, phaseError / interval * packet.clockRate()));
		// A finite forced Doppler pitch overrides both the exact and the corrected rate.
		if (Float.isFinite(forced)) rate = forced;
		// Rates that are not finite or lie outside [0.25, 4] fail the control and mute it.
		if (!Double.isFinite(rate) || rate < 0.25D || rate > 4.0D) {
			failed = true;
			AL10.alSourcef(source, AL_GAIN, 0F);
			reason = "native_rate_boundary";
			return;
		}
		appliedPitch = (float) rate; AL10.alSourcef(source, AL_PITCH, appliedPitch);
		MultipathAudioRenderer.onParentPitch(source, generation, appliedPitch);
		// Coherence is reset each pass. It becomes ALIGNED only for a static partner whose buffer
		// frequency equals the resource rate, whose wrapped phase is within one sample, and whose
		// pitch is within 1e-6; otherwise it is INCOMPATIBLE.
		var nativeAllocation = nativeSource; coherence = NativeProxyPowerHandoff.Coherence.UNKNOWN;
		if (nativeAllocation != null && AudioSourceLifecycle.isCurrentGeneration(nativeAllocation.sourceId(), nativeAllocation.generation())) {
			if (!Float.isFinite(nativeBase)) nativeBase = AL10.alGetSourcef(nativeAllocation.sourceId(), AL_GAIN);
			int nativeBuffer = AL10.alGetSourcei(nativeAllocation.sourceId(), AL_BUFFER);
			if (AL10.alGetSourcei(nativeAllocation.sourceId(), AL_SOURCE_TYPE) == AL_STATIC && nativeBuffer != 0
					&& AL10.alGetBufferi(nativeBuffer, AL_FREQUENCY) == resource.sampleRate()) {
				double nativePhase = (double) AL10.alGetSourcei(nativeAllocation.sourceId(), AL_SAMPLE_OFFSET) / resource.sampleRate();
				double nativePitch = AL10.alGetSourcef(nativeAllocation.sourceId(), AL_PITCH);
				coherence = Math.abs(wrappedError(desiredPhase - nativePhase, resource.duration())) <= 1D / resource.sampleRate()
						&& Math.abs(nativePitch - appliedPitch) < 1e-6D ? NativeProxyPowerHandoff.Coherence.ALIGNED : NativeProxyPowerHandoff.Coherence.INCOMPATIBLE;
			}
		}
		// The first knot's gain is the reference that the ordinary volume corresponds to.
		double anchorGain = packet.knots().getFirst().gain();
		if (physical != null) {
			// The receiver is extrapolated linearly from the publication's receive time.
			Vec3 receiver = packet.receiverPosition()
					.add(packet.receiverVelocity().scale(time - packet.receiveTime()));
			currentPosition = packet.renderControls() != null && packet.renderControls().trainPlacement()
					? physical.emission().geometry().closestPoint(receiver) : physical.emission().position();
			AL10.alSource3f(source, AL_POSITION, (float) currentPosition.x, (float) currentPosition.y, (float) currentPosition.z);
		}
		// Without render controls, the ordinary volume is scaled by desired gain over anchor gain;
		// an anchor of zero or less yields silence.
		float gain = (float) (anchorGain > 0D ? baseVolume * desiredGain / anchorGain : 0D);
		if (packet.renderControls() != null) {
			var render = packet.renderControls();
			double scale = render.receiveScale();
			if (render.trainPlacement() && currentPosition != null) {
				Vec3 receiver = packet.receiverPosition()
						.add(packet.receiverVelocity().scale(time - packet.receiveTime()));
				// The live distance to the train placement is re-evaluated on every application.
				scale /= Math.max(1e-6D, 1D - currentPosition.distanceTo(receiver) / 1_024D);
			}
			gain = (float) Math.max(0D, Math.min(1D, desiredGain * scale
					* render.categoryGain() * gains(packet, now).proxyGain()));
		}
		// The fade-in after a recovery is linear: 30 ms after attackAt the gain is halved, and the
		// ramp is cleared after 60 ms.
		if (attackAt != Long.MIN_VALUE) {
			gain = (float) (gain * Math.max(0D, Math.min(1D, (now - attackAt) / (RELEASE_SECONDS * 1_000_000_000D))));
			if (now - attackAt >= RELEASE_SECONDS * 1_000_000_000D) attackAt = Long.MIN_VALUE;
		}
		// When the proxy is getting quieter, its lower gain is written before the partner's gain
		// is raised.
		if (packet.renderControls() != null && nativeAllocation != null && AudioSourceLifecycle.isCurrentGeneration(nativeAllocation.sourceId(), nativeAllocation.generation())
				&& Float.isFinite(nativeBase)) {
			float partnerGain = (float) Math.max(0D, Math.min(1D, nativeBase * gains(packet, now).nativeGain()));
			if (gain < submittedGain) AL10.alSourcef(source, AL_GAIN, gain);
			AL10.alSourcef(nativeAllocation.sourceId(), AL_GAIN, partnerGain);
			MultipathAudioRenderer.onParentVolume(nativeAllocation.sourceId(), nativeAllocation.generation(), partnerGain);
		}
		submittedGain = gain;
		AL10.alSourcef(source, AL_GAIN, gain);
		MultipathAudioRenderer.onParentVolume(source, generation, gain);
		appliedSequence = packet.sequence();
		// Recorded on every seam, and on every twentieth new sequence.
		if (SpraFlightRecorderHooks.sessionActive() && (seam || newPublication && packet.sequence() % 20L == 0L))
			SpraFlightRecorderHooks.critical("signal_phase", reason,
					"signalEpoch=" + packet.signalEpoch() + " resourceEpoch=" + packet.resourceEpoch()
					+ " motionEpoch=" + packet.motionEpoch() + " listenerEpoch=" + packet.listenerEpoch()
					+ " idealTime=" + packet.receiveTime() + " applyTime=" + time
					+ " physicalRate=" + desiredPhysicalRate + " appliedRate=" + rate
					+ " phase=" + desiredPhase + " offset=" + offset
					+ " phaseError=" + phaseError + " queueAge=" + queueAge
					+ " seeks=" + seeks + " approximation=" + sample.approximation()
					+ " source=" + source + " generation=" + generation + " recoveries=" + recoveries
					+ " recoveryTrigger=" + recoveryTrigger + " clockRate=" + packet.clockRate()
					+ " clockEpoch=" + packet.clockEpoch() + " clockMode=" + packet.clockMode()
					+ " predictedReceiver=" + packet.predictedReceiver() + " bufferReady=true playCommitted=true", 1L, packet.sequence());
	}

	public long seeks() { return seeks; }
	public long recoveries() { return recoveries; }
	public double phaseError() { return phaseError; }
	public double queueAge() { return queueAge; }
	public String reason() { return reason; }
	public String recoveryTrigger() { return recoveryTrigger; }

	/**
	 * A partner counts only while this control itself is current and the partner's generation is
	 * still live.
	 */
	private boolean nativeCurrent(ManagedProxyTakeover.SourceIdentity partner) {
		return partner != null && current() && AudioSourceLifecycle.isCurrentGeneration(partner.sourceId(), partner.generation());
	}

	/**
	 * Without a fallback the span's own split is used. With a fallback, the live handoff split is
	 * used while support is owned, and otherwise the last stored split.
	 */
	private NativeProxyPowerHandoff.Gains gains(SignalPresentationSpan packet, long now) {
		if (packet.renderControls().nativeFallback() == null) return packet.renderControls().gains(now);
		return supportOwned ? supportHandoff.gains(now) : supportedGains;
	}

	/**
	 * Writes nativeBase times the native share, clamped to [0,1], reading the partner's gain first
	 * if it is unknown.
	 */
	private void writePartner(SignalPresentationSpan packet, long now) {
		var partner = nativeSource; if (!nativeCurrent(partner)) return;
		if (!Float.isFinite(nativeBase)) nativeBase = AL10.alGetSourcef(partner.sourceId(), AL_GAIN);
		float gain = (float) Math.max(0D, Math.min(1D, nativeBase * gains(packet, now).nativeGain()));
		AL10.alSourcef(partner.sourceId(), AL_GAIN, gain);
		MultipathAudioRenderer.onParentVolume(partner.sourceId(), partner.generation(), gain);
	}

	private SignalTrajectorySpan.Sample physical(SignalPresentationSpan packet, double time) {
		return physical(packet, time, true);
	}

	/**
	 * The emission argument is advanced by rho per second of acoustic time since the receive time,
	 * alongside the extrapolated receiver.
	 */
	private SignalTrajectorySpan.Sample physical(SignalPresentationSpan packet, double time, boolean emissionNeeded) {
		var trajectory = packet.trajectory(); if (trajectory == null) return null;
		Vec3 receiver = packet.receiverPosition().add(packet.receiverVelocity().scale(time - packet.receiveTime()));
		return trajectory.support().sample(time, receiver, packet.receiverVelocity(), trajectory.soundSpeed(),
				trajectory.emission() + trajectory.rho() * (time - packet.receiveTime()), nativeSolver, nativeScan,
				emissionNeeded);
	}

	/**
	 * The first call captures the source's current gain. The gain then falls linearly, for example
	 * to half of it 30 ms in, and it is also capped by the proxy share. When the fade reaches
	 * zero, the seed is cleared and the fade-in is armed.
	 */
	private boolean fadeRecovery(long now) {
		if (releaseAt == Long.MIN_VALUE) {
			releaseAt = now; releaseGain = AL10.alGetSourcef(source, AL_GAIN); recoveries++;
			recoveryTrigger = reason;
			transitionEvidence("signal_recovery_begin", recoveryTrigger, span, now);
		}
		double gain = Math.max(0D, 1D - (now - releaseAt) / (RELEASE_SECONDS * 1_000_000_000D));
		submittedGain = (float) (releaseGain * gain);
		var packet = span;
		if (packet != null && packet.renderControls() != null)
			submittedGain = (float) Math.min(submittedGain, gains(packet, now).proxyGain());
		AL10.alSourcef(source, AL_GAIN, submittedGain);
		MultipathAudioRenderer.onParentVolume(source, generation, submittedGain);
		if (packet != null && packet.renderControls() != null) writePartner(packet, now);
		if (gain > 0D) return true;
		releaseAt = Long.MIN_VALUE; seeded = false; submittedGain = 0F; attackAt = now;
		return false;
	}

	/**
	 * The trigger is recorded only when no fade is already running, so the cause of the running
	 * fade is kept.
	 */
	private boolean beginRecovery(String trigger, long now) {
		if (releaseAt == Long.MIN_VALUE) reason = trigger; return fadeRecovery(now);
	}

	/**
	 * Emits recovery and ownership diagnostics only while a recorder session is active.
	 */
	private void transitionEvidence(String event, String trigger, SignalPresentationSpan packet, long now) {
		if (packet == null || !SpraFlightRecorderHooks.sessionActive()) return;
		var gains = packet.renderControls() == null ? NativeProxyPowerHandoff.Gains.PROXY_ONLY : gains(packet, now);
		SpraFlightRecorderHooks.critical(event, trigger, "source=" + source + " generation=" + generation
				+ " native=" + nativeSource + " signalEpoch=" + packet.signalEpoch()
				+ " resourceEpoch=" + packet.resourceEpoch() + " contextEpoch=" + context
				+ " motionEpoch=" + packet.motionEpoch() + " listenerEpoch=" + packet.listenerEpoch()
				+ " clockEpoch=" + packet.clockEpoch() + " sequence=" + packet.sequence()
				+ " queueAge=" + Math.max(0D, (now - packet.captureNanos()) * 1e-9D)
				+ " receiveTime=" + packet.receiveTime() + " applyTime=" + packet.acousticTime(now)
				+ " lastSupportedEmission=" + lastSupportedEmission
				+ " lastSupportedReceive=" + lastSupportedReceive
				+ " validThrough=" + packet.end() + " supportLimit=" + packet.supportLimit()
				+ " reanchor=" + packet.reanchor() + " nativeGain=" + gains.nativeGain()
				+ " proxyGain=" + gains.proxyGain() + " seeks=" + seeks + " recoveries=" + recoveries
				+ " recoveryTrigger=" + recoveryTrigger, 1L, packet.sequence());
	}

	/**
	 * Wraps a phase into [0, length). For example, a phase of 5.3 with a length of 2 gives 5.3 − 2
	 * × 2 = 1.3.
	 */
	private static double wrap(double phase, double length) { return phase - Math.floor(phase / length) * length; }
	/**
	 * Picks the shortest arc. For example, an error of −1.98 with a length of 2 becomes −1.98 + 2
	 * = 0.02.
	 */
	private static double wrappedError(double error, double length) { return error - Math.rint(error / length) * length; }
}
