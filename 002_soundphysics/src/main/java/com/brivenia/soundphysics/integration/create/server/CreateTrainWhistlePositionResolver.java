/*
 * Finds the world position and velocity of a whistle on a train, keeping the last measurement of
 * each source in a static map so that velocity can be derived from successive ticks. locate
 * computes the position from the loaded carriage entity, or falls back to the carriage anchor.
 * sampleResolvedPosition accepts a position the caller has already computed. Both paths either
 * reuse the stored sample when it is from the same tick, or measure a new one, store it, and feed
 * the diagnostics tracker. prune and clear drop the stored state.
 */
package com.brivenia.soundphysics.integration.create.server;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.brivenia.soundphysics.longrange.AcousticCapsule;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class CreateTrainWhistlePositionResolver {
    /**
     * Gaps longer than 20 ticks yield no velocity. Speeds above 2000 blocks per second are
     * rejected. Prediction misses beyond 16 blocks start a new epoch.
     */
    private static final long MAX_MEASURED_INTERVAL_TICKS = 20L;
    private static final double MAX_VELOCITY = 2000.0;
    private static final double MAX_PREDICTION_ERROR_BLOCKS = 16.0;
    /**
     * One entry is kept per train, carriage, packed local position and dimension. The map is
     * shared by every caller, and entries stay until prune or clear removes them.
     */
    private static final Map<SourceKey, MotionState> MOTION = new HashMap<>();
    private static final MotionDiagnosticsTracker DIAGNOSTICS = new MotionDiagnosticsTracker();

    private CreateTrainWhistlePositionResolver() {
    }

    /**
     * Returns empty when the carriage index is out of range, the carriage has no presence in the
     * dimension, neither an entity nor an anchor gives a position, or the position is not finite.
     */
    static Optional<PositionSample> locate(Train train, CreateTrainWhistleManifest.Entry entry,
                                           ResourceKey<Level> dimension, long gameTick) {
        if (entry.carriageIndex() < 0 || entry.carriageIndex() >= train.carriages.size()) {
            return Optional.empty();
        }
        Carriage carriage = train.carriages.get(entry.carriageIndex());
        Carriage.DimensionalCarriageEntity dimensional = carriage.getDimensionalIfPresent(dimension);
        if (dimensional == null) {
            return Optional.empty();
        }
        Vec3 position = exactPosition(dimensional, entry);
        Vec3 direction = direction(dimensional);
        if (position == null) {
            // Without a loaded entity, estimate from the carriage anchor
            if (dimensional.positionAnchor == null || direction == null) {
                return Optional.empty();
            }
            // The anchor position itself is used as the estimate.
            position = dimensional.positionAnchor;
        }
        if (!AcousticCapsule.finite(position)) {
            return Optional.empty();
        }

        // Because the packed local position is part of the key, separate whistles on one carriage
        // keep separate motion state.
        SourceKey key = new SourceKey(train.id, entry.carriageIndex(), entry.localPosition().asLong(), dimension);
        MotionState previous = MOTION.get(key);
        // A second lookup in the same tick returns the stored sample instead of measuring against
        // itself, which would give zero elapsed ticks.
        if (previous != null && previous.tick() == gameTick) {
            return Optional.of(sameTickSample(key, position, previous, gameTick));
        }
        return measureDistinctTick(key, position, gameTick, previous);
    }

    static void prune(long gameTick) {
        // For example, state last written at tick 1000 is removed by a prune at tick 1201 or
        // later, since the gap must exceed 200.
        MOTION.entrySet().removeIf(entry -> gameTick - entry.getValue().tick() > 200L);
    }

    static void clear() {
        MOTION.clear();
        DIAGNOSTICS.clear();
    }

    static CreateTrainWhistleServer.WhistleMotionDiagnostics diagnostics() {
        return DIAGNOSTICS.snapshot();
    }

    /**
     * This follows the same path as the second half of locate, for callers that computed the
     * position themselves. A null key or a non-finite position gives empty.
     */
    static Optional<PositionSample> sampleResolvedPosition(SourceKey key, Vec3 position, long gameTick) {
        if (key == null || !AcousticCapsule.finite(position)) {
            return Optional.empty();
        }
        MotionState previous = MOTION.get(key);
        if (previous != null && previous.tick() == gameTick) {
            return Optional.of(sameTickSample(key, position, previous, gameTick));
        }
        return measureDistinctTick(key, position, gameTick, previous);
    }

    private static Optional<PositionSample> measureDistinctTick(SourceKey key, Vec3 position, long gameTick,
                                                                MotionState previous) {
        // A tick older than the stored one is rejected, and the stored state is left unchanged.
        if (previous != null && gameTick < previous.tick()) {
            DIAGNOSTICS.recordOutOfOrder(key, position, previous, gameTick);
            return Optional.empty();
        }
        MotionResult motion = measureMotion(position, gameTick, previous);
        // The new state replaces the previous one even when it is unreliable, so the next
        // measurement is taken against this position.
        MotionState current = new MotionState(position, motion.velocity(), motion.reliable(), gameTick, motion.epoch());
        MOTION.put(key, current);
        PositionSample sample = new PositionSample(key.dimension(), current.position(), current.velocity(),
                current.reliable(), current.epoch());
        DIAGNOSTICS.recordDistinct(key, sample, previous, gameTick);
        return Optional.of(sample);
    }

    // Repeated lookups within one tick reuse the first measurement
    private static PositionSample sameTickSample(SourceKey key, Vec3 position, MotionState previous, long gameTick) {
        // The disagreement distance only goes to diagnostics; the returned sample keeps the first
        // position measured this tick.
        double disagreementDistance = position.distanceTo(previous.position());
        DIAGNOSTICS.recordSameTick(key, previous, gameTick, disagreementDistance);
        return new PositionSample(key.dimension(), previous.position(), previous.velocity(), previous.reliable(),
                previous.epoch());
    }

    /**
     * The epoch carries over from the previous state. These cases give zero velocity and an
     * unreliable result: no previous state, non-finite input, a gap of 0 ticks or more than 20, or
     * an excessive speed. Only a reliable previous state is checked against its prediction.
     */
    static MotionResult measureMotion(Vec3 position, long gameTick, MotionState previous) {
        long epoch = previous == null ? 0L : previous.epoch();
        if (previous == null || !AcousticCapsule.finite(position) || !AcousticCapsule.finite(previous.position())) {
            return new MotionResult(Vec3.ZERO, false, epoch);
        }
        long elapsedTicks = gameTick - previous.tick();
        if (elapsedTicks <= 0L || elapsedTicks > MAX_MEASURED_INTERVAL_TICKS) {
            return new MotionResult(Vec3.ZERO, false, epoch);
        }
        Vec3 displacement = position.subtract(previous.position());
        if (!AcousticCapsule.finite(displacement)) {
            return new MotionResult(Vec3.ZERO, false, epoch);
        }
        // Displacement is scaled to blocks per second at 20 ticks per second. For example, moving
        // 5 blocks in 5 ticks gives 5 × 20 / 5 = 20.
        Vec3 measuredVelocity = displacement.scale(20.0 / elapsedTicks);
        if (!validVelocity(measuredVelocity)) {
            return new MotionResult(Vec3.ZERO, false, epoch);
        }
        // A jump far from the predicted position starts a new motion epoch
        if (previous.reliable()) {
            Vec3 predicted = previous.position().add(previous.velocity().scale(elapsedTicks / 20.0));
            double predictionError = AcousticCapsule.finite(predicted)
                    ? predicted.distanceTo(position)
                    : Double.POSITIVE_INFINITY;
            // Example: the previous state is at x=0 with reliable velocity 20, and 5 ticks later
            // the source is at x=30. The predicted x is 0 + 20 × 5 / 20 = 5, so the error is 25,
            // which exceeds 16. The result is zero velocity, unreliable, and the epoch plus one.
            if (!Double.isFinite(predictionError) || predictionError > MAX_PREDICTION_ERROR_BLOCKS) {
                return new MotionResult(Vec3.ZERO, false, epoch + 1L);
            }
        }
        return new MotionResult(measuredVelocity, true, epoch);
    }

    private static Vec3 exactPosition(Carriage.DimensionalCarriageEntity dimensional,
                                      CreateTrainWhistleManifest.Entry entry) {
        // An exact position exists only when the entity is loaded and holds a carriage
        // contraption. The centre of the whistle's block is transformed to world space with a
        // partial tick of 1.
        CarriageContraptionEntity entity = dimensional.entity.get();
        if (entity == null || !(entity.getContraption() instanceof CarriageContraption)) {
            return null;
        }
        Vec3 position = entity.toGlobalVector(Vec3.atCenterOf(entry.localPosition()), 1F);
        return AcousticCapsule.finite(position) ? position : null;
    }

    private static Vec3 direction(Carriage.DimensionalCarriageEntity dimensional) {
        Vec3 first = dimensional.rotationAnchors.getFirst();
        Vec3 second = dimensional.rotationAnchors.getSecond();
        if (first == null || second == null || !AcousticCapsule.finite(first) || !AcousticCapsule.finite(second)) {
            return null;
        }
        Vec3 difference = second.subtract(first);
        // Rotation anchors that nearly coincide, with squared distance under 1.0E-8, give null so
        // that a near-zero vector is never normalised.
        return difference.lengthSqr() < 1.0E-8 ? null : difference.normalize();
    }

    private static boolean validVelocity(Vec3 velocity) {
        double speed = velocity.length();
        return AcousticCapsule.finite(velocity) && Double.isFinite(speed) && speed <= MAX_VELOCITY;
    }

    record SourceKey(UUID trainId, int carriageIndex, long localPosition, ResourceKey<Level> dimension) {
    }

    record MotionState(Vec3 position, Vec3 velocity, boolean reliable, long tick, long epoch) {
    }

    record MotionResult(Vec3 velocity, boolean reliable, long epoch) {
    }

    record PositionSample(ResourceKey<Level> dimension, Vec3 position, Vec3 velocity, boolean reliable, long epoch) {
    }

    /**
     * Each label is copied into the recent diagnostic sample to say how that sample was produced.
     */
    private enum SampleMode {
        MEASURED("measured"),
        SAME_TICK_CACHED("same_tick_cached"),
        INITIAL("initial"),
        RESET("reset"),
        REJECTED("rejected");

        private final String label;

        SampleMode(String label) {
            this.label = label;
        }
    }

    private static final class MotionDiagnosticsTracker {
        private long distinctTickMeasurements;
        private long sameTickCacheHits;
        private long sameTickPositionDisagreements;
        private long outOfOrderTickRejects;
        private long reliableSamples;
        private long unreliableSamples;
        private long epochResets;
        private CreateTrainWhistleServer.WhistleMotionSample recentSample;

        /**
         * The mode is INITIAL when there was no previous state, RESET when the epoch changed, and
         * otherwise MEASURED or REJECTED by reliability. The reliable and unreliable counters are
         * kept separately from the mode.
         */
        private void recordDistinct(SourceKey key, PositionSample sample, MotionState previous, long gameTick) {
            distinctTickMeasurements++;
            SampleMode mode;
            if (previous == null) {
                mode = SampleMode.INITIAL;
            } else if (sample.epoch() != previous.epoch()) {
                mode = SampleMode.RESET;
                epochResets++;
            } else if (sample.reliable()) {
                mode = SampleMode.MEASURED;
            } else {
                mode = SampleMode.REJECTED;
            }
            if (sample.reliable()) {
                reliableSamples++;
            } else {
                unreliableSamples++;
            }
            recentSample = new CreateTrainWhistleServer.WhistleMotionSample(mode.label,
                    key.toString(), gameTick, sample.position(), sample.velocity(), sample.reliable(), sample.epoch(),
                    0.0D);
        }

        private void recordSameTick(SourceKey key, MotionState sample, long gameTick, double disagreementDistance) {
            sameTickCacheHits++;
            double safeDisagreement = Double.isFinite(disagreementDistance)
                    ? disagreementDistance
                    : Double.POSITIVE_INFINITY;
            // Any nonzero distance counts as a disagreement, including an infinite one that came
            // from a non-finite distance.
            if (safeDisagreement > 0.0D) {
                sameTickPositionDisagreements++;
            }
            recentSample = new CreateTrainWhistleServer.WhistleMotionSample(SampleMode.SAME_TICK_CACHED.label,
                    key.toString(), gameTick, sample.position(), sample.velocity(), sample.reliable(), sample.epoch(),
                    safeDisagreement);
        }

        /**
         * A rejected out-of-order sample is recorded with the submitted position, zero velocity
         * and the previous epoch.
         */
        private void recordOutOfOrder(SourceKey key, Vec3 position, MotionState previous, long gameTick) {
            outOfOrderTickRejects++;
            recentSample = new CreateTrainWhistleServer.WhistleMotionSample(SampleMode.REJECTED.label,
                    key.toString(), gameTick, position, Vec3.ZERO, false, previous.epoch(), 0.0D);
        }

        /**
         * The counters grow until clear is called; the recent sample is whichever record call ran
         * last.
         */
        private CreateTrainWhistleServer.WhistleMotionDiagnostics snapshot() {
            return new CreateTrainWhistleServer.WhistleMotionDiagnostics(distinctTickMeasurements,
                    sameTickCacheHits, sameTickPositionDisagreements, outOfOrderTickRejects, reliableSamples,
                    unreliableSamples, epochResets, recentSample);
        }

        private void clear() {
            distinctTickMeasurements = 0L;
            sameTickCacheHits = 0L;
            sameTickPositionDisagreements = 0L;
            outOfOrderTickRejects = 0L;
            reliableSamples = 0L;
            unreliableSamples = 0L;
            epochResets = 0L;
            recentSample = null;
        }
    }
}
