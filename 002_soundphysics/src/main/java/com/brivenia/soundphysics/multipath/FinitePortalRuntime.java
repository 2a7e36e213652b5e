/*
 * Keeps cached finite portal geometry for the listener in regions keyed by acoustic domain,
 * acoustic space and a 4-block-aligned cell, and hands out lineages that identify each open mouth
 * across rebuilds. search() picks or reuses a region, starts a listener GeometryJob and per-mouth
 * collar jobs when dependencies, settings or closures change, and qualifies the current
 * publication. tick() drives advance(), which steps that work within a per-call owner budget,
 * taking turns with source observation and receiver voicing, then publishes finished results and
 * records diagnostics. Every piece of state is static and shared: REGIONS, the CLOSED lineage set,
 * counters and the active key. clear() resets it, and a running advance() notices through
 * RESET_EPOCH.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticScenes;
import com.brivenia.soundphysics.config.EffectiveQualityPolicy;
import com.brivenia.soundphysics.propeller.PropellerExteriorReceiverVoicing;
import com.brivenia.soundphysics.propeller.PropellerPortalSourceObservation;
import com.brivenia.soundphysics.world.ClonedClientLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Everything lives in static fields and the constructor is private, so every caller shares the
 * same regions, closed set, counters and turn flags.
 */
public final class FinitePortalRuntime {
    /**
     * 2,000,000 ns, which is 2 ms; the shorter WorkAccounting constructor uses it as the recorded
     * owner budget.
     */
    public static final long GLOBAL_TICK_NANOS = 2_000_000L;
    /**
     * Also caps more than regions: prune() keeps at most 16 regions, each region keeps at most 16
     * mouth records, diagnostics list at most 16 states, and CLOSED holds at most 16 * 4 = 64
     * closures.
     */
    static final int MAX_REGIONS = 16;
    /**
     * How long a region stays active after its last search request.
     */
    private static final long ACTIVE_REQUEST_NANOS = 1_000_000_000L;

    /**
     * Insertion-ordered, so closeLineage can evict the oldest closure first; iteration has to hold
     * the set's own lock, which closeLineage takes.
     */
    private static final Set<ClosedAuthority> CLOSED = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Holds more than MAX_REGIONS only between a search() that creates a region and the prune() at
     * the end of that same call.
     */
    private static final Map<RegionKey, Region> REGIONS = new ConcurrentHashMap<>();

    /**
     * Counts lineages created fresh in publish(), as opposed to reused from a matched predecessor;
     * clear() resets it.
     */
    private static final AtomicLong ACQUIRED = new AtomicLong();

    /**
     * Counts lineages whose collar successor changed structural aperture id, at most once per
     * lineage per update.
     */
    private static final AtomicLong RESIZED = new AtomicLong();

    /**
     * Counts lineages newly added to CLOSED; a repeated closure does not count again.
     */
    private static final AtomicLong CLOSED_COUNT = new AtomicLong();

    /**
     * Never reset, so each beginUpdate gives its region a generation higher than any earlier one;
     * publications carry it, and matchPredecessors prefers the lineage with the highest published
     * generation.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    /**
     * clear() increments it; advance() compares it at the end and skips writing its snapshot when
     * a clear happened in between.
     */
    private static final AtomicLong RESET_EPOCH = new AtomicLong();

    /**
     * Incremented by beginUpdate, closeLineage, the onset of a refresh failure and clear(), which
     * are the events that can make an issued ReflectionAuthority stale.
     */
    private static final AtomicLong REFLECTION_REVOCATION = new AtomicLong();

    /**
     * Written on the client thread at the start of advance() and reset by clear(); current() reads
     * it without a lock, so it is volatile.
     */
    private static volatile long reflectionOwnerTick;

    /**
     * A value that differs from one read earlier means at least one update, closure, refresh
     * failure or clear has happened since that read.
     */
    public static long reflectionRevocationEpoch() {
        return REFLECTION_REVOCATION.get();
    }

    /**
     * Game tick captured on the client thread at the start of the last advance.
     * Finite authority is valid only within three ticks of the region's last
     * owner refresh.
     */
    public static long reflectionOwnerTick() {
        return reflectionOwnerTick;
    }

