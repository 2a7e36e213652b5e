package com.brivenia.soundphysics.integration.dh;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * The mod's side of Distant Horizons: the loader's resolver for DH's class loader, and the one
 * bounded worker that runs terrain traversals. Every lifecycle change that makes queued terrain
 * answers meaningless invalidates the worker.
 */
public final class DistantHorizonsAudioBridge {
    /** The probes are dropped with every invalidation, so retiring has nothing more to drop. */
    private static final DistantTerrainQueryService QUERIES = new DistantTerrainQueryService(() -> {
    });
    /**
     * Read once into a local by terrain(); a null resolver, or one that gives null, means DH is
     * absent.
     */
    @Nullable private static volatile Supplier<ClassLoader> classLoaderResolver;
    /** The newest terrain probe of each far propeller source; tickets answer asynchronously. */
    private static final Map<Integer, Probe> PROBES = new ConcurrentHashMap<>();
    /**
     * Grows by one with every submitted probe, so each ticket carries a distinct, rising number.
     */
    private static long revision;

    /**
     * answer is the last finished answer, carried forward, so a newer probe still in flight does
     * not blank the result.
     */
    private record Probe(DistantTerrainQueryService.Ticket ticket, long submittedTick,
                         @Nullable DistantHorizonsRaycast answer) {}

    /**
     * How far terrain dims one far propeller: strength grows from the minimum distance to the
     * full-strength distance; gain and cutoff fall towards their full-occlusion values with it.
     * Unavailable when the feature is off, the source is near, DH is absent or has not answered.
     */
    public record FarOcclusion(boolean available, boolean occluded, double strength, float gainMultiplier,
                               float cutoffMultiplier, String reason) {
        /**
         * Unit gain and cutoff multipliers leave the sound as it is.
         */
        static FarOcclusion off(String reason) {
            return new FarOcclusion(false, false, 0.0, 1.0F, 1.0F, reason);
        }
    }

    private DistantHorizonsAudioBridge() {
    }

    /** The platform tells where DH's classes live; a resolver that gives null means DH is absent. */
    public static void installPlatformClassLoaderResolver(Supplier<ClassLoader> resolver) {
        classLoaderResolver = resolver;
    }

