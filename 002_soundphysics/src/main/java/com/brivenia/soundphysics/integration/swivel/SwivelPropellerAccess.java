package com.brivenia.soundphysics.integration.swivel;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The sound-physics view of an aeronautics swivel block entity. It reports only the one edge
 * the locator needs: a finished assembly, its plate, and the sub-level it is attached to.
 */
public interface SwivelPropellerAccess {
    BlockEntity spra$asBlockEntity();

    boolean spra$isAssembled();

    /** The kinetic speed, in RPM. */
    float spra$kineticRpm();

    /** The attached sub-level, or null when not assembled. */
    @Nullable
    UUID spra$attachedSubLevelId();

    /** The plate position, or null when not assembled. */
    @Nullable
    BlockPos spra$attachedPlatePos();

    /**
     * Records the claimant as holder until the given tick; a later claim from another claimant
     * replaces it.
     */
    void spra$claimAsPropellerDescendant(Object claimant, long expiresAt);

    void spra$releasePropellerDescendantClaim(Object claimant);

    /**
     * True only while an unexpired lease is held by a live claimant other than self.
     */
    boolean spra$hasForeignPropellerDescendantClaim(Object self, long now);
}
