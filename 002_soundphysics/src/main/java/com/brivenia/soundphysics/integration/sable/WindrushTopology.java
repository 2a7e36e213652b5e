/*
 * Turns the groups Sable forms from lift providers into point sets with a compact set of weighted
 * samples, then estimates a group's speed from those samples. groups sorts the result by each
 * group's lowest packed position, so reconcile sees a stable order. A group of more than 12 blocks
 * keeps the block nearest its centroid and the lowest and highest along x, y and z. It then
 * repeatedly adds the block farthest from all chosen ones until it has 12. Every block's weight
 * goes to its nearest sample.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.doppler.DopplerKinematicState;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class WindrushTopology {
	static final int MAX_SAMPLES = 12;

	static List<Group> groups(Collection<BlockSubLevelLiftProvider.LiftProviderContext> providers) {
		return BlockSubLevelLiftProvider.groupLiftProviders(providers).stream()
			.map(g -> group(g.positions()))
			.sorted(Comparator.comparingLong(g -> g.positions().getFirst().asLong()))
			.toList();
	}

	static Group group(Set<BlockPos> positions) {
		List<BlockPos> sorted = positions.stream().map(BlockPos::immutable)
			.sorted(Comparator.comparingLong(BlockPos::asLong))
			.toList();
		List<Vec3> points = sorted.stream().map(Vec3::atCenterOf).toList();
		Vec3 centroid = points.stream().reduce(Vec3.ZERO, Vec3::add).scale(1.0 / points.size());
		List<Vec3> selected = new ArrayList<>();
		if (points.size() <= MAX_SAMPLES) {
			selected.addAll(points);
		} else {
			selected.add(points.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(centroid))).orElseThrow());
			for (int axis = 0; axis < 3; axis++) {
				int a = axis;
				Comparator<Vec3> order = Comparator.comparingDouble(p -> coordinate(p, a));
				for (Vec3 extreme : List.of(points.stream().min(order).orElseThrow(),
					points.stream().max(order).orElseThrow())) {
					if (!selected.contains(extreme)) {
						selected.add(extreme);
					}
				}
			}
			while (selected.size() < MAX_SAMPLES) {
				// A chosen point is at distance 0 from the chosen set, so the farthest point is
				// always a new one while more than 12 distinct blocks exist.
				Vec3 farthest = points.stream()
					.max(Comparator.comparingDouble(p -> selected.stream()
						.mapToDouble(p::distanceToSqr)
						.min()
						.orElseThrow()))
					.orElseThrow();
				selected.add(farthest);
			}
		}
		int[] weights = new int[selected.size()];
		for (Vec3 point : points) {
			int closest = 0;
			// Ties go to the lower sample index; the weights sum to the block count.
			for (int i = 1; i < selected.size(); i++) {
				if (point.distanceToSqr(selected.get(i)) < point.distanceToSqr(selected.get(closest))) {
					closest = i;
				}
			}
			weights[closest]++;
		}
		List<Sample> samples = new ArrayList<>();
		for (int i = 0; i < selected.size(); i++) {
			samples.add(new Sample(selected.get(i), weights[i]));
		}
		return new Group(sorted, centroid, List.copyOf(samples));
	}

	private static double coordinate(Vec3 p, int axis) {
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	record Sample(Vec3 point, int weight) {
	}

	record Group(List<BlockPos> positions, Vec3 centroid, List<Sample> samples) {
		/**
		 * Weighted root-mean-square of the sample world speeds; any unreliable sample makes the
		 * result 0. Example: weights 3 and 1 at speeds 4 and 0 give sqrt(3·16/4) ≈ 3.46.
		 */
		double relativeAirSpeed(Function<Vec3, DopplerKinematicState> pointMotion) {
			double energy = 0.0;
			for (Sample sample : samples) {
				DopplerKinematicState motion = pointMotion.apply(sample.point);
				if (motion == null
					|| !motion.reliable()
					|| !SablePointVelocity.isUsableVelocity(motion.worldVelocity())) {
					return 0.0;
				}
				energy += sample.weight * motion.worldVelocity().lengthSqr();
			}
			return Math.sqrt(energy / positions.size());
		}
	}
}
