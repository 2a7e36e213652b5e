/*
 * Finds the point on a short piecewise-linear source trajectory from which the sound reaching a
 * listener at a given receive time was emitted. It returns the playback phase accumulated there,
 * the Doppler-scaled playback rate and, optionally, an interpolated emission frame. A span holds
 * one to eight segments, each pairing two emission frames with a straight-line path, and the
 * retarded-time solver scans those paths and calls back once per candidate root. Among candidates
 * that pass the activity and rate checks, the one whose emission time is closest to the caller's
 * expected emission time wins, and null is returned when none pass.
 */
package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Phase interpolation across a finite emitted-pose trajectory. */
public final class SignalTrajectorySpan {
    private final List<Segment> segments;
    /**
     * Kept parallel to segments, so the index the solver reports for a path also selects the
     * matching segment.
     */
    private final List<AcousticTrajectorySegment> paths;

    public SignalTrajectorySpan(List<Segment> segments) {
        if (segments.isEmpty() || segments.size() > 8) {
            throw new IllegalArgumentException("native trajectory complexity");
        }
        this.segments = List.copyOf(segments);
        ArrayList<AcousticTrajectorySegment> values = new ArrayList<>(segments.size());
        for (Segment segment : segments) {
            values.add(segment.path());
        }
        this.paths = List.copyOf(values);
    }

    public int size() {
        return segments.size();
    }

    public @Nullable Sample sample(
            double receiveTimeSeconds,
            Vec3 listener,
            Vec3 listenerVelocity,
            double acousticSpeed,
            double expectedEmissionTimeSeconds,
            RetardedTimeSolver solver,
            RetardedTimeSolver.OwnerScanState scratch) {
        return sample(receiveTimeSeconds, listener, listenerVelocity, acousticSpeed,
                expectedEmissionTimeSeconds, solver, scratch, true);
    }

    public @Nullable Sample sample(
            double receiveTimeSeconds,
            Vec3 listener,
            Vec3 listenerVelocity,
            double acousticSpeed,
            double expectedEmissionTimeSeconds,
            RetardedTimeSolver solver,
            RetardedTimeSolver.OwnerScanState scratch,
            boolean resolveEmission) {
        // Single-element arrays let the solver callback replace the best candidate, since a lambda
        // cannot reassign captured locals.
        Sample[] best = new Sample[1];
        double[] bestDistance = new double[]{Double.POSITIVE_INFINITY};
        solver.scanSegments(paths, listener, receiveTimeSeconds, acousticSpeed, scratch,
                (emitted, index, epoch, residual, derivative) -> {
                    Segment segment = segments.get(index);
                    AcousticTrajectorySegment path = paths.get(index);
                    AcousticEmissionFrame left = segment.start;
                    AcousticEmissionFrame right = segment.end;
                    double duration = right.sourceTimeSeconds() - left.sourceTimeSeconds();
                    // Local time is clamped to [0, duration], so a root slightly outside the
                    // segment still interpolates between its two frames.
                    double local = Math.max(0.0, Math.min(duration, emitted - left.sourceTimeSeconds()));
                    // A root within 1e-10 s of the segment end counts as landing on the end frame,
                    // which then supplies pitch and activity.
                    boolean exact = local >= duration - 1.0e-10;
                    boolean topologyBoundary = left.controlEpoch() != right.controlEpoch();
                    AcousticEmissionFrame candidate = exact ? right : left;
                    // A candidate whose chosen frame is inactive per EmittedSignalLedger is
                    // dropped, unless it lies strictly inside the segment with an active end frame
                    // and a start frame whose playback state still reports active.
                    if (!EmittedSignalLedger.active(candidate)
                            && (exact || !EmittedSignalLedger.active(right)
                            || !left.playbackState().active())) {
                        return;
                    }
                    Vec3 position = path.positionAt(emitted);
                    Vec3 toListener = listener.subtract(position).normalize();
                    double sourceRelative = acousticSpeed - toListener.dot(path.velocity());
                    // Doppler ratio (c - n·vListener)/(c - n·vSource), with n the unit vector from
                    // the emitted position to the listener; c = 343 with the source closing at
                    // 34.3 along n and a still listener gives 343/308.7, about 1.111.
                    double rho = (acousticSpeed - toListener.dot(listenerVelocity)) / sourceRelative;
                    // Pitch ramps linearly across the segment, but a control-epoch change between
                    // the frames holds the start pitch until the end frame is reached.
                    double pitch = exact
                            ? right.authoredPitch()
                            : left.authoredPitch() + (topologyBoundary
                            ? 0.0
                            : (right.authoredPitch() - left.authoredPitch()) * local / duration);
                    // Rejects non-finite or non-positive ratios and any combined rate pitch*rho
                    // outside 0.25 to 4.0.
                    if (!Double.isFinite(rho) || rho <= 0.0 || pitch * rho < 0.25 || pitch * rho > 4.0) {
                        return;
                    }
                    double emissionDistance = Math.abs(emitted - expectedEmissionTimeSeconds);
                    // The strict comparison keeps the earlier-scanned candidate when two roots are
                    // equally close to the expected emission time.
                    if (emissionDistance >= bestDistance[0]) {
                        return;
                    }
                    // Phase is the integral of the ramping pitch from the segment start: start
                    // pitch 1, end pitch 2, duration 2 and local time 1 add 1 + 1*1*1/4 = 1.25 to
                    // phaseAtStart.
                    double phase = segment.phaseAtStart + left.authoredPitch() * local
                            + (topologyBoundary
                            ? 0.0
                            : (right.authoredPitch() - left.authoredPitch()) * local * local / (2.0 * duration));
                    // With resolveEmission false no root is built and the sample carries a null
                    // emission frame.
                    RetardedRoot root = resolveEmission
                            ? new RetardedRoot(emitted, receiveTimeSeconds, receiveTimeSeconds - emitted,
                            index, 0, residual, derivative, position, path.velocity(),
                            left.dimension(), epoch)
                            : null;
                    best[0] = new Sample(
                            phase,
                            pitch * rho,
                            resolveEmission ? CoherentDelayedPresentationCursor.interpolate(left, right, root) : null,
                            rho);
                    bestDistance[0] = emissionDistance;
                });
        return best[0];
    }

    public record Segment(
            AcousticEmissionFrame start,
            AcousticEmissionFrame end,
            double phaseAtStart,
            AcousticTrajectorySegment path) {
        /**
         * Derives the path from the two frames: velocity is displacement divided by the
         * source-time gap, and dimension and motion epoch come from the start frame.
         */
        public Segment(AcousticEmissionFrame start, AcousticEmissionFrame end, double phaseAtStart) {
            this(start, end, phaseAtStart, new AcousticTrajectorySegment(
                    start.sourceTimeSeconds(),
                    end.sourceTimeSeconds(),
                    start.position(),
                    end.position().subtract(start.position())
                            .scale(1.0 / (end.sourceTimeSeconds() - start.sourceTimeSeconds())),
                    start.dimension(),
                    start.motionEpoch()));
        }
    }

    public record Sample(
            double phase,
            double physicalRate,
            @Nullable AcousticEmissionFrame emission,
            double rho) {
    }
}
