/*
 * Tracks audio sources that play the two aeronautics propeller loop sounds and gathers them into
 * groups, so that each group elects one canonical source and shares one descriptor of block, sound
 * category, acoustic space and physical owner. Every observeSource overload funnels into
 * observeSourceLocked, which drops non-loop sources, replaces entries whose source id was reused
 * by a newer generation, merges groups that turn out to share an owner, settles the acoustic space
 * through resolveSourceSpaceAuthority and returns a Snapshot that is cached per entry. Sources
 * only share a group through a positive owner token; a source without one gets a group of its own.
 * All state lives in static maps guarded by the class monitor, which is why every entry point is
 * synchronized. Owner objects are turned into numeric tokens through identity-based weak
 * references, which are dropped once the reference queue reports their owner collected.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PropellerLoopIdentity {
    /**
     * Space used whenever an observation supplies a null or blank acoustic space id, and the space
     * reported for ungrouped sources.
     */
    public static final String ROOT_ACOUSTIC_SPACE_ID = "root";

    /**
     * rebuildCanonical keeps the maximum under this order: LARGE beats SMALL beats NONE, then the
     * later lastObservedNanos wins, then the higher source id. For example, a SMALL loop seen at
     * t=150 loses to a LARGE loop last seen at t=100, while two SMALL loops at t=100 and t=150
     * elect the one seen at 150.
     */
    private static final Comparator<SourceEntry> CANONICAL_ORDER = Comparator
            .comparingInt((SourceEntry candidate) -> candidate.loopKind().priority())
            .thenComparingLong(SourceEntry::lastObservedNanos)
            .thenComparingInt(SourceEntry::sourceId);

    /**
     * One entry per source id; the entry's stableGroupId is the key of its group in GROUPS, and
     * both maps must be updated together.
     */
    private static final Map<Integer, SourceEntry> SOURCES = new HashMap<>();
    private static final Map<Long, GroupState> GROUPS = new HashMap<>();
    /**
     * Index from (owner token, category) to the lowest stable id registered for it; only groups
     * with a positive owner token are indexed.
     */
    private static final Map<OwnerCategoryKey, Long> OWNER_GROUPS = new HashMap<>();
    /**
     * Starts at 1, so a stable id of 0 never names a live group; descriptors built with id 0 get
     * their real id later through withStableId or the group's existing id.
     */
    private static final AtomicLong NEXT_GROUP_ID = new AtomicLong(1L);
    /**
     * One counter shared by all groups, so a membership revision value is never reused and a
     * cached snapshot can be validated by comparing revisions alone.
     */
    private static final AtomicLong NEXT_GROUP_REVISION = new AtomicLong(1L);

    /**
     * Number of consecutive root observations from the same source generation needed before a
     * group leaves a non-root space for root.
     */
    private static final int ROOT_TRANSFER_CONFIRMATIONS_REQUIRED = 2;
    /**
     * Upper bound on pending root-transfer counters per group; when a new key would exceed it the
     * whole map is cleared rather than evicting one entry.
     */
    private static final int MAX_PENDING_ROOT_TRANSFERS = 8;
    private static final String AUTHORITY_DIRECT_ROOT = "direct_root_observation";
    /**
     * Observation authority whose root reports never move a group out of a non-root space.
     */
    private static final String AUTHORITY_SABLE_ROOT_FALLBACK = "sable_frame_root_fallback";

    /**
     * Starts at 1 so that token 0 can mean "no owner" everywhere in this class.
     */
    private static final AtomicLong NEXT_OWNER_TOKEN = new AtomicLong(1L);
    /**
     * The garbage collector enqueues stored IdentityWeakReference instances here once their owner
     * is collected; drainOwnerQueue consumes them.
     */
    private static final ReferenceQueue<Object> OWNER_QUEUE = new ReferenceQueue<>();
    /**
     * Forward and reverse token maps; drainOwnerQueue removes from both so they stay the same
     * size.
     */
    private static final Map<IdentityWeakReference, Long> OWNER_TOKENS = new HashMap<>();
    private static final Map<Long, IdentityWeakReference> OWNER_REFERENCES_BY_TOKEN = new HashMap<>();
    /**
     * Null unless a test calls resetWorkCountersForTests; every record* helper does nothing while
     * it is null.
     */
    @Nullable
    private static MutableWorkCounters workCountersForTests;

    private PropellerLoopIdentity() {
    }

    /**
     * Reuses the acoustic space and owner token of the source's current group when its entry
     * belongs to the current generation, otherwise root and no owner. The authority is inferred
     * from that reused space, so repeating a non-root space counts as an authoritative non-root
     * observation and does not start a transfer back to root.
     */
    public static synchronized Snapshot observeSource(int sourceId,
            @Nullable SoundPhysicsSoundPolicy.SoundContext context,
            @Nullable Vec3 realSourcePosition) {
        SourceEntry existing = currentGenerationEntry(sourceId);
        GroupState group = groupFor(existing);
        String acousticSpaceId = group == null ? ROOT_ACOUSTIC_SPACE_ID : group.groupKey.acousticSpaceId();
        long ownerToken = group == null ? 0L : group.groupKey.physicalOwnerToken();
        return observeSourceLocked(sourceId, context, realSourcePosition, acousticSpaceId, ownerToken,
                inferredSourceSpaceAuthority(acousticSpaceId), AudioSourceLifecycle.generationFor(sourceId),
                System.nanoTime());
    }

    /**
     * Takes the acoustic space from the caller but keeps the owner token of the current group, if
     * any.
     */
    public static synchronized Snapshot observeSource(int sourceId,
            @Nullable SoundPhysicsSoundPolicy.SoundContext context,
            @Nullable Vec3 realSourcePosition,
            @Nullable String acousticSpaceId) {
        SourceEntry existing = currentGenerationEntry(sourceId);
        GroupState group = groupFor(existing);
        long ownerToken = group == null ? 0L : group.groupKey.physicalOwnerToken();
        return observeSourceLocked(sourceId, context, realSourcePosition, acousticSpaceId, ownerToken,
                inferredSourceSpaceAuthority(acousticSpaceId), AudioSourceLifecycle.generationFor(sourceId),
                System.nanoTime());
    }

    /**
     * The caller's owner token is used as given; a token of 0 or less later falls back to the
     * owner already on the source's group inside observeSourceLocked.
     */
    public static synchronized Snapshot observeSource(int sourceId,
            @Nullable SoundPhysicsSoundPolicy.SoundContext context,
            @Nullable Vec3 realSourcePosition,
            @Nullable String acousticSpaceId,
            long physicalOwnerToken) {
        return observeSourceLocked(sourceId, context, realSourcePosition, acousticSpaceId,
                physicalOwnerToken, inferredSourceSpaceAuthority(acousticSpaceId),
                AudioSourceLifecycle.generationFor(sourceId), System.nanoTime());
    }

    public static synchronized Snapshot observeSource(int sourceId,
            @Nullable SoundPhysicsSoundPolicy.SoundContext context,
            @Nullable Vec3 realSourcePosition,
            @Nullable String acousticSpaceId,
            long physicalOwnerToken,
            @Nullable String acousticSpaceAuthority) {
        return observeSourceLocked(sourceId, context, realSourcePosition, acousticSpaceId,
                physicalOwnerToken, acousticSpaceAuthority, AudioSourceLifecycle.generationFor(sourceId),
                System.nanoTime());
    }

    /**
     * Same as the owner-token overload but with a caller-chosen timestamp, so tests can control
     * canonical ordering by time.
     */
    static synchronized Snapshot observeSourceAtForTests(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 realSourcePosition,
            String acousticSpaceId,
            long physicalOwnerToken,
            long observedNanos
    ) {
        return observeSourceLocked(sourceId, context, realSourcePosition, acousticSpaceId,
                physicalOwnerToken, inferredSourceSpaceAuthority(acousticSpaceId),
                AudioSourceLifecycle.generationFor(sourceId), observedNanos);
    }

    /**
     * Test entry point that also controls the observation authority, for exercising
     * resolveSourceSpaceAuthority.
     */
    static synchronized Snapshot observeSourceAuthorityAtForTests(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 realSourcePosition,
            String acousticSpaceId,
            long physicalOwnerToken,
            String acousticSpaceAuthority,
            long observedNanos
    ) {
        return observeSourceLocked(sourceId, context, realSourcePosition, acousticSpaceId,
                physicalOwnerToken, acousticSpaceAuthority, AudioSourceLifecycle.generationFor(sourceId),
                observedNanos);
    }

    /**
     * Caller must hold the class monitor. Keeps the entry in place and updates it incrementally
     * when the source already sits in a group of the same category; otherwise removes any old
     * entry and inserts a fresh one into the owner's group or a new group. Revisions are bumped
     * only when something a snapshot depends on changed.
     */
    private static Snapshot observeSourceLocked(int sourceId,
            @Nullable SoundPhysicsSoundPolicy.SoundContext context,
            @Nullable Vec3 realSourcePosition,
            @Nullable String acousticSpaceId,
            long physicalOwnerToken,
            @Nullable String acousticSpaceAuthority,
            long sourceGeneration,
            long observedNanos) {
        // A source that stops qualifying, such as a new sound on a reused id or a position
        // containing NaN or infinity, is removed for this generation and reported as ungrouped.
        if (context == null
                || !isAeronauticsLoop(context.soundId())
                || context.category() == null
                || !isFinite(realSourcePosition)) {
            removeSourceLocked(sourceId, sourceGeneration);
            return Snapshot.ungrouped(sourceId);
        }

        SourceEntry existing = SOURCES.get(sourceId);
        // A different generation means the source id was reused, so the old entry is dropped and
        // its generation reported destroyed before this observation is treated as a brand-new
        // source.
        if (existing != null && existing.sourceGeneration() != sourceGeneration) {
            long displacedGeneration = existing.sourceGeneration();
            removeEntry(existing);
            PropellerGroupControlEpoch.onSourceDestroyed(sourceId, displacedGeneration);
            existing = null;
        }
        GroupState existingGroup = groupFor(existing);
        LoopKind loopKind = loopKind(context.soundId());

        String observedSpace = normalizeAcousticSpaceId(acousticSpaceId);
        String observationAuthority = normalizeSourceSpaceAuthority(acousticSpaceAuthority);
        // Floor rather than truncation, so a coordinate of -0.5 maps to block -1, not 0.
        int sourceBlockX = Mth.floor(realSourcePosition.x);
        int sourceBlockY = Mth.floor(realSourcePosition.y);
        int sourceBlockZ = Mth.floor(realSourcePosition.z);
        // A positive token from the caller wins; otherwise the owner already on the group is kept,
        // so an observation without an owner never detaches a source from its owner.
        long normalizedOwner = physicalOwnerToken > 0L
                ? physicalOwnerToken
                : existingGroup == null ? 0L : existingGroup.groupKey.physicalOwnerToken();

        // Fast path. A category change fails this test and falls to the slow path, which removes
        // and re-adds the entry because OWNER_GROUPS is keyed by category.
        if (existing != null
                && existingGroup != null
                && existingGroup.groupKey.category() == context.category()) {
            GroupState ownerGroup = groupForOwner(normalizedOwner, context.category());
            // A merge happens when the owner already has a different group for this category, for
            // example source 7 alone in group 3 that now reports owner token 5, which is indexed
            // to group 2.
            boolean merged = normalizedOwner > 0L && ownerGroup != null && ownerGroup != existingGroup;
            // After a merge the owner's group supplies the acoustic space, not the space of the
            // group being absorbed.
            String mergeSpace = ownerGroup == null
                    ? existingGroup.groupKey.acousticSpaceId()
                    : ownerGroup.groupKey.acousticSpaceId();
            GroupState target = merged
                    ? mergeGroups(existingGroup, ownerGroup,
                    descriptor(0L, sourceBlockX, sourceBlockY, sourceBlockZ, context.category(), mergeSpace,
                            normalizedOwner))
                    : existingGroup;

            // mergeGroups replaced every member with a copy carrying the surviving stable id, so
            // the pre-merge entry object is stale and the copy must be fetched from the target.
            SourceEntry targetEntry = merged ? target.members.get(sourceId) : existing;
            if (targetEntry == null) {
                throw new IllegalStateException("Merged propeller group lost source " + sourceId);
            }
            // Integer.MIN_VALUE marks "no canonical yet" so that electing any source counts as a
            // change.
            int previousCanonicalSourceId = target.canonical == null
                    ? Integer.MIN_VALUE
                    : target.canonical.sourceId();
            // May change the group's pending confirmations and its stored authority even when the
            // descriptor ends up unchanged.
            SourceSpaceAuthority sourceSpaceAuthority = resolveSourceSpaceAuthority(
                    target, observedSpace, observationAuthority, sourceId, sourceGeneration, normalizedOwner);
            // On a merge the || short-circuits, so updateDescriptor is not called and the group
            // keeps the descriptor that mergeGroups installed for this observation.
            boolean descriptorChanged = merged || updateDescriptor(target, sourceBlockX, sourceBlockY, sourceBlockZ,
                    context.category(), sourceSpaceAuthority.effectiveSpaceId(), normalizedOwner);
            // SourceEntry keeps these fields final, so a change in sound, loop kind, generation or
            // group id needs a new entry object rather than an in-place update.
            boolean sourceDescriptorChanged = targetEntry.sourceGeneration() != sourceGeneration
                    || !Objects.equals(targetEntry.soundId(), context.soundId())
                    || targetEntry.loopKind() != loopKind
                    || targetEntry.stableGroupId() != target.groupKey.stableId();
            SourceEntry observedEntry;
            boolean canonicalChanged;
            // The replacement may carry a different loop kind, so the canonical is found by a full
            // scan rather than the incremental check.
            if (sourceDescriptorChanged) {
                observedEntry = new SourceEntry(sourceId, sourceGeneration, target.groupKey.stableId(),
                        context.soundId(), loopKind, realSourcePosition, observedNanos);
                target.members.put(sourceId, observedEntry);
                SOURCES.put(sourceId, observedEntry);
                target.rebuildCanonical();
                canonicalChanged = target.canonical != null
                        && target.canonical.sourceId() != previousCanonicalSourceId;
            } else {
                // Only position and timestamp change here, so the entry is updated in place and
                // the canonical is adjusted without scanning all members.
                long previousObservedNanos = targetEntry.lastObservedNanos();
                targetEntry.lastObservedNanos = observedNanos;
                targetEntry.sourcePosition = realSourcePosition;
                observedEntry = targetEntry;
                canonicalChanged = updateCanonicalAfterObservation(target, targetEntry, previousObservedNanos);
            }
            // mergeGroups already revised the survivor, so a second revision is skipped. A
            // position-only change does not revise; snapshotFor instead detects a moved canonical
            // by comparing positions.
            if (!merged && (descriptorChanged || sourceDescriptorChanged || canonicalChanged)) {
                revise(target);
            }
            return snapshotFor(observedEntry);
        }

        // Looked up before removeEntry can delete the old group. Because OWNER_GROUPS is keyed by
        // category, this cannot be the old group when the category changed.
        GroupState ownerGroup = groupForOwner(normalizedOwner, context.category());
        if (existing != null) {
            removeEntry(existing);
        }
        GroupKey requestedDescriptor = descriptor(0L, sourceBlockX, sourceBlockY, sourceBlockZ,
            context.category(), observedSpace, normalizedOwner);
        GroupState target;
        // Joining the owner's existing group keeps every source of one owner and category
        // together; without an owner a new group with the next stable id is created and indexed.
        if (ownerGroup != null) {
            target = ownerGroup;
        } else {
            long stableId = NEXT_GROUP_ID.getAndIncrement();
            target = new GroupState(withStableId(requestedDescriptor, stableId));
            GROUPS.put(stableId, target);
            indexGroup(target);
        }
        // For a freshly created group the group's space equals the observed space and its owner
        // equals normalizedOwner, so this resolves to "observation_matches_effective_space".
        SourceSpaceAuthority sourceSpaceAuthority = resolveSourceSpaceAuthority(
            target, observedSpace, observationAuthority, sourceId, sourceGeneration, normalizedOwner);
        // The return value is not needed here because the group is revised unconditionally below.
        updateDescriptor(target, sourceBlockX, sourceBlockY, sourceBlockZ,
            context.category(), sourceSpaceAuthority.effectiveSpaceId(), normalizedOwner);
        SourceEntry replacement = new SourceEntry(sourceId, sourceGeneration, target.groupKey.stableId(),
                context.soundId(), loopKind, realSourcePosition, observedNanos);
        target.members.put(sourceId, replacement);
        SOURCES.put(sourceId, replacement);
        // Membership changed, so both the canonical and the sorted member id list are recomputed
        // before revising.
        target.rebuildMembershipDerived();
        revise(target);
        return snapshotFor(replacement);
    }

    /**
     * Looks up by id only, without checking the generation; an unknown id yields an ungrouped
     * snapshot.
     */
    public static synchronized Snapshot snapshotFor(int sourceId) {
        SourceEntry entry = SOURCES.get(sourceId);
        return entry == null ? Snapshot.ungrouped(sourceId) : snapshotFor(entry);
    }

    /**
     * Returns 0 unless the generation is positive, matches the stored entry and is still the live
     * generation of the source id, and the group has a canonical; a stale caller therefore never
     * receives a group id.
     */
    public static synchronized long cadenceGroupId(int sourceId, long sourceGeneration) {
        SourceEntry entry = SOURCES.get(sourceId);
        if (sourceGeneration <= 0L
                || entry == null
                || entry.sourceGeneration() != sourceGeneration
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, sourceGeneration)) {
            return 0L;
        }
        GroupState group = groupFor(entry);
        return group == null || group.canonical == null || entry.loopKind() == LoopKind.NONE
                ? 0L
                : group.groupKey.stableId();
    }

    /**
     * Generation 0 removes whatever entry the id holds, whatever generation it belongs to, and
     * reports generation 0 to the control epoch.
     */
    public static synchronized void removeSource(int sourceId) {
        removeSourceLocked(sourceId, 0L);
    }

    public static synchronized void removeSource(int sourceId, long sourceGeneration) {
        removeSourceLocked(sourceId, sourceGeneration);
    }

    private static void removeSourceLocked(int sourceId, long sourceGeneration) {
        SourceEntry existing = SOURCES.get(sourceId);
        // A stale removal for an older generation must not drop the entry of a newer one.
        // An entry left by an older generation is still removed when the removal is for the live one.
        if (existing != null && sourceGeneration > 0L && existing.sourceGeneration() != sourceGeneration
                && !AudioSourceLifecycle.isCurrentGeneration(sourceId, sourceGeneration)) {
            return;
        }
        if (existing != null) {
            removeEntry(existing);
            // When an older generation's entry is cleared by a removal for the live generation,
            // both generations are reported destroyed.
            if (sourceGeneration > 0L && existing.sourceGeneration() != sourceGeneration) {
                PropellerGroupControlEpoch.onSourceDestroyed(sourceId, existing.sourceGeneration());
            }
        }
        // Reported even when no entry existed, so the control epoch hears about every removal
        // request that passes the stale-generation check.
        PropellerGroupControlEpoch.onSourceDestroyed(sourceId, sourceGeneration);
    }

    @Nullable
    public static synchronized ResourceLocation soundFor(int sourceId) {
        SourceEntry entry = SOURCES.get(sourceId);
        return entry == null ? null : entry.soundId();
    }

    /**
     * Resets every map and counter, so stable ids, revisions and owner tokens restart at 1 and
     * tokens handed out earlier no longer map to anything.
     */
    public static synchronized void clear() {
        SOURCES.clear();
        GROUPS.clear();
        OWNER_GROUPS.clear();
        PropellerGroupControlEpoch.clear();
        NEXT_GROUP_ID.set(1L);
        NEXT_GROUP_REVISION.set(1L);
        OWNER_TOKENS.clear();
        OWNER_REFERENCES_BY_TOKEN.clear();
        // Discards references enqueued before the reset, whose map entries were already cleared
        // above.
        while (OWNER_QUEUE.poll() != null) {
            // discard pending weak-reference notifications
        }
        NEXT_OWNER_TOKEN.set(1L);
        workCountersForTests = null;
    }

    /**
     * Returns the same token for the same object by identity while it is reachable, and 0 for
     * null. The queue is drained first so that reclaimed owners leave the maps before the lookup.
     */
    public static synchronized long physicalOwnerToken(@Nullable Object owner) {
        if (owner == null) {
            return 0L;
        }
        long reclaimed = drainOwnerQueue();
        // A temporary reference without a queue serves only as a lookup key; its equality compares
        // referents by ==, so it matches the stored reference for the same owner.
        IdentityWeakReference lookup = new IdentityWeakReference(owner);
        Long existing = OWNER_TOKENS.get(lookup);
        // Counts the reclaimed references plus the one lookup as scanned identity entries.
        SoundPhysicsPerfDiagnostics.recordIdentityEntriesScanned(reclaimed + 1L);
        if (existing != null) {
            return existing;
        }
        long token = NEXT_OWNER_TOKEN.getAndIncrement();
        // Only the stored reference is registered with OWNER_QUEUE, so only tokens actually handed
        // out are reclaimed later.
        IdentityWeakReference stored = new IdentityWeakReference(owner, OWNER_QUEUE);
        OWNER_TOKENS.put(stored, token);
        OWNER_REFERENCES_BY_TOKEN.put(token, stored);
        return token;
    }

    public static boolean isAeronauticsLoop(@Nullable ResourceLocation soundId) {
        return SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL.equals(soundId)
                || SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId);
    }

    public static LoopKind loopKind(@Nullable ResourceLocation soundId) {
        if (SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId)) {
            return LoopKind.LARGE;
        }
        if (SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL.equals(soundId)) {
            return LoopKind.SMALL;
        }
        return LoopKind.NONE;
    }

    /**
     * groupedSources counts only members of groups with more than one member; groups of sizes 3, 1
     * and 2 give 5.
     */
    public static synchronized String diagnosticsSummaryText() {
        long groupedSources = 0L;
        for (GroupState group : GROUPS.values()) {
            if (group.members.size() > 1) {
                groupedSources += group.members.size();
            }
        }
        SoundPhysicsPerfDiagnostics.recordIdentityEntriesScanned(GROUPS.size());
        return "loopIdentitySources=" + SOURCES.size()
                + ", loopIdentityGroups=" + GROUPS.size()
                + ", loopIdentityGroupedSources=" + groupedSources;
    }

    /**
     * Builds the per-source diagnostic text from snapshotFor, so an unknown id shows the ungrouped
     * values.
     */
    public static synchronized String diagnosticsFields(int sourceId) {
        Snapshot snapshot = snapshotFor(sourceId);
        return " propellerGroupId=" + snapshot.groupIdText()
                + " propellerAcousticSpaceId=" + snapshot.acousticSpaceId()
                + " propellerObservedAcousticSpaceId="
                + snapshot.sourceSpaceAuthority().observedSpaceId()
                + " propellerAcousticSpaceAuthority="
                + snapshot.sourceSpaceAuthority().observationAuthority()
                + " propellerAcousticSpaceDowngradeSuppressed="
                + snapshot.sourceSpaceAuthority().downgradeSuppressed()
                + " propellerAcousticSpaceAuthorityReason="
                + snapshot.sourceSpaceAuthority().reason()
                + " propellerGroupMembers=" + snapshot.memberCount()
                + " propellerGroupCanonicalSource=" + snapshot.canonicalSourceId()
                + " propellerGroupCanonicalLoop=" + snapshot.canonicalLoopKind()
                + " propellerGroupCanonicalSound="
                + (snapshot.canonicalSound() == null ? "none" : snapshot.canonicalSound())
                + " propellerGroupMemberIds=" + snapshot.memberSourceIds();
    }

    /**
     * Reuses the entry's cached snapshot only when the group's membership revision, authority
     * version and canonical position all still match; the position check is needed because
     * in-place observations move the canonical without a revision.
     */
    private static Snapshot snapshotFor(SourceEntry entry) {
        GroupState group = GROUPS.get(entry.stableGroupId());
        if (group == null || group.canonical == null) {
            return Snapshot.ungrouped(entry.sourceId());
        }
        if (entry.cachedSnapshot != null
                && entry.cachedSnapshotRevision == group.membershipRevision
                && entry.cachedSourceSpaceAuthorityVersion == group.sourceSpaceAuthorityVersion
                && entry.cachedSnapshot.canonicalSourcePosition().equals(group.canonical.sourcePosition())) {
            recordSnapshotReuse();
            return entry.cachedSnapshot;
        }

        // Combines this entry's own loop kind with the canonical's id, position and sound, and
        // shares the group's immutable member list.
        Snapshot snapshot = new Snapshot(entry.sourceId(), group.groupKey, group.canonical.sourceId(),
            group.canonical.sourcePosition(), group.canonical.soundId(), entry.loopKind(), group.canonical.loopKind(),
            group.memberSourceIds, group.membershipRevision, group.sourceSpaceAuthority);
        entry.cachedSnapshot = snapshot;
        entry.cachedSnapshotRevision = group.membershipRevision;
        entry.cachedSourceSpaceAuthorityVersion = group.sourceSpaceAuthorityVersion;
        recordSnapshotBuild();
        return snapshot;
    }

    @Nullable
    private static SourceEntry currentGenerationEntry(int sourceId) {
        SourceEntry entry = SOURCES.get(sourceId);
        return entry != null && entry.sourceGeneration() == AudioSourceLifecycle.generationFor(sourceId)
                ? entry
                : null;
    }

    @Nullable
    private static GroupState groupFor(@Nullable SourceEntry entry) {
        return entry == null ? null : GROUPS.get(entry.stableGroupId());
    }

    @Nullable
    private static GroupState groupForOwner(long ownerToken, SoundSource category) {
        if (ownerToken <= 0L) {
            return null;
        }
        OwnerCategoryKey ownerKey = new OwnerCategoryKey(ownerToken, category);
        Long stableId = OWNER_GROUPS.get(ownerKey);
        if (stableId == null) {
            return null;
        }
        GroupState group = GROUPS.get(stableId);
        if (group == null) {
            OWNER_GROUPS.remove(ownerKey, stableId);
        }
        return group;
    }

    /**
     * The group with the lower stable id survives and keeps its authority and pending
     * confirmations; the other group's are dropped. Both are unindexed first because the index is
     * keyed by the old owner and category.
     */
    private static GroupState mergeGroups(GroupState first, GroupState second, GroupKey descriptor) {
        long stableId = Math.min(first.groupKey.stableId(), second.groupKey.stableId());
        GroupState survivor = first.groupKey.stableId() == stableId ? first : second;
        GroupState merged = survivor == first ? second : first;
        unindexGroup(first);
        unindexGroup(second);
        Map<Integer, SourceEntry> combined = new HashMap<>(first.members.size() + second.members.size());
        for (SourceEntry entry : first.members.values()) {
            // A copy is needed because stableGroupId is final; the copy starts without a cached
            // snapshot, so every member's next snapshot is rebuilt.
            SourceEntry moved = entry.withStableGroupId(stableId);
            combined.put(moved.sourceId(), moved);
            SOURCES.put(moved.sourceId(), moved);
        }
        for (SourceEntry entry : second.members.values()) {
            SourceEntry moved = entry.withStableGroupId(stableId);
            combined.put(moved.sourceId(), moved);
            SOURCES.put(moved.sourceId(), moved);
        }
        GROUPS.remove(first.groupKey.stableId());
        GROUPS.remove(second.groupKey.stableId());
        survivor.groupKey = withStableId(descriptor, stableId);
        survivor.members.clear();
        survivor.members.putAll(combined);
        // Clearing the absorbed group's members leaves no group holding these entries besides the
        // survivor.
        merged.members.clear();
        survivor.rebuildMembershipDerived();
        revise(survivor);
        GROUPS.put(stableId, survivor);
        indexGroup(survivor);
        return survivor;
    }

    /**
     * Returns whether the key changed. The group is unindexed before and reindexed after because
     * OWNER_GROUPS is keyed by the key's owner and category; the stable id is kept.
     */
    private static boolean updateDescriptor(GroupState group, int sourceBlockX, int sourceBlockY, int sourceBlockZ,
            SoundSource category, String acousticSpaceId, long physicalOwnerToken) {
        if (sameDescriptor(group.groupKey, sourceBlockX, sourceBlockY, sourceBlockZ, category, acousticSpaceId,
                physicalOwnerToken)) {
            return false;
        }
        GroupKey replacement = descriptor(group.groupKey.stableId(), sourceBlockX, sourceBlockY, sourceBlockZ,
                category, acousticSpaceId, physicalOwnerToken);
        unindexGroup(group);
        group.groupKey = replacement;
        indexGroup(group);
        return true;
    }

    /**
     * A group that loses its last member is unindexed and dropped from GROUPS; otherwise the
     * canonical and member list are rebuilt and the group revised.
     */
    private static void removeEntry(SourceEntry entry) {
        SOURCES.remove(entry.sourceId());
        GroupState group = GROUPS.get(entry.stableGroupId());
        if (group == null) {
            return;
        }
        group.members.remove(entry.sourceId());
        if (group.members.isEmpty()) {
            unindexGroup(group);
            GROUPS.remove(group.groupKey.stableId());
            return;
        }
        group.rebuildMembershipDerived();
        revise(group);
    }

    /**
     * Avoids a full scan after an in-place observation. If the observed entry is canonical and its
     * time did not go backwards it stays canonical. If it is not canonical, its rank either
     * overtakes the canonical or stays at or below it, for example a SMALL loop seen at t=150
     * replaces a SMALL canonical from t=100, but not a LARGE one.
     */
    private static boolean updateCanonicalAfterObservation(GroupState group, SourceEntry observedEntry,
            long previousObservedNanos) {
        recordCanonicalFastCheck();
        SourceEntry currentCanonical = group.canonical;
        if (currentCanonical == null) {
            recordCanonicalFallbackScan();
            group.rebuildCanonical();
            return group.canonical != null;
        }
        if (currentCanonical == observedEntry) {
            // A timestamp earlier than before, such as one injected by a test, can lower the
            // canonical's rank, so only that case falls back to a rescan.
            if (observedEntry.lastObservedNanos() >= previousObservedNanos) {
                return false;
            }
            int previousCanonicalSourceId = currentCanonical.sourceId();
            recordCanonicalFallbackScan();
            group.rebuildCanonical();
            return group.canonical != null && group.canonical.sourceId() != previousCanonicalSourceId;
        }
        if (CANONICAL_ORDER.compare(observedEntry, currentCanonical) <= 0) {
            return false;
        }
        group.canonical = observedEntry;
        return true;
    }

    private static void revise(GroupState group) {
        group.membershipRevision = NEXT_GROUP_REVISION.getAndIncrement();
    }

    /**
     * Math::min keeps the lowest stable id when two groups share an owner and category, matching
     * the survivor choice in mergeGroups.
     */
    private static void indexGroup(GroupState group) {
        long ownerToken = group.groupKey.physicalOwnerToken();
        if (ownerToken <= 0L) {
            return;
        }
        OwnerCategoryKey ownerKey = new OwnerCategoryKey(ownerToken, group.groupKey.category());
        OWNER_GROUPS.merge(ownerKey, group.groupKey.stableId(), Math::min);
    }

    private static void unindexGroup(GroupState group) {
        long ownerToken = group.groupKey.physicalOwnerToken();
        if (ownerToken <= 0L) {
            return;
        }
        // The two-argument remove deletes the index entry only if it still points at this group,
        // so unindexing a higher-id group leaves the lower one indexed.
        OWNER_GROUPS.remove(new OwnerCategoryKey(ownerToken, group.groupKey.category()), group.groupKey.stableId());
    }

    private static GroupKey withStableId(GroupKey descriptor, long stableId) {
        return new GroupKey(stableId, descriptor.sourceBlock(), descriptor.category(), descriptor.acousticSpaceId(),
                descriptor.physicalOwnerToken());
    }

    private static GroupKey descriptor(long stableId, int sourceBlockX, int sourceBlockY, int sourceBlockZ,
            SoundSource category, String acousticSpaceId, long physicalOwnerToken) {
        return new GroupKey(stableId, new BlockPos(sourceBlockX, sourceBlockY, sourceBlockZ), category,
                acousticSpaceId, physicalOwnerToken);
    }

    /**
     * Compares field by field instead of using GroupKey.equals, which looks only at the stable id.
     */
    private static boolean sameDescriptor(GroupKey existing, int sourceBlockX, int sourceBlockY, int sourceBlockZ,
            SoundSource category, String acousticSpaceId, long physicalOwnerToken) {
        BlockPos existingSourceBlock = existing.sourceBlock();
        return existingSourceBlock.getX() == sourceBlockX
                && existingSourceBlock.getY() == sourceBlockY
                && existingSourceBlock.getZ() == sourceBlockZ
                && existing.category() == category
                && Objects.equals(existing.acousticSpaceId(), acousticSpaceId)
                && existing.physicalOwnerToken() == physicalOwnerToken;
    }

    /**
     * Returns how many tokens were reclaimed. A queued reference has lost its referent, so its
     * equals holds only for itself, and the remove works because the queued object is the very key
     * stored in OWNER_TOKENS.
     */
    private static long drainOwnerQueue() {
        long reclaimed = 0L;
        IdentityWeakReference reference;
        while ((reference = (IdentityWeakReference) OWNER_QUEUE.poll()) != null) {
            Long token = OWNER_TOKENS.remove(reference);
            if (token != null) {
                OWNER_REFERENCES_BY_TOKEN.remove(token, reference);
                reclaimed++;
            }
        }
        return reclaimed;
    }

    static synchronized int indexedGroupCountForTests() {
        return GROUPS.size();
    }

    /**
     * Drains first so that the count excludes owners already collected.
     */
    static synchronized int ownerTokenCountForTests() {
        drainOwnerQueue();
        return OWNER_TOKENS.size();
    }

    /**
     * Enqueues the stored reference by hand while the owner is still reachable, imitating
     * collection, and reports whether the token was then removed.
     */
    static synchronized boolean enqueueOwnerCollectionForTests(long ownerToken) {
        IdentityWeakReference reference = OWNER_REFERENCES_BY_TOKEN.get(ownerToken);
        if (reference == null) {
            return false;
        }
        reference.enqueue();
        drainOwnerQueue();
        return !OWNER_REFERENCES_BY_TOKEN.containsKey(ownerToken);
    }

    static synchronized void resetWorkCountersForTests() {
        workCountersForTests = new MutableWorkCounters();
    }

    static synchronized WorkCounters workCountersForTests() {
        return workCountersForTests == null ? WorkCounters.ZERO : workCountersForTests.snapshot();
    }

    private static boolean isFinite(@Nullable Vec3 vec) {
        return vec != null && Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    /**
     * Null and blank ids both become root, so "   " and null group the same way.
     */
    private static String normalizeAcousticSpaceId(@Nullable String acousticSpaceId) {
        return acousticSpaceId == null || acousticSpaceId.isBlank() ? ROOT_ACOUSTIC_SPACE_ID : acousticSpaceId;
    }

    /**
     * A missing authority is treated as a direct root observation.
     */
    private static String normalizeSourceSpaceAuthority(@Nullable String acousticSpaceAuthority) {
        return acousticSpaceAuthority == null || acousticSpaceAuthority.isBlank()
                ? AUTHORITY_DIRECT_ROOT
                : acousticSpaceAuthority;
    }

    /**
     * Root spaces are inferred as direct root observations and every other space as authoritative
     * non-root, which makes non-root spaces take effect at once in resolveSourceSpaceAuthority.
     */
    private static String inferredSourceSpaceAuthority(@Nullable String acousticSpaceId) {
        return isRootAcousticSpace(normalizeAcousticSpaceId(acousticSpaceId))
                ? AUTHORITY_DIRECT_ROOT
                : "authoritative_non_root_observation";
    }

    private static boolean isRootAcousticSpace(String acousticSpaceId) {
        return ROOT_ACOUSTIC_SPACE_ID.equals(acousticSpaceId);
    }

    /**
     * Chooses the group's effective acoustic space in order: an owner change adopts the observed
     * space at once; a match clears pending counts; a non-root observation adopts it at once; a
     * root observation under the fallback authority is ignored; any other root observation must
     * repeat. Every outcome except a pending one clears all pending counters, so another source's
     * matching observation resets progress.
     */
    private static SourceSpaceAuthority resolveSourceSpaceAuthority(GroupState group,
                                                                    String observedSpaceId,
                                                                    String observationAuthority,
                                                                    int sourceId,
                                                                    long sourceGeneration,
                                                                    long physicalOwnerToken) {
        String effectiveSpaceId = group.groupKey.acousticSpaceId();
        boolean ownerChanged = group.groupKey.physicalOwnerToken() != physicalOwnerToken;
        SourceSpaceAuthority resolution;
        if (ownerChanged) {
            group.rootTransferConfirmations.clear();
            resolution = new SourceSpaceAuthority(observedSpaceId, observedSpaceId,
                    observationAuthority, false, ROOT_TRANSFER_CONFIRMATIONS_REQUIRED,
                    ROOT_TRANSFER_CONFIRMATIONS_REQUIRED, "physical_owner_changed");
        } else if (Objects.equals(observedSpaceId, effectiveSpaceId)) {
            group.rootTransferConfirmations.clear();
            resolution = new SourceSpaceAuthority(observedSpaceId, effectiveSpaceId,
                    observationAuthority, false, 0, ROOT_TRANSFER_CONFIRMATIONS_REQUIRED,
                    "observation_matches_effective_space");
        } else if (!isRootAcousticSpace(observedSpaceId)) {
            group.rootTransferConfirmations.clear();
            resolution = new SourceSpaceAuthority(observedSpaceId, observedSpaceId,
                    observationAuthority, false, ROOT_TRANSFER_CONFIRMATIONS_REQUIRED,
                    ROOT_TRANSFER_CONFIRMATIONS_REQUIRED,
                    isRootAcousticSpace(effectiveSpaceId)
                            ? "authoritative_non_root_upgrade"
                            : "authoritative_non_root_transfer");
        } else if (AUTHORITY_SABLE_ROOT_FALLBACK.equals(observationAuthority)) {
            group.rootTransferConfirmations.clear();
            resolution = new SourceSpaceAuthority(observedSpaceId, effectiveSpaceId,
                    observationAuthority, true, 0, ROOT_TRANSFER_CONFIRMATIONS_REQUIRED,
                    "lower_authority_root_fallback_suppressed");
        } else {
            // A move back to root only takes effect after repeated observations from the same source generation.
            SourceGenerationKey key = new SourceGenerationKey(sourceId, sourceGeneration);
            // Example: a group in space "A"; source 4 generation 1 reports root, giving count 1
            // and keeping "A"; its next root report gives 2, reaching the required 2, so root is
            // adopted and the counters cleared.
            int confirmations = group.rootTransferConfirmations.getOrDefault(key, 0) + 1;
            if (confirmations >= ROOT_TRANSFER_CONFIRMATIONS_REQUIRED) {
                group.rootTransferConfirmations.clear();
                resolution = new SourceSpaceAuthority(observedSpaceId, observedSpaceId,
                        observationAuthority, false, ROOT_TRANSFER_CONFIRMATIONS_REQUIRED,
                        ROOT_TRANSFER_CONFIRMATIONS_REQUIRED, "root_transfer_confirmed");
            } else {
                // A new key arriving when 8 keys are already pending clears the map first, so the
                // counter map never exceeds 8 entries.
                if (!group.rootTransferConfirmations.containsKey(key)
                        && group.rootTransferConfirmations.size() >= MAX_PENDING_ROOT_TRANSFERS) {
                    group.rootTransferConfirmations.clear();
                }
                group.rootTransferConfirmations.put(key, confirmations);
                resolution = new SourceSpaceAuthority(observedSpaceId, effectiveSpaceId,
                        observationAuthority, true, confirmations, ROOT_TRANSFER_CONFIRMATIONS_REQUIRED,
                        "root_transfer_confirmation_pending");
            }
        }
        // The version is bumped only when the resolution differs, which is what invalidates cached
        // snapshots for authority changes.
        group.setSourceSpaceAuthority(resolution);
        return resolution;
    }

    /**
     * Priority feeds CANONICAL_ORDER; a higher priority makes a source more likely to be elected
     * canonical.
     */
    public enum LoopKind {
        NONE(0),
        SMALL(1),
        LARGE(2);

        private final int priority;

        LoopKind(int priority) {
            this.priority = priority;
        }

        int priority() {
            return priority;
        }
    }

    public record Snapshot(int sourceId,
                           @Nullable GroupKey groupKey,
                           int canonicalSourceId,
                           Vec3 canonicalSourcePosition,
                           @Nullable ResourceLocation canonicalSound,
                           LoopKind loopKind,
                           LoopKind canonicalLoopKind,
                           List<Integer> memberSourceIds,
                           long membershipRevision,
                           SourceSpaceAuthority sourceSpaceAuthority) {
        /**
         * An ungrouped source is its own canonical, at Vec3.ZERO, with itself as the only member
         * and the initial root authority.
         */
        private static Snapshot ungrouped(int sourceId) {
            return new Snapshot(sourceId, null, sourceId, Vec3.ZERO, null, LoopKind.NONE, LoopKind.NONE,
                    List.of(sourceId), 0L, SourceSpaceAuthority.rootInitial());
        }

        /**
         * A snapshot is groupable only when it belongs to a group and carries a real loop kind.
         */
        public boolean groupable() {
            return groupKey != null && loopKind != LoopKind.NONE;
        }

        public boolean grouped() {
            return groupable() && memberSourceIds.size() > 1;
        }

        /**
         * Groupable members of one group all return the canonical source id, so per-loop state
         * keyed by this value is shared across the group.
         */
        public int stateKey() {
            return groupable() ? canonicalSourceId : sourceId;
        }

        public int memberCount() {
            return groupable() ? memberSourceIds.size() : 1;
        }

        /**
         * Printed unsigned so that the text never shows a minus sign.
         */
        public String groupIdText() {
            return groupKey == null ? "none" : Long.toUnsignedString(groupKey.stableId());
        }

        public String acousticSpaceId() {
            return groupKey == null ? ROOT_ACOUSTIC_SPACE_ID : groupKey.acousticSpaceId();
        }

        public long physicalOwnerToken() {
            return groupKey == null ? 0L : groupKey.physicalOwnerToken();
        }
    }

    public record SourceSpaceAuthority(
            String observedSpaceId,
            String effectiveSpaceId,
            String observationAuthority,
            boolean downgradeSuppressed,
            int transferConfirmationCount,
            int transferConfirmationsRequired,
            String reason) {
        /**
         * Null strings are rejected here, so diagnostics can print every field without null
         * checks.
         */
        public SourceSpaceAuthority {
            Objects.requireNonNull(observedSpaceId, "observedSpaceId");
            Objects.requireNonNull(effectiveSpaceId, "effectiveSpaceId");
            Objects.requireNonNull(observationAuthority, "observationAuthority");
            Objects.requireNonNull(reason, "reason");
        }

        private static SourceSpaceAuthority initial(String acousticSpaceId) {
            return new SourceSpaceAuthority(acousticSpaceId, acousticSpaceId,
                    inferredSourceSpaceAuthority(acousticSpaceId), false, 0,
                    ROOT_TRANSFER_CONFIRMATIONS_REQUIRED, "initial_observation");
        }

        private static SourceSpaceAuthority rootInitial() {
            return initial(ROOT_ACOUSTIC_SPACE_ID);
        }
    }

    /**
     * The descriptor fields change as a group moves, but equality and hashing use only stableId,
     * so one group stays equal to itself across descriptor updates.
     */
    public record GroupKey(
            long stableId,
            BlockPos sourceBlock,
            SoundSource category,
            String acousticSpaceId,
            long physicalOwnerToken) {
        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof GroupKey key && stableId == key.stableId;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(stableId);
        }
    }

    /**
     * Pending root-transfer confirmations are counted per source and generation, so a reused
     * source id starts counting afresh.
     */
    private record SourceGenerationKey(int sourceId, long sourceGeneration) {
    }

    /**
     * Identity fields are final and changes to them create a new entry; position and timestamp are
     * mutable for in-place observations.
     */
    private static final class SourceEntry {
        private final int sourceId;
        private final long sourceGeneration;
        private final long stableGroupId;
        private final ResourceLocation soundId;
        private final LoopKind loopKind;
        private Vec3 sourcePosition;
        private long lastObservedNanos;
        @Nullable
        private Snapshot cachedSnapshot;
        /**
         * Long.MIN_VALUE never equals a revision or version handed out, so a cache check fails
         * until a snapshot is first stored.
         */
        private long cachedSnapshotRevision = Long.MIN_VALUE;
        private long cachedSourceSpaceAuthorityVersion = Long.MIN_VALUE;

        private SourceEntry(int sourceId,
                            long sourceGeneration,
                            long stableGroupId,
                            ResourceLocation soundId,
                            LoopKind loopKind,
                            Vec3 sourcePosition,
                            long lastObservedNanos) {
            this.sourceId = sourceId;
            this.sourceGeneration = sourceGeneration;
            this.stableGroupId = stableGroupId;
            this.soundId = soundId;
            this.loopKind = loopKind;
            this.sourcePosition = sourcePosition;
            this.lastObservedNanos = lastObservedNanos;
            recordSourceEntryBuild();
        }

        private int sourceId() {
            return sourceId;
        }

        private long sourceGeneration() {
            return sourceGeneration;
        }

        private long stableGroupId() {
            return stableGroupId;
        }

        private ResourceLocation soundId() {
            return soundId;
        }

        private LoopKind loopKind() {
            return loopKind;
        }

        private long lastObservedNanos() {
            return lastObservedNanos;
        }

        private Vec3 sourcePosition() {
            return sourcePosition;
        }

        /**
         * Used when merging; the copy keeps the position and timestamp, so the canonical order is
         * unchanged by the move.
         */
        private SourceEntry withStableGroupId(long value) {
            return new SourceEntry(sourceId, sourceGeneration, value, soundId, loopKind, sourcePosition, lastObservedNanos);
        }
    }

    /**
     * Mutable per-group state: the current descriptor, members by source id, the elected canonical
     * and the derived sorted id list, plus the revision and authority version that snapshot caches
     * compare against.
     */
    private static final class GroupState {
        private GroupKey groupKey;
        private final Map<Integer, SourceEntry> members = new HashMap<>();
        @Nullable
        private SourceEntry canonical;
        private List<Integer> memberSourceIds = List.of();
        /**
         * Stays 0 until the first revise; revise always follows the creation of a group.
         */
        private long membershipRevision;
        private SourceSpaceAuthority sourceSpaceAuthority;
        private long sourceSpaceAuthorityVersion;
        private final Map<SourceGenerationKey, Integer> rootTransferConfirmations = new HashMap<>();

        private GroupState(GroupKey groupKey) {
            this.groupKey = groupKey;
            this.sourceSpaceAuthority = SourceSpaceAuthority.initial(groupKey.acousticSpaceId());
        }

        private void setSourceSpaceAuthority(SourceSpaceAuthority value) {
            if (Objects.equals(sourceSpaceAuthority, value)) {
                return;
            }
            sourceSpaceAuthority = value;
            sourceSpaceAuthorityVersion++;
        }

        /**
         * Full linear scan; the result is null for an empty group, which snapshotFor reports as
         * ungrouped.
         */
        private void rebuildCanonical() {
            SoundPhysicsPerfDiagnostics.recordIdentityEntriesScanned(members.size());
            recordCanonicalFullScan();
            SourceEntry elected = null;
            for (SourceEntry candidate : members.values()) {
                if (elected == null || CANONICAL_ORDER.compare(candidate, elected) > 0) {
                    elected = candidate;
                }
            }
            this.canonical = elected;
        }

        /**
         * Sorted ascending and copied into an immutable list, so snapshots holding the old list
         * never see later membership changes.
         */
        private void rebuildMemberSourceIds() {
            recordMemberListRebuild();
            List<Integer> sortedMembers = new ArrayList<>(members.keySet());
            sortedMembers.sort(Integer::compareTo);
            this.memberSourceIds = List.copyOf(sortedMembers);
        }

        private void rebuildMembershipDerived() {
            rebuildCanonical();
            rebuildMemberSourceIds();
        }
    }

    /**
     * Immutable copy of the test counters; ZERO is returned while counting is off.
     */
    record WorkCounters(
            long canonicalFastChecks,
            long canonicalFallbackScans,
            long canonicalFullScans,
            long memberListRebuilds,
            long sourceEntryBuilds,
            long snapshotBuilds,
            long snapshotReuses
    ) {
        private static final WorkCounters ZERO = new WorkCounters(0, 0, 0, 0, 0, 0, 0);
    }

    private static final class MutableWorkCounters {
        private long canonicalFastChecks;
        private long canonicalFallbackScans;
        private long canonicalFullScans;
        private long memberListRebuilds;
        private long sourceEntryBuilds;
        private long snapshotBuilds;
        private long snapshotReuses;

        private WorkCounters snapshot() {
            return new WorkCounters(canonicalFastChecks, canonicalFallbackScans, canonicalFullScans,
                    memberListRebuilds, sourceEntryBuilds, snapshotBuilds, snapshotReuses);
        }
    }

    private static void recordCanonicalFastCheck() {
        if (workCountersForTests != null) {
            workCountersForTests.canonicalFastChecks++;
        }
    }

    private static void recordCanonicalFallbackScan() {
        if (workCountersForTests != null) {
            workCountersForTests.canonicalFallbackScans++;
        }
    }

    private static void recordCanonicalFullScan() {
        if (workCountersForTests != null) {
            workCountersForTests.canonicalFullScans++;
        }
    }

    private static void recordMemberListRebuild() {
        if (workCountersForTests != null) {
            workCountersForTests.memberListRebuilds++;
        }
    }

    private static void recordSourceEntryBuild() {
        if (workCountersForTests != null) {
            workCountersForTests.sourceEntryBuilds++;
        }
    }

    private static void recordSnapshotBuild() {
        if (workCountersForTests != null) {
            workCountersForTests.snapshotBuilds++;
        }
    }

    private static void recordSnapshotReuse() {
        if (workCountersForTests != null) {
            workCountersForTests.snapshotReuses++;
        }
    }

    private record OwnerCategoryKey(long physicalOwnerToken, SoundSource category) {
    }

    /**
     * Weak key compared by referent identity rather than by equals, so owners with custom equality
     * still get distinct tokens.
     */
    private static final class IdentityWeakReference extends WeakReference<Object> {
        private final int identityHash;

        private IdentityWeakReference(Object owner) {
            super(owner);
            // The identity hash is captured at construction so the hash stays the same after the
            // referent is cleared, which keeps the map lookup in drainOwnerQueue working.
            this.identityHash = System.identityHashCode(owner);
        }

        private IdentityWeakReference(Object owner, ReferenceQueue<Object> queue) {
            super(owner, queue);
            this.identityHash = System.identityHashCode(owner);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof IdentityWeakReference reference) {
                Object owner = get();
                // Once either referent is cleared this is false, so a cleared reference equals
                // only itself through the identity check above.
                return owner != null && owner == reference.get();
            }
            return false;
        }
    }
}
