/*
 * Lists the propagation behaviours that PropagationCapabilities packs into a mask by ordinal, so
 * the order of the constants fixes the mask values.
 */
package com.brivenia.soundphysics.propagation;

public enum PropagationCapability {
    CONTINUOUS_LAG,
    EVENT_LAG,
    EXTERNAL_SHOCK,
    ATTACHED_NEAR_FIELD,
    ROUTE_EXCESS_DELAY
}
