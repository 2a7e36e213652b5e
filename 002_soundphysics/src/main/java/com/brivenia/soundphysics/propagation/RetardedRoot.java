/*
 * Holds one root of an emission-time solve. It records when the source emitted the sound received
 * at receiveTime, the delay, the equation residual and arrival derivative, and the source's
 * position, velocity, dimension and motion epoch at emission. Several accessors are plain aliases
 * of components. The segment-based constructor derives the source state from a trajectory segment.
 * withBranchOrdinal copies the root with a new ordinal, which RetardedSolutionSet uses when
 * numbering roots.
 */
package com.brivenia.soundphysics.propagation;

import net.minecraft.world.phys.Vec3;

public record RetardedRoot(double emissionTime,
                           double receiveTime,
                           double delaySeconds,
                           int segmentIndex,
                           int branchOrdinal,
                           double equationResidual,
                           double arrivalDerivative,
                           Vec3 emissionPosition,
                           Vec3 sourceVelocity,
                           Object dimension,
                           long motionEpoch,
                           AcousticTrajectorySegment trajectorySegment) {

    /**
     * Builds a root with no trajectory segment attached.
     */
    public RetardedRoot(double emissionTime,
                        double receiveTime,
                        double delaySeconds,
                        int segmentIndex,
                        int branchOrdinal,
                        double equationResidual,
                        double arrivalDerivative,
                        Vec3 emissionPosition,
                        Vec3 sourceVelocity,
                        Object dimension,
                        long motionEpoch) {
        this(emissionTime, receiveTime, delaySeconds, segmentIndex, branchOrdinal, equationResidual,
                arrivalDerivative, emissionPosition, sourceVelocity, dimension, motionEpoch, null);
    }

    /**
     * Reads the position at emissionTime, plus the velocity, dimension and motion epoch, from the
     * segment. A null segment leaves those null and sets the epoch to -1.
     */
    public RetardedRoot(double emissionTime,
                        double receiveTime,
                        double delaySeconds,
                        int segmentIndex,
                        int branchOrdinal,
                        double equationResidual,
                        double arrivalDerivative,
                        AcousticTrajectorySegment trajectorySegment) {
        this(emissionTime, receiveTime, delaySeconds, segmentIndex, branchOrdinal, equationResidual,
                arrivalDerivative,
                trajectorySegment == null ? null : trajectorySegment.positionAt(emissionTime),
                trajectorySegment == null ? null : trajectorySegment.velocity(),
                trajectorySegment == null ? null : trajectorySegment.dimension(),
                trajectorySegment == null ? -1L : trajectorySegment.motionEpoch(),
                trajectorySegment);
    }

    public Vec3 position() {
        return this.emissionPosition;
    }

    public Vec3 sourcePosition() {
        return this.emissionPosition;
    }

    public Vec3 velocity() {
        return this.sourceVelocity;
    }

    public Vec3 emissionVelocity() {
        return this.sourceVelocity;
    }

    public double sourceTime() {
        return this.emissionTime;
    }

    public double delay() {
        return this.delaySeconds;
    }

    /**
     * Flags an arrival derivative within 1e-7 of zero; RetardedSolutionSet.of applies the same
     * threshold.
     */
    public boolean tangent() {
        return Math.abs(this.arrivalDerivative) <= 1.0E-7D;
    }

    /**
     * Causal requires finite times, emission not after reception, and a finite, non-negative
     * delay. For example, emission 4.0 with receive 3.5 fails even if the delay is positive. The
     * delay is not compared with receive minus emission.
     */
    public boolean isCausal() {
        return Double.isFinite(this.emissionTime)
                && Double.isFinite(this.receiveTime)
                && this.emissionTime <= this.receiveTime
                && Double.isFinite(this.delaySeconds)
                && this.delaySeconds >= 0.0D;
    }

    /**
     * Every other component, including the trajectory segment, carries over unchanged.
     */
    public RetardedRoot withBranchOrdinal(int newBranchOrdinal) {
        return new RetardedRoot(this.emissionTime, this.receiveTime, this.delaySeconds, this.segmentIndex,
                newBranchOrdinal, this.equationResidual, this.arrivalDerivative, this.emissionPosition,
                this.sourceVelocity, this.dimension, this.motionEpoch, this.trajectorySegment);
    }
}
