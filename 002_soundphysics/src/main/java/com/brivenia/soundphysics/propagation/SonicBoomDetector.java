/*
 * Finds the moments when a supersonic owner's shock envelope sweeps over a moving listener between
 * two consecutive receive samples. Each update first passes newly appended history frames through
 * a Mach run tracker. It then marks segments whose frames are qualified, supersonic and consistent
 * with their chord. For a short, continuous listener step it solves closed-form quadratics for
 * fold crossings inside a segment and for crossings at kinks between two supported segments. The
 * solver validates each candidate and calls back into accept, which builds deduplicated,
 * capacity-limited arrivals; the sequence cursor, 128-slot rings and receive watermark persist
 * between calls.
 */
package com.brivenia.soundphysics.propagation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// Detects sonic boom arrivals by sweeping the listener's receive interval across supported
/// supersonic segments of an owner's history and validating each crossing with the solver.
public final class SonicBoomDetector implements RetardedTimeSolver.HistoryCandidateSink {
    /**
     * Upper bound on receive time minus emission time; it gates sweeping, candidate roots,
     * accepted arrivals and hasDeliverableSupport alike.
     */
    public static final double MAXIMUM_ANALYSIS_DELAY_SECONDS = 6.0D;
    /**
     * A listener step longer than this is not swept, because linear listener motion over the step
     * would no longer be a fair model.
     */
    public static final double MAX_RECEIVE_INTERVAL_SECONDS = 0.075D;

    private final PhysicalAcousticOwnerKey owner;
    private final long incarnation;
    private final RetardedTimeSolver solver = new RetardedTimeSolver();
    /**
     * Inner-class instance bound to this solver, reused by every root scan so scans allocate no
     * state of their own.
     */
    private final RetardedTimeSolver.OwnerScanState scanScratch = solver.new OwnerScanState();
    /**
     * Visitor passed to scanOwner; it only counts roots that land on an open end of the history's
     * continuous domain.
     */
    private final RetardedTimeSolver.OwnerRootVisitor rootEvidence = this::recordRootBoundary;
    private final SupersonicRunState machState = new SupersonicRunState();
    /**
     * Ring indexed by slot(sequence); an entry equal to the sequence means that frame is
     * qualified, and a zero entry counts as empty for hasQualified.
     */
    private final long[] qualified = new long[128];
    /**
     * Supersonic run id recorded beside each qualified slot and copied into event keys.
     */
    private final long[] qualifiedRuns = new long[128];
    /**
     * Per segment index, whether the segment between frames i and i+1 is supported in the current
     * update.
     */
    private final boolean[] supportedSegments = new boolean[127];
    /**
     * supportSequences, supportQualified and supportValues form a cache keyed by the segment's
     * end-frame slot, so support is only recomputed when the end sequence or the qualification of
     * either frame changes.
     */
    private final long[] supportSequences = new long[128];
    private final boolean[] supportQualified = new boolean[128];
    private final boolean[] supportValues = new boolean[128];
    /**
     * Source time at the end of the newest supported segment, or negative infinity when none
     * exists.
     */
    private double latestSupportedEmission = Double.NEGATIVE_INFINITY;
    private final double[] quadraticRoots = new double[2];
    private final ArrayList<SonicBoomArrival> events = new ArrayList<>(64);
    private AcousticOwnerHistory sampledHistory;
    private long lastSequence;
    private long lastMotionEpoch = -1L;
    private long listenerEpoch = -1L;
    /**
     * Bumped on every dimension or speed change and stored in event keys; reset does not touch it.
     */
    private long mediumEpoch = 1L;
    /**
     * Incremented for each accepted non-duplicate crossing, even one rejected by the 64-event cap.
     */
    private long crossingOrdinal;
    /**
     * Source time of the last processed frame; frames at or before it are skipped so the Mach
     * tracker only sees increasing time.
     */
    private double lastSampleTime = Double.NaN;
    /**
     * previousReceive and previousListener form the watermark of the prior accepted sample; NaN
     * and null disable the next sweep.
     */
    private double previousReceive = Double.NaN;
    private double speed = Double.NaN;
    private Vec3 previousListener;
    private ResourceKey<Level> dimension;
    private SonicBoomTopologyState.Topology topology = SonicBoomTopologyState.Topology.INVALID;
    private AcousticOwnerHistory history;
    /**
     * Fields from here to supportEnd carry the current candidate from fold or vertex into accept,
     * which the solver calls synchronously.
     */
    private double receive;
    private double emissionMach;
    private double c;
    private Vec3 receiver;
    private Vec3 listenerVelocity = Vec3.ZERO;
    private Classification classification;
    private int direction;
    private int supportStart;
    private int supportEnd;
    private int shortlisted;
    private int domainEdges;
    private int grazes;
    private int duplicates;
    private int overflow;
    private RetardedTimeSolver.OwnerScan rootScan =
            new RetardedTimeSolver.OwnerScan(0, 0, 0, 0, false, false);

