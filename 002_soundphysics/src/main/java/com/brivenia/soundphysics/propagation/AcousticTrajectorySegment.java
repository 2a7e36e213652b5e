/*
 * Describes one physical source moving in a straight line at constant velocity between a start and
 * an end time, tagged with a dimension object and a motion epoch. Every constructor stores its
 * arguments without checking them, so callers use isFinite or isValid to decide whether a segment
 * is usable. positionAt extrapolates from the start position, and containsTime tests whether a
 * time falls inside the interval. Instances are immutable, and withSegmentIndex returns a
 * relabelled copy.
 */
package com.brivenia.soundphysics.propagation;

import net.minecraft.world.phys.Vec3;

/**
 * Continuous, finite acoustic motion for one physical source in one
 * simulation-time interval.
 */
public final class AcousticTrajectorySegment {

    /**
     * Every constructor except the seven-argument one leaves this at 0, so a non-zero index comes
     * only from that constructor or from withSegmentIndex.
     */
    private final int segmentIndex;
    private final double startTimeSeconds;
    private final double endTimeSeconds;
    private final Vec3 positionAtStart;
    private final Vec3 velocity;
    /**
     * Typed as Object, so isFinite checks only that it is non-null.
     */
    private final Object dimension;
    /**
     * isFinite accepts only values of zero or more.
     */
    private final long motionEpoch;

    /**
     * NaN times, reversed times and null vectors are all accepted here and are reported only later
     * by isFinite.
     */
    public AcousticTrajectorySegment(
            double startTimeSeconds,
            double endTimeSeconds,
            Vec3 positionAtStart,
            Vec3 velocity,
            Object dimension,
            long motionEpoch) {
        this(0, 
                startTimeSeconds,
                endTimeSeconds,
                positionAtStart,
                velocity,
                dimension,
                motionEpoch);
    }

    /**
     * Takes the position and velocity before the end time and reorders them into the canonical
     * constructor, with index 0.
     */
    public AcousticTrajectorySegment(
            double startTimeSeconds,
            Vec3 positionAtStart,
            Vec3 velocity,
            double endTimeSeconds,
            Object dimension,
            long motionEpoch) {
        this(0, 
                startTimeSeconds,
                endTimeSeconds,
                positionAtStart,
                velocity,
                dimension,
                motionEpoch);
    }

    /**
     * Canonical constructor; every other constructor and withSegmentIndex finish here.
     */
    public AcousticTrajectorySegment(
            int segmentIndex,
            double startTimeSeconds,
            double endTimeSeconds,
            Vec3 positionAtStart,
            Vec3 velocity,
            Object dimension,
            long motionEpoch) {
        this.segmentIndex = segmentIndex;
        this.startTimeSeconds = startTimeSeconds;
        this.endTimeSeconds = endTimeSeconds;
        this.positionAtStart = positionAtStart;
        this.velocity = velocity;
        this.dimension = dimension;
        this.motionEpoch = motionEpoch;
    }

    /**
     * Takes the epoch before the dimension; otherwise identical to the first constructor.
     */
    public AcousticTrajectorySegment(
            double startTimeSeconds,
            double endTimeSeconds,
            Vec3 positionAtStart,
            Vec3 velocity,
            long motionEpoch,
            Object dimension) {
        this(0, startTimeSeconds,
                endTimeSeconds,
                positionAtStart,
                velocity,
                dimension,
                motionEpoch);
    }

    /**
     * The copy shares the same Vec3 references and changes only the index.
     */
    public AcousticTrajectorySegment withSegmentIndex(int newSegmentIndex) {
        return new AcousticTrajectorySegment(
                newSegmentIndex,
                startTimeSeconds,
                endTimeSeconds,
                positionAtStart,
                velocity,
                dimension,
                motionEpoch);
    }

    public int segmentIndex() {
        return segmentIndex;
    }

    public double startTimeSeconds() {
        return startTimeSeconds;
    }
    /**
     * Alias of startTimeSeconds, like the other paired accessors below.
     */
    public double startTime() {
        return startTimeSeconds;
    }

    public double endTimeSeconds() {
        return endTimeSeconds;
    }

    public double endTime() {
        return endTimeSeconds;
    }

    /**
     * Not guarded: the result is negative when the end precedes the start, and NaN when either
     * bound is non-finite.
     */
    public double durationSeconds() {
        return endTimeSeconds - startTimeSeconds;
    }

    public Vec3 positionAtStart() {
        return positionAtStart;
    }
    public Vec3 startPosition() {
        return positionAtStart;
    }
    public Vec3 sourcePositionAtStart() {
        return positionAtStart;
    }

    public Vec3 velocity() {
        return velocity;
    }
    public Vec3 sourceVelocity() {
        return velocity;
    }

    public Object dimension() {
        return dimension;
    }

    public long motionEpoch() {
        return motionEpoch;
    }

    /**
     * Both bounds are inclusive, so the end time itself counts as inside, and a NaN or infinite
     * argument is always outside.
     */
    public boolean containsTime(double timeSeconds) {
        return Double.isFinite(timeSeconds)
                && timeSeconds >= startTimeSeconds
                && timeSeconds <= endTimeSeconds;
    }

    /**
     * The result is not clamped to the interval. For example, start 1.0, position (0,0,0),
     * velocity (2,0,0) and t = 1.5 give an elapsed time of 0.5 and a position of (1,0,0). A NaN
     * vector marks missing vectors or a non-finite time.
     */
    public Vec3 positionAt(double timeSeconds) {
        if (positionAtStart == null || velocity == null || !Double.isFinite(timeSeconds)) {
            return new Vec3(Double.NaN, Double.NaN, Double.NaN);
        }
        double elapsed = timeSeconds - startTimeSeconds;
        return positionAtStart.add(velocity.scale(elapsed));
    }

    /**
     * Equal start and end times pass, so a zero-length segment is valid.
     */
    public boolean isFinite() {
        return Double.isFinite(startTimeSeconds)
                && Double.isFinite(endTimeSeconds)
                && startTimeSeconds <= endTimeSeconds
                && finite(positionAtStart)
                && finite(velocity)
                && dimension != null
                && motionEpoch >= 0L;
    }
    public boolean isValid() {
        return isFinite();
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }
}
