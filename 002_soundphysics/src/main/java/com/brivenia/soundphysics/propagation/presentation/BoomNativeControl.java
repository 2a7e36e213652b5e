/*
 * Tracks one OpenAL source that plays a sonic boom core, from buffer binding through a
 * deadline-timed start to its natural end, cancellation or rejection. A static map keyed by source
 * id links sources to their controls: bind registers a control, abandon and sourceDestroyed remove
 * it, and maintainAll and nextMaintenance walk the map. The expected order is bind, then attached,
 * then start, either directly or through maintain polling. The pause methods shift the deadline by
 * the time spent paused. start chooses between a device-clock scheduled play, a host-time polling
 * fallback, or an immediate play. Anything more than MAX_AGE_NANOS past the front is rejected, and
 * a process-wide game pause flag blocks starts and polling for every control.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;

import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTDeviceClock;
import org.lwjgl.system.JNI;

/**
 * Bookkeeping for one native OpenAL source playing a sonic boom core.
 */
public final class BoomNativeControl {
    /**
     * terminal() treats FINISHED, CANCELED, REJECTED and FAILED as final. PROGRESS_OBSERVED is set
     * once the sample offset passes the front frame.
     */
    public enum State { REQUESTED, BUFFER_READY, START_SUBMITTED, WAITING_DEADLINE,
        PROGRESS_OBSERVED, FINISHED, CANCELED, REJECTED, FAILED }

    /** Pairs a host nanoTime reading with the OpenAL device clock. */
    public record ClockAnchor(long contextEpoch, long hostNanos, long deviceNanos,
                              long uncertaintyNanos, long outputLatencyNanos) {
        /**
         * Shifts a host deadline by the anchor's host-to-device offset, clamped at zero. For
         * example, device 5e9, host 7e9 and deadline 7.2e9 give 5.2e9.
         */
        public long deviceAt(long hostDeadline) {
            return Math.max(0L, this.deviceNanos + hostDeadline - this.hostNanos);
        }

        /**
         * Returns null when the context epoch is stale, the device clock extension or its function
         * is missing, or the query raises an ALC error.
         */
        public static ClockAnchor capture(long context) {
            OpenAlContextLifecycle.Snapshot current = OpenAlContextLifecycle.snapshot();
            if (!current.valid() || current.epoch() != context
                    || !ALC10.alcIsExtensionPresent(current.device(), "ALC_SOFT_device_clock")
                    || ALC10.alcGetProcAddress(current.device(), "alcGetInteger64vSOFT") == 0L) {
                return null;
            }
            // The query is bracketed by two nanoTime reads. The midpoint is taken as the host time
            // and the window width as the uncertainty; for example, before 1000 and after 1400
            // give host 1200 and uncertainty 400. values receives the device clock followed by the
            // output latency.
            long before = System.nanoTime();
            long[] values = new long[2];
            SOFTDeviceClock.alcGetInteger64vSOFT(current.device(),
                    SOFTDeviceClock.ALC_DEVICE_CLOCK_LATENCY_SOFT, values);
            long after = System.nanoTime();
            if (ALC10.alcGetError(current.device()) != ALC10.ALC_NO_ERROR) {
                return null;
            }
            return new ClockAnchor(context, before + (after - before) / 2L, values[0],
                    after - before, values[1]);
        }
    }

    /**
     * A start is accepted up to 100 ms after its adjusted front.
     */
    public static final long MAX_AGE_NANOS = 100_000_000L;
    /**
     * Holds at most one control per source id; bind replaces and abandons any earlier control.
     */
    private static final ConcurrentHashMap<Integer, BoomNativeControl> SOURCES = new ConcurrentHashMap<>();
    private static volatile boolean gamePaused;
    /**
     * Set only when the game enters a pause, so that bind can back-date a new control's pause
     * start.
     */
    private static volatile long gamePauseNanos;

    private final ManagedSonicBoomSound sound;
    private volatile State state = State.REQUESTED;
    private volatile String reason = "requested";
    private volatile int source;
    private volatile long generation;
    private volatile long context;
    private long pauseStarted;
    /**
     * Accumulated pause time; it pushes both the lateness checks and the start time later.
     */
    private long pausedNanos;
    private long submittedHost;
    private long submittedDevice;
    private long frontDeadline;
    private long nextPoll;
    private boolean paused;
    private boolean submitted;
    private boolean progress;
    private boolean detached;
    private int starts;
    private volatile boolean dispatched;
    private volatile boolean channelEnded;
    private ClockAnchor anchor;
    /**
     * -1 means no withdrawn scheduled start is pending; pauseNative sets it and resumeNative
     * consumes it.
     */
    private long remainingStartNanos = -1L;

