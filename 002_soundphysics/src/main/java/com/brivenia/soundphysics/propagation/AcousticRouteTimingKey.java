/*
 * Identifies timing state for one route of a voice within a timing epoch. The constructor trims
 * the route ID and rejects it if it is blank or longer than 512 characters after trimming, so "a "
 * and "a" give equal keys. The epoch must be positive, and the voice key non-null.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

public record AcousticRouteTimingKey(AcousticVoiceKey voiceKey, String routeStableId, long timingEpoch) {
    public static final int MAX_ROUTE_ID_LENGTH = 512;

    public AcousticRouteTimingKey {
        voiceKey = Objects.requireNonNull(voiceKey, "voiceKey");
        routeStableId = normalize(routeStableId);
        if (timingEpoch <= 0L) {
            throw new IllegalArgumentException("Route timing epoch must be positive");
        }
    }

    private static String normalize(String value) {
        String normalized = Objects.requireNonNull(value, "routeStableId").trim();
        if (normalized.isEmpty() || normalized.length() > MAX_ROUTE_ID_LENGTH) {
            throw new IllegalArgumentException("Invalid route stable ID");
        }
        return normalized;
    }
}
