/*
 * Per call, takes the loudest demand per key and sums the squared amplitudes as desired power. It
 * eases native credit toward observed power and eases each key toward its share of the residual.
 * Dropped keys fade out, and virtual amplitudes are rescaled into a band of 80% to 105% of desired
 * power. Native credit and each key's amplitude persist between calls, so one instance serves one
 * caller. clear() restarts it.
 */
package com.brivenia.soundphysics.longrange;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joint energy governor for native exterior components plus additive virtual segment corrections.
 *
 * <p>Observed native power is credited with smoothed attack and release; the remaining desired power is split
 * among the virtual segments in proportion to their demanded power, and the combined power is kept within a band
 * around the desired power.
 */
public final class TrainBodyEnergyAllocator<K> {
    public static final double NATIVE_ATTACK = 0.65d;
    public static final double NATIVE_RELEASE = 0.08d;
    public static final double VIRTUAL_ATTACK = 0.35d;
    public static final double VIRTUAL_RELEASE = 0.12d;
    public static final double MAX_POWER_RATIO = 1.05d;
    public static final double MIN_POWER_RATIO_WITH_FILL = 0.80d;

    private final Map<K, Double> virtualAmplitudes = new LinkedHashMap<>();
    private double nativeCreditedPower;

    public Allocation<K> allocate(List<Demand<K>> demands, double observedNativePower) {
        LinkedHashMap<K, Double> desired = new LinkedHashMap<>();
        double desiredPower = 0.0d;
        // Skips a null list, null entries, null keys and negative or non-finite amplitudes; a
        // duplicate key keeps its larger amplitude.
        for (Demand<K> demand : demands == null ? List.<Demand<K>>of() : demands) {
            if (demand == null || demand.key() == null || !finiteNonNegative(demand.amplitude())) {
                continue;
            }
            double amplitude = demand.amplitude();
            desired.merge(demand.key(), amplitude, Math::max);
        }
        for (double amplitude : desired.values()) {
            desiredPower += amplitude * amplitude;
        }

        // Credit moves 65% of the gap per call when rising and 8% when falling, and never exceeds
        // desired power.
        double targetNative = Math.min(desiredPower, sanitize(observedNativePower));
        nativeCreditedPower = approach(nativeCreditedPower, targetNative,
                targetNative > nativeCreditedPower ? NATIVE_ATTACK : NATIVE_RELEASE);
        nativeCreditedPower = Math.min(desiredPower, nativeCreditedPower);
        double virtualTarget = Math.max(0.0d, desiredPower - nativeCreditedPower);

        LinkedHashMap<K, Double> virtualDesired = new LinkedHashMap<>();
        for (Map.Entry<K, Double> entry : desired.entrySet()) {
            // Each key's target is sqrt(residual × a² / desired), matching its share of demanded
            // power. For example, amplitudes 0.8 and 0.6 with 0.5 credited natively give targets
            // 0.566 and 0.424.
            double scaled = desiredPower <= 1.0e-20d
                    ? 0.0d : Math.sqrt(virtualTarget * entry.getValue() * entry.getValue() / desiredPower);
            double previous = virtualAmplitudes.getOrDefault(entry.getKey(), 0.0d);
            virtualDesired.put(entry.getKey(), approach(previous, scaled,
                    scaled > previous ? VIRTUAL_ATTACK : VIRTUAL_RELEASE));
        }
        // Keys no longer demanded keep fading at the release rate and disappear once below 1e-6.
        for (K key : List.copyOf(virtualAmplitudes.keySet())) {
            if (!virtualDesired.containsKey(key)) {
                double faded = approach(virtualAmplitudes.get(key), 0.0d, VIRTUAL_RELEASE);
                if (faded > 1.0e-6d) {
                    virtualDesired.put(key, faded);
                }
            }
        }

        double virtualPower = power(virtualDesired);
        double combinedPower = nativeCreditedPower + virtualPower;
        double lower = desiredPower * MIN_POWER_RATIO_WITH_FILL;
        double upper = desiredPower * MAX_POWER_RATIO;
        // Above 105%, only virtual amplitudes shrink, down to the room left under the cap; native
        // credit is never cut.
        if (virtualPower > 1.0e-20d && combinedPower > upper) {
            double virtualCap = Math.max(0.0d, upper - nativeCreditedPower);
            scale(virtualDesired, Math.sqrt(virtualCap / virtualPower));
        } else if (virtualTarget > 1.0e-20d && virtualPower > 1.0e-20d && combinedPower < lower) {
            double repairScale = Math.sqrt(Math.max(0.0d, lower - nativeCreditedPower) / virtualPower);
            // Filling never raises the virtual power above the residual power.
            scale(virtualDesired, Math.min(repairScale, Math.sqrt(virtualTarget / virtualPower)));
        }
        virtualPower = power(virtualDesired);

        // The stored amplitudes become the starting point for next call's smoothing.
        virtualAmplitudes.clear();
        virtualAmplitudes.putAll(virtualDesired);
        return new Allocation<>(Map.copyOf(virtualDesired), desiredPower,
                nativeCreditedPower, virtualPower, nativeCreditedPower + virtualPower);
    }

    public void clear() {
        virtualAmplitudes.clear();
        nativeCreditedPower = 0.0d;
    }

    private static <K> double power(Map<K, Double> amplitudes) {
        return amplitudes.values().stream().mapToDouble(amplitude -> amplitude * amplitude).sum();
    }

    private static <K> void scale(Map<K, Double> amplitudes, double scale) {
        double safe = Double.isFinite(scale) ? Math.max(0.0d, scale) : 0.0d;
        amplitudes.replaceAll((ignored, amplitude) -> amplitude * safe);
    }

    /**
     * Moves the fraction alpha of the gap; for example, 0 toward 1 with alpha 0.35 gives 0.35.
     */
    private static double approach(double current, double target, double alpha) {
        return current + (target - current) * alpha;
    }

    private static double sanitize(double value) {
        return finiteNonNegative(value) ? value : 0.0d;
    }

    private static boolean finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0d;
    }

    public record Demand<K>(K key, double amplitude) {
    }

    public record Allocation<K>(Map<K, Double> virtualAmplitude, double desiredPower,
                                double nativeCreditedPower, double virtualPower, double combinedPower) {
    }
}
