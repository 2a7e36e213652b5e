/*
 * Reduces an emitter's route samples to at most four launch points, spread along the sample order
 * and skipping samples near the sample centre. Each point gets the normalised share of sample
 * weight that lies nearest to it. The result is a Support list that still reads as a plain list of
 * points. weight looks up the share for an index, and refine widens a coarse Support to up to
 * eight points from the samples it carries. Any other list gets uniform weights and is passed back
 * unchanged.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Picks weighted launch points from an emitter's route samples. */
final class ReflectionLaunchSupport {
    static List<Vec3> propeller(PropellerGroupControlEpoch.EmitterGeometry emitter) {
        // A sample is kept only when its squared distance from the centre exceeds a tenth of the
        // squared radius, so it lies beyond about 0.32 of the radius.
        List<Vec3> points = emitter.routeSamplePoints().stream()
                .filter(point -> point.distanceToSqr(emitter.sampleCenter())
                        > emitter.radius() * emitter.radius() * 0.1D)
                .toList();
        if (points.isEmpty()) return List.of();
        int count = Math.min(4, points.size());
        List<Vec3> selected = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Picks evenly spaced indices: with 10 kept points and a count of 4, the indices are
            // 0, 2, 5 and 7.
            selected.add(points.get(i * points.size() / count));
        }
        double[] weights = new double[count];
        double total = 0.0D;
        // Weights come from every route sample, including those the centre filter dropped; each
        // finite positive weight goes to the nearest selected point, and ties go to the lower
        // index.
        for (int i = 0; i < emitter.routeSamplePoints().size(); i++) {
            double weight = emitter.routeSampleWeights().get(i);
            if (!Double.isFinite(weight) || weight <= 0.0D) continue;
            Vec3 point = emitter.routeSamplePoints().get(i);
            int closest = 0;
            for (int j = 1; j < count; j++) {
                if (point.distanceToSqr(selected.get(j)) < point.distanceToSqr(selected.get(closest))) {
                    closest = j;
                }
            }
            weights[closest] += weight;
            total += weight;
        }
        for (int i = 0; i < count; i++) {
            // If no sample had a usable weight, every point gets 1/count so the shares still sum
            // to one.
            weights[i] = total > 0.0D ? weights[i] / total : 1.0D / count;
        }
        return new Support(List.copyOf(selected), weights, emitter.routeSamplePoints(), emitter.routeSampleWeights());
    }

    static double weight(List<Vec3> points, int index) {
        return points instanceof Support support ? support.weights[index] : 1.0D / points.size();
    }

    static List<Vec3> refine(List<Vec3> points) {
        // Lists that are not a Support, and lists that already hold eight points, pass through
        // unchanged.
        if (!(points instanceof Support coarse) || points.size() >= 8) return points;
        List<Vec3> selected = new ArrayList<>(coarse.points);
        // Authored samples are appended in their stored order until eight points are held,
        // including ones the centre filter dropped.
        for (Vec3 point : coarse.authored) {
            if (!selected.contains(point) && selected.size() < 8) selected.add(point);
        }
        double[] weights = new double[selected.size()];
        double total = 0.0D;
        for (int i = 0; i < coarse.authored.size(); i++) {
            double weight = coarse.authoredWeights.get(i);
            if (!Double.isFinite(weight) || weight <= 0.0D) continue;
            int nearest = 0;
            for (int j = 1; j < selected.size(); j++) {
                if (coarse.authored.get(i).distanceToSqr(selected.get(j))
                        < coarse.authored.get(i).distanceToSqr(selected.get(nearest))) {
                    nearest = j;
                }
            }
            weights[nearest] += weight;
            total += weight;
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] = total > 0.0D ? weights[i] / total : 1.0D / weights.length;
        }
        return new Support(List.copyOf(selected), weights, coarse.authored, coarse.authoredWeights);
    }

    /**
     * Read-only list view over the chosen points; weights runs parallel to points, and the
     * authored samples and their weights are kept so refine can rebuild from them.
     */
    private static final class Support extends AbstractList<Vec3> {
        final List<Vec3> points;
        final double[] weights;
        final List<Vec3> authored;
        final List<Double> authoredWeights;

        Support(List<Vec3> points, double[] weights, List<Vec3> authored, List<Double> authoredWeights) {
            this.points = points;
            this.weights = weights;
            this.authored = List.copyOf(authored);
            this.authoredWeights = List.copyOf(authoredWeights);
        }

        @Override
        public Vec3 get(int index) {
            return points.get(index);
        }

        @Override
        public int size() {
            return points.size();
        }
    }
}
