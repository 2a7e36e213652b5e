/*
 * Decides whether a propeller group has a clear path to open air by casting probe rays from up to
 * eight of its emitter origins along eight fixed, upward-tilted directions. Results are cached per
 * group id and reused while the scene domain, topology and pose versions, portal coverage,
 * quantized emitter positions and transparent-geometry signature all still match. In open-field
 * mode the first clear ray authorizes. In portal-field mode two clear rays in clearly different
 * directions are needed. One miss right after an authorization is debounced, and every result is
 * published to a shared latest value for diagnostics.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.OpenFieldRayProbe;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Decides whether a propeller group has a clear open-field path out of its scene domain.
 */
public final class PropellerOpenFieldAuthorization {

    /**
     * Cache size cap; once an insert pushes the map past this, prune evicts the entries with the
     * oldest gameTime.
     */
    private static final int MAX_GROUPS = 256;
    /**
     * Caps both the number of selected origins and the number of directions tried; the ray index
     * selects DIRECTIONS[ray] directly, so this must not exceed the eight entries of DIRECTIONS.
     */
    private static final int MAX_LOGICAL_RAYS = 8;
    private static final long CACHE_TTL_TICKS = 10L;
    /**
     * Squared distance, so the source centre may drift up to one block from the cached position
     * before a cache hit is refused.
     */
    private static final double MOVEMENT_INVALIDATION_SQR = 1.0D;
    private static final double[] DEPTH_WEIGHTS = new double[]{1.0D, 0.7D};
    /**
     * One entry per group id, overwritten on every non-cached evaluation.
     */
    private static final ConcurrentMap<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
    /**
     * Most recently published result, read only by diagnosticsSummaryText; starts as an
     * unauthorized placeholder.
     */
    private static volatile OpenFieldAuthorization latest = new OpenFieldAuthorization("none", false,
            AcousticDomainKey.unknown(), -1, 0.0D, 0.0D, 0, 0, 0, 0, 0, false, "none", 0, 0L);

    /**
     * Four cardinal directions with a shallow upward tilt, then four diagonals tilted more
     * steeply. Order matters: in open-field mode only the first N are used for N selected origins,
     * so three origins probe +x, -x and +z only.
     */
    private static final Vec3[] DIRECTIONS = new Vec3[]{
            new Vec3(1.0D, 0.22D, 0.0D).normalize(),
            new Vec3(-1.0D, 0.22D, 0.0D).normalize(),
            new Vec3(0.0D, 0.22D, 1.0D).normalize(),
            new Vec3(0.0D, 0.22D, -1.0D).normalize(),
            new Vec3(1.0D, 0.50D, 1.0D).normalize(),
            new Vec3(-1.0D, 0.50D, 1.0D).normalize(),
            new Vec3(1.0D, 0.50D, -1.0D).normalize(),
            new Vec3(-1.0D, 0.50D, -1.0D).normalize()
    };

    private PropellerOpenFieldAuthorization() {
    }

    /**
     * Open-field check with no transparent-block pass-through: null predicate, zero signature and
     * zero allowed hits.
     */
    public static OpenFieldAuthorization evaluate(String groupId, AcousticScene scene, Vec3 sourceCenter,
                                                  List<Vec3> emitterOrigins, long gameTime) {
        return evaluate(groupId, scene, sourceCenter, emitterOrigins, gameTime, null, 0L, 0);
    }

    /**
     * Open-field check that lets rays pass transparent blocks. The signature is part of the cache
     * key, so a cached result is reused only while the caller passes the same signature.
     */
    public static OpenFieldAuthorization evaluate(String groupId, AcousticScene scene, Vec3 sourceCenter,
                                                  List<Vec3> emitterOrigins, long gameTime,
                                                  @Nullable Predicate<AcousticBlockRef> transparentBlock,
                                                  long transparentGeometrySignature, int maxTransparentHits) {
        return evaluate(groupId, scene, sourceCenter, emitterOrigins, gameTime, transparentBlock,
                transparentGeometrySignature, maxTransparentHits, false);
    }