    public BoomNativeControl(ManagedSonicBoomSound sound) {
        this.sound = sound;
        // The starting front deadline comes from the request; resumeNative may rewrite it.
        this.frontDeadline = sound.request().frontHostNanos();
    }

    public State state() { return state; }
    public void dispatched() { dispatched = true; }

    public boolean holdsChannelReservation() {
        // The reservation holds only after dispatch, until the channel is destroyed, and while the
        // request's context epoch is still current.
        return dispatched && !channelEnded
                && OpenAlContextLifecycle.isCurrent(sound.request().contextEpoch());
    }

    public boolean terminal() {
        return state == State.FINISHED || state == State.CANCELED
               || state == State.REJECTED || state == State.FAILED;
    }

    public synchronized boolean expiredUnstarted(long now) {
        // Only an unsubmitted, unpaused control can expire. The slack converts the front frame
        // offset at 48 kHz; for example, 4800 frames give 100 ms.
        return !submitted && !paused && !gamePaused
               && tooLate(now, frontDeadline, pausedNanos,
                          Math.round(sound.lease().pcm().frontFrame() * 1_000_000_000.0 / 48_000.0));
    }

    public static boolean owns(int source, long generation) {
        BoomNativeControl control = SOURCES.get(source);
        // True only for the registered control with the matching generation that is still current
        // and not terminal.
        return control != null && control.generation == generation
               && control.current() && !control.terminal();
    }

    public synchronized void bind(int source, long generation) {
        // A second bind on an already bound control, a stale generation or a stale context each
        // cancel the control instead of binding it.
        if (terminal() || this.source != 0
            || !AudioSourceLifecycle.isCurrentGeneration(source, generation)
            || !OpenAlContextLifecycle.isCurrent(sound.request().contextEpoch())) {
            cancel("stale_binding");
            return;
        }
        this.source = source;
        this.generation = generation;
        this.context = OpenAlContextLifecycle.epoch();
        // abandon removes the old control only if the map still points at it, so the new mapping
        // stays in place.
        BoomNativeControl old = SOURCES.put(source, this);
        if (old != null && old != this) {
            old.abandon("source_reused");
        }
        // A control bound during a game pause starts paused from the game pause time, so that
        // resuming credits the whole pause.
        if (gamePaused) {
            paused = true;
            pauseStarted = gamePauseNanos;
        }
    }

    private boolean current() {
        // Uses the context epoch captured at bind, not the request epoch.
        return source != 0 && OpenAlContextLifecycle.isCurrent(context)
               && AudioSourceLifecycle.isCurrentGeneration(source, generation);
    }

    public synchronized void attached(boolean bufferAttached) {
        if (terminal() || !current()) {
            return;
        }
        // Confirm the source actually holds the leased native buffer.
        bufferAttached &= sound.lease().nativeBufferId() > 0
                          && AL10.alGetSourcei(source, AL10.AL_BUFFER) == sound.lease().nativeBufferId();
        state = bufferAttached ? State.BUFFER_READY : State.FAILED;
        reason = bufferAttached ? "buffer_ready" : "buffer_attachment_failed";
    }

