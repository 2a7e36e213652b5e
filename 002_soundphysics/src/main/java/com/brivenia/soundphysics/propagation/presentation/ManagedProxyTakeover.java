/*
 * Tracks one native sound source and an optional proxy source through a takeover state machine,
 * and answers every mutating call with an immutable Update snapshot of phase, gains, reason and
 * both identities. There are two paths. One is requestProxy, then confirmProxy, then repeated
 * update calls, then beginDrain and completeDrain; here gains come from the delay-based
 * smoothstep. The other starts with requestSignal, and updateSignal then drives a stateful
 * Transition that may run with no native identity at all. Any rejected step calls fail, which
 * clears the proxy, restores native-only gains and sets stopProxy in the returned update so the
 * caller can tear the proxy down.
 */
package com.brivenia.soundphysics.propagation.presentation;

import javax.annotation.Nullable;

/** Lifecycle, readiness, and transfer state for a native-to-proxy takeover. */
public final class ManagedProxyTakeover {
    /**
     * Only FAILED_NATIVE_RESTORED, DISABLED and STOPPED are set as results of failure or shutdown;
     * no method here moves out of them except reset, requestSignal or requestProxy.
     */
    public enum Phase { NATIVE_ONLY, PROXY_STARTING, CROSSFADING, PROXY_AUTHORITY, DRAINING, FAILED_NATIVE_RESTORED, DISABLED, STOPPED }

    /**
     * Record equality compares both fields, so the same sourceId with a different generation is a
     * different identity to observeNative, owns and onSourceDestroyed.
     */
    public record SourceIdentity(int sourceId, long generation) {
        public boolean valid() { return sourceId > 0 && generation > 0L; }
    }

    public record Readiness(boolean channelPresent, boolean generationCurrent, boolean resourceMatches,
                            boolean loopingMatches, boolean positionSeeded, boolean pitchSeeded,
                            boolean gainSeeded, boolean bufferReady, boolean playCommitted) {
        /**
         * confirmProxy rejects the proxy unless all nine flags are true; one false flag sends the
         * takeover to FAILED_NATIVE_RESTORED.
         */
        public boolean complete() {
            return channelPresent && generationCurrent && resourceMatches && loopingMatches
                    && positionSeeded && pitchSeeded && gainSeeded && bufferReady && playCommitted;
        }
    }

    /**
     * startCrossfade is true only in the update returned by a successful confirmProxy; stopProxy
     * is true from reset, fail, disable, the private stop, and observeNative when it replaces a
     * native identity while a proxy exists.
     */
    public record Update(Phase phase, NativeProxyPowerHandoff.Gains gains, boolean startCrossfade,
                         boolean stopProxy, String reason, @Nullable SourceIdentity nativeSource,
                         @Nullable SourceIdentity proxySource) {}

    /**
     * Used only on the signal path and by handoffEnvelope; reset is the only place its timing is
     * cleared.
     */
    private final NativeProxyPowerHandoff.Transition transition =
            new NativeProxyPowerHandoff.Transition();
    private SourceIdentity nativeSource;
    private SourceIdentity proxySource;
    private Phase phase = Phase.NATIVE_ONLY;
    private NativeProxyPowerHandoff.Gains gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
    private String lastReason = "initial";
    /**
     * Set by requestSignal and cleared only by reset; it changes how source destruction, late
     * native arrivals, proxy retention and the handoff envelope are handled.
     */
    private boolean signalLifetime;

    /**
     * Starts takeover before a concrete native identity has been observed. This lets a signal
     * seed and be ready before Minecraft creates its channel.
     */
    public Update requestSignal(@Nullable SourceIdentity nativeSource) {
        // reset clears this flag along with the identities and the transition, so the signal
        // fields must be assigned after it; its stopProxy snapshot is not what this method
        // returns.
        reset("signal_begin");
        signalLifetime = true;
        this.nativeSource = nativeSource;
        phase = Phase.PROXY_STARTING;
        // With no native identity yet, both gains are zero so nothing is audible until the
        // transfer starts; with one, native keeps full gain.
        gains = nativeSource == null
                ? new NativeProxyPowerHandoff.Gains(0.0, 0.0, 0.0)
                : NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
        lastReason = "signal_proxy_requested";
        return snapshot(false, false);
    }

