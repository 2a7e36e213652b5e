/*
 * Immutable record of one traced ray: its kind and backend, the start point, requested end and
 * reached end, hit and bounce data, and an optional surface normal, block id and acoustic space id
 * that may be null.
 */
package com.brivenia.soundphysics.flightrecorder;

import javax.annotation.Nullable;

public record SpraFlightRecorderRayEvidence(
        RayKind rayKind,
        Backend backend,
        @Nullable String acousticSpaceId,
        Vec3Value start,
        Vec3Value requestedEnd,
        Vec3Value actualEnd,
        boolean hit,
        int bounceIndex,
        double distance,
        @Nullable Vec3Value worldNormal,
        @Nullable String blockId) {
    public enum RayKind {
        DIRECT_OCCLUSION,
        SHARED_AIRSPACE,
        REFLECTION,
        PROPELLER_SAMPLE,
        MULTIPATH_CANDIDATE,
        PROPELLER_EXPOSURE,
        PORTAL_RECEIVER_VOICING,
        OTHER
    }

    public enum Backend {
        ROOT,
        SABLE
    }

    public record Vec3Value(double x, double y, double z) {
    }
}
