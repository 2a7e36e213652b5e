/*
 * Caches, for the whole process, the free-space topology of single blocks and the patch-level
 * transitions across each block face, so that repeated acoustic evaluations reuse structural work.
 * Callers open a WorkSession through shared, fresh or portalLocal. Its topology and localFace
 * methods first check the session's own maps, then the two static LRU maps under SHARED policy,
 * and only then compute through CollisionShapeTopology, publishing the result when allowed. Every
 * shared key carries a StructuralAuthority, so results from a different scene, domain or revision
 * never match. Scene, space and level objects inside keys are held only weakly.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSpace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;

/**
 * Shared local-to-local free-space topology.
 *
 * <p>Caches the free-space topology of single blocks and the face-to-face
 * transitions between adjacent blocks, computed from overlaps of their face
 * patches.
 */
final class MultipathStructuralTopologyCache {

    /**
     * Smallest overlap extent along either face axis for two patches to count as touching;
     * intersect returns null at or below it.
     */
    private static final double MIN_FACE_AREA = 1.0e-8;

    // Upper bounds on retained entries; least recently used entries are evicted first.
    static final int MAX_BLOCK_TOPOLOGIES = 16_384;
    static final int MAX_LOCAL_FACES = 65_536;

    /**
     * Each WorkSession takes the next value, so an Entry can tell whether the session reading it
     * is the one that inserted it.
     */
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong();
    /**
     * Both static maps are access-ordered, so even get reorders them; every access therefore
     * synchronizes on the map object itself.
     */
    private static final Map<BlockKey, Entry<CollisionShapeTopology.Topology>> BLOCK_TOPOLOGIES =
            accessOrderedMap(MAX_BLOCK_TOPOLOGIES);
    /**
     * Face results, keyed like blocks plus the face direction and bounded separately from block
     * topologies.
     */
    private static final Map<FaceKey, Entry<LocalFaceTopology>> LOCAL_FACES =
            accessOrderedMap(MAX_LOCAL_FACES);

    private MultipathStructuralTopologyCache() {
    }

    /**
     * SHARED reads and writes the static maps; BYPASS uses only the session's own maps and never
     * reads or publishes shared entries.
     */
    enum StoragePolicy { SHARED, BYPASS }

    /**
     * groupId labels what this session inserts, so that reuse of another group's entries can be
     * reported in Stats.
     */
    static WorkSession shared(AcousticScene scene, long structuralRevision,
                              @Nullable String groupId) {
        return new WorkSession(structuralAuthority(scene, structuralRevision),
                groupId, StoragePolicy.SHARED);
    }

    /**
     * Same authority as shared, but BYPASS and no group, so every topology and face is recomputed
     * within the session.
     */
    static WorkSession fresh(AcousticScene scene, long structuralRevision) {
        return new WorkSession(structuralAuthority(scene, structuralRevision),
                null, StoragePolicy.BYPASS);
    }

    /**
     * Per-block authorities come from the scene's portal block identities (see blockAuthority);
     * this session-level authority supplies only the domain, together with the given identity and
     * revision 0.
     */
    static WorkSession portalLocal(AcousticScene scene, Object authorityIdentity) {
        return new WorkSession(
                new StructuralAuthority(new SceneIdentity(authorityIdentity, false),
                        new DomainIdentity(scene.acousticDomainKey()), 0L),
                null, StoragePolicy.SHARED, scene);
    }

    /**
     * Each map is cleared under its own lock, so the two clears are not atomic with respect to
     * each other.
     */
    static void clear() {
        synchronized (BLOCK_TOPOLOGIES) { BLOCK_TOPOLOGIES.clear(); }
        synchronized (LOCAL_FACES) { LOCAL_FACES.clear(); }
    }

    static int blockTopologyCountForTests() {
        synchronized (BLOCK_TOPOLOGIES) { return BLOCK_TOPOLOGIES.size(); }
    }

    static int localFaceCountForTests() {
        synchronized (LOCAL_FACES) { return LOCAL_FACES.size(); }
    }

