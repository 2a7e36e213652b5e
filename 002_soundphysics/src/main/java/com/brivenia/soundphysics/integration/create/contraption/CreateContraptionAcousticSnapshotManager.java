/*
 * Rebuilds a snapshot of every live Create contraption in the client level after each client tick
 * and publishes it through an atomic reference that readers poll. Geometry copies are cached per
 * entity UUID and recopied only when the Contraption object changes, the host id changes, the
 * entity is marked dirty, or an earlier attempt left a retry flag. Spaces are hashed into pose and
 * topology signatures, and the matching version counters advance only when a signature changes or
 * the level changes. A missing level or disabled config clears all state. A thrown build publishes
 * an empty failure snapshot with fresh versions.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionHandler;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Publishes contraption snapshots on client tick and owns the geometry cache. */
final class CreateContraptionAcousticSnapshotManager {
    /**
     * Starts at EMPTY and is only ever set to non-null snapshots, so current() never returns null.
     */
    private static final AtomicReference<CreateContraptionAcousticSnapshot> PUBLICATION =
            new AtomicReference<>(CreateContraptionAcousticSnapshot.EMPTY);
    /**
     * A plain HashMap, read and written only inside build() and the clearing paths.
     */
    private static final Map<UUID, CacheEntry> GEOMETRY_CACHE = new HashMap<>();
    /**
     * A concurrent set, so markGeometryDirty writes into it independently of the plain cache map.
     */
    private static final Set<UUID> DIRTY_GEOMETRY = ConcurrentHashMap.newKeySet();
    private static CreateContraptionHostResolver hostResolver =
            CreateContraptionHostResolver.root();
    private static @Nullable ClientLevel lastLevel;
    private static long nextGeometryRevision = 1L;
    private static long nextPoseVersion = 1L;
    private static long nextTopologyVersion = 1L;
    private static long currentPoseVersion;
    private static long currentTopologyVersion;
    /**
     * Long.MIN_VALUE is the "no previous signature" sentinel, restored on level change, failure
     * and clear.
     */
    private static long lastPoseSignature = Long.MIN_VALUE;
    private static long lastTopologySignature = Long.MIN_VALUE;
    /**
     * Replaced with a new object each time the topology version advances, so holders of the old
     * identity can tell it is outdated.
     */
    private static Object geometryCacheIdentity = new Object();

    private CreateContraptionAcousticSnapshotManager() {}

    /**
     * Changing the resolver wipes the published snapshot and every cache, since cached host ids
     * came from the old resolver.
     */
    static void setHostResolver(@Nullable CreateContraptionHostResolver resolver) {
        hostResolver = resolver == null ? CreateContraptionHostResolver.root() : resolver;
        clear();
    }

    static CreateContraptionAcousticSnapshot current() {
        return PUBLICATION.get();
    }

