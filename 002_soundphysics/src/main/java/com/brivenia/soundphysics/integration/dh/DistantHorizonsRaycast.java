package com.brivenia.soundphysics.integration.dh;

/**
 * The outcome of one traversal of Distant Horizons' terrain. An unavailable result names why
 * (reason) and what was seen (detail).
 */
record DistantHorizonsRaycast(boolean available, String reason, String detail) {
    /**
     * Always unavailable; reason names the failure kind and detail what was seen.
     */
    static DistantHorizonsRaycast failure(String reason, String detail) {
        return new DistantHorizonsRaycast(false, reason, detail);
    }
}