    public SonicBoomDetector(PhysicalAcousticOwnerKey owner) {
        this(owner, 1L);
    }

    public SonicBoomDetector(PhysicalAcousticOwnerKey owner, long incarnation) {
        this.owner = Objects.requireNonNull(owner, "owner");
        if (incarnation <= 0L) throw new IllegalArgumentException("incarnation");
        this.incarnation = incarnation;
    }

    public Detection update(AcousticOwnerHistory history, ListenerSample listener,
                            double speedOfSound, boolean authorizeNewSupport,
                            boolean sameOwnerAttached) {
        return update(history, listener, speedOfSound, authorizeNewSupport, sameOwnerAttached,
                true);
    }

    public Detection update(AcousticOwnerHistory history, ListenerSample listener,
                            double speedOfSound, boolean authorizeNewSupport,
                            boolean sameOwnerAttached, boolean sampleRootEvidence) {
        // Per-call counters and events are cleared first, so any early return still reports only
        // this call.
        events.clear();
        overflow = 0;
        duplicates = 0;
        grazes = 0;
        domainEdges = 0;
        shortlisted = 0;
        rootScan = new RetardedTimeSolver.OwnerScan(-1, 0, 0, 0, false, false);
        if (history == null || history.isEmpty() || listener == null || !listener.valid()
                || !Double.isFinite(speedOfSound) || speedOfSound <= 0.0D) {
            // Invalid input drops the watermark, so the next valid sample starts a fresh step
            // instead of sweeping across the gap.
            watermark(null);
            return result(Status.INVALID_INPUT, "invalid_input");
        }
        if (!history.dimension().equals(listener.dimension())) {
            watermark(null);
            return result(Status.DIMENSION_MISMATCH, "dimension_mismatch");
        }
        // A changed speed of sound invalidates every stored qualification and support, as both
        // depend on c.
        boolean changedMedium = Double.isFinite(speed) && speed != speedOfSound;
        if ((dimension != null && !dimension.equals(listener.dimension())) || changedMedium) {
            reset();
            mediumEpoch++;
            // After a speed change the frames already present are marked as consumed, so only
            // frames appended later can become qualified under the new medium.
            if (changedMedium) {
                sampledHistory = history;
                lastSequence = history.sequenceAt(history.size() - 1);
                lastSampleTime = history.newestSourceTimeSeconds();
            }
        }
        dimension = listener.dimension();
        speed = speedOfSound;
        this.history = history;
        c = speedOfSound;

        // Qualification must precede the support pass, since supported() reads the qualified ring.
        processSamples(authorizeNewSupport);
        latestSupportedEmission = Double.NEGATIVE_INFINITY;
        for (int i = 0; i + 1 < history.size(); i++) {
            supportedSegments[i] = supported(i);
            if (supportedSegments[i]) {
                latestSupportedEmission = history.frameAt(i + 1).sourceTimeSeconds();
            }
        }
        // A new listener epoch clears the watermark, so the first sample of an epoch never sweeps.
        if (listenerEpoch != listener.acousticEpoch()) {
            watermark(null);
            listenerEpoch = listener.acousticEpoch();
        }
        // Returns before watermark(listener), so a rollback leaves the earlier watermark in place
        // for the next forward sample.
        if (Double.isFinite(previousReceive) && listener.receiveTimeSeconds() <= previousReceive) {
            return result(Status.DUPLICATE_OR_ROLLBACK, "duplicate_or_rollback");
        }
        if (sampleRootEvidence) {
            rootScan = solver.scanOwner(history, listener.position(),
                    listener.receiveTimeSeconds(), c, scanScratch, rootEvidence);
        }
        // Without root sampling, the placeholder scan set at the start of the call decides the
        // topology.
        topology = rootScan.mathematicalCount() > 0
                ? SonicBoomTopologyState.Topology.AUDIBLE_ROOT
                : SonicBoomTopologyState.Topology.INVALID;
        // With no watermark, previousReceive is NaN, dt is NaN and every comparison in sweep is
        // false.
        double dt = listener.receiveTimeSeconds() - previousReceive;
        // Continuity is accepted either from the listener tracker or by a step of at most 16
        // units, e.g. a 0.05 s step moving 10 units qualifies.
        boolean sweep = previousListener != null && dt > 0.0D && dt <= MAX_RECEIVE_INTERVAL_SECONDS
                && (listener.continuityAccepted()
                || previousListener.distanceTo(listener.position()) <= 16.0D);
        // Sweeping is skipped while the owner itself is the listener's attachment, or when even
        // the newest supported emission is older than the delay limit at the step start.
        if (!sameOwnerAttached && sweep
                && latestSupportedEmission + MAXIMUM_ANALYSIS_DELAY_SECONDS
                >= previousReceive) {
            // Listener velocity is assumed constant over the step: e.g. moving 2 units in 0.05 s
            // gives a speed of 40 units per second.
            Vec3 w = listener.position().subtract(previousListener).scale(1.0D / dt);
            listenerVelocity = w;
            for (int i = 0; i + 1 < history.size(); i++) {
                if (!supportedSegments[i]) continue;
                fold(i, listener, w, dt);
                // Kinks are only tested where both adjoining segments are supported.
                if (i > 0 && supportedSegments[i - 1]) vertex(i, listener, w, dt);
            }
        }
        watermark(listener);
        // Orders by receive time, then support start, so result() exposes the earliest crossing as
        // the primary arrival.
        events.sort(Comparator.comparingDouble(SonicBoomArrival::receiveTimeSeconds)
                .thenComparingLong(a -> a.key().supportStartOrdinal()));
        if (!events.isEmpty()) return result(Status.ARRIVAL, "supported_envelope");
        if (sameOwnerAttached) return result(Status.SAME_OWNER_SUPPRESSED, "same_owner_attached");
        // With no authorization and no qualified frame in the ring, the owner is reported
        // ineligible rather than silent.
        if (!authorizeNewSupport && !hasQualified()) {
            return result(Status.INELIGIBLE, "new_support_not_authorized");
        }
        return result(rootScan.mathematicalCount() > 0
                        ? Status.AUDIBLE_ROOT : Status.INSUFFICIENT_HISTORY,
                sweep ? "no_supported_crossing_not_causal_silence" : "receive_watermark");
    }

