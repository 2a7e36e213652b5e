/*
 * Drives at most one proxy sound for a single ManagedProxyTakeover, turning backend play, poll and
 * stop calls into takeover transitions. begin or beginSignal starts a silent proxy; tick or
 * tickSignal is then called repeatedly to poll the backend, confirm readiness or time out, and
 * advance the takeover. Each update passed through apply pushes its proxy gain into the sound and
 * stops the proxy when the update asks for it. Exceptions from play and poll become takeover
 * failures instead of propagating.
 */
package com.brivenia.soundphysics.propagation.presentation;

import java.util.Objects;

import javax.annotation.Nullable;

public final class ManagedProxyController {
    /**
     * Number of incomplete polls allowed in PROXY_STARTING before readiness fails; 40 unless the
     * three-argument constructor passes another positive value.
     */
    public static final int DEFAULT_READINESS_TIMEOUT_POLLS = 40;

    private final ManagedProxyBackend backend;
    private final ManagedProxyTakeover takeover;
    private final int readinessTimeoutPolls;
    @Nullable
    private ManagedPropagatedLoopSound proxySound;
    /**
     * Incomplete polls since the current proxy started; reset whenever a proxy starts or stops.
     */
    private int readinessPolls;

    public ManagedProxyController(ManagedProxyBackend backend) {
        this(backend, new ManagedProxyTakeover(), DEFAULT_READINESS_TIMEOUT_POLLS);
    }