    /**
     * Advances a signal lifetime independently of whether its native identity has materialized. A native
     * handle that is no longer current is dropped rather than allowed to preempt the proxy.
     */
    public Update updateSignal(double delaySeconds, double currentReceiveTime,
                               boolean nativeGenerationCurrent, boolean proxyGenerationCurrent,
                               boolean nativeComposable, double availableWindowSeconds,
                               NativeProxyPowerHandoff.Coherence coherence) {
        return updateSignal(delaySeconds, currentReceiveTime, nativeGenerationCurrent,
                proxyGenerationCurrent, nativeComposable, availableWindowSeconds, coherence, null);
    }

    public Update updateSignal(double delaySeconds, double currentReceiveTime,
                               boolean nativeGenerationCurrent, boolean proxyGenerationCurrent,
                               boolean nativeComposable, double availableWindowSeconds,
                               NativeProxyPowerHandoff.Coherence coherence,
                               @Nullable NativeProxyPowerHandoff.Gains supportOwnership) {
        // A signal stays here until confirmProxy moves it to CROSSFADING, so confirmProxy must
        // come between requestSignal and the first effective updateSignal.
        if (phase == Phase.PROXY_STARTING) return snapshot(false, false);
        if (phase != Phase.CROSSFADING && phase != Phase.PROXY_AUTHORITY && phase != Phase.DRAINING) {
            return snapshot(false, false);
        }
        // This check comes before the DRAINING test, so a signal proxy lost during a drain fails
        // instead of stopping as it does in update.
        if (!proxyGenerationCurrent) return fail("signal_proxy_generation_lost");
        // Draining keeps its phase and proxy-only gains until the drain completes.
        if (phase == Phase.DRAINING) return snapshot(false, false);
        // Caller-supplied ownership gains replace the transition's output; the phase is
        // PROXY_AUTHORITY only when proxyGain is exactly 1.0, and handoffEnvelope later returns
        // null because of this reason string.
        if (nativeGenerationCurrent && nativeComposable && supportOwnership != null) {
            gains = supportOwnership;
            phase = gains.proxyGain() == 1.0 ? Phase.PROXY_AUTHORITY : Phase.CROSSFADING;
            lastReason = "support_owned_signal";
            return snapshot(false, false);
        }
        if (!nativeGenerationCurrent) {
            // A native handle that is no longer current is treated as unavailable.
            nativeSource = null;
            // When the native is stale but composable, the proxy takes full gain at once with no
            // fade; otherwise control falls through to the transition with native marked
            // unavailable.
            if (nativeComposable) {
                gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
                phase = Phase.PROXY_AUTHORITY;
                lastReason = "arrived_signal_without_native";
                return snapshot(false, false);
            }
        }
        // For example, a delay of 0.1 s with native current and composable makes the transition
        // target the proxy; for the window it is given, it returns partial gains, then full proxy
        // gains.
        gains = transition.update(currentReceiveTime, delaySeconds, nativeGenerationCurrent,
                nativeComposable, availableWindowSeconds, coherence);
        // A transition settled on the native side still reports CROSSFADING, because authority
        // requires both settlement and a proxy preference.
        phase = transition.settled() && transition.prefersProxy()
                ? Phase.PROXY_AUTHORITY : Phase.CROSSFADING;
        lastReason = transition.settled() ? "signal_ownership_settled" : "timed_signal_transfer";
        return snapshot(false, false);
    }

    /** Adopts a native identity; a different generation replaces the current one and stops any proxy. */
    public Update observeNative(SourceIdentity nativeSource) {
        if (nativeSource == null || !nativeSource.valid()) return fail("invalid_native_source");
        // A different id or generation drops the proxy and returns to NATIVE_ONLY; stopProxy is
        // set only if a proxy had been confirmed.
        if (this.nativeSource != null && !this.nativeSource.equals(nativeSource)) {
            boolean stopProxy = proxySource != null;
            proxySource = null;
            phase = Phase.NATIVE_ONLY;
            gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
            lastReason = "native_generation_replaced";
            this.nativeSource = nativeSource;
            return snapshot(false, stopProxy);
        }
        this.nativeSource = nativeSource;
        return snapshot(false, false);
    }

