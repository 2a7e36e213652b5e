/*
 * Keeps one cloned level per client level in an atomic reference, so threads can read it,
 * overwrite it, or replace it only while it still holds the clone they last saw.
 */
package com.brivenia.soundphysics.mixin;

import com.brivenia.soundphysics.world.CachingClientLevel;
import com.brivenia.soundphysics.world.ClonedClientLevel;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every client level a slot for the acoustic clone that LevelAccessUtils keeps on it.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin implements CachingClientLevel {
    /**
     * Starts empty, so a get returns null until a clone is set.
     */
    @Unique
    private final AtomicReference<ClonedClientLevel> sound_physics_remastered$cachedClone = new AtomicReference<>();

    @Override
    @Nullable
    public ClonedClientLevel sound_physics_remastered$getCachedClone() {
        return sound_physics_remastered$cachedClone.get();
    }

    @Override
    public void sound_physics_remastered$setCachedClone(@Nullable ClonedClientLevel cachedClone) {
        sound_physics_remastered$cachedClone.set(cachedClone);
    }

    @Override
    public boolean sound_physics_remastered$compareAndSetCachedClone(
            @Nullable ClonedClientLevel expectedClone, @Nullable ClonedClientLevel cachedClone) {
        // Compares by identity, not equals: the swap succeeds only if the slot still holds that
        // exact clone object, or null when null is expected.
        return sound_physics_remastered$cachedClone.compareAndSet(expectedClone, cachedClone);
    }
}