    /**
     * Advances the sequence cursor over newly appended frames and feeds each frame with increasing
     * time to the Mach tracker, which authorizes qualification.
     */
    private void processSamples(boolean authorized) {
        // A different history object restarts the cursor and clears the rings, since its sequences
        // are unrelated to the old ones.
        if (sampledHistory != history) {
            sampledHistory = history;
            lastSequence = 0L;
            Arrays.fill(qualified, 0L);
            Arrays.fill(supportSequences, 0L);
        }
        // Sequences are compared unsigned; an unchanged newest sequence means nothing new to
        // process.
        if (Long.compareUnsigned(history.sequenceAt(history.size() - 1), lastSequence) <= 0) {
            return;
        }
        long oldest = history.sequenceAt(0);
        // Assumes sequences step by one per index: with oldest 100 and lastSequence 105, scanning
        // starts at index 6, the frame with sequence 106; a cursor older than the window starts at
        // index 0.
        int first = Long.compareUnsigned(lastSequence, oldest) < 0
                ? 0 : (int) (lastSequence - oldest + 1L);
        for (int i = first; i < history.size(); i++) {
            long seq = history.sequenceAt(i);
            if (Long.compareUnsigned(seq, lastSequence) <= 0) continue;
            AcousticOwnerFrame f = history.frameAt(i);
            // The cursor advances even for frames skipped for non-increasing time, so they are
            // never revisited.
            lastSequence = seq;
            if (Double.isFinite(lastSampleTime) && f.sourceTimeSeconds() <= lastSampleTime) {
                continue;
            }
            // A new motion epoch or a break before this frame ends the current supersonic run.
            if (lastMotionEpoch != f.motionEpoch()
                    || (i > 0 && !history.continuousSegment(i - 1))) {
                machState.reset();
            }
            lastMotionEpoch = f.motionEpoch();
            lastSampleTime = f.sourceTimeSeconds();
            SupersonicRunState.Observation observation = machState.observe(
                    f.sourceTimeSeconds(), f.velocity(),
                    authorized && f.velocityReliable(), c);
            // Qualification needs both the tracker's authorization and a velocity above c for this
            // very frame.
            if (observation.analysisAuthorized() && f.velocity().length() > c) {
                qualified[slot(seq)] = seq;
                qualifiedRuns[slot(seq)] = observation.supersonicRunId();
                // When a run first activates, up to two earlier frames joined by continuous
                // segments are back-filled into the run, so the segments leading into it can
                // become supported.
                if (observation.runActivated()) {
                    for (int j = i - 1; j >= Math.max(0, i - 2)
                            && history.continuousSegment(j); j--) {
                        long earlier = history.sequenceAt(j);
                        qualified[slot(earlier)] = earlier;
                        qualifiedRuns[slot(earlier)] = observation.supersonicRunId();
                    }
                }
            }
        }
    }