    public synchronized void start(long now, Runnable ordinaryStart) {
        // Quiet no-op when the control is terminal or already submitted. ordinaryStart runs only
        // when the deadline has already passed.
        if (terminal() || submitted) {
            return;
        }
        if (!current() || sound.lease().buffer() == null) {
            abandon("stale_start");
            return;
        }
        if (state != State.BUFFER_READY) {
            reject("buffer_not_ready");
            return;
        }
        if (paused || gamePaused) {
            reason = "paused_before_start";
            return;
        }
        // Playback is issued earlier by the front frame offset so that the front lands on the
        // deadline; for example, 2400 frames give 50 ms.
        long slack = Math.round(sound.lease().pcm().frontFrame() * 1_000_000_000.0 / 48_000.0);
        if (tooLate(now, frontDeadline, pausedNanos, slack)) {
            reject("late_unstarted");
            return;
        }
        if (!sound.canPlaySound()) {
            reject("disabled_or_muted");
            return;
        }
        // Neutral pitch and velocity, and no doppler shift on the received rate.
        AL10.alSourcef(source, AL10.AL_PITCH, 1.0F);
        AL10.alSource3f(source, AL10.AL_VELOCITY, 0.0F, 0.0F, 0.0F);
        AL10.alSourcef(source, AL10.AL_DOPPLER_FACTOR, 0.0F);
        int nativeError = AL10.alGetError();
        // Rejects only when an AL error was raised and the queried doppler factor is non-zero.
        if (nativeError != AL10.AL_NO_ERROR
                && AL10.alGetFloat(AL10.AL_DOPPLER_FACTOR) != 0.0F) {
            reject("native_received_rate_unavailable");
            return;
        }
        // Host time at which to issue play. For example, a deadline of 10 s, no pause and a 50 ms
        // slack give 9.95 s.
        long remaining = frontDeadline + pausedNanos - slack;
        // The clock pair is only needed to schedule a future start or for the flight recorder.
        boolean capturePair = remaining > now || SpraFlightRecorderHooks.sessionActive();
        anchor = capturePair ? ClockAnchor.capture(context) : null;
        // Lateness is checked again after the clock capture, using a dispatch time that is never
        // earlier than now.
        long dispatchHost = Math.max(now, System.nanoTime());
        if (tooLate(dispatchHost, frontDeadline, pausedNanos, slack)) {
            reject("late_final_start");
            return;
        }
        // Schedules only when the play time is still ahead and both an anchor and the function
        // address exist.
        long playAtTime = remaining > now && anchor != null ? scheduledFunction() : 0L;
        if (remaining > dispatchHost && anchor != null && playAtTime != 0L) {
            submittedDevice = anchor.deviceAt(remaining);
            // Calls the extension function through its address, passing the source and the
            // device-clock start time.
            JNI.invokeJV(source, submittedDevice, playAtTime);
            state = State.WAITING_DEADLINE;
            reason = "paired_device_deadline";
        } else if (remaining > dispatchHost) {
            nextPoll = remaining;
            reason = "host_deadline_fallback";
            return;
        } else {
            ordinaryStart.run();
            state = State.START_SUBMITTED;
            reason = "retrospective_full_attack";
        }
        starts++;
        submitted = true;
        submittedHost = dispatchHost;
        // The first progress poll is 5 ms after dispatch.
        nextPoll = dispatchHost + 5_000_000L;
        boolean playing = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
        sound.spra$sourcePlayback().playCommitted(source, generation, playing);
        // Any AL error, or a source that is not AL_PLAYING, rejects the start after playback has
        // been reported.
        if (AL10.alGetError() != AL10.AL_NO_ERROR || !playing) {
            reject("native_start_failed");
            return;
        }
        record();
    }

    public static boolean tooLate(long now, long intendedFront, long pausedNanos, long advanceNanos) {
        // Late when the elapsed time past the front, minus pause time, plus the advance exceeds
        // 100 ms. For example, 60 ms past the front with a 50 ms advance gives 110, which is late.
        return now - intendedFront - pausedNanos + advanceNanos > MAX_AGE_NANOS;
    }

