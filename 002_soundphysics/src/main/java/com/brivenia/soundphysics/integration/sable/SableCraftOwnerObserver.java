/*
 * Tracks moving client-side sub-level bodies tick by tick, keeps a motion history for each, and
 * feeds those histories to sonic boom detection. Each tick runs begin, then offer for each body,
 * then finish: finish admits ranked candidates into a table of at most 32 owners and samples the
 * pose of every owner seen this tick. sweep then runs each owner's detector against the listener
 * and passes arrivals to the presentation controller. All state lives in one shared instance bound
 * to a world, a dimension and a speed, and a change to any of these, or a backward tick, drops
 * everything. Counters collect misses, rejects and drops for the diagnostics string.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propagation.AcousticMotionEpochTracker;
import com.brivenia.soundphysics.propagation.AcousticOwnerFrame;
import com.brivenia.soundphysics.propagation.AcousticOwnerHistory;
import com.brivenia.soundphysics.propagation.AcousticReceiveClock;
import com.brivenia.soundphysics.propagation.ListenerAcousticEpochTracker;
import com.brivenia.soundphysics.propagation.ListenerAttachmentDomain;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.SonicBoomArrival;
import com.brivenia.soundphysics.propagation.SonicBoomDetector;
import com.brivenia.soundphysics.propagation.presentation.BoomRequest;
import com.brivenia.soundphysics.propagation.presentation.BoomSignature;
import com.brivenia.soundphysics.propagation.presentation.SonicBoomPresentationController;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class SableCraftOwnerObserver {
    static final SableCraftOwnerObserver INSTANCE = new SableCraftOwnerObserver();

    /** Retained craft observations are stored in LinkedHashMap insertion order. */
    private final Map<UUID, Owner> owners = new LinkedHashMap<>();

    /**
     * Holds this tick's new bodies sorted by rank descending, then UUID ascending; candidateRanks
     * holds the matching relevance at the same index.
     */
    private final ClientSubLevel[] candidates = new ClientSubLevel[32];
    private final int[] candidateRanks = new int[32];
    private int candidateCount;
    private Object world;
    private ResourceKey<Level> dimension;
    /**
     * Starts at Long.MIN_VALUE, so the first begin always sees a new tick; lastSweep uses the same
     * sentinel so that sweep runs once per tick.
     */
    private long tick = Long.MIN_VALUE;
    private long lastSweep = Long.MIN_VALUE;
    /**
     * Never reset, so every new or replaced owner gets an incarnation no earlier owner in this
     * instance had.
     */
    private long nextIncarnation;
    /**
     * Stays NaN until begin stores a value; NaN compares unequal to everything, so begin treats it
     * as a changed speed.
     */
    private double speed = Double.NaN;
    /**
     * True only between a begin that opened a tick and its finish; offer ignores bodies outside
     * that window.
     */
    private boolean accepting;
    private long capacityMisses;
    private long unavailableSamples;
    private long detectedEvents;
    private long presentationRejects;
    private long requestedLayers;
    private long diagnosticDrops;
    /**
     * Counts record calls in the current tick and is reset by begin; it limits diagnostic rows per
     * tick.
     */
    private int diagnosticRows;

    /**
     * Returns true only when it opens a new tick. Eviction drops an owner once it is unseen for
     * more than 120 ticks and its history is empty or its newest frame is over 6 s old. At tick
     * 2000 (100.0 s), an owner last seen at tick 1870 with newest source time 93.0 s is dropped (7
     * s), but one at 95.0 s stays.
     */
    boolean begin(Object world, ResourceKey<Level> dimension, long tick, double speed, boolean enabled) {
        if (!enabled) { clear(); return false; }
        // world and dimension are compared by reference, so a new object for the same level still
        // clears all owners.
        if (this.world != world || this.dimension != dimension || this.tick > tick || this.speed != speed) clear();
        // A second begin in the same tick leaves the open round and its candidates untouched.
        if (this.tick == tick) return false;
        this.world = world; this.dimension = dimension; this.tick = tick; this.speed = speed; accepting = true; candidateCount = 0; diagnosticRows = 0;
        Arrays.fill(candidates, null);
        owners.values().removeIf(o -> tick - o.lastSeenTick > 120L && (o.history.isEmpty() || tick / 20.0 - o.history.newestSourceTimeSeconds() > 6.0));
        return true;
    }

    /**
     * A known owner is only marked as seen; its sample is taken in finish. Unknown bodies compete
     * for one of the 32 candidate slots.
     */
    void offer(ClientSubLevel body) {
        if (!accepting || body == null || body.isRemoved() || !body.isFinalized()) return;
        Owner existing = owners.get(body.getUniqueId());
        if (existing != null) { existing.seenBody = body; existing.lastSeenTick = tick; return; }
        int rank = relevance(body), index = 0;
        while (index < candidateCount && (candidateRanks[index] > rank || (candidateRanks[index] == rank && candidates[index].getUniqueId().compareTo(body.getUniqueId()) < 0))) index++;
        // A repeat offer of the same body at the same rank lands on its earlier copy and is
        // dropped.
        if (index < candidateCount && candidates[index].getUniqueId().equals(body.getUniqueId())) return;
        if (index >= candidates.length) { capacityMisses++; return; }
        // When the array is full, the lowest-ranked entry at the end is pushed out by the shift
        // below and counted as a miss.
        if (candidateCount == candidates.length) capacityMisses++; else candidateCount++;
        for (int j = candidateCount - 1; j > index; j--) { candidates[j] = candidates[j - 1]; candidateRanks[j] = candidateRanks[j - 1]; }
        candidates[index] = body; candidateRanks[index] = rank;
    }

    /**
     * Does nothing unless begin opened the tick. Candidates are admitted in rank order, then every
     * owner is sampled or marked with a gap.
     */
    void finish(ClientSubLevelContainer container) {
        if (!accepting) return; accepting = false;
        for (int i = 0; i < candidateCount; i++) {
            ClientSubLevel body = candidates[i];
            // With the table full, a candidate must displace an incumbent. Incumbents that still
            // have deliverable support, or that are inside their warm-up window, are never chosen.
            if (owners.size() == 32) {
                Owner victim = null; int victimRank = Integer.MAX_VALUE;
                for (Owner incumbent : owners.values()) {
                    if (incumbent.detector.hasDeliverableSupport(tick / 20.0) || tick <= incumbent.warmUntil) continue;
                    // An incumbent counts as relevant only if it was sampled reliably in this tick
                    // or the one before; otherwise it ranks 0.
                    int rank = incumbent.lastReliableTick >= tick - 1L ? relevance(incumbent.seenBody) : 0;
                    // Among equal ranks the victim is the incumbent with the larger UUID, which
                    // mirrors the candidate order.
                    if (victim == null || rank < victimRank || rank == victimRank && incumbent.id.compareTo(victim.id) > 0) {
                        victim = incumbent; victimRank = rank;
                    }
                }
                // The candidate wins only with a strictly higher rank, or an equal rank and a
                // smaller UUID than the victim; otherwise it is counted as a miss.
                if (victim == null || candidateRanks[i] < victimRank || candidateRanks[i] == victimRank && body.getUniqueId().compareTo(victim.id) >= 0) { capacityMisses++; continue; }
                owners.remove(victim.id);
            }
            Owner owner = new Owner(body.getUniqueId(), body, ++nextIncarnation, tick);
            // Relevant newcomers are protected from eviction for 4 ticks so they can build history
            // before detection can hold them.
            owner.warmUntil = candidateRanks[i] > 0 ? tick + 4L : Long.MIN_VALUE;
            // The constructor sets lastSeenTick to this tick and seenBody is set here, so the loop
            // below samples the new owner at once.
            owner.seenBody = body; owners.put(body.getUniqueId(), owner); candidates[i] = null;
        }
        candidateCount = 0;
        for (Owner owner : owners.values()) {
            // Owners not offered this tick get a gap, so detection never bridges the missing
            // interval.
            if (owner.lastSeenTick != tick || owner.seenBody == null) { owner.history.markGap(); continue; }
            ClientSubLevel body = owner.seenBody; owner.seenBody = null;
            // The same UUID arriving as a different body object starts a new incarnation and
            // discards the old history and detector.
            if (owner.bodyIdentity != body) owner.replace(body, ++nextIncarnation);
            // Any runtime failure while reading the body, such as a null container, becomes a gap
            // and an unavailable sample.
            try { Motion sample = capture(body, container, tick); observe(owner, sample); }
            catch (RuntimeException failure) { owner.history.markGap(); unavailableSamples++; }
        }
    }

    /**
     * Rank 1 when the per-tick displacement times 20 is finite, at least 1.02 times the speed, and
     * at most 2000; otherwise 0. For example, with speed 343, a move of 18 per tick gives 360 and
     * ranks 1, while 17 per tick gives 340 and ranks 0.
     */
    private int relevance(@Nullable ClientSubLevel body) {
        if (body == null) return 0;
        try {
            Pose3d a = body.logicalPose(); Pose3dc b = body.lastPose();
            if (a == null || b == null) return 0;
            double velocitySquared = a.position().distanceSquared(b.position()) * 400.0;
            return Double.isFinite(velocitySquared)
                    && velocitySquared >= speed * speed * 1.02 * 1.02
                    && velocitySquared <= 4E06 ? 1 : 0;
        } catch (RuntimeException unavailable) { return 0; }
    }

    /**
     * Lets the receive path open and close a tick when no body pass ran. After a fresh begin
     * nothing has been offered, so finish only marks gaps and ends acceptance.
     */
    void maintainReceiveTick(Object world, ResourceKey<Level> dimension, long tick, double speed) {
        if (this.tick != tick) begin(world, dimension, tick, speed, true);
        if (accepting) finish(null);
    }

    /**
     * The sample is marked bracketed when, among the 16 newest snapshots, one lies at or before
     * the tick pointer and one at or after it. The pointer becomes the publication time that
     * observe uses for ordering.
     */
    static Motion capture(ClientSubLevel body, ClientSubLevelContainer container, long tick) {
        Pose3dc pose = body.logicalPose(), previous = body.lastPose();
        double pointer = container.getInterpolation().getTickPointer();
        boolean before = false, after = false;
        ObjectArrayList<SubLevelSnapshotInterpolator.Snapshot> buffer = body.getInterpolator().buffer;
        // The snapshot buffer is locked while it is scanned, so appends from other holders of the
        // lock cannot interleave.
        synchronized (buffer) {
            // Scan the newest snapshots for ones on both sides of the interpolation pointer
            for (int i = buffer.size() - 1, visited = 0; i >= 0 && visited < 16; i--, visited++) {
                double time = buffer.get(i).gameTick();
                before |= time <= pointer; after |= time >= pointer;
                if (before && after) break;
            }
        }
        BoundingBox3ic bounds = body.getPlot().getBoundingBox();
        // Inclusive block extents, so equal min and max give 1; an inverted box is clamped to 0.
        double x = Math.max(0.0, bounds.maxX() + 1.0 - bounds.minX()), y = Math.max(0.0, bounds.maxY() + 1.0 - bounds.minY()), z = Math.max(0.0, bounds.maxZ() + 1.0 - bounds.minZ());
        double longest = Math.max(x, Math.max(y, z)), shortest = Math.min(x, Math.min(y, z)), middle = x + y + z - longest - shortest;
        // Length is the longest extent clamped to [2,128]. Radius is half the diagonal of the two
        // smaller extents, clamped to [1,64]. A 10×4×3 box gives length 10 and radius
        // 0.5·hypot(3,4)=2.5.
        return motion(pose, previous, pointer, before && after, Math.max(2.0, Math.min(128.0, longest)), Math.max(1.0, Math.min(64.0, 0.5 * Math.hypot(shortest, middle))));
    }

    static Motion motion(Pose3dc pose, Pose3dc previous, double publicationTime, boolean bracketed, double length, double radius) {
        Vec3 position = new Vec3(pose.position().x(), pose.position().y(), pose.position().z());
        // Velocity is the per-tick displacement times 20 ticks per second.
        Vec3 velocity = new Vec3((pose.position().x() - previous.position().x()) * 20.0, (pose.position().y() - previous.position().y()) * 20.0, (pose.position().z() - previous.position().z()) * 20.0);
        // A sample is reliable only if it is bracketed, the rotation point and scale did not
        // change between poses, position and velocity are finite, and speed is at most 2000.
        boolean reliable = bracketed && pose.rotationPoint().equals(previous.rotationPoint()) && pose.scale().equals(previous.scale()) && finite(position)
                && finite(velocity) && velocity.length() <= 2000.0;
        return new Motion(publicationTime, position, velocity, reliable, length, radius);
    }

    /**
     * Rejects appear as gaps in the history rather than as missing frames.
     */
    void observe(Owner owner, Motion sample) {
        // Publication time must strictly increase; this stops the same interpolated pose from
        // being appended twice.
        if (sample == null || !sample.reliable() || !Double.isFinite(sample.publicationTime()) || sample.publicationTime() <= owner.lastPublication) {
            owner.history.markGap(); unavailableSamples++; return;
        }
        owner.lastPublication = sample.publicationTime();
        // The continuity tracker may refuse a jump in motion; when it accepts, it supplies the
        // motion epoch stored in the frame.
        AcousticMotionEpochTracker.Observation continuity = owner.continuity.observe(tick, sample.position(), sample.velocity(), true, 2000.0);
        if (!continuity.accepted()) { owner.history.markGap(); unavailableSamples++; return; }
        // The frame is stamped with the game tick in seconds (tick/20), not with the interpolation
        // pointer.
        owner.history.appendSupport(new AcousticOwnerFrame(tick / 20.0, dimension, continuity.epoch(), sample.position(), sample.velocity(), true, sample.length(), sample.radius(), ListenerAttachmentDomain.EXTERNAL));
        owner.lastReliableTick = tick;
    }

    /**
     * Older entry point: it builds a clock snapshot from the current tick and System.nanoTime and
     * assumes a receiver at rest.
     */
    void sweep(SonicBoomDetector.ListenerSample listener, @Nullable UUID attached, SonicBoomPresentationController presentation) {
        sweep(listener, attached, presentation, new AcousticReceiveClock.Snapshot(tick / 20.0, System.nanoTime(), 1.0, 1L, "compatibility"), Vec3.ZERO);
    }

    /**
     * Runs at most once per tick and only once begin has bound a world. Owners are visited in UUID
     * order, so event counts and recorder rows come out in a stable order.
     */
    void sweep(SonicBoomDetector.ListenerSample listener, @Nullable UUID attached, SonicBoomPresentationController presentation, AcousticReceiveClock.Snapshot clock, Vec3 receiverVelocity) {
        if (listener == null || tick == lastSweep || world == null) return; lastSweep = tick;
        for (Owner owner : owners.values().stream().sorted(Comparator.comparing(o -> o.id)).toList()) {
            // Tells the presentation side which incarnation is current for this key.
            presentation.retainOwnerIncarnation(owner.key, owner.incarnation);
            // The detector is told whether this owner got a reliable sample this tick and whether
            // the listener rides on this craft.
            SonicBoomDetector.Detection detection = owner.detector.update(owner.history, listener, speed,
                    owner.lastReliableTick == tick, owner.id.equals(attached), SpraFlightRecorderHooks.sessionActive());
            owner.lastDetection = detection;
            // Arrivals the detector dropped for lack of event capacity are counted as detected
            // events too.
            detectedEvents += detection.arrivals().size() + detection.eventCapacityRejects();
            for (SonicBoomArrival arrival : detection.arrivals()) {
                BoomSignature signature = BoomSignature.from(arrival);
                var offered = presentation.offer(new BoomRequest(arrival, clock, listener.position(), receiverVelocity, "supported_client_pose", signature, 0L, OpenAlContextLifecycle.epoch(), false));
                if (!offered.accepted()) presentationRejects++;
                if (SpraFlightRecorderHooks.sessionActive()) record(owner, detection, arrival, offered.status().name());
            }
            // Once per 20 ticks a status row is written for each owner while a recorder session is
            // active.
            if (tick % 20L == 0 && SpraFlightRecorderHooks.sessionActive()) record(owner, detection, null, "status");
        }
    }

    /**
     * The running total adds every count; a recorder row is written only for a positive count.
     */
    void recordRequested(int count) {
        requestedLayers += count;
        if (count > 0) SpraFlightRecorderHooks.critical("sonic_boom_request", "requested_layers", "requestedLayers=" + count + " native_readiness=unconfirmed", count, tick);
    }

    void record(Owner owner, SonicBoomDetector.Detection d, @Nullable SonicBoomArrival a, String outcome) {
        // Only the first 64 rows per tick are written; the rest only increase diagnosticDrops.
        if (diagnosticRows++ >= 64) { diagnosticDrops++; return; }
        String detail = "owner=" + owner.id + " incarnation=" + owner.incarnation + " support=[" + owner.history.oldestSourceTimeSeconds() + "," + owner.history.newestSourceTimeSeconds()
                + "] frames=" + owner.history.size() + " gaps=" + d.evidence().unsupportedSegments() + " currentMach=" + d.mach().machNumber() + " mathRoots=" + (d.rootCount() < 0 ? "not_sampled" : d.rootCount())
                + " selectedRoots=" + d.evidence().selectedCount() + " completeScan=" + d.evidence().completeScan() + " completeCoverage=" + d.evidence().completeCoverage() + " candidates=" + d.shortlistedCandidates()
                + " edges=" + d.domainEdges() + " grazes=" + d.grazes() + " duplicates=" + d.duplicateRejects() + " overflow=" + d.eventCapacityRejects();
        if (a != null) detail += " classification=" + a.classification() + " direction=" + a.crossingDirection() + " idealArrival=" + a.receiveTimeSeconds()
                + " emission=" + a.emissionTimeSeconds() + " emissionMach=" + a.machNumber() + " motionEpoch=" + a.key().motionEpoch() + " mediumEpoch=" + a.key().mediumEpoch()
                + " listenerEpoch=" + a.key().listenerAcousticEpoch() + " supportIds=" + a.key().supportStartOrdinal() + ":" + a.key().supportEndOrdinal();
        SpraFlightRecorderHooks.critical("sonic_boom", outcome, detail, d.arrivals().size(), tick);
    }

    /**
     * Returns the UUID of the body this entity is tracking, or null for other entities or a
     * removed body.
     */
    @Nullable static UUID attachedOwner(@Nullable Entity entity) {
        if (!(entity instanceof EntityMovementExtension tracking)) return null;
        SubLevel body = tracking.sable$getTrackingSubLevel();
        return body != null && !body.isRemoved() ? body.getUniqueId() : null;
    }

    /**
     * Returns null when the entity rides no live client body or when reading the body fails. The
     * reported velocity is taken at the listener position, and it is usable only when the capture
     * is bracketed and the velocity passes the usability check.
     */
    @Nullable static ListenerAcousticEpochTracker.MotionSupport receiverMotion(@Nullable Entity entity, Vec3 position, ClientLevel level, long tick) {
        if (!(entity instanceof EntityMovementExtension tracking)) return null;
        SubLevel subject = tracking.sable$getTrackingSubLevel();
        if (!((Object) subject instanceof ClientSubLevel body) || subject.isRemoved()) return null;
        try {
            Motion sample = capture(body, ClientSubLevelContainer.getContainer(level), tick);
            Vec3 velocity = SablePointVelocity.velocityAtWorld(body.logicalPose(), body.lastPose(), position);
            return new ListenerAcousticEpochTracker.MotionSupport(subject, 0L, velocity,
                    sample.reliable() && SablePointVelocity.isUsableVelocity(velocity));
        } catch (RuntimeException unavailable) { return null; }
    }

    @Nullable Owner owner(UUID id) { return owners.get(id); }
    int size() { return owners.size(); }
    long capacityMisses() { return capacityMisses; }
    long detectedEvents() { return detectedEvents; }
    long presentationRejects() { return presentationRejects; }

    String diagnostics() {
        return "bodyOwners=" + owners.size() + " bodyCapacityMisses=" + capacityMisses + " bodyUnavailable=" + unavailableSamples
                + " physicalEvents=" + detectedEvents + " presentationRejects=" + presentationRejects
                + " requestedLayers=" + requestedLayers + " bodyDiagnosticDrops=" + diagnosticDrops;
    }

    /**
     * Resets tick and lastSweep to the sentinel so the next begin opens a tick. Counters and
     * nextIncarnation are kept.
     */
    void clear() {
        owners.clear(); Arrays.fill(candidates, null); candidateCount = 0; accepting = false; world = null; dimension = null; lastSweep = tick = Long.MIN_VALUE; speed = Double.NaN;
    }

    private static boolean finite(Vec3 v) { return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }
    record Motion(double publicationTime, Vec3 position, Vec3 velocity, boolean reliable, double length, double radius) {}
    /**
     * Per-craft state. The key stays fixed for the UUID, while the history, continuity tracker and
     * detector belong to the current incarnation.
     */
    static final class Owner {
        final UUID id; final PhysicalAcousticOwnerKey key; final AcousticOwnerHistory history = new AcousticOwnerHistory();
        final AcousticMotionEpochTracker continuity = new AcousticMotionEpochTracker();
        /**
         * seenBody is set by offer and consumed by finish. warmUntil is set only when the owner is
         * admitted.
         */
        SonicBoomDetector detector; Object bodyIdentity; ClientSubLevel seenBody; long incarnation; long lastSeenTick; long lastReliableTick = Long.MIN_VALUE; long warmUntil = Long.MIN_VALUE; double lastPublication = Double.NEGATIVE_INFINITY; SonicBoomDetector.Detection lastDetection;
        Owner(UUID id, Object identity, long incarnation, long tick) { this.id = id; key = new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_CRAFT, id.toString()); lastSeenTick = tick; replace(identity, incarnation); }
        /**
         * Resets everything tied to the old body, including the publication guard and the last
         * reliable tick, so the new incarnation starts empty.
         */
        void replace(Object identity, long incarnation) { bodyIdentity = identity; this.incarnation = incarnation; history.clear(); continuity.clear(); detector = new SonicBoomDetector(key, incarnation); lastPublication = Double.NEGATIVE_INFINITY; lastReliableTick = Long.MIN_VALUE; }
    }
}
