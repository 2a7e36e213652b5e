package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The walls around the listener, probed once per listener block and local geometry and then
 * reused: each probe hit is offered to a collector as a receiver-side reflecting plane, so the
 * early reflection search also sees surfaces the source's own rays missed.
 */
public final class ReceiverReflectionField {
    private static final int MAX_FIELDS = 32;
    /**
     * Insertion-ordered; a reuse does not move an entry, so eviction removes the field measured
     * longest ago, not the least used one.
     */
    private static final Map<Key, List<AcousticRayHit>> FIELDS = new LinkedHashMap<>();
    private static long probes;
    private static long reuses;
    private static long measurements;
    private static long denials;
    private static double requestedBlocks;
    private static double returnedBlocks;

    private ReceiverReflectionField() {
    }

    /**
     * Any change of local geometry, domain, listener block, direction count or radius makes a new
     * key and a fresh probe.
     */
    private record Key(Object geometry, String domain, BlockPos listenerCell, int directions, int radius) {
    }

    /** requestedBlocks is the probe length asked for, returnedBlocks the length the probes travelled before a wall. */
    public record Snapshot(long probes, long reuses, long measurements, long denials, double requestedBlocks,
                           double returnedBlocks) {
    }

    /**
     * Offers the listener's local walls to the collector. Returns false when the field could not
     * be measured completely (the shared cast budget ran out or a cast was unavailable); what was
     * offered before that still stands.
     */
    static synchronized boolean propose(EffectiveQualityPolicy quality, AcousticScene scene, Vec3 source, Vec3 listener,
                                        EarlyReflectionSolver.Collector collector) {
        probes++;
        // Zero directions yield an empty field that is still measured, cached and reused; the
        // radius is at least one block.
        int directions = Math.max(0, quality.earlyWork().localDirections());
        int radius = Math.max(1, quality.earlyWork().localRadius());
        // Counted on reuse too: 16 directions at radius 4 add 64 requested blocks per call.
        requestedBlocks += (double) directions * radius;
        Key key = new Key(scene.reflectionLocalGeometryIdentity(listener, radius),
                scene.acousticDomainKey().diagnosticName(), BlockPos.containing(listener), directions, radius);
        List<AcousticRayHit> hits = FIELDS.get(key);
        if (hits != null) {
            reuses++;
        } else {
            hits = new ArrayList<>(directions);
            for (int index = 0; index < directions; index++) {
                // A denied cast ends the probe without caching, so the next call for the same key
                // probes again from the start.
                if (!ReflectionWorkBudget.take()) {
                    denials++;
                    offer(hits, source, collector);
                    return false;
                }
                AcousticRayHit hit = scene.rayCast(listener, listener.add(direction(index, directions).scale(radius)), null);
                if (hit == null) {
                    denials++;
                    offer(hits, source, collector);
                    return false;
                }
                hits.add(hit);
                // A probe that hits no block counts the full radius as travelled.
                returnedBlocks += hit.localHit().getType() == HitResult.Type.BLOCK
                        ? listener.distanceTo(hit.worldLocation()) : radius;
            }
            measurements++;
            // At most MAX_FIELDS fields: the oldest entry is dropped before a new one goes in.
            if (FIELDS.size() >= MAX_FIELDS) FIELDS.remove(FIELDS.keySet().iterator().next());
            // Only complete fields are stored, as an unmodifiable copy.
            FIELDS.put(key, List.copyOf(hits));
        }
        offer(hits, source, collector);
        return true;
    }

    private static void offer(List<AcousticRayHit> hits, Vec3 source, EarlyReflectionSolver.Collector collector) {
        for (AcousticRayHit hit : hits) {
            // Only authoritative block hits are offered; misses and non-authoritative hits stay in
            // the field but propose nothing.
            if (hit.authoritative() && hit.localHit().getType() == HitResult.Type.BLOCK) {
                collector.receiverProposal(source, hit);
            }
        }
    }

    /** Near-uniform directions on a golden-angle spiral. */
    static Vec3 direction(int index, int count) {
        // Heights are evenly spaced strictly inside -1..1: four directions give z = -0.75, -0.25,
        // 0.25, 0.75.
        double z = 2.0 * (index + 0.5) / count - 1.0;
        // The golden angle, π(3 − √5) ≈ 2.4 radians, turns each direction from the one before.
        double angle = index * Math.PI * (3.0 - Math.sqrt(5.0));
        // Clamped at zero so rounding near the poles cannot take the root of a negative number.
        double ring = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new Vec3(ring * Math.cos(angle), ring * Math.sin(angle), z);
    }

    public static synchronized Snapshot snapshot() {
        return new Snapshot(probes, reuses, measurements, denials, requestedBlocks, returnedBlocks);
    }

    static synchronized void clear() {
        FIELDS.clear();
    }
}