    public Update requestProxy() {
        // Only a valid native identity can be taken over; the signal path is the one that starts
        // without one.
        if (nativeSource == null || !nativeSource.valid()) return fail("missing_native_source");
        // Any earlier proxy identity is discarded, and gains stay native-only until confirmProxy
        // and update change them.
        proxySource = null;
        phase = Phase.PROXY_STARTING;
        gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
        lastReason = "proxy_requested";
        return snapshot(false, false);
    }

    public Update confirmProxy(SourceIdentity proxySource, Readiness readiness) {
        // Also fails when called out of order, such as a second confirm after CROSSFADING has
        // begun.
        if (phase != Phase.PROXY_STARTING || proxySource == null || !proxySource.valid()
                || readiness == null || !readiness.complete()) {
            return fail("proxy_readiness_rejected");
        }
        this.proxySource = proxySource;
        phase = Phase.CROSSFADING;
        gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
        lastReason = "proxy_ready";
        // Gains are still native-only here; the first update after this computes the delay-based
        // mix.
        return snapshot(true, false);
    }

    public Update update(double delaySeconds, boolean nativeGenerationCurrent,
                         boolean proxyGenerationCurrent) {
        if (phase == Phase.PROXY_STARTING) {
            // Without a current native there is nothing to take over yet, so the takeover fails
            // instead of waiting.
            if (!nativeGenerationCurrent) return fail("native_lost_before_proxy_ready");
            return snapshot(false, false);
        }
        if (phase == Phase.CROSSFADING || phase == Phase.PROXY_AUTHORITY) {
            if (!proxyGenerationCurrent) return fail("proxy_generation_lost");
            // Once native ends, the proxy jumps to full gain with no fade and the native identity
            // is forgotten.
            if (!nativeGenerationCurrent) {
                phase = Phase.PROXY_AUTHORITY;
                gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
                lastReason = "native_ended_proxy_continues";
                nativeSource = null;
                return snapshot(false, false);
            }
            // Recomputed on every call, so a falling delay can move PROXY_AUTHORITY back to
            // CROSSFADING; for example, a delay of 0.0525 s gives proxyPower 0.5, about 0.707 for
            // each gain, and the phase CROSSFADING.
            gains = NativeProxyPowerHandoff.gains(delaySeconds, true);
            phase = gains.proxyPower() >= 1.0 ? Phase.PROXY_AUTHORITY : Phase.CROSSFADING;
            lastReason = phase == Phase.PROXY_AUTHORITY ? "proxy_authority" : "crossfading";
            return snapshot(false, false);
        }
        if (phase == Phase.DRAINING) {
            // During a drain, a lost proxy ends the takeover as STOPPED instead of
            // FAILED_NATIVE_RESTORED.
            if (!proxyGenerationCurrent) return stop("drain_proxy_lost");
            gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
            return snapshot(false, false);
        }
        // NATIVE_ONLY and the terminal phases are inert here.
        return snapshot(false, false);
    }

    /** Starts proxy teardown when a proxy is crossfading or authoritative. */
    public Update beginDrain() {
        // With nothing to drain, the takeover stops outright and its update still sets stopProxy.
        if (proxySource == null || (phase != Phase.PROXY_AUTHORITY && phase != Phase.CROSSFADING)) {
            return stop("nothing_to_drain");
        }
        phase = Phase.DRAINING;
        gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
        lastReason = "draining";
        return snapshot(false, false);
    }

    public Update completeDrain() {
        // Stops whatever the current phase, so it can also end a takeover that never drained.
        return stop("drain_complete");
    }

    /** Retires into an inactive terminal state without entering the failure phase. */
    public Update disable() {
        // The native identity and signal flag are kept; only reset clears them.
        proxySource = null;
        phase = Phase.DISABLED;
        gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
        lastReason = "disabled";
        return snapshot(false, true);
    }