    static @Nullable CreateContraptionAcousticSnapshot currentForLevel(
            @Nullable ClientLevel level) {
        CreateContraptionAcousticSnapshot snapshot = PUBLICATION.get();
        // Returns null rather than EMPTY when the published snapshot belongs to another level.
        return snapshot.currentFor(level) ? snapshot : null;
    }

    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // CONFIG is null-checked before its quality policy is read.
        if (level == null || SoundPhysicsMod.CONFIG == null
                || !SoundPhysicsMod.CONFIG.quality.policy().enabled()
                || !CreateContraptionAcousticIntegration.enabled()) {
            clear();
            return;
        }
        // Catching Throwable means even errors from build() end in a failure snapshot instead of
        // leaving the previous one published.
        try {
            publish(build(level));
        } catch (Throwable throwable) {
            CreateContraptionAcousticDiagnostics.recordInternalOverlayFailure(
                    "snapshot_publication", throwable);
            publishFailure(level);
        }
    }

    static void markGeometryDirty(UUID entityId) {
        if (entityId != null) DIRTY_GEOMETRY.add(entityId);
    }

    static void clear() {
        PUBLICATION.set(CreateContraptionAcousticSnapshot.EMPTY);
        clearMutableState();
    }

    static void clearForLevel(ClientLevel level) {
        // Matches by reference against either the tracked level or the published snapshot's level.
        if (lastLevel == level || PUBLICATION.get().level() == level) clear();
    }

    static int geometryCacheSize() {
        return GEOMETRY_CACHE.size();
    }

    @SuppressWarnings("unchecked")
    private static CreateContraptionAcousticSnapshot build(ClientLevel level) {
        CreateContraptionAcousticDiagnostics.recordPublicationBuild();
        boolean levelChanged = level != lastLevel;
        // A new level invalidates every cached geometry and dirty mark and resets both signatures.
        // The levelChanged flag later forces both versions to advance even if the hashes happen to
        // match.
        if (levelChanged) {
            GEOMETRY_CACHE.clear();
            DIRTY_GEOMETRY.clear();
            CreateContraptionAcousticOverlay.clearDynamicSoundState();
            lastPoseSignature = Long.MIN_VALUE;
            lastTopologySignature = Long.MIN_VALUE;
            lastLevel = level;
        }
        // Create's map is read through an unchecked cast via Object to the weak-reference entity
        // map type.
        Map<Integer, WeakReference<AbstractContraptionEntity>> loaded =
                (Map<Integer, WeakReference<AbstractContraptionEntity>>)
                        (Object) ContraptionHandler.loadedContraptions.get(level);
        List<AbstractContraptionEntity> entities = new ArrayList<>(loaded.size());
        int staleExclusions = 0;
        for (WeakReference<AbstractContraptionEntity> reference : loaded.values()) {
            AbstractContraptionEntity entity = reference == null ? null : reference.get();
            // Cleared references, entities now in another level, and dead entities are counted as
            // stale instead of being used.
            if (entity == null || entity.level() != level || !entity.isAlive()) {
                staleExclusions++;
            } else {
                entities.add(entity);
            }
        }
        // Sorting by UUID string fixes the order in which geometry revisions are handed out and
        // Windrush publication runs.
        entities.sort(Comparator.comparing(entity -> entity.getUUID().toString()));
        // One resolver session is opened per build and shared by every entity in it.
        CreateContraptionHostResolver.Session hosts = hostResolver.begin(level);
        List<CreateContraptionAcousticSpace> spaces = new ArrayList<>(entities.size());
        Set<UUID> observed = new HashSet<>();
        int transformFailures = 0;
        int hostFailures = 0;
        int outOfHostBounds = 0;

        for (AbstractContraptionEntity entity : entities) {
            UUID entityId = entity.getUUID();
            Contraption contraption = entity.getContraption();
            if (entityId == null || contraption == null) {
                staleExclusions++;
                continue;
            }
            // The id is recorded as observed before host resolution, so an entity whose host fails
            // keeps its cache entry for a later retry.
            observed.add(entityId);
            CreateContraptionHostResolver.Resolution resolution;
            boolean recordedHostFailure = false;
            try {
                resolution = hosts.resolve(entity);
            } catch (Throwable throwable) {
                CreateContraptionAcousticDiagnostics.recordHostFailure(
                        "resolver_exception", throwable);
                recordedHostFailure = true;
                // An exception becomes a failed resolution whose reason carries the exception's
                // simple class name. The flag stops the failure from being recorded twice below.
                resolution = CreateContraptionHostResolver.Resolution.failed(
                        "resolver_" + throwable.getClass().getSimpleName());
            }
            if (resolution == null || resolution.failed() || resolution.host() == null) {
                hostFailures++;
                if (!recordedHostFailure) {
                    CreateContraptionAcousticDiagnostics.recordHostFailure(
                            resolution == null ? "null_resolution" : resolution.reason(), null);
                }
                CacheEntry previous = GEOMETRY_CACHE.get(entityId);
                // Flagging the existing entry forces a geometry recopy once the host resolves
                // again.
                if (previous != null) previous.validationRetry = true;
                continue;
            }
            CreateContraptionAcousticHost host = resolution.host();

            CacheEntry cached = GEOMETRY_CACHE.get(entityId);
            // remove() consumes the dirty mark here; if the copy below fails, the retry flag keeps
            // the rebuild pending.
            boolean dirty = DIRTY_GEOMETRY.remove(entityId);
            // The Contraption is compared by identity through a weak reference, so a collected or
            // swapped contraption reads as a replacement.
            boolean replacement = cached == null || cached.contraption.get() != contraption;
            boolean hostTransition = cached == null || !cached.hostId.equals(host.acousticId());
            // When replacement is false, cached is non-null, so reading validationRetry cannot
            // dereference null.
            boolean rebuild = replacement || hostTransition || dirty || cached.validationRetry;
            if (rebuild) {
                boolean priorGeometry = cached != null && cached.geometry != null;
                try {
                    // The revision counter is incremented before the copy runs, so every attempt
                    // consumes a revision, even a null or failing one. Each rebuilt geometry
                    // therefore feeds a new value into the topology signature.
                    CreateContraptionGeometry geometry = CreateContraptionGeometry.copyOf(
                            contraption.getBlocks(), nextGeometryRevision++);
                    if (geometry == null) {
                        // No geometry yet; the copy is retried on a later tick.
                        GEOMETRY_CACHE.put(entityId, new CacheEntry(
                                new WeakReference<>(contraption), host.acousticId(), null, true));
                        continue;
                    }
                    // The fresh entry starts with no Windrush pose, tick or providers, so motion
                    // tracking restarts after any rebuild.
                    cached = new CacheEntry(
                            new WeakReference<>(contraption), host.acousticId(), geometry, false);
                    GEOMETRY_CACHE.put(entityId, cached);
                    CreateContraptionAcousticDiagnostics.recordGeometryBuild(priorGeometry);
                } catch (Throwable throwable) {
                    CreateContraptionAcousticDiagnostics.recordInternalOverlayFailure(
                            "geometry_copy", throwable);
                    GEOMETRY_CACHE.put(entityId, new CacheEntry(
                            new WeakReference<>(contraption), host.acousticId(), null, true));
                    continue;
                }
            }

            // Entities without usable cached geometry produce no space this tick.
            if (cached == null || cached.geometry == null) continue;
            PoseSample poseSample;
            boolean recordedTransformFailure = false;
            try {
                poseSample = samplePose(entity, host);
            } catch (Throwable throwable) {
                CreateContraptionAcousticDiagnostics.recordTransformFailure(
                        "pose_sampling", throwable);
                recordedTransformFailure = true;
                poseSample = null;
            }
            if (poseSample == null) {
                transformFailures++;
                if (!recordedTransformFailure) {
                    CreateContraptionAcousticDiagnostics.recordTransformFailure(
                            "invalid_affine_pose", null);
                }
                // The retry flag makes the next tick recopy the geometry as well as resample the
                // pose.
                cached.validationRetry = true;
                continue;
            }
            CreateContraptionAcousticDiagnostics.recordPoseSample();

            CreateContraptionAcousticSpace space = new CreateContraptionAcousticSpace(
                    entityId, entity.getClass().getName(), cached.geometry,
                    poseSample.createToRoot(), host);
            CreateContraptionPose poseInHost = poseSample.createToHost();
            // The contraption's local bounds, moved into host space, are checked against the host.
            // A space outside them is only counted and recorded, and is still published.
            if (!host.containsLocalBounds(poseInHost.transformBounds(
                    cached.geometry.localBounds()))) {
                outOfHostBounds++;
                CreateContraptionAcousticDiagnostics.recordOutOfHostBounds(space.acousticId());
            }
            spaces.add(space);
            // The previous root pose and game tick are stored on the cache entry so the next
            // Windrush publish sees the motion since the last sample.
            if (CreateContraptionAcousticIntegration.sableHostSupport()) {
                cached.windrushProviders = CreateContraptionWindrush.publish(
                        level, entity, space, cached.windrushPreviousPose,
                        cached.windrushPreviousTick, cached.windrushProviders);
                cached.windrushPreviousPose = poseSample.createToRoot();
                cached.windrushPreviousTick = level.getGameTime();
            }
        }

        // Cache entries and dirty marks for entities not seen this tick are dropped. This includes
        // entities excluded as stale, whose geometry will be recopied if they return.
        GEOMETRY_CACHE.keySet().removeIf(entityId -> !observed.contains(entityId));
        DIRTY_GEOMETRY.removeIf(entityId -> !observed.contains(entityId));
        // The id order keeps both signature hashes independent of map iteration order.
        spaces.sort(Comparator.comparing(CreateContraptionAcousticSpace::acousticId));
        CreateContraptionAcousticDiagnostics.recordStaleExclusions(staleExclusions);
        long poseSignature = poseSignature(spaces);
        long topologySignature = topologySignature(spaces, hostFailures);
        // Versions only advance on a real change. For example, a build whose spaces all keep the
        // same pose signatures reuses currentPoseVersion.
        if (levelChanged || poseSignature != lastPoseSignature) {
            currentPoseVersion = nextPoseVersion++;
            lastPoseSignature = poseSignature;
        }
        if (levelChanged || topologySignature != lastTopologySignature) {
            currentTopologyVersion = nextTopologyVersion++;
            lastTopologySignature = topologySignature;
            geometryCacheIdentity = new GeometryIdentity(level, currentTopologyVersion);
        }
        // Passing a null index lets the snapshot constructor build it from the sorted spaces.
        return new CreateContraptionAcousticSnapshot(
                level, level.getGameTime(), currentPoseVersion, poseSignature,
                currentTopologyVersion, topologySignature, spaces, null,
                geometryCacheIdentity, staleExclusions, transformFailures, hostFailures,
                outOfHostBounds);
    }

    /**
     * Builds two affine poses by pushing the origin and the three unit axes through the entity's
     * toGlobalVector at partial tick 1.0. The resulting host-space points give the Create-to-host
     * pose, and the same points mapped through host.toRoot give the Create-to-root pose. For a
     * contraption moved by (10,0,0) without rotation, the origin maps to (10,0,0) and the unit X
     * to (11,0,0). If either pose cannot be formed, the method returns null.
     */
    private static PoseSample samplePose(
            AbstractContraptionEntity entity,
            CreateContraptionAcousticHost host) {
        Vec3 hostOrigin = entity.toGlobalVector(Vec3.ZERO, 1.0F);
        Vec3 hostUnitX = entity.toGlobalVector(new Vec3(1.0, 0.0, 0.0), 1.0F);
        Vec3 hostUnitY = entity.toGlobalVector(new Vec3(0.0, 1.0, 0.0), 1.0F);
        Vec3 hostUnitZ = entity.toGlobalVector(new Vec3(0.0, 0.0, 1.0), 1.0F);
        CreateContraptionPose createToHost = CreateContraptionPose.fromSamples(
                hostOrigin, hostUnitX, hostUnitY, hostUnitZ);
        CreateContraptionPose createToRoot = CreateContraptionPose.fromSamples(
                host.toRoot(hostOrigin), host.toRoot(hostUnitX), host.toRoot(hostUnitY),
                host.toRoot(hostUnitZ));
        if (createToHost == null || createToRoot == null) return null;
        return new PoseSample(createToHost, createToRoot);
    }

    /**
     * Covers only ids and pose signatures of each space and its host, so moving contraptions
     * change this hash but not the topology hash.
     */
    private static long poseSignature(List<CreateContraptionAcousticSpace> spaces) {
        // The same fixed seed starts both signature hashes.
        long hash = 0xcbf29ce484222325L;
        for (CreateContraptionAcousticSpace space : spaces) {
            hash = CreateAcousticHash.mix(hash, space.acousticId());
            hash = CreateAcousticHash.mix(hash, space.pose().signature());
            hash = CreateAcousticHash.mix(hash, space.host().poseSignature());
        }
        return hash;
    }

    /**
     * Covers each space's geometry revision, geometry topology and host membership, with the host
     * failure count mixed in first. A change in how many hosts fail therefore also advances the
     * topology version.
     */
    private static long topologySignature(
            List<CreateContraptionAcousticSpace> spaces,
            int hostFailures) {
        long hash = CreateAcousticHash.mix(0xcbf29ce484222325L, hostFailures);
        for (CreateContraptionAcousticSpace space : spaces) {
            hash = CreateAcousticHash.mix(hash, space.acousticId());
            hash = CreateAcousticHash.mix(hash, space.geometry().revision());
            hash = CreateAcousticHash.mix(hash, space.geometry().topologySignature());
            hash = CreateAcousticHash.mix(hash, space.host().membershipSignature());
        }
        return hash;
    }

    private static void publish(CreateContraptionAcousticSnapshot snapshot) {
        PUBLICATION.set(snapshot);
    }

    /**
     * Both versions advance unconditionally, and both last signatures reset to the sentinel so the
     * next successful build advances them again. transformFailures is set to 1 and every space is
     * dropped, while the geometry cache itself is kept.
     */
    private static void publishFailure(ClientLevel level) {
        long topology = nextTopologyVersion++;
        currentTopologyVersion = topology;
        currentPoseVersion = nextPoseVersion++;
        lastTopologySignature = Long.MIN_VALUE;
        lastPoseSignature = Long.MIN_VALUE;
        geometryCacheIdentity = new GeometryIdentity(level, topology);
        PUBLICATION.set(new CreateContraptionAcousticSnapshot(
                level, level.getGameTime(), currentPoseVersion, Long.MIN_VALUE,
                topology, Long.MIN_VALUE, List.of(), Map.of(),
                geometryCacheIdentity, 0, 1, 0, 0));
    }

    /**
     * The next* counters are not reset, so versions keep increasing across clears and never repeat
     * an earlier value.
     */
    private static void clearMutableState() {
        GEOMETRY_CACHE.clear();
        DIRTY_GEOMETRY.clear();
        lastLevel = null;
        lastPoseSignature = Long.MIN_VALUE;
        lastTopologySignature = Long.MIN_VALUE;
        currentPoseVersion = 0L;
        currentTopologyVersion = 0L;
        geometryCacheIdentity = new Object();
    }

    /**
     * Per-entity cache of copied geometry together with the host id and contraption it was copied
     * for, plus Windrush motion state carried between ticks.
     */
    private static final class CacheEntry {
        private final WeakReference<Contraption> contraption;
        private final String hostId;
        private final @Nullable CreateContraptionGeometry geometry;
        /**
         * Set when a host, copy or pose step fails, forcing a rebuild on the next tick that
         * reaches this entity.
         */
        private boolean validationRetry;
        private @Nullable CreateContraptionPose windrushPreviousPose;
        private @Nullable CreateContraptionWindrush.Prepared windrushProviders;
        /**
         * Long.MIN_VALUE means no earlier Windrush sample exists.
         */
        private long windrushPreviousTick = Long.MIN_VALUE;

        private CacheEntry(WeakReference<Contraption> contraption, String hostId,
                @Nullable CreateContraptionGeometry geometry, boolean validationRetry) {
            this.contraption = contraption;
            this.hostId = hostId;
            this.geometry = geometry;
            this.validationRetry = validationRetry;
        }
    }

    /**
     * Record equality makes two identities equal only when both the level's domain key and the
     * topology version match.
     */
    private record GeometryIdentity(
            AcousticDomainKey level,
            long topologyVersion) {
        private GeometryIdentity(ClientLevel level, long topologyVersion) {
            this(AcousticDomainKey.of(
                    level, "create-root"), topologyVersion);
        }
    }

    private record PoseSample(
            CreateContraptionPose createToHost,
            CreateContraptionPose createToRoot) {}
}
