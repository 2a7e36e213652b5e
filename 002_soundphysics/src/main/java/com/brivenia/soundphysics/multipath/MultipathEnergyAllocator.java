/*
 * Reserves direct energy from the cap and a minimum share, then scales every auxiliary path's
 * squared amplitude by one shared factor so the paths fit into the leftover cap, never boosting
 * them.
 */
package com.brivenia.soundphysics.multipath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/** Preserves direct-wave priority while allocating remaining energy by raw path energy. */
public final class MultipathEnergyAllocator {
    public record RawPath(String routeId, double rawAmplitude) {}

    public record AllocatedPath(String routeId, double amplitude, double energy, double rawAmplitude) {}

    public record Allocation(
            double directAmplitude,
            double directEnergy,
            double reservedDirectEnergy,
            double auxiliaryEnergy,
            double combinedEnergy,
            double energyCap,
            List<AllocatedPath> paths
    ) {
        public Allocation {
            paths = List.copyOf(paths);
        }
    }

    private MultipathEnergyAllocator() {
    }

    public static Allocation allocate(
            double directAmplitude,
            List<RawPath> paths,
            double energyCap,
            double directMinimumShare) {
        // Non-finite inputs become 0 and the cap is floored at 0. The direct amplitude is clamped
        // to sqrt(cap), so its energy never exceeds the cap.
        double cap = Math.max(0.0D, finiteOrZero(energyCap));
        double direct = Mth.clamp(finiteOrZero(directAmplitude), 0.0D, Math.sqrt(cap));
        double directEnergy = direct * direct;
        // The reserve is at least the direct energy and at least cap times the clamped share.
        double reservedDirect = Math.max(
                directEnergy,
                cap * Mth.clamp(finiteOrZero(directMinimumShare), 0.0D, 1.0D));
        double remaining = Math.max(0.0D, cap - reservedDirect);

        ArrayList<Double> rawEnergies = new ArrayList<>(paths.size());
        double rawTotal = 0.0D;
        for (RawPath path : paths) {
            double amplitude = Math.max(0.0D, finiteOrZero(path.rawAmplitude()));
            double energy = amplitude * amplitude;
            rawEnergies.add(energy);
            rawTotal += energy;
        }

        // With cap 1, direct 0.6 (energy 0.36) and share 0.5, the reserve is 0.5. Paths of 0.6 and
        // 0.8 have a raw total of 1.0, so scale 0.5 gives energies 0.18 and 0.32 and combined
        // energy 0.36 + 0.5 = 0.86. A raw total near zero gives scale 0.
        double scale = rawTotal <= 1.0e-12D ? 0.0D : Math.min(1.0D, remaining / rawTotal);
        ArrayList<AllocatedPath> allocated = new ArrayList<>(paths.size());
        double auxiliaryEnergy = 0.0D;
        for (int i = 0; i < paths.size(); i++) {
            double energy = rawEnergies.get(i) * scale;
            auxiliaryEnergy += energy;
            allocated.add(new AllocatedPath(
                    paths.get(i).routeId(),
                    Math.sqrt(energy),
                    energy,
                    paths.get(i).rawAmplitude()));
        }
        return new Allocation(
                direct,
                directEnergy,
                reservedDirect,
                auxiliaryEnergy,
                directEnergy + auxiliaryEnergy,
                cap,
                List.copyOf(allocated));
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