    public Update onSourceDestroyed(SourceIdentity source) {
        if (source == null) return snapshot(false, false);
        // Losing the proxy always fails the takeover, whatever its phase.
        if (source.equals(proxySource)) {
            proxySource = null;
            return fail("proxy_source_destroyed");
        }
        // Destruction of a source this takeover does not track changes nothing.
        if (!source.equals(nativeSource)) return snapshot(false, false);
        nativeSource = null;
        // Phase and gains are left as they are, so the signal keeps running on its proxy.
        if (signalLifetime) {
            // A discrete sound stopping says nothing about whether its continuous support should end.
            lastReason = "signal_outlives_native";
            return snapshot(false, false);
        }
        if (proxySource != null && (phase == Phase.CROSSFADING || phase == Phase.PROXY_AUTHORITY
                || phase == Phase.DRAINING)) {
            // The abstract source's lifetime belongs only to the proxy after native termination.
            if (phase != Phase.DRAINING) phase = Phase.PROXY_AUTHORITY;
            gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
            lastReason = "native_ended_proxy_continues";
            return snapshot(false, false);
        }
        // Reached when no proxy is confirmed, or when the proxy is still in PROXY_STARTING or
        // another inactive phase.
        return stop("native_source_destroyed");
    }

    /** True for the native or proxy identity tracked by this takeover. */
    public boolean owns(SourceIdentity source) {
        return source != null && (source.equals(nativeSource) || source.equals(proxySource));
    }

    public boolean retainsProxyWithoutNative() {
        // True when the native identity is gone and either a signal is in an active phase or a
        // confirmed proxy is in PROXY_AUTHORITY or DRAINING; onSourceDestroyed moves a crossfading
        // proxy to authority, so it also qualifies after that call.
        return nativeSource == null && (signalLifetime
                && (phase == Phase.PROXY_STARTING || phase == Phase.CROSSFADING
                || phase == Phase.PROXY_AUTHORITY || phase == Phase.DRAINING)
                || proxySource != null && (phase == Phase.PROXY_AUTHORITY || phase == Phase.DRAINING));
    }

    public Update observeSignalNative(SourceIdentity source) {
        // Outside a signal lifetime this is plain observeNative, including its replacement and
        // validation rules.
        if (!signalLifetime) return observeNative(source);
        // An impulse's continuous exciter is not authoritative merely because an optional native
        // channel has arrived; preserving "native never preempts" prevents lifecycle divergence.
        nativeSource = source;
        return snapshot(false, false);
    }

    public Update reset(String reason) {
        signalLifetime = false;
        transition.reset();
        nativeSource = null;
        proxySource = null;
        phase = Phase.NATIVE_ONLY;
        gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
        // A null or blank reason is reported as "reset"; fail uses "failed" in the same way.
        lastReason = reason == null || reason.isBlank() ? "reset" : reason;
        return snapshot(false, true);
    }

    public Update fail(String reason) {
        proxySource = null;
        phase = Phase.FAILED_NATIVE_RESTORED;
        gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
        lastReason = reason == null || reason.isBlank() ? "failed" : reason;
        return snapshot(false, true);
    }

    public Phase phase() { return phase; }
    public NativeProxyPowerHandoff.Gains gains() { return gains; }
    /** Transfer envelope of a signal lifetime while a native identity is present during transfer. */
    public NativeProxyPowerHandoff.Envelope handoffEnvelope() {
        // Support-owned gains bypass the transition, so its envelope would not describe them.
        if (lastReason.equals("support_owned_signal")) return null;
        // The envelope is exposed only while a signal has a native present in CROSSFADING or
        // PROXY_AUTHORITY; otherwise null is returned.
        return signalLifetime && nativeSource != null
                && (phase == Phase.CROSSFADING || phase == Phase.PROXY_AUTHORITY)
                ? transition.envelope() : null;
    }
    @Nullable public SourceIdentity nativeSource() { return nativeSource; }
    @Nullable public SourceIdentity proxySource() { return proxySource; }

    /**
     * Unlike fail, the reason is stored unchecked; every caller here passes a fixed literal.
     */
    private Update stop(String reason) {
        proxySource = null;
        phase = Phase.STOPPED;
        gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
        lastReason = reason;
        return snapshot(false, true);
    }

    /**
     * Gains and SourceIdentity are records, so a returned Update keeps the values of this moment
     * even after later calls change the fields.
     */
    private Update snapshot(boolean startCrossfade, boolean stopProxy) {
        return new Update(phase, gains, startCrossfade, stopProxy, lastReason, nativeSource, proxySource);
    }
}