    /**
     * Returns cached support for segment i, keyed by its end frame's slot; the qualification flag
     * is part of the key so a later back-fill forces a recheck.
     */
    private boolean supported(int i) {
        long sequence = history.sequenceAt(i + 1);
        int slot = slot(sequence);
        boolean bothQualified = qualified[slot(history.sequenceAt(i))]
                == history.sequenceAt(i) && qualified[slot(sequence)] == sequence;
        if (supportSequences[slot] == sequence && supportQualified[slot] == bothQualified) {
            return supportValues[slot];
        }
        supportSequences[slot] = sequence;
        supportQualified[slot] = bothQualified;
        return supportValues[slot] = bothQualified && computeSupported(i);
    }

    /**
     * A segment is supported only when continuous, both ends qualified and supersonic, both
     * effective sizes positive, and the chord velocity matches the reported velocities.
     */
    private boolean computeSupported(int i) {
        if (!history.continuousSegment(i)) return false;
        AcousticOwnerFrame a = history.frameAt(i);
        AcousticOwnerFrame b = history.frameAt(i + 1);
        return qualified[slot(history.sequenceAt(i))] == history.sequenceAt(i)
                && qualified[slot(history.sequenceAt(i + 1))] == history.sequenceAt(i + 1)
                && a.velocity().lengthSqr() > c * c && b.velocity().lengthSqr() > c * c
                && a.effectiveLength() > 0.0D && b.effectiveLength() > 0.0D
                && a.effectiveRadius() > 0.0D && b.effectiveRadius() > 0.0D
                && chordAgreesWithAuthority(a, b);
    }

    /**
     * Accepts when the chord velocity from reference positions matches frame a's velocity, frame
     * b's, or their mean, within a relative speed error of 1e-5.
     */
    private boolean chordAgreesWithAuthority(AcousticOwnerFrame a, AcousticOwnerFrame b) {
        double dt = b.sourceTimeSeconds() - a.sourceTimeSeconds();
        double vx = (b.referencePosition().x - a.referencePosition().x) / dt;
        double vy = (b.referencePosition().y - a.referencePosition().y) / dt;
        double vz = (b.referencePosition().z - a.referencePosition().z) / dt;
        // For c = 343 and a chord speed of 500, the squared tolerance is 250000 × 1e-10 = 2.5e-5,
        // about 0.005 in speed.
        double toleranceSquared = Math.max(c * c, vx * vx + vy * vy + vz * vz) * 1.0e-10D;
        if (!Double.isFinite(toleranceSquared)) return false;
        Vec3 av = a.velocity();
        Vec3 bv = b.velocity();
        return velocityErrorSquared(vx, vy, vz, av.x, av.y, av.z) <= toleranceSquared
                || velocityErrorSquared(vx, vy, vz, bv.x, bv.y, bv.z) <= toleranceSquared
                || velocityErrorSquared(vx, vy, vz, (av.x + bv.x) / 2.0D,
                (av.y + bv.y) / 2.0D, (av.z + bv.z) / 2.0D) <= toleranceSquared;
    }

    private static double velocityErrorSquared(double x, double y, double z,
                                               double ax, double ay, double az) {
        return (x - ax) * (x - ax) + (y - ay) * (y - ay) + (z - az) * (z - az);
    }

    private boolean hasQualified() {
        for (long seq : qualified) if (seq != 0L) return true;
        return false;
    }

    /**
     * Low seven bits select one of 128 slots, so sequences 2 and 130 share slot 2 and the newer
     * overwrites the older.
     */
    private static int slot(long seq) {
        return (int) (seq & 0x7fL);
    }

    /**
     * Counts a root whose emission sits on an open end of the continuous domain, where no
     * neighbouring segment can continue the envelope.
     */
    private void recordRootBoundary(double emission, int segment, long epoch, double residual,
                                    double derivative) {
        AcousticOwnerFrame a = history.frameAt(segment);
        AcousticOwnerFrame b = history.frameAt(segment + 1);
        double eps = solver.intervalTimeTolerance(a.sourceTimeSeconds(),
                b.sourceTimeSeconds(), emission);
        if (Math.abs(emission - a.sourceTimeSeconds()) <= eps
                && (segment == 0 || !history.continuousSegment(segment - 1))) {
            domainEdges++;
        } else if (Math.abs(emission - b.sourceTimeSeconds()) <= eps
                && (segment + 2 >= history.size()
                || !history.continuousSegment(segment + 1))) {
            domainEdges++;
        }
    }