    /**
     * Portal-field mode. It requires portal geometry to be available rather than a non-fallback
     * provider, caps each leg at the required clear distance, and needs two clear rays that
     * diverge.
     */
    public static OpenFieldAuthorization observeExteriorField(String groupId, AcousticScene scene, Vec3 sourceCenter,
                                                              List<Vec3> emitterOrigins, long gameTime) {
        return evaluate(groupId, scene, sourceCenter, emitterOrigins, gameTime, null, 0L, 0, true);
    }

    /**
     * Runs in a fixed order: validate, build the cache key, try the cache, probe, debounce, store,
     * prune, then publish.
     */
    private static OpenFieldAuthorization evaluate(String groupId, AcousticScene scene, Vec3 sourceCenter,
                                                   List<Vec3> emitterOrigins, long gameTime,
                                                   @Nullable Predicate<AcousticBlockRef> transparentBlock,
                                                   long transparentGeometrySignature, int maxTransparentHits,
                                                   boolean finitePortalField) {
        long started = System.nanoTime();
        // Any missing or non-finite input, or an unknown acoustic domain, gives an unauthorized
        // result. The availability check depends on the mode: portal mode needs a "none"
        // unavailable reason, and open-field mode rejects a provider fallback.
        if (groupId == null || groupId.isBlank() || scene == null || !finite(sourceCenter)
                || emitterOrigins == null || emitterOrigins.isEmpty()
                || (finitePortalField ? !scene.portalGeometryUnavailableReason().equals("none")
                : scene.sceneInfo().providerFallback())
                || !scene.acousticDomainKey().known()) {
            // ConcurrentHashMap.remove throws on a null key, so a null id is mapped to the empty
            // string. Dropping the entry forces a fresh probe on the next valid call.
            CACHE.remove(groupId == null ? "" : groupId);
            return publish(unauthorized(groupId, scene, "invalid_or_unavailable", started));
        }
        AcousticDomainKey domain = scene.acousticDomainKey();
        long topologyVersion = scene.acousticTopologyVersion();
        // The pose signature and the coverage identity both use a 48-block radius around the
        // source. Both become part of the cache key.
        long poseVersion = scene.portalRelativePoseSignature(sourceCenter, 48.0D);
        Object coverage;
        // These two early exits leave any cached entry in place. Their reasons contain
        // "unavailable", so state() reports them as INCOMPLETE_UNAVAILABLE.
        try {
            AcousticBlockRef sourceRef = scene.blockAt(sourceCenter);
            if (sourceRef == null) {
                return publish(unauthorized(groupId, scene, "source_block_unavailable", started));
            }
            coverage = scene.portalRegionIdentity(sourceRef.space().acousticId(),
                    sourceRef.pos(),
                    48);
        } catch (RuntimeException ignored) {
            return publish(unauthorized(groupId, scene, "source_coverage_unavailable", started));
        }
        // Hashes every supplied origin, not only the selected ones, so a change to any emitter
        // invalidates the cache.
        long emitterOriginHash = emitterOriginHash(emitterOrigins);

        CacheEntry cached = CACHE.get(groupId);
        // Cached results live for CACHE_TTL_TICKS; unavailable observations
        // expire after two ticks so they are re-probed sooner.
        if (cached != null && cached.finitePortalField == finitePortalField
                && cached.domain.equals(domain)
                && cached.topologyVersion == topologyVersion
                && cached.poseVersion == poseVersion
                && Objects.equals(cached.coverage, coverage)
                && cached.emitterOriginHash == emitterOriginHash
                && cached.transparentGeometrySignature == transparentGeometrySignature
                && gameTime >= cached.gameTime
                && gameTime - cached.gameTime < (cached.result.state() == ObservationState.INCOMPLETE_UNAVAILABLE
                ? 2L : CACHE_TTL_TICKS)
                && cached.sourceCenter.distanceToSqr(sourceCenter) <= MOVEMENT_INVALIDATION_SQR) {
            // Example: an authorized result stored at tick 100 is served for ticks 100 to 109 and
            // re-probed at tick 110; an unavailable one only for ticks 100 and 101. The copy is
            // flagged as a cache hit, carries the current elapsed time and has no observation
            // snapshot.
            return publish(cached.result.withCacheHit(true, Math.max(0L, System.nanoTime() - started)));
        }

        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Without a config the leg is 256 blocks; otherwise the configured length is clamped, so
        // 1000 becomes 512 and 10 becomes 32.
        double maxLeg = config == null ? 256.0D
                : Mth.clamp(config.propellerOutsideExposureRayLength.get().doubleValue(), 32.0D, 512.0D);
        // Portal-field probes stop at the required clear distance; open-field
        // probes may cast the full configured leg.
        double requiredClearDistance = OpenFieldRayProbe.boundedRequiredClearDistance(maxLeg);
        OpenFieldRayProbe.Settings settings = new OpenFieldRayProbe.Settings(
                finitePortalField ? requiredClearDistance : maxLeg, requiredClearDistance, 1,
                DEPTH_WEIGHTS, 0.02D, 0.30D);
        List<Vec3> selected = selectOrigins(emitterOrigins);
        int logicalRays = 0;
        int legsCast = 0;
        int authorityFailures = 0;
        OpenFieldRayProbe.Result success = null;
        String firstCoverageFailure = "none";
        Vec3 firstClearDirection = null;
        OpenFieldRayProbe.Result firstClear = null;
        // Portal mode always tries all eight directions and cycles origins with ray % size: three
        // origins give 0,1,2,0,1,2,0,1. Open-field mode tries one ray per selected origin. If no
        // origin is finite, no ray runs and the outcome is "no_long_clear_leg".
        for (int ray = 0; ray < (finitePortalField ? MAX_LOGICAL_RAYS : selected.size())
                && !selected.isEmpty(); ray++) {
            logicalRays++;
            OpenFieldRayProbe.Result result = OpenFieldRayProbe.probe(scene, selected.get(ray % selected.size()),
                    DIRECTIONS[ray], settings, stableSeed(groupId, ray), transparentBlock, maxTransparentHits);
            legsCast += result.legsCast();
            authorityFailures += result.authorityFailures();
            // Only the first failing probe's reason is kept for the result text, though failures
            // from every ray are summed.
            if (result.authorityFailures() > 0 && firstCoverageFailure.equals("none")) {
                firstCoverageFailure = result.reason();
            }
            if (result.successful()) {
                // Open-field mode accepts the first clear ray.
                if (!finitePortalField) {
                    success = result;
                    break;
                }
                if (firstClear == null) {
                    firstClear = result;
                    firstClearDirection = DIRECTIONS[ray];
                } else if (firstClearDirection.dot(DIRECTIONS[ray]) < Math.cos(Math.toRadians(30.0D))) {
                    success = result.successfulDepth() > firstClear.successfulDepth() ? result : firstClear;
                    break;
                }
            }
        }
        // Work is recorded on every probing path, whether or not anything was authorized.
        SoundPhysicsPerfDiagnostics.recordOpenFieldWork(logicalRays, legsCast);
        // A miss counts as authoritative only when no probe reported missing geometry. Only such
        // misses are eligible for debouncing.
        boolean failedAuthoritativeSample = success == null && authorityFailures == 0;

        OpenFieldAuthorization sampled = success == null
                ? new OpenFieldAuthorization(groupId, false, domain, -1, 0.0D, 0.0D,
                emitterOrigins.size(), selected.size(), logicalRays, legsCast, authorityFailures, false,
                authorityFailures > 0 ? "incomplete_source_geometry:" + firstCoverageFailure : "no_long_clear_leg",
                0, Math.max(0L, System.nanoTime() - started))
                : new OpenFieldAuthorization(groupId, true, domain, success.successfulDepth(), success.contribution(),
                success.clearDistance(), emitterOrigins.size(), selected.size(), logicalRays, legsCast,
                authorityFailures, false, "authorized", 0, Math.max(0L, System.nanoTime() - started));
        // A single authoritative miss keeps a still-matching cached
        // authorization for one more evaluation before it is dropped.
        OpenFieldAuthorization stable = sampled;
        // Debouncing repeats the cache key match but without the movement limit, and its age check
        // is inclusive (up to 10 ticks). Example: a cached authorization with 0 failures followed
        // by a miss returns that authorization as "debounced_loss" with 1 failure; a second miss
        // gives 2, which is not below 2, so the unauthorized sample is kept.
        if (failedAuthoritativeSample && cached != null && cached.finitePortalField == finitePortalField
                && cached.result.authorized() && cached.domain.equals(domain)
                && cached.topologyVersion == topologyVersion && cached.poseVersion == poseVersion
                && Objects.equals(cached.coverage, coverage)
                && cached.emitterOriginHash == emitterOriginHash
                && cached.transparentGeometrySignature == transparentGeometrySignature
                && gameTime >= cached.gameTime && gameTime - cached.gameTime <= CACHE_TTL_TICKS) {
            int failures = cached.consecutiveFailures + 1;
            if (failures < 2) {
                stable = cached.result.withDebounce(failures, "debounced_loss",
                        Math.max(0L, System.nanoTime() - started));
            }
        }
        // A fresh authorization stores 0, which resets the streak, and a debounced one stores 1.
        // An unauthorized result extends the previous count, or starts at 1 when nothing was
        // cached.
        int failures = stable.authorized() ? stable.debounceFailures()
                : cached == null ? 1 : cached.consecutiveFailures + 1;
        CACHE.put(groupId, new CacheEntry(sourceCenter, emitterOriginHash, transparentGeometrySignature, domain,
                topologyVersion, poseVersion, coverage, finitePortalField, gameTime, failures, stable));
        // Pruning runs after the insert, so the entry just written has the newest gameTime and is
        // among the last to be evicted.
        prune();
        return publish(stable);
    }

