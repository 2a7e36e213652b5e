package com.brivenia.soundphysics.longrange;

/**
 * Which shared large-emitter acoustic stages a managed emitter may use, with the reason the
 * authority gave.
 */
public record LargeEmitterAcousticCapabilities(
        boolean portalTransportCapable,
        boolean listenerExposureCapable,
        boolean exposureRecoveryCapable,
        boolean finiteEmitterRouteCapable,
        boolean sharedLargeEmitterParityCapable,
        String authorityReason) {
}