    /**
     * Authority for one reflection source lineage. It stays current while the
     * lineage is not closed and a recently refreshed publication in the same
     * domain still holds an open mouth with the same geometry for it.
     */
    public record ReflectionAuthority(AcousticDomainKey domain, String lineage, Object geometry) {
        /**
         * Checks every region for an open mouth of this lineage whose geometry is unchanged. The
         * tick window accepts 0 to 3 ticks after the owner refresh: with ownerTick 100,
         * reflectionOwnerTick 100 to 103 passes, while 104 or 99 fails.
         */
        public boolean current() {
            // A closure wins over everything, even a publication that still lists the lineage.
            if (CLOSED.contains(new ClosedAuthority(domain, lineage))) return false;
            for (Region region : REGIONS.values()) {
                Publication publication = region.publication;
                // Skips regions of another domain, regions whose owner refresh failed, regions
                // with nothing published and regions whose owner tick is outside the window.
                if (!region.key.domain().equals(domain) || region.refreshFailure != null
                        || publication == null || reflectionOwnerTick < region.ownerTick
                        || reflectionOwnerTick - region.ownerTick > 3L) continue;
                for (FinitePortalStructure.Mouth mouth : publication.geometry()
                        .finiteStructure().mouths()) {
                    // Publication lineages are keyed by structural aperture id, and the
                    // assignment's canonical id is the lineage string.
                    MultipathRouteSearch.CanonicalLineageAssignment owner = publication.lineages()
                            .get(mouth.component().structuralApertureId());
                    // The stored geometry must be a ReflectionMouthGeometry equal to the mouth's
                    // current component, collar, witnesses and receiving point, so a reshaped
                    // mouth with the same lineage no longer counts as current.
                    if (owner == null || !owner.canonicalApertureId().equals(lineage)
                            || mouth.state() != FinitePortalStructure.State.CONFIRMED_OPEN_FINITE
                            || !(geometry instanceof ReflectionMouthGeometry authority)
                            || !authority.matches(mouth)) continue;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Value snapshot of the mouth fields compared by current(); record equality supplies the
     * comparisons used in matches().
     */
    private record ReflectionMouthGeometry(
            PhysicalApertureResolver.Component component,
            List<BlockPos> collar,
            List<FinitePortalStructure.CollisionWitness> witnesses,
            Vec3 receivingPoint) {
        /**
         * The receiving point alone uses Objects.equals because a mouth may have none, and two
         * null points count as equal.
         */
        boolean matches(FinitePortalStructure.Mouth mouth) {
            return component.equals(mouth.component())
                    && collar.equals(mouth.collar())
                    && witnesses.equals(mouth.collisionWitnesses())
                    && Objects.equals(receivingPoint, mouth.receivingLocalPoint());
        }
    }

    /**
     * Returned as Object so ReflectionAuthority exposes the geometry only as an opaque token that
     * current() knows how to check.
     */
    private static Object reflectionMouthGeometry(FinitePortalStructure.Mouth mouth) {
        return new ReflectionMouthGeometry(mouth.component(), mouth.collar(),
                mouth.collisionWitnesses(), mouth.receivingLocalPoint());
    }

    /**
     * Returns an authority for the first open mouth of the lineage found in a healthy publication
     * of the scene's domain, or null. Which region is found first among several follows
     * ConcurrentHashMap iteration order, which is unspecified. The tick window is not checked
     * here; current() applies it later.
     */
    static ReflectionAuthority reflectionAuthority(AcousticScene scene, String lineage) {
        for (Region region : REGIONS.values()) {
            Publication publication = region.publication;
            if (!region.key.domain().equals(scene.acousticDomainKey())
                    || region.refreshFailure != null || publication == null) {
                continue;
            }
            for (FinitePortalStructure.Mouth mouth : publication.geometry()
                    .finiteStructure().mouths()) {
                MultipathRouteSearch.CanonicalLineageAssignment owner =
                        publication.lineages().get(mouth.component().structuralApertureId());
                if (owner == null || !owner.canonicalApertureId().equals(lineage)
                        || mouth.state() != FinitePortalStructure.State.CONFIRMED_OPEN_FINITE) continue;
                return new ReflectionAuthority(scene.acousticDomainKey(), lineage, reflectionMouthGeometry(mouth));
            }
        }
        return null;
    }

    /**
     * Suffix counter for new lineages, so a fresh acquisition of the same aperture id gets a
     * different lineage string each time; clear() does not reset it, so lineages are not reused
     * after a clear either.
     */
    private static final AtomicLong LIFECYCLE = new AtomicLong();

    /**
     * Round-robin position into advance()'s active list; it is taken modulo the list size, so its
     * absolute value does not matter.
     */
    private static int cursor;

    /**
     * Whether source/receiver owner work gets the next turn before a region job.
     * Within that owner work, receiver voicing and source observation alternate.
     */
    private static boolean sourceTurn = true;
    /**
     * Starts false, so source observation is tried before receiver voicing until the first
     * successful step flips it.
     */
    private static boolean receiverVoicingTurn;

    /**
     * Drives only the loop's budget check in advance(); elapsedClock measures the reported
     * durations, so tests can control loop length and accounting separately.
     */
    private static LongSupplier budgetClock = System::nanoTime;

    /**
     * Key chosen by the latest search(); advance() works only on this region, and diagnostics and
     * the receiving-point lookup read it.
     */
    private static volatile RegionKey activeRegionKey;

    /**
     * Tick-wide accounting from the last advance(); snapshot() overlays per-region detail on it
     * when diagnostics are requested.
     */
    private static volatile WorkSnapshot latest = new WorkSnapshot(0, 0, 0, 0, "none", 0, 0, 0, 0, 0);

    private FinitePortalRuntime() {}

    /**
     * World position of the receiving point of the open mouth with this lineage
     * in the active region, or null when there is none.
     */
    static Vec3 reflectionReceivingPoint(AcousticScene scene, String lineage) {
        // Only the active region is consulted, and it must be in the scene's domain, refreshed and
        // published.
        Region region = activeRegionKey == null ? null : REGIONS.get(activeRegionKey);
        if (region == null || !region.key.domain().equals(scene.acousticDomainKey())
                || region.refreshFailure != null || region.publication == null) return null;
        // The first record with this lineage that is open and has a receiving point wins; its
        // local point is converted through the mouth's own acoustic space.
        for (MouthRecord record : region.records) {
            if (record.lineage().equals(lineage)
                    && record.state() == FinitePortalStructure.State.CONFIRMED_OPEN_FINITE
                    && record.mouth().receivingLocalPoint() != null) {
                return scene.toWorldPosition(record.mouth().component().acousticSpaceId(),
                        record.mouth().receivingLocalPoint());
            }
        }
        return null;
    }

    /**
     * Runtime-owned finite search. Selects the region for the listener, starts
     * an update when it is stale, and qualifies the current publication. In
     * non-cooperative mode pending work is run to completion first.
     */
    static MultipathRouteSearch.SearchResult search(MultipathRouteSearch.Request request,
                                                    ListenerGeometryAnchorResolver.Resolution anchor,
                                                    boolean cooperative) {
        // The same gate as advance(): multipath must be on, and quality must be enabled unless
        // root debug overrides it.
        EffectiveQualityPolicy quality = EffectiveQualityPolicy.current();
        if (((!quality.enabled() && !DiagnosticRuntimeOverrides.isRootDebug()) || !quality.multipath())) {
            return unavailable(null, request, "quality_disabled");
        }
        // "none" is the scene's sentinel for available portal geometry.
        String sceneFailure = request.scene().portalGeometryUnavailableReason();
        if (!sceneFailure.equals("none") || anchor == null || !anchor.resolved()) {
            // The previous active region is kept only when it belongs to the request's domain, so
            // the unavailable result can still report that region's progress.
            Region prior = activeRegionKey == null ? null : REGIONS.get(activeRegionKey);
            if (prior != null && !prior.key.domain().equals(request.scene().acousticDomainKey())) prior = null;
            return unavailable(prior, request, !sceneFailure.equals("none")
                    ? "finite_consumer_unavailable:" + sceneFailure : "listener_lookup_failed");
        }
        // Snaps the listener to the 4-block cell with floorDiv, so negative coordinates round
        // downward: local x 7.9 gives 7, then 1, then 4; x -1.5 gives -2, then -1, then -4.
        Vec3 local = request.scene().toLocalPosition(anchor.anchorRef(), request.listenerPosition());
        BlockPos cell = new BlockPos(Math.floorDiv((int) Math.floor(local.x), 4) * 4,
                Math.floorDiv((int) Math.floor(local.y), 4) * 4,
                Math.floorDiv((int) Math.floor(local.z), 4) * 4);
        RegionKey key = new RegionKey(request.scene().acousticDomainKey(), anchor.anchorRef().space().acousticId(), cell);
        // Search radius for the dependency identity: maxDistance 12.3 gives ceil 13 + 4 = 17
        // blocks.
        int radius = (int) Math.ceil(request.settings().maxDistance()) + 4;
        RegionKey formerKey = activeRegionKey;
        // Effectively final copy for the lambdas below, because key may be reassigned to a
        // retained region's key.
        RegionKey requestedKey = key;
        // Candidates in the same domain and space, ordered with the former active region first,
        // then the oldest generation, then the cell string so ties resolve the same way every
        // time.
        List<Region> retained = REGIONS.values().stream()
                .filter(value -> value.key.domain().equals(requestedKey.domain())
                        && value.key.space().equals(requestedKey.space()))
                .sorted(Comparator.<Region>comparingInt(value ->
                                value.key.equals(formerKey) ? 0 : 1)
                        .thenComparingLong(value -> value.generation)
                        .thenComparing(value -> value.key.cell().toShortString()))
                .toList();
        boolean retainedSelected = false;
        // Reuse a retained region of the same space when its publication is
        // healthy, built with the same settings and dependencies, and has no
        // closed owner. The first pass requires the publication to cover the
        // anchor; the second only requires it to contain the anchor.
        for (int pass = 0; pass < 2 && !retainedSelected; pass++) {
            for (Region candidate : retained) {
                // Each candidate is read under its own lock so the failure, publication, settings
                // and dependency checks see one consistent state.
                synchronized (candidate) {
                    if (candidate.refreshFailure != null || candidate.failure != null
                            || candidate.publication == null
                            || hasClosedOwner(candidate.publication, candidate.key.domain())
                            || !Objects.equals(candidate.settings, request.settings())
                            || (pass == 0
                            ? !MultipathRouteSearch.finiteGeometryCovers(
                            candidate.publication.geometry(), anchor)
                            : !MultipathRouteSearch.finiteGeometryContainsAnchor(
                            candidate.publication.geometry(), anchor))
                            || !Objects.equals(candidate.dependencies,
                            request.scene().portalRegionIdentity(
                                    candidate.key.space(), candidate.key.cell(), radius))) {
                        continue;
                    }
                    key = candidate.key;
                    retainedSelected = true;
                }
                // Reached only by a candidate that passed, since every rejected candidate
                // continues; the break stops at the first accepted one.
                break;
            }
        }
        // Recomputed for the final key, which may be a retained region's cell instead of the
        // listener's own.
        Object dependencies = request.scene().portalRegionIdentity(key.space(), key.cell(), radius);
        activeRegionKey = key;
        List<MouthRecord> departingOwners = List.of();
        // Leaving a region: lineages its publication owns (or its previous publication, while one
        // is being rebuilt) are collected for adoption, and its job, collars and pending state are
        // dropped.
        if (formerKey != null && !formerKey.equals(key)) {
            Region former = REGIONS.get(formerKey);
            if (former != null) {
                synchronized (former) {
                    Publication ownership = former.publication == null ? former.previous : former.publication;
                    departingOwners = former.records.stream()
                            .filter(record -> owns(ownership, record.lineage()))
                            .toList();
                    // Set before discardGeometry clears the job, so a region whose job was cut off
                    // restarts when it is selected again.
                    if (former.job != null) former.failure = "region_inactive";
                    discardGeometry(former);
                    former.collars.clear();
                    former.previous = null;
                    former.predecessors = Map.of();
                    // A region that never published is marked inactive so it
                    // restarts when the listener returns.
                    if (former.publication == null) former.failure = "region_inactive";
                }
            }
        }
        Region region = REGIONS.computeIfAbsent(key, Region::new);
        MultipathRouteSearch.GeometryJob job = null;
        synchronized (region) {
            boolean adoptedOwners = false;
            // Adoption only happens within the same domain; lineages are not carried across
            // domains.
            if (!departingOwners.isEmpty()
                    && formerKey.domain().equals(region.key.domain())) {
                List<MouthRecord> records = new ArrayList<>(region.records);
                for (MouthRecord incoming : departingOwners) {
                    FinitePortalStructure.Attachment attachment =
                            incoming.mouth().attachment();
                    // Distance is measured from the mouth's attachment when it has one, otherwise
                    // from the component's listener mouth anchor.
                    Vec3 point = attachment == null ? request.scene().toWorldPosition(
                            incoming.mouth().component().acousticSpaceId(),
                            incoming.mouth().component().listenerMouthAnchor())
                            : request.scene().toWorldPosition(attachment.acousticSpaceId(),
                            attachment.localPosition());
                    // An incoming owner is skipped when its point is unknown, it is farther than
                    // maxDistance, its lineage is closed or the region already holds that lineage.
                    if (point == null || point.distanceTo(request.listenerPosition())
                            > request.settings().maxDistance()
                            || CLOSED.contains(new ClosedAuthority(region.key.domain(),
                            incoming.lineage()))
                            || records.stream().anyMatch(record -> record.lineage()
                            .equals(incoming.lineage()))) {
                        continue;
                    }
                    // With 16 records, the first record the current publication does not own is
                    // evicted; for example, if index 3 is the first unowned one, it goes and the
                    // incoming record takes the sixteenth slot. When all 16 are owned, adoption
                    // stops for every remaining owner.
                    if (records.size() >= MAX_REGIONS) {
                        int history = -1;
                        for (int index = 0; index < records.size(); index++) {
                            if (!owns(region.publication, records.get(index).lineage())) {
                                history = index;
                                break;
                            }
                        }
                        if (history < 0) break;
                        records.remove(history);
                    }
                    records.add(incoming);
                    adoptedOwners = true;
                }
                // Records are swapped for an immutable copy because other methods read the
                // volatile list without locking the region.
                if (adoptedOwners) region.records = List.copyOf(records);
            }
            // Freshness stamp: advance() and refreshActiveRegions ignore regions older than one
            // second, and prune() evicts the least recently touched first.
            region.touched = System.nanoTime();
            // refreshActiveRegions rebuilds its request from this point when it restarts the
            // region.
            region.listenerLocal = request.scene().toLocalPosition(
                    region.key.space(), request.listenerPosition());
            // True when a retained region of another cell serves the request instead of the
            // listener's own cell.
            region.retainedPublicationSelected = !key.equals(requestedKey);
            // A failed owner refresh blocks the region until a later refresh succeeds; no update
            // is started.
            if (region.refreshFailure != null) {
                return unavailable(region, request, region.refreshFailure);
            }
            // The reason has a priority order: a closed owner first, then the first dependency
            // difference, then settings, otherwise "none".
            String difference = hasClosedOwner(region.publication, region.key.domain())
                    ? "closed_physical_owner"
                    : !Objects.equals(region.dependencies, dependencies)
                    ? firstDifference(region.dependencies, dependencies,
                            "local_geometry_or_coverage")
                    : !Objects.equals(region.settings, request.settings())
                    ? "settings" : "none";
            if (adoptedOwners && difference.equals("none") && region.publication != null
                    && region.job == null) {
                // Owners adopted from the former region are revalidated from the
                // current listener point instead of being admitted as they are.
                beginUpdate(region, request, anchor, dependencies,
                        "retained_current_owner_revalidation", false);
            } else if (region.job == null && ((region.publication == null
                    && region.failure == null) || "region_inactive".equals(region.failure))
                    || !difference.equals("none")) {
                beginUpdate(region, request, anchor, dependencies, difference);
            }
            // A publication that does not contain the current listener belongs to
            // another pocket; rebuild the current component.
            if (region.job == null && region.publication != null
                    && !MultipathRouteSearch.finiteGeometryContainsAnchor(
                    region.publication.geometry(), anchor)) {
                beginUpdate(region, request, anchor, dependencies,
                        "current_listener_component_missing");
            }
            // Captured under the lock because advance() may publish and clear region.job
            // concurrently.
            job = region.job;
        }
        // The non-cooperative path finishes all collar jobs first and then the listener job, on
        // the caller's thread, publishing each before qualifying.
        if (!cooperative && (job != null || !region.collars.isEmpty())) {
            for (CollarTask task : List.copyOf(region.collars)) {
                while (!task.job().done) task.job().step();
                publishCollar(region, task);
            }
            if (job != null) {
                while (!job.done) job.step();
                publish(region, job);
            }
        }
        // Runs after any region creation so the newly created region is counted before trimming.
        prune();
        Publication publication = region.publication;
        if (publication == null) {
            // While nothing is published and nothing failed, the reason reports the job's node
            // count, for example "finite_structure_pending:42".
            return unavailable(region, request, region.failure == null
                    ? "finite_structure_pending:" + (job == null ? 0 : job.nodes.size())
                    : region.failure);
        }
        MultipathRouteSearch.SearchResult result = MultipathRouteSearch.qualifyFiniteGeometry(
                publication.geometry(), request, cooperative || job == null, publication.lineages());
        // Lineage assignments are attached so callers can map aperture ids back to lineages.
        return result.withCanonicalApertureLineages(publication.lineages());
    }

    private static MultipathRouteSearch.SearchResult unavailable(Region region,
                                                                 MultipathRouteSearch.Request request,
                                                                 String reason) {
        // Region may be null, in which case snapshot() returns the last tick-wide snapshot without
        // region detail.
        WorkSnapshot work = snapshot(region);
        // Carries no mouths or lineages and only the progress count and the reason, plus a label
        // saying whether the exterior source was authorized.
        MultipathPortalDiagnostics.FiniteAuthority authority =
                new MultipathPortalDiagnostics.FiniteAuthority(
                        List.of(), Map.of(), 0,
                        work.progressNodes(), false, reason,
                        request.exteriorContext().sourceAuthorized()
                                ? "authorized_exterior" : "not_authorized",
                        0, 0, work);
        return MultipathRouteSearch.SearchResult.empty(0L, reason).withFiniteAuthority(authority);
    }

    public static void tick() {
        // Production entry point: the client supplies game time, scene refresh and source or
        // receiver owner work.
        advance(Minecraft.getInstance());
    }

    /** Advances without a client for tests; production advances from tick(). */
    public static void tickGeometryForTests() {
        advance(null);
    }

    public static void setBudgetClockForTests(LongSupplier clock) {
        budgetClock = clock;
    }

    public static void resetBudgetClockForTests() {
        budgetClock = System::nanoTime;
    }

    /**
     * Measures every duration reported in WorkAccounting and the overshoot, separately from the
     * budget check.
     */
    private static LongSupplier elapsedClock = System::nanoTime;

    public static void setElapsedClockForTests(LongSupplier clock) {
        elapsedClock = clock;
    }

    public static void resetElapsedClockForTests() {
        elapsedClock = System::nanoTime;
    }

    private static void advance(Minecraft client) {
        EffectiveQualityPolicy quality = EffectiveQualityPolicy.current();
        // When the gate fails, advance() returns at once, so neither the owner tick nor latest is
        // updated.
        if (((!quality.enabled() && !DiagnosticRuntimeOverrides.isRootDebug()) || !quality.multipath())) {
            return;
        }
        // The owner budget is read once per call.
        long ownerBudgetNanos = quality.opening().ownerBudgetNanos();
        long start = elapsedClock.getAsLong();
        long budgetStart = budgetClock.getAsLong();
        // Remembered so a clear() that runs during this call suppresses the snapshot written at
        // the end.
        long invocationEpoch = RESET_EPOCH.get();
        // Game time is recorded only on the client thread with a level; current() compares it with
        // each region's owner refresh tick.
        if (client != null && client.level != null && client.isSameThread()) {
            reflectionOwnerTick = client.level.getGameTime();
        }
        long now = System.nanoTime();
        // Owner refresh runs before active regions are chosen, so an update it starts can be
        // stepped in this same call.
        if (client != null) refreshActiveRegions(client, now);
        // Time the refresh has already spent past the budget counts as overshoot.
        long overshoot = Math.max(0L,
                elapsedClock.getAsLong() - start - ownerBudgetNanos);
        int operations = 0;
        // At most one region passes, because only the active key matches; it must have a job or
        // collars and have been touched within the last second.
        List<Region> active = REGIONS.values().stream()
                .filter(region -> region.key.equals(activeRegionKey)
                        && region.refreshFailure == null
                        && (region.job != null || !region.collars.isEmpty())
                        && now - region.touched <= ACTIVE_REQUEST_NANOS)
                .sorted(Comparator.comparingLong(region -> region.started))
                .toList();
        long maintenanceNanos = elapsedClock.getAsLong() - start;
        long dispatchNanos = 0L;
        long publicationNanos = 0L;
        long maximumOperationNanos = 0L;
        String maximumOperationKind = "none";
        int sourceOperations = 0;
        int receiverOperations = 0;
        int structuralCompletions = 0;
        int materializationItems = 0;
        int maximumMaterializationItems = 0;
        int finished = 0;
        // Receiver voicing work of this call shares the owner budget and is
        // closed when the call ends.
        PropellerExteriorReceiverVoicing.WorkBatch receiverBatch =
                new PropellerExteriorReceiverVoicing.WorkBatch();
        try {
            // The budget is checked before each operation, so the last operation can run past it;
            // overshoot records by how much.
            while (budgetClock.getAsLong() - budgetStart < ownerBudgetNanos) {
                // Owner work is tried on its turn, and also every time once all active regions are
                // idle; with no active region, 0 >= 0 holds, so every iteration tries owner work.
                if (sourceTurn || finished >= active.size()) {
                    // Empty source/receiver attempts do not consume the turn;
                    // real work yields the next turn to a region job.
                    long operationStart = elapsedClock.getAsLong();
                    String sourceWork = client == null ? null
                            : stepSourceOwnerWork(client, receiverBatch);
                    long duration = elapsedClock.getAsLong() - operationStart;
                    if (sourceWork != null) {
                        if (sourceWork.equals("receiver")) receiverOperations++;
                        else sourceOperations++;
                        if (duration > maximumOperationNanos) {
                            maximumOperationNanos = duration;
                            maximumOperationKind = sourceWork;
                        }
                        // Only successful owner work hands the next turn to region work; an empty
                        // attempt falls through to a region in the same iteration.
                        sourceTurn = false;
                        operations++;
                        overshoot = Math.max(overshoot,
                                elapsedClock.getAsLong() - start - ownerBudgetNanos);
                        continue;
                    }
                    // Time spent on attempts that found no owner work is accounted as unsuccessful
                    // dispatch.
                    dispatchNanos += duration;
                }
                // Ends the call early when neither owner nor region work remains, even with budget
                // left.
                if (active.isEmpty() || finished >= active.size()) break;
                Region region = active.get(Math.floorMod(cursor++, active.size()));
                MultipathRouteSearch.GeometryJob job;
                CollarTask task;
                synchronized (region) {
                    job = region.job;
                    // With both a job and collars, the steps counter alternates them (even gives a
                    // collar, odd gives the job); steps advances only while a job exists, so
                    // without a job the first collar always runs.
                    task = !region.collars.isEmpty()
                            && (job == null || (region.steps++ & 1) == 0)
                            ? region.collars.getFirst() : null;
                }
                // An idle region counts as finished, and once all are finished the loop can end.
                if (job == null && task == null) {
                    finished++;
                    continue;
                }
                long operationStart = elapsedClock.getAsLong();
                // Taken before stepping so the operation still has a label if the step fails.
                String kind = task != null ? task.job().operationKind() : job.operationKind();
                try {
                    if (task != null) {
                        task.job().step();
                        if (task.job().done) {
                            long publicationStart = elapsedClock.getAsLong();
                            if (publishCollar(region, task)) structuralCompletions++;
                            publicationNanos += elapsedClock.getAsLong() - publicationStart;
                        }
                    } else job.step();
                } catch (RuntimeException failure) {
                    // A failing collar is finished as INCOMPLETE with the exception class in its
                    // reason and published, so its record changes state and the task leaves the
                    // queue.
                    if (task != null) {
                        task.job().state = FinitePortalStructure.State.INCOMPLETE;
                        task.job().reason = "local_provider_unavailable:" + failure.getClass().getSimpleName();
                        task.job().done = true;
                        long failedPublicationStart = elapsedClock.getAsLong();
                        if (publishCollar(region, task)) structuralCompletions++;
                        publicationNanos += elapsedClock.getAsLong() - failedPublicationStart;
                    } else synchronized (region) {
                        // A failing listener job fails the region only if it is still the current
                        // job; a job superseded meanwhile leaves the region untouched.
                        if (region.job == job) {
                            region.failure = "finite_provider_unavailable:" + failure.getClass().getSimpleName();
                            discardGeometry(region);
                        }
                    }
                }
                operations++;
                // Hand the next turn back to source/receiver owner work.
                sourceTurn = true;
                // Materialization counts come from listener job steps only.
                if (task == null && job != null) {
                    materializationItems += job.lastPublicationItems;
                    maximumMaterializationItems = Math.max(
                            maximumMaterializationItems, job.lastPublicationItems);
                }
                long publicationStart = elapsedClock.getAsLong();
                // A finished job publishes fully; otherwise a pending partial snapshot is
                // published only while no previous publication is being revalidated and no broad
                // publication exists yet, and is cleared either way.
                if (job != null && job.done) {
                    if (publish(region, job)) structuralCompletions++;
                } else if (job != null && job.pendingPublication != null) {
                    if (region.previous == null && !region.broadPublished
                            && publish(region, job, job.pendingPublication, false)) {
                        structuralCompletions++;
                    }
                    synchronized (region) {
                        // A job replaced while it ran has its unpublished snapshot work counted as
                        // discarded, but only if the region itself is still registered.
                        if (region.job != job && REGIONS.get(region.key) == region) {
                            accountDiscardedSnapshot(region, job);
                        }
                    }
                    job.pendingPublication = null;
                }
                publicationNanos += elapsedClock.getAsLong() - publicationStart;
                if (job != null) {
                    synchronized (region) {
                        if (region.job != job && REGIONS.get(region.key) == region) {
                            accountDiscardedSnapshot(region, job);
                        }
                        // Progress is copied from a job that is still current, or from one whose
                        // generation has already been published, so a stale job does not overwrite
                        // newer figures.
                        if (region.job == job
                                || region.publication != null
                                && region.publication.generation() == region.generation) {
                            region.progressNodes = job.nodes.size();
                            region.progressTiles = job.completedProbes.stream()
                                    .mapToInt(probe -> probe.tiles).sum()
                                    + (job.acquisition == null ? 0 : job.acquisition.tiles);
                            // The phase is "collar" while the job is acquiring, "listener_flood"
                            // in phase 0, and "listener_publication" after that.
                            region.phase = job.acquisition != null ? "collar"
                                    : job.phase == 0 ? "listener_flood" : "listener_publication";
                        }
                    }
                }
                long duration = elapsedClock.getAsLong() - operationStart;
                if (duration > maximumOperationNanos) {
                    maximumOperationNanos = duration;
                    maximumOperationKind = kind;
                }
                overshoot = Math.max(overshoot,
                        elapsedClock.getAsLong() - start - ownerBudgetNanos);
            }
        } finally {
            // The receiver batch lives only for this call and is closed even when a step throws.
            receiverBatch.close();
        }
        // A clear() during the call makes these figures meaningless, so latest keeps the reset
        // value.
        if (invocationEpoch != RESET_EPOCH.get()) return;
        long diagnosticsStart = elapsedClock.getAsLong();
        PropellerExteriorReceiverVoicing.BatchStats receiverWork =
                receiverBatch.stats();
        String invalidation = active.isEmpty() ? "idle" : active.getFirst().invalidation;
        int nodes = active.stream().mapToInt(region -> region.job == null ? 0 : region.job.nodes.size()).sum();
        // Age in nanoseconds of the longest-running update among the active regions, or 0 when
        // there is none.
        long oldest = active.stream().mapToLong(region -> now - region.started).max().orElse(0L);
        long acquired = ACQUIRED.get(), resized = RESIZED.get(), closed = CLOSED_COUNT.get();
        // -1 marks a call without a client level, as in tests.
        long tick = client != null && client.level != null ? client.level.getGameTime() : -1L;
        long measured = System.nanoTime();
        long end = elapsedClock.getAsLong();
        // Region detail is left null here; snapshot() adds it for the active region on demand.
        latest = new WorkSnapshot(end - start,
                overshoot, operations, active.size(), invalidation, nodes, oldest,
                acquired, resized, closed, tick, measured, null,
                new WorkAccounting(maintenanceNanos, dispatchNanos, publicationNanos,
                        end - diagnosticsStart, maximumOperationNanos, maximumOperationKind,
                        Math.max(0L, end - start - ownerBudgetNanos),
                        sourceOperations, receiverOperations, structuralCompletions,
                        receiverWork, materializationItems, maximumMaterializationItems,
                        ownerBudgetNanos));
    }

    private static String stepSourceOwnerWork(Minecraft client,
                                              PropellerExteriorReceiverVoicing.WorkBatch receiverBatch) {
        // Alternate which queue is tried first after each successful step so
        // neither the receiver batch nor source observation starves the other.
        String worked = null;
        // Returns "receiver", "source" or null; null means both queues were empty and the turn is
        // not flipped.
        if (receiverVoicingTurn) {
            if (receiverBatch.step(client)) worked = "receiver";
            else if (PropellerPortalSourceObservation.step(client)) worked = "source";
        } else {
            if (PropellerPortalSourceObservation.step(client)) worked = "source";
            else if (receiverBatch.step(client)) worked = "receiver";
        }
        if (worked != null) receiverVoicingTurn = !receiverVoicingTurn;
        return worked;
    }

    private static boolean publish(Region region, MultipathRouteSearch.GeometryJob job) {
        // Full publication of the job's final geometry; it succeeds only once the job reports
        // done.
        return publish(region, job, job.geometry, true);
    }

    private static boolean publish(Region region, MultipathRouteSearch.GeometryJob job,
                                   MultipathRouteSearch.GeometrySnapshot geometry, boolean complete) {
        synchronized (region) {
            // Refuses work from a region that was pruned or replaced in REGIONS, from a superseded
            // job, or a complete publication of an unfinished job.
            if (REGIONS.get(region.key) != region || region.job != job || (complete && !job.done)) return false;
            // Assign a lineage to each published mouth, reusing a matched
            // predecessor's lineage or acquiring a new one.
            if (geometry != null) {
                Map<String, MultipathRouteSearch.CanonicalLineageAssignment> assignments = new LinkedHashMap<>();
                List<MouthRecord> current = new ArrayList<>();
                Set<String> spent = new HashSet<>();
                List<FinitePortalStructure.Mouth> mouths = geometry.finiteStructure().mouths();
                Map<String, MouthRecord> matches = matchPredecessors(region, mouths);
                for (FinitePortalStructure.Mouth mouth : mouths) {
                    MouthRecord predecessor = matches.get(mouth.component()
                            .structuralApertureId());
                    // A mouth with no predecessor gets a fresh lineage made of its aperture id and
                    // the next lifecycle number.
                    String lineage = predecessor == null
                            ? mouth.component().structuralApertureId() + ":lifecycle:"
                            + LIFECYCLE.incrementAndGet() : predecessor.lineage();
                    spent.add(lineage);
                    if (predecessor == null) ACQUIRED.incrementAndGet();
                    // Every mouth in the new geometry is recorded as open, with its anchor
                    // projected onto the new faces from the predecessor's anchor when there is
                    // one.
                    current.add(new MouthRecord(lineage, mouth,
                            FinitePortalStructure.State.CONFIRMED_OPEN_FINITE,
                            projectAnchor(mouth, predecessor == null ? null : predecessor.anchor())));
                    // The fourth argument is true when a collar resized the lineage during this
                    // update, or when the matched predecessor had a different structural aperture
                    // id.
                    assignments.put(mouth.component().structuralApertureId(),
                            new MultipathRouteSearch.CanonicalLineageAssignment(lineage, null,
                                    predecessor == null ? "physical_acquisition" : "connected_local_successor",
                                    region.resized.contains(lineage) || predecessor != null
                                            && !predecessor.mouth().component().structuralApertureId()
                                            .equals(mouth.component().structuralApertureId()),
                                    predecessor == null ? null : predecessor.anchor(),
                                    "source_neutral_local_collar", 0.0, 0.0, null));
                }
                // Prior records not reused are kept, demoted from open to INCOMPLETE, until 16
                // records exist, unless an open current mouth is a serial alias of them.
                for (MouthRecord prior : region.records) {
                    if (!spent.contains(prior.lineage()) && current.size() < MAX_REGIONS
                            && !current.stream().anyMatch(owner -> owner.state()
                            == FinitePortalStructure.State.CONFIRMED_OPEN_FINITE
                            && FinitePortalStructure.serialAlias(owner.mouth(), prior.mouth()))) {
                        current.add(new MouthRecord(prior.lineage(), prior.mouth(),
                                prior.state() == FinitePortalStructure.State.CONFIRMED_OPEN_FINITE
                                        ? FinitePortalStructure.State.INCOMPLETE : prior.state(),
                                prior.anchor()));
                    }
                }
                region.records = List.copyOf(current);
                // Stamped with the region's current generation and the update's seed position,
                // which ownership priority and diagnostics read later.
                region.publication = new Publication(geometry.withFiniteStructure(
                        geometry.finiteStructure()), Map.copyOf(assignments),
                        region.generation, System.nanoTime(), region.seedLocal);
            }
            // After a complete publication the update is over: the job and previous publication
            // are dropped, and predecessors are kept only while collars still need them.
            if (complete) {
                region.job = null;
                region.previous = null;
                region.broadPublished = true;
                if (region.collars.isEmpty()) region.predecessors = Map.of();
            }
            job.acknowledgePublication();
            return true;
        }
    }

    private static Map<String, MouthRecord> matchPredecessors(
            Region region, List<FinitePortalStructure.Mouth> mouths) {
        // Candidates are open or incomplete records in any region of the same domain whose lineage
        // is not closed.
        Map<String, MouthRecord> predecessors = REGIONS.values().stream()
                .filter(other -> other.key.domain().equals(region.key.domain()))
                .flatMap(other -> other.records.stream())
                .filter(prior -> (prior.state()
                        == FinitePortalStructure.State.CONFIRMED_OPEN_FINITE
                        || prior.state() == FinitePortalStructure.State.INCOMPLETE)
                        && !CLOSED.contains(new ClosedAuthority(region.key.domain(),
                        prior.lineage())))
                // Several regions may hold a record of the same lineage; keep the
                // first one here and prefer this region's own record below.
                .collect(Collectors.toMap(MouthRecord::lineage,
                        record -> record, (first, second) -> first));
        for (MouthRecord prior : region.records) {
            // The region's own record replaces a duplicate only when its lineage survived the
            // filter above.
            if (predecessors.containsKey(prior.lineage())) predecessors.put(prior.lineage(), prior);
        }
        List<LineagePair> pairs = new ArrayList<>();
        Map<String, Long> owners = publishedOwners(region);
        for (FinitePortalStructure.Mouth mouth : mouths) {
            for (MouthRecord prior : predecessors.values()) {
                // Only serial aliases of the mouth can be paired with it.
                if (!FinitePortalStructure.serialAlias(prior.mouth(), mouth)) continue;
                double overlap = overlap(prior.mouth(), mouth);
                pairs.add(new LineagePair(mouth.component().structuralApertureId(), prior, overlap,
                        mouth.component().structuralApertureId().equals(prior.mouth()
                                .component().structuralApertureId())));
            }
        }
        // Pairs are ordered by the prior lineage's highest published generation, then exact
        // aperture id match, then larger overlap, then lineage and id text. For example, if mouth
        // A aliases L1 (generation 5) and L2 (generation 9), L2 is chosen.
        pairs.sort(Comparator.<LineagePair>comparingLong(pair ->
                        owners.getOrDefault(pair.previous().lineage(), 0L)).reversed()
                .thenComparing(Comparator.comparing(LineagePair::exact).reversed())
                .thenComparing(Comparator.comparingDouble(LineagePair::overlap).reversed())
                .thenComparing(pair -> pair.previous().lineage())
                .thenComparing(LineagePair::physicalId));
        Map<String, MouthRecord> matches = new HashMap<>();
        Set<String> assigned = new HashSet<>();
        // Greedy one-to-one matching: each mouth and each lineage is used at most once, so a
        // second mouth aliasing only L2 gets a fresh lineage.
        for (LineagePair pair : pairs) {
            if (!matches.containsKey(pair.physicalId()) && assigned.add(pair.previous().lineage())) {
                matches.put(pair.physicalId(), pair.previous());
            }
        }
        return matches;
    }

    private record LineagePair(String physicalId, MouthRecord previous, double overlap, boolean exact) {}

    /**
     * Maps each lineage to the highest generation of any publication in the domain that owns it;
     * lineages of the region's previous publication score the region's current generation.
     */
    private static Map<String, Long> publishedOwners(Region region) {
        Map<String, Long> owners = new HashMap<>();
        for (Region retained : REGIONS.values()) {
            if (!retained.key.domain().equals(region.key.domain())) continue;
            Publication publication = retained.publication;
            if (publication != null) publication.lineages().values().forEach(value ->
                    owners.merge(value.canonicalApertureId(), publication.generation(), Math::max));
        }
        if (region.previous != null) region.previous.lineages().values().forEach(value ->
                owners.merge(value.canonicalApertureId(), region.generation, Math::max));
        return owners;
    }

    private static boolean owns(Publication publication, String lineage) {
        return publication != null && publication.lineages().values().stream()
                .anyMatch(value -> value.canonicalApertureId().equals(lineage));
    }

    private static boolean hasClosedOwner(Publication publication, AcousticDomainKey domain) {
        return publication != null && publication.lineages().values().stream()
                .anyMatch(value -> CLOSED.contains(new ClosedAuthority(domain, value.canonicalApertureId())));
    }

    /**
     * Copy of the publication without closed owners and their mouths, or null
     * when no mouth remains.
     */
    private static Publication withoutClosedOwners(Publication publication, AcousticDomainKey domain) {
        // Returns the same instance when nothing is closed, which lets callers keep object
        // identity.
        if (!hasClosedOwner(publication, domain)) return publication;
        Map<String, MultipathRouteSearch.CanonicalLineageAssignment> assignments = new HashMap<>(publication.lineages());
        assignments.values().removeIf(value -> CLOSED.contains(new ClosedAuthority(domain, value.canonicalApertureId())));
        FinitePortalStructure.Result old = publication.geometry().finiteStructure();
        // Mouths are kept only if their aperture id still has an assignment, and listenerMouthIds
        // is filtered the same way.
        List<FinitePortalStructure.Mouth> mouths = old.mouths().stream()
                .filter(mouth -> assignments.containsKey(mouth.component().structuralApertureId())).toList();
        if (mouths.isEmpty()) return null;
        FinitePortalStructure.Result finite = new FinitePortalStructure.Result(
                mouths, old.observations(), old.firstRejection(), old.localLookups(), old.listenerNodes(),
                old.listenerComplete(), old.listenerMouthIds().stream()
                .filter(assignments::containsKey).collect(Collectors.toSet()), old.listenerRegionKeys());
        // The generation and publish time are kept, so the copy keeps the original's ownership
        // priority.
        return new Publication(publication.geometry().withFiniteStructure(finite), Map.copyOf(assignments),
                publication.generation(), publication.publishedNanos(), publication.structuralSeedLocal());
    }

    /**
     * Sums the intersection areas of every face pair in UV space, with no check that the faces
     * share a plane: [0,2]x[0,1] against [1,3]x[0,1] gives 1 * 1 = 1, and disjoint faces add 0
     * through max(0, ...).
     */
    private static double overlap(FinitePortalStructure.Mouth first, FinitePortalStructure.Mouth second) {
        double area = 0.0;
        for (PhysicalApertureResolver.ResolvedFace a : first.component().faces()) {
            for (PhysicalApertureResolver.ResolvedFace b : second.component().faces()) {
                area += Math.max(0.0, Math.min(a.face().maxU(), b.face().maxU()) - Math.max(a.face().minU(), b.face().minU()))
                        * Math.max(0.0, Math.min(a.face().maxV(), b.face().maxV()) - Math.max(a.face().minV(), b.face().minV()));
            }
        }
        return area;
    }

    private static void beginUpdate(Region region, MultipathRouteSearch.Request request,
                                    ListenerGeometryAnchorResolver.Resolution anchor,
                                    Object dependencies, String difference) {
        // Default path: a listener job is started to rediscover the structure.
        beginUpdate(region, request, anchor, dependencies, difference, true);
    }

    private static void beginUpdate(Region region, MultipathRouteSearch.Request request,
                                    ListenerGeometryAnchorResolver.Resolution anchor,
                                    Object dependencies, String difference, boolean rediscover) {
        // Any update may change which mouths hold authority, so issued ReflectionAuthority values
        // are revoked first.
        REFLECTION_REVOCATION.incrementAndGet();
        boolean sameSettings = Objects.equals(region.settings, request.settings());
        // A region with no dependencies yet is on its first acquisition; only later updates count
        // as restarts.
        region.invalidation = region.dependencies == null
                ? "current_region_acquisition" : difference;
        if (region.dependencies != null) region.restarts += 1L;
        region.generation = GENERATION.incrementAndGet();
        region.dependencies = dependencies;
        region.settings = request.settings();
        region.seedLocal = request.scene().toLocalPosition(region.key.space(), request.listenerPosition());
        // Closed owners are removed before the old publication becomes the reference for matching
        // and revalidation; it is null when every mouth was closed.
        region.previous = withoutClosedOwners(region.publication, region.key.domain());
        // Records of closed lineages are marked CONFIRMED_CLOSED and kept, so later updates still
        // report them.
        region.records = region.records.stream().map(record -> CLOSED.contains(
                new ClosedAuthority(region.key.domain(), record.lineage())) ? new MouthRecord(record.lineage(),
                record.mouth(), FinitePortalStructure.State.CONFIRMED_CLOSED, record.anchor()) : record).toList();
        region.broadPublished = false;
        Publication replacement = null;
        region.failure = null;
        // Topology work session scoped to this domain and dependency set, shared
        // by the listener job and the collar jobs below.
        MultipathStructuralTopologyCache.WorkSession work =
                MultipathStructuralTopologyCache.portalLocal(request.scene(),
                        List.of(region.key.domain(), dependencies));
        // Accounts for and drops the old job before the new job replaces it.
        discardGeometry(region);
        region.job = new MultipathRouteSearch.GeometryJob(request, anchor, work);
        region.progressNodes = region.job.nodes.size();
        region.progressTiles = 0;
        region.phase = "listener_flood";
        region.started = System.nanoTime();
        region.collars.clear();
        region.revalidated.clear();
        region.resized.clear();
        // Snapshot of the records by lineage for publishCollar; Collectors.toMap rejects a
        // repeated lineage with IllegalStateException.
        region.predecessors = region.records.stream().collect(Collectors.toMap(
                MouthRecord::lineage, record -> record));
        if (sameSettings && region.previous != null) {
            FinitePortalStructure.Result old = region.previous.geometry().finiteStructure();
            List<FinitePortalStructure.Mouth> equivalent = old.mouths().stream()
                    .filter(mouth -> mouth.collisionUnchanged(request.scene())).toList();
            // Mouths with unchanged collision are republished at once only when
            // the previous listener flood was complete and the listener is still
            // inside their local shell.
            if (!equivalent.isEmpty() && old.listenerComplete()
                    && FinitePortalStructure.listenerShell(request, equivalent)
                    .equals("inside_local_shell")) {
                Map<String, MultipathRouteSearch.CanonicalLineageAssignment> assignments = new HashMap<>();
                for (FinitePortalStructure.Mouth mouth : equivalent) {
                    MultipathRouteSearch.CanonicalLineageAssignment assignment =
                            region.previous.lineages().get(mouth.component().structuralApertureId());
                    // Mouths without a lineage in the previous publication are left out of the
                    // immediate republish.
                    if (assignment == null) continue;
                    assignments.put(mouth.component().structuralApertureId(), assignment);
                    region.revalidated.put(assignment.canonicalApertureId(), mouth);
                }
                // The republished structure claims a complete listener flood with exactly the
                // equivalent mouths as listener mouths.
                FinitePortalStructure.Result current = new FinitePortalStructure.Result(equivalent,
                            old.observations(), "equivalent_current_local_collision", 0,
                            old.listenerNodes(), true,
                            equivalent.stream().map(mouth -> mouth.component()
                                    .structuralApertureId()).collect(Collectors.toSet()),
                            old.listenerRegionKeys());
                replacement = new Publication(region.previous.geometry().withFiniteStructure(current), Map.copyOf(assignments),
                        region.generation, System.nanoTime(), region.previous.structuralSeedLocal());
            }
        }
        // A collar job is skipped for closed records, for records that are revalidated already,
        // and for an unowned record that aliases a mouth the previous publication owns.
        for (MouthRecord record : region.records) {
            if (record.state() == FinitePortalStructure.State.CONFIRMED_CLOSED
                    || CLOSED.contains(new ClosedAuthority(region.key.domain(), record.lineage()))
                    || (!owns(region.previous, record.lineage()) && region.records.stream()
                    .anyMatch(owner -> owns(region.previous, owner.lineage())
                            && FinitePortalStructure.serialAlias(owner.mouth(), record.mouth())))
                    || region.revalidated.containsKey(record.lineage())) continue;
            FinitePortalStructure.Attachment attachment = record.mouth().attachment();
            Vec3 point = attachment == null ? request.scene().toWorldPosition(
                    record.mouth().component().acousticSpaceId(),
                    record.mouth().component().listenerMouthAnchor()) : request.scene()
                    .toWorldPosition(attachment.acousticSpaceId(), attachment.localPosition());
            // Only mouths within the listener's search distance get a collar job.
            if (point != null && point.distanceTo(request.listenerPosition())
                    <= request.settings().maxDistance()) {
                region.collars.add(new CollarTask(record, new FinitePortalCollarJob(
                        region.job.request, record.mouth(), work)));
            }
        }
        // Only the retained-owner revalidation path passes false; it does so only with a
        // publication that has no closed owner, so previous is that publication and is non-null
        // here.
        if (!rediscover) {
            // Revalidation only: no listener job runs, and the previous
            // publication stays in place until the collars report.
            region.job = null;
            region.progressNodes = region.previous.geometry().visitedNodes();
            if (replacement == null) replacement = region.previous;
        }
        // With rediscovery and no immediate republish, this is null, and search() reports pending
        // until the job or a collar publishes again.
        region.publication = replacement;
    }

    private static void refreshActiveRegions(Minecraft client, long now) {
        // Scene selection and game time are read from the client, so this runs only on its thread
        // with a level loaded.
        if (client.level == null || !client.isSameThread()) return;
        for (Region region : REGIONS.values()) {
            // Only the active region is refreshed, and only if its domain belongs to the current
            // level (compared by reference), it was touched within a second, and an update has set
            // its seed and settings.
            if (!region.key.equals(activeRegionKey) || region.key.domain().rootIdentity() != client.level
                    || now - region.touched > ACTIVE_REQUEST_NANOS || region.seedLocal == null
                    || region.settings == null) continue;
            Vec3 camera = client.gameRenderer.getMainCamera().getPosition();
            // The owner scene is chosen from the camera position for a block sound, independent of
            // any single source.
            AcousticScenes.SceneSelection selection = AcousticScenes.selectScene(client,
                    new AcousticSceneContext(-1, camera, camera, SoundSource.BLOCKS, null));
            AcousticScene scene = selection.scene();
            region.ownerScene = scene == null ? "none" : scene.sceneInfo().type();
            region.ownerReason = selection.unavailableReason();
            // Game tick of this owner refresh.
            region.ownerTick = client.level.getGameTime();
            if (!selection.available()) {
                // Revokes authority once, when the failure starts; repeated failures only update
                // the reason.
                if (region.refreshFailure == null) REFLECTION_REVOCATION.incrementAndGet();
                region.refreshFailure = "finite_refresh_unavailable:" + selection.unavailableReason();
                continue;
            }
            region.refreshFailure = null;
            // Rebuilds the listener's world position from the last local position search() stored,
            // falling back to the update's seed.
            Vec3 listener = scene.toWorldPosition(region.key.space(), region.listenerLocal == null
                    ? region.seedLocal : region.listenerLocal);
            // Without a host position the region is emptied: publication, job and collars are
            // dropped, and all records become HOST_UNAVAILABLE.
            if (listener == null) {
                synchronized (region) {
                    region.publication = null;
                    discardGeometry(region);
                    region.collars.clear();
                    region.failure = "finite_host_missing";
                    region.ownerReason = "host_missing";
                    region.records = region.records.stream().map(record -> new MouthRecord(
                            record.lineage(), record.mouth(), FinitePortalStructure.State.HOST_UNAVAILABLE,
                            record.anchor())).toList();
                }
                continue;
            }
            Object dependencies = scene.portalRegionIdentity(
                    region.key.space(), region.key.cell(), (int) Math.ceil(region.settings.maxDistance()) + 4);
            // Unchanged dependencies with no failure need no restart.
            if (Objects.equals(dependencies, region.dependencies) && region.failure == null) continue;
            // A request built only from the stored listener point and the region's settings, with
            // an unauthorized exterior context, since no real search request is at hand here.
            MultipathRouteSearch.Request request = new MultipathRouteSearch.Request(scene, listener, listener,
                    List.of(listener), false, false, false, region.settings, null, List.of(), List.of(1.0),
                    false, MultipathRouteSearch.ApertureQualificationMode.EXTERIOR_OPEN_FIELD,
                    MultipathRouteSearch.ExteriorApertureContext.unauthorized());
            ListenerGeometryAnchorResolver.Resolution anchor = ListenerGeometryAnchorResolver.resolve(
                    scene, listener, null, scene.acousticTopologyVersion(),
                    MultipathStructuralTopologyCache.portalLocal(scene,
                            List.of(region.key.domain(), dependencies)));
            synchronized (region) {
                beginUpdate(region, request, anchor, dependencies,
                        firstDifference(region.dependencies, dependencies,
                                "local_geometry_or_coverage"));
            }
        }
    }

    private static boolean publishCollar(Region region, CollarTask task) {
        synchronized (region) {
            // Removing the task first ensures each collar is applied once, even if search() and
            // advance() both finish it; a pruned or replaced region is ignored.
            if (REGIONS.get(region.key) != region || !region.collars.remove(task)) return false;
            try {
                // Once the full listener publication exists, it wins over collar results.
                if (region.broadPublished) {
                    // After a broad publication a finished collar only applies a
                    // closure of a lineage the publication no longer owns.
                    if (task.job().state == FinitePortalStructure.State.CONFIRMED_CLOSED
                            && region.publication.lineages().values().stream().noneMatch(value ->
                            value.canonicalApertureId().equals(task.previous().lineage()))) {
                        ArrayList<MouthRecord> revised = new ArrayList<>(region.records);
                        revised.removeIf(record -> record.lineage().equals(task.previous().lineage()));
                        // The closed record is re-added only while fewer than 16 records remain
                        // after removing the old one.
                        if (revised.size() < MAX_REGIONS) revised.add(new MouthRecord(task.previous().lineage(),
                                task.previous().mouth(), FinitePortalStructure.State.CONFIRMED_CLOSED,
                                task.previous().anchor()));
                        region.records = List.copyOf(revised);
                        closeLineage(region, task.previous().lineage());
                    }
                    if (region.collars.isEmpty()) region.predecessors = Map.of();
                    return true;
                }
                List<MouthRecord> revised = new ArrayList<>(region.records);
                revised.removeIf(record -> record.lineage().equals(task.previous().lineage()));
                // The collar's successor mouth replaces the previous one when the job found one.
                FinitePortalStructure.Mouth mouth = task.job().successor == null
                        ? task.previous().mouth() : task.job().successor;
                // An open result that aliases a mouth already revalidated under another lineage
                // must beat it on published generation, then overlap, then lineage text. Example:
                // equal generations and overlaps of 2.0 against 1.5 means the current collar wins
                // and the other lineage is dropped.
                if (task.job().state == FinitePortalStructure.State.CONFIRMED_OPEN_FINITE) {
                    for (Map.Entry<String, FinitePortalStructure.Mouth> entry
                            : List.copyOf(region.revalidated.entrySet())) {
                        if (!FinitePortalStructure.serialAlias(entry.getValue(), mouth)) continue;
                        MouthRecord old = region.predecessors.get(entry.getKey());
                        double currentOverlap = overlap(task.previous().mouth(), mouth);
                        double oldOverlap = overlap(old.mouth(), entry.getValue());
                        Map<String, Long> owners = publishedOwners(region);
                        long currentPriority = owners.getOrDefault(
                                task.previous().lineage(), 0L);
                        long oldPriority = owners.getOrDefault(entry.getKey(), 0L);
                        boolean currentWins = currentPriority != oldPriority
                                ? currentPriority > oldPriority
                                : currentOverlap != oldOverlap
                                ? currentOverlap > oldOverlap
                                : task.previous().lineage().compareTo(entry.getKey()) < 0;
                        // On a loss, the collar's own lineage leaves the records entirely, because
                        // revised no longer holds it.
                        if (!currentWins) {
                            region.records = List.copyOf(revised);
                            return true;
                        }
                        region.revalidated.remove(entry.getKey());
                        revised.removeIf(record -> record.lineage().equals(entry.getKey()));
                    }
                }
                // The record takes the collar's state: open, closed, incomplete or another result.
                revised.add(new MouthRecord(task.previous().lineage(), mouth, task.job().state,
                        projectAnchor(mouth, task.previous().anchor())));
                region.records = List.copyOf(revised);
                if (task.job().state == FinitePortalStructure.State.CONFIRMED_CLOSED) closeLineage(region, task.previous().lineage());
                // Only open results rebuild the publication, and only while a previous publication
                // is being revalidated.
                if (task.job().state != FinitePortalStructure.State.CONFIRMED_OPEN_FINITE
                        || region.previous == null) return true;
                // A change of structural aperture id counts as a resize once per lineage per
                // update, because Set.add returns false for a repeat.
                if (!task.previous().mouth().component().structuralApertureId()
                        .equals(mouth.component().structuralApertureId())
                        && region.resized.add(task.previous().lineage())) RESIZED.incrementAndGet();
                region.revalidated.put(task.previous().lineage(), mouth);
                // The publication is rebuilt from every mouth revalidated so far, not only this
                // one, on top of the previous geometry.
                List<FinitePortalStructure.Mouth> mouths = List.copyOf(region.revalidated.values());
                FinitePortalStructure.Result old = region.previous.geometry().finiteStructure();
                FinitePortalStructure.Result finite = new FinitePortalStructure.Result(
                        mouths, old.observations(), "current_local_collar", task.job().tiles,
                        old.listenerNodes(), old.listenerComplete(),
                        mouths.stream().map(value ->
                                value.component().structuralApertureId()).collect(Collectors.toSet()),
                        old.listenerRegionKeys());
                Map<String, MultipathRouteSearch.CanonicalLineageAssignment> assignments = new HashMap<>();
                region.revalidated.forEach((lineage, current) -> assignments.put(
                        current.component().structuralApertureId(),
                        new MultipathRouteSearch.CanonicalLineageAssignment(
                                lineage, null, "connected_collar_successor", true,
                                region.records.stream()
                                        .filter(record -> record.lineage().equals(lineage))
                                        .findFirst().map(MouthRecord::anchor).orElse(null),
                                "current_local_collar", 0.0, 0.0, null)));
                region.publication = new Publication(region.previous.geometry()
                        .withFiniteStructure(finite), Map.copyOf(assignments),
                        region.generation, System.nanoTime(), region.previous.structuralSeedLocal());
                return true;
            } finally {
                // The last collar of an update without a listener job ends the update, just as a
                // complete publish() does.
                if (region.job == null && region.collars.isEmpty()) {
                    region.previous = null;
                    region.predecessors = Map.of();
                    region.broadPublished = true;
                }
            }
        }
    }

    /**
     * Drops the region's running job, accounting for any snapshot work it
     * leaves unpublished.
     */
    private static void discardGeometry(Region region) {
        // Accounting runs before the reference is dropped, since afterwards the job can no longer
        // be reached.
        if (region.job != null) accountDiscardedSnapshot(region, region.job);
        region.job = null;
    }

    private static void accountDiscardedSnapshot(Region region,
                                                 MultipathRouteSearch.GeometryJob job) {
        // Counts only new unpublished items: with 30 pending and 10 already counted, 20 are added,
        // and a repeat call with 30 adds nothing; the canceled build itself counts once per job.
        long items = job.pendingSnapshotItems();
        if (items <= job.accountedDiscardedItems) return;
        if (!job.discardReported) {
            region.canceledSnapshotBuilds += 1L;
            job.discardReported = true;
        }
        region.discardedSnapshotItems += items - job.accountedDiscardedItems;
        job.accountedDiscardedItems = items;
    }

    private static void closeLineage(Region region, String lineage) {
        // Closure revokes issued authority before the lineage enters the set.
        REFLECTION_REVOCATION.incrementAndGet();
        synchronized (CLOSED) {
            if (CLOSED.add(new ClosedAuthority(region.key.domain(), lineage))) CLOSED_COUNT.incrementAndGet();
            // Keep the closed set bounded; the oldest closures are dropped first.
            while (CLOSED.size() > MAX_REGIONS * 4) CLOSED.remove(CLOSED.iterator().next());
        }
    }

    /**
     * Produces a short reason for a dependency change. For lists [a,b] and [a,c] it recurses with
     * "local_geometry_or_coverage[1]" and ends as that label plus "." and the element's class
     * name. A section dependency yields "root_collision_section:x,y,z", and a null current value
     * yields ".unavailable".
     */
    private static String firstDifference(Object previous, Object current, String field) {
        if (Objects.equals(previous, current)) return "none";
        if (current instanceof ClonedClientLevel.PortalSectionDependency section) {
            return "root_collision_section:" + section.chunk().x + ","
                    + section.sectionY() + "," + section.chunk().z;
        }
        if (previous instanceof List<?> before && current instanceof List<?> after) {
            // Lists of different length report only the size change, without comparing elements.
            if (before.size() != after.size()) return field + ".coverage_size";
            for (int index = 0; index < before.size(); index++) {
                if (!Objects.equals(before.get(index), after.get(index))) {
                    return firstDifference(before.get(index), after.get(index),
                            field + "[" + index + "]");
                }
            }
        }
        return field + "." + (current == null ? "unavailable"
                : current.getClass().getSimpleName());
    }

    private static void prune() {
        // Evicts the least recently touched regions beyond 16: with 18 regions, the 2 oldest are
        // removed.
        if (REGIONS.size() <= MAX_REGIONS) return;
        REGIONS.entrySet().stream()
                .sorted(Comparator.comparingLong(entry -> entry.getValue().touched))
                .limit(REGIONS.size() - (long) MAX_REGIONS)
                .map(Map.Entry::getKey).toList().forEach(REGIONS::remove);
    }

    public static WorkSnapshot diagnostics() {
        RegionKey key = activeRegionKey;
        // Diagnostics cover the active region only; with none, the last tick-wide snapshot is
        // returned unchanged.
        return snapshot(key == null ? null : REGIONS.get(key));
    }

    private static WorkSnapshot snapshot(Region region) {
        WorkSnapshot work = latest;
        if (region == null) return work;
        WorkSnapshot snapshot;
        synchronized (region) {
            MultipathRouteSearch.GeometryJob job = region.job;
            Publication publication = region.publication;
            // Once idle, the node count comes from the publication's visited nodes instead of the
            // last job progress.
            int nodes = job == null && publication != null
                    ? publication.geometry().visitedNodes() : region.progressNodes;
            int tiles = region.progressTiles;
            // A refresh failure outranks a region failure, which outranks a running job, pending
            // collars and publication states.
            String phase = region.refreshFailure != null ? "refresh_unavailable"
                    : region.failure != null ? "failed" : job != null ? region.phase
                    : !region.collars.isEmpty() ? "collar" : publication == null
                    ? "not_started" : publication.geometry().finiteStructure().mouths().isEmpty()
                    ? "complete_zero_mouths" : "published";
            Map<String, String> states = new LinkedHashMap<>();
            region.records.stream().limit(MAX_REGIONS).forEach(record ->
                    states.put(record.lineage(), record.state().name()));
            RegionWork current = new RegionWork(region.key.domain().diagnosticName(),
                    region.key.space(), region.key.cell(), region.generation, publication == null ? 0
                    : publication.generation(), phase, nodes, tiles,
                    region.restarts, region.invalidation, region.ownerScene, region.ownerReason,
                    region.ownerTick, publication == null ? 0L : publication.publishedNanos(),
                    System.nanoTime(), Map.copyOf(states),
                    publication == null ? null : publication.structuralSeedLocal(), region.listenerLocal,
                    region.retainedPublicationSelected,
                    region.canceledSnapshotBuilds, region.discardedSnapshotItems);
            // The age field is replaced with this region's update age, or 0 when it has no job or
            // collars.
            snapshot = new WorkSnapshot(work.ownerTickNanos(), work.singleOperationOvershootNanos(),
                    work.operations(), work.activeRegions(),
                    region.invalidation, nodes, job == null && region.collars.isEmpty()
                    ? 0L : System.nanoTime() - region.started, work.physicalAcquisitions(),
                    work.physicalResizes(), work.physicalClosures(), work.measuredTick(),
                    work.measuredNanos(), current, work.accounting());
        }
        return snapshot;
    }

    public static void clear() {
        // Epoch and revocation are bumped first, so a running advance() and holders of authority
        // notice the reset; GENERATION and LIFECYCLE are deliberately kept.
        RESET_EPOCH.incrementAndGet();
        REFLECTION_REVOCATION.incrementAndGet();
        reflectionOwnerTick = 0L;
        REGIONS.clear();
        CLOSED.clear();
        ACQUIRED.set(0);
        RESIZED.set(0);
        CLOSED_COUNT.set(0);
        cursor = 0;
        sourceTurn = true;
        receiverVoicingTurn = false;
        activeRegionKey = null;
        latest = new WorkSnapshot(0, 0, 0, 0, "none", 0, 0, 0, 0, 0);
        // Source observation and receiver voicing state are reset together with the regions,
        // because advance() drives them.
        PropellerPortalSourceObservation.clear();
        PropellerExteriorReceiverVoicing.clear();
    }

    public record WorkSnapshot(long ownerTickNanos, long singleOperationOvershootNanos,
                               int operations, int activeRegions, String firstInvalidation, int progressNodes,
                               long oldestJobNanos, long physicalAcquisitions, long physicalResizes,
                               long physicalClosures, long measuredTick, long measuredNanos,
                               RegionWork region, WorkAccounting accounting) {
        /**
         * Reset form: tick -1, measured time 0, no region detail and empty accounting.
         */
        WorkSnapshot(long nanos, long overshoot, int operations, int active,
                     String invalidation, int nodes, long age, long acquired, long resized,
                     long closed) {
            this(nanos, overshoot, operations, active, invalidation, nodes, age, acquired,
                    resized, closed, -1L, 0L, null, WorkAccounting.EMPTY);
        }
    }

    public record WorkAccounting(long maintenanceNanos, long unsuccessfulDispatchNanos,
                                 long publicationNanos, long diagnosticsNanos,
                                 long maximumOperationNanos, String maximumOperationKind,
                                 long wholeTickOverrunNanos, int sourceOperations,
                                 int receiverOperations, int structuralCompletions,
                                 PropellerExteriorReceiverVoicing.BatchStats receiverBatch,
                                 int materializationItems, int maximumMaterializationItems,
                                 long ownerBudgetNanos) {
        /**
         * Form without an explicit budget; it records the fixed 2 ms GLOBAL_TICK_NANOS as the
         * owner budget.
         */
        public WorkAccounting(long maintenanceNanos, long unsuccessfulDispatchNanos,
                              long publicationNanos, long diagnosticsNanos,
                              long maximumOperationNanos, String maximumOperationKind,
                              long wholeTickOverrunNanos, int sourceOperations,
                              int receiverOperations, int structuralCompletions,
                              PropellerExteriorReceiverVoicing.BatchStats receiverBatch,
                              int materializationItems, int maximumMaterializationItems) {
            this(maintenanceNanos, unsuccessfulDispatchNanos, publicationNanos,
                    diagnosticsNanos, maximumOperationNanos, maximumOperationKind,
                    wholeTickOverrunNanos, sourceOperations, receiverOperations,
                    structuralCompletions, receiverBatch, materializationItems,
                    maximumMaterializationItems, GLOBAL_TICK_NANOS);
        }

        static final WorkAccounting EMPTY = new WorkAccounting(0, 0, 0, 0, 0, "none",
                0, 0, 0, 0, PropellerExteriorReceiverVoicing.BatchStats.EMPTY, 0, 0);
    }

    /**
     * Per-region detail built by snapshot() under the region lock; the state map is limited to 16
     * records.
     */
    public record RegionWork(String domain, String host, BlockPos cell, long jobGeneration,
                             long publicationGeneration, String phase, int usefulNodes, int collarTiles,
                             long restartCount, String restartReason, String ownerScene, String ownerReason,
                             long ownerTick, long publishedNanos, long capturedNanos,
                             Map<String, String> retainedPhysicalStates, Vec3 structuralSeedLocal,
                             Vec3 currentListenerLocal, boolean retainedPublicationSelected,
                             long canceledSnapshotBuilds, long discardedSnapshotItems) {}

    /**
     * Closure is scoped by domain, so the same lineage string in another domain stays open.
     */
    private record ClosedAuthority(AcousticDomainKey domain, String lineage) {}

    private record RegionKey(AcousticDomainKey domain, String space, BlockPos cell) {}

    /**
     * Published finite geometry with the lineage assigned to each structural
     * aperture id.
     */
    private record Publication(MultipathRouteSearch.GeometrySnapshot geometry,
                               Map<String, MultipathRouteSearch.CanonicalLineageAssignment> lineages,
                               long generation, long publishedNanos, Vec3 structuralSeedLocal) {}

    /**
     * Projects the previous anchor onto each face and keeps the nearest projection; with no
     * previous anchor or no faces, the component's listener mouth anchor is used.
     */
    private static Vec3 projectAnchor(FinitePortalStructure.Mouth mouth, Vec3 previous) {
        if (previous == null) return mouth.component().listenerMouthAnchor();
        return mouth.component().faces().stream().map(face -> face.face().project(previous)).min(
                Comparator.comparingDouble(point -> point.distanceToSqr(previous)))
                .orElse(mouth.component().listenerMouthAnchor());
    }

    /**
     * Lineages of retained records that are not closed and whose host is
     * available.
     */
    public static Set<String> retainedPhysicalLineages() {
        // Spans every region, not only the active one; the returned set is unmodifiable.
        return REGIONS.values().stream()
                .flatMap(region -> region.records.stream().filter(record ->
                        !CLOSED.contains(new ClosedAuthority(region.key.domain(), record.lineage()))))
                .filter(record -> record.state() != FinitePortalStructure.State.CONFIRMED_CLOSED
                        && record.state() != FinitePortalStructure.State.HOST_UNAVAILABLE)
                .map(MouthRecord::lineage).collect(Collectors.toUnmodifiableSet());
    }

    public static Map<String, String> currentPhysicalStates() {
        RegionKey key = activeRegionKey;
        Region region = key == null ? null : REGIONS.get(key);
        if (region == null) return Map.of();
        Map<String, String> states = new LinkedHashMap<>();
        // Only the first 16 records are listed, and Map.copyOf does not keep the LinkedHashMap's
        // insertion order.
        region.records.stream().limit(MAX_REGIONS).forEach(record ->
                states.put(record.lineage(), record.state().name()));
        return Map.copyOf(states);
    }

    /**
     * One tracked mouth under its lineage, with its latest known state and the anchor projected
     * onto it.
     */
    private record MouthRecord(String lineage, FinitePortalStructure.Mouth mouth,
                               FinitePortalStructure.State state, Vec3 anchor) {}

    /**
     * A collar job paired with the record it revalidates; publishCollar replaces that record with
     * the job's result.
     */
    private record CollarTask(MouthRecord previous, FinitePortalCollarJob job) {}

    /**
     * Mutable per-region state; apart from the volatile fields, it is read and written under the
     * region's own lock.
     */
    private static final class Region {
        final RegionKey key;
        Vec3 seedLocal, listenerLocal;
        boolean retainedPublicationSelected;
        /**
         * Job-level failure such as a provider error, missing host or "region_inactive";
         * beginUpdate clears it.
         */
        String failure;
        // Set on the client thread when the owner scene refresh fails.
        volatile String refreshFailure;
        long generation, restarts, canceledSnapshotBuilds, discardedSnapshotItems;

        Region(RegionKey key) {
            this.key = key;
        }
        String ownerScene = "not_refreshed";
        String ownerReason = "not_refreshed";
        long ownerTick = -1L;
        int progressNodes, progressTiles;
        String phase = "not_started";
        /**
         * Publication kept as the reference while an update runs; publish() or publishCollar()
         * drops it when the update ends.
         */
        Publication previous;
        /**
         * True once a complete listener publication exists for the current update; after that,
         * collars only apply closures.
         */
        boolean broadPublished;
        final List<CollarTask> collars = new ArrayList<>();
        /**
         * Mouths already reconfirmed during the current update, keyed by lineage, from which
         * collar publications are rebuilt.
         */
        final Map<String, FinitePortalStructure.Mouth> revalidated = new LinkedHashMap<>();
        Map<String, MouthRecord> predecessors = Map.of();
        final Set<String> resized = new HashSet<>();
        /**
         * Parity counter that alternates collar and job steps in advance().
         */
        int steps;
        volatile MultipathRouteSearch.GeometryJob job;
        volatile Publication publication;
        volatile long touched;
        /**
         * Start time of the current update, used for ordering and reported age.
         */
        long started;
        String invalidation;
        Object dependencies;
        MultipathRouteSearch.Settings settings;
        volatile List<MouthRecord> records = List.of();
    }
}