    /**
     * Models source motion along the chord and listener motion at w; the arrival condition c²(τ +
     * x − s)² = |d + w·x − v·s|², quadratic in emission offset s, has a double root, a fold, where
     * its discriminant in the receive offset x vanishes.
     */
    private void fold(int i, ListenerSample listener, Vec3 w, double dt) {
        AcousticOwnerFrame a = history.frameAt(i);
        AcousticOwnerFrame b = history.frameAt(i + 1);
        double duration = b.sourceTimeSeconds() - a.sourceTimeSeconds();
        Vec3 p = a.referencePosition();
        Vec3 q = b.referencePosition();
        double vx = (q.x - p.x) / duration;
        double vy = (q.y - p.y) / duration;
        double vz = (q.z - p.z) / duration;
        double v2 = vx * vx + vy * vy + vz * vz;
        // Only a chord faster than sound, with a small margin, can fold.
        if (v2 <= c * c * (1.0D + 1.0E-9D)) return;
        double tau = previousReceive - a.sourceTimeSeconds();
        double dx = previousListener.x - p.x;
        double dy = previousListener.y - p.y;
        double dz = previousListener.z - p.z;
        // Lengths and speeds are divided by a common scale for conditioning; times stay unscaled,
        // so the roots x keep their units.
        double scale = Math.max(1.0D, Math.max(Math.sqrt(dx * dx + dy * dy + dz * dz),
                Math.sqrt(v2) * Math.max(1.0D, Math.abs(tau))));
        dx /= scale; dy /= scale; dz /= scale;
        vx /= scale; vy /= scale; vz /= scale;
        double wx = w.x / scale, wy = w.y / scale, wz = w.z / scale;
        double cs = c / scale;
        double c2 = cs * cs;
        // A, B0 + B1·x and C0 + C1·x + C2·x² are the coefficients in s; Q0, Q1 and Q2 are the
        // discriminant B² − 4AC expanded as a quadratic in x.
        double A = c2 - vx * vx - vy * vy - vz * vz;
        double B0 = 2.0D * (dx * vx + dy * vy + dz * vz - c2 * tau);
        double B1 = 2.0D * (wx * vx + wy * vy + wz * vz - c2);
        double C0 = c2 * tau * tau - dx * dx - dy * dy - dz * dz;
        double C1 = 2.0D * (c2 * tau - dx * wx - dy * wy - dz * wz);
        double C2 = c2 - wx * wx - wy * wy - wz * wz;
        double Q0 = Math.fma(B0, B0, -4.0D * A * C0);
        double Q1 = 2.0D * B0 * B1 - 4.0D * A * C1;
        double Q2 = B1 * B1 - 4.0D * A * C2;
        int count = quadratic(Q2, Q1, Q0);
        for (int k = 0; k < count; k++) {
            double x = quadraticRoots[k];
            shortlisted++;
            double eps = solver.intervalTimeTolerance(a.sourceTimeSeconds(), b.sourceTimeSeconds(),
                    listener.receiveTimeSeconds());
            // Only crossings strictly after the previous receive and no later than the current one
            // belong to this step.
            if (x <= eps || x > dt + eps) continue;
            double derivative = 2.0D * Q2 * x + Q1;
            double derivativeScale = Math.max(Math.abs(2.0D * Q2 * x), Math.abs(Q1));
            // A vanishing discriminant slope means the envelope only touches the listener path, so
            // it is counted as a graze.
            if (Math.abs(derivative) <= 1.0e-10D * Math.max(1.0e-30D, derivativeScale)) {
                grazes++;
                continue;
            }
            receive = previousReceive + Math.min(x, dt);
            // The double root s = −B / (2A) gives the emission time on the segment.
            double emission = a.sourceTimeSeconds() - (B0 + B1 * x) / (2.0D * A);
            if (emission < a.sourceTimeSeconds() - eps || emission > b.sourceTimeSeconds() + eps
                    || receive - emission > MAXIMUM_ANALYSIS_DELAY_SECONDS + eps || emission > receive) {
                continue;
            }
            supportStart = i;
            supportEnd = i + 1;
            // An emission at the segment end belongs to the next segment when that one is
            // supported, so it is counted as a duplicate instead.
            if (Math.abs(emission - b.sourceTimeSeconds()) <= eps) {
                if (i + 2 < history.size() && supportedSegments[i + 1]) duplicates++; else domainEdges++;
                continue;
            }
            receiver = previousListener.add(w.scale(receive - previousReceive));
            // An emission at the segment start is kept only if the previous segment is supported
            // and joins smoothly, and the support then widens back to it.
            if (Math.abs(emission - a.sourceTimeSeconds()) <= eps) {
                if (i == 0 || !supportedSegments[i - 1] || !smoothAt(i, receiver)) {
                    domainEdges++;
                    continue;
                }
                supportStart = i - 1;
            }
            classification = Classification.SMOOTH_FOLD;
            direction = derivative > 0.0D ? 1 : -1;
            emissionMach = Math.sqrt(v2) / c;
            // The solver validates the root and calls accept on this object with the refined
            // emission.
            solver.validateOwnerRoot(history, i, emission, receiver, receive, c, this);
        }
    }

