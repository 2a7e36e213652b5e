/*
 * Turns a set of train sound requests into amplitude scales under a per-pool power budget.
 * `resolve` skips null and zero-power requests and rejects duplicate keys. It records which owners
 * have whistle or transient requests, then caps body power and picks a duck factor for each
 * request. Requests are grouped by pool, and each pool's summed power is squeezed toward its
 * strongest request times the headroom. All scales are amplitude factors, so delivered power is
 * requested power times scale squared.
 */
package com.brivenia.soundphysics.longrange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Allocates power between train-local logical sound sources, per pool, with an
 * optional body power cap and ducking of train bodies under whistles and transients.
 */
public final class TrainSoundscapeEnergyBudget {

    /** Default ratio of a pool's allowed total power to its strongest logical request. */
    public static final double DEFAULT_HEADROOM = 1.5;

    /**
     * Amplitude factor of about 0.750 (20·log10 gives -2.5 dB), so power falls to about 0.562; the
     * transient factor is about 0.841 in amplitude and about 0.708 in power.
     */
    public static final double WHISTLE_BODY_DUCK = Math.pow(10.0, -0.125); // -2.5 dB
    public static final double TRANSIENT_BODY_DUCK = Math.pow(10.0, -0.075); // -1.5 dB

    private TrainSoundscapeEnergyBudget() {}

    /**
     * Each request belongs to exactly one pool, and the pool scale is computed independently for
     * each pool.
     */
    public enum Pool {
        BODY,
        WHISTLE,
        TRANSIENT
    }

    /**
     * Compared by record equality, so a body request is ducked by whistle or transient requests
     * that carry an equal train id and dimension.
     */
    public record LogicalOwner(UUID trainId, ResourceLocation dimension) {
        public LogicalOwner {
            Objects.requireNonNull(trainId, "trainId");
            Objects.requireNonNull(dimension, "dimension");
        }
    }

    /**
     * Throws for a null or blank key, or for power that is negative, NaN or infinite.
     */
    public record VoiceShare(String voiceKey, double requestedPower) {
        public VoiceShare {
            if (voiceKey == null || voiceKey.isBlank() || !finiteNonNegative(requestedPower)) {
                throw new IllegalArgumentException("Invalid train soundscape voice share");
            }
        }
    }

    /**
     * A logical request made of its constituent voices.
     * {@link #requestedPower()} must match the sum of their power.
     */
    public record LogicalRequest(
            String logicalKey,
            Pool pool,
            @Nullable LogicalOwner owner,
            double requestedPower,
            List<VoiceShare> voices) {
        /**
         * Validation order matters: basic fields first, then the sum check against the copied
         * voices, then the rule that body requests need an owner.
         */
        public LogicalRequest {
            if (logicalKey == null || logicalKey.isBlank()
                    || pool == null
                    || !finiteNonNegative(requestedPower)
                    || voices == null
                    || voices.isEmpty()) {
                throw new IllegalArgumentException("Invalid train soundscape logical request");
            }
            voices = List.copyOf(voices);
            double constituentPower = voices.stream().mapToDouble(VoiceShare::requestedPower).sum();
            // The tolerance is relative, with an absolute floor: a request of 2.0 allows a
            // mismatch up to 2e-8, and a request of 0 allows up to 1e-12.
            double tolerance = Math.max(1.0e-12, requestedPower * 1.0e-8);
            if (Math.abs(constituentPower - requestedPower) > tolerance) {
                throw new IllegalArgumentException("Logical power does not match constituent voice power for " + logicalKey);
            }
            if (pool == Pool.BODY && owner == null) {
                throw new IllegalArgumentException("Train body logical requests require a train/dimension owner");
            }
        }

        /**
         * Derives the total from the same copied list it passes in, so the sum check always
         * passes; blank keys, a null pool or an empty collection still throw.
         */
        public static LogicalRequest fromVoices(String logicalKey, Pool pool, @Nullable LogicalOwner owner,
                                                Collection<VoiceShare> voices) {
            List<VoiceShare> copy = List.copyOf(voices);
            return new LogicalRequest(logicalKey, pool, owner,
                    copy.stream().mapToDouble(VoiceShare::requestedPower).sum(), copy);
        }
    }

    /**
     * postBudgetPower equals requested power times targetAmplitudeScale squared, which is
     * cappedPower × poolScale² × duckScale².
     */
    public record LogicalAllocation(
            LogicalRequest request,
            double cappedPower,
            double capScale,
            double poolScale,
            double duckScale,
            double targetAmplitudeScale,
            double postBudgetPower) {}

    /**
     * targetAmplitudeScale here is the pool scale only, and postBudgetPower is cappedPower ×
     * poolScale², so body ducking is not reflected in these totals.
     */
    public record PoolAllocation(
            Pool pool,
            int logicalGroups,
            double requestedPower,
            double cappedPower,
            double strongestLogicalPower,
            double maximumPower,
            double targetAmplitudeScale,
            double postBudgetPower) {}

    public record Resolution(
            Map<String, LogicalAllocation> logicalAllocations,
            Map<Pool, PoolAllocation> pools) {

        @Nullable
        public LogicalAllocation allocation(String logicalKey) {
            // Returns null for keys that were never submitted or were skipped because the request
            // was null or had zero power.
            return logicalAllocations.get(logicalKey);
        }

        public PoolAllocation pool(Pool pool) {
            // A pool missing from the map is reported as empty with a unit scale.
            return pools.getOrDefault(pool, new PoolAllocation(pool, 0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0));
        }
    }

