/*
 * Decides whether a long-range emitter is acoustically open by casting short open-field probes
 * from it and reducing their confidences to one score, which is authorized at 0.5 or above. sample
 * validates its inputs, prunes old entries, and reuses a cached Result while the scene, its
 * versions and the geometry are unchanged within the refresh interval. Otherwise it dispatches on
 * geometry kind to samplePoint or sampleCapsule and stores the fresh result. All state is static:
 * a concurrent map capped at 256 entries and atomic counters read through snapshot and
 * totalLogicalRays. Probe seeds and the point azimuth come only from the emitter key's string
 * hash, so a given key always casts the same ray pattern.
 */
package com.brivenia.soundphysics.longrange.propagation;

import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.OpenFieldRayProbe;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.phys.Vec3;

/**
 * Logical train-source exposure sampling.
 * <p>
 * A point-like source is tested with seven rays; a capsule source with nine rays
 * (three probes at each of three stations along its axis). Results are cached per
 * source and only refreshed after a distance-dependent number of ticks. Every ray is
 * counted as a logical diagnostic outcome and may represent several cast legs.
 * Authority failure is stored as {@code failClosed} and never yields an authorized
 * result.
 */
public final class TrainSourceExposure {
    /**
     * When the map is full and a new key arrives, putBounded first evicts the entry with the
     * oldest gameTick.
     */
    public static final int MAX_CACHE_ENTRIES = 256;
    public static final int POINT_RAYS = 7;
    public static final int CAPSULE_RAYS = 9;

    /**
     * Compared with squared distances, so any shift of more than 1.0 unit counts as movement.
     */
    private static final double MOVEMENT_THRESHOLD_SQR = 1.0D;
    /**
     * Entries older than this are removed at the start of every valid sample call, independent of
     * the refresh interval.
     */
    private static final long STALE_TICKS = 200L;
    private static final Map<CacheKey, CacheEntry> CACHE = new ConcurrentHashMap<>();
    /**
     * Only resetDiagnostics zeroes these counters; clear empties the cache and leaves them
     * untouched.
     */
    private static final AtomicLong samples = new AtomicLong();
    private static final AtomicLong cacheHits = new AtomicLong();
    private static final AtomicLong authorityFailures = new AtomicLong();
    private static final AtomicLong evictions = new AtomicLong();
    private static final AtomicLong stalePruned = new AtomicLong();
    private static final AtomicLong logicalRays = new AtomicLong();

    private TrainSourceExposure() {
    }

    public static Result sample(AcousticScene scene, LongRangeEmitterKey emitterKey,
                                TrainExposureRecovery.Family recoveryFamily, LongRangeEmitterGeometry geometry,
                                long sourceGeneration, double listenerDistance, long gameTick) {
        // These calls return before the cache is read or written, so invalid input is never
        // cached.
        if (scene == null || emitterKey == null || recoveryFamily == null || geometry == null
                || !geometry.finite() || sourceGeneration <= 0L || !scene.acousticDomainKey().known()) {
            // With a null scene there is no domain to report, so the unknown key is used.
            return Result.failClosed(scene == null
                    ? com.brivenia.soundphysics.acoustic.AcousticDomainKey.unknown()
                    : scene.acousticDomainKey(), "invalid_or_unknown_authority", gameTick);
        }
        // Pruning runs before the lookup, so stale entries leave even while the map is below its
        // cap.
        prune(gameTick);
        // The generation is part of the key, so a new generation never reuses an older
        // generation's sample.
        CacheKey key = new CacheKey(emitterKey, recoveryFamily, sourceGeneration);
        CacheEntry previous = CACHE.get(key);
        int interval = refreshInterval(listenerDistance);
        Object sceneIdentity = scene.geometryCacheIdentity();
        com.brivenia.soundphysics.acoustic.AcousticDomainKey domain = scene.acousticDomainKey();
        // Reuse requires the clock not to have gone backward and the same scene identity by
        // reference. For example, at 100 blocks the interval is 5, so a sample taken at tick 100
        // is reused through tick 104 and recomputed at tick 105.
        if (previous != null && gameTick >= previous.gameTick
                && gameTick - previous.gameTick < interval
                && previous.sceneIdentity == sceneIdentity
                && previous.domain.equals(domain)
                && previous.poseVersion == scene.acousticVersion()
                && previous.topologyVersion == scene.acousticTopologyVersion()
                && !moved(previous.geometry, geometry)) {
            cacheHits.incrementAndGet();
            // Hits return a copy flagged as a hit and do not add to the samples or logicalRays
            // counters.
            return previous.result.withCacheHit();
        }

        Result result;
        // Sphere and Disc are sampled from their center only; their radius and axis matter only to
        // the movement check. Any other geometry kind is treated as a capsule.
        if (geometry instanceof LongRangeEmitterGeometry.Point point) {
            result = samplePoint(scene, emitterKey, point.position(), gameTick);
        } else if (geometry instanceof LongRangeEmitterGeometry.Sphere sphere) {
            result = samplePoint(scene, emitterKey, sphere.center(), gameTick);
        } else if (geometry instanceof LongRangeEmitterGeometry.Disc disc) {
            result = samplePoint(scene, emitterKey, disc.center(), gameTick);
        } else {
            LongRangeEmitterGeometry.Capsule capsule = (LongRangeEmitterGeometry.Capsule) geometry;
            result = sampleCapsule(scene, emitterKey, capsule.capsule(), gameTick);
        }
        // Authority-failure results are cached as well, so they are reused until the interval
        // passes or the scene changes.
        samples.incrementAndGet();
        logicalRays.addAndGet(result.logicalRaysTested());
        putBounded(key, new CacheEntry(gameTick, sceneIdentity, domain,
                scene.acousticVersion(), scene.acousticTopologyVersion(), geometry, result));
        return result;
    }