    /**
     * True when the two chord velocities agree within 1e-7 relative and the listener lies on the
     * Mach cone, so the arrival slope at the joint is near zero.
     */
    private boolean smoothAt(int i, Vec3 listener) {
        Vec3 left = velocity(i - 1);
        Vec3 right = velocity(i);
        double norm = Math.max(c, Math.max(left.length(), right.length()));
        return left.distanceTo(right) <= norm * 1.0e-7D
                && Math.abs(arrivalSlope(listener, history.frameAt(i).referencePosition(), left))
                <= c * 1.0e-7D;
    }

    private Vec3 velocity(int i) {
        AcousticOwnerFrame a = history.frameAt(i);
        AcousticOwnerFrame b = history.frameAt(i + 1);
        return b.referencePosition().subtract(a.referencePosition())
                .scale(1.0D / (b.sourceTimeSeconds() - a.sourceTimeSeconds()));
    }

    /**
     * Rate c − (unit vector from source to listener)·v; a listener coinciding with the source
     * yields c.
     */
    private double arrivalSlope(Vec3 l, Vec3 p, Vec3 v) {
        Vec3 d = l.subtract(p);
        double r = d.length();
        return r <= 1.0e-12D ? c : c - d.dot(v) / r;
    }

    /**
     * Tests the kink at frame i: the sphere emitted at the joint time reaches the listener, and
     * the retarded-time slopes of the two chords have opposite signs there.
     */
    private void vertex(int i, ListenerSample listener, Vec3 w, double dt) {
        AcousticOwnerFrame f = history.frameAt(i);
        AcousticOwnerFrame before = history.frameAt(i - 1);
        AcousticOwnerFrame after = history.frameAt(i + 1);
        double dl = f.sourceTimeSeconds() - before.sourceTimeSeconds();
        double dr = after.sourceTimeSeconds() - f.sourceTimeSeconds();
        double lx = (f.referencePosition().x - before.referencePosition().x) / dl;
        double ly = (f.referencePosition().y - before.referencePosition().y) / dl;
        double lz = (f.referencePosition().z - before.referencePosition().z) / dl;
        double rx = (after.referencePosition().x - f.referencePosition().x) / dr;
        double ry = (after.referencePosition().y - f.referencePosition().y) / dr;
        double rz = (after.referencePosition().z - f.referencePosition().z) / dr;
        // Chords differing by less than c × 1e-9 in summed components form no kink, so the fold
        // search covers them.
        if (Math.abs(lx - rx) + Math.abs(ly - ry) + Math.abs(lz - rz) < c * 1.0e-9D) return;
        double dx = previousListener.x - f.referencePosition().x;
        double dy = previousListener.y - f.referencePosition().y;
        double dz = previousListener.z - f.referencePosition().z;
        double tau = previousReceive - f.sourceTimeSeconds();
        // Roots of c²(τ + x)² = |d + w·x|², the times when the sphere emitted at the vertex
        // reaches the moving listener.
        int count = quadratic(c * c - w.lengthSqr(),
                2.0D * (c * c * tau - dx * w.x - dy * w.y - dz * w.z),
                c * c * tau * tau - dx * dx - dy * dy - dz * dz);
        for (int k = 0; k < count; k++) {
            double x = quadraticRoots[k];
            shortlisted++;
            double eps = solver.intervalTimeTolerance(f.sourceTimeSeconds(),
                    f.sourceTimeSeconds(), listener.receiveTimeSeconds());
            if (x <= eps || x > dt + eps) continue;
            receive = previousReceive + Math.min(x, dt);
            if (receive < f.sourceTimeSeconds()
                    || receive - f.sourceTimeSeconds() > MAXIMUM_ANALYSIS_DELAY_SECONDS + eps) continue;
            receiver = previousListener.add(w.scale(receive - previousReceive));
            Vec3 n = receiver.subtract(f.referencePosition());
            double distance = n.length();
            if (distance <= 1.0e-9D) {
                grazes++;
                continue;
            }
            Vec3 vl = velocity(i - 1);
            Vec3 vr = velocity(i);
            double left = c - n.dot(vl) / distance;
            double right = c - n.dot(vr) / distance;
            // Rate at which the listener's own motion changes its distance term; near zero means
            // the front merely grazes the listener.
            double ft = c - n.dot(w) / distance;
            double epsSlope = c * 1.0e-7D;
            if (Math.abs(ft) <= epsSlope) {
                grazes++;
                continue;
            }
            // Same-sign slopes mean no fold at the kink; both chords must also stay supersonic.
            if (left * right >= 0.0D || Math.abs(left) <= epsSlope
                    || Math.abs(right) <= epsSlope || vl.length() <= c || vr.length() <= c) {
                continue;
            }
            classification = Classification.PIECEWISE_VERTEX;
            // The direction sign follows the kink's slope jump times the listener rate, e.g. left
            // −2, right 3 and ft 5 give 1.
            direction = (right - left) * ft > 0.0D ? 1 : -1;
            supportStart = i - 1;
            supportEnd = i + 1;
            emissionMach = Math.min(vl.length(), vr.length()) / c;
            solver.validateOwnerRoot(history, i, f.sourceTimeSeconds(), receiver, receive, c, this);
        }
    }

