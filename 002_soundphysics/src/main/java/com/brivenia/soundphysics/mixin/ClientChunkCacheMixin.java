/*
 * Hooks the client chunk cache so LevelAccessUtils hears about each chunk drop and each change of
 * view center or radius, tagged with the owning client level. Injections run at RETURN, so the
 * cache has already changed when the callbacks fire.
 */
package com.brivenia.soundphysics.mixin;

import com.brivenia.soundphysics.utils.LevelAccessUtils;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Observes vanilla's client chunk cache mutations.
 */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {
    /**
     * Shadowed cache field that supplies the level passed to every callback.
     */
    @Shadow @Final ClientLevel level;

    @Inject(method = "drop", at = @At("RETURN"))
    private void sound_physics_remastered$recordTopologyAfterDrop(ChunkPos chunkPos, CallbackInfo ci) {
        LevelAccessUtils.onClientChunkDropped(this.level, chunkPos);
    }

    /**
     * Center and radius changes share one notification that carries only the level, not the new
     * values.
     */
    @Inject(method = "updateViewCenter", at = @At("RETURN"))
    private void sound_physics_remastered$recordTopologyAfterViewCenterUpdate(
            int viewCenterX, int viewCenterZ, CallbackInfo ci) {
        LevelAccessUtils.onClientChunkViewChanged(this.level);
    }

    @Inject(method = "updateViewRadius", at = @At("RETURN"))
    private void sound_physics_remastered$recordTopologyAfterViewRadiusUpdate(
            int viewRadius, CallbackInfo ci) {
        LevelAccessUtils.onClientChunkViewChanged(this.level);
    }
}