    public ManagedProxyController(
            ManagedProxyBackend backend,
            ManagedProxyTakeover takeover,
            int readinessTimeoutPolls) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.takeover = Objects.requireNonNull(takeover, "takeover");
        if (readinessTimeoutPolls <= 0) {
            throw new IllegalArgumentException("readinessTimeoutPolls must be positive");
        }
        this.readinessTimeoutPolls = readinessTimeoutPolls;
    }

    public ManagedProxyTakeover.Update begin(
            ManagedProxyTakeover.SourceIdentity nativeSource,
            ManagedPropagatedLoopSound sound) {
        Objects.requireNonNull(sound, "sound");
        // Any earlier proxy is stopped and the takeover reset before the new native source is
        // observed, so state from a previous attempt does not carry over.
        stopProxyIfPresent();
        takeover.reset("proxy_begin");
        ManagedProxyTakeover.Update nativeUpdate = takeover.observeNative(nativeSource);
        // If observing the native source already restored native playback, no proxy is started and
        // proxySound stays null.
        if (nativeUpdate.phase() == ManagedProxyTakeover.Phase.FAILED_NATIVE_RESTORED) {
            return nativeUpdate;
        }
        this.proxySound = sound;
        readinessPolls = 0;
        // Gain is zeroed before play so the proxy starts silent until the takeover raises it.
        sound.setProxyGain(0.0F);
        ManagedProxyTakeover.Update requested = takeover.requestProxy();
        try {
            backend.play(sound);
        } catch (RuntimeException exception) {
            // A play failure goes through apply, which stops the proxy if the failure update
            // requests it.
            return apply(takeover.fail("proxy_play_failed"));
        }
        return requested;
    }

    public ManagedProxyTakeover.Update tick(double delaySeconds, boolean nativeGenerationCurrent) {
        // Local copy, because apply can null the field.
        ManagedPropagatedLoopSound sound = proxySound;
        if (sound == null) {
            // Without a proxy the takeover still advances, with the proxy reported as not current.
            return takeover.update(delaySeconds, nativeGenerationCurrent, false);
        }

        ManagedProxyBackend.Binding binding;
        try {
            binding = backend.poll(sound);
        } catch (RuntimeException exception) {
            return apply(takeover.fail("proxy_poll_failed"));
        }
        // A null binding from the backend is treated as pending.
        if (binding == null) {
            binding = ManagedProxyBackend.Binding.pending();
        }
        if ((takeover.phase() == ManagedProxyTakeover.Phase.PROXY_STARTING)) {
            // The confirmation update is applied and returned here only if it stops the proxy;
            // otherwise control falls through to the regular update below in the same tick.
            if (binding.complete()) {
                ManagedProxyTakeover.Update confirmed = takeover.confirmProxy(
                        binding.source(),
                        binding.readiness()
                );
                if (confirmed.stopProxy()) {
                    return apply(confirmed);
                }
            } else {
                // Only incomplete polls count; with the default 40, the 40th incomplete poll while
                // starting fails with proxy_readiness_timeout.
                readinessPolls++;
                if (readinessPolls >= readinessTimeoutPolls) {
                    return apply(takeover.fail("proxy_readiness_timeout"));
                }
            }
        }

        ManagedProxyTakeover.SourceIdentity expectedProxy = takeover.proxySource();
        // The proxy counts as current only when the binding is complete and bound to exactly the
        // source the takeover expects, so a replaced source keeps it from being current.
        boolean proxyGenerationCurrent = binding.complete()
                && expectedProxy != null
                && expectedProxy.equals(binding.source());
        return apply(takeover.update(delaySeconds, nativeGenerationCurrent, proxyGenerationCurrent));
    }

    /**
     * Unlike begin, this does not reset the takeover or observe the native source first, and
     * nativeSource may be null; it is passed to requestSignal.
     */
    public ManagedProxyTakeover.Update beginSignal(
            @Nullable ManagedProxyTakeover.SourceIdentity nativeSource,
            ManagedPropagatedLoopSound sound
    ) {
        stopProxyIfPresent();
        proxySound = java.util.Objects.requireNonNull(sound);
        readinessPolls = 0;
        sound.setProxyGain(0.0F);
        ManagedProxyTakeover.Update requested = takeover.requestSignal(nativeSource);
        try {
            backend.play(sound);
        } catch (RuntimeException failure) {
            return apply(takeover.fail("signal_play_failed"));
        }
        return requested;
    }

    public ManagedProxyTakeover.Update tickSignal(
            double delay,
            double receive,
            boolean nativeCurrent,
            boolean nativePermitted,
            double availableWindow,
            NativeProxyPowerHandoff.Coherence coherence
    ) {
        if (proxySound == null) {
            return takeover.updateSignal(
                    delay,
                    receive,
                    nativeCurrent,
                    false,
                    nativePermitted,
                    availableWindow,
                    coherence
            );
        }
        // A failure reported by the signal control ends the attempt with the control's own reason
        // before the backend is polled.
        if (proxySound.signalControl().failed()) {
            return apply(takeover.fail(proxySound.signalControl().reason()));
        }
        ManagedProxyBackend.Binding binding;
        try {
            binding = backend.poll(proxySound);
        } catch (RuntimeException failure) {
            return apply(takeover.fail("signal_poll_failed"));
        }
        if (binding == null) {
            binding = ManagedProxyBackend.Binding.pending();
        }
        if (takeover.phase() == ManagedProxyTakeover.Phase.PROXY_STARTING) {
            if (binding.complete()) {
                // Unlike tick, the confirmation result is not checked for stopProxy; the signal
                // update below is applied next either way.
                takeover.confirmProxy(binding.source(), binding.readiness());
            } else if (nativePermitted && ++readinessPolls >= readinessTimeoutPolls) {
                return apply(takeover.fail("signal_readiness_timeout"));
            }
        }
        // binding.complete() ensures a non-null source, so the equals call is guarded by the
        // short-circuit.
        return apply(takeover.updateSignal(
                delay,
                receive,
                nativeCurrent,
                binding.complete() && binding.source().equals(takeover.proxySource()),
                nativePermitted,
                availableWindow,
                coherence,
                proxySound.signalControl().supportOwnership()
        ));
    }

    public ManagedProxyTakeover.Update observeNative(ManagedProxyTakeover.SourceIdentity nativeSource) {
        return apply(takeover.observeNative(nativeSource));
    }

    public ManagedProxyTakeover.Update observeSignalNative(
            ManagedProxyTakeover.SourceIdentity source) {
        return apply(takeover.observeSignalNative(source));
    }

    public ManagedProxyTakeover.Update onSourceDestroyed(
            ManagedProxyTakeover.SourceIdentity source) {
        return apply(takeover.onSourceDestroyed(source));
    }

    public ManagedProxyTakeover.Update beginDrain() {
        return apply(takeover.beginDrain());
    }

    public ManagedProxyTakeover.Update completeDrain() {
        return apply(takeover.completeDrain());
    }

    public ManagedProxyTakeover.Update disable() {
        return apply(takeover.disable());
    }

    /**
     * The reset update is returned without apply; stopProxyIfPresent zeroes and stops the sound
     * directly.
     */
    public ManagedProxyTakeover.Update reset(String reason) {
        ManagedProxyTakeover.Update update = takeover.reset(reason);
        stopProxyIfPresent();
        return update;
    }

    public double nativeGain() {
        return takeover.gains().nativeGain();
    }

    public ManagedProxyTakeover takeover() {
        return takeover;
    }

    @Nullable
    public ManagedPropagatedLoopSound proxySound() {
        return proxySound;
    }

    /**
     * Gain is pushed before any stop, so a stopping update still sets the sound's gain first.
     */
    private ManagedProxyTakeover.Update apply(ManagedProxyTakeover.Update update) {
        ManagedPropagatedLoopSound sound = proxySound;
        if (sound != null) {
            sound.setProxyGain((float) update.gains().proxyGain());
        }
        if (update.stopProxy()) {
            stopProxyIfPresent();
        }
        return update;
    }

    /**
     * The field is cleared before the backend is called, so a re-entrant call finds no proxy; if
     * backend.stop throws, finish stops the sound locally instead.
     */
    private void stopProxyIfPresent() {
        ManagedPropagatedLoopSound sound = proxySound;
        proxySound = null;
        readinessPolls = 0;
        if (sound == null) {
            return;
        }
        sound.setProxyGain(0.0F);
        try {
            backend.stop(sound);
        } catch (RuntimeException ignored) {
            sound.finish();
        }
    }
}
