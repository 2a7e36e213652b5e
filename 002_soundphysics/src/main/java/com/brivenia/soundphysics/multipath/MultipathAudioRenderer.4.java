/*
 * Keeps native auxiliary audio sources attached to playing parent sources, in two registries keyed
 * by parent source id: PARENTS for route updates and EARLY_PARENTS for early reflection parents.
 * Each entry is valid only for one parent generation and one audio context epoch. Route updates go
 * through the update overloads into one synchronized update, which checks the parent, replaces or
 * abandons stale state, then reconciles targets and refreshes. A maintenance task queued on the
 * audio context reapplies quality when it differs, drains cleanup, refreshes early parents,
 * restores quality-retiring parents and checks reflection monitor confirmation. Per-parent changes
 * happen while holding that ParentState's lock.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.config.QualityConfiguration;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

public final class MultipathAudioRenderer {
    /**
     * Route-driven parents; update replaces an entry whose generation, context epoch or group id
     * differs from the incoming call.
     */
    private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();
    /**
     * Early reflection parents; destroyEarlyParent removes an entry only when it is still the
     * exact state that was looked up.
     */
    private static final ConcurrentMap<Integer, ParentState> EARLY_PARENTS = new ConcurrentHashMap<>();
    /**
     * Keyed by group id; revokeEarlyGroup drops the group's reservation after destroying its
     * parents.
     */
    private static final Map<String, EarlyReservation> EARLY_RESERVATIONS = new ConcurrentHashMap<>();
    /**
     * Keys are allocation epochs; earlyPathAllocated counts a route as allocated only while its
     * allocationEpoch is present here.
     */
    private static final Map<Long, Long> EARLY_ALLOCATIONS = new ConcurrentHashMap<>();

    /**
     * A diagnostic reason tagged with the parent generation it was recorded for, so a reused
     * source id does not show an old reason.
     */
    private record EarlyStatus(long generation, String reason) {}

    /**
     * Keyed by parent source id; read by reflectionMonitorStatus when a member has no current
     * early parent.
     */
    private static final ConcurrentMap<Integer, EarlyStatus> EARLY_STATUS = new ConcurrentHashMap<>();
    /**
     * Limits queued maintenance to one task: set by compareAndSet, cleared when the task ends,
     * when scheduling is not queued, or when the scheduled context is no longer current.
     */
    private static final AtomicBoolean EARLY_MAINTENANCE_PENDING = new AtomicBoolean();
    /**
     * All context-current checks and epoch reads in update and maintenance go through this
     * backend.
     */
    private static volatile AudioBackend audioBackend = MultipathAudioRenderer.OPEN_AL_BACKEND;
    /**
     * Together with qualityContext, the last quality applied and the epoch it was applied in; any
     * mismatch with the desired quality or epoch triggers a transition.
     */
    private static volatile QualityConfiguration.Applied qualityApplied;
    private static volatile long qualityContext;
    private static volatile long qualityScheduledContext;
    /**
     * When set, a quality transition is forced even if the lifetime and capacity comparisons all
     * match.
     */
    private static volatile boolean broadQualityReload;

    /**
     * Parent source levels passed in by update and handed to the parent mirror's confirm.
     */
    public record ParentPresentation(
        float gain,
        float referenceDistance,
        float maximumDistance,
        float rolloffFactor) {
        /**
         * True only when all four values are finite, so a single NaN or infinity makes the whole
         * presentation non-finite.
         */
        private boolean finite() {
            return Float.isFinite(this.gain)
                && Float.isFinite(this.referenceDistance)
                && Float.isFinite(this.maximumDistance)
                && Float.isFinite(this.rolloffFactor);
        }
    }

    /**
     * With a stable owner id, forms the key of a parent's routes map; early paths use
     * EARLY_REFLECTION with the path string as id.
     */
    private enum RendererOwnershipKind {
        EARLY_REFLECTION,
        PHYSICAL_OPENING_LINEAGE,
        EXACT_ROUTE
    }

    /**
     * earlyPathAllocated treats RETIRING_CAPACITY as no longer allocated, while ACTIVE and
     * RETIRING_AUTHORITY still count.
     */
    private enum EarlyState { ACTIVE, RETIRING_AUTHORITY, RETIRING_CAPACITY }
    /**
     * retireOrdinaryReflection acts only on parents whose kind is ORDINARY_R1.
     */
    private enum EarlyPresentationKind { MANAGED_TERMINAL, ORDINARY_R1 }

    /**
     * Compared by kind and id as a record; the constructor throws on a null kind or id, so a
     * lookup with a null path fails before touching the map.
     */
    private record RendererOwnershipKey(RendererOwnershipKind kind, String stableOwnerId) {
        private RendererOwnershipKey {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(stableOwnerId, "stableOwnerId");
        }
    }

    /**
     * True when every member's early parent exists at the expected generation in this group and
     * holds a live EARLY_REFLECTION route for the path whose allocation epoch is registered; an
     * empty members map yields true.
     */
    private static boolean earlyPathAllocated(String group, Map<Integer, Long> members, String path) {
        return members.entrySet().stream().allMatch(member -> {
            ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(member.getKey());
            if (state == null || state.parentGeneration != member.getValue() || !state.groupId.equals(group)) {
                return false;
            }
            AuxiliaryState route = state.routes.get(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
            return route != null && route.earlyState != EarlyState.RETIRING_CAPACITY && route.sourceId != 0 && MultipathAudioRenderer.EARLY_ALLOCATIONS.containsKey(route.allocationEpoch);
        });
    }

    /**
     * Counts live sources already held by the group plus one slot for each member and path pair
     * still lacking a live source. Example: the group holds 2 live routes, 2 members times 3
     * paths, one pair already live, gives 2 + 5 = 7. A member whose generation mismatches counts
     * for all its paths.
     */
    private static int earlyRequiredSlots(String group, Map<Integer, Long> members, Set<String> paths) {
        int slots = 0;
        for (ParentState state : MultipathAudioRenderer.EARLY_PARENTS.values()) {
            if (state.groupId.equals(group)) {
                slots += (int)state.routes.values().stream().filter(route -> route.sourceId != 0).count();
            }
        }
        for (var member : members.entrySet()) {
            for (String path : paths) {
                ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(member.getKey());
                AuxiliaryState route = state == null || state.parentGeneration != member.getValue() ? null
                        : state.routes.get(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
                if (route == null || route.sourceId == 0) {
                    slots++;
                }
            }
        }
        return slots;
    }

    /**
     * Removes the path's route from every early parent in the group under that parent's lock and
     * destroys it; other groups are left alone.
     */
    private static void revokeEarlyPath(String group, String path, String reason) {
        for (ParentState state : MultipathAudioRenderer.EARLY_PARENTS.values()) {
            if (state.groupId.equals(group)) {
                synchronized (state) {
                    AuxiliaryState route = state.routes.remove(new RendererOwnershipKey(RendererOwnershipKind.EARLY_REFLECTION, path));
                    if (route != null) {
                        destroyAuxiliary(state, route, reason);
                    }
                }
            }
        }
    }

    private static void revokeEarlyGroup(String group, String reason) {
        for (ParentState state : MultipathAudioRenderer.EARLY_PARENTS.values()) {
            if (state.groupId.equals(group)) {
                // Passes the generation just read, so destroyEarlyParent skips a parent replaced
                // by a newer generation in between.
                MultipathAudioRenderer.destroyEarlyParent(state.parentSourceId, state.parentGeneration, reason);
            }
        }
        MultipathAudioRenderer.EARLY_RESERVATIONS.remove(group);
    }

    /**
     * expectedGeneration of zero or below skips the generation check; conditional remove ensures
     * only one caller tears down a given state and leaves a concurrently inserted replacement in
     * place.
     */
    public static void destroyEarlyParent(int parentSourceId, long expectedGeneration, String reason) {
        ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        if (state == null || expectedGeneration > 0L && state.parentGeneration != expectedGeneration) {
            return;
        }
        if (!MultipathAudioRenderer.EARLY_PARENTS.remove(parentSourceId, state)) {
            return;
        }
        synchronized (state) {
            // Native teardown only runs while the state's own context is current; a state from a
            // dead context is abandoned instead.
            if (MultipathAudioRenderer.audioBackend.contextCurrent(state.contextEpoch)) {
                destroyState(state, reason);
            } else {
                abandonState(state);
            }
        }
    }

    /**
     * Retires every route for authority loss using one shared timestamp, then refreshes once so
     * all routes see the same time.
     */
    public static synchronized void retireOrdinaryReflection(int parentSourceId, long parentGeneration, String reason) {
        ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        if (state == null || state.parentGeneration != parentGeneration
            || state.presentationKind != EarlyPresentationKind.ORDINARY_R1) {
            return;
        }
        long nowNanos = MultipathAudioRenderer.nowNanos();
        synchronized (state) {
            for (AuxiliaryState route : state.routes.values()) {
                MultipathAudioRenderer.retireEarlyForAuthorityLoss(route, nowNanos);
            }
            MultipathAudioRenderer.refresh(state, nowNanos, reason);
        }
    }

    /**
     * Lazily concatenates both registries; a source id present in both maps appears twice.
     */
    private static Stream<ParentState> allParents() {
        return Stream.concat(MultipathAudioRenderer.PARENTS.values().stream(),
            MultipathAudioRenderer.EARLY_PARENTS.values().stream());
    }

    /**
     * Applies any pending quality transition before mutating, since the transition may replace or
     * remove the state; the fallback refresh at the end runs even when no current state remains.
     */
    private static void refreshEarlyHook(int parentSourceId, long parentGeneration, Consumer<ParentState> mutation) {
        ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        if (current(state, parentGeneration)) {
            QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
            if (MultipathAudioRenderer.qualityApplied == null
                || MultipathAudioRenderer.qualityContext != MultipathAudioRenderer.audioBackend.contextEpoch()
                || !MultipathAudioRenderer.qualityApplied.sameEarlyLifetime(desired)
                || !MultipathAudioRenderer.qualityApplied.samePortalLifetime(desired)
                || capacityChanged(MultipathAudioRenderer.qualityApplied, desired)
                || broadQualityReload) {
                applyQualityTransition();
            }
            // Re-read because the quality transition may have removed or replaced this parent.
            state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        }
        if (current(state, parentGeneration)) {
            synchronized (state) {
                mutation.accept(state);
                refresh(state, nowNanos(), "reflection_parent_hook");
            }
        }
        SoundPhysics.refreshEarlyFallback(parentSourceId, parentGeneration);
    }

    /**
     * Same quality comparison as maintainEarly but against OpenAlContextLifecycle's epoch, and
     * only schedules the transition instead of applying it here.
     */
    public static void scheduleEarlyMaintenance() {
        QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
        if (MultipathAudioRenderer.qualityApplied == null
            || MultipathAudioRenderer.qualityContext != OpenAlContextLifecycle.epoch()
            || !MultipathAudioRenderer.qualityApplied.sameEarlyLifetime(desired)
            || !MultipathAudioRenderer.qualityApplied.samePortalLifetime(desired)
            || capacityChanged(MultipathAudioRenderer.qualityApplied, desired)
            || broadQualityReload) {
            scheduleQualityTransition();
        }
        if (SoundPhysics.qualityMaintenanceNeeded()) {
            SoundPhysics.qualityChanged();
        }
        // A flag set for a task queued on a context that is no longer current would block all
        // later scheduling, so it is cleared.
        if (MultipathAudioRenderer.qualityScheduledContext != 0L
            && !OpenAlContextLifecycle.isCurrent(MultipathAudioRenderer.qualityScheduledContext)) {
            MultipathAudioRenderer.EARLY_MAINTENANCE_PENDING.set(false);
        }
        // Nothing to maintain: no early parents, allocations, fallbacks, monitor, cleanup debt in
        // the current context, quality work, retiring parents or pending direct restorations.
        if (MultipathAudioRenderer.EARLY_PARENTS.isEmpty()
            && MultipathAudioRenderer.EARLY_ALLOCATIONS.isEmpty()
            && !SoundPhysics.hasEarlyFallbacks()
            && DiagnosticRuntimeOverrides.reflectionMonitor() == null
            && MultipathAudioRenderer.cleanupSnapshot().currentContextDebt() == 0
            && !SoundPhysics.qualityMaintenanceNeeded()
            && !hasQualityRetiringParents()
            && !hasPendingOrdinaryDirectRestorations()) {
            return;
        }
        // Only the caller that flips the flag from false to true queues a task.
        if (!MultipathAudioRenderer.EARLY_MAINTENANCE_PENDING.compareAndSet(false, true)) {
            return;
        }
        OpenAlContextLifecycle.ScheduleResult result = OpenAlContextLifecycle.schedule(
            OpenAlContextLifecycle.epoch(), "reflection.maintenance", () -> {
                // The finally clears the flag even if maintenance throws, so the next call can
                // schedule again.
                try {
                    MultipathAudioRenderer.maintainEarly();
                } finally {
                    MultipathAudioRenderer.EARLY_MAINTENANCE_PENDING.set(false);
                }
            });
        // Any result other than QUEUED means the task will not run to clear the flag, so it is
        // cleared here.
        if (result != OpenAlContextLifecycle.ScheduleResult.QUEUED) {
            MultipathAudioRenderer.EARLY_MAINTENANCE_PENDING.set(false);
        }
    }

    /** Maintenance tick for quality transitions, pending cleanup, early parents and the reflection monitor. */
    static void maintainEarly() {
        // Restorations are retried first, then quality is brought up to date before cleanup and
        // refreshes run against it.
        retryOrdinaryDirectRestorations();
        QualityConfiguration.Applied desired = QualityConfiguration.currentApplied();
        if (MultipathAudioRenderer.qualityApplied == null
            || MultipathAudioRenderer.qualityContext != MultipathAudioRenderer.audioBackend.contextEpoch()
            || !MultipathAudioRenderer.qualityApplied.sameEarlyLifetime(desired)
            || !MultipathAudioRenderer.qualityApplied.samePortalLifetime(desired)
            || capacityChanged(MultipathAudioRenderer.qualityApplied, desired)
            || broadQualityReload) {
            applyQualityTransition();
        }
        if (SoundPhysics.qualityMaintenanceNeeded()) {
            SoundPhysics.maintainQuality();
        }
        // Drains pending cleanup for the backend's current epoch, with the same limit argument
        // update uses.
        drainPendingCleanup(4, MultipathAudioRenderer.audioBackend.contextEpoch());
        // The retention ceiling is enforced both before and after the refresh pass, so state left
        // by the refreshes is checked too.
        enforceOrdinaryRetentionCeiling(nowNanos());
        // Iterates a snapshot, so entries added or removed during the pass do not disturb the
        // loop.
        for (ParentState state : List.copyOf(MultipathAudioRenderer.EARLY_PARENTS.values())) {
            synchronized (state) {
                refresh(state, nowNanos(), "reflection_audio_tick");
            }
        }
        enforceOrdinaryRetentionCeiling(nowNanos());
        // Only quality-retiring route parents are visited, each restored under its own lock.
        for (ParentState state : List.copyOf(MultipathAudioRenderer.PARENTS.values())) {
            if (state.qualityRetiring) {
                synchronized (state) {
                    restoreQualityParent(state);
                }
            }
        }
        SoundPhysics.maintainEarlyFallbacks();
        // The monitor transition finishes only when fallback outputs are confirmed and every live
        // auxiliary of a monitored parent has a confirmed environment and an output scalar of
        // exactly 1.0.
        DiagnosticRuntimeOverrides.ReflectionMonitor monitor = DiagnosticRuntimeOverrides.reflectionMonitor();
        if (monitor != null) {
            boolean parentsConfirmed = SoundPhysics.refreshReflectionMonitorOutputs(monitor.members());
            for (ParentState state : MultipathAudioRenderer.PARENTS.values()) {
                if (monitor.members().containsKey(state.parentSourceId)) {
                    synchronized (state) {
                        refresh(state, nowNanos(), "reflection_monitor");
                    }
                }
            }
            // Membership here is matched by source id only, not by generation.
            boolean auxiliariesConfirmed = allParents()
                .filter(state -> monitor.members().containsKey(state.parentSourceId))
                .allMatch(parent -> {
                    synchronized (parent) {
                        return parent.routes.values().stream()
                            .allMatch(route -> route.sourceId == 0
                                || route.environmentConfirmed && route.outputMonitorScalar == 1.0F);
                    }
                });
            if (parentsConfirmed && auxiliariesConfirmed) {
                DiagnosticRuntimeOverrides.finishReflectionMonitorTransition(nowNanos());
            }
        }
    }

    /**
     * Drops only routes whose early target exists and is not receiving; routes without a target or
     * early target are kept. Removal goes through the iterator, so the map is changed safely
     * during iteration.
     */
    public static void revokeSourceReflection(int parentSourceId, long parentGeneration, String reason) {
        ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(parentSourceId);
        if (state == null || state.parentGeneration != parentGeneration) {
            return;
        }
        synchronized (state) {
            Iterator<AuxiliaryState> iterator = state.routes.values().iterator();
            while (iterator.hasNext()) {
                AuxiliaryState route = iterator.next();
                if (route.target == null || route.target.early == null || route.target.early.receiving()) {
                    continue;
                }
                destroyAuxiliary(state, route, reason);
                iterator.remove();
            }
        }
    }

    /**
     * Refreshes parents whose id and generation both match a member; a missing id gives null,
     * which never equals a generation. Returns true only if fallbacks and every live auxiliary are
     * confirmed.
     */
    public static boolean refreshReflectionMonitorSources(Map<Integer, Long> members) {
        boolean fallbacksConfirmed = SoundPhysics.refreshReflectionMonitorOutputs(members);
        for (ParentState state : allParents()
            .filter(parent -> Objects.equals(members.get(parent.parentSourceId), parent.parentGeneration)).toList()) {
            synchronized (state) {
                refresh(state, nowNanos(), "reflection_monitor_selection_changed");
                fallbacksConfirmed &= state.routes.values().stream()
                    .allMatch(route -> route.sourceId == 0
                        || route.environmentConfirmed && route.outputMonitorScalar == 1.0F);
            }
        }
        return fallbacksConfirmed;
    }

    /**
     * Builds one line per member, for example "Reflection monitor <command> group=g
     * components={12=3}; 12@3=paused".
     */
    public static String reflectionMonitorStatus() {
        DiagnosticRuntimeOverrides.ReflectionMonitor monitor = DiagnosticRuntimeOverrides.reflectionMonitor();
        if (monitor == null) {
            return "Reflection monitor normal (no selected group)";
        }
        StringBuilder result = new StringBuilder("Reflection monitor ")
            .append(monitor.mode().command)
            .append(" group=")
            .append(monitor.group())
            .append(" components=")
            .append(monitor.members());
        for (var member : monitor.members().entrySet()) {
            ParentState state = MultipathAudioRenderer.EARLY_PARENTS.get(member.getKey());
            result.append("; ").append(member.getKey()).append('@').append(member.getValue()).append('=');
            // With no current early parent, the stored reason is shown only if it was recorded for
            // this member's generation.
            if (!current(state, member.getValue())) {
                EarlyStatus diagnostic = MultipathAudioRenderer.EARLY_STATUS.get(member.getKey());
                result.append("no validated native output; ")
                    .append(diagnostic == null || diagnostic.generation != member.getValue()
                    ? "no current path/capability report" : diagnostic.reason);
                continue;
            }
            synchronized (state) {
                // Checked in order: zero parent gain, then paused playback, then whether the
                // parent currently owns validated early output.
                result.append(state.parentMirror.gain() <= 0.0F ? "parent level zero (master/category/envelope)"
                    : state.parentMirror.playbackState == AL10.AL_PAUSED ? "paused"
                    : !earlyOwnership(member.getKey(), member.getValue()).isEmpty()
                    ? "validated native return (before monitor)"
                    : "waiting/bundle/capacity/fallback");
            }
        }
        return result.toString();
    }

    /**
     * Defaults spectral ceiling to 1.0 and passes no parent presentation, timing plan or group
     * presentation.
     */
    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float[] sendGains, float[] sendCutoffs, @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        update(parentSourceId, expectedGeneration, groupId, plan, physicalSourcePosition, listenerPosition,
            airAbsorption, 1.0F, sendGains, sendCutoffs, null, category, sound);
    }

    /**
     * Adds an explicit spectral ceiling; the presentations and timing plan stay null.
     */
    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float spectralCeiling, float[] sendGains, float[] sendCutoffs, @Nullable SoundSource category,
        @Nullable ResourceLocation sound) {
        update(parentSourceId, expectedGeneration, groupId, plan, physicalSourcePosition, listenerPosition,
            airAbsorption, spectralCeiling, sendGains, sendCutoffs, null, category, sound);
    }

    /**
     * Adds the parent presentation; timing plan and group presentation stay null.
     */
    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float spectralCeiling, float[] sendGains, float[] sendCutoffs, @Nullable ParentPresentation parentPresentation,
        @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        update(parentSourceId, expectedGeneration, groupId, plan, physicalSourcePosition, listenerPosition,
            airAbsorption, spectralCeiling, sendGains, sendCutoffs, parentPresentation, null, category, sound);
    }

    /**
     * Adds the timing plan; group presentation stays null.
     */
    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float spectralCeiling, float[] sendGains, float[] sendCutoffs, @Nullable ParentPresentation parentPresentation,
        @Nullable MultipathRouteTimingPlan timingPlan, @Nullable SoundSource category,
        @Nullable ResourceLocation sound) {
        update(parentSourceId, expectedGeneration, groupId, plan, physicalSourcePosition, listenerPosition,
            airAbsorption, spectralCeiling, sendGains, sendCutoffs, parentPresentation, timingPlan,
            null, category, sound);
    }

    /**
     * Reads the current effective quality policy and passes it to the synchronized update.
     */
    public static void update(int parentSourceId, long expectedGeneration, String groupId,
        MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition, Vec3 listenerPosition, float airAbsorption,
        float spectralCeiling, float[] sendGains, float[] sendCutoffs, @Nullable ParentPresentation parentPresentation,
        @Nullable MultipathRouteTimingPlan timingPlan, @Nullable GroupPresentation groupPresentation,
        @Nullable SoundSource category, @Nullable ResourceLocation sound) {
        update(EffectiveQualityPolicy.current(), parentSourceId, expectedGeneration, groupId, plan,
            physicalSourcePosition, listenerPosition, airAbsorption, spectralCeiling, sendGains, sendCutoffs,
            parentPresentation, timingPlan, groupPresentation, category, sound);
    }

    /**
     * Synchronized on the class, so route updates serialize with retireOrdinaryReflection.
     */
    public static synchronized void update(EffectiveQualityPolicy quality, int parentSourceId,
        long expectedGeneration, String groupId, MultipathEngine.RenderPlan plan, Vec3 physicalSourcePosition,
        Vec3 listenerPosition, float airAbsorption, float spectralCeiling, float[] sendGains, float[] sendCutoffs,
        @Nullable ParentPresentation parentPresentation, @Nullable MultipathRouteTimingPlan timingPlan,
        @Nullable GroupPresentation groupPresentation, @Nullable SoundSource category,
        @Nullable ResourceLocation sound) {
        // Nothing is done when the quality policy refuses admission.
        if (!qualityAdmission(quality, false)) {
            return;
        }
        long contextEpoch = MultipathAudioRenderer.audioBackend.contextEpoch();
        // Cleanup is drained before the argument checks, so it still makes progress when this
        // update is rejected.
        drainPendingCleanup(4, contextEpoch);
        // Source ids and generations must be positive, a context must exist, and group id and plan
        // must be present.
        if (parentSourceId <= 0 || expectedGeneration <= 0L || contextEpoch <= 0L || groupId == null || plan == null) {
            return;
        }
        ParentState existing = PARENTS.get(parentSourceId);
        // A quality-retiring parent must be restored before it can take updates; if restoration
        // fails the update is dropped, and the entry is re-read since it may have changed.
        if (existing != null && existing.qualityRetiring) {
            synchronized (existing) {
                if (!restoreQualityParent(existing)) return;
                existing = PARENTS.get(parentSourceId);
            }
        }
        // If the generation is stale, the context is not current or the environment is not ready,
        // the existing parent is torn down, natively if its own context is current, otherwise
        // abandoned.
        if (!AudioSourceLifecycle.isCurrentGeneration(parentSourceId, expectedGeneration)
            || !MultipathAudioRenderer.audioBackend.contextCurrent(contextEpoch)
            || !MultipathAudioRenderer.audioBackend.environmentReady()) {
            if (existing != null) {
                if (MultipathAudioRenderer.audioBackend.contextCurrent(existing.contextEpoch)) {
                    destroyParent(parentSourceId, expectedGeneration, "unsafe_audio_state");
                } else {
                    abandonParent(existing);
                }
            }
            return;
        }
        // No parent is created for a plan without routes unless it carries a direct presentation.
        if (plan.routes().isEmpty() && existing == null && (groupPresentation == null
                || groupPresentation.direct() == null)) {
            return;
        }
        // Replaces a prior state whose generation, context or group differs: destroyed with reason
        // generation_reused or group_replaced when in the same context, abandoned otherwise, then
        // a fresh state is created.
        ParentState state = PARENTS.compute(parentSourceId, (ignored, prior) -> {
            if (prior != null && (prior.parentGeneration != expectedGeneration
                || prior.contextEpoch != contextEpoch || !Objects.equals(prior.groupId, groupId))) {
                if (prior.contextEpoch == contextEpoch) {
                    destroyState(prior, prior.parentGeneration != expectedGeneration
                        ? "generation_reused" : "group_replaced");
                } else {
                    abandonState(prior);
                }
                prior = null;
            }
            return prior == null ? new ParentState(parentSourceId, expectedGeneration, contextEpoch, groupId)
                : prior;
        });
        synchronized (state) {
            // The context can change between compute and taking the lock, so it is checked again.
            if (!MultipathAudioRenderer.audioBackend.contextCurrent(state.contextEpoch)) {
                abandonParent(state);
                return;
            }
            // A native publication is looked up only when the group presentation names an owner
            // group.
            PropellerGroupControlEpoch.NativePublication nativePublication = groupPresentation != null
                && groupPresentation.ownerGroupId() != null
                ? PropellerGroupControlEpoch.currentNativePublication(
                    groupPresentation.ownerGroupId(),
                    parentSourceId,
                    expectedGeneration,
                    null)
                : null;
            // The publication must carry this very presentation object (reference comparison);
            // otherwise the update is stale, so the parent is only refreshed and the new values
            // are discarded.
            if (groupPresentation != null && groupPresentation.ownerGroupId() != null
                    && (nativePublication == null || nativePublication.control().groupPresentation()
                        != groupPresentation)) {
                refresh(state, nowNanos(), "stale_acoustic_consumption");
                return;
            }
            state.updateSequence++;
            long updateNanos = nowNanos();
            state.groupId = groupId;
            state.physicalSourcePosition = physicalSourcePosition;
            state.listenerPosition = listenerPosition;
            state.airAbsorption = airAbsorption;
            // Clamped to 0 to 1, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
            state.spectralCeiling = Mth.clamp(spectralCeiling, 0.0F, 1.0F);
            state.monitorMode = plan.monitorMode();
            state.portalMonitorScalar = plan.monitorMode().portalScalar();
            // Copied with fill value 0.0 for gains and 1.0 for cutoffs.
            state.sendGains = copy4(sendGains, 0.0F);
            state.sendCutoffs = copy4(sendCutoffs, 1.0F);
            state.category = category;
            state.sound = sound;
            // A direct presentation that disappears is recorded as withdrawn, with a reason based
            // on whether the plan still has routes.
            if (state.groupPresentation != null && state.groupPresentation.direct() != null
                    && (groupPresentation == null || groupPresentation.direct() == null)) {
                recordDirectWithdrawal(state, updateNanos, plan.routes().isEmpty()
                    ? "current_evidence_or_policy_unavailable" : "current_directional_selection");
            }
            state.groupPresentation = groupPresentation;
            state.nativePublication = nativePublication;
            state.nativeBodyPending = false;
            state.parentMirror.confirm(parentPresentation);
            if (timingPlan != null) {
                // A different voice key tears down the whole parent; returning avoids touching the
                // destroyed state.
                if (state.timingVoiceKey != null && !state.timingVoiceKey.equals(timingPlan.voiceKey())) {
                    destroyParent(parentSourceId, expectedGeneration, "route_timing_voice_replaced");
                    return;
                }
                state.timingVoiceKey = timingPlan.voiceKey();
            } else {
                state.timingVoiceKey = null;
            }
            // Targets are reconciled first, then refreshed with the same timestamp so both steps
            // agree on time.
            reconcileTargets(state, plan, listenerPosition, timingPlan, updateNanos);
            refresh(state, updateNanos, "route_update");
        }
    }
}
