/*
 * Keeps, for one rendered route, a read position in emitted-signal time that trails the direct
 * cursor by a smoothed excess delay, along with a gain for that route. activate opens a timing
 * epoch and fixes when enough causal history will exist. retarget changes the desired delay within
 * that epoch. advance, which both call, moves the clock forward and derives the state, gain and
 * cursors. The clock never runs backwards. shiftPausedClock moves every stored timestamp by the
 * pause length, and reset makes advance return Update.inactive() until the next activate.
 */
package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.multipath.MultipathRouteTimingPlan;
import com.brivenia.soundphysics.propagation.AcousticRouteTimingKey;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;

import java.util.Objects;

/**
 * Fixed-latency cursor for one rendered multipath route.
 *
 * <p>The route cursor trails the direct emission cursor by the route's excess
 * delay. It stays silent until that much causal history exists, then fades in;
 * delay changes are crossfaded over {@link #CURSOR_CROSSFADE_NANOS}.
 */
public final class RouteExcessDelayCursor {
    public static final long CURSOR_CROSSFADE_NANOS = 100_000_000L;

    /** Accepted units are seconds, so this is a one nanosecond tolerance. */
    private static final double DELAY_EPSILON_SECONDS = 1.0E-9;

    private AcousticRouteTimingKey key;
    private double receiveTimeSeconds;
    private double directEmissionTimeSeconds;
    private double desiredDelaySeconds;
    /**
     * Delay at the moment the current crossfade began; the crossfade interpolates from this value
     * towards desiredDelaySeconds.
     */
    private double transitionStartDelaySeconds;
    private double actualDelaySeconds;
    /**
     * Kept so that retarget can recompute readiness from the original activation time rather than
     * from the moment of the retarget.
     */
    private long activatedNanos;
    /**
     * Time at which the route's history first covers the desired delay; the gain is zero before
     * it, and the fade-in is measured from it.
     */
    private long causalReadyNanos;
    private long transitionStartNanos;
    private long lastNanos;
    private boolean transitionActive;

    /** Snapshot of source time and render gain for this update. */
    public record Update(
        AcousticRouteTimingKey key,
        State state,
        double desiredDelaySeconds,
        double actualDelaySeconds,
        double desiredEmissionCursorSeconds,
        double actualEmissionCursorSeconds,
        double timingGain,
        double transitionProgress,
        boolean preEchoPrevented
    ) {
        private static Update inactive() {
            return new Update(
                null,
                State.INACTIVE,
                0.0,
                0.0,
                0.0,
                0.0,
                1.0,
                1.0,
                true
            );
        }

        public boolean active() {
            return state != State.INACTIVE;
        }
    }

    public enum State {
        INACTIVE,
        WAITING_CAUSAL_HISTORY,
        ATTACK,
        CURSOR_TRANSITION,
        ACTIVE
    }

    /** Starts a new timing epoch for the given route target. */
    public Update activate(
        AcousticVoiceKey voiceKey,
        MultipathRouteTimingPlan.Target target,
        double receiveTimeSeconds,
        double directEmissionTimeSeconds,
        long timingEpoch,
        long nowNanos
    ) {
        validateInput(
            voiceKey,
            target,
            receiveTimeSeconds,
            directEmissionTimeSeconds,
            nowNanos
        );
        // The timing epoch is part of the key, so every activate yields a key distinct from
        // earlier epochs even for the same route.
        key = new AcousticRouteTimingKey(
            voiceKey,
            target.routeStableId(),
            timingEpoch
        );
        this.receiveTimeSeconds = receiveTimeSeconds;
        this.directEmissionTimeSeconds = directEmissionTimeSeconds;
        desiredDelaySeconds = target.excessDelaySeconds();
        // Activation starts with no crossfade, so the actual delay equals the target delay at
        // once.
        transitionStartDelaySeconds = desiredDelaySeconds;
        actualDelaySeconds = desiredDelaySeconds;
        activatedNanos = nowNanos;
        // For example, a 0.25 s delay activated at 1_000_000_000 ns becomes ready at 1_250_000_000
        // ns.
        causalReadyNanos = saturatingAdd(
            nowNanos,
            secondsToNanos(desiredDelaySeconds)
        );
        transitionStartNanos = nowNanos;
        lastNanos = nowNanos;
        transitionActive = false;
        return advance(nowNanos);
    }