    public static int refreshInterval(double listenerDistance) {
        // A non-finite distance is treated as 1024 and so gets 40 ticks; a negative distance
        // clamps to 0 and gets 5. For example, 200 gives 10 and 600 gives 40.
        double distance = Double.isFinite(listenerDistance)
                ? Math.max(0.0D, listenerDistance) : 1024.0D;
        if (distance <= 128.0D) {
            return 5;
        }
        if (distance <= 256.0D) {
            return 10;
        }
        if (distance <= 512.0D) {
            return 20;
        }
        return 40;
    }

    /** Drops every cached sample belonging to the given source generation. */
    public static void onSourceDestroyed(long sourceGeneration) {
        // Non-positive generations are ignored, as sample rejects them. Otherwise matching entries
        // are removed for every emitter and family.
        if (sourceGeneration <= 0L) {
            return;
        }
        CACHE.keySet().removeIf(key -> key.sourceGeneration == sourceGeneration);
    }

    public static void clear() {
        CACHE.clear();
    }

    /**
     * Each counter is read separately, so under concurrent sampling the values need not be
     * mutually consistent.
     */
    public static Snapshot snapshot() {
        return new Snapshot(samples.get(), cacheHits.get(), authorityFailures.get(),
                evictions.get(), stalePruned.get(), CACHE.size());
    }

    public static long totalLogicalRays() {
        return logicalRays.get();
    }

    public static void resetDiagnostics() {
        samples.set(0L);
        cacheHits.set(0L);
        authorityFailures.set(0L);
        evictions.set(0L);
        stalePruned.set(0L);
        logicalRays.set(0L);
    }

