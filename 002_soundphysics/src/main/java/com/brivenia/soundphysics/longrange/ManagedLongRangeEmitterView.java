/*
 * Pairs emitter metadata with optional Doppler motion and an optional thruster snapshot, as
 * returned by the resolver.
 */
package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterSnapshot;

import javax.annotation.Nullable;

public record ManagedLongRangeEmitterView(
        ManagedLongRangeEmitterMetadata metadata,
        @Nullable ManagedDopplerMotion motion,
        @Nullable CreatePropulsionThrusterSnapshot thruster) {
}