    /**
     * The terrain answer for a far propeller heard from listener. A probe is sent to DH's terrain
     * at most once per probe interval; the answer of the newest finished probe is used.
     */
    public static FarOcclusion farPropellerOcclusion(int sourceId, long generation, Vec3 listener, Vec3 source) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // A missing config counts as disabled.
        if (config == null || !config.distantHorizonsFarPropellerOcclusionEnabled.get()) return FarOcclusion.off("disabled");
        double distance = listener.distanceTo(source);
        double min = config.distantHorizonsFarPropellerMinDistance.get();
        // A NaN or infinite distance is treated like a near source and gets no probe.
        if (!Double.isFinite(distance) || distance < min) return FarOcclusion.off("near_field");
        Terrain terrain = terrain();
        if (terrain == null) return FarOcclusion.off("distant_horizons_absent");
        // Without a level the tick is 0, so probing still works but is paced from zero.
        long tick = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
        Probe probe = PROBES.get(sourceId);
        // Use a finished, non-stale ticket's result; otherwise keep the answer of an earlier
        // probe.
        DistantHorizonsRaycast answer = probe == null ? null
                : probe.ticket() != null && !probe.ticket().stale && probe.ticket().result != null
                ? probe.ticket().result : probe.answer();
        // Re-probe when the interval has passed or the game time went backwards. With an interval
        // of 20 and a probe at tick 100, tick 119 reuses it and tick 120 sends a new one.
        if (probe == null || tick - probe.submittedTick() >= config.distantHorizonsFarPropellerProbeIntervalTicks.get()
                || tick < probe.submittedTick()) {
            // Ray length is capped at the configured maximum and rounded up: distance 150.3 gives
            // 151; distance 300 with a cap of 256 gives 256.
            int length = (int) Math.ceil(Math.min(distance, config.distantHorizonsFarPropellerMaxRayLength.get()));
            // The key ties the probe to the source, its generation and the OpenAL context epoch;
            // the lambda captures this tick's positions, which the worker uses later.
            DistantTerrainQueryService.Ticket ticket = QUERIES.submit(
                    new DistantTerrainQueryService.Key(sourceId, generation, OpenAlContextLifecycle.epoch()),
                    ++revision, () -> terrain.raycast(listener, source, length, distance));
            // The previous answer rides along until the new ticket answers.
            PROBES.put(sourceId, new Probe(ticket, tick, answer));
        } else if (answer != probe.answer()) {
            PROBES.put(sourceId, new Probe(probe.ticket(), probe.submittedTick(), answer));
        }
        if (answer == null) return FarOcclusion.off("terrain_pending");
        if (!answer.available()) return FarOcclusion.off(answer.reason());
        // Available but not occluded: no dimming, with DH's reason passed through.
        if (!"occluded".equals(answer.reason())) return new FarOcclusion(true, false, 0.0, 1.0F, 1.0F, answer.reason());
        // full is kept above min so the division below never hits zero or goes negative.
        double full = Math.max(min + 1.0E-6, config.distantHorizonsFarPropellerFullStrengthDistance.get());
        // Example: min 128, full 256, max strength 0.8, distance 192: strength = 0.8 × 0.5 = 0.4;
        // with gain 0.3 at full occlusion, gain = 1 − 0.4 × 0.7 = 0.72.
        double strength = config.distantHorizonsFarPropellerMaxStrength.get()
                * Math.max(0.0, Math.min(1.0, (distance - min) / (full - min)));
        float gain = (float) (1.0 - strength * (1.0 - config.distantHorizonsFarPropellerGainAtFullOcclusion.get()));
        float cutoff = (float) (1.0 - strength * (1.0 - config.distantHorizonsFarPropellerCutoffAtFullOcclusion.get()));
        if (config.distantHorizonsFarPropellerDebugLogging.get()) {
            Loggers.log("DH far propeller {} occluded: {} strength={}", sourceId, answer.detail(), strength);
        }
        return new FarOcclusion(true, true, strength, gain, cutoff, answer.reason());
    }

    /** DH's terrain data found through DH's own class loader, or null when DH is absent or not started. */
    @Nullable
    private static Terrain terrain() {
        Supplier<ClassLoader> resolver = classLoaderResolver;
        ClassLoader loader = resolver == null ? null : resolver.get();
        if (loader == null) return null;
        try {
            // Looked up on every call through DH's loader. Any missing class, field or method
            // leaves DH absent for this call.
            Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed", true, loader);
            Object repo = delayed.getField("terrainRepo").get(null);
            // The repository is null until DH has started.
            if (repo == null) return null;
            Method raycast = repo.getClass().getMethod("raycast", double.class, double.class, double.class,
                    float.class, float.class, float.class, int.class);
            return new Terrain(repo, raycast);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /** One DH terrain repository and its ray cast, called on the query worker. */
    private record Terrain(Object repo, Method raycast) {
        /**
         * The direction is not normalized; the ray's reach is set by length.
         */
        DistantHorizonsRaycast raycast(Vec3 listener, Vec3 source, int length, double distance) {
            Vec3 direction = source.subtract(listener);
            try {
                Object hit = raycast.invoke(repo, listener.x, listener.y, listener.z,
                        (float) direction.x, (float) direction.y, (float) direction.z, length);
                if (hit == null) return new DistantHorizonsRaycast(true, "clear", "no terrain hit");
                // The hit's distance along the ray is read reflectively.
                double along = ((Number) hit.getClass().getMethod("distance").invoke(hit)).doubleValue();
                // Terrain within the last block before the source is the ground it stands on.
                return along < distance - 1.0
                        ? new DistantHorizonsRaycast(true, "occluded", "hit " + hit)
                        : new DistantHorizonsRaycast(true, "clear", "hit at source " + hit);
            } catch (ReflectiveOperationException failure) {
                // An unavailable answer makes farPropellerOcclusion report this reason and apply
                // no occlusion.
                return DistantHorizonsRaycast.failure("reflection", failure.getClass().getSimpleName());
            }
        }
    }

    /**
     * Removes the source's queued query and its cached answer, so a reused id starts fresh.
     */
    public static void onSourceDestroyed(int sourceId) {
        QUERIES.remove(sourceId);
        PROBES.remove(sourceId);
    }

    /**
     * A new audio context makes queued answers meaningless.
     */
    public static void onAudioLibraryReset() {
        QUERIES.invalidate();
        PROBES.clear();
    }

    /**
     * Terrain answers belong to the unloaded level.
     */
    public static void onLevelUnload() {
        QUERIES.invalidate();
        PROBES.clear();
    }

    /**
     * Distances and intervals may have changed.
     */
    public static void onConfigReload() {
        QUERIES.invalidate();
        PROBES.clear();
    }

    /**
     * Drops queued and cached answers; the next call probes again.
     */
    public static void onQualityChanged() {
        QUERIES.invalidate();
        PROBES.clear();
    }
}
