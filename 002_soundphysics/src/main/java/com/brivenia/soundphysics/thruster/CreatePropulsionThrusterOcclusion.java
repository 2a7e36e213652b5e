/*
 * Estimates how much a thruster's sound is blocked on its way to the listener by sampling seven
 * points on the listener-facing side of the emitter sphere. Each sample's occlusion becomes a
 * transmission through exp(-occlusion * absorption * 0.1); the transmissions are averaged and
 * turned back into one equivalent occlusion. Blocker hits from all samples are merged, one per
 * block. The class also recognizes createpropulsion thruster blocks and tests whether a block lies
 * inside a controller's width-sized cube in the same acoustic space.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Pure CreatePropulsion thruster shell-slice occlusion helper. */
public final class CreatePropulsionThrusterOcclusion {
    /**
     * Matches samplePoints: one cap point plus a ring of six.
     */
    public static final int SAMPLE_COUNT = 7;
    /**
     * Scales the absorption coefficient; e.g. coefficient 2 gives 0.2, so occlusion 5 transmits
     * exp(-1), about 0.37.
     */
    private static final double OCCLUSION_TRANSMISSION_SCALE = 0.10D;
    private static final Set<ResourceLocation> THRUSTER_BLOCKS = Set.of(
            id("thruster"),
            id("creative_thruster"),
            id("ion_thruster"),
            id("vector_thruster"),
            id("liquid_vector_thruster"),
            id("solid_fuel_thruster"),
            id("creative_vector_thruster"));

    private CreatePropulsionThrusterOcclusion() {
    }

    public record Result(double equivalentOcclusion, double averageTransmission, int openSamples,
                         List<Vec3> samplePoints, List<Double> sampleWeights,
                         List<PropellerLargeEmitterOcclusion.SampleResult> samples,
                         List<PropellerLargeEmitterOcclusion.BlockerHit> directBlockers) {
        /**
         * Gives every sample an equal weight of 1/n and leaves the sample and blocker lists empty.
         */
        public Result(double equivalentOcclusion, double averageTransmission, int openSamples,
                      List<Vec3> samplePoints) {
            this(equivalentOcclusion, averageTransmission, openSamples, samplePoints,
                    samplePoints == null || samplePoints.isEmpty() ? List.of()
                            : samplePoints.stream().map(ignored -> 1D / samplePoints.size()).toList(), List.of(),
                    List.of());
        }
    }

    /**
     * A null sampler yields occlusion 0 at every point, which means full transmission.
     */
    public static Result evaluate(LongRangeEmitterGeometry.Sphere sphere, Vec3 listener,
                                  double absorptionCoefficient,
                                  ToDoubleFunction<Vec3> occlusionSampler) {
        return evaluateDetailed(sphere, listener, absorptionCoefficient,
                point -> PropellerLargeEmitterOcclusion.SampleResult.raw(
                        occlusionSampler == null ? 0D : occlusionSampler.applyAsDouble(point)));
    }

    public static Result evaluateDetailed(LongRangeEmitterGeometry.Sphere sphere, Vec3 listener,
                                          double absorptionCoefficient,
                                          Function<Vec3, PropellerLargeEmitterOcclusion.SampleResult> sampler) {
        // Invalid input returns an all-zero result with empty lists instead of throwing.
        if (sphere == null || listener == null || sampler == null
                || !Double.isFinite(absorptionCoefficient) || absorptionCoefficient <= 0D) {
            return new Result(0D, 0D, 0, List.of(), List.of(), List.of(), List.of());
        }

        List<Vec3> points = samplePoints(sphere, listener);
        List<Double> weights = points.stream().map(ignored -> 1D / points.size()).toList();
        ArrayList<PropellerLargeEmitterOcclusion.SampleResult> samples = new ArrayList<>(points.size());
        LinkedHashMap<String, PropellerLargeEmitterOcclusion.BlockerHit> blockers = new LinkedHashMap<>();
        double transmissionSum = 0D;
        int openSamples = 0;
        for (Vec3 point : points) {
            PropellerLargeEmitterOcclusion.SampleResult sample = sampler.apply(point);
            // A missing sample counts as infinite occlusion, which transmits exp(-inf) = 0.
            if (sample == null) {
                sample = PropellerLargeEmitterOcclusion.SampleResult.raw(Double.POSITIVE_INFINITY);
            }
            samples.add(sample);
            // Negative occlusion is clamped to zero so one sample never transmits more than 1.
            double occlusion = Math.max(0D, sample.occlusion());
            double transmission = transmissionForOcclusion(occlusion, absorptionCoefficient);
            transmissionSum += transmission;
            // With coefficient 1 the effective value is 0.1, so a sample counts as open up to
            // occlusion ln(1/0.85)/0.1, about 1.63.
            if (transmission >= 0.85D) {
                openSamples++;
            }
            // Blockers are keyed by acoustic space id and packed position; the first hit is kept
            // and the order in which hits were first seen is preserved.
            for (PropellerLargeEmitterOcclusion.BlockerHit blocker : sample.blockerHits()) {
                AcousticBlockRef ref = blocker.ref();
                String key = ref.space().acousticId() + ":" + ref.pos().asLong();
                blockers.putIfAbsent(key, blocker);
            }
        }
        // The 1e-9 floor keeps the logarithm finite; a fully blocked source with coefficient 1
        // reports -ln(1e-9)/0.1, about 207.
        double transmission = Mth.clamp(transmissionSum / points.size(), 1.0E-9D, 1.0D);
        // Transmissions are averaged rather than occlusions, so open paths dominate; e.g. two
        // samples with occlusion 0 and infinity average to 0.5, giving ln 2 / 0.1, about 6.93,
        // with coefficient 1.
        double equivalentOcclusion = -Math.log(transmission)
                / effectiveAbsorptionCoefficient(absorptionCoefficient);
        return new Result(equivalentOcclusion, transmission, openSamples, points, weights,
                List.copyOf(samples), List.copyOf(blockers.values()));
    }

