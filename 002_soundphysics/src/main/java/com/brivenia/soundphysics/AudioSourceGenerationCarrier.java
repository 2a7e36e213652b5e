/*
 * Exposes a long source generation from whatever object implements it.
 */
package com.brivenia.soundphysics;

public interface AudioSourceGenerationCarrier {
    long spra$sourceGeneration();
}