    /** Updates the target of the active route within its timing epoch. */
    public Update retarget(
        MultipathRouteTimingPlan.Target target,
        double receiveTimeSeconds,
        double directEmissionTimeSeconds,
        long nowNanos
    ) {
        if (key == null) {
            throw new IllegalStateException("Route cursor is not active");
        }
        validateInput(
            key.voiceKey(),
            target,
            receiveTimeSeconds,
            directEmissionTimeSeconds,
            nowNanos
        );
        if (!key.routeStableId().equals(target.routeStableId())) {
            throw new IllegalArgumentException(
                "A route identity change requires a new timing epoch"
            );
        }
        // Advancing first captures the delay actually in use, which may be partway through a
        // crossfade, so a new crossfade starts from that value without a jump.
        Update current = advance(nowNanos);
        // lastNanos can be later than nowNanos when the caller passes an earlier time, so the
        // crossfade is anchored to the clamped clock.
        long effectiveNow = lastNanos;
        this.receiveTimeSeconds = receiveTimeSeconds;
        this.directEmissionTimeSeconds = directEmissionTimeSeconds;
        double nextDelay = target.excessDelaySeconds();
        // Changes of 1 ns or less leave any running crossfade and the readiness time untouched.
        if (Math.abs(nextDelay - desiredDelaySeconds)
            > DELAY_EPSILON_SECONDS) {
            transitionStartDelaySeconds = current.actualDelaySeconds();
            desiredDelaySeconds = nextDelay;
            transitionStartNanos = effectiveNow;
            transitionActive = true;
            // Readiness is extended only while the route is still waiting, and never moved
            // earlier. For example, activated at 0 with a 0.2 s delay and retargeted at 0.1 s to
            // 0.3 s, readiness moves to 0.3 s; retargeted to 0.1 s instead, it stays at 0.2 s.
            if (effectiveNow < causalReadyNanos) {
                causalReadyNanos = Math.max(
                    causalReadyNanos,
                    saturatingAdd(
                        activatedNanos,
                        secondsToNanos(nextDelay)
                    )
                );
            }
        }
        return advance(nowNanos);
    }

    /** Advances the cursor clock; returns an inactive update when no route is active. */
    public Update advance(long nowNanos) {
        // A negative time returns an inactive update without touching the stored state.
        if (key == null || nowNanos < 0L) {
            return Update.inactive();
        }
        nowNanos = Math.max(nowNanos, lastNanos);
        lastNanos = nowNanos;
        double transitionProgress = 1.0;
        if (transitionActive) {
            transitionProgress = progress(
                nowNanos,
                transitionStartNanos,
                CURSOR_CROSSFADE_NANOS
            );
            // For example, a crossfade from 0.2 s to 0.4 s at progress 0.5 gives smoothstep 0.5
            // and an actual delay of 0.3 s.
            actualDelaySeconds = Math.max(
                0.0,
                lerp(
                    transitionStartDelaySeconds,
                    desiredDelaySeconds,
                    smoothstep(transitionProgress)
                )
            );
            if (transitionProgress >= 1.0) {
                transitionActive = false;
            }
        } else {
            actualDelaySeconds = Math.max(0.0, desiredDelaySeconds);
        }

        double timingGain;
        State state;
        // A zero or near-zero delay needs no history, so it never waits.
        if (desiredDelaySeconds > DELAY_EPSILON_SECONDS
            && nowNanos < causalReadyNanos) {
            timingGain = 0.0;
            state = State.WAITING_CAUSAL_HISTORY;
        } else {
            double attack = desiredDelaySeconds <= DELAY_EPSILON_SECONDS
                ? 1.0
                : progress(
                    nowNanos,
                    causalReadyNanos,
                    CURSOR_CROSSFADE_NANOS
                );
            // The square root of the smoothstep shapes the fade-in. For example, 50 ms after
            // readiness the attack is 0.5, smoothstep gives 0.5 and the gain is about 0.707.
            timingGain = Math.sqrt(smoothstep(attack));
            // ATTACK takes priority over CURSOR_TRANSITION, which takes priority over ACTIVE.
            state = attack < 1.0
                ? State.ATTACK
                : transitionActive ? State.CURSOR_TRANSITION : State.ACTIVE;
        }

        // Both cursors count back from the direct emission time. The desired cursor is where the
        // route should read; the actual cursor is where it reads during the crossfade.
        double desiredCursor = directEmissionTimeSeconds - desiredDelaySeconds;
        double actualCursor = directEmissionTimeSeconds - actualDelaySeconds;
        return new Update(
            key,
            state,
            desiredDelaySeconds,
            actualDelaySeconds,
            desiredCursor,
            actualCursor,
            clamp(timingGain),
            transitionProgress,
            actualDelaySeconds >= -DELAY_EPSILON_SECONDS
        );
    }

