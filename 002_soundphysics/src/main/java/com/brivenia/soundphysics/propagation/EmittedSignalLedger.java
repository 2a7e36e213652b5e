/*
 * Keeps, alongside an AcousticEmissionHistory, per-frame continuity flags and a running intrinsic
 * phase, so that retarded-time roots can be sampled along the emitted signal. append passes each
 * frame to the history. When the frame is accepted, append integrates pitch into the phase of the
 * frame's ring slot and updates the onset, end, anchor and latest-emission bookkeeping.
 * missingObservation and motionBreak set a gap flag that makes the next accepted frame
 * unsupported. The query methods read history indices and map them back to ring slots by frame
 * ordinal. admit and close take and return a place in a budget of admitted ledgers shared by all
 * instances.
 */
package com.brivenia.soundphysics.propagation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns a bounded emission history together with the intrinsic phase of each
 * retained frame, used by the finite-speed propagation problem.
 */
public final class EmittedSignalLedger implements AutoCloseable {
    /**
     * Counts ledgers currently admitted across all instances; admit refuses once the count reaches
     * 64, and close gives a place back.
     */
    private static final AtomicInteger ADMITTED = new AtomicInteger();
    /**
     * Source of default epochs; every constructed ledger takes the next value, so the first one
     * gets 1.
     */
    private static final AtomicLong NEXT_EPOCH = new AtomicLong();

    private final AcousticEmissionHistory history;
    /**
     * Ring buffers of 128 entries indexed by slot(ordinal). ordinals records which frame ordinal
     * currently owns a slot, so stale entries can be told apart; for example, ordinals 2 and 130
     * both land in slot 2.
     */
    private final double[] phase = new double[128];
    private final boolean[] supported = new boolean[128];
    private final long[] ordinals = new long[128];
    /**
     * Eight-entry cache of trajectory segments keyed by ordinal & 7, reused while the same
     * end-frame ordinal owns the slot.
     */
    private final long[] snapshotOrdinals = new long[8];
    private final SignalTrajectorySpan.Segment[] snapshots = new SignalTrajectorySpan.Segment[8];

    private boolean admitted;
    private boolean closed;
    private boolean gap;
    private boolean everEmitted;
    private double knownStart = Double.NaN;
    private double knownEnd = Double.NaN;
    private double anchorTime = Double.NaN;
    private double latestEmission = Double.NEGATIVE_INFINITY;
    /**
     * Replaced by the epoch granted in a successful admit(long).
     */
    private long epoch = NEXT_EPOCH.incrementAndGet();
    /**
     * A phase at or beyond this value makes sample return null; infinity means unbounded and is
     * required by continuousObservationFrom.
     */
    private double finiteDuration = Double.POSITIVE_INFINITY;
    private double phaseOffset;

    public void phaseOffset(double seconds) {
        // Only allowed before any frame is stored, because the offset seeds the phase of the first
        // frame and of every reset.
        if (!history.isEmpty() || !Double.isFinite(seconds) || seconds < 0.0) {
            throw new IllegalArgumentException("signal phase offset");
        }
        this.phaseOffset = seconds;
    }

