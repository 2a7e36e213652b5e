/*
 * Decides whether a stream of published presentation packets arrives often enough, with enough
 * lead time before each packet ends, to support the delayed path, and drives a
 * NativeProxyPowerHandoff.Transition from that decision. Each update call with a new packet
 * sequence measures the gap since the previous one and widens the expected cadence. It then
 * requires 60 ms of continuous readiness before granting support and sets a deadline after which
 * support lapses if no new packet arrives. The remaining methods read the shared transition and
 * timers, so a scheduler can tell when to call update again, whether the packet lease has run out
 * and which target revision is current.
 */
package com.brivenia.soundphysics.propagation.presentation;

import java.util.Arrays;

final class SignalSupportHandoff {
    static final long MAINTENANCE_NANOS = 5_000_000L;
    private static final double PUBLICATION_SECONDS = 0.05;
    private static final double OBSERVATION_LEASE_SECONDS = 0.075;

    private final NativeProxyPowerHandoff.Transition transition = new NativeProxyPowerHandoff.Transition();
    /**
     * Long.MIN_VALUE means no packet seen yet; a repeat of the current sequence skips measurement
     * and only checks the deadline.
     */
    private long sequence = Long.MIN_VALUE;
    private long readySince = Long.MIN_VALUE;
    private long deadline = Long.MAX_VALUE;
    private long lease = Long.MIN_VALUE;
    private long validThrough;
    private long revision;
    /**
     * Ring of the last eight capped gaps between new sequences, in nanoseconds, written at
     * intervalIndex & 7; unused zero slots never raise cadence.
     */
    private final long[] publicationIntervals = new long[8];
    private int intervalIndex;
    private long lastPublication = Long.MIN_VALUE;
    private boolean supported;
    private String reason = "support_pending";

    NativeProxyPowerHandoff.Gains update(
        final SignalPresentationSpan packet,
        final long now,
        final NativeProxyPowerHandoff.Coherence coherence
    ) {
        final long remaining = packet.deviceNanos(packet.end()) - now;
        // Base cadence in nanoseconds scaled by the clock rate: 50,000,000 at rate 1.0 and
        // 25,000,000 at rate 2.0.
        long cadence = (long) (PUBLICATION_SECONDS / packet.clockRate() * 1_000_000_000.0);
        if (this.sequence != packet.sequence()) {
            if (this.lastPublication != Long.MIN_VALUE && now > this.lastPublication) {
                // Each gap is capped at the 75 ms lease, so one long stall cannot push cadence
                // past it.
                this.publicationIntervals[this.intervalIndex++ & 7] = Math.min(
                    now - this.lastPublication,
                    (long) (OBSERVATION_LEASE_SECONDS / packet.clockRate() * 1_000_000_000.0)
                );
            }
            this.lastPublication = now;
            for (final long interval : this.publicationIntervals) {
                cadence = Math.max(cadence, interval);
            }
            this.sequence = packet.sequence();
            this.validThrough = packet.deviceNanos(packet.end());
            this.lease = now + (long) (OBSERVATION_LEASE_SECONDS / packet.clockRate() * 1_000_000_000.0);
            // Lead time must cover one cadence plus the 5 ms maintenance margin, minus 1 ns so an
            // exact tie passes; with a 50 ms cadence, remaining must be at least 54,999,999 ns.
            final boolean ready = remaining >= cadence + MAINTENANCE_NANOS - 1
                && (packet.supportLimit() == SignalPresentationSpan.SupportLimit.WINDOW
                    || packet.supportLimit()
                        == SignalPresentationSpan.SupportLimit.OBSERVATION_HORIZON);
            if (!ready) {
                this.supported = false;
                // Any unready packet restarts the 60 ms settling window, so support needs an
                // unbroken run of ready packets.
                this.readySince = Long.MIN_VALUE;
                this.reason = "publication_support_short";
            } else {
                if (this.readySince == Long.MIN_VALUE) {
                    this.readySince = now;
                }
                if (now - this.readySince >= Math.round(0.060 * 1_000_000_000.0)) {
                    this.supported = true;
                }
                this.reason = this.supported
                    ? "supported_delay_preference"
                    : "support_readiness_settling";
            }
            // Grace adds up to 5 ms of spare lead: remaining 70 ms with a 50 ms cadence gives
            // min(5, 15) = 5 ms and a deadline of now + 55 ms, while remaining 52 ms gives no
            // grace.
            final long grace = Math.min(
                MAINTENANCE_NANOS,
                Math.max(0L, remaining - cadence - MAINTENANCE_NANOS)
            );
            this.deadline = now + cadence + grace;
        } else if (this.supported && now >= this.deadline) {
            this.supported = false;
            this.readySince = Long.MIN_VALUE;
            this.reason = "publication_deadline_missed";
        }

        final NativeProxyPowerHandoff.Envelope old = this.transition.envelope();
        final NativeProxyPowerHandoff.Gains gains = this.transition.update(
            now * 1.0e-9,
            packet.renderControls().nativeFallback().delay(),
            true,
            true,
            Math.max(0.0, remaining * 1.0e-9),
            coherence,
            this.supported
        );
        final NativeProxyPowerHandoff.Envelope next = this.transition.envelope();
        // Revision counts target changes, including the first envelope, so readers can compare
        // revisions to detect a new handoff target.
        if (old == null || old.target() != next.target()) {
            ++this.revision;
        }
        return gains;
    }

    boolean expired(final long now) {
        return this.lease != Long.MIN_VALUE && now >= this.lease;
    }

    boolean parked(final long now) {
        return this.transition.envelope() != null
            && !this.transition.targetsProxy()
            && this.transition.envelope().fraction(now * 1.0e-9) == 0.0;
    }

    NativeProxyPowerHandoff.Gains gains(final long now) {
        final NativeProxyPowerHandoff.Envelope envelope = this.transition.envelope();
        return envelope == null ? NativeProxyPowerHandoff.Gains.NATIVE_ONLY : envelope.gains(now * 1.0e-9);
    }

    /**
     * Earliest time the caller should act again: the lease expiry; while an envelope is running,
     * the next 5 ms maintenance step or the envelope end; the support deadline; and the packet end
     * unless the transition is parked on native.
     */
    long nextDeadline(final long now, final long lastApplied) {
        long next = this.lease;
        final NativeProxyPowerHandoff.Envelope envelope = this.transition.envelope();
        if (envelope != null && !envelope.complete(now * 1.0e-9)) {
            next = Math.min(
                next,
                Math.min(
                    lastApplied + MAINTENANCE_NANOS,
                    Math.round((envelope.start() + envelope.duration()) * 1.0e9)
                )
            );
        }
        if (this.supported) {
            next = Math.min(next, this.deadline);
        }
        if (!this.parked(now)) {
            next = Math.min(next, this.validThrough);
        }
        return next;
    }

    long revision() {
        return this.revision;
    }

    String reason() {
        return this.reason;
    }

    /**
     * revision and validThrough are not cleared here, so revision keeps increasing across resets.
     */
    void reset() {
        this.transition.reset();
        this.lease = Long.MIN_VALUE;
        this.readySince = Long.MIN_VALUE;
        this.sequence = Long.MIN_VALUE;
        this.deadline = Long.MAX_VALUE;
        this.lastPublication = Long.MIN_VALUE;
        this.intervalIndex = 0;
        Arrays.fill(this.publicationIntervals, 0L);
        this.supported = false;
        this.reason = "support_pending";
    }
}