    public static Resolution resolve(Collection<LogicalRequest> requests, double bodyPowerCap) {
        return resolve(requests, bodyPowerCap, DEFAULT_HEADROOM);
    }

    public static Resolution resolve(
            Collection<LogicalRequest> requests,
            double bodyPowerCap,
            double headroomMultiplier) {
        Objects.requireNonNull(requests, "requests");
        // A NaN, infinite or negative cap becomes 0, which gives every body request a capScale of
        // 0 and silences it.
        double safeBodyCap = finiteNonNegative(bodyPowerCap) ? bodyPowerCap : 0.0;
        // A headroom below 1 would allow less than the strongest request, so such values, along
        // with non-finite ones, fall back to the default.
        double safeHeadroom = Double.isFinite(headroomMultiplier) && headroomMultiplier >= 1.0
                ? headroomMultiplier : DEFAULT_HEADROOM;

        LinkedHashMap<String, LogicalRequest> unique = new LinkedHashMap<>();
        for (LogicalRequest request : requests) {
            // Zero-power requests are dropped before the duplicate check, so a zero-power entry
            // whose key repeats another does not throw.
            if (request == null || request.requestedPower() <= 0.0) continue;
            if (unique.putIfAbsent(request.logicalKey(), request) != null) {
                throw new IllegalArgumentException("Duplicate train soundscape logical key " + request.logicalKey());
            }
        }

        // Used as sets. Only whistle and transient requests that have an owner can duck a body.
        Map<LogicalOwner, Boolean> whistleOwners = new HashMap<>();
        Map<LogicalOwner, Boolean> transientOwners = new HashMap<>();
        for (LogicalRequest request : unique.values()) {
            if (request.owner() == null) continue;
            if (request.pool() == Pool.WHISTLE) whistleOwners.put(request.owner(), Boolean.TRUE);
            if (request.pool() == Pool.TRANSIENT) transientOwners.put(request.owner(), Boolean.TRUE);
        }

        EnumMap<Pool, ArrayList<Prepared>> byPool = new EnumMap<>(Pool.class);
        for (Pool pool : Pool.values()) byPool.put(pool, new ArrayList<Prepared>());
        for (LogicalRequest request : unique.values()) {
            // Only body requests are capped. For example, requested 4 with cap 1 gives capped
            // power 1 and capScale sqrt(0.25) = 0.5.
            double cappedPower = request.pool() == Pool.BODY
                    ? Math.min(request.requestedPower(), safeBodyCap) : request.requestedPower();
            double capScale = request.requestedPower() <= 0.0 ? 0.0
                    : Math.sqrt(cappedPower / request.requestedPower());
            // When both a whistle and a transient exist for the owner, the stronger duck (0.750)
            // wins. The two factors are not multiplied.
            double duck = 1.0;
            if (request.pool() == Pool.BODY && request.owner() != null) {
                if (whistleOwners.containsKey(request.owner())) duck = Math.min(duck, WHISTLE_BODY_DUCK);
                if (transientOwners.containsKey(request.owner())) duck = Math.min(duck, TRANSIENT_BODY_DUCK);
            }
            byPool.get(request.pool()).add(new Prepared(request, cappedPower, capScale, duck));
        }

        LinkedHashMap<String, LogicalAllocation> allocations = new LinkedHashMap<>();
        EnumMap<Pool, PoolAllocation> pools = new EnumMap<>(Pool.class);
        for (Pool pool : Pool.values()) {
            List<Prepared> prepared = byPool.get(pool);
            double preCapPower = prepared.stream().mapToDouble(entry -> entry.request.requestedPower()).sum();
            double cappedPower = prepared.stream().mapToDouble(Prepared::cappedPower).sum();
            double strongest = prepared.stream().mapToDouble(Prepared::cappedPower).max().orElse(0.0);
            double maximum = strongest * safeHeadroom;
            // A pool with one request always gets scale 1, because its sum equals the strongest
            // and headroom is at least 1. Three requests of 1.0 with headroom 1.5 give a maximum
            // of 1.5 against a sum of 3, so scale = sqrt(0.5) ≈ 0.707 and the pool total becomes
            // 1.5.
            double poolScale = cappedPower <= 0.0 || cappedPower <= maximum
                    ? 1.0 : Math.sqrt(maximum / cappedPower);
            double postPoolPower = cappedPower * poolScale * poolScale;
            pools.put(pool, new PoolAllocation(pool, prepared.size(), preCapPower, cappedPower,
                    strongest, maximum, poolScale, postPoolPower));

            for (Prepared value : prepared) {
                // The body cap, the pool squeeze and the duck multiply as amplitudes. Squaring the
                // product against the uncapped requested power gives the final delivered power.
                double targetScale = value.capScale() * poolScale * value.duckScale();
                double postPower = value.request().requestedPower() * targetScale * targetScale;
                allocations.put(value.request().logicalKey(), new LogicalAllocation(
                        value.request(), value.cappedPower(), value.capScale(),
                        poolScale, value.duckScale(), targetScale, postPower));
            }
        }
        // Map.copyOf returns unmodifiable maps but does not keep the insertion order built above.
        return new Resolution(Map.copyOf(allocations), Map.copyOf(pools));
    }

    private record Prepared(LogicalRequest request, double cappedPower, double capScale, double duckScale) {}

    private static boolean finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0;
    }
}