    private static Result samplePoint(AcousticScene scene, LongRangeEmitterKey key,
                                      Vec3 origin, long gameTick) {
        // The azimuth turns the two tilted sky probes per emitter. Their directions mix 0.6
        // horizontal with 0.8 upward, which has unit length.
        double azimuth = stableAzimuth(key);
        Vec3 azimuthDirection = new Vec3(Math.cos(azimuth), 0.0D, Math.sin(azimuth));
        ArrayList<Probe> probes = new ArrayList<>(POINT_RAYS);
        // Probe 0 goes straight up with the longest reach; probes 3 to 6 use fixed world axes with
        // a slight upward tilt.
        probes.add(probe(scene, origin, new Vec3(0.0D, 1.0D, 0.0D), 96.0D, seed(key, 0)));
        probes.add(probe(scene, origin, azimuthDirection.scale(0.60D).add(0.0D, 0.80D, 0.0D),
                64.0D, seed(key, 1)));
        probes.add(probe(scene, origin, azimuthDirection.scale(-0.60D).add(0.0D, 0.80D, 0.0D),
                64.0D, seed(key, 2)));
        probes.add(probe(scene, origin, new Vec3(1.0D, 0.20D, 0.0D), 48.0D, seed(key, 3)));
        probes.add(probe(scene, origin, new Vec3(-1.0D, 0.20D, 0.0D), 48.0D, seed(key, 4)));
        probes.add(probe(scene, origin, new Vec3(0.0D, 0.20D, 1.0D), 48.0D, seed(key, 5)));
        probes.add(probe(scene, origin, new Vec3(0.0D, 0.20D, -1.0D), 48.0D, seed(key, 6)));
        // A single authority failure in any of the seven probes discards every confidence.
        int failures = probes.stream().mapToInt(Probe::authorityFailures).sum();
        int legs = probes.stream().mapToInt(Probe::legsCast).sum();
        if (failures > 0) {
            authorityFailures.addAndGet(failures);
            return new Result(false, true, 0.0D, POINT_RAYS, legs, failures,
                    scene.acousticDomainKey(), false, gameTick, "authority_failure", "point");
        }
        // The sky counts as open if the vertical probe is clear or if both tilted probes are
        // clear. For example, a vertical of 0.2 with tilted 0.7 and 0.6 gives 0.6.
        double sky = Math.max(probes.get(0).confidence(),
                Math.min(probes.get(1).confidence(), probes.get(2).confidence()));
        double[] horizontal = {probes.get(3).confidence(), probes.get(4).confidence(),
                probes.get(5).confidence(), probes.get(6).confidence()};
        // After the ascending sort, index 2 is the second-highest value, so at least two
        // horizontal directions must reach it. For example, {0.0, 0.3, 0.8, 0.9} gives 0.8.
        Arrays.sort(horizontal);
        double horizontalConfidence = horizontal[2];
        // The result takes the weaker of the sky and horizontal scores.
        double confidence = Math.min(sky, horizontalConfidence);
        boolean authorized = confidence >= 0.5D;
        return new Result(authorized, false, confidence, POINT_RAYS, legs, 0,
                scene.acousticDomainKey(), false, gameTick,
                authorized ? "open_point" : "enclosed_point", "point");
    }

    private static Result sampleCapsule(AcousticScene scene, LongRangeEmitterKey key,
                                        AcousticCapsule capsule, long gameTick) {
        Vec3 axis = capsule.end().subtract(capsule.start());
        // Crossing with the up axis gives a horizontal side direction. A vertical or zero-length
        // axis crosses to zero, so the x axis is used instead.
        Vec3 perpendicular = axis.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (perpendicular.lengthSqr() <= 1.0e-12D) {
            perpendicular = new Vec3(1.0D, 0.0D, 0.0D);
        }
        perpendicular = perpendicular.normalize();
        // The stations lie at 15%, 50% and 85% of the way from start to end.
        double[] positions = {0.15D, 0.50D, 0.85D};
        ArrayList<Double> pointConfidence = new ArrayList<>(3);
        int legs = 0;
        int failures = 0;
        int rayIndex = 0;
        for (double position : positions) {
            Vec3 station = capsule.start().lerp(capsule.end(), position);
            // The roof probe starts 2.5 units above the station and the side probes start 2.5
            // units out on each side. rayIndex runs 0 to 8, giving each of the nine probes its own
            // seed.
            Vec3 roofOrigin = station.add(0.0D, 2.5D, 0.0D);
            Vec3 leftOrigin = station.add(perpendicular.scale(2.5D));
            Vec3 rightOrigin = station.add(perpendicular.scale(-2.5D));
            Probe vertical = probe(scene, roofOrigin, new Vec3(0.0D, 1.0D, 0.0D), 96.0D, seed(key, rayIndex++));
            Probe left = probe(scene, leftOrigin, perpendicular.add(0.0D, 0.20D, 0.0D), 48.0D, seed(key, rayIndex++));
            Probe right = probe(scene, rightOrigin, perpendicular.scale(-1.0D).add(0.0D, 0.20D, 0.0D),
                    48.0D, seed(key, rayIndex++));
            legs += vertical.legsCast() + left.legsCast() + right.legsCast();
            failures += vertical.authorityFailures() + left.authorityFailures() + right.authorityFailures();
            // A station needs an open roof and at least one open side.
            pointConfidence.add(Math.min(vertical.confidence(),
                    Math.max(left.confidence(), right.confidence())));
        }
        if (failures > 0) {
            authorityFailures.addAndGet(failures);
            return new Result(false, true, 0.0D, CAPSULE_RAYS, legs, failures,
                    scene.acousticDomainKey(), false, gameTick, "authority_failure", "capsule");
        }
        // The middle of three station scores is taken, so two stations must reach it. For example,
        // 0.2, 0.7 and 0.9 give 0.7, which is authorized.
        pointConfidence.sort(Double::compareTo);
        double confidence = pointConfidence.get(1);
        boolean authorized = confidence >= 0.5D;
        return new Result(authorized, false, confidence, CAPSULE_RAYS, legs, 0,
                scene.acousticDomainKey(), false, gameTick,
                authorized ? "open_capsule" : "enclosed_capsule", "capsule");
    }

