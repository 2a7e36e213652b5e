/*
 * Binds a physical owner key to its propagation capabilities and an optional sonic boom profile.
 * The key and capabilities must be non-null, while the profile may be null, as it is through the
 * two-argument constructor. Capability queries delegate to the capabilities object, hasCapability
 * repeats supports, and enabled is true whenever the capability set is non-empty.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import javax.annotation.Nullable;

public record AcousticPropagationDescriptor(
        PhysicalAcousticOwnerKey ownerKey,
        PropagationCapabilities capabilities,
        @Nullable SonicBoomProfile boomProfile) {
    public AcousticPropagationDescriptor {
        ownerKey = Objects.requireNonNull(ownerKey, "ownerKey");
        capabilities = Objects.requireNonNull(capabilities, "capabilities");
    }

    public AcousticPropagationDescriptor(
            PhysicalAcousticOwnerKey ownerKey, PropagationCapabilities capabilities) {
        this(ownerKey, capabilities, null);
    }

    public boolean supports(PropagationCapability capability) {
        return capabilities.supports(capability);
    }

    public boolean hasCapability(PropagationCapability capability) {
        return supports(capability);
    }

    public boolean externalShock() {
        return capabilities.externalShock();
    }

    public boolean enabled() {
        return !capabilities.isEmpty();
    }
}