    /** Strongly held identity payloads of every cached authority. */
    static List<Object> retainedAuthorityPayloadsForTests() {
        List<Object> payloads = new ArrayList<>();
        synchronized (BLOCK_TOPOLOGIES) {
            for (BlockKey key : BLOCK_TOPOLOGIES.keySet()) retainedPayload(key.authority(), payloads);
        }
        synchronized (LOCAL_FACES) {
            for (FaceKey key : LOCAL_FACES.keySet()) retainedPayload(key.authority(), payloads);
        }
        // The returned list is an unmodifiable copy that is detached from the maps.
        return List.copyOf(payloads);
    }

    /**
     * An authority contributes its scene and domain strong payloads. A list, which is the
     * composite face authority of portal sessions, is walked child by child. Nulls are skipped,
     * and this includes weakly held wrappers, whose strongIdentity is null.
     */
    private static void retainedPayload(Object value, List<Object> payloads) {
        if (value instanceof StructuralAuthority authority) {
            retainedPayload(authority.scene().strongIdentity, payloads);
            retainedPayload(authority.domain().strongIdentity, payloads);
        } else if (value instanceof List<?> list) {
            for (Object child : list) retainedPayload(child, payloads);
        } else if (value != null) {
            payloads.add(value);
        }
    }

    /** Deterministically cross both hard bounds with tiny structural records. */
    static void populateToBoundsForTests() {
        // Starting empty makes the resulting sizes predictable.
        clear();
        StructuralAuthority authority = new StructuralAuthority(
                new SceneIdentity("synthetic-test-authority", false),
                new DomainIdentity(AcousticDomainKey.unknown()), 1L);
        Entry<CollisionShapeTopology.Topology> blockEntry =
                new Entry<>(CollisionShapeTopology.Topology.blocked(), 0L, null);
        LocalFaceTopology emptyFace = new LocalFaceTopology(Map.of(), false);
        Entry<LocalFaceTopology> faceEntry = new Entry<>(emptyFace, 0L, null);
        synchronized (BLOCK_TOPOLOGIES) {
            // Runs MAX_BLOCK_TOPOLOGIES + 1 times (16,385 distinct positions), so
            // removeEldestEntry evicts the first key and the size settles at exactly the bound.
            for (long i = 0; i <= MAX_BLOCK_TOPOLOGIES; i++) {
                BLOCK_TOPOLOGIES.put(new BlockKey(authority, "synthetic", i), blockEntry);
            }
        }
        synchronized (LOCAL_FACES) {
            for (long i = 0; i <= MAX_LOCAL_FACES; i++) {
                // Direction cycles through the enum values; the positions alone already make all
                // 65,537 keys distinct.
                LOCAL_FACES.put(new FaceKey(authority, "synthetic", i,
                        Direction.values()[(int) (i % Direction.values().length)]), faceEntry);
            }
        }
    }

    /** True when any cached authority still strongly holds a scene or space object. */
    static boolean retainsSceneOrSpaceWrapperForTests() {
        // SceneIdentity and DomainIdentity store scene and space objects only weakly, so a true
        // result means some key kept one in strongIdentity.
        synchronized (BLOCK_TOPOLOGIES) {
            for (BlockKey key : BLOCK_TOPOLOGIES.keySet()) {
                Object scene = key.authority().scene().strongIdentity;
                if (scene instanceof AcousticScene || scene instanceof AcousticSpace ||
                        key.authority().domain().strongIdentity instanceof AcousticScene ||
                        key.authority().domain().strongIdentity instanceof AcousticSpace) {
                    return true;
                }
            }
        }
        synchronized (LOCAL_FACES) {
            for (FaceKey key : LOCAL_FACES.keySet()) {
                Object scene = key.authority().scene().strongIdentity;
                if (scene instanceof AcousticScene || scene instanceof AcousticSpace ||
                        key.authority().domain().strongIdentity instanceof AcousticScene ||
                        key.authority().domain().strongIdentity instanceof AcousticSpace) {
                    return true;
                }
            }
        }
        return false;
    }