    private static Probe probe(AcousticScene scene, Vec3 origin, Vec3 direction,
                               double length, long seed) {
        OpenFieldRayProbe.Result result = OpenFieldRayProbe.probe(scene, origin, direction,
                new OpenFieldRayProbe.Settings(length, OpenFieldRayProbe.boundedRequiredClearDistance(length),
                        0, new double[] {1.0D}, 0.01D, 0.0D), seed);
        // Only a successful probe that succeeded at depth 0 contributes; any other outcome scores
        // zero.
        double confidence = !result.successful() || result.successfulDepth() != 0
                ? 0.0D : result.contribution();
        return new Probe(confidence, result.legsCast(), result.authorityFailures());
    }

    private static boolean moved(LongRangeEmitterGeometry previous, LongRangeEmitterGeometry current) {
        // A change of geometry kind always counts as movement.
        if (previous.getClass() != current.getClass()) {
            return true;
        }
        if (previous instanceof LongRangeEmitterGeometry.Point first
                && current instanceof LongRangeEmitterGeometry.Point second) {
            return first.position().distanceToSqr(second.position()) > MOVEMENT_THRESHOLD_SQR;
        }
        if (previous instanceof LongRangeEmitterGeometry.Sphere firstSphere
                && current instanceof LongRangeEmitterGeometry.Sphere secondSphere) {
            return firstSphere.center().distanceToSqr(secondSphere.center()) > MOVEMENT_THRESHOLD_SQR
                    || Math.abs(firstSphere.radius() - secondSphere.radius()) > 1.0e-6D;
        }
        if (previous instanceof LongRangeEmitterGeometry.Disc firstDisc
                && current instanceof LongRangeEmitterGeometry.Disc secondDisc) {
            return firstDisc.center().distanceToSqr(secondDisc.center()) > MOVEMENT_THRESHOLD_SQR
                    || Math.abs(firstDisc.axis().dot(secondDisc.axis())) < 0.999999D
                    || Math.abs(firstDisc.radius() - secondDisc.radius()) > 1.0e-6D;
        }
        // Both geometries have the same class here and are neither Point, Sphere nor Disc, so both
        // are capsules.
        AcousticCapsule firstCapsule = ((LongRangeEmitterGeometry.Capsule) previous).capsule();
        AcousticCapsule secondCapsule = ((LongRangeEmitterGeometry.Capsule) current).capsule();
        return firstCapsule.start().distanceToSqr(secondCapsule.start()) > MOVEMENT_THRESHOLD_SQR
                || firstCapsule.end().distanceToSqr(secondCapsule.end()) > MOVEMENT_THRESHOLD_SQR;
    }

