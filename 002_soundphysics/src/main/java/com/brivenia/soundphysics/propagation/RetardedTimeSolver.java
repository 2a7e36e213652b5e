/*
 * Finds the emission times at which sound leaving a source that moves along straight segments
 * reaches a fixed listener at a given receive time. Each segment reduces to a quadratic in local
 * emission time, solved in rescaled units. Candidate roots are clipped to the segment and the
 * receive time, then checked against the distance equation before squaring. The list path sorts
 * and merges roots across segments, and the emission-history path streams them through an
 * accumulator. A hinted path restarts at the last accepted root's segment through caller-owned
 * HistorySearchState, and the owner scans count and visit every root through OwnerScanState.
 */
package com.brivenia.soundphysics.propagation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * Finite-history retarded-time solver.
 *
 * <p>This solver solves the causal equation
 * {@code distance(listener_at_reception, source_at_emission) == c * (t_receive - t_emission)}
 * over piecewise-linear source trajectories.</p>
 */
public final class RetardedTimeSolver {
    /**
     * Fallback speed, in position units per second, used when a constructor gets a non-finite or
     * non-positive speed. The residual tolerances below use the same length units.
     */
    public static final double DEFAULT_SPEED_OF_SOUND = 343.0;
    /**
     * Bound on |1 − (speed/c)²| within which a segment is treated as moving at the speed of sound
     * and solved with the linear formula. It also lowers the Mach limit that the hinted path
     * accepts.
     */
    public static final double DEFAULT_LINEAR_RELATIVE_TOLERANCE = 1.0e-9;
    /**
     * Relative band around zero, scaled by the larger of 1, b² and 4ac, inside which the
     * discriminant counts as a double root.
     */
    public static final double DEFAULT_DISCRIMINANT_RELATIVE_TOLERANCE = 1.0e-12;
    /**
     * Absolute seconds added to every time tolerance; Tolerances.DEFAULT and normalized() also
     * reuse this value as the relative time factor.
     */
    public static final double DEFAULT_TIME_TOLERANCE_SECONDS = 1.0e-9;
    /**
     * Absolute part of the allowed gap between the source-to-listener distance and speed × delay.
     */
    public static final double DEFAULT_RESIDUAL_ABSOLUTE_TOLERANCE_BLOCKS = 1.0e-7;
    /**
     * Relative part of that gap, multiplied by the larger of 1, the distance and speed × delay.
     */
    public static final double DEFAULT_RESIDUAL_RELATIVE_TOLERANCE = 1.0e-9;

    /**
     * Normalized at construction, so every entry is finite and positive.
     */
    private final Tolerances tolerances;
    /**
     * Used by the overloads that take no speed; always finite and positive.
     */
    private final double defaultSpeedOfSound;

    /**
     * Reusable scratch state for hinted queries. Instances are not synchronized: callers
     * must use one instance from the same thread that owns the query and validated history.
     */
    public static final class HistorySearchState implements HistoryCandidateSink {
        /**
         * Which segment produced the last hinted answer, relative to the remembered one; NONE
         * after a miss, a reset or a commit.
         */
        public enum Hit {
            NONE,
            PREVIOUS_SEGMENT,
            FORWARD_NEIGHBOR,
            BACKWARD_NEIGHBOR
        }

        /**
         * True only between a successful commit and the next invalidate or failed commit.
         */
        private boolean hintValid;
        /**
         * Compared by reference in resolve, so a different history object with identical contents
         * is a miss.
         */
        private AcousticEmissionHistory history;
        /**
         * Newest frame ordinal at commit time. resolve proceeds only if the history has not
         * advanced or has advanced by exactly one frame.
         */
        private long newestFrameOrdinal;
        /**
         * Ordinal of the frame that starts the accepted root's segment. resolve turns it back into
         * whatever index that frame has when the next query runs.
         */
        private long startFrameOrdinal;
        private Object dimension;
        /**
         * -1 marks "no hint"; commit never stores a negative epoch.
         */
        private long motionEpoch = -1L;
        /**
         * Raw bits of the accepted speed, so any change in the speed, however small, is a miss.
         */
        private long speedOfSoundBits;
        private Hit hit = Hit.NONE;

        /**
         * Time tolerances installed by resetCandidates for the current query and used only by
         * sameEmissionTime.
         */
        private double timeAbsoluteTolerance;
        private double timeRelativeTolerance;
        /**
         * hasCandidate records that at least one root arrived; ambiguous records that a root with
         * a different emission time arrived after it.
         */
        private boolean hasCandidate;
        private boolean ambiguous;
        /**
         * Flattened copy of the best root so far, in sink parameter order, so no object is
         * allocated until the final root is materialized.
         */
        private double emissionTime;
        private double delay;
        private double residual;
        private double derivative;
        private int segmentIndex;
        private double startTime;
        private double endTime;
        private double startX;
        private double startY;
        private double startZ;
        private double velocityX;
        private double velocityY;
        private double velocityZ;
        private double emissionX;
        private double emissionY;
        private double emissionZ;
        private Object candidateDimension;
        private long candidateMotionEpoch;

        /**
         * Drops the hint and any candidate, and reports whether a hint had been held.
         */
        public boolean invalidate() {
            boolean hadState = hintValid;
            hintValid = false;
            history = null;
            dimension = null;
            motionEpoch = -1L;
            hit = Hit.NONE;
            resetCandidates(0.0, 0.0);
            return hadState;
        }

        /**
         * Remembers where the accepted root came from, so the next query can start there. The
         * root's segment index must name a segment of this history (0 to size − 2), the speed must
         * be finite and positive and the epoch non-negative; otherwise the state is cleared
         * instead. Call it after each accepted root, whether that root came from the hinted solve
         * or the full solve.
         */
        public void commit(
                AcousticEmissionHistory acceptedHistory,
                RetardedRoot root,
                double acceptedSpeedOfSound,
                Object acceptedDimension,
                long acceptedMotionEpoch
        ) {
            if (acceptedHistory == null
                    || root == null
                    || root.segmentIndex() < 0
                    || root.segmentIndex() >= acceptedHistory.size() - 1
                    || !Double.isFinite(acceptedSpeedOfSound)
                    || acceptedSpeedOfSound <= 0.0
                    || acceptedMotionEpoch < 0L) {
                invalidate();
                return;
            }
            history = acceptedHistory;
            dimension = acceptedDimension;
            motionEpoch = acceptedMotionEpoch;
            // An ordinal is stored rather than the index; resolve asks the history for the segment
            // that currently starts at this ordinal.
            startFrameOrdinal = acceptedHistory.frameOrdinalAt(root.segmentIndex());
            newestFrameOrdinal = acceptedHistory.newestFrameOrdinal();
            speedOfSoundBits = Double.doubleToRawLongBits(acceptedSpeedOfSound);
            hintValid = true;
            hit = Hit.NONE;
        }

        public Hit lastHit() {
            return hit;
        }

        /**
         * Returns the segment index at which to start the hinted search, or −1 when any remembered
         * condition differs. The conditions are: the same history object, a bitwise equal speed,
         * the same dimension and epoch, and a newest ordinal that moved by 0 or 1. Example:
         * committed with newest ordinal 40, a query seeing 41 proceeds, while one seeing 42 or 39
         * returns −1.
         */
        private int resolve(
                AcousticEmissionHistory acceptedHistory,
                double acceptedSpeedOfSound,
                Object expectedDimension,
                long expectedMotionEpoch
        ) {
            // Cleared on every lookup, so a failed query never reports the previous hit.
            hit = Hit.NONE;
            if (!hintValid
                    || history != acceptedHistory
                    || speedOfSoundBits != Double.doubleToRawLongBits(acceptedSpeedOfSound)
                    || !Objects.equals(dimension, expectedDimension)
                    || motionEpoch != expectedMotionEpoch) {
                return -1;
            }

            long currentNewest = acceptedHistory.newestFrameOrdinal();
            if (currentNewest != newestFrameOrdinal && currentNewest != newestFrameOrdinal + 1L) {
                return -1;
            }
            // trySolveHintedUnique treats any negative index returned here as a miss.
            return acceptedHistory.segmentIndexForStartOrdinal(startFrameOrdinal);
        }

        /**
         * Starts a new query: forgets the candidate and the ambiguity flag and installs the
         * tolerances used to compare emission times.
         */
        private void resetCandidates(double absoluteTolerance, double relativeTolerance) {
            timeAbsoluteTolerance = absoluteTolerance;
            timeRelativeTolerance = relativeTolerance;
            hasCandidate = false;
            ambiguous = false;
        }

        /**
         * True when exactly one distinct emission time has been seen. Once ambiguous, the state
         * stays so until the next reset.
         */
        private boolean hasOneCandidate() {
            return hasCandidate && !ambiguous;
        }

        /**
         * The tolerance is absolute plus relative times the larger magnitude, floored at 1.
         * Example with 1e-9 for both: 100.0 and 100.0000001 differ by 1e-7, which is within 1e-9 +
         * 1e-9·100 = 1.01e-7, so they count as one root.
         */
        private boolean sameEmissionTime(double first, double second) {
            double scale = Math.max(Math.abs(first), Math.abs(second));
            double tolerance = timeAbsoluteTolerance + timeRelativeTolerance * Math.max(1.0, scale);
            return Math.abs(first - second) <= tolerance;
        }

        /**
         * Branch flags are ignored here, because the hinted query returns one root and reports
         * neither flag.
         */
        @Override
        public void markLinearBranch() {
        }

        @Override
        public void markTangent() {
        }

        /**
         * Keeps the first root. A later root at a different emission time marks the query
         * ambiguous without replacing the kept one. A root at the same time replaces it only if it
         * is better: a smaller residual, then a higher segment index.
         */
        @Override
        public void accept(
                double rootEmissionTime,
                double rootDelay,
                double rootResidual,
                double rootDerivative,
                int rootSegmentIndex,
                double rootStartTime,
                double rootEndTime,
                double rootStartX,
                double rootStartY,
                double rootStartZ,
                double rootVelocityX,
                double rootVelocityY,
                double rootVelocityZ,
                double rootEmissionX,
                double rootEmissionY,
                double rootEmissionZ,
                Object rootDimension,
                long rootMotionEpoch
        ) {
            if (!hasCandidate) {
                setCandidate(
                        rootEmissionTime,
                        rootDelay,
                        rootResidual,
                        rootDerivative,
                        rootSegmentIndex,
                        rootStartTime,
                        rootEndTime,
                        rootStartX,
                        rootStartY,
                        rootStartZ,
                        rootVelocityX,
                        rootVelocityY,
                        rootVelocityZ,
                        rootEmissionX,
                        rootEmissionY,
                        rootEmissionZ,
                        rootDimension,
                        rootMotionEpoch
                );
                return;
            }

            // Ambiguity is sticky: no later root can clear it, and the kept root is left
            // unchanged.
            if (!sameEmissionTime(emissionTime, rootEmissionTime)) {
                ambiguous = true;
                return;
            }
            if (better(rootResidual, rootSegmentIndex, residual, segmentIndex)) {
                setCandidate(
                        rootEmissionTime,
                        rootDelay,
                        rootResidual,
                        rootDerivative,
                        rootSegmentIndex,
                        rootStartTime,
                        rootEndTime,
                        rootStartX,
                        rootStartY,
                        rootStartZ,
                        rootVelocityX,
                        rootVelocityY,
                        rootVelocityZ,
                        rootEmissionX,
                        rootEmissionY,
                        rootEmissionZ,
                        rootDimension,
                        rootMotionEpoch
                );
            }
        }

