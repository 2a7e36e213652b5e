/*
 * Computes how loud the native sound and its proxy should be while authority moves between them as
 * the propagation delay changes. The static gains method maps delay to an equal-power mix with a
 * smoothstep between the two authority thresholds. Transition keeps state across calls: it selects
 * a side with hysteresis, times a crossfade fraction toward it, and converts that fraction with a
 * gain law chosen by coherence. Each Envelope records one crossfade so gains can be re-evaluated
 * at render time with the same laws. Gains rejects values outside [0, 1] and any pair whose
 * combined power exceeds 1.
 */
package com.brivenia.soundphysics.propagation.presentation;

/** Constant-power native/proxy gains for propagation-delay transitions. */
public final class NativeProxyPowerHandoff {
    private NativeProxyPowerHandoff() {}

    /** Delays at or below which native holds authority, and at or above which the proxy does. */
    public static final double NATIVE_AUTHORITY_SECONDS = 0.035;
    public static final double PROXY_AUTHORITY_SECONDS = 0.07;

    /**
     * Selects the crossfade law: UNKNOWN and INCOMPATIBLE fade one side out before the other fades
     * in, DECORRELATED keeps equal power, and ALIGNED crossfades amplitude linearly.
     */
    public enum Coherence {
        ALIGNED,
        DECORRELATED,
        UNKNOWN,
        INCOMPATIBLE
    }

    public record Gains(double nativeGain, double proxyGain, double proxyPower) {
        public static final Gains NATIVE_ONLY = new Gains(1.0, 0.0, 0.0);
        public static final Gains PROXY_ONLY = new Gains(0.0, 1.0, 1.0);

        public Gains {
            if (!finiteUnit(nativeGain) || !finiteUnit(proxyGain) || !finiteUnit(proxyPower)) {
                throw new IllegalArgumentException("Handoff gains and power must be finite unit values");
            }
            // The small tolerance admits rounding error, since squared square roots such as
            // sqrt(0.5) can sum slightly above 1.
            if (nativeGain * nativeGain + proxyGain * proxyGain > 1.000000000001) {
                throw new IllegalArgumentException("Native/proxy handoff must not create power");
            }
        }

        public double combinedPower() {
            return nativeGain * nativeGain + proxyGain * proxyGain;
        }

        private static Gains fromProxyPower(double proxyPower) {
            // Out-of-range power is clamped, not rejected; for example 0.25 gives a native gain of
            // about 0.866 and a proxy gain of 0.5.
            double clamped = Math.max(0.0, Math.min(1.0, proxyPower));
            return new Gains(Math.sqrt(1.0 - clamped), Math.sqrt(clamped), clamped);
        }

        private static boolean finiteUnit(double value) {
            return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
        }
    }

    /** One source-local authority crossfade whose timing survives native availability changes. */
    public static final class Transition {
        public static final double DURATION_SECONDS = 0.060;

        private boolean preferProxy;
        /**
         * NaN marks a transition with no crossfade yet, which forces update to start one.
         */
        private double start = Double.NaN;
        private double from;
        /**
         * Current proxy fraction in [0, 1] at the latest update time; the gain laws convert it to
         * amplitudes.
         */
        private double fraction;
        private double target;
        private Coherence transferCoherence = Coherence.UNKNOWN;
        private double duration;
        private Envelope envelope;

        /**
         * Advances toward the current delay-selected authority without retiming a transfer that is
         * already converging to that target in time.
         */
        public Gains update(double simulationSeconds, double delaySeconds,
                            boolean nativeAvailable, boolean nativeComposable,
                            double convergenceWindowSeconds, Coherence coherence) {
            return update(simulationSeconds, delaySeconds, nativeAvailable, nativeComposable,
                    convergenceWindowSeconds, coherence, true);
        }