    private static void putBounded(CacheKey key, CacheEntry value) {
        // Eviction happens only when the map is full and the key is new; replacing an existing key
        // never evicts.
        if (CACHE.size() >= MAX_CACHE_ENTRIES && !CACHE.containsKey(key)) {
            CACHE.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().gameTick))
                    .ifPresent(entry -> {
                        // The two-argument remove succeeds only if the entry is unchanged since
                        // the scan, so an entry replaced concurrently is neither evicted nor
                        // counted.
                        if (CACHE.remove(entry.getKey(), entry.getValue())) {
                            evictions.incrementAndGet();
                        }
                    });
        }
        CACHE.put(key, value);
    }

    private static void prune(long gameTick) {
        // A negative tick clears the whole cache without adding to stalePruned.
        if (gameTick < 0L) {
            CACHE.clear();
            return;
        }
        int before = CACHE.size();
        // Entries stamped after the current tick are kept. For example, at tick 500 an entry from
        // tick 299 is 201 ticks old and removed, while one from tick 300 stays.
        CACHE.entrySet().removeIf(entry -> gameTick >= entry.getValue().gameTick
                && gameTick - entry.getValue().gameTick > STALE_TICKS);
        // Concurrent inserts can make the size difference negative, so it is floored at zero.
        stalePruned.addAndGet(Math.max(0, before - CACHE.size()));
    }

    private static double stableAzimuth(LongRangeEmitterKey key) {
        // The top 53 bits of the mixed hash become a fraction in [0, 1), which is then scaled to a
        // full turn in radians.
        long value = mix(key.toString().hashCode() * 0x9E3779B97F4A7C15L);
        return ((value >>> 11) * 0x1.0p-53D) * Math.PI * 2.0D;
    }

    private static long seed(LongRangeEmitterKey key, int rayIndex) {
        // The ray index is folded into the key hash, so each probe of one sample gets a distinct
        // seed.
        return mix(key.toString().hashCode() * 0x9E3779B97F4A7C15L
                ^ (long) rayIndex * 0xC2B2AE3D27D4EB4FL);
    }

    private static long mix(long value) {
        // Alternating shifts and multiplications spread every input bit across the whole output,
        // so nearby hashes give unrelated values.
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCFL;
        value ^= value >>> 33;
        value *= 0xC4CEB9FE1A85EC53L;
        return value ^ value >>> 33;
    }

    public record Result(boolean authorized, boolean failClosed, double confidence,
                         int logicalRaysTested, int legsCast, int authorityFailures,
                         com.brivenia.soundphysics.acoustic.AcousticDomainKey domain,
                         boolean cacheHit, long gameTick, String reason, String geometryType) {
        public Result {
            // Non-finite confidence becomes 0 and other values are clamped to [0, 1]; null fields
            // get placeholder defaults.
            confidence = Double.isFinite(confidence) ? Math.max(0.0D, Math.min(1.0D, confidence)) : 0.0D;
            domain = domain == null ? com.brivenia.soundphysics.acoustic.AcousticDomainKey.unknown() : domain;
            reason = reason == null ? "unknown" : reason;
            geometryType = geometryType == null ? "unknown" : geometryType;
        }

        static Result failClosed(com.brivenia.soundphysics.acoustic.AcousticDomainKey domain,
                                 String reason, long gameTick) {
            // Fail-closed results report zero rays, legs and failures because nothing was cast.
            return new Result(false, true, 0.0D, 0, 0, 0, domain, false, gameTick, reason, "unknown");
        }

        Result withCacheHit() {
            // The original gameTick is kept, so a hit reports when the result was computed, not
            // when it was served.
            return new Result(authorized, failClosed, confidence, logicalRaysTested, legsCast,
                    authorityFailures, domain, true, gameTick, reason, geometryType);
        }
    }

    /**
     * The logical ray total is kept out of this record and is read through totalLogicalRays
     * instead.
     */
    public record Snapshot(long samples, long cacheHits, long authorityFailures,
                           long evictions, long stalePruned, int cacheSize) {
    }

    private record CacheKey(LongRangeEmitterKey emitterKey,
                            TrainExposureRecovery.Family recoveryFamily,
                            long sourceGeneration) {
    }

    private record Probe(double confidence, int legsCast, int authorityFailures) {
    }

    /**
     * Holds the scene versions and geometry from sampling time, which sample compares before
     * reusing the result.
     */
    private record CacheEntry(long gameTick, Object sceneIdentity,
                              com.brivenia.soundphysics.acoustic.AcousticDomainKey domain,
                              long poseVersion, long topologyVersion,
                              LongRangeEmitterGeometry geometry, Result result) {
    }
}
