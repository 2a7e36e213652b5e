package com.brivenia.soundphysics.acoustic;

import net.minecraft.world.level.BlockGetter;

/**
 * A single coordinate space participating in an acoustic scene, identified by
 * its acoustic id.
 */
public interface AcousticSpace extends BlockGetter {
    /**
     * CREATE traces compare spaces by this id rather than by object identity, so the id must be
     * stable and unique per space.
     */
    String acousticId();
}