    static double transmissionForOcclusion(double occlusion, double absorptionCoefficient) {
        return Math.exp(-Math.max(0D, occlusion) * effectiveAbsorptionCoefficient(absorptionCoefficient));
    }

    private static double effectiveAbsorptionCoefficient(double absorptionCoefficient) {
        return absorptionCoefficient * OCCLUSION_TRANSMISSION_SCALE;
    }

    /**
     * Builds an orthonormal frame around the center-to-listener direction, falling back to +Z when
     * the listener sits at the center. It picks the X axis as reference when forward is nearly
     * vertical so the cross product does not degenerate.
     */
    public static List<Vec3> samplePoints(LongRangeEmitterGeometry.Sphere sphere, Vec3 listener) {
        Vec3 forward = listener.subtract(sphere.center());
        if (forward.lengthSqr() <= 1.0E-12D) {
            forward = new Vec3(0D, 0D, 1D);
        }
        forward = forward.normalize();
        Vec3 reference = Math.abs(forward.y) < 0.9D ? new Vec3(0D, 1D, 0D) : new Vec3(1D, 0D, 0D);
        Vec3 tangent = forward.cross(reference).normalize();
        Vec3 bitangent = forward.cross(tangent).normalize();
        double front = sphere.radius() * 0.5D;
        // The ring sits half a radius forward with radius r·√0.75, so 0.5² + 0.75 = 1 puts every
        // ring point on the sphere surface, 60° apart.
        double ring = sphere.radius() * Math.sqrt(0.75D);
        Vec3 ringCenter = sphere.center().add(forward.scale(front));
        ArrayList<Vec3> points = new ArrayList<>(SAMPLE_COUNT);
        // This first point is the surface point facing the listener directly.
        points.add(sphere.center().add(forward.scale(sphere.radius())));
        for (int index = 0; index < 6; index++) {
            double angle = Math.PI * 2D * index / 6D;
            points.add(ringCenter.add(tangent.scale(Math.cos(angle) * ring))
                    .add(bitangent.scale(Math.sin(angle) * ring)));
        }
        return List.copyOf(points);
    }

    public static boolean isThrusterBlock(BlockState state) {
        return state != null && isThrusterBlockId(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    static boolean isThrusterBlockId(ResourceLocation blockId) {
        return blockId != null && THRUSTER_BLOCKS.contains(blockId);
    }

    public static Set<ResourceLocation> thrusterBlockIds() {
        return THRUSTER_BLOCKS;
    }

    public static boolean isSourceGeometryBlock(AcousticBlockRef ref,
                                                BlockPos controllerPosition,
                                                int width,
                                                String sourceAcousticSpace) {
        return ref != null && isSourceGeometryBlockId(
                BuiltInRegistries.BLOCK.getKey(ref.blockState().getBlock()), ref.space().acousticId(),
                ref.pos(), controllerPosition, width, sourceAcousticSpace);
    }

    /**
     * Width must be 1 to 3, and each axis covers controller to controller + width - 1; e.g.
     * controller (10,64,10) with width 2 covers x 10–11, y 64–65 and z 10–11.
     */
    static boolean isSourceGeometryBlockId(ResourceLocation blockId,
                                           String blockAcousticSpace,
                                           BlockPos position,
                                           BlockPos controllerPosition,
                                           int width,
                                           String sourceAcousticSpace) {
        if (!isThrusterBlockId(blockId) || position == null || controllerPosition == null
                || width < 1 || width > 3 || sourceAcousticSpace == null
                || !sourceAcousticSpace.equals(blockAcousticSpace)) {
            return false;
        }
        return position.getX() >= controllerPosition.getX()
                && position.getX() < controllerPosition.getX() + width
                && position.getY() >= controllerPosition.getY()
                && position.getY() < controllerPosition.getY() + width
                && position.getZ() >= controllerPosition.getZ()
                && position.getZ() < controllerPosition.getZ() + width;
    }

    /**
     * Every id is in the createpropulsion namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("createpropulsion", path);
    }
}