        /** When the proxy is not admitted, native keeps authority while it is available. */
        public Gains update(double simulationSeconds, double delaySeconds,
                            boolean nativeAvailable, boolean nativeComposable,
                            double convergenceWindowSeconds, Coherence coherence,
                            boolean proxyCompositionAdmitted) {
            // The position comes from the previous envelope at the current time, so a retimed
            // crossfade starts from where the audible fade actually is.
            if (envelope != null) fraction = envelope.fraction(simulationSeconds);
            boolean nextPreference = preferProxy;
            // A delay between 0.035 s and 0.07 s keeps the previous preference; for example, 0.05
            // s leaves a proxy preference in place, and it switches only at 0.035 s or below.
            if (!nativeAvailable || !nativeComposable || delaySeconds >= PROXY_AUTHORITY_SECONDS) {
                nextPreference = true;
            } else if (delaySeconds <= NATIVE_AUTHORITY_SECONDS) {
                nextPreference = false;
            }
            // Retain the selected source while it settles within a bounded hysteresis band.
            preferProxy = nextPreference;
            // A non-admitted proxy targets native only while native is usable; without usable
            // native, the proxy is the target whatever its admission.
            double desiredTarget =
                    preferProxy && (proxyCompositionAdmitted || !nativeAvailable || !nativeComposable)
                            ? 1.0 : 0.0;
            // The crossfade never lasts longer than 60 ms, and a zero or negative window makes the
            // change immediate.
            double clampedWindow = Math.max(0.0, Math.min(DURATION_SECONDS, convergenceWindowSeconds));
            // Retimes on the first call, on a change of target, or when a crossfade that has not
            // arrived would end after now plus the window; for example, a 60 ms fade started at
            // 1.00 s, checked at 1.02 s with a 20 ms window, restarts to end at 1.04 s instead of
            // 1.06 s.
            if (!Double.isFinite(start) || desiredTarget != target
                    || desiredTarget != fraction
                    && start + duration > simulationSeconds + clampedWindow + 1.0e-9) {
                start = simulationSeconds;
                from = fraction;
                target = desiredTarget;
                duration = clampedWindow;
                // Coherence is captured only when retiming, so later values are ignored until the
                // next retime.
                transferCoherence = coherence;
            }
            // Rebuilt on every call so that the envelope always matches the timing in effect.
            envelope = new Envelope(start, from, target, duration,
                    nativeAvailable && nativeComposable, transferCoherence);
            double progress = duration <= 0.0 ? 1.0
                    : Math.max(0.0, Math.min(1.0, (simulationSeconds - start) / duration));
            fraction = from + (target - from) * progress;
            // With native unusable, the fraction is the proxy amplitude directly, so the proxy
            // fades in from silence.
            if (!nativeAvailable || !nativeComposable) {
                return new Gains(0.0, fraction, fraction * fraction);
            }
            if (transferCoherence == Coherence.UNKNOWN
                    || transferCoherence == Coherence.INCOMPATIBLE) {
                // Both gains are zero at fraction 0.5; for example, 0.25 gives native 0.5 and
                // proxy 0, and 0.75 gives native 0 and proxy 0.5.
                double nativeGain = Math.max(0.0, 1.0 - 2.0 * fraction);
                double proxyGain = Math.max(0.0, 2.0 * fraction - 1.0);
                return new Gains(nativeGain, proxyGain, proxyGain * proxyGain);
            }
            // Decorrelated sources use equal power so the combined power stays at 1.
            if (transferCoherence == Coherence.DECORRELATED) return Gains.fromProxyPower(fraction);
            // Aligned sources use linear amplitude; at 0.5 each gain is 0.5.
            return new Gains(1.0 - fraction, fraction, fraction * fraction);
        }

        public boolean settled() {
            // Exact equality, so a transfer counts as settled only once progress has clamped to 1
            // or the fraction already matched the target.
            return fraction == target;
        }

        public boolean prefersProxy() {
            return preferProxy;
        }

        /** Whether the current transfer targets the proxy. */
        public boolean targetsProxy() {
            return target == 1.0;
        }

        public Envelope envelope() {
            return envelope;
        }

        /**
         * Duration and coherence are left alone because the NaN start forces the next update to
         * overwrite them.
         */
        public void reset() {
            preferProxy = false;
            start = Double.NaN;
            fraction = 0.0;
            target = 0.0;
            from = 0.0;
            envelope = null;
        }
    }

    /** Immutable crossfade timeline. */
    public record Envelope(double start, double from, double target, double duration,
                           boolean nativePermitted, Coherence coherence) {
        public boolean complete(double renderTime) {
            return renderTime >= start + duration;
        }

        /**
         * Same interpolation as Transition.update, evaluated at any render time; times past the
         * end hold at target.
         */
        public double fraction(double renderTime) {
            double progress = duration <= 0.0 ? 1.0
                    : Math.max(0.0, Math.min(1.0, (renderTime - start) / duration));
            return from + (target - from) * progress;
        }

        /**
         * Applies the same gain laws as Transition.update, so a renderer gets the same gains
         * between updates.
         */
        public Gains gains(double renderTime) {
            double fraction = fraction(renderTime);
            if (!nativePermitted) return new Gains(0.0, fraction, fraction * fraction);
            if (coherence == Coherence.UNKNOWN || coherence == Coherence.INCOMPATIBLE) {
                double nativeGain = Math.max(0.0, 1.0 - 2.0 * fraction);
                double proxyGain = Math.max(0.0, 2.0 * fraction - 1.0);
                return new Gains(nativeGain, proxyGain, proxyGain * proxyGain);
            }
            if (coherence == Coherence.DECORRELATED) return Gains.fromProxyPower(fraction);
            return new Gains(1.0 - fraction, fraction, fraction * fraction);
        }
    }

    /**
     * Smoothstep proxy power between the native and proxy authority delays; native only while the
     * proxy is not ready or the delay is not finite.
     */
    public static Gains gains(double delaySeconds, boolean proxyReady) {
        // A non-finite delay, including NaN or infinity, and an unready proxy both leave native at
        // full gain.
        if (!proxyReady || !Double.isFinite(delaySeconds)) return Gains.NATIVE_ONLY;
        double smooth;
        if (delaySeconds <= NATIVE_AUTHORITY_SECONDS) {
            smooth = 0.0;
        } else if (delaySeconds >= PROXY_AUTHORITY_SECONDS) {
            smooth = 1.0;
        } else {
            // For example, a delay of 0.0525 s gives unit 0.5 and smooth 0.5, so both gains are
            // about 0.707; a delay of 0.04375 s gives unit 0.25 and smooth 0.15625.
            double unit = (delaySeconds - NATIVE_AUTHORITY_SECONDS)
                    / (PROXY_AUTHORITY_SECONDS - NATIVE_AUTHORITY_SECONDS);
            smooth = unit * unit * (3.0 - 2.0 * unit);
        }
        return Gains.fromProxyPower(smooth);
    }
}
