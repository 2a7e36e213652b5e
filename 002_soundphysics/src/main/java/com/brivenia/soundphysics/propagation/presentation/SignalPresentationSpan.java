/*
 * Builds and queries short receive-time spans that describe how an emitted signal should sound at
 * a moving receiver, as knots of phase, rate and gain. A capture resolves the signal through the
 * delayed-presentation cursor at the receive time. It keeps a two-knot span when the 70 ms
 * midpoint fits the interpolation, and otherwise samples up to eight knots 10 ms apart, then adds
 * step knots where control boundaries arrive. Copy methods attach a receive clock, render
 * controls, a handoff envelope or a native fallback to an existing span. At play time,
 * acousticTime and deviceNanos map device time to and from the span's acoustic time, and sample
 * reads the knots.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.EmittedSignalLedger;
import com.brivenia.soundphysics.propagation.SignalTrajectorySpan;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.EmittedSignalPresentation;
import com.brivenia.soundphysics.propagation.runtime.SignalRatePolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable snapshot: the epoch fields record the ledger, resource, motion, listener and context
 * state the knots were captured under, and receiveTime/captureNanos anchor acoustic time to device
 * time scaled by clockRate.
 */
public record SignalPresentationSpan(long sequence, long signalEpoch, long resourceEpoch, long motionEpoch, long listenerEpoch, long contextEpoch,
                                     double receiveTime, long captureNanos, boolean paused, boolean predictedReceiver, boolean exactRate, boolean reanchor,
                                     List<Knot> knots, double clockRate, long clockEpoch, String clockMode,
                                     Vec3 receiverPosition, Vec3 receiverVelocity, Trajectory trajectory, RenderControls renderControls) {
    /**
     * Cap enforced by the constructor; at 10 ms spacing eight knots cover 70 ms, the same window
     * the two-knot path tests.
     */
    public static final int MAX_KNOTS = 8;

    /**
     * Reason the span's support stops: the full window, the edge of observed emission history, the
     * causal end of the signal, an unresolvable result, or a reanchor or motion-epoch change.
     */
    public enum SupportLimit {WINDOW, OBSERVATION_HORIZON, CAUSAL_END, UNSUPPORTED, BRANCH_BREAK}

    /**
     * Ledger trajectory backing the span, with the speed of sound, the emission time at the first
     * knot, the first presentation's rho, and the emission time reached by the last sampled knot.
     */
    public record Trajectory(SignalTrajectorySpan support, double soundSpeed, double emission, double rho,
                             SupportLimit limit, boolean continuousObservation, double lastEmission) {
    }

    public record NativeFallback(double delay) {
    }

    /**
     * Gains applied at render time; a null envelope means fixed gains, and nativeFallback survives
     * the copies made by withRenderControls and withHandoff.
     */
    public record RenderControls(double categoryGain, double receiveScale, double nativeGain, double proxyGain,
                                 boolean trainPlacement, NativeProxyPowerHandoff.Envelope envelope,
                                 NativeFallback nativeFallback) {
        public NativeProxyPowerHandoff.Gains gains(long now) {
            // Without an envelope the third gain is proxyGain squared, e.g. 0.5 gives 0.25; with
            // one, device nanoseconds are converted to seconds for the envelope.
            return envelope == null ? new NativeProxyPowerHandoff.Gains(nativeGain, proxyGain,
                    proxyGain * proxyGain) : envelope.gains(now * 1.0e-9);
        }
    }

    /**
     * Convenience form with a unit clock rate, epoch 0, mode "normal", zero receiver vectors and
     * no trajectory or render controls.
     */
    public SignalPresentationSpan(long sequence, long signalEpoch, long resourceEpoch, long motionEpoch,
                                  long listenerEpoch, long contextEpoch, double receiveTime, long captureNanos,
                                  boolean paused, boolean predictedReceiver, boolean exactRate, boolean reanchor,
                                  List<Knot> knots) {
        this(sequence, signalEpoch, resourceEpoch, motionEpoch, listenerEpoch, contextEpoch, receiveTime,
                captureNanos, paused, predictedReceiver, exactRate, reanchor, knots, 1.0, 0L, "normal",
                Vec3.ZERO, Vec3.ZERO, null, null);
    }

    public SignalPresentationSpan {
        // The copy is validated below, so later edits to the caller's list cannot break the
        // ordering checks.
        knots = List.copyOf(knots);
        // The rate must lie in (0, 4]; zero is excluded because deviceNanos divides by it.
        if (!Double.isFinite(clockRate) || clockRate <= 0.0 || clockRate > 4.0)
            throw new IllegalArgumentException("acoustic clock rate");
        if (knots.isEmpty() || knots.size() > MAX_KNOTS) throw new IllegalArgumentException("signal span knots");
        double previous = Double.NEGATIVE_INFINITY;
        for (Knot knot : knots) {
            // Times must strictly increase so sample and phaseBetween never see a zero-length
            // segment; physicalRate and the left-side fields are not checked here.
            if (!Double.isFinite(knot.time()) || knot.time() <= previous || !Double.isFinite(knot.phase())
                    || !Double.isFinite(knot.rate()) || knot.rate() <= 0.0
                    || !Double.isFinite(knot.gain()) || knot.gain() < 0.0)
                throw new IllegalArgumentException("invalid signal knot");
            previous = knot.time();
        }
    }

    /**
     * The left fields hold the values approached from the previous knot; at a step knot they
     * differ from the right-side values, and sample and phaseBetween use them as the end of the
     * preceding segment.
     */
    public record Knot(double time, double phase, double rate, double gain, boolean active, double physicalRate,
                       String approximation, double leftRate, double leftPhysicalRate, double leftGain) {
        public Knot(double time, double phase, double rate, double gain, boolean active) {
            // Five-argument form treats the rate as physical and labels the approximation "exact".
            this(time, phase, rate, gain, active, rate, "exact");
        }

        public Knot(double time, double phase, double rate, double gain, boolean active,
                    double physicalRate, String approximation) {
            // Without a step, the left-side values equal the knot's own rate, physical rate and
            // gain.
            this(time, phase, rate, gain, active, physicalRate, approximation, rate, physicalRate, gain);
        }
    }

    public double acousticTime(long now) {
        // Elapsed device seconds scaled by clockRate and floored at zero, so a device time before
        // capture maps to receiveTime; a paused span stays frozen at receiveTime.
        return paused ? receiveTime : receiveTime + Math.max(0.0, (now - captureNanos) * 1.0e-9) * clockRate;
    }

    public long deviceNanos(double time) {
        // Inverse of acousticTime: with clockRate 2, an acoustic time 0.5 s after receiveTime
        // lands 250,000,000 ns after captureNanos.
        return captureNanos + (long) ((time - receiveTime) / clockRate * 1_000_000_000.0);
    }

    public SignalPresentationSpan withClock(AcousticReceiveClock.Snapshot clock, Vec3 position, Vec3 velocity) {
        // Only the clock and receiver kinematics change; the knots stay in acoustic time, so only
        // their mapping to device time moves.
        return copy(clock.rate(), clock.epoch(), clock.mode(), position, velocity, trajectory, renderControls);
    }

    private SignalPresentationSpan copy(double rate, long epoch, String mode, Vec3 position, Vec3 velocity,
                                        Trajectory trajectory, RenderControls render) {
        return new SignalPresentationSpan(sequence, signalEpoch, resourceEpoch, motionEpoch, listenerEpoch,
                contextEpoch, receiveTime, captureNanos, paused, predictedReceiver, exactRate, reanchor, knots,
                rate, epoch, mode, position, velocity, trajectory, render);
    }

    public SignalPresentationSpan withRenderControls(double category, double receiveScale, double nativeGain,
                                                     double proxyGain, boolean train) {
        // A fresh controls record drops any handoff envelope but carries over an existing native
        // fallback.
        return copy(clockRate, clockEpoch, clockMode, receiverPosition, receiverVelocity, trajectory,
                new RenderControls(category, receiveScale, nativeGain, proxyGain, train, null,
                        renderControls == null ? null : renderControls.nativeFallback()));
    }

    public SignalPresentationSpan withHandoff(NativeProxyPowerHandoff.Envelope envelope) {
        // Without render controls there is nothing to attach an envelope to, so the span is
        // returned unchanged.
        if (renderControls == null) return this;
        var r = renderControls;
        return copy(clockRate, clockEpoch, clockMode, receiverPosition, receiverVelocity, trajectory,
                new RenderControls(r.categoryGain(), r.receiveScale(), r.nativeGain(), r.proxyGain(),
                        r.trainPlacement(), envelope, r.nativeFallback()));
    }

    public SignalPresentationSpan withNativeFallback(double delay) {
        // The fallback is only attached to a running span whose first knot is audible and whose
        // support is continuously observed and ends at the window or observation horizon; any
        // other case, or a negative or non-finite delay, returns this unchanged.
        if (renderControls == null || paused || trajectory == null || !trajectory.continuousObservation()
                || !knots.getFirst().active()
                || supportLimit() != SupportLimit.WINDOW && supportLimit() != SupportLimit.OBSERVATION_HORIZON
                || !Double.isFinite(delay) || delay < 0.0) return this;
        var r = renderControls;
        return copy(clockRate, clockEpoch, clockMode, receiverPosition, receiverVelocity, trajectory,
                new RenderControls(r.categoryGain(), r.receiveScale(), r.nativeGain(), r.proxyGain(),
                        r.trainPlacement(), r.envelope(), new NativeFallback(delay)));
    }

    public SupportLimit supportLimit() {
        // Without a trajectory, an audible last knot means support ran out (UNSUPPORTED), while a
        // silent one marks the causal end.
        return trajectory != null ? trajectory.limit()
                : knots.getLast().active() ? SupportLimit.UNSUPPORTED : SupportLimit.CAUSAL_END;
    }

    private SignalPresentationSpan withTrajectory(EmittedSignalLedger ledger, EmittedSignalPresentation first,
                                                  double last, Vec3 receiver, Vec3 velocity, double c,
                                                  SupportLimit limit) {
        // The ledger may have no trajectory for this emission range; the span is then discarded
        // and capture returns null.
        SignalTrajectorySpan support = ledger.trajectory(first.root().emissionTime(), last);
        return support == null ? null : copy(clockRate, clockEpoch, clockMode, receiver, velocity,
                new Trajectory(support, c, first.root().emissionTime(), first.rho(), limit,
                        ledger.continuousObservationFrom(first.root().segmentIndex(), receiveTime), last),
                renderControls);
    }

    public static double categoryGain(SoundSource source) {
        Minecraft client = Minecraft.getInstance();
        // Falls back to unit gain when no client or options are available.
        return client == null || client.options == null ? 1.0 : client.options.getSoundSourceVolume(source);
    }

    public double end() {
        return knots.getLast().time();
    }

    public double handoffWindowSeconds() {
        double end = end();
        // Audible time ends at the first silent knot, or at the last knot if all are active.
        for (Knot knot : knots) if (!knot.active()) {
            end = knot.time();
            break;
        }
        // Audible acoustic time is converted to device seconds and clamped to [0, 0.060]: an
        // inactive knot 30 ms after receive at clockRate 2 gives 0.015.
        return Math.max(0.0, Math.min(0.060, (end - receiveTime) / clockRate));
    }

    public Knot sample(double time) {
        // Times more than 1e-8 outside the knot range yield null; a span with a single knot skips
        // the loop and returns it.
        if (time < knots.getFirst().time() - 1.0e-8 || time > end() + 1.0e-8) return null;
        for (int i = 0; i + 1 < knots.size(); i++) {
            Knot left = knots.get(i), right = knots.get(i + 1);
            if (time > right.time()) continue;
            // Landing within 1e-10 of a knot returns that knot itself, including its step values.
            if (time >= right.time() - 1.0e-10) return right;
            // After a silent knot the output stays silent, holding the left phase and rate.
            if (!left.active()) return new Knot(time, left.phase(), left.rate(), 0.0, false);
            // u is clamped at 0 so a time just before the first knot reads the first knot's
            // values.
            double h = right.time() - left.time(), u = Math.max(0.0, (time - left.time()) / h);
            double q = phaseBetween(left, right, u);
            // Rate and physical rate move linearly toward the right knot's left-side values: left
            // rate 1.00, right leftRate 1.02, halfway gives 1.01; gain is held when the right knot
            // is silent.
            return new Knot(time, q, left.rate() + (right.leftRate() - left.rate()) * u,
                    right.active() ? left.gain() + (right.leftGain() - left.gain()) * u : left.gain(),
                    true,
                    left.physicalRate() + (right.leftPhysicalRate() - left.physicalRate()) * u,
                    left.approximation());
        }
        // Reached only when the time lies just past the end within tolerance.
        return knots.getLast();
    }

    public static SignalPresentationSpan capture(CoherentDelayedPresentationCursor cursor, AcousticVoiceKey voice,
                                                 EmittedSignalLedger ledger, StaticSignalResources.Resource resource,
                                                 Vec3 receiver, Vec3 velocity, double receive, long nano,
                                                 long sequence, long listenerEpoch, long context,
                                                 double speedOfSound, SignalRatePolicy policy) {
        // Defaults predictedReceiver to true.
        return capture(cursor, voice, ledger, resource, receiver, velocity, receive, nano, sequence, listenerEpoch,
                context, speedOfSound, policy, true);
    }

    public static SignalPresentationSpan capture(CoherentDelayedPresentationCursor cursor, AcousticVoiceKey voice,
                                                 EmittedSignalLedger ledger, StaticSignalResources.Resource resource,
                                                 Vec3 receiver, Vec3 velocity, double receive, long nano,
                                                 long sequence, long listenerEpoch, long context,
                                                 double speedOfSound, SignalRatePolicy policy,
                                                 boolean predictedReceiver) {
        EmittedSignalPresentation first = cursor.resolveSignal(voice, ledger, receiver, velocity, receive,
                speedOfSound, policy);
        // All later resolves run on the cursor returned by probeSignalFrom for the first
        // presentation.
        return captureProbed(cursor.probeSignalFrom(ledger, first, speedOfSound), first, voice, ledger, resource,
                receiver, velocity, receive, nano, sequence, listenerEpoch, context, speedOfSound, policy,
                predictedReceiver);
    }

    private static SignalPresentationSpan captureProbed(CoherentDelayedPresentationCursor cursor,
                                                        EmittedSignalPresentation first, AcousticVoiceKey voice,
                                                        EmittedSignalLedger ledger,
                                                        StaticSignalResources.Resource resource,
                                                        Vec3 receiver, Vec3 velocity, double receive, long nano,
                                                        long sequence, long listenerEpoch, long context,
                                                        double speedOfSound, SignalRatePolicy policy,
                                                        boolean predictedReceiver) {
        // A signal not yet heard is only usable when the silence is causal, meaning it can still
        // arrive.
        if (!first.arrived()) {
            if (!first.causalSilence()) return null;
            // Looks 70 ms ahead along the receiver's straight-line motion; no arrival within that
            // window yields no span.
            EmittedSignalPresentation future = cursor.resolveSignal(voice, ledger, receiver.add(velocity.scale(0.070)),
                    velocity, receive + 0.070, speedOfSound, policy);
            if (!future.arrived()) return null;
            // Bisect for the moment the signal first reaches the receiver.
            double lo = receive, hi = receive + 0.070;
            // 24 halvings of 70 ms narrow the arrival to about 4 ns; hi always stays on an arrived
            // time.
            for (int i = 0; i < 24; i++) {
                double mid = (lo + hi) / 2.0;
                EmittedSignalPresentation sample = cursor.resolveSignal(voice, ledger,
                        receiver.add(velocity.scale(mid - receive)), velocity, mid, speedOfSound, policy);
                if (sample.arrived()) hi = mid;
                else lo = mid;
            }
            double arrival = hi;
            Vec3 arrivalPosition = receiver.add(velocity.scale(arrival - receive));
            EmittedSignalPresentation arrivalSample = cursor.resolveSignal(voice, ledger, arrivalPosition, velocity,
                    arrival, speedOfSound, policy);
            // Captures the audible part starting at the arrival as if received there.
            SignalPresentationSpan tail = captureProbed(cursor, arrivalSample, voice, ledger, resource,
                    arrivalPosition, velocity, arrival, nano, sequence, listenerEpoch, context, speedOfSound,
                    policy, predictedReceiver);
            if (tail == null || tail.trajectory() == null) return null;
            var knots = new ArrayList<Knot>();
            // A silent lead knot at the request time keeps the arrival's phase and rate, so sample
            // returns zero gain until the arrival.
            knots.add(new Knot(receive, tail.knots().getFirst().phase(), tail.knots().getFirst().rate(), 0.0, false));
            // Keeps the total within MAX_KNOTS, dropping the tail's last knots if it was full.
            for (Knot knot : tail.knots()) if (knots.size() < MAX_KNOTS) knots.add(knot);
            Trajectory trajectory = tail.trajectory();
            // The span is marked reanchored and not continuously observed; the emission time is
            // moved back by rho times the silent lead, e.g. rho 1 and a 20 ms lead subtract 0.02.
            return new SignalPresentationSpan(sequence, ledger.epoch(), resource.epoch(),
                    ledger.history().motionEpoch(), listenerEpoch, context,
                    receive, nano, false, predictedReceiver, tail.exactRate(), true, knots, 1.0, 0L, "normal",
                    receiver, velocity, new Trajectory(trajectory.support(), speedOfSound,
                    trajectory.emission() - trajectory.rho() * (arrival - receive), trajectory.rho(),
                    trajectory.limit(), false, trajectory.lastEmission()), null);
        }
        EmittedSignalPresentation middle = cursor.resolveSignal(voice, ledger,
                receiver.add(velocity.scale(0.035)), velocity, receive + 0.035, speedOfSound, policy);
        EmittedSignalPresentation last = cursor.resolveSignal(voice, ledger, receiver.add(velocity.scale(0.07)),
                velocity, receive + 0.07, speedOfSound, policy);
        // Use a two-knot span when the midpoint matches the interpolation closely enough.
        if (middle.arrived() && last.arrived() && !middle.reanchor() && !last.reanchor()
                && first.root().motionEpoch() == last.root().motionEpoch()
                && ledger.sameControlInterval(first.root().segmentIndex(), last.root().segmentIndex())) {
            Knot a = knot(receive, first), b = knot(receive + 0.070, last);
            // Checks the Hermite midpoint against the real midpoint: the phase must be within a
            // quarter sample period (about 5.2 µs at 48 kHz), the rate within 0.1% (minimum 1e-6),
            // and the gain within 1e-5.
            double phaseError = Math.abs(phaseBetween(a, b, 0.5) - middle.phase().seconds());
            double rateError = Math.abs((a.rate() + b.rate()) / 2.0 - middle.rate().rate());
            double gainError = Math.abs((a.gain() + b.gain()) / 2.0 - middle.presentation().presentationAmplitude());
            if (phaseError <= 0.25 / resource.sampleRate()
                    && rateError <= Math.max(1.0e-6, middle.rate().rate() * 0.001)
                    && gainError <= 1.0e-5) return new SignalPresentationSpan(sequence,
                    ledger.epoch(), resource.epoch(), ledger.history().motionEpoch(), listenerEpoch, context,
                    receive, nano, false, predictedReceiver, first.rate().exact() && middle.rate().exact() && last.rate().exact(),
                    first.reanchor(), List.of(a, b))
                    .withTrajectory(ledger, first, last.root().emissionTime(), receiver, velocity,
                            speedOfSound, SupportLimit.WINDOW);
        }
        var knots = new ArrayList<Knot>(MAX_KNOTS);
        // Called on the first presentation before the dense sampling loop, as it is again before
        // each boundary search.
        cursor.continueSignalFrom(ledger, first, speedOfSound);
        boolean exact = true, reanchor = false;
        // The first knot's phase and rate are set from first before any later read, so the initial
        // values here are never stored.
        double phase = 0.0, rate = 1.0, latestEmission = first.root().emissionTime();
        SupportLimit limit = SupportLimit.WINDOW;
        for (int i = 0; i < MAX_KNOTS; i++) {
            double time = receive + i * 0.010;
            // Index 0 reuses the already resolved first presentation; later knots resolve at the
            // receiver's extrapolated position.
            EmittedSignalPresentation result = i == 0 ? first : cursor.resolveSignal(voice, ledger,
                    receiver.add(velocity.scale(time - receive)), velocity, time, speedOfSound, policy);
            if (!result.arrived()) {
                // Defensive: the not-arrived case at index 0 was handled above.
                if (i == 0) return null;
                if (!result.causalSilence()) {
                    AcousticEmissionFrame newest = ledger.history().newestFrame();
                    // Treated as the observation horizon when the fallback was incomplete,
                    // observation is continuous, and sound from the newest recorded frame has had
                    // time to cover the distance to the receiver.
                    boolean horizon = result.outcome() == EmittedSignalPresentation.Outcome.INCOMPLETE_FALLBACK
                            && ledger.continuousObservationFrom(first.root().segmentIndex(), receive)
                            && receiver.add(velocity.scale(time - receive)).distanceTo(newest.position())
                            <= speedOfSound * (time - newest.sourceTimeSeconds()) + 1.0e-7;
                    limit = horizon ? SupportLimit.OBSERVATION_HORIZON : SupportLimit.UNSUPPORTED;
                } else {
                    limit = SupportLimit.CAUSAL_END;
                    // Bisects 20 times over the last 10 ms gap (about 10 ns) for where the signal
                    // stops, recording the phase and rate of the last arrived candidate.
                    double lo = knots.getLast().time(), hi = time;
                    for (int j = 0; j < 20; j++) {
                        double mid = (lo + hi) / 2.0;
                        EmittedSignalPresentation candidate = cursor.resolveSignal(voice, ledger,
                                receiver.add(velocity.scale(mid - receive)), velocity, mid, speedOfSound, policy);
                        if (candidate.arrived()) {
                            lo = mid;
                            phase = candidate.phase().seconds();
                            rate = candidate.rate().rate();
                        } else hi = mid;
                    }
                    // Closing silent knot at the stop time; if no candidate arrived, it keeps the
                    // last sampled phase and rate.
                    knots.add(new Knot(hi, phase, rate, 0.0, false));
                }
                break;
            }
            // A reanchor or motion-epoch change starts a new branch; sampling ends before it
            // without adding a knot.
            if (i > 0 && (result.reanchor() || result.root().motionEpoch() != first.root().motionEpoch())) {
                limit = SupportLimit.BRANCH_BREAK;
                break;
            }
            phase = result.phase().seconds();
            rate = result.rate().rate();
            exact &= result.rate().exact();
            latestEmission = result.root().emissionTime();
            if (i == 0) reanchor = result.reanchor();
            knots.add(new Knot(time, phase, rate, result.presentation().presentationAmplitude(), true,
                    result.rate().physicalRate(), result.rate().reason()));
        }
        // Insert a step knot where each control boundary reaches the receiver.
        for (double boundary : ledger.controlBoundaries(first.root().emissionTime(), latestEmission)) {
            // Searches between receive and the last knot for the first arrival emitted at or after
            // the boundary; not-arrived times also push hi down.
            double lo = receive, hi = knots.getLast().time();
            EmittedSignalPresentation before = first, after = null;
            cursor.continueSignalFrom(ledger, first, speedOfSound);
            for (int i = 0; i < 24; i++) {
                double mid = (lo + hi) / 2;
                EmittedSignalPresentation candidate = cursor.resolveSignal(voice, ledger,
                        receiver.add(velocity.scale(mid - receive)), velocity, mid, speedOfSound, policy);
                if (!candidate.arrived()) hi = mid;
                else if (candidate.root().emissionTime() < boundary - 1.0e-10) {
                    lo = mid;
                    before = candidate;
                } else {
                    hi = mid;
                    after = candidate;
                }
            }
            // Boundaries never crossed within the sampled window are skipped.
            if (after == null) continue;
            // The step knot's right side comes from after the boundary and its left side from the
            // last sample before it, so interpolation up to the step uses pre-boundary values.
            Knot right = knot(hi, after), step = new Knot(hi, right.phase(), right.rate(), right.gain(), true,
                    right.physicalRate(), right.approximation(), before.rate().rate(), before.rate().physicalRate(),
                    before.presentation().presentationAmplitude());
            // Only interior knots are compared, so the first knot is never replaced.
            int nearest = 1;
            for (int i = 1; i + 1 < knots.size(); i++) {
                if (Math.abs(knots.get(i).time() - hi) < Math.abs(knots.get(nearest).time() - hi)) nearest = i;
            }
            // Removes a knot when the span is full, keeping the MAX_KNOTS cap, or when one sits
            // within 1e-7 of the step.
            if (knots.size() >= MAX_KNOTS || Math.abs(knots.get(nearest).time() - hi) < 0.0000001)
                knots.remove(nearest);
            knots.add(step);
            // Sorting puts the appended step back in time order.
            knots.sort(Comparator.comparingDouble(Knot::time));
        }
        // The trajectory covers emission time up to the last sampled presentation and carries the
        // limit found by the loop.
        return new SignalPresentationSpan(sequence, ledger.epoch(), resource.epoch(), ledger.history().motionEpoch(),
                listenerEpoch, context, receive, nano, false, predictedReceiver, exact, reanchor, knots)
                .withTrajectory(ledger, first, latestEmission, receiver, velocity, speedOfSound, limit);
    }

    private static Knot knot(double time, EmittedSignalPresentation result) {
        // Builds an active knot whose left-side values equal its own, with the rate's reason as
        // its approximation.
        return new Knot(time, result.phase().seconds(), result.rate().rate(),
                result.presentation().presentationAmplitude(), true, result.rate().physicalRate(),
                result.rate().reason());
    }

    // Cubic Hermite interpolation of phase, using the physical rates as slopes.
    private static double phaseBetween(Knot a, Knot b, double u) {
        // Slopes are the physical rates scaled by the segment length. With phases 0 and 0.01 over
        // h = 0.01 and both rates 1, u = 0.5 gives 0.005; u = 0 and u = 1 return the end phases
        // exactly.
        double h = b.time() - a.time();
        return (2.0 * u * u * u - 3.0 * u * u + 1.0) * a.phase()
                + (u * u * u - 2.0 * u * u + u) * h * a.physicalRate()
                + (-2.0 * u * u * u + 3.0 * u * u) * b.phase()
                + (u * u * u - u * u) * h * b.leftPhysicalRate();
    }
}