    /**
     * Writes real roots of a·x² + b·x + d sorted into quadraticRoots and returns their count; a
     * near-double root is counted as a graze and returns 0.
     */
    private int quadratic(double a, double b, double d) {
        double scale = Math.max(Math.abs(a), Math.max(Math.abs(b), Math.abs(d)));
        if (!Double.isFinite(scale) || scale == 0.0D) { grazes++; return 0; }
        a /= scale; b /= scale; d /= scale;
        // After normalizing, a negligible leading term falls back to the linear root −d / b.
        if (Math.abs(a) <= 1.0e-14D * Math.max(Math.abs(b), Math.abs(d))) {
            if (Math.abs(b) <= 1.0e-14D * Math.abs(d)) return 0;
            quadraticRoots[0] = -d / b;
            return 1;
        }
        double discriminant = Math.fma(b, b, -4.0D * a * d);
        double eps = 32.0D * Math.ulp(Math.max(Math.abs(b * b), Math.abs(4.0D * a * d)));
        if (discriminant < -eps) return 0;
        if (Math.abs(discriminant) <= eps) { grazes++; return 0; }
        // Uses the cancellation-free form: for x² − 3x + 2, normalized by 3, q = 2/3, giving roots
        // 2 and 1, stored as 1 then 2.
        double q = -0.5D * (b + Math.copySign(Math.sqrt(discriminant), b));
        double first = q / a;
        double second = d / q;
        quadraticRoots[0] = Math.min(first, second);
        quadraticRoots[1] = Math.max(first, second);
        return 2;
    }

    @Override
    public void accept(double emission, double delay, double residual, double derivative,
                       int segment, double start, double end,
                       double px, double py, double pz, double vx, double vy, double vz,
                       double ex, double ey, double ez, Object dim, long epoch) {
        // Solver callback: keeps the validated root only if its delay is within the limit and the
        // candidate Mach number is finite.
        if (delay < 0.0D || delay > MAXIMUM_ANALYSIS_DELAY_SECONDS
                + solver.intervalTimeTolerance(start, end, receive) || !Double.isFinite(emissionMach)) return;
        // A smooth fold must be stationary in emission time, so the solver's derivative has to be
        // near zero.
        if (classification == Classification.SMOOTH_FOLD
                && Math.abs(derivative) > c * 1.0e-7D) return;
        Vec3 position = new Vec3(ex, ey, ez);
        double distance = position.distanceTo(receiver);
        // Rejects a receiver at the emission point or a listener moving along the front at nearly
        // c, as a graze.
        if (distance <= 1.0e-9D
                || Math.abs(c - receiver.subtract(position).dot(listenerVelocity) / distance)
                <= c * 1.0e-7D) { grazes++; return; }
        long first = history.sequenceAt(supportStart);
        long last = history.sequenceAt(supportEnd);
        // Same motion epoch, same support range and receive time within 1e-8 count as a crossing
        // found twice, e.g. from a fold and from the solver.
        for (SonicBoomArrival old : events) {
            if (old.key().motionEpoch() == epoch && old.key().supportStartOrdinal() == first
                    && old.key().supportEndOrdinal() == last
                    && Math.abs(old.receiveTimeSeconds() - receive) < 1.0e-8D) { duplicates++; return; }
        }
        long ordinal = ++crossingOrdinal;
        // Events are capped at 64; later crossings are counted as overflow.
        if (events.size() >= 64) { overflow++; return; }
        AcousticOwnerFrame a = history.frameAt(segment);
        AcousticOwnerFrame b = history.frameAt(segment + 1);
        // Effective length and radius are interpolated at the clamped fraction of the emission
        // along the segment.
        double fraction = Math.max(0.0D, Math.min(1.0D,
                (emission - start) / (end - start)));
        double length = a.effectiveLength()
                + (b.effectiveLength() - a.effectiveLength()) * fraction;
        double radius = a.effectiveRadius()
                + (b.effectiveRadius() - a.effectiveRadius()) * fraction;
        SonicBoomEventKey key = new SonicBoomEventKey(owner, epoch,
                qualifiedRuns[slot(history.sequenceAt(segment))], ordinal, listenerEpoch,
                incarnation, mediumEpoch, first, last);
        events.add(new SonicBoomArrival(key, receive, emission, position,
                new Vec3(vx, vy, vz), emissionMach, length,
                radius, position.distanceTo(receiver), residual,
                SonicBoomTiming.rearShockDelaySeconds(length, Math.sqrt(vx * vx + vy * vy + vz * vz)),
                classification == Classification.SMOOTH_FOLD ? 1 : 2,
                classification == Classification.SMOOTH_FOLD, classification, direction));
    }