    public void reset() {
        key = null;
        receiveTimeSeconds = 0.0;
        directEmissionTimeSeconds = 0.0;
        desiredDelaySeconds = 0.0;
        transitionStartDelaySeconds = 0.0;
        actualDelaySeconds = 0.0;
        activatedNanos = 0L;
        causalReadyNanos = 0L;
        transitionStartNanos = 0L;
        lastNanos = 0L;
        transitionActive = false;
    }

    /**
     * Moving every stored timestamp by the pause length keeps paused time from counting towards
     * readiness, fade-in or crossfade.
     */
    public void shiftPausedClock(long pausedNanos) {
        if (key == null || pausedNanos <= 0L) {
            return;
        }
        activatedNanos = saturatingAdd(activatedNanos, pausedNanos);
        causalReadyNanos = saturatingAdd(causalReadyNanos, pausedNanos);
        transitionStartNanos = saturatingAdd(transitionStartNanos, pausedNanos);
        lastNanos = saturatingAdd(lastNanos, pausedNanos);
    }

    private static void validateInput(
        AcousticVoiceKey voiceKey,
        MultipathRouteTimingPlan.Target target,
        double receiveTimeSeconds,
        double directEmissionTimeSeconds,
        long nowNanos
    ) {
        Objects.requireNonNull(voiceKey, "voiceKey");
        Objects.requireNonNull(target, "target");
        // Direct emission time may exceed receive time only within a tolerance of 1e-7 s.
        if (!Double.isFinite(receiveTimeSeconds)
            || !Double.isFinite(directEmissionTimeSeconds)
            || directEmissionTimeSeconds > receiveTimeSeconds + 1.0E-7
            || nowNanos < 0L) {
            throw new IllegalArgumentException("Invalid route cursor input");
        }
    }

    /**
     * Negative delays map to 0 and values at or above Long.MAX_VALUE saturate there.
     */
    private static long secondsToNanos(double seconds) {
        double nanos = seconds * 1_000_000_000.0;
        return nanos >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, Math.round(nanos));
    }

    /**
     * Caps the sum at Long.MAX_VALUE instead of letting it wrap negative.
     */
    private static long saturatingAdd(long first, long second) {
        if (second > Long.MAX_VALUE - first) {
            return Long.MAX_VALUE;
        }
        return first + second;
    }

    /**
     * Returns 1 at or after start plus duration, 0 at or before start, and the linear fraction in
     * between. For example, 25 ms into a 100 ms span gives 0.25.
     */
    private static double progress(long now, long start, long duration) {
        if (duration <= 0L || (now >= start && now - start >= duration)) {
            return 1.0;
        }
        if (now <= start) {
            return 0.0;
        }
        return clamp((double) (now - start) / (double) duration);
    }

    /**
     * Computes 3x² − 2x³ on the clamped input, which is flat at both ends; 0.25 maps to 0.15625.
     */
    private static double smoothstep(double value) {
        double bounded = clamp(value);
        return bounded * bounded * (3.0 - 2.0 * bounded);
    }

    private static double lerp(double first, double second, double fraction) {
        return first + (second - first) * fraction;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
