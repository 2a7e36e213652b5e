/*
 * Tracks early-reflection auxiliary sources that play alongside parent sounds and decides which of
 * them stay alive. It also reports how much of each reflection route the native sources currently
 * carry. Parents are keyed by source id, group reservations by group id, and live native sources
 * by allocation epoch. Capacity decisions work on bundles, which are all live allocations that
 * share one group and route path across sibling parents, and a bundle is always kept or retired as
 * a whole. When the quality target shrinks, reconcileEarlyCapacity ranks and trims bundles, and
 * enforceOrdinaryRetentionCeiling applies a smaller ceiling to ordinary R1 parents and can
 * reactivate allocations that were retired for capacity.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;
import net.minecraft.util.Mth;

public final class MultipathAudioRenderer {
    /**
     * Parents keyed by parent source id. Callers compare the mapped entry by identity
     * (EARLY_PARENTS.get(id) == parent) and check its generation, so a ParentState replaced under
     * the same id is not treated as current.
     */
    private static final ConcurrentMap<Integer, ParentState> EARLY_PARENTS = new ConcurrentHashMap<>();
    /**
     * Reservations keyed by group id. reconcileEarlyCapacity rewrites their slot counts to the
     * number of live allocations and drops any reservation left with zero slots.
     */
    private static final Map<String, EarlyReservation> EARLY_RESERVATIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by allocation epoch, and its size is the live native early-source count. An allocation
     * counts as live only while its epoch is present here.
     */
    private static final Map<Long, Long> EARLY_ALLOCATIONS = new ConcurrentHashMap<>();
    /**
     * Epochs of ordinary R1 allocations. An epoch here that no live allocation represents is
     * counted as pinned and still uses up ordinary capacity.
     */
    private static final Set<Long> ORDINARY_R1_ALLOCATIONS = ConcurrentHashMap.newKeySet();
    private static volatile String earlyCapability = "not_requested";
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;
    /**
     * Last configuration serviced. While it is null, earlyTargetCapacity assumes 16 serviced
     * sources.
     */
    private static volatile QualityConfiguration.Applied qualityApplied;

    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    /**
     * RETIRING_CAPACITY can be undone by activateEarly. RETIRING_AUTHORITY excludes the allocation
     * from ordinary bundles, so it is never reactivated by the ceiling pass.
     */
    private enum EarlyState {
        ACTIVE,
        RETIRING_AUTHORITY,
        RETIRING_CAPACITY
    }

    /**
     * ORDINARY_R1 parents check readiness on their own. Parents of any other kind need a group
     * reservation whose members all qualify.
     */
    private enum EarlyPresentationKind {
        MANAGED_TERMINAL,
        ORDINARY_R1
    }

    /**
     * Both parts are required, so a lookup in the routes map never matches on a null kind or owner
     * id.
     */
    private record RendererOwnershipKey(RendererOwnershipKind kind, String stableOwnerId) {
        private RendererOwnershipKey {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(stableOwnerId, "stableOwnerId");
        }
    }

    /**
     * Runs only for early-only parents while detailed metrics are requested. It falls back to the
     * last target so that a withdrawn allocation can still report. The withheld reason is the
     * first check that fails, in order. For example, with the bundle ready, source 7, nonzero
     * timing gain and share 0, the reason is "native_gain_or_attack_zero".
     */
    private static void recordEarlyPresentation(ParentState state, AuxiliaryState a, long now, boolean withdrawing,
                                                String reason) {
        if (!state.earlyOnly || !SpraFlightRecorderHooks.detailedMetricsRequested()) return;
        RendererTarget target = a.target == null ? a.lastTarget : a.target;
        if (target == null || target.early == null) return;
        boolean ready = a.earlyState == EarlyState.ACTIVE && earlyBundleReady(state, a.currentRouteId);
        double share = withdrawing ? 0.0 : earlyOwnership(state.parentSourceId, state.parentGeneration)
                .getOrDefault(a.currentRouteId, 0.0);
        // A share of 0.99999 or more counts as native, any smaller positive share counts as
        // attacking, and zero counts as fallback.
        String ownership = withdrawing ? "withdrawing"
                : share >= 0.99999 ? "native" : share > 0.0 ? "attacking" : "fallback";
        String withheld = withdrawing ? reason
                : !ready ? "authored_bundle_incomplete"
                : a.sourceId == 0 ? "native_source_unavailable"
                : timingGain(a, now) == 0.0 ? "causal_history_or_timing_gate"
                : share == 0.0 ? "native_gain_or_attack_zero" : "none";
        String signature = ownership + ":" + withheld + ":"
                + DiagnosticRuntimeOverrides.reflectionScalars(state.parentSourceId, state.parentGeneration, now).mode();
        // Records with an unchanged signature are dropped for 250 ms, but withdrawals are always
        // recorded.
        if (!withdrawing && signature.equals(a.lastEarlyDiagnosticState)
                && now - a.lastEarlyDiagnosticNanos < 250_000_000L) return;
        a.lastEarlyDiagnosticState = signature;
        a.lastEarlyDiagnosticNanos = now;
        // Gains are reported as 0 until confirmed. The last value is the time since retirement
        // began, and it is 0 while the allocation is active.
        SpraFlightRecorderHooks.earlyReflectionPresentation(
                state.groupId,
                state.parentSourceId,
                state.parentGeneration,
                target.early,
                a.sourceId,
                a.allocationEpoch,
                ready,
                ownership,
                share,
                a.gainConfirmed ? Float.intBitsToFloat(a.gainBits) : 0.0,
                withheld,
                a.environmentConfirmed ? Float.intBitsToFloat(a.environmentGainBits) : 0.0,
                a.environmentConfirmed ? Float.intBitsToFloat(a.environmentSendGainBits[0]) : 0.0,
                DiagnosticRuntimeOverrides.reflectionScalars(state.parentSourceId, state.parentGeneration, now).mode(),
                a.earlyState == EarlyState.ACTIVE ? 0L : Math.max(0L, now - a.releaseStartedNanos));
    }

    /**
     * Returns an empty map for an unknown or stale parent. The parent is locked while its routes
     * are read. A route appears only if it is active, ready, holds a source, has confirmed gain,
     * environment and playback state, and is playing.
     */
    public static Map<String, Double> earlyOwnership(int sourceId, long generation) {
        ParentState state = EARLY_PARENTS.get(sourceId);
        if (state == null || !current(state, generation)) return Map.of();
        synchronized (state) {
            Map<String, Double> result = new LinkedHashMap<>();
            for (AuxiliaryState a : state.routes.values()) {
                // 4114 is AL_PLAYING
                if (a.earlyState != EarlyState.ACTIVE || !earlyBundleReady(state, a.currentRouteId) || a.sourceId == 0 || a.target == null || !a.gainConfirmed
                        || !a.environmentConfirmed || !a.playbackStateConfirmed || a.playbackState != 4114) {
                    continue;
                }
                // The share is measured gain divided by full expected gain (parent gain times
                // range gain), times the unmonitored filter gain, divided by target gain, clamped
                // to 0..1. For example, 0.3 / 0.6 * 1.0 / 0.5 = 1.0, which is native.
                double gain = Float.intBitsToFloat(a.gainBits), filter = a.earlyUnmonitoredGain,
                        full = state.parentMirror.gain() * earlySourceRangeGain(state, a,
                                state.parentMirror.referenceDistance(), state.parentMirror.maximumDistance(),
                                state.parentMirror.rolloffFactor());
                // Routes with any non-positive factor are left out, so callers reading with
                // getOrDefault see a share of 0.
                if (gain > 0.0 && filter > 0.0 && full > 0.0 && a.target.targetGain > 0.0) {
                    result.put(a.currentRouteId, Mth.clamp(gain / full * filter / a.target.targetGain, 0.0, 1.0));
                }
            }
            return Map.copyOf(result);
        }
    }

    public record EarlySnapshot(int parents, int actualSources, int reservedSources, String capability,
                                int targetSources, int retiringSources, int overTargetDraining, int cleanupDebt) {
    }

    /**
     * Synchronized on the class. retiringSources is live sources minus healthy ones (active,
     * holding a source, registered). overTargetDraining is live sources minus the current target.
     */
    public static synchronized EarlySnapshot earlySnapshot() {
        int actual = EARLY_ALLOCATIONS.size();
        int target = QualityConfiguration.currentApplied().policy().earlyWork().maxNativeSources();
        int healthy = (int) EARLY_PARENTS.values().stream().flatMap(p -> p.routes.values().stream())
                .filter(a -> a.earlyState == EarlyState.ACTIVE && a.sourceId != 0
                        && EARLY_ALLOCATIONS.containsKey(a.allocationEpoch)).count();
        return new EarlySnapshot(EARLY_PARENTS.size(), EARLY_ALLOCATIONS.size(),
                EARLY_RESERVATIONS.entrySet().stream().mapToInt(e -> Math.max(0,
                        e.getValue().slots - earlyAllocatedSlots(e.getKey()))).sum(),
                earlyCapability, target, Math.max(0, actual - healthy), Math.max(0, actual - target),
                cleanupSnapshot().currentContextDebt());
    }

    private static boolean capacityChanged(@Nullable QualityConfiguration.Applied before,
                                           QualityConfiguration.Applied after) {
        // A missing previous configuration always counts as a change.
        return before == null
                || before.policy().earlyWork().maxNativeSources() != after.policy().earlyWork().maxNativeSources();
    }

    /**
     * The lower of the serviced and current limits applies, so a cut takes effect at once while a
     * raise waits until it is serviced. For example, serviced 16 and current 8 give 8.
     */
    private static int earlyTargetCapacity() {
        int serviced = qualityApplied == null ? 16
                : qualityApplied.policy().earlyWork().maxNativeSources();
        return Math.min(serviced, QualityConfiguration.currentApplied().policy().earlyWork().maxNativeSources());
    }

    /**
     * Half the capacity, never below 1. For example, capacity 9 gives 4 and capacity 1 gives 1.
     */
    private static int ordinaryR1AdmissionCeiling() {
        return Math.max(1, earlyTargetCapacity() / 2);
    }

    /**
     * Counts pinned epochs as well as represented ones.
     */
    static int ordinaryR1AllocatedSlots() {
        return ORDINARY_R1_ALLOCATIONS.size();
    }

    /**
     * Source ids of ordinary R1 allocations that hold a source and are retiring for capacity.
     */
    static Set<Integer> ordinaryR1CapacityRetiringSourcesForTests() {
        Set<Integer> sources = new HashSet<>();
        for (ParentState parent : EARLY_PARENTS.values()) {
            if (parent.presentationKind != EarlyPresentationKind.ORDINARY_R1) continue;
            for (AuxiliaryState allocation : parent.routes.values()) {
                if (allocation.earlyState == EarlyState.RETIRING_CAPACITY && allocation.sourceId != 0) {
                    sources.add(allocation.sourceId);
                }
            }
        }
        return Set.copyOf(sources);
    }

    /**
     * Counts, across every parent in the group, the allocations that hold a source and whose epoch
     * is still registered.
     */
    private static int earlyAllocatedSlots(String group) {
        return (int) EARLY_PARENTS.values().stream().filter(p -> p.groupId.equals(group))
                .flatMap(p -> p.routes.values().stream())
                .filter(a -> a.sourceId != 0 && EARLY_ALLOCATIONS.containsKey(a.allocationEpoch)).count();
    }

    private static boolean capacityRetiringPath(String group, String path) {
        return EARLY_PARENTS.values().stream().filter(p -> p.groupId.equals(group))
                .flatMap(p -> p.routes.values().stream())
                .anyMatch(a -> a.earlyState == EarlyState.RETIRING_CAPACITY && a.currentRouteId.equals(path));
    }

    private record EarlyBundleKey(String group, String path) {
    }

    private record EarlyBundleMember(ParentState parent, AuxiliaryState allocation) {
    }

    /**
     * Retires bundles only when the target shrinks, and a larger target reactivates nothing here.
     * In either case the reservation slots are then resynced and empty reservations are dropped.
     */
    private static void reconcileEarlyCapacity(int target, int previousTarget) {
        long now = nowNanos();
        if (target < previousTarget) {
            Map<EarlyBundleKey, List<EarlyBundleMember>> bundles = new HashMap<>();
            for (ParentState p : EARLY_PARENTS.values()) {
                for (AuxiliaryState a : p.routes.values()) {
                    if (a.sourceId != 0 && EARLY_ALLOCATIONS.containsKey(a.allocationEpoch)) {
                        bundles.computeIfAbsent(new EarlyBundleKey(p.groupId, a.currentRouteId), ignored -> new ArrayList<>())
                                .add(new EarlyBundleMember(p, a));
                    }
                }
            }
            for (List<EarlyBundleMember> members : bundles.values()) {
                // Sorting members by parent source id fixes a deterministic order for each
                // bundle's retirement.
                members.sort(Comparator.comparingInt(m -> m.parent.parentSourceId));
            }
            Set<Long> representedOrdinaryEpochs = new HashSet<>();
            for (List<EarlyBundleMember> members : bundles.values()) {
                for (EarlyBundleMember member : members) {
                    long allocationEpoch = member.allocation.allocationEpoch;
                    if (member.parent.presentationKind == EarlyPresentationKind.ORDINARY_R1
                            && allocationEpoch > 0L
                            && ORDINARY_R1_ALLOCATIONS.contains(allocationEpoch)) {
                        representedOrdinaryEpochs.add(allocationEpoch);
                    }
                }
            }
            // Ordinary epochs that no live bundle represents are pinned. They are counted as
            // already kept against the ordinary retention target.
            int pinnedOrdinary = Math.max(0, ORDINARY_R1_ALLOCATIONS.size() - representedOrdinaryEpochs.size());
            ArrayList<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>> ranked =
                    new ArrayList<>(bundles.entrySet());
            // Ranks bundles by retention class first (0, then 1, then 2), then by descending
            // summed power, and breaks ties by group and then path so the order is stable.
            ranked.sort(Comparator
                    .<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>>comparingInt(
                            e -> retentionClass(e.getKey(), e.getValue()))
                    .thenComparing(Comparator.<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>>comparingDouble(
                            e -> e.getValue().stream().mapToDouble(MultipathAudioRenderer::earlyBundlePower).sum()).reversed())
                    .thenComparing(e -> e.getKey().group)
                    .thenComparing(e -> e.getKey().path));
            int keptTotal = 0;
            int keptOrdinary = pinnedOrdinary;
            int ordinaryRetentionTarget = Math.max(1, target / 2);
            for (Map.Entry<EarlyBundleKey, List<EarlyBundleMember>> entry : ranked) {
                int retentionClass = retentionClass(entry.getKey(), entry.getValue());
                int bundleSize = entry.getValue().size();
                // Class 0 bundles need room only in the total, class 1 bundles also need room
                // under the ordinary target, and class 2 bundles are always retired. For example,
                // with target 6, ordinary target 3 and pinned 1: a class-0 bundle of 2 is kept,
                // then a class-1 bundle of 3 is retired because 1 + 3 > 3. A bundle that does not
                // fit is retired whole even if a later, smaller one fits.
                boolean keep = retentionClass == 0
                        ? keptTotal + bundleSize <= target
                        : retentionClass == 1
                        && keptTotal + bundleSize <= target
                        && keptOrdinary + bundleSize <= ordinaryRetentionTarget;
                if (keep) {
                    keptTotal += bundleSize;
                    if (retentionClass == 1) keptOrdinary += bundleSize;
                } else for (EarlyBundleMember member : entry.getValue()) {
                    retireEarlyForCapacity(member.allocation, now);
                }
            }
        }
        // Slots become the group's current count of registered live allocations, and
        // capacity-retiring allocations are still counted.
        EARLY_RESERVATIONS.replaceAll((group, reservation) -> new EarlyReservation(reservation.members, reservation.paths,
                earlyAllocatedSlots(group), reservation.expires, reservation.planEpoch));
        EARLY_RESERVATIONS.entrySet().removeIf(e -> e.getValue().slots == 0);
    }

    /**
     * Considers only live ordinary allocations registered in both epoch maps. The number kept is
     * capped by the ordinary ceiling minus pinned epochs, and also by the room left in the overall
     * capacity after non-ordinary and pinned sources. For example, capacity 8, ceiling 4, five
     * ordinary epochs with four represented, and nine live sources give pinned 1 and a limit of
     * min(3, 8 - 4 - 1) = 3.
     */
    private static void enforceOrdinaryRetentionCeiling(long nowNanos) {
        Map<EarlyBundleKey, List<EarlyBundleMember>> representedBundles = new HashMap<>();
        Set<Long> representedOrdinaryEpochs = new HashSet<>();
        for (ParentState parent : EARLY_PARENTS.values()) {
            if (parent.presentationKind != EarlyPresentationKind.ORDINARY_R1) continue;
            for (AuxiliaryState allocation : parent.routes.values()) {
                long allocationEpoch = allocation.allocationEpoch;
                if (allocation.sourceId != 0 && allocationEpoch > 0L
                        && EARLY_ALLOCATIONS.containsKey(allocationEpoch)
                        && ORDINARY_R1_ALLOCATIONS.contains(allocationEpoch)) {
                    representedOrdinaryEpochs.add(allocationEpoch);
                    representedBundles.computeIfAbsent(
                                    new EarlyBundleKey(parent.groupId, allocation.currentRouteId),
                                    ignored -> new ArrayList<>())
                            .add(new EarlyBundleMember(parent, allocation));
                }
            }
        }
        int pinnedOrdinary = Math.max(0, ORDINARY_R1_ALLOCATIONS.size() - representedOrdinaryEpochs.size());
        int allowedLive = Math.max(0, ordinaryR1AdmissionCeiling() - pinnedOrdinary);
        int nonOrdinaryAllocations = Math.max(0, EARLY_ALLOCATIONS.size() - ORDINARY_R1_ALLOCATIONS.size());
        allowedLive = Math.min(allowedLive,
                Math.max(0, earlyTargetCapacity() - nonOrdinaryAllocations - pinnedOrdinary));
        // Bundles that are not current are neither kept nor retired by this pass.
        List<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>> eligibleBundles = representedBundles.entrySet()
                .stream()
                .filter(entry -> currentOrdinaryBundle(entry.getKey(), entry.getValue()))
                .sorted(Comparator.<Map.Entry<EarlyBundleKey, List<EarlyBundleMember>>>comparingDouble(
                        entry -> entry.getValue().stream()
                                .mapToDouble(MultipathAudioRenderer::earlyBundlePower).sum()).reversed()
                        .thenComparing(entry -> entry.getKey().group)
                        .thenComparing(entry -> entry.getKey().path))
                .toList();
        int retainedLive = 0;
        for (Map.Entry<EarlyBundleKey, List<EarlyBundleMember>> entry : eligibleBundles) {
            int bundleSize = entry.getValue().size();
            // A bundle that fits has its capacity-retired members reactivated, while
            // authority-retired members are left as they are. A bundle that does not fit has its
            // active members retired.
            if (retainedLive + bundleSize <= allowedLive) {
                retainedLive += bundleSize;
                for (EarlyBundleMember member : entry.getValue()) {
                    AuxiliaryState allocation = member.allocation;
                    if (allocation.earlyState != EarlyState.RETIRING_CAPACITY) continue;
                    activateEarly(allocation);
                }
            } else {
                for (EarlyBundleMember member : entry.getValue()) {
                    if (member.allocation.earlyState == EarlyState.RETIRING_CAPACITY) continue;
                    retireEarlyForCapacity(member.allocation, nowNanos);
                }
            }
        }
    }

    /**
     * Returns 0 for a current reserved bundle, 1 for a current ordinary bundle, and 2 otherwise.
     * Class 0 is checked first, so an ordinary bundle whose group has a reservation can rank as 0.
     */
    private static int retentionClass(EarlyBundleKey key, List<EarlyBundleMember> members) {
        if (currentEarlyBundle(key, members)) return 0;
        if (currentOrdinaryBundle(key, members)) return 1;
        return 2;
    }

    private static boolean currentOrdinaryBundle(EarlyBundleKey key, List<EarlyBundleMember> members) {
        // An empty bundle is never current. Capacity-retiring members still qualify, which is what
        // lets the ceiling pass reactivate them.
        return !members.isEmpty() && members.stream().allMatch(member -> {
            ParentState parent = member.parent;
            AuxiliaryState allocation = member.allocation;
            return parent.presentationKind == EarlyPresentationKind.ORDINARY_R1
                    && parent.groupId.equals(key.group)
                    && allocation.currentRouteId.equals(key.path)
                    && allocation.sourceId != 0
                    && allocation.target != null
                    && allocation.earlyState != EarlyState.RETIRING_AUTHORITY
                    && EARLY_ALLOCATIONS.containsKey(allocation.allocationEpoch)
                    && EARLY_PARENTS.get(parent.parentSourceId) == parent
                    && AudioSourceLifecycle.isCurrentGeneration(parent.parentSourceId, parent.parentGeneration)
                    && audioBackend.contextCurrent(parent.contextEpoch)
                    && !sourceNameReassigned(allocation.sourceId, allocation.allocationEpoch);
        });
    }

    /**
     * Needs the group's reservation, with earlyPathAllocated accepting this path for its members.
     * Every member must then be active, targeted, on a current generation and context, and its
     * source name must not be reassigned.
     */
    private static boolean currentEarlyBundle(EarlyBundleKey key, List<EarlyBundleMember> members) {
        EarlyReservation reservation = EARLY_RESERVATIONS.get(key.group);
        if (reservation == null || !earlyPathAllocated(key.group, reservation.members, key.path)) return false;
        return members.stream().allMatch(m -> m.allocation.earlyState == EarlyState.ACTIVE
                && m.allocation.target != null
                && AudioSourceLifecycle.isCurrentGeneration(m.parent.parentSourceId, m.parent.parentGeneration)
                && audioBackend.contextCurrent(m.parent.contextEpoch)
                && !sourceNameReassigned(m.allocation.sourceId, m.allocation.allocationEpoch));
    }

    /**
     * Power is target energy times the square of the parent gain, for example 2 × 0.5² = 0.5. A
     * NaN, infinite or non-positive result becomes 0, so the ranking sums stay finite.
     */
    private static double earlyBundlePower(EarlyBundleMember member) {
        RendererTarget target = member.allocation.target;
        double power = target == null ? 0.0
                : target.targetEnergy * Math.pow(member.parent.parentMirror.gain(), 2.0);
        return Double.isFinite(power) && power > 0.0 ? power : 0.0;
    }

    public static void reflectionConfigurationChanged() {
        // All of the work runs as a task scheduled at the current context epoch. It restores
        // legacy direct audio if direction evaluation is off, then discards unrequested directs,
        // clears fallbacks, destroys each parent from a snapshot list, and finally clears the
        // reservations.
        OpenAlContextLifecycle.schedule(OpenAlContextLifecycle.epoch(), "reflection.configuration", () -> {
            if (SoundPhysicsMod.CONFIG != null && !SoundPhysicsMod.CONFIG.soundDirectionEvaluation.get()) {
                restoreOrdinaryLegacyDirectOnDirectionOff();
            }
            discardUnrequestedOrdinaryLegacyDirects();
            SoundPhysics.clearAllEarlyFallbacks();
            for (ParentState state : List.copyOf(EARLY_PARENTS.values())) destroyEarlyParent(state.parentSourceId, state.parentGeneration, "reflection_configuration_changed");
            EARLY_RESERVATIONS.clear();
        });
    }

    /**
     * members maps each parent source id to the generation it was reserved with, and slots is the
     * group's allocated source count.
     */
    private record EarlyReservation(Map<Integer, Long> members, Set<String> paths, int slots, long expires,
                                    long planEpoch) {
    }

    /**
     * Returns true when there are no active routes, since no route then fails the check.
     */
    private static boolean earlyBundleReady(ParentState state) {
        return state.routes.values().stream().filter(a -> a.earlyState == EarlyState.ACTIVE)
                .allMatch(a -> earlyBundleReady(state, a.currentRouteId));
    }

    /**
     * An ordinary parent is checked on its own. Any other parent needs every reservation member to
     * still be mapped with the reserved generation and group, share the same context epoch, and
     * hold a registered source on this path for which generationFor is not positive. A missing
     * reservation means not ready.
     */
    private static boolean earlyBundleReady(ParentState state, String path) {
        if (state.presentationKind == EarlyPresentationKind.ORDINARY_R1) {
            if (EARLY_PARENTS.get(state.parentSourceId) != state
                    || !AudioSourceLifecycle.isCurrentGeneration(state.parentSourceId, state.parentGeneration)
                    || !audioBackend.contextCurrent(state.contextEpoch)) {
                return false;
            }
            AuxiliaryState auxiliary = state.routes.get(
                    new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
            return auxiliary != null && auxiliary.earlyState == EarlyState.ACTIVE && auxiliary.target != null
                    && path.equals(auxiliary.currentRouteId);
        }
        EarlyReservation reservation = EARLY_RESERVATIONS.get(state.groupId);
        if (reservation == null) return false;
        for (Map.Entry<Integer, Long> member : reservation.members.entrySet()) {
            ParentState sibling = EARLY_PARENTS.get(member.getKey());
            if (sibling == null || sibling.parentGeneration != member.getValue() || !sibling.groupId.equals(state.groupId)) return false;
            AuxiliaryState a = sibling.routes.get(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
            if (!AudioSourceLifecycle.isCurrentGeneration(member.getKey(), member.getValue())
                    || sibling.contextEpoch != state.contextEpoch || !audioBackend.contextCurrent(sibling.contextEpoch)
                    || a == null || a.sourceId == 0 || a.target == null || !EARLY_ALLOCATIONS.containsKey(a.allocationEpoch) || AudioSourceLifecycle.generationFor(a.sourceId) > 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clearing the start time makes the reported retirement time 0 again.
     */
    private static void activateEarly(AuxiliaryState auxiliary) {
        auxiliary.earlyState = EarlyState.ACTIVE;
        auxiliary.releaseStartedNanos = 0L;
    }

    private static void retireEarlyForCapacity(AuxiliaryState auxiliary, long now) {
        // Acts only on active allocations, so a second retirement keeps its first start time and
        // authority retirement is never downgraded.
        if (auxiliary.earlyState != EarlyState.ACTIVE) return;
        auxiliary.earlyState = EarlyState.RETIRING_CAPACITY;
        auxiliary.releaseStartedNanos = now;
    }

    /**
     * Always moves to authority retirement, but stamps the time only when leaving ACTIVE, so a
     * capacity retirement keeps its earlier start.
     */
    private static void retireEarlyForAuthorityLoss(AuxiliaryState auxiliary, long now) {
        if (auxiliary.earlyState == EarlyState.ACTIVE) auxiliary.releaseStartedNanos = now;
        auxiliary.earlyState = EarlyState.RETIRING_AUTHORITY;
    }
}
