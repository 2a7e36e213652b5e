/*
 * Holds an immutable set of propagation capabilities as an int bit mask, one bit per enum ordinal,
 * so equality, hashing and membership are plain integer operations. Constructors and factories
 * build the mask from varargs, collections, or every constant. plus returns a new instance instead
 * of changing this one. asSet turns the mask back into an EnumSet in declaration order.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;

public final class PropagationCapabilities {
    /**
     * Aliases of the enum constants, so callers can name them through this class.
     */
    public static final PropagationCapability CONTINUOUS_LAG = PropagationCapability.CONTINUOUS_LAG;
    public static final PropagationCapability EVENT_LAG = PropagationCapability.EVENT_LAG;
    public static final PropagationCapability EXTERNAL_SHOCK = PropagationCapability.EXTERNAL_SHOCK;
    public static final PropagationCapability ATTACHED_NEAR_FIELD = PropagationCapability.ATTACHED_NEAR_FIELD;
    public static final PropagationCapability ROUTE_EXCESS_DELAY = PropagationCapability.ROUTE_EXCESS_DELAY;

    /**
     * With five constants this is 0b11111, or 31. It grows with the enum, which relies on fewer
     * than 32 constants because bit() shifts into an int.
     */
    private static final int ALL_MASK = (1 << PropagationCapability.values().length) - 1;
    private final int mask;

    public PropagationCapabilities() {
        this.mask = 0;
    }

    /**
     * A null array or any null element throws NullPointerException; duplicates just set the same
     * bit again.
     */
    public PropagationCapabilities(PropagationCapability... capabilities) {
        this.mask = maskOf(capabilities);
    }

    /**
     * Same rules as the varargs form: the collection and each element must be non-null.
     */
    public PropagationCapabilities(Collection<PropagationCapability> capabilities) {
        Objects.requireNonNull(capabilities, "capabilities");
        int value = 0;
        for (PropagationCapability capability : capabilities) {
            value |= bit(Objects.requireNonNull(capability, "capability"));
        }
        this.mask = value;
    }

    public static PropagationCapabilities empty() {
        return new PropagationCapabilities();
    }

    public static PropagationCapabilities none() {
        return empty();
    }

    /**
     * first must be non-null, while a null additional array is treated as empty. For example,
     * of(EVENT_LAG, ROUTE_EXCESS_DELAY) sets ordinals 1 and 4, giving mask 2 + 16 = 18.
     */
    public static PropagationCapabilities of(PropagationCapability first, PropagationCapability... additional) {
        Objects.requireNonNull(first, "first");
        int value = bit(first);
        if (additional != null) {
            for (PropagationCapability capability : additional) {
                value |= bit(Objects.requireNonNull(capability, "capability"));
            }
        }
        return new PropagationCapabilities(value);
    }

    public static PropagationCapabilities all() {
        return new PropagationCapabilities(ALL_MASK);
    }

    /**
     * A null capability reports false instead of throwing.
     */
    public boolean contains(PropagationCapability capability) {
        return capability != null && (this.mask & bit(capability)) != 0;
    }

    public boolean supports(PropagationCapability capability) {
        return contains(capability);
    }

    public boolean has(PropagationCapability capability) {
        return contains(capability);
    }

    public boolean continuousLag() {
        return contains(CONTINUOUS_LAG);
    }

    public boolean eventLag() {
        return contains(EVENT_LAG);
    }

    public boolean externalShock() {
        return contains(EXTERNAL_SHOCK);
    }

    public boolean attachedNearField() {
        return contains(ATTACHED_NEAR_FIELD);
    }

    public boolean routeExcessDelay() {
        return contains(ROUTE_EXCESS_DELAY);
    }

    public boolean isEmpty() {
        return this.mask == 0;
    }

    public int mask() {
        return this.mask;
    }

    /**
     * Builds a fresh EnumSet on each call, so changing the returned set does not affect this
     * instance.
     */
    public EnumSet<PropagationCapability> asSet() {
        EnumSet<PropagationCapability> result = EnumSet.noneOf(PropagationCapability.class);
        for (PropagationCapability capability : PropagationCapability.values()) {
            if (contains(capability)) {
                result.add(capability);
            }
        }
        return result;
    }

    public EnumSet<PropagationCapability> values() {
        return asSet();
    }

    public EnumSet<PropagationCapability> capabilities() {
        return asSet();
    }

    /**
     * Adding a capability that is already present yields an instance equal to this one.
     */
    public PropagationCapabilities plus(PropagationCapability capability) {
        return new PropagationCapabilities(this.mask | bit(Objects.requireNonNull(capability, "capability")));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PropagationCapabilities that && this.mask == that.mask;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.mask);
    }

    @Override
    public String toString() {
        return asSet().toString();
    }

    /**
     * Takes a raw mask without checking it. Within this class, all(), of() and plus() are the
     * callers, each passing bits built by bit() or ALL_MASK.
     */
    private PropagationCapabilities(int mask) {
        this.mask = mask;
    }

    private static int maskOf(PropagationCapability[] capabilities) {
        Objects.requireNonNull(capabilities, "capabilities");
        int value = 0;
        for (PropagationCapability capability : capabilities) {
            value |= bit(Objects.requireNonNull(capability, "capability"));
        }
        return value;
    }

    /**
     * Ordinal 0 maps to 1 and ordinal 4 to 16, so reordering the enum changes the values mask()
     * returns.
     */
    private static int bit(PropagationCapability capability) {
        return 1 << capability.ordinal();
    }
}