        /**
         * Overwrites every stored field, so nothing from an earlier root survives.
         */
        private void setCandidate(
                double rootEmissionTime,
                double rootDelay,
                double rootResidual,
                double rootDerivative,
                int rootSegmentIndex,
                double rootStartTime,
                double rootEndTime,
                double rootStartX,
                double rootStartY,
                double rootStartZ,
                double rootVelocityX,
                double rootVelocityY,
                double rootVelocityZ,
                double rootEmissionX,
                double rootEmissionY,
                double rootEmissionZ,
                Object rootDimension,
                long rootMotionEpoch
        ) {
            hasCandidate = true;
            emissionTime = rootEmissionTime;
            delay = rootDelay;
            residual = rootResidual;
            derivative = rootDerivative;
            segmentIndex = rootSegmentIndex;
            startTime = rootStartTime;
            endTime = rootEndTime;
            startX = rootStartX;
            startY = rootStartY;
            startZ = rootStartZ;
            velocityX = rootVelocityX;
            velocityY = rootVelocityY;
            velocityZ = rootVelocityZ;
            emissionX = rootEmissionX;
            emissionY = rootEmissionY;
            emissionZ = rootEmissionZ;
            candidateDimension = rootDimension;
            candidateMotionEpoch = rootMotionEpoch;
        }
    }

    /**
     * Receives roots from solveHistorySegment and appendHistoryRoot as flat values.
     * markLinearBranch is called for each segment solved near the speed of sound, and markTangent
     * for each near-zero discriminant. Both calls come before any root of that segment reaches
     * accept, even if the segment then yields no root. Roots of one segment arrive earliest first.
     */
    interface HistoryCandidateSink {
        default void markLinearBranch() {
        }

        default void markTangent() {
        }

        /**
         * Arguments are the emission time, the delay (never negative), the residual |range −
         * c·delay|, the derivative c − u·v and the segment index. They are followed by the
         * segment's start and end times, start position and velocity, the source position at
         * emission, and the segment's dimension and epoch.
         */
        void accept(
                double emissionTime,
                double delay,
                double residual,
                double derivative,
                int segmentIndex,
                double startTime,
                double endTime,
                double startX,
                double startY,
                double startZ,
                double velocityX,
                double velocityY,
                double velocityZ,
                double emissionX,
                double emissionY,
                double emissionZ,
                Object dimension,
                long motionEpoch
        );
    }

    /**
     * Called once per merged root by an owner scan, in the order the scan meets them: segment by
     * segment, earlier root first within a segment.
     */
    @FunctionalInterface
    public interface OwnerRootVisitor {
        /**
         * The residual and derivative are those of the root kept after boundary merging.
         */
        void accept(
                double emissionTime,
                int segmentIndex,
                long motionEpoch,
                double residual,
                double derivative
        );
    }

    /**
     * Result of an owner scan. Unsupported segments are counted explicitly.
     */
    public record OwnerScan(
            int mathematicalCount,
            int selectedCount,
            int examinedSegments,
            int unsupportedSegments,
            boolean completeScan,
            boolean completeCoverage
    ) {
    }

    /**
     * Scratch sink for the owner scans. It counts roots, merges a root sitting on the shared
     * endpoint of two consecutive segments into one, and forwards each kept root to the visitor.
     * As an inner class it reads the enclosing solver's time tolerances, so it must be created
     * from a solver instance. Each instance should serve one scan at a time, since reset clears
     * it.
     */
    public final class OwnerScanState implements HistoryCandidateSink {
        private OwnerRootVisitor visitor;
        /**
         * Receive time of the current scan, used to size the merge tolerance.
         */
        private double receive;
        /**
         * The fields from emission through epoch hold the pending root. It is not counted yet,
         * because the next segment may produce its duplicate.
         */
        private double emission;
        private double end;
        private double residual;
        private double derivative;
        private int segment;
        private long epoch;
        /**
         * Number of roots flushed so far in the current scan.
         */
        private int count;
        private boolean pending;

        /**
         * Must run before each scan, or the count of an earlier scan would carry over. A root left
         * pending from an earlier scan is dropped without being counted.
         */
        private void reset(OwnerRootVisitor owner, double receiveTime) {
            visitor = owner;
            receive = receiveTime;
            count = 0;
            pending = false;
        }

        /**
         * Treats the new root as a duplicate of the pending one when it lies on the next segment
         * with the same epoch, and both roots, the pending segment's end and this segment's start
         * all lie within the interval tolerance of one another. A duplicate replaces the pending
         * root without a count; anything else flushes the pending root first. Example: 4.999999999
         * on segment 3 ending at 5.0, then 5.0 on segment 4 starting at 5.0, count once, keeping
         * segment 4's values.
         */
        @Override
        public void accept(
                double rootEmission,
                double rootDelay,
                double rootResidual,
                double rootDerivative,
                int rootSegment,
                double rootStart,
                double rootEnd,
                double px,
                double py,
                double pz,
                double vx,
                double vy,
                double vz,
                double ex,
                double ey,
                double ez,
                Object dimension,
                long motionEpoch
        ) {
            // The tolerance is sized from the new root's segment and the receive time.
            double eps = intervalTimeTolerance(rootStart, rootEnd, receive);
            boolean negligibleGap = pending
                    && rootSegment == segment + 1
                    && motionEpoch == epoch
                    && Math.abs(emission - end) <= eps
                    && Math.abs(rootEmission - rootStart) <= eps
                    && Math.abs(end - rootStart) <= eps
                    && Math.abs(emission - rootEmission) <= eps;
            if (!negligibleGap) {
                flush();
            }
            // In a merge the newer copy always wins, whatever its residual.
            emission = rootEmission;
            end = rootEnd;
            residual = rootResidual;
            derivative = rootDerivative;
            segment = rootSegment;
            epoch = motionEpoch;
            pending = true;
        }

        /**
         * Counts and emits the pending root, if any. Scans call it once after the last segment so
         * that the final root is not lost.
         */
        private void flush() {
            if (!pending) {
                return;
            }
            count++;
            if (visitor != null) {
                visitor.accept(emission, segment, epoch, residual, derivative);
            }
            pending = false;
        }
    }

    /**
     * Default tolerances and DEFAULT_SPEED_OF_SOUND.
     */
    public RetardedTimeSolver() {
        this(Tolerances.DEFAULT, DEFAULT_SPEED_OF_SOUND);
    }

    public RetardedTimeSolver(Tolerances tolerances) {
        this(tolerances, DEFAULT_SPEED_OF_SOUND);
    }

    public RetardedTimeSolver(double defaultSpeedOfSound) {
        this(Tolerances.DEFAULT, defaultSpeedOfSound);
    }

    /**
     * Null tolerances become DEFAULT, and other tolerances are normalized, so a zero, negative or
     * non-finite entry falls back to its default. The speed falls back the same way.
     */
    public RetardedTimeSolver(Tolerances tolerances, double defaultSpeedOfSound) {
        this.tolerances = tolerances == null ? Tolerances.DEFAULT : tolerances.normalized();
        this.defaultSpeedOfSound = Double.isFinite(defaultSpeedOfSound) && defaultSpeedOfSound > 0.0
                ? defaultSpeedOfSound
                : DEFAULT_SPEED_OF_SOUND;
    }

    public Tolerances tolerances() {
        return tolerances;
    }

    public double defaultSpeedOfSound() {
        return defaultSpeedOfSound;
    }

    /**
     * Solves one segment at this solver's default speed, in the segment's own dimension and epoch.
     */
    public RetardedSolutionSet solve(
            AcousticTrajectorySegment segment,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds
    ) {
        return solve(segment, listenerPositionAtReceive, receiveTimeSeconds, defaultSpeedOfSound);
    }

    /**
     * Builds a new solver with default tolerances on every call, so tolerances configured
     * elsewhere never apply here.
     */
    public static RetardedSolutionSet solveSegment(
            AcousticTrajectorySegment segment,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound
    ) {
        return new RetardedTimeSolver().solve(segment, listenerPositionAtReceive, receiveTimeSeconds, speedOfSound);
    }