    /**
     * With at most eight origins, the finite ones are kept in order. Otherwise eight evenly spaced
     * indices floor(i*n/8) are taken, so n=20 picks 0,2,5,7,10,12,15,17. Non-finite picks are
     * dropped without substitution, so the immutable result may be shorter or empty.
     */
    static List<Vec3> selectOrigins(List<Vec3> origins) {
        int count = Math.min(MAX_LOGICAL_RAYS, origins.size());
        ArrayList<Vec3> selected = new ArrayList<>(count);
        if (count == origins.size()) {
            for (Vec3 origin : origins) {
                if (finite(origin)) selected.add(origin);
            }
            return List.copyOf(selected.stream().limit(MAX_LOGICAL_RAYS).toList());
        }
        for (int i = 0; i < count; i++) {
            int sourceIndex = (int) Math.floor((double) i * origins.size() / count);
            Vec3 origin = origins.get(Math.min(origins.size() - 1, sourceIndex));
            if (finite(origin)) {
                selected.add(origin);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Also resets the portal-source observation and exterior-voicing stores. The placeholder
     * reason "cleared" marks a reset in diagnostics.
     */
    public static void clear() {
        PropellerPortalSourceObservation.clear();
        PropellerExteriorReceiverVoicing.clear();
        CACHE.clear();
        latest = new OpenFieldAuthorization("none", false, AcousticDomainKey.unknown(), -1, 0.0D, 0.0D,
                0, 0, 0, 0, 0, false, "cleared", 0, 0L);
    }

    /**
     * The companion stores receive the id even when it is null; only the local cache removal skips
     * null.
     */
    public static void removeGroup(String groupId) {
        PropellerPortalSourceObservation.removeGroup(groupId);
        PropellerExteriorReceiverVoicing.removeGroup(groupId);
        if (groupId != null) CACHE.remove(groupId);
    }

    /**
     * Reads the volatile field once, so every value in the text comes from the same published
     * result.
     */
    public static String diagnosticsSummaryText() {
        OpenFieldAuthorization value = latest;
        return "group=" + value.groupId()
                + ", authorized=" + value.authorized()
                + ", domain=" + value.domain().diagnosticName()
                + ", depth=" + value.successfulDepth()
                + ", clearDistance=" + value.successfulClearDistance()
                + ", origins=" + value.originsSelected() + "/" + value.originsAvailable()
                + ", logicalRays=" + value.logicalRaysTested()
                + ", legs=" + value.legsCast()
                + ", authorityFailures=" + value.authorityFailures()
                + ", cacheHit=" + value.cacheHit()
                + ", debounceFailures=" + value.debounceFailures()
                + ", reason=" + value.reason()
                + ", elapsedNanos=" + value.elapsedNanos();
    }

    /**
     * Example: with 258 entries, the two with the smallest gameTime are removed. The keys are
     * collected into a list before any removal, so the stream does not walk the map while it
     * shrinks.
     */
    private static void prune() {
        if (CACHE.size() <= MAX_GROUPS) return;
        CACHE.entrySet().stream()
                .sorted(Comparator.comparingLong(entry -> entry.getValue().gameTime))
                .limit(CACHE.size() - MAX_GROUPS)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(CACHE::remove);
    }

    /**
     * Depth -1 and all counts zero; a null id becomes "unknown" and a null scene an unknown
     * domain.
     */
    private static OpenFieldAuthorization unauthorized(String groupId, AcousticScene scene, String reason, long started) {
        return new OpenFieldAuthorization(groupId == null ? "unknown" : groupId, false,
                scene == null ? AcousticDomainKey.unknown() : scene.acousticDomainKey(), -1, 0.0D, 0.0D,
                0, 0, 0, 0, 0, false, reason, 0, Math.max(0L, System.nanoTime() - started));
    }

    private static OpenFieldAuthorization publish(OpenFieldAuthorization value) {
        latest = value;
        return value;
    }

    /**
     * Depends only on the group id hash (high 32 bits) and the ray index times a large constant.
     * The same group and ray therefore get the same seed on every evaluation.
     */
    private static long stableSeed(String groupId, int ray) {
        return ((long) groupId.hashCode() << 32) ^ ((long) ray * -7046029254386353131L);
    }

    /**
     * Mixes x, y and z in turn by xor then multiply, so origin order matters. Coordinates are
     * rounded to eighths, so 1.0 and 1.06 (8.48 rounds to 8) hash alike. A non-finite origin mixes
     * a fixed marker so it still changes the hash.
     */
    private static long emitterOriginHash(List<Vec3> origins) {
        long hash = -3750763034362895579L;
        for (Vec3 origin : origins) {
            if (!finite(origin)) {
                hash = (hash ^ 0x7ff8000000000000L) * 1099511628211L;
                continue;
            }
            // Origins are quantized to eighth-block bins before hashing.
            hash = (hash ^ java.lang.Math.round(origin.x * 8.0D)) * 1099511628211L;
            hash = (hash ^ java.lang.Math.round(origin.y * 8.0D)) * 1099511628211L;
            hash = (hash ^ java.lang.Math.round(origin.z * 8.0D)) * 1099511628211L;
        }
        return hash;
    }

    /**
     * Null-safe; rejects NaN and infinite components.
     */
    private static boolean finite(Vec3 value) {
        return value != null && java.lang.Double.isFinite(value.x)
                && java.lang.Double.isFinite(value.y) && java.lang.Double.isFinite(value.z);
    }

    /**
     * Holds every key component checked on lookup, the tick it was written, the
     * consecutive-failure streak and the stored result.
     */
    private record CacheEntry(Vec3 sourceCenter, long emitterOriginHash, long transparentGeometrySignature,
                              AcousticDomainKey domain,
                              long topologyVersion, long poseVersion,
                              Object coverage,
                              boolean finitePortalField,
                              long gameTime, int consecutiveFailures, OpenFieldAuthorization result) {
    }

    /**
     * Derived by state() from the authorized flag, the authority-failure count and the reason
     * text; it is never stored.
     */
    public enum ObservationState {
        /** The result is authorized. */
        AUTHORIZED_EXTERIOR,
        /** No clear path was found and no geometry was reported unavailable. */
        AUTHORITATIVE_NEGATIVE,
        /** Geometry needed for the decision was unavailable or unknown. */
        INCOMPLETE_UNAVAILABLE
    }

    /**
     * Most results are built with the shorter constructor and a null observation; withObservation
     * and withDomain are the only copies that carry an observation.
     */
    public record OpenFieldAuthorization(String groupId, boolean authorized, AcousticDomainKey domain,
                                         int successfulDepth, double confidence, double successfulClearDistance,
                                         int originsAvailable, int originsSelected, int logicalRaysTested,
                                         int legsCast, int authorityFailures, boolean cacheHit, String reason,
                                         int debounceFailures, long elapsedNanos,
                                         @Nullable
                                         PropellerPortalSourceObservation.DiagnosticSnapshot observation) {
        public OpenFieldAuthorization(String groupId, boolean authorized, AcousticDomainKey domain,
                                      int successfulDepth, double confidence, double successfulClearDistance,
                                      int originsAvailable, int originsSelected, int logicalRaysTested,
                                      int legsCast, int authorityFailures, boolean cacheHit, String reason,
                                      int debounceFailures, long elapsedNanos) {
            this(groupId, authorized, domain, successfulDepth, confidence, successfulClearDistance,
                    originsAvailable, originsSelected, logicalRaysTested, legsCast, authorityFailures,
                    cacheHit, reason, debounceFailures, elapsedNanos, null);
        }

        public OpenFieldAuthorization withObservation(PropellerPortalSourceObservation.DiagnosticSnapshot value) {
            return new OpenFieldAuthorization(groupId, authorized, domain, successfulDepth, confidence,
                    successfulClearDistance, originsAvailable, originsSelected, logicalRaysTested, legsCast,
                    authorityFailures, cacheHit, reason, debounceFailures, elapsedNanos, value);
        }

        /**
         * Classification matches reason substrings. "invalid_or_unavailable",
         * "source_block_unavailable" and "incomplete_source_geometry:..." are incomplete,
         * "no_long_clear_leg" is negative, and "debounced_loss" stays authorized. A new reason
         * string must keep these substrings in mind.
         */
        public ObservationState state() {
            if (authorized) return ObservationState.AUTHORIZED_EXTERIOR;
            boolean unavailable = authorityFailures > 0
                    || reason.contains("unavailable")
                    || reason.contains("unknown")
                    || reason.contains("pending");
            return unavailable ? ObservationState.INCOMPLETE_UNAVAILABLE
                    : ObservationState.AUTHORITATIVE_NEGATIVE;
        }

        public OpenFieldAuthorization withDomain(AcousticDomainKey value) {
            return new OpenFieldAuthorization(groupId, authorized, value, successfulDepth, confidence,
                    successfulClearDistance, originsAvailable, originsSelected, logicalRaysTested, legsCast,
                    authorityFailures, cacheHit, reason, debounceFailures, elapsedNanos, observation);
        }

        /**
         * Uses the shorter constructor, so the copy drops any observation snapshot.
         */
        OpenFieldAuthorization withCacheHit(boolean value, long elapsed) {
            return new OpenFieldAuthorization(groupId, authorized, domain, successfulDepth, confidence,
                    successfulClearDistance, originsAvailable, originsSelected, logicalRaysTested, legsCast,
                    authorityFailures, value, reason, debounceFailures, elapsed);
        }

        /**
         * Forces authorized true, clears the cache-hit flag and drops the observation, while
         * keeping the earlier depth, confidence and counts.
         */
        OpenFieldAuthorization withDebounce(int failures, String debounceReason, long elapsed) {
            return new OpenFieldAuthorization(groupId, true, domain, successfulDepth, confidence,
                    successfulClearDistance, originsAvailable, originsSelected, logicalRaysTested, legsCast,
                    authorityFailures, false, debounceReason, failures, elapsed);
        }
    }
}