    static StructuralAuthority structuralAuthority(AcousticScene scene,
                                                   long structuralRevision) {
        // A null scene yields a null identity and the unknown domain; the SceneIdentity then has
        // no referent and hash 0, and two such identities compare equal.
        Object identity = scene == null ? null : scene.geometryCacheIdentity();
        AcousticDomainKey domain = scene == null
                ? AcousticDomainKey.unknown()
                : scene.acousticDomainKey();
        // The flag is true when the geometry identity is the scene object itself, which
        // SceneIdentity then holds only weakly.
        return new StructuralAuthority(
                new SceneIdentity(identity, identity == scene), new DomainIdentity(domain),
                structuralRevision);
    }

    /**
     * Access order plus removeEldestEntry gives LRU eviction. Inserting the (limit+1)th entry
     * removes the least recently accessed one, so the size never stays above limit.
     */
    private static <K, V> Map<K, V> accessOrderedMap(int limit) {
        return new LinkedHashMap<>(128, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > limit;
            }
        };
    }

    /**
     * Holds per-evaluation state: memo maps for topologies, faces and per-direction results, the
     * blocks whose topology must not be shared, and counters read through stats. Only the static
     * maps are locked; the session's own fields have no locking.
     */
    static final class WorkSession {
        private final StructuralAuthority authority;
        @Nullable private final String groupId;
        private final StoragePolicy policy;
        /**
         * Non-null only in portalLocal sessions, where it switches blockAuthority and face keys to
         * per-block authorities.
         */
        private final AcousticScene portalScene;
        /**
         * Memoises per-block authorities in portal sessions, so that portalBlockIdentity is asked
         * once per ref per session.
         */
        private final Map<AcousticBlockRef, StructuralAuthority> localAuthorities =
                new LinkedHashMap<>();
        private final long sessionId = NEXT_SESSION_ID.incrementAndGet();
        private final Map<AcousticBlockRef, CollisionShapeTopology.Topology> evaluationTopologies =
                new LinkedHashMap<>();
        private final Map<LocalDirectionRef, LocalFaceTopology> evaluationFaces =
                new LinkedHashMap<>();
        /**
         * Holds keys whose lookup reported the result as not cacheable; faces touching such blocks
         * are not published either. It is filled under both policies.
         */
        private final Set<BlockKey> nonCacheableBlocks = new HashSet<>();
        private final Map<DirectionRefKey, Integer> supportMasks = new LinkedHashMap<>();
        private final Map<DirectionRefKey, Boolean> parallelPassages = new LinkedHashMap<>();
        private long blockHits;
        private long blockBuilds;
        private long faceHits;
        private long faceBuilds;
        private long topologyLookupHits;
        private long topologyLookupMisses;
        private long avoidedTopologyLookups;
        /**
         * Time spent building topologies and faces; shared and session hits add nothing.
         */
        private long structuralBuildNanos;
        /**
         * reused is set when an entry inserted by another session is read; crossGroupReuse is set
         * when that entry's owner group differs from this session's.
         */
        private boolean reused;
        private boolean crossGroupReuse;

        private WorkSession(StructuralAuthority authority, @Nullable String groupId,
                            StoragePolicy policy) {
            this(authority, groupId, policy, null);
        }

        private WorkSession(StructuralAuthority authority, @Nullable String groupId,
                            StoragePolicy policy, AcousticScene portalScene) {
            this.portalScene = portalScene;
            this.authority = authority;
            this.groupId = groupId;
            this.policy = policy;
        }

        /**
         * Outside portal sessions every block uses the session authority. In portal sessions a
         * block's authority takes the portal identity and revision but keeps the session's domain,
         * and the identity is held weakly when it is the portal scene itself.
         */
        private StructuralAuthority blockAuthority(AcousticBlockRef ref) {
            return portalScene == null ? authority :
                    localAuthorities.computeIfAbsent(ref, ignored -> {
                        AcousticScene.PortalBlockKey block = portalScene.portalBlockIdentity(ref);
                        return new StructuralAuthority(
                                new SceneIdentity(block.identity(),
                                        block.identity() == portalScene),
                                authority.domain(), block.revision());
                    });
        }

        /**
         * Resolves a block's topology in three tiers: the session memo, then the static map
         * (SHARED only), then CollisionShapeTopology.lookup. The value returned is also recorded
         * in the session memo, so later calls in this session get the same object.
         */
        CollisionShapeTopology.Topology topology(AcousticBlockRef ref) {
            CollisionShapeTopology.Topology local = evaluationTopologies.get(ref);
            // A session hit counts as a block hit, a lookup hit and an avoided lookup.
            if (local != null) {
                blockHits++;
                topologyLookupHits++;
                avoidedTopologyLookups++;
                return local;
            }
            BlockKey key = new BlockKey(blockAuthority(ref),
                    ref.space().acousticId(), ref.pos().asLong());
            if (policy == StoragePolicy.SHARED) {
                Entry<CollisionShapeTopology.Topology> cached;
                synchronized (BLOCK_TOPOLOGIES) { cached = BLOCK_TOPOLOGIES.get(key); }
                // A shared hit counts as an avoided lookup but not as a lookup hit, since no
                // lookup ran.
                if (cached != null) {
                    blockHits++;
                    avoidedTopologyLookups++;
                    recordReuse(cached);
                    evaluationTopologies.put(ref, cached.value());
                    return cached.value();
                }
            }
            long started = System.nanoTime();
            CollisionShapeTopology.Lookup lookup = CollisionShapeTopology.lookup(ref);
            // Clamped at zero so the running total never decreases.
            structuralBuildNanos += Math.max(0L, System.nanoTime() - started);
            blockBuilds++;
            // cacheHit is the lookup's own report and is separate from this class's two cache
            // tiers.
            if (lookup.cacheHit()) topologyLookupHits++; else topologyLookupMisses++;
            evaluationTopologies.put(ref, lookup.topology());
            // Recorded under any policy, so that topologyAvailable and localFace can refuse
            // sharing later in this session.
            if (!lookup.cacheable()) nonCacheableBlocks.add(key);
            if (policy == StoragePolicy.SHARED && lookup.cacheable() &&
                    !nonCacheableBlocks.contains(key)) {
                Entry<CollisionShapeTopology.Topology> inserted =
                        new Entry<>(lookup.topology(), sessionId, groupId);
                synchronized (BLOCK_TOPOLOGIES) {
                    // Another session may have published this key between the unlocked read and
                    // this lock. Its value wins and replaces this session's memo entry, so all
                    // sessions hand out one object; this build's time and blockBuilds count stay
                    // recorded.
                    Entry<CollisionShapeTopology.Topology> raced = BLOCK_TOPOLOGIES.get(key);
                    if (raced != null) {
                        blockHits++;
                        avoidedTopologyLookups++;
                        recordReuse(raced);
                        evaluationTopologies.put(ref, raced.value());
                        return raced.value();
                    }
                    BLOCK_TOPOLOGIES.put(key, inserted);
                }
                return lookup.topology();
            }
            return lookup.topology();
        }

        /**
         * Resolving first ensures nonCacheableBlocks reflects this ref; the result then says
         * whether its topology may be shared. A block served from the shared map is never in the
         * set.
         */
        boolean topologyAvailable(AcousticBlockRef ref) {
            topology(ref);
            BlockKey key = new BlockKey(blockAuthority(ref),
                    ref.space().acousticId(), ref.pos().asLong());
            return !nonCacheableBlocks.contains(key);
        }

        /**
         * Resolves the transitions across one face with the same tiers as topology. Face hits do
         * not touch avoidedTopologyLookups.
         */
        LocalFaceTopology localFace(AcousticBlockRef ref, Direction direction) {
            LocalDirectionRef localKey = new LocalDirectionRef(ref, direction);
            LocalFaceTopology local = evaluationFaces.get(localKey);
            if (local != null) { faceHits++; return local; }

            AcousticBlockRef neighbor = new AcousticBlockRef(ref.space(), ref.pos().relative(direction));
            StructuralAuthority sourceAuthority = blockAuthority(ref);
            StructuralAuthority targetAuthority = blockAuthority(neighbor);
            // In portal sessions a face depends on both blocks, so its authority wraps the pair of
            // block authorities. The list is held strongly, and revision 0 is used because each
            // block authority carries its own revision.
            StructuralAuthority faceAuthority = portalScene == null ? authority :
                    new StructuralAuthority(
                            new SceneIdentity(List.of(sourceAuthority, targetAuthority), false),
                            authority.domain(), 0L);
            FaceKey key = new FaceKey(faceAuthority, ref.space().acousticId(),
                    ref.pos().asLong(), direction);
            if (policy == StoragePolicy.SHARED) {
                Entry<LocalFaceTopology> cached;
                synchronized (LOCAL_FACES) { cached = LOCAL_FACES.get(key); }
                if (cached != null) {
                    faceHits++;
                    recordReuse(cached);
                    evaluationFaces.put(localKey, cached.value());
                    return cached.value();
                }
            }
            // buildLocalFace calls topology, which may add its own build time, so the total is
            // read before the build to measure the nested part.
            long nestedBuildNanos = structuralBuildNanos;
            long started = System.nanoTime();
            LocalFaceTopology built = buildLocalFace(ref, direction);
            long elapsed = Math.max(0L, System.nanoTime() - started);
            // For example, an elapsed time of 10,000 ns, of which nested builds added 7,000 ns,
            // adds only 3,000 ns here, so the total grows by 10,000 ns rather than 17,000.
            long nestedElapsed = Math.max(0L, structuralBuildNanos - nestedBuildNanos);
            // Nested block topology builds already added their own time; count only the remainder.
            structuralBuildNanos += Math.max(0L, elapsed - nestedElapsed);
            faceBuilds++;
            evaluationFaces.put(localKey, built);
            // buildLocalFace resolved both blocks, so nonCacheableBlocks covers them; the face is
            // published only if neither block was marked non-cacheable.
            BlockKey sourceKey = new BlockKey(sourceAuthority,
                    ref.space().acousticId(), ref.pos().asLong());
            BlockKey targetKey = new BlockKey(targetAuthority,
                    ref.space().acousticId(), ref.pos().relative(direction).asLong());
            if (policy == StoragePolicy.SHARED && !nonCacheableBlocks.contains(sourceKey)
                    && !nonCacheableBlocks.contains(targetKey)) {
                Entry<LocalFaceTopology> inserted =
                        new Entry<>(built, sessionId, groupId);
                synchronized (LOCAL_FACES) {
                    // Same race handling as in topology: this session's built value stays out of
                    // the shared map and out of its memo.
                    Entry<LocalFaceTopology> raced = LOCAL_FACES.get(key);
                    if (raced != null) {
                        faceHits++;
                        recordReuse(raced);
                        evaluationFaces.put(localKey, raced.value());
                        return raced.value();
                    }
                    LOCAL_FACES.put(key, inserted);
                }
            }
            return built;
        }

        /**
         * Pairs each patch on the source block's face with every patch on the neighbour's opposite
         * face whose free component reaches that face. For example, direction EAST with a source
         * patch spanning u 0..0.5 and a WEST target patch spanning u 0.25..1 (same v range) yields
         * one transition whose overlap spans u 0.25..0.5. Every source patch gets an entry, and
         * the list is empty when nothing overlaps.
         */
        private LocalFaceTopology buildLocalFace(AcousticBlockRef ref, Direction direction) {
            CollisionShapeTopology.Topology source = topology(ref);
            AcousticBlockRef neighbor = new AcousticBlockRef(ref.space(), ref.pos().relative(direction));
            CollisionShapeTopology.Topology target = topology(neighbor);
            LinkedHashMap<LocalFaceSource, List<LocalTransition>> transitions =
                    new LinkedHashMap<>();
            boolean passage = false;
            for (CollisionShapeTopology.FreeComponent sc : source.components()) {
                for (CollisionShapeTopology.FacePatch sp : sc.faces().getOrDefault(direction, List.of())) {
                    // Keying by target component and overlap means a repeated equal pair replaces
                    // its value but keeps its first-seen position.
                    LinkedHashMap<LocalTransitionKey, LocalTransition> ordered = new LinkedHashMap<>();
                    for (CollisionShapeTopology.FreeComponent tc : target.components()) {
                        if (!tc.reaches(direction.getOpposite())) continue;
                        for (CollisionShapeTopology.FacePatch tp :
                                tc.faces().getOrDefault(direction.getOpposite(), List.of())) {
                            CollisionShapeTopology.FacePatch overlap = intersect(direction, sp, tp);
                            if (overlap == null) continue;
                            LocalTransition transition = new LocalTransition(tc.id(), overlap);
                            ordered.put(new LocalTransitionKey(tc.id(), overlap), transition);
                            // Set once any overlap exists, even if it is only one of many source
                            // patches.
                            passage = true;
                        }
                    }
                    transitions.put(new LocalFaceSource(sc.id(), sp), List.copyOf(ordered.values()));
                }
            }
            return new LocalFaceTopology(transitions, passage);
        }

        /**
         * Entries this session inserted itself never count as reuse. Cross-group reuse needs both
         * group ids to be present and different, so a null on either side never sets it.
         */
        private void recordReuse(Entry<?> entry) {
            if (entry.sessionId() == sessionId) return;
            reused = true;
            if (groupId != null && entry.ownerGroupId() != null &&
                    !groupId.equals(entry.ownerGroupId())) crossGroupReuse = true;
        }

        /**
         * A session-only memo for callers; null means no value has been recorded for the key yet.
         */
        Integer supportMask(DirectionRefKey key) {
            return supportMasks.get(key);
        }

        void supportMask(DirectionRefKey key, int value) {
            supportMasks.put(key, value);
        }

        /**
         * Null means no value has been recorded for this key in this session.
         */
        Boolean parallelPassage(DirectionRefKey key) {
            return parallelPassages.get(key);
        }

        void parallelPassage(DirectionRefKey key, boolean value) {
            parallelPassages.put(key, value);
        }

        /**
         * The snapshot is a fresh record, so later counting does not change it.
         */
        Stats stats() {
            return new Stats(blockHits, blockBuilds, faceHits, faceBuilds,
                    topologyLookupHits, topologyLookupMisses, avoidedTopologyLookups,
                    structuralBuildNanos, reused, crossGroupReuse);
        }

        StructuralAuthority authority() { return authority; }
    }

    /**
     * Transitions from the source block's face patches to overlapping patches
     * of the neighbouring block's free components.
     */
    static final class LocalFaceTopology {
        /**
         * Keeps the insertion order from buildLocalFace: source components in order, then their
         * patches in order.
         */
        private final Map<LocalFaceSource, List<LocalTransition>> transitions;
        private final boolean passage;

        private LocalFaceTopology(Map<LocalFaceSource, List<LocalTransition>> transitions,
                                  boolean passage) {
            // Copied before wrapping, so later changes to the caller's map do not show through.
            this.transitions = Collections.unmodifiableMap(new LinkedHashMap<>(transitions));
            this.passage = passage;
        }

        /**
         * Looks up by a new LocalFaceSource, so the patch must equal one taken from the source
         * topology; an unknown pair gives an empty list.
         */
        List<LocalTransition> transitions(int sourceComponentId,
                                          CollisionShapeTopology.FacePatch sourcePatch) {
            return transitions.getOrDefault(
                    new LocalFaceSource(sourceComponentId, sourcePatch), List.of());
        }

        boolean hasPassage() { return passage; }

        List<LocalFaceSource> sourcesForTests() {
            return List.copyOf(transitions.keySet());
        }
    }

    record LocalTransition(int targetComponentId, CollisionShapeTopology.FacePatch overlap) {}

    record LocalFaceSource(int sourceComponentId, CollisionShapeTopology.FacePatch sourcePatch) {}

    /** Key for per-session support mask and parallel passage results. */
    record DirectionRefKey(AcousticBlockRef ref, Direction direction) {
        static DirectionRefKey of(AcousticBlockRef ref, Direction direction) {
            return new DirectionRefKey(ref, direction);
        }
    }

    /**
     * Counters of one WorkSession; empty gives zeros and false flags.
     */
    record Stats(long blockHits, long blockBuilds, long faceHits, long faceBuilds,
                 long topologyLookupHits, long topologyLookupMisses,
                 long avoidedTopologyLookups, long structuralBuildNanos,
                 boolean reused, boolean crossGroupReuse) {
        static Stats empty() { return new Stats(0, 0, 0, 0, 0, 0, 0, 0, false, false); }
    }

    /**
     * Everything a shared result depends on besides space and position. Keys that differ in scene
     * identity, domain or version never share entries.
     */
    record StructuralAuthority(SceneIdentity scene, DomainIdentity domain,
                               long topologyVersion) {}

    /** Equality by the wrapped identity; scene and space wrappers are held only weakly. */
    static final class SceneIdentity {
        private final Object strongIdentity;
        private final WeakReference<Object> weakIdentity;
        private final int hash;

        /**
         * Scene and space objects, and anything flagged as the scene wrapper, go into a
         * WeakReference; anything else is held strongly. The hash is taken now, so it stays stable
         * after a weak referent is collected.
         */
        private SceneIdentity(Object identity, boolean sceneWrapper) {
            boolean wrapper = sceneWrapper || identity instanceof AcousticScene ||
                    identity instanceof AcousticSpace;
            this.strongIdentity = wrapper ? null : identity;
            this.weakIdentity = wrapper && identity != null ? new WeakReference<>(identity) : null;
            this.hash = Objects.hashCode(identity);
        }

        private Object identity() {
            return weakIdentity == null ? strongIdentity : weakIdentity.get();
        }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SceneIdentity that)) return false;
            Object first = identity();
            Object second = that.identity();
            // After a weak referent is collected, identity() returns null, and such an identity
            // then equals only itself through this == other. Keys holding it stop matching, and
            // their entries age out through LRU eviction. Two strongly held nulls are equal.
            if (first == null || second == null) {
                return first == null && second == null && weakIdentity == null && that.weakIdentity == null;
            }
            return Objects.equals(first, second);
        }

        @Override public int hashCode() { return hash; }
    }

    static final class DomainIdentity {
        private final Object strongIdentity;
        private final WeakReference<Object> weakIdentity;
        private final int hash;

        /**
         * Applies the SceneIdentity scheme to the domain's root identity, with ClientLevel also
         * held weakly; a null domain gives a null identity and hash 0.
         */
        private DomainIdentity(AcousticDomainKey domain) {
            Object identity = domain == null ? null : domain.rootIdentity();
            boolean wrapper = identity instanceof AcousticScene ||
                    identity instanceof AcousticSpace || identity instanceof ClientLevel;
            this.strongIdentity = wrapper ? null : identity;
            this.weakIdentity = wrapper && identity != null ? new WeakReference<>(identity) : null;
            this.hash = Objects.hashCode(identity);
        }

        private Object identity() {
            return weakIdentity == null ? strongIdentity : weakIdentity.get();
        }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DomainIdentity that)) return false;
            Object first = identity();
            Object second = that.identity();
            if (first == null || second == null) {
                return first == null && second == null && weakIdentity == null && that.weakIdentity == null;
            }
            return Objects.equals(first, second);
        }

        @Override public int hashCode() { return hash; }
    }

    /**
     * The position is the packed long from asLong, so a block is told apart by authority, space id
     * and that value.
     */
    private record BlockKey(StructuralAuthority authority, String acousticSpaceId, long blockPosition) {}

    private record FaceKey(StructuralAuthority authority, String acousticSpaceId,
                           long blockPosition, Direction direction) {}

    private record LocalTransitionKey(int targetComponentId,
                                      CollisionShapeTopology.FacePatch overlap) {}

    private record LocalDirectionRef(AcousticBlockRef ref, Direction direction) {}

    /**
     * sessionId and ownerGroupId record who inserted the value, for recordReuse.
     */
    private record Entry<T>(T value, long sessionId, @Nullable String ownerGroupId) {}

    /**
     * Intersects two axis-aligned rectangles in face coordinates by taking the larger minimum and
     * the smaller maximum on each axis. Disjoint patches give a negative extent, so they also
     * return null. The result is tagged with the given face direction.
     */
    private static CollisionShapeTopology.FacePatch intersect(
            Direction face, CollisionShapeTopology.FacePatch a,
            CollisionShapeTopology.FacePatch b) {
        double minU = Math.max(a.minU(), b.minU());
        double maxU = Math.min(a.maxU(), b.maxU());
        double minV = Math.max(a.minV(), b.minV());
        double maxV = Math.min(a.maxV(), b.maxV());
        return maxU - minU <= MIN_FACE_AREA || maxV - minV <= MIN_FACE_AREA
                ? null
                : new CollisionShapeTopology.FacePatch(face, minU, maxU, minV, maxV);
    }
}
