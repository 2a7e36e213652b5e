/*
 * Maps a sub-level host's state flags to the reason for the first check that fails, or to null
 * when every check passes.
 */
package com.brivenia.soundphysics.integration.create.contraption;

import javax.annotation.Nullable;

final class SableCreateHostPolicy {
    private SableCreateHostPolicy() {}

    @Nullable
    static String failureReason(boolean correctLevel,
                                boolean removed,
                                boolean finalized,
                                boolean publicationPresent,
                                boolean hostPublished) {
        // The checks run in a fixed order, so a host that is both removed and unfinalized reports
        // sable_host_removed.
        if (!correctLevel) {
            return "sable_host_wrong_level";
        }
        if (removed) {
            return "sable_host_removed";
        }
        if (!finalized) {
            return "sable_host_unfinalized";
        }
        if (!publicationPresent) {
            return "sable_publication_missing";
        }
        if (!hostPublished) {
            return "sable_host_missing_from_publication";
        }
        return null;
    }
}