    public synchronized void maintain(long now) {
        // Checks run in this order: a lost context or generation abandons the control; a terminal
        // control only retries its detach; pauses freeze it; disabled booms reject it; an
        // unsubmitted control retries start; otherwise progress is polled every 5 ms.
        if (!current()) {
            abandon("context_or_generation_lost");
            return;
        }
        if (terminal()) {
            // Because detach sets detached only when no AL error occurs, a failed detach is
            // retried every 250 ms; a finished control is never detached here.
            if (!detached && state != State.FINISHED && now >= nextPoll) {
                detach();
                nextPoll = now + 250_000_000L;
            }
            return;
        }
        if (paused || gamePaused) {
            return;
        }
        if (!BoomRuntime.enabled() || BoomRuntime.volume() == 0.0F) {
            reject("live_boom_withdrawal");
            return;
        }
        if (!submitted) {
            if (now >= nextPoll) {
                start(now, () -> AL10.alSourcePlay(source));
            }
            return;
        }
        if (now < nextPoll) {
            return;
        }
        nextPoll = now + 5_000_000L;
        int native_state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
        int offset = AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET);
        // An offset beyond the front frame means the front has been played.
        if (offset > sound.lease().pcm().frontFrame()) {
            progress = true;
            state = State.PROGRESS_OBSERVED;
        }
        // A stopped source ends as FINISHED; the terminal branch above then leaves it alone.
        if (native_state == AL10.AL_STOPPED) {
            state = State.FINISHED;
            reason = "natural_end";
            record();
        }
    }

    public synchronized void pause(boolean value, long now) {
        if (terminal() || paused == value) {
            return;
        }
        // Resuming adds the elapsed pause to pausedNanos and brings nextPoll forward to now;
        // repeated values and terminal states are ignored.
        if (value) {
            paused = true;
            pauseStarted = now;
        } else {
            pausedNanos += Math.max(0L, now - pauseStarted);
            paused = false;
            nextPoll = now;
            if (submitted && !progress) {
                reason = "waiting_deadline_resumed";
            }
        }
    }

    /** Withdraws a scheduled start whose device deadline has not yet passed, keeping the remaining time. */
    public synchronized void pauseNative(long now) {
        // Only a scheduled start still in WAITING_DEADLINE is touched; pause(true) runs in every
        // case.
        if (current() && !terminal() && submitted && state == State.WAITING_DEADLINE && anchor != null) {
            long device = SOFTDeviceClock.alcGetInteger64vSOFT(OpenAlContextLifecycle.snapshot().device(),
                                                              SOFTDeviceClock.ALC_DEVICE_CLOCK_SOFT);
            // If the device clock has not reached the scheduled time, stop and rewind clear the
            // pending start. The remaining time is kept, and the state returns to BUFFER_READY so
            // that start can submit again.
            if (device < submittedDevice) {
                remainingStartNanos = submittedDevice - device;
                AL10.alSourceStop(source);
                AL10.alSourceRewind(source);
                submitted = false;
                state = State.BUFFER_READY;
                reason = "unstarted_deadline_paused";
            } else if (AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET)
                       > sound.lease().pcm().frontFrame()) {
                progress = true;
                state = State.PROGRESS_OBSERVED;
            }
        }
        pause(true, now);
    }

    /** Resumes playback, rescheduling a withdrawn start from its remaining time. */
    public synchronized void resumeNative(long now, Runnable ordinaryStart) {
        // Pause bookkeeping runs first so that pausedNanos already includes this pause.
        pause(false, now);
        if (!current() || terminal() || gamePaused) {
            return;
        }
        if (remainingStartNanos >= 0L) {
            long slack = Math.round(sound.lease().pcm().frontFrame() * 1_000_000_000.0 / 48_000.0);
            // Makes start's remaining equal to about nanoTime plus remainingStartNanos; for
            // example, 30 ms left gives a play time 30 ms from now.
            frontDeadline = System.nanoTime() + remainingStartNanos + slack - pausedNanos;
            remainingStartNanos = -1L;
            start(System.nanoTime(), () -> AL10.alSourcePlay(source));
        } else if (submitted) {
            // An already running or submitted start is simply resumed through the caller's play
            // action.
            ordinaryStart.run();
        } else {
            start(now, () -> AL10.alSourcePlay(source));
        }
    }

    /** Finishes an unpause; a submitted source only has its pause bookkeeping cleared. */
    public synchronized void unpauseCompleted(long now) {
        if (!submitted) {
            resumeNative(now, () -> AL10.alSourcePlay(source));
        } else {
            pause(false, now);
        }
    }

    public synchronized void cancel(String cause) {
        // Terminal states are not overwritten. A bound, current source has its detach scheduled on
        // the context; otherwise the lease is closed directly. The map entry is not removed here.
        if (!terminal()) {
            state = State.CANCELED;
            reason = cause;
        }
        if (source != 0 && current()) {
            OpenAlContextLifecycle.schedule(context, "boom.cancel", this::detach);
        } else {
            sound.lease().close();
        }
    }

    private void reject(String cause) {
        // Detaches synchronously before recording, so the record shows the rejected state.
        state = State.REJECTED;
        reason = cause;
        detach();
        record();
    }

    /**
     * Makes no native calls; it only releases the map entry, if it still points here, and the
     * lease.
     */
    private void abandon(String cause) {
        state = State.CANCELED;
        reason = cause;
        SOURCES.remove(source, this);
        sound.lease().close();
    }

    private synchronized void detach() {
        // Skipped when the control is stale or already detached; detached becomes true only
        // without an AL error, and only then is the lease closed.
        if (!current() || detached) {
            return;
        }
        AL10.alSourceStop(source);
        AL10.alSourcei(source, AL10.AL_BUFFER, AL10.AL_NONE);
        detached = AL10.alGetError() == AL10.AL_NO_ERROR;
        if (detached) {
            sound.lease().close();
        }
    }

    public synchronized void sourceDestroyed() {
        // Ending the channel drops the reservation; an existing terminal state is kept.
        channelEnded = true;
        SOURCES.remove(source, this);
        sound.lease().close();
        if (!terminal()) {
            state = State.FINISHED;
            reason = "channel_destroyed";
        }
    }

    private void record() {
        // The three flight recorder entries are written only while a session is active.
        if (!SpraFlightRecorderHooks.sessionActive()) {
            return;
        }
        String identity = "event=" + sound.arrival().key();
        SpraFlightRecorderHooks.critical("sonic_boom_core", reason,
                identity + " ideal=" + sound.arrival().receiveTimeSeconds()
                        + " hostFront=" + frontDeadline + " submittedHost=" + submittedHost
                        + " deviceStart=" + submittedDevice + " state=" + state
                        + " progressObserved=" + progress + " starts=" + starts
                        + " physical_output=unobserved", 1L, -1L);
        SpraFlightRecorderHooks.critical("sonic_boom_core_clock", reason,
                identity + " clockEpoch=" + sound.request().clock().epoch()
                        + " clockRate=" + sound.request().clock().rate()
                        + " sourceQuality=" + sound.request().sourceQuality()
                        + " receiver=" + sound.request().receiverPosition()
                        + " receiverVelocity=" + sound.request().receiverVelocity()
                        + " anchor=" + anchor, 1L, -1L);
        SpraFlightRecorderHooks.critical("sonic_boom_core_layout", reason,
                identity + " recipeVersion=1 sampleRate=48000 frames="
                        + sound.lease().pcm().frames() + " frontFrame=" + sound.lease().pcm().frontFrame()
                        + " rearFrame=" + sound.lease().pcm().rearFrame()
                        + " category=" + sound.getSource()
                        + " intrinsicGain=" + sound.authoredGain() + " range=linear2048"
                        + " resource=" + sound.lease().resourceEpoch()
                        + " sizeTier=" + sound.request().signature().tier()
                        + " clipFrames=" + sound.lease().pcm().frames()
                        + " referenceFallback=" + sound.lease().referenceFallback()
                        + " audition=" + sound.request().audition(), 1L, -1L);
    }

    public String diagnostics() {
        // queueAgeMs is submission time past the deadline less pause time, floored at 0; for
        // example, 12 ms late with no pause gives 12.0.
        return state + " reason=" + reason + " starts=" + starts
                + " progressObserved=" + progress
                + " queueAgeMs=" + Math.max(0L, submittedHost - frontDeadline - pausedNanos) / 1_000_000.0;
    }

    public static void gamePause(boolean value, long now) {
        // Repeated values are ignored, so gamePauseNanos keeps the first transition into the
        // pause.
        if (gamePaused == value) {
            return;
        }
        gamePaused = value;
        if (value) {
            gamePauseNanos = now;
        }
    }

    public static boolean gamePaused() { return gamePaused; }

    public static void maintainAll(long now) {
        for (BoomNativeControl control : SOURCES.values()) {
            control.maintain(now);
        }
    }

    public static long nextMaintenance(long now) {
        // Returns the earliest nextPoll, clamped to now, among controls that still need work. A
        // game pause, or no such controls, gives Long.MAX_VALUE.
        long next = Long.MAX_VALUE;
        for (BoomNativeControl control : SOURCES.values()) {
            if (!control.paused && !gamePaused
                && (!control.terminal() || (!control.detached && control.state != State.FINISHED))) {
                next = Math.min(next, Math.max(now, control.nextPoll));
            }
        }
        return next;
    }

    public static int allocatedCount() { return SOURCES.size(); }

    static long scheduledFunction() {
        // 0 when the extension is absent; otherwise the function address, which start treats as
        // unavailable when it is 0.
        if (!AL10.alIsExtensionPresent("AL_SOFT_source_start_delay")) {
            return 0L;
        }
        return AL10.alGetProcAddress("alSourcePlayAtTimeSOFT");
    }
}
