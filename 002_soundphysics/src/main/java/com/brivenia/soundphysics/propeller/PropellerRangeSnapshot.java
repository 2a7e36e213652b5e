/*
 * Holds a native propeller source's range state and rejects at construction any snapshot whose
 * values fall outside their allowed ranges.
 */
package com.brivenia.soundphysics.propeller;

import java.util.Objects;

/**
 * Immutable, validated range authority of a native propeller source; the parameters' maximum
 * distance must equal the smoothed range.
 */
public record PropellerRangeSnapshot(
    int nativeSourceId,
    long nativeGeneration,
    long contextEpoch,
    long worldEpoch,
    String rangeProfile,
    PropellerAudioProfile profile,
    double smoothedRange,
    PropellerLongRangeParameters parameters,
    double processingDistance) {

  public PropellerRangeSnapshot {
    Objects.requireNonNull(rangeProfile);
    Objects.requireNonNull(profile);
    Objects.requireNonNull(parameters);
    // maxDistance must equal smoothedRange exactly, with no tolerance, so 256.0 against
    // 256.0000001 fails. worldEpoch and rolloff may be 0, while the ids, generation, context
    // epoch, ranges and reference distance must be positive, and any NaN or infinity is rejected.
    if (nativeSourceId <= 0
        || nativeGeneration <= 0
        || contextEpoch <= 0
        || worldEpoch < 0
        || !Double.isFinite(smoothedRange)
        || smoothedRange <= 0.0
        || !Double.isFinite(processingDistance)
        || processingDistance <= 0.0
        || !Double.isFinite(parameters.maxDistance())
        || parameters.maxDistance() != smoothedRange
        || !Double.isFinite(parameters.referenceDistance())
        || parameters.referenceDistance() <= 0.0
        || !Double.isFinite(parameters.rolloffFactor())
        || parameters.rolloffFactor() < 0.0) {
      throw new IllegalArgumentException("Invalid inherited propeller range authority");
    }
  }
}