    /**
     * Reports the earliest arrival, an immutable copy of all arrivals and this call's diagnostic
     * counters.
     */
    private Detection result(Status status, String reason) {
        return new Detection(status, events.isEmpty() ? null : events.getFirst(), topology,
                rootScan.mathematicalCount(), machState.snapshot(), reason, List.copyOf(events),
                rootScan, shortlisted, domainEdges, grazes, duplicates, overflow);
    }

    private void watermark(@Nullable ListenerSample listener) {
        previousReceive = listener == null ? Double.NaN : listener.receiveTimeSeconds();
        previousListener = listener == null ? null : listener.position();
    }

    /**
     * Clears qualification, support cache, cursor, Mach run and watermark; mediumEpoch and
     * crossingOrdinal keep counting.
     */
    public void reset() {
        Arrays.fill(qualified, 0L);
        sampledHistory = null;
        lastSequence = 0L;
        lastSampleTime = Double.NaN;
        Arrays.fill(supportSequences, 0L);
        latestSupportedEmission = Double.NEGATIVE_INFINITY;
        lastMotionEpoch = -1L;
        listenerEpoch = -1L;
        dimension = null;
        speed = Double.NaN;
        machState.reset();
        watermark(null);
        topology = SonicBoomTopologyState.Topology.INVALID;
    }

    public SupersonicRunState.Observation machSnapshot() { return machState.snapshot(); }
    public SonicBoomTopologyState.Topology topology() { return topology; }

    /**
     * Uses the same delay window as the sweep gate in update.
     */
    public boolean hasDeliverableSupport(double receiveTime) {
        return latestSupportedEmission + MAXIMUM_ANALYSIS_DELAY_SECONDS >= receiveTime;
    }

    public enum Classification { SMOOTH_FOLD, PIECEWISE_VERTEX }
    public enum Status {
        INVALID_INPUT, DIMENSION_MISMATCH, DUPLICATE_OR_ROLLBACK, INELIGIBLE,
        SAME_OWNER_SUPPRESSED, MACH_NOT_AUTHORIZED, COLD_SUPERSONIC_RUN,
        INSUFFICIENT_HISTORY, UNRELIABLE_TRAJECTORY, OUT_OF_RANGE, NO_ROOT,
        AUDIBLE_ROOT, ARRIVAL
    }
    public record ListenerSample(double receiveTimeSeconds, Vec3 position, ResourceKey<Level> dimension,
                                 long acousticEpoch, boolean continuityAccepted) {
        public ListenerSample(double time, Vec3 position, ResourceKey<Level> dimension, long epoch) {
            this(time, position, dimension, epoch, false);
        }

        public ListenerSample {
            Objects.requireNonNull(position);
            Objects.requireNonNull(dimension);
        }

        public static ListenerSample observed(double time, ResourceKey<Level> dimension,
                                              ListenerAcousticEpochTracker.Observation observation) {
            // Continuity counts as accepted only for an accepted, non-reset observation with a
            // reliable velocity.
            return new ListenerSample(time, observation.position(), dimension,
                    observation.epoch(), observation.accepted() && !observation.reset()
                    && observation.velocityReliable());
        }

        /**
         * A sample needs a finite non-negative time, a positive acoustic epoch and a finite
         * position.
         */
        boolean valid() {
            return Double.isFinite(receiveTimeSeconds) && receiveTimeSeconds >= 0.0D
                    && acousticEpoch > 0L && Double.isFinite(position.x)
                    && Double.isFinite(position.y) && Double.isFinite(position.z);
        }
    }
    public record Detection(Status status, @Nullable SonicBoomArrival arrival,
                            SonicBoomTopologyState.Topology topology, int rootCount,
                            SupersonicRunState.Observation mach, String reason,
                            List<SonicBoomArrival> arrivals, RetardedTimeSolver.OwnerScan evidence,
                            int shortlistedCandidates, int domainEdges, int grazes,
                            int duplicateRejects, int eventCapacityRejects) {
        public boolean emitted() { return !arrivals.isEmpty(); }
        public boolean causalAbsenceProven() { return false; }
    }
}
