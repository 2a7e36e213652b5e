package com.brivenia.soundphysics.propeller;

/**
 * Long-range distance attenuation parameters.
 */
public record PropellerLongRangeParameters(double maxDistance,
                                           double referenceDistance,
                                           double rolloffFactor) {}
