/*
 * Decides on which game ticks a propeller group receives acoustic updates, and whether a group's
 * identity changed between two snapshots. Groups with a positive stable id are spread across the
 * interval by id.
 */
package com.brivenia.soundphysics.propeller;

import java.util.Objects;

/** Stable, group-scoped acoustic cadence and identity-comparison primitives. */
public final class PropellerGroupAcousticCadence {

    private PropellerGroupAcousticCadence() {
    }

    /**
     * Example: with interval 4 and group id 10, the phase is 2, so the group is due at ticks 2, 6,
     * 10 and so on. An interval of zero or less becomes 1, which makes every tick due. A
     * non-positive id keeps the caller's legacy decision.
     */
    public static boolean due(
        final long gameTime,
        final int configuredInterval,
        final long stableGroupId,
        final boolean legacyDue
    ) {
        if (stableGroupId <= 0L) {
            return legacyDue;
        }
        final int interval = Math.max(configuredInterval, 1);
        return Math.floorMod(gameTime, interval)
            == Math.floorMod(stableGroupId, interval);
    }

    /**
     * The owner token, source id and loop kind are compared with != instead of equals. The
     * acoustic space id and member ids of before are dereferenced directly, so they must not be
     * null.
     */
    public static boolean identityChanged(
        final PropellerLoopIdentity.Snapshot before,
        final PropellerLoopIdentity.Snapshot after
    ) {
        return !Objects.equals(before.groupKey(), after.groupKey())
            || before.physicalOwnerToken() != after.physicalOwnerToken()
            || !before.acousticSpaceId().equals(after.acousticSpaceId())
            || before.canonicalSourceId() != after.canonicalSourceId()
            || before.canonicalLoopKind() != after.canonicalLoopKind()
            || !Objects.equals(before.canonicalSound(), after.canonicalSound())
            || !before.memberSourceIds().equals(after.memberSourceIds());
    }
}
