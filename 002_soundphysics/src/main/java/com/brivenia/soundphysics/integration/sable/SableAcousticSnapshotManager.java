/*
 * Each client tick, refresh lists the container's sub-levels sorted by unique id. It skips
 * removed, unfinalized or failing ones, with a counter for each case, and captures the rest as
 * space snapshots. Each captured body is offered to the craft owner observer between its begin and
 * finish calls. The per-space signatures are then folded into level-wide pose and membership
 * hashes, and each version rises by one only when its hash differs from the previous snapshot of
 * the same level object. The snapshot lives in one volatile field that refresh and clear replace
 * as a whole.
 */
package com.brivenia.soundphysics.integration.sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Builds, once a client tick, the snapshot of every Sable sub-level of the client level, and feeds
 * the same bodies to the craft owner observer that detects sonic booms.
 */
final class SableAcousticSnapshotManager {
    /**
     * Volatile, so a reader on another thread sees the newest snapshot reference, never a half-set
     * one.
     */
    @Nullable private static volatile SableAcousticSnapshot current;
    /**
     * These counters only grow. They are read through the getters at the end.
     */
    private static long snapshotsBuilt;
    private static long skippedUnfinalized;
    private static long skippedRemoved;
    private static long skippedFailed;

    private SableAcousticSnapshotManager() {
    }

    /** The snapshot of this very level object, or null when none was built for it. */
    @Nullable
    static SableAcousticSnapshot currentForLevel(@Nullable ClientLevel level) {
        SableAcousticSnapshot snapshot = current;
        // Comparison is by identity, so a snapshot built for a different level object is never
        // returned.
        return level != null && snapshot != null && snapshot.level() == level ? snapshot : null;
    }

    @Nullable
    static SableAcousticSnapshot current() {
        return current;
    }

    static void refresh(ClientLevel level, boolean enabled) {
        // With no level or with acoustics disabled, the snapshot is dropped. The observer is still
        // called with false and gets no bodies and no finish call.
        if (level == null || !enabled) {
            current = null;
            SableCraftOwnerObserver.INSTANCE.begin(level, level == null ? null : level.dimension(),
                    level == null ? 0L : level.getGameTime(), SablePropellerPropagationClient.speedOfSound(), false);
            return;
        }
        long tick = level.getGameTime();
        ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
        boolean observing = SableCraftOwnerObserver.INSTANCE.begin(level, level.dimension(), tick,
                SablePropellerPropagationClient.speedOfSound(), true);
        List<SableAcousticSpace> spaces = new ArrayList<>();
        // Sorting by unique id fixes the order of spaces, so the order-dependent folds below give
        // the same hash for the same bodies whatever order the container returns them in.
        List<ClientSubLevel> bodies = container == null ? List.of() : container.getAllSubLevels().stream()
                .sorted(Comparator.comparing(ClientSubLevel::getUniqueId)).toList();
        for (ClientSubLevel body : bodies) {
            // Removal is tested first, so a body that is both removed and unfinalized counts only
            // as removed.
            if (body.isRemoved()) { skippedRemoved++; continue; }
            if (!body.isFinalized()) { skippedUnfinalized++; continue; }
            try {
                SableAcousticSpaceSnapshot space = SableAcousticSpaceSnapshot.capture(body, container, tick);
                if (space == null) { skippedFailed++; continue; }
                spaces.add(space);
            } catch (RuntimeException failure) {
                skippedFailed++;
                continue;
            }
            if (observing) SableCraftOwnerObserver.INSTANCE.offer(body);
        }
        if (observing) SableCraftOwnerObserver.INSTANCE.finish(container);

        long signature = 1L;
        long membership = 1L;
        for (SableAcousticSpace space : spaces) {
            // The cast holds because only capture results are added to spaces.
            SableAcousticSpaceSnapshot snapshot = (SableAcousticSpaceSnapshot) space;
            // For two spaces with signatures a and b, this gives (31 + a) * 31 + b, which is 961 +
            // 31a + b. Swapping a and b gives a different value.
            signature = signature * 31L + snapshot.signature();
            membership = membership * 31L + snapshot.membershipSignature();
        }
        SableAcousticSnapshot previous = current;
        boolean sameLevel = previous != null && previous.level() == level;
        // Versions only move on a change, so caches keyed by them stay valid while nothing moves.
        long version = !sameLevel ? 1L : previous.signature() == signature ? previous.version() : previous.version() + 1L;
        long membershipVersion = !sameLevel ? 1L : previous.membershipSignature() == membership
                ? previous.membershipVersion() : previous.membershipVersion() + 1L;
        // The record constructor takes its own copy of the list and keys spaces by acousticId.
        current = new SableAcousticSnapshot(level, tick, version, signature, membershipVersion, membership, spaces);
        snapshotsBuilt++;
    }

    static void clear() {
        current = null;
    }

    static long snapshotsBuilt() { return snapshotsBuilt; }

    static long skippedUnfinalized() { return skippedUnfinalized; }

    static long skippedRemoved() { return skippedRemoved; }

    static long skippedFailed() { return skippedFailed; }
}