    /** Solves against the segment's own dimension and motion epoch. */
    public RetardedSolutionSet solve(
            AcousticTrajectorySegment segment,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound
    ) {
        // The expected dimension and epoch come from the segment itself, so this path cannot
        // report a mismatch. A segment with a negative epoch is rejected as INVALID_INPUT by the
        // list solver.
        if (segment == null) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.INVALID_SEGMENT);
        }
        return solve(
                List.of(segment),
                listenerPositionAtReceive,
                receiveTimeSeconds,
                speedOfSound,
                segment.dimension(),
                segment.motionEpoch()
        );
    }

    /** Alias that takes the receive time before the listener position. */
    public RetardedSolutionSet solve(
            AcousticTrajectorySegment segment,
            double receiveTimeSeconds,
            Vec3 listenerPositionAtReceive,
            double speedOfSound
    ) {
        // Only the argument order differs; overload resolution selects it from the
        // double-then-Vec3 signature.
        return solve(segment, listenerPositionAtReceive, receiveTimeSeconds, speedOfSound);
    }

    /** Convenience overload for single-segment callers. */
    public RetardedSolutionSet solve(
            AcousticTrajectorySegment segment,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound,
            Object expectedDimension,
            long expectedMotionEpoch
    ) {
        // Wraps the segment in a one-element list; a null segment is reported as INVALID_SEGMENT
        // rather than EMPTY_HISTORY.
        if (segment == null) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.INVALID_SEGMENT);
        }
        return solve(
                List.of(segment),
                listenerPositionAtReceive,
                receiveTimeSeconds,
                speedOfSound,
                expectedDimension,
                expectedMotionEpoch
        );
    }

    /** Explicit-dimension alias that takes the receive time before the listener position. */
    public RetardedSolutionSet solve(
            AcousticTrajectorySegment segment,
            double receiveTimeSeconds,
            Vec3 listenerPositionAtReceive,
            double speedOfSound,
            Object expectedDimension,
            long expectedMotionEpoch
    ) {
        return solve(
                segment,
                listenerPositionAtReceive,
                receiveTimeSeconds,
                speedOfSound,
                expectedDimension,
                expectedMotionEpoch
        );
    }

    /**
     * Finds the causal roots on the supplied trajectory segments.
     *
     * <p>Only segments matching the expected dimension and motion epoch are solved; invalid and
     * mismatching segments are counted to pick the rejection reason when nothing matches. At most
     * the oldest and newest distinct roots are returned.</p>
     */
    public RetardedSolutionSet solve(
            Iterable<AcousticTrajectorySegment> segmentIterable,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound,
            Object expectedDimension,
            long expectedMotionEpoch
    ) {
        // Inputs are checked before the iterable is read. A bad listener, time, speed or epoch
        // therefore gives INVALID_INPUT even for a null or empty iterable.
        if (!finite(listenerPositionAtReceive)
                || !Double.isFinite(receiveTimeSeconds)
                || !Double.isFinite(speedOfSound)
                || speedOfSound <= 0.0
                || expectedMotionEpoch < 0L) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.INVALID_INPUT);
        }
        if (segmentIterable == null) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.EMPTY_HISTORY);
        }

        // These counters choose the rejection reason when no segment matches.
        int visitedSegments = 0;
        int invalidSegments = 0;
        int dimensionMismatches = 0;
        int versionMismatches = 0;
        boolean sawAcceptableSegment = false;
        boolean anyLinearBranch = false;
        boolean anyTangent = false;
        List<Candidate> candidates = new ArrayList<>();

        // Segments are filtered in order: null or non-finite first, then dimension, then epoch.
        // Only the first failing test is counted for each segment.
        for (AcousticTrajectorySegment segment : segmentIterable) {
            visitedSegments++;
            if (segment == null || !segment.isFinite()) {
                invalidSegments++;
                continue;
            }
            if (!Objects.equals(expectedDimension, segment.dimension())) {
                dimensionMismatches++;
                continue;
            }
            if (segment.motionEpoch() != expectedMotionEpoch) {
                versionMismatches++;
                continue;
            }

            sawAcceptableSegment = true;
            // Each accepted segment yields up to two roots, each already checked within the
            // segment's own time window.
            SegmentSolveResult segmentResult = solveCandidatesForSegment(
                    segment,
                    listenerPositionAtReceive,
                    receiveTimeSeconds,
                    speedOfSound
            );
            anyLinearBranch |= segmentResult.linearBranchUsed;
            anyTangent |= segmentResult.tangent;
            candidates.addAll(segmentResult.candidates);
        }

        // An empty iterable gives EMPTY_HISTORY; one made only of nulls counts them as invalid
        // instead.
        if (visitedSegments == 0) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.EMPTY_HISTORY);
        }

        // A specific reason is reported only when every rejected segment failed the same way. A
        // mix, or any invalid segment, gives INVALID_SEGMENT. Example: two dimension mismatches
        // and one epoch mismatch yield INVALID_SEGMENT.
        if (!sawAcceptableSegment) {
            if (dimensionMismatches > 0 && versionMismatches == 0 && invalidSegments == 0) {
                return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.DIMENSION_MISMATCH);
            }
            if (versionMismatches > 0 && dimensionMismatches == 0 && invalidSegments == 0) {
                return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.EPOCH_MISMATCH);
            }
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.INVALID_SEGMENT);
        }

        // Sorts by emission time, then segment index, then residual. Duplicates from neighbouring
        // segments become adjacent, and the outcome does not depend on iteration order.
        candidates.sort(Comparator
                .comparingDouble((Candidate candidate) -> candidate.root.emissionTime())
                .thenComparingInt(candidate -> candidate.root.segmentIndex())
                .thenComparingDouble(candidate -> candidate.root.equationResidual()));

        // Merges each run of roots whose emission time matches the last kept root and keeps the
        // better one: lower residual, then higher segment index. Each comparison uses the kept
        // root, whose time can change when a better root replaces it.
        List<RetardedRoot> uniqueRoots = new ArrayList<>();
        for (Candidate candidateWrapper : candidates) {
            RetardedRoot candidate = candidateWrapper.root;
            if (uniqueRoots.isEmpty()
                    || !sameEmissionTime(uniqueRoots.get(uniqueRoots.size() - 1).emissionTime(), candidate.emissionTime())) {
                uniqueRoots.add(candidate);
                continue;
            }

            RetardedRoot existing = uniqueRoots.get(uniqueRoots.size() - 1);
            if (better(candidate, existing)) {
                uniqueRoots.set(uniqueRoots.size() - 1, candidate);
            }
        }

        // With three or more distinct roots, only the oldest and newest are kept and the ones in
        // between are dropped.
        if (uniqueRoots.size() > 2) {
            RetardedRoot oldest = uniqueRoots.get(0);
            RetardedRoot newest = uniqueRoots.get(uniqueRoots.size() - 1);
            uniqueRoots = new ArrayList<>(List.of(oldest, newest));
        }

        // Nothing survived filtering, although at least one segment was accepted.
        if (uniqueRoots.isEmpty()) {
            RetardedSolutionSet.RejectionReason reason = invalidSegments > 0 && candidates.isEmpty()
                    ? RetardedSolutionSet.RejectionReason.NO_CAUSAL_ROOT
                    : RetardedSolutionSet.RejectionReason.NO_CAUSAL_ROOT;
            return RetardedSolutionSet.empty(reason);
        }

        // Branch ordinals follow the final time order: 0 for the oldest root, 1 for the newest.
        List<RetardedRoot> ordered = new ArrayList<>(uniqueRoots.size());
        for (int i = 0; i < uniqueRoots.size(); i++) {
            ordered.add(uniqueRoots.get(i).withBranchOrdinal(i));
        }
        return RetardedSolutionSet.of(ordered, anyLinearBranch, anyTangent);
    }

    /** Convenience overload that reads the origin context from the first non-null segment. */
    public RetardedSolutionSet solve(
            Iterable<AcousticTrajectorySegment> segments,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound
    ) {
        // Copies the non-null segments first, so the iterable is read only once. The first copied
        // segment supplies the expected dimension and epoch, and later segments that disagree with
        // it are counted as mismatches.
        if (segments == null) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.EMPTY_HISTORY);
        }
        List<AcousticTrajectorySegment> snapshot = new ArrayList<>();
        for (AcousticTrajectorySegment segment : segments) {
            if (segment != null) {
                snapshot.add(segment);
            }
        }
        if (snapshot.isEmpty()) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.EMPTY_HISTORY);
        }
        AcousticTrajectorySegment first = snapshot.get(0);
        return solve(
                snapshot,
                listenerPositionAtReceive,
                receiveTimeSeconds,
                speedOfSound,
                first.dimension(),
                first.motionEpoch()
        );
    }

    /** Explicit-dimension alias for multi-segment solves. */
    public RetardedSolutionSet solve(
            Iterable<AcousticTrajectorySegment> segments,
            double receiveTimeSeconds,
            Vec3 listenerPositionAtReceive,
            double speedOfSound,
            Object expectedDimension,
            long expectedMotionEpoch
    ) {
        return solve(
                segments,
                listenerPositionAtReceive,
                receiveTimeSeconds,
                speedOfSound,
                expectedDimension,
                expectedMotionEpoch
        );
    }

    /**
     * Fast hinted query that returns a materialized unique root only when the neighborhood is a
     * provable cache hit. It never builds a candidate list; ambiguity, exclusion failures, unsupported
     * speeds, and malformed inputs all return {@code null}, directing callers to the normal complete solve.
     */
    public RetardedRoot trySolveHintedUnique(
            AcousticEmissionHistory history,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound,
            Object expectedDimension,
            long expectedMotionEpoch,
            HistorySearchState state
    ) {
        // Any bad argument, or a history with fewer than two frames (and so no segment), returns
        // null; the caller then runs the full solve.
        if (state == null
                || !finite(listenerPositionAtReceive)
                || !Double.isFinite(receiveTimeSeconds)
                || !Double.isFinite(speedOfSound)
                || speedOfSound <= 0.0
                || expectedMotionEpoch < 0L
                || history == null
                || history.size() < 2) {
            return null;
        }

        // The search starts at the segment that produced the committed root.
        int previousSegment = state.resolve(history, speedOfSound, expectedDimension, expectedMotionEpoch);
        if (previousSegment < 0) {
            return null;
        }
        // The exclusion proofs below need a unique answer. With the reported maximum segment speed
        // below the speed of sound, c·(receive − emission) − range strictly decreases as emission
        // time grows, so at most one root exists. The squared Mach ratio must stay below 1 −
        // linearRelativeTolerance, which also keeps segments off the linear branch. Example with c
        // = 343: a fastest speed of 34.3 gives 0.01 and proceeds; 343 gives 1.0 and returns null.
        double maxSpeed = history.maximumSegmentSpeed();
        double previousMachRatio = maxSpeed / speedOfSound;
        double providedLinearCoefficient = previousMachRatio * previousMachRatio;
        double linearCoefficientLimit = 1.0 - tolerances.linearRelativeTolerance;
        if (!Double.isFinite(providedLinearCoefficient)
                || linearCoefficientLimit <= 0.0
                || providedLinearCoefficient >= linearCoefficientLimit) {
            return null;
        }
        // Largest residual that any accepted root in this history could have, used to widen the
        // exclusion tests. NaN means no proof is attempted.
        double residualBound = queryResidualUpperBound(history, receiveTimeSeconds, speedOfSound);
        if (!Double.isFinite(residualBound)) {
            return null;
        }
        // Clears any candidate from an earlier query and installs the time tolerance used to tell
        // roots apart.
        state.resetCandidates(tolerances.timeAbsoluteSeconds, tolerances.timeRelative);

        int firstSegment = previousSegment;
        int lastSegment = previousSegment;
        // Any status other than MATCHING (an invalid or mismatched segment) abandons the hint.
        // MATCHING only means the segment was solved, not that it held a root.
        if (solveHistorySegmentAt(
                history,
                previousSegment,
                listenerPositionAtReceive,
                receiveTimeSeconds,
                speedOfSound,
                expectedDimension,
                expectedMotionEpoch,
                state
        ) != HISTORY_SEGMENT_MATCHING) {
            return null;
        }
        HistorySearchState.Hit hit = HistorySearchState.Hit.NONE;
        // A single root on the remembered segment is the common case. Otherwise the next segment
        // is tried, and the previous segment only if a single root is still missing.
        if (state.hasOneCandidate()) {
            hit = HistorySearchState.Hit.PREVIOUS_SEGMENT;
        } else {
            // The forward neighbour exists only while previousSegment + 1 is below size − 1, the
            // number of segments.
            if (previousSegment + 1 < history.size() - 1) {
                lastSegment = previousSegment + 1;
                if (solveHistorySegmentAt(
                        history,
                        lastSegment,
                        listenerPositionAtReceive,
                        receiveTimeSeconds,
                        speedOfSound,
                        expectedDimension,
                        expectedMotionEpoch,
                        state
                ) != HISTORY_SEGMENT_MATCHING) {
                    return null;
                }
                if (state.hasOneCandidate()) {
                    hit = HistorySearchState.Hit.FORWARD_NEIGHBOR;
                }
            }
            // Runs when the forward step found nothing or was unavailable. If the state is already
            // ambiguous, this step cannot succeed.
            if (hit == HistorySearchState.Hit.NONE && previousSegment > 0) {
                firstSegment = previousSegment - 1;
                if (solveHistorySegmentAt(
                        history,
                        firstSegment,
                        listenerPositionAtReceive,
                        receiveTimeSeconds,
                        speedOfSound,
                        expectedDimension,
                        expectedMotionEpoch,
                        state
                ) != HISTORY_SEGMENT_MATCHING) {
                    return null;
                }
                if (state.hasOneCandidate()) {
                    hit = HistorySearchState.Hit.BACKWARD_NEIGHBOR;
                }
            }
        }

        // Uniqueness is only established inside the searched window; the steps below prove that no
        // root lies outside it.
        if (hit == HistorySearchState.Hit.NONE || !state.hasOneCandidate()) {
            return null;
        }
        // Checks the start frame of the lowest searched segment. If c·delay there exceeds the
        // range by more than the residual bound, the same holds at every earlier frame, so no
        // accepted root can lie earlier.
        boolean lowBoundaryProvablyOutside = excludesEarlier(
                history,
                firstSegment,
                listenerPositionAtReceive,
                receiveTimeSeconds,
                speedOfSound,
                residualBound
        );
        // One extra segment is tried on each side when a proof fails. A second root found there,
        // or a second failed proof, gives null.
        if (!lowBoundaryProvablyOutside && firstSegment > 0) {
            firstSegment--;
            if (solveHistorySegmentAt(
                    history,
                    firstSegment,
                    listenerPositionAtReceive,
                    receiveTimeSeconds,
                    speedOfSound,
                    expectedDimension,
                    expectedMotionEpoch,
                    state
            ) != HISTORY_SEGMENT_MATCHING) {
                return null;
            }
            // A root at a different time on the added segment contradicts uniqueness, so no answer
            // is returned.
            if (!state.hasOneCandidate()) {
                return null;
            }
            lowBoundaryProvablyOutside = excludesEarlier(
                    history,
                    firstSegment,
                    listenerPositionAtReceive,
                    receiveTimeSeconds,
                    speedOfSound,
                    residualBound
            );
        }

        // Mirror test at the end frame of the highest searched segment: the range there must
        // exceed c·delay by more than the bound, which then holds at every later frame.
        boolean highBoundaryProvablyOutside = excludesLater(
                history,
                lastSegment,
                listenerPositionAtReceive,
                receiveTimeSeconds,
                speedOfSound,
                residualBound
        );
        // The upper extension needs a later segment to exist, using the same bound as the
        // forward-neighbour step.
        if (!highBoundaryProvablyOutside && lastSegment + 1 < history.size() - 1) {
            lastSegment++;
            if (solveHistorySegmentAt(
                    history,
                    lastSegment,
                    listenerPositionAtReceive,
                    receiveTimeSeconds,
                    speedOfSound,
                    expectedDimension,
                    expectedMotionEpoch,
                    state
            ) != HISTORY_SEGMENT_MATCHING) {
                return null;
            }
            if (!state.hasOneCandidate()) {
                return null;
            }
            highBoundaryProvablyOutside = excludesLater(
                    history,
                    lastSegment,
                    listenerPositionAtReceive,
                    receiveTimeSeconds,
                    speedOfSound,
                    residualBound
            );
        }
        // Together these conditions make the kept root the only root in the whole history.
        if (!lowBoundaryProvablyOutside || !highBoundaryProvablyOutside || !state.hasOneCandidate()) {
            return null;
        }

        // The hit is derived from the kept root's segment. This can differ from the step that
        // first found a single root, for example when a better duplicate came from a widened
        // segment.
        state.hit = state.segmentIndex == previousSegment
                ? HistorySearchState.Hit.PREVIOUS_SEGMENT
                : state.segmentIndex > previousSegment
                        ? HistorySearchState.Hit.FORWARD_NEIGHBOR
                        : HistorySearchState.Hit.BACKWARD_NEIGHBOR;
        // The root is built only now, with branch ordinal 0; the caller should commit it to
        // refresh the hint.
        return materializeHistoryRoot(
                state.emissionTime,
                state.delay,
                state.residual,
                state.derivative,
                state.segmentIndex,
                state.startTime,
                state.endTime,
                state.startX,
                state.startY,
                state.startZ,
                state.velocityX,
                state.velocityY,
                state.velocityZ,
                state.emissionX,
                state.emissionY,
                state.emissionZ,
                state.candidateDimension,
                state.candidateMotionEpoch,
                receiveTimeSeconds,
                0
        );
    }

    /** Solves over every consecutive frame pair of the emission history. */
    public RetardedSolutionSet solve(
            AcousticEmissionHistory history,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound,
            Object expectedDimension,
            long expectedMotionEpoch
    ) {
        // Uses the same input rules and rejection reasons as the list solver. Here every
        // consecutive frame pair is solved straight from the history, and roots stream into an
        // accumulator instead of a list.
        if (!finite(listenerPositionAtReceive)
                || !Double.isFinite(receiveTimeSeconds)
                || !Double.isFinite(speedOfSound)
                || speedOfSound <= 0.0
                || expectedMotionEpoch < 0L) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.INVALID_INPUT);
        }
        if (history == null || history.size() < 2) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.EMPTY_HISTORY);
        }

        // First and newest mean first and last in arrival order. That is time order when frame
        // times increase with index, since durations must be positive and each segment emits its
        // earlier root first.
        HistoryCandidateAccumulator accumulator = new HistoryCandidateAccumulator(receiveTimeSeconds);
        int visitedSegments = 0;
        int invalidSegments = 0;
        int dimensionMismatches = 0;
        int versionMismatches = 0;
        boolean sawAcceptableSegment = false;
        for (int start = 0; start + 1 < history.size(); start++) {
            visitedSegments++;
            int status = solveHistorySegmentAt(
                    history,
                    start,
                    listenerPositionAtReceive,
                    receiveTimeSeconds,
                    speedOfSound,
                    expectedDimension,
                    expectedMotionEpoch,
                    accumulator
            );
            // MATCHING counts as accepted even when the segment yields no root.
            switch (status) {
                case HISTORY_SEGMENT_MATCHING -> sawAcceptableSegment = true;
                case HISTORY_SEGMENT_INVALID -> invalidSegments++;
                case HISTORY_SEGMENT_DIMENSION_MISMATCH -> dimensionMismatches++;
                case HISTORY_SEGMENT_EPOCH_MISMATCH -> versionMismatches++;
                default -> throw new IllegalStateException("Unknown history segment status " + status);
            }
        }

        if (visitedSegments == 0) {
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.EMPTY_HISTORY);
        }
        // Same reason selection as the list solver: a specific reason only when every segment
        // failed the same way.
        if (!sawAcceptableSegment) {
            if (dimensionMismatches > 0 && versionMismatches == 0 && invalidSegments == 0) {
                return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.DIMENSION_MISMATCH);
            }
            if (versionMismatches > 0 && dimensionMismatches == 0 && invalidSegments == 0) {
                return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.EPOCH_MISMATCH);
            }
            return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.INVALID_SEGMENT);
        }
        // Gives NO_CAUSAL_ROOT when the accepted segments produced no root.
        return accumulator.finish();
    }

    /**
     * Reads frames segmentIndex and segmentIndex + 1, classifies the pair and, if it matches,
     * solves it into the sink. Checks run invalid first, then dimension, then epoch, so a pair
     * failing several tests reports the first one. Both endpoints must carry the expected
     * dimension and epoch.
     */
    private int solveHistorySegmentAt(
            AcousticEmissionHistory history,
            int segmentIndex,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound,
            Object expectedDimension,
            long expectedMotionEpoch,
            HistoryCandidateSink candidates
    ) {
        double startTime = history.sourceTimeSecondsAt(segmentIndex);
        double endTime = history.sourceTimeSecondsAt(segmentIndex + 1);
        double ax = history.positionXAt(segmentIndex);
        double ay = history.positionYAt(segmentIndex);
        double az = history.positionZAt(segmentIndex);
        double bx = history.positionXAt(segmentIndex + 1);
        double by = history.positionYAt(segmentIndex + 1);
        double bz = history.positionZAt(segmentIndex + 1);
        Object startDimension = history.dimensionAt(segmentIndex);
        Object endDimension = history.dimensionAt(segmentIndex + 1);
        long startEpoch = history.motionEpochAt(segmentIndex);
        long endEpoch = history.motionEpochAt(segmentIndex + 1);
        double duration = endTime - startTime;

        // The duration must be positive, so a repeated or backwards timestamp makes the pair
        // invalid. The end frame's dimension and epoch are only compared, not validated.
        if (!Double.isFinite(startTime)
                || !Double.isFinite(endTime)
                || duration <= 0.0
                || !finite(ax, ay, az)
                || !finite(bx, by, bz)
                || startDimension == null
                || startEpoch < 0L) {
            return HISTORY_SEGMENT_INVALID;
        }
        if (!Objects.equals(expectedDimension, startDimension) || !Objects.equals(expectedDimension, endDimension)) {
            return HISTORY_SEGMENT_DIMENSION_MISMATCH;
        }
        if (startEpoch != expectedMotionEpoch || endEpoch != expectedMotionEpoch) {
            return HISTORY_SEGMENT_EPOCH_MISMATCH;
        }

        // A very short duration can overflow the velocity, which the next check catches.
        double invDuration = 1.0 / duration;
        double vx = (bx - ax) * invDuration;
        double vy = (by - ay) * invDuration;
        double vz = (bz - az) * invDuration;
        if (!finite(vx, vy, vz)) {
            return HISTORY_SEGMENT_INVALID;
        }
        solveHistorySegment(
                candidates,
                segmentIndex,
                startTime,
                endTime,
                ax,
                ay,
                az,
                vx,
                vy,
                vz,
                startDimension,
                startEpoch,
                listenerPositionAtReceive.x,
                listenerPositionAtReceive.y,
                listenerPositionAtReceive.z,
                receiveTimeSeconds,
                speedOfSound
        );
        // Returned whether or not a root was found.
        return HISTORY_SEGMENT_MATCHING;
    }

    /**
     * Scans every continuous segment of the owner history; roots duplicated at a shared segment
     * boundary are merged into one.
     */
    public OwnerScan scanOwner(
            AcousticOwnerHistory history,
            Vec3 listen,
            double receive,
            double c,
            OwnerScanState scratch,
            OwnerRootVisitor visitor
    ) {
        // The scratch is required and is reset before validation, so even a rejected call leaves
        // it empty and bound to this visitor.
        java.util.Objects.requireNonNull(scratch, "scratch");
        scratch.reset(visitor, receive);
        // Bad input returns an all-zero scan with completeScan false.
        if (history == null || !finite(listen) || !Double.isFinite(receive) || !Double.isFinite(c) || c <= 0.0) {
            return new OwnerScan(0, 0, 0, 0, false, false);
        }

        int examined = 0;
        int unsupported = 0;
        // Segments that are not continuous are counted as unsupported and are not searched for
        // roots.
        for (int index = 0; index + 1 < history.size(); index++) {
            examined++;
            if (!history.continuousSegment(index)) {
                unsupported++;
                continue;
            }
            AcousticOwnerFrame start = history.frameAt(index);
            AcousticOwnerFrame end = history.frameAt(index + 1);
            // Velocity comes from the two reference positions over the frame interval; the start
            // frame's dimension and epoch are attached.
            double dt = end.sourceTimeSeconds() - start.sourceTimeSeconds();
            Vec3 ps = start.referencePosition();
            Vec3 pe = end.referencePosition();
            solveHistorySegment(
                    scratch,
                    index,
                    start.sourceTimeSeconds(),
                    end.sourceTimeSeconds(),
                    ps.x,
                    ps.y,
                    ps.z,
                    (pe.x - ps.x) / dt,
                    (pe.y - ps.y) / dt,
                    (pe.z - ps.z) / dt,
                    start.dimension(),
                    start.motionEpoch(),
                    listen.x,
                    listen.y,
                    listen.z,
                    receive,
                    c
            );
        }
        // Emits the last pending root.
        scratch.flush();
        // selectedCount caps the count at two, as the solves return at most two roots.
        // completeCoverage asks the history about the interval from 6 seconds before the receive
        // time up to the receive time.
        return new OwnerScan(
                scratch.count,
                Math.min(2, scratch.count),
                examined,
                unsupported,
                true,
                history.hasCompleteCoverage(receive - 6.0, receive)
        );
    }

    /**
     * Emission-history variant of scanOwner. Each frame pair is classified and solved through
     * solveHistorySegmentAt, expecting the history's dimension and the start frame's own epoch. A
     * pair therefore fails only if it is invalid, leaves that dimension or changes epoch across
     * its frames. scratch must not be null.
     */
    public OwnerScan scanEmission(
            AcousticEmissionHistory history,
            Vec3 listen,
            double receive,
            double c,
            OwnerScanState scratch,
            OwnerRootVisitor visitor
    ) {
        scratch.reset(visitor, receive);
        if (history == null || history.isEmpty() || !finite(listen)
                || !Double.isFinite(receive) || !Double.isFinite(c) || c <= 0.0) {
            return new OwnerScan(0, 0, 0, 0, false, false);
        }
        // Counts every pair that was not solved, whatever the reason.
        int invalid = 0;
        // Because the expected epoch is the start frame's own, the epoch test only catches a
        // change between the two frames.
        for (int segment = 0; segment + 1 < history.size(); segment++) {
            if (solveHistorySegmentAt(
                    history,
                    segment,
                    listen,
                    receive,
                    c,
                    history.dimension(),
                    history.motionEpochAt(segment),
                    scratch
            ) != HISTORY_SEGMENT_MATCHING) {
                invalid++;
            }
        }
        scratch.flush();
        // Coverage counts as complete only if every pair was solved.
        return new OwnerScan(
                scratch.count,
                Math.min(2, scratch.count),
                Math.max(0, history.size() - 1),
                invalid,
                true,
                invalid == 0
        );
    }

    /**
     * Solves up to eight caller-built segments; a longer list is refused with an empty, incomplete
     * scan. Segments are numbered by list position, so boundary merging treats list neighbours as
     * consecutive. No segment is filtered, so each must be non-null and carry finite values.
     */
    public OwnerScan scanSegments(
            List<AcousticTrajectorySegment> segments,
            Vec3 listen,
            double receive,
            double c,
            OwnerScanState scratch,
            OwnerRootVisitor visitor
    ) {
        scratch.reset(visitor, receive);
        if (segments == null || segments.size() > 8
                || !finite(listen) || !Double.isFinite(receive)
                || !Double.isFinite(c) || c <= 0.0) {
            return new OwnerScan(0, 0, 0, 0, false, false);
        }
        for (int i = 0; i < segments.size(); i++) {
            AcousticTrajectorySegment s = segments.get(i);
            Vec3 p = s.startPosition();
            Vec3 v = s.velocity();
            solveHistorySegment(
                    scratch,
                    i,
                    s.startTimeSeconds(),
                    s.endTimeSeconds(),
                    p.x,
                    p.y,
                    p.z,
                    v.x,
                    v.y,
                    v.z,
                    s.dimension(),
                    s.motionEpoch(),
                    listen.x,
                    listen.y,
                    listen.z,
                    receive,
                    c
            );
        }
        scratch.flush();
        // Nothing is marked unsupported here, so both completeness flags are true.
        return new OwnerScan(scratch.count, Math.min(2, scratch.count), segments.size(), 0, true, true);
    }

    /** Re-validates a root at the given emission time on one owner segment and forwards it to the sink. */
    void validateOwnerRoot(
            AcousticOwnerHistory history,
            int segment,
            double emission,
            Vec3 listen,
            double receive,
            double c,
            HistoryCandidateSink sink
    ) {
        // Rebuilds the segment the way scanOwner does and passes the emission time as an offset
        // from the segment start with a time scale of 1. appendHistoryRoot then reproduces that
        // time and reapplies the window, clamp, residual and derivative checks. The sink receives
        // the root only if all of them pass.
        AcousticOwnerFrame start = history.frameAt(segment);
        AcousticOwnerFrame end = history.frameAt(segment + 1);
        double dt = end.sourceTimeSeconds() - start.sourceTimeSeconds();
        Vec3 ps = start.referencePosition();
        Vec3 pe = end.referencePosition();
        appendHistoryRoot(
                sink,
                emission - start.sourceTimeSeconds(),
                segment,
                start.sourceTimeSeconds(),
                end.sourceTimeSeconds(),
                ps.x,
                ps.y,
                ps.z,
                (pe.x - ps.x) / dt,
                (pe.y - ps.y) / dt,
                (pe.z - ps.z) / dt,
                start.dimension(),
                start.motionEpoch(),
                listen.x,
                listen.y,
                listen.z,
                receive,
                c,
                1.0
        );
    }

    /**
     * Core per-segment solve. With o = listener − segment start, v the velocity, τ = receive −
     * start and s the local emission time, squaring |o − v·s| = c·(τ − s) gives (c² − v²)s² +
     * 2(o·v − c²τ)s + (c²τ² − |o|²) = 0. It is solved in scaled units, and each real root goes to
     * appendHistoryRoot, which rejects roots outside the segment and the extra root that squaring
     * admits.
     */
    private void solveHistorySegment(
            HistoryCandidateSink candidates,
            int segmentIndex,
            double startTime,
            double endTime,
            double ax,
            double ay,
            double az,
            double vx,
            double vy,
            double vz,
            Object dimension,
            long motionEpoch,
            double listenerX,
            double listenerY,
            double listenerZ,
            double receiveTimeSeconds,
            double speedOfSound
    ) {
        // A segment that starts after the receive time, beyond tolerance, cannot have emitted yet
        // and is skipped.
        double tau = receiveTimeSeconds - startTime;
        double duration = endTime - startTime;
        if (!Double.isFinite(tau)
                || !Double.isFinite(duration)
                || receiveTimeSeconds < startTime - timeTolerance(tau)
                || duration < 0.0) {
            return;
        }

        double ox = listenerX - ax;
        double oy = listenerY - ay;
        double oz = listenerZ - az;
        if (!finite(ox, oy, oz)) {
            return;
        }

        // Rescale lengths and times so the quadratic coefficients stay in a safe numeric range.
        double timeScale = Math.max(1.0, Math.max(Math.abs(tau), Math.abs(duration)));
        // Times are divided by timeScale, and lengths by unitScale, which is at least |o| and at
        // least max(|v|, c)·timeScale. This keeps |τ*|, |o*|, |v*| and c* at or below 1. Example:
        // τ = 2, duration 0.05, |o| = 100, |v| = 10 and c = 343 give timeScale 2, unitScale 686
        // and c* = 1.
        double originMagnitude = norm(ox, oy, oz);
        double speedMagnitude = norm(vx, vy, vz);
        if (!Double.isFinite(originMagnitude) || !Double.isFinite(speedMagnitude)) {
            return;
        }
        double unitScale = Math.max(1.0, originMagnitude);
        // safeMultiply returns NaN on overflow, and Math.max passes NaN through, so the check
        // below then skips the segment.
        unitScale = Math.max(unitScale, safeMultiply(Math.max(speedMagnitude, speedOfSound), timeScale));
        if (!Double.isFinite(unitScale) || unitScale <= 0.0) {
            return;
        }
        double starX = ox * (1.0 / unitScale);
        double starY = oy * (1.0 / unitScale);
        double starZ = oz * (1.0 / unitScale);
        double scaledVx = vx * (timeScale / unitScale);
        double scaledVy = vy * (timeScale / unitScale);
        double scaledVz = vz * (timeScale / unitScale);
        double cScaled = (speedOfSound / unitScale) * timeScale;
        double tauStar = tau / timeScale;
        if (!finite(starX, starY, starZ)
                || !finite(scaledVx, scaledVy, scaledVz)
                || !Double.isFinite(cScaled)
                || !Double.isFinite(tauStar)) {
            return;
        }
        // Coefficients of the scaled quadratic in s* = s / timeScale.
        double cSquared = cScaled * cScaled;
        double speedSquared = dot(scaledVx, scaledVy, scaledVz, scaledVx, scaledVy, scaledVz);
        double a = cSquared - speedSquared;
        double b = 2.0 * (dot(starX, starY, starZ, scaledVx, scaledVy, scaledVz) - cSquared * tauStar);
        double c = cSquared * tauStar * tauStar - dot(starX, starY, starZ, starX, starY, starZ);
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c)) {
            return;
        }

        // The near-Mach test uses the unscaled speed ratio. Example: |v| = 343 with c = 343 gives
        // |1 − 1| = 0 ≤ 1e-9, so the linear branch is taken.
        double linearSpeedRatio = speedMagnitude / speedOfSound;
        double linearSpeedSquared = linearSpeedRatio * linearSpeedRatio;
        boolean nearMach = Double.isFinite(linearSpeedSquared)
                && Math.abs(1.0 - linearSpeedSquared) <= tolerances.linearRelativeTolerance;
        if (nearMach) {
            candidates.markLinearBranch();
        }

        if (nearMach) {
            // Near Mach 1 the quadratic term vanishes, so the equation is solved as linear.
            if (b == 0.0) {
                // With b exactly zero the linear equation has no single root.
                return;
            }
            // a is treated as zero, leaving b·s* + c = 0.
            double root = -c / b;
            if (Double.isFinite(root)) {
                appendHistoryRoot(
                        candidates,
                        root,
                        segmentIndex,
                        startTime,
                        endTime,
                        ax,
                        ay,
                        az,
                        vx,
                        vy,
                        vz,
                        dimension,
                        motionEpoch,
                        listenerX,
                        listenerY,
                        listenerZ,
                        receiveTimeSeconds,
                        speedOfSound,
                        timeScale
                );
            }
            return;
        }

        // The discriminant is compared against a band scaled to its own terms, so cancellation
        // near a double root does not decide the case by its sign alone. Example: b² = 4 and 4ac =
        // 3.999999999999 leave 1e-12, within 1e-12·4, so the roots are treated as tangent.
        double quadratic4AC = 4.0 * a * c;
        double discriminant = b * b - quadratic4AC;
        double discriminantScale = Math.max(1.0, Math.max(Math.abs(b * b), Math.abs(quadratic4AC)));
        double discriminantTolerance = tolerances.discriminantRelativeTolerance * discriminantScale;
        if (!Double.isFinite(discriminant)) {
            return;
        }
        // Clearly negative: no real emission time on this segment.
        if (discriminant < -discriminantTolerance) {
            return;
        }
        // Inside the band the two roots are treated as one double root at −b / 2a.
        if (Math.abs(discriminant) <= discriminantTolerance) {
            candidates.markTangent();
            double root = -b / (2.0 * a);
            if (Double.isFinite(root)) {
                appendHistoryRoot(
                        candidates,
                        root,
                        segmentIndex,
                        startTime,
                        endTime,
                        ax,
                        ay,
                        az,
                        vx,
                        vy,
                        vz,
                        dimension,
                        motionEpoch,
                        listenerX,
                        listenerY,
                        listenerZ,
                        receiveTimeSeconds,
                        speedOfSound,
                        timeScale
                );
            }
            return;
        }

        double sqrt = Math.sqrt(Math.max(0.0, discriminant));
        // q takes the sign of b, so its two terms never cancel; the roots are then q/a and c/q.
        // The q = 0 fallback avoids dividing c by zero.
        double q = -0.5 * (b + Math.copySign(sqrt, b));
        double root0;
        double root1;
        if (q == 0.0) {
            root0 = (-b - sqrt) / (2.0 * a);
            root1 = (-b + sqrt) / (2.0 * a);
        } else {
            root0 = q / a;
            root1 = c / q;
        }
        // Roots are passed to the sink earlier first, which gives the accumulators their time
        // order. timeScale is positive, so order in s* is order in time.
        if (Double.compare(root0, root1) <= 0) {
            appendHistoryRoot(
                    candidates,
                    root0,
                    segmentIndex,
                    startTime,
                    endTime,
                    ax,
                    ay,
                    az,
                    vx,
                    vy,
                    vz,
                    dimension,
                    motionEpoch,
                    listenerX,
                    listenerY,
                    listenerZ,
                    receiveTimeSeconds,
                    speedOfSound,
                    timeScale
            );
            appendHistoryRoot(
                    candidates,
                    root1,
                    segmentIndex,
                    startTime,
                    endTime,
                    ax,
                    ay,
                    az,
                    vx,
                    vy,
                    vz,
                    dimension,
                    motionEpoch,
                    listenerX,
                    listenerY,
                    listenerZ,
                    receiveTimeSeconds,
                    speedOfSound,
                    timeScale
            );
        } else {
            appendHistoryRoot(
                    candidates,
                    root1,
                    segmentIndex,
                    startTime,
                    endTime,
                    ax,
                    ay,
                    az,
                    vx,
                    vy,
                    vz,
                    dimension,
                    motionEpoch,
                    listenerX,
                    listenerY,
                    listenerZ,
                    receiveTimeSeconds,
                    speedOfSound,
                    timeScale
            );
            appendHistoryRoot(
                    candidates,
                    root0,
                    segmentIndex,
                    startTime,
                    endTime,
                    ax,
                    ay,
                    az,
                    vx,
                    vy,
                    vz,
                    dimension,
                    motionEpoch,
                    listenerX,
                    listenerY,
                    listenerZ,
                    receiveTimeSeconds,
                    speedOfSound,
                    timeScale
            );
        }
    }

    /**
     * Turns one scaled root into a checked emission. It rescales the root to absolute time and
     * rejects it if it falls outside the segment, or after the receive time, by more than the
     * interval tolerance. It then clamps the time into range, recomputes the source position, and
     * accepts the root only if |range − c·delay| is within the residual tolerance. The
     * receive-time and residual tests together discard the extra root that squaring admits, which
     * would mean emission after reception.
     */
    private void appendHistoryRoot(
            HistoryCandidateSink candidates,
            double normalizedRoot,
            int segmentIndex,
            double startTime,
            double endTime,
            double ax,
            double ay,
            double az,
            double vx,
            double vy,
            double vz,
            Object dimension,
            long motionEpoch,
            double listenerX,
            double listenerY,
            double listenerZ,
            double receiveTimeSeconds,
            double speedOfSound,
            double timeScale
    ) {
        if (!Double.isFinite(normalizedRoot)) {
            return;
        }
        double emissionTime = startTime + normalizedRoot * timeScale;
        if (!Double.isFinite(emissionTime)) {
            return;
        }
        // Example with defaults, start 10, end 10.05 and receive 12: the magnitude is max(0.05, 2)
        // = 2, so the tolerance is 1e-9 + 2e-9 plus two ulps of 12.
        double segmentTimeTolerance = intervalTimeTolerance(startTime, endTime, receiveTimeSeconds);
        if (emissionTime < startTime - segmentTimeTolerance
                || emissionTime > endTime + segmentTimeTolerance
                || emissionTime > receiveTimeSeconds + segmentTimeTolerance) {
            return;
        }

        // Clamps into [start, end] and then to at most the receive time, so a root just outside
        // the window moves onto its edge. The residual is measured at the clamped time.
        emissionTime = Math.min(receiveTimeSeconds, Math.max(startTime, Math.min(endTime, emissionTime)));
        double rootDelay = receiveTimeSeconds - emissionTime;
        if (!Double.isFinite(rootDelay) || rootDelay < -segmentTimeTolerance) {
            return;
        }
        if (rootDelay < 0.0) {
            rootDelay = 0.0;
        }

        // The source position is recomputed in real units from the segment start rather than taken
        // from the scaled solve.
        double localTime = emissionTime - startTime;
        double srcX = ax + vx * localTime;
        double srcY = ay + vy * localTime;
        double srcZ = az + vz * localTime;
        if (!finite(srcX, srcY, srcZ)) {
            return;
        }

        // The residual is checked against the equation before squaring, in real units. Example: a
        // range of 100 gives a tolerance of 1e-7 + 1e-9·100 = 2e-7 blocks.
        double range = norm(listenerX - srcX, listenerY - srcY, listenerZ - srcZ);
        double requiredRange = safeMultiply(speedOfSound, rootDelay);
        if (!Double.isFinite(range) || !Double.isFinite(requiredRange)) {
            return;
        }
        double residual = Math.abs(range - requiredRange);
        double residualTolerance = tolerances.residualAbsoluteBlocks
                + tolerances.residualRelative * Math.max(1.0, Math.max(range, requiredRange));
        if (!Double.isFinite(residual) || residual > residualTolerance) {
            return;
        }

        // The derivative is c − u·v, with u the unit vector from source to listener. It is the
        // rate at which c·delay − range shrinks as emission time increases, and it is positive
        // whenever the source is slower than sound. Example: a source moving at 34.3 straight
        // toward the listener with c = 343 gives 308.7. At zero range u is undefined, so c is
        // used.
        double derivative;
        if (range <= 1.0e-12) {
            derivative = speedOfSound;
        } else {
            double invRange = 1.0 / range;
            double lineX = (listenerX - srcX) * invRange;
            double lineY = (listenerY - srcY) * invRange;
            double lineZ = (listenerZ - srcZ) * invRange;
            derivative = speedOfSound - dot(lineX, lineY, lineZ, vx, vy, vz);
        }
        if (!Double.isFinite(derivative)) {
            return;
        }

        candidates.accept(
                emissionTime,
                rootDelay,
                residual,
                derivative,
                segmentIndex,
                startTime,
                endTime,
                ax,
                ay,
                az,
                vx,
                vy,
                vz,
                srcX,
                srcY,
                srcZ,
                dimension,
                motionEpoch
        );
    }

    /**
     * List-path counterpart of solveHistorySegment working on Vec3 values, with the same scaling,
     * quadratic and root checks. Roots are collected into a SegmentSolveResult together with the
     * linear-branch and tangent flags. Each root carries branch ordinal 0 until the caller
     * renumbers it.
     */
    private SegmentSolveResult solveCandidatesForSegment(
            AcousticTrajectorySegment segment,
            Vec3 listenerPositionAtReceive,
            double receiveTimeSeconds,
            double speedOfSound
    ) {
        double tau = receiveTimeSeconds - segment.startTimeSeconds();
        double segmentDuration = segment.endTimeSeconds() - segment.startTimeSeconds();
        if (!Double.isFinite(tau)
                || !Double.isFinite(segmentDuration)
                || receiveTimeSeconds < segment.startTimeSeconds() - timeTolerance(tau)
                || segmentDuration < 0.0) {
            return SegmentSolveResult.EMPTY;
        }

        // o = listener − segment start position.
        Vec3 originDiff = listenerPositionAtReceive.subtract(segment.positionAtStart());
        if (!finite(originDiff)) {
            return SegmentSolveResult.EMPTY;
        }

        // Rescale lengths and times so the quadratic coefficients stay in a safe numeric range.
        double timeScale = Math.max(1.0, Math.max(Math.abs(tau), Math.abs(segmentDuration)));
        double originMagnitude = norm(originDiff);
        double speedMagnitude = norm(segment.velocity());
        if (!Double.isFinite(originMagnitude) || !Double.isFinite(speedMagnitude)) {
            return SegmentSolveResult.EMPTY;
        }
        double unitScale = Math.max(1.0, originMagnitude);
        unitScale = Math.max(unitScale, safeMultiply(Math.max(speedMagnitude, speedOfSound), timeScale));
        if (!Double.isFinite(unitScale) || unitScale <= 0.0) {
            return SegmentSolveResult.EMPTY;
        }
        Vec3 originStar = originDiff.scale(1.0 / unitScale);
        Vec3 velocity = segment.velocity().scale(timeScale / unitScale);
        double cStar = (speedOfSound / unitScale) * timeScale;
        double tauStar = tau / timeScale;
        if (!finite(originStar) || !finite(velocity) || !Double.isFinite(cStar) || !Double.isFinite(tauStar)) {
            return SegmentSolveResult.EMPTY;
        }
        double cSquared = cStar * cStar;
        double speedSquared = dot(velocity, velocity);
        double a = cSquared - speedSquared;
        double b = 2.0 * (dot(originStar, velocity) - cSquared * tauStar);
        double c = cSquared * tauStar * tauStar - dot(originStar, originStar);
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c)) {
            return SegmentSolveResult.EMPTY;
        }

        double linearSpeedRatio = speedMagnitude / speedOfSound;
        double linearSpeedSquared = linearSpeedRatio * linearSpeedRatio;
        boolean physicallyNearMach = Double.isFinite(linearSpeedSquared)
                && Math.abs(1.0 - linearSpeedSquared) <= tolerances.linearRelativeTolerance;
        List<Double> roots = new ArrayList<>(2);
        // The linear branch is reported even when b = 0 leaves no root.
        boolean linearBranch = physicallyNearMach;
        boolean tangent = false;

        if (linearBranch) {
            if (b == 0.0) {
                return new SegmentSolveResult(List.of(), true, false);
            }
            double root = -c / b;
            if (Double.isFinite(root)) {
                roots.add(root);
            }
        } else {
            double quadratic4AC = 4.0 * a * c;
            double discriminant = b * b - quadratic4AC;
            double discriminantScale = Math.max(1.0, Math.max(Math.abs(b * b), Math.abs(quadratic4AC)));
            double discriminantTolerance = tolerances.discriminantRelativeTolerance * discriminantScale;
            if (!Double.isFinite(discriminant)) {
                return SegmentSolveResult.EMPTY;
            }
            // No flags are set when the discriminant is clearly negative.
            if (discriminant < -discriminantTolerance) {
                return new SegmentSolveResult(List.of(), false, false);
            }
            if (Math.abs(discriminant) <= discriminantTolerance) {
                double root = -b / (2.0 * a);
                if (Double.isFinite(root)) {
                    roots.add(root);
                    // tangent is set only when the double root is finite.
                    tangent = true;
                }
            } else {
                double sqrt = Math.sqrt(Math.max(0.0, discriminant));
                // Numerically stable quadratic roots. This avoids catastrophic cancellation when |b|
                // is very large compared with |a*c|.
                double q = -0.5 * (b + Math.copySign(sqrt, b));
                double root0;
                double root1;
                if (q == 0.0) {
                    root0 = (-b - sqrt) / (2.0 * a);
                    root1 = (-b + sqrt) / (2.0 * a);
                } else {
                    root0 = q / a;
                    root1 = c / q;
                }
                if (Double.isFinite(root0)) {
                    roots.add(root0);
                }
                if (Double.isFinite(root1)) {
                    roots.add(root1);
                }
            }
        }

        // Sorted so that candidates leave in ascending time; scaling by the positive timeScale
        // keeps this order.
        roots.sort(Double::compare);
        List<Candidate> candidates = new ArrayList<>(roots.size());
        for (double normalizedRoot : roots) {
            double emissionTime = normalizedRoot * timeScale;
            if (!Double.isFinite(emissionTime)) {
                continue;
            }
            emissionTime = segment.startTimeSeconds() + emissionTime;
            if (!Double.isFinite(emissionTime)) {
                continue;
            }
            double segmentTimeTolerance = intervalTimeTolerance(
                    segment.startTimeSeconds(),
                    segment.endTimeSeconds(),
                    receiveTimeSeconds
            );
            if (emissionTime < segment.startTimeSeconds() - segmentTimeTolerance
                    || emissionTime > segment.endTimeSeconds() + segmentTimeTolerance
                    || emissionTime > receiveTimeSeconds + segmentTimeTolerance) {
                continue;
            }

            // Same window, clamp and delay rules as appendHistoryRoot.
            emissionTime = Math.min(receiveTimeSeconds, Math.max(segment.startTimeSeconds(), Math.min(segment.endTimeSeconds(), emissionTime)));
            double rootDelay = receiveTimeSeconds - emissionTime;
            if (!Double.isFinite(rootDelay) || rootDelay < -segmentTimeTolerance) {
                continue;
            }
            if (rootDelay < 0.0) {
                rootDelay = 0.0;
            }

            // Source position at the clamped time, taken from the segment itself.
            Vec3 emissionPosition = segment.positionAt(emissionTime);
            if (!finite(emissionPosition)) {
                continue;
            }
            double range = norm(listenerPositionAtReceive.subtract(emissionPosition));
            double requiredRange = safeMultiply(speedOfSound, rootDelay);
            if (!Double.isFinite(range) || !Double.isFinite(requiredRange)) {
                continue;
            }
            double residual = Math.abs(range - requiredRange);
            double residualTolerance = tolerances.residualAbsoluteBlocks
                    + tolerances.residualRelative * Math.max(1.0, Math.max(range, requiredRange));
            if (!Double.isFinite(residual) || residual > residualTolerance) {
                continue;
            }

            // Same derivative c − u·v as in appendHistoryRoot.
            double derivative = arrivalDerivative(listenerPositionAtReceive, emissionPosition, segment.velocity(), speedOfSound, range);
            if (!Double.isFinite(derivative)) {
                continue;
            }

            // Branch ordinal 0 is provisional; the list solver renumbers roots after merging.
            RetardedRoot root = new RetardedRoot(
                    emissionTime,
                    receiveTimeSeconds,
                    rootDelay,
                    segment.segmentIndex(),
                    0,
                    residual,
                    derivative,
                    emissionPosition,
                    segment.velocity(),
                    segment.dimension(),
                    segment.motionEpoch(),
                    segment
            );
            candidates.add(new Candidate(root));
        }
        return new SegmentSolveResult(candidates, linearBranch, tangent);
    }

    /**
     * Upper bound on the residual tolerance of any root in this history. The largest required
     * range R is c times the delay to the oldest frame. The tolerance grows with max(range,
     * c·delay), and range can exceed c·delay by the residual itself, so solving r ≤ abs + rel·(R +
     * r) gives the division by 1 − rel. Example with c = 343, oldest frame 2 s back and defaults:
     * R = 686, bound ≈ (1e-7 + 6.86e-7)/(1 − 1e-9) ≈ 7.86e-7.
     */
    private double queryResidualUpperBound(
            AcousticEmissionHistory history,
            double receiveTimeSeconds,
            double speedOfSound
    ) {
        double relativeTolerance = tolerances.residualRelative;
        // A relative tolerance of 1 or more would make 1 − rel non-positive, so no bound is given.
        if (!Double.isFinite(relativeTolerance) || relativeTolerance <= 0.0 || relativeTolerance >= 1.0) {
            return Double.NaN;
        }
        double maximumDelay = receiveTimeSeconds - history.oldestSourceTimeSeconds();
        // An oldest frame later than the receive time leaves no valid delay.
        if (!Double.isFinite(maximumDelay) || maximumDelay < 0.0) {
            return Double.NaN;
        }
        double maximumExpectedRange = safeMultiply(speedOfSound, maximumDelay);
        if (!Double.isFinite(maximumExpectedRange)) {
            return Double.NaN;
        }
        double bound = (tolerances.residualAbsoluteBlocks
                + relativeTolerance * Math.max(1.0, maximumExpectedRange))
                / (1.0 - relativeTolerance);
        return Double.isFinite(bound) && bound >= 0.0 ? bound : Double.NaN;
    }

    private boolean excludesEarlier(
            AcousticEmissionHistory history,
            int lowestSegmentIndex,
            Vec3 listener,
            double receiveTimeSeconds,
            double speedOfSound,
            double residualBound
    ) {
        // At index 0 nothing lies earlier, so this side is proven.
        if (lowestSegmentIndex <= 0) {
            return true;
        }
        return boundaryOutsideResidual(
                history,
                lowestSegmentIndex,
                listener,
                receiveTimeSeconds,
                speedOfSound,
                residualBound,
                true
        );
    }

    private boolean excludesLater(
            AcousticEmissionHistory history,
            int highestSegmentIndex,
            Vec3 listener,
            double receiveTimeSeconds,
            double speedOfSound,
            double residualBound
    ) {
        // Index size − 2 is the last segment, so nothing lies later.
        if (highestSegmentIndex >= history.size() - 2) {
            return true;
        }
        return boundaryOutsideResidual(
                history,
                highestSegmentIndex + 1,
                listener,
                receiveTimeSeconds,
                speedOfSound,
                residualBound,
                false
        );
    }

    /**
     * Compares range and c·delay at one frame. boundaryIsEnd means the frame ends the region to
     * exclude (everything earlier), which is proven when range + bound < c·delay. Otherwise the
     * frame starts that region (everything later), which is proven when c·delay + bound < range.
     * nextUp and nextDown leave a one-ulp margin on each side, so rounding cannot produce a proof.
     * A frame after the receive time, or any non-finite value, proves nothing.
     */
    private boolean boundaryOutsideResidual(
            AcousticEmissionHistory history,
            int boundaryFrame,
            Vec3 listener,
            double receiveTimeSeconds,
            double speedOfSound,
            double residualBound,
            boolean boundaryIsEnd
    ) {
        double boundaryTime = history.sourceTimeSecondsAt(boundaryFrame);
        double delay = receiveTimeSeconds - boundaryTime;
        if (!Double.isFinite(delay) || delay < 0.0) {
            return false;
        }
        double range = norm(
                listener.x - history.positionXAt(boundaryFrame),
                listener.y - history.positionYAt(boundaryFrame),
                listener.z - history.positionZAt(boundaryFrame)
        );
        double requiredRange = safeMultiply(speedOfSound, delay);
        if (!Double.isFinite(range) || !Double.isFinite(requiredRange)) {
            return false;
        }
        if (boundaryIsEnd) {
            double slowestPossibleRange = range + residualBound;
            return Double.isFinite(slowestPossibleRange)
                    && Math.nextUp(slowestPossibleRange) < Math.nextDown(requiredRange);
        }
        double fastestRequiredRange = requiredRange + residualBound;
        return Double.isFinite(fastestRequiredRange)
                && Math.nextUp(fastestRequiredRange) < Math.nextDown(range);
    }

    /**
     * Used by the list solver and the history accumulator. The relative part is sized by the
     * difference rather than the times, so it is usually the floor abs + rel, and two ulps of the
     * larger time keep large timestamps comparable. Example with defaults: 1000.0 and
     * 1000.000000001 differ by about 1e-9 and match, within 2e-9 plus about 2.3e-13.
     */
    private boolean sameEmissionTime(double a, double b) {
        double tolerance = timeTolerance(a - b);
        double oneUlp = 2.0 * Math.max(Math.ulp(a), Math.ulp(b));
        return Math.abs(a - b) <= tolerance + oneUlp;
    }

    /**
     * A smaller residual wins; equal residuals go to the higher segment index.
     */
    private static boolean better(RetardedRoot candidate, RetardedRoot current) {
        int residualComparison = Double.compare(candidate.equationResidual(), current.equationResidual());
        if (residualComparison != 0) {
            return residualComparison < 0;
        }
        // Deterministic tie-breaker for equal roots on shared endpoints: prefer the newer segment.
        return candidate.segmentIndex() > current.segmentIndex();
    }

    /**
     * Tolerance for placing a root inside a segment. It is the time tolerance of the larger of the
     * segment duration and the receive offset, plus twice the largest ulp among the three times,
     * so large absolute timestamps keep a margin above their rounding step.
     */
    double intervalTimeTolerance(double startTime, double endTime, double receiveTimeSeconds) {
        double timeMagnitude = Math.max(endTime - startTime, Math.abs(receiveTimeSeconds - startTime));
        double tolerance = timeTolerance(timeMagnitude);
        double oneUlp = 2.0 * Math.max(
                Math.ulp(startTime),
                Math.max(Math.ulp(endTime), Math.ulp(receiveTimeSeconds))
        );
        return tolerance + oneUlp;
    }

    /**
     * Absolute plus relative part, with the magnitude floored at 1. Example with defaults:
     * magnitude 100 gives 1e-9 + 1e-7 = 1.01e-7 seconds, and magnitude 0.5 gives 2e-9.
     */
    private double timeTolerance(double magnitude) {
        return tolerances.timeAbsoluteSeconds + tolerances.timeRelative * Math.max(1.0, Math.abs(magnitude));
    }

    /**
     * Vec3 form of the derivative used in appendHistoryRoot, with the same fallback to c at
     * near-zero range.
     */
    private static double arrivalDerivative(Vec3 listener, Vec3 source, Vec3 velocity, double speedOfSound, double range) {
        if (range <= 1.0e-12) {
            return speedOfSound;
        }
        Vec3 unitLineOfSight = listener.subtract(source).scale(1.0 / range);
        return speedOfSound - dot(unitLineOfSight, velocity);
    }

    /**
     * Returns NaN instead of ±infinity on overflow or non-finite input, and exactly 0 when either
     * factor is zero.
     */
    private static double safeMultiply(double a, double b) {
        if (!Double.isFinite(a) || !Double.isFinite(b)) {
            return Double.NaN;
        }
        if (a == 0.0 || b == 0.0) {
            return 0.0;
        }
        double result = a * b;
        return Double.isFinite(result) ? result : Double.NaN;
    }

    /**
     * Nested hypot avoids overflow and underflow in the squares; null gives NaN.
     */
    private static double norm(Vec3 vec) {
        if (vec == null) {
            return Double.NaN;
        }
        return Math.hypot(vec.x, Math.hypot(vec.y, vec.z));
    }

    private static double norm(double x, double y, double z) {
        return Math.hypot(x, Math.hypot(y, z));
    }

    /**
     * NaN when either vector is null or non-finite, so the callers' finite checks reject it.
     */
    private static double dot(Vec3 a, Vec3 b) {
        if (!finite(a) || !finite(b)) {
            return Double.NaN;
        }
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    private static double dot(double ax, double ay, double az, double bx, double by, double bz) {
        return ax * bx + ay * by + az * bz;
    }

    /**
     * null counts as not finite.
     */
    private static boolean finite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /**
     * Status codes returned by solveHistorySegmentAt; any other value makes the history solve
     * throw.
     */
    private static final int HISTORY_SEGMENT_MATCHING = 0;
    private static final int HISTORY_SEGMENT_INVALID = 1;
    private static final int HISTORY_SEGMENT_DIMENSION_MISMATCH = 2;
    private static final int HISTORY_SEGMENT_EPOCH_MISMATCH = 3;

    /** Keeps only the earliest and newest distinct roots, merging duplicates at segment boundaries. */
    private final class HistoryCandidateAccumulator implements HistoryCandidateSink {
        /**
         * Stamped into every materialized root.
         */
        private final double receiveTimeSeconds;
        /**
         * Set when any solved segment took the linear or tangent branch, even if that segment
         * yielded no root.
         */
        private boolean anyLinearBranch;
        private boolean anyTangent;

        /**
         * pending holds the current run of same-time roots. first and newest are filled from
         * committed runs, and first is written only once.
         */
        private boolean hasPending;
        private boolean hasFirst;
        /**
         * Number of distinct roots committed; 1 means first and newest are the same root.
         */
        private int committedRoots;

        /**
         * Flattened root fields are kept in three copies (pending, first and newest), so no object
         * is built until finish.
         */
        private double pendingEmissionTime;
        private double pendingDelay;
        private double pendingResidual;
        private double pendingDerivative;
        private int pendingSegmentIndex;
        private double pendingStartTime;
        private double pendingEndTime;
        private double pendingStartX;
        private double pendingStartY;
        private double pendingStartZ;
        private double pendingVelocityX;
        private double pendingVelocityY;
        private double pendingVelocityZ;
        private double pendingEmissionX;
        private double pendingEmissionY;
        private double pendingEmissionZ;
        private Object pendingDimension;
        private long pendingMotionEpoch;

        private double firstEmissionTime;
        private double firstDelay;
        private double firstResidual;
        private double firstDerivative;
        private int firstSegmentIndex;
        private double firstStartTime;
        private double firstEndTime;
        private double firstStartX;
        private double firstStartY;
        private double firstStartZ;
        private double firstVelocityX;
        private double firstVelocityY;
        private double firstVelocityZ;
        private double firstEmissionX;
        private double firstEmissionY;
        private double firstEmissionZ;
        private Object firstDimension;
        private long firstMotionEpoch;

        private double newestEmissionTime;
        private double newestDelay;
        private double newestResidual;
        private double newestDerivative;
        private int newestSegmentIndex;
        private double newestStartTime;
        private double newestEndTime;
        private double newestStartX;
        private double newestStartY;
        private double newestStartZ;
        private double newestVelocityX;
        private double newestVelocityY;
        private double newestVelocityZ;
        private double newestEmissionX;
        private double newestEmissionY;
        private double newestEmissionZ;
        private Object newestDimension;
        private long newestMotionEpoch;

        private HistoryCandidateAccumulator(double receiveTimeSeconds) {
            this.receiveTimeSeconds = receiveTimeSeconds;
        }

        @Override
        public void markLinearBranch() {
            anyLinearBranch = true;
        }

        @Override
        public void markTangent() {
            anyTangent = true;
        }

        /**
         * Expects roots in time order. A root matching the pending time replaces the pending root
         * if better; any other root commits the pending root and becomes the new pending one.
         * Example: roots at 5.0 on segment 2 and at 5.0 on segment 3 with equal residuals merge,
         * keeping segment 3.
         */
        @Override
        public void accept(
                double emissionTime,
                double delay,
                double residual,
                double derivative,
                int segmentIndex,
                double startTime,
                double endTime,
                double startX,
                double startY,
                double startZ,
                double velocityX,
                double velocityY,
                double velocityZ,
                double emissionX,
                double emissionY,
                double emissionZ,
                Object dimension,
                long motionEpoch
        ) {
            if (!hasPending) {
                setPending(
                        emissionTime,
                        delay,
                        residual,
                        derivative,
                        segmentIndex,
                        startTime,
                        endTime,
                        startX,
                        startY,
                        startZ,
                        velocityX,
                        velocityY,
                        velocityZ,
                        emissionX,
                        emissionY,
                        emissionZ,
                        dimension,
                        motionEpoch
                );
                return;
            }
            if (sameEmissionTime(pendingEmissionTime, emissionTime)) {
                if (better(residual, segmentIndex, pendingResidual, pendingSegmentIndex)) {
                    setPending(
                            emissionTime,
                            delay,
                            residual,
                            derivative,
                            segmentIndex,
                            startTime,
                            endTime,
                            startX,
                            startY,
                            startZ,
                            velocityX,
                            velocityY,
                            velocityZ,
                            emissionX,
                            emissionY,
                            emissionZ,
                            dimension,
                            motionEpoch
                    );
                }
                return;
            }
            commitPending();
            setPending(
                    emissionTime,
                    delay,
                    residual,
                    derivative,
                    segmentIndex,
                    startTime,
                    endTime,
                    startX,
                    startY,
                    startZ,
                    velocityX,
                    velocityY,
                    velocityZ,
                    emissionX,
                    emissionY,
                    emissionZ,
                    dimension,
                    motionEpoch
            );
        }

        /**
         * Commits the last run, then returns NO_CAUSAL_ROOT if nothing was found, or the single
         * root with ordinal 0, or the first root with ordinal 0 and the newest with ordinal 1.
         * Roots in between are not kept.
         */
        private RetardedSolutionSet finish() {
            if (hasPending) {
                commitPending();
            }
            if (!hasFirst) {
                return RetardedSolutionSet.empty(RetardedSolutionSet.RejectionReason.NO_CAUSAL_ROOT);
            }
            // With one committed root, first and newest hold the same values, so only one is
            // emitted.
            boolean singleRoot = committedRoots == 1;
            List<RetardedRoot> roots = new ArrayList<>(singleRoot ? 1 : 2);
            roots.add(materialize(
                    firstEmissionTime,
                    firstDelay,
                    firstResidual,
                    firstDerivative,
                    firstSegmentIndex,
                    firstStartTime,
                    firstEndTime,
                    firstStartX,
                    firstStartY,
                    firstStartZ,
                    firstVelocityX,
                    firstVelocityY,
                    firstVelocityZ,
                    firstEmissionX,
                    firstEmissionY,
                    firstEmissionZ,
                    firstDimension,
                    firstMotionEpoch,
                    0
            ));
            if (!singleRoot) {
                roots.add(materialize(
                        newestEmissionTime,
                        newestDelay,
                        newestResidual,
                        newestDerivative,
                        newestSegmentIndex,
                        newestStartTime,
                        newestEndTime,
                        newestStartX,
                        newestStartY,
                        newestStartZ,
                        newestVelocityX,
                        newestVelocityY,
                        newestVelocityZ,
                        newestEmissionX,
                        newestEmissionY,
                        newestEmissionZ,
                        newestDimension,
                        newestMotionEpoch,
                        1
                ));
            }
            return RetardedSolutionSet.of(roots, anyLinearBranch, anyTangent);
        }

        /**
         * Counts one more distinct root, copies it into first if first is still empty, and always
         * copies it into newest.
         */
        private void commitPending() {
            committedRoots++;
            if (!hasFirst) {
                firstEmissionTime = pendingEmissionTime;
                firstDelay = pendingDelay;
                firstResidual = pendingResidual;
                firstDerivative = pendingDerivative;
                firstSegmentIndex = pendingSegmentIndex;
                firstStartTime = pendingStartTime;
                firstEndTime = pendingEndTime;
                firstStartX = pendingStartX;
                firstStartY = pendingStartY;
                firstStartZ = pendingStartZ;
                firstVelocityX = pendingVelocityX;
                firstVelocityY = pendingVelocityY;
                firstVelocityZ = pendingVelocityZ;
                firstEmissionX = pendingEmissionX;
                firstEmissionY = pendingEmissionY;
                firstEmissionZ = pendingEmissionZ;
                firstDimension = pendingDimension;
                firstMotionEpoch = pendingMotionEpoch;
                hasFirst = true;
            }
            newestEmissionTime = pendingEmissionTime;
            newestDelay = pendingDelay;
            newestResidual = pendingResidual;
            newestDerivative = pendingDerivative;
            newestSegmentIndex = pendingSegmentIndex;
            newestStartTime = pendingStartTime;
            newestEndTime = pendingEndTime;
            newestStartX = pendingStartX;
            newestStartY = pendingStartY;
            newestStartZ = pendingStartZ;
            newestVelocityX = pendingVelocityX;
            newestVelocityY = pendingVelocityY;
            newestVelocityZ = pendingVelocityZ;
            newestEmissionX = pendingEmissionX;
            newestEmissionY = pendingEmissionY;
            newestEmissionZ = pendingEmissionZ;
            newestDimension = pendingDimension;
            newestMotionEpoch = pendingMotionEpoch;
        }

        private void setPending(
                double emissionTime,
                double delay,
                double residual,
                double derivative,
                int segmentIndex,
                double startTime,
                double endTime,
                double startX,
                double startY,
                double startZ,
                double velocityX,
                double velocityY,
                double velocityZ,
                double emissionX,
                double emissionY,
                double emissionZ,
                Object dimension,
                long motionEpoch
        ) {
            hasPending = true;
            pendingEmissionTime = emissionTime;
            pendingDelay = delay;
            pendingResidual = residual;
            pendingDerivative = derivative;
            pendingSegmentIndex = segmentIndex;
            pendingStartTime = startTime;
            pendingEndTime = endTime;
            pendingStartX = startX;
            pendingStartY = startY;
            pendingStartZ = startZ;
            pendingVelocityX = velocityX;
            pendingVelocityY = velocityY;
            pendingVelocityZ = velocityZ;
            pendingEmissionX = emissionX;
            pendingEmissionY = emissionY;
            pendingEmissionZ = emissionZ;
            pendingDimension = dimension;
            pendingMotionEpoch = motionEpoch;
        }

        /**
         * Adds the accumulator's receive time and the given ordinal.
         */
        private RetardedRoot materialize(
                double emissionTime,
                double delay,
                double residual,
                double derivative,
                int segmentIndex,
                double startTime,
                double endTime,
                double startX,
                double startY,
                double startZ,
                double velocityX,
                double velocityY,
                double velocityZ,
                double emissionX,
                double emissionY,
                double emissionZ,
                Object dimension,
                long motionEpoch,
                int branchOrdinal
        ) {
            return materializeHistoryRoot(
                    emissionTime,
                    delay,
                    residual,
                    derivative,
                    segmentIndex,
                    startTime,
                    endTime,
                    startX,
                    startY,
                    startZ,
                    velocityX,
                    velocityY,
                    velocityZ,
                    emissionX,
                    emissionY,
                    emissionZ,
                    dimension,
                    motionEpoch,
                    receiveTimeSeconds,
                    branchOrdinal
            );
        }
    }

    /**
     * Rebuilds the segment and root objects from flat fields. The emission position and velocity
     * become new Vec3 instances, and the same velocity instance is shared by the root and its
     * segment.
     */
    private static RetardedRoot materializeHistoryRoot(
            double emissionTime,
            double delay,
            double residual,
            double derivative,
            int segmentIndex,
            double startTime,
            double endTime,
            double startX,
            double startY,
            double startZ,
            double velocityX,
            double velocityY,
            double velocityZ,
            double emissionX,
            double emissionY,
            double emissionZ,
            Object dimension,
            long motionEpoch,
            double receiveTimeSeconds,
            int branchOrdinal
    ) {
        Vec3 startPosition = new Vec3(startX, startY, startZ);
        Vec3 velocity = new Vec3(velocityX, velocityY, velocityZ);
        AcousticTrajectorySegment segment = new AcousticTrajectorySegment(
                segmentIndex,
                startTime,
                endTime,
                startPosition,
                velocity,
                dimension,
                motionEpoch
        );
        return new RetardedRoot(
                emissionTime,
                receiveTimeSeconds,
                delay,
                segmentIndex,
                branchOrdinal,
                residual,
                derivative,
                new Vec3(emissionX, emissionY, emissionZ),
                velocity,
                dimension,
                motionEpoch,
                segment
        );
    }

    /**
     * Flat-value form of the residual-then-higher-segment rule.
     */
    private static boolean better(double candidateResidual, int candidateSegment,
                                   double currentResidual, int currentSegment) {
        int residualComparison = Double.compare(candidateResidual, currentResidual);
        if (residualComparison != 0) {
            return residualComparison < 0;
        }
        return candidateSegment > currentSegment;
    }

    /** Root found on a single trajectory segment. */
    private record Candidate(RetardedRoot root) {
    }

    /**
     * Roots of one segment together with flags for the linear and tangent branches.
     */
    private record SegmentSolveResult(
            List<Candidate> candidates,
            boolean linearBranchUsed,
            boolean tangent
    ) {
        /**
         * Shared result for segments rejected before any branch was taken.
         */
        private static final SegmentSolveResult EMPTY = new SegmentSolveResult(List.of(), false, false);

        /**
         * Stores an immutable copy and turns a null list into an empty one.
         */
        private SegmentSolveResult {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }
    }

    /** Numeric tolerances used by the solver. */
    public record Tolerances(
            double linearRelativeTolerance,
            double discriminantRelativeTolerance,
            double timeAbsoluteSeconds,
            double timeRelative,
            double residualAbsoluteBlocks,
            double residualRelative
    ) {
        /**
         * The relative time tolerance reuses DEFAULT_TIME_TOLERANCE_SECONDS.
         */
        public static final Tolerances DEFAULT = new Tolerances(
                DEFAULT_LINEAR_RELATIVE_TOLERANCE,
                DEFAULT_DISCRIMINANT_RELATIVE_TOLERANCE,
                DEFAULT_TIME_TOLERANCE_SECONDS,
                DEFAULT_TIME_TOLERANCE_SECONDS,
                DEFAULT_RESIDUAL_ABSOLUTE_TOLERANCE_BLOCKS,
                DEFAULT_RESIDUAL_RELATIVE_TOLERANCE
        );

        /**
         * Returns a copy in which each non-finite, zero or negative entry is replaced by its
         * default. The solver constructor applies it to any tolerances a caller passes.
         */
        public Tolerances normalized() {
            return new Tolerances(
                    positive(linearRelativeTolerance, DEFAULT_LINEAR_RELATIVE_TOLERANCE),
                    positive(discriminantRelativeTolerance, DEFAULT_DISCRIMINANT_RELATIVE_TOLERANCE),
                    positive(timeAbsoluteSeconds, DEFAULT_TIME_TOLERANCE_SECONDS),
                    positive(timeRelative, DEFAULT_TIME_TOLERANCE_SECONDS),
                    positive(residualAbsoluteBlocks, DEFAULT_RESIDUAL_ABSOLUTE_TOLERANCE_BLOCKS),
                    positive(residualRelative, DEFAULT_RESIDUAL_RELATIVE_TOLERANCE)
            );
        }

        /**
         * NaN fails both tests and falls back, as do zero and negative values.
         */
        private static double positive(double value, double fallback) {
            return Double.isFinite(value) && value > 0.0 ? value : fallback;
        }
    }
}
