/*
 * Caches and combines early-reflection results for sound sources in two bounded, insertion-ordered
 * maps guarded by the class lock. MANAGED holds whole traced environmental fields that a group of
 * sources shares, plus a terminal plan that group members take in turn. RECEIVING holds
 * per-aperture measurements of the path from a receiving point to the listener. evaluatePlan
 * merges the ordinary source reflection with up to two aperture prefixes, each measured or reused
 * through receiving, then keeps and normalizes the two strongest. If the quality policy changes
 * while a call runs, the call returns null or REVOKED and nothing is cached.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualitySettings;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.debug.RaycastRenderer;
import com.brivenia.soundphysics.multipath.EarlyReflectionEmission;
import com.brivenia.soundphysics.multipath.ReceivingReflectionPrefix;
import com.brivenia.soundphysics.multipath.TerminalReflectionPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class EnvironmentalEarlyReflections {
    /**
     * Cap for each cache; when a map is full and the key is new, the first-inserted entry is
     * evicted, since LinkedHashMap iterates in insertion order.
     */
    private static final int MAX_FIELDS = 64;
    /**
     * Receiving measurements keyed by prefix, nearby geometry identity and measurement work level.
     */
    private static final Map<Key, Field> RECEIVING = new LinkedHashMap<>();
    private static final Map<ManagedKey, ManagedField> MANAGED = new LinkedHashMap<>();
    /**
     * Cache-hit count for MANAGED, reported by snapshot.
     */
    private static long managedReuse;
    /**
     * Source of strictly increasing epochs, one per terminal plan published by managedTerminal.
     */
    private static final AtomicLong TERMINAL_EPOCH = new AtomicLong();
    /**
     * Diagnostics for RECEIVING: hits, fresh measurements, measurements whose cast budget ran out,
     * and total nanoseconds spent measuring.
     */
    private static long reuse;
    private static long measurements;
    private static long denied;
    private static long elapsed;

    private EnvironmentalEarlyReflections() {}

    /**
     * Same as the overload below, using the quality policy that is current at the time of the
     * call.
     */
    @Nullable
    static synchronized EnvironmentalReflectionField sharedField(String group, Map<Integer, Long> members, AcousticScene scene,
            Vec3 origin, Vec3 listener, int rays, int bounces, float distance, long tick,
            @Nullable Supplier<EnvironmentalReflectionField> tracer) {
        return sharedField(EffectiveQualityPolicy.current(), group, members, scene, origin, listener, rays, bounces,
                distance, tick, tracer);
    }

    @Nullable
    static synchronized EnvironmentalReflectionField sharedField(EffectiveQualityPolicy quality, String group,
            Map<Integer, Long> members, AcousticScene scene, Vec3 origin, Vec3 listener, int rays, int bounces, float distance,
            long tick, @Nullable Supplier<EnvironmentalReflectionField> tracer) {
        // A caller holding a policy that is no longer current gets null, and the cache is left
        // unchanged.
        if (quality != EffectiveQualityPolicy.current()) return null;
        // Drops entries more than 20 ticks old and entries from a later tick than this one, for
        // example after the tick counter restarts; at tick 100 an entry from tick 79 goes and one
        // from tick 80 stays.
        MANAGED.entrySet().removeIf(e -> tick < e.getValue().tick || tick - e.getValue().tick > 20L);
        // The geometry radius covers every bounce or the direct distance, whichever is larger:
        // distance 16 with 3 bounces gives 64, but a listener 70 blocks away raises it to 70;
        // members is copied so later changes to the caller's map cannot alter the key.
        var key = new ManagedKey(group, Map.copyOf(members), scene.reflectionGeometryIdentity(origin,
                Math.max(distance * (bounces + 1.0), origin.distanceTo(listener))),
                scene.acousticDomainKey().diagnosticName(), origin, listener, rays, bounces, distance,
                SoundPhysicsConfig.clientReloadGeneration(), SoundPhysicsMod.REFLECTIVITY_CONFIG,
                quality.earlyWork().measurement());
        var existing = MANAGED.get(key);
        // A hit is reused on the same tick, or on a later tick only if both the scene and the
        // stored field allow exact cross-tick reuse; in either case the stored early return path
        // must still be covered by authoritative segments.
        if (existing != null && (existing.tick == tick
                || scene.supportsExactCrossTickReflectionReuse() && existing.field.exactCrossTickReusable())
                && currentCoverage(scene, origin, listener, existing.field.earlyReturn())) {
            managedReuse++;
            return existing.field;
        }
        // Without a tracer a miss yields null and stores nothing.
        if (tracer == null) return null;
        var field = tracer.get();
        // Checked again after tracing, because the policy may have changed while the tracer ran;
        // the traced field is then discarded.
        if (quality != EffectiveQualityPolicy.current()) return null;
        if (MANAGED.size() >= MAX_FIELDS && !MANAGED.containsKey(key)) {
            MANAGED.remove(MANAGED.keySet().iterator().next());
        }
        // Replacing an existing key creates a fresh ManagedField, so any terminal plan and
        // consumed set from the old entry are dropped.
        MANAGED.put(key, new ManagedField(tick, field));
        return field;
    }

    /**
     * Checks that every leg of the early return path is still authoritative in the scene.
     */
    public static boolean currentCoverage(AcousticScene scene, Vec3 origin, Vec3 listener,
            @Nullable EarlyReflection path) {
        // A path with evidence polylines is checked segment by segment along each polyline;
        // without them, the single reflection point is checked as two legs, origin to point and
        // point to listener.
        if (path != null && path.evidence() != null && !path.evidence().paths().isEmpty()) {
            for (var polyline : path.evidence().paths()) {
                for (int index = 1; index < polyline.size(); index++) {
                    if (!scene.isSegmentAuthoritative(polyline.get(index - 1), polyline.get(index))) return false;
                }
            }
            return true;
        }
        // A null path counts as covered, so a field with no early return never blocks reuse.
        return path == null || scene.isSegmentAuthoritative(origin, path.position())
                && scene.isSegmentAuthoritative(path.position(), listener);
    }

    /**
     * Matches the first MANAGED entry on group, members, positions, config generation, the same
     * materials object and recomputed geometry, ignoring rays, bounces, domain and work level;
     * that entry alone decides the result. Example: a plan measured at tick 10 for members {1,2}
     * is served to source 1 at tick 12 and source 2 at tick 13. After that it is stale, so a
     * publisher remeasures it and any other caller gets null.
     */
    @Nullable
    public static synchronized TerminalReflectionPlan managedTerminal(String group, Map<Integer, Long> members,
            int source, AcousticScene scene, Vec3 origin, Vec3 listener, long tick, boolean publisher,
            java.util.function.Supplier<TerminalReflectionPlan> measure) {
        for (var entry : MANAGED.entrySet()) {
            var key = entry.getKey();
            var field = entry.getValue();
            if (!key.group.equals(group) || !key.members.equals(members) || !key.origin.equals(origin)
                    || !key.listener.equals(listener)
                    || key.configuration != SoundPhysicsConfig.clientReloadGeneration()
                    || key.materials != SoundPhysicsMod.REFLECTIVITY_CONFIG
                    || !key.geometry.equals(scene.reflectionGeometryIdentity(origin,
                            Math.max(key.distance * (key.bounces + 1.0), origin.distanceTo(listener)))))
                continue;
            // Reuse is allowed on the measuring tick itself, or up to 3 ticks later while some
            // member has not yet consumed the plan.
            if (field.terminal != null && tick >= field.terminal.measuredTick()
                    && (tick == field.terminal.measuredTick()
                    || tick - field.terminal.measuredTick() <= 3L
                    && !field.consumed.containsAll(members.keySet()))) {
                field.consumed.add(source);
                return field.terminal;
            }
            // Only the publisher may measure; other sources get null rather than triggering work.
            if (!publisher) return null;
            // The measured plan is republished with a fresh epoch, the current tick and the
            // caller's members, and consumption restarts with the publisher.
            var plan = measure.get();
            field.terminal = new TerminalReflectionPlan(TERMINAL_EPOCH.incrementAndGet(), tick, members,
                    plan.emissions(), plan.outcomes());
            field.consumed.clear();
            field.consumed.add(source);
            return field.terminal;
        }
        // No matching managed field means no terminal plan, even for a publisher.
        return null;
    }

    /**
     * Emission-only view of a plan with epoch 0 and no members.
     */
    public static List<EarlyReflectionEmission> evaluate(AcousticScene scene, Vec3 listener, long tick,
                                                         @Nullable EarlyReflection ordinary,
                                                         List<ReceivingReflectionPrefix> prefixes) {
        return evaluate(EffectiveQualityPolicy.current(), scene, listener, tick, ordinary, prefixes);
    }

    public static List<EarlyReflectionEmission> evaluate(EffectiveQualityPolicy quality, AcousticScene scene, Vec3 listener,
            long tick, @Nullable EarlyReflection ordinary,
            List<ReceivingReflectionPrefix> prefixes) {
        return evaluatePlan(quality, scene, listener, tick, ordinary, prefixes, 0L, Map.of()).emissions();
    }

    public static TerminalReflectionPlan evaluatePlan(AcousticScene scene, Vec3 listener, long tick,
            @Nullable EarlyReflection ordinary, List<ReceivingReflectionPrefix> prefixes, long epoch,
            Map<Integer, Long> members) {
        return evaluatePlan(EffectiveQualityPolicy.current(), scene, listener, tick, ordinary, prefixes, epoch, members);
    }

    public static TerminalReflectionPlan evaluatePlan(EffectiveQualityPolicy quality, AcousticScene scene, Vec3 listener,
            long tick, @Nullable EarlyReflection ordinary, List<ReceivingReflectionPrefix> prefixes,
            long epoch, Map<Integer, Long> members) {
        // Insertion-ordered so "source" is listed first, followed by prefixes in the order they
        // were examined.
        var outcomes = new LinkedHashMap<String, TerminalReflectionPlan.Outcome>();
        var selected = evaluatePaths(quality, scene, listener, tick, ordinary, prefixes, outcomes);
        return new TerminalReflectionPlan(epoch, tick, members, selected, outcomes);
    }

    private static List<EarlyReflectionEmission> evaluatePaths(EffectiveQualityPolicy quality, AcousticScene scene,
            Vec3 listener, long tick, @Nullable EarlyReflection ordinary, List<ReceivingReflectionPrefix> prefixes,
            Map<String, TerminalReflectionPlan.Outcome> outcomes) {
        // A disabled solver also clears every cache, and the outcome map stays empty.
        if (!EarlyReflectionSolver.enabled(quality)) { clear(); return List.of(); }
        // The per-tick work budget is opened for this domain and policy, then switched to the
        // receiving phase before any prefix is measured.
        ReflectionWorkBudget.beginTick(tick, scene.acousticDomainKey().rootIdentity(), quality);
        ReflectionWorkBudget.receivingPhase();
        // Room for the source plus the two prefixes this loop can add.
        var result = new ArrayList<EarlyReflectionEmission>(3);
        outcomes.put("source", ordinary == null ? TerminalReflectionPlan.Outcome.ABSENT : TerminalReflectionPlan.Outcome.VALID);
        if (ordinary != null) {
            // The ordinary reflection is emitted with no prefix length and unit amplitude and
            // frequency gains.
            result.add(new EarlyReflectionEmission("source", ordinary, 0, 1, 1, 1, ordinary.measuredTick()));
        }
        if (quality.multipath() && quality.opening().apertureEnabled()) {
            // Only the first two prefixes in list order are examined.
            for (var prefix : prefixes.stream().limit(2).toList()) {
                // A prefix that is no longer current is still used if a recently published
                // receiving measurement covers it; otherwise it is marked REVOKED and skipped.
                if (!prefix.current(scene, listener)
                        && !publishedPrefixCurrent(scene, prefix, listener, tick)) {
                    outcomes.put(prefix.mouthId(), TerminalReflectionPlan.Outcome.REVOKED);
                    continue;
                }
                var measured = receiving(quality, scene, prefix, tick);
                var suffix = measured.path;
                outcomes.put(prefix.mouthId(), measured.outcome);
                // Paths longer than the processing distance are dropped as ABSENT; with a
                // processing distance of 100, a 40-block prefix plus a 70-block suffix (110) is
                // cut.
                if (suffix != null
                        && prefix.length() + suffix.pathLength() > ReflectionWorkBudget.processingDistance()) {
                    outcomes.put(prefix.mouthId(), TerminalReflectionPlan.Outcome.ABSENT);
                    continue;
                }
                if (suffix != null) result.add(new EarlyReflectionEmission(prefix.mouthId(), suffix,
                        prefix.length(), prefix.amplitude(), prefix.lowFrequency(), prefix.highFrequency(),
                        suffix.measuredTick(), prefix));
            }
        }
        // Descending amplitude, with ties broken by path id so that selection is deterministic.
        result.sort(Comparator.comparingDouble(EarlyReflectionEmission::amplitude).reversed()
                .thenComparing(EarlyReflectionEmission::pathId));
        // Keep only the two strongest emissions.
        if (result.size() > 2) result.removeLast();
        // Levels are normalized over the final selection only.
        var selected = TerminalReflectionLevel.normalize(result);
        // Debug drawing: polyline evidence is drawn segment by segment, with the last segment in
        // its own color; otherwise two legs are drawn, with colors that mark receiving emissions.
        if (RaycastRenderer.soundBounceRenderingActive()) {
            for (var emission : selected) {
                var evidence = emission.reflection().evidence();
                if (evidence == null) continue;
                if (!evidence.paths().isEmpty()) {
                    for (var polyline : evidence.paths()) {
                        for (int index = 1; index < polyline.size(); index++) {
                            RaycastRenderer.addSoundBounceRay(polyline.get(index - 1), polyline.get(index),
                                    index == polyline.size() - 1 ? 0x00FFFF : 0xFF00FF);
                        }
                    }
                } else {
                    RaycastRenderer.addSoundBounceRay(evidence.source(), emission.reflection().position(),
                            emission.receiving() ? 0xFFCC00 : 0xFF00FF);
                    RaycastRenderer.addSoundBounceRay(emission.reflection().position(), listener,
                            emission.receiving() ? 0xFFFFFF : 0x00FFFF);
                }
            }
        }
        return selected;
    }

    /**
     * Returns a reusable cached measurement when one is still valid; otherwise it casts and traces
     * a fresh one and caches it when the outcome is VALID or ABSENT.
     */
    private static synchronized Field receiving(EffectiveQualityPolicy quality, AcousticScene scene,
                                                ReceivingReflectionPrefix prefix, long tick) {
        if (quality != EffectiveQualityPolicy.current()) return new Field(tick, null, TerminalReflectionPlan.Outcome.REVOKED);
        // Uses the same 20-tick window as MANAGED, but counts from lastTouched, so entries that
        // keep being reused stay alive.
        RECEIVING.entrySet().removeIf(e -> tick < e.getValue().lastTouched
                || tick - e.getValue().lastTouched > 20L);
        var key = receivingKey(quality, scene, prefix);
        var cached = RECEIVING.get(key);
        // Unlike MANAGED, cross-tick reuse here depends only on scene support; the
        // mouth-to-receiving-point segment and the cached suffix must both still be authoritative.
        if (cached != null && (cached.tick == tick || scene.supportsExactCrossTickReflectionReuse())
                && scene.isSegmentAuthoritative(prefix.mouth(), prefix.receivingPoint())
                && currentCoverage(scene, prefix.receivingPoint(), prefix.listener(), cached.path)) {
            cached.lastTouched = tick;
            reuse++;
            return cached;
        }

        long start = System.nanoTime();
        // The cast budget is scoped to the current emission and this mouth, limited by the
        // policy's casts per emission.
        var budget = new EarlyReflectionSolver.Casts(java.util.List.of(
                ReflectionWorkBudget.emission(), prefix.mouthId()), quality.earlyWork().castsPerEmission()).receiving();
        var stem = budget.cast(scene, prefix.mouth(), prefix.receivingPoint(), null, ReflectionWorkBudget.Stage.RECEIVING_STEM);
        // The suffix is traced only when the stem cast is authoritative, hits nothing between
        // mouth and receiving point, and that segment is authoritative in the scene.
        var path = stem != null && stem.authoritative() && stem.localHit().getType() == HitResult.Type.MISS
                && scene.isSegmentAuthoritative(prefix.mouth(), prefix.receivingPoint())
                ? SoundPhysics.traceReceivingReflections(quality, scene, prefix.receivingPoint(),
                prefix.listener(), budget) : null;
        measurements++;
        elapsed += System.nanoTime() - start;
        // Counts every measurement that exhausted its budget, even one that still produced a path.
        if (budget.exhausted()) denied++;
        // Outcome priority: a path gives VALID; otherwise an exhausted budget gives DEFERRED, then
        // missing or non-authoritative data gives UNAVAILABLE, and a blocked stem or no reflection
        // found gives ABSENT.
        var outcome = path != null ? TerminalReflectionPlan.Outcome.VALID
                : budget.exhausted() ? TerminalReflectionPlan.Outcome.DEFERRED
                : budget.unavailable() || stem == null || !stem.authoritative()
                || !scene.isSegmentAuthoritative(prefix.mouth(), prefix.receivingPoint())
                ? TerminalReflectionPlan.Outcome.UNAVAILABLE : TerminalReflectionPlan.Outcome.ABSENT;
        var measured = new Field(tick, path, outcome);
        // A policy change during measurement gives REVOKED, and the result is not cached.
        if (quality != EffectiveQualityPolicy.current()) return new Field(tick, null, TerminalReflectionPlan.Outcome.REVOKED);
        // Deferred and unavailable outcomes are returned but not cached.
        if (outcome == TerminalReflectionPlan.Outcome.DEFERRED
                || outcome == TerminalReflectionPlan.Outcome.UNAVAILABLE) return measured;
        if (RECEIVING.size() >= MAX_FIELDS && !RECEIVING.containsKey(key)) {
            RECEIVING.remove(RECEIVING.keySet().iterator().next());
        }
        RECEIVING.put(key, measured);
        return measured;
    }

    /**
     * The geometry radius is at least 96 blocks around the receiving point; a listener 120 blocks
     * away widens it to 120.
     */
    private static Key receivingKey(EffectiveQualityPolicy quality, AcousticScene scene,
            ReceivingReflectionPrefix prefix) {
        return new Key(prefix, scene.reflectionGeometryIdentity(prefix.receivingPoint(), Math.max(96.0,
                prefix.receivingPoint().distanceTo(prefix.listener()))), quality.earlyWork().measurement());
    }

    /**
     * Lets a stale prefix stand in when the scene supports cross-tick reuse and the prefix's
     * listener, topology and material generation all still match. A receiving field measured 0 to
     * 3 ticks earlier must then still cover the path; the key uses the current policy, not the
     * caller's.
     */
    private static synchronized boolean publishedPrefixCurrent(AcousticScene scene, ReceivingReflectionPrefix prefix,
            Vec3 listener, long tick) {
        if (!scene.supportsExactCrossTickReflectionReuse() || !prefix.nativeCurrent()
                || !prefix.listener().equals(listener)
                || prefix.topology() != scene.acousticTopologyVersion()
                || prefix.materialGeneration() != SoundPhysicsConfig.clientReloadGeneration()) return false;
        var field = RECEIVING.get(receivingKey(EffectiveQualityPolicy.current(), scene, prefix));
        return field != null && tick >= field.tick && tick - field.tick <= 3L
                && scene.isSegmentAuthoritative(prefix.mouth(), prefix.receivingPoint())
                && currentCoverage(scene, prefix.receivingPoint(), prefix.listener(), field.path);
    }

    /**
     * Counters are cumulative and are not reset by clear.
     */
    public static synchronized Snapshot snapshot() {
        return new Snapshot(RECEIVING.size(), reuse, measurements, denied, elapsed, MANAGED.size(), managedReuse);
    }

    /**
     * Also resets solver selection and receiver field state, so callers can start with no leftover
     * reflection data.
     */
    public static synchronized void clear() {
        RECEIVING.clear();
        MANAGED.clear();
        EarlyReflectionSolver.clearSelection();
        ReceiverReflectionField.clear();
    }

    /**
     * cachedFields and managedFields are current map sizes; the other values are running totals.
     */
    public record Snapshot(int cachedFields, long reusedFields, long measuredFields, long deniedFields,
                           long geometryNanos, int managedFields, long managedReuses) {}

    /**
     * The whole prefix record takes part in key equality.
     */
    private record Key(ReceivingReflectionPrefix prefix, Object geometry,
                       QualitySettings.EarlyReflectionWork.Measurement work) {}
    /**
     * tick records when the measurement was made and decides 3-tick freshness for published
     * prefixes; lastTouched advances on each reuse and decides eviction.
     */
    private static final class Field {
        final long tick;
        @Nullable
        final EarlyReflection path;
        final TerminalReflectionPlan.Outcome outcome;
        long lastTouched;
        Field(long tick, @Nullable EarlyReflection path, TerminalReflectionPlan.Outcome outcome) {
            this.tick = tick;
            this.path = path;
            this.outcome = outcome;
            this.lastTouched = tick;
        }
    }

    /**
     * consumed holds the source ids that have taken the current terminal plan; it is reset
     * whenever a new plan is published.
     */
    private static final class ManagedField {
        final long tick;
        final EnvironmentalReflectionField field;
        @Nullable TerminalReflectionPlan terminal; final Set<Integer> consumed = new HashSet<>();
        ManagedField(long tick, EnvironmentalReflectionField field) { this.tick = tick; this.field = field; }
    }

    /**
     * All fields take part in sharedField lookups, while managedTerminal compares only a subset of
     * them.
     */
    private record ManagedKey(String group, Map<Integer, Long> members, Object geometry, String domain, Vec3 origin,
                              Vec3 listener, int rays, int bounces, float distance, long configuration,
                              Object materials, QualitySettings.EarlyReflectionWork.Measurement work) {}
}
