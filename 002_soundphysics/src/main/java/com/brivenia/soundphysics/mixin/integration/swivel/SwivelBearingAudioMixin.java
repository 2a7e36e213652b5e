/*
 * Adds client-side rotor audio to a swivel bearing block entity and exposes its state through
 * SwivelPropellerAccess. After each tick a SwivelPropellerController is created once the speed is
 * high enough, then ticked until it reports false. Invalidation and descendant claims stop it. A
 * claim from another claimant keeps this bearing silent until the claim is released or expires, so
 * two controllers do not sound for one rotor.
 */
package com.brivenia.soundphysics.mixin.integration.swivel;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.brivenia.soundphysics.integration.swivel.SwivelDescendantClaim;
import com.brivenia.soundphysics.integration.swivel.SwivelPropellerAccess;
import com.brivenia.soundphysics.integration.swivel.SwivelPropellerController;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity", remap = false)
public abstract class SwivelBearingAudioMixin implements SwivelPropellerAccess {
    /**
     * Live rotor controller; null whenever no rotor sound is running.
     */
    @Unique private SwivelPropellerController spra$rotor;
    /**
     * Created lazily on the first claim and kept afterwards; null means nothing has ever claimed
     * this bearing.
     */
    @Unique private SwivelDescendantClaim spra$claim;
    @Shadow public abstract boolean isAssembled();
    @Shadow public abstract UUID getSubLevelID();
    @Shadow public abstract BlockPos getPlatePos();
    @Shadow public abstract KineticBlockEntity getExtraKinetics();
    /**
     * Mixin replaces this body with the target's method, so the AssertionError is only reached if
     * the shadow fails to bind.
     */
    @Shadow private float limitCogSpeed(float speed) { throw new AssertionError(); }

    @Inject(method = "tick", at = @At("RETURN"))
    private void spra$tickRotor(CallbackInfo ci) {
        // Server-side instances do nothing; audio only exists in a client level.
        if (!(((BlockEntity) (Object) this).getLevel() instanceof ClientLevel level)) return;
        // A live foreign claim takes priority over the speed check and shuts down any running
        // rotor.
        if (spra$claim != null && spra$claim.foreign(spra$rotor, level.getGameTime())) { spra$stopRotor(); return; }
        float rpm = spra$kineticRpm();
        // A rotor starts only at finite speeds of at least 16 rpm, so 12 rpm stays silent. Once
        // started, it keeps ticking below that speed until its own tick ends it.
        if (spra$rotor == null && (!Float.isFinite(rpm) || Math.abs(rpm) < 16.0F)) return;
        if (spra$rotor == null) spra$rotor = SwivelPropellerController.create(this, level);
        // A false return means the controller has finished; it is dropped so a later tick can
        // start a new one.
        if (!spra$rotor.tick(rpm)) spra$rotor = null;
    }

    @Inject(method = "invalidate", at = @At("HEAD"))
    private void spra$invalidateRotor(CallbackInfo ci) { spra$stopRotor(); }

    /**
     * Closes before clearing, so the controller can release what it holds.
     */
    @Unique private void spra$stopRotor() { if (spra$rotor != null) { spra$rotor.close(); spra$rotor = null; } }
    @Override public BlockEntity spra$asBlockEntity() { return (BlockEntity) (Object) this; }
    @Override public boolean spra$isAssembled() { return isAssembled(); }
    /**
     * Speed comes from the extra kinetics block entity, passed through the target's cog speed
     * limit.
     */
    @Override public float spra$kineticRpm() { return limitCogSpeed(getExtraKinetics().getSpeed()); }
    @Override public UUID spra$attachedSubLevelId() { return getSubLevelID(); }
    @Override public BlockPos spra$attachedPlatePos() { return getPlatePos(); }
    @Override public void spra$claimAsPropellerDescendant(Object claimant, long expiresAtGameTick) {
        if (spra$claim == null) spra$claim = new SwivelDescendantClaim();
        spra$claim.claim(claimant, expiresAtGameTick);
        // A claim by this bearing's own rotor leaves it running; any other claimant silences it at
        // once.
        if (claimant != spra$rotor) spra$stopRotor();
    }
    @Override public void spra$releasePropellerDescendantClaim(Object claimant) { if (spra$claim != null) spra$claim.release(claimant); }
    @Override public boolean spra$hasForeignPropellerDescendantClaim(Object self, long gameTick) { return spra$claim != null && spra$claim.foreign(self, gameTick); }
}