    public void finiteDuration(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0.0) {
            throw new IllegalArgumentException("finite signal duration");
        }
        this.finiteDuration = seconds;
    }

    public EmittedSignalLedger(AcousticEmissionHistory history) {
        this.history = history;
    }

    /** Admits this signal under the global signal budget; a rejected signal keeps its epoch. */
    public boolean admit(long epoch) {
        // A repeated call succeeds only when it names the epoch already granted, and it takes no
        // further budget place.
        if (admitted)
            return this.epoch == epoch;
        if (closed || epoch <= 0)
            return false;
        // Compare-and-set loop, so concurrent admissions cannot push the shared count past 64; a
        // lost race rereads the count and retries.
        for (;;) {
            int n = ADMITTED.get();
            if (n >= 64)
                return false;
            if (ADMITTED.compareAndSet(n, n + 1))
                break;
        }
        admitted = true;
        this.epoch = epoch;
        return true;
    }

    public boolean admit() {
        return admit(epoch);
    }

    public boolean admitted() {
        return admitted;
    }

    public AcousticEmissionHistory.AppendResult append(AcousticEmissionFrame frame) {
        // Read the predecessor and its phase before appending, because the history's newest frame
        // and ordinal change once the new frame is stored.
        AcousticEmissionFrame previous = history.newestFrame();
        double previousPhase = previous == null ? 0.0
                : phase[slot(history.newestFrameOrdinal())];
        AcousticEmissionHistory.AppendResult result = history.appendSignal(frame);
        // A rejected frame leaves the phase untouched but marks a gap, so the next accepted frame
        // is not treated as continuous.
        if (!result.accepted()) {
            gap = true;
            return result;
        }
        long ordinal = history.newestFrameOrdinal();
        int slot = slot(ordinal);
        ordinals[slot] = ordinal;
        double dt = previous == null ? 0.0 : frame.sourceTimeSeconds() - previous.sourceTimeSeconds();
        // Supported only when the step from the predecessor is positive and at most 0.075 s, and
        // no reset or gap intervened. Both frames must also share motion epoch and acoustic space,
        // both must have reliable velocity, and neither may have a quality worse than EXTRAPOLATED
        // in enum order.
        boolean continuous = previous != null && !result.reset() && !gap && dt > 0.0
                && dt <= 0.075
                && previous.motionEpoch() == frame.motionEpoch()
                && previous.quality().ordinal() <= SampleQuality.EXTRAPOLATED.ordinal()
                && frame.quality().ordinal() <= SampleQuality.EXTRAPOLATED.ordinal()
                && previous.velocityReliable() && frame.velocityReliable()
                && previous.acousticSpaceId().equals(frame.acousticSpaceId());
        supported[slot] = continuous;
        if (previous == null || result.reset()) {
            anchorTime = frame.sourceTimeSeconds();
            // No continuous predecessor: the phase restarts at the configured offset.
            phase[slot] = phaseOffset;
            // A history reset also drops any known onset and end.
            if (result.reset())
                knownEnd = knownStart = Double.NaN;
        } else {
            // When the control epoch changes between frames, the old pitch is held across the
            // interval, so the integral is p0 times dt rather than a ramp.
            boolean step = previous.controlEpoch() != frame.controlEpoch();
            // Inactive playback contributes zero pitch to the integral.
            double p0 = previous.playbackState().active() ? previous.authoredPitch() : 0.0;
            double p1 = step ? p0
                    : (frame.playbackState().active() ? frame.authoredPitch() : 0.0);
            boolean controlsObserved = dt > 0.0
                    && dt <= 0.075;
            // Phase is cumulative intrinsic pitch, integrated with the
            // trapezoid rule. An unobserved interval adds nothing and
            // re-anchors the signal.
            phase[slot] = previousPhase + (controlsObserved ? dt * (p0 + p1) / 2.0 : 0.0);
            if (!controlsObserved)
                anchorTime = frame.sourceTimeSeconds();
            // A transition from inactive to active on a continuous segment marks an emission onset
            // and cancels any recorded end.
            if (continuous && !active(previous) && active(frame)) {
                // Only the first emission of this signal may establish its onset.
                if (!everEmitted && !Double.isFinite(knownStart))
                    knownStart = frame.sourceTimeSeconds();
                knownEnd = Double.NaN;
                // If playback itself restarted, rather than only pitch or amplitude rising from
                // zero, the phase restarts at zero and the anchor moves to this frame.
                if (!previous.playbackState().active()) {
                    phase[slot] = 0.0;
                    anchorTime = frame.sourceTimeSeconds();
                }
            }
            // An end is recorded only when playback stops across a continuous segment; silence
            // caused by zero pitch or zero amplitude does not set it.
            if (continuous && previous.playbackState().active() && !frame.playbackState().active())
                knownEnd = frame.sourceTimeSeconds();
        }
        // Any pending gap is consumed by this accepted frame.
        gap = false;
        everEmitted |= active(frame);
        if (active(frame))
            latestEmission = frame.sourceTimeSeconds();
        return result;
    }

    /**
     * Records a known onset time. It clears any known end and is accepted only
     * before the first frame or at the oldest retained frame's time.
     */
    public void knownOnset(double time) {
        if (Double.isFinite(time) && time >= 0.0
                && (history.isEmpty() || time == history.oldestSourceTimeSeconds())) {
            knownStart = time;
            knownEnd = Double.NaN;
        }
    }

    /** Explicit observation omission forbids interpolation across the hole. */
    public void missingObservation() {
        gap = true;
    }

    /** A motion discontinuity breaks the continuity of the next segment. */
    public void motionBreak() {
        gap = true;
    }

    public boolean supportedSegment(int index) {
        // Segment i spans history frames i and i+1; its flag is stored on the later frame and is
        // trusted only while that frame's ordinal still owns the slot.
        if (index < 0 || index + 1 >= history.size())
            return false;
        long ordinal = history.frameOrdinalAt(index + 1);
        int slot = slot(ordinal);
        return ordinals[slot] == ordinal && supported[slot];
    }

    /**
     * True when every segment from first through last is supported and the control epoch never
     * changes along the way; an invalid range gives false.
     */
    public boolean sameControlInterval(int first, int last) {
        if (first < 0 || last < first || last + 1 >= history.size())
            return false;
        for (int i = first; i <= last; i++)
            if (!supportedSegment(i)
                    || history.controlEpochAt(i) != history.controlEpochAt(i + 1))
                return false;
        return true;
    }

    /**
     * True when an unbounded, still emitting signal has supported segments in a
     * single motion epoch from {@code first} up to the newest frame, which must
     * lie at the receive time.
     */
    public boolean continuousObservationFrom(int first, double receive) {
        // Any of the following rules this out: a pending gap, a recorded end, a finite duration,
        // or a newest frame that is more than 1e-8 s from the receive time or not emitting.
        if (gap || ended() || Double.isFinite(finiteDuration) || first < 0 || first + 1 >= history.size()
                || Math.abs(history.newestSourceTimeSeconds() - receive) > 1e-08
                || !active(history.newestFrame()))
            return false;
        long motion = history.frameAt(first).motionEpoch();
        for (int i = first; i + 1 < history.size(); i++) {
            if (!supportedSegment(i) || history.frameAt(i + 1).motionEpoch() != motion)
                return false;
        }
        return true;
    }

    /** Interior playback-control breakpoints between two emitting frames. */
    public List<Double> controlBoundaries(double first, double last) {
        // Keeps only times strictly inside (first, last) with a 1e-9 s margin; the negated
        // comparisons also skip NaN times.
        ArrayList<Double> result = new ArrayList<>();
        for (int i = 1; i < history.size(); i++) {
            double time = history.sourceTimeSecondsAt(i);
            if (!(time > first + 1e-09)
                    || !(time < last - 1e-09))
                continue;
            if (history.controlEpochAt(i) != history.controlEpochAt(i - 1)
                    && history.emittingAt(i - 1)
                    && history.emittingAt(i))
                result.add(time);
        }
        return result;
    }

    /** Supported segments overlapping the given source-time interval, in time order. */
    public SignalTrajectorySpan trajectory(double first, double last) {
        ArrayList<SignalTrajectorySpan.Segment> segments = new ArrayList<>();
        // Retained signal times are strictly increasing. Find the interval's
        // first possible segment once, then scan the bounded window in order.
        int low = 0;
        int high = Math.max(0, history.size() - 1);
        // Binary search for the lowest index whose following frame is not before first. If no
        // frame qualifies, it converges to size - 1 and the scan loop does nothing.
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (history.sourceTimeSecondsAt(mid + 1)
                    < first - 1e-09)
                low = mid + 1;
            else
                high = mid;
        }
        for (int i = low; i + 1 < history.size(); i++) {
            if (history.sourceTimeSecondsAt(i + 1)
                    < first - 1e-09)
                continue;
            if (history.sourceTimeSecondsAt(i)
                    > last + 1e-09)
                break;
            if (!supportedSegment(i))
                continue;
            // More than eight overlapping supported segments cannot be represented, so the whole
            // request returns null instead of a partial span.
            if (segments.size() == 8)
                return null;
            long ordinal = history.frameOrdinalAt(i + 1);
            // The snapshot cache uses only the low three bits, so ordinal 13 goes to cache slot 5,
            // while the phase ring uses seven bits.
            int slot = (int) (ordinal & 7L);
            if (snapshots[slot] == null || snapshotOrdinals[slot] != ordinal) {
                snapshots[slot] = new SignalTrajectorySpan.Segment(history.frameAt(i), history.frameAt(i + 1),
                        phase[slot(history.frameOrdinalAt(i))]);
                snapshotOrdinals[slot] = ordinal;
            }
            segments.add(snapshots[slot]);
        }
        return segments.isEmpty() ? null : new SignalTrajectorySpan(segments);
    }

    /**
     * Evaluates phase and instantaneous pitch at a root's emission time by integrating a linear
     * pitch ramp from the start frame's phase. Returns null for an unsupported segment, a silent
     * point, or a phase at or beyond finiteDuration.
     */
    public Phase sample(RetardedRoot root) {
        int i = root.segmentIndex();
        if (!supportedSegment(i))
            return null;
        double start = history.sourceTimeSecondsAt(i), end = history.sourceTimeSecondsAt(i + 1);
        double h = end - start;
        // The offset into the segment is clamped to [0, h], so a slightly out-of-range emission
        // time samples an end point.
        double u = Math.max(0.0, Math.min(h, root.emissionTime() - start));
        // Segments are half-open; the end boundary is sampled from the next
        // frame's emission state.
        boolean atEnd = u >= h - 1e-10;
        // A non-emitting point gives null, except inside a segment whose start frame has active
        // playback and whose end frame emits, which covers an onset ramping up within the segment.
        if (!history.emittingAt(atEnd ? i + 1 : i)
                && (atEnd || !history.emittingAt(i + 1)
                        || !history.frameAt(i).playbackState().active()))
            return null;
        boolean step = history.controlEpochAt(i) != history.controlEpochAt(i + 1);
        double p0 = history.intrinsicPitchAt(i), p1 = history.intrinsicPitchAt(i + 1);
        double slope = step ? 0.0 : (p1 - p0) / h;
        // Example: h = 0.05, p0 = 1 and p1 = 1.2 give slope 4; at u = 0.025 the phase grows by
        // 0.025 + 4 * 0.025² / 2 = 0.02625 over the start phase.
        double q = phase[slot(history.frameOrdinalAt(i))] + p0 * u + slope * u * u / 2.0;
        // At the end boundary, the next frame's stored phase is used directly, so the value
        // matches what append integrated.
        if (atEnd)
            q = phase[slot(history.frameOrdinalAt(i + 1))];
        return q >= finiteDuration
                ? null
                : new Phase(q, atEnd ? p1 : p0 + slope * u, epoch, Double.isFinite(knownStart));
    }

    /**
     * All-or-none support check: the retained history must cover the domain
     * from the known onset (at most six seconds back) to the receive time or
     * known end, and every segment inside it must be supported.
     */
    public boolean completeDomain(double receive) {
        if (history.isEmpty())
            return false;
        // Without a known onset, the domain reaches back a full six seconds, and a known end caps
        // it below the receive time. For example, receive 10 with no onset gives [4, 10]; onset 7
        // with end 8 gives [7, 8].
        double start = Double.isFinite(knownStart) ? knownStart : receive - 6.0;
        double end = Double.isFinite(knownEnd) ? Math.min(knownEnd, receive) : receive;
        start = Math.max(start, receive - 6.0);
        // An onset that lies after the receive time leaves nothing to cover.
        if (start > receive)
            return true;
        if (history.oldestSourceTimeSeconds() > start + 1e-09
                || history.newestSourceTimeSeconds() < end - 1e-09)
            return false;
        for (int i = 0; i + 1 < history.size(); i++)
            if (history.sourceTimeSecondsAt(i + 1) > start && history.sourceTimeSecondsAt(i)
                    < end)
                if (!supportedSegment(i))
                    return false;
        return true;
    }

    public boolean knownWait(double receive) {
        return Double.isFinite(knownStart) && !history.isEmpty() && receive >= knownStart;
    }

    public boolean ended() {
        return Double.isFinite(knownEnd);
    }

    /**
     * True while the latest emitting sample is still inside the six-second
     * propagation window.
     */
    public boolean retainedEmissionPossible(double receive) {
        // Before any emitting frame, latestEmission is negative infinity, so this stays false.
        return latestEmission + 6.0 >= receive;
    }

    public double knownStart() {
        return knownStart;
    }

    public double knownEnd() {
        return knownEnd;
    }

    public double anchorTime() {
        return anchorTime;
    }

    public long epoch() {
        return epoch;
    }

    public double newestPhase() {
        // Before any frame exists, this is the offset that the first frame will receive.
        return history.isEmpty() ? phaseOffset : phase[slot(history.newestFrameOrdinal())];
    }

    public AcousticEmissionHistory history() {
        return history;
    }

    public static int admittedEpochs() {
        return ADMITTED.get();
    }

    /**
     * Emitting means active playback, positive authored pitch and a positive product of amplitude
     * and envelope.
     */
    public static boolean active(AcousticEmissionFrame f) {
        return f.playbackState().active() && f.authoredPitch() > 0.0f
                && f.authoredAmplitude() * f.envelope() > 0.0f;
    }

    private static int slot(long ordinal) {
        return (int) (ordinal & 0x7fL);
    }

    @Override
    public void close() {
        if (admitted) {
            admitted = false;
            ADMITTED.decrementAndGet();
        }
        closed = true;
        Arrays.fill(supported, false);
        Arrays.fill(snapshots, null);
    }

    /**
     * @param seconds cumulative intrinsic phase
     * @param knownOnset whether the signal's onset time is known
     */
    public record Phase(double seconds, double intrinsicPitch, long signalEpoch, boolean knownOnset) {
    }
}
