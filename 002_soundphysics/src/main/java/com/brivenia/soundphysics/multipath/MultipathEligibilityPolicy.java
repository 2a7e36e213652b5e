/*
 * Factory methods for multipath eligibility decisions: eligible ones carry a stable group ID,
 * ineligible ones carry a reason and no group.
 */
package com.brivenia.soundphysics.multipath;

import javax.annotation.Nullable;

/**
 * Builds eligibility decisions for multipath routing.
 */
public final class MultipathEligibilityPolicy {
    public enum Reason {
        ELIGIBLE,
        DISABLED,
        INELIGIBLE_FAMILY,
        NO_STABLE_GROUP,
        RELATIVE_SOURCE,
        NO_ATTENUATION,
        STREAMING_SOURCE,
        SAFE_MODE_EXCLUSION,
        UNDERWATER,
        INVALID_POSITION,
        ROUTE_BUDGET_ZERO,
        DIRECT_ROUTE_CLEAR,
        UNSAFE_AUDIO_STATE
    }

    public record Decision(boolean eligible, Reason reason, @Nullable String groupId) {
        public Decision {
            // A null or blank group ID on an eligible decision throws, so eligible(null) or
            // eligible(" ") fails at construction.
            if (eligible && (groupId == null || groupId.isBlank())) {
                throw new IllegalArgumentException("Eligible multipath decisions require a stable group ID");
            }
        }
    }

    private MultipathEligibilityPolicy() {
    }

    public static Decision eligible(String groupId) {
        return new Decision(true, Reason.ELIGIBLE, groupId);
    }

    public static Decision ineligible(Reason reason) {
        return new Decision(false, reason, null);
    }
}
